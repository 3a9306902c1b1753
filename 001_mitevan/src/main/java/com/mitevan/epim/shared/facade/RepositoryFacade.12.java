package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryFacade extends BaseFacade {

	private SessionFactory factory;
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private List<BrepositoryFmtAttrMapping> getRepositoryFormatAttrMappingListFromDB(BmasterRepository thisRepo, Bsession bsession) throws CatalogException {
		List<BrepositoryFmtAttrMapping> formatAttrMappingList = new ArrayList<>();
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		getLogger().log(Level.FINE, "Enter");

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			Long repositoryId = thisRepo.getMasterRepositoryId();
			List<BattrSecurityFilter> asfList = SecurityFacade.getInstance().getRepoAttrSecurityFilterList(repositoryId, bsession);
			Long profileId = null;
			HashMap<Long,Long> attrIdMap = new HashMap<>();
			HashMap<String,String> attrDefaultMap = new HashMap<>();

			OrderedHashMap<Long, BformatAttr> mdMap = new OrderedHashMap<>();
			HashMap<String, BformatAttr> calculatedMap = new HashMap<>();
			HashMap<String, String> cachedAttrDefaultMap = DataCacheManager.getRepositoryAttrDefaultMap(repositoryId);
			HashMap<Long, BattrTab> attrTabIdToObjMap = new HashMap<>();
			HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> attrTabIdToAttrMappingListMap = new HashMap<>();
			BformatAttr fa = null;
			formatAttrMappingList = new ArrayList<>();

			String asfmCte = constructAsfmCte(asfList);
			StringBuffer sqlBuf = new StringBuffer(" select obj.repository_fmt_attr_mapping, obj.format_attr_id, ");
			sqlBuf.append("obj.searchable_ind, obj.attr_default, obj.calculation_ind, obj.calculation_jsp, ");
			sqlBuf.append("obj.summary_info_ind, obj.create_index_ind, obj.drill_down_ind, obj.default_override_ind, ");
			sqlBuf.append("obj.calculation_button_label ");
			sqlBuf.append(" from b_repository_fmt_attr_mapping obj ");
			if (asfmCte != null && asfmCte.length() > 0) {
				// The WITH clause must come before the SELECT, so the CTE is inserted at the front
				// of the buffer. The aCte join keeps only format attributes mapped to the
				// session's security filters.
				sqlBuf.insert(0, asfmCte);
				sqlBuf.append(" join aCte on aCte.format_attr_id = obj.format_attr_id ");
			}

			// These are inner joins, so a mapping whose format attribute has no group, or whose
			// group has no tab, is dropped from every result.
			sqlBuf.append(" join b_format_attr fa on fa.format_attr_id = obj.format_attr_id ");
			sqlBuf.append(" join b_attr_group ag on ag.attr_group_id = fa.attr_group_id ");
			sqlBuf.append(" join b_attr_tab at on ag.ATTR_TAB_ID = at.ATTR_TAB_ID ");
			sqlBuf.append(" where obj.master_repository_id = ? order by fa.name");

			st = conn.prepareStatement(sqlBuf.toString());
			st.setLong(1, repositoryId);
			rs = st.executeQuery();
			BrepositoryFmtAttrMapping rfam = null;
			ArrayList<BrepositoryFmtAttrMapping> curMappingList = null;

			if (rs != null) {
				// profileId is taken from the repository's profile here and is reused by both
				// group queries below.
				profileId = thisRepo.getBprofile().getProfileId();
				while (rs.next()) {
					int pos = 1;
					rfam = new BrepositoryFmtAttrMapping();
					// Columns are read by position, so pos must follow the select list order
					// exactly.
					rfam.setRepositoryFmtAttrMapping(new Long(rs.getLong(pos++)));
					rfam.setBmasterRepository(thisRepo);
					Long fmtAttrId = new Long(rs.getLong(pos++));
					fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
					rfam.setBformatAttr(fa);
					rfam.setSearchableInd(new Long(rs.getLong(pos++)));
					String attrDefault = rs.getString(pos++);
					rfam.setAttrDefault(attrDefault);
					rfam.setCalculationInd(new Long(rs.getLong(pos++)));
					rfam.setCalculationJsp(rs.getString(pos++));
					rfam.setSummaryInfoInd(new Long(rs.getLong(pos++)));
					rfam.setCreateIndexInd(new Long(rs.getLong(pos++)));
					rfam.setDrillDownInd(new Long(rs.getLong(pos++)));
					rfam.setDefaultOverrideInd(new Long(rs.getLong(pos++)));
					rfam.setCalculationButtonLabel(rs.getString(pos++));
					formatAttrMappingList.add(rfam);

					mdMap.put(fmtAttrId, fa);
					// When several rows share one attribute id, the last row's format attribute id
					// wins.
					attrIdMap.put(fa.getBattr().getAttrId(), fmtAttrId);

					if ( (attrDefault != null) && (attrDefault.trim()).length() > 0) {
						// Keys take the form "F_" plus the format attribute id, for example
						// "F_42". Blank and whitespace-only defaults are skipped.
						attrDefaultMap.put("F_" + fmtAttrId.longValue(), attrDefault);
					}
					if (rfam.getCalculationInd() != null) {
						int calcInd = rfam.getCalculationInd().intValue();
						// Only indicators 1, 4, 5, 6 and 7 put an attribute in the calculated map.
						if (calcInd == 1 || calcInd == 4 || calcInd == 5
								|| calcInd == 6 || calcInd == 7) {
							calculatedMap.put("F_" + fa.getFormatAttrId().toString(), fa);
						}
					}

					if (fa.getBattrGroup() != null && fa.getBattrGroup().getBattrTab() != null) {
						Long thisAttrTabId = fa.getBattrGroup().getBattrTab().getAttrTabId();
						// The first tab object seen for a tab id is kept for that id.
						if (attrTabIdToObjMap.get(thisAttrTabId) == null) {
							attrTabIdToObjMap.put(thisAttrTabId, fa.getBattrGroup().getBattrTab());
						}
						curMappingList = attrTabIdToAttrMappingListMap.get(thisAttrTabId);
						if (curMappingList == null) {
							curMappingList = new ArrayList<>();
							attrTabIdToAttrMappingListMap.put(thisAttrTabId, curMappingList);
						}
						curMappingList.add(rfam);
					}
				}
				rs.close();
				st.close();

				//
				//  Update the cache
				//
				DataCacheManager.putRepositoryFmtAttrMappingList(asfList, repositoryId, formatAttrMappingList);
				DataCacheManager.putRepositoryFmtAttrMap(asfList, repositoryId, mdMap);
				DataCacheManager.putRepositoryCalculatedFmtAttrMap(asfList, repositoryId, calculatedMap);
				DataCacheManager.putRepositoryAttrIdFmtAttrIdMap(asfList, repositoryId, attrIdMap);
				DataCacheManager.putRepositoryAttrTabIdObjMap(asfList, repositoryId, attrTabIdToObjMap);
				DataCacheManager.putRepositoryAttrTabIdToAttrMappingListMap(asfList, repositoryId, attrTabIdToAttrMappingListMap);

				// With no filter, this query saw every mapping, so its defaults are cached
				// directly. A filtered run leaves this to the separate query below. Both paths
				// write only when the cached map is empty, so an existing entry is never replaced.
				if ( ((asfmCte == null) || (asfmCte.length() == 0))
						&& (cachedAttrDefaultMap == null || cachedAttrDefaultMap.size() == 0) ) {
					DataCacheManager.putRepositoryAttrDefaultMap(repositoryId, attrDefaultMap);
				}
			}

			//  Separate query for attribute defaults, only when a security filter applies
			//  and the cached default map is empty
			if ( (cachedAttrDefaultMap == null || cachedAttrDefaultMap.size() == 0) && (asfmCte != null && asfmCte.length() > 0) ) {
				// This query has no aCte join, so the cached defaults cover every mapped attribute
				// of the repository whatever the filter. It excludes only exact '' values, while
				// the unfiltered path above trims before testing.
				String sql = "select obj.format_attr_id, obj.attr_default from b_repository_fmt_attr_mapping obj "
						+ "where (obj.attr_default is not null and obj.attr_default <> '') "
						+ "and obj.master_repository_id = ?";
				st = conn.prepareStatement(sql);
				st.setLong(1, repositoryId);
				rs = st.executeQuery();
				while (rs.next()) {
					int pos = 1;
					long fId = new Long(rs.getLong(pos++));
					String dvalue = rs.getString(pos++);
					attrDefaultMap.put("F_" + fId, dvalue);
				}
				rs.close();
				st.close();

				DataCacheManager.putRepositoryAttrDefaultMap(repositoryId, attrDefaultMap);
			}

			ArrayList<BassocGroup> agList = new ArrayList<>();
			HashMap<Long, ArrayList<BformatAttr>> agFaSet = new HashMap<>();
			ArrayList<BformatAttr> faTreeSet = null;
			sqlBuf = new StringBuffer("select ag.assoc_group_id, ag.name, ag.description, ag.seeded_ind, fa.format_attr_id ");
			sqlBuf.append("from b_assoc_group ag join B_FORMAT_ATTR fa on ag.ASSOC_GROUP_ID = fa.ASSOC_GROUP_ID ");
			if (asfmCte != null && asfmCte.length() > 0) {
				sqlBuf.insert(0, asfmCte);
				sqlBuf.append(" join aCte on aCte.format_attr_id = fa.FORMAT_ATTR_ID ");
			}

			sqlBuf.append(" where fa.profile_id = ?");

			st = conn.prepareStatement(sqlBuf.toString());
			st.setLong(1, profileId);
			rs = st.executeQuery();
			long prevAgId = 0;
			while (rs.next()) {
				int pos = 1;
				long agId = new Long(rs.getLong(pos++));
				String name = rs.getString(pos++);
				String desc = rs.getString(pos++);
				long sInd = new Long(rs.getLong(pos++));
				faTreeSet =agFaSet.get(agId);
				// The map lookup catches a repeated group id even when its rows are not adjacent.
				// Each group is therefore added to agList once, and every row appends its format
				// attribute to that group's list.
				if (prevAgId != agId && faTreeSet == null) {
					BassocGroup anAg = new BassocGroup();
					anAg.setAssocGroupId(new Long(agId));
					anAg.setName(name);
					anAg.setDescription(desc);
					anAg.setSeededInd(new Long(sInd));
					agList.add(anAg);
					faTreeSet = new ArrayList<>();
					agFaSet.put(anAg.getAssocGroupId(), faTreeSet);
				}
				long faId = new Long(rs.getLong(pos++));
				fa = fmtAttrManager.getFormatAttrObj(Long.valueOf(faId));
				faTreeSet.add(fa);
				prevAgId = agId;
			}
			rs.close();
			st.close();
			DataCacheManager.putAssocGroupList(asfList, profileId, agList);
			DataCacheManager.putAssocGroupAttrMapList(asfList, profileId, agFaSet);

			ArrayList<BattrGroup> agList2 = new ArrayList<>();
			sqlBuf = new StringBuffer("select ag.attr_group_id, ag.name, ag.attr_tab_id,");
			sqlBuf.append("at.name, at.description, at.sequence_num, at.seeded_ind, at.tab_type_code,at.uuid, at.all_languages,");
			sqlBuf.append("ag.description, ag.sequence_num, ag.group_type_code, ag.seeded_ind, ag.collapsed_ind, ag.uuid,");
			sqlBuf.append("ag.all_languages from b_attr_group ag ");
			sqlBuf.append("join B_FORMAT_ATTR fa on ag.ATTR_GROUP_ID = fa.ATTR_GROUP_ID ");
			sqlBuf.append("join B_ATTR_TAB at on ag.ATTR_TAB_ID = at.ATTR_TAB_ID ");
			if (asfmCte != null && asfmCte.length() > 0) {
				sqlBuf.insert(0, asfmCte);
				sqlBuf.append(" join aCte on aCte.format_attr_id = fa.FORMAT_ATTR_ID ");
			}

			sqlBuf.append(" where fa.profile_id = ?");

			st = conn.prepareStatement(sqlBuf.toString());
			st.setLong(1, profileId);
			rs = st.executeQuery();
			// Each joined format attribute row creates its own BattrGroup, so a group with n
			// attributes is added n times.
			while (rs.next()) {
				int pos = 1;
				long agId = rs.getLong(pos++);
				String name = rs.getString(pos++);
				long atId = rs.getLong(pos++);
				String atName = rs.getString(pos++);
				String atDesc = rs.getString(pos++);
				long atSeq = rs.getLong(pos++);
				long atSeed = rs.getLong(pos++);
				String atTtcode = rs.getString(pos++);
				String atUuid = rs.getString(pos++);
				String atLang = rs.getString(pos++);
				String desc = rs.getString(pos++);
				long seq = rs.getLong(pos++);
				String ttcode = rs.getString(pos++);
				long sInd = rs.getLong(pos++);
				long cInd = rs.getLong(pos++);
				String uuid = rs.getString(pos++);
				String lang = rs.getString(pos++);

				BattrGroup anAg = new BattrGroup();
				anAg.setAttrGroupId(new Long(agId));
				anAg.setProfileId(profileId);
				anAg.setName(name);
				anAg.setDescription(desc);
				anAg.setSequenceNum(new Long(seq));
				anAg.setGroupTypeCode(ttcode);
				anAg.setSeededInd(new Long(sInd));
				anAg.setCollapsedInd(new Long(cInd));
				anAg.setUuid(uuid);
				anAg.setAllLanguages(lang);
				// getLong returns 0 for SQL NULL, so a tab is attached only when a positive tab id
				// was read.
				if (atId > 0) {
					BattrTab anAt = new BattrTab();
					anAt.setAttrTabId(new Long(atId));
					anAt.setProfileId(profileId);
					anAt.setName(atName);
					anAt.setDescription(atDesc);
					anAt.setSequenceNum(new Long(atSeq));
					anAt.setSeededInd(new Long(atSeed));
					anAt.setTabTypeCode(atTtcode);
					anAt.setUuid(atUuid);
					anAt.setAllLanguages(atLang);
					anAg.setBattrTab(anAt);
				}
				agList2.add(anAg);
			}
			rs.close();
			st.close();
			DataCacheManager.putAttrGroupList(asfList, profileId, agList2);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Long repositoryId = new Long(0);
			if (thisRepo != null) {
				repositoryId = thisRepo.getMasterRepositoryId();
			}
			Object[] vargs = { repositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryFormatAttrList", vargs, e, bsession);
		} finally {
			// Only the last statement and result set can still be open here. Errors while closing
			// are swallowed so they do not replace an exception already being thrown.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception ignore) {
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ignore) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return (formatAttrMappingList);
	}

	/**
	 * Builds a CTE of the distinct format attribute ids covered by the given filters. For example,
	 * filter ids 3 and 7 give "WITH aCte as (select distinct ... in (3,7))". A null or empty list
	 * gives an empty string, so callers test the length before inserting it.
	 */
	private String constructAsfmCte(List<BattrSecurityFilter> asfList) {
		String returnVal = "";
		if (asfList != null && asfList.size() > 0) {
			// use B_ATTR_SECURITY_FILTER_MAPPING
			returnVal = "WITH aCte as "
					+ "( select distinct asfm.format_attr_id from B_ATTR_SECURITY_FILTER_MAPPING asfm "
					+ "join B_ATTR_SECURITY_FILTER asf on asfm.ATTR_SECURITY_FILTER_ID = asf.ATTR_SECURITY_FILTER_ID "
					+ "where asf.ATTR_SECURITY_FILTER_ID in (";
			String asfIds = "";
			Iterator<BattrSecurityFilter> iter = asfList.iterator();
			BattrSecurityFilter asf = null;
			int i = 0;
			while (iter.hasNext()) {
				asf = iter.next();
				if (i > 0) {
					asfIds += ",";
				}
				asfIds += asf.getAttrSecurityFilterId();
				i++;
			}
			returnVal += asfIds + "))" ;
			return returnVal;
		}
		return returnVal;
	}

	//  External Methods
	public List<BformatAttr> getRepositoryFormatAttrList(Long repositoryId, Bsession bsession) throws Exception {
		List<BformatAttr> formatAttrList = new ArrayList<>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList;
			List<BrepositoryFmtAttrMapping> tmpRepositoryFmtAttrMappingList;
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<>();
			SearchCriteria mySearchCriteria = null;
			
			// Retrieve the records
			mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			tmpRepositoryFmtAttrMappingList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryFmtAttrMapping(), searchCriteria, sortCriteria);

			if (DataAccessHelper.isSystemUser(bsession.getBuser())) {
				repositoryFmtAttrMappingList = tmpRepositoryFmtAttrMappingList;
			}
			else {
				repositoryFmtAttrMappingList = getRepFmtAttrMappingListByAccess(repositoryId, 0, bsession, tmpRepositoryFmtAttrMappingList);
			}

			Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = repositoryFmtAttrMappingList.iterator();
			while (repositoryFmtAttrMappingIterator.hasNext()) {
				BrepositoryFmtAttrMapping repositoryFmtAttrMapping = repositoryFmtAttrMappingIterator.next();
				searchCriteria = new ArrayList<>();
				mySearchCriteria = new SearchCriteria("formatAttrId", "=", repositoryFmtAttrMapping.getBformatAttr().getFormatAttrId());
				searchCriteria.add(mySearchCriteria);
				// This runs one query per mapping, and an attribute is added only when exactly one
				// row matches.
				List<BformatAttr> attrList = DataAccessHelper.executeQuery(bsession, session, new BformatAttr(), searchCriteria, sortCriteria);
				if (attrList.size() == 1) {
					formatAttrList.add((BformatAttr) (attrList.get(0)));
				}
			}

			Collections.sort(formatAttrList, new Comparator<BformatAttr>() {

				@Override
				public int compare(BformatAttr fa1, BformatAttr fa2) {
					return (fa1.getName().toLowerCase().compareTo(fa2.getName().toLowerCase()));
				}
			});

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { repositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryFormatAttrList", vargs, e, bsession);
		} finally {
			// A CatalogException thrown here replaces any exception already propagating from the
			// try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repositoryId };
				throw new CatalogException("repository.facade",
						"repository.facade.error.getRepositoryFormatAttrList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return formatAttrList;
	}


	/**
	 * For example, view id 15 gives "EPIMV_15".
	 */
	private static String constructViewFqname(Bview bview) throws Exception{
		String fqname = null;
		fqname = "EPIMV_" + bview.getViewId().intValue();
		return fqname;
	}

	// Supporting Methods
	private static boolean objectExists(BaseValueObject vo, String attribute, String objName, BmasterRepository masterRepository, Bsession bsession, Session session) throws Exception {
		boolean retValue = false;
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<>();
		SearchCriteria mySearchCriteria1 = new SearchCriteria(attribute, "=", objName);
		searchCriteria.add(mySearchCriteria1);

		if (masterRepository != null) {
			mySearchCriteria1 = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepository.getMasterRepositoryId());
			searchCriteria.add(mySearchCriteria1);
		}
		List<?> objList = DataAccessHelper.executeQuery(bsession, session, vo, searchCriteria, sortCriteria);
		if (objList.size() != 0) {
			retValue = true;
			// Only the first match is evicted from the Hibernate session. Any other matches stay
			// attached.
			session.evict(objList.get(0));
		}

		return retValue;
	}

}
