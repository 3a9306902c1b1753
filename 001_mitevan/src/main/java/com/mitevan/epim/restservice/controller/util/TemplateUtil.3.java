package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TemplateUtil extends BaseUtil {

	/**
	 * Orders attributes by name, ignoring case. Null names sort last when ascending. Descending
	 * negates the result, so they sort first.
	 */
	private class FormatAttrNameComparator implements Comparator<BformatAttr>      {  
		 
		private boolean isSortOrderAscending = true;

		public FormatAttrNameComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}

		@Override
		public int compare(BformatAttr obj1, BformatAttr obj2){  
 
			int retValue = 0;  
			try {
				BformatAttr attr1 = obj1;
				BformatAttr attr2 = obj2;
 
				if (attr1.getName() == null) retValue = 1;
				else if (attr2.getName() == null) retValue = -1;
				else retValue = attr1.getName().compareToIgnoreCase(attr2.getName()); 


			}  catch (Exception e) {
			}  
			if (isSortOrderAscending) return retValue;
			else return -retValue; 
		}

	} 
  private class ImportConfigDetailOrderNumComparator implements Comparator<BimportConfigDetail>      {  

	  private boolean isSortOrderAscending = true;

	  public ImportConfigDetailOrderNumComparator(boolean isAscending) {
		  this.isSortOrderAscending = isAscending;
	  }

	  @Override
	  public int compare(BimportConfigDetail obj1, BimportConfigDetail obj2){

		  int retValue = 0;
		  try {
			  BimportConfigDetail icDetail1 = obj1;
			  BimportConfigDetail icDetail2 = obj2;

			  // A null order number sorts last when ascending.
			  if (icDetail1.getImportOrderNum() == null) retValue = 1;
			  else if (icDetail2.getImportOrderNum() == null) retValue = -1;
			  else {
				  // Non-null order numbers return 1 when the first is less than or equal to the
				  // second, otherwise -1. An ascending sort therefore puts higher numbers first:
				  // for 3 and 5 it returns 1, so 5 sorts before 3.
				  retValue = -1;
				  if (icDetail1.getImportOrderNum() <= icDetail2.getImportOrderNum()) retValue = 1;
			  }

		  }  catch (Exception e) {
		  }
		  if (isSortOrderAscending) return retValue;
		  else return -retValue;
	  }
  }


    // Builds the display attribute id lists from a user preference and the repository's attributes.
    private void getOutputInfoFromPref(Long repoId, BuserPreference selUserPrefObj,
    								   Long codeSetId,
    								   List<String> selCodes, 
    								   ArrayList<String> diaplayAttrIdList,
    								   ArrayList<String> displayStaticAttrIdList,
    								   HashMap<String, BformatAttr> repoAttrMap,
									   HashMap<String, 
									   			OrderedHashMap<String, 
									   			BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap,
									   HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, Bsession bs) throws Exception {

    	// Acts as the set of attribute ids already placed. Every step that checks it adds an id to
    	// the display list at most once.
    	HashMap<String, String> diaplayAttrIdMap = new HashMap<String, String>();
    	
    	BuserPrefDisplayAttr displayAttr = null;
    	
    	ArrayList<BuserPrefDisplayAttr> diaplayAttrObjList = new ArrayList<BuserPrefDisplayAttr>();
    	ArrayList<BuserPrefDisplayAttr> displayDynAttrList = new ArrayList<BuserPrefDisplayAttr>();
    	ArrayList<BformatAttr> displayDynAttrList2 = new ArrayList<BformatAttr>();

    	if (selUserPrefObj != null && selUserPrefObj.getBuserPrefDisplayAttrs() != null) {
    		Iterator<BuserPrefDisplayAttr> iterator = selUserPrefObj.getBuserPrefDisplayAttrs().iterator();
    		while (iterator.hasNext()) {
    			
    			displayAttr = iterator.next();
    			// Skips link-relationship entries and attributes without a positive id. A
    			// staticInd other than 1, including null, counts as dynamic.
    			if (displayAttr.getBlinkRelationship() == null && displayAttr.getBformatAttr() != null && 
    				displayAttr.getBformatAttr().getFormatAttrId() != null && displayAttr.getBformatAttr().getFormatAttrId() > 0) {
    	    			if (displayAttr.getBformatAttr().getStaticInd() != null && displayAttr.getBformatAttr().getStaticInd().longValue() == 1) {
    	    				diaplayAttrObjList.add(displayAttr);
    	    			} else {
    	    				displayDynAttrList.add(displayAttr);
    	    				displayDynAttrList2.add(displayAttr.getBformatAttr());    	    				
    	    			}
    	    			diaplayAttrIdMap.put(displayAttr.getBformatAttr().getFormatAttrId().toString(),"1");
    			}
    		}
    		
    		// Only static preference attributes are listed here, in sequence order. Dynamic ones
    		// are held back and appended at the end, name-sorted together with code-derived ones.
    		Collections.sort(diaplayAttrObjList, new PrefDisplayAttrSeqNumComparator(true));
    		for (int i=0; i < diaplayAttrObjList.size(); i++) {
    			displayAttr = diaplayAttrObjList.get(i);
    			diaplayAttrIdList.add(displayAttr.getBformatAttr().getFormatAttrId().toString());
    			displayStaticAttrIdList.add(displayAttr.getBformatAttr().getFormatAttrId().toString());
    		}
  
    	}
    	
    		
    	BformatAttr fmtAttr = null;
    	String faId = null;
    	    	
    	HashMap<String, BformatAttr> staticAttrMap = new HashMap<String, BformatAttr>();
    	HashMap<String, BformatAttr> dynAttrMap = new HashMap<String, BformatAttr>();
    	HashMap<String, BformatAttr> pkAttrMap = new HashMap<String, BformatAttr>();
    		
        boolean needDynAttrsInd = false;
        if ((codeSetId == null || codeSetId.intValue() == 0) && (selCodes != null && selCodes.size() > 0)) {
 	       throw new InvalidParamException("Code set Id required for taxanomyCodeList");
        }
        // Together with the check above, a code set id of 0 is rejected whether or not codes are
        // given. A null id with no codes passes and leaves dynamic lookup off.
        if ((codeSetId != null && codeSetId.intValue() == 0) && (selCodes == null || selCodes.size() == 0)) { 
        	throw new InvalidParamException("taxanomyCodeList is required for Code set Id " + codeSetId);
        }
        // Dynamic attributes are gathered only when both a non-zero code set id and at least one
        // code are present.
        if (codeSetId != null && codeSetId.intValue() != 0 && (selCodes != null && selCodes.size() > 0)) { 
        	needDynAttrsInd = true;
        }
    	
        MasterRepositoryObject masterRepoObj = RepositoryFacade.getInstance().getMasterRepository(repoId, bs);
		List<BrepositoryFmtAttrMapping> curList = masterRepoObj.getRepositoryFmtAttrMappingList();
		BrepositoryFmtAttrMapping repoAttrMaping = null;
		Iterator<BrepositoryFmtAttrMapping> repoAttrMappingIter = curList.iterator();
		BformatAttr dynCtrlAttr = null;
		
    	ArrayList<BformatAttr> allStaticAttrObjList = new ArrayList<BformatAttr>();
	    while (repoAttrMappingIter.hasNext()) {
	    	
	    	repoAttrMaping = repoAttrMappingIter.next();
 
	   		fmtAttr = repoAttrMaping.getBformatAttr();
	   		faId = fmtAttr.getFormatAttrId().toString();
	   		// special function 25 with a dynamic association marks the dynamic control attribute
	   		if (fmtAttr.getBdynAssoc() != null && fmtAttr.getSpecialFunctionInd() != null && fmtAttr.getSpecialFunctionInd().longValue() == 25) {
	   			// If several mappings qualify, the last one in the mapping list wins.
	   			dynCtrlAttr = fmtAttr;
	   		}	   		
	   		repoAttrMap.put(faId, fmtAttr);
	   		
	   		// Primary key attributes are inserted at index 0, ahead of everything listed so far.
	   		// Key attributes A then B in mapping order leave the list starting B, A.
	   		if (fmtAttr.getPkeySeqNum() != null && fmtAttr.getPkeySeqNum() > 0) {
	   			pkAttrMap.put(faId, fmtAttr);
	   			if (diaplayAttrIdMap.get(faId) == null) { 
	   				diaplayAttrIdMap.put(faId, "1");
	   				diaplayAttrIdList.add(0, faId);
	   			}
	   		}
	   		if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 1) {

	   			staticAttrMap.put(faId, fmtAttr);    			
	   			// Without a preference, every static attribute is listed. With one, only the
	   			// preference's static attributes appear.
	   			if (selUserPrefObj == null && diaplayAttrIdMap.get(faId) == null) {
	   				diaplayAttrIdMap.put(faId, "1");
	   				allStaticAttrObjList.add(fmtAttr);
	   			}
	   		} else {
	   			dynAttrMap.put(faId, fmtAttr);
	   		}
  
	    }
	    
		if (selUserPrefObj == null) {
		    Collections.sort(allStaticAttrObjList, new FormatAttrNameComparator(true));
  			for (int i=0; i < allStaticAttrObjList.size(); i++) {
	    			fmtAttr = allStaticAttrObjList.get(i);
	    			diaplayAttrIdList.add(fmtAttr.getFormatAttrId().toString());
	    			displayStaticAttrIdList.add(fmtAttr.getFormatAttrId().toString());
	    		}
		}
		
  
		ArrayList<BformatAttr> dynAttrList = new ArrayList<BformatAttr>();

		if (needDynAttrsInd && dynCtrlAttr != null) {
			if (repoAttrMap.get(dynCtrlAttr.getFormatAttrId().toString()) == null) {
				diaplayAttrIdList.add(dynCtrlAttr.getFormatAttrId().toString());
				repoAttrMap.put(dynCtrlAttr.getFormatAttrId().toString(), dynCtrlAttr);
			}

	    	ArrayList<BformatAttr> curCodeDynAttrList = null;
	  
			// Deduplication runs across all codes through diaplayAttrIdMap. An attribute shared by
			// two codes is recorded only under the first code in taxonomyNodeToDynAttrListMap.
			for (String selCode : selCodes) {

				curCodeDynAttrList = new ArrayList<BformatAttr>();

				
				BdynAssocAttrMap dynAssocAttrMap = null;
	    	    // With inheritInd 1, attributes of each parent code are gathered before the code's
	    	    // own.
	    	    if(dynCtrlAttr.getBdynAssoc().getInheritInd() != null && dynCtrlAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
	       	    
	                	List<BcodeSetDetail> pCodeList = ProfileFacade.getInstance().getCodeSetDetailParentList(new Long(codeSetId.longValue()), selCode, bs);
	    				if (pCodeList != null && pCodeList.size() > 0) {	
	    					Iterator<BcodeSetDetail> iterator = pCodeList.iterator();
	    					BcodeSetDetail pDetail = null;    					
	    					while (iterator.hasNext()) {
	    						pDetail = iterator.next();
	    						List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(), pDetail.getCode(), bs);
	    						if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
	    							Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
	    							while(dynAssocAttrMapIter.hasNext()) {
	    								dynAssocAttrMap = dynAssocAttrMapIter.next();
	    			    	    		if (diaplayAttrIdMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
	    			    	    			diaplayAttrIdMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(),"1"); 
	    			    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
	    			    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
	    			    	    		}
	    		    					
	    		    				}
	    						}
	    					}
	    	    	
	    	        	}
	          }
		
			
				List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(), selCode, bs);
				if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
					Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
					while(dynAssocAttrMapIter.hasNext()) {
						dynAssocAttrMap = dynAssocAttrMapIter.next();
		    	    		if (diaplayAttrIdMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
		    	    			diaplayAttrIdMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(),"1"); 
		    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
		    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
		    	    		}
						
					}
				}

   				// Every code gets an entry, possibly an empty list. A code repeated in selCodes
   				// overwrites its earlier entry with an empty list, because its attributes are
   				// already marked.
   				taxonomyNodeToDynAttrListMap.put(selCode, curCodeDynAttrList);
    				
			}
		}
				
		if (dynAttrList.size() > 0) {
			displayDynAttrList2.addAll(dynAttrList);
		}
    	
		// Dynamic attributes always follow all static and key attributes in the display list. Only
		// the code-derived list is passed to getCtrlDynAttrsCodeSetDetailMap.
		if (displayDynAttrList2.size() > 0) {
		    Collections.sort(displayDynAttrList2, new FormatAttrNameComparator(true));
			getCtrlDynAttrsCodeSetDetailMap(dynCtrlAttr, selCodes, dynAttrList, ctrlDynAttrsCodeSetDetailMap, bs);
  			for (int i=0; i < displayDynAttrList2.size(); i++) {
	    			fmtAttr = displayDynAttrList2.get(i);
	    			diaplayAttrIdList.add(fmtAttr.getFormatAttrId().toString());
	    		}
		}
    	
    }

    // Builds the display attribute id lists from the columns of an import configuration.
    private void getOutputInfoFromImportConfig(Long repositoryId, BimportConfig importCfgObj,
                                               Long codeSetId,
                                               List<String> selCodes,
                                               ArrayList<String> diaplayAttrIdList,
                                               ArrayList<String> displayStaticAttrIdList,
                                               HashMap<String, BformatAttr> repoAttrMap,
                                               HashMap<String, OrderedHashMap<String, 
                                                            BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap,
                                               HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
                                               HashMap<Long, BimportConfigColumn> bImportColumnObj, Bsession bs) throws Exception {
    	
    	BformatAttr dynCtrlAttr = null;
    	
    	ArrayList<BimportConfigDetail> icDetailList = new ArrayList<BimportConfigDetail>();
    	BimportConfigDetail icDetailObj = null;
    	BimportConfigDetail rootRepoIcDetailObj = null;
    	BimportConfigColumn icCol = null;
    	ArrayList<BimportConfigColumn> icColumnList = new ArrayList<BimportConfigColumn>();
		
		BformatAttr dynAttr = checkForDynamicAttributes(repositoryId, bs);
		
    	if (importCfgObj.getBimportConfigDetails() != null) {
    		Iterator<BimportConfigDetail> iterator = importCfgObj.getBimportConfigDetails().iterator();
    		while (iterator.hasNext()) {
    			
    			icDetailObj = iterator.next();
    			// A detail with a positive start repository flag is the root. If several are
    			// flagged, the last one wins.
    			if (icDetailObj.getStartRepositoryInd() != null && icDetailObj.getStartRepositoryInd() > 0) {
    				rootRepoIcDetailObj = icDetailObj;
    			} else {
    				icDetailList.add(icDetailObj);
    			}
    		}
    		
    		Collections.sort(icDetailList, new ImportConfigDetailOrderNumComparator(true));
    		// The root detail goes first, followed by the other details in comparator order.
    		icDetailList.add(0, rootRepoIcDetailObj);
  
    	}   		
 
    	// Output is grouped per detail: each detail's static columns come first, then its dynamic
    	// attributes.
    	for (int i=0; i < icDetailList.size(); i++) { 
    		
			icDetailObj = icDetailList.get(i);
			icColumnList = new ArrayList<BimportConfigColumn>();
			ArrayList<BimportConfigColumn> mappedDynAttrList = new ArrayList<BimportConfigColumn>();
			ArrayList<BformatAttr> dynAttrList = new ArrayList<BformatAttr>();
    		if (icDetailObj.getBimportConfigColumns() != null && icDetailObj.getBimportConfigColumns().size() > 0) {
    	    	Iterator<BimportConfigColumn> icColIterator = icDetailObj.getBimportConfigColumns().iterator();
    	    	while(icColIterator.hasNext()) {
    	    		icCol = icColIterator.next();    	    	    			
    	       		if (icCol.getBformatAttr() != null && icCol.getBformatAttr().getFormatAttrId() != null && 
    	        		icCol.getBformatAttr().getFormatAttrId() > 0) {

    	       			if (icCol.getBformatAttr().getStaticInd() != null && icCol.getBformatAttr().getStaticInd().longValue() == 1) {
    	       				icColumnList.add(icCol);
    	       			} else {
        	       			mappedDynAttrList.add(icCol);
    	       			}
    	    			// Only columns with a source column name are recorded in bImportColumnObj,
    	    			// keyed by column id. Every valid column still registers its attribute in
    	    			// repoAttrMap.
    	    			if (icCol.getSourceColumnName() != null) {
    	    				bImportColumnObj.put(icCol.getImportConfigColumnId(), icCol);
    	    			}
    	       			repoAttrMap.put(icCol.getBformatAttr().getFormatAttrId().toString(), icCol.getBformatAttr());
    	    		 }
    	    	}
    	    	Collections.sort(icColumnList, new importConfigColumnSeqNumAndNameComparator(true));
    	  		for (int j=0; j < icColumnList.size(); j++) {
    	    			icCol = icColumnList.get(j);
    	    			diaplayAttrIdList.add(icCol.getBformatAttr().getFormatAttrId().toString());
    	    			displayStaticAttrIdList.add(icCol.getBformatAttr().getFormatAttrId().toString());
    	    		}
    	  		
    	  		Collections.sort(mappedDynAttrList, new importConfigColumnSeqNumAndNameComparator(true));
        		// The control attribute is looked up per detail only until one is set. After that
        		// it is kept for all later details. The else branch clears it so the next detail
        		// tries again.
        		if (dynAttr != null && dynCtrlAttr == null && selCodes != null && selCodes.size() > 0) {
 
        			BmasterRepository repo = icDetailObj.getBmasterRepository();
        			 
                	dynCtrlAttr = getDynCtrlAttr(repo, bs);
            		if (dynCtrlAttr != null && dynCtrlAttr.getFormatAttrId().longValue() == dynAttr.getFormatAttrId().longValue()) {
            			    			   			
		    			BcodeSet codeSet = dynCtrlAttr.getBcodeSet();
		    			// On a code set mismatch dynCtrlAttr stays set. No later detail looks
		    			// again, and no code-derived attributes are gathered.
		    			if (codeSet.getCodeSetId().longValue() == codeSetId.longValue()) {
	            			// Unlike the preference path, the control attribute is also listed as
	            			// static here.
	            			if (repoAttrMap.get(dynCtrlAttr.getFormatAttrId().toString()) == null) {
	            				diaplayAttrIdList.add(dynCtrlAttr.getFormatAttrId().toString());
	            				displayStaticAttrIdList.add(dynCtrlAttr.getFormatAttrId().toString());
	            				repoAttrMap.put(dynCtrlAttr.getFormatAttrId().toString(), dynCtrlAttr);
	            			}
	            			
	            			ArrayList<BformatAttr> curCodeDynAttrList = new ArrayList<BformatAttr>();
	            			BdynAssocAttrMap dynAssocAttrMap = null;
	        				for (String selCode : selCodes) { 
            	    
		            			curCodeDynAttrList = new ArrayList<BformatAttr>();
		            			dynAssocAttrMap = null;
	
	            	    	    if(dynCtrlAttr.getBdynAssoc().getInheritInd() != null && dynCtrlAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
	            	    	    
	            	                List<BcodeSetDetail> pCodeList = ProfileFacade.getInstance().getCodeSetDetailParentList(new Long(codeSetId.longValue()), selCode, bs);
	            	    				if (pCodeList != null && pCodeList.size() > 0) {	
	            	    					Iterator<BcodeSetDetail> pIterator = pCodeList.iterator();
	            	    					BcodeSetDetail pDetail = null;
	            	    					while (pIterator.hasNext()) {
	            	    						pDetail = pIterator.next();
	            	    						// Uses dynAttr's association. Its id equals the
	            	    						// control attribute's, as checked above.
	            	    						List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynAttr.getBdynAssoc().getDynAssocId(), pDetail.getCode(), bs);
	            	    						if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
	            	    							Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
	            	    							while(dynAssocAttrMapIter.hasNext()) {
	            	    								dynAssocAttrMap = dynAssocAttrMapIter.next();
	            	    			    	    		// Deduplicates against repoAttrMap, so an attribute
	            	    			    	    		// already mapped by a column, or gathered earlier,
	            	    			    	    		// is not added again.
	            	    			    	    		if (repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
	            	    			    	    			repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
	            	    			    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    			    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    			    	    		}
	            	    		    					
	            	    		    				}
	            	    						}
	            	    					}
	            	    	    	
	            	    	        	}
	            	          }
	            	    	    
	            	    	    List<BdynAssocAttrMap> dynAssocAttrMapList =  ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(), selCode, bs);
	            	    	    if (dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0) {
	            	    			Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
	            	    			while(dynAssocAttrMapIter.hasNext()) {
	            	    				dynAssocAttrMap = dynAssocAttrMapIter.next();
	            	    	    		if (repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null) {
	            	    	    			repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
	            	    	    			dynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    	    			curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
	            	    	    		}
	            							
	            	    			}
	            	    		}
	
	               				taxonomyNodeToDynAttrListMap.put(selCode, curCodeDynAttrList);

	        				}
            			}
            		} else {
            			dynCtrlAttr = null; 
            		}
        		}
    	  	}
    		// Column-mapped dynamic attributes merge with code-derived ones. The merged list is
    		// then name-sorted.
    		if (mappedDynAttrList.size() > 0) {
    			for (int j=0; j < mappedDynAttrList.size(); j++) {
    				icCol = mappedDynAttrList.get(j);
    				dynAttrList.add(icCol.getBformatAttr());
    			}
    		}
			if (dynAttrList.size() > 0) {
			    Collections.sort(dynAttrList, new FormatAttrNameComparator(true));
  			    BformatAttr fmtAttr = null;
  			    
  				// Runs once per detail that has dynamic attributes. dynCtrlAttr may be null here
  				// for a detail processed before the control attribute was found.
  				getCtrlDynAttrsCodeSetDetailMap(dynCtrlAttr, selCodes, dynAttrList, ctrlDynAttrsCodeSetDetailMap, bs);
  			    for (int k=0; k < dynAttrList.size(); k++) {
  			    	fmtAttr = dynAttrList.get(k);
  		    			diaplayAttrIdList.add(fmtAttr.getFormatAttrId().toString());
  		    	}
			}
    	  		
    	 }
    }
 
    
   }
