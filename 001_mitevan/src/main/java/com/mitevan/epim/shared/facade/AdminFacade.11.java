package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class AdminFacade extends BaseFacade {
	
	
	private SessionFactory factory;
	
    public List<Bgroup> getUserGroupList(String login, Bsession bsession, Session sessionToUse) throws CatalogException {
        List<Bgroup> groupList = new ArrayList<Bgroup>();
        CustomHibernateSession chSession = null;
        try {
        	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, new StringBuilder().append("Enter - userId: ").append(login).toString());
            // get the user's group memberships
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("buser.login","=",login);
            searchCriteria.add(mySearchCriteria);
            
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BgroupUser> userGroupList = DataAccessHelper.executeQuery(bsession, session, new BgroupUser(), searchCriteria, sortCriteria);
            Iterator<BgroupUser> userGroupIterator = userGroupList.iterator();
            while (userGroupIterator.hasNext()) {
            	BgroupUser userGroup = userGroupIterator.next();
                // get the group by its id
                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("groupId","=",userGroup.getBgroup().getGroupId());
                searchCriteria.add(mySearchCriteria);
                List<Bgroup> groupForUserList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
            	if (groupForUserList.size() == 1) {
            		groupList.add(groupForUserList.get(0));
            	}
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = { login };
            throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = { login };
                throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return groupList;
    }

    public Buser changeUserPassword(Buser buser, String newPassword, Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
        	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, new StringBuilder().append("Enter - buser: ").append(buser.getLogin()).toString());
            trx = session.beginTransaction();
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("login","=",buser.getLogin());
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Buser> buserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            if (buserList.size() == 0) {
            	Object[] vargs = { buser.getLogin() };
            	throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword.nonExistentUser", vargs, bsession);
            }
            Buser dbUser = buserList.get(0);
            // the supplied current password has to match the stored one
            if (!dbUser.getPswd().equals(buser.getPswd())) {
            	Object[] vargs = { buser.getLogin() };
            	throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword.incorrectPassword", vargs, bsession);
            }
            String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(newPassword);
            dbUser.setPswd(encryptedPassword);
            dbUser.setLastUpdateBy(bsession.getBuser().getUserId());
            session.saveOrUpdate(dbUser);
            DataAccessHelper.commitHibernateTrx(trx);
            buser.setPswd(encryptedPassword);
            buser.setLastUpdateBy(dbUser.getLastUpdateBy());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = { buser.getLogin() };
				throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword", vargs, e, bsession);
			}
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = { buser.getLogin() };
                throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return buser;
    }

	/**
     * Not implemented yet; does nothing.
     * @throws CatalogException
     */
    public void resetSearchableFmtAttrs() throws CatalogException {
    	
    }
    

    public BserverProperty getServerProperty(String propertyKey, Bsession bsession) throws CatalogException {
	
        BserverProperty bServerProperty = null;
		try {
			HashMap<String, BserverProperty> objHash = DataCacheManager.getServerPropertyKeyHash();
			if (objHash == null) {
				this.loadServerProperties(bsession, false);
				objHash = DataCacheManager.getServerPropertyKeyHash();
			}
			if (objHash != null) {
				bServerProperty = objHash.get(propertyKey);
			}
			
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs =  { propertyKey };
            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerProperty", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return bServerProperty;
	}	

    public List<BserverProperty> getServerPropertyListByTypes (List<String> propertyTypeList, Bsession bsession) throws CatalogException {
    	
    	List<BserverProperty> serverPropertyList  = new ArrayList<BserverProperty> ();
    	String propertyType = null;
    	for (Iterator<String> it = propertyTypeList.iterator(); it.hasNext();) {
    		propertyType = (String) it.next();
    		serverPropertyList.addAll(this.getServerPropertyList(propertyType, bsession, false));
    	}
    	return serverPropertyList;
    }
    
    public List<BserverProperty> getServerPropertyList(String propertyType, Bsession bsession) throws CatalogException {
    	return this.getServerPropertyList(propertyType, bsession, false);
    }

    public List<BserverProperty> getServerPropertyList(String propertyType, Bsession bsession, boolean reloadCache) throws CatalogException {
	

        List<BserverProperty> serverPropertyList  = null;
		try {
			HashMap<String, HashMap<String, BserverProperty>> objHash = DataCacheManager.getServerPropertyTypeHash();
			if (reloadCache || ( objHash == null || objHash.size() <= 0 ) ) {
				// reload the cache when asked to or when it is still empty
			   loadServerProperties(bsession, true);
			   objHash = DataCacheManager.getServerPropertyTypeHash();
			}
			if (objHash != null && objHash.size() > 0) {
				HashMap<String, BserverProperty> serverPropertyMap = objHash.get(propertyType);
				// an unknown property type gives an empty list, not null
				serverPropertyList = new ArrayList<BserverProperty> ();
				if (serverPropertyMap != null) { // ensures some properties exist of this type if otherwise just return empty list
					serverPropertyList = new ArrayList<BserverProperty> (serverPropertyMap.values());
				} else {
					getLogger().info("No server properties found for propertyType: " + propertyType);
				}
			} else {
				getLogger().info("No server properties found ");
			}
		} catch (Exception e) {
			e.printStackTrace();
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs =  { propertyType };
            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
		}
		return serverPropertyList;
	}	

	private synchronized void loadServerProperties(Bsession bsession, boolean reload) throws CatalogException {
	

		CustomHibernateSession chSession = null;
		if (DataCacheManager.getServerPropertyTypeHash() != null && ! reload) { // do not need to reload
			return;
		}
		
		try {
			Bsession systemSession = DataAccessHelper.getSystemUserSession();
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession();

	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria> ();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria> ();
	        List<BserverProperty> serverPropertyList = DataAccessHelper.executeQuery(systemSession, session,  new BserverProperty(), searchCriteria, sortCriteria );
	        HashMap<String, BserverProperty> keyHash = new HashMap<String, BserverProperty> ();
	        HashMap<String, HashMap<String, BserverProperty>> typeHash = new HashMap<String, HashMap<String, BserverProperty>> (); 
	        if (serverPropertyList != null) {
		        // ok now create the hash objects
	        	HashMap<String, BserverProperty> propHash = null;
	        	BserverProperty prop;
		        Iterator<BserverProperty> propItr = serverPropertyList.iterator();
		        while (propItr.hasNext()){
		        	prop = propItr.next();
		        	keyHash.put(prop.getPropertyKey(), prop);
		        	propHash = typeHash.get(prop.getPropertyType());
		        	if (propHash == null) {
		        		propHash = new HashMap<String, BserverProperty>();
			        	typeHash.put(prop.getPropertyType(), propHash);

		        	}
	        		propHash.put(prop.getPropertyKey(), prop);		        	
		        }
		        
	        }
        	DataCacheManager.putServerPropertyKeyHash(keyHash);
	        DataCacheManager.putServerPropertyTypeHash(typeHash);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
     		e.printStackTrace();
			Object[] vargs =  { "all types" };
            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
		} finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =  { "all types" };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
	        }
		}
		getLogger().log(Level.INFO, "Exit");
	}	

    public ArrayList<BserverProperty> storeServerPropertyList(ArrayList<BserverProperty> serverPropertyList, Bsession bsession) throws CatalogException {
		boolean relaodAfterSave = false;
    	return this.storeServerPropertyList(serverPropertyList, relaodAfterSave, bsession);
    }
    
    public ArrayList<BserverProperty> storeServerPropertyList(ArrayList<BserverProperty> serverPropertyList, boolean relaodAfterSave, Bsession bsession) throws CatalogException {
		

        Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {

			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession();

	        getLogger().log(Level.INFO, "Enter");
	        Iterator<BserverProperty> serverPropertyIterator = serverPropertyList.iterator();
	        while (serverPropertyIterator.hasNext()) {

	        	
	        	BserverProperty serverProperty = (BserverProperty)serverPropertyIterator.next();
		        if (serverProperty.getServerPropertyId() == null &&
			        DataAccessHelper.objectExists(serverProperty, "propertyKey", serverProperty.getPropertyKey(), bsession, session) ) {
			        getLogger().severe(new StringBuilder().append(" duplicate: serverProperty.getPropertyKey() = ").append(serverProperty.getPropertyKey()).toString());
			        Object[] vargs = { ((BserverProperty)serverProperty).getPropertyKey() };
			        throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList.duplicate", vargs, bsession);
		        }
		        if (serverProperty.getServerPropertyId() != null) {

		        	BserverProperty duplicate = this.getServerProperty(serverProperty.getPropertyKey(), bsession);
		        	if (duplicate == null || duplicate.getServerPropertyId().intValue() == serverProperty.getServerPropertyId().intValue()) {
		        		// ok not a duplicate
		        	} else {
			        	getLogger().severe(
			        			new StringBuilder().append(" duplicate.PropertyKey=").append(duplicate.getPropertyKey()).append(" duplicate.PropertyType=").append(duplicate.getPropertyType()).append(" serverProperty.PropertyType =").append(serverProperty.getPropertyType()).toString());
			        	Object[] vargs = { ((BserverProperty)serverProperty).getPropertyKey() };
				        throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList.duplicate", vargs, bsession);

		        	}		        	
		        	
			        if (serverProperty.getServerPropertyId() != null && ! DataAccessHelper.objectExists(serverProperty, "serverPropertyId", serverProperty.getServerPropertyId(), bsession, session) ) {
			        	// clear the identifier if no stored property has it
			        	serverProperty.setServerPropertyId(null);
			        }
		        }

		        
		        trx = session.beginTransaction();
 	            session.saveOrUpdate(serverProperty);
	            DataAccessHelper.commitHibernateTrx(trx);
	        }    
	        this.loadServerProperties(bsession, relaodAfterSave);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = { };
				throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
			}
		} finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {  };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
	        }
		}
		getLogger().log(Level.INFO, "Exit");
		return serverPropertyList;
	}
    
	public ArrayList<BserverProperty> storeServerPropertyList(ArrayList<BserverProperty> serverPropertyList, ArrayList<BserverProperty> removedPropertyList, Bsession bsession) throws CatalogException {
        serverPropertyList = this.storeServerPropertyList(serverPropertyList, bsession); // store them first
        if (removedPropertyList == null || removedPropertyList.size() <= 0) {
        	return serverPropertyList; // no delete list thus we are complete
        }
        // delete the removed properties
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
	        chSession = new CustomHibernateSession (factory);
            Session session = chSession.getSession();
            // delete entities
        	trx = session.beginTransaction();
            Iterator<BserverProperty> serverPropertyIterator = removedPropertyList.iterator();
            while (serverPropertyIterator.hasNext()) {
                BserverProperty serverProperty = (BserverProperty)serverPropertyIterator.next();
                session.delete(serverProperty);
                DataAccessHelper.commitHibernateTrx(trx);
            }
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {  };
				throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
			}
        } finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {  };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
	        }            
        }
        getLogger().log(Level.INFO, "Exit");
        return serverPropertyList;
    }
    
    /**
     * Stores the property without returning it and without updating the cache.
     * @param serverProperty
     * @param bsession
     * @throws CatalogException
     */
    public void storeServerProperty(BserverProperty serverProperty, Bsession bsession) throws CatalogException {
    	this.storeServerProperty(serverProperty, bsession, false);
    }
    
    /**
     * Stores the property and, when updateCache is set, updates its cache entry.
     * @param serverProperty
     * @param bsession
     * @param updateCache
     * @return the stored property
     * @throws CatalogException
     */
   
    public BserverProperty storeServerProperty(BserverProperty serverProperty, Bsession bsession, boolean updateCache) throws CatalogException {
	

        Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession();
	        getLogger().log(Level.INFO, new StringBuilder().append("Enter serverProperty: ").append(serverProperty.getPropertyKey()).toString());
	        trx = session.beginTransaction();
	        if (serverProperty.getServerPropertyId() == null && 
		        DataAccessHelper.objectExists(serverProperty, "propertyKey", serverProperty.getPropertyKey(), bsession, session) ) {
	        	Object[] vargs =  { serverProperty.getName() };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty.duplicate", vargs, bsession);
	        }
	        if (serverProperty.getServerPropertyId() != null) {
	        	
	        	BserverProperty duplicate = this.getServerProperty(serverProperty.getPropertyKey(), bsession);
	        	if (duplicate == null || duplicate.getServerPropertyId().intValue() == serverProperty.getServerPropertyId().intValue()) {
	        		// ok not a duplicate
	        	} else {
		        	Object[] vargs = { ((BserverProperty)serverProperty).getPropertyKey() };
			        throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty.duplicate", vargs, bsession);

	        	}		        	
		        if (serverProperty.getServerPropertyId() != null && ! DataAccessHelper.objectExists(serverProperty, "serverPropertyId", serverProperty.getServerPropertyId(), bsession, session) ) {
		        	// clear the identifier if no stored property has it
		        	serverProperty.setServerPropertyId(null);
		        }
	        }
	        
	        session.saveOrUpdate(serverProperty);
            DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = { serverProperty.getPropertyKey() };
				throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty", vargs, e, bsession);
			}
		} finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { serverProperty.getPropertyKey() };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty", vargs, e, bsession);
	        }            
		}
		if (updateCache) {
			this.updateServerPropertyCache(serverProperty);
		}
		getLogger().log(Level.INFO, "Exit");
		return serverProperty;
	}
    
	public String getUserLogin(Long userId, java.sql.Connection conn) throws Exception {
		String login = "NOT AVAILABLE";
		String cachedLogin = DataCacheManager.getUserLogin(userId);
		if (cachedLogin == null) {
			java.sql.PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
			st.setLong(1, userId.longValue());
			java.sql.ResultSet rs = st.executeQuery();
			while (rs.next()) {
				login = rs.getString(1);
				
			}
			if (rs != null) {
				rs.close();
			}
			st.close();
			
			DataCacheManager.putUserLogin(userId, login);
			
			return login;			
		} else {
			return cachedLogin;
		}
	}
	
	public long getUserSecurityContextValue(Long userId, java.sql.Connection conn) throws Exception {
		long scv = 0;
		Long cachedScv = DataCacheManager.getUserSecurityContextValue(userId);
		if (cachedScv == null) {
			java.sql.PreparedStatement st = conn.prepareStatement("select security_context_value from B_USER where user_Id = ?");
			st.setLong(1, userId.longValue());
			java.sql.ResultSet rs = st.executeQuery();
			while (rs.next()) {
				scv = rs.getLong(1);
				
			}
			if (rs != null) {
				rs.close();
			}
			st.close();
			
			DataCacheManager.putUserSecurityContextValue(userId, scv);
			
			return scv;			
		} else {
			return cachedScv;
		}		
	}
}
