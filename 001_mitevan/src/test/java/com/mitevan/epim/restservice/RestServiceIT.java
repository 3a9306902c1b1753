/*
 * Integration tests of the REST service on a running server, driven over HTTP through
 * RestApiClient. setUp takes one system bearer token and creates a shared test repository with its
 * profile and repository group; every test uses that repository, and tearDown removes it. get()
 * and data() are the read path: a request goes out with the token, the reply is checked against
 * the expected status codes, and its JSON comes back. Tests that need more create it themselves,
 * through the API or with SQL via RestApiClient.db for rows the API does not make, and delete it
 * in a finally block. Tests that change server settings or shared-configuration rows clear the
 * server's web cache so the change is read, then restore the settings.
 */
package com.mitevan.epim.restservice;

import static com.mitevan.epim.restservice.RestApiClient.call;
import static com.mitevan.epim.restservice.RestApiClient.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.restservice.RestApiClient.Reply;
import com.mitevan.epim.restservice.RestApiClient.TestRepository;
import com.mitevan.epim.shared.crypto.TrustedAuth;
import com.mitevan.epim.shared.crypto.TrustedHeaders;
import com.mitevan.epim.shared.util.EnvironmentManager;

import com.sun.net.httpserver.HttpServer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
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
    /**
     * The shared repository whose ids (repositoryId, profileId, repositoryGroupId) the tests build
     * their paths from. Its profile carries the Name and Price attributes and a tab named
     * restit-tab.
     */
    private static TestRepository repo;

    @BeforeClass
    public static void setUp() throws Exception {
        // A single token for the whole class, taken with the system login.
        token = RestApiClient.systemToken();
        // create returns the repository it was called on, so the chain assigns the created
        // repository. If creation throws, repo stays null.
        repo = new TestRepository("restit").create(token);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // repo is null when setUp failed before the assignment, and then there is nothing to
        // remove.
        if (repo != null) {
            repo.remove(token);
        }
    }

    /**
     * Prefixes /rest/api/ and sends the class token. The reply must have status 200, and its JSON
     * object is returned; an error status fails the calling test at once.
     */
    private static JSONObject get(String path) throws Exception {
        return data(call("GET", "/rest/api/" + path, token, null), 200);
    }

    /**
     * Returns true at the first element whose name matches. optString yields an empty string for
     * an element without a name, so such elements are skipped rather than throwing.
     */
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
        // Compared in lower case, since the token type may come back as "Bearer" or "bearer".
        assertEquals("bearer", t.getString("token_type").toLowerCase());
        // Only checks that a token of some length came back; the test does not look at its
        // content.
        assertTrue(t.getString("access_token").length() > 20);
    }

    @Test
    public void trustedHeadersGiveOneToken() throws Exception {
        // TrustedAuth computes the h1/h2 header pair the token endpoint accepts in place of a
        // password.
        TrustedHeaders h = new TrustedAuth().getTrustHeaders();
        // HTTP Basic authentication of the client: Base64 of "clientId:secret". The user is named
        // by the username header, and no password is sent.
        String[] headers = {"Authorization", "Basic " + Base64.getEncoder().encodeToString("epim-client:epim-client".getBytes("UTF-8")),
                "username", "system", "h1", h.h1, "h2", h.h2};
        assertEquals(200, call("POST", "/rest/oauth/token?grant_type=password", null, null, headers).code);
        // The identical header pair sent a second time gets 400, so each pair yields exactly one
        // token.
        assertEquals(400, call("POST", "/rest/oauth/token?grant_type=password", null, null, headers).code);
    }

    @Test
    public void eachControllerReadsFromTheDatabase() throws Exception {
        // SystemController: the language of the schema's start rows
        JSONArray langs = get("languages").getJSONArray("data");
        // Depends on the schema's start rows listing en_US first.
        assertEquals("en_US", langs.getJSONObject(0).getString("extension"));
        // AdminController: the system user
        boolean system = false;
        for (Object u : get("users").getJSONArray("data")) {
            // The OR accumulates over all users, so the system user may sit anywhere in the list.
            system |= "system".equals(((JSONObject) u).getString("login"));
        }
        assertTrue(system);
        // ProfileController: the profile and its attributes
        assertEquals("restit-profile", get("profiles/" + repo.profileId).getJSONObject("data").getString("name"));
        // The attribute list must contain Price, one of the attributes the shared profile was
        // created with.
        assertTrue(hasName(get("profiles/" + repo.profileId + "/attributes").getJSONArray("data"), "Price"));
        // RepositoryController: the list and the repository's attributes
        assertTrue(hasName(get("repositories").getJSONArray("data"), "restit-repo"));
        // The repository's attributes are read through the repository, and Name must be among
        // them.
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
        // The POST reply is only checked for 201. The new group's id is taken from the list below.
        data(call("POST", "/rest/api/exportTemplateGroups", token, "{\"name\":\"restit-etg\",\"groupType\":1}"), 201);
        Long id = null;
        for (Object o : get("exportTemplateGroups").getJSONArray("data")) {
            if ("restit-etg".equals(((JSONObject) o).getString("name"))) {
                // The last group with this name wins. If none exists, id stays null and the
                // assertion below fails with the message "group listed".
                id = ((JSONObject) o).getLong("pubContextGroupId");
            }
        }
        try {
            assertTrue("group listed", id != null);
            // Reading one group returns an array under data, and its first element is the group.
            assertEquals("restit-etg", get("exportTemplateGroups/" + id).getJSONArray("data").getJSONObject(0).getString("name"));
        } finally {
            if (id != null) {
                // Deleted only when it was found. The status 200 is checked, so a failed cleanup
                // also fails the test.
                data(call("DELETE", "/rest/api/exportTemplateGroups/" + id, token, null), 200);
            }
        }
    }

    @Test
    public void mediaControllerServesAnImageFile() throws Exception {
        // A real file in the temporary folder. The service is given its absolute path as the name
        // parameter.
        File f = File.createTempFile("restit-", ".png");
        try {
            // The content opens with the first four bytes of the PNG signature (0x89 followed by
            // "PNG"), followed by three arbitrary bytes.
            byte[] content = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
            Files.write(f.toPath(), content);
            Reply r = call("GET", "/rest/api/images?name=" + f.getAbsolutePath(), token, null);
            // The service answers this GET with 201, and the raw body must equal the file byte for
            // byte.
            assertEquals(201, r.code);
            assertArrayEquals(content, r.raw);
        } finally {
            f.delete();
        }
    }

    @Test
    public void codeSetCreatedIsStoredAndReadBack() throws Exception {
        // The code set needs a type of its own. The type's id is deleted in the finally block
        // after the code set.
        long typeId = RestApiClient.createCodeSetType("restit-type");
        Long codeSetId = null;
        try {
            Reply created = call("POST", "/rest/api/codeSets", token,
                    "{\"name\":\"restit-codes\",\"description\":\"sizes\",\"codeSetTypeId\":" + typeId + ",\"pathCode\":0}");
            // The new code set's id comes back under data.codeSetId.
            codeSetId = data(created, 201).getJSONObject("data").getLong("codeSetId");
            JSONObject cs = get("codeSets/" + codeSetId).getJSONObject("data");
            assertEquals("restit-codes", cs.getString("name"));
            assertEquals("sizes", cs.getString("description"));
            assertEquals(typeId, cs.getLong("codeSetTypeId"));
            assertTrue(hasName(get("codeSets").getJSONArray("data"), "restit-codes"));
            // the code sets of its type, read with their levels
            JSONArray list = get("codeSetTypes/" + typeId + "/codeSets").getJSONArray("data");
            // The type is new, so exactly one code set belongs to it.
            assertEquals(1, list.length());
            assertEquals("restit-codes", list.getJSONObject(0).getString("name"));
            // No levels were defined, so the level list is empty.
            assertEquals(0, list.getJSONObject(0).getJSONArray("codeSetLevelList").length());
            // a CSV import whose header is in lower case adds its code
            data(RestApiClient.upload("/rest/api/codeSets/" + codeSetId + "/import?importType=PIMLoad&fileType=csv&delimiter=COMMA"
                    + "&encoding=UTF-8&addCodes=true&updateCodes=true&deleteCodes=false", token, "restit-codes.csv",
                    "code,description\nS,Small\n".getBytes("UTF-8")), 200);
            // optJSONArray gives null when data is missing, and the assertion message then shows
            // that null instead of throwing.
            JSONArray details = get("codeSets/" + codeSetId + "/codeSetDetails").optJSONArray("data");
            assertTrue("details " + details, details != null && details.length() == 1);
            // The one imported row reads back as code S with description Small.
            assertEquals("S Small", details.getJSONObject(0).getString("code") + " " + details.getJSONObject(0).getString("description"));
            // moving items to a node without classificationType runs the move as with 0 (here refused for the missing target node)
            String move = "/rest/api/items/moveItemToNode?repositoryId=" + repo.repositoryId + "&codeSetId=" + codeSetId + "&operation=1";
            Reply byDefault = call("PUT", move, token, null);
            // The status without classificationType must equal the status with
            // classificationType=0. The message prints the whole first reply.
            assertEquals(byDefault.toString(), call("PUT", move + "&classificationType=0", token, null).code, byDefault.code);
            assertTrue(byDefault.body, byDefault.body.contains("targetNode is required"));
        } finally {
            // codeSetId is null when the POST failed, and then only the type is removed.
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
        // validInd is stored as 1 for the repository setUp created.
        assertEquals(1, r.getLong("validInd"));
    }

    @Test
    public void requestWithoutTokenIsRefusedWith401() throws Exception {
        // A request with no token at all.
        assertEquals(401, call("GET", "/rest/api/repositories", null, null).code);
        // A token string the server never issued gets 401 as well.
        assertEquals(401, call("GET", "/rest/api/languages", "not-a-token", null).code);
    }

    @Test
    public void wrongPasswordGetsInvalidGrant() throws Exception {
        // A password grant with the wrong password.
        Reply r = RestApiClient.token("system", "wrong-password");
        assertEquals(400, r.code);
        // invalid_grant is the OAuth 2.0 error code for rejected credentials.
        assertEquals("invalid_grant", r.json().getString("error"));
    }

    // profile rules, profile details, job errors and group capabilities on good input
    @Test
    public void ruleWithMappingsIsStoredListedAndReadBack() throws Exception {
        // Stays 0 if the profile has no Price attribute, and the rule mapping then points at
        // object 0.
        long priceId = 0;
        for (Object o : get("profiles/" + repo.profileId + "/attributes").getJSONArray("data")) {
            if ("Price".equals(((JSONObject) o).getString("name"))) {
                priceId = ((JSONObject) o).getLong("attributeId");
            }
        }
        // A validation rule on the profile whose single mapping points at Price. The reply's
        // data.ruleId is kept for the reads and the cleanup.
        long ruleId = data(call("POST", "/rest/api/profiles/" + repo.profileId + "/rules", token, "{\"name\":\"restit-rule\","
                + "\"ruleTypeCode\":\"VALIDATION\",\"operator\":\"=\",\"value1\":\"1\",\"ruleMappingList\":[{\"objectId\":" + priceId + "}]}"), 201)
                .getJSONObject("data").getLong("ruleId");
        try {
            assertTrue(hasName(get("profiles/" + repo.profileId + "/rules").getJSONArray("data"), "restit-rule"));
            // detail=true makes the read include ruleMappingList, which holds the Price id sent on
            // create.
            JSONObject rule = get("profiles/" + repo.profileId + "/rules/" + ruleId + "?detail=true").getJSONObject("data");
            assertEquals(priceId, rule.getJSONArray("ruleMappingList").getJSONObject(0).getLong("objectId"));
            // The PUT replaces the repository's rule mappings with a list holding this one rule.
            data(call("PUT", "/rest/api/repositories/" + repo.repositoryId + "/ruleMappings", token, "[{\"ruleId\":" + ruleId + "}]"), 200);
            // Index 0 relies on this being the repository's only mapped rule.
            assertEquals(ruleId, get("repositories/" + repo.repositoryId + "/ruleMappings").getJSONArray("data").getJSONObject(0).getLong("ruleId"));
        } finally {
            // An empty list clears every rule mapping of the repository, and only then is the rule
            // deleted.
            data(call("PUT", "/rest/api/repositories/" + repo.repositoryId + "/ruleMappings", token, "[]"), 200);
            data(call("DELETE", "/rest/api/profiles/" + repo.profileId + "/rules/" + ruleId, token, null), 200);
        }
    }

    @Test
    public void profileDetailsAreUpdatedAndReadBack() throws Exception {
        // a profile of its own: the update stores the attributes as sent, so the shared profile keeps its settings
        TestRepository pd = new TestRepository("restit-pd");
        try {
            // create runs inside try so that remove in finally also covers a half-made repository.
            pd.create(token);
            JSONArray attrs = get("profiles/" + pd.profileId + "/attributes").getJSONArray("data");
            long priceId = 0;
            String uuid = null;
            // The description of Price is changed inside the array just read; the whole array is
            // sent back below.
            for (Object o : attrs) {
                JSONObject a = (JSONObject) o;
                if ("Price".equals(a.getString("name"))) {
                    priceId = a.getLong("attributeId");
                    uuid = a.getString("uuid");
                    a.put("description", "restit-price");
                }
            }
            // The body is {"attrList": [...]}, with every attribute as read plus the one changed
            // description.
            data(call("PUT", "/rest/api/profiles/" + pd.profileId + "/details", token, new JSONObject().put("attrList", attrs).toString()), 200);
            JSONObject price = get("profiles/" + pd.profileId + "/attributes/" + priceId).getJSONObject("data");
            // The new description must be stored and the uuid kept. For example "restit-price"
            // plus the read uuid, joined by a space.
            assertEquals("restit-price " + uuid, price.getString("description") + " " + price.getString("uuid"));
            // the attributes keep what the update did not name: an item of the repository is still made (and read back by the POST)
            long itemId = RestApiClient.createItem(token, pd.repositoryId, "{\"" + RestApiClient.field(token, pd.repositoryId, "Name")
                    + "\":\"restit-pd-item\"}");
            data(call("DELETE", "/rest/api/items/" + itemId, token, null), 200);
        } finally {
            pd.remove(token);
        }
    }

    @Test
    public void damLinkRequiredAttributesHaveDistinctNamesAndAnIdKey() throws Exception {
        // the DAM link handlers find the key as "Id" and the repository id as "RepositoryId"
        JSONArray attrs = get("profiles/DAM_LINK/profileTypeDependencies").getJSONArray("data");
        List<String> names = new ArrayList<String>();
        String key = null;
        for (Object o : attrs) {
            JSONObject a = (JSONObject) o;
            // A name seen before fails the test, with the repeated name as the message.
            assertTrue(a.getString("name"), !names.contains(a.getString("name")));
            names.add(a.getString("name"));
            // optLong gives 0 when pkeySeqNum is absent. The attribute with pkeySeqNum 1 is the
            // key; if several have it, the last one wins.
            if (a.optLong("pkeySeqNum") == 1) {
                key = a.getString("name");
            }
        }
        assertEquals("Id", key);
        assertTrue(names.contains("RepositoryId"));
    }

    @Test
    public void jobNotFoundAnswersTheFacadeError() throws Exception {
        // Job -1 never exists, so the read fails inside the facade.
        Reply r = call("GET", "/rest/api/jobs/-1", token, null);
        assertEquals(500, r.code);
        // The body must carry the facade's message key and no NullPointerException.
        assertTrue(r.body, r.body.contains("jobs.facade.error.getJob") && !r.body.contains("NullPointerException"));
    }

    @Test
    public void groupCapabilitiesAreSet() throws Exception {
        // The capability row is made through the helper and removed in the finally block.
        long capabilityId = RestApiClient.createCapability("restit-capability");
        Long groupId = null;
        JSONArray groups = get("groups").optJSONArray("data");
        // optJSONArray returns null when there are no groups, so an empty array is iterated
        // instead.
        for (Object o : groups == null ? new JSONArray() : groups) {
            if ("restit-group".equals(((JSONObject) o).getString("name"))) {
                groupId = ((JSONObject) o).getLong("groupId");
            }
        }
        try {
            // The group is created only when none named restit-group exists, so one left over from
            // an earlier run is reused.
            if (groupId == null) {
                groupId = data(call("POST", "/rest/api/groups", token, "{\"name\":\"restit-group\"}"), 201).getJSONObject("data").getLong("groupId");
            }
            // The capabilities are named, not given by id; the PUT sets the group's list to
            // exactly this one.
            data(call("PUT", "/rest/api/groups/" + groupId + "/capabilities", token, "[{\"name\":\"restit-capability\"}]"), 200);
            // The helper reads the group's capability ids; exactly the new capability must be
            // there.
            assertEquals(Collections.singletonList(capabilityId), RestApiClient.groupCapabilityIds(groupId));
        } finally {
            // the first group made is the Administrator group (id 1), which stays
            if (groupId != null && groupId.longValue() != 1) {
                data(call("DELETE", "/rest/api/groups/" + groupId, token, null), 200);
            }
            RestApiClient.deleteCapability(capabilityId);
        }
    }

    // Item API
    /** The field name of the test repository's attribute (Name or Price). */
    private static String field(String attribute) throws Exception {
        // The key items use for an attribute. Other tests strip its first two characters with
        // substring(2) to get the attribute id.
        return RestApiClient.field(token, repo.repositoryId, attribute);
    }

    /** An item of the test repository with its Name and Price; returns its id. */
    private static long createItem(String name, String price) throws Exception {
        // The JSON is built by concatenation, so a caller must escape quotes in name or price
        // itself, as the quoted-value test does.
        return RestApiClient.createItem(token, repo.repositoryId,
                "{\"" + field("Name") + "\":\"" + name + "\",\"" + field("Price") + "\":\"" + price + "\"}");
    }

    @Test
    public void itemsCreatedAreReadUpdatedFoundAndDeleted() throws Exception {
        String name = field("Name"), price = field("Price");
        // a value with quotes, an ampersand and markup reads back as sent
        String quoted = "restit-item-a Tom's 5\" boot & <b>";
        // Every " becomes \" so the JSON stays valid. The stored value must then equal the
        // unescaped text.
        long a = createItem(quoted.replace("\"", "\\\""), "10");
        long b = createItem("restit-item-b", "20");
        try {
            assertEquals(quoted, get("items/" + a).getJSONObject("data").getJSONObject("itemDataMap").getString(name));
            // Only b's Price is patched, from 20 to 25.
            data(RestApiClient.patch("/rest/api/items/" + b, token, "{\"" + price + "\":\"25\"}"), 200);
            assertEquals("25", get("items/" + b).getJSONObject("data").getJSONObject("itemDataMap").getString(price));
            // Page 1 with 10 per page covers both items in one page.
            String search = "{\"repositoryId\":" + repo.repositoryId + ",\"page\":1,\"pageSize\":10}";
            JSONObject found = data(call("POST", "/rest/api/items/search", token, search), 200).getJSONObject("data");
            // searchTotal is the count over the whole repository. Exactly 2 holds only while no
            // other test has left items in it.
            assertEquals(2, found.getLong("searchTotal"));
            assertEquals(2, data(call("POST", "/rest/api/items/count", token, search), 200).getLong("data"));
            // Searches on the Name attribute. Its id is the field key without the first two
            // characters, as in field().
            String filter = "{\"repositoryId\":" + repo.repositoryId + ",\"attributeIdList\":[" + name.substring(2) + "]}";
            // itemHash maps each distinct Name value to how many items carry it.
            JSONObject values = data(call("POST", "/rest/api/items/filters", token, filter), 200).getJSONObject("data")
                    .getJSONObject("itemHash");
            // The key is the unescaped text, so the stored value must match what was sent exactly.
            assertEquals(1, values.getLong(quoted));
            assertEquals(1, values.getLong("restit-item-b"));
        } finally {
            // The two deletes use the two forms of the endpoint: the id in the path, and an
            // itemIdList query parameter.
            data(call("DELETE", "/rest/api/items/" + a, token, null), 200);
            data(call("DELETE", "/rest/api/items?itemIdList=" + b, token, null), 200);
        }
        // Outside the finally block, so the empty count is checked only when the body passed.
        assertEquals(0, data(call("POST", "/rest/api/items/count", token, "{\"repositoryId\":" + repo.repositoryId + "}"), 200)
                .getLong("data"));
    }

    @Test
    public void itemStatusFieldIsUpdatedAndReadBack() throws Exception {
        long id = createItem("restit-item-s", "10");
        try {
            // a status field is keyed by its state column id (-113: workflow state)
            data(RestApiClient.patch("/rest/api/items/" + id, token, "{\"-113\":\"1\"}"), 200);
            // After the patch the item reads back with workflowState 1.
            assertEquals(1, get("items/" + id).getJSONObject("data").getLong("workflowState"));
        } finally {
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
        }
    }

    @Test
    public void searchReplaceOfSelectedItemsReplacesTheTextAsWritten() throws Exception {
        long id = createItem("restit-item-r (a)", "10");
        try {
            // REPLACE_ONLY on the one listed item. The search text "(A)" differs in case from the
            // stored "(a)".
            data(call("POST", "/rest/api/items/searchReplace?repositoryId=" + repo.repositoryId + "&itemIdList=" + id + "&attrIdList="
                    + field("Name").substring(2) + "&searchValue=(A)&replaceValue=(b)&action=REPLACE_ONLY&option=SEARCH_REPLACE", token, null), 200);
            // "restit-item-r (a)" must become "restit-item-r (b)". The match ignores case, and the
            // parentheses are matched as plain characters.
            assertEquals("restit-item-r (b)", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(field("Name")));
        } finally {
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
        }
    }

    @Test
    public void searchReplaceOfASearchConfigReplacesOnlyInTheItemsItFinds() throws Exception {
        long a = createItem("restit-item-fa X", "10");
        long b = createItem("restit-item-fb X", "20");
        String nameId = field("Name").substring(2);
        Long configId = null, jobId = null;
        try {
            // the search config finds item a by its Name
            configId = RestApiClient.db("insert into b_text_search_config (master_repository_id, user_id, name, and_or_ind, usage_flag) values"
                    + " (?, 1, 'restit-fr-search', 1, 0) returning text_search_config_id", repo.repositoryId);
            // The attribute row ties the config to Name with a default value equal to item a's
            // Name, so only a is found.
            RestApiClient.db("insert into b_text_search_config_attr (text_search_config_id, format_attr_id, search_type_code, default_value)"
                    + " values (?, ?, 10, 'restit-item-fa X')", configId, Long.valueOf(nameId));
            // With a search config the replace runs as a job, and the reply's data is the job id.
            jobId = data(call("POST", "/rest/api/items/searchReplace?repositoryId=" + repo.repositoryId + "&textSearchConfigId=" + configId
                    + "&attrIdList=" + nameId + "&searchValue=X&replaceValue=Y&action=SEARCH_AND_REPLACE&option=SEARCH_REPLACE", token, null), 200)
                    .getLong("data");
            // Waits until the job has finished before the items are read.
            RestApiClient.waitForJob(token, jobId);
            assertEquals("restit-item-fa Y", get("items/" + a).getJSONObject("data").getJSONObject("itemDataMap").getString(field("Name")));
            // b also holds an X but is not found by the config, so it stays unchanged.
            assertEquals("restit-item-fb X", get("items/" + b).getJSONObject("data").getJSONObject("itemDataMap").getString(field("Name")));
        } finally {
            // Both items are deleted in one call with a comma-separated itemIdList.
            data(call("DELETE", "/rest/api/items?itemIdList=" + a + "," + b, token, null), 200);
            if (jobId != null) {
                RestApiClient.deleteJob(token, jobId);
            }
            if (configId != null) {
                // Attribute rows are deleted before the config row they refer to.
                RestApiClient.db("delete from b_text_search_config_attr where text_search_config_id = ?", configId);
                RestApiClient.db("delete from b_text_search_config where text_search_config_id = ?", configId);
            }
        }
    }

    @Test
    public void replaceOnlyWithoutASearchConfigReplacesInTheWholeRepository() throws Exception {
        long a = createItem("restit-item-ro", "10");
        Long jobId = null;
        try {
            Reply r = call("POST", "/rest/api/items/searchReplace?repositoryId=" + repo.repositoryId
                    + "&attrIdList=" + field("Price").substring(2) + "&replaceValue=5&action=REPLACE_ONLY&option=REPLACE", token, null);
            assertEquals(r.toString(), 200, r.code);
            // The job id comes from the reply body. The status was checked on its own line, so the
            // failure message shows the whole reply.
            jobId = r.json().getLong("data");
            RestApiClient.waitForJob(token, jobId);
            assertEquals("5", get("items/" + a).getJSONObject("data").getJSONObject("itemDataMap").getString(field("Price")));
        } finally {
            data(call("DELETE", "/rest/api/items?itemIdList=" + a, token, null), 200);
            if (jobId != null) {
                RestApiClient.deleteJob(token, jobId);
            }
        }
    }

    @Test
    public void historyAndDiffOfAnUpdatedItemShowTheChange() throws Exception {
        long id = createItem("restit-item-h", "10");
        try {
            data(RestApiClient.patch("/rest/api/items/" + id, token, "{\"" + field("Price") + "\":\"25\"}"), 200);
            JSONArray hist = get("items/" + id + "/itemHistories?repositoryId=" + repo.repositoryId).getJSONArray("data");
            // One update gives exactly two entries: the current state first, then the create.
            assertEquals(2, hist.length());
            assertEquals("current", hist.getJSONObject(0).getString("action"));
            assertEquals("create", hist.getJSONObject(1).getString("action"));
            // the same entries with only a start date (yesterday) or only an end date (tomorrow), in the default MM/dd/yyyy
            SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
            String path = "items/" + id + "/itemHistories?repositoryId=" + repo.repositoryId;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. The start filter is yesterday and the
            // end filter is tomorrow, so both ranges hold both entries.
            for (String filter : new String[] { "&start=" + day.format(new Date(System.currentTimeMillis() - 86400000L)),
                    "&end=" + day.format(new Date(System.currentTimeMillis() + 86400000L)) }) {
                JSONArray dated = get(path + filter).getJSONArray("data");
                assertEquals(filter + " " + dated, 2, dated.length());
                assertEquals("create", dated.getJSONObject(1).getString("action"));
            }
            // Diffs the create entry (index 1) against the item's current state.
            JSONArray diff = get("items/" + id + "/historyDiff?repositoryId=" + repo.repositoryId + "&itemHistoryId1="
                    + hist.getJSONObject(1).getString("historyId")).getJSONArray("data");
            boolean priceChanged = false;
            for (Object o : diff) {
                JSONObject d = (JSONObject) o;
                // The service names the key "attibute". A row must show Price going from 10 to 25.
                priceChanged |= "Price".equals(d.getString("attibute")) && "10".equals(d.getString("oldValue"))
                        && "25".equals(d.getString("newValue"));
            }
            // On failure the message prints the whole diff.
            assertTrue(diff.toString(), priceChanged);
        } finally {
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
        }
    }

    @Test
    public void namedEventCreatedIsReadBackAndItsDetailValidated() throws Exception {
        // The effective date is sent as MM/dd/yyyy HH:mm:ss and must read back in the same form.
        Reply created = call("POST", "/rest/api/namedEvents", token, "{\"name\":\"restit-event\",\"description\":\"price change\","
                + "\"effectiveDate\":\"12/31/2030 00:00:00\"}");
        // The event's id comes back under data.namedEventId.
        long id = data(created, 201).getJSONObject("data").getLong("namedEventId");
        long itemId = createItem("restit-item-n", "10");
        Long detailId = null;
        try {
            JSONObject e = get("namedEvents/" + id).getJSONObject("data");
            assertEquals("restit-event", e.getString("name"));
            assertEquals("price change", e.getString("description"));
            assertEquals("12/31/2030 00:00:00", e.getString("effectiveDate"));
            // a detail of an item with a new price validates and answers the item with its values and the new price
            detailId = data(call("POST", "/rest/api/namedEvents/" + id + "/details", token, "{\"itemIdList\":[" + itemId
                    + "],\"nameEventAttrList\":[{\"attributeId\":" + field("Price").substring(2) + ",\"pendingValue\":\"30\"}]}"), 201)
                    .getJSONArray("data").getLong(0);
            // Validating the detail returns the item with the pending value in its values.
            JSONObject item = get("namedEvents/" + id + "/details/" + detailId + "/validate").getJSONObject("data");
            assertEquals(itemId, item.getLong("itemId"));
            // The item's Name is unchanged while Price shows the pending 30, for example
            // "restit-item-n 30".
            assertEquals("restit-item-n 30", item.getJSONObject("itemDataMap").getString(field("Name")) + " "
                    + item.getJSONObject("itemDataMap").getString(field("Price")));
        } finally {
            if (detailId != null) {
                // Details are deleted through a detailIdList query parameter before the event
                // itself is removed.
                data(call("DELETE", "/rest/api/namedEvents/" + id + "/details?detailIdList=" + detailId, token, null), 200);
            }
            RestApiClient.deleteNamedEvent(id);
            data(call("DELETE", "/rest/api/items/" + itemId, token, null), 200);
        }
    }

    @Test
    public void namedEventDetailOfAnAttributeTheItemLacksValidatesWithItsPendingValue() throws Exception {
        long id = data(call("POST", "/rest/api/namedEvents", token, "{\"name\":\"restit-event-m\",\"effectiveDate\":\"12/31/2030 00:00:00\"}"), 201)
                .getJSONObject("data").getLong("namedEventId");
        // Created with Name only, so the item has no Price value.
        long itemId = RestApiClient.createItem(token, repo.repositoryId, "{\"" + field("Name") + "\":\"restit-item-m\"}");
        Long detailId = null;
        try {
            detailId = data(call("POST", "/rest/api/namedEvents/" + id + "/details", token, "{\"itemIdList\":[" + itemId
                    + "],\"nameEventAttrList\":[{\"attributeId\":" + field("Price").substring(2) + ",\"pendingValue\":\"30\"}]}"), 201)
                    .getJSONArray("data").getLong(0);
            JSONObject item = get("namedEvents/" + id + "/details/" + detailId + "/validate").getJSONObject("data");
            // optString gives "" when Price is absent, so a missing value fails as an unequal
            // string rather than as an exception.
            assertEquals("30", item.getJSONObject("itemDataMap").optString(field("Price")));
        } finally {
            if (detailId != null) {
                data(call("DELETE", "/rest/api/namedEvents/" + id + "/details?detailIdList=" + detailId, token, null), 200);
            }
            RestApiClient.deleteNamedEvent(id);
            data(call("DELETE", "/rest/api/items/" + itemId, token, null), 200);
        }
    }

    @Test
    public void unknownItemIdGetsTheNotFoundError() throws Exception {
        // An id far above anything the tests create.
        Reply r = call("GET", "/rest/api/items/987654321", token, null);
        assertEquals(500, r.code);
        assertTrue(r.body, r.body.contains("not found for item with ID 987654321"));
    }

    @Test
    public void validateItemsAndTheValidationJobReportTheRuleFailuresOfAnItem() throws Exception {
        // The 25-digit Price is longer than the 20 allowed for its type.
        long id = createItem("restit-item-v", "1234567890123456789012345");
        Long jobId = null;
        try {
            // Price is 20 long: the data type length rule fails, Name passes
            JSONObject info = data(call("POST", "/rest/api/items/validate?repositoryId=" + repo.repositoryId, token, "[" + id + "]"),
                    200).getJSONArray("data").getJSONObject(0).getJSONObject("itemInfoMap");
            assertEquals("Attribute Price: Catalog validation error data type length",
                    info.getJSONObject(field("Price")).getJSONArray("errorList").getString(0));
            assertEquals(0, info.getJSONObject(field("Name")).getJSONArray("errorList").length());
            // a validation job of all items (option 2): its correction file (one file, type 2) holds the failed row
            jobId = data(call("POST", "/rest/api/items/validateAll?repositoryId=" + repo.repositoryId, token,
                    "{\"validationOption\":2,\"correctionFileInd\":1,\"correctionFileTypeCode\":2}"), 200).getLong("data");
            RestApiClient.waitForJob(token, jobId);
            // The job history names the output file; the archive itself is that name plus ".zip"
            // in validation.output.path.
            String fileName = get("jobs/" + jobId + "/history").getJSONObject("data").getString("filename");
            File zip = new File(EnvironmentManager.getInstance().getConfig("validation.output.path"), fileName + ".zip");
            try (ZipFile z = new ZipFile(zip)) {
                // The entry name is the repository id, "_", and the repository name, for example
                // "42_restit-repo.csv" for id 42.
                String text = new String(IOUtils.toByteArray(z.getInputStream(z.getEntry(repo.repositoryId + "_restit-repo.csv"))), "UTF-8");
                assertTrue(text, text.contains("restit-item-v") && text.contains("1234567890123456789012345"));
            } finally {
                // The archive is deleted whether or not the content check passed.
                zip.delete();
            }
        } finally {
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
            if (jobId != null) {
                RestApiClient.deleteJob(token, jobId);
            }
        }
    }

    @Test
    public void csvImportedThroughImportItemRunsAJobThatCreatesItsRows() throws Exception {
        // The upload answers the id of the stored file, which the mapping and import requests
        // name.
        long dsnId = data(RestApiClient.upload("/rest/api/items/import/files?repositoryId=" + repo.repositoryId, token,
                "restit-import.csv", "Name,Price\nrestit-imp-1,1\nrestit-imp-2,2\n".getBytes("UTF-8")), 200).getLong("data");
        // Shared by the mapping and import bodies: the same file, comma-delimited, with its header
        // in row 1.
        String file = "\"dsnId\":" + dsnId + ",\"fileType\":\"Delimited\",\"fieldDelimiter\":\",\",\"headerRowNum\":1";
        // The mappings are derived from the header row, one per column, so Name,Price gives 2.
        JSONArray mapping = data(call("POST", "/rest/api/items/import/mappings", token, "{" + file + "}"), 200).getJSONArray("data");
        assertEquals(2, mapping.length());
        // The first mapping, for the first header column, becomes the key.
        mapping.getJSONObject(0).put("pkeyInd", 1);
        long jobId = data(call("POST", "/rest/api/items/import", token,
                "{" + file + ",\"startLineNum\":2,\"fileMappingList\":" + mapping + "}"), 200).getLong("data");
        StringBuilder ids = new StringBuilder();
        try {
            RestApiClient.waitForJob(token, jobId);
            // A search with no paging fields returns the repository's items.
            JSONArray items = data(call("POST", "/rest/api/items/search", token, "{\"repositoryId\":" + repo.repositoryId + "}"), 200)
                    .getJSONObject("data").getJSONArray("itemList");
            String name = field("Name"), price = field("Price");
            JSONObject values = new JSONObject();
            for (Object o : items) {
                JSONObject item = ((JSONObject) o).getJSONObject("itemDataMap");
                // Keyed by Name, so two distinct names give two entries; a repeated name would
                // collapse into one.
                values.put(item.getString(name), item.getString(price));
                // Builds a comma-separated id list without a leading comma, for example "11,12".
                ids.append(ids.length() == 0 ? "" : ",").append(((JSONObject) o).getLong("itemId"));
            }
            assertEquals(2, values.length());
            assertEquals("1", values.getString("restit-imp-1"));
            assertEquals("2", values.getString("restit-imp-2"));
        } finally {
            // Items are deleted only when the search found some, but the job is always deleted.
            if (ids.length() > 0) {
                data(call("DELETE", "/rest/api/items?itemIdList=" + ids, token, null), 200);
            }
            RestApiClient.deleteJob(token, jobId);
        }
    }

    @Test
    public void exchangeTemplateImportOfAUserWhoMayNotMakeFileDefinitionsMakesNoJob() throws Exception {
        // an exchange template (type 23) of the test repository, and an ordinary user
        Long pubId = RestApiClient.db("insert into b_pub_context (name, type_code) values ('restit-xt', 23) returning pub_context_id");
        // Ties the template to the test repository under the given uuid and short name.
        RestApiClient.db("insert into b_pub_context_map_rep (pub_context_id, master_repository_id, uuid, short_name) values (?, ?, 'restit-xt-root',"
                + " 'restit')", pubId, repo.repositoryId);
        Long userId = null;
        try {
            userId = data(call("POST", "/rest/api/users", token, "{\"login\":\"restit-xu\",\"name\":\"restit exchange user\","
                    + "\"password\":\"Restit-pw1\"}"), 201).getJSONObject("data").getLong("userId");
            // the user may use the repository, the files sent, the templates and jobs, and make no file definition
            RestApiClient.db("insert into b_obj_security (user_id, obj_name, obj_id, permission_bitmask) values (?, 'BmasterRepository', ?, 31),"
                    + " (?, 'BrmtDsn', null, 15), (?, 'BpubContext', null, 15), (?, 'Bjob', null, 15), (?, 'BjobHistory', null, 15)",
                    userId, repo.repositoryId, userId, userId, userId, userId);
            // The new user's own token, so the import below runs with only the rights granted
            // above.
            String userToken = data(RestApiClient.token("restit-xu", "Restit-pw1"), 200).getString("access_token");
            // A one-byte upload is enough; the test needs only a dsn id.
            long dsnId = data(RestApiClient.upload("/rest/api/items/import/files?repositoryId=" + repo.repositoryId, userToken,
                    "restit-xt.zip", "x".getBytes("UTF-8")), 200).getLong("data");
            // the converted config cannot be stored: the import answers the refusal and makes no job
            Reply r = call("POST", "/rest/api/items/import", userToken, "{\"dsnId\":" + dsnId + ",\"importConfigId\":" + pubId + ",\"typeCode\":200}");
            // The import must fail with 500 and the privilege error of dsn.facade.
            assertTrue(r.toString(), r.code == 500 && r.body.contains("package=dsn.facade, message code=facade.privilege.error"));
        } finally {
            if (userId != null) {
                // Job history rows go first, then the user's jobs, its security rows and finally
                // the user.
                RestApiClient.db("delete from b_job_history where job_id in (select job_id from b_job where user_id = ?)", userId);
                RestApiClient.db("delete from b_job where user_id = ?", userId);
                RestApiClient.db("delete from b_obj_security where user_id = ?", userId);
                data(call("DELETE", "/rest/api/users/" + userId, token, null), 200);
            }
            // The mapping row is deleted before the template row it refers to.
            RestApiClient.db("delete from b_pub_context_map_rep where pub_context_id = ?", pubId);
            RestApiClient.db("delete from b_pub_context where pub_context_id = ?", pubId);
        }
    }

    @Test
    public void importTemplateMapsAnUploadedFileNamedWithoutItsDsn() throws Exception {
        // A file with only its header line.
        long dsnId = data(RestApiClient.upload("/rest/api/items/import/files?repositoryId=" + repo.repositoryId, token,
                "restit-import.csv", "Name,Price\n".getBytes("UTF-8")), 200).getLong("data");
        // A template of the test repository with no columns.
        long templateId = data(call("POST", "/rest/api/importTemplates?repositoryId=" + repo.repositoryId, token,
                "{\"name\":\"restit-template\",\"typeCode\":0}"), 201).getJSONObject("data").getLong("templateId");
        try {
            // the file named as the upload folder holds it is read; a template without columns maps none
            assertEquals(0, data(call("POST", "/rest/api/items/import/mappings", token, "{\"importConfigId\":" + templateId
                    + ",\"sourceFileName\":\"dsn_" + dsnId + "/restit-import.csv\",\"fileType\":\"Delimited\",\"fieldDelimiter\":\",\"}"),
                    200).getJSONArray("data").length());
        } finally {
            data(call("DELETE", "/rest/api/importTemplates/" + templateId, token, null), 200);
        }
    }

    @Test
    public void exportItemsRunsAJobThatWritesTheFile() throws Exception {
        // a value with a comma and a line break is written quoted
        long id = createItem("restit-item-e, one\\ntwo", "42");
        Long jobId = null;
        try {
            // Only the listed item is exported, into a file named restit-export.
            jobId = data(call("POST", "/rest/api/items/export", token, "{\"repositoryId\":" + repo.repositoryId
                    + ",\"exportFileName\":\"restit-export\",\"exportFileFormatCode\":0,\"itemIdList\":[" + id + "]}"), 200)
                    .getLong("data");
            RestApiClient.waitForJob(token, jobId);
            JSONObject history = get("jobs/" + jobId + "/history").getJSONObject("data");
            String fileName = history.getString("filename");
            // Unlike the validation file, the export's history file name already holds the full
            // archive name.
            File zip = new File(EnvironmentManager.getInstance().getConfig("export.output.path"), fileName);
            try (ZipFile z = new ZipFile(zip)) {
                ZipEntry csv = z.getEntry("restit-export.csv");
                assertTrue(fileName + " holds restit-export.csv", csv != null);
                String text = new String(IOUtils.toByteArray(z.getInputStream(csv)), "UTF-8");
                // Quoting the value keeps the comma and the line break inside one CSV field,
                // followed by the Price 42.
                assertTrue(text, text.contains("\"restit-item-e, one\ntwo\",42"));
            } finally {
                zip.delete();
            }
            // the job's log, in its folder, is deleted with the job (through AdminSSB.retrieveJobLogFile)
            File log = new File(EnvironmentManager.getInstance().getConfig("export.log.path"), history.getString("logfile"));
            assertTrue(log + " written", log.isFile());
            // jobId is cleared right after the delete, so the finally block does not delete the
            // job a second time.
            RestApiClient.deleteJob(token, jobId);
            jobId = null;
            assertTrue(log + " deleted with its job", !log.exists());
        } finally {
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
            if (jobId != null) {
                RestApiClient.deleteJob(token, jobId);
            }
        }
    }
    // System check: each type from its own check; the workflow server (a listener of this test) up and stopped
    @Test
    public void systemCheckReportsEachTypeAndTheWorkflowServerWhenStopped() throws Exception {
        // Synchronized because the HttpServer handler thread adds entries while the test thread
        // reads them.
        final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 binds a free port, which is read back below. Backlog 0 leaves the system default.
        HttpServer epx = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        epx.createContext("/", exchange -> {
            // The "\\A" delimiter makes the whole body one token; an empty body gives "".
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            // Each request is recorded as path?body, so the assertions can look for form fields.
            posted.add(exchange.getRequestURI().getPath() + "?" + body);
            // the login and work-item replies as AdminUtil reads them
            String reply = exchange.getRequestURI().getPath().endsWith("epxLogin.jsp")
                    ? "<epx><sessionid>restit-s1</sessionid><statusCode>100</statusCode><statusMsg>OK</statusMsg></epx>"
                    : body.contains("sessionid=restit-s1") ? "{\"workItemId\":\"restit-1\"}" : "ok";
            byte[] b = reply.getBytes("UTF-8");
            // The length is sent before the body is written.
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        epx.start();
        // Twelve check types. The reply is compared by index, so it must list them in this order.
        String[] types = {"EPIM_TOMCAT", "EPIM_DATABASE", "EPIM_JBOSS_CONTROLLER", "EPIM_JBOSS_WORKER", "EPIM_JOB_MONITOR", "EPIM_TOMCAT_FILE_SYSTEM",
                "EPIM_JBOSS_CONTROLLER_FILE_SYSTEM", "EPX_TOMCAT", "EPX_JBOSS", "EPX_BIC_MANAGER", "EPX_FILE_SYSTEM", "ENABLE_WEB"};
        // The workflow server credentials and flow name go in the request body, not in the
        // settings.
        String epxInfo = "{\"epxUserName\":\"restit-user\",\"epxPassword\":\"restit-pw\",\"epxProcessFlowName\":\"restit-flow\"}";
        try {
            RestApiClient.setSharedConfig("epx.server.host", "127.0.0.1");
            // The port is the one the stub actually bound.
            RestApiClient.setSharedConfig("epx.server.port", String.valueOf(epx.getAddress().getPort()));
            // Clears the web cache so the server reads the new host and port.
            data(call("POST", "/rest/api/server/clearCache?type=Web", token, null), 200);
            // The repeated parameter gives, for example, "?systemCheckList=A&systemCheckList=B".
            JSONArray up = data(call("POST", "/rest/api/system/check?systemCheckList=" + String.join("&systemCheckList=", types), token, epxInfo), 200).getJSONArray("data");
            for (int i = 0; i < types.length; i++) {
                JSONObject st = up.getJSONObject(i);
                assertEquals(types[i], st.getString("name"));
                // no setting names the workflow server's file system
                assertEquals(st.toString(), types[i].equals("EPX_FILE_SYSTEM") ? "UNKNOWN" : "OK", st.getString("status"));
            }
            // The first login request, or "" when there was none, so the assertion message is
            // readable.
            String login = posted.stream().filter(p -> p.contains("epxLogin.jsp")).findFirst().orElse("");
            assertTrue(login, login.contains("username=restit-user") && login.contains("password=restit-pw"));
            // Some request must carry both the flow name and the session id from the stub's login
            // reply.
            assertTrue(posted.toString(), posted.stream().anyMatch(p -> p.contains("tm_flowname=restit-flow") && p.contains("sessionid=restit-s1")));
            // Stopping the stub makes the next check of EPX_TOMCAT fail to connect, and it must
            // report ERROR.
            epx.stop(0);
            JSONObject down = data(call("POST", "/rest/api/system/check?systemCheckList=EPX_TOMCAT", token, epxInfo), 200).getJSONArray("data").getJSONObject(0);
            assertEquals(down.toString(), "ERROR", down.getString("status"));
        } finally {
            // Also stopped here, so a failed assertion does not leave the listener running.
            epx.stop(0);
            // Both settings are reset to null and the cache cleared. The last reply is not
            // checked, so the cleanup does not stop on it.
            RestApiClient.setSharedConfig("epx.server.host", null);
            RestApiClient.setSharedConfig("epx.server.port", null);
            call("POST", "/rest/api/server/clearCache?type=Web", token, null);
        }
    }
    @Test
    public void variantParentAttributesDifferByCodeSetDetail() throws Exception {
        TestRepository va = null;
        long typeId = RestApiClient.createCodeSetType("restit-va-type");
        Long codeSetId = null;
        try {
            // A repository of its own, since the attribute changes below would disturb the shared
            // one.
            va = new TestRepository("restit-va").create(token);
            // A code set with one level and two active codes, A and B, both at the root.
            codeSetId = data(call("POST", "/rest/api/codeSets", token, "{\"name\":\"restit-va-codes\",\"codeSetTypeId\":" + typeId + ",\"pathCode\":0,\"numLevels\":1,"
                    + "\"codeSetDetailList\":[{\"code\":\"A\",\"description\":\"a\",\"parentCode\":\"\",\"sequenceNum\":1,\"isActiveInd\":1},"
                    + "{\"code\":\"B\",\"description\":\"b\",\"parentCode\":\"\",\"sequenceNum\":2,\"isActiveInd\":1}]}"), 201).getJSONObject("data").getLong("codeSetId");
            // Reused for both lookups of an attribute id by profile and name.
            String attrId = "select format_attr_id from b_format_attr where profile_id = ? and name = ?";
            long nameId = RestApiClient.db(attrId, va.profileId, "Name");
            long priceId = RestApiClient.db(attrId, va.profileId, "Price");
            // Name controls the taxonomy association (special function 31); the code A brings Price
            RestApiClient.db("update b_format_attr set special_function_ind = 31, code_set_id = ? where format_attr_id = ?", codeSetId, nameId);
            // The reply's id is not used; the association is looked up by its name below.
            data(call("POST", "/rest/api/profiles/" + va.profileId + "/dynAssoc", token, "{\"name\":\"restit-va-da\",\"codeSetId\":" + codeSetId + "}"), 201);
            long dynAssocId = RestApiClient.db("select dyn_assoc_id from b_dyn_assoc where name = ?", "restit-va-da");
            // The mapping is posted under the association's id with Name as the control attribute:
            // code A brings Price.
            data(call("POST", "/rest/api/profiles/" + dynAssocId + "/dynAssocMappings?controlAttrId=" + nameId, token,
                    "[{\"attributeId\":" + priceId + ",\"codeSetDetailCode\":\"A\",\"dynAssocId\":" + dynAssocId + "}]"), 201);
            // Clears the cache so the changed attribute rows are read.
            data(call("POST", "/rest/api/server/clearCache?type=Web", token, null), 200);
            String path = "repositories/" + va.repositoryId + "/variants/parentAttributes";
            // Without a code set detail both attributes come back, for example "[Name, Price]".
            assertEquals("[Name, Price]", labels(get(path).getJSONArray("data")));
            assertEquals("[Price]", labels(get(path + "?codeSetDetail=A").getJSONArray("data")));
            // Code B has no mapping, so no attribute differs.
            assertEquals("[]", labels(get(path + "?codeSetDetail=B").getJSONArray("data")));
        } finally {
            if (va != null) {
                // Clears the attributes' references first, then the mapping rows, then the
                // associations, and only then removes the repository.
                RestApiClient.db("update b_format_attr set dyn_assoc_id = null, special_function_ind = null, code_set_id = null where profile_id = ?", va.profileId);
                RestApiClient.db("delete from b_dyn_assoc_attr_map where dyn_assoc_id in (select dyn_assoc_id from b_dyn_assoc where profile_id = ?)", va.profileId);
                RestApiClient.db("delete from b_dyn_assoc where profile_id = ?", va.profileId);
                va.remove(token);
            }
            if (codeSetId != null) {
                // The reply is not checked, so a failure here does not hide the type cleanup.
                call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null);
            }
            RestApiClient.deleteCodeSetType(typeId);
        }
    }

    /**
     * Sorted, so the comparison does not depend on the order of the reply.
     */
    private static String labels(JSONArray list) {
        List<String> labels = new ArrayList<String>();
        for (Object o : list) {
            labels.add(((JSONObject) o).getString("label"));
        }
        Collections.sort(labels);
        return labels.toString();
    }

    // Migration out and in
    @Test
    public void migrationCarriesProfileCodeSetAndRepositoryOutAndBackIn() throws Exception {
        // The millisecond suffix gives each run its own archive name.
        String zip = "migit-" + System.currentTimeMillis() + ".zip";
        TestRepository mig = new TestRepository("migit").create(token);
        long typeId = RestApiClient.createCodeSetType("migit-type");
        Long codeSetId = data(call("POST", "/rest/api/codeSets", token, "{\"name\":\"migit-codes\",\"codeSetTypeId\":" + typeId
                + ",\"pathCode\":0}"), 201).getJSONObject("data").getLong("codeSetId");
        // Every job id is collected here, so the finally block deletes them all in one call.
        JSONArray jobIds = new JSONArray();
        try {
            data(call("POST", "/rest/api/codeSetDetails?codeSetId=" + codeSetId, token, "{\"code\":\"S\",\"description\":\"Small\"}"), 201);
            JSONObject out = get("migrateOutObjs").getJSONObject("data");
            // migrationId finds the id listed under a category for a name. Each object created
            // here must be offered for migration.
            assertEquals(mig.profileId, RestApiClient.migrationId(out, "Profiles", "migit-profile"));
            assertEquals(codeSetId, RestApiClient.migrationId(out, "Code Sets", "migit-codes"));
            assertEquals(mig.repositoryId, RestApiClient.migrationId(out, "Repositories", "migit-repo"));
            String objs = "{\"Profiles\":[{\"id\":" + mig.profileId + "}],\"Repositories\":[{\"id\":" + mig.repositoryId + "}],"
                    + "\"Code Sets\":[{\"id\":" + typeId + ",\"groupInd\":true},{\"id\":" + codeSetId + "}]}";
            jobIds.put(data(call("POST", "/rest/api/migrateOut?zipFileName=" + zip, token, objs), 200).getLong("data"));
            // waitForJob's result must be 2, the value checked for every migration job in this
            // class.
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(0)));
            assertTrue(get("migrateInZipFiles").getJSONArray("data").toList().contains(zip));

            // The originals are deleted so that the migration in must recreate them.
            data(call("DELETE", "/rest/api/repositories/" + mig.repositoryId, token, null), 200);
            data(call("DELETE", "/rest/api/profiles/" + mig.profileId, token, null), 200);
            data(call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            RestApiClient.deleteCodeSetType(typeId);
            // The ids are cleared so the finally block does not act on deleted rows until the new
            // ids are read.
            mig.repositoryId = mig.profileId = codeSetId = null;

            // The ids inside the archive are read from migrateInObjs, since they are not the
            // database ids.
            JSONObject in = get("migrateInObjs?zipFileName=" + zip).getJSONObject("data");
            String inObjs = "{\"Profiles\":[{\"id\":" + RestApiClient.migrationId(in, "Profiles", "migit-profile") + ",\"includeFlag\":1}],"
                    + "\"Repositories\":[{\"id\":" + RestApiClient.migrationId(in, "Repositories", "migit-repo") + ",\"includeFlag\":1}],"
                    + "\"Code Sets\":[{\"id\":" + RestApiClient.migrationId(in, "Code Sets", "migit-type") + ",\"groupInd\":true,\"includeFlag\":1},"
                    + "{\"id\":" + RestApiClient.migrationId(in, "Code Sets", "migit-codes") + ",\"includeFlag\":1}]}";
            jobIds.put(data(call("POST", "/rest/api/migrateIn?zipFileName=" + zip + "&specFileType=", token, inObjs), 200).getLong("data"));
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(1)));

            // After the migration in, the new database ids are read back by name.
            out = get("migrateOutObjs").getJSONObject("data");
            mig.profileId = RestApiClient.migrationId(out, "Profiles", "migit-profile");
            mig.repositoryId = RestApiClient.migrationId(out, "Repositories", "migit-repo");
            codeSetId = RestApiClient.migrationId(out, "Code Sets", "migit-codes");
            typeId = RestApiClient.migrationId(out, "Code Sets", "migit-type");
            JSONArray attrs = get("profiles/" + mig.profileId + "/attributes").getJSONArray("data");
            assertTrue(hasName(attrs, "Name") && hasName(attrs, "Price"));
            // The code set must point at the recreated type.
            assertEquals(typeId, get("codeSets/" + codeSetId).getJSONObject("data").getLong("codeSetTypeId"));
            assertEquals(mig.profileId.longValue(), get("repositories/" + mig.repositoryId).getJSONObject("data").getLong("profileId"));

            // the detail updated here (stored with a new uuid) is replaced, matched by its code, when the code set comes in again
            long detailId = get("codeSets/" + codeSetId + "/codeSetDetails").getJSONArray("data").getJSONObject(0).getLong("codeSetDetailId");
            // Only the description changes, from Small to Tiny; the code S stays.
            data(call("PUT", "/rest/api/codeSetDetails/" + detailId, token, "{\"codeSetId\":" + codeSetId + ",\"code\":\"S\",\"description\":\"Tiny\"}"), 200);
            jobIds.put(data(call("POST", "/rest/api/migrateIn?zipFileName=" + zip + "&specFileType=", token, "{\"Code Sets\":[{\"id\":"
                    + RestApiClient.migrationId(in, "Code Sets", "migit-codes") + ",\"includeFlag\":1,\"conflictResFlag\":1}]}"), 200).getLong("data"));
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(2)));
            JSONArray details = get("codeSets/" + codeSetId + "/codeSetDetails").getJSONArray("data");
            assertEquals(1, details.length());
            // One detail, matched by code S, now carries the archive's description again.
            assertEquals("Small", details.getJSONObject(0).getString("description"));

            // An archive that is not in the folder gets 500.
            assertEquals(500, call("GET", "/rest/api/migrateInObjs?zipFileName=migit-missing.zip", token, null).code);
        } finally {
            if (codeSetId != null) {
                data(call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            }
            RestApiClient.deleteCodeSetType(typeId);
            mig.remove(token);
            data(call("DELETE", "/rest/api/jobs", token, jobIds.toString()), 200);
            // The archive is removed from the migration folder.
            new File(RestApiClient.setting("epim.migration.path"), zip).delete();
        }
    }

    @Test
    public void damRequiredObjectsMigrateInMakeTheImageStoreForExportPreview() throws Exception {
        // The bundled archive is copied into the migration folder, replacing one left by an
        // earlier run.
        File zip = new File(RestApiClient.setting("epim.migration.path"), "DAMRequiredObjects.zip");
        try (InputStream in = RestServiceIT.class.getResourceAsStream("/migration/DAMRequiredObjects.zip")) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject in = get("migrateInObjs?zipFileName=DAMRequiredObjects.zip").getJSONObject("data");
        JSONObject all = new JSONObject();
        // Every object of every category in the archive is selected with includeFlag 1, keeping
        // its groupInd.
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
            // The whole archive must migrate in with the same result 2.
            assertEquals(2, RestApiClient.waitForJob(token, jobIds.getLong(0)));
            JSONObject out = get("migrateOutObjs").getJSONObject("data");
            assertTrue(RestApiClient.migrationId(out, "Repositories", "DAMLink") != null);
            assertTrue(RestApiClient.migrationId(out, "Repositories", "DAMVariants") != null);
            // The DAMMaster repository must come in under the fixed id 10001.
            assertEquals(Long.valueOf(10001), RestApiClient.migrationId(out, "Repositories", "DAMMaster"));

            data(call("POST", "/rest/api/exportTemplateGroups", token, "{\"name\":\"migit-etg\",\"groupType\":1}"), 201);
            // The group's id is found by name, as in the export template group test.
            for (Object o : get("exportTemplateGroups").getJSONArray("data")) {
                if ("migit-etg".equals(((JSONObject) o).getString("name"))) {
                    groupId = ((JSONObject) o).getLong("pubContextGroupId");
                }
            }
            templateId = data(call("POST", "/rest/api/exportTemplates", token, "{\"name\":\"migit-et\",\"typeCode\":1,\"templateGroupId\":"
                    + groupId + ",\"repositoryId\":" + repo.repositoryId + "}"), 201).getJSONObject("data").getLong("templateId");
            // The preview must answer 200 once the migrated objects exist.
            Reply preview = call("POST", "/rest/api/exportTemplates/" + templateId + "/preview?vtlString=migit", token, "{}");
            assertEquals(preview.toString(), 200, preview.code);
        } finally {
            if (templateId != null) {
                data(call("DELETE", "/rest/api/exportTemplates/" + templateId, token, null), 200);
            }
            if (groupId != null) {
                data(call("DELETE", "/rest/api/exportTemplateGroups/" + groupId, token, null), 200);
            }
            // The migrated repositories are found by name and deleted when present, before their
            // profiles.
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
            // Removes the remaining objects the archive brought in.
            RestApiClient.removeDamRequiredObjects();
            data(call("DELETE", "/rest/api/jobs", token, jobIds.toString()), 200);
            zip.delete();
        }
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
            // The helper returns the new link's id, with parent and child as given.
            linkId = RestApiClient.createLink(token, "restit-link", parent, child);
            JSONObject listed = null;
            for (Object o : get("repositories/" + parent.repositoryId + "/links").getJSONArray("data")) {
                // The link is found by its id among the parent's links.
                if (linkId.longValue() == ((JSONObject) o).getLong("linkRelationshipId")) {
                    listed = (JSONObject) o;
                }
            }
            assertTrue("link listed", listed != null);
            // subTypeCode is compared as the string "0".
            assertEquals("0", listed.getString("subTypeCode"));
            // The link was made with one join condition.
            assertEquals(1, listed.getJSONArray("linkJoinConditionList").length());
            // linkJson builds the update body with the new name and the same parent and child.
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
    public void ruleIsUpdatedThroughPut() throws Exception {
        String path = "/rest/api/profiles/" + repo.profileId + "/rules";
        String rule = ",\"ruleTypeCode\":\"1\",\"operator\":\"=\",\"value1\":\"1\",\"validInd\":1,\"andOrInd\":0,"
                + "\"ruleMappingList\":[{\"objectId\":" + RestApiClient.attributeIds(token, repo.repositoryId).get("Price") + "}]}";
        // Both 200 and 201 are accepted on create.
        long ruleId = data(call("POST", path, token, "{\"name\":\"restit-rule\"" + rule), 200, 201).getJSONObject("data").getLong("ruleId");
        try {
            data(call("PUT", path + "/" + ruleId, token, "{\"ruleId\":" + ruleId + ",\"name\":\"restit-rule2\"" + rule), 200);
            // The name is read straight from b_rule, so the check sees the stored row.
            try (java.sql.Connection c = com.mitevan.epim.shared.catalog.JobTestData.db();
                 java.sql.PreparedStatement ps = c.prepareStatement("select name from b_rule where rule_id = ?")) {
                ps.setLong(1, ruleId);
                // Closing the statement in try-with-resources also closes its ResultSet.
                java.sql.ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("restit-rule2", rs.getString(1));
            }
        } finally {
            data(call("DELETE", path + "/" + ruleId, token, null), 200);
        }
    }

    @Test
    public void preSaveRuleWritesItsFormulaIntoTheAttribute() throws Exception {
        String path = "/rest/api/profiles/" + repo.profileId + "/rules";
        // A pre-save rule, type 13, whose callout class is given in value1.
        long ruleId = data(call("POST", path, token, "{\"name\":\"restit-presave\",\"ruleTypeCode\":\"13\",\"value1\":"
                + "\"com.mitevan.epim.shared.validation.VTLUpdatePreSaveCallout\",\"validInd\":1,\"andOrInd\":0,\"ruleMappingList\":"
                + "[{\"objectId\":" + RestApiClient.attributeIds(token, repo.repositoryId).get("Price") + "}]}"), 200, 201)
                .getJSONObject("data").getLong("ruleId");
        Long id = null;
        try (java.sql.Connection c = com.mitevan.epim.shared.catalog.JobTestData.db()) {
            // the rule's properties (REST stores none for a rule)
            java.sql.PreparedStatement ps = c.prepareStatement("insert into b_property (property_name, object_type, object_id, "
                    + "default_value) values ('Formula', 'Brule', ?, ?)");
            ps.setLong(1, ruleId);
            // A reference followed by a letter: the Name "restit-item-p" gives "restit-item-pX",
            // which is written into Price.
            ps.setString(2, "${Name}X");
            ps.executeUpdate();
            // The rule acts only once mapped to the repository.
            data(call("PUT", "/rest/api/repositories/" + repo.repositoryId + "/ruleMappings", token, "[{\"ruleId\":" + ruleId + "}]"), 200);
            // a reference followed by a letter
            id = createItem("restit-item-p", "1");
            assertEquals("restit-item-pX", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(field("Price")));
            // a formula without a reference is written as it is
            ps = c.prepareStatement("update b_property set default_value = 'restit-fixed' where object_type = 'Brule' and object_id = ?");
            ps.setLong(1, ruleId);
            ps.executeUpdate();
            // Clears the cache so the changed property is read.
            data(call("POST", "/rest/api/server/clearCache?type=Web", token, null), 200);
            // The patch sends 2, but the rule writes restit-fixed over it.
            data(RestApiClient.patch("/rest/api/items/" + id, token, "{\"" + field("Price") + "\":\"2\"}"), 200);
            assertEquals("restit-fixed", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(field("Price")));
        } finally {
            if (id != null) {
                data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
            }
            data(call("PUT", "/rest/api/repositories/" + repo.repositoryId + "/ruleMappings", token, "[]"), 200);
            data(call("DELETE", path + "/" + ruleId, token, null), 200);
            // The property rows are deleted after the rule.
            try (java.sql.Connection c = com.mitevan.epim.shared.catalog.JobTestData.db();
                 java.sql.PreparedStatement ps = c.prepareStatement("delete from b_property where object_type = 'Brule' and object_id = ?")) {
                ps.setLong(1, ruleId);
                ps.executeUpdate();
            }
        }
    }

    /** A pre-save rule (type 13) of the callout class on the repository's attribute, with its properties, mapped to the repository. */
    private static long preSaveRule(TestRepository r, String attribute, String callout, String... properties) throws Exception {
        // The rule is named after the repository's prefix, for example "restit-sa-rule".
        long ruleId = data(call("POST", "/rest/api/profiles/" + r.profileId + "/rules", token, "{\"name\":\"" + r.prefix + "-rule\","
                + "\"ruleTypeCode\":\"13\",\"value1\":\"com.mitevan.epim.shared.validation." + callout + "\",\"validInd\":1,\"andOrInd\":0,"
                + "\"ruleMappingList\":[{\"objectId\":" + RestApiClient.attributeIds(token, r.repositoryId).get(attribute) + "}]}"), 200, 201)
                .getJSONObject("data").getLong("ruleId");
        // Properties come as name/value pairs, so four strings give two rows. A trailing name
        // without a value is skipped.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            RestApiClient.db("insert into b_property (property_name, object_type, object_id, default_value) values (?, 'Brule', ?, ?)",
                    properties[i], ruleId, properties[i + 1]);
        }
        // Replaces the repository's rule mappings with this one rule.
        data(call("PUT", "/rest/api/repositories/" + r.repositoryId + "/ruleMappings", token, "[{\"ruleId\":" + ruleId + "}]"), 200);
        return ruleId;
    }

    /** Unmaps and deletes the pre-save rule with its properties. */
    private static void removePreSaveRule(TestRepository r, long ruleId) throws Exception {
        data(call("PUT", "/rest/api/repositories/" + r.repositoryId + "/ruleMappings", token, "[]"), 200);
        data(call("DELETE", "/rest/api/profiles/" + r.profileId + "/rules/" + ruleId, token, null), 200);
        RestApiClient.db("delete from b_property where object_type = 'Brule' and object_id = ?", ruleId);
    }

    /** A callout rule (type 2, run by validation) of the class on the repository's Price: a pre-save rule retyped. */
    private static long calloutRule(TestRepository r, String callout, String... properties) throws Exception {
        long ruleId = preSaveRule(r, "Price", callout, properties);
        // Retyped to '2' with SQL after creation. The cache is then cleared so validation sees the
        // new type.
        RestApiClient.db("update b_rule set rule_type_code = '2' where rule_id = ?", ruleId);
        data(call("POST", "/rest/api/server/clearCache?type=Web", token, null), 200);
        return ruleId;
    }

    /** Validating an item of the test repository with Price 7 under the callout rule on Price gives Price the error; Price stays 7. */
    private static void assertCalloutFails(String name, String error, String callout, String... properties) throws Exception {
        // Created before the rule exists, so Price is stored as 7.
        long id = createItem(name, "7");
        long ruleId = calloutRule(repo, callout, properties);
        try {
            JSONObject info = data(call("POST", "/rest/api/items/validate?repositoryId=" + repo.repositoryId, token, "[" + id + "]"),
                    200).getJSONArray("data").getJSONObject(0).getJSONObject("itemInfoMap");
            JSONArray errors = info.getJSONObject(field("Price")).getJSONArray("errorList");
            // The expected text may appear in any error of the list.
            assertTrue(errors.toString(), errors.toString().contains(error));
            // Validation must leave the stored Price at 7.
            assertEquals("7", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").optString(field("Price")));
        } finally {
            // The rule is removed before the item.
            removePreSaveRule(repo, ruleId);
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
        }
    }

    @Test
    public void searchAndUpdateRuleFailsOnAFormulaResultThatIsNoNumber() throws Exception {
        assertCalloutFails("restit-item-su", "The formula result restit-item-su could not be computed.", "AttributesSearchAndUpdate",
                "Search repository Name", "restit-repo", "Search Attribute Map 1", "Name=Name", "Result Attribute Map 1", "Price=${search.Name}");
    }

    @Test
    public void priceUpdateRuleFailsOnAFormulaResultThatIsNoNumber() throws Exception {
        // A link from the test repository to itself, named in the rule's properties.
        long linkId = RestApiClient.createLink(token, "restit-pu-link", repo, repo);
        try {
            assertCalloutFails("restit-item-pu", "The formula result restit-item-pu could not be computed.", "AttributesPriceUpdate",
                    "Search Repository Link", "restit-pu-link", "Formula", "${p.Name}");
        } finally {
            data(call("DELETE", "/rest/api/links/" + linkId, token, null), 200);
        }
    }

    @Test
    public void activeRecordRuleMarksNoRecordWhoseStartIsStillToCome() throws Exception {
        TestRepository r = new TestRepository("restit-sa");
        Long ruleId = null;
        try {
            r.create(token);
            String price = RestApiClient.field(token, r.repositoryId, "Price");
            long id = RestApiClient.createItem(token, r.repositoryId, "{\"" + RestApiClient.field(token, r.repositoryId, "Name")
                    + "\":\"restit-sa-1\",\"" + price + "\":\"7\"}");
            // the rule reads the start dates from the table named as the repository, in place of its view
            RestApiClient.db("drop view \"restit-sa-repo\"");
            RestApiClient.db("create table \"restit-sa-repo\" (internalrecordid bigint, startdate timestamp, name varchar(50))");
            // Start date tomorrow, so the record is not active yet.
            RestApiClient.db("insert into \"restit-sa-repo\" values (?, now() + interval '1 day', 'restit-sa-1')", id);
            // Attribute 1 is Name; the status is written into Price.
            ruleId = calloutRule(r, "SetActiveRecode", "Attribute 1", "Name", "Status Attribute", "Price");
            data(call("POST", "/rest/api/items/validate?repositoryId=" + r.repositoryId, token, "[" + id + "]"), 200);
            // The item is marked "No" because its start has not come.
            assertEquals("No", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(price));
            // The item is deleted inside try, since the table is dropped in finally.
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
        } finally {
            if (ruleId != null) {
                removePreSaveRule(r, ruleId);
            }
            // "if exists" lets the cleanup run when the table was never made.
            RestApiClient.db("drop table if exists \"restit-sa-repo\"");
            r.remove(token);
        }
    }

    @Test
    public void activeRecordRuleFailsWhenItCannotReadTheStartDates() throws Exception {
        // the view named as the test repository has no start dates
        assertCalloutFails("restit-item-sf", "does not exist", "SetActiveRecode", "Attribute 1", "Name", "Status Attribute", "Price");
    }

    @Test
    public void codeSetNormalizingRuleReplacesOnlyTheGivenText() throws Exception {
        TestRepository r = new TestRepository("restit-nc");
        Long codeSetId = null, ruleId = null;
        try {
            r.create(token);
            // The code set and its two details are inserted with SQL.
            codeSetId = RestApiClient.db("insert into b_code_set (name, description) values ('restit-nc-states', 'states') returning code_set_id");
            RestApiClient.db("insert into b_code_set_detail (code_set_id, code, description, sequence_num) values (?, 'CA', 'California', 1),"
                    + " (?, 'OR', 'Oregon', 2)", codeSetId, codeSetId);
            // The values are looked up by code.
            ruleId = preSaveRule(r, "Price", "NormalizeViaCodeSetPreSaveCallout", "CodeSet", "restit-nc-states",
                    "Lookup with Code or Description", "Code");
            String price = RestApiClient.field(token, r.repositoryId, "Price");
            // the code OR inside the description put in for CA stays
            long id = RestApiClient.createItem(token, r.repositoryId, "{\"" + RestApiClient.field(token, r.repositoryId, "Name")
                    + "\":\"restit-nc-1\",\"" + price + "\":\"CA, OR\"}");
            // "CA, OR" becomes "California, Oregon"; the "or" inside California is left alone.
            assertEquals("California, Oregon", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(price));
            // a description that begins with its code is saved again as it is
            data(RestApiClient.patch("/rest/api/items/" + id, token, "{\"" + price + "\":\"Oregon\"}"), 200);
            assertEquals("Oregon", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(price));
            data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
        } finally {
            if (ruleId != null) {
                removePreSaveRule(r, ruleId);
            }
            r.remove(token);
            // The details are deleted before their code set.
            if (codeSetId != null) {
                RestApiClient.db("delete from b_code_set_detail where code_set_id = ?", codeSetId);
                RestApiClient.db("delete from b_code_set where code_set_id = ?", codeSetId);
            }
        }
    }

    @Test
    public void childSumRuleCountsEveryLinkedChild() throws Exception {
        TestRepository parent = new TestRepository("restit-sp");
        TestRepository child = new TestRepository("restit-sc");
        Long linkId = null, ruleId = null;
        List<Long> ids = new ArrayList<Long>();
        try {
            parent.create(token);
            child.create(token);
            // the parent's Name is the children's Price
            linkId = data(call("POST", "/rest/api/links", token, "{\"name\":\"restit-sum-link\",\"repositoryId\":" + parent.repositoryId
                    + ",\"linkChildRepo\":{\"repositoryId\":" + child.repositoryId + "},\"linkJoinConditionList\":[{\"parentAttributeId\":"
                    + RestApiClient.attributeIds(token, parent.repositoryId).get("Name") + ",\"childAttributeId\":"
                    + RestApiClient.attributeIds(token, child.repositoryId).get("Price") + "}]}"), 201).getJSONObject("data").getLong("linkRelationshipId");
            String childName = RestApiClient.field(token, child.repositoryId, "Name"), childPrice = RestApiClient.field(token, child.repositoryId, "Price");
            // 101 children, each with Price "P1", so all of them match a parent named P1.
            for (int i = 1; i <= 101; i++) {
                ids.add(RestApiClient.createItem(token, child.repositoryId, "{\"" + childName + "\":\"restit-sc-" + i + "\",\"" + childPrice + "\":\"P1\"}"));
            }
            // each child counts 1
            ruleId = preSaveRule(parent, "Price", "SumOfChildAttributeVTLCaclulatePreSaveCallout", "Search Repository Link", "restit-sum-link",
                    "Formula", "1");
            String price = RestApiClient.field(token, parent.repositoryId, "Price");
            long id = RestApiClient.createItem(token, parent.repositoryId, "{\"" + RestApiClient.field(token, parent.repositoryId, "Name")
                    + "\":\"P1\",\"" + price + "\":\"0\"}");
            ids.add(id);
            // The sum comes back as a decimal string: 101 children give "101.0".
            assertEquals("101.0", get("items/" + id).getJSONObject("data").getJSONObject("itemDataMap").getString(price));
        } finally {
            if (ruleId != null) {
                removePreSaveRule(parent, ruleId);
            }
            // ids holds the children and the parent, and each one is deleted.
            for (Long id : ids) {
                data(call("DELETE", "/rest/api/items/" + id, token, null), 200);
            }
            if (linkId != null) {
                data(call("DELETE", "/rest/api/links/" + linkId, token, null), 200);
            }
            child.remove(token);
            parent.remove(token);
        }
    }

    @Test
    public void attrTabUpdateIsReadBack() throws Exception {
        // Takes the profile's first tab.
        long tabId = get("profiles/" + repo.profileId + "/attrTabs").getJSONArray("data").getJSONObject(0).getLong("attrTabId");
        String path = "profiles/" + repo.profileId + "/attrTabs/" + tabId;
        // The tab name the shared repository was created with.
        assertEquals("restit-tab", get(path).getJSONObject("data").getString("name"));
        data(call("PUT", "/rest/api/" + path, token, "{\"name\":\"restit-tab2\",\"sequenceNum\":1}"), 200);
        assertEquals("restit-tab2", get(path).getJSONObject("data").getString("name"));
    }

    @Test
    public void attrMappingUpdateIsReadBack() throws Exception {
        String path = "repositories/" + repo.repositoryId + "/attrMappings";
        JSONArray mappings = get(path).getJSONArray("data");
        for (Object o : mappings) {
            // Every mapping starts at 0, so the change below is visible.
            assertEquals(0, ((JSONObject) o).getLong("summaryInfoInd"));
            ((JSONObject) o).put("summaryInfoInd", 1).remove("links");
        }
        data(RestApiClient.patch("/rest/api/" + path, token, mappings.toString()), 200);
        for (Object o : get(path).getJSONArray("data")) {
            // Every mapping must read back 1.
            assertEquals(1, ((JSONObject) o).getLong("summaryInfoInd"));
        }
    }

    @Test
    public void triggerPropertiesWithoutAHandlerTypeAreReadBack() throws Exception {
        String path = "repositories/" + repo.repositoryId + "/triggerProperties";
        // No handler type is sent, only the sync flag and a class name.
        JSONObject r = data(call("PUT", "/rest/api/" + path, token,
                "{\"triggerEnabled\":true,\"externalHandlerSync\":true,\"externalHandlerClassName\":\"java.lang.String\"}"), 200);
        // optString gives "" when there is no message, so no message is expected.
        assertEquals("", r.optString("message"));
        JSONObject t = get(path).getJSONObject("data");
        assertTrue(t.getBoolean("externalHandlerSync"));
        assertEquals("java.lang.String", t.getString("externalHandlerClassName"));
    }

    @Test
    public void itemSecurityFilterMadeThroughRestIsReadWithItsAttributes() throws Exception {
        long priceId = RestApiClient.attributeIds(token, repo.repositoryId).get("Price");
        String filters = "profiles/" + repo.profileId + "/itemSecurityFilters";
        // A filter on Price equal to 10.
        data(call("POST", "/rest/api/" + filters, token, "{\"name\":\"restit-isf\",\"repositoryId\":" + repo.repositoryId + ",\"andOrInd\":0,"
                + "\"readEditInd\":0,\"bitemSecFilterAttrs\":[{\"bformatAttrId\":" + priceId + ",\"searchTypeCode\":1,\"value\":\"10\",\"sequenceNum\":1}]}"), 201);
        // Index 0 relies on this being the repository's only filter.
        long filterId = get(filters + "?repositoryId=" + repo.repositoryId).getJSONArray("data").getJSONObject(0).getLong("itemSecurityFilterId");
        Long groupId = null;
        try {
            // the filters of the repository come with each group's entry, the administrators' (group 1) left out
            groupId = data(call("POST", "/rest/api/groups", token, "{\"name\":\"restit-isf-group\"}"), 201).getJSONObject("data").getLong("groupId");
            JSONArray listed = null;
            for (Object o : get("objSecurities?objEntityName=Repository&objectId=" + repo.repositoryId).getJSONObject("data").getJSONArray("Bgroup")) {
                // The new group's entry is found by its group id.
                if (groupId.longValue() == ((JSONObject) o).getJSONObject("objSecurity").getJSONObject("bgroup").getLong("groupId")) {
                    listed = ((JSONObject) o).getJSONArray("itemSecurityFilterList");
                }
            }
            assertEquals(1, listed.length());
            assertEquals(filterId, listed.getJSONObject(0).getLong("itemSecurityFilterId"));
            JSONObject attr = listed.getJSONObject(0).getJSONArray("bitemSecFilterAttrs").getJSONObject(0);
            // The filter attribute must keep its attribute id and value, for example "42 10" for
            // attribute 42.
            assertEquals(priceId + " 10", attr.getLong("bformatAttrId") + " " + attr.getString("value"));
        } finally {
            if (groupId != null) {
                // The group is deleted before the filter.
                data(call("DELETE", "/rest/api/groups/" + groupId, token, null), 200);
            }
            data(call("DELETE", "/rest/api/" + filters + "/" + filterId, token, null), 200);
        }
    }

    // workflow server (stubs/workflow-server) and LDAP login

    @Test
    public void epxTaskStartCreatesAWorkItemOnTheWorkflowServer() throws Exception {
        // Key/value pairs: the task list names restit_wf, and the following keys give its name,
        // flow, starting point and work-item name.
        String[] task = {"epx.tasklist.tasks", "restit_wf", "epx.tasklist.restit_wf.name", "restit task", "epx.tasklist.restit_wf.flowname",
                "restit-flow", "epx.tasklist.restit_wf.startingpoint", "restit-start", "epx.tasklist.restit_wf.workitemname", "restit-item"};
        // Stored under SharedConfiguration; the cache is cleared next so the task list is read.
        RestApiClient.storeServerProperties("SharedConfiguration", task);
        try {
            RestApiClient.clearServerCache();
            assertTrue(get("epxTasks").getJSONObject("data").has("restit_wf"));
            // data holds a JSON string, which is parsed a second time.
            JSONObject started = new JSONObject(data(call("POST", "/rest/api/epxTasks/restit_wf/start", token, null), 200).getString("data"));
            assertEquals(started.toString(), 100, started.getInt("statusCode"));
            // The work item is looked up on the workflow server by the id the start returned.
            JSONObject item = RestApiClient.workflowServerItem("workItemId", String.valueOf(started.getLong("workItemId")));
            assertEquals("restit-flow", item.getString("flowName"));
            assertEquals("restit-start", item.getString("tm_startingpoint"));
            // The work-item name is the configured name followed by "_" and more text.
            assertTrue(item.getString("tm_workitemname"), item.getString("tm_workitemname").startsWith("restit-item_"));
            // An unknown task still gets 200, with the error in the body.
            JSONObject unknown = new JSONObject(data(call("POST", "/rest/api/epxTasks/restit_none/start", token, null), 200).getString("data"));
            assertEquals("No task defined", unknown.getString("errorMsg"));
        } finally {
            // The properties are deleted and the cache cleared again, so the task list no longer
            // holds restit_wf.
            RestApiClient.deleteServerProperties(task);
            RestApiClient.clearServerCache();
        }
    }

    @Test
    public void ldapUserLogsInWithTheDirectoryPassword() throws Exception {
        // A directory with the user and the directory's password.
        InMemoryDirectoryServer dir = RestApiClient.ldapDirectory("restit-ldap", "directory-secret");
        // Key/value pairs for the LDAP settings; the port is the one the directory listens on.
        String[] ldap = {"LdapInd", "1", "LdapHost", "127.0.0.1", "LdapPort", String.valueOf(dir.getListenPort()), "LdapDefaultDomain", "@restit.test"};
        Long userId = null;
        try {
            RestApiClient.storeServerProperties("LdapProperties", ldap);
            RestApiClient.clearServerCache();
            // The stored password differs from the directory's, so the two token requests tell
            // which one is checked.
            userId = data(call("POST", "/rest/api/users", token, "{\"login\":\"restit-ldap\",\"name\":\"restit LDAP user\","
                    + "\"password\":\"stored-secret\",\"ldapInd\":true}"), 201).getJSONObject("data").getLong("userId");
            assertEquals("bearer", data(RestApiClient.token("restit-ldap", "directory-secret"), 200).getString("token_type").toLowerCase());
            // The stored password is refused with invalid_grant.
            Reply refused = RestApiClient.token("restit-ldap", "stored-secret");
            assertEquals(400, refused.code);
            assertEquals("invalid_grant", refused.json().getString("error"));
        } finally {
            if (userId != null) {
                data(call("DELETE", "/rest/api/users/" + userId, token, null), 200);
            }
            RestApiClient.deleteServerProperties(ldap);
            RestApiClient.clearServerCache();
            // true also closes connections the directory still holds.
            dir.shutDown(true);
        }
    }
}
