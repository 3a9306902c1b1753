package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogLinkEngine;
import com.mitevan.epim.shared.catalog.CatalogSnapshotEngine;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.SyncInStatusObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for sync-in jobs that load a view's rows into B_MASTER_REPOSITORY_ITEM for a master
 * repository.
 */
public class JobsFacade extends BaseFacade {

	private SessionFactory factory;

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/* ============================================================================
	 /* Description:   This method is called only ONCE for a repository - when sync in
	 /*                before this time, there are no items in the B_MASTER_REPOSITORY_ITEM
	 /*                table, this method will add all items to this table by analyzing
	 /*                the view and then performing a full retrieve.
	/* ============================================================================ */
public SyncInStatusObject firstTimeSyncIn(BmasterRepository masterRep, Bview viewVO, Long jobId, Bsession bsession,
                                          PrintWriter logFileWriter, String fullLogFileName, BjobHistory syncInHistoryVO,
                                          String viewName, int syncInMediaInd, String syncInMediaFilename, ImportOptionsObj importOptions,
                                          String syncInLinkFilename, String taxNodeValue, boolean doSnapshotAfterward) throws Exception {

    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;

    Session s = null;
    Transaction trx = null;
    Connection conn = null;
    PreparedStatement prepSt1 = null;
    boolean abortFlag = false;
    long numberOfItems = 0;

    SyncInStatusObject returnValue = new SyncInStatusObject();
    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

    try {
        chSession = new CustomHibernateSession(factory);
        s = chSession.getSession();
        customConnection = new CustomDbConnection();
        conn = customConnection.getConnection();

        // Abort is checked only once, before any work. An aborted job returns with no change to
        // its history record.
        abortFlag = this.checkAbortStatus(jobId);

        if (abortFlag) {
            writeLog(logFileWriter, "!! syncIn Aborted !!");
            returnValue.setAbortFlag(abortFlag);
            return returnValue;
        }
        writeLog(logFileWriter, "First Time SyncIn...");
        // Falls back to 10000 when sync.in.batch.size is missing or not an integer, since any
        // parse failure is caught.
        int syncInBatchSize = 10000;
        // A null or non-positive add-items indicator ends the job before any history update. The
        // abort flag is still false then.
        if (null != viewVO.getAddItemsInd() && viewVO.getAddItemsInd() > 0) {

            numberOfItems = getTableCount(importOptions.getTabColInfo().getTableName(), null, conn);

            // The total comes from the import table's row count. It is committed in its own
            // transaction before the bulk load starts.
            syncInHistoryVO.setTotalItems(new Long(numberOfItems));
            syncInHistoryVO.setProcessingCount(new Long(0));
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);
            trx = s.beginTransaction();
            s.saveOrUpdate(syncInHistoryVO);
            DataAccessHelper.commitHibernateTrx(trx);

            try {
                syncInBatchSize = Integer.parseInt(envMgr.getConfig("sync.in.batch.size"));
            } catch (Exception e) {
                syncInBatchSize = 10000;
            }
        } else {
            writeLog(logFileWriter, "sync option indicator says NOT ALLOWED to add items - so return.");
            returnValue.setAbortFlag(abortFlag);
            return returnValue;    //reset flag and get out
        }

            /* Assume there is no primary key column - process the entire view.
             */
        SearchCriteria mySearchCriteria =
                new SearchCriteria("bview.viewId", "=", viewVO.getViewId());
        ArrayList<SearchCriteria> searchCri = new ArrayList<SearchCriteria>();
        ArrayList<SortCriteria> sortCri = new ArrayList<SortCriteria>();
        searchCri.add(mySearchCriteria);
        List<BviewColumn> viewCols = (List<BviewColumn>) DataAccessHelper.executeQuery(bsession, s, new BviewColumn(),
                searchCri, sortCri);

        boolean usingAltPriKeys = false;
        HashMap<String, BviewColumn> viewColMap = new HashMap<String, BviewColumn>();
        for (Iterator<BviewColumn> vIter = viewCols.iterator(); vIter.hasNext(); ) {
            BviewColumn vc = vIter.next();
            // Keyed by column name; if two columns share a name, the last one wins.
            viewColMap.put(vc.getName(), vc);

            if (vc.getAlternatePkeyInd() != null && vc.getAlternatePkeyInd() > 0) {
                usingAltPriKeys = true;
            }
        }
        boolean repoHasAutoGen = false;
        if (masterRep.getAutoGtinInd() != null && masterRep.getAutoGtinInd() == 1) {
            repoHasAutoGen = true;
        }
        if (usingAltPriKeys && !repoHasAutoGen) {
            writeLog(logFileWriter, "This repository has no auto-generated Primary Key, and Alternate Primary Key(s) " +
                    "have been set in the import definition. Halting import since there is no primary key - return.");
			returnValue.setAbortFlag(true);
			return returnValue;    //reset flag and get out
		}
		mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRep.getMasterRepositoryId());
		searchCri = new ArrayList<SearchCriteria>();
		searchCri.add(mySearchCriteria);
		List<BrepositoryFmtAttrMapping> fmtAttrMappingList = (List<BrepositoryFmtAttrMapping>) DataAccessHelper.executeQuery(bsession, s, new BrepositoryFmtAttrMapping(), searchCri, sortCri);

		int numPriKeys = 0;

		//get list of snapshot type attributes
		ArrayList<BrepositoryFmtAttrMapping> snapshotList = new ArrayList<BrepositoryFmtAttrMapping>();
		//get relational attributes of the master repo...
		List<BrepositoryFmtAttrMapping> sList = repositoryFacade.getMasterRepoRelationalColumns(masterRep.getMasterRepositoryId(), bsession);
		if (null != sList && sList.size() > 0) {
			snapshotList.addAll(sList);
		}

		// The SQL Server load receives the full import options and the log. The Oracle load
		// receives only the link-relationship settings. Both return the key count used by the
		// duplicate check.
		if (DataAccessHelper.isSQLServer) {
			numPriKeys = firstTimeSyncInSQLServer(fmtAttrMappingList, masterRep, viewColMap,
					viewName, numberOfItems, syncInBatchSize, jobId, syncInHistoryVO, s, trx,
					taxNodeValue, importOptions, conn, logFileWriter, fullLogFileName, bsession);
		} else {
			numPriKeys = firstTimeSyncInOracle(fmtAttrMappingList, masterRep, viewColMap,
					viewName, numberOfItems, syncInBatchSize, jobId, syncInHistoryVO, s, trx,
					taxNodeValue, importOptions.getLinkRelSync(), conn, bsession);
		}

		String updateStr = constructUpdateDuplicateAndErrorIndSql(numPriKeys);
		trx = s.beginTransaction();
		prepSt1 = conn.prepareStatement(updateStr);
		prepSt1.setLong(1, masterRep.getMasterRepositoryId());
		prepSt1.execute();
		DataAccessHelper.commitHibernateTrx(trx);
		prepSt1.close();


		// Runs whether or not a snapshot follows.
		addFirstTimeSyncInItemsToSavedSet(importOptions.getSavedSetId(), masterRep.getMasterRepositoryId(), s, bsession);

		if (importOptions.getShouldValidateAfterSyncIn()) {
			// 1. Set the syncinhistory job record support settings
			SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, syncInHistoryVO, logFileWriter,
					masterRep, viewVO, importOptions);

			//2. set "_VALIDATION" special job and set status = "yes"
			syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId, "_VALIDATION", "yes",
					null, null, bsession));
			trx = s.beginTransaction();
			s.saveOrUpdate(syncInHistoryVO);
			DataAccessHelper.commitHibernateTrx(trx);
		}

//        If they check to automatically run the snapshot job, then auto send to the snapshot
//        queue....
		if (doSnapshotAfterward && null != snapshotList && 0 < snapshotList.size()) {
//          set up the media population flag if needed....
			if (syncInMediaInd > 0 &&
					viewContainsMediaObjs(viewCols)) {
				// Indicator 1 means a media file and 2 a media directory. Any other positive value
				// sets no media flag.
				if (syncInMediaInd == new Integer("1").intValue()) {
					syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId,
							"_MEDIA_POPULATION", "yes", "SYNC_IN_MEDIA_FILENAME",
							syncInMediaFilename, bsession));
				} else if (syncInMediaInd == new Integer("2").intValue()) {
					syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId,
							"_MEDIA_POPULATION", "yes", "SYNC_IN_MEDIA_DIRECTORY",
							syncInMediaFilename, bsession));
				}
			}
//          set up the link population flag if needed....
			if (null != importOptions.getLinkRelSync()) {
				syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId,
						"_LINK_POPULATION", "yes", "SYNC_IN_LINK_FILENAME",
						syncInLinkFilename, bsession));
			}
//          reset syncin to auto-start the Snapshot job....
			syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_SNAPSHOT_SYNC);
			trx = s.beginTransaction();
			s.saveOrUpdate(syncInHistoryVO);
			DataAccessHelper.commitHibernateTrx(trx);
			//reset the budle task file to null since we are auto-starting the snapshot....
			closeLog(logFileWriter);
			logFileWriter = null;
			syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId,
					"_SNAPSHOT_POPULATION", "yes", null, null, bsession));
			// Set before the engine call and then replaced by the engine's result. If the call
			// throws, true remains.
			returnValue.setbatchStarted(true);
			//NOW RUN THE SNAPSHOT JOB!!
			CatalogSnapshotEngine snapshotEngine = new CatalogSnapshotEngine(bsession);
			boolean batchStarted = snapshotEngine.snapshotMultiThreadJob(syncInHistoryVO,
					snapshotList, fullLogFileName, viewCols, true, null, null);
			returnValue.setbatchStarted(batchStarted);
		} else {
			writeLog(logFileWriter, "Snapshot job NOT automatically performed - you must perform manually.");
			handleSyncErrors(jobId, masterRep.getMasterRepositoryId(), bsession, logFileWriter);
			boolean sendSavedSetToWorkflow = isSpecialPopulationJob(syncInHistoryVO.getBjob(),
					"_SEND_SAVED_SET_TO_WORKFLOW");

			// don't remove has_error_ind = -1...since set to -1 when media set.
			if (!isSpecialPopulationJob(syncInHistoryVO.getBjob(),
					"_MEDIA_POPULATION")) {
				trx = s.beginTransaction();
				// Clears the media marker -1 to 2 on all six error columns, only for this
				// repository.
				PreparedStatement statement3 = conn.prepareStatement("update b_master_repository_item set has_error_ind = 2, has_error_ind_1 = 2, has_error_ind_2 = 2, has_error_ind_3 = 2, has_error_ind_4 = 2, has_error_ind_5 = 2 where has_error_ind = -1 and repository_id = " + masterRep.getMasterRepositoryId().intValue());
				statement3.execute();
				DataAccessHelper.commitHibernateTrx(trx);
				statement3.close();
			}

			//if there are link rels to be done, run the link job now
			if (null != importOptions.getLinkRelSync()) {
				closeLog(logFileWriter);
				logFileWriter = null;
				syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId,
						"_LINK_POPULATION", "yes", "SYNC_IN_LINK_FILENAME",
						syncInLinkFilename, bsession));
				returnValue.setAdditionalXmlData(syncInHistoryVO.getBjob().
						getAdditionalXmlData());
				returnValue.setbatchStarted(true);
				//RUN THE LINK JOB!!
				CatalogLinkEngine linkEngine = new CatalogLinkEngine(bsession);

				linkEngine.linkMultiThreadJob(syncInHistoryVO, fullLogFileName, true);
			} else {
				if (sendSavedSetToWorkflow) {
					setJobDataToFinishedSpecialPopulation(syncInHistoryVO.getBjob(),
							"_SEND_SAVED_SET_TO_WORKFLOW", bsession);
					BsavedSet savedSet = retrieveSavedSet(syncInHistoryVO.getBjob(), bsession, s);

					writeLog(logFileWriter, "...sending SavedSet " +
							savedSet.getName() + " to Workflow.");
					SavedSetFacade savedSetFacade = SavedSetFacade.
							getNewInstance();

					savedSetFacade.sendSavedSetToWorkFlow(0, savedSet, bsession, null);
				}
			}
		}

	} catch (Exception ex) {
		try {
			DataAccessHelper.handleSessionException(trx);
		} catch (Exception ee) {
			getLogger().severe("Session EXCEPTION:  "+
					ee.getMessage());
		}
		try {
			// A message containing "truncation" (any case) is reported as a primary key value that
			// is too big, with a hint about the import validation options.
			if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("truncation")) {
				getLogger().severe(MessageHelper.formatMessage(envMgr.getMessageByLocale(
						"catalog.validation.error.prikey.value.too.big", bsession), null));
				writeLog(logFileWriter, "\nERROR: " + MessageHelper.formatMessage(envMgr.getMessageByLocale(
						"catalog.validation.error.prikey.value.too.big", bsession), null));
				writeLog(logFileWriter, "\tPerform Import with Advanced Options -> Validate Import File -> Column Data Type option selected, " +
						"\n\tand check the Produce Export File of Error Rows to remove invalid rows from import.\n");
			} else {
				writeLog(logFileWriter, "EXCEPTION: " + ex.getMessage());
				getLogger().severe(ex.getMessage());
			}
			syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
			if (null != chSession) {
				s = chSession.getSession();
				s.saveOrUpdate(syncInHistoryVO);
			}
			// Commits only when a transaction was ever begun. Before that, the error status is
			// saved but not committed here.
			if (null != trx) {
				DataAccessHelper.commitHibernateTrx(trx);
			}
		} catch (Exception e) {
		}
		getLogger().severe(ex.getMessage());
	} finally {
		// Closes only resources this call opened; close failures are ignored so they cannot mask
		// the original error.
		try { if (null != chSession) chSession.closeIfLocal(); } catch (Exception e) {}
		try { if (null != customConnection) customConnection.closeIfLocal(); } catch (Exception e) {}
	}

    // Reached after a completed run or a caught exception, but not after the early returns. It
    // requires the history to have a job attached.
    returnValue.setAdditionalXmlData(syncInHistoryVO.getBjob().getAdditionalXmlData());
    return returnValue;
}


	// Placeholder: returns an empty status without doing any work.
	public SyncInStatusObject firstTimeSyncIn_NEW(BmasterRepository masterRep, BimportConfig ic, Long jobId, Bsession bsession,
	                                              PrintWriter logFileWriter, String fullLogFileName, BjobHistory syncInHistoryVO,
	                                              String viewName, ImportOptionsObj importOptions, boolean doSnapshotAfterward) throws Exception {

		SyncInStatusObject returnValue = new SyncInStatusObject();
		return returnValue;
	}

	/**
	 * Builds SQL that flags every item of one repository whose primary-key columns match another
	 * item's as is_duplicate = 1 and has_error_ind = 3. With numPriKeys = 2 the subquery reads
	 * "select a.pk_col_1, a.pk_col_2, count(*) ... group by a.pk_col_1, a.pk_col_2 having count(*)
	 * > 1". The single parameter is the repository id.
	 */
	private static String constructUpdateDuplicateAndErrorIndSql(int numPriKeys) throws Exception {

        String updateStr = "update b_master_repository_item ";
        // Oracle puts the alias directly after the table name in an UPDATE. SQL Server instead
        // names the alias in a FROM clause (see below). Both forms let the subquery refer to b.
        if(!DataAccessHelper.isSQLServer) {
            updateStr += "b";
        }

        updateStr += " set is_duplicate = 1, has_error_ind= " +
                3;
        if(DataAccessHelper.isSQLServer) {
            updateStr += (" from b_master_repository_item b ");
        }

        updateStr += "where repository_id=? and exists (select ";

        boolean firstPkey = true;
        for (int xx = 1; xx <= numPriKeys; xx++) {
            if (firstPkey) {
                firstPkey = false;
            } else {
                updateStr += ", ";
            }
            updateStr += "a.pk_col_" + xx;
        }
        // Two null key values count as equal, so rows that are both null in a key column are
        // grouped as duplicates too.
        updateStr += ", count(*) from b_master_repository_item a where " +
                "(b.pk_col_1=a.pk_col_1 or (b.pk_col_1 is null and a.pk_col_1 is null)) ";
        for (int aa = 2; aa <= numPriKeys; aa++) {
                updateStr += " and (b.pk_col_" + aa + " = a.pk_col_" + aa +
                        " or (b.pk_col_" + aa + " is null and a.pk_col_" + aa + " is null))";
        }
        updateStr += "and b.repository_id = a.repository_id group by a.pk_col_1";
        for (int bb = 2; bb <= numPriKeys; bb++) {
            updateStr += ", a.pk_col_" + bb;
        }
        updateStr += " having count(*) > 1 )";
        return updateStr;
    }

    /**
     * True only when the column has an expression and that expression does not contain
     * "NO_MAPPING". A null column gives false.
     */
    private static boolean attrIsInView(BviewColumn viewCol) {
        boolean retVal = false;
        if (viewCol != null) {
            if (viewCol.getExpressionString() != null) {
                if (viewCol.getExpressionString().lastIndexOf("NO_MAPPING") == -1) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * A null sequence number is treated as 0.
     */
    private static int getPKeySeqNum(BformatAttr formatAttr) {
        int retValue = 0;
        if (formatAttr.getPkeySeqNum() != null) {
            retValue = formatAttr.getPkeySeqNum().intValue();
        }
        return retValue;
    }

   /**
    * True if any column's format attribute has data type MEDIA, in any case. Every column needs a
    * format attribute with a non-null data type.
    */
   private static boolean viewContainsMediaObjs(List<BviewColumn> viewCols) throws Exception {
        boolean hasMedia = false;

        for (Iterator<BviewColumn> viewColIter = viewCols.iterator(); viewColIter.hasNext(); ) {
            BviewColumn viewCol = viewColIter.next();
            BformatAttr fa = viewCol.getBformatAttr();
            String dataType = fa.getDataType();
            if (dataType.equalsIgnoreCase("MEDIA")) {
                hasMedia = true;
            }
        }
        return hasMedia;
    }
}
