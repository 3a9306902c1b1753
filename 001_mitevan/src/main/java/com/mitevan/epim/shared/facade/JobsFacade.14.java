package com.mitevan.epim.shared.facade;

import com.mitevan.epim.migration.MigrationEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DynamicAttrDefaultImport;
import com.mitevan.epim.shared.util.DynamicAttrXmlImport;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade for background jobs. Each job method records its progress in a BjobHistory row and writes
 * a log file for that run. It returns true when the job ended because an abort was requested.
 */
public class JobsFacade extends BaseFacade {
    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    public boolean importDynAssoc(Long jobId
                                , BjobHistory importDynAssocHistoryVO
                                , Bsession bsession)
            throws Exception {

        PrintWriter logFileWriter = null;

        // This abort check runs before the try block, so a failure here propagates as is and
        // leaves the history untouched.
        boolean abortFlag = checkAbortStatus(jobId);

        HistoryFacade historyFacade = HistoryFacade.getNewInstance();

        try {
            getLogger().log(Level.INFO, "Enter - jobId: " + jobId);

            if (bsession == null) {
                throw new CatalogException(
                        "jobs.facade"
                        , "jobs.facade.error.InvalidSession"
                        , new Object[]{}
                        , bsession);
            }

            String fileDateExt = composeFileDateExtension();
            String logfileName = "importDynAssoc_" + fileDateExt;
            String fullLogFileName = envMgr.getConfig("codeSet.log.path") + "/" + logfileName;
            // Only the bare file name goes into the history record. The directory comes from the
            // codeSet.log.path setting.
            logFileWriter = createLogWriter(fullLogFileName, bsession);

            boolean historySaved = false;

            if (!abortFlag) {

                importDynAssocHistoryVO.setLogfile(logfileName);

                try {
                    // Later updates are applied to the instance this call returns, not to the one
                    // passed in.
                    importDynAssocHistoryVO = historyFacade.storeJobHistory(importDynAssocHistoryVO, bsession);
                } catch (CatalogException e) {
                    writeLog(logFileWriter, "Error storing ImportDynAssocHistory: " + e.getMessage());
                    throw new CatalogException(
                            "jobs.facade"
                            , "jobs.facade.error.importDynAssoc"
                            , new Object[]{}
                            , e
                            , bsession);
                }

                // Abort is checked three times: before any work, after the first history store,
                // and after the import. A request that arrives during the import only affects the
                // final status.
                abortFlag = checkAbortStatus(jobId);
                if (abortFlag) {
                    writeLog(logFileWriter, "ABORT import dynamic association!!");
                } else {

                    Bjob job = getJob(jobId, bsession);

                    // -------------------
                    // get input parameters
                    // -------------------
                    String importFilename = "";
                    String importName = "";
                    String description = "";
                    String codeSetId = "";
                    String profileId = "";
                    String inheritInd = "";
                    String fileLayout = "";

                    BmasterRepositoryItem item = new BmasterRepositoryItem();
                    String additionalXmlData = job.getAdditionalXmlData();
                    if (additionalXmlData != null) {
                        item.setAttrData(additionalXmlData);
                        ItemData itemData = new ItemData(item);
                        Document currentDoc = itemData.getDoc();
                        List<Content> currentChildren = currentDoc.getContent();

                        // Only the children of top-level elements are read. If a name appears more
                        // than once, the last value wins, and unknown names are ignored.
                        for (Content currentElement : currentChildren) {
                            if (currentElement instanceof Element) {
                                Element elem = (Element) currentElement;
                                List<Element> currentAttrs = elem.getChildren();
                                for (Element attr : currentAttrs) {
                                    getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                                    if (attr.getName().equals("FILENAME")) {
                                        importFilename = attr.getValue();
                                    }
                                    if (attr.getName().equals("NAME")) {
                                        importName = attr.getValue();
                                    }
                                    if (attr.getName().equals("DESCRIPTION")) {
                                        description = attr.getValue();
                                    }
                                    if (attr.getName().equals("CODE_SET_ID")) {
                                        codeSetId = attr.getValue();
                                    }
                                    if (attr.getName().equals("PROFILE_ID")) {
                                        profileId = attr.getValue();
                                    }
                                    if (attr.getName().equals("INHERIT_IND")) {
                                        inheritInd = attr.getValue();
                                    }
                                    // only files with GPC layout go through the GPC XML import
                                    if (attr.getName().equals("FILE_LAYOUT")) {
                                        fileLayout = attr.getValue();
                                    }
                                }
                            }
                        }
                    }

                    int errorCount = 0;

                    // The comparison ignores case. Any other layout, including an empty one, goes
                    // to the default importer, which is the only path that receives the
                    // description.
                    if (fileLayout.equalsIgnoreCase("GPC")) {
                        errorCount = DynamicAttrXmlImport.read(
                                importFilename
                                , importName
                                , new Long(codeSetId)
                                , new Long(profileId)
                                , new Long(inheritInd)
                                , logFileWriter
                                , bsession);
                    } else {
                        errorCount = DynamicAttrDefaultImport.importFile(
                                importFilename
                                , importName
                                , description
                                , new Long(codeSetId)
                                , new Long(profileId)
                                , new Long(inheritInd)
                                , logFileWriter
                                , bsession);
                    }

                    abortFlag = checkAbortStatus(jobId);

                    // When an abort arrives during the import, the status is left as the abort
                    // handling set it. The error count and history are still saved below.
                    if (!abortFlag) {
                        if (errorCount == 0)
                            importDynAssocHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETED);
                        else
                            importDynAssocHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETE_ERRORS);
                    }

                    importDynAssocHistoryVO.setNumErrors(new Long(errorCount));

                    importDynAssocHistoryVO = historyFacade.storeJobHistory(importDynAssocHistoryVO, bsession);
                    historySaved = true;

                }

            } else {
                writeLog(logFileWriter, "ABORT import dynamic association!!");
            }

            // no status set (i.e. job completed normally)
            if (!abortFlag && !historySaved) {
                importDynAssocHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETED);
                historyFacade.storeJobHistory(importDynAssocHistoryVO, bsession);
            }

            String statusStr = "";
            // Only ERROR, ABORTED and COMPLETED map to a label. COMPLETE_ERRORS and any other
            // status leave the summary status blank.
            if (importDynAssocHistoryVO.getStatus().intValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_ERROR.intValue()) {
                statusStr = "ERROR";
            } else if (importDynAssocHistoryVO.getStatus().intValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_ABORTED.intValue()) {
                statusStr = "ABORTED";
            } else if (importDynAssocHistoryVO.getStatus().intValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETED.intValue()) {
                statusStr = "COMPLETED";
            }

            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: Status: " + statusStr);
            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");

            getLogger().log(Level.INFO, "Exit");

        } catch (Exception e) {
            getLogger().severe(e);
            // The ERROR status is stored on a best-effort basis. A failure here is swallowed so
            // that the original exception is the one wrapped and rethrown.
            if (importDynAssocHistoryVO != null) {
                importDynAssocHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_ERROR);
                try {
                    historyFacade.storeJobHistory(importDynAssocHistoryVO, bsession);
                } catch (Exception e1) {
                }
            }
            // CatalogException carries nested messages. Other exceptions only contribute
            // getMessage(), which may be null.
            if (e instanceof CatalogException) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
                writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
            } else {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                writeLog(logFileWriter, e.getMessage());
            }
            throw new CatalogException(
                    "jobs.facade"
                    , "jobs.facade.error.importDynAssoc"
                    , new Object[]{}
                    , e
                    , bsession);
        } finally {
            // If closeLog throws, the new CatalogException replaces any exception already leaving
            // the try or catch block.
            try {
                if (logFileWriter != null) {
                    closeLog(logFileWriter);
                }
            } catch (Exception e1) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());
                throw new CatalogException(
                        "jobs.facade"
                        , "jobs.facade.error.importDynAssoc"
                        , new Object[]{}
                        , e1
                        , bsession);
            }
        }

        return abortFlag;
    }

    /**
     * Same flow as importDynAssoc, but the final history writes and the ERROR status go through a
     * Hibernate transaction opened here. That transaction is committed on both success and
     * failure.
     */
    public boolean migrateInUsers(Long jobId, BjobHistory migrationHistoryVO, Bsession bsession) throws Exception {

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        PrintWriter logFileWriter = null;

        boolean abortFlag = checkAbortStatus(jobId);

        HistoryFacade historyFacade = HistoryFacade.getNewInstance();

        try {
            getLogger().log(Level.INFO, "Enter - jobId: " + jobId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // The transaction is opened before the session check. An invalid session therefore
            // still reaches the catch block, which commits it.
            trx = session.beginTransaction();

            if (bsession == null) {
                throw new CatalogException(
                        "jobs.facade"
                        , "jobs.facade.error.InvalidSession"
                        , new Object[]{}
                        , bsession);
            }

            String fileDateExt = composeFileDateExtension();
            String logfileName = "migrationInUsers_" + fileDateExt;
            // Migration logs are written under migration.in.output.path, and the history keeps
            // only the bare name.
            String fullLogFileName = envMgr.getConfig("migration.in.output.path") + "/" + logfileName;
            logFileWriter = createLogWriter(fullLogFileName, bsession);

            boolean historySaved = false;

            if (!abortFlag) {

                migrationHistoryVO.setLogfile(logfileName);

                try {
                    migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
                } catch (CatalogException e) {
                    writeLog(logFileWriter, "Error storing MigrationHistory: " + e.getMessage());
                    throw new CatalogException(
                            "jobs.facade"
                            , "jobs.facade.error.migrateInUsers"
                            , new Object[]{}
                            , e
                            , bsession);
                }

                // Abort is checked before the engine runs and again afterwards. The engine also
                // receives jobId and the log name.
                abortFlag = checkAbortStatus(jobId);
                if (abortFlag) {
                    writeLog(logFileWriter, "ABORT migration in!!");
                } else {

                    Bjob job = getJob(jobId, bsession);

                    // -------------------
                    // get input parameters
                    // -------------------
                    String zipFilename = "";
                    String zipFileServer = "";
                    String msfFilename = "";
                    String conflictResolution = "";

                    BmasterRepositoryItem item = new BmasterRepositoryItem();
                    String additionalXmlData = job.getAdditionalXmlData();
                    if (additionalXmlData != null) {
                        item.setAttrData(additionalXmlData);
                        ItemData itemData = new ItemData(item);
                        Document currentDoc = itemData.getDoc();
                        List<Content> currentChildren = currentDoc.getContent();

                        for (Content currentElement : currentChildren) {
                            if (currentElement instanceof Element) {
                                Element elem = (Element) currentElement;
                                List<Element> currentAttrs = elem.getChildren();
                                // The element names here are case-sensitive. Only the first
                                // matching branch applies to each element.
                                for (Element attr : currentAttrs) {
                                    getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                                    if (attr.getName().equals("zipFile"))
                                        zipFilename = attr.getValue();
                                    else if (attr.getName().equals("zipFileServer"))
                                        zipFileServer = attr.getValue();
                                    else if (attr.getName().equals("msfFile"))
                                        msfFilename = attr.getValue();
                                    else if (attr.getName().equals("conflictResolution"))
                                        conflictResolution = attr.getValue();
                                }
                            }
                        }
                    }

                    // Only the exact value "1" turns on overwrite. An empty, missing or any other
                    // value keeps existing data.
                    boolean overwriteFlag = false;
                    if (conflictResolution != null && conflictResolution.equals("1"))
                        overwriteFlag = true;

                    MigrationEngine migEngine = new MigrationEngine();
                    int errorCount = migEngine.migrateInUsers(bsession, zipFileServer, zipFilename, msfFilename, overwriteFlag, logfileName, jobId);

                    abortFlag = checkAbortStatus(jobId);
                    // After an abort the status set by the abort handling is kept. The error count
                    // is still recorded.
                    if (!abortFlag) {
                        if (errorCount == 0)
                            migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETED);
                        else
                            migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS);
                    }


                    migrationHistoryVO.setNumErrors(new Long(errorCount));

                    migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
                    historySaved = true;
                }

            } else {
                writeLog(logFileWriter, "ABORT migrate out!!");
            }

            // no status set (i.e. job completed normally)
            if (!abortFlag && !historySaved) {
                migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETED);
                // This write goes through the local session and is only persisted by the commit
                // below.
                session.saveOrUpdate(migrationHistoryVO);
            }

            // The commit happens before the summary is written, so a failure while logging cannot
            // undo the stored history.
            DataAccessHelper.commitHibernateTrx(trx);

            String statusStr = "";
            if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_ERROR.intValue()) {
                statusStr = "ERROR";
            } else if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_ABORTED.intValue()) {
                statusStr = "ABORTED";
            } else if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_COMPLETED.intValue()) {
                statusStr = "COMPLETED";
            }

            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: Status: " + statusStr);
            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");

            getLogger().log(Level.INFO, "Exit");

        } catch (Exception e) {
            // The ERROR status is saved in the same session and committed below rather than rolled
            // back, so the failed state stays visible.
            if (migrationHistoryVO != null) {
                migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_ERROR);
                if (chSession != null)
                    chSession.getSession().saveOrUpdate(migrationHistoryVO);
            }
            // trx is null only when opening the session or transaction failed. In that case
            // nothing is saved.
            if (trx != null)
                DataAccessHelper.commitHibernateTrx(trx);

            if (e instanceof CatalogException) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
                writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
            } else {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                writeLog(logFileWriter, e.getMessage());
            }
            throw new CatalogException(
                    "jobs.facade"
                    , "jobs.facade.error.migrateIn"
                    , new Object[]{}
                    , e
                    , bsession);
        } finally {
            try {
                // The Hibernate session is released before the log file. A failure in either step
                // is rethrown and replaces the pending exception.
                if (chSession != null)
                    chSession.closeIfLocal();

                if (logFileWriter != null) {
                    closeLog(logFileWriter);
                }
            } catch (Exception e1) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());
                throw new CatalogException(
                        "jobs.facade"
                        , "jobs.facade.error.migrateIn"
                        , new Object[]{}
                        , e1
                        , bsession);
            }
        }

        // True means the job stopped because of an abort request, not because of errors.
        return abortFlag;
    }
}
