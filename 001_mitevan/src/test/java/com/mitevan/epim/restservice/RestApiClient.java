package com.mitevan.epim.restservice;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;

import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.Session;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client of the integration tests (*IT) against the started server (http://127.0.0.1:8080/webcm, or the
 * system property epim.it.url), and the test data they share: a profile with a tab, a group and the
 * attributes Name (primary key) and Price, a repository group, a trading partner and a repository on them.
 * The trading partner and the code set type have no REST endpoint; they are made through the facades on the
 * database of sharedConfig.properties, the one the server uses.
 */
public class RestApiClient {

    public static final String BASE = System.getProperty("epim.it.url", "http://127.0.0.1:8080/webcm");

    /** Status and body of one call. */
    public static class Reply {
        public final int code;
        public final String body;
        public final byte[] raw;
        Reply(int code, byte[] raw) throws Exception { this.code = code; this.raw = raw; this.body = new String(raw, "UTF-8"); }
        public JSONObject json() { return new JSONObject(body); }
        public String toString() { return code + " " + body; }
    }

    public static Reply call(String method, String path, String token, String json, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] b = new byte[8192];
                for (int n; (n = is.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
            }
        }
        return new Reply(code, buf.toByteArray());
    }

    /** POST /rest/oauth/token with the password grant (client epim-client, user and password as headers). */
    public static Reply token(String user, String password) throws Exception {
        String basic = Base64.getEncoder().encodeToString("epim-client:epim-client".getBytes("UTF-8"));
        return call("POST", "/rest/oauth/token?grant_type=password", null, null,
                "Authorization", "Basic " + basic, "username", user, "password", password);
    }

    public static String systemToken() throws Exception {
        Reply r = token("system", "system");
        if (r.code != 200) {
            throw new IllegalStateException("token: " + r);
        }
        return r.json().getString("access_token");
    }

    /** Data of a call that must answer with one of the given codes. */
    public static JSONObject data(Reply r, int... codes) {
        for (int code : codes) {
            if (r.code == code) {
                return r.json();
            }
        }
        throw new AssertionError("unexpected reply " + r);
    }

    /** The repository (with profile, attributes, group, trading partner) named prefix + "-repo". */
    public static class TestRepository {
        public final String prefix;
        public Long profileId, repositoryGroupId, repositoryId, tradingPartnerId;

        public TestRepository(String prefix) { this.prefix = prefix; }

        public TestRepository create(String token) throws Exception {
            Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
            try {
                BtradingPartner tp = new BtradingPartner();
                tp.setName(prefix + "-tp");
                tradingPartnerId = TradingPartnerFacade.getInstance().storeTradingPartner(tp, bs).getTradingPartnerId();
            } finally {
                SecurityFacade.getInstance().logout(bs);
            }
            profileId = data(call("POST", "/rest/api/profiles", token, "{\"name\":\"" + prefix + "-profile\"}"), 201)
                    .getJSONObject("data").getLong("profileId");
            long tabId = data(call("POST", "/rest/api/profiles/" + profileId + "/attrTabs", token,
                    "{\"name\":\"" + prefix + "-tab\",\"sequenceNum\":1}"), 201).getJSONObject("data").getLong("attrTabId");
            long groupId = data(call("POST", "/rest/api/profiles/" + profileId + "/attrTabs/" + tabId + "/attrGroups", token,
                    "{\"name\":\"" + prefix + "-group\",\"sequenceNum\":1}"), 201).getJSONObject("data").getLong("attrGroupId");
            data(call("POST", "/rest/api/profiles/" + profileId + "/attributes", token, "{\"name\":\"Name\",\"attrType\":1,"
                    + "\"dataType\":\"VARCHAR\",\"attributeSize\":50,\"attrGroupId\":" + groupId + ",\"pkeySeqNum\":1}"), 201);
            data(call("POST", "/rest/api/profiles/" + profileId + "/attributes", token, "{\"name\":\"Price\",\"attrType\":1,"
                    + "\"dataType\":\"VARCHAR\",\"attributeSize\":20,\"attrGroupId\":" + groupId + "}"), 201);
            data(call("POST", "/rest/api/profiles/" + profileId + "/finalizeAttr", token, null), 200);
            repositoryGroupId = repositoryGroup(token);
            if (repositoryGroupId == null) {
                data(call("POST", "/rest/api/repositoryGroups", token, "{\"name\":\"" + prefix + "-rg\"}"), 201);
                repositoryGroupId = repositoryGroup(token);
            }
            repositoryId = data(call("POST", "/rest/api/repositories", token, "{\"name\":\"" + prefix + "-repo\",\"tabName\":\""
                    + prefix + "-repo\",\"repositoryType\":1,\"profileId\":" + profileId + ",\"sequenceId\":" + tradingPartnerId
                    + ",\"repositoryGroupId\":" + repositoryGroupId + "}"), 201).getJSONObject("data").getLong("repositoryId");
            return this;
        }

        /** The id of the repository group prefix + "-rg" (the first group made stays as the default one), or null. */
        private Long repositoryGroup(String token) throws Exception {
            JSONArray groups = data(call("GET", "/rest/api/repositoryGroups", token, null), 200).optJSONArray("data");
            for (Object o : groups == null ? new JSONArray() : groups) {
                if ((prefix + "-rg").equals(((JSONObject) o).getString("name"))) {
                    return ((JSONObject) o).getLong("repositoryGroupId");
                }
            }
            return null;
        }

        /** Removes what create made, the repository first; the repository group 1 is the default one and stays. */
        public void remove(String token) throws Exception {
            if (repositoryId != null) {
                data(call("DELETE", "/rest/api/repositories/" + repositoryId, token, null), 200);
            }
            if (profileId != null) {
                data(call("DELETE", "/rest/api/profiles/" + profileId, token, null), 200);
            }
            if (repositoryGroupId != null && repositoryGroupId.longValue() != 1) {
                data(call("DELETE", "/rest/api/repositoryGroups/" + repositoryGroupId, token, null), 200);
            }
            if (tradingPartnerId != null) {
                Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
                try {
                    TradingPartnerFacade.getInstance().deleteTradingPartner(tradingPartnerId, bs);
                } finally {
                    SecurityFacade.getInstance().logout(bs);
                }
            }
        }
    }

    /** A code set type named name (made through ProfileFacade; there is no REST endpoint for it). */
    public static long createCodeSetType(String name) throws Exception {
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        try {
            BcodeSetType type = new BcodeSetType();
            type.setName(name);
            type.setHierarchyInd(0L);
            return ProfileFacade.getInstance().storeCodeSetType(type, bs).getCodeSetTypeId();
        } finally {
            SecurityFacade.getInstance().logout(bs);
        }
    }

    /** Deletes the code set type (ProfileFacade has no delete for it). */
    public static void deleteCodeSetType(long id) throws Exception {
        Properties p = new Properties();
        try (InputStream in = RestApiClient.class.getResourceAsStream("/sharedConfig.properties")) {
            p.load(in);
        }
        try (Connection conn = DriverManager.getConnection(p.getProperty("epim.connection.url"),
                p.getProperty("epim.connection.username"), p.getProperty("epim.connection.password"));
             PreparedStatement st = conn.prepareStatement("delete from b_code_set_type where code_set_type_id = ?")) {
            st.setLong(1, id);
            st.executeUpdate();
        }
    }

    /** Stores server properties (b_server_property rows) of the type from key/value pairs; clearServerCache makes the server read them. */
    public static void storeServerProperties(String type, String... keyValues) throws Exception {
        try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement(
                "insert into b_server_property (property_key, property_value, property_type) values (?, ?, ?)")) {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                ps.setString(1, keyValues[i]);
                ps.setString(2, keyValues[i + 1]);
                ps.setString(3, type);
                ps.executeUpdate();
            }
        }
    }

    /** Deletes the server properties of the keys of key/value pairs. */
    public static void deleteServerProperties(String... keyValues) throws Exception {
        try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("delete from b_server_property where property_key = ?")) {
            for (int i = 0; i < keyValues.length; i += 2) {
                ps.setString(1, keyValues[i]);
                ps.executeUpdate();
            }
        }
    }

    /** SOAP clearDataCache (ALL_ON_CLIENT): the server reloads its settings, server properties and LDAP settings. */
    public static void clearServerCache() throws Exception {
        Server server = new ServerServiceLocator().getserver(new URL(BASE + "/services/server"));
        Session session = server.login("system", "system", true, "en_US");
        server.clearDataCache(session, "ALL_ON_CLIENT", 0);
        server.logout(session);
    }

    /** The last work item whose field has the value, as the workflow server (epx.server.*) lists them in its box after a log-on; or null. */
    public static JSONObject workflowServerItem(String field, String value) throws Exception {
        EnvironmentManager env = EnvironmentManager.getInstance();
        String base = "http://" + env.getConfig("epx.server.host") + ":" + env.getConfig("epx.server.port");
        String logon = post(base + env.getConfig("epx.server.login.url"), "username=system&gId=" + URLEncoder.encode(env.getConfig("epx.server.gId"), "UTF-8"));
        String session = logon.substring(logon.indexOf("<sessionid>") + 11, logon.indexOf("</sessionid>"));
        JSONArray items = new JSONObject(post(base + env.getConfig("epx.server.box.url"), "returnJSON=1&tm_action=getActivityListForWorkItem&sessionid="
                + URLEncoder.encode(session, "UTF-8") + "&workItemIdList=%5B%5D")).getJSONArray("wivActivityList");
        JSONObject found = null;
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(field))) {
                found = items.getJSONObject(i);
            }
        }
        return found;
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * An in-memory LDAP directory on 127.0.0.1 (ephemeral port) under dc=restit,dc=test holding the user with the
     * password; a simple bind as user@restit.test (Active Directory style, LdapDefaultDomain "@restit.test") binds
     * to the user's entry.
     */
    public static InMemoryDirectoryServer ldapDirectory(String user, String password) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=restit,dc=test");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                String name = request.getRequest().getBindDN();
                if (name.endsWith("@restit.test")) {
                    request.setRequest(new SimpleBindRequest("uid=" + name.substring(0, name.indexOf('@')) + ",dc=restit,dc=test",
                            request.getRequest().getPassword().getValue()));
                }
            }
        });
        InMemoryDirectoryServer dir = new InMemoryDirectoryServer(config);
        dir.add("dn: dc=restit,dc=test", "objectClass: domain", "dc: restit");
        dir.add("dn: uid=" + user + ",dc=restit,dc=test", "objectClass: inetOrgPerson", "uid: " + user, "cn: " + user, "sn: " + user,
                "userPassword: " + password);
        dir.startListening();
        return dir;
    }
}
