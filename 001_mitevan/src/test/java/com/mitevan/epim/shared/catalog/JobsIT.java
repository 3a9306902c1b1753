package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.restservice.RestApiClient;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.Session;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs stored in the database of the started server (scripts/server.sh start), run by its job timer
 * through the JMS queues: imports (sync-in) of a CSV file, of an empty and of a missing file, then an
 * export and a publish of the imported items. The test's objects are named "JIT_..." and removed.
 */
public class JobsIT {

    private static final long WAIT_MS = 180000;

    /** history status and file name, once the server has ended the job (status 1) */
    private static String[] waitForEnd(Long jobId, long until) throws Exception {
        while (true) {
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement(
                    "select j.status, h.status, h.filename from b_job j join b_job_history h on h.job_id = j.job_id where j.job_id = ?")) {
                ps.setLong(1, jobId);
                ResultSet rs = ps.executeQuery();
                assertTrue("job " + jobId, rs.next());
                if (rs.getLong(1) == 1) {
                    return new String[] {rs.getString(2), rs.getString(3)};
                }
                assertTrue("job " + jobId + " still in status " + rs.getLong(1) + ", history status " + rs.getLong(2),
                        System.currentTimeMillis() < until);
            }
            Thread.sleep(2000);
        }
    }

    @Test
    public void importExportAndPublishJobsRunOnTheServer() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JIT", bsession);
        File dir = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"));
        File csv = new File(dir, "JIT_items.csv");
        File empty = new File(dir, "JIT_empty.csv");
        Long[] jobs = new Long[5];
        try {
            BmasterRepository repo = JobTestData.repo("JIT_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
            Long importConfigId = JobTestData.importConfig("JIT", repo, bsession);
            String publishXml = JobTestData.publishXml("JIT", "JIT", repo, bsession);
            // the server reloads its caches (attributes, image-store repositories) to see the objects made here
            Server server = new ServerServiceLocator().getserver(new URL(RestApiClient.BASE + "/services/server"));
            Session session = server.login("system", "system", true, "en_US");
            server.clearDataCache(session, "ALL_ON_CLIENT", 0);
            server.logout(session);
            Files.write(csv.toPath(), "SKU,NAME\nJIT-SKU-1,JIT Item 1\nJIT-SKU-2,JIT Item 2\n".getBytes(StandardCharsets.UTF_8));
            Files.write(empty.toPath(), new byte[0]);
            jobs[0] = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, csv.getAbsolutePath()), bsession);
            jobs[1] = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, empty.getAbsolutePath()), bsession);
            jobs[2] = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, new File(dir, "JIT_missing.csv").getAbsolutePath()), bsession);
            long until = System.currentTimeMillis() + WAIT_MS;
            assertEquals(EPIMConstants.SYNC_JOB_COMPLETED.toString(), waitForEnd(jobs[0], until)[0]);
            // an empty file and a missing file end the job in error (the engine fails reading the header or the file)
            assertEquals(EPIMConstants.SYNC_JOB_ERROR.toString(), waitForEnd(jobs[1], until)[0]);
            assertEquals(EPIMConstants.SYNC_JOB_ERROR.toString(), waitForEnd(jobs[2], until)[0]);
            List<String> xmls = JobTestData.itemXmls(repo.getMasterRepositoryId());
            assertEquals(2, xmls.size());
            for (int i = 1; i <= 2; i++) {
                assertTrue(xmls.get(i - 1), xmls.get(i - 1).contains(">JIT-SKU-" + i + "<") && xmls.get(i - 1).contains(">JIT Item " + i + "<"));
            }

            // export and publish of the imported items
            jobs[3] = EpimCustomHelper.makeExportRecodesToFileJob(bsession, repo, "JIT_export", "csv", null, null, null, null, null, null, null, false, null, null).getJobId();
            jobs[4] = JobTestData.storeJob("37", null, publishXml, bsession);
            String[] export = waitForEnd(jobs[3], until);
            assertEquals(EPIMConstants.EXPORT_JOB_COMPLETED.toString(), export[0]);
            File exportFile = new File(EnvironmentManager.getInstance().getConfig("export.output.path"), export[1]);
            String exported = new String(Files.readAllBytes(exportFile.toPath()), StandardCharsets.UTF_8);
            exportFile.delete();
            // header and items (in any order); each value is followed by the separator, the last one too
            String[] lines = exported.replace("\r", "").split("\n");
            Arrays.sort(lines, 1, lines.length);
            assertEquals("SKU,NAME,|JIT-SKU-1,JIT Item 1,|JIT-SKU-2,JIT Item 2,", String.join("|", lines));
            String[] publish = waitForEnd(jobs[4], until);
            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED.toString(), publish[0]);
            String xml = JobTestData.publishedXml(publish[1]);
            assertEquals(xml, 2, xml.split("<Item ").length - 1);
            for (int i = 1; i <= 2; i++) {
                assertTrue(xml, xml.contains("<Item repo=\"JIT_Items\"><SKU_Item>JIT-SKU-" + i + "</SKU_Item><NAME_Item>JIT Item " + i + "</NAME_Item></Item>"));
            }
        } finally {
            JobTestData.remove("JIT", bsession, jobs);
            csv.delete();
            empty.delete();
        }
    }

    // workflow server (stubs/workflow-server) and deduplication service (stubs/dedup-service)

    @Test
    public void syncInJobSendsItsSavedSetToTheWorkflowServer() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JWF", bsession);
        File csv = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "JWF_items.csv");
        Long jobId = null;
        BsavedSet savedSet = null;
        try {
            BmasterRepository repo = JobTestData.repo("JWF_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
            Long importConfigId = JobTestData.importConfig("JWF", repo, bsession);
            JobTestData.workflowSettings(repo, "JWF-flow");
            RestApiClient.clearServerCache();
            Files.write(csv.toPath(), "SKU,NAME\nJWF-SKU-1,JWF Item 1\n".getBytes(StandardCharsets.UTF_8));
            jobId = JobTestData.storeJob("1", repo, JobTestData.jobXml(importConfigId, csv.getAbsolutePath(),
                    "SAVED_SET_SEND_TO_WORKFLOW", "1", "SAVED_SET_NAME", "JWF_set"), bsession);
            assertEquals(EPIMConstants.SYNC_JOB_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            savedSet = SavedSetFacade.getInstance().getSavedSet("JWF_set", repo.getMasterRepositoryId(), bsession);
            JSONObject item = RestApiClient.workflowServerItem("savedSetId", String.valueOf(savedSet.getSavedSetId()));
            assertEquals("JWF-flow", item.getString("flowName"));
            assertEquals("JWF_set", item.getString("savedSetName"));
            assertEquals("JWF_Items", item.getString("repositoryName"));
            assertEquals("itemBulkChange", item.getString("repositoryOperation"));
        } finally {
            if (savedSet != null) {
                SavedSetFacade.getInstance().deleteSavedSet(savedSet.getSavedSetId(), bsession);
            }
            JobTestData.remove("JWF", bsession, jobId);
            csv.delete();
        }
    }

    @Test
    public void deduplicationJobSendsItsScenarioToTheService() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        String scenario = "JDD_scenario_" + System.currentTimeMillis();
        Long jobId = null;
        try {
            jobId = JobTestData.storeJob("51", null, JobTestData.jobXml(null, null, "SYNC_DEDUP_SCENARIO", scenario), bsession);
            JSONObject request = null;
            for (long until = System.currentTimeMillis() + WAIT_MS; request == null; Thread.sleep(2000)) {
                assertTrue("no request of job " + jobId, System.currentTimeMillis() < until);
                JSONArray requests = JobTestData.dedupRequests();
                for (int i = 0; i < requests.length(); i++) {
                    if (scenario.equals(requests.getJSONObject(i).getJSONObject("operation").getJSONObject("opParams").getString("scenario"))) {
                        request = requests.getJSONObject(i);
                    }
                }
            }
            assertEquals("RunScenario", request.getJSONObject("operation").getString("opName"));
            assertEquals(EnvironmentManager.getInstance().getConfig("deduplication.apiKey"), request.getString("apiKey"));
            // the service runs the scenario on its own: the job's history stays running
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("select status from b_job_history where job_id = ?")) {
                ps.setLong(1, jobId);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(EPIMConstants.DEDUPLICATION_JOB_RUNNING.longValue(), rs.getLong(1));
            }
        } finally {
            JobTestData.remove("JDD", bsession, jobId);
        }
    }
}
