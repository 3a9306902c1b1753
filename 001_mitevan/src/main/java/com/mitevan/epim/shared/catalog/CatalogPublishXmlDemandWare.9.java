package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.hibernate.Session;
import org.json.JSONObject;
import org.json.XML;

/**
 * Writes one catalog item's attributes into product elements for a DemandWare-style XML publish;
 * every cache below lives as long as this instance.
 */
public class CatalogPublishXmlDemandWare {

	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	
	private Bsession bsession;
	
	/**
	 * Keyed by the dynamic control attribute's value; each entry maps a field name to its format
	 * attribute, in the order the profile returns them.
	 */
	private HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
	
	/**
	 * Short names of link nodes whose dynamic attribute info is already loaded, so each is fetched
	 * once per instance.
	 */
	private HashSet<String> nodeNameFordynamicAttrFNameHash = new HashSet<String>();
	
	private String areaAttrFNameInArea = null;

	/**
	 * Format attribute ids of variant attributes; must be set before outputXmlItemData runs, and
	 * their values never get per-language copies.
	 */
	LinkedHashMap<Long, BformatAttr> variantFmtAttrIdHash = null;
	
	/**
	 * Keyed by product number; holds the element that relationship, product, brand and series
	 * nodes write into.
	 */
	HashMap<String, VariantObj> variantObjHash = new HashMap<String, VariantObj>();
	
	/**
	 * Codes compared with the node's custom node type to pick special handling.
	 */
	private int LINK_REPO_AREA = 1;
	private int LINK_REPO_PRICE = 2;	
	private int LINK_REPO_UOM = 3;		
	private int LINK_REPO_RELATIONSHIP = 4;	
	private int LINK_REPO_PRODUCT = 5;	
	private int LINK_REPO_BRAND = 6;
	private int LINK_REPO_SERIES = 7;
	
	private ArrayList<Blanguage> languageList = new ArrayList<Blanguage>();

	/**
	 * Returns whether the caller should go on into this node's children; only area and UOM nodes
	 * can return false.
	 */
	private boolean outputXmlItemData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr taxonomyNodeAttr, Session session,ProductElement prodElem) throws Exception{
		boolean continueProcessingChildren = true;		
		if (node.getPubXmlAttrFNameHash() == null) {
			return continueProcessingChildren;
			
		}
		
		if (node.getCustomeNodeType() == LINK_REPO_PRICE) {
			outputPriceData(node, pubSpecObj, item, prodElem);
			return continueProcessingChildren;
		}
		
		// Area nodes pass only when the item's area attribute equals US_CONSUMER, ignoring case;
		// otherwise this node and its children are skipped.
		if (node.getCustomeNodeType() == LINK_REPO_AREA) {
			
			boolean validArea = false;
			continueProcessingChildren = false;
			
			if(item != null && item.getItemMap() != null && areaAttrFNameInArea != null) {
				CustomFormatAttrValue areaCfav = (CustomFormatAttrValue) item.getItemMap().get(areaAttrFNameInArea);				
				if(areaCfav != null && "US_CONSUMER".equalsIgnoreCase(areaCfav.getValue())) {
					validArea = true;
					continueProcessingChildren = true;
				}
			}
			
			if(!validArea) {
				return continueProcessingChildren;
			}
		}
		
		// Only the first UOM node per product element is output; later ones return false once the
		// count is above zero.
		if (node.getCustomeNodeType() == LINK_REPO_UOM) {
			if(prodElem == null || prodElem.getNumOfUOM() > 0) return false;
			
			prodElem.incrementUOM();
		}

		// Relationship data goes to the variant's product element, not the current one, and no
		// attributes of this node are mapped.
		if (node.getCustomeNodeType() == LINK_REPO_RELATIONSHIP) {
			
			VariantObj  varObj = this.variantObjHash.get(prodElem.getProductNo());
			if(varObj != null && varObj.getProdElm() != null) {
				outputRelationshipData(node, pubSpecObj, item, varObj.getProdElm());
			}
			
			
			return continueProcessingChildren;
		}		
		
		boolean isProductRepo = false;
		ProductElement productRepoElm = null;
		
		// Product, brand and series nodes need a product id and number; when a variant exists for
		// the number, values go to its element, and nothing is written if it was already
		// processed.
		if (node.getCustomeNodeType() == LINK_REPO_PRODUCT || node.getCustomeNodeType() == LINK_REPO_BRAND || node.getCustomeNodeType() == LINK_REPO_SERIES) {
			
			if(prodElem == null || prodElem.getProductId() == null || prodElem.getProductId().length() == 0 || prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0) {
				return continueProcessingChildren;
			} 
			
			VariantObj varObj = this.variantObjHash.get(prodElem.getProductNo());
			if(varObj != null) {
				productRepoElm = varObj.getProdElm();
				isProductRepo  = true;
				
				if(varObj.isProductBeenProcessed()) {
					return continueProcessingChildren;
					
				} 
				
			} 
			
			
		}
			
		
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			Long xmlAttrId = iter.next();
			String attrFName = (String) node.getPubXmlAttrFNameHash().get(xmlAttrId);
			BpubXmlAttr xmlAttr = (BpubXmlAttr) node.getPubXmlAttrHash().get(xmlAttrId);			
			
			String colAlias = xmlAttr.getColumnAlias();
			
			// Attributes without a column alias have no output tag and are skipped.
			if ((colAlias == null) || (colAlias.length() == 0)) {
				continue;
			}
			
			String shortName = xmlAttr.getBpubContextMapRep().getShortName();
			
    		String value = null; 
    		HashMap<String, String> langValueMap  = new HashMap<String, String>();                		
    		boolean isVariantAttrValue  = false;
    		String repeatSep = null;
    		
    		// A separator is kept only for repeatable attributes; language, controlled and owner
    		// values clear it below.
    		if (xmlAttr != null && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getRepeatableInd() != null && xmlAttr.getBformatAttr().getRepeatableInd() > 0L && xmlAttr.getBformatAttr().getRepeatSeparator() != null)  {
    			repeatSep = xmlAttr.getBformatAttr().getRepeatSeparator();
    		}                		
    		
			if (xmlAttr != null && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getFormatAttrId() != null && this.variantFmtAttrIdHash.containsKey(xmlAttr.getBformatAttr().getFormatAttrId())) {
				isVariantAttrValue = true;
			}
			
			CustomFormatAttrValue cfav = null;
			if (item != null && item.getItemMap() != null) {
				cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
				
			}
			
			
			// Empty or missing values are written as "" only when the spec asks for null values.
			if ((cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
				if (cfav == null) {
					value = "";
				} else if ((xmlAttr != null) && ((xmlAttr.getAttrTypeInd() == null) || (xmlAttr.getAttrTypeInd().intValue() == 0))) {
					// Regular attribute ( not Controlled value or Owner of Controlled
					// value)
					value = cfav.getValue();
					
					if(!isVariantAttrValue) {
						if (xmlAttr.getBformatAttr() != null && EPIMUtility.needToProcessLanguages(languageList, xmlAttr.getBformatAttr())) {
							
							repeatSep = null; //Language value doesn't carry repeat separator
							
							for (Blanguage langObj : languageList) {
								
								// Language values are stored under the field name plus the
								// extension, e.g. F_12 with extension de reads F_12_de.
								String langAttrNAme = attrFName + "_" + langObj.getExtension();
								if(item != null) {
									CustomFormatAttrValue cfavLang = (CustomFormatAttrValue) item.getItemMap().get(langAttrNAme);
									if(cfavLang != null && cfavLang.getValue() != null) {
										langValueMap.put(langObj.getExtension(), cfavLang.getValue());
									} 
									
								}
							}
							
						} else if (xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getBcodeSet() != null && xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId() != null) {
							
							repeatSep = null; //Owner value doesn't carry repeat separator;                    			
							
	                    	OrderedHashMap<String, BcodeSetDetail> csValMap = profilef_.getCodeSetDetailMap(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), false, this.bsession); 
	                    	BcodeSetDetail csd = csValMap.get(value);
	                    	
	                    	// The all-languages text is XML turned into JSON; each top-level key
	                    	// is taken as a language, and keys whose value is not a non-empty
	                    	// string are dropped. A parse failure leaves only the default value.
	                    	if(csd != null && csd.getAllLanguages() != null && csd.getAllLanguages().length() > 0) {
	                    		try {
									JSONObject descObj = XML.toJSONObject(csd.getAllLanguages());
									if(descObj != null) {			
										Iterator<String> langIter = descObj.keys();
										while (langIter.hasNext()) {
											String lang = (String) langIter.next();
											String csdLvalue = null;
											try {
												csdLvalue = (String)descObj.get(lang);
											} catch (Exception ex) {
												//Ignore error
											}
											if(csdLvalue != null && csdLvalue.length() > 0) {
												langValueMap.put(lang, csdLvalue);
											}
											
										}
									}
								} catch (Exception e) {
									//ignore error
								}
	                    																
	                    	}
						}
					}
					
					// Controlled value or Owner of Controlled values attribute
				} else {
					// Type 1 outputs the code's description and type 2 its owner; with no matching
					// code detail either becomes "".
					BcodeSetDetail codeDetail = null;                    		
					
					if (xmlAttr != null && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getBcodeSet() != null && xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId() != null) {
						
						repeatSep = null; //Control & Owner value doesn't carry repeat separator;
						
                    	OrderedHashMap<String, BcodeSetDetail> csValMap = profilef_.getCodeSetDetailMap(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), false, this.bsession); 
                    	codeDetail = (BcodeSetDetail)csValMap.get(cfav.getValue());
					}
					
					if (xmlAttr != null && xmlAttr.getAttrTypeInd().intValue() == 1) {
						//controlled value
						repeatSep = null; //Control & Owner value doesn't carry repeat separator;
						
						value = (codeDetail != null && codeDetail.getDescription() != null) ? codeDetail.getDescription() : "";
						
	                    if(!isVariantAttrValue && codeDetail != null && codeDetail.getAllLanguages() != null && codeDetail.getAllLanguages().length() > 0) {
	                    	 
	                    	try {
	                    		JSONObject descObj = XML.toJSONObject(codeDetail.getAllLanguages());			
	    						
								Iterator<String> langIter = descObj.keys();
								while (langIter.hasNext()) {
									String lang = (String) langIter.next();
									String langValue = null;
									try {
										langValue = (String)descObj.get(lang);
									} catch (Exception ex) {
										//Ignore error
									}
									if(langValue != null && langValue.length() > 0) {
										langValueMap.put(lang, langValue);
									}
								}
								
							} catch (Exception e) {
								//ignore
							}
	                    }						

					} else if (xmlAttr != null && xmlAttr.getAttrTypeInd().intValue() == 2) {
						
						//owner
						repeatSep = null; //Control & Owner value doesn't carry repeat separator;
						value = (codeDetail != null && codeDetail.getOwner() != null) ? codeDetail.getOwner() : "";
					}
				}

				if (value == null || value.length() == 0) {
					value = "";
				}			
				
				// The taxonomy attribute sets the classification category instead of a mapping;
				// with no xmlAttr every value would land there.
				if(taxonomyNodeAttr != null && (xmlAttr == null || taxonomyNodeAttr.getFormatAttrId().intValue() == xmlAttr.getBformatAttr().getFormatAttrId().intValue())) {
					if(isProductRepo) {
						if(productRepoElm != null) {
							productRepoElm.setClassificationCategory(value);
						}
					} else {
						prodElem.setClassificationCategory(value);						
					}					
					continue;
				}
				
				//Add Mapping to Product Object
				
				if ((value != null && value.length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
					// The default value is stored under "default"; the loop then adds one entry
					// per non-default language that has a value.
					if(isProductRepo) {
						
						if(productRepoElm != null) {
							
							productRepoElm.setMapping(shortName, colAlias, value, "default", repeatSep);
							if(langValueMap != null && langValueMap.size() > 0) {
								for (Blanguage langObj : languageList) {
									if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
										continue;
									} else if (langValueMap.get(langObj.getExtension()) != null) {
										productRepoElm.setMapping(shortName, colAlias, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
									}
								}
							}							
							
						}
						
					} else {                			                			
		    			prodElem.setMapping(shortName, colAlias, value, "default", repeatSep);
		    			if(langValueMap != null && langValueMap.size() > 0) {
							for (Blanguage langObj : languageList) {
								if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
									continue;
								} else if (langValueMap.get(langObj.getExtension()) != null) {
									prodElem.setMapping(shortName, colAlias, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
								}
							}
						}
	    			}
				}
			}
		}
		// look for assoc attributes
		if ((node.getAssocAttrHash().size() > 0) || (pubSpecObj.isImageInLowerLevel() && node.getPubXmlAttrImageContextHash() != null && node.getPubXmlAttrImageContextHash().size() != 0)) {
			
			// Each association group yields a tag-to-values map; only groups seen as video are
			// stored.
			Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash().values().iterator();
			while (iter2.hasNext()) {
				ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
				
				String assocName = null;
				int maxList = 0;
				
				LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
				
				
				for (BpubXmlAttr xmlAttr : xmlAttrList) {
					// Item values are keyed by F_ plus the format attribute id, e.g. id 42 reads
					// F_42.
					String fName = "F_" + xmlAttr.getBformatAttr().getFormatAttrId();
					String tag = xmlAttr.getColumnAlias();
					if ((tag == null) || (tag.length() == 0)) {
						BformatAttr fmtAttr = xmlAttr.getBformatAttr();
						tag = fmtAttr.getName();
					}
					if (item != null) {
						CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(fName);
												
						List<String> attrValueList = getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());						
						
						// An alias starting with productVideo. makes the group video; otherwise
						// the first attribute's association group name is used.
						if(tag != null  && tag.startsWith("productVideo.")) {
							assocName = "video";
						}
						
						if (assocName == null) {
							assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
						}
						
						// The longest value list gives the number of video entries, e.g. lists of
						// 2 and 3 values give 3.
						if(attrValueList != null && maxList < attrValueList.size()) {
							maxList = attrValueList.size();
						}
						
						valueHash.put(tag, attrValueList);
					}
				}
				
				if(maxList != 0 && assocName != null && assocName.equalsIgnoreCase("video")){
					if(isProductRepo) {
						if(productRepoElm != null) {
							productRepoElm.setVideoList(valueHash);
							productRepoElm.setMaxVideoListSize(maxList);
						}
					} else {
						prodElem.setVideoList(valueHash);
						prodElem.setMaxVideoListSize(maxList);						
					}					
				}
			}
			
		}
		
		
		// Check for Dynamic Control Attr
		if (node.getDynControlAttr() != null) {		
			
			
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			
			// The node is marked as loaded even when the profile returns nothing, so an empty
			// result is not fetched again.
			if(!this.nodeNameFordynamicAttrFNameHash.contains(node.getPubCmRepLinkrel().getShortName())) {
				HashMap<String, LinkedHashMap<String, BformatAttr>> newDynamicAttrFNameHash = profilef_.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr().getBdynAssoc(), this.bsession);        	
	        	
				if(newDynamicAttrFNameHash != null && newDynamicAttrFNameHash.size() != 0) {                        
	                    
					// Later nodes merge into the existing map; for the same control value, putAll
					// lets new field entries replace older ones with the same name.
					if(this.dynamicAttrFNameHash == null || this.dynamicAttrFNameHash.size() == 0) {
						this.dynamicAttrFNameHash = newDynamicAttrFNameHash;					
					} else {
						
						if(this.dynamicAttrFNameHash == null) { 
							this.dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
						}
						
						Iterator<String> dynIter = newDynamicAttrFNameHash.keySet().iterator();
						while(dynIter.hasNext()) {
							String key = (String)dynIter.next();
							LinkedHashMap<String, BformatAttr> newNameHash = (LinkedHashMap<String, BformatAttr>)newDynamicAttrFNameHash.get(key);
							LinkedHashMap<String, BformatAttr> nameHash = (LinkedHashMap<String, BformatAttr>)this.dynamicAttrFNameHash.get(key);
							if(nameHash == null) {
								this.dynamicAttrFNameHash.put(key, newNameHash);;
							} else {
								nameHash.putAll(newNameHash);
								
							}
						}
					}
				}                        
				this.nodeNameFordynamicAttrFNameHash.add(node.getPubCmRepLinkrel().getShortName());
				
			}
			
			if (item != null) {
				CustomFormatAttrValue controlCfav = (CustomFormatAttrValue) item
						.getItemMap().get("F_" + node.getDynControlAttr().getFormatAttrId());
				// The control attribute's value picks which set of dynamic attributes applies to
				// this item.
				if (controlCfav != null && controlCfav.getValue() != null
						&& controlCfav.getValue().length() != 0) {
					dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav
							.getValue());
				}

				if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0) {
					Iterator<String> dynIter = dynFmtAttrHash.keySet()
							.iterator();
					while (dynIter.hasNext()) {
						String fName = (String) dynIter.next();
						
                		BformatAttr bfa = FmtAttrManager.getInstance().getFormatAttrObj(
                				fName);
                		String repeatSep = null;
                		if (bfa != null && bfa.getRepeatableInd() != null
                				&& bfa.getRepeatableInd() > 0L
                				&& bfa.getRepeatSeparator() != null) {
                			repeatSep = bfa.getRepeatSeparator();
                		}                		
                		
                		boolean isVariantAttrValue  = false;                		                		
            			if (bfa != null && bfa.getFormatAttrId() != null && this.variantFmtAttrIdHash.containsKey(bfa.getFormatAttrId())) {
            				isVariantAttrValue = true;
            			}						
                		
                		String value = null;
                		HashMap<String, String> langValueMap  = new HashMap<String, String>();                		
                		
                		CustomFormatAttrValue dynCfav = (CustomFormatAttrValue) item
								.getItemMap().get(fName);
                		// A missing dynamic value is skipped unless null values are output, in
                		// which case it is written as "".
                		if (dynCfav == null) { // Skip this value unless null values are output
							if (!pubSpecObj.isOutputNullAttrValue()) {
								continue;
							}
                		} else if(bfa != null && bfa.getBcodeSet() != null && bfa.getBcodeSet().getCodeSetId() != null) {
                			repeatSep = null; //Control & Owner value doesn't carry repeat separator;
                			
                	    	OrderedHashMap<String, BcodeSetDetail> csValMap = profilef_.getCodeSetDetailMap(bfa.getBcodeSet().getCodeSetId(), false, this.bsession);                                             		
                	    	BcodeSetDetail codeDetail = (BcodeSetDetail)csValMap.get(dynCfav.getValue());
                	    	value = (codeDetail != null && codeDetail.getDescription() != null) ? codeDetail.getDescription() : "";
                	    	
		                    if(!isVariantAttrValue && codeDetail != null && codeDetail.getAllLanguages() != null && codeDetail.getAllLanguages().length() > 0) {
		                    	 
		                    	try {
		                    		JSONObject descObj = XML.toJSONObject(codeDetail.getAllLanguages());			
		    						
									Iterator<String> langIter = descObj.keys();
									while (langIter.hasNext()) {
										String lang = (String) langIter.next();
										String langValue = null;
										try {
											langValue = (String)descObj.get(lang);
										} catch (Exception ex) {
											//Ignore error
										}
										if(langValue != null && langValue.length() > 0) {
											langValueMap.put(lang, langValue);
										}
									}
									
								} catch (Exception e) {
									//ignore
								}
		                    }

						} else {
                	    	value = dynCfav.getValue();
							if (!isVariantAttrValue && bfa != null && EPIMUtility.needToProcessLanguages(languageList, bfa)) {
								
								repeatSep = null;
								
								for (Blanguage langObj : languageList) {
									
									String langAttrNAme = fName + "_" + langObj.getExtension();
									CustomFormatAttrValue cfavLang = (CustomFormatAttrValue) item.getItemMap().get(langAttrNAme);
									if(cfavLang != null && cfavLang.getValue() != null) {
										langValueMap.put(langObj.getExtension(), cfavLang.getValue());
									} 									
								}
							}
                		}
                		                		                		
                		// The display name from the dynamic map, passed through makeId, becomes
                		// the attribute id in the output.
                		BformatAttr dynAttr = (BformatAttr)dynFmtAttrHash.get(fName);
                		String name = dynAttr.getName();
                		
                	
                		if (value == null || value.length() == 0) {
                			value = "";
                		}
                		
                		if ((value != null && value.length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
                			String nameId = makeId(name);                			
                			if(isProductRepo) {
								if(productRepoElm != null) {
									productRepoElm.setDynamicAttrVal(nameId,value, "default", repeatSep);
									if(langValueMap != null && langValueMap.size() > 0) {
										for (Blanguage langObj : languageList) {
											if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
												continue;
											} else if (langValueMap.get(langObj.getExtension()) != null) {
												productRepoElm.setDynamicAttrVal(nameId, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
											}
										}
									}																		
																	
								}                    				
                    		} else {                    			                    			
                    			prodElem.setDynamicAttrVal(nameId,value, "default", repeatSep);
                				if(langValueMap != null && langValueMap.size() > 0) {
        							for (Blanguage langObj : languageList) {
        								if((langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1)) {
        									continue;
        								} else if (langValueMap.get(langObj.getExtension()) != null) {
        									prodElem.setDynamicAttrVal(nameId, langValueMap.get(langObj.getExtension()), langObj.getExtension(), repeatSep);
        								}
        							}
        						}					                			                			                			
                    		}
                		}
					}
				}
			}
		}
		
		return continueProcessingChildren;
	}
	
	private void clearOutputRecordHash() {
	
	}

}
