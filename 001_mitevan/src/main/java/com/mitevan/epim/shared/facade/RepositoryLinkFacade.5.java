package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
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

public class RepositoryLinkFacade extends BaseFacade
{
	private SessionFactory factory;
	/**
	 * One manager instance is shared by every facade instance.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	public LinkedItemObj getLinkedItemObjForItem(
			CustomRepositoryItem item,
			MasterRepositoryObject repository,
			BlinkRelationship linkRelationship,
			boolean itemIsParent,
			boolean trimValue,
			boolean useDisplayAttrs,
			List<BtextSearchConfig> linkedRepoTextSearchConfigList,
			ArrayList<SortCriteria> sortList,
			int startRow,
			int endRow,
			boolean fillMsgInDynAttr,
			Bsession bsession,
			Session sessionToUse)	throws CatalogException
	{
		LinkedItemObj linkedItemObj = null;
		CustomRepositoryItemList linkedItemList = null;
		List<BrepositoryLink> repositoryLinkList = null;
		BuserPreference userPref = null;
		
		Set<BlinkDisplayAttr> linkDisplayAttrSet = getLinkDisplayAttrSet(linkRelationship, itemIsParent, bsession, sessionToUse);
		HashMap<Long, Long> displayAttrIdMap = new HashMap<Long, Long>();
		
		int id = 0;
		BlinkRelationship nestedLinkForManyToMany = null;

		List<BuserPrefDisplayAttr> dynDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
		// Created a BuserPreference
		if (linkDisplayAttrSet != null && linkDisplayAttrSet.size() != 0) {
			userPref = new BuserPreference();
			userPref.setBuserPrefDisplayAttrs(new HashSet<BuserPrefDisplayAttr>());
			
			boolean nestedParentItemIdAdded = false;
			Iterator<BlinkDisplayAttr> iter = linkDisplayAttrSet.iterator();
			while (iter.hasNext()) {
				BlinkDisplayAttr linkDisplayAttr = iter.next();
				BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
				// Transient display attributes get ids 0, -1, -2 and so on from one counter. Every
				// later addition keeps decrementing it, so ids in this preference stay distinct.
				userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
				userPrefDisplayAttr.setBformatAttr(linkDisplayAttr.getBformatAttr());
				if (linkDisplayAttr.getBformatAttr() != null && linkDisplayAttr.getBformatAttr().getFormatAttrId() != null)
					displayAttrIdMap.put(linkDisplayAttr.getBformatAttr().getFormatAttrId(), linkDisplayAttr.getBformatAttr().getFormatAttrId());
				userPrefDisplayAttr.setItemStateColumn(linkDisplayAttr.getItemStateColumn());
				BlinkRelationship nestedLink = null;
				BmasterRepository nestedLinkRepo = null;
				if (itemIsParent) {
					nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId();
					if (nestedLink != null)
						nestedLinkRepo = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getBmasterRepository();						
				}
				else {
					nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId();
					if (nestedLink != null && linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories() != null && linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().size() != 0) {
						// Only the first child repository of the nested parent link is used to
						// find the nested repository.
						BlinkChildRepository linkChildRepo = (BlinkChildRepository) linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().iterator().next();
						nestedLinkRepo = linkChildRepo.getBmasterRepository();						
					}
				}
				userPrefDisplayAttr.setBlinkRelationship(nestedLink);
				userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
				
				if (fillMsgInDynAttr && nestedLinkRepo != null) {
					MasterRepositoryObject nestedRepoObj = RepositoryFacade.getNewInstance().getMasterRepository(nestedLinkRepo.getMasterRepositoryId(), bsession);
					addDynAttrToUserPreference(dynDisplayAttrList, nestedRepoObj, nestedLink, displayAttrIdMap);
				}
				
				// -106 is the item state column of the nested parent item id
				if ("4".equals(linkRelationship.getSubTypeCode()) && (nestedLink != null && nestedLink.getLinkRelationshipId().equals(linkRelationship.getFinalLinkRelId()))) {
					nestedLinkForManyToMany = nestedLink;
					if (userPrefDisplayAttr.getItemStateColumn() != null && userPrefDisplayAttr.getItemStateColumn().intValue() == -106) {
						nestedParentItemIdAdded = true;
					}
				}
			}
			// many-to-many link so include the parent item id
			if (linkRelationship.getFinalLinkRelId() != null && itemIsParent && !nestedParentItemIdAdded) {
				BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
				userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
				userPrefDisplayAttr.setItemStateColumn(new Long(-106L));
				BlinkRelationship nestedParentLink = getLinkRelationship(linkRelationship.getFinalLinkRelId(), bsession);
				userPrefDisplayAttr.setBlinkRelationship(nestedParentLink);
				userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
				nestedLinkForManyToMany = getLinkRelationship(linkRelationship.getFinalLinkRelId(), bsession);
			}
		}
		
		MasterRepositoryObject linkedRepo = null;
		try {
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			linkedRepo = repositoryDataFacade.getLinkedRepositoryObj(linkRelationship, itemIsParent, bsession);
		}
		catch (Exception ex) {
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkList", null, ex, bsession);
		}
		
		// Nested repository dynamic attributes were collected in the loop. The linked repository's
		// own attributes are added last, and all of them get fresh negative ids here.
		if (fillMsgInDynAttr && userPref != null) {
			addDynAttrToUserPreference(dynDisplayAttrList, linkedRepo, null, displayAttrIdMap);
			
			if (dynDisplayAttrList != null)
			{				
				for(Iterator<BuserPrefDisplayAttr> iter = dynDisplayAttrList.iterator(); iter.hasNext();)
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = (BuserPrefDisplayAttr)iter.next();
					userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));				
					userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
				}
			}
		}
		
		if (itemIsParent) {
			SortCriteria singleSort = null;
			
			if (sortList != null && sortList.size() != 0) {
				HashSet sortSet = new HashSet();
				
				int sqlNum = 0;
				for(SortCriteria sortObj: sortList) {
					if (sortObj.getSortKey() != null && sortObj.getSortKey().length() != 0) {
						BuserPrefSortAttr userPrefSortAttr = new BuserPrefSortAttr();
						// Sort attribute ids take the positive of the shared negative counter. If
						// id is -3 here, the id is 3 and the counter moves to -4, so these never
						// clash with display attribute ids in the same preference.
						userPrefSortAttr.setUserPrefSortAttrId(new Long(-1 * (id--)));
						userPrefSortAttr.setSeqNum(new Long(sqlNum++));				
						if (sortObj.isAscending())
							userPrefSortAttr.setAscDescCode("ASC");
						else
							userPrefSortAttr.setAscDescCode("DESC");
						// The sort key must be a two-character prefix followed by a numeric format
						// attribute id. For example, "F_123" (the form built below) gives 123.
						// This parse sits outside the try, so a non-numeric key surfaces as
						// NumberFormatException rather than CatalogException.
						Long formatAttrId = Long.valueOf(sortObj.getSortKey().substring(2));
						try
						{
							BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);
							if (formatAttr != null)
								userPrefSortAttr.setBformatAttr(formatAttr);
							else
							{
								Object vargs [] = {sortObj.getSortKey()};
								throw new CatalogException("repositoryLink.facade", "profile.facade.error.getFormatAttr", vargs, bsession);
							}
						}
						catch(Exception e)
						{
							Object vargs [] = {sortObj.getSortKey()};
							throw new CatalogException("repositoryLink.facade", "profile.facade.error.getFormatAttr", vargs, bsession);
						}
						sortSet.add(userPrefSortAttr);				
					}
				}
				
				if (sortSet.size() != 0) {
					if (userPref == null) {
						userPref = new BuserPreference();
						// With only sorting requested, the preference carries sort attributes and
						// a null display set.
						userPref.setBuserPrefDisplayAttrs(null);
					}
					userPref.setBuserPrefSortAttrs(sortSet);					
				}
			}
			else if (linkRelationship.getLinkTypeCode() == null || linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
				String sortAscDescStr = null;
				Long stateSortAttr = null;
				try {
					if (linkRelationship.getSortAscDescCode() != null) {
						sortAscDescStr = linkRelationship.getSortAscDescCode();
						// A code such as "DESC-106" splits into direction "DESC" and item state
						// column -106. substring(idx) keeps the '-', so the parsed number is
						// negative. Because idx must be above 0, a code that starts with '-' is
						// treated whole as a direction.
						int idx = linkRelationship.getSortAscDescCode().indexOf('-');
						if (idx > 0) {
							sortAscDescStr = linkRelationship.getSortAscDescCode().substring(0, idx);
							stateSortAttr = Long.parseLong(linkRelationship.getSortAscDescCode().substring(idx));
						}
					}
				}
				catch (NumberFormatException ex) {;}
				if (stateSortAttr != null) {
					String soryKey = RepositoryDataFacade.getItemStateSqlColumn(stateSortAttr.intValue(), null, true);
					if (soryKey != null && soryKey.length() > 0) {
						singleSort = new SortCriteria(soryKey);
						// Only these spellings sort descending. Any other value, including null,
						// sorts ascending.
						if (sortAscDescStr != null && (sortAscDescStr.equalsIgnoreCase("DESC") || sortAscDescStr.equalsIgnoreCase("DESCENDING") || sortAscDescStr.equalsIgnoreCase("0") || sortAscDescStr.equalsIgnoreCase("FALSE") || sortAscDescStr.equalsIgnoreCase("F") || sortAscDescStr.equalsIgnoreCase("NO") || sortAscDescStr.equalsIgnoreCase("N"))) 
							singleSort.setDecending();
						else
							singleSort.setAscending();
						// add the item state column to linkDisplayAttr
						if (displayAttrIdMap.get(stateSortAttr) == null) {
							BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
							userPrefDisplayAttr.setItemStateColumn(stateSortAttr);
							userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
							// A sort column is added to the display only when link display
							// attributes built a preference. Otherwise the sort still applies, but
							// no column is added.
							if (userPref != null)
								userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
						}
					}
				}
					
				// This assumes the relationship has at least one child repository. An empty set
				// throws NoSuchElementException, and only the first entry is read.
				Iterator<BlinkChildRepository> iter = linkRelationship.getBlinkChildRepositories().iterator();
				BlinkChildRepository linkChildRepository = iter.next();
				// A sort attribute on the child repository replaces any item state sort chosen
				// above, reusing the same direction.
				if (linkChildRepository.getBformatAttrBySortFormatAttrId() != null) {
					// Negative format attribute ids name item state columns, not "F_" fields.
					if (linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId() < 0)
						singleSort = new SortCriteria(RepositoryDataFacade.getItemStateSqlColumn(linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId().intValue(), null, false));
					else
						singleSort = new SortCriteria("F_" + linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId());
					if (sortAscDescStr != null && (sortAscDescStr.equalsIgnoreCase("DESC") || sortAscDescStr.equalsIgnoreCase("DESCENDING") || sortAscDescStr.equalsIgnoreCase("0") || sortAscDescStr.equalsIgnoreCase("FALSE") || sortAscDescStr.equalsIgnoreCase("F") || sortAscDescStr.equalsIgnoreCase("NO") || sortAscDescStr.equalsIgnoreCase("N"))) 
						singleSort.setDecending();
					else
						singleSort.setAscending();
					// add the sort format attr to linkDisplayAttr
					if (displayAttrIdMap.get(linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId()) == null) {
						BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
						userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
						userPrefDisplayAttr.setBformatAttr(linkChildRepository.getBformatAttrBySortFormatAttrId());
						if (userPref != null)
							userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
					}
				}
			}
			// Only child lists receive the fallback single sort. Parent lists are fetched with no
			// sort criteria.
			linkedItemList = getLinkedChildItemList(item, linkRelationship, userPref, false, linkedRepoTextSearchConfigList, false, null, singleSort, true, startRow, endRow, bsession);
		}
		else
			linkedItemList = getLinkedParentItemList(item, linkRelationship, userPref, false, linkedRepoTextSearchConfigList, false, null, null, true, startRow, endRow, bsession);
		
		repositoryLinkList = getRepositoryLinkList(linkRelationship, item.getItemId(), itemIsParent, bsession, sessionToUse);
		linkedItemObj = getLinkedItemObj(linkRelationship, nestedLinkForManyToMany, linkedItemList, repositoryLinkList, itemIsParent, trimValue, useDisplayAttrs, fillMsgInDynAttr, bsession, sessionToUse);
		
		return linkedItemObj;
	}

	/**
	 * Passes no caller session, so the lookup works in its own session.
	 */
	public int getSequenceNumForManuallyLinkedItem(Long linkRelationshipId, Long parentItemId, Long childItemId, Bsession bsession) throws Exception {
		return getSequenceNumForManuallyLinkedItem(linkRelationshipId, parentItemId, childItemId, bsession, null);
	}
	
	public int getSequenceNumForManuallyLinkedItem(Long linkRelationshipId, Long parentItemId, Long childItemId, Bsession bsession, Session sessionToUse) throws Exception	{
		CustomHibernateSession chSession = null;
		int seq = 0;
		try
		{
			getLogger().log(Level.INFO, "Enter - getRepositoryLinkList: "
					+ linkRelationshipId);
			chSession = new CustomHibernateSession(factory, sessionToUse);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", linkRelationshipId);
			searchCriteriaList.add(searchCriteria);
			
			searchCriteria = new SearchCriteria("parentItemId", "=", parentItemId);
			searchCriteriaList.add(searchCriteria);
			
			searchCriteria = new SearchCriteria("childItemId", "=", childItemId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			List<BrepositoryLink> repositoryLinkList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
			// Returns 0 when no row matches, when more than one row matches, or when the matched
			// row has no sequence number.
			if (repositoryLinkList != null && repositoryLinkList.size() == 1) {
				BrepositoryLink rl = repositoryLinkList.get(0);
				if (rl.getChildSequenceNum() != null)
					seq = rl.getChildSequenceNum().intValue();
			}			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs [] = {linkRelationshipId};
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
			
		}
		finally
		{
			// An exception thrown here replaces any exception already leaving the try block.
			try
			{
				// Closes only a session this method opened itself, leaving a caller's session
				// open.
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs [] = {linkRelationshipId};
				throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
	
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return seq;
	}
}
