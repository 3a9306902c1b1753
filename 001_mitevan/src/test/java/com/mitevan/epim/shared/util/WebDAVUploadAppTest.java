/*
 * Before each test, both folders are emptied, two files are written for upload, and a WebDavServer
 * is started on a free loopback port that accepts one user and password and stores what it
 * receives in the served folder. WebDAVUploadApp's private static uploadToWebDav is then called by
 * reflection with the server URI, the credentials and a file or folder path. The tests check its
 * boolean result and what the served folder holds afterwards: every file of a folder, a second PUT
 * over an existing file, and nothing when the password is refused. The server is stopped after
 * each test.
 */
package com.mitevan.epim.shared.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mitevan.stubs.webdav.WebDavServer;

/** Uploads through WebDAVUploadApp's own upload (PROPFIND, then one PUT per file) to the WebDAV stand-in on loopback. */
public class WebDAVUploadAppTest {

    private final File base = new File("target/webdav-test");
    private final File served = new File(base, "served");
    private final File folder = new File(base, "upload");
    private WebDavServer server;
    private String uri;

    @Before
    public void startServer() throws Exception {
        // The folders are emptied rather than recreated, so the file counts in the tests start
        // from zero whatever an earlier run left there.
        for (File d : new File[] { served, folder }) {
            d.mkdirs();
            for (File f : d.listFiles()) {
                f.delete();
            }
        }
        Files.write(new File(folder, "one.txt").toPath(), "first file".getBytes("UTF-8"));
        Files.write(new File(folder, "two.csv").toPath(), "a;b\n1;2\n".getBytes("UTF-8"));
        // Port 0 lets the server take any free port; getPort reads back the real number for the
        // URI.
        server = new WebDavServer(0, served, "davuser", "davpass");
        server.start();
        uri = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean upload(String uri, String user, String password, File file) throws Exception {
        Method m = WebDAVUploadApp.class.getDeclaredMethod("uploadToWebDav", String.class, String.class, String.class,
                String.class, boolean.class);
        m.setAccessible(true);
        // The receiver is null because the method is static, and the trailing boolean argument is
        // always false in these tests.
        return (Boolean) m.invoke(null, uri, user, password, file.getPath(), false);
    }

    @Test
    public void uploadsEachFileOfAFolder() throws Exception {
        assertTrue(upload(uri, "davuser", "davpass", folder));
        assertEquals(2, served.list().length);
        assertArrayEquals("a;b\n1;2\n".getBytes("UTF-8"), Files.readAllBytes(new File(served, "two.csv").toPath()));
    }

    @Test
    public void aReplacedFileCountsAsWritten() throws Exception {
        File one = new File(folder, "one.txt");
        assertTrue(upload(uri, "davuser", "davpass", one));
        // The second call writes over the file the first call stored, and it must still report
        // success.
        assertTrue(upload(uri, "davuser", "davpass", one));
    }

    @Test
    public void refusedCredentialsStoreNothing() throws Exception {
        assertFalse(upload(uri, "davuser", "wrong", folder));
        assertEquals(0, served.list().length);
    }
}
