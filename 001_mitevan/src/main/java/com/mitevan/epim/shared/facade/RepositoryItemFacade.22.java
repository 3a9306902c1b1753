package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttributeRollbackObject;
import com.mitevan.epim.shared.model.extensions.CustomAuditHistoryList;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.RepositoryItemCountsObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade over repository item history and item counts. Each public method opens its own Hibernate
 * session or JDBC connection, releases it in finally, and reports failures as CatalogException
 * with a master or customer message key chosen by repositoryType.
 */
public class RepositoryItemFacade extends BaseFacade {
    private SessionFactory factory;

    /**
     * Returns a paged <code>List</code> of repository ITEM audit history
     * records, together with the values of the selected attribute, their
     * primary key values and the total row count.
     *
     * <p>
     * @param repositoryId the id of the repository to get audit history for
     * @param repositoryType the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param startTime get records with modification dates after this or equal to this.
     * @param endTime get records with modification dates before this or equal to this.
     * @param userId get records with userId equal to this.
     * @param modifyAction get records of the specified action.
     * @param selectedFmtAttrId the id of the format attribute for which the attribute values
     * are requested
     * @param startRow - initial record value of current page.
     * @param endRow - ending record value of current page.
     * @param searchCriteriaList - list values to be used for search
     * @param sortCriteriaList - list values to be used for sort
     * @param bsession the catalog session bean
     * @return the <code>CustomAuditHistoryList</code> object
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public CustomAuditHistoryList getRepositoryAuditList(Long repositoryId,
                                                         int repositoryType,
                                                         Date startTime,
                                                         Date endTime,
                                                         Long userId,
                                                         String modifyAction,
                                                         Long selectedFmtAttrId,
                                                         int startRow, int endRow,
                                                         ArrayList<SearchCriteria> searchCriteriaList,
                                                         ArrayList<SortCriteria> sortCriteriaList,
                                                         Bsession bsession)
                                                         throws CatalogException {
        Transaction trx = null;
        List<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
        CustomAuditHistoryList resultList = new CustomAuditHistoryList();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger()
                .log(Level.FINE, "Enter - repositoryId: " + repositoryId +
                    " repositoryType: " + repositoryType + " startTime: " + startTime +
                    " endTime: " + endTime + " userId: " + userId);

            trx = session.beginTransaction();
            String selectedAttrViewName = null;
            CustomAuditHistoryList rihList = null;

            // get total count of records with the filter criteria
            resultList
                .setTotalRows(new Long(BrepositoryItemHistory.getCountOfRepositoryItemHistoryListByDate(bsession,
                                                                                        session,
                                                                                        repositoryId,
                                                                                        repositoryType,
                                                                                        startTime,
                                                                                        endTime,
                                                                                        userId,
                                                                                        modifyAction,
                                                                                        searchCriteriaList)));

            // A null selectedFmtAttrId leaves the view name null, so no attribute values are
            // requested. Otherwise the id becomes a view name, e.g. 42 gives "F_42", which is also
            // returned as the attribute name.
            if (selectedFmtAttrId != null) {
                selectedAttrViewName = "F_" + selectedFmtAttrId.intValue();
            }
            rihList =
                    BrepositoryItemHistory.getRepositoryItemHistoryListPagedByDate(bsession,session,
                                                                                   repositoryId, repositoryType,
                                                                                   null, startTime,
                                                                                   endTime, userId,
                                                                                   modifyAction,
                                                                                   selectedAttrViewName,
                                                                                   startRow, endRow,
                                                                                   searchCriteriaList,
                                                                                   sortCriteriaList);
            historyList.addAll(rihList.getItems());
            // The result gets its own list of the page's items rather than the list held by
            // rihList.
            resultList.setItems(new ArrayList<BrepositoryItemHistory>(historyList));
            resultList.setAttributeName(selectedAttrViewName);
            resultList.setAttributeValues(rihList.getAttributeValues());
            resultList.setPriKeyValues(rihList.getPriKeyValues());

            // Commit happens only after every value has been copied into resultList; any earlier
            // exception goes to handleSessionException instead.
            trx.commit();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = { repositoryId };
            // Type 0 selects the master message key; every other value selects the customer key,
            // matching the repositoryType contract.
            if (repositoryType == 0) {
                throw new CatalogException("repositoryData.facade",
                                           "repository.facade.error.getRepositoryViewMappingList.master",
                                           vargs, e, bsession);
            } else {
                throw new CatalogException("repositoryData.facade",
                                           "repository.facade.error.getRepositoryViewMappingList.customer",
                                           vargs, e, bsession);
            }
        } finally {
            try {
                // chSession is still null if the CustomHibernateSession constructor threw. If
                // closing fails, the CatalogException thrown here replaces any exception already
                // thrown from the catch block.
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryId };
                if (repositoryType == 0) {
                    throw new CatalogException("repositoryData.facade",
                                               "repository.facade.error.getRepositoryViewMappingList.master",
                                               vargs, e, bsession);
                } else {
                    throw new CatalogException("repositoryData.facade",
                                               "repository.facade.error.getRepositoryViewMappingList.customer",
                                               vargs, e, bsession);
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return resultList;
    }

    /**
     * Given a repository id, repository type, item id, attribute name, current attribute value,
     * start date and end date to get attribute value history. It walks the item's history
     * records and returns an entry each time the value of the input attribute changes.
     *
     * @param repositoryId - the id of the repository to do this action to
     * @param repositoryType - the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param itemId - The item identifier to get history values for.
     * @param attrName - the format attribute name to use to elicit previous values from
     * @param currentAttrValue - the current attribute value
     * @param startTime - the beginning time used as criteria to find past values
     * @param endTime - the end time used as criteria to find past values
     * @param userLogin - the user login who updated the items
     * @param bsession - the catalog bean session to be used when throwing CatalogException errors
     * @return the attribute value list with history
     * @throws CatalogException
     */
    public List<AttributeRollbackObject> getRepositoryItemAttributeHistoryList(Long repositoryId,
                                                                              int repositoryType,
                                                                              Long itemId,
                                                                              String attrName,
                                                                              String currentAttrValue,
                                                                              Date startTime,
                                                                              Date endTime,
                                                                              String userLogin,
                                                                              Bsession bsession) throws CatalogException {
        Transaction trx = null;
        List<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
        List<AttributeRollbackObject> resultList = new ArrayList<AttributeRollbackObject>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.FINE,
                            "Enter - repositoryId: " + repositoryId + " repositoryType: " +
                            repositoryType + " itemId: " + itemId + " attrName: " + attrName +
                            " currentAttrValue: " + currentAttrValue + " startTime: " + startTime +
                            " endTime: " + endTime + " userLogin: " + userLogin);
            trx = session.beginTransaction();
            // get the item's history records
            historyList =
                    BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession,session, repositoryId, repositoryType,
                                                                              itemId, startTime,
                                                                              endTime, userLogin);
            Iterator<BrepositoryItemHistory> hIter = historyList.iterator();
            // The walk starts from the current value, so only history rows whose value differs
            // from the last one seen produce an entry. For example, current "red" and history
            // values "red", "Blue", "blue", "green" give two entries: "Blue" and "green". "blue"
            // matches "Blue" because the comparison ignores case. The result therefore depends on
            // the order the history query returns.
            String attrValueToCompare = currentAttrValue;
            while (hIter.hasNext()) {
                BrepositoryItemHistory rih = hIter.next();
                ItemData itemData = null;
                // The history row's attribute data is wrapped in a BmasterRepositoryItem only so
                // ItemData can read an element by name. This happens for customer repositories
                // too.
                BmasterRepositoryItem bmi = new BmasterRepositoryItem();
                bmi.setAttrData(rih.getAttrData());
                itemData = new ItemData(bmi);
                String itemValue = itemData.getElement(attrName);
                if (!itemValue.equalsIgnoreCase(attrValueToCompare)) {
                    AttributeRollbackObject aro =
                        new AttributeRollbackObject(attrName, itemValue,rih.getModificationDatetime(),rih.getUserLogin());
                    resultList.add(aro);
                    // The next comparison is against this changed value, so repeated equal values
                    // in a row are reported once.
                    attrValueToCompare = itemValue;
                }
            }

            // The history query runs inside a transaction even though nothing is written. Commit
            // only ends that transaction.
            trx.commit();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = { repositoryId };
            if (repositoryType == 0) {
                throw new CatalogException(
                        "repositoryData.facade",
                        "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
            } else {
                throw new CatalogException(
                        "repositoryData.facade",
                        "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
            }
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryId };
                if (repositoryType == 0) {
                    throw new CatalogException(
                            "repositoryData.facade",
                            "repository.facade.error.getRepositoryViewMappingList.master", vargs, e,
                            bsession);
                } else {
                    throw new CatalogException(
                            "repositoryData.facade",
                            "repository.facade.error.getRepositoryViewMappingList.customer", vargs,
                            e, bsession);
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return resultList;
    }

    /**
     * Retrieves the number of <code>RepositoryItem</code>s belong to
     * this <code>repository</code> by querying on the database
     * directly.
     *
     * <p>
     * @param repositoryId the id of the repository to get item count for
     * @param repositoryType the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param bsession the catalog session bean
     * @return the valid, error and total item counts of the repository
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public RepositoryItemCountsObject getRepositoryCounts(Long repositoryId,
                                                          int repositoryType,
                                                          Bsession bsession) throws CatalogException {

        // this function gets the sizes of several groups using raw SQL commands

        RepositoryItemCountsObject returnObj = new RepositoryItemCountsObject();

        // Counts three groups with raw SQL against the master or customer item table. Valid items
        // have HAS_ERROR_IND 0, error items have 1 or 3, and the total counts every row. Rows with
        // any other indicator appear only in the total. For example, 10 rows at 0, 2 at 1, 1 at 3
        // and 1 at 2 give valid 10, error 3 and total 14.
        CustomDbConnection customConnection = null;
        Connection conn = null;
        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            getLogger().log(Level.FINE,
                            "Enter - repositoryId: " + repositoryId + " repositoryType: " +
                            repositoryType);

            PreparedStatement st = null;
            // part 1
            String sql = "select count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            // repositoryId is unboxed here, so it must be non-null; a null fails before any query
            // runs.
            sql += " REPOSITORY_ID = " + repositoryId.intValue() + " and (HAS_ERROR_IND = 0)";
            st = conn.prepareStatement(sql);
            ResultSet rs = st.executeQuery();
            // count(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            returnObj.setNumValidItems(rs.getInt(1));
            rs.close();
            // part 2
            sql = "select count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            sql +=
                    " REPOSITORY_ID = " + repositoryId.intValue() +
                    " and (HAS_ERROR_IND = 3 or HAS_ERROR_IND = 1)";
            st.close();
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            returnObj.setNumErrorItems(rs.getInt(1));
            rs.close();
            st.close();
            // part 3
            sql = "select count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM  ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM  ";
            }
            sql += " where REPOSITORY_ID = " + repositoryId.intValue();
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            returnObj.setNumTotalItems(rs.getInt(1));
            rs.close();
            st.close();

            // commit the transaction
            conn.commit();
        } catch (Exception e) {
            // A query failure is logged and rolled back but not rethrown. The caller then receives
            // returnObj with only the counts set before the failure. A CatalogException follows
            // only if the rollback and the close both fail, or if the close in finally fails.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                // conn is still null if the connection could not be obtained, so there is nothing
                // to roll back.
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                try {
                    if (customConnection != null)
                        customConnection.closeIfLocal();
                } catch (Exception ee) {
                    Object[] vargs = { repositoryId };
                    throw new CatalogException("repositoryData.facade",
                                               "repository.data.facade.error.repositoryCounts",
                                               vargs, ee, bsession);
                }
            }
        } finally {
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryId };
                throw new CatalogException("repositoryData.facade",
                                           "repository.data.facade.error.repositoryCounts", vargs,
                                           e, bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnObj;
    }

    /**
     * Retrieves the number of <code>RepositoryItem</code>s belonging to
     * any <code>repository</code> of the specified type by querying on the 
     * database directly.
     *
     * <p>
     * @param repositoryType the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param bsession the catalog session bean
     * @return the <code>HashMap</code> containing counts by repository id
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public HashMap<Long, RepositoryItemCountsObject>
    getRepositoryCounts(int repositoryType,
                        Bsession bsession) throws CatalogException {

        // this function gets the sizes of several groups using raw SQL commands

        HashMap<Long, RepositoryItemCountsObject> repIdMap =
            new HashMap<Long, RepositoryItemCountsObject>();

        // Builds per-repository counts with one grouped query per group instead of one call per
        // repository. Repositories with no item rows never appear in the map.
        CustomDbConnection customConnection = null;
        Connection conn = null;
        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            getLogger().log(Level.FINE, "Enter - repositoryType: " + repositoryType);

            PreparedStatement st = null;
            // part 1
            String sql = "select repository_id, count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            // HAS_ERROR_IND is bound as a parameter here. The values 0 for valid and 1 or 3 for
            // error are the same as in the single-repository method.
            sql += " (HAS_ERROR_IND = ?) group by REPOSITORY_ID";
            st = conn.prepareStatement(sql);
            // Every map entry is created in this first pass, or in a later pass if the repository
            // has no valid items.
            st.setLong(1, 0);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                RepositoryItemCountsObject countObj = new RepositoryItemCountsObject();
                countObj.setNumValidItems(rs.getInt(2));
                repIdMap.put(new Long(rs.getLong(1)), countObj);
            }
            rs.close();
            // part 2
            sql = "select REPOSITORY_ID, count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            sql += " (HAS_ERROR_IND = ? or HAS_ERROR_IND = ?) group by REPOSITORY_ID";
            st.close();
            st = conn.prepareStatement(sql);
            st.setLong(1, 3);
            st.setLong(2, 1);
            rs = st.executeQuery();
            while (rs.next()) {
                Long repId = new Long(rs.getLong(1));
                RepositoryItemCountsObject countObj = repIdMap.get(repId);
                // The repository had no rows with indicator 0, so it gets a new entry and its
                // valid count is never set.
                if (countObj == null) {
                    countObj = new RepositoryItemCountsObject();
                }
                countObj.setNumErrorItems(rs.getInt(2));
                // put back in map
                repIdMap.put(repId, countObj);
            }
            rs.close();
            st.close();
            // part 3
            sql = "select REPOSITORY_ID, count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM  ";
            }
            sql += " group by REPOSITORY_ID";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            while (rs.next()) {
                Long repId = new Long(rs.getLong(1));
                RepositoryItemCountsObject countObj = repIdMap.get(repId);
                // This covers repositories whose rows all have indicators outside 0, 1 and 3;
                // their entry has only the total set.
                if (countObj == null) {
                    countObj = new RepositoryItemCountsObject();
                }
                countObj.setNumTotalItems(rs.getInt(2));
                // put back in map
                repIdMap.put(repId, countObj);
            }
            rs.close();
            st.close();

            // commit the transaction
            conn.commit();
        } catch (Exception e) {
            // As in the single-repository method, a failure is rolled back but not rethrown. The
            // map may be returned with only the groups read before the failure.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                try {
                    if (customConnection != null)
                        customConnection.closeIfLocal();
                } catch (Exception ee) {
                    // The arguments are empty because these counts span every repository of the
                    // type rather than one id.
                    Object[] vargs = { };
                    throw new CatalogException("repositoryData.facade",
                                               "repository.data.facade.error.repositoryCounts",
                                               vargs, ee, bsession);
                }
            }
        } finally {
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { };
                throw new CatalogException("repositoryData.facade",
                                           "repository.data.facade.error.repositoryCounts", vargs,
                                           e, bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return repIdMap;
    }

}
