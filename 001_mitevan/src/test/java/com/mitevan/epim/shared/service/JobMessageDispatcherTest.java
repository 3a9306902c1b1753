/*
 * Feeds hand-built NotificationMessageObj messages to JobMessageDispatcher's onBatchMessage and
 * onJobsMessage, then checks the job, batch and history rows that JobsFacade and HistoryFacade
 * read back. Before every test, setUp stores a processing export job marked as a batch job, with
 * an export history and one open batch numbered 1; tearDown removes the batch rows and then the
 * job. Tests set that batch done or in error before sending the status check, then read the
 * resulting job and history status.
 */
package com.mitevan.epim.shared.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The job, batch and finalize phases as the queue consumers run them, through the real JobsFacade
 * on the PostgreSQL database epim (no application server, no JMS).
 */
public class JobMessageDispatcherTest {

    private Bsession bsession;
    private JobsFacade jobsFacade;
    /**
     * Taken from the job object after storeJobAndExportHistory has filled in its id; every message
     * and read below addresses this job.
     */
    private Long jobId;

    @Before
    public void setUp() throws Exception {
        bsession = DataAccessHelper.getSystemUserSession();
        jobsFacade = JobsFacade.getNewInstance();

        // an export job that has sent its batches and waits for them (status 99, batch job)
        Bjob job = new Bjob();
        job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_EXPORT));
        job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
        job.setBatchInd(new Long(1));
        job.setUserId(bsession.getBuser().getUserId());
        job.setAdditionalXmlData("");
        BjobHistory history = new BjobHistory();
        history.setJobDate(new Timestamp(System.currentTimeMillis()));
        history.setUserLogin(bsession.getBuser().getLogin());
        history.setUserId(bsession.getBuser().getUserId());
        history.setStatus(EPIMConstants.EXPORT_JOB_RUNNING);
        history.setLogfile("jobs-test-export.log");
        history.setProcessingCount(new Long(0));
        // Two items in total, matching the two item ids that the batch message carries.
        history.setTotalItems(new Long(2));
        history.setNumItemErrors(new Long(0));
        history.setJobTypeCode("12");
        jobsFacade.storeJobAndExportHistory(job, history, bsession);
        jobId = job.getJobId();
        // Opens batch 1 of the job, so a status check sees one batch not yet done until a test
        // changes its state.
        jobsFacade.createBatchStatusEntry(jobId, new Long(1), bsession);
    }

    @After
    public void tearDown() throws Exception {
        // Batch rows go first, then the job, read back by id.
        jobsFacade.deleteBatchJob(jobId, bsession);
        jobsFacade.deleteJob(jobsFacade.getJob(jobId, bsession), bsession);
    }

    /**
     * Wraps the info map in a message of the given type; the dispatcher gets the job id and its
     * other inputs from this map by key.
     */
    private NotificationMessageObj message(int type, HashMap<String, Object> msgHash) {
        NotificationMessageObj msg = new NotificationMessageObj(type);
        msg.setMsgInfoHashMap(msgHash);
        return msg;
    }

    private void sendStatusCheck() {
        // The status check message carries only the job id.
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(message(12, msgHash));
    }

    @Test
    public void batchMessageRunsTheExportBatchPhase() throws Exception {
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        msgHash.put("JobTypeCode", new Integer(12));
        msgHash.put("BatchObjectID", new Long(1));
        // The batch message names its job, job type, batch number and item ids; the batch phase
        // must leave no batch open and none in error.
        msgHash.put("ItemIdList", new ArrayList<Long>(Arrays.asList(new Long(1), new Long(2))));
        JobMessageDispatcher.getInstance().onBatchMessage(message(11, msgHash));

        // no export of this job runs in this JVM, so exportItemList closes the batch as done
        assertEquals(0, jobsFacade.getNumOfBatchNotDone(jobId));
        assertEquals(0, jobsFacade.getNumOfBatchInError(jobId));
    }

    @Test
    public void statusCheckWaitsWhileABatchIsOpen() throws Exception {
        sendStatusCheck();

        // With batch 1 still open, the check must change neither the job status nor the history
        // status.
        assertEquals(EPIMConstants.JOB_STATUS_PROCESSING, jobsFacade.getJob(jobId, bsession).getStatus().intValue());
        assertEquals(EPIMConstants.EXPORT_JOB_RUNNING, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
    }

    @Test
    public void statusCheckFinalizesTheJobOnceAllBatchesAreDone() throws Exception {
        // Batch 1 gets state 1 here and -1 in the error test; with no batch left open, the status
        // check ends the job.
        jobsFacade.updateBatchStateStatus(jobId, new Long(1), new Long(1), bsession);

        sendStatusCheck();

        Bjob job = jobsFacade.getJob(jobId, bsession);
        // A finished job has status 1, batch flag 0, no next execution time and no batch counted
        // as started.
        assertEquals(1, job.getStatus().intValue());
        assertEquals(0, job.getBatchInd().intValue());
        assertNull(job.getNextExecutionTime());
        assertEquals(EPIMConstants.EXPORT_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
        assertEquals(0, jobsFacade.getNumOfBatchStarted(jobId));
    }

    @Test
    public void aBatchInErrorEndsTheExportInError() throws Exception {
        jobsFacade.updateBatchStateStatus(jobId, new Long(1), new Long(-1), bsession);

        sendStatusCheck();

        assertEquals(1, jobsFacade.getJob(jobId, bsession).getStatus().intValue());
        // The job ends with status 1 as in the success case; only the history status tells the
        // error apart.
        assertEquals(EPIMConstants.EXPORT_JOB_ERROR, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
    }

    @Test
    public void jobMessageRunsTheJobPhaseAndEndsAFailedJob() throws Exception {
        Long codeSetId;
        // The code set row is inserted over a direct JDBC connection as postgres, and its
        // generated id comes back through the returning clause.
        Connection conn = DriverManager.getConnection(EnvironmentManager.getInstance().getConfig("epim.connection.url"), "postgres", "");
        try {
            ResultSet rs = conn.createStatement().executeQuery(
                    "insert into b_code_set (name, description) values ('jobs-test-codeset', 'jobs test') returning code_set_id");
            rs.next();
            codeSetId = rs.getLong(1);
        } finally {
            conn.close();
        }
        // Creates a code set import job for that code set; per the comment below, codeSetImport
        // throws when the job runs.
        Long codeSetJobId = jobsFacade.createCodeSetImportJob(ProfileFacade.getNewInstance().getCodeSet(codeSetId, bsession),
                "/tmp/epim/jobs-test-no-such-file.csv", "UTF-8", ",", true, true, false, bsession);
        try {
            HashMap<String, Object> msgHash = new HashMap<String, Object>();
            msgHash.put("JobObjectID", codeSetJobId);
            JobMessageDispatcher.getInstance().onJobsMessage(message(1, msgHash));

            // codeSetImport ran (it names its log after the job) and threw; the failed job is
            // ended and not dispatched again
            BjobHistory history = HistoryFacade.getNewInstance().getJobHistory(codeSetJobId, bsession);
            assertTrue(history.getLogfile().startsWith("codeSetImport_" + codeSetJobId + "_"));
            Bjob job = jobsFacade.getJob(codeSetJobId, bsession);
            assertEquals(1, job.getStatus().intValue());
            assertNull(job.getNextExecutionTime());
        } finally {
            // Removes the import job, then the code set row over a new direct connection, even
            // when an assertion above failed.
            jobsFacade.deleteJob(jobsFacade.getJob(codeSetJobId, bsession), bsession);
            conn = DriverManager.getConnection(EnvironmentManager.getInstance().getConfig("epim.connection.url"), "postgres", "");
            try {
                conn.createStatement().executeUpdate("delete from b_code_set where code_set_id = " + codeSetId);
            } finally {
                conn.close();
            }
        }
    }
}
