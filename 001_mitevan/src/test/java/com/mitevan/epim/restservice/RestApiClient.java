/*
 * Helpers that the integration tests share. call, patch and upload send requests to the server at
 * BASE and wrap status and bytes in a Reply, and data accepts a Reply's JSON only when its status
 * is among those allowed. TestRepository builds a repository with its profile, attributes, group
 * and trading partner, mostly through REST, and remove undoes this. Other helpers reach the
 * server's database directly, using the connection settings in sharedConfig.properties, for rows
 * no endpoint makes or deletes and for server properties the server reloads on clearServerCache.
 * There is also an in-memory LDAP directory and a client of the workflow server.
 */
package com.mitevan.epim.restservice;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BgroupCapability;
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
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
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

    /**
     * The system property points the tests at another server without code changes.
     */
    public static final String BASE = System.getProperty("epim.it.url", "http://127.0.0.1:8080/webcm");

    /** Status and body of one call. */
    public static class Reply {
        public final int code;
        public final String body;
        public final byte[] raw;
        /**
         * Raw bytes are kept beside the UTF-8 text so that binary bodies stay intact.
         */
        Reply(int code, byte[] raw) throws Exception { this.code = code; this.raw = raw; this.body = new String(raw, "UTF-8"); }
        /**
         * Parses anew on each call; a body that is not a JSON object makes JSONObject throw.
         */
        public JSONObject json() { return new JSONObject(body); }
        public String toString() { return code + " " + body; }
    }

    /**
     * Extra headers come as name/value pairs; the i + 1 bound ignores a trailing name that has no
     * value.
     */
    public static Reply call(String method, String path, String token, String json, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A body is sent only when json is non-null, always as application/json; callers pass null
        // for no body.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        // getInputStream throws for error statuses, so 400 and above read the error stream, which
        // can be null when there is no body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] b = new byte[8192];
                // Stops when read returns -1 at end of stream; with a non-empty buffer, read never
                // returns 0 before that.
                for (int n; (n = is.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
            }
        }
        return new Reply(code, buf.toByteArray());
    }

    /** POST /rest/oauth/token with the password grant (client epim-client, user and password as headers). */
    public static Reply token(String user, String password) throws Exception {
        // Fixed client credentials go as HTTP Basic, while user and password travel as separate
        // request headers, not form fields.
        String basic = Base64.getEncoder().encodeToString("epim-client:epim-client".getBytes("UTF-8"));
        return call("POST", "/rest/oauth/token?grant_type=password", null, null,
                "Authorization", "Basic " + basic, "username", user, "password", password);
    }

    public static String systemToken() throws Exception {
        Reply r = token("system", "system");
        // Any status but 200 fails at once with the whole reply, so no test goes on without a
        // token.
        if (r.code != 200) {
            throw new IllegalStateException("token: " + r);
        }
        return r.json().getString("access_token");
    }

    /** Data of a call that must answer with one of the given codes. */
    public static JSONObject data(Reply r, int... codes) {
        // Returns the parsed body for the first matching code, so data(r, 200, 201) accepts
        // either; any other status raises AssertionError, which JUnit reports as a failure.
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
        /**
         * Ids stay null until create sets them, and remove skips nulls, so a create that failed
         * midway is undone as far as it got.
         */
        public Long profileId, repositoryGroupId, repositoryId, tradingPartnerId;

        public TestRepository(String prefix) { this.prefix = prefix; }

        public TestRepository create(String token) throws Exception {
            // The partner has no REST endpoint, so it is stored through the facade in its own
            // session, which is logged out even on failure.
            Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
            try {
                BtradingPartner tp = new BtradingPartner();
                tp.setName(prefix + "-tp");
                tradingPartnerId = TradingPartnerFacade.getInstance().storeTradingPartner(tp, bs).getTradingPartnerId();
            } finally {
                SecurityFacade.getInstance().logout(bs);
            }
            // Each POST must answer 201, and the new id is read from the reply's data object.
            profileId = data(call("POST", "/rest/api/profiles", token, "{\"name\":\"" + prefix + "-profile\"}"), 201)
                    .getJSONObject("data").getLong("profileId");
            long tabId = data(call("POST", "/rest/api/profiles/" + profileId + "/attrTabs", token,
                    "{\"name\":\"" + prefix + "-tab\",\"sequenceNum\":1}"), 201).getJSONObject("data").getLong("attrTabId");
            long groupId = data(call("POST", "/rest/api/profiles/" + profileId + "/attrTabs/" + tabId + "/attrGroups", token,
                    "{\"name\":\"" + prefix + "-group\",\"sequenceNum\":1}"), 201).getJSONObject("data").getLong("attrGroupId");
            // Name gets pkeySeqNum 1, which makes it the primary key; Price gets none.
            data(call("POST", "/rest/api/profiles/" + profileId + "/attributes", token, "{\"name\":\"Name\",\"attrType\":0,"
                    + "\"dataType\":\"VARCHAR\",\"attributeSize\":50,\"attrGroupId\":" + groupId + ",\"pkeySeqNum\":1}"), 201);
            data(call("POST", "/rest/api/profiles/" + profileId + "/attributes", token, "{\"name\":\"Price\",\"attrType\":0,"
                    + "\"dataType\":\"VARCHAR\",\"attributeSize\":20,\"attrGroupId\":" + groupId + "}"), 201);
            // Finalizes the profile after both attributes are posted, before a repository is built
            // on it.
            data(call("POST", "/rest/api/profiles/" + profileId + "/finalizeAttr", token, null), 200);
            // An existing group of this name is reused; otherwise one is created and looked up
            // again, because the POST reply's id is not read.
            repositoryGroupId = repositoryGroup(token);
            if (repositoryGroupId == null) {
                data(call("POST", "/rest/api/repositoryGroups", token, "{\"name\":\"" + prefix + "-rg\"}"), 201);
                repositoryGroupId = repositoryGroup(token);
            }
            // The trading partner id goes in as sequenceId, and the tab name equals the repository
            // name.
            repositoryId = data(call("POST", "/rest/api/repositories", token, "{\"name\":\"" + prefix + "-repo\",\"tabName\":\""
                    + prefix + "-repo\",\"repositoryType\":1,\"profileId\":" + profileId + ",\"sequenceId\":" + tradingPartnerId
                    + ",\"repositoryGroupId\":" + repositoryGroupId + "}"), 201).getJSONObject("data").getLong("repositoryId");
            return this;
        }

        /** The id of the repository group prefix + "-rg" (the first group made stays as the default one), or null. */
        private Long repositoryGroup(String token) throws Exception {
            // A reply without a data array counts as empty and yields null.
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
            // The repository goes first, as it refers to the profile, group and partner.
            if (repositoryId != null) {
                data(call("DELETE", "/rest/api/repositories/" + repositoryId, token, null), 200);
            }
            if (profileId != null) {
                data(call("DELETE", "/rest/api/profiles/" + profileId, token, null), 200);
            }
            // Group 1 is never deleted, even when the lookup returned it.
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
            // Only the name and hierarchy indicator 0 are set; the generated id is what
            // deleteCodeSetType takes.
            return ProfileFacade.getInstance().storeCodeSetType(type, bs).getCodeSetTypeId();
        } finally {
            SecurityFacade.getInstance().logout(bs);
        }
    }

    /** Deletes the code set type (ProfileFacade has no delete for it). */
    public static void deleteCodeSetType(long id) throws Exception {
        Properties p = new Properties();
        // Reads the same sharedConfig.properties the server uses, then deletes the row with plain
        // SQL.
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

    /** A capability named name (made through AdminFacade; there is no REST endpoint for it). */
    public static long createCapability(String name) throws Exception {
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        try {
            Bcapability cap = new Bcapability();
            cap.setName(name);
            cap.setTypeInd(4L);
            return AdminFacade.getInstance().storeCapability(cap, bs).getCapabilityId();
        } finally {
            SecurityFacade.getInstance().logout(bs);
        }
    }

    /** The ids of the capabilities stored for the group. */
    public static List<Long> groupCapabilityIds(long groupId) throws Exception {
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        try {
            List<Long> ids = new ArrayList<Long>();
            // One capability id per group link, in the order the facade lists them.
            for (BgroupCapability gc : AdminFacade.getInstance().getGroupCapabilityList(groupId, bs)) {
                ids.add(gc.getBcapability().getCapabilityId());
            }
            return ids;
        } finally {
            SecurityFacade.getInstance().logout(bs);
        }
    }

    /** Deletes the capability and its group links (AdminFacade has no delete for it). */
    public static void deleteCapability(long id) throws Exception {
        Properties p = new Properties();
        try (InputStream in = RestApiClient.class.getResourceAsStream("/sharedConfig.properties")) {
            p.load(in);
        }
        try (Connection conn = DriverManager.getConnection(p.getProperty("epim.connection.url"),
                p.getProperty("epim.connection.username"), p.getProperty("epim.connection.password"))) {
            // Group links go first, so no b_group_capability row is left pointing at a deleted
            // capability.
            for (String sql : new String[] { "delete from b_group_capability where capability_id = ?",
                    "delete from b_capability where capability_id = ?" }) {
                try (PreparedStatement st = conn.prepareStatement(sql)) {
                    st.setLong(1, id);
                    st.executeUpdate();
                }
            }
        }
    }

    /** Creates an item in the repository from the JSON of its field values; returns its id. */
    public static long createItem(String token, long repositoryId, String itemData) throws Exception {
        // repositoryId travels as a query parameter; itemData is sent as is, so its keys must be
        // field names such as those field() builds.
        return data(call("POST", "/rest/api/items?repositoryId=" + repositoryId, token, itemData), 201)
                .getJSONObject("data").getLong("itemId");
    }

    /** PATCH (which HttpURLConnection does not send) with a JSON body. */
    public static Reply patch(String path, String token, String json) throws Exception {
        // Apache HttpClient sends PATCH; a new client is made and closed for each call.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPatch req = new HttpPatch(BASE + path);
            req.setHeader("Authorization", "Bearer " + token);
            req.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse resp = client.execute(req)) {
                return new Reply(resp.getStatusLine().getStatusCode(),
                        resp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(resp.getEntity()));
            }
        }
    }

    /** POST of one file as the multipart part "file". */
    public static Reply upload(String path, String token, String fileName, byte[] content) throws Exception {
        // The nanoTime boundary must not occur in the uploaded content.
        String boundary = "restit" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // One part: header lines, the raw bytes, then the closing boundary with its trailing
            // --.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(content);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = in) {
            byte[] b = new byte[8192];
            for (int n; (n = is.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        return new Reply(code, buf.toByteArray());
    }

    /** Deletes the named event (there is no REST endpoint for it). */
    public static void deleteNamedEvent(long id) throws Exception {
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        try {
            // Named events are stored as pending requests, so the pending-request facade deletes
            // them.
            PendingRequestFacade.getInstance().deletePendingRequest(id, bs);
        } finally {
            SecurityFacade.getInstance().logout(bs);
        }
    }

    /** Deletes the job and its history. */
    public static void deleteJob(String token, long jobId) throws Exception {
        // The job ids go as a JSON array in the DELETE body.
        data(call("DELETE", "/rest/api/jobs", token, "[" + jobId + "]"), 200);
    }

    /** The field name ("F_" and the format attribute id) of the repository's attribute with the name. */
    public static String field(String token, long repositoryId, String name) throws Exception {
        JSONArray attributes = data(call("GET", "/rest/api/repositories/" + repositoryId + "/attributes", token, null), 200)
                .getJSONArray("data");
        for (Object o : attributes) {
            if (name.equals(((JSONObject) o).getString("name"))) {
                // Attribute id 57, for example, gives field name F_57; when no attribute has the
                // name, an AssertionError is raised.
                return "F_" + ((JSONObject) o).getLong("attributeId");
            }
        }
        throw new AssertionError("no attribute " + name);
    }
    /** Sets (or with null removes) a setting of the server's database rows that override sharedConfig.properties; the server reads them on a cache clear. */
    public static void setSharedConfig(String key, String value) throws Exception {
        Properties p = new Properties();
        try (InputStream in = RestApiClient.class.getResourceAsStream("/sharedConfig.properties")) {
            p.load(in);
        }
        try (Connection conn = DriverManager.getConnection(p.getProperty("epim.connection.url"),
                p.getProperty("epim.connection.username"), p.getProperty("epim.connection.password"))) {
            // Deletes before inserting, so a key has at most one SharedConfiguration row from this
            // method, and null leaves it deleted.
            try (PreparedStatement st = conn.prepareStatement("delete from b_server_property where property_type = 'SharedConfiguration' and property_key = ?")) {
                st.setString(1, key);
                st.executeUpdate();
            }
            if (value != null) {
                try (PreparedStatement st = conn.prepareStatement("insert into b_server_property (property_key, property_value, property_type) values (?, ?, 'SharedConfiguration')")) {
                    st.setString(1, key);
                    st.setString(2, value);
                    st.executeUpdate();
                }
            }
        }
    }
    /** Runs SQL on the server's database (test data no endpoint makes); a query gives the first column of its first row. */
    public static Long db(String sql, Object... args) throws Exception {
        Properties p = new Properties();
        try (InputStream in = RestApiClient.class.getResourceAsStream("/sharedConfig.properties")) {
            p.load(in);
        }
        try (Connection conn = DriverManager.getConnection(p.getProperty("epim.connection.url"),
                p.getProperty("epim.connection.username"), p.getProperty("epim.connection.password"));
             PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // Arguments bind by position through setObject, starting at parameter 1.
                st.setObject(i + 1, args[i]);
            }
            // execute returns false for an update, given here as null; a query with no rows also
            // gives null.
            if (!st.execute()) {
                return null;
            }
            java.sql.ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    /** The id of the entry labelled label in the list of a migration object map, or null. */
    public static Long migrationId(JSONObject map, String type, String label) {
        // First entry of the named list whose label matches wins.
        for (Object o : map.getJSONArray(type)) {
            if (label.equals(((JSONObject) o).getString("label"))) {
                return ((JSONObject) o).getLong("id");
            }
        }
        return null;
    }

    /** Waits (up to 3 minutes) for the server's timer to run the job; its history status (2 = completed). */
    public static long waitForJob(String token, long jobId) throws Exception {
        // Ninety polls two seconds apart make about three minutes.
        for (int i = 0; i < 90; i++) {
            JSONObject h = data(call("GET", "/rest/api/jobs/" + jobId + "/history", token, null), 200).getJSONObject("data");
            long status = h.optLong("historyStatus", 0);
            // Statuses 0 and 1 are taken as not ended; the history can end while the b_job row is
            // still in a batch phase, so that row is checked as well.
            if (status != 0 && status != 1 && !processing(jobId)) {
                return status;
            }
            Thread.sleep(2000);
        }
        throw new AssertionError("job " + jobId + " did not end");
    }

    /** Whether the job is still in a phase (99 processing, 100/101 batches): a batched job's history ends before them. */
    private static boolean processing(long jobId) throws Exception {
        try (Connection conn = DriverManager.getConnection(setting("epim.connection.url"), setting("epim.connection.username"),
                setting("epim.connection.password"));
             PreparedStatement ps = conn.prepareStatement("select count(*) from b_job where job_id = ? and status in (99, 100, 101)")) {
            ps.setLong(1, jobId);
            ResultSet rs = ps.executeQuery();
            // Any row with status 99, 100 or 101 for this job counts as still processing.
            return rs.next() && rs.getLong(1) > 0;
        }
    }

    /** The value of the key in sharedConfig.properties, the settings of the server. */
    public static String setting(String key) throws Exception {
        Properties p = new Properties();
        // Loaded anew on each call from the classpath copy.
        try (InputStream in = RestApiClient.class.getResourceAsStream("/sharedConfig.properties")) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    /** Removes the code set, code set type, repository folder and sequence of DAMRequiredObjects.zip. */
    public static void removeDamRequiredObjects() throws Exception {
        try (Connection conn = DriverManager.getConnection(setting("epim.connection.url"), setting("epim.connection.username"),
                setting("epim.connection.password"))) {
            // Deletes by name, the code set before its type.
            for (String[] row : new String[][] { { "b_code_set", "DAMImageContext" }, { "b_code_set_type", "DAM" },
                    { "b_repository_group", "DAM" }, { "b_trading_partner", "DAM" } }) {
                try (PreparedStatement st = conn.prepareStatement("delete from " + row[0] + " where name = ?")) {
                    st.setString(1, row[1]);
                    st.executeUpdate();
                }
            }
        }
    }

    /** The attribute ids of a repository by attribute name. */
    public static java.util.Map<String, Long> attributeIds(String token, long repositoryId) throws Exception {
        java.util.Map<String, Long> ids = new java.util.HashMap<String, Long>();
        for (Object o : data(call("GET", "/rest/api/repositories/" + repositoryId + "/attributes", token, null), 200).getJSONArray("data")) {
            // A later duplicate name overwrites the earlier id.
            ids.put(((JSONObject) o).getString("name"), ((JSONObject) o).getLong("attributeId"));
        }
        return ids;
    }

    /** A link relationship from the parent's to the child's repository, joined on their attributes "Name"; its id. */
    public static long createLink(String token, String name, TestRepository parent, TestRepository child) throws Exception {
        // The 201 reply's data carries the new link id.
        return data(call("POST", "/rest/api/links", token, linkJson(token, name, null, parent, child)), 201)
                .getJSONObject("data").getLong("linkRelationshipId");
    }

    public static String linkJson(String token, String name, Long linkId, TestRepository parent, TestRepository child) throws Exception {
        // linkRelationshipId is added only for an update; the join pairs the parent's and child's
        // Name attributes, each found by its own GET.
        return "{" + (linkId == null ? "" : "\"linkRelationshipId\":" + linkId + ",") + "\"name\":\"" + name + "\",\"repositoryId\":"
                + parent.repositoryId + ",\"linkChildRepo\":{\"repositoryId\":" + child.repositoryId + "},\"linkJoinConditionList\":[{"
                + "\"parentAttributeId\":" + attributeIds(token, parent.repositoryId).get("Name") + ",\"childAttributeId\":"
                + attributeIds(token, child.repositoryId).get("Name") + "}]}";
    }

    /** Stores server properties (b_server_property rows) of the type from key/value pairs; clearServerCache makes the server read them. */
    public static void storeServerProperties(String type, String... keyValues) throws Exception {
        try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement(
                "insert into b_server_property (property_key, property_value, property_type) values (?, ?, ?)")) {
            // One insert per pair, a trailing key without value ignored; there is no delete first,
            // so storing a key twice adds a second row.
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
            // Takes the same pairs as storeServerProperties and uses every even index as key,
            // deleting rows of any type with that key.
            for (int i = 0; i < keyValues.length; i += 2) {
                ps.setString(1, keyValues[i]);
                ps.executeUpdate();
            }
        }
    }

    /** SOAP clearDataCache (ALL_ON_CLIENT): the server reloads its settings, server properties and LDAP settings. */
    public static void clearServerCache() throws Exception {
        // Uses the SOAP server service under BASE, with its own session logged in and out around
        // the one call.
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
        // The session id is the text between the sessionid tags of the log-on reply; 11 is the
        // length of the opening tag.
        String session = logon.substring(logon.indexOf("<sessionid>") + 11, logon.indexOf("</sessionid>"));
        // %5B%5D is the URL-encoded empty array [].
        JSONArray items = new JSONObject(post(base + env.getConfig("epx.server.box.url"), "returnJSON=1&tm_action=getActivityListForWorkItem&sessionid="
                + URLEncoder.encode(session, "UTF-8") + "&workItemIdList=%5B%5D")).getJSONArray("wivActivityList");
        JSONObject found = null;
        // Scans every item and keeps the last match, not the first.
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
            // The \A delimiter reads the whole stream as one token; an empty body would make
            // next() throw.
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
        // Port 0 lets the system pick a free port, known only once the directory listens.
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
        // The base entry goes first, since the user entry needs its parent in place.
        dir.add("dn: dc=restit,dc=test", "objectClass: domain", "dc: restit");
        dir.add("dn: uid=" + user + ",dc=restit,dc=test", "objectClass: inetOrgPerson", "uid: " + user, "cn: " + user, "sn: " + user,
                "userPassword: " + password);
        // startListening opens the port; the caller owns the returned directory and must shut it
        // down.
        dir.startListening();
        return dir;
    }
}
