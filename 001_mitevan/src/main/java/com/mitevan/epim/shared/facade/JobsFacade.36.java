package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

// Handles scheduled job maintenance for master repositories, including the automatic
// sync, publish and withdraw jobs and the cleanup job lookup.
public class JobsFacade extends BaseFacade {
    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private int timeDelta = 30000;

    /**
     * Creates, reschedules or unschedules the three automatic jobs of a master repository: sync-in
     * (type 1), publish/sync-out (type 2) and withdraw (type 15). All three are looked up and
     * checked before anything is written, so one busy job aborts the whole update with nothing
     * changed. Any failure is rethrown as a CatalogException naming the repository.
     */
    public void updateAutoJobEntryForMasterRepos(BmasterRepository masterRepository,
                                                 Bsession bsession)
            throws CatalogException {
        Bjob syncInJob = null;
        Bjob syncOutJob = null;
        Bjob withdrawJob = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
            syncInJob = this.getJobForMasterRepos(masterRepository, String.valueOf(1), bsession);
            // Statuses 99, 100 and 101 count as "in processing" here. A job in one of these states
            // must not have its schedule or status rewritten underneath it.
            if (syncInJob != null &&
                    (syncInJob.getStatus().intValue() == 99 ||
                     syncInJob.getStatus().intValue() == 100 ||
                     syncInJob.getStatus().intValue() == 101)) {
                throw new Exception(MessageFormat.format(
                        envMgr.getMessageByLocale("jobs.facade.error.update.auto.inprocess", bsession,
                                       "Error update automatic job setting for job {0} because job is in processing."),
                        new Object[]{syncInJob.getJobId().toString()}));
            }

            syncOutJob =
                    this.getJobForMasterRepos(masterRepository, String.valueOf(2), bsession);
            if (syncOutJob != null &&
                    (syncOutJob.getStatus().intValue() == 99 ||
                     syncOutJob.getStatus().intValue() == 100 ||
                     syncOutJob.getStatus().intValue() == 101)) {
                throw new Exception(MessageFormat.format(
                        envMgr.getMessageByLocale("jobs.facade.error.update.auto.inprocess", bsession,
                                       "Error update automatic job setting for job {0} because job is in processing."),
                        new Object[]{syncOutJob.getJobId().toString()}));
            }

            withdrawJob = this.getJobForMasterRepos(masterRepository,
                    String.valueOf(15), bsession);
            if (withdrawJob != null &&
                    (withdrawJob.getStatus().intValue() == 99 ||
                     withdrawJob.getStatus().intValue() == 100 ||
                     withdrawJob.getStatus().intValue() == 101)) {
                throw new Exception(MessageFormat.format(
                        envMgr.getMessageByLocale("jobs.facade.error.update.auto.inprocess", bsession,
                                       "Error update automatic job setting for job {0} because job is in processing."),
                        new Object[]{withdrawJob.getJobId().toString()}));
            }

            // A null validInd counts as valid. For any other value besides 1, none of the three
            // jobs is touched, though the in-processing checks above still run.
            if (masterRepository.getValidInd() == null || masterRepository.getValidInd().longValue() == 1L) { // invalid master repositories are skipped

                // Scheduling needs all of these: the indicator equal to 1, a seed time, and a
                // non-null, non-zero interval. If any is missing, an existing job falls to the
                // else branch and is unscheduled.
                if (masterRepository.getAutoSyncInd() != null && masterRepository.getAutoSyncInd().longValue() == 1L && masterRepository.getAutoSyncSeedTime() != null && masterRepository.getAutoSyncInterval() != null && masterRepository.getAutoSyncInterval().longValue() != 0L) {
                    if (syncInJob == null) // create the JobIn
                    {
                        syncInJob = new Bjob();
                        // A new job gets its own abort record with abortInd 0. It is stored before
                        // the job so the job can reference it.
                        BjobAbort jobAbort = new BjobAbort();
                        jobAbort.setAbortInd(new Long(0L));
                        jobAbort = this.storeJobAbort(jobAbort, bsession);
                        syncInJob.setBjobAbort(jobAbort);
                    }

                    syncInJob.setBmasterRepository(masterRepository);
                    syncInJob.setAutoInterval(masterRepository.getAutoSyncInterval());
                    syncInJob.setAutoSeedTime(masterRepository.getAutoSyncSeedTime());
                    // a seed time passed within timeDelta is used as is, otherwise the next interval is computed
                    if (masterRepository.getAutoSyncSeedTime().getTime() < System.currentTimeMillis() && masterRepository.getAutoSyncSeedTime().getTime() + timeDelta > System.currentTimeMillis())
                        syncInJob.setNextExecutionTime(masterRepository.getAutoSyncSeedTime());
                    else
                        syncInJob.setNextExecutionTime(DateUtility.getNextTime(masterRepository.getAutoSyncSeedTime(),
                                                                masterRepository.getAutoSyncInterval()));

                    syncInJob.setJobTypeCode(String.valueOf(1));
                    // Status is reset to 0 on every save. autoExecuteInd 1 and a non-null next
                    // execution time are what getJobForMasterRepos later filters on.
                    syncInJob.setStatus(new Long(0L));
                    syncInJob.setAutoExecuteInd(new Long(1L));
                    syncInJob.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
                    syncInJob.setUserId(bsession.getBuser().getUserId());
                    session.saveOrUpdate(syncInJob);
                    // This commits the transaction begun before the lookups. The publish and
                    // withdraw branches begin their own, so a failure there leaves the sync-in
                    // change already committed.
                    DataAccessHelper.commitHibernateTrx(trx);
                } else if (syncInJob != null) // clear the schedule
                {
                    // A job whose nextExecutionTime is nulled no longer matches
                    // getJobForMasterRepos. A later call that enables the schedule again creates a
                    // new job and abort record instead of reusing this one.
                    syncInJob.setAutoInterval(null);
                    syncInJob.setAutoSeedTime(null);
                    syncInJob.setNextExecutionTime(null);
                    session.saveOrUpdate(syncInJob);
                    DataAccessHelper.commitHibernateTrx(trx);
                }

                if (masterRepository.getAutoPublishInd() != null && masterRepository.getAutoPublishInd().longValue() == 1L && masterRepository.getAutoPublishSeedTime() != null && masterRepository.getAutoPublishInterval() != null && masterRepository.getAutoPublishInterval().longValue() != 0L) {
                    trx = session.beginTransaction();
                    if (syncOutJob == null) // create the JobOut
                    {
                        syncOutJob = new Bjob();
                        BjobAbort jobAbort = new BjobAbort();
                        jobAbort.setAbortInd(new Long(0L));
                        jobAbort = this.storeJobAbort(jobAbort, bsession);
                        syncOutJob.setBjobAbort(jobAbort);
                    }

                    syncOutJob.setBmasterRepository(masterRepository);
                    syncOutJob.setAutoInterval(masterRepository.getAutoPublishInterval());
                    syncOutJob.setAutoSeedTime(masterRepository.getAutoPublishSeedTime());
                    if (masterRepository.getAutoPublishSeedTime().getTime() < System.currentTimeMillis() && masterRepository.getAutoPublishSeedTime().getTime() + timeDelta > System.currentTimeMillis())
                        syncOutJob.setNextExecutionTime(masterRepository.getAutoPublishSeedTime());
                    else
                        syncOutJob.setNextExecutionTime(DateUtility.getNextTime(masterRepository.getAutoPublishSeedTime(),
                                                                 masterRepository.getAutoPublishInterval()));

                    syncOutJob.setJobTypeCode(String.valueOf(2));
                    syncOutJob.setStatus(new Long(0L));
                    syncOutJob.setAutoExecuteInd(new Long(1L));
                    syncOutJob.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
                    syncOutJob.setUserId(bsession.getBuser().getUserId());
                    session.saveOrUpdate(syncOutJob);
                    DataAccessHelper.commitHibernateTrx(trx);
                } else if (syncOutJob != null) {
                    trx = session.beginTransaction();
                    syncOutJob.setAutoInterval(null);
                    syncOutJob.setAutoSeedTime(null);
                    syncOutJob.setNextExecutionTime(null);
                    session.saveOrUpdate(syncOutJob);
                    DataAccessHelper.commitHibernateTrx(trx);
                }

                if (masterRepository.getAutoWithdrawInd() != null && masterRepository.getAutoWithdrawInd().longValue() == 1L && masterRepository.getAutoWithdrawSeedTime() != null && masterRepository.getAutoWithdrawInterval() != null && masterRepository.getAutoWithdrawInterval().longValue() != 0L) {
                    trx = session.beginTransaction();
                    if (withdrawJob == null) {
                        withdrawJob = new Bjob();
                        BjobAbort jobAbort = new BjobAbort();
                        jobAbort.setAbortInd(new Long(0L));
                        jobAbort = this.storeJobAbort(jobAbort, bsession);
                        withdrawJob.setBjobAbort(jobAbort);
                        // Only a newly created withdraw job gets batchInd 1. An existing one keeps
                        // whatever value it already has.
                        withdrawJob.setBatchInd(new Long(1L));  // new job: batch indicator on
                    }

                    withdrawJob.setBmasterRepository(masterRepository);
                    withdrawJob.setAutoInterval(masterRepository.getAutoWithdrawInterval());
                    withdrawJob.setAutoSeedTime(masterRepository.getAutoWithdrawSeedTime());
                    if (masterRepository.getAutoWithdrawSeedTime().getTime() < System.currentTimeMillis() && masterRepository.getAutoWithdrawSeedTime().getTime() + timeDelta > System.currentTimeMillis())
                        withdrawJob.setNextExecutionTime(masterRepository.getAutoWithdrawSeedTime());
                    else
                        withdrawJob.setNextExecutionTime(DateUtility.getNextTime(masterRepository.getAutoWithdrawSeedTime(),
                                                                  masterRepository.getAutoWithdrawInterval()));

                    withdrawJob.setJobTypeCode(String.valueOf(15));
                    withdrawJob.setStatus(new Long(0L));
                    withdrawJob.setAutoExecuteInd(new Long(1L));
                    withdrawJob.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
                    withdrawJob.setUserId(bsession.getBuser().getUserId());
                    session.saveOrUpdate(withdrawJob);
                    DataAccessHelper.commitHibernateTrx(trx);
                } else if (withdrawJob != null) {
                    trx = session.beginTransaction();
                    withdrawJob.setAutoInterval(null);
                    withdrawJob.setAutoSeedTime(null);
                    withdrawJob.setNextExecutionTime(null);
                    session.saveOrUpdate(withdrawJob);
                    DataAccessHelper.commitHibernateTrx(trx);
                }

            }
        } catch (Exception e) {
            try {
                // Only the most recent transaction is handed over. Branches committed before the
                // failure are not covered by it.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            throw new CatalogException("jobs.facade", "jobs.facade.error.update.master.job",
                                       new Object[]{masterRepository.getName()}, e, bsession);
        } finally {
            // An exception thrown from this finally block replaces any CatalogException already
            // propagating from the catch.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                throw new CatalogException("jobs.facade", "jobs.facade.error.update.master.job",
                                           new Object[]{masterRepository.getName()}, e, bsession);
            }
        }
        return;
    }


    /**
     * Returns the automatic cleanup job (type 16) for this app server, or null if none matches.
     * When several match, the one with the highest jobId wins.
     */
    public Bjob getCleanupJob(Bsession bsession) throws CatalogException {
        Bjob job = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // adjust the search criteria
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("autoExecuteInd", "=", new Long(1L));
            searchCriteriaList.add(searchCriteria);
            searchCriteria =
                    new SearchCriteria("jobTypeCode", "=", String.valueOf(16));
            searchCriteriaList.add(searchCriteria);
            searchCriteria = new SearchCriteria("nextExecutionTime", " IS NOT NULL", null);
            searchCriteriaList.add(searchCriteria);

            // The app server context URL is compared lowercased on Linux installs and uppercased
            // otherwise. A job only matches if its stored appserverJndi is in that case.
            searchCriteria = new SearchCriteria("appserverJndi", "=",
                                                EPIMConstants.IS_LINUX_INSTALL ? envMgr.getConfig("jboss.context.url").toLowerCase() :
                                                envMgr.getConfig("jboss.context.url").toUpperCase());
            searchCriteriaList.add(searchCriteria);

            // Jobs with status 2, 1, -1 or -2 are excluded from the result.
            ArrayList<Long> statusList = new ArrayList<Long>();
            statusList.add(Long.valueOf(2L));
            statusList.add(Long.valueOf(1L));
            statusList.add(Long.valueOf(-1L));
            statusList.add(Long.valueOf(-2L));
            searchCriteria = new SearchCriteria("status", " NOT IN ", statusList);
            searchCriteriaList.add(searchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            SortCriteria sort = new SortCriteria("jobId");
            // Sorting by jobId descending puts the newest job at index 0.
            sort.setDecending();
            sortCriteriaList.add(sort);

            // execute the query
            List<Bjob> jobList =
                DataAccessHelper.executeQuery(bsession, session, new Bjob(), searchCriteriaList, sortCriteriaList);
            if (jobList.size() > 0) {
                getLogger().log(Level.FINE, "getCleanupJob size = " + jobList.size());
                job = jobList.get(0);
                getLogger().log(Level.FINE, "getCleanupJob jobId = " + job.getJobId());
            }
        } catch (Exception e) {
            throw new CatalogException("jobs.facade", "jobs.facade.error.getCleanupJob", new Object[0], e,
                                       bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                throw new CatalogException("jobs.facade", "jobs.facade.error.getCleanupJob", new Object[0], e,
                                           bsession);
            }
        }
        return job;
    }


    /**
     * Finds the automatic job of the given type code for one master repository on this app server.
     * It must be scheduled, meaning nextExecutionTime is not null.
     */
    public Bjob getJobForMasterRepos(BmasterRepository masterRepository, String jobType,
                                     Bsession bsession) throws CatalogException {
        Bjob job = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // adjust the search criteria
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria =
                new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
                                   masterRepository.getMasterRepositoryId());
            searchCriteriaList.add(searchCriteria);
            searchCriteria = new SearchCriteria("autoExecuteInd", "=", new Long(1L));
            searchCriteriaList.add(searchCriteria);
            searchCriteria = new SearchCriteria("jobTypeCode", "=", jobType);
            searchCriteriaList.add(searchCriteria);
            searchCriteria = new SearchCriteria("nextExecutionTime", " IS NOT NULL", null);
            searchCriteriaList.add(searchCriteria);

            // Same case rule as in getCleanupJob. updateAutoJobEntryForMasterRepos stores the
            // context URL unconverted, so whether a stored job is found depends on the config
            // value's case.
            searchCriteria = new SearchCriteria("appserverJndi", "=",
                                                EPIMConstants.IS_LINUX_INSTALL ? envMgr.getConfig("jboss.context.url").toLowerCase() :
                                                envMgr.getConfig("jboss.context.url").toUpperCase());
            searchCriteriaList.add(searchCriteria);

            // No sort is applied; order does not matter since only a single match is accepted.
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            // execute the query
            List<Bjob> jobList =
                DataAccessHelper.executeQuery(bsession, session, new Bjob(), searchCriteriaList, sortCriteriaList);
            // Zero matches or more than one both give null. The caller then creates a fresh job.
            if (jobList.size() == 1) {
                job = jobList.get(0);
            }
        } catch (Exception e) {
            throw new CatalogException("jobs.facade", "jobs.facade.error.get.master.job",
                                       new Object[]{masterRepository.getName()}, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                throw new CatalogException("jobs.facade", "jobs.facade.error.get.master.job",
                                           new Object[]{masterRepository.getName()}, e, bsession);
            }
        }
        return job;
    }

    /**
     * Loads one job by id and refreshes it from the database, so changes made outside this session
     * are visible. A null id returns null without querying.
     */
    public Bjob getJob(Long jobId, Bsession bsession) throws CatalogException {
        Bjob job = null;
        CustomHibernateSession chSession = null;
        try {
            getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
            if (jobId == null) {
                return job;
            }
            // adjust the search criteria
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("jobId", "=", jobId);
            searchCriteriaList.add(searchCriteria);
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            // execute the query
            List<Bjob> jobList =
                DataAccessHelper.executeQuery(bsession, session, new Bjob(), searchCriteriaList, sortCriteriaList);
            if (jobList.size() == 1) {
                job = jobList.get(0);
            }
            // Refresh reloads the row even if the session already held a cached copy of the job.
            session.refresh(job);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException("jobs.facade", "jobs.facade.error.getJob",
                                       new Object[]{jobId}, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("jobs.facade", "jobs.facade.error.getJob",
                                           new Object[]{jobId}, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return job;
    }
}
