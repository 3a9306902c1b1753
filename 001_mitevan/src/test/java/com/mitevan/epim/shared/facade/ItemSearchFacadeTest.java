/*
 * Integration tests of item search, paging, update, create, promote, history, copy and resource
 * release, run against the live database through the facades. storeRepositoryAndItems builds one
 * fixture before any test runs: a profile with a tab, a group and one VARCHAR attribute (SKU), a
 * trading partner, a repository that maps SKU as searchable, and two items with the SKU values
 * name_A and name_B. The static fields hold that fixture, and every test reads them. Tests that
 * add items or server properties remove them again, because copyOfItemWithoutAutoSequenceFails
 * expects the repository to hold exactly the two fixture items. removeData deletes the fixture in
 * reverse order of its dependencies.
 */
package com.mitevan.epim.shared.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.dbcp2.BasicDataSource;
import org.hibernate.stat.Statistics;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttributeRollbackObject;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.shared.validation.ItemSearchCondition;
import com.mitevan.epim.webservice.SearchCondition;

/**
 * Item search against the database of sharedConfig.properties (PostgreSQL "epim", made by
 * scripts/db-create.sh): a repository with one attribute and two items is stored through the
 * facades, then searched by the attribute value the way the SOAP searchItem and
 * searchItemByRepository do; an item is promoted into a production partner repository.
 * Test objects are named SEARCH_... and removed afterwards.
 */
public class ItemSearchFacadeTest {

	/**
	 * System-user session from SecurityFacade; every facade call and every helper in this class
	 * passes it.
	 */
	private static Bsession bs;
	/**
	 * "SEARCH_" plus System.nanoTime(). It names the profile, tab, group, attribute, partner and
	 * repository, and prefixes every SKU value, so one run's rows are unique and can be found and
	 * deleted by this name.
	 */
	private static String name;
	/**
	 * The stored profile. It is reassigned from storeProfile's result, so its id is the stored
	 * one.
	 */
	private static Bprofile profile;
	/**
	 * Owning trading partner of every repository the tests store; it is deleted after the
	 * repository in removeData.
	 */
	private static BtradingPartner owner;
	/**
	 * The fixture repository holding the two items; getItemIdList also finds it by its name, which
	 * equals name.
	 */
	private static BmasterRepository bmr;
	/**
	 * "F_" followed by the SKU format attribute's id. It keys the attribute in item maps, in
	 * SearchConditions and in history lookups, and storeItem needs it set first.
	 */
	private static String key;
	/**
	 * Item id of the name_A item; search, promote, history and copy tests check their results
	 * against it.
	 */
	private static long firstId;
	/**
	 * The SKU format attribute after it has been stored; storeRepository maps it into each
	 * repository it creates.
	 */
	private static BformatAttr skuAttr;

	/**
	 * Runs once before any test. Its order matters: the tab needs the profile id, the group needs
	 * the tab, the attribute needs the group, the repository needs the partner, profile and
	 * attribute, and the items need the repository and key.
	 */
	@BeforeClass
	public static void storeRepositoryAndItems() throws Exception {
		// login("system", "system", true, false) gives the Bsession that the whole class shares.
		bs = SecurityFacade.getInstance().login("system", "system", true, false);
		name = "SEARCH_" + System.nanoTime();
		profile = new Bprofile();
		profile.setName(name);
		profile.setFormatTypeCode("EPIM");
		// Masking with Long.MAX_VALUE clears the sign bit, so the subtraction gives a value from
		// -1 down to Long.MIN_VALUE that never overflows. For example, nanoTime 1000 gives -1001,
		// and a masked value of Long.MAX_VALUE gives exactly Long.MIN_VALUE.
		profile.setProfileId(-1 - (System.nanoTime() & Long.MAX_VALUE));
		// Keeps the returned profile, so later getProfileId calls see the id the store produced.
		profile = ProfileFacade.getInstance().storeProfile(profile, bs);
		BattrTab tab = new BattrTab();
		tab.setName(name);
		tab.setProfileId(profile.getProfileId());
		// The returned tab replaces the local one, so the group refers to the stored tab.
		tab = ProfileFacade.getInstance().storeAttrTab(tab, bs, false);
		BattrGroup group = new BattrGroup();
		group.setName(name);
		group.setProfileId(profile.getProfileId());
		group.setBattrTab(tab);
		// The returned group is the one the format attribute is attached to.
		group = ProfileFacade.getInstance().storeAttrGroup(group, bs, false);
		Battr attr = new Battr();
		attr.setAttrId(-1L);
		attr.setName(name);
		attr.setDataType("VARCHAR");
		attr.setAttributeSize(40L);
		BformatAttr fa = new BformatAttr();
		fa.setBattr(attr);
		fa.setName("SKU");
		fa.setDataType("VARCHAR");
		fa.setAttributeSize(40L);
		fa.setPkeySeqNum(1L);
		// a static attribute, as the REST and import paths make them: a stored item's update lists it
		fa.setStaticInd(1L);
		fa.setBattrGroup(group);
		// The empty HashMap is passed as the call's map argument. After this call, fa is read for
		// its format attribute id, so the store must have set that id on fa.
		ProfileFacade.getInstance().storeNewOrUpdateProfileFormatAttr(profile, fa, new HashMap<String, String>(), bs);
		skuAttr = fa;
		// Reloads FmtAttrManager's map from format attribute id to format attribute, so the new
		// SKU attribute is in it before the repository mapping and the items refer to it.
		FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
		owner = new BtradingPartner();
		owner.setName(name);
		// The stored partner replaces the local object; storeRepository and removeData use its id.
		owner = TradingPartnerFacade.getInstance().storeTradingPartner(owner, bs);
		bmr = storeRepository(name);
		// key depends on the id that was set during the earlier store, and storeItem reads key, so
		// this assignment must come before either storeItem call.
		key = "F_" + fa.getFormatAttrId();
		firstId = storeItem(name + "_A");
		// The second item's id is not kept; tests reach it only through searches, as the one id
		// that is not firstId.
		storeItem(name + "_B");
	}

	/** A repository of the profile with the SKU attribute. */
	private static BmasterRepository storeRepository(String repoName) throws Exception {
		// Builds a repository of the shared profile and owner with history tracking and auto GTIN
		// set to 0. promoteItemsCopiesTheItemIntoThePartner calls it a second time to make its
		// production partner.
		BmasterRepository repo = new BmasterRepository();
		repo.setBtradingPartnerByOwnerTradingPartnerId(owner);
		repo.setName(repoName);
		repo.setBprofile(profile);
		repo.setTabName(repoName);
		repo.setAutoGtinInd(0L);
		repo.setTrackItemHistoryInd(0L);
		BrepositoryFmtAttrMapping mapping = new BrepositoryFmtAttrMapping();
		mapping.setBformatAttr(skuAttr);
		// searchable: the snapshot table (B_SNAPSHOT_<id>) that getItemIdByCondition reads has its column
		mapping.setSearchableInd(1L);
		// The one mapping holds only the SKU attribute, so each repository made here has that
		// single attribute.
		List<BrepositoryFmtAttrMapping> mappings = new ArrayList<BrepositoryFmtAttrMapping>();
		mappings.add(mapping);
		// The stored repository comes back with its id, which the cache eviction and the callers
		// use.
		repo = RepositoryFacade.getInstance().storeMasterRepository(repo, mappings, bs);
		// Drops any cached MasterRepositoryObject under the new id, so the next lookup of this id
		// does not use an object cached before its mapping was stored.
		DataCache.removeMasterRepositoryObject(repo.getMasterRepositoryId());
		return repo;
	}

	/** As ItemSSB.createItem. */
	private static long storeItem(String sku) throws Exception {
		// Builds the bare row with the state fields of a new item, then wraps it in a
		// CustomRepositoryItem that carries the attribute values.
		BmasterRepositoryItem bmri = new BmasterRepositoryItem();
		bmri.setRepositoryId(bmr.getMasterRepositoryId());
		bmri.setSyncAction(0L);
		bmri.setRecordState(1L);
		bmri.setProductionState(0L);
		bmri.setWorkflowState(0L);
		CustomRepositoryItem item = new CustomRepositoryItem(bmri);
		item.setProfileId(profile.getProfileId());
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		// One entry: the SKU value under key. The CustomFormatAttrValue repeats the key as its own
		// attribute name.
		itemMap.put(key, new CustomFormatAttrValue(key, sku));
		item.setItemMap(itemMap);
		// Returns the stored item's id as a primitive long. Needs bmr, profile and key to be set,
		// so it can only run after the fixture is built.
		return RepositoryItemFacade.getInstance().storeItem(item, false, false, null, null, false, bs, false).getItemId().longValue();
	}

	/**
	 * An equality condition on SKU, as the SOAP search operations receive it.
	 */
	private static SearchCondition[] skuIs(String value) {
		return sku("=", value);
	}

	/**
	 * A one-element SearchCondition array on the SKU attribute. The value may be null for an
	 * operator such as "IS NOT NULL".
	 */
	private static SearchCondition[] sku(String operator, String value) {
		SearchCondition cond = new SearchCondition();
		cond.setAttributeName(key);
		cond.setOperator(operator);
		cond.setValue(value);
		return new SearchCondition[] { cond };
	}

	/**
	 * Each null check skips an object whose creation never happened, so a setup that fails partway
	 * can still clean up. The repository goes first, because it refers to both the partner and the
	 * profile.
	 */
	@AfterClass
	public static void removeData() throws Exception {
		if (bmr != null) {
			RepositoryFacade.getInstance().deleteMasterRepository(bmr.getMasterRepositoryId(), bs);
		}
		if (owner != null) {
			TradingPartnerFacade.getInstance().deleteTradingPartner(owner.getTradingPartnerId(), bs);
		}
		if (profile != null) {
			ProfileFacade.getInstance().deleteProfile(profile.getProfileId(), bs);
		}
		// no facade removes the attribute itself
		Connection conn = DataAccessManager.getPooledDBConnection();
		try {
			PreparedStatement st = conn.prepareStatement("delete from b_attr where name = ?");
			st.setString(1, name);
			st.executeUpdate();
			st.close();
			// Commits only when the pool hands out connections with auto-commit off; otherwise the
			// delete is already committed.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} finally {
			// Closing in finally returns the connection to the pool even if the delete throws.
			conn.close();
		}
	}

	/** An attribute stored under a new config without a name is stored under it, the config under a temporary name. */
	@Test
	public void attributeOfNewUnnamedTextSearchConfigIsStoredUnderIt() throws Exception {
		// The config gets a profile but no name; storeTextSearchConfigAttr must create the config
		// under a temporary name.
		BtextSearchConfig config = new BtextSearchConfig();
		config.setBprofile(profile);
		BtextSearchConfigAttr attr = new BtextSearchConfigAttr();
		attr.setBtextSearchConfig(config);
		// The unique run name in default_value is how the query below finds this attribute and its
		// config.
		attr.setDefaultValue(name);
		TextSearchFacade.getInstance().storeTextSearchConfigAttr(attr, bs);
		Connection conn = DataAccessManager.getPooledDBConnection();
		try {
			PreparedStatement st = conn.prepareStatement("select c.name from b_text_search_config_attr a join b_text_search_config c"
					+ " on c.text_search_config_id = a.text_search_config_id where a.default_value = ?");
			st.setString(1, name);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			// The config's name must start with "TSC_TEMP_".
			assertTrue(rs.getString(1).startsWith("TSC_TEMP_"));
		} finally {
			// The config rows are deleted first, because their subquery finds them through the
			// attribute rows that the next statement removes.
			PreparedStatement st = conn.prepareStatement("delete from b_text_search_config where text_search_config_id in"
					+ " (select text_search_config_id from b_text_search_config_attr where default_value = ?)");
			st.setString(1, name);
			st.executeUpdate();
			st = conn.prepareStatement("delete from b_text_search_config_attr where default_value = ?");
			st.setString(1, name);
			st.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			conn.close();
		}
	}

	/** As the SOAP searchItem: getItemList with the conditions turned into a text-search config. */
	@Test
	public void getItemListFindsItemByAttributeValue() throws Exception {
		// Reads the repository object that EPIMUtility needs to turn SearchConditions into a
		// BtextSearchConfig.
		MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(bmr.getMasterRepositoryId(), bs);
		BtextSearchConfig textSearch = EPIMUtility.convertSearchConditionsToTextSearchConfig(skuIs(name + "_A"), true, mro, bs);
		// Only name_A matches, so the list must hold exactly one item, whose id is firstId.
		CustomRepositoryItemList found = RepositoryDataFacade.getInstance().getItemList(mro, null, null, textSearch,
				false, null, null, true, 1, 10, bs);
		assertEquals(1, found.getItems().size());
		assertEquals(firstId, ((CustomRepositoryItem) found.getItems().get(0)).getItemId().longValue());
	}

	/** As the SOAP searchItemByRepository. */
	@Test
	public void getItemIdListFindsItemByAttributeValue() throws Exception {
		// The repository is looked up by name, which is the run's unique name given in
		// storeRepository; the condition must match only firstId.
		ArrayList<Long> ids = EpimCustomHelper.getItemIdList(name, null, skuIs(name + "_A"), true, bs);
		assertEquals(1, ids.size());
		assertEquals(firstId, ids.get(0).longValue());
	}

	/** Rows after the first page come from the paged id query; pages 1 and 2 together hold both items. */
	@Test
	public void secondPageOfIdsHoldsTheOtherItem() throws Exception {
		MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(bmr.getMasterRepositoryId(), bs);
		RepositoryDataFacade rdf = RepositoryDataFacade.getInstance();
		// "IS NOT NULL" with a null value matches both fixture items.
		BtextSearchConfig textSearch = EPIMUtility.convertSearchConditionsToTextSearchConfig(sku("IS NOT NULL", null), true, mro, bs);
		// The WHERE clause built from the config is passed straight to getItemIdList, so both
		// pages run the same filter.
		String where = rdf.getWhereClauseForTextSearch(profile.getProfileId(), 0, bmr.getMasterRepositoryId(), textSearch, null);
		// With two matches, the call with 1, 1 must report 2 total rows and return one id.
		CustomRepositoryItemList first = rdf.getItemIdList(mro, null, null, null, null, null, where, 1, 1, bs);
		// The call with 2, 3 must return the one remaining id, which differs from the id on the
		// first page.
		CustomRepositoryItemList second = rdf.getItemIdList(mro, null, null, null, null, null, where, 2, 3, bs);
		assertEquals(2, first.getTotalRows().intValue());
		assertEquals(1, first.getItemsIdList().size());
		assertEquals(1, second.getItemsIdList().size());
		assertNotEquals(first.getItemsIdList().get(0), second.getItemsIdList().get(0));
	}

	/** As the SOAP getRelationMetaDataList: every pooled connection it takes is given back. */
	@Test
	public void relationMetaDataListGivesItsConnectionsBack() throws Exception {
		// Casts to DBCP's BasicDataSource to read how many pooled connections are checked out,
		// before and after the call.
		BasicDataSource ds = (BasicDataSource) DataAccessManager.getDataSource();
		int active = ds.getNumActive();
		RepositoryFacade.getInstance().getRelationMetaDataList(bs, name, name);
		// An equal count means every connection the call borrowed went back to the pool.
		assertEquals(active, ds.getNumActive());
	}

	/** As the SOAP getViewMetaData: the data-layer session opened for the columns (here of a view id no view has) is closed. */
	@Test
	public void viewColumnsCloseTheirSession() throws Exception {
		// Turns on Hibernate statistics, so the open and close counters of the session factory are
		// kept from here on.
		Statistics stats = DataAccessManager.getFactory().getStatistics();
		stats.setStatisticsEnabled(true);
		// Open minus closed sessions before the call; the call must leave this difference
		// unchanged.
		long open = stats.getSessionOpenCount() - stats.getSessionCloseCount();
		// -1L is a view id that no view has, so the column list must be empty.
		assertTrue(RepositoryFacade.getInstance().getViewColumns(-1L, bs).isEmpty());
		assertEquals(open, stats.getSessionOpenCount() - stats.getSessionCloseCount());
	}

	/** A repository that includes the key-value snapshot table gets the key-value view over it. */
	@Test
	public void keyValueSnapshotTableGetsItsView() throws Exception {
		// The pooled connection is handed to createSnapshotKVTable and closed in finally.
		Connection conn = DataAccessManager.getPooledDBConnection();
		// Changes the shared fixture in memory; finally resets the flag to null so later tests see
		// the repository as before.
		bmr.setIncludeSnapshotKvInd(1L);
		try {
			RepositoryFacade.getInstance().createSnapshotKVTable(bmr, bs, conn);
			// The view must be named the repository name plus "_KV", and exactly one such view
			// must exist in pg_views.
			assertEquals(1, JobTestData.number("select count(*) from pg_views where viewname = ?", name + "_KV"));
		} finally {
			bmr.setIncludeSnapshotKvInd(null);
			conn.close();
		}
	}
	// Item search conditions of custom rule classes
	/** A rule in the form of the custom validation classes: a value no other item of the repository has. */
	static class UniqueValueRule extends BaseCustomValidationAction {
		/**
		 * Returns an empty list, so the rule reads no properties and validate ignores
		 * propertyHash, which the test passes as null.
		 */
		public Collection<String> getPropertyKeyList() {
			return Collections.emptyList();
		}

		@Override
		public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
			// One case-insensitive equality condition on attrName. The attribute name is given as
			// its display name, such as "SKU", not its F_ key.
			ItemSearchCondition cond = new ItemSearchCondition();
			cond.setAttributeName(attrName);
			cond.setOperator("=");
			cond.setValue(attrValue);
			cond.setCaseInsensitiveSearch(true);
			// Any id other than the checked item's own id is a duplicate. The item's own match is
			// skipped, so re-validating an unchanged value passes.
			for (Long id : itemData.getItemIdByCondition(Collections.singletonList(cond), true)) {
				if (!id.equals(((CustomRepositoryItem) itemData).getItemId())) {
					// The message starts with the value as it was passed in, so a lowercased value
					// shows lowercased.
					errMsg.append(attrValue + " is the value of item " + id);
					return false;
				}
			}
			return true;
		}
	}

	@Test
	public void ruleClassFindsItemByItsSearchCondition() throws Exception {
		// Loads the item with its repository's master detail, which validate's search runs
		// against.
		MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(bmr.getMasterRepositoryId(), bs);
		CustomRepositoryItem first = RepositoryDataFacade.getInstance().getItem(firstId, mdo, bs);
		// The item's search needs a session, the master detail and the format attribute map, so
		// all three are set on it before validate.
		first.setCurSession(bs);
		first.setMasterDetailObject(mdo);
		first.setFormatAttrHash(mdo.getFormatAttrMap());
		StringBuffer err = new StringBuffer();
		// name_A matches only first itself, so the rule passes and err stays empty.
		assertTrue(new UniqueValueRule().validate("SKU", name + "_A", first, null, err));
		// the other item's value, in other case
		assertFalse(new UniqueValueRule().validate("SKU", (name + "_B").toLowerCase(), first, null, err));
		// The buffer is still empty from the passing call, so the message must begin with the
		// lowercased name_B value.
		assertTrue(err.toString(), err.toString().startsWith((name + "_B").toLowerCase() + " is the value of item "));
	}

	@Test
	public void nonMasterItemGivesNoOtherItem() throws Exception {
		// An item built with false, given an id but no repository data, must return null when
		// asked for another item.
		CustomRepositoryItem item = new CustomRepositoryItem(false);
		item.setItemId(firstId);
		assertNull(item.getItemById(firstId + 1));
	}

	/** An item taken out of the table is stored again under its own id. */
	@Test
	public void recreateItemStoresTheItemAgainUnderItsId() throws Exception {
		// A separate item, so deleting its row does not touch the fixture items.
		long id = storeItem(name + "_R");
		ArrayList<SearchCriteria> criteria = new ArrayList<SearchCriteria>();
		criteria.add(new SearchCriteria("itemId", id));
		// Reads the stored BmasterRepositoryItem by its itemId criterion.
		BmasterRepositoryItem item = BmasterRepositoryItem.getItem(bs, criteria, true);
		// The row is deleted and recreated on the same connection from JobTestData.db();
		// try-with-resources closes the statement and then the connection.
		try (Connection c = JobTestData.db(); PreparedStatement st = c.prepareStatement("delete from b_master_repository_item where item_id = ?")) {
			st.setLong(1, id);
			st.executeUpdate();
			item.recreateItem(c, bs);
		}
		// Exactly one row must exist again, with the same id and the fixture repository.
		assertEquals(1, JobTestData.number("select count(*) from b_master_repository_item where item_id = ? and repository_id = ?",
				id, bmr.getMasterRepositoryId()));
		// Removes the item through the facade, so the fixture goes back to two items.
		RepositoryItemFacade.getInstance().deleteItemList(new ArrayList<Long>(Collections.singletonList(id)), bs);
	}

	/** As EpimCustomHelper.updateItem: the state fields sent with an attribute are stored with it. */
	@Test
	public void updateItemStoresTheStateSentWithAttributes() throws Exception {
		long id = storeItem(name + "_U");
		try {
			MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(bmr.getMasterRepositoryId(), bs);
			// The data is keyed by the attribute's display name "SKU" and by the state column
			// names.
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("SKU", name + "_V");
			data.put("RECORD_STATE", "2");
			data.put("STATE_UPDATE_MSG", name);
			// updateItem must report success, and the row must then hold record_state 2 and the
			// run name as its state message.
			assertTrue(EpimCustomHelper.updateItem(mro, id, data, bs, null, null));
			assertEquals(1, JobTestData.number("select count(*) from b_master_repository_item where item_id = ? and record_state = 2"
					+ " and state_update_msg = ?", id, name));
		} finally {
			// In finally, so a failed assertion still leaves only the two fixture items.
			RepositoryItemFacade.getInstance().deleteItemList(new ArrayList<Long>(Collections.singletonList(id)), bs);
		}
	}

	/** As EpimCustomHelper.createItem: the new item's id is given back, and the state message sent with it is stored. */
	@Test
	public void createItemGivesTheNewItemWithItsStateMessage() throws Exception {
		MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(bmr.getMasterRepositoryId(), bs);
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("SKU", name + "_C");
		data.put("STATE_UPDATE_MSG", name);
		// createItem returns the new id; the search by its SKU must find exactly that one id.
		long id = EpimCustomHelper.createItem(mro, data, bs, null, null);
		ArrayList<Long> ids = EpimCustomHelper.getItemIdList(name, null, skuIs(name + "_C"), true, bs);
		try {
			assertEquals(Collections.singletonList(id), ids);
			assertEquals(1, JobTestData.number("select count(*) from b_master_repository_item where item_id = ? and state_update_msg = ?", id, name));
		} finally {
			// Deletes the ids the search found; when the search found the item, this is the
			// created one.
			RepositoryItemFacade.getInstance().deleteItemList(ids, bs);
		}
	}

	/**
	 * Runs one parameterized update with every value bound as a string, then has
	 * EnvironmentManager initialize the server configuration properties again, so code that reads
	 * them sees the change.
	 */
	private static void sql(String sql, String... values) throws Exception {
		try (Connection c = JobTestData.db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
			st.executeUpdate();
		}
		EnvironmentManager.getInstance().initServerConfigProperties();
	}

	/** Promote of an item into the repository's production partner: the partner gets the item. */
	@Test
	public void promoteItemsCopiesTheItemIntoThePartner() throws Exception {
		// The production partner is a second repository of the same profile and owner, named
		// name_P.
		BmasterRepository prod = storeRepository(name + "_P");
		MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(bmr.getMasterRepositoryId(), bs);
		// the promote setting "search" of this staging repository, promoting items whatever their errors (validation type 0)
		sql("insert into b_server_property (property_key, property_value, property_type) values (?, ?, 'SharedConfiguration'),"
				+ " (?, '0', 'SharedConfiguration')", "repo.promote.config.search.srcRepo.name", name, "repo.promote.config.search.default.validation.option");
		try {
			// Sets the partner only on the cached master detail's repository object; finally
			// resets it and evicts the cached object.
			mdo.getMasterRepository().setStagingProdPartnerRepoId(prod.getMasterRepositoryId());
			RepositoryItemFacade.getInstance().promoteItems(mdo, "search", String.valueOf(firstId), bs);
			// The partner must hold exactly one row whose staging_item_id is firstId.
			assertEquals(1, JobTestData.number("select count(*) from b_master_repository_item where repository_id = ? and staging_item_id = ?",
					prod.getMasterRepositoryId(), firstId));
		} finally {
			// Deletes both "search" config properties, with '_' and '%' as LIKE wildcards, and
			// re-initializes the server properties through sql.
			sql("delete from b_server_property where property_key like 'repo.promote.config.search.%'");
			mdo.getMasterRepository().setStagingProdPartnerRepoId(null);
			DataCache.removeMasterRepositoryObject(bmr.getMasterRepositoryId());
			// The partner's items are deleted before the partner repository.
			RepositoryItemFacade.getInstance().deleteMasterRepositoryItems(prod.getMasterRepositoryId(), bs);
			RepositoryFacade.getInstance().deleteMasterRepository(prod.getMasterRepositoryId(), bs);
		}
	}

	/** the open connections (backends) of the database */
	private static long backends() throws Exception {
		return JobTestData.number("select count(*) from pg_stat_activity where datname = current_database()");
	}

	/** A history record written before the attribute had a value gives that attribute's empty value. */
	@Test
	public void historyRecordWithoutTheAttributeGivesItsEmptyValue() throws Exception {
		// An attr_data of an empty Item element holds no SKU value. The "returning" clause lets
		// JobTestData.number run the insert.
		JobTestData.number("insert into b_repository_item_history (master_repository_id, item_id, attr_data, modification_datetime, user_login)"
				+ " values (?, ?, '<Item></Item>', now(), 'system') returning repository_item_history_id", bmr.getMasterRepositoryId(), firstId);
		try {
			List<AttributeRollbackObject> list = RepositoryItemFacade.getInstance().getRepositoryItemAttributeHistoryList(
					bmr.getMasterRepositoryId(), 0, firstId, key, name + "_A", null, null, null, bs);
			// The one history record must give "" for SKU, not null.
			assertEquals(1, list.size());
			assertEquals("", list.get(0).getValue());
		} finally {
			// Also deletes any other history rows of firstId; "returning" again lets number run
			// the statement.
			JobTestData.number("delete from b_repository_item_history where item_id = ? returning item_id", firstId);
		}
	}

	/** An update-by-API job on items gives the connection it opens back. */
	@Test
	public void updateByApiGivesItsConnectionBack() throws Exception {
		// A separate item, deleted in finally with its id list.
		long id = storeItem(name + "_U");
		ArrayList<Long> ids = new ArrayList<Long>(Collections.singletonList(id));
		HashMap<String, String> changed = new HashMap<String, String>();
		changed.put(key, name + "_U1");
		PrintWriter log = new PrintWriter(new StringWriter());
		RepositoryItemFacade rif = RepositoryItemFacade.getInstance();
		try {
			// The backend count is taken only after a first call, so only the second and third
			// calls are measured; they must leave no more backends than they found.
			rif.updateAllItems(ids, true, EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API, changed, bmr.getMasterRepositoryId(), false, log, bs, 0L, 0L);
			long before = backends();
			rif.updateAllItems(ids, true, EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API, changed, bmr.getMasterRepositoryId(), false, log, bs, 0L, 0L);
			rif.updateAllItems(ids, true, EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API, changed, bmr.getMasterRepositoryId(), false, log, bs, 0L, 0L);
			long after = backends();
			assertTrue(before + " -> " + after, after <= before);
			// The item's attr_data must contain the new value; the LIKE pattern wraps it in '%'.
			assertEquals(1, JobTestData.number("select count(*) from b_master_repository_item where item_id = ? and attr_data like ?", id, "%" + name + "_U1%"));
		} finally {
			rif.deleteItemList(ids, bs);
		}
	}

	/** The limited update of import jobs in basic mode gives the connection it opens back. */
	@Test
	public void limitedUpdateGivesItsConnectionBack() throws Exception {
		long id = storeItem(name + "_L");
		MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(bmr.getMasterRepositoryId(), bs);
		RepositoryItemFacade rif = RepositoryItemFacade.getInstance();
		try {
			CustomRepositoryItem item = RepositoryDataFacade.getInstance().getItem(id, mdo, bs);
			// The first call runs before the count; the second writes the same values, and the
			// third writes a changed SKU.
			rif.updateItemLimited(item, bs);
			long before = backends();
			rif.updateItemLimited(item, bs);
			item.getItemMap().put(key, new CustomFormatAttrValue(key, name + "_L1"));
			rif.updateItemLimited(item, bs);
			long after = backends();
			// The third call must have stored name_L1 without leaving extra backends.
			assertTrue(before + " -> " + after, after <= before);
			assertEquals(1, JobTestData.number("select count(*) from b_master_repository_item where item_id = ? and attr_data like ?", id, "%" + name + "_L1%"));
		} finally {
			rif.deleteItemList(new ArrayList<Long>(Collections.singletonList(id)), bs);
		}
	}

	/** An item of a repository without an auto-generated key cannot be copied: the copy says so instead of giving a blank item. */
	@Test
	public void copyOfItemWithoutAutoSequenceFails() throws Exception {
		MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(bmr.getMasterRepositoryId(), bs);
		CustomRepositoryItem item = RepositoryDataFacade.getInstance().getItem(firstId, mdo, bs);
		try {
			// The copy must throw a CatalogException; fail runs only if it returns.
			RepositoryItemFacade.getInstance().copyItemAndLinkedItems(item, new ArrayList<HashMap<String, Object>>(), "SKU", "copy",
					new HashMap<String, String>(), "copy", bs);
			fail("copied");
		} catch (CatalogException e) {
			// the repository has no auto-generated sequence
		}
		// Still exactly the two fixture items, so the failed copy added no row. This also needs
		// every other test to have removed its own items.
		assertEquals(2, JobTestData.number("select count(*) from b_master_repository_item where repository_id = ?", bmr.getMasterRepositoryId()));
	}
}
