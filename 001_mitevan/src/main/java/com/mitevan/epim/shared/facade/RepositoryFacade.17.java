package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Every public method opens its own CustomHibernateSession, calls closeIfLocal in finally, and
 * reports failures as CatalogException.
 */
public class RepositoryFacade extends BaseFacade {

	private SessionFactory factory;

	public List<BtextSearchConfig> getTextSearchConfigListForRepoAndProfile(Long masterRepositoryId,
		Long profileId,
		Bsession bsession)
		throws CatalogException
	{
		List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();
			
			getLogger().finest(new StringBuilder("Enter - profileId = ").append(profileId).toString());
			
			// totalTime keeps the start time for the final log line, while sTime is reset before
			// each phase to time that phase alone.
			long sTime = System.currentTimeMillis();
			long totalTime = sTime;

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("name");
			sortCriteriaList.add(sortCriteria);
			ArrayList<SearchCriteria> searchCriteriaList = null;

			// Get and check the profile
			List<Bprofile> curList = null;
			long curUserId = bsession.getBuser().getUserId();
			boolean hasProfilePermission = true;
			boolean hasMasterRepoPermission = true;
			searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria pSearchCriteria =
				new SearchCriteria("profileId", "=", profileId);
			searchCriteriaList.add(pSearchCriteria);
			curList = DataAccessHelper.executeQuery(bsession, session, new Bprofile(), searchCriteriaList,
				sortCriteriaList);
			// Exactly one profile must match. Both zero and several rows are rejected, and this
			// happens before the repository is looked up, so an invalid profile is reported first.
			if (curList == null || curList.size() != 1) {
				Object[] vargs = { profileId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigList.invalidProfile",
					vargs, bsession);
			}

			// The read check is skipped when the user id equals 1, so for that user both
			// permission flags stay true and both filters are always applied.
			if (curUserId != 1) {
				Bprofile profile = curList.get(0);
				if (!profile.canRead()) {
					hasProfilePermission = false;
					getLogger().warning(new StringBuilder("No read on the profile, id = ").append(profileId).toString());
				}
			}
			getLogger().fine(new StringBuilder(" load/check profile: PTime = ").append((System.currentTimeMillis() - sTime)).toString());
			
			// Get and check the MasterRepo given Master Repo Id
			sTime = System.currentTimeMillis();
			searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria mSearchCriteria =
				new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
			searchCriteriaList.add(mSearchCriteria);
			List<BmasterRepository> curListMR = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteriaList,
				sortCriteriaList);
			BmasterRepository masterRepository = null;
			// The repository must also match exactly one row, even when its read permission is
			// later left unchecked.
			if (curListMR == null || curListMR.size() != 1) {
				Object[] vargs = { masterRepositoryId };
				getLogger().severe(new StringBuilder("Invalid master repository, id = ").append(masterRepositoryId).toString());
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigList.invalidRepo",
					vargs, bsession);
			}
			if (curUserId != 1) {
				masterRepository = curListMR.get(0);
				
				if (!masterRepository.canRead()) {
					hasMasterRepoPermission = false;
					getLogger().warning(new StringBuilder("No read on the master repository, id = ").append(masterRepositoryId).toString());
				}
			}
			getLogger().fine(new StringBuilder(" load/check MasterRepo for the given master repo id : PTime = ").append((System.currentTimeMillis() - sTime)).toString());

			sTime = System.currentTimeMillis();
			// With no read on either the profile or the repository, no query runs and the method
			// returns the empty list created at the start rather than failing.
			if (hasProfilePermission || hasMasterRepoPermission) {
				// The where clause is never empty here because at least one flag is true. With
				// only profile read the text is "where obj.bprofile.profileId = :obj_profileId
				// order by name"; with both flags the two conditions are joined by OR, so configs
				// from either owner come back.
				StringBuffer sqlStrBuf = new StringBuffer("from BtextSearchConfig as obj where ");
				if (hasProfilePermission) {
					sqlStrBuf.append(" obj.bprofile.profileId = :obj_profileId ");
					if (hasMasterRepoPermission) {
						sqlStrBuf.append(" OR ");
					}
				}
				
				if (hasMasterRepoPermission) {
					sqlStrBuf.append(" obj.bmasterRepository.masterRepositoryId = :obj_masterRepositoryId ");
				}
				sqlStrBuf.append(" order by name");
				Query query = session.createQuery( sqlStrBuf.toString() );

				// Each parameter is bound only when its condition was appended, because binding a
				// name that is absent from the query string fails. Keep these branches matching
				// the ones that build the text.
				if (hasProfilePermission) {
					query.setParameter("obj_profileId", profileId);
				}
				
				if (hasMasterRepoPermission) {
					query.setParameter("obj_masterRepositoryId", masterRepositoryId);
				}

				textSearchConfigList = query.list();
				getLogger().fine(new StringBuilder(" load TextSearchConfig objs PTime = ").append((System.currentTimeMillis() - sTime)).toString());
				sTime = System.currentTimeMillis();
				
				if (textSearchConfigList != null && textSearchConfigList.size() > 0) {
					Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
					BtextSearchConfig textSearchConfig = null;
					List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
					// The attribute lookups run with no sort, since the "name" sort is dropped
					// here; order would be lost anyway once the rows go into a HashSet.
					sortCriteriaList = new ArrayList<SortCriteria>();
					HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
					SearchCriteria tSearchCriteria = null;
					while (textSearchConfigIterator.hasNext()) {
						textSearchConfig = textSearchConfigIterator.next();
						
						// Every returned config ends up with a non-null set, replacing whatever
						// collection it carried, so a config with no attribute rows gets an empty
						// set.
						textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
						searchCriteriaList = new ArrayList<SearchCriteria>();
						tSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfig.getTextSearchConfigId());
						searchCriteriaList.add(tSearchCriteria);
						textSearchConfigAttrList = DataAccessHelper.executeQuery( bsession, session, new BtextSearchConfigAttr(), searchCriteriaList,
							sortCriteriaList);
						if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0) {
							textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
							// The HashSet drops attributes that are equal under their own equals
							// and hashCode, so the set can be smaller than the query result.
							textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
							textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
						}
					}
				}
				getLogger().fine(new StringBuilder(" load TextSearchConfigAttr objs: PTime = ").append((System.currentTimeMillis() - sTime)).toString());
				sTime = System.currentTimeMillis();
			}
			getLogger().fine(new StringBuilder("Total  PTime = ").append( (System.currentTimeMillis() - totalTime)).toString());

		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			// Message-keyed CatalogExceptions pass through unchanged; anything else is wrapped
			// under the generic key with the profile id as the argument.
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = { profileId };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigList",
				vargs, e, bsession);
		} finally {
			// An exception thrown while closing replaces any exception already leaving the try
			// block, so the caller then sees the close failure.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { profileId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigList",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return textSearchConfigList;
	}

	public BtextSearchConfig getTextSearchConfigById(Long textSearchConfigId,
		Bsession bsession) 
		throws CatalogException
	{
		return getTextSearchConfigById(textSearchConfigId, false, bsession);
	}

	public BtextSearchConfig getTextSearchConfigById(Long textSearchConfigId,
		boolean evictObj, Bsession bsession)
		throws CatalogException
	{
		BtextSearchConfig textSearchConfig = null;
		CustomHibernateSession chSession = null;
		// A null id returns null before any session is opened.
		if (textSearchConfigId == null) {
			return null;
		}
		
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();

			getLogger().finest(new StringBuilder("Enter - textSearchConfigId = ").append(textSearchConfigId).toString());
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria =
				new SearchCriteria("textSearchConfigId", "=", textSearchConfigId);
			searchCriteriaList.add(idSearchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// Get the text search configuration
			List<BtextSearchConfig> textSearchConfigList =
				DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfig(), searchCriteriaList,
					sortCriteriaList);

			// Zero matches as well as several reach the else branch and raise the same message
			// key.
			if (textSearchConfigList != null && textSearchConfigList.size() == 1) {
				textSearchConfig = textSearchConfigList.get(0);
				textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
				
				// Get the attributes of the text search configuration
				searchCriteriaList = new ArrayList<SearchCriteria>();
				idSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfigId);
				searchCriteriaList.add(idSearchCriteria);
				List<BtextSearchConfigAttr> textSearchConfigAttrList =
					DataAccessHelper.executeQuery( bsession, session, new BtextSearchConfigAttr(), searchCriteriaList,
						sortCriteriaList);
				if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0) {
					HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
					textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
					textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
				}
				// Eviction happens after the attributes are attached. It detaches the config from
				// the session, so later changes to the returned object are not tracked there.
				if ( evictObj ) {
					session.evict( textSearchConfig );
				}
			} else {
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById.foundMoreThanOne",
					vargs, bsession);
			}
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = { textSearchConfigId };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigById",
				vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return textSearchConfig;

	}

	/**
	 * Unlike the entity lookup, this has no null check on the id. The attribute list goes into the
	 * wrapper exactly as returned, which may be empty or null.
	 */
	public CustomTextSearchConfigObject getCustomTextSearchConfigById(Long textSearchConfigId,
		Bsession bsession)
		throws CatalogException
	{
		CustomTextSearchConfigObject customTextSearchConfigObject = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();

			getLogger().finest(new StringBuilder("Enter - textSearchConfigId = ").append(textSearchConfigId).toString());
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria =
				new SearchCriteria("textSearchConfigId", "=", textSearchConfigId);
			searchCriteriaList.add(idSearchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// Get the text search configuration
			List<BtextSearchConfig> textSearchConfigList =
				DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfig(), searchCriteriaList,
						sortCriteriaList);

			if (textSearchConfigList != null && textSearchConfigList.size() == 1) {
				BtextSearchConfig textSearchConfig = textSearchConfigList.get(0);
				textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
				
				// Get the attributes of the text search configuration
				searchCriteriaList = new ArrayList<SearchCriteria>();
				idSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfigId);
				searchCriteriaList.add(idSearchCriteria);
				List<BtextSearchConfigAttr> textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfigAttr() , searchCriteriaList,
					sortCriteriaList);
				customTextSearchConfigObject = new CustomTextSearchConfigObject(textSearchConfig, textSearchConfigAttrList);
			} else {
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById.foundMoreThanOne",
					vargs, bsession);
			}
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { textSearchConfigId };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigById",
				vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return customTextSearchConfigObject;

	}

	/**
	 * customerRepositoryId is ignored, and attributes are always loaded.
	 */
	public BtextSearchConfig getTextSearchConfigByName(String textSearchConfigName, Long profileId,
		Long masterRepositoryId, Long customerRepositoryId, Bsession bsession) throws
		CatalogException
	{
		return getTextSearchConfigByName(textSearchConfigName, profileId, masterRepositoryId, true, bsession);
	}

	public BtextSearchConfig getTextSearchConfigByName( final String textSearchConfigName, final Long profileId,
		final Long masterRepositoryId, final boolean includeDetail, Bsession bsession) throws
		CatalogException
	{
		BtextSearchConfig textSearchConfig = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();

			getLogger().finest(new StringBuilder("Enter - textSearchConfigName = ").append(textSearchConfigName).toString());
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria =
				new SearchCriteria("name", "=", textSearchConfigName);
			searchCriteriaList.add(idSearchCriteria);
			
			// profileId takes precedence. masterRepositoryId filters only when profileId is null,
			// and with both null the match is by name alone.
			if (profileId != null) {
				idSearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteriaList.add(idSearchCriteria);
			} else if (masterRepositoryId != null) {
				idSearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
					masterRepositoryId);
				searchCriteriaList.add(idSearchCriteria);
			}
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// Get the text search configuration
			List<BtextSearchConfig> textSearchConfigList =
				DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfig(), searchCriteriaList,
						sortCriteriaList);

			// No match returns null without an exception; only more than one match is an error.
			if (textSearchConfigList != null && textSearchConfigList.size() == 1) {
				textSearchConfig = textSearchConfigList.get(0);
				// With includeDetail false, the attribute collection is left exactly as the entity
				// was loaded.
				if (includeDetail) {
					Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
					textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
				
					// Get the attributes of the text search configuration
					searchCriteriaList = new ArrayList<SearchCriteria>();
					idSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfigId);
					searchCriteriaList.add(idSearchCriteria);
					List<BtextSearchConfigAttr> textSearchConfigAttrList =
						DataAccessHelper.executeQuery( bsession, session, new BtextSearchConfigAttr() , searchCriteriaList,
							sortCriteriaList);
					if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0) {
						HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
						textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
						textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
					}
				}
			} else if (textSearchConfigList != null && textSearchConfigList.size() > 1) {
				Object[] vargs = { textSearchConfigName };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigByName.foundMoreThanOne",
					vargs, bsession);
			}
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { textSearchConfigName };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigByName",
				vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { textSearchConfigName };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigByName",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return textSearchConfig;
	}
}
