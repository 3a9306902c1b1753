/*
 * Runs server-side jobs end to end against a running server and checks what each job leaves
 * behind. Every test logs in a system session and first removes objects left over under its own
 * name prefix. It then builds repositories, items, configurations or transmission options through
 * the facades, the REST client or the SOAP service. It stores or starts a job and polls the job's
 * history with waitForEnd until a deadline, then checks the status and the file, table rows or
 * item XML the job produced. Each finally block removes the prefixed objects and the job ids
 * collected so far, so a failed assertion still cleans up.
 */
package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static com.mitevan.epim.shared.catalog.JobTestData.waitForEnd;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.restservice.RestApiClient;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.restservice.RestApiClient.Reply;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PendRequest;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.Session;
import com.mitevan.stubs.webdav.WebDavServer;

import java.io.File;
import java.net.URI;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs stored in the database of the started server (scripts/server.sh start), run by its job timer
 * through the JMS queues: imports (sync-in) of a CSV file, of an empty and of a missing file, then an
 * export and a publish of the imported items. The test's objects are named "JIT_..." and removed. The jobs that run
 * outside programs (search population, multi-language import, publish with a script file, variant regeneration) use
 * the stand-ins of stubs/ and objects named "JOUT_..."; the image report and orphaned-image jobs those named "JIMG_...".
 */
public class JobsIT {

    /**
     * Three minutes. A test that waits for several jobs computes one deadline from this, so all of
     * its jobs share the 180000 ms instead of each getting its own.
     */
    private static final long WAIT_MS = 180000;

    /**
     * The three imports are stored together and polled against one deadline. The first must
     * complete, while the empty file and the missing file must end in error. The export and
     * publish jobs are stored only after that, so they see exactly the two imported items.
     */
    @Test
    public void importExportAndPublishJobsRunOnTheServer() throws Exception {
        // A direct facade session, made before the try because the finally block passes it to the
        // cleanup as well.
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // Clears JIT objects left by an aborted earlier run, so the repository name is free and
        // the item count below starts at zero.
        JobTestData.remove("JIT", bsession);
        // The files are written into the folder named by the server's sync-in setting, and their
        // absolute paths go into the job XML. The test therefore expects the server to read the
        // same paths it writes.
        File dir = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"));
        File csv = new File(dir, "JIT_items.csv");
        File empty = new File(dir, "JIT_empty.csv");
        // One slot per job: three imports, then the export, then the publish. A slot stays null
        // until its job is stored, and the whole array goes to the cleanup.
        Long[] jobs = new Long[5];
        try {
            // Two attributes, SKU and NAME, with one long value given per attribute in the same
            // order.
            BmasterRepository repo = JobTestData.repo("JIT_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
            // The import configuration and the publish definition are made before the cache clear
            // below, so the server loads them together with the repository.
            Long importConfigId = JobTestData.importConfig("JIT", repo, bsession);
            String publishXml = JobTestData.publishXml("JIT", "JIT", repo, bsession);
            // the server reloads its caches (attributes, image-store repositories) to see the objects made here
            Server server = new ServerServiceLocator().getserver(new URL(RestApiClient.BASE + "/services/server"));
            Session session = server.login("system", "system", true, "en_US");
            // The cache is cleared through the SOAP service, and that session is logged out at
            // once because it serves no other purpose here.
            server.clearDataCache(session, "ALL_ON_CLIENT", 0);
            server.logout(session);
            // A header and two rows. The item check and the export check further down expect
            // exactly these SKU and NAME values.
            Files.write(csv.toPath(), "SKU,NAME\nJIT-SKU-1,JIT Item 1\nJIT-SKU-2,JIT Item 2\n".getBytes(StandardCharsets.UTF_8));
            // A zero-byte file: the engine has no header line to read, so this job must end in
            // error.
            Files.write(empty.toPath(), new byte[0]);
            // Job type "1" with the repository and a sync-in XML naming the configuration and a
            // file. The three import jobs differ only in that file.
            jobs[0] = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, csv.getAbsolutePath()), bsession);
            jobs[1] = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, empty.getAbsolutePath()), bsession);
            jobs[2] = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, new File(dir, "JIT_missing.csv").getAbsolutePath()), bsession);
            // A single deadline for all five jobs, so time spent on the imports is no longer
            // available to the export and the publish.
            long until = System.currentTimeMillis() + WAIT_MS;
            // waitForEnd returns the history's status in [0] and its file name in [1]. Only the
            // status matters for the imports.
            assertEquals(EPIMConstants.SYNC_JOB_COMPLETED.toString(), waitForEnd(jobs[0], until)[0]);
            // an empty file and a missing file end the job in error (the engine fails reading the header or the file)
            assertEquals(EPIMConstants.SYNC_JOB_ERROR.toString(), waitForEnd(jobs[1], until)[0]);
            assertEquals(EPIMConstants.SYNC_JOB_ERROR.toString(), waitForEnd(jobs[2], until)[0]);
            // The loop below expects item i at index i - 1, so the XML list must come back in the
            // order the rows were imported.
            List<String> xmls = JobTestData.itemXmls(repo.getMasterRepositoryId());
            assertEquals(2, xmls.size());
            for (int i = 1; i <= 2; i++) {
                // Both the SKU and the NAME must appear as whole element values. Element text such
                // as >JIT-SKU-1< proves the value was not merely part of a longer string.
                assertTrue(xmls.get(i - 1), xmls.get(i - 1).contains(">JIT-SKU-" + i + "<") && xmls.get(i - 1).contains(">JIT Item " + i + "<"));
            }

            // export and publish of the imported items
            jobs[3] = EpimCustomHelper.makeExportRecodesToFileJob(bsession, repo, "JIT_export", "csv", null, null, null, null, null, null, null, false, null, null).getJobId();
            // Job type "37" is the publish job. It takes no repository because the repository is
            // named inside the publish XML.
            jobs[4] = JobTestData.storeJob("37", null, publishXml, bsession);
            String[] export = waitForEnd(jobs[3], until);
            assertEquals(EPIMConstants.EXPORT_JOB_COMPLETED.toString(), export[0]);
            // The history's file name is relative to the folder named by the export.output.path
            // setting.
            File exportFile = new File(EnvironmentManager.getInstance().getConfig("export.output.path"), export[1]);
            String exported = new String(Files.readAllBytes(exportFile.toPath()), StandardCharsets.UTF_8);
            // The file is deleted before the assertions, so a failed check does not leave it
            // behind.
            exportFile.delete();
            // header and items (in any order); each value is followed by the separator, the last one too
            String[] lines = exported.replace("\r", "").split("\n");
            // Sorting only from index 1 keeps the header first. For example, header, SKU-2, SKU-1
            // becomes header, SKU-1, SKU-2.
            Arrays.sort(lines, 1, lines.length);
            // Joining with "|" compares all three lines in one assertion and shows the whole
            // export if it fails.
            assertEquals("SKU,NAME,|JIT-SKU-1,JIT Item 1,|JIT-SKU-2,JIT Item 2,", String.join("|", lines));
            String[] publish = waitForEnd(jobs[4], until);
            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED.toString(), publish[0]);
            // publishedXml reads the publish output named by the history's file name in
            // publish[1].
            String xml = JobTestData.publishedXml(publish[1]);
            // Splitting on "<Item " gives one more part than there are items. Two items produce
            // three parts, and 3 - 1 = 2.
            assertEquals(xml, 2, xml.split("<Item ").length - 1);
            for (int i = 1; i <= 2; i++) {
                assertTrue(xml, xml.contains("<Item repo=\"JIT_Items\"><SKU_Item>JIT-SKU-" + i + "</SKU_Item><NAME_Item>JIT Item " + i + "</NAME_Item></Item>"));
            }
        } finally {
            // The array may still hold nulls for jobs that were never stored, and the cleanup
            // receives it as is.
            JobTestData.remove("JIT", bsession, jobs);
            csv.delete();
            empty.delete();
        }
    }

    // Transmission of an export job's file to FTP, SFTP, S3, WebDAV and Copy targets, each a server or folder on 127.0.0.1

    private static final String TX_USER = "jtx", TX_PASSWORD = "jtx-secret";

    /**
     * Stores two items and an export job (zipped CSV) per option that sends its file there, and waits for the
     * server to run them: the file of the first option arrives in the folder (read back from there), the
     * second option (a wrong password, if any) leaves the error in its job's log; then the REST call sends the
     * first job's file again.
     */
    private static void exportAndTransmit(String type, BtransmissionOption good, BtransmissionOption bad, File folder, String error) throws Exception {
        // Removes JTX items, repositories and jobs, and then the transmission options, left by an
        // earlier run.
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JTX", bsession);
        JobTestData.removeTransmissionOptions("JTX", bsession);
        // Index 0 holds the good option's job and index 1 the bad option's job. Both stay null for
        // a target that has no bad option.
        Long[] jobs = new Long[2];
        // Each slot holds the history returned by waitForEnd: status in [0] and file name in [1].
        // The finally block uses [1] to delete the local export file.
        String[][] histories = new String[2][];
        try {
            BmasterRepository repo = JobTestData.repo("JTX_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
            for (int i = 1; i <= 2; i++) {
                // The items are stored directly instead of being imported, so no sync-in job runs
                // before the exports.
                JobTestData.storeItem(repo, new String[] {"SKU", "NAME"}, new String[] {"JTX-SKU-" + i, "JTX Item " + i}, bsession);
            }
            Server server = new ServerServiceLocator().getserver(new URL(RestApiClient.BASE + "/services/server"));
            Session session = server.login("system", "system", true, "en_US");
            // The cache is cleared after the repository and items are stored, so the server's
            // export jobs see them.
            server.clearDataCache(session, "ALL_ON_CLIENT", 0);
            server.logout(session);
            BtransmissionOption[] options = {good, bad};
            long until = System.currentTimeMillis() + WAIT_MS;
            // The loop stops at the first null option. With bad null, only jobs[0] is made.
            for (int i = 0; i < 2 && options[i] != null; i++) {
                // The names become "JTX_<type>" and "JTX_<type>_bad". The name is also passed as
                // the export's name.
                options[i].setName("JTX_" + type + (i == 0 ? "" : "_bad"));
                // The option's id goes to the export job as a string, and true asks for the zipped
                // CSV.
                Long optionId = TransmissionOptionFacade.getInstance().storeTransmissionOption(options[i], bsession).getTransmissionOptionId();
                jobs[i] = EpimCustomHelper.makeExportRecodesToFileJob(bsession, repo, options[i].getName(), "csv", null, null, null, null, null, null,
                        optionId.toString(), true, null, null).getJobId();
            }
            // Even the bad option's export must end completed, because a failed transmission does
            // not change the job's status. Its failure is checked in the log below instead.
            for (int i = 0; i < 2 && jobs[i] != null; i++) {
                histories[i] = waitForEnd(jobs[i], until);
                assertEquals(EPIMConstants.EXPORT_JOB_COMPLETED.toString(), histories[i][0]);
            }
            // The good job's file name from its history is looked up in the target's folder, where
            // the local server stored the upload.
            File sent = new File(folder, histories[0][1]);
            // The upload is a zip, so zippedText unpacks its text before the same CR strip and
            // sort used for the plain export.
            String[] lines = JobTestData.zippedText(sent).replace("\r", "").split("\n");
            Arrays.sort(lines, 1, lines.length);
            assertEquals("SKU,NAME,|JTX-SKU-1,JTX Item 1,|JTX-SKU-2,JTX Item 2,", String.join("|", lines));
            if (bad != null) {
                // The bad job's file name must never appear in the target folder.
                assertFalse(new File(folder, histories[1][1]).exists());
                String log = JobTestData.exportLog(jobs[1]);
                // The log must contain both the generic failure line and the target-specific error
                // text the caller passes.
                assertTrue(log, log.contains("Catalog export transmitted fail") && log.contains(error));
            }
            // the REST call sends the finished job's file again
            assertTrue(sent.delete());
            // data(..., 200) expects status 200 from the resend. Its transmissionId is the good
            // option's id.
            RestApiClient.data(RestApiClient.call("GET", "/rest/api/jobs/" + jobs[0] + "/transmitFile?transmissionId=" + good.getTransmissionOptionId(),
                    RestApiClient.systemToken(), null), 200);
            // Checking the second item's line is enough to show the resent zip holds the full
            // export.
            assertTrue(sent.getPath(), sent.isFile() && JobTestData.zippedText(sent).contains("JTX-SKU-2,JTX Item 2,"));
        } finally {
            JobTestData.remove("JTX", bsession, jobs);
            JobTestData.removeTransmissionOptions("JTX", bsession);
            // Each finished job also left its export in the local output folder. Histories that
            // never ended are null and are skipped.
            for (String[] h : histories) {
                if (h != null) new File(EnvironmentManager.getInstance().getConfig("export.output.path"), h[1]).delete();
            }
        }
    }

    @Test
    public void exportJobSendsItsFileToAnFtpServer() throws Exception {
        File home = Files.createTempDirectory("JTX_ftp").toFile();
        File folder = new File(home, "exports");
        // The target folder must exist before the upload, since the option names it as the
        // destination.
        folder.mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(2121);
        // Passive data connections are pinned to the loopback address and to the port range
        // 2122-2129.
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassivePorts("2122-2129");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(TX_USER);
        user.setPassword(TX_PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // Apache FtpServer denies uploads to a user without WritePermission, so without this
        // authority the good export would fail as well.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        // The user is registered before the server is created and started.
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            // The bad option differs only in its password, and the job log must then contain "FTP
            // server login failure".
            exportAndTransmit("FTP", JobTestData.transmissionOption("FTP", "127.0.0.1", "2121", TX_USER, TX_PASSWORD, "exports", null),
                    JobTestData.transmissionOption("FTP", "127.0.0.1", "2121", TX_USER, "wrong", "exports", null), folder, "FTP server login failure");
        } finally {
            // The server is stopped before its folder is deleted.
            ftp.stop();
            FileUtils.deleteDirectory(home);
        }
    }

    @Test
    public void exportJobSendsItsFileToAnSftpServer() throws Exception {
        // Apache SSHD with a fresh host key and SFTP. VirtualFileSystemFactory roots every session
        // at home, so "exports" resolves to home/exports.
        File home = Files.createTempDirectory("JTX_sftp").toFile();
        File folder = new File(home, "exports");
        folder.mkdir();
        // A new EC 256-bit key is generated on every run, which is why the known-hosts file is
        // rewritten below each time.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(2221);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Only the TX user with the TX password is accepted. The third lambda argument, the
        // session, is not used.
        sshd.setPasswordAuthenticator((name, password, s) -> TX_USER.equals(name) && TX_PASSWORD.equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        // the server's host key, as JSch looks a host on another port than 22 up
        File knownHosts = new File(EnvironmentManager.getInstance().getConfig("sftp.known.hosts"));
        // Files.write truncates, so the file named by the sftp.known.hosts setting holds only this
        // entry. Its "[host]:port key" form is needed because the port is not 22.
        Files.write(knownHosts.toPath(), ("[127.0.0.1]:2221 " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            // A wrong password must put "transmitFile type= sftp" into the failing job's log.
            exportAndTransmit("SFTP", JobTestData.transmissionOption("SFTP", "127.0.0.1", "2221", TX_USER, TX_PASSWORD, "exports", null),
                    JobTestData.transmissionOption("SFTP", "127.0.0.1", "2221", TX_USER, "wrong", "exports", null), folder, "transmitFile type= sftp");
        } finally {
            sshd.stop();
            // The known-hosts entry is removed after the server stops, because it matches only
            // this run's key.
            knownHosts.delete();
            FileUtils.deleteDirectory(home);
        }
    }

    @Test
    public void exportJobSendsItsFileToAnS3Bucket() throws Exception {
        // A jclouds filesystem blob store rooted at a temp folder. Each container is a subfolder,
        // so objects uploaded to exports/ appear as files under root/jtx-bucket/exports.
        File root = Files.createTempDirectory("JTX_s3").toFile();
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", root.getAbsolutePath());
        // These credentials belong only to the local filesystem store. The S3 credentials are set
        // on the proxy further down.
        BlobStoreContext context = ContextBuilder.newBuilder("filesystem").credentials("identity", "credential").overrides(properties)
                .build(BlobStoreContext.class);
        // The bucket the options name must exist before the proxy serves it. A null location means
        // the store's default.
        context.getBlobStore().createContainerInLocation(null, "jtx-bucket");
        // S3Proxy with Jackson's XML mapper (left off the tests' class path, see the pom) in a class loader of their own,
        // at the address the shipped settings name (amazon.s3.endpoint)
        File jar = new File(S3Proxy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The dataformat jar is taken in the same version as the Jackson core on the class path.
        String v = com.fasterxml.jackson.core.json.PackageVersion.VERSION.toString();
        // The four ".." climb from the S3Proxy jar's version folder through org/gaul/s3proxy up to
        // the repository root, then descend to jackson-dataformat-xml of that version.
        File xml = new File(jar.getParentFile(), "../../../../com/fasterxml/jackson/dataformat/jackson-dataformat-xml/" + v + "/jackson-dataformat-xml-" + v + ".jar");
        // A child-first loader for S3Proxy and Jackson XML classes only. Every other class, such
        // as BlobStore and URI, comes from the parent, so the reflective calls below find methods
        // whose parameter types match the test's own.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), xml.toURI().toURL()}, JobsIT.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("org.gaul.") && !name.startsWith("com.fasterxml.jackson.dataformat.xml.")) return super.loadClass(name, resolve);
                // Locking on the class-loading lock and checking findLoadedClass first keeps a
                // name from being defined twice by this loader.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        // Everything from here on uses reflection, because these classes come from the new loader
        // and are not the S3Proxy class the test was compiled against.
        Class<?> type = loader.loadClass("org.gaul.s3proxy.AuthenticationType");
        Object builder = loader.loadClass("org.gaul.s3proxy.S3Proxy").getMethod("builder").invoke(null);
        builder.getClass().getMethod("blobStore", BlobStore.class).invoke(builder, context.getBlobStore());
        // The proxy listens at the endpoint the server's amazon.s3.endpoint setting names, so the
        // export jobs reach it without any other setting.
        builder.getClass().getMethod("endpoint", URI.class).invoke(builder, URI.create(EnvironmentManager.getInstance().getConfig("amazon.s3.endpoint")));
        // The TX user acts as the access key and the TX password as the secret, with either V2 or
        // V4 request signing accepted.
        builder.getClass().getMethod("awsAuthentication", type, String.class, String.class).invoke(builder, type.getField("AWS_V2_OR_V4").get(null), TX_USER, TX_PASSWORD);
        Object s3 = builder.getClass().getMethod("build").invoke(builder);
        s3.getClass().getMethod("start").invoke(s3);
        // Polls every 100 ms until the proxy reports STARTED, with no upper limit on the wait.
        while (!"STARTED".equals(s3.getClass().getMethod("getState").invoke(s3))) {
            Thread.sleep(100);
        }
        // The option's JSON without its secret. Adding TX_PASSWORD and "\"}" completes the good
        // option, while adding wrong"} gives the failing one.
        String props = "{\"AccessKey\":\"" + TX_USER + "\",\"BucketName\":\"jtx-bucket\",\"FolderName\":\"exports\",\"SecretKey\":\"";
        try {
            exportAndTransmit("AmazonS3", JobTestData.transmissionOption("AmazonS3", null, null, null, null, null, props + TX_PASSWORD + "\"}"),
                    JobTestData.transmissionOption("AmazonS3", null, null, null, null, null, props + "wrong\"}"),
                    new File(root, "jtx-bucket/exports"), "S3 failed to upload file");
        } finally {
            // The proxy is stopped before its class loader and the blob-store context are closed
            // and the folder is deleted.
            s3.getClass().getMethod("stop").invoke(s3);
            loader.close();
            context.close();
            FileUtils.deleteDirectory(root);
        }
    }

    @Test
    public void exportJobSendsItsFileToAWebDavServer() throws Exception {
        File root = Files.createTempDirectory("JTX_dav").toFile();
        File folder = new File(root, "exports");
        folder.mkdir();
        // A WebDAV server on port 8091 serving root, protected by the TX user and password, so the
        // options' "exports" folder is root/exports.
        WebDavServer dav = new WebDavServer(8091, root, TX_USER, TX_PASSWORD);
        dav.start();
        try {
            // The URL goes in the server field with no port. A wrong password must log the 401
            // status for the exports URL.
            exportAndTransmit("WEBDAV", JobTestData.transmissionOption("WEBDAV", "http://127.0.0.1:8091/", null, TX_USER, TX_PASSWORD, "exports", null),
                    JobTestData.transmissionOption("WEBDAV", "http://127.0.0.1:8091/", null, TX_USER, "wrong", "exports", null), folder,
                    "Error connecting to http://127.0.0.1:8091/exports/ with status code: 401");
        } finally {
            dav.stop();
            FileUtils.deleteDirectory(root);
        }
    }

    @Test
    public void exportJobCopiesItsFileToAFolder() throws Exception {
        // The temp folder itself is the Copy target. There is no failing option and no expected
        // error, so only the good path of exportAndTransmit runs.
        File folder = Files.createTempDirectory("JTX_copy").toFile();
        try {
            exportAndTransmit("Copy", JobTestData.transmissionOption("Copy", folder.getAbsolutePath(), null, null, null, null, null), null, folder, null);
        } finally {
            FileUtils.deleteDirectory(folder);
        }
    }
    // Image-store jobs and code-set renames, reached from their REST calls
    @Test
    public void imageReportListsTheImagesAndOrphanedImageJobRemovesAnImageNoItemNames() throws Exception {
        // Two image-store jobs in one test: the report must leave files alone, and the orphan job
        // must remove only the file no item names.
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JIMG", bsession);
        EnvironmentManager env = EnvironmentManager.getInstance();
        File source = new File(env.getConfig("temp.file.base.directory.upload"), "JIMG_shoe.png");
        // The variant folder sits under the export output folder, and the variant definition below
        // points at it.
        File variants = new File(env.getConfig("export.output.path"), "JIMG_variants");
        // A file whose base name matches the item's image, so it counts as named and must survive.
        File named = new File(variants, "JIMG_shoe.jpg");
        // A file no item names, so the orphan job must remove it.
        File orphan = new File(variants, "JIMG_gone.jpg");
        // jobs[0] is the report job and jobs[1] the orphan job. reports holds the folder each one
        // wrote.
        Long[] jobs = new Long[2];
        File[] reports = new File[2];
        try {
            // the image-store repositories of the test, the master with the id MediaUtil names
            assumeTrue("repository 10001 is free", JobTestData.number("select count(*) from b_master_repository where master_repository_id >= 10000") == 0);
            // Creates the test's image-store repositories with the JIMG prefix.
            JobTestData.mediaRepos("JIMG", bsession);
            RepositoryFacade rf = RepositoryFacade.getInstance();
            // One variant definition, JIMG_thumb in jpg, whose output folder is the variants
            // folder.
            JobTestData.items(rf.getMasterRepository("JIMG_DamVariants", bsession), bsession,
                    new String[] {"SystemDefined", "JIMG_thumb", "jpg", variants.getAbsolutePath(), "images"});
            // The single item of master 10001, naming JIMG_shoe.png. Its id is the only one given
            // to the report.
            Long itemId = JobTestData.items(rf.getMasterDetail(10001L, bsession).getMasterRepository(), bsession, new String[] {"1", "JIMG_shoe.png", "image"}).get(0);
            variants.mkdirs();
            Files.write(source.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
            Files.write(named.toPath(), new byte[] {1});
            Files.write(orphan.toPath(), new byte[] {2});
            // The repositories and items were made directly, so the server's cache is cleared
            // before the REST calls.
            JobTestData.clearServerCache();
            String token = RestApiClient.systemToken();
            // The REST reply must have status 200 and carries the new job's id in "data".
            jobs[0] = RestApiClient.data(RestApiClient.call("POST", "/rest/api/imageReport?itemIds=" + itemId, token, null), 200).getLong("data");
            String[] ended = waitForEnd(jobs[0], System.currentTimeMillis() + WAIT_MS);
            // Both image jobs end with the generate-variants completed status.
            assertEquals(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED.toString(), ended[0]);
            // the image utility writes its report into the folder the history's file name names
            reports[0] = new File(env.getConfig("export.output.path"), ended[1]);
            // The report inside that folder is named after the job id, for example
            // imageReport_42.csv for job 42.
            String report = new String(Files.readAllBytes(new File(reports[0], "imageReport_" + jobs[0] + ".csv").toPath()), StandardCharsets.UTF_8);
            // One row for the item's file, with yes for its source and yes for the JIMG_thumb
            // variant. The orphan file does not appear because the report is limited to the given
            // item.
            assertEquals("\"File\",\"Source\",\"JIMG_thumb\"\n\"JIMG_shoe.png\",yes,yes\n", report);
            // The report only lists files, so the orphan is still there afterwards.
            assertTrue(orphan.exists());

            // The orphan job takes no parameters and scans the image stores itself.
            jobs[1] = RestApiClient.data(RestApiClient.call("POST", "/rest/api/deleteOrphanedImages", token, null), 200).getLong("data");
            ended = waitForEnd(jobs[1], System.currentTimeMillis() + WAIT_MS);
            assertEquals(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED.toString(), ended[0]);
            assertFalse(orphan.exists());
            // The named file must be kept while only the orphan goes.
            assertTrue(named.exists());
            reports[1] = new File(env.getConfig("export.output.path"), ended[1]);
            report = new String(Files.readAllBytes(new File(reports[1], "imageReport_" + jobs[1] + ".csv").toPath()), StandardCharsets.UTF_8);
            // The orphan job's report lists the removed file by its absolute path, followed by
            // "removed".
            assertTrue(report, report.contains(orphan.getAbsolutePath() + "\",\"removed\""));
        } finally {
            JobTestData.remove("JIMG", bsession, jobs);
            source.delete();
            FileUtils.deleteDirectory(variants);
            // Both report folders are deleted. A slot stays null if its job never ended.
            for (File f : reports) if (f != null) FileUtils.deleteDirectory(f);
        }
    }

    @Test
    public void renamedCodeReachesTheItemsOfTheRepository() throws Exception {
        // Renaming a code through the REST patch, with the repository listed, starts a replace job
        // that rewrites the stored items.
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JIT_CS", bsession);
        String token = RestApiClient.systemToken();
        // The code set type is made first, since the code set below needs its id.
        long typeId = RestApiClient.createCodeSetType("JIT_CS_type");
        Long codeSetId = null;
        Long replaceJob = null;
        try {
            // One level with a single detail, JIT-OLD. The 201 reply returns the new codeSetId
            // under "data".
            codeSetId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/codeSets", token, "{\"name\":\"JITCS_sizes\",\"codeSetTypeId\":" + typeId
                    + ",\"pathCode\":0,\"numLevels\":1,\"codeSetDetailList\":[{\"code\":\"JIT-OLD\",\"description\":\"old\",\"parentCode\":\"\",\"sequenceNum\":1,\"isActiveInd\":1}]}"), 201)
                    .getJSONObject("data").getLong("codeSetId");
            BmasterRepository repo = JobTestData.repo("JIT_CS_Items", "EPIM", new String[] {"SKU", "SIZE"}, new long[] {0, 0}, null, bsession);
            // SIZE is bound to the code set, so the item's SIZE value JIT-OLD is a code of that
            // set.
            JobTestData.useCodeSet(repo, "SIZE", codeSetId);
            JobTestData.storeItem(repo, new String[] {"SKU", "SIZE"}, new String[] {"JIT-CS-1", "JIT-OLD"}, bsession);
            // The repository and item were written directly, so the server's cache is cleared
            // before the patch.
            RestApiClient.data(RestApiClient.call("POST", "/rest/api/server/clearCache?type=All", token, null), 200);
            // The set has a single detail, so index 0 gives the id the edit must name.
            long detailId = RestApiClient.data(RestApiClient.call("GET", "/rest/api/codeSets/" + codeSetId + "/codeSetDetails", token, null), 200)
                    .getJSONArray("data").getJSONObject(0).getLong("codeSetDetailId");
            // An edit of that detail to JIT-NEW. Naming the repository in repoIdList is what makes
            // the server start the replace job on its items.
            RestApiClient.data(RestApiClient.patch("/rest/api/codeSets/" + codeSetId, token, "{\"codeSetDetailUpdateList\":[{\"action\":\"edit\",\"codeSetDetail\":{\"codeSetId\":"
                    + codeSetId + ",\"codeSetDetailId\":" + detailId + ",\"code\":\"JIT-NEW\",\"description\":\"new\",\"parentCode\":\"\",\"sequenceNum\":1,\"isActiveInd\":1}}],"
                    + "\"repoIdList\":[" + repo.getMasterRepositoryId() + "]}"), 200);
            // The patch does not return the job's id, so it is looked up as the repository's job
            // of type "29".
            replaceJob = JobTestData.jobOf(repo, "29");
            assertEquals(EPIMConstants.REPLACE_ALL_JOB_COMPLETED.toString(), waitForEnd(replaceJob, System.currentTimeMillis() + WAIT_MS)[0]);
            String xml = JobTestData.itemXmls(repo.getMasterRepositoryId()).get(0);
            // The item must now hold JIT-NEW and no longer contain JIT-OLD anywhere.
            assertTrue(xml, xml.contains(">JIT-NEW<") && !xml.contains("JIT-OLD"));
        } finally {
            // The repository and job go first, then the code set, and the code set type last,
            // because the set refers to the type.
            JobTestData.remove("JIT_CS", bsession, replaceJob);
            if (codeSetId != null) {
                RestApiClient.call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null);
            }
            RestApiClient.deleteCodeSetType(typeId);
        }
    }
    @Test
    public void transmissionToARefusingTargetAnswersItsError() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JIT_TX", bsession);
        // The file sits in the export output folder, where the ended job's file name points.
        File file = new File(EnvironmentManager.getInstance().getConfig("export.output.path"), "JIT_TX_items.csv");
        Long jobId = null;
        Long optionId = null;
        try {
            Files.write(file.toPath(), "SKU\nJIT-TX-1\n".getBytes(StandardCharsets.UTF_8));
            int closedPort;
            // Binding to port 0 picks a free port. Try-with-resources closes the socket before the
            // call, so nothing listens there and connections are refused.
            try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                closedPort = s.getLocalPort();
            }
            BtransmissionOption ftp = new BtransmissionOption();
            // An FTP option aimed at that closed port. The credentials are never checked because
            // no connection is made.
            ftp.setName("JIT_TX_ftp"); ftp.setTransTypeCode("FTP"); ftp.setFtpServerName("127.0.0.1"); ftp.setFtpPort(String.valueOf(closedPort));
            ftp.setFtpUsername("jit"); ftp.setFtpPassword("jit"); ftp.setFtpPassiveInd(1L);
            optionId = TransmissionOptionFacade.getInstance().storeTransmissionOption(ftp, bsession).getTransmissionOptionId();
            // A job of type "12" stored already ended and naming the file, so transmitFile can be
            // called without running a job first.
            jobId = JobTestData.storeEndedJob("12", file.getName(), bsession);
            RestApiClient.Reply r = RestApiClient.call("GET", "/rest/api/jobs/" + jobId + "/transmitFile?transmissionId=" + optionId, RestApiClient.systemToken(), null);
            // The REST call must report the failure to its caller with a status of 400 or more and
            // the refusal text in the body.
            assertTrue(r.toString(), r.code >= 400 && r.body.contains("Connection refused"));
        } finally {
            // The job, then the option, then the file are removed. The null checks cover a failure
            // before they were made.
            JobTestData.remove("JIT_TX", bsession, jobId);
            if (optionId != null) {
                TransmissionOptionFacade.getInstance().deleteTransmissionOption(optionId, bsession);
            }
            file.delete();
        }
    }

    // Update-all, validation, snapshot and pending-request export jobs started through the SOAP service

    private static Server server() throws Exception {
        // Builds a new SOAP client on the server's /services/server address each time it is
        // called.
        return new ServerServiceLocator().getserver(new URL(RestApiClient.BASE + "/services/server"));
    }

    /**
     * Sets PRICE on every item of the repository through the SOAP update-all call, then checks
     * each item's XML.
     */
    @Test
    public void updateAllJobChangesTheItems() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JBU", bsession);
        Long jobId = null;
        Server server = server();
        Session session = null;
        try {
            BmasterRepository repo = JobTestData.repo("JBU_Items", "EPIM", new String[] {"SKU", "PRICE"}, new long[] {0, 0}, null, bsession);
            // One SOAP session is used for all calls and logged out in the finally block.
            session = JobTestData.soapSession(server);
            Repository rep = server.getRepositoryByName(session, "JBU_Items", true);
            // Two items, JBU-1 and JBU-2, both with price 1.00.
            JobTestData.soapItems(server, session, rep, "1.00", "JBU-1", "JBU-2");
            String price = null;
            // The SOAP update names attributes by system name, so the one whose display name is
            // PRICE is found first.
            for (Attribute a : server.getRepositoryAttributeList(session, rep)) if (a.getName().equals("PRICE")) price = a.getSystemName();
            // No search conditions, yet the test expects both items to change. The returned value
            // is the id of the job the call started.
            jobId = server.updateItems(session, rep, new KeyValuePair[] { new KeyValuePair(price, "9.99") }, new SearchCondition[0], true);
            assertEquals(EPIMConstants.UPDATE_ALL_JOB_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            for (String xml : JobTestData.itemXmls(repo.getMasterRepositoryId())) {
                // Every item must hold 9.99 and no longer hold 1.00.
                assertTrue(xml, xml.contains(">9.99<") && !xml.contains(">1.00<"));
            }
        } finally {
            // The SOAP session is closed before the objects are removed.
            if (session != null) server.logout(session);
            JobTestData.remove("JBU", bsession, jobId);
        }
    }

    /**
     * Each validation job is started only after the previous one has ended, and each must
     * complete. The third proves the repository accepts a new job after the empty run.
     */
    @Test
    public void validationJobEndsAndTheNextJobOnTheRepositoryRuns() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JBV", bsession);
        Long[] jobs = new Long[3];
        Server server = server();
        Session session = null;
        try {
            JobTestData.repo("JBV_Items", "EPIM", new String[] {"SKU", "PRICE"}, new long[] {0, 0}, null, bsession);
            session = JobTestData.soapSession(server);
            Repository rep = server.getRepositoryByName(session, "JBV_Items", true);
            JobTestData.soapItems(server, session, rep, "1.00", "JBV-1");
            long until = System.currentTimeMillis() + WAIT_MS;
            // Option 0 covers every item, which here is the single JBV-1.
            jobs[0] = server.validateRepositoryOption(session, rep, 0);
            assertEquals(EPIMConstants.VALIDATION_JOB_COMPLETED.toString(), waitForEnd(jobs[0], until)[0]);
            // option 1 (items in error or not validated): none left, the job ends without batches
            jobs[1] = server.validateRepositoryOption(session, rep, 1);
            assertEquals(EPIMConstants.VALIDATION_JOB_COMPLETED.toString(), waitForEnd(jobs[1], until)[0]);
            // A repeat of option 0 after the run without batches must still run and complete.
            jobs[2] = server.validateRepositoryOption(session, rep, 0);
            assertEquals(EPIMConstants.VALIDATION_JOB_COMPLETED.toString(), waitForEnd(jobs[2], until)[0]);
        } finally {
            if (session != null) server.logout(session);
            JobTestData.remove("JBV", bsession, jobs);
        }
    }

    @Test
    public void snapshotJobOfASavedSetWritesItsRows() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JBS", bsession);
        Long jobId = null;
        Long savedSetId = null;
        Server server = server();
        Session session = null;
        try {
            BmasterRepository repo = JobTestData.repo("JBS_Items", "EPIM", new String[] {"SKU", "PRICE"}, new long[] {0, 0}, null, bsession);
            session = JobTestData.soapSession(server);
            Repository rep = server.getRepositoryByName(session, "JBS_Items", true);
            // The ids of JBS-1 and JBS-2 become the saved set's items.
            ArrayList<Long> ids = JobTestData.soapItems(server, session, rep, "1.00", "JBS-1", "JBS-2");
            JobTestData.soapItems(server, session, rep, "1.00", "JBS-3"); // not in the set: gets no row
            // The saved set is made through the facade from those two ids.
            BsavedSet set = SavedSetFacade.getInstance().createSavedSetAndAddItems(repo, ids, false, bsession);
            savedSetId = set.getSavedSetId();
            // Every repository has its own snapshot table, b_snapshot_<repository id>.
            String table = "b_snapshot_" + repo.getMasterRepositoryId();
            // Rows left in the table are deleted first, so the row check afterwards counts only
            // this job's output.
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("delete from " + table)) {
                ps.executeUpdate();
            }
            // The snapshot is asked by repository id and saved-set name, and the call returns the
            // job's id.
            jobId = server.snapshotSavedSet(session, repo.getMasterRepositoryId(), set.getName());
            assertEquals(EPIMConstants.SNAPSHOT_JOB_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            String sku = null;
            // Snapshot columns are named f_<format attribute id>, so SKU's column is found through
            // the profile's format attributes.
            for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId())) {
                if (fa.getName().equals("SKU")) sku = "f_" + fa.getFormatAttrId();
            }
            // Ordered by item_id. JBS-1 was stored before JBS-2, so it comes first.
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("select " + sku + " from " + table + " order by item_id")) {
                ResultSet rs = ps.executeQuery();
                for (String expected : new String[] {"JBS-1", "JBS-2"}) {
                    assertTrue(rs.next());
                    assertEquals(expected, rs.getString(1));
                }
                // A third row would mean JBS-3, which is outside the set, was written too.
                assertTrue(!rs.next());
            }
        } finally {
            if (session != null) server.logout(session);
            // The saved set is deleted before the repository it belongs to is removed.
            if (savedSetId != null) SavedSetFacade.getInstance().deleteSavedSet(savedSetId, bsession);
            JobTestData.remove("JBS", bsession, jobId);
        }
    }

    @Test
    public void pendingRequestExportJobWritesItsFile() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JBP", bsession);
        Long jobId = null;
        Server server = server();
        Session session = null;
        try {
            JobTestData.repo("JBP_Items", "EPIM", new String[] {"SKU", "PRICE"}, new long[] {0, 0}, null, bsession);
            session = JobTestData.soapSession(server);
            Repository rep = server.getRepositoryByName(session, "JBP_Items", true);
            // a pending request on an item: its row is written
            long itemId = JobTestData.soapItems(server, session, rep, "1.00", "JBP-1").get(0);
            for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
                // The pending request sets PRICE on JBP-1 to 2.50. It is made only when the PRICE
                // attribute is found.
                if (a.getName().equals("PRICE")) server.createPendRequest(session, new PendRequest(0, rep.getRepositoryId(), itemId, "0", null,
                        "12/31/2099", null, 0, new KeyValuePair[] { new KeyValuePair(a.getSystemName(), "2.50") }));
            }
            // No filters are given, so the export covers the repository's pending requests.
            jobId = server.exportPendingRequest(session, rep, null, null, null, null, 0, null);
            String[] end = waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS);
            assertEquals(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED.toString(), end[0]);
            // The history's file name is relative to the export output folder, and the file is a
            // zip read through zippedText.
            File file = new File(EnvironmentManager.getInstance().getConfig("export.output.path"), end[1]);
            String text = JobTestData.zippedText(file);
            // The file is deleted before the content check, and the check also fails if it was not
            // there.
            assertTrue(file.getPath(), file.delete());
            assertTrue(text, text.contains("JBP-1") && text.contains("2.50"));
        } finally {
            if (session != null) server.logout(session);
            JobTestData.remove("JBP", bsession, jobId);
        }
    }

    // Promotion of a staging repository's items into its production repository: REST (validated first) and SOAP (not validated)

    @Test
    public void promoteJobsCopyStagingItemsIntoTheProductionRepository() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JBR", bsession);
        Long[] jobs = new Long[2];
        String token = RestApiClient.systemToken();
        Server server = server();
        Session session = null;
        SavedSet set = null;
        try {
            // The production repository. STATE receives the target value that promotion writes.
            BmasterRepository prod = JobTestData.repo("JBR_Prod", "EPIM", new String[] {"SKU", "PRICE", "STATE"}, new long[] {0, 0, 0}, null, bsession);
            // the staging repository on the production one's profile, paired with it, and its promotion settings
            long stage = RestApiClient.data(RestApiClient.call("POST", "/rest/api/repositories", token,
                    "{\"name\":\"JBR_Stage\",\"tabName\":\"JBR_Stage\",\"repositoryType\":1,\"profileId\":" + prod.getBprofile().getProfileId()
                    + ",\"sequenceId\":" + prod.getBtradingPartnerByOwnerTradingPartnerId().getTradingPartnerId() + ",\"repositoryGroupId\":"
                    + prod.getBrepositoryGroup().getRepositoryGroupId() + ",\"stagingProductionInd\":1,\"stagingProdPartnerRepoId\":"
                    + prod.getMasterRepositoryId() + "}"), 201).getJSONObject("data").getLong("repositoryId");
            // Promotion settings of the staging repository: validation options "0", STATE set to
            // promoted on the source items and to live on the target items.
            RestApiClient.data(RestApiClient.call("PUT", "/rest/api/repositories/" + stage + "/promotion", token, "{\"promotionConfigEnabled\":true,"
                    + "\"validationOptions\":\"0\",\"repositoryId\":\"" + stage + "\",\"repositoryName\":\"JBR_Stage\","
                    + "\"srcUpdateAttr\":{\"STATE\":\"promoted\"},\"targetUpdateAttr\":{\"STATE\":\"live\"}}"), 200);
            session = JobTestData.soapSession(server);
            Repository rep = server.getRepositoryByName(session, "JBR_Stage", true);
            // Both staging items have price 2.00, and their ids are used by the REST and SOAP
            // promotions.
            ArrayList<Long> ids = JobTestData.soapItems(server, session, rep, "2.00", "JBR-1", "JBR-2");
            // Production already holds JBR-1 at 1.00. Its id must survive, which proves the
            // promotion updates it instead of adding a new row.
            long kept = JobTestData.soapItems(server, session, server.getRepositoryByName(session, "JBR_Prod", true), "1.00", "JBR-1").get(0);
            long until = System.currentTimeMillis() + WAIT_MS;
            // JBR-1 updates the production item of its key, JBR-2 is new; STATE is set on both sides
            jobs[0] = RestApiClient.data(RestApiClient.call("POST", "/rest/api/items/promote?repositoryId=" + stage + "&itemIdList="
                    + ids.get(0) + "," + ids.get(1), token, null), 200).getLong("data");
            // The REST promotion must end completed before production is read.
            assertEquals(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED.toString(), waitForEnd(jobs[0], until)[0]);
            List<String> xmls = JobTestData.itemXmls(prod.getMasterRepositoryId());
            // Two production items: the updated JBR-1 and the new JBR-2.
            assertEquals(xmls.toString(), 2, xmls.size());
            // Index 0 is JBR-1, which now has the staged price 2.00 and STATE live. Index 1 is
            // JBR-2, copied with 2.00.
            assertTrue(xmls.toString(), xmls.get(0).contains(">JBR-1<") && xmls.get(0).contains(">2.00<") && xmls.get(0).contains(">live<")
                    && xmls.get(1).contains(">JBR-2<") && xmls.get(1).contains(">2.00<"));
            // The lowest item id in production is still the original JBR-1, so no replacement row
            // was made.
            assertEquals(kept, JobTestData.number("select min(item_id) from b_master_repository_item where repository_id = ?",
                    prod.getMasterRepositoryId()));
            // The staging item has its STATE set to promoted.
            assertTrue(JobTestData.itemXmls(stage).get(0).contains(">promoted<"));
            // a saved set of JBR-2, changed
            String price = null;
            for (Attribute a : server.getRepositoryAttributeList(session, rep)) if (a.getName().equals("PRICE")) price = a.getSystemName();
            // JBR-2 on staging changes to 3.00, which the SOAP promotion must carry over.
            server.updateItem(session, rep, ids.get(1), new KeyValuePair[] { new KeyValuePair(price, "3.00") });
            set = new SavedSet(0, "JBR_set", null, rep.getRepositoryId(), 0);
            // createSavedSet returns the new id, which is put back on the object so the later
            // calls and the cleanup can use it.
            set.setSavedSetId(server.createSavedSet(session, set));
            server.addItemsToSavedSet(session, set, new long[] { ids.get(1) });
            // The promotion runs from the saved set JBR_set of JBR_Stage. The first value of the
            // returned array holds the job id as text.
            jobs[1] = Long.valueOf(server.promoteFromSavedSet(session, new PromotionHelper(0, 20, "JBR_set", "JBR_Stage", null, null, null, null,
                    null, null).toXml())[0].getValue());
            assertEquals(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED.toString(), waitForEnd(jobs[1], until)[0]);
            xmls = JobTestData.itemXmls(prod.getMasterRepositoryId());
            // Still two production items, and JBR-2 now carries 3.00.
            assertTrue(xmls.toString(), xmls.size() == 2 && xmls.get(1).contains(">3.00<"));
        } finally {
            // The saved set is deleted through the session, so this must happen before the logout.
            if (set != null && set.getSavedSetId() > 0) server.deleteSavedSet(session, set);
            if (session != null) server.logout(session);
            JobTestData.remove("JBR", bsession, jobs);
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
            // Sets the repository's workflow settings to the flow JWF-flow.
            JobTestData.workflowSettings(repo, "JWF-flow");
            // The workflow settings and the import configuration were written directly, so the
            // server's cache is cleared.
            RestApiClient.clearServerCache();
            Files.write(csv.toPath(), "SKU,NAME\nJWF-SKU-1,JWF Item 1\n".getBytes(StandardCharsets.UTF_8));
            // A sync-in job whose extra pairs ask it to save its items into JWF_set and send that
            // set to the workflow server.
            jobId = JobTestData.storeJob("1", repo, JobTestData.jobXml(importConfigId, csv.getAbsolutePath(),
                    "SAVED_SET_SEND_TO_WORKFLOW", "1", "SAVED_SET_NAME", "JWF_set"), bsession);
            assertEquals(EPIMConstants.SYNC_JOB_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            // The saved set made by the job, looked up by name within the repository.
            savedSet = SavedSetFacade.getInstance().getSavedSet("JWF_set", repo.getMasterRepositoryId(), bsession);
            // The workflow server's record is found by the set's id, and its fields must match the
            // flow, set, repository and operation.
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
        // A timestamp in the name lets the loop pick this run's request among those the service
        // has received before.
        String scenario = "JDD_scenario_" + System.currentTimeMillis();
        Long jobId = null;
        try {
            // Job type "51" with no repository. The job XML carries only the scenario name.
            jobId = JobTestData.storeJob("51", null, JobTestData.jobXml(null, null, "SYNC_DEDUP_SCENARIO", scenario), bsession);
            JSONObject request = null;
            // The sleep runs after each pass, so even the pass that finds the request is followed
            // by one more 2 second wait. The assertion stops the loop at the deadline.
            for (long until = System.currentTimeMillis() + WAIT_MS; request == null; Thread.sleep(2000)) {
                assertTrue("no request of job " + jobId, System.currentTimeMillis() < until);
                JSONArray requests = JobTestData.dedupRequests();
                for (int i = 0; i < requests.length(); i++) {
                    // If more than one request names the scenario, the last one wins.
                    if (scenario.equals(requests.getJSONObject(i).getJSONObject("operation").getJSONObject("opParams").getString("scenario"))) {
                        request = requests.getJSONObject(i);
                    }
                }
            }
            assertEquals("RunScenario", request.getJSONObject("operation").getString("opName"));
            // The request must carry the API key from the server's deduplication.apiKey setting.
            assertEquals(EnvironmentManager.getInstance().getConfig("deduplication.apiKey"), request.getString("apiKey"));
            // the service runs the scenario on its own: the job's history stays running
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("select status from b_job_history where job_id = ?")) {
                ps.setLong(1, jobId);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(EPIMConstants.DEDUPLICATION_JOB_RUNNING.longValue(), rs.getLong(1));
            }
        } finally {
            // The job is removed by id. The scenario name is not a stored object.
            JobTestData.remove("JDD", bsession, jobId);
        }
    }

    // Outside programs of the jobs (stand-ins of stubs/): search upload, native2ascii, image utility, desktop-publishing server

    @Test
    public void searchPopulationRunsTheUploadProgramWhichClosesItsTransferHistory() throws Exception {
        // Turning on search population starts the upload program, which closes a transfer history.
        // The test finds the first history newer than its start and checks the program's log for
        // it.
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // The highest history id before the test, or 0 when the table is empty, so later rows can
        // be told apart.
        long before = JobTestData.number("select coalesce(max(cdc_transfer_history_id), 0) from b_cdc_transfer_history");
        // Whether the transfer table was empty decides the cleanup at the end.
        long transfers = JobTestData.number("select count(*) from b_cdc_transfer");
        AdminSSBRemote admin = (AdminSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean(ServiceLocator.HOME_ADMIN_SSB);
        // The log the upload program writes into the export log folder, read once a history has
        // closed.
        File log = new File(EnvironmentManager.getInstance().getConfig("export.log.path"), "xx");
        try {
            // The two properties are marked with description 'JOUT', so the finally block deletes
            // exactly them.
            JobTestData.update("insert into b_server_property (property_key, property_value, property_type, description) values"
                    + " ('ELASTIC_SEARCH_ENABLED', 'true', 'System', 'JOUT'), ('ELASTIC_SEARCH_POPULATION_INTERVAL', '10', 'System', 'JOUT')");
            JobTestData.clearServerCache();
            // The properties are reloaded after the cache clear, so the population timer starts
            // with the new interval.
            admin.reloadElasticSearchProperties(bsession);
            // A 60 second limit, shorter than WAIT_MS.
            long until = System.currentTimeMillis() + 60000;
            long id;
            // The loop waits, polling every 2 s, until a history newer than before has an end
            // time.
            while ((id = JobTestData.number("select min(cdc_transfer_history_id) from b_cdc_transfer_history where cdc_transfer_history_id > ? and transfer_end is not null", before)) == 0) {
                assertTrue("no closed transfer history after " + before, System.currentTimeMillis() < until);
                Thread.sleep(2000);
            }
            String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // The log must contain a line naming the server's connection URL and this history's
            // id.
            assertTrue(logged, logged.contains(" url=" + EnvironmentManager.getInstance().getConfig("epim.connection.url") + " transferHistoryId=" + id + "\n"));
        } finally {
            JobTestData.update("delete from b_server_property where description = 'JOUT'");
            JobTestData.clearServerCache();
            admin.reloadElasticSearchProperties(bsession);
            // Removes only the histories made during the test. The transfer table is emptied only
            // if it was empty before.
            JobTestData.update("delete from b_cdc_transfer_history where cdc_transfer_history_id > ?", before);
            if (transfers == 0) JobTestData.update("delete from b_cdc_transfer");
        }
    }

    @Test
    public void multiLanguageImportOfUtf8FileStoresTranslationsAndMessages() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JOUT", bsession);
        File zip = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "JOUT_translations.zip");
        // The messages file for the language's jo_JO extension in the import configuration folder,
        // which the job writes.
        File messages = new File(EnvironmentManager.getInstance().getConfig("import.conf.dir"), "eMessages_jo_JO.properties");
        Long jobId = null;
        try {
            // A language with extension jo_JO. Its name, JOUT_Lang, is the column header in both
            // CSV files.
            JobTestData.update("insert into b_language (name, description, extension, default_ind, active_ind, type_ind, sequence_num) values ('JOUT_Lang', 'JOUT', 'jo_JO', 0, 1, 0, 99)");
            // The code set whose uuid Objects.csv names, which is how the translation finds its
            // row.
            JobTestData.update("insert into b_code_set (name, description, uuid) values ('JOUT_Colours', 'JOUT', 'JOUT-uuid-1')");
            JobTestData.clearServerCache();
            // A zip with Objects.csv and Messages.csv, both UTF-8 with non-ASCII text the import
            // must keep.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("Objects.csv"));
                out.write("Entity Type,Entity Name,UUID,Field Name,English,JOUT_Lang\nBcodeSet,JOUT_Colours,JOUT-uuid-1,name,Colours,Farbtöne ÄÖÜ\n".getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("Messages.csv"));
                out.write("Message Key,English,JOUT_Lang\njout.greeting,Greetings,Grüße\n".getBytes(StandardCharsets.UTF_8));
            }
            // Job type "47" with no import configuration, only the zip's path.
            jobId = JobTestData.storeJob("47", null, JobTestData.syncInXml(null, zip.getAbsolutePath()), bsession);
            // This job ends with the general history completed status, not a sync status.
            assertEquals(EPIMConstants.JOB_HISTORY_STATUS_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            String all;
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("select all_languages from b_code_set where name = 'JOUT_Colours'")) {
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                all = rs.getString(1);
            }
            // The code set's all_languages value must hold the translated text unchanged and the
            // language's extension.
            assertTrue(all, all != null && all.contains("Farbtöne ÄÖÜ") && all.contains("jo_JO"));
            String props = new String(Files.readAllBytes(messages.toPath()), StandardCharsets.US_ASCII);
            assertEquals("jout.greeting=Gr\\u00fc\\u00dfe", props.trim());
        } finally {
            JobTestData.remove("JOUT", bsession, jobId);
            JobTestData.update("delete from b_language where name = 'JOUT_Lang'");
            JobTestData.clearServerCache();
            zip.delete();
            messages.delete();
            // A _utf8 variant of the messages file is deleted too, if present.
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
            // Master 10001 must be the repository mediaRepos just made.
            BmasterRepository master = rf.getMasterDetail(10001L, bsession).getMasterRepository();
            assertEquals("JOUT_DamMaster", master.getName());
            // The variant JOUT_thumb in jpg, written to the variants folder.
            JobTestData.items(rf.getMasterRepository("JOUT_DamVariants", bsession), bsession,
                    new String[] {"SystemDefined", "JOUT_thumb", "jpg", variants.getAbsolutePath(), "images"});
            // The master item naming JOUT_shoe.png. Its id is given to the REST call.
            Long itemId = JobTestData.items(master, bsession, new String[] {"1", "JOUT_shoe.png", "image"}).get(0);
            // The source file's bytes, which are later compared with the variant.
            Files.write(source.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 4, 2});
            JobTestData.clearServerCache();
            // Regeneration is limited to the item and to the JOUT_thumb variant.
            Reply r = RestApiClient.call("POST", "/rest/api/regenerateVariants?itemIds=" + itemId + "&variants=JOUT_thumb", RestApiClient.systemToken(), null);
            jobId = RestApiClient.data(r, 200).getLong("data");
            assertEquals(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED.toString(), waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS)[0]);
            // The variant JOUT_shoe.jpg must hold exactly the source's bytes.
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(variants, "JOUT_shoe.jpg").toPath()));
        } finally {
            JobTestData.remove("JOUT", bsession, jobId);
            source.delete();
            // listFiles returns null when the folder does not exist. The files are deleted first,
            // because File.delete does not remove a folder that still has files.
            for (File f : variants.listFiles() == null ? new File[0] : variants.listFiles()) f.delete();
            variants.delete();
        }
    }

    @Test
    public void publishJobWithAScriptFileRunsItOnTheDesktopPublishingServer() throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("JOUT", bsession);
        // The script sits in the folder the server's publish script setting names, under the name
        // the publish XML gives it.
        File script = new File(EnvironmentManager.getInstance().getConfig("publish.indesign.file.path"), "JOUT_catalog.jsx");
        Long jobId = null;
        try {
            BmasterRepository repo = JobTestData.repo("JOUT_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
            JobTestData.items(repo, bsession, new String[] {"JOUT-SKU-1", "JOUT Item 1"});
            // The publish XML holds its definition as escaped text, so the replace works on &lt;
            // and &gt; to add a scriptFile element before output.
            String publishXml = JobTestData.publishXml("JOUT", "JOUT", repo, bsession)
                    .replace("&lt;output&gt;", "&lt;scriptFile&gt;JOUT_catalog.jsx&lt;/scriptFile&gt;&lt;output&gt;");
            JobTestData.clearServerCache();
            // The script is written before the job is stored, so it exists when the job runs it.
            Files.write(script.toPath(), "app.consoleout('JOUT');\n".getBytes(StandardCharsets.UTF_8));
            jobId = JobTestData.storeJob("37", null, publishXml, bsession);
            String[] publish = waitForEnd(jobId, System.currentTimeMillis() + WAIT_MS);
            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED.toString(), publish[0]);
            String xml = JobTestData.publishedXml(publish[1]);
            // The publish output must still contain the item, and the script's run is then checked
            // in the log.
            assertTrue(xml, xml.contains("<SKU_Item>JOUT-SKU-1</SKU_Item>"));
            // Reads this job's log from the folder named by the publish.log.path setting. The log
            // must report the script's success.
            String log = JobTestData.jobLog("publish.log.path", jobId);
            assertTrue(log, log.contains("Script success"));
        } finally {
            JobTestData.remove("JOUT", bsession, jobId);
            script.delete();
        }
    }
}
