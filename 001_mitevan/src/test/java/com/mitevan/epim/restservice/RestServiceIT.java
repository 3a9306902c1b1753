package com.mitevan.epim.restservice;

import static com.mitevan.epim.restservice.RestApiClient.call;
import static com.mitevan.epim.restservice.RestApiClient.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.restservice.RestApiClient.Reply;
import com.mitevan.epim.restservice.RestApiClient.TestRepository;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    // Migration out and in
    @Test
    public void migrationCarriesProfileCodeSetAndRepositoryOutAndBackIn() throws Exception {
        String zip = "migit-" + System.currentTimeMillis() + ".zip";
        TestRepository mig = new TestRepository("migit").create(token);
        long typeId = RestApiClient.createCodeSetType("migit-type");
        Long codeSetId = data(call("POST", "/rest/api/codeSets", token, "{\"name\":\"migit-codes\",\"codeSetTypeId\":" + typeId
                + ",\"pathCode\":0}"), 201).getJSONObject("data").getLong("codeSetId");
        JSONArray jobIds = new JSONArray();
        try {
            data(call("POST", "/rest/api/codeSetDetails?codeSetId=" + codeSetId, token, "{\"code\":\"S\",\"description\":\"Small\"}"), 201);
            JSONObject out = get("migrateOutObjs").getJSONObject("data");
            assertEquals(mig.profileId, RestApiClient.migrationId(out, "Profiles", "migit-profile"));
            assertEquals(codeSetId, RestApiClient.migrationId(out, "Code Sets", "migit-codes"));
            assertEquals(mig.repositoryId, RestApiClient.migrationId(out, "Repositories", "migit-repo"));
            String objs = "{\"Profiles\":[{\"id\":" + mig.profileId + "}],\"Repositories\":[{\"id\":" + mig.repositoryId + "}],"
                    + "\"Code Sets\":[{\"id\":" + typeId + ",\"groupInd\":true},{\"id\":" + codeSetId + "}]}";
            jobIds.put(data(call("POST", "/rest/api/migrateOut?zipFileName=" + zip, token, objs), 200).getLong("data"));
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(0)));
            assertTrue(get("migrateInZipFiles").getJSONArray("data").toList().contains(zip));

            data(call("DELETE", "/rest/api/repositories/" + mig.repositoryId, token, null), 200);
            data(call("DELETE", "/rest/api/profiles/" + mig.profileId, token, null), 200);
            data(call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            RestApiClient.deleteCodeSetType(typeId);
            mig.repositoryId = mig.profileId = codeSetId = null;

            JSONObject in = get("migrateInObjs?zipFileName=" + zip).getJSONObject("data");
            String inObjs = "{\"Profiles\":[{\"id\":" + RestApiClient.migrationId(in, "Profiles", "migit-profile") + ",\"includeFlag\":1}],"
                    + "\"Repositories\":[{\"id\":" + RestApiClient.migrationId(in, "Repositories", "migit-repo") + ",\"includeFlag\":1}],"
                    + "\"Code Sets\":[{\"id\":" + RestApiClient.migrationId(in, "Code Sets", "migit-type") + ",\"groupInd\":true,\"includeFlag\":1},"
                    + "{\"id\":" + RestApiClient.migrationId(in, "Code Sets", "migit-codes") + ",\"includeFlag\":1}]}";
            jobIds.put(data(call("POST", "/rest/api/migrateIn?zipFileName=" + zip + "&specFileType=", token, inObjs), 200).getLong("data"));
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(1)));

            out = get("migrateOutObjs").getJSONObject("data");
            mig.profileId = RestApiClient.migrationId(out, "Profiles", "migit-profile");
            mig.repositoryId = RestApiClient.migrationId(out, "Repositories", "migit-repo");
            codeSetId = RestApiClient.migrationId(out, "Code Sets", "migit-codes");
            typeId = RestApiClient.migrationId(out, "Code Sets", "migit-type");
            JSONArray attrs = get("profiles/" + mig.profileId + "/attributes").getJSONArray("data");
            assertTrue(hasName(attrs, "Name") && hasName(attrs, "Price"));
            assertEquals("Small", get("codeSets/" + codeSetId + "/codeSetDetails").getJSONArray("data").getJSONObject(0).getString("description"));
            assertEquals(typeId, get("codeSets/" + codeSetId).getJSONObject("data").getLong("codeSetTypeId"));
            assertEquals(mig.profileId.longValue(), get("repositories/" + mig.repositoryId).getJSONObject("data").getLong("profileId"));

            assertEquals(500, call("GET", "/rest/api/migrateInObjs?zipFileName=migit-missing.zip", token, null).code);
        } finally {
            if (codeSetId != null) {
                data(call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            }
            RestApiClient.deleteCodeSetType(typeId);
            mig.remove(token);
            data(call("DELETE", "/rest/api/jobs", token, jobIds.toString()), 200);
            new File(RestApiClient.setting("epim.migration.path"), zip).delete();
        }
    }

    @Test
    public void damRequiredObjectsMigrateInMakeTheImageStoreForExportPreview() throws Exception {
        File zip = new File(RestApiClient.setting("epim.migration.path"), "DAMRequiredObjects.zip");
        try (InputStream in = RestServiceIT.class.getResourceAsStream("/migration/DAMRequiredObjects.zip")) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject in = get("migrateInObjs?zipFileName=DAMRequiredObjects.zip").getJSONObject("data");
        JSONObject all = new JSONObject();
        for (String type : in.keySet()) {
            for (Object o : in.getJSONArray(type)) {
                all.append(type, new JSONObject().put("id", ((JSONObject) o).getLong("id"))
                        .put("groupInd", ((JSONObject) o).getBoolean("groupInd")).put("includeFlag", 1));
            }
        }
        JSONArray jobIds = new JSONArray();
        Long groupId = null, templateId = null;
        try {
            jobIds.put(data(call("POST", "/rest/api/migrateIn?zipFileName=DAMRequiredObjects.zip&specFileType=", token, all.toString()), 200)
                    .getLong("data"));
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(0)));
            JSONObject out = get("migrateOutObjs").getJSONObject("data");
            assertTrue(RestApiClient.migrationId(out, "Repositories", "DAMLink") != null);
            assertTrue(RestApiClient.migrationId(out, "Repositories", "DAMVariants") != null);
            assertEquals(Long.valueOf(10001), RestApiClient.migrationId(out, "Repositories", "DAMMaster"));

            data(call("POST", "/rest/api/exportTemplateGroups", token, "{\"name\":\"migit-etg\",\"groupType\":1}"), 201);
            for (Object o : get("exportTemplateGroups").getJSONArray("data")) {
                if ("migit-etg".equals(((JSONObject) o).getString("name"))) {
                    groupId = ((JSONObject) o).getLong("pubContextGroupId");
                }
            }
            templateId = data(call("POST", "/rest/api/exportTemplates", token, "{\"name\":\"migit-et\",\"typeCode\":1,\"templateGroupId\":"
                    + groupId + ",\"repositoryId\":" + repo.repositoryId + "}"), 201).getJSONObject("data").getLong("templateId");
            Reply preview = call("POST", "/rest/api/exportTemplates/" + templateId + "/preview?vtlString=migit", token, "{}");
            assertEquals(preview.toString(), 200, preview.code);
        } finally {
            if (templateId != null) {
                data(call("DELETE", "/rest/api/exportTemplates/" + templateId, token, null), 200);
            }
            if (groupId != null) {
                data(call("DELETE", "/rest/api/exportTemplateGroups/" + groupId, token, null), 200);
            }
            JSONObject out = get("migrateOutObjs").getJSONObject("data");
            for (String name : new String[] { "DAMLink", "DAMMaster", "DAMVariants", "DAMConfig", "DAMVariantsSize" }) {
                Long id = RestApiClient.migrationId(out, "Repositories", name);
                if (id != null) {
                    data(call("DELETE", "/rest/api/repositories/" + id, token, null), 200);
                }
            }
            for (String name : new String[] { "DAMLink", "DAMMaster", "DamVariants", "DAMConfig", "DAMVariantsSize" }) {
                Long id = RestApiClient.migrationId(out, "Profiles", name);
                if (id != null) {
                    data(call("DELETE", "/rest/api/profiles/" + id, token, null), 200);
                }
            }
            RestApiClient.removeDamRequiredObjects();
            data(call("DELETE", "/rest/api/jobs", token, jobIds.toString()), 200);
            zip.delete();
        }
    }
}
