package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * This class is responsible for making business facade calls against
 * the pending request layer, which mediates hibernate calling directly.
 */

public class PendingRequestFacade extends BaseFacade {
	/**
	 * Hibernate session factory handed to CustomHibernateSession for each lookup.
	 */
	private SessionFactory factory;
	/**
	 * Retrieves a pending date hash ({@literal <Timestamp, TreeMap<Long, BpendingRequest>>}) for a list of pending requests and an item as of date .
	 *
	 * This hash is built for pending requests for a multiple items
	 * and to be applied based on an item as of date
	 * The objective of the hash is to sort pending requests by either effective date or expiration date
	 * and if they are duplicated (more than one pending requst having the same effective date)
	 * then sort based on the pending request IDs.
	 *
	 * @param pendingList the pending requests that has been retrieve for a list of items and repositories and an item as of date.
	 * @param itemAsOfDate The as of date to apply on the effective and expiration dates of the pending date.
	 *
	 * @return pendingHash the pending date hash ({@literal <Timestamp, TreeMap<Long, BpendingRequest>>}) which is the effective or expiration date and set of pending requests mapped with that date.
	 */
	public TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> retrievePendingDateHash(List<BpendingRequest> pendingList, Date itemAsOfDate) throws Exception {
		// Outer keys are action dates in ascending order, and inner maps order requests sharing a
		// date by ascending ID. Null or empty input gives an empty map, never null.
		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = new TreeMap<Timestamp, TreeMap<Long, BpendingRequest>>();
        if (pendingList == null || pendingList.size() == 0) {
        	return pendingHash;
        }

        // The current time is read once, so every request in the list is compared against the same
        // instant.
        Date rightNow = new Date();
        Iterator<BpendingRequest> iter = pendingList.iterator();
        while (iter.hasNext()) {
        	BpendingRequest request = iter.next();

			Timestamp actDate = null;

			// Expiration takes priority over effective date, so each request is filed under at
			// most one date. Both dates must lie after the current time. Expiration must be
			// strictly before itemAsOfDate, while effective may equal it. Example: with now at day
			// 0 and as-of at day 30, effective day 10 and expiration day 20 file under day 20.
			// With expiration at day 30 the strict test fails, so the request files under day 10.
			// itemAsOfDate must not be null once any request has a future date, because compareTo
			// would throw.
			if ((request.getExpirationDate() != null) && (request.getExpirationDate().after(rightNow)) &&
					(request.getExpirationDate().compareTo(itemAsOfDate) < 0)) {
				actDate = request.getExpirationDate();
			} else if ((request.getEffectiveDate() != null) && (request.getEffectiveDate().after(rightNow)) &&
					(request.getEffectiveDate().compareTo(itemAsOfDate) <= 0)) {
				actDate = request.getEffectiveDate();
			}

			if (actDate != null) {
				TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actDate);
				if (reqMap == null) {
					reqMap = new TreeMap<Long, BpendingRequest>();
					pendingHash.put(actDate, reqMap);
				}
				// A second request with the same ID under the same date replaces the first.
				reqMap.put(request.getPendingRequestId(), request);
			}
        }
        return pendingHash;
	}

	/**
	 * Retrieves a pending date hash for a list of pending requests
	 *
	 * @param pendingList the pending requests that has been retrieve for a list of items and repositories.
	 *
	 * @return pending date hash which is the effective or expiration date and set of pending requests mapped with that date
	 */
	public TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> retrievePendingDateHash(List<BpendingRequest> pendingList) throws Exception {
		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = new TreeMap<Timestamp, TreeMap<Long, BpendingRequest>>();
        if (pendingList == null || pendingList.size() == 0) {
        	return pendingHash;
        }

        Date rightNow = new Date();
        Iterator<BpendingRequest> iter = pendingList.iterator();
        while (iter.hasNext()) {
        	BpendingRequest request = iter.next();

			Timestamp actDate = null;

			// Same priority as the dated overload but with no as-of bound. Any future expiration
			// date is used, otherwise any future effective date. Requests with neither are left
			// out.
			if ((request.getExpirationDate() != null) && (request.getExpirationDate().after(rightNow))) {
				actDate = request.getExpirationDate();
			} else if ((request.getEffectiveDate() != null) && (request.getEffectiveDate().after(rightNow))) {
				actDate = request.getEffectiveDate();
			}

			if (actDate != null) {
				TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actDate);
				if (reqMap == null) {
					reqMap = new TreeMap<Long, BpendingRequest>();
					pendingHash.put(actDate, reqMap);
				}
				reqMap.put(request.getPendingRequestId(), request);
			}
        }
        return pendingHash;
	}

	/**
	 * Apply the pending value to a list of items based on the criteria from the input TextSearchConfig.
	 *
	 *
	 * @param itemList the list of items that is being applied to pending status.
	 * @param textSearchConfig for the custom search filter criteria to select of pending requests.
	 * @param bsession the session
	 *
	 * @throwsException
	 * 		 <ul>
	 *      <li>if there is an error when retrieving the pending details based on the criteria and list of item IDs.</li>
	 *      <li>if there is an error in applying the pending details to the request items.</li>
	 *      <li>if there is an exception <code>getPendingRequestListByItemIdListForSystemUser/getPendingRequestListByItemIdList</code> call.</li>
	 *      <li>if there is an exception <code>retrievePendingDateHash</code> call.</li>
	 *      <li>if there is an exception <code>updateItemWithPendingRequest</code> call.</li>
	 *      </ul>
	 */
	public void applyPendingValueToItemList(ArrayList<CustomRepositoryItem> itemList, BtextSearchConfig textSearchConfig, Bsession bsession) throws Exception {
		if ((itemList == null) || (itemList.size() == 0) || (textSearchConfig == null) || (textSearchConfig.getBtextSearchConfigAttrs() == null)) {
			return;
		}

		Set<BtextSearchConfigAttr> requestSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
		Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
		Date itemAsOfDate = null;
		while (iter.hasNext()) {
			BtextSearchConfigAttr searchConfigAttr = iter.next();
			int searchType = 0;
			if (searchConfigAttr.getSearchTypeCode() != null) {
				searchType = searchConfigAttr.getSearchTypeCode().intValue();
			}
			// A null search type code is read as 0 and ignored. Codes -201 to -203 are passed on
			// as pending request criteria. Code -200 supplies the as-of date, and if several
			// attributes carry it, whichever is read last wins.
			switch (searchType) {
				// pending request search criteria
				case -203:
				case -202:
				case -201:
					requestSearchAttrSet.add(searchConfigAttr);
				break;
				// item as of date
				case -200:
					itemAsOfDate = DateUtility.getDateTimeDataForQuery(searchConfigAttr.getDefaultValue());
					break;
				default:
			}
		}
		// Without an as-of date nothing is applied. This also keeps null out of the date
		// comparisons in retrievePendingDateHash.
		if (itemAsOfDate == null) {
			return;
		}

		BtextSearchConfig requestSearchConfig = new BtextSearchConfig();
		requestSearchConfig.setBtextSearchConfigAttrs(requestSearchAttrSet);

		List<Long> itemIdList = new ArrayList<Long>();
		HashMap<Long, CustomRepositoryItem> itemHash = new HashMap<Long, CustomRepositoryItem>();
		Iterator<CustomRepositoryItem> iterItem = itemList.iterator();
		while (iterItem.hasNext()) {
			CustomRepositoryItem customItem = iterItem.next();
			itemIdList.add(customItem.getItemId());
			// If two items share an ID, only the later one in itemList is reachable through the
			// map and gets updated.
			itemHash.put(customItem.getItemId(), customItem);
		}

		List<BpendingRequest> pendingList = null;
		// bsession must not be null here. System users read pending requests through a separate
		// query method.
		if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
		    pendingList = getPendingRequestListByItemIdListForSystemUser(itemIdList, requestSearchConfig, itemAsOfDate, 0, true, bsession);
		} else {
		    pendingList = getPendingRequestListByItemIdList(itemIdList, requestSearchConfig, itemAsOfDate, 0, true, bsession);
		}
		if ((pendingList == null) || (pendingList.size() == 0)) {
			return;
		}

		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = retrievePendingDateHash(pendingList, itemAsOfDate);

		// TreeMap iteration gives ascending action date, then ascending pending request ID within
		// one date, so updates reach the items in that order.
		Iterator<Timestamp> iterPH = pendingHash.keySet().iterator();
		while (iterPH.hasNext()) {
			Timestamp actionDate = iterPH.next();
			TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actionDate);
			Iterator<BpendingRequest> reqIter = reqMap.values().iterator();
			while (reqIter.hasNext()) {
				BpendingRequest request = reqIter.next();
				if (request.getBpendingRequestDetails() != null) {
					Iterator<BpendingRequestDetail> detailIter = request.getBpendingRequestDetails().iterator();
					while (detailIter.hasNext()) {
						BpendingRequestDetail detail = detailIter.next();
						CustomRepositoryItem item = itemHash.get(detail.getItemId());
						// Details for items outside itemList are skipped.
						if (item == null) {
							continue;
						}
						// The key equals the effective date only when the request was filed by it,
						// or when both dates coincide. A request with equal effective and
						// expiration dates is therefore applied as an effective change.
						if (actionDate.equals(request.getEffectiveDate())) {
							updateItemWithPendingRequest(item, detail, true);
						} else {
							updateItemWithPendingRequest(item, detail, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Apply the pending value to a list of items based on the criteria from the job's object set.
	 *
	 * @param itemList the list of items that is being applied to pending status.
	 * @param jobObjectSetId the ID for the job object set to populate a list of repository and item ID pairs.
	 * @param bsession the session
	 *
	 * @throwsException
	 * 		 <ul>
	 *       <li>if there is an exception <code>getPendingRequestListByItemIdListForSystemUser/getPendingRequestListByItemIdList</code> call.</li>
	 *       <li>if there is an exception <code>retrievePendingDateHash</code> call.</li>
	 *       <li>if there is an exception <code>updateItemWithPendingRequest</code> call.</li>
	 *       </ul>
	 */
	public void applyPendingValueToItemList(ArrayList<CustomRepositoryItem> itemList, Long jobObjectSetId, Bsession bsession) throws Exception {
		if ((itemList == null) || (itemList.size() == 0) || (jobObjectSetId == null)) {
			return;
		}

		List<Long> itemIdList = new ArrayList<Long>();
		HashMap<Long, CustomRepositoryItem> itemHash = new HashMap<Long, CustomRepositoryItem>();
		Iterator<CustomRepositoryItem> iterItem = itemList.iterator();
		while (iterItem.hasNext()) {
			CustomRepositoryItem customItem = iterItem.next();
			itemIdList.add(customItem.getItemId());
			itemHash.put(customItem.getItemId(), customItem);
		}

		List<BpendingRequest> pendingList = null;
		if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
		    pendingList = getPendingRequestListByItemIdListForSystemUser(itemIdList, jobObjectSetId, 0, true, bsession);
		} else {
		    pendingList = getPendingRequestListByItemIdList(itemIdList, jobObjectSetId, 0, true, bsession);
		}
		if ((pendingList == null) || (pendingList.size() == 0)) {
			return;
		}

		// Unlike the search-config overload, no as-of date limits which future requests are
		// applied.
		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = retrievePendingDateHash(pendingList);

		Iterator<Timestamp> iterPH = pendingHash.keySet().iterator();
		while (iterPH.hasNext()) {
			Timestamp actionDate = iterPH.next();
			TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actionDate);
			Iterator<BpendingRequest> reqIter = reqMap.values().iterator();
			while (reqIter.hasNext()) {
				BpendingRequest request = reqIter.next();
				if (request.getBpendingRequestDetails() != null) {
					Iterator<BpendingRequestDetail> detailIter = request.getBpendingRequestDetails().iterator();
					while (detailIter.hasNext()) {
						BpendingRequestDetail detail = detailIter.next();
						CustomRepositoryItem item = itemHash.get(detail.getItemId());
						if (item == null) {
							continue;
						}
						if (actionDate.equals(request.getEffectiveDate())) {
							updateItemWithPendingRequest(item, detail, true); // effective change
						} else {
							updateItemWithPendingRequest(item, detail, false); // expiration change
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the Import Pending Request Temp Table, dropping it first if it exists.
	 *
	 * @param prTempTableName the name of the temp table
	 *
	 * @throws CatalogException
	 * 		 <ul>
	 *       <li>if there is an exception creating Temp PR table.</li>
	 *       </ul>
	 */
	public boolean createTempPendingImportTable(String prTempTableName, Bsession bsession) throws CatalogException
	{
	    CustomDbConnection customConnection = null;
	    Connection conn = null;

		try {
		    customConnection = new CustomDbConnection();
		    conn = customConnection.getConnection();

	        // The name is checked after the connection is opened. The finally block still releases
	        // the connection, and a null name returns false without logging Exit.
	        if (prTempTableName == null) {
	        	return false;
	        }
			getLogger().log(Level.INFO, "Enter - prTempTableName: " + prTempTableName);

			String ifExistsStr = "";
			// IF EXISTS is only added on PostgreSQL. On other databases, dropping a missing table
			// throws, and the empty catch below absorbs that so creation can proceed.
			if (DataAccessHelper.isPostgreSQL) {
			    ifExistsStr = " IF EXISTS ";
			}

			String maxStr = "";
			// Value columns are VARCHAR(MAX) on SQL Server and VARCHAR without a length elsewhere.
			// Every other VARCHAR column is capped at 255.
			if (DataAccessHelper.isSQLServer) {
			    maxStr = "(MAX)";
			}

			// drop the temp table if it exists
			String sql = "DROP TABLE "+ifExistsStr+prTempTableName;
			try {
				getLogger().log(Level.FINE, "\nDrop SQL Statement: " + sql);
	            PreparedStatement stmt = conn.prepareStatement(sql);
	            stmt.execute();
			} catch (Exception e) {}

			// create the temp table
			sql = "CREATE TABLE " + prTempTableName + " (";
			sql += "ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NOT NULL";
			sql += ",REPOSITORY_NAME "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",CHANGE_REQUEST_NAME "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",CREATED_BY_LOGIN "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",EFFECTIVE_DATE "+DataAccessHelper.convertColumnDataType("DATETIME")+" NULL";
			sql += ",ATTR_NAME "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",EXPIRATION_DATE "+DataAccessHelper.convertColumnDataType("DATETIME")+" NULL";
			sql += ",PKEY1 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY2 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY3 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY4 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY5 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",ATTR_VALUE "+DataAccessHelper.convertColumnDataType("VARCHAR")+maxStr+" NULL";
			sql += ",ATTR_REVERT_VALUE "+DataAccessHelper.convertColumnDataType("VARCHAR")+maxStr+" NULL";
			sql += ",APPLIED_STATUS "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",ITEM_ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",FORMAT_ATTR_ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",REPOSITORY_ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",CREATED_BY "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",ERROR_IND "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",RequestId "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",RequestDetailId "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",USER_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",REPO_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",ATTR_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",ITEM_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",REQUEST_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",DETAIL_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",PRIMARY KEY (ID))";
			getLogger().log(Level.FINE, "\nSQL Statement: " + sql);

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.execute();

			// The drop and create are committed together here. On failure the catch block rolls
			// back instead.
			conn.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				if (conn != null) {
				    conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}

			// CatalogException passes through unchanged. Anything else is wrapped, with the table
			// name as the message argument.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object [] vargs = { prTempTableName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.createandTempPendingImportTable", vargs, e, bsession);
			}
		} finally {
			// Closing errors are ignored so they cannot replace the result or the exception
			// already being thrown.
			try {
			    if (customConnection != null) {
			        customConnection.closeIfLocal();
			    }
			} catch (Exception e) {
				// Ignored
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return true;
	}

	/**
	 * Delete the Import Pending Request Temp Table.
	 *
	 * @param prTempTableName the name of the temp table
	 *
	 * @throws CatalogException
	 * 		 <ul>
	 *       <li>if there is an exception deleting Temp PR table.</li>
	 *       </ul>
	 */
	public boolean deleteTempPendingImportTable(String prTempTableName, Bsession bsession) throws CatalogException
	{
	    CustomDbConnection customConnection = null;
		try {
		    customConnection = new CustomDbConnection();
		    java.sql.Connection conn = customConnection.getConnection();
	        if (prTempTableName == null) {
	        	return false;
	        }
			getLogger().log(Level.INFO, "Enter - prTempTableName: " + prTempTableName);

			String ifExistsStr = "";
			if (DataAccessHelper.isPostgreSQL) {
			    ifExistsStr = " IF EXISTS ";
			}
			// drop the temp table if it exists
			String sql = "DROP TABLE "+ifExistsStr+prTempTableName;
			// As in createTempPendingImportTable, a failed drop is swallowed, so this returns true
			// even when no table existed.
			try {
				getLogger().log(Level.FINE, "\nDrop SQL Statement: " + sql);
	            PreparedStatement stmt = conn.prepareStatement(sql);
	            stmt.execute();
			} catch (Exception e) {}

			conn.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object [] vargs = { prTempTableName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.createandTempPendingImportTable", vargs, e, bsession);
			}
		} finally {
			try {
			    if (customConnection != null) {
			        customConnection.closeIfLocal();
			    }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return true;
	}

	/**
	 * Retrieves a pending request by pending request ID
	 * and update the pending request with a matched pending request detail by item ID.
	 *
	 * @param pendingRequestId ID of the pending request to be retrieved.
	 * @param itemId ID of the item selected for the pending request to update.
	 *
	 * @return pending request object (BpendingRequest) for the pending request based on pending request ID, or null if not found.
	 *
	 * @throws CatalogException if the pending request cannot be retrieved
	 */
	public BpendingRequest getPendingRequestAndMatchedDetailByReqIdAndItemId(Long pendingRequestId, Long itemId, Bsession bsession) throws Exception
	{
	    BpendingRequest pendingRequest = null;
		if (pendingRequestId == null) {
			return null;
		}
		CustomHibernateSession chSession = null;

		try {
		    chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - pendingRequestId: " + pendingRequestId);

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("pendingRequestId", "=", pendingRequestId);
			searchCriteriaList.add(searchCriteria);

			List<BpendingRequest> requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequest(), searchCriteriaList, null);

			// Only an exact single match is loaded. Zero or several matches return null.
			if (requestList.size() == 1) {
				pendingRequest = requestList.get(0);
				long timeStart = System.currentTimeMillis();
				loadPendingRequestMatchedDetailAttr(pendingRequest, itemId, bsession, session);
				getLogger().fine("loadPendingRequestMatchedDetailAttr time = "+(System.currentTimeMillis() - timeStart));
			}

		} catch (Exception e) {
			// Every exception is rewrapped under the getPendingRequestAttrById key,
			// CatalogException included.
			getLogger().severe(e);
			Object [] vargs = { pendingRequestId };
			throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
		} finally {
			try {
			    if (chSession != null) {
			        chSession.closeIfLocal();
			    }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = { pendingRequestId };
				// A close failure throws here, and an exception thrown from finally replaces one
				// already leaving the try block.
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO,"Exit");

		return pendingRequest;
	}

}
