package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.json.JSONObject;
import org.json.XML;

/**
 * Writes catalog publication items and their linked children as XML. It keeps per-run state:
 * variant groups keyed by product number, and product ids collected per hierarchy node.
 */
public class CatalogPublishXmlDemandWare {
	
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	private Bsession bsession;
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
	private HashMap<String, LinkedHashMap<String, String>> hierachyNodeProductIdSetHash = new HashMap<String, LinkedHashMap<String, String>>();
	private String skuNumAttrFNameInSKU = null;
	private String prodNumAttrFNameInSKU = null;
	private String sequenceNumberAttrFNameInSKU = null;
	LinkedHashMap<Long, BformatAttr> variantFmtAttrIdHash=null;
	HashMap<String, VariantObj> variantObjHash = new HashMap<String, VariantObj>();
	/**
	 * Custom node type that marks a linked product node.
	 */
	private int LINK_REPO_PRODUCT = 5;
	
	private ArrayList<Blanguage> languageList = new ArrayList<Blanguage>();
	
	/**
	 * Writes one item and then, recursively, its linked child items. A null node or item writes
	 * nothing.
	 */
	private void outputItemData(PubRepLinkrelNode node, CustomRepositoryItem item, BformatAttr taxonomyNodeAttr, BpubContext pubContext, PubSpecObj pubSpecObj, Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig, PubDamInfo damInfo, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, LinkedHashMap<String, String> printHierTagHash, Session session, ProductElement prodElem, BcodeSet printHierarchy) throws Exception{
		if (node == null || item == null){
			return;
		}
		
		// A publication detail row is stored for every item except when the link in use has
		// sub-type code "0"; a node without a link to use is always recorded.
		if (publicationDeatilItemIdSet != null && (node.getLinkToUse() == null || !String.valueOf("0").equals(node.getLinkToUse().getSubTypeCode()) )){
			pubUtil.storePublicationDetail(publication, node.getLinkedRepo().getMasterRepository().getRepositoryId(), node.getLinkedRepo().getMasterRepository().getName(), item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
		}
		
		
		
		// The tag falls back in this order: the link short name; for "this", the context map short
		// name, then its master repository name; and finally the linked repository name.
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getShortName());
		if ("this".equals(eleTag)){
			if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null && node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0){
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName());
			}
			if (eleTag == null || eleTag.trim().length() == 0){
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getName());
			}
		}
		if (eleTag == null || eleTag.trim().length() == 0){
			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo().getMasterRepository().getName());
		}
		
		
		// try to get the variant assignment info out for SKU output below 
		CustomFormatAttrValue prodNumCfav = null;
		CustomFormatAttrValue skuNumCfav = null;
		CustomFormatAttrValue sequenceNumSkuCfav = null;
		LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU = null;
		// Only the root node reads the SKU, product-number and variant attributes and creates a
		// fresh ProductElement, replacing the one passed in. Child nodes keep writing into the
		// root's element.
		if (node.isRootNodeInd()){
			variantValueHashForSKU = new LinkedHashMap<String, HashMap<String, String>>();
			if (item != null && item.getItemMap() != null){
					
				if (skuNumAttrFNameInSKU != null){
					skuNumCfav  = (CustomFormatAttrValue) item.getItemMap().get(skuNumAttrFNameInSKU);
				}
				
				if (sequenceNumberAttrFNameInSKU != null){
					sequenceNumSkuCfav  = (CustomFormatAttrValue) item.getItemMap().get(sequenceNumberAttrFNameInSKU);
				}
				
				if (prodNumAttrFNameInSKU != null){
					prodNumCfav  = (CustomFormatAttrValue) item.getItemMap().get(prodNumAttrFNameInSKU);
				}
					
				
				if (variantFmtAttrIdHash != null){
					for (Map.Entry<Long, BformatAttr> entry : variantFmtAttrIdHash.entrySet()){
						Long fmtAttrId = entry.getKey();
						BformatAttr variantBFa = entry.getValue();
						// Attribute values are keyed "F_<formatAttrId>", and language variants
						// "F_<formatAttrId>_<extension>". For example, id 42 in language "fr" is
						// "F_42_fr".
						CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(new StringBuilder("F_").append(fmtAttrId).toString());
						String val = null;
						if (cfav != null){
							val = cfav.getValue();
						}
						HashMap<String, String> langMapVal = null;
						// An empty or missing value leaves langMapVal null, but the attribute name
						// is still put into the map with a null value, so later lookups see no
						// values for it.
						if (val != null && val.length() > 0){
							
							langMapVal = new HashMap<String, String>();
							langMapVal.put("default", val);
							
							if (EPIMUtility.needToProcessLanguages(languageList,variantBFa)){
								for (Blanguage langObj : languageList){
									
									String langAttrNAme = new StringBuilder("F_").append(fmtAttrId).append("_").append(langObj.getExtension()).toString();
									CustomFormatAttrValue cfavLang = (CustomFormatAttrValue) item.getItemMap().get(langAttrNAme);
									if (cfavLang != null && cfavLang.getValue() != null){
										langMapVal.put(langObj.getExtension(), cfavLang.getValue());
									}
								}
							}
							else if(variantBFa.getBcodeSet() != null && variantBFa.getBcodeSet().getCodeSetId() != null){
								
								OrderedHashMap<String, BcodeSetDetail>  csValMap = profilef_.getCodeSetDetailMap(variantBFa.getBcodeSet().getCodeSetId(), false, bsession);
								BcodeSetDetail csd  = csValMap.get(val);
								if (csd != null && csd.getAllLanguages() != null && csd.getAllLanguages().length() > 0){
									
									try
							        {
										JSONObject descObj = XML.toJSONObject(csd.getAllLanguages());
										Iterator<String> iter = descObj.keys(); 
										while(iter.hasNext()){
											String lang = iter.next();
											String value = null;
											try{
												value = (String)descObj.get(lang);
											}
											catch(Exception e){
												
											}
											
											if (value != null && value.length() > 0){
												langMapVal.put(lang, value);
											}
										}										
									}
									catch(Exception e){
										
									}
								}
							}
						}
						
						variantValueHashForSKU.put(variantBFa.getName(), langMapVal);
					}
				}
			}
			prodElem = new ProductElement();
			prodElem.setProductId(skuNumCfav == null ? null : skuNumCfav.getValue());
			prodElem.setMainItem(true);			// default value, we will override it if found out its associated with other variants
			prodElem.setHasVariants(false);		// default value, we will override it if found out its associated with other variants
			if (prodNumCfav != null){
				prodElem.setProductNo(prodNumCfav.getValue());
			}
			
			if (printHierarchy != null && pubSpecObj.getPrintHierarchyFmtAttr() != null){
				String hierarchyValue = null;
				if (item != null && item.getItemMap() != null){
					String fName = new StringBuilder("F_").append(pubSpecObj.getPrintHierarchyFmtAttr().getFormatAttrId()).toString();
					CustomFormatAttrValue cfav = (CustomFormatAttrValue)item.getItemMap().get(fName);
					if (cfav != null){
						hierarchyValue = cfav.getValue();
					}
				}
				
				if (hierarchyValue != null){
					prodElem.setHiearchyNode(hierarchyValue, new Integer(1));
				}
			}
			
			
			// A SKU joins its product's variant group only when both the SKU number and the
			// product number are non-empty.
			if (prodElem != null && prodElem.getProductId() != null && prodElem.getProductId().length() > 0 && prodElem.getProductNo() != null && prodElem.getProductNo().length() > 0){
				VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
				if (varObj != null){
					if (variantFmtAttrIdHash != null){
						LinkedHashMap<String, ArrayList<HashMap<String, String>>> variantAttrValueHash = varObj.getVariantAttrValueHash();
						for (Map.Entry<Long, BformatAttr> entry : variantFmtAttrIdHash.entrySet()){
							BformatAttr bfa  = entry.getValue();
							ArrayList<HashMap<String, String>> valueList = variantAttrValueHash.get(bfa.getName());
							if (valueList == null){
								valueList = new ArrayList<HashMap<String, String>>();
								variantAttrValueHash.put(bfa.getName(), valueList);
							}
							if (variantValueHashForSKU != null){
								HashMap<String, String> langMapVal =  variantValueHashForSKU.get(bfa.getName());
								if (langMapVal != null && langMapVal.size() > 0){
									valueList.add(langMapVal);
								}
							}
						}
					}
					if (skuNumCfav != null && skuNumCfav.getValue() != null){
						// A missing or unparsable sequence number sorts last. For example, "abc"
						// becomes 999999999.
						long seqVal = 999999999l;
						if (sequenceNumSkuCfav != null && sequenceNumSkuCfav.getValue() != null){
							try{
								seqVal = Long.parseLong(sequenceNumSkuCfav.getValue()); 
							}
							catch(Exception e){
								seqVal = 999999999l;
							}
						}
						LinkedHashMap<String, Long> skuNumSet = varObj.getVariantIdSet();
						skuNumSet.put(skuNumCfav.getValue(), new Long(seqVal));
					}
					
					// With more than one SKU under the product, the shared product element becomes
					// the main item carrying the variants, and this SKU becomes a plain variant.
					// With a single SKU, that SKU is the main item.
					if (varObj.getNumOfItemInProd() > 1){		// if there is only one then it would be the main node
						prodElem.setMainItem(false);
						prodElem.setHasVariants(false);
						varObj.getProdElm().setMainItem(true);
						varObj.getProdElm().setHasVariants(true);
					}
					else{
						prodElem.setMainItem(true);
						prodElem.setHasVariants(false);
						varObj.getProdElm().setMainItem(false);
						varObj.getProdElm().setHasVariants(false);
					}
				}
			}
			
			
			
		}
		
		
		if (printHierTagHash != null && printHierTagHash.size() > 0){
			Iterator<String> iter = printHierTagHash.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				String value = printHierTagHash.get(key);
				if (value == null || value.length() == 0){
					value = "";
				}
				
				// Each print hierarchy tag is set as a "default" language mapping. A null or empty
				// value is written as "".
				prodElem.setMapping(null,key,value,"default",null);
			}
		}
			
			
			
		// a linked product is output only once
		if (node.getCustomeNodeType() == LINK_REPO_PRODUCT){
			if (prodElem == null || prodElem.getProductId() == null || prodElem.getProductId().length() == 0 || prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0){
				// An early return here, like the one below, skips flushAllXml.
				return;		// if no mandatory attr specified for export assignment then nothing
			}
			
			VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
			if (varObj != null && varObj.isProductBeenProcessed()){
				return;			// product already output
			}
		}
		
		// A false return stops images and child links from being written for this node.
		boolean continueProcessingChildren = outputXmlItemData(node, pubSpecObj, item, taxonomyNodeAttr, session, prodElem);
		if (continueProcessingChildren == true){
			outputImageData(node, pubSpecObj, pubContext, item, damInfo, fullPathDirToZip, publication, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
			List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
			if (children.size() != 0){
				Iterator<PubRepLinkrelNode> it = children.iterator();
				while(it.hasNext()) {
					PubRepLinkrelNode childNode = it.next();
					BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
					
					if (repLinkRelInfoHash != null && linkrel != null){
						// Child links are matched by short name. A child with no loaded info, no
						// item info or no linked items for this item is skipped without output.
						PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
						if (repLinkrelInfoObj == null){
							continue;				// next one please
						}
						
						PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
						if (itemInfo == null){
							continue;				// no item info loaded
						}
						
						HashMap<Long,LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash(); 
						if (childItemHash == null || item == null){
							continue;				// next one please
						}
						
						
						LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
						if (childItemList == null){
							continue;				// next one please
						}
						
						
						String groupTag = childNode.getPubCmRepLinkrel().getShortName();
						if (groupTag == null){
							groupTag = "";
						}
						groupTag = new StringBuilder(groupTag).append("s").toString();
						
						Iterator<CustomRepositoryItem> childIter = childItemList.iterator();
						
						while (childIter.hasNext()){
							CustomRepositoryItem childItem = childIter.next();
								
							// Children get null print hierarchy tags, so those mappings apply only
							// at the top call. They share prodElem, so child data collects on the
							// root's product element.
							outputItemData(childNode, childItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, null, session, prodElem, printHierarchy);
						}
					}
				}
			}		
		
		
			// After the children, the root's flags are copied onto the variant group. Images are
			// copied only from a non-main SKU.
			if (node.isRootNodeInd() && prodElem != null && prodElem.getProductId() != null && prodElem.getProductId().length() > 0){
				if (prodElem.getProductNo() != null && prodElem.getProductNo().length() > 0){
					VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
					if (varObj != null){
						varObj.setAvailableFlag(prodElem.getAvailableFlag());
						varObj.setOnlineFlag(prodElem.getOnlineFlag());
						varObj.setOnlineFrom(prodElem.getOnlineFrom());
						varObj.setOnlineTo(prodElem.getOnlineTo());
						
						if (prodElem.isMainItem() == false){					// keep the images of a non-main SKU on the variant
							varObj.setImages(prodElem.getImages());
						}
					}
				}
				
				outputSkuData(prodElem, pubSpecObj, false);		// output Sku
				
				// Only a main SKU is listed under each hierarchy node of its product. The map
				// keeps first-insertion order, and a repeated product id overwrites its product
				// number.
				if (prodElem.isMainItem() && prodElem.getProductNo() != null){		// its a main sku
					VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
					if (varObj != null && varObj.getProdElm().getHiearchyNodes() != null){
						Iterator<Map.Entry<String,Integer>> iter = varObj.getProdElm().getHiearchyNodes().entrySet().iterator();
						while(iter.hasNext()){
							Map.Entry<String,Integer> hnode = iter.next();
							LinkedHashMap<String, String> prodIdSet = hierachyNodeProductIdSetHash.get(hnode.getKey());
							if (prodIdSet == null){
								prodIdSet = new LinkedHashMap<String, String>();
								hierachyNodeProductIdSetHash.put(hnode.getKey(), prodIdSet);
							}
							
							prodIdSet.put(prodElem.getProductId(), prodElem.getProductNo());
						}
					}
				}
			}
			
			if (node.getCustomeNodeType() == LINK_REPO_PRODUCT){		// a linked product, note it and done
				if (prodElem == null || prodElem.getProductId() == null || prodElem.getProductId().length() == 0 || prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0){
					return;		// if no mandatory attr specified for export assignment then nothing
				}
				
				VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
				if (varObj != null){
					varObj.setProductBeenProcessed(true);
				}		
			}
		}		// if continu to process child below current level
		
		// This runs at the end of every call, recursive ones included, so buffered XML is flushed
		// after each item.
		flushAllXml();
		
		return;
	}
	
	/**
	 * Matching is case-insensitive against 1, active, true, yes, a, t and y. Null, blank and any
	 * other text give false. Surrounding spaces are not trimmed, so " yes " is false.
	 */
	protected static boolean parseBooleanObject(String str){
		boolean result = false;
		if (str != null && str.trim().length() > 0){
			if (str.equalsIgnoreCase("1") || str.equalsIgnoreCase("active") || str.equalsIgnoreCase("true")
		            ||str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("a") || str.equalsIgnoreCase("t")
		            ||str.equalsIgnoreCase("y") ) {
				
				result = true;
			}
		}
		return result;
	}
}
