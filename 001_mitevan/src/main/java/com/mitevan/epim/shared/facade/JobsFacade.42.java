package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.catalog.CatalogGenerateVariantsEngine;
import com.mitevan.epim.shared.catalog.CatalogReplaceAllEngine;
import com.mitevan.epim.shared.catalog.CatalogUpdateAllEngine;
import com.mitevan.epim.shared.catalog.CatalogWithdrawEngine;
import com.mitevan.epim.shared.catalog.PendingRequestExportEngine;
import com.mitevan.epim.shared.catalog.PendingRequestImportEngine;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.catalog.util.GenerateVariantsJobSetting;
import com.mitevan.epim.shared.catalog.util.PendingRequestExportJobSetting;
import com.mitevan.epim.shared.catalog.util.PendingRequestImportJobSetting;
import com.mitevan.epim.shared.catalog.util.ReplaceAllJobSetting;
import com.mitevan.epim.shared.catalog.util.UpdateAllJobSetting;
import com.mitevan.epim.shared.catalog.util.WithdrawJobSetting;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class JobsFacade extends BaseFacade {
	/**
	 * Stores the session's security context value under SYNC_IN_SCV in the job's additional XML
	 * data. Nothing changes when the data or the value is null. Any exception leaves the job's
	 * data as it was, since it is set only at the end of each branch.
	 */
	public void addSecurityContextToAdditionalXmlData(Bjob job, Bsession bsession) {
		
		try {

			// put the SCV in the additional XML data
			String axd =job.getAdditionalXmlData();
			if (axd != null) {
				Long scvLong = EPIMUtility.getSecurityContextValue(bsession);
				if (scvLong != null) {

					// "<Item>" data gets the value as a string; serialized JobXmlObj data keeps it
					// as a Long in its data hash.
					if (axd.startsWith("<Item>")) {

						HashMap<String, String> addHash = new HashMap<String, String>();
						addHash.put("SYNC_IN_SCV", scvLong.toString());
						axd = StringUtils.constructAdditionalXmlDataFromStrings(job.getAdditionalXmlData(), addHash);

						job.setAdditionalXmlData(axd);

					} else {

						JobXmlObj jobXmlObj = (JobXmlObj)(ObjectXmlConvertor.toObject(axd));

						HashMap<String,Object> dataHash = (HashMap<String,Object>)jobXmlObj.getDataHash();
						
						dataHash.put("SYNC_IN_SCV", scvLong);
						jobXmlObj.setDataHash(dataHash);

						job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

					}

				}
			}

		} catch (Exception e) {
			// nothing we can do
		}

	}


	/**
	 * Reports whether the job's additional XML data flags it for the given tag, true only when the
	 * value is "yes" or "begun". The data is read again from b_job by job id, so changes on the
	 * passed Bjob that are not yet stored are not seen. Any exception yields false.
	 */
	public boolean isSpecialPopulationJob(Bjob job, String SpecialJobTag)
	{
		boolean specialJob = false;

		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null; 

		try	{

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String sql = "Select additional_xml_data from b_job where job_id=?";
			st = conn.prepareStatement(sql);
			st.setLong(1,job.getJobId());
			rs = st.executeQuery();

			String addXmlData = "";

			// With no row the data stays empty and goes to the JobXmlObj branch below; a null
			// column goes there too.
			if (rs.next())
			{
				addXmlData = rs.getString(1);
			}

			String value = null;

			BmasterRepositoryItem item = new BmasterRepositoryItem();

			String additionalXmlData = addXmlData;
			// Data starting with "<Item>" is an element list, not a serialized JobXmlObj. Only the
			// children of top-level elements are compared with the tag, and the last match wins.
			if (additionalXmlData != null && additionalXmlData.startsWith("<Item>")){
				item.setAttrData(additionalXmlData);

				ItemData itemData = new ItemData(item);

				Document currentDoc = itemData.getDoc();
				List<Content> currentChildren = (List<Content>) currentDoc.getContent();
				for(Content currentElement: currentChildren){
					if(currentElement instanceof Element){
						Element elem = (Element)currentElement;
						List<Element> currentAttrs = (List<Element>)elem.getChildren();
						for(Element attr: currentAttrs){
							if (attr.getName().equals(SpecialJobTag)){
								value = attr.getValue();
							}
						}
					}
				}

			} else {

				JobXmlObj jobXmlObj = (JobXmlObj)(ObjectXmlConvertor.toObject(additionalXmlData));
				if(jobXmlObj != null){
					// The snapshot flag is read only from its own getter, never from the data
					// hash.
					if (SpecialJobTag.equals("_SNAPSHOT_POPULATION")){
						value = jobXmlObj.get_SNAPSHOT_POPULATION();
					}
					else if (SpecialJobTag.equals("_VALIDATION")){
						// For validation the data hash comes first, then the dedicated getter, and
						// last a validate-after-sync indicator of 1 counts as "yes".
						HashMap<String,?> dataHash = jobXmlObj.getDataHash();
						if (dataHash != null) {
							// A value that is not a String throws here, and the catch below turns
							// that into false.
							value = (String)dataHash.get(SpecialJobTag);
						}
					
						if (value == null) {
							value = jobXmlObj.get_VALIDATION();
							if (value == null) {
								Long longVal = jobXmlObj.getValidateAfterSyncInd();
								if (longVal != null && longVal.intValue() == 1) {
									value="yes";
								}
							}
						}
					} else {
						HashMap<String,?> dataHash = jobXmlObj.getDataHash();
						if (dataHash != null) {
							value = (String)dataHash.get(SpecialJobTag);
						}
					}
				}
			}
			if (value != null ) {
				if (value.equals("yes") ||  value.equals("begun")){
					specialJob = true;
				}
			}

		} catch (Exception e) {

		} finally {
			
			// Each close has its own guard so a failure on one still lets the later ones run.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		
		}
		return specialJob;
	}

	/**
	 * Maps the caller's status to a history status: 1 completed, 2 aborted, -1 or -2 error,
	 * anything else completed. The engine then finalizes and returns the history used from then
	 * on. This finalizer also sets the job status from that final history: -1 on error, otherwise
	 * 1.
	 */
	public Bjob finalizeGenerateVariantsBatchJob(Bjob job, int jobStatus, BjobHistory gvHistoryVO, Bsession bsession) throws CatalogException{

		// The history's job date must be set. Elapsed time is now minus that date, e.g. a start at
		// 1000 ms and an end at 3500 ms logs 2500 ms.
		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = gvHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "Generate Variants Job completed processing " + gvHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			gvHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED);
		} else if (jobStatus == 2){
			gvHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			gvHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ERROR);
		} else {
			gvHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED);
		}

		try{
			//finalize in engine
			CatalogGenerateVariantsEngine gvEngine = new CatalogGenerateVariantsEngine(bsession);
			gvHistoryVO = gvEngine.generateVariantsFinalizeMultiThread(job.getJobId(), gvHistoryVO);
			if (gvHistoryVO.getStatus() != null && gvHistoryVO.getStatus().intValue() == EPIMConstants.GENERATE_VARIANTS_JOB_ERROR.intValue()){
				job.setStatus(new Long(-1));
				jobStatus = -1;
			} else {
				job.setStatus(new Long(1));
				jobStatus = 1;
			}
		} catch (CatalogException e){
			// The job is marked -1 whatever status the caller passed in.
			gvHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ERROR);
			job.setStatus(new Long(-1));
			jobStatus = -1;
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		}

		//remove job setting in memory
		getLogger().info("remove generate variants job settingings");
		// The setting is removed whether or not finalizing failed, so it does not stay in memory
		// after the job.
		GenerateVariantsJobSetting.getInstance().removeGenerateVariantsJobSetting(job.getJobId());
		return job;

	}

	/**
	 * Same status mapping as the generate-variants finalizer, but the job is returned with its
	 * status untouched; only the history records an engine failure.
	 */
	public Bjob finalizeExportBatchJob(Bjob job, int jobStatus, BjobHistory exportHistoryVO, Bsession bsession) throws CatalogException{

		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = exportHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "Export Job completed processing " + exportHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_COMPLETED);
		} else if (jobStatus == 2){
			exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
		} else {
			exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_COMPLETED);
		}

		try{
			//finalize in engine
			CatalogExportEngine exportEngine = new CatalogExportEngine(bsession);
			exportHistoryVO = exportEngine.exportFinalizeMultiThread(job.getJobId(), exportHistoryVO);
		} catch (CatalogException e){
			e.printStackTrace();
			exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		}

		//remove job setting in memory
		getLogger().info("remove export job settingings");
		ExportJobSetting.getInstance().removeExportJobSetting(job.getJobId());
		return job;

	}

	/**
	 * Same flow as the export finalizer, using the pending-request statuses and the
	 * pending-request export setting.
	 */
	public Bjob finalizePendingRequestExportBatchJob(Bjob job, int jobStatus, BjobHistory pendingRequestHistoryVO, Bsession bsession) throws CatalogException{

		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = pendingRequestHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "Export Job completed processing " + pendingRequestHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
		} else if (jobStatus == 2){
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
		} else {
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
		}

		try{
			//finalize in engine
				PendingRequestExportEngine exportEngine = new PendingRequestExportEngine(bsession);
			pendingRequestHistoryVO = exportEngine.exportFinalizeMultiThread(job.getJobId(), pendingRequestHistoryVO);
		} catch (CatalogException e){
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		}

		//remove job setting in memory
		getLogger().info("remove export job settingings");
		PendingRequestExportJobSetting.getInstance().removePendingRequestExportJobSetting(job.getJobId());
		return job;

	}

	/**
	 * Same flow as the pending-request export finalizer, but with the import engine and the import
	 * setting.
	 */
	public Bjob finalizePendingRequestImportBatchJob(Bjob job, int jobStatus, BjobHistory pendingRequestHistoryVO, Bsession bsession) throws CatalogException{

		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = pendingRequestHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "Export Job completed processing " + pendingRequestHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
		} else if (jobStatus == 2){
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
		} else {
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
		}

		try{
			//finalize in engine
			PendingRequestImportEngine importEngine = new PendingRequestImportEngine(bsession);
			pendingRequestHistoryVO = importEngine.pendingRequestImportFinalizeMultiThread(job.getJobId(), pendingRequestHistoryVO);
		} catch (CatalogException e){
			pendingRequestHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		}

		//remove job setting in memory
		getLogger().info("remove export job settingings");
		PendingRequestImportJobSetting.getInstance().removePendingRequestImportJobSetting(job.getJobId());
		return job;

	}

	public Bjob finalizeWithdrawBatchJob(Bjob job, int jobStatus, BjobHistory jobHistoryVO, Bsession bsession) throws CatalogException{

		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = jobHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "Export Job completed processing " + jobHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_COMPLETED);
		} else if (jobStatus == 2){
			jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ERROR);
		} else {
			jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_COMPLETED);
		}

		try{
			//finalize in engine
			CatalogWithdrawEngine withdrawEngine = new CatalogWithdrawEngine(bsession);
			jobHistoryVO = withdrawEngine.withdrawFinalizeMultiThread(job.getJobId(), jobHistoryVO);
		} catch (CatalogException e){
			jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ERROR);
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage(), e);
		}

		//clean up job setting in memory
		getLogger().info("remove withdraw job setting");
		WithdrawJobSetting.getInstance().removeWithdrawJobSetting(job.getJobId());
		return job;

	}

	public Bjob finalizeUpdateAllBatchJob(Bjob job, int jobStatus, BjobHistory uaHistoryVO, Bsession bsession) throws CatalogException{

		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = uaHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "UpdateAll Job completed processing " + uaHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			// The record state is reset only on success, only for jobs with a master repository,
			// and only for a type code other than 10. This runs outside the try below, so an
			// exception here propagates and the job setting is not removed.
			int jobTypeCode = Integer.valueOf(job.getJobTypeCode()).intValue();
			// update the record state after sync in
			if (job.getBmasterRepository() != null && jobTypeCode != 10) {

				RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
				repositoryDataFacade.setRecordStateAfterSyncIn(job.getBmasterRepository().getMasterRepositoryId(), bsession);

			}
			uaHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_COMPLETED);
		} else if (jobStatus == 2){
			uaHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			uaHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ERROR);
		} else {
			uaHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_COMPLETED);
		}

		try{
			//finalize in engine
			CatalogUpdateAllEngine uaEngine = new CatalogUpdateAllEngine(bsession);
			// This engine receives the whole job, not just its id.
			uaHistoryVO = uaEngine.updateFinalizeMultiThread(job, uaHistoryVO);
		} catch (CatalogException e){
			uaHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ERROR);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		}

		//clean up job setting in memory
		if (uaHistoryVO.getStatus().intValue() ==EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING.intValue()) {
			// we are waiting on validation, do not remove
			getLogger().info("validation job running for updateAll");
			job.setStatus(EPIMConstants.UPDATE_ALL_JOB_VALIDATION);
		} else {
			getLogger().info("remove updateAll job settingings");
			UpdateAllJobSetting.getInstance().removeUpdateAllJobSetting(job.getJobId());
		}
		return job;

	}

	public Bjob finalizeReplaceAllBatchJob(Bjob job, int jobStatus, BjobHistory raHistoryVO, Bsession bsession) throws CatalogException{

		long endTime = java.util.Calendar.getInstance().getTimeInMillis();
		long startTime = raHistoryVO.getJobDate().getTime();
		getLogger().log(Level.INFO, "ReplaceAll Job completed processing " + raHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

		//update job history status based on job results
		if (jobStatus == 1){
			// Same rule as update-all, except the excluded type code is 30.
			int jobTypeCode = Integer.valueOf(job.getJobTypeCode()).intValue();
			// update the record state after sync in
			if (job.getBmasterRepository() != null && jobTypeCode != 30) {

				RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
				repositoryDataFacade.setRecordStateAfterSyncIn(job.getBmasterRepository().getMasterRepositoryId(), bsession);

			}
			raHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);
		} else if (jobStatus == 2){
			raHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORTED);
		} else if (jobStatus == -1 || jobStatus == -2) {
			raHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
		} else {
			raHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);
		}

		try{
			//finalize in engine
			CatalogReplaceAllEngine raEngine = new CatalogReplaceAllEngine(bsession);
			raHistoryVO = raEngine.updateFinalizeMultiThread(job.getJobId(), raHistoryVO);
		} catch (CatalogException e){
			raHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		}

		//clean up job setting in memory
		getLogger().info("remove replaceAll job settingings");
		ReplaceAllJobSetting.getInstance().removeReplaceAllJobSetting(job.getJobId());
		return job;

	}

}
