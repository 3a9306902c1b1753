package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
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
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ItemUtil extends BaseUtil  {

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	

	
	// Regenerates the variant items of an item from its master repository's variant settings,
	// linked child records and attribute mappings; old variants that are no longer produced are deleted.
	public void generateCustomVariants(Long itemId, Bsession bs) throws Exception
	{
		
		CustomRepositoryItem item  = rdf_.getItem(new Long(itemId.longValue()), (MasterRepositoryObject)null, bs);
	
		Long repositoryId = new Long ( item.getRepositoryId().longValue());	
	
		
	
		MasterDetailObject masterRepo1DetailObj = rf_.getMasterDetail(repositoryId, bs);
		// A null indicator counts as disabled and ends in the exception at the bottom.
		if(masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd() != null && masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd().longValue() == 1L)
		{
		
			Long linkId = masterRepo1DetailObj.getMasterRepository().getVariantsLinkRelationshipId();
			if(linkId==null)
			{
				throw new InvalidParamException("No link relationship is selected for the Update variants function.");
			}
			
			HashMap<String, String> additionalAttrMap = new HashMap<String,String>();
			ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList =
				RepositoryFacade.getInstance().getVariantsChildAttrMappingList(masterRepo1DetailObj.getMasterRepository().getRepositoryId(), bs);
			if(variantsChildAttrMappingList!=null && variantsChildAttrMappingList.size()>0)
			{
				Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
				BvariantsChildAttrMapping variantsChildAttrMapping = null;
				while(iterator.hasNext())
				{
					variantsChildAttrMapping = (BvariantsChildAttrMapping)iterator.next();
					if(variantsChildAttrMapping.getBformatAttr()!=null)
					{
						// Keys take the form "F_" plus the format attribute ID, the same form used
						// for item map lookups and variant value keys. A later mapping for the
						// same attribute replaces an earlier one.
						additionalAttrMap.put("F_" + variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(),
								variantsChildAttrMapping.getMappingFormula() );
					}
				}
			}		
			
			

			BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkId, bs);
			if(linkRelationship==null)
			{
				throw new InvalidParamException("Invliad variant linkRelationship id: " + linkId);
			}
			MasterRepositoryObject masterRepo2Obj =null;
			
			// If the item's repository is the parent side of the link, the variants go to the
			// link's first child repository. Otherwise they go to the link's parent repository.
			if(linkRelationship.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue()) //current repo is parent repository
			{
			
				List<BlinkChildRepository> linkChildRepositoryList = 
					RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, bs);
				if(linkChildRepositoryList==null || linkChildRepositoryList.size()<=0)
				{
					throw new InvalidParamException("No child repository found for linkRelationship with id: " + linkId);
				}
				BlinkChildRepository linkChildRepository = (BlinkChildRepository)linkChildRepositoryList.iterator().next();
				masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkChildRepository.getBmasterRepository().getRepositoryId(), bs);
			}
			else  //current repo is child repository
			{
				masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkRelationship.getBmasterRepository().getRepositoryId(), bs);
			}
			StringBuffer notFoundVariantAttrBug = new StringBuffer();
			boolean notFoundVariantAttrFlag = false;
			
			
			BformatAttr parentTNL = null;
			String parentTNLFname = "";
			CustomFormatAttrValue parentTNLCfav = null;
			
			// Any failure while reading the parent attribute resets all three values. Variant
			// mapping then proceeds with a null parent value instead of failing.
			try{
				parentTNL = FmtAttrManager.getInstance().getFormatAttrObjForSpecialFunction( 
						2L, masterRepo1DetailObj.getMasterRepository().getBprofile().getProfileId() );
				if(parentTNL!=null)
				{
					parentTNLFname = "F_" + parentTNL.getFormatAttrId().intValue();
					parentTNLCfav = (CustomFormatAttrValue)item.getItemMap().get(parentTNLFname);			
				}
			}catch(Exception e){parentTNL = null; parentTNLFname = ""; parentTNLCfav = null;}
			
			
			
			HashMap<String, BformatAttr> repo1VariantAttrMap = new HashMap<String, BformatAttr>();
			
			HashMap<String, String> validAttrForVaraitions = RepositoryItemFacade.getInstance().getItemVariantFmtAttrMappingList(masterRepo1DetailObj, item.getItemId(), parentTNLCfav, bs);
			
			for (Iterator it = ((HashMap) validAttrForVaraitions).entrySet().iterator(); it.hasNext();) {
			    Map.Entry<String, String> entry = (Map.Entry) it.next();
			    
			    BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(entry.getKey());

			    // Keyed by attribute name, so two format attributes with the same name collapse
			    // into one entry.
			    repo1VariantAttrMap.put(fa.getName(), fa);
			}
		
			
			
			
			
			if(notFoundVariantAttrFlag)
			{
				throw new InvalidParamException(" The following Variant attribute(s) not found in the child repository: " + notFoundVariantAttrBug.toString());
			}
			ArrayList<ArrayList<HashMap<String,String>>> repo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String,String>>>(); 
			BformatAttr repo1VariantAttr = null;
			String repo1VariantVal = "";
			CustomFormatAttrValue cfav = null;
			String variantName = "";
			
			Iterator<BformatAttr> variantAttrMapIterator =
				repo1VariantAttrMap.values().iterator();
			
			boolean hasAtLeastOneValDefinedFlag = false;
			// At least one variant attribute must have a non-empty value on the item, or no
			// variants are generated. The loop stops at the first one found.
			while(variantAttrMapIterator.hasNext())
			{
				repo1VariantAttr = (BformatAttr)variantAttrMapIterator.next();
				cfav = (CustomFormatAttrValue)item.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString());
				repo1VariantVal = "";
				if(cfav!=null)
				{
					repo1VariantVal = cfav.getValue();
				}
				if(repo1VariantVal !=null && !(repo1VariantVal.equals("")))
				{
					hasAtLeastOneValDefinedFlag = true;
					break;
				}
			}
			
			if(!hasAtLeastOneValDefinedFlag)
			{
				throw new InvalidParamException(" All variant attributes have no values defined.");
			}
			
			
			// Builds the cartesian product of the split values across all variant attributes, one
			// attribute per pass. For example, Color "Red,Blue" and Size "S,M,L" give 2 × 3 = 6
			// combinations, each a list of single-pair maps.
			variantAttrMapIterator =
				repo1VariantAttrMap.values().iterator();						
			
			while(variantAttrMapIterator.hasNext())
			{
				repo1VariantAttr = (BformatAttr)variantAttrMapIterator.next();
				cfav = (CustomFormatAttrValue)item.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString());
				repo1VariantVal = "";
				if(cfav!=null)
				{
					repo1VariantVal = cfav.getValue();
				}
				
				variantName = repo1VariantAttr.getName();
				
				if(repo1VariantVal == null)
				{
					repo1VariantVal = "";
				}
				
				String delim = ",";
				// Repeatable attributes are split on their own repeat separator. All others are
				// split on commas.
				if(repo1VariantAttr.getRepeatableInd()!=null && repo1VariantAttr.getRepeatableInd()>0)
				{
					delim = repo1VariantAttr.getRepeatSeparator();
				}
				Vector<String> splitVals = StringUtils.parseString(repo1VariantVal, delim, null);
				// An attribute with no value still contributes one empty value; otherwise the
				// product below would be empty and every combination built so far would be lost.
				if(splitVals.size()<=0)
				{
					splitVals.add("");
				}
				ArrayList<ArrayList<HashMap<String, String>>>  tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String,String>>>();
				for (String repo2VariVal:splitVals) {						
				
					getLogger().fine(" repo2VariVal = " + repo2VariVal + " repo1VariantVal = " + repo1VariantVal + " variantName = " + variantName);

					
					if(repo2AttrNameToValListList.size()>0)
					{
						ArrayList<HashMap<String,String>> curAttrList = null;
						for(int k=0; k < repo2AttrNameToValListList.size(); k++)
						{
							curAttrList = repo2AttrNameToValListList.get(k);
							ArrayList<HashMap<String,String>> nameToValList = new ArrayList<HashMap<String,String>>();  // one item
							// Copies the earlier pairs into a new list so that each combination
							// extended with a different value stays separate.
							nameToValList.addAll(curAttrList);
							HashMap<String,String> nameValPairMap = new HashMap<String,String>();								
							nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), 
									repo2VariVal);
							nameToValList.add(nameValPairMap);			
							tempRepo2AttrNameToValListList.add(nameToValList);
						}
					}
					else
					{
						ArrayList<HashMap<String,String>> nameToValList = new ArrayList<HashMap<String,String>>();  // one item
						HashMap<String,String> nameValPairMap = new HashMap<String,String>();								
						nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), 
								repo2VariVal);
						nameToValList.add(nameValPairMap);			
						tempRepo2AttrNameToValListList.add(nameToValList);
					}
				}
				
				// Replaces the working list with this pass's product. The new list is a separate
				// object, so clearing the old one does not touch it.
				repo2AttrNameToValListList.clear();
				repo2AttrNameToValListList = tempRepo2AttrNameToValListList;
				
				
			}
			
			
			
			
			
			HashMap<Long, CustomRepositoryItem> oldItemIdMap = new HashMap<Long, CustomRepositoryItem>();
	
	    //get old variant items to delete them later
			int start1 = 1;
			int rows1 = 100;
			CustomRepositoryItemList oldItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(item, linkRelationship.getLinkRelationshipId(), null, null, false, null, null, start1, rows1, bs);
			if(oldItemList!=null)
			{
				List<CustomRepositoryItem> repo2RecordList = oldItemList.getItemsCustomRepostoryItemList();
				if(repo2RecordList!=null)
				{
								
					getLogger().fine("get totalStr = " + repo2RecordList.size());		
		
					CustomRepositoryItem cItem = null;
					for(int i = 0; i < repo2RecordList.size(); i++)
					{
						cItem = (CustomRepositoryItem)repo2RecordList.get(i);
						oldItemIdMap.put(cItem.getItemId(), cItem);
					}
				}
			}		
			
			
			

			if(repo2AttrNameToValListList!=null && repo2AttrNameToValListList.size()>0)
			{
				MasterDetailObject mdo =
					RepositoryFacade.getInstance().getMasterDetail(masterRepo2Obj.getMasterRepository().getMasterRepositoryId(), bs);
				BaseCatalog repo2BaseCatalog = CatalogFactory.getInstance().getCatalog(masterRepo2Obj.getMasterRepository().getBprofile(),bs);
				Iterator<ArrayList<HashMap<String,String>>> repo2AttrNameToValListListIter 
										= repo2AttrNameToValListList.iterator();
				ArrayList<HashMap<String,String>> variantValueList = null;
				CustomRepositoryItem cItem = null;
				HashMap<String,String> curPairMap = null;
				String curKey = "";
				String curVal = "";
				while(repo2AttrNameToValListListIter.hasNext())
				{
					variantValueList = repo2AttrNameToValListListIter.next();
					if(variantValueList!=null && variantValueList.size()>0)
					{
						// Merges the single-pair maps of one combination into one
						// attribute-to-value map. Each key appears once per combination, so no
						// value is overwritten.
						HashMap<String,String> variantValueMap = new HashMap<String,String>();
						for(int i = 0; i < variantValueList.size(); i++)
						{
							curPairMap = variantValueList.get(i);
							curKey = "";
							curVal = "";
							if(curPairMap!=null && curPairMap.size()>0)
							{
								Iterator<String> tmpNameValPairIter = curPairMap.keySet().iterator();
								while(tmpNameValPairIter.hasNext())
								{
									curKey = (String)tmpNameValPairIter.next();
									curVal = (String)curPairMap.get(curKey);
									variantValueMap.put(curKey, curVal);
								}
							}
						}
						cItem = RepositoryDataFacade.getInstance().getItemVariant(bs, masterRepo2Obj, item, variantValueMap, linkRelationship, additionalAttrMap);
						// Any item returned for a combination is kept. Whatever stays in the map
						// after all combinations are processed is deleted below.
						oldItemIdMap.remove(cItem.getItemId());
						repo2BaseCatalog.validateItem(cItem, mdo, false, true, false, false, bs);
					}
				}			
			}
			if(oldItemIdMap.size()>0)
			{
				getLogger().fine("delete size = " + oldItemIdMap.size());
				Iterator<CustomRepositoryItem> delItemIterator = oldItemIdMap.values().iterator();
				CustomRepositoryItem delItem = null;
				while(delItemIterator.hasNext())
				{
					delItem = (CustomRepositoryItem)delItemIterator.next();
					// A failed delete is only printed. It does not stop the remaining deletions
					// and is not rethrown.
					try{
							RepositoryItemFacade.getInstance().deleteItem(delItem, false, bs);
					}
					catch(Exception ex0)
					{
						ex0.printStackTrace();
					}
				}		
			}
		}
		else{
			throw new InvalidParamException("Update variants is not enabled.");
		}	
	}
	
	
	

}
