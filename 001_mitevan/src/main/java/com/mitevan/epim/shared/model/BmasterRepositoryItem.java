package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Value object for B_MASTER_REPOSITORY_ITEM: entity and column name constants, the backing
 * fields for each column, and the SQL statement strings used for inserts.
 */
public class BmasterRepositoryItem extends BaseValueObject implements Serializable
{
    public static final String ENTITY_NAME = "BmasterRepositoryItem";
    /**
     * Table name concatenated into every insert statement below. These are compile-time constant
     * strings, so Java inlines them into any class that references them, and a change here takes
     * effect there only after those classes are recompiled too.
     */
    public static final String SQL_ENTITY_NAME = "B_MASTER_REPOSITORY_ITEM";

    //column PK
    public static final String ATTRIBUTE_itemId = "itemId";
    public static final String SQL_ATTRIBUTE_itemId = "ITEM_ID";

    /**
     * Must name the same property as ATTRIBUTE_itemId, and SQL_PRIMARY_KEY_COLUMN the same column
     * as SQL_ATTRIBUTE_itemId. The recreate statements use SQL_PRIMARY_KEY_COLUMN, while entry 0
     * of SQL_INSERT_LIST uses SQL_ATTRIBUTE_itemId for the same column. If the two pairs diverge,
     * those statements target different columns.
     */
    public static final String PRIMARY_KEY_COLUMN = "itemId";
    public static final String SQL_PRIMARY_KEY_COLUMN = "ITEM_ID";
       
    /**
     * Boxed Long, so it can stay null until a key exists. The generated-key inserts leave ITEM_ID
     * out, and only the recreate statements and entry 0 of SQL_INSERT_LIST bind it.
     */
    private Long itemId;

    public static final String ATTRIBUTE_repositoryId = "repositoryId";
    public static final String SQL_ATTRIBUTE_repositoryId = "REPOSITORY_ID";
    private Long repositoryId;

    public static final String ATTRIBUTE_pltItemId = "pltItemId";
    public static final String SQL_ATTRIBUTE_pltItemId = "PLT_ITEM_ID";
    private Long pltItemId;

    public static final String ATTRIBUTE_stagingItemId = "stagingItemId";
    public static final String SQL_ATTRIBUTE_stagingItemId = "STAGING_ITEM_ID";
    private Long stagingItemId;

    public static final String ATTRIBUTE_hasErrorInd = "hasErrorInd";
    public static final String SQL_ATTRIBUTE_hasErrorInd = "HAS_ERROR_IND";
    private Long hasErrorInd;

    public static final String ATTRIBUTE_syncAction = "syncAction";
    public static final String SQL_ATTRIBUTE_syncAction = "SYNC_ACTION";
    private Long syncAction;

    public static final String ATTRIBUTE_syncActionDelete = "syncActionDelete";
    public static final String SQL_ATTRIBUTE_syncActionDelete = "SYNC_ACTION_DELETE";
    private Long syncActionDelete;

    public static final String ATTRIBUTE_isDuplicate = "isDuplicate";
    public static final String SQL_ATTRIBUTE_isDuplicate = "IS_DUPLICATE";
    private Long isDuplicate;

    public static final String ATTRIBUTE_recordState = "recordState";
    public static final String SQL_ATTRIBUTE_recordState = "RECORD_STATE";
    private Long recordState;

    public static final String ATTRIBUTE_productionState = "productionState";
    public static final String SQL_ATTRIBUTE_productionState = "PRODUCTION_STATE";
    private Long productionState;

    public static final String ATTRIBUTE_workflowState = "workflowState";
    public static final String SQL_ATTRIBUTE_workflowState = "WORKFLOW_STATE";
    private Long workflowState;

    public static final String ATTRIBUTE_messageId = "messageId";
    public static final String SQL_ATTRIBUTE_messageId = "MESSAGE_ID";
    /**
     * String-typed columns are bound as text. ATTR_DATA, declared below, is the value that the XML
     * and no-attribute-data insert variants handle differently.
     */
    private String messageId;

    public static final String ATTRIBUTE_transactionId = "transactionId";
    public static final String SQL_ATTRIBUTE_transactionId = "TRANSACTION_ID";
    private String transactionId;

    public static final String ATTRIBUTE_attrData = "attrData";
    public static final String SQL_ATTRIBUTE_attrData = "ATTR_DATA";
    private String attrData;

    public static final String ATTRIBUTE_stateUpdateTime = "stateUpdateTime";
    public static final String SQL_ATTRIBUTE_stateUpdateTime = "STATE_UPDATE_TIME";
    private java.sql.Timestamp stateUpdateTime;

    public static final String ATTRIBUTE_stateUpdateMsg = "stateUpdateMsg";
    public static final String SQL_ATTRIBUTE_stateUpdateMsg = "STATE_UPDATE_MSG";
    private String stateUpdateMsg;

    public static final String ATTRIBUTE_reclock = "reclock";
    /**
     * This pair breaks the camelCase-to-underscore pattern of the other columns (reclock versus
     * REC_LOCK), so SQL names cannot be produced mechanically from property names. No insert
     * statement in this class includes REC_LOCK, so new rows get that column's default.
     */
    public static final String SQL_ATTRIBUTE_reclock = "REC_LOCK";
    private Long reclock;

    public static final String ATTRIBUTE_pkCol1 = "pkCol1";
    public static final String SQL_ATTRIBUTE_pkCol1 = "PK_COL_1";
    private String pkCol1;

    public static final String ATTRIBUTE_pkCol2 = "pkCol2";
    public static final String SQL_ATTRIBUTE_pkCol2 = "PK_COL_2";
    private String pkCol2;

    public static final String ATTRIBUTE_pkCol3 = "pkCol3";
    public static final String SQL_ATTRIBUTE_pkCol3 = "PK_COL_3";
    private String pkCol3;

    public static final String ATTRIBUTE_pkCol4 = "pkCol4";
    public static final String SQL_ATTRIBUTE_pkCol4 = "PK_COL_4";
    private String pkCol4;

    public static final String ATTRIBUTE_pkCol5 = "pkCol5";
    public static final String SQL_ATTRIBUTE_pkCol5 = "PK_COL_5";
    private String pkCol5;

    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    public static final String SQL_ATTRIBUTE_creationDatetime = "CREATION_DATETIME";
    private java.sql.Timestamp creationDatetime;

    public static final String ATTRIBUTE_createdBy = "createdBy";
    public static final String SQL_ATTRIBUTE_createdBy = "CREATED_BY";
    private Long createdBy;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    public static final String SQL_ATTRIBUTE_lastUpdateDatetime = "LAST_UPDATE_DATETIME";
    private java.sql.Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    public static final String SQL_ATTRIBUTE_lastUpdateBy = "LAST_UPDATE_BY";
    private Long lastUpdateBy;

    public static final String ATTRIBUTE_modifyAction = "modifyAction";
    public static final String SQL_ATTRIBUTE_modifyAction = "MODIFY_ACTION";
    private String modifyAction;

    public static final String ATTRIBUTE_attrLastUpdateDatetime = "attrLastUpdateDatetime";
    public static final String SQL_ATTRIBUTE_attrLastUpdateDatetime = "ATTR_LAST_UPDATE_DATETIME";
    private java.sql.Timestamp attrLastUpdateDatetime;

    public static final String ATTRIBUTE_attrLastUpdateBy = "attrLastUpdateBy";
    public static final String SQL_ATTRIBUTE_attrLastUpdateBy = "ATTR_LAST_UPDATE_BY";
    private Long attrLastUpdateBy;

    public static final String ATTRIBUTE_externalSessionInfo = "externalSessionInfo";
    public static final String SQL_ATTRIBUTE_externalSessionInfo = "EXTERNAL_SESSION_INFO";
    private String externalSessionInfo;

    public static final String ATTRIBUTE_globalInd = "globalInd";
    public static final String SQL_ATTRIBUTE_globalInd = "GLOBAL_IND";
    private Long globalInd;

    public static final String ATTRIBUTE_overallErrorInd = "overallErrorInd";
    public static final String SQL_ATTRIBUTE_overallErrorInd = "OVERALL_ERROR_IND";
    private Long overallErrorInd;

    public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";
    public static final String SQL_ATTRIBUTE_validationLevelInd = "VALIDATION_LEVEL_IND";
    private Long validationLevelInd;

    public static final String ATTRIBUTE_hasErrorInd1 = "hasErrorInd1";
    public static final String SQL_ATTRIBUTE_hasErrorInd1 = "HAS_ERROR_IND_1";
    private Long hasErrorInd1;

    public static final String ATTRIBUTE_hasErrorInd2 = "hasErrorInd2";
    public static final String SQL_ATTRIBUTE_hasErrorInd2 = "HAS_ERROR_IND_2";
    private Long hasErrorInd2;

    public static final String ATTRIBUTE_hasErrorInd3 = "hasErrorInd3";
    public static final String SQL_ATTRIBUTE_hasErrorInd3 = "HAS_ERROR_IND_3";
    private Long hasErrorInd3;

    public static final String ATTRIBUTE_hasErrorInd4 = "hasErrorInd4";
    public static final String SQL_ATTRIBUTE_hasErrorInd4 = "HAS_ERROR_IND_4";
    private Long hasErrorInd4;

    public static final String ATTRIBUTE_hasErrorInd5 = "hasErrorInd5";
    public static final String SQL_ATTRIBUTE_hasErrorInd5 = "HAS_ERROR_IND_5";
    private Long hasErrorInd5;

    public static final String ATTRIBUTE_securityContextValue = "securityContextValue";
    public static final String SQL_ATTRIBUTE_securityContextValue = "SECURITY_CONTEXT_VALUE";
    private Long securityContextValue;

    public static final String ATTRIBUTE_mergedIntoItemId = "mergedIntoItemId";
    public static final String SQL_ATTRIBUTE_mergedIntoItemId = "MERGED_INTO_ITEM_ID";
    private Long mergedIntoItemId;



    /**
     * SQL Server batch that writes an explicit value into the identity column ITEM_ID, so a row
     * can be recreated under an earlier key. SET IDENTITY_INSERT can be ON for only one table per
     * session, and the closing OFF returns the table to generated keys for later inserts on the
     * same connection. The 39 placeholders bind by position to this column list, whose order
     * differs from the field order: ATTR_DATA follows PK_COL_5, and ATTR_LAST_UPDATE_BY comes
     * before ATTR_LAST_UPDATE_DATETIME. Values must be bound in this order, not in field order.
     */
    private static final String SQL_INSERT_RECREATE = "SET IDENTITY_INSERT " + SQL_ENTITY_NAME +
            " ON; " +
            "INSERT INTO " + SQL_ENTITY_NAME + " (" +
            SQL_PRIMARY_KEY_COLUMN +
            "," + SQL_ATTRIBUTE_repositoryId +
            ", " + SQL_ATTRIBUTE_hasErrorInd +
            ", " + SQL_ATTRIBUTE_syncAction +
            ", " + SQL_ATTRIBUTE_syncActionDelete +
            ", " + SQL_ATTRIBUTE_isDuplicate +
            ", " + SQL_ATTRIBUTE_recordState +
            ", " + SQL_ATTRIBUTE_productionState +
            ", " + SQL_ATTRIBUTE_workflowState +
            ", " + SQL_ATTRIBUTE_messageId +
            ", " + SQL_ATTRIBUTE_transactionId +
            ", " + SQL_ATTRIBUTE_stateUpdateTime +
            ", " + SQL_ATTRIBUTE_stateUpdateMsg +
            ", " + SQL_ATTRIBUTE_pkCol1 +
            ", " + SQL_ATTRIBUTE_pkCol2 +
            ", " + SQL_ATTRIBUTE_pkCol3 +
            ", " + SQL_ATTRIBUTE_pkCol4 +
            ", " + SQL_ATTRIBUTE_pkCol5 +
            ", " + SQL_ATTRIBUTE_attrData +
            ", " + SQL_ATTRIBUTE_creationDatetime +
            ", " + SQL_ATTRIBUTE_createdBy +
            ", " + SQL_ATTRIBUTE_lastUpdateDatetime +
            ", " + SQL_ATTRIBUTE_lastUpdateBy +
            "," + SQL_ATTRIBUTE_modifyAction +
            ", " + SQL_ATTRIBUTE_attrLastUpdateBy +
            ", " + SQL_ATTRIBUTE_attrLastUpdateDatetime +
            ", " + SQL_ATTRIBUTE_externalSessionInfo +
            ", " + SQL_ATTRIBUTE_pltItemId +
            ", " + SQL_ATTRIBUTE_stagingItemId +
            ", " + SQL_ATTRIBUTE_globalInd +
            ", " + SQL_ATTRIBUTE_validationLevelInd +
            ", " + SQL_ATTRIBUTE_overallErrorInd +
            ", " + SQL_ATTRIBUTE_hasErrorInd1 +
            ", " + SQL_ATTRIBUTE_hasErrorInd2 +
            ", " + SQL_ATTRIBUTE_hasErrorInd3 +
            ", " + SQL_ATTRIBUTE_hasErrorInd4 +
            ", " + SQL_ATTRIBUTE_hasErrorInd5 +
            ", " + SQL_ATTRIBUTE_securityContextValue +
            ", " + SQL_ATTRIBUTE_mergedIntoItemId + " ) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);" +
            "SET IDENTITY_INSERT " + SQL_ENTITY_NAME + " OFF; ";



    /**
     * Entries 0 and 1 are the same identity-insert batch. Entry 2 is a plain INSERT that writes
     * ITEM_ID directly, without the IDENTITY_INSERT switches, using the same 39 positional
     * parameters. In all three, ATTR_DATA is bound through a plain placeholder with no XMLType
     * wrapper, unlike entry 0 of SQL_INSERT_LIST.
     */
    private static final String []SQL_INSERT_RECREATE_LIST =
    {
//@FormatterTagBegin@
        SQL_INSERT_RECREATE,
        SQL_INSERT_RECREATE,
        "INSERT INTO " + SQL_ENTITY_NAME + " (" +
        SQL_PRIMARY_KEY_COLUMN +
        "," + SQL_ATTRIBUTE_repositoryId +
        ", " + SQL_ATTRIBUTE_hasErrorInd +
        ", " + SQL_ATTRIBUTE_syncAction +
        ", " + SQL_ATTRIBUTE_syncActionDelete +
        ", " + SQL_ATTRIBUTE_isDuplicate +
        ", " + SQL_ATTRIBUTE_recordState +
        ", " + SQL_ATTRIBUTE_productionState +
        ", " + SQL_ATTRIBUTE_workflowState +
        ", " + SQL_ATTRIBUTE_messageId +
        ", " + SQL_ATTRIBUTE_transactionId +
        ", " + SQL_ATTRIBUTE_stateUpdateTime +
        ", " + SQL_ATTRIBUTE_stateUpdateMsg +
        ", " + SQL_ATTRIBUTE_pkCol1 +
        ", " + SQL_ATTRIBUTE_pkCol2 +
        ", " + SQL_ATTRIBUTE_pkCol3 +
        ", " + SQL_ATTRIBUTE_pkCol4 +
        ", " + SQL_ATTRIBUTE_pkCol5 +
        ", " + SQL_ATTRIBUTE_attrData +
        ", " + SQL_ATTRIBUTE_creationDatetime +
        ", " + SQL_ATTRIBUTE_createdBy +
        ", " + SQL_ATTRIBUTE_lastUpdateDatetime +
        ", " + SQL_ATTRIBUTE_lastUpdateBy +
        "," + SQL_ATTRIBUTE_modifyAction +
        ", " + SQL_ATTRIBUTE_attrLastUpdateBy +
        ", " + SQL_ATTRIBUTE_attrLastUpdateDatetime +
        ", " + SQL_ATTRIBUTE_externalSessionInfo +
        ", " + SQL_ATTRIBUTE_pltItemId +
        ", " + SQL_ATTRIBUTE_stagingItemId +
        ", " + SQL_ATTRIBUTE_globalInd +
        ", " + SQL_ATTRIBUTE_validationLevelInd +
        ", " + SQL_ATTRIBUTE_overallErrorInd +
        ", " + SQL_ATTRIBUTE_hasErrorInd1 +
        ", " + SQL_ATTRIBUTE_hasErrorInd2 +
        ", " + SQL_ATTRIBUTE_hasErrorInd3 +
        ", " + SQL_ATTRIBUTE_hasErrorInd4 +
        ", " + SQL_ATTRIBUTE_hasErrorInd5 +
        ", " + SQL_ATTRIBUTE_securityContextValue +
        ", " + SQL_ATTRIBUTE_mergedIntoItemId + " ) " +
        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
//@FormatterTagEnd@
        };


    /**
     * Three insert forms, each in a different SQL syntax. Entry 0 lists ITEM_ID among its columns,
     * so the key is bound as a parameter rather than generated. Its single XMLType(?) placeholder
     * turns the bound string into an XML value. Because placeholders are positional, adding,
     * removing or moving a column in this list changes which value that placeholder wraps. Entry 1
     * begins with set nocount on so the driver's first result is the scope_identity() row, not an
     * update count. scope_identity() returns only the identity created in this statement's scope,
     * never one created by a trigger. Entry 2 reads the new key back with RETURNING under the
     * alias itemId, which matches ATTRIBUTE_itemId. Entries 1 and 2 leave out ITEM_ID and take 38
     * parameters.
     */
    private static final String []SQL_INSERT_LIST =
    {
//@FormatterTagBegin@
		"INSERT INTO " + SQL_ENTITY_NAME + " (" + 
		SQL_ATTRIBUTE_repositoryId + 
		", " + SQL_ATTRIBUTE_hasErrorInd + 
		", " + SQL_ATTRIBUTE_syncAction + 
		", " + SQL_ATTRIBUTE_syncActionDelete + 
		", " + SQL_ATTRIBUTE_isDuplicate + 
		", " + SQL_ATTRIBUTE_recordState + 
		", " + SQL_ATTRIBUTE_productionState + 
		", " + SQL_ATTRIBUTE_workflowState + 
		", " + SQL_ATTRIBUTE_messageId + 
		", " + SQL_ATTRIBUTE_transactionId + 
		", " + SQL_ATTRIBUTE_stateUpdateTime + 
		", " + SQL_ATTRIBUTE_stateUpdateMsg + 
		", " + SQL_ATTRIBUTE_pkCol1 + 
		", " + SQL_ATTRIBUTE_pkCol2 + 
		", " + SQL_ATTRIBUTE_pkCol3 + 
		", " + SQL_ATTRIBUTE_pkCol4 + 
		", " + SQL_ATTRIBUTE_pkCol5 + 
		", " + SQL_ATTRIBUTE_attrData + 
		", " + SQL_ATTRIBUTE_itemId + 
		", " + SQL_ATTRIBUTE_creationDatetime + 
		", " + SQL_ATTRIBUTE_createdBy + 
		", " + SQL_ATTRIBUTE_lastUpdateDatetime + 
		", " + SQL_ATTRIBUTE_lastUpdateBy + 
		", " + SQL_ATTRIBUTE_modifyAction + 
		", " + SQL_ATTRIBUTE_attrLastUpdateBy + 
		", " + SQL_ATTRIBUTE_attrLastUpdateDatetime + 
		", " + SQL_ATTRIBUTE_externalSessionInfo + 
		", " + SQL_ATTRIBUTE_pltItemId + 
		", " + SQL_ATTRIBUTE_stagingItemId + 
		", " + SQL_ATTRIBUTE_globalInd + 
		", " + SQL_ATTRIBUTE_validationLevelInd + 
		", " + SQL_ATTRIBUTE_overallErrorInd + 
		", " + SQL_ATTRIBUTE_hasErrorInd1 + 
		", " + SQL_ATTRIBUTE_hasErrorInd2 + 
		", " + SQL_ATTRIBUTE_hasErrorInd3 + 
		", " + SQL_ATTRIBUTE_hasErrorInd4 + 
		", " + SQL_ATTRIBUTE_hasErrorInd5 + 
		", " + SQL_ATTRIBUTE_securityContextValue + 
		", " + SQL_ATTRIBUTE_mergedIntoItemId + ") " +
		"VALUES (" + 
		"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,XMLType(?),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
		
		"set nocount on;" +
		"INSERT INTO " + SQL_ENTITY_NAME + " (" + 
		SQL_ATTRIBUTE_repositoryId + 
		", " + SQL_ATTRIBUTE_hasErrorInd + 
		", " + SQL_ATTRIBUTE_syncAction + 
		", " + SQL_ATTRIBUTE_syncActionDelete + 
		", " + SQL_ATTRIBUTE_isDuplicate + 
		", " + SQL_ATTRIBUTE_recordState + 
		", " + SQL_ATTRIBUTE_productionState + 
		", " + SQL_ATTRIBUTE_workflowState + 
		", " + SQL_ATTRIBUTE_messageId + 
		", " + SQL_ATTRIBUTE_transactionId + 
		", " + SQL_ATTRIBUTE_stateUpdateTime + 
		", " + SQL_ATTRIBUTE_stateUpdateMsg + 
		", " + SQL_ATTRIBUTE_pkCol1 + 
		", " + SQL_ATTRIBUTE_pkCol2 + 
		", " + SQL_ATTRIBUTE_pkCol3 + 
		", " + SQL_ATTRIBUTE_pkCol4 + 
		", " + SQL_ATTRIBUTE_pkCol5 + 
		", " + SQL_ATTRIBUTE_attrData + 
		", " + SQL_ATTRIBUTE_creationDatetime + 
		", " + SQL_ATTRIBUTE_createdBy + 
		", " + SQL_ATTRIBUTE_lastUpdateDatetime + 
		", " + SQL_ATTRIBUTE_lastUpdateBy + 
		", " + SQL_ATTRIBUTE_modifyAction + 
		", " + SQL_ATTRIBUTE_attrLastUpdateBy + 
		", " + SQL_ATTRIBUTE_attrLastUpdateDatetime + 
		", " + SQL_ATTRIBUTE_externalSessionInfo + 
		", " + SQL_ATTRIBUTE_pltItemId + 
		", " + SQL_ATTRIBUTE_stagingItemId + 
		", " + SQL_ATTRIBUTE_globalInd + 
		", " + SQL_ATTRIBUTE_validationLevelInd + 
		", " + SQL_ATTRIBUTE_overallErrorInd + 
		", " + SQL_ATTRIBUTE_hasErrorInd1 + 
		", " + SQL_ATTRIBUTE_hasErrorInd2 + 
		", " + SQL_ATTRIBUTE_hasErrorInd3 + 
		", " + SQL_ATTRIBUTE_hasErrorInd4 + 
		", " + SQL_ATTRIBUTE_hasErrorInd5 + 
		", " + SQL_ATTRIBUTE_securityContextValue + 
		", " + SQL_ATTRIBUTE_mergedIntoItemId + ") " +
		"VALUES (" + 
		"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); " +
		"select scope_identity() ",

		"INSERT INTO " + SQL_ENTITY_NAME + " (" + 
		SQL_ATTRIBUTE_repositoryId + 
		", " + SQL_ATTRIBUTE_hasErrorInd + 
		", " + SQL_ATTRIBUTE_syncAction + 
		", " + SQL_ATTRIBUTE_syncActionDelete + 
		", " + SQL_ATTRIBUTE_isDuplicate + 
		", " + SQL_ATTRIBUTE_recordState + 
		", " + SQL_ATTRIBUTE_productionState + 
		", " + SQL_ATTRIBUTE_workflowState + 
		", " + SQL_ATTRIBUTE_messageId + 
		", " + SQL_ATTRIBUTE_transactionId + 
		", " + SQL_ATTRIBUTE_stateUpdateTime + 
		", " + SQL_ATTRIBUTE_stateUpdateMsg + 
		", " + SQL_ATTRIBUTE_pkCol1 + 
		", " + SQL_ATTRIBUTE_pkCol2 + 
		", " + SQL_ATTRIBUTE_pkCol3 + 
		", " + SQL_ATTRIBUTE_pkCol4 + 
		", " + SQL_ATTRIBUTE_pkCol5 + 
		", " + SQL_ATTRIBUTE_attrData + 
		", " + SQL_ATTRIBUTE_creationDatetime + 
		", " + SQL_ATTRIBUTE_createdBy + 
		", " + SQL_ATTRIBUTE_lastUpdateDatetime + 
		", " + SQL_ATTRIBUTE_lastUpdateBy + 
		", " + SQL_ATTRIBUTE_modifyAction + 
		", " + SQL_ATTRIBUTE_attrLastUpdateBy + 
		", " + SQL_ATTRIBUTE_attrLastUpdateDatetime + 
		", " + SQL_ATTRIBUTE_externalSessionInfo + 
		", " + SQL_ATTRIBUTE_pltItemId + 
		", " + SQL_ATTRIBUTE_stagingItemId + 
		", " + SQL_ATTRIBUTE_globalInd + 
		", " + SQL_ATTRIBUTE_validationLevelInd + 
		", " + SQL_ATTRIBUTE_overallErrorInd + 
		", " + SQL_ATTRIBUTE_hasErrorInd1 + 
		", " + SQL_ATTRIBUTE_hasErrorInd2 + 
		", " + SQL_ATTRIBUTE_hasErrorInd3 + 
		", " + SQL_ATTRIBUTE_hasErrorInd4 + 
		", " + SQL_ATTRIBUTE_hasErrorInd5 + 
		", " + SQL_ATTRIBUTE_securityContextValue + 
		", " + SQL_ATTRIBUTE_mergedIntoItemId + ") " +
		"VALUES (" + 
		"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
		"RETURNING " + SQL_ENTITY_NAME + "." + SQL_ATTRIBUTE_itemId + " as " + ATTRIBUTE_itemId,

//@FormatterTagEnd@
    };
    
    /**
     * Same statement as entry 1 of SQL_INSERT_LIST but without ATTR_DATA, so it takes 37
     * parameters. The omitted column receives its database default, or NULL if it has none. The
     * key is read back through scope_identity() after set nocount on, for the same reason as in
     * that entry.
     */
    private static final String SQL_INSERT_NO_ATTR_DATA =
//@FormatterTagBegin@
    	"set nocount on;" +
    	"INSERT INTO " + SQL_ENTITY_NAME + " (" + 
    	SQL_ATTRIBUTE_repositoryId + 
    	", " + SQL_ATTRIBUTE_hasErrorInd + 
    	", " + SQL_ATTRIBUTE_syncAction + 
    	", " + SQL_ATTRIBUTE_syncActionDelete + 
    	", " + SQL_ATTRIBUTE_isDuplicate + 
    	", " + SQL_ATTRIBUTE_recordState + 
    	", " + SQL_ATTRIBUTE_productionState + 
    	", " + SQL_ATTRIBUTE_workflowState + 
    	", " + SQL_ATTRIBUTE_messageId + 
    	", " + SQL_ATTRIBUTE_transactionId + 
    	", " + SQL_ATTRIBUTE_stateUpdateTime + 
    	", " + SQL_ATTRIBUTE_stateUpdateMsg + 
    	", " + SQL_ATTRIBUTE_pkCol1 + 
    	", " + SQL_ATTRIBUTE_pkCol2 + 
    	", " + SQL_ATTRIBUTE_pkCol3 + 
    	", " + SQL_ATTRIBUTE_pkCol4 + 
    	", " + SQL_ATTRIBUTE_pkCol5 + 
    	", " + SQL_ATTRIBUTE_creationDatetime + 
    	", " + SQL_ATTRIBUTE_createdBy + 
    	", " + SQL_ATTRIBUTE_lastUpdateDatetime + 
    	", " + SQL_ATTRIBUTE_lastUpdateBy + 
    	", " + SQL_ATTRIBUTE_modifyAction + 
    	", " + SQL_ATTRIBUTE_attrLastUpdateBy + 
    	", " + SQL_ATTRIBUTE_attrLastUpdateDatetime + 
    	", " + SQL_ATTRIBUTE_externalSessionInfo + 
    	", " + SQL_ATTRIBUTE_pltItemId + 
    	", " + SQL_ATTRIBUTE_stagingItemId + 
    	", " + SQL_ATTRIBUTE_globalInd + 
    	", " + SQL_ATTRIBUTE_validationLevelInd + 
    	", " + SQL_ATTRIBUTE_overallErrorInd + 
    	", " + SQL_ATTRIBUTE_hasErrorInd1 + 
    	", " + SQL_ATTRIBUTE_hasErrorInd2 + 
    	", " + SQL_ATTRIBUTE_hasErrorInd3 + 
    	", " + SQL_ATTRIBUTE_hasErrorInd4 + 
    	", " + SQL_ATTRIBUTE_hasErrorInd5 + 
    	", " + SQL_ATTRIBUTE_securityContextValue + 
    	", " + SQL_ATTRIBUTE_mergedIntoItemId + ") " +
    	"VALUES (" + 
    	"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); " +
    	"select scope_identity() ";

//@FormatterTagEnd@

	
}
