package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for pending request operations.
 */
public class PendingRequestFacade extends BaseFacade {

	private SessionFactory factory = null;

	private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	private static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

	// subquery restricting pending requests to one master repository; the repository id is appended
	private static String PENDING_REQ_REPO_SUB = "PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST_REPO where MASTER_REPOSITORY_ID=";

	/*
	 * This method maps from standard pending request column number to the actual SQL column
	 */
	private static String getPendingRequestSqlColumn(int pendingRequestCol, String requestPrefix,
			String requestDetailPrefix, String requestAttrPrefix) {
		String sqlCol = "";
		requestPrefix = ((requestPrefix == null) || (requestPrefix.length() == 0) ? "" : requestPrefix + ".");
		requestDetailPrefix = ((requestDetailPrefix == null) || (requestDetailPrefix.length() == 0) ? ""
				: requestDetailPrefix + ".");
		requestAttrPrefix = ((requestAttrPrefix == null) || (requestAttrPrefix.length() == 0) ? "" : requestAttrPrefix
				+ ".");

		switch (pendingRequestCol) {
		case -219:
			sqlCol = requestAttrPrefix + "PENDING_VALUE";
			break;
		case -218:
			sqlCol = requestAttrPrefix + "FORMAT_ATTR_ID";
			break;
		case -217:
			sqlCol = requestDetailPrefix + "ITEM_ID";
			break;
		case -216:
			sqlCol = requestDetailPrefix + "HAS_ERROR_IND";
			break;
		case -215:
			sqlCol = requestPrefix + "LAST_UPDATE_DATETIME";
			break;
		case -211:
			sqlCol = requestPrefix + "CREATION_DATETIME";
			break;
		case -210:
			sqlCol = requestDetailPrefix + "APPLIED_STATUS_CODE";
			break;
		case -203:
			sqlCol = requestPrefix + "CREATED_BY";
			break;
		case -202:
			sqlCol = requestPrefix + "EXPIRATION_DATE";
			break;
		case -201:
			sqlCol = requestPrefix + "EFFECTIVE_DATE";
			break;
		}
		return sqlCol;
	}

	/*
	 * This method maps from standard pending request column number to the actual
	 * mapped property path, qualified by the given alias.
	 */
	private static String getPendingRequestColumn(int pendingRequestCol, String requestTableAlias, String requestDetailTableAlias,
			String requestAttrTableAlias) {
		String sqlCol = "";

		switch (pendingRequestCol) {
		case -219:
			sqlCol = requestAttrTableAlias + "." + "pendingValue";
			break;
		case -218:
			sqlCol = requestAttrTableAlias + "." + "bformatAttr" + "." + "formatAttrId";
			break;
		case -217:
			sqlCol = requestDetailTableAlias + "." + "itemId";
			break;
		case -216:
			sqlCol = requestDetailTableAlias + "." + "hasErrorInd";
			break;
		case -215:
			sqlCol = requestTableAlias + "." + "lastUpdateDatetime";
			break;
		case -211:
			sqlCol = requestTableAlias + "." + "creationDatetime";
			break;
		case -210:
			sqlCol = requestDetailTableAlias + "." + "appliedStatusCode";
			break;
		case -203:
			sqlCol = requestTableAlias + "." + "createdBy";
			break;
		case -202:
			sqlCol = requestTableAlias + "." + "expirationDate";
			break;
		case -201:
			sqlCol = requestTableAlias + "." + "effectiveDate";
			break;
		}
		return sqlCol;
	}

	/*
	 * This method computes the count of the query based on the WHERE clause.
	 *
	 * @param masterRepositoryObj: master repository object of a repository.
	 *
	 * @param itemWhereClause: where clause applied to the snapshot table
	 *
	 * @param bsession: current bsession
	 */
	public int getTotalCount(MasterRepositoryObject masterRepositoryObj, String itemWhereClause, String requestWhereClause,
			Bsession bsession, org.hibernate.Session session, Connection conn, Long savedSetId) throws Exception {
		PreparedStatement pst = null;
		if (masterRepositoryObj == null) {
			return 0;
		}
		Long repositoryId = masterRepositoryObj.getMasterRepository().getRepositoryId();
		String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);
		String query = null;

		query = "select count(*) from ";
		query += "b_pending_request pr, b_pending_request_detail prd, ";
		if (savedSetId != null) {
			query += "(select snap.item_id from ";
		}
		query += "(select item_id from " + snapShotTableName;
		if ((itemWhereClause != null) && (itemWhereClause.length() != 0)) {
			query += " " + itemWhereClause;
		}
		if (savedSetId != null) {
			query += ") snap, b_saved_set_item ssi "
					+ "WHERE snap.item_id=ssi.item_id AND "
					+ "ssi.saved_set_id = " + savedSetId + " ";
		}

		query += ") q where q.item_id = prd.item_id and " +
				"pr.pending_request_id=prd.pending_request_id and (pr." +
				PENDING_REQ_REPO_SUB + "?))";
		if ((requestWhereClause != null) && (requestWhereClause.length() != 0)) {
			query += " and " + requestWhereClause;
		}
		getLogger().log(Level.FINE, "query: " + query);
		pst = conn.prepareStatement(query);
		pst.setLong(1, repositoryId);
		ResultSet countRs = pst.executeQuery();
		countRs.next();
		int count = countRs.getInt(1);
		countRs.close();
		pst.close();
		return count;
	}

	private static boolean hasAccessToItem(MasterRepositoryObject masterRepositoryObj, Long itemId, Bsession bsession,
			org.hibernate.Session session, Connection conn) throws Exception {
		boolean hasAccess = false;

		if ((masterRepositoryObj == null) || (masterRepositoryObj.getMasterRepository() == null) || (itemId == null)) {
			return false;
		}

		if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
			return true;
		}
		String itemSecurityTextSearchStr = repositoryDataFacade.getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
		if ((itemSecurityTextSearchStr == null) || (itemSecurityTextSearchStr.trim().length() == 0)) {
			return true;
		}
		long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();
		String query = "select mr.ITEM_ID " + "from B_MASTER_REPOSITORY_ITEM mr ";
		String snapJoinStr = "";
		if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
			query += ", "
					+ "B_SNAPSHOT_" + repoId
					+ " s" + repoId
					+ addItemSecLinkRelTables(masterRepositoryObj, bsession);
			snapJoinStr = " s" + repoId + ".item_id=mr.item_id and ";
		}

		query += " where mr." + "REPOSITORY_ID" + " = ? " // 1
				+ "and mr." + "ITEM_ID" + "=? and "
				+ snapJoinStr
				+ "(" + itemSecurityTextSearchStr + ")";
		PreparedStatement pst = conn.prepareStatement(query);
		pst.setLong(1, repoId);
		pst.setLong(2, itemId);
		ResultSet rs = pst.executeQuery();
		if (rs.next()) {
			hasAccess = true;
		}
		return hasAccess;
	}

	/**
	 * This method validate the pendingItem and return the high lighted error
	 * item list
	 *
	 * @param: bpendingRequest: pendingRequestObject containing detail object
	 *
	 * @param: bsession: current user session
	 *
	 * @returns a list of item ready to display including error information
	 */
	public Collection<CustomRepositoryItem> validatePendingItem(BpendingRequest pendingRequest,
			Bsession bsession, org.hibernate.Session session) throws CatalogException {
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();

		if ((pendingRequest == null) || (pendingRequest.getBpendingRequestDetails() == null)
				|| (pendingRequest.getBpendingRequestDetails().size() == 0)) {
			return null;
		}

		// setup common environment variables
		boolean validateRevertData = false;
		if (pendingRequest.getExpirationDate() != null) {
			validateRevertData = true;
		}

		// look up the repository and its catalog
		MasterDetailObject masterDetailObj = repositoryFacade.getMasterDetail(
				pendingRequest.getRepositoryId(), bsession);
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(
				masterDetailObj.getMasterRepository().getBprofile(), bsession);

		// validate each pending request detail
		Iterator<BpendingRequestDetail> detailIter = pendingRequest.getBpendingRequestDetails().iterator();
		while (detailIter.hasNext()) {
			BpendingRequestDetail requestDetail = detailIter.next();
			CustomRepositoryItem item = validatePendingDetail(requestDetail, validateRevertData, baseCatalog, bsession, session);

			// add the item to the list
			itemList.add(item);
		}
		return itemList;

	}

	/**
	 * This method validate the pendingItem and return the high lighted error
	 * item list
	 *
	 * @param: requestDetail: detail object need to be validated
	 * @param: validateRevertData: true if need to validate the revert data, otherwise false
	 *
	 * @param: bsession: current user session
	 *
	 * @returns a CustomRepositoryItem object ready to display including error information
	 */
	private static CustomRepositoryItem validatePendingDetail(BpendingRequestDetail requestDetail,
			boolean validateRevertData, BaseCatalog baseCatalog, Bsession bsession, org.hibernate.Session session)
			throws CatalogException {
		// First get the item back
		if ((requestDetail == null) || (requestDetail.getItemId() == null)) {
			return null;
		}
		Long repositoryId = null;
		CustomRepositoryItem item = repositoryDataFacade.getItem(requestDetail.getItemId(),
				repositoryId, bsession);
		if (item == null) {
			return null;
		}

		// look up the repository of the item
		MasterDetailObject masterDetailObj = repositoryFacade.getMasterDetail(
				item.getRepositoryId(), bsession);

		// now apply the pending request detail information
		HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
		HashMap<String, String> origValueHash = new HashMap<String, String>();
		HashMap<String, ArrayList<String>> errorHash = null;

		// first validate revert data
		if (validateRevertData) {
			// now create another validation for revert field values
			if (requestDetail.getBpendingRequestAttrs() != null) {
				Iterator<BpendingRequestAttr> iter = requestDetail.getBpendingRequestAttrs().iterator();
				while (iter.hasNext()) {
					BpendingRequestAttr requestAttr = iter.next();
					String key = "F_"
							+ requestAttr.getBformatAttr().getFormatAttrId().toString();
					CustomFormatAttrValue formatAttrValue = itemMap.get(key);
					if (formatAttrValue != null) {
						// remember original value
						origValueHash.put(key, formatAttrValue.getValue());
						formatAttrValue.setValue(requestAttr.getRevertValue());
					}
				}
			}

			// validate this item with revert data
			item.setPendingItem(true);
			baseCatalog.validateItem(item, masterDetailObj, bsession, session);

			// now save the error information
			errorHash = getErrorHash(itemMap);
		}

		// now restore those value
		if (origValueHash.size() != 0) {
			Iterator<String> iter = origValueHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				CustomFormatAttrValue formatAttrValue = itemMap.get(key);
				formatAttrValue.setValue(origValueHash.get(key));
			}
		}

		// then validate the item against the pending values
		if (requestDetail.getBpendingRequestAttrs() != null) {
			Iterator<BpendingRequestAttr> iter = requestDetail.getBpendingRequestAttrs().iterator();
			while (iter.hasNext()) {
				BpendingRequestAttr requestAttr = iter.next();
				String key = "F_"
						+ requestAttr.getBformatAttr().getFormatAttrId().toString();
				CustomFormatAttrValue formatAttrValue = itemMap.get(key);
				if (formatAttrValue != null) {
					// remember original value
					origValueHash.put(key, formatAttrValue.getValue());
					formatAttrValue.setValue(requestAttr.getPendingValue());
				}
			}
		}

		// validate this item with regular data
		baseCatalog.validateItem(item, masterDetailObj, bsession, session);

		// now append error and warning to the item before return
		appendErrorToItem(itemMap, errorHash);

		// return the modified item
		return item;
	}

	/**
	 * This method return an error hash based on the item map
	 *
	 * @param: itemMap the item map containing all of the field values and errors
	 *
	 * @returns a HashMap based on error information from item map
	 */
	private static HashMap<String, ArrayList<String>> getErrorHash(HashMap<String, CustomFormatAttrValue> itemMap) {
		HashMap<String, ArrayList<String>> errorHash = new HashMap<String, ArrayList<String>>();

		if (itemMap == null) {
			return errorHash;
		}

		Iterator<String> iter = itemMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			CustomFormatAttrValue obj = itemMap.get(key);
			if (obj != null) {
				ArrayList<String> errorList = new ArrayList<String>();
				Iterator<String> errIter = obj.getErrorList().iterator();
				while (errIter.hasNext()) {
					errorList.add(errIter.next());
				}
				errorHash.put(key, errorList);
			}
		}
		return errorHash;
	}

	/**
	 * This method merge the error information back into the item map
	 *
	 * @param: itemMap the item map containing all of the field values and errors
	 * @param: errorHash the hash contain all error and warning information
	 */
	private static void appendErrorToItem(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<String, ArrayList<String>> errorHash) {
		if ((itemMap == null) || (itemMap.size() == 0) || (errorHash == null) || (errorHash.size() == 0)) {
			return;
		}

		Iterator<String> iter = itemMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			CustomFormatAttrValue obj = itemMap.get(key);
			if (obj != null) {
				ArrayList<String> errorList = errorHash.get(key);
				Iterator<String> errIter = errorList.iterator();
				while (errIter.hasNext()) {
					obj.setErrorMsg(errIter.next());
				}
			}
		}
	}

	/**
	 * <p>This method will update to related pendingRequestDetail based on the pendingRequest input
	 * In addition, it will also update to the pendingRequest
	 *
	 * @param pendingRequest the pending request to be updated
	 * @param approvalInd      the value to be updated
	 * @param appliedStatusCode the value to be updated
	 * @param bsession           the current user session
	 * @return if successful, a pendingRequest object for further processing; null otherwise
	 * @throws CatalogException    - rethrows any exceptions that occur
	 */
	public BpendingRequest updatePendingRequestDetailStatus(BpendingRequest pendingRequest,
			Long approvalInd, Long appliedStatusCode,
			Bsession bsession) throws CatalogException {
		Session session;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			if (pendingRequest == null) {

				return null;
			}
			if ((approvalInd == null) && (appliedStatusCode == null)) {
				return null;
			}

			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			// Now begin the transaction
			trx = session.beginTransaction();
			// update every pending request detail record if any
			Set<BpendingRequestDetail> requestDetailSet = pendingRequest.getBpendingRequestDetails();
			if ((requestDetailSet != null) && (requestDetailSet.size() != 0)) {
				Iterator<BpendingRequestDetail> iter = requestDetailSet.iterator();
				while (iter.hasNext()) {
					BpendingRequestDetail requestDetail = iter.next();
					requestDetail.setApprovalInd(approvalInd);
					requestDetail.setAppliedStatusCode(appliedStatusCode);
					session.update(requestDetail);
				}

			}
			pendingRequest.setRequestStatus(appliedStatusCode);
			session.update(pendingRequest);
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			else {
				String pendingReqName = "";

				if (pendingRequest != null) {
					pendingReqName = pendingRequest.getName();
				}
				Object vargs[] = new Object[] { pendingReqName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.updatePendingRequestStatus",
						vargs, e, bsession);
			}
		}
		finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e1) {
				(getLogger()).log(Level.SEVERE, "EXCEPTION: "
						+ e1.getMessage());
				String pendingReqName = "";

				if (pendingRequest != null) {
					pendingReqName = pendingRequest.getName();
				}
				Object vargs[] = new Object[] { pendingReqName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.updatePendingRequestStatus",
						vargs, e1, bsession);
			}

		}
		getLogger().log(Level.INFO, "Exit");

		return pendingRequest;
	}

}
