package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DsnFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * HQL prefix that ends inside an open quote, so callers must append the fqname and a closing
     * quote. For fqname "A.B" this gives "from BpltRmtTableColumn rc where rc.bpltRmtTable.fqname
     * = 'A.B' order by SEQUENCE_NUM"; a quote inside the fqname breaks the query.
     */
    private static String SQL_FOR_LOCAL_COLS =
            "from BpltRmtTableColumn rc where rc.bpltRmtTable.fqname = '";

    /**
     * Clears the TMP table for each of the remote tables corresponding to the passed view
     */
    public void cleanPltTableData(Bview bView, Bsession bsession) throws CatalogException {

        Transaction trx = null;
        PreparedStatement countSt = null;
        ResultSet countRs = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.FINE, "Enter - bView: " + bView.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("bview.viewId", "=", bView.getViewId());
            searchCriteria.add(mySearchCriteria);
            getLogger().log(Level.FINE, "searchCriteria viewid: " + bView.getViewId());

            List<BprojectionSource> projSourceList = null;

            try {
                projSourceList =
                        DataAccessHelper.executeQuery(bsession, session,
                                new BprojectionSource(), searchCriteria, sortCriteria);
            } catch (Exception e) {
                getLogger().log(
                        Level.SEVERE,
                        "Could not query BprojectionSource for: " + bView.getViewId() + "Msg: "
                                + e.getMessage());
            }

            if (projSourceList != null) {
                Iterator<BprojectionSource> psIter = projSourceList.iterator();
                while (psIter.hasNext()) {

                    BprojectionSource proj = psIter.next();
                    BpltRmtTable table = proj.getBpltRmtTable();

                    // only JDBC, ODBC and File sources get their TMP table
                    // truncated
                    BrmtDsn dsn = table.getBrmtDsn();
                    // Only these three type codes are processed; all others are skipped. A null
                    // type code throws, which ends the whole loop through the outer catch.
                    if (!dsn.getDsnTypeCode().equals("JDBC")
                            && !dsn.getDsnTypeCode().equals("ODBC")
                            && !dsn.getDsnTypeCode().equals("File")) {
                        continue;
                    }

                    // execute Stored procedure to truncate and
                    // copy
                    String countSQL =
                            "SELECT count(*) from " + table.getPhysicalName() + "_TMP";
                    // Counts rows in the staging table named physical name plus "_TMP", e.g.
                    // "ITEM" becomes "ITEM_TMP". The procedure runs only when that count is above
                    // zero.
                    countSt = conn.prepareStatement(countSQL);
                    countRs = countSt.executeQuery();
                    if (countRs.next()) {
                        int rowCount = countRs.getInt(1);
                        if (rowCount > 0) {
                            // Closed before the call. The finally block closes the last statement
                            // and result set again, and each close there is guarded.
                            countSt.close();
                            countRs.close();
                            getLogger().log(
                                    Level.FINE,
                                    "count(*) from " + table.getPhysicalName() + "_TMP: "
                                            + rowCount);
                            getLogger().log(Level.FINE,
                                    "Truncating " + table.getPhysicalName());
                            // JDBC call escape syntax. The procedure receives the bare physical
                            // name, without the _TMP suffix.
                            String cmd = "{call epim_truncate_and_copy(?)}";
                            CallableStatement stmt = conn.prepareCall(cmd);
                            stmt.setString(1, table.getPhysicalName());
                            stmt.execute();
                            // Commits each truncation on the JDBC connection right away. Tables
                            // already processed stay truncated even if a later table fails or the
                            // Hibernate transaction rolls back.
                            conn.commit();
                            stmt.close();
                        }
                    }
                }
            }
            DataAccessHelper.commitHibernateTrx(trx);
            getLogger().log(Level.FINE, "Exit");

        } catch (Exception e) {
            // Failures are logged and the session is handled, but nothing is rethrown. Callers
            // cannot tell whether the TMP tables were cleared.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
        } finally {
            try {
                if (countRs != null) {
                    countRs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (countSt != null) {
                    countSt.close();
                }
            } catch (Exception e) {
            }

            // Each close has its own try, so one failure does not skip the remaining closes.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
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

    }

    /**
     * Synchronize the passed view with the projection source tables.
     */
    public void syncViewData(Bview bView, Bsession bsession, Long jobId, int numberOfItems,
            PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions,
            SyncInViewInfo sivi) throws CatalogException {

        // Starts as the local connection, but JDBC and ODBC sources replace it. The replacement is
        // not reset, so later projections in the same loop keep using it.
        Connection conn;
        CustomHibernateSession chSession = null;
        ArrayList<BpltRmtTableColumn> rmtCols = new ArrayList<BpltRmtTableColumn>();
        List<BpltRmtTableColumn> localCols = new ArrayList<BpltRmtTableColumn>();
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.FINE, "Enter - bView: " + bView.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // get all the projection sources for the passed in view.
            // Each projection
            // source points to a BpltRmtTable.

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("bview.viewId", "=", bView.getViewId());

            searchCriteria.add(mySearchCriteria);
            List<BprojectionSource> projSourceList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BprojectionSource(), searchCriteria, sortCriteria);
            Iterator<BprojectionSource> psIter = projSourceList.iterator();
            while (psIter.hasNext()) {
                BprojectionSource proj = psIter.next();
                // A null version number throws here, aborting the whole sync with a
                // CatalogException.
                int versionNum = proj.getVersionNum().intValue();

                BpltRmtTable table = proj.getBpltRmtTable();

                // *********************************
                // Local columns
                // *********************************

                Query query1 =
                        session.createQuery(SQL_FOR_LOCAL_COLS + table.getFqname()
                                + "' order by SEQUENCE_NUM");
                localCols = query1.list();
                // Runs on whatever conn holds at this point, before this projection's source can
                // swap it. On the first projection that is always the local connection.
                addIdColumn(conn, table);

                // *********************************
                // Remote source
                // *********************************

                BrmtDsn dsn = table.getBrmtDsn();

                if (dsn.getDsnTypeCode().equals("JDBC")) {
                    Class.forName(dsn.getJdbcDriver());
                    String url = dsn.getConnectionUrl();
                    conn = DriverManager.getConnection(url, dsn.getRmtUser(),
                            dsn.getRmtPassword());
                    // Only JDBC remotes get auto-commit turned off; the ODBC connection keeps its
                    // default.
                    conn.setAutoCommit(false);
                } else if (dsn.getDsnTypeCode().equals("File")) {
                } // local dsn
                else if (dsn.getDsnTypeCode().equals("ODBC")) {
                    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                    String url = "jdbc:odbc:" + dsn.getConnectionUrl();
                    conn = DriverManager.getConnection(url, dsn.getRmtUser(),
                            dsn.getRmtPassword());
                    rmtCols = getRmtTableColumns(session, conn, table, bsession);
                } else if (dsn.getDsnTypeCode().equals("Repository")) {
                }

                // ***********************************
                // Now Fill up local Table
                // ***********************************
                boolean itemSyncRequired = false;
                // Item sync runs only when the indicator is exactly 1; null or any other value
                // means no sync.
                if (bView.getItemSyncRequiredInd() != null
                        && bView.getItemSyncRequiredInd().intValue() == 1) {
                    itemSyncRequired = true;
                }
                // fillTable gets its own copy of the column list.
                fillTable(bsession, conn, session, dsn, table, new ArrayList<BpltRmtTableColumn>(
                        localCols), jobId, itemSyncRequired, versionNum, numberOfItems,
                        logFileWriter, importFileName, importOptions, bView, sivi);
            } // projections
            getLogger().log(Level.FINE, "Exit");
        } catch (Exception e) {
            // Any failure stops the remaining projections and is rethrown wrapped as a
            // CatalogException. No Hibernate transaction is opened in this method.
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData",
                    new Object[] {}, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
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

    }

    public String syncViewDataForSavedSetImport(Bview bView, Bsession bsession, Long jobId,
            int numberOfItems, PrintWriter logFileWriter, String importFileName,
            ImportOptionsObj importOptions, SyncInViewInfo sivi) throws CatalogException {

        CustomDbConnection customConnection = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        List<BpltRmtTableColumn> localCols = new ArrayList<BpltRmtTableColumn>();
        // Stays empty when the view has no projection sources; otherwise it ends as the physical
        // name of the last one iterated.
        String retTableName = "";

        try {
            getLogger().log(Level.FINE, "Enter - bView: " + bView.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // get all the projection sources for the passed in view.
            // Each projection
            // source points to a BpltRmtTable.

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("bview.viewId", "=", bView.getViewId());
            searchCriteria.add(mySearchCriteria);
            List<BprojectionSource> projSourceList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BprojectionSource(), searchCriteria, sortCriteria);
            Iterator<BprojectionSource> psIter = projSourceList.iterator();
            while (psIter.hasNext()) {
                BprojectionSource proj = psIter.next();

                BpltRmtTable table = proj.getBpltRmtTable();
                retTableName = table.getPhysicalName();

                // *********************************
                // Local columns
                // *********************************

                Query query1 =
                        session.createQuery(SQL_FOR_LOCAL_COLS + table.getFqname()
                                + "' order by SEQUENCE_NUM");
                localCols = query1.list();

                BrmtDsn dsn = table.getBrmtDsn();
                // Mutates the caller's importOptions, so the setting stays false after this method
                // returns.
                importOptions.setShouldScanHtmlControlChars(false);

                // ***********************************
                // Now Fill up local Table
                // ***********************************
                fillTableForSavedSetImport(bsession, conn, session, dsn, table,
                        new ArrayList<BpltRmtTableColumn>(localCols), jobId, numberOfItems,
                        logFileWriter, importFileName, importOptions, bView, sivi);

            }

            // The Hibernate transaction is committed once, after every projection source has been
            // filled.
            DataAccessHelper.commitHibernateTrx(trx);
            getLogger().log(Level.FINE, "Exit");

        } catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                // Rolls back via the session handling before rethrowing, unlike cleanPltTableData,
                // which swallows the error.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData",
                    new Object[] {}, e, bsession);

        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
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

        return retTableName;
    }

    /**
     * Only colName is upper-cased; keys are compared as stored, so they must already be upper case
     * to match. A null map yields false, while a null colName throws.
     */
    private static boolean isColPresent(String colName,
            HashMap<String, Long> colNamePositionMap) throws Exception {
        boolean found = false;

        if (colNamePositionMap != null) {
            Iterator<String> iter = colNamePositionMap.keySet().iterator();

            while (iter.hasNext() && !found) {
                String thisColName = iter.next();
                // Linear scan that stops at the first match.
                if (colName.toUpperCase().equals(thisColName)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Builds the insert for the per-job config table. With importConfigId 7, jobId 42 and
     * attrNamesMap {A->"x", B->"y"}, where only "X" is a key of colNamePositionMap, the result is
     * "INSERT INTO PLT_CONFIG_7_42 (ID, A) VALUES (?,?)". ID is always the first placeholder.
     */
    private static String composeImportConfigInsertStmt(BimportConfig importConfig, Long jobId,
            OrderedHashMap<String, String> attrNamesMap,
            HashMap<String, Long> colNamePositionMap) throws Exception {

        String insertSQL =
                "INSERT INTO PLT_CONFIG_" + importConfig.getImportConfigId() + "_" + jobId
                        + " (ID";
        String valuesParam = ") VALUES (?";

        // Columns are added in the order attrNamesMap iterates its keys. Names are appended
        // unquoted.
        Iterator<String> iter = attrNamesMap.keySet().iterator();
        while (iter.hasNext()) {
            String col = iter.next();
            String colName = attrNamesMap.get(col);
            boolean colIsPresent = isColPresent(colName, colNamePositionMap);
            if (colIsPresent) {
                insertSQL += ", " + col;
                valuesParam += ",?";
            }
        }
        insertSQL += valuesParam + ")";

        return insertSQL;
    }
}
