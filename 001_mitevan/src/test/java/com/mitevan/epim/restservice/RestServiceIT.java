package com.mitevan.epim.restservice;

import static com.mitevan.epim.restservice.RestApiClient.call;
import static com.mitevan.epim.restservice.RestApiClient.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.restservice.RestApiClient.Reply;
import com.mitevan.epim.restservice.RestApiClient.TestRepository;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST service on the started server (scripts/server.sh start): the token, one read of each controller
 * from the database, a code set and a repository created through the API and read back, and the refusals.
 * Its data are named "restit-..." and removed at the end.
 */
public class RestServiceIT {

    private static String token;
    private static TestRepository repo;

    @BeforeClass
    public static void setUp() throws Exception {
        token = RestApiClient.systemToken();
        repo = new TestRepository("restit").create(token);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (repo != null) {
            repo.remove(token);
        }
    }

    private static JSONObject get(String path) throws Exception {
        return data(call("GET", "/rest/api/" + path, token, null), 200);
    }

    private static boolean hasName(JSONArray list, String name) {
        for (Object o : list) {
            if (name.equals(((JSONObject) o).optString("name"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tokenOfPasswordGrantIsABearerToken() throws Exception {
        JSONObject t = data(RestApiClient.token("system", "system"), 200);
        assertEquals("bearer", t.getString("token_type").toLowerCase());
        assertTrue(t.getString("access_token").length() > 20);
    }

    @Test
    public void eachControllerReadsFromTheDatabase() throws Exception {
        // SystemController: the language of the schema's start rows
        JSONArray langs = get("languages").getJSONArray("data");
        assertEquals("en_US", langs.getJSONObject(0).getString("extension"));
        // AdminController: the system user
        boolean system = false;
        for (Object u : get("users").getJSONArray("data")) {
            system |= "system".equals(((JSONObject) u).getString("login"));
        }
        assertTrue(system);
        // ProfileController: the profile and its attributes
        assertEquals("restit-profile", get("profiles/" + repo.profileId).getJSONObject("data").getString("name"));
        assertTrue(hasName(get("profiles/" + repo.profileId + "/attributes").getJSONArray("data"), "Price"));
        // RepositoryController: the list and the repository's attributes
        assertTrue(hasName(get("repositories").getJSONArray("data"), "restit-repo"));
        assertTrue(hasName(get("repositories/" + repo.repositoryId + "/attributes").getJSONArray("data"), "Name"));
        // SecurityConteroller: the object security of the repository (no user or group rows yet)
        JSONObject sec = get("objSecurities?objEntityName=BmasterRepository&objectId=" + repo.repositoryId).getJSONObject("data");
        assertEquals(0, sec.getJSONArray("Buser").length());
        assertEquals(0, sec.getJSONArray("Bgroup").length());
        // CodeSetController: the list
        assertTrue(get("codeSets").getJSONArray("data") != null);
    }

    @Test
    public void templateControllerStoresAndListsAnExportTemplateGroup() throws Exception {
        data(call("POST", "/rest/api/exportTemplateGroups", token, "{\"name\":\"restit-etg\",\"groupType\":1}"), 201);
        Long id = null;
        for (Object o : get("exportTemplateGroups").getJSONArray("data")) {
            if ("restit-etg".equals(((JSONObject) o).getString("name"))) {
                id = ((JSONObject) o).getLong("pubContextGroupId");
            }
        }
        try {
            assertTrue("group listed", id != null);
            assertEquals("restit-etg", get("exportTemplateGroups/" + id).getJSONArray("data").getJSONObject(0).getString("name"));
        } finally {
            if (id != null) {
                data(call("DELETE", "/rest/api/exportTemplateGroups/" + id, token, null), 200);
            }
        }
    }

    @Test
    public void mediaControllerServesAnImageFile() throws Exception {
        File f = File.createTempFile("restit-", ".png");
        try {
            byte[] content = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
            Files.write(f.toPath(), content);
            Reply r = call("GET", "/rest/api/images?name=" + f.getAbsolutePath(), token, null);
            assertEquals(201, r.code);
            assertArrayEquals(content, r.raw);
        } finally {
            f.delete();
        }
    }

    @Test
    public void codeSetCreatedIsStoredAndReadBack() throws Exception {
        long typeId = RestApiClient.createCodeSetType("restit-type");
        Long codeSetId = null;
        try {
            Reply created = call("POST", "/rest/api/codeSets", token,
                    "{\"name\":\"restit-codes\",\"description\":\"sizes\",\"codeSetTypeId\":" + typeId + ",\"pathCode\":0}");
            codeSetId = data(created, 201).getJSONObject("data").getLong("codeSetId");
            JSONObject cs = get("codeSets/" + codeSetId).getJSONObject("data");
            assertEquals("restit-codes", cs.getString("name"));
            assertEquals("sizes", cs.getString("description"));
            assertEquals(typeId, cs.getLong("codeSetTypeId"));
            assertTrue(hasName(get("codeSets").getJSONArray("data"), "restit-codes"));
        } finally {
            if (codeSetId != null) {
                data(call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            }
            RestApiClient.deleteCodeSetType(typeId);
        }
    }

    @Test
    public void repositoryCreatedIsStoredAndReadBack() throws Exception {
        JSONObject r = get("repositories/" + repo.repositoryId).getJSONObject("data");
        assertEquals("restit-repo", r.getString("name"));
        assertEquals(repo.profileId.longValue(), r.getLong("profileId"));
        assertEquals(repo.repositoryGroupId.longValue(), r.getLong("repositoryGroupId"));
        assertEquals(1, r.getLong("validInd"));
    }

    @Test
    public void requestWithoutTokenIsRefusedWith401() throws Exception {
        assertEquals(401, call("GET", "/rest/api/repositories", null, null).code);
        assertEquals(401, call("GET", "/rest/api/languages", "not-a-token", null).code);
    }

    @Test
    public void wrongPasswordGetsInvalidGrant() throws Exception {
        Reply r = RestApiClient.token("system", "wrong-password");
        assertEquals(400, r.code);
        assertEquals("invalid_grant", r.json().getString("error"));
    }

    // workflow server (stubs/workflow-server) and LDAP login

    @Test
    public void epxTaskStartCreatesAWorkItemOnTheWorkflowServer() throws Exception {
        String[] task = {"epx.tasklist.tasks", "restit_wf", "epx.tasklist.restit_wf.name", "restit task", "epx.tasklist.restit_wf.flowname",
                "restit-flow", "epx.tasklist.restit_wf.startingpoint", "restit-start", "epx.tasklist.restit_wf.workitemname", "restit-item"};
        RestApiClient.storeServerProperties("SharedConfiguration", task);
        try {
            RestApiClient.clearServerCache();
            assertTrue(get("epxTasks").getJSONObject("data").has("restit_wf"));
            JSONObject started = new JSONObject(data(call("POST", "/rest/api/epxTasks/restit_wf/start", token, null), 200).getString("data"));
            assertEquals(started.toString(), 100, started.getInt("statusCode"));
            JSONObject item = RestApiClient.workflowServerItem("workItemId", String.valueOf(started.getLong("workItemId")));
            assertEquals("restit-flow", item.getString("flowName"));
            assertEquals("restit-start", item.getString("tm_startingpoint"));
            assertTrue(item.getString("tm_workitemname"), item.getString("tm_workitemname").startsWith("restit-item_"));
            JSONObject unknown = new JSONObject(data(call("POST", "/rest/api/epxTasks/restit_none/start", token, null), 200).getString("data"));
            assertEquals("No task defined", unknown.getString("errorMsg"));
        } finally {
            RestApiClient.deleteServerProperties(task);
            RestApiClient.clearServerCache();
        }
    }

    @Test
    public void ldapUserLogsInWithTheDirectoryPassword() throws Exception {
        InMemoryDirectoryServer dir = RestApiClient.ldapDirectory("restit-ldap", "directory-secret");
        String[] ldap = {"LdapInd", "1", "LdapHost", "127.0.0.1", "LdapPort", String.valueOf(dir.getListenPort()), "LdapDefaultDomain", "@restit.test"};
        Long userId = null;
        try {
            RestApiClient.storeServerProperties("LdapProperties", ldap);
            RestApiClient.clearServerCache();
            userId = data(call("POST", "/rest/api/users", token, "{\"login\":\"restit-ldap\",\"name\":\"restit LDAP user\","
                    + "\"password\":\"stored-secret\",\"ldapInd\":true}"), 201).getJSONObject("data").getLong("userId");
            assertEquals("bearer", data(RestApiClient.token("restit-ldap", "directory-secret"), 200).getString("token_type").toLowerCase());
            Reply refused = RestApiClient.token("restit-ldap", "stored-secret");
            assertEquals(400, refused.code);
            assertEquals("invalid_grant", refused.json().getString("error"));
        } finally {
            if (userId != null) {
                data(call("DELETE", "/rest/api/users/" + userId, token, null), 200);
            }
            RestApiClient.deleteServerProperties(ldap);
            RestApiClient.clearServerCache();
            dir.shutDown(true);
        }
    }
}
