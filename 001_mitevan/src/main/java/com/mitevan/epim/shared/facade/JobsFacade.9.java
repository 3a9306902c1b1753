package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Job-related database work: counts and statements for clearing out entries older than an
 * expiration date, change data capture lookups, and values read from a job's additional XML data.
 */
public class JobsFacade extends BaseFacade {

    /**
     * Decides whether the taxonomy node column must be added. Without link relationships the
     * primary key names are searched; otherwise the views of the link relationships are searched.
     */
    private boolean mustAddTaxNodeCol(PrintWriter logFileWriter, HashMap<Long, String> priKeyNames, MasterRepositoryObject mro,
            HashMap<Long, Long> linkRelSync, Bsession bsession, Session s) throws Exception {
        boolean returnValue = true; // true means the taxonomy node column has to be added.

        boolean taxNodeFound = false;
        RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

        // Without link relationships only the primary keys of the repository itself are checked.
        if (linkRelSync == null || linkRelSync.size() == 0) {
            // determine if taxonomy node df has been defined.
            BformatAttr taxNodeAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 2L);
            // A missing taxonomy node attribute is logged as severe but still returns true, so the
            // caller is told to add the column.
            if (taxNodeAttr == null) {
                // Write to log file about error condition and exit.
                String str = "No attribute has been defined as the Taxonomy Node attribute for Repository: "
                        + mro.getMasterRepository().getName();
                getLogger().log(Level.SEVERE, str);
                writeLog(logFileWriter, str);
                return returnValue;
            }
            // loop through pkeys.
            String taxNodeAttrSystemName = "F_" + taxNodeAttr.getFormatAttrId().intValue();
            Iterator<Long> pkIter = priKeyNames.keySet().iterator();
            while (pkIter.hasNext()) {
                Long pkPosition = pkIter.next();
                String pkName = priKeyNames.get(pkPosition);
                if (pkName.indexOf(taxNodeAttrSystemName) >= 0) {
                    taxNodeFound = true;
                }
            }
            if (taxNodeFound) {
                // the primary keys already hold the taxonomy node column
                returnValue = false;
            }
        } else {
            Iterator<Long> iter = linkRelSync.keySet().iterator();
            boolean done = false;
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
            // No code sets done, so every link relationship is visited.
            while (iter.hasNext() && !done) {
                Long linkRelId = iter.next();
                Long viewId = linkRelSync.get(linkRelId);
                BlinkRelationship linkRel = repositoryLinkFacade.getLinkRelationship(linkRelId, true, bsession);
                // Only links with sub type code "0" are checked; other links leave the result
                // unchanged.
                if (linkRel.getSubTypeCode().equals("0")) {
                    BmasterRepository childRep = getChildRepositoryFromLinkDef(linkRel);
                    MasterRepositoryObject childMro = repositoryFacade.getMasterRepository(childRep.getMasterRepositoryId(), bsession);
                    // determine if taxonomy node df has been defined.
                    BformatAttr taxNodeAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(childMro, 2L);
                    if (taxNodeAttr == null) {
                        // Write to log file about error condition and exit.
                        String str = "No attribute has been defined as the Taxonomy Node attribute for Repository: "
                                + childMro.getMasterRepository().getName();
                        getLogger().log(Level.SEVERE, str);
                        writeLog(logFileWriter, str);
                        // Returns the value as it stands, which is already false if an earlier
                        // link's view held the column.
                        return returnValue;
                    }
                    // check if the view has the taxonomy node attribute.
                    List<BviewColumn> viewCols = getViewCols(repositoryFacade.getView(viewId, bsession), bsession, s);
                    Iterator<BviewColumn> vIter = viewCols.iterator();
                    boolean tFound = false;
                    while (vIter.hasNext() && !tFound) {
                        BviewColumn col = vIter.next();
                        // Compares the ids as ints, because == on two Long objects compares
                        // references.
                        if (col.getBformatAttr().getFormatAttrId().intValue() == taxNodeAttr.getFormatAttrId().intValue()) {
                            tFound = true;
                        }
                    }
                    if (tFound) {
                        // Once any view holds the column the result stays false for the remaining
                        // links.
                        returnValue = false;
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Get the boolean flag between the appropriate tags in the Bjob's additional xml data.
     * 
     * @param job the job holding the xml data
     * @param tag the name of the element to read
     * @return true if the value is "true" or "yes", ignoring case
     * @throws Exception
     */
    public boolean getBooleanXmlValueFromJobInfo(Bjob job, String tag) throws Exception {
        // Null or empty XML data, a missing tag or any other text gives false.
        boolean value = false;
        String selection = null;
        BmasterRepositoryItem item = new BmasterRepositoryItem();
        String additionalXmlData = job.getAdditionalXmlData();
        if (additionalXmlData != null) {
            item.setAttrData(additionalXmlData);
            ItemData itemData = new ItemData(item);
            Document currentDoc = itemData.getDoc();
            List<Content> currentChildren = currentDoc.getContent();
            // Only the children of top-level elements are scanned, so deeper elements never match.
            // If the tag repeats, the last one wins.
            for (Content currentElement : currentChildren) {
                if (currentElement instanceof Element) {
                    Element elem = (Element) currentElement;
                    List<Element> currentAttrs = elem.getChildren();
                    for (Element attr : currentAttrs) {
                        getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                        if (attr.getName().equals(tag)) {
                            selection = attr.getValue();
                        }
                    }
                }
            }
        }
        if (selection != null && selection.length() > 0) {
            if (selection.equalsIgnoreCase("true") || selection.equalsIgnoreCase("yes")) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Get the String flag between the appropriate tags in the Bjob's additional xml data.
     * 
     * @param job the job holding the xml data
     * @param tag the name of the element to read
     * @return the value of the last matching element, or null
     * @throws Exception
     */
    public String getStringXmlValueFromJobInfo(Bjob job, String tag) throws Exception {
        // Returns null when the job has no XML data or the tag is absent. An empty element gives
        // an empty string, not null.
        String value = null;
        BmasterRepositoryItem item = new BmasterRepositoryItem();
        String additionalXmlData = job.getAdditionalXmlData();
        if (additionalXmlData != null) {
            item.setAttrData(additionalXmlData);
            ItemData itemData = new ItemData(item);
            Document currentDoc = itemData.getDoc();
            List<Content> currentChildren = currentDoc.getContent();
            for (Content currentElement : currentChildren) {
                if (currentElement instanceof Element) {
                    Element elem = (Element) currentElement;
                    List<Element> currentAttrs = elem.getChildren();
                    // If the tag repeats, the last one wins.
                    for (Element attr : currentAttrs) {
                        getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                        if (attr.getName().equals(tag)) {
                            value = attr.getValue();
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Builds a DELETE for sessions logged in on or before the expiration date that have not logged
     * out and whose expiration is not disabled. The filter is the same as in
     * getDeleteSessionCount.
     */
    private static String constructDeleteSessionSQLStatement(Date expirationDate) throws Exception {
        String sql = "DELETE FROM B_SESSION WHERE LOGIN_DATETIME <= ";

        if (DataAccessHelper.isSQLServer) {
            // formatDateValue supplies the date literal. Its layout must match the SQL Server
            // style code here, and the 'DD-MON-YYYY HH24:MI:SS' mask on other databases.
            sql += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode()
                    + ")";
        } else {
            sql += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        sql += " AND DISABLE_EXPIRATION_IND = 0 ";
        sql += " AND LOGOUT_DATETIME is null ";

        return sql;
    }

    private static int getDeleteSessionCount(Connection conn, Date expirationDate) throws Exception {
        int timeoutCount = 0;

        String sql = "select count(*) FROM B_SESSION WHERE LOGIN_DATETIME <= ";
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            if (DataAccessHelper.isSQLServer) {
                sql += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode()
                        + ")";
            } else {
                sql += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
            }
            sql += " AND DISABLE_EXPIRATION_IND = 0 ";
            sql += " AND LOGOUT_DATETIME is null ";

            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            // COUNT(*) always returns exactly one row, so next() is not checked.
            rs.next();
            timeoutCount = rs.getInt(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }

        return timeoutCount;
    }

    /**
     * Runs the epim_cdc_items procedure for the given time range and reads the first column of the
     * first row.
     */
    public int getCdcTransferItemCount(Timestamp beginDate, Timestamp endDate) throws Exception {
        int count = 0;
        CustomDbConnection customConnection = null;
        CallableStatement st = null;
        ResultSet rs = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String sql = "{call dbo.epim_cdc_items(?,?,1)}";
            st = conn.prepareCall(sql);
            st.setTimestamp(1, beginDate);
            st.setTimestamp(2, endDate);
            rs = st.executeQuery();
            rs.next();
            count = rs.getInt(1);
        } catch (Exception e) {
            // a failed query leaves the count as it is
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    // The connection is released through closeIfLocal, after the result set and
                    // the statement.
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Returns the commit time mapped from the lowest change data capture LSN of the
     * dbo_B_MASTER_REPOSITORY_ITEM capture instance.
     */
    public Timestamp getCdcMinLsn() throws Exception {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String sql = "select sys.fn_cdc_map_lsn_to_time( sys.fn_cdc_get_min_lsn('dbo_B_MASTER_REPOSITORY_ITEM') )";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            // A SQL NULL from the function makes this null, not the current time.
            ts = rs.getTimestamp(1);
        } catch (Exception e) {
            // a failed query keeps the current time
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
        return ts;
    }

    /**
     * Count the job history entries dated on or before the expiration date whose job has no status or a status of
     * 1, 2, -1 or -2.
     * 
     * @param conn the connection to query
     * @param expirationDate the expiration date
     * @return the number of matching history entries
     * @throws Exception
     */
    private static int getDeleteHistoryCount(Connection conn, Date expirationDate) throws Exception {
        String withNoLock = "";
        if (DataAccessHelper.isSQLServer) {
            // On SQL Server the tables are read without shared locks, so the count can include
            // uncommitted rows.
            withNoLock = "WITH (NOLOCK)";
        }
        int timeoutCount = 0;
        // The right outer join keeps history rows whose job no longer exists. For those rows
        // j.STATUS is null, so they are counted too.
        String sql = new StringBuilder().append("SELECT COUNT(*) FROM B_JOB as j ").append(withNoLock)
                .append(" RIGHT OUTER JOIN B_JOB_HISTORY as h ").append(withNoLock).append(" ON j.JOB_ID = h.JOB_ID ")
                .append("WHERE (j.STATUS IS NULL OR j.STATUS IN (1,2,-1,-2) ) AND h.JOB_DATE <= ").toString();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            if (DataAccessHelper.isSQLServer) {
                sql += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode()
                        + ")";
            } else {
                sql += "  to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
            }
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            timeoutCount = rs.getInt(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }
        return timeoutCount;
    }

    // count the jobs not referenced in the job history that started before the expiration date or never started
    private static int getDeleteJobCount(Connection conn, Date expirationDate) throws Exception {
        int timeoutCount = 0;
        String withNoLock = "";
        if (DataAccessHelper.isSQLServer) {
            withNoLock = "WITH (NOLOCK)";
        }

        // The left outer join with JOB_HISTORY_ID IS NULL keeps only jobs that have no history
        // row.
        String sql = new StringBuilder().append("SELECT COUNT(*) FROM B_JOB ").append(withNoLock).append(" LEFT OUTER JOIN B_JOB_HISTORY ")
                .append(withNoLock).append(" ON B_JOB.JOB_ID = B_JOB_HISTORY.JOB_ID ")
                .append("WHERE (B_JOB.STATUS IS NULL OR B_JOB.STATUS IN (1, 2, - 1, - 2)) AND (B_JOB_HISTORY.JOB_HISTORY_ID IS NULL) AND ")
                .append(" (B_JOB.START_TIME IS NULL OR B_JOB.START_TIME < ").toString();

        PreparedStatement st = null;
        ResultSet rs = null;
        try {

            if (DataAccessHelper.isSQLServer) {
                sql += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode()
                        + ")";
            } else {
                sql += "  to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
            }
            // Closes the group opened before START_TIME IS NULL; without it the statement does not
            // parse.
            sql += ")";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            timeoutCount = rs.getInt(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }
        return timeoutCount;
    }

    /**
     * Delete tables that start with EPIMBULKERR_ and are older than the expirationDate
     * 
     * @param conn the connection to use
     * @param expirationDate the expiration date
     * @return the number of dropped tables, always 0 on PostgreSQL
     * @throws Exception
     */
    private static int deleteOldValidationTables(Connection conn, Date expirationDate) throws Exception {

        int timeoutCount = 0;
        // On PostgreSQL the stored procedure drops the tables and commits. Nothing is counted, so
        // 0 is returned.
        if (DataAccessHelper.isPostgreSQL) {
            String cmd = "{call epim_cleanup_bulkerr_tables(?)}";
            CallableStatement cs = conn.prepareCall(cmd);
            cs.setTimestamp(1, DateUtility.dateToTimestamp(expirationDate));
            cs.execute();
            cs.close();
            conn.commit();
            return timeoutCount;
        } /* end PostgreSQL only */

        // Type 'U' limits the match to user tables. SQL Server replaces the whole statement below,
        // while other databases append a to_date bound.
        String sql = "SELECT name FROM sysobjects WHERE name like 'EPIMBULKERR_%' AND type = 'U' AND crdate<= ";
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            if (DataAccessHelper.isSQLServer) {
                sql = "SELECT name FROM sysobjects WHERE name like 'EPIMBULKERR_%' AND type = 'U' AND crdate<= " + "CONVERT(datetime, "
                        + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
            } else {
                sql += "  to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
            }

            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    PreparedStatement dropStmt = null;
                    try {
                        // The table name comes straight from the result set and is concatenated
                        // into the statement.
                        dropStmt = conn.prepareStatement("Drop table " + tableName);
                        dropStmt.execute();
                        // Each drop is committed on its own, so a later failure does not undo
                        // earlier drops.
                        conn.commit();
                        // Only drops that succeeded are counted.
                        timeoutCount++;
                        dropStmt.close();
                    } catch (Exception e) {
                        // if it goes bad on one, keep trying the others.
                    } finally {
                        if (dropStmt != null) {
                            try {
                                // Runs even after the close in the try block; closing a closed
                                // JDBC statement has no effect.
                                dropStmt.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }

        return timeoutCount;
    }

    /**
     * Count the saved sets created on or before the expiration date whose temp ind is set, whose name starts with
     * "TEMP_SAVED_SET_FOR_SYNCIN_" or whose description is 'created by epim_promote_from_saved_set stored proc'.
     * 
     * @param conn the connection to query
     * @param expirationDate the expiration date
     * @return the number of matching saved sets
     * @throws Exception
     */
    private int getDeleteSavedSetCount(Connection conn, Date expirationDate) throws Exception {
        int timeoutCount = 0;

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String dateValStr = "";
            if (DataAccessHelper.isSQLServer) {
                // The same date expression is reused in all three OR groups, so each group carries
                // its own date bound.
                dateValStr = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode()
                        + ")";
            } else {
                dateValStr += "  to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
            }

            String sql = new StringBuilder().append("SELECT COUNT(*) FROM  B_SAVED_SET ")
                    .append("WHERE (NAME LIKE N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND CREATION_DATETIME <= ").append(dateValStr).append(") ")
                    .append("OR ")
                    .append("(DESCRIPTION = N'created by epim_promote_from_saved_set stored proc'  AND CREATION_DATETIME <= ").append(dateValStr)
                    .append(") ").append("OR ").append("(TEMPORARY_IND=1  AND CREATION_DATETIME <= ").append(dateValStr).append(")")
                    .toString();

            // Logged at FINE only.
            getLogger().fine("getDeleteSavedSetCount:\r\n\t\t\t" + sql);

            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            timeoutCount = rs.getInt(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }

        }

        return timeoutCount;
    }

    /**
     * Returns only a WHERE clause that starts with a space. It names B_JOB_HISTORY.JOB_DATE, so
     * the statement it is appended to must use B_JOB_HISTORY under that name.
     */
    private static String constructDeleteHistorySQLStatement(Date expirationDate) throws Exception {

        if (DataAccessHelper.isSQLServer) {
        }

        // The IN subquery matches only history rows whose job still exists in B_JOB with no status
        // or a status of 1, 2, -1 or -2.
        String sql = " WHERE JOB_ID in (select job_id from B_JOB where b_job.status is null or b_job.status in (1,2,-1,-2)) "
                + "  AND B_JOB_HISTORY.JOB_DATE <=";

        if (DataAccessHelper.isSQLServer) {
            sql += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) + ", " + DateUtility.getInputTimestampFormatCode() + ")";
        } else {
            sql += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        return sql;
    }

}
