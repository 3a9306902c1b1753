/*
 * Runs EnableServiceHelper against a local security-session SOAP service that is started once for
 * the class on a free loopback port. Before each test the server-property map inside the
 * EnvironmentManager singleton is replaced by reflection with a copy that holds the version and
 * port settings. After each test the map is put back. The tests create sessions through the
 * helper, then read or remove them with a separate client built from the URL the helper computes.
 * This checks both the helper's output and the service's state.
 */
package com.mitevan.enable.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.stubs.enable.EnableSecurityServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EnableServiceHelper against the stand-in Enable security-session service (stubs/enable-security),
 * started in-process on a free loopback port. The Enable version and the service port are set as
 * server properties, which take precedence over sharedConfig.
 */
public class EnableServiceHelperTest {

    private static Endpoint endpoint;
    private static int port;
    /**
     * Reflective handle to EnvironmentManager's private serverConfigPropMap, opened once in
     * startService and used to read and swap the map around each test.
     */
    private static Field propMapField;
    /**
     * The map reference that was live before the test, put back by restoreConfig.
     */
    private Object savedPropMap;

    @BeforeClass
    public static void startService() throws Exception {
        port = freePort();
        // The endpoint is shared by all tests, so sessions one test leaves behind can still be
        // seen by the next.
        endpoint = EnableSecurityServer.start(port, EnableSecurityServer.DEFAULT_PATH);
        propMapField = EnvironmentManager.class.getDeclaredField("serverConfigPropMap");
        propMapField.setAccessible(true);
    }

    @AfterClass
    public static void stopService() {
        if (endpoint != null) {
            endpoint.stop();
        }
    }

    @Before
    public void setConfig() throws Exception {
        // Captured before any config call, because config installs a new map and this saved
        // reference is the only way back to the old one.
        savedPropMap = propMapField.get(EnvironmentManager.getInstance());
        config("fromApp.enable.version", "6.0");
        config("fromApp.enable.webservice.port", String.valueOf(port));
    }

    @After
    public void restoreConfig() throws Exception {
        // Puts back the original map object, which config never changed, so settings from one test
        // do not reach the next.
        propMapField.set(EnvironmentManager.getInstance(), savedPropMap);
    }

    @SuppressWarnings("unchecked")
    private void config(String key, String value) throws Exception {
        // A null map is replaced by an empty one, so a setting can be added even before any server
        // property has been loaded.
        Map<String, BserverProperty> map = (Map<String, BserverProperty>) propMapField.get(EnvironmentManager.getInstance());
        // The map is copied before the put so that the saved original stays unchanged and
        // restoreConfig can put it back as it was.
        Map<String, BserverProperty> copy = map == null ? new HashMap<String, BserverProperty>()
                : new HashMap<String, BserverProperty>(map);
        // A property stored here is seen by EnvironmentManager lookups until restoreConfig swaps
        // the map back.
        copy.put(key, new BserverProperty(key, value, "String", null));
        propMapField.set(EnvironmentManager.getInstance(), copy);
    }

    /**
     * Binding to port 0 makes the OS choose a free port; the socket is closed at once so the
     * number can be handed to the service or used as a port with no listener.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * Builds only the session fields these tests need, a user login and a session id, for the
     * helper to read.
     */
    private static Bsession session(String login, long sessionId) {
        Buser user = new Buser();
        user.setLogin(login);
        Bsession bs = new Bsession();
        bs.setBuser(user);
        bs.setSessionId(new Long(sessionId));
        return bs;
    }

    /**
     * The client is built from the same URL string the helper uses, so it reaches whatever service
     * the current settings point to.
     */
    private static IEnableSecurityService port() throws Exception {
        return new EnableSecurityService(new URL(EnableServiceHelper.getEnableSecurityUrlString()))
                .getBasicHttpBindingIEnableSecurityService();
    }

    @Test
    public void createsReadsAndRemovesASession() throws Exception {
        Long id = EnableServiceHelper.createEnableSessionId(session("soaptest-user", 901L), "soaptest-gid");
        assertNotNull(id);

        // Reads the session straight from the service to check that the helper sent the given
        // login and gid.
        Session s = port().getSession(id.toString());
        assertEquals("soaptest-user", s.getUserId().getValue());
        assertEquals("soaptest-gid", s.getGID().getValue());

        EnableServiceHelper.removeEnableSession(id.toString());
        // After removal the service returns null for the id, not an error.
        assertNull(port().getSession(id.toString()));
    }

    @Test
    public void systemUserIsSentAsAdmin() throws Exception {
        Long id = EnableServiceHelper.createEnableSessionId(session("system", 902L), "soaptest-gid2");
        // A session created for login "system" shows up on the service with user id "admin".
        assertEquals("admin", port().getSession(id.toString()).getUserId().getValue());
        EnableServiceHelper.removeEnableSession(id.toString());
    }

    @Test
    public void fromVersionSevenTheEpimSessionIdIsUsed() throws Exception {
        // With version 7.0 the expected id is the input session id, 903, and the service's session
        // count must not change, so no remote session is created.
        config("fromApp.enable.version", "7.0");
        int before = port().getAllSessions().getSession().size();
        assertEquals(Long.valueOf(903L), EnableServiceHelper.createEnableSessionId(session("soaptest-user", 903L), "g"));
        assertEquals(before, port().getAllSessions().getSession().size());
    }

    @Test
    public void anHttpsBaseUrlWithAPortAndNoPathGoesToTheServicePort() throws Exception {
        config("fromApp.enable.baseUrl", "https://127.0.0.1:8080");
        // The expected URL replaces https with http and port 8080 with the configured service
        // port, then appends the service path and "?wsdl".
        assertEquals("http://127.0.0.1:" + port + "/EnableSecurityService.svc?wsdl", EnableServiceHelper.getEnableSecurityUrlString());
        EnableServiceHelper.removeEnableSession(EnableServiceHelper.createEnableSessionId(session("soaptest-user", 905L), "g").toString());
    }

    @Test
    public void unreachableServiceFails() throws Exception {
        // A second free port has nothing listening on it, so the call cannot connect and must fail
        // with the helper's message.
        config("fromApp.enable.webservice.port", String.valueOf(freePort()));
        try {
            EnableServiceHelper.createEnableSessionId(session("soaptest-user", 904L), "g");
            fail("no session can be created without the service");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Fail to get enable session id."));
        }
    }
}
