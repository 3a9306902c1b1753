/*
 * Runs ServerSSB directly against a live database. Each test logs in twice with the same system
 * credentials: the returned webservice Session is passed to the bean, and the Bsession is passed
 * to the facades that set up data and check it. Data names start with "SSB_" plus
 * System.nanoTime(), so repeated runs never meet rows they did not make. Every test deletes what
 * it created in a finally block, so a failed assertion still cleans up. The bean's results are
 * checked either through its own list methods or by reading back through PubFacade, the JDBC count
 * helper or the file system.
 */
package com.mitevan.epim.ejb.stateless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.da.DataAccessHelper;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.StyleMap;
import com.mitevan.epim.webservice.TradingPartner;

/** ServerSSB called directly against the database of sharedConfig.properties, with SSB_... objects as in ItemSSBTest. */
public class ServerSSBTest {

    /**
     * JUnit 4 creates a new test-class instance for each test method, so each test gets its own
     * bean.
     */
    private final ServerSSB ssb = new ServerSSB();

    /** A repository's owner is a supplier and its target a customer, found also by the owner's GLN. */
    @Test
    public void tradingPartnersOfRepositories() throws Exception {
        Session session = ssb.loginWithExternalSessionInfo("system", "system", true, null, "");
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        // The nanoTime suffix keeps names unique between runs, for example "SSB_123456789".
        String name = "SSB_" + System.nanoTime();
        // JobTestData's repository: one partner, name_tp, as owner and target
        BmasterRepository bmr = JobTestData.repo(name, "EPIM", new String[] {"SKU"}, new long[] {0}, null, bs);
        // JobTestData uses one partner as both owner and target, so one stored change shows up in
        // the supplier list and the customer list.
        BtradingPartner tp = bmr.getBtradingPartnerByOwnerTradingPartnerId();
        // The identification is the GLN that getCustomerListBySupplierGLN looks up. It is set to
        // the run's name so this partner, and no other, matches.
        tp.setIdentification(name);
        // The partner is stored before any bean call, because the bean reads it from the database.
        TradingPartnerFacade.getInstance().storeTradingPartner(tp, bs);
        try {
            assertTrue(names(ssb.getSupplierList(session)).contains(name + "_tp"));
            assertTrue(names(ssb.getCustomerList(session)).contains(name + "_tp"));
            // Exact list equality: with name "SSB_1", the only customer of GLN "SSB_1" must be
            // "SSB_1_tp".
            assertEquals("[" + name + "_tp]", names(ssb.getCustomerListBySupplierGLN(session, name)).toString());
        } finally {
            // The repository is deleted before the profile, group and partner it refers to.
            RepositoryFacade.getInstance().deleteMasterRepository(bmr.getMasterRepositoryId(), bs);
            ProfileFacade.getInstance().deleteProfile(bmr.getBprofile().getProfileId(), bs);
            RepositoryFacade.getInstance().deleteRepositoryGroup(bmr.getBrepositoryGroup().getRepositoryGroupId(), bs);
            TradingPartnerFacade.getInstance().deleteTradingPartner(tp, bs);
        }
    }

    /** A style map and a publication context created, updated and deleted through the bean read back each time. */
    @Test
    public void styleMapAndPubContextRoundTrip() throws Exception {
        Session session = ssb.loginWithExternalSessionInfo("system", "system", true, null, "");
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        String name = "SSB_" + System.nanoTime();

        // createStyleMap returns nothing this test uses, so the new map's id is found by name in
        // the list below.
        ssb.createStyleMap(session, new StyleMap(0, name, "first"));
        StyleMap map = null;
        for (StyleMap m : ssb.getStyleMapList(session, 0)) {
            // The last map with a matching name wins. If none matches, map stays null and the
            // update below throws.
            map = name.equals(m.getName()) ? m : map;
        }
        ssb.updateStyleMap(session, new StyleMap(map.getStyleMapId(), name + "b", "second"));
        // Reads through PubFacade rather than the bean, so the check covers what the update
        // actually stored.
        assertEquals(name + "b/second", PubFacade.getInstance().getStyleMap(map.getStyleMapId(), bs).getName() + "/"
                + PubFacade.getInstance().getStyleMap(map.getStyleMapId(), bs).getDescription());
        ssb.deleteStyleMap(session, map.getStyleMapId());
        // After the bean's delete, the facade must return null for the same id.
        assertNull(PubFacade.getInstance().getStyleMap(map.getStyleMapId(), bs));

        BpubContextGroup group = new BpubContextGroup();
        group.setName(name);
        // The context needs an existing group id, so the group is stored through the facade first
        // and its stored copy is kept.
        group = PubFacade.getInstance().storePubContextGroup(group, bs);
        long groupId = group.getPubContextGroupId().longValue();
        try {
            ssb.createPubContext(session, new PubContext(0, name, "first", "1", groupId, 0));
            // Index 0 works because the group is new and holds only this context.
            PubContext pc = ssb.getPubContextList(session, groupId, 0)[0];
            assertEquals(name + "/first/1", pc.getName() + "/" + pc.getDescription() + "/" + pc.getTypeCode());
            ssb.updatePubContext(session, new PubContext(pc.getPubContextId(), name + "b", "second", "2", groupId, 0));
            pc = ssb.getPubContextList(session, groupId, 0)[0];
            assertEquals(name + "b/second/2", pc.getName() + "/" + pc.getDescription() + "/" + pc.getTypeCode());
            ssb.deletePubContext(session, pc.getPubContextId());
            // An empty array shows the delete went through.
            assertEquals(0, ssb.getPubContextList(session, groupId, 0).length);
        } finally {
            // The group is removed even if an assertion above failed.
            PubFacade.getInstance().deletePubContextGroup(group, bs);
        }
    }

    /**
     * A publication context whose delete fails in its last step keeps its mapping and the mapping's detail: they are
     * deleted in the transaction that is rolled back. The bean call's thread session (as DataSessionInterceptor opens
     * it) holds the context, so deleting it by a new instance fails.
     */
    @Test
    public void failedPubContextDeleteKeepsItsMappings() throws Exception {
        Session session = ssb.loginWithExternalSessionInfo("system", "system", true, null, "");
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        BpubContext ctx = new BpubContext();
        ctx.setPubContextId(-1L);
        ctx.setName("SSB_" + System.nanoTime());
        ctx.setTypeCode(1L);
        BpubContextMapping mapping = new BpubContextMapping();
        mapping.setCodeSetNodeValue("root");
        HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> mappings = new HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>();
        // One mapping with one empty detail, so the join count below starts at 1.
        mappings.put(mapping, new ArrayList<BpubMappingDetail>(Arrays.asList(new BpubMappingDetail())));
        // storePubContext returns the id of the new context, which the count query and the cleanup
        // both use.
        Long pcId = PubFacade.getInstance().storePubContext(ctx, null, mappings, bs);
        // Counts mapping rows joined to detail rows for this context. With one mapping and one
        // detail the count is 1.
        String count = "select count(*) from b_pub_context_mapping m join b_pub_mapping_detail d"
                + " on d.pub_context_mapping_id = m.pub_context_mapping_id where m.pub_context_id = " + pcId;
        try {
            assertEquals(1, JobTestData.number(count));
            // Must run before the bean call. It opens the thread session and loads the context
            // into it, so the bean works in a session that already holds the context.
            DataAccessHelper.openSession().get(BpubContext.class, pcId);
            try {
                ssb.deletePubContext(session, pcId);
                fail("deleted although the session holds the context");
            } catch (CatalogException expected) {
            } finally {
                // Closes the thread session whether or not the delete threw, so the later facade
                // calls do not run in it.
                DataAccessHelper.closeSession();
            }
            // Still 1: the mapping and its detail came back with the rollback.
            assertEquals(1, JobTestData.number(count));
        } finally {
            PubFacade.getInstance().deletePubContext(pcId, bs);
        }
    }

    // link files

    /** The link files are all files of the folder the link import reads (dsn.file.base.directory.upload). */
    @Test
    public void linkFilesOfTheUploadFolder() throws Exception {
        File dir = new File(EnvironmentManager.getInstance().getConfig("dsn.file.base.directory.upload"));
        // The upload folder may not exist on a fresh setup, and createNewFile would fail without
        // it.
        dir.mkdirs();
        File csv = new File(dir, "SSB_" + System.nanoTime() + ".csv");
        File zip = new File(dir, "SSB_" + System.nanoTime() + ".zip");
        try {
            csv.createNewFile();
            zip.createNewFile();
            // containsAll lets other files in the folder pass. Only the two new names must appear,
            // compared by name without a path.
            assertTrue(ssb.listLinkFiles().containsAll(Arrays.asList(csv.getName(), zip.getName())));
        } finally {
            csv.delete();
            zip.delete();
        }
    }

    /**
     * Returns the partners' names in array order, so the string form of the list can be compared
     * exactly.
     */
    private static List<String> names(TradingPartner[] partners) {
        List<String> names = new ArrayList<String>();
        for (TradingPartner tp : partners) {
            names.add(tp.getName());
        }
        return names;
    }
}
