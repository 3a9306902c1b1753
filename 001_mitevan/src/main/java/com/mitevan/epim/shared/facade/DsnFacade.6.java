package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringMaxLengthComparator;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  /**
   * Translate the Where clause which may use REMOTE_ACCESS naming conventions
   * to EPIM naming conventions
   * 
   * @param pltRmtTable table whose columns are mapped
   * @param cols columns of the table
   * @param whereClause clause to translate
   * @return the translated clause, or an empty string if whereClause is null
   */
  private String translateWhereClause(BpltRmtTable pltRmtTable, ArrayList<BpltRmtTableColumn> cols, String whereClause) {
    getLogger().log(Level.INFO, "Enter - whereClause: " + whereClause);

    // create mapping of rmt expressions to epim PLT expressions
    Hashtable<String, String> expressionMap = new Hashtable<String, String>();
    String key = null;
    String value = null;
    String existingValue = null;

    Iterator<BpltRmtTableColumn> pltRmtTableColummIterator = cols.iterator();
    while (pltRmtTableColummIterator.hasNext()) {
      BpltRmtTableColumn pltRmtTableColumn = pltRmtTableColummIterator.next();

      key = pltRmtTable.getFqname() + "." + pltRmtTableColumn.getName();
      value = pltRmtTable.getFqname() + "." + pltRmtTableColumn.getPhysicalName();
      existingValue = expressionMap.get(key);
      if (existingValue == null) {
        expressionMap.put(key, value);
      }
    }

    // if you reference an unmapped attribute in the filter/WHERE clause
    // it will be set to NULL and the WHERE clause will ignore it
    expressionMap.put("NO_MAPPING", "NULL");

    // translate non-null whereClause statement
    if (whereClause != null) {
      Set<String> orderedKeySet = new TreeSet<String>(new StringMaxLengthComparator());
      Set<String> keySet = expressionMap.keySet();
      orderedKeySet.addAll(keySet);
      for (Iterator<String> keyIterator = orderedKeySet.iterator(); keyIterator.hasNext();) {
        String keyValue = keyIterator.next();
        whereClause = StringUtils.replace(whereClause, keyValue, expressionMap.get(keyValue));
      }
    } else {
      whereClause = "";
    }

    getLogger().log(Level.INFO, "Exit");
    return whereClause;
  }

  private void deleteTableCols(Session session, Connection conn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols) throws Exception {
    getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());
    Iterator<BpltRmtTableColumn> colIter = cols.iterator();
    while (colIter.hasNext()) {
      BpltRmtTableColumn col = colIter.next();
      PreparedStatement st2 = conn.prepareStatement(constructAlterDeleteTableSQL(tab, col));
      st2.execute();
      st2.close();
    }
    conn.commit();
    getLogger().log(Level.FINE, "Exit");

  }

  /**
   * Create the PLT physical table if it does not already exist
   * 
   * @param conn
   * @param tab
   * @param versionNum
   * @param itemSyncRequired
   * @param cols
   * @param numberOfItems
   * @return the name of the table to load the remote data into
   * @throws Exception
   */
  private String retrievePhysicalTableName(Connection conn, BpltRmtTable tab, int versionNum, boolean itemSyncRequired, ArrayList<BpltRmtTableColumn> cols, int numberOfItems) throws Exception {
    PreparedStatement st2 = null;
    String fqName = tab.getPhysicalName();
    if (versionNum > 0) { // only do version logic if versionNum > 0
      fqName = fqName + "_" + versionNum;
      String existsSQL = "select table_name from all_tables where table_name = ?";
      if (DataAccessHelper.isSQLServer) {
        existsSQL = "select name from sysobjects where type='U' and name = ?";
      }
      PreparedStatement existsSt = conn.prepareStatement(existsSQL);
      existsSt.setString(1, fqName.toUpperCase());
      ResultSet existsRs = existsSt.executeQuery();
      if (!existsRs.next()) {
        String createSQL = constructCreateTableSQL(tab, cols, conn);
        createSQL = createSQL.replaceFirst(tab.getPhysicalName(), fqName);
        st2 = conn.prepareStatement(createSQL);
        st2.execute();
        st2.close();
        conn.commit();

        // also create tmp table
        String createTmpSQL = createSQL.replaceFirst(fqName, fqName + "_TMP");
        st2 = conn.prepareStatement(createTmpSQL);
        st2.execute();
        st2.close();
        conn.commit();
      }
      if (existsRs != null) {
        existsRs.close();
      }
      existsSt.close();
    }

    String countSQL = "SELECT count(*) from " + fqName;
    PreparedStatement countSt = conn.prepareStatement(countSQL);
    ResultSet countRs = countSt.executeQuery();
    if (countRs.next()) {
      int rowCount = countRs.getInt(1);
      countRs.close();
      countSt.close();
      if (rowCount > 0) {
        // If rows already exist in the table, no item sync is required and there are items,
        // then load remote data into TMP table
        if (!itemSyncRequired && numberOfItems > 0) {
          fqName = fqName + "_TMP";
        }
      }
    }
    return fqName;
  }

  /**
   * delete all rows from this PLT table before data is fetched from remote repository
   * 
   * @param tab
   * @throws Exception
   */
  private void cleanPltTmpTable(BpltRmtTable tab, int versionNum) throws Exception {
    getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

    String sql;
    String tableName = "";
    Connection conn = DataAccessHelper.getCurrentConnection();

    PreparedStatement st = null;
    try {
      // PLT name
      tableName = tab.getPhysicalName() + "_" + versionNum;

      sql = "Truncate table " + tableName;

      st = conn.prepareStatement(sql);
      st.execute();
      st.close();

    } catch (Exception e) {
      getLogger().log(Level.FINE, "EXCEPTION: " + e.getMessage());
    } finally {
      conn.commit();
      if (st != null) {
        try {
          st.close();
        } catch (Exception ex) {
        }
      }
    }

    getLogger().log(Level.FINE, "Exit - tab: " + tab.getName());
  }

  /**
   * Code to fill the table in the database with data from MS ACCESS tables
   * 
   * @param tab
   * @param cols
   * @throws Exception
   */
  private void fillTableFromDBTable(Connection con, Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, boolean itemSyncRequired, int versionNum, int numberOfItems, PrintWriter logFileWriter, String whereClause,
      ImportOptionsObj importOptions, BrmtDsn dsn) throws Exception {
    getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

    String sql;
    String tableName = "";
    Connection conn = DataAccessHelper.getCurrentConnection();
    Date dt;
    HashMap<String, String> errorList = new HashMap<String, String>();
    ResultSet rs = null;
    ResultSet prepRs = null;
    PreparedStatement st = null;
    PreparedStatement st1 = null;
    PreparedStatement st3 = null;
    PreparedStatement stmt = null;
    PreparedStatement prepSt1 = null;
    try {
      stmt = null;

      sql = "SELECT ";

      if (tab.getFqname().startsWith("EPIM_REP_")) {
        sql = sql + getColNames("LOCAL", cols);
        sql = sql + " from ";
        sql = sql.replaceFirst("SELECT ID,", "SELECT ");

      } else {
        sql = sql + getColNames("REMOTE", cols);
        sql = sql + " from ";
        sql = sql.replaceFirst("SELECT ID,", "SELECT ");
      }

      // pad query string with fully-qualified table name
      String modifiedFQname = "";
      if (tab.getMsaccessPrefix() != null && !tab.getMsaccessPrefix().equals("")) {
        modifiedFQname = formatFQName(tab.getMsaccessPrefix() + "\\" + tab.getFqname());
      } else {
        modifiedFQname = formatFQName(tab.getFqname());
      }

      sql = sql + modifiedFQname;

      // apply filter if necessary
      if (whereClause != null && whereClause.trim().length() > 0) {

        if ("Repository".equals(dsn.getDsnTypeCode())) {

          // translate filter query to meet epim expectations
          whereClause = translateWhereClause(tab, cols, whereClause);
        }
        sql = sql + " WHERE " + whereClause;

      }

      HashMap<String, String> priKeys = new HashMap<String, String>();
      try {
        DatabaseMetaData md = con.getMetaData();
        ResultSet rsMd = md.getPrimaryKeys(null, null, tab.getName());
        int i = 0;
        while (rsMd.next()) {
          if (i == 0) {
            sql = sql + " ORDER BY ";
          } else {
            sql = sql + ",";
          }
          String colName = rsMd.getString("COLUMN_NAME");
          priKeys.put("[" + colName + "]", colName);
          getLogger().log(Level.INFO, "column " + colName + " is primary key of " + modifiedFQname);
          sql = sql + " [" + colName + "]";
          i++;
        }
        rsMd.close();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "cannot get primary keys for " + modifiedFQname);
      }

      // query to get total item count for this sync job
      String countSql = "select count(*) from " + modifiedFQname;
      if (whereClause != null && whereClause.trim().length() > 0) {
        countSql = countSql + " WHERE " + whereClause;
      }

      prepSt1 = con.prepareStatement(countSql);
      prepRs = prepSt1.executeQuery();
      prepRs.next();
      long totalCount = prepRs.getInt(1);
      prepRs.close();
      prepSt1.close();
      con.commit();

      // update b_job_history with total number of rows and set STATUS = SYNC_JOB_READ_RMT_DATA
      // 1. update total_items
      // 2. update status
      prepSt1 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + totalCount + ", STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=" + jobId.intValue());
      prepSt1.execute();
      conn.commit();

      stmt = con.prepareStatement(sql);
      rs = stmt.executeQuery();

      tableName = retrievePhysicalTableName(conn, tab, versionNum, itemSyncRequired, cols, numberOfItems);
      // store remote view PLT name for later usage
      importOptions.setViewPltTableName(tableName);
      String deleteSQL = "DELETE FROM " + tableName;
      String insertSQL = "INSERT INTO " + tableName + " (" + getColNames("LOCAL", cols, false) + ") VALUES (?";

      Iterator<BpltRmtTableColumn> colIter = cols.iterator();
      while (colIter.hasNext()) {
        BpltRmtTableColumn column = colIter.next();
        if ((column.getDataType() != null) && (!column.getDataType().equals(""))) {
          String colName = column.getPhysicalName();
          colName = colName.replaceAll("\"", "");
          insertSQL += ",?";
        }
      }
      insertSQL = insertSQL + ")";

      st1 = conn.prepareStatement(deleteSQL);
      st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
      st1.execute();
      conn.commit();
      st1.close();

      boolean shouldScanHtmlControlChars = importOptions.getShouldScanHtmlControlChars();

      boolean shouldScanXmlInvalidChars = importOptions.getShouldScanXmlInvalidChars();

      HashMap<String, Long> colSizeHashMap = getActualColSize(tab, conn);
      boolean abort = JobsFacade.getInstance().checkAbortStatus(jobId);

      long numRows = 0;
      long rowsProcessed = 0;
      // get id and pk_value from pk columns
      HashMap<String, String> pkCols = getPkColumns(cols, jobId.intValue(), conn);
      HashMap<String, String> pkValues = new HashMap<String, String>();
      HashMap<Long, String> rowValues = new HashMap<Long, String>();
      // commit rmt data to plt every configured number of rows
      int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

      st = conn.prepareStatement(insertSQL);
      while (rs.next() && !abort) {
        numRows++;
        st.setLong(1, numRows + rowsProcessed);
        pkValues.clear();
        rowValues.clear();
        errorList.clear();

        // commit data after every numRowsPerCommit rows, also check for abort condition
        if (numRows == numRowsPerCommit) {
          rowsProcessed += numRows;
          numRows = 0;
          abort = JobsFacade.getInstance().checkAbortStatus(jobId);
          // update b_job_history with total number of rows processed so far
          st3.setLong(1, rowsProcessed);
          st3.setLong(2, jobId);
          st3.execute();
          conn.commit();
        }
        colIter = cols.iterator();
        int idx = 1;
        int colIndex;
        String pkNum = null;
        while (colIter.hasNext()) {
          BpltRmtTableColumn col = colIter.next();
          String colName = col.getPhysicalName();
          String colValue = "";
          colName = colName.replaceAll("\"", "");
          pkNum = pkCols.get(colName.substring(2));
          String dataType = col.getDataType();
          if ((dataType != null) && (!dataType.equals(""))) {
            idx++;
            try {
              colIndex = rs.findColumn(fixUpRmtIDName(col.getName().replaceAll("\\\"", "")));
            } catch (Exception e) {
              colIndex = rs.findColumn(fixUpRmtIDName(col.getPhysicalName().replaceAll("\\\"", "")));
            }

            if (col.getDataType().toUpperCase().indexOf("CHAR") >= 0) {
              String val;
              // handle properly date attributes present in the dsn
              if ((col.getRmtDataType().toUpperCase().indexOf("DATE") >= 0) || ((col.getRmtDataType().toUpperCase().indexOf("TIME") >= 0))) {
                val = getDateValue(rs, colIndex);
              } else {
                val = rs.getString(colIndex);
              }

              if (val == null) {
                val = "";
              }

              HashMap<Long, String> invalidChars = new HashMap<Long, String>();
              String val2 = EPIMUtility.scanForInvalidChars(val, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, invalidChars);
              if ((invalidChars != null) && (invalidChars.size() > 0)) {

                getLogger().log(Level.SEVERE, "Column " + col.getName() + " has invalid characters - they have been stripped.  oldValue[ " + val + "]  newValue[" + val2 + "]");

                String errMsg = constructInvalidCharMsg(0, invalidChars, priKeys, col.getName(), val);
                writeLog(logFileWriter, errMsg);
              }

              val = val2;
              if (pkNum != null) {
                pkValues.put(pkNum, val);
              }

              int thisColMaxLength = 4000;
              Long thisColMaxLengthLong = ((Long) colSizeHashMap.get(col.getName()));
              if (thisColMaxLengthLong != null) {
                thisColMaxLength = thisColMaxLengthLong.intValue();
              }

              getLogger().log(Level.FINE, "Column " + col.getName() + " max length: " + thisColMaxLength);

              if ((val != null) && (val.length() > thisColMaxLength)) {
                String originalValue = val;
                val = shortenStringValue(thisColMaxLength, val);
                getLogger().log(Level.FINE, "Column " + col.getName() + " is too long - will shorten purposely now to: " + val);

                String msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedAttrData", null);
                String logmsg = msg + idx + ", Attribute Name: " + col.getName();
                writeLog(logFileWriter, logmsg);

                errorList.put(colName, originalValue);
                if (val != null) {
                  colValue = val.trim();
                  st.setString(idx, val.trim());
                } else {
                  st.setString(idx, "");
                }

              } else if (val != null) {

                st.setString(idx, val.trim());
              } else {

                st.setString(idx, "");
              }
            } else if ((dataType.toUpperCase().indexOf("INT") >= 0) || (dataType.toUpperCase().indexOf("BIT") >= 0)) {
              int intVal = rs.getInt(colIndex);
              if (pkNum != null) {
                pkValues.put(pkNum, "" + intVal);
              }
              if (rs.wasNull()) {
                st.setNull(idx, Types.INTEGER);
              } else {
                colValue = "" + intVal;
                st.setInt(idx, intVal);
              }
            } else if (dataType.equalsIgnoreCase("real") || dataType.equalsIgnoreCase("double") || dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("number") || dataType.equalsIgnoreCase("float")) {
              double dblVal = rs.getDouble(colIndex);
              if (pkNum != null) {
                pkValues.put(pkNum, "" + dblVal);
              }
              if (rs.wasNull()) {
                st.setNull(idx, Types.DECIMAL);
              } else {
                colValue = "" + dblVal;
                st.setDouble(idx, dblVal);
              }
            } else if ((dataType.toUpperCase().indexOf("DATE") >= 0) || (dataType.toUpperCase().indexOf("TIME") >= 0)) {
              try {
                dt = rs.getTimestamp(colIndex);
                if (pkNum != null && dt != null) {
                  pkValues.put(pkNum, dt.toString() + "");
                }
                if (dt != null) {
                  Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

                  formatter.format(dt);
                  Timestamp sqlDate = new Timestamp(dt.getTime());
                  st.setTimestamp(idx, sqlDate);
                  colValue = sqlDate.toString();
                } else {
                  st.setDate(idx, null);
                }
              } catch (Exception e) {
                getLogger().log(Level.FINE, "ERROR loading value - try loading as String");
              }
            }
          }
          rowValues.put(col.getSequenceNum(), colValue);
        } // while (colIter.hasNext()) {

        getLogger().log(Level.FINE, "\n *********** INSERT = " + insertSQL);
        try {
          st.execute();
        } catch (SQLException e) {
          writeLog(logFileWriter, "EXCEPTION during PLT data load, Row #: " + numRows + " Error: " + e.getMessage());
          getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        if (errorList.size() > 0) {
          writeToBSqlError(jobId, errorList, pkValues, rowValues, null, logFileWriter, numRows);
        }
      }
      if (damMasterSourceDSN(dsn)) {
        deleteDamMasterSourceData(dsn, tableName, conn);
      }

    } catch (SQLException e) {
      getLogger().log(Level.FINE, "EXCEPTION: " + e.getMessage());
    } finally {
      conn.commit();
      con.commit();
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
        }
      }
      if (prepRs != null) {
        try {
          prepRs.close();
        } catch (Exception ex) {
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch (Exception ex) {
        }
      }
      if (st1 != null) {
        try {
          st1.close();
        } catch (Exception ex) {
        }
      }
      if (st3 != null) {
        try {
          st3.close();
        } catch (Exception ex) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
        }
      }
      if (prepSt1 != null) {
        try {
          prepSt1.close();
        } catch (Exception ex) {
        }
      }
    }

    getLogger().log(Level.FINE, "Exit");
  }

}
