package com.mitevan.epim.ejb.stateless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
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

	/** An item created through the bean is found again by a search on the value it was stored with. */
	@Test
	public void createdItemIsFoundBySearch() throws Exception {
		Session session = new ServerSSB().loginWithExternalSessionInfo("system", "system", true, null, "");
		Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
		String name = "SSB_" + System.nanoTime();

		Bprofile profile = new Bprofile();
		profile.setName(name);
		profile.setFormatTypeCode("EPIM");
		profile.setProfileId(-1 - (System.nanoTime() & Long.MAX_VALUE));
		profile = ProfileFacade.getInstance().storeProfile(profile, bs);
		BformatAttr fa = new BformatAttr();
		fa.setName("SKU");
		fa.setDataType("VARCHAR");
		fa.setAttributeSize(40L);
		ProfileFacade.getInstance().storeNewOrUpdateProfileFormatAttr(profile, fa, new HashMap<String, String>(), bs);
		BmasterRepository bmr = new BmasterRepository();
		bmr.setName(name);
		bmr.setBprofile(profile);
		BrepositoryFmtAttrMapping mapping = new BrepositoryFmtAttrMapping();
		mapping.setBformatAttr(fa);
		List<BrepositoryFmtAttrMapping> mappings = new ArrayList<BrepositoryFmtAttrMapping>();
		mappings.add(mapping);
		RepositoryFacade.getInstance().storeMasterRepository(bmr, mappings, bs);

		Repository rep = new Repository();
		rep.setName(name);
		String key = "F_" + fa.getFormatAttrId();
		long itemId = new ItemSSB().createItem(session, rep, new KeyValuePair[] { new KeyValuePair(key, name) });
		SearchCondition cond = new SearchCondition();
		cond.setAttributeName("SKU");
		cond.setOperator("=");
		cond.setValue(name);
		long[] found = new ItemSSB().searchItemByRepository(session, rep, new SearchCondition[] { cond }, true);
		assertTrue(itemId > 0);
		assertArrayEquals(new long[] { itemId }, found);
	}
}
