package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryDataFacade extends BaseFacade
{
	private SessionFactory factory;
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/**
	 * retrieves the specified item
	 *
	 * @param item
	 * @param repository the item's master repository; looked up from the item when null
	 * @param checkRecLock when true, a record-locked item is made read-only
	 * @return CustomRepositoryItem
	 * @throws CatalogException
	 **/
	public CustomRepositoryItem getItem ( final BmasterRepositoryItem item, MasterRepositoryObject repository, boolean checkRecLock, final  Bsession bsession ) throws  CatalogException 
    {
		CustomRepositoryItem returnItem = null;
		
    	try
    	{
    		if ( item != null )
    		{
    			// A null repository is looked up from the item's repository id, so callers that
    			// already hold it save a lookup.
    			if ( repository == null )
    			{
		    		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		    		repository = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
    			}
    			
	    		SecurityFacade securityFacade = SecurityFacade.getInstance();
	    		HashMap<Long,AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
	    		HashMap<String,CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, item, bsession, attrSecurityMap);
	    		returnItem = new CustomRepositoryItem(item);
	    		returnItem.setItemMap(itemMap);
	    		returnItem.setSummaryFieldsMap(itemMap, bsession);
	    		returnItem.setIsMasterRepItem(true);
	    		BaseCatalog baseCatalog = null;
	    		String formatTypeCode = repository.getMasterRepository().getBprofile().getFormatTypeCode();
	    		// When the profile carries no format type code it is read separately; the code
	    		// picks the catalog used for status strings and editable state.
	    		if (formatTypeCode == null)
	    		{
	    			formatTypeCode = getProfileFormatTypeCode(repository.getMasterRepository().getBprofile().getProfileId(), bsession);
	    		}
	    		baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
	    		baseCatalog.setStatusStrings(returnItem, bsession);
	    		baseCatalog.setItemEditableState(returnItem, repository.getMasterRepository(), fmtAttrManager.getFormatAttrIdMap( repository.getMasterRepository().getBprofile().getProfileId(), (Long) null) );	    		
    		}
    		if ( returnItem != null )
    		{
	    		// Repository read-only wins over the record lock; both branches clear the same
	    		// three flags, and neither ever sets a flag to true.
	    		if ( repository != null && ! repository.getMasterRepository().canEdit() )
				{
	    			// the repository is read-only
					returnItem.setIsEditable(false);
					returnItem.setStateEditable(false);
					returnItem.setStateTransitionEditable(false);
				}
				else if ( checkRecLock && item != null &&  item.getReclock() != null && item.getReclock().intValue() != 0  )
				{
					returnItem.setIsEditable(false);
					returnItem.setStateEditable(false);
					returnItem.setStateTransitionEditable(false);
				}
	    			    						
				// The global-item check runs after the read-only and record-lock checks and sets
				// isEditable by its own rule, so it can turn isEditable back on for an item those
				// checks just locked; the state and state-transition flags it leaves alone.
				if ( returnItem.getGlobalInd() == 1 )
				{
					if ( DataAccessHelper.isSystemUser(bsession.getBuser(), bsession) )
					{
						// The system user has permission to edit all items 
						// where the globalInd has been specified
						returnItem.setIsEditable(true);
					}
					else if ( DataAccessHelper.userHasSecurityContextItemPermission(bsession, returnItem) )
					{
						// The user has security context permission to edit this global item 
						returnItem.setIsEditable(true);
					}
					else
					{
						// If item has globalInd specified, only the system user or a user
						// with security context permission to manage items is allowed to edit.
						returnItem.setIsEditable(false);
					}
				}
			    							
				// Repository deletable indicator trumps users security rights
				if ( repository != null && ! repository.getMasterRepository().canDeleteItems() )
				{
					returnItem.setDeletable(false);
					returnItem.setDelistable(false);
				}
    		}
    	}
    	catch( Exception e )
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());    		
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return returnItem;
    }
	
	public ArrayList<CustomRepositoryItem> getItemsLimited(HashMap<Long,String> priKeysMap, MasterRepositoryObject repository, final boolean useAlternateKeys, HashMap<Long,String> priKeyNames, Bsession bsession) throws CatalogException
	{
		CustomRepositoryItem returnItem = null;
	    BmasterRepositoryItem item = null;
		ArrayList<CustomRepositoryItem> returnList = new ArrayList<CustomRepositoryItem>();
		String priKeys = "";
		
    	try
    	{
    		getLogger().log(Level.FINE, "Enter");
    		
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			String colName = "";
			// One equality criterion per key, all combined with the repository filter below; for
			// keys {1: "A", 2: "B"} without alternate keys this gives pkCol1 = A, pkCol2 = B,
			// repositoryId = the repository's id.
			Set<Long> keys = priKeysMap.keySet();
			for (Iterator<Long> keyIter = keys.iterator();keyIter.hasNext();)
			{
				int key = keyIter.next().intValue();
				colName = getColNameToUse(key, useAlternateKeys, priKeyNames);
				SearchCriteria sCri = null;
				String keyValue = priKeysMap.get(new Long(key));
				sCri = new SearchCriteria(colName, "=", keyValue);
				searchCriteria.add(sCri);
				if (priKeys.length() == 0)
				{
					priKeys = (keyValue == null ? "" : keyValue);
				}
				else
				{
					priKeys += ", " + keyValue;
				}
			}
			SearchCriteria sCri = new SearchCriteria("repositoryId", "=", repository.getMasterRepository().getMasterRepositoryId());
			searchCriteria.add(sCri);
		
			ArrayList <BmasterRepositoryItem> itemList = BmasterRepositoryItem.getItems( bsession, searchCriteria, useAlternateKeys, repository.getMasterRepository().getMasterRepositoryId(), null );
			Iterator <BmasterRepositoryItem> iter = itemList.iterator();
			
			for ( ; iter.hasNext(); )
			{
				item = iter.next();
	    		// The limited map takes no session and no attribute security map, and these items
	    		// get no summary fields, status strings or editable state.
	    		HashMap<String,CustomFormatAttrValue> itemMap = constructItemDataHashMapLimited(repository, item);
	    		returnItem = new CustomRepositoryItem(item);
	    		returnItem.setItemMap(itemMap);
	    		returnItem.setIsMasterRepItem(true);
				returnList.add(returnItem);
			}	    		
    	}
    	catch( Exception e )
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());    		
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return returnList;
     }


    /**
     * InternalRecordId always maps to ITEM_ID, even with alternate keys. Otherwise, without
     * alternate keys, keys 1 to 5 map to pkCol1 to pkCol5, and any other key keeps the name from
     * priKeyNames. With alternate keys the priKeyNames name is used as is, and with no priKeyNames
     * that is an empty string.
     */
    private static String getColNameToUse(int key, final boolean useAlternateKeys,
    		HashMap<Long,String> priKeyNames) throws Exception
    	{
    	String name = "";
    	if (priKeyNames != null)
    		{
    		name = priKeyNames.get(new Long (key));
    		}
    	if (name.equalsIgnoreCase("InternalRecordId"))
    		{
    		name = "ITEM_ID";
    		}
        else if (! useAlternateKeys)
        	{
        	switch (key)
        		{
				case 1:
					name = "pkCol1";
					break;
				case 2:
					name = "pkCol2";
					break;
				case 3:
					name = "pkCol3";
					break;
				case 4:
					name = "pkCol4";
					break;
				case 5:
					name = "pkCol5";
					break;
        		}
        	}
    	return name;
     	}

    
    /**
	 * retrieves the item of the given repository with the specified plt item id
	 *
	 * @param repository
	 * @param pltItemId
	 * @return CustomRepositoryItem
	 * @throws CatalogException
	 **/
	public CustomRepositoryItem getItemByPltId ( MasterRepositoryObject repository, final Long pltItemId, final Bsession bsession  ) throws  CatalogException 
    {
		CustomRepositoryItem returnItem = null;
		
    	try
    	{
    		getLogger().log(Level.FINE, "Enter - pltItemId: " + pltItemId);
    		
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria sCri1 = new SearchCriteria("pltItemId", "=", pltItemId);
			searchCriteria.add(sCri1);
			SearchCriteria sCri2 = new SearchCriteria("repositoryId", "=", repository.getMasterRepository().getMasterRepositoryId());
			searchCriteria.add(sCri2);
			 
    		BmasterRepositoryItem item = BmasterRepositoryItem.getItem( bsession, searchCriteria, true );
    		if ( item != null )
    		{
	    		SecurityFacade securityFacade = SecurityFacade.getInstance();
	    		HashMap<Long,AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
	    		HashMap<String,CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, item, bsession, attrSecurityMap);
	    		returnItem = new CustomRepositoryItem(item);
	    		returnItem.setItemMap(itemMap);
	    		returnItem.setSummaryFieldsMap(itemMap, bsession);
	    		returnItem.setIsMasterRepItem(true);
	    		BaseCatalog baseCatalog = null;
	    		String formatTypeCode = repository.getMasterRepository().getBprofile().getFormatTypeCode();
	    		if (formatTypeCode == null)
	    		{
	    			formatTypeCode = getProfileFormatTypeCode(repository.getMasterRepository().getBprofile().getProfileId(), bsession);
	    		}
	    		baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
	    		baseCatalog.setStatusStrings(returnItem, bsession);
	    		baseCatalog.setItemEditableState(returnItem, repository.getMasterRepository(), fmtAttrManager.getFormatAttrIdMap( repository.getMasterRepository().getBprofile().getProfileId(), (Long) null ) );    		
    		}
    		// Unlike getItem, the repository here must be non-null, and there is no record-lock or
    		// global-item handling.
    		if ( returnItem != null )
    		{
	    		if ( ! repository.getMasterRepository().canEdit() )
				{
					returnItem.setIsEditable(false);
					returnItem.setStateEditable(false);
					returnItem.setStateTransitionEditable(false);
				}
			    							
				// Repository deletable indicator trumps users security rights
				if ( ! repository.getMasterRepository().canDeleteItems() )
				{
					returnItem.setDeletable(false);
					returnItem.setDelistable(false);
				}
    		}
    	}
    	catch( Exception e )
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());    		
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return returnItem;
    }  	
	
	/**
	 * retrieves the specified item
	 *
	 * @param itemId
	 * @return BmasterRepositoryItem
	 * @throws CatalogException
	 **/
	public BmasterRepositoryItem getItem ( final Long itemId, final Bsession bsession  ) throws  CatalogException 
    {
		BmasterRepositoryItem returnItem = null;
		
    	try
    	{
    		getLogger().log(Level.FINE, "Enter - itemId: " + itemId);
    		
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
			searchCriteria.add(sCri1);
			returnItem = BmasterRepositoryItem.getItem( bsession, searchCriteria, true );    		
    	}
    	catch( Exception e )
    	{
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return returnItem;
    }	
	
	/**
	 * retrieves the specified item's most recent item history object
	 *
	 * @param itemId Long
	 * @return BrepositoryItemHistory
	 * @throws CatalogException
	 **/
	public BrepositoryItemHistory getMostRecentRepositoryItemHistory ( final Long itemId, final Bsession bsession  ) throws  CatalogException 
    {
		BrepositoryItemHistory returnItem = null;
		CustomHibernateSession chSession = null;
		Transaction trx = null;

    	try
    	{
    		getLogger().log(Level.FINE, "Enter - itemId: " + itemId);
    		
	    	chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				trx = session.beginTransaction();
				
				returnItem = BrepositoryItemHistory.getMostRecentRepositoryItemHistory(bsession, null, itemId);
				
				trx.commit();
			
    	}
    	catch( Exception e )
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		try
    			{
				DataAccessHelper.handleSessionException(trx);
    			}
    		catch( Exception ee)
    			{
   				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}
    	}
    	finally
    	{
    		try
    		{
    			if( chSession != null)
    			{
    				chSession.closeIfLocal();
    			}
    		} 
    		catch( Exception e1 )
    		{
    		     getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());
    		     Object vargs[] = {itemId};
    		     throw new CatalogException("repositoryData.facade", "repository.facade.error.getMostRecentRepositoryItemHistory.error", vargs, e1, bsession);
    		}
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return returnItem;
    }
	
	/**
	 * retrieves the specified repository item history object
	 *
	 * @param itemHistoryId historyId, masterRepositoryId Long
	 * @return BrepositoryItemHistory
	 * @throws CatalogException
	 **/
	public BrepositoryItemHistory getItemHistory ( final Long itemHistoryId, final Long masterRepositoryId, final Bsession bsession  ) throws  CatalogException 
    {
		BrepositoryItemHistory returnItem = null;
		CustomHibernateSession chSession = null;
		Transaction trx = null;

    	try
    	{
    		getLogger().log(Level.FINE, "Enter - itemId: " + itemHistoryId);
    		
	    	chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				trx = session.beginTransaction();
				
				returnItem = BrepositoryItemHistory.getRepositoryItemHistory(bsession, null, itemHistoryId, masterRepositoryId);
				trx.commit();
			}

    	catch( Exception e )
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		try
    			{
				DataAccessHelper.handleSessionException(trx);
    			}
    		catch( Exception ee)
    			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    			}
    	}
    	finally
    	{
    		try
    		{
    			if( chSession != null)
    			{
    				chSession.closeIfLocal();
    			}
    		} 
    		catch( Exception e )
    		{
    		     getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		     Object vargs[] = {itemHistoryId};
    		     throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, e, bsession);
    		}
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return returnItem;
    }
	
	/**
	 * retrieves the enable tree items: the specified item followed by the other
	 * items found by searching on the value of the given attribute
	 *
	 * @param itemId Long, attr name String
	 * @return array list of CustomRepositoryItems
	 * @throws CatalogException
	 **/
	public ArrayList<CustomRepositoryItem>  getEnableTreeItemList ( final Long itemId, final String attrName, final Bsession bsession  ) throws  CatalogException 
    {
		CustomRepositoryItem item = null;
		CustomHibernateSession chSession = null;
		Transaction trx = null;
		ArrayList<CustomRepositoryItem> resultList = new ArrayList<CustomRepositoryItem>();

    	try
    	{
    		getLogger().log(Level.FINE, "Enter - itemId: " + itemId);
    		
	    	chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				trx = session.beginTransaction();
				
		    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
				searchCriteria.add(sCri1);
				// The requested item is always first in the result; the search matches are
				// appended after it.
				BmasterRepositoryItem mItem = BmasterRepositoryItem.getItem( bsession, searchCriteria, true );
				if ( mItem != null )
		    	{
		    		SecurityFacade securityFacade = SecurityFacade.getInstance();
		    		HashMap<Long,AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(mItem.getRepositoryId(), 0, bsession);
		    		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		    		MasterRepositoryObject repository = repositoryFacade.getMasterRepository(mItem.getRepositoryId(), bsession);
		    		HashMap<String,CustomFormatAttrValue> itemMap = constructItemDataHashMap(repository, mItem, bsession, attrSecurityMap);
		    		item = new CustomRepositoryItem(mItem);
		    		item.setItemMap(itemMap);
		    		item.setIsMasterRepItem(true);
		    		resultList.add (item);
					// If attrName is not in the item map the search cannot be set up, the error is
					// caught below, and the result holds only the requested item.
					CustomFormatAttrValue cfav = itemMap.get(attrName);
					BtextSearchConfig textSearchConfig = setupTextSearchConfigForEnableTree( attrName, cfav.getValue(), repository  ); 
		    		
					Bprofile bProfile = repository.getMasterRepository().getBprofile();
					BaseCatalog baseCatalog = setupBaseCatalog(bProfile, repository, bsession);
					 
					// Rows 1 to 5000000 are requested so the search returns all practical matches
					// in one page.
					int startRow = 1;
					int endRow = 5000000;						
					
					// An empty security map is passed as null, which the item list treats as no
					// attribute security for this repository.
					if ( attrSecurityMap != null && attrSecurityMap.size() == 0 )
					{
						// No security for this repository...
						attrSecurityMap = null;
					}
					List<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
					tscList.add(textSearchConfig);
					
					CustomRepositoryItemList criList = getUserItemList(repository, baseCatalog, bProfile.getProfileId(),null, false,
							null, null, tscList,null, null, false, null, null, 1, startRow, endRow, attrSecurityMap, bsession, false );
			
		    		if ( criList.getItems() != null && criList.getItems().size() > 0  )
					{
						Iterator<?> iter = criList.getItems().iterator();
						for (; iter.hasNext();)
						{
							CustomRepositoryItem cri = (CustomRepositoryItem) iter.next();
							// The requested item can also match its own attribute value, so it is
							// skipped here to keep it from appearing twice.
							if ( cri.getItemId().intValue() != item.getItemId().intValue() )
							{
								resultList.add(cri);
							}
						}
					}
				}
				trx.commit();
			}

    	catch( Exception e )
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		try
    			{
				DataAccessHelper.handleSessionException(trx);
    			}
    		catch( Exception ee)
    			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    			}
    	}
    	finally
    	{
    		try
    		{
    			if( chSession != null)
    			{
    				chSession.closeIfLocal();
    			}
    		} 
    		catch( Exception e )
    		{
    		     getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		     Object vargs[] = {itemId};
    		     throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, e, bsession);
    		}
    	}
    	getLogger().log(Level.FINE, "Exit");
    	return resultList;
    }
	
	/**
	 * finds the first format attribute mapped to this master repository whose
	 * code set is the specified taxonomy code set.
	 *
	 * @return the matching BformatAttr, or null if none is found
	 */
    public static BformatAttr findTaxonomyFmtAttr(final MasterRepositoryObject masterRepositoryObj, final Long taxonomyCodeSetId) throws Exception
	{
		BformatAttr fa = null;
		if (masterRepositoryObj.getRepositoryFmtAttrMappingList() != null && masterRepositoryObj.getRepositoryFmtAttrMappingList().size() > 0)
		{
			for (Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator(); iter.hasNext();)
			{
 				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr  bfa = fmtAttrMapping.getBformatAttr();
				if (bfa.getBcodeSet() != null)
				{
					if (bfa.getBcodeSet().getCodeSetId().intValue() == taxonomyCodeSetId.intValue())
					{
						fa = bfa;
						break;
					}
				}
			}
		}
		return fa;
	} 

}
