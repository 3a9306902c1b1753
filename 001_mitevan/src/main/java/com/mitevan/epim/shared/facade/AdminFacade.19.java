package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Brole;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Admin lookups and updates. Each method opens its own connection or session, releases it with
 * closeIfLocal in finally, and wraps any failure in a CatalogException that keeps the cause.
 */
public class AdminFacade extends BaseFacade  {

	private SessionFactory factory;

	/**
	 * Returns a paged list of <code>Brole</code> objects.
	 * 
	 * @param currentPage
	 * @param rowsPerPage
	 * @param nameFilter
	 * @param exactMatch
	 * @param sortBy
	 * @param sortAsc
	 * @param doCount 0 = list only, 1 = count only, otherwise count and list
	 * @param bsession
	 * @return paged array list
	 * @throws CatalogException
	 * @see com.mitevan.epim.shared.model.Brole
	 * @see com.mitevan.epim.shared.util.PagedArrayList
	 */
	public PagedArrayList<Brole> getPagedRoleList(Long currentPage, Long rowsPerPage, String nameFilter,
			boolean exactMatch, String sortBy, boolean sortAsc, int doCount, Bsession bsession) throws Exception {

		PagedArrayList<Brole> roleList = new PagedArrayList<Brole>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter" );
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			long count = 0L;
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_ROLE obj";
			String nameWhereClause = null;

			if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
				// A single trailing % or * turns the filter into a prefix match even when
				// exactMatch is set ("Adm*" becomes "Adm%").
				if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
					nameFilter = nameFilter.substring(0, nameFilter.length() - 1);
					exactMatch = false;
				}
				if (!exactMatch) {
					nameFilter = nameFilter + '%';
				}
				// The same clause is reused in both the count and the page query, and the code
				// binds exactly one string for it each time, so it must carry exactly one
				// placeholder.
				nameWhereClause = DataAccessHelper.constructLanguageSQLWhereClause(nameFilter, bsession.getLanguage());
				countQuery = countQuery + " WHERE " + nameWhereClause;
			}

			getLogger().log(Level.INFO,"countQuery=" + countQuery );
			int parameterIndex = 1;
			boolean hasItem = true;

			if (doCount != 0) {
				st = conn.prepareStatement(countQuery);
				if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, nameFilter);
				}
				rs = st.executeQuery();
				if (rs != null) {
					// If several rows come back, the last one wins. A NULL count is taken as 0.
					while (rs.next()) {
						count = rs.getLong(1);
						if (rs.wasNull()) {
							count = 0L;
						}
					}
					rs.close();
				}
				st.close();
				conn.commit();

				// A missing page defaults to 1 and missing rowsPerPage to 0. The start and end
				// rows used below come from this call.
				roleList.setPages(count, currentPage == null ? 1L : currentPage.longValue(),
						rowsPerPage == null ? 0L : rowsPerPage.longValue());
				// A zero count skips the page query entirely.
				if (count == 0L) {
					hasItem = false;
				}
			} else {
				if (currentPage != null && rowsPerPage != null) {
					// Without a count the total is taken as page times rows, so the requested page
					// always fits (page 3 at 20 rows gives 60). The product is formed in int and
					// only then widened to long.
					count = currentPage.intValue() * rowsPerPage.intValue();
				} else {
					count = 0L;
				}
				roleList.setPages(count, currentPage == null ? 1L : currentPage.longValue(),
						rowsPerPage == null ? 0L : rowsPerPage.longValue());
			}

			if (doCount != 1 && hasItem) {
				// Only role IDs are paged here. Each full role is loaded afterwards through
				// getRole.
				String query = "with PagedResult as ( SELECT obj.ROLE_ID, row_number() over (order by ";
				// the sort column is appended to the SQL, so only plain column names are accepted
				if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {
					query = query + "obj." + sortBy;
					if (sortAsc) {
						query = query + " ASC";
					} else {
						query = query + " DESC";
					}
				} else {
					// With no usable sort column, roles sort by name ascending and sortAsc is
					// ignored.
					query = query + "obj.NAME ASC";
				}
				query = query + " ) as RowNumber FROM B_ROLE obj";
				if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
					query = query + " WHERE " + nameWhereClause;
				}
				query = query + ") select * from PagedResult where ";
				// row_number starts at 1 and BETWEEN includes both ends, so the bounds are
				// inclusive 1-based positions.
				query = query + "RowNumber between ? and ? ";

				getLogger().log(Level.INFO,"query=" + query );
				// The new statement numbers its placeholders from 1 again. The filter comes first,
				// then the two row bounds, matching their order in the SQL.
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, nameFilter);
				}
				st.setLong(parameterIndex++, roleList.getStartRow());
				st.setLong(parameterIndex++, roleList.getEndRow());

				ArrayList<Long> roleIdList = null;
				rs = st.executeQuery();
				if (rs != null) {
					roleIdList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						if ( ! rs.wasNull()) {
							roleIdList.add(new Long(longVal));
						}
					}
					rs.close();
				}
				st.close();
				conn.commit();

				if (roleIdList != null && roleIdList.size() > 0) {
					for (Long roleId : roleIdList) {
						// Roles that getRole cannot return are dropped, so a page may hold fewer
						// than rowsPerPage entries.
						Brole roleObj = getRole(roleId, false, bsession);
						if (roleObj != null) {
							roleList.add(roleObj);
						}
					}
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage() );
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getRoleList", vargs, e, bsession);
		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			// Close failures are ignored so that they cannot replace the exception raised in the
			// try block.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				// ignore close failure
			}
		}

		getLogger().log(Level.INFO,  "Exit");

		return roleList;
	}

	/**
	 * Use this method to get all the object specific home configuration list by associated user id
	 *
	 * @param userId
	 * @param bsession
	 * @return list of BhomeConfig
	 * @throws CatalogException
	 */
	public ArrayList<BhomeConfig> getHomeConfigListByUserID( Long userId, Bsession bsession) throws  Exception {

		ArrayList<BhomeConfig> retList = new ArrayList<BhomeConfig>();

		// A missing user ID is rejected before any connection is opened.
		if ( userId == null ){
			getLogger().log(Level.SEVERE,"EXCEPTION: no user ID" );
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getHomeConfigGroups", vargs, bsession);
		}
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter" );
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.INFO, "Enter" );

			// Rows with no sequence number sort as 99999, so they come after the numbered groups
			// that fall below that value.
			String query = "SELECT h.GROUP_ID, g.NAME, h.HOME_CONFIG_ID, h.UI_VERSION FROM B_HOME_CONFIG AS h INNER JOIN B_GROUP_USER AS gu ON h.GROUP_ID = gu.GROUP_ID  INNER JOIN B_GROUP as g ON gu.GROUP_ID=g.GROUP_ID WHERE (gu.USER_ID = ?) ORDER BY COALESCE(gu.SEQUENCE_NUM, 99999)";

			getLogger().log(Level.INFO,"query=" + query );
			int parameterIndex = 1;
			st = conn.prepareStatement(query);
			st.setLong(parameterIndex++, userId);

			rs = st.executeQuery();
			if (rs != null) {

				long longVal = 0L;

				while (rs.next()) {
					longVal = rs.getLong(1);
					// Rows with a NULL group ID are skipped.
					if ( ! rs.wasNull()) {
						Bgroup g = new Bgroup();
						g.setGroupId(new Long(longVal));

						String name = rs.getString(2);
						g.setName(name);

						BhomeConfig obj = new BhomeConfig();
						// A NULL home config ID arrives here as 0, because getLong returns 0 for
						// NULL.
						longVal = rs.getLong(3);
						obj.setHomeConfigId(new Long(longVal));

						obj.setBgroup(g);

						String uiVersion = rs.getString(4);
						if (rs.wasNull()) {
							uiVersion = null;
						}
						obj.setUiVersion(uiVersion);

						retList.add(obj);
					}
				}
				rs.close();
			}

			st.close();
			conn.commit();

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage() );
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getHomeConfigGroups", vargs, e, bsession);
		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				// ignore close failure
			}
		}

		getLogger().log(Level.INFO,  "Exit");

		return retList;
	}

	/**
	 * Returns the attribute tabs of a profile. With a positive preference ID, only tabs holding an
	 * attribute that is displayed by that preference are returned. Otherwise every tab of the
	 * profile with at least one attribute group is returned.
	 */
	public List<BattrTab> getAttrTabListByProfileId(Long profileId,  Long userPreferenceId, Bsession bsession) throws CatalogException{

		List<BattrTab> tabList = new ArrayList<BattrTab>();

		PreparedStatement st = null;
		ResultSet rs = null;

		getLogger().log(Level.INFO,"Enter ");

		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();


			String subSql = null;
			if (userPreferenceId != null && userPreferenceId.intValue() > 0)	{
				subSql = "select distinct at.ATTR_TAB_ID from B_ATTR_TAB at, B_ATTR_GROUP ag, B_FORMAT_ATTR fa,B_USER_PREFERENCE up, B_USER_PREF_DISPLAY_ATTR upda where " +
					"at.ATTR_TAB_ID=ag.ATTR_TAB_ID and ag.ATTR_GROUP_ID=fa.ATTR_GROUP_ID and up.USER_PREFERENCE_ID=upda.USER_PREFERENCE_ID and " +
					"upda.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID and fa.PROFILE_ID=? and up.USER_PREFERENCE_ID=?";
			} else {
				subSql = "select distinct B_ATTR_TAB.ATTR_TAB_ID from B_ATTR_GROUP, B_ATTR_TAB where B_ATTR_TAB.PROFILE_ID=? and B_ATTR_TAB.ATTR_TAB_ID=B_ATTR_GROUP.ATTR_TAB_ID";
			}
			String sql = "select "+
			" ATTR_TAB_ID, name, DESCRIPTION, SEQUENCE_NUM, TAB_TYPE_CODE, ALL_LANGUAGES "+
			" from B_ATTR_TAB " +
			" where ATTR_TAB_ID in (" +subSql+")";

			st = conn.prepareStatement(sql);
			// A null profileId fails on unboxing and surfaces as a CatalogException.
			st.setLong(1, profileId);

			// This test must stay the same as the one choosing subSql, or the number of bound
			// values will not match the placeholders.
			if (userPreferenceId != null && userPreferenceId.intValue() > 0)	{
				st.setLong(2, userPreferenceId);
			}

			rs = st.executeQuery();

			// No ORDER BY is given, so tabs come back in whatever order the database returns them.
			while (rs.next()) {
				long tabId = rs.getLong(1);
				String name = rs.getString(2);
				String desc = rs.getString(3);
				// getLong returns 0 for a NULL sequence number.
				long seqNum = rs.getLong(4);
				String tabTypeCode = rs.getString(5);
				String allLanguages = rs.getString(6);
				BattrTab tab = new BattrTab();
				tab.setAttrTabId(new Long(tabId));
				tab.setName(name);
				tab.setDescription(desc);
				tab.setSequenceNum(seqNum);
				tab.setTabTypeCode(tabTypeCode);
				tab.setAllLanguages(allLanguages);
				tabList.add(tab);
			}

		} catch (Exception e){

			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);

		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			// Unlike the methods above, a close failure here is rethrown, and a throw from finally
			// replaces any exception already in flight.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = {""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return tabList;
	}

	/**
	 * Returns the extensions of the languages the given user may edit.
	 * A system user gets all cached languages.
	 *
	 * @param user
	 * @param bsession
	 * @return set of language extensions
	 * @throws CatalogException
	 */
	public Set<String> getUserEditLangExtSet(Buser user, Bsession bsession) throws CatalogException {
		Set<String> langExtSet = new HashSet<String>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The session must carry a user, because its login is logged here.
			getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());

			LinkedHashMap<Long,Blanguage> langHash=DataCacheManager.getLanguageHash();

			// System users get every cached language, without the active_ind filter applied below.
			boolean isSystemUser = DataAccessHelper.isSystemUser(user, bsession);

			if (isSystemUser) {
				for (Iterator<Blanguage> iterator = langHash.values().iterator(); iterator.hasNext();) {
					Blanguage lang = iterator.next();
					langExtSet.add(lang.getExtension());
				}
			} else {
				// Only active languages from the user's groups are returned. Languages shared by
				// several groups collapse into one entry, and the HashSet does not keep the
				// sequence_num order.
				String sql = "select l.extension from B_LANGUAGE l, B_GROUP_LANGUAGE gl where " +
							"l.active_ind=1 and l.language_id=gl.language_id and gl.group_id in " +
							"(select group_id from B_GROUP_USER where user_id = ?) order by l.sequence_num";
				st = conn.prepareStatement(sql);
				// In this branch the user and its ID must be non-null.
				st.setLong(1, user.getUserId().longValue());

				rs = st.executeQuery();

				while (rs.next()) {
					String ext = rs.getString(1);
					langExtSet.add(ext);
				}

				rs.close();
				st.close();
			}
		}  catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {""};
			throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = {""};
				throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");

		return langExtSet;
	}

	/**
	 * This method updates a capabilitList for a Group.
	 *
	 * @param bgroup
	 * @param capabilityList
	 * @param bsession
	 * @return success/fail
	 * @throws CatalogException
	 */
	public boolean storeGroupCapabilityEW2020(Bgroup bgroup, List<Bcapability> capabilityList, Bsession bsession) throws CatalogException
	{

		CustomHibernateSession chSession = null;
		boolean success = true;

		try {
			// start a tranaction that spans these saves.
			Transaction trx = null;
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// A non-empty list replaces the typeInd >= 4 links, an empty list only deletes them,
			// and a null list changes nothing. The transaction is committed in every case.
			if (capabilityList != null && capabilityList.size() > 0) {
				// must remove all entries specific to EW 2020 ONLY.

				DataAccessHelper.sessionDelete(session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd >= 4) and gu.bgroup.groupId", "id", bgroup.getGroupId());

				Iterator<Bcapability> capIterator = null;
				BgroupCapability groupCapability = null;
				Bcapability bcapability = null;

				Set<BgroupCapability> groupCapabilitySet = new HashSet<BgroupCapability>();

				capIterator = capabilityList.iterator();
				while (capIterator.hasNext()) {
					bcapability = capIterator.next();

					groupCapability = new BgroupCapability(bgroup, bcapability);
					session.save(groupCapability);
					groupCapabilitySet.add(groupCapability);
				}

				// The group's collection now holds only the links saved here. Links with typeInd
				// below 4 stay in the database but are not in this set.
				bgroup.setBgroupCapabilities(groupCapabilitySet);

			} else if (capabilityList != null && capabilityList.size() == 0) {
				DataAccessHelper.sessionDelete(session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd >= 4) and gu.bgroup.groupId", "id", bgroup.getGroupId());
			}

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e)	{
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {bgroup.getName()};
			throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapability", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} 			 catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = {bgroup.getName()};
				throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapability", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		// This is always true when the method returns. Failure is reported only by the exception.
		return success;
	}


}
