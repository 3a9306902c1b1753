package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Each method opens its own CustomHibernateSession and closes it in finally through closeIfLocal,
 * so a session owned by a caller is left open.
 */
public class SecurityFacade extends BaseFacade {

	private SessionFactory factory;
	
	/**
	 * Always clears the cache before saving.
	 */
	public BobjSecurity storeObjectSecurityForUserOrGroup(BobjSecurity bobjSecurity, Bsession bsession) throws Exception {
		boolean clearCache = true;
		return storeObjectSecurityForUserOrGroup(bobjSecurity, clearCache, bsession);
	}
	
	/**
	 * Saves or updates one object security record. An id that does not exist in the database is
	 * dropped, so the record is inserted instead of updating a row that is not there. A failure is
	 * rolled back through handleSessionException, and anything that is not already a
	 * CatalogException is wrapped with the object name.
	 */
	public BobjSecurity storeObjectSecurityForUserOrGroup(BobjSecurity bobjSecurity, boolean clearCache, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	
			// The cache is cleared before the transaction starts, so it is cleared even when the
			// save later fails.
			if ( clearCache )
				DataCacheManager.clearCache(bsession);
			
			//Now save the bobjSecurity
			//  Have to do a bit of work since this may had been assigned from a client
			trx = session.beginTransaction();
			//Assure that acutally exists  (first method parameter expects a hibernate object)
			if ( ( bobjSecurity.getObjSecurityId() != null ) && ( DataAccessHelper.objectExists(bobjSecurity,
					                                                                            "objSecurityId",
					                                                                            bobjSecurity.getObjSecurityId(),
					                                                                            bsession,
					                                                                            session) == false ) ) //This should not be
				bobjSecurity.setObjSecurityId(null);   //If it looks like it is from the client

			// saveOrUpdate inserts when the id is null and updates otherwise, which is why a stale
			// id was cleared above.
			session.saveOrUpdate(bobjSecurity);
			//Commit (note that this also assigns the ID)
			DataAccessHelper.commitHibernateTrx(trx);		
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			// A CatalogException is rethrown as it is so its own message key survives; anything
			// else is wrapped.
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				Object[] vargs = { bobjSecurity.getObjName() };
				throw new CatalogException( "security.facade", "security.facade.error.storeObjectSecurityForUserOrGroup", vargs, e, bsession);
			}
		}
		finally
		{
			// An exception thrown while closing replaces any exception already propagating from
			// the catch block.
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { bobjSecurity.getObjName() };
				throw new CatalogException( "security.facade", "security.facade.error.storeObjectSecurityForUserOrGroup", vargs, e, bsession);
			}		
		}	
		// Reached only on success; failures leave without this log line.
		getLogger().log(Level.INFO, "Exit");
		return bobjSecurity;
	}
	
	/**
	 * Retrieves the access rights of the current user, directly and through
	 * the user's groups, to the format attributes of a repository.
	 * 
	 * @param repositoryId
	 *            id of the repository
	 * @param repositoryType
	 *            type of the repository
	 * @param repositoryFmtAttrMappingList
	 *            format attribute mappings of the repository
	 * @param bsession
	 *            bsession to be used for executing this method
	 * @return map of format attribute id to permission bitmask
	 * @throws CatalogException
	 */
	public HashMap<Long, Integer> getFormatAttrAccess(Long repositoryId,
			                                          int repositoryType,
			                                          List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList,
			                                          Bsession bsession) throws CatalogException
	{
		// Maps format attribute id to the combined permission bitmask of the current user and all
		// of the user's groups for this repository.
		HashMap<Long, Integer> formatAttrAccess = new HashMap<Long, Integer>();
			
		CustomHibernateSession chSession = null;
		
		try 
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder().append("Enter - repositoryId: ").append(repositoryId)
			                              				   .append(" repositoryType: ").append(repositoryType).toString());
			
			final Buser currentUser = bsession.getBuser();		    
			java.util.ArrayList<SearchCriteria> baseSearchCriteria = new java.util.ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			baseSearchCriteria.add(mySearchCriteria);
			// The copy keeps baseSearchCriteria holding only the repository condition, so it can
			// be reused for every group.
			java.util.ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(baseSearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			//Build the assignedFilterIdList
			List<Long> assignedFilterIdList = new ArrayList<Long>();			
			
			mySearchCriteria = new SearchCriteria("buser.userId", "=", currentUser.getUserId());
			searchCriteria.add(mySearchCriteria);
			List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria );
			Iterator<BattrSecurity> attrSecurityIterator = attrSecurityList.iterator();
			while ( attrSecurityIterator.hasNext() )
			{
			    BattrSecurity attrSecurity = attrSecurityIterator.next();
			    // The same filter id can be added more than once, once directly and once per
			    // group; duplicates inside the IN list do not change the result.
			    assignedFilterIdList.add(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
			}

			//Now for the groups
	        List<Bgroup> userGroupList =  AdminFacade.getInstance().getUserGroupList(currentUser.getUserId(), bsession, session);
	         // For each of the groups
	        Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
	        while ( userGroupIterator.hasNext() )
	        {
	            Bgroup group = userGroupIterator.next();
				// Each group starts again from the repository condition, so group id conditions
				// from earlier groups do not pile up.
				searchCriteria = new ArrayList<SearchCriteria>(baseSearchCriteria);
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());					
				searchCriteria.add(mySearchCriteria);
				attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria );
				 attrSecurityIterator = attrSecurityList.iterator();
				while ( attrSecurityIterator.hasNext() )
				{
				    BattrSecurity attrSecurity = attrSecurityIterator.next();
				    assignedFilterIdList.add(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
				}
	        }	
			
			// Build list of assigned filter ids as a String
			
			String assignedFilterString = "";
			// Builds the HQL list suffix, e.g. ids 3 and 7 give " IN ( 3, 7 )". It stays empty
			// when the user and the user's groups have no filters, which skips the query below.
			boolean firstId = true;
			Iterator<Long> assignedFilterIdIterator = assignedFilterIdList.iterator();
			while ( assignedFilterIdIterator.hasNext() )
			{
				Long assignedFilterId = assignedFilterIdIterator.next();
				if ( firstId == false )
					assignedFilterString = assignedFilterString + ", " + assignedFilterId; 
				else
					assignedFilterString = new StringBuilder().append(" IN ( ").append(assignedFilterId).toString();
				firstId = false;
			}
			if ( assignedFilterString.length() > 0 )
				assignedFilterString = assignedFilterString + " )";

			//Now we know all the filters, get the filter map
			// Iterate through the repository's format attr list
			Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = repositoryFmtAttrMappingList.iterator();
			while ( repositoryFmtAttrMappingIterator.hasNext() )
			{
				// Every mapping gets an entry, 0 when nothing grants access; a later mapping with
				// the same format attribute id overwrites the earlier one.
				BrepositoryFmtAttrMapping mapping = repositoryFmtAttrMappingIterator.next();
				//start base permission set
				Integer privilegeBitmask = new Integer(0);
				// With no assigned filters, every attribute keeps the bitmask 0.
				if ( assignedFilterString.length() > 0 )
				{
					//Get the actual attrSecurityFilterMapping for this bsession/mapping pair
					StringBuffer sql = new StringBuffer("from ");
					sql.append("BattrSecurityFilterMapping as asfm ");
					sql.append("WHERE ");
					sql.append("asfm.bformatAttr");
					sql.append(".");
					sql.append("formatAttrId");
					sql.append(" = ");
					sql.append(":asfm_formatAttrId" );
					sql.append(" AND ");
					sql.append("attrSecurityFilterMapId");
					sql.append(assignedFilterString);
					// The filter ids are inlined into the query text; only the format attribute id
					// is bound as a parameter.
					Query query = session.createQuery(sql.toString());
					query.setParameter("asfm_formatAttrId", mapping.getBformatAttr().getFormatAttrId());
					List<BattrSecurityFilterMapping> attrSecurityFilterMappingList = query.list();
					// If there is access
					Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = attrSecurityFilterMappingList.iterator();
					while ( attrSecurityFilterMappingIterator.hasNext() )
					{
						BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
						// Bitmasks are ORed, e.g. 1 and 4 give 5. A further filter can only add
						// permissions, never remove them.
						privilegeBitmask = new Integer(attrSecurityFilterMapping.getPermissionBitmask().intValue() | privilegeBitmask.intValue());
					}
				}
				//Add this to the map
				formatAttrAccess.put(mapping.getBformatAttr().getFormatAttrId(), privilegeBitmask);
			}
		}
		catch (Exception e)
		{
			// Every failure is wrapped here, a CatalogException included, with the repository id
			// as the message argument.
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = { repositoryId };
			throw new CatalogException( "security.facade", "security.facade.error.getFormatAttrAccess", vargs, e, bsession);
		}
		finally
		{
			try 
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			} 
			catch (Exception e) 
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { repositoryId };
				throw new CatalogException( "security.facade", "security.facade.error.getFormatAttrAccess", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return formatAttrAccess;
	}
	/**
	 * Always clears the cache after a successful commit.
	 */
	public BattrSecurity storeAttrSecurity(BattrSecurity battrSecurity, Bsession bsession) throws Exception {
		boolean clearCache = true;
		return storeAttrSecurity(battrSecurity, clearCache, bsession);
	}
	
	/**
	 * Same flow as the object security store, but the cache is cleared only after a successful
	 * commit, so a failed save leaves the cache as it was.
	 */
	public BattrSecurity storeAttrSecurity(BattrSecurity battrSecurity, boolean clearCache, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	
			//Now save the battrSecurity
			//  Have to do a bit of work since this may had been assigned from a client
			trx = session.beginTransaction();
			//Assure that acutally exists  (first method parameter expects a hibernate object)
			if ( ( battrSecurity.getAttrSecurityId() != null ) && (DataAccessHelper.objectExists(battrSecurity,
					                                                                            "attrSecurityId",
					                                                                            battrSecurity.getAttrSecurityId(),
					                                                                            bsession,
					                                                                            session) == false ) ) //This should not be
				battrSecurity.setAttrSecurityId(null);   //If it looks like it is from the client

			session.saveOrUpdate(battrSecurity);
			//Commit (note that this also assigns the ID)
			DataAccessHelper.commitHibernateTrx(trx);
			
			//Clear the cache when required
			if ( clearCache )
				DataCacheManager.clearCache(bsession);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				// No message arguments are passed for this error key.
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);				
			}
		}
		finally
		{
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);
			}		
		}	
		getLogger().log(Level.INFO, "Exit");
		return battrSecurity;
	}
	
	/**
	 * Same flow as the other store methods; this one never clears the cache.
	 */
	public BitemSecurity storeItemSecurity(BitemSecurity bitemSecurity, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	

			//Now save the bitemSecurity
			//  Have to do a bit of work since this may had been assigned from a client
			trx = session.beginTransaction();
			//Assure that acutally exists  (first method parameter expects a hibernate object)
			if ( ( bitemSecurity.getItemSecurityId() != null && (DataAccessHelper.objectExists(bitemSecurity,
					                                                                            "itemSecurityId",
					                                                                            bitemSecurity.getItemSecurityId(),
					                                                                            bsession,
					                                                                            session) == false ) ) ) //This should not be
				bitemSecurity.setItemSecurityId(null);   //If it looks like it is from the client

			session.saveOrUpdate(bitemSecurity);
			//Commit (note that this also assigns the ID)
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeItemSecurity", vargs, e, bsession);				
			}
		}
		finally
		{
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeItemSecurity", vargs, e, bsession);
			}		
		}	
		getLogger().log(Level.INFO, "Exit");
		return bitemSecurity;
	}

	
	/**
	 * Saves each enabled and changed entry in its own transaction. Entries committed before a
	 * failure stay committed, and the same list is returned with their change flags cleared. The
	 * cache is cleared once, up front, whether or not anything is saved.
	 */
	public ArrayList<ObjectSecurityObject> storeObjSecurity(ArrayList<ObjectSecurityObject> objSecurityList, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	
			DataCacheManager.clearCache(bsession); 
			Iterator<ObjectSecurityObject> objSecurityIterator = objSecurityList.iterator();
			while ( objSecurityIterator.hasNext() )
			{
				ObjectSecurityObject securityObj = objSecurityIterator.next();	
				//Is it necessary to save this record?? And has this permission changed
				if ( securityObj.getEnabled() && securityObj.getHasChanged() )
				{
					// The flag is cleared before anything is saved, so the caller's list shows
					// this entry as unchanged even if the save below throws.
					securityObj.setHasChanged(false);  //Reset this var
					final BobjSecurity objSecurity = securityObj.getObjSecurity();

					//Copy the bobjSecurity
					final BobjSecurity thisObjSecurity = new BobjSecurity();
					thisObjSecurity.setBgroup(objSecurity.getBgroup());
					thisObjSecurity.setBuser(objSecurity.getBuser());
					thisObjSecurity.setObjId(objSecurity.getObjId());
					thisObjSecurity.setObjDisplayName(objSecurity.getObjDisplayName());
					thisObjSecurity.setObjName(objSecurity.getObjName());
					thisObjSecurity.setPermissionBitmask(objSecurity.getPermissionBitmask());					
					//Make sure this existing id is carried over (or else new records get inserted)
					if ( objSecurity.getObjSecurityId() != null )
						thisObjSecurity.setObjSecurityId(new Long(objSecurity.getObjSecurityId().intValue()));

					//For the Hierarchy & Taxonomy, save it as BcodeSet unless the permission is 4
					if ( objSecurity.getObjName().equalsIgnoreCase("Hierarchy") && ((objSecurity.getPermissionBitmask()!=null) && ( objSecurity.getPermissionBitmask().intValue() != 4))  ) 
						thisObjSecurity.setObjName("BcodeSet");
					if ( objSecurity.getObjName().equalsIgnoreCase("Taxonomy") && ((objSecurity.getPermissionBitmask()!=null) && ( objSecurity.getPermissionBitmask().intValue() != 4))  ) 
						thisObjSecurity.setObjName("BcodeSet");
					// A bitmask above 0 saves the record. Zero or less deletes an existing record,
					// and a new record with no id is then simply not written.
					if ( objSecurity.getPermissionBitmask().intValue() > 0 )
					{
						//Update our object
						trx = session.beginTransaction();
						session.saveOrUpdate(thisObjSecurity);
						DataAccessHelper.commitHibernateTrx(trx);
					}
					else //No permission so lets delete Object
					{
						//Delete any records with this if it exists.
						if ( objSecurity.getObjSecurityId() != null ) 
						{
							trx = session.beginTransaction();
							// Removes the existing row by its id; nothing is deleted when the
							// record was never stored.
							DataAccessHelper.sessionDelete(session, "from BobjSecurity os where os.objSecurityId", "id", objSecurity.getObjSecurityId());
							DataAccessHelper.commitHibernateTrx(trx);
						}
					}
					
					//For repositories, also replace the attribute and item security filter assignments
					if ( objSecurity.getObjName().equals("BmasterRepository") )
					{
						// A user takes precedence: when both a user and a group are set, only the
						// user's filter assignments are replaced.
						final Buser user = objSecurity.getBuser();
						final Bgroup group = objSecurity.getBgroup();
						final Long objId = objSecurity.getObjId();
						final Long selectedAttrSecurityFilterId = securityObj.getSelectedAttrSecurityFilterId();
						final Long selectedItemSecurityFilterId = securityObj.getSelectedItemSecurityFilterId();
						
						if ( user != null )
						{
							//First delete all attr's for this user with this repository
							trx = session.beginTransaction();
							// The deletes and the new filter assignments share one transaction, so
							// the old assignments go away only when the replacements commit
							// together with them.
							DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.buser.userId = " + user.getUserId() + 
									                      " AND bas." + "bmasterRepository" + "." + "masterRepositoryId", "id", objId);
							//Now for the selected (if any)
							if ( selectedAttrSecurityFilterId != null )
							{
								// Only the ids are set on the new filter and repository objects;
								// they act purely as references for the foreign keys.
								final BattrSecurity attrSecurity = new BattrSecurity();
								final BattrSecurityFilter filter = new BattrSecurityFilter();
								filter.setAttrSecurityFilterId(selectedAttrSecurityFilterId);
								attrSecurity.setBattrSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								attrSecurity.setBmasterRepository(master);
								attrSecurity.setBuser(user);
								session.saveOrUpdate(attrSecurity);
							}
							//First delete all items for this user with this repository
							DataAccessHelper.sessionDelete(session, "from BitemSecurity bis where bis.buser.userId = " + user.getUserId() + 
									                                " AND bis." + "bmasterRepository" + "." + "masterRepositoryId", "id", objId);
							//Now for the selected (if any)
							if ( selectedItemSecurityFilterId != null )
							{
								final BitemSecurity itemSecurity = new BitemSecurity();
								final BitemSecurityFilter filter = new BitemSecurityFilter();
								filter.setItemSecurityFilterId(selectedItemSecurityFilterId);
								itemSecurity.setBitemSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								itemSecurity.setBmasterRepository(master);
								itemSecurity.setBuser(user);
								//Now save the itemFilter (if any)
								session.saveOrUpdate(itemSecurity);
							}
							//Commit the deletes and the new assignments
							DataAccessHelper.commitHibernateTrx(trx);
						}
						else if ( group != null ) 
						{
							//First delete all attr's for this group with this repository
							trx = session.beginTransaction();
							DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.bgroup.groupId = " + group.getGroupId() +
									                                " AND bas." + "bmasterRepository" + "." + "masterRepositoryId" + " = " + objId);
							//Now for the selected (if any)
							if ( selectedAttrSecurityFilterId != null) 
							{
								final BattrSecurity attrSecurity = new BattrSecurity();
								final BattrSecurityFilter filter = new BattrSecurityFilter();
								filter.setAttrSecurityFilterId(selectedAttrSecurityFilterId);
								attrSecurity.setBattrSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								attrSecurity.setBmasterRepository(master);
								attrSecurity.setBgroup(group);
								//Now save the attr (if any)
								session.saveOrUpdate(attrSecurity);
							}
							//First delete all items for this groups with this repository
							DataAccessHelper.sessionDelete(session, "from BitemSecurity bis where bis.bgroup.groupId = " + group.getGroupId() + 
									 		                                " AND bis." + "bmasterRepository" + "." + "masterRepositoryId" + " = " + objId);
							//Now for the selected (if any)
							if ( selectedItemSecurityFilterId != null ) 
							{
								final BitemSecurity itemSecurity = new BitemSecurity();
								final BitemSecurityFilter filter = new BitemSecurityFilter();
								filter.setItemSecurityFilterId(selectedItemSecurityFilterId);
								itemSecurity.setBitemSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								itemSecurity.setBmasterRepository(master);
								itemSecurity.setBgroup(group);
								//Now save the item (if any)
								session.saveOrUpdate(itemSecurity);
							}

							//Commit the deletes and the new assignments
							DataAccessHelper.commitHibernateTrx(trx);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				// Only the most recently begun transaction is passed here; transactions already
				// committed for earlier entries are not undone.
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);				
			}
		}
		finally
		{
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);
			}		
		}	
		getLogger().log(Level.INFO, "Exit");
		return objSecurityList;
	}
}
