package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.util.DateUtility;
import java.util.Date;

// These methods build SQL clauses that select rows older than a given expiration date for
// deletion or update, for the job, saved set, code set, import config, text search config,
// remote DSN, view and file definition tables.
public class JobsFacade extends BaseFacade
{

    /**
     * This fragment is identical to the job object set one. Both select rows by job_id for the
     * jobs the job delete removes, so they must run before it.
     */
    private static String constructDeleteMigrationObjSQLStatement(Date expirationDate) throws Exception
    {
        // Selects jobs whose status is null or one of 1, 2, -1, -2 ("- 1" is read by SQL as -1),
        // that have no b_job_history rows, and whose start time is null or at or before the
        // expiration. A job with a null start time is picked whatever its date.
        String theStmt = " WHERE job_id in (select bj.job_id from b_job bj where " +
                " (bj.STATUS IS NULL OR bj.STATUS IN (1,2,- 1,- 2)) " +
                "AND not exists (select * from b_job_history jh WHERE bj.job_id = jh.job_id)  AND " +
                "(bj.START_TIME IS NULL OR bj.START_TIME <= ";
        if (DataAccessHelper.isSQLServer)
        {
            // The style code from getInputTimestampFormatCode must match the text formatDateValue
            // produces, because CONVERT parses the same literal that the Oracle branch feeds to
            // to_date.
            theStmt += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            // The formatDateValue result is spliced in with no quotes added, so it must already be
            // a quoted literal whose text fits the 'DD-MON-YYYY HH24:MI:SS' mask. MON is read in
            // the session's date language.
            theStmt += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ",'DD-MON-YYYY HH24:MI:SS')";
        }
        // Closes the START_TIME group and the IN subquery. The opening string starts with a space,
        // so the caller can append it straight after a table name.
        theStmt += ")) ";

        return theStmt;
    }
    
    private static String constructDeleteJobObjSetSQLStatement(Date expirationDate) throws Exception
    {
        String theStmt = " WHERE job_id in (select bj.job_id from b_job bj where " +
                " (bj.STATUS IS NULL OR bj.STATUS IN (1,2,- 1,- 2)) " +
                "AND not exists (select * from b_job_history jh WHERE bj.job_id = jh.job_id)  AND " +
                "(bj.START_TIME IS NULL OR bj.START_TIME <= ";
        if (DataAccessHelper.isSQLServer)
        {
            theStmt += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            theStmt += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ",'DD-MON-YYYY HH24:MI:SS')";
        }
        theStmt += ")) ";

        return theStmt;
    }

    private static String constructDeleteJobObjSetEntrySQLStatement(Date expirationDate) throws Exception
    {
        // Entries are reached through b_job_object_set, so this must run before the object set
        // rows are deleted. The trailing ")))" closes the START_TIME group, the job subquery and
        // the object set subquery.
        String theStmt = " WHERE job_object_set_id in (select job_object_set_id from b_job_object_set jos where job_id in " +
                "(select bj.job_id from b_job bj where \t" +
                " (bj.STATUS IS NULL OR bj.STATUS IN (1,2,- 1,- 2)) " +
                "AND not exists (select * from b_job_history jh WHERE bj.job_id = jh.job_id)  AND " +
                "(bj.START_TIME IS NULL OR bj.START_TIME <= ";
        if (DataAccessHelper.isSQLServer)
        {
            theStmt += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            theStmt += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ",'DD-MON-YYYY HH24:MI:SS')";
        }
        theStmt += "))) ";

        return theStmt;
    }

    private static String constructDeleteJobSQLStatement(Date expirationDate) throws Exception
    {

        if (DataAccessHelper.isSQLServer)
        {

        }
        // Same predicate as the object set builders, but with no leading or trailing space, so the
        // caller must supply the separating whitespace.
        String theStmt = "WHERE job_id in (select bj.job_id from b_job bj where (bj.STATUS IS NULL OR bj.STATUS IN (" +
                "1,2,- 1,- 2)) " +
                "AND not exists (select * from b_job_history jh WHERE bj.job_id = jh.job_id) " +
                "  AND (bj.START_TIME IS NULL OR bj.START_TIME <=";
        if (DataAccessHelper.isSQLServer)
        {
            theStmt += " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            theStmt += " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ",'DD-MON-YYYY HH24:MI:SS')";
        }
        theStmt += "))";
        return theStmt;
    }

    private String constructDeleteSavedSetItemSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        if (DataAccessHelper.isSQLServer)
        {

        }
        // Each of the three OR branches carries its own CREATION_DATETIME bound. A saved set
        // therefore matches only if it is old enough and is also a sync-in temp set, a set made by
        // the promote proc, or flagged temporary. The unaliased subquery qualifies its columns
        // with the table name B_SAVED_SET.
        String theStmt = " WHERE saved_set_id in (select saved_set_id from b_saved_set where (B_SAVED_SET.NAME LIKE " +
                "N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND B_SAVED_SET.CREATION_DATETIME <= " + dateVal + ") OR " +
                " (B_SAVED_SET.DESCRIPTION = N'created by epim_promote_from_saved_set stored proc'" +
                " AND B_SAVED_SET.CREATION_DATETIME <= " + dateVal + ") " +
                " OR (B_SAVED_SET.TEMPORARY_IND=1  AND B_SAVED_SET.CREATION_DATETIME <= " + dateVal + "))";
        // Logged at fine level only, and the logged text includes the resolved date expression.
        getLogger().fine("constructDeleteSavedSetItemSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteSavedSetRepoSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        if (DataAccessHelper.isSQLServer)
        {

        }
        String theStmt = " WHERE saved_set_id in (select saved_set_id from b_saved_set where (B_SAVED_SET.NAME LIKE " +
                "N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND B_SAVED_SET.CREATION_DATETIME <= " + dateVal + ") OR " +
                " (B_SAVED_SET.DESCRIPTION = N'created by epim_promote_from_saved_set stored proc'" +
                " AND B_SAVED_SET.CREATION_DATETIME <= " + dateVal + ") " +
                " OR (B_SAVED_SET.TEMPORARY_IND=1  AND B_SAVED_SET.CREATION_DATETIME <= " + dateVal + "))";
        getLogger().fine("constructDeleteSavedSetRepoSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteSavedSetSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        // The column names are unqualified, so this fragment only fits a statement on b_saved_set
        // itself. The item and repo fragments select from these same rows and must run before it.
        String theStmt = " WHERE (NAME LIKE N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND CREATION_DATETIME <= " +
                dateVal + ") OR " +
                "(DESCRIPTION = N'created by epim_promote_from_saved_set stored proc' " +
                "AND CREATION_DATETIME  <= " + dateVal +
                ") " + " OR (TEMPORARY_IND=1  AND CREATION_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteSavedSetSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteCodeSetHistorySQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        // The comparison is inclusive. A row with a null MODIFICATION_DATETIME never matches,
        // because comparing null yields unknown.
        String theStmt = " WHERE (MODIFICATION_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteCodeSetHistorySQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteImportConfigSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        // Only import configs with TYPE_CODE 1 are selected. The column fragment repeats this test
        // through a join and must run before this one.
        String theStmt = " WHERE (TYPE_CODE = 1 and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteImportConfigSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteTextSearchConfigSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        String theStmt = " WHERE (TEMPORARY_IND = 1 and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteTextSearchConfigSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteRmtDsnSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        
        // The view and file definition fragments use the same DELETE_AFTER_SYNC_IND and
        // LAST_UPDATE_DATETIME test, each against its own table.
        String theStmt = " WHERE (DELETE_AFTER_SYNC_IND = 1 and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteRmtDsnSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteViewSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        String theStmt = " WHERE (DELETE_AFTER_SYNC_IND = 1 and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteViewSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteFileDefinitionSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        String theStmt = " WHERE (DELETE_AFTER_SYNC_IND = 1" +
                " and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteFileDefinitionSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructUpdateFileDefIDSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        // Run this before the file definition delete. The subquery reads the same
        // B_FILE_DEFINITION rows that delete removes, so if it ran afterwards it would match
        // nothing and the import configs would keep ids that no longer exist.
        String theStmt = " UPDATE B_IMPORT_CONFIG SET FILE_DEFINITION_ID=0 WHERE FILE_DEFINITION_ID IN " +
                "(select FILE_DEFINITION_ID from B_FILE_DEFINITION where DELETE_AFTER_SYNC_IND = 1" +
                " and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructUpdateFileDefIDSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructUpdateViewIDSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        // Same ordering rule as the file definition update: the view rows must still exist when
        // this runs. Here the reference is cleared to null, while the import config reference is
        // set to 0.
        String theStmt = " UPDATE B_JOB SET VIEW_ID=null" +
                " WHERE VIEW_ID IN (select VIEW_ID from B_VIEW where DELETE_AFTER_SYNC_IND = 1" +
                " and LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructUpdateViewIDSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteTextSearchConfigLevelSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        if (DataAccessHelper.isSQLServer)
        {

        }
        // Level rows are matched through their parent config using the same test as
        // constructDeleteTextSearchConfigSQLStatement, so this must run before that delete.
        String theStmt = " WHERE TEXT_SEARCH_CONFIG_ID in (select TEXT_SEARCH_CONFIG_ID from b_TEXT_SEARCH_config tsc where " +
                "tsc.temporary_ind = 1 and tsc.LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteTextSearchConfigLevelSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteTextSearchConfigAttrSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        if (DataAccessHelper.isSQLServer)
        {

        }
        // Same parent test and ordering rule as the level fragment.
        String theStmt = " WHERE TEXT_SEARCH_CONFIG_ID in (select TEXT_SEARCH_CONFIG_ID from b_TEXT_SEARCH_config tsc where " +
                "tsc.temporary_ind = 1 and tsc.LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteTextSearchConfigAttrSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeleteImportConfigColumnSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        if (DataAccessHelper.isSQLServer)
        {

        }
        // Columns are matched through the parent import config, so they can only be found while
        // that config row still exists.
        String theStmt = " WHERE IMPORT_CONFIG_DETAIL_ID in (select IMPORT_CONFIG_DETAIL_ID from b_import_config_detail icd, b_import_config ic " +
                "where icd.import_config_id=ic.import_config_id and ic.TYPE_CODE = 1 and ic.LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeleteImportConfigColumnSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }

    private String constructDeletePltRmtTableColumnSQLStatement(Date expirationDate) throws Exception
    {
        String dateVal = "";
        if (DataAccessHelper.isSQLServer)
        {
            dateVal = " CONVERT(datetime, " + BrepositoryItemHistory.formatDateValue(expirationDate) +
                    ", " + DateUtility.getInputTimestampFormatCode() + ")";
        }
        else
        {
            dateVal = " to_date(" + BrepositoryItemHistory.formatDateValue(expirationDate) + ",'DD-MON-YYYY HH24:MI:SS')";
        }
        if (DataAccessHelper.isSQLServer)
        {

        }
        // Tables are matched through b_rmt_dsn using the test from
        // constructDeleteRmtDsnSQLStatement, so this must run before the DSN rows are deleted.
        String theStmt = " WHERE plt_rmt_table_id in (select plt_rmt_table_id from b_plt_rmt_table prt, b_rmt_dsn rd " +
                         "where  prt.rmt_dsn_id=rd.rmt_dsn_id and rd.DELETE_AFTER_SYNC_IND = 1 and rd.LAST_UPDATE_DATETIME <= " + dateVal + ")";
        getLogger().fine("constructDeletePltRmtTableColumnSQLStatement:\r\n\t\t\t" + theStmt);
        return theStmt;
    }
}
