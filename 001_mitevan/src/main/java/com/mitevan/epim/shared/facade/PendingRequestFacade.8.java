package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPendingRequestAttrList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PendingRequestFacade extends BaseFacade {

    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    private static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    private static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
    private boolean isSQLServer = DataAccessHelper.isSQLServer();
    private static String PENDING_REQ_REPO_SUB = "PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST_REPO where MASTER_REPOSITORY_ID=";

    public ArrayList<Long> getPendingDetailItemListForRepository(Long repositoryId, BtextSearchConfig requestSearchConfig, Bsession bsession, Long savedSetId) throws CatalogException {
        ArrayList<Long> requestDetailItemList = new ArrayList<Long>();

        PreparedStatement pst = null;
        ResultSet rs = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            MasterRepositoryObject repository = repositoryFacade.getMasterRepository(repositoryId, bsession);

            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            boolean usesAttrSearch = false;
            if (requestSearchConfig != null) {
                if (requestSearchConfig.getBtextSearchConfigAttrs() != null && requestSearchConfig.getBtextSearchConfigAttrs().size() > 0) {
                    Iterator<BtextSearchConfigAttr> iterator = requestSearchConfig.getBtextSearchConfigAttrs().iterator();
                    while (iterator.hasNext()) {
                        BtextSearchConfigAttr tsca = iterator.next();
                        if (tsca.getItemStateColumn() != null) {
                            switch (tsca.getItemStateColumn()) {
                                case -219:
                                case -218:
                                    usesAttrSearch = true;
                                    break;
                            }
                        }
                    }
                }
            }
            // build where clause on item
            String itemWhereClause = getWhereClauseOnItem(repository, bsession, session);
            String requestWhereClause = getSQLWhereClauseOnPendingRequest(requestSearchConfig, "pr", "prd", "pra");

            String snapShotTableName = repositoryDataFacade.getSnapShotTableName(repository);

            if (!isSQLServer) {
                String oracleOptimizer = envMgr.getConfig("oracle.optimizer");
                if (oracleOptimizer != null && oracleOptimizer.length() != 0) {
                    Statement st = null;
                    try {
                        st = conn.createStatement();
                        st.executeQuery("alter session set optimizer_features_enable='" + oracleOptimizer + "'");
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
                    } finally {
                        try {
                            if (st != null) {
                                st.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            String t = "s" + repositoryId.longValue();
            String query = "select prd.pending_request_detail_id, q.item_id from b_pending_request pr, b_pending_request_detail prd, ";
            if (usesAttrSearch) {
                query = "select distinct prd.pending_request_detail_id, q.item_id from b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra,";
            }
            if (savedSetId != null) {
                query += "(select snap.item_id from ";
            }
            query += "(select item_id from " + snapShotTableName;
            if (itemWhereClause != null && itemWhereClause.length() != 0) {
                query += " " + itemWhereClause;
            }
            query += ")";



            if (savedSetId != null) {
                query += " snap, b_saved_set_item ssi WHERE snap.item_id=ssi.item_id AND ssi.saved_set_id = " + savedSetId + ") ";
            }
            query += " q where q.item_id = prd.item_id and pr.pending_request_id=prd.pending_request_id ";
            if (usesAttrSearch) {
                query += "and prd.pending_request_detail_id=pra.pending_request_detail_id ";
            }
            query += "and (" + "pr." + PENDING_REQ_REPO_SUB + "?))";

            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause + "";
            }
            query += " ORDER BY prd.pending_request_detail_id ASC";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
            pst.setLong(1, repositoryId);

            rs = pst.executeQuery();
            while (rs.next()) {
                Long prdId = new Long(rs.getLong(1));
                requestDetailItemList.add(prdId);
            }
            rs.close();
            pst.close();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {repositoryId + ", " + e.getMessage()};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingItemListForRepository", vargs, e, bsession);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (pst != null) {
                    pst.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }

            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {repositoryId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingItemListForRepository", vargs, e, bsession);
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return requestDetailItemList;
    }

    public CustomPendingRequestAttrList getPendingRequestAttrListForItem(Long repositoryId, Long itemId, Long formatAttrId, BtextSearchConfig requestSearchConfig, SortCriteria singleSort, int startRow, int endRow, Bsession bsession) throws CatalogException {
        CustomPendingRequestAttrList requestAttrList = null;

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            MasterRepositoryObject repository = repositoryFacade.getMasterRepository(repositoryId, bsession);

            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
            if (!isSystemUser) {
                attrSecurityMap = securityFacade.getAttrSecurityMap(
                        repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
            }

            // retrieve pending  request attrs by itemId
            if (!hasAccessToItem(repository, itemId, bsession, session, conn)) {
                return null;
            }
            ArrayList<Long> itemIdList = new ArrayList<Long>();
            if (hasAccessToItem(repository, itemId, bsession, session, conn)) {
                itemIdList.add(itemId);
            }

            // build where clause on pending request
            String requestWhereClause = getSQLWhereClauseOnPendingRequest(requestSearchConfig, "pr", "prd", "pra");
            List<Long> pendingRequestAttrIdList = retrievePendingRequestAttrIdListByItemId(itemId, formatAttrId, requestWhereClause, singleSort, startRow, endRow, bsession, conn);
            requestAttrList = loadRequestAttrList(pendingRequestAttrIdList, attrSecurityMap, bsession);
            if (requestAttrList != null) {
                int count = getTotalCountOnRequestForItem(itemId, formatAttrId, requestWhereClause, bsession, session, conn);
                requestAttrList.setTotalRows(new Long(count));
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {itemId, repositoryId + ", " + e.getMessage()};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrListForItem", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {itemId, repositoryId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrListForItem", vargs, e, bsession);
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }

        }

        getLogger().log(Level.FINE, "Exit");
        return requestAttrList;
    }

    private CustomPendingRequestAttrList loadRequestAttrList(List<Long> pendingRequestAttrIdList, HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession) throws Exception {
        CustomPendingRequestAttrList requestAttrList = new CustomPendingRequestAttrList();

        String noAccess = envMgr.getMessageByLocale("access.no", bsession);

        if (pendingRequestAttrIdList == null || pendingRequestAttrIdList.size() == 0) {
            return requestAttrList;
        }

        ArrayList<BpendingRequestAttr> requestAttrs = new ArrayList<BpendingRequestAttr>();
        BpendingRequestAttr requestAttr = null;
        Long requestAttrId = null;
        Iterator<Long> iter = pendingRequestAttrIdList.iterator();
        while (iter.hasNext()) {
            requestAttrId = iter.next();
            requestAttr = getPendingRequestAttrById(requestAttrId, bsession);
            // mask the values if the user does not have access to the attribute
            if (attrSecurityMap != null && !attrSecurityMap.containsKey(requestAttr.getBformatAttr().getFormatAttrId())) {
                requestAttr.setPendingValue(noAccess);
                requestAttr.setRevertValue(noAccess);
            }
            requestAttrs.add(requestAttr);
        }
        requestAttrList.setRequestAttrs(requestAttrs);
        return requestAttrList;
    }

    private BpendingRequestAttr getPendingRequestAttrById(Long pendingRequestAttrId, Bsession bsession) throws CatalogException {
        BpendingRequestAttr pendingRequestAttr = null;
        if (pendingRequestAttrId == null) {
            return null;
        }
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - pendingRequestAttrId: " + pendingRequestAttrId);
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("pendingRequestAttrId", "=", pendingRequestAttrId);
            searchCriteriaList.add(searchCriteria);
            List<BpendingRequestAttr> requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestAttr(), searchCriteriaList, null);
            if (requestList.size() == 1) {
                pendingRequestAttr = requestList.get(0);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {pendingRequestAttrId};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {pendingRequestAttrId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return pendingRequestAttr;
    }

    private ArrayList<BpendingRequestAttr> getPendingRequestAttrListByDetailId(Long pendingRequestDetailId, Bsession bsession) throws CatalogException {
        ArrayList<BpendingRequestAttr> prAttrList = null;
        if (pendingRequestDetailId == null) {
            return null;
        }
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - pendingRequestAttrId: " + pendingRequestDetailId);
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bpendingRequestDetail.pendingRequestDetailId", "=", pendingRequestDetailId);
            searchCriteriaList.add(searchCriteria);
            List<BpendingRequestAttr> requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestAttr(), searchCriteriaList, null);
            if (requestList.size() >= 1) {
                prAttrList = new ArrayList<BpendingRequestAttr>();
                prAttrList.addAll(requestList);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {pendingRequestDetailId};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {pendingRequestDetailId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return prAttrList;
    }

    public int getTotalCountOnRequestForItem(Long itemId, Long formatAttrId, String requestWhereClause,
            Bsession bsession, Session session, Connection conn) throws Exception {
        PreparedStatement pst = null;
        String query = "select count(*) from ";
        query += "b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra ";
        query += "where prd.item_id=? and ";
        query += "pr.pending_request_id=prd.pending_request_id and ";
        query += "prd.pending_request_detail_id=pra.pending_request_detail_id";
        if (formatAttrId != null) {
            query += " and pra.format_attr_id=?";
        }
        if (requestWhereClause != null && requestWhereClause.length() != 0) {
            query += " and " + requestWhereClause + "";
        }
        getLogger().log(Level.FINE, "query: " + query);
        pst = conn.prepareStatement(query);
        pst.setLong(1, itemId);
        if (formatAttrId != null) {
            pst.setLong(2, formatAttrId);
        }
        ResultSet countRs = pst.executeQuery();
        countRs.next();
        int count = countRs.getInt(1);
        countRs.close();
        pst.close();
        return count;
    }

    private ArrayList<Long> retrievePendingRequestAttrIdListByItemId(Long itemId, Long formatAttrId,
            String requestWhereClause, SortCriteria singleSort, int startRow, int endRow,
            Bsession bsession, Connection conn) throws Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;

        String requestSortStr = null;
        if (singleSort != null) {
            String ascOrDescStr = "";
            if (singleSort.getAscendingOrder()) {
                ascOrDescStr = " ASC";
            } else {
                ascOrDescStr = " DESC";
            }
            String sortColumn = getSortColumnSQLName(singleSort.getSortKey(), "pr", "prd", "pra");
            if (sortColumn != null && sortColumn.length() != 0) {
                requestSortStr = " ORDER BY " + sortColumn + ascOrDescStr;
            }
        }

        String query = null;
        if (!isSQLServer) {
            query = "select a.pending_request_attr_id from "
                    + "(select pra.pending_request_attr_id, prd.pending_request_detail_id, rownum r "
                    + "from b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra "
                    + "where pr.pending_request_id=prd.pending_request_id and "
                    + "prd.pending_request_detail_id=pra.pending_request_detail_id and "
                    + "prd.item_id=?";
            if (formatAttrId != null) {
                query += " and pra.format_attr_id=?";
            }
            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause + "";
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            }
            query += ") a where a.r<=? and a.r>=?";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
            pst.setLong(1, itemId);
            if (formatAttrId == null) {
                pst.setInt(2, endRow);
                pst.setInt(3, startRow);
            } else {
                pst.setLong(2, formatAttrId);
                pst.setInt(3, endRow);
                pst.setInt(4, startRow);
            }
        } else {
            query = "SELECT pending_request_attr_id FROM ( SELECT TOP " + endRow
                    + " ROW_NUMBER() OVER (ORDER BY item_id ) AS Row,"
                    + "pra.pending_request_attr_id, prd.pending_request_detail_id FROM "
                    + "b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra"
                    + " where pr.pending_request_id=prd.pending_request_id and "
                    + "prd.pending_request_detail_id=pra.pending_request_detail_id and "
                    + "prd.item_id=?";
            if (formatAttrId != null) {
                query += " and pra.format_attr_id=?";
            }
            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause + "";
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            }
            query += ") as tempTable WHERE  Row >= ?";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
            pst.setLong(1, itemId);
            if (formatAttrId == null) {
                pst.setInt(2, startRow);
            } else {
                pst.setLong(2, formatAttrId);
                pst.setInt(3, startRow);
            }

        }
        rs = pst.executeQuery();
        ArrayList<Long> requestAttrIdList = new ArrayList<Long>();
        while (rs.next()) {
            Long requestAttrId = new Long(rs.getLong(1));
            requestAttrIdList.add(requestAttrId);
        }
        rs.close();
        pst.close();

        return requestAttrIdList;
    }
}
