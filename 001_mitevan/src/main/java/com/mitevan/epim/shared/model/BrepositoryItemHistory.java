/*
 * Represents one row of B_REPOSITORY_ITEM_HISTORY: a snapshot of an item's attribute XML, plus who
 * changed it, how and when. It also holds the static JDBC queries that read, count, page and
 * delete those rows. Each public static finder builds SQL text with a private construct helper,
 * runs it on a connection from CustomDbConnection, and turns every result row into an instance
 * through createAndSetItemValues. The query text branches on DataAccessHelper's server flags and
 * index, so date literals, XML extraction and row limiting differ per database. Each finder
 * releases its result set, statement and connection in finally, ignoring close errors so the
 * original exception reaches the caller.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomAuditHistoryList;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomItemHistoryList;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemHistoryList;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.Session;

/**
 * Identity is repositoryItemHistoryId alone: keyEquals and hashCode compare nothing else. Two
 * instances that both have a null id therefore compare equal and hash alike, whatever their other
 * fields hold.
 */
public class BrepositoryItemHistory extends BaseValueObject
  implements Serializable
{
  /**
   * The ATTRIBUTE_ constants carry property names and the SQL_ATTRIBUTE_ constants carry column
   * names, so callers can refer to fields without literals. ENTITY_NAME equals the string that
   * getEntityName returns.
   */
  public static final String ENTITY_NAME = "BrepositoryItemHistory";
  public static final String ATTRIBUTE_repositoryItemHistoryId = "repositoryItemHistoryId";
  public static final String PRIMARY_KEY_COLUMN = "repositoryItemHistoryId";
  private Long repositoryItemHistoryId;
  public static final String ATTRIBUTE_attrData = "attrData";
  private String attrData;
  public static final String ATTRIBUTE_modificationDatetime = "modificationDatetime";
  private Timestamp modificationDatetime;
  public static final String ATTRIBUTE_modifiedBy = "modifiedBy";
  private Long modifiedBy;
  public static final String ATTRIBUTE_modifyAction = "modifyAction";
  private String modifyAction;
  public static final String ATTRIBUTE_itemId = "itemId";
  private Long itemId;
  public static final String ATTRIBUTE_reclock = "reclock";
  private Long reclock;
  public static final String ATTRIBUTE_userLogin = "userLogin";
  private String userLogin;
  public static final String ATTRIBUTE_recordState = "recordState";
  private Long recordState;
  public static final String ATTRIBUTE_productionState = "productionState";
  private Long productionState;
  public static final String ATTRIBUTE_workflowState = "workflowState";
  private Long workflowState;
  public static final String ATTRIBUTE_messageId = "messageId";
  private String messageId;
  public static final String ATTRIBUTE_transactionId = "transactionId";
  private String transactionId;
  public static final String ATTRIBUTE_stateUpdateTime = "stateUpdateTime";
  private Timestamp stateUpdateTime;
  public static final String ATTRIBUTE_stateUpdateMsg = "stateUpdateMsg";
  private String stateUpdateMsg;
  public static final String ATTRIBUTE_externalSessionInfo = "externalSessionInfo";
  public static final String SQL_ATTRIBUTE_externalSessionInfo = "EXTERNAL_SESSION_INFO";
  private String externalSessionInfo;
  public static final String ATTRIBUTE_entryDatetime = "entryDatetime";
  private Timestamp entryDatetime;
  public static final String ATTRIBUTE_stagingItemId = "stagingItemId";
  private Long stagingItemId;
  public static final String ATTRIBUTE_operationUser = "operationUser";
  private Long operationUser;
  public static final String ATTRIBUTE_operationJobId = "operationJobId";
  private Long operationJobId;
  public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";
  private Long validationLevelInd;
  public static final String ATTRIBUTE_securityContextValue = "securityContextValue";
  public static final String SQL_ATTRIBUTE_securityContextValue = "SECURITY_CONTEXT_VALUE";
  private Long securityContextValue;
  public static final String ATTRIBUTE_mergedIntoItemId = "mergedIntoItemId";
  public static final String SQL_ATTRIBUTE_mergedIntoItemId = "MERGED_INTO_ITEM_ID";
  private Long mergedIntoItemId;
  public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
  /**
   * When an instance is built from a query row, this holds a new BmasterRepository that carries
   * only the master repository id, not a fully loaded repository.
   */
  private BmasterRepository bmasterRepository;
  /**
   * Indexed by DataAccessHelper.getDatabaseServerIndex(), so the array needs one entry for every
   * index that method can return. Entry 0 converts the XML column with getCLOBVal; the other two
   * select ATTR_DATA as stored. All three keep the alias brih, which
   * constructSQLStatementForMostRecent depends on when it swaps the FROM clause.
   */
  private static final String[] SQL_QUERY_LIST = { "SELECT REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, brih.ATTR_DATA.getCLOBVal() as ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, USER_LOGIN, RECLOCK, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_REPOSITORY_ITEM_HISTORY brih", 
    "SELECT REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, USER_LOGIN, RECLOCK, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_REPOSITORY_ITEM_HISTORY brih", 
    "SELECT REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, USER_LOGIN, RECLOCK, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_REPOSITORY_ITEM_HISTORY brih" };

  private static final String SQL_MODDATETIME_QUERY = "SELECT MODIFICATION_DATETIME from B_REPOSITORY_ITEM_HISTORY brih";
  /**
   * Parallel to SQL_QUERY_LIST and indexed the same way, but selects only ATTR_DATA;
   * constructAttrDataSQLStatement uses it for getRepositoryItemHistoryAttrData.
   */
  private static final String[] SQL_ATTR_DATA_QUERY_LIST = { "SELECT  brih.ATTR_DATA.getCLOBVal() as ATTR_DATA  from B_REPOSITORY_ITEM_HISTORY brih", 
    "SELECT  ATTR_DATA  from B_REPOSITORY_ITEM_HISTORY brih", 
    "SELECT  ATTR_DATA  from B_REPOSITORY_ITEM_HISTORY brih" };

  private static final String SQL_COUNT = "SELECT COUNT(*) from B_REPOSITORY_ITEM_HISTORY ";
  /**
   * Shared configuration source, read for the audit max-days limit and for the flag that keeps
   * create entries during cleanup.
   */
  private static EnvironmentManager env = EnvironmentManager.getInstance();

  /**
   * Fills only the core audit columns; the id, the states, the message fields and the session
   * fields stay null until set or loaded.
   */
  public BrepositoryItemHistory(String attrData, Timestamp modificationDatetime, Long modifiedBy, String modifyAction, Long itemId, Long reclock, String userLogin, BmasterRepository bmasterRepository)
  {
    this.attrData = attrData;
    this.modificationDatetime = modificationDatetime;
    this.modifiedBy = modifiedBy;
    this.modifyAction = modifyAction;
    this.itemId = itemId;
    this.reclock = reclock;
    this.userLogin = userLogin;
    this.bmasterRepository = bmasterRepository;
  }

  /**
   * createAndSetItemValues uses this constructor and then assigns the fields directly.
   */
  public BrepositoryItemHistory()
  {
  }

  /**
   * Links the entry to a repository and leaves every other field null.
   */
  public BrepositoryItemHistory(BmasterRepository bmasterRepository)
  {
    this.bmasterRepository = bmasterRepository;
  }

  public Long getRepositoryItemHistoryId()
  {
    return this.repositoryItemHistoryId;
  }

  public void setRepositoryItemHistoryId(Long repositoryItemHistoryId)
  {
    this.repositoryItemHistoryId = repositoryItemHistoryId;
  }

  public String getAttrData()
  {
    return this.attrData;
  }

  public void setAttrData(String attrData)
  {
    this.attrData = attrData;
  }

  public Timestamp getModificationDatetime()
  {
    return this.modificationDatetime;
  }

  public void setModificationDatetime(Timestamp modificationDatetime)
  {
    this.modificationDatetime = modificationDatetime;
  }

  public Timestamp getEntryDatetime() {
    return this.entryDatetime;
  }

  public void setEntryDatetime(Timestamp dtime) {
    this.entryDatetime = dtime;
  }

  public Long getModifiedBy()
  {
    return this.modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy)
  {
    this.modifiedBy = modifiedBy;
  }

  public String getModifyAction()
  {
    return this.modifyAction;
  }

  public void setModifyAction(String modifyAction)
  {
    this.modifyAction = modifyAction;
  }

  public Long getItemId()
  {
    return this.itemId;
  }

  public void setItemId(Long itemId)
  {
    this.itemId = itemId;
  }

  public void setStagingItemId(Long id)
  {
    this.stagingItemId = id;
  }

  public Long getStagingItemId()
  {
    return this.stagingItemId;
  }

  public void setOperationUser(Long id)
  {
    this.operationUser = id;
  }

  public Long getOperationUser()
  {
    return this.operationUser;
  }

  public void setOperationJobId(Long id)
  {
    this.operationJobId = id;
  }

  public Long getOperationJobId()
  {
    return this.operationJobId;
  }

  public void setValidationLevelInd(Long id)
  {
    this.validationLevelInd = id;
  }

  public Long getValidationLevelInd()
  {
    return this.validationLevelInd;
  }

  public void setSecurityContextVAlue(Long id)
  {
    this.securityContextValue = id;
  }

  public Long getSecurityContextValue()
  {
    return this.securityContextValue;
  }

  public void setMergedIntoItemId(Long id)
  {
    this.mergedIntoItemId = id;
  }

  public Long getMergedIntoItemId()
  {
    return this.mergedIntoItemId;
  }

  public Long getReclock()
  {
    return this.reclock;
  }

  public void setReclock(Long reclock)
  {
    this.reclock = reclock;
  }

  public String getUserLogin()
  {
    return this.userLogin;
  }

  public void setUserLogin(String userLogin)
  {
    this.userLogin = userLogin;
  }

  public Long getRecordState()
  {
    return this.recordState;
  }

  public void setRecordState(Long state)
  {
    this.recordState = state;
  }

  public Long getProductionState()
  {
    return this.productionState;
  }

  public void setProductionState(Long state)
  {
    this.productionState = state;
  }

  public Long getWorkflowState()
  {
    return this.workflowState;
  }

  /**
   * Returns the uuid field inherited from BaseValueObject; nothing in this class assigns it.
   */
  public String getUUIDValue()
  {
    return this.uuid;
  }

  public void setWorkflowState(Long state)
  {
    this.workflowState = state;
  }

  public String getExternalSessionInfo()
  {
    return this.externalSessionInfo;
  }

  public void setExternalSessionInfo(String info)
  {
    this.externalSessionInfo = info;
  }

  public String getMessageId()
  {
    return this.messageId;
  }

  public void setMessageId(String id)
  {
    this.messageId = id;
  }

  public String getTransactionId() {
    return this.transactionId;
  }

  public void setTransactionId(String id) {
    this.transactionId = id;
  }

  public String getStateUpdateMsg() {
    return this.stateUpdateMsg;
  }

  public void setStateUpdateMsg(String msg) {
    this.stateUpdateMsg = msg;
  }

  public Timestamp getStateUpdateTime() {
    return this.stateUpdateTime;
  }

  public void setStateUpdateTime(Timestamp stateUpdateTime) {
    this.stateUpdateTime = stateUpdateTime;
  }

  public BmasterRepository getBmasterRepository()
  {
    return this.bmasterRepository;
  }

  public void setBmasterRepository(BmasterRepository bmasterRepository)
  {
    this.bmasterRepository = bmasterRepository;
  }

  /**
   * Prints only the key, so two instances with different contents but the same id produce the same
   * text.
   */
  public String toString() {
    return new ToStringBuilder(this).append("repositoryItemHistoryId", getRepositoryItemHistoryId())
      .toString();
  }

  public boolean keyEquals(Object other) {
    if (!(other instanceof BrepositoryItemHistory)) {
      return false;
    }
    BrepositoryItemHistory castOther = (BrepositoryItemHistory)other;
    return new EqualsBuilder().append(getRepositoryItemHistoryId(), 
      castOther.getRepositoryItemHistoryId()).isEquals();
  }

  public int hashCode() {
    return new HashCodeBuilder().append(getRepositoryItemHistoryId()).toHashCode();
  }

  public String getEntityName() {
    return "BrepositoryItemHistory";
  }

  /**
   * A null id is reported as key 0, so an instance that has not been loaded or assigned an id
   * returns 0.
   */
  public long getPrimaryKeyValue() {
    if (this.repositoryItemHistoryId != null) {
      return this.repositoryItemHistoryId.longValue();
    }
    return 0L;
  }

  public String getPrimaryKeyName() {
    return "repositoryItemHistoryId";
  }

  /**
   * Turns the camel-case key name into a column name. Each letter is upper-cased, and an
   * underscore goes before each capital after the first character; characters that are neither
   * lower nor upper case, such as digits, are dropped. Tracing repositoryItemHistoryId gives
   * REPOSITORY_ITEM_HISTORY_ID, the column the queries below filter on.
   */
  public String getSQLPrimaryKeyName() {
    String retString = "";
    String priKeyCol = "repositoryItemHistoryId";

    for (int index = 0; index < priKeyCol.length(); index++) {
      char chr = priKeyCol.charAt(index);

      Character c = new Character(chr);
      // The first character is upper-cased with no underscore, even when it is already a capital.
      if (index == 0) {
        retString = retString + c.toString().toUpperCase();
      } else if (Character.isLowerCase(chr)) {
        retString = retString + c.toString().toUpperCase();
      } else if (Character.isUpperCase(chr)) {
        retString = retString + "_" + c.toString().toUpperCase();
      }
    }
    return retString;
  }

  /**
   * Guards names that are pasted into SQL and XPath text. Only a letter or underscore followed by
   * letters, digits or underscores passes. F_12 is accepted, while F-12, a name with spaces or
   * quotes, or null raise IllegalArgumentException before any SQL runs.
   */
  private static String checkAttributeName(String name)
  {
    if ((name == null) || (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))) {
      throw new IllegalArgumentException("Invalid attribute name: " + name);
    }
    return name;
  }

  /**
   * Counts the history rows of one item in one repository. Both ids must be non-null;
   * getRepositoryItemHistoryCount checks this before calling.
   */
  private static String constructCountSQLStatement(Long repositoryId, int repositoryType, Long itemId)
    throws Exception
  {
    String sql = "SELECT COUNT(*) from B_REPOSITORY_ITEM_HISTORY ";

    sql = sql + " WHERE ITEM_ID = " + itemId.longValue() + " AND ";
    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();

    return sql;
  }

  /**
   * The first argument is compared with REPOSITORY_ITEM_HISTORY_ID, the key of the history row,
   * not with ITEM_ID. A null masterRepositoryId drops the repository filter, which
   * getRepositoryItemHistoryListForEventHistory relies on.
   */
  private static String constructSQLStatement(Long itemId, Long masterRepositoryId)
    throws Exception
  {
    String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];

    sql = sql + " WHERE REPOSITORY_ITEM_HISTORY_ID = " + itemId.longValue();
    if (masterRepositoryId != null) {
      sql = sql + " AND MASTER_REPOSITORY_ID = " + masterRepositoryId.longValue();
    }
    return sql;
  }

  /**
   * Selects every history row of the item whose action is the literal create, including ATTR_DATA
   * through the query list entry for the current server.
   */
  private static String constructCreatedItemSQLStatement(Long itemId)
    throws Exception
  {
    String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];

    sql = sql + " WHERE ITEM_ID = " + itemId.longValue();
    sql = sql + " and MODIFY_ACTION = '" + "create" + "'";
    return sql;
  }

  /**
   * Keyed on REPOSITORY_ITEM_HISTORY_ID, so the argument is a history id and the query matches at
   * most one row.
   */
  private static String constructModificationDatetimeSQLStatement(Long itemId) throws Exception {
    String sql = "SELECT MODIFICATION_DATETIME from B_REPOSITORY_ITEM_HISTORY brih";

    sql = sql + " WHERE REPOSITORY_ITEM_HISTORY_ID = " + itemId.longValue();
    return sql;
  }

  /**
   * Uses the ATTR_DATA-only query for the current server index and filters by history id.
   */
  private static String constructAttrDataSQLStatement(Long itemId) throws Exception {
    String sql = SQL_ATTR_DATA_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];

    sql = sql + " WHERE REPOSITORY_ITEM_HISTORY_ID = " + itemId.longValue();
    return sql;
  }

  /**
   * Builds a COUNT query for getCountOfRepositoryItemHistoryListByDate. It applies the repository,
   * user, action, date and XML search filters in the same form as constructWhereClause.
   */
  private static String constructCountOfSQLStatement(Long repositoryId, int repositoryType, Date startTime, Date endTime, Long userId, String modifyAction, ArrayList<SearchCriteria> searchCriteriaList)
    throws Exception
  {
    String sql = "SELECT COUNT(*) from B_REPOSITORY_ITEM_HISTORY ";
    sql = sql + " WHERE ";

    // An end time at exactly midnight (hour of day and minute both 0) is read as a whole-day bound
    // and moved to the end of that day by DateUtility.setTimeToEndOfDay. An end date of day D then
    // still counts rows changed during D. An end time with any hour or minute set is kept as
    // given.
    Calendar tempEndTime = Calendar.getInstance();
    if (endTime != null) {
      tempEndTime.setTime(endTime);
      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((endTimeHours == 0) && (endTimeMinutes == 0)) {
        endTime = DateUtility.setTimeToEndOfDay(endTime);
      }
    }

    // repositoryId must be non-null; the only caller returns early on null before this point.
    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();

    // A null, zero or negative user id adds no MODIFIED_BY filter.
    if ((userId != null) && (userId.intValue() > 0)) {
      sql = sql + " AND MODIFIED_BY = " + userId.longValue();
    }

    // Single quotes are doubled so the action text stays inside its SQL string literal. An empty
    // string, like null, adds no filter.
    if ((modifyAction != null) && (modifyAction.length() != 0)) {
      sql = sql + " AND MODIFY_ACTION = '" + modifyAction.replace("'", "''") + "'";
    }
    // Date bounds: both present gives a closed range, one present gives a one-sided bound, and
    // neither gives none. SQL Server parses the literal with CONVERT and DateUtility's format
    // code. Other servers use to_date with the day-month-year mask that formatDateValue's
    // dd-MMM-yyyy output follows.
    if ((startTime != null) && (endTime != null)) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND (MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ") and MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + "))";
      else {
        sql = sql + " AND (MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + " and " + "MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + ")";
      }
    }
    else if (startTime != null) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " AND MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }
    else if (endTime != null) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " AND MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }

    // Each criterion adds an XML predicate on ATTR_DATA under /Item/<key>. The key passes
    // checkAttributeName first because it is pasted into the XPath without quotes.
    if ((searchCriteriaList != null) && (searchCriteriaList.size() > 0)) {
      Iterator iter = searchCriteriaList.iterator();

      while (iter.hasNext()) {
        SearchCriteria sc = (SearchCriteria)iter.next();
        String key = checkAttributeName(sc.getKey());
        String value = (String)sc.getValue();
        sql = sql + " AND (ATTR_DATA.";
        // Operator string 0 is a case-insensitive substring test. The XPath lower-cases the node
        // text and the value is lower-cased here; double quotes are doubled for the XPath literal
        // and single quotes for the SQL literal. For example, key F_7 with value Red becomes
        // exist('/Item/F_7/text()[contains(lower-case(.),"red")]')=1.
        if (String.valueOf(0).equals(sc.getOperator())) {
          sql = sql + "exist('/Item/" + key + "/text()[contains(lower-case(.),\"" + value.toLowerCase().replace("\"", "\"\"").replace("'", "''") + "\")]" + "')=1)";
        } else {
          if (!String.valueOf(1).equals(sc.getOperator()))
            continue;
          // Operator string 1 compares the first /Item/<key> node, read as varchar(max), with the
          // lower-cased value, so the stored text matches only when it is itself in lower case.
          sql = sql + "value('(/Item/" + key + ")[1]', 'varchar(max)')=" + "'" + value.toLowerCase().replace("'", "''") + "'" + ")";
        }
      }

    }

    return sql;
  }

  /**
   * COUNT companion of the five-argument constructSQLStatement. It is the count query handed to
   * the epim_page_rs procedure and applies the repository, max-days and modifier filters plus a
   * closed date range.
   */
  private static String constructCountSQLStatement(Long repositoryId, int repositoryType, Date startTime, Date endTime, Long modifiedBy)
    throws Exception
  {
    String sql = "SELECT COUNT(*) from B_REPOSITORY_ITEM_HISTORY ";
    sql = sql + " WHERE ";

    // When epim.audit.properties.max.days is set, a row counts only if its modification time plus
    // that many days and one hour is still after the database clock. With value 30, a row changed
    // 30 days and 2 hours ago is left out, while one changed 29 days ago is counted. The value is
    // pasted into the interval literal as text.
    String maxDays = env.getConfigProperty("epim.audit.properties.max.days");

    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();
    if (maxDays != null) {
      sql = sql + " AND (MODIFICATION_DATETIME + TO_DSINTERVAL('" + maxDays + " 1:00:00')" + " > sysdate" + ")";
    }
    // Any non-null modifier, including 0, adds a filter here. This differs from the list queries,
    // which ignore ids that are not positive.
    if (modifiedBy != null) {
      sql = sql + " AND (MODIFIED_BY = " + modifiedBy.intValue() + ")";
    }
    if ((startTime != null) && (endTime != null))
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND (MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ") and MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + "))";
      else
        sql = sql + " AND (MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + " and " + "MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + ")";
    return sql;
  }

  /**
   * Renders a date as a quoted SQL literal in the pattern that the surrounding CONVERT or to_date
   * call expects: yyyy-MM-dd HH:mm:ss under SQL Server, dd-MMM-yyyy HH:mm:ss otherwise. In the
   * second pattern the month abbreviation follows the JVM default locale. A null date yields the
   * bare word NULL, and a formatting exception is swallowed and also yields NULL.
   */
  public static String formatDateValue(Date dateValue)
    throws Exception
  {
    String retValue = "NULL";

    SimpleDateFormat dateFormatter = null;
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // threads.
    if (DataAccessHelper.isSQLServer)
      dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    else {
      dateFormatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    }
    try
    {
      if (dateValue != null) {
        retValue = "'" + dateFormatter.format(dateValue).trim() + "'";
      }
    }
    catch (Exception exception)
    {
    }

    return retValue;
  }

  /**
   * Lists full rows, including ATTR_DATA, for one repository, optionally narrowed to an item, an
   * exact USER_LOGIN and a date range. Only the case where both start and end are present adds a
   * date filter, so a lone start or end time is ignored here.
   */
  private static String constructSQLStatement(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, String userLogin)
    throws Exception
  {
    String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
    sql = sql + " WHERE ";

    Calendar tempEndTime = Calendar.getInstance();
    if (endTime != null) {
      tempEndTime.setTime(endTime);
      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((endTimeHours == 0) && (endTimeMinutes == 0)) {
        endTime = DateUtility.setTimeToEndOfDay(endTime);
      }
    }

    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();

    if (itemId != null) {
      sql = sql + " AND ITEM_ID = " + itemId.longValue();
    }
    // An empty login, like null, means any user; quotes in the login are doubled for the SQL
    // literal.
    if ((userLogin != null) && (!userLogin.equals(""))) {
      sql = sql + " AND USER_LOGIN = '" + userLogin.replace("'", "''") + "'";
    }
    if ((startTime != null) && (endTime != null)) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND (MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ") and MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + "))";
      else
        sql = sql + " AND (MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + " and " + "MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + ")";
    }
    // Newest history id first, with MODIFICATION_DATETIME as the secondary key.
    sql = sql + " ORDER BY REPOSITORY_ITEM_HISTORY_ID desc, MODIFICATION_DATETIME asc";

    return sql;
  }

  /**
   * Builds a one-row query for the highest history id of an item by rewriting the server's base
   * query. On SQL Server it adds top 1 after the first SELECT and replaces the FROM clause with an
   * ordered one. On other servers it replaces the FROM clause with a rownum-numbered subquery
   * named brih, filtered to r = 1, which keeps the alias that brih.ATTR_DATA in the select list
   * refers to.
   */
  private static String constructSQLStatementForMostRecent(Long itemId)
    throws Exception
  {
    String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
    String fromClause = "";

    if (DataAccessHelper.isSQLServer) {
      // replaceFirst takes a regular expression; these patterns contain no special characters, so
      // they match literally.
      sql = sql.replaceFirst("SELECT ", "SELECT top 1 ");
      fromClause = " FROM B_REPOSITORY_ITEM_HISTORY WHERE ITEM_ID = " + itemId.longValue();
      fromClause = fromClause + " order by repository_item_history_id desc";

      sql = sql.replaceFirst(" from B_REPOSITORY_ITEM_HISTORY brih", fromClause);
    } else {
      // The innermost select sorts before rownum is assigned in the middle layer, so r = 1 is the
      // highest id. Using rownum in the same select as ORDER BY would number the rows before
      // sorting them.
      fromClause = " FROM (SELECT rownum r, a.* from (select * from B_REPOSITORY_ITEM_HISTORY WHERE ";
      fromClause = fromClause + "ITEM_ID = " + itemId.longValue() + " order by repository_item_history_id desc" + ") a ";
      fromClause = fromClause + ") brih where r = 1";

      sql = sql.replaceFirst(" from B_REPOSITORY_ITEM_HISTORY brih", fromClause);
    }
    return sql;
  }

  /**
   * Second phase of paged retrieval. Given the history ids of one page, it selects their audit
   * columns without ATTR_DATA, plus one extracted XML value per primary key attribute, the
   * selected attribute and each search key. Each extra column is aliased by its element name so
   * the caller can read it by that name. itemIdList must be non-empty, because an empty IN list is
   * not valid SQL; the only caller checks this.
   */
  private static String constructSQLstmtForItemIdList(HashMap<String, String> priKeyAttrs, String selectedAttrViewName, ArrayList<Long> itemIdList, String sortClause, ArrayList<SearchCriteria> searchCriteriaList)
    throws Exception
  {
    String sql = "SELECT REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, USER_LOGIN, RECLOCK, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID ";

    if ((priKeyAttrs != null) && (priKeyAttrs.size() > 0)) {
      Iterator iter = priKeyAttrs.keySet().iterator();
      while (iter.hasNext()) {
        String fName = (String)iter.next();
        // SQL Server reads the element text with ATTR_DATA.query('data(...)'), other servers with
        // extractValue. The alias is the map key, of the form F_<number> as built by
        // retrievePriKeyAttrs, and getRepositoryItemHistoryListPagedByDate reads it back.
        if (DataAccessHelper.isSQLServer)
          sql = sql + ", ATTR_DATA.query('data(Item/" + fName + ")')";
        else {
          sql = sql + ", extractValue(attr_data, '/Item/" + fName + "')";
        }
        sql = sql + " as " + fName;
      }

    }

    // The selected attribute name is checked before it is used both inside the XPath and as a
    // column alias.
    if ((selectedAttrViewName != null) && (selectedAttrViewName.length() > 0)) {
      checkAttributeName(selectedAttrViewName);
      if (DataAccessHelper.isSQLServer)
        sql = sql + ", ATTR_DATA.query('data(Item/" + selectedAttrViewName + ")')";
      else {
        sql = sql + ", extractValue(attr_data, '/Item/" + selectedAttrViewName + "')";
      }
      sql = sql + " as " + selectedAttrViewName;
    }

    // Search keys are always extracted with ATTR_DATA.query, whichever server is in use, and
    // aliased by the key.
    if ((searchCriteriaList != null) && (searchCriteriaList.size() > 0)) {
      Iterator iter = searchCriteriaList.iterator();
      while (iter.hasNext()) {
        SearchCriteria sc = (SearchCriteria)iter.next();
        String key = checkAttributeName(sc.getKey());
        sql = sql + ", ATTR_DATA.query('data(Item/" + key + ")') as " + key;
      }

    }

    // Ids are written as numbers separated by commas; for ids 5, 9 and 12 the clause reads
    // REPOSITORY_ITEM_HISTORY_ID in (5, 9, 12). The caller passes an empty sort clause, so the
    // database chooses the row order here and the caller restores it afterwards from the id list.
    sql = sql + " from B_REPOSITORY_ITEM_HISTORY WHERE REPOSITORY_ITEM_HISTORY_ID in (";
    Iterator iter = itemIdList.iterator();
    boolean first = true;
    while (iter.hasNext()) {
      Long itemId = (Long)iter.next();
      if (first)
        first = false;
      else {
        sql = sql + ", ";
      }
      sql = sql + itemId.longValue();
    }
    sql = sql + ") " + sortClause;
    return sql;
  }

  /**
   * Builds the list query for the attribute-value form of getRepositoryItemHistoryListByDate. It
   * selects the audit columns without ATTR_DATA, plus one column F_<attrId> per selected attribute
   * id holding that element's text. It then applies the repository, item, user, session and date
   * filters and an ordering.
   */
  private static String constructSQLStatement(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, ArrayList<Long> selectedAttrIdList, ArrayList<SortCriteria> sortCriteriaList, String externalSessionInfo)
    throws Exception
  {
    String sql = "SELECT REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, USER_LOGIN, RECLOCK, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID ";

    if ((selectedAttrIdList != null) && (selectedAttrIdList.size() > 0)) {
      Iterator iterator = selectedAttrIdList.iterator();
      while (iterator.hasNext()) {
        Long atrrId = (Long)iterator.next();
        String atrrViewName = "F_" + atrrId;
        if (DataAccessHelper.isSQLServer) {
          sql = sql + ", ATTR_DATA.query('data(Item/" + atrrViewName + ")')";
        }
        else if (DataAccessHelper.isPostgreSQL) {
          // On PostgreSQL the element's text nodes come from the xpath array through unnest.
          sql = sql + ", unnest (xpath('/Item/" + atrrViewName + "/text()', attr_data)::varchar[])";
        } else {
          sql = sql + ", extractValue(attr_data, '/Item/" + atrrViewName + "')";
        }
        sql = sql + " as " + atrrViewName;
      }

    }

    sql = sql + " from B_REPOSITORY_ITEM_HISTORY brih WHERE ";

    Calendar tempEndTime = Calendar.getInstance();
    if (endTime != null) {
      tempEndTime.setTime(endTime);
      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((endTimeHours == 0) && (endTimeMinutes == 0)) {
        endTime = DateUtility.setTimeToEndOfDay(endTime);
      }
    }

    // repositoryId must be non-null; the caller returns early when it is null.
    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();
    // Only a positive item id narrows the list to one item; null or 0 lists the whole repository.
    if ((itemId != null) && (itemId.longValue() > 0L)) {
      sql = sql + " AND ITEM_ID = " + itemId.longValue();
    }
    if ((userId != null) && (userId.intValue() > 0)) {
      sql = sql + " AND MODIFIED_BY = " + userId.longValue();
    }

    // Exact match on EXTERNAL_SESSION_INFO with quotes doubled; an empty or null value adds
    // nothing.
    if ((externalSessionInfo != null) && (externalSessionInfo.length() > 0)) {
      sql = sql + " AND EXTERNAL_SESSION_INFO = '" + externalSessionInfo.replace("'", "''") + "'";
    }

    if ((startTime != null) && (endTime != null)) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND (MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ") and MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + "))";
      else
        sql = sql + " AND (MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + " and " + "MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + ")";
    }
    else if (startTime != null) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " AND MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }
    else if (endTime != null) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " AND MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }
    // With no sort criteria, the newest modification comes first and the id orders entries that
    // share a timestamp. Otherwise constructOrderBy is called with no primary key map, so a pkCol1
    // sort key must not reach this path.
    if ((sortCriteriaList == null) || (sortCriteriaList.size() == 0))
      sql = sql + " ORDER BY MODIFICATION_DATETIME desc,REPOSITORY_ITEM_HISTORY_ID desc";
    else {
      sql = sql + constructOrderBy(sortCriteriaList, null);
    }

    return sql;
  }

  /**
   * Builds only the WHERE clause, starting with WHERE, for deleteEfficiently; the caller supplies
   * the table and key column.
   */
  private static String constructDeleteSQLStatement(Date expirationDate) throws Exception {
    boolean keepOriginal = true;
    // cleanup.item.history.keep.original.created defaults to true when unset. When it is set, new
    // Boolean gives true only for the text true in any letter case, so a value such as yes turns
    // the keeping off.
    String keepOriginalStr = env.getConfig("cleanup.item.history.keep.original.created");

    if (keepOriginalStr != null) {
      try {
        Boolean ko = new Boolean(keepOriginalStr.trim());
        keepOriginal = ko.booleanValue();
      }
      catch (Exception e) {
      }
    }
    String sql = " WHERE ";
    boolean needAnd = false;

    // Keeping originals excludes the create entries, so an item's first snapshot survives cleanup
    // and getCreatedItem can still find it.
    if (keepOriginal) {
      sql = sql + "MODIFY_ACTION <> '" + "create" + "' ";
      needAnd = true;
    }

    // deleteExpiredRepositoryItemHistory returns early on a null date, so this bound is added
    // whenever that method reaches here. Rows modified at or before the expiration date qualify.
    if ((expirationDate != null) && (expirationDate != null)) {
      if (needAnd) {
        sql = sql + " AND ";
      }
      if (DataAccessHelper.isSQLServer)
        sql = sql + " MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " MODIFICATION_DATETIME <= to_date(" + formatDateValue(expirationDate) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }

    return sql;
  }

  /**
   * Builds the filter text, without the WHERE keyword, that retrieveItemIdList appends after its
   * own where. It applies the repository, optional item, user, action, date range and XML search
   * filters in the same way as constructCountOfSQLStatement.
   */
  private static String constructWhereClause(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, String modifyAction, String selectedAttrViewName, ArrayList<SearchCriteria> searchCriteriaList)
    throws Exception
  {
    String sql = "";
    Calendar tempEndTime = Calendar.getInstance();
    if (endTime != null) {
      tempEndTime.setTime(endTime);
      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((endTimeHours == 0) && (endTimeMinutes == 0)) {
        endTime = DateUtility.setTimeToEndOfDay(endTime);
      }

    }

    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();
    // Any non-null item id, including 0, adds a filter here, unlike the nine-argument list query.
    if (itemId != null) {
      sql = sql + " AND ITEM_ID = " + itemId.longValue();
    }
    if ((userId != null) && (userId.intValue() > 0)) {
      sql = sql + " AND MODIFIED_BY = " + userId.longValue();
    }
    if ((modifyAction != null) && (modifyAction.length() != 0)) {
      sql = sql + " AND MODIFY_ACTION = '" + modifyAction.replace("'", "''") + "'";
    }

    if ((startTime != null) && (endTime != null)) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND (MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ") and MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + "))";
      else
        sql = sql + " AND (MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + " and " + "MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + ")";
    }
    else if (startTime != null) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " AND MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }
    else if (endTime != null) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
      else {
        sql = sql + " AND MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
    }

    // This search loop matches the one in constructCountOfSQLStatement. Changing one without the
    // other makes the reported totals and the page contents disagree.
    if ((searchCriteriaList != null) && (searchCriteriaList.size() > 0)) {
      Iterator iter = searchCriteriaList.iterator();

      while (iter.hasNext()) {
        SearchCriteria sc = (SearchCriteria)iter.next();
        String key = checkAttributeName(sc.getKey());
        String value = (String)sc.getValue();
        sql = sql + " AND (ATTR_DATA.";
        if (String.valueOf(0).equals(sc.getOperator())) {
          sql = sql + "exist('/Item/" + key + "/text()[contains(lower-case(.),\"" + value.toLowerCase().replace("\"", "\"\"").replace("'", "''") + "\")]" + "')=1)";
        } else {
          if (!String.valueOf(1).equals(sc.getOperator()))
            continue;
          sql = sql + "value('(/Item/" + key + ")[1]', 'varchar(max)')=" + "'" + value.toLowerCase().replace("'", "''") + "'" + ")";
        }
      }

    }

    return sql;
  }

  /**
   * Turns sort criteria into an ORDER BY clause. The keys compared without regard to case are
   * modificationDatetime, modifiedBy (which sorts by USER_LOGIN text, not the numeric
   * MODIFIED_BY), modifyAction and pkCol1. REPOSITORY_ITEM_HISTORY_ID is appended last so that
   * rows with equal sort values keep a fixed order across pages. retrieveItemIdList also relies on
   * that column being in the clause.
   */
  private static String constructOrderBy(ArrayList<SortCriteria> sortCriteriaList, HashMap<String, String> priKeyAttrs)
    throws Exception
  {
    String stmt = "";
    // No criteria means sorting by id ascending alone.
    if ((sortCriteriaList == null) || (sortCriteriaList.size() == 0)) {
      stmt = stmt + " ORDER BY REPOSITORY_ITEM_HISTORY_ID";
    }
    else
    {
      stmt = " ORDER BY ";
      boolean first = true;
      Iterator iter = sortCriteriaList.iterator();
      while (iter.hasNext()) {
        SortCriteria sc = (SortCriteria)iter.next();
        boolean addAscOrDesc = true;
        if (first)
          first = false;
        else {
          stmt = stmt + ", ";
        }

        if (sc.getSortKey().equalsIgnoreCase("modificationDatetime")) {
          stmt = stmt + " MODIFICATION_DATETIME ";
        }
        else if (sc.getSortKey().equalsIgnoreCase("modifiedBy")) {
          stmt = stmt + " USER_LOGIN";
        }
        else if (sc.getSortKey().equalsIgnoreCase("modifyAction")) {
          stmt = stmt + " MODIFY_ACTION";
        }
        else if (sc.getSortKey().equalsIgnoreCase("pkCol1")) {
          // pkCol1 expands into every primary key column alias, in retrievePriKeyAttrs order, each
          // with the criterion's direction. For keys F_3 and F_8 sorted descending it adds F_3
          // desc, F_8 desc. priKeyAttrs must be non-null on this branch.
          addAscOrDesc = false;
          String ascOrDesc = " asc";
          if (!sc.getAscendingOrder()) {
            ascOrDesc = " desc";
          }
          boolean firstPK = true;
          Iterator iter2 = priKeyAttrs.keySet().iterator();
          while (iter2.hasNext()) {
            String key = (String)iter2.next();
            if (firstPK)
              firstPK = false;
            else {
              stmt = stmt + ", ";
            }
            stmt = stmt + " " + key + ascOrDesc;
          }
        }

        if (!addAscOrDesc) continue;
        if (sc.getAscendingOrder())
          stmt = stmt + " asc";
        else {
          stmt = stmt + " desc";
        }
      }

      // Example: modificationDatetime descending then modifyAction ascending yields ORDER BY
      // MODIFICATION_DATETIME  desc,  MODIFY_ACTION asc, REPOSITORY_ITEM_HISTORY_ID.
      stmt = stmt + ", REPOSITORY_ITEM_HISTORY_ID";
    }
    return stmt;
  }

  /**
   * Full-row query with ATTR_DATA for the paging procedure. It applies the same repository,
   * max-days, modifier and closed date-range filters as the five-argument count query, moves a
   * midnight end time to the end of its day, and orders the newest id first.
   */
  private static String constructSQLStatement(Long repositoryId, int repositoryType, Date startTime, Date endTime, Long modifiedBy)
    throws Exception
  {
    String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
    sql = sql + " WHERE ";

    String maxDays = env.getConfigProperty("epim.audit.properties.max.days");

    Calendar tempEndTime = Calendar.getInstance();
    if (endTime != null) {
      tempEndTime.setTime(endTime);
      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((endTimeHours == 0) && (endTimeMinutes == 0)) {
        endTime = DateUtility.setTimeToEndOfDay(endTime);
      }
    }
    sql = sql + "MASTER_REPOSITORY_ID = " + repositoryId.longValue();
    if (maxDays != null) {
      sql = sql + " AND (MODIFICATION_DATETIME + TO_DSINTERVAL('" + maxDays + " 1:00:00')" + " > sysdate" + ")";
    }
    if (modifiedBy != null) {
      sql = sql + " AND (MODIFIED_BY = " + modifiedBy.intValue() + ")";
    }
    if ((startTime != null) && (endTime != null)) {
      if (DataAccessHelper.isSQLServer)
        sql = sql + " AND (MODIFICATION_DATETIME >= CONVERT(datetime, " + formatDateValue(startTime) + ", " + DateUtility.getInputTimestampFormatCode() + ") and MODIFICATION_DATETIME <= CONVERT(datetime, " + formatDateValue(endTime) + ", " + DateUtility.getInputTimestampFormatCode() + "))";
      else
        sql = sql + " AND (MODIFICATION_DATETIME >= to_date(" + formatDateValue(startTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + " and " + "MODIFICATION_DATETIME <= to_date(" + formatDateValue(endTime) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")" + ")";
    }
    sql = sql + " ORDER BY REPOSITORY_ITEM_HISTORY_ID desc, MODIFICATION_DATETIME asc";

    return sql;
  }

  /**
   * First phase of paged retrieval: returns the history ids of rows startRow to endRow (1-based,
   * inclusive) of the filtered, sorted set. For startRow 21 and endRow 40 it yields up to 20 ids
   * in sort order. Only REPOSITORY_ITEM_HISTORY_ID is read, and this ranking query never selects
   * ATTR_DATA.
   */
  private static ArrayList<Long> retrieveItemIdList(String viewName, int startRow, int endRow, String whereClause, String sortClause, Connection conn, HashMap<String, String> priKeyAttrs)
    throws Exception
  {
    PreparedStatement pst = null;
    ResultSet rs = null;
    String query = null;
    if (DataAccessHelper.isSQLServer) {
      // The sort clause is reused in three ways. Stripped of asc and desc it becomes the OVER
      // clause, and without ORDER BY it becomes the outer column list. Because constructOrderBy
      // always ends with REPOSITORY_ITEM_HISTORY_ID, that column is present in every output row.
      // For ORDER BY MODIFICATION_DATETIME desc, REPOSITORY_ITEM_HISTORY_ID the column list
      // becomes MODIFICATION_DATETIME , REPOSITORY_ITEM_HISTORY_ID.
      String rowNumClause = sortClause.replaceAll("asc", "");
      rowNumClause = rowNumClause.replaceAll("desc", "");
      String selectColClause = rowNumClause.toUpperCase().replaceAll("ORDER BY", "");
      String subSelectColClause = selectColClause;
      // In the innermost select, each primary key alias F_<id> in the column list is replaced by a
      // cast of its XML value to varchar under the same alias. The outer layers can then sort and
      // number the rows by it.
      Iterator iter = priKeyAttrs.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String)iter.next();
        subSelectColClause = subSelectColClause.replaceAll(key, "cast(ATTR_DATA.query('data(Item/" + key + ")') as varchar) as " + key);
      }

      // Shape: select * from (select top endRow row_number() over (order) as row, cols from
      // (select inner cols from view where filter) sub order) as temptable where row >= startRow
      // order. The top limit trims the upper end and the row filter trims the lower end.
      query = "select * from ";
      query = query + "(select top " + endRow + " row_number() over (";
      query = query + rowNumClause + ") as row, ";
      query = query + selectColClause + " from (select " + subSelectColClause;
      query = query + " from " + viewName + " where ";
      if ((whereClause != null) && (whereClause.length() != 0)) {
        query = query + " " + whereClause;
      }
      query = query + ") sub ";
      if ((sortClause != null) && (sortClause.length() != 0)) {
        query = query + sortClause;
      }
      // The sort clause is appended again at the end so the final rows come out in the requested
      // order.
      query = query + " ) as temptable where row >= " + startRow + sortClause;

      pst = conn.prepareStatement(query);
    } else {
      // Rownum is assigned in the middle layer after the inner sort and capped with rownum <=
      // endRow; the outer layer then drops rows below startRow. Here the bounds are bound
      // parameters, while the SQL Server branch writes them into the text.
      query = "select a.repository_item_history_id from (select repository_item_history_id, ";
      query = query + "rownum r from ( select repository_item_history_id from " + viewName;
      query = query + " where ";
      if ((whereClause != null) && (whereClause.length() != 0)) {
        query = query + " " + whereClause;
      }
      if ((sortClause != null) && (sortClause.length() != 0)) {
        query = query + sortClause;
      }
      query = query + " ) where rownum <= ? ) a where a.r >= ?";
      pst = conn.prepareStatement(query);
      pst.setInt(1, endRow);
      pst.setInt(2, startRow);
    }
    rs = pst.executeQuery();
    ArrayList itemIdList = new ArrayList();

    // Ids are collected in the order the database returns them, which is the requested sort order.
    while (rs.next()) {
      itemIdList.add(new Long(rs.getLong("REPOSITORY_ITEM_HISTORY_ID")));
    }
    rs.close();
    pst.close();
    return itemIdList;
  }

  /**
   * Returns how many history rows an item has in a repository. A null repository or item id
   * returns 0 without touching the database.
   */
  public static int getRepositoryItemHistoryCount(Bsession bsession, Session session, Long repositoryId, int repositoryType, Long repositoryItemId)
    throws Exception
  {
    int count = 0;
    if ((repositoryId == null) || (repositoryItemId == null)) {
      return count;
    }
    String sql = constructCountSQLStatement(repositoryId, repositoryType, repositoryItemId);

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();
      // COUNT(*) returns exactly one row, so the first row is read without checking the result of
      // next.
      rs.next();
      count = rs.getInt(1);
    }
    catch (Exception e) {
      // Rethrows unchanged. The finally block still closes the result set, the statement and the
      // connection, ignoring errors from those closes so they never replace the original
      // exception.
      throw e;
    }
    finally
    {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    return count;
  }

  /**
   * Loads one history row, including ATTR_DATA, by its history id, optionally limited to a
   * repository. Returns null for a null id or when no row matches.
   */
  public static BrepositoryItemHistory getRepositoryItemHistory(Bsession bsession, Session session, Long itemId, Long masterRepositoryId)
    throws Exception
  {
    BrepositoryItemHistory item = null;
    if (itemId == null) {
      return item;
    }
    String sql = constructSQLStatement(itemId, masterRepositoryId);
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);
      // The statement text is logged at FINE before it runs.
      EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.FINE, "getRepositoryItemHistory: sql = " + sql);
      rs = st.executeQuery();

      // If several rows match, the last one read is the one returned.
      while (rs.next())
        item = createAndSetItemValues(rs, true);
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    // A miss is logged at SEVERE with the requested id, after the connection has been released.
    if (item == null)
      EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.SEVERE, "getRepositoryItemHistory: HISTORY ITEM NOT FOUND " + itemId.longValue());
    return item;
  }

  /**
   * Returns the entry recorded with action create for the item, with ATTR_DATA, or null if there
   * is none. If more than one exists, the one the database returns last is kept.
   */
  public static BrepositoryItemHistory getCreatedItem(Bsession bsession, Session session, Long itemId) throws Exception
  {
    BrepositoryItemHistory item = null;
    if (itemId == null) {
      return item;
    }
    String sql = constructCreatedItemSQLStatement(itemId);

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();

      while (rs.next()) {
        item = createAndSetItemValues(rs, true);
      }
      return item;
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Reads MODIFICATION_DATETIME of one history row by history id; a null id returns null.
   */
  public static Timestamp getModificationDatetime(Bsession bsession, Session session, Long itemId)
    throws Exception
  {
    Timestamp ts = null;
    if (itemId == null) {
      return ts;
    }
    String sql = constructModificationDatetimeSQLStatement(itemId);
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);

      rs = st.executeQuery();

      // Only the first row's timestamp is read.
      if (rs != null) {
        rs.next();
        ts = rs.getTimestamp("MODIFICATION_DATETIME");
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    return ts;
  }

  /**
   * Returns the entry with the highest history id for an item, with ATTR_DATA. Returns null when
   * the id is null or the item has no history.
   */
  public static BrepositoryItemHistory getMostRecentRepositoryItemHistory(Bsession bsession, Session session, Long itemId) throws Exception
  {
    BrepositoryItemHistory item = null;
    if (itemId == null) {
      return item;
    }
    String sql = constructSQLStatementForMostRecent(itemId);

    PreparedStatement st = null;
    ResultSet rs = null;

    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();

      while (rs.next()) {
        item = createAndSetItemValues(rs, true);
      }
      return item;
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Returns only the XML snapshot of one history row, as
   * DataAccessHelper.getAttrDataStringFromResultSet reads it. Returns null when the id is null or
   * no row matches.
   */
  public static String getRepositoryItemHistoryAttrData(Bsession bsession, Session session, Long itemId)
    throws Exception
  {
    String attrData = null;
    if (itemId == null) {
      return attrData;
    }
    String sql = constructAttrDataSQLStatement(itemId);
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);

      rs = st.executeQuery();

      // If several rows came back, the last row's data is returned.
      while (rs.next())
        attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    return attrData;
  }

  /**
   * Returns one page of a repository's history together with a total row count, leaving the paging
   * to the stored procedure epim_page_rs. The procedure receives the full query text, the row
   * bounds and the count query. It hands back the total in out parameter 5 and the page rows in
   * out parameter 6. A null repository id returns an empty list with no total set.
   */
  public static CustomRepositoryItemHistoryList getRepositoryItemHistoryListWithPaging(Bsession bsession, Session session, Long repositoryId, int repositoryType, int startRow, int endRow, Long modifiedBy, Date startDate, Date endDate)
    throws Exception
  {
    ArrayList<BrepositoryItemHistory> historyList = new ArrayList();
    CustomRepositoryItemHistoryList returnList = new CustomRepositoryItemHistoryList();
    BrepositoryItemHistory item = null;
    if (repositoryId == null)
      return returnList;
    // The select and count texts must carry the same filters, or the reported total will not match
    // the pages.
    String sql = constructSQLStatement(repositoryId, repositoryType, startDate, endDate, modifiedBy);
    String countSql = constructCountSQLStatement(repositoryId, repositoryType, startDate, endDate, modifiedBy);
    ResultSet rs = null;
    CallableStatement st = null;
    Long totalRows = new Long(0L);
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      // Uses the JDBC call escape syntax, so the driver maps it to the database's own procedure
      // call form.
      st = conn.prepareCall("{call epim_page_rs(?,?,?,?,?,?)}");
      st.setString(1, sql);
      st.setInt(2, startRow);
      st.setInt(3, endRow);
      st.setString(4, countSql);
      // Parameter 5 is read back as an Integer and parameter 6 as a ResultSet, so their registered
      // types must keep producing those Java types.
      st.registerOutParameter(5, 4);
      st.registerOutParameter(6, -10);
      st.execute();
      rs = (ResultSet)st.getObject(6);
      totalRows = new Long(((Integer)st.getObject(5)).intValue());
      while (rs.next()) {
        item = createAndSetItemValues(rs, true);
        historyList.add(item);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    // The total and the items are attached only after the connection has been released.
    returnList.setTotalRows(totalRows);
    returnList.setItems(historyList);
    return returnList;
  }

  /**
   * Full-row list, with ATTR_DATA, for a repository, optionally one item and one login, within a
   * date range. Returns an empty list for a null repository id.
   */
  public static ArrayList<BrepositoryItemHistory> getRepositoryItemHistoryListByDate(Bsession bsession, Session session, Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, String userLogin)
    throws Exception
  {
    ArrayList historyList = new ArrayList();
    BrepositoryItemHistory item = null;
    if (repositoryId == null) {
      return historyList;
    }
    // When the check below passes, the end time is moved to 23:59:59 of its own day.
    // constructSQLStatement then applies its own midnight rule to whatever end time it receives.
    if (endTime != null) {
      Calendar tempEndTime = Calendar.getInstance();

      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((startTime != null) && (endTime != null) && (endTimeHours == 0) && (endTimeMinutes == 0)) {
        Calendar newEndTime = Calendar.getInstance();
        newEndTime.setTime(endTime);
        newEndTime.set(11, 23);
        newEndTime.set(12, 59);
        newEndTime.set(13, 59);
        endTime = newEndTime.getTime();
      }
    }
    String sql = constructSQLStatement(repositoryId, repositoryType, itemId, startTime, endTime, userLogin);

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();

      // Every row includes ATTR_DATA because the query comes from SQL_QUERY_LIST.
      while (rs.next()) {
        item = createAndSetItemValues(rs, true);
        historyList.add(item);
      }
      return historyList;
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Finds the version of an item in force at rollbackDate. That is the entry with the latest
   * modification time at or before the date, or, when none exists, the oldest entry; that row is
   * then loaded in full with ATTR_DATA. A null item id returns null, and a null date selects the
   * latest entry overall.
   */
  public static BrepositoryItemHistory getRepositoryItemHistoryForDate(Bsession bsession, Long itemId, Date rollbackDate)
    throws Exception
  {
    BrepositoryItemHistory returnItem = null;
    if (itemId == null) {
      return returnItem;
    }

    // A date whose hour and minute are both 0 becomes the end of that day, so rolling back to a
    // calendar date includes the changes made during that day.
    Calendar tempTime = Calendar.getInstance();
    if (rollbackDate != null) {
      tempTime.setTime(rollbackDate);
      int endTimeHours = tempTime.get(11);
      int endTimeMinutes = tempTime.get(12);
      if ((endTimeHours == 0) && (endTimeMinutes == 0)) {
        rollbackDate = DateUtility.setTimeToEndOfDay(rollbackDate);
      }

    }

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      // The text is written with SQL Server's top 1 and rewritten below for the other servers.
      String sql = "select top 1 repository_item_history_id from B_REPOSITORY_ITEM_HISTORY where item_id=" + itemId;

      // PostgreSQL compares only the date part of the modification time; the other servers compare
      // full timestamps.
      if (rollbackDate != null) {
        if (DataAccessHelper.isSQLServer)
          sql = sql + " and modification_datetime <= CONVERT(datetime, " + formatDateValue(rollbackDate) + ", " + DateUtility.getInputTimestampFormatCode() + ") ";
        else if (DataAccessHelper.isPostgreSQL)
          sql = sql + " and cast(modification_datetime as DATE) <= " + formatDateValue(rollbackDate);
        else
          sql = sql + " and modification_datetime <= to_date(" + formatDateValue(rollbackDate) + "," + "'DD-MON-YYYY HH24:MI:SS'" + ")";
      }
      sql = sql + " order by modification_datetime desc";
      // PostgreSQL removes top 1 and appends limit 1. The other servers that are not SQL Server
      // remove top 1 and wrap the ordered query so that rownum = 1 picks its first sorted row.
      if (DataAccessHelper.isPostgreSQL) {
        sql = sql.replace("top 1", "");
        sql = sql + " limit 1";
      } else if (!DataAccessHelper.isSQLServer) {
        sql = "select * from (" + sql.replace("top 1", "") + ") where rownum = 1";
      }
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();

      // 0 stands for not found, which the fallback test and the later rihId > 0 test rely on.
      long rihId = 0L;
      while (rs.next()) {
        rihId = rs.getLong(1);
      }

      // Closed before the variables are reused, so the finally block only has to close the last
      // statement opened.
      rs.close();
      st.close();

      // Nothing at or before the date: fall back to the oldest history entry
      if (rihId == 0L) {
        sql = "select top 1 repository_item_history_id from B_REPOSITORY_ITEM_HISTORY where item_id=" + itemId;

        sql = sql + " order by modification_datetime asc";

        if (DataAccessHelper.isPostgreSQL) {
          sql = sql.replace("top 1", "");
          sql = sql + " limit 1";
        } else if (!DataAccessHelper.isSQLServer) {
          sql = "select * from (" + sql.replace("top 1", "") + ") where rownum = 1";
        }
        st = conn.prepareStatement(sql);
        rs = st.executeQuery();

        rihId = 0L;
        while (rs.next()) {
          rihId = rs.getLong(1);
        }
        rs.close();
        st.close();
      }
      // The final fetch uses the server's base query, so ATTR_DATA arrives in the form
      // createAndSetItemValues expects.
      if (rihId > 0L) {
        sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
        sql = sql + " WHERE repository_item_history_id = " + rihId;

        st = conn.prepareStatement(sql);
        rs = st.executeQuery();

        while (rs.next())
          returnItem = createAndSetItemValues(rs, true);
      }
      return returnItem;
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Counts history rows with the filters built by constructCountOfSQLStatement; returns 0 for a
   * null repository id.
   */
  public static int getCountOfRepositoryItemHistoryListByDate(Bsession bsession, Session session, Long repositoryId, int repositoryType, Date startTime, Date endTime, Long userId, String modifyAction, ArrayList<SearchCriteria> searchCriteriaList)
    throws Exception
  {
    int totalRows = 0;
    if (repositoryId == null) {
      return totalRows;
    }

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      // When both bounds are given and the end is at midnight, the end becomes 23:59:59 of that
      // day. The midnight rule in constructCountOfSQLStatement then sees a time that is not
      // midnight and leaves it alone.
      if (endTime != null) {
        Calendar tempEndTime = Calendar.getInstance();
        tempEndTime.setTime(endTime);

        int endTimeHours = tempEndTime.get(11);
        int endTimeMinutes = tempEndTime.get(12);
        if ((startTime != null) && (endTime != null) && (endTimeHours == 0) && (endTimeMinutes == 0)) {
          Calendar newEndTime = Calendar.getInstance();
          newEndTime.setTime(endTime);
          newEndTime.set(11, 23);
          newEndTime.set(12, 59);
          newEndTime.set(13, 59);
          endTime = newEndTime.getTime();
        }
      }

      String sql = constructCountOfSQLStatement(repositoryId, repositoryType, startTime, endTime, userId, modifyAction, searchCriteriaList);
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();
      // COUNT returns exactly one row.
      rs.next();
      totalRows = rs.getInt(1);
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    return totalRows;
  }

  /**
   * Lists a repository's history without ATTR_DATA. When attribute ids are given, it also returns
   * each row's values for those attributes, as a map from history id to a map from attribute id to
   * text; missing values are stored as empty strings.
   */
  public static CustomItemHistoryList getRepositoryItemHistoryListByDate(Bsession bsession, Session session, Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, ArrayList<Long> selectedAttrIdList, ArrayList<SortCriteria> sortCriteriaList, String externalSessionInfo)
    throws Exception
  {
    CustomItemHistoryList historyList = new CustomItemHistoryList();
    BrepositoryItemHistory item = null;
    if (repositoryId == null) {
      return historyList;
    }
    // Same end-of-day rewrite as the other date-range finders; it applies only when a start time
    // is also given.
    if (endTime != null) {
      Calendar tempEndTime = Calendar.getInstance();
      tempEndTime.setTime(endTime);

      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((startTime != null) && (endTime != null) && (endTimeHours == 0) && (endTimeMinutes == 0)) {
        Calendar newEndTime = Calendar.getInstance();
        newEndTime.setTime(endTime);
        newEndTime.set(11, 23);
        newEndTime.set(12, 59);
        newEndTime.set(13, 59);
        endTime = newEndTime.getTime();
      }
    }
    String sql = constructSQLStatement(repositoryId, repositoryType, itemId, startTime, endTime, userId, selectedAttrIdList, sortCriteriaList, externalSessionInfo);

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      ArrayList items = new ArrayList();
      HashMap<Long, HashMap<Long, String>> attrValues = new HashMap();
      String attrValue = "";
      st = conn.prepareStatement(sql);
      rs = st.executeQuery();
      while (rs.next()) {
        // The query built above does not select ATTR_DATA, so ATTR_DATA is not requested here.
        item = createAndSetItemValues(rs, false);
        if ((selectedAttrIdList != null) && (selectedAttrIdList.size() > 0)) {
          HashMap<Long, String> attrValueList = new HashMap();
          Iterator iterator = selectedAttrIdList.iterator();
          while (iterator.hasNext()) {
            Long attrId = (Long)iterator.next();
            String atrrViewName = "F_" + attrId;
            // Each value is read by the alias F_<attrId> that constructSQLStatement gave the
            // column.
            attrValue = rs.getString(atrrViewName);
            attrValue = XMLUtils.substituteXmlSpecialChars(attrValue);
            // wasNull reports on the getString just made, so a database NULL is stored as an empty
            // string after the XMLUtils call.
            if (rs.wasNull()) {
              attrValue = "";
            }
            attrValueList.put(attrId, attrValue);
          }
          // Keyed by history id, so a later row with the same id replaces the earlier values.
          attrValues.put(item.getRepositoryItemHistoryId(), attrValueList);
        }
        items.add(item);
      }
      historyList.setItems(items);
      historyList.setAttributeValues(attrValues);
      return historyList;
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Starts with the entry for the given history id, loaded without a repository filter, and then
   * appends at most one later entry of the same item. Returns an empty list when the id is null or
   * no entry is found.
   */
  public static ArrayList<BrepositoryItemHistory> getRepositoryItemHistoryListForEventHistory(Bsession bsession, Session session, Long itemHistoryId)
    throws Exception
  {
    ArrayList historyList = new ArrayList();
    BrepositoryItemHistory historyItem = null;
    if (itemHistoryId == null) {
      return historyList;
    }
    historyItem = getRepositoryItemHistory(bsession, session, itemHistoryId, null);

    if (historyItem == null) {
      return historyList;
    }
    historyList.add(historyItem);
    // This select omits ATTR_DATA, which is why the rows below are built with getAttrData false.
    String sql = "SELECT REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, USER_LOGIN, RECLOCK, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID  from B_REPOSITORY_ITEM_HISTORY brih";

    sql = sql + " WHERE ITEM_ID = " + historyItem.getItemId().intValue();
    // The start time is bound as a Timestamp parameter rather than formatted into the text, so no
    // server-specific date literal is needed.
    sql = sql + " AND MODIFICATION_DATETIME >=?";
    sql = sql + " ORDER BY REPOSITORY_ITEM_HISTORY_ID asc";

    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      ArrayList items = new ArrayList();
      st = conn.prepareStatement(sql);

      st.setTimestamp(1, historyItem.getModificationDatetime());
      rs = st.executeQuery();
      // first marks the row to skip, and done ends the scan once an entry has been appended.
      boolean first = true;
      boolean done = false;
      // Skip the first row and collect the next entry that ends the event
      while ((rs.next()) && (!done))
      {
        if (first) {
          first = false;
        }
        else {
          BrepositoryItemHistory item = createAndSetItemValues(rs, false);
          if (item.getModifyAction().equals("status change"))
          {
            int recipientState = 0;
            if (recipientState == 3) {
              items.add(item);
              done = true;
            }
          }
          else {
            // Any action other than status change is taken as the closing entry.
            items.add(item);
            done = true;
          }
        }
      }
      historyList.addAll(items);
      return historyList;
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
      if (st != null) {
        try {
          st.close();
        }
        catch (Exception e)
        {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Removes history rows modified at or before expirationDate, keeping create entries unless
   * configuration turns that off. A null date deletes nothing and returns 0.
   */
  public static int deleteExpiredRepositoryItemHistory(Bsession bsession, Session session, Date expirationDate)
    throws Exception
  {
    int numDeleted = 0;
    if (expirationDate == null) {
      return 0;
    }
    String deleteSql = constructDeleteSQLStatement(expirationDate);

    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      // deleteEfficiently receives the table, its key column repository_item_history_id, the value
      // 10000 and the WHERE clause built above.
      DataAccessHelper.deleteEfficiently(conn, "B_REPOSITORY_ITEM_HISTORY", "repository_item_history_id", 10000, deleteSql);
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
    return numDeleted;
  }

  /**
   * Returns one page of audit history in two phases. First, retrieveItemIdList ranks the filtered
   * set and cuts it down to the history ids of rows startRow to endRow. Then one query fetches
   * those rows with their primary key values and any selected or searched attribute values. The
   * result carries the items in page order, a map from history id to one attribute value, and a
   * map from history id to primary key values keyed by attribute name.
   */
  public static CustomAuditHistoryList getRepositoryItemHistoryListPagedByDate(Bsession bsession, Session session, Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, String modifyAction, String selectedAttrViewName, int startRow, int endRow, ArrayList<SearchCriteria> searchCriteriaList, ArrayList<SortCriteria> sortCriteriaList)
    throws Exception
  {
    CustomAuditHistoryList historyList = new CustomAuditHistoryList();
    BrepositoryItemHistory item = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    if (repositoryId == null) {
      return historyList;
    }
    if (endTime != null) {
      Calendar tempEndTime = Calendar.getInstance();
      tempEndTime.setTime(endTime);

      int endTimeHours = tempEndTime.get(11);
      int endTimeMinutes = tempEndTime.get(12);
      if ((startTime != null) && (endTime != null) && (endTimeHours == 0) && (endTimeMinutes == 0)) {
        Calendar newEndTime = Calendar.getInstance();
        newEndTime.setTime(endTime);
        newEndTime.set(11, 23);
        newEndTime.set(12, 59);
        newEndTime.set(13, 59);
        endTime = newEndTime.getTime();
      }
    }
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      // The primary key map links the aliases F_<formatAttrId> to attribute names in key sequence
      // order. It drives both the pkCol1 sort and the key columns fetched for each row.
      LinkedHashMap priKeyAttrs = retrievePriKeyAttrs(repositoryId, repositoryType, conn);

      String whereClause = constructWhereClause(repositoryId, repositoryType, itemId, startTime, endTime, userId, modifyAction, selectedAttrViewName, searchCriteriaList);

      // The same ORDER BY text feeds the ranking query, which needs it to end with
      // REPOSITORY_ITEM_HISTORY_ID.
      String sortClause = constructOrderBy(sortCriteriaList, priKeyAttrs);

      String viewName = "B_REPOSITORY_ITEM_HISTORY";
      ArrayList itemIdList = retrieveItemIdList(viewName, startRow, endRow, whereClause, sortClause, conn, priKeyAttrs);

      HashMap<Long, BrepositoryItemHistory> itemHash = new HashMap();
      HashMap<Long, String> attrValues = new HashMap();
      HashMap<Long, LinkedHashMap<String, String>> priKeyValues = new HashMap();
      // With no ids on the page, no second query runs and the lists come back empty.
      if (itemIdList.size() > 0) {
        // An empty sort clause is enough here because the page order is rebuilt from itemIdList
        // below.
        String sql = constructSQLstmtForItemIdList(priKeyAttrs, selectedAttrViewName, itemIdList, "", searchCriteriaList);
        st = conn.prepareStatement(sql);
        rs = st.executeQuery();
        String attrValue = "";
        while (rs.next()) {
          item = createAndSetItemValues(rs, false);
          if (item != null) {
            // attrValues holds one value per row. The selected attribute is stored first; if
            // search criteria exist, the first criterion's value then overwrites it.
            if ((selectedAttrViewName != null) && (selectedAttrViewName.length() > 0)) {
              attrValue = rs.getString(selectedAttrViewName);
              attrValues.put(item.getRepositoryItemHistoryId(), attrValue);
            }
            if ((searchCriteriaList != null) && (searchCriteriaList.size() > 0)) {
              Iterator iter = searchCriteriaList.iterator();
              SearchCriteria sc = (SearchCriteria)iter.next();
              attrValue = rs.getString(sc.getKey());
              attrValues.put(item.getRepositoryItemHistoryId(), attrValue);
            }
            // Values are stored under the attribute name from priKeyAttrs, not under the F_ alias,
            // in key sequence order.
            Iterator iter = priKeyAttrs.keySet().iterator();
            LinkedHashMap pkValueMap = new LinkedHashMap();
            while (iter.hasNext()) {
              String fName = (String)iter.next();
              attrValue = rs.getString(fName);
              pkValueMap.put(priKeyAttrs.get(fName), attrValue);
            }
            priKeyValues.put(item.getRepositoryItemHistoryId(), pkValueMap);
            itemHash.put(item.getRepositoryItemHistoryId(), item);
          }
        }
      }
      ArrayList items = new ArrayList();

      // Keep the paged order of the id list
      Iterator iter = itemIdList.iterator();
      while (iter.hasNext()) {
        Long itemHistoryId = (Long)iter.next();
        items.add(itemHash.get(itemHistoryId));
      }

      historyList.setItems(items);
      historyList.setAttributeValues(attrValues);
      historyList.setPriKeyValues(priKeyValues);
      return historyList;
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch (Exception e) {
        }
      }
      try {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Maps the current row to a new instance by column name. Numeric columns go through getLong or
   * getInt, which return 0 for SQL NULL, so nullable ids and states come back as 0 rather than
   * null; timestamps and strings stay null. ATTR_DATA is read only when getAttrData is true,
   * because several queries in this class do not select it.
   */
  private static BrepositoryItemHistory createAndSetItemValues(ResultSet rs, boolean getAttrData) throws Exception {
    BrepositoryItemHistory item = new BrepositoryItemHistory();
    item.repositoryItemHistoryId = new Long(rs.getLong("REPOSITORY_ITEM_HISTORY_ID"));
    int masterRepositoryId = rs.getInt("MASTER_REPOSITORY_ID");
    // Only the id is set on this BmasterRepository; no other repository data is loaded.
    item.bmasterRepository = new BmasterRepository();
    item.bmasterRepository.setMasterRepositoryId(new Long(masterRepositoryId));
    item.itemId = new Long(rs.getLong("ITEM_ID"));
    item.modificationDatetime = rs.getTimestamp("MODIFICATION_DATETIME");
    item.modifiedBy = new Long(rs.getLong("MODIFIED_BY"));
    item.modifyAction = rs.getString("MODIFY_ACTION");
    item.userLogin = rs.getString("USER_LOGIN");
    item.reclock = new Long(rs.getLong("RECLOCK"));

    if (getAttrData) {
      item.reclock = new Long(rs.getLong("RECLOCK"));
      item.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
    }
    item.recordState = new Long(rs.getLong("RECORD_STATE"));
    item.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
    item.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
    item.messageId = rs.getString("MESSAGE_ID");
    item.transactionId = rs.getString("TRANSACTION_ID");
    item.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
    item.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
    item.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
    item.entryDatetime = rs.getTimestamp("ENTRY_DATETIME");
    item.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
    item.operationUser = new Long(rs.getLong("OPERATION_USER"));
    item.operationJobId = new Long(rs.getLong("OPERATION_JOB_ID"));
    item.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
    item.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
    item.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
    return item;
  }

  /**
   * Reads the primary key attributes of the repository's profile: the B_FORMAT_ATTR rows for the
   * profile of the given master repository, ordered by pkey_seq_num. The LinkedHashMap keeps that
   * order and maps F_<format_attr_id>, the alias used for XML extraction, to the attribute name.
   */
  private static LinkedHashMap<String, String> retrievePriKeyAttrs(Long repositoryId, int repositoryType, Connection conn) throws Exception
  {
    LinkedHashMap priKeys = new LinkedHashMap();

    // On SQL Server both reads carry WITH (NOLOCK), so they do not wait on locks held by writers;
    // other servers get no hint.
    String withNoLock = "";
    if (DataAccessHelper.isSQLServer) {
      withNoLock = "WITH (NOLOCK)";
    }
    String sql = "select format_attr_id, name from B_FORMAT_ATTR " + withNoLock + " where profile_id = (" + "select profile_id from B_MASTER_REPOSITORY " + withNoLock + " where pkey_seq_num > 0 and " + "master_repository_id = ";

    sql = sql + repositoryId.longValue();
    sql = sql + ") order by pkey_seq_num";

    PreparedStatement stmt = conn.prepareStatement(sql);

    ResultSet rs = stmt.executeQuery();

    while (rs.next()) {
      int fmtAttrId = rs.getInt(1);
      String name = rs.getString(2);
      priKeys.put("F_" + fmtAttrId, name);
    }

    rs.close();
    stmt.close();

    return priKeys;
  }

  /**
   * Deletes every history row of a repository and commits on the connection obtained from
   * CustomDbConnection; repositoryId must be non-null.
   */
  public static void deleteItems(Long repositoryId, Session session) throws Exception
  {
    String sql = "delete from B_REPOSITORY_ITEM_HISTORY where master_repository_id = " + repositoryId.longValue();

    PreparedStatement stmt = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      stmt = conn.prepareStatement(sql);
      stmt.execute();
      stmt.close();
      // The commit makes the delete permanent at once, together with any other uncommitted work on
      // that connection.
      conn.commit();
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();
      }
      catch (Exception e)
      {
      }
    }
  }
}
