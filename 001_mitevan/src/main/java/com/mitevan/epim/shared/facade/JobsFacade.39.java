package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogCodeSetImportEngine;
import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogGenerateVariantsEngine;
import com.mitevan.epim.shared.catalog.CatalogSavedSetImportEngine;
import com.mitevan.epim.shared.catalog.CatalogSnapshotEngine;
import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.catalog.CatalogTaxonomyNodeSequenceEngine;
import com.mitevan.epim.shared.catalog.CatalogWithdrawEngine;
import com.mitevan.epim.shared.catalog.PendingRequestExportEngine;
import com.mitevan.epim.shared.catalog.PendingRequestImportEngine;
import com.mitevan.epim.shared.catalog.util.CodeSetImportJobSetting;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.catalog.util.GenerateVariantsJobSetting;
import com.mitevan.epim.shared.catalog.util.PendingRequestExportJobSetting;
import com.mitevan.epim.shared.catalog.util.PendingRequestImportJobSetting;
import com.mitevan.epim.shared.catalog.util.SavedSetImportJobSetting;
import com.mitevan.epim.shared.catalog.util.SnapshotJobSetting;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TaxonomyNodeSequenceJobSetting;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.catalog.util.WithdrawJobSetting;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

// Batch status codes used below: 99 = processing, 1 = done, -1 = error.
public class JobsFacade extends BaseFacade
 {
/**
 * Same as the full overload, with the batch status entry always created.
 */
public void sendBatchMessageFileList(Long jobId, int jobTypeCode, Long batchId, Collection<String> fileList, Bsession bsession, JMSConnectionCustomObj jmsConnectionCustomObj) throws Exception
{
sendBatchMessageFileList(jobId,jobTypeCode,batchId,fileList,true,bsession,jmsConnectionCustomObj);
}

/**
 * Queues one batch notification carrying the job, batch and file names. When
 * createBatchStatusEntry is false, no status entry is created here.
 */
public void sendBatchMessageFileList(Long jobId, int jobTypeCode, Long batchId, Collection<String> fileList, boolean createBatchStatusEntry, Bsession bsession, JMSConnectionCustomObj jmsConnectionCustomObj) throws Exception
	{
        // Nothing is recorded or sent for a null job or an empty file list. No batch status entry
        // is created, and no message is queued.
        if ( (jobId == null) || (fileList == null) || (fileList.size() == 0) )
			{
			return;
			}

	// The status entry is created before the message is sent. If sending throws, the entry remains
	// and the exception reaches the caller.
	if (createBatchStatusEntry)
		createBatchStatusEntry(jobId, batchId, bsession);

	getLogger().log(Level.FINE,new StringBuilder().append("Send a batch notification; batch #").append(batchId).toString());
	NotificationMessageObj obj = new NotificationMessageObj();
        obj.setNotificationTypeCode(11);
        // Epoch milliseconds at the moment the message is built.
        obj.setCreationTimeStamp(new Date().getTime());
	obj.setErrorString("No error");
	HashMap<String,Object> msgHash = new HashMap<String,Object>();
	msgHash.put("JobObjectID", jobId);
	msgHash.put("JobTypeCode", new Integer(jobTypeCode));
        msgHash.put("BatchObjectID", batchId);
        // The list holds file names here, though the key says item ids.
        msgHash.put("ItemIdList", fileList);

	obj.setMsgInfoHashMap(msgHash);
	// The map is attached before sending, so the queued object already carries all four keys.
	JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMBatch", obj, jmsConnectionCustomObj);

	getLogger().info("exit");
	}//end sendBatchMessageFileList

	/**
	 * Validates one batch of items for a job and records the outcome in the batch status. Failures
	 * are recorded as -1 and not rethrown.
	 */
	public void validateItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");
	
	// The empty-input return comes before the session check, so a null session with an empty list
	// returns silently instead of throwing.
	if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
		{
		getLogger().fine("jobId or itemIdlist is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		// Processing (99) is set before the abort check, so an aborted batch always moves 99 then
		// 1.
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		getLogger().fine("retrieve validation job settingings");
		Boolean hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
		// A missing abort flag counts as aborted. An aborted batch is marked done (1), not error,
		// and no item is processed.
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			}
		else
			{
			MasterDetailObject masterDetailObject = ValidationJobSetting.getInstance().getMasterDetailObject(jobId);
			// A missing profile or format type code marks the batch as an error without throwing
			// and without validating any item.
			if ((masterDetailObject == null) || (masterDetailObject.getBProfile() == null) || (masterDetailObject.getBProfile().getFormatTypeCode() == null) )
				{
				getLogger().fine("call update batch state status with error" );
				updateBatchStateStatus(jobId, batchId, -1L, bsession);
				}
			else
				{
				// The catalog implementation is picked from the job's profile, so the validation
				// rules follow the profile's format type.
				BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(masterDetailObject.getBProfile(), bsession);
				baseCatalog.validateMultiThreadBatch(jobId, batchId, itemIdList, bsession);
		
				getLogger().fine("call update batch state status with done" );
				updateBatchStateStatus(jobId, batchId, 1L, bsession);
				}
			}

		getLogger().info(new StringBuilder().append("Done job id = ").append(jobId).toString());
		}
	catch (Exception ex)
		{
		// The exception is swallowed, so the caller returns normally and only the -1 status shows
		// the failure. If the status update itself throws, that exception does propagate.
		getLogger().severe("Validation exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L,bsession);
		}
	}

	/**
	 * Generates variants for one batch. Failures are recorded as -1 and not rethrown.
	 */
	public void generateVariantsItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	// Only a null jobId returns early. A null or empty itemIdList still gets status updates and is
	// passed to the engine as-is.
	if (jobId == null)
		{
		getLogger().fine("jobId or itemIdlist is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = GenerateVariantsJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogGenerateVariantsEngine gvEngine = new CatalogGenerateVariantsEngine(bsession);
		// The call blocks until the engine returns, so done (1) is only written after the whole
		// batch has been handled.
		gvEngine.generateVariantsMultiThreadBatch(jobId, batchId, itemIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Export exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}

	/**
	 * Exports one batch of items. Failures are recorded as -1 and not rethrown.
	 */
	public void exportItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
		{
		getLogger().fine("jobId or itemIdlist is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = ExportJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogExportEngine exportEngine = new CatalogExportEngine(bsession);
		// Done (1) is written only if the engine returns without throwing.
		exportEngine.exportMultiThreadBatch(jobId, batchId, itemIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Export exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}

/**
 * Exports one batch of pending requests. It follows the same status sequence as exportItemList,
 * and failures are not rethrown.
 */
public void exportPendingRequestList(Long jobId, Long batchId, ArrayList<Long> pendingRequestIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	if ((jobId == null) || (pendingRequestIdList == null) || (pendingRequestIdList.size() == 0))
		{
		getLogger().fine("jobId or pendingRequestIdList is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = PendingRequestExportJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		PendingRequestExportEngine exportEngine = new PendingRequestExportEngine(bsession);
		exportEngine.exportMultiThreadBatch(jobId, batchId, pendingRequestIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Export exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}

/**
 * Imports one batch of pending requests. Failures are recorded as -1 and not rethrown.
 */
public void importPendingRequestList(Long jobId, Long batchId, ArrayList<Long> pendingRequestIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	if ((jobId == null) || (pendingRequestIdList == null) || (pendingRequestIdList.size() == 0))
		{
		getLogger().fine("jobId or pendingRequestIdList is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = PendingRequestImportJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		PendingRequestImportEngine importEngine = new PendingRequestImportEngine(bsession);
		importEngine.importMultiThreadBatch(jobId, batchId, pendingRequestIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Export exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}

	/**
	 * Withdraws one batch of items. Failures are recorded as -1 and not rethrown.
	 */
	public void withdrawItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
		{
		getLogger().fine("jobId or itemIdlist is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = WithdrawJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogWithdrawEngine withdrawEngine = new CatalogWithdrawEngine(bsession);
		withdrawEngine.withdrawMultiThreadBatch(jobId, batchId, itemIdList, bsession);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Export exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}

	/**
	 * Syncs in one batch of items. The empty-input and session checks run inside the try, and any
	 * failure is rethrown after the status is set to -1.
	 */
	public void syncInItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	try
		{
		if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
			{
			getLogger().fine("jobId or itemIdlist is null");
			return;
			}

		// The session check sits inside the try here, so a null session is caught below. The batch
		// is marked -1 with the null session, and then the exception is rethrown. Methods that
		// check before their try throw without touching batch status.
		if (bsession == null)
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

		getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = SyncInJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogSyncInEngine siEngine = new CatalogSyncInEngine(bsession);
		siEngine.syncInMultiThreadBatch(jobId, batchId, itemIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("SyncIn exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		// Unlike validate, export, withdraw, snapshot and the other swallowing methods, sync-in
		// rethrows the original exception after recording -1, so the caller sees the failure too.
		throw ex;
		}
	}

	/**
	 * Saved-set import for one batch. It uses the same in-try checks and rethrow behavior as
	 * syncInItemList.
	 */
	public void savedSetImportItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	try
		{
		if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
			{
			getLogger().fine("jobId or itemIdlist is null");
			return;
			}

		// A null session is caught below, marked -1, then rethrown.
		if (bsession == null)
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

		getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = SavedSetImportJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogSavedSetImportEngine ssiEngine = new CatalogSavedSetImportEngine(bsession);
		ssiEngine.savedSetImportMultiThreadBatch(jobId, batchId, itemIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("SyncIn exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		throw ex;
		}
	}

/**
 * Code-set import for one batch. It uses the same in-try checks and rethrow behavior as
 * syncInItemList.
 */
public void codeSetImportItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	try
		{
		if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
			{
			getLogger().fine("jobId or itemIdlist is null");
			return;
			}

		// A null session is caught below, marked -1, then rethrown.
		if (bsession == null)
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

		getLogger().fine(new StringBuilder().append("start job id = ").append(jobId).toString());
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = CodeSetImportJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogCodeSetImportEngine ssiEngine = new CatalogCodeSetImportEngine(bsession);
		ssiEngine.codeSetImportMultiThreadBatch(jobId, batchId, itemIdList);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("CodeSetImport exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		throw ex;
		}
	}

	/**
	 * Runs the taxonomy node sequence step for one batch. Failures are recorded as -1 and not
	 * rethrown.
	 */
	public void taxonomyNodeSequenceItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
		{
		getLogger().fine("jobId or itemIdlist is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("taxonomyNodeSequence item list : job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = TaxonomyNodeSequenceJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogTaxonomyNodeSequenceEngine sEngine = new CatalogTaxonomyNodeSequenceEngine(bsession);
		sEngine.taxonomyNodeSequenceMultiThreadBatch(jobId, batchId, itemIdList,bsession);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Snapshot exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}

/**
 * Snapshots one batch of items. Failures are recorded as -1 and not rethrown.
 */
public void snapshotItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)	throws Exception
	{
	getLogger().info("start");

	if ((jobId == null) || (itemIdList == null) || (itemIdList.size() == 0))
		{
		getLogger().fine("jobId or itemIdlist is null");
		return;
		}

	if (bsession == null)
		throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);

	getLogger().fine(new StringBuilder().append("snapshot item list : job id = ").append(jobId).toString());
	try
		{
		getLogger().fine("call update batch state status with processing" );
		updateBatchStateStatus(jobId, batchId, 99L, bsession);

		Boolean hasAborted = SnapshotJobSetting.getInstance().isAborted(jobId);
		if ((hasAborted == null) || (hasAborted.booleanValue() == true))
			{
			updateBatchStateStatus(jobId, batchId, 1L, bsession);
			return;
			}

		CatalogSnapshotEngine sEngine = new CatalogSnapshotEngine(bsession);
		sEngine.snapshotMultiThreadBatch(jobId, batchId, itemIdList,bsession);
		
		getLogger().fine("call update batch state status with done" );
		updateBatchStateStatus(jobId, batchId, 1L, bsession);
		}
	catch (Exception ex)
		{
		getLogger().severe("Snapshot exception:");
		getLogger().severe(ex);
		getLogger().fine("call update batch state status with error" );
		updateBatchStateStatus(jobId, batchId, -1L, bsession);
		}
	}
}
