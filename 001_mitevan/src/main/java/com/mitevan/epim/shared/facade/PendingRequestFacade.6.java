package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for reading pending requests and their details, attributes and repositories, using both
 * Hibernate queries and plain JDBC on a CustomDbConnection.
 */
public class PendingRequestFacade extends BaseFacade {

	private SessionFactory factory;
	private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	private static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();


	/**
	 * Returns true when the request can be deleted. Failures are rethrown to the caller. Only the
	 * result set and statement are closed here; conn stays open for the caller.
	 */
	private static boolean canDeletePendingRequest(final BpendingRequest request, final Bsession bsession, final Session session, final Connection conn) throws Exception {
		// A request with no details has no items to check, so it may always be deleted.
		if (request.getBpendingRequestDetails() == null || request.getBpendingRequestDetails().size() == 0) {
			return true;
		}
		
		//Check whether all items of the pending request are still visible in the repo under the item security criteria
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Builds a comma list for the IN clause, for example "5,9" for items 5 and 9.
			String itemIdStr = null;
			Iterator<BpendingRequestDetail> iter = request.getBpendingRequestDetails().iterator();
			Long itemId = null;
			while(iter.hasNext()) {
				BpendingRequestDetail requestDetail = iter.next();
				itemId = requestDetail.getItemId();
				if(itemIdStr == null)
					itemIdStr = itemId.toString();
				else
					itemIdStr +=","+itemId;
			}
			
			MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepository(request.getRepositoryId(), bsession);
			final String itemSecurityTextSearchStr = repositoryDataFacade.getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
			String textSearchStr = "mr.ITEM_ID in ("+itemIdStr+")";
			
			final String sql = "select mr.ITEM_ID from B_MASTER_REPOSITORY_ITEM mr where " + textSearchStr;
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			// If none of the request's items exist in the repository any more, nothing is left to
			// check against security, so deletion is allowed.
			if(rs == null || !rs.next()) {
				return true;
			}
			
			// the trailing parenthesis closes the item_id subquery opened in whereClause
			if ((itemSecurityTextSearchStr != null) && (itemSecurityTextSearchStr.length() > 0)) {
				textSearchStr = itemSecurityTextSearchStr + " AND (" + textSearchStr + "))";
			} else {
				textSearchStr = textSearchStr + ")";
			}
			
			final long repoId = request.getRepositoryId();
  		  	
  		  	String snapJoinStr="";
  		  	// Opens the item_id subquery that the extra ")" on textSearchStr closes. With repoId
  		  	// 12 and items 5,9 but no security clause it ends "... where mr.REPOSITORY_ID = 12
  		  	// and (mr.ITEM_ID in (5,9)))".
  		  	String whereClause = " where item_id in (select mr.ITEM_ID from B_MASTER_REPOSITORY_ITEM mr ";
  		  	if ((itemSecurityTextSearchStr != null) && (itemSecurityTextSearchStr.length() > 0)) {
  		  		// The snapshot table, its s<repoId> alias and the join on item_id are added only
  		  		// when a security clause exists, because only that clause refers to them.
  		  		whereClause += (", " + "B_SNAPSHOT_" + repoId + " s" + repoId + addItemSecLinkRelTables(masterRepositoryObj, bsession));
  		  		snapJoinStr=(" s" + repoId+".item_id=mr.item_id and ");
  		  	}

  		  	whereClause += " where mr." + "REPOSITORY_ID" + 
					" = " + repoId + "  and "+ snapJoinStr +"(" + textSearchStr + ")";
  		  	
  		  	final String viewName = "EPIM_REP_SV" + repoId;
  		  	final ArrayList<Long> retrievedItemIdList = repositoryDataFacade.retrieveItemIdList(viewName, whereClause, null, conn);
  		  	// The request may be deleted only when every detail's item is still returned under the
  		  	// item security clause. A smaller count means at least one item is now hidden from
  		  	// this session.
  		  	if(retrievedItemIdList!=null && retrievedItemIdList.size()==request.getBpendingRequestDetails().size()) {
  		  		return true;
  		  	} else {
  		  		return false;
  		  	}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs!=null)
					rs.close();
			} catch (Exception ee) {}
			try {
				if(st!=null)
					st.close();
			} catch (Exception ee) {}
		}
	}
	
	private static String addItemSecLinkRelTables (MasterRepositoryObject mro, Bsession bsession){
		// Returns "" when there are no link tables, so appending it to the FROM list adds nothing.
		String retVal="";
			if(mro.getItemSecurityRepoStr(bsession)!=null && mro.getItemSecurityRepoStr(bsession).length()>0 ){
				retVal=mro.getItemSecurityRepoStr(bsession);
			
		}
		return retVal;
	}
	
	
	 /**
	  * This method will get the master repository list for the pending request list 
	  */
    private void assignPendingRequestRepos(final List<BpendingRequest> requestList, final Connection conn, final Bsession bsession) {
		PreparedStatement st = null;
		ResultSet rs = null;
    	try {
    		// Each request gets its own query and a new repository set that replaces any set it
    		// already had. A null or empty list does nothing.
    		if(requestList != null && requestList.size() > 0) {
				final String sql = "SELECT * from B_PENDING_REQUEST_REPO WHERE " +
						"PENDING_REQUEST_ID" + " = ?";
				
				Iterator<BpendingRequest> iter = requestList.iterator();
				while(iter.hasNext()) {
					final BpendingRequest pr = iter.next();
					final ArrayList<BpendingRequestRepo> repoList = new ArrayList<BpendingRequestRepo>();
					st = conn.prepareStatement(sql);
					st.setLong(1, pr.getPendingRequestId());
					rs = st.executeQuery();
					while (rs.next()) {
						final BpendingRequestRepo prr = new BpendingRequestRepo();
						prr.setPendingRequestRepoId(rs.getLong("PENDING_REQUEST_REPO_ID"));
						final Long mrId = rs.getLong("MASTER_REPOSITORY_ID");
						final BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(mrId, bsession);
						prr.setBmasterRepository(mr);
						prr.setBpendingRequest(pr);
						repoList.add(prr);
					}
					final HashSet<BpendingRequestRepo> pendingRequestRepos = new HashSet<BpendingRequestRepo>();
					pendingRequestRepos.addAll(repoList);
					pr.setBpendingRequestRepos(pendingRequestRepos);
				}
    		}
    	} catch (Exception e) {
    		// Errors are logged and not rethrown. Requests handled before the failure keep their
    		// new sets, and the rest keep whatever they had.
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if(rs!=null)
					rs.close();
			} catch (Exception ee) {}
			try {
				if(st!=null)
					st.close();
			} catch (Exception ee) {}
    	}
		getLogger().log(Level.INFO, "Exit");
    }
	 
    /**
     * Gets Item's pending Request List for an Item based on search critiria
     */
    public List<BpendingRequest> getPendingRequestListByItemId(final Long itemId, final Collection<SearchCriteria> searchCriteriaList, final int getRequestDetail, final boolean getRequestAttr, final Bsession bsession) throws CatalogException {
		List<BpendingRequest> requestList = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try { 
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
			// A null item id returns null. The finally block still releases the session and
			// connection opened above.
			if(itemId == null) {
				return null;
			}
			
			String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where prd.itemId=:item_id";
			final ArrayList<Object> parameterList = new ArrayList<Object>();
			final String reqWhereClause = getWhereClauseFromSearchCritiria(searchCriteriaList, parameterList, "pr", "prd");
			
			if(reqWhereClause != null && reqWhereClause.length() != 0) {
				// The parentheses keep an OR inside the generated clause from escaping the item_id
				// condition.
				sqlStr += " AND (" + reqWhereClause + ")";
			}
			
			final Query query = session.createQuery(sqlStr);
			query.setParameter("item_id", itemId);
			// Placeholders are named para_0, para_1, ... in the order the clause builder added
			// values to parameterList, so the list order must match the clause.
			for(int i = 0; i < parameterList.size(); i++) {
				query.setParameter("para_" + i, parameterList.get(i));
			}
			
			requestList = (List<BpendingRequest>)query.list();
			
			// retrieve pending request details and attributes
			if(getRequestDetail != -1) {
				final HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
				itemIdMap.put(itemId, itemId);
				
				getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
			}
			
			assignPendingRequestRepos(requestList, conn, bsession);
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, e, bsession);
		} finally {
			try { if(chSession!=null) chSession.closeIfLocal();} catch (Exception ee) { getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, ee, bsession);}
			try { if(rs!=null) rs.close();} catch (Exception ee) {}
			try { if(st!=null) st.close();} catch (Exception ee) {}
			try { if(chSession!=null) chSession.closeIfLocal();} catch (Exception ee) {}
			try { if(customConnection!=null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}
		getLogger().log(Level.INFO, "Exit");
		return requestList;
	}
	
    /**
     * Gets Item's pending Request List for an Item based on text search config
     */
    public List<BpendingRequest> getPendingRequestListByItemId(final Long itemId, final BtextSearchConfig requestSearchConfig, final int getRequestDetail, final boolean getRequestAttr, final Bsession bsession) throws CatalogException {
		List<BpendingRequest> requestList = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		
		try { 
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
			if(itemId == null) {
				return null;
			}
			
			String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where prd.itemId=:item_id";
			final ArrayList<Object> parameterList = new ArrayList<Object>();
			// This overload also passes the "pra" alias, so the generated clause may refer to
			// request attributes.
			final String reqWhereClause = getWhereClauseFromTextSearchConfig(requestSearchConfig, parameterList, "pr", "prd", "pra", bsession);
			
			if(reqWhereClause != null && reqWhereClause.length() != 0) {
				sqlStr += " AND (" + reqWhereClause + ")";
			}
			
			final Query query = session.createQuery(sqlStr);
			query.setParameter("item_id", itemId);
			for(int i = 0; i < parameterList.size(); i++) {
				query.setParameter("para_" + i, parameterList.get(i));
			}
			
			requestList = (List<BpendingRequest>)query.list();
			// retrieve pending request details and attributes
			if(getRequestDetail != -1) {
				final HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
				itemIdMap.put(itemId, itemId);
				
				getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
			}
			
			assignPendingRequestRepos(requestList, conn, bsession);
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, e, bsession);
		} finally {
			try { if(chSession!=null) chSession.closeIfLocal();} catch (Exception ee) { getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, ee, bsession);}
			try { if(customConnection!=null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}
		getLogger().log(Level.INFO, "Exit");
		return requestList;
	}
	
    
    /**
     * Gets pending Request Detail & Attribute for item list based on an asof date for a system user
     */
	private static List<BpendingRequest> getPendingRequestListByItemIdListForSystemUser(final List<Long> itemIdList, final BtextSearchConfig requestSearchConfig, final Date itemAsOfDate, final int getRequestDetail, final boolean getRequestAttr, final Bsession bsession) throws Exception{
		CustomDbConnection customConnection = null;
		List<BpendingRequest> requestList = null;
		PreparedStatement pst = null;
        ResultSet rs = null;
        
		// A null or empty item list returns null, not an empty list, and opens no connection.
		if(itemIdList==null || itemIdList.size()==0) {
			return null;
		}
		String itemIdStr = null;
		final HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
		Iterator<Long> iter = itemIdList.iterator();
		while(iter.hasNext()) {
			final Long itemId = iter.next();
			itemIdMap.put(itemId, itemId);
			if(itemIdStr == null) {
				itemIdStr = itemId.toString();
			} else {
				itemIdStr += "," + itemId.toString();
			}
		}
		try {
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			
			String sqlStr = "select " +
			"pr.PENDING_REQUEST_ID," +
			"pr.EFFECTIVE_DATE," +
			"pr.EXPIRATION_DATE," +
			"prd.ITEM_ID," +
			"pra.PENDING_REQUEST_DETAIL_ID," +
			"pra.PENDING_REQUEST_ATTR_ID," +
			"pra.REVERT_VALUE," +
			"pra.PENDING_VALUE," +
			"pra.REVERT_VALUE_ALL_LANGUAGES," +
			"pra.PENDING_VALUE_ALL_LANGUAGES," +
			"pra.FORMAT_ATTR_ID," +
			"pra.calculaton as CALCULATON," +
			"pra.TYPE_CODE" +
			" from B_PENDING_REQUEST as pr, B_PENDING_REQUEST_DETAIL as prd, B_PENDING_REQUEST_ATTR as pra " +
			" Where pr.PENDING_REQUEST_ID=prd.PENDING_REQUEST_ID" +
			" and prd.PENDING_REQUEST_DETAIL_ID=pra.PENDING_REQUEST_DETAIL_ID" +
            " and pr.request_status != 7" +
            " and pr.request_status != 3" +
			" and (pr.EFFECTIVE_DATE<=? or pr.EXPIRATION_DATE<?) and prd.ITEM_ID" +
				" in (" + itemIdStr + ")";
			
			// Sorting by effective then expiration date fixes the order of the returned list,
			// because reqHash is a LinkedHashMap.
			sqlStr += " order by pr." + "EFFECTIVE_DATE" + ", pr." + "EXPIRATION_DATE";
			pst = conn.prepareStatement(sqlStr);
			// itemAsOfDate must not be null. The same timestamp fills both placeholders.
			final Timestamp itemAsOfTime = new Timestamp(itemAsOfDate.getTime());
			pst.setTimestamp(1,itemAsOfTime);
			pst.setTimestamp(2, itemAsOfTime);
			
			rs = pst.executeQuery();
			final LinkedHashMap<Long, BpendingRequest> reqHash = new LinkedHashMap<Long, BpendingRequest>();
			final HashMap<Long, HashMap<Long, BpendingRequestDetail>> reqDetailHash = new HashMap<Long, HashMap<Long, BpendingRequestDetail>>();
			final HashMap<Long, HashSet<BpendingRequestAttr>> reqAttrHash = new HashMap<Long, HashSet<BpendingRequestAttr>>();
			
			// Each row is one attribute, so requests and details repeat across rows and are kept
			// once each by id. Because the joins are inner, a request or detail with no attribute
			// rows is never returned.
			while (rs.next()) {
				final Long reqId = new Long(rs.getLong("PENDING_REQUEST_ID")); 
				BpendingRequest pendingReq = reqHash.get(reqId);
				if(pendingReq == null) {
					pendingReq = new BpendingRequest();
					reqHash.put(reqId, pendingReq);
					pendingReq.setEffectiveDate(rs.getTimestamp("EFFECTIVE_DATE"));
					pendingReq.setExpirationDate(rs.getTimestamp("EXPIRATION_DATE"));
					pendingReq.setPendingRequestId(reqId);
				}
				
				HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
				if(detailHash == null) {
					detailHash = new HashMap<Long, BpendingRequestDetail>();
					reqDetailHash.put(reqId, detailHash);
				}
				
				final Long reqDetailId = new Long(rs.getLong("PENDING_REQUEST_DETAIL_ID"));
				BpendingRequestDetail pendingDetail = detailHash.get(reqDetailId);
				if(pendingDetail == null) {
					pendingDetail = new BpendingRequestDetail();
					detailHash.put(reqDetailId, pendingDetail);
				}
				pendingDetail.setPendingRequestDetailId(reqDetailId);
				// rs.getLong yields 0 for a SQL NULL, so a missing ITEM_ID, TYPE_CODE or
				// FORMAT_ATTR_ID becomes 0 and not null.
				pendingDetail.setItemId(new Long(rs.getLong("ITEM_ID")));
				
				// Attribute sets are keyed by detail id alone, across all requests.
				HashSet<BpendingRequestAttr> reqAttrSet = (HashSet<BpendingRequestAttr>)reqAttrHash.get(reqDetailId);
				if(reqAttrSet == null) {
					reqAttrSet = new HashSet<BpendingRequestAttr>();
					reqAttrHash.put(reqDetailId, reqAttrSet);
				}
				
				final BpendingRequestAttr pendingAttr = new BpendingRequestAttr(); 

				pendingAttr.setPendingRequestAttrId(new Long(rs.getLong("PENDING_REQUEST_ATTR_ID")));
				pendingAttr.setRevertValue(rs.getString("REVERT_VALUE"));
				pendingAttr.setPendingValue(rs.getString("PENDING_VALUE"));
				pendingAttr.setRevertValueAllLanguages(rs.getString("REVERT_VALUE_ALL_LANGUAGES"));
				pendingAttr.setPendingValueAllLanguages(rs.getString("PENDING_VALUE_ALL_LANGUAGES"));
				pendingAttr.setCalculaton(rs.getString("CALCULATON"));
				pendingAttr.setTypeCode(new Long(rs.getLong("TYPE_CODE")));
				
				final Long formatAttrId = new Long(rs.getLong("FORMAT_ATTR_ID"));
				pendingAttr.setBformatAttr(fmtAttrManager.getFormatAttrObj(formatAttrId));
				reqAttrSet.add(pendingAttr);
			}
			
			// The second pass attaches the collected details to each request and the attributes to
			// each detail, once all rows have been read.
			iter = reqHash.keySet().iterator();
			while(iter.hasNext()) {
				final Long reqId = (Long)iter.next();
				final BpendingRequest req = reqHash.get(reqId);
				final HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
				if(detailHash != null) {
					req.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>(detailHash.values()));
					Iterator<Long> detailIter = detailHash.keySet().iterator();
					while(detailIter.hasNext()) {
						Long reqDetailId = (Long)detailIter.next();
						BpendingRequestDetail detail = (BpendingRequestDetail)detailHash.get(reqDetailId);
						if(detail != null) {
							detail.setBpendingRequestAttrs(reqAttrHash.get(reqDetailId));
						}
					}
				}
			}
			
			requestList = new ArrayList<BpendingRequest>(reqHash.values());
			
		} catch (Exception e) {
			// Exceptions propagate unchanged. The finally block still closes the result set,
			// statement and connection.
			throw e;
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(pst != null) {
				pst.close();
			}
			try { if(customConnection!=null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}
		
		return requestList;
	}

}
