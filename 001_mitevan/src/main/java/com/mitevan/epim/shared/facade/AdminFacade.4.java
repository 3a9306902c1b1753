package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * A facade layer to the hibernate
 * data access layer to perform 1 or more
 * steps in a data persistence operation for
 * admin stuff.
 *
 */

public class AdminFacade extends BaseFacade {

	private SessionFactory factory;
	/**
	 * A single EnvironmentManager shared by all instances, used here for localized display names.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	/**
	 * Shared by all instances, so concurrent language cache loads do not overlap.
	 */
	private static Object lockLanguages = new Object();
	
	/**
	 * All groups, with no filter, ordered by name ascending.
	 */
	public List<Bgroup> getGroupList(Bsession bsession) throws CatalogException {
		List<Bgroup> groupList = new ArrayList<Bgroup>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
	
	        groupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
		}
		finally
		{
			// A close failure is rethrown as a CatalogException. Because it is thrown from
			// finally, it replaces any exception already propagating from the try block.
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return groupList;
	}

	/**
	 * All capabilities, with no filter, ordered by name ascending.
	 */
	public List<Bcapability> getCapabilityList(Bsession bsession) throws CatalogException {
		List<Bcapability> capabilityList = new ArrayList<Bcapability>();
		CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
	
			capabilityList = DataAccessHelper.executeQuery(bsession, session, new Bcapability(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return capabilityList;
	}

	
	/**
	 * get full list of all languages from database, and DO NOT cache it in memory
	 */
	public List<Blanguage> getAllLanguageListFromDB(Bsession bsession) throws CatalogException {
		// Default order is sequenceNum ascending.
		return getAllLanguageListFromDB("sequenceNum", true, bsession);
	}
	
	/**
	 * Runs with the system user session, so the result does not depend on any caller. No session
	 * is attached to the error.
	 */
	public List<Blanguage> getAllLanguageListFromDB() throws CatalogException {
		// gets list from database, but does not put in memory
        getLogger().log(Level.FINE, "Enter");
		try
		{
	        Bsession systemSession = DataAccessHelper.getSystemUserSession();
	        getLogger().log(Level.INFO, "Exit");
	        return this.getAllLanguageListFromDB("sequenceNum", true, systemSession);
	     }
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, null);
		}
	}

	/**
	 * Builds a map from localized display name to object type name. The TreeMap sorts entries by
	 * display name in the session's locale, regardless of the HashMap iteration order. Types not
	 * listed below are skipped. If two types resolve to the same display name, the later one
	 * overwrites the earlier.
	 */
	public TreeMap<String,String> getObjNamesForMultiLangExport(Bsession bsession) throws CatalogException {
		TreeMap<String,String> nameHash = new TreeMap<String,String>();
		
		HashMap<String, LinkedHashMap<String,String>> objLangHash = EPIMConstants.getObjLanguageTranslatedAttrMap();
		Iterator<String> iter = objLangHash.keySet().iterator();
		while (iter.hasNext()) {
			String ObjType = iter.next();
			
			if (ObjType.equals("BattrGroup")) {
				String objectDisplayName = env.getMessageByLocale("BattrGroup.entityGroupDisplayName",bsession,"Attribute Groups");
				nameHash.put(objectDisplayName,"BattrGroup");
			} else if (ObjType.equals("BattrTab")) {
				String objectDisplayName = env.getMessageByLocale("BattrTab.entityGroupDisplayName",bsession,"Attribute Tabs");
				nameHash.put(objectDisplayName,"BattrTab");
			} else if (ObjType.equals("BcodeSet")) {
				String objectDisplayName = env.getMessageByLocale("BcodeSet.entityGroupDisplayName",bsession,"Code Sets");
				nameHash.put(objectDisplayName,"BcodeSet");
			} else if (ObjType.equals("BcodeSetDetail")) {
				String objectDisplayName = env.getMessageByLocale("BcodeSetDetail.entityGroupDisplayName",bsession,"Code Set Details");
				nameHash.put(objectDisplayName,"BcodeSetDetail");
			} else if (ObjType.equals("BcodeSetType")) {
				String objectDisplayName = env.getMessageByLocale("BcodeSetType.entityGroupDisplayName",bsession,"Code Set Folders");
				nameHash.put(objectDisplayName,"BcodeSetType");			
			} else if (ObjType.equals("BfileDefinition")) {
				String objectDisplayName = env.getMessageByLocale("BfileDefinition.entityGroupDisplayName",bsession,"File Definitions");
				nameHash.put(objectDisplayName,"BfileDefinition");
			} else if (ObjType.equals("BformatAttr")) {
				String objectDisplayName = env.getMessageByLocale("BformatAttr.entityDisplayName",bsession,"Attributes");
				nameHash.put(objectDisplayName,"BformatAttr");
			} else if (ObjType.equals("Bgroup")) {
				String objectDisplayName = env.getMessageByLocale("Bgroup.entityGroupDisplayName",bsession,"Groups");
				nameHash.put(objectDisplayName,"Bgroup");
			} else if (ObjType.equals("BimportConfig")) {
				String objectDisplayName = env.getMessageByLocale("BimportConfig.entityDisplayName",bsession,"Import Template Folders");
				nameHash.put(objectDisplayName,"BimportConfig");
			} else if (ObjType.equals("Blanguage")) {
				String objectDisplayName = env.getMessageByLocale("Blanguage.entityDisplayName",bsession,"Languages");
				nameHash.put(objectDisplayName,"Blanguage");
			} else if (ObjType.equals("BmasterRepository")) {
				String objectDisplayName = env.getMessageByLocale("Repository.entityGroupDisplayName",bsession,"Repositories");
				nameHash.put(objectDisplayName,"BmasterRepository");
			} else if (ObjType.equals("Bprofile")) {
				String objectDisplayName = env.getMessageByLocale("Bprofile.entityGroupDisplayName",bsession,"Profiles");
				nameHash.put(objectDisplayName,"Bprofile");
			} else if (ObjType.equals("BpubContext")) {
				String objectDisplayName = env.getMessageByLocale("BpubContext.entityGroupDisplayName",bsession,"Templates");
				nameHash.put(objectDisplayName,"BpubContext");
			} else if (ObjType.equals("BpubContextGroup")) {
				String objectDisplayName = env.getMessageByLocale("BpubContextGroup.entityGroupDisplayName",bsession,"Template Folders");
				nameHash.put(objectDisplayName,"BpubContextGroup");
			} else if (ObjType.equals("BrepositoryGroup")) {
				String objectDisplayName = env.getMessageByLocale("BrepositoryGroup.entityGroupDisplayName",bsession,"Repository Folders");
				nameHash.put(objectDisplayName,"BrepositoryGroup");
			} else if (ObjType.equals("BrmtDsn")) {
				String objectDisplayName = env.getMessageByLocale("BrmtDsn.entityGroupDisplayName",bsession,"Data Sources");
				nameHash.put(objectDisplayName,"BrmtDsn");
			} else if (ObjType.equals("BuserPreference")) {
				String objectDisplayName = env.getMessageByLocale("BuserPreference.entityDisplayName",bsession,"User Preferences");
				nameHash.put(objectDisplayName,"BuserPreference");
			} else if (ObjType.equals("Messages")) {
				String objectDisplayName = env.getMessageByLocale("label.multiLanguage.eMessages",bsession,"Messages");
				nameHash.put(objectDisplayName,"Messages");
			}
		}
		return nameHash;
	}
	
	/**
	 * Always queries through Hibernate and never reads or writes DataCacheManager. sortBy is
	 * handed to SortCriteria unchanged as a property name, unlike loadLanguageList, which maps it
	 * to a column.
	 */
	public List<Blanguage> getAllLanguageListFromDB(String sortBy, boolean asc, Bsession bsession) throws CatalogException {
		List<Blanguage> langList = new ArrayList<Blanguage>();
		CustomHibernateSession chSession = null;
		
		getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (langList == null || langList.size()==0) // check if langList updated already
			{
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				SortCriteria mySort = new SortCriteria(sortBy);	// col name
				mySort.setAscendingOrder(asc);
				sortCriteria.add(mySort);
		
				langList = DataAccessHelper.executeQuery(bsession, session, new Blanguage(), searchCriteria, sortCriteria);
			}
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return langList;
	}
	
	public List<Blanguage> getLanguageList(Bsession bsession) throws CatalogException {
		// "sequenceNum" is not "name" or "extension", so a load triggered from here orders by
		// sequence_num.
		return getLanguageList(bsession, "sequenceNum");
	}
	
	/**
	 * @param sortBy if unknown column name, it defaults to SEQNO
	 */
	public List<Blanguage> getLanguageList(Bsession bsession, String sortBy) throws CatalogException {
		List<Blanguage> langList = new ArrayList<Blanguage>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			// When the cache already holds languages, sortBy is ignored and the cached order is
			// returned.
			langList = DataCacheManager.getLanguageList();
			if (langList == null || langList.size()==0) // check if langList updated already
				langList = loadLanguageList(sortBy);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return langList;
	}
	
	/**
	 * @param sortBy if unknown column name, it defaults to SEQNO
	 */
	public List<Blanguage> loadLanguageList(String sortBy) {
		return loadLanguageList(sortBy,false);
	}
	/**
	 * With reload true, the database is queried and both caches are replaced even when the list is
	 * already cached.
	 */
	public List<Blanguage> loadLanguageList(String sortBy, boolean reload) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		List<Blanguage> langList = DataCacheManager.getLanguageList();
		
		HashMap<String,Blanguage> extMap = null;
		
		// The lock is static, so language loads are serialized across every AdminFacade instance.
		// The emptiness check below tests the list read from the cache before the lock was taken.
		synchronized(lockLanguages)
		{
			try
			{
				// Without reload, a non-empty cached list is returned as is, whatever sortBy asks
				// for. The order of the cached list is the order used by the load that filled it.
				if ((langList!=null) && (langList.size()>0) && (reload==false))
				{
					return langList;
				}
				// A fresh list is built so the cached list is never mutated while a reload is in
				// progress.
				langList = new ArrayList<Blanguage>();
				extMap = new HashMap<String,Blanguage>();
				// Any sortBy other than "name" or "extension" (case-insensitive), including null,
				// orders by sequence_num. So only one of these three fixed column names is ever
				// appended to the SQL. For example, "sequenceNum" becomes sequence_num.
				String orderCol = "sequence_num";
				if (sortBy!=null)
				{
					if (sortBy.equalsIgnoreCase("name"))
						orderCol = "name";
					else if (sortBy.equalsIgnoreCase("extension"))
						orderCol = "extension";
				}
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				String sql = "select language_id, name, description, extension, default_ind, active_ind, type_ind, sequence_num, all_languages, uuid from B_LANGUAGE order by " + orderCol;
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				while (rs.next()) {
					long id = rs.getLong(1);
					String name = rs.getString(2);
					String desc = rs.getString(3);
					String ext  = rs.getString(4);
					long defInd = rs.getLong(5);
					long actInd = rs.getLong(6);
					long typInd = rs.getLong(7);
					long seqNum = rs.getLong(8);
					String allLanguages  = rs.getString(9);
					String uuid = rs.getString(10);
					Blanguage lang = new Blanguage();
					lang.setName(name);
					lang.setLanguageId(id);
					lang.setDescription(desc);
					lang.setExtension(ext);
					// ResultSet.getLong returns 0 for SQL NULL, so a null indicator or sequence
					// number is stored as 0.
					lang.setDefaultInd(new Long(defInd));
					lang.setActiveInd(new Long(actInd));
					lang.setTypeInd(new Long(typInd));
					lang.setSequenceNum(new Long(seqNum));
					lang.setAllLanguages(allLanguages);
					lang.setUuid(uuid);
					langList.add(lang);
					// Keyed by extension. If two rows share an extension, the row that comes later
					// in the chosen order replaces the earlier one. A null extension is kept under
					// the null key.
					extMap.put(ext, lang); 
				}
				if (rs!=null)
					rs.close();
				// Both caches are replaced only after every row has been read. The list is stored
				// before the extension map.
				DataCacheManager.putLanguageList(langList);
				DataCacheManager.putLanguageExtHash(extMap); 
			}
			catch (Exception e)
			{
				// on failure the list read so far is returned and the cache is left unchanged
			}
			finally
			{
				try {
					if (stmt!=null)
						stmt.close();
				} catch (Exception e) {}
				if (customConnection != null)
				{
					try	{
						customConnection.closeIfLocal();
					} catch (Exception e)	{}
				}
			}
		}
		return langList;
	}
	
	/* If the cached language hash is empty, the language list is loaded from the DB into memory first
	 */
	public Blanguage getLanguage(Long langId, Bsession bsession) throws CatalogException {
		LinkedHashMap<Long,Blanguage> langHash = null;
		Blanguage language = null;
		// A null id returns null without opening a session or touching the cache.
		if (langId==null)
			return null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			langHash = DataCacheManager.getLanguageHash();
			if (langHash == null || langHash.size()==0) // check if langHash updated already
			{
				// This call is made only for its side effect of loading the language caches. Its
				// return value is not needed.
				getLanguageList(bsession); // if langHash not updated, then update it
			}
			// The hash is read again after the load. If it is still null or lacks langId, null is
			// returned.
			langHash = DataCacheManager.getLanguageHash();
			if (langHash!=null)
				language = (Blanguage)langHash.get(langId);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return language;
	}

    /**
     * to get a group as system user.
     */
     public Bgroup getGroupAsSystemUser(Long groupId, boolean fullyQualified, Bsession bsession) throws CatalogException {
           try {
               return getGroup(groupId, fullyQualified, DataAccessHelper.getSystemUserSession());
           } catch (Exception e) {
               Object[] vargs = new Object[]{groupId};
               throw new CatalogException("admin.facade", "admin.facade.error.getGroupAsSystemUser", vargs, e, bsession);
           }
     }

	/**
	 * Returns null unless exactly one group matches. When fullyQualified is set, the group's users
	 * are attached. Otherwise the user set is empty, so bgroupUsers is never null on a returned
	 * group.
	 */
	public Bgroup getGroup(Long groupId, boolean fullyQualified, Bsession bsession) throws CatalogException {
		Bgroup bGroup = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try 
		{
		    chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
	
			getLogger().log(Level.INFO, "Enter - groupId: " + groupId + " fullyQualified: " + fullyQualified);
	
			// build search criteria
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("groupId", "=", groupId);
			searchCriteria.add(mySearchCriteria);
			// sort criteria
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			// execute the query
			List<Bgroup> groupList = DataAccessHelper.executeQuery(bsession, session,new Bgroup(),searchCriteria,sortCriteria);
			// if 1 and only 1 piece of data came back, we have found the group
			if (groupList.size()==1)
			{
				bGroup = (Bgroup)groupList.get(0);
				// if fully qualified we want to get the user lists
				if (fullyQualified)
				{
					// add search crit to group User
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
					searchCriteria.add(mySearchCriteria);
					List<BgroupUser> groupUserList = DataAccessHelper.executeQuery(bsession, session,new BgroupUser(),searchCriteria,sortCriteria);
					// for each piece of group mapping data, we have to go get the user
					Iterator<BgroupUser> groupUserIterator = groupUserList.iterator();
					while (groupUserIterator.hasNext())
					{
						BgroupUser groupUser = (BgroupUser)groupUserIterator.next();
						searchCriteria = new ArrayList<SearchCriteria>();
						// Each mapping row must have a Buser. A null one fails here and surfaces
						// as a CatalogException.
						mySearchCriteria = new SearchCriteria("userId", "=", groupUser.getBuser().getUserId());
						searchCriteria.add(mySearchCriteria);
						List<Buser> userList = DataAccessHelper.executeQuery(bsession, session,new Buser(),searchCriteria,sortCriteria);
						// should only get 1
						if (userList.size()==1)
							groupUser.setBuser((Buser)userList.get(0));
					}
					// bind the users to the group
					Set<BgroupUser> groupUserSet = new HashSet<BgroupUser>();
					groupUserSet.addAll(groupUserList);
					bGroup.setBgroupUsers(groupUserSet);
				}
				else
				{
					bGroup.setBgroupUsers(new HashSet<BgroupUser>());
				}
			}
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{groupId};
            throw new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{groupId};
		            throw new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return bGroup;
	}

}
