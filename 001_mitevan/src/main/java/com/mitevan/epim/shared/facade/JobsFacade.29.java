package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogCreateCodeSetFromRepo;
import com.mitevan.epim.shared.catalog.CatalogReplaceAllEngine;
import com.mitevan.epim.shared.catalog.CatalogRepoPromoteEngine;
import com.mitevan.epim.shared.catalog.CatalogUpdateAllEngine;
import com.mitevan.epim.shared.catalog.CatalogWithdrawEngine;
import com.mitevan.epim.shared.catalog.util.CreateCodeSetJobSetting;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class JobsFacade extends BaseFacade {
	private SessionFactory factory = null;
	private static EnvironmentManager envMgr=EnvironmentManager.getInstance();

	/**
	 * create codeset from repo - list of items
	 * @param jobId
	 * @param batchId
	 * @param itemIdList
	 * @param bsession
	 * @throws Exception
	 */
    public void createCodeSetFromItemList(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession) throws Exception {
           	getLogger().info("start");
           	try {
    		// A null job id or an empty item list returns quietly, before the session check and
    		// without touching the batch state.
    		if (jobId==null||itemIdList==null||itemIdList.size()==0){
	    		getLogger().fine("jobId or itemIdlist is null");
	    		return;
    		}
    		// This check runs after the list check, so a null session with an empty list still
    		// returns quietly. The exception thrown here passes through the catch below, which
    		// marks the batch -1 with the same null session.
    		if (bsession == null) {
    			Object[] vargs = {};
    			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
    		}
    		getLogger().fine("start job id = "+jobId);
    		getLogger().fine("call update batch state status with processing");
    		// The batch is marked 99 (processing, per the log line) before the abort check, so an
    		// aborted job still moves through processing to done.
    		updateBatchStateStatus(jobId,batchId, new Long(99),bsession);
    		// check if job has been aborted.
    		Boolean hasAborted = CreateCodeSetJobSetting.getInstance().isAborted(jobId);
    		// A null result counts as aborted or unknown. The engine is skipped and the batch is
    		// still marked done (1).
    		if (hasAborted!=null&&hasAborted==false){//not aborted.
        		CatalogCreateCodeSetFromRepo catalogEngine = new CatalogCreateCodeSetFromRepo(bsession);
        		catalogEngine.createCodeSetMultiThreadBatch(jobId, batchId, itemIdList);
        		// update batch state status to done
        		getLogger().fine("call update batch state status with done");
        		updateBatchStateStatus(jobId,batchId, new Long(1),bsession);
    		}else{
    			//aborted or unknown, just update state to done.
        		updateBatchStateStatus(jobId,batchId, new Long(1),bsession);
    		}
    	}
    	catch(Exception ex) {
    		// Any failure marks the batch -1 and rethrows the original exception unchanged.
    		getLogger().severe("SyncIn exception:");
    		getLogger().severe(ex);
    		getLogger().fine("call update batch state status with error");
    		updateBatchStateStatus(jobId,batchId, new Long(-1),bsession);
    		throw ex;
    	}
    }


	/**
	 * Finalize CreateCodeSetfromRepo BatchJob
	 * @param job
	 * @param jobStatus
	 * @param jobHistoryVO
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public Bjob finalizeCreateCodeSetFromRepoBatchJob(Bjob job, int jobStatus, BjobHistory jobHistoryVO, Bsession bsession) throws CatalogException{
		long endTime = Calendar.getInstance().getTimeInMillis();
		long startTime = jobHistoryVO.getJobDate().getTime();
		// Duration is measured from the history's job date, not from when this method was called.
		// A job dated 10,000 ms ago logs "in 10000 ms".
		getLogger().log(Level.INFO, "Create codeset from repo Job completed processing " + jobHistoryVO.getTotalItems()+ " in " + String.valueOf(endTime - startTime) + " ms.");

		// Status mapping: 1 is completed, 2 is aborted, -1 or -2 is error. Any other value, such
		// as 0, also counts as completed.
		if (jobStatus == 1) { //completed
			jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_COMPLETED);
		}else if (jobStatus == 2) { //aborted
			jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ABORTED);
		}else if ((jobStatus == -1)||(jobStatus == -2)) { // error or aborted
			jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ERROR);
		}else{
			jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_COMPLETED);
		}
		
		getLogger().info("remove create codeset from repo job settingings");
		// The job's in-memory setting is dropped on every outcome, including error.
		CreateCodeSetJobSetting.getInstance().removeJobSetting(job.getJobId());
		
		return job;
	}
	/**
	 * Store the log item.
	 * @param item
	 * @return the stored item, or null when there is nothing to store
	 */
	private CustomRepositoryItem storeLogItem(CustomRepositoryItem item, HashMap<Long, String> pubLogHash, BmasterRepository pubLogRepo, Bsession bsession) {
		// With nothing to log or no target repository, this returns null without creating or
		// storing an item.
		if ( (pubLogHash==null) || pubLogHash.size()==0 || pubLogRepo==null){
			return null;
		}
		try {
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		    MasterRepositoryObject masterRepositoryObject = repositoryFacade.getMasterRepository(pubLogRepo.getRepositoryId(), bsession);
			HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
			Iterator<Long> iter = pubLogHash.keySet().iterator();
			// Only keys 15 to 18 are copied. Any other key in the map is ignored.
			while (iter.hasNext()) {
				Long attrNum = iter.next();
				if (attrNum.longValue()==15L){
					setItemHash(masterRepositoryObject, itemMap, pubLogHash, attrNum, 15L);
				}else if (attrNum.longValue()==16L){
					setItemHash(masterRepositoryObject, itemMap, pubLogHash, attrNum, 16L);
				}else if (attrNum.longValue()==17L){
					setItemHash(masterRepositoryObject, itemMap, pubLogHash, attrNum, 17L);
				}else if (attrNum.longValue()==18L){
					setItemHash(masterRepositoryObject, itemMap, pubLogHash, attrNum, 18L);
				}
			}
			// A passed-in item is reused, but its whole item map is replaced by the one built
			// above.
			if (item==null){
				item = new CustomRepositoryItem();
			}
			item.setRepositoryId(pubLogRepo.getRepositoryId());
			item.setIsEditable(true);
			item.setItemMap(itemMap);
			item.setIsMasterRepItem(true);
			RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
			// store item
			item = repositoryItemFacade.storeItem(item, false, true, null, bsession);
			return item;
		}catch (Exception e) {
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
			}else {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
		}
		// On failure this returns the item as passed in, or the new unsaved one, rather than null.
		return item;

	}

	/**
	 * Fills itemMap with one entry per matching special-function format attribute. Keys have the
	 * form "F_" plus the format attribute id, so id 42 gives "F_42".
	 */
	private static void setItemHash(MasterRepositoryObject masterRepositoryObject, HashMap<String, CustomFormatAttrValue> itemMap, HashMap<Long, String> pubLogHash, Long attrNum, long pubAttrNum) {
		BformatAttr formatAttr = null;
		try {
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			formatAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(masterRepositoryObject, pubAttrNum);
		}catch (Exception e) {}
		// If no format attribute is found, the value is left out of itemMap.
		if (formatAttr!=null){
			String fName = "F_" +formatAttr.getFormatAttrId();
			itemMap.put(fName, new CustomFormatAttrValue(fName, pubLogHash.get(attrNum)));
		}
	}

	/**
	 * Process a Job from the Job schedule
	 * @param job a reference to a job to process
	 * @param uaHistoryVO - linked job history
	 * @param bsession
	 * @throws CatalogException
	 */
	public void batchUpdateAll(Bjob job, BjobHistory uaHistoryVO, Bsession bsession) throws CatalogException {

		getLogger().log(Level.INFO, "Enter");

		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return;
		}

		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try {

			getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

			// The engine runs under a fresh login as the job's owner, not under the caller's
			// session. The caller's session is still used for the lookup and for error handling.
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(),false, bsession);
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);

			CatalogUpdateAllEngine uaEngine = new CatalogUpdateAllEngine(sessionToUse);
			uaEngine.updateAllMultiThreadJob(uaHistoryVO);

			getLogger().fine("Done sending updateAll message for job id = " + job.getJobId());

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(),e);
			// -1 is the error status passed to finalize. The original exception is wrapped as the
			// cause of the rethrown CatalogException.
			job = finalizeUpdateAllBatchJob(job, -1, uaHistoryVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally {
			getLogger().log(Level.INFO, "Exit");
		}
	}

	/**
	 * Process a Job from the Job schedule
	 * @param job a reference to a job to process
	 * @param historyVO - linked job history
	 * @param bsession
	 * @return boolean
	 * @throws CatalogException
	 */
	public boolean batchRepoPromote(Bjob job, BjobHistory historyVO, Bsession bsession) throws CatalogException {

		getLogger().log(Level.INFO, "Enter");

		// Returns true only when the engine reports that it started a batch. The job is finalized
		// in this method only when it returns false.
		boolean repoPromoteJobBatchStarted = false;

		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return repoPromoteJobBatchStarted;
		}

		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try {

			getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

			String repoPromoteLogPath = envMgr.getConfig("syncIn.output.path");
			String repoPromotePrefix = "repoPromote";
			// A missing repository or name leaves the prefix as plain "repoPromote".
			if (historyVO.getBjob().getBmasterRepository()!=null && historyVO.getBjob().getBmasterRepository().getName()!=null){
				repoPromotePrefix = repoPromotePrefix + "-" + historyVO.getBjob().getBmasterRepository().getName();
			}
			repoPromotePrefix = FileUtility.getValidFileName(repoPromotePrefix);
			// The file name is made unique in the syncIn output folder, so reruns for the same
			// repository get separate log files.
			File logFile = FileUtility.generateUniqueFile(repoPromoteLogPath,repoPromotePrefix,"log");
			// set log file name,
			historyVO.setLogfile(logFile.getName());
			// History is stored with the log file name before the engine starts, so the name is
			// saved even if the engine fails.
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);
			CatalogRepoPromoteEngine repoPromoteEngine = new CatalogRepoPromoteEngine();
			repoPromoteJobBatchStarted = repoPromoteEngine.repoPromoteMultiThreadJob(historyVO, bsession);

			// With no batch started, the job is completed here at once with status 1.
			if (repoPromoteJobBatchStarted==false){
				// no batch started, finish the job.
				job = finalizeRepoPromoteBatchJob(job, 1, historyVO, bsession);
				setJobToDone(job, bsession);
    			// History is stored a second time so the status set by finalize is saved.
    			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);
			}

			getLogger().fine("Done sending repo promote for job id = " + job.getJobId());

		} catch (Exception e) {
			getLogger().severe(e);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(),e);
			job = finalizeRepoPromoteBatchJob(job, -1, historyVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally {
			getLogger().log(Level.INFO, "Exit");
		}
		return repoPromoteJobBatchStarted;
	}

	/**
	 * Process a Job from the Job schedule
	 * @param job a reference to a job to process
	 * @param historyVO - linked job history
	 * @param bsession
	 * @return boolean
	 * @throws CatalogException
	 */
	public boolean batchReplaceAll(Bjob job, BjobHistory historyVO, Bsession bsession) throws CatalogException {

		getLogger().log(Level.INFO, "Enter");

		boolean replaceAllJobBatchStarted = false;

		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return replaceAllJobBatchStarted;
		}

		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try {

			getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(),false, bsession);
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);

			String replaceAllLogPath = envMgr.getConfig("syncIn.output.path");
			String replaceAllPrefix = "replaceAll";
			// Unlike repo promote, this assumes the job's master repository is not null. Only its
			// name may be null.
			if (historyVO.getBjob().getBmasterRepository().getName()!=null){
				replaceAllPrefix = replaceAllPrefix + "-" + historyVO.getBjob().getBmasterRepository().getName();
			}
			replaceAllPrefix = FileUtility.getValidFileName(replaceAllPrefix);
			File logFile = FileUtility.generateUniqueFile(replaceAllLogPath,replaceAllPrefix,"log");
			// set log file name,
			historyVO.setLogfile(logFile.getName());
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);
			// Runs under the job owner's session, while history is stored with the caller's
			// session.
			CatalogReplaceAllEngine replaceAllEngine = new CatalogReplaceAllEngine(sessionToUse);
			replaceAllJobBatchStarted = replaceAllEngine.replaceAllMultiThreadJob(historyVO);

			if (replaceAllJobBatchStarted==false){
				// no batch started, finish the job.
				job = finalizeReplaceAllBatchJob(job, 1, historyVO, bsession);
				setJobToDone(job, bsession);
    			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);
			}

			getLogger().fine("Done sending validation message for job id = " + job.getJobId());

		} catch (Exception e) {
			getLogger().severe(e);
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(),e);
			job = finalizeReplaceAllBatchJob(job, -1, historyVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally {
			getLogger().log(Level.INFO, "Exit");
		}
		return replaceAllJobBatchStarted;
	}

	/**
	 * Process a Job from the Job schedule
	 * @param job a reference to a job to process
	 * @param jobHistoryVO - linked job history
	 * @param bsession
	 * @throws CatalogException
	 */
	public void batchWithdraw(Bjob job, BjobHistory jobHistoryVO, Bsession bsession) throws CatalogException {

		getLogger().log(Level.INFO, "Enter");

		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return;
		}

		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try {

			getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

			// Withdraw uses the caller's session directly, with no login as the job owner.
			CatalogWithdrawEngine withdrawEngine = new CatalogWithdrawEngine(bsession);
			withdrawEngine.withdrawMultiThreadJob(jobHistoryVO);

			getLogger().fine("Done sending withdraw message for job id = " + job.getJobId());

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(),e);
			job = finalizeWithdrawBatchJob(job, -1, jobHistoryVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally {
			getLogger().log(Level.INFO, "Exit");
		}
	}

	/**
	 * Return the jobs due for execution on this server
	 * @return list of jobs
	 */
	public List<Bjob> getNextJobList(Bsession bsession) throws CatalogException {

		if (bsession != null) {
			getLogger().fine("Enter with: session" + bsession.getSessionId());
		}
		CustomHibernateSession chSession = null;
		List<Bjob> jobList = new ArrayList<Bjob>();
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			String upperLowerText = EPIMConstants.IS_LINUX_INSTALL ? "lower" : "upper";
			// get all jobs where the next execution time <= current time and
			// the appserver jndi matches this server instance, order by priority then scheduled time
			Query q = session.createQuery("from Bjob as jobs where jobs.nextExecutionTime <= :bnext_execution_time and "+ upperLowerText+ "(jobs."+"appserverJndi" + ") = :server_jndi order by jobs." + "priority" + ", jobs." + "nextExecutionTime");
			Date currentTime = new Date();
			// The cutoff is taken once, so jobs that fall due while the query runs wait for the
			// next call.
			Timestamp ts=new java.sql.Timestamp(currentTime.getTime());
			q.setParameter("bnext_execution_time", ts);

			String server_jndi = EPIMConstants.IS_LINUX_INSTALL ? envMgr.getConfig("jboss.context.url").toLowerCase() : envMgr.getConfig("jboss.context.url").toUpperCase();
			q.setParameter("server_jndi", server_jndi);
			// If the query fails, jobList keeps its initial empty list and the error is only
			// logged.
			jobList = q.list();
			if (jobList!=null && jobList.size()>0){
				getLogger().info("server_jndi "+ server_jndi+" jobList size "+jobList.size()+" currentTime - "+ (ts.toString()));
			}
			else {
				getLogger().info("server_jndi "+ server_jndi+" jobList is empty. currentTime - "+ (ts.toString()));
			}

		} catch (Exception e) {
			getLogger().severe(e);
		} finally {
			// Only a failure to close the session is turned into a CatalogException.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
			}
		}
		return jobList;
	}

	/**
	 * Return all jobs due for execution
	 * @return list of jobs
	 */
	public List<Bjob> getNextJobListForMaster(Bsession bsession) throws CatalogException {

		if (bsession != null) {
			getLogger().fine("Enter with: session" + bsession.getSessionId());
		}
		CustomHibernateSession chSession = null;
		List<Bjob> jobList = new ArrayList<Bjob>();
		try {

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			// Same due-time filter and priority ordering as getNextJobList, but without the server
			// JNDI filter, so jobs for every server are returned.
			Query q = session.createQuery("from Bjob as jobs where jobs.nextExecutionTime <= :bnext_execution_time order by jobs.priority, jobs.nextExecutionTime");
			Date currentTime = new Date();
			Timestamp ts=new java.sql.Timestamp(currentTime.getTime());
			q.setParameter("bnext_execution_time", ts);
			jobList = q.list();


		} catch (Exception e) {
			getLogger().severe(e);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
			}
		}
		return jobList;
	}



}
