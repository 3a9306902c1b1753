package com.mitevan.epim.restservice;

import static com.mitevan.epim.restservice.RestApiClient.call;
import static com.mitevan.epim.restservice.RestApiClient.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.restservice.RestApiClient.Reply;
import com.mitevan.epim.restservice.RestApiClient.TestRepository;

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

    // Link relationships, collections read after the facade's session, reads after an update

    @Test
    public void linkRelationshipIsMadeListedAndUpdated() throws Exception {
        TestRepository parent = new TestRepository("restit-lp");
        TestRepository child = new TestRepository("restit-lc");
        Long linkId = null;
        try {
            parent.create(token);
            child.create(token);
            linkId = RestApiClient.createLink(token, "restit-link", parent, child);
            JSONObject listed = null;
            for (Object o : get("repositories/" + parent.repositoryId + "/links").getJSONArray("data")) {
                if (linkId.longValue() == ((JSONObject) o).getLong("linkRelationshipId")) {
                    listed = (JSONObject) o;
                }
            }
            assertTrue("link listed", listed != null);
            assertEquals("0", listed.getString("subTypeCode"));
            assertEquals(1, listed.getJSONArray("linkJoinConditionList").length());
            data(call("PUT", "/rest/api/links/" + linkId, token, RestApiClient.linkJson(token, "restit-link2", linkId, parent, child)), 200);
            assertEquals("restit-link2", get("links/" + linkId).getJSONObject("data").getString("name"));
        } finally {
            if (linkId != null) {
                data(call("DELETE", "/rest/api/links/" + linkId, token, null), 200);
            }
            child.remove(token);
            parent.remove(token);
        }
    }

    @Test
    public void codeSetsOfATypeAreReadWithTheirLevels() throws Exception {
        long typeId = RestApiClient.createCodeSetType("restit-lvtype");
        Long codeSetId = null;
        try {
            codeSetId = data(call("POST", "/rest/api/codeSets", token, "{\"name\":\"restit-lvcodes\",\"codeSetTypeId\":"
                    + typeId + ",\"pathCode\":0}"), 201).getJSONObject("data").getLong("codeSetId");
            JSONArray list = get("codeSetTypes/" + typeId + "/codeSets").getJSONArray("data");
            assertEquals(1, list.length());
            assertEquals("restit-lvcodes", list.getJSONObject(0).getString("name"));
            assertEquals(0, list.getJSONObject(0).getJSONArray("codeSetLevelList").length());
        } finally {
            if (codeSetId != null) {
                data(call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            }
            RestApiClient.deleteCodeSetType(typeId);
        }
    }

    @Test
    public void ruleIsUpdatedThroughPut() throws Exception {
        String path = "/rest/api/profiles/" + repo.profileId + "/rules";
        String rule = ",\"ruleTypeCode\":\"1\",\"operator\":\"=\",\"value1\":\"1\",\"validInd\":1,\"andOrInd\":0}";
        long ruleId = data(call("POST", path, token, "{\"name\":\"restit-rule\"" + rule), 200, 201).getJSONObject("data").getLong("ruleId");
        try {
            data(call("PUT", path + "/" + ruleId, token, "{\"ruleId\":" + ruleId + ",\"name\":\"restit-rule2\"" + rule), 200);
            try (java.sql.Connection c = com.mitevan.epim.shared.catalog.JobTestData.db();
                 java.sql.PreparedStatement ps = c.prepareStatement("select name from b_rule where rule_id = ?")) {
                ps.setLong(1, ruleId);
                java.sql.ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("restit-rule2", rs.getString(1));
            }
        } finally {
            data(call("DELETE", path + "/" + ruleId, token, null), 200);
        }
    }

    @Test
    public void attrTabUpdateIsReadBack() throws Exception {
        long tabId = get("profiles/" + repo.profileId + "/attrTabs").getJSONArray("data").getJSONObject(0).getLong("attrTabId");
        String path = "profiles/" + repo.profileId + "/attrTabs/" + tabId;
        assertEquals("restit-tab", get(path).getJSONObject("data").getString("name"));
        data(call("PUT", "/rest/api/" + path, token, "{\"name\":\"restit-tab2\",\"sequenceNum\":1}"), 200);
        assertEquals("restit-tab2", get(path).getJSONObject("data").getString("name"));
    }

    @Test
    public void attrMappingUpdateIsReadBack() throws Exception {
        String path = "repositories/" + repo.repositoryId + "/attrMappings";
        JSONArray mappings = get(path).getJSONArray("data");
        for (Object o : mappings) {
            assertEquals(0, ((JSONObject) o).getLong("summaryInfoInd"));
            ((JSONObject) o).put("summaryInfoInd", 1).remove("links");
        }
        data(RestApiClient.patch("/rest/api/" + path, token, mappings.toString()), 200);
        for (Object o : get(path).getJSONArray("data")) {
            assertEquals(1, ((JSONObject) o).getLong("summaryInfoInd"));
        }
    }
}
