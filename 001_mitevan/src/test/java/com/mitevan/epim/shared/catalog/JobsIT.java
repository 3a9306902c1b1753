package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.restservice.RestApiClient;
import com.mitevan.epim.restservice.RestApiClient.Reply;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Jobs stored in the database of the started server (scripts/server.sh start), run by its job timer
 * through the JMS queues: imports (sync-in) of a CSV file, of an empty and of a missing file, then an
 * export and a publish of the imported items. The test's objects are named "JIT_..." and removed. The jobs that run
 * outside programs (search population, multi-language import, publish with a script file, variant regeneration) use
 * the stand-ins of stubs/ and objects named "JOUT_...".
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

    // Outside programs of the jobs (stand-ins of stubs/): search upload, native2ascii, image utility, desktop-publishing server

    @Test
    public void searchPopulationRunsTheUploadProgramWhichClosesItsTransferHistory() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        long before = JobTestData.number("select coalesce(max(cdc_transfer_history_id), 0) from b_cdc_transfer_history");
        long transfers = JobTestData.number("select count(*) from b_cdc_transfer");
        AdminSSBRemote admin = (AdminSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean(ServiceLocator.HOME_ADMIN_SSB);
        File log = new File(EnvironmentManager.getInstance().getConfig("export.log.path"), "xx");
        try {
            JobTestData.update("insert into b_server_property (property_key, property_value, property_type, description) values"
                    + " ('ELASTIC_SEARCH_ENABLED', 'true', 'System', 'JOUT'), ('ELASTIC_SEARCH_POPULATION_INTERVAL', '10', 'System', 'JOUT')");
            JobTestData.clearServerCache();
            admin.reloadElasticSearchProperties(bsession);
            long until = System.currentTimeMillis() + 60000;
            long id;
            while ((id = JobTestData.number("select min(cdc_transfer_history_id) from b_cdc_transfer_history where cdc_transfer_history_id > ? and transfer_end is not null", before)) == 0) {
                assertTrue("no closed transfer history after " + before, System.currentTimeMillis() < until);
                Thread.sleep(2000);
            }
            String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(logged, logged.contains(" url=" + EnvironmentManager.getInstance().getConfig("epim.connection.url") + " transferHistoryId=" + id + "\n"));
        } finally {
            JobTestData.update("delete from b_server_property where description = 'JOUT'");
            JobTestData.clearServerCache();
            admin.reloadElasticSearchProperties(bsession);
            JobTestData.update("delete from b_cdc_transfer_history where cdc_transfer_history_id > ?", before);
            if (transfers == 0) JobTestData.update("delete from b_cdc_transfer");
        }
    }

    @Test
    public void multiLanguageImportOfUtf8FileStoresTranslationsAndMessages() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JOUT", bsession);
        File zip = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "JOUT_translations.zip");
        File messages = new File(EnvironmentManager.getInstance().getConfig("import.conf.dir"), "eMessages_jo_JO.properties");
        Long jobId = null;
        try {
            JobTestData.update("insert into b_language (name, description, extension, default_ind, active_ind, type_ind, sequence_num) values ('JOUT_Lang', 'JOUT', 'jo_JO', 0, 1, 0, 99)");
            JobTestData.update("insert into b_code_set (name, description, uuid) values ('JOUT_Colours', 'JOUT', 'JOUT-uuid-1')");
            JobTestData.clearServerCache();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("Objects.csv"));
                out.write("Entity Type,Entity Name,UUID,Field Name,English,JOUT_Lang\nBcodeSet,JOUT_Colours,JOUT-uuid-1,name,Colours,Farbtöne ÄÖÜ\n".getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("Messages.csv"));
                out.write("Message Key,English,JOUT_Lang\njout.greeting,Greetings,Grüße\n".getBytes(StandardCharsets.UTF_8));
            }
            jobId = JobTestData.storeJob("47", null, JobTestData.syncInXml(null, zip.getAbsolutePath()), bsession);
            waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS);
            String all;
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("select all_languages from b_code_set where name = 'JOUT_Colours'")) {
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                all = rs.getString(1);
            }
            assertTrue(all, all != null && all.contains("Farbtöne ÄÖÜ") && all.contains("jo_JO"));
            String props = new String(Files.readAllBytes(messages.toPath()), StandardCharsets.US_ASCII);
            assertEquals("jout.greeting=Gr\\u00fc\\u00dfe", props.trim());
        } finally {
            JobTestData.remove("JOUT", bsession, jobId);
            JobTestData.update("delete from b_language where name = 'JOUT_Lang'");
            JobTestData.clearServerCache();
            zip.delete();
            messages.delete();
            new File(messages.getParentFile(), "eMessages_jo_JO_utf8.properties").delete();
        }
    }

    @Test
    public void regenerateVariantsJobWritesTheVariantFiles() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JOUT", bsession);
        EnvironmentManager env = EnvironmentManager.getInstance();
        File source = new File(env.getConfig("temp.file.base.directory.upload"), "JOUT_shoe.png");
        File variants = new File(env.getConfig("export.output.path"), "JOUT_variants");
        Long jobId = null;
        try {
            // the test makes its own image-store repositories, the master with the id MediaUtil names
            assumeTrue("repository 10001 is free", JobTestData.number("select count(*) from b_master_repository where master_repository_id >= 10000") == 0);
            JobTestData.mediaRepos("JOUT", bsession);
            RepositoryFacade rf = RepositoryFacade.getInstance();
            BmasterRepository master = rf.getMasterDetail(10001L, bsession).getMasterRepository();
            assertEquals("JOUT_DamMaster", master.getName());
            JobTestData.items(rf.getMasterRepository("JOUT_DamVariants", bsession), bsession,
                    new String[] {"SystemDefined", "JOUT_thumb", "jpg", variants.getAbsolutePath(), "images"});
            Long itemId = JobTestData.items(master, bsession, new String[] {"1", "JOUT_shoe.png", "image"}).get(0);
            Files.write(source.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 4, 2});
            JobTestData.clearServerCache();
            Reply r = RestApiClient.call("POST", "/rest/api/regenerateVariants?itemIds=" + itemId + "&variants=JOUT_thumb", RestApiClient.systemToken(), null);
            jobId = RestApiClient.data(r, 200).getLong("data");
            assertEquals(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(variants, "JOUT_shoe.jpg").toPath()));
        } finally {
            JobTestData.remove("JOUT", bsession, jobId);
            source.delete();
            for (File f : variants.listFiles() == null ? new File[0] : variants.listFiles()) f.delete();
            variants.delete();
        }
    }

    @Test
    public void publishJobWithAScriptFileRunsItOnTheDesktopPublishingServer() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JOUT", bsession);
        File script = new File(EnvironmentManager.getInstance().getConfig("publish.indesign.file.path"), "JOUT_catalog.jsx");
        Long jobId = null;
        try {
            BmasterRepository repo = JobTestData.repo("JOUT_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
            JobTestData.items(repo, bsession, new String[] {"JOUT-SKU-1", "JOUT Item 1"});
            String publishXml = JobTestData.publishXml("JOUT", "JOUT", repo, bsession)
                    .replace("&lt;output&gt;", "&lt;scriptFile&gt;JOUT_catalog.jsx&lt;/scriptFile&gt;&lt;output&gt;");
            JobTestData.clearServerCache();
            Files.write(script.toPath(), "app.consoleout('JOUT');\n".getBytes(StandardCharsets.UTF_8));
            jobId = JobTestData.storeJob("37", null, publishXml, bsession);
            String[] publish = waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS);
            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED.toString(), publish[0]);
            String xml = JobTestData.publishedXml(publish[1]);
            assertTrue(xml, xml.contains("<SKU_Item>JOUT-SKU-1</SKU_Item>"));
            String log = JobTestData.jobLog("publish.log.path", jobId);
            assertTrue(log, log.contains("Script success"));
        } finally {
            JobTestData.remove("JOUT", bsession, jobId);
            script.delete();
        }
    }
}
