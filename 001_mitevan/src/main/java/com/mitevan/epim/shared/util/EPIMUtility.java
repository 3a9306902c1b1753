/*
 * Static helpers for the item search, sync-in, session and import layers; callers never create an
 * instance. The largest parts turn web-service SearchCondition or SearchCriteria arrays into a
 * BtextSearchConfig. Those methods pick search type codes from operators and map item-state column
 * names to negative column codes. A config can also be encoded as XML or as delimited strings for
 * jobs, and decoded back. Other groups read sessions, write sync-in result rows and parse
 * F_<id>[_<suffix>] attribute names. The rest estimate memory use, resolve job controller servers
 * and convert an exchange publication template into an import config. Shared state is limited to
 * the logger and the environment, format-attribute and admin singletons, all fetched once when the
 * class loads.
 */
package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.SearchCondition;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Vector;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKey;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKeyEntry;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemStateInfo;
import java.text.SimpleDateFormat;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.Bgroup;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import org.jdom2.Element;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import java.text.ParsePosition;
import java.util.Date;
import org.hibernate.collection.internal.PersistentSet;
import org.json.JSONArray;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubXmlUtil;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

public class EPIMUtility {
  /**
   * Every log call in these helpers goes through this one logger, taken from the log manager once
   * at class load.
   */
  private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    /*
     * Helper static instance of the EnvironmentManager (for convenience)
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Cached format-attribute manager. It turns format attribute ids into full BformatAttr objects
     * when projections are built and when stored search configs are decoded back from XML or job
     * strings.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

  /**
   * Shared admin facade. It looks up languages by extension for projections and loads the full
   * user in getLoginSessionById.
   */
  private static AdminFacade adminFacade = AdminFacade.getInstance();

  /**
   * Byte cost charged for each timestamp field by the allocated-memory estimators near the end.
   * Format attributes, profiles and code sets each count two timestamps; code set details count
   * one.
   */
  private static long TIMESTAMP_SIZE = 12;

  /**
   * Set the Next Execution Date of the input job according to the auto job
   * definition Rules: Either Manual Trigger or Auto Trigger Manual Trigger set
   * the next_execution_time = null Auto trigger set the next execution time
   * 1.If the current next_execution_time is not set, next_execution_time =
   * sysdate + autoInterval;
   * 2.If the current next_execution_time is set, next_execution_time = current
   * next_execution_time + autoInterval;
   * 
   * @throws Exception
   */
  public static void setJobNextExecutionTime(Bjob job) throws Exception {
    // An AutoExecuteInd of 0 marks a manual job: any stored next execution time is cleared and the
    // master server is left untouched. The indicator must be non-null, since longValue() is called
    // on it directly.
    if (job.getAutoExecuteInd().longValue() == 0) {
      logger
          .fine("\tthis is a manual job do not set next execution time: "
              + job.getJobId());
      job.setNextExecutionTime(null);
    } else {
      // Set the initial next execution time
      if (job.getNextExecutionTime() == null) {
        logger.fine("\tauto job(" + job.getJobId()
            + ") current next_time is null");
        // First scheduling of an auto job starts from the current clock. DateUtility.getNextTime
        // adds the job's auto interval to that starting point.
        job.setNextExecutionTime(DateUtility.getNextTime(new Timestamp(
            System.currentTimeMillis()), job.getAutoInterval()));
      } else {
        // Set next execution time based on current execution time
        logger.fine("\tauto job(" + job.getJobId()
            + ") current next_time "
            + job.getNextExecutionTime().toString());
        job
            .setNextExecutionTime(DateUtility.getNextTime(job
                .getNextExecutionTime(), job.getAutoInterval()));
      }
      // Each auto job is bound to the master server resolved by getMasterServer (lower-cased on
      // Linux installs). Manual jobs keep whatever server value they already had.
      job.setAppserverJndi(EPIMUtility.getMasterServer());

      logger.fine("\tauto job(" + job.getJobId()
          + ") next next_time    "
          + job.getNextExecutionTime().toString());
    }
  }

  /**
   * The number type is chosen by the presence of a dot: "12.5" is parsed as a double, while "42"
   * or "3000000000" are parsed as an int. The second of those overflows int and is reported
   * invalid. A null string throws inside the try, so it also returns false.
   */
  private static boolean isValidNumber(String str) throws Exception {
    boolean isValid = true;
    try {
      if (str.indexOf(".") >= 0) {
        Double.parseDouble(str);
      } else {
        Integer.parseInt(str);
      }
    } catch (Exception e) {
      isValid = false;
    }

    return isValid;
  }

  /**
   * convert from searchCondition[] to btextSearchConfig for EPIM Output
   * 
   * @param searchConditions
   *          input search conditions
   * @param isANDIndicator
   *          indicates if the input search conditions are related by AND
   * @return BtextSearchConfig the corresponding text search config dto object
   */
  public static BtextSearchConfig convertSearchConditionsToTextSearchConfig(
      SearchCondition[] searchConditions, boolean isANDIndicator,
      MasterRepositoryObject masterRepositoryObj, Bsession bsession)
      throws Exception {
    // Starts with an empty repository cache. Because getChildRep only reads the cache when it is
    // non-empty, every linked child repository is fetched through its link relationship.
    HashMap<Long, BmasterRepository> linkedRepoHash = new HashMap<Long, BmasterRepository>();
    return (convertSearchConditionsToTextSearchConfig(searchConditions,
        isANDIndicator, masterRepositoryObj, linkedRepoHash, bsession));
  }

  /**
   * convert from searchCondition[] to btextSearchConfig for EPIM Output
   * 
   * @param searchConditions
   *          input search conditions
   * @param isANDIndicator
   *          indicates if the input search conditions are related by AND
   * @return BtextSearchConfig the corresponding text search config dto object
   */
  public static BtextSearchConfig convertSearchConditionsToTextSearchConfig(
      SearchCondition[] searchConditions, boolean isANDIndicator,
      MasterRepositoryObject masterRepositoryObj,
      HashMap<Long, BmasterRepository> linkedRepoHash, Bsession bsession)
      throws Exception {
    // Null or empty input returns null rather than an empty config, so callers must handle a null
    // result.
    if (searchConditions == null || searchConditions.length == 0) {
      return null;
    }
    BtextSearchConfig textSearchConfig = new BtextSearchConfig();
    // Set AndOrInd
    if (isANDIndicator) {
      // AndOrInd 0 joins the attributes with AND and 1 joins them with OR.
      // convertTextSearchConfigListToXmlStr later writes 1 as "or" and every other value as "and".
      textSearchConfig.setAndOrInd(new Long(0));
    } else {
      textSearchConfig.setAndOrInd(new Long(1));
    }

    // Get search indicator information from master repository object
    HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
    // Only mappings with SearchableInd 1 are indexed, keyed by format attribute id. An F_
    // attribute missing from this map is later given a text search type code instead of a
    // relational one.
    Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj
        .getRepositoryFmtAttrMappingList().iterator();
    while (iter.hasNext()) {
      BrepositoryFmtAttrMapping fmtAttrMapping = iter
          .next();
      if (fmtAttrMapping.getSearchableInd() != null
          && fmtAttrMapping.getSearchableInd().longValue() == 1) {
        formatAttrMappingMap.put(fmtAttrMapping.getBformatAttr()
            .getFormatAttrId(), fmtAttrMapping);
      }
    }

    // Set text search config
    HashSet<BtextSearchConfigAttr> textSearchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
    BtextSearchConfigAttr textSearchConfigAttr = null;

    // The array index i is stored as the config attr id of each entry built. Skipped conditions
    // therefore leave gaps: if conditions 0 and 2 are kept, their ids are 0 and 2.
    for (int i = 0; i < searchConditions.length; i++) {
      SearchCondition sCondition = searchConditions[i];
      // Null elements in the array are ignored. The criteria variant below has no such check.
      if (sCondition == null) {
        continue;
      }

      // escape &amp; on SQL Server
      if (DataAccessHelper.isSQLServer && sCondition.getValue() != null) {
        // The escaped value is written back onto the caller's SearchCondition, not onto a copy.
        // Converting the same array a second time would escape it again.
        sCondition.setValue(sCondition.getValue().replaceAll("&amp;",
            "&amp;amp;"));
      }

      // set related text search config attr
      textSearchConfigAttr = new BtextSearchConfigAttr();

      // check attributeName and operator
      if ((sCondition.getAttributeName() == null || sCondition
          .getAttributeName().length() == 0)
          && (sCondition.getOperator() == null || sCondition.getOperator()
              .length() == 0)) {
        // Only a condition with neither attribute name nor operator is dropped. A condition with
        // just an operator goes on and is handled as an ANY search in the first branch below.
        continue;
      }

      // check if the value is valid number
      if (sCondition.getDataType() != null
          && sCondition.getDataType().equalsIgnoreCase("NUMBER")
          && !sCondition.getOperator().equalsIgnoreCase("IS NULL")
          && !sCondition.getOperator().equalsIgnoreCase("IS NOT NULL")
          && !sCondition.getOperator().equalsIgnoreCase("IN")
          && !sCondition.getOperator().equalsIgnoreCase("NOT IN")
          && !sCondition.getOperator().equalsIgnoreCase("LIKE")
          && !sCondition.getOperator().equalsIgnoreCase("NOT LIKE")
          && !isValidNumber(sCondition.getValue())) {
        // Numeric validation applies only to comparison operators on NUMBER data. Null tests, IN
        // lists and LIKE patterns carry free text. This check calls methods on the operator, so
        // NUMBER conditions must carry one.
        Object[] vargs = new Object[] { sCondition.getValue() };
        // The rejected value is passed as the message argument, so the error can show the text the
        // user typed.
        throw new CatalogException("bean.item.ssb",
            "ssb.item.search.invalidNumber", vargs, null);
      }

      // check if this is an ANY search
      if (sCondition.getAttributeName() == null
          || sCondition.getAttributeName().length() == 0
          || sCondition.getAttributeName().equalsIgnoreCase("any")) {
        // ANY search
        // set the linkRelationshipId if exists
        Long linkRelationshipId = sCondition.getLinkRelationshipId();
        // Only positive link relationship ids are resolved. Zero or negative ids mean the search
        // stays on the main repository. The relationship is loaded without details (false).
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0) {
          textSearchConfigAttr.setBlinkRelationship(RepositoryLinkFacade
              .getNewInstance().getLinkRelationship(linkRelationshipId,
                  false, bsession));
        }

        // set search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue(sCondition.getValue());
        // ANY searches get search type code 0 and synonym flag 0 directly. Their operator is not
        // mapped, so "contains" or "=" make no difference on this path.
        textSearchConfigAttr.setSynonymInd(new Long(0));
        textSearchConfigAttr.setSearchTypeCode(new Long(0));
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));

        textSearchConfigAttrSet.add(textSearchConfigAttr);
      } else if (sCondition.getAttributeName().startsWith("F_")) {
        // format attr level search

        // set the related format attribute
        BformatAttr curFormatAttr = new BformatAttr();
        // The id comes from getFormatAttrIdFromFName, which drops any suffix: F_1234_fr and
        // F_1234_CR5 both search attribute 1234.
        curFormatAttr
            .setFormatAttrId(getFormatAttrIdFromFName(sCondition
                .getAttributeName().trim()));
        // The data type is looked up from the format-attribute manager. The date branch below
        // calls equals on it, so a known attribute id is required.
        curFormatAttr.setDataType(FmtAttrManager.getInstance()
           .getFormatAttrDataType(curFormatAttr.getFormatAttrId()));
        
        textSearchConfigAttr.setBformatAttr(curFormatAttr);
        // set the search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue(sCondition.getValue());
        textSearchConfigAttr.setSynonymInd(new Long(0));

        // set the searchTypeCode (for relational or item search)
        BrepositoryFmtAttrMapping mapping = null;
        // set the linkRelationshipId if exists
        Long linkRelationshipId = sCondition.getLinkRelationshipId();
        // For a linked search, the searchable flag is taken from the child repository's mappings
        // instead of the root map built above, because the attribute belongs to the linked
        // repository.
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0) {
          textSearchConfigAttr.setBlinkRelationship(RepositoryLinkFacade
              .getNewInstance().getLinkRelationship(linkRelationshipId,
                  false, bsession));
          // Get child repository data
          BmasterRepository linkedMr = getChildRep(linkRelationshipId,
              linkedRepoHash, bsession);
          MasterRepositoryObject linkedMro = RepositoryFacade.getNewInstance()
              .getMasterRepository(linkedMr.getMasterRepositoryId(), bsession);
          // get searchable indicator
          Iterator<BrepositoryFmtAttrMapping> iter2 = linkedMro
              .getRepositoryFmtAttrMappingList().iterator();
          while (iter2.hasNext()) {
            BrepositoryFmtAttrMapping fmtAttrMapping = iter2
                .next();
            // Only a mapping for the same format attribute with SearchableInd 1 is accepted. If
            // several match, the last one seen in the list is kept.
            if (fmtAttrMapping.getBformatAttr().getFormatAttrId().intValue() == curFormatAttr
                .getFormatAttrId().intValue()
                && fmtAttrMapping.getSearchableInd() != null
                && fmtAttrMapping.getSearchableInd().longValue() == 1) {
              mapping = fmtAttrMapping;
            }
          }
        } else {
          // Without a link, the searchable mapping comes from the root repository map. An unmapped
          // or non-searchable attribute gives null here.
          mapping = formatAttrMappingMap
              .get(curFormatAttr.getFormatAttrId());
        }
        
        // Searchable attributes get relational codes such as EQUAL, LESS or IN. All others get
        // text codes such as CONTAINS or EXACT_MATCH from setTextSearchTypeCode.
        if (mapping != null && mapping.getSearchableInd() != null
            && mapping.getSearchableInd().longValue() == 1) {
          // mapping has searchable ind
          setRelationalSearchTypeCode(textSearchConfigAttr, sCondition);
        } else {
          setTextSearchTypeCode(textSearchConfigAttr, sCondition);
        }
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));
        textSearchConfigAttrSet.add(textSearchConfigAttr);

        // Values on DATE, DATETIME and TIMESTAMP attributes are normalised with
        // DateUtility.convertToInputDateFormat. IS NULL and IS NOT NULL carry no value, so they
        // are left alone.
        if (curFormatAttr.getDataType().equals("DATE")
            || curFormatAttr.getDataType().equals("DATETIME")
            || curFormatAttr.getDataType().equals("TIMESTAMP")) {
          String defaultValue = textSearchConfigAttr.getDefaultValue();
          if (!sCondition.getOperator().equalsIgnoreCase("IS NULL")
              && !sCondition.getOperator().equalsIgnoreCase("IS NOT NULL")) {
            defaultValue = DateUtility.convertToInputDateFormat(defaultValue);
            if (curFormatAttr.getDataType().equals("DATE")
                && defaultValue != null) {
              // For DATE attributes the time part after the last space is cut off: a converted
              // "<date> <time>" keeps only "<date>". A converted value with no space makes
              // lastIndexOf return -1, and substring then throws.
              int dateLength = defaultValue.lastIndexOf(' ');
              defaultValue = defaultValue.substring(0, dateLength);
            }
          }
          textSearchConfigAttr.setDefaultValue(defaultValue);
        }
      } else {
        // Any other attribute name is treated as an item state column (such as ITEM_ID or
        // CREATED_BY) or as the ADDITIONAL_WHERE_CLAUSE pseudo attribute.
        Long linkRelationshipId = sCondition.getLinkRelationshipId();
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0) {
          textSearchConfigAttr.setBlinkRelationship(RepositoryLinkFacade
              .getNewInstance().getLinkRelationship(linkRelationshipId,
                  false, bsession));
        }

        // set search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue(sCondition.getValue());
        textSearchConfigAttr.setSynonymInd(new Long(0));
        // The type code must be set before the column. For ADDITIONAL_WHERE_CLAUSE,
        // setItemStateSearchColumn overwrites the operator-based code with the user-where-clause
        // code; reversing the calls would lose that.
        setItemStateSearchTypeCode(textSearchConfigAttr, sCondition);
        setItemStateSearchColumn(textSearchConfigAttr, sCondition);
        // State column names unknown to getItemStateColumn are rejected with the attribute name as
        // the message argument. Only the where-clause pseudo attribute may go on without a column.
        if (textSearchConfigAttr.getItemStateColumn() == null
            && !sCondition.getAttributeName().equalsIgnoreCase(
                "ADDITIONAL_WHERE_CLAUSE")) {
          Object[] vargs = new Object[] { sCondition.getAttributeName() };
          throw new CatalogException("bean.item.ssb",
              "searchCondition.convert.textSearch.error.invalidStateColumn",
              vargs, null);
        }
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));
        textSearchConfigAttrSet.add(textSearchConfigAttr);

        // -104, -105 and -115 are the codes getItemStateColumn gives CREATION_DATETIME,
        // LAST_UPDATE_DATETIME and ATTR_LAST_UPDATE_DATETIME. Only these date columns have their
        // value converted to the input date format.
        if (textSearchConfigAttr.getItemStateColumn() != null
            && (textSearchConfigAttr.getItemStateColumn().intValue() == -104
                || textSearchConfigAttr.getItemStateColumn().intValue() == -105 || textSearchConfigAttr
                .getItemStateColumn().intValue() == -115)) {
          textSearchConfigAttr.setDefaultValue(DateUtility
              .convertToInputDateFormat(textSearchConfigAttr.getDefaultValue()));
        }
      }
    }

    textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrSet);
    return textSearchConfig;
  }

  private static BmasterRepository getChildRep(Long linkRelationshipId,
      HashMap<Long, BmasterRepository> linkedRepoHash, Bsession bsession)
      throws Exception {
    // Details are requested so that the returned link relationship carries its child repositories,
    // which the set-based overload reads.
    final boolean getDetails = true;
    BmasterRepository childRepo = null;
    // First look it up in the hash
    if (linkedRepoHash != null && linkedRepoHash.size() > 0) {
      // The cache is consulted only when non-empty. A miss falls through to the facade lookup
      // below, and the fetched repository is not put into the cache.
      childRepo = linkedRepoHash.get(linkRelationshipId);
    }
    // If it is not in the hash, then fetch it from the link relationship
    if (childRepo == null) {
      BlinkRelationship lr = RepositoryLinkFacade.getNewInstance()
          .getLinkRelationship(linkRelationshipId, getDetails, bsession);
      childRepo = getChildRep(lr.getBlinkChildRepositories());
    }
    return childRepo;
  }

  /**
   * Returns the repository of whichever child the set's iterator yields last, or null for a null
   * or empty set. For a link with one child repository, that is simply its repository.
   */
  private static BmasterRepository getChildRep(Set<BlinkChildRepository> crList)
      throws Exception {
    BmasterRepository mr = null;
    if (crList != null && crList.size() > 0) {
      Iterator<BlinkChildRepository> iter = crList.iterator();
      // keeps the repository of the last child in the set
      while (iter.hasNext()) {
        BlinkChildRepository lcr = iter.next();
        mr = lcr.getBmasterRepository();
      }
      return mr;
    }
    return mr;
  }

  /**
   * Converts search criterias to btextSearchConfig for EPIM Output.
   * 
   * @param searchConditions
   *          input search conditions
   * @param isANDIndicator
   *          indicates if the input search conditions are related by AND
   * @return BtextSearchConfig the corresponding text search config dto object
   */
  public static BtextSearchConfig convertSearchCriteriasToTextSearchConfig(
      SearchCriteria[] searchConditions, boolean isANDIndicator,
      MasterRepositoryObject masterRepositoryObj, Bsession bsession)
      throws Exception {
    if (searchConditions == null || searchConditions.length == 0) {
      return null;
    }
    // Same conversion as the SearchCondition variant, minus linked repositories, the ANY branch
    // and NUMBER validation. The result is null for null or empty input.
    BtextSearchConfig textSearchConfig = new BtextSearchConfig();
    // Set AndOrInd
    if (isANDIndicator) {
      textSearchConfig.setAndOrInd(new Long(0));
    } else {
      textSearchConfig.setAndOrInd(new Long(1));
    }
    // Get search indicator information from master repository object
    HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
    // Index only the searchable mappings by format attribute id. These decide relational versus
    // text codes for F_ keys.
    Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj
        .getRepositoryFmtAttrMappingList().iterator();
    while (iter.hasNext()) {
      BrepositoryFmtAttrMapping fmtAttrMapping = iter
          .next();
      if (fmtAttrMapping.getSearchableInd() != null
          && fmtAttrMapping.getSearchableInd().longValue() == 1) {
        formatAttrMappingMap.put(fmtAttrMapping.getBformatAttr()
            .getFormatAttrId(), fmtAttrMapping);
      }
    }
    // Set text search config
    HashSet<BtextSearchConfigAttr> textSearchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
    BtextSearchConfigAttr textSearchConfigAttr = null;

    for (int i = 0; i < searchConditions.length; i++) {
      // Unlike the SearchCondition variant, array elements are not null-checked, so a null entry
      // throws here.
      SearchCriteria sCondition = searchConditions[i];
      // escape &amp; on SQL Server
      if (DataAccessHelper.isSQLServer && sCondition.getValue() != null) {
        // getValue returns an Object here. With the SQL Server flag set, the value is cast to
        // String and must therefore be a string.
        sCondition.setValue(((String) sCondition.getValue()).replaceAll(
            "&amp;", "&amp;amp;"));
      }
      // set related text search config attr
      textSearchConfigAttr = new BtextSearchConfigAttr();
      // check key
      if ((sCondition.getKey() == null || sCondition.getKey().length() == 0)) {
        // Entries without a key are dropped. There is no separate ANY branch: a key of "any"
        // reaches the state column branch and is given column -1.
        continue;
      }
      // F_ keys address format attributes. Any suffix after a second underscore is ignored by
      // getFormatAttrIdFromFName.
      if (sCondition.getKey().startsWith("F_")) {
        // format attr level search
        // set the related format attribute
        BformatAttr curFormatAttr = new BformatAttr();
        curFormatAttr
            .setFormatAttrId(getFormatAttrIdFromFName(sCondition.getKey()
                .trim()));
        curFormatAttr.setDataType(FmtAttrManager.getInstance()
            .getFormatAttrDataType(curFormatAttr.getFormatAttrId()));
        
        textSearchConfigAttr.setBformatAttr(curFormatAttr);
        // set the search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue((String) sCondition.getValue());
        textSearchConfigAttr.setSynonymInd(new Long(0));
        // set the searchTypeCode (for relational or item search)
        BrepositoryFmtAttrMapping mapping = formatAttrMappingMap
            .get(curFormatAttr.getFormatAttrId());
        if (mapping != null && mapping.getSearchableInd() != null
            && mapping.getSearchableInd().longValue() == 1) {
          // mapping has searchable ind
          setRelationalSearchTypeCode(textSearchConfigAttr, sCondition);
        } else {
          setTextSearchTypeCode(textSearchConfigAttr, sCondition);
        }
        // As in the other variant, the array position becomes the temporary config attr id.
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));
        textSearchConfigAttrSet.add(textSearchConfigAttr);

        if (curFormatAttr.getDataType().equals("DATE")
            || curFormatAttr.getDataType().equals("DATETIME")
            || curFormatAttr.getDataType().equals("TIMESTAMP")) {
          String defaultValue = textSearchConfigAttr.getDefaultValue();
          if (!sCondition.getOperator().equalsIgnoreCase("IS NULL")
              && !sCondition.getOperator().equalsIgnoreCase("IS NOT NULL")) {
            defaultValue = DateUtility.convertToInputDateFormat(defaultValue);
            if (curFormatAttr.getDataType().equals("DATE")
                && defaultValue != null) {
              int dateLength = defaultValue.lastIndexOf(' ');
              defaultValue = defaultValue.substring(0, dateLength);
            }
          }
          textSearchConfigAttr.setDefaultValue(defaultValue);
        }
      } else {
        // set search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue((String) sCondition.getValue());
        textSearchConfigAttr.setSynonymInd(new Long(0));
        setItemStateSearchTypeCode(textSearchConfigAttr, sCondition);
        setItemStateSearchColumn(textSearchConfigAttr, sCondition);
        // No check confirms that a column was found: an unknown key leaves ItemStateColumn null,
        // and the entry is still added to the set.
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));
        textSearchConfigAttrSet.add(textSearchConfigAttr);

        if (textSearchConfigAttr.getItemStateColumn() != null
            && (textSearchConfigAttr.getItemStateColumn().intValue() == -104
                || textSearchConfigAttr.getItemStateColumn().intValue() == -105 || textSearchConfigAttr
                .getItemStateColumn().intValue() == -115)) {
          textSearchConfigAttr.setDefaultValue(DateUtility
              .convertToInputDateFormat(textSearchConfigAttr.getDefaultValue()));
        }
      }
    }
    textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrSet);
    return textSearchConfig;
  }


    public static boolean isSearchConditionAdditionalWhereClause(SearchCondition sCondition) {
        String attributeName = sCondition.getAttributeName();
        
        // Matching ignores case. A null attribute name returns false, because the literal is the
        // receiver of equalsIgnoreCase.
        if ("ADDITIONAL_WHERE_CLAUSE".equalsIgnoreCase(attributeName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSearchConditionAdditionalWhereClause(SearchCriteria sCondition) {
        String attributeName = sCondition.getKey();
        
        // Same test on the criteria key; a null key also returns false.
        if ("ADDITIONAL_WHERE_CLAUSE".equalsIgnoreCase(attributeName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidStateAttribute(String attrName) {
        boolean validStateAttr = false;
        
        // Accepts a fixed subset of state columns only. Names such as RECORD_STATE or
        // HAS_ERROR_IND_1, although known to getItemStateColumn, return false here. attrName must
        // be non-null.
        if (attrName.equalsIgnoreCase("HAS_ERROR_IND") || attrName.equalsIgnoreCase("HAS_ERROR_IND") ||
                 attrName.equalsIgnoreCase("IS_DUPLICATE") || attrName.equalsIgnoreCase("MESSAGE_ID") ||
                 attrName.equalsIgnoreCase("TRANSACTION_ID") || attrName.equalsIgnoreCase("CREATION_DATETIME") ||
                 attrName.equalsIgnoreCase("LAST_UPDATE_DATETIME") || attrName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME") ||
                 attrName.equalsIgnoreCase("ITEM_ID") || attrName.equalsIgnoreCase("CREATED_BY") ||
                 attrName.equalsIgnoreCase("LAST_UPDATE_BY") || attrName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY") ||
                 attrName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
                     validStateAttr = true;
        }
        
        return validStateAttr;
    }

    private static void setItemStateSearchColumn(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
        // Where-clause conditions get the user-where-clause type code and no column. Every other
        // name gets the code from getItemStateColumn, which is null for unknown names; the caller
        // rejects that null.
        if (isSearchConditionAdditionalWhereClause(sCondition)) {
            textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_USER_WHERE_CLAUSE));
        } else {
            String columnName = sCondition.getAttributeName();
            Long itemStateCol = getItemStateColumn(columnName);
            
            textSearchConfigAttr.setItemStateColumn(itemStateCol);
        }
    }

    // Maps an item state column name to its negative column code; null when the name is unknown.
    public static Long getItemStateColumn(String columnName) {
        // columnName must be non-null. The "any" entry's -1 is also the column that
        // convertXmlStrToTextSearchConfigList assigns to value-only attributes. The other codes
        // match getItemStateFormatAttrId.
        Long itemStateCol = null;
        
        if (columnName.equalsIgnoreCase("any")) {
            itemStateCol = new Long(-1L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND")) {
            itemStateCol = new Long(-100L);
        } else if (columnName.equalsIgnoreCase("OVERALL_ERROR_IND")) {
            itemStateCol = new Long(-117L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_1")) {
            itemStateCol = new Long(-141L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_2")) {
            itemStateCol = new Long(-142L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_3")) {
            itemStateCol = new Long(-143L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_4")) {
            itemStateCol = new Long(-144L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_5")) {
            itemStateCol = new Long(-145L);
        } else if (columnName.equalsIgnoreCase("VALIDATION_LEVEL_IND")) {
            itemStateCol = new Long(-118L);
        } else if (columnName.equalsIgnoreCase("ITEM_ID")) {
            itemStateCol = new Long(-106L);
        } else if (columnName.equalsIgnoreCase("IS_DUPLICATE")) {
            itemStateCol = new Long(-101L);
        } else if (columnName.equalsIgnoreCase("MESSAGE_ID")) {
            itemStateCol = new Long(-102L);
        } else if (columnName.equalsIgnoreCase("TRANSACTION_ID")) {
            itemStateCol = new Long(-103L);
        } else if (columnName.equalsIgnoreCase("CREATION_DATETIME")) {
            itemStateCol = new Long(-104L);
        } else if (columnName.equalsIgnoreCase("CREATED_BY")) {
            itemStateCol = new Long(-107L);
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_DATETIME")) {
            itemStateCol = new Long(-105L);
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_BY")) {
            itemStateCol = new Long(-108L);
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME")) {
            itemStateCol = new Long(-115L);
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY")) {
            itemStateCol = new Long(-116L);
        } else if (columnName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
            itemStateCol = new Long(-109L);
        } else if (columnName.equalsIgnoreCase("RECORD_STATE")) {
            itemStateCol = new Long(-111L);
        } else if (columnName.equalsIgnoreCase("PRODUCTION_STATE")) {
            itemStateCol = new Long(-112L);
        } else if (columnName.equalsIgnoreCase("WORKFLOW_STATE")) {
            itemStateCol = new Long(-113L);
        }
        
        return itemStateCol;
    }

    private static void setItemStateSearchColumn(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
        String columnName = sCondition.getKey();
        
        // Same name-to-code table as getItemStateColumn, but "any" is tested before the
        // where-clause check, and an unknown key leaves the column unset rather than yielding
        // null.
        if (columnName.equalsIgnoreCase("any")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-1L));
        } else if (isSearchConditionAdditionalWhereClause(sCondition)) {
            textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_USER_WHERE_CLAUSE));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-100L));
        } else if (columnName.equalsIgnoreCase("VALIDATION_LEVEL_IND")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-118L));
        } else if (columnName.equalsIgnoreCase("OVERALL_ERROR_IND")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-117L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_1")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-141L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_2")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-142L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_3")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-143L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_4")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-144L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_5")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-145L));
        } else if (columnName.equalsIgnoreCase("ITEM_ID")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-106L));
        } else if (columnName.equalsIgnoreCase("IS_DUPLICATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-101L));
        } else if (columnName.equalsIgnoreCase("MESSAGE_ID")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-102L));
        } else if (columnName.equalsIgnoreCase("TRANSACTION_ID")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-103L));
        } else if (columnName.equalsIgnoreCase("CREATION_DATETIME")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-104L));
        } else if (columnName.equalsIgnoreCase("CREATED_BY")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-107L));
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_DATETIME")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-105L));
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_BY")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-108L));
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-115L));
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-116L));
        } else if (columnName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-109L));
        } else if (columnName.equalsIgnoreCase("RECORD_STATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-111L));
        } else if (columnName.equalsIgnoreCase("PRODUCTION_STATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-112L));
        } else if (columnName.equalsIgnoreCase("WORKFLOW_STATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-113L));
        }
    }

    private static void setItemStateSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
        String operator = sCondition.getOperator();
        
        // A missing operator defaults to LIKE, as does any operator that is not recognised further
        // down.
        if (operator == null) {
            textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
        } else {
            // "contains" maps to CONTAINS only for the ANY attribute. On a state column it falls
            // through to the LIKE default. "NOT MATCH" is treated the same as "<>".
            if (sCondition.getAttributeName().equalsIgnoreCase("any") && operator.equalsIgnoreCase("contains")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
            } else if (operator.equals("=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EQUAL));
            } else if (operator.equals("<>") || (operator.equalsIgnoreCase("NOT MATCH"))) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_EQUAL));
            } else if (operator.equals(">")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER));
            } else if (operator.equals(">=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER_OR_EQUAL));
            } else if (operator.equals("<")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS));
            } else if (operator.equals("<=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS_OR_EQUAL));
            } else if (operator.equalsIgnoreCase("like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
            } else if (operator.equalsIgnoreCase("not like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_LIKE));
            } else if (operator.equalsIgnoreCase("IS NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NULL));
            } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL));
            } else if (operator.equalsIgnoreCase("IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IN));
            } else if (operator.equalsIgnoreCase("NOT IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_IN));
            } else {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
            }
        }
    }

    private static void setItemStateSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
        String operator = sCondition.getOperator();
        
        // Criteria version of the state-column operator table. It has no ANY special case, so
        // "contains" always ends in the LIKE default.
        if (operator == null) {
            textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
        } else {
            if (operator.equals("=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EQUAL));
            } else if (operator.equals("<>") || (operator.equalsIgnoreCase("NOT MATCH"))) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_EQUAL));
            } else if (operator.equals(">")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER));
            } else if (operator.equals(">=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER_OR_EQUAL));
            } else if (operator.equals("<")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS));
            } else if (operator.equals("<=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS_OR_EQUAL));
            } else if (operator.equalsIgnoreCase("like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
            } else if (operator.equalsIgnoreCase("not like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_LIKE));
            } else if (operator.equalsIgnoreCase("IS NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NULL));
            } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL));
            } else if (operator.equalsIgnoreCase("IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IN));
            } else if (operator.equalsIgnoreCase("NOT IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_IN));
            } else {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
            }
        }
    }

    private static void setRelationalSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
        // The operator is trimmed before matching, so " >= " maps to GREATER_OR_EQUAL. Matching
        // ignores case only for the word operators such as like or IN.
        String operator = sCondition.getOperator() == null ? null : sCondition.getOperator().trim();
        // Case-insensitivity is copied from the condition onto the config attribute whatever the
        // operator turns out to be.
        textSearchConfigAttr.setCaseInsensitiveInd(sCondition.getCaseInsensitiveSearch());
        
        if (operator == null) {
            textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
        } else {
            if (operator.equals("=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EQUAL));
            } else if (operator.equals("<>")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_EQUAL));
            } else if (operator.equals(">")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER));
            } else if (operator.equals(">=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER_OR_EQUAL));
            } else if (operator.equals("<")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS));
            } else if (operator.equals("<=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS_OR_EQUAL));
            } else if (operator.equalsIgnoreCase("like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
            } else if (operator.equalsIgnoreCase("not like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_LIKE));
            } else if (operator.equalsIgnoreCase("IS NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NULL));
            } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL));
            } else if (operator.equalsIgnoreCase("IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IN));
            } else if (operator.equalsIgnoreCase("NOT IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_IN));
            } else {
                // Operators outside the relational set, such as CONTAINS, SYNONYM or INCLUDE
                // CHILDREN, fall back to the text table. A searchable attribute can therefore
                // still be searched with a text operator.
                setTextSearchTypeCode(textSearchConfigAttr, sCondition);
            }
        }
    }

    /**
     * Builds an unsaved BuserPreference from web-service sort conditions and projection names.
     * Sort attributes may be searchable F_ attributes or known state columns; display attributes
     * come only from F_ projections. Invalid sort names raise ssb.item.sortError.
     */
    public static BuserPreference convertSortConditionsToUserPreference(SortCondition[] sortConditions, String[] projections, MasterRepositoryObject masterRepositoryObj, Bsession bsession) throws Exception {

        logger.fine("Enter");
        
        // Projections are required: without them no preference is built, even when sort conditions
        // are present.
        if (projections == null) {
            logger.fine("projections == null; return.");
            return null;
        }
        
        BuserPreference userPreference = new BuserPreference();
        // map the searchable repository format attribute mappings by format attribute id
        HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
        // Only searchable mappings of this repository are indexed, because sorting is allowed only
        // on those attributes.
        Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
        
        while (iter.hasNext()) {
            BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
            
            if (fmtAttrMapping.getSearchableInd() != null && fmtAttrMapping.getSearchableInd().longValue() == 1) {
                 formatAttrMappingMap.put(fmtAttrMapping.getBformatAttr().getFormatAttrId(), fmtAttrMapping);
            }
        }
        
        HashSet<BuserPrefSortAttr> userPrefSortAttrSet = new HashSet<BuserPrefSortAttr>();
        HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();

        if (sortConditions != null) {
            logger.fine("num sort conditions: " + sortConditions.length);
            
            for (int i = 0; i < sortConditions.length; i++) {
                SortCondition sCondition = sortConditions[i];
                BuserPrefSortAttr userPrefSortAttr = new BuserPrefSortAttr();
                // Sequence numbers are 1-based in array order. The third condition gets sequence 3
                // and id -3. A condition with an empty attribute name is skipped but still uses up
                // its number.
                userPrefSortAttr.setUserPrefSortAttrId(new Long(((i+1)*-1))); // initial pref attr will always be negative
                userPrefSortAttr.setSeqNum(new Long(i+1));
                
                // Only an explicit false sorts descending. A null ascending flag defaults to ASC.
                if (sCondition.getAscending() != null && sCondition.getAscending() == false) {
                    userPrefSortAttr.setAscDescCode("DESC");
                } else {
                    userPrefSortAttr.setAscDescCode("ASC");
                }
                
                logger.fine("asc or desc: " + userPrefSortAttr.getAscDescCode());

                // see if we have a format attribute or if its an item state column
                if (sCondition.getAttributeName() != null && sCondition.getAttributeName().length() != 0) {
                    
                    if (sCondition.getAttributeName().startsWith("F_")) {
                        logger.fine("attr: " + sCondition.getAttributeName());
                        Long fmtAttrId = getFormatAttrIdFromFName(sCondition.getAttributeName().trim());
                        BrepositoryFmtAttrMapping mapping = formatAttrMappingMap.get(fmtAttrId);
                        
                        // An F_ sort name must belong to a searchable mapping of this repository.
                        // Anything else raises the sort error with the attribute name.
                        if (mapping == null || mapping.getSearchableInd() == null || mapping.getSearchableInd().longValue() != 1) {
                            Object vargs[] = { sCondition.getAttributeName() };
                            throw new CatalogException("bean.item.ssb", "ssb.item.sortError", vargs, null);
                        }
                        // Sort attributes get a bare BformatAttr carrying only the id, unlike
                        // display attributes below, which use the cached full object.
                        BformatAttr curFormatAttr = new BformatAttr();
                        curFormatAttr.setFormatAttrId(fmtAttrId);
                        userPrefSortAttr.setBformatAttr(curFormatAttr);
                        userPrefSortAttrSet.add(userPrefSortAttr);
                    } else { // ItemStateColumn
                        String columnName = sCondition.getAttributeName();
                        // Non-F_ sort names must be state columns known to getItemStateColumn,
                        // such as ITEM_ID or WORKFLOW_STATE. Unknown names raise the same sort
                        // error.
                        Long itemStateCol = getItemStateColumn(columnName);
                        
                        if (itemStateCol == null) {
                            Object vargs[] = { sCondition.getAttributeName() };
                            throw new CatalogException("bean.item.ssb", "ssb.item.sortError", vargs, null);
                        }
                        
                        userPrefSortAttr.setItemStateColumn(itemStateCol);
                        userPrefSortAttrSet.add(userPrefSortAttr);
                    }
                    
                }
                
            } // for
        }
        userPreference.setBuserPrefSortAttrs(userPrefSortAttrSet);
        // now build projections
        for (int i = 0; i < projections.length; i++) {
            // Only F_ projections become display attributes; state column names and ITEM_ID are
            // skipped. Each display attribute still takes its sequence and id -(i+1) from its
            // array position, so skipped names leave gaps.
            String attrName = projections[i];
            logger.fine("projection[" + ": " + (i + 1) + "]: " + attrName);
            
            if (attrName.startsWith("F_")) {
                BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
                Long fmtAttrId = getFormatAttrIdFromFName(attrName.trim());
                // A language suffix, as in F_1234_fr, selects the display language through the
                // admin facade. A plain F_1234 leaves the language null.
                String langExt = getLanguageNameFromFName(attrName.trim());
                Blanguage lang = null;
                if (langExt != null && langExt.length() > 0)
                    lang = adminFacade.getLanguageByExtension(langExt, bsession);
                // The display attribute uses the cached format attribute object. An unknown id
                // depends on what getFormatAttrObj returns for it.
                BformatAttr curFormatAttr = fmtAttrManager.getFormatAttrObj(fmtAttrId);
                upda.setBformatAttr(curFormatAttr);
                upda.setSeqNum(new Long(i+1));
                upda.setUserPrefDisplayAttrId(new Long(((i+1)*-1)));
                
                upda.setBlanguage(lang);
                userPrefDisplayAttrSet.add(upda);
            }
            
        } // for
        
        userPreference.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);

        logger.fine("Exit");
        
        return userPreference;
        
    }

  /**
   * Sets the <code>searchTypeCode</code> attribute in <code>textSearchConfigAttr</code> object based on the
   * <code>sCondition</code>'s operator. When the search type is not any of specified one, it calls
   * <code>setTextSearchTypeCode</code> method to handle text search type conditions
   *
   * @param textSearchConfigAttr the object with search condition in
   * @param sCondition           a search condition object
   */
  private static void setRelationalSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
    // Same relational table as the SearchCondition overload. Here case-insensitivity comes from
    // getIgnoreCase and is boxed into a Boolean.
    String operator = sCondition.getOperator() == null ? null : sCondition.getOperator().trim();
    textSearchConfigAttr.setCaseInsensitiveInd(new Boolean(sCondition.getIgnoreCase()));
    if (operator == null) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
    } else if (operator.equals("=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EQUAL));
    } else if (operator.equals("<>")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_EQUAL));
    } else if (operator.equals(">")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER));
    } else if (operator.equals(">=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_GREATER_OR_EQUAL));
    } else if (operator.equals("<")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS));
    } else if (operator.equals("<=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LESS_OR_EQUAL));
    } else if (operator.equalsIgnoreCase("like")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_LIKE));
    } else if (operator.equalsIgnoreCase("not like")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_LIKE));
    } else if (operator.equalsIgnoreCase("IS NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NULL));
    } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL));
    } else if (operator.equalsIgnoreCase("IN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IN));
    } else if (operator.equalsIgnoreCase("NOT IN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_IN));
    } else {
      // Unmatched operators are handed to the criteria version of the text table.
      setTextSearchTypeCode(textSearchConfigAttr, sCondition);
    }
  }

  /**
   * Sets the <code>searchTypeCode</code> attribute in <code>textSearchConfigAttr</code> object based on the
   * <code>sCondition</code>'s operator. Search type could be positive for making EPIM searches.
   *
   * @param textSearchConfigAttr the object with search condition in
   * @param sCondition           a search condition object
   */
  private static void setTextSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
    // Operators are trimmed. null, like, CONTAINS and any unrecognised operator become CONTAINS; =
    // becomes EXACT_MATCH and <> NOT_MATCH. Relational operators such as > or IN therefore turn
    // into CONTAINS on non-searchable attributes.
    String operator = sCondition.getOperator() == null ? null : sCondition.getOperator().trim();

    if (operator == null) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
    } else if (operator.equals("=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EXACT_MATCH));
    } else if (operator.equals("<>")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_MATCH));
    } else if (operator.equalsIgnoreCase("like")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
    } else if (operator.equalsIgnoreCase("IS NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NULL));
    } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL));
    } else if (operator.equalsIgnoreCase("CONTAINS")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
    } else if (operator.equalsIgnoreCase("EXACT MATCH")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EXACT_MATCH));
    } else if (operator.equalsIgnoreCase("EXCLUDE CHILDREN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EXCLUDE_CHILDREN));
    } else if (operator.equalsIgnoreCase("INCLUDE CHILDREN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_INCLUDE_CHILDREN));
    } else if (operator.equalsIgnoreCase("SYNONYM")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_SYNONYM));
    } else {
      textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
    }
  }

	/**
	 * Sets the <code>searchTypeCode</code> attribute in <code>textSearchConfigAttr</code> object based on the
	 * <code>sCondition</code>'s operator. Search type could be positive for making EPIM searches.
	 *
	 * @param textSearchConfigAttr the object with search condition in
	 * @param sCondition           a search condition object
	 */
	private static void setTextSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
		// Criteria counterpart with the identical mapping, so both input types give the same codes
		// for text attributes.
		String operator = sCondition.getOperator() == null ? null : sCondition.getOperator().trim();

		if (operator == null) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
		} else if (operator.equals("=")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EXACT_MATCH));
		} else if (operator.equals("<>")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_NOT_MATCH));
		} else if (operator.equalsIgnoreCase("like")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
		} else if (operator.equalsIgnoreCase("IS NULL")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NULL));
		} else if (operator.equalsIgnoreCase("IS NOT NULL")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL));
		} else if (operator.equalsIgnoreCase("CONTAINS")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
		} else if (operator.equalsIgnoreCase("EXACT MATCH")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EXACT_MATCH));
		} else if (operator.equalsIgnoreCase("EXCLUDE CHILDREN")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_EXCLUDE_CHILDREN));
		} else if (operator.equalsIgnoreCase("INCLUDE CHILDREN")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_INCLUDE_CHILDREN));
		} else if (operator.equalsIgnoreCase("SYNONYM")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_SYNONYM));
		} else {
			textSearchConfigAttr.setSearchTypeCode(new Long(EPIMConstants.TEXT_SEARCH_TYPE_CODE_CONTAINS));
		}
	}

  /**
   * Returns the format_attr_id for the B_ITEM_STATE column names.
   *
   * @param columnName the column name in b_item_state
   * @return Long the corresponding format_attr_id
   */
  public static Long getItemStateFormatAttrId(String columnName) {

    // Same codes as getItemStateColumn, but with no "any" entry. Unknown names return null, and
    // columnName must be non-null.
    if (columnName.equalsIgnoreCase("HAS_ERROR_IND")) {
      return new Long(-100L);
    } else if (columnName.equalsIgnoreCase("OVERALL_ERROR_IND")) {
      return new Long(-117L);
    } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_1")) {
      return new Long(-141L);
    } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_2")) {
      return new Long(-142L);
    } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_3")) {
      return new Long(-143L);
    } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_4")) {
      return new Long(-144L);
    } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_5")) {
      return new Long(-145L);
    } else if (columnName.equalsIgnoreCase("VALIDATION_LEVEL_IND")) {
      return new Long(-118L);
    } else if (columnName.equalsIgnoreCase("ITEM_ID")) {
      return new Long(-106L);
    } else if (columnName.equalsIgnoreCase("IS_DUPLICATE")) {
      return new Long(-101L);
    } else if (columnName.equalsIgnoreCase("MESSAGE_ID")) {
      return new Long(-102L);
    } else if (columnName.equalsIgnoreCase("TRANSACTION_ID")) {
      return new Long(-103L);
    } else if (columnName.equalsIgnoreCase("CREATION_DATETIME")) {
      return new Long(-104L);
    } else if (columnName.equalsIgnoreCase("CREATED_BY")) {
      return new Long(-107L);
    } else if (columnName.equalsIgnoreCase("LAST_UPDATE_DATETIME")) {
      return new Long(-105L);
    } else if (columnName.equalsIgnoreCase("LAST_UPDATE_BY")) {
      return new Long(-108L);
    } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME")) {
      return new Long(-115L);
    } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY")) {
      return new Long(-116L);
    } else if (columnName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
      return new Long(-109L);
    } else if (columnName.equalsIgnoreCase("RECORD_STATE")) {
      return new Long(-111L);
    } else if (columnName.equalsIgnoreCase("PRODUCTION_STATE")) {
      return new Long(-112L);
    } else if (columnName.equalsIgnoreCase("WORKFLOW_STATE")) {
      return new Long(-113L);
    }

    return null;
  }

  /**
   * Method to generate a session for the "system" user for the purpose of doing work
   * through the epim api layer.
   *
   * @return - Bsession object for system user
   */
  public static synchronized Bsession loginAsSystem() throws Exception {
    // Synchronized, so concurrent callers log in one at a time. The stored password of the user
    // with login "system" is decoded with the crypto helper's secret key and passed to the
    // security facade. A missing system user makes getLoginUser return null, and user.getLogin()
    // then throws.
    CryptoHelper cryptoHelper = CryptoHelper.getInstance();
    Buser user = getLoginUser("system");
    return SecurityFacade.getInstance().login(user.getLogin(), cryptoHelper.decodeUsingSecretKey(user.getPswd()),
						  true, true);
  }

  /**
   * Utility method to create new entry to B_SYNCIN_RESULT table.
   *
   * @param conn a DB connection
   * @param jobId the job ID
   * @param lineNum the line number in the data file
   * @param action the transaction type
   * @param itemId EPIM item Id
   * @param itemAutoSequenceNum external item Id
   * @param parentItemId EPIM parent item Id
   * @param parentItemAutoSequenceNum external parent item Id
   * @param status the status code
   * @param message the error message
   * @param sourceData the source data
   * @param repositoryName repository name
   * @param icdId format id
   * @param taxNode taxonomy node id
   *
   * @throws - Exception
   */
  public static void addSyncInResultEntry(Connection conn, Long jobId, long lineNum, String action,
				 Long itemId, String itemAutoSequenceNum,
				 Long parentItemId, String parentItemAutoSequenceNum,
				 String status, String message, String sourceData,
				 String repositoryName,
				 Long icdId, String taxNode) throws Exception {

    // Convenience overload: doInit is true and all five alternate keys are null. With null keys,
    // the delegate's primary key update never finds a column to change.
    boolean doInit = true;
    String pkey1 = null;
    String pkey2 = null;
    String pkey3 = null;
    String pkey4 = null;
    String pkey5 = null;
    addSyncInResultEntry(conn, jobId, lineNum, action, itemId, itemAutoSequenceNum, parentItemId,
	 parentItemAutoSequenceNum, status, message, sourceData, repositoryName, icdId, taxNode, pkey1, pkey2, pkey3,
	 pkey4, pkey5, doInit);

  }

  /**
   * Utility method to create new entry to B_SYNCIN_RESULT table.
   *
   * @param conn a DB connection
   * @param jobId the job ID
   * @param lineNum the line number in the data file
   * @param action the transaction type
   * @param itemId EPIM item Id
   * @param itemAutoSequenceNum external item Id
   * @param parentItemId EPIM parent item Id
   * @param parentItemAutoSequenceNum external parent item Id
   * @param status the status code
   * @param message the error message
   * @param sourceData the source data
   * @param repositoryName repository name
   * @param icdId format id
   * @param taxNode taxonomy node id
   * @param doInit - init sync in results
   *
   * @throws - Exception
   */
  public static void addSyncInResultEntry(Connection conn, Long jobId, long lineNum, String action,
				 Long itemId, String itemAutoSequenceNum,
				 Long parentItemId, String parentItemAutoSequenceNum,
				 String status, String message, String sourceData,
				 String repositoryName,
				 Long icdId, String taxNode, boolean doInit) throws Exception {

    // Same as the overload above, but the caller picks doInit.
    String pkey1 = null;
    String pkey2 = null;
    String pkey3 = null;
    String pkey4 = null;
    String pkey5 = null;
    addSyncInResultEntry(conn, jobId, lineNum, action, itemId, itemAutoSequenceNum, parentItemId,
	 parentItemAutoSequenceNum, status, message, sourceData, repositoryName, icdId, taxNode, pkey1, pkey2, pkey3,
	 pkey4, pkey5, doInit);

  }

  /**
   * Utility method to create new entry to B_SYNCIN_RESULT table.
   * Uses the given prepared statement for the insert.
   *
   * @param conn a DB connection
   * @param jobId the job ID
   * @param lineNum the line number in the data file
   * @param action the transaction type
   * @param itemId EPIM item Id
   * @param itemAutoSequenceNum external item Id
   * @param parentItemId EPIM parent item Id
   * @param parentItemAutoSequenceNum external parent item Id
   * @param status the status code
   * @param message the error message
   * @param sourceData the source data
   * @param repositoryName repository name
   * @param icdId format id
   * @param taxNode taxonomy node id
   * @param doInit - init sync in results
   * @param siroInsertSt - Configured prepared statement to use for insert
   * 
   * @throws - Exception
   */
  public static void addSyncInResultEntry(Connection conn, Long jobId, long lineNum, String action,
			  			  			  Long itemId, String itemAutoSequenceNum, Long parentItemId, String parentItemAutoSequenceNum,
										  String status, String message, String sourceData, String repositoryName, Long icdId, String taxNode,										  
										  boolean doInit,PreparedStatement siroInsertSt) throws Exception {
	  
	  String pkey1 = null;
	  String pkey2 = null;
	  String pkey3 = null;
	  String pkey4 = null;
	  String pkey5 = null;
    // A null update-statement list is passed, so the prepared-statement overload only inserts and
    // skips the primary key update.
    addSyncInResultEntry(conn, jobId, lineNum, action, itemId, itemAutoSequenceNum, parentItemId,
				 parentItemAutoSequenceNum, status, message, sourceData, repositoryName, icdId, taxNode, pkey1, pkey2,
				 pkey3, pkey4, pkey5, doInit, null, siroInsertSt);

  }

  /**
   * Utility method to create new entry to B_SYNCIN_RESULT table.
   * Uses the given prepared statements for the insert and the primary key updates.
   * 
   * @param conn a DB Connection
   * @param jobId the job ID
   * @param lineNum the line number in the data file
   * @param action the transaction type
   * @param itemId EPIM item Id
   * @param itemAutoSequenceNum external item Id
   * @param parentItemId EPIM parent item Id
   * @param parentItemAutoSequenceNum external parent item Id
   * @param status the status code
   * @param message the error message
   * @param sourceData the source data
   * @param repositoryName repository name
   * @param icdId format Id
   * @param taxNode taxonomy node Id
   * @param pkey1 primary key #1 (alternate store)
   * @param pkey2 primary key #2 (alternate store)
   * @param pkey3 primary key #3 (alternate store)
   * @param pkey4 primary key #4 (alternate store)
   * @param pkey5 primary key #5 (alternate store)
   * @param doInit - initialize the syncin results
   * @param siroUpdatePKstList List of Prepared Statements for updating each PK column
   * 						if PKcolX inserted value == ItemAutoSequnceNum, then update
   * @param insertSt - Configured prepared statement to use for insert
   * @throws Exception in case of any error
   */
  public static void addSyncInResultEntry(Connection conn, Long jobId, long lineNum, String action,
			  Long itemId, String itemAutoSequenceNum,
			  Long parentItemId, String parentItemAutoSequenceNum,
			  String status, String message, String sourceData,
			  String repositoryName,
			  Long icdId, String taxNode,
			  String pkey1, String pkey2, String pkey3, String pkey4, String pkey5, boolean doInit,
			  ArrayList<PreparedStatement> siroUpdatePKstList, PreparedStatement insertSt) throws Exception {

	  // The row timestamp comes from DateUtility.getNow at call time, not from the job start.
	  SyncInResultObject siro = new SyncInResultObject(new Timestamp(DateUtility.getNow().getTime()), jobId,
			  new Long(lineNum),
			  action, itemId, itemAutoSequenceNum,
			  parentItemId, parentItemAutoSequenceNum,
			  repositoryName, icdId, status, message, taxNode, pkey1, pkey2, pkey3, pkey4, pkey5, sourceData, doInit);
	  // The insert runs through the caller's prepared statement, so a batch can reuse one
	  // statement across many rows.
	  SyncInResultObject.insertItem(siro, conn, insertSt);

	  // The insert and update action words come from config, defaulting to INSERT and UPDATE, and
	  // are compared with the action ignoring case.
	  String insertAction = envMgr.getConfig("sync.in.result.insert.text", "INSERT");
	  String updateAction = envMgr.getConfig("sync.in.result.update.text", "UPDATE");
	  // update siro pkeys with EPIM external item id for insert and update
	  // transactions in case we are using alternate store
	  if ((( siroUpdatePKstList != null ) && (
		  (action.equalsIgnoreCase(insertAction) || (action.equalsIgnoreCase(updateAction)))
	  ))){
		  // find the right PK to update for this store
		  PreparedStatement updSt = null;
		  // The first alternate key column equal to the item's external id picks the update
		  // statement at the same index. A match in pkCol3 uses list element 2, so the list must
		  // hold at least that many statements.
		  if ((siro.getPkCol1() != null) &&
				  (siro.getPkCol1().equals(siro.getItemAutoSequenceNum()))) {
			  updSt = siroUpdatePKstList.get(0);
		  } else if ((siro.getPkCol2() != null) &&
				  (siro.getPkCol2().equals(siro.getItemAutoSequenceNum()))) {
			  updSt = siroUpdatePKstList.get(1);
		  } else if ((siro.getPkCol3() != null) &&
				  (siro.getPkCol3().equals(siro.getItemAutoSequenceNum()))) {
			  updSt = siroUpdatePKstList.get(2);
		  } else if ((siro.getPkCol4() != null) &&
				  (siro.getPkCol4().equals(siro.getItemAutoSequenceNum()))) {
			  updSt = siroUpdatePKstList.get(3);
		  } else if ((siro.getPkCol5() != null) &&
				  (siro.getPkCol5().equals(siro.getItemAutoSequenceNum()))) {
			  updSt = siroUpdatePKstList.get(4);
		  }
		  // if we found the PK column to update, let's update it
		  if (updSt != null){
			  // Only a matching key column leads to an update. No match leaves the inserted row as
			  // it is.
			  SyncInResultObject.updateItemPKey(siro, updSt, conn);
		  }
	  }
  }

  /**
   * Utility method to create new entry to B_SYNCIN_RESULT table.
   * Add parameters to store alternate external IDs
   *
   * @param conn a DB Connection
   * @param jobId the job ID
   * @param lineNum the line number in the data file
   * @param action the transaction type
   * @param itemId EPIM item Id
   * @param itemAutoSequenceNum external item Id
   * @param parentItemId EPIM parent item Id
   * @param parentItemAutoSequenceNum external parent item Id
   * @param status the status code
   * @param message the error message
   * @param sourceData the source data
   * @param repositoryName repository name
   * @param icdId format Id
   * @param taxNode taxonomy node Id
   * @param pkey1 primary key #1 (alternate store)
   * @param pkey2 primary key #2 (alternate store)
   * @param pkey3 primary key #3 (alternate store)
   * @param pkey4 primary key #4 (alternate store)
   * @param pkey5 primary key #5 (alternate store)
   * @param doInit - initialize the syncin results
   *
   * @throws Exception in case of any error
   */
  public static void addSyncInResultEntry(Connection conn, Long jobId, long lineNum, String action,
			  Long itemId, String itemAutoSequenceNum,
			  Long parentItemId, String parentItemAutoSequenceNum,
			  String status, String message, String sourceData,
			  String repositoryName,
			  Long icdId, String taxNode,
			  String pkey1, String pkey2, String pkey3, String pkey4, String pkey5, boolean doInit) throws Exception {
    // Connection-only variant: it inserts, then updates the matching key column by name instead of
    // through prepared statements.
    SyncInResultObject siro = new SyncInResultObject(new Timestamp(DateUtility.getNow().getTime()), jobId,
			  new Long(lineNum),
			  action, itemId, itemAutoSequenceNum,
			  parentItemId, parentItemAutoSequenceNum,
			  repositoryName, icdId, status, message, taxNode, pkey1, pkey2, pkey3, pkey4, pkey5, sourceData, doInit);
    SyncInResultObject.insertItem(siro, conn);
    String insertAction = envMgr.getConfig("sync.in.result.insert.text", "INSERT");
    String updateAction = envMgr.getConfig("sync.in.result.update.text", "UPDATE");
    // update siro pkeys with EPIM external item id for insert and update
    // transactions in case we are using alternate store
    if (((action.equalsIgnoreCase(insertAction) || (action.equalsIgnoreCase(updateAction))))){
      // find the right PK to update for this store
      String pkColName = null;
      // Picks a column name: pkey2 equal to itemAutoSequenceNum selects PK_COL_2. The shorter
      // overloads pass all keys as null, so for them no column is found and no update runs.
      if ((siro.getPkCol1() != null) &&
          (siro.getPkCol1().equals(siro.getItemAutoSequenceNum()))) {
        pkColName = "PK_COL_1";
      } else if ((siro.getPkCol2() != null) &&
          (siro.getPkCol2().equals(siro.getItemAutoSequenceNum()))) {
        pkColName = "PK_COL_2";
      } else if ((siro.getPkCol3() != null) &&
                 (siro.getPkCol3().equals(siro.getItemAutoSequenceNum()))) {
        pkColName = "PK_COL_3";
      } else if ((siro.getPkCol4() != null) &&
                 (siro.getPkCol4().equals(siro.getItemAutoSequenceNum()))) {
        pkColName = "PK_COL_4";
      } else if ((siro.getPkCol5() != null) &&
                 (siro.getPkCol5().equals(siro.getItemAutoSequenceNum()))) {
        pkColName = "PK_COL_5";
      }
      // if we found the PK column to update, let's update it
      if (pkColName != null){
        SyncInResultObject.updateItemPKey(siro, pkColName, conn);
      }
    }
  }

  private static Buser getLoginUser(String username) throws Exception {
    Buser user = null;
    CustomHibernateSession chSession = null;
    try {
      SessionFactory factory = DataAccessManager.getFactory();
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      // Clearing the session drops any entities it already holds, so the query result is loaded
      // from the database instead of an earlier cached copy.
      session.clear();
      // HQL on the user entity with a named parameter. Only the first user with that login is
      // returned, or null when none exists.
      Query query = session.createQuery("from Buser as u where u.login=:username");
      query.setParameter("username",username);
      List<Buser> userList = (List<Buser>) query.list();
      if (userList.isEmpty()) {
        user = null;
      } else {
        user = userList.get(0);
      }
    } catch (Exception ex) {
      throw ex;
    } finally {
      // The session is closed in finally on both the success and failure paths; an error from
      // closing is rethrown.
      try {
        if (chSession != null) {
			chSession.closeIfLocal();
		}
      } catch (Exception ex) {
        throw ex;
      }
    }
    return user;
  }

  /**
   * For a given <code>sessionid</code>, returns the <code>Bsession</code> object .
   *
   * @param sessionId the id of the session to look up
   * @return Bsession object with the corresponding sessionId
   * @throws Exception in case of any error
   */
  public static Bsession getLoginSessionById(Long sessionId) throws Exception {
    Bsession bsession = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    // A null id returns null without opening a connection.
    if (sessionId == null) {
			return null;
		}

    CustomDbConnection customConnection = null;
    try {
		customConnection = new CustomDbConnection();
      Connection conn =customConnection.getConnection();

		// Only sessions without a logout time match. The join to B_USER supplies the login name
		// for the returned session.
		String query = "select session_id, login_datetime, s.user_id, remote_host, " +
		    "disable_expiration_ind, external_session_info, " +
		    "s.security_context_value, language, " +
		    "primary_user_id, epx_session_id, " +
		    "login " +
		    " from B_SESSION s, B_USER u where u.user_id = s.user_id and logout_datetime is null " +
		    "and session_id = ?";
		st = conn.prepareStatement(query);
		// The id is bound as an int via intValue(), so only its low 32 bits reach the query.
		st.setInt(1, sessionId.intValue());
		rs = st.executeQuery();

		// If several rows match, the last one overwrites the earlier ones. Zero rows leave
		// bsession null and skip the user fetch.
		while (rs.next()) {
      bsession = new Bsession();
      bsession.setSessionId(new Long(rs.getLong(1)));
      bsession.setLoginDatetime(rs.getTimestamp(2));
      bsession.setBuser(new Buser());
      bsession.getBuser().setUserId(new Long(rs.getLong(3)));
      bsession.setRemoteHost(rs.getString(4));
      bsession.setDisableExpirationInd(new Long(rs.getLong(5)));
      bsession.setExternalSessionInfo(rs.getString(6));
      // wasNull tells SQL NULL apart from 0, so the security context value is set only when the
      // column actually holds one. Without the check, a NULL would appear as 0.
      Long securityCV = rs.getLong(7);
			if (!rs.wasNull()) {
				bsession.setSecurityContextValue(securityCV);
			}
      bsession.setLanguage(rs.getString(8));
      // Same NULL handling for the primary user id, which stays unset when the column is NULL.
      long primaryUserId = rs.getLong(9);
			if(!rs.wasNull()) {
				bsession.setPrimaryUserId(new Long(primaryUserId));
			}
      bsession.setEpxSessionId(rs.getString(10));
      bsession.getBuser().setLogin(rs.getString(11));
    }

      conn.commit();  // cleanup

    // get the user; no open session with this id leaves bsession null
    if (bsession != null) {
      // The partial user built from the row is replaced by a full user from the admin facade. The
      // facade call is made with the session just built.
      Buser user = adminFacade.getUser(bsession.getBuser().getUserId(), true, bsession);
      bsession.setBuser(user);
    }

    } catch (Exception ex) {
      logger.severe(ex);
      // Failures are logged at severe level and rethrown, so callers still see the original
      // exception.
      throw ex;
    } finally {
      // The result set and statement are closed quietly, so a close error cannot hide the original
      // exception. The connection is released through closeIfLocal afterwards.
      if (rs != null) {
        try {rs.close();} catch (Exception ee) {}
      }

      if (st != null) {
        try {st.close();} catch (Exception ee) {}
      }

      try {
        if(customConnection != null) {
        	customConnection.closeIfLocal();
        }
      } catch (Exception ce) {
      }
    }

    return bsession;
  }

  /**
   * 
   * checks for a snapshot projection.
   * 
   * @param repository the repository whose attribute mappings are checked
   * @param projections the projected column names, or null for all attributes
   * @return true if projections only consists of PKEY or searchable attributes, false otherwise
   * @throws Exception in case of any error
   */
  public static boolean isSnapshotProjectionList(MasterRepositoryObject repository, String[] projections)
			  throws Exception
  {
    // Starts true, so a null repository or mapping list, or an empty projection array, counts as a
    // snapshot projection.
    boolean isSnapshotProjection = true;

    if (projections != null) {
      // Stops at the first projection that maps to a non-searchable attribute. ITEM_ID and names
      // not found among the mappings never make it false: {ITEM_ID, F_7} with F_7 searchable gives
      // true, and F_7 with SearchableInd 0 or null gives false.
      for (int i = 0; (i < projections.length) && isSnapshotProjection; i++) {
        String projectionAttr = projections[i].trim();
        if (!projectionAttr.equalsIgnoreCase("ITEM_ID") && repository != null &&
                        repository.getRepositoryFmtAttrMappingList() != null) {
          boolean found = false;
          Iterator<BrepositoryFmtAttrMapping> iter = repository.getRepositoryFmtAttrMappingList().iterator();
          while (iter.hasNext() && !found) {
            BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
            // Projections are compared as F_<id>, ignoring case, so f_7 matches. Language-suffixed
            // names such as F_7_fr never match and so never fail the check.
            String fmtAttrName = "F_"+fmtAttrMapping.getBformatAttr().getFormatAttrId().intValue();

            if (fmtAttrName.equalsIgnoreCase(projectionAttr)) {
              found = true;
              if (fmtAttrMapping.getSearchableInd() == null ||
                fmtAttrMapping.getSearchableInd().intValue() == 0) {
                isSnapshotProjection = false;
              }
            }
          }
        }
      }
    } else if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
      // With no projection list every mapping counts, so one non-searchable mapping makes the
      // whole repository non-snapshot.
      Iterator<BrepositoryFmtAttrMapping> iter = repository.getRepositoryFmtAttrMappingList().iterator();
      while (iter.hasNext() && isSnapshotProjection) {
        BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
        if (fmtAttrMapping.getSearchableInd() == null ||
          fmtAttrMapping.getSearchableInd().intValue() == 0) {
          isSnapshotProjection = false;
        }
      }
    }

    return isSnapshotProjection;
  }

    /**
     * Utility function to check if text search is a snapshot search or not
     * A text search is a snapshot search when at least one of its text search config attrs
     * is searchable for the specific repository
     *
     * @return boolean
     */
    public static boolean isSnapshotSearch (MasterRepositoryObject repository, BtextSearchConfig btsc) throws Exception {
        // True as soon as one format attribute in the config has a mapping with SearchableInd 1 or
        // null. Here null counts as searchable, unlike isSnapshotProjectionList. Configs with only
        // state columns, or with unmapped attributes, return false.
        boolean isSnapshotSearch = false;
        if (btsc != null && btsc.getBtextSearchConfigAttrs() != null) {
            Iterator<BtextSearchConfigAttr> iter = btsc.getBtextSearchConfigAttrs().iterator();
            while (iter.hasNext() && !isSnapshotSearch) {
                BtextSearchConfigAttr btsca = iter.next();
                // Attributes without a format attribute id, such as state column or ANY entries,
                // are skipped.
                if (btsca.getBformatAttr() != null && btsca.getBformatAttr().getFormatAttrId() != null) {
                    long btscaFmtAttrId = btsca.getBformatAttr().getFormatAttrId().longValue();
                    if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
                        boolean found = false;
                        Iterator<BrepositoryFmtAttrMapping> repIter = repository.getRepositoryFmtAttrMappingList().iterator();
                        while (repIter.hasNext() && !found) {
                            BrepositoryFmtAttrMapping fmtAttrMapping = repIter.next();
                            long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                            if (btscaFmtAttrId == repFmtAttrId) {
                                found = true;
                                if (fmtAttrMapping.getSearchableInd() == null ||
                                    fmtAttrMapping.getSearchableInd().intValue() == 1) {
                                    isSnapshotSearch = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isSnapshotSearch;
    }

    /**
     * Utility function to check if a format attribute is a snapshot attr for a repository
     * A snapshot attribute is a format attribute that is searchable for a specific repository
     *
     * @return boolean
     */
    public static boolean isSnapshotAttr (MasterRepositoryObject repository, BformatAttr bfa) throws Exception {
        // Looks in the repository's own mappings first. If the attribute is absent, it reloads the
        // same repository under DataAccessHelper.getSystemUserSession() and looks again.
        // SearchableInd 1 or null means snapshot.
        boolean isSnapshotSearch = false;
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        if (bfa != null) {
            // bfa must carry an id, because getFormatAttrId().longValue() is called directly.
            long bfaId = bfa.getFormatAttrId().longValue();
            if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
                boolean found = false;
                Iterator<BrepositoryFmtAttrMapping> repIter = repository.getRepositoryFmtAttrMappingList().iterator();
                while (repIter.hasNext() && !found) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = repIter.next();
                    long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                    if (bfaId == repFmtAttrId) {
                        found = true;
                        if (fmtAttrMapping.getSearchableInd() == null ||
                            fmtAttrMapping.getSearchableInd().intValue() == 1) {
                            isSnapshotSearch = true;
                        }
                    }
                }
                if (!found) {
                    // The fallback needs the repository's master repository id. It uses the system
                    // user session rather than any caller session.
                    MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(repository.getMasterRepository().getMasterRepositoryId(), DataAccessHelper.getSystemUserSession());
                    Iterator<BrepositoryFmtAttrMapping> repIter2 = sysMro.getRepositoryFmtAttrMappingList().iterator();
                    while (repIter2.hasNext() && !found) {
                        BrepositoryFmtAttrMapping fmtAttrMapping = repIter2.next();
                        long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                        if (bfaId == repFmtAttrId) {
                            found = true;
                            if (fmtAttrMapping.getSearchableInd() == null ||
                                fmtAttrMapping.getSearchableInd().intValue() == 1) {
                                isSnapshotSearch = true;
                            }
                        }
                    }
                }
            }
        }
        return isSnapshotSearch;
    }

    /**
     * Utility function to check if a text search config attr is a snapshot attr for a repository
     * A snapshot attribute is a format attribute that is searchable for a specific repository
     *
     * @return boolean
     */
    public static boolean isSnapshotAttr (MasterRepositoryObject repository, BtextSearchConfigAttr searchConfigAttr) throws Exception {
        boolean isSnapshotSearch = false;
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        BformatAttr bfa = searchConfigAttr.getBformatAttr();
        // Entries without a format attribute, such as state column or ANY entries, are never
        // snapshot attributes.
        if (bfa == null) {
            return isSnapshotSearch;
        }
        long bfaId = bfa.getFormatAttrId().longValue();
        if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
            boolean found = false;
            Iterator<BrepositoryFmtAttrMapping> repIter = repository.getRepositoryFmtAttrMappingList().iterator();
            while (repIter.hasNext() && !found) {
                BrepositoryFmtAttrMapping fmtAttrMapping = repIter.next();
                long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                if (bfaId == repFmtAttrId) {
                    found = true;
                    if (fmtAttrMapping.getSearchableInd() == null ||
                        fmtAttrMapping.getSearchableInd().intValue() == 1) {
                        isSnapshotSearch = true;
                    }
                    if (isSnapshotSearch) {
                        // A searchable attribute still stops being a snapshot attribute when
                        // SnapshotLangInd is null or 0 and the search targets a non-default
                        // language. SnapshotLangInd 0 with a language whose DefaultInd is 0 gives
                        // false; no language, or the default language, keeps true.
                        if ((repository.getMasterRepository().getSnapshotLangInd() == null ||
                                repository.getMasterRepository().getSnapshotLangInd().intValue() == 0) &&
                                searchConfigAttr.getBlanguage() != null && searchConfigAttr.getBlanguage().getDefaultInd() != null &&
                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() != 1) {
                            isSnapshotSearch = false;
                        }
                    }
                }
            }
            // As in the BformatAttr overload, an attribute missing from the session's mappings is
            // looked up again in the repository loaded for the system user.
            if (!found) {
                MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(repository.getMasterRepository().getMasterRepositoryId(), DataAccessHelper.getSystemUserSession());
                Iterator<BrepositoryFmtAttrMapping> repIter2 = sysMro.getRepositoryFmtAttrMappingList().iterator();
                while (repIter2.hasNext() && !found) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = repIter2.next();
                    long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                    if (bfaId == repFmtAttrId) {
                        found = true;
                        if (fmtAttrMapping.getSearchableInd() == null ||
                            fmtAttrMapping.getSearchableInd().intValue() == 1) {
                            isSnapshotSearch = true;
                        }
                    }
                    // Here the language check runs for every mapping visited. It can only clear a
                    // true result, so the outcome matches the single check in the first loop.
                    if (isSnapshotSearch) {
                        if ((repository.getMasterRepository().getSnapshotLangInd() == null ||
                                repository.getMasterRepository().getSnapshotLangInd().intValue() == 0) &&
                                searchConfigAttr.getBlanguage() != null && searchConfigAttr.getBlanguage().getDefaultInd() != null &&
                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() != 1) {
                            isSnapshotSearch = false;
                        }
                    }
                }
            }
        }
        return isSnapshotSearch;
    }

    /**
     * Checks to see if the specified String value represents a valid dynamic item security filter
     *
     * @param   attrValue   the attribute value to validate
     * @return  true if a supported user, group or session attribute is specified, otherwise false
     */
    public static boolean isValidDynamicItemSecurityFilterAttrValue(String attrValue) throws Exception {

        boolean isValid = false;

        if (attrValue != null) {

            // Expects an Object.getter value with an optional % wrapper. %Buser.getLogin% passes:
            // the leading % is removed from the object name and the trailing % from the getter. A
            // value with no dot, or with the dot first, is invalid.
            int dotPos = attrValue.indexOf(".");
            if (dotPos > 0) {

                String objectName = attrValue.substring(0, dotPos);
                if (objectName.startsWith("%")) {
                    objectName = objectName.substring(1);
                }

                String attrName = attrValue.substring(dotPos + 1, attrValue.length());

                // Object names are checked, ignoring case, against Buser, Bgroup and Bsession.
                // Each has its own list of allowed no-argument getters, and any other object name
                // is invalid.
                if (objectName.equalsIgnoreCase("Buser")) {

                    if (attrName.endsWith("%")) {
                        attrName = attrName.substring(0, attrName.length() - 1);
                    }

                    if (attrName.equalsIgnoreCase("getUserId") ||
                                    attrName.equalsIgnoreCase("getLogin") ||
                                    attrName.equalsIgnoreCase("getDescription") ||

                                    attrName.equalsIgnoreCase("getFirstName") ||
                                    attrName.equalsIgnoreCase("getLastName") ||
                                    attrName.equalsIgnoreCase("getMiddleName") ||
                                    attrName.equalsIgnoreCase("getCompanyName") ||
                                    attrName.equalsIgnoreCase("getEmployeeNumber") ||
                                    attrName.equalsIgnoreCase("getDepartment") ||
                                    attrName.equalsIgnoreCase("getBusinessTitle") ||

                                    attrName.equalsIgnoreCase("getEmail") ||
                                    attrName.equalsIgnoreCase("getFax") ||
                                    attrName.equalsIgnoreCase("getWorkPhone") ||
                                    attrName.equalsIgnoreCase("getHomePhone") ||
                                    attrName.equalsIgnoreCase("getCellPhone") ||

                                    attrName.equalsIgnoreCase("getAddressLine1") ||
                                    attrName.equalsIgnoreCase("getAddressLine2") ||
                                    attrName.equalsIgnoreCase("getCity") ||
                                    attrName.equalsIgnoreCase("getState") ||
                                    attrName.equalsIgnoreCase("getPostalCode") ||
                                    attrName.equalsIgnoreCase("getCountry") ||

                                    attrName.equalsIgnoreCase("getManager") ||
                                    attrName.equalsIgnoreCase("getSecurityContextValue") ||
                                    attrName.equalsIgnoreCase("getTitle")) {

                        isValid = true;
                    }

                } else if (objectName.equalsIgnoreCase("Bgroup")) {

                    if (attrName.endsWith("%")) {
                        attrName = attrName.substring(0, attrName.length() - 1);
                    }

                    if (attrName.equalsIgnoreCase("getName") ||
                                    attrName.equalsIgnoreCase("getGroupId") ||
                                    attrName.equalsIgnoreCase("getDescription")) {

                        isValid = true;
                    }

                } else if (objectName.equalsIgnoreCase("Bsession")) {

                    if (attrName.endsWith("%")) {
                        attrName = attrName.substring(0, attrName.length() - 1);
                    }

                    if (attrName.equalsIgnoreCase("getRemoteHost") ||
                                    attrName.equalsIgnoreCase("getExternalSessionInfo")) {

                        isValid = true;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Method to format a number string based on the max precision and max scale
     *
     * @param value - the String to get formatted
     * @return formattedValue - the formatted string
     */
    public static String getFormattedNumber(String value, Long precision, Long scale, int repeatableInd, String repeatSeparator, int fmtOption) throws Exception {

        String formattedValue = value;

        // only bother trying to reformat the value if it is specified
        //
        if (value == null || value.length() <= 0) {
            // Null or empty values are returned unchanged. Only non-empty strings reach the
            // formatting and numeric parsing below.
            return formattedValue;
        }

        // Defaults of scale 4 and precision 38 apply when the arguments are missing. A scale of 0
        // is honoured, but a precision of 0 or less falls back to 38.
        int scaleValue = 4;     // assign the default scale (4)
        int precisionValue = 38;    // assign the default precision (38)
        int maxIntegerDigits = 0;
        String padStr = "0";

        logger.fine("\tgetFormattedNumber(), value=" + value + ", precision=" + precision + ", scale=" + scale + ",fmtOption=" + fmtOption + ", repeatableInd=" + repeatableInd);
        //
        // if we don't use any formatter (fmtOption == 0), just return the original value
        //
        if (fmtOption == 0) {
            // fmtOption 0 means no formatting. Option 2 below pads decimals with #, so trailing
            // zeros are dropped. Every other option pads with 0 to a fixed number of decimals.
            return formattedValue;
        }
        //
        // if we only need to round to the max scale (fmtOption == 2), decimal digits are optional
        //
        else if (fmtOption == 2) {
            padStr = "#";
        }

        if (scale != null && scale.intValue() >= 0) {
            scaleValue = scale.intValue();
        }

        if (precision != null && precision.intValue() > 0) {
            precisionValue = precision.intValue();
        }

        String formatStr = "0";
        // No integer digits are allowed, so no leading zero is forced
        if (precisionValue <= scaleValue) {
            formatStr = "#";
        }

        // A scale of 0 produces no decimal point, so values are rounded to whole numbers.
        if (scaleValue > 0) {
            // Add a decimal place
            formatStr += ".";
        }

        // Now truncate (really, round off) the decimal portion of the number to the specified scale
        //
        for (int i = 0; i < scaleValue; i++) {
            formatStr += padStr;
        }

        // Now add the number of leading #'s to the format string to specify the number of integer digits
        //
        if (precisionValue > 0) {

            // Leading # digits fill the pattern up to the allowed number of integer digits. With
            // precision 5, scale 2 and option 1 the pattern goes "0" → "0.00" → "##0.00", and
            // maxIntegerDigits becomes 3. With option 2 it becomes "##0.##".
            int numPrecisionToAdd = (precisionValue - scaleValue) - 1;
            for (int i = 0; i < numPrecisionToAdd; i++) {
                formatStr = "#" + formatStr;
            }

            // Finally, compute the maximum number of integer digits for the DecimalFormat object
            if (numPrecisionToAdd >= 0) {
                // With precision equal to scale, numPrecisionToAdd is -1 and maxIntegerDigits
                // stays 0, so only values with no integer digits, such as ".5", are formatted.
                maxIntegerDigits = numPrecisionToAdd + 1;
            }
        }

        try {

            logger.fine("\tformatStr=" + formatStr);

            // Integer digits are counted as the characters before the dot, so a minus sign counts
            // as one. For repeatable values the whole joined string is measured.
            int numIntegerDigits = value.indexOf(".");
            if (numIntegerDigits < 0) {
                numIntegerDigits = value.length();
            }

            // Values with more integer digits than allowed are returned unformatted: 1234.5 with
            // precision 5 and scale 2 has 4 digits against a limit of 3 and comes back as given.
            if (numIntegerDigits <= maxIntegerDigits) {

                DecimalFormat myFormatter = new DecimalFormat(formatStr);
                // Caps the integer digits in the output at the same limit used for the check
                // above.
                myFormatter.setMaximumIntegerDigits(maxIntegerDigits);

                if (repeatableInd > 0) {
                    // parse the repeatable value, separated by the given separator
                    Vector<String> valList = StringUtils.parseString(value, repeatSeparator, "\"", false, true);
                    // Parts are parsed by StringUtils.parseString with a double quote passed as
                    // the quote argument. Each part is rounded and rejoined with the same
                    // separator: "1.234|5" with scale 2 and option 1 gives "1.23|5.00". An empty
                    // parse result falls through and returns the original value.
                    if (valList != null && valList.size() > 0) {
                        String finalVal = "";
                        for (int i=0; i < valList.size(); i++) {
                            String val = valList.elementAt(i);
                            if (val != null) {
                                BigDecimal bd = new BigDecimal(val);
                                // Rounding is done by BigDecimal with HALF_UP before formatting,
                                // so 2.345 at scale 2 becomes 2.35 whatever DecimalFormat's own
                                // rounding mode would do. Non-numeric parts throw
                                // NumberFormatException.
                                formattedValue = myFormatter.format(bd.setScale(scaleValue, BigDecimal.ROUND_HALF_UP));
                            }
                            if (i > 0) {
                                finalVal += repeatSeparator;
                            }
                            if (formattedValue != null) {
                                finalVal += formattedValue;
                            } else {
                                finalVal += valList.elementAt(i);
                            }
                        }
                        formattedValue = finalVal;
                        return formattedValue;
                    }
                } else {
                    // A single value goes through the same rounding: "12.345" with precision 5 and
                    // scale 2 gives "12.35". A non-numeric value throws NumberFormatException,
                    // which the catch rethrows.
                    BigDecimal bd = new BigDecimal(value);
                    formattedValue = myFormatter.format(bd.setScale(scaleValue, BigDecimal.ROUND_HALF_UP));
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return formattedValue;
    }

    /**
     * Method to return a Throwable's stack trace to be displayed as a String
     */
    public static String getStackTrace(Throwable aThrowable) {
        // The full trace, including its causes, is printed into an in-memory writer and returned
        // as text instead of going to the console.
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Helper method that returns a Map of format attribute names to format attribute sysids
     *
     * @param masterRepoObj   The master repository object to use to obtain format attribute data
     * @param fmtAttrNameList The List of format attribute names to reduce the set of format attributes to
     * @return The HashMap of format attribute names to system ids
     */
    public static HashMap<String, String> getFormatAttrNameToSysIdMap(MasterRepositoryObject masterRepoObj,
                                                                      ArrayList<String> fmtAttrNameList) {
        HashMap<String, String> formatAttrNameToSysIdMap = new HashMap<>();

        if ((masterRepoObj != null) && (masterRepoObj.getRepositoryFmtAttrMappingList() != null)) {
            boolean allAttrsFlag = false;
            // With a name list, the map is seeded with each name mapped to "", and only those
            // names are filled in later. Names the repository does not map keep "". A null or
            // empty list includes every mapped attribute.
            if (fmtAttrNameList != null && fmtAttrNameList.size() > 0) {
                for (int i = 0; i < fmtAttrNameList.size(); i++) {
                    formatAttrNameToSysIdMap.put(fmtAttrNameList.get(i), "");
                }
            } else {
                allAttrsFlag = true;
            }

            Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
            BrepositoryFmtAttrMapping mapping = null;
            BformatAttr fmtAttr = null;

            while (iterator.hasNext()) {
                mapping = iterator.next();
                fmtAttr = mapping.getBformatAttr();

                if (!allAttrsFlag) {
                    // The "" placeholder is non-null, so this get() check works as a membership
                    // test. An attribute named "Color" with id 42 would be stored as Color → F_42.
                    if (formatAttrNameToSysIdMap.get(fmtAttr.getName()) != null) {
                        formatAttrNameToSysIdMap.put(fmtAttr.getName(), "F_" + fmtAttr.getFormatAttrId().toString());
                    }
                } else {
                    formatAttrNameToSysIdMap.put(fmtAttr.getName(), "F_" + fmtAttr.getFormatAttrId().toString());
                }
            }
        }

        return formatAttrNameToSysIdMap;
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateDisplayName(int value, Bsession bsession) {
        // Prefixes "State - " to the column name. An unknown code gives "State - null", since
        // getItemStateName returns null.
        return "State - " + EPIMUtility.getItemStateName(value, bsession);
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateName(int value) {
        // No session is passed, so the Has Error labels for codes -141 to -145 use whatever
        // getValidationRuleLevelStr returns for a null session.
        return getItemStateName(value, null);
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateName(int value, Bsession bsession) {

        // Covers more codes than getItemStateColumn: -802 and -119 to -122 have names here, but no
        // column name maps to them.
        switch (value) {
            case -802:
                return "ITEM_OWNER";
            case -145:
            case -144:
            case -143:
            case -142:
            case -141:
                // -141..-145 map to validation rule levels 1..5
                int validationLevelIdx = value + 146;
                // The level index is the code plus 146: -143 gives 3, so the name is the localized
                // Has Error text followed by level 3's label.
                return envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", null, "Has Error") + " "
                       + EPIMConstants.getValidationRuleLevelStr(validationLevelIdx, bsession);
            case -122:
                return "STATE_UPDATE_TIME";
            case -121:
                return "STATE_UPDATE_MSG";
            case -120:
                return "MODIFY_ACTION";
            case -119:
                return "GLOBAL_IND";
            case -118:
                return "VALIDATION_LEVEL_IND";
            case -117:
                return "OVERALL_ERROR_IND";
            case -116:
                return "ATTR_LAST_UPDATE_BY";
            case -115:
                return "ATTR_LAST_UPDATE_DATETIME";
            case -113:
                return "WORKFLOW_STATE";
            case -112:
                return "PRODUCTION_STATE";
            case -111:
                return "RECORD_STATE";
            case -109:
                return "EXTERNAL_SESSION_INFO";
            case -108:
                return "LAST_UPDATE_BY";
            case -107:
                return "CREATED_BY";
            case -106:
                return "ITEM_ID";
            case -105:
                return "LAST_UPDATE_DATETIME";
            case -104:
                return "CREATION_DATETIME";
            case -103:
                return "TRANSACTION_ID";
            case -102:
                return "MESSAGE_ID";
            case -101:
                return "IS_DUPLICATE";
            case -100:
                return "HAS_ERROR_IND";
        }

        // Unknown codes, including -1 for "any", return null.
        return null;
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateDataType(int value) {

        // Only a subset of codes has a type here. Codes such as -111 to -113, -118, -102 and -103
        // return null, even though getItemStateInfo gives them a type.
        switch (value) {
            case -145:
            case -144:
            case -143:
            case -142:
            case -141:
            case -117:
            case -116:
            case -108:
            case -107:
            case -106:
            case -101:
            case -100:
                return "INTEGER";
            case -115:
            case -105:
            case -104:
                return "DATETIME";
            case -109:
                return "VARCHAR";
        }

        return null;
    }

	/**
	 * Get ItemStateInfo from the id of an attr
	 * 
	 * @param value
	 *            - the id of the attribute
	 * @param bsession
	 *            - Bsession
	 * @return ItemStateInfo
	 */
	public static ItemStateInfo getItemStateInfo(int value, Bsession bsession) {
		// Unknown codes return an ItemStateInfo with nothing set rather than null. A size is set
		// only for VARCHAR columns (512, 32 or 200).
		ItemStateInfo stateInfo = new ItemStateInfo();
		switch (value) {
		case -802: //Item owner
			stateInfo.setName("ITEM_OWNER");
			stateInfo.setType("INTEGER");
			break;
		case -145:
			// Codes -145 to -141 map to validation levels 5 to 1, the same offset getItemStateName
			// computes as value + 146.
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(5, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -144:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(4, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -143:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(3, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -142:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(2, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -141:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(1, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -122:
			stateInfo.setName("STATE_UPDATE_TIME");
			stateInfo.setType("INTEGER");
			break;
		case -121:
			stateInfo.setName("STATE_UPDATE_MSG");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(512);
			break;
		case -120:
			stateInfo.setName("MODIFY_ACTION");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(32);
			break;
		case -119:
			stateInfo.setName("GLOBAL_IND");
			stateInfo.setType("INTEGER");
			break;
		case -118:
			stateInfo.setName("VALIDATION_LEVEL_IND");
			stateInfo.setType("INTEGER");
			break;
		case -117:
			stateInfo.setName("OVERALL_ERROR_IND");
			stateInfo.setType("INTEGER");
			break;
		case -116:
			stateInfo.setName("ATTR_LAST_UPDATE_BY");
			stateInfo.setType("INTEGER");
			break;
		case -115:
			stateInfo.setName("ATTR_LAST_UPDATE_DATETIME");
			stateInfo.setType("DATETIME");
			break;
		case -113:
			stateInfo.setName("WORKFLOW_STATE");
			stateInfo.setType("INTEGER");
			break;
		case -112:
			stateInfo.setName("PRODUCTION_STATE");
			stateInfo.setType("INTEGER");
			break;
		case -111:
			stateInfo.setName("RECORD_STATE");
			stateInfo.setType("INTEGER");
			break;
		case -109:
			stateInfo.setName("EXTERNAL_SESSION_INFO");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(512);
			break;
		case -108:
			stateInfo.setName("LAST_UPDATE_BY");
			stateInfo.setType("INTEGER");
			break;
		case -107:
			stateInfo.setName("CREATED_BY");
			stateInfo.setType("INTEGER");
			break;
		case -106:
			stateInfo.setName("ITEM_ID");
			stateInfo.setType("INTEGER");
			break;
		case -105:
			stateInfo.setName("LAST_UPDATE_DATETIME");
			stateInfo.setType("DATETIME");
			break;
		case -104:
			stateInfo.setName("CREATION_DATETIME");
			stateInfo.setType("DATETIME");
			break;
		case -103:
			stateInfo.setName("TRANSACTION_ID");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(200);
			break;
		case -102:
			stateInfo.setName("MESSAGE_ID");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(200);
			break;
		case -101:
			stateInfo.setName("IS_DUPLICATE");
			stateInfo.setType("INTEGER");
			break;
		case -100:
			stateInfo.setName("HAS_ERROR_IND");
			stateInfo.setType("INTEGER");
			break;
		default:
			break;
		}
		return stateInfo;
	}

	/**
	 * Validate the CustomBusinessKey object
	 * 
	 * @param masterRep
	 *            - masterRepositoryObject
	 * @param cbk
	 *            - the custom buseness key object
	 * @param bsession
	 *            - Bsession
	 * @param fmtAttrMgr
	 * @return boolean - true if the cbk is valid false if the cbk has invalid
	 *         attr ids
	 */
	public static boolean validateCustomBusinessKey(BmasterRepository masterRep,
			CustomBusinessKey cbk, Bsession bsession, FmtAttrManager fmtAttrMgr)
			throws Exception {
		// Valid only when every format attribute in both the independent and the combined key maps
		// is a snapshot attribute of the repository. Each loop stops at the first failure. A null
		// key is invalid, and a key whose maps are empty or null stays valid.
		boolean isValid = true;
		if(cbk == null){
			return false;
		}
		// The repository is reloaded through RepositoryFacade with the caller's session before the
		// snapshot checks.
		MasterRepositoryObject repository = RepositoryFacade.getInstance().getMasterRepository(
				masterRep.getMasterRepositoryId(), bsession);

		if (cbk.getIndependentKeysMap() != null
				&& cbk.getIndependentKeysMap().size() > 0) {
			Iterator<Long> iter = cbk.getIndependentKeysMap().keySet()
					.iterator();
			while (iter.hasNext() && isValid) {
				Long indx = iter.next();
				CustomBusinessKeyEntry cbke = cbk.getIndependentKeysMap().get(
						indx);
				// Entries without a format attribute are skipped and do not affect the result.
				if (cbke != null && cbke.getFormatAttr() != null) {
					isValid = EPIMUtility.isSnapshotAttr(repository, cbke
							.getFormatAttr());
				}
			}
		}

		if (cbk.getCombinedKeysMap() != null
				&& cbk.getCombinedKeysMap().size() > 0) {
			Iterator<String> iter = cbk.getCombinedKeysMap().keySet()
					.iterator();
			while (iter.hasNext() && isValid) {
				String groupName = iter.next();
				ArrayList<CustomBusinessKeyEntry> groupList = cbk
						.getCombinedKeysMap().get(groupName);
				if (groupList != null && groupList.size() > 0) {
					Iterator<CustomBusinessKeyEntry> glIter = groupList
							.iterator();
					// Combined keys are checked attribute by attribute across every group; any
					// non-snapshot member ends the check.
					while (glIter.hasNext() && isValid) {
						CustomBusinessKeyEntry cbke = glIter.next();
						if (cbke != null && cbke.getFormatAttr() != null) {
							isValid = EPIMUtility.isSnapshotAttr(repository,
									cbke.getFormatAttr());
						}
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Remove the invalid xml control characters from the given string
	 * 
	 * @param s
	 *            - the string to scan
	 * @return the scrubbed string
	 */
	public static String scanForInvalidChars(String s) {
		StringBuffer sb = new StringBuffer();
		if (s == null) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			char curChar = s.charAt(i);
			//keep only chars outside of the invalid xml control ranges
			if ((curChar < 0x01 || curChar > 0x08)
					&& (curChar < 0x0B || curChar > 0x0C)
					&& (curChar < 0x0E || curChar > 0x1F)
					&& (curChar < 0x7F || curChar > 0x84)
					&& (curChar < 0x86 || curChar > 0x9F)) {
				sb.append(curChar);
			}
		}
		return sb.toString();
	}

	/**
	 * Scan the given string for invalid control characters
	 * 
	 * @param s
	 *            - the string to scan
	 * @param scanHtmlControl
	 *            - set to true if invalid HTML control chars should be scrubbed
	 * @param scanXmlInvalid
	 *            - set to true if invalid XML chars should be flagged as invalid and reported back in the map
	 * @param invalidChars
	 *            - map of invalid chars as (position, invalid char) 
	 * @return the scrubbed string
	 */
	public static String scanForInvalidChars(String s, boolean scanHtmlControl,
			boolean scanXmlInvalid, HashMap<Long, String> invalidChars) {
		StringBuffer sb = new StringBuffer();
		if (s == null) {
			return null;
		}
		// A null map is replaced by a local one, so positions are still checked but the caller
		// cannot read them.
		if (invalidChars == null) {
			invalidChars = new HashMap<Long, String>();
		}
        if(!scanXmlInvalid && !scanHtmlControl){
        	//no scan required, just return the incoming string
        	return s;
        }
        
		for (int i = 0; i < s.length(); i++) {
			char curChar = s.charAt(i);
			boolean invalidXmlFound = false;
			if(scanXmlInvalid){
				//check for invalid xml control chars
				if ((curChar >= 0x01 && curChar <= 0x08)
						|| (curChar >= 0x0B && curChar <= 0x0C)
						|| (curChar >= 0x0E && curChar <= 0x1F)
						|| (curChar >= 0x7F && curChar <= 0x84)
						|| (curChar >= 0x86 && curChar <= 0x9F)) {
					invalidChars.put(new Long(i), curChar+"");
					invalidXmlFound = true;
				}
			}
			
			// Escaping applies only to characters that were kept. & becomes &amp;, the quotes
			// become &quot; and &apos;, and the angle brackets become &lt; and &gt;.
			if (scanHtmlControl && !invalidXmlFound) {
					switch (curChar) {
					case '>':
						sb.append("&gt;");
						break;
					case '<':
						sb.append("&lt;");
						break;
					case '\'':
						sb.append("&apos;");
						break;
					case '\"':
						sb.append("&quot;");
						break;
					case '&':
						sb.append("&amp;");
						break;
					default:
						sb.append(curChar);
						break;
					}
			}else if(!invalidXmlFound){
		        sb.append(curChar);
			}
		}

		return sb.toString();
	}

	/**
	 * Get a list of the slave servers
	 * must all be lower case for linux installs
	 * @param bSession
	 * @return the slave server names
	 */
	public static java.util.LinkedHashSet<String> getJobContollerSlaveList(Bsession bSession) {
		// Merges two sources: the comma list in config key job.controller.slave.list, and server
		// properties whose value names this master. Names are deduplicated ignoring case and kept
		// in first-seen order by the LinkedHashSet.
		java.util.LinkedHashSet<String> slaveList = new java.util.LinkedHashSet<String>();
		HashMap<String,String> slaveNameUpperCaseMap =  new HashMap<String,String>();
		String slaveNameUpperCase ="";
		
		// Any failure is logged, and the partly built list is returned instead of an exception.
		try {

			String jobControlleMasterServerJndi = getMasterServer();
			/**
			 * First check the deploy props, then check the server properties
			*/
			String jobSlaveListStr = envMgr.getConfig("job.controller.slave.list");
			if(jobSlaveListStr != null && jobSlaveListStr.trim().length() > 0){
				java.util.StringTokenizer st = 
					new java.util.StringTokenizer(jobSlaveListStr, ",");
				String slaveName ="";
				while (st.hasMoreTokens()) {
					slaveName = st.nextToken();
					// StringTokenizer never returns empty tokens, so this check only guards
					// against odd input. Names are not trimmed, so " b" and "b" are treated as
					// different slaves.
					if(slaveName==null || slaveName.length()==0){
						logger.info("config Invalid slave name "+slaveName);
						continue;
					}
					
					logger.info("config slave name "+slaveName);
					slaveNameUpperCase=slaveName.toUpperCase();
					if(slaveNameUpperCaseMap.get(slaveNameUpperCase)==null){
						slaveNameUpperCaseMap.put(slaveNameUpperCase,slaveNameUpperCase);
						// Linux installs store names in lower case and others in upper case, the
						// same rule getMasterServer applies to the master name.
						if(EPIMConstants.IS_LINUX_INSTALL){
							slaveList.add(slaveName.toLowerCase());
							logger.info("config added slave LowerCase name to slaveList "+slaveName.toLowerCase());
						}else{
							slaveList.add(slaveNameUpperCase);
							logger.info("config added slave UpperCase name to slaveList "+slaveNameUpperCase);
						}
					}else{
						logger.info("config slave name "+slaveName+" from server is already in the slaveList");
					}
				}
				
			}

			/*******************************************************************************/
			/******** check in the properties table if there are more slaves ***************/
			/*******************************************************************************/		
			List<BserverProperty> slavePropList = AdminFacade.getInstance()
			.getServerPropertyList("JBoss_Slave",bSession);
			
			for (BserverProperty bserverProperty : slavePropList) {
				
				/**
				 * the property value corresponds to the URL of the master set for the slave
				 * since we now have the URL use this to filter the valid slave list
				 */
				if(bserverProperty.getPropertyValue() != null && bserverProperty.getPropertyValue().length() > 0){
					// Only properties whose value equals the resolved master, ignoring case,
					// contribute slaves. Properties with an empty value or another master are
					// skipped.
					if(!bserverProperty.getPropertyValue().equalsIgnoreCase(jobControlleMasterServerJndi)){
						continue;
					}else{
						String slave = bserverProperty.getPropertyKey();
						logger.info("ServerPropertyList slave name " + slave);
						// The key must be longer than six characters, because its first six are
						// stripped below. A 10-character key yields a 4-character slave name.
						if(slave==null || slave.length()<=6){
							logger.info("ServerPropertyList Invalid slave name "+ slave);
							
							continue;
						}

						slave = slave.substring(6);
						slaveNameUpperCase=slave.toUpperCase();
						if(slaveNameUpperCaseMap.get(slaveNameUpperCase)==null){
							slaveNameUpperCaseMap.put(slaveNameUpperCase,slaveNameUpperCase);
							if(EPIMConstants.IS_LINUX_INSTALL){
								slaveList.add(slave.toLowerCase());
								logger.info("ServerPropertyList added slave LowerCase name to slaveList "+slave.toLowerCase());
							}else{
								slaveList.add(slaveNameUpperCase);
								logger.info("ServerPropertyList added slave UpperCase name to slaveList "+slaveNameUpperCase);
							}
						}else{
							logger.info("ServerPropertyList slave name "+slave+" from server is already in the slaveList");
						}
					}	
				}else{
					continue;
				}
			}
			
		} catch (Exception e) {
			logger.severe(e);
		}

		return slaveList;
	}

	/**
	 * Get the master server url from the deploy props
	 * 
	 * @return the master server url
	 */
	public static String getMasterServer(){
		/*******************************************************************************
		 * First check the deploy props
		 **************************************/
		String masterStr;
		// Controller type 0 always uses the context url config key. Other types prefer
		// job.controller.master and fall back to the context url when it is missing or blank.
		if (getJobContollerType() == 0) {
			masterStr = envMgr.getConfig("jboss.context.url");
		} else {
			masterStr = envMgr.getConfig("job.controller.master");
			if (masterStr == null || masterStr.trim().length() == 0) {
				//default back to the jboss.context url when
				//config job.controller.master does not exist
				masterStr = envMgr.getConfig("jboss.context.url");
			}
		}

		// Lower-casing on Linux keeps the master name comparable with the slave names built in
		// getJobContollerSlaveList. If neither config key is set, the result is null.
		if (EPIMConstants.IS_LINUX_INSTALL && masterStr != null) {
			masterStr = masterStr.toLowerCase();
		}

		return masterStr;
	}

	/**
	 * Get the job controller type configuration, default to 0
	 * 
	 * @return the job controller type
	 */
	public static int getJobContollerType() {
		// 0 is the independent controller
		int jobControllertype = 0;

		// <job.controller.type>0</job.controller.type>
		String jobControllerTypeStr = envMgr.getConfig(
				"job.controller.type",
				String.valueOf(0));

		// A non-numeric setting is logged and the default 0 is kept: "1" gives 1, while "x" or "
		// 1" give 0.
		try {
			jobControllertype = Integer.valueOf(jobControllerTypeStr)
					.intValue();
		} catch (NumberFormatException e) {
			logger.severe("Error determining the job controller type setting to indpenendant. job.controller.type="
					+ jobControllerTypeStr);
		}
		return jobControllertype;
	}

	/**
	 * Get the string value of the state column
	 * 
	 * @param stateColId
	 *            - the id of the state column with a minus sign, ie pass in
	 *            -115 and not 115
	 * @param item
	 *  
	 * @param bsession
	 *            - Bsession value for localized labels
	 * @return String
	 */
	public static String getStateColValueFromItem(Long stateColId,
			CustomRepositoryItem item, Bsession bsession) {
		// Delegates without a date formatter, so date columns are rendered with toString.
		return getStateColValueFromItem(stateColId, item, null, bsession);
	}

	/**
	 * Get the string value of the state column
	 * 
	 * @param stateColId
	 *            - the id of the state column with a minus sign, ie pass in
	 *            -115 and not 115
	 * @param item
	 *           
	 * @param formatDate
	 *            the SimpleDateFormat formatter
	 * @param bsession
	 *            - Bsession value for localized labels
	 * @return String
	 */
	public static String getStateColValueFromItem(Long stateColId,
			CustomRepositoryItem item, SimpleDateFormat formatDate, Bsession bsession) {
		String retVal = "";

		// A null id, or an id not listed below, returns "". Values are built by string
		// concatenation, so a null field first becomes "null" and is blanked by the check at the
		// end.
		if (stateColId != null) {
			int faId = stateColId.intValue();
			switch (faId) {

			case -145: //HAS_ERROR_IND5
				retVal = item.getHasErrorInd5() + "";
				break;
			case -144: //HAS_ERROR_IND4
				retVal = item.getHasErrorInd4() + "";
				break;
			case -143: //HAS_ERROR_IND3
				retVal = item.getHasErrorInd3() + "";
				break;
			case -142: //HAS_ERROR_IND2
				retVal = item.getHasErrorInd2() + "";
				break;
			case -141: //HAS_ERROR_IND1
				retVal = item.getHasErrorInd1() + "";
				break;
			case -118: //VALIDATION_LEVEL_IND
				// VALIDATION_LEVEL_IND is shown as its level label rather than the raw number. A
				// null level leaves "".
				if(item.getValidationLevelInd() != null){
					retVal = EPIMConstants.getValidationRuleLevelStr(item
							.getValidationLevelInd().intValue(), bsession);
				}
				break;
			case -117: //OVERALL_ERROR_IND
				retVal = item.getOverallErrorInd() + "";
				break;
			case -116: //ATTR_LAST_UPDATE_BY
				retVal = item.getAttrLastUpdateByLogin() + "";
				break;
			case -115: //ATTR_LAST_UPDATE_DATETIME
				// Date columns use the supplied formatter when there is one, and toString
				// otherwise.
				if (formatDate != null && item.getAttrLastUpdateDatetime() != null) {
					retVal = formatDate.format(item
							.getAttrLastUpdateDatetime());
				} else {
					retVal = item.getAttrLastUpdateDatetime() + "";
				}
				break;
			case -113: //WORKFLOW_STATE
				retVal = item.getWorkflowState() + "";
				break;
			case -112: //PRODUCTION_STATE
				retVal = item.getProductionState() + "";
				break;
			case -111: //RECORD_STATE
				retVal = item.getRecordState() + "";
				break;
			case -109: //EXTERNAL_SESSION_INFO
				retVal = item.getExternalSessionInfo() + "";
				break;
			case -108: //LAST_UPDATE_BY
				retVal = item.getLastUpdateBy() + "";
				break;
			case -107: //CREATED_BY
				retVal = item.getCreatedBy() + "";
				break;
			case -106: //ITEM_ID
				retVal = item.getItemId() + "";
				break;
			case -105: //LAST_UPDATE_DATETIME
				if (formatDate != null && item.getLastUpdateDatetime() != null) {
					retVal = formatDate.format(item.getLastUpdateDatetime());
				} else {
					retVal = item.getLastUpdateDatetime() + "";
				}
				break;
			case -104: //CREATION_DATETIME
				if (formatDate != null) {
					retVal = formatDate.format(item.getCreationDatetime());
				} else {
					retVal = item.getCreationDatetime() + "";
				}
				break;
			case -101: //IS_DUPLICATE
				retVal = item.getIsDuplicate() + "";
				break;
			case -100: //HAS_ERROR_IND
				retVal = item.getHasErrorInd() + "";
				break;

			default:
				break;
			}
		}
		// Catches the "null" text that concatenation produces for missing fields, so callers
		// always get "" instead.
		if (retVal == null || "null".equals(retVal)) {
			retVal = "";
		}
		return retVal;
	}

	/**
	 * Get the label value of the state column
	 * 
	 * @param stateColId
	 *            - the id of the state column with a minus sign, ie pass in
	 *            -115 and not 115
	 * @param item
	 *        
	 * @param bsession
	 *            - Bsession value for localized labels
	 * @return String
	 */
	public static String getStateColLabelValueFromItem(Long stateColId,
			CustomRepositoryItem item, Bsession bsession) {
		String retVal = "";

		if (stateColId != null) {
			int faId = stateColId.intValue();
			switch (faId) {

			case -145: //HAS_ERROR_IND5
				// Error indicators become localized labels. A null indicator is passed to
				// getErrorLabelStr as 2.
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd5() == null ? 2 : item.getHasErrorInd5().intValue(), bsession);
				break;
			case -144: //HAS_ERROR_IND4
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd4() == null ? 2 : item.getHasErrorInd4().intValue(), bsession);
				break;
			case -143: //HAS_ERROR_IND3
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd3() == null ? 2 : item.getHasErrorInd3().intValue(), bsession);
				break;
			case -142: //HAS_ERROR_IND2
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd2() == null ? 2 : item.getHasErrorInd2().intValue(), bsession);
				break;
			case -141: //HAS_ERROR_IND1
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd1() == null ? 2 : item.getHasErrorInd1().intValue(), bsession);
				break;
			case -118: //VALIDATION_LEVEL_IND
				if(item.getValidationLevelInd() != null){
					retVal = EPIMConstants.getValidationRuleLevelStr(item
							.getValidationLevelInd().intValue(), bsession);
				}
				break;
			case -117: //OVERALL_ERROR_IND
				retVal = EPIMConstants.getErrorLabelStr(item
						.getOverallErrorInd() == null ? 2 : item.getOverallErrorInd().intValue(), bsession);				
				break;
			case -116: //ATTR_LAST_UPDATE_BY
				retVal = item.getAttrLastUpdateByLogin() + "";
				break;
			case -115: //ATTR_LAST_UPDATE_DATETIME
				retVal = item.getAttrLastUpdateDatetime() + "";
				break;
			case -113: //WORKFLOW_STATE
				// Workflow, production and record states use the item's string forms instead of
				// the raw codes that getStateColValueFromItem returns.
				retVal = item.getWorkflowStateString() + "";
				break;
			case -112: //PRODUCTION_STATE
				retVal = item.getProductionStateString() + "";
				break;
			case -111: //RECORD_STATE
				retVal = item.getRecordStateString() + "";
				break;
			case -109: //EXTERNAL_SESSION_INFO
				retVal = item.getExternalSessionInfo() + "";
				break;
			case -108: //LAST_UPDATE_BY
				// User columns show login names rather than the user ids shown by
				// getStateColValueFromItem.
				retVal = item.getLastUpdateByLogin() + "";
				break;
			case -107: //CREATED_BY
				retVal = item.getCreatedByLogin() + "";
				break;
			case -106: //ITEM_ID
				retVal = item.getItemId() + "";
				break;
			case -105: //LAST_UPDATE_DATETIME
				retVal = item.getLastUpdateDatetime() + "";
				break;
			case -104: //CREATION_DATETIME
				retVal = item.getCreationDatetime() + "";
				break;
			case -101: //IS_DUPLICATE
				// IS_DUPLICATE shows the localized Yes only for 1. Null or any other value shows
				// the localized No.
				retVal = (item.getIsDuplicate() != null && item
						.getIsDuplicate().intValue() == 1) ? 
						envMgr.getMessageByLocale("yes.label", bsession, "Yes") 
						: envMgr.getMessageByLocale("no.label", bsession, "No");
				break;
			case -100: //HAS_ERROR_IND
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd() == null ? 2 : item.getHasErrorInd().intValue(), bsession);
				break;

			default:
				break;
			}
		}
		if (retVal == null || "null".equals(retVal)) { // NOPMD
			retVal = "";
		}
		return retVal;
	}

	/**
	 * Check if the repository has a sequence number primary key attribute and
	 * return the format attribute that
	 * has the sequence set or null
	 * 
	 * @param masterRepObj
	 *            - the masterRepositoryObject to test
	 * @return BformatAttr - the format attr with the sequence or null
	 */
	public static BformatAttr thisRepositoryHasSequencePrimaryKey(
			MasterRepositoryObject masterRepObj) throws Exception {
		// Searched only when the repository's AutoGtinInd is above 0. Returns the first mapping,
		// in list order, whose format attribute has PkeySeqNum > 0 and whose Battr id is 1;
		// otherwise null.
		BformatAttr returnVal = null;

		// only when the repository has AutoGtinInd > 0
		if (masterRepObj != null
				&& masterRepObj.getMasterRepository().getAutoGtinInd() != null
				&& masterRepObj.getMasterRepository().getAutoGtinInd()
				.intValue() > 0
				&& masterRepObj.getRepositoryFmtAttrMappingList() != null) {
			boolean done = false;
			Iterator<BrepositoryFmtAttrMapping> iter = masterRepObj
					.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext() && !done) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				// first primary key format attr with a sequence number > 0
				// whose attr id is 1
				if (rfam.getBformatAttr() != null
						&& rfam.getBformatAttr().getPkeySeqNum() != null
						&& rfam.getBformatAttr().getPkeySeqNum().intValue() > 0) {
					Battr attr = rfam.getBformatAttr().getBattr();
					if (attr != null && attr.getAttrId().intValue() == 1) {
						returnVal = rfam.getBformatAttr();
						done = true;
					}
				}
			}
		}
		return returnVal;
	}

    /**
     * Get the Primary Key BformatAttr from this MasterRepositoryObject
     * 
     * @param masterRepObj
     * @return
     * @throws Exception
     */
    public static BformatAttr getFirstPrimaryKey(MasterRepositoryObject masterRepObj) throws Exception
    {
        // Returns the attribute with PkeySeqNum exactly 1, not the lowest sequence present. A
        // repository whose keys start at 2 therefore gives null.
        BformatAttr returnVal = null;

        if (masterRepObj != null && masterRepObj.getRepositoryFmtAttrMappingList() != null)
        {
            boolean done = false;
            Iterator<BrepositoryFmtAttrMapping> iter = masterRepObj.getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext() && !done)
            {
                BrepositoryFmtAttrMapping rfam = iter.next();
                if (rfam.getBformatAttr() != null && rfam.getBformatAttr().getPkeySeqNum() != null
                        && rfam.getBformatAttr().getPkeySeqNum().intValue() == 1)
                {
                    returnVal = rfam.getBformatAttr();
                    done = true;
                }
            }
        }

        return returnVal;
    }

    /**
     * To find out whether a repository is production repository
     * 
     * @param repo
     * @return
     */
    public static boolean isProductionRepository(BmasterRepository repo) {
        boolean returnVal = false;

        // StagingProductionInd 2 means production. Staging is 1 and pre-staging is 3 in the
        // methods below. A null repository or indicator gives false in all three.
        if (repo != null && repo.getStagingProductionInd() != null
                && repo.getStagingProductionInd().intValue() == 2) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * To find out whether a repository is staging repository
     * 
     * @param repo
     * @return
     */
    public static boolean isStagingRepository(BmasterRepository repo) {
        boolean returnVal = false;

        // Staging repositories carry StagingProductionInd 1.
        if (repo != null && repo.getStagingProductionInd() != null
                && repo.getStagingProductionInd().intValue() == 1) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * To check whether a format attribute generates the sequence number
     * 
     * @param fa
     * @return
     */
    public static boolean isSeqGenFormatAttr(BformatAttr fa) {
        boolean returnVal = false;

        // Only a SeqGenInd of exactly 1 marks a sequence-generating attribute.
        if (fa != null && fa.getSeqGenInd() != null && fa.getSeqGenInd().intValue() == 1) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * To find out whether a repository is pre-staging repository
     * 
     * @param repo
     * @return
     */
    public static boolean isPreStagingRepository(BmasterRepository repo) {
        boolean returnVal = false;

        // Pre-staging repositories carry StagingProductionInd 3.
        if (repo != null && repo.getStagingProductionInd() != null
                && repo.getStagingProductionInd().intValue() == 3) {
            returnVal = true;
        }

        return returnVal;
    }

    public static String parseDefaultValue(String dv, Bsession bsession) {

        String returnStr = dv;
        // Only values wrapped in braces are expanded; anything else, including null, is returned
        // as it is. "{today}" becomes the current date in DateUtility's date format, and "{now}"
        // or "{timestamp}" the date-time format. A formatting error gives "".
        if (dv != null && dv.length() > 0 && dv.startsWith("{") && dv.endsWith("}")) {
            returnStr = dv.substring(1, dv.length() - 1);
            if (returnStr.toLowerCase().equalsIgnoreCase("today")) {
                try {
                    returnStr = DateUtility.getFormatdate().format(DateUtility.getNow());
                } catch (Exception e) {
                    returnStr = "";
                }

                return returnStr;
            } else if (returnStr.toLowerCase().equalsIgnoreCase("timestamp")
                    || returnStr.toLowerCase().equalsIgnoreCase("now")) {
                try {
                    returnStr = DateUtility.getFormatdatetime().format(DateUtility.getNow());
                } catch (Exception e) {
                    returnStr = "";
                }

                return returnStr;
            }
            Object value = returnStr;
            Bgroup exampleGroup = new Bgroup();
            try {
                String objectName;
                // The prefixes user./buser., group./bgroup. and session./bsession. choose the
                // model class. The user and group forms also need a session that has a user. Any
                // other text takes the part before the first dot as the class name.
                if ((returnStr.toLowerCase().startsWith("user.")
                        || returnStr.toLowerCase().startsWith("buser."))
                        && bsession != null && bsession.getBuser() != null) {
                    objectName = "Buser";
                } else if ((returnStr.toLowerCase().startsWith("group.")
                        || returnStr.toLowerCase().startsWith("bgroup."))
                        && bsession != null && bsession.getBuser() != null) {
                    objectName = "Bgroup";
                } else if ((returnStr.toLowerCase().startsWith("bsession.")
                        || returnStr.toLowerCase().startsWith("session."))
                        && bsession != null) {
                    objectName = "Bsession";
                } else {
                    // With no dot in the text, indexOf returns -1 and substring throws. The outer
                    // catch then returns the braces' contents unchanged.
                    objectName = returnStr.substring(0, returnStr.indexOf("."));
                }
                // The class is loaded by reflection from the model package, so the name must be a
                // simple model class name.
                objectName = "com.mitevan.epim.shared.model." + objectName;
                Class<?> objectClass = Class.forName(objectName);
                // The getter name is everything after the first dot, as in getLogin from
                // {user.getLogin}. It is looked up with no parameter types and invoked with no
                // arguments.
                String attrName = returnStr.substring(returnStr.indexOf(".") + 1, returnStr.length());
                String subName = "";
                if (objectClass.isInstance(bsession)) {
                    // For session values, a suffix after the configured indicator (default ":")
                    // names a key inside the getter's result. The suffix is split off before the
                    // getter is looked up.
                    String subNameIndicator = envMgr.getConfig(
                            "dynamicItemSecurityFilterVariables.externalSessionInfo.key.indicator", ":");
                    if (attrName.indexOf(subNameIndicator) != -1) {
                        // example: groups:lang
                        subName = attrName.substring(attrName.indexOf(subNameIndicator) + 1, attrName.length());
                        attrName = attrName.substring(0, attrName.indexOf(subNameIndicator));
                    }

                }
                Class[] types = new Class[0];
                Method method = objectClass.getMethod(attrName, types);
                // bsession must be non-null here. With a null session the call throws, the outer
                // catch swallows it, and the braces' contents are returned as the value.
                if (objectClass.isInstance(bsession.getBuser())) {
                    value = method.invoke(bsession.getBuser());
                } else if (objectClass.isInstance(exampleGroup)) {
                    // For groups, only the first group in the user's group list is used. A user
                    // with no groups gets "".
                    List<Bgroup> groupList = AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(),
                            bsession);
                    if (groupList == null || groupList.size() == 0) {
                        return "";
                    } else {
                        Bgroup group = groupList.get(0);
                        value = method.invoke(group);
                    }
                } else if (objectClass.isInstance(bsession)) {
                    value = method.invoke(bsession);
                    if (value != null && !value.equals("") && subName != null && !subName.equals("")) {
                        String key = "";
                        String val = "";
                        String groupDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.group.delimiter", "||");
                        String keyValDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.keyVal.delimiter", ",");
                        // The session string is split into groups on the group delimiter (default
                        // ||). Each group is split once at the key/value delimiter (default ,).
                        // The first key equal to subName, ignoring case, supplies the value:
                        // "lang,fr||region,eu" with subName lang gives "fr".
                        StringTokenizer st1 = new StringTokenizer(value.toString(), groupDelimiter);
                        while (st1.hasMoreTokens()) {
                            try {
                                String keyValStr = st1.nextToken();
                                // Groups without the key/value delimiter are skipped. If no key
                                // matches, the whole session string stays as the value.
                                if (keyValStr != null && !keyValStr.equals("") && keyValStr.indexOf(keyValDelimiter) != -1) {
                                    key = keyValStr.substring(0, keyValStr.indexOf(keyValDelimiter));
                                    key = key.trim();
                                    val = keyValStr.substring(keyValStr.indexOf(keyValDelimiter) + 1, keyValStr.length());
                                    val = val.trim();
                                    if (key.equalsIgnoreCase(subName)) {
                                        value = val;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Any failure above leaves value as the braces' contents, so the unwrapped text is
            // returned. A getter that returns null gives "".
            returnStr = "";
            if (value != null) {
                returnStr = value.toString();
            }
        }
        return returnStr;
    }

    /**
     * Given a string with ids separated by some delimiter, convert that string to an array of Long ids
     * 
     * @param stringList
     *            ids separated by some delimiter
     * @param separator
     *            delimiter to separate the ids in the string. if not supplied then defaults to comma.
     * @return An array of Long objects from the converted string
     */
    public static ArrayList<Long> convertStringIdListToArrayList(String stringList, String separator)
            throws Exception
    {
        logger.fine("Enter");
        ArrayList<Long> returnList = new ArrayList<Long>();
        // A null input returns null rather than an empty list; callers must check for it.
        if (stringList == null) {
            logger.fine("stringList == null; return.");
            return null;
        }
        // A missing or blank separator falls back to a comma.
        if (separator == null || separator.trim().length() == 0) {
            separator = new String(",");
        }
        // The separator is a StringTokenizer delimiter set, so each of its characters separates on
        // its own. A separator "; " splits on both ';' and space.
        StringTokenizer st = new StringTokenizer(stringList, separator);
        String idString = "";
        while (st.hasMoreTokens()) {
            idString = st.nextToken();
            logger.fine(new StringBuilder(" adding Id = ").append(idString).toString());

            // add to list (if we can create a Long from the string)
            Long id = null;
            // Tokens that do not parse as a Long are skipped silently, including ones with
            // surrounding spaces: "1,x, 3,4" yields [1, 4].
            try {
                id = new Long(idString);
            } catch (Exception e) {
            }

            if (id != null) {
                returnList.add(id);
            }
        }

        logger.fine("Exit");
        return returnList;
    }

    /**
     * To convert a list of BtextSearchConfig based search configurations to an xml string
     * 
     * @param textSearchList
     * @return
     */
    public static String convertTextSearchConfigListToXmlStr(List<BtextSearchConfig> textSearchList)
    {
        // Builds the XML by string concatenation: a search root with one search_<n> child per
        // config, numbered from 1 in list order. Each child carries type and repositoryId
        // attributes and holds one searchAttr per attribute. Every config must have a master
        // repository with an id.
        String str = "<" + "search" + ">";
        Iterator<BtextSearchConfig> iter = textSearchList.iterator();
        int i = 0;
        while (iter.hasNext()) {
            i++;
            BtextSearchConfig tscObj = iter.next();
            String andOrStr = "and";
            // AndOrInd 1 is written as "or"; null or any other value is written as "and".
            if (tscObj.getAndOrInd() != null && tscObj.getAndOrInd().longValue() == 1) {
                andOrStr = "or";
            }
            str = str + "<" + "search" + "_" + i + " " + "type" + "=\"" + andOrStr + "\" "
                    + "repositoryId" + "=\"" + tscObj.getBmasterRepository().getMasterRepositoryId().toString()
                    + "\">";
            if (tscObj.getBtextSearchConfigAttrs() != null && tscObj.getBtextSearchConfigAttrs().size() > 0) {
                BtextSearchConfigAttr tscAttr = null;
                String linkId = "";
                String fmtAttrId = "";
                String itemStateColumnId = "";
                String searchTypeCode = "";
                String searchValueType = "";
                String searchValue1 = "";
                String searchValue2 = "";
                Iterator<BtextSearchConfigAttr> iterator = tscObj.getBtextSearchConfigAttrs().iterator();
                while (iterator.hasNext()) {
                    tscAttr = iterator.next();
                    // Null entries in the attribute set are skipped.
                    if (tscAttr == null) {
                        continue;
                    }
                    str = str + "<" + "searchAttr" + ">";

                    // Missing fields are written as empty elements, not left out.
                    // convertXmlStrToTextSearchConfigList then fails to parse the empty text and
                    // sets that field to null.
                    linkId = "";
                    if (tscAttr.getBlinkRelationship() != null
                            && tscAttr.getBlinkRelationship().getLinkRelationshipId() != null) {
                        linkId = tscAttr.getBlinkRelationship().getLinkRelationshipId().toString();
                    }
                    str = str + "<linkRelationshipId>";
                    str = str + linkId;
                    str = str + "</linkRelationshipId>";

                    fmtAttrId = "";
                    if (tscAttr.getBformatAttr() != null && tscAttr.getBformatAttr().getFormatAttrId() != null) {
                        fmtAttrId = tscAttr.getBformatAttr().getFormatAttrId().toString();
                    }
                    str = str + "<" + "formatAttrId" + ">";
                    str = str + fmtAttrId;
                    str = str + "</" + "formatAttrId" + ">";

                    itemStateColumnId = "";
                    if (tscAttr.getItemStateColumn() != null) {
                        itemStateColumnId = tscAttr.getItemStateColumn().toString();
                    }
                    str = str + "<" + "itemStateColumnId" + ">";
                    str = str + itemStateColumnId;
                    str = str + "</" + "itemStateColumnId" + ">";

                    searchTypeCode = "";
                    if (tscAttr.getSearchTypeCode() != null) {
                        searchTypeCode = tscAttr.getSearchTypeCode().toString();
                    }
                    str = str + "<" + "searchTypeCode" + ">";
                    str = str + searchTypeCode;
                    str = str + "</" + "searchTypeCode" + ">";

                    searchValueType = "";
                    if (tscAttr.getSearchValueType() != null) {
                        searchValueType = tscAttr.getSearchValueType().toString();
                    }
                    str = str + "<" + "searchValueType" + ">";
                    str = str + searchValueType;
                    str = str + "</" + "searchValueType" + ">";

                    searchValue1 = tscAttr.getDefaultValue();
                    if (searchValue1 == null) {
                        searchValue1 = "";
                    }
                    str = str + "<" + "searchValue1" + ">";
                    // Only the two search values pass through XMLUtils.parseString2. The ids and
                    // codes are written as their plain toString text.
                    str = str + XMLUtils.parseString2(searchValue1);
                    str = str + "</" + "searchValue1" + ">";

                    searchValue2 = tscAttr.getDefaultValue2();
                    if (searchValue2 == null) {
                        searchValue2 = "";
                    }
                    str = str + "<" + "searchValue2" + ">";
                    str = str + XMLUtils.parseString2(searchValue2);
                    str = str + "</" + "searchValue2" + ">";

                    str = str + "</" + "searchAttr" + ">";
                }
            }
            // Closing tags repeat the same index, so the reader sees matched search_<n> pairs.
            str = str + "</" + "search" + "_" + i + ">";


        }
        str = str + "</" + "search" + ">";

        return str;
    }

    /**
     * To convert a xml based representation of the text search configurations to a list of
     * BtextSearchConfig based Text Search structures
     * 
     * @param child
     * @param bsession
     * @return
     * @throws Exception
     */
    public static List<BtextSearchConfig> convertXmlStrToTextSearchConfigList(Element child, Bsession bsession)
            throws Exception
    {

        // Reads XML of the shape written by convertTextSearchConfigListToXmlStr. Each child of the
        // given element becomes a config: an existing one loaded by its Id attribute and updated
        // in place, or a new one built from repositoryId. Child element names are not checked, and
        // only their searchAttr children are read.
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();

        // Attributes without a parsable Id get descending negative ids -1, -2, and so on. One
        // counter is shared across all configs in the call, so the temporary ids never repeat
        // within it.
        int fakeId = -1;
        List<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();

        List<?> searchConfigChildren = child.getChildren();
        Iterator<?> searchConfigIter = searchConfigChildren.iterator();
        while (searchConfigIter.hasNext()) {
            Element searchConfigChild = (Element) searchConfigIter.next();

            Long seaarchConfigId = null;
            try {
                // A missing or non-numeric Id counts as no id. The catch swallows the
                // NullPointerException or NumberFormatException.
                seaarchConfigId = Long.valueOf(searchConfigChild.getAttributeValue("Id").trim());
            } catch (Exception e) {
            }
            BtextSearchConfig tsc = null;
            // Only positive ids are looked up through the text search facade. Any other id, or a
            // failed lookup, leads to a new config below.
            if (seaarchConfigId != null && seaarchConfigId.intValue() > 0) {
                tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(seaarchConfigId, bsession);
            }
            if (tsc == null) {
                tsc = new BtextSearchConfig();
                tsc.setAndOrInd(new Long(0L));
                Long repoId = null;
                try {
                    repoId = Long.valueOf(searchConfigChild.getAttributeValue("repositoryId").trim());
                } catch (Exception e) {
                }
                // A missing or unparsable repositoryId passes a null id to the facade. The
                // repository is set only if an object comes back.
                MasterRepositoryObject repoObj = repositoryFacade.getMasterRepository(repoId, bsession);
                if (repoObj != null) {
                    tsc.setBmasterRepository(repoObj.getMasterRepository());
                }
            }
            String seaarchType = searchConfigChild.getAttributeValue("type");
            // Only "or" switches to OR. A config loaded by id keeps its stored AndOrInd unless the
            // XML says "or".
            if (seaarchType != null && seaarchType.equalsIgnoreCase("or")) {
                tsc.setAndOrInd(new Long(1L));
            }

            List<Element> searchChildren = searchConfigChild.getChildren();
            Iterator<Element> searchIter = searchChildren.iterator();
            while (searchIter.hasNext()) {
                Element searchChild = searchIter.next();
                if (searchChild.getName().equals("searchAttr")) {
                    BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();

                    try {
                        // An Id on the searchAttr element allows an update of a stored attribute
                        // below. A missing Id takes the next temporary negative id.
                        tsca.setTextSearchConfigAttrId(Long.valueOf(searchChild.getAttributeValue("Id")
                                .trim()));
                    } catch (Exception e) {
                        tsca.setTextSearchConfigAttrId(new Long(fakeId--));
                    }
                    List<Element> searchAttrChildren = searchChild.getChildren();
                    Iterator<Element> searchAttrIter = searchAttrChildren.iterator();
                    while (searchAttrIter.hasNext()) {
                        Element searchAttrChild = searchAttrIter.next();
                        // Each unparsable field, such as the empty elements the writer produces,
                        // is set to null rather than failing the whole attribute.
                        if (searchAttrChild.getName().equals("linkRelationshipId")) {
                            try {
                                Long id = Long.valueOf(searchAttrChild.getValue().trim());
                                BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(id,
                                        bsession);
                                tsca.setBlinkRelationship(linkRelationship);
                            } catch (Exception e) {
                                tsca.setBlinkRelationship(null);
                            }
                        } else if (searchAttrChild.getName().equals("formatAttrId")) {
                            try {
                                String idStr = searchAttrChild.getValue().trim();

                                Long id = Long.valueOf(idStr);
                                BformatAttr fa = fmtAttrManager.getFormatAttrObj(id);
                                tsca.setBformatAttr(fa);
                            } catch (Exception e) {
                                tsca.setBformatAttr(null);
                            }
                        } else if (searchAttrChild.getName().equals("itemStateColumnId")) {
                            try {
                                tsca.setItemStateColumn(Long.valueOf(searchAttrChild.getValue().trim()));
                            } catch (Exception e) {
                                tsca.setItemStateColumn(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchTypeCode")) {
                            try {
                                // Unlike the id fields, the type code is not trimmed, so
                                // surrounding whitespace makes it null.
                                tsca.setSearchTypeCode(Long.valueOf(searchAttrChild.getValue()));
                            } catch (Exception e) {
                                tsca.setSearchTypeCode(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchValueType")) {
                            try {
                                tsca.setSearchValueType(searchAttrChild.getValue());
                            } catch (Exception e) {
                                tsca.setSearchValueType(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchValue1")) {
                            try {
                                // Both values pass through XMLUtils.substituteXmlSpecialChars
                                // before being stored on the attribute.
                                tsca.setDefaultValue(XMLUtils.substituteXmlSpecialChars(searchAttrChild.getValue()));
                            } catch (Exception e) {
                                tsca.setDefaultValue(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchValue2")) {
                            try {
                                tsca.setDefaultValue2(XMLUtils.substituteXmlSpecialChars(searchAttrChild.getValue()));
                            } catch (Exception e) {
                                tsca.setDefaultValue2(null);
                            }
                        }
                    }
                    // An attribute with a value but neither a format attribute nor a state column
                    // becomes a column -1 search. -1 is the code getItemStateColumn gives to
                    // "any".
                    if (tsca.getBformatAttr() == null && tsca.getItemStateColumn() == null
                            && tsca.getDefaultValue() != null && tsca.getDefaultValue().trim().length() != 0) {
                        tsca.setItemStateColumn(new Long(-1L));
                    }

                    // search the list to see if tsca already exists
                    boolean found = false;
                    // Only positive ids can match a stored attribute. On a match, just the type
                    // code and both values are copied in place and the parsed attribute is
                    // dropped, so its link, format attribute and column are ignored.
                    if (tsc.getBtextSearchConfigAttrs() != null && tsc.getBtextSearchConfigAttrs().size() > 0
                            && tsca.getTextSearchConfigAttrId() != null
                            && tsca.getTextSearchConfigAttrId().intValue() > 0) {
                        Iterator<BtextSearchConfigAttr> iter = tsc.getBtextSearchConfigAttrs().iterator();
                        BtextSearchConfigAttr oldTsca;
                        while (iter.hasNext()) {
                            oldTsca = iter.next();
                            if (tsca.getTextSearchConfigAttrId().intValue() == oldTsca.getTextSearchConfigAttrId().intValue()) {
                                found = true;
                                oldTsca.setSearchTypeCode(tsca.getSearchTypeCode());
                                oldTsca.setDefaultValue(tsca.getDefaultValue());
                                oldTsca.setDefaultValue2(tsca.getDefaultValue2());
                                break;
                            }
                        }
                    }
                    // Unmatched attributes, including every one with a negative id, are added as
                    // new entries. A missing set is created first.
                    if (!found) {
                        if (tsc.getBtextSearchConfigAttrs() == null) {
                            tsc.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                        }
                        tsc.getBtextSearchConfigAttrs().add(tsca);
                    }

                }
            }
            // Configs left with no attributes are not returned, so the list may be shorter than
            // the number of child elements.
            if (tsc.getBtextSearchConfigAttrs() != null && tsc.getBtextSearchConfigAttrs().size() != 0) {
                tscList.add(tsc);
            }
        }

        return tscList;
    }

  /**
   * Build the string array representing the Text Search Config attributes in a
   * job. Each element contains a configAttr id, a value type, a value 1 and a
   * value 2 of a comparison operation . The format of the string is 'configAttr
   * id'+';'+'link relationship id'+'-'+'format attribute id'+'+'+'item state
   * column'+':'+'search type code'+','+'value 1'+'_DEF_VAL2_'+'value 2'.
   * 
   * @param sc
   * @return
   */
  public static String[] constructAttrValuesStrArray(BtextSearchConfig sc)
      throws Exception
  {
    String[] attrValuesStrArray = null;
    if ((sc == null) || (sc.getBtextSearchConfigAttrs() == null))
    {
      return attrValuesStrArray;
    }
    else
    {
      // The array has one slot per attribute, filled in the set's iteration order, which is not
      // guaranteed to be stable for a HashSet.
      attrValuesStrArray = new String[sc.getBtextSearchConfigAttrs().size()];
      Iterator<BtextSearchConfigAttr> iter = sc.getBtextSearchConfigAttrs().iterator();

      String attrValuesStr = "";
      int num = 0;
      BtextSearchConfigAttr tsca = null;
      while (iter.hasNext())
      {
        tsca = iter.next();

        // Absent parts are written as "0" and a missing type code as "-1". The decoder reads these
        // back as absent and as type 0.
        String textSearchConfigAttrIdStr = "0";
        String linkRelationshipIdStr = "0";
        String formatAttrIdStr = "0";
        String itemStateColumnStr = "0";

        if (tsca.getTextSearchConfigAttrId() != null)
        {
          textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
        }

        // Only positive link and format attribute ids are written; zero or negative ids become
        // "0".
        if ((tsca.getBlinkRelationship() != null) && (tsca.getBlinkRelationship().getLinkRelationshipId() != null) && (tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0))
        {
          linkRelationshipIdStr = tsca.getBlinkRelationship()
              .getLinkRelationshipId().toString();
        }

        if ((tsca.getBformatAttr() != null) && (tsca.getBformatAttr().getFormatAttrId() != null) && (tsca.getBformatAttr().getFormatAttrId().intValue() > 0))
        {
          formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
        }

        // State columns are written whenever they are non-zero, because their codes, such as -104,
        // are negative.
        if ((tsca.getItemStateColumn() != null) && (tsca.getItemStateColumn().intValue() != 0))

        {
          itemStateColumnStr = tsca.getItemStateColumn().toString();
        }

        String searchTypeCodeStr = "-1";
        if (tsca.getSearchTypeCode() != null)
        {
          searchTypeCodeStr = tsca.getSearchTypeCode().toString();
        }

        String searchValueTypeStr = "";
        if (tsca.getSearchValueType() != null)
        {
          // The optional value type is wrapped in _SVT_ markers between the colon and the type
          // code. The decoder skips exactly 10 marker characters plus the type's length.
          searchValueTypeStr = "_SVT_" + tsca.getSearchValueType() + "_SVT_";
        }
        
        // Attribute 5 on format attribute 42 with type code 3 and value abc encodes as
        // "5;0-42+0:3,abc". Adding value type V gives "5;0-42+0:_SVT_V_SVT_3,abc". A null value is
        // written as the text "null".
        attrValuesStr = textSearchConfigAttrIdStr + ";" + linkRelationshipIdStr
            + "-" + formatAttrIdStr + "+" + itemStateColumnStr + ":" + searchValueTypeStr
            + searchTypeCodeStr + "," + tsca.getDefaultValue();

        // The second value is appended only for BETWEEN searches, using the same _DEF_VAL2_ marker
        // the decoder splits on.
        if ((tsca.getSearchTypeCode() != null) && (tsca.getSearchTypeCode().intValue() == EPIMConstants.TEXT_SEARCH_TYPE_CODE_BETWEEN))
        {
          attrValuesStr = attrValuesStr + "_DEF_VAL2_"
              + tsca.getDefaultValue2();
        }
        
        // A language adds a trailing _LANG_<extension>_LANG_. It must stay last, because the
        // decoder removes it from the end of the string.
        if ((tsca.getBlanguage() != null))
        {
          attrValuesStr = attrValuesStr + "_LANG_"
                +  tsca.getBlanguage().getExtension() + "_LANG_";
        }
        
        attrValuesStrArray[num] = attrValuesStr;
        num++;
      }
      return attrValuesStrArray;
    }
  }

  /**
   * Create a list of BtextSearchConfig which contains one BtextSearchConfig
   * object with a list of BtextSearchConfigAttr constructed from the input
   * string array.
   * 
   * @param textSearchAttrValues
   * @param textSearchAndInd
   * @return
   */
  public static List<BtextSearchConfig> convertEncodedTSCJobStrArrayToTextSearchConfigList(
      String[] textSearchAttrValues, Long textSearchAndInd, Bsession bsession) throws Exception
  {
    // Decodes strings written by constructAttrValuesStrArray into one config with the given
    // AndOrInd. The leading config attr id is not read back; fresh negative ids are assigned
    // instead.
    ArrayList<BtextSearchConfig> tscList = 
      new ArrayList<BtextSearchConfig>();
    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = 
      new HashSet<BtextSearchConfigAttr>();
    BtextSearchConfig tsc = new BtextSearchConfig();
    tsc.setAndOrInd(textSearchAndInd);

    if (textSearchAttrValues != null)
    {
      RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
    
      int fakeId = 0;
      for (int i = 0; i < textSearchAttrValues.length; i++)
      {
        // Temporary ids run -1, -2, and so on in array order.
        fakeId = fakeId -1;
        String attrValuesStr = textSearchAttrValues[i];

        int semicPosition = attrValuesStr.indexOf(";");
        // The dash is searched after the semicolon, so it ends the link id. The plus, colon and
        // comma are each their first occurrence in the string. A state column such as -104 sits
        // after the plus, so its minus sign does not disturb the split.
        int dashPosition = attrValuesStr.indexOf("-", semicPosition + 1);
        int plusPosition = attrValuesStr.indexOf("+");
        int colonPosition = attrValuesStr.indexOf(":");
        int commaPosition = attrValuesStr.indexOf(",");
        int defVal2Position = attrValuesStr.indexOf("_DEF_VAL2_");
        
        int searchValueTypePos = attrValuesStr.indexOf("_SVT_");
        int searchValueTypeAdd = 0;
        String searchValueTypeStr = "";
        // Requires the _SVT_ marker past position 0, which the encoded layout always gives. The
        // type code start moves by the 10 marker characters plus the value type's length:
        // _SVT_ab_SVT_ shifts it by 12.
        if (searchValueTypePos > 0)
        {
          int nextSVTPos = attrValuesStr.indexOf("_SVT_", searchValueTypePos + 5);
          searchValueTypeStr = attrValuesStr.substring(searchValueTypePos + 5, nextSVTPos);
          searchValueTypeAdd = 10 + searchValueTypeStr.length();
        }
        
        String linkRelationshipIdStr = attrValuesStr.substring(semicPosition + 1, dashPosition);
        String formatAttrIdStr = attrValuesStr.substring(dashPosition + 1, plusPosition);
        String itemStateColumnStr = attrValuesStr.substring(plusPosition + 1, colonPosition);
        String searchTypeCodeStr = attrValuesStr.substring(colonPosition + searchValueTypeAdd + 1, commaPosition);
        // "-1", written for a missing type code, is read back as 0.
        if (searchTypeCodeStr.equals("-1"))
        {
          searchTypeCodeStr = "0";
        }
  
        String langExtStr = null;
        // A trailing _LANG_xx_LANG_ is removed before the values are read. The opening marker is
        // searched backwards from just before the closing one and must lie after the comma:
        // "...,abc_LANG_fr_LANG_" gives language fr and value abc.
        if (attrValuesStr.endsWith("_LANG_"))
        {
          int langPosition = attrValuesStr.lastIndexOf("_LANG_", attrValuesStr.length() - 7);
          if (langPosition > commaPosition)
          {
            langExtStr = attrValuesStr.substring(langPosition + 6, attrValuesStr.length() - 6);
            attrValuesStr = attrValuesStr.substring(0, langPosition);
          }
        }
        // The first value is everything after the first comma, so commas inside a value are kept.
        String value1Str = attrValuesStr.substring(commaPosition + 1);
        String value2Str = "";
        // _DEF_VAL2_ was located before the language part was removed. Since it lies before that
        // part, its position still holds: "...,1_DEF_VAL2_9" gives value1 "1" and value2 "9".
        if (defVal2Position > 0)
        {
          value1Str = attrValuesStr.substring(commaPosition + 1, defVal2Position);
          value2Str = attrValuesStr.substring(defVal2Position + 10);
        }
  
        BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
        //use a negative counter as a temporary id for the config attribute
        tsca.setTextSearchConfigAttrId(new Long(fakeId));
        textSearchConfigAttrsHashSet.add(tsca);
        tsca.setDefaultValue(value1Str);
        tsca.setDefaultValue2(value2Str);
        tsca.setSearchValueType(searchValueTypeStr);
        if (langExtStr != null)
        {
          // The language is looked up in the extension cache. An unknown extension leaves the
          // language null.
          tsca.setBlanguage(DataCacheManager.getLanguageExtHash().get(langExtStr));
        }
        
        // "0" parts are skipped, so absent fields stay null exactly as they were before encoding.
        if (!formatAttrIdStr.equalsIgnoreCase("0"))
        {
          BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrIdStr));
          tsca.setBformatAttr(fa);
        }
        if (!linkRelationshipIdStr.equalsIgnoreCase("0"))
        {
          BlinkRelationship blr = repositoryLinkFacade.getLinkRelationship(new Long(linkRelationshipIdStr), bsession);
          tsca.setBlinkRelationship(blr);
        }
        if (!itemStateColumnStr.equalsIgnoreCase("0"))
        {
          tsca.setItemStateColumn(new Long(itemStateColumnStr));
        }
        // A non-numeric type code throws NumberFormatException to the caller.
        tsca.setSearchTypeCode(new Long(searchTypeCodeStr));
      }
    }
    tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
    // Always returns a one-element list, even for null input, in which case the config's attribute
    // set is empty.
    tscList.add(tsc);
    return tscList;

  }

  /**
   * Get the id of the format attribute from the Item Attribute Name. This is
   * assuming that the item attribute name is starting with F_[formatAttrId]
   * 
   * @param name
   * @return
   */
  public static Long getFormatAttrIdFromFName(String name)
  {
    Long retValue = null;
    if (name != null)
    {
      name = name.trim();
      // The second underscore is searched from two characters past the first, so F_12_fr gives 12
      // and F_1234_CR5 gives 1234. A name with no underscore is parsed whole, and a non-numeric id
      // throws NumberFormatException.
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is no second underscore search (i.e. to handle language
      // specific names) then
      // return the string from the first underscore position and beyond
      if (secondUnderscorePosition == -1)
      {
        retValue = new Long(name.substring(firstUnderscorePosition + 1));
      }
      else
      {
        retValue = new Long(name.substring(firstUnderscorePosition + 1,
            secondUnderscorePosition));
      }
    }
    return retValue;
  }

  /**
   * Check if the FName is a simple name such as F_2345
   */
  public static boolean isSimpleFName(String name)
  {
    boolean retValue = false;
    if (name != null)
    {
      name = name.trim();
      // True for F_2345. False for F_2345_fr, for names with no underscore, and for names that
      // start with an underscore, such as _12.
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // a simple name has a first underscore but no second underscore
      // (i.e. no language specific suffix)
      if ((firstUnderscorePosition > 0) && (secondUnderscorePosition == -1))
      {
        retValue = true;
      }
    }
    return retValue;
  }

  /**
   * This method returns true if the fname has the second part as a
   * language name/extension such as F_1234_fr
   */
  public static boolean isLanguageFName(String name)
  {
    boolean retValue = false;
    if (name != null)
    {
      name = name.trim();
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is a second underscore then lets make sure that the
      // characters after this second underscore is a valid language name
      if ((firstUnderscorePosition > 0) && (secondUnderscorePosition > 0))
      {
        // The suffix must be a key in the cached language extension map. F_1234_CR5 from
        // getCustomRuleFName is a language name only if CR5 happened to be a registered extension.
        String remains = name.substring(secondUnderscorePosition + 1);
        HashMap<String, Blanguage> langExtHash = DataCacheManager.getLanguageExtHash();
        Blanguage lang = langExtHash.get(remains);
        if (lang != null)
        {
          retValue = true;
        }
      }
    }
    return retValue;
  }

  /**
   * Get the id of the format attribute from the Item Attribute Name. This is
   * assuming that the item attribute name is starting with F_[formatAttrId]
   * 
   * @param name
   * @return
   */
  public static String getFormatAttrIdStrFromFName(String name)
  {
    String retValue = null;
    if (name != null)
    {
      // Same split as getFormatAttrIdFromFName, but without trimming or numeric parsing: F_12_fr
      // gives "12", and a non-numeric id is returned as text.
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is no second underscore search (i.e. to handle language
      // specific names) then
      // return the string from the first underscore position and beyond
      if (secondUnderscorePosition == -1)
      {
        retValue = name.substring(firstUnderscorePosition + 1);
      }
      else
      {
        retValue = name.substring(firstUnderscorePosition + 1,
            secondUnderscorePosition);
      }
    }
    return retValue;
  }

  /**
   * Get the name of the custom field from the format attribute and the rule
   * Name
   */
  public static String getCustomRuleFName(BformatAttr fa, Brule rule)
  {
    String retValue = "";
    if (fa != null && rule != null)
    {
      long ruleId = rule.getRuleId().longValue();
      long faId = fa.getFormatAttrId().longValue();
      // Builds F_<faId>_CR<ruleId>: attribute 12 with rule 7 gives F_12_CR7. If either argument is
      // null, the result is "".
      retValue = "F_" + faId + "_CR" + ruleId;
    }
    return retValue;
  }

  /**
   * Get the language name from the Item Attribute Name. This is assuming that
   * the item attribute name is starting with F_1234_ENG
   */
  public static String getLanguageNameFromFName(String name)
  {
    String retValue = null;
    if (name != null)
    {
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is a second underscore (i.e. a language specific name) then
      // return the string from the second underscore position and beyond
      if (secondUnderscorePosition > 0)
      {
        // Returns everything after the second underscore: F_1234_ENG gives ENG and F_12_CR7 gives
        // CR7. Names without a suffix give null.
        retValue = name.substring(secondUnderscorePosition + 1);
      }
    }
    return retValue;
  }

  /**
   * Trim language extension if needed from the column name
   */
  public static String trimLanguageExtFromFName(String name)
  {
    String retValue = null;
    if (name != null)
    {
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is no second underscore then return the name as is,
      // otherwise return the string up to the second underscore position
      if (secondUnderscorePosition == -1)
      {
        retValue = name;
      }
      else
      {
        // F_1234_fr becomes F_1234; names without a suffix come back unchanged, and null stays
        // null.
        retValue = name.substring(0, secondUnderscorePosition);
      }
    }

    return retValue;
  }

  /**
   * Determine if we need to process languages or not
   */
  public static boolean needToProcessLanguages(List<Blanguage> languageList, BformatAttr fa)
  {
    boolean retValue = false;

    // Languages need processing only when at least one language exists and the attribute's
    // MultiLangSupportInd is exactly 1.
    if (languageList != null && languageList.size() > 0 && fa != null
        && fa.getMultiLangSupportInd() != null
        && fa.getMultiLangSupportInd().intValue() == 1)
    {
      retValue = true;
    }
    return retValue;
  }

  /**
   * Determine if the given language is a default language or not
   */
  public static boolean isDefaultLanguage(Blanguage language)
  {
    boolean retValue = false;
    // Only a DefaultInd of exactly 1 marks the default language; a null language gives false.
    if (language != null && language.getDefaultInd() != null
        && language.getDefaultInd().intValue() == 1)
    {
      retValue = true;
    }
    return retValue;
  }

  /**
   * Check if the given language is a default language or not
   */
  public static boolean isDefaultLang(String ext)
  {
    boolean retVal = false;
    if (ext != null && ext.length() > 0)
    {
      // The extension is resolved through the cached extension map. An unknown or empty extension
      // gives false.
      HashMap<String, Blanguage> langExtHash = DataCacheManager.getLanguageExtHash();
      Blanguage lang = langExtHash.get(ext);

      if (lang != null && lang.getDefaultInd() != null
          && lang.getDefaultInd().intValue() == 1)
      {
        retVal = true;
      }
    }
    return retVal;
  }

  public static HashMap<Long, HashMap<Long, HashMap<Long, ArrayList<String>>>> convertItemAttrErrorJSONArryStrToMap(
      String itemAttrErrorJSONArryStr)
  {
    // The result nests attribute id → admin level → severity → messages. Repeated attribute ids,
    // levels and severities share the same inner maps and lists, so their messages accumulate.
    HashMap<Long, HashMap<Long, HashMap<Long, ArrayList<String>>>> itemAttrErrorMap = 
      new HashMap<Long, HashMap<Long, HashMap<Long, ArrayList<String>>>>();
    if ((itemAttrErrorJSONArryStr != null)
        && (!itemAttrErrorJSONArryStr.equals("")))
    {
      try
      {
        //Errors of the Item can be put in a JSON array of arrays, For example:
        //[ 
        //[18,[[2,1,attr1 err1],[2,3,attr2 err2]]],
        //[19,[[2,1,item state err1],[2,3,item state err 2],[1,1,item level err1] ]]           
        //]
        //For attr1 error, adminLevel=2 and errorSeverity=1
        //For attr2 error, adminLevel=2 and errorSeverity=3
        //for item state errors, adminLevel=2 and errorSeverity=1
        //For item errors, adminLevel=1 and errorSeverity=1
        JSONArray itemErrors = new JSONArray(itemAttrErrorJSONArryStr);
        JSONArray attrErrors = null;
        JSONArray errorList = new JSONArray();
        JSONArray err = new JSONArray();
        String attrIdStr = "";
        Long attrId = null;
        String level = "";
        String severity = ""; 
        String msg = "";
        Long levelId = null;
        Long severityId = null;
            
        HashMap<Long, HashMap<Long, ArrayList<String>>> levelToSeverityMap = null;
        HashMap<Long, ArrayList<String>> severityToErrorListMap = null;
        ArrayList<String> errMsgList = null;
        
        // Each outer element has the form [attrId, [[level, severity, msg], ...]]. The attribute
        // id is read with getString and must convert to a Long.
        for(int i=0; i<itemErrors.length(); i++)
        {
          //attrErrors contains an array of arrays, each contains the errors of one attribute
          attrErrors  = itemErrors.getJSONArray(i);
          attrIdStr = attrErrors.getString(0);
          attrId = new Long(attrIdStr);
          levelToSeverityMap = itemAttrErrorMap.get(attrId);
          if (levelToSeverityMap == null)
          {
            levelToSeverityMap = new HashMap<Long, HashMap<Long, ArrayList<String>>>();
            itemAttrErrorMap.put(attrId, levelToSeverityMap);
          }
            
          //errorList contains an array of arrays, each contains one level, one severity and one message
          errorList = attrErrors.getJSONArray(1);
          for(int j=0; j<errorList.length(); j++)
          {
            //err is the error array with one admin level, one severity and one message
            err = errorList.getJSONArray(j);
            // A missing or non-numeric level falls back to 5, and a missing or non-numeric
            // severity to 3.
            levelId = new Long(5L);
            try
            {
              level = err.getString(0);
              levelId = new Long(level);
            }
            catch(Exception e)
            {
              levelId = new Long(5L);
            }
            
            severityId = new Long(3L);
            try
            {
              severity = err.getString(1);
              severityId = new Long(severity);
            }
            catch(Exception e)
            {
              severityId = new Long(3L);
            }

            // The message is required. A missing one throws and, like any parse error, stops
            // processing with the entries added so far kept.
            msg = err.getString(2);
            severityToErrorListMap = levelToSeverityMap.get(levelId);
            if (severityToErrorListMap == null)
            {
              severityToErrorListMap = new HashMap<Long, ArrayList<String>>();
              levelToSeverityMap.put(levelId, severityToErrorListMap);
            } 
            
            errMsgList = severityToErrorListMap.get(severityId);
            if (errMsgList == null)
            {
              errMsgList = new ArrayList<String>();
              severityToErrorListMap.put(severityId, errMsgList);
            }
            errMsgList.add(msg);
            // Every stored message is also echoed to standard error with its ids.
            System.err.println("attrId=" + attrId + " level=" + levelId + " severity=" + severityId + " msg=" + msg);      
          }          
        }
      }
      catch (Exception ex)
      {
        // Errors are printed rather than thrown, so malformed input returns an empty or partly
        // filled map.
        ex.printStackTrace();
      }
    }
    return itemAttrErrorMap;
  }

  /**
  * Convert a Set to a List
  */
  public static List toList(Set<?> inValue)
  {
    // Null input gives null. Otherwise a new ArrayList holds the set's elements in iteration
    // order.
    ArrayList returnList = null;
    if (inValue != null)
    {
      returnList = new ArrayList();
      Iterator<?> iter = inValue.iterator();
      while (iter.hasNext())
      {
        returnList.add(iter.next());
      }
      return (List)returnList;
    }
    else
    {
      return (List)returnList;
    }
  }

  public static long getStringAllocatedMemory(String value)
  {
    // A rough estimate of 2 bytes per character: "abc" counts 6 and null counts 0.
    long retValue = 0;
    if (value != null)
    {
      //each character takes 2 bytes
      retValue = value.length() * 2;
    }
    return retValue;
  }

  public static long getFormatAttrAllocatedMemory(BformatAttr fa)
  {
    long fmtAttrSize = 0;
    if (fa != null)
    {
      // Fixed overhead constants, plus the character cost of each string field, plus two
      // timestamps. A format attribute whose string fields are all null counts 256 + 24 + 3 × 384
      // + 256 = 1688.
      fmtAttrSize = 
          256 +
          getStringAllocatedMemory(fa.getName()) +
          getStringAllocatedMemory(fa.getDescription()) +
          getStringAllocatedMemory(fa.getDataType()) +
          getStringAllocatedMemory(fa.getColumnDefault()) +
          getStringAllocatedMemory(fa.getRepeatSeparator()) +
          getStringAllocatedMemory(fa.getXpathAttr()) +
          getStringAllocatedMemory(fa.getRestrictedName()) +
          getStringAllocatedMemory(fa.getCustomWidgetDetails()) +
          getStringAllocatedMemory(fa.getUuid()) +
          getStringAllocatedMemory(fa.getAllLanguages()) +
          (TIMESTAMP_SIZE * 2) +
          384 +
          384 +
          384 +
          256;
    }
    return fmtAttrSize;
  }

  public static long getProfileAllocatedMemory(Bprofile p)
  {
    long pSize = 0;
    
    if (p != null)
    {
      long fmtAttrsSize = 0;
      // only count format attributes that are already loaded
      if ((p.getBformatAttrs() != null) && (p.getBformatAttrs() instanceof PersistentSet) && 
          ((PersistentSet)p.getBformatAttrs()).wasInitialized())
      {
        BformatAttr fa = null;
        // Any other set implementation adds nothing for format attributes. The wasInitialized
        // check means estimating never triggers a lazy load.
        Iterator<BformatAttr> iter = p.getBformatAttrs().iterator();
        while (iter.hasNext())
        {
          fa = iter.next();
          fmtAttrsSize += getFormatAttrAllocatedMemory(fa);
        }
      }
      
      // A profile with all strings null and no loaded attributes counts 192 + 24 + 128 = 344.
      pSize = 
          192 +
          getStringAllocatedMemory(p.getName()) +
          getStringAllocatedMemory(p.getDescription()) +
          getStringAllocatedMemory(p.getCurrencyFormat()) +
          getStringAllocatedMemory(p.getFormatTypeCode()) +
          getStringAllocatedMemory(p.getTaxonomyIdList()) +
          getStringAllocatedMemory(p.getRepositoryTaxonomyIdList()) +
          getStringAllocatedMemory(p.getUuid()) +
          getStringAllocatedMemory(p.getAllLanguages()) +
          (TIMESTAMP_SIZE * 2) +
          128 +
          fmtAttrsSize;
    }
    return pSize;
  }

  public static long getCodeSetAllocatedMemory(OrderedHashMap<String, BcodeSetDetail> csdMap)
  {
    long cSize = 0; 
    if (csdMap != null)
    {
      long detailsSize = 0;
      BcodeSet cs = null;
      
      BcodeSetDetail csd;
      Iterator<BcodeSetDetail> iter = csdMap.values().iterator();
      while (iter.hasNext())
      {
        csd = iter.next();
        if (cs == null)
        {
          // The code set's own fields are taken from the first detail's BcodeSet; every detail is
          // assumed to belong to it.
          cs = csd.getBcodeSet();
        }
        
        // Each detail adds 256 + 12 + 128 plus its string costs. One detail with all strings null
        // adds 396.
        detailsSize += 256 +
            getStringAllocatedMemory(csd.getCode()) +
            getStringAllocatedMemory(csd.getDescription()) +
            getStringAllocatedMemory(csd.getParentCode()) +
            getStringAllocatedMemory(csd.getOwner()) +
            getStringAllocatedMemory(csd.getUuid()) +
            getStringAllocatedMemory(csd.getAllLanguages()) +
            getStringAllocatedMemory(csd.getDescriptionLanguages()) +
            TIMESTAMP_SIZE +
            128;
      }
      
      // A code set with all strings null counts 64 + 24 + 384 + 256 = 728 plus the details' total,
      // so one empty detail gives 1124.
      cSize = 64 +
          getStringAllocatedMemory(cs.getName()) +
          getStringAllocatedMemory(cs.getDescription()) +
          getStringAllocatedMemory(cs.getStandard()) +
          getStringAllocatedMemory(cs.getDelimiter()) +
          getStringAllocatedMemory(cs.getUuid()) +
          getStringAllocatedMemory(cs.getAllLanguages()) +
          (TIMESTAMP_SIZE * 2) +
          384 +
          256 +
          detailsSize;
    }
    return cSize;
  }

  /**
   * Generate a temp table name based on the job type, the job name and timestamp.
   * JobName is optional.
   * @param jobTypeCode
   * @param jobName
   * @return String
   */
  public static String getTempTableName(int jobTypeCode, String jobName)
  {
    // The job type name is looked up by the type code rendered as a string. An optional job name
    // follows, then the current milliseconds, so names built at different milliseconds differ.
    String jobTypeName = 
        EPIMConstants.getJobTypeCodeToNameMap().get(String.valueOf(jobTypeCode));
    String tableName = "EPIM_TEMP_" + jobTypeName;
    if ((jobName != null) && (jobName.length() != 0))
    {
      tableName = tableName + "_" + jobName;
    }
    tableName = tableName + "_" + System.currentTimeMillis();
    return tableName;
  }

  /**
   * Get the security context value via business logic.  Business logic is first
   * checked for session security context then for users' security context if
   * no session security context found.
   */
  public static Long getSecurityContextValue(Bsession bsession)
  {
    Long existingScv = null;
    return getSecurityContextValue(bsession, existingScv);
  }

  /**
   * Get the security context value via given security context or business logic.
   * If the input existing security context value is not null, it would take
   * higher priority.  Otherwise,  business logic is where session security 
   * context value is chosen first and user security context value if
   * no session security context value is found.
   */
  public static Long getSecurityContextValue(Bsession bsession, Long existingScv)
  {
    Long retValue = null;
    // Order of precedence: an explicit value, then the session's own value, then the session
    // user's. A session with no value of its own must have a user. A null session with no explicit
    // value gives null.
    if (existingScv != null)
    {
      retValue = existingScv;
    }
    if (retValue != null)
    {
      return retValue;
    }
    if (bsession != null)
    {
      if (bsession.getSecurityContextValue() != null)
      {
        retValue = bsession.getSecurityContextValue();
      }
      else
      {
        retValue = bsession.getBuser().getSecurityContextValue();
      }
    }
    return retValue;
  }

  public static Date convertClientDateTimeFromStringToDateObj(String inputString, ArrayList<SimpleDateFormat> clientDataFormatList)
    throws Exception
  {
    Date retDate = null;
    SimpleDateFormat clientDataFormat = null;
    // Null, empty or the literal text "null" give a null date. Otherwise the formats are tried in
    // list order, and the first one that consumes the whole string wins, so a date-only pattern
    // rejects input with a trailing time.
    if (inputString != null && !inputString.equals("") && !inputString.equalsIgnoreCase("null"))
    {
        boolean parsedOK = false;
        // use the first format that consumes the whole input
        for(int i=0; i<clientDataFormatList.size(); i++)
        {
          clientDataFormat = clientDataFormatList.get(i);
          ParsePosition pos = new ParsePosition(0);
          retDate = clientDataFormat.parse(inputString, pos);
          // A partial parse leaves the index short of the input length, so the next format is
          // tried.
          if (pos.getIndex() != inputString.length()) 
          {
          }
          else
          {
            parsedOK = true;
            break;
          }
        }
        // If no format consumes the whole input, "Invalid date format" is thrown.
        if (!parsedOK)
          throw new Exception("Invalid date format"); 
    }
    else
    {
      retDate = null;
    }
    return retDate;
  }

  public static Date convertClientDateTimeFromStringToDateObj(String inputString, SimpleDateFormat clientDataFormat)
    throws Exception
  {
    // Same full-consumption rule with a single format. Unlike the list variant, the text "null" is
    // not treated as empty, so it fails to parse.
    Date retDate = null;
    if (inputString != null && !inputString.equals(""))
    {
      ParsePosition pos = new ParsePosition(0);
      retDate = clientDataFormat.parse(inputString, pos);
      if (pos.getIndex() != inputString.length()) 
      {
          throw new Exception("Invalid date format"); 
      }
    }
    else
    {
      retDate = null;
    }
    return retDate;
  }

  public static String addAppserverJndiToName(String inputName) throws Exception
  {
    // Appends an underscore and the context url config value, lower-cased on Linux installs and
    // upper-cased otherwise. The config value must be set.
    String server_jndi = (EPIMConstants.IS_LINUX_INSTALL) ?
        envMgr.getConfig("jboss.context.url").toLowerCase() :
        envMgr.getConfig("jboss.context.url").toUpperCase();
    return inputName + "_" + server_jndi;
  }

	public static BimportConfig convertExchangeImportCfg(String exchangePubContextId, StringBuffer errBuf, boolean saveToServerFlag, Bsession curSession)
	{
		BimportConfig exchangeImportCfg = null;
		// Failures are reported by appending to errBuf and returning null. An empty or null id
		// only appends a message.
		if (exchangePubContextId != null && exchangePubContextId.equals("") == false) {
			boolean hasErr = false;
			//
			// We are going to find the exchange template, read it into a PubContext object
			// and process it into the importConfig structure where we set the sequence of IDs and UUIDs
			// but not the link IDs (we make a map of parent uuid and child links and fix the link IDs at the very end)
			//
			BpubContext exPubContext = null;
			try {
				// The template is loaded with its details (true) and must be of the XML exchange
				// publication type; anything else is reported and rejected.
				exPubContext = PubFacade.getInstance().getPubContext(new Long(exchangePubContextId), true, curSession);
				if (exPubContext == null) {
					errBuf.append(" No exchange template found by id " + exchangePubContextId);
					return null;
				} else {
					// 23 is the exchange template type
					if (exPubContext.getTypeCode()== null || exPubContext.getTypeCode().intValue() != EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_EXCHANGE) {
						errBuf.append(" Invalid exchange template type " + exPubContext.getTypeCode());
						return null;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errBuf.append(" Error: " + ex.getMessage() + "  on exchange template id " + exchangePubContextId);
				return null;
			}
			try {
				// One counter, starting at minus the current milliseconds and counting down,
				// supplies the config, detail, column and link ids. All of them are therefore
				// distinct negative ids within this call.
				long newId = -System.currentTimeMillis();
				BimportConfig exImportCfg = new BimportConfig();
				exImportCfg.setImportConfigId(new Long(newId));	
				newId--;
				exImportCfg.setTypeCode(new Long(7L));
				// The name gets the template name and the current milliseconds, so repeated
				// conversions of one template get different names.
				exImportCfg.setName("EXCHANGE_"+exPubContext.getName()+"_"+String.valueOf(System.currentTimeMillis())); 	
				exImportCfg.setDescription("Converted Exchange Template for Import");
				exImportCfg.setImportCalloutClasspath(exPubContext.getCustomCalloutClass());
				exImportCfg.setAliasFormatInd(exPubContext.getAliasFormatInd());
				exImportCfg.setAllLanguages(exPubContext.getAllLanguages());
				//
				// *** ROOT REPOSITORY - FIRST BpubContextMapRep *** //
				// 
				BpubContextMapRep pcmr = null;
				BpubContextMapRep rootPcmr = null;
				BmasterRepository rootRepo = null;
				if (exPubContext.getBpubContextMapReps() != null) {
					Iterator<BpubContextMapRep> it = exPubContext.getBpubContextMapReps().iterator();

					if (it.hasNext()) {  // Only the first BpubContextMapRep is used as the root
						pcmr = it.next();
						if (pcmr.getBmasterRepository() != null && pcmr.getBmasterRepository().getMasterRepositoryId() != null) {
							rootRepo = pcmr.getBmasterRepository();
							rootPcmr = pcmr;
						}
					}
				}
				// The root detail needs a first map entry whose repository has an id; without one
				// the template is rejected.
				if (rootRepo == null ) {
					errBuf.append(" No root repository found. Invalid exchange template.");
					return null;
				}

				MasterDetailObject rootRepoObj = RepositoryFacade.getInstance().getMasterDetail(rootRepo.getMasterRepositoryId(), curSession);
				HashMap<String, MasterRepositoryObject> pubLinkRelUuidToRepoObjMap = new HashMap<String, MasterRepositoryObject>();
				HashMap<String, Long> pubLinkRelUuidToOrderNumberMap = new HashMap<String, Long>();
				// Walks the publication link tree once. Each link relationship uuid gets its
				// repository object and a depth-first import order number; the root detail below
				// takes order 1.
				loadPubLinkRelUuidToRepoObjMap(exPubContext, rootRepoObj, pubLinkRelUuidToRepoObjMap, pubLinkRelUuidToOrderNumberMap, curSession); 

				ArrayList<BimportConfigDetail> icDetailList = new ArrayList<BimportConfigDetail>();

				// Start a new importConfigDetail for the root repository
				BimportConfigDetail	tmpExImportCfgRootRepoDetail = new BimportConfigDetail();
				tmpExImportCfgRootRepoDetail.setBmasterRepository(rootRepo);
				tmpExImportCfgRootRepoDetail.setStartRepositoryInd(new Long(1)); 
				tmpExImportCfgRootRepoDetail.setImportConfigDetailId(new Long(newId)); 
				tmpExImportCfgRootRepoDetail.setImportOrderNum(new Long(1));

				// Set AllDynamicAttrsInd when dynControlAttrList is not null and not empty
				tmpExImportCfgRootRepoDetail.setAllDynamicAttrsInd(new Long(0));
				// pcmr is the same entry as rootPcmr here. A non-empty dynamic control attribute
				// list turns on AllDynamicAttrsInd.
				if (pcmr.getDynControlAttrList() != null && pcmr.getDynControlAttrList().length() != 0)
					tmpExImportCfgRootRepoDetail.setAllDynamicAttrsInd(new Long(1));

				newId--;
				tmpExImportCfgRootRepoDetail.setUuid(pcmr.getUuid());
				tmpExImportCfgRootRepoDetail.setShortName(rootPcmr.getShortName());
				// A missing or empty short name falls back to the root repository's name.
				if (tmpExImportCfgRootRepoDetail.getShortName() == null || tmpExImportCfgRootRepoDetail.getShortName().length() == 0)   // null or empty
					tmpExImportCfgRootRepoDetail.setShortName(rootRepo.getName());
				icDetailList.add(tmpExImportCfgRootRepoDetail);
				// Adding columns for tmpExImportCfgRootRepoDetail by pcmr.getBpubXmlAttrs();
				HashSet<BimportConfigColumn> mappedRootRepoIcColSet = new HashSet<BimportConfigColumn>();
				ArrayList<BimportConfigColumn> mappedIcColList = new ArrayList<BimportConfigColumn>();
				if (pcmr.getBpubXmlAttrs() != null && pcmr.getBpubXmlAttrs().size() > 0) {
					Iterator<BpubXmlAttr> iter = pcmr.getBpubXmlAttrs().iterator();
					BimportConfigColumn icColumn =null;
					BpubXmlAttr xmlAttr = null;
					while (iter.hasNext()) {
						xmlAttr = iter.next();
						// Root columns come from XML attributes that are not link attributes and
						// have no state column. Their format attribute must be absent or have an
						// AttrTypeInd other than 1 or 2. The alias doubles as the source column
						// name, and the key sequence carries into AlternatePkeyInd.
						if (xmlAttr != null && xmlAttr.getBpubCmRepLinkrel() == null && 
								(xmlAttr.getBformatAttr() == null || xmlAttr.getAttrTypeInd() == null || !(xmlAttr.getAttrTypeInd().intValue() == 2 || xmlAttr.getAttrTypeInd().intValue() == 1)) 
								&& xmlAttr.getItemStateColumn() == null) {
							icColumn = new BimportConfigColumn();
							icColumn.setImportConfigColumnId(new Long(newId));
							newId--;
							icColumn.setBimportConfigDetail(tmpExImportCfgRootRepoDetail);
							icColumn.setBformatAttr(xmlAttr.getBformatAttr());
							if (xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getPkeySeqNum() != null)
								icColumn.setAlternatePkeyInd(xmlAttr.getBformatAttr().getPkeySeqNum());
							icColumn.setColumnAlias(xmlAttr.getColumnAlias());
							icColumn.setItemStateColumnId(xmlAttr.getItemStateColumn());
							icColumn.setSourceColumnName(xmlAttr.getColumnAlias());
							mappedIcColList.add(icColumn);
						}
					}
					mappedRootRepoIcColSet.addAll(mappedIcColList);
				}

				// Adds a column for each primary key of the root repository that the template did
				// not map.
				ensurePriKeysAreInColumnList(mappedRootRepoIcColSet, tmpExImportCfgRootRepoDetail, curSession);
				tmpExImportCfgRootRepoDetail.setBimportConfigColumns(mappedRootRepoIcColSet);

				// Maps used at the end to resolve each link's parent importCfgDetail id
				HashMap<Long, String> icLinkIdToParentIcDetailUuidMap = new HashMap<Long, String>();
				HashMap<String, Long> icDetailUuidToIcDetailIdMap = new HashMap<String, Long>();
				// These two maps let parent detail ids be resolved after all details exist, since
				// a link may be visited before its parent's detail has been created.
				icDetailUuidToIcDetailIdMap.put(tmpExImportCfgRootRepoDetail.getUuid(), tmpExImportCfgRootRepoDetail.getImportConfigDetailId());

				ArrayList<BimportConfigLink> allIcLinks = new ArrayList<BimportConfigLink>();
				if (pcmr.getBpubCmRepLinkrels() != null && pcmr.getBpubCmRepLinkrels().size() >0) {
					BimportConfigDetail icDetail = new BimportConfigDetail();

					BpubCmRepLinkrel pubLinkRel = null;
					Iterator<BpubCmRepLinkrel> pubCmLinkrelIter = pcmr.getBpubCmRepLinkrels().iterator();
					HashMap<String, BpubCmRepLinkrel> uuidToPubLinkRelMap = new HashMap<String, BpubCmRepLinkrel>();
					while (pubCmLinkrelIter.hasNext()) {
						pubLinkRel = pubCmLinkrelIter.next();
						uuidToPubLinkRelMap.put(pubLinkRel.getUuid(), pubLinkRel);
					}
					pubCmLinkrelIter = pcmr.getBpubCmRepLinkrels().iterator();
					MasterRepositoryObject curRepo = null;	
					while (pubCmLinkrelIter.hasNext()) {
						pubLinkRel = pubCmLinkrelIter.next();
						// Each link relationship becomes a child detail whose repository comes
						// from the uuid map. A uuid missing from the map leaves curRepo null; the
						// call below then throws, the catch prints it, and the conversion fails.
						curRepo = pubLinkRelUuidToRepoObjMap.get(pubLinkRel.getUuid());
						icDetail = new BimportConfigDetail();

						icDetail.setImportConfigDetailId(new Long(newId));
						newId--;
						icDetail.setStartRepositoryInd(new Long(0));
						icDetail.setBmasterRepository(curRepo.getMasterRepository());
						icDetail.setUuid(pubLinkRel.getUuid());

						icDetail.setPrevUuid(pubLinkRel.getPrevUuid());
						// The import order comes from the depth-first numbering, so parents are
						// imported before their children.
						icDetail.setImportOrderNum(pubLinkRelUuidToOrderNumberMap.get(pubLinkRel.getUuid()));

						// Set AllDynamicAttrsInd when dynControlAttrList is not null and not empty
						icDetail.setAllDynamicAttrsInd(new Long(0));
						icDetail.setShortName(pubLinkRel.getShortName());
						if (pubLinkRel.getDynControlAttrList() != null && pubLinkRel.getDynControlAttrList().length() != 0)
							icDetail.setAllDynamicAttrsInd(new Long(1));

						icDetailList.add(icDetail);

						icDetailUuidToIcDetailIdMap.put(icDetail.getUuid(), icDetail.getImportConfigDetailId());

						BimportConfigLink icLink = new BimportConfigLink();
						icLink.setImportConfigLinkId(new Long(newId));
						newId--;
						// Each link is keyed by its temporary id to the detail's previous uuid,
						// which names the parent detail.
						icLinkIdToParentIcDetailUuidMap.put(icLink.getImportConfigLinkId(), icDetail.getPrevUuid());

						icLink.setBlinkRelationship(pubLinkRel.getBlinkRelationship()); 
						allIcLinks.add(icLink);

						HashSet<BimportConfigLink> icLinkSet = new HashSet<BimportConfigLink>();
						icLinkSet.add(icLink);
						icDetail.setBimportConfigLinks(icLinkSet);

						// Adding columns for icDetail by pubLinkRel.getBpubXmlAttrs();
						mappedRootRepoIcColSet = new HashSet<BimportConfigColumn>();
						mappedIcColList = new ArrayList<BimportConfigColumn>();
						if (pubLinkRel.getBpubXmlAttrs() != null && pubLinkRel.getBpubXmlAttrs().size() > 0) {
							Iterator<BpubXmlAttr> iter = pubLinkRel.getBpubXmlAttrs().iterator();
							BimportConfigColumn icColumn =null;
							BpubXmlAttr xmlAttr = null;
							while (iter.hasNext()) {
								xmlAttr = iter.next();
								// Same column filter as for the root, without the link attribute
								// exclusion.
								if (xmlAttr != null && 
										( xmlAttr.getBformatAttr() == null || xmlAttr.getAttrTypeInd() == null  || !(xmlAttr.getAttrTypeInd().intValue() == 2 || xmlAttr.getAttrTypeInd().intValue() == 1)) 
										&& xmlAttr.getItemStateColumn() == null) {
									icColumn = new BimportConfigColumn();
									icColumn.setImportConfigColumnId(new Long(newId));
									newId--;
									icColumn.setBimportConfigDetail(icDetail);
									icColumn.setBformatAttr(xmlAttr.getBformatAttr());
									if (xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getPkeySeqNum() != null)
										icColumn.setAlternatePkeyInd(xmlAttr.getBformatAttr().getPkeySeqNum());
									icColumn.setColumnAlias(xmlAttr.getColumnAlias());
									icColumn.setItemStateColumnId(xmlAttr.getItemStateColumn());
									icColumn.setSourceColumnName(xmlAttr.getColumnAlias());
									mappedIcColList.add(icColumn);
								}
							}
							mappedRootRepoIcColSet.addAll(mappedIcColList);
						}
						// Each child detail is also completed with its own repository's primary
						// keys.
						ensurePriKeysAreInColumnList(mappedRootRepoIcColSet, icDetail, curSession);
						icDetail.setBimportConfigColumns(mappedRootRepoIcColSet);
					}
				}	
				//Set linkId to parentIcdId
				if (allIcLinks.size() > 0) {
					Iterator<BimportConfigLink> iterator = allIcLinks.iterator();
					BimportConfigLink icLink = null;
					String uuid = "";
					Long parentIcdId = null;
					while (iterator.hasNext()) {
						icLink = iterator.next();
						// Second pass: each link's parent detail id is found through its parent's
						// uuid. A uuid not in the map leaves ParentIcdId null.
						uuid = icLinkIdToParentIcDetailUuidMap.get(icLink.getImportConfigLinkId());
						parentIcdId = icDetailUuidToIcDetailIdMap.get(uuid);
						icLink.setParentIcdId(parentIcdId);
					}
				}
				exImportCfg.setBimportConfigDetails(new HashSet<BimportConfigDetail>(icDetailList));
				// When saving, the stored config returned by the import facade is used. Otherwise
				// the in-memory config, still with negative ids, is returned.
				if (saveToServerFlag) {
					exchangeImportCfg = ImportConfigFacade.getInstance().storeImportConfig(exImportCfg, curSession);
				} else {
					exchangeImportCfg = exImportCfg;
				}
			} catch (Exception ex) {
				// Any failure is printed and leaves the result null; the check below turns that
				// into an error message.
				ex.printStackTrace();
			} 
			// A result without an id counts as failure. The unsaved config always carries its
			// negative id, so only a failed build or store ends up here.
			if (hasErr || (exchangeImportCfg == null || exchangeImportCfg.getImportConfigId() == null)) {
				exchangeImportCfg = null;
				errBuf.append(" Fail to convert to ImportCfg using exchangePubContextId " + exchangePubContextId);
				return null;
			}
		} else {
			errBuf.append("Empty exchangePubContextId.");
		}
		return exchangeImportCfg;
	}

	private static void ensurePriKeysAreInColumnList(HashSet<BimportConfigColumn> colSet,
			BimportConfigDetail importConfigDetail, Bsession bsession) throws Exception {

		// Format attributes are compared by id, not identity, so any copy with the same id counts
		// as mapped.
		ArrayList<BformatAttr> priKeysFound = new ArrayList<BformatAttr>();
		int numPriKeysInProfile = 0;

		// Added columns take their own countdown from minus the current milliseconds.
		long newId = -System.currentTimeMillis();

		// find primary keys in the master repositorys dimension table
		MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(importConfigDetail.getBmasterRepository().getMasterRepositoryId(), bsession);
		// The primary key list comes from the repository's master detail object. All of its keys
		// are required columns.
		numPriKeysInProfile = mdo.getPrimaryKeyList().length;

		ArrayList<BformatAttr> priKeysInProfile = new ArrayList<BformatAttr>();

		for (int i =0 ; i < mdo.getPrimaryKeyList().length; i++) {
			BformatAttr	thisFa = mdo.getPrimaryKeyList()[i];
			priKeysInProfile.add(thisFa);
		}

		if (colSet != null && colSet.size() > 0) {
			Iterator<BimportConfigColumn> iter = colSet.iterator();
			BimportConfigColumn icc = null;
			BformatAttr	iccFa = null;
			while (iter.hasNext()) {
				icc = iter.next();
				iccFa = icc.getBformatAttr();
				if (isAttrInList(priKeysInProfile, iccFa)) 
					priKeysFound.add(iccFa);
			}	
		}

		// add a column for every primary key not yet mapped
		if (priKeysFound.size() < numPriKeysInProfile) {
			BimportConfigColumn icColumn = null;
			Iterator<BformatAttr> iter = priKeysInProfile .iterator();
			BformatAttr thisFa = null;
			while (iter.hasNext()) {
				thisFa = iter.next();
				if (!isAttrInList(priKeysFound, thisFa)) {
					icColumn = new BimportConfigColumn();
					icColumn.setImportConfigColumnId(new Long(newId));
					newId--;
					icColumn.setBimportConfigDetail(importConfigDetail);
					icColumn.setBformatAttr(thisFa);
					icColumn.setAlternatePkeyInd(thisFa.getPkeySeqNum());
					icColumn.setColumnAlias(thisFa.getRestrictedName());
					icColumn.setSourceColumnName(thisFa.getRestrictedName());
					colSet.add(icColumn);
				}
			}		
		}

	}

	private static boolean isAttrInList(ArrayList<BformatAttr> faList, BformatAttr fa) throws Exception {
		boolean found = false;

		if (faList != null && faList.size() > 0) {
			Iterator<BformatAttr> iter = faList.iterator();
			BformatAttr thisFa = null;
			while (!found && iter.hasNext()) {
				thisFa = iter.next();
				// Matches by format attribute id value; the list entries and fa must all carry
				// ids.
				if (thisFa.getFormatAttrId().longValue() == fa.getFormatAttrId().longValue()) { 
					found = true;
				}
			}
		}
		return found;
	}

	private static void loadPubLinkRelUuidToRepoObjMap(BpubContext pubContext,
			MasterDetailObject rootRepoObj, HashMap<String, MasterRepositoryObject> pubLinkRelUuidToRepoObjMap, 
			HashMap<String, Long> pubLinkRelUuidToOrderNumberMap, Bsession curSession) {
		try {
			Long userRepoTypeInd = null;
			PubXmlUtil pubXmlUtil = new PubXmlUtil();
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
			// Builds the link tree with PubXmlUtil, starting at the root repository.
			PubRepLinkrelNode rootNode = pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, null, repLinkRelInfoHash, userRepoTypeInd, null, curSession, null);
			Long orderNum = new Long(1);
			HashMap<String,Long> curOrderNumberMap = new HashMap<String,Long>();
			// The order counter lives in a one-entry map under "orderNum", so the recursive walk
			// can share and advance one value. The root starts at 1.
			curOrderNumberMap.put("orderNum", orderNum);
			getPubLinkRelUuidToRepoObjMap(rootNode, rootRepoObj, pubLinkRelUuidToRepoObjMap, pubLinkRelUuidToOrderNumberMap, curOrderNumberMap);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void getPubLinkRelUuidToRepoObjMap(PubRepLinkrelNode curNode, MasterRepositoryObject rootRepoObj, 
			HashMap<String, MasterRepositoryObject> pubLinkRelUuidToRepoObjMap, HashMap<String, Long> pubLinkRelUuidToOrderNumberMap,
			HashMap<String, Long> curOrderNumberMap) {
		try {
			// Exceptions in any subtree are printed, and the maps keep whatever was filled before
			// the failure.
			MasterRepositoryObject curRepo = curNode.getLinkedRepo();

			// The root node itself is not stored; only link nodes get a repository and an order
			// number.
			if (!curNode.isRootNodeInd()) {
				pubLinkRelUuidToRepoObjMap.put(curNode.getPubCmRepLinkrel().getUuid(), curRepo);
				pubLinkRelUuidToOrderNumberMap.put(curNode.getPubCmRepLinkrel().getUuid(), curOrderNumberMap.get("orderNum"));
			}

			// walk the child nodes depth-first, numbering each one in visiting order
			ArrayList<PubRepLinkrelNode> nextLevelPubLinkRelList = curNode.getParentLinkNodeList();
			if (nextLevelPubLinkRelList != null && nextLevelPubLinkRelList.size() > 0) {
				Iterator<PubRepLinkrelNode> iterator = nextLevelPubLinkRelList.iterator();
				PubRepLinkrelNode childNode = null;
				Long curOrderNum = null; 
				while (iterator.hasNext()) {
					childNode = iterator.next();
					// Depth-first, each child bumps the shared counter before its subtree is
					// visited. The root's first child gets 2, that child's first child gets 3, and
					// the root's next child gets the number after its sibling's whole subtree.
					Long orderNum = curOrderNumberMap.get("orderNum");
					curOrderNum = new Long(orderNum.longValue()+1);
					curOrderNumberMap.put("orderNum", curOrderNum);
					getPubLinkRelUuidToRepoObjMap(childNode, rootRepoObj, pubLinkRelUuidToRepoObjMap, pubLinkRelUuidToOrderNumberMap, curOrderNumberMap);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Convenience method which loops through the format attributes associated with a master/dimenion 
	 * repository and returns a map for all format attributes and another map for primary keys
	 * by their unique id
	 * @param masterRepoObj
	 * @param pkformatAttrIdToObjMap
	 * @param formatAttrIdToObjectMap
	 */
	public static void getFormatAttrMaps(MasterRepositoryObject masterRepoObj, 
			HashMap<Long, BformatAttr> pkformatAttrIdToObjMap, HashMap<Long, BformatAttr> formatAttrIdToObjectMap) {

		if (masterRepoObj != null && masterRepoObj.getRepositoryFmtAttrMappingList() != null) {
			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;
			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();
				// Every mapping's attribute goes into the full map. Attributes with PkeySeqNum > 0
				// also go into the primary key map. Both maps are created by the caller and filled
				// here.
				formatAttrIdToObjectMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
				// if pk is "one" or greater
				if (fmtAttr.getPkeySeqNum() != null && fmtAttr.getPkeySeqNum().intValue() > 0)
					pkformatAttrIdToObjMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
				formatAttrIdToObjectMap.put(fmtAttr.getFormatAttrId(), fmtAttr);	
			}
		}
	}

	public static boolean needToCheckWorkflowForPGAapprovalRequiredInd() {
		// Only the text "true", ignoring case, enables the check. The config default is "true".
		String approvalRequiredIndCheckWorkflowStr = envMgr.getConfig("pendingRequest.approvalRequiredIndicator.needToCheckWorkflow", "true");
		if (approvalRequiredIndCheckWorkflowStr != null && approvalRequiredIndCheckWorkflowStr.equalsIgnoreCase("true")) 
			return true;
		return false;
	}

	public static int getPagingStartRow(Long pageNum, Long pageSize) throws Exception {
		int currentPage = 0;
		int rowsPerPage = 0;
		if (pageNum != null)
			currentPage = pageNum.intValue();
		if (pageSize != null)
			rowsPerPage = pageSize.intValue();
		// 1-based first row, computed as (page − 1) × size + 1: page 3 of size 20 starts at row
		// 41. A page of 0 or null counts as the first page, and a null size gives 1.
		return (rowsPerPage * (currentPage > 0 ? (currentPage-1) : 0) + 1);
	}

	public static int getPagingEndRow(Long pageNum, Long pageSize) throws Exception {
		int currentPage = 0;
		int rowsPerPage = 0;
		if (pageNum != null)
			currentPage = pageNum.intValue();
		if (pageSize != null)
			rowsPerPage = pageSize.intValue();
		// A zero or null size means 50 rows, and page 0 means the first page. Page 3 of size 20
		// ends at row 60, and a null page with a null size ends at 50.
		if (rowsPerPage == 0)
			rowsPerPage = 50;
		if (currentPage == 0)
			currentPage = 1;

		return currentPage * rowsPerPage;
	}
}
