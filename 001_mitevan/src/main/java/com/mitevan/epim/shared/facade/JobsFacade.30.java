package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for reading and writing Bjob records. Each method opens its own CustomHibernateSession
 * and ends with closeIfLocal, so a session that was not opened locally stays open for whoever
 * opened it.
 */
public class JobsFacade extends BaseFacade {

	private SessionFactory factory;
 
	/**
	 * Returns null rather than throwing when the query fails, because that exception is only
	 * logged. A CatalogException is raised only when closing the session fails.
	 */
	public Collection<Bjob> getJobInProcessList(Bsession bsession) throws CatalogException  {
		
		List<Bjob> jobList = null;
		Session session = null;
		String strMethodMessage = null;
		CustomHibernateSession chSession = null;
		if (bsession != null) {
			strMethodMessage = "Enter with: session" + bsession.getSessionId(); 
			getLogger().fine(strMethodMessage);
		}
		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
		    SearchCriteria searchCriteria = null;
		    ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("status", ">=", new Long(99));
			searchCriteriaList.add(searchCriteria);
			// The server's jboss.context.url is lowercased on Linux installs and uppercased
			// otherwise before it is compared with stored appserverJndi values.
			searchCriteria = new SearchCriteria("appserverJndi", ">=", (EPIMConstants.IS_LINUX_INSTALL) ? getEnvironmentMgr().getConfig("jboss.context.url").toLowerCase() : getEnvironmentMgr().getConfig("jboss.context.url").toUpperCase());
			searchCriteriaList.add(searchCriteria);
		    ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			jobList = DataAccessHelper.executeQuery(bsession, session, new Bjob(), searchCriteriaList, sortCriteriaList);			
		 } catch (Exception e) {
			 getLogger().severe(e);
		 } finally {
			 try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				 Object [] vargs = {};
				 throw new CatalogException("jobs.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
			}
		 }
		
		 return jobList;

	}
		
	/**
	 * Walks slaveList in the set's iteration order and gives the job to the first slave that is
	 * not in inactiveSlaveMap, has no job in states 99, 100, 101 or 0, and passes
	 * checkActiveSlaveViaHttp. Returns false when no slave qualifies or any query fails. A null or
	 * empty slaveList throws before a session is opened.
	 */
	public boolean setJobToNextFreeSlave(Set<String> slaveList, String masterServerJndi, Bsession bsession, Bjob job, HashMap<String, String> inactiveSlaveMap)  throws CatalogException {
		
		boolean foundFreeSlaveAndSubmitted = false;
	 	String strMethodMessage = null;
	 	boolean isWorkerServerRunning = false;
	 	
		if (bsession != null) {
			strMethodMessage = "Enter with: session" + bsession.getSessionId(); 
			getLogger().fine(strMethodMessage);
		}
		if (slaveList == null || slaveList.size() == 0) {
			 Object [] vargs = {};
			 throw new CatalogException("jobs.facade", "jobs.facade.error.isSlaveJobControllerFree.not.defined", vargs, bsession);
		}
		Session session = null;
		CustomHibernateSession chSession = null;
			
		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
		    SearchCriteria searchCriteria = null;
			ArrayList<Long> jobStatusList = new ArrayList<Long>();
			jobStatusList.add(new Long(99));
			jobStatusList.add(new Long(100));
			jobStatusList.add(new Long(101));
			jobStatusList.add(new Long(0));
			
			// A null inactiveSlaveMap fails inside this try, is logged, and the method returns
			// false.
			Iterator<String> crunchifyIterator = slaveList.iterator();
			while (crunchifyIterator.hasNext()){
			   String slave = (String) crunchifyIterator.next();
			   if (inactiveSlaveMap.get(slave) != null) {
				   getLogger().severe("Jboss worker: " + slave + " is down!!!");
				   continue;
			   }
			   if (!foundFreeSlaveAndSubmitted) {
				   
				    // a slave is busy while it still has unfinished jobs of these states
				    ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("status", " IN ", jobStatusList);
					searchCriteriaList.add(searchCriteria);
					searchCriteria = new SearchCriteria("appserverJndi", "=", slave);
					searchCriteriaList.add(searchCriteria);
					// Jobs of type 16 never make a slave count as busy.
					searchCriteria = new SearchCriteria("jobTypeCode", "<>", String.valueOf(16));
					searchCriteriaList.add(searchCriteria);
				    ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
				    List<Bjob> jobList = DataAccessHelper.executeQuery(bsession, session, new Bjob(), searchCriteriaList, sortCriteriaList);
					if (jobList != null && jobList.size() > 0) {
						foundFreeSlaveAndSubmitted = false;
						continue;
					}
				    try {
				    	// Only slaves with no pending jobs reach the HTTP check, so idle-but-down
				    	// servers are found here.
				    	isWorkerServerRunning = this.checkActiveSlaveViaHttp(slave, bsession);
						if (isWorkerServerRunning) {
							try {
								job.setAppserverJndi(slave);
								updateJob(job, bsession); 
								foundFreeSlaveAndSubmitted = true;
								// Stops at the first successful assignment, so the job is never
								// given to two slaves.
								break;
							} catch (Exception ex) {
								// A failed updateJob does not mark the slave inactive. The loop
								// moves on to the next slave.
								getLogger().severe("Fail to assign a job to slave server " + slave + ". exception: " + ex.getMessage());
								getLogger().severe(ex);
								foundFreeSlaveAndSubmitted = false;
							}
						} else {
							// add to inactive list
							getLogger().severe("EPIM - server " + slave + " is not running.");
							// This changes the caller's map, so later calls with the same map skip
							// this slave without checking it again.
							inactiveSlaveMap.put(slave, slave);
							foundFreeSlaveAndSubmitted = false;
						}
				    } catch (Exception e) {
				    	// An exception from the HTTP check is only logged. Unlike a false result,
				    	// it does not add the slave to inactiveSlaveMap.
				    	getLogger().severe("EPIM s server " + slave + " is not running.");
				    	getLogger().severe(e);
				    	foundFreeSlaveAndSubmitted = false;
				    }

			   }
			}
		} catch (Exception e) {
			 getLogger().severe(e);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				 Object [] vargs = {};
				 throw new CatalogException("jobs.facade", "jobs.facade.error.isSlaveJobControllerFree", vargs, e, bsession);
			} 
		}
		
		return foundFreeSlaveAndSubmitted;
	}	
	
	/**
	 * Saves a new job or merges an existing one in its own transaction. Use the returned Bjob,
	 * because the merge path returns a different managed instance.
	 */
	public Bjob storeJob(Bjob bjob, Bsession bsession) throws CatalogException {
		String objName = null;
		String values[] = null;
		String repositoryName = "";
		Long objId = new Long(0);
		boolean permission = true;
		Transaction trx = null; 
	 	CustomHibernateSession chSession = null;
	 		 	
		try {
			if (factory == null) {
				System.err.println("###############JobsFacaede.storeJob factory is null " );
			}
    			chSession = new CustomHibernateSession(factory);		 	
    			Session session = chSession.getSession();
			objId = new Long(0); 
			objName = "";

			if(bjob.getBmasterRepository() != null)
			{
				objId =  bjob.getBmasterRepository().getMasterRepositoryId(); 
				objName = "BmasterRepository";
				repositoryName = bjob.getBmasterRepository().getName();
							
				String action = "";
				// For job type 1 with a master repository, the caller needs privilege 16 on that
				// repository. The denial thrown here is caught below and rethrown wrapped as
				// jobs.facade.error.storeJob.
				if(bjob.getJobTypeCode().equals(String.valueOf(1)))
				{
					SecurityFacade sfFacade = SecurityFacade.getInstance();
					permission = sfFacade.havePermission(16, objId, objName, bsession);
					action = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.syncIn", bsession);
					if(!permission)
					{
						getLogger().log(Level.SEVERE, "No Permission to SyncIn");
						values = new String[] {action, repositoryName};
						throw new CatalogException("jobs.facade", "facade.privilege.error", values, null);
					}
				}
			}
			
			if (bjob.getStatus() != null && bjob.getStatus().intValue() == -1) {
				bjob.setNextExecutionTime(null);
			}
			
			// A new job first gets a BjobAbort with indicator 0 so it can reference it. That
			// record is written by a separate call before this transaction starts, so a failed job
			// save does not undo it.
			if(bjob.getJobId() == null)
			{
				BjobAbort jobAbort = new BjobAbort();
				jobAbort.setAbortInd(new Long(0));
				jobAbort = storeJobAbort(jobAbort, bsession);
				bjob.setBjobAbort(jobAbort);
				trx = session.beginTransaction();
				session.saveOrUpdate(bjob);
				DataAccessHelper.commitHibernateTrx(trx);
			} else {					
				trx = session.beginTransaction();
				// merge does not attach the passed object, so bjob is reassigned to the copy the
				// session manages.
				bjob = (Bjob) session.merge(bjob);
				DataAccessHelper.commitHibernateTrx(trx);
			}
			  
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().severe(e);
			if (bjob != null) {				
				getLogger().severe("job type: " + bjob.getJobTypeCode());
				getLogger().severe("job batch ind: " + bjob.getBatchInd());
				getLogger().severe("job next execute time: " + bjob.getNextExecutionTime());
				getLogger().severe("job start time: " + bjob.getStartTime());	
				getLogger().severe("job transmit file ind: " + bjob.getTransmitFileInd());	
				getLogger().severe("job additional xml: " + bjob.getAdditionalXmlData());	
			}
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

        	 	// The job id is added to the message only when the job already has one.
        	 	if (bjob != null && bjob.getJobId() != null) {
				 Object [] vargs = {bjob.getJobId().toString()};
				 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);	     				
        	 	} else {
				 Object [] varg = {};
				 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession); 
        	 	}		
		} finally {
			try {
			if (chSession != null) {
				chSession.closeIfLocal();
			}
			} catch (Exception e) {
				if (bjob != null && bjob.getJobId() != null) {
					Object [] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
				} else {
					 Object [] varg = {};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
				}
			}
		 }
		return bjob;
	}
	
	/**
	 * Begins and commits its own transaction only when the session is local. Otherwise the save
	 * joins the enclosing session and no commit happens here.
	 */
	private BjobAbort storeJobAbort(BjobAbort jobAbort, Bsession bsession) throws CatalogException {

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory); 		 	
			Session session = chSession.getSession();
			if (chSession.getIsLocalSession()) {
				trx = session.beginTransaction();
			}
			session.saveOrUpdate(jobAbort);
			if (chSession.getIsLocalSession()) {
				DataAccessHelper.commitHibernateTrx(trx);
			}
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (jobAbort.getJobAbortId() != null) {
				 Object [] vargs = {jobAbort.getJobAbortId().toString()};
				 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJobAbort", vargs, e, bsession);	     				
			} else {
				 Object [] varg = {};
				 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJobAbort", varg, e, bsession);
			}	
		} finally {
			try {
			if (chSession != null) {
				chSession.closeIfLocal();
			}
			} catch (Exception e) {
				if (jobAbort.getJobAbortId() != null) {
					Object [] vargs = {jobAbort.getJobAbortId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJobAbort", vargs, e, bsession);
				} else {
					 Object [] varg = {};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJobAbort", varg, e, bsession);
				}
			} 
		}
		return jobAbort;
	}
	
	/**
	 * Same as the four-argument form with storeAbortInd false.
	 */
	public Bjob storeJobAndValidationHistory(Bjob bjob, BjobHistory history, Bsession bsession) throws CatalogException {
		return storeJobAndValidationHistory(bjob, history, false, bsession);
	}

	/**
	 * The job is saved before the transaction begins. History and, optionally, the job's existing
	 * BjobAbort are then saved, and one commit flushes them together. History without an
	 * appserverJndi gets this server's jboss.context.url.
	 */
	public Bjob storeJobAndValidationHistory(Bjob bjob, BjobHistory history, boolean storeAbortInd, Bsession bsession) throws CatalogException {

		Transaction trx = null;
	 	CustomHibernateSession chSession = null;
	 		 	
		try 
		{	
			chSession = new CustomHibernateSession(factory); 		 	
			Session session = chSession.getSession();
						
			storeJobRecord(bjob, session, bsession);

			trx = session.beginTransaction();
			
			if (history != null) {
				// History is linked only after storeJobRecord, so it points to the job saved in
				// this session.
				history.setBjob(bjob);
				if (history.getAppserverJndi() == null) {
					history.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
			}

			if (storeAbortInd) {
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);
			}
			
			DataAccessHelper.commitHibernateTrx(trx);
			
		 } catch (Exception e) {			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

	        	 	if (bjob.getJobId() != null) {
					 Object [] vargs = {bjob.getJobId().toString()};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);	     				
	        	 	} else {
					 Object [] varg = {};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession); 
	        	 	}		
		} finally {
			try {
			if (chSession != null) {
				chSession.closeIfLocal();
			}
			} catch (Exception e) {
				if (bjob.getJobId() != null) {
					Object [] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
				} else {
					 Object [] varg = {};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
				}
			}
		 }
		return bjob;
	}	

	/**
	 * When updateJobTable is false the job row is not written, but history is still linked to the
	 * passed bjob. Nothing is saved unless one of the two flags is set.
	 */
	public Bjob storeBatchJobAndValidationHistory(Bjob bjob, boolean updateJobTable, BjobHistory history, boolean updateHistoryTable, Collection<Long> batchIdList, Bsession bsession) throws CatalogException {

		Transaction trx = null;
	 	CustomHibernateSession chSession = null;

		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (updateJobTable) {
				storeJobRecord(bjob, session, bsession);
			}

			trx = session.beginTransaction();
			
			if (updateHistoryTable && history != null) {
				history.setBjob(bjob);
				if (history.getAppserverJndi() == null) {
					history.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
			}			
			
			DataAccessHelper.commitHibernateTrx(trx);
			
		 } catch (Exception e) {

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

	        	 	if (bjob.getJobId() != null) {
					 Object [] vargs = {bjob.getJobId().toString()};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);	     				
	        	 	} else {
					 Object [] varg = {};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession); 
	        	 	}		
		} finally {
			try {
			if (chSession != null) {
				chSession.closeIfLocal();
			}
			} catch (Exception e) {
				if (bjob.getJobId() != null) {
					Object [] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
				} else {
					 Object [] varg = {};
					 throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
				}
			}
		 }
		return bjob;
	}		

	/**
	 * Neither begins nor commits a transaction. The saveOrUpdate is flushed by the caller's
	 * commit. A missing appserverJndi defaults to this server's jboss.context.url. A permission
	 * denial for job type 1 is thrown directly for the caller to wrap.
	 */
	private Bjob storeJobRecord(Bjob bjob, Session session, Bsession bsession) throws Exception {
		
		String objName = null;
		String values[] = null;
		String repositoryName = "";
		Long objId = new Long(0);
		boolean permission = true;
		 		 	
		if (bjob.getAppserverJndi() == null) {
			bjob.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
		}
						
		objId = new Long(0); 
		objName = "";
				
		if(bjob.getBmasterRepository() != null)
		{
			objId =  bjob.getBmasterRepository().getMasterRepositoryId(); 
			objName = "BmasterRepository";
			repositoryName = bjob.getBmasterRepository().getName();
						
			String action = "";
			String actionName = "";
			if(bjob.getJobTypeCode().equals(String.valueOf(1)))
			{
				SecurityFacade sfFacade = SecurityFacade.getInstance();
				permission = sfFacade.havePermission(16, objId, objName, bsession);
				action = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.syncIn", bsession);
				actionName = "SyncIn";
				
				if(!permission)
				{
					getLogger().log(Level.SEVERE, "No Permission to " + actionName);
					values = new String[] {action, repositoryName};
					throw new CatalogException("jobs.facade", "facade.privilege.error", values, null);
				}
			}
		}
				
		// A new job gets its BjobAbort here, possibly committed separately, before the job itself
		// is saved.
		if(bjob.getJobId() == null)
		{
			BjobAbort jobAbort = new BjobAbort();
			jobAbort.setAbortInd(new Long(0));
			jobAbort = storeJobAbort(jobAbort, bsession);
			bjob.setBjobAbort(jobAbort);
		}

		session.saveOrUpdate(bjob);	
				
		return bjob;
	}	

	/**
	 * Passes false as the third argument.
	 */
	public Bjob storeJobAndSyncInHistory(Bjob bjob, BjobHistory history, Bsession bsession) throws CatalogException {

		return storeJobAndSyncInHistory(bjob, history, false, bsession);
	}

}
