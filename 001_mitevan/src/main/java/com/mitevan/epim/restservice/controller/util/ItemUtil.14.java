package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemDiffDTO;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomItemHistoryList;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper over the repository facades for link removal, item history and item differences. Each
 * instance creates its own facade instances.
 */
public class ItemUtil extends BaseUtil {
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
	
	/**
	 * Remove link-items for the repository link specified based on the repository of
	 * the item specified. If the launching item is in one-value repository, which is
	 * not self-link, the values in the link relationship will be set into empty.
	 * 
	 * @param launchItemId	the id of the launch item
	 * @param linkId	the requesting link id
	 * @param linkItemIdList	the link item ids to be removed
	 * @param itemValueHash	receives the emptied link attribute values of the launch item
	 * @param bs
	 * @throws Exception 
	 */
	public void removeItemsFromLink(Long launchItemId, Long linkId,
									List<Long> linkItemIdList,
									HashMap<String, String> itemValueHash,
									Bsession bs) throws Exception {
		
		// A launch id of null or 0 is rejected. A null or empty link item list is also rejected.
		if (launchItemId == null || launchItemId.intValue() == 0)
			throw new InvalidParamException("Launch item id can not be null nor 0");
		
		if (linkItemIdList == null || linkItemIdList.size() == 0)
			throw new InvalidParamException("Link item id list can not be null.");
		
		BmasterRepositoryItem bItem = rdf_.getItem(launchItemId, bs);
		if (bItem == null) throw new ObjNotFoundException("Item", launchItemId);
		
		Long launchRepoId = (Long)bItem.getRepositoryId();		
		MasterRepositoryObject launchRepo = rf_.getMasterRepository(launchRepoId, bs);
		if (launchRepo == null) {
			throw new ObjNotFoundException("Repository", "item", launchItemId);
		}		
		
		CustomRepositoryItem launchItem = (CustomRepositoryItem)rdf_.getItem(bItem, launchRepo, false, bs);
		
		// check if the ling id is applicable to launch item
		BlinkRelationship linkRelationship = rlf_.getLinkRelationship(linkId, bs);
		if (linkRelationship == null) throw new ObjNotFoundException("Link", linkId);
		// Only link type code "0" is accepted; every other link type is rejected here.
		if (!"0".equals(linkRelationship.getLinkTypeCode()))
			throw new InvalidParamException("This method only supports relational join.");
		
		Long finalLinkRelId = linkRelationship.getFinalLinkRelId();
		
		MasterDetailObject midRepo = null;
		MasterRepositoryObject linkRepo = null;
		boolean isLaunchingItemParent = false;
		// Repository ids are compared as int values. A launch item on the parent side may remove
		// any number of linked items.
		if (((Long)linkRelationship.getBmasterRepository().getRepositoryId()).intValue() ==
				((Long)launchRepo.getMasterRepository().getRepositoryId()).intValue()) {
			
			// launch item is in parent repository
			isLaunchingItemParent = true;
			
		} else if (finalLinkRelId == null || finalLinkRelId.longValue() == 0) {
			
			if (!rlf_.isChildRepoInLink(linkRelationship, launchRepo, bs)) {
				throw new InvalidParamException(
						"Link with id " + linkId + " is not related to repository '" + launchRepo.getMasterRepository().getName() + "' in launch item " + launchItemId);
			}
			
			isLaunchingItemParent = false;
			
			// A child-side item holds only one set of join values, so it can point at no more than
			// one parent item.
			if (linkItemIdList.size() > 1) {
				throw new InvalidParamException("Item (" +
						launchItemId + ") is a item from the child repository in link '" +
						linkRelationship.getName() + "'.  It should have at most one linked item.");
			}
			
		} else {
			// Only the parent repository may launch a removal over a link that has a final link.
			throw new InvalidParamException(
					"Launch item " + launchItemId + " has to be in the parent repository of link '" + linkRelationship.getName() + "'");
		}
		
		// Without a final link, the linked repository is one hop away. With one, the link leads to
		// a middle repository, and the final link leads from there to linkRepo.
		if (finalLinkRelId == null || finalLinkRelId.longValue() == 0) {
			linkRepo = rdf_.getLinkedRepositoryObj(linkRelationship, launchRepo, bs);
			
		} else {
			
			// if there's a final link, first process the child repository
			MasterRepositoryObject tempRepo = rdf_.getLinkedRepositoryObj(linkRelationship, launchRepo, bs);
			if (tempRepo == null) {
				throw new InvalidParamException("Linked repository to '" + launchRepo.getMasterRepository().getName() +
						"' not found for link '" + linkRelationship.getName() + "'");
			}
			
			midRepo = rf_.getMasterDetail(tempRepo.getMasterRepository().getRepositoryId(), bs);
				
			BlinkRelationship finalLink = rlf_.getLinkRelationship(finalLinkRelId, bs);
			if (finalLink == null) {
				throw new InvalidParamException("Final link (id=" + finalLinkRelId +
						") not found for link '" + linkRelationship.getName() + "'");
			}
			
			linkRepo = rdf_.getLinkedRepositoryObj(finalLink, midRepo, bs);
			if (linkRepo == null) {
				throw new InvalidParamException("Repository not found for final link (id=" + finalLinkRelId +
						") in link '" + linkRelationship.getName() + "'");
			}
		}
		
		// retrieve the list of link items
		List<CustomRepositoryItem> linkItemList = new ArrayList<CustomRepositoryItem>();
		// When a final link exists, the ids name rows in the middle repository, because those are
		// the rows that get deleted. Otherwise they name rows in the linked repository.
		for (Long itemId : linkItemIdList) {
			MasterRepositoryObject itemRepo = null;
			if (finalLinkRelId != null && finalLinkRelId.longValue() != 0)
				itemRepo = midRepo;
			else
				itemRepo = linkRepo;
			
			CustomRepositoryItem item = rdf_.getItem(itemId, itemRepo, bs);
			if (item == null) {
				throw new ObjNotFoundException(
						"Linked Item" + itemId, "repository", itemRepo.getMasterRepository().getName());
			}
			
			linkItemList.add(item);
		}
		
		// A self-link has its linked repository equal to the launch repository. The comparison
		// uses int values.
		boolean isSameRepoForSelfLink = linkRepo.getMasterRepository().getRepositoryId().intValue() == launchRepoId.intValue();
		
		// With a final link, removal deletes the middle-repository items outright instead of
		// blanking join attributes. It returns before itemValueHash is written, so the caller gets
		// no emptied values in that case.
		if (finalLinkRelId != null && finalLinkRelId.longValue() != 0) {
			
			for (CustomRepositoryItem linkedItem : linkItemList) {
				rif_.deleteItem(linkedItem, bs);
			}
			
			return;
		}
		
		Map<String, CustomFormatAttrValue> itemMap = null;
		// The item map supplies the parent-side join values. For a self-link it is the first link
		// item. Otherwise it is whichever side is the parent: the launch item when it is the
		// parent, else the single linked item from the parent repository.
		if (isSameRepoForSelfLink) itemMap = linkItemList.get(0).getItemMap();
		else itemMap = ((isLaunchingItemParent)?launchItem:linkItemList.get(0)).getItemMap();
		
		HashMap<String, String> linkValueMap = getLinkedAttrValuePairMapOfJoinCond(linkRelationship, itemMap, bs);
		
		// here's where the real removal of linked items happens
		if (isLaunchingItemParent) {
		
			// Parent side: the child join attributes on every linked child item are set to "".
			// This breaks each link while keeping the child items.
			for (String attrId : linkValueMap.keySet()) {
				String value = "";
				linkValueMap.put(attrId, value);
			}
			
			for (CustomRepositoryItem oneItem : linkItemList) {
				if (!updateItemListWithNewValues(oneItem, linkValueMap)) {
					boolean allowTrigger = retrieveAllowTriggerConfig();
					rif_.storeItem(oneItem, allowTrigger, bs);
				}
			}
			
		} else {
			
			// Child side: the launch item's own join attributes are blanked. Each one is also
			// reported to the caller under its view name, e.g. attribute 42 becomes "F_42" mapped
			// to "".
			for (String attrId : linkValueMap.keySet()) {
				String value = "";
				itemValueHash.put("F_" + attrId, value);
				linkValueMap.put(attrId, value);
			}
				
			if (!updateItemListWithNewValues(launchItem, linkValueMap)) {
				boolean allowTrigger = retrieveAllowTriggerConfig();
				rif_.storeItem(launchItem, allowTrigger, bs);
			}
		}
	}
	
	/*
	 * Returns a map of (child attributeId, itemValue) for the join conditions of the link.
	 * If a parent attribute is involved, itemValue is taken from the given item map, otherwise from the JoinCondition. 
	 */
	private HashMap<String, String> getLinkedAttrValuePairMapOfJoinCond(
			BlinkRelationship linkRelationship,
			Map<String, CustomFormatAttrValue> itemMap,
			Bsession bs) throws Exception {
		
		// Keys are child attribute ids as strings. A parent attribute's value is read from the
		// item map under "F_" plus its id. A condition without a parent attribute contributes its
		// constant join value. Conditions without a child attribute are skipped, and a later
		// condition on the same child attribute overwrites an earlier one.
		HashMap<String, String> retMap = new HashMap<String, String>();
		List<BlinkJoinCondition> jcList =
				new ArrayList<BlinkJoinCondition>(linkRelationship.getBlinkJoinConditions());
		
		Iterator<BlinkJoinCondition> it = jcList.iterator();
		BformatAttr parentFa = null, childFa = null;
		CustomFormatAttrValue value = null;
		while (it.hasNext()) {
			
			BlinkJoinCondition ljc = it.next();
			
			parentFa = ljc.getBformatAttrByParentFormatAttrId();
			childFa = ljc.getBformatAttrByChildFormatAttrId();
			
			String valueStr = null;
			if (parentFa != null) {
				value = (CustomFormatAttrValue)itemMap.get("F_" + parentFa.getFormatAttrId());
				
				if (value != null) valueStr = (String)value.getValue();
				else valueStr = "";
				
				// A missing or empty parent key value cannot identify linked rows, so it fails
				// with a localized message rather than matching on "".
				if (valueStr == null || valueStr.length() == 0) {
					
					throw new InvalidParamException(
							envMgr.getMessageByLocale("repo.editor.link.error.empty.key.value", bs));
				}
				
			} else {
				valueStr = ljc.getJoinValue();
			}
			
			if (childFa != null) {
				retMap.put(childFa.getFormatAttrId().toString(), valueStr);
			}
		}
		
		return retMap;
	}
	
	/**
	 * get item hisotry list
	 * 
	 * @param itemId
	 * @param repositoryId
	 * @param start
	 * @param end
	 * @param userId
	 * @param attributeIdList
	 * @param bs
	 * @return list of history entries, or null if item id or repository id is missing
	 * @throws Exception 
	 */
	public List<HashMap<String, String>> getItemHistoryList(Long itemId, Long repositoryId,
			String start, String end, Long userId, List<Long> attributeIdList,
			Bsession bs) throws Exception{
		
		List<HashMap<String, String>> historyList = new ArrayList<HashMap<String, String>>();
		
		// Dates are parsed before the id check, so a malformed start or end throws even when the
		// ids are missing.
		java.util.Date startDateTime = null;
		if(start != null && start.length() != 0){
			startDateTime = ControllerUtil.getInputDateFormat().parse(start);
		}
		
		java.util.Date endDateTime = null;
		if(end != null && end.length() != 0){
			endDateTime = ControllerUtil.getInputDateFormat().parse(end);
		}
				
		// Returns null, not an empty list, when either id is null or 0.
		if(itemId == null || itemId.intValue() == 0 || repositoryId == null || repositoryId.intValue() == 0){
			return null;
		}

		// Requested attributes are merged with the summary attributes of the repository's own
		// profile and the primary keys. The set drops duplicates, and its iteration order is not
		// defined.
		HashSet<Long> attrIdSet = new HashSet<Long>();
		if(attributeIdList != null) {
			attrIdSet.addAll(attributeIdList);
		}

		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		//Add summary attribute Ids of the repository's own profile
		for(Long id : repoObj.getSummeryAttrMap().getKeyList()) {
			// Summary attributes belonging to other profiles are left out.
			BformatAttr fa = (BformatAttr)repoObj.getSummeryAttrMap().get(id);	
			if(fa.getBprofile().getProfileId().equals(
					repoObj.getMasterRepository().getBprofile().getProfileId()))
				attrIdSet.add(fa.getFormatAttrId());
		}
		
		//Add primary key list
		BformatAttr[] pkList = repoObj.getPrimaryKeyList();
		for(int i=0; i<pkList.length; i++) {
			attrIdSet.add(pkList[i].getFormatAttrId());
		}
		
		Long[] attrIdArray = new Long[attrIdSet.size()];
		attrIdArray = attrIdSet.toArray(attrIdArray);
		ArrayList<Long> attrIdList = new ArrayList<Long>(Arrays.asList(attrIdArray));
		
		CustomItemHistoryList itemHistoryList = rif_.getRepositoryItemHistoryList(repositoryId,
				0, itemId, startDateTime, endDateTime, userId, attrIdList, bs);
		
		List<BrepositoryItemHistory> items = itemHistoryList.getItems();
		HashMap<Long, HashMap<Long, String>> attrValueMaps = itemHistoryList.getAttributeValues() ;
		
		// parse & collect the data
		for(BrepositoryItemHistory item : items){		
			
			HashMap<String, String> itemValueHash = new HashMap<String, String>();
			
			Long itemHistoryId = item.getRepositoryItemHistoryId();
			HashMap<Long, String> attrValueMap = attrValueMaps.get(itemHistoryId);
			
			for(Long attrId: attrIdList){
				String value = attrValueMap.get(attrId);
				// Attributes with no stored value in a history entry are reported as "".
				if(value == null){
					value = "";
				}
				itemValueHash.put(attrId.toString(), value);
			}
			
			String date = "";
			if(item.getModificationDatetime() == null){
				date = "";
			} else {
				try {
					// Formatting failures fall back to Date.toString, so the date is always
					// present when the source date is set.
					date = ControllerUtil.getInputDateTimeFormat().format(item.getModificationDatetime());
				} catch (Exception e) {
					date = item.getModificationDatetime().toString();
				}
			}
			
			String entryDate = "";
			if(item.getEntryDatetime() == null){
				entryDate = "";
			} else {
				try {
					entryDate = ControllerUtil.getInputDateTimeFormat().format(item.getEntryDatetime());
				} catch (Exception e) {
					date = item.getEntryDatetime().toString();
				}
			}
			// Fixed keys sit beside the attribute-id keys in each entry, so an attribute id can
			// never clash with them.
			itemValueHash.put("action", item.getModifyAction() == null ? "" : item.getModifyAction());
			itemValueHash.put("date", date);
			itemValueHash.put("who", item.getUserLogin() == null ? "" : item.getUserLogin());
			itemValueHash.put("extSess", item.getExternalSessionInfo() == null ? "" : item.getExternalSessionInfo());
			itemValueHash.put("entryDate", entryDate);
			// A null or negative history id is reported as "".
			itemValueHash.put("historyId", (itemHistoryId == null || itemHistoryId < 0) ? "" : itemHistoryId.toString());
			
			historyList.add(itemValueHash);
		}
		
		return historyList;
	}
	
	/**
	 * Get Item diff result
	 * @param itemId
	 * @param repositoryId
	 * @param diffType
	 * @param groupFilter
	 * @param attrFilter
	 * @param itemHistoryId1
	 * @param itemHistoryId2
	 * @param sortBy
	 * @param bs
	 * @return ArrayList<ItemDiffDTO>
	 * @throws Exception
	 */
	public ArrayList<ItemDiffDTO> getItemDiff(Long itemId, Long repositoryId,
			Integer diffType, String groupFilter, String attrFilter,
			Long itemHistoryId1, Long itemHistoryId2, String sortBy,
			Bsession bs) throws Exception{
		ArrayList<ItemDiffDTO> itemDiffList = new ArrayList<ItemDiffDTO>();
		// invoking the internal method
		ArrayList<RepositoryItemDiff> diffList = showDiff(itemHistoryId1, itemHistoryId2,
				repositoryId, sortBy, itemId, bs);
		
		// Returns null, not an empty list, when there are no difference rows.
		if(diffList == null || diffList.size() == 0){
			return null;
		}
		
		// A null diffType behaves as 0. Any value other than 1 or 2 keeps every row.
		int intDiffType = diffType == null ? 0 : diffType;
		
		for(RepositoryItemDiff item : diffList) {
			boolean add = true;
			// Null values compare and display as "", so a null and an empty value count as equal.
			String oldVal = item.getOldValue() == null ? "" : item.getOldValue();
			String newVal = item.getNewValue() == null ? "" : item.getNewValue();
			
			int diff = 0;
			if(oldVal.equals(newVal)){
				diff = 0;
			} else {
				diff = 1;
			}
			
			//add differences
			//0 (default) -> all attrs of the 2 item history records
			//1 -> only attrs that have difference between 2 item history records
			//2 -> only attrs that dont have any difference between 2 item history records
			switch (intDiffType) {
			case 1:
				if(diff == 1){
					add = true;
				} else {
					add = false;
				}
				break;
			case 2:
				if(diff == 0){
					add = true;
				} else {
					add = false;
				}
				break;
			default:
				add = true;
				break;
			}
			
			if(add && groupFilter != null) {
				// The group filter is an exact, case-sensitive match.
				if(groupFilter.equals(item.getGroup())) {
					add = true;
				} else {
					add = false;
				}
			}
	
			if(add && attrFilter != null) {
				// The attribute filter is a case-insensitive prefix match on the name, e.g. "col"
				// keeps "Color".
				if(item.getName().toLowerCase().startsWith(attrFilter.toLowerCase())) {
					add = true;
				} else {
					add = false;
				}
			}
			
			if(add){
				ItemDiffDTO itemDiff = new ItemDiffDTO();
				itemDiff.setTab(item.getTab());
				itemDiff.setGroup(item.getGroup());
				itemDiff.setOldValue(oldVal);
				itemDiff.setNewValue(newVal);
				// A language name is appended in parentheses, e.g. "Color(French)". Rows without a
				// language get the bare name.
				itemDiff.setAttibute(item.getName() + 
						((item.getLanguageName() != null && !"".equals(item.getLanguageName())
								? "(" + item.getLanguageName() + ")" : "")));
				itemDiffList.add(itemDiff);
			}
		}
		
		return itemDiffList;
		
	}
	
	/**
	 * @param id1 The Primary ID of the first item history.
	 * @param id2 The Primary ID of the second item history.
	 * @param repositoryId
	 * @param sortBy Sort parameter can be either "name", "group" or anything else for sequence order.
	 * @param itemId Used to build an item history from the current item when an id is not positive.
	 * @param bs
	 * @return ArrayList<RepositoryItemDiff>
	 * @throws Exception
	 */
	private ArrayList<RepositoryItemDiff> showDiff(Long id1, Long id2, Long repositoryId, String sortBy, Long itemId, Bsession bs) throws Exception{
		ArrayList<RepositoryItemDiff> retValue = new ArrayList<RepositoryItemDiff>();
		if((id1 == null || id1.intValue() <= 0) && (id2 == null || id2.intValue() < 0)) {
			throw new InvalidParamException("Both item history IDs are null or invalid.");
		}

		// Retrieve the Item History objects based on Item History IDs.
		BrepositoryItemHistory ihObj1 = null;
		// A null or non-positive id uses the item's current state in place of a stored history
		// record.
		if(id1 != null && id1.intValue() > 0) {
			ihObj1 = rdf_.getItemHistory(id1, repositoryId, bs);
		} else {
			ihObj1 = getItemHistoryForCurrentItem(itemId, bs);
		}
		
		BrepositoryItemHistory ihObj2 = null;
		if(id2 != null && id2.intValue() > 0) {
			ihObj2 = rdf_.getItemHistory(id2, repositoryId, bs);
		} else {
			ihObj2 = getItemHistoryForCurrentItem(itemId, bs);
		}
		
		// Also reached when the current item is not found, because getItemHistoryForCurrentItem
		// returns null then.
		if(ihObj1 == null || ihObj2 == null) {
			throw new InvalidParamException("Item History not found");
		}
		
		// Retrieve the difference between these two Item History objects.
		retValue = rif_.getRepositoryItemHistoryDiffList(ihObj1, ihObj2, bs);

		if(retValue != null) {
			if(sortBy == null) {
				sortBy = "";
			}
			// The sort key is matched case-insensitively. Null or unknown keys fall back to
			// sequence order.
			if(sortBy.equalsIgnoreCase("name")) {
				// sort by Physical name
				Collections.sort(retValue, new Comparator<RepositoryItemDiff>() {
					@Override
					public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
						// Null names sort as "". String.compareTo is case-sensitive, so uppercase
						// sorts before lowercase.
						String name1 = o1.getName() == null ? "" : o1.getName();
						String name2 = o2.getName() == null ? "" : o2.getName();
						
						int i = name1.compareTo(name2);
						
						return i;
					}
				});
			} else if(sortBy.equalsIgnoreCase("group")) {
				// sort by group (tab, group, attribute name)
				Collections.sort(retValue, new Comparator<RepositoryItemDiff>() {
					@Override
					public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
						String tab1 = o1.getTab() == null ? "" : o1.getTab();
						String tab2 = o2.getTab() == null ? "" : o2.getTab();
						
						int i = tab1.compareTo(tab2);
						if(i != 0) {
							return i;
						}
						
						String group1 = o1.getGroup() == null ? "" : o1.getGroup();
						String group2 = o2.getGroup() == null ? "" : o2.getGroup();
						
						i = group1.compareTo(group2);
						if(i != 0) {
							return i;
						}
						
						String name1 = o1.getName() == null ? "" : o1.getName();
						String name2 = o2.getName() == null ? "" : o2.getName();
						
						return name1.compareTo(name2);
					}
				});
			} else {
				// sort by entry sequence
				Collections.sort(retValue, new Comparator<RepositoryItemDiff>() {
					@Override
					public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
						// Orders by tab sequence, then group sequence, then attribute sequence.
						if(o1.getTabSequenceNum() < o2.getTabSequenceNum()) {
							return -1;
						} else if(o1.getTabSequenceNum() == o2.getTabSequenceNum()) {
							if(o1.getGroupSequenceNum() < o2.getGroupSequenceNum()) {
								return -1;
							} else if(o1.getGroupSequenceNum() == o2.getGroupSequenceNum()) {
								if(o1.getSequenceNum() < o2.getSequenceNum()) {
									return -1;
								} else if(o1.getSequenceNum() == o2.getSequenceNum()){
									return 0;
								} else {
									return 1;
								}
							} else {
								return 1;
							}
						} else {
							return 1;
						}						
					}
				});
			}
		}
		
		return retValue;
	}
	
	/* Make an Item History object from an item's current state. */
	private BrepositoryItemHistory getItemHistoryForCurrentItem(Long itemId, Bsession bs) throws Exception {
		BrepositoryItemHistory rih = null;
				
		ArrayList<SearchCriteria> searchCriList = new ArrayList <SearchCriteria>();
		SearchCriteria sc = new SearchCriteria("itemId", itemId);
		searchCriList.add(sc);
		BmasterRepositoryItem mri = BmasterRepositoryItem.getItem(bs, searchCriList, true);
		
		// A missing item yields null rather than an exception.
		if(mri == null) {
			return rih;
		}
		
		Date itemLatestUpdateTime = null;
		
		if (mri.getAttrLastUpdateDatetime() != null)
			itemLatestUpdateTime = new Date(mri.getAttrLastUpdateDatetime().getTime());
		else
			itemLatestUpdateTime = new Date(mri.getCreationDatetime().getTime());

 		
		rih = new BrepositoryItemHistory();
		MasterDetailObject mdo = rf_.getMasterDetail(mri.getRepositoryId(), bs);
		rih.setBmasterRepository(mdo.getMasterRepository());
		rih.setItemId(itemId);
		
		// The modification time is the last attribute update when one exists, otherwise the
		// creation time.
		if (mri.getAttrLastUpdateDatetime() != null)
			rih.setModificationDatetime(mri.getAttrLastUpdateDatetime());
		else
			rih.setModificationDatetime(mri.getCreationDatetime());

		// The last updater is used only when its id is positive. Otherwise the creator is
		// credited.
		if (mri.getAttrLastUpdateBy() != null && mri.getAttrLastUpdateBy().intValue() > 0) {
			rih.setModifiedBy(mri.getAttrLastUpdateBy());
			rih.setUserLogin(getUserLogin(mri.getAttrLastUpdateBy(), bs));
		} else {
			rih.setModifiedBy(mri.getCreatedBy());
			rih.setUserLogin(getUserLogin(mri.getCreatedBy(), bs));
		}

		// populate other state fields
		rih.setRecordState(mri.getRecordState());
		rih.setProductionState(mri.getProductionState());
		rih.setWorkflowState(mri.getWorkflowState());
		rih.setMessageId(mri.getMessageId());
		rih.setTransactionId(mri.getTransactionId());
		rih.setStateUpdateTime(mri.getStateUpdateTime());
		rih.setStateUpdateMsg(mri.getStateUpdateMsg());
		rih.setValidationLevelInd(mri.getValidationLevelInd());
		
		// Escape XML special characters in each attribute element of the item data.
		ItemData itemData = new ItemData(mri);
		// Each attribute of the repository is escaped under its "F_" view name in the item data.
		Iterator<Long> iterator = mdo.getAttrMap().keySet().iterator();
		while (iterator.hasNext()) {
			Long attrId = iterator.next();
			String atrrViewName = "F_" + attrId;
			XMLUtils.substituteXmlSpecialChars(itemData.getElement(atrrViewName));
		}

		rih.setExternalSessionInfo(mri.getExternalSessionInfo());
		return rih;
	}
	
}
