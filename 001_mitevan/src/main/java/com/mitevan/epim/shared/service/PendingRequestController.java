/*
 * Turns pending change requests that are ready into background jobs, throttled so the work runs at
 * most once per configured interval. The jobs are created and tracked from one shared singleton.
 * perform fetches the ready requests in two groups: effective ones and expired (revert) ones. Each
 * group gets at most one job, built by createPendingRequestJob the first time a request has
 * repositories. The distinct repository ids gathered are then written into the job by
 * updatePendingRequestJob. Only after both groups are handled are the jobs given a next execution
 * time and stored again.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class PendingRequestController 
{
	/**
	 * Created eagerly when the class loads, so the configuration read in the constructor is fixed
	 * for the life of the class.
	 */
	private static PendingRequestController instance_ = new PendingRequestController();
	private JobsFacade jobsFacade = null;
	private HistoryFacade historyFacade = null;
	
	private EPIMLogger ejbLogger = null;
	/**
	 * Time of the last call that passed the throttle; null until the first such call, which
	 * therefore always runs.
	 */
	private Calendar lastExcutionTime = null;
	
	/**
	 * Minimum gap between runs in milliseconds; the default 1800000 is 30 minutes.
	 */
	private long pendingJobInterval;
	/**
	 * When this is 2, perform does nothing at all; the default is 0.
	 */
	private int jobControllerType = 0;
	public PendingRequestController() 
	{
		ejbLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
		ejbLogger.log(Level.FINE, "start");
		jobsFacade = JobsFacade.getInstance();
		historyFacade = HistoryFacade.getInstance();
		EnvironmentManager envMgr = EnvironmentManager.getInstance();
		String intervalStr = envMgr.getConfig( "pendingRequest.job.interval", "1800000");
		// Long.valueOf throws NumberFormatException on a non-numeric setting, which makes
		// constructing the singleton fail.
		pendingJobInterval = Long.valueOf(intervalStr);
		ejbLogger.log(Level.FINE, "pendingRequest.job.interval: " + intervalStr);
		
		String jobControllerTypeStr = envMgr.getConfig( "job.controller.type", String.valueOf(0));
		jobControllerType = Integer.valueOf( jobControllerTypeStr).intValue();
		ejbLogger.log(Level.FINE, "pendingRequest.job.interval: " + jobControllerType);
		
	}
	public static PendingRequestController getInstance() 
	{
		return instance_;
	}
	
	/**
	 * Meant to be called repeatedly; most calls return early because of the throttle. Failures
	 * inside the work are logged, not thrown.
	 */
	public void perform( Bsession bSession)
	{
		Calendar rightNow = Calendar.getInstance();
		ejbLogger.log(Level.FINE, "PendingRequestController is called at: " + rightNow.getTime());
		
		// Returns before the throttle check, so lastExcutionTime stays unchanged while this mode
		// is set.
		if ( jobControllerType == 2)
			return; 
			
		boolean doIt = false;
		
		if ( lastExcutionTime == null) 
			doIt = true;
		else
		{
			long timeDiff = rightNow.getTimeInMillis() - lastExcutionTime.getTimeInMillis();
			ejbLogger.log(Level.FINE, "timeDiff is " + timeDiff);
			// Example with the default interval: last run at 0 ms and a call at 1200000 ms gives
			// 1200000 < 1800000, so it skips; a call at 1800000 ms runs.
			if ( timeDiff >= pendingJobInterval)
				doIt = true;
		}
		
		if ( !doIt)
			return;
		
		// Recorded before the work starts, so a run that fails still counts and the next attempt
		// waits a full interval.
		lastExcutionTime = rightNow;
		ejbLogger.log(Level.FINE, "PendingRequestController is excuted at: " + rightNow.getTime());
		
		ejbLogger.log(Level.FINE, "Get pending request list ");
		try
		{
			HashMap<Long, Bjob> pendingRepoMap = new HashMap<Long, Bjob>();
			HashMap<Long, Bjob> revertRepoMap = new HashMap<Long, Bjob>();
			
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			Bjob pendingJob = null;
			Bjob revertJob = null;
			// true returns the requests handled as effective, false the ones handled as expired;
			// these map to the EFFECTIVE and EXPIRED flags set in createPendingRequestJob.
			List<BpendingRequest> pendingList = PendingRequestFacade.getInstance().getReadyPendingRequestList(bSession, true); 
			List<BpendingRequest> revertList = PendingRequestFacade.getInstance().getReadyPendingRequestList(bSession, false); 
			List<BpendingRequestRepo> repoList = null;
			
			// process effective pending requests
			if ( pendingList != null && pendingList.size() > 0 )
			{
				ejbLogger.log(Level.FINE, "Number of pending request in list: " + pendingList.size() );
				pendingJob = null;
				for( Iterator<BpendingRequest> iter = pendingList.iterator(); iter.hasNext(); )
				{
				    BpendingRequest request = iter.next();   
				    ejbLogger.log(Level.FINE, "PR request name: " + request.getName());
				    
				    repoList = PendingRequestFacade.getInstance().getPendingRequestRepoList( request, bSession);
				    
					if ( repoList != null && repoList.size() > 0 )
					{
					    ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " repoList size = " + repoList.size());
					    // One job is shared by every request in this list. It is created lazily,
					    // only when a request with at least one repository appears.
					    if ( pendingJob == null)
					    {
					    	ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " before create PR Job." );
					    	pendingJob = createPendingRequestJob( true, bSession);
					    	if ( pendingJob != null)
					    	{
					    		ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " after created PR Job id = " + pendingJob.getJobId());
					    	}
					    	else
					    	{
					    		ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " after created PR Job  is null");
					    	}
					    	
					    }
					    else
					    {
					    	ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " PR Job is nut null" );
					    }
					    
					    for (Iterator<BpendingRequestRepo> prrIter = repoList.iterator(); prrIter.hasNext(); )
					    {
					    	BpendingRequestRepo prr  = prrIter.next();
					    	Long thisRepoId = prr.getBmasterRepository().getMasterRepositoryId();
						 	// Every value in the map is the same job, so the map only serves to
						 	// collect distinct repository ids.
						 	if (! pendingRepoMap.containsKey( thisRepoId))
						 		pendingRepoMap.put( thisRepoId, pendingJob);
					    }
					 }
					 else
					 {
						 ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " repoList size is 0 ");
					 }		
					    
					 // update the pendingRequest record to pending processing status...
					 if ( pendingJob != null)
					 {
						 PendingRequestFacade.getInstance().updatePendingRequestStatus(request, new Long( EPIMConstants.PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING_PROCESSING), pendingJob.getJobId(), bSession);
						 ejbLogger.log(Level.FINE, "PR request name: " + request.getName() + " updatePendingRequestStatus to PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING_PROCESSING");
					 }
				}
				
				if ( pendingJob != null)
				{
					// The ids come out in HashMap key order, not request order. The first of them
					// becomes the job's master repository.
					repoIdList.addAll( pendingRepoMap.keySet()); // get rid of dupilcate...
					// The map is non-empty whenever the job exists, because a job is only created
					// for a request that has repositories.
					updatePendingRequestJob( pendingJob, true, repoIdList, bSession);
				}
			}
			
			// Process expired pending requests...
			if ( revertList != null && revertList.size() > 0 )
			{
				ejbLogger.log(Level.FINE, "Number of revert request in list: " +  revertList.size() );
				revertJob = null;
				for( Iterator<BpendingRequest> iter = revertList.iterator(); iter.hasNext(); )
				{
				    BpendingRequest request = iter.next();       
				    repoList = PendingRequestFacade.getInstance().getPendingRequestRepoList( request, bSession);
				    if ( repoList != null && repoList.size() > 0)
				    {
			    	    if ( revertJob == null)
			    	    {
			    		    ejbLogger.log(Level.FINE, "Create a revert Job for pendingList requests: ");
			    		    revertJob = createPendingRequestJob( false, bSession);
			    	    }
					 
				    	for (Iterator<BpendingRequestRepo> prrIter = repoList.iterator(); prrIter.hasNext(); )
				    	{
				    		BpendingRequestRepo prr  = prrIter.next();	
				    		Long thisRepoId = prr.getBmasterRepository().getMasterRepositoryId();
					 		if (! revertRepoMap.containsKey( thisRepoId))
					 			revertRepoMap.put( thisRepoId, revertJob);
				    	}
				    	
				    	// update the pendingRequest record to revert processing status...
				    	PendingRequestFacade.getInstance().updatePendingRequestStatus(request, new Long( EPIMConstants.PENDING_CHANGE_REQUEST_STATUS_CODE_REVERT_PROCESSING), revertJob.getJobId(), bSession);
				    }
				    else
				    {
				    	ejbLogger.log(Level.FINE, " PR request name = " + request.getName() + " revert repoList is empty. ");
				    }
				}
			 
				if ( revertJob != null)
				{
					// A fresh list keeps the effective job's repository ids out of the revert job.
					repoIdList = new ArrayList<Long>();
					repoIdList.addAll( revertRepoMap.keySet()); // get rid of dupilcate...
					updatePendingRequestJob( revertJob, false, repoIdList, bSession);
				}
			 
			} // revertList != null
			
			// Jobs are created with no next execution time; only here, after all requests are
			// processed and repository lists written, do they get the current time and get stored
			// again.
			if ( pendingJob != null && pendingJob.getJobId() != null)
			{
		         ejbLogger.log(Level.FINE, " Set PR pendingJob JobTypeCode to JOB_TYPE_CODE_PENDING_REQUEST_RUN id  = " + pendingJob.getJobId());
		         pendingJob.setNextExecutionTime(  new java.sql.Timestamp( System.currentTimeMillis()));
	    		 pendingJob.setJobTypeCode( String.valueOf( EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN));
	    		 pendingJob.setStatus(  new Long( EPIMConstants.JOB_STATUS_NEW));
	    		 pendingJob.setAutoExecuteInd( new Long( 0)); 
	    		 
	    		 jobsFacade.storeJob( pendingJob, bSession);
            }
			
			if ( revertJob != null && revertJob.getJobId() != null )
			{
		         ejbLogger.log(Level.FINE, " Set PR revertJob JobTypeCode to JOB_TYPE_CODE_PENDING_REQUEST_RUN id  = " + revertJob.getJobId());
		         revertJob.setNextExecutionTime(  new java.sql.Timestamp( System.currentTimeMillis()));
		         revertJob.setJobTypeCode( String.valueOf( EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN));
		         revertJob.setStatus(  new Long( EPIMConstants.JOB_STATUS_NEW));
		         revertJob.setAutoExecuteInd( new Long( 0));
		         
		         jobsFacade.storeJob( revertJob, bSession);
	    		 
            }
			
		}
		catch( Exception ex)
		{
			ejbLogger.severe(ex);
		}
		
	}
	
	
	/**
	 * Builds a new job and its first history record with every counter at zero, and stores both in
	 * one call. Callers read getJobId right after this returns, so they rely on that store to
	 * assign the id.
	 */
	private  Bjob createPendingRequestJob( boolean isPending,  Bsession bSession) throws Exception
	{
        Bjob job = new Bjob();
        job.setNextExecutionTime(  null);
        job.setJobTypeCode( String.valueOf( EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN));
		job.setStatus(  new Long( EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd( new Long( 0)); 
		job.setUserId( bSession.getBuser().getUserId());
	     
	    job.setBatchInd( new Long( 0)); 
	    
	    HashMap<String, String> addHash = new HashMap<String, String>();
	         
	    // Records whether the job handles effective or expired requests; this is the only
	    // difference between the two kinds of job.
	    if ( isPending)
        	addHash.put( "_EFFECTIVE_EXPIRED_IND", "EFFECTIVE");
        else
        	addHash.put( "_EFFECTIVE_EXPIRED_IND", "EXPIRED");
	    
	    // Produces the additional XML that updatePendingRequestJob later tests for a leading
	    // <Item>.
	    String addXML = StringUtils.constructAdditionalXmlDataFromStrings( addHash);
	    job.setAdditionalXmlData( addXML);
	    
		BjobHistory jobHistoryVO = new BjobHistory();
		jobHistoryVO.setJobDate(  new java.sql.Timestamp( System.currentTimeMillis()));
		jobHistoryVO.setUserLogin( bSession.getBuser().getLogin());
		jobHistoryVO.setUserId( bSession.getBuser().getUserId());
		jobHistoryVO.setStatus( EPIMConstants.PENDING_REQUEST_JOB_QUEUE);
		jobHistoryVO.setNumInserts( new Long( 0));
		jobHistoryVO.setNumUpdates( new Long( 0));
		jobHistoryVO.setNumDeletes( new Long( 0));
		jobHistoryVO.setNumItemUpdates( new Long( 0));
		jobHistoryVO.setNumAttrUpdates( new Long( 0));
		jobHistoryVO.setNumErrors( new Long( 0));
		jobHistoryVO.setNumItemErrors( new Long( 0));
		jobHistoryVO.setNumAttrErrors( new Long( 0));		
		jobHistoryVO.setProcessingCount(  new Long( 0));
		jobHistoryVO.setTotalItems( new Long( 0));
		jobHistoryVO.setLogfile(" ");
		jobHistoryVO.setJobTypeCode( Integer.toString( 27));
		
		jobsFacade.storeJobAndSyncInHistory( job, jobHistoryVO, bSession);
		
		return job;
	}
	
	/**
	 * Adds the comma-separated repository ids to the job's additional XML and sets the master
	 * repository on both the job and its history record, then stores them together. It expects a
	 * job already stored by createPendingRequestJob and a non-empty id list.
	 */
	private  Bjob updatePendingRequestJob( Bjob job, boolean isPending, ArrayList<Long> repoIdList,  Bsession bSession) throws Exception
	{
	    HashMap<String, String> addHash = new HashMap<String, String>();
	    String repoStr = "";
	    MasterRepositoryObject masterRepoObj = null;
	    if ( repoIdList != null && repoIdList.size() > 0)
	    {
	    	// The first id alone decides the master repository for the job and its history.
	    	Long firstRepoId = repoIdList.get( 0);
	    	masterRepoObj = RepositoryFacade.getInstance().getMasterRepository( firstRepoId, bSession);
	    	job.setBmasterRepository( masterRepoObj.getMasterRepository());
	    	for( Iterator<Long> iter = repoIdList.iterator();  iter.hasNext(); )
	    	{
	    		Long value = iter.next();
	    		// Adds a comma after every id but the last; ids [5, 9, 12] give "5,9,12".
	    		if ( iter.hasNext())
	    			repoStr += value.longValue() + ",";
	    		else
	    			repoStr += value.longValue();
	    	}
	    	
        }
	    
	    ejbLogger.fine(" repoStr = " + repoStr);
	 
	    String axd = job.getAdditionalXmlData();
	    
	    // The additional XML comes in two formats: a plain <Item> string map, or a serialized
	    // JobXmlObj whose data hash takes the same key.
	    if ( axd != null)
	    {
	    	if (axd.startsWith("<Item>"))
	    	{
	    		addHash.put( "_PENDING_REQUEST_REPO_LIST",  repoStr);
		    	axd = StringUtils.constructAdditionalXmlDataFromStrings( job.getAdditionalXmlData(), addHash);
		    	job.setAdditionalXmlData( axd);
	    	}
	    	else
	    	{
	    		// else do the jobXmlObj stuff...
	    		JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject( axd);
	    		HashMap<String, Object> dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
	    		dataHash.put( "_PENDING_REQUEST_REPO_LIST",  repoStr);
	    		jobXmlObj.setDataHash( dataHash);
	    		job.setAdditionalXmlData( ObjectXmlConvertor.toXml( jobXmlObj));
	    	}
	    }
		
		// Reuses the history record created with the job and adds the master repository chosen
		// above; masterRepoObj is only set when the id list is non-empty.
		BjobHistory jobHistoryVO = historyFacade.getJobHistory( job.getJobId(), bSession) ;
	    jobHistoryVO.setBmasterRepository( masterRepoObj.getMasterRepository());
	    jobsFacade.storeJobAndSyncInHistory( job, jobHistoryVO, bSession);
		
		return job;
	}
}
