package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryDataFacade extends BaseFacade
{

  private SessionFactory factory;

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  /**
   * Builds the OR-chain condition that matches a code value and, recursively, every code whose
   * parent code is that value in the given code set. The result is an SQL fragment, not a full
   * query.
   */
  private String getCodeSetDetailChildrenForNoPathCodeSetOnPostgres(BcodeSet codeset, String value, Long formatAttrId,
                                                                    boolean useSnapshot) throws Exception
  {

    String subSearchStr = "";
    String fName;
    List<BcodeSetDetail> codeSetDetailList = new ArrayList<BcodeSetDetail>();

    // With a null or empty value, no condition is built for the value itself, so the result starts
    // with " OR " if any children are found.
    if (value != null && value.length() > 0)
    {

      value = XMLUtils.parseString(value);

      if (DataAccessHelper.isSQLServer)
      {
        // On SQL Server, each "&amp;" left after parsing is escaped once more, to "&amp;amp;".
        value = value.replaceAll("&amp;", "&amp;amp;");
      }

      // The column name is "F_" plus the attribute id, e.g. 42 gives F_42. formatAttrId must be
      // non-null whenever value is non-empty.
      fName = new StringBuilder("F_").append(formatAttrId.longValue()).toString();

      if (useSnapshot)
      {
        // Single quotes are doubled so the value stays inside the SQL literal, e.g. O'Neil gives
        // F_42 = 'O''Neil'.
        subSearchStr = new StringBuilder(fName).append(" = '").append(value.replace("'", "''")).append("'").toString();

      }
      else
      {
        // Two levels of quoting apply. Double quotes are doubled for the XQuery string, and single
        // quotes are doubled because the whole xmlexists argument is itself an SQL literal. For
        // example, a"b gives xmlexists('/Item[F_42/text() = "a""b"] ' PASSING BY REF ATTR_DATA).
        String xqueryValue = value.replace("\"", "\"\"").replace("'", "''");
        subSearchStr = new StringBuilder("xmlexists('/Item[").append(fName).append("/text() = \"").append(xqueryValue)
                      .append("\"] ' PASSING BY REF ").append("ATTR_DATA")
                      .append(")").toString();
      }
    }

    // Try and get the children of this code set data.
    StringBuffer sql = new StringBuffer("from ");
    sql.append(BcodeSetDetail.class.getSimpleName()).append(" as cd ");
    sql.append(" WHERE cd.bcodeSet");
    sql.append(".codeSetId");
    // The code set id is written straight into the HQL as an integer, while the parent code is
    // bound as a parameter.
    sql.append(new StringBuilder(" = ").append(codeset.getCodeSetId().intValue()).toString());
    sql.append(" AND ");
    sql.append("cd.parentCode");
    sql.append(" = :parentCode");

    { 
      CustomHibernateSession chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      Query query = session.createQuery(sql.toString());
      query.setParameter("parentCode", String.valueOf(value));

      codeSetDetailList = query.list();

      Iterator<BcodeSetDetail> iter = codeSetDetailList.iterator();

      while (iter.hasNext())
      {
        BcodeSetDetail csd = iter.next();
        // Each child adds " OR " plus its own subtree condition, so the string grows with the
        // depth and width of the code hierarchy.
        subSearchStr = new StringBuilder(subSearchStr).append(" OR ").append(
             getCodeSetDetailChildrenForNoPathCodeSetOnSQLServer(codeset, csd.getCode(), formatAttrId, useSnapshot))
                      .toString();

        // The length is checked after every append, so the method fails as soon as the running
        // total passes the configured limit rather than after the whole tree is built.
        if (subSearchStr.length() > DataAccessHelper.getMaxQueryLength())
        {
          Object[] vargs =
          {
          };
          throw new CatalogException("repositoryData.facade", "error.textSearchConfig.execute.NoPathQueryTooLong",
                                     vargs, null);
        }
      }
      
      // Errors while closing are ignored so that the condition already built is still returned.
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      }
      catch (Exception ex) {
      }  

    }

    return subSearchStr;
  }

  private String textSearchMarkup = null;

  private String textSearchMarkupStartTag = null;

  private String textSearchMarkupEndTag = null;

  /**
   * Read once when the facade is created; later changes to the database flag are not seen by this
   * instance.
   */
  private boolean isSQLServer = DataAccessHelper.isSQLServer();

  /**
   * Markup is never applied on SQL Server. Elsewhere it needs "text.search.markup" equal to "true"
   * (any case) and both tags non-empty after parsing.
   */
  private boolean doTextSearchMarkup() throws Exception
  {
    if (isSQLServer)
    {
      return false;
    }

    // The configuration is read only on the first call. A missing markup setting is stored as "",
    // so it is not looked up again and yields false.
    if (textSearchMarkup == null)
    {
      textSearchMarkup = envMgr.getConfig("text.search.markup");
      if (textSearchMarkup == null)
      {
        textSearchMarkup = "";
      }
      String startTag = envMgr.getConfig("text.search.markup.start.tag");
      textSearchMarkupStartTag = XMLUtils.parseString(startTag);
      String endTag = envMgr.getConfig("text.search.markup.end.tag");
      textSearchMarkupEndTag = XMLUtils.parseString(endTag);
    }

    if (textSearchMarkup.equalsIgnoreCase("true") && textSearchMarkupStartTag != null
          && textSearchMarkupStartTag.length() != 0 && textSearchMarkupEndTag != null
          && textSearchMarkupEndTag.length() != 0)
    {
      return true;
    }
    return false;
  }

  private ArrayList<BformatAttr> stateFormatAttrList = null;

  public ArrayList<BformatAttr> getItemStateFormatAttrList()
  {
    return getItemStateFormatAttrList(null);
  }

  /**
   * Synchronized, so only one caller builds the cache. Every later call returns that same mutable
   * list whatever session is passed, so labels stay in the first caller's locale, and changes made
   * by one caller are seen by all.
   */
  public synchronized ArrayList<BformatAttr> getItemStateFormatAttrList(Bsession mySession)
  {
    if (stateFormatAttrList != null)
      return stateFormatAttrList;

    stateFormatAttrList = new ArrayList<BformatAttr>();
    BformatAttr stateFormatAttr;
    // Keyed by display label, so the final list is sorted by label. Two entries with the same
    // label keep only the one put last.
    TreeMap<String, BformatAttr> fmtAttrHash = new TreeMap<String, BformatAttr>();

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-100));
    String attrHasErrorLabel =
          envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", mySession, "Has Error");
    stateFormatAttr.setName(attrHasErrorLabel);
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-117));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.overall.error", mySession,
                                                      "Overall Error"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    for (Integer validationLevel : EPIMConstants.getValidationRuleLevels())
    {
      if (validationLevel != null)
      {
        stateFormatAttr = new BformatAttr();
        // Levels 1 to 5 map to ids -141 to -145. Any other level reuses -141 under a different
        // label.
        switch (validationLevel.intValue())
        {
          case 1:
            stateFormatAttr.setFormatAttrId(new Long(-141));
            break;
          case 2:
            stateFormatAttr.setFormatAttrId(new Long(-142));
            break;
          case 3:
            stateFormatAttr.setFormatAttrId(new Long(-143));
            break;
          case 4:
            stateFormatAttr.setFormatAttrId(new Long(-144));
            break;
          case 5:
            stateFormatAttr.setFormatAttrId(new Long(-145));
            break;
          default:
            // fall back to the first level
            stateFormatAttr.setFormatAttrId(new Long(-141));
            break;
        }
        // The level label is built from the "Has Error" text, e.g. "Has Error" plus " " plus the
        // level string.
        String attrHasError1Label =
              attrHasErrorLabel + " " + EPIMConstants.getValidationRuleLevelStr(validationLevel.intValue(), null);
        stateFormatAttr.setName(attrHasError1Label);
        stateFormatAttr.setDataType("BIGINT");
        fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);
      }
    }

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-101));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.is.duplicate", mySession,
                                                      "Is Duplicate"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-119));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.is.global", mySession,
                                                      "Is Global"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-111));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.record.state", mySession,
                                                      "Record State"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-113));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.workflow.state", mySession,
                                                      "Workflow State"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-104));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.creation.date", mySession,
                                                      "Creation Date"));
    stateFormatAttr.setDataType("DATETIME");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-105));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.last.update.date", mySession,
                                                      "Last Update"));
    stateFormatAttr.setDataType("DATETIME");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-115));
    // This label and those built with getMessage below do not use the caller's session for
    // localization.
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.attr.last.update.date", null,
                                                      "Data Last Update"));
    stateFormatAttr.setDataType("DATETIME");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-102));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.message.id", mySession,
                                                      "Message ID"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-103));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.transaction.id", mySession,
                                                      "Transaction ID"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-109));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.external.session.info",
                                                      mySession, "External Session Info"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-106));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.id", mySession,
                                                      "Internal Record Id"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-107));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.creation.by", "Created By"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-108));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.last.update.by", "Last Update By"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-116));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.attr.last.update.by", "Data Last Update By"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-123));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.workflow.task", "Workflow Task"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-120));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.attr.modify.action", "Modify Action"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-121));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.state.last.update.message",
                                              "State Message Update"));
    stateFormatAttr.setDataType("VARCHAR");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-122));
    stateFormatAttr.setName(envMgr.getMessage("textSearchConfigAttrSelect.item.state.last.update.date",
                                              "State Date Update"));
    stateFormatAttr.setDataType("DATETIME");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    stateFormatAttr = new BformatAttr();
    stateFormatAttr.setFormatAttrId(new Long(-118));
    stateFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.validation.level.ind.state",
                                                      mySession, "Validation Level Ind"));
    stateFormatAttr.setDataType("BIGINT");
    fmtAttrHash.put(stateFormatAttr.getName(), stateFormatAttr);

    String sw = " - ";
    String suffix = new StringBuilder(sw).append(
          envMgr.getMessage("textSearchConfigAttrSelect.item.state.suffix", "Item State Field")).toString();
    // The suffix is added after sorting, so ordering follows the bare labels, e.g. "Has Error"
    // becomes "Has Error - Item State Field".
    for (BformatAttr fmtAttr : fmtAttrHash.values())
    {
      fmtAttr.setName(new StringBuilder(fmtAttr.getName()).append(suffix).toString());
      stateFormatAttrList.add(fmtAttr);
    }

    return stateFormatAttrList;
  }

}
