package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.webservice.SearchCondition;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Utility class for commonly done task.
 */
public class EPIMUtility {

  /**
   * The static fields are set when the class loads, and every static method shares them.
   */
  private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
  private static AdminFacade adminFacade = AdminFacade.getInstance();

  /**
   * Sets the <code>searchTypeCode</code> attribute in <code>textSearchConfigAttr</code> object based on the
   * <code>sCondition</code>'s operator. When the search type is not any of specified one, it calls
   * <code>setTextSearchTypeCode</code> method to handle text search type conditions
   *
   * @param textSearchConfigAttr the object with search condition in
   * @param sCondition           a search condition object
   */
  private static void setRelationalSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
    String operator = sCondition.getOperator().trim();
    // The case flag is copied before the operator is examined, so it is set even when the text
    // mapping decides the code.
    textSearchConfigAttr.setCaseInsensitiveInd(new Boolean(sCondition.getIgnoreCase()));
    // Relational operators map to codes 10 to 21. "=" and "<>" must match exactly, while word
    // operators such as "like" or "IS NULL" match in any case.
    if (operator == null) {
      textSearchConfigAttr.setSearchTypeCode(new Long(16L));
    } else if (operator.equals("=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(10L));
    } else if (operator.equals("<>")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(11L));
    } else if (operator.equals(">")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(12L));
    } else if (operator.equals(">=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(13L));
    } else if (operator.equals("<")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(14L));
    } else if (operator.equals("<=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(15L));
    } else if (operator.equalsIgnoreCase("like")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(16L));
    } else if (operator.equalsIgnoreCase("not like")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(17L));
    } else if (operator.equalsIgnoreCase("IS NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(18L));
    } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(19L));
    } else if (operator.equalsIgnoreCase("IN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(20L));
    } else if (operator.equalsIgnoreCase("NOT IN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(21L));
    } else {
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
    String operator = sCondition.getOperator().trim();

    // Text operators map to codes 0 to 5. IS NULL and IS NOT NULL reuse the relational codes 18
    // and 19. "=" and "EXACT MATCH" both give 1, and "like", "CONTAINS" and any unrecognised
    // operator all give 0.
    if (operator == null) {
      textSearchConfigAttr.setSearchTypeCode(new Long(0L));
    } else if (operator.equals("=")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(1L));
    } else if (operator.equals("<>")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(4L));
    } else if (operator.equalsIgnoreCase("like")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(0L));
    } else if (operator.equalsIgnoreCase("IS NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(18L));
    } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(19L));
    } else if (operator.equalsIgnoreCase("CONTAINS")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(0L));
    } else if (operator.equalsIgnoreCase("EXACT MATCH")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(1L));
    } else if (operator.equalsIgnoreCase("EXCLUDE CHILDREN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(2L));
    } else if (operator.equalsIgnoreCase("INCLUDE CHILDREN")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(3L));
    } else if (operator.equalsIgnoreCase("SYNONYM")) {
      textSearchConfigAttr.setSearchTypeCode(new Long(5L));
    } else {
      textSearchConfigAttr.setSearchTypeCode(new Long(0L));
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
		String operator = sCondition.getOperator().trim();

		// Same mapping as the SearchCondition overload, for SearchCriteria input. Both must be
		// kept in step when codes change.
		if (operator == null) {
			textSearchConfigAttr.setSearchTypeCode(new Long(0L));
		} else if (operator.equals("=")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(1L));
		} else if (operator.equals("<>")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(4L));
		} else if (operator.equalsIgnoreCase("like")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(0L));
		} else if (operator.equalsIgnoreCase("IS NULL")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(18L));
		} else if (operator.equalsIgnoreCase("IS NOT NULL")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(19L));
		} else if (operator.equalsIgnoreCase("CONTAINS")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(0L));
		} else if (operator.equalsIgnoreCase("EXACT MATCH")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(1L));
		} else if (operator.equalsIgnoreCase("EXCLUDE CHILDREN")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(2L));
		} else if (operator.equalsIgnoreCase("INCLUDE CHILDREN")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(3L));
		} else if (operator.equalsIgnoreCase("SYNONYM")) {
			textSearchConfigAttr.setSearchTypeCode(new Long(5L));
		} else {
			textSearchConfigAttr.setSearchTypeCode(new Long(0L));
		}
	}

  /**
   * Returns the format_attr_id for the B_ITEM_STATE column names.
   *
   * @param columnName the column name in b_item_state
   * @return Long the corresponding format_attr_id
   */
  public static Long getItemStateFormatAttrId(String columnName) {

    // Column names match in any case and each maps to a fixed negative id. A name not listed here
    // returns null, so callers must check for it.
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
    CryptoHelper cryptoHelper = CryptoHelper.getInstance();
    Buser user = getLoginUser("system");
    // The stored password is decoded with the secret key before it is passed to the security
    // facade's login.
    Bsession bSession = SecurityFacade.getInstance().login(user.getLogin(), cryptoHelper.decodeUsingSecretKey(user.getPswd()),
						  true, true);
    return bSession;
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

    // doInit defaults to true here, and the five alternate-store keys are all null.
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

    // Passes null keys, so this path finds no PK column to update after the insert.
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

	  // The creation timestamp is taken at the moment of the call, not supplied by the caller.
	  SyncInResultObject siro = new SyncInResultObject(new Timestamp(DateUtility.getNow().getTime()), jobId,
			  new Long(lineNum),
			  action, itemId, itemAutoSequenceNum,
			  parentItemId, parentItemAutoSequenceNum,
			  repositoryName, icdId, status, message, taxNode, pkey1, pkey2, pkey3, pkey4, pkey5, sourceData, doInit);
	  // The row is inserted before any PK column update, because the update acts on the row
	  // written here.
	  SyncInResultObject.insertItem(siro, conn, insertSt);

	  // The action is compared case-insensitively with configurable text, defaulting to INSERT and
	  // UPDATE. Any other action leaves the PK columns as inserted.
	  String insertAction = envMgr.getConfig("sync.in.result.insert.text", "INSERT");
	  String updateAction = envMgr.getConfig("sync.in.result.update.text", "UPDATE");
	  // update siro pkeys with EPIM external item id for insert and update
	  // transactions in case we are using alternate store
	  if ((( siroUpdatePKstList != null ) && (
		  (action.equalsIgnoreCase(insertAction) || (action.equalsIgnoreCase(updateAction)))
	  ))){
		  // find the right PK to update for this store
		  PreparedStatement updSt = null;
		  // The five PK columns are checked in order and the first one equal to the external item
		  // id wins. Element N-1 of siroUpdatePKstList updates PK_COL_N, so the list must reach at
		  // least as far as the matching column, e.g. a match on pkey4 reads index 3.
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
      // Same first-match rule as the statement-based overload. The matching pkey slot N selects
      // column PK_COL_N, e.g. a match on pkey2 updates PK_COL_2. No match means no update.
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

      // Clearing the session drops cached entities, so the user is read from the database rather
      // than from a stale cache.
      session.clear();
      Query query = session.createQuery("from Buser as u where u.login=:username");
      query.setParameter("username",username);
      List<Buser> userList = (List<Buser>) query.list();
      // An unknown login gives null. When several users share the login, the first one in the list
      // is used.
      if (userList.isEmpty()) {
        user = null;
      } else {
        user = (Buser) userList.get(0);
      }
    } catch (Exception ex) {
      throw ex;
    } finally {
      // closeIfLocal runs even when the query fails. An exception from closing is rethrown and
      // replaces any earlier one.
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

		// Only sessions that have not logged out are returned, and the login name comes from the
		// B_USER join. A closed or unknown id yields no row.
		String query = "select session_id, login_datetime, s.user_id, remote_host, " +
		    "disable_expiration_ind, external_session_info, " +
		    "s.security_context_value, language, " +
		    "primary_user_id, epx_session_id, " +
		    "login " +
		    " from B_SESSION s, B_USER u where u.user_id = s.user_id and logout_datetime is null " +
		    "and session_id = ?";
		st = conn.prepareStatement(query);
		st.setInt(1, sessionId.intValue());
		rs = st.executeQuery();

		// If several rows were returned, each one replaces bsession, so the last row read is kept.
		while (rs.next()) {
      bsession = new Bsession();
      bsession.setSessionId(new Long(rs.getLong(1)));
      bsession.setLoginDatetime(rs.getTimestamp(2));
      bsession.setBuser(new Buser());
      bsession.getBuser().setUserId(new Long(rs.getLong(3)));
      bsession.setRemoteHost(rs.getString(4));
      bsession.setDisableExpirationInd(new Long(rs.getLong(5)));
      bsession.setExternalSessionInfo(rs.getString(6));
      // getLong returns 0 for an SQL NULL, so wasNull is what tells a missing security context
      // from a real 0. On NULL the field is left unset.
      Long securityCV = rs.getLong(7);
			if (!rs.wasNull()) {
				bsession.setSecurityContextValue(securityCV);
			}
      bsession.setLanguage(rs.getString(8));
      // Same NULL check as above: primaryUserId stays null when the column is NULL, not 0.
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
      // The partly built session is passed as the caller context for loading the full user, which
      // then replaces the stub Buser that held only id and login.
      Buser user = (Buser) adminFacade.getUser(bsession.getBuser().getUserId(), true, bsession);
      bsession.setBuser(user);
    }

    } catch (Exception ex) {
      logger.severe(ex);
      throw ex;
    } finally {
      // Cleanup errors are swallowed so that they do not hide an exception already being rethrown
      // from the try block.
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
    // Starts as true and only flips to false, so null or empty projections with no repository
    // mappings count as a snapshot projection.
    boolean isSnapshotProjection = true;

    if (projections != null) {
      // The loop stops at the first non-searchable projection, because the result can no longer
      // become true.
      for (int i = 0; (i < projections.length) && isSnapshotProjection; i++) {
        String projectionAttr = projections[i].trim();
        // ITEM_ID is always accepted. A name that matches no mapping is also accepted, since only
        // a found but non-searchable attribute clears the flag.
        if (!projectionAttr.equalsIgnoreCase("ITEM_ID") && repository != null &&
                        repository.getRepositoryFmtAttrMappingList() != null) {
          boolean found = false;
          Iterator<BrepositoryFmtAttrMapping> iter = repository.getRepositoryFmtAttrMappingList().iterator();
          while (iter.hasNext() && !found) {
            BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
            // Projection names are expected in the form F_<formatAttrId>, e.g. attribute id 42 is
            // matched by "F_42" in any case.
            String fmtAttrName = "F_"+fmtAttrMapping.getBformatAttr().getFormatAttrId().intValue();

            if (fmtAttrName.equalsIgnoreCase(projectionAttr)) {
              found = true;
              // A null searchable indicator counts the same as 0, meaning not searchable.
              if (fmtAttrMapping.getSearchableInd() == null ||
                fmtAttrMapping.getSearchableInd().intValue() == 0) {
                isSnapshotProjection = false;
              }
            }
          }
        }
      }
    } else if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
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


  
}
