/*
 * One SimpleAxisServer is started for the whole class. Its configuration is a temporary copy of
 * the published WSDD with the service class name replaced by Backend, and the generated client is
 * pointed at it. Each test calls the client and checks what Backend's fixed answers look like
 * after SOAP serialization: beans, arrays, a number, an in-out holder and a fault. The server is
 * stopped once, after all tests, and the static client is shared between them.
 */
package com.mitevan.epim.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitevan.epim.webservice.holders.MediaHolder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP client (ServerServiceLocator / ServerSoapBindingStub) against the service "server" as
 * WEB-INF/server-config.wsdd publishes it, on Axis's own small HTTP server on a loopback port.
 * Only the service class differs: EJBServer needs the stateless beans of the running server, so
 * the descriptor is deployed on Backend, which answers a few operations the way the beans do.
 */
public class ServerSoapBindingStubTest {

    private static SimpleAxisServer axis;
    private static Server server;

    /** Service class of the test deployment (same operation names and types as EJBServer). */
    public static class Backend {
        public Session login(String userId, String pwd, boolean allowMultiLoginUser, String userDomainId) throws RemoteException {
            // Any other password throws RemoteException; the client receives it as a
            // RemoteException whose message carries this text.
            if (!"soaptest-pw".equals(pwd)) {
                throw new RemoteException("Invalid user name or password.");
            }
            // Session id 7 and security context 3 are the values the login test expects back.
            return new Session(7L, 1L, userDomainId, "", Long.valueOf(3));
        }
        public void logout(Session session) {
        }
        public Repository getRepositoryByName(Session session, String repositoryName, boolean master) {
            Repository r = new Repository();
            r.setRepositoryId(11);
            r.setName(repositoryName);
            r.setMasterIndicator(master);
            return r;
        }
        public Attribute[] getRepositoryAttributeList(Session session, Repository rep) {
            return new Attribute[] { new Attribute(1, "Name", "F_1", "VARCHAR", 50), new Attribute(2, "Price", "F_2", "NUMBER", 10) };
        }
        public long createItem(Session session, Repository rep, KeyValuePair[] itemData) {
            // Puts both inputs into the result: repository 11 times 100 plus the two pairs sent
            // gives 1102, so the test sees that the repository and the array both arrived.
            return rep.getRepositoryId() * 100 + itemData.length;
        }
        public String searchItem(Session session, Repository rep, SearchCondition[] conds, SortCondition[] sorts,
                boolean isAnd, String[] outputSeq, long pageSize, long startFrom) {
            // Joins, separated by bars, every field that must survive serialization, so one string
            // comparison checks the condition, its case flag, the sort order, the output count,
            // the repository name and the session id.
            SearchCondition c = conds[0];
            return c.getAttributeName() + c.getOperator() + c.getValue() + "|" + c.getCaseInsensitiveSearch() + "|"
                    + sorts[0].getAscending() + "|" + outputSeq.length + "|" + rep.getName() + "|" + session.getSessionId();
        }
        public void updateMediaMetaData(Session session, MediaHolder mediaHolder) {
            // Changes the holder's value on the server side; the client sees the new name only if
            // the holder is sent back as an in-out parameter.
            mediaHolder.value.setName(mediaHolder.value.getName() + "-stored");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The relative path is resolved from the working directory, so the tests must run from the
        // module folder.
        String wsdd = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/server-config.wsdd").toPath()), "UTF-8");
        File testWsdd = File.createTempFile("soaptest-server-config", ".wsdd");
        testWsdd.deleteOnExit();
        // Only the service class name changes; operations and type mappings stay as published.
        Files.write(testWsdd.toPath(), wsdd.replace("com.mitevan.epim.webservice.EJBServer", Backend.class.getName()).getBytes("UTF-8"));
        axis = new SimpleAxisServer();
        axis.setMyConfig(new FileProvider(testWsdd.getAbsolutePath()));
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        axis.setServerSocket(socket);
        // true starts the server on a daemon thread, so it does not keep the test JVM alive.
        axis.start(true);
        server = new ServerServiceLocator().getserver(new URL("http://127.0.0.1:" + socket.getLocalPort() + "/webcm/services/server"));
    }

    @AfterClass
    public static void stop() {
        // axis is still null when start failed before creating it, and then there is nothing to
        // stop.
        if (axis != null) {
            axis.stop();
        }
    }

    @Test
    public void clientLogsInReadsARepositoryStoresAndSearches() throws Exception {
        Session session = server.login("soaptest-user", "soaptest-pw", true, "en");
        assertEquals(7L, session.getSessionId());
        assertEquals(Long.valueOf(3), session.getSecurityContextValue());

        Repository rep = server.getRepositoryByName(session, "soaptest-products", true);
        assertEquals(11L, rep.getRepositoryId());
        assertTrue(rep.isMasterIndicator());
        Attribute[] attrs = server.getRepositoryAttributeList(session, rep);
        assertEquals(2, attrs.length);
        assertEquals("F_2", attrs[1].getSystemName());
        assertEquals("NUMBER", attrs[1].getDataType());

        assertEquals(1102L, server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair("F_1", "a"), new KeyValuePair("F_2", "1") }));

        SortCondition sort = new SortCondition();
        sort.setAscending(Boolean.FALSE);
        String result = server.searchItem(session, rep, new SearchCondition[] { new SearchCondition("F_1", "=", "a", "VARCHAR", Boolean.TRUE) },
                new SortCondition[] { sort }, true, new String[] { "F_1", "F_2" }, 10, 1);
        // Read from Backend.searchItem: attribute F_1, operator =, value a, case flag true,
        // ascending false, two output attributes, the repository name and session 7.
        assertEquals("F_1=a|true|false|2|soaptest-products|7", result);
        server.logout(session);
    }

    @Test
    public void inOutMediaComesBackChanged() throws Exception {
        Media media = new Media();
        media.setName("soaptest-media");
        MediaHolder holder = new MediaHolder(media);
        // Backend's updateMediaMetaData does not read the session, so a new one with a null
        // security context is enough.
        server.updateMediaMetaData(new Session(7L, 1L, "en", "", null), holder);
        assertEquals("soaptest-media-stored", holder.value.getName());
    }

    @Test
    public void wrongPasswordReturnsTheServiceFault() throws Exception {
        try {
            server.login("soaptest-user", "wrong", true, "en");
            fail("login with a wrong password must fail");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid user name or password."));
        }
    }
}
