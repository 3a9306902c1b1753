package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Iterator;

public class JobsFacade extends BaseFacade {

    //
    //
    // instance methods
    //

    public void handleSyncErrors(
                                 Long jobId, Long repositoryId, Bsession bsession, PrintWriter logFileWriter)
        throws Exception
    {
        getLogger().info("enter");
        CustomDbConnection customConnection = null;
        customConnection = new CustomDbConnection();

        Connection conn = customConnection.getConnection();
        // With auto-commit off, changes made on this connection are not committed automatically.
        conn.setAutoCommit(false);
        // Step 1: Check if there are Any Items that had truncation Errors
        String countSql = "select count(*) from B_SYNC_ERROR where job_id = " + jobId.intValue() + " and repository_id = "
            + repositoryId.intValue();
        PreparedStatement prepSt1 = conn.prepareStatement(countSql);
        ResultSet rs = prepSt1.executeQuery();
        int numErrors = 0;
        // count(*) yields a single row; if no row comes back, numErrors stays 0.
        while(rs.next()) {
            numErrors = rs.getInt(1);
        }

        if(rs != null) {
            rs.close();
        }
        prepSt1.close();

        writeLog(logFileWriter, "");
        writeLog(logFileWriter, "Number of Items with Data Truncation Errors: " + numErrors);
        RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
        getLogger().info("num errors: " + numErrors);
        // The detail query, the per-item lookups and the updates run only when at least one error
        // row exists.
        if (numErrors > 0) {
            String sql = "select SYNC_ERROR_ID, PK_COL_1_VALUE, PK_COL_2_VALUE, PK_COL_3_VALUE, PK_COL_4_VALUE, PK_COL_5_VALUE, PLT_ITEM_ID, REPOSITORY_ID from B_SYNC_ERROR where job_id = "
                + jobId.intValue() + " and repository_id = " + repositoryId.intValue();
            prepSt1 = conn.prepareStatement(sql);
            rs = prepSt1.executeQuery();
            int syncErrorId = 0;
            int pltItemId = 0;
            int repoId = 0;
            int fmtAttrId =0;
            Clob clb = null;
            String errValue = "";
            String fmtAttrName = "";
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                
            while(rs.next()) {
                syncErrorId = rs.getInt(1);
                pltItemId = rs.getInt(7);
                repoId = rs.getInt(8);


                MasterRepositoryObject mro = repositoryFacade.getMasterRepository(new Long(repoId), bsession);
                // Both maps are rebuilt for each sync error so values never carry over between
                // items. Both are keyed by format attribute id.
                HashMap<Long, String> errorList = new HashMap<Long, String>();
                HashMap<Long, String> errorFmtAttrMap = new HashMap<Long, String>();
                // query B_SYNC_ERROR_VALUE table to get columns (format_attr_ids) with truncation errors for the sync error that we are working on.
                String attrSql = "select se.FORMAT_ATTR_ID, ERROR_VALUE, name from B_SYNC_ERROR_VALUE se, B_FORMAT_ATTR fa where fa.format_attr_id = se.format_Attr_id" + 
                    " and se.sync_error_id = " + syncErrorId;
                PreparedStatement st2 = conn.prepareStatement(attrSql);
                ResultSet rs2 = st2.executeQuery();
                while(rs2.next()) {
                    fmtAttrId = rs2.getInt(1);
                    // SQL Server returns ERROR_VALUE as a plain string, while other databases
                    // return a Clob that has to be streamed into text.
                    if(DataAccessHelper.isSQLServer) {
                        errValue = rs2.getString(2);
                    }
                    else {
                        clb = rs2.getClob("ERROR_VALUE");
                        StringWriter swriter = new StringWriter();
                        DataAccessHelper.readFromClob(clb, swriter);
                        errValue = swriter.toString();
                    }
                    fmtAttrName = rs2.getString(3);

                    // If a format attribute id appears twice, the later row's value and name
                    // overwrite the earlier ones.
                    errorList.put(new Long(fmtAttrId), errValue);
                    errorFmtAttrMap.put(new Long(fmtAttrId), fmtAttrName);
                }

                if (rs2 != null) {
                    rs2.close();
                }

                st2.close();

                CustomRepositoryItem crItem = repositoryDataFacade.getItemByPltId(mro, new Long(pltItemId), bsession);
                // Items that can't be found by their plt id are skipped without a log line.
                if (crItem != null) {
                    writeLog(logFileWriter, "   Updating Item (row # " + pltItemId + ") that had truncated value(s) for: ");
                    if (errorList != null && errorList.size() > 0) {
                        Iterator<Long> itError = errorList.keySet().iterator();
                        while (itError.hasNext()) {
                            Long fId = itError.next();
                            String fName = errorFmtAttrMap.get(fId);
                            writeLog(logFileWriter, "       attribute: " + fmtAttrName + " fName:" + fName);
                        }

                    }
                    // This runs for every item that was found, even when no error values were read
                    // for it.
                    handleSyncErrorUpdateItem(crItem, errorList, errorFmtAttrMap, bsession, logFileWriter);
                }

            }

            if(rs != null) {
                rs.close();
            }
            prepSt1.close();
        }
        writeLog(logFileWriter, " ");
        // closeIfLocal decides whether the connection is actually closed.
        if(customConnection != null) {
            customConnection.closeIfLocal();
        }
        getLogger().info("exit");
    }

    /**
     * A comma is appended only when the string is longer than 12 characters. For example, a
     * 13-character string gets ",", while one of 12 or fewer is returned unchanged. A null
     * argument throws NullPointerException.
     */
    private static String addCommaIfNeeded(String str) {
        String retVal = str;
        if(str.length() > 12) {
            retVal =  retVal + ",";
        }
        return retVal;
    }

    /**
     * A comma is appended only once the string has at least 2 characters, so "a" stays "a" and
     * "a1" becomes "a1,".
     */
    private static String addCommaToPkOrderStrIfNeeded(String str) {
        String retVal = str;
        if(str.length() > 1) {
            retVal =  retVal + ",";
        }
        return retVal;
    }

    /**
     * Only tpId and conn carry values. Every other argument is passed as null, 0 or false.
     */
    private static String getSqlServerStartingSequenceValue(int tpId, Connection conn) throws Exception {
        String value = DataAccessHelper.handleSequenceGeneration(null, null, null, 0, null, null, tpId, 0, false, conn);
        return value;
    }


    /**
     * Only the metadata of the single selected column is checked, and no rows are read. Any
     * failure, such as a missing view or column, makes this return false.
     */
    private static boolean sourceColIsTimestamp(Connection conn, String viewName, String colName) throws Exception {
        PreparedStatement st = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        boolean returnVal = false;
        try {
            String sql = "select " + colName + " from " + viewName;
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rsmd = rs.getMetaData();
            int colDataType = rsmd.getColumnType(1);
            if(colDataType == java.sql.Types.TIMESTAMP) {
                returnVal = true;
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex) {
            }

            try {
                if(st != null) {
                    st.close();
                }
            }
            catch (Exception ex) {
            }
        }   

        return returnVal;
    }

    /**
     * The match is case-insensitive, so "datetime" and "Timestamp" both count. A null dataType
     * throws NullPointerException.
     */
    private static boolean isDateTime(String dataType) {
        boolean returnVal = false;
        if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")){
            returnVal = true;
        }
        return returnVal;
    }


}
