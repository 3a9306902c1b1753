package com.mitevan.epim.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitevan.epim.restservice.RestApiClient;
import com.mitevan.epim.restservice.RestApiClient.TestRepository;
import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bsession;

import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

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

    private static String token;
    private static TestRepository repo;
    private static Server server;

    @BeforeClass
    public static void setUp() throws Exception {
        token = RestApiClient.systemToken();
        repo = new TestRepository("soapit").create(token);
        server = new ServerServiceLocator().getserver(new URL(RestApiClient.BASE + "/services/server"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (repo != null) {
            repo.remove(token);
        }
    }

    @Test
    public void loginReadRepositoryStoreAndSearchItemLogout() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        assertTrue(session.getSessionId() > 0);
        Repository rep = server.getRepositoryByName(session, "soapit-repo", true);
        assertEquals(repo.repositoryId.longValue(), rep.getRepositoryId());
        assertEquals("soapit-repo", rep.getName());

        Map<String, Attribute> attrs = new HashMap<String, Attribute>();
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            attrs.put(a.getName(), a);
        }
        assertEquals(2, attrs.size());
        assertEquals("VARCHAR", attrs.get("Price").getDataType());
        assertEquals(20, attrs.get("Price").getSize());

        // items are written and searched by the attributes' system names (F_<id>)
        String name = attrs.get("Name").getSystemName();
        String price = attrs.get("Price").getSystemName();
        long itemId = server.createItem(session, rep,
                new KeyValuePair[] { new KeyValuePair(name, "soapit-bell"), new KeyValuePair(price, "12.50") });
        assertTrue(itemId > 0);
        try {
            String found = server.searchItem(session, rep,
                    new SearchCondition[] { new SearchCondition(name, "=", "soapit-bell", "VARCHAR", Boolean.FALSE) },
                    new SortCondition[0], true,
                    new String[] { name, price }, 1, 10);
            assertNotNull(found);
            assertTrue(found, found.contains("soapit-bell"));
            assertTrue(found, found.contains("12.50"));
            assertTrue(found, found.contains(String.valueOf(itemId)));

            String none = server.searchItem(session, rep,
                    new SearchCondition[] { new SearchCondition(name, "=", "soapit-none", "VARCHAR", Boolean.FALSE) },
                    new SortCondition[0], true, new String[] { name }, 1, 10);
            assertTrue(none, !none.contains("soapit-bell"));
        } finally {
            server.deleteItem(session, rep, itemId);
            server.logout(session);
        }
    }

    @Test
    public void wrongPasswordReturnsTheLoginFault() throws Exception {
        try {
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
        long itemId = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(name, "soapit-ss-bell") });
        SavedSet ss = new SavedSet(0, "soapit-ss", "items of the test", rep.getRepositoryId(), 0);
        try {
            ss.setSavedSetId(server.createSavedSet(session, ss));
            server.addItemsToSavedSet(session, ss, new long[] { itemId });
            assertEquals(rep.getRepositoryId(), server.getSavedSet(session, ss.getSavedSetId()).getRepositoryId());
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
        long priceId = attrs.get("Price").getAttributeId();
        long itemId = server.createItem(session, rep, new KeyValuePair[] {
                new KeyValuePair(attrs.get("Name").getSystemName(), "soapit-report-bell"),
                new KeyValuePair(attrs.get("Price").getSystemName(), "soapit-9.75") });
        SavedSet ss = new SavedSet(0, "soapit-report-ss", null, rep.getRepositoryId(), 0);
        // the report reads a non-searchable attribute from the items' XML
        JSONObject mapping = null;
        for (Object o : RestApiClient.data(RestApiClient.call("GET", "/rest/api/repositories/" + rep.getRepositoryId() + "/attrMappings",
                token, null), 200).getJSONArray("data")) {
            if (((JSONObject) o).getLong("attributeId") == priceId) {
                mapping = (JSONObject) o;
            }
        }
        try {
            ss.setSavedSetId(server.createSavedSet(session, ss));
            server.addItemsToSavedSet(session, ss, new long[] { itemId });
            RestApiClient.data(RestApiClient.patch("/rest/api/repositories/" + rep.getRepositoryId() + "/attrMappings", token,
                    new JSONArray().put(mapping.put("searchableInd", 0)).toString()), 200);
            JSONObject report = RestApiClient.data(RestApiClient.call("POST", "/rest/api/system/report/attrFilter", token,
                    "{\"repositoryId\":" + rep.getRepositoryId() + ",\"attibuteId\":" + priceId + ",\"savedSetId\":" + ss.getSavedSetId()
                    + ",\"maxCount\":10}"), 200);
            assertEquals("1", report.getJSONObject("data").getJSONObject("itemHash").getString("soapit-9.75"));
        } finally {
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
        long userId = RestApiClient.data(RestApiClient.call("POST", "/rest/api/users", token, "{\"login\":\"soapit-user\","
                + "\"password\":\"soapit-pw1\",\"firstName\":\"Soap\",\"lastName\":\"User\",\"ldapInd\":false}"), 200, 201)
                .getJSONObject("data").getLong("userId");
        try {
            Session session = server.login("soapit-user", "soapit-pw1", true, "en_US");
            server.changeUserPassword(session, "soapit-pw1", "soapit-pw2");
            server.logout(session);
            server.logout(server.login("soapit-user", "soapit-pw2", true, "en_US"));
        } finally {
            RestApiClient.data(RestApiClient.call("DELETE", "/rest/api/users/" + userId, token, null), 200);
        }
    }

    @Test
    public void repositoryListOfAGroupHoldsItsRepository() throws Exception {
        Session session = server.login("system", "system", true, "en_US");
        try {
            boolean found = false;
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
        TestRepository parent = new TestRepository("soapit-lp");
        // the child's items take a link's sequence number in an attribute of special function 1
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("SOAPIT", bs);
        TestRepository child = new TestRepository("SOAPIT");
        Long linkId = null;
        Session session = null;
        long parentItem = 0, childItem = 0;
        Repository rep = null, childRep = null;
        try {
            parent.create(token);
            child.repositoryId = JobTestData.repo("SOAPIT_Child", "EPIM", new String[] { "Name", "Seq" }, new long[] { 0, 1 }, null, bs)
                    .getMasterRepositoryId();
            session = server.login("system", "system", true, "en_US");
            server.clearDataCache(session, "ALL_ON_CLIENT", 0);
            linkId = RestApiClient.createLink(token, "soapit-link", parent, child);
            rep = server.getRepositoryByName(session, "soapit-lp-repo", true);
            childRep = server.getRepositoryByName(session, "SOAPIT_Child", true);
            parentItem = server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(systemName(session, rep, "Name"), "soapit-bell") });
            childItem = server.createItem(session, childRep, new KeyValuePair[] { new KeyValuePair(systemName(session, childRep, "Name"), "soapit-clapper") });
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
        } finally {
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

    private String systemName(Session session, Repository rep, String name) throws Exception {
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) {
            if (name.equals(a.getName())) {
                return a.getSystemName();
            }
        }
        return null;
    }
}
