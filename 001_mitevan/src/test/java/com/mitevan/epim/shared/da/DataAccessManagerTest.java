/*
 * Starts the data layer through DataAccessManager.getFactory, then logs the system user in through
 * SecurityFacade and reads start rows through AdminFacade with the session that login returns. The
 * second test shows that a bad password fails with a CatalogException whose nested exception
 * carries the specific reason.
 */
package com.mitevan.epim.shared.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.Test;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;

/**
 * The data layer against the database of sharedConfig.properties (PostgreSQL "epim", made by
 * scripts/db-create.sh): the session factory with every mapping, the system user's login, and
 * reads of the start rows.
 */
public class DataAccessManagerTest {

	@Test
	public void factoryLoadsEveryMappingAndSystemLogsIn() throws Exception {
		SessionFactory factory = DataAccessManager.getFactory();
		assertNotNull(factory);
		assertEquals(140, factory.getAllClassMetadata().size());
		assertTrue(DataAccessManager.isDatabaseAlive());

		// The Bsession returned here is the session that every later facade call in this test is
		// made with.
		Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
		assertNotNull(bsession);
		assertEquals("system", bsession.getBuser().getLogin());
		assertEquals(Long.valueOf(1), bsession.getBuser().getUserId());

		BserverProperty interval = AdminFacade.getNewInstance().getServerProperty("CleanSystemLogsInterval", bsession);
		assertEquals("7", interval.getPropertyValue());

		List<Blanguage> languages = AdminFacade.getNewInstance().getLanguageList(bsession);
		assertEquals(1, languages.size());
		assertEquals("en_US", languages.get(0).getExtension());
		assertEquals(Long.valueOf(1), languages.get(0).getDefaultInd());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// Called only so that the factory is built before login; its result is not used.
		DataAccessManager.getFactory();
		try {
			SecurityFacade.getInstance().login("system", "not-the-password", true, false);
			fail("login with a wrong password succeeded");
		} catch (CatalogException e) {
			// The password check's error comes wrapped in the login error.
			assertEquals("security.facade.error.login", e.getMsgCode());
			// getNestedException is cast to CatalogException, so a nested exception of another
			// type would end the test in a ClassCastException rather than a failed assertion.
			assertEquals("security.facade.error.login.password", ((CatalogException) e.getNestedException()).getMsgCode());
		}
	}
}
