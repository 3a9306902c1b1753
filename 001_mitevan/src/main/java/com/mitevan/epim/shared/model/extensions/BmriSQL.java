/*
 * Bundles six JDBC prepared statements that are prepared elsewhere, hands them out through getters
 * and setters, and closes them together. The class never prepares or executes SQL itself, and
 * closeAllStatements is its one cleanup point. The statements are held by reference, so closing
 * one through its getter also closes the one stored here.
 */
package com.mitevan.epim.shared.model.extensions;

import java.sql.PreparedStatement;

/**
 * The BmriSQL extended class.
 */

public class BmriSQL {


    // set of prepared statements used by mri item relation (insert, update)
    private PreparedStatement insertSt;
    private PreparedStatement insertRecreateSt;
    private PreparedStatement updateSt;
    private PreparedStatement updateNoPKSt;
    private PreparedStatement historySt;
    private PreparedStatement currentAttrDataSt;

    /**
     * Leaves every statement null, so they must be filled through the setters before use; until
     * setInsertSt is called, closeAllStatements does nothing.
     */
    public BmriSQL() throws Exception {}

    public BmriSQL(PreparedStatement insertSt,
            PreparedStatement insertRecreateSt,
            PreparedStatement updateSt,
            PreparedStatement updateNoPKSt,
            PreparedStatement historySt,
            PreparedStatement currentAttrDataSt) throws Exception {

        this.insertSt = insertSt;
        this.insertRecreateSt = insertRecreateSt;
        this.updateSt = updateSt;
        this.updateNoPKSt = updateNoPKSt;
        this.historySt = historySt;
        this.currentAttrDataSt = currentAttrDataSt;

    }

    /**
     * Closes all six statements only when the insert statement is non-null, so that one field
     * gates the whole block even if others are set. Each close has its own try, so a failure, or a
     * null statement that throws when dereferenced, is swallowed and the remaining closes still
     * run. The fields keep their references afterwards.
     */
    public void closeAllStatements() {
        if (getInsertSt() != null) {
            try { getInsertSt().close(); } catch (Exception ex) {}
            try { getInsertRecreateSt().close(); } catch (Exception ex) {}
            try { getUpdateSt().close(); } catch (Exception ex) {}
            try { getUpdateNoPKSt().close(); } catch (Exception ex) {}
            try { getHistorySt().close(); } catch (Exception ex) {}
            try { getCurrentAttrDataSt().close(); } catch (Exception ex) {}
        }
    }


    /**
     * Prepared Statements for inserting and updating the MRI data and Audit
     **/

    public void setInsertSt(PreparedStatement value) {
        this.insertSt = value;
    }

    public PreparedStatement getInsertSt() {
        return this.insertSt;
    }

    public void setInsertRecreateSt(PreparedStatement value) {
        this.insertRecreateSt = value;
    }

    public PreparedStatement getInsertRecreateSt() {
        return this.insertRecreateSt;
    }

    public void setUpdateSt(PreparedStatement value) {
        this.updateSt = value;
    }

    public PreparedStatement getUpdateSt() {
        return this.updateSt;
    }

    public void setUpdateNoPKSt(PreparedStatement value) {
        this.updateNoPKSt = value;
    }

    public PreparedStatement getUpdateNoPKSt() {
        return this.updateNoPKSt;
    }

    public void setHistorySt(PreparedStatement value) {
        this.historySt = value;
    }

    public PreparedStatement getHistorySt() {
        return this.historySt;
    }

    public void setCurrentAttrDataSt(PreparedStatement value) {
        this.currentAttrDataSt = value;
    }

    public PreparedStatement getCurrentAttrDataSt() {
        return this.currentAttrDataSt;
    }



}
