/*
 * Runs three checks straight on the configured database. A b_server_property row inserted over
 * JDBC is picked up by EnvironmentManager after initServerConfigProperties and dropped again after
 * removal. DataAccessHelper's Hibernate criteria query and its JDBC where-clause builder filter
 * b_language rows, and the epim_auto_gtin function builds a GTIN with a check digit. Each test
 * first calls DataAccessManager.getFactory, so the data layer is up before a pooled connection or
 * session is taken.
 */
package com.mitevan.epim.shared.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.EnvironmentManager;

/**
 * Rules of the data layer on the database of sharedConfig.properties: configuration keys that a
 * server property of type SharedConfiguration overrides, the criteria query of DataAccessHelper,
 * and the GTIN function of the schema as the code calls it.
 */
public class DataLayerRulesTest {

	/**
	 * The key whose configured value is {clear}; the override test replaces it with
	 * {datalayer-clear} and must put it back.
	 */
	private static final String KEY = "import.clear.text.string";

	@Test
	public void serverPropertyOverridesSharedConfig() throws Exception {
		DataAccessManager.getFactory();
		EnvironmentManager env = EnvironmentManager.getInstance();
		assertEquals("jdbc:postgresql://127.0.0.1:5432/epim", env.getConfig("epim.connection.url"));
		assertEquals("{clear}", env.getConfig(KEY));

		Connection conn = DataAccessManager.getPooledDBConnection();
		try {
			PreparedStatement st = conn.prepareStatement("insert into b_server_property (property_key, property_value, property_type, description) values (?, ?, 'SharedConfiguration', ?)");
			st.setString(1, KEY);
			st.setString(2, "{datalayer-clear}");
			st.setString(3, "datalayer test");
			st.executeUpdate();
			// The insert is committed before the reload, so the reread of server properties can
			// see the new row.
			conn.commit();
			env.initServerConfigProperties();
			assertEquals("{datalayer-clear}", env.getConfig(KEY));
		} finally {
			// The delete matches the description the insert wrote, so it removes only this test's
			// row and still runs when an assertion above failed. Reloading afterwards restores the
			// configured value for the last check.
			PreparedStatement st = conn.prepareStatement("delete from b_server_property where description = 'datalayer test'");
			st.executeUpdate();
			conn.commit();
			conn.close();
			env.initServerConfigProperties();
		}
		assertEquals("{clear}", env.getConfig(KEY));
	}

	@Test
	public void executeQueryFiltersByCriteria() throws Exception {
		CustomHibernateSession chSession = new CustomHibernateSession(DataAccessManager.getFactory());
		try {
			ArrayList<SearchCriteria> search = new ArrayList<SearchCriteria>();
			search.add(new SearchCriteria("extension", "=", "en_US"));
			// Criteria are (property, operator, value) triples: an exact match on en_US yields the
			// one English row, and an unknown extension yields an empty list.
			List<?> found = DataAccessHelper.executeQuery(DataAccessHelper.getSystemUserSession(), chSession.getSession(), new Blanguage(), search, new ArrayList<SortCriteria>());
			assertEquals(1, found.size());
			assertEquals("English", ((Blanguage) found.get(0)).getName());

			search.clear();
			search.add(new SearchCriteria("extension", "=", "xx_XX"));
			assertTrue(DataAccessHelper.executeQuery(DataAccessHelper.getSystemUserSession(), chSession.getSession(), new Blanguage(), search, new ArrayList<SortCriteria>()).isEmpty());
		} finally {
			chSession.closeIfLocal();
		}

		// the JDBC form: a criterion without a value (IS NULL) has no placeholder, so the next value binds to the first
		ArrayList<SearchCriteria> search = new ArrayList<SearchCriteria>();
		search.add(new SearchCriteria("extension", " IS NULL", null));
		search.add(new SearchCriteria("extension", "=", "en_US"));
		StringBuffer sql = new StringBuffer("select name from b_language");
		DataAccessHelper.appendCriteriaWhereClauseJDBC(search, sql);
		Connection conn = DataAccessManager.getPooledDBConnection();
		try {
			PreparedStatement st = conn.prepareStatement(sql.toString());
			DataAccessHelper.replaceCriteriaWhereParametersJDBC(DataAccessHelper.convertCriteriaToHashMap(search), st);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals("English", rs.getString(1));
			assertTrue(!rs.next());
		} finally {
			conn.close();
		}
	}

	@Test
	public void autoGtinHasPrefixAndCheckDigit() throws Exception {
		DataAccessManager.getFactory();
		Connection conn = DataAccessManager.getPooledDBConnection();
		try {
			CallableStatement cs = conn.prepareCall("{? = call epim_auto_gtin(?,?,?,?,?)}");
			cs.registerOutParameter(1, Types.VARCHAR);
			// The first argument is the value already set; it is empty here, so the function
			// builds a new one.
			cs.setString(2, "");
			cs.setString(3, "1");
			cs.setString(4, "0614141");
			cs.setInt(5, 990001);
			cs.setInt(6, 0);
			cs.execute();
			String gtin = (String) cs.getObject(1);
			assertEquals(14, gtin.length());
			// The test expects the 14 digits to begin with the second argument followed by the
			// third, 1 then 0614141.
			assertTrue(gtin.startsWith("10614141"));
			// The first 13 digits are weighted 3, 1, 3, ... from the left, and the last digit
			// brings the sum up to a multiple of ten. For 00012345678905 the weighted sum is 85,
			// so the check digit is (10 - 5) % 10 = 5.
			int sum = 0;
			for (int i = 0; i < 13; i++) {
				sum += (gtin.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
			}
			assertEquals((10 - sum % 10) % 10, gtin.charAt(13) - '0');

			// A value that is already set is kept.
			cs.setString(2, "00012345678905");
			cs.execute();
			assertEquals("00012345678905", cs.getObject(1));
		} finally {
			// The rollback runs before closing, so nothing the calls did on this connection stays
			// in the database.
			conn.rollback();
			conn.close();
		}
	}
}
