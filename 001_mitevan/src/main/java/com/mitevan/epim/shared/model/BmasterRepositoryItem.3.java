package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.ChangedFormatAttrObject;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;
import oracle.sql.CLOB;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.Session;

/**
 *         Value Object class for BmasterRepositoryItem
 */
public class BmasterRepositoryItem extends BaseValueObject implements Serializable {

    // Fields
    private Long itemId;
    private Long repositoryId;
    private Long pltItemId;
    private Long stagingItemId;
    private Long hasErrorInd;
    private Long syncAction;
    private Long syncActionDelete;
    private Long isDuplicate;
    private Long recordState;
    private Long productionState;
    private Long workflowState;
    private String messageId;
    private String transactionId;
    private String attrData;
    private Timestamp stateUpdateTime;
    private String stateUpdateMsg;
    private Long reclock;
    private String pkCol1;
    private String pkCol2;
    private String pkCol3;
    private String pkCol4;
    private String pkCol5;

    private Timestamp creationDatetime;
    private Long createdBy;
    private Timestamp lastUpdateDatetime;
    private Long lastUpdateBy;
    private String modifyAction;
    private Timestamp attrLastUpdateDatetime;
    private Long attrLastUpdateBy;
    private String externalSessionInfo;
    private Long globalInd;
    private Long overallErrorInd;
    private Long validationLevelInd;

    private Long hasErrorInd1;
    private Long hasErrorInd2;
    private Long hasErrorInd3;
    private Long hasErrorInd4;
    private Long hasErrorInd5;

    private Long securityContextValue;
    private Long mergedIntoItemId;

    // Logging
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

    // Constructors

    public BmasterRepositoryItem(Long repositoryId, Long hasErrorInd, Long syncAction, Long syncActionDelete,
            Long isDuplicate, Long recordState, Long productionState, Long workflowState, String messageId,
            String transactionId, String attrData, Timestamp stateUpdateTime, String stateUpdateMsg, Long reclock,
            String pkCol1, String pkCol2, String pkCol3, String pkCol4, String pkCol5, Long globalInd,
            Long validationLevelInd, Long overallErrorInd, Long hei1, Long hei2, Long hei3, Long hei4, Long hei5,
            Long scv, Long mergedIntoItemId) {
        // This constructor does not set itemId, which stays null until setItemId is called.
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

        this.hasErrorInd1 = hei1;
        this.hasErrorInd2 = hei2;
        this.hasErrorInd3 = hei3;
        this.hasErrorInd4 = hei4;
        this.hasErrorInd5 = hei5;

        this.securityContextValue = scv;
        this.mergedIntoItemId = mergedIntoItemId;
    }

    public BmasterRepositoryItem(BrepositoryItemHistory rih) {
        // Copies only the identity, state, message, attribute, security-context and merge fields
        // of the history record. Error indicators, sync actions, key columns and audit fields stay
        // null. rih.getBmasterRepository() must not be null.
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

    // Property accessors

    /**
     * @return Returns the itemId.
     */

    public Long getItemId() {
        return this.itemId;
    }

    /**
     * @param itemId
     *            The itemId to set.
     */

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    /**
     * @return Returns the GlobalInd.
     */

    public Long getGlobalInd() {
        return this.globalInd;
    }

    /**
     * @param value
     *            The globalInd to set.
     */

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

    /**
     * @return Returns the repositoryId.
     */

    public Long getRepositoryId() {
        return this.repositoryId;
    }

    /**
     * @param repositoryId
     *            The repositoryId to set.
     */

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * @return Returns the hasErrorInd.
     */

    public Long getHasErrorInd() {
        return this.hasErrorInd;
    }

    /**
     * @param hasErrorInd
     *            The hasErrorInd to set.
     */

    public void setHasErrorInd(Long hasErrorInd) {
        this.hasErrorInd = hasErrorInd;
    }

    /**
     * @return Returns the hasErrorInd1.
     */

    public Long getHasErrorInd1() {
        return this.hasErrorInd1;
    }

    /**
     * @param hasErrorInd
     *            The hasErrorInd1 to set.
     */

    public void setHasErrorInd1(Long hasErrorInd) {
        this.hasErrorInd1 = hasErrorInd;
    }

    /**
     * @return Returns the hasErrorInd2.
     */
    public Long getHasErrorInd2() {
        return this.hasErrorInd2;
    }

    /**
     * @param hasErrorInd
     *            The hasErrorInd2 to set.
     */

    public void setHasErrorInd2(Long hasErrorInd) {
        this.hasErrorInd2 = hasErrorInd;
    }

    /**
     * @return Returns the hasErrorInd3.
     */

    public Long getHasErrorInd3() {
        return this.hasErrorInd3;
    }

    /**
     * @param hasErrorInd
     *            The hasErrorInd3 to set.
     */

    public void setHasErrorInd3(Long hasErrorInd) {
        this.hasErrorInd3 = hasErrorInd;
    }

    /**
     * @return Returns the hasErrorInd4.
     */

    public Long getHasErrorInd4() {
        return this.hasErrorInd4;
    }

    /**
     * @param hasErrorInd
     *            The hasErrorInd4 to set.
     */

    public void setHasErrorInd4(Long hasErrorInd) {
        this.hasErrorInd4 = hasErrorInd;
    }

    /**
     * @return Returns the hasErrorInd5.
     */

    public Long getHasErrorInd5() {
        return this.hasErrorInd5;
    }

    /**
     * @param hasErrorInd
     *            The hasErrorInd5 to set.
     */

    public void setHasErrorInd5(Long hasErrorInd) {
        this.hasErrorInd5 = hasErrorInd;
    }

    /**
     * @return Returns the securityContextValue
     */

    public Long getSecurityContextValue() {
        return this.securityContextValue;
    }

    /**
     * @param scv
     *            The securityContextValue to set
     */

    public void setSecurityContextValue(Long scv) {
        securityContextValue = scv;
    }

    /**
     * @return Returns the syncAction.
     */

    public Long getSyncAction() {
        return this.syncAction;
    }

    /**
     * @param syncAction
     *            The syncAction to set.
     */

    public void setSyncAction(Long syncAction) {
        this.syncAction = syncAction;
    }

    /**
     * @return Returns the syncActionDelete.
     */

    public Long getSyncActionDelete() {
        return this.syncActionDelete;
    }

    /**
     * @param syncActionDelete
     *            The syncActionDelete to set.
     */

    public void setSyncActionDelete(Long syncActionDelete) {
        this.syncActionDelete = syncActionDelete;
    }

    /**
     * @return Returns the isDuplicate.
     */

    public Long getIsDuplicate() {
        return this.isDuplicate;
    }

    /**
     * @param isDuplicate
     *            The isDuplicate to set.
     */

    public void setIsDuplicate(Long isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    /**
     * @return Returns the recordState.
     */

    public Long getRecordState() {
        return this.recordState;
    }

    /**
     * @param recordState
     *            The recordState to set.
     */

    public void setRecordState(Long recordState) {
        this.recordState = recordState;
    }

    /**
     * @return Returns the productionState.
     */

    public Long getProductionState() {
        return this.productionState;
    }

    /**
     * @param productionState
     *            The productionState to set.
     */

    public void setProductionState(Long productionState) {
        this.productionState = productionState;
    }

    /**
     * @return Returns the workflowState.
     */

    public Long getWorkflowState() {
        return this.workflowState;
    }

    /**
     * @return Returns the uuid value.
     */
    @Override
    public String getUUIDValue() {
        // Returns the uuid field inherited from BaseValueObject.
        return this.uuid;
    }

    /**
     * @param workflowState
     *            The workflowState to set.
     */

    public void setWorkflowState(Long workflowState) {
        this.workflowState = workflowState;
    }

    /**
     * @return Returns the messageId.
     */

    public String getMessageId() {
        return this.messageId;
    }

    /**
     * @param messageId
     *            The messageId to set.
     */

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * @return Returns the transactionId.
     */

    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * @param transactionId
     *            The transactionId to set.
     */

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return Returns the attrData.
     */

    public String getAttrData() {
        return this.attrData;
    }

    /**
     * @param attrData
     *            The attrData to set.
     */

    public void setAttrData(String attrData) {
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

    /**
     * @param stateUpdateTime
     *            The stateUpdateTime to set.
     */

    public void setStateUpdateTime(Timestamp stateUpdateTime) {
        this.stateUpdateTime = stateUpdateTime;
    }

    /**
     * @param creationDatetime
     *            The creationDatetime to set.
     */

    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    /**
     * @param modifyAction
     *            The modifyAction to set.
     */

    public void setModifyAction(String modifyAction) {
        this.modifyAction = modifyAction;
    }

    /**
     * @param lastUpdateDatetime
     *            The lastUpdateDatetime to set.
     */

    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    /**
     * @param lastUpdateDatetime
     *            The attrLastUpdateDatetime to set.
     */

    public void setAttrLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.attrLastUpdateDatetime = lastUpdateDatetime;
    }

    /**
     * @return Returns the stateUpdateMsg.
     */

    public String getStateUpdateMsg() {
        return this.stateUpdateMsg;
    }

    /**
     * @param stateUpdateMsg
     *            The stateUpdateMsg to set.
     */

    public void setStateUpdateMsg(String stateUpdateMsg) {
        this.stateUpdateMsg = stateUpdateMsg;
    }

    /**
     * @return Returns the createdBy.
     */
    public Long getCreatedBy() {
        return this.createdBy;
    }

    /**
     * @return Returns the lastUpdateBy.
     */

    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }

    public Long getAttrLastUpdateBy() {
        return this.attrLastUpdateBy;
    }

    public String getExternalSessionInfo() {
        return this.externalSessionInfo;
    }

    /**
     * @return Returns the reclock.
     */

    public Long getReclock() {
        return this.reclock;
    }

    /**
     * @param createdBy
     *            The createdBy to set.
     */

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * @param lastUpdateBy
     *            The lastUpdateBy to set.
     */

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public void setAttrLastUpdateBy(Long lastUpdateBy) {
        this.attrLastUpdateBy = lastUpdateBy;
    }

    public void setExternalSessionInfo(String info) {
        this.externalSessionInfo = info;
    }

    /**
     * @param reclock
     *            The reclock to set.
     */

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

    /**
     * @return Returns the pkCol1.
     */

    public String getPkCol1() {
        return this.pkCol1;
    }

    /**
     * @param pkCol1
     *            The pkCol1 to set.
     */

    public void setPkCol1(String pkCol1) {
        this.pkCol1 = pkCol1;
    }

    /**
     * @return Returns the pkCol2.
     */

    public String getPkCol2() {
        return this.pkCol2;
    }

    /**
     * @param pkCol2
     *            The pkCol2 to set.
     */

    public void setPkCol2(String pkCol2) {
        this.pkCol2 = pkCol2;
    }

    /**
     * @return Returns the pkCol3.
     */

    public String getPkCol3() {
        return this.pkCol3;
    }

    /**
     * @param pkCol3
     *            The pkCol3 to set.
     */

    public void setPkCol3(String pkCol3) {
        this.pkCol3 = pkCol3;
    }

    /**
     * @return Returns the pkCol4.
     */

    public String getPkCol4() {
        return this.pkCol4;
    }

    /**
     * @param pkCol4
     *            The pkCol4 to set.
     */

    public void setPkCol4(String pkCol4) {
        this.pkCol4 = pkCol4;
    }

    /**
     * @return Returns the pkCol5.
     */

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
        // Only itemId is printed. Attribute data and the other fields never appear in this output.
        return new ToStringBuilder(this).append("itemId", getItemId()).toString();
    }

    /**
     * @param other
     *            the object which will be checked to determine equality.
     * @return true if the other object is a BmasterRepositoryItem with the same itemId.
     */
    public boolean keyEquals(Object other) {
        // Only itemId is compared, so two items that both lack an itemId are key-equal.
        if (!(other instanceof BmasterRepositoryItem)) {
            return false;
        }
        BmasterRepositoryItem castOther = (BmasterRepositoryItem) other;
        return new EqualsBuilder().append(this.getItemId(), castOther.getItemId()).isEquals();
    }

    @Override
    public int hashCode() {
        // The hash uses only itemId, matching keyEquals, so key-equal items hash alike.
        return new HashCodeBuilder().append(getItemId()).toHashCode();
    }

    // ----------------------------------------------
    // Interface methods
    // ----------------------------------------------

    /**
     * @return the entity name of the object
     */
    @Override
    public String getEntityName() {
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
        // Uses the same camelCase-to-column conversion as getSQLName, with one difference:
        // characters that are neither lower- nor upper-case letters are dropped rather than
        // prefixed with an underscore. "itemId" gives "ITEM_ID".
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
     * Converts a camelCase field name to its column name. Every letter is upper-cased, each
     * capital after the first character gets a leading underscore, and any other character, such
     * as a digit, also gets one. For example "pkCol1" gives "PK_COL_1".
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
     * with session duration. Failures are printed, not thrown, so callers must check the result
     * for null.
     */
    public static CLOB getCLOB(String xmlData, Connection connectionToUse) throws SQLException {
        CLOB tempClob = null;
        OracleConnection conn = null;
        try {
            // Only two shapes are accepted: a bare OracleConnection, or an OracleConnection
            // wrapped in exactly two DelegatingConnection layers. Any other wrapper makes a cast
            // fail, the catch blocks below print and swallow it, and the method returns null.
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
            // The writer is closed before the CLOB itself, so the buffered characters reach the
            // CLOB while it is still open in read-write mode.
            tempClobWriter.close();
            if (tempClob != null)
                tempClob.close();
        } // End of try

        // If there is an exception during the CLOB operation
        // make sure to free the temporary CLOB
        catch (SQLException sqlexp) {
            if (tempClob != null)
                tempClob.freeTemporary();
            sqlexp.printStackTrace();
        } // end of catch
        catch (Exception exp) {
            if (tempClob != null)
                tempClob.freeTemporary();
            exp.printStackTrace();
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
            // The repository id and attribute data are read before the row is deleted, while it
            // can still be found. If no row matches, attrData stays null and the DELETE below
            // removes nothing.
            PreparedStatement st = conn.prepareStatement(
                    SQL_MASTER_REPO_ID_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()]
                            + " where item_id = ?");
            // itemId must be set. A null itemId throws NullPointerException here and again at the
            // DELETE below.
            st.setLong(1, this.itemId.longValue());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                // The repository id column is read as an int and then widened to Long.
                this.setRepositoryId(new Long(rs.getInt(1)));
                this.setAttrData(DataAccessHelper.getAttrDataStringFromResultSet(rs));
            }
            if (rs != null)
                rs.close();
            closeStatement(st);
        }
        // History is recorded while the row still exists. The DELETE only runs after this returns,
        // so an exception here leaves the row in place.
        recordItemHistoryForDelete(conn, bsession);
        String sql = "DELETE FROM B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID = ?";
        long itemIdValue = this.itemId.longValue();
        PreparedStatement st = conn.prepareStatement(sql);
        st.setLong(1, itemIdValue);
        st.execute();
        closeStatement(st);
    }

    /**
     * This method joins the populated pk_col_1 - pk_col_5 column values, with XML special characters substituted, separated by commas. It returns the value as a string.
     *
     * @param itemId
     * @param conn
     * @return String primary key value comprised of pkCol1 - pkCol5, if populated
     * @throws Exception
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
                // getString returns null for SQL NULL columns, and the checks below treat those
                // columns as unpopulated.
                pkCol1 = rs.getString(1);
                pkCol2 = rs.getString(2);
                pkCol3 = rs.getString(3);
                pkCol4 = rs.getString(4);
                pkCol5 = rs.getString(5);
            }
            if (rs != null)
                rs.close();
            closeStatement(st);

            // first records whether anything has been written yet, so null columns are skipped
            // without leaving empty entries or a leading separator. With pkCol1 "ABC", pkCol2 null
            // and pkCol3 "7", the result is "ABC, 7". With no matching row, or all columns null,
            // it is "".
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
            // The error is logged and then rethrown, so callers still see the original exception.
            logger.severe("ERROR: getItemPrimaryKeyString: " + e.getMessage());
            throw e;
        } finally {
            // This covers the path where an exception skips the closes inside the try block.
            // Closing a ResultSet that is already closed has no effect under JDBC.
            if (rs != null)
                rs.close();
            if (st != null)
                closeStatement(st);
        }

        return value;
    } // getItemPrimaryKeyString

    private static int getItemActionStatusValue(Connection conn, long profileId, String attrName, String value1,
            String value2) throws Exception {
        // always reports the same status value, regardless of the arguments
        return 2;
    } // getItemActionStatusValue

    /**
     * Returns null when no B_FORMAT_ATTR row has the id taken from attrName.
     */
    private static ChangedFormatAttrObject getChangedFormatAttrDef(Connection conn, long profileId, String attrName)
            throws Exception {
        ChangedFormatAttrObject returnObj = new ChangedFormatAttrObject();

        PreparedStatement st1;
        ResultSet rs1;

        // attrName is expected to be "F_" followed by the numeric format attribute id, so "F_123"
        // gives 123. replaceFirst removes only the first "F_", and a name that does not leave a
        // plain number throws NumberFormatException.
        Long attrId = new Long(attrName.replaceFirst("F_", ""));
        st1 = conn.prepareStatement(
                "select master_core_ind, repeatable_ind, repeat_separator from B_FORMAT_ATTR where FORMAT_ATTR_ID = ?");
        st1.setLong(1, attrId);
        rs1 = st1.executeQuery();

        if (rs1.next()) {
            // Both indicators are read with getInt, so a SQL NULL in either column becomes 0.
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
    } // getChangedFormatAttrDef

    /**
     * A null old value never counts as a change, while a null new value is treated as 0. So old 3
     * against new null reports a change, but old 0 against new null does not. Both sides are
     * compared as int values.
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
     * A null old value never counts as a change. A non-null old value against a null new value
     * does.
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
        boolean changed = false;
        try {
            // A null or empty map means there are no old values to compare, so nothing counts as
            // changed.
            if (oldStatusValuesMap != null && oldStatusValuesMap.size() > 0) {
                // The check for "create" is case-sensitive.
                String modifyAction = (String) oldStatusValuesMap.get("MODIFY_ACTION");
                // An item whose previous modify action was "create" is always reported as changed,
                // without looking at the individual columns.
                if (modifyAction != null && modifyAction.equals("create")) {
                    changed = true;
                }
                // The checks run in this order and stop at the first difference. The map must hold
                // Long values under the state keys and String values under the id keys, or the
                // casts throw ClassCastException. ITEM_ACTION_STATUS is compared against
                // recordState.
                if (!changed)
                    changed = isValueDifferent(
                            (Long) oldStatusValuesMap.get("ITEM_ACTION_STATUS"),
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
    } // checkForChangedStatusCols

    private HashMap<Long, HashMap<String, String>> recordAttrDataChangesForHistory(Connection conn,
            Session localSession, Bsession bsession, BmriSQL bmriSQL) throws Exception {
        // Delegates to the full overload with the boolean argument fixed to false.
        return recordAttrDataChangesForHistory(conn, localSession, bsession, false, bmriSQL);
    }

}
