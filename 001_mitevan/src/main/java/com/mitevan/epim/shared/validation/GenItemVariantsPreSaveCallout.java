/*
 * Regenerates linked child variant items for a repository item before it is saved. It reads the
 * item's variant attributes and splits each value into its parts. It then forms every combination
 * of those parts and asks RepositoryDataFacade for one child item per combination in the
 * repository on the other side of the variants link. Each returned child is validated against that
 * repository's catalog. Previously linked children that no combination returned are then deleted,
 * unless deletion is switched off or a combination failed to yield a child. Problems are reported
 * by appending to errMsg rather than by throwing, and the returned map is left empty.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.hibernate.Session;

/**
 * Pre-save action configured through the two property keys below; validate looks their values up
 * in propertyHash using these exact strings.
 */
public class GenItemVariantsPreSaveCallout extends BaseCustomPreSaveValidationAction
{
	/**
	 * Property key whose trimmed value "0" turns off deletion of stale linked children; any other
	 * value, or no value, leaves deletion on. The label text itself is the lookup key, so editing
	 * it changes which propertyHash entry is read.
	 */
	private static String PKEY_DELETE_IND = "Delete Ind [1 - include delete action, 0 - not include delete action]";
	/**
	 * Property key whose trimmed value "0" makes validate pass 0 as the additional option code to
	 * every getItemVariant call; any other value, or no value, passes null.
	 */
	private static String PKEY_SKIP_TAX_NODE_SEARCH = "Skip Tax Node Search [1 - Not skip, 0 - skip]";
	
	/**
	 * Lists both property keys in this order; validate reads each one by the same string.
	 */
	public java.util.Collection<String> getPropertyKeyList() throws Exception
	{
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_DELETE_IND);
		propertyList.add(PKEY_SKIP_TAX_NODE_SEARCH);
		
		return propertyList;
	}
	/**
	 * No typed properties are declared, so an empty map is returned on every call.
	 */
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception
	{
		return new OrderedHashMap<String, String[]>();
	}
	
	/**
	 * Returns an empty map on every path. The real effects are the children created or found
	 * through RepositoryDataFacade, the deletion of old children, and the text appended to errMsg.
	 * attrName and attrValue are only logged. itemData must be a CustomRepositoryItem; otherwise
	 * the cast below throws a ClassCastException outside the try block.
	 */
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn) throws Exception 
	{
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		CustomRepositoryItem cri = (CustomRepositoryItem)itemData;
		cri.getPreSaveDiffList();
		boolean deleteFlag = true;
		String delIndStr = propertyHash.get(PKEY_DELETE_IND);
		// Only an exact "0" after trimming disables deletion, so " 0 " counts but "false" or "no"
		// do not.
		if(delIndStr != null && delIndStr.trim().equals("0")){
			deleteFlag = false;
		}
		Long parentTNLAdditionalOptionCode = null;
		String skipTaxNodeSearchStr = propertyHash.get(PKEY_SKIP_TAX_NODE_SEARCH);
		getLogger().fine("skipTaxNodeSearchStr= " + skipTaxNodeSearchStr);
		if(skipTaxNodeSearchStr != null && skipTaxNodeSearchStr.trim().equals("0")){
			parentTNLAdditionalOptionCode = new Long(0);
			getLogger().fine("parentTNLAdditionalOptionCode is 0 ");
		}else{
			getLogger().fine("parentTNLAdditionalOptionCode is null ");
		}
		
		try{
			MasterDetailObject masterRepo1DetailObj = cri.getMasterDetailObject();
			Long curRepoId = masterRepo1DetailObj.getMasterRepository().getRepositoryId();
			// Only an indicator of exactly 1 enables generation; null or any other value goes to
			// the else branch, which reports that variants are not enabled.
			if(masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd() != null && masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd().longValue() == 1){
				Long linkId = masterRepo1DetailObj.getMasterRepository().getVariantsLinkRelationshipId();
				if(linkId == null){
					errMsg.append(" No link relationship is selected for the Update variants function. ");
					return returnMap;
				}
				// Maps "F_" plus the child format attribute id to that mapping's formula, and the
				// map is handed to getItemVariant for each combination. Mappings without a format
				// attribute are skipped, and a later mapping with the same attribute id replaces
				// an earlier one.
				HashMap<String, String> additionalAttrMap = new HashMap<String, String>();
				ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = RepositoryFacade.getInstance().getVariantsChildAttrMappingList(masterRepo1DetailObj.getMasterRepository().getRepositoryId(), cri.getCurSession());
				if(variantsChildAttrMappingList != null && variantsChildAttrMappingList.size() > 0)
				{
					Iterator<BvariantsChildAttrMapping> iterator =  variantsChildAttrMappingList.iterator();
					BvariantsChildAttrMapping  variantsChildAttrMapping = null;
					while(iterator.hasNext())
					{
						variantsChildAttrMapping = iterator.next();
						if(variantsChildAttrMapping.getBformatAttr() != null)
						{
							additionalAttrMap.put("F_"+variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(), variantsChildAttrMapping.getMappingFormula());
						}
					}
				}
				
				BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkId, cri.getCurSession());
				if(linkRelationship == null){
					errMsg.append(" Invliad variant linkRelationship id: " + linkId);
					return returnMap;
				}
				MasterRepositoryObject masterRepo2Obj = null;
				// The link can point either way. When its master repository is the current one,
				// the child side holds the repository to generate into, and only the first child
				// repository in the list is used. Otherwise the link's own master repository is
				// the target.
				if(linkRelationship.getBmasterRepository().getRepositoryId().longValue() == curRepoId.longValue()){
					//parent-->child
					List<BlinkChildRepository> linkChildRepositoryList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, cri.getCurSession());
					// A link owned by the current repository with no child repository leaves no
					// target, so processing stops here.
					if(linkChildRepositoryList == null || linkChildRepositoryList.size() <= 0){
						errMsg.append(" No child repository found for the linkRelationship id: " +  linkId);
						return returnMap;
					}
					//now we have the child and we need to get the master repo
					BlinkChildRepository linkChildRepository = linkChildRepositoryList.iterator().next();
					masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkChildRepository.getBmasterRepository().getRepositoryId(), cri.getCurSession());
					
				}else{
					// child-->parent
					masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkRelationship.getBmasterRepository().getRepositoryId(), cri.getCurSession());
				}
				
				//now we get the master repo2 object
				
				StringBuffer notFoundVariantAttrBuf = new StringBuffer();
				boolean notFoundVariantAttrFlag = false;
				
				BformatAttr parentTNL = null;
				String parentTNLFname = "";
				CustomFormatAttrValue parentTNLCfav = null;
				try{
					// Looks up the format attribute for special function 2 in the current profile;
					// if one is found, the item's value for it is passed on to
					// getItemVariantFmtAttrMappingList. Any failure is swallowed and treated as no
					// such attribute, so the mapping lookup still runs, with a null value.
					parentTNL = FmtAttrManager.getInstance().getFormatAttrObjForSpecialFunction(2l, masterRepo1DetailObj.getMasterRepository().getBprofile().getProfileId());
					if(parentTNL != null){
						parentTNLFname = "F_"+parentTNL.getFormatAttrId().intValue();
						parentTNLCfav = cri.getItemMap().get(parentTNLFname);
					}
				}catch(Exception ex){
					parentTNL = null;
					parentTNLFname = "";
					parentTNLCfav = null;
				}
				
				HashMap<String, BformatAttr> repo1VariantAttrMap = new HashMap<String, BformatAttr>();
				// Only the keys of the returned map are used. Each key is resolved to its format
				// attribute and stored by attribute name, so two attributes sharing a name keep
				// only the last one seen.
				HashMap<String, String> validAttrForVaraitions = RepositoryItemFacade.getInstance().getItemVariantFmtAttrMappingList(masterRepo1DetailObj, cri.getItemId(), parentTNLCfav, cri.getCurSession());
				
				Iterator iterator = validAttrForVaraitions.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator
							.next();
					BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(entry.getKey());
					repo1VariantAttrMap.put(fa.getName(), fa);
					
				}
				if(notFoundVariantAttrFlag){
					errMsg.append(" The following Variant attribute(s) not found in the child repository: " + notFoundVariantAttrBuf.toString());
					return returnMap;
				}
				
				ArrayList<ArrayList<HashMap<String, String>>> repo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
				
				
				BformatAttr repo1VariantAttr = null;
				String repo1VariantVal = "";
				CustomFormatAttrValue cfav = null;
				String variantName = "";
				Iterator variantAttrMapIterator = repo1VariantAttrMap.values().iterator();
				//check if there is some values defined
				boolean hasAtLeastOneValDefinedFlag = false;
				// Stops at the first variant attribute with a non-empty value, so generation is
				// refused only when every variant attribute is empty or missing on the item.
				while(variantAttrMapIterator.hasNext())
				{
					repo1VariantAttr = (BformatAttr)variantAttrMapIterator.next();
					cfav = cri.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString());
					repo1VariantVal = "";
					if(cfav != null){
						repo1VariantVal = cfav.getValue();
					}
					if(repo1VariantVal != null && !repo1VariantVal.equals("")){
						hasAtLeastOneValDefinedFlag = true;
						break;
					}
				}
				
				if(!hasAtLeastOneValDefinedFlag){
					errMsg.append(" All variant attributes have no values defined.");
					return returnMap;
				}
				// Builds the cartesian product of the split values one attribute at a time,
				// pairing each split value with every combination built so far. For example, Color
				// "Red,Blue" followed by Size "S,M,L" gives 2 combinations after the first pass
				// and 2 × 3 = 6 after the second. Each combination is a list of single-entry maps
				// keyed "F_" plus the attribute id. HashMap iteration decides the attribute order,
				// so the order of the combinations is not fixed.
				variantAttrMapIterator = repo1VariantAttrMap.values().iterator();
				while(variantAttrMapIterator.hasNext())
				{
					repo1VariantAttr = (BformatAttr)variantAttrMapIterator.next();
					
					cfav = cri.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString());
					repo1VariantVal = "";
					if(cfav != null){
						repo1VariantVal = cfav.getValue();
					}
					variantName = repo1VariantAttr.getName();
					
					if(repo1VariantVal == null){
						repo1VariantVal = "";
					}
					// Plain values are split on commas; a repeatable attribute is split on its own
					// repeat separator instead.
					String delim = ",";
					if(repo1VariantAttr.getRepeatableInd() != null && repo1VariantAttr.getRepeatableInd() > 0)
					{
						delim = repo1VariantAttr.getRepeatSeparator();
					}
				
					Vector<String> splitVals = StringUtils.parseString(repo1VariantVal, delim, null);
					// An empty value still contributes one empty part, so an attribute without a
					// value multiplies the product by one instead of emptying it.
					if(splitVals.size() <= 0)
					{
						splitVals.add("");
					}
					
					ArrayList<ArrayList<HashMap<String, String>>> tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
					
					for (String repo2VariVal : splitVals) {
						getLogger().fine(" repo2VariVal = " + repo2VariVal +" repo1VariantVal = " + repo1VariantVal + " variantName = " + variantName);
						
						// For the first attribute there is nothing to extend, so each part starts
						// its own combination.
						if(repo2AttrNameToValListList.size() > 0)
						{
							ArrayList<HashMap<String, String>> curAttrList = null;
							for (int k = 0; k < repo2AttrNameToValListList.size(); k++) {
								curAttrList = repo2AttrNameToValListList.get(k);
							
								ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>();
								// Copies the list so the existing combination stays unchanged
								// while the attribute's other parts extend it as well. The
								// single-entry maps inside are shared between copies and are not
								// modified afterwards.
								nameToValList.addAll(curAttrList);
								HashMap<String, String> nameValPairMap = new HashMap<String, String>();
								nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), repo2VariVal);
								nameToValList.add(nameValPairMap);
								tempRepo2AttrNameToValListList.add(nameToValList);
							}
						}else {
							ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> nameValPairMap = new HashMap<String, String>();
							nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), repo2VariVal);
							nameToValList.add(nameValPairMap);
							tempRepo2AttrNameToValListList.add(nameToValList);
						}
					}
					// Replaces the combinations with the extended set; after the last attribute it
					// holds one list per final combination.
					repo2AttrNameToValListList.clear();
					repo2AttrNameToValListList = tempRepo2AttrNameToValListList;
			
				}
		
				// get all the old items for later delete
				HashMap<Long, CustomRepositoryItem> oldItemIdMap = new HashMap<Long, CustomRepositoryItem>();
				
				try{
					// Only rows 1 to 100 of the currently linked children are fetched, so children
					// beyond that range are never candidates for deletion. If the fetch throws,
					// the map stays empty and the delete step does nothing.
					int startRow = 1; 
					int endRow = 100;
					CustomRepositoryItemList oldItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(cri, linkRelationship.getLinkRelationshipId(), null, null,false, null, null, startRow, endRow, cri.getCurSession());
					if(oldItemList != null){
						ArrayList<CustomRepositoryItem> repo2RecordList =oldItemList.getItemsCustomRepostoryItemList();
						if(repo2RecordList != null){
							getLogger().fine("get totalStr = " + repo2RecordList.size());
						
							CustomRepositoryItem cItem = null;
							for (int i = 0; i < repo2RecordList.size(); i++) {
								cItem = repo2RecordList.get(i);
								oldItemIdMap.put(cItem.getItemId(), cItem);
							}
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				if(repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() >0)
				{
					// now we have all combination for the variant attributes
					MasterDetailObject mdo= RepositoryFacade.getInstance().getMasterDetail(masterRepo2Obj.getMasterRepository().getMasterRepositoryId(), cri.getCurSession());
					BaseCatalog repo2BaseCatalog = CatalogFactory.getInstance().getCatalog(masterRepo2Obj.getMasterRepository().getBprofile(), cri.getCurSession());
					Iterator<ArrayList<HashMap<String, String>>> repo2AttrNameToValListListIter = repo2AttrNameToValListList.iterator();
					ArrayList<HashMap<String, String>> variantValueList = null;
					HashMap<String, String> curPairMap = null;
					String curKey = "";
					String curVal = "";
					while (repo2AttrNameToValListListIter.hasNext()) {
						variantValueList = repo2AttrNameToValListListIter.next();
						if(variantValueList != null && variantValueList.size()>0)
						{
							
							// Ends with one entry per variant attribute, for example F_10=Red and
							// F_11=S for one of the six combinations above.
							HashMap<String, String> variantValueMap = new HashMap<String, String>();
							// merge the name/value pairs of this combination into one map
							
							for(int i=0; i <variantValueList.size(); i++){
								curPairMap = variantValueList.get(i);
								curKey = "";
								curVal = "";
								if(curPairMap != null && curPairMap.size() > 0){
									
									Iterator<String> tmpNameValPairIter = curPairMap.keySet().iterator();
									
									while (tmpNameValPairIter.hasNext()) {
										curKey =  tmpNameValPairIter.next();
										curVal = curPairMap.get(curKey);
										variantValueMap.put(curKey, curVal);
									}
								}
							}
							CustomRepositoryItem cItem = null;
							try
							{
								HashMap<String, String> validVariantMap = null;
								// The returned child's id is removed from the delete candidates
								// before validation, so a child that exists for this combination
								// is kept even if its validation then throws.
								cItem = RepositoryDataFacade.getInstance().getItemVariant(cri.getCurSession(), masterRepo2Obj, cri, variantValueMap, linkRelationship, additionalAttrMap, validVariantMap, parentTNLAdditionalOptionCode);
								// keep the current variant item out of the delete list
								oldItemIdMap.remove(cItem.getItemId());
								repo2BaseCatalog.validateItem(cItem, mdo, false, true, false, false, cri.getCurSession());
							}catch(Exception ex){
								ex.printStackTrace();
								// The message is appended and the loop continues with the next
								// combination. A null return from getItemVariant also lands here,
								// through the NullPointerException raised by getItemId, with cItem
								// still null.
								errMsg.append(ex.getMessage());
								// the matching child of this combination is unknown, so nothing may be deleted
								if(cItem == null){
									deleteFlag = false;
								}
							}
						}
					}//end while (repo2AttrNameToValListListIter.hasNext())
				}//end if(repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() >0)
				
				//delete the items not created from the latest iteration of variants update
				if(deleteFlag && oldItemIdMap.size()>0)
				{
					getLogger().fine("delete size = " + oldItemIdMap.size());
					// Whatever remains in the map was linked before but matched none of the
					// combinations. Each one is deleted on its own, and a failed delete is printed
					// and skipped so the rest are still tried.
					Iterator<CustomRepositoryItem> delItemIterator = oldItemIdMap.values().iterator();
					CustomRepositoryItem delItem = null;
					while(delItemIterator.hasNext())
					{
						delItem = delItemIterator.next();
						try{
							RepositoryItemFacade.getInstance().deleteItem(delItem, false, cri.getCurSession());
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}else{
				// Reached when the variants indicator is not 1; no items are read or changed.
				errMsg.append(" Update variants is not enabled. ");
				return returnMap;	
			}
		}catch(Exception ex){
			// Any exception not handled above, including one from the facade lookups, ends
			// processing and leaves its message in errMsg.
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
		}
		return returnMap;
	}
}
