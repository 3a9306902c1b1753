package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class JobsFacade extends BaseFacade {

    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private static HashMap<String, Long> getSyncOptionInds(Bview viewVO, Connection conn) throws Exception {
        HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();
        String qry = "select format_attr_id, override_option_ind from b_sync_option_attr where view_id = " + viewVO.getViewId().intValue();
        PreparedStatement st = conn.prepareStatement(qry);
        ResultSet rs = st.executeQuery();
        int formatAttrId;
        int overrideOptionInd;

        while (rs.next()) {
            formatAttrId = rs.getInt(1);
            overrideOptionInd = rs.getInt(2);
            syncOptionInds.put("F_" + formatAttrId, new Long((long) overrideOptionInd));
        }
        if (rs != null) {
            rs.close();
        }
        st.close();

        return syncOptionInds;
    }

    public boolean syncToMapping(BmasterRepository masterRep, Bview viewVO, Bjob job, Bsession bsession, String logFileWriterName, BjobHistory syncInHistoryVO) throws Exception {
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;
        Session session = null;
        Transaction trx = null;
        boolean batchStarted = false;
        String updatesTable = "";
        PrintWriter logFileWriter = null;

        try {
            getLogger().log(Level.FINE, "Enter");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            trx = session.beginTransaction();

            // CreateLogWriter for logging the SyncIn progress
            logFileWriter = createLogWriter(logFileWriterName, bsession);           
            writeLog(logFileWriter, "SyncToMapping for updated view mapping...");

            // Reset the SyncIn history counters and mark the task as running
            syncInHistoryVO.setTotalItems(new Long(0));
            syncInHistoryVO.setProcessingCount(new Long(0));
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);
            session.saveOrUpdate(syncInHistoryVO);
            DataAccessHelper.commitHibernateTrx(trx);

            // set search criteria for getting the view column
            SearchCriteria mySearchCriteria = new SearchCriteria("bview.viewId", "=", viewVO.getViewId());
            ArrayList<SearchCriteria> searchCri = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCri = new ArrayList<SortCriteria>();
            searchCri.add(mySearchCriteria);
            List<BviewColumn> viewCols = DataAccessHelper.executeQuery(bsession, session, new BviewColumn(), searchCri, sortCri);
            HashMap<String, BviewColumn> viewColMap = new HashMap<String, BviewColumn>();
            for (BviewColumn vc : viewCols) {
                viewColMap.put(vc.getName(), vc);
            }

            // set search criteria for getting the repository fmtattr mapping 
            mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRep.getMasterRepositoryId());
            searchCri = new ArrayList<SearchCriteria>();
            searchCri.add(mySearchCriteria);
            List<BrepositoryFmtAttrMapping> fmtAttrMappingList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryFmtAttrMapping(), searchCri, sortCri);

            boolean useAlternateKeys = false;

            ArrayList<?> viewAttrList = getAllViewAttrs(fmtAttrMappingList, viewColMap, masterRep.getAutoGtinInd(), useAlternateKeys, false, conn);
            HashMap<Long, String> priKeyNames = (HashMap<Long, String>) viewAttrList.get(0);
            String priKeyAttrsSelect = (String) viewAttrList.get(1);
            ArrayList<String> nonPriKeyList = (ArrayList<String>) viewAttrList.get(2);
            String nonPriKeyAttrsSelect = (String) viewAttrList.get(3);

            // get the list of SyncOptionAttrs
            HashMap<String, Long> syncOptionInds = getSyncOptionInds(viewVO, conn);

            String selectAttrs = "";
            if (nonPriKeyAttrsSelect.length() > 0) {
                selectAttrs = priKeyAttrsSelect + "," + nonPriKeyAttrsSelect;
            } else {
                selectAttrs = priKeyAttrsSelect;
            }

            // get sql string for selecting updated attrs
            updatesTable = "UPDATES_" + job.getJobId().intValue();
            String updateSql = "";
            if (DataAccessHelper.isSQLServer) {
                String allTableCols = selectAttrs.replaceAll(",", " VARCHAR(MAX), ");
                String sql = "create table " + updatesTable +
                    "(item_id BIGINT IDENTITY(1,1), id BIGINT, " + allTableCols +
                    " VARCHAR(MAX), src1 int, src2 int, primary key (item_id))";
                PreparedStatement createSt = conn.prepareStatement(sql);
                createSt.execute();
                createSt.close();
                updateSql = "insert into " + updatesTable + " (" + selectAttrs + 
                    ", src2, src1) select a.* ";
            } else {
                updateSql = "create table " + updatesTable + " as select " + 
                    DataAccessHelper.getSequenceSelectString() + 
                    " as item_id, a.*";
            }
            updateSql +=  " from (select " + selectAttrs + ", 0 as src2, 1 as src1 " +
                    "from " + viewVO.getFqname() + ") a";

            getLogger().log(Level.FINE, updateSql);
            PreparedStatement stmt = conn.prepareStatement(updateSql);
            stmt.execute();

            stmt.close();

            int updatesCount = getTableCount(updatesTable, null, conn);

            if (updatesCount > 0) {
                /// Commit after saving the SyncIn History
                syncInHistoryVO.setTotalItems(new Long(updatesCount));
                DataAccessHelper.commitHibernateTrx(trx);

                closeLog(logFileWriter); // close the log file
                logFileWriter = null;

                // Mark the job as a batch job and update its status
                job.setBatchInd(new Long(1));
                job.setStatus(new Long(99));
                storeJob(job, bsession);

                // Create CatalogSyncInEngine instance
                CatalogSyncInEngine syncInEngine = new CatalogSyncInEngine(bsession);

                batchStarted = syncInEngine.syncInMultiThreadJob(syncInHistoryVO, updatesTable, false, true, priKeyNames, nonPriKeyList, masterRep, viewVO, true, logFileWriterName, false, false, syncOptionInds, new ImportOptionsObj(), null, false);
            }
            /// Commit after SyncIn job started
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception ex) {
            getLogger().severe(ex.getMessage());
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);

            if (session != null) {
                session.saveOrUpdate(syncInHistoryVO);
            }
            if (trx != null) {
                DataAccessHelper.commitHibernateTrx(trx);
            }
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                throw ex;
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        return batchStarted;
    }

    // Save the updateAll input options
    private void recordUpdateAllOptions(PrintWriter logFileWriter, Bjob job, HashMap<String, String> itemMap, int jobTypeCode, String updateSQLByAPI, boolean triggerExternalFunction, Bsession bsession) throws Exception {
        String name, value;
        String jobType = "";
        Iterator iter, iter2;
        String repName = job.getBmasterRepository().getName();

        getLogger().log(Level.INFO, "Enter ");

        switch (jobTypeCode) {
            case 5:
                jobType = "Job is update";
                break;
            case 6:
                jobType = "Job is delist";
                break;
            case 7:
                jobType = "Job is delete";
                break;
            case 10:
                jobType = "Job is API update";
                break;
        }
        writeLog(logFileWriter, "Begin UpdateAll: ");
        writeLog(logFileWriter, "    Repository: " + repName);
        writeLog(logFileWriter, "    Job Type: " + jobType);
        writeLog(logFileWriter, "    From API: " + updateSQLByAPI);
        writeLog(logFileWriter, "    Allow External Triggers: " + triggerExternalFunction);

        if (itemMap != null) {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterRepositoryObject mro = repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);
            HashMap<String, String> attrMap = new HashMap();
            iter = mro.getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext()) {
                BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
                BformatAttr fa = rfam.getBformatAttr();
                attrMap.put("F_" + fa.getFormatAttrId().intValue(), fa.getName());
            }
            writeLog(logFileWriter, "    Attributes: ");
            iter2 = itemMap.keySet().iterator();
            while (iter2.hasNext()) {
                name = (String) iter2.next();
                value = (String) itemMap.get(name);
                writeLog(logFileWriter, "        NAME: " + (attrMap.get(name)) + " VALUE: " + value);
            }
        }
        writeLog(logFileWriter, "\n ");
        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Runs the update-all job with the given id and records its progress
     * in the given job history.
     *
     * @throws CatalogException  if there is an unrecoverable error updating the
     *         items.
     */
    public void updateAll(Long jobId, BjobHistory updateAllHistoryVO, Bsession bsession) throws CatalogException {
        Bjob job;
        CustomHibernateSession chSession = null;
        BmasterRepository masterRep = null;
        String repString = "";
        boolean abortFlag = false;
        PrintWriter logFileWriter = null;
        HistoryFacade historyFacade = HistoryFacade.getNewInstance();
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

        try {
            getLogger().log(Level.INFO, "Enter - jobId: " + jobId);

            // Create Hibernate session
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();

            if (bsession == null) {
                Object[] vargs = {};
                throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
            }
            job = (Bjob) getJob(jobId, bsession);
            masterRep = job.getBmasterRepository();
            repString = "MasterRepository-" + masterRep.getName();

            // Create log file for jobs
            String fileDateExt = composeFileDateExtension();
            String logfileName = "updateAll" + repString + "_" + fileDateExt;
            String fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + logfileName;
            logFileWriter = createLogWriter(fullLogFileName, bsession);

            if (updateAllHistoryVO.getStatus() != null && 
                (updateAllHistoryVO.getStatus().intValue() == 
                    EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue())) {
                abortFlag = true;
            }

            if (!abortFlag) {
                // save updateAll status
                updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_RUNNING);
                updateAllHistoryVO.setLogfile(logfileName);
                try {
                    updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);
                } catch (CatalogException e) {
                    Object[] vargs = {};
                    throw new CatalogException("jobs.facade", "jobs.facade.error.updateAllItems", vargs, e, bsession);
                }
                // get Job Type
                getLogger().log(Level.INFO, "Check Job Type ");
                int jobTypeCode = (Integer.valueOf(job.getJobTypeCode())).intValue();

                switch (jobTypeCode) {
                case 5:
                    getLogger().log(Level.INFO, "Job is update");
                    break;
                case 6:
                    getLogger().log(Level.INFO, "Job is delist");
                    break;
                case 7:
                    getLogger().log(Level.INFO, "Job is delete");
                    break;
                case 10:
                    getLogger().log(Level.INFO, "Job is API update");
                    break;
                }

                writeLog(logFileWriter, "Begin UpdateAllItems for : " + repString);

                Long reposId = null;
                int reposType = 1;// default

                reposId = job.getBmasterRepository().getMasterRepositoryId();
                reposType = 0;

                HashMap<String,String> itemMap = new HashMap();
                BmasterRepositoryItem item = new BmasterRepositoryItem();
                String additionalXmlData = job.getAdditionalXmlData();
                String updateSQLByAPI = null;
                String updateAllJobType = null;

                // set the trigger for external functions
                MasterDetailObject mro = repositoryFacade.getMasterDetail(reposId, bsession);
                String triggerStr = String.valueOf(envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
                getLogger().info("The value of triggerStr in updateAll() is - " + triggerStr + " for reposId:" + reposId);

                if (additionalXmlData != null) {
                    item.setAttrData(additionalXmlData);
                    ItemData itemData = new ItemData(item);
                    Document currentDoc = itemData.getDoc();
                    List<Content> currentChildren = currentDoc.getContent();
                    for (Content currentElement : currentChildren) {

                        if (currentElement instanceof Element) {
                            Element elem = (Element) currentElement;
                            List<Element> currentAttrs = elem.getChildren();
                            for (Element attr : currentAttrs) {
                                getLogger().log(Level.FINE,"currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                                if (attr.getName().equals("SQL")) {
                                    updateSQLByAPI = attr.getValue();
                                } else if (attr.getName().equals("jobType")) {
                                    updateAllJobType = attr.getValue();
                                } else if (attr.getName().equals("triggerExternalFunction")) {
                                    triggerStr = attr.getValue();
                                } else {
                                    itemMap.put(attr.getName(), attr.getValue());
                                }
                            }
                        }
                    }
                } 
                final boolean triggerExternalFunction = new Boolean(triggerStr).booleanValue();

                //record update job input conditions and audit trail
                recordUpdateAllOptions(logFileWriter, job, itemMap, jobTypeCode, updateSQLByAPI, triggerExternalFunction, bsession);

                RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
   
                // process updateAll via the SQL given by the API
                if( updateSQLByAPI != null && updateAllJobType != null ) { 
                	if( updateAllJobType.startsWith("delete") ) abortFlag = repositoryItemFacade.deleteItemsByAPI(updateAllHistoryVO, reposId, job.getJobId(), updateSQLByAPI, logFileWriter, triggerExternalFunction, bsession);
                	else abortFlag = repositoryItemFacade.updateItemsByAPI(updateAllHistoryVO, reposId, reposType, itemMap, job.getJobId(), jobTypeCode, updateSQLByAPI, logFileWriter, triggerExternalFunction, bsession);
                }

                if (!abortFlag) {
                	// itemActionStatus must be set even if the update Job is processed by updateSQLByAPI or deleteSQLByAPI
                    if (reposType == 0 && jobTypeCode != 10) {
                        writeLog(logFileWriter, "...set itemActionStatus value for changed items");
                        RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
                        repositoryDataFacade.setRecordStateAfterSyncIn(reposId, bsession);
                    }
                } else {
                    writeLog(logFileWriter, "ABORT UpdateAllItems!!");
                    updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORTED);
                    updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);
                }
            } else { // abort case
                writeLog(logFileWriter, "ABORT UpdateAllItems!!");
                updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORTED);
                updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);
            }

            if (!abortFlag) {
                updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_COMPLETED);
                updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);
            }

            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");
            getLogger().log(Level.INFO, "Exit");
        } catch (Exception e) {
            if (updateAllHistoryVO != null) {
                updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ERROR);
                historyFacade.storeJobHistory(updateAllHistoryVO, bsession);
            }
            if (e instanceof CatalogException) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
                writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
            } else {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                writeLog(logFileWriter, e.getMessage());
            }
            Object[] vargs = {repString };
            throw new CatalogException("jobs.facade", "jobs.facade.error.updateAllItems", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
                if (logFileWriter != null) {
                    closeLog(logFileWriter);
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {repString };
                throw new CatalogException("jobs.facade", "jobs.facade.error.updateAllItems", vargs, e, bsession);
            }
        }
    }

    private static PrintWriter createLogWriter(String filepath, Bsession bsession) throws CatalogException {
        PrintWriter logFileWriter = null;
        if (filepath != null && filepath.length() > 0) {
            try {
                FileOutputStream out = new FileOutputStream(filepath, true);
                logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
            } catch (Exception e) {
                Object[] vargs = {filepath };
                throw new CatalogException("jobs.facade", "catalog.error.setLogFile", vargs, e, bsession);
            }
        }
        return logFileWriter;
    }

    protected void writeLog(PrintWriter logFileWriter, String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }

    protected void closeLog(PrintWriter logFileWriter) {
        if (logFileWriter != null) {
            logFileWriter.close();
        }
    }
}
