/*
 * Integration tests of the running server's SOAP port "server", called through the generated
 * Server stub. setUp makes one repository, soapit-repo, through the REST API, and tearDown removes
 * it. Tests log in through SOAP, create items, links, saved sets, code sets, jobs and other
 * objects, and check the answers through SOAP, REST, direct SQL through JobTestData, or facades in
 * this JVM with their own Bsession. Each test deletes what it made in finally blocks, deletes
 * dependents before what they refer to, and logs out last. Extra repositories are made as
 * TestRepository objects or with JobTestData.repo and removed by prefix, both before use and
 * after.
 */
package com.mitevan.epim.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitevan.epim.restservice.RestApiClient;
import com.mitevan.epim.restservice.RestApiClient.TestRepository;
import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP service "server" on the started server (scripts/server.sh start), through the client of
 * ServerServiceLocator. The repository it works on (profile with the attributes Name and Price) is made
 * through the REST API; its data are named "soapit-..." and removed at the end.
 */
public class SoapServiceIT {

    /**
     * REST token of the system user, used for every REST setup and cleanup call.
     */
    private static String token;
    /**
     * The shared REST-made repository. Its repositoryId, profileId, tradingPartnerId and
     * repositoryGroupId are reused for other repositories and attributes of the same profile.
     */
    private static TestRepository repo;
    /**
     * Stub bound to RestApiClient.BASE plus "/services/server"; every SOAP call in this class goes
     * through it.
     */
    private static Server server;

    @BeforeClass
    public static void setUp() throws Exception {
        token = RestApiClient.systemToken();
        // The repository is then found through SOAP as "soapit-repo".
        repo = new TestRepository("soapit").create(token);
        server = new ServerServiceLocator().getserver(new URL(RestApiClient.BASE + "/services/server"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Skips removal when setUp failed before the repository existed.
        if (repo != null) {
            repo.remove(token);
        }
    }

    @Test
    public void loginReadRepositoryStoreAndSearchItemLogout() throws Exception {
        // Each SOAP session is logged out in the test's finally.
        Session session = server.login("system", "system", true, "en_US");
        assertTrue(session.getSessionId() > 0);
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        assertEquals(repo.repositoryId.longValue(), rep.getRepositoryId());
        assertEquals("soapit-repo", rep.getName());

        // Keyed by display name, so lookups by "Name" and "Price" work; the system names are read
        // from the values.
        Map<String, Attribute> attrs = new HashMap<String, Attribute>();
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            attrs.put(a.getName(), a);
        }
        // The test profile has exactly the two attributes, and Price is a VARCHAR of size 20.
        assertEquals(2, attrs.size());
        assertEquals("VARCHAR", attrs.get("Price").getDataType());
        assertEquals(20, attrs.get("Price").getSize());

        // items are written and searched by the attributes' system names (F_<id>)
        String name = attrs.get("Name").getSystemName();
        String price = attrs.get("Price").getSystemName();
        // a value with quotes, an ampersand and markup is found as sent
        String quoted = "12.50 Tom's 5\" & <b>";
        // A positive id means the item was stored.
        long itemId = server.createItem(session, rep,
                new KeyValuePair[] { new KeyValuePair(name, "soapit-bell"), new KeyValuePair(price, quoted) });
        assertTrue(itemId > 0);
        try {
            // Searches for Name equal to soapit-bell and returns the Name and Price columns. The
            // answer is a string that ItemList parses.
            String found = server.searchItem(session, rep,
                    new SearchCondition[] { new SearchCondition(name, "=", "soapit-bell", "VARCHAR", Boolean.FALSE) },
                    new SortCondition[0], true,
                    new String[] { name, price }, 1, 10);
            assertNotNull(found);
            assertTrue(found, found.contains("soapit-bell"));
            assertTrue(found, found.contains(String.valueOf(itemId)));
            String value = null;
            // Keeps the value of the Price entry in the first item found; it must equal the quoted
            // string exactly.
            for (AttrData ad : new ItemList(found).getItemList().get(0).getAttrList()) {
                value = price.equals(ad.getName()) ? ad.getValue() : value;
            }
            assertEquals(quoted, value);

            // A search for a value no item has must not return the item.
            String none = server.searchItem(session, rep,
                    new SearchCondition[] { new SearchCondition(name, "=", "soapit-none", "VARCHAR", Boolean.FALSE) },
                    new SortCondition[0], true, new String[] { name }, 1, 10);
            assertTrue(none, !none.contains("soapit-bell"));
        } finally {
            // The item is deleted and the session logged out even when an assertion fails.
            server.deleteItem(session, rep, itemId);
            server.logout(session);
        }
    }

    @Test
    public void wrongPasswordReturnsTheLoginFault() throws Exception {
        try {
            // A wrong password must raise RemoteException; fail runs only if login returns.
            server.login("system", "soapit-wrong", true, "en_US");
            fail("login with a wrong password");
        } catch (RemoteException e) {
            // SecurityFacade.login turns every failure into security.facade.error.login of eMessages.properties
            assertTrue(e.getMessage(), e.getMessage().contains("Security facade error login: system"));
        }
    }

    // saved sets made through SOAP, and the attribute-filter report over items made through SOAP
    @Test
    public void savedSetMadeThroughSoapFindsItsItems() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        String name = null;
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            if ("Name".equals(a.getName())) {
                name = a.getSystemName();
            }
        }
        // A saved set needs an item of its repository to hold.
        long itemId = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(name, "soapit-ss-bell") });
        // Id 0 marks a set not yet stored; finally deletes the set only once createSavedSet has
        // given it an id.
        SavedSet ss = new SavedSet(0, "soapit-ss", "items of the test", rep.getRepositoryId(), 0);
        try {
            ss.setSavedSetId(server.createSavedSet(session, ss));
            server.addItemsToSavedSet(session, ss, new long[] { itemId });
            assertEquals(rep.getRepositoryId(), server.getSavedSet(session, ss.getSavedSetId()).getRepositoryId());
            // With no conditions, the search is limited to the saved set's items, which must
            // include the new item.
            String found = server.searchItemBySavedSet(session, ss, new SearchCondition[0], new SortCondition[0], true,
                    new String[] { name }, 1, 10);
            assertTrue(found, found.contains("soapit-ss-bell"));
        } finally {
            if (ss.getSavedSetId() > 0) {
                server.deleteSavedSet(session, ss);
            }
            server.deleteItem(session, rep, itemId);
            server.logout(session);
        }
    }

    @Test
    public void attributeFilterReportCountsTheValuesOfASavedSetsItems() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        Map<String, Attribute> attrs = new HashMap<String, Attribute>();
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            attrs.put(a.getName(), a);
        }
        // Price's attribute id selects both the REST mapping and the report's attribute.
        long priceId = attrs.get("Price").getAttributeId();
        long itemId = server.createItem(session, rep, new KeyValuePair[] {
                new KeyValuePair(attrs.get("Name").getSystemName(), "soapit-report-bell"),
                new KeyValuePair(attrs.get("Price").getSystemName(), "soapit-9.75") });
        SavedSet ss = new SavedSet(0, "soapit-report-ss", null, rep.getRepositoryId(), 0);
        // the report reads a non-searchable attribute from the items' XML
        JSONObject mapping = null;
        // Finds the REST attribute mapping of Price among the repository's mappings.
        for (Object o : RestApiClient.data(RestApiClient.call("GET", "/rest/api/repositories/" + rep.getRepositoryId() + "/attrMappings",
                token, null), 200).getJSONArray("data")) {
            if (((JSONObject) o).getLong("attributeId") == priceId) {
                mapping = (JSONObject) o;
            }
        }
        try {
            ss.setSavedSetId(server.createSavedSet(session, ss));
            server.addItemsToSavedSet(session, ss, new long[] { itemId });
            // Sets searchableInd to 0, so the report must take the value from the items' XML.
            RestApiClient.data(RestApiClient.patch("/rest/api/repositories/" + rep.getRepositoryId() + "/attrMappings", token,
                    new JSONArray().put(mapping.put("searchableInd", 0)).toString()), 200);
            // The body is sent with the key "attibuteId" exactly as written. itemHash counts items
            // per value, so the one item gives "1" for soapit-9.75.
            JSONObject report = RestApiClient.data(RestApiClient.call("POST", "/rest/api/system/report/attrFilter", token,
                    "{\"repositoryId\":" + rep.getRepositoryId() + ",\"attibuteId\":" + priceId + ",\"savedSetId\":" + ss.getSavedSetId()
                    + ",\"maxCount\":10}"), 200);
            assertEquals("1", report.getJSONObject("data").getJSONObject("itemHash").getString("soapit-9.75"));
        } finally {
            // Puts searchableInd back to JSON null before deleting the set and the item.
            RestApiClient.data(RestApiClient.patch("/rest/api/repositories/" + rep.getRepositoryId() + "/attrMappings", token,
                    new JSONArray().put(mapping.put("searchableInd", JSONObject.NULL)).toString()), 200);
            if (ss.getSavedSetId() > 0) {
                server.deleteSavedSet(session, ss);
            }
            server.deleteItem(session, rep, itemId);
            server.logout(session);
        }
    }

    // Sessions of users who are not the system user, repositories of a group, links between items

    @Test
    public void plainUserChangesItsPasswordAndLogsOut() throws Exception {
        // Creates an LDAP-free user through REST; both 200 and 201 count as success.
        long userId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/users", token, "{\"login\":\"soapit-user\","
                + "\"password\":\"soapit-pw1\",\"firstName\":\"Soap\",\"lastName\":\"User\",\"ldapInd\":false}"), 200, 201)
                .getJSONObject("data").getLong("userId");
        try {
            // The second login, with the new password, proves the change was stored; that session
            // is logged out at once.
            Session session = server.login("soapit-user", "soapit-pw1", true, "en_US");
            server.changeUserPassword(session, "soapit-pw1", "soapit-pw2");
            server.logout(session);
            server.logout(server.login("soapit-user", "soapit-pw2", true, "en_US"));
        } finally {
            // Deletes the user even if the password change fails.
            RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/users/" + userId, token, null), 200);
        }
    }

    @Test
    public void repositoryListOfAGroupHoldsItsRepository() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        try {
            boolean found = false;
            // Any repository of group soapit-rg whose id is the test repository's id sets found.
            for (Repository r : server.getRepositoryListByGroupName(session, "soapit-rg")) {
                found |= r.getRepositoryId() == repo.repositoryId.longValue();
            }
            assertTrue(found);
        } finally {
            server.logout(session);
        }
    }

    @Test
    public void linkRelationshipLinksTwoItems() throws Exception {
        // Created only inside the try, so finally can remove it in every case.
        TestRepository parent = new TestRepository("soapit-lp");
        // the child's items take a link's sequence number in an attribute of special function 1
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        // Removes objects with prefix SOAPIT left by an earlier run, before making new ones.
        JobTestData.remove("SOAPIT", bs);
        TestRepository child = new TestRepository("SOAPIT");
        Long linkId = null;
        Session session = null;
        long parentItem = 0, childItem = 0;
        Repository rep = null, childRep = null;
        try {
            parent.create(token);
            // The child repository is stored through this JVM's facades with attributes Name and
            // Seq (numbers 0 and 1); its id is put on the TestRepository so createLink can use it.
            child.repositoryId = JobTestData.repo("SOAPIT_Child", "EPIM", new String[] { "Name", "Seq" }, new long[] { 0, 1 }, null, bs)
                    .getMasterRepositoryId();
            session = server.login("system", "system", true, "en_US");
            // Clears the server's data cache, because the child repository was stored outside the
            // server.
            server.clearDataCache(session, "ALL_ON_CLIENT", 0);
            linkId = RestApiClient.createLink(token, "soapit-link", parent, child);
            rep = server.getRepositoryByName(session, "soapit-lp-repo", true);
            childRep = server.getRepositoryByName(session, "SOAPIT_Child", true);
            parentItem = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(systemName(session, rep, "Name"), "soapit-bell") });
            childItem = server.createItem(session, childRep, new KeyValuePair[] { new KeyValuePair(systemName(session, childRep, "Name"), "soapit-clapper") });
            // Links the child item to the parent with an empty value as its sequence.
            server.addManualLinkRelationshipItems(session, rep, parentItem, "soapit-link", true,
                    new KeyValuePair[] { new KeyValuePair(String.valueOf(childItem), "") });
            // a join link: the child takes the parent's value of the join attribute
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement(
                    "select attr_data from b_master_repository_item where item_id = ?")) {
                ps.setLong(1, childItem);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertTrue(rs.getString(1), rs.getString(1).contains(">soapit-bell<"));
            }
            // the search with linked items: the parent with its child, the child (Pub form) with its parent
            ItemList found = new ItemList(server.searchItemWithLinkRelationship(session, rep, new SearchCondition[] {
                    new SearchCondition(systemName(session, rep, "Name"), "=", "soapit-bell", "VARCHAR", Boolean.FALSE) },
                    new SortCondition[0], true, new String[] { systemName(session, rep, "Name") }, 1, 10));
            assertEquals(1, found.getItemList().size());
            assertEquals(1, found.getLinkRelationshipList().size());
            assertEquals("soapit-link", found.getLinkRelationshipList().get(0).getName());
            assertEquals(Long.valueOf(childItem), found.getLinkRelationshipList().get(0).getLinkedItemList().get(0).getLinkedItemId());
            // The Pub form, run from the child repository with no conditions, must give the parent
            // as the linked item.
            found = new ItemList(server.searchItemWithLinkRelationshipPub(session, childRep, new SearchCondition[0], new SortCondition[0], true, 1, 10));
            assertEquals(1, found.getItemList().size());
            assertEquals(Long.valueOf(parentItem), found.getLinkRelationshipList().get(0).getLinkedItemList().get(0).getLinkedItemId());
            // the variant of the parent in the child repository: the child of the join value
            assertEquals(String.valueOf(childItem), server.getItemVariant(session, childRep, "soapit-link", parentItem, new KeyValuePair[0],
                    new KeyValuePair[0]));
        } finally {
            // Each guard skips an object never made. Items go before the logout, the link, the
            // prefix removal and the parent repository.
            if (childItem > 0) {
                server.deleteItem(session, childRep, childItem);
            }
            if (parentItem > 0) {
                server.deleteItem(session, rep, parentItem);
            }
            if (session != null) {
                server.logout(session);
            }
            if (linkId != null) {
                RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/links/" + linkId, token, null), 200);
            }
            JobTestData.remove("SOAPIT", bs);
            SecurityFacade.getInstance().logout(bs);
            parent.remove(token);
        }
    }

    /**
     * Returns the system name (F_<id>) of the attribute with the given display name, or null. Each
     * call makes one SOAP request.
     */
    private String systemName(Session session, Repository rep, String name) throws Exception {
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            if (name.equals(a.getName())) {
                return a.getSystemName();
            }
        }
        return null;
    }

    // SOAP operations handed on to the facades: code-set search and tree segments, enable tree, data pool, pending requests, jobs

    /**
     * Code-set details found by the words of code or description; the tree segment below a node value and below a node id;
     * an attribute with the code set and a special function listed for the repository; an item assigned to a node and sorted there by node ids.
     */
    @Test
    public void codeSetSearchTreeSegmentsAndAttributeSettings() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        // The code set type made through REST; finally deletes it last, after the code set that
        // uses it.
        long typeId = RestApiClient.createCodeSetType("soapit-type");
        Long codeSetId = null;
        Long colourId = null;
        Long colourRepId = null;
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        // Removes SOAPTAX objects left by an earlier run.
        JobTestData.remove("SOAPTAX", bs);
        try {
            codeSetId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/codeSets", token, "{\"name\":\"soapit-codes\","
                    + "\"description\":\"colours\",\"codeSetTypeId\":" + typeId + ",\"pathCode\":0}"), 201).getJSONObject("data").getLong("codeSetId");
            // Three details: SOAPIT_A "red shoes" and SOAPIT_B "blue hats" at the top, and
            // SOAPIT_A1 "dark red", whose parent is SOAPIT_A.
            server.createCodeSetDetail(session, codeSetId, new CodeSetDetail(0L, "SOAPIT_A", "red shoes", null, 1L, 1L, null));
            server.createCodeSetDetail(session, codeSetId, new CodeSetDetail(0L, "SOAPIT_B", "blue hats", null, 1L, 2L, null));
            server.createCodeSetDetail(session, codeSetId, new CodeSetDetail(0L, "SOAPIT_A1", "dark red", "SOAPIT_A", 0L, 1L, null));

            // codes sorts the result. "red" with OR matches A and A1, while "red shoes" with AND
            // matches only A.
            assertEquals("[SOAPIT_A, SOAPIT_A1]", codes(server.searchCodeSetDetail(session, codeSetId, "red", "OR")));
            assertEquals("[SOAPIT_A]", codes(server.searchCodeSetDetail(session, codeSetId, "red shoes", "AND")));

            // A null node value gives the top level: A, then B, and only those two.
            EnableTreeNode[] top = server.getEnableTreeSegment(session, rep, "soapit-codes", (String) null, 0, 0, 1, 10);
            assertEquals("SOAPIT_A SOAPIT_B", top[0].getValue() + " " + top[1].getValue());
            assertEquals(2, top.length);
            // Below A's object id there is only A1, and its parent id is A's object id.
            EnableTreeNode[] below = server.getEnableTreeSegmentByNodeId(session, rep, "soapit-codes", top[0].getObjectId(), 0, 0, 1, 10);
            assertEquals(1, below.length);
            assertEquals("SOAPIT_A1", below[0].getValue());
            assertEquals(top[0].getObjectId(), below[0].getParentId());

            // Colour: the code set's attribute, with the special function 5 (product name), in a second repository of the profile
            long groupId = RestApiClient.data(RestApiClient.call("GET", "/rest/api/profiles/" + repo.profileId + "/attributes", token, null), 200)
                    .getJSONArray("data").getJSONObject(0).getLong("attrGroupId");
            // Colour refers to the code set and has special function 5. finalizeAttr is called
            // after adding it and again after deleting it in finally.
            colourId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/profiles/" + repo.profileId + "/attributes", token,
                    "{\"name\":\"Colour\",\"attrType\":0,\"dataType\":\"VARCHAR\",\"attributeSize\":20,\"attrGroupId\":" + groupId
                    + ",\"codeSetId\":" + codeSetId + ",\"specialFunctionInd\":5}"), 201).getJSONObject("data").getLong("attributeId");
            RestApiClient.data(RestApiClient.call("POST", "/rest/api/profiles/" + repo.profileId + "/finalizeAttr", token, null), 200);
            // A second repository of the same profile, partner and group, so it has the Colour
            // attribute.
            colourRepId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/repositories", token, "{\"name\":\"soapit-colours\",\"tabName\":"
                    + "\"soapit-colours\",\"repositoryType\":1,\"profileId\":" + repo.profileId + ",\"sequenceId\":" + repo.tradingPartnerId
                    + ",\"repositoryGroupId\":" + repo.repositoryGroupId + "}"), 201).getJSONObject("data").getLong("repositoryId");
            Repository colourRep = server.getRepositoryById(session, colourRepId);
            Map<String, Attribute> attrs = attributes(session, colourRep);
            String colour = attrs.get("Colour").getSystemName();
            // The repository's one special-function setting must be key "5" with Colour's system
            // name.
            KeyValuePair[] settings = server.getEnableAttributeSettings(session, colourRepId);
            assertEquals(1, settings.length);
            assertEquals("5 " + colour, settings[0].getKey() + " " + settings[0].getValue());
            // The one code-set mapping of soapit-colours must name Colour, the code set's id and
            // soapit-codes.
            AttrCodeSetMapping[] mappings = server.getAttrCodeSetMapping(session, "soapit-colours", 0);
            assertEquals(1, mappings.length);
            assertEquals("Colour " + codeSetId + " soapit-codes", mappings[0].getAttributeName() + " " + mappings[0].getCodeSetId() + " "
                    + mappings[0].getCodeSetName());

            // an item's taxonomy node: the path of the node of its code-set attribute
            long itemId = server.createItem(session, colourRep, new KeyValuePair[] { new KeyValuePair(attrs.get("Name").getSystemName(),
                    "soapit-colour"), new KeyValuePair(colour, "SOAPIT_A1") });
            try {
                KeyValuePair[] nodes = server.getProductTaxonomyNodes(session, colourRep, new long[] { itemId }, "soapit-codes");
                assertEquals(1, nodes.length);
                assertEquals(String.valueOf(itemId), nodes[0].getKey());
                assertTrue(nodes[0].getValue(), nodes[0].getValue().contains("dark red"));
            } finally {
                server.deleteItem(session, colourRep, itemId);
            }

            // a taxonomy of the code set by node ids (Name the ProductID, Seq the sequence, Node the code set's attribute; SOAPIT_A1 no
            // navigation element): an item assigned to a node at a sequence, then sorted there
            long taxRepId = JobTestData.repo("SOAPTAX_Tax", "EPIM", new String[] { "Name", "Seq", "Node" }, new long[] { 6, 1, 48 }, codeSetId, bs)
                    .getMasterRepositoryId();
            server.clearDataCache(session, "ALL_ON_CLIENT", 0);
            Repository taxRep = server.getRepositoryById(session, taxRepId);
            attrs = attributes(session, taxRep);
            // The item starts in node SOAPIT_B.
            long taxItem = server.createItem(session, taxRep, new KeyValuePair[] { new KeyValuePair(attrs.get("Name").getSystemName(), "soapit-tax"),
                    new KeyValuePair(attrs.get("Node").getSystemName(), "SOAPIT_B") });
            // Stores the item, found by its key soapit-tax, under A1's node at sequence 3;
            // afterwards Node reads SOAPIT_A1 and Seq reads 3.
            server.storeProductTaxonomySequenceByNodeId(session, taxRep, "soapit-codes", below[0].getObjectId(), "soapit-tax", null, null, null, null, 3,
                    top[1].getObjectId(), 2);
            assertEquals("SOAPIT_A1 3", values(session, taxRep, taxItem, attrs, "Node", "Seq"));
            EnableTreeNode sorted = new EnableTreeNode();
            sorted.setProductPrimaryKeyValue1("soapit-tax");
            sorted.setSequenceNum(7L);
            // The sort gives the same item, found by its key value, sequence 7 in A1's node.
            server.sortProductTaxonomyItemsByNodeId(session, taxRep, "soapit-codes", below[0].getObjectId(), new EnableTreeNode[] { sorted });
            assertEquals("SOAPIT_A1 7", values(session, taxRep, taxItem, attrs, "Node", "Seq"));
        } finally {
            // Removes everything that uses the code set (the SOAPTAX repository, the colours
            // repository, the Colour attribute) before the code set and its type.
            JobTestData.remove("SOAPTAX", bs);
            SecurityFacade.getInstance().logout(bs);
            if (colourRepId != null) {
                RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/repositories/" + colourRepId, token, null), 200);
            }
            if (colourId != null) {
                RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/profiles/" + repo.profileId + "/attributes/" + colourId, token, null), 200);
                RestApiClient.data(RestApiClient.call("POST", "/rest/api/profiles/" + repo.profileId + "/finalizeAttr", token, null), 200);
            }
            if (codeSetId != null) {
                RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/codeSets/" + codeSetId, token, null), 200);
            }
            RestApiClient.deleteCodeSetType(typeId);
            server.logout(session);
        }
    }

    /** The enable tree of an item's attribute: the item, then the items of the same value; the search with linked items; a view's columns and the items of its data. */
    @Test
    public void enableTreeAndSearchWithLinkedItems() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        Map<String, Attribute> attrs = attributes(session, rep);
        String name = attrs.get("Name").getSystemName();
        String price = attrs.get("Price").getSystemName();
        // Two items with the same Price, 7.77.
        long first = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(name, "soapit-tree1"), new KeyValuePair(price, "7.77") });
        long second = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(name, "soapit-tree2"), new KeyValuePair(price, "7.77") });
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        Long jobId = null, viewItem = null;
        RepositoryViewMapping view = null;
        try {
            EnableTreeNode node = new EnableTreeNode();
            node.setObjectId(first);
            node.setName(price);
            // The tree of the first item's Price value gives the first item, then the second item
            // with the same value.
            EnableTreeNode[] tree = server.getEnableTree(session, node);
            assertEquals(2, tree.length);
            assertEquals(first + " " + second, tree[0].getObjectId() + " " + tree[1].getObjectId());
            assertEquals("7.77", tree[1].getValue());

            // Both items match Price 7.77, and soapit-tree2 is in the text of the answer.
            String found = server.searchItemWithLinkRelationship(session, rep,
                    new SearchCondition[] { new SearchCondition(price, "=", "7.77", "VARCHAR", Boolean.FALSE) },
                    new SortCondition[0], true, new String[] { name }, 1, 10);
            ItemList list = new ItemList(found);
            assertEquals(2, list.getItemList().size());
            assertTrue(found, found.contains("soapit-tree2"));

            // a view of the repository (the mapping of an import, kept): its columns and the items of its data
            long dsnId = RestApiClient.data(RestApiClient.upload("/rest/api/items/import/files?repositoryId=" + rep.getRepositoryId(), token,
                    "soapit-view.csv", "Name,Price\nsoapit-view,8.88\n".getBytes("UTF-8")), 200).getLong("data");
            // A JSON fragment shared by the mapping request and the import request.
            String file = "\"dsnId\":" + dsnId + ",\"fileType\":\"Delimited\",\"fieldDelimiter\":\",\",\"headerRowNum\":1";
            JSONArray mapping = RestApiClient.data(RestApiClient.call("POST", "/rest/api/items/import/mappings", token, "{" + file + "}"), 200)
                    .getJSONArray("data");
            // Marks the first mapped column as the primary key of the import.
            mapping.getJSONObject(0).put("pkeyInd", 1);
            // saveMappingInd keeps the mapping, which then shows up as a view of the repository.
            jobId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/items/import", token, "{" + file
                    + ",\"startLineNum\":2,\"saveMappingInd\":true,\"fileMappingList\":" + mapping + "}"), 200).getLong("data");
            RestApiClient.waitForJob(token, jobId);
            // Takes the first view of the repository.
            view = server.getViewMappingList(session, rep, false)[0];
            Set<String> columns = new TreeSet<String>();
            // The view's columns, as system names, must be exactly Name and Price.
            for (Attribute a : server.getViewMetaData(session, view.getViewName())) {
                columns.add(a.getSystemName());
            }
            assertEquals(new TreeSet<String>(Arrays.asList(name, price)), columns);
            // the view's data as a load of its file leaves them in its table (the sync of the job has emptied it)
            try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement("select source_table_id from b_projection_source where view_id = ?")) {
                ps.setLong(1, view.getViewId());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                long table = rs.getLong(1);
                // the table's columns, in the file's order (Name, Price)
                rs = c.createStatement().executeQuery("select physical_name from b_plt_rmt_table_column where plt_rmt_table_id = " + table + " order by sequence_num");
                assertTrue(rs.next());
                String nameCol = rs.getString(1);
                assertTrue(rs.next());
                // Loads one row with ID 1 into the view's PLT_ table.
                PreparedStatement load = c.prepareStatement("insert into PLT_" + table + " (ID, " + nameCol + ", " + rs.getString(1) + ") values (1, ?, ?)");
                load.setString(1, "soapit-view");
                load.setString(2, "8.88");
                load.executeUpdate();
            }
            // The view's data must give one item, which is read back through getItem and deleted
            // in finally.
            list = new ItemList(server.searchViewData(session, view.getViewName(), new SearchCondition[0], true, new String[] { name, price }, 1, 10));
            assertEquals(1, list.getItemList().size());
            viewItem = list.getItemList().get(0).getItemId();
            assertEquals("soapit-view 8.88", values(session, rep, viewItem, attrs, "Name", "Price"));
        } finally {
            server.deleteItem(session, rep, first);
            server.deleteItem(session, rep, second);
            if (viewItem != null) {
                server.deleteItem(session, rep, viewItem);
            }
            // The view is deleted in this JVM through RepositoryFacade, before the import job.
            if (view != null) {
                RepositoryFacade.getInstance().deleteView(view.getViewId(), bs);
            }
            if (jobId != null) {
                RestApiClient.deleteJob(token, jobId);
            }
            SecurityFacade.getInstance().logout(bs);
            server.logout(session);
        }
    }

    /** The data pool's status and description stored on the sync-out history of a message and of a file; responses handed to the catalog. */
    @Test
    public void dataPoolStatusesOfASyncOut() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        // A unique message id; the history's file name is this id plus ".xml".
        String message = "soapit-msg-" + System.nanoTime();
        BjobHistory history = new BjobHistory();
        // Only a reference to the test repository; see repository().
        history.setBmasterRepository(repository());
        history.setJobTypeCode("2");
        history.setMessageId(message);
        history.setFilename(message + ".xml");
        history.setStatus(0L);
        history.setJobDate(new Timestamp(System.currentTimeMillis()));
        // Stored in this JVM; finally deletes it by the returned id.
        history = HistoryFacade.getInstance().storeJobHistory(history, bs);
        try {
            // Status and description set by message id must be read back as 7 and soapit-rejected.
            server.setDataPoolSyncOutStatus(session, message, 7, "soapit-rejected");
            BjobHistory read = HistoryFacade.getInstance().getSyncOutHistoryForMessage(message, bs);
            assertEquals("7 soapit-rejected", read.getStatus() + " " + read.getDescription());
            // Setting them again by file name must overwrite them with 8 and soapit-accepted.
            server.setDataPoolSyncOutStatusByFile(session, message + ".xml", 8, "soapit-accepted");
            read = HistoryFacade.getInstance().getSyncOutHistoryForFile(message + ".xml", bs);
            assertEquals("8 soapit-accepted", read.getStatus() + " " + read.getDescription());

            // These response calls must complete without a fault.
            server.setDataPoolResponseStatus(session, message, 0, "soapit-ok");
            server.setDataPoolResponseStatusByFile(session, message + ".xml", 0, "soapit-ok");
            server.setDataPoolResponseStatusByTransaction(session, message, new TransactionStatus[] { new TransactionStatus("1", 0, "soapit-ok") }, "soapit-gln");
            try {
                // Trading partners of no repository must give the repository-not-found fault.
                server.setDataPoolResponseStatusByPrimKey(session, "soapit-from", "soapit-to", new String[] { "1" }, 0, "soapit-ok");
                fail("a response for trading partners of no repository");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Repository not found for the trading partners soapit-from and soapit-to"));
            }
        } finally {
            HistoryFacade.getInstance().deleteJobHistory(history.getJobHistoryId(), bs);
            SecurityFacade.getInstance().logout(bs);
            server.logout(session);
        }
    }

    /** A pending request staged on an item with a pending value, then re-staged with another one; workflow sends without a workflow. */
    @Test
    public void pendingRequestCreatedUpdatedAndWorkflowSends() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        Map<String, Attribute> attrs = attributes(session, rep);
        String price = attrs.get("Price").getSystemName();
        long itemId = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(attrs.get("Name").getSystemName(), "soapit-pending"),
                new KeyValuePair(price, "1.00") });
        PendRequestValidationResult created = null;
        try {
            // Stages Price 2.00 on the item; the result must be valid.
            created = server.createPendRequest(session, new PendRequest(0, rep.getRepositoryId(), itemId, "0", null, "12/31/2099", null, 0,
                    new KeyValuePair[] { new KeyValuePair(price, "2.00") }));
            assertTrue(created.isValid());
            // The item's pending list must hold exactly this request, with 2.00 as its first
            // attribute value.
            PendRequest[] staged = server.getItemPendingRequestList(session, itemId, null, null, null, null, 0, null);
            assertEquals(1, staged.length);
            assertEquals(created.getPendRequestId(), staged[0].getPendRequestId());
            assertEquals("2.00", staged[0].getAttributeList()[0].getValue());

            // Only the id, repository, item and new value are sent; the staged value becomes 3.00.
            server.updatePendingRequest(session, new PendRequest(created.getPendRequestId(), rep.getRepositoryId(), itemId, null, null, null,
                    null, 0, new KeyValuePair[] { new KeyValuePair(price, "3.00") }));
            staged = server.getItemPendingRequestList(session, itemId, null, null, null, null, 0, null);
            assertEquals("3.00", staged[0].getAttributeList()[0].getValue());

            // the repository has no workflow: the facades start none
            try {
                // The repository has no workflow, so sending the pending request must fail with
                // its id in the message.
                server.pendingRequestWorkflowSend(session, rep, created.getPendRequestId(), new KeyValuePair[] { new KeyValuePair("soapit", "1") }, new String[0]);
                fail("a workflow started for a repository without one");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The workflow of pending request " + created.getPendRequestId() + " was not started"));
            }
            // A saved set made only to check the same fault for saved sets; it is deleted in the
            // inner finally.
            long savedSetId = server.createSavedSet(session, new SavedSet(0, "soapit-set", "soapit", rep.getRepositoryId(), 0));
            try {
                server.savedSetWorkflowSend(session, rep, savedSetId, new KeyValuePair[] { new KeyValuePair("soapit", "1") }, new String[0]);
                fail("a workflow started for a repository without one");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The workflow of saved set " + savedSetId + " was not started"));
            } finally {
                server.deleteSavedSet(session, new SavedSet(savedSetId, null, null, 0, 0));
            }
        } finally {
            // Deleted only if created, which a failed create leaves null.
            if (created != null) {
                server.deletePendingRequest(session, new PendRequest(created.getPendRequestId(), 0, 0, null, null, null, null, 0, null));
            }
            server.deleteItem(session, rep, itemId);
            server.logout(session);
        }
    }

    /**
     * A link-import job links the rows of its file and ends, and the split-file export job queued after it on the repository
     * runs; a promotion without its configuration refused; a publication deleted, another job refused as none.
     */
    @Test
    public void linkImportExportAndPublicationJobs() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        List<Long> jobIds = new ArrayList<Long>();
        // a link of the repository to itself on Name, two items, and a file of their keys (parent, child) in the upload folder
        long linkId = RestApiClient.createLink(token, "soapit-li", repo, repo);
        // cols drops the two-character "F_" from the system name, which leaves the attribute id
        // that the column specs "1-" and "2-" use.
        String name = systemName(session, rep, "Name"), cols = name.substring(2);
        long parentItem = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(name, "soapit-li-p") });
        long childItem = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(name, "soapit-li-c") });
        // The file is written into the upload folder configured in this JVM, so the server's job
        // must read that same folder.
        File file = new File(EnvironmentManager.getInstance().getConfig("dsn.file.base.directory.upload"), "soapit-links.csv");
        Files.write(file.toPath(), "soapit-li-p,soapit-li-c\n".getBytes(StandardCharsets.UTF_8));
        try {
            // a file that is not there: that job ends in error, and the jobs queued after it on the repository run
            long missingJob = server.importLink(session, rep, rep, "soapit-none.csv", ",", "\"", 1, 0, linkId, "1-" + cols, "2-" + cols);
            jobIds.add(missingJob);
            long linkJob = server.importLink(session, rep, rep, "soapit-links.csv", ",", "\"", 1, 0, linkId, "1-" + cols, "2-" + cols);
            jobIds.add(linkJob);
            // The job row's type must be "36", and its XML settings hold the file name and the id
            // of a file definition.
            Bjob job = JobsFacade.getInstance().getJob(linkJob, bs);
            assertEquals("36", job.getJobTypeCode());
            JobXmlObj settings = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
            assertEquals("soapit-links.csv", settings.getFileName());
            long fileDefId = Long.parseLong((String) settings.getDataHash().get("LINK_IMPORT_FILEDEF_ID"));
            // The file definition the job made must use "," as its delimiter.
            assertEquals(",", DsnFacade.getInstance().getFileDefinition(fileDefId, bs).getFieldDelimiter());

            // Its settings XML must contain _SPLIT_FILE_OPTION.
            long exportJob = server.exportRepositoryBySavedSetSplitFileOption(session, rep, null, new SearchCondition[0], true, new String[0], 0, 0, 0, 1);
            jobIds.add(exportJob);
            assertTrue(JobsFacade.getInstance().getJob(exportJob, bs).getAdditionalXmlData().contains("_SPLIT_FILE_OPTION"));

            // A type "37" job stored in this JVM, which deletePublication accepts.
            Long pubJob = JobTestData.storeJob("37", repository(), null, bs);
            jobIds.add(pubJob);
            // no promote configuration of this name: the facade's own fault
            try {
                server.promoteFromSavedSet(session, new PromotionHelper("soapit-config", "soapit-set", 0, 0).toXml());
                fail("a promotion without its configuration");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The source repository name is empty for the Repo Promote Config: soapit-config"));
            }

            // Deleting the publication answers "true" and removes its b_job row.
            assertEquals("true", server.deletePublication(session, pubJob));
            try (Connection conn = JobTestData.db(); PreparedStatement st = conn.prepareStatement("select 1 from b_job where job_id = ?")) {
                st.setLong(1, pubJob);
                assertFalse(st.executeQuery().next());
            }
            try {
                // The link-import job is not a publication, so deleting it as one must fail.
                server.deletePublication(session, linkJob);
                fail("a link-import job deleted as a publication");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Publication not found: " + linkJob));
            }
            // One deadline of 180 seconds is shared by all three waits; waitForEnd's first element
            // is the job's status.
            long until = System.currentTimeMillis() + 180000;
            assertEquals(EPIMConstants.LINK_IMPORT_JOB_ERROR.toString(), JobTestData.waitForEnd(missingJob, until)[0]);
            assertEquals(EPIMConstants.LINK_IMPORT_JOB_COMPLETED.toString(), JobTestData.waitForEnd(linkJob, until)[0]);
            // The link job must have made exactly the one link from the parent item to the child
            // item.
            assertEquals(1, JobTestData.number("select count(*) from b_repository_link where link_relationship_id = ? and parent_item_id = ?"
                    + " and child_item_id = ?", linkId, parentItem, childItem));
            assertEquals(EPIMConstants.EXPORT_JOB_COMPLETED.toString(), JobTestData.waitForEnd(exportJob, until)[0]);
        } finally {
            file.delete();
            server.deleteItem(session, rep, childItem);
            server.deleteItem(session, rep, parentItem);
            RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/links/" + linkId, token, null), 200);
            // Deletes each job; the publication is already gone, so its failure is caught.
            for (Long id : jobIds) {
                try {
                    JobsFacade.getInstance().deleteJob(JobsFacade.getInstance().getJob(id, bs), bs);
                } catch (Exception deleted) {
                    // the publication the test deleted
                }
            }
            // the link imports' file definitions, which a job removes when it has linked its file
            try (Connection conn = JobTestData.db();
                 PreparedStatement st = conn.prepareStatement("delete from b_file_definition where name like 'importLink\\_%'")) {
                st.executeUpdate();
            }
            SecurityFacade.getInstance().logout(bs);
            server.logout(session);
        }
    }

    /**
     * Manual links (type 1) between two repositories of one profile: stored with the given sequence, and with the next free
     * one for an empty sequence, and read back through REST and the SOAP search with linked items; a link import of three
     * rows into the manual link; saved with another child repository, the link loses its links into the old one; after a
     * search that fails in the database the next calls answer.
     */
    @Test
    public void manualLinksStoredReadAndImported() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        String name = systemName(session, rep, "Name");
        TestRepository other = new TestRepository("soapit-ml");
        // A second repository of the profile, whose items go into childRep.
        other.repositoryId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/repositories", token, "{\"name\":\"soapit-ml-repo\","
                + "\"tabName\":\"soapit-ml-repo\",\"repositoryType\":1,\"profileId\":" + repo.profileId + ",\"sequenceId\":"
                + repo.tradingPartnerId + ",\"repositoryGroupId\":" + repo.repositoryGroupId + "}"), 201).getJSONObject("data").getLong("repositoryId");
        // Makes the link from the test repository to this repository and puts linkTypeCode "1"
        // first by replacing the first "{" of the JSON.
        long linkId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/links", token, RestApiClient.linkJson(token, "soapit-ml", null,
                repo, other).replaceFirst("\\{", "{\"linkTypeCode\":\"1\",")), 201).getJSONObject("data").getLong("linkRelationshipId");
        Repository childRep = server.getRepositoryByName(session, "soapit-ml-repo", true);
        List<Long> items = new ArrayList<Long>();
        File file = new File(EnvironmentManager.getInstance().getConfig("dsn.file.base.directory.upload"), "soapit-ml.csv");
        Long job = null;
        try {
            // Items p and q go into the test repository and c1 to c3 into the child, in this
            // order; finally uses the same split by index.
            for (String value : new String[] { "soapit-ml-p", "soapit-ml-q", "soapit-ml-c1", "soapit-ml-c2", "soapit-ml-c3" }) {
                items.add(server.createItem(session, value.contains("-c") ? childRep : rep, new KeyValuePair[] { new KeyValuePair(name, value) }));
            }
            long parent = items.get(0);
            // An explicit sequence of "5" is stored as 5; the empty one stored next gets 6.
            server.addManualLinkRelationshipItems(session, rep, parent, "soapit-ml", true, new KeyValuePair[] { new KeyValuePair(String.valueOf(items.get(2)), "5") });
            server.addManualLinkRelationshipItems(session, rep, parent, "soapit-ml", true, new KeyValuePair[] { new KeyValuePair(String.valueOf(items.get(3)), "") });
            String sequence = "select child_sequence_num from b_repository_link where link_relationship_id = ? and parent_item_id = ? and child_item_id = ?";
            assertEquals(5, JobTestData.number(sequence, linkId, parent, items.get(2)));
            assertEquals(6, JobTestData.number(sequence, linkId, parent, items.get(3)));
            // REST and the SOAP search must both show the parent's two linked items.
            assertEquals(2, RestApiClient.data(RestApiClient.call("POST", "/rest/api/items/" + parent + "/linkedItems", token, "{\"linkId\":" + linkId + "}"), 200)
                    .getJSONObject("data").getLong("totalRows"));
            ItemList found = new ItemList(server.searchItemWithLinkRelationship(session, rep, new SearchCondition[] {
                    new SearchCondition(name, "=", "soapit-ml-p", "VARCHAR", Boolean.FALSE) }, new SortCondition[0], true, new String[] { name }, 1, 10));
            assertEquals(2, found.getLinkRelationshipList().get(0).getLinkedItemList().size());

            // Three rows link q to c1, c2 and c3; the import must leave three link rows for q.
            Files.write(file.toPath(), "soapit-ml-q,soapit-ml-c1\nsoapit-ml-q,soapit-ml-c2\nsoapit-ml-q,soapit-ml-c3\n".getBytes(StandardCharsets.UTF_8));
            String cols = name.substring(2);
            job = server.importLink(session, rep, childRep, "soapit-ml.csv", ",", "\"", 1, 0, linkId, "1-" + cols, "2-" + cols);
            assertEquals(EPIMConstants.LINK_IMPORT_JOB_COMPLETED.toString(), JobTestData.waitForEnd(job, System.currentTimeMillis() + 180000)[0]);
            assertEquals(3, JobTestData.number("select count(*) from b_repository_link where link_relationship_id = ? and parent_item_id = ?", linkId, items.get(1)));
            // the link saved with another child repository: its links into the old one go
            RestApiClient.data(RestApiClient.call("PUT", "/rest/api/links/" + linkId, token, RestApiClient.linkJson(token, "soapit-ml", linkId,
                    repo, repo).replaceFirst("\\{", "{\"linkTypeCode\":\"1\",")), 200);
            assertEquals(0, JobTestData.number("select count(*) from b_repository_link where link_relationship_id = ?", linkId));

            try {
                // "abc" as ITEM_ID makes the database reject the query, and its bigint error
                // reaches the client.
                server.searchItem(session, rep, new SearchCondition[] { new SearchCondition("ITEM_ID", "=", "abc", "VARCHAR", Boolean.FALSE) },
                        new SortCondition[0], true, new String[] { name }, 1, 10);
                fail("a search of an item id that is no number");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("invalid input syntax for type bigint"));
            }
            // Three calls after the failed query must still find the child repository.
            for (int i = 0; i < 3; i++) {
                assertEquals(childRep.getRepositoryId(), server.getRepositoryByName(session, "soapit-ml-repo", true).getRepositoryId());
            }
        } finally {
            file.delete();
            for (int i = 0; i < items.size(); i++) {
                // Indexes 0 and 1 are the parent repository's items, and the rest are the child's.
                server.deleteItem(session, i < 2 ? rep : childRep, items.get(i));
            }
            RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/links/" + linkId, token, null), 200);
            if (job != null) {
                // An in-JVM session only for deleting the import job.
                Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
                JobsFacade.getInstance().deleteJob(JobsFacade.getInstance().getJob(job, bs), bs);
                SecurityFacade.getInstance().logout(bs);
            }
            other.remove(token);
            server.logout(session);
        }
    }

    /**
     * A product written through its update template by attribute names: made when the search finds none, then updated (its
     * search is case-insensitive and finds the key with capitals).
     */
    @Test
    public void productCreatedThenUpdatedBySearchData() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        Map<String, Attribute> attrs = attributes(session, rep);
        // The condition searches for SOAPIT-product with capitals and TRUE as its last argument,
        // and must still find the stored soapit-Product.
        SearchCondition[] byName = { new SearchCondition(attrs.get("Name").getSystemName(), "=", "SOAPIT-product", "VARCHAR", Boolean.TRUE) };
        // The update template searches by Name, with a null value.
        KeyValuePair[] search = { new KeyValuePair("Name", null) };
        // The first call finds no product, so it creates one; the search must then find exactly
        // one.
        ApiReturnStatus status = server.updateProduct(session, new UpdateProductHelper("soapit-repo", new KeyValuePair[] {
                new KeyValuePair("Name", "soapit-Product"), new KeyValuePair("Price", "5.00") }, search).toXml());
        long[] ids = server.searchItemByRepository(session, rep, byName, true);
        try {
            assertEquals(0, status.getStatusCode());
            assertEquals(1, ids.length);
            // The second call must update that product, not add one: there is still one item, and
            // its Price is 6.00.
            server.updateProduct(session, new UpdateProductHelper("soapit-repo", new KeyValuePair[] {
                    new KeyValuePair("Name", "soapit-Product"), new KeyValuePair("Price", "6.00") }, search).toXml());
            assertEquals(1, server.searchItemByRepository(session, rep, byName, true).length);
            String price = attrs.get("Price").getSystemName();
            for (KeyValuePair kvp : server.getItem(session, rep, ids[0])) {
                if (price.equals(kvp.getKey())) {
                    assertEquals("6.00", kvp.getValue());
                }
            }
        } finally {
            // Deletes every id the first search found.
            for (long id : ids) {
                server.deleteItem(session, rep, id);
            }
            server.logout(session);
        }
    }

    /** The test repository as a reference (read in this JVM, its snapshot tables would stay locked against the server's delete). */
    private static BmasterRepository repository() {
        // Only the id is set; nothing about the repository is loaded in this JVM.
        BmasterRepository bmr = new BmasterRepository();
        bmr.setMasterRepositoryId(repo.repositoryId);
        return bmr;
    }

    /**
     * Maps display name to Attribute; if a name appears twice, the later one wins.
     */
    private static Map<String, Attribute> attributes(Session session, Repository rep) throws Exception {
        Map<String, Attribute> attrs = new HashMap<String, Attribute>();
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            attrs.put(a.getName(), a);
        }
        return attrs;
    }

    /** The values of attributes (by name) of an item, joined by blanks. */
    private static String values(Session session, Repository rep, long itemId, Map<String, Attribute> attrs, String... names) throws Exception {
        // The item's values, keyed by system name, as getItem returns them.
        Map<String, String> item = new HashMap<String, String>();
        for (KeyValuePair kvp : server.getItem(session, rep, itemId)) {
            item.put(kvp.getKey(), kvp.getValue());
        }
        StringBuilder values = new StringBuilder();
        for (String name : names) {
            // Joins the values with single blanks; an attribute with no value in the item appears
            // as the text "null".
            values.append(values.length() == 0 ? "" : " ").append(item.get(attrs.get(name).getSystemName()));
        }
        return values.toString();
    }

    /**
     * Sorts the codes before turning them into text, so assertions don't depend on the order of
     * the server's answer; for example, A1 and A give "[SOAPIT_A, SOAPIT_A1]".
     */
    private static String codes(CodeSetDetail[] details) {
        List<String> codes = new ArrayList<String>();
        for (CodeSetDetail d : details) {
            codes.add(d.getCode());
        }
        Collections.sort(codes);
        return codes.toString();
    }
}
