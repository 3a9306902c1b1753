package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import com.github.benmanes.caffeine.cache.Cache;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class CatalogPublishXml {
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();
	
	private Bsession bsession;
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
	private PubOutput pubOutput = null;
	/**
	 * Written in place of null or empty values, so value elements always have content.
	 */
	private String outputValueForNull = " ";

	/**
	 * Writes one Category (level 0) or SubCategory_n element per key, then recurses into that
	 * key's map. Keys are BcodeSetDetail or CodeSetDetailObject. Values are cast to HashMap, so
	 * each must be a HashMap or null.
	 */
	private void printCodeSetTree(HashMap<?, ?> codeSetHash, String idPath, int codeLevel, 
								  int maxCodeLevel, boolean printNullTag, Object idPathMapOrSet,
								  String parentCodeName) throws Exception {
		String tag = null;
		// An empty or null level writes nothing unless printNullTag is set. In that case it writes
		// one placeholder per remaining level down to maxCodeLevel, all named after the parent
		// code, with id and parent id equal to idPath.
		if(codeSetHash==null || codeSetHash.size() == 0) {
			if(codeLevel < maxCodeLevel && printNullTag) {
				if(codeLevel == 0) {
					tag = "Category";
					idPath = "";
				}
				else {
					tag = "SubCategory_" + codeLevel;
				}
				pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + outputValueForNull 
									+ "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
				if(parentCodeName == null || parentCodeName.length() == 0) {
					parentCodeName = outputValueForNull;
				}
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(parentCodeName) 
									+ "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + idPath 
									+ "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + idPath 
									+ "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);	
				// Passes a null map on purpose, so the placeholder chain keeps nesting until
				// codeLevel reaches maxCodeLevel.
				printCodeSetTree(null, idPath, codeLevel+1, maxCodeLevel, printNullTag, idPathMapOrSet, parentCodeName);
				pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
			}
			return;
		}
		
		Long sequence = null;
		String code = null;
		Long codeSetDetailId = null;
		HashMap<?, ?> nextLevelCode = null;
		Iterator<?> iter = codeSetHash.keySet().iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			if(obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail)obj;
				sequence = codeDetail.getSequenceNum();
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				nextLevelCode = (HashMap<?,?>)codeSetHash.get(codeDetail);
			}
			else if(obj instanceof CodeSetDetailObject) {
				CodeSetDetailObject codeDetailObj = (CodeSetDetailObject)obj;
				sequence = codeDetailObj.getSequenceNum();
				code = codeDetailObj.getCode();
				codeSetDetailId = codeDetailObj.getCodeSetDetailId();
				nextLevelCode = (HashMap<?,?>)codeSetHash.get(codeDetailObj);
				// A blank code in a CodeSetDetailObject takes the parent's name. A BcodeSetDetail
				// key keeps its own code as is.
				if(code == null || code.length()==0) {
					code = parentCodeName;
				}
			}
			
			if(codeLevel == 0) {
				tag = "Category";
				idPath = "";
			}
			else {
				tag = "SubCategory_" + codeLevel;
			}

			// Ids spell out the path from the root, e.g. idPath "C12" with detail id 34 gives
			// "C12C34". At level 0 idPath is reset, so the id is just "C12".
			String id = idPath + "C" + codeSetDetailId; 
			pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + sequence 
					            + "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(code) 
		                        + "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id 
		                        + "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
			// Top-level categories have no parent, so only nested levels write a parent id.
			if (codeLevel != 0) {
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + idPath 
									+ "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);					
			}

			// An extra SubCategory one level deeper, whose id and parent id are both this node's
			// id, is written before the children. This happens only when the node has children and
			// its id is a key with a non-null value in the map, or a member of the set. Any other
			// type of idPathMapOrSet never adds it.
			boolean printEmptyNode = false;
			if(nextLevelCode != null && nextLevelCode.size() != 0) {
			   if(idPathMapOrSet != null) {
				   // see if the idpath or idpathset contains the id, if yes print
				   // empty node
				   if(idPathMapOrSet instanceof LinkedHashMap) {
					   LinkedHashMap prodPKHash = (LinkedHashMap)idPathMapOrSet;
					   LinkedHashMap prodHash = (LinkedHashMap)prodPKHash.get(id);
					   if(prodHash != null) {
						   printEmptyNode = true;
					   }
				   }
				   else if(idPathMapOrSet instanceof HashSet) {
					   HashSet idPathSet = (HashSet)idPathMapOrSet;
					   if(idPathSet.contains(id)) {
						   printEmptyNode = true;
					   }
				   }				   
			   }				
			}
			
			if(printEmptyNode) {
				String emptyTag = "SubCategory_" + (codeLevel+1);
				pubXmlUtil.writeXml("<" + emptyTag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + outputValueForNull 
									+ "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(code)
									+ "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id
									+ "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + id
									+ "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);	
				pubXmlUtil.writeXml("</" + emptyTag + ">", pubOutput);
			}
				
			// The child path is built the same way as id above, and this node's code is passed on
			// to name any placeholders below.
			printCodeSetTree(nextLevelCode, idPath + "C"+codeSetDetailId, codeLevel+1, 
							 maxCodeLevel, printNullTag, idPathMapOrSet,  code);

			pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
		}
		
		
	}

	private void outputPrintHierarchyFromFile(LinkedHashMap<?,?> printHier, int maxCodeLevel, boolean printNullTag,
			          LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash) throws Exception {
		int codeLevel = 0; 
		// An empty hierarchy writes no wrapper element at all.
		if(printHier == null || printHier.size() == 0)
			return;		
		
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		printCodeSetTree(printHier, null, codeLevel, maxCodeLevel, printNullTag,  prodPKHash, null /* parent code name */);
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);		
	}
	
	/**
	 * Splits the flat item map into one item per repository short name, then records the root item
	 * and walks its linked repositories.
	 */
	private void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item, 
			Cache<Long,CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode,
			Bpublication publication, boolean isAccessory, HashSet<Long>publicationDeatilItemIdSet,
			Long codeSetDetailId, String nodeValue, 
			HashMap<String, String> linkIdToShortNameHash, 
			HashSet<Long> publishedItemIdSet, String lastColumnNodeName,
			Bsession bsession) throws CatalogException, Exception {

		if (rootNode == null) {
			return;
		}
		
		// An item with no data clears the node's stored item info instead of leaving the previous
		// item's values.
		if (item == null || item.getItemMap() == null || item.getItemMap().size() == 0) {		
			pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
			return; 
		}		
		
		String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
		CustomRepositoryItem rootItem;
		
		// break the CustoRepItem Hash to multiple repo/item (itemHash) - key is short name
    	// of the repository that the item belongs to
		HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();
	    // "F_" keys belong to the root repository. Other keys look like "linkId:attr", e.g.
	    // "17:F_5" is attribute F_5 of the repository linked by "17". Keys without ':' are
	    // dropped.
	    for(Iterator<String> iter = item.getItemMap().keySet().iterator(); iter.hasNext(); ) {
			String key = iter.next();
			if (key.startsWith("F_")) {
				pubUtil.addAttrDataToHash(itemHash, rootShortName, key, 
											 (CustomFormatAttrValue) item.getItemMap().get(key));				
			} else {
				String[] linkIdToAttr = key.split(":");
				if (linkIdToAttr.length > 1) {
					String shortName = linkIdToShortNameHash.get(linkIdToAttr[0]);
					String attrFName = linkIdToAttr[1];
					pubUtil.addAttrDataToHash(itemHash, shortName, 
											 attrFName, (CustomFormatAttrValue) item.getItemMap().get(key));
				}
			}
	    }			
	    
	    // check if the item is in the ROOT repository for this item!!!
	    // extract the item
		rootItem = itemHash.get(rootShortName);
		// Get item from the cache if set up with one.
		if (itemCache != null) {
			Long itemId  = item.getItemId();
			if (itemId != null && itemId.intValue() != 0) {
				rootItem = itemCache.getIfPresent(itemId);
				if (rootItem == null) {
					rootItem = rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
					itemCache.put(itemId, rootItem);
				}
				itemHash.put(rootShortName, rootItem); 
			}
		}		
		
		if (rootItem == null) {
			return; // item does not belongs to Root repository for this item
		}
		
		// make sure item id has been set up properly and add to publishedItemIdSet
		rootItem.setItemId(item.getItemId());
	    rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
	    // This adds to the set passed in. Linked items are added to the publishedItemIdSet field.
	    publishedItemIdSet.add(rootItem.getItemId());	
	    
		if (rootNode.getParentLinkNodeList() != null) {
			for (Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator(); nodeIter.hasNext();) {
				PubRepLinkrelNode node = nodeIter.next();
				setupItemDataFromRepoInXml(node, rootItem.getItemId(), itemHash, itemCache, lastColumnNodeName);
			}
		}
	}	

	/**
	 * Stores curItem under the id of the item one level closer to the root. Then it recurses,
	 * keying the next level by curItem's id.
	 */
	private void setupItemDataFromRepoInXml(PubRepLinkrelNode node, 
			Long rootItemId, HashMap<String, CustomRepositoryItem> itemHash,
			Cache<Long,CustomRepositoryItem> itemCache, String lastColumnNodeName) throws Exception {
		if (node == null) {
			return;
		}
		String shortName = node.getPubCmRepLinkrel().getShortName();
		CustomRepositoryItem curItem = itemHash.get(shortName);
		// A missing, null or 0 id means the item has no row in this repository, so the branch
		// stops here.
		if (curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) {
			return;			// no data in db
		}
		// see if there is an item in the cache before calling factory
		if (itemCache != null) {
			Long itemId  = curItem.getItemId();
			if (itemId != null && itemId.intValue() != 0) {
				curItem = itemCache.getIfPresent(itemId);
				if (curItem == null) {
					curItem = rdf_.getItem(itemId, node.getLinkedRepo(), bsession); 
					itemCache.put(itemId, curItem);
				}
			}
		}
		
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		if (repLinkrelInfoObj == null) {
			return;
		}			
		
		/* A node (repository) could be shared by multiple parent nodes
		 * It is called reused linked repository. In such a situtation, we have to merge data
		 * All linked items for same node are stored in linkInfoObj.linkedItemListHash and 
		 * keyed by rootItemId
		 */
		PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false /*nodeFilteredOut*/);
		if (itemInfo == null) {
			return;
		}		
		
		if (itemInfo.getLinkedItemListHash() == null) {
			itemInfo.setLinkedItemListHash(new HashMap());
		}
		
		@SuppressWarnings("unchecked")
		LinkedHashSet<CustomRepositoryItem> itemList = (LinkedHashSet<CustomRepositoryItem>)
										itemInfo.getLinkedItemListHash().get(rootItemId);			
		if (itemList == null) {
			itemList = new LinkedHashSet<CustomRepositoryItem>();
			itemInfo.getLinkedItemListHash().put(rootItemId, itemList);
		}

		// The set keeps insertion order and holds each item once per key. A repeated item still
		// recurses into its parents below.
		if (!itemList.contains(curItem)) {
			itemList.add(curItem);
			
			curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().
			    getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(curItem.getItemId());			
		}
		
		if (node.getParentLinkNodeList() != null) {
			for (Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator(); nodeIter.hasNext();) {
				PubRepLinkrelNode parentNode = nodeIter.next();
				setupItemDataFromRepoInXml(parentNode, curItem.getItemId(), 
						itemHash, itemCache, lastColumnNodeName);
			}
		}
	}
	
    /**
     * Returns true when this node is a leaf, or when some linked repository has data reachable
     * from parentItemId. A repository with no items for that id returns false only if it has a
     * filter condition. The first repository without info or items decides the result, and later
     * ones are not checked.
     */
    private boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId) {
		if (parentNode.getParentLinkNodeList() == null || parentNode.getParentLinkNodeList().size() == 0) {
			// no parent repo means leaf node. ok to output.
			return true;
		}

		// filter out node only when node has item and none data
		// if a node is not filtered, we should always output it.
		for (Iterator iter = parentNode.getParentLinkNodeList().iterator(); iter.hasNext(); ) {
			PubRepLinkrelNode node = (PubRepLinkrelNode)iter.next();
			String shortName = node.getPubCmRepLinkrel().getShortName();
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) {
				// there is no node, so we should not filter it out
				return true;
			}
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false /*nodeFilteredOut*/);
			if (itemInfo == null) {
				return true;
			}				

			if (itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0) {
				// make sure it's not filtered out	
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				}
				return true;
			}

			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash() != null) {
				itemList = (LinkedHashSet<CustomRepositoryItem>)
				      itemInfo.getLinkedItemListHash().get(parentItemId);			
			}
			if (itemList == null || itemList.size() == 0) {
				// see if it is filered out.
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				}
				return true;				// if reached here, it's not filtered out (no item and no condition)
			}

			for (Iterator<CustomRepositoryItem> itemIter = itemList.iterator(); itemIter.hasNext();) {
				CustomRepositoryItem item = itemIter.next();
				// One linked item with output further up is enough to keep the node.
				if (filteredNodeHasItem(node, item.getItemId())) {
					return true;
				}
			}
		}	
		
		return false;
	}
 
	
	/**
	 * Writes one element per primary-key attribute, keyed 1..size in the map. With size 2 and
	 * short name "X", the tags are the PK tag plus "1X" and "2X". A missing key or blank value
	 * writes outputValueForNull.
	 */
	private void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item, 
			       StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
		if (repoObj == null) {
			return;
		}
		HashMap<Long,BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
		if (pkFmtAttrMap == null) {
			return;
		}
		
		for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
			BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
			String value = null;
			if (fmtAttr != null) {
				CustomFormatAttrValue cfav = 
					(CustomFormatAttrValue)item.getItemMap().get("F_" + 
									   fmtAttr.getFormatAttrId());
				if (cfav != null) {
					value = cfav.getValue();
				}
			}
			if (value == null || value.length() == 0) {
				value = outputValueForNull;
			}
			
			String tag = EPIMConstants.XML_TAG_PK + i + shortName;
			pubXmlUtil.writeItemXml("<" + tag + ">" + StringUtils.forXML(value)
                    + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
		}
	}

}
