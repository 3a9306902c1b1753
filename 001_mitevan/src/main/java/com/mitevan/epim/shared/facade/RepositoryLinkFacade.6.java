package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.Session;

public class RepositoryLinkFacade extends BaseFacade {
			
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * This method will sort the Collection of passed in Display Attribute or Link Repository Object
	 * 
	 * @param dataSet
	 * @param itemIsParent
	 */
	@SuppressWarnings("unchecked")
	private static Collection<Object> getSortedList(Collection<?> dataSet, boolean itemIsParent) {
		// Returns null, not an empty list, for null or empty input, so callers must check for
		// null. Otherwise the elements are copied into a new ArrayList and the input collection is
		// never reordered.
		Collection<Object> sortedList = null;
		if(dataSet == null || dataSet.size() == 0) 
			return sortedList;
		
		// copy the objects into a list that can be sorted
		sortedList = new ArrayList<>();
		for(Iterator<?> iter = dataSet.iterator(); iter.hasNext();){	
			Object dataObj = iter.next();
			sortedList.add(dataObj);
		}

		// links are ordered by child sequence when the item is the parent, otherwise by parent sequence
		if(itemIsParent)
			Collections.sort((List<Object>)sortedList, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					// nulls are put at the start
					if(o1 == null && o2 == null)
						return 0;
					if(o1 == null)
						return -1;
					if(o2 == null)
						return 1;

					Long seq1 = null;
					Long seq2 = null;
					if(o1 instanceof BlinkDisplayAttr && o2 instanceof BlinkDisplayAttr){
						seq1 = ((BlinkDisplayAttr) o1).getSeqNum();
						seq2 = ((BlinkDisplayAttr) o2).getSeqNum();
					} else if(o1 instanceof BrepositoryLink && o2 instanceof BrepositoryLink){
						seq1 = ((BrepositoryLink) o1).getChildSequenceNum();
						seq2 = ((BrepositoryLink) o2).getChildSequenceNum();
					} 

					if(seq1 == null && seq2 == null)
						return 0;
					if(seq1 == null)
						return -1;
					if(seq2 == null)
						return 1;
					// Positive, zero or negative by subtraction, e.g. sequences 3 and 1 give 2, so
					// 1 sorts first. Objects of different types, or with both sequences null,
					// compare as equal.
					return seq1.intValue() - seq2.intValue();
				}
			});
		else
			Collections.sort((List<Object>)sortedList, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					// nulls are put at the start
					if(o1 == null && o2 == null)
						return 0;
					if(o1 == null)
						return -1;
					if(o2 == null)
						return 1;

					Long seq1 = null;
					Long seq2 = null;
					if(o1 instanceof BlinkDisplayAttr && o2 instanceof BlinkDisplayAttr){
						seq1 = ((BlinkDisplayAttr) o1).getSeqNum();
						seq2 = ((BlinkDisplayAttr) o2).getSeqNum();
					} else if(o1 instanceof BrepositoryLink && o2 instanceof BrepositoryLink){
						seq1 = ((BrepositoryLink) o1).getParentSequenceNum();
						seq2 = ((BrepositoryLink) o2).getParentSequenceNum();
					} 
					
					if(seq1 == null && seq2 == null)
						return 0;
					if(seq1 == null)
						return -1;
					if(seq2 == null)
						return 1;
					return seq1.intValue() - seq2.intValue();
				}
			});

		return sortedList;
	}

	/**
	 * This method will setup a LinkedItemObject for use by the Client. It builds it for both
	 * the parent and the child items of a link.
	 * 
	 * @param linkRelationship
	 * @param nestedLinkForManyToMany
	 * @param parentChildItemList
	 * @param repositoryLinkList
	 * @param itemIsParent
	 * @param useDisplayAttrs
	 * @param bsession
	 * @param sessionToUse
	 * @return LinkedItemObj
	 * @throws CatalogException
	 */
	@SuppressWarnings("unchecked")
	private LinkedItemObj getLinkedItemObj(final BlinkRelationship linkRelationship,
			final BlinkRelationship nestedLinkForManyToMany,
			final CustomRepositoryItemList parentChildItemList,
			final Collection<BrepositoryLink> repositoryLinkList,
			final boolean itemIsParent,
			final boolean trimValue,
			final boolean useDisplayAttrs,
			final boolean fillMsgInDynAttr,
			final Bsession bsession,
			final Session sessionToUse)
					throws CatalogException {

		// Built from the relationship alone, so it carries the header list and link data even when
		// no rows are added below.
		LinkedItemObj linkedItemObj =
				new LinkedItemObj(linkRelationship.getName(), linkRelationship.getLinkTypeCode(), true);
		linkedItemObj.setLinkRelationshipId(linkRelationship.getLinkRelationshipId());
		linkedItemObj.setItemIsParent(itemIsParent);

		if(parentChildItemList != null)
			linkedItemObj.setTotalRows(parentChildItemList.getTotalRows());
		else
			linkedItemObj.setTotalRows(new Long(0));

		Set<BlinkDisplayAttr> linkDisplayAttrSet = null;

		Long linkedRepoId = null;
		HashMap<Long,String> loginIdHash = new HashMap<>();
		
		// With several child repositories the last one iterated wins. It sets linkedRepoId, the
		// linked repository id and name, and linkDisplayAttrSet. With none, all of these stay
		// null.
		if(itemIsParent) {
			for (Iterator<BlinkChildRepository> childIt =
					linkRelationship.getBlinkChildRepositories().iterator(); childIt.hasNext();) {

				BlinkChildRepository linkChildRepo = childIt.next();
				linkedRepoId = linkChildRepo.getBmasterRepository().getRepositoryId();
				linkedItemObj.setLinkedRepositoryId(linkChildRepo.getBmasterRepository().getRepositoryId());
				linkedItemObj.setLinkedRepositoryName(linkChildRepo.getBmasterRepository().getName());

				List<BlinkDisplayAttr> dispAttrList = getLinkDisplayAttrList(linkRelationship.getLinkRelationshipId(),
						linkedItemObj.getLinkedRepositoryId(), bsession, sessionToUse);
				
				for (Iterator<BlinkDisplayAttr> it = dispAttrList.iterator(); it.hasNext();) {
					it.next();
				}
				HashSet<BlinkDisplayAttr> dSet = new HashSet<>();
				dSet.addAll(dispAttrList);
				linkChildRepo.setBlinkDisplayAttrs(dSet);
				linkDisplayAttrSet = linkChildRepo.getBlinkDisplayAttrs();
			}
			
			// A null or "0" link type builds the format attribute list from the join conditions:
			// parent-side attributes here, child-side in the else branch. Join conditions with no
			// attribute on that side are skipped.
			if(linkRelationship.getLinkTypeCode() == null 
					|| linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
				// Create the Format Attr list that can then be passed around and used
				// to build up out ArrayList.
				Set<BlinkJoinCondition> ljcSet = linkRelationship.getBlinkJoinConditions();
				Iterator<BlinkJoinCondition> iter = ljcSet.iterator();
				ArrayList<BformatAttr> faList = new ArrayList<>();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();
					if(ljc.getBformatAttrByParentFormatAttrId() != null)
						faList.add(ljc.getBformatAttrByParentFormatAttrId());
				}
				linkedItemObj.setFormatAttrList(faList);
				linkedItemObj.setBattrGroup(linkRelationship.getBattrGroup());
			} 
		} else {
			linkedRepoId = linkRelationship.getBmasterRepository().getRepositoryId();
			for (Iterator<BlinkChildRepository> childIt =
					linkRelationship.getBlinkChildRepositories().iterator(); childIt.hasNext();) {
				childIt.next();
			}
			linkedItemObj.setLinkedRepositoryId(linkRelationship.getBmasterRepository().getRepositoryId());
			linkedItemObj.setLinkedRepositoryName(linkRelationship.getBmasterRepository().getName());				
			linkDisplayAttrSet = linkRelationship.getBlinkDisplayAttrsForLinkRelationshipId();
			
			if(linkRelationship.getLinkTypeCode() == null || linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
				Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
				ArrayList<BformatAttr> faList = new ArrayList<>();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();
					if(ljc.getBformatAttrByChildFormatAttrId() != null)
						faList.add(ljc.getBformatAttrByChildFormatAttrId());
				}
				linkedItemObj.setFormatAttrList(faList);
			}
			else { // other link types take the attribute group from the child repository
				// Other link types get an empty format attribute list. The attribute group comes
				// from the last child repository iterated.
				ArrayList<BformatAttr> faList = new ArrayList<>();
				for (Iterator<BlinkChildRepository> childIt =
						linkRelationship.getBlinkChildRepositories().iterator(); childIt.hasNext();) {
					BlinkChildRepository linkChildRepo = childIt.next();
					linkedItemObj.setBattrGroup(linkChildRepo.getBattrGroup());
				}
				linkedItemObj.setFormatAttrList(faList);
			}
		}

		// An empty set keeps the header and row loops below from failing when no display
		// attributes were found.
		if (linkDisplayAttrSet == null)
			linkDisplayAttrSet = new HashSet<>();

		/*
		 * This is the table header that I need to build up from the sorted display attributes.
		 */
		List<MainTableHeader> headerList = new ArrayList<>();
		// With useDisplayAttrs false the header list is empty, but rows below still carry values
		// for every display attribute.
		if(useDisplayAttrs){
			Collection sortedLinkDisplayAttr = getSortedList(linkDisplayAttrSet, itemIsParent);
			if(sortedLinkDisplayAttr != null) {
				Iterator<?> displayAttrIt = sortedLinkDisplayAttr.iterator();
				while(displayAttrIt.hasNext()){
				BlinkDisplayAttr linkDisplayAttr = (BlinkDisplayAttr)displayAttrIt.next();
					// setup my table header object.
					MainTableHeader mth = new MainTableHeader(linkDisplayAttr, bsession);
					headerList.add(mth);
				}
			}
		}
		linkedItemObj.setDisplayHeaderList(headerList);


		if(parentChildItemList == null) {
			// no table header data here send it back as is.
			return linkedItemObj;
		}
		
		// A list with null totalRows is returned with headers only. When counting is off,
		// emptiness is judged by the item list instead of totalRows.
		if(parentChildItemList.getTotalRows() == null) {
			return linkedItemObj;
		}

		/*
		 * 	if I am using counting then I need to look at the total rows, otherwise I have to 
		 * 	look at whether or not there are any itemsCustomRepositoryItemList.. If there is nothing, 
		 * 	I am done.
		 */
		if(!DataAccessHelper.shouldPerformCountForSearch()) {
			if(parentChildItemList.getItemsCustomRepostoryItemList() == null
					|| parentChildItemList.getItemsCustomRepostoryItemList().size() == 0) {
				return linkedItemObj;
			}
		} else if (parentChildItemList.getTotalRows().intValue() <= 0) {
			return linkedItemObj;
		}
	
		/**
		 * For each one build up a CustomRepositoryRow, and then associate that with the linked
		 * Object List, this is a quick way of making sure I setup the display Row generator for
		 * each BlinkDisplayAttr.
		 */
		HashMap<Long,BrepositoryLink> repoLinkMap = new HashMap<>();
		for(Iterator<CustomRepositoryItem> iters =
				parentChildItemList.getItemsCustomRepostoryItemList().iterator(); iters.hasNext();) {
			CustomRepositoryItem linkedItem = iters.next();
			// map this item to the repository link that references it
			for(Iterator<BrepositoryLink> it = repositoryLinkList.iterator(); it.hasNext();) {
				BrepositoryLink repoLink = (BrepositoryLink)it.next();
				if(itemIsParent){
					if(linkedItem.getItemId().equals(repoLink.getChildItemId()))
						repoLinkMap.put(linkedItem.getItemId(), repoLink);
				} else {
					if(linkedItem.getItemId().equals(repoLink.getParentItemId()))
						repoLinkMap.put(linkedItem.getItemId(), repoLink);
				}
			}
		}

		List<CustomRepositoryRow> formatedItemRowList = new ArrayList<>();
		// Need repository Object to check for control attributes... if there it is probably a dynamic repository
		MasterRepositoryObject linkedRepoObj = RepositoryFacade.getNewInstance().getMasterRepository(linkedRepoId, bsession);
		// for each link display attribute yank up the associated master repository ojbect
		// so that I can convert it's dynamic attribute values to something I can use
		HashMap<BlinkDisplayAttr, MasterRepositoryObject> nestedRepoHash = new HashMap<>();
		// A nested-parent display attribute resolves to the first child repository of its nested
		// link, and a nested-child one to the nested link's master repository. Attributes that
		// resolve to neither get no entry.
		for (Iterator<BlinkDisplayAttr> displayIter = linkDisplayAttrSet.iterator(); displayIter.hasNext();) {
			BlinkDisplayAttr linkDisplayAttr = displayIter.next();
			BmasterRepository nestedLinkRepo = null;
			if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
				if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories() != null
						&& linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().size() != 0) {
					BlinkChildRepository linkChildRepo = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().iterator().next();
					nestedLinkRepo = linkChildRepo.getBmasterRepository();
				}
			} else if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null){
				nestedLinkRepo = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getBmasterRepository();
			}
			
			if(nestedLinkRepo != null) {
				MasterRepositoryObject nestedRepoObj = RepositoryFacade.getNewInstance().getMasterRepository(nestedLinkRepo.getMasterRepositoryId(), bsession);
				nestedRepoHash.put(linkDisplayAttr,  nestedRepoObj);
			}
		}
		
		for (Iterator<CustomRepositoryItem> iters =
				parentChildItemList.getItemsCustomRepostoryItemList().iterator(); iters.hasNext();) {
			CustomRepositoryItem linkedItem = iters.next();
			List<CustomFormatAttrValue> formatAttrValueList = new ArrayList<>();
			Collection<Object> sortedLinkDisplayAttrSet = getSortedList(linkDisplayAttrSet, itemIsParent);
			if(sortedLinkDisplayAttrSet != null) {
				// Built fresh for each item, so cached control value lookups never carry over
				// between rows.
				HashMap<String, HashSet<Long>> dynAttrHash = new HashMap<>();
				for (Iterator<?> displayAttrIter = sortedLinkDisplayAttrSet.iterator(); displayAttrIter.hasNext();) {
					BlinkDisplayAttr linkDisplayAttr = (BlinkDisplayAttr)displayAttrIter.next();
					boolean keepValue = true;
					if(fillMsgInDynAttr
							&& linkDisplayAttr.getBformatAttr() != null
							&& linkDisplayAttr.getBformatAttr().getStaticInd() != null 
							&& linkDisplayAttr.getBformatAttr().getStaticInd().longValue() == 0) {
						/*
						 * A dynamic attribute only keeps its value when the control attribute values
						 * of the item make it applicable.
						 */
						keepValue = false;
						Set<BformatAttr> dynCtrlFmtAttrSet = null;
						MasterRepositoryObject nestedRepoObj = null;
						BlinkRelationship nestedLink = null;
						if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() == null
								&& linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() == null) {
							dynCtrlFmtAttrSet = linkedRepoObj.getDynCtrlFmtAttrSet();
						} else {
							if(nestedRepoHash != null) {
								nestedRepoObj = (MasterRepositoryObject)nestedRepoHash.get(linkDisplayAttr);
								dynCtrlFmtAttrSet = nestedRepoObj.getDynCtrlFmtAttrSet();
				
								if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null)
									nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId();
								else
									nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId();
							}
						}
						
						if(dynCtrlFmtAttrSet != null && dynCtrlFmtAttrSet.size() != 0) {
							HashSet<Long> dynAttrIdSet = new HashSet<>();
							for (Iterator<BformatAttr> iter = dynCtrlFmtAttrSet.iterator(); iter.hasNext();) {
								BformatAttr bAttr = iter.next();
								// Control values are read from the item map under "F_" plus the
								// format attribute id, e.g. id 42 gives "F_42". For a nested
								// display attribute the nested link id and nested master
								// repository id are prefixed as well.
								String itemKey = "F_" + bAttr.getFormatAttrId().toString();
								if(nestedRepoObj != null)
									itemKey = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY 
											+ nestedLink.getLinkRelationshipId()
											+ EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
											+ nestedRepoObj.getMasterRepository().getMasterRepositoryId()
											+ itemKey;
										
								CustomFormatAttrValue cfa = (CustomFormatAttrValue) linkedItem.getItemMap().get(itemKey);
								if(cfa != null) {
									// Results are cached per item under the control value string
									// alone, so two control attributes holding the same value
									// share one entry. On failure the new set stays empty and
									// uncached, which leaves keepValue false.
									dynAttrIdSet = dynAttrHash.get(cfa.getValue());	
									if(dynAttrIdSet == null){
										try {
											dynAttrIdSet = new HashSet<>();
											RepositoryDataFacade.getNewInstance().getDynCommonAttrForCtrlAttrValue(bAttr, cfa, dynAttrIdSet, bsession);
											dynAttrHash.put(cfa.getValue(), dynAttrIdSet);
										} catch (Exception e) {
											// on failure the value is not cached and the attribute ids stay empty
										}
									}
								}
							}
							// dynAttrIdSet is reassigned only when a control attribute has a value
							// on the item, so only the set from the last such attribute decides
							// whether the value is kept.
							if(dynAttrIdSet != null) {
								if(dynAttrIdSet.contains(linkDisplayAttr.getBformatAttr().getFormatAttrId()))
									keepValue = true;
							}
						}
					}
					
					CustomFormatAttrValue singleValue =
							getCustomFormatAttrValue(linkDisplayAttr, linkedItem,
									(BrepositoryLink)repoLinkMap.get(linkedItem.getItemId()),
									trimValue, loginIdHash, bsession);
					if(singleValue != null) 
						formatAttrValueList.add(singleValue);
					
					// singleValue is already in formatAttrValueList, so overwriting it here
					// changes the row that gets returned.
					if(!keepValue && singleValue != null) 
						singleValue.setValue(envMgr.getMessageByLocale("dynamic.data.invalid",bsession));
			
				}
			}
			CustomRepositoryRow itemRow = new CustomRepositoryRow(linkedItem, null);

			if (nestedLinkForManyToMany != null && linkedItem.getItemMap() != null) {
				// The many-to-many parent item id is read from the key repo-alias + repository id
				// + "F_-106". The value must parse as a Long, or Long.valueOf throws.
				CustomFormatAttrValue cfa = (CustomFormatAttrValue) linkedItem.getItemMap().get(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+nestedLinkForManyToMany.getBmasterRepository().getRepositoryId()+"F_"+-106);
				if (cfa != null && cfa.getValue() != null)
					itemRow.setLinkedParentItemId(Long.valueOf(cfa.getValue())); //value set is the parent item id of a many to many link
			}

			//Strip the nested prefixes so that keys become F_{FORMAT_ATTR_ID}
			//and the model objects built from the master repository can populate against them.
			CustomRepositoryItem item = itemRow.getRow();
			if (item != null && item.getItemMap() != null) {
				Iterator<String> iter1 = item.getItemMap().keySet().iterator();
				HashMap newItemMap = new HashMap();
				while (iter1.hasNext()) {
					String key = iter1.next();
					// Keys that start with "F_" are kept. Keys that contain "F_" later on are cut
					// at the first "F_", so a prefixed "...F_42" becomes "F_42". Keys with no "F_"
					// are dropped. If two prefixed keys reduce to the same key, whichever is
					// visited last wins.
					if (!key.startsWith("F_")) {
						if (key.indexOf("F_") > 0) {
							newItemMap.put(key.substring(key.indexOf("F_")), item.getItemMap().get(key));

						}
					} else {
						newItemMap.put(key, item.getItemMap().get(key));
					}
				}
				item.setItemMap(newItemMap);
			}

			itemRow.setFormatedItemList(formatAttrValueList);
			formatedItemRowList.add(itemRow);
		}
		linkedItemObj.setDisplayItemList(formatedItemRowList);
		return linkedItemObj;
	}
}
