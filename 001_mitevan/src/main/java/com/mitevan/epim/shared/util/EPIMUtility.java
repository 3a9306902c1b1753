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

/**
 * Static helpers for job scheduling and for turning search input into text search configs. Shared
 * managers are fetched once when the class loads.
 */
public class EPIMUtility {
  private static final EPIMLogger logger = EPIMLogManager.getInstance()
      .getLogger("com.mitevan.epim.io");

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  private static FmtAttrManager fmtAttrManager = FmtAttrManager
      .getInstance();

  private static AdminFacade adminFacade = AdminFacade.getInstance();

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
    // An indicator of 0 marks a manual job. The indicator must not be null.
    if (job.getAutoExecuteInd().longValue() == 0) {
      logger
          .fine("\tthis is a manual job do not set next execution time: "
              + job.getJobId());
      // Manual jobs carry no next execution time.
      job.setNextExecutionTime(null);
    } else {
      // Set the initial next execution time
      if (job.getNextExecutionTime() == null) {
        logger.fine("\tauto job(" + job.getJobId()
            + ") current next_time is null");
        // The first schedule counts one interval from the current time.
        job.setNextExecutionTime(DateUtility.getNextTime(new Timestamp(
            System.currentTimeMillis()), job.getAutoInterval()));
      } else {
        // Set next execution time based on current execution time
        logger.fine("\tauto job(" + job.getJobId()
            + ") current next_time "
            + job.getNextExecutionTime().toString());
        // Later runs step from the previous scheduled time, not from now, so the schedule keeps
        // its spacing even if a run starts late.
        job
            .setNextExecutionTime(DateUtility.getNextTime(job
                .getNextExecutionTime(), job.getAutoInterval()));
      }
      // Every rescheduled auto job is bound to the master server again.
      job.setAppserverJndi(EPIMUtility.getMasterServer());

      logger.fine("\tauto job(" + job.getJobId()
          + ") next next_time    "
          + job.getNextExecutionTime().toString());
    }
  }

  /**
   * A dot selects double parsing, otherwise int parsing. "12" and "1.5" pass, while "3000000000"
   * (beyond int range) and "1e5" (no dot) fail. A null value fails too, because the exception it
   * raises is caught.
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
    // An empty cache means every linked format attribute search fetches its child repository
    // through the link relationship.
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
    // Null or empty input gives null rather than an empty config, so callers must handle null.
    if (searchConditions == null || searchConditions.length == 0) {
      return null;
    }
    BtextSearchConfig textSearchConfig = new BtextSearchConfig();
    // Set AndOrInd
    if (isANDIndicator) {
      // AND is stored as 0, OR as 1.
      textSearchConfig.setAndOrInd(new Long(0));
    } else {
      textSearchConfig.setAndOrInd(new Long(1));
    }

    // Get search indicator information from master repository object
    HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
    Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj
        .getRepositoryFmtAttrMappingList().iterator();
    while (iter.hasNext()) {
      BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) iter
          .next();
      // Only searchable mappings are kept, keyed by format attribute id. A repeated id keeps the
      // last mapping.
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
      SearchCondition sCondition = searchConditions[i];
      // Null entries are skipped, but the array index still serves as the attribute id, so ids
      // follow input positions and may have gaps.
      if (sCondition == null) {
        continue;
      }

      // escape &amp; on SQL Server
      if (DataAccessHelper.isSQLServer && sCondition.getValue() != null) {
        // The caller's condition is changed in place, so passing the same condition through twice
        // escapes its ampersands twice.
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
        // A condition is dropped only when both name and operator are empty. An empty name with an
        // operator continues as an ANY search.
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
        Object[] vargs = new Object[] { sCondition.getValue() };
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
        // Only positive relationship ids are looked up. Zero or negative means no link.
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0) {
          textSearchConfigAttr.setBlinkRelationship(RepositoryLinkFacade
              .getNewInstance().getLinkRelationship(linkRelationshipId,
                  false, bsession));
        }

        // set search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue(sCondition.getValue());
        textSearchConfigAttr.setSynonymInd(new Long(0));
        textSearchConfigAttr.setSearchTypeCode(new Long(0));
        // The id is the condition's position in the input array, so ids are unique within one
        // config.
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));

        textSearchConfigAttrSet.add(textSearchConfigAttr);
      } else if (sCondition.getAttributeName().startsWith("F_")) {
        // format attr level search

        // set the related format attribute
        BformatAttr curFormatAttr = new BformatAttr();
        curFormatAttr
            .setFormatAttrId(getFormatAttrIdFromFName(sCondition
                .getAttributeName().trim()));
        // The data type must come back non-null, because the date check below calls equals on it.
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
        // For a linked search, searchability comes from the child repository's mappings rather
        // than from this repository. If several mappings match, the last one wins.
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
            BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) iter2
                .next();
            if (fmtAttrMapping.getBformatAttr().getFormatAttrId().intValue() == curFormatAttr
                .getFormatAttrId().intValue()
                && fmtAttrMapping.getSearchableInd() != null
                && fmtAttrMapping.getSearchableInd().longValue() == 1) {
              mapping = fmtAttrMapping;
            }
          }
        } else {
          // Without a link, a miss here means the attribute is unmapped or not searchable, since
          // only searchable mappings were stored.
          mapping = (BrepositoryFmtAttrMapping) formatAttrMappingMap
              .get(curFormatAttr.getFormatAttrId());
        }
        
        // Searchable mappings get the relational search type, all others the text search type.
        if (mapping != null && mapping.getSearchableInd() != null
            && mapping.getSearchableInd().longValue() == 1) {
          // mapping has searchable ind
          setRelationalSearchTypeCode(textSearchConfigAttr, sCondition);
        } else {
          setTextSearchTypeCode(textSearchConfigAttr, sCondition);
        }
        textSearchConfigAttr.setTextSearchConfigAttrId(new Long(i));
        textSearchConfigAttrSet.add(textSearchConfigAttr);

        // IS NULL and IS NOT NULL keep their value unconverted. For DATE, everything from the last
        // space onward is cut after conversion, so a date-and-time string keeps only its date
        // part.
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
        Long linkRelationshipId = sCondition.getLinkRelationshipId();
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0) {
          textSearchConfigAttr.setBlinkRelationship(RepositoryLinkFacade
              .getNewInstance().getLinkRelationship(linkRelationshipId,
                  false, bsession));
        }

        // set search value (for the sake of easy processing)
        textSearchConfigAttr.setDefaultValue(sCondition.getValue());
        textSearchConfigAttr.setSynonymInd(new Long(0));
        setItemStateSearchTypeCode(textSearchConfigAttr, sCondition);
        setItemStateSearchColumn(textSearchConfigAttr, sCondition);
        // State searches must resolve to a column. ADDITIONAL_WHERE_CLAUSE is the only name
        // allowed through without one.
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

        // Values for state columns -104, -105 and -115 go through the same input date conversion,
        // after the column check above has passed.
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
    final boolean getDetails = true;
    BmasterRepository childRepo = null;
    // First look it up in the hash
    if (linkedRepoHash != null && linkedRepoHash.size() > 0) {
      childRepo = (BmasterRepository) linkedRepoHash.get(linkRelationshipId);
    }
    // If it is not in the hash, then fetch it from the link relationship
    if (childRepo == null) {
      // The relationship must exist, since its child repositories are read directly.
      BlinkRelationship lr = RepositoryLinkFacade.getNewInstance()
          .getLinkRelationship(linkRelationshipId, getDetails, bsession);
      childRepo = getChildRep(lr.getBlinkChildRepositories());
    }
    return childRepo;
  }

  /**
   * Returns the repository of the last child in iteration order, so with several children the
   * set's ordering decides which one is used. A null or empty set gives null.
   */
  private static BmasterRepository getChildRep(Set<BlinkChildRepository> crList)
      throws Exception {
    BmasterRepository mr = null;
    if (crList != null && crList.size() > 0) {
      Iterator<BlinkChildRepository> iter = crList.iterator();
      // keeps the repository of the last child in the set
      while (iter.hasNext()) {
        BlinkChildRepository lcr = (BlinkChildRepository) iter.next();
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
    // Unlike the condition overload, this one has no null-entry skip, ANY search, number check,
    // link handling or state column rejection.
    if (searchConditions == null || searchConditions.length == 0) {
      return null;
    }
    BtextSearchConfig textSearchConfig = new BtextSearchConfig();
    // Set AndOrInd
    if (isANDIndicator) {
      textSearchConfig.setAndOrInd(new Long(0));
    } else {
      textSearchConfig.setAndOrInd(new Long(1));
    }
    // Get search indicator information from master repository object
    HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
    Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj
        .getRepositoryFmtAttrMappingList().iterator();
    while (iter.hasNext()) {
      BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) iter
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
      SearchCriteria sCondition = searchConditions[i];
      // escape &amp; on SQL Server
      if (DataAccessHelper.isSQLServer && sCondition.getValue() != null) {
        // Values are cast to String, so a criterion holding any other value type fails here. The
        // criterion is changed in place.
        sCondition.setValue(((String) sCondition.getValue()).replaceAll(
            "&amp;", "&amp;amp;"));
      }
      // set related text search config attr
      textSearchConfigAttr = new BtextSearchConfigAttr();
      // check key
      if ((sCondition.getKey() == null || sCondition.getKey().length() == 0)) {
        // An empty key drops the criterion whatever its operator.
        continue;
      }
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
        BrepositoryFmtAttrMapping mapping = (BrepositoryFmtAttrMapping) formatAttrMappingMap
            .get(curFormatAttr.getFormatAttrId());
        if (mapping != null && mapping.getSearchableInd() != null
            && mapping.getSearchableInd().longValue() == 1) {
          // mapping has searchable ind
          setRelationalSearchTypeCode(textSearchConfigAttr, sCondition);
        } else {
          setTextSearchTypeCode(textSearchConfigAttr, sCondition);
        }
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
        // A null state column is accepted here and the attribute is still added.
        setItemStateSearchTypeCode(textSearchConfigAttr, sCondition);
        setItemStateSearchColumn(textSearchConfigAttr, sCondition);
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

}
