package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PubFacade {

    // Logger for this class
    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

    //Hibernate session factory
    private SessionFactory factory;

    public PagedArrayList<BstyleMapGroup> getPagedStyleMapGroupList(Long styleMapGroupType, Long currentPage, Long rowsPerPage,
                                                                    String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
        PagedArrayList<BstyleMapGroup> listObject = new PagedArrayList<BstyleMapGroup>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection cnx = customConnection.getConnection();
            logger.log(Level.INFO, "Enter");
            //get the count
            long count = 0;
            String query = "SELECT COUNT(*) AS cnt FROM B_STYLE_MAP_GROUP obj";
            if (styleMapGroupType != null) {
                query += " WHERE GROUP_TYPE=?";
            }

            //check for permissions as well
            String sharedClause = DataAccessHelper.getSQLPermissionClause(new BpubContextGroup(), "obj", "STYLE_MAP_GROUP_ID", true, bsession);
            // The permission clause is joined with AND when the type filter already opened a
            // WHERE, and opens the WHERE itself otherwise. An empty or null clause adds no
            // restriction.
            if (sharedClause != null && sharedClause.length() > 0) {
                if (styleMapGroupType != null) {
                    query += " AND " + sharedClause;
                } else {
                    query += " WHERE " + sharedClause;
                }
            }

            logger.log(Level.INFO, "countQuery=" + query);

            // JDBC parameters are 1-based. The index only advances when the type placeholder was
            // added, so the bind order always follows the placeholders in the SQL text.
            int argIndex = 1;
            st = cnx.prepareStatement(query);
            if (styleMapGroupType != null) {
                st.setLong(argIndex++, styleMapGroupType);
            }
            rs = st.executeQuery();
            if (rs != null) {
                // COUNT(*) yields a single row. A NULL count is read as 0.
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }
            st.close();
            cnx.commit();
            // A null page defaults to 1 and a null page size is passed to setPages as 0. How 0 is
            // treated is up to PagedArrayList.
            if (currentPage == null) {
                currentPage = new Long(1);
            }
            if (rowsPerPage == null) {
                rowsPerPage = new Long(0);
            }
            // setPages must run before the page query, because it supplies the start and end rows
            // bound below.
            listObject.setPages(count, currentPage.longValue(), rowsPerPage.longValue());

            // When nothing matches, the second query is skipped and the list is returned empty,
            // with only the paging totals set.
            if (count > 0) {
                // Second query of the two-step paging. It numbers the matching rows with
                // row_number() in the requested order and keeps only the current page's window.
                // Its FROM, type filter and permission clause must match the count query exactly,
                // or the page totals from setPages will disagree with the rows returned.
                query = "with PagedResult as ( SELECT obj.STYLE_MAP_GROUP_ID, row_number() over (order by ";
                // only plain column names are accepted as sort column
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.trim().matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy.trim();
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_STYLE_MAP_GROUP obj";
                if (styleMapGroupType != null) {
                    query += " WHERE GROUP_TYPE=?";
                }
                //check for permissions as well
                if (sharedClause != null && sharedClause.length() > 0) {
                    if (styleMapGroupType != null) {
                        query += " AND " + sharedClause;
                    } else {
                        query += " WHERE " + sharedClause;
                    }
                }
                query += ") select * from PagedResult where ";
                query += "RowNumber between ? and ? ";

                logger.log(Level.INFO, "query=" + query);

                // Placeholders appear in this order: optional GROUP_TYPE, then the BETWEEN bounds.
                // row_number starts at 1 and BETWEEN is inclusive, so start 11 and end 20 return
                // ten rows.
                argIndex = 1;
                st = cnx.prepareStatement(query);
                if (styleMapGroupType != null) {
                    st.setLong(argIndex++, styleMapGroupType);
                }
                st.setLong(argIndex++, listObject.getStartRow());
                st.setLong(argIndex++, listObject.getEndRow());

                ArrayList<Long> listOfId = null;
                rs = st.executeQuery();
                if (rs != null) {
                    listOfId = new ArrayList<Long>();
                    while (rs.next()) {
                        long id = rs.getLong(1);
                        if (!rs.wasNull()) {
                            listOfId.add(new Long(id));
                        }
                    }
                    rs.close();
                }
                st.close();
                cnx.commit();

                // now get lite info
                if (listOfId != null && listOfId.size() > 0) {
                    // The lite lookup returns an unordered map. Walking listOfId restores the
                    // row_number order. Ids missing from the map, for example rows removed between
                    // the two queries, are skipped.
                    HashMap<Long, BstyleMapGroup> objMap = getStyleMapGroupListLite(bsession, listOfId);
                    // and make sure they are in proper sorted order
                    for (Long id : listOfId) {
                        BstyleMapGroup obj = objMap.get(id);
                        if (obj != null) {
                            if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null) {
                                // Login names are resolved on the same connection, so this must
                                // happen before the finally block releases it. Logins already set
                                // are not looked up again.
                                obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), cnx));
                            }
                            if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null) {
                                obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), cnx));
                            }
                            listObject.add(objMap.get(id));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] args = new Object[]{};
            // Every failure, including SQL errors from either query, reaches the caller as a
            // CatalogException that carries the original as its cause.
            throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getStyleMapGroup", args, e, bsession);
        } finally {
            // On the normal path rs and st are already closed here. Errors from closing them again
            // are ignored, so they cannot mask the result or the original exception.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        logger.log(Level.INFO, "Exit");
        return listObject;
    }

    /**
     * Loads the groups for the given ids in one IN query and returns them keyed by id, in no
     * particular order. A failing query is only logged and yields an empty or partial map. Only a
     * failure while closing the session is rethrown.
     */
    public HashMap<Long, BstyleMapGroup> getStyleMapGroupListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        HashMap<Long, BstyleMapGroup> returnMap = new HashMap<Long, BstyleMapGroup>();
        List<BstyleMapGroup> objList = new ArrayList<BstyleMapGroup>();
        CustomHibernateSession chSession = null;

        try {
            logger.log(Level.FINE, "Enter");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("styleMapGroupId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            objList = DataAccessHelper.executeQuery(bsession, session, new BstyleMapGroup(), searchCriteria, sortCriteria);

            if (objList != null && objList.size() > 0) {
                for (BstyleMapGroup obj : objList) {
                    // Keyed by id, so duplicate ids in the input produce a single entry.
                    returnMap.put(obj.getStyleMapGroupId(), obj);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object[] args = new Object[]{};
                throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getStyleMapGroup", args, ex, bsession);
            }
        }
        logger.log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Same two-step paging as the style map group list: a permission-filtered count, then a
     * row_number window of ids, then a lite load in that order.
     */
    public PagedArrayList<BpubContextGroup> getPagedPubContextGroupList(Long pubContextGroupType, Long currentPage, Long rowsPerPage,
                                                                        String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
        PagedArrayList<BpubContextGroup> listObject = new PagedArrayList<BpubContextGroup>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection cnx = customConnection.getConnection();
            //get the count
            long count = 0;
            String query = "SELECT COUNT(*) AS cnt FROM B_PUB_CONTEXT_GROUP obj";
            if (pubContextGroupType != null) {
                query += " WHERE GROUP_TYPE=?";
            }

            //check for permissions as well
            String sharedClause = DataAccessHelper.getSQLPermissionClause(new BpubContextGroup(), "obj", "PUB_CONTEXT_GROUP_ID", true, bsession);
            if (sharedClause != null && sharedClause.length() > 0) {
                if (pubContextGroupType != null) {
                    query += " AND " + sharedClause;
                } else {
                    query += " WHERE " + sharedClause;
                }
            }

            logger.log(Level.INFO, "countQuery=" + query);

            int argIndex = 1;
            st = cnx.prepareStatement(query);
            if (pubContextGroupType != null) {
                st.setLong(argIndex++, pubContextGroupType);
            }
            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }
            st.close();
            cnx.commit();
            if (currentPage == null) {
                currentPage = new Long(1);
            }
            if (rowsPerPage == null) {
                rowsPerPage = new Long(0);
            }
            listObject.setPages(count, currentPage.longValue(), rowsPerPage.longValue());

            if (count > 0) {
                // sortBy is checked the same way as in the style map group list, because it is
                // concatenated into the SQL text.
                query = "with PagedResult as ( SELECT obj.PUB_CONTEXT_GROUP_ID, row_number() over (order by ";
                // only plain column names are accepted as sort column
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.trim().matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy.trim();
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_PUB_CONTEXT_GROUP obj";
                if (pubContextGroupType != null) {
                    query += " WHERE GROUP_TYPE=?";
                }
                //check for permissions as well
                if (sharedClause != null && sharedClause.length() > 0) {
                    if (pubContextGroupType != null) {
                        query += " AND " + sharedClause;
                    } else {
                        query += " WHERE " + sharedClause;
                    }
                }
                query += ") select * from PagedResult where ";
                query += "RowNumber between ? and ? ";

                logger.log(Level.INFO, "query=" + query);

                // Placeholder order is the optional GROUP_TYPE, then the inclusive start and end
                // rows from setPages.
                argIndex = 1;
                st = cnx.prepareStatement(query);
                if (pubContextGroupType != null) {
                    st.setLong(argIndex++, pubContextGroupType);
                }
                st.setLong(argIndex++, listObject.getStartRow());
                st.setLong(argIndex++, listObject.getEndRow());

                ArrayList<Long> listOfId = null;
                rs = st.executeQuery();
                if (rs != null) {
                    listOfId = new ArrayList<Long>();
                    while (rs.next()) {
                        long id = rs.getLong(1);
                        if (!rs.wasNull()) {
                            listOfId.add(new Long(id));
                        }
                    }
                    rs.close();
                }
                st.close();
                cnx.commit();

                // now get lite info
                if (listOfId != null && listOfId.size() > 0) {
                    // The map is unordered. The loop below keeps the page order given by listOfId
                    // and drops ids that were not loaded.
                    HashMap<Long, BpubContextGroup> objMap = getPubContextGroupListLite(bsession, listOfId);
                    // and make sure they are in proper sorted order
                    for (Long id : listOfId) {
                        BpubContextGroup obj = objMap.get(id);
                        if (obj != null) {
                            if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null) {
                                // Uses cnx, which stays open until the finally block below.
                                obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), cnx));
                            }
                            if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null) {
                                obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), cnx));
                            }
                            listObject.add(objMap.get(id));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] args = new Object[]{};
            throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getPubContextGroup", args, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        logger.log(Level.INFO, "Exit");
        return listObject;
    }

    /**
     * Same contract as the style map group lite lookup. Query failures are logged and leave the
     * map empty or partial, and only a close failure is thrown.
     */
    public HashMap<Long, BpubContextGroup> getPubContextGroupListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        HashMap<Long, BpubContextGroup> returnMap = new HashMap<Long, BpubContextGroup>();
        List<BpubContextGroup> objList = new ArrayList<BpubContextGroup>();
        CustomHibernateSession chSession = null;

        try {
            logger.log(Level.FINE, "Enter");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("pubContextGroupId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            objList = DataAccessHelper.executeQuery(bsession, session, new BpubContextGroup(), searchCriteria, sortCriteria);

            if (objList != null && objList.size() > 0) {
                for (BpubContextGroup obj : objList) {
                    returnMap.put(obj.getPubContextGroupId(), obj);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object[] args = new Object[]{};
                throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getPubContextGroup", args, ex, bsession);
            }
        }
        logger.log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Renumbers SEQUENCE_NUM as 1..n in list order, so three groups get 1, 2 and 3. The new
     * numbers are also written back onto the passed objects. A null or empty list does nothing.
     */
    public void saveSequenceStyleMapGroup(ArrayList<BstyleMapGroup> seqList, Bsession bsession) throws CatalogException {
        PreparedStatement stmt = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection cnx = customConnection.getConnection();
            logger.log(Level.INFO, "Enter");

            if (seqList != null && seqList.size() > 0) {
                String query = "UPDATE B_STYLE_MAP_GROUP SET SEQUENCE_NUM = ?";
                // Add where conditions 
                query += " WHERE  STYLE_MAP_GROUP_ID = ?";
                logger.log(Level.FINE, "stmt: " + query);

                // One prepared statement is reused for every row, with both parameters rebound on
                // each pass.
                stmt = cnx.prepareStatement(query);

                long s = 1;
                for (BstyleMapGroup csd : seqList) {
                    csd.setSequenceNum(new Long(s++));
                    stmt.setLong(1, csd.getSequenceNum().longValue());
                    // setLong takes a primitive, so a group with a null id throws here. That stops
                    // the loop before the commit.
                    stmt.setLong(2, csd.getStyleMapGroupId());
                    stmt.executeUpdate();
                }
                stmt.close();
                // A single commit after all updates, so the whole renumbering is committed
                // together.
                cnx.commit();
            }
        } catch (Exception ex) {
            // Errors are only logged at FINE and never reach the caller, so the caller cannot tell
            // whether the sequence was saved.
            logger.log(Level.FINE, "\nsaveSequence: " + ex.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        logger.log(Level.INFO, "Exit");
    }

}
