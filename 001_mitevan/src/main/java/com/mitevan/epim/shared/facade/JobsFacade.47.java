package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.json.JSONObject;
import org.json.XML;

public class JobsFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * The XML is converted to JSON, and each top-level key becomes a language suffix. Field "desc"
     * with key "fr" fills entry "desc_fr". Missing entries are created with an empty value, and
     * existing ones are overwritten.
     */
    private void updateItemMapWithMultiLanguageValues(
                                                      String faSystemName,
                                                      HashMap<String, CustomFormatAttrValue> itemMap,
                                                      String mlValues) throws Exception {
        JSONObject allLangJSON = XML.toJSONObject(mlValues);
        Iterator<String> iter = allLangJSON.keys();
        while (iter.hasNext()) {
            String key = iter.next().toString();
            String value = allLangJSON.getString(key);
            String valueStr = value.toString();
            String mlFaSystemName = faSystemName + "_" + key;
            CustomFormatAttrValue mlCfav = itemMap.get(mlFaSystemName);
            if (mlCfav == null) {
                mlCfav = new CustomFormatAttrValue(mlFaSystemName, "");
                itemMap.put(mlFaSystemName, mlCfav);
            }
            mlCfav.setValue(valueStr);
        }
    }

    /**
     * This drops the PLT tables and EPIMV views of one DSN and deletes its view, PLT and DSN
     * metadata rows on the given connection. It does not commit.
     */
    private void removeSyncInObjs(
            Connection conn,
            BrmtDsn dsn,
            Long jobId,
            Bview view,
            BpltRmtTable plt,
            DBRetryInfo retry) throws Exception {
        Iterator<Long> idIter = null;
        Iterator<String> nameIter = null;
        
        try {
            ArrayList<Long> pltTableIds = new ArrayList<Long>();
            ArrayList<String> pltTableNames = new ArrayList<String>();
            // This lists every PLT table of the DSN, not only plt, so the physical tables of all
            // of them are dropped below. Only the metadata rows of plt itself are deleted later.
            String query = "select PLT_RMT_TABLE_ID from B_PLT_RMT_TABLE where RMT_DSN_ID = " + dsn.getRmtDsnId().intValue();
            PreparedStatement st1 = conn.prepareStatement(query);
            ResultSet rs1 = st1.executeQuery();
            while (rs1.next()) {
                int id = rs1.getInt(1);
                pltTableIds.add(new Long(id));
            }
            if (rs1 != null) {
                rs1.close();
            }
            st1.close();
            // collect the physical PLT tables that belong to each remote table
            idIter = pltTableIds.iterator();
            while (idIter.hasNext()) {
                int id = idIter.next().intValue();
                String likeStr = " like ";
                // PostgreSQL matches case-insensitively with ilike. PLT table id 7 gives the
                // pattern 'PLT_7%'.
                if (DataAccessHelper.isPostgreSQL) {
                    likeStr = " ilike ";
                }
                query = "select " + DataAccessHelper.getTableNameSelectString()
                        + likeStr + "'PLT_" + id + "%'";
                st1 = conn.prepareStatement(query);
                rs1 = st1.executeQuery();
                while (rs1.next()) {
                    String name = rs1.getString(1);
                    pltTableNames.add(name);
                }
                if (rs1 != null) {
                    rs1.close();
                }
                st1.close();
            }
            // One callable statement is reused for every collected table name, and each name is
            // dropped through the stored procedure.
            String cmd = "{call epim_drop_plt(?)}";
            CallableStatement stmt = conn.prepareCall(cmd);
            nameIter = pltTableNames.iterator();
            while (nameIter.hasNext()) {
                String tName = nameIter.next();
                stmt.setString(1, tName);
                stmt.execute();
            }
            stmt.close();
            String sql = "";
            PreparedStatement st = null;
            // With a job id only that job is detached from the view. Without one, every job still
            // pointing at the view is detached. This runs before B_VIEW is deleted further down.
            if (jobId != null) {
                sql = "update B_JOB set view_id = null where JOB_ID = " + jobId.intValue();
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
            } else {
                sql = "update B_JOB set view_id = null where VIEW_ID = " + view.getViewId().intValue();
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
            }
            // Rows that refer to a view or PLT table are removed before the row itself. Projection
            // sources and columns go before B_PLT_RMT_TABLE, and view columns and sync options go
            // before B_VIEW. Keep this order when adding steps.
            sql = "delete from B_PROJECTION_SOURCE where VIEW_ID = " + view.getViewId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            sql = "delete from B_PLT_RMT_TABLE_COLUMN where PLT_RMT_TABLE_ID = " + plt.getPltRmtTableId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            sql = "delete from B_PLT_RMT_TABLE where PLT_RMT_TABLE_ID = " + plt.getPltRmtTableId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            boolean doExc = false;
            if (doExc) {
                throw new Exception("deadlock");
            }
            // View 42 gives EPIMV_42 and, below, EPIMV_42_TMP. Both are dropped when present.
            String vName = "EPIMV_" + view.getViewId().intValue();
            // SQL Server checks sysobjects for a view (type 'V') before dropping, so a missing
            // view is not an error.
            if (DataAccessHelper.isSQLServer) {
                sql = "IF EXISTS (SELECT name FROM sysobjects WHERE name = '" + vName + "' AND type = 'V') drop view " + vName;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
                vName = vName + "_TMP";
                sql = "IF EXISTS (SELECT name FROM sysobjects WHERE name = '" + vName + "' AND type = 'V') drop view " + vName;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
            } else {
                // PostgreSQL takes DROP VIEW IF EXISTS. On other databases a plain drop runs, and
                // any failure is swallowed so a missing view does not stop the cleanup.
                String ifExistsStr = "";
                if (DataAccessHelper.isPostgreSQL) {
                    ifExistsStr = " IF EXISTS ";
                }
                try {
                    sql = "drop view " + ifExistsStr + vName;
                    if (st != null) {
                        try {
                            st.close();
                        } catch (Exception e) {
                        }
                    }
                    st = conn.prepareStatement(sql);
                    st.execute();
                    st.close();
                } catch (Exception e) {
                }
                try {
                    // The TMP view is attempted even if dropping the main view failed.
                    vName = vName + "_TMP";
                    sql = "drop view " + ifExistsStr + vName;
                    st = conn.prepareStatement(sql);
                    st.execute();
                    st.close();
                } catch (Exception e) {
                }
            }
            sql = "delete from B_VIEW_COLUMN where VIEW_ID = " + view.getViewId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            sql = "delete from B_SYNC_OPTION_ATTR where VIEW_ID = " + view.getViewId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            sql = "delete from B_VIEW where VIEW_ID = " + view.getViewId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            sql = "delete from B_RMT_DSN where RMT_DSN_ID = " + dsn.getRmtDsnId().intValue();
            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            BfileDefinition fileDef = dsn.getBfileDefinition();
            if (fileDef != null) {
                // The file definition and its layout mappings go when there is no job, or when the
                // definition's own delete-after-sync flag is 1.
                if ((jobId == null) || (fileDef.getDeleteAfterSyncInd() != null && fileDef.getDeleteAfterSyncInd().intValue() == 1))   
                { 
                    sql = "delete from B_FILE_LAYOUT_MAPPING where FILE_DEFINITION_ID = " + fileDef.getFileDefinitionId().intValue();  
                    st = conn.prepareStatement(sql);  
                    st.execute();  
                    st.close();  
                    sql = "delete from B_FILE_DEFINITION where FILE_DEFINITION_ID = " + fileDef.getFileDefinitionId().intValue();  
                    st = conn.prepareStatement(sql);  
                    st.execute();  
                    st.close(); 
                }
            }
        } catch (Exception e) {
            // A retryable failure returns without throwing. The caller's do-while loop sees that
            // the retry info is not on its last retry, sleeps and calls again, so every statement
            // here must be harmless to repeat.
            if (retry.isRetryNeeded(e, "Bjob.removeSyncInObjects")) {
                return;
            }
            getLogger().log(Level.FINE, "ERROR: removeSyncInObjects: exception: " + e.getMessage());
            throw e;
        }
    }

    /**
     * This removes the sync-in objects of a view and of every view linked to it by name. With
     * jobId null it is a full cleanup. With a job id it is limited to DSNs flagged for deletion
     * after sync.
     */
    public void removeSyncInObjects(
            Bview view,
            Long jobId,
            Bsession bsession) throws Exception {
        List<Bview> viewList = null;
        List<BprojectionSource> projSrcList = null;
        Set<Bview> viewSet = null;
        Set<BprojectionSource> projSrcSet = null;
        Iterator<Bview> viewIter = null;

        Transaction trx = null;
        Iterator<BprojectionSource> projSrcIter = null;
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;
        Session session = null;
        
        try {
                getLogger().log(Level.INFO, "Enter - viewId: " + view.getViewId().intValue());
                chSession = new CustomHibernateSession(this.factory);
                session = chSession.getSession();
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                trx = session.beginTransaction();
                if (view != null) {
                    // the view itself plus all views linked to it
                    ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                    // Linked views are named "<name>_link_<suffix>". For view "orders" this
                    // matches "orders_link_1". In LIKE the underscores are single-character
                    // wildcards.
                    SearchCriteria searchCriteria = new SearchCriteria("name", " LIKE ", view.getName() + "_link_%");
                    searchCriteriaList.add(searchCriteria);
                    viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteriaList, sortCriteria);
                    viewSet = new HashSet<Bview>();
                    // The set removes duplicate views and adds the starting view itself, so each
                    // view is cleaned once.
                    viewSet.addAll(viewList);
                    viewSet.add(view);
                    viewIter = viewSet.iterator();
                    while (viewIter.hasNext()) {
                        // This reassigns the parameter, so after the loop view is the last view
                        // iterated. The error messages in the catch block below report that view's
                        // id.
                        view = viewIter.next();
                        searchCriteriaList = new ArrayList<SearchCriteria>();
                        sortCriteria = new ArrayList<SortCriteria>();
                        searchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                        searchCriteriaList.add(searchCriteria);
                        projSrcList = DataAccessHelper.executeQuery(bsession, session, new BprojectionSource(), searchCriteriaList, sortCriteria);
                        projSrcSet = new HashSet<BprojectionSource>();
                        projSrcSet.addAll(projSrcList);
                        projSrcIter = projSrcSet.iterator();
                        while (projSrcIter.hasNext()) {
                            BprojectionSource projSrc = projSrcIter.next();
                            BpltRmtTable plt = projSrc.getBpltRmtTable();
                            BrmtDsn dsn = plt.getBrmtDsn();
                            // When called for a job, only DSNs whose delete-after-sync flag is
                            // exactly 1 are cleaned. A null or any other value skips the DSN.
                            if (jobId != null) {
                                if (dsn.getDeleteAfterSyncInd() == null
                                        || (dsn.getDeleteAfterSyncInd() != null && dsn.getDeleteAfterSyncInd().intValue() != 1)) {
                                    continue;
                                }
                            }
                            DBRetryInfo retry = new DBRetryInfo(this.getLogger());
                            // Each attempt clears the retry state first. A sleep happens only
                            // between attempts, never after the last one.
                            do {
                                retry.clear();
                                removeSyncInObjs(conn, dsn, jobId, view, plt, retry);
                                if (!retry.isLastRetry()) {
                                    getLogger().log(Level.INFO, "Database deadlocked, retry saveOrUpdate");
                                    Thread.sleep(retry.getInterval());
                                }
                            } while (!retry.isLastRetry());
                        }
                    }
                }
                // The JDBC connection and the Hibernate transaction are separate, so both have to
                // be committed.
                conn.commit();
                DataAccessHelper.commitHibernateTrx(trx);
                getLogger().log(Level.INFO, "Exit");
            } catch (Exception e) {
                if (e instanceof CatalogException) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
                } else {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                }
                Object[] vargs = new Object[1];
                vargs[0] = view.getViewId().toString();
                throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", vargs, e, bsession);
        } finally {
            try {
                if (trx != null) {
                    DataAccessHelper.commitHibernateTrx(trx);
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[1];
                vargs[0] = view.getViewId().toString();
                throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", vargs, e, bsession);
            }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                if (view.getViewId() != null) {
                    Object[] vargs = new Object[1];
                    vargs[0] = view.getViewId().toString();
                    throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", vargs, e, bsession);
                }
                Object[] varg = new Object[0];
                throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", varg, e, bsession);
            }
        }
    }

    /**
     * This uses its own connection for the commit below. The actual cleanup opens its own session
     * and connection inside removeSyncInObjects.
     */
    public void removeSyncInObjectsIfSimplifiedImport(Bjob job, Bsession bsession) throws Exception {
        CustomDbConnection customConnection = null;

        try {
            try {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                getLogger().log(Level.INFO, "Enter - jobId: " + job.getJobId().intValue());
                // Cleanup runs only when the job has a view whose delete-after-sync flag is
                // exactly 1. Passing the job id also limits removeSyncInObjects to flagged DSNs
                // and file definitions.
                Bview view = job.getBview();
                // if this is a simplified import AND the delete indicator is set, 
                // clean up all the resources used during import
                if (view != null) {
                    if (view.getDeleteAfterSyncInd() != null && view.getDeleteAfterSyncInd().intValue() == 1) {
                        removeSyncInObjects(view, job.getJobId(), bsession);
                    }
                }
                conn.commit();
                getLogger().log(Level.INFO, "Exit");
            } catch (Exception e) {
                if (e instanceof CatalogException) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
                } else {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                }
                Object[] vargs = new Object[1];
                vargs[0] = job.getJobId().toString();
                throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", vargs, e, bsession);
            }
        } finally {
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                if (job.getJobId() != null) {
                    Object[] vargs = new Object[1];
                    vargs[0] = job.getJobId().toString();
                    throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", vargs, e, bsession);
                }
                Object[] varg = new Object[0];
                throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn.cleanup", varg, e, bsession);
            }
        }
    }

}
