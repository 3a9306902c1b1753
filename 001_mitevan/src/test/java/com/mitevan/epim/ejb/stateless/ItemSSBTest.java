/*
 * Calls ItemSSB's item operations directly against a real database outside any container and
 * checks the results through its own read and search calls. setUp logs in twice, once for the
 * web-service Session the bean takes and once for the Bsession the facades take. It then builds a
 * fresh profile with one SKU format attribute and a trading partner to own repositories, all named
 * with a nanosecond time stamp. Each test builds its own repository from that profile, so tests
 * share no items.
 */
package com.mitevan.epim.ejb.stateless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Session;

/**
 * ItemSSB called directly (outside the container) against the database of sharedConfig.properties
 * (PostgreSQL "epim", made by scripts/db-create.sh). Test objects are named SSB_... with a time
 * stamp so that parallel runs do not collide.
 */
public class ItemSSBTest {

	/**
	 * Session passed to ItemSSB calls; the facades take bs instead.
	 */
	private Session session;
	private Bsession bs;
	private String name;
	private BformatAttr fa;
	private Bprofile profile;
	private BtradingPartner owner;
	/**
	 * Item field key of the form "F_" plus the format attribute id, e.g. "F_42" for id 42, used as
	 * the key in every KeyValuePair and SearchCondition.
	 */
	private String key;

	@Before
	public void setUp() throws Exception {
		session = new ServerSSB().loginWithExternalSessionInfo("system", "system", true, null, "");
		bs = SecurityFacade.getInstance().login("system", "system", true, false);
		// Time-stamped name reused for the profile, tab, group, attribute, trading partner,
		// repository and the SKU value itself.
		name = "SSB_" + System.nanoTime();

		profile = new Bprofile();
		profile.setName(name);
		profile.setFormatTypeCode("EPIM");
		// Masking clears the sign bit, so the id runs from -1 down to Long.MIN_VALUE without
		// overflow; a masked value of 100 gives -101.
		profile.setProfileId(-1 - (System.nanoTime() & Long.MAX_VALUE));
		profile = ProfileFacade.getInstance().storeProfile(profile, bs);
		BattrTab tab = new BattrTab();
		tab.setName(name);
		tab.setProfileId(profile.getProfileId());
		// The tab must be stored before the group, since the group refers to it, and the group
		// before the format attribute.
		tab = ProfileFacade.getInstance().storeAttrTab(tab, bs, false);
		BattrGroup group = new BattrGroup();
		group.setName(name);
		group.setProfileId(profile.getProfileId());
		group.setBattrTab(tab);
		group = ProfileFacade.getInstance().storeAttrGroup(group, bs, false);
		Battr attr = new Battr();
		attr.setAttrId(-1L);
		attr.setName(name);
		attr.setDataType("VARCHAR");
		attr.setAttributeSize(40L);
		fa = new BformatAttr();
		fa.setBattr(attr);
		fa.setName("SKU");
		fa.setDataType("VARCHAR");
		fa.setAttributeSize(40L);
		// A primary-key sequence of 1 makes this SKU attribute the profile's key field.
		fa.setPkeySeqNum(1L);
		fa.setBattrGroup(group);
		ProfileFacade.getInstance().storeNewOrUpdateProfileFormatAttr(profile, fa, new HashMap<String, String>(), bs);
		// Outside the container the facades' remote cache calls find no bean: this node's AdminSSB does them.
		new AdminSSB().reloadFormatAttrIdToFormatAttrMap();
		owner = new BtradingPartner();
		owner.setName(name);
		owner = TradingPartnerFacade.getInstance().storeTradingPartner(owner, bs);
		// Read after the format attribute is stored, since the id comes from that store call.
		key = "F_" + fa.getFormatAttrId();
	}

	/** A new repository of the set-up profile (its SKU attribute searchable). */
	private Repository repository(String repName) throws Exception {
		BmasterRepository bmr = new BmasterRepository();
		bmr.setBtradingPartnerByOwnerTradingPartnerId(owner);
		bmr.setName(repName);
		bmr.setBprofile(profile);
		bmr.setTabName(repName);
		bmr.setAutoGtinInd(0L);
		bmr.setTrackItemHistoryInd(0L);
		BrepositoryFmtAttrMapping mapping = new BrepositoryFmtAttrMapping();
		mapping.setBformatAttr(fa);
		mapping.setSearchableInd(1L);
		List<BrepositoryFmtAttrMapping> mappings = new ArrayList<BrepositoryFmtAttrMapping>();
		mappings.add(mapping);
		// The single mapping marks the SKU attribute searchable, which the search tests rely on.
		bmr = RepositoryFacade.getInstance().storeMasterRepository(bmr, mappings, bs);
		// Drops any cached entry for the new repository so that item calls see it as just stored.
		new AdminSSB().removeMasterRepositoryCache(bmr.getMasterRepositoryId());
		// Only the name is set, so the item calls get just the repository name.
		Repository rep = new Repository();
		rep.setName(repName);
		return rep;
	}

	/**
	 * An item created through the bean reads back with the value it was stored with.
	 */
	@Test
	public void createdItemReadsBack() throws Exception {
		Repository rep = repository(name);
		long itemId = new ItemSSB().createItem(session, rep, new KeyValuePair[] { new KeyValuePair(key, name) });
		KeyValuePair[] read = new ItemSSB().getItem(session, rep, itemId);
		// The first pair of a read item holds its id as a string, the next pair the SKU field.
		assertEquals(String.valueOf(itemId), read[0].getValue());
		assertEquals(key + "=" + name, read[1].getKey() + "=" + read[1].getValue());
		// a second item of the same key only without the duplicate check
		assertTrue(new ItemSSB().createItemDuplicateCheck(session, rep, new KeyValuePair[] { new KeyValuePair(key, name) }, 0) > itemId);
	}

	/** searchItemByRepository finds a new item by an attribute condition. */
	@Test
	public void itemIsFoundByRepositorySearch() throws Exception {
		Repository rep = repository(name);
		long itemId = new ItemSSB().createItem(session, rep, new KeyValuePair[] { new KeyValuePair(key, name) });
		// The search must return exactly the one new item, since the time-stamped value is unique
		// to this run.
		assertArrayEquals(new long[] { itemId }, new ItemSSB().searchItemByRepository(session, rep,
				new SearchCondition[] { new SearchCondition(key, "=", name, null, null, null) }, true));
	}

	/**
	 * A keyword search finds a new item; delistItem sets its action status to 3; deleteItemsBySavedSet
	 * queues a delete job (type 7, removed again); deleteAllRepositoryData empties the repository.
	 */
	@Test
	public void itemsAreFoundDelistedAndDeleted() throws Exception {
		Repository rep = repository(name);
		ItemSSB ssb = new ItemSSB();
		long itemId = ssb.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(key, name) });
		assertArrayEquals(new long[] { itemId }, ssb.searchItemByKeyword(session, rep, null, name));

		ssb.delistItem(session, rep, itemId);
		// After delisting, the item's state must show action status code 3.
		assertEquals(3, ssb.getItemState(session, rep, itemId, false).getActionStatusCode());

		long jobId = ssb.deleteItemsBySavedSet(session, rep, null,
				new SearchCondition[] { new SearchCondition(key, "=", name, null, null, null) }, true, false);
		try {
			// The job is deleted in finally, so it is removed even if the type check fails.
			assertEquals("7", JobsFacade.getInstance().getJob(jobId, bs).getJobTypeCode());
		} finally {
			JobsFacade.getInstance().deleteJob(JobsFacade.getInstance().getJob(jobId, bs), bs);
		}

		// Removes every item of the repository, after which reading the item must throw.
		ssb.deleteAllRepositoryData(session, rep);
		try {
			// Any exception counts as success here; only a normal return fails the test.
			ssb.getItem(session, rep, itemId);
			fail("item " + itemId + " left");
		} catch (Exception expected) {
		}
	}
}
