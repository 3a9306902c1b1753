/*
 * Creates profiles, code set types, code sets and their details through ProfileFacade with the
 * system session, reads them back and removes them. The tests cover duplicate names and codes,
 * detail hierarchies and renames. newProfile and newCodeSet build objects as the REST utilities
 * do, with negative placeholder ids that the facade replaces. Each test removes its own objects,
 * ending with rollbackCodeSetsForDynAssoc to drop the code set type that newCodeSet made.
 */
package com.mitevan.epim.shared.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;

/**
 * ProfileFacade against the database of sharedConfig.properties (PostgreSQL "epim", made by
 * scripts/db-create.sh), called the way the REST utils call it. Test objects are named FACADE_...
 * with a time stamp so that parallel runs do not collide.
 */
public class ProfileFacadeTest {

	private static Bsession bs;
	private static final ProfileFacade pf = ProfileFacade.getInstance();

	@BeforeClass
	public static void login() throws Exception {
		bs = SecurityFacade.getInstance().login("system", "system", true, false);
	}

	private static String unique(String what) {
		return "FACADE_" + what + "_" + System.nanoTime();
	}

	/**
	 * As ProfileUtil.createProfile: a new profile carries a generated negative id (there from
	 * EpimRestUtil.generateUniqueId).
	 */
	private static Bprofile newProfile(String name) throws Exception {
		Bprofile profile = new Bprofile();
		profile.setName(name);
		profile.setFormatTypeCode("EPIM");
		// Masking clears the sign bit, so the placeholder lies between -1 and Long.MIN_VALUE. The
		// stored profile has a positive id, as the first test checks.
		profile.setProfileId(-1 - (System.nanoTime() & Long.MAX_VALUE));
		return pf.storeProfile(profile, bs);
	}

	/** As DtoCopyUtil gives them, a new detail carries a negative placeholder id: -1, -2, ... */
	private static BcodeSetDetail detail(String code, String parentCode, long seq) {
		BcodeSetDetail d = new BcodeSetDetail();
		// seq serves as the sequence number and, negated, as the placeholder id, so the details of
		// one code set get distinct ids -1, -2, ... as long as their seq values differ.
		d.setCodeSetDetailId(-seq);
		d.setCode(code);
		d.setParentCode(parentCode);
		// The description is the lower-cased code; the first test reads blue back for BLUE.
		d.setDescription(code.toLowerCase());
		d.setSequenceNum(seq);
		return d;
	}

	/**
	 * As CodeSetUtil.createCodeSet: a new code set of an existing type, with its details, stored
	 * through storeTaxonomySubSet with the maps keyed by detail code.
	 */
	private static BcodeSet newCodeSet(String name, BcodeSetDetail... details) throws Exception {
		BcodeSetType type = new BcodeSetType();
		// Every code set gets its own new type with a unique name, so the rollback at the end of
		// each test can drop that type without touching others.
		type.setName(unique("type"));
		type.setHierarchyInd(0L);
		type.setSequenceNum(1L);
		type = pf.storeCodeSetType(type, bs);

		BcodeSet cs = new BcodeSet();
		cs.setName(name);
		cs.setBcodeSetType(pf.getCodeSetType(type.getCodeSetTypeId(), bs));
		cs.setPathCode(2L);
		cs.setDelimiter(".");
		cs.setBcodeSetDetails(new HashSet<BcodeSetDetail>(Arrays.asList(details)));

		// storeTaxonomySubSet takes the details a second time, as maps keyed by detail code. Each
		// code maps to a list whose one element is an empty property-rule list, since no detail
		// here has properties.
		HashMap<String, BcodeSetDetail> detailCodeToDetailObjMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, ArrayList<ArrayList<?>>> detailCodeToDetailPropAndRuleInfoListMap = new HashMap<String, ArrayList<ArrayList<?>>>();
		for (BcodeSetDetail d : cs.getBcodeSetDetails()) {
			detailCodeToDetailObjMap.put(d.getCode(), d);
			ArrayList<ArrayList<?>> info = new ArrayList<ArrayList<?>>();
			info.add(new ArrayList<CustomPropertyRuleObject>());
			detailCodeToDetailPropAndRuleInfoListMap.put(d.getCode(), info);
		}
		// Levels and properties are read from the code set itself; this helper never sets them.
		return pf.storeTaxonomySubSet(cs, cs.getBcodeSetLevels(), cs.getBproperties(), new ArrayList<CustomPropertyRuleObject>(),
				new HashMap<String, ArrayList<BpropertyValue>>(), detailCodeToDetailObjMap, detailCodeToDetailPropAndRuleInfoListMap, bs);
	}

	@Test
	public void storesProfileAndCodeSetWithTwoDetailsAndReadsThemBack() throws Exception {
		String profileName = unique("profile");
		Bprofile stored = newProfile(profileName);
		// A positive id shows that the facade replaced the negative placeholder.
		assertTrue(stored.getProfileId() > 0);

		Bprofile profile = pf.getProfile(stored.getProfileId(), bs);
		assertNotNull(profile);
		assertEquals(profileName, profile.getName());
		assertEquals("EPIM", profile.getFormatTypeCode());
		// newProfile never sets a uuid, so its presence shows that the facade assigns one on
		// store.
		assertNotNull(profile.getUuid());

		String codeSetName = unique("codeset");
		BcodeSet storedSet = newCodeSet(codeSetName, detail("RED", null, 1), detail("BLUE", null, 2));
		assertTrue(storedSet.getCodeSetId() > 0);

		BcodeSet codeSet = pf.getCodeSet(storedSet.getCodeSetId(), bs);
		assertEquals(codeSetName, codeSet.getName());
		assertEquals(2, codeSet.getBcodeSetDetails().size());
		assertEquals(codeSetName, pf.getCodeSet(codeSetName, bs).getName());

		OrderedHashMap<String, BcodeSetDetail> map = pf.getCodeSetDetailMap(storedSet.getCodeSetId(), false, bs);
		// The keys come back RED then BLUE, matching sequence numbers 1 and 2, although the
		// details were stored from an unordered HashSet.
		assertEquals(Arrays.asList("RED", "BLUE"), map.getKeyList());
		assertEquals("blue", map.get("BLUE").getDescription());
		// detail() never sets isActiveInd, so this reads the value given on store.
		assertEquals(Long.valueOf(1), map.get("RED").getIsActiveInd());

		pf.deleteCodeSet(storedSet.getCodeSetId(), bs);
		assertNull(pf.getCodeSet(storedSet.getCodeSetId(), bs));
		pf.deleteProfile(stored.getProfileId(), bs);
		assertNull(pf.getProfile(stored.getProfileId(), bs));
		// Removes the type newCodeSet created, now that its only code set is gone.
		pf.rollbackCodeSetsForDynAssoc(codeSet.getBcodeSetType(), bs);
	}

	@Test
	public void secondProfileWithTheSameNameIsRefused() throws Exception {
		String name = unique("profile");
		Bprofile first = newProfile(name);
		try {
			newProfile(name);
			fail("a second profile with the same name was stored");
		} catch (CatalogException e) {
			assertEquals("profile.facade.error.storeProfile.duplicate", e.getMsgCode());
		} finally {
			pf.deleteProfile(first.getProfileId(), bs);
		}
		// Checked after the deletion: a deleted profile has no dependencies left.
		assertEquals(0, pf.getProfileDependencyList(first.getProfileId(), bs).size());
	}

	@Test
	public void deletingADetailDeletesItsChildrenAndParentsAreListedTopFirst() throws Exception {
		BcodeSet cs = newCodeSet(unique("hierarchy"), detail("A", null, 1), detail("A.B", "A", 2), detail("A.B.C", "A.B", 3),
				detail("D", null, 4));
		Long csId = cs.getCodeSetId();

		// The ancestors of A.B.C come back from the top down, A before A.B.
		List<BcodeSetDetail> parents = pf.getCodeSetDetailParentList(csId, "A.B.C", bs);
		assertEquals(2, parents.size());
		assertEquals("A", parents.get(0).getCode());
		assertEquals("A.B", parents.get(1).getCode());
		// Only direct children count: A has the child A.B, while A.B.C hangs below A.B, so the
		// count is 1, not 2.
		assertEquals(1, pf.getCodeSetDetailChildCount(csId, "A", bs));

		// Deleting A.B with the last argument true also takes A.B.C, leaving the two top-level
		// details.
		pf.deleteCodeSetDetail(pf.getCodeSetDetail(csId, "A.B", bs), null, bs, true);
		assertEquals(Arrays.asList("A", "D"), pf.getCodeSetDetailMap(csId, false, bs).getKeyList());

		// The rollback of a failed import drops the unused code sets of the type, then the type.
		BcodeSetType type = cs.getBcodeSetType();
		// An empty list back, with the code set and its type gone, shows that nothing of the type
		// was still in use.
		assertEquals(0, pf.rollbackCodeSetsForDynAssoc(type, bs).size());
		assertNull(pf.getCodeSet(csId, bs));
		assertNull(pf.getCodeSetType(type.getCodeSetTypeId(), bs));
	}
	@Test
	public void renamedDetailReplacesItsOldCodeAndADuplicateCodeIsRefused() throws Exception {
		BcodeSet cs = newCodeSet(unique("codeset"), detail("RED", null, 1), detail("BLUE", null, 2));
		Long csId = cs.getCodeSetId();
		assertEquals(Arrays.asList("RED", "BLUE"), pf.getCodeSetDetailMap(csId, false, bs).getKeyList());

		// As CodeSetUtil.updateCodeSetDetail, without clearing the cache.
		BcodeSetDetail red = pf.getCodeSetDetail(csId, "RED", bs);
		// The code changes on the loaded detail, so its id stays and the entry under RED is
		// replaced rather than copied.
		red.setCode("ROSE");
		pf.storeCodeSetDetail(red, null, null, bs, false);
		OrderedHashMap<String, BcodeSetDetail> map = pf.getCodeSetDetailMap(csId, false, bs);
		assertTrue(map.containsKey("ROSE"));
		assertTrue(!map.containsKey("RED"));
		assertEquals(red.getCodeSetDetailId(), pf.getCodeSetDetailMap(csId, true, bs).get("ROSE").getCodeSetDetailId());

		// As CodeSetUtil.createCodeSetDetail: a new detail with a temporary negative id.
		BcodeSetDetail blue = detail("BLUE", null, 3);
		blue.setBcodeSet(pf.getCodeSet(csId, bs));
		try {
			// seq 3 gives the unused placeholder -3, so the refusal can only come from the code
			// BLUE already in the code set.
			pf.storeCodeSetDetail(blue, null, null, bs, true);
			fail("a second detail with code BLUE was stored");
		} catch (CatalogException e) {
			assertEquals("profile.facade.error.storeCodeSetDetail.duplicate", e.getMsgCode());
		}
		// The count is still two, ROSE and BLUE, so the refused detail left nothing behind.
		assertEquals(2, pf.getCodeSetDetailList(csId, bs).size());
		pf.rollbackCodeSetsForDynAssoc(cs.getBcodeSetType(), bs);
	}
}
