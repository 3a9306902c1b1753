package com.mitevan.epim.shared.facade;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.BobjLanguage;
import com.mitevan.epim.shared.model.Brole;
import com.mitevan.epim.shared.model.BroleGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for admin data: object languages, roles and their group links, and the language cache
 * refresh. Each method opens a CustomHibernateSession on the factory and calls closeIfLocal in
 * finally. An exception thrown while closing replaces any exception already on its way out.
 */
public class AdminFacade extends BaseFacade{

	private SessionFactory factory;
	private static EnvironmentManager env = EnvironmentManager.getInstance(); 
	
	/**
	 * Returns the language rows stored for the migration object's type and id, or null when the
	 * query returns null. Any failure other than a CatalogException is wrapped in one with the
	 * resolved object name.
	 */
	public List<BobjLanguage> getAllObjLanguagesForMigObj(Bsession bsession, BmigrationObj migObj) throws CatalogException {
		String objectName = "";
		List<BobjLanguage> retList = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().finest("Enter ");	
			
			objectName = migObj.getObjectType();
			
			// taxonomies and hierarchies store their languages under the code set
			if (objectName.equalsIgnoreCase("Taxonomy")|| objectName.equalsIgnoreCase("Hierarchy") ){
				objectName = "BcodeSet";
			}
			String sql =" FROM BobjLanguage olang WHERE (olang.objName = :objName AND olang.objId = :objId " 
			+ ")";
			Query query = session.createQuery(sql);
			query.setString("objName",objectName);
			query.setLong("objId", migObj.getObjectId());		
			List<BobjLanguage> results = query.list();
			
			
			if (results != null)
	    	{
				// The rows are copied into a new list so callers never get the query's own result
				// list.
				retList = new ArrayList<BobjLanguage>();
	    		Iterator<BobjLanguage> resultIter = results.iterator();	    		
	        	while(resultIter.hasNext())
	        	{
	        		retList.add(resultIter.next() );
	        	}
	    	}
			
			
		}
		catch (Exception e) 
		{
			
			getLogger().severe("EXCEPTION:  " + e.getMessage());
			getLogger().severe(e);
			// A CatalogException raised inside the try is passed through as is, so its message key
			// is kept.
			if(e instanceof CatalogException)
				throw(CatalogException)e;
			
			Object vargs[] = {objectName};
			throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
		}  		
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				
				getLogger().severe("EXCEPTION:-- " + e.getMessage());
				getLogger().severe(e);
				Object vargs[] = {objectName};
				throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
			}
		}
		
	
		getLogger().finest("Exit");
		return retList;
		
		
	}
	
	/** This method is added to refresh the lang cache for both local and remote (cluster - for Wildfly only)
	 * 
	 * @param bsession
	 */
	public void refreshLangInfoCache(Bsession bsession) {
		/** if it is jboss server, refresh their own cache..*/
		if(EnvironmentManager.getInstance().isJboss()) {
			// On JBoss only the local cache is refreshed; the remote bean and slaves are skipped.
			EnvironmentManager.getInstance().refreshLangInfoCache();
			return;
		}
		try {
			
			/** refresh their own cache .. useful for local*/
			EnvironmentManager.getInstance().refreshLangInfoCache();
			AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			
			// If the remote call fails, the outer catch ends the method and no slave is refreshed.
			remote.refreshLangInfoCache(bsession);	
			
			/** refresh all the slave servers*/
			int jobControllerType = EPIMUtility.getJobContollerType();
			LinkedHashSet<String>  jobControllerSlaveList = EPIMUtility.getJobContollerSlaveList(bsession);
			// Slaves are refreshed only when the controller type is 1 and the slave list is
			// non-empty. A null list counts as empty.
			if (jobControllerType == 1 && (jobControllerSlaveList != null && jobControllerSlaveList.size() >0)){
				Iterator<String> itr = jobControllerSlaveList.iterator(); 
				while (itr.hasNext()){
					String url = itr.next();
					// A failing slave is logged with its url, and the loop moves on to the next
					// one.
					try {
						AdminSSBRemote slaveRemote = (AdminSSBRemote) ServiceLocator.getInstance().getSlaveEJBRemote(url, "ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote", bsession);
						slaveRemote.refreshLangInfoCache(bsession);
					}catch(Exception e) {
						getLogger().severe(e);
						getLogger().severe(env.getMessageByLocale("ssb.admin.error.clear.cache", null)+url);
					} 
				}
			
			}
	
		}catch(Exception e) {
			getLogger().severe(e.getMessage());
			getLogger().severe(e);
		}
	}
	
	/**
	 * This method returns a List of all roles, sorted by name.
	 * 
	 * @param bsession
	 * @return List<Brole>
	 * @throws CatalogException
	 */
	public List<Brole> getRoleList(Bsession bsession) throws CatalogException 
	{
		List<Brole> roleList = new ArrayList<Brole>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			// The search criteria stay empty, so every role is returned, ordered by name
			// ascending.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();		
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
			roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession,session,new Brole(), searchCriteria, sortCriteria);
		} 
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			Object vargs[] = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getRoleList", vargs, e, bsession);
		}  
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade", "admin.facade.error.getRoleList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return roleList;
	}
	
	/**
	 * This method get the roles object on roleId
	 * 
	 * @param roleId
	 * @param fullyQualified - if true then return fully qualified object else basic object
	 * @return instance of Broles
	 * @throws CatalogException
	 */
	public Brole getRole(Long roleId, boolean fullyQualified, Bsession bsession) throws CatalogException 
	{
		Brole bRole = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - roleId: "+roleId);
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("roleId", "=", roleId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<Brole> roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession,session,new Brole(), searchCriteria, sortCriteria);
			// Zero or several matches both leave bRole null. Callers get null rather than an
			// exception for a missing id.
			if (roleList.size() == 1)
			{
				bRole = roleList.get(0);
				// Group links are loaded by the role id and replace whatever set the role carried.
				// An empty result gives an empty set, not null.
				if (fullyQualified)
				{
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("brole.roleId", "=", roleId);
					searchCriteria.add(mySearchCriteria);
					List<BroleGroup> roleGroupList = (List<BroleGroup>) DataAccessHelper.executeQuery(bsession,session,new BroleGroup(), searchCriteria, sortCriteria);
					Set<BroleGroup> bRoleGroupSet = new HashSet<BroleGroup>();
					if (bRoleGroupSet != null)
						bRoleGroupSet.addAll(roleGroupList);
					bRole.setBroleGroups(bRoleGroupSet);
				}
			}
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {roleId};
			throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
		}  
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {roleId};
				throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bRole;
	}

	/**
	 * This method get the roles object on name
	 * 
	 * @param name
	 * @param fullyQualified - if true then return fully qualified object else basic object
	 * @return instance of Broles
	 * @throws CatalogException
	 */
	public Brole getRole(String name, boolean fullyQualified, Bsession bsession) throws CatalogException 
	{
		Brole bRole = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - name: "+name);
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", name);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<Brole> roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession,session,new Brole(), searchCriteria, sortCriteria);
			// As with the id lookup, a role is returned only when exactly one row has this name.
			if (roleList.size() == 1)
			{
				bRole = roleList.get(0);
				if (fullyQualified)
				{
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("brole.roleId", "=", bRole.getRoleId());
					searchCriteria.add(mySearchCriteria);
					List<BroleGroup> roleGroupList = (List<BroleGroup>) DataAccessHelper.executeQuery(bsession, session, new BroleGroup(), searchCriteria, sortCriteria);
					Set<BroleGroup> bRoleGroupSet = new HashSet<BroleGroup>();
					if (bRoleGroupSet != null)
						bRoleGroupSet.addAll(roleGroupList);
					bRole.setBroleGroups(bRoleGroupSet);
				}
			}
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {name};
			throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
		}  
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {name};
				throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bRole;
	}
	
	/**
	 * This method will store or update the Brole object and replace its group assignments.
	 * 
	 * @param bRole
	 * @param groupList
	 * @param bsession
	 * @return the stored Brole
	 * @throws CatalogException
	 */
	public Brole storeRole(Brole bRole, List<Bgroup> groupList, Bsession bsession) throws CatalogException 
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - bRole: "+bRole.getName());
			// The transaction starts before the checks, so a rejected store is rolled back by
			// handleSessionException in the catch.
			trx = session.beginTransaction();
			StringBuffer errorMsg = new StringBuffer();	
			if( DataAccessHelper.doCheckObjectDuplicateName (
					   bRole.getName(),
					   bRole.getRoleId(),
					   bRole,
					   null,
					   bsession,
					   errorMsg)){
				Object vargs[] = { bRole.getName(),
						           errorMsg.toString()};
				throw new CatalogException("admin.facade",
						       "admin.facade.error.storeRole.duplicate",
						       vargs,
						       bsession);
			}

			
			// A null id marks a new role. It needs create privilege and gets a fresh UUID;
			// existing roles need canEdit instead.
			if (bRole.getRoleId() == null)	{
				boolean canCreate = SecurityFacade.getInstance().canCreateObject("Brole", bsession);
				if (!canCreate) {
					String msg = (String) getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
					Object vargs[] = { msg, bRole.getName()};
					throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
				}
				bRole.setUuid(DataAccessHelper.generateUUID());
			} else {
				if(!bRole.canEdit()) {
					String msg = (String) getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
					Object vargs[] = { msg, bRole.getName()};
					throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);							
				}
				// This second name check goes through getRole. It only fails when the name belongs
				// to a role with a different id.
				Brole duplicate = getRole(bRole.getName(), false, bsession);
				if (duplicate != null && duplicate.getRoleId().intValue() != bRole.getRoleId().intValue())
				{
					Object vargs[] = { bRole.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeRole.duplicate", vargs, bsession);
				}	
				if (bRole.getRoleId() != null)
				{
					// An id with no stored row is cleared so saveOrUpdate inserts the role as new
					// instead of updating a missing row.
					if(!DataAccessHelper.objectExists(bRole,"roleId",bRole.getRoleId(), bsession, session)){
						bRole.setRoleId(null);
					}					
					
				}
			}		
			// The role is saved before its links are touched, so a new role has an id for the
			// delete and the new BroleGroup rows.
			session.saveOrUpdate(bRole);
			
			// Group links are replaced, not merged. All existing links for the role go first, then
			// one link per listed group is saved.
			DataAccessHelper.sessionDelete(session,"from BroleGroup gu where gu.brole." +
					"roleId","id",bRole.getRoleId());
			if (groupList != null)
			{
				Set<BroleGroup> roleGroupSet = new HashSet<BroleGroup>();
				for (Bgroup group : groupList)
				{
					BroleGroup bRoleGroup = new BroleGroup(bRole, group);
					session.save(bRoleGroup);
					roleGroupSet.add(bRoleGroup);
				}
				bRole.setBroleGroups(roleGroupSet);
			}
			else 
				bRole.setBroleGroups(new HashSet<BroleGroup>());
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {				
				DataAccessHelper.handleSessionException(trx);				
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			
			// CatalogExceptions from the checks keep their own message key; other failures are
			// wrapped with the role name.
			if(e instanceof CatalogException)
				throw(CatalogException)e;
			Object vargs[] = {bRole.getName()};
			throw new CatalogException("admin.facade", "admin.facade.error.storeRole", vargs, e, bsession);
		} 
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {bRole.getName()};
				throw new CatalogException("admin.facade", "admin.facade.error.storeRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bRole;
	}
	
	
	/**
	 * Always returns true; every failure surfaces as a CatalogException instead.
	 */
	public boolean deleteRole(Brole brole, Bsession bsession) throws CatalogException 
	{
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - bgroup: "+ brole.getName());
			trx = session.beginTransaction();

			// The privilege check runs before anything is deleted, and a refusal is rolled back
			// through the catch.
			if (!brole.canDelete()){
				String msg = (String) getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, brole.getName()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);							
			
			}
			DataAccessHelper.sessionDelete(session,"from BroleGroup gu where gu.brole." +
					"roleGroupId","id",brole.getRoleId());
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session,"from Brole g where g." +"roleId","id",brole.getRoleId());
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {				
				DataAccessHelper.handleSessionException(trx);				
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = {brole.getName()};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
		}
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}
	
	/**
	 * Always returns true. An unknown id is reported as a privilege error with an empty name, the
	 * same as a role that cannot be deleted.
	 */
	public boolean deleteRole(Long roleId, Bsession bsession) throws CatalogException 
	{
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - groupId: "+ roleId);
			trx = session.beginTransaction();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("roleId", "=", roleId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			Brole brole = null;
			List<Brole> roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession, session, new Brole(), searchCriteria, sortCriteria);
			
			if (roleList.size() == 1){
				brole = roleList.get(0);
			}
			if(brole == null || !brole.canDelete()){
				String msg = (String) getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, (brole==null) ? "": brole.getName()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);							
			
			}
			// The loaded role is evicted and the session flushed, so the rows are removed by the
			// id-based deletes below and not through this object.
			session.evict(brole);
			session.flush();
			
			// the role with id 1 is the Administrator role and cannot be deleted
			if (roleId.intValue() == 1)
			{
				Object vargs[] = { roleId };
				throw new CatalogException("admin.facade", "admin.facade.error.deleteRole.Administrator", vargs, bsession);
			}
			
			// The links are committed in their own transaction before the role row is deleted. If
			// the role delete then fails, the links stay removed.
			DataAccessHelper.sessionDelete(session,"from BroleGroup gu where gu.brole." +
					"roleId","id",roleId);
			DataAccessHelper.commitHibernateTrx(trx);
			// A new transaction is needed because the previous one was committed just above.
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session,"from Brole g where g." +
					"roleId","id",roleId);
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {				
				DataAccessHelper.handleSessionException(trx);				
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = {roleId};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
		}
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

}
