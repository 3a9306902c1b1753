package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.hibernate.Session;
import org.json.JSONObject;
import org.json.XML;

/**
 * Builds a Demandware catalog feed, writing categories, products, category assignments,
 * recommendations and up to three price books into separate outputs.
 */
public class CatalogPublishXmlDemandWare {
	
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	private Bsession bsession;

	//collect each repository item id that is accessed during XML generation
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
		
	/**
	 * Keyed by link short name, the same key used for itemHash entries.
	 */
	private HashMap<String,PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String,PubRepLinkrelInfoObj>();
	/**
	 * Keyed by category code; each value maps a product id to its product number, which may be
	 * null, in the order the products were added.
	 */
	private HashMap<String,LinkedHashMap<String,String>> hierachyNodeProductIdSetHash = new HashMap<String,LinkedHashMap<String,String>>();
	private boolean usePriceBook1 = false;
	private boolean usePriceBook2 = false;
	private boolean usePriceBook3 = false;

	private PubOutput catOutput = null;
	private PubOutput prodOutput = null;
	private PubOutput relOutput = null;
	private PubOutput recommendationOutput = null;
	private PubOutput priceOutput = null;
	private PubOutput mapPriceOutput = null;
	private PubOutput consumerPriceOutput = null;
	
	private PrintWriter logFileWriter = null;
	
	/**
	 * Keyed by product number; used to find a product's primary category.
	 */
	HashMap<String, VariantObj> variantObjHash = new HashMap<>();
	
	private boolean jobAborted = false;
	
	private void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext) throws Exception {
		
		if (pubContext.getCustomCalloutClass() != null) {
			
			pubUtil.writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass());
			
			CustomPublishAction customAction = PubUtil.getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);
			if (customAction != null) {
				try {
					// Only the product output is passed to the callout.
					customAction.processPublishedData(prodOutput.getDataWriter());
				} catch (Exception ex) {
					// Only the message of the original failure is kept, not its stack trace.
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
		}
		
	}

	public boolean isJobAborted() {
		return jobAborted;
	}
	
	private void writeXmlCat(String xml) throws Exception {

		if (catOutput != null && catOutput.getDataWriter() != null) {
			catOutput.getDataWriter().write(xml);
		} else if (catOutput.getOutputBuf() != null) {
			catOutput.getOutputBuf().append(xml);
		}
	}
	
	private void writeMultiLangElem(String elemName, HashMap<String,String> langMap, boolean required) throws Exception {
		
		// The "default" entry is written as x-default. When it is missing or empty and the element
		// is required, an empty x-default element is still written so the element is present.
		String defaultVal = (langMap == null)?null:langMap.get("default");
		if (defaultVal != null && defaultVal.length() > 0) {
			writeXmlProd("<" + elemName + " xml:lang=\"x-default\">" + StringUtils.forXMLElementVal(defaultVal) + "</" + elemName  + ">");
		}
		else if (required) {
			writeXmlProd("<" +elemName + " xml:lang=\"x-default\"></" + elemName + ">");
		}
		
		if (langMap != null) {
			Iterator<Map.Entry<String, String>> iter = langMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,String> e = iter.next();
				// Every other language key is used as the xml:lang value, and empty values are
				// skipped.
				if (!e.getKey().equalsIgnoreCase("default") && e.getValue() != null && e.getValue().length() > 0)
					writeXmlProd("<" + elemName + " xml:lang=\"" + e.getKey() + "\">" + StringUtils.forXMLElementVal(e.getValue()) + "</" + elemName  + ">");
			}
		}
	}
	private void writeXmlProd(String xml) throws Exception {

		if (prodOutput != null && prodOutput.getDataWriter() != null) {
			prodOutput.getDataWriter().write(xml);
		} else if (prodOutput.getOutputBuf() != null) {
			prodOutput.getOutputBuf().append(xml);
		}
	}

	private void writeXmlRel(String xml) throws Exception {

		if (relOutput != null && relOutput.getDataWriter() != null) {
			relOutput.getDataWriter().write(xml);
		} else if (relOutput.getOutputBuf() != null) {
			relOutput.getOutputBuf().append(xml);
		}
	}

	private void writeXmlRecommendation(String xml) throws Exception {

		if (recommendationOutput != null && recommendationOutput.getDataWriter() != null) {
			recommendationOutput.getDataWriter().write(xml);
		} else if (recommendationOutput.getOutputBuf() != null) {
			recommendationOutput.getOutputBuf().append(xml);
		}
	}
	
	/**
	 * Price writes are dropped unless price book 1 is enabled. The other two price writers follow
	 * the same rule with their own flags.
	 */
	private void writeXmlPrice(String xml) throws Exception {
		
		if (usePriceBook1) {
			if (priceOutput != null && priceOutput.getDataWriter() != null) {
				priceOutput.getDataWriter().write(xml);
			} else if (priceOutput.getOutputBuf() != null) {
				priceOutput.getOutputBuf().append(xml);
			}
		}
	}
	
	private void writeXmlMapPrice(String xml) throws Exception {
		
		if (usePriceBook2) {
			if (mapPriceOutput != null && mapPriceOutput.getDataWriter() != null) {
				mapPriceOutput.getDataWriter().write(xml);
			} else if (mapPriceOutput.getOutputBuf() != null) {
				mapPriceOutput.getOutputBuf().append(xml);
			}
		}
	}
	
	private void writeXmlConsumerPrice(String xml) throws Exception {
		
		if (usePriceBook3) {
			if (consumerPriceOutput != null && consumerPriceOutput.getDataWriter() != null) {
				consumerPriceOutput.getDataWriter().write(xml);
			} else if (consumerPriceOutput.getOutputBuf() != null) {
				consumerPriceOutput.getOutputBuf().append(xml);
			}
		}
	}
	
	// Flush all the xml content
	private synchronized void flushAllXml() {
		flushXml(catOutput);
		flushXml(prodOutput);
		flushXml(relOutput);
		flushXml(recommendationOutput);
		// Disabled price outputs were never written to, so they are not flushed.
		if (usePriceBook1)
			flushXml(priceOutput);
		if (usePriceBook2)
			flushXml(mapPriceOutput);
		if (usePriceBook3)
			flushXml(consumerPriceOutput);
	}
	
	// Flush the xml output
	private static synchronized void flushXml(PubOutput pubOutput) {
		
		if (pubOutput != null && pubOutput.getDataWriter() != null) {
			try {
				pubOutput.getDataWriter().flush();
			} catch (Exception ex) {
		
			}
		}
	}
	
	// get multi-value values of the cfa
	private static List<String> getRepeatableAttrData (CustomFormatAttrValue cfa, BformatAttr fmtAttr) {
		
		Vector<String> valList = null;
		
		// Returns null, not an empty list, for a blank value or a missing format attribute.
		if (cfa == null || cfa.getValue() == null || cfa.getValue().trim().length() == 0 || fmtAttr == null)
			return valList;
		
		// This changes the format attribute itself, so later calls with it also see "," as the
		// separator.
		if (fmtAttr.getRepeatSeparator() == null || fmtAttr.getRepeatSeparator().length() == 0) {
			fmtAttr.setRepeatSeparator(",");
		}
		String textQualifier = "\"";
		boolean isHierarchy = false;
		// A hierarchy indicator of exactly 1 makes the parser treat the value as a hierarchy path.
		if (fmtAttr.getHierarchyInd() != null && fmtAttr.getHierarchyInd().intValue() == 1)
			isHierarchy = true;
		valList = StringUtils.parseString(cfa.getValue(), fmtAttr.getRepeatSeparator(), textQualifier, isHierarchy, true);
		return valList;
		
	}
	

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void outputPrintHierarchyFromSavedSet (final HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash, 
				int maxCodeLevel, PubSpecObj pubSpecObj) throws Exception {
		
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0) return;
		// Nested maps form the tree: each code maps to the map of its children. Leaves hold an
		// empty map, never null.
		HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> codeSetHash = new HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>();
		OrderedHashMap<String,BcodeSetDetail> fullCodelistMap = null;
		if (pubSpecObj.getPrintHierarchyId() != null) 
			fullCodelistMap = profilef_.getCodeSetDetailMap(pubSpecObj.getPrintHierarchyId(),false, bsession);
		
		HashMap<Long,BcodeSetDetail> cmap = new HashMap<Long,BcodeSetDetail>();
		// Maps code set detail id to the detail from the full print hierarchy. Category ids prefer
		// these codes.
		if (fullCodelistMap != null) {
			Iterator iter = fullCodelistMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, BcodeSetDetail> entry = (Map.Entry)iter.next();
				BcodeSetDetail detail = entry.getValue();
				if (detail != null)
					cmap.put(detail.getCodeSetDetailId(), detail);
			}
		}
		
		//build the hierarchy tree from each saved code path
		Iterator iter = attrValueCodeSetHash.values().iterator();
		while (iter.hasNext()) {
			ArrayList<BcodeSetDetail> codeSetDetailList = (ArrayList<BcodeSetDetail>)iter.next();
			HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> treeHash = codeSetHash;
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				// Paths that share a prefix reuse the same node, so each category appears once
				// however many saved paths pass through it.
				HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> child = (HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>)treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>();
					treeHash.put(codeDetail,child);
				}
				treeHash = child;
			} 
		}
		
		// output the root element
		writeXmlCat("<category category-id=\"root\">");
		writeXmlCat("<display-name xml:lang=\"x-default\">Northwind Storefront Category</display-name>");
		writeXmlCat("<online-flag>true</online-flag>");
		writeXmlCat("</category>");	
		// MacRoman output ends records with a bare CR; every other encoding uses CRLF.
		if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
			writeXmlCat("\r");
		else
			writeXmlCat("\r\n");
		
		// This is written after the root category, so every top-level category's "root" parent
		// already exists.
		printCodeSetTree(codeSetHash,null,pubSpecObj, cmap);
	}
	
	private void outputHierachyAndSkuNum (PubSpecObj pubSpecObj) throws Exception {
		
		if (hierachyNodeProductIdSetHash == null || hierachyNodeProductIdSetHash.size() == 0) return;
		
		Iterator<String> iter = hierachyNodeProductIdSetHash.keySet().iterator();
		while (iter.hasNext()) {
			String code = iter.next();
			if (code != null) {
				LinkedHashMap<String, String> prodIdSet = hierachyNodeProductIdSetHash.get(code);
				if (prodIdSet != null) {
					for (Map.Entry<String, String> entry : prodIdSet.entrySet()) 
					{
						boolean isPrimary = false;
						String prodId = entry.getKey();
						if (prodId != null) {
							String prodNo = entry.getValue();
							if (prodNo == null) {
								// A missing product number is taken from the id, e.g.
								// "product-123" gives "123".
								if (prodId.startsWith("product-"))
									prodNo = prodId.substring("product-".length());
								else
									prodNo = prodId;
							}
							
							VariantObj varObj = variantObjHash.get(prodNo);
							// The primary flag is set only when the variant's primary node equals
							// this category code.
							if (varObj != null && varObj.getProdElm() != null && varObj.getProdElm().getPrimaryNode() != null && varObj.getProdElm().getPrimaryNode().equals(code))
								isPrimary = true;
							
							writeXmlRel("<category-assignment category-id=\"" + makeId(code) + "\" product-id=\"" + makeId(prodId) + "\">");
							if (isPrimary)
								writeXmlRel("<primary-flag>true</primary-flag>");
							writeXmlRel("</category-assignment>");
							if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
								writeXmlRel("\r");
							else
								writeXmlRel("\r\n");
						}
					}
				}
			}
		}
	}
	

	private void printCodeSetTree(HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> codeSetHash,String parentCodeName, PubSpecObj pubSpecObj, HashMap<Long,BcodeSetDetail> cmap) throws Exception {
		
		//iterate tree and get code set detail into category xml
		String code = null;
		HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> nextLevelCode = null;
		String origCode = null;
		// Siblings come out in HashMap order, not in sequence order; position carries the order
		// instead.
		Iterator iter = codeSetHash.keySet().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail)obj;
				code = codeDetail.getCode();
				
				origCode = null;
				if (cmap != null) {
					BcodeSetDetail origCodeDetail = cmap.get(codeDetail.getCodeSetDetailId());
					if (origCodeDetail != null)
						origCode = origCodeDetail.getCode();
				}
				nextLevelCode = (HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>)codeSetHash.get(codeDetail);
			}
			// Each node is written before its children, so a parent category always precedes its
			// subcategories. Recursion stops at leaves because their child map is empty.
			outputCodeSetDetail((BcodeSetDetail)obj,pubSpecObj, origCode);
			printCodeSetTree(nextLevelCode,code,pubSpecObj,cmap);
		}
	}

	@SuppressWarnings("unchecked")
	private void outputCodeSetDetail (BcodeSetDetail codeDetail,PubSpecObj pubSpecObj, String origCode) throws Exception {
	
		// Uses the code from the full code list when the detail id is found there, else the
		// detail's own code.
		writeXmlCat("<category category-id=\"" + makeId(origCode==null?codeDetail.getCode():origCode) + "\">");
		writeXmlCat("<display-name xml:lang=\"x-default\">" + StringUtils.forXMLElementVal(codeDetail.getDescription()) +
				"</" + "display-name" + ">");
		
		if (codeDetail.getAllLanguages() != null && codeDetail.getAllLanguages().length() > 0) { 
			try {
				// Each top-level key of the parsed all-languages XML is taken as a language.
				// Values that are not strings are skipped. If parsing fails, only the default name
				// is written.
				JSONObject descObj = XML.toJSONObject(codeDetail.getAllLanguages());
				Iterator<String> iter = descObj.keys();
				while (iter.hasNext()) {
					String lang = iter.next();
					String value = null;
					try {
						value = (String) descObj.get(lang);
					} catch (Exception ex) {
					}
					if (value != null && value.length() > 0)
						writeXmlCat("<display-name xml:lang=\"" + lang + "\">" + StringUtils.forXMLElementVal(value) +
								"</" + "display-name" + ">");
				}
			} catch (Exception ex) {
				
			}
		}
		writeXmlCat("<online-flag>true</online-flag>");
		String parent = codeDetail.getParentCode();
		// A category without a parent hangs under the "root" category.
		if (parent == null || parent.length() == 0) 
			parent = "root";
		writeXmlCat("<parent>" + makeId(parent) + "</" + "parent" + ">");
		
		// Categories without a sequence number get position -1.0.
		String position = "-1.0";
		if (codeDetail.getSequenceNum() != null)
			position = codeDetail.getSequenceNum().toString();
		writeXmlCat("<position>" + StringUtils.forXMLElementVal(position) + "</" + "position" + ">");
		writeXmlCat("</category>");	
		
		if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
			writeXmlCat("\r");
		else
			writeXmlCat("\r\n");
	}
	
	//setup related item infor (CustomRepositoryItem) for Demandware feed
	private void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item, boolean attrDataIncluded, HashMap<Long,CustomRepositoryItem> itemCache, 
			PubRepLinkrelNode rootNode, Bpublication publication,
			boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet,
			Long codeSetDetailId,String nodeValue, HashMap<String,String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet, Bsession bsession,Session session) throws CatalogException, Exception {
		
		if (rootNode == null) return;
		
		// An empty item map means there is no data to link, so the node's item info is cleared
		// instead.
		if (item != null && item.getItemMap() != null && item.getItemMap().size() != 0) {
			//we have the data already for each linked item
			String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
			HashMap<String,CustomRepositoryItem> itemHash = new HashMap<String,CustomRepositoryItem>();
			Iterator<String> iter = item.getItemMap().keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.startsWith("F_"))	{//staight from root item
					pubUtil.addAttrDataToHash(itemHash,rootShortName,key,(CustomFormatAttrValue)item.getItemMap().get(key));
				}
				else {
					// A key like "R_170668:F_123456" gives link id "170668" (between index 2 and
					// the colon) and attribute name "F_123456".
					int sepInd = key.indexOf(':');	//R_170668:F_123456
					if (sepInd > 0) {
						String linkIdStr = key.substring(2,sepInd);	//"R_170668:F_123456"
						if (linkIdStr != null) {
							String shortName = linkIdToShortNameHash.get(Long.valueOf(linkIdStr));
							String attrFName = key.substring(sepInd+1);
							pubUtil.addAttrDataToHash(itemHash,shortName,attrFName,(CustomFormatAttrValue)item.getItemMap().get(key));
						}
					}
				}
			}
			
			CustomRepositoryItem rootItem = itemHash.get(rootShortName);
			//Get the whole item before processing it
			if (!attrDataIncluded) {
				Long itemId = item.getItemId();
				rootItem = itemCache.get(itemId);
				if (rootItem == null) {
					
					rootItem = rdf_.getItem(itemId,rootNode.getLinkedRepo(),bsession);
					itemCache.put(itemId, rootItem);
				}
				
				itemHash.put(rootShortName,rootItem);
				
			} 
			// The id and master repository are stamped here because the fetched or hashed item may
			// not carry them.
			rootItem.setItemId(item.getItemId());	//stamp item id and repositoy for later use
			rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(rootItem.getItemId());
				
			if (rootNode.getParentLinkNodeList() != null) {
				TreeMap<String, PubRepLinkrelNode> orderedNode = new TreeMap<String, PubRepLinkrelNode>();
				Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator();
				while (nodeIter.hasNext()) {
					PubRepLinkrelNode node = nodeIter.next();
					//get value of the node 
					setupItemDataFromRepoInXml(node,rootItem.getItemId(),itemHash,attrDataIncluded,itemCache);
					
					// Reorders parent nodes by relationship name. Nodes with the same name keep
					// only the last one.
					orderedNode.put(node.getPubCmRepLinkrel().getBlinkRelationship().getName(), node);
				}
				
				rootNode.setParentLinkNodeList(new ArrayList<PubRepLinkrelNode>(orderedNode.values()));
			}
		}
		else {
			pubUtil.clearItemInfo(rootNode,repLinkRelInfoHash,isAccessory);
		}
	}
	
	//setup related item infor (CustomRepositoryItem) for Demandware feed
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setupItemDataFromRepoInXml(PubRepLinkrelNode node, Long rootItemId, HashMap<String,CustomRepositoryItem> itemHash, boolean attrDataIncluded,
			HashMap<Long,CustomRepositoryItem> itemCache) throws Exception {
		
		if (node == null) return;
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		CustomRepositoryItem curItem = itemHash.get(shortName);
		
		// A missing, null or zero item id means nothing is linked on this branch, so its parent
		// nodes are skipped too.
		if (curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) 
			return;
		else {
			//Get the whole item before processing it
			if (!attrDataIncluded) {
				Long itemId = curItem.getItemId();
				curItem = itemCache.get(itemId);
				if (curItem == null) {
					
					curItem = rdf_.getItem(itemId,node.getLinkedRepo(),bsession);
					itemCache.put(itemId, curItem);
				}
				
			} 
			
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) return;
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,false);
			if (itemInfo == null) return;
			if (itemInfo.getLinkedItemListHash() == null) itemInfo.setLinkedItemListHash(new HashMap<>());
			// Linked items are grouped per root item id in first-seen order.
			LinkedHashSet<CustomRepositoryItem> itemList = (LinkedHashSet) itemInfo.getLinkedItemListHash().get(rootItemId);
			if (itemList == null) {
				itemList = new LinkedHashSet<CustomRepositoryItem>();
				itemInfo.getLinkedItemListHash().put(rootItemId,itemList);
			}
			
			// A repeated item is neither added again nor restamped.
			if (!itemList.contains(curItem)) {
				itemList.add(curItem);
				curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getRepositoryId());
				publishedItemIdSet.add(curItem.getItemId());
			}
				
			if (node.getParentLinkNodeList() != null) {
				Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator();
				while (nodeIter.hasNext()) {
					// Parent links are keyed by this item's id, not the original root's, so each
					// level groups under its immediate child.
					PubRepLinkrelNode parentNode = nodeIter.next();
					//get value of the node 
					setupItemDataFromRepoInXml(parentNode,curItem.getItemId(),itemHash,attrDataIncluded,itemCache);
				}
			}
		}
	}
}
