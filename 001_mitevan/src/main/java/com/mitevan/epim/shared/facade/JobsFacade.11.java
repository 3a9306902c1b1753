package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.util.DateUtility;
import java.util.Date;

// Private helpers of JobsFacade that build the SQL WHERE clauses used to purge expired
// synchronization, import, and view records, with the cutoff date formatted for either
// SQL Server or Oracle.
public class JobsFacade extends BaseFacade {

  /**
   *
   * Construct the WHERE clause to select the synchronization
   * datasources marked for 'delete after sync'.
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteProjectionSourceSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    // The dialect comes from the static DataAccessHelper.isSQLServer flag, read on each call.
    // Every builder in this class branches on it the same way, so another database type would need
    // a branch in each of them.
    if(DataAccessHelper.isSQLServer){
      // The formatted date is appended without quotes of its own, so formatDateValue must return a
      // complete quoted literal. Its layout must match the style code that
      // DateUtility.getInputTimestampFormatCode() passes to CONVERT.
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
            BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      // The Oracle mask is fixed here, so the same formatDateValue output must also parse as day,
      // abbreviated month name, four-digit year and 24-hour time. A change to the formatter's
      // layout breaks this branch only when the query runs.
      dateVal = new StringBuilder( " to_date(").append(
            BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // The clause begins with a space so the caller can append it directly after a table name. The
    // comparison is inclusive, so a source updated exactly at the cutoff is purged.
    String sql = (DataAccessHelper.isSQLServer ? "" : "") +
            " WHERE source_table_id in (" +
            "select plt_rmt_table_id from b_plt_rmt_table prt, b_rmt_dsn rd where "+
            " rd.rmt_dsn_id=prt.rmt_dsn_id and rd.DELETE_AFTER_SYNC_IND = 1 " +
            "and rd.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    // The full statement is written only at FINE level, so it is absent from logs at the default
    // levels.
    getLogger().fine(new StringBuilder("constructDeleteProjectionSourceSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

  /**
   *
   * Construct the WHERE clause to select the
   * import configuration details of import configurations with 'type_code=1'
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteImportConfigLinkSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ")
            .append(BrepositoryItemHistory.formatDateValue(expirationDate))
            .append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
            BrepositoryItemHistory.formatDateValue(expirationDate))
            .append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // Only details whose parent configuration has TYPE_CODE 1 qualify. The age test uses the
    // parent configuration's timestamp, not the detail's.
    String sql = (DataAccessHelper.isSQLServer ? "" : "") +
            " WHERE IMPORT_CONFIG_DETAIL_ID in (" +
            "select IMPORT_CONFIG_DETAIL_ID from b_import_config_detail icd, b_import_config ic where "+
            "icd.import_config_id=ic.import_config_id and ic.TYPE_CODE = 1 " +
            "and ic.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeleteImportConfigLinkSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

  /**
   *
   * Construct the WHERE clause to select the
   * import configurations with 'type_code=1'
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteImportConfigDetailSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
            BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
            BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    String sql = " WHERE import_config_id in (" +
            "select import_config_id from b_import_config ic where "+
            "ic.TYPE_CODE = 1 and ic.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeleteImportConfigDetailSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

  /**
   *
   * Construct the WHERE clause to select the synchronization views
   * marked for 'delete after sync'
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteViewColumnSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // Because of the join with b_view_column, a view is selected only while it still has column
    // rows. Views with none yield no ids here.
    String sql = " WHERE view_id in (" +
            "select v.view_id from b_view v, b_view_column vc where " +
            "v.view_id=vc.view_id and v.DELETE_AFTER_SYNC_IND = 1 " +
            "and v.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeleteViewColumnSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

  /**
   *
   * Construct the WHERE clause to select the synchronization views
   * marked for 'delete after sync'
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteSyncOptionAttrSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // Because of the join, only views that still have B_SYNC_OPTION_ATTR rows are selected.
    String sql = " WHERE view_id in (" +
            "select v.view_id from b_view v, B_SYNC_OPTION_ATTR soa where " +
            "v.view_id=soa.view_id and v.DELETE_AFTER_SYNC_IND = 1 " +
            "and v.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeleteSyncOptionAttrSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

  /**
   *
   * Construct the WHERE clause to select the synchronization views
   * marked for 'delete after sync'
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteViewProjSourceSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // Because of the join, only views that still have B_PROJECTION_SOURCE rows are selected.
    String sql = " WHERE view_id in (" +
            "select v.view_id from b_view v, B_PROJECTION_SOURCE ps where " +
            "v.view_id=ps.view_id and v.DELETE_AFTER_SYNC_IND = 1 " +
            "and v.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeleteViewProjSourceSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }


    /**
   *
   * Construct the WHERE clause to select the
   * synchronization datasources marked for 'delete after sync'.
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeletePltRmtTableSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // The subquery uses B_RMT_DSN without an alias, so its columns are qualified with the full
    // table name.
    String sql = " WHERE rmt_dsn_id in (" +
            "select rmt_dsn_id from b_rmt_dsn where " +
            "B_RMT_DSN.DELETE_AFTER_SYNC_IND = 1 " +
            "and B_RMT_DSN.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeletePltRmtTableSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

    /**
   *
   * Construct the WHERE clause to select the file definitions
   * marked for 'delete after sync'
   *  @param expirationDate The 'LAST_UPDATE_DATETIME' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private String constructDeleteFileLayoutMappingSQLStatement(Date expirationDate) throws Exception {

    String dateVal = "";

    if(DataAccessHelper.isSQLServer){
      dateVal = new StringBuilder( " CONVERT(datetime, ").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
    } else {
      dateVal = new StringBuilder( " to_date(").append(
              BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
    }

    // Because of the join, only file definitions that still have layout mapping rows are selected.
    String sql = " WHERE FILE_DEFINITION_ID in (" +
            "select fd.FILE_DEFINITION_ID from B_FILE_DEFINITION fd, B_FILE_LAYOUT_MAPPING flm  where " +
            "fd.file_definition_id=flm.file_definition_id and fd.DELETE_AFTER_SYNC_IND = 1 " +
            "and fd.LAST_UPDATE_DATETIME <= " + dateVal + ")";

    getLogger().fine(new StringBuilder("constructDeleteFileLayoutMappingSQLStatement:\r\n\t\t\t")
            .append(sql).toString());
    return sql;
  }

  /**
   * A helper method to construct the WHERE clause
   * to determine which records to use to purge the table based
   * on a date
   *  @param expirationDate The 'ENTRY_TIMESTAMP' must be on or before this date to be purged.
   * @return An expiration date clause sql statement.
   */
  private static String constructDeleteSyncInResultSQLStatement(Date expirationDate) throws Exception {
    // Unlike the other builders, this one tests the purged table's own ENTRY_TIMESTAMP rather than
    // a parent's LAST_UPDATE_DATETIME. It also does not log the SQL it builds.
    String sql = " WHERE ENTRY_TIMESTAMP <= ";

	  if(DataAccessHelper.isSQLServer){
	      sql += new StringBuilder( " CONVERT(datetime, ").append(
                  BrepositoryItemHistory.formatDateValue(expirationDate)).append(", ").append( DateUtility.getInputTimestampFormatCode() ).append(")").toString();
	  }
        else{
          sql += new StringBuilder( " to_date(").append(
                  BrepositoryItemHistory.formatDateValue(expirationDate)).append(",'DD-MON-YYYY HH24:MI:SS')").toString();
	  }

    return sql;
  }
  /**
   * A helper method to construct the WHERE clause
   * to select batch item state records whose job no longer exists.
   *
   */
  private static String constructDeleteBatchItemStateSQLStatement() throws Exception {

    // The subquery is correlated through the bare name B_BATCH_ITEM_STATE, so the outer DELETE
    // must name that table without an alias. Rows with a null job_id also match, because an
    // equality test against null is never true.
    String sql = " WHERE NOT EXISTS (SELECT job_id FROM b_job WHERE " +
                 "B_BATCH_ITEM_STATE.job_ID = b_job.job_ID) ";
    return sql;
  }


  /**
   * A helper method to construct the WHERE clause
   * to select batch state records whose job no longer exists.
   */
  private static String constructDeleteBatchStateSQLStatement() throws Exception {

    // Correlated through the bare name B_BATCH_STATE, so the outer DELETE must target that table
    // unaliased. Rows with a null job_id are also selected.
    String sql = " WHERE NOT EXISTS (SELECT job_id FROM b_job WHERE " +
                 "B_BATCH_STATE.job_ID = b_job.job_ID) ";
    return sql;
  }
}
