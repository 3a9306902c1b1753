/*
 * Runs MigrationEngine out and in for one code set type, with zip, .msf and log files named after
 * a per-test stamp. The first test exports the type, deletes it, imports it back, then imports
 * over a changed copy twice: without the conflict flag the stored values stay, and with it they
 * are replaced in the same row. The second test exports an empty list and checks that asking the
 * import for an object the zip lacks gives a result of 1. Both tests use the one facade session
 * that login sets before them.
 */
package com.mitevan.epim.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bsession;

/**
 * MigrationEngine as JobsFacade runs it, against the database of sharedConfig.properties and the
 * migration folder of epim.migration.path: a code set type goes out to a zip file and comes back
 * in after it was deleted; a stored object is kept unless overwriting is asked for.
 */
public class MigrationEngineTest {

	private static Bsession bs;
	private static final ProfileFacade pf = ProfileFacade.getInstance();

	@BeforeClass
	public static void login() throws Exception {
		bs = SecurityFacade.getInstance().login("system", "system", true, false);
	}

	/**
	 * Stores a type with hierarchy indicator 0 and sequence 1 and returns the stored copy, which
	 * carries the generated id.
	 */
	private static BcodeSetType storeType(String name, String description) throws Exception {
		BcodeSetType type = new BcodeSetType();
		type.setName(name);
		type.setDescription(description);
		type.setHierarchyInd(0L);
		type.setSequenceNum(1L);
		return pf.storeCodeSetType(type, bs);
	}

	@Test
	public void codeSetTypeGoesOutAndComesBackIn() throws Exception {
		String stamp = "FACADE_mig_" + System.nanoTime();
		BcodeSetType type = storeType(stamp, "original");

		BmigrationObj obj = new BmigrationObj();
		obj.setObjectType("BcodeSetType");
		obj.setObjectName(stamp);
		obj.setObjectId(type.getCodeSetTypeId());
		obj.setIncludeFlag(1L);
		ArrayList<BmigrationObj> objList = new ArrayList<BmigrationObj>();
		objList.add(obj);

		MigrationEngine engine = new MigrationEngine();
		// Each engine call gets a copy of objList, so whatever the engine does to its list cannot
		// affect later calls; 0 is the result expected on success.
		assertEquals(0, engine.migrateOut(bs, new ArrayList<>(objList), stamp + ".zip", stamp + ".msf", false, stamp + "_out.log", 0L));

		pf.rollbackCodeSetsForDynAssoc(type, bs);
		// The null lookup proves the type is gone, so the following import has to recreate it.
		assertNull(pf.getCodeSetType(stamp, bs));

		// Without an id the import has to match the object by type and name.
		obj.setObjectId(null);
		assertEquals(0, engine.migrateIn(bs, stamp + ".zip", stamp + ".msf", new ArrayList<>(objList), false, stamp + "_in.log", 0L));
		BcodeSetType back = pf.getCodeSetType(stamp, bs);
		assertNotNull(back);
		assertEquals("original", back.getDescription());

		// A stored object of the same name is kept, unless the object asks for overwriting.
		back.setDescription("changed");
		pf.storeCodeSetType(back, bs);
		assertEquals(0, engine.migrateIn(bs, stamp + ".zip", stamp + ".msf", new ArrayList<>(objList), false, stamp + "_in.log", 0L));
		// The conflict flag is not yet set, so the stored description "changed" survives the
		// import.
		assertEquals("changed", pf.getCodeSetType(stamp, bs).getDescription());
		obj.setConflictResFlag(1L);
		assertEquals(0, engine.migrateIn(bs, stamp + ".zip", stamp + ".msf", new ArrayList<>(objList), false, stamp + "_in.log", 0L));
		BcodeSetType overwritten = pf.getCodeSetType(stamp, bs);
		// With conflict flag 1 the zip's description replaces the stored one.
		assertEquals("original", overwritten.getDescription());
		// Same id as before: the existing row is updated rather than a new one made.
		assertEquals(back.getCodeSetTypeId(), overwritten.getCodeSetTypeId());

		pf.rollbackCodeSetsForDynAssoc(overwritten, bs);
	}

	@Test
	public void objectMissingFromTheZipCountsAsAnError() throws Exception {
		String stamp = "FACADE_mig_" + System.nanoTime();
		MigrationEngine engine = new MigrationEngine();
		// Export of no objects and no .msf name, giving a zip with nothing in it.
		assertEquals(0, engine.migrateOut(bs, new ArrayList<BmigrationObj>(), stamp + ".zip", null, false, stamp + "_out.log", 0L));

		BmigrationObj obj = new BmigrationObj();
		obj.setObjectType("BcodeSetType");
		obj.setObjectName(stamp);
		obj.setIncludeFlag(1L);
		ArrayList<BmigrationObj> objList = new ArrayList<BmigrationObj>();
		objList.add(obj);
		// One object asked for and absent from the zip gives a result of 1.
		assertEquals(1, engine.migrateIn(bs, stamp + ".zip", null, objList, false, stamp + "_in.log", 0L));
	}
}
