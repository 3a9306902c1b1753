/*
 * Propagates cache invalidation from this server to the other EPIM nodes, and turns a web-service
 * Session into a Bsession. Most methods look up the AdminSSB remote stateless bean through
 * ServiceLocator and forward one cache call to it. When EnvironmentManager reports JBoss, they
 * return before any remote work. The combined methods clear the local DataCache first and the
 * remote one second. The full-cache and code-set methods also repeat their call on each
 * job-controller slave URL. Remote failures are logged at severe level instead of being thrown, so
 * a caller's own work is not rolled back by an unreachable node.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.restservice.RestFacade;
import com.mitevan.epim.restservice.model.TokenDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles common SSB remote code
 */
public class RemoteFacade
{
	/**
	 * Shared by every method. Its severe entries are the only record of a failed remote
	 * invalidation, because the methods swallow those exceptions.
	 */
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
	/**
	 * Reads the datacache.servers settings and builds the localized error text that names the
	 * failing slave or server.
	 */
	private static final EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Protected and static, so subclasses share these instances. rf_ lists a profile's
	 * repositories in removeLocalProfileCache, and sf_ is the facade passed to validateSession
	 * there.
	 */
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static SecurityFacade sf_ = SecurityFacade.getInstance();	 

	/**
	 * reloadRemoteFormatAttrIdToFormatAttrMap
	 * 
	 * @param bsession
	 */
	public static void reloadRemoteFormatAttrIdToFormatAttrMap(Bsession bsession)
	{
		// On JBoss the method does nothing at all. The same early return guards every remote-only
		// method below.
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			// The bean is looked up again on each call; this class keeps no stub between calls, so
			// a restarted remote node is picked up on the next invalidation.
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.reloadFormatAttrIdToFormatAttrMap();
		} catch (Exception e) {
			// A lookup or call failure is logged and dropped, and the caller continues as if the
			// reload had happened.
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * reloadElasticSearchProperties
	 * 
 	 * @param bsession
	 */
	public static void reloadElasticSearchProperties(Bsession bsession)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			// The bsession goes to the remote bean unchanged. Unlike its sibling methods, failures
			// here also print a stack trace.
			adminSSBRemote.reloadElasticSearchProperties(bsession);
		} catch (Exception e) {
			logger.severe(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * clearRemoteCache This need to be done for the remote cache.
	 * 
	 * @param bsession
	 */
	public static void clearRemoteCache(Bsession bsession)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			// The data cache is cleared before the language info is refreshed on the same bean. A
			// failure in either call skips the slave loop below, because control jumps to the
			// outer catch.
			adminSSBRemote.clearDataCache();
			adminSSBRemote.refreshLangInfoCache(bsession);
			int jobControllerType = EPIMUtility.getJobContollerType();
			// The slave list is read on every call with the caller's bsession. A null or empty set
			// means only the master bean is cleared.
			LinkedHashSet<String> slaveURLSet = EPIMUtility.getJobContollerSlaveList(bsession);
			// job controller type 1: also clear the cache on every slave
			if (jobControllerType == 1 && slaveURLSet!=null && slaveURLSet.size()>0){
				// Each slave runs in its own try, so one unreachable URL does not stop the others.
				// Its failure is logged as the localized message with the URL appended.
				Iterator<String> itr = slaveURLSet.iterator();
				while(itr.hasNext()){
					String url = itr.next();
					try{
						AdminSSBRemote slaveSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getSlaveEJBRemote(url,"ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote",bsession);
						slaveSSBRemote.clearDataCache();
						slaveSSBRemote.refreshLangInfoCache(bsession);
					}catch(Exception e){
						logger.severe(e);
						logger.severe(envMgr.getMessageByLocale("ssb.admin.error.clear.cache",null)+url);
					}
					
				}
			}
		} catch (Exception e) {
			// Reached when the master lookup or its calls fail. In that case no slave is
			// contacted.
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * clearRemoteServerCache Clears the cache of the servers configured in datacache.servers
	 * through their REST interface.
	 *
	 * @param bsession
	 * @param type
	 */
	public static void clearRemoteServerCache(Bsession bsession, String type)
	{
		
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		
		try {
			
			// Expected as a comma-separated list of server names. For example, "a,b" makes the
			// loop read datacache.servers.a.host, datacache.servers.a.port and so on, then the
			// same keys for b.
			String dataCacheServerListStr = envMgr.getConfig("datacache.servers");
			if(dataCacheServerListStr != null && dataCacheServerListStr.trim().length()>0)
			{
				// The delimiter is only the comma, so spaces stay in the names. "a, b" yields "
				// b", whose host key "datacache.servers. b.host" is unlikely to be set, so that
				// server is skipped.
				StringTokenizer st  = new StringTokenizer(dataCacheServerListStr,",");
				String sName = "";
				while(st.hasMoreTokens())
				{
					sName = st.nextToken();
					logger.fine(" adding server = " + sName);
	
					try{
	
						// The four settings are read per server name. Only the host is required.
						String hostName = envMgr.getConfig("datacache.servers."+sName+".host");
						String port = envMgr.getConfig("datacache.servers."+sName+".port");
						String username = envMgr.getConfig("datacache.servers."+sName+".username");
						String password = envMgr.getConfig("datacache.servers."+sName+".password");
	
						// A server without a host is skipped without an error; only the fine-level
						// line above records it.
						if(hostName == null || hostName.length() ==0)
							continue;
	
						// A missing or empty port becomes 8090, so host "h" alone gives a
						// RestFacade for h:8090. Missing credentials fall back to built-in
						// defaults.
						if(port == null || port.length() == 0) port = "8090";
						if(username == null || username.length() == 0) username = "system";
						if(password == null || password.length() == 0) password = "system";
	
						// A new RestFacade and login for each server. The token from login
						// authorizes the clearCache call, and type is forwarded unchanged.
						RestFacade restFacade = new RestFacade(hostName, port);
						TokenDTO token = restFacade.login("epim-client", "epim-client", username, password,null, null);
						restFacade.clearCache(token, type);					
	
					}catch(Exception e){
						// Per-server failures are logged with the server name and the loop moves
						// on to the next name.
						logger.severe(e);
						logger.severe(envMgr.getMessageByLocale("ssb.admin.error.clear.cache",null)+sName);
					}
	
				} // while ends
				
			} // if for datacache servers list	
			
		} catch (Exception e) {
			// Only reached if something outside the per-server try fails, such as reading the
			// server list.
			logger.severe("Can not access remote server cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * Clears the local DataCache, then asks the remote node to do the same. On JBoss only the
	 * local clear has an effect. An exception from the local clear is not caught here, and then
	 * the remote clear does not run.
	 */
	public static void clearRemoteAndLocalCache(Bsession bsession)
	{
		DataCache.clearCache(bsession);
		clearRemoteCache(bsession);
	}

	/**
	 * removeRemoteMasterRepositoryCache
	 * 
	 * @param repositoryId
	 */
	public static void removeRemoteMasterRepositoryCache(Long repositoryId, Bsession bsession)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			// Only the master bean is told. Unlike clearRemoteCache, no slave URLs are contacted.
			adminSSBRemote.removeMasterRepositoryCache(repositoryId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeRemoteAndLocalMasterRepositoryCache
	 * 
	 * @param repositoryId
	 */
	public static void removeRemoteAndLocalMasterRepositoryCache(Long repositoryId, Bsession bsession)
	{
		// The local removal comes first and is not wrapped. If it throws, the remote removal is
		// skipped and the exception reaches the caller.
		DataCache.removeMasterRepositoryObject(repositoryId);
		removeRemoteMasterRepositoryCache(repositoryId,bsession);
	}
	
	/**
	 * removeCustomCodeSetDetailMap
	 * 
	 * @param codeSetId
	 * @param bsession
	 */
	public static void removeCustomCodeSetDetailMap(Long codeSetId, Bsession bsession)
	{
		try {
			// The local removal runs before the JBoss check, so the local map is cleared on every
			// platform. Being inside the try, a local failure is logged and skips the remote call.
			DataCache.removeCustomCodeSetDetailMap(codeSetId);
			
			if (EnvironmentManager.getInstance().isJboss()) {
				return;	
			}
			
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeCustomCodeSetDetailMap(codeSetId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeLocalProfileCache: removes the profile and its master repositories
	 * from the local cache
	 * 
	 * @param profileId   
	 * @param session  
	 */
	public static void removeLocalProfileCache(Long profileId , Session session)
	{
		try {
			// The profile leaves the local cache before the session is validated. If validation
			// throws, the profile is already gone but its repositories stay cached, and the
			// exception is only logged.
			DataCacheManager.removeProfile(profileId);
			
			Bsession bsession = validateSession(session,sf_);
			// A null list means no repositories to evict. Only the local DataCacheManager is
			// touched in this method.
			List<BmasterRepository> repoList = rf_.getMasterRepositoryListByProfileId(profileId, bsession);
			if (repoList!=null) {
				Iterator<BmasterRepository> masterRepositoryListIterator = repoList.iterator();
				while (masterRepositoryListIterator.hasNext())
				{
					BmasterRepository masterRepo = masterRepositoryListIterator.next();
					// Both the repository object and its master detail are evicted for each
					// repository of the profile, so no stale detail outlives its repository.
					DataCacheManager.removeMasterRepositoryObject(masterRepo.getMasterRepositoryId(),bsession);
					DataCacheManager.removeMasterDetail(masterRepo.getMasterRepositoryId());
				}
			}
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * removeDynamicAssocMap
	 * 
	 * @param profileId
	 * @param dynControlFmtAttrId
	 */
	public static void removeDynamicAssocMap(Long profileId, Long dynControlFmtAttrId, Bsession bsession)
	{
		// The local entry is removed outside the try, so its exceptions propagate and prevent the
		// remote call. The remote removal follows only when not on JBoss.
		DataCache.removeDynamicAssocMap(profileId, dynControlFmtAttrId);
		
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.removeDynamicAssocMap(profileId, dynControlFmtAttrId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * removeDynamicAssocMap
	 * 
	 * @param session
	 * @param dynAssocId
	 */
	public static void removeDynamicAssocMap(Session session, Long dynAssocId)
	{
		try {
			// Remove from local
			removeDynAssoc(dynAssocId);

			if (EnvironmentManager.getInstance().isJboss()) {
				return;	
			}
			
			// Remove From remote
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// The remote bean gets the Session and the association id rather than the ids resolved
	 		// locally, so it does its own resolution.
	 		adminSSBRemote.removeDynamicAssocMap(session, dynAssocId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * Maps a dynamic association id to its profile id, then to a format attribute of that profile,
	 * and evicts the matching (profile, format attribute) entry from the local DataCache. Both
	 * queries run on one CustomDbConnection. Exceptions end the lookup without reaching the
	 * caller, so no entry is removed in that case.
	 */
	private static void removeDynAssoc(Long dynAssocId){
		PreparedStatement pst = null;
		ResultSet rs = null;
		// Stays empty on other databases, so the second query has no table hint there.
		String withNoLock="";
		CustomDbConnection customConnection = null;

		try{

			// Released by closeIfLocal in the finally block rather than by a plain close.
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection();

			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}

			// The association id is embedded in the SQL as its int value. This first query carries
			// no table hint.
			String query = "select profile_id from b_dyn_assoc where dyn_assoc_id = "+dynAssocId.intValue();

			pst = conn.prepareStatement(query);

			rs = pst.executeQuery();

			// Zero marks "no association row found". A missing row keeps it at 0, and the second
			// lookup is skipped.
			int profileId = 0;

			if(rs.next()) {
				profileId = rs.getInt(1);
			}

			// Closed here because rs and pst are reassigned below, and the finally block can only
			// close the last statement and result set.
			rs.close();
			pst.close();

			if(profileId>0){

				// With SQL Server, profile 12 and association 7, this reads "select format_attr_id
				// from b_format_attr WITH (NOLOCK) where profile_id = 12 and dyn_assoc_id = 7".
				query = "select format_attr_id from b_format_attr "+withNoLock+" where profile_id = "+profileId+" and dyn_assoc_id = "+dynAssocId.intValue();

				logger.fine("query: " + query);

				pst = conn.prepareStatement(query);

				rs = pst.executeQuery();

				// Only the first matching format attribute is evicted, even if several rows match.
				if(rs.next()) {

					int fmtAttrId = rs.getInt(1);
					DataCache.removeDynamicAssocMap(new Long(profileId), new Long(fmtAttrId));

				}

			}

		}catch(Exception e){

		}finally{
			// Each close has its own try, so a failing result-set close still lets the statement
			// and connection be released.
			try{ if (rs != null) rs.close(); }catch(Exception e) {}
			try{ if (pst != null) pst.close(); }catch(Exception e) {}
			try{ if (customConnection != null) customConnection.closeIfLocal(); }catch(Exception e) {}
		}
	}

	/**
	 * removeRepositoryAttrNameList
	 * 
	 * @param repositoryId
	 */
	public static void removeRepositoryAttrNameList(Long repositoryId, Bsession bsession)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.removeRepositoryAttrNameList(repositoryId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * clearRemoteAndLocalCodeSetCache This need to be done for the remote cache.
	 *  
	 * @param codeSetId	 
	 */
	public static void clearRemoteAndLocalCodeSetCache(Long codeSetId, Bsession bsession)
	{
		// Local first, then remote. On JBoss only the local clear has an effect, and a local
		// exception is not caught here.
		DataCache.clearCodeSetCache(codeSetId,bsession);
		clearRemoteCodeSetCache(codeSetId,bsession);
	}	
	
	/**
	 * clearRemoteCodeSetCache This need to be done for the remote cache.
	 *  
	 * @param codeSetId	 
	 */
	public static void clearRemoteCodeSetCache(Long codeSetId, Bsession bsession)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			// The master bean is cleared first, then each slave, in the same fan-out as
			// clearRemoteCache. A master failure skips every slave.
			adminSSBRemote.clearCodeSetCache(codeSetId, bsession);
			int jobControllerType = EPIMUtility.getJobContollerType();
			LinkedHashSet<String> slaveURLSet = EPIMUtility.getJobContollerSlaveList(bsession);
			if (jobControllerType == 1 && slaveURLSet!=null && slaveURLSet.size()>0){
				Iterator<String> itr = slaveURLSet.iterator();
				while(itr.hasNext()){
					String url = itr.next();
					try{
						AdminSSBRemote slaveSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getSlaveEJBRemote(url,"ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote",bsession);
						slaveSSBRemote.clearCodeSetCache(codeSetId, bsession);
					}catch(Exception e){
						logger.severe(e);
						logger.severe(envMgr.getMessageByLocale("ssb.admin.error.clear.cache",null)+url);
					}
				}
			}
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}	
	}

	/**
	 * updateRemoteAndLocalCodeSetCache This need to be done for the remote cache.
	 *  
	 * @param codeSetId
	 * @param codeSetDetailId
	 */
	public static void updateRemoteAndLocalCodeSetCache(Long codeSetId, Long codeSetDetailId, String oldCodeToRemove, Bsession bsession)
	{
		// oldCodeToRemove and both ids are passed unchanged to the local update and then to the
		// remote one, so both caches apply the same change.
		DataCache.updateCodeSetCache(codeSetId,codeSetDetailId, oldCodeToRemove, bsession);
		updateRemoteCodeSetCache(codeSetId, codeSetDetailId, oldCodeToRemove, bsession);
	}	
	
	/**
	 * updateRemoteCodeSetCache This need to be done for the remote cache.
	 *  
	 * @param codeSetId
	 * @param codeSetDetailId
	 */
	public static void updateRemoteCodeSetCache(Long codeSetId, Long codeSetDetailId, String oldCodeToRemove, Bsession bsession)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			// Same master-then-slaves order as clearRemoteCodeSetCache, with the update call in
			// place of the clear.
			adminSSBRemote.updateCodeSetCache(codeSetId, codeSetDetailId, oldCodeToRemove, bsession);
			int jobControllerType = EPIMUtility.getJobContollerType();
			LinkedHashSet<String> slaveURLSet = EPIMUtility.getJobContollerSlaveList(bsession);
			if (jobControllerType == 1 && slaveURLSet!=null && slaveURLSet.size()>0){
				Iterator<String> itr = slaveURLSet.iterator();
				while(itr.hasNext()){
					String url = itr.next();
					try{
						AdminSSBRemote slaveSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getSlaveEJBRemote(url,"ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote",bsession);
						slaveSSBRemote.updateCodeSetCache(codeSetId, codeSetDetailId, oldCodeToRemove, bsession);
					}catch(Exception e){
						logger.severe(e);
						logger.severe(envMgr.getMessageByLocale("ssb.admin.error.clear.cache",null)+url);
					}
				}
			}
		} catch (Exception e) {
			// Unlike the other methods, this one logs the message with a prefix and then the
			// exception object itself.
			logger.severe("Can not access remote cache:"+e.getMessage());
			logger.severe(e);
		}

	}	
	
	/**
	 * removeAssocGroupList
	 * 
	 * @param profileId
	 */
	public static void removeAssocGroupList(Long profileId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			// Only the remote cache is changed by this method; the local DataCache is not touched.
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.removeAssocGroupList(profileId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeAttrGroup
	 * 
	 * @param attrGroupId
	 */
	public static void removeAttrGroup(Long attrGroupId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try{
	 		// Same pattern: JBoss skips it, otherwise a single call on a freshly looked-up master
	 		// bean.
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeAttrGroup(attrGroupId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeAttrGroupList
	 * 
	 * @param profileId
	 */
	public static void removeAttrGroupList(Long profileId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			// Keyed by profile id, like removeAssocGroupList, removeAttrTabList and
			// removeFormatAttrIndustryList.
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.removeAttrGroupList(profileId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeAttrTab
	 * 
	 * @param attrTabId
	 */
	public static void removeAttrTab(Long attrTabId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.removeAttrTab(attrTabId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeAttrTabList
	 * 
	 * @param profileId
	 */
	public static void removeAttrTabList(Long profileId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			adminSSBRemote.removeAttrTabList(profileId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 * removeLanguageList
	 */
	public static void removeLanguageList()
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try{
			AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			// Takes no key, so the remote node drops its whole language list.
			adminSSBRemote.removeLanguageList();
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}	
	
	/**
	 * removeCodeSetAutoCreatesList
	 * 
	 * @param codeSetId
	 */
	public static void removeCodeSetAutoCreatesList(Long codeSetId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeCodeSetAutoCreatesList(codeSetId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * removeCodeSetDetailHash
	 * 
	 * @param codeSetId
	 */
	public static void removeCodeSetDetailHash(Long codeSetId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// Removes the code-set detail hash on the master bean only; slaves are not contacted
	 		// here.
	 		adminSSBRemote.removeCodeSetDetailHash(codeSetId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * updateCodeSetDetailHash
	 * 
	 * @param csd
	 * @param oldCodeToRemove
	 */
	public static void updateCodeSetDetailHash(BcodeSetDetail csd, String oldCodeToRemove)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// The whole detail object goes to the remote bean along with the old code. Whether it
	 		// is copied depends on how the bean is invoked.
	 		adminSSBRemote.updateCodeSetDetailHash(csd, oldCodeToRemove);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}	

	/**
	 * removeCodeSetLevelList
	 * 
	 * @param codeSetId
	 */
	public static void removeCodeSetLevelList(Long codeSetId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeCodeSetLevelList(codeSetId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}	
	
	/**
	*removeFormatAttrIndustryList
	*
	* @param profileId
	*/
	public static void removeFormatAttrIndustryList(Long profileId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeFormatAttrIndustryList(profileId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	 *removeItemSecurityMap
	 *
	 * @param repositoryId
	 */
	public static void removeItemSecurityMap(Long repositoryId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeItemSecurityMap(repositoryId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	/**
	*removeLinkRelationshipList
	*
	* @param repositoryId
	*/
	public static void removeLinkRelationshipList(Long repositoryId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeLinkRelationshipList(repositoryId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	/**
	*removeMasterDetail
	*
	* @param masterRepositoryId
	*/
	public static void removeMasterDetail(Long masterRepositoryId)
	{
		
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// Only the remote side is cleared. removeLocalProfileCache is the path that evicts
	 		// master detail locally.
	 		adminSSBRemote.removeMasterDetail(masterRepositoryId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	/**
	*removeProfile
	*
	* @param profileId
	*/
	public static void removeProfile(Long profileId)
	{
		
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try{
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// The remote counterpart to the profile eviction done locally in
	 		// removeLocalProfileCache.
	 		adminSSBRemote.removeProfile(profileId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	
	/**
	*removePropertyList
	*
	* @param objId
	* @param objType
	*/
	public static void removePropertyList(Long objId, String objType)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// The object id and type string are forwarded as a pair without any checks here.
	 		adminSSBRemote.removePropertyList(objId, objType);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	/**
	*removeRepositoryFmtAttrMappingList
	*
	* @param masterRepoId
	*/
	public static void removeRepositoryFmtAttrMappingList(Long masterRepoId)
	{
		
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeRepositoryFmtAttrMappingList(masterRepoId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	
	/**
	*removeUser
	*
	* @param userId
	*/
	public static void removeUser(Long userId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// User, group and login caches are separate remote calls, so evicting all three needs
	 		// all three methods.
	 		adminSSBRemote.removeUser(userId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	/**
	*removeUserGroups
	*
	* @param userId
	*/
	public static void removeUserGroups(Long userId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeUserGroups(userId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
	
	
	/**
	*removeUserLogin
	*
	* @param userId
	*/
	public static void removeUserLogin(Long userId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeUserLogin(userId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}

	/**
	* Handles session validation
	*
	* @param session
	* @param sf SecurityFacade 
	* @return Bsession
	*/
	public static Bsession validateSession(Session session, SecurityFacade sf) throws Exception 
	{
		// Unlike the cache methods, this one throws to its caller. Each rejection below raises a
		// plain Exception with a descriptive message.
		if (session == null) {
			throw new Exception("Session is null.");
		}
		Bsession bs = null;
		try {
			// The client's session id is looked up in the stored login sessions. A lookup failure
			// is rethrown as a new Exception that carries only the original message.
			bs = EPIMUtility.getLoginSessionById(new Long(session.getSessionId()));
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		// An id with no stored session is rejected, and the message names the id.
		if (bs == null)	{
			throw new Exception("Session does not exist, session id:" +session.getSessionId());
		}
		// The stored session must belong to the user the client claims. For example, a stored user
		// 5 with session.getUserId() of 6 is rejected. A stored session without a user would fail
		// here with a NullPointerException.
		if (bs.getBuser().getUserId().longValue()!=session.getUserId()) {
			throw new Exception("Session does not match user profile, session id:" +session.getSessionId());
		}
		return bs;
	}


	/**
	*removeExportTemplate
	*
	* @param templateId
	*/
	public static void removeExportTemplate(Long templateId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try {
	 		// Import and export templates are evicted by separate remote calls with the same
	 		// template-id key.
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		adminSSBRemote.removeExportTemplate(templateId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}


	/**
	*removeImportTemplate
	*
	* @param templateId
	*/
	public static void removeImportTemplate(Long templateId)
	{
		if (EnvironmentManager.getInstance().isJboss()) {
			return;
		}
		
		try{
	 		AdminSSBRemote adminSSBRemote = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
	 		// Same remote-only pattern as removeExportTemplate, with failures logged and dropped.
	 		adminSSBRemote.removeImportTemplate(templateId);
		} catch (Exception e) {
			logger.severe("Can not access remote cache.");
			logger.severe(e.getMessage());
		}
	}
}
