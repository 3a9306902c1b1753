package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupLanguage;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BhiddenObject;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Administrative facade over languages, groups and attribute tabs. Each method opens its own
 * CustomHibernateSession, releases it with closeIfLocal in a finally block, and reports failures
 * as a CatalogException under "admin.facade", usually with the id it was called with.
 */
public class AdminFacade extends BaseFacade {

	/*
	 *  Stores Hibernate Session factory reference.
	 */
	private SessionFactory factory;
        
	/**
	 ******************************************************************************************** 
	 * FUNCTION NAME: deleteLanguage
	 *
	 * 	Delete a language.
	 * 
	 *	@param languageId
	 * 	@param session - passed in session
	 * 	@return boolean - true if successful
	 * 
	 * 
	 * @throws CatalogException
	 ********************************************************************************************
	 */	
	public boolean deleteLanguage(Long languageId, Bsession session) throws CatalogException {
		// Never becomes false; the method either returns true or throws.
		boolean returnValue = true;
		CustomHibernateSession chSession = null;
		/*
		 *  Initialize the ORM Transaction object that we will use for this database access.
		 */
		Transaction trx = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - languageId: " + languageId );
			
	        /*
	         *  Start the hibernate transaction.
	         */
			trx = hSession.beginTransaction ( );
			
			/*
			 *  Using an ArrayList object add a search criteria to identify the language id.
			 */
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add language id to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("languageId", "=", languageId );
			searchCriteria.add( mySearchCriteria );

			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( );
			List<Blanguage> languageList;
			Blanguage blanguage = null;  

			/*
			 *  Call the generic query method using the session object, Blanguage object to indicate
			 *  the table, the search and the sort criteria.
			 */
			languageList = DataAccessHelper.executeQuery( session, hSession, 
					                                      new Blanguage( ), searchCriteria, sortCriteria );	
			
			/*
			 *  Commit the hibernate transaction.
			 */
			DataAccessHelper.commitHibernateTrx( trx );
		
			
			/* There should only be one object found with the 
			 * specified language id ...the size must be 1. 
			 */
			if ( languageList.size() == 1 ) {
				// The lookup must match exactly one row. Zero or several matches leave blanguage
				// null, which is reported below as the privilege error.
				blanguage = languageList.get( 0 );
			}
			/*
			 * If this object cannot be deleted then throw an exception. 
			 */ 
			if ( blanguage == null || !blanguage.canDelete() ) { 
				
				// This exception is thrown inside the outer try. The catch below rethrows it
				// wrapped in the deleteLanguage error, with this one as the cause.
				String msg = getEnvironmentMgr().getMessageByLocale( "facade.privilege.action.delete", session);
				Object vargs[] = new Object[2];
				vargs[0] = msg;
				// An empty name is passed when no language was found, so the message still gets
				// its second argument.
				vargs[1] = (blanguage ==  null ? "" : blanguage.getName());
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, session);
			}
			
			// Detaches the language from the session cache. The detached object is what gets
			// published at the end, after its row has been deleted.
			hSession.evict( blanguage );
			hSession.flush();
			
			// Clears references to this language in the user preference and text search tables
			// before the language row itself is deleted below. A failure anywhere in this block is
			// only logged, and the delete still goes ahead.
			PreparedStatement st = null;
			CustomDbConnection customConnection = null;
			String sql = null;
			try {
				// These updates run on their own JDBC connection, not on the Hibernate session.
				customConnection = new CustomDbConnection( );
				Connection conn = customConnection.getConnection();
					
				sql = "UPDATE B_User_Pref_Display_Attr SET language_Id = null WHERE language_Id = " +
  			          languageId.intValue();
				st = conn.prepareStatement(sql);
	            st.executeUpdate();
	            st.close();

				// Each update is committed on its own. A failure in a later update leaves the
				// earlier ones committed.
				conn.commit();

				sql = "UPDATE B_User_Pref_Sort_Attr SET language_Id = null WHERE language_Id = " +
		                  languageId.intValue();
				st = conn.prepareStatement(sql);
				st.executeUpdate();
				st.close();

				conn.commit();

				sql = "UPDATE B_Text_Search_Config_Attr SET language_Id = null WHERE language_Id = " +
		                  languageId.intValue();
				st = conn.prepareStatement(sql);
				st.executeUpdate();
				st.close();

				conn.commit();
			}
	        catch (Exception ee)  {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + ee.getMessage() );
			}   
	        finally {
	            try {
	               	if (st != null) {
	               		st.close();
	               	}
	            } catch (Exception ignore) { }
	            
	            try {
	            	if (customConnection != null) {
	            		customConnection.closeIfLocal();
	            	}
	            } catch (Exception ignore) { }	              
	        }

	        /*
	         *  Start the hibernate transaction.
	         */
			trx = hSession.beginTransaction ( );
			
	        /*
			 *  Use a secondary method to delete references from dependent tables.
			 */
			DataAccessHelper.sessionDelete( hSession, "from BgroupLanguage g where g.blanguage.languageId", "id", languageId );
			
			/*
			 *  Use a secondary method to delete the data from the specified table.
			 */
			DataAccessHelper.sessionDelete( hSession, "from Blanguage g where g.languageId", "id", languageId );
			
			/*
			 *  Commit the hibernate transaction.
			 */
			DataAccessHelper.commitHibernateTrx( trx );
			
			// refresh the language cache
			refreshLangInfoCache( session );
			
			// Publishing runs only after both the delete commit and the cache refresh have
			// succeeded.
			AMQPClientHelper.getInstance().publishMetadataObjTopicMessage(blanguage, "delete");
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Handle the session exception.
			 */
			try {
		       // Any failure while handling the session is only logged, so the original error is
		       // still the one rethrown below.
		       DataAccessHelper.handleSessionException( trx );
			} catch ( Exception ee ) {
			   getLogger().severe( "Session EXCEPTION:  " + ee.getMessage( ) );
			}
			
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = languageId;
			throw new CatalogException( "admin.facade", "admin.facade.error.deleteLanguage", vargs, e, session );						
		} finally {
			// An exception thrown from this finally block replaces both a normal return and any
			// exception already in flight. Here it carries no message arguments.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 0 ];
				throw new CatalogException( "admin.facade", "admin.facade.error.deleteLanguage", vargs, e, session );						
			}
		}		
		getLogger().log( Level.INFO, "Exit" );
		return returnValue;
	}
	
	/**
	 * 
	 * FUNCTION NAME: getGroupUserList
	 *
	 * 	Get the user list of a group.
	 * @param groupId
	 * @param session
	 * @return List<Buser>
	 * @throws CatalogException
	 */
	public List<Buser> getGroupUserList( Long groupId, Bsession session ) throws CatalogException {
		
		List<Buser> userList = new ArrayList<Buser>();
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId );
			searchCriteria.add( mySearchCriteria );
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( ); 
			
			long startTime = System.currentTimeMillis();
            // Only the user ids of the group's BgroupUser rows are selected here. The users
            // themselves are resolved from a second query.
            StringBuffer sqlBuf = new StringBuffer(" select obj.buser.userId ");
			
			List<Long> groupUserIdList = DataAccessHelper.executeQueryWithSelect( session, hSession, 
	                                                        new BgroupUser( ), sqlBuf, searchCriteria,
	                                                        sortCriteria );
			
			if (groupUserIdList != null) {
				getLogger().info(" - groupUserIdList PTime = "+(System.currentTimeMillis() - startTime) +" size = "+ groupUserIdList.size());
			} else {
				getLogger().info(" - groupUserIdList PTime = "+(System.currentTimeMillis() - startTime) +" empty list");
			}
			
			startTime = System.currentTimeMillis();
			// A null or empty id list skips the lookup, so the caller gets an empty list, never
			// null.
			if (groupUserIdList != null && groupUserIdList.size() > 0) {
				HashMap<Long, Buser> usersMap = new HashMap<Long, Buser>();
				
				searchCriteria = new ArrayList<SearchCriteria>( );
				sortCriteria = new ArrayList<SortCriteria>( ); 
				// With no criteria, this query returns every user. The map then resolves each
				// member id with a single lookup.
				List<Buser> tmpUserList = DataAccessHelper.executeQuery( session, 
						             hSession, new Buser(), searchCriteria, sortCriteria );						

				Buser tmpUser = null;
				if (tmpUserList != null && tmpUserList.size() > 0) {
					Iterator<Buser> userIterator = tmpUserList.iterator();
					while (userIterator.hasNext()) {
						tmpUser = userIterator.next();
						usersMap.put(tmpUser.getUserId(), tmpUser);
					}
				}
				
				Buser userObj = null;
				Long userId = null;
				// The result keeps the order of the id list. Ids with no matching user are
				// dropped, and a repeated id adds the same user twice.
				Iterator<Long> groupUserIdIterator = groupUserIdList.iterator();
				while (groupUserIdIterator.hasNext()) {
					userId = groupUserIdIterator.next();
					userObj = usersMap.get(userId);
					
					if (userObj != null) {
						userList.add(userObj);
					}
				}
				
				usersMap.clear();
				usersMap = null;				
			}
			
			// userList is never null here, so only the first branch runs.
			if (userList != null) {
				getLogger().info("- userList PTime = "+(System.currentTimeMillis() - startTime) +" size = "+ userList.size());
			} else {
				getLogger().info("- userList PTime = "+(System.currentTimeMillis() - startTime) +" empty list");
			}
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );	
			// Logs the exception object itself, in addition to the message logged above.
			getLogger().severe( e );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupUserList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupUserList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return userList;
	}
	
	/**
	 * 
	 * FUNCTION NAME: getGroupCapabilityList
	 *
	 * 	Get the capability list of a group.
	 * 
	 * @param groupId
	 * @param session
	 * @return List<BgroupCapability>
	 * @throws CatalogException
	 */
	public List<BgroupCapability> getGroupCapabilityList( Long groupId, Bsession session ) throws CatalogException {
		
		List<BgroupCapability> groupCapabilityList = new ArrayList<BgroupCapability>();
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId );
			searchCriteria.add( mySearchCriteria );
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( ); 
			
			// The result of the query replaces the empty list created above. No sort is requested,
			// so the order is whatever the query returns.
			groupCapabilityList = DataAccessHelper.executeQuery( session, hSession, 
					                                      new BgroupCapability( ), searchCriteria,
					                                      sortCriteria );	
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return groupCapabilityList;
	}	

	/**
	 * 
	 * FUNCTION NAME: getGroupLanguageList
	 *
	 * 	Get the language list of a group.
	 * 
	 * @param groupId
	 * @param session
	 * @return List<BgroupLanguage>
	 * @throws CatalogException
	 */
	public List<BgroupLanguage> getGroupLanguageList( Long groupId, Bsession session ) throws CatalogException {
		
		List<BgroupLanguage> groupLanguageList = new ArrayList<BgroupLanguage>();
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId);
			searchCriteria.add(mySearchCriteria);
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( );
			// Languages come back ordered by language name.
			SortCriteria sc = new SortCriteria("blanguage.name");
			sortCriteria.add(sc);
			
			groupLanguageList = DataAccessHelper.executeQuery( session, hSession, 
					                                      new BgroupLanguage( ), searchCriteria,
					                                      sortCriteria );	
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return groupLanguageList;
	}	
	
	/**
	 * 
	 * FUNCTION NAME: getGroupHiddenObjectList
	 *
	 * 	Get the hidden object list of a group.
	 * 
	 * @param groupId
	 * @param session
	 * @return List<BhiddenObject>
	 * @throws CatalogException
	 */
	public List<BhiddenObject> getGroupHiddenObjectList( Long groupId, Bsession session) throws CatalogException {
		
		List<BhiddenObject> groupHiddenObjectList = new ArrayList<BhiddenObject>( );
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId );
			searchCriteria.add( mySearchCriteria );
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( ); 
			
			// Every hidden object of the group is returned, whatever its type. Filtering by
			// objName is left to the caller.
			groupHiddenObjectList = DataAccessHelper.executeQuery( session, hSession, 
					                                               new BhiddenObject( ), 
					                                               searchCriteria,
					                                               sortCriteria );	
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupHiddenObjectList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return groupHiddenObjectList;
	}	
	
	/**
	 * 
	 * FUNCTION NAME: getUserActiveTabList
	 *
	 * 	Get the active tab list of a user.
	 * 
	 * @param profileId
	 * @param session
	 * @return ArrayList<BattrTab>
	 * @throws CatalogException
	 */
	public ArrayList<BattrTab> getUserActiveTabList( Long profileId, Bsession session ) throws CatalogException {
		
		ArrayList<BattrTab> userActiveTabList = new ArrayList<BattrTab>( );
		
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			// The session must carry a user; the user's login is read here and the user id below.
			getLogger().log( Level.INFO, "Enter - session user: " + session.getBuser().getLogin() );

			boolean isSystemUser = SecurityFacade.getInstance()
					.isSystemUser(session);
			// Tabs come back in sequenceNum order. The cast requires the returned list to be an
			// ArrayList at run time; otherwise the ClassCastException is wrapped like any other
			// failure.
			ArrayList<BattrTab> attrTabList = (ArrayList<BattrTab>) ProfileFacade
					.getInstance().getAttrTabList(profileId, "sequenceNum",
							session);

			if (attrTabList != null && attrTabList.size() > 0) {

				// System users should be able to see the hidden
				// attribute tabs.
				if (isSystemUser) {
					// System users get the full list, hidden tabs included, returned as received
					// without a copy. The finally block still closes the session.
					userActiveTabList = attrTabList;
					return userActiveTabList;
				} else {

					// The map is used only as a set of hidden tab ids; the stored name is never
					// read. Ids collect across all of the user's groups, so a tab hidden by any
					// one group is hidden for the user.
					HashMap<Long, String> hiddenTabMap = new HashMap<Long, String>();

					List<Bgroup> userGroupList = getUserGroupList(session
							.getBuser().getUserId(), session);
					// a user without groups gets an empty tab list
					if (userGroupList != null && userGroupList.size() > 0) {
						for (Iterator<Bgroup> iter = userGroupList.iterator(); iter
								.hasNext();) {
							Bgroup group = iter.next();

							ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
							// Add group param to search criteria
							SearchCriteria mySearchCriteria = new SearchCriteria(
									"bgroup.groupId", "=", group.getGroupId());
							searchCriteria.add(mySearchCriteria);
							/*
							 * Initialize the ArrayList object that will contain
							 * the sort criteria.
							 */
							ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

							List<BhiddenObject> hiddenObjList = DataAccessHelper
									.executeQuery(session, hSession,
											new BhiddenObject(),
											searchCriteria, sortCriteria);
							if (hiddenObjList != null) {
								Iterator<BhiddenObject> hoIter = hiddenObjList
										.iterator();
								while (hoIter.hasNext()) {
									BhiddenObject hiddenObj = hoIter.next();
									// Only hidden objects of type "BattrTab" count. A null objName
									// throws here and is wrapped as a CatalogException.
									if (hiddenObj.getObjName().equals(
											"BattrTab")) {
										hiddenTabMap.put(hiddenObj.getObjId(),
												hiddenObj.getObjName());
									}
								}
							}
						}
						if (hiddenTabMap.size() > 0) {
							Iterator<BattrTab> iterator = attrTabList.iterator();
							BattrTab attrTab = null;
							while (iterator.hasNext()) {
								attrTab = iterator.next();
								// in active tab add all those tabs that do not
								// exist in hidden tab map.
								if (hiddenTabMap.get(attrTab.getAttrTabId()) == null) {
									userActiveTabList.add(attrTab);
								}
							}
						} else {
							// if no hidden tab was found, return the default full
							// list.
							userActiveTabList = attrTabList;
							// With no hidden tabs, the profile's list is returned unfiltered and
							// uncopied.
							return userActiveTabList;
						}
					}
				}
			} else {
				// A profile with no tabs yields an empty list, even for system users.
				return userActiveTabList;
			}
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = profileId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = profileId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, session );
			}
		}				
		// Reached only by non-system users who have tabs: either some tabs were hidden, or the
		// user has no groups and the list is empty.
		getLogger().log( Level.INFO, "Exit" );
		return userActiveTabList;
	}

}
