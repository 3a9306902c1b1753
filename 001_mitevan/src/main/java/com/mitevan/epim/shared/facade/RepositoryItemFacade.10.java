package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade extends BaseFacade {
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();


	/**
	 * Writes status changes for master repository items only. When fmtAttrChanges is non-null, the
	 * attribute values are also merged into the stored attribute data and saved in full. Otherwise
	 * only the status is updated. For other items nothing is written, but the commit and event
	 * handling still run.
	 */
	public CustomRepositoryItem updateItemStatus(CustomRepositoryItem item, HashMap<Long, String> fmtAttrChanges, Bsession bsession) throws CatalogException {
		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();

		String formatTypeCode = null;
		HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
		CustomDbConnection customConnection = null;
		Connection conn = null;
		Connection directConn = null;
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			if (item.getProfileId() == null) {
				Bprofile bProfile = repositoryDataFacade.getProfile(item.getRepositoryId(), item.getIsMasterRepItem(), bsession);
				formatTypeCode = bProfile.getFormatTypeCode();
				item.setProfileId(bProfile.getProfileId());
			} else if (formatTypeCode == null) {
				formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(item.getProfileId(), bsession);
			}

			// On databases other than SQL Server a separate DriverManager connection replaces the
			// pooled one for all writes below. directConn keeps it so the finally block can close
			// it, while the pooled connection is still released through closeIfLocal.
			if (!DataAccessHelper.isSQLServer) {
				String url = DataAccessManager.getUrl();
				String username = DataAccessManager.getUser();
				String password = DataAccessManager.getPassword();

				conn = DriverManager.getConnection(url, username, password);
				directConn = conn;
			} else
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

			// Auto-commit is off so the item write and its history commit or roll back together at
			// the single commit below.
			conn.setAutoCommit(false);

			Long itemHistoryId = null;
			CustomItemId cid = null;

			if (item.getIsMasterRepItem()) {
				// Assign the ID fields of the current update item
				mRepItem = RepositoryItemFacade.setMRepItemStatusFields(mRepItem, item, bsession);

				if (fmtAttrChanges != null) {
					String attrData = retrieveAttrData(bsession, session, mRepItem, conn);

					mRepItem.setAttrData(attrData);

					ItemData itemData = new ItemData(mRepItem);

					Iterator<Long> changesIter = fmtAttrChanges.keySet().iterator();
					while (changesIter.hasNext()) {
						Long fmtAttrId = changesIter.next();
						String newValue = fmtAttrChanges.get(fmtAttrId);

						String dataTypeStr = repositoryDataFacade.getAttrDataType(fmtAttrId, item.getRepositoryId());

						//media type attributes should use media id
						if(dataTypeStr!=null && dataTypeStr.equals("MEDIA")){
							// A non-empty MEDIA value must parse as a Long media id. It is moved
							// into mediaMappingHash and the attribute element is stored as null.
							// An empty value is stored unchanged. A non-numeric value throws,
							// which ends in the outer catch and a rollback.
							if (newValue.length()!=0){
								mediaMappingHash.put(fmtAttrId, new Long(newValue));
								newValue = null;
							}
						}

						// updateElement throwing is taken to mean the element does not exist yet,
						// so it is added instead. Element names are "F_" plus the attribute id,
						// e.g. id 42 gives "F_42".
						try {
							itemData.updateElement("F_" + fmtAttrId.intValue(), newValue);
						} catch (Exception e) {
							itemData.addElement("F_" + fmtAttrId.intValue(), newValue);
						}
					}

					mRepItem.setAttrData(itemData.getItemText());

					getLogger().fine("update all for master repository item:" + item.getItemId());

					cid = mRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);
				} else {
					getLogger().fine("update status for master repository item:" + item.getItemId());

					itemHistoryId = mRepItem.updateStatus(conn, bsession.getBuser());
				}
			}

			// This commit happens before the external function is invoked. A later failure in the
			// event handling reaches the catch, but the item update is already committed.
			conn.commit();

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject mro = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
			if (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile())) {
				getLogger().info("Case 1 :The value of (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile() in updateItemStatus() is - "+ envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
				// cid is still null on the status-only path and for non-master items. In that case
				// it is built from the item id and the history id, which is null for non-master
				// items. Otherwise the history id comes from what saveOrUpdate returned.
				if (cid == null) {
					cid = new CustomItemId(item.getItemId(), itemHistoryId);
				} else {
					itemHistoryId = cid.getItemHistoryId();
				}
					repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession).getMasterRepository().getName();

					getLogger().log(Level.INFO, "invokeExternalFunction: ItemId = " + mRepItem.getItemId() + " HistoryId = " + itemHistoryId);

					MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
					boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid, 5, null, bsession);

					getLogger().log(Level.INFO, "invokeExternalFunction: syncFunctionCalled = " + syncFunctionCalled );

			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try{
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
		}finally{
			// Each resource is closed in its own try so a failure closing one does not leave the
			// others open.
			try {
				if (directConn != null)
					directConn.close();
			} catch (Exception ex) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ex) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception ex) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
		}

		// This runs outside the try, so an exception here reaches the caller. formatTypeCode is
		// null if the failure happened before it was resolved.
		BaseCatalog catalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
		catalog.setStatusStrings(item, bsession);

		getLogger().log(Level.FINE, "Exit");
		return item;

	}

	/**
	 * Copies the status and indicator fields from item. It stamps the session user, the current
	 * time and the "status change" action, then returns the same mRepItem it was given.
	 */
	private static BmasterRepositoryItem setMRepItemStatusFields(BmasterRepositoryItem mRepItem, CustomRepositoryItem item, Bsession bsession) {
		mRepItem.setItemId(item.getItemId());
		mRepItem.setSecurityContextValue(item.getSecurityContextValue());
		mRepItem.setCreatedBy(new Long(item.getCreatedBy()));
		mRepItem.setGlobalInd(new Long(item.getGlobalInd()));
		mRepItem.setOverallErrorInd(item.getOverallErrorInd());
		mRepItem.setRepositoryId(item.getRepositoryId());
		mRepItem.setHasErrorInd(item.getHasErrorInd());
		mRepItem.setHasErrorInd1(item.getHasErrorInd1());
		mRepItem.setHasErrorInd2(item.getHasErrorInd2());
		mRepItem.setHasErrorInd3(item.getHasErrorInd3());
		mRepItem.setHasErrorInd4(item.getHasErrorInd4());
		mRepItem.setHasErrorInd5(item.getHasErrorInd5());
		mRepItem.setValidationLevelInd(item.getValidationLevelInd());
		mRepItem.setSecurityContextValue(item.getSecurityContextValue());
		mRepItem.setIsDuplicate(item.getIsDuplicate());
		mRepItem.setRecordState(item.getRecordState());
		mRepItem.setMessageId(item.getMessageId());
		mRepItem.setProductionState(item.getProductionState());
		mRepItem.setWorkflowState(item.getWorkflowState());
		mRepItem.setSyncAction(item.getSyncAction());
		mRepItem.setTransactionId(item.getTransactionId());
		mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
		mRepItem.setStateUpdateTime(item.getStateUpdateTime());
		mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
		mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
		mRepItem.setModifyAction("status change");

		return mRepItem;
	}

	//***TAKES THE PROFILE AND CATALOG FROM THE CALLER - SAVING THOSE DB CALLS
	public CustomRepositoryItem updateItemStatus(CustomRepositoryItem item, Bprofile profile, BaseCatalog baseCatalog, Bsession bsession)
			throws CatalogException
	{
		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
		CustomDbConnection customConnection = null;
		Connection conn = null;

		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			if (item.getProfileId() == null)
			{
				item.setProfileId(profile.getProfileId());
			}
			getLogger().fine("update status for master repository item:" + item.getItemId());

			//assign the id fields of the current update item
			mRepItem.setItemId(item.getItemId());
			mRepItem.setCreatedBy(new Long(item.getCreatedBy()));
			mRepItem.setRepositoryId(item.getRepositoryId());
			mRepItem.setHasErrorInd(item.getHasErrorInd());
			mRepItem.setHasErrorInd1(item.getHasErrorInd1());
			mRepItem.setHasErrorInd2(item.getHasErrorInd2());
			mRepItem.setHasErrorInd3(item.getHasErrorInd3());
			mRepItem.setHasErrorInd4(item.getHasErrorInd4());
			mRepItem.setHasErrorInd5(item.getHasErrorInd5());
			mRepItem.setValidationLevelInd(item.getValidationLevelInd());
			mRepItem.setSecurityContextValue(item.getSecurityContextValue());
			mRepItem.setIsDuplicate(item.getIsDuplicate());
			mRepItem.setRecordState(item.getRecordState());
			mRepItem.setMessageId(item.getMessageId());
			mRepItem.setProductionState(item.getProductionState());
			mRepItem.setWorkflowState(item.getWorkflowState());
			mRepItem.setSyncAction(item.getSyncAction());
			mRepItem.setTransactionId(item.getTransactionId());
			mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
			mRepItem.setStateUpdateTime(item.getStateUpdateTime());
			mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
			mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			mRepItem.setModifyAction("status change");

			mRepItem.setGlobalInd(new Long(item.getGlobalInd()));

			// A null overall error indicator is stored as 0.
			if (item.getOverallErrorInd() != null)
				mRepItem.setOverallErrorInd(item.getOverallErrorInd());
			else
				mRepItem.setOverallErrorInd(new Long(0));

			Long itemHistoryId = mRepItem.updateStatus(conn, bsession.getBuser());
			conn.commit();

			RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
			MasterDetailObject mro = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
			if (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()))
			{
				getLogger().info("Case 2 :The value of (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile() in updateItemStatus() is - "+ envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
				CustomItemId cid =new CustomItemId(item.getItemId(), itemHistoryId);

				repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession).getMasterRepository().getName();

				getLogger().log(Level.INFO, "invokeExternalFunction: ItemId = " + mRepItem.getItemId() + " HistoryId = " + itemHistoryId);
				MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
				boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid, 5, null, bsession);

				getLogger().log(Level.INFO, "invokeExternalFunction: syncFunctionCalled = " + syncFunctionCalled + " for repository id = " + masterRepObj.getMasterRepository().getRepositoryId());

			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			e.printStackTrace();
			try{
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
		}finally{
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) { }
		}
		// Status strings are set even when the update failed and was rolled back.
		baseCatalog.setStatusStrings(item, bsession);

		getLogger().log(Level.FINE, "Exit");
		return item;
	}

	/**
	 * Sets the record state of every listed item in one transaction. When isMasterRepository is
	 * false, or the list is empty, nothing is written but the commit still runs.
	 */
	public void updateRecordState(List<Long> itemIds, Long actionStatus, boolean isMasterRepository, Bsession bsession) throws CatalogException {
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter - actionStatus: " + actionStatus);

		CustomDbConnection customConnection = null;
		Connection conn = null;

		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			Long itemId = null;

			Iterator<Long> iter = itemIds.iterator();
			while (iter.hasNext()){
				itemId = iter.next();
				if (isMasterRepository) {
					BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
					mRepItem.setItemId(itemId);
					mRepItem.setRecordState(actionStatus);
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					mRepItem.updateActionStatus(session, conn, bsession.getBuser());
				}
			}
			// One commit covers all ids, so either every listed item gets the new state or a
			// failure rolls them all back.
			conn.commit();
			getLogger().log(Level.FINE, "Exit");

		} catch (Exception e) {
			Object vargs[] = { };
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try{
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				// The session is closed here only when the rollback itself failed.
				try {
					if (chSession != null)
						chSession.closeIfLocal();

				} catch (Exception ex2) {
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, ex2, bsession);
				}
			}
		} finally {
			// A failure while closing the session or the connection is rethrown as
			// CatalogException. This is the only way this method reports an error to its caller.
			Object vargs[] = { };
			try {
				if (chSession != null)
					chSession.closeIfLocal();
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, ex, bsession);
			}
		}
	}
}
