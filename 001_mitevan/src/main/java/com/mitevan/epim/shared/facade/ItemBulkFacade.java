/*
 * Applies one set of attribute and status changes, or a deletion, to many repository items at
 * once, choosing SQL Server, PostgreSQL or OR-backend SQL from DataAccessHelper flags. Current
 * item rows are first copied into b_repository_item_history, and the returned (history id, item
 * id) pairs drive external functions and AMQP item messages. Without pre-save rules,
 * updateItemsBulk edits the XML attr_data column with set-based statements; with them, it loads,
 * validates and stores each item. deleteItemsBulk writes history, commits, calls external
 * functions, clears dependent tables, then deletes the item rows. Most statements run in
 * DBRetryInfo loops that repeat retryable failures after a pause.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.mitevan.epim.shared.util.StringUtils;
import com.google.gson.Gson;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Each instance holds its own helper facades, taken from getNewInstance in the constructor, plus a
 * Hibernate SessionFactory. Methods open their own CustomDbConnection and release it with
 * closeIfLocal, so no field keeps a connection between calls.
 */
public class ItemBulkFacade extends BaseFacade {

	private RepositoryItemFacade rif;
	private RepositoryDataFacade rdf;
	private RepositoryFacade rf;
	private RepositoryLinkFacade rlf;
	/**
	 * Used to open CustomHibernateSession objects; it stays null when DataAccessManager.getFactory
	 * throws in the constructor, because that exception is swallowed.
	 */
	private SessionFactory factory;

	/**
	 * Shared by every instance: envMgr supplies localized log messages and the AMQP settings, and
	 * fmtAttrManager resolves F_ names and ids to BformatAttr objects.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private static final String SQL_CREATE_ITEM_HISTORY_BULK_U1 = "set nocount on;"
			+ "declare @history table(item_history_id bigint, item_id bigint) "
			+ "insert into b_repository_item_history( MASTER_REPOSITORY_ID,"
			+ "ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, ITEM_ID,RECLOCK,USER_LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER, OPERATION_JOB_ID, ENTRY_DATETIME) "
			+ "output INSERTED.repository_item_history_id, INSERTED.item_id into @history "
			+ "select REPOSITORY_ID,"
			+ "ATTR_DATA, case when bmi.LAST_UPDATE_DATETIME is null then bmi.CREATION_DATETIME else bmi.LAST_UPDATE_DATETIME end, case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end, MODIFY_ACTION, ITEM_ID,bmi.RECLOCK,bu.LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO,OPERATION_USER_VALUE,OPERATION_JOB_ID_VALUE,getdate()"
			+ " from b_master_repository_item bmi"
			+ " join b_user bu on bu.user_id = case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end where item_id in ";
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_U2 = "  ;"
			+ "select * from @history";

	/**
	 * Delete flavor of the SQL Server history insert. It is identical to the update text except
	 * that MODIFY_ACTION is the literal 'delete' rather than the item's own value.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_D1 = "set nocount on;"
			+ "declare @history table(item_history_id bigint, item_id bigint) "
			+ "insert into b_repository_item_history( MASTER_REPOSITORY_ID,"
			+ "ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, ITEM_ID,RECLOCK,USER_LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER, OPERATION_JOB_ID, ENTRY_DATETIME) "
			+ "output INSERTED.repository_item_history_id, INSERTED.item_id into @history "
			+ "select REPOSITORY_ID,"
			+ "ATTR_DATA, case when bmi.LAST_UPDATE_DATETIME is null then bmi.CREATION_DATETIME else bmi.LAST_UPDATE_DATETIME end, case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end, 'delete', ITEM_ID,bmi.RECLOCK,bu.LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER_VALUE,OPERATION_JOB_ID_VALUE,getdate()"
			+ " from b_master_repository_item bmi"
			+ " join b_user bu on bu.user_id = case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end where item_id in ";
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_D2 = "  ;"
			+ "select * from @history";

	/**
	 * PostgreSQL delete flavor. A data-modifying CTE inserts the history rows with now(). The
	 * second half adds RETURNING and copies the returned ids into a temporary table iHistory,
	 * which createItemHistoryBulkPostgres reads and then drops in the same call.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_P_D1 = "with rows as "
			+ "(insert into b_repository_item_history( MASTER_REPOSITORY_ID,"
			+ "ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, ITEM_ID,RECLOCK,USER_LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER, OPERATION_JOB_ID, ENTRY_DATETIME) "
			+ " select REPOSITORY_ID,"
			+ "ATTR_DATA, case when bmi.LAST_UPDATE_DATETIME is null then bmi.CREATION_DATETIME else bmi.LAST_UPDATE_DATETIME end, case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end, 'delete', ITEM_ID,bmi.RECLOCK,bu.LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER_VALUE,OPERATION_JOB_ID_VALUE,now()"
			+ " from b_master_repository_item bmi"
			+ " join b_user bu on bu.user_id = case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end where item_id in ";
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_P_D2 = "  RETURNING B_REPOSITORY_ITEM_HISTORY.REPOSITORY_ITEM_HISTORY_ID, B_REPOSITORY_ITEM_HISTORY.ITEM_ID ) SELECT * INTO TEMPORARY TABLE iHistory FROM rows";

	/**
	 * PostgreSQL update flavor, which copies the item's own MODIFY_ACTION. It is completed by
	 * SQL_CREATE_ITEM_HISTORY_BULK_P_U2 in the same way as the delete pair.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_P_U1 = "with rows as "
			+ "(insert into b_repository_item_history( MASTER_REPOSITORY_ID,"
			+ "ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, ITEM_ID,RECLOCK,USER_LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER, OPERATION_JOB_ID, ENTRY_DATETIME) "
			+ " select REPOSITORY_ID,"
			+ "ATTR_DATA, case when bmi.LAST_UPDATE_DATETIME is null then bmi.CREATION_DATETIME else bmi.LAST_UPDATE_DATETIME end, case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end, MODIFY_ACTION, ITEM_ID,bmi.RECLOCK,bu.LOGIN,"
			+ "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER_VALUE,OPERATION_JOB_ID_VALUE,now()"
			+ " from b_master_repository_item bmi"
			+ " join b_user bu on bu.user_id = case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end where item_id in ";
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_P_U2 = "  RETURNING B_REPOSITORY_ITEM_HISTORY.REPOSITORY_ITEM_HISTORY_ID, B_REPOSITORY_ITEM_HISTORY.ITEM_ID ) SELECT * INTO TEMPORARY TABLE iHistory FROM rows";

	/**
	 * OR-backend step one reserves one hibernate_sequence value per listed item in
	 * b_item_history_temp. Only ids that exist in b_master_repository_item get a row, so missing
	 * items produce no history.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_OR_INSERT_TEMP = "insert into b_item_history_temp(history_id, item_id) select hibernate_sequence.nextval, item_id from b_master_repository_item where item_id in ";

	/**
	 * Reads the reserved (history id, item id) pairs back so they can be returned. It selects
	 * every temp row for these items.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_OR_SELECT_TEMP = "select history_id, item_id from b_item_history_temp where item_id in ";

	/**
	 * OR-backend history insert. It joins the temp table on item_id so each history row reuses its
	 * reserved id. It copies ITEM_ACTION_STATUS, PUBLICATION_STATUS and the subscriber and
	 * recipient states in place of the record, production and workflow states that the other two
	 * backends use.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_OR_U = "insert into b_repository_item_history( REPOSITORY_ITEM_HISTORY_ID, ITEM_ID, MASTER_REPOSITORY_ID,"
			+ "ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, RECLOCK,USER_LOGIN,"
			+ "ITEM_ACTION_STATUS,PUBLICATION_STATUS,SUBSCRIBER_STATE, RECIPIENT_STATE1, RECIPIENT_STATE2, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER, OPERATION_JOB_ID, ENTRY_DATETIME) "
			+ "select h.history_id, h.item_id, REPOSITORY_ID,"
			+ "ATTR_DATA, case when bmi.LAST_UPDATE_DATETIME is null then bmi.CREATION_DATETIME else bmi.LAST_UPDATE_DATETIME end, case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end, MODIFY_ACTION,bmi.RECLOCK,bu.LOGIN,"
			+ "ITEM_ACTION_STATUS,PUBLICATION_STATUS,SUBSCRIBER_STATE, RECIPIENT_STATE1, RECIPIENT_STATE2, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER_VALUE, OPERATION_JOB_ID_VALUE,getdate() "
			+ " from b_master_repository_item bmi, b_item_history_temp h, b_user bu"
			+ " where bu.user_id = case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end and bmi.item_id=h.item_id and bmi.item_id in ";

	/**
	 * Same as SQL_CREATE_ITEM_HISTORY_BULK_OR_U, but with the literal 'delete' as MODIFY_ACTION.
	 */
	private static final String SQL_CREATE_ITEM_HISTORY_BULK_OR_D = "insert into b_repository_item_history( REPOSITORY_ITEM_HISTORY_ID, ITEM_ID, MASTER_REPOSITORY_ID,"
			+ "ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, RECLOCK,USER_LOGIN,"
			+ "ITEM_ACTION_STATUS,PUBLICATION_STATUS,SUBSCRIBER_STATE, RECIPIENT_STATE1, RECIPIENT_STATE2, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER, OPERATION_JOB_ID, ENTRY_DATETIME) "
			+ "select h.history_id, h.item_id, REPOSITORY_ID,"
			+ "ATTR_DATA, case when bmi.LAST_UPDATE_DATETIME is null then bmi.CREATION_DATETIME else bmi.LAST_UPDATE_DATETIME end, case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end, 'delete' ,bmi.RECLOCK,bu.LOGIN,"
			+ "ITEM_ACTION_STATUS,PUBLICATION_STATUS,SUBSCRIBER_STATE, RECIPIENT_STATE1, RECIPIENT_STATE2, MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, OPERATION_USER_VALUE, OPERATION_JOB_ID_VALUE,getdate() "
			+ " from b_master_repository_item bmi, b_item_history_temp h, b_user bu"
			+ " where bu.user_id = case when bmi.LAST_UPDATE_BY is null then bmi.CREATED_BY else bmi.LAST_UPDATE_BY end and bmi.item_id=h.item_id and bmi.item_id in ";

	/**
	 * The facades are obtained before the factory, so they exist even when getFactory fails. That
	 * failure is swallowed and leaves factory null for later CustomHibernateSession calls.
	 */
	public ItemBulkFacade() {
		rif = RepositoryItemFacade.getNewInstance();
		rdf = RepositoryDataFacade.getNewInstance();
		rf = RepositoryFacade.getNewInstance();
		rlf = RepositoryLinkFacade.getNewInstance();
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {

		}
	}

	/**
	 * Treats null and whitespace-only as one empty state. Empty to empty is unchanged; empty to
	 * text, or text to empty, is a change. Two non-empty values differ only if equalsIgnoreCase
	 * fails on the untrimmed strings. So null vs '  ' gives false and 'abc' vs 'ABC' gives false,
	 * but 'a' vs 'a ' gives true, because the trailing space is kept in the last comparison.
	 */
	private static boolean valueHasChanged(String oldValue, String newValue) {
		boolean returnValue = false;
		if (oldValue == null && newValue == null) {
		} else if (((oldValue == null || oldValue.trim().length() == 0) && (newValue != null && newValue
				.trim().length() > 0))) {
			returnValue = true;
		} else if (((oldValue == null || oldValue.trim().length() == 0) && (newValue == null || newValue
				.trim().length() == 0))) {
		} else if ((oldValue != null && oldValue.trim().length() > 0)
				&& (newValue == null || newValue.trim().length() == 0)) {
			returnValue = true;
		} else if (oldValue != null
				&& newValue != null
				&& !oldValue.equalsIgnoreCase(newValue)) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Applies each F_ entry of changeValues to every loaded item so the pre-save rules see the new
	 * values. A RepositoryItemDiff is recorded for each value that valueHasChanged reports as
	 * different. Keys without the F_ prefix are ignored here; they go to updateStatusBulk. A null
	 * list, null items or a null map return the list untouched. The same list object is returned,
	 * with its items modified in place.
	 */
	private CustomRepositoryItemList setupItemsForPreSaveValidate(
			CustomRepositoryItemList criList,
			HashMap<String, String> changeValues, MasterDetailObject mdo)
			throws Exception {

		getLogger().log(Level.FINE, "Enter ");

		long t0 = System.currentTimeMillis();
		if (criList == null || criList.getItems() == null
				|| changeValues == null) {
			// do nothing
		} else {
			// go through each item, for each item's changes, set the change to the
			// changed item
			Iterator<?> iter = criList.getItems().iterator();
			while (iter.hasNext()) {
				CustomRepositoryItem cri = (CustomRepositoryItem) iter.next();
				Iterator<String> changesIter = changeValues.keySet().iterator();
				while (changesIter.hasNext()) {
					String attrName = changesIter.next();
					if (attrName != null && attrName.startsWith("F_")) {
						// if cri changed, need handle the changes.
						String attrValue = changeValues.get(attrName);
						CustomFormatAttrValue cfav = new CustomFormatAttrValue(
								attrName, attrValue);

						CustomFormatAttrValue existingFav = cri.getItemMap()
								.get(attrName);
						// A missing attribute counts as the empty string, so setting it to any
						// non-blank value records a diff.
						String existingFavValue = "";
						String thisFavValue = cfav.getValue();
						if (existingFav != null)
							existingFavValue = existingFav.getValue();
						if (valueHasChanged(existingFavValue, thisFavValue)) {
							// The format attribute is looked up after trimLanguageExtFromFName
							// strips any language suffix from the name, so language variants share
							// one BformatAttr in the diff.
							BformatAttr faObj = fmtAttrManager
									.getFormatAttrObj(EPIMUtility
											.trimLanguageExtFromFName(attrName));
							RepositoryItemDiff aDiff = new RepositoryItemDiff(
									attrName, thisFavValue, existingFavValue,
									faObj);
							cri.addToPreSaveDiffList(aDiff);
						} 
						// The item map entry is replaced even when no diff was recorded, so the
						// stored item always carries the new CustomFormatAttrValue.
						cri.getItemMap().put(attrName, cfav);
					}
				}
				// Set for every item visited, including items with no diffs. It marks that the
				// pre-save diff list has already been built for that item.
				cri.setAlreadyHasPreSaveDiffList(true);
			}
		}
		long t1 = System.currentTimeMillis() - t0;
		getLogger().log(Level.FINE, "\t\tfinished batch setupItemsForPreSaveValidate in " + t1 + "ms");		
		getLogger().log(Level.FINE, "Exit");
		return criList;
	}

	/**
	 * Runs the repository's pre-save rules on each prepared item, merges any attribute values the
	 * rules return into the item map, and stores the item with rif.storeItem. A rule or store
	 * failure for one item is logged and the loop moves on, so no per-item error reaches the
	 * caller and earlier items stay stored. The item security list is fetched once for the
	 * repository and user, then passed to every store with the retrieve flag false.
	 */
	private void handlePreSaveRules(CustomRepositoryItemList criList,
			List<BruleMapping> preSaveRuleList, Long masterRepoId,
			MasterDetailObject mdo, boolean allowEventHandler, Bsession bsession, Session session)
					throws Exception {
		getLogger().log(Level.FINE, "Enter");

		long t0 = System.currentTimeMillis();
		EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(
				bsession);
		String mediaZipFileName = null;
		List<BitemSecurity> itemSecurityList = SecurityFacade.getNewInstance().getItemSecurityForRepositoryUser(masterRepoId, bsession, session);
		boolean needToRetrieveItemSecurityList = false;

		CustomDbConnection customConnection = null;
		try{
			customConnection = new CustomDbConnection();
			// The connection is passed only to the validator. It is released in the finally block
			// through closeIfLocal.
			Connection conn = customConnection.getConnection();

			if (criList == null || criList.getItems() == null) {
			} else {
				// go through each item, for each item's changes, validate
				Iterator<?> iter = criList.getItems().iterator();
				while (iter.hasNext()) {
					CustomRepositoryItem cri = (CustomRepositoryItem) iter.next();
					getLogger().log(Level.FINE,
							"update item:" + cri.getItemId());

					cri.setMasterDetailObject(mdo);
					HashMap<String, CustomFormatAttrValue> changedAttrMap = null;
					// If validation throws, changedAttrMap stays null and the item is still stored
					// with the values set by setupItemsForPreSaveValidate.
					try {
						changedAttrMap = validator.validateItemPreSave(cri,
								preSaveRuleList, session, conn);
					} catch (Exception e) {
						getLogger().log(
								Level.SEVERE,
								"Error calling presave rule"
										+ cri.getItemId());
					}
					// Values returned by the rules overwrite the same keys in the item map, so a
					// rule can replace a value the caller supplied.
					if (changedAttrMap != null && changedAttrMap.size() > 0) {
						Iterator<String> chIter = changedAttrMap.keySet()
								.iterator();
						while (chIter.hasNext()) {
							String key = chIter.next();
							CustomFormatAttrValue cfav = changedAttrMap
									.get(key);
							cri.getItemMap().put(key, cfav);
						}
					}
					try {
						getLogger()
						.log(Level.FINE,
								"saving item:" + cri.getItemId());
						long t1 = System.currentTimeMillis();
						// On this path the caller's invokeExternalFunction flag reaches storage
						// only through this allowEventHandler argument. The path leaves cidList
						// null, so the trigger loop in updateItemsBulk skips it.
						cri = rif.storeItem(cri, allowEventHandler
								, mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession, true);
						long t2 = System.currentTimeMillis() - t1;
						getLogger()
						.log(Level.FINE, "\t\tsaving item:"
								+ cri.getItemId() + " in " + t2 + "ms");
					} catch (Exception e) {
						getLogger().log(Level.SEVERE,
								"Error saving item " + cri.getItemId()
										+ ": " + e.getMessage());
					}
				}
				long t3 = System.currentTimeMillis() - t0;
				getLogger()
				.log(Level.FINE,
						"\t\tfinished batch handlePreSaveRules in "
								+ t3 + "ms");				
			}
		} catch(Exception ex){
			throw ex;
		} finally {
			try{
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {			
			}
		}


		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Convenience overload that records the operation user and job id as 0 in the history rows.
	 */
	public void updateItemsBulk(Long masterRepoId, String masterRepoName,
			ArrayList<Long> itemList, HashMap<String, String> changeValues,
			HashMap<String, Object> snapshotDataMap,
			boolean invokeExternalFunction, Bsession bsession) throws Exception {
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		updateItemsBulk(masterRepoId, masterRepoName, itemList, changeValues,
				snapshotDataMap, invokeExternalFunction, bsession,
				operationUserId, operationJobId);
	}

	/**
	 * Updates many items of one repository with the same changes. Keys starting with F_ are XML
	 * attributes; other keys are item columns whose values must parse as integers, except
	 * STATE_UPDATE_TIME, which must be a JDBC timestamp string. A missing session throws, while a
	 * null itemList or empty changeValues only logs and returns. On failure the shared connection
	 * is rolled back and the exception rethrown.
	 */
	public void updateItemsBulk(Long masterRepoId, String masterRepoName,
			ArrayList<Long> itemList, HashMap<String, String> changeValues,
			HashMap<String, Object> snapshotDataMap,
			boolean invokeExternalFunction, Bsession bsession,
			Long operationUserId, Long operationJobId) throws Exception {
		getLogger().log(Level.FINE, "Enter updateItemsBulk");
		getLogger().log(Level.FINE,
				"updateItemsBulk: masterRepoId:" + masterRepoId);
		getLogger().log(Level.FINE,
				"updateItemsBulk: invokeTrigger:" + invokeExternalFunction);
		long t0 = System.currentTimeMillis();
		if (bsession != null) {
			getLogger().log(Level.FINE,
					"updateItemsBulk: bsession.userId"
							+ bsession.getBuser().getUserId());
		} else {
			throw new Exception("no session");
		}

		if (itemList == null) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.itemList.null", bsession,
							"itemList is null"));

			return;

		}
		if (changeValues == null || changeValues.isEmpty()) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.changeValues.null", bsession,
							"changeValues is null, nothing to update."));

			return;
		}

		// The three extractions run before any connection is opened. A badly formatted
		// STATE_UPDATE_TIME therefore makes Timestamp.valueOf throw IllegalArgumentException with
		// nothing to roll back.
		HashMap<String, String> xmlFields = extractXMLFields(changeValues);
		HashMap<String, Integer> nonXMLFields = extractNonXMLFields(changeValues);
		Timestamp stateUpdateTime = extractStateUpdateTime(changeValues);
		HashMap<String, Object> localSnapshotDataMap = null;
		// Shallow copy of the caller's snapshot map; keys and values are shared.
		if (snapshotDataMap != null) {
			localSnapshotDataMap = (HashMap<String, Object>) snapshotDataMap
					.clone();
		}
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			// itemIds is the text spliced verbatim into every 'in (...)' clause below. itemList
			// itself is kept for the per-item key-value insert.
			String itemIds = StringUtils.convertListToString(itemList);
			ArrayList<CustomItemId> cidList = null;
			MasterDetailObject mdo = rf.getMasterDetail(masterRepoId, bsession);
			List<BruleMapping> preSaveRuleList = DataCacheManager
					.getRepoPreSaveRuleList(masterRepoId, bsession);
			MasterRepositoryObject mro = rf.getMasterRepository(masterRepoId,
					bsession);
			// Without pre-save rules the fast path runs: history rows first, then set-based SQL on
			// attr_data, status columns and snapshots. All of it uses one connection and is
			// committed together below.
			if ((preSaveRuleList == null || preSaveRuleList.size() <= 0)) {
				// History is written first so each history row holds attr_data as it was before
				// this update. The returned pairs are the only source of cidList for triggers and
				// AMQP messages.
				if (DataAccessHelper.isSQLServer)
					cidList = createItemHistoryBulkMS(conn, itemIds, false,
							operationUserId, operationJobId);
				else if (DataAccessHelper.isPostgreSQL)
					cidList = createItemHistoryBulkPostgres(conn, itemIds,
							false, operationUserId, operationJobId);
				else
					cidList = createItemHistoryBulkOR(conn, itemIds, false,
							operationUserId, operationJobId);

				getLogger().log(Level.FINE, "after createItemHistoryBulkMS");
				Iterator<String> it = changeValues.keySet().iterator();
				while (it.hasNext()) {
					String attrName = it.next();
					if (attrName != null && attrName.startsWith("F_")) {
						// Each value passes through StringUtils.forXML before reaching the
						// database-specific updater, which writes it into the attr_data XML.
						String value = changeValues.get(attrName);
						value = StringUtils.forXML(value);
						try {
							if (DataAccessHelper.isSQLServer) {
								updateItemsBulkSingleAttributeMS(conn,
										masterRepoId, itemIds, attrName, value,
										bsession.getBuser().getUserId());
							} else if (DataAccessHelper.isPostgreSQL) {
								updateItemsBulkSingleAttributePostgres(conn,
										masterRepoId, itemIds, attrName, value,
										bsession.getBuser().getUserId());
							} else {
								updateItemsBulkSingleAttributeOR(conn,
										masterRepoId, itemIds, attrName, value,
										bsession.getBuser().getUserId());
							}
						} catch (Exception e) {
							getLogger()
							.log(Level.SEVERE,
									envMgr.getMessageByLocale(
											"itemBulk.facade.updateItemBulkSingleAttr.error",
											bsession,
											"updateItemBulkSingleAttribute for attribute ")
											+ attrName
											+ " EXCEPTION: "
											+ e.getMessage());
							e.printStackTrace();
							// Rethrowing ends the loop at the first failing attribute and sends
							// control to the outer catch, which rolls back the shared connection.
							throw e;
						}
					}
				}

				getLogger().log(Level.FINE, "after update attributes");
				// When only non-F_ keys were given, updateStatusBulk also sets modify_action to
				// 'status change'. Otherwise the attribute updates have already set it to
				// 'update'.
				boolean modifyActionStatusOnly = false;
				if (xmlFields == null || xmlFields.size() == 0) {
					modifyActionStatusOnly = true;
				}
				updateStatusBulk(conn, itemIds, nonXMLFields, bsession
						.getBuser().getUserId(), modifyActionStatusOnly, stateUpdateTime);

				getLogger().log(Level.FINE, "after updateStatusBulk");
				// Runs only when the caller supplied snapshot column values, such as those built
				// by convertToSnapshotObjects. This branch does not derive them from changeValues.
				if (localSnapshotDataMap != null
						&& !localSnapshotDataMap.isEmpty()) {
					updateSnapshotBulk(masterRepoId, conn, itemIds,
							localSnapshotDataMap);
				}
				getLogger().log(Level.FINE, "after update snapshots");				

				// Applies when the repository's IncludeSnapshotKvInd is 1. Changed F_ attributes
				// with StaticInd 0 that have no column in the snapshot mapping are copied into the
				// key-value snapshot table. Each is keyed by the attribute's display name and
				// carries its restricted name.
				if (mdo.getMasterRepository().getIncludeSnapshotKvInd() != null
						&& mdo.getMasterRepository().getIncludeSnapshotKvInd() == 1) {
					FmtAttrManager attrManager = FmtAttrManager.getInstance();
					HashMap<?,?> snapshotFmtAttrMappingMap = mdo.getSnapshotFmtAttrMappingMap();
					HashMap<String, String> localNonSnapshotRestrictedNameMap = new HashMap<String, String>();         
					HashMap<String, String> localNonSnapshotDataMap = new HashMap<String, String>();            

					Iterator<String> iter = changeValues
							.keySet().iterator();
					while (iter.hasNext()) {

						String attrName = iter.next();
						if (attrName != null && attrName.startsWith("F_")) {
							Long thisFAId = EPIMUtility.getFormatAttrIdFromFName(attrName);
							BformatAttr thisFA = attrManager.getFormatAttrObj(thisFAId);
							if (thisFA.getStaticInd() != null
									&& thisFA.getStaticInd() == 0 ) { 
								boolean found = false;
								// Linear search of the snapshot mapping keys, which are Long
								// format attribute ids. Id 42 becomes 'F_42' and is compared
								// case-insensitively with attrName.
								Iterator<?> snapIter = snapshotFmtAttrMappingMap.keySet().iterator();
								while (snapIter.hasNext() && found == false) {
									Long formatAttrId = (Long) snapIter.next();
									String thisFname = "F_" + formatAttrId.intValue();
									if (thisFname.equalsIgnoreCase(attrName))
										found = true;
								}
								if (found == false) {
									String thisFAName =  thisFA.getName();
									String thisFARestrictedName = thisFA.getRestrictedName();

									// The raw value from changeValues is used here, not the
									// forXML-escaped one written to attr_data.
									localNonSnapshotDataMap.put(thisFAName, changeValues.get(attrName));
									localNonSnapshotRestrictedNameMap.put(thisFAName, thisFARestrictedName);
								}    
							} 
						}
					}

					if (localNonSnapshotDataMap != null
							&& localNonSnapshotDataMap.size() > 0) {
						updateSnapshotKeyValueBulk(masterRepoId, conn, itemIds, itemList,
								localNonSnapshotDataMap, localNonSnapshotRestrictedNameMap);
						getLogger().log(Level.FINE, "after update key-value snapshots");
					}
				}

			} else {
				getLogger().log(Level.FINE, "doing preSaveRules");
				BaseCatalog baseCatalog = CatalogFactory.getInstance()
						.getCatalog(mdo.getBProfile(), bsession);
				
				
				// System users keep an empty map. Other users get the repository's attribute
				// security, which is passed to the item loader.
				HashMap<Long,AttrSecurityObject> attrSecurityMap = new HashMap<Long,AttrSecurityObject>();				
				boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());				
				if (!isSystemUser) {
					SecurityFacade securityFacade =
							SecurityFacade.getNewInstance();
					attrSecurityMap =
							securityFacade.getAttrSecurityMap(masterRepoId, 0, bsession);
				}
				boolean readonly =  false;	
				CustomRepositoryItemList criList = rdf
						.getItemListByItemIdUsingParser(mro, itemList,
								mdo.getBProfile(), baseCatalog, attrSecurityMap, readonly,
								bsession);
				// Rules run only when F_ attributes were supplied. A status-only request skips
				// validation and per-item storing and goes straight to updateStatusBulk.
				if (xmlFields != null && xmlFields.size() > 0) {
					criList = setupItemsForPreSaveValidate(criList, xmlFields,
							mdo);
					handlePreSaveRules(criList, preSaveRuleList, masterRepoId,
							mdo, invokeExternalFunction, bsession, session);
					getLogger().log(Level.FINE, "done with preSaveRules");
				}

				if (nonXMLFields != null && nonXMLFields.size() > 0) {
					boolean modifyActionStatusOnly = false;
					if (xmlFields == null || xmlFields.size() == 0) {
						modifyActionStatusOnly = true;
					}

					updateStatusBulk(conn, itemIds, nonXMLFields, bsession
							.getBuser().getUserId(), modifyActionStatusOnly, stateUpdateTime);

					getLogger().log(Level.FINE, "after updateStatusBulk");
				}
			}

			// Commits the fast-path statements, or the status update of the rule path.
			// updateSnapshotKeyValueBulk has already committed its own work before this point.
			conn.commit();

			long t2 = System.currentTimeMillis() - t0;
			getLogger().log(Level.FINE,
					"\tfinished update before calling trigger in " + t2 + "ms");

			// External functions run only after the commit, once per returned history row, with
			// createOrUpdate set to 1. A failure is logged for that item and the loop continues.
			if (invokeExternalFunction && cidList != null) {
				Iterator<?> it1 = cidList.iterator();
				while (it1.hasNext()) {
					CustomItemId cid = (CustomItemId) it1.next();
					if (cid != null && cid.getItemHistoryId() != null) {
						try {
							int createOrUpdate = 1;
							rif.invokeExternalFunction(mro, cid, createOrUpdate,
									null, bsession);
						} catch (Exception e) {
							getLogger()
							.log(Level.SEVERE,
									envMgr.getMessageByLocale(
											"itemBulk.facade.invokeTriggerForItem.error",
											bsession,
											"calling trigger failed for item: ")
											+ cid.getItemId()
											+ " history id:"
											+ cid.getItemHistoryId());
						}
					}
				}
			}

			long t3 = System.currentTimeMillis() - t0;
			getLogger().log(Level.FINE,
					"\tfinished batch updateItemsBulk in " + t3 + "ms");

			getLogger().log(Level.FINE, "after calling triggers");
			
			/*
			 * AMQP Item Topic Message publish is done here;
			 * cidList is only filled when no pre-save rules were run.
			 */
			try {
				// Messages are sent only when AMQP item messages are enabled, history rows exist,
				// and the repository name map holds either this repository or the
				// 'allrepositories' entry.
				if (envMgr.isAmpqItemTopicMsgEnabled() && cidList != null && cidList.size() > 0 &&
						(envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null ||
								envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(mdo.getMasterRepository().getName())!=null)) {

					boolean isAmpqItemStoreTopicMsgIncludeDataInd = envMgr
							.isAmpqItemStoreTopicMsgIncludeDataInd();

					ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();
					Iterator<?> it1 = cidList.iterator();
					List<Long> updatedItemIdList = new ArrayList<Long>();
					CustomItemId cid = null;
					while (it1.hasNext()) {
						cid = (CustomItemId) it1.next();
						// Only entries with both ids set are reported. Their data is read back
						// through the same connection after the commit, so it reflects the update.
						if (cid != null && cid.getItemId() != null
								&& cid.getItemHistoryId() != null) 
							updatedItemIdList.add(cid.getItemId());
					}

					if (updatedItemIdList.size() > 0) {
						getBatchAttrDataWithTopicData(updatedItemIdList,
								recordMsgDetailObjList,
								isAmpqItemStoreTopicMsgIncludeDataInd, conn); 					
					}
					
                    // The batch size is capped at the list size. With 120 records and a batch size
                    // of 50, publishUpdateAllItemTopicMsg sends three messages of 50, 50 and 20.
                    if (recordMsgDetailObjList.size() > 0) {                    
                            int msgBatchSize = envMgr.getAmpqItemPromoteTopicMsgBatchSize();
                            if (msgBatchSize > recordMsgDetailObjList.size()) //don't bother to split it if the size is smaller than msgBatchSize
                            	msgBatchSize = recordMsgDetailObjList.size();
                          	publishUpdateAllItemTopicMsg(1, mdo.getMasterRepository(), msgBatchSize,
                          			recordMsgDetailObjList, bsession);
                    }
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				// don't throw Exception here, otherwise it will rollback. 
			}
			
		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.updateItemsBulk.error", bsession,
							"updateItemsBulk failed:")
							+ e.getMessage());
			e.printStackTrace();
			// Rollback only undoes uncommitted work. Once updateSnapshotKeyValueBulk has
			// committed, everything before it on this connection is already permanent.
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE,
							"rollback failed:" + ee.getMessage());
				}
			}
			throw e;
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Leave updateItemsBulk");

	}

	/**
	 * Overload that records the operation user and job id as 0.
	 */
	public void deleteItemsBulk(Long masterRepoId, String masterRepoName,
			ArrayList<Long> itemList, boolean invokeExternalFunction,
			Bsession bsession) throws Exception {
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		deleteItemsBulk(masterRepoId, masterRepoName, itemList,
				invokeExternalFunction, bsession, operationUserId,
				operationJobId);
	}

	/**
	 * Deletes the listed items of one repository. History rows with action 'delete' are written
	 * while the items still exist and are committed at once. External functions then receive each
	 * item as it still stands. After that, dependent data is removed in a fixed order, each helper
	 * committing itself, and the item rows go last.
	 */
	public void deleteItemsBulk(Long masterRepoId, String masterRepoName,
			ArrayList<Long> itemList, boolean invokeExternalFunction,
			Bsession bsession, Long operationUserId, Long operationJobId)
					throws Exception {

		getLogger().log(Level.FINE, "Enter deleteItemsBulk");

		PreparedStatement st = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			String itemIds = StringUtils.convertListToString(itemList);
			ArrayList<CustomItemId> cidList = null;
			if (DataAccessHelper.isSQLServer)
				cidList = createItemHistoryBulkMS(conn, itemIds, true,
						operationUserId, operationJobId);
			else if (DataAccessHelper.isPostgreSQL)
				cidList = createItemHistoryBulkPostgres(conn, itemIds, true,
						operationUserId, operationJobId);
			else
				cidList = createItemHistoryBulkOR(conn, itemIds, true,
						operationUserId, operationJobId);

			getLogger().log(Level.FINE, "after createItemHistoryBulk");

			// Committed before any external function runs, so a later failure in this method no
			// longer removes the history rows.
			conn.commit();
			
			if (invokeExternalFunction && cidList != null) {
				MasterRepositoryObject masterRepositoryObj = RepositoryFacade
						.getInstance().getMasterRepository(masterRepoId,
								bsession);
				Iterator<?> it1 = cidList.iterator();
				while (it1.hasNext()) {
					CustomItemId cid = (CustomItemId) it1.next();
					if (cid != null) {
						try {
							int delete = 3;
							cid.setItemHistoryId(null); // history id is cleared for delete
							// The item is loaded before any deletion step, so the external
							// function gets its full current data.
							CustomRepositoryItem currentDeleteItem = 
									RepositoryDataFacade.getInstance().getItem(cid.getItemId(), masterRepositoryObj, false, bsession);
							rif.invokeExternalFunction(masterRepositoryObj, cid, delete,
										currentDeleteItem, bsession);
						} catch (Exception ee) {
							getLogger()
							.log(Level.SEVERE,
									envMgr.getMessageByLocale(
											"itemBulk.facade.invokeTriggerForItem.error",
											bsession,
											"calling trigger failed for item: ")
											+ cid.getItemId()
											+ " history id:"
											+ cid.getItemHistoryId());
							getLogger().log(Level.SEVERE, ee.getMessage());
						}
					}
				}
			}

			getLogger().log(Level.FINE, "after calling triggers");
			conn.commit();

			
			// Must run before deleteSnapshotDataBulk. Its subqueries read the parent attribute
			// values of these items from B_SNAPSHOT_<masterRepoId>, which would match nothing once
			// those rows were gone.
			deleteExtendedDataBulk(conn, masterRepoId, itemIds, bsession);			
			getLogger().log(Level.FINE, "after calling snapshot delete");
			
			deleteSnapshotKeyValueDataBulk(conn, masterRepoId, itemIds);
			getLogger().log(Level.FINE, "after calling snapshotKeyValue delete");			
			deleteSnapshotDataBulk(conn, masterRepoId, itemIds);
			getLogger().log(Level.FINE, "after calling snapshot delete");
			
			deleteMediaMappingDataBulk(conn, masterRepoId, itemIds);
			getLogger().log(Level.FINE, "after calling media mapping delete");
			
			deleteSaveSetDataBulk(conn, masterRepoId, itemIds);
			getLogger().log(Level.FINE, "after calling save set delete");
			
			deletePendingRequestDataBulk(conn, masterRepoId, itemIds);
			getLogger().log(Level.FINE, "after calling pending request delete");
			
			// Removes links and properties one item at a time. A failure for one item is logged
			// and does not stop the rest.
			deleteRelationDataBulk(conn, masterRepoId, itemList);
			getLogger().log(Level.FINE, "after calling relation delete");

			DBRetryInfo retry = new DBRetryInfo(getLogger());
			// Retry pattern used throughout. clear() resets the state, and a failing attempt whose
			// exception isRetryNeeded rejects is rethrown. The loop repeats while isLastRetry() is
			// false, sleeping getInterval() before each new attempt.
			do {
				retry.clear();
				try {
					st = conn
							.prepareStatement("delete from b_master_repository_item where item_id in "
									+ "(" + itemIds + ")");

					st.execute();
					conn.commit();
					st.close();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteItemsBulk")) {
						getLogger()
						.fine("ERROR: "
								+ "deleteItemsBulk" + ": exception: " + e.getMessage());
						throw e;
					}
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (Exception ee) {

						}
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry deleteItemsBulk");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());

			getLogger().log(Level.FINE, "after calling item delete");

		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.deleteItemsBulk.error", bsession,
							"deleteItemsBulk failed: ")
							+ e.getMessage());

			// Rolls back only the current uncommitted work; history rows and dependent deletions
			// committed earlier stay in place.
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception e1) {
				}
			}
			throw e;
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}

		}

		getLogger().log(Level.FINE, "Leave deleteItemsBulk");

	}

	/**
	 * Removes the items' rows from the repository's snapshot table, whose name comes from the
	 * repository id: id 17 gives B_SNAPSHOT_17. A null itemIds returns without touching the table.
	 * Each successful attempt commits.
	 */
	private void deleteSnapshotDataBulk(Connection conn, Long masterRepoId,
			String itemIds) throws Exception {
		getLogger().log(Level.FINE, "Enter deleteSnapshotDataBulk");
		getLogger()
		.log(Level.FINE, "deleteSnapshotDataBulk:itemIds:" + itemIds);
		if (itemIds == null) {
			return;
		}
		PreparedStatement st = null;
		try {
			DBRetryInfo retry = new DBRetryInfo(getLogger());
			String sql = "delete from B_SNAPSHOT_" + masterRepoId.intValue()
					+ " where item_id"
					+ " in (" + itemIds + ")";
			do {
				retry.clear();
				try {
					st = conn.prepareStatement(sql);
					st.execute();
					conn.commit();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteSnapshotDataBulk")) {
						getLogger()
						.fine("ERROR: "
								+ "deleteSnapshotDataBulk" + ": exception: " + e.getMessage());
						throw e;
					}
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (Exception ee) {

						}
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry deleteSnapshotDataBulk");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ee) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit deleteSnapshotDataBulk");
	}

	/**
	 * Same as deleteSnapshotDataBulk for the key-value table, e.g. B_SNAPSHOT_17_KV. It runs only
	 * when rf reports that table exists for the repository; otherwise nothing is deleted.
	 */
	private void deleteSnapshotKeyValueDataBulk(Connection conn, Long masterRepoId,
			String itemIds) throws Exception {

		getLogger().log(Level.FINE, "Enter");
		getLogger()
		.log(Level.FINE, "deleteSnapshotKeyValueDataBulk:itemIds:" + itemIds);
		if (itemIds == null) {
			return;
		}
		PreparedStatement st = null;
		try {
			DBRetryInfo retry = new DBRetryInfo(getLogger());
			boolean kvExists = rf.doesSnapshotKeyValueTableExist(masterRepoId, conn);
			if (kvExists) {
				String sql = "delete from B_SNAPSHOT_" + masterRepoId.intValue() + "_KV"
						+ " where item_id"
						+ " in (" + itemIds + ")";
				do {
					retry.clear();
					try {
						st = conn.prepareStatement(sql);
						st.execute();
						conn.commit();
					} catch (Exception e) {
						if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteSnapshotKeyValueDataBulk")) {
							getLogger()
							.fine("ERROR: "
									+ "deleteSnapshotKeyValueDataBulk" + ": exception: " + e.getMessage());
							throw e;
						}
					} finally {
						if (st != null) {
							try {
								st.close();
							} catch (Exception ee) {

							}
						}
					}
					if (!retry.isLastRetry()) {
						getLogger().info("Database deadlocked, retry deleteSnapshotKeyValueDataBulk");
						Thread.sleep(retry.getInterval());
					}
				} while (!retry.isLastRetry());

			}		
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ee) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Deletes items in the extended repository that belong to the deleted items. Only the first
	 * join condition and the first child repository are used. The child attribute F_<child id> in
	 * the extended snapshot is matched against the parent attribute F_<parent id> read from this
	 * repository's snapshot. With parent 10, child 20, repository 5 and extended repository 8,
	 * items of B_SNAPSHOT_8 whose F_20 is among the F_10 values of the listed items are removed.
	 */
	private void deleteExtendedDataBulk(Connection conn, Long masterRepoId,
			String itemIds, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter deleteExtendedBulk");
		getLogger()
		.log(Level.FINE, "deleteExtendedBulk:itemIds:" + itemIds);
		if (itemIds == null) {
			return;
		}
		PreparedStatement st = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {


			// The Hibernate session is opened for the duration of the facade calls below and
			// released with closeIfLocal in finally. The Session object itself is not used here.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();				
			BlinkRelationship extendedLinkRel = 
					RepositoryLinkFacade.getInstance().getExtendedLinkRelationship(masterRepoId, false, bsession);
			if (extendedLinkRel != null) {
				List<BlinkJoinCondition> joinCondList =
						rlf.getLinkJoinConditionList(
								extendedLinkRel.getLinkRelationshipId(), true, bsession);

				// The join conditions are attached to the relationship object before it is handed
				// to getLinkChildRepositoryList.
				HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
				joinSet.addAll(joinCondList);
				extendedLinkRel.setBlinkJoinConditions(joinSet);

				if (joinCondList != null) {
					Iterator<BlinkJoinCondition> iter = joinCondList.iterator();

					if (iter.hasNext()) {
						// get the first one to find out the attribute relationship
						BlinkJoinCondition ljc = iter.next();
						BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
						String parentAttrFname = null;
						if (parentAttr != null) {
							parentAttrFname = "F_"
									+ parentAttr.getFormatAttrId();
						}
						BformatAttr childAttr = ljc.getBformatAttrByChildFormatAttrId();  
						String childAttrFname = null;
						if (childAttr != null) {
							childAttrFname =  "F_" + childAttr.getFormatAttrId();
						}

						// get extended repository
						BlinkChildRepository extRepo = null;

						List<?> linkChildRepoList =
								RepositoryLinkFacade.getInstance().
								getLinkChildRepositoryList(extendedLinkRel, bsession);

						if (linkChildRepoList != null && linkChildRepoList.size() > 0) {
							extRepo =
									(BlinkChildRepository) linkChildRepoList
									.get(0);
						}
						if (extRepo != null) {
							DBRetryInfo retry = new DBRetryInfo(getLogger());
							Long extRepoId = extRepo.getBmasterRepository().getMasterRepositoryId();

							// Item rows of the extended repository are deleted first and their
							// snapshot rows second, because the first statement finds its targets
							// through B_SNAPSHOT_<extRepoId>. Reversing the order would leave the
							// extended items undeleted.
							do {
								retry.clear();
								try {
									// delete data in extended repository

									String sql = 
											"DELETE FROM B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID in ("
                                                    + "select ITEM_ID from B_SNAPSHOT_" +
													extRepoId + " where " + 
                                                    childAttrFname + " in (" +
													"select " +
													parentAttrFname + " from " +
													"B_SNAPSHOT_" + masterRepoId + 
													" where " + "ITEM_ID" + 
													" in (" + itemIds + ")" + " ))";
									st = conn.prepareStatement(sql);
									st.execute();
									st.close();
									conn.commit();
								} catch (Exception e) {
									if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteExtendedDataBulk")) {
										getLogger()
										.fine("ERROR: "
												+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
										throw e;
									}
								} finally {
									if (st != null) {
										try {
											st.close();
										} catch (Exception ee) {

										}
									} 
								}
								if (!retry.isLastRetry()) {
									getLogger().info("Database deadlocked, retry deleteExtendedDataBulk");
									Thread.sleep(retry.getInterval());
								}
							} while (!retry.isLastRetry());

							do {
								retry.clear();
								try {
									// delete snapshot data in extended repository

									String sql = "DELETE FROM B_SNAPSHOT_" +
											extRepoId + " where " + 
											childAttrFname + " in (" +
											"select " +
											parentAttrFname + " from " +
											"B_SNAPSHOT_" + masterRepoId + 
											" where " + "ITEM_ID" + 
											" in (" + itemIds + ")" + " )";

									st = conn.prepareStatement(sql);
									st.execute();
									st.close();
									conn.commit();
								} catch (Exception e) {
									if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteExtendedDataBulk")) {
										getLogger()
										.fine("ERROR: "
												+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
										throw e;
									}
								} finally {
									if (st != null) {
										try {
											st.close();
										} catch (Exception ee) {

										}
									} 
								}
								if (!retry.isLastRetry()) {
									getLogger().info("Database deadlocked, retry deleteExtendedDataBulk");
									Thread.sleep(retry.getInterval());
								}
							} while (!retry.isLastRetry());
						}
					}
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
				}
			}
			throw e;
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception ee) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit deleteExtendedDataBulk");
	}

	/**
	 * Removes pending-request data of these items in dependency order: attribute rows, then detail
	 * rows, then the repository and request headers of this repository that no longer have any
	 * detail row. All four statements run in one attempt and commit together, so a retry repeats
	 * the whole set.
	 */
	private void deletePendingRequestDataBulk(Connection conn,
			Long masterRepoId, String itemIds) throws Exception {
		getLogger().log(Level.FINE, "Enter deletePendingRequestDataBulk");
		getLogger().log(Level.FINE,
				"deletePendingRequestDataBulk:itemIds:" + itemIds);
		if (itemIds == null) {
			return;
		}
		PreparedStatement st1 = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;

		try {
			DBRetryInfo retry = new DBRetryInfo(getLogger());
			String SQL_DELETE_PENDING_REQUEST_ATTR = "delete from B_PENDING_REQUEST_ATTR where PENDING_REQUEST_DETAIL_ID in (select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID in ("
					+ itemIds + ")" + " and pr.REPOSITORY_ID =?)";

			String SQL_DELETE_PENDING_REQUEST_DETAIL = "delete from B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID in ("
					+ itemIds + ")" + " and pr.REPOSITORY_ID=?)";

			// These two sweeps are not limited to the listed items: any pending request of this
			// repository left without detail rows is removed.
			String SQL_DELETE_PENDING_REQUEST_REPO = "delete from B_PENDING_REQUEST_REPO where PENDING_REQUEST_ID not in (select prd.PENDING_REQUEST_ID from B_PENDING_REQUEST_DETAIL prd) and MASTER_REPOSITORY_ID=?";
			String SQL_DELETE_PENDING_REQUEST = "delete from B_PENDING_REQUEST where PENDING_REQUEST_ID not in (select prd.PENDING_REQUEST_ID from B_PENDING_REQUEST_DETAIL prd) and REPOSITORY_ID=?";

			do {
				retry.clear();
				try {
					st1 = conn
							.prepareStatement(SQL_DELETE_PENDING_REQUEST_ATTR);
					st1.setLong(1, masterRepoId);
					st1.execute();
					st1.close();

					st2 = conn
							.prepareStatement(SQL_DELETE_PENDING_REQUEST_DETAIL);
					st2.setLong(1, masterRepoId);
					st2.execute();
					st2.close();

					st3 = conn
							.prepareStatement(SQL_DELETE_PENDING_REQUEST_REPO);
					st3.setLong(1, masterRepoId);
					st3.execute();
					st3.close();

					// st3 is reused for the last statement after being closed.
					st3 = conn.prepareStatement(SQL_DELETE_PENDING_REQUEST);
					st3.setLong(1, masterRepoId);
					st3.execute();
					st3.close();
					conn.commit();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.deletePendingRequestDataBulk")) {
						getLogger()
						.fine("ERROR: "
								+ "deletePendingRequestDataBulk" + ": exception: " + e.getMessage());
						throw e;
					}
				} finally {
					if (st1 != null) {
						try {
							st1.close();
						} catch (Exception ee) {

						}
					}
					if (st2 != null) {
						try {
							st2.close();
						} catch (Exception ee) {

						}
					}
					if (st3 != null) {
						try {
							st3.close();
						} catch (Exception ee) {

						}
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry deletePendingRequestDataBulk");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
				}
			}
			throw e;
		} finally {
			if (st1 != null) {
				try {
					st1.close();
				} catch (Exception ee) {
				}
			}
			if (st2 != null) {
				try {
					st2.close();
				} catch (Exception ee) {
				}
			}
			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception ee) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit deletePendingRequestDataBulk");
	}

	/**
	 * Deletes media mapping rows of the listed items for this repository only; rows with the same
	 * item ids under other repositories are kept.
	 */
	private void deleteMediaMappingDataBulk(Connection conn, Long masterRepoId,
			String itemIds) throws Exception {
		getLogger().log(Level.FINE, "Enter deleteMediaMappingDataBulk");
		getLogger().log(Level.FINE,
				"deleteMediaMappingDataBulk:itemIds:" + itemIds);
		if (itemIds == null) {
			return;
		}
		PreparedStatement st = null;
		try {
			DBRetryInfo retry = new DBRetryInfo(getLogger());
			String SQL_DELETE_MEDIA_MAPPING = "DELETE FROM B_MEDIA_MAPPING WHERE MASTER_REPOSITORY_ID = ? and ITEM_ID in ("
					+ itemIds + ")";
			do {
				retry.clear();
				try {
					st = conn.prepareStatement(SQL_DELETE_MEDIA_MAPPING);
					st.setLong(1, masterRepoId);
					st.execute();
					conn.commit();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteMediaMappingDataBulk")) {
						getLogger()
						.fine("ERROR: "
								+ "deleteMediaMappingDataBulk" + ": exception: " + e.getMessage());
						throw e;
					}
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (Exception ee) {

						}
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry deleteMediaMappingDataBulk");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();

			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
				}
			}
			throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
				}
			}
		}
		getLogger().log(Level.FINE, "Exit deleteMediaMappingDataBulk");
	}

	/**
	 * Each item commits separately, and a failed item is rolled back alone and logged. After the
	 * loop, successful items have lost their links while failed ones keep theirs. The caller is
	 * not told about per-item failures.
	 */
	private void deleteRelationDataBulk(Connection conn,
			Long masterRepoId, ArrayList<Long> itemList)
					throws Exception {
		getLogger().log(Level.FINE, "Enter deleteRelationDataBulk");
		getLogger().log(Level.FINE, "deleteRelationDataBulk:itemList");
		if (itemList == null || itemList.size() == 0) {
			return;
		}
		try {
			Iterator<Long> it = itemList.iterator();
			while (it.hasNext()) {
				Long itemId = it.next();
				try {
					rif.deleteRepositoryLinksAndPropertiesForItem(itemId, conn);
					if (conn != null) {
						conn.commit();
					}
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
					if ((conn != null)) {
						try {
							conn.rollback();
						} catch (Exception ex) {

						}
					}
				}

			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			throw e;
		}

		getLogger().log(Level.FINE, "Exit deleteRelationDataBulk");
	}

	/**
	 * Removes the items from saved sets that belong to this repository. The saved sets themselves
	 * remain, possibly empty.
	 */
	private void deleteSaveSetDataBulk(Connection conn, Long masterRepoId,
			String itemIds) throws Exception {

		getLogger().log(Level.FINE, "Enter deleteSaveSetDataBulk");
		getLogger()
		.log(Level.FINE, "deleteSaveSetDataBulk:itemIds:" + itemIds);
		if (itemIds == null) {
			return;
		}
		PreparedStatement st = null;
		try {
			DBRetryInfo retry = new DBRetryInfo(getLogger());
			String SQL_DELETE_SAVED_SET = "DELETE FROM B_SAVED_SET_ITEM WHERE SAVED_SET_ID IN ( SELECT SAVED_SET_ID FROM B_SAVED_SET WHERE MASTER_REPOSITORY_ID = ? ) and ITEM_ID in ("
					+ itemIds + ")";

			do {
				retry.clear();
				try {
					st = conn.prepareStatement(SQL_DELETE_SAVED_SET);
					st.setLong(1, masterRepoId);
					st.execute();
					conn.commit();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.deleteSaveSetDataBulk")) {
						getLogger()
						.fine("ERROR: "
								+ "deleteSaveSetDataBulk" + ": exception: " + e.getMessage());
						throw e;
					}
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (Exception ee) {

						}
					} 
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry deleteSaveSetDataBulk");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, e.getMessage());
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
				}
			}
			throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ee) {
					getLogger().log(Level.SEVERE, ee.getMessage());
				}
			}
		}
		getLogger().log(Level.FINE, "Exit deleteSaveSetDataBulk");
	}

	/**
	 * SQL Server attribute update using XML DML on attr_data for every listed item. A blank value
	 * deletes the /Item/<attr> element. Otherwise three statements cover items whose element has
	 * text, has no text, or is missing, so every item ends with the new value. All statements run
	 * inside one retry loop and are committed by the caller.
	 */
	private void updateItemsBulkSingleAttributeMS(Connection conn, Long repoId,
			String itemIds, String attrSystemName, String value, Long userId)
					throws Exception {
		getLogger().log(Level.FINE, "enter updateItemsBulkSingleAttributeMS");
		getLogger().log(Level.FINE,
				"updateItemsBulkSingleAttributeMS:attrName:" + attrSystemName);
		getLogger().log(Level.FINE,
				"updateItemsBulkSingleAttributeMS:attrValue:" + value);
		if (attrSystemName == null) {
			return;
		}
		PreparedStatement st1 = null;
		PreparedStatement st12 = null;
		PreparedStatement st2 = null;
		String uquery = null;
		String u2query = null;
		String iquery = null;
		String dquery = null;
		// Single quotes are doubled because the name and value are placed inside the quoted XQuery
		// string of the SQL text, e.g. it's becomes it''s.
		String sqlAttrName = escapeSqlLiteral(attrSystemName);
		String sqlValue = escapeSqlLiteral(value);
		DBRetryInfo retry = new DBRetryInfo(getLogger());
		try {
			// The attribute's data type decides where the value is stored: MEDIA values live in
			// b_media_mapping, not in attr_data, so they go to updateMediaBulk.
			Long formatAttrId = rdf.getFormatAttrId(attrSystemName);
			String dataTypeStr = rdf.getAttrDataType(formatAttrId, repoId);

			if (dataTypeStr != null && dataTypeStr.equals("MEDIA")) {
				updateMediaBulk(conn, repoId, attrSystemName, value, itemIds);
				return;
			}

			do {
				retry.clear();
				try {
					// Null or whitespace-only, e.g. '   ', counts as clearing the attribute.
					if (value == null || (value != null && value.trim().length() == 0)) {
						getLogger().log(Level.FINE, "updateItemsBulkSingleAttributeMS:doing deleting tag");

						dquery = "update b_master_repository_item set modify_action='update',"
										+ "record_state="
										+ 2
										+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
										+ "attr_data.modify('delete /Item/"
										+ sqlAttrName
										+ "') where attr_data is not null and "
										+ "item_id in (" + itemIds + ")";

						st1 = conn.prepareStatement(dquery);
						st1.setLong(1, userId);
						st1.setLong(2, userId);
						// One timestamp is used for both last_update_datetime and
						// attr_last_update_datetime, so they match exactly.
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						st1.setTimestamp(3, ts);
						st1.setTimestamp(4, ts);
						st1.execute();

						if (st1 != null) {
							st1.close();
						}
					} else {

						getLogger().log(Level.FINE, "updateItemsBulkSingleAttributeMS:doing update");
						// This statement has no filter on the element. It sets modify_action,
						// record_state, the cleared error indicators and the audit columns on
						// every listed item with attr_data, even where the replace finds no text
						// node.
						uquery = "update b_master_repository_item set modify_action='update',"
										+ "has_error_ind=null,overall_error_ind=null,has_error_ind_1=null,has_error_ind_2=null,has_error_ind_3=null,has_error_ind_4=null,has_error_ind_5=null,"
										+ "record_state="
										+ 2
										+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
										+ "attr_data.modify('replace value of (/Item/"
										+ sqlAttrName
										+ "/text())[1] "
										+ "with "
										+ "\""
										+ sqlValue
										+ "\""
										+ "') where attr_data is not null and "
										+ "item_id in (" + itemIds + ")";

						st1 = conn.prepareStatement(uquery);
						st1.setLong(1, userId);
						st1.setLong(2, userId);
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						st1.setTimestamp(3, ts);
						st1.setTimestamp(4, ts);
						st1.execute();

						// Second case: the element exists but has no text node, so the value is
						// inserted as text into the first /Item/<attr>.
						u2query = "update b_master_repository_item set modify_action='update',"
										+ "has_error_ind=null,overall_error_ind=null,has_error_ind_1=null,has_error_ind_2=null,has_error_ind_3=null,has_error_ind_4=null,has_error_ind_5=null,"
										+ "record_state="
										+ 2
										+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
										+ "attr_data.modify('insert text{"
										+ "\""
										+ sqlValue
										+ "\""
										+ "} into "
										+ "(/Item/"
										+ sqlAttrName
										+ ")[1]') where "
										+ "attr_data is not null and attr_data.exist('/Item/"
										+ sqlAttrName
										+ "/text()') = 0 and item_id in ("
										+ itemIds
										+ ")";


						st12 = conn.prepareStatement(u2query);
						st12.setLong(1, userId);
						st12.setLong(2, userId);
						st12.setTimestamp(3, ts);
						st12.setTimestamp(4, ts);
						st12.execute();

						// Third case: items lacking the element get a new <attr>value</attr>
						// appended under /Item. Audit columns are not repeated, because the first
						// statement already set them on these items.
						iquery = "update b_master_repository_item set "
								+ "attr_data.modify('insert <"
								+ sqlAttrName
								+ ">"
								+ sqlValue
								+ "</"
								+ sqlAttrName
								+ "> into "
								+ "(/Item)[1]') where attr_data is not null and attr_data.exist('/Item/"
								+ sqlAttrName
								+ "') !=1 and item_id in (" + itemIds + ")";

						st2 = conn.prepareStatement(iquery);
						st2.execute();

						if (st1 != null) {
							st1.close();
						}
						if (st12 != null) {
							st12.close();
						}
						if (st2 != null) {
							st2.close();
						}
					}
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.updateItemsBulkSingleAttributeMS")) {
						getLogger()
						.fine("ERROR: "
								+ "updateItemsBulkSingleAttributeMS" + ": exception: " + e.getMessage());
						throw e;
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry updateItemsBulkSingleAttributeMS");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.modifyAttr.error", null,
							"modify attribute")
							+ "("
							+ attrSystemName
							+ ") value("
							+ value
							+ ") failed.");

			getLogger().log(Level.SEVERE, e.getMessage());
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			throw e;
		}
		getLogger().log(Level.FINE, "leave updateItemsBulkSingleAttributeMS");
	}

	/**
	 * PostgreSQL attribute update through the database functions epim_delete_xml_element,
	 * epim_update_xml_element and epim_insert_xml_element. The name and value are bound as
	 * parameters rather than spliced into the text. MEDIA attributes go to updateMediaBulk, and a
	 * blank value deletes the element. Otherwise, items that have the element are updated and
	 * items without it get one inserted under Item.
	 */
	private void updateItemsBulkSingleAttributePostgres(Connection conn,
			Long repoId, String itemIds, String attrSystemName, String value,
			Long userId) throws Exception {
		getLogger().log(Level.FINE,
				"enter updateItemsBulkSingleAttributePostgres");
		getLogger().log(Level.FINE,
				"updateItemsBulkSingleAttributePostgres:"+attrSystemName);
		getLogger().log(Level.FINE,
				"updateItemsBulkSingleAttributePostgres:"+value);
		if (attrSystemName == null) {
			return;
		}
		PreparedStatement st1 = null;
		PreparedStatement st12 = null;
		String uquery = null;
		String u2query = null;
		String dquery = null;
		DBRetryInfo retry = new DBRetryInfo(getLogger());
		try {
			Long formatAttrId = rdf.getFormatAttrId(attrSystemName);
			String dataTypeStr = rdf.getAttrDataType(formatAttrId, repoId);

			if (dataTypeStr != null && dataTypeStr.equals("MEDIA")) {
				updateMediaBulk(conn, repoId, attrSystemName, value, itemIds);
				return;
			}

			do {
				retry.clear();
				try {
					if (value == null || (value != null && value.trim().length() == 0)) {
						getLogger().log(Level.FINE,
								"updateItemsBulkSingleAttributePostgres deleting tag");

						// Parameters 1 and 2 take the user id, 3 and 4 the timestamp, and 5 the
						// attribute name passed to epim_delete_xml_element.
						dquery = "update b_master_repository_item set modify_action='update',"
										+ "record_state="
										+ 2
										+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
										+ "attr_data = epim_delete_xml_element(?, attr_data)"
										+ " where attr_data is not null and "
										+ "item_id in (" + itemIds + ")";

						st1 = conn.prepareStatement(dquery);
						st1.setLong(1, userId);
						st1.setLong(2, userId);
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						st1.setTimestamp(3, ts);
						st1.setTimestamp(4, ts);
						st1.setString(5, attrSystemName);
						st1.execute();

						if (st1 != null) {
							st1.close();
						}
					} else {

						getLogger().log(Level.FINE, "updateItemsBulkSingleAttributeMS:doing update");
						uquery = "update b_master_repository_item set modify_action='update',"
								+ "has_error_ind=null,overall_error_ind=null,has_error_ind_1=null,has_error_ind_2=null,has_error_ind_3=null,has_error_ind_4=null,has_error_ind_5=null,"
								+ "record_state="
								+ 2
								+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
								+ "attr_data = epim_update_xml_element(?, ?, attr_data)"
								+ " where attr_data is not null and "
								+ "item_id in (" + itemIds + ")";


						st1 = conn.prepareStatement(uquery);
						st1.setLong(1, userId);
						st1.setLong(2, userId);
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						st1.setTimestamp(3, ts);
						st1.setTimestamp(4, ts);
						st1.setString(5, attrSystemName);
						st1.setString(6, value);
						st1.execute();

						// Runs after the update and only where xpath_exists finds no /Item/<attr>.
						// Parameters 5 and 6 feed the insert function, and 7 builds the xpath:
						// '/Item/' || 'F_12' gives '/Item/F_12'.
						u2query = "update b_master_repository_item set modify_action='update',"
								+ "has_error_ind=null,overall_error_ind=null,has_error_ind_1=null,has_error_ind_2=null,has_error_ind_3=null,has_error_ind_4=null,has_error_ind_5=null,"
								+ "record_state="
								+ 2
								+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
								+	"attr_data = epim_insert_xml_element(?, ?, 'Item',attr_data)"
								+ " where "
								+ "attr_data is not null and not xpath_exists('/Item/' || ?"
								+ ",attr_data) and item_id in ("
								+ itemIds
								+ ")";


						st12 = conn.prepareStatement(u2query);
						st12.setLong(1, userId);
						st12.setLong(2, userId);
						st12.setTimestamp(3, ts);
						st12.setTimestamp(4, ts);
						st12.setString(5, attrSystemName);
						st12.setString(6, value);
						st12.setString(7, attrSystemName);
						st12.execute();

						if (st1 != null) {
							st1.close();
						}
						if (st12 != null) {
							st12.close();
						}
					}
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.updateItemsBulkSingleAttributeMS")) {
						getLogger()
						.fine("ERROR: "
								+ "updateItemsBulkSingleAttributeMS" + ": exception: " + e.getMessage());
						throw e;
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry updateItemsBulkSingleAttributeMS");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.modifyAttr.error", null,
							"modify attribute")
							+ "("
							+ attrSystemName
							+ ") value("
							+ value
							+ ") failed.");

			getLogger().log(Level.SEVERE, e.getMessage());
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			throw e;
		}
		getLogger().log(Level.FINE,
				"leave updateItemsBulkSingleAttributePostgres");
	}

	/**
	 * OR-backend attribute update with deletexml, updatexml and appendchildxml on attr_data.
	 * Unlike the other two backends there is no retry loop. ITEM_ACTION_STATUS is set instead of
	 * record_state, and the error indicators are left as they are. MEDIA attributes go to
	 * updateMediaBulk.
	 */
	private void updateItemsBulkSingleAttributeOR(Connection conn, Long repoId,
			String itemIds, String attrSystemName, String value, Long userId)
					throws Exception {
		getLogger().log(Level.FINE, "enter updateItemsBulkSingleAttributeOR");
		getLogger().log(Level.FINE,
				"updateItemsBulkSingleAttributeOR:attrName:" + attrSystemName);
		getLogger().log(Level.FINE,
				"updateItemsBulkSingleAttributeOR:attrValue:" + value);
		if (attrSystemName == null) {
			return;
		}
		PreparedStatement st1 = null;
		PreparedStatement st2 = null;
		String uquery = null;
		String iquery = null;
		String dquery = null;
		String sqlAttrName = escapeSqlLiteral(attrSystemName);
		String sqlValue = escapeSqlLiteral(value);
		try {
			Long formatAttrId = rdf.getFormatAttrId(attrSystemName);
			String dataTypeStr = rdf.getAttrDataType(formatAttrId, repoId);

			if (dataTypeStr != null && dataTypeStr.equals("MEDIA")) {
				updateMediaBulk(conn, repoId, attrSystemName, value, itemIds);
				return;
			}


			if (value == null || (value != null && value.trim().length() == 0)) {
				getLogger().log(Level.FINE, "updateItemsBulkSingleAttributeOR:doing deleting tag");
				// A blank value removes the element with deletexml. Items without the element only
				// get their audit columns stamped.
				dquery = "update b_master_repository_item bmi set modify_action='update',"
						+ "ITEM_ACTION_STATUS=" + 2
						+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
						+ "attr_data=deletexml(attr_data, '/Item/" + sqlAttrName
						+ "') where attr_data is not null and "
						+ "item_id in (" + itemIds + ")";

				st1 = conn.prepareStatement(dquery);
				st1.setLong(1, userId);
				st1.setLong(2, userId);
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				st1.setTimestamp(3, ts);
				st1.setTimestamp(4, ts);
				st1.execute();

				if (st1 != null) {
					st1.close();
				}

			} else {

				getLogger().log(Level.FINE, "updateItemsBulkSingleAttributeOR:doing update");
				// updatexml rewrites the text of /Item/<attr> on items that already have it, and
				// stamps the audit columns on every listed item with attr_data.
				uquery = "update b_master_repository_item set modify_action='update',"
						+ "ITEM_ACTION_STATUS=" + 2
						+ ",last_update_by=?, attr_last_update_by=?, last_update_datetime=?, attr_last_update_datetime=?,"
						+ "attr_data=updatexml(attr_data,'/Item/" + sqlAttrName
						+ "/text()', "  + "\'" + sqlValue + "\'"
						+ ") where attr_data is not null and "
						+ "item_id in (" + itemIds + ")";


				st1 = conn.prepareStatement(uquery);
				st1.setLong(1, userId);
				st1.setLong(2, userId);
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				st1.setTimestamp(3, ts);
				st1.setTimestamp(4, ts);
				st1.execute();

				// append the element to items that do not have it yet
				iquery = "update b_master_repository_item set "
						+ "attr_data=appendchildxml(attr_data, '/Item', "
						+ "xmltype('<" + sqlAttrName + ">" + sqlValue + "</" + sqlAttrName + ">')"
						+ ") where attr_data is not null and "
						+ "existsNode(attr_data, '/Item/" + sqlAttrName
						+ "') <1 and item_id in (" + itemIds + ")";

				st2 = conn.prepareStatement(iquery);
				st2.execute();

				if (st1 != null) {
					st1.close();
				}
				if (st2 != null) {
					st2.close();
				}
			}
		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.modifyAttr.error", null,
							"modify attribute")
							+ "("
							+ attrSystemName
							+ ") value("
							+ value
							+ ") failed.");

			getLogger().log(Level.SEVERE, e.getMessage());
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			throw e;
		}
		getLogger().log(Level.FINE, "leave updateItemsBulkSingleAttributeOR");
	}

	/**
	 * Doubles single quotes for SQL string literals, e.g. it's becomes it''s. Null stays null;
	 * callers splice the escaped value only on branches where the value is non-blank.
	 */
	private static String escapeSqlLiteral(String text) {
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * Reads the column names of b_master_repository_item from result-set metadata; 'where 1=0'
	 * returns no rows. The set ignores case, so a key workflow_state matches the column
	 * WORKFLOW_STATE.
	 */
	private static TreeSet<String> getItemColumnNames(Connection conn) throws Exception {
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		PreparedStatement st = conn.prepareStatement("select * from b_master_repository_item where 1=0");
		try {
			ResultSet rs = st.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				names.add(meta.getColumnName(i));
			}
			rs.close();
		} finally {
			st.close();
		}
		return names;
	}

	/**
	 * Overload with operation user and job id 0.
	 */
	public ArrayList<CustomItemId> createItemHistoryBulkMS(Connection conn,
			String itemIdList, boolean isDelete) throws Exception {
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		return createItemHistoryBulkMS(conn, itemIdList, isDelete,
				operationUserId, operationJobId);
	}

	/**
	 * Writes one SQL Server history row per existing listed item and returns their (history id,
	 * item id) pairs; ids with no item row produce no entry. A null itemIdList returns an empty
	 * list, and null operation ids become 0. The ids replace the placeholders as text: user 7 and
	 * job 0 give 'EXTERNAL_SESSION_INFO,7,0,getdate()'.
	 */
	public ArrayList<CustomItemId> createItemHistoryBulkMS(Connection conn,
			String itemIdList, boolean isDelete, Long operationUserId,
			Long operationJobId) throws Exception {

		getLogger().log(Level.FINE, "enter createItemHistoryBulkMS");
		getLogger().log(Level.FINE, "itemIdList:" + itemIdList);

		ArrayList<CustomItemId> list = new ArrayList<CustomItemId>();
		DBRetryInfo retry = new DBRetryInfo(getLogger());
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			if (itemIdList == null) {
				return list;
			}

			if (operationUserId == null)
				operationUserId = new Long(0);
			if (operationJobId == null)
				operationJobId = new Long(0);

			do {
				retry.clear();
				try {
					if (isDelete) {
						String sql = SQL_CREATE_ITEM_HISTORY_BULK_D1
								+ "("
								+ itemIdList
								+ ") "
								+ SQL_CREATE_ITEM_HISTORY_BULK_D2;
						sql = sql.replace("OPERATION_USER_VALUE",
								operationUserId.toString());
						sql = sql.replace("OPERATION_JOB_ID_VALUE",
								operationJobId.toString());
						st = conn.prepareStatement(sql);

					} else {
						String sql = SQL_CREATE_ITEM_HISTORY_BULK_U1
								+ "("
								+ itemIdList
								+ ") "
								+ SQL_CREATE_ITEM_HISTORY_BULK_U2;
						sql = sql.replace("OPERATION_USER_VALUE",
								operationUserId.toString());
						sql = sql.replace("OPERATION_JOB_ID_VALUE",
								operationJobId.toString());
						st = conn.prepareStatement(sql);
					}
					rs = st.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							CustomItemId cid = new CustomItemId();
							cid.setItemHistoryId(new Long(rs.getLong(1)));
							cid.setItemId(new Long(rs.getLong(2)));
							list.add(cid);
							getLogger().log(
									Level.FINE,
									"history id:" + cid.getItemHistoryId());
							getLogger().log(Level.FINE,
									"item id:" + cid.getItemId());
						}
					}
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.createItemHistoryBulkMS")) {
						getLogger()
						.fine("ERROR: "
								+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
						throw e;
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry createItemHistoryBulkMS");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());

		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.createItemHistoryBulkMS.error",
							null, "createItemHistoryBulkMS for items:")
							+ itemIdList);
			getLogger().log(Level.SEVERE, e.getMessage());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		getLogger().log(Level.FINE, "leave createItemHistoryBulkMS");
		return list;
	}

	public ArrayList<CustomItemId> createItemHistoryBulkPostgres(Connection conn,
			String itemIdList, boolean isDelete) throws Exception {
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		return createItemHistoryBulkPostgres(conn, itemIdList, isDelete,
				operationUserId, operationJobId);
	}

	/**
	 * PostgreSQL version in three statements: the insert stores its returned ids in the temporary
	 * table iHistory, a query reads them, and a drop removes the table. Null handling matches
	 * createItemHistoryBulkMS.
	 */
	public ArrayList<CustomItemId> createItemHistoryBulkPostgres(Connection conn,
			String itemIdList, boolean isDelete, Long operationUserId,
			Long operationJobId) throws Exception {

		getLogger().log(Level.FINE, "enter createItemHistoryBulkPostgres");
		getLogger().log(Level.FINE, "itemIdList:" + itemIdList);

		ArrayList<CustomItemId> list = new ArrayList<CustomItemId>();
		DBRetryInfo retry = new DBRetryInfo(getLogger());
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			if (itemIdList == null) {
				return list;
			}

			if (operationUserId == null)
				operationUserId = new Long(0);
			if (operationJobId == null)
				operationJobId = new Long(0);

			do {
				retry.clear();
				try {
					if (isDelete) {
						String sql = SQL_CREATE_ITEM_HISTORY_BULK_P_D1
								+ "("
								+ itemIdList
								+ ") "
								+ SQL_CREATE_ITEM_HISTORY_BULK_P_D2;
						sql = sql.replace("OPERATION_USER_VALUE",
								operationUserId.toString());
						sql = sql.replace("OPERATION_JOB_ID_VALUE",
								operationJobId.toString());
						st = conn.prepareStatement(sql);

					} else {
						String sql = SQL_CREATE_ITEM_HISTORY_BULK_P_U1
								+ "("
								+ itemIdList
								+ ") " 
								+ SQL_CREATE_ITEM_HISTORY_BULK_P_U2;
						sql = sql.replace("OPERATION_USER_VALUE",
								operationUserId.toString());
						sql = sql.replace("OPERATION_JOB_ID_VALUE",
								operationJobId.toString());
						st = conn.prepareStatement(sql);
					}
					// Run with execute because SELECT INTO creates iHistory and returns no rows;
					// the ids are read by the next query.
					st.execute();
					st.close();

					// now have the id and item id in iHistory table, return the rest
					String sql = "select * from iHistory";
					st = conn.prepareStatement(sql);

					rs = st.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							CustomItemId cid = new CustomItemId();
							cid.setItemHistoryId(new Long(rs.getLong(1)));
							cid.setItemId(new Long(rs.getLong(2)));
							list.add(cid);
							getLogger().log(
									Level.FINE,
									"history id:" + cid.getItemHistoryId());
							getLogger().log(Level.FINE,
									"item id:" + cid.getItemId());
						}
						rs.close();
					}
					st.close();
					// now drop the table
					sql = "drop table if exists iHistory";
					// Dropping iHistory at the end lets the next call on this connection create it
					// again with SELECT INTO.
					st = conn.prepareStatement(sql);
					st.execute();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.createItemHistoryBulkMS")) {
						getLogger()
						.fine("ERROR: "
								+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
						throw e;
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry createItemHistoryBulkMS");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());

		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.createItemHistoryBulkMS.error",
							null, "createItemHistoryBulkMS for items:")
							+ itemIdList);
			getLogger().log(Level.SEVERE, e.getMessage());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		getLogger().log(Level.FINE, "leave createItemHistoryBulkMS");
		return list;
	}

	public ArrayList<CustomItemId> createItemHistoryBulkOR(Connection conn,
			String itemIdList, boolean isDelete) throws Exception {
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		return createItemHistoryBulkOR(conn, itemIdList, isDelete,
				operationUserId, operationJobId);
	}

	/**
	 * OR-backend version in three steps without a retry loop. It reserves ids in
	 * b_item_history_temp, reads them back into the returned list, then inserts history rows that
	 * reuse those ids through a join on item_id.
	 */
	public ArrayList<CustomItemId> createItemHistoryBulkOR(Connection conn,
			String itemIdList, boolean isDelete, Long operationUserId,
			Long operationJobId) throws Exception {
		getLogger().log(Level.FINE, "enter createItemHistoryBulkOR");
		getLogger().log(Level.FINE, "itemIdList:" + itemIdList);

		ArrayList<CustomItemId> list = new ArrayList<CustomItemId>();
		PreparedStatement st1 = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		try {
			if (itemIdList == null) {
				return list;
			}

			if (operationUserId == null)
				operationUserId = new Long(0);
			if (operationJobId == null)
				operationJobId = new Long(0);

			// reserve history ids in the temp table
			st1 = conn
					.prepareStatement(SQL_CREATE_ITEM_HISTORY_BULK_OR_INSERT_TEMP
							+ "(" + itemIdList + ")");

			// Any failure goes straight to the catch, which logs and rethrows without a rollback;
			// the caller's handler rolls back.
			st1.execute();
			st1.close();

			st2 = conn.prepareStatement(SQL_CREATE_ITEM_HISTORY_BULK_OR_SELECT_TEMP+"("+itemIdList+")");

			rs = st2.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					CustomItemId cid = new CustomItemId();
					cid.setItemHistoryId(new Long(rs.getLong(1)));
					cid.setItemId(new Long(rs.getLong(2)));
					list.add(cid);
					getLogger().log(Level.FINE,
							"history id:" + cid.getItemHistoryId());
					getLogger()
					.log(Level.FINE, "item id:" + cid.getItemId());
				}
			}

			if (isDelete) {
				String sql = SQL_CREATE_ITEM_HISTORY_BULK_OR_D
						+ "("
						+ itemIdList
						+ ") ";
				sql = sql.replace("OPERATION_USER_VALUE",
						operationUserId.toString());
				sql = sql.replace("OPERATION_JOB_ID_VALUE",
						operationJobId.toString());
				st3 = conn.prepareStatement(sql);

			} else {
				String sql = SQL_CREATE_ITEM_HISTORY_BULK_OR_U + "("
						+ itemIdList + ") ";
				sql = sql.replace("OPERATION_USER_VALUE",
						operationUserId.toString());
				sql = sql.replace("OPERATION_JOB_ID_VALUE",
						operationJobId.toString());
				st3 = conn.prepareStatement(sql);
			}
			st3.execute();

		} catch (Exception e) {
			getLogger()
			.log(Level.SEVERE,
					envMgr.getMessageByLocale(
							"itemBulk.facade.createItemHistoryBulkMS.error",
							null, "createItemHistoryBulkMS for items:")
							+ itemIdList);
			getLogger().log(Level.SEVERE, e.getMessage());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st1 != null) {
				st1.close();
			}
			if (st2 != null) {
				st2.close();
			}
			if (st3 != null) {
				st3.close();
			}
		}
		getLogger().log(Level.FINE, "leave createItemHistoryBulkMS");
		return list;
	}

	/**
	 * Turns caller values into typed snapshot values for updateItemsBulk's snapshotDataMap. Column
	 * names of B_SNAPSHOT_<repo id> are read from metadata. Only F_ keys that match a column are
	 * kept, each converted by validator.validateAttrData with -1L as its first argument. A key
	 * whose conversion throws is logged and left out, so the result may hold fewer entries than
	 * the input.
	 */
	public HashMap<String, Object> convertToSnapshotObjects(
			Long masterRepoId, HashMap<String, String> changeValues,
			Bsession bsession) throws Exception {

		EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(
				bsession);

		HashMap<String, Object> snapshotColumns = new HashMap<String, Object>();
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// 'where 1=0' returns metadata without rows; the table name comes from the repository
			// id, so id 5 gives B_SNAPSHOT_5.
			PreparedStatement st = conn.prepareStatement("select * from B_SNAPSHOT_" + masterRepoId.intValue() + " where 1=0");
			ResultSet rs = st.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int cols = meta.getColumnCount();
			// Case-insensitive keys let F_12 match a column reported as f_12; only presence in the
			// map is checked.
			TreeMap<String, Integer> colTypeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i <= cols; i++) {
				colTypeMap.put(meta.getColumnName(i), new Integer(meta.getColumnType(i)));
			}
			if (rs != null) {
				rs.close();
			}if (st != null) {
				st.close();
			}


			Iterator<String> iter = changeValues
					.keySet().iterator();
			while (iter.hasNext()) {

				String attrName = iter.next();
				String value = changeValues.get(attrName);

				if (colTypeMap.get(attrName) != null) {
					if (attrName != null && attrName.startsWith("F_")) {
						String faName= "";
						try {
							BformatAttr bfa = FmtAttrManager.getInstance().getFormatAttrObj(attrName);
							faName = bfa.getName();
							CustomFormatAttrValue cfa = new CustomFormatAttrValue(attrName, value);
							// The converted object, not the raw string, goes into the result, so
							// updateSnapshotBulk can bind it with the column's data type.
							Object realValue = validator.validateAttrData(-1L, value, bfa, cfa, false, session);
							snapshotColumns.put(attrName, realValue);
						} catch (Exception ee) {
							getLogger().log(
									Level.SEVERE,
									envMgr.getMessageByLocale(
											"itemBulk.facade.snapshotConversion.error",
											bsession,
											"snapshot columns conversion failed for attribute ")
											+ faName + ": " + ee.getMessage());

						}
					}
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"snapshot columns conversion failed:" + e.getMessage());
			throw e;
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				throw e;
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		return snapshotColumns;
	}

	/**
	 * Keeps non-F_ keys whose values parse as Integer: WORKFLOW_STATE '3' gives 3, while 'abc' is
	 * dropped. STATE_UPDATE_TIME is always kept with a null value, since a timestamp string does
	 * not parse; updateStatusBulk still lists that column and binds the real Timestamp. A negative
	 * SECURITY_CONTEXT_VALUE is stored as null.
	 */
	private static HashMap<String, Integer> extractNonXMLFields(
			HashMap<String, String> changeValues) {
		if (changeValues == null) {
			return null;
		}
		HashMap<String, Integer> nonXMLFields = new HashMap<String, Integer>();
		Iterator<String> it = changeValues.keySet().iterator();
		while (it.hasNext()) {
			String attrName = it.next();
			if (attrName != null && !attrName.startsWith("F_")) {
				String value = changeValues.get(attrName);
				Integer intValue = null;
				try {
					intValue = new Integer(value);
				} catch (Exception e) {

				}
				if (intValue != null) {
					nonXMLFields.put(attrName, intValue);
				}
				if (attrName.equals("SECURITY_CONTEXT_VALUE")) {
					if (intValue != null && intValue < 0) {
						intValue = null;
						nonXMLFields.put(attrName, intValue);
					}
				} else if (attrName.equals("STATE_UPDATE_TIME")) {
					nonXMLFields.put(attrName, intValue);
				}
			}
		}
		return nonXMLFields;
	}

	/**
	 * Returns the parsed STATE_UPDATE_TIME, or null when the key is absent. Timestamp.valueOf
	 * needs 'yyyy-[m]m-[d]d hh:mm:ss[.f...]' and throws IllegalArgumentException for any other
	 * text, including null.
	 */
	private static Timestamp extractStateUpdateTime(
			HashMap<String, String> changeValues) {
		if (changeValues == null) {
			return null;
		}
		Timestamp retValue = null;
		Iterator<String> it = changeValues.keySet().iterator();
		while (it.hasNext()) {
			String attrName = it.next();
			if (attrName != null && !attrName.startsWith("F_")) {
				String value = changeValues.get(attrName);
				if (attrName.equals("STATE_UPDATE_TIME")) {
					retValue = Timestamp.valueOf(value);
				}
			}
		}
		return retValue;
	}

	/**
	 * Copies only the F_ entries, with values unchanged; an empty result means a status-only
	 * change.
	 */
	private static HashMap<String, String> extractXMLFields(
			HashMap<String, String> changeValues) {
		if (changeValues == null) {
			return null;
		}
		HashMap<String, String> xmlFields = new HashMap<String, String>();
		Iterator<String> it = changeValues.keySet().iterator();
		while (it.hasNext()) {
			String attrName = it.next();
			if (attrName != null && attrName.startsWith("F_")) {
				String value = changeValues.get(attrName);
				xmlFields.put(attrName, value);
			}
		}
		return xmlFields;
	}

	/**
	 * Sets snapshot columns of B_SNAPSHOT_<repo id> for all listed items in one UPDATE; keys F_3
	 * and F_9 give 'set F_3 = ?, F_9 = ?, DATA_LAST_UPDATE_DATETIME = <current date expression>
	 * WHERE ITEM_ID in (...)'. Keys are iterated twice over the unchanged map, so placeholders and
	 * bound values line up. Each value is bound by rif.setStatementParam with its format
	 * attribute's data type and repeat separator. There is no commit here; the caller commits.
	 */
	private void updateSnapshotBulk(Long masterRepoId, Connection conn,
			String itemIds, HashMap<String, Object> snapshotColumnDataMap)
					throws Exception {
		getLogger().log(Level.FINE, "enter updateSnapshotBulk");
		getLogger().log(Level.FINE, "itemIds:" + itemIds);

		if (snapshotColumnDataMap == null) {
			return;
		}
		if (snapshotColumnDataMap.isEmpty()) {
			return;
		}

		DBRetryInfo retry = new DBRetryInfo(getLogger());
		String sql = null;
		PreparedStatement st = null;
		try {


			do {
				retry.clear();
				try {
					boolean first = true;
					sql = "UPDATE B_SNAPSHOT_" + masterRepoId.intValue() + " set ";

					Iterator<String> iter = snapshotColumnDataMap
							.keySet().iterator();
					while (iter.hasNext()) {
						if (first) {
							first = false;
						} else {
							sql += ", ";
						}
						String attrName = iter.next();
						sql += attrName + " = ?";
					}
					// getCurrentDateString is SQL text for the database's current time, spliced in
					// rather than bound.
					sql += ", "+"DATA_LAST_UPDATE_DATETIME" + " = " +
							DataAccessHelper.getCurrentDateString() +
							" WHERE " + "ITEM_ID" + " in (" + itemIds + ")";

					getLogger().log(Level.FINE, "update sql: "+ sql);

					st = conn.prepareStatement(sql);

					iter = snapshotColumnDataMap
							.keySet().iterator();
					int colNum = 1;

					FmtAttrManager attrManager =
							FmtAttrManager.getInstance();

					while (iter.hasNext()) {
						String attrName = iter.next();
						Object hashMapValue = snapshotColumnDataMap
								.get(attrName);
						BformatAttr fmtAttr = attrManager
								.getFormatAttrObj(attrName);
						String objDataType = fmtAttr.getDataType();

						String repeatSeparator = fmtAttr
								.getRepeatSeparator();

						rif.setStatementParam(st, hashMapValue, objDataType,
								colNum++, repeatSeparator);
					}

					st.execute();
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.createItemHistoryBulkMS")) {
						getLogger()
						.fine("ERROR: "
								+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
						throw e;
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry createItemHistoryBulkMS");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "sql:" + sql);
			getLogger().log(Level.SEVERE,
					"updateSnapshotBulk failed:" + e.getMessage());
			if ((conn != null)) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			throw e;
		} finally {
			if (st != null) {
				st.close();
			}
		}
		getLogger().log(Level.FINE, "leaving updateSnapshotBulk");
	}    
    
	/**
	 * Rewrites key-value snapshot rows when B_SNAPSHOT_<repo id>_KV exists. It deletes the rows
	 * for the listed items and changed key names, then inserts one row per item and key, with
	 * multi-row INSERT statements of at most 50 items. With 120 items and 2 keys that means
	 * inserts of 100, 100 and 40 rows. Everything commits once at the end of a successful attempt.
	 */
	private void updateSnapshotKeyValueBulk(Long masterRepoId, Connection conn,
			String itemIds, ArrayList<Long> itemList, HashMap<String, String> nonSnapColumnDataMap,
            HashMap<String, String> nonSnapshotRestrictedNameMap) throws Exception {
		getLogger().log(Level.FINE, "enter updateSnapshotKeyValueBulk");
		getLogger().log(Level.FINE, "itemIds:" + itemIds);

		if (nonSnapColumnDataMap == null) {
			return;
		}
		if (nonSnapColumnDataMap.isEmpty()) {
			return;
		}

		boolean kvExists = rf.doesSnapshotKeyValueTableExist(masterRepoId, conn);
		if (kvExists) {
			DBRetryInfo retry = new DBRetryInfo(getLogger());
			String sql = null;
			PreparedStatement st = null;
			try {

				do {
					retry.clear();
					try {
						boolean first = true;
						// Old rows are removed only for the changed key names, so other keys of
						// the same items remain.
						sql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.intValue() + "_KV"+
								" WHERE " + "ITEM_ID" + " in (" + itemIds + ")" + 
								" AND " + "KeyName" + " in (";
						Iterator<String> iter = nonSnapColumnDataMap
								.keySet().iterator();
						while (iter.hasNext()) {
							if (first) {
								first = false;
							} else {
								sql += ", ";
							}
							String attrName = iter.next();
							sql += "'" + attrName.replace("'","''") + "'";
						}
						sql += ")";

						getLogger().log(Level.FINE, "delete sql: "+ sql);

						st = conn.prepareStatement(sql);
						st.execute();
						st.close();

						// The column order is ITEM_ID, KeyName, KeyRestrictedName, KeyValue. Each
						// row appended below follows it, e.g. (123,'Color','color','Red'), with
						// single quotes doubled.
						String beginSql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + "_KV" +
								" (" + "ITEM_ID" + "," +
								"KeyName" + "," +
								"KeyRestrictedName" +
                                "," + "KeyValue" +
                                ") VALUES ";

                        sql = beginSql;
						int numItems = 0;
						int numItemsPerCommit = 50; 
						Iterator<Long> iterItem = itemList.iterator();
                        
                        // j counts the rows already in the current INSERT, so a comma goes before
                        // every row but the first. It resets with each flushed batch.
                        int j = 0;
						while (iterItem.hasNext()) {
							Long itemId = iterItem.next();
							String itemIdValue = "(" + itemId.longValue();
							numItems++;

							iter = nonSnapColumnDataMap
									.keySet().iterator();

							while (iter.hasNext()) {
								String attrName = iter.next();
                                String attrRestrictedName = nonSnapshotRestrictedNameMap.get(attrName);
								String attrValue = nonSnapColumnDataMap
										.get(attrName);
                                
                                if (j > 0) {
                                    sql += ", "; 
                                }
                                
								sql += itemIdValue + ",'" + attrName.replace("'", "''") + "','"
										+ (attrRestrictedName == null ? null : attrRestrictedName.replace("'", "''")) + "','"
										+ (attrValue == null ? null : attrValue.replace("'", "''")) + "')";
                                j++;
							}
							
							// Flushes once 50 items have been appended; leftover items go in the
							// statement after the loop.
							if (numItems == numItemsPerCommit) {
								st = conn.prepareStatement(sql);
								st.execute();                               
								
								sql = beginSql;
								numItems = 0;
                                j = 0;
							}
						}
						if (numItems > 0) {
							st = conn.prepareStatement(sql);
							st.execute();   							
						}
						conn.commit();
						st.close();
					} catch (Exception e) {
						if (!retry.isRetryNeeded(e, "ItemBulkFacade.createItemHistoryBulkMS")) {
							getLogger()
							.fine("ERROR: "
									+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
							throw e;
						}
					}
					if (!retry.isLastRetry()) {
						getLogger().info("Database deadlocked, retry createItemHistoryBulkMS");
						Thread.sleep(retry.getInterval());
					}
				} while (!retry.isLastRetry());
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "sql:" + sql);
				getLogger().log(Level.SEVERE,
						"updateSnapshotBulk failed:" + e.getMessage());
				if ((conn != null)) {
					try {
						conn.rollback();
					} catch (Exception ee) {
					}
				}
				throw e;
			} finally {
				if (st != null) {
					st.close();
				}
			}
		}
		getLogger().log(Level.FINE, "leaving updateSnapshotBulk");
	}    
    
	/**
	 * Sets integer status columns of all listed items in one UPDATE, plus last_update_by and
	 * last_update_datetime. Keys are checked against the real columns first, and an unknown one
	 * throws before any SQL runs, because the names go into the statement text. Parameters follow
	 * key order: keys WORKFLOW_STATE and RECORD_STATE bind 1 and 2, the user 3 and the time 4.
	 * There is no commit here.
	 */
	private void updateStatusBulk(Connection conn, String itemIds,
			HashMap<String, Integer> statusChangeValues,
			Long userId, boolean modifyActionStatusOnly, Timestamp stateUpdateTime)
					throws Exception {
		getLogger().log(Level.FINE, "leaving updateStatusBulk");

		getLogger().log(Level.FINE, "item ids:" + itemIds);

		DBRetryInfo retry = new DBRetryInfo(getLogger());
		if (statusChangeValues == null) {
			return;
		}
		if (statusChangeValues.isEmpty()) {
			return;
		}

		String sql = null;
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		try {
			TreeSet<String> itemColumns = getItemColumnNames(conn);
			for (String columnName : statusChangeValues.keySet()) {
				if (!itemColumns.contains(columnName)) {
					throw new Exception("unknown column: " + columnName);
				}
			}
			do {
				retry.clear();
				try {
					boolean first = true;
					boolean workflowLockedCleared = false;

					sql = "UPDATE b_master_repository_item set ";

					Iterator<String> iter = statusChangeValues
							.keySet().iterator();
					while (iter.hasNext()) {
						if (first) {
							first = false;
						} else {
							sql += ", ";
						}
						String attrName = iter.next();
						sql += attrName + " = ?";
					}
					if (modifyActionStatusOnly) {
						sql += ",modify_action='" +
								"status change" + "'";
					}
					sql += ",last_update_by=?, last_update_datetime=? WHERE "
							+ "ITEM_ID"
							+ " in (" + itemIds + ")";

					st = conn.prepareStatement(sql);

					iter = statusChangeValues
							.keySet().iterator();
					int colNum = 1;

					while (iter.hasNext()) {
						String attrName = iter.next();
						Object hashMapValue = statusChangeValues
								.get(attrName);

						// STATE_UPDATE_TIME takes the parsed Timestamp instead of its map value,
						// which extractNonXMLFields leaves null.
						if (attrName.equals("STATE_UPDATE_TIME")) {
							rif.setStatementParam(st, stateUpdateTime, "TIMESTAMP",
									colNum++, ",");
						} else {
							rif.setStatementParam(st, hashMapValue, "INTEGER",
									colNum++, ",");
						}
						// A WORKFLOW_STATE of 1 also removes the items' B_WORK_ITEM_VERSION_ITEM
						// rows after the update.
						if (attrName.equals("WORKFLOW_STATE")) {
							if (hashMapValue != null && hashMapValue.toString().equals("1"))
								workflowLockedCleared = true;
						}
					}
					// have last_update_by, last_update_datetime values for
					// update success.
					st.setLong(colNum++, userId);
					// This timestamp is taken at bind time, separately from the one used by the
					// attribute updates.
					st.setTimestamp(colNum, new Timestamp(System
							.currentTimeMillis()));
					st.execute();               

					if (workflowLockedCleared) {
						st2 = conn.prepareStatement("DELETE FROM B_WORK_ITEM_VERSION_ITEM WHERE ITEM_ID IN(" + itemIds + ")");
						st2.execute();
					}
				} catch (Exception e) {
					if (!retry.isRetryNeeded(e, "ItemBulkFacade.createItemHistoryBulkMS")) {
						getLogger()
						.fine("ERROR: "
								+ "createItemHistoryBulkMS" + ": exception: " + e.getMessage());
						throw e;
					}
				}
				if (!retry.isLastRetry()) {
					getLogger().info("Database deadlocked, retry createItemHistoryBulkMS");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "sql:" + sql);
			getLogger().log(Level.SEVERE, e.getMessage());
			throw e;
		} finally {
			if (st != null) {
				st.close();
			}
			if (st2 != null) {
				st2.close();
			}
		}
		getLogger().log(Level.FINE, "leaving updateStatusBulk");
	}

	/**
	 * Points existing b_media_mapping rows of the listed items at one media id; items without a
	 * mapping row for this attribute are not changed. The value is either 'FQNAME=<name>',
	 * resolved through b_media (the last matching row wins, 0 if none), or a numeric id parsed
	 * with Long.parseLong. Long.parseLong throws NumberFormatException for other text. An empty
	 * value or a non-F_ name returns without change.
	 */
	private void updateMediaBulk(Connection conn, Long repoId,
			String attrSystemName, String value, String itemIdList)
					throws Exception {
		if (value == null || value.length() == 0) {
			return;
		}
		if (attrSystemName.startsWith("F_") == false) {
			return;
		}
		Long formatAttrId = rdf.getFormatAttrId(attrSystemName);
		long mediaId = 0;
		if (value.startsWith("FQNAME=")) {
			PreparedStatement st1 = conn
					.prepareStatement("select media_id from b_media where fqname=?");

			st1.setString(1, value.substring("FQNAME=".length()));
			ResultSet rs = st1.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					mediaId = rs.getLong(1);
				}
			}
			st1.close();
		} else {
			mediaId = Long.parseLong(value);
		}

		String sql = "update b_media_mapping set media_id=? "
				+ "where attribute_id=? and master_repository_id=? and item_id in "
				+ "(" + itemIdList + ")";

		PreparedStatement st = conn.prepareStatement(sql);
		st.setLong(1, mediaId);
		st.setLong(2, formatAttrId);
		st.setLong(3, repoId);
		st.execute();
		st.close();
	}

	/**
	 * Works only on SQL Server. It calls epim_promote_from_saved_set with the saved set name, the
	 * repository names and XML instructions, then commits, rolling back and rethrowing on failure.
	 * Parameters 9 to 11 are bound as empty input strings and none is registered as output, so
	 * nothing the procedure returns through them is read.
	 */
	public void copyItems(Bsession session,
			String sourceRepositoryName, String otherSourceAttrsToUpdateXml,
			String otherSourceStatusToUpdateXml, BsavedSet bss, String targetRepositoryName,
			String targetAttrsToPreserveXml, String otherTargetAttrsToUpdateXml,
			String otherTargetStatusToUpdateXml) throws Exception{

		getLogger().log(Level.INFO, "Enter facade copyItem()");
		if (!DataAccessHelper.isSQLServer()) {
			throw new Exception("Method not implemented.");
		}



		CustomDbConnection customConnection = null;
		Connection conn = null;

		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			CallableStatement st = conn.prepareCall("{call epim_promote_from_saved_set(?,?,?,?,?,?,?,?,?,?,?)}");
			st.setString(1, bss.getName());
			st.setString(2, sourceRepositoryName);
			st.setString(3, targetRepositoryName);
			st.setString(4, otherTargetAttrsToUpdateXml);
			st.setString(5, otherSourceAttrsToUpdateXml);
			st.setString(6, otherTargetStatusToUpdateXml);
			st.setString(7, otherSourceStatusToUpdateXml);
			st.setString(8, targetAttrsToPreserveXml);
			String productionNewItemsSavedSetName = new String();
			st.setString(9, productionNewItemsSavedSetName);
			String productionUpdatedItemsSavedSetName = new String();
			st.setString(10, productionUpdatedItemsSavedSetName);
			String resultLog = new String();
			st.setString(11, resultLog);

			st.execute();
			st.close();

			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			throw e;
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.INFO, "Exit facade copyItem()");
		return;
	}
	/**
	 * Publishes the records as JSON RecordMsgTopObj messages with routing key prefix + repository
	 * id + '.' + action. Lists longer than msgBatchSize are cut into inclusive index windows: 120
	 * records with size 50 give 0-49, 50-99 and 100-119, after which start reaches 120 and the
	 * loop ends. A failed batch is dropped silently and later batches still go out; nothing is
	 * thrown to the caller.
	 */
	private void publishUpdateAllItemTopicMsg(int action,
			BmasterRepository repo, int msgBatchSize,
			ArrayList<RecordMsgDetailObj> recordMsgDetailObjList,
			Bsession bsession) throws Exception {

		// Returns without sending when messaging is disabled, the list is empty, or neither this
		// repository nor 'allrepositories' is configured.
		if (!envMgr.isAmpqItemTopicMsgEnabled())
			return;

		if (recordMsgDetailObjList == null || recordMsgDetailObjList.size() <= 0)
			return;

		String repoName = repo.getName();
		if (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") == null && 
				envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(repoName) == null)
			return;


		getLogger().info("Before UpdateAll AMQP Item Topic Message for" + repoName + " recordMsgDetailObjList size = " + recordMsgDetailObjList.size());	
		try {
			if (recordMsgDetailObjList.size() > msgBatchSize) {

				int start = 0;
				int end = msgBatchSize-1;
				int totalItems=recordMsgDetailObjList.size();
				if (end > totalItems -1) 
					end = totalItems-1;

				while (start < totalItems)
				{

					try {
						String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX +  repo.getRepositoryId().toString() +"."+action;


						RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));


						for (int i=start;i<=end;i++) {

							messageObj.getItemList().add(recordMsgDetailObjList.get(i));
						}


						Gson gson = new Gson();
						String jsonStrMsg = gson.toJson(messageObj);

						getLogger().info("UpdateAll -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);			
						AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);

					} catch(Exception e) {

						// don't throw exception when messaging doesn't work
					}

					start = end+1;
					end = end + msgBatchSize;

					if (end > totalItems -1) 
						end = totalItems-1;

				}

			} else {
				// process the whole list in one shot
				String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX +  repo.getRepositoryId().toString()+"."+action;

				RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));

				// In the single-message case the caller's list itself becomes the message's item
				// list.
				messageObj.setItemList(recordMsgDetailObjList);

				Gson gson = new Gson();
				String jsonStrMsg = gson.toJson(messageObj);

				getLogger().info("UpdateAll -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);			
				AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);

			}	

			// don't throw Exception here, otherwise it will rollback. 
		} catch ( Exception amqpException) {
			getLogger().severe(amqpException);
		}
	}
	
	    /**
	     * Reads the listed items from b_master_repository_item and appends one RecordMsgDetailObj
	     * per row. With msgIncludeDataInd, each entry carries attr_data, the states, the global
	     * flag, the user ids and the three timestamps as epoch milliseconds; without it, only the
	     * item id with empty data. Entries are added before their fields are set. A row that
	     * throws partway, for example on a null timestamp, stays in the list with only the fields
	     * set so far.
	     */
	    private void getBatchAttrDataWithTopicData(List<Long> itemIdList, 
	    		 ArrayList<RecordMsgDetailObj> recordMsgDetailObjList,
	    		boolean msgIncludeDataInd,
	    		Connection conn) throws Exception {

	        if ( itemIdList == null || itemIdList.size() == 0 ) {
	            return;
	        }    

	        HashMap<String, String> metaDataTypeMap = new HashMap<String, String>();

	        try {

	        String sqlStr="";
	        if (msgIncludeDataInd) {
	            sqlStr = "select item_id, attr_data, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, CREATION_DATETIME, "   +         		
						"CREATED_BY, LAST_UPDATE_DATETIME, LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, "   +         		
						"ATTR_LAST_UPDATE_BY, GLOBAL_IND from "   +
	            		 "b_master_repository_item " +
	                    "where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";

	        } else {

	        	 sqlStr =  "select item_id, attr_data from b_master_repository_item where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
	        
	    }
	        PreparedStatement st = conn.prepareStatement(sqlStr);

	            ResultSet rs = st.executeQuery();
	            String attrData = "";
	            long itemId = 0;
	         
	            RecordMsgDetailObj recordMsgDetailObj = null;  
	            while (rs.next()) {
	            	
	                itemId = rs.getLong(1);
	                attrData = rs.getString(2);
	                
	                try {                
		                if (msgIncludeDataInd) {
		                	recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), attrData);
		               	 	recordMsgDetailObjList.add(recordMsgDetailObj);
		            		recordMsgDetailObj.setRecordState(getLongFromResultSet(rs, "RECORD_STATE"));
		            		recordMsgDetailObj.setProductionState(getLongFromResultSet(rs, "PRODUCTION_STATE"));
		            		recordMsgDetailObj.setWorkflowState(getLongFromResultSet(rs, "WORKFLOW_STATE"));
		            		recordMsgDetailObj.setGlobalInd(getLongFromResultSet(rs, "GLOBAL_IND"));
		            		
		            		recordMsgDetailObj.setCreatedBy(getLongFromResultSet(rs, "CREATED_BY"));	
		            		// getTime gives epoch milliseconds: a timestamp one second after the
		            		// epoch becomes '1000'.
		            		recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(rs.getTimestamp("CREATION_DATETIME").getTime()));
		            		
		            		recordMsgDetailObj.setLastUpdateBy(getLongFromResultSet(rs, "LAST_UPDATE_BY"));	
		            		recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("LAST_UPDATE_DATETIME").getTime()));
		            		
		            		recordMsgDetailObj.setAttrLastUpdateBy(getLongFromResultSet(rs, "ATTR_LAST_UPDATE_BY"));	
		            		recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME").getTime()));
		            		
		                } else {
		                	
		                	recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
		                	recordMsgDetailObjList.add(recordMsgDetailObj);
		                }
	
	                } catch (Exception e) {
	                	
	                  continue;
	                }

	            }
	            rs.close();

	            st.close();
	        } catch (Exception e) {
	        	getLogger().severe(e);
	            throw e;
	        }
	    }

	    /**
	     * Reads the column as int and returns its decimal text, or an empty string when the column
	     * is SQL NULL, so 3 gives '3'. wasNull is needed because getInt returns 0 for NULL.
	     */
	    private static String getLongFromResultSet(ResultSet rs, String colName) throws Exception  {
	        String retVal = "";
	        int intVal = rs.getInt(colName);
	        if (rs.wasNull()) {
	            retVal = "";
	        } else {
	            retVal = String.valueOf(intVal);
	        }
	        return retVal;
	    }    
	

}
