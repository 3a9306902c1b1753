package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.hibernate.SessionFactory;

/**
 * Holds the per-job state of one catalog sync-in run. The facades and configuration values are
 * static and shared by every instance and subclass.
 */
public class CatalogSyncInEngine {

	protected static final String CATALOG_SYNC_IN_COMPONENT = "catalog.syncIn";

	protected Locale locale = Locale.US;
	protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private static ImportUtil iUtil = new ImportUtil();

	protected static String logPath = env.getConfig("syncIn.output.path");

	protected static String CLEAR_TEXT = env.getConfig("import.clear.text.string", "{clear}");
	/**
	 * Static fields initialize in the order written, so this line must stay below CLEAR_TEXT,
	 * which it is derived from.
	 */
	protected static String ALT_CLEAR_TEXT = constructAltClearText(CLEAR_TEXT);

	/**
	 * Parsed once when the class loads, with a default of 50. A non-numeric setting fails the
	 * static initializer and leaves the class unusable.
	 */
	protected final static int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
	
	/**
	 * The list of static facades that are used throughout this class and available
	 * for use by any class that extends from this.
	 */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getNewInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	protected static AdminFacade adminFacade = AdminFacade.getNewInstance();
	protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
	protected static ProfileFacade profileFacade = ProfileFacade.getNewInstance();

	protected boolean abortFlag = false;
	protected boolean secondTimeSqlServerSyncIn = false;
	protected BjobHistory syncInHistoryVO;
	protected Bsession bsession;

	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();

	protected ArrayList<String> nonPriKeyList = new ArrayList<String>();

	protected boolean canDelete = false;
	protected boolean canUpdate = false;
	protected boolean canInsert = false;

	protected String updatesTableName = null;

	protected BmasterRepository repObj = new BmasterRepository();

	protected Bview viewVO = new Bview();

	protected PrintWriter logFileWriter = null;

	protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();

	protected String insertStmt = "";
	protected String fullQuery = "";

	protected HashMap<Long, String> priKeyPositionToFNameMap = new HashMap<Long, String>();

	protected int numPriKeys = 0;

	protected int numberOfItems = 0;

	protected Bprofile profile;

	// catalog type
	protected BaseCatalog baseCatalog;
	
	/**
	 * Only the session is set here. Job, repository and permission state are filled in later by
	 * the sync-in run.
	 */
	public CatalogSyncInEngine(Bsession bsession) {
		this.bsession = bsession;
	}

	/**
	 * Non-negative codes name the action taken on an item, and the negative codes below give the
	 * reason it was skipped. Every code must stay distinct.
	 */
	private static final int SYNC_IN_ITEM_UPDATE = 0;

	private static final int SYNC_IN_ITEM_NON_UPDATE = 2;

	private static final int SYNC_IN_ITEM_INSERT = 1;

	private static final int SYNC_IN_ITEM_NOOP = -1;
	
	/*
	 * Conditions for the Item Not being Updated or Deleted
	 */

	/** Prohibits Insert of Item */
	private static final int SYNC_IN_ITEM_INSERT_NOT_ALLOWED = -2;

	/** Prohibits Update of Item */
	private static final int SYNC_IN_ITEM_UPDATE_NOT_ALLOWED = -3;

	/** Prohibits Insert of Item WITH Alternate Primary Key */
	private static final int SYNC_IN_ITEM_INSERT_NOT_ALLOWED_ALT_PKEY = -4;

	/** Single Primary Key value is NULL */
	private static final int SYNC_IN_ITEM_SINGLE_PKEY_IS_NULL = -5;

	/** Prohibits Insert of Item (No Primary Key) */
	private static final int SYNC_IN_ITEM_INSERT_NOT_ALLOWED_NO_PRI_PKEY = -6;

	/** User not owner of original Item (and Update of non-owned Item prohibited) */
	private static final int SYNC_IN_ITEM_UPDATE_NOT_OWNER = -7;

	/** User not owner of original Item in Security Context */
	private static final int SYNC_IN_ITEM_UPDATE_NOT_OWNER_SECURITY_CONTEXT = -8;
	
	/*
	 * Names of columns used in the database sync-in tables.
	 */

	/** LINE_NUM */
	private static final String SQL_LINE_NUM = "LINE_NUM";

	/** PK_COL_1 */
	private static final String SQL_PK_COL_1 = "PK_COL_1";

	/** PK_COL_2 */
	private static final String SQL_PK_COL_2 = "PK_COL_2";

	/** PK_COL_3 */
	private static final String SQL_PK_COL_3 = "PK_COL_3";

	/** PK_COL_4 */
	private static final String SQL_PK_COL_4 = "PK_COL_4";

	/** PK_COL_5 */
	private static final String SQL_PK_COL_5 = "PK_COL_5";

	/** TAX_NODE */
	private static final String SQL_TAX_NODE = "TAX_NODE";

	/** ITEM_ID */
	private static final String SQL_ITEM_ID = "ITEM_ID";

	/** ITEM_AUTO_SEQUENCE_NUM */
	private static final String SQL_AUTO_SEQ = "ITEM_AUTO_SEQUENCE_NUM";

	/** B_SYNC_IN_RESULT */
	private static final String SQL_SIRO = "B_SYNC_IN_RESULT";

	/** JOB_ID */
	private static final String SQL_JOB_ID = "JOB_ID";

	/** REPOSITORY_NAME */
	private static final String SQL_REPO = "REPOSITORY_NAME";

	/** ACTION */
	private static final String SQL_ACTION = "ACTION";

	/**
	 * Because this lock is static, all engine instances share it, not just one job.
	 */
	private static final Object historyLock = new Object();

	private SessionFactory factory;
	
	/**
	 * Returns the ids in the item_id column that fall between startRow and endRow, inclusive.
	 */
	private static ArrayList<Long> getItemIdList(String tableName, long startRow, long endRow, Connection conn)
			throws Exception {

		String colName = "item_id";

		return getItemIdList(tableName, colName, startRow, endRow, conn);
	}

	/*
	 * pass in an startRow and endRow to dynamic range return a list of item ids
	 */
	private static ArrayList<Long> getItemIdList(String tableName, String colName, long startRow, long endRow,
			Connection conn) throws Exception {

		ArrayList<Long> returnList = new ArrayList<Long>();

		// Both bounds are inclusive and results come back in ascending order, so startRow 1 and
		// endRow 50 returns every id from 1 to 50 that exists in the table.
		String query = "select " + colName + " from " + tableName + " where " + colName + " <= ? and " + colName
				+ " >=? order by " + colName;

		PreparedStatement stmt = conn.prepareStatement(query);

		// The query puts the upper bound "<= ?" first, so parameter 1 takes endRow and parameter 2
		// takes startRow; swapping them would return nothing whenever startRow < endRow.
		stmt.setLong(2, startRow);
		stmt.setLong(1, endRow);

		ResultSet rs = stmt.executeQuery();

		while (rs.next()) {

			Long itemId = new Long(rs.getLong(1));

			returnList.add(itemId);

		}

		if (rs != null)
			rs.close();

		stmt.close();

		return returnList;
	}

	/**
	 * Maps each group name of the session's user to its group id. A null or empty group list gives
	 * an empty map.
	 */
	private static HashMap<String, Long> retrieveCurUserGroupNameToIdMap(Bsession session) throws Exception {

		HashMap<String, Long> curUserGroupNameToIdMap = new HashMap<String, Long>();

		try {
			List<Bgroup> userGroupList = AdminFacade.getInstance()
					.getUserGroupList(session.getBuser().getUserId(), session);

			if (userGroupList != null && userGroupList.size() > 0) {
				Iterator<Bgroup> iterator = userGroupList.iterator();
				Bgroup group = null;

				while (iterator.hasNext()) {

					group = iterator.next();

					// If two groups share a name, the later one replaces the earlier entry.
					curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());

				}
			}
		} catch (Exception ex) {
			// Any failure is only printed here. The caller gets whatever entries were added before
			// the exception, possibly none.
			ex.printStackTrace();
		}

		return curUserGroupNameToIdMap;
	}

	/**
	 * Creates a new Bsession whose user is the owner of the sync-in job, keeping
	 * the session id of the given session.
	 */
	private Bsession getUserSession(Bsession session) throws Exception {

		Bsession userSession = new Bsession();

		// syncInHistoryVO must already be set with its job before this runs. Otherwise this line
		// throws a NullPointerException.
		userSession.setBuser(adminFacade.getUser(syncInHistoryVO.getBjob().getUserId(), false, session));
		
		// The new session keeps the caller's session id but acts as the job owner.
		userSession.setSessionId(session.getSessionId());
		
		return userSession;

	}

}
