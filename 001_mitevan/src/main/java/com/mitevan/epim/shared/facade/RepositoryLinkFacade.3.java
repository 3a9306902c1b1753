package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for finding parent repository items through a link relationship. Only relational links,
 * with link type code "0", produce results; any other type yields an empty list.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RepositoryLinkFacade extends BaseFacade {

	// Passed with the caller's session to build the CustomHibernateSession in the filtered parent
	// lookup.
	private SessionFactory factory;

	// Resolves the relationship from its id. A null id, a null item, or an id that matches no
	// relationship gives an empty list. Otherwise it searches with includeAllDynamicAttr false and
	// the total count requested.
	public  CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, Long linkRelationshipId, BuserPreference parentUserPreference,
	        BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, 
	        SortCriteria singleSort, int startRow, int endRow, Bsession bsession) throws CatalogException {
		
	    CustomRepositoryItemList result = new CustomRepositoryItemList();
		
		// return empty list if item or linkRelationship is null
		if( item == null || linkRelationshipId == null ) {
			return result;
		}

		BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, true, bsession );

		// return empty list if linkRelationship corresponding to linkRelationshipId is not found
		if( linkRelationship == null ) {
			return result;
		}

		result = getLinkedParentItemList(item, linkRelationship, parentUserPreference, false, textSearchConfig,
				doTextMarkUp, singleFilter, singleSort, true, startRow, endRow, bsession);		

		return result;
	} 

	public  CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, 
	        BuserPreference parentUserPreference, boolean includeAllDynamicAttr, BtextSearchConfig textSearchConfig, boolean doTextMarkUp, 
	        SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws CatalogException {

	    List<BtextSearchConfig> textSearchConfigList = null;
	    // A single config becomes a one-element list, but a null config stays null rather than
	    // becoming an empty list.
	    if( textSearchConfig!=null ) {
	    	textSearchConfigList = new ArrayList<BtextSearchConfig>();
	    	textSearchConfigList.add(textSearchConfig);
	    }
		return getLinkedParentItemList(item, linkRelationship, parentUserPreference, includeAllDynamicAttr, 
				textSearchConfigList, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);		
	}
	
	public  CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, 
	        BuserPreference parentUserPreference, boolean includeAllDynamicAttr, List<BtextSearchConfig> textSearchConfigList, 
	        boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, 
	        boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws CatalogException {

		// Delegates with no SearchOption.
		return getLinkedParentItemList(item, linkRelationship, parentUserPreference, includeAllDynamicAttr, textSearchConfigList,  
				doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, null, bsession);
	}

	public CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, 
	        BuserPreference parentUserPreference, boolean includeAllDynamicAttr, List<BtextSearchConfig> textSearchConfigList, 
	        boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow,
	        SearchOption searchOption, Bsession bsession) throws CatalogException {
	
	    CustomRepositoryItemList result = new CustomRepositoryItemList();
		
	    CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			// The connection is opened before the null checks, so an early return still reaches
			// the finally block and closeIfLocal.
			customConnection.getConnection();
			getLogger().log(Level.FINE, "Enter");

			// return empty list if item or linkRelationship is null
			if( item == null || linkRelationship == null ) {
				return result;
			}

			// if linkRelationship is relational type then process accordingly
			if( linkRelationship.getLinkTypeCode().equals("0") ) { 
				// This can be null as well as a list, because the helper returns null when every
				// join value of the item is empty.
				result = getLinkedParentItemListWithRelationalLink(item, linkRelationship, true, parentUserPreference, 
		        		includeAllDynamicAttr, textSearchConfigList, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow,
		        		searchOption, bsession);
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			// Uses the item's repository id as the message argument, or "" when the item is null.
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedParentItem", new Object[] { item == null ? "" : item.getRepositoryId() },
					e, bsession);
		}
		finally {
			try {
				if( customConnection != null ) { customConnection.closeIfLocal(); }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				// An exception raised while closing replaces any exception already thrown from the
				// try block.
				throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedParentItem", new Object[] { item == null ? "" : item.getRepositoryId() },
						e, bsession);
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return result;
	}

	public CustomRepositoryItemList getNotLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, BuserPreference parentUserPreference,
	        BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd,
            int startRow, int endRow, Bsession bsession) throws CatalogException {
		
		List<BtextSearchConfig> textSearchConfigList = null;
	    if( textSearchConfig!=null ) {
	    	textSearchConfigList = new ArrayList<BtextSearchConfig>();
	    	textSearchConfigList.add(textSearchConfig);
	    }
        return getNotLinkedParentItemList(item, linkRelationship, parentUserPreference, textSearchConfigList,
                doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
	}

	public CustomRepositoryItemList getNotLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, BuserPreference parentUserPreference,
	        List<BtextSearchConfig> textSearchConfigList, boolean doTextMarkUp, 
			SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws CatalogException {

	    CustomRepositoryItemList result = new CustomRepositoryItemList();
		
		try {
			getLogger().log(Level.FINE, "Enter");

			// return empty list if item or linkRelationship is null
			if( item == null || linkRelationship == null ) {
				return result;
			}

			// relational link: look up the items that are not linked
			if( linkRelationship.getLinkTypeCode().equals("0") ) {
				// Searches with linkedInd false, includeAllDynamicAttr false and no SearchOption.
				result = getLinkedChildItemListWithRelationalLink(item, linkRelationship, false, parentUserPreference, 
		        		false, textSearchConfigList, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, null, bsession);
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedParentItem", new Object[] { item == null ? "" : item.getRepositoryId() },
					e, bsession);
		}

		getLogger().log(Level.FINE, "Exit");
		return result;
	}

	/** 
	 *  This method retrieves parent repository items for the specified child repository item
	 *  using a relational link.  Child item values must be in hand in order to determine join condition based on child item.
	 */
	private static CustomRepositoryItemList getLinkedParentItemListWithRelationalLink(CustomRepositoryItem item, BlinkRelationship linkRelationship, boolean linkedInd,
			 BuserPreference parentUserPreference, boolean includeAllDynamicAttr, List<BtextSearchConfig> textSearchConfigList, 
			 boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, SearchOption searchOption, Bsession bsession) throws Exception {

		CustomRepositoryItemList result = new CustomRepositoryItemList();

		// you must have at least one join condition otherwise it is not a relational link
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		// With no join conditions this returns an empty list, never null.
		if( linkJoinConditionSet == null || linkJoinConditionSet.size() == 0 ) {
			return result;
		}

		// build the attributes used to search
		Iterator<BlinkJoinCondition> iter = linkJoinConditionSet.iterator();
		BtextSearchConfig linkSearchConfig = new BtextSearchConfig();
		linkSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
		// Ids count down from -1, so three conditions get -1, -2 and -3 and none collide in the
		// HashSet.
		int fakeId = 0;
		int nullValueCount = 0;
		while(iter.hasNext()) {
			--fakeId; // set dummy id so the set will preserve all those which would otherwise appear to be equivalent
			BlinkJoinCondition linkJoinCondition = (BlinkJoinCondition) iter.next();
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId( new Long(fakeId) );
			textSearchConfigAttr.setBformatAttr( linkJoinCondition.getBformatAttrByParentFormatAttrId() );
			// Search type 10 is the default. Type 18 replaces it only for a fixed-value condition
			// without a join value.
			textSearchConfigAttr.setSearchTypeCode( new Long(10L) );
			if( linkJoinCondition.getBformatAttrByChildFormatAttrId() != null ) {

				// get the join value from the item based on the field name
				String attrName = "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();

				// The item map key is "F_" plus the child format attribute id, so id 42 is looked
				// up as "F_42".
				CustomFormatAttrValue attrValue = (CustomFormatAttrValue)item.getItemMap().get( attrName );

				// Empty means a missing attribute, a null value or a zero-length string.
				if( attrValue == null || attrValue.getValue() == null || attrValue.getValue().length()==0 ) {
					// if item is not linked then don't add this attribute return all records
					if( !linkedInd ) {
						// For the not-linked search, one empty join value drops every attribute
						// added so far and stops the loop. The search then runs with no link
						// restriction, and nullValueCount cannot reach the set size.
						linkSearchConfig.getBtextSearchConfigAttrs().clear();
						break;
					}
					else {
						// For the linked search the condition is still added below, with a null or
						// empty default value.
						++nullValueCount;
					}
				}

				// A condition with no parent format attribute never reaches the search. It only
				// tests the item: a match skips it and a mismatch ends with an empty list. Two
				// nulls count as a match.
				if( textSearchConfigAttr.getBformatAttr() == null ) {
					String itemValue = attrValue == null ? null : attrValue.getValue();
					// if join value from join condition as well as field value is null then it matches so don't add attribute
					if( (linkJoinCondition.getJoinValue() == null && itemValue == null) || (linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().equals( itemValue )) ) {
						continue; // this condition matches
					}
					else {
						// return an empty list if the condition doesn't match immediately
						return result;
					}
				}

				String valueToUse = null;
				if( attrValue != null ) {
					valueToUse = attrValue.getValue();
				}
				// When the item lacks the attribute this sets a null default value.
				textSearchConfigAttr.setDefaultValue( valueToUse );
			} 
			else if (textSearchConfigAttr.getBformatAttr() != null) {
				// use the fixed join value of the join condition
				if( linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().length()!=0 ) {
					textSearchConfigAttr.setDefaultValue( linkJoinCondition.getJoinValue() );
				}
				else {
					// no join value: use search type 18 instead
					textSearchConfigAttr.setSearchTypeCode( new Long(18L) );
				}
			}
			else {
				// A condition with neither a child nor a parent format attribute yields an empty
				// list.
				return result;
			}		
			linkSearchConfig.getBtextSearchConfigAttrs().add( textSearchConfigAttr );
		}

		// every join value of the item is empty
		if( nullValueCount == linkJoinConditionSet.size() ) {
			return null;
		}

		// set usage flag when the item is not linked
		if( !linkedInd ) {
			// The not-linked search is marked with usage flag 1. The linked search leaves the flag
			// unset.
			linkSearchConfig.setUsageFlag(1);
		}

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		// The repository searched is the one owning the link relationship, not the child item's
		// repository.
		MasterRepositoryObject parentRepository = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

		// attribute security applies only to non-system users
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		// System users get a null security map.
		if (!isSystemUser) {
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(parentRepository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
		}

		try {
			Bprofile profile = linkRelationship.getBmasterRepository().getBprofile();
			BaseCatalog baseCatalog = null;
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			// When the profile has no format type code, the code is looked up by profile id before
			// the catalog is chosen.
			if( profile.getFormatTypeCode() == null ) {
				String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode( profile.getProfileId(), bsession );
				baseCatalog = CatalogFactory.getInstance().getCatalog( formatTypeCode, bsession );
			}
			else {
				baseCatalog = CatalogFactory.getInstance().getCatalog( profile.getFormatTypeCode(), bsession );
			}

			// get the list of parent repository items corresponding to search criteria
			result = repositoryDataFacade.getUserItemList(parentRepository, baseCatalog, profile.getProfileId(), 
					parentUserPreference, includeAllDynamicAttr, null, null, textSearchConfigList, linkSearchConfig, null, 
					doTextMarkUp, singleFilter, singleSort, getTotalInd?1:0, startRow, endRow, attrSecurityMap, searchOption, bsession, false);
		} 
		catch(Exception e) {
			// if data is not found, catch the exception and return the empty list by doing nothing 
		}

		return result;
	}

	/* 
	 * This method retrieves parent repository items for the specified child repository item using a relational link,
	 * restricted by the given parent keys, search configs and saved sets.
	 */
	@SuppressWarnings("deprecation")
	private CustomRepositoryItemList getLinkedParentItemListWithRelationalLink(CustomRepositoryItem item, BlinkRelationship linkRelationship, BuserPreference parentUserPreference,
	        boolean includeAllDynamicAttr, boolean linkedInd, HashMap<Long, String> parentPriKeysMap, List<BtextSearchConfig> parentSearchConfigList, 
			 ArrayList<BsavedSet> parentSavedSetList, String pendingAsOfDate, boolean getTotalInd, Bsession bsession, Session sessionToUse) throws Exception {

		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = new CustomRepositoryItemList();

		// you must have at least one join condition otherwise it is not a relational link
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		if( linkJoinConditionSet == null || linkJoinConditionSet.size() == 0 ) {
			return result;
		}

		// build the attributes used to search
		Iterator<BlinkJoinCondition> iter = linkJoinConditionSet.iterator();
		BtextSearchConfig linkSearchConfig = new BtextSearchConfig();
		linkSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
		int fakeId = 0;
		int nullValueCount = 0;
		while(iter.hasNext()) {
			--fakeId; // set dummy id so the set will preserve all those which would otherwise appear to be equivalent
			BlinkJoinCondition linkJoinCondition = (BlinkJoinCondition) iter.next();
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId( new Long(fakeId) );
			textSearchConfigAttr.setBformatAttr( linkJoinCondition.getBformatAttrByParentFormatAttrId() );
			textSearchConfigAttr.setSearchTypeCode( new Long(10L) );
			if( linkJoinCondition.getBformatAttrByChildFormatAttrId() != null ) {
				// get the join value from the item based on the field name
				String attrName = "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();
				CustomFormatAttrValue attrValue = (CustomFormatAttrValue)item.getItemMap().get( attrName );
				// Null and "" are both treated as empty below, but the exact value is still used
				// for the fixed-value comparison and the default value.
				String value = attrValue == null ? null : attrValue.getValue(); // attrValue is null when the item lacks the attribute

				if( value == null || value.length()==0 ) {
					// if item is not linked then don't add this attribute return all records
					if( !linkedInd ) {
						linkSearchConfig.getBtextSearchConfigAttrs().clear();
						break;
					}
					else {
						++nullValueCount;
					}
				}
				if( textSearchConfigAttr.getBformatAttr() == null ) {
					// if join value from join condition as well as field value is null then it matches so don't add attribute
					if( (linkJoinCondition.getJoinValue() == null && value == null) || (linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().equals( value )) ) {
						continue; // this condition matches
					}
					else {
						// return an empty list if the condition doesn't match immediately
						return result;
					}
				}
				textSearchConfigAttr.setDefaultValue( value );
			} 
			else if (textSearchConfigAttr.getBformatAttr() != null) {
				// use the fixed join value of the join condition
				if( linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().length()!=0 ) {
					textSearchConfigAttr.setDefaultValue( linkJoinCondition.getJoinValue() );
				}
				else {
					// no join value: use search type 18 instead
					textSearchConfigAttr.setSearchTypeCode( new Long(18L) );
				}
			}
			else {
				return result;
			}		
			linkSearchConfig.getBtextSearchConfigAttrs().add( textSearchConfigAttr );
		}

		// every join value of the item is empty
		if( nullValueCount == linkJoinConditionSet.size() ) {
			// Null rather than an empty list, so callers can tell "no join values" from "no
			// matches".
			return null;
		}

		// set usage flag when the item is not linked
		if( !linkedInd ) {
			linkSearchConfig.setUsageFlag(1);
		}

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject parentRepository = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

		// attribute security applies only to non-system users
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		if (!isSystemUser) {
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(parentRepository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
		}

		try {
			// Opened only after the join conditions pass, so the early returns above never create
			// a session. The finally block closes it only if it is local.
			chSession = new CustomHibernateSession( factory, sessionToUse );
			chSession.getSession();

			Bprofile profile = linkRelationship.getBmasterRepository().getBprofile();
			BaseCatalog baseCatalog = null;
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			if( profile.getFormatTypeCode() == null ) {
				String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode( profile.getProfileId(), bsession );
				baseCatalog = CatalogFactory.getInstance().getCatalog( formatTypeCode, bsession );
			}
			else {
				baseCatalog = CatalogFactory.getInstance().getCatalog( profile.getFormatTypeCode(), bsession );
			}

			// get the list of parent repository items corresponding to search criteria
			result = repositoryDataFacade.getItemList(parentRepository, baseCatalog, parentUserPreference, includeAllDynamicAttr, parentSearchConfigList, linkSearchConfig,
					parentPriKeysMap, parentSavedSetList, attrSecurityMap, pendingAsOfDate, getTotalInd, 1, 5000, bsession);
		} catch (Exception e) {
			// if data is not found, catch the exception and return the empty list by doing nothing 
		} finally {
			if( chSession != null ) { chSession.closeIfLocal(); }
		}

		return result;
	}

}
