package com.mitevan.epim.shared.facade;

import com.mitevan.epim.restservice.model.ServerPropertyDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Administrative lookups for users, impersonation and server properties. Each method opens its own
 * connection or session per call and releases it through closeIfLocal.
 */
public class AdminFacade extends BaseFacade {

	private  SessionFactory factory;

	/**
	 * Static, so every AdminFacade instance shares the same lock around the server property
	 * caches.
	 */
	private static Object lockServerProp = new Object();


	/**
	 * Returns true when at least one B_GROUP_USER row links the user to group 1. Several matching
	 * rows still give true.
	 */
	public boolean checkAdminGroupForUser( Long userId,  Bsession bsession ) throws CatalogException
	{
		PreparedStatement  st = null;
		ResultSet		   rs = null;
		boolean isUserInAdminGroup = false;


		getLogger().log(Level.INFO, "Enter " );

		 CustomDbConnection  customConnection=null;

		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// A null userId becomes the text "null", and "user_id = null" never matches in SQL, so
			// the result is false and no error is raised.
			String sql="select GROUP_USER_ID from B_GROUP_USER where user_id = "+String.valueOf(userId)+" and group_id = 1";
			if(DataAccessHelper.isPostgreSQL) {
				sql=sql.replace("DATEADD(day, -1, GETDATE())", "timestamp 'yesterday'");
			}
			st=conn.prepareStatement(sql);
			rs = st.executeQuery();

			// Only whether a row exists matters; its column value is never read.
			if (rs.next())
			{
				isUserInAdminGroup = true;
			}
			rs.close();
			st.close();
		}
		catch (Exception e )
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs={""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e ,bsession);
		}
		finally
		{
			// Closing again is a no-op for objects closed at the end of the try. It matters only
			// when the try block exited early.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{                  }
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception ex)
				{                  }
			}
			// An exception thrown here replaces any CatalogException already raised in the try
			// block, so the original cause is then lost.
			try
			{
				if(customConnection!=null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e1 )
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage() );
				Object[] vargs={""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e1 ,bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit") ;
		return isUserInAdminGroup;
	}


	/**
	 * Returns every user except bUserId, ordered by first name. A null bUserId makes "user_id <>
	 * null", which matches no rows, so the list is empty.
	 */
	public List<Buser> getAllUsersExcludeUser( Long bUserId,  Bsession bsession ) throws CatalogException
	{
		List<Buser> userList  = new ArrayList<Buser>();
		PreparedStatement  st = null;
		ResultSet		   rs = null;

		getLogger().log(Level.INFO, "Enter " );
		 CustomDbConnection  customConnection=null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String sql="select USER_ID, LOGIN, FIRST_NAME, LAST_NAME, LOGGED_IN_IND, SECURITY_CONTEXT_USER_IND, SECURITY_CONTEXT_VALUE, SECURITY_CONTEXT_MANAGER_IND, IMPERSONATE_IND from B_User where user_id <> "+String.valueOf(bUserId)+" order by first_name";
			if(DataAccessHelper.isPostgreSQL) {
				sql=sql.replace("DATEADD(day, -1, GETDATE())", "timestamp 'yesterday'");
			}
			st=conn.prepareStatement(sql);
			rs = st.executeQuery();

			while (rs.next())
			{
				long userId = rs.getLong(1);
				String login = rs.getString(2);
				String fname = rs.getString(3);
				String lname = rs.getString(4);
				// getLong returns 0 for SQL NULL, so a NULL indicator column arrives as 0L, never
				// as null.
				Long loggedInInd = rs.getLong(5);
            	Long securityContextInd = rs.getLong(6);
            	Long securityContextVal = rs.getLong(7);
            	Long securityContextMangInd = rs.getLong(8);
            	Long impersonateInd = rs.getLong(9);

				Buser aUser = new Buser();
				aUser.setUserId(new Long(userId));
				aUser.setLogin(login);
				aUser.setFirstName(fname);
				aUser.setLastName(lname);
				aUser.setLoggedInInd(loggedInInd);
            	aUser.setSecurityContextUserInd(securityContextInd);
            	aUser.setSecurityContextValue(securityContextVal);
            	aUser.setSecurityContextManagerInd(securityContextMangInd);
            	aUser.setImpersonateInd(impersonateInd);


				userList.add(aUser);
			}
			rs.close();
			st.close();
		}
		catch (Exception e )
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs={""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e ,bsession);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{                  }
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception ex)
				{                  }
			}
			try
			{
				if(customConnection!=null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e1 )
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage() );
				Object[] vargs={""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e1 ,bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit") ;
		return userList;
	}

	/***
	 * Fetches the information of the users which are configured for impersonation
	 * based on the user id
	 * @param bUserId user id
	 * @param bsession session
	 * @return the list of users
	 * @throws CatalogException
	 */
	private List<Buser> getImpersonationListByUserId( Long bUserId,  Bsession bsession ) throws CatalogException
	{
		// Each user is listed once even if it appears several times in B_USER_IMPERSONATE for the
		// same user, because the filter uses IN rather than a join.
		List<Buser> userList  = new ArrayList<Buser>();
		PreparedStatement  st = null;
		ResultSet		   rs = null;

		getLogger().log(Level.INFO, "Enter " );
		 CustomDbConnection  customConnection=null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String sql="select USER_ID, LOGIN, FIRST_NAME, LAST_NAME, LOGGED_IN_IND, SECURITY_CONTEXT_USER_IND, SECURITY_CONTEXT_VALUE, SECURITY_CONTEXT_MANAGER_IND, " +
					"IMPERSONATE_IND from B_User where user_id in(select IMPERSONATE_USER_ID from B_USER_IMPERSONATE where user_id = "+String.valueOf(bUserId)+") " +
					" order by first_name";
			if(DataAccessHelper.isPostgreSQL) {
				sql=sql.replace("DATEADD(day, -1, GETDATE())", "timestamp 'yesterday'");
			}
			st=conn.prepareStatement(sql);
			rs = st.executeQuery();

			while (rs.next())
			{
				long userId = rs.getLong(1);
				String login = rs.getString(2);
				String fname = rs.getString(3);
				String lname = rs.getString(4);
				Long loggedInInd = rs.getLong(5);
            	Long securityContextInd = rs.getLong(6);
            	Long securityContextVal = rs.getLong(7);
            	Long securityContextMangInd = rs.getLong(8);
            	Long impersonateInd = rs.getLong(9);

				Buser aUser = new Buser();
				aUser.setUserId(new Long(userId));
				aUser.setLogin(login);
				aUser.setFirstName(fname);
				aUser.setLastName(lname);
				aUser.setLoggedInInd(loggedInInd);
            	aUser.setSecurityContextUserInd(securityContextInd);
            	aUser.setSecurityContextValue(securityContextVal);
            	aUser.setSecurityContextManagerInd(securityContextMangInd);
            	aUser.setImpersonateInd(impersonateInd);


				userList.add(aUser);
			}
			rs.close();
			st.close();
		}
		catch (Exception e )
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs={""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e ,bsession);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{                  }
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception ex)
				{                  }
			}
			try
			{
				if(customConnection!=null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e1 )
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage() );
				Object[] vargs={""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e1 ,bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit") ;
		return userList;
	}

	

	/**
	 * Updates Server Property Cache
	 *
	 * @param bserverProp
	 */
	private void updateServerPropertyCache(BserverProperty bserverProp) {
		getLogger().log(Level.INFO, "updateServerPropertyCache: Enter");

		// Both caches are read, changed and written back under one lock. Without it, two
		// concurrent updates could each write back a copy that lacks the other's entry.
		synchronized(lockServerProp) {
			HashMap<String, BserverProperty> serverPropertyKeyCache = DataCacheManager.getServerPropertyKeyHash();
			// An existing entry with the same key is replaced. The key map and the type map are
			// updated together so they stay consistent.
			serverPropertyKeyCache.put(bserverProp.getPropertyKey(), bserverProp);
			DataCacheManager.putServerPropertyKeyHash(serverPropertyKeyCache);

			HashMap<String, HashMap<String, BserverProperty>> serverPropertyTypeCache = DataCacheManager.getServerPropertyTypeHash();
			HashMap<String, BserverProperty> serverPropSpecificTypeCache = serverPropertyTypeCache.get(bserverProp.getPropertyType());
			// a property type not cached yet gets its own map
			if (serverPropSpecificTypeCache == null) {
				serverPropSpecificTypeCache = new HashMap<String, BserverProperty>();
			}
			serverPropSpecificTypeCache.put(bserverProp.getPropertyKey(), bserverProp);
			// Put back unconditionally so that a newly created type map is registered.
			serverPropertyTypeCache.put(bserverProp.getPropertyType(), serverPropSpecificTypeCache);

			DataCacheManager.putServerPropertyTypeHash(serverPropertyTypeCache);
		}

		getLogger().log(Level.INFO, "updateServerPropertyCache: Exit");
	}


	/**
	 *returns server property list from DB
	 *
	 * @param bSession
	 * @return
	 * @throws CatalogException
	 */
	public List<BserverProperty> getAllSharedConfigListFromDB(String sortBy, boolean asc, Bsession bSession, Long propertyId) 
			throws CatalogException {
		List<BserverProperty> sharedConfigList = new ArrayList<BserverProperty>();		
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

		    ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();			
			// propertyId must not be null, since unboxing it would fail. Zero or a negative value
			// means no id filter, so all properties are returned.
			if (propertyId > 0L) {
			  SearchCriteria search = new SearchCriteria("serverPropertyId", "=", propertyId);
			  searchCriteria.add(search);
			}
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// sortBy names a mapped property; asc chooses the direction.
			SortCriteria sortCriteria = new SortCriteria(sortBy);
			sortCriteria.setAscendingOrder(asc);
			sortCriteriaList.add(sortCriteria);
			
			sharedConfigList = DataAccessHelper.executeQuery(bSession, session, new BserverProperty(), searchCriteria,
					sortCriteriaList);
			
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getSharedConfigList", vargs, e, bSession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("admin.facade", "admin.facade.error.getSharedConfigList", vargs, e, bSession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return sharedConfigList;	
	}	

	/**
	 *returns paged server property list from DB
	 *
	 * @param bsession
	 * @param pageSize
	 * @return
	 */

	public List<ServerPropertyDTO> getPagedSharedConfigList(Bsession bsession, List<String> propertyTypeLst, 
			String searchTerm, Long pageNo, Long pageSize) {
	  // Never throws. On any failure, including a null pageNo or pageSize, it logs and returns an
	  // empty list.
	  getLogger().log(Level.FINE, "getPagedSharedConfigList: Enter");		
	  List<ServerPropertyDTO> returnList = new ArrayList<ServerPropertyDTO>();
	  try	  {	  
		 CustomHibernateSession chSession = new CustomHibernateSession(factory);
		 Session session = chSession.getSession();		

		 Map<String,Object> namedParam = new HashMap<String, Object>();
		
		  StringBuffer query = new StringBuffer("Select new com.mitevan.epim.restservice.model.ServerPropertyDTO(serverProp.serverPropertyId,serverProp.propertyKey,serverProp.propertyValue,")
		  .append("serverProp.propertyType,serverProp.description) from ")
		  .append(BserverProperty.class.getName()).append(" serverProp where serverProp.propertyType in (:serverPropTypes) ");
		  
		  // searchTerm is only upper-cased. Any % or _ wildcard must already be in it, otherwise
		  // the LIKE acts as an exact match on the upper-cased key. For example, "mail%" becomes
		  // "MAIL%" and matches keys starting with MAIL in any case.
		  if (searchTerm != null) {
			  query.append(" and upper(serverProp.propertyKey) like (:searchTerm) ");
			  namedParam.put("searchTerm", searchTerm.toUpperCase());
		  }
		  query.append(" order by serverProp.propertyKey");
		  
		  // propertyTypeLst feeds the IN clause, so it should hold at least one type.
		  namedParam.put("serverPropTypes", propertyTypeLst);
		
		  returnList = DataAccessHelper.executeQuery(bsession, session, query.toString(), namedParam,pageNo.intValue(),pageSize.intValue());
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "getPagedSharedConfigList: Error while retrieving data");			
		} 		
		
		getLogger().log(Level.FINE, "getPagedSharedConfigList: Exit");	
		
		return returnList;	
	}
	
	/**
	 *returns total server property count from DB
	 *
	 * @param bsession
	 * @return
	 */

	public Long getSharedConfigListTotalCount(Bsession bsession, List<String> propertyTypeLst, String configName) {
		// Returns 0L both when nothing matches and when the query fails. Callers cannot tell these
		// two cases apart.
		getLogger().log(Level.FINE, "getSharedConfigListTotalCount: Enter");		
		
		try	{			
		 CustomHibernateSession chSession = new CustomHibernateSession(factory);
		 Session session = chSession.getSession();
		
         Map<String,Object> namedParam = new HashMap<String, Object>();
	    
		  StringBuffer query = new StringBuffer("select count(*) from ")
		  .append(BserverProperty.class.getName()).append(" serverProp where serverProp.propertyType in (:serverPropTypes) ");
		  
		  // Uses the same filter as getPagedSharedConfigList, so the total matches the paged rows
		  // for the same arguments.
		  if (configName != null) {
			  query.append(" and upper(serverProp.propertyKey) like (:searchTerm) ");
			  namedParam.put("searchTerm", configName.toUpperCase());
		  }		  
		  
		  namedParam.put("serverPropTypes", propertyTypeLst);		  
		
		  List<Long> returnList = DataAccessHelper.executeQuery(bsession, session, query.toString(), namedParam);
		  
		  if (returnList != null && !returnList.isEmpty())	{
			  // count(*) yields a single row, so only the first element is used.
			  return returnList.get(0);
		  }		
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "getSharedConfigListTotalCount: Error while retrieving data");			
		} 		
		getLogger().log(Level.FINE, "getSharedConfigListTotalCount: Exit");			
		
		return 0L;
	}	
	
	

}
