/*
 * Maps one B_MASTER_REPOSITORY_ITEM row to a Java object and reads, writes and deletes it through
 * plain JDBC. Oracle, SQL Server and PostgreSQL variants of each statement are picked with
 * DataAccessHelper.getDatabaseServerIndex() and its dialect flags. A save goes through the
 * saveOrUpdate overloads: an update first compares the stored row with this object to decide on a
 * B_REPOSITORY_ITEM_HISTORY row and on the record state. saveOrUpdateCommon then binds every
 * column by position, so its binding order must follow the column order of the SQL constants.
 * updateStatus, updateActionStatus and delete read, compare and write in the same way, and static
 * finders build SELECT text from SearchCriteria lists.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.ChangedFormatAttrObject;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import oracle.jdbc.OracleConnection;
import oracle.sql.CLOB;
import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.Session;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.util.DBRetryInfo;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Objects;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import java.util.logging.Level;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.util.DateUtility;
import java.math.BigInteger;
import java.util.Date;

/**
 * Value object for B_MASTER_REPOSITORY_ITEM: entity and column name constants, the backing
 * fields for each column, and the SQL statement strings used for inserts.
 */
public class BmasterRepositoryItem extends BaseValueObject implements Serializable
{
    /**
     * Java-side entity name; getEntityName returns the same literal rather than this constant, so
     * the two must be changed together.
     */
    public static final String ENTITY_NAME = "BmasterRepositoryItem";
    /**
     * Table name spliced into the insert strings below; the update, query and history strings
     * spell the table name out literally instead.
     */
    public static final String SQL_ENTITY_NAME = "B_MASTER_REPOSITORY_ITEM";

    //column PK
    public static final String ATTRIBUTE_itemId = "itemId";
    /**
     * ITEM_ID is the generated key. The Oracle path takes it from
     * DataAccessHelper.getNextSequenceNumber before inserting, while SQL Server and PostgreSQL
     * return it from the insert itself.
     */
    public static final String SQL_ATTRIBUTE_itemId = "ITEM_ID";

    /**
     * getPrimaryKeyName and getSQLPrimaryKeyName return these two names; the second converts
     * "itemId" to "ITEM_ID" at run time rather than reading this constant.
     */
    public static final String PRIMARY_KEY_COLUMN = "itemId";
    public static final String SQL_PRIMARY_KEY_COLUMN = "ITEM_ID";
       
    /**
     * Null until the row exists. The saveOrUpdate paths choose between insert and update by
     * testing this field, and the insert paths fill it in after the row is written.
     */
    private Long itemId;

    /**
     * REPOSITORY_ID is bound first in every insert and update and is unboxed there, so it must be
     * set before any save.
     */
    public static final String ATTRIBUTE_repositoryId = "repositoryId";
    public static final String SQL_ATTRIBUTE_repositoryId = "REPOSITORY_ID";
	  /**
	   * repositoryId column for getter/setter.
	   */
	  private Long repositoryId;

    /**
     * PLT_ITEM_ID is written on insert and update; the batch insert prepared by loadBmriSQL also
     * copies it, next to the new ITEM_ID, into a key table.
     */
    public static final String ATTRIBUTE_pltItemId = "pltItemId";
    public static final String SQL_ATTRIBUTE_pltItemId = "PLT_ITEM_ID";
    private Long pltItemId;

    /**
     * STAGING_ITEM_ID is written with the item and copied from this object into every history row
     * this class writes.
     */
    public static final String ATTRIBUTE_stagingItemId = "stagingItemId";
    public static final String SQL_ATTRIBUTE_stagingItemId = "STAGING_ITEM_ID";
	  /**
	   * stagingItemId column for getter/setter.
	   */
	  private Long stagingItemId;

    /**
     * On the saveOrUpdate paths, HAS_ERROR_IND and the next three flags are bound by
     * setItemStateValues right after REPOSITORY_ID, as a typed NULL when unset.
     */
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

    /**
     * RECORD_STATE may be replaced just before an update by getNewRecordState. A difference from
     * the stored value is one of the triggers for a history row.
     */
    public static final String ATTRIBUTE_recordState = "recordState";
    public static final String SQL_ATTRIBUTE_recordState = "RECORD_STATE";
	  /**
	   * recordState column for getter/setter.
	   */
	  private Long recordState;

    /**
     * PRODUCTION_STATE takes part in the history decision; getNewRecordState can also reset it on
     * this object as a side effect of an attribute change.
     */
    public static final String ATTRIBUTE_productionState = "productionState";
    public static final String SQL_ATTRIBUTE_productionState = "PRODUCTION_STATE";
	  /**
	   * productionState column for getter/setter.
	   */
	  private Long productionState;

    /**
     * WORKFLOW_STATE is compared with the stored value like RECORD_STATE, and updateActionStatus
     * writes the two together.
     */
    public static final String ATTRIBUTE_workflowState = "workflowState";
    public static final String SQL_ATTRIBUTE_workflowState = "WORKFLOW_STATE";
	  /**
	   * workflowState column for getter/setter.
	   */
	  private Long workflowState;

    /**
     * MESSAGE_ID and TRANSACTION_ID are compared as strings with the stored row; a difference in
     * either alone is enough to write a history row.
     */
    public static final String ATTRIBUTE_messageId = "messageId";
    public static final String SQL_ATTRIBUTE_messageId = "MESSAGE_ID";
    private String messageId;

    public static final String ATTRIBUTE_transactionId = "transactionId";
    public static final String SQL_ATTRIBUTE_transactionId = "TRANSACTION_ID";
	  /**
	   * transactionId column for getter/setter.
	   */
	  private String transactionId;

    /**
     * ATTR_DATA holds the item's attributes as XML text. Each dialect binds it differently: a
     * temporary CLOB under XMLType on Oracle, a plain string on SQL Server, SQLXML on PostgreSQL.
     * A null value on an update skips the attribute history step.
     */
    public static final String ATTRIBUTE_attrData = "attrData";
    public static final String SQL_ATTRIBUTE_attrData = "ATTR_DATA";
	  /**
	   * attrData column for getter/setter.
	   */
	  private String attrData;

    /**
     * STATE_UPDATE_TIME is bound by setItemStateValues; the history rows written on save and on
     * status change copy the stored value, not this one.
     */
    public static final String ATTRIBUTE_stateUpdateTime = "stateUpdateTime";
    public static final String SQL_ATTRIBUTE_stateUpdateTime = "STATE_UPDATE_TIME";
	  /**
	   * stateUpdateTime column for getter/setter.
	   */
	  private java.sql.Timestamp stateUpdateTime;

    /**
     * STATE_UPDATE_MSG counts for the history decision in updateStatus and updateActionStatus, but
     * checkForChangedStatusCols does not look at it.
     */
    public static final String ATTRIBUTE_stateUpdateMsg = "stateUpdateMsg";
    public static final String SQL_ATTRIBUTE_stateUpdateMsg = "STATE_UPDATE_MSG";
	  /**
	   * stateUpdateMsg column for getter/setter.
	   */
	  private String stateUpdateMsg;

    /**
     * REC_LOCK is only carried in memory: the constructor and the setter fill this field, and none
     * of the statements in this class bind it.
     */
    public static final String ATTRIBUTE_reclock = "reclock";
    public static final String SQL_ATTRIBUTE_reclock = "REC_LOCK";
    private Long reclock;

    /**
     * PK_COL_1 to PK_COL_5 hold the item's key values as text. isItemDuplicate looks for another
     * row of the repository with the same values, and the main saveOrUpdate uses the full update
     * only when at least one of them is non-empty.
     */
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

    /**
     * CREATION_DATETIME and CREATED_BY are written on insert; the update with key columns and
     * updateStatus also rewrite CREATED_BY, while the update without key columns leaves it alone.
     */
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    public static final String SQL_ATTRIBUTE_creationDatetime = "CREATION_DATETIME";
    private java.sql.Timestamp creationDatetime;

    public static final String ATTRIBUTE_createdBy = "createdBy";
    public static final String SQL_ATTRIBUTE_createdBy = "CREATED_BY";
    private Long createdBy;

    /**
     * LAST_UPDATE_DATETIME and LAST_UPDATE_BY are written on every insert and update from whatever
     * the caller set; nothing in this class fills them in.
     */
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    public static final String SQL_ATTRIBUTE_lastUpdateDatetime = "LAST_UPDATE_DATETIME";
    private java.sql.Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    public static final String SQL_ATTRIBUTE_lastUpdateBy = "LAST_UPDATE_BY";
    private Long lastUpdateBy;

    /**
     * MODIFY_ACTION values used in this class include "create", "delete" and "status change"; a
     * stored "create" makes both change checks report a change.
     */
    public static final String ATTRIBUTE_modifyAction = "modifyAction";
    public static final String SQL_ATTRIBUTE_modifyAction = "MODIFY_ACTION";
    private String modifyAction;

    /**
     * ATTR_LAST_UPDATE_DATETIME supplies the modification time of the next history row, unless the
     * stored action is "create", in which case CREATION_DATETIME is used.
     */
    public static final String ATTRIBUTE_attrLastUpdateDatetime = "attrLastUpdateDatetime";
    public static final String SQL_ATTRIBUTE_attrLastUpdateDatetime = "ATTR_LAST_UPDATE_DATETIME";
    private java.sql.Timestamp attrLastUpdateDatetime;

    /**
     * ATTR_LAST_UPDATE_BY supplies the user of the next history row, falling back to CREATED_BY
     * when it is null or zero, or when the stored action is "create".
     */
    public static final String ATTRIBUTE_attrLastUpdateBy = "attrLastUpdateBy";
    public static final String SQL_ATTRIBUTE_attrLastUpdateBy = "ATTR_LAST_UPDATE_BY";
	  /**
	   * attrLastUpdateBy column for getter/setter.
	   */
	  private Long attrLastUpdateBy;

    /**
     * EXTERNAL_SESSION_INFO is overwritten from the Bsession on each saveOrUpdate, but only when
     * the session carries a non-empty value.
     */
    public static final String ATTRIBUTE_externalSessionInfo = "externalSessionInfo";
    public static final String SQL_ATTRIBUTE_externalSessionInfo = "EXTERNAL_SESSION_INFO";
	  /**
	   * externalSessionInfo column for getter/setter.
	   */
	  private String externalSessionInfo;

    public static final String ATTRIBUTE_globalInd = "globalInd";
    public static final String SQL_ATTRIBUTE_globalInd = "GLOBAL_IND";
    private Long globalInd;

    /**
     * getItem reads a NULL OVERALL_ERROR_IND as 2, while the other finders read it, like every
     * nullable number, as 0.
     */
    public static final String ATTRIBUTE_overallErrorInd = "overallErrorInd";
    public static final String SQL_ATTRIBUTE_overallErrorInd = "OVERALL_ERROR_IND";
    private Long overallErrorInd;

    /**
     * VALIDATION_LEVEL_IND is compared in the status history decision, and this object's value is
     * copied into history rows.
     */
    public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";
    public static final String SQL_ATTRIBUTE_validationLevelInd = "VALIDATION_LEVEL_IND";
	  /**
	   * validationLevelInd column for getter/setter.
	   */
	  private Long validationLevelInd;

    /**
     * HAS_ERROR_IND_1 to HAS_ERROR_IND_5 travel with the item through every insert and update but
     * play no part in any history decision.
     */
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

    /**
     * SECURITY_CONTEXT_VALUE is compared in the status history decision and copied into every
     * history row.
     */
    public static final String ATTRIBUTE_securityContextValue = "securityContextValue";
    public static final String SQL_ATTRIBUTE_securityContextValue = "SECURITY_CONTEXT_VALUE";
	  /**
	   * securityContextValue column for getter/setter.
	   */
	  private Long securityContextValue;

    /**
     * MERGED_INTO_ITEM_ID is written on every insert and update and copied from this object into
     * history rows.
     */
    public static final String ATTRIBUTE_mergedIntoItemId = "mergedIntoItemId";
    public static final String SQL_ATTRIBUTE_mergedIntoItemId = "MERGED_INTO_ITEM_ID";
	  /**
	   * mergedIntoItemId column for getter/setter.
	   */
	  private Long mergedIntoItemId;



    /**
     * SQL Server batch that lets an explicit ITEM_ID be written into the identity column and
     * switches that back off afterwards. ITEM_ID comes first, so setItemStateValues(st, true)
     * binds it at 1. Then come the 12 state values, 5 key columns, ATTR_DATA and 20 trailing
     * columns, 39 placeholders in all.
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
     * Indexed by dialect. The first two entries are the IDENTITY_INSERT batch above; the last is a
     * plain INSERT that names ITEM_ID explicitly and keeps the same column order, so the same
     * binding code serves all three.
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
     * One insert per dialect without a caller-supplied ITEM_ID. Oracle lists ITEM_ID after
     * ATTR_DATA and gets the sequence value there. SQL Server ends with select scope_identity()
     * and PostgreSQL with RETURNING, so both run as queries whose first column is the new id.
     * loadBmriSQL and recreateItem edit these strings by replacing ") VALUES", " VALUES (?",
     * "B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID" and "select scope_identity()", and loadBmriSQL
     * appends to the PostgreSQL RETURNING clause, so those fragments must keep their exact
     * spelling and position.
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
     * SQL Server insert of every column except ATTR_DATA that returns the new identity, 37
     * placeholders; insertThenUpdateAttrData builds the same text inline and then stores ATTR_DATA
     * with a separate update.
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

	  /**
	   * logger for logging.
	   */
	  private static EPIMLogger logger =
	      EPIMLogManager.getInstance().getLogger(
	          "com.mitevan.epim.facade");

	  /**
	   * env to read configuration settings.
	   */
	  private static EnvironmentManager env = EnvironmentManager.getInstance();

    /**
     * Full updates, one per dialect, with 38 placeholders: 12 state values, 5 key columns,
     * ATTR_DATA, 19 trailing columns ending with CREATED_BY, and ITEM_ID for the WHERE clause. The
     * update branch of saveOrUpdateCommon binds in exactly this order; only Oracle wraps ATTR_DATA
     * in XMLType(?).
     */
    private static final String SQL_UPDATE_LIST[] = {
        // Oracle
        "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, PK_COL_1 = ?, PK_COL_2 = ?, PK_COL_3 = ?, PK_COL_4 = ?, PK_COL_5 = ?, ATTR_DATA = XMLType(?), LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, ATTR_LAST_UPDATE_DATETIME = ?, ATTR_LAST_UPDATE_BY = ?, EXTERNAL_SESSION_INFO =?, PLT_ITEM_ID = ?, STAGING_ITEM_ID=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=?, CREATED_BY=? WHERE ITEM_ID = ?",
        // SqlServer
        "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, PK_COL_1 = ?, PK_COL_2 = ?, PK_COL_3 = ?, PK_COL_4 = ?, PK_COL_5 = ?, ATTR_DATA = ?, LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, ATTR_LAST_UPDATE_DATETIME = ?, ATTR_LAST_UPDATE_BY = ?, EXTERNAL_SESSION_INFO =?, PLT_ITEM_ID = ?, STAGING_ITEM_ID=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=?, CREATED_BY=? WHERE ITEM_ID = ?",
        // PostgreSQL
        "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, PK_COL_1 = ?, PK_COL_2 = ?, PK_COL_3 = ?, PK_COL_4 = ?, PK_COL_5 = ?, ATTR_DATA = ?, LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, ATTR_LAST_UPDATE_DATETIME = ?, ATTR_LAST_UPDATE_BY = ?, EXTERNAL_SESSION_INFO =?, PLT_ITEM_ID = ?, STAGING_ITEM_ID=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=?, CREATED_BY=? WHERE ITEM_ID = ?"
    };

    /**
     * Used when every key value is empty, so the stored key columns keep their values; CREATED_BY
     * is left out too. It has 32 placeholders: 12 state values, ATTR_DATA, 18 trailing columns and
     * ITEM_ID. saveOrUpdateCommon tells this text apart from the others only by the absence of
     * "PK_COL_1".
     */
    private static final String SQL_UPDATE_NO_PK_LIST[] = {
        // Oracle
        "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, ATTR_DATA = XMLType(?), LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, ATTR_LAST_UPDATE_DATETIME = ?, ATTR_LAST_UPDATE_BY = ?, EXTERNAL_SESSION_INFO =?, PLT_ITEM_ID = ?, STAGING_ITEM_ID=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=? WHERE ITEM_ID = ?",
        // SqlServer
        "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, ATTR_DATA = ?, LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, ATTR_LAST_UPDATE_DATETIME = ?, ATTR_LAST_UPDATE_BY = ?, EXTERNAL_SESSION_INFO =?, PLT_ITEM_ID = ?, STAGING_ITEM_ID=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=? WHERE ITEM_ID = ?",
        // PostgreSQL
        "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, ATTR_DATA = ?, LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, ATTR_LAST_UPDATE_DATETIME = ?, ATTR_LAST_UPDATE_BY = ?, EXTERNAL_SESSION_INFO =?, PLT_ITEM_ID = ?, STAGING_ITEM_ID=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=? WHERE ITEM_ID = ?"
    };

    /**
     * Same text as the update that updateStatus builds inline: 26 SET columns plus ITEM_ID, with
     * no ATTR_DATA and no key columns.
     */
    private static final String SQL_UPDATE_STATUS = "UPDATE B_MASTER_REPOSITORY_ITEM SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?, PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?, STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, CREATED_BY=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?, HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?, HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?, MERGED_INTO_ITEM_ID=? WHERE ITEM_ID = ?";

    /**
     * Same text as the update built inline by updateActionStatus, touching only the record state,
     * workflow state, last-update columns and MODIFY_ACTION.
     */
    private static final String SQL_UPDATE_ACTION_STATUS = "UPDATE B_MASTER_REPOSITORY_ITEM SET RECORD_STATE = ?, LAST_UPDATE_DATETIME = ?, LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, WORKFLOW_STATE=? WHERE ITEM_ID = ?";

    /**
     * Base SELECT aliased bmi; callers append a WHERE clause, or extra FROM entries for saved sets
     * or a B_SNAPSHOT table followed by conditions. Oracle reads its XMLType column through
     * getCLOBVal() and aliases it ATTR_DATA, matching the column name the other dialects return.
     */
    private static final String SQL_QUERY_LIST[] = {
        // the select for Oracle uses the getCLOBVal() function for ATTR_DATA
        "SELECT bmi.ITEM_ID, REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, bmi.ATTR_DATA.getCLOBVal() as ATTR_DATA, bmi.CREATION_DATETIME, CREATED_BY, bmi.LAST_UPDATE_DATETIME, bmi.LAST_UPDATE_BY, MODIFY_ACTION, ATTR_LAST_UPDATE_DATETIME, ATTR_LAST_UPDATE_BY, EXTERNAL_SESSION_INFO,PLT_ITEM_ID, STAGING_ITEM_ID, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_MASTER_REPOSITORY_ITEM bmi",

        // SqlServer
        "SELECT bmi.ITEM_ID, REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, ATTR_DATA, bmi.CREATION_DATETIME, CREATED_BY, bmi.LAST_UPDATE_DATETIME, bmi.LAST_UPDATE_BY, MODIFY_ACTION, ATTR_LAST_UPDATE_DATETIME, ATTR_LAST_UPDATE_BY, EXTERNAL_SESSION_INFO,PLT_ITEM_ID, STAGING_ITEM_ID, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_MASTER_REPOSITORY_ITEM bmi",

        // PostgreSQL
        "SELECT bmi.ITEM_ID, REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, ATTR_DATA, bmi.CREATION_DATETIME, CREATED_BY, bmi.LAST_UPDATE_DATETIME, bmi.LAST_UPDATE_BY, MODIFY_ACTION, ATTR_LAST_UPDATE_DATETIME, ATTR_LAST_UPDATE_BY, EXTERNAL_SESSION_INFO,PLT_ITEM_ID, STAGING_ITEM_ID, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_MASTER_REPOSITORY_ITEM bmi",
    };

    /**
     * ATTR_DATA alone without a WHERE clause. recordItemHistoryForStatusChange appends one with
     * the id concatenated, and getItemAttrData one with a bind placeholder.
     */
    private static final String SQL_ATTR_DATA_QUERY_LIST[] = {
        // the select for Oracle uses the getCLOBVal() function for ATTR_DATA
        "SELECT bmi.ATTR_DATA.getCLOBVal() as ATTR_DATA  from B_MASTER_REPOSITORY_ITEM bmi",
        // SqlServer
        "SELECT ATTR_DATA  from B_MASTER_REPOSITORY_ITEM bmi",
        // PostgreSQL
        "SELECT ATTR_DATA  from B_MASTER_REPOSITORY_ITEM bmi"
    };

    /**
     * Same opening as the duplicate lookup that constructSQLStatement(int, Connection) builds
     * inline; the open parenthesis is closed by the key clauses appended after it.
     */
    private static final String SQL_DUPLICATE = "SELECT top 1 ITEM_ID from B_MASTER_REPOSITORY_ITEM WHERE (PK_COL_1 ";

    /**
     * Same text as the delete statement built inline in delete().
     */
    private static final String SQL_DELETE = "DELETE FROM B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID = ?";

    /**
     * History inserts per dialect. Oracle supplies REPOSITORY_ITEM_HISTORY_ID from the sequence
     * and takes 23 values; SQL Server and PostgreSQL let the database generate it, take 22 values
     * and return the new id. All three history writers bind MASTER_REPOSITORY_ID, ITEM_ID,
     * ATTR_DATA and the rest in this column order. A column change therefore touches every writer
     * and the rewrite in loadBmriSQL.
     */
    private static final String SQL_ITEM_HISTORY_LIST[] = {
        // Oracle
        "INSERT INTO B_REPOSITORY_ITEM_HISTORY (REPOSITORY_ITEM_HISTORY_ID, MASTER_REPOSITORY_ID, ITEM_ID, ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, "
            + "USER_LOGIN, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, "
            + "STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, "
            + "STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID) VALUES (?,?,?,XMLType(?),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ",

        // SqlServer, auto-increment primary key version
        "set nocount on;INSERT INTO B_REPOSITORY_ITEM_HISTORY (MASTER_REPOSITORY_ID, ITEM_ID, ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, "
            + "USER_LOGIN, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, "
            + "STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, "
            + "STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); select scope_identity() ",

        // PostgreSQL
        "INSERT INTO B_REPOSITORY_ITEM_HISTORY ( MASTER_REPOSITORY_ID, ITEM_ID, ATTR_DATA, MODIFICATION_DATETIME, MODIFIED_BY, MODIFY_ACTION, "
            + "USER_LOGIN, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, "
            + "STATE_UPDATE_TIME, STATE_UPDATE_MSG, EXTERNAL_SESSION_INFO, ENTRY_DATETIME, "
            + "STAGING_ITEM_ID, OPERATION_USER, OPERATION_JOB_ID, VALIDATION_LEVEL_IND, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING B_REPOSITORY_ITEM_HISTORY.REPOSITORY_ITEM_HISTORY_ID as historyId"
    };

    /**
     * Same columns as the status SELECT that getOldStatusValues, updateStatus and
     * updateActionStatus build inline with a WHERE clause.
     */
    private static final String SQL_QUERY_FOR_STATUS = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_MASTER_REPOSITORY_ITEM bmi";

    /**
     * ATTR_DATA rewrite by item id, used by updateAttrDataForIllegalChars; Oracle converts the
     * bound CLOB with XMLType(?).
     */
    private static final String SQL_MASTER_REPO_ITEM_ATTR_DATA_UPDATE_LIST[] = {
        // Oracle
        "update B_MASTER_REPOSITORY_ITEM set ATTR_DATA = XMLType(?) where ITEM_ID = ?",

        // SqlServer
        "update B_MASTER_REPOSITORY_ITEM set ATTR_DATA = ? where ITEM_ID = ?",

        // PostgreSQL
        "update B_MASTER_REPOSITORY_ITEM set ATTR_DATA = ? where ITEM_ID = ?"
    };

    /**
     * ITEM_ID plus ATTR_DATA per dialect; setRecordStateAfterSyncIn appends its own WHERE clause
     * with the repository id.
     */
    private static final String SQL_MASTER_REPO_ITEM_ID_ATTR_DATA_SELECT_LIST[] = {
        "select ITEM_ID, bmi.ATTR_DATA.getCLOBVal() as ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi ",
        "select ITEM_ID, ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi ",
        "select ITEM_ID, ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi "
    };

    /**
     * ATTR_DATA alone per dialect. The history and record-state code append " where ITEM_ID = ?",
     * and loadBmriSQL prepares that same text once for reuse.
     */
    private static final String SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[] = {
        "select bmi.ATTR_DATA.getCLOBVal() as ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi ",
        "select ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi ",
        "select ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi "
    };

    /**
     * REPOSITORY_ID plus ATTR_DATA; delete() uses it to load what the history row needs when the
     * object arrived without its XML.
     */
    private static final String SQL_MASTER_REPO_ID_ATTR_DATA_SELECT_LIST[] = {
        "select repository_id, bmi.ATTR_DATA.getCLOBVal() as ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi ",
        "select repository_id, ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi ",
        "select repository_id, ATTR_DATA from B_MASTER_REPOSITORY_ITEM bmi "
    };

    /**
     * History XML per dialect; setRecordStateAfterSyncIn appends the item id and a descending
     * MODIFICATION_DATETIME order so the newest entry comes first.
     */
    private static final String SQL_REPO_ITEM_HISTORY_ATTR_DATA_SELECT_LIST[] = {
        "select rih.ATTR_DATA.getCLOBVal() as ATTR_DATA from B_REPOSITORY_ITEM_HISTORY rih ",
        "select ATTR_DATA from B_REPOSITORY_ITEM_HISTORY rih ",
        "select ATTR_DATA from B_REPOSITORY_ITEM_HISTORY rih "
    };

    /**
     * Same lookup that getProductionItem builds inline with the staging id concatenated.
     */
    private static final String SQL_QUERY_STAGING_ID = "SELECT PRODUCTION_ITEM_ID from B_REPOSITORY_ITEM_VERSION where STAGING_ITEM_ID = ";

//@FormatterTagEnd@

	

    public BmasterRepositoryItem(Long repositoryId, Long hasErrorInd, Long syncAction, Long syncActionDelete,
            Long isDuplicate, Long recordState, Long productionState, Long workflowState, String messageId,
            String transactionId, String attrData, Timestamp stateUpdateTime, String stateUpdateMsg, Long reclock,
            String pkCol1, String pkCol2, String pkCol3, String pkCol4, String pkCol5, Long globalInd,
            Long validationLevelInd, Long overallErrorInd, Long hasErrorInd1, Long hasErrorInd2, Long hasErrorInd3, Long hasErrorInd4, Long hasErrorInd5,
            Long securityContextValue, Long mergedIntoItemId) {
        // itemId, the creation and update audit columns, modifyAction, externalSessionInfo,
        // pltItemId and stagingItemId are not parameters and stay null. Saving an object built
        // here therefore takes the insert path with those columns NULL.
        this.repositoryId = repositoryId;
        this.hasErrorInd = hasErrorInd;
        this.syncAction = syncAction;
        this.syncActionDelete = syncActionDelete;
        this.isDuplicate = isDuplicate;
        this.recordState = recordState;
        this.productionState = productionState;
        this.workflowState = workflowState;
        this.messageId = messageId;
        this.transactionId = transactionId;
        this.attrData = attrData;
        this.stateUpdateTime = stateUpdateTime;
        this.stateUpdateMsg = stateUpdateMsg;
        this.reclock = reclock;
        this.pkCol1 = pkCol1;
        this.pkCol2 = pkCol2;
        this.pkCol3 = pkCol3;
        this.pkCol4 = pkCol4;
        this.pkCol5 = pkCol5;
        this.globalInd = globalInd;
        this.validationLevelInd = validationLevelInd;
        this.overallErrorInd = overallErrorInd;

        this.hasErrorInd1 = hasErrorInd1;
        this.hasErrorInd2 = hasErrorInd2;
        this.hasErrorInd3 = hasErrorInd3;
        this.hasErrorInd4 = hasErrorInd4;
        this.hasErrorInd5 = hasErrorInd5;

        this.securityContextValue = securityContextValue;
        this.mergedIntoItemId = mergedIntoItemId;
    }

    /**
     * Rebuilds an item from a history row. The item id is copied, so a save takes the update path.
     * The error and sync flags, key columns, audit columns and validation level are not copied and
     * stay null.
     */
    public BmasterRepositoryItem(BrepositoryItemHistory rih) {
        this.repositoryId = rih.getBmasterRepository().getMasterRepositoryId();
        this.itemId = rih.getItemId();
        this.recordState = rih.getRecordState();
        this.productionState = rih.getProductionState();
        this.workflowState = rih.getWorkflowState();
        this.messageId = rih.getMessageId();
        this.transactionId = rih.getTransactionId();
        this.attrData = rih.getAttrData();
        this.stateUpdateTime = rih.getStateUpdateTime();
        this.stateUpdateMsg = rih.getStateUpdateMsg();
        this.securityContextValue = rih.getSecurityContextValue();
        this.mergedIntoItemId = rih.getMergedIntoItemId();
    }

    /**
     * default constructor
     *
     */
    public BmasterRepositoryItem() {
        super();
    }

    public Long getItemId() {
        return this.itemId;
    }

    public void setItemId(Long itemId) {
        // Setting an id turns the next saveOrUpdate into an update of that row, or, with
        // isRecreate, into an insert that keeps this id.
        this.itemId = itemId;
    }

    public Long getGlobalInd() {
        return this.globalInd;
    }

    public void setGlobalInd(Long value) {
        this.globalInd = value;
    }

    public Long getOverallErrorInd() {
        return overallErrorInd;
    }

    public void setOverallErrorInd(Long value) {
        this.overallErrorInd = value;
    }

    public Long getValidationLevelInd() {
        return validationLevelInd;
    }

    public void setValidationLevelInd(Long value) {
        this.validationLevelInd = value;
    }

    public Long getRepositoryId() {
        return this.repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Long getHasErrorInd() {
        return this.hasErrorInd;
    }

    public void setHasErrorInd(Long hasErrorInd) {
        this.hasErrorInd = hasErrorInd;
    }

    public Long getHasErrorInd1() {
        return this.hasErrorInd1;
    }

    public void setHasErrorInd1(Long hasErrorInd) {
        this.hasErrorInd1 = hasErrorInd;
    }

    /**
     * @return Returns the hasErrorInd2.
     */
    public Long getHasErrorInd2() {
        return this.hasErrorInd2;
    }

    public void setHasErrorInd2(Long hasErrorInd) {
        this.hasErrorInd2 = hasErrorInd;
    }

    public Long getHasErrorInd3() {
        return this.hasErrorInd3;
    }

    public void setHasErrorInd3(Long hasErrorInd) {
        this.hasErrorInd3 = hasErrorInd;
    }

    public Long getHasErrorInd4() {
        return this.hasErrorInd4;
    }

    public void setHasErrorInd4(Long hasErrorInd) {
        this.hasErrorInd4 = hasErrorInd;
    }

    public Long getHasErrorInd5() {
        return this.hasErrorInd5;
    }

    public void setHasErrorInd5(Long hasErrorInd) {
        this.hasErrorInd5 = hasErrorInd;
    }

    public Long getSecurityContextValue() {
        return this.securityContextValue;
    }

    public void setSecurityContextValue(Long scv) {
        securityContextValue = scv;
    }

    public Long getSyncAction() {
        return this.syncAction;
    }

    public void setSyncAction(Long syncAction) {
        this.syncAction = syncAction;
    }

    public Long getSyncActionDelete() {
        return this.syncActionDelete;
    }

    public void setSyncActionDelete(Long syncActionDelete) {
        this.syncActionDelete = syncActionDelete;
    }

    public Long getIsDuplicate() {
        return this.isDuplicate;
    }

    public void setIsDuplicate(Long isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    public Long getRecordState() {
        return this.recordState;
    }

    public void setRecordState(Long recordState) {
        // On the update path saveOrUpdate replaces this value with the result of getNewRecordState
        // before writing.
        this.recordState = recordState;
    }

    public Long getProductionState() {
        return this.productionState;
    }

    public void setProductionState(Long productionState) {
        this.productionState = productionState;
    }

    public Long getWorkflowState() {
        return this.workflowState;
    }

    /**
     * @return Returns the uuid value.
     */
    @Override
    public String getUUIDValue() {
        // Returns the uuid field inherited from BaseValueObject; nothing in this class assigns it.
        return this.uuid;
    }

    public void setWorkflowState(Long workflowState) {
        this.workflowState = workflowState;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAttrData() {
        return this.attrData;
    }

    public void setAttrData(String attrData) {
        // A null value on an update skips the attribute history step, and on Oracle it is bound as
        // a typed NULL CLOB.
        this.attrData = attrData;
    }

    /**
     * @return Returns the stateUpdateTime.
     */
    public Timestamp getStateUpdateTime() {
        return this.stateUpdateTime;
    }

    public Timestamp getCreationDatetime() {
        return this.creationDatetime;
    }

    public String getModifyAction() {
        return this.modifyAction;
    }

    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }

    public Timestamp getAttrLastUpdateDatetime() {
        return this.attrLastUpdateDatetime;
    }

    public void setStateUpdateTime(Timestamp stateUpdateTime) {
        this.stateUpdateTime = stateUpdateTime;
    }

    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public void setModifyAction(String modifyAction) {
        this.modifyAction = modifyAction;
    }

    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public void setAttrLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.attrLastUpdateDatetime = lastUpdateDatetime;
    }

    public String getStateUpdateMsg() {
        return this.stateUpdateMsg;
    }

    public void setStateUpdateMsg(String stateUpdateMsg) {
        this.stateUpdateMsg = stateUpdateMsg;
    }

    /**
     * @return Returns the createdBy.
     */
    public Long getCreatedBy() {
        return this.createdBy;
    }

    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }

    public Long getAttrLastUpdateBy() {
        return this.attrLastUpdateBy;
    }

    public String getExternalSessionInfo() {
        return this.externalSessionInfo;
    }

    public Long getReclock() {
        return this.reclock;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public void setAttrLastUpdateBy(Long lastUpdateBy) {
        this.attrLastUpdateBy = lastUpdateBy;
    }

    public void setExternalSessionInfo(String info) {
        this.externalSessionInfo = info;
    }

    public void setReclock(Long reclock) {
        this.reclock = reclock;
    }

    /**
     * @param pltItemId
     *            The pltItemId to set.
     */
    public void setPltItemId(Long pltItemId) {
        this.pltItemId = pltItemId;
    }

    /**
     * @return Returns the pltItemId.
     */
    public Long getPltItemId() {
        return this.pltItemId;
    }

    /**
     * @param id
     *            The stagingItemId to set.
     */
    public void setStagingItemId(Long id) {
        this.stagingItemId = id;
    }

    /**
     * @return Returns the stagingItemId.
     */
    public Long getStagingItemId() {
        return this.stagingItemId;
    }

    public String getPkCol1() {
        return this.pkCol1;
    }

    public void setPkCol1(String pkCol1) {
        this.pkCol1 = pkCol1;
    }

    public String getPkCol2() {
        return this.pkCol2;
    }

    public void setPkCol2(String pkCol2) {
        this.pkCol2 = pkCol2;
    }

    public String getPkCol3() {
        return this.pkCol3;
    }

    public void setPkCol3(String pkCol3) {
        this.pkCol3 = pkCol3;
    }

    public String getPkCol4() {
        return this.pkCol4;
    }

    public void setPkCol4(String pkCol4) {
        this.pkCol4 = pkCol4;
    }

    public String getPkCol5() {
        return this.pkCol5;
    }

    /**
     * @param pkCol5
     *            The pkCol5 to set.
     */
    public void setPkCol5(String pkCol5) {
        this.pkCol5 = pkCol5;
    }

    public void setMergedIntoItemId(Long id) {
        this.mergedIntoItemId = id;
    }

    public Long getMergedIntoItemId() {
        return this.mergedIntoItemId;
    }

    @Override
    public String toString() {
        // Only the item id is printed; ATTR_DATA and the other columns are left out of the text.
        return new ToStringBuilder(this).append("itemId", getItemId()).toString();
    }

    /**
     * @param other
     *            the object which will be checked to determine equality.
     * @return true if the other object is a BmasterRepositoryItem with the same itemId.
     */
    public boolean keyEquals(Object other) {
        // Compares item ids only. EqualsBuilder treats two null ids as equal, so two unsaved items
        // are key-equal to each other.
        if (!(other instanceof BmasterRepositoryItem)) {
            return false;
        }
        BmasterRepositoryItem castOther = (BmasterRepositoryItem) other;
        return new EqualsBuilder().append(this.getItemId(), castOther.getItemId()).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the item id alone, matching keyEquals; the hash code of an unsaved item
        // changes once a save assigns its id.
        return new HashCodeBuilder().append(getItemId()).toHashCode();
    }

    /**
     * @return the entity name of the object
     */
    @Override
    public String getEntityName() {
        // Same literal as ENTITY_NAME.
        return "BmasterRepositoryItem";
    }

    /**
     * @return the primary key value, or 0 if it is not set
     */
    @Override
    public long getPrimaryKeyValue() {
        if (this.itemId != null) {
            return this.itemId.longValue();
        }
        return 0;
    }

    /**
     * @return the primary key name
     */
    @Override
    public String getPrimaryKeyName() {
        return "itemId";
    }

    /**
     * @return the name of the primary key field as it appears in the DB table
     */
    @Override
    public String getSQLPrimaryKeyName() {
        String retString = "";
        String priKeyCol = "itemId";
        Character c;
        char chr;
        for (int index = 0; index < priKeyCol.length(); index++) {
            chr = priKeyCol.charAt(index);
            c = Character.valueOf(chr);
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else {
                if (Character.isLowerCase(chr)) {
                    retString += c.toString().toUpperCase();
                } else if (Character.isUpperCase(chr)) {
                    retString += "_" + c.toString().toUpperCase();
                }
            }
        }
        // at this point, retString has the proper name that is used
        // in the database as the table primary key
        return retString;
    }

    /**
     * Turns a camel-case attribute name into its column name. The first character is upper-cased
     * and each later lower-case letter upper-cased; each upper-case letter, and any other
     * character such as a digit, gets an underscore before it. Example: pkCol1 gives P, K, _C, O,
     * L, _1, that is PK_COL_1, and hasErrorInd2 gives HAS_ERROR_IND_2.
     */
    private static String getSQLName(String colName) {
        String retString = "";
        Character c;
        char chr;
        for (int index = 0; index < colName.length(); index++) {
            chr = colName.charAt(index);
            c = Character.valueOf(chr);
            if (index == 0)
                retString += c.toString().toUpperCase();
            else {
                if (Character.isLowerCase(chr)) {
                    retString += c.toString().toUpperCase();
                } else if (Character.isUpperCase(chr)) {
                    retString += "_" + c.toString().toUpperCase();
                } else
                    retString += "_" + c.toString();
            }
        }
        return retString;
    }

    /**
     * Builds a temporary CLOB holding xmlData on the Oracle connection underneath connectionToUse,
     * with session duration. Failures are printed and then thrown as SQLException.
     */
    public static CLOB getCLOB(String xmlData, Connection connectionToUse) throws SQLException {
        CLOB tempClob = null;
        OracleConnection conn = null;
        try {
            // Only two shapes are accepted: a bare OracleConnection, or an OracleConnection
            // wrapped in exactly two DelegatingConnection layers. Any other wrapper makes a cast
            // fail, and the catch blocks below print it and throw a SQLException.
            if (connectionToUse instanceof OracleConnection)
                conn = (OracleConnection) connectionToUse;
            else {
                // if we got here then we have a DelegatingConnection inside of a DelegatingConnection
                DelegatingConnection wrapperConn1 = (DelegatingConnection) connectionToUse;
                DelegatingConnection WrapperConn2 = (DelegatingConnection) wrapperConn1.getDelegate();
                conn = (OracleConnection) WrapperConn2.getDelegate();
            }
            // create a new temporary CLOB - use the default duration of 10(Session)
            tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
            // Open the temporary CLOB in readwrite mode to enable writing
            tempClob.open(CLOB.MODE_READWRITE);

            // Get the output stream to write
            Writer tempClobWriter = tempClob.getCharacterOutputStream();

            // Write the data into the temporary CLOB
            tempClobWriter.write(xmlData);

            // Flush and close the stream
            tempClobWriter.flush();
            tempClobWriter.close();
            // Closing the CLOB ends the read-write mode opened above but does not free it. The
            // temporary CLOB stays valid for the session duration, which lets callers bind it with
            // setObject afterwards.
            if (tempClob != null)
                tempClob.close();
        } // End of try

        // If there is an exception during the CLOB operation
        // make sure to free the temporary CLOB
        catch (SQLException sqlexp) {
            if (tempClob != null)
                tempClob.freeTemporary();
            sqlexp.printStackTrace();
            throw sqlexp;
        } // end of catch
        catch (Exception exp) {
            if (tempClob != null)
                tempClob.freeTemporary();
            exp.printStackTrace();
            // Wrapping keeps the declared failure type SQLException; an unexpected connection
            // wrapper arrives here as a ClassCastException cause.
            throw new SQLException(exp);
        }
        return tempClob;
    }

    /**
     * @param conn
     *            the connection to use.
     * @param bsession
     */
    public void delete(Connection conn, Bsession bsession) throws Exception {
        // if the attrData for this object has not yet been loaded then we need to load it first as it is needed for preserving history
        if (this.getAttrData() == null) {
            // History needs the XML and the repository id, so when ATTR_DATA was not loaded both
            // are read from the stored row, the id through getInt and widened to Long. If no row
            // is found, both keep the values they had.
            PreparedStatement st = conn.prepareStatement(
                    SQL_MASTER_REPO_ID_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()]
                            + " where item_id = ?");
            st.setLong(1, this.itemId.longValue());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                this.setRepositoryId(new Long(rs.getInt(1)));
                this.setAttrData(DataAccessHelper.getAttrDataStringFromResultSet(rs));
            }
            if (rs != null)
                rs.close();
            closeStatement(st);
        }
        // The history row is written before the DELETE and on the same connection, and it captures
        // the values held by this object. No commit happens here, so the caller controls the
        // transaction.
        recordItemHistoryForDelete(conn, bsession);
        // itemId must be set: it is unboxed here and in the history writer.
        String sql = "DELETE FROM B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID = ?";
        long itemIdValue = this.itemId.longValue();
        PreparedStatement st = conn.prepareStatement(sql);
        st.setLong(1, itemIdValue);
        st.execute();
        closeStatement(st);
    }

    /**
     * Returns the item's stored key values as one display string. Each non-null PK_COL value goes
     * through XMLUtils.substituteXmlSpecialChars and the results are joined with ", ". Example:
     * "A", null, "B", "7", null gives "A, B, 7". An empty string still counts as a value and adds
     * a separator, and an item without a row gives "". Errors are logged at severe level and
     * rethrown.
     */
    public static String getItemPrimaryKeyString(long itemId, Connection conn) throws Exception {
        String pkCol1 = null;
        String pkCol2 = null;
        String pkCol3 = null;
        String pkCol4 = null;
        String pkCol5 = null;

        String value = "";
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // Get pkCol1 - pkCol5 values for this item.
            st = conn.prepareStatement(
                    "SELECT PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5 from B_MASTER_REPOSITORY_ITEM where item_id = ?");
            st.setLong(1, itemId);
            rs = st.executeQuery();
            if (rs.next()) {
                pkCol1 = rs.getString(1);
                pkCol2 = rs.getString(2);
                pkCol3 = rs.getString(3);
                pkCol4 = rs.getString(4);
                pkCol5 = rs.getString(5);
            }
            if (rs != null)
                rs.close();
            closeStatement(st);

            // first tracks whether anything has been appended yet, so the separator only goes
            // between values, never before the first one.
            boolean first = true;

            // Next we want to create one string for all of the values that were
            // set, separating the values with commas.
            if (pkCol1 != null) {
                value = XMLUtils.substituteXmlSpecialChars(pkCol1);
                first = false;
            }

            if (pkCol2 != null) {
                if (!first)
                    value += ", ";
                value += XMLUtils.substituteXmlSpecialChars(pkCol2);
                if (first)
                    first = false;
            }

            if (pkCol3 != null) {
                if (!first)
                    value += ", ";
                value += XMLUtils.substituteXmlSpecialChars(pkCol3);
                if (first)
                    first = false;
            }

            if (pkCol4 != null) {
                if (!first)
                    value += ", ";
                value += XMLUtils.substituteXmlSpecialChars(pkCol4);
                if (first)
                    first = false;
            }
            if (pkCol5 != null) {
                if (!first)
                    value += ", ";
                value += XMLUtils.substituteXmlSpecialChars(pkCol5);
                if (first)
                    first = false;
            }

        } catch (Exception e) {
            logger.severe("ERROR: getItemPrimaryKeyString: " + e.getMessage());
            throw e;
        } finally {
            // The result set and statement may already be closed by the try block; closing them
            // again covers the exception path, and closeStatement swallows close failures.
            if (rs != null)
                rs.close();
            if (st != null)
                closeStatement(st);
        }

        return value;
    }

    private static int getItemActionStatusValue(Connection conn, long profileId, String attrName, String value1,
            String value2) throws Exception {
        // always reports the same status value, regardless of the arguments
        return 2;
    }

    private static ChangedFormatAttrObject getChangedFormatAttrDef(Connection conn, long profileId, String attrName)
            throws Exception {
        ChangedFormatAttrObject returnObj = new ChangedFormatAttrObject();

        PreparedStatement st1;
        ResultSet rs1;

        // Attribute names have the form F_<format attribute id>, so stripping the first "F_"
        // leaves the id: F_1042 gives 1042. A name without a numeric remainder throws
        // NumberFormatException.
        Long attrId = new Long(attrName.replaceFirst("F_", ""));
        st1 = conn.prepareStatement(
                "select master_core_ind, repeatable_ind, repeat_separator from B_FORMAT_ATTR where FORMAT_ATTR_ID = ?");
        st1.setLong(1, attrId);
        rs1 = st1.executeQuery();

        // Copies the core, repeatable and separator settings into the result. When B_FORMAT_ATTR
        // has no such row, null is returned and getNewRecordState skips the attribute.
        if (rs1.next()) {
            int coreInd = rs1.getInt(1);
            int repeatable = rs1.getInt(2);
            String repeatSeparator = rs1.getString(3);
            rs1.close();
            st1.close();

            returnObj.setFormatAttrId(attrId);
            returnObj.setIsCore(coreInd);
            returnObj.setIsRepeatable(repeatable);
            returnObj.setRepeatSepeartor(repeatSeparator);
            return returnObj;
        }
        st1.close();
        return null;
    }

    /**
     * The stored value is the first argument. A null stored value never counts as a change, and a
     * null new value is compared as 0, after both are narrowed to int. Example: stored 3 and new
     * null gives 3 != 0, a change; stored null and new 5 gives no change.
     */
    private static boolean isValueDifferent(Long val1, Long longVal2) {
        int val2 = 0;
        if (longVal2 != null)
            val2 = longVal2.intValue();
        if (val1 != null && val1.intValue() != val2) {
            return true;
        }
        return false;
    }

    /**
     * A null stored string never counts as a change, while a non-null stored string differs from a
     * null new one: "M1" against null is a change.
     */
    private static boolean isValueDifferent(String val1, String val2) {
        if (val1 != null && !val1.equals(val2)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if any of the key status fields have be modified
     */
    private boolean checkForChangedStatusCols(HashMap<String, ?> oldStatusValuesMap) throws Exception {
        // A null or empty map, which is what getOldStatusValues returns for a missing row, reports
        // no change.
        boolean changed = false;
        try {
            if (oldStatusValuesMap != null && oldStatusValuesMap.size() > 0) {
                String modifyAction = (String) oldStatusValuesMap.get("MODIFY_ACTION");
                // A stored action of "create" counts as a change by itself, before any column is
                // compared.
                if (modifyAction != null && modifyAction.equals("create")) {
                    changed = true;
                }
                // The checks run in this order and stop at the first difference. The map must hold
                // Long values under the state keys and String values under the id keys, or the
                // casts throw ClassCastException. RECORD_STATE is compared against
                // recordState.
                if (!changed)
                    changed = isValueDifferent(
                            (Long) oldStatusValuesMap.get("RECORD_STATE"),
                            this.getRecordState());
                if (!changed)
                    changed = isValueDifferent(
                            (Long) oldStatusValuesMap.get("PRODUCTION_STATE"),
                            this.getProductionState());
                if (!changed)
                    changed = isValueDifferent(
                            (Long) oldStatusValuesMap.get("WORKFLOW_STATE"),
                            this.getWorkflowState());
                if (!changed)
                    changed = isValueDifferent(
                            (String) oldStatusValuesMap.get("MESSAGE_ID"),
                            this.getMessageId());
                if (!changed)
                    changed = isValueDifferent(
                            (String) oldStatusValuesMap.get("TRANSACTION_ID"),
                            this.getTransactionId());
            }

            return changed;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Delegates with forceUpdate false, so the item.history.checkForChanges setting decides
     * whether the comparison runs.
     */
    private HashMap<Long, HashMap<String, String>> recordAttrDataChangesForHistory(Connection conn,
            Session localSession, Bsession bsession, BmriSQL bmriSQL) throws Exception {
        return recordAttrDataChangesForHistory(conn, localSession, bsession, false, bmriSQL);
    }

	  	/**
	  	 * Writes a B_REPOSITORY_ITEM_HISTORY row with the stored version of this item when it
	  	 * differs from this object, and unconditionally when forceUpdate is true or the check is
	  	 * off. It must run before the row is updated, because the history row copies ATTR_DATA and
	  	 * the state values from the database. Returns a one-entry map from the history id to the
	  	 * changed attribute values; the id is null when nothing was written or when the insert
	  	 * only went into the bmriSQL batch.
	  	 */
	  	private HashMap<Long, HashMap<String,String>> recordAttrDataChangesForHistory(Connection conn, Session localSession, Bsession bsession, boolean forceUpdate, BmriSQL bmriSQL)
	      throws Exception
	    {
			// Maps attribute name to new value, with "" for attributes that disappeared; it is
			// only filled when the change check runs.
			HashMap<String, String> changedAttrValues = new HashMap<String, String>();
			HashMap<Long, HashMap<String,String>> historyIdAttrValues = new HashMap<Long, HashMap<String,String>>();
			Long itemHistoryId = null;
	      PreparedStatement stmt = null;
	      PreparedStatement st1 = null;
	      ResultSet identityResultSet = null;
	      ResultSet rs1 = null;

	      try
	      {
	        // With a bmriSQL the shared, already prepared statements are reused, and the finally
	        // block leaves them open. Otherwise this call prepares and closes its own.
	        if (bmriSQL != null) {
	          st1 = bmriSQL.getCurrentAttrDataSt();
	        }
	        if (st1 == null) {
	          st1 = conn.prepareStatement(SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()] + " where ITEM_ID = ?");
	        }
	        // itemId must be set; this method only serves the update path.
	        st1.setLong(1, this.itemId.longValue());
	        rs1 = st1.executeQuery();
	        String attrData1 = null;
	        if (rs1.next()) {
	          attrData1 = DataAccessHelper.getAttrDataStringFromResultSet(rs1);
	        }
	        // Wrapping the stored XML in a throwaway item lets ItemData parse it the same way as
	        // this object's XML.
	        BmasterRepositoryItem currentItem = new BmasterRepositoryItem();
	        currentItem.setAttrData(attrData1);

	        if (rs1 != null) {
	          rs1.close();
	        }
	        boolean checkForChanges = false;
	        // changed starts true, so with forceUpdate, or with the setting not "true", a history
	        // row is written on every call. Only an enabled check starts from false and looks for
	        // differences below.
	        boolean changed = true;
	        if (!forceUpdate)
	        {
	          // Read only when forceUpdate is false; the setting must be present, and any value
	          // other than "true", ignoring case, leaves the check off.
	          String changesCheck = env.getConfig("item.history.checkForChanges");
	          if (changesCheck.equalsIgnoreCase("true"))
	          {
	            checkForChanges = true;
	            changed = false;
	          }
	        }
	        // The stored state values are read in every case, because the history row is built
	        // from them even when no comparison is made.
	        HashMap<String, ?> oldStatusValuesMap = getOldStatusValues(conn);

	        if (checkForChanges)
	        {
	          changed = checkForChangedStatusCols(oldStatusValuesMap);
	          if (!changed)
	          {
	            ItemData currentItemData = null;
	            try {
	              // If ItemData fails on the stored XML, the failure is logged as a null ATTR_DATA
	              // and the attribute comparison is skipped, leaving only the user check below.
	              currentItemData = new ItemData(currentItem);
	            } catch (Exception e) {
	              logger.info("ATTR_DATA field is null; item_id = " + this.itemId);
	            }
	            if (currentItemData != null)
	            {
	              Document currentDoc = currentItemData.getDoc();
	              ItemData newItemData = new ItemData(this);
	              Document newDoc = newItemData.getDoc();

	              // First pass: every child of each top-level element in the new XML is looked up
	              // by name in the stored XML, with null read as "". Example: stored Price 5 and
	              // new Price 6 records Price=6 and marks a change. A new attribute with value ""
	              // matches a missing one and is no change.
	              List<Content> newChildren = newDoc.getContent();
	              Iterator iterator = newChildren.iterator();

	              while (iterator.hasNext())
	              {
	                Content theElement = (Content)iterator.next();
	                if ((theElement instanceof Element))
	                {
	                  Element elem = (Element)theElement;
	                  List<Element> elemAttrs = elem.getChildren();
	                  for (Element attr : elemAttrs)
	                  {
	                    String currentValue = currentItemData.getElement(attr.getName());
	                    if (currentValue == null) {
	                      currentValue = "";
	                    }
	                    String newValue = attr.getValue();
	                    if (newValue == null) {
	                      newValue = "";
	                    }
	                    logger.finest("Attribute: " + attr.getName() + " OLD VALUE: " + currentValue + " NEW VALUE:" + newValue);
	                    if (!currentValue.equals(newValue))
	                    {
	                      changedAttrValues.put(attr.getName(), newValue);
	                      changed = true;
	                    }
	                  }
	                }
	              }
	              // attributes present only in the stored data count as cleared
	              if (!changed)
	              {
	                List<Content> oldChildren = currentDoc.getContent();
	                Iterator<Content> iter = oldChildren.iterator();
	                // Once a change is found, the loop stops before the next top-level element but
	                // still finishes the children of the current one.
	                while (iter.hasNext())
	                {
	                  if (changed)
	                    break;
	                  Content theElement = iter.next();
	                  if ((theElement instanceof Element))
	                  {
	                    Element elem = (Element)theElement;
	                    List<Element> elemAttrs = elem.getChildren();
	                    for (Element attr : elemAttrs)
	                    {
	                      String currentValue = newItemData.getElement(attr.getName());
	                      if (currentValue == null) {
	                        changedAttrValues.put(attr.getName(), "");
	                        changed = true;
	                      }
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	        // With no state or attribute change, a save by a different user than the last
	        // attribute editor still writes history, and both ids default to 1. getOldStatusValues
	        // reads a NULL ATTR_LAST_UPDATE_BY as 0, so a stored NULL against a session without a
	        // user compares 1 with 0 and writes history.
	        if (!changed)
	        {
	          Long thisUserId = new Long(1L);
	          if ((bsession != null) && (bsession.getBuser() != null)) {
	            thisUserId = bsession.getBuser().getUserId();
	          }
	          Long attrLastUpdateBy = new Long(1L);
	          Long lastUserId = (Long)oldStatusValuesMap.get("ATTR_LAST_UPDATE_BY");

	          if (lastUserId != null) {
	            attrLastUpdateBy = lastUserId;
	          }
	          if (thisUserId.longValue() != attrLastUpdateBy.longValue()) {
	            changed = true;
	          }
	        }
	        if (changed)
	        {
	          // Same statement reuse as for the ATTR_DATA query above.
	          if (bmriSQL != null) {
	            stmt = bmriSQL.getHistorySt();
	          }
	          if (stmt == null) {
	        	  stmt = conn.prepareStatement(SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()]);
	          }
	          int colNum = 1;
	          // Only Oracle binds the history id itself; it comes from the shared sequence and is
	          // also the id returned to the caller.
	          if ((!DataAccessHelper.isSQLServer) && (!DataAccessHelper.isPostgreSQL))
	          {
	            long historyId = DataAccessHelper.getNextSequenceNumber(conn);
	            itemHistoryId = new Long(historyId);
	            stmt.setLong(colNum++, historyId);
	          }
	          stmt.setLong(colNum++, this.repositoryId.longValue());
	          stmt.setLong(colNum++, this.itemId.longValue());
			// The history row stores the previous XML read at the start (attrData1), not the new
			// XML held by this object; each dialect binds it in its own type.
			if (DataAccessHelper.isSQLServer()) {
				stmt.setString(colNum++, attrData1);
			}
			else if (DataAccessHelper.isPostgreSQL) {
				SQLXML sqlxml = conn.createSQLXML();
				sqlxml.setString(attrData1);
				stmt.setSQLXML(colNum++, sqlxml);
			}
			else {
				CLOB clob = BmasterRepositoryItem.getCLOB(attrData1, conn);
				stmt.setObject(colNum++, clob);
			}

	          // Current time, bound further down as ENTRY_DATETIME.
	          Calendar cal = Calendar.getInstance();
	          Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());

	          // Unboxing the three states below assumes the stored row was found;
	          // getOldStatusValues stores 0 rather than null for NULL numeric columns.
	          Long oldRecordState = (Long)oldStatusValuesMap.get("RECORD_STATE");
	          Long oldProductionState = (Long)oldStatusValuesMap.get("PRODUCTION_STATE");
	          Long oldWorkflowState = (Long)oldStatusValuesMap.get("WORKFLOW_STATE");
	          String oldMessageId = (String)oldStatusValuesMap.get("MESSAGE_ID");
	          String oldTransactionId = (String)oldStatusValuesMap.get("TRANSACTION_ID");
	          String oldStateUpdateMsg = (String)oldStatusValuesMap.get("STATE_UPDATE_MSG");
	          Timestamp oldStateUpdateTime = (Timestamp)oldStatusValuesMap.get("STATE_UPDATE_TIME");
	          String oldModifyAction = (String)oldStatusValuesMap.get("MODIFY_ACTION");
	          Long oldCreatedBy = (Long)oldStatusValuesMap.get("CREATED_BY");
	          Long oldLastUpdateBy = (Long)oldStatusValuesMap.get("ATTR_LAST_UPDATE_BY");
	          Timestamp oldCreateTime = (Timestamp)oldStatusValuesMap.get("CREATION_DATETIME");
	          Timestamp oldUpdateTime = (Timestamp)oldStatusValuesMap.get("ATTR_LAST_UPDATE_DATETIME");
	
	          String oldExternalSessionInfo = (String)oldStatusValuesMap.get("EXTERNAL_SESSION_INFO");
	
	          // A null message id, transaction id or state message is stored in history as an
	          // empty string, whereas the delete history writer binds NULL.
	          if (oldMessageId == null) {
	            oldMessageId = "";
	          }
	          if (oldTransactionId == null) {
	            oldTransactionId = "";
	          }
	          if (oldStateUpdateMsg == null) {
	            oldStateUpdateMsg = "";
	          }
	
	          // The history row is dated and attributed to the previous change, not to the current
	          // save; see getModifyTime and getModifyUser.
	          Timestamp modifyTime = getModifyTime(oldCreateTime, oldModifyAction, oldUpdateTime);
	          stmt.setTimestamp(colNum++, modifyTime);
	
	          Long modifyUser = getModifyUser(oldLastUpdateBy, oldModifyAction, oldCreatedBy);
	          stmt.setLong(colNum++, modifyUser.longValue());
	
	          // The login is looked up for the previous editor. MODIFY_ACTION is bound before
	          // USER_LOGIN because that is the column order of SQL_ITEM_HISTORY_LIST.
	          String userLogin = getUserLogin(modifyUser, conn);
	          stmt.setString(colNum++, oldModifyAction);
	          stmt.setString(colNum++, userLogin);
	
	          stmt.setLong(colNum++, oldRecordState.longValue());
	          stmt.setLong(colNum++, oldProductionState.longValue());
	          stmt.setLong(colNum++, oldWorkflowState.longValue());
	          stmt.setString(colNum++, oldMessageId);
	          stmt.setString(colNum++, oldTransactionId);
	          stmt.setTimestamp(colNum++, oldStateUpdateTime);
	          stmt.setString(colNum++, oldStateUpdateMsg);
	          stmt.setString(colNum++, oldExternalSessionInfo);
	          stmt.setTimestamp(colNum++, sqlTime);
	          // STAGING_ITEM_ID is followed by OPERATION_USER, taken from the session user who is
	          // saving now, and OPERATION_JOB_ID, which is always NULL here.
	          setStatementLong(stmt, this.stagingItemId, colNum++);
	          if ((bsession != null) && (bsession.getBuser() != null)) {
	            stmt.setLong(colNum++, bsession.getBuser().getUserId().longValue());
	          }
	          else {
	            stmt.setNull(colNum++, -5);
	          }
	          stmt.setNull(colNum++, -5);
	          setStatementLong(stmt, this.validationLevelInd, colNum++);
	          setStatementLong(stmt, this.securityContextValue, colNum++);
	          
	          setStatementLong(stmt, this.mergedIntoItemId, colNum++);
	          
	          // SQL Server and PostgreSQL return the generated id only when executed directly; in
	          // batch mode the row is queued and the id stays unknown. Oracle already knows its id
	          // and simply executes.
	          if (DataAccessHelper.isSQLServer() || DataAccessHelper.isPostgreSQL) {
	            if (bmriSQL == null)
	            {
	              identityResultSet = stmt.executeQuery();
	              if (identityResultSet.next()) {
	                long historyId = identityResultSet.getLong(1);
	                itemHistoryId = new Long(historyId);
	              }
	            }
	            else {
	              stmt.addBatch();
	            }
	          } else {
	            stmt.execute();
	          }
	        }

	        // Put even when nothing was written, in which case the key is null and the map empty;
	        // callers take the single key as the history id.
	        historyIdAttrValues.put(itemHistoryId, changedAttrValues);
	      }
	      catch (Exception e)
	      {
	        throw e;
	      } finally {
	        if (rs1 != null) {
	          rs1.close();
	        }
	        if (identityResultSet != null) {
	          identityResultSet.close();
	        }
	        // Statements borrowed from bmriSQL belong to the batch and must stay open, so only
	        // locally prepared ones are closed.
	        if (bmriSQL == null)
	        {
	          if (stmt != null) {
	            stmt.close();
	          }
	          if (st1 != null) {
	            st1.close();
	          }
	        }
	      }
	      return historyIdAttrValues;
	    }

	  	/**
	  	 * Binds through int, so a value outside the int range is narrowed: 3000000000 becomes
	  	 * -1294967296. A null is bound as a typed NULL using the type code given in the call.
	  	 */
	  	private static void setStatementInt(PreparedStatement stmt, Long value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setInt(colNum, value.intValue());
	        else
	          stmt.setNull(colNum, 4);
	      }

	      /**
	       * Null-aware long binding, used for the nullable id and indicator columns of the history
	       * writers.
	       */
	      private static void setStatementLong(PreparedStatement stmt, Long value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setLong(colNum, value.longValue());
	        else
	          stmt.setNull(colNum, -5);
	      }

	      private static void setStatementStr(PreparedStatement stmt, String value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setString(colNum, value);
	        else
	          stmt.setNull(colNum, 12);
	      }

	      private static void setStatementTimestamp(PreparedStatement stmt, Timestamp value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setTimestamp(colNum, value);
	        else
	          stmt.setNull(colNum, 93);
	      }

	      private HashMap<String, ?> getOldStatusValues(Connection conn)
	        throws Exception
	      {
	        // Reads the stored status columns of this item into a map keyed by column name.
	        // Numeric columns go through getInt, so a NULL comes back as 0 rather than null: an
	        // item never edited has ATTR_LAST_UPDATE_BY 0. Strings and timestamps keep null. Only
	        // 13 of the selected columns are put into the map, and it stays empty when the row
	        // does not exist.
	        HashMap<String, Object> returnMap = new HashMap<String, Object>();

	        PreparedStatement st = null;
	        ResultSet rs = null;
	        try {
	          String itemStatusSql = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_MASTER_REPOSITORY_ITEM bmi WHERE ITEM_ID = ?";
	          st = conn.prepareStatement(itemStatusSql);
	          st.setLong(1, this.itemId.longValue());
	          rs = st.executeQuery();
	          if (rs.next())
	          {
	            returnMap.put("RECORD_STATE", new Long(rs.getInt("RECORD_STATE")));
	            returnMap.put("PRODUCTION_STATE", new Long(rs.getInt("PRODUCTION_STATE")));
	            returnMap.put("WORKFLOW_STATE", new Long(rs.getInt("WORKFLOW_STATE")));
	            returnMap.put("MESSAGE_ID", rs.getString("MESSAGE_ID"));
	            returnMap.put("TRANSACTION_ID", rs.getString("TRANSACTION_ID"));
	            returnMap.put("STATE_UPDATE_MSG", rs.getString("STATE_UPDATE_MSG"));
	            returnMap.put("STATE_UPDATE_TIME", rs.getTimestamp("STATE_UPDATE_TIME"));
	            returnMap.put("MODIFY_ACTION", rs.getString("MODIFY_ACTION"));
	            returnMap.put("CREATED_BY", new Long(rs.getInt("CREATED_BY")));
	            returnMap.put("ATTR_LAST_UPDATE_BY", new Long(rs.getInt("ATTR_LAST_UPDATE_BY")));
	            returnMap.put("CREATION_DATETIME", rs.getTimestamp("CREATION_DATETIME"));
	            returnMap.put("ATTR_LAST_UPDATE_DATETIME", rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME"));
	            returnMap.put("EXTERNAL_SESSION_INFO", rs.getString("EXTERNAL_SESSION_INFO"));
	          }
	        }
	        catch (Exception e) {
	          throw e;
	        }
	        finally {
	          if (rs != null) {
	            rs.close();
	          }
	          if (st != null) {
	            closeStatement(st);
	          }
	        }
	        return returnMap;
	      }

	      /**
	       * Picks the user of the previous change: the last attribute editor, or the creator when
	       * that editor is null or 0 or the stored action is "create". Example: last editor 0,
	       * which is a NULL read through getInt, and creator 5 gives 5.
	       */
	      private static Long getModifyUser(Long lastUpdateBy, String oldModifyAction, Long createdBy)
	        throws Exception
	      {
	        Long modifyUser = lastUpdateBy;
	        if ((lastUpdateBy == null) || (lastUpdateBy.longValue() == 0L) || ("create".equals(oldModifyAction))) {
	          modifyUser = createdBy;
	        }
	        return modifyUser;
	      }

	      /**
	       * Picks the time of the previous change: the last attribute update time, or the creation
	       * time when that is null or the stored action is "create".
	       */
	      private static Timestamp getModifyTime(Timestamp oldCreateTime, String oldModifyAction, Timestamp oldUpdateTime)
	        throws Exception
	      {
	        Timestamp modifyTime = oldUpdateTime;
	        if ((oldUpdateTime == null) || ("create".equals(oldModifyAction))) {
	          modifyTime = oldCreateTime;
	        }
	        return modifyTime;
	      }

	      /**
	       * Resolves a login through DataCacheManager first. On a miss B_USER is queried, the last
	       * matching row wins, and the result is cached, including the fallback "UNAVAILABLE" when
	       * no user row exists, so later calls skip the query.
	       */
	      private static String getUserLogin(Long userId, Connection conn)
	        throws Exception
	      {
	        String login = "UNAVAILABLE";

	        String cachedLogin = DataCacheManager.getUserLogin(userId);
	        if (cachedLogin == null) {
	          PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
	          st.setLong(1, userId.longValue());
	          ResultSet rs = st.executeQuery();
	          while (rs.next()) {
	            login = rs.getString(1);
	          }
	          if (rs != null) {
	            rs.close();
	          }
	          closeStatement(st);
	          DataCacheManager.putUserLogin(new Long(userId.longValue()), login);
	        }
	        else {
	          login = cachedLogin;
	        }

	        return login;
	      }

	      private static int determineIfShouldDeleteCustItem(int recipientState, int custRepId, int masterRepId, int custRepOutputMode, Connection conn)
	        throws Exception
	      {
	        return 3;
	      }

	  	/**
	  	 * Writes the history row for a delete from the values held by this object rather than from
	  	 * the stored row, with action "delete" and the session user as both MODIFIED_BY and
	  	 * OPERATION_USER. bsession and its user must be non-null, because their id and login are
	  	 * bound unconditionally.
	  	 */
	  	private void recordItemHistoryForDelete(Connection conn, Bsession bsession)
	      throws Exception
	    {
	      PreparedStatement stmt = conn.prepareStatement(SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()]);
	      int pos = 1;
	      // Oracle supplies the history id from the sequence; the other dialects generate it, and
	      // the generated id is not read here.
	      if ((!DataAccessHelper.isSQLServer()) && (!DataAccessHelper.isPostgreSQL))
	      {
	        long historyId = DataAccessHelper.getNextSequenceNumber(conn);
	        stmt.setLong(pos++, historyId);
	      }
	      stmt.setLong(pos++, this.repositoryId.longValue());
	      stmt.setLong(pos++, this.itemId.longValue());
		// ATTR_DATA comes from this object, which delete() loads beforehand when it was missing.
		if (DataAccessHelper.isSQLServer()) {
			stmt.setString(pos++, this.attrData);
		}
		else if (DataAccessHelper.isPostgreSQL) {
			SQLXML sqlxml = conn.createSQLXML();
			sqlxml.setString(this.attrData);
			stmt.setSQLXML(pos++, sqlxml);
		}
		else {
			CLOB clob = BmasterRepositoryItem.getCLOB(this.attrData, conn);
			stmt.setObject(pos++, clob);
		}

	      // One timestamp serves as both MODIFICATION_DATETIME and ENTRY_DATETIME.
	      java.util.Calendar cal = java.util.Calendar.getInstance();
	      Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());
	      stmt.setTimestamp(pos++, sqlTime);
	      stmt.setLong(pos++, bsession.getBuser().getUserId().longValue());
	      stmt.setString(pos++, "delete");
	      stmt.setString(pos++, bsession.getBuser().getLogin());
	      // State and staging values are bound through int here; see setStatementInt for values
	      // outside that range.
	      setStatementInt(stmt, this.recordState, pos++);
	      setStatementInt(stmt, this.productionState, pos++);
	      setStatementInt(stmt, this.workflowState, pos++);
	      setStatementStr(stmt, this.messageId, pos++);
	      setStatementStr(stmt, this.transactionId, pos++);
	      setStatementTimestamp(stmt, this.stateUpdateTime, pos++);
	      setStatementStr(stmt, this.stateUpdateMsg, pos++);
	      setStatementStr(stmt, this.externalSessionInfo, pos++);
	      stmt.setTimestamp(pos++, sqlTime);
	      setStatementInt(stmt, this.stagingItemId, pos++);
	      if ((bsession != null) && (bsession.getBuser() != null)) {
	        stmt.setLong(pos++, bsession.getBuser().getUserId().longValue());
	      } else {
	        stmt.setNull(pos++, -5);
	      }
	      stmt.setNull(pos++, -5);
	      setStatementLong(stmt, this.validationLevelInd, pos++);
	      setStatementLong(stmt, this.securityContextValue, pos++);
	      setStatementLong(stmt, this.mergedIntoItemId, pos++);
	      // Executed at once and closed; this statement is always prepared locally, never taken
	      // from a batch.
	      stmt.execute();
	      stmt.close();
	    }

	  	 /**
	  	  * Unlike setStatementLong, this does nothing at all when the statement is null and names
	  	  * the NULL type through java.sql.Types; recordItemHistoryForStatusChange uses it and its
	  	  * two siblings.
	  	  */
	  	 private void setLongValue(PreparedStatement stmt, int idx, Long value) throws Exception {
		        if (stmt != null) {
		            if (value != null) {
		                stmt.setLong(idx, value);
		            } else {
		                stmt.setNull(idx, Types.BIGINT);
		            }
		        }
		    }

		    private void setStringValue(PreparedStatement stmt, int idx, String value) throws Exception {
		        if (stmt != null) {
		            if (value != null) {
		                stmt.setString(idx, value);
		            } else {
		                stmt.setNull(idx, Types.VARCHAR);
		            }
		        }
		    }

		    private void setTimestampValue(PreparedStatement stmt, int idx, java.sql.Timestamp value) throws Exception {
		        if (stmt != null) {
		            if (value != null) {
		                stmt.setTimestamp(idx, value);
		            } else {
		                stmt.setNull(idx, Types.TIMESTAMP);
		            }
		        }
		    }

    // Writes the current ATTR_DATA together with the previous state values into the item history table
    private Long recordItemHistoryForStatusChange(Connection conn, Buser updatingUser, Long oldRecordState,
            Long oldProductionState, Long oldWorkflowState, String oldMessageId, String oldTransactionId,
            String oldStateUpdateMsg, String oldModifyAction, Timestamp oldStateUpdateTime,
            String oldExternalSessionInfo, Timestamp modifyTime, Long currentValidationLevel,
            Long oldSecurityContextValue) throws Exception {
        // ATTR_DATA is read and the history row inserted on the connection obtained from
        // CustomDbConnection rather than on conn. conn only supplies the Oracle sequence number
        // and the PostgreSQL SQLXML object.
        CustomDbConnection customConnection = null;
        customConnection = new CustomDbConnection();
        Connection oracleConn = customConnection.getConnection();
        Long itemHistoryId = null;

        Calendar cal = Calendar.getInstance();
        Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());

        // The id is a Long concatenated into the WHERE clause, so the appended text is a plain
        // number.
        String sql = SQL_ATTR_DATA_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
        sql = sql + " WHERE ITEM_ID = " + itemId.longValue();

        PreparedStatement st = oracleConn.prepareStatement(sql);
        ResultSet rs = st.executeQuery();
        Clob clb = null;
        String attrData1 = "";
        // Oracle keeps the CLOB from the result set and binds it as is; the other dialects read a
        // string. With no row, attrData1 stays "" and clb stays null.
        if (rs.next()) {
            if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
                clb = rs.getClob("ATTR_DATA");
            } else {
                attrData1 = rs.getString("ATTR_DATA");
            }
            rs.close();
        }
        closeStatement(st);

        PreparedStatement stmt = oracleConn.prepareStatement(SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()]);
        int pos = 1;
        // Oracle takes the history id from a sequence, the other databases return a generated identity
        if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
            long historyId = DataAccessHelper.getNextSequenceNumber(conn);
            itemHistoryId = new Long(historyId);
            stmt.setLong(pos++, historyId);
        }
        // repositoryId and itemId are unboxed and must be set.
        stmt.setLong(pos++, repositoryId);
        stmt.setLong(pos++, itemId);
        if (DataAccessHelper.isSQLServer()) {
            stmt.setString(pos++, attrData1);
        } else if (DataAccessHelper.isPostgreSQL) {
            SQLXML sqlxml = conn.createSQLXML();
            sqlxml.setString(attrData1);
            stmt.setSQLXML(pos++, sqlxml);
        } else {
            stmt.setObject(pos++, clb);
        }
        // modifyTime and updatingUser describe the previous change, as the callers compute them
        // from the stored row.
        stmt.setTimestamp(pos++, modifyTime);
        if (updatingUser != null) {
            stmt.setLong(pos++, updatingUser.getUserId());
        } else {
            stmt.setNull(pos++, Types.BIGINT);
        }
        stmt.setString(pos++, oldModifyAction);
        if (updatingUser != null) {
            stmt.setString(pos++, updatingUser.getLogin());
        } else {
            stmt.setNull(pos++, Types.VARCHAR);
        }

        setLongValue(stmt, pos++, oldRecordState);
        setLongValue(stmt, pos++, oldProductionState);
        setLongValue(stmt, pos++, oldWorkflowState);
        setStringValue(stmt, pos++, oldMessageId);
        setStringValue(stmt, pos++, oldTransactionId);
        setTimestampValue(stmt, pos++, oldStateUpdateTime);
        setStringValue(stmt, pos++, oldStateUpdateMsg);
        setStringValue(stmt, pos++, oldExternalSessionInfo);
        setTimestampValue(stmt, pos++, sqlTime);
        setStatementLong(stmt, stagingItemId, pos++);

        // add user info
        if (updatingUser != null) {
            stmt.setLong(pos++, updatingUser.getUserId());
        } else {
            stmt.setNull(pos++, Types.BIGINT);
        }
        // OPERATION_JOB_ID is always NULL on this path.
        stmt.setNull(pos++, Types.BIGINT);
        // currentValidationLevel is the new value held by this object and is unboxed, while the
        // security context value bound next is the stored one.
        stmt.setLong(pos++, currentValidationLevel);
        setLongValue(stmt, pos++, oldSecurityContextValue);
        setLongValue(stmt, pos++, mergedIntoItemId);

        // Oracle already has its id from the sequence; SQL Server and PostgreSQL return it from
        // the insert.
        if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
            stmt.execute();
        } else {
            ResultSet identityResultSet = stmt.executeQuery();
            if (identityResultSet.next()) {
                long historyId = identityResultSet.getLong(1);
                itemHistoryId = new Long(historyId);
            }
        }
        stmt.close();

        // Only the Oracle path commits and releases the connection obtained above.
        if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
            oracleConn.commit();
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                // nothing can be done if closing the connection fails
            }
        }
        return itemHistoryId;
    }

    // Determines the record state to store, either from the changed format attributes or from the current state
    private Long getNewRecordState(Connection conn, Bsession bsession, HashMap<Long, Object> mediaMappingHash,
            Session session) throws Exception {
        // Decides the RECORD_STATE that saveOrUpdate writes on an update. With
        // storeItem.calculateNewItemActionStatus set to "true", the stored and new XML are
        // compared and the catalog of the profile's format type picks the state. Otherwise the
        // fixed mapping at the end is applied to the current value.
        Long retRecordState = recordState;
        boolean calculateIAStatus = false;
        String calculateItemActionStatus = env.getConfig("storeItem.calculateNewItemActionStatus");
        if (calculateItemActionStatus != null && calculateItemActionStatus.equalsIgnoreCase("true")) {
            calculateIAStatus = true;
        }
        if (calculateIAStatus) {
            retRecordState = recordState;
            Long oldRecordState = recordState;
            String withNoLock = "";
            if (DataAccessHelper.isSQLServer) {
                withNoLock = "WITH (NOLOCK)";
            }
            // One query finds the profile and its format type through the repository; SQL Server
            // gets NOLOCK hints on both tables.
            PreparedStatement st0 = conn.prepareStatement(new StringBuilder("select profile_id, format_type_code from b_profile ")
                    .append(withNoLock).append(" where profile_id = (select profile_id from B_MASTER_REPOSITORY ")
                    .append(withNoLock).append(" where master_repository_id = ?)").toString());
            st0.setLong(1, repositoryId);
            ResultSet rs0 = st0.executeQuery();
            long profileId = 0L;
            String formatTypeCode = "";
            // Without a profile row, and further down without an ATTR_DATA row, the current record
            // state is returned unchanged after a severe log entry.
            if (rs0.next()) {
                profileId = rs0.getLong(1);
                formatTypeCode = rs0.getString(2);
                rs0.close();
                st0.close();
                PreparedStatement st1 = conn.prepareStatement(new StringBuilder(String.valueOf(SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()]))
                        .append(" where ITEM_ID = ?").toString());
                st1.setLong(1, itemId);
                ResultSet rs1 = st1.executeQuery();
                String attrData1 = null;
                if (rs1.next()) {
                    attrData1 = DataAccessHelper.getAttrDataStringFromResultSet(rs1);
                    rs1.close();
                    st1.close();
                    BmasterRepositoryItem currentItem = new BmasterRepositoryItem();
                    currentItem.setAttrData(attrData1);
                    ArrayList<ChangedFormatAttrObject> changedAttrObjects = new ArrayList<>();
                    ItemData currentItemData = new ItemData(currentItem);
                    Document currentDoc = currentItemData.getDoc();
                    ItemData newItemData = new ItemData(this);
                    List<Content> currentChildren = currentDoc.getContent();
                    // compare the stored attribute values with the new ones
                    for (Content currentElement : currentChildren) {
                        if (currentElement instanceof Element) {
                            Element elem = (Element) currentElement;
                            List<Element> currentAttrs = elem.getChildren();
                            Iterator<Element> attrIter = currentAttrs.iterator();
                            boolean done = false;
                            while (attrIter.hasNext() && !done) {
                                Element attr = attrIter.next();
                                String currentValue = attr.getValue();
                                String newValue = newItemData.getElement(attr.getName());
                                // Only attributes that are present and non-null on both sides and
                                // have different text count. Attributes that exist only in the new
                                // XML are never visited here, unlike in the history check.
                                if (currentValue != null && newValue != null && !currentValue.equals(newValue)) {
                                    // Each changed attribute's definition is fetched by the id in
                                    // its name; attributes without a B_FORMAT_ATTR row are
                                    // skipped.
                                    ChangedFormatAttrObject cfao = getChangedFormatAttrDef(conn, profileId,
                                            attr.getName());
                                    if (cfao != null) {
                                        cfao.setOldValue(currentValue);
                                        cfao.setNewValue(newValue);
                                        changedAttrObjects.add(cfao);
                                    }
                                }
                            }
                        }
                    }
                    // The catalog receives the current state and the list of changed attributes
                    // with their old and new values; a null answer keeps the current state.
                    if (changedAttrObjects.size() > 0) {
                        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
                        Long newRecordState = baseCatalog.determineNewItemState(oldRecordState, changedAttrObjects,
                                false, true);
                        if (newRecordState != null) {
                            retRecordState = newRecordState;
                        }
                        // When at least one changed attribute was found, a production state of 2
                        // is set to 1 on this object, and saveOrUpdateCommon then writes it; both
                        // branches return the same state.
                        if (getProductionState().intValue() == 2) {
                            setProductionState(new Long(1L));
                            return retRecordState;
                        }
                    }
                    return retRecordState;
                }
                st1.close();
                logger.severe("ERROR: recordAttrDataChangesForHistory: could not access current ATTR_DATA - NO ITEM HISTORY SAVED!");
                return retRecordState;
            }
            st0.close();
            logger.severe("ERROR: recordAttrDataChangesForHistory: could not access profileId - NO ITEM HISTORY SAVED!");
            return retRecordState;
        }
        // Fixed mapping when the calculation is off: null or 1 stays 1, 3 stays 3, and any other
        // value becomes 2. Example: 5 gives 2 and null gives 1.
        retRecordState = recordState;
        Long oldRecordState = recordState;
        if (oldRecordState != null && oldRecordState.intValue() != 1) {
            if (oldRecordState != null && oldRecordState.intValue() != 3) {
                retRecordState = new Long(2L);
            } else {
                retRecordState = new Long(3L);
            }
        } else {
            retRecordState = new Long(1L);
        }
        return retRecordState;
    }

    /**
     * A reduced save with no deadlock retry, no batch statements and no record state
     * recalculation. An update uses the full statement only when PK_COL_1 is non-empty. When
     * ATTR_DATA is present, a history row is always written because forceUpdate is true. bsession
     * must be non-null.
     */
    public CustomItemId saveOrUpdateLimited(Session session, Connection conn, Bsession bsession) throws Exception {
        String sql = "";
        boolean isInsert = false;
        HashMap<Long, HashMap<String, String>> historyIdAttrValues = null;
        Long itemHistoryId = null;
        if (bsession.getExternalSessionInfo() != null && bsession.getExternalSessionInfo().length() > 0) {
            setExternalSessionInfo(bsession.getExternalSessionInfo());
        }
        if (itemId == null) {
            sql = SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
            isInsert = true;
        } else {
            if (getPkCol1() != null && !getPkCol1().equals("")) {
                sql = SQL_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
            } else {
                sql = SQL_UPDATE_NO_PK_LIST[DataAccessHelper.getDatabaseServerIndex()];
            }
            if (attrData != null) {
                historyIdAttrValues = recordAttrDataChangesForHistory(conn, session, bsession, true, null);
                if (historyIdAttrValues != null) {
                    Iterator<Long> iter = historyIdAttrValues.keySet().iterator();
                    // The map always holds exactly one entry, so its single key is the history id,
                    // possibly null.
                    itemHistoryId = iter.next();
                }
            }
        }
        // The overload without a statement always prepares, executes and closes its own.
        return saveOrUpdateCommon(conn, sql, isInsert, itemHistoryId, false);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash) throws Exception {
        // Defaults to no recreate, no job and no sync-in, so no batch statements are involved.
        boolean isRecreate = false;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, isRecreate);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, boolean isRecreate) throws Exception {
        Long jobId = null;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, isRecreate, jobId);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, boolean isRecreate, Long jobId) throws Exception {
        boolean fromSyncIn = false;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, isRecreate, jobId, fromSyncIn);
    }

    // Repeats the save while the retry info reports a deadlock that should be retried
    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, boolean isRecreate, Long jobId, boolean fromSyncIn) throws Exception {
        // The inner call returns null when isRetryNeeded accepts its exception. The loop repeats
        // while isLastRetry() is false, sleeping getInterval() between attempts, and returns the
        // result of the last attempt.
        DBRetryInfo retry = new DBRetryInfo(logger);
        CustomItemId cid = null;
        do {
            retry.clear();
            cid = saveOrUpdate(session, conn, bsession, mediaMappingHash, retry, isRecreate, jobId, fromSyncIn);
            if (!retry.isLastRetry()) {
                logger.info("Database deadlocked, retry saveOrUpdate");
                Thread.sleep(retry.getInterval());
            }
        } while (!retry.isLastRetry());
        return cid;
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, DBRetryInfo retry, boolean isRecreate) throws Exception {
        // Same defaults as the other overloads, but with the caller's retry info and without a
        // retry loop of its own.
        Long jobId = null;
        boolean fromSyncIn = false;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, retry, isRecreate, jobId, fromSyncIn);
    }

    /**
     * Chooses the statement, records history and the new record state for updates, then hands over
     * to saveOrUpdateCommon. isRecreate is checked first; otherwise a null itemId means insert and
     * anything else update. With a jobId the bmriSQL statements are used and the row joins their
     * batch; fromSyncIn alone only makes bmriSQL supply the history and ATTR_DATA statements.
     */
    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, DBRetryInfo retry, boolean isRecreate, Long jobId,
            boolean fromSyncIn) throws Exception {
        String sql = "";
        HashMap<Long, HashMap<String, String>> historyIdAttrValues = null;
        Long itemHistoryId = null;
        boolean isInsert = false;
        try {
            // An empty or missing session value leaves the object's own EXTERNAL_SESSION_INFO as
            // it was.
            if (bsession.getExternalSessionInfo() != null && bsession.getExternalSessionInfo().length() > 0) {
                setExternalSessionInfo(bsession.getExternalSessionInfo());
            }
            BmriSQL bmriSQL = null;
            // The batch statements come from bmriSQL, which is fetched when fromSyncIn is
            // true or a jobId is given.
            if (fromSyncIn || jobId != null) {
                bmriSQL = DataAccessHelper.getBmriSQL();
            }
            PreparedStatement stmt = null;
            if (isRecreate) {
                sql = SQL_INSERT_RECREATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
                // With a jobId, bmriSQL was fetched above and must be non-null here.
                if (jobId != null) {
                    stmt = bmriSQL.getInsertRecreateSt();
                }
            } else if (itemId == null) {
                sql = SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
                isInsert = true;
                if (jobId != null) {
                    stmt = bmriSQL.getInsertSt();
                }
            } else {
                // Any non-empty key value selects the full update. Example: PK_COL_1 "" and
                // PK_COL_2 "X" uses SQL_UPDATE_LIST, while all five null or empty uses the
                // statement that leaves the key columns untouched.
                if (getPkCol1() != null && !getPkCol1().equals("") || getPkCol2() != null && !getPkCol2().equals("")
                        || getPkCol3() != null && !getPkCol3().equals("")
                        || getPkCol4() != null && !getPkCol4().equals("")
                        || getPkCol5() != null && !getPkCol5().equals("")) {
                    sql = SQL_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
                    if (jobId != null) {
                        stmt = bmriSQL.getUpdateSt();
                    }
                } else {
                    sql = SQL_UPDATE_NO_PK_LIST[DataAccessHelper.getDatabaseServerIndex()];
                    if (jobId != null) {
                        stmt = bmriSQL.getUpdateNoPKSt();
                    }
                }
                // History is written before the update so that it still sees the stored row; with
                // ATTR_DATA null the history step is skipped.
                if (attrData != null) {
                    historyIdAttrValues = recordAttrDataChangesForHistory(conn, session, bsession, bmriSQL);
                    if (historyIdAttrValues != null) {
                        Iterator<Long> iter = historyIdAttrValues.keySet().iterator();
                        itemHistoryId = iter.next();
                        HashMap map = historyIdAttrValues.get(itemHistoryId);
                    }
                }
                // Only updates recalculate RECORD_STATE; inserts and recreates keep whatever the
                // caller set.
                Long newRS = getNewRecordState(conn, bsession, mediaMappingHash, session);
                setRecordState(newRS);
            }
            return saveOrUpdateCommon(conn, sql, stmt, isInsert, itemHistoryId, isRecreate);
        } catch (Exception e) {
            // Returning null tells the retry loop to try again; any other exception is logged at
            // fine level and rethrown.
            if (retry.isRetryNeeded(e, "BmasterRepositoryItem.saveOrUpdate")) {
                return null;
            }
            logger.fine("ERROR: saveOrUpdate: exception: " + e.getMessage());
            throw e;
        }
    }

    // Binds the item state columns and returns the next parameter index
    private int setItemStateValues(PreparedStatement st, boolean isRecreate) throws Exception {
        // Binds the leading columns shared by every insert and update here, in column order:
        // REPOSITORY_ID, the four flags, the three states, MESSAGE_ID, TRANSACTION_ID,
        // STATE_UPDATE_TIME and STATE_UPDATE_MSG. Without recreate they fill positions 1 to 12 and
        // 13 is returned; with recreate ITEM_ID takes 1 and 14 is returned.
        int num = 1;

        if (isRecreate) {
            st.setLong(num++, itemId);
        }

        // repositoryId is unboxed, so it must be set.
        st.setLong(num++, repositoryId);

        if (hasErrorInd != null) {
            st.setLong(num++, hasErrorInd);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (syncAction != null) {
            st.setLong(num++, syncAction);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (syncActionDelete != null) {
            st.setLong(num++, syncActionDelete);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (isDuplicate != null) {
            st.setLong(num++, isDuplicate);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (recordState != null) {
            st.setLong(num++, recordState);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (productionState != null) {
            st.setLong(num++, productionState);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (workflowState != null) {
            st.setLong(num++, workflowState);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        // Strings are bound with setString even when null, while the numeric columns get an
        // explicit typed NULL.
        st.setString(num++, messageId);
        st.setString(num++, transactionId);

        if (stateUpdateTime != null) {
            st.setTimestamp(num++, stateUpdateTime);
        } else {
            st.setNull(num++, Types.DATE);
        }

        st.setString(num++, stateUpdateMsg);
        return num;
    }

    /**
     * Inserts the item without its attribute data, then stores the attribute data with a separate update.
     * @param conn the Connection to use
     * @return Long itemId
     * @throws Exception
     */
    private Long insertThenUpdateAttrData(Connection conn) throws Exception {
        // Used when the combined insert fails on SQL Server or PostgreSQL. It inserts every other
        // column, reads the new id from the select scope_identity() at the end of the text, then
        // writes ATTR_DATA with a second update. itemIdValue starts at -1 and is returned
        // unchanged when the insert gives back no row.
        long itemIdValue = -1;
        java.lang.String sql = "set nocount on;INSERT INTO B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, CREATION_DATETIME, CREATED_BY, LAST_UPDATE_DATETIME, LAST_UPDATE_BY, MODIFY_ACTION, ATTR_LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, EXTERNAL_SESSION_INFO, PLT_ITEM_ID, STAGING_ITEM_ID, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); select scope_identity() ";
        PreparedStatement st = null;
        ResultSet rs = null;
        logger.fine("enter.  attr_data: "+attrData);
        try {
            st = conn.prepareStatement(sql);
            // Positions 1 to 12 hold the state values, 13 to 17 the key columns and 18 onwards the
            // 20 trailing columns, 37 placeholders in all.
            int num = setItemStateValues(st, false);
            st.setString(num++, pkCol1);
            st.setString(num++, pkCol2);
            st.setString(num++, pkCol3);
            st.setString(num++, pkCol4);
            st.setString(num++, pkCol5);
            int colNum = num;
            if (!DataAccessHelper.isSQLServer && !DataAccessHelper.isPostgreSQL) {
                st.setLong(colNum++, itemIdValue);
            }
            setStatementDateValue(creationDatetime, st, colNum++);
            setStatementLongValue(createdBy, st, colNum++);
            setStatementDateValue(lastUpdateDatetime, st, colNum++);
            setStatementLongValue(lastUpdateBy, st, colNum++);
            st.setString(colNum++, modifyAction);
            setStatementLongValue(attrLastUpdateBy, st, colNum++);
            setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
            st.setString(colNum++, externalSessionInfo);
            setStatementLongValue(pltItemId, st, colNum++);
            setStatementLongValue(stagingItemId, st, colNum++);
            setStatementLongValue(globalInd, st, colNum++);
            setStatementLongValue(validationLevelInd, st, colNum++);
            setStatementLongValue(overallErrorInd, st, colNum++);
            setStatementLongValue(hasErrorInd1, st, colNum++);
            setStatementLongValue(hasErrorInd2, st, colNum++);
            setStatementLongValue(hasErrorInd3, st, colNum++);
            setStatementLongValue(hasErrorInd4, st, colNum++);
            setStatementLongValue(hasErrorInd5, st, colNum++);
            setStatementLongValue(securityContextValue, st, colNum++);
            setStatementLongValue(mergedIntoItemId, st, colNum++);
            rs = st.executeQuery();
            if (rs.next()) {
                itemIdValue = rs.getLong(1);
                this.itemId = new Long(itemIdValue);
                // The first statement is closed before st is reused, so the finally block only has
                // the update statement left to close.
                st.close();
                // The id is a long read from the database, so the concatenated WHERE clause is a
                // plain number.
                st = conn.prepareStatement("UPDATE B_MASTER_REPOSITORY_ITEM set ATTR_DATA = ? where ITEM_ID = " + itemIdValue);
                if (DataAccessHelper.isSQLServer) {
                    st.setString(1, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(1, sqlxml);
                }
                st.execute();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                closeStatement(st);
            }
        }
        logger.fine("exit ");
        return new Long(itemIdValue);
    }

    /**
     * Set numeric statement value if not null.
     * @param var  value to be set
     * @param st   PreparedStatement object
     * @param colNum   index of column in st
     * @throws Exception
     */
    private static void setStatementLongValue(Long var, PreparedStatement st, int colNum) throws Exception {
        // Binds a BIGINT-typed NULL when unset; used for every nullable number in the inserts and
        // updates.
        if (var != null) {
            st.setLong(colNum, var.longValue());
        } else {
            st.setNull(colNum, Types.BIGINT);
        }
    }

    /**
     * Set date statement value if not null.
     * @param var  value to be set
     * @param st   PreparedStatement object
     * @param colNum   index of column in st
     * @throws Exception
     */
    private static void setStatementDateValue(Timestamp var, PreparedStatement st, int colNum) throws Exception {
        // The colNum++ only changes the local copy, so callers advance their own index. A null is
        // bound as DATE, unlike setStatementTimestampValue.
        if (var != null)
            st.setTimestamp(colNum++, var);
        else
            st.setNull(colNum++, Types.DATE);
    }

    /**
     * Set Timestamp statement value if not null.
     * @param var  value to be set
     * @param st   PreparedStatement object
     * @param colNum   index of column in st
     * @throws Exception
     */
    private static void setStatementTimestampValue(Timestamp var, PreparedStatement st, int colNum) throws Exception {
        // Same as setStatementDateValue but with a TIMESTAMP-typed NULL; updateStatus uses it for
        // STATE_UPDATE_TIME.
        if (var != null)
            st.setTimestamp(colNum++, var);
        else
            st.setNull(colNum++, Types.TIMESTAMP);
    }

    /**
     * This method persists the record to the database.
     * It will execute an insert when the record is new, using the values held by this object.
     * It will execute an update when the record is existing, once again using the values held by this object.
     * @param conn the Connection to use
     * @param sql the sql statement to execute
     * @return the item id and item history id of the saved record
     * @throws Exception
     */
    public CustomItemId saveOrUpdateCommon(Connection conn, String sql, boolean isInsert, Long itemHistoryId, boolean isRecreate) throws Exception {
        CLOB clob = null;
        CustomItemId cid = new CustomItemId();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // The Oracle path needs the id before the insert and takes it from the sequence. SQL
            // Server and PostgreSQL get it from the insert's result below, so it stays -1 until
            // then.
            long itemIdValue = -1;
            if (this.itemId != null) {
                itemIdValue = this.itemId.longValue();
            } else if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
                itemIdValue = DataAccessHelper.getNextSequenceNumber(conn);
                this.itemId = new Long(itemIdValue);
            }
            st = conn.prepareStatement(sql);
            int num = setItemStateValues(st, isRecreate);
            // The statement is recognised by its text: every insert and the full update contain
            // "PK_COL_1", and the update without key columns does not. indexOf > 0 is enough
            // because no statement starts with that column name.
            if (sql.indexOf("PK_COL_1") > 0) {
                st.setString(num++, this.pkCol1);
                st.setString(num++, this.pkCol2);
                st.setString(num++, this.pkCol3);
                st.setString(num++, this.pkCol4);
                st.setString(num++, this.pkCol5);
                // ATTR_DATA is bound per dialect: a string for SQL Server, SQLXML for PostgreSQL,
                // a temporary CLOB for Oracle, and a typed NULL on Oracle when there is no XML.
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                // Inserts and recreates bind the 20 trailing columns starting with
                // CREATION_DATETIME. After the 18 leading values this fills 38 placeholders on SQL
                // Server and PostgreSQL, or 39 with the ITEM_ID of a recreate.
                if (isInsert || isRecreate) {
                    int colNum = num;
                    // Oracle's insert lists ITEM_ID right after ATTR_DATA, so the sequence value
                    // goes here.
                    if (!DataAccessHelper.isSQLServer && !DataAccessHelper.isPostgreSQL) {
                        st.setLong(colNum++, itemIdValue);
                    }
                    setStatementDateValue(creationDatetime, st, colNum++);
                    setStatementLongValue(createdBy, st, colNum++);
                    setStatementDateValue(lastUpdateDatetime, st, colNum++);
                    setStatementLongValue(lastUpdateBy, st, colNum++);
                    st.setString(colNum++, modifyAction);
                    setStatementLongValue(attrLastUpdateBy, st, colNum++);
                    setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
                    st.setString(colNum++, this.externalSessionInfo);
                    setStatementLongValue(this.pltItemId, st, colNum++);
                    setStatementLongValue(this.stagingItemId, st, colNum++);
                    setStatementLongValue(this.globalInd, st, colNum++);
                    setStatementLongValue(this.validationLevelInd, st, colNum++);
                    setStatementLongValue(this.overallErrorInd, st, colNum++);
                    setStatementLongValue(this.hasErrorInd1, st, colNum++);
                    setStatementLongValue(this.hasErrorInd2, st, colNum++);
                    setStatementLongValue(this.hasErrorInd3, st, colNum++);
                    setStatementLongValue(this.hasErrorInd4, st, colNum++);
                    setStatementLongValue(this.hasErrorInd5, st, colNum++);
                    setStatementLongValue(this.securityContextValue, st, colNum++);
                    setStatementLongValue(this.mergedIntoItemId, st, colNum++);
                } else {
                    // The full update's tail differs from the insert's: the attribute update time
                    // comes before its user, CREATED_BY comes last, and ITEM_ID closes the list
                    // for the WHERE clause, 38 values in all.
                    setStatementDateValue(lastUpdateDatetime, st, num++);
                    setStatementLongValue(lastUpdateBy, st, num++);
                    st.setString(num++, modifyAction);
                    setStatementDateValue(attrLastUpdateDatetime, st, num++);
                    setStatementLongValue(attrLastUpdateBy, st, num++);
                    st.setString(num++, this.externalSessionInfo);
                    setStatementLongValue(this.pltItemId, st, num++);
                    setStatementLongValue(this.stagingItemId, st, num++);
                    setStatementLongValue(this.globalInd, st, num++);
                    setStatementLongValue(this.validationLevelInd, st, num++);
                    setStatementLongValue(this.overallErrorInd, st, num++);
                    setStatementLongValue(this.hasErrorInd1, st, num++);
                    setStatementLongValue(this.hasErrorInd2, st, num++);
                    setStatementLongValue(this.hasErrorInd3, st, num++);
                    setStatementLongValue(this.hasErrorInd4, st, num++);
                    setStatementLongValue(this.hasErrorInd5, st, num++);
                    setStatementLongValue(this.securityContextValue, st, num++);
                    setStatementLongValue(this.mergedIntoItemId, st, num++);
                    setStatementLongValue(createdBy, st, num++);
                    st.setLong(num++, itemIdValue);
                }
            } else {
                // Update without key columns: ATTR_DATA follows the 12 state values directly, and
                // the 18 trailing columns plus ITEM_ID bring the count to 32.
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                setStatementDateValue(lastUpdateDatetime, st, num++);
                setStatementLongValue(lastUpdateBy, st, num++);
                st.setString(num++, modifyAction);
                setStatementDateValue(attrLastUpdateDatetime, st, num++);
                setStatementLongValue(attrLastUpdateBy, st, num++);
                st.setString(num++, this.externalSessionInfo);
                setStatementLongValue(pltItemId, st, num++);
                setStatementLongValue(stagingItemId, st, num++);
                setStatementLongValue(globalInd, st, num++);
                setStatementLongValue(validationLevelInd, st, num++);
                setStatementLongValue(overallErrorInd, st, num++);
                setStatementLongValue(hasErrorInd1, st, num++);
                setStatementLongValue(hasErrorInd2, st, num++);
                setStatementLongValue(hasErrorInd3, st, num++);
                setStatementLongValue(hasErrorInd4, st, num++);
                setStatementLongValue(hasErrorInd5, st, num++);
                setStatementLongValue(securityContextValue, st, num++);
                setStatementLongValue(mergedIntoItemId, st, num++);
                st.setLong(num++, itemIdValue);
            }
            // A new row on SQL Server or PostgreSQL is executed as a query so the generated id can
            // be read. If that fails for any reason, insertThenUpdateAttrData repeats the insert
            // without ATTR_DATA and writes the XML separately.
            if (isInsert && (DataAccessHelper.isSQLServer() || DataAccessHelper.isPostgreSQL)) {
                try {
                    rs = st.executeQuery();
                    if (rs.next()) {
                        itemIdValue = rs.getLong(1);
                        this.itemId = new Long(itemIdValue);
                        logger.fine("itemId: " + itemIdValue);
                    }
                } catch (Exception e) {
                    logger.fine("exception caught - will try insert then update.  PK_COL_1: " + getPkCol1());
                    this.itemId = insertThenUpdateAttrData(conn);
                }
            } else {
                // Oracle inserts, recreates and every update are executed without reading a
                // result.
                st.execute();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                closeStatement(st);
            }
        }
        // The returned CustomItemId pairs the final item id with the history id chosen by the
        // caller.
        cid.setItemId(this.itemId);
        cid.setItemHistoryId(itemHistoryId);
        return cid;
    }

    /**
     * This method persists the record to the database.
     * When no statement is passed, it will execute an insert for a new record or an update for an existing one, using the values held by this object.
     * When a statement is passed, the bound values are added to its batch instead of being executed.
     * @param conn the Connection to use
     * @param sql the sql statement to execute
     * @param st the PrepareStatement object to use, if null, a local PrepareStatement will be created and executed.
     * @return the item id and item history id of the saved record
     * @throws Exception
     */
    public CustomItemId saveOrUpdateCommon(Connection conn, String sql, PreparedStatement st, boolean isInsert, Long itemHistoryId, boolean isRecreate) throws Exception {
        CLOB clob = null;
        CustomItemId cid = new CustomItemId();
        ResultSet rs = null;
        // isLocalStmt records whether this call prepared the statement. Only such a statement is
        // executed and closed here; one passed in from bmriSQL only gets the row added to its
        // batch.
        boolean isLocalStmt = false;
        try {
            long itemIdValue = -1;
            if (this.itemId != null) {
                itemIdValue = this.itemId.longValue();
            } else if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
                itemIdValue = DataAccessHelper.getNextSequenceNumber(conn);
                this.itemId = new Long(itemIdValue);
            }
            // The binding below repeats that of the overload without a statement and must stay in
            // step with it.
            if (st == null) {
                st = conn.prepareStatement(sql);
                isLocalStmt = true;
            }
            int num = setItemStateValues(st, isRecreate);
            if (sql.indexOf("PK_COL_1") > 0) {
                st.setString(num++, this.pkCol1);
                st.setString(num++, this.pkCol2);
                st.setString(num++, this.pkCol3);
                st.setString(num++, this.pkCol4);
                st.setString(num++, this.pkCol5);
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                if (isInsert || isRecreate) {
                    int colNum = num;
                    if (!DataAccessHelper.isSQLServer && !DataAccessHelper.isPostgreSQL) {
                        st.setLong(colNum++, itemIdValue);
                    }
                    setStatementDateValue(creationDatetime, st, colNum++);
                    setStatementLongValue(createdBy, st, colNum++);
                    setStatementDateValue(lastUpdateDatetime, st, colNum++);
                    setStatementLongValue(lastUpdateBy, st, colNum++);
                    st.setString(colNum++, modifyAction);
                    setStatementLongValue(attrLastUpdateBy, st, colNum++);
                    setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
                    st.setString(colNum++, this.externalSessionInfo);
                    setStatementLongValue(this.pltItemId, st, colNum++);
                    setStatementLongValue(this.stagingItemId, st, colNum++);
                    setStatementLongValue(this.globalInd, st, colNum++);
                    setStatementLongValue(this.validationLevelInd, st, colNum++);
                    setStatementLongValue(this.overallErrorInd, st, colNum++);
                    setStatementLongValue(this.hasErrorInd1, st, colNum++);
                    setStatementLongValue(this.hasErrorInd2, st, colNum++);
                    setStatementLongValue(this.hasErrorInd3, st, colNum++);
                    setStatementLongValue(this.hasErrorInd4, st, colNum++);
                    setStatementLongValue(this.hasErrorInd5, st, colNum++);
                    setStatementLongValue(this.securityContextValue, st, colNum++);
                    setStatementLongValue(this.mergedIntoItemId, st, colNum++);
                } else {
                    setStatementDateValue(lastUpdateDatetime, st, num++);
                    setStatementLongValue(lastUpdateBy, st, num++);
                    st.setString(num++, modifyAction);
                    setStatementDateValue(attrLastUpdateDatetime, st, num++);
                    setStatementLongValue(attrLastUpdateBy, st, num++);
                    st.setString(num++, this.externalSessionInfo);
                    setStatementLongValue(pltItemId, st, num++);
                    setStatementLongValue(stagingItemId, st, num++);
                    setStatementLongValue(globalInd, st, num++);
                    setStatementLongValue(validationLevelInd, st, num++);
                    setStatementLongValue(overallErrorInd, st, num++);
                    setStatementLongValue(hasErrorInd1, st, num++);
                    setStatementLongValue(hasErrorInd2, st, num++);
                    setStatementLongValue(hasErrorInd3, st, num++);
                    setStatementLongValue(hasErrorInd4, st, num++);
                    setStatementLongValue(hasErrorInd5, st, num++);
                    setStatementLongValue(securityContextValue, st, num++);
                    setStatementLongValue(mergedIntoItemId, st, num++);
                    setStatementLongValue(createdBy, st, num++);
                    st.setLong(num++, itemIdValue);
                }
            } else {
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                setStatementDateValue(lastUpdateDatetime, st, num++);
                setStatementLongValue(lastUpdateBy, st, num++);
                st.setString(num++, modifyAction);
                setStatementDateValue(attrLastUpdateDatetime, st, num++);
                setStatementLongValue(attrLastUpdateBy, st, num++);
                st.setString(num++, this.externalSessionInfo);
                setStatementLongValue(pltItemId, st, num++);
                setStatementLongValue(stagingItemId, st, num++);
                setStatementLongValue(globalInd, st, num++);
                setStatementLongValue(validationLevelInd, st, num++);
                setStatementLongValue(overallErrorInd, st, num++);
                setStatementLongValue(hasErrorInd1, st, num++);
                setStatementLongValue(hasErrorInd2, st, num++);
                setStatementLongValue(hasErrorInd3, st, num++);
                setStatementLongValue(hasErrorInd4, st, num++);
                setStatementLongValue(hasErrorInd5, st, num++);
                setStatementLongValue(securityContextValue, st, num++);
                setStatementLongValue(mergedIntoItemId, st, num++);
                st.setLong(num++, itemIdValue);
            }
            // A batched insert on SQL Server or PostgreSQL cannot read its generated id, so itemId
            // stays null in the result; the rewritten insert from loadBmriSQL records the ids in
            // its key table instead.
            if (isInsert && (DataAccessHelper.isSQLServer() || DataAccessHelper.isPostgreSQL)) {
                if (isLocalStmt) {
                    try {
                        rs = st.executeQuery();
                        if (rs.next()) {
                            itemIdValue = rs.getLong(1);
                            this.itemId = new Long(itemIdValue);
                            logger.fine("itemId: " + itemIdValue);
                        }
                    } catch (Exception e) {
                        logger.fine("exception caught - will try insert then update.  PK_COL_1: " + getPkCol1() + e.getMessage());
                        this.itemId = insertThenUpdateAttrData(conn);
                    }
                } else {
                    st.addBatch();
                }
            } else {
                // Locally prepared updates and Oracle inserts run through executeUpdate.
                if (isLocalStmt) { 
                    st.executeUpdate();
                } else {
                    st.addBatch();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null && isLocalStmt) { // only a locally created statement is closed here
                closeStatement(st);
            }
        }
        cid.setItemId(this.itemId);
        cid.setItemHistoryId(itemHistoryId);
        return cid;
    }

    /**
     * Compare new number with old number and return true if different.
     * @param newNum new number
     * @param oldNum old number
     * @return true if numbers are different.  false if same. 
     */
    private static boolean isNumberDifferent(int newNum, int oldNum) {
        boolean retVal = false;
        if (newNum != oldNum) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Compare new string with old string, ignoring case, and return true if different.
     * @param newStr  new string
     * @param oldStr  old string
     * @return true if strings are different.  false if same or both null. 
     */
    private static boolean isStringDifferent(String newStr, String oldStr) {
        // Compares ignoring case, so "abc" and "ABC" are the same, while null against "" counts as
        // different.
        boolean retVal = false;
        if (newStr == null && oldStr == null)
            retVal = false;
        else if (newStr != null && oldStr == null)
            retVal = true;
        else if (newStr == null && oldStr != null)
            retVal = true;
        else if (newStr != null && (false == newStr.equalsIgnoreCase(oldStr)))
            retVal = true;

        return retVal;
    }

    /**
     * Determine if new state and metadata show sufficient change to warrant inserting a record into history table.
     * Returns true if the old modify action is create, or if any one or more current values differ from their old values.
     * Returns false otherwise.
     * @param currentRecordState current record state
     * @param oldRecordState old record state
     * @param currentProductionState current production state
     * @param oldProductionState old production state
     * @param currentWorkflowState current workflow state
     * @param oldWorkflowState old workflow state
     * @param currentMessageId current message id
     * @param oldMessageId old message id
     * @param currentTransactionId current transaction id
     * @param oldTransactionId old transaction id
     * @param oldModifyAction old modify action
     * @param currentStateUpdateMsg current state update message
     * @param oldStateUpdateMsg old state update message
     * @param currentValidationLevel current validation level
     * @param oldValidationLevel old validation level
     * @param currentSecurityContextValue current security context value
     * @param oldSecurityContextValue old security context value
     * @return True if history record should be inserted.  False if not.
     */
    private static boolean getShouldRecordHistory(Long currentRecordState, Long oldRecordState,
                                                  Long currentProductionState, Long oldProductionState,
                                                  Long currentWorkflowState, Long oldWorkflowState,
                                                  String currentMessageId, String oldMessageId,
                                                  String currentTransactionId, String oldTransactionId,
                                                  String oldModifyAction, String currentStateUpdateMsg, String oldStateUpdateMsg,
                                                  Long currentValidationLevel, Long oldValidationLevel,
                                                  Long currentSecurityContextValue, Long oldSecurityContextValue) {
        // Unlike isValueDifferent, Objects.equals counts a null on one side only as a change: a
        // stored workflow state of null against a new 0 records history. String comparisons here
        // are case-sensitive; only the "create" check ignores case.
        boolean retVal = false;
        // Create Action
        if ( ( oldModifyAction != null && oldModifyAction.equalsIgnoreCase("create") ) ||
                // Record state changed
                !Objects.equals(currentRecordState, oldRecordState) ||
                // Production state changed
                !Objects.equals(currentProductionState, oldProductionState) ||
                // Workflow state changed
                !Objects.equals(currentWorkflowState, oldWorkflowState) ||
                // Message Id changed
                !Objects.equals(oldMessageId, currentMessageId) ||
                // Transaction Id changed
                !Objects.equals(oldTransactionId, currentTransactionId) ||
                // State Update Message changed
                !Objects.equals(oldStateUpdateMsg, currentStateUpdateMsg) ||
                // Validation Level changed
                !Objects.equals(currentValidationLevel, oldValidationLevel) ||
                // Security Context changed
                !Objects.equals(currentSecurityContextValue, oldSecurityContextValue)
        ) {
            retVal = true;
        }

        return retVal;
    }

	/**
	 * Writes this object's state and indicator columns without touching ATTR_DATA or the key
	 * columns, after reading the stored row to decide on a history row. Returns the history id, or
	 * null when no history was written, when its write failed, or when the item row is missing, in
	 * which case nothing is updated.
	 */
	public Long updateStatus(Connection conn, final Buser updatingUser) throws Exception {
		String sql = "";
		sql = 	"UPDATE B_MASTER_REPOSITORY_ITEM" +
			" SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?," +
			" PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?," +
			" STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, LAST_UPDATE_DATETIME = ?," +
			" LAST_UPDATE_BY = ?, MODIFY_ACTION = ?," +
			" CREATED_BY=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?," +
			" HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?," +
			" HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?," +
			" MERGED_INTO_ITEM_ID=?" +
			" WHERE ITEM_ID = ?";
		
		Long itemHistoryId = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {

			// itemId is unboxed and must be set.
			long itemIdValue = this.itemId;

			Long oldRecordState = null;
			Long oldProductionState = null;
			Long oldWorkflowState = null;

			String oldMessageId = null;
			String oldTransactionId = null;

			String oldStateUpdateMsg = null;
			java.sql.Timestamp oldStateUpdateTime = null;
			
			String oldModifyAction = null;
			String oldExternalSessionInfo = null;
			
			Long oldCreatedBy = null;
			Long oldLastUpdateBy = null;

			java.sql.Timestamp oldCreateTime = null;
			java.sql.Timestamp oldUpdateTime = null;
			
			Long oldValidationLevel = null;
			Long oldSecurityContextValue = null;
			
			String itemStatusSql = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, " +
					"WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, " +
					"STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, " +
					"EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, " +
					"GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, " +
					"HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, " +
					"SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID " +
					"from B_MASTER_REPOSITORY_ITEM bmi WHERE ITEM_ID = ?";
			st = conn.prepareStatement(itemStatusSql);
			st.setLong(1, this.itemId);
			rs = st.executeQuery();
					
			// Each wasNull check turns a NULL column back into null, so the comparison and the
			// history row see real nulls, unlike getOldStatusValues where NULL numbers read as 0.
			if(rs.next()){
				oldRecordState = new Long(rs.getLong("RECORD_STATE"));
				if (rs.wasNull()) {
					oldRecordState = null;
				}
				oldProductionState = new Long(rs.getLong("PRODUCTION_STATE"));
				if (rs.wasNull()) {
					oldProductionState = null;
				}
				oldWorkflowState = new Long(rs.getLong("WORKFLOW_STATE"));
				if (rs.wasNull()) {
					oldWorkflowState = null;
				}
				oldMessageId = rs.getString("MESSAGE_ID");
				if (rs.wasNull()) {
					oldMessageId = null;
				}
				oldTransactionId = rs.getString("TRANSACTION_ID");
				if (rs.wasNull()) {
					oldTransactionId = null;
				}
				oldStateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
				if (rs.wasNull()) {
					oldStateUpdateMsg = null;
				}
				oldStateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
				if (rs.wasNull()) {
					oldStateUpdateTime = null;
				}
				oldModifyAction = rs.getString("MODIFY_ACTION");
				if (rs.wasNull()) {
					oldModifyAction = null;
				}

				oldCreatedBy = new Long(rs.getLong("CREATED_BY"));
				if (rs.wasNull()) {
					oldCreatedBy = null;
				}
								
				oldLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
				if (rs.wasNull()) {
					oldLastUpdateBy = null;
				}
				
				oldCreateTime = rs.getTimestamp("CREATION_DATETIME");
				if (rs.wasNull()) {
					oldCreateTime = null;
				}
				
				oldUpdateTime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
				if (rs.wasNull()) {
					oldUpdateTime = null;
				}
				
				oldExternalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
				if (rs.wasNull()) {
					oldExternalSessionInfo = null;
				}

				oldValidationLevel = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
				if (rs.wasNull()) {
					oldValidationLevel = null;
				}
				
				oldSecurityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
				if (rs.wasNull()) {
					oldSecurityContextValue = null;
				}
				
			}else{
				// A missing row ends the call with no update and no history.
				closeStatement(st); 
				logger.severe("ERROR: updateStatus: could not access current status values - NO ITEM STATUS SAVED!");
				return itemHistoryId;
			}
						
			rs.close();
			
			// if status IDs changed, record the change
			boolean shouldRecordHistory = getShouldRecordHistory(this.recordState, oldRecordState, 
					this.productionState, oldProductionState, 
				    this.workflowState, oldWorkflowState,
				    this.messageId, oldMessageId, 
				    this.transactionId, oldTransactionId, 
				    oldModifyAction, 
				    this.stateUpdateMsg, oldStateUpdateMsg, 
				    this.validationLevelInd, oldValidationLevel,
				    this.securityContextValue, oldSecurityContextValue);
			if (shouldRecordHistory){				
				// The history row describes the previous change: its time and user come from the
				// stored row through getModifyTime and getModifyUser, and the login is looked up
				// for that user.
				Timestamp modifyTime = getModifyTime(oldCreateTime, oldModifyAction, oldUpdateTime);
				Long modifyUser = getModifyUser(oldLastUpdateBy, oldModifyAction, oldCreatedBy);
				String userLogin = getUserLogin(modifyUser, conn);
				Buser bmodifyUserObj = new Buser();
				bmodifyUserObj.setUserId(modifyUser);
				bmodifyUserObj.setLogin(userLogin);
				
					// A failing history write is logged and ignored, so the status update below
					// still runs.
					try{
						// changes in one of the important IDs, so create a history record for this item
						itemHistoryId = recordItemHistoryForStatusChange(conn, bmodifyUserObj, 
									oldRecordState, oldProductionState, oldWorkflowState, 
									oldMessageId, oldTransactionId, oldStateUpdateMsg, oldModifyAction, 
									oldStateUpdateTime, oldExternalSessionInfo, modifyTime, this.validationLevelInd, oldSecurityContextValue);
					}catch (Exception ex){
						ex.printStackTrace();
						logger.severe(ex);
					}
					
			}else{
				//if do not create history record, modify_action field should pick old value
				modifyAction = oldModifyAction;
			}

			closeStatement(st);
			
			// Positions follow SQL_UPDATE_STATUS, 1 to 26 for the SET columns and 27 for ITEM_ID.
			// repositoryId and createdBy are unboxed and must be set.
			st = conn.prepareStatement(sql);

			st.setLong(1, this.repositoryId);


			setStatementLongValue(this.hasErrorInd, st, 2);
			setStatementLongValue(this.syncAction, st, 3);
			setStatementLongValue(this.syncActionDelete, st, 4);
			setStatementLongValue(this.isDuplicate, st, 5);
			setStatementLongValue(this.recordState, st, 6);
			setStatementLongValue(this.productionState, st, 7);
			setStatementLongValue(this.workflowState, st, 8);
			st.setString(9, this.messageId);
			st.setString(10, this.transactionId);
			
			// STATE_UPDATE_TIME gets a TIMESTAMP-typed NULL while LAST_UPDATE_DATETIME gets a
			// DATE-typed one.
			setStatementTimestampValue(this.stateUpdateTime, st, 11);
			st.setString(12, this.stateUpdateMsg);
			
			setStatementDateValue(this.lastUpdateDatetime, st, 13);
			setStatementLongValue(this.lastUpdateBy, st, 14);
			// When no history was written, modifyAction was reset to the stored action above, so
			// the stored value is written back unchanged.
			st.setString(15, this.modifyAction);
			st.setLong(16, this.createdBy);
			
			setStatementLongValue(this.globalInd, st, 17);
			setStatementLongValue(this.validationLevelInd, st, 18);
			setStatementLongValue(this.overallErrorInd, st, 19);
			setStatementLongValue(this.hasErrorInd1, st, 20);
			setStatementLongValue(this.hasErrorInd2, st, 21);
			setStatementLongValue(this.hasErrorInd3, st, 22);
			setStatementLongValue(this.hasErrorInd4, st, 23);
			setStatementLongValue(this.hasErrorInd5, st, 24);
			setStatementLongValue(this.securityContextValue, st, 25);
			setStatementLongValue(this.mergedIntoItemId, st, 26);
			st.setLong(27, itemIdValue);

			st.execute();			
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				closeStatement(st);
		}
		
		return itemHistoryId;
	}

	// update record state, workflow state and modify action only
	public void updateActionStatus(Session session, Connection conn, final Buser updatingUser) throws Exception {
		// Writes only RECORD_STATE, WORKFLOW_STATE, the last-update columns and MODIFY_ACTION. The
		// stored row is read and compared exactly as in updateStatus, but when history is written
		// the action becomes "status change" instead of keeping this object's value.
		String sql = "";
		sql = 	"UPDATE B_MASTER_REPOSITORY_ITEM" +
			" SET RECORD_STATE = ?, LAST_UPDATE_DATETIME = ?," +
			" LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, WORKFLOW_STATE=?" +
			" WHERE ITEM_ID = ?";
		
		PreparedStatement st = null;
		ResultSet rs=null;
		try {

			long itemIdValue = this.itemId;
			Long oldRecordState = null;
			Long oldProductionState = null;
			Long oldWorkflowState = null;

			String oldMessageId = null;
			String oldTransactionId = null;

			String oldStateUpdateMsg = null;
			java.sql.Timestamp oldStateUpdateTime = null;
			
			String oldModifyAction = null;
			String oldExternalSessionInfo = null;
			
			Long oldCreatedBy = null;
			Long oldLastUpdateBy = null;
			
			Long oldValidationLevel = null;
			Long oldSecurityContextValue = null;

			java.sql.Timestamp oldCreateTime = null;
			java.sql.Timestamp oldUpdateTime = null;
			
			String itemStatusSql = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, " +
					"WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, " +
					"STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, " +
					"EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, " +
					"GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, " +
					"HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, " +
					"SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID " +
					"from B_MASTER_REPOSITORY_ITEM bmi WHERE ITEM_ID = ?";
			st = conn.prepareStatement(itemStatusSql);
			st.setLong(1, this.itemId);
			rs = st.executeQuery();
					
			// NULL columns are read back as null with the same wasNull pattern as updateStatus.
			if(rs.next()){
				oldRecordState = new Long(rs.getLong("RECORD_STATE"));
				if (rs.wasNull()) {
					oldRecordState = null;
				}
				oldProductionState = new Long(rs.getLong("PRODUCTION_STATE"));
				if (rs.wasNull()) {
					oldProductionState = null;
				}
				oldWorkflowState = new Long(rs.getLong("WORKFLOW_STATE"));
				if (rs.wasNull()) {
					oldWorkflowState = null;
				}
				oldMessageId = rs.getString("MESSAGE_ID");
				if (rs.wasNull()) {
					oldMessageId = null;
				}
				oldTransactionId = rs.getString("TRANSACTION_ID");
				if (rs.wasNull()) {
					oldTransactionId = null;
				}
				oldStateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
				if (rs.wasNull()) {
					oldStateUpdateMsg = null;
				}
				oldStateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
				if (rs.wasNull()) {
					oldStateUpdateTime = null;
				}
				oldModifyAction = rs.getString("MODIFY_ACTION");
				if (rs.wasNull()) {
					oldModifyAction = null;
				}

				oldCreatedBy = new Long(rs.getLong("CREATED_BY"));
				if (rs.wasNull()) {
					oldCreatedBy = null;
				}
								
				oldLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
				if (rs.wasNull()) {
					oldLastUpdateBy = null;
				}
				
				oldCreateTime = rs.getTimestamp("CREATION_DATETIME");
				if (rs.wasNull()) {
					oldCreateTime = null;
				}
				
				oldUpdateTime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
				if (rs.wasNull()) {
					oldUpdateTime = null;
				}
				oldExternalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
				if (rs.wasNull()) {
					oldExternalSessionInfo = null;
				}
				
				oldValidationLevel = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
				if (rs.wasNull()) {
					oldValidationLevel = null;
				}
				
				oldSecurityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
				if (rs.wasNull()) {
					oldSecurityContextValue = null;
				}
				
				Long repoID = new Long(rs.getLong("REPOSITORY_ID"));
				if (rs.wasNull()) {
				}
				
				
			}else{
				closeStatement(st); 
				logger.severe("ERROR: updateStatus: could not access current status values - NO ITEM STATUS SAVED!");
				// A missing row returns without any update; the log text names updateStatus.
				return;
			}
			
			// if status IDs changed, record the change
			boolean shouldRecordHistory = getShouldRecordHistory(this.recordState, oldRecordState, 
					this.productionState, oldProductionState, 
				    this.workflowState, oldWorkflowState,
				    this.messageId, oldMessageId, 
				    this.transactionId, oldTransactionId, 
				    oldModifyAction, 
				    this.stateUpdateMsg, oldStateUpdateMsg, 
				    this.validationLevelInd, oldValidationLevel,
				    this.securityContextValue, oldSecurityContextValue);
			if (shouldRecordHistory){				
				Timestamp modifyTime = getModifyTime(oldCreateTime, oldModifyAction, oldUpdateTime);
				Long modifyUser = getModifyUser(oldLastUpdateBy, oldModifyAction, oldCreatedBy);
				String userLogin = getUserLogin(modifyUser, conn);
				Buser bmodifyUserObj = new Buser();
				bmodifyUserObj.setUserId(modifyUser);
				bmodifyUserObj.setLogin(userLogin);
				
				try{
					// changes in one of the important IDs, so create a history record for this item
					recordItemHistoryForStatusChange(conn, bmodifyUserObj, 
							oldRecordState, oldProductionState, oldWorkflowState, 
							oldMessageId, oldTransactionId, oldStateUpdateMsg, oldModifyAction, 
							oldStateUpdateTime, oldExternalSessionInfo, modifyTime, this.validationLevelInd, oldSecurityContextValue);
				}catch (Exception ex){
						logger.severe(ex);
						ex.printStackTrace();
				}
				
				this.modifyAction = "status change";				
			}else{
				//if not status change, modify_action field should pick old value
				this.modifyAction = oldModifyAction;
			}

			// The SELECT statement is closed here because st is about to be reused; close failures
			// are ignored.
			if (st != null) {
				try{
					st.close();
				}catch (Exception e){}
			}
			
			st = conn.prepareStatement(sql);

			// recordState and workflowState are unboxed and must be set, while the last-update
			// values may be null.
			st.setLong(1, this.recordState);
			if (this.lastUpdateDatetime != null){				
				st.setTimestamp(2, this.lastUpdateDatetime);
			}else{
				st.setNull(2, java.sql.Types.DATE);
			}
			if (this.lastUpdateBy != null){				
				st.setLong(3, this.lastUpdateBy);
			}else{
				st.setNull(3, java.sql.Types.BIGINT);
			}
			st.setString(4, this.modifyAction);
			st.setLong(5, this.workflowState);
			
			st.setLong(6, itemIdValue);

			st.execute();
			
			st.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null){
				try{
				  rs.close();
				}catch (Exception e){}
			}
			if (st != null){
				try{
				  st.close();
				}catch (Exception e){}
			}
		}
	}

	/**
	 * Turns a criterion value into SQL literal text. A String is quoted with its single quotes
	 * doubled, so it's becomes 'it''s'; any other type uses toString, so 42L becomes 42. value
	 * must be non-null, and constructSQLStatement handles null before calling.
	 */
	private static String getSearchCriValue(Object value) throws Exception {		
		String retValue = "";
		if(value.getClass().isInstance(retValue)){
			retValue = "'" + getEscapedStringValue((String) value) + "'";
		}else{
			retValue = value.toString();
		}
		
		return retValue;
	}

	/**
	 * Prepares the insert, update and history statements used when saving records.
	 * Returns null if the statements could not be prepared.
	 * 
	 * @throws Exception
	 */
	public static BmriSQL loadBmriSQL(String insertPkTableName, String insertHistoryTableName) throws Exception {

		// Prepares every statement on one connection obtained from CustomDbConnection; the finally
		// block calls closeIfLocal on it once they are built.
		CustomDbConnection customConnection = null;
		BmriSQL bmriSQL = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
		
			// The recreate statement is the IDENTITY_INSERT batch with ITEM_ID first, matching the
			// order bound by setItemStateValues(st, true).
			PreparedStatement insertRecreateSt = conn.prepareStatement(
					  "SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM ON; "				
					+ "INSERT INTO B_MASTER_REPOSITORY_ITEM "
					+ "(ITEM_ID,REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, "
					+ "MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, "
					+ "PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, "
					+ "ATTR_DATA, CREATION_DATETIME, CREATED_BY, "
					+ "LAST_UPDATE_DATETIME, LAST_UPDATE_BY,MODIFY_ACTION, "
					+ "ATTR_LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, EXTERNAL_SESSION_INFO, PLT_ITEM_ID, STAGING_ITEM_ID, "
					+ "GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, "
					+ "HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID ) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM OFF; ");
			
			// The scope_identity() query is removed because batched statements return no result
			// sets; the new ids are captured into the table named by insertPkTableName instead.
			String insertSql = SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
			insertSql = insertSql.replace("select scope_identity()", "");
			if(DataAccessHelper.isSQLServer){
				// On SQL Server an OUTPUT clause goes before VALUES. With table T the text reads
				// "... MERGED_INTO_ITEM_ID) OUTPUT INSERTED.ITEM_ID, INSERTED.PLT_ITEM_ID into
				// T(ITEM_ID,PLT_ID) VALUES (?,...". replace changes every occurrence, and the
				// insert text holds exactly one ") VALUES".
				insertSql = insertSql.replace(") VALUES", ") OUTPUT INSERTED.ITEM_ID, INSERTED.PLT_ITEM_ID into " + insertPkTableName + "(ITEM_ID,PLT_ID) VALUES");
			}else{
				// Other dialects wrap the insert text in a common table expression, add
				// PLT_ITEM_ID as pltId after its returned column, and insert the resulting rows
				// into the key table as pltId, itemId.
				insertSql = "with rows as ("+ insertSql+",B_MASTER_REPOSITORY_ITEM.PLT_ITEM_ID as pltId " +
					") INSERT into "+ insertPkTableName+" SELECT pltId, itemId FROM rows";
			}
			PreparedStatement insertSt = conn.prepareStatement(insertSql);
			
			PreparedStatement updateSt = conn.prepareStatement(SQL_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()]);
			
			PreparedStatement updateNoPKSt = conn.prepareStatement(SQL_UPDATE_NO_PK_LIST[DataAccessHelper.getDatabaseServerIndex()]);

			PreparedStatement currentAttrDataSt = conn.prepareStatement(SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()]
					+ " where ITEM_ID = ?");
			
			PreparedStatement historySt = null;
			// Without a history table name no history statement is prepared, and
			// recordAttrDataChangesForHistory then prepares its own on each call.
			if(insertHistoryTableName != null){
			    String historySql = SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()];
			    historySql = historySql.replace("select scope_identity()", "");
			    if(DataAccessHelper.isSQLServer){
			    	// Same capture for history: the generated history id and the item id go into
			    	// insertHistoryTableName.
			    	historySql = historySql.replace(") VALUES", ") OUTPUT INSERTED.REPOSITORY_ITEM_HISTORY_ID, INSERTED.ITEM_ID into " +insertHistoryTableName+"(ITEM_HISTORY_ID,ITEM_ID) VALUES");
			    }else{
			    	// Other dialects extend RETURNING with ITEM_ID as itemId and insert the rows
			    	// into (item_id, item_history_id).
			    	historySql = "with rows as ("+ historySql+ ",B_REPOSITORY_ITEM_HISTORY.ITEM_ID as itemId " 
			    	+ ") INSERT into "+ insertHistoryTableName+"(item_id,item_history_id) SELECT itemId, historyId FROM rows";
			    }
			    historySt = conn.prepareStatement(historySql);
			}
			
			bmriSQL = new BmriSQL(insertSt, insertRecreateSt, updateSt, updateNoPKSt, historySt, currentAttrDataSt);
			
		} catch (Exception ex) {
			return bmriSQL;
		} finally {
			try {
				if(customConnection != null){
					customConnection.closeIfLocal();
				}
			} catch (Exception ex2) {
			}
		}
		
		return bmriSQL;
	}

	/**
	* Deletes the pending requests and all items of the given repository in chunks of 1000 rows.
	* Failures are ignored.
	* @param repositoryId the repository whose items are deleted
	* @param session Hibernate session
	*/
	public static void deleteItems(Long repositoryId, Session session) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The order of the deletes matters for the subqueries. This step and the third find
			// their rows through B_PENDING_REQUEST, and this one also through
			// B_PENDING_REQUEST_DETAIL, so those tables are emptied only afterwards.
			String sql = new StringBuilder(" where PENDING_REQUEST_DETAIL_ID in (select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and pr.REPOSITORY_ID = ").append(repositoryId.intValue()).append(')').toString();
			// deleteEfficiently receives the table, its key column, a chunk size and the WHERE
			// text; repository ids are concatenated as numbers.
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST_ATTR", "PENDING_REQUEST_ATTR_ID", 1000, sql);

			sql = new StringBuilder(" where PENDING_REQUEST_REPO_ID in (select PENDING_REQUEST_REPO_ID from B_PENDING_REQUEST_REPO prr where prr.MASTER_REPOSITORY_ID=").append(repositoryId.intValue()).append(')').toString();
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST_REPO", "PENDING_REQUEST_REPO_ID", 1000, sql);

			sql = new StringBuilder(" where PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST pr where pr.REPOSITORY_ID=").append(repositoryId.intValue()).append(')').toString();
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST_DETAIL", "PENDING_REQUEST_DETAIL_ID", 1000, sql);

			sql = new StringBuilder(" where REPOSITORY_ID=").append(repositoryId.longValue()).toString();
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST", "PENDING_REQUEST_ID", 1000, sql);

			sql = new StringBuilder(" where repository_id = ").append(repositoryId.longValue()).toString();
			// The items go last, after every pending-request row of the repository.
			DataAccessHelper.deleteEfficiently(conn, "B_MASTER_REPOSITORY_ITEM", "ITEM_ID", 1000, sql);
			// One commit covers all five deletes.
			conn.commit();
		} catch(Exception e) {
			// errors are ignored
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
	}

	/**
	* Applies the given SET clause to all items of the given repository.
	* Failures are ignored.
	* @param repositoryId the repository whose items are updated
	* @param setClause the SET clause of the update statement
	* @param session Hibernate session
	*/
	public static void updateItems(Long repositoryId, String setClause, Session session) throws Exception {
		// setClause is used verbatim and must start with SET. Example: "set RECORD_STATE = 1" for
		// repository 42 gives "update B_MASTER_REPOSITORY_ITEM set RECORD_STATE = 1 where
		// repository_id = 42".
		String sql = new StringBuilder("update B_MASTER_REPOSITORY_ITEM ").append(setClause).
				append(" where repository_id = ").append(repositoryId.longValue()).toString();

		PreparedStatement stmt = null;
		CustomDbConnection customConnection = null;
		Connection poolConn = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The statement runs on a pooled connection from DataAccessManager that replaces the
			// CustomDbConnection one. The commit applies to the pooled connection, and both
			// connections are released in the finally block.
			poolConn = DataAccessManager.getDataSource().getConnection();
			conn = poolConn;
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();
		} catch(Exception e) {
			// errors are ignored
		} finally {
			if (stmt != null)
				stmt.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
			try {
				if (poolConn != null)
					poolConn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * For each item of the repository whose RECLOCK is 999, compares the current XML with the
	 * newest history XML. It then sets RECORD_STATE from getItemActionStatusValue, resets RECLOCK
	 * to 0, and commits once at the end. An item whose XML matches its history gets 2, the value
	 * every item starts from.
	 */
	public static void setRecordStateAfterSyncIn(Long repositoryId, Bsession bsession) throws Exception {
		int item_action_status = 2;

		HashMap<Long, Long> itemStatusMap = new HashMap<Long, Long>();
		PreparedStatement st0 = null, st1 = null, st11 = null, stmt = null;
		ResultSet rs0 = null, rs11 = null, rs1 = null;
		CustomDbConnection customConnection = null;
		Connection poolConn = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Same switch to a pooled connection as in updateItems; the pooled connection does all
			// the work and is the one committed.
			poolConn = DataAccessManager.getDataSource().getConnection();
			conn = poolConn;
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer)
				withNoLock =  "WITH (NOLOCK)";
			st0 = conn.prepareStatement(new StringBuilder("select profile_id from B_MASTER_REPOSITORY ").
			append(withNoLock).append(" where master_repository_id = ?").toString());
			st0.setLong(1, repositoryId.longValue());
			rs0 = st0.executeQuery();
			// profileId stays 0 when the repository has no row; it is only passed on to
			// getItemActionStatusValue.
			long profileId = 0;
			if (rs0.next()) {
			  profileId = rs0.getLong(1);
			  rs0.close();
			}
			st0.close();

			String sql = new StringBuilder(String.valueOf(SQL_MASTER_REPO_ITEM_ID_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()])).append(" where RECLOCK = 999 and REPOSITORY_ID = ").append(repositoryId.longValue()).toString();

			st1 = conn.prepareStatement(sql);

			rs1 = st1.executeQuery();

			while (rs1.next()) {
				// Reset for each item, so every item starts from 2.
				item_action_status = 2;

				long itemId = rs1.getLong("ITEM_ID");
				
				String attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs1);
				
				BmasterRepositoryItem currentItem = new BmasterRepositoryItem();
				currentItem.setAttrData(attrData);

				// latest history entry of the item
				sql = new StringBuilder(String.valueOf(SQL_REPO_ITEM_HISTORY_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()])).append(" where ITEM_ID = ").append(itemId).append(" order by modification_datetime desc").toString();

				// An item without history is compared against empty XML.
				String attrData2 = "";
				st11 = conn.prepareStatement(sql);

				rs11 = st11.executeQuery();
				if (rs11.next()) {
					attrData2 = DataAccessHelper.getAttrDataStringFromResultSet(rs11);
				}
				rs11.close();
				st11.close();

				BmasterRepositoryItem historyItem = new BmasterRepositoryItem();
				historyItem.setAttrData(attrData2);

				ItemData currentItemData = new ItemData(currentItem);
				Document currentDoc = currentItemData.getDoc();
				ItemData historyItemData = new ItemData(historyItem);

				List<Content> currentChildren = currentDoc.getContent();
				Iterator<Content> currentIter = currentChildren.iterator();
				while (currentIter.hasNext()) {
					Content currentElement = currentIter.next();
					if (currentElement instanceof Element) {
						Element elem = (Element)currentElement;
						List<Element> currentAttrs = elem.getChildren();
						Iterator<Element> attrIter = currentAttrs.iterator();
						boolean done = false;
						while (attrIter.hasNext() && !done) {
							Element attr = attrIter.next();
							String currentValue = attr.getValue();
							String historyValue = historyItemData.getElement(attr.getName());
							// An attribute missing from the history gives a null historyValue and
							// counts as different. The scan of an element stops once the status
							// comes back as 2.
							if (!currentValue.equals(historyValue)) {
								item_action_status = getItemActionStatusValue(conn, profileId, attr.getName(), historyValue, currentValue);
								
								if (item_action_status == 2) {
									done = true;
								}
							}
						}
						// One entry per item. With several top-level elements the last element's
						// status wins, and an item whose XML has no element gets no entry and is
						// not updated.
						itemStatusMap.put(new Long(itemId), new Long(item_action_status));
					}
				}
			}
			rs1.close();
			st1.close();
			
			Iterator<?> iter = itemStatusMap.keySet().iterator();
			while (iter.hasNext()) {
				Long item_id = (Long)iter.next();
				Long statusValue = itemStatusMap.get(item_id);
				// Ids and status are concatenated into the statement as ints.
				sql = new StringBuilder("update B_MASTER_REPOSITORY_ITEM set RECORD_STATE = ").append(statusValue.intValue()).append(", RECLOCK=0 where ITEM_ID = ").append(item_id.intValue()).toString();
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
			}
			// All the updates commit together.
			conn.commit();
			
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (rs0 != null)
				rs0.close();
			if (rs1 != null)
				rs1.close();
			if (rs11 != null)
				rs11.close();
			if (st0 != null)
				st0.close();
			if (st1 != null)
				st1.close();
			if (st11 != null)
				st11.close();
			if (stmt != null)
				stmt.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
			try {
				if (poolConn != null)
					poolConn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Get the first BmasterRepositoryItem
	 * @param bsession the Bsession object which contains the session information
	 * @param searchCriteria specifies the query details. 
	 * @param includeAttrData true if AttrData need to be retrieved
	 * @return the BmasterRepositoryItem 
	 * @throws Exception
	 */
	public static BmasterRepositoryItem getItem(Bsession bsession, ArrayList<SearchCriteria> searchCriteria, 
			boolean includeAttrData) throws Exception {
		// Returns the first matching row, or null.
		BmasterRepositoryItem retItem = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// An empty criteria list returns null; the connection opened above is still released
			// in finally.
			if (searchCriteria.size() == 0) 
				return retItem;	
			String sql = "";
			Long itemId = null;
			// A single itemId criterion uses a bound primary-key lookup. Any other list goes
			// through constructSQLStatement, which writes the values into the SQL text, so no
			// parameters are bound then.
			if (searchCriteria.size() == 1) {
	            sql = new StringBuilder(String.valueOf(SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()])).
	            			append(" WHERE ITEM_ID=? ").toString();
	            Iterator<SearchCriteria> it = searchCriteria.iterator();
	            while (it.hasNext()) {
	                SearchCriteria sc = it.next();
	                if (sc.getKey().equalsIgnoreCase("itemId")) {
	                    itemId = (Long)sc.getValue();
	                }
	            }
			}
			if (itemId == null)
	            sql = constructSQLStatement(searchCriteria, false, null, null);
			st = conn.prepareStatement(sql);
            if (itemId != null) {
            	st.setLong(1, itemId);
            }
			rs = st.executeQuery();
			if (rs.next()) {
				retItem = new BmasterRepositoryItem();
				// getLong returns 0 for NULL, so nullable numeric columns come back as 0. The
				// exceptions are OVERALL_ERROR_IND, which becomes 2, and SECURITY_CONTEXT_VALUE,
				// which stays null. Example: a NULL STAGING_ITEM_ID gives stagingItemId 0.
				retItem.itemId = new Long(rs.getLong("ITEM_ID"));
				retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
				retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
				retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
				retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
				retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
				retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
				retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
				retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
				retItem.messageId = rs.getString("MESSAGE_ID");
				retItem.transactionId = rs.getString("TRANSACTION_ID");
				retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
				retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
				retItem.pkCol1 = rs.getString("PK_COL_1");
				retItem.pkCol2 = rs.getString("PK_COL_2");
				retItem.pkCol3 = rs.getString("PK_COL_3");
				retItem.pkCol4 = rs.getString("PK_COL_4");
				retItem.pkCol5 = rs.getString("PK_COL_5");
				retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
				retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
				retItem.modifyAction = rs.getString("MODIFY_ACTION");
				retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
				retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
				retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
				retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
				retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
				retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
				retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
				retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
				retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
				long oei = rs.getLong("OVERALL_ERROR_IND");
				if (!rs.wasNull())
					retItem.overallErrorInd = new Long(oei);
				else 
					retItem.overallErrorInd = new Long(2L);
				retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
				retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
				retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
				retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
				retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
				long scv = rs.getLong("SECURITY_CONTEXT_VALUE");
				if (rs.wasNull())
					retItem.securityContextValue = null;
				else
					retItem.securityContextValue = new Long(scv);
				retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
				// ATTR_DATA is always selected; the flag only decides whether it is copied into
				// the object.
				if (includeAttrData) {
					// also set the attr data blob string
					retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
				}
			}
			if (rs != null)
				rs.close();
			closeStatement(st);
			// The connection is committed after the read.
			conn.commit();
		} catch(Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				closeStatement(st);
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		return retItem;
	}

	public static BmasterRepositoryItem getSnapshotItem(Bsession bsession, Session session, 
			ArrayList<SearchCriteria> searchCriteria, 
			Long repositoryId) throws Exception {
		// Like getItem, except that without a bare itemId criterion the query joins the
		// repository's B_SNAPSHOT table and the values are bound as parameters. ATTR_DATA is
		// always loaded, and OVERALL_ERROR_IND and SECURITY_CONTEXT_VALUE read NULL as 0.
		ResultSet rs = null;
		PreparedStatement st = null;
		BmasterRepositoryItem retItem = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			if (searchCriteria.size() == 0) 
				return retItem;	
			String sql = "";
			Long itemId = null;
			if (searchCriteria.size() == 1) {
	            sql = new StringBuilder(String.valueOf(SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()])).
	            			append(" WHERE ITEM_ID=? ").toString();
	            Iterator<SearchCriteria> it = searchCriteria.iterator();
	            while (it.hasNext()) {
	                SearchCriteria sc = it.next();
	                if (sc.getKey().equalsIgnoreCase("itemId")) {
	                    itemId = (Long)sc.getValue();
	                }
	            }
			}
			if (itemId == null)
	            sql = constructSnapshotSQLStatement(searchCriteria, repositoryId);
            // The generated SQL is logged at INFO on every call.
            logger.log(Level.INFO, new StringBuilder("sql: ").append(sql).toString());
			st = conn.prepareStatement(sql);
            if (itemId != null)
            	st.setLong(1, itemId);
            else
            	setStatementParameters(st, searchCriteria);
			rs = st.executeQuery();
			if (rs.next()) {
				retItem = new BmasterRepositoryItem();
				retItem.itemId = new Long(rs.getLong("ITEM_ID"));
				retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
				retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
				retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
				retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
				retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
				retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
				retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
				retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
				retItem.messageId = rs.getString("MESSAGE_ID");
				retItem.transactionId = rs.getString("TRANSACTION_ID");
				retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
				retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
				retItem.pkCol1 = rs.getString("PK_COL_1");
				retItem.pkCol2 = rs.getString("PK_COL_2");
				retItem.pkCol3 = rs.getString("PK_COL_3");
				retItem.pkCol4 = rs.getString("PK_COL_4");
				retItem.pkCol5 = rs.getString("PK_COL_5");
				retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
				retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
				retItem.modifyAction = rs.getString("MODIFY_ACTION");
				retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
				retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
				retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
				retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
				retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
				retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
				retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
				retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
				retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
				retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
				retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
				retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
				retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
				retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
				retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
				retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
				retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
				retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
			}
			if (rs != null)
				rs.close();
			closeStatement(st);
			conn.commit();
		} catch(Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				closeStatement(st);
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		return retItem;
	}

    /**
     * Returns BmasterRepositoryItem records based on searchCriteria
     */
    public static ArrayList<BmasterRepositoryItem> getSnapshotItems(Bsession bsession, Session session, ArrayList<SearchCriteria> searchCriteria,  Long repositoryId) throws Exception {

        // Same query building and binding as getSnapshotItem, but every row is returned, in the
        // order the database delivers them.
        ResultSet rs = null;
        PreparedStatement st = null;
        BmasterRepositoryItem retItem = null;
        ArrayList<BmasterRepositoryItem> returnList = new ArrayList<BmasterRepositoryItem>();

        // Use an unlocked connection that we can close when finish with
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();

            // If there are no search criteria then just return the empty list
            if (searchCriteria.size() == 0) return returnList;
            // Determine if search is using itemId to search as it optimizes the query if the primary key is used
            String sql = "";
            Long itemId = null;
            // Only a list made of a single itemId criterion uses the primary-key query; a single
            // criterion with another key falls through to the snapshot query.
            if (searchCriteria.size() == 1) {
                sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()] + " WHERE ITEM_ID=? ";
                Iterator  searchIter = searchCriteria.iterator();
                while(searchIter.hasNext()){
                    SearchCriteria sc = (SearchCriteria) searchIter.next();
                    if(sc.getKey().equalsIgnoreCase("itemId"))
                        itemId = (Long) sc.getValue();
                }
            }
            if(itemId == null){
                sql = constructSnapshotSQLStatement(searchCriteria,repositoryId);
            }

            st = conn.prepareStatement(sql);
            if (itemId != null) {
                st.setLong(1, itemId.longValue());
            }
            else {
                setStatementParameters(st, searchCriteria);
            }

            rs = st.executeQuery();

            while (rs.next()) {
                retItem = new BmasterRepositoryItem();
                retItem.itemId = new Long(rs.getLong("ITEM_ID"));
                retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
                retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
                retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
                retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
                retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
                retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
                retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
                retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
                retItem.messageId = rs.getString("MESSAGE_ID");
                retItem.transactionId = rs.getString("TRANSACTION_ID");
                retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
                retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
                retItem.pkCol1 = rs.getString("PK_COL_1");
                retItem.pkCol2 = rs.getString("PK_COL_2");
                retItem.pkCol3 = rs.getString("PK_COL_3");
                retItem.pkCol4 = rs.getString("PK_COL_4");
                retItem.pkCol5 = rs.getString("PK_COL_5");
                retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
                retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
                retItem.modifyAction = rs.getString("MODIFY_ACTION");
                retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
                retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
                retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
                retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
                retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
                retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
                retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
                retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
                retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
                retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
                retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
                retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
                retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
                retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
                retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
                retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
                retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
                retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);

                // Add the newly instanced BmasterRepositoryItem object to the return list
                returnList.add(retItem);
            }
            if (rs!=null)
            {
                rs.close();
            }
            closeStatement(st);
            conn.commit();
        } // End try

        catch (Exception e) {
            throw (e);
        }
        finally {
            if (rs!=null)   { rs.close(); }
            if (st!=null) { closeStatement(st); }
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e2) {}
        }

        return returnList;
    }

    /**
     * Returns a BmasterRepositoryItem record from the production repository based on the staged item
     */
    public static BmasterRepositoryItem getProductionItem(Bsession bsession, Session session, Long stagingItemId) throws Exception {

        // Follows B_REPOSITORY_ITEM_VERSION from a staging item to its production item and loads
        // that row with ATTR_DATA. Returns null without touching the database when stagingItemId
        // is null, and null when no mapping or no row exists.
        BmasterRepositoryItem retItem = null;
        Long productionItemId = null;

        if(stagingItemId == null)
            return retItem;

        String qry = "SELECT PRODUCTION_ITEM_ID from B_REPOSITORY_ITEM_VERSION where STAGING_ITEM_ID = "+stagingItemId.longValue();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();

            st = conn.prepareStatement(qry);
            rs = st.executeQuery();
            // Only the first mapping row is used.
            if(rs.next()) {
                long itemId = rs.getLong(1);
                productionItemId = new Long(itemId);
            }
            if (rs!=null)
            {
                rs.close();
            }
            closeStatement(st);
            if(productionItemId != null) {
                String sql = constructProductionItemSQLStatement(productionItemId);
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                if (rs.next()) {
                    retItem = new BmasterRepositoryItem();
                    retItem.itemId = new Long(rs.getLong("ITEM_ID"));
                    retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
                    retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
                    retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
                    retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
                    retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
                    retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
                    retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
                    retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
                    retItem.messageId = rs.getString("MESSAGE_ID");
                    retItem.transactionId = rs.getString("TRANSACTION_ID");
                    retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
                    retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
                    retItem.pkCol1 = rs.getString("PK_COL_1");
                    retItem.pkCol2 = rs.getString("PK_COL_2");
                    retItem.pkCol3 = rs.getString("PK_COL_3");
                    retItem.pkCol4 = rs.getString("PK_COL_4");
                    retItem.pkCol5 = rs.getString("PK_COL_5");
                    retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
                    retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
                    retItem.modifyAction = rs.getString("MODIFY_ACTION");
                    retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
                    retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
                    retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
                    retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
                    retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
                    retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
                    retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
                    retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
                    retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
                    retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
                    retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
                    retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
                    retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
                    retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
                    retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
                    retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
                    retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
                    retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
                }
                if (rs!=null)
                {
                    rs.close();
                }
                closeStatement(st);
            } // if prod item mapped
        } // End try

        catch (Exception e) {
            throw (e);
        }
        finally {
            // Close failures are ignored; st and rs may already be closed by the try block.
            try { if (st!=null)       st.close();       } catch (Exception e) {}
            try { if (rs!=null)       rs.close();       } catch (Exception e) {}
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {}
        }

        return retItem;
    }

    /**
     * Returns a String containing the attr data
     */
    public static String getItemAttrData(Bsession bsession, Session session, ArrayList<SearchCriteria> searchCriteria) throws Exception {
        // Delegates to the four-argument form, which opens its own connection either way.
        return getItemAttrData(bsession, session, searchCriteria, null);
    }

    /**
     * Returns a String containing the attr data
     * @param connToUse not used; a connection of its own is always opened
     */
    public static String getItemAttrData(Bsession bsession, Session session, ArrayList<SearchCriteria> searchCriteria, Connection connToUse) throws Exception {


        String retItem = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        // Use an unlocked connection that we can close when finish with
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();

            // If there are no search criteria then just return null
            if (searchCriteria.size() == 0) { return retItem; }

            String sql = SQL_ATTR_DATA_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()] +" where bmi.item_id=?";
            Long value = null;
            //iterate thru Searchcriteria and pull up the value for item_id
            Iterator  searchIter = searchCriteria.iterator();
            while(searchIter.hasNext()){
                SearchCriteria searchCri = (SearchCriteria) searchIter.next();
                // Each criterion overwrites value, so the last one's value is used whatever its
                // key, and it must be a Long. Example: [repositoryId=5, itemId=9] looks up item 9.
                value = (Long) searchCri.getValue();
            }
            //Execute the query
            st = conn.prepareStatement(sql);
            // A null value binds NULL, which matches no item_id under SQL comparison rules.
            if(value == null)
                st.setNull(1,java.sql.Types.BIGINT);
            else
                st.setLong(1,value);

            rs = st.executeQuery();

            // Only the first row is read.
            rs.next();
            retItem = DataAccessHelper.getAttrDataStringFromResultSet(rs);
        }//end try

        catch (Exception e) {
            throw e;
        }
        finally {
            if (rs!=null)   { try { rs.close();   } catch (Exception e2) {} }
            if (st!=null) { try { closeStatement(st);  } catch (Exception e2) {} }
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e2) {}
        }

        return retItem;
    }

    /**
    * This method gets the specific attribute value from the repository item
    * given the item and the attribute name
    *
    * @param conn database connection
    * @param itemId the item id of the repositoryItem
    * @param attrName the attribute name we want to retrieve from the attr data
    *
    * @return String that represents the value of the attribute
    */
    public static String getItemAttrValue(Connection conn, Long itemId, String attrName) throws Exception {

        // Reads one attribute from the stored XML in the database, not from any object. Example on
        // PostgreSQL with attrName Price and item 9: SELECT ITEM_ID,  (xpath('/Item/Price/text()',
        // attr_data))[1]  as Price from B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID = 9. Null or empty
        // inputs return null before any query.
        String retItem = null;
        if (itemId==null || attrName==null || attrName.length()==0) {
            return retItem;
        }
        // attrName is put into the SQL text, so only plain names are accepted
        if (!attrName.matches("\\w+")) {
            return retItem;
        }

        // construct SQL
        String sql = "SELECT ITEM_ID, ";
        // Each dialect's XML function reads the Item/<attrName> element: XQuery data() on SQL
        // Server, xpath text() on PostgreSQL and extractValue on Oracle.
        if (DataAccessHelper.isSQLServer) {
            sql += " ATTR_DATA.query('data(Item/"+ attrName+")')";
        }
        else if (DataAccessHelper.isPostgreSQL) {
            sql += " (xpath('/Item/" + attrName + "/text()', attr_data))[1] ";
        }
        else {
            sql += " extractValue(attr_data, '/Item/"+ attrName+"')";
        }
        sql += " as " + attrName + " from B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID = " + itemId.longValue();

        // On SQL Server, read uncommitted data so rows being updated by another transaction can still be read
        if (DataAccessHelper.isSQLServer) {
            conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
        }

        // The isolation level set above stays on the caller's connection after this method
        // returns.
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            // The value is column 2; if several rows came back, the last one would win.
            while (rs.next()) {
                retItem = rs.getString(2);
            }
           if (rs!=null)
           {
                rs.close();
           }
           closeStatement(st);
        } // End try
        catch (Exception e) {
           throw(e);
        }
      finally {
            if (rs!=null)   { try { rs.close();   } catch (Exception e2) {} }
            if (st!=null) { try { closeStatement(st);  } catch (Exception e2) {} }
        }

        // return item
        return retItem;
    }

    /**
     * Returns BmasterRepositoryItem records based on searchCriteria
     */
    public static ArrayList<BmasterRepositoryItem> getItems(Bsession bsession, ArrayList<SearchCriteria> searchCriteria, boolean useAlternateKeys, Long repositoryId,  ArrayList<BsavedSet> savedSetList) throws Exception {

        // Runs constructSQLStatement with every value written into the SQL text, optionally joined
        // with the repository's snapshot table and restricted to saved sets, and returns every row
        // with ATTR_DATA. Unlike the single-item finders, no commit is issued.
        BmasterRepositoryItem retItem = null;
        ArrayList<BmasterRepositoryItem> returnList = new ArrayList<BmasterRepositoryItem>();

        PreparedStatement st = null;
        ResultSet rs = null;

        // Use an unlocked connection that we can close when finish with
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();


            // If there are no search criteria then just return the empty list
            if (searchCriteria.size() == 0) return returnList;

            String sql = constructSQLStatement(searchCriteria, useAlternateKeys, repositoryId, savedSetList);

            st = conn.prepareStatement(sql);

            rs = st.executeQuery();

            while (rs.next()) {
                retItem = new BmasterRepositoryItem();
                retItem.itemId = new Long(rs.getLong("ITEM_ID"));
                retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
                retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
                retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
                retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
                retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
                retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
                retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
                retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
                retItem.messageId = rs.getString("MESSAGE_ID");
                retItem.transactionId = rs.getString("TRANSACTION_ID");
                retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
                retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
                retItem.pkCol1 = rs.getString("PK_COL_1");
                retItem.pkCol2 = rs.getString("PK_COL_2");
                retItem.pkCol3 = rs.getString("PK_COL_3");
                retItem.pkCol4 = rs.getString("PK_COL_4");
                retItem.pkCol5 = rs.getString("PK_COL_5");
                retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
                retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
                retItem.modifyAction = rs.getString("MODIFY_ACTION");
                retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
                retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
                retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
                retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
                retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
                retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
                retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
                retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
                retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
                retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
                retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
                retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
                retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
                retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
                retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
                retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
                retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
                retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);

                // Add the newly instanced BmasterRepositoryItem object to the return list
                returnList.add(retItem);
            }

        } // End try
        catch (Exception e) {
            throw (e);
        }

        finally {
            if (rs!=null)       { try { rs.close();       } catch (Exception e2) {} }
            if (st!=null)     { try { closeStatement(st);    } catch (Exception e2) {} }
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e2) {}
        }

        return returnList;
    }

    private static String constructSQLStatement(ArrayList<SearchCriteria> searchCriteria,
                                                boolean useAlternateKeys,
                                                Long repositoryId,
                                                ArrayList<BsavedSet> savedSetList) throws Exception {

        // Builds SQL with literal values: the base query, optional saved-set and snapshot joins,
        // then one condition per criterion joined by AND.
        String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
        String savedSetWhere = "";

        //if there are any saved sets included into the search
        if(savedSetList != null){
            // Saved sets add two tables to the FROM list, and their join and id filter are
            // appended at the end. Example: ids 4 and 7 give " ss.SAVED_SET_ID = ssi.SAVED_SET_ID
            // and ssi.ITEM_ID=bmi.ITEM_ID and ss.SAVED_SET_ID in (4,7) ".
            sql = sql + ", B_SAVED_SET ss, B_SAVED_SET_ITEM ssi ";
            savedSetWhere = " ss.SAVED_SET_ID = ssi.SAVED_SET_ID and ssi.ITEM_ID=bmi.ITEM_ID and ss.SAVED_SET_ID in (";
            Iterator<BsavedSet> iter = savedSetList.iterator();

            boolean first = true;
            while (iter.hasNext()) {
                BsavedSet bss = iter.next();
                if (!first) {
                    savedSetWhere = savedSetWhere + ",";
                } else {
                    first = false;
                }
                savedSetWhere = savedSetWhere + bss.getSavedSetId();
            }
            savedSetWhere = savedSetWhere + ") ";
        }
        // If repositoryID is present and we have to query it against the
        // alternate keys we need to join the B_MASTER_REPOSITORY_ITEM table
        // with the repository's snapshot table
        if (useAlternateKeys && repositoryId != null) {
        	// The snapshot join already brings its own WHERE, which is why the criteria are then
        	// prefixed with AND instead.
        	sql = sql + ", "+ "B_SNAPSHOT_" + repositoryId + " snap WHERE snap.ITEM_ID = bmi.ITEM_ID ";
        }

        // Iterate over all the search parameters and construct the
        // SQL string for each of them
        Iterator<SearchCriteria> searchIter = searchCriteria.iterator();
        boolean first = true;
        if (searchIter.hasNext()) {
            if (useAlternateKeys) // We have to join only if we have alternate keys
            	sql = sql + " AND ";
            else
            	sql = sql + " WHERE ";
        }

        String subStr = null;
        while (searchIter.hasNext()) {
            SearchCriteria searchCri = searchIter.next();
            String colName = searchCri.getKey();
            if (colName.equalsIgnoreCase("repositoryId") || !useAlternateKeys) {
                // Columns of B_MASTER_REPOSITORY_ITEM are mapped to their SQL names;
                // alternate keys are used as given against the snapshot table
                if(!colName.equals("ITEM_ID"))
                	colName = getSQLName(colName);
            }
            // A key "itemId" becomes ITEM_ID through getSQLName and then gets the numeric handling
            // below, the same as a literal ITEM_ID key.
            String searchValue = null;
            String searchOp = searchCri.getOperator();
            subStr = "";
            // A null value ignores the operator and matches NULL or empty text: key pkCol2 gives
            // (PK_COL_2  IS NULL OR PK_COL_2 = '').
            if(searchCri.getValue() == null){
                searchValue = "";
                searchOp = " IS NULL";
                subStr = "(" + colName + " " + searchOp + " OR " + colName + " = '')";
            } else if(colName.equals("ITEM_ID")){
                // ITEM_ID values are reduced to a plain number before they reach the SQL text; a
                // non-numeric value throws NumberFormatException.
                searchValue = getItemIdSearchValue(searchCri.getValue());
                subStr = colName + " " + searchOp + " " + searchValue;
            }
            else{
              // Other values become quoted strings or toString text. Example: key pkCol1, operator
              // = and value A'B give PK_COL_1 = 'A''B'.
              searchValue = getSearchCriValue(searchCri.getValue());
                subStr = colName + " " + searchOp + " " + searchValue;
            }

            if (first) {
                first = false;
                sql = sql + subStr;
            }
            else
                sql = sql + " AND " + subStr;
        }
        //if there were any saved sets then we want to add those to the query
        if(savedSetList != null){
            // The saved-set filter is appended last, after at least one criterion, because the
            // callers return early on an empty list.
            sql = sql + " AND " + savedSetWhere;
        }
        return sql;
    }

    private static String constructSnapshotSQLStatement(ArrayList<SearchCriteria> searchCriteria,
                                                        Long repositoryId) throws Exception {

        // Builds parameterised SQL for the snapshot finders. Each criterion becomes "<key>
        // <operator>?", with the key used verbatim as a column name, so F_12 with = gives F_12 =?.
        // setStatementParameters binds the values in the same order.
        String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];

        if (repositoryId != null) {
        	// Restricts the query to the repository and joins B_SNAPSHOT_<repositoryId> on
        	// ITEM_ID, so criteria can name snapshot columns.
        	sql = sql + ", "+ "B_SNAPSHOT_" + repositoryId + " snap WHERE bmi.repository_id = " + repositoryId.intValue() +
        		" AND snap.ITEM_ID = bmi.ITEM_ID ";
        }

        // Iterate over all the search parameters and add a bind parameter
        // for each of them
        Iterator<SearchCriteria> searchIter = searchCriteria.iterator();
        boolean first = true;
        if (searchIter.hasNext()) {
            	sql = sql + " AND ";
        }

        while (searchIter.hasNext()) {
            SearchCriteria searchCri = searchIter.next();
            String colName = searchCri.getKey();
            String searchOp = searchCri.getOperator();
            String subStr = "";
            subStr = colName + " " + searchOp + "?";

            if (first) {
                first = false;
                sql = sql + subStr;
            }
            else
                sql = sql + " AND " + subStr;
        }

        return sql;
    }

   	/**
   	 * Binds one parameter per criterion in list order. Each value is converted according to the
   	 * column's data type from FmtAttrManager, and every value must be a String or null.
   	 */
   	private static void setStatementParameters(PreparedStatement st, ArrayList<SearchCriteria> searchCriteria) throws Exception {
  		logger.log(Level.FINE, "dataType: ");

  		Iterator<SearchCriteria> searchIter = searchCriteria.iterator();
  		int colNum = 0;
  		while (searchIter.hasNext()) {
  			colNum++;
  			SearchCriteria searchCri = searchIter.next();
  			String colName = searchCri.getKey();
  			String searchValue = (String)searchCri.getValue();
  			String dataType = "VARCHAR";
  			// primary key columns are always bound as VARCHAR
  			if(!colName.startsWith("PK_COL_1".substring(0, 6))) {
  				dataType = FmtAttrManager.getInstance().getFormatAttrDataType(colName);
  			}
  			// VARCHAR values go through XMLUtils.substituteXmlSpecialChars before binding; null or
  			// empty text binds NULL.
  			if (dataType.equalsIgnoreCase("VARCHAR")) {
				String sValue = searchValue;
				if (sValue!=null && sValue.length() != 0)
					st.setString(colNum, XMLUtils.substituteXmlSpecialChars(sValue));
				else
					st.setNull(colNum, java.sql.Types.VARCHAR);
  			}
  			else if (dataType.equalsIgnoreCase("INTEGER")) {
  				// Non-numeric text throws NumberFormatException here and aborts the query.
  				Integer sValue = searchValue == null ? null : new Integer(searchValue);
				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.INTEGER);
				else
					st.setInt(colNum, sValue.intValue());
  			}
  			else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.DATE);
				else {
  					// Unparseable dates are logged at severe level and bound as NULL instead of
  					// failing.
  					try {
						Date objDate = DateUtility.getDateValue(searchValue);
						Timestamp sqlDate = new Timestamp(objDate.getTime());
						st.setTimestamp(colNum, sqlDate);
  					}
  					catch (Exception e) {
  						logger.log(Level.SEVERE, "cannot convert dataType: "+dataType+" , colNum: "+colNum+", value"+searchValue+" EXCEPTION : "+e.getMessage());
  						st.setNull(colNum, java.sql.Types.DATE);
  					}
  				}

			}
			else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.DOUBLE);
				else
					st.setDouble(colNum, new Double(searchValue).doubleValue());
  			}
  			else if (dataType.equalsIgnoreCase("BIGINT")) {
  				// Parsed as a BigInteger and then narrowed, which keeps only the low 64 bits:
  				// 18446744073709551617 binds as 1.
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.BIGINT);
				else
					st.setLong(colNum, new BigInteger(searchValue).longValue());
  			}
  			else if (dataType.equalsIgnoreCase("BOOLEAN")) {
  				// Boolean parsing gives 1 only for "true" in any case; any other text, such as
  				// "yes" or "1", binds 0.
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.INTEGER);
				else
					st.setInt(colNum, (new Boolean(searchValue).booleanValue()? 1 : 0));
  			}
  			else {
  				// Unknown types bind the raw string, without the XML escaping used for VARCHAR.
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.VARCHAR);
				else
					st.setString(colNum, searchValue);
  			}

  		}

   	}

    private static String constructProductionItemSQLStatement(Long productionItemId) throws Exception {

      	// Example: id 55 gives the base query plus " WHERE ITEM_ID = (55)".
      	String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
      	sql = sql+" WHERE "+"ITEM_ID"+
	      " = ("+productionItemId.longValue()+")";
      	return sql;
    }

    private static String getItemIdSearchValue( Object value )
    {
      // Numbers are truncated to long, so 3.9 gives "3". Other values are trimmed and parsed, so "
      // 12 " gives "12", and non-numeric text throws NumberFormatException.
      if ( value instanceof Number )
      {
        return String.valueOf(((Number) value).longValue());
      }
      return String.valueOf(Long.parseLong(value.toString().trim()));
    }

    private static String getEscapedStringValue( String value ) throws Exception
    {
      // Doubles single quotes for a SQL literal, so it's becomes it''s; null and empty values are
      // returned as they are.
      String returnValue = value;
      if ( value != null && value.length() > 0 )
      {
        returnValue = value.replaceAll("'", "''");
      }
      return returnValue;
    }

    private String getPkValueFromDB(int priKeyNum, Connection conn) throws Exception {

    	// Reads PK_COL_<priKeyNum> of the stored row. priKeyNum is spliced into the column name
    	// and is expected to be 1 to 5. Returns null for an unsaved item, meaning a null or
    	// non-positive id, and for a missing row.
    	String value = null;
    	String sql;
    	PreparedStatement st = null;
    	ResultSet rs = null;
    	try {
		    Long itemId = this.getItemId();
		    if ( itemId != null && itemId.longValue() > 0 )  {
		    	sql = "select PK_COL_"+priKeyNum+" from B_MASTER_REPOSITORY_ITEM WHERE item_id = ?";
		    	st = conn.prepareStatement(sql);
		    	st.setLong(1, itemId.longValue());

		    	rs = st.executeQuery();
				if (rs.next()) {
					value = rs.getString(1);
				}
		    }
    	}
    	catch (Exception e) {
    		throw e;
    	}
    	finally {
   			if (rs!=null) {
      	      	rs.close();
      	    }
      	    if (st!=null) {
      	      	closeStatement( st );
      	    }
      	}
      	return value;
    }

    private String getPkValue(int priKeyNum, Connection conn) throws Exception {

      	// Prefers the value held by this object and falls back to the stored one when it is null
      	// or empty, so a partly filled object still matches on its saved keys. A priKeyNum outside
      	// 1 to 5 leaves value null and goes straight to the database lookup.
      	String value = null;
      	try {
      	    if (priKeyNum == 1) {
	       		value = this.getPkCol1();
	       	}
	       	else if (priKeyNum == 2) {
	       		value = this.getPkCol2();
	       	}
	       	else if (priKeyNum == 3) {
	       		value = this.getPkCol3();
	       	}
	       	else if (priKeyNum == 4) {
	       		value = this.getPkCol4();
	       	}
	       	else if (priKeyNum == 5) {
	       		value = this.getPkCol5();
	       	}
	       	if ( value == null || value.equals("") ) {
	       		value = getPkValueFromDB(priKeyNum, conn);
	       	}
      	}
      	catch (Exception e) {
      		throw e;
      	}
      	return value;
    }

    private static String constructPKeyNullClause(int priKeyNum) {

    	// Key 1 continues the open "(PK_COL_1 " of the lookup, giving "(PK_COL_1  IS NULL or
    	// PK_COL_1 = '') ". Later keys add " AND (PK_COL_n IS NULL or PK_COL_n = '') ".
    	String clause = "";
    	if (priKeyNum == 1) {
   	   		clause = " IS NULL or PK_COL_1 = '') ";
		}
		else
			clause = " AND (PK_COL_"+priKeyNum+" IS NULL or "+"PK_COL_"+priKeyNum+" = '') ";

		return clause;
    }

    /*
	On PostgreSQL the primary key columns are compared in lower case,
	so that the lookup does not depend on the case of the value.
     */
    private static String constructPKeyClause(int numPriKeys, int priKeyNum, String priKeyValue) throws Exception {

    	// A present value adds a bound equality: key 1 closes the open parenthesis with " = ?)",
    	// and later keys add " AND (PK_COL_n = ?)", lower-cased on PostgreSQL. An absent value
    	// adds the null-or-empty clause instead.
    	String str = "";
		if (priKeyValue!=null && !priKeyValue.equals("")) {
      		if (priKeyNum == 1) {
      			str = " = ?)";
      		}
			else if(DataAccessHelper.isPostgreSQL){
				str = " AND (lower(PK_COL_"+priKeyNum+") = ?)";
			}
      		else {
	      		str = " AND (PK_COL_"+priKeyNum+" = ?)";
	      	}
      	}
      	else if (numPriKeys > (priKeyNum-1)) {
      		str = constructPKeyNullClause(priKeyNum);
      	}
    	return str;
    }

	private String constructSQLStatement(int numPriKeys, Connection conn) throws Exception {

		// Builds the duplicate lookup one key at a time. Example on SQL Server with two keys,
		// PK_COL_1 "A" and no PK_COL_2: SELECT top 1 ITEM_ID from B_MASTER_REPOSITORY_ITEM WHERE
		// (PK_COL_1  = ?) AND (PK_COL_2 IS NULL or PK_COL_2 = '')  AND REPOSITORY_ID = ?.
		// isItemDuplicate calls getPkValue again and skips the same empty values, so placeholders
		// and values line up.
		String sql = "SELECT top 1 ITEM_ID from B_MASTER_REPOSITORY_ITEM WHERE (PK_COL_1 ";
		if(DataAccessHelper.isPostgreSQL)
			sql = sql.replace("PK_COL_1", "lower(PK_COL_1)");
		for (int i = 1; i <= numPriKeys; i++) {
      		String clause = constructPKeyClause(numPriKeys, i, getPkValue(i, conn));
			if ( clause !=null && clause.length() > 0  ) {
				sql = sql + clause;
			}
		}
		sql = sql + " AND REPOSITORY_ID = ?";
		// PostgreSQL has no TOP, so it is removed and LIMIT 1 appended.
		if(DataAccessHelper.isPostgreSQL) {
			sql = sql.replace("top 1", "");
			sql = sql + " limit 1";
		}
		return sql;
	}

	public boolean isItemDuplicate(Bsession bsession, Connection conn) throws Exception {

      // Without a key-attribute map, the number of key columns is counted from the repository's
      // profile.
      HashMap<Long, BformatAttr> pkFormatAttrMap = null;
      return isItemDuplicate(bsession, conn, pkFormatAttrMap);
   }

   /**
    * Returns true when another row of the same repository has the same key values, with empty and
    * NULL counting as equal to each other.
    */
   public boolean isItemDuplicate(Bsession bsession, Connection conn, HashMap<Long, BformatAttr> pkFormatAttrMap) throws Exception {

      boolean returnValue = false; //not an exact duplicate

      long itemId1;
      int numPriKeys = 0;
      if(pkFormatAttrMap !=null)
      	numPriKeys = pkFormatAttrMap.size();
      else
      	numPriKeys = getNumPriKeys(getRepositoryId(), conn);

      String sql = constructSQLStatement(numPriKeys, conn);

      PreparedStatement st = null;
      ResultSet rs = null;

      try {
         st = conn.prepareStatement(sql);
         int col = 1;

         for (int i = 1; i <= numPriKeys; i++) {
            String pkValue = getPkValue(i, conn);
				if ( pkValue != null && !pkValue.equals("")) {
					// PostgreSQL compares against the lower-cased column
					if(DataAccessHelper.isPostgreSQL)
					pkValue= pkValue.toLowerCase();
					st.setString(col++, pkValue);
				}
         }
         // REPOSITORY_ID is always the last placeholder.
         st.setLong(col, getRepositoryId());

         rs = st.executeQuery();

         // The lookup asks for one row; if that row is this item itself, the result is false.
         // Example: this item 10 and found row 10 gives false, while found row 11 gives true.
         while (rs.next() && !returnValue) {
            itemId1 = rs.getLong(1);
            if (this.itemId != null && itemId1 == this.itemId.longValue())
               continue;
            else
               returnValue = true;
         }
      }
      catch (Exception e) {
         throw e;
      }
      finally {
      	if (rs!=null) {
	         	try{
		         	rs.close();
				}catch(Exception e){
				}
			}
		    if (st!=null) {
	      		try{
					closeStatement( st );
					}catch(Exception e){
				}
      		}
      }

      return returnValue;
	}

	private static int getNumPriKeys(Long repoId, Connection conn) throws Exception {

		// Counts the profile's format attributes with pkey_seq_num > 0, which isItemDuplicate
		// takes as the number of key columns to compare; SQL Server reads with NOLOCK.
		int num = 0;
		String sql;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String withNoLock = "";
			if(DataAccessHelper.isSQLServer)
				withNoLock = "WITH (NOLOCK)";
			sql = "select count(*) from b_format_attr "+withNoLock+" where pkey_seq_num > 0 and profile_id = ";
			sql += "(select profile_id from b_master_repository "+withNoLock+" where master_repository_id = "+repoId.intValue()+")";

			st = conn.prepareStatement(sql);

			rs = st.executeQuery();
		 	while (rs.next()) {
				num = rs.getInt(1);
		 	}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs!=null) {
	         	try{
		         rs.close();
				}catch(Exception e){
				}
			}
			if (st!=null) {
	      		try{
				closeStatement( st );
				}catch(Exception e){
				}
			}

		}
		return num;
   }

   public void updateAttrDataForIllegalChars(Connection conn) throws Exception {
   
      // Writes this object's attrData to the ATTR_DATA of its row and commits the caller's
      // connection, so earlier uncommitted work on that connection is committed too. itemId must
      // be set.
      PreparedStatement updateStmt = null;
      try {
         String sql = SQL_MASTER_REPO_ITEM_ATTR_DATA_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
         updateStmt = conn.prepareStatement(sql);

         if (DataAccessHelper.isSQLServer())
    		 updateStmt.setString(1, this.getAttrData());
         else if (DataAccessHelper.isPostgreSQL) { 
           SQLXML sqlxml = conn.createSQLXML();
           sqlxml.setString(this.getAttrData()); 
           updateStmt.setSQLXML (1, sqlxml);
         }
    	 else
    		 updateStmt.setObject(1, getCLOB(this.getAttrData(), conn));

         updateStmt.setLong(2, this.getItemId());

         updateStmt.execute();
         updateStmt.close();

         conn.commit();
      }
      catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      finally {
         if (updateStmt != null) updateStmt.close();
      }
   }

   	/**
  	* Check to see if all items in a saved set are newly created
  	*
   	**/
   	public static boolean areAllSavedSetItemsNewlyCreated(Long savedSetId) throws Exception
   	{
  	  // Reads the distinct MODIFY_ACTION values of the saved set's items. The first row sets true
  	  // only if it is "create" in any case, and any later non-create row sets false for good. The
  	  // result is therefore true only when every distinct value is a case variant of "create":
  	  // {create} gives true, {create, update} false, and an empty set false.
  	  boolean returnValue = false;
  	  String sql = "select distinct modify_action from b_master_repository_item where item_id in " +
  	  				"(select item_id from b_saved_set_item where saved_set_id = " + savedSetId.intValue() + ")";

  	  PreparedStatement st = null;
  	  ResultSet rs = null;
  	  CustomDbConnection customConnection = null;
  	  try
  	  {
  	  	customConnection = new CustomDbConnection();
  	    Connection conn = customConnection.getConnection();
		  st = conn.prepareStatement(sql);
		  rs = st.executeQuery();

		  int numRows = 0;
		  while ( rs.next() )
		  {
		    String mAction = rs.getString(1);
		    numRows++;
		    if ( !mAction.equalsIgnoreCase("create") )
		    {
		  	  //as soon as we hit one item that is not newly created
		  	  //we know it's not all created
		  	  returnValue = false;
		  	}
		  	else
		  	{
		  	  if ( numRows == 1 )
		  	    returnValue = true;
		  	}
		  }
  	  }
  	  catch ( Exception e )
  	  {
  	  	throw e;
  	  }
  	  finally
  	  {
	    if ( rs != null )
	      rs.close();
	    if ( st != null )
	      closeStatement( st );
	  	try {
	  		if(customConnection!=null)
  			  customConnection.closeIfLocal();
	  	}catch(Exception e){
	  	}
  	  }

  	  return returnValue;
   	}

  	private static void closeStatement( PreparedStatement st ) {
      // Close failures are swallowed so that cleanup never hides the error that led to it.
      if ( st!=null ) {
      	try {
         	st.close();
      	}
      	catch ( Exception e ) {
      	}
  	}
  }

  /**
   * Inserts this item into B_MASTER_REPOSITORY_ITEM again, keeping its ITEM_ID.
   * Failures of the insert are thrown.
   *
   * @param	conn	Database connection object
   * @param	bsession	Bsession object
   *
   */
  @SuppressWarnings("resource")
public void recreateItem(Connection conn, Bsession bsession) throws Exception {

	// Builds the explicit-id insert from SQL_INSERT_LIST by text replacement: ITEM_ID is put
	// before REPOSITORY_ID and one more "?" before the first value. SQL Server wraps the text in
	// IDENTITY_INSERT ON and OFF so the identity column accepts the given id.
	PreparedStatement st = null;
	if(itemId == null)
		throw new Exception("ITEM_ID must not be null");
	try {
		String sql = DataAccessHelper.isSQLServer ? "SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM ON; " : "";
		String insertSql = sql+SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
		insertSql = insertSql.replace("B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID", "B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID");
		insertSql = insertSql.replace(" VALUES (?", " VALUES (?,?");
		if (DataAccessHelper.isSQLServer)
			insertSql = insertSql + "; SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM OFF";
        st = conn.prepareStatement(insertSql);
		// Position 1 is ITEM_ID and 2 is REPOSITORY_ID, so every later value sits one place
		// further than in saveOrUpdateCommon's insert binding. Both ids are unboxed and must be
		// set.
		st.setLong(1, itemId.longValue());
		st.setLong(2, repositoryId.longValue());
		setStatementLongValue(hasErrorInd, st, 3);
	    setStatementLongValue(syncAction, st, 4);
	    setStatementLongValue(syncActionDelete, st, 5);
	    setStatementLongValue(isDuplicate, st, 6);
	    setStatementLongValue(recordState, st, 7);
	    setStatementLongValue(productionState, st, 8);
	    setStatementLongValue(workflowState, st, 9);
	    st.setString(10, messageId);
		st.setString(11, transactionId);
	    setStatementDateValue(stateUpdateTime, st, 12);
	    st.setString(13, stateUpdateMsg);
	    st.setString(14, pkCol1);
	    st.setString(15, pkCol2);
	    st.setString(16, pkCol3);
	    st.setString(17, pkCol4);
	    st.setString(18, pkCol5);

	    // ATTR_DATA sits at 19 for SQL Server and PostgreSQL.
	    if(DataAccessHelper.isSQLServer())
	    	st.setString(19, attrData);
        else if(DataAccessHelper.isPostgreSQL) {
          SQLXML sqlxml = conn.createSQLXML();
          sqlxml.setString(attrData); 
          st.setSQLXML(19, sqlxml);
        }

	    int colNum = 20;
	    //If neither SQLServer nor PostgreSQL, set the ITEM_ID value.
	    if(! DataAccessHelper.isSQLServer && ! DataAccessHelper.isPostgreSQL)
	    	st.setLong(colNum++, itemId.longValue());

	    // The 20 trailing columns follow from position 20, giving 39 values on SQL Server and
	    // PostgreSQL.
	    setStatementDateValue(creationDatetime, st, colNum++);
	    setStatementLongValue(createdBy, st, colNum++);
	    setStatementDateValue(lastUpdateDatetime, st, colNum++);
	    setStatementLongValue(lastUpdateBy, st, colNum++);
	    st.setString(colNum++, modifyAction);
	    setStatementLongValue(attrLastUpdateBy, st, colNum++);
	    setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
	    st.setString(colNum++, externalSessionInfo);
	    setStatementLongValue(pltItemId, st, colNum++);
	    setStatementLongValue(stagingItemId, st, colNum++);
	    setStatementLongValue(globalInd, st, colNum++);
	    setStatementLongValue(validationLevelInd, st, colNum++);
	    setStatementLongValue(overallErrorInd, st, colNum++);
	    setStatementLongValue(hasErrorInd1, st, colNum++);
	    setStatementLongValue(hasErrorInd2, st, colNum++);
	    setStatementLongValue(hasErrorInd3, st, colNum++);
	    setStatementLongValue(hasErrorInd4, st, colNum++);
	    setStatementLongValue(hasErrorInd5, st, colNum++);
	    setStatementLongValue(securityContextValue, st, colNum++);
	    setStatementLongValue(mergedIntoItemId, st, colNum++);

		st.execute();
		st.close();
	}
	catch (Exception e) {
		throw e;
	}
	finally {
		if (st!=null) {
	  		try{
				st.close();
			}catch(Exception e){
			}
		}
	}
  }
}
