package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Bsession;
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

import javax.sql.DataSource;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class SecurityFacade extends BaseFacade {

    private SessionFactory factory;


    /**
     * Returns true when the session's user may use every code set referenced by the format
     * attributes of the given profile. Names of code sets the user cannot use are appended to
     * errorStrBuf, separated by ", ".
     */
    public boolean hasAccessToAllCodeSetsInProfile(Long profileId, StringBuffer errorStrBuf, Bsession bsession) throws Exception {

        boolean returnPermission = false;

        // System users skip the query entirely, so errorStrBuf is left untouched for them.
        if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
            returnPermission = true;
        } else {

            DataSource ds = null;
            Connection con = null;

            try {

                ds = DataAccessManager.getDataSource();
                con = ds.getConnection();
                // Selects the profile's code sets that have no b_obj_security row granting the
                // checked bit. A grant counts when it is open to everyone (group_id and user_id
                // both null), given to this user, or given to a group the user belongs to. Every
                // row returned is a denied code set.
                String sql = "select fa.code_set_id, cs.name from b_format_attr fa, b_code_set cs where (fa.code_set_id=cs.code_set_id) " +
                        " and (profile_id=? and fa.code_set_id is not null) " +
                        " and (fa.code_set_id not in (select obj_id from b_obj_security where obj_name=? " +
                        " and ((group_id is  null and user_id is  null) " +
                        " or (user_id=? or group_id in (select group_id from b_group_user where user_id = ?))) and (permission_bitmask & ? )>0 ) )";

                PreparedStatement st = con.prepareStatement(sql);
                st.setLong(1, profileId);
                st.setString(2, "BcodeSet");
                // The user id is bound twice: once for the direct grant and once for the group
                // membership subquery.
                st.setLong(3, bsession.getBuser().getUserId());
                st.setLong(4, bsession.getBuser().getUserId());
                // Only bit value 1 of permission_bitmask is tested.
                st.setInt(5, 1);

                ResultSet rs;
                int count = 0;
                rs = st.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        // The id column is read but not used; only the name goes into the message.
                        rs.getLong(1);
                        count++;
                        String csName = rs.getString(2);
                        // The separator is also added when the caller passed a non-empty buffer,
                        // so names are appended after any existing text, e.g. "X" becomes "X, A,
                        // B".
                        if (errorStrBuf.length() > 0) {
                            errorStrBuf.append(", ");
                        }
                        errorStrBuf.append(csName);
                    }
                    rs.close();
                } else {
                    returnPermission = true;
                }

                // Permission is granted only when no denied code set was found, so a profile with
                // no code sets passes.
                if (count == 0) {
                    returnPermission = true;
                }

                if (rs != null) {
                    rs.close();
                }

                if (st != null) {
                    st.close();
                }

            } catch (Exception e) {
                throw e;
            } finally {
                try {
                    if (con != null) con.close();
                } catch (Exception e) {
                }
            }

        }

        return returnPermission;
    }


    //Call an internal facade method to determine if the current user has a particular level of permission on an object in that domain
    public boolean havePermission(int permission, Long objId, String objName, Bsession bsession) throws Exception {
        return DataAccessHelper.havePermission(permission, objId, objName, bsession);
    }


    /**
     * Counts the matching filters, sizes the page, fetches the ids for the requested row window,
     * then loads the objects and fills in missing login names. When the count is zero, an empty
     * list with its page settings is returned.
     */
    public PagedArrayList<BattrSecurityFilter> getPagedAttrSecurityFilterList(Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession, Long profileId, String nameFilter) throws Exception {

        PagedArrayList<BattrSecurityFilter> attrFilterList = new PagedArrayList<BattrSecurityFilter>();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");

            long count = 0;
            String countQuery = "SELECT COUNT(*) AS cnt FROM B_ATTR_SECURITY_FILTER obj";
            // Seeded rows (SEEDED_IND = 1) are never listed. The trailing space lets each
            // following condition start with AND.
            countQuery += " WHERE SEEDED_IND<>1 ";

            if (profileId != null) {
                // profileId is concatenated as a long value, so only digits reach the SQL.
                countQuery += "AND PROFILE_ID=" + profileId.longValue();
            }

            // The permission clause is appended without bound values. Parameter numbering below
            // assumes it adds no placeholders.
            String permissionClause = DataAccessHelper.getSQLPermissionClause(new BattrSecurityFilter(), "obj", "ATTR_SECURITY_FILTER_ID", true, bsession);

            // The filter is treated as a name prefix. One trailing % or * is dropped and % is
            // appended, so "abc*" and "abc" both become "abc%", while "ab**" becomes "ab*%".
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
                    nameFilter = nameFilter.substring(0, nameFilter.length() - 1);
                }
                nameFilter = nameFilter + "%";

                countQuery += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
            }

            if (permissionClause != null && permissionClause.length() > 0) {
                countQuery += " AND " + permissionClause;
            }

            getLogger().log(Level.INFO, "countQuery=" + countQuery);

            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);

            // This condition must stay identical to the one that added the LIKE clause; otherwise
            // the placeholder count and the bound values disagree.
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                st.setString(parameterIndex++, nameFilter);
            }

            rs = st.executeQuery();
            if (rs != null) {
                // COUNT(*) yields one row; a null value is treated as zero.
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }

            st.close();

            conn.commit();

            // A null page defaults to 1 and a null page size to 0. The start and end rows bound
            // below come from these page settings.
            attrFilterList.setPages(count, (currentPage == null) ? 1 : currentPage.longValue(), (rowsPerPage == null) ? 0 : rowsPerPage.longValue());

            if (count > 0) {
                // Rows are numbered by the chosen sort inside the CTE, and only the window between
                // the start and end rows (inclusive) is returned.
                String query = "with PagedResult as ( SELECT obj.ATTR_SECURITY_FILTER_ID," + " row_number() over (order by ";
                // the sort column is put into the SQL directly, so only plain column names are accepted
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy;
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    // The fallback sort is NAME ascending; sortAsc has no effect here.
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_ATTR_SECURITY_FILTER obj";

                // These filters must match the count query so the page window lines up with the
                // total used for paging.
                query += " WHERE SEEDED_IND<>1 ";

                if (profileId != null) {
                    query += "AND PROFILE_ID=" + profileId.longValue();
                }

                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    query += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
                }

                if (permissionClause != null && permissionClause.length() > 0) {
                    query += " AND " + permissionClause;
                }

                query += ") select * from PagedResult where ";


                query += "RowNumber between ? and ? ";

                getLogger().log(Level.INFO, "query=" + query);

                parameterIndex = 1;
                st = conn.prepareStatement(query);

                // With a name filter the window bounds are parameters 2 and 3, otherwise 1 and 2.
                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    st.setString(parameterIndex++, nameFilter);
                }

                st.setLong(parameterIndex++, attrFilterList.getStartRow());
                st.setLong(parameterIndex++, attrFilterList.getEndRow());

                ArrayList<Long> idList = null;
                rs = st.executeQuery();
                if (rs != null) {
                    long longVal = 0;
                    idList = new ArrayList<Long>();
                    while (rs.next()) {
                        longVal = rs.getLong(1);
                        // Rows with a null id are skipped.
                        if (!rs.wasNull()) {
                            idList.add(new Long(longVal));
                        }
                    }
                    rs.close();
                }

                st.close();

                conn.commit();

                // The page is built by walking idList, so the order comes from the id query, not
                // from the HashMap.
                if (idList != null && idList.size() > 0) {
                    HashMap<Long, BattrSecurityFilter> attrFilterMap = this.getAttrSecurityFilterListLite(bsession, idList);
                    for (Long attrSecurityFilterId : idList) {
                        BattrSecurityFilter attrSecurityFilter = attrFilterMap.get(attrSecurityFilterId);
                        if (attrSecurityFilter != null) {

                            // Login names are looked up only when missing, using the same
                            // connection before it is released in finally.
                            if (attrSecurityFilter.getCreatedByLogin() == null && attrSecurityFilter.getCreatedBy() != null) {
                                attrSecurityFilter.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(attrSecurityFilter.getCreatedBy(), conn));
                            }

                            if (attrSecurityFilter.getLastUpdateByLogin() == null && attrSecurityFilter.getLastUpdateBy() != null) {
                                attrSecurityFilter.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(attrSecurityFilter.getLastUpdateBy(), conn));
                            }
                            // Ids that the lite load did not return are skipped, so a page can
                            // hold fewer rows than its window.
                            attrFilterList.add(attrFilterMap.get(attrSecurityFilterId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Any failure is logged and rethrown as a CatalogException with this message key.
            throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", new Object[]{}, e, bsession);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {
                }

            if (st != null)
                try {
                    st.close();
                } catch (Exception e) {
                }
            try {
                if (customConnection != null) {
                    // Close errors are ignored so they do not hide the result or the original
                    // exception.
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return attrFilterList;
    }

    /**
     * Loads the filters whose ids are in listOfIds with a single IN criterion and returns them
     * keyed by id. A query failure is only logged, and the map filled so far is returned. Only a
     * failure while closing the session is thrown.
     */
    public HashMap<Long, BattrSecurityFilter> getAttrSecurityFilterListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        HashMap<Long, BattrSecurityFilter> returnMap = new HashMap<Long, BattrSecurityFilter>();
        CustomHibernateSession chSession = null;
        List<BattrSecurityFilter> attrFilterList = new ArrayList<BattrSecurityFilter>();

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.FINE, "Enter");

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("attrSecurityFilterId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            attrFilterList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilter(), searchCriteria, sortCriteria);
            // A null or empty result leaves the map empty.
            if (attrFilterList != null && attrFilterList.size() > 0) {
                for (BattrSecurityFilter attrSecurityFilter : attrFilterList) {
                    returnMap.put(attrSecurityFilter.getAttrSecurityFilterId(), attrSecurityFilter);
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", new Object[]{}, e, bsession);
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Works the same way as the attribute filter list, but over B_ITEM_SECURITY_FILTER and without
     * the seeded-row exclusion.
     */
    public PagedArrayList<BitemSecurityFilter> getPagedItemSecurityFilterList(Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession, Long profileId, String nameFilter) throws Exception {

        PagedArrayList<BitemSecurityFilter> itemFilterList = new PagedArrayList<BitemSecurityFilter>();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");

            long count = 0;
            String countQuery = "SELECT COUNT(*) AS cnt FROM B_ITEM_SECURITY_FILTER obj";
            // This condition holds for every stored row. It gives the later AND clauses a WHERE to
            // attach to.
            countQuery += " WHERE ITEM_SECURITY_FILTER_ID IS NOT NULL ";

            if (profileId != null) {
                countQuery += "AND PROFILE_ID=" + profileId.longValue();
            }

            String permissionClause = DataAccessHelper.getSQLPermissionClause(new BattrSecurityFilter(), "obj", "ITEM_SECURITY_FILTER_ID", true, bsession);

            // One trailing % or * is replaced by %, making the filter a prefix match.
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
                    nameFilter = nameFilter.substring(0, nameFilter.length() - 1);
                }
                nameFilter = nameFilter + "%";

                countQuery += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
            }

            if (permissionClause != null && permissionClause.length() > 0) {
                countQuery += " AND " + permissionClause;
            }

            getLogger().log(Level.INFO, "countQuery=" + countQuery);

            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);

            // Bound only under the same condition that added the LIKE clause.
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                st.setString(parameterIndex++, nameFilter);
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

            conn.commit();

            // A null page defaults to 1 and a null page size to 0.
            itemFilterList.setPages(count, (currentPage == null) ? 1 : currentPage.longValue(), (rowsPerPage == null) ? 0 : rowsPerPage.longValue());

            if (count > 0) {
                String query = "with PagedResult as ( SELECT obj.ITEM_SECURITY_FILTER_ID," + " row_number() over (order by ";
                // the sort column is put into the SQL directly, so only plain column names are accepted
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy;
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_ITEM_SECURITY_FILTER obj";

                // These filters must match the count query so the row window agrees with the
                // total.
                query += " WHERE ITEM_SECURITY_FILTER_ID IS NOT NULL ";

                if (profileId != null) {
                    query += "AND PROFILE_ID=" + profileId.longValue();
                }

                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    query += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
                }

                if (permissionClause != null && permissionClause.length() > 0) {
                    query += " AND " + permissionClause;
                }

                query += ") select * from PagedResult where ";


                query += "RowNumber between ? and ? ";

                getLogger().log(Level.INFO, "query=" + query);

                parameterIndex = 1;
                st = conn.prepareStatement(query);

                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    st.setString(parameterIndex++, nameFilter);
                }

                // The window bounds follow the optional name parameter.
                st.setLong(parameterIndex++, itemFilterList.getStartRow());
                st.setLong(parameterIndex++, itemFilterList.getEndRow());

                ArrayList<Long> idList = null;
                rs = st.executeQuery();
                if (rs != null) {
                    long longVal = 0;
                    idList = new ArrayList<Long>();
                    while (rs.next()) {
                        longVal = rs.getLong(1);
                        if (!rs.wasNull()) {
                            idList.add(new Long(longVal));
                        }
                    }
                    rs.close();
                }

                st.close();

                conn.commit();

                // The page order follows idList. Ids missing from the loaded map are skipped.
                if (idList != null && idList.size() > 0) {
                    HashMap<Long, BitemSecurityFilter> itemFilterMap = this.getItemSecurityFilterListLite(bsession, idList);
                    for (Long attrSecurityFilterId : idList) {
                        BitemSecurityFilter itemSecurityFilter = itemFilterMap.get(attrSecurityFilterId);
                        if (itemSecurityFilter != null) {

                            if (itemSecurityFilter.getCreatedByLogin() == null && itemSecurityFilter.getCreatedBy() != null) {
                                itemSecurityFilter.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(itemSecurityFilter.getCreatedBy(), conn));
                            }

                            if (itemSecurityFilter.getLastUpdateByLogin() == null && itemSecurityFilter.getLastUpdateBy() != null) {
                                itemSecurityFilter.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(itemSecurityFilter.getLastUpdateBy(), conn));
                            }
                            itemFilterList.add(itemFilterMap.get(attrSecurityFilterId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Failures are rethrown as a CatalogException with the item filter message key.
            throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", new Object[]{}, e, bsession);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {
                }

            if (st != null)
                try {
                    st.close();
                } catch (Exception e) {
                }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return itemFilterList;
    }


}
