package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ItemUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	
	/**
	 * Builds one RepositoryItemDiff per attribute of item itemId in repoId, compared with its
	 * counterpart in corresRepoId, adds the extended attributes, then sorts by sortBy. Any
	 * exception is logged and the rows built so far are still sorted and returned, so a failure
	 * gives a partial or empty list, never null.
	 */
	private ArrayList<RepositoryItemDiff> showProdStagDiff(Long repoId, Long corresRepoId, Long itemId, String sortBy, Bsession bs) {
		
		CustomRepositoryItem i1, i2;
		Long i2ItemId;
		BmasterRepository r1;
		MasterDetailObject r2;
		HashMap<String, CustomFormatAttrValue> i1m, i2m;
		String key, v1, v2, taxNodeValue, extendedRepAttrNameFname, extendedRepAttrValueFname;
		BformatAttr fa;
		HashMap<Long, BformatAttr> faMap;
		ArrayList<RepositoryItemDiff> retValue = new ArrayList<RepositoryItemDiff>();
		CustomFormatAttrValue fv1, fv2, cfav = null;
		RepositoryItemDiff diff;
		Boolean isR2Prod;
		String attrNameToUse;
		BformatAttr[] pkArray;
		BformatAttr attrNameFormatAttr, attrValueFormatAttr;
		String attrTab, attrGroup, ext;
		HashMap<Long, String> pkMap ;
		int tabSeq, groupseq, i, attrseq;
		Iterator<Map.Entry<String, String>> iter;
		HashMap<BformatAttr, String> mainCtrlFmtAttrMap = new HashMap<BformatAttr, String>();
		HashMap<Long, RepositoryItemDiff> dynFmtAttrDiffMap = new HashMap<Long, RepositoryItemDiff>();
		
		Iterator<BformatAttr> iter2;
		BlinkRelationship extLink1, extLink2;
		BmasterRepository extRepo;
		MasterRepositoryObject extRepoObj;
		HashMap<String, String> extHash1, extHash2;
		try {
			r1 = rf_.getMasterRepositoryLite(repoId,bs);
			r2 = rf_.getMasterDetail(corresRepoId,bs);
			faMap = r2.getFormatAttrMap();
			isR2Prod = new Boolean(true);
			// An indicator of 1 looks the counterpart up as a production item, and 2 uses the
			// item's staging id. A null or any other value leaves isR2Prod null, so the
			// counterpart is found only by primary keys.
			if(r1.getStagingProductionInd()!=null && r1.getStagingProductionInd().longValue() == 1L){
				isR2Prod = new Boolean(true);
			} else if (r1.getStagingProductionInd()!=null && r1.getStagingProductionInd().longValue() == 2L){
				isR2Prod = new Boolean(false);
			} else {
				isR2Prod = null;
			}
						
			i1 = rdf_.getItem(new Long(itemId), new Long(repoId), bs);
			
			i1m = i1.getItemMap();
			i2 = null;
			i2ItemId = null;
			i = 0;
			if(i1!=null){
				if(isR2Prod == null){
					i2ItemId = null;
				} else if (isR2Prod){ 
					i2ItemId = rdf_.getProductionItem(i1.getItemId(),bs);
				} else if (!isR2Prod){
					i2ItemId = i1.getStagingItemId();
				}
				
				// Primary key values are keyed 1, 2, 3... in the order of r2.getPrimaryKeyList(),
				// but are read from i1 by "F_<formatAttrId>". For example, keys 101 and 205 give
				// {1: value of F_101, 2: value of F_205}. Every key attribute of r2 must therefore
				// be present in i1's map.
				if(i2ItemId == null){
					//if we could not get the item id for the other repo, then use primary keys
					pkArray = r2.getPrimaryKeyList();
					pkMap = new HashMap<Long,String>();
					for(BformatAttr fa1 : pkArray){
						i++;
						cfav = i1m.get("F_"+fa1.getFormatAttrId());
						pkMap.put(new Long(i), cfav.getValue());
					}
					i2 = rdf_.getItem(pkMap,r2,bs);
				}else {
					i2 = rdf_.getItem(i2ItemId,r2,bs);
				
				}
			}
			
			if(i2!=null){
				//existing item being compared with existing item
				i2m = i2.getItemMap();
				for(Map.Entry<String, CustomFormatAttrValue> favPair : i1m.entrySet()){
					key = favPair.getKey();
					fv1 = favPair.getValue();
					fv2 = i2m.get(key);
					// Entries whose format attribute id is not in r2's format attributes are
					// skipped, so attributes that exist only in repoId produce no row.
					fa = faMap.get(EPIMUtility.getFormatAttrIdFromFName(key));
					v1 = fv1.getValue();
					v2 = fv2.getValue();
					// i is set to 1 for each attribute, so every row from this loop is created
					// with 1. The extended rows below continue counting from what is left in i.
					i=1;
					if(fa!=null){
						attrTab = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null ? 
								fa.getBattrGroup().getBattrTab().getName() : "";
						attrGroup = fa.getBattrGroup()!=null ? fa.getBattrGroup().getName() : "";
						// A missing tab or group sequence defaults to 99, and a missing attribute
						// sequence to 99999, placing such rows after numbered ones in the default
						// sort.
						tabSeq = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null && 
								fa.getBattrGroup().getBattrTab().getSequenceNum() != null? 
								fa.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
						groupseq = fa.getBattrGroup()!=null && fa.getBattrGroup().getSequenceNum() != null? 
								fa.getBattrGroup().getSequenceNum().intValue() : 99;
						attrNameToUse = fa.getName();
						// Multi-language attributes have one map entry per language, and the
						// language suffix keeps their rows apart. The suffix is skipped when it is
						// null or the literal text "null".
						if(fa.getMultiLangSupportInd()!=null && fa.getMultiLangSupportInd().intValue() == 1){
							ext = EPIMUtility.getLanguageNameFromFName(key);
							if(ext != null && !ext.equalsIgnoreCase("null")){
								attrNameToUse += " "+ext;
							}
						}
						diff = new RepositoryItemDiff(attrTab, attrGroup, attrNameToUse, v1,v2,i++, fa.getDataType(),tabSeq, groupseq);
						diff.setSequenceNum((fa.getSequenceNum()==null)?99999:fa.getSequenceNum().intValue());
						// StaticInd 0 marks a dynamic attribute. It starts at orphan state 1 and
						// is kept by format attribute id for the orphan pass below. An attribute
						// with a dynamic association is a control attribute instead, and its i1
						// value is recorded. A later entry with the same id, such as another
						// language, replaces the earlier one in dynFmtAttrDiffMap.
						if(fa.getStaticInd() != null && fa.getStaticInd().intValue() == 0){
							diff.setStaticAttr(false);
							diff.setOrphanAttr(1);
							dynFmtAttrDiffMap.put(fa.getFormatAttrId(), diff);
						}else if(fa.getBdynAssoc()!=null && fa.getBdynAssoc().getDynAssocId()!= null){
							//main control attribute
							mainCtrlFmtAttrMap.put(fa, v1);
						}
						retValue.add(diff);
					}
				}
			} else {
				//no corresponding item in the other repository: compare against empty values
				for(Map.Entry<String, CustomFormatAttrValue> favPair : i1m.entrySet()){
					key = favPair.getKey();
					fv1 = favPair.getValue();
					
					// This parse accepts only keys of the form F_<digits>. Any other key throws,
					// which the outer catch logs, ending the comparison with the rows built so
					// far.
					fa = faMap.get(new Long(key.replace("F_", "")));
					
					v1 = fv1.getValue();
					// With no counterpart, each value is compared with "", so every non-empty i1
					// value shows as a difference.
					v2 = "";
					i=1;
					if(fa!=null){
						attrTab = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null ? 
								fa.getBattrGroup().getBattrTab().getName() : "";
						attrGroup = fa.getBattrGroup()!=null ? fa.getBattrGroup().getName() : "";
						tabSeq = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null && 
								fa.getBattrGroup().getBattrTab().getSequenceNum() != null? 
								fa.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
						groupseq = fa.getBattrGroup()!=null && fa.getBattrGroup().getSequenceNum() != null? 
								fa.getBattrGroup().getSequenceNum().intValue() : 99;
						diff = new RepositoryItemDiff(attrTab, attrGroup, fa.getName(), v1,v2,i++, fa.getDataType(),tabSeq, groupseq);
						diff.setSequenceNum((fa.getSequenceNum()==null)?99999:fa.getSequenceNum().intValue());
						//if the attribute is not static, set the static attr to false and orphan attribute attr to 1
						if(fa.getStaticInd() != null && fa.getStaticInd().intValue() == 0){
							diff.setStaticAttr(false);
							diff.setOrphanAttr(1);
							dynFmtAttrDiffMap.put(fa.getFormatAttrId(), diff);
						}else if(fa.getBdynAssoc()!=null && fa.getBdynAssoc().getDynAssocId()!= null){
							//main control attribute
							mainCtrlFmtAttrMap.put(fa, v1);
						}
						retValue.add(diff);
					}
				}
			}
			
			// make sure if there are any orphan attribute, then tag these minus dynamic common attributes
			// find dynamic common attributes
			
			if(mainCtrlFmtAttrMap != null && mainCtrlFmtAttrMap.size()!=0){
				HashSet<Long> dynFmtAttrIdSet = new HashSet<Long>();
				iter2 = mainCtrlFmtAttrMap.keySet().iterator();
				while (iter2.hasNext()) {
					BformatAttr bAttr = iter2.next();
					String controlAttrValue1 = mainCtrlFmtAttrMap.get(bAttr);
					getDynFmtAttrIdSetForCtrlAttrValue(bAttr, controlAttrValue1, dynFmtAttrIdSet, bs);
				}
				Iterator<Long> formatAttrIdIter = dynFmtAttrDiffMap.keySet().iterator();
				while (formatAttrIdIter.hasNext()) {
					Long formatAttrId = formatAttrIdIter.next();
					if (!dynFmtAttrIdSet.contains(formatAttrId)) {
						diff = dynFmtAttrDiffMap.get(formatAttrId);
						if((diff.getOldValue() != null && !diff.getOldValue().equals("")  ) ||
								(diff.getNewValue() != null && !diff.getNewValue().equals("") )) {
							diff.setOrphanAttr(2);
						} else {
							diff.setOrphanAttr(3);
						}
					}
				}
			}
			
			//extended attributes
			extLink1 = rlf_.getExtendedLinkRelationship(r1.getRepositoryId(), true, bs);
			extRepo = rlf_.getChildLinkRep(extLink1, bs);
			if(extRepo!= null){
				//we have a extended repo
				MasterDetailObject repo1 = rf_.getMasterDetail(r1.getRepositoryId(),bs);
				
				taxNodeValue = null;
				//get the taxonomy node value
				try {
					taxNodeValue = rdf_.getTaxonomyNodeValueFromItemData(i1, repo1); 
				}catch (Exception ex){
					getLogger().severe(ex);
				}
				
				HashMap<String, HashMap<String, String>> extNameSet = new HashMap<String, HashMap<String,String>>();
				if(taxNodeValue != null && taxNodeValue.length() != 0) {
					HashMap<String, HashMap<String, String>> extNameList = rdf_.getExtendedAttrNameGroupList(repo1, extLink1, taxNodeValue, bs);
					if (extNameList != null) extNameSet.putAll(extNameList);
				}
				extRepoObj = rf_.getMasterRepository(extRepo.getRepositoryId(), bs);
				
				attrNameFormatAttr = rdf_.findSpecialFunctionFmtAttr(extRepoObj,13L);
				// Both field names come from r1's extended repository and are also used to read
				// the counterpart's extended data.
				extendedRepAttrNameFname = "F_"+attrNameFormatAttr.getFormatAttrId();
				
				attrValueFormatAttr = rdf_.findSpecialFunctionFmtAttr(extRepoObj, 14L);
				extendedRepAttrValueFname =  "F_"+attrValueFormatAttr.getFormatAttrId();
				
				extHash1 = getExtendedAttrHash(i1, extLink1, extendedRepAttrNameFname, extendedRepAttrValueFname, bs);
				
				extLink2=  rlf_.getExtendedLinkRelationship(r2.getMasterRepository().getRepositoryId(), true, null);
				
				extHash2 = getExtendedAttrHash(i2, extLink2, extendedRepAttrNameFname, extendedRepAttrValueFname, bs);
				
				//add extended attributes...
				attrTab = "Extended Attributes";
				attrGroup = "Extended Attributes";
				tabSeq = 9999;
				groupseq = 9999;
				attrseq = 9999;
				iter = extHash1.entrySet().iterator();
				
				while (iter.hasNext()) {
					Map.Entry<String, String> favPair = iter.next();
					key = favPair.getKey();
					v1 = favPair.getValue();
					v2 = extHash2.get(key);
					diff = new RepositoryItemDiff(attrTab, attrGroup,key, v1,v2, i++, "VARCHAR", tabSeq, groupseq);
					diff.setSequenceNum(attrseq);
					diff.setStaticAttr(false);
					diff.setOrphanAttr(1);
					// Known names take "group", "groupSort" and "attributeSort" from extNameSet. A
					// missing or non-numeric sort falls back to 9999: "12" gives 12, "abc" gives
					// 9999. Unknown names get orphan state 2, group "Orphan" and group sequence
					// 99999.
					if (!extNameSet.containsKey(key)) {
						diff.setOrphanAttr(2);
						diff.setGroup("Orphan");
						diff.setGroupSequenceNum(99999);
						
					} else {
						HashMap<String, String> extAttDetails = extNameSet.get(key);
						String groupName = extAttDetails.get("group");
						if (groupName == null) {
							groupName = "";
						}
						String groupSort = extAttDetails.get("groupSort");
						if (groupSort == null) {
							groupSort = "9999";
						}
		
						int groupSortInt2;
						try {
							groupSortInt2 = Integer.parseInt(groupSort);
						} catch (Exception e) {
							groupSortInt2 = 9999;
						}
		
						String attributeSort = extAttDetails.get("attributeSort");
						if (attributeSort == null) {
							attributeSort = "9999";
						}
		
						int attributeSortInt1;
						try {
							attributeSortInt1 = Integer.parseInt(attributeSort);
						} catch (Exception e) {
							attributeSortInt1 = 9999;
						}
		
						diff.setGroup(groupName);
						diff.setGroupSequenceNum(groupSortInt2);
						diff.setSequenceNum(attributeSortInt1);
					}
					
					retValue.add(diff);
				}
				
				// This second pass adds only names found solely in the counterpart, so v1 is
				// always null here.
				iter = extHash2.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> favPair2 = iter.next();
					key = favPair2.getKey();
					v2 = favPair2.getValue();
					if(extHash1.containsKey(key)) {
						//don't want to do this again, so bypass this... already done above
						continue;
					}
					v1 = extHash1.get(key);
					diff = new RepositoryItemDiff(attrTab, attrGroup,key, v1,v2, i++, "VARCHAR", tabSeq, groupseq);
					diff.setSequenceNum(attrseq);
					diff.setStaticAttr(false);
					diff.setOrphanAttr(1);
					if (!extNameSet.containsKey(key)) {
						diff.setOrphanAttr(2);
						diff.setGroup("Orphan");
						diff.setGroupSequenceNum(99999);
						
					} else {
						HashMap<String, String> extAttDetails = extNameSet.get(key);
						String groupName = extAttDetails.get("group");
						if (groupName == null) {
							groupName = "";
						}
						String groupSort = extAttDetails.get("groupSort");
						if (groupSort == null) {
							groupSort = "9999";
						}
		
						int groupSortInt2;
						try {
							groupSortInt2 = Integer.parseInt(groupSort);
						} catch (Exception e) {
							groupSortInt2 = 9999;
						}
		
						String attributeSort = extAttDetails.get("attributeSort");
						if (attributeSort == null) {
							attributeSort = "9999";
						}
		
						int attributeSortInt2;
						try {
							attributeSortInt2 = Integer.parseInt(attributeSort);
						} catch (Exception e) {
							attributeSortInt2 = 9999;
						}
		
						diff.setGroup(groupName);
						diff.setGroupSequenceNum(groupSortInt2);
						diff.setSequenceNum(attributeSortInt2);
					}
					
					retValue.add(diff);
				}
			}
			
		} catch (Exception ex) {
			getLogger().severe(ex);
		}
		
		if(retValue != null){
			if(sortBy == null){
				sortBy = "";
			}
			// sortBy is matched case-insensitively. "name" sorts by name, and "group" sorts by
			// tab, group, then name. Anything else, including null, sorts by tab, group and
			// attribute sequence, then name. Null names compare as "".
			if(sortBy.equalsIgnoreCase("name")){
				Collections.sort(retValue,new Comparator<RepositoryItemDiff>() {
	
				          @Override
				          public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
				             
				        	  String name1 = o1.getName()==null? "" : o1.getName();
				        	  String name2 = o2.getName()==null? "" : o2.getName();
				          
				        	  return name1.compareTo(name2);
				          }
				      });
			}else if (sortBy.equalsIgnoreCase("group")){
				Collections.sort(retValue,new Comparator<RepositoryItemDiff>() {
					
			          @Override
			          public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
			             
			        	  String tab1 = o1.getTab()==null? "" : o1.getTab();
			        	  String tab2 = o2.getTab()==null? "" : o2.getTab();
			        	  int i = tab1.compareTo(tab2);
			        	  if(i!=0){
			        		  return i;
			        	  }
			        	  String group1 = o1.getGroup() ==null? "" : o1.getGroup();
			        	  String group2 = o2.getGroup() ==null? "" : o2.getGroup();
			        	  i = group1.compareTo(group2);
			        	  if(i!=0){
			        		  return i;
			        	  }
			        	  String name1 = o1.getName()==null? "" : o1.getName();
			        	  String name2 = o2.getName()==null? "" : o2.getName();
			        	  
			        	  return name1.compareTo(name2);
			      
			        	  
			          }
			      });
			}else{
				Collections.sort(retValue,new Comparator<RepositoryItemDiff>() {
	
				          @Override
				          public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
				             
				        	  if(o1.getTabSequenceNum() < o2.getTabSequenceNum()){
				        		  return -1;
				        	  }else if(o1.getTabSequenceNum() == o2.getTabSequenceNum()){
				        		  
				        		  if(o1.getGroupSequenceNum() < o2.getGroupSequenceNum()){
						        		  return -1;
						          }else if(o1.getGroupSequenceNum() == o2.getGroupSequenceNum()){
						        	  
						        		  if(o1.getSequenceNum() < o2.getSequenceNum()){
								        		  return -1;
								          }else if(o1.getSequenceNum() == o2.getSequenceNum()){
								        	  String name1 = o1.getName()==null? "" : o1.getName();
						        	  		  String name2 = o2.getName()==null? "" : o2.getName();
						        	  		  return name1.compareTo(name2);
								          }else {
								        	  	return 1;
								          }
						          }else{
						        	  return 1;
						          }
				        	  }
				        	  return 1;
				        	  
				          }
				      });
			}
		}
		
		return retValue;
	}
	
	/**
	 * Adds to keepDynCommonAttrSet the format attribute ids of every dynamic association mapping
	 * for the control value. When the association's InheritInd is 1, it also adds those for each
	 * parent code of that value in the control attribute's code set. The set is only added to, so
	 * results accumulate across control attributes. Exceptions reach the caller.
	 */
	private void getDynFmtAttrIdSetForCtrlAttrValue(BformatAttr ctrlAttr, String ctrlAttrValue, HashSet<Long> keepDynCommonAttrSet, Bsession bs) throws Exception {
		Long dynAssocId;
		String codeSetDetailCode;
		BcodeSetDetail parentDetail;
    	BdynAssocAttrMap dynAssocAttrMapObj= null;
		HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAssocAttrMapToCodeSetSubSetMap;
		Iterator<BdynAssocAttrMap> iterator;
		
		dynAssocId = ctrlAttr.getBdynAssoc().getDynAssocId();
        codeSetDetailCode = ctrlAttrValue;
        //account for when this code set detail is supposed to inherit values.
        
        //find the parent in the appropriate tree into which to check
        if(ctrlAttr.getBdynAssoc().getInheritInd()!=null && ctrlAttr.getBdynAssoc().getInheritInd().longValue()==1){
        	parentDetail = null;
        	ArrayList<BcodeSetDetail> codeSetDetailParentList = pf_.getCodeSetDetailParentListForValidation(ctrlAttr.getBcodeSet().getCodeSetId(), codeSetDetailCode,bs,null);
            if(codeSetDetailParentList!=null && codeSetDetailParentList.size()>0){
            	for(int p=0;p<codeSetDetailParentList.size();p++){
            		parentDetail = codeSetDetailParentList.get(p);
            		dynAssocAttrMapToCodeSetSubSetMap = pf_.getDynCodeSetSubset(dynAssocId, parentDetail.getCode(),bs,null);
            		if(dynAssocAttrMapToCodeSetSubSetMap!=null && dynAssocAttrMapToCodeSetSubSetMap.size()>0){
            			iterator = dynAssocAttrMapToCodeSetSubSetMap.keySet().iterator();
		                while(iterator.hasNext()){
		                	dynAssocAttrMapObj = iterator.next();
		                	keepDynCommonAttrSet.add(dynAssocAttrMapObj.getBformatAttr().getFormatAttrId());
		                }
            		}
            	}
            }
        }
        
        // The value's own subset is always checked, with or without inheritance.
        dynAssocAttrMapToCodeSetSubSetMap = pf_.getDynCodeSetSubset(dynAssocId, codeSetDetailCode, bs, null);
        if(dynAssocAttrMapToCodeSetSubSetMap!=null && dynAssocAttrMapToCodeSetSubSetMap.size()>0){
            //There are different dynamic common attrs.
            //Loop through them and keep dynamic attributes
            iterator = dynAssocAttrMapToCodeSetSubSetMap.keySet().iterator();
            
            while(iterator.hasNext()){
                dynAssocAttrMapObj = iterator.next();
                keepDynCommonAttrSet.add(dynAssocAttrMapObj.getBformatAttr().getFormatAttrId());
            }
            
        }
	
	}

}
