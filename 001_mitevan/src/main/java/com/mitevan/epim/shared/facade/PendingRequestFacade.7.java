package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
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

public class PendingRequestFacade extends BaseFacade {
	private SessionFactory factory;
	/**
	 * The manager is fetched once when the class loads and shared by all instances.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    private static List<BpendingRequest> getPendingRequestListByItemIdListForSystemUser(List<Long> itemIdList,
            Long jobObjectSetId,
            int getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession)
            throws Exception {
        CustomDbConnection customConnection=null;
        List<BpendingRequest> requestList = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        // Null or empty input returns null before any connection is opened.
        if (itemIdList == null || itemIdList.size() == 0) {
            return null;        
        }
        String itemIdStr = null;
        HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
        Iterator<Long> iter = itemIdList.iterator();
        while (iter.hasNext()) {
            Long itemId = iter.next();
            itemIdMap.put(itemId, itemId);
            // Builds the IN list, e.g. ids 5, 9, 12 give "5,9,12"; duplicate ids are kept in the
            // string.
            if (itemIdStr == null)
                itemIdStr = itemId.toString();
            else
                itemIdStr += ("," + itemId.toString());
        }


        try {
            
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            

            // Requests with status 7 or 3 are left out, and only requests listed in the given job
            // object set are kept, so jobObjectSetId must not be null here.
            String sqlStr = "select pr.PENDING_REQUEST_ID,pr.EFFECTIVE_DATE,pr.EXPIRATION_DATE"
            +",prd.ITEM_ID,pra.PENDING_REQUEST_DETAIL_ID,pra.PENDING_REQUEST_ATTR_ID"
            +",pra.REVERT_VALUE,pra.PENDING_VALUE,pra.REVERT_VALUE_ALL_LANGUAGES"
            +",pra.PENDING_VALUE_ALL_LANGUAGES,pra.FORMAT_ATTR_ID,pra.calculaton as CALCULATON"
            +",pra.TYPE_CODE"
            +" from B_PENDING_REQUEST as pr, B_PENDING_REQUEST_DETAIL"
            +" as prd, B_PENDING_REQUEST_ATTR as pra  Where pr.PENDING_REQUEST_ID=prd.PENDING_REQUEST_ID"
            +" and prd.PENDING_REQUEST_DETAIL_ID=pra."
            +"PENDING_REQUEST_DETAIL_ID and pr.request_status"
            +" != 7"
            +" and pr.request_status != 3"
            +" and (pr.PENDING_REQUEST_ID in (select OBJECT_ID from B_JOB_OBJECT_SET_ENTRY where JOB_OBJECT_SET_ID = "
            +jobObjectSetId.longValue()
            +"))";

            sqlStr += " and prd.";
            sqlStr += "ITEM_ID";
            sqlStr += " in (";
            sqlStr += itemIdStr;
            sqlStr += ")";

            sqlStr += (" order by pr." + "EFFECTIVE_DATE" 
                    + ", pr." + "EXPIRATION_DATE"
                    );

            
            pst = conn.prepareStatement(sqlStr);
            rs = pst.executeQuery();
            
        
            // Insertion order keeps requests in the order of their first row, which follows the
            // ORDER BY on effective then expiration date, so the returned list keeps that order.
            LinkedHashMap<Long, BpendingRequest> reqHash = new LinkedHashMap<Long, BpendingRequest>();
            HashMap<Long, HashMap<Long, BpendingRequestDetail>> reqDetailHash = new HashMap<Long, HashMap<Long, BpendingRequestDetail>>();
            // Attribute sets are keyed by detail id alone, not by request and detail, so each
            // detail id maps to one shared set.
            HashMap<Long, HashSet<BpendingRequestAttr>> reqAttrHash = new HashMap<Long, HashSet<BpendingRequestAttr>>();
            // Each row is one attribute of one detail of one request, so a request or detail
            // repeats across rows and is created only the first time its id is seen.
            while (rs.next()) {
                // getLong yields 0 for a SQL NULL, and the same holds for TYPE_CODE and
                // FORMAT_ATTR_ID below.
                Long reqId = new Long(rs.getLong("PENDING_REQUEST_ID"));
                BpendingRequest pendingReq = reqHash.get(reqId);
                if (pendingReq == null) {
                    pendingReq = new BpendingRequest();
                    reqHash.put(reqId, pendingReq);
                    pendingReq.setEffectiveDate(rs.getTimestamp("EFFECTIVE_DATE"));
                    pendingReq.setExpirationDate(rs.getTimestamp("EXPIRATION_DATE"));
                    pendingReq.setPendingRequestId(reqId);
                }
                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
                if (detailHash == null) {
                    detailHash = new HashMap<Long, BpendingRequestDetail>();
                    reqDetailHash.put(reqId, detailHash);
                }
                
                Long reqDetailId = new Long(rs.getLong("PENDING_REQUEST_DETAIL_ID"));

                BpendingRequestDetail pendingDetail = detailHash.get(reqDetailId);
                if (pendingDetail == null) {
                    pendingDetail = new BpendingRequestDetail();
                    detailHash.put(reqDetailId, pendingDetail);
                    
                }
                // These are set on every row; repeated rows for a detail write the same values
                // again.
                pendingDetail.setPendingRequestDetailId(reqDetailId);
                pendingDetail.setItemId(new Long(rs.getLong("ITEM_ID")));
                
                HashSet<BpendingRequestAttr> reqAttrSet = reqAttrHash.get(reqDetailId);
                if (reqAttrSet == null) {
                    reqAttrSet = new HashSet<BpendingRequestAttr>();
                    reqAttrHash.put(reqDetailId, reqAttrSet);
                }
                // A new attribute object is made for every row, even when the detail has been seen
                // before.
                BpendingRequestAttr pendingAttr = new BpendingRequestAttr();
                pendingAttr.setPendingRequestAttrId(new Long((rs.getLong("PENDING_REQUEST_ATTR_ID"))));
                pendingAttr.setRevertValue(rs.getString("REVERT_VALUE"));
                pendingAttr.setPendingValue(rs.getString("PENDING_VALUE"));
                pendingAttr.setRevertValueAllLanguages(rs.getString("REVERT_VALUE_ALL_LANGUAGES"));
                pendingAttr.setPendingValueAllLanguages(rs.getString("PENDING_VALUE_ALL_LANGUAGES"));
                pendingAttr.setCalculaton(rs.getString("CALCULATON"));
                pendingAttr.setTypeCode(new Long(rs.getLong("TYPE_CODE")));
                Long formatAttrId = new Long((rs.getLong("FORMAT_ATTR_ID")));
                // The format attribute is looked up through the shared manager once per row.
                pendingAttr.setBformatAttr(fmtAttrManager.getFormatAttrObj(formatAttrId));
                reqAttrSet.add(pendingAttr);
            }
            
            iter = reqHash.keySet().iterator();
            while (iter.hasNext()) {
                Long reqId = iter.next();
                BpendingRequest req = reqHash.get(reqId);

                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
                if (detailHash != null) {
                    // The new set holds the same detail objects as detailHash, so attributes
                    // attached to them below still show through the request.
                    req.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>(detailHash.values()));
                    Iterator<Long> detailIter = detailHash.keySet().iterator();
                    while (detailIter.hasNext()) {
                        Long reqDetailId = detailIter.next();
                        BpendingRequestDetail detail = detailHash.get(reqDetailId);
                        if (detail != null) {
                            detail.setBpendingRequestAttrs(reqAttrHash.get(reqDetailId));
                        
                        }
                    }
                }
            }
            // A query with no rows gives an empty list; null comes back only for null or empty
            // input.
            requestList = new ArrayList<BpendingRequest>(reqHash.values());
        }catch(Exception e) {
            throw e;
        }finally {
            if (rs != null)
                rs.close();
            if (pst != null)
                pst.close();
            try {
                   if(customConnection!=null)
                       customConnection.closeIfLocal();
            }catch(Exception sessClosEx) {
                
            }
               
         }
            
        
        return requestList;
    }

    public List<BpendingRequest> getPendingRequestListByItemIdList(List<Long> itemIdList,
            BtextSearchConfig requestSearchConfig,
            Date itemAsOfDate,
            int getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession)
            throws CatalogException {
        List<BpendingRequest> requestList = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection=null;
        try {


            // The connection and session are opened before the empty-input check, so an early
            // return still passes through the finally block below.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();          
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - : ");
            if (itemIdList == null || itemIdList.size() == 0) {
                return null;        
            }
            String itemIdStr = null;
            // Duplicate ids collapse to one key here while still appearing in the IN string.
            HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
            Iterator<Long> iter = itemIdList.iterator();
            while (iter.hasNext()) {
                Long itemId = iter.next();
                itemIdMap.put(itemId, itemId);
                if (itemIdStr == null)
                    itemIdStr = itemId.toString();
                else
                    itemIdStr += ("," + itemId.toString());
            }
            
            String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where pr." 
              + "requestStatus" + " != " + "7"
              + " and pr."+ "requestStatus" + " != " + "3"
              + " and prd." + "itemId" + " in (" + itemIdStr + ")";

            ArrayList<Object> parameterList = new ArrayList<Object>();
            

            // The where-clause builder adds values to parameterList, and its placeholders are
            // named para_0, para_1 and so on by list position, so the binding loop below depends
            // on that order.
            String reqWhereClause = getWhereClauseFromTextSearchConfig(requestSearchConfig,  parameterList, "pr", "prd", "pra",  bsession);


            if (reqWhereClause != null && reqWhereClause.length() != 0) {
                sqlStr += (" AND (" + reqWhereClause + ")");
            }
            sqlStr += (" order by pr." + "effectiveDate" 
                    + ", pr." + "expirationDate"
                   );

            Query query = session.createQuery(sqlStr);
            for (int i=0; i<parameterList.size(); i++) {
                query.setParameter("para_" + i, parameterList.get(i));
            }

            requestList = query.list();



            // -1 means no details or attributes are loaded; any other value passes the item ids on
            // with the open session and connection.
            if (getRequestDetail != -1) {
                getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, e, bsession);
        }
        finally {
           // A failure closing the session is logged and rethrown as a CatalogException, which
           // takes the place of any exception already leaving the try, and then the connection
           // block below is not run.
           try {
               if(chSession!=null)
                   chSession.closeIfLocal();
           }catch(Exception sessClosEx) {
            //session closing error
            getLogger().log(Level.SEVERE, "EXCEPTION: " + sessClosEx.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, sessClosEx, bsession);

           }
           try {
                   if(customConnection!=null)
                       customConnection.closeIfLocal();
           }catch(Exception sessClosEx) {
                
           }
            
        }
        getLogger().log(Level.INFO, "Exit");
        return requestList;
    }

    /**
     * Get a list of pending requests for a list of item IDs, limited to the given
     * job object set when one is given.
     */
    public List<BpendingRequest> getPendingRequestListByItemIdList(List<Long> itemIdList,
            Long jobObjectSetId,
            int getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession) 
            throws CatalogException {
        List<BpendingRequest> requestList = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection=null;
        try {


            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - : ");
            if (itemIdList == null || itemIdList.size() == 0) {
                return null;        
            }
            String itemIdStr = null;
            HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
            Iterator<Long> iter = itemIdList.iterator();
            while (iter.hasNext()) {
                Long itemId = iter.next();
                itemIdMap.put(itemId, itemId);
                if (itemIdStr == null)
                    itemIdStr = itemId.toString();
                else
                    itemIdStr += ("," + itemId.toString());
            }
            
            String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where pr."
              + "requestStatus" + " != " + "7"
              + " and pr." + "requestStatus"
              + " != " + "3"
              + " and prd." + "itemId"
              + " in (" + itemIdStr + ")";

            ArrayList<Object> parameterList = new ArrayList<Object>();
            // A null job object set id applies no job-set restriction; parameterList stays empty
            // in this overload, so the binding loop binds nothing.
            if (jobObjectSetId != null) {
                sqlStr += " AND (pr.pendingRequestId in (select objectId from BjobObjectSetEntry where BjobObjectSet.jobObjectSetId = " + jobObjectSetId + "))";
            }
                        
            sqlStr += (" order by pr." + "effectiveDate" 
                    + ", pr." + "expirationDate"
                   );

            Query query = session.createQuery(sqlStr);
            for (int i=0; i<parameterList.size(); i++) {
                query.setParameter("para_" + i, parameterList.get(i));
            }

            requestList = query.list();



            // -1 skips loading details and attributes, as in the overload above.
            if (getRequestDetail != -1) {
                getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, e, bsession);
        }
        finally {
           // As above, a throw while closing the session skips the connection close that follows.
           try {
               if(chSession!=null)
                   chSession.closeIfLocal();
           }catch(Exception sessClosEx) {
            //session closing error
            getLogger().log(Level.SEVERE, "EXCEPTION: " + sessClosEx.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, sessClosEx, bsession);

           }
           try {
                   if(customConnection!=null)
                       customConnection.closeIfLocal();
           }catch(Exception sessClosEx) {
                
           }
            
        }
        getLogger().log(Level.INFO, "Exit");
        return requestList;
    }

	

    /**	
     * Fix up a search key (ie column name) for an HQL query. A key without a class prefix gets the
	 * request alias; a 'BpendingRequest' or 'BpendingRequestDetail' prefix is replaced by the
	 * matching alias. Any other prefix gives null.
	 * 
	 * @param key - Column name (ie 'BpendingRequest.createdBy')
	 * @param requestTableAlias - Alias/name to use for BpendingRequest objects
	 * @param requestDetailTableAlias - Alias/name to use for BpendingRequestDetail objects
	 * @return - Transformed alias (ie 'r.createdBy')
	 */
	private static String getPendingRequestSearchKey(String key, String requestTableAlias, String requestDetailTableAlias) {
		String returnKey = null;
		if (key == null || key.trim().length() == 0)
			return null;
		// Only the first dot splits the prefix, and the prefix comparison ignores case.
		int dotIndex = key.indexOf(".");
		if (dotIndex == -1) {
			// For example key "createdBy" with alias "pr" gives "pr.createdBy".
			returnKey = requestTableAlias + "." + key;
		} else {
			String tableName = key.substring(0, dotIndex);
			if (tableName.equalsIgnoreCase("BpendingRequest")) {
				// The substring keeps the dot, so "BpendingRequest.createdBy" with alias "pr"
				// gives "pr.createdBy" without another dot being added.
				returnKey = requestTableAlias + key.substring(dotIndex);
			} else if (tableName.equalsIgnoreCase("BpendingRequestDetail")) {
				// For example "BpendingRequestDetail.itemId" with alias "prd" gives "prd.itemId";
				// any other prefix leaves returnKey null.
				returnKey = requestDetailTableAlias + key.substring(dotIndex);
			} 
		}
		return returnKey;
	}

	/**	
	 * Fix up a column name for running native sql, ie not HQL.
	 * Maps a known JavaBean property name to its aliased database column name; unknown keys give null.
	 * 
	 * @param key - Property name (ie 'createdBy')
	 * @param requestTableAlias - Alias/name to use for the pending request table
	 * @param requestDetailTableAlias - Alias/name to use for the pending request detail table
	 * @return - Transformed column (ie 'r.CREATED_BY')
	 */
	private static String getPendingRequestSQLSearchKey(String key, String requestTableAlias, String requestDetailTableAlias) {
		String returnKey = null;
		if (key == null || key.trim().length() == 0)
			return null;
		// Matching ignores case, so "EffectiveDate" with alias "r" gives "r.EFFECTIVE_DATE"; the
		// detail column is matched only with its class prefix.
		if (key.equalsIgnoreCase("createdBy")) {
			returnKey = requestTableAlias + "." + "CREATED_BY";
		} else if (key.equalsIgnoreCase("effectiveDate")) {
			returnKey = requestTableAlias + "." + "EFFECTIVE_DATE";
		} else if (key.equalsIgnoreCase("expirationDate")) {
			returnKey = requestTableAlias + "." + "EXPIRATION_DATE";
		} else if (key.equalsIgnoreCase("BpendingRequestDetail.appliedStatusCode")) {
			returnKey = requestDetailTableAlias + "." + "APPLIED_STATUS_CODE";
		}
		return returnKey;
	}

}
