/*
 * Decides, on each timed call, which stored jobs may start, and hands them to a JMS queue or to a
 * free slave server; all of its state lives in static fields. initJobController must run first: it
 * sets the session factory, reads the controller type, master name and slave list, registers a
 * slave, builds the exclusive-run type map and warms the repository cache. From its second call
 * on, perform logs in as the system user, runs pending requests or slave registration, and then
 * calls sendJobToJMS. That method lets exclusive job types claim a master or independent server
 * first, then admits other jobs only when running jobs leave their repository free and their
 * dependencies allow it.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.DependentJob;
import com.mitevan.epim.shared.model.extensions.DependentJobList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.json.JSONObject;

/**
 * Job Controller
 * <br> 
 * <b>Function</b>:   Dispatches pending jobs to the JMS queue or to free slave servers,
 *                    honouring the repository blocking level of each job<br>
 *  <br> 
 */

public class JobController {

     protected  static EPIMLogger ejbLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
     static protected EnvironmentManager envMgr = EnvironmentManager.getInstance();

     /**
      * Set by initJobController and used by getLoginUser to open Hibernate sessions. If getFactory
      * throws, the failure is only logged and the field stays null.
      */
     private static SessionFactory factory = null;                                        
     /**
      * Starts false, so the first perform call after class loading sets up the cleanup job and
      * sends the cleanup message, then returns without dispatching. Dispatching begins on the
      * second call.
      */
     private static boolean doneCleanUp = false;
     /**
      * Becomes true at the end of initJobController even when the factory, controller-info or
      * repository cache step failed, because those steps log their errors instead of throwing.
      */
     private static boolean initFlag = false;

     // control how many jobs running in parallel
     private static int jobConcurrencySetting = envMgr.getJobConcurrencySetting();
     /**
      * Case-folded like the master name: lower case on Linux installs, upper case otherwise. Jobs
      * are matched to this server by comparing their appserverJndi with this value ignoring case,
      * and it also forms the server property key JBOSS_<serverAppId>.
      */
     private static final String serverAppId = EPIMConstants.IS_LINUX_INSTALL?
                              envMgr.getConfig("jboss.context.url").toLowerCase():envMgr.getConfig("jboss.context.url").toUpperCase();

     
     /**
      * Set in loadJobContollerInfo, whose switch labels 0 as independent, 1 as master and 2 as
      * slave. The checks for != 2 treat any other value as non-slave, while that switch stores it
      * with the JBoss_Slave label.
      */
     private static int jobControllerType = 0;	//0: independent jboss;
     /**
      * Case-folded master server name. It is stored as the server property value and passed to
      * setJobToNextFreeSlave whenever a master hands a job out.
      */
     private static String jobControlleMasterServerJndi = "";
     /**
      * Slave names in insertion order; null until loadJobContollerInfo or addToSlaveList assigns
      * it. loadJobContollerInfo replaces the set wholesale, so names added earlier through
      * addToSlaveList are dropped at that point.
      */
     private static LinkedHashSet<String> jobControllerSlaveList = null;
     /**
      * Counts dispatch passes on a master or independent server since inactiveSlaveMap was last
      * cleared. Once the count passes the active interval, the map is cleared and the count
      * restarts at 0, so slaves marked inactive can be tried again.
      */
     private static int recheckInactiveJbossWorkerCount = 0;
     /**
      * Measured in passes, not minutes: initJobController sets it to the configured minutes times
      * 10. The default "15" gives 150, and a non-numeric value falls back to 150.
      */
     private static int recheckInactiveJbossWorkerInterval = 150; // 15 minutes default
     /**
      * Number of passes that use the shorter start-up interval. sendJobToJMS decrements it once
      * per master or independent pass until it reaches 0; after that the long interval applies.
      */
     private static int startUpRecheckInactiveJbossWorkerCount = 100;
     /**
      * Configured start-up minutes times 10; the default "2" gives 20.
      */
     private static int startUpRecheckInactiveJbossWorkerInterval = 20; // 2 minutes default
     /**
      * Passed into the JobsFacade calls, read here only for logging, and cleared on the recheck
      * schedule. It is shared by every pass because it is static.
      */
     private static HashMap<String, String> inactiveSlaveMap = new HashMap<String, String>();
     /**
      * A slave retries registerSlaveViaHttp on each perform call until one call returns true.
      */
     private static boolean isSlaveServerRegistered = false;

     /**
      * Read from configuration in loadJobContollerInfo, where only the value false (in any case)
      * turns it off. While it is off, sendJobToJMS skips its exclusive-run section and
      * isExclusiveRunJobType returns false for every type.
      */
     private static boolean sysJobsRunSingleJobModeEnabled = true;

     /**
      * Keys are job type codes as strings; only the presence of a key is tested, and the values
      * are just labels. loadJobContollerInfo rebuilds it with four types when the mode is on, and
      * refreshExclusiveRunJobsMap adds or removes the promote and validation entries on each
      * master or independent pass.
      */
     private static HashMap<String, String> sysJobsRunSingleJobModeJobTypeCodeMap = new HashMap<String, String>();

     
    /**
     * Must run before perform. It sets the session factory that getLoginUser needs, plus the
     * controller type, slave list and exclusive-run map that sendJobToJMS reads. Errors inside the
     * factory, controller-info and cache steps are logged rather than thrown, and the later steps
     * still run.
     */
    static public void initJobController() {        

        ejbLogger.fine("Start......");

        // initialize
        try {
            factory = DataAccessManager.getFactory();
        }
        catch (Exception e) {
            e.printStackTrace();
            ejbLogger.severe(e);
        }
        
        // Reads the controller type, master name and slave list, stores this server's property
        // and, on a slave, registers it. It logs in and out on its own system session.
        loadJobContollerInfo();

        // Reset to the default before parsing, so that a repeated initJobController call with a
        // bad value does not keep an older setting.
        recheckInactiveJbossWorkerInterval = 150;
        String recheckInactiveJbossWorkerIntervalStr = envMgr.getConfig("jobController.recheckInactiveJbossWorkerInterval.inMinutes", "15");

        try {
            recheckInactiveJbossWorkerInterval = Integer.parseInt(recheckInactiveJbossWorkerIntervalStr);
            // Converts minutes into pass counts by multiplying by 10. For example "30" becomes
            // 300, so inactiveSlaveMap is cleared on the pass where the counter reaches 301.
            recheckInactiveJbossWorkerInterval = recheckInactiveJbossWorkerInterval * 10;
        } catch (Exception exx) {
            recheckInactiveJbossWorkerInterval = 150;
        }

        // Same conversion for the start-up interval: "2" becomes 20, so during start-up the map is
        // cleared every 21 passes.
        startUpRecheckInactiveJbossWorkerInterval = 20;
        String startUpRecheckInactiveJbossWorkerIntervalStr = envMgr.getConfig("jobController.startUpRecheckInactiveJbossWorkerInterval.inMinutes", "2");

        try {
            startUpRecheckInactiveJbossWorkerInterval = Integer.parseInt(startUpRecheckInactiveJbossWorkerIntervalStr);
            startUpRecheckInactiveJbossWorkerInterval = startUpRecheckInactiveJbossWorkerInterval * 10;
        } catch (Exception exx) {
            startUpRecheckInactiveJbossWorkerInterval = 20;
        } //end catch

        ejbLogger.fine("startUpRecheckInactiveJbossWorkerInterval = "+startUpRecheckInactiveJbossWorkerInterval+" recheckInactiveJbossWorkerInterval = "+recheckInactiveJbossWorkerInterval);

        // load repositories to cache
        boolean initRepoFlag = loadRepoListToCache(envMgr.getDataCacheRepositoriesToLoad());
        ejbLogger.fine("after loadRepoListToCache......");

        // Set whether or not the cache warm-up succeeded, because loadRepoListToCache returns true
        // in every path.
        initFlag = true;
        if (!initRepoFlag) {
            ejbLogger.finest("no cached laoded");
        }
        return;
    }

    /**
     * Tells callers that initJobController has finished at least once; it says nothing about
     * whether its steps succeeded.
     */
    static public boolean hasJobControllerInitialized() {
        return initFlag;
    }

    /**
     * Returns the live static set, not a copy, so callers see later additions and replacements. It
     * is null before the controller info is loaded.
     */
    static public LinkedHashSet<String> getSlaveList() {
        return jobControllerSlaveList;
    }

    /**
     * Warms the repository cache by fetching each named master repository object. Keys are group
     * names and values are comma-separated repository names. The Administrator group (any case) is
     * fetched with the system session. Any other group is fetched through a session carrying a
     * user who belongs only to that group, so the cached view follows that group's privileges.
     * Errors are logged, true is returned in every case, and the system session is logged out in
     * finally.
     */
    private static synchronized boolean loadRepoListToCache(HashMap<String, String> repoCacheList) {
        ejbLogger.log(Level.INFO, "begin ");
        // A null map skips login entirely and counts as success.
        if (repoCacheList == null) return true;

        // get the session
        AdminFacade adminFacade = AdminFacade.getNewInstance();
        Bsession bSession = null;
        try {
            MasterRepositoryObject masterRepositoryObj = null;

            bSession = EPIMUtility.loginAsSystem();

            //reset datacache clear timestamp so repositories are reloaded
            adminFacade.updateWebDataCacheClearTimestamp(bSession);
            // The application timestamp is reset along with the web one, so both caches are marked
            // cleared before the fetches below run.
            adminFacade.updateAppDataCacheClearTimestamp(bSession);
            StringTokenizer st = null;
            Iterator<String> iter = repoCacheList.keySet().iterator();
            String groupName = null;
            String repoNameList = null;
            String repoName = null;
            Buser aUser = null;

            while (iter.hasNext()) {
                groupName = iter.next();
                if (groupName.equalsIgnoreCase("Administrator")) {
                    repoNameList = repoCacheList.get(groupName);
                    // Names are split on commas only and the tokens are not trimmed, so "RepoA,
                    // RepoB" looks up " RepoB" with a leading space.
                    st = new StringTokenizer(repoNameList, ",");
                    while (st.hasMoreTokens()) {
                        repoName = st.nextToken();
                        // The returned object is only logged; the fetch itself is the step that
                        // fills the cache. A null result is skipped silently.
                        masterRepositoryObj = RepositoryFacade.getNewInstance().getMasterRepositoryObjectByName(repoName, bSession);
                        ejbLogger.log(Level.FINE,"loadRepoListToCache: " + repoName);
                        if (masterRepositoryObj != null && masterRepositoryObj.getMasterRepository() != null)
                        	ejbLogger.log(Level.FINEST,"loadRepoListToCache: " + masterRepositoryObj.getMasterRepository().getName());
                    }
                }
                else {
                    repoNameList = repoCacheList.get(groupName);
                    // The list must be longer than one character after trimming, so an empty value
                    // or a single character such as "7" skips the group without looking up a user.
                    if (repoNameList != null && repoNameList.trim().length() > 1) {
                         // When no such user is returned, the group's repositories are not loaded.
                         aUser = adminFacade.getAUserWithSingleGroupMembership(groupName, bSession);
                        if (aUser != null) {
                            // the groups user privileges may be different from in --> create the specific groups session
                            Bsession grpSession = new Bsession();
                            grpSession.setBuser(aUser);
                            st = new StringTokenizer(repoNameList, ",");
                            while (st.hasMoreTokens()) {
                                repoName = st.nextToken();
                                masterRepositoryObj = RepositoryFacade.getNewInstance().getMasterRepositoryObjectByName(repoName, grpSession);
                                ejbLogger.log(Level.FINE,"loadRepoListToCache: " + repoName);
                                if (masterRepositoryObj != null && masterRepositoryObj.getMasterRepository() != null)
                                	ejbLogger.log(Level.FINEST,"loadRepoListToCache: " + masterRepositoryObj.getMasterRepository().getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception error) {
            // Any failure ends the whole loop, so groups after the failing one are not loaded.
            ejbLogger.log(Level.SEVERE,"Error loading repositories to Data Cache: " + error.getMessage());
        }
        finally {
            try {
                if (bSession != null)
                    SecurityFacade.getNewInstance().logout(bSession);
            }
            catch (Exception closee) { }
        }
        ejbLogger.log(Level.INFO, "end ");
        return true;
    }   
    
    
	/**
	 * Looks up a user by login through a bound HQL parameter and returns the first match, or null
	 * when there is none. Exceptions from the query or from closing are rethrown to the caller.
	 * Once the session wrapper exists, closeIfLocal runs in every case.
	 */
	private static Buser getLoginUser(String username) throws Exception {
		Buser user = null;
		CustomHibernateSession chSession = null;
		try {
			Session session;
			Query query;
			List<Buser> userList;
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			query = session.createQuery("from Buser as u where u.login=:username");
			query.setParameter("username", username);
			userList = query.list();
			if (userList.isEmpty()) {
				user = null;
			} else {
				user = userList.get(0);
			}			
		}
		catch(Exception ex) {
        throw ex;
		} finally { 
        try {
           if(chSession != null) {
            chSession.closeIfLocal();
           }
        } catch (Exception e) {
           throw e;
        }       
		}
		return user;

	}
    
    /**
     * Dispatches pending jobs; pTimeOfCall is only logged.
     */
    synchronized static public void perform(Date pTimeOfCall) {
        ejbLogger.fine("Called at: " + pTimeOfCall);
        // Each facade is a fresh instance for this call and is passed down to the helpers, so
        // every step of the pass shares the same system session bSession.
        SecurityFacade securityFacade = SecurityFacade.getNewInstance();
        JobsFacade jobsFacade = JobsFacade.getNewInstance();
        AdminFacade adminFacade = AdminFacade.getNewInstance();
        Bsession bSession = null;
        // get the session
        try
        {
            // If no system user exists, getLoginUser returns null and user.getLogin() throws
            // NullPointerException. The catch logs it and the pass continues with bSession null,
            // which every later step must tolerate.
            CryptoHelper cryptoHelper = CryptoHelper.getInstance();        	
           Buser user =  getLoginUser("system");
            // The thread-bound data access session opened here is closed by closeSession in the
            // finally block at the end of a full pass.
            DataAccessHelper.openSession();
            ejbLogger.log(Level.FINE,"******** username = " + user.getLogin());
            // The stored password is decoded with the secret key, so the login uses the plain
            // value.
            bSession = securityFacade.login(user.getLogin(),
                    cryptoHelper.decodeUsingSecretKey(user.getPswd()), true, true);
            ejbLogger.fine("Got Bsession ");
        }
        catch (Exception e) {
            ejbLogger.severe("Error get login session.");
            ejbLogger.severe(e);
            e.printStackTrace();
        }

        ejbLogger.fine("doneCleanUp = " + doneCleanUp + " jobControllerType = " + jobControllerType);
        // Runs on the first call only. The flag is set before the work, so a failed cleanup setup
        // is not retried. The cleanup message is sent on every server type, but only non-slaves
        // create the scheduled cleanup job.
        if (!doneCleanUp) {
            doneCleanUp = true;
            //the slave should not do this
            if (jobControllerType != 2) {
                checkAndSetCleanupJob(bSession, adminFacade, jobsFacade);
            }
            try {
                sendCleanUpMessage();
            }
            catch (Exception e) {
                ejbLogger.severe(e);
            }
            // The first pass ends here without running pending requests or sendJobToJMS.
            return;
        }

        // Call Pending Request Controller to process requests
        if (jobControllerType != 2) {
            ejbLogger.log(Level.FINE,"Call PendingRequestController.");
            try {
                PendingRequestController.getInstance().perform(bSession);
            }
            catch (Exception ex) {
                ejbLogger.severe(ex);
            }
        }
        else {
             if (!isSlaveServerRegistered)
                   isSlaveServerRegistered = registerSlaveViaHttp(serverAppId, bSession);
        }

        //send all pending jobs to JMS queue
        ejbLogger.log(Level.FINE,"Get job list ");
        try {
            // Exceptions from dispatching are logged, so logout and session close still run.
            sendJobToJMS(bSession, adminFacade, jobsFacade);
        }
        catch (Exception ex) {
            ejbLogger.severe(ex);            
        }

        // Logout and close errors are ignored, and closeSession runs even if logout throws.
        try {
            if (bSession != null)
                securityFacade.logout(bSession);
        }
        catch (Exception e) {  }
        finally {
            try {
                DataAccessHelper.closeSession();
            }
            catch (Exception e) {  }
        }

        return;
    }

    /**
     * Runs one dispatch pass. It loads the candidate job list and advances the inactive-slave
     * schedule. On a master or independent server, exclusive-run job types get first claim: if one
     * is running, or one is queued while anything runs, the pass ends after batch checks.
     * Otherwise two passes follow. The first records which repositories running jobs claim at each
     * blocking level. The second admits this server's waiting jobs in list order, sends each
     * admitted job, and records its repository so later jobs in the same pass see it.
     */
    static private void sendJobToJMS(Bsession bSession, AdminFacade adminFacade, JobsFacade jobsFacade) throws Exception {
        // get next job list
        List<Bjob> jobList = null;
        boolean isMasterController = false;
        // A master reads its list through getNextJobListForMaster, while slave and independent
        // servers use getNextJobList. Which jobs each returns is decided by JobsFacade.
        if (jobControllerType == 1) {
            //master controller
            isMasterController = true;
            jobList = jobsFacade.getNextJobListForMaster(bSession);
            ejbLogger.info("getNextJobListForMaster - Number of jobs in list: " + jobList.size());
        }
        else {
            //slave or independent controller
            jobList = jobsFacade.getNextJobList(bSession);
            ejbLogger.info("getNextJobList - Number of jobs in list: " + jobList.size());
        }

        // load lists for queue and hashes
        Iterator<Bjob> iter = jobList.iterator();
        ejbLogger.fine("Number of jobs in list: " + jobList.size());
        Bjob job;
        //HashMap for serializing jobs
        HashMap <Long, String> repoCompleteBlockingJobsHash = new HashMap<Long, String>();
        HashMap <Long, String> repoSynchronousBlockingJobsHash = new HashMap<Long, String>();
        HashMap <Long, String> repoConcurrentJobsHash = new HashMap<Long, String>();
        ArrayList<Bjob> newJobList = new ArrayList<Bjob>();
        
        
        //check inactive JBoss worker
        if (isMasterController || jobControllerType == 0) {
	        recheckInactiveJbossWorkerCount++;
	        if (startUpRecheckInactiveJbossWorkerCount == 0) {
	        	if (recheckInactiveJbossWorkerCount > recheckInactiveJbossWorkerInterval) {
	        		recheckInactiveJbossWorkerCount = 0;
	        		inactiveSlaveMap.clear();
	        	} //end if
	        } //end if
	        else {
	        	startUpRecheckInactiveJbossWorkerCount--;
	        	if (recheckInactiveJbossWorkerCount > startUpRecheckInactiveJbossWorkerInterval) {
	        		recheckInactiveJbossWorkerCount=0;
	        		inactiveSlaveMap.clear();
	        	} //end if
	        } //end else
        } //end if

		// Exclusive-run section. The type map is refreshed first, so a changed promote or
		// validation indicator takes effect in this same pass, before running and queued jobs are
		// classified.
		if(sysJobsRunSingleJobModeEnabled && (isMasterController || jobControllerType == 0)) { 
          //if jbossMaster or  independent JBoss handle sysTop jobs
        	
          refreshExclusiveRunJobsMap();
      	
          try {
             // Only a master asks for slave liveness to be checked. The facade also receives
             // inactiveSlaveMap, which is logged right after the call.
             boolean checkSlaveAlive = false;
             if (isMasterController)
                  checkSlaveAlive = true;
             // Requests page 1 with 120 rows per page and passes two empty lists, which the checks
             // below read after the call: all active running jobs and the running exclusive-type
             // jobs.
             long curRowsPerPage = 120;
             long curPageNum = 1;
             PagedArrayList<JobHistoryObject> allActiveRunningJobList = new PagedArrayList<JobHistoryObject>();
             PagedArrayList<JobHistoryObject> allSysTopActiveRunningJobList = new PagedArrayList<JobHistoryObject>();
             jobsFacade.findSysTopActiveRunningJobList(serverAppId, sysJobsRunSingleJobModeJobTypeCodeMap, checkSlaveAlive, allActiveRunningJobList, allSysTopActiveRunningJobList, curRowsPerPage, curPageNum, bSession, inactiveSlaveMap); 

             if (inactiveSlaveMap.size() > 0) {
             	ejbLogger.severe("Sys Top Job: found inactibe slave list size = " + inactiveSlaveMap.size());
             	Iterator<String> iterator = inactiveSlaveMap.keySet().iterator();
             	String slave = "";
             	while (iterator.hasNext()) {
             		slave = iterator.next();
             		ejbLogger.severe("Sys Top Job: found inactibe slave  " + slave);
             	} //end while
             	ejbLogger.severe(" - Sys Top Job: isJobSumbitted  jobControllerSlaveList size = " + jobControllerSlaveList.size());
             } //end if 

             ejbLogger.info("Sys Top Job: isJobSumbitted  jobControllerSlaveList size = " + jobControllerSlaveList.size());
            		 
             // While any exclusive-type job runs, nothing new starts. handleRunningJob fills the
             // local hash maps, which the return discards, and on a non-master sends batch status
             // messages for running batch jobs; those messages are the lasting effect of the call.
             if (allSysTopActiveRunningJobList.size() > 0) {
                ejbLogger.info("a migrationIn/migrationInUser/cleanup/snapshot is running, jobId=" + allSysTopActiveRunningJobList.get(0).getJobId().toString() + " no new jobs can start");
                handleRunningJob(isMasterController, jobList, allActiveRunningJobList, repoSynchronousBlockingJobsHash, repoCompleteBlockingJobsHash, repoConcurrentJobsHash); 
                return;
             } //end if
             
             //if any sysTopjobs are waiting, wait for all jobs to finish.
             ArrayList<Bjob> queuedTopSysJobList = getQueuedTopSysJobList(jobList);
             if (queuedTopSysJobList != null && queuedTopSysJobList.size() > 0) {
            	 //check if all jobs are finished
            	if (allActiveRunningJobList.size() > 0) {
            	   //wait for all running jobs to finish before a queued sys top job can start
                   ejbLogger.info("at least one migrationIn/migrationInUser/cleanup/snapshot is queued, wait for all running jobs to finish, no new job can start");
                   handleRunningJob(isMasterController, jobList, allActiveRunningJobList, repoSynchronousBlockingJobsHash, repoCompleteBlockingJobsHash, repoConcurrentJobsHash); 
                   return;
            	}  //end if
            	
            	//handle first sysTopjob only
        	    Bjob sysTopjob = queuedTopSysJobList.get(0);
		        boolean isJobSumbitted = false;
			    // On a master, every exclusive type except cleanup goes to a free slave. Cleanup,
			    // and every exclusive job on an independent server, is sent to the local JMS
			    // queue.
			    if (!sysTopjob.getJobTypeCode().equals(String.valueOf(EPIMConstants.JOB_TYPE_CODE_CLEANUP)) && isMasterController) {
			    	 //jbossMaster . cleanup job processed locally
			           //handle sys top job on mutiple servers
			           ejbLogger.info("Sys Top Job: jobControllerSlaveList size = " + jobControllerSlaveList.size());
			           isJobSumbitted = jobsFacade.setJobToNextFreeSlave(jobControllerSlaveList, jobControlleMasterServerJndi, bSession, sysTopjob, inactiveSlaveMap);

			            if (inactiveSlaveMap.size() > 0) {
			              ejbLogger.severe("after setJobToNextFreeSlave  found inactibe slave list size = " + inactiveSlaveMap.size());
			              Iterator<String> iterator = inactiveSlaveMap.keySet().iterator();
			              String slave = "";
			              while (iterator.hasNext()) {
			           	      slave = iterator.next();
			           	      ejbLogger.severe("Sys Top Job: found inactibe slave  " + slave);
			              } //end while
			              ejbLogger.severe(" -- after setJobToNextFreeSlave Job: isJobSumbitted " + isJobSumbitted + " for job " + sysTopjob.getJobId() + " jobControllerSlaveList size = " + jobControllerSlaveList.size());
			            } //end if 

			            ejbLogger.info("after setJobToNextFreeSlave Job: isJobSumbitted " + isJobSumbitted + " for job " + sysTopjob.getJobId() + " jobControllerSlaveList size = " + jobControllerSlaveList.size());
			     }
			     else {
		        	 //independent JBoss or cleanup job
			           // Send message to process in JBoss
			            NotificationMessageObj obj = new NotificationMessageObj();
			            obj.setNotificationTypeCode(1);
			            obj.setCreationTimeStamp((new Date()).getTime());
			            obj.setErrorString("No error");
			            HashMap <String,Long> msgHash = new HashMap<String,Long>();
			            // Set Job Key for Store
			            msgHash.put("JobObjectID",sysTopjob.getJobId());
			            obj.setMsgInfoHashMap(msgHash);
			            // Queue messages carry only the job id under the key JobObjectID, together
			            // with notification type 1 and a creation time in milliseconds.
			            JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMJobs", obj);
			            isJobSumbitted = true;
		       	        ejbLogger.info("Sys Top Job: Message sent for job "+ sysTopjob.getJobId());        		   
			     } //end else
			     return;
            	
            } //End if
          }
          catch(Exception ex) {
              //do nothing, proceed below	    	  
          } //end catch
        } //end if

        // Any exception in the exclusive-run section above is swallowed, and the pass continues
        // here as if no exclusive job were involved. This first loop skips finished and aborted
        // jobs, records the repository claims of running jobs and collects this server's waiting
        // jobs.
        while (iter.hasNext()) {
            job = iter.next();
            ejbLogger.info("\tJob id: " + job.getJobId() + " type:"+job.getJobTypeCode()+" Next Execution Time:"+ job.getNextExecutionTime()+" Batch Ind:"+job.getBatchInd()+" status:"+job.getStatus());

            if (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_DONE) {
               continue;
            }

            //check if this job is canceled
            if (job.getBjobAbort() != null && job.getBjobAbort().getAbortInd().intValue() == 1) {
               if (job.getAppserverJndi() == null)
                  ejbLogger.info("This job is canceled by user: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi is null. ");
               else
                  ejbLogger.info("This job is canceled by user: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi = " + job.getAppserverJndi());
               continue;
            } //end if

            //processing jobs: record the repositories they block and check batch status
            if (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_PROCESSING || job.getStatus().intValue() == EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue()
                   || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_BATCH_INIT || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_BATCH_FINALIZE) {
                ejbLogger.info("\t - Job is Processing job.getStatus() = " + job.getStatus() + " job id: " + job.getJobId() + " jobTypeCode: "+job.getJobTypeCode());

                int blockingingLevel = getJobBlockingLevel(job);
    
                if (job.getBmasterRepository() != null) {
                    ejbLogger.info("\t - Job is master");

                    //add the repository to the hash matching the job's blocking level
                    Long repoId = job.getBmasterRepository().getMasterRepositoryId();
                    
                    // Type codes 38 and 27 claim the repositories listed in their additional XML
                    // as synchronous blocks instead of their own repository. The repository from
                    // getBmasterRepository is claimed only if it also appears in that list.
                    if (job.getJobTypeCode() != null && job.getJobTypeCode().equals("38")) {
                       //specifically for promote, read the repo list
                       setHashForRepoPromoteJob(job.getAdditionalXmlData(), repoSynchronousBlockingJobsHash);
                    } 
                    else if (job.getJobTypeCode() != null && job.getJobTypeCode().equals("27")) {
                       //specifically for pending request run, read the repo list
                       setHashForPendingRequestRunJob(job.getAdditionalXmlData(), repoSynchronousBlockingJobsHash);
                    }
                    else if (blockingingLevel == 0) {
                        // The first running job found for a repository keeps the entry; later jobs
                        // on the same repository add nothing.
                        if (!repoCompleteBlockingJobsHash.containsKey(repoId)) {
                            repoCompleteBlockingJobsHash.put(repoId,job.getJobTypeCode());
                        }
                   }
                   else if  (blockingingLevel == 1) {
                        if (!repoSynchronousBlockingJobsHash.containsKey(repoId)) {
                            repoSynchronousBlockingJobsHash.put(repoId, job.getJobTypeCode());
                        }
                   }
                   else {
                        if (!repoConcurrentJobsHash.containsKey(repoId)){
                            repoConcurrentJobsHash.put(repoId, job.getJobTypeCode());
                        }
                   }
                }

	    	    //check batch status
		        if ((!isMasterController) && job.getBatchInd() != null && job.getBatchInd().intValue() == 1 
		    			 && (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_PROCESSING || job.getStatus().intValue() == EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue())) {
		    		
		           ejbLogger.info("\t -- Job is batch and processing Send message to check batch status");

		           // Send message to check batch status
		           NotificationMessageObj obj = new NotificationMessageObj();
		           obj.setNotificationTypeCode(12);
		           obj.setCreationTimeStamp((new Date()).getTime());
		           obj.setErrorString("No error");
		           HashMap <String,Long> msgHash = new HashMap<String,Long>();
		           // Set Job Key for Store
		           msgHash.put("JobObjectID",job.getJobId());
		           obj.setMsgInfoHashMap(msgHash);
		           JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMJobs", obj);
		    	   
		    	} //end batch
            } //end processing
            else {
                //if not processing, add to a new job list if job is processed by this JBoss
                if ((job.getAppserverJndi() != null) && (job.getAppserverJndi().equalsIgnoreCase(serverAppId))) {
                    ejbLogger.info("\tAdd Job to New Job List for serverAppId = " + serverAppId + " job.getStatus().intValue() =" +  job.getStatus().intValue());
                    newJobList.add(job);                	
                } //end if
            } //end else
        }//end while

        ejbLogger.log(Level.INFO,"Number of jobs in NEW list: " + newJobList.size());
        ejbLogger.log(Level.INFO,"repoCompleteBlockingJobsHash size: " + repoCompleteBlockingJobsHash.size());
        ejbLogger.log(Level.INFO,"repoSynchronousBlockingJobsHash size: " + repoSynchronousBlockingJobsHash.size());
        ejbLogger.log(Level.INFO,"repoConcurrentJobsHash size: " + repoConcurrentJobsHash.size());
        ejbLogger.log(Level.INFO,"repoCompleteBlockingJobsHash: " +  repoCompleteBlockingJobsHash);
        ejbLogger.log(Level.INFO,"repoSynchronousBlockingJobsHash: " +  repoSynchronousBlockingJobsHash);
        ejbLogger.log(Level.INFO,"repoConcurrentJobsHash: " +  repoConcurrentJobsHash);

        // for each job, send if meet the "blocking job" requirments
        if (newJobList != null && newJobList.size() > 0) {
            iter = newJobList.iterator();
            while (iter.hasNext()) {
                job = iter.next();
                ejbLogger.log(Level.INFO,"\tNew Job List job id: " + job.getJobId() + " type:"+job.getJobTypeCode()+" Next Execution Time:"+ job.getNextExecutionTime()+" Batch Ind:"+job.getBatchInd()+" status:"+job.getStatus());

                boolean processIt = false;

                // Computed before the abort check and reused after submission to record the claim.
                int blockingingLevel = getJobBlockingLevel(job);
                
                //check if this job is canceled
                if (job.getBjobAbort() != null && job.getBjobAbort().getAbortInd().intValue() == 1) {
                   processIt = false;
                   if (job.getAppserverJndi() == null)
                      ejbLogger.info("This job is canceled by user:: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi is null. ");
                   else
                      ejbLogger.info("This job is canceled by user:: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi = " + job.getAppserverJndi());
                } //end canceled job
                else if ((job.getBmasterRepository() != null) ) {
                    ejbLogger.log(Level.INFO,"\t -- job is master");

                    // A level-0 job needs its repository free in all three maps. It is written to
                    // the complete map whether it starts or waits, which reserves the repository
                    // so no later job in this pass can start on it first.
                    if (blockingingLevel == 0) {                
                      //if either complete, synchronous or concurrent hash already has the corresponding repository, then wait
                      if (!repoCompleteBlockingJobsHash.containsKey(job.getBmasterRepository().getMasterRepositoryId()) &&
                          !repoSynchronousBlockingJobsHash.containsKey(job.getBmasterRepository().getMasterRepositoryId()) && 
                          !repoConcurrentJobsHash.containsKey(job.getBmasterRepository().getMasterRepositoryId())) {
                        processIt = true;
                      }
                      else {
                        processIt = false;
                      }
                      //add to complete hash
                      repoCompleteBlockingJobsHash.put(job.getBmasterRepository().getMasterRepositoryId(),job.getJobTypeCode());                    	
                      ejbLogger.info(" processIt = " + processIt + " jobId = " + job.getJobId() + " repoName=" + job.getBmasterRepository().getName());
                    }
                    else if  (blockingingLevel == 1) {                
                      //if either complete or synchronous hash contains the corresponding repository, then wait
                      if (!repoCompleteBlockingJobsHash.containsKey(job.getBmasterRepository().getMasterRepositoryId()) &&
                          !repoSynchronousBlockingJobsHash.containsKey(job.getBmasterRepository().getMasterRepositoryId())) {
                         // A level-1 job that has to wait reserves nothing; only a submitted one
                         // is recorded, further below.
                         processIt = true;
                      }
                      else {
                         processIt = false;
                      }
                    }
                    else {
                      // A level-2 job is held only by a complete-level claim, so it can run
                      // alongside level-1 and other level-2 jobs on the same repository.
                      if (repoCompleteBlockingJobsHash.containsKey(job.getBmasterRepository().getMasterRepositoryId())) {
                          processIt = false;     //if complete hash exists, still have to wait
                      }
                      else {
                          processIt = true;
                      }
                    }
                }
                else {
                    //if job does not have a master, it is ok to proceed
                    processIt = true;
                }

                //check if it waits for the dependent job to complete first

                if (processIt) {
                   // Dependencies are checked only for jobs that passed the repository test. When
                   // checkDependentJobs returns true, it may also have stored this job with error
                   // or cancelled status.
                   String dependentJobStr = job.getDependentJobs();
                   if (dependentJobStr != null && !dependentJobStr.equals("")) {
                      boolean waitFlag = checkDependentJobs(job, dependentJobStr, bSession, adminFacade, jobsFacade);
                      if (waitFlag) {
                         processIt = false;
                      } //end if
                   } //end if
                }
                
                if (processIt) {
                    ejbLogger.info("\tSending message for job "+job.getJobId());
                    ejbLogger.log(Level.INFO,"\t\tcurrent next_time "+job.getNextExecutionTime().toString());

                    boolean isJobSumbitted = false;
	    			// A master hands every non-cleanup job to the next free slave; that may fail
	    			// and leave isJobSumbitted false. Cleanup jobs, and every job on other server
	    			// types, go to the local queue and count as submitted at once.
	    			if (!job.getJobTypeCode().equals(String.valueOf(EPIMConstants.JOB_TYPE_CODE_CLEANUP)) && jobControllerType == 1) {
	    				//jbossMaster . cleanup job processed locally
		                //handle job on mutiple servers
		                
			            ejbLogger.info("Before setJobToNextFreeSlave for job " + job.getJobId() + " jobControllerSlaveList size = " + jobControllerSlaveList.size());	    				
			    		isJobSumbitted = jobsFacade.setJobToNextFreeSlave(jobControllerSlaveList, jobControlleMasterServerJndi, bSession, job, inactiveSlaveMap);

			            if (inactiveSlaveMap.size() > 0) {
			            	ejbLogger.severe("After setJobToNextFreeSlave : found inactibe jboss worker list size = " + inactiveSlaveMap.size());
			            	Iterator<String> iterator = inactiveSlaveMap.keySet().iterator();
			            	String slave = "";
			            	while (iterator.hasNext()) {
			            		slave = iterator.next();
			            		ejbLogger.severe(" setJobToNextFreeSlave jboss worker  " + slave + " is down!!! ");
			            	} //end while
			            	ejbLogger.severe(" --- After setJobToNextFreeSlave Job: isJobSumbitted " + isJobSumbitted + " for job " + job.getJobId() + " jobControllerSlaveList size = " + jobControllerSlaveList.size());
			            } //end if 
			          	
			            ejbLogger.info("After setJobToNextFreeSlave Job: isJobSumbitted " + isJobSumbitted + " for job " + job.getJobId() + " jobControllerSlaveList size = " + jobControllerSlaveList.size());
	    			} //end if
	    			else {
	    				//independent JBoss or cleanup
	    				
			            // Send message to process in JBoss
			            NotificationMessageObj obj = new NotificationMessageObj();
			            obj.setNotificationTypeCode(1);
			            obj.setCreationTimeStamp((new Date()).getTime());
			            obj.setErrorString("No error");
			            HashMap <String,Long> msgHash = new HashMap<String,Long>();
			            // Set Job Key for Store
			            msgHash.put("JobObjectID",job.getJobId());
			            obj.setMsgInfoHashMap(msgHash);
			            JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMJobs", obj);
			            isJobSumbitted = true;
			            ejbLogger.log(Level.INFO,"Message sent for job "+job.getJobId());
	    				
	    			} //end else

	    			// After submission the repository is claimed, so later candidates in this pass
	    			// see it. Unlike the first loop, type code 27 has no special case here and is
	    			// recorded by its blocking level. A level-0 job was already written to the
	    			// complete map, so its branch changes nothing.
	    			if (isJobSumbitted) {
	                   if (job.getBmasterRepository() != null) {
	                      ejbLogger.log(Level.INFO,"\t --- Job is master");
	                      Long repoId = job.getBmasterRepository().getMasterRepositoryId();
	                    
	                      //add the repository to the hash matching the job's blocking level
	                      if (job.getJobTypeCode() != null && job.getJobTypeCode().equals("38")) {
	                         //specifically for promote, read the repo list
	                         setHashForRepoPromoteJob(job.getAdditionalXmlData(), repoSynchronousBlockingJobsHash);
	                      } 
	                      else if (blockingingLevel == 0) {
	                         if (!repoCompleteBlockingJobsHash.containsKey(repoId)) {
	                             repoCompleteBlockingJobsHash.put(repoId,job.getJobTypeCode());
	                         }
	                      } //end if
	                      else if  (blockingingLevel == 1) {
	                         if (!repoSynchronousBlockingJobsHash.containsKey(repoId)) {
	                             repoSynchronousBlockingJobsHash.put(repoId,job.getJobTypeCode());
	                         }  
	                      } // end else if
	                      else {
	                         if (!repoConcurrentJobsHash.containsKey(repoId)){
	                             repoConcurrentJobsHash.put(repoId, job.getJobTypeCode());
	                         } //end if
	                      } //end else
	                   } //end if
	               } //end if
                } //end processIt
            } //end while
        }
    } //end sendJobToJMS

    /**
     * True only for type code 37, compared after trimming. getJobBlockingLevel calls it for
     * concurrency settings 1 and 2.
     */
    private static boolean jobTypeCodePublish(String jobTypeCode) throws Exception {
       boolean retVal = false;
       
       if (jobTypeCode != null && jobTypeCode.trim().equals("37"))	
          retVal = true;
       
       return retVal;	
    }
    
    /**
     * True for the listed type codes, compared after trimming. The concurrency setting 1 branch of
     * getJobBlockingLevel uses it together with jobTypeCodePublish.
     */
    private static boolean jobTypeCodeDataExport(String jobTypeCode) throws Exception {
        boolean retVal = false;
        
        if (jobTypeCode != null && 
        		(jobTypeCode.trim().equals("12") || jobTypeCode.trim().equals("11") 
        			|| jobTypeCode.trim().equals("4") || jobTypeCode.trim().equals("18")
        			|| jobTypeCode.trim().equals("25")|| jobTypeCode.trim().equals("26")
        			|| jobTypeCode.trim().equals("27")|| jobTypeCode.trim().equals("31")
        			|| jobTypeCode.trim().equals("33")|| jobTypeCode.trim().equals("35")
        			|| jobTypeCode.trim().equals("39")))
           retVal = true;
        
        return retVal;
     }
    
    /**
     * Sends one type-2 notification with no info map to the same jobs queue that job dispatch
     * uses. perform calls it once, on the first pass, on every server type.
     */
    private static void sendCleanUpMessage() throws Exception {
        ejbLogger.log(Level.FINE,"====== send a clean up message");

        // Send message to process clean up in a job
        NotificationMessageObj obj = new NotificationMessageObj();
        obj.setNotificationTypeCode(2);
        obj.setCreationTimeStamp((new Date()).getTime());
        obj.setErrorString("No error");
        obj.setMsgInfoHashMap(null);
        JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMJobs", obj);
        
        ejbLogger.log(Level.FINE,"====== done send a clean up message");
    } //end sendCleanUpMessage

    /**
     * Creates the scheduled cleanup job when the AutoCleanupInd server property is "1" and
     * getCleanupJob finds none, so repeated calls do not add a second job through this path. All
     * errors are swallowed, leaving no job and no log entry.
     */
    private static void checkAndSetCleanupJob(Bsession bSession,  
    		                                  AdminFacade adminFacade, 
    		                                  JobsFacade jobsFacade) {
       
    	ejbLogger.log(Level.FINE,"start Cleanup........"); 
        BserverProperty autoCleanupProp = null;
        String autoCleanupInd = "0";	
        Bjob cleanupJob = null;
        Long autoCleanupInterval = null;
        Long autoCleanupSeedTime = null;
        BserverProperty autoCleanupIntervalProp = null;
        BserverProperty autoCleanupSeedTimeProp = null;

        try {         
      				   
          // perform passes a null session when its own login failed; in that case a fresh system
          // login is made here.
          if (bSession == null)
        	  bSession = EPIMUtility.loginAsSystem();
        
          // check if auto cleanup is ON ?
          autoCleanupProp = adminFacade.getServerProperty("AutoCleanupInd", bSession);                    
          if (autoCleanupProp != null) {
             if (autoCleanupProp.getPropertyValue() != null &&
                 autoCleanupProp.getPropertyValue().equals("1")) {
                autoCleanupInd = autoCleanupProp.getPropertyValue();
             } //end if
          } //end if

          // if auto-cleanup job is ON, check if job is exists
          if (autoCleanupInd.equals("1")) {
             // to ensure only one clean up job available
             cleanupJob = jobsFacade.getCleanupJob(bSession);
             if (cleanupJob == null) {
            	ejbLogger.log(Level.FINE,"before cleanupJob ......");    		                         
                cleanupJob = new Bjob();
                // Defaults used when the properties are missing or do not parse: interval 24, and
                // a seed time of now in milliseconds.
                autoCleanupInterval = new Long(24); 
                autoCleanupSeedTime = System.currentTimeMillis();
                   
                autoCleanupIntervalProp = adminFacade.getServerProperty("AutoCleanupInterval", bSession);
                if (autoCleanupIntervalProp != null && autoCleanupIntervalProp.getPropertyValue() != null) {
                   try {
                	   autoCleanupInterval = new Long(autoCleanupIntervalProp.getPropertyValue());                     
                   }
                   catch (Exception nfe) {                                     
                   }                  
                } //end if

                autoCleanupSeedTimeProp = adminFacade.getServerProperty("AutoCleanupSeedtime", bSession);
                if (autoCleanupSeedTimeProp != null && autoCleanupSeedTimeProp.getPropertyValue() != null) {
                   try {
                	   autoCleanupSeedTime = Long.parseLong(autoCleanupSeedTimeProp.getPropertyValue());
                   }
                   catch (Exception nfe) {                                     
                   }
                  
                } //end if

                cleanupJob.setAutoInterval(autoCleanupInterval);
                cleanupJob.setAutoSeedTime(new Timestamp(autoCleanupSeedTime));
               
                // If the seed lies within the last 30 seconds, the job is due at the seed itself.
                // Otherwise DateUtility.getNextTime derives the next run from the seed and the
                // interval. With the default seed of now, the first branch applies unless more
                // than 30 seconds have passed since it was taken. A seed from an earlier day takes
                // the second branch.
                if (autoCleanupSeedTime <= System.currentTimeMillis() &&
                    autoCleanupSeedTime + 30000 >= System.currentTimeMillis()) { 
                   cleanupJob.setNextExecutionTime(new Timestamp(autoCleanupSeedTime));                                  
                } //end if
                else {
                   cleanupJob.setNextExecutionTime(DateUtility.getNextTime(
                                  new Timestamp(autoCleanupSeedTime), new Long(autoCleanupInterval)));
                } //end else                
                cleanupJob.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_CLEANUP));
                cleanupJob.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));                      
                cleanupJob.setAutoExecuteInd(new Long(1));                                     
                // Uses the raw configured context URL, not the case-folded serverAppId. The
                // case-insensitive match in sendJobToJMS still assigns the job to this server.
                cleanupJob.setAppserverJndi(EnvironmentManager.getInstance().getConfig("jboss.context.url"));
                ejbLogger.log(Level.FINE,"before store job Cleanup........"); 
                jobsFacade.storeJob(cleanupJob, bSession);
                ejbLogger.log(Level.FINE,"after store job Cleanup........"); 

             } //end if
          } //end if
       }
       catch (Exception error){
       }
    } //end checkAndSetCleanupJob
    
    /**
     * Reads the promote job's additional XML as item data and scans the children of each top-level
     * element for repoPromoteStagingRepoId and repoPromotePRODRepoId; if a name repeats, the last
     * value wins. Both ids are added to the synchronous map with the promote type code unless
     * already present. Example: source 2102 and target 2101 add two entries. A non-numeric source
     * throws before the target is read, so neither id is added.
     */
    private static void setHashForRepoPromoteJob(String additionalXmlData, 
    		                                 HashMap <Long, String> repoSynchronousBlockingJobsHash) {
    
      try { 
      	 String srcRepoId = "";
      	 String targetRepoId = "";

         BmasterRepositoryItem item = new BmasterRepositoryItem();
         ItemData itemData = null;
         
         // Null or empty XML leaves both ids empty, so nothing is claimed.
         if (additionalXmlData != null && additionalXmlData.length() > 0) {
      	    item.setAttrData(additionalXmlData);
            itemData = new ItemData(item);
            Document currentDoc = itemData.getDoc();
      
            List<?> currentChildren = currentDoc.getContent();
            Iterator<?> i = currentChildren.iterator();
            List<?> currentAttrs = null;
            Content currentElement = null;
            Element attr = null;
            Element elem = null;
            Iterator<?> i2 = null;
             
            while (i.hasNext()) {
               currentElement = (Content) i.next();
               if (currentElement instanceof Element) {
            	  elem = (Element) currentElement;
                  currentAttrs = elem.getChildren();
                  i2 = currentAttrs.iterator();
                  while (i2.hasNext()) {
                     attr = (Element) i2.next();
                     if (attr.getName().equals("repoPromoteStagingRepoId")) { 
                         srcRepoId = attr.getValue();
                     } 
                     else if (attr.getName().equals("repoPromotePRODRepoId")) { 
                         targetRepoId = attr.getValue();
                     }
                  } //end while
                 
               } //end if           
         	} //end while
         } //end if
          
          try {
             Long repoId = null;
              		 
         	 if (srcRepoId != null && !srcRepoId.equals("")) {
                 repoId = new Long(srcRepoId);
                 if (!repoSynchronousBlockingJobsHash.containsKey(repoId)) {
                    repoSynchronousBlockingJobsHash.put(repoId,String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE));
                 } //end if
             	
             } //end srcRepoId
             if (targetRepoId != null && !targetRepoId.equals("")) {
                 repoId = new Long(targetRepoId);
            	 if (!repoSynchronousBlockingJobsHash.containsKey(repoId)) {
                    repoSynchronousBlockingJobsHash.put(repoId,String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE));
                 } //end if
             }
          }   //end try
          catch (Exception ex) {
             ex.printStackTrace();    	  
          } //end catch
          
      }
      catch (Exception ex) {
    	ex.printStackTrace();
      } //end catch 
    } //setHashForRepoPromoteJob(String additionalXmlData);    

    /**
     * Collects the _PENDING_REQUEST_REPO_LIST value from the children of top-level elements and
     * claims each comma-separated id in the synchronous map. Tokens are not trimmed, so "2102,
     * 2101" claims 2102 and then fails on " 2101". Ids parsed before a bad token stay claimed.
     */
    private static void setHashForPendingRequestRunJob(String additionalXmlData, 
               HashMap <Long, String> repoSynchronousBlockingJobsHash) {
   
        try { 
       	   //expected xml data
       	   //<R51><_PENDING_REQUEST_REPO_LIST>2102,2101</_PENDING_REQUEST_REPO_LIST></R51>
           String repoStr = "";

           BmasterRepositoryItem item = new BmasterRepositoryItem();
           ItemData itemData = null;
         
           if (additionalXmlData != null && additionalXmlData.length() > 0) {
               item.setAttrData(additionalXmlData);
               itemData = new ItemData(item);
               Document currentDoc = itemData.getDoc();
      
               List<?> currentChildren = currentDoc.getContent();
               Iterator<?> i = currentChildren.iterator();
               List<?> currentAttrs = null;
               Content currentElement = null;
               Element attr = null;
               Element elem = null;
               Iterator<?> i2 = null;
             
               while (i.hasNext()) {
            	   currentElement = (Content) i.next();
            	   if (currentElement instanceof Element) {
            		   elem = (Element) currentElement;
            		   currentAttrs = elem.getChildren();
            		   i2 = currentAttrs.iterator();
            		   while (i2.hasNext()) {
            			   attr = (Element) i2.next();
            			   if (attr.getName().equals("_PENDING_REQUEST_REPO_LIST")) {
            				   repoStr = attr.getValue();
            			   } //end if
            		  } //end while
                 
                  } //end if           
               } //end while
           } //end if          
          
           try {
        	   String aRepoId = null;
               Long repoId = null; 
              		 
         	   if (repoStr != null && !repoStr.equals("")) {
         		  //possible more than one repository in repoList
         		  StringTokenizer st = new StringTokenizer(repoStr, ",");
         		  while (st.hasMoreTokens()) {
         			 aRepoId = st.nextToken();
         		 
                     repoId = new Long(aRepoId);
                     if (!repoSynchronousBlockingJobsHash.containsKey(repoId))
                        repoSynchronousBlockingJobsHash.put(repoId,String.valueOf(EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN));                         
         		  } //end while
             	} //end if
          }   //end try
          catch (Exception ex) {
             ex.printStackTrace();    	  
          } //end catch
          
      }
      catch (Exception ex) {
    	ex.printStackTrace();
      } //end catch 
    } //setHashForPendingRequestRunJob(String additionalXmlData);

    /**
     * Synchronized on the class like perform, so a slave cannot be added in the middle of a
     * dispatch pass. Names are compared ignoring case before adding, because the set itself
     * compares exactly. A null set is created on first use.
     */
    synchronized static public void addToSlaveList(String slaveServerJNDI) {
    	try {
    		if (jobControllerSlaveList != null) {
    			//avoid duplicate, if any
                Iterator<String> iterator = jobControllerSlaveList.iterator();
                String curSlaveServerJNDI = "";
                boolean found = false;
                while (iterator.hasNext()) {
                    curSlaveServerJNDI = iterator.next();
                    if (curSlaveServerJNDI.equalsIgnoreCase(slaveServerJNDI)) {
                    	found = true;
                    	break;
                    } //end if
             	} //end while
                
                if (!found)
                    jobControllerSlaveList.add(slaveServerJNDI);
    		} //end if
    		else {
    			jobControllerSlaveList = new LinkedHashSet<String>();
    	        jobControllerSlaveList.add(slaveServerJNDI);
    		} //end else
    		ejbLogger.info(" jobControllerSlaveList size = " + jobControllerSlaveList.size());
    	} //end try
    	catch (Exception ex) {
    	  ex.printStackTrace()	;
    	} //end try
    } //end addToSlaveList

    /**
     * Reads the controller type and master name, and records this server in the server property
     * JBOSS_<serverAppId> with a type label and the master name as value. It then loads the slave
     * list, registers a slave with the master, and rebuilds the exclusive-run type map. Any error
     * after login is logged, and the system session is logged out in finally.
     */
    synchronized static private void loadJobContollerInfo() {
       ejbLogger.log(Level.INFO,"begin ");

       jobControllerType = EPIMUtility.getJobContollerType();
       jobControlleMasterServerJndi = EPIMUtility.getMasterServer();
       // The master name is case-folded the same way as serverAppId; a null or empty name is kept
       // as it is.
       if (jobControlleMasterServerJndi != null && jobControlleMasterServerJndi.length() > 0)
    	   jobControlleMasterServerJndi = EPIMConstants.IS_LINUX_INSTALL?jobControlleMasterServerJndi.toLowerCase():jobControlleMasterServerJndi.toUpperCase();
               
       // get the session
       AdminFacade adminFacade = AdminFacade.getNewInstance();
       Bsession bSession = null;
       try {
            bSession = EPIMUtility.loginAsSystem();
            
           //store jbossServer to database
           String propertyKey = "JBOSS_" + serverAppId;
           BserverProperty serverProp = adminFacade.getServerProperty(propertyKey, bSession);
           // A missing property is created on first start and then stored; an existing one is
           // updated in place.
           if (serverProp == null) {
        	   serverProp = new BserverProperty();
        	   serverProp.setPropertyKey(propertyKey);
           } //end if
           // Any type other than 0 or 1 is labelled a slave in the stored property.
           switch (jobControllerType) {
           case 0: //independent
               serverProp.setPropertyType("JBoss_Independent");
        	   break;
           case 1: //master
               serverProp.setPropertyType("JBoss_Master");
        	   break;
           case 2: //slave
               serverProp.setPropertyType("JBoss_Slave");
               break;
    	   default:
               serverProp.setPropertyType("JBoss_Slave");
    	   } //end switch  	   
           serverProp.setPropertyValue(jobControlleMasterServerJndi);
           adminFacade.storeServerProperty(serverProp, bSession);
            
           // Replaces the whole slave set, including any names added earlier through
           // addToSlaveList.
           jobControllerSlaveList = EPIMUtility.getJobContollerSlaveList(bSession);
           if (jobControllerType == 2) { //slave
             //register this server, 
             isSlaveServerRegistered = registerSlaveViaHttp(serverAppId, bSession);
           }

           sysJobsRunSingleJobModeEnabled = true;
           
           // Defaults to true; only "false" in any case disables the mode. Both branches assign a
           // new map, so promote or validation entries added by refreshExclusiveRunJobsMap are
           // lost until its next call. An error earlier in this method leaves the map as it was
           // before.
           String sysJobsRunSingleJobModeStr = envMgr.getConfig("job.controller.sysJobs.runSingleJobMode.withTopPriority.enabled", "true");
           if (sysJobsRunSingleJobModeStr != null && sysJobsRunSingleJobModeStr.equalsIgnoreCase("false")) {
        	   sysJobsRunSingleJobModeEnabled = false;
        	   sysJobsRunSingleJobModeJobTypeCodeMap = new HashMap<String, String>();
           }
           else {
               sysJobsRunSingleJobModeJobTypeCodeMap = new HashMap<String, String>();
              
               sysJobsRunSingleJobModeJobTypeCodeMap.put(String.valueOf(EPIMConstants.JOB_TYPE_CODE_SNAPSHOT), "JOB_TYPE_CODE_SNAPSHOT");
          	   
               sysJobsRunSingleJobModeJobTypeCodeMap.put(String.valueOf(EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN), "JOB_TYPE_CODE_MIGRATION_IN");
          	   
               sysJobsRunSingleJobModeJobTypeCodeMap.put(String.valueOf(EPIMConstants.JOB_TYPE_CODE_CLEANUP), "JOB_TYPE_CODE_CLEANUP");

               sysJobsRunSingleJobModeJobTypeCodeMap.put(String.valueOf(EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS), "JOB_TYPE_CODE_MIGRATION_IN_USERS");
          	   
           } //end else //end
       }
       catch (Exception error){
           ejbLogger.log(Level.SEVERE, "Error loading repositories to Data Cache: " + error.getMessage());
       }
       finally {
           try {
               if (bSession != null)
                   SecurityFacade.getNewInstance().logout(bSession);
           }
           catch (Exception closee) { }
       } //end finally
       ejbLogger.log(Level.INFO, "end ");
    } //end loadJobContollerInfo

    // 0: runs alone on its repository, 1: excludes other level 0/1 jobs on the repository, 2: only waits for level 0 jobs
    private static int getJobBlockingLevel(Bjob job) {
       // Starts at 1, and 1 is what is returned for a null job, a null or non-numeric type code,
       // and any type not listed below.
       int blockingLevel = 1;	
       int jobTypeCode = 0;
       
       if (job == null || job.getJobTypeCode() == null)
    	   return blockingLevel;
       
       try {
    	   jobTypeCode = Integer.parseInt(job.getJobTypeCode());
       }
       catch (NumberFormatException ne) {
    	   return blockingLevel;
       }

       switch (jobTypeCode) {
          case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
          case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
          case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL:
          case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL:
          case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL:
          case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL:
          case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL:
          case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API:
          case EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX:
          case EPIMConstants.JOB_TYPE_CODE_DROP_INDEX:
          case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
          case EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC:
          case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
          case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
          case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
          case EPIMConstants.JOB_TYPE_CODE_MEDIA_BATCH:
          case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
          case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN:
          case EPIMConstants.JOB_TYPE_CODE_LINK_BATCH:
          case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL:
          case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:
          case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL:
          case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL:
          case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL:
          case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
          case EPIMConstants.JOB_TYPE_CODE_COPY_DATA:
          case EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT:
          case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
          case EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE:
              // This group is level 1, or level 2 when jobConcurrencySetting is 3, which lets it
              // share a repository with other jobs.
              blockingLevel = 1;
              if (jobConcurrencySetting == 3) {
                 blockingLevel = 2;
              }
        	  break;
          case EPIMConstants.JOB_TYPE_CODE_SYNC_OUT:
          case EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT:
          case EPIMConstants.JOB_TYPE_CODE_EXPORT:
          case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
          case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
          case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
          case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
        	  // This group starts at level 2, and only an independent server (type 0) looks
        	  // further. Setting 0 lowers it to 1, while the branches for settings 1, 2 and 3 all
        	  // set 2. So a publish job at setting 2 stays at 2, and at setting 0 it becomes 1.
        	  // Masters and slaves keep 2.
        	  blockingLevel = 2;
              if (jobControllerType == 0) {
            	  try {
	            	 if (jobConcurrencySetting == 0) 
	            	    blockingLevel = 1;	  
	            	 else if (jobConcurrencySetting == 1 && (jobTypeCodePublish(job.getJobTypeCode()) || jobTypeCodeDataExport(job.getJobTypeCode())))
	 	            	    blockingLevel = 2;	  
	 	         	 else if (jobConcurrencySetting == 2 && jobTypeCodePublish(job.getJobTypeCode()))
	 	         		    blockingLevel = 2;	  
	            	 else if (jobConcurrencySetting == 3)
	            		    blockingLevel = 2;	
                  }
            	  catch (Exception ex) {}
              } //end if
             
              break;
          case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN:
          case EPIMConstants.JOB_TYPE_CODE_CLEANUP:
          case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT:
          case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS:
        	  // These types always claim their repository alone, at level 0.
        	  blockingLevel = 0;
              break;
          case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:
        	  // Promote is level 0 only while its type code is in the exclusive-run map, which
        	  // refreshExclusiveRunJobsMap controls. Otherwise it behaves like the level-1 group
        	  // and becomes 2 under setting 3.
        	  blockingLevel = 0;
        	  if (sysJobsRunSingleJobModeJobTypeCodeMap.get(String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE)) == null) {
        	      blockingLevel = 1;
                  if (jobConcurrencySetting == 3) {
                     blockingLevel = 2;
                  }
        	  }
              break;
          case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
        	  // Custom jobs take their level from their own XML data or from configuration.
        	  blockingLevel = getCustomJobBlockingLevel(job);
            break;
        default:
      }  //end switch

      return blockingLevel;
    } //end getJobBlockingLevel

    private static int getCustomJobBlockingLevel(Bjob job) {
       // Default 1, or 2 under setting 3. The job's CUSTOM_JOB_BLOCKING_LEVEL wins when it parses;
       // otherwise the config key custom.job.<subtype>.blocking.level is used. That key's own
       // default "1" means that setting 3 with no job level and no config still yields 1. A null
       // subtype builds the key custom.job.null.blocking.level.
       int blockingLevel = 1;	

       if (jobConcurrencySetting == 3) {
    	   blockingLevel = 2;	
       }
       
	   try {
           String customJobSubType = null;
           String blockingLevelTypeStr = null;

           // Any failure converting or reading the XML, including a non-string value in the data
           // hash, leaves the default level.
           JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
           HashMap<?, ?> dataHash = null;
           if (jobXmlObj != null) {
               dataHash = jobXmlObj.getDataHash();
               if (dataHash != null) {
                  customJobSubType = (String)dataHash.get("CUSTOM_JOB_SUBTYPE");
                  blockingLevelTypeStr = (String)dataHash.get("CUSTOM_JOB_BLOCKING_LEVEL");  
               } //end if
           } //end if

           String blockingLevelTypeStr2 = envMgr.getConfig("custom.job."+customJobSubType+".blocking.level", "1");
           if (blockingLevelTypeStr != null) {
               try {
            	   // There is no range check: a value such as 5 is accepted, and sendJobToJMS
            	   // treats any level other than 0 or 1 like level 2.
            	   blockingLevel =  Integer.parseInt(blockingLevelTypeStr);
               }
               catch (Exception df) {
            	   try {
                       blockingLevel =  Integer.parseInt(blockingLevelTypeStr2);
            	   }
            	   catch (Exception df2) {
            	   }
               }
           } //end if
           else {
	           try {
	        	   blockingLevel = Integer.parseInt(blockingLevelTypeStr2);
	           } 
	           catch (Exception df2) {
	           }
           } //end else
	   }
       catch (Exception ex) {
    	  //do nothing			   
       } //end catch
       return blockingLevel;
    } //end getCustomJobBlockingLevel
    
    /**
     * Returns true to hold the job back this pass. Each dependent entry has a job id and a control
     * code, default 3. A dependent counts as finished when its status is done, cancelled, error or
     * error-out, or when its abort indicator is 1. Any unfinished dependent holds the job,
     * whatever the code, and the first dependent that holds the job ends the check.
     */
    private static boolean checkDependentJobs(
               Bjob job, String dependentJobStr, Bsession bsession, AdminFacade adminFacade, JobsFacade jobsFacade) {

       boolean waitFlag = false;
       
       if (dependentJobStr != null && !dependentJobStr.equals("")) {
             List<?> dependentJobArrayList = null;
             int size = 0;
             try {
               //get dependent job list
          	   DependentJobList dependentJobList = new DependentJobList(dependentJobStr); 
               
          	   if (dependentJobList != null && dependentJobList.getDependentJobs() != null) {
          		   dependentJobArrayList = dependentJobList.getDependentJobs();
          	   }
          	   else
          		 return waitFlag;
          	   
               if (dependentJobArrayList != null && dependentJobArrayList.size() > 0) {
                   size = dependentJobArrayList.size();
                   ejbLogger.log(Level.INFO,"dependentJobArrayList size = " + size);

        		   DependentJob dJob = null; 
        		   Long jobId = null;
                   long ctrlCode = 3L;  //use the default to wait for the job compete
         		  
                   Bjob tmpJob = null;
                   Long jobStatus = null;
                   
                 
                   // Dependents are checked in list order. An exception while checking one is
                   // printed, and that dependent then does not hold the job. A control code
                   // outside 0 to 3 is not checked at all.
                   for (int i=0; i < size; i++) {
                	   dJob = (DependentJob)dependentJobArrayList.get(i);
                	   if (dJob != null) {
                		   jobId = dJob.getJobId();
                		   ctrlCode = 3L; 
                		   if (dJob.getCtrlCode() != null) {
                		      ctrlCode = dJob.getCtrlCode();
                		   }

                		   try {
                	         tmpJob = jobsFacade.getJob(jobId, bsession);
                	         jobStatus = tmpJob.getStatus(); 

                          	 // Code 3 only waits for the dependent to finish, however it ended.
                          	 if (ctrlCode == 3L) {
                          		if (jobStatus == null || 
                          		    (jobStatus.intValue() != EPIMConstants.JOB_STATUS_DONE &&
                          			 jobStatus.intValue() != EPIMConstants.JOB_STATUS_CANCEL &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR_OUT &&
                                    (tmpJob.getBjobAbort() == null ||
          		                     tmpJob.getBjobAbort().getAbortInd().intValue() != 1))) {   
                          		  waitFlag = true;
                                   ejbLogger.log(Level.INFO," -- waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                          		  return waitFlag;
                          		} //end if
                          		else {
                          		   waitFlag = false;
                                   ejbLogger.log(Level.INFO," - waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                          		} //end else
                          	 } //end if
                          	 else if (ctrlCode == 2L) {
                          		// Code 2 also fails this job when the dependent ended in error.
                          		// The status is set to error, the next execution is cleared and
                          		// the job is stored, and true is returned so it is not dispatched.
                          		if (jobStatus == null || 
                                 (jobStatus.intValue() != EPIMConstants.JOB_STATUS_DONE &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_CANCEL &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR_OUT &&
                                    (tmpJob.getBjobAbort() == null ||
          		                     tmpJob.getBjobAbort().getAbortInd().intValue() != 1)) ) {   
                                   waitFlag = true;
                                   ejbLogger.log(Level.FINE," -- waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                           		  return waitFlag;
                          		} //end if
                          		else {
                                   waitFlag = false;
	                                 if (jobStatus.intValue() == EPIMConstants.JOB_STATUS_ERROR || jobStatus.intValue() == EPIMConstants.JOB_STATUS_ERROR_OUT) {
	                                    job.setStatus(new Long(EPIMConstants.JOB_STATUS_ERROR));
                                        job.setNextExecutionTime(null);
                                        jobsFacade.storeJob(job, bsession);
                			    	    waitFlag = true;
                                        return waitFlag;
	                                 } //end if
                          		} //end else
                                 ejbLogger.log(Level.FINE," - waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                          	 } //end else if
                          	 else if (ctrlCode == 1L) {
                          		// Code 1 cancels this job through setJobStatusToCancelled when the
                          		// dependent was aborted, and holds it.
                          		if (jobStatus == null || 
                                 (jobStatus.intValue() != EPIMConstants.JOB_STATUS_DONE &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_CANCEL &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR_OUT &&
                                    (tmpJob.getBjobAbort() == null ||
          		                     tmpJob.getBjobAbort().getAbortInd().intValue() != 1)) ) {   
                                   waitFlag = true;
                                   ejbLogger.log(Level.FINE," -- waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                           		  return waitFlag;
                          		} //end if
                          		else {
                                   waitFlag = false;
	                                 if (tmpJob.getBjobAbort() != null && tmpJob.getBjobAbort().getAbortInd().intValue() == 1) {
  	                                    	jobsFacade.setJobStatusToCancelled(job, bsession);
                			    	    waitFlag = true;
                                        ejbLogger.log(Level.FINE," - waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                                        return waitFlag;
	                                 } //end if
                          		} //end else
                                 ejbLogger.log(Level.FINE," - waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                          	 } //end else
                          	 else if (ctrlCode == 0L) {
                          		// Code 0 combines both: a dependent in error marks this job as
                          		// error, an aborted dependent cancels it, and a done dependent
                          		// lets it proceed.
                          		if (jobStatus == null || 
                                 (jobStatus.intValue() != EPIMConstants.JOB_STATUS_DONE &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_CANCEL &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR &&
                                  jobStatus.intValue() != EPIMConstants.JOB_STATUS_ERROR_OUT &&
                                    (tmpJob.getBjobAbort() == null ||
          		                     tmpJob.getBjobAbort().getAbortInd().intValue() != 1)) ) {   
                                   waitFlag = true;
                                   ejbLogger.log(Level.FINE," -- waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                           		  return waitFlag;
                          		} //end if
                          		else {
                          		   if (jobStatus.intValue() == EPIMConstants.JOB_STATUS_DONE) {
                          			  waitFlag = false;
                          		   } //end if
                          		   else {
  	                                 if (jobStatus.intValue() == EPIMConstants.JOB_STATUS_ERROR || jobStatus.intValue() == EPIMConstants.JOB_STATUS_ERROR_OUT) {
  	                                    job.setStatus(new Long(EPIMConstants.JOB_STATUS_ERROR));
                                          job.setNextExecutionTime(null);
                                          jobsFacade.storeJob(job, bsession);
                          			    	  waitFlag = true;
                                          return waitFlag;
  	                                 } //end if	
  	                                 else if (tmpJob.getBjobAbort() != null && tmpJob.getBjobAbort().getAbortInd().intValue() == 1) {
  	                                    jobsFacade.setJobStatusToCancelled(job, bsession);
                			    	    waitFlag = true;
                                        ejbLogger.log(Level.FINE," - waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                                        return waitFlag;
	                                 } //end if	
                          		   } //end else
                          		} //end else
                          		
                                 ejbLogger.log(Level.FINE," - waitFlag = " + waitFlag + " job.getJobId() = " + job.getJobId() + " dependentJobStr = " + dependentJobStr);
                          	 } //end if	
                		   }  //end try
                		   catch (Exception ex) {
                               ex.printStackTrace();                			  
                		   } //end catch
                	   } //end if
                   } //end for
               }  //end if
             }
             catch (Exception ex) {
               ex.printStackTrace();
             } //end catch
       } //end if
       else {
    	   waitFlag = false;
       }
       
       return waitFlag;
    } //end checkDependentJobs

    /**
     * Posts a registerSlaveServer request, with this server's context URL and a millisecond
     * timestamp, to the custom request page under webservices.baseUrl, using the session id and
     * user id of bsession. Returns true only when the call reports success and the JSON reply has
     * status OK in any case. An empty reply, "{}", another status or any exception gives false,
     * and the caller retries on the next perform.
     */
    private static boolean registerSlaveViaHttp(String slaveAppContextUrl, Bsession bsession){

        try {
       	    String baseUrl = envMgr.getConfig("webservices.baseUrl");
       	    String epimCustomUrl = baseUrl + "custom/ProcessCustReqs.jsp";
           // A null session throws here and ends in the catch with false, so a slave whose login
           // failed simply tries again later.
           String epimSessionId = String.valueOf(bsession.getSessionId());
           String userId = String.valueOf(bsession.getBuser().getUserId());
      	    long startTime = System.currentTimeMillis();
      	    String custAction = "registerSlaveServer";
      	 
            HashMap<String, String> postParamMap = new HashMap<String, String>();
            postParamMap.put("custAction", custAction);
            postParamMap.put("slaveAppContextUrl", slaveAppContextUrl);
            postParamMap.put("tStamp", String.valueOf(startTime));
      	    StringBuffer retStringBuf = new StringBuffer();
      	    boolean retFlag = JobsFacade.getInstance().doPostCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap, retStringBuf);
      	    String retString = retStringBuf.toString();
        	        	    
        	ejbLogger.info("slaveAppContextUrl = " + slaveAppContextUrl + " Ptime = " + (System.currentTimeMillis() - startTime) + " retString = " + retString);
        	        	        	    
            if (!retFlag) 
            	return false;
        
            if (retString == null || retString.equals("") || retString.equals("{}"))
               return false;
        
            // A reply that is not valid JSON throws and is caught as a failure; a missing msg is
            // logged as empty.
            JSONObject retJsonObj = new JSONObject(retString);
            String status = "";
            if (retJsonObj.has("status")) {
          	    status = retJsonObj.getString("status");
            }
        
            if (status.equalsIgnoreCase("OK"))
                return true;
        
            String msg = "";
            if (retJsonObj.has("msg")) {
          	    msg = retJsonObj.getString("msg");
            }
            ejbLogger.severe(" getActiveSlavesViaHttp is failed. slaveAppContextUrl: " + slaveAppContextUrl + " msg is " + msg);
        
            return false;
        } //end try
        catch (Exception ex) {
       	    ejbLogger.severe(ex);
       	    return false;
        } //end catch
     } //end registerSlaveViaHttp
    
   /**
    * Applies the same filters as the first loop of sendJobToJMS: finished, aborted and running
    * jobs are skipped, and waiting jobs count only if assigned to this server. Of those, it keeps
    * exclusive-run types in list order. The result is an empty list, never null, for a null or
    * empty input.
    */
   private static ArrayList<Bjob> getQueuedTopSysJobList(List<Bjob> jobList) {
	   ArrayList<Bjob> queuedTopSysJobList = new ArrayList<Bjob>();	   
	   
       if (jobList != null && jobList.size() > 0) {
    	  Iterator<Bjob> iter = jobList.iterator();
    	  Bjob job = null;
          while (iter.hasNext()) { 
        	  job = iter.next();
        
              ejbLogger.info("\tJob id: " + job.getJobId() + " type:" + job.getJobTypeCode() + 
        			           " Next Execution Time:" + job.getNextExecutionTime() + 
        			           " Batch Ind:" + job.getBatchInd() + 
        			           " status:" + job.getStatus());

               if (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_DONE) {
                   continue;
               }
 
               // Unlike the other abort checks, this one guards against a null indicator before
               // reading it.
               if (job.getBjobAbort() != null && job.getBjobAbort().getAbortInd() != null && job.getBjobAbort().getAbortInd().intValue() == 1) {
                 if (job.getAppserverJndi() == null) 
                     ejbLogger.info("This job is canceled by user::: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi is null. ");
                 else
                     ejbLogger.info("This job is canceled by user::: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi = " + job.getAppserverJndi());
                 continue;
              } //end canceled job
 		
              if (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_PROCESSING || job.getStatus().intValue() == EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue()
            		      || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_BATCH_INIT || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_BATCH_FINALIZE) {
            	
                  ejbLogger.info("\t -- Job is Processing job.getStatus() = " + job.getStatus() + " job id: " + job.getJobId() + " jobTypeCode: "+job.getJobTypeCode());
              } //end if
              else {
                 //if not processing, add to a list if job is to be processed by this JBoss
                  if ((job.getAppserverJndi() != null) && (job.getAppserverJndi().equalsIgnoreCase(serverAppId))) {
                      ejbLogger.info("\tAdd Job to New Job List for serverAppId = " + serverAppId + " job.getStatus().intValue() =" +  job.getStatus().intValue() + "  job Id = " + job.getJobId() + " JobType = " + job.getJobTypeCode());
                      if (isExclusiveRunJobType(job.getJobTypeCode())) {
                         queuedTopSysJobList.add(job);
                      }
                  } //end if
              } //end else
          } //end while

          ejbLogger.info("\t queuedTopSysJobList size = " + queuedTopSysJobList.size());       
          
       } //end if
       
       return queuedTopSysJobList;
   } //end getQueuedTopSysJobList
   
   /**
    * Public so that other code can ask whether a type currently runs exclusively. It returns false
    * while the mode is off, even if the map still has entries.
    */
   public static boolean isExclusiveRunJobType(String jobTypeCode) {
	   if (sysJobsRunSingleJobModeEnabled && sysJobsRunSingleJobModeJobTypeCodeMap.get(jobTypeCode) != null) {
       	  return true;
	   }
       else {
    	  return false;
       }
   } //end isExclusiveRunJobType
    
   /**
    * Called only when an exclusive job blocks the pass. It indexes the job list by id, then for
    * each running history row with a matching job repeats the first-loop work: skip done and
    * aborted jobs, claim repositories by blocking level, and on a non-master send batch status
    * checks. The parameter order puts synchronous before complete, and both calls pass them in
    * that order. Any exception is swallowed.
    */
   private static void handleRunningJob(boolean isMasterController, List<Bjob> jobList,
                  PagedArrayList<JobHistoryObject> runningJobList, HashMap <Long, String> repoSynchronousBlockingJobsHash,
                  HashMap <Long, String> repoCompleteBlockingJobsHash, HashMap <Long, String> repoConcurrentJobsHash)  {

	   try {
	       JobHistoryObject jobHistoryObject = null;
	       HashMap<Long, Bjob> jobMap = new HashMap<Long, Bjob>();
	       Iterator<Bjob> jobIter = jobList.iterator();
	       Bjob job = null;
	       while (jobIter.hasNext()) {
	         job = jobIter.next();
	         jobMap.put(job.getJobId(), job);
	       } //end while
		   
           //fill hash for running jobs
           Iterator <JobHistoryObject> iter = runningJobList.iterator();
           while (iter.hasNext()) {  
        	  jobHistoryObject = iter.next();
        
        	  // History rows whose job is not in this pass's job list are skipped, because status
        	  // and repository are read from the Bjob.
        	  job = jobMap.get(jobHistoryObject.getJobId());
        	  if (job == null)
        		  continue;
        	
              ejbLogger.log(Level.INFO,"\tJob id: " + job.getJobId() + " type:" + jobHistoryObject.getJobTypeCode() + " Next Execution Time:" + job.getNextExecutionTime() + " Batch Ind:" + job.getBatchInd()+" status:"+job.getStatus());

              if (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_DONE) {
                  continue;
              } //end if
             //check if this job is canceled
             if (job.getBjobAbort() != null && job.getBjobAbort().getAbortInd().intValue() == 1) {
                if (job.getAppserverJndi() == null)
                   ejbLogger.info("This job is canceled by user:::: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi is null. ");
                else
                   ejbLogger.info("This job is canceled by user:::: job Id = " + job.getJobId() + " JobTypeCode = " + job.getJobTypeCode() +" AppserverJndi = " + job.getAppserverJndi());
                continue;
             } //end canceled job
       		
             if (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_PROCESSING || job.getStatus().intValue() == EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue()
      	             || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_BATCH_INIT || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_BATCH_FINALIZE) {

                 ejbLogger.log(Level.INFO,"\t --- Job is Processing job.getStatus() = " + job.getStatus() + " job id: " + job.getJobId() + " jobTypeCode: "+job.getJobTypeCode());

                 int blockingingLevel = getJobBlockingLevel(job);
                 if (job.getBmasterRepository() != null) {
                   ejbLogger.log(Level.INFO,"\t ---- Job is master");

                   //add the repository to the hash matching the job's blocking level
                   Long repoId = job.getBmasterRepository().getMasterRepositoryId();
               
                   if (job.getJobTypeCode() != null && job.getJobTypeCode().equals("38")) {
                      //specifically for promote, read the repo list
                      setHashForRepoPromoteJob(job.getAdditionalXmlData(), repoSynchronousBlockingJobsHash);
                   } 
                   else if (job.getJobTypeCode() != null && job.getJobTypeCode().equals("27")) {
                       //specifically for pending request run, read the repo list
                       setHashForPendingRequestRunJob(job.getAdditionalXmlData(), repoSynchronousBlockingJobsHash);
                   }
                   else if (blockingingLevel == 0) {
                       if (!repoCompleteBlockingJobsHash.containsKey(repoId)) {
                          repoCompleteBlockingJobsHash.put(repoId,job.getJobTypeCode());
                       } //end if
                   } //end if
                   else if  (blockingingLevel == 1) {
                       if (!repoSynchronousBlockingJobsHash.containsKey(repoId)) {
                          repoSynchronousBlockingJobsHash.put(repoId,job.getJobTypeCode());
                       }  //end if
                   } // end if
                   else {
                       if (!repoConcurrentJobsHash.containsKey(repoId)){
                          repoConcurrentJobsHash.put(repoId, job.getJobTypeCode());
                       } //end if
                   } //end else
                 } //end if
            
                 //check batch status
                 if ((!isMasterController) && job.getBatchInd() != null && job.getBatchInd().intValue() == 1 
      			     && (job.getStatus().intValue() == EPIMConstants.JOB_STATUS_PROCESSING || job.getStatus().intValue() == EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue())) {
                     ejbLogger.log(Level.INFO,"\t\tJob is batch and processing Send message to check batch status");
 
                     // Send message to check batch status
                     NotificationMessageObj obj = new NotificationMessageObj();
                     obj.setNotificationTypeCode(12);
                     obj.setCreationTimeStamp((new Date()).getTime());
                     obj.setErrorString("No error");
                     HashMap <String,Long> msgHash = new HashMap<String,Long>();
                     // Set Job Key for Store
                     msgHash.put("JobObjectID",job.getJobId());
                     obj.setMsgInfoHashMap(msgHash);
                     JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMJobs", obj);            	  
                 } //end if
             } //end if
           } //end while
	   }
	   catch (Exception ex) {
        //do nothing	   
	   } //end catch
   } //end handleRunningJob
   
   /**
    * Called on each master or independent pass before exclusive jobs are classified. An indicator
    * of 1 adds the promote or validation type to the exclusive-run map; any other value, including
    * null, removes it. Because getJobBlockingLevel reads the map, the promote entry also switches
    * promote between level 0 and its shared level.
    */
   public static void refreshExclusiveRunJobsMap() {
	 //for promotion
	 Long promoteJobRunExclusiveInd = EPIMConstants.getPromoteJobRunExclusiveInd();
	 if (promoteJobRunExclusiveInd != null && promoteJobRunExclusiveInd.longValue() == 1) {
		if(sysJobsRunSingleJobModeJobTypeCodeMap.get(String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE)) == null) {
		    ejbLogger.info("promoteobRunExclusiveInd is set to 1, so the promote jobs run as sys top job.");
			sysJobsRunSingleJobModeJobTypeCodeMap.put(String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE), "JOB_TYPE_CODE_REPO_PROMOTE");
		}
	 } //end if
	 else {
		if(sysJobsRunSingleJobModeJobTypeCodeMap.get(String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE)) != null) {					
		    ejbLogger.info("validationJobRunExclusiveInd is set to 0");
		    sysJobsRunSingleJobModeJobTypeCodeMap.remove(String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE));
		} //end if		
	 }
	 
	 //for validation
	 Long validationJobRunExclusiveInd = EPIMConstants.getValidationJobRunExclusiveInd();
	 // Validation is also in the level-1 group of getJobBlockingLevel. Adding it here makes it
	 // queue as an exclusive job without changing that level.
	 if (validationJobRunExclusiveInd != null && validationJobRunExclusiveInd.longValue() == 1) {
		if(sysJobsRunSingleJobModeJobTypeCodeMap.get(String.valueOf(EPIMConstants.JOB_TYPE_CODE_VALIDATION)) == null) {
		    ejbLogger.info("validationJobRunExclusiveInd is set to 1, so the validate jobs run as sys top job.");
			sysJobsRunSingleJobModeJobTypeCodeMap.put(String.valueOf(EPIMConstants.JOB_TYPE_CODE_VALIDATION), "JOB_TYPE_CODE_VALIDATION");
		}
	 } //end if
	 else {
		if(sysJobsRunSingleJobModeJobTypeCodeMap.get(String.valueOf(EPIMConstants.JOB_TYPE_CODE_VALIDATION)) != null) {					
		    ejbLogger.info("validationJobRunExclusiveInd is set to 0");
		    sysJobsRunSingleJobModeJobTypeCodeMap.remove(String.valueOf(EPIMConstants.JOB_TYPE_CODE_VALIDATION));
		} //end if		
	 }
   } //end refreshExclusiveRunJobsMap
    
} //end JobController
