package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Checks a template import configuration before it is saved and collects every problem found in
 * errBuf, not just the first.
 */
public class TemplateUtil extends BaseUtil 
{ 
	
    /**
     * Returns false if any error was appended. Each combination id is processed in the order of
     * getSortedSelRepoCombIdList, and that order is written back as the import order.
     */
    private boolean doValidateTemplateImportConfig(TemplateCustomImportCfgObj templateCustomImportCfgObj, StringBuffer errBuf, Bsession devbsession) 
    {        
    	boolean retFlag = true;
    	// Counts every mapped column across all combinations. This includes columns without a
    	// source column name, since the count is taken before that check.
    	long totalMappedCount = 0l;

        String combId = "";   

        ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
        
        boolean hasKeyMappedFalg = false;
        
        BimportConfigDetail icDetail = null;
        BimportConfigLink icLink = null;
        BimportConfigColumn icColumn = null;
        String linkName = "";
        String targetRepoName = "";
        String targetRepoAttrName = "";
        String uniqStr = "";
        
        BmasterRepository repo = null;
    
        // Keyed by parentRepoId_parentFormatAttrId, for example "12_345". The value is the message
        // reported if that join attribute is never mapped.
        HashMap<String, String> parentRepoIdJoinAttrIdToMsgMap = new HashMap<String, String>(); 
        
    	// Records every target attribute mapped in any selected repository, with keys in the same
    	// form as parentRepoIdJoinAttrIdToMsgMap so the two can be matched.
    	HashMap<String, String> mappedRepoIdAttrIdMap = new HashMap<String, String>(); //key: repoId_formatAttrId
    	
    	// These maps are keyed by repository id, so a repository selected under several
    	// combinations keeps only the last combination written.
    	HashMap<Long, String> mappedRepoIdMap = new HashMap<Long, String>(); //key: repoId, Long
    	HashMap<Long, String> potetialProblemRepoIdToComdIdHashMap = new HashMap<Long, String>(); //key: repoId, Long
    	HashMap<Long, HashMap<String, String>> potetialProblemMappingRepoIdErrHashMap = new HashMap<Long, HashMap<String, String>>(); //key: repoId, Long
    	
        for (int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
            combId = (String)sortedSelRepoCombIdList.get(i);
            
            icDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId); 
            // The import order is the zero-based position in the sorted list.
            icDetail.setImportOrderNum(new Long(i));

            linkName = "";
            // A start repository has no link and is labelled "Root". Every other combination takes
            // its label from the link relationship, or an empty string if it has no link.
            if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0) {
            	linkName = "Root";
            } else {
	            icLink = (BimportConfigLink)templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId); 
	            if (icLink != null) {
	            	linkName = icLink.getBlinkRelationship().getName();
	            	
	            		// If the join conditions cannot be read, the exception is only printed,
	            		// and this link then adds no join-attribute requirement.
	            		try {
	            		
	            		//get the join attr for the relationship
	                    Long parentRepoId = icLink.getBlinkRelationship().getBmasterRepository().getRepositoryId();
	                    List<BlinkJoinCondition> linkJoinConditionList = RepositoryLinkFacade.getInstance().getLinkJoinConditionList
	                                           (icLink.getBlinkRelationship().getLinkRelationshipId(), false, devbsession);
	                    if (linkJoinConditionList != null && linkJoinConditionList.size() > 0) {
	                        //parent join has to be mapped
	                        BlinkJoinCondition  linkJoinCond = null;
	                        Iterator<BlinkJoinCondition> linkJoinConditionIter = linkJoinConditionList.iterator();
	                        BformatAttr pFmtAttr = null;
	                        while (linkJoinConditionIter.hasNext()) {
	                        	linkJoinCond = linkJoinConditionIter.next();
	                            pFmtAttr = linkJoinCond.getBformatAttrByParentFormatAttrId();
	                            // Conditions without a parent attribute place no mapping
	                            // requirement on the parent.
	                            if (pFmtAttr == null) { continue; }
	                            		                            
	                            parentRepoIdJoinAttrIdToMsgMap.put(parentRepoId.toString() + "_" + pFmtAttr.getFormatAttrId().toString(), 
	                            		"For the parent repository "
	                            		+ icLink.getBlinkRelationship().getBmasterRepository().getName()
	                            		+ " of the link " + linkName + " the join attribute " + pFmtAttr.getName() + " needs to be mapped.");
	                        } //end while (linkJoinConditionIter.hasNext
	                    } // end if (linkJoinConditionList != null && linkJoinConditionList.size() > 0)
                    
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
	            }
            } //end if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0)
            
            repo = icDetail.getBmasterRepository();            
            targetRepoName = repo.getName();
            if (repo.getBrepositoryGroup() != null && repo.getBrepositoryGroup().getName() != null) {
            	targetRepoName = repo.getBrepositoryGroup().getName() + " - " + repo.getTabName();
            }

            // Check if a target attribute is
            // mapped from multiple columns in the source tables
            // Check to see if the key attributes have been mapped
            hasKeyMappedFalg = false;            
            HashMap<String, String> srcColMappedInfoMap = new HashMap<String, String>();
            HashMap<String, String> srcColErrorMappedInfoMap = new HashMap<String, String>();                         
            HashMap<String, BimportConfigColumn> icColMap = (HashMap<String, BimportConfigColumn>)templateCustomImportCfgObj.getCombIdToImportConfigColumnObjMapMap().get(combId);                                                              
            String srcAttrName = "";            
            String multiAttrNames = "";
            String targetAttrLangExt = "";
            ArrayList<BimportConfigColumn> mappedKeyICColumnList = new ArrayList<BimportConfigColumn>();
            if (icColMap != null && icColMap.size() > 0) {
                Iterator<BimportConfigColumn> icColIterator = icColMap.values().iterator();
                while (icColIterator.hasNext()) {
                	icColumn = icColIterator.next();
                	
                	// A column counts as mapped only when it targets an attribute or an item state
                	// column.
                	if ( (icColumn.getBformatAttr() == null) && (icColumn.getItemStateColumnId() == null) ) {
                		continue;
                	}
                	
                	totalMappedCount++;
                	
                	// Any positive alternate key indicator marks the column as part of the key.
                	if ( (icColumn.getAlternatePkeyInd() != null) && (icColumn.getAlternatePkeyInd().longValue() > 0) ) {
                		hasKeyMappedFalg = true;
                		mappedKeyICColumnList.add(icColumn);
                	}
                	                	
                	targetAttrLangExt = icColumn.getLanguageExt();                	
                	targetRepoAttrName = "";
                	if (icColumn.getBformatAttr() != null) {
                		targetRepoAttrName = icColumn.getBformatAttr().getName();
                		mappedRepoIdAttrIdMap.put(repo.getRepositoryId().toString() + "_" + icColumn.getBformatAttr().getFormatAttrId().toString(), "1");
                	} else if (icColumn.getItemStateColumnId() != null) {
                		targetRepoAttrName = icColumn.getItemStateColumnId().toString();
                	}
                	
                	// Identifies one target within this repository, link and language. For
                	// example, "Sku", "Product", "Root" and "en" give "Sku(Product_Root)_en", and
                	// a null language ext gives a trailing "_null".
                	uniqStr = targetRepoAttrName + "(" + targetRepoName + "_" + linkName + ")_" + targetAttrLangExt;
                	
                	// Check to see if more than one attribute has been
                    // mapped. We only allow one
                	srcAttrName = icColumn.getSourceColumnName();
                	// Columns without a source name are still counted above, but they cannot
                	// collide.
                	if (srcAttrName == null || srcAttrName.equals("")) { continue; }
                	
                	// The first source for a target is remembered. Later sources are gathered into
                	// a list, for example A, then B gives "A, B", then C gives "A, B, C".
                	if (srcColMappedInfoMap.get(uniqStr) == null) {
                		srcColMappedInfoMap.put(uniqStr, srcAttrName);
                	} else {
                		multiAttrNames = (String)srcColErrorMappedInfoMap.get(uniqStr);
                		if (multiAttrNames != null && !multiAttrNames.equals("")) {
                			multiAttrNames += ", " + srcAttrName;
                		} else {
                			multiAttrNames = (String)srcColMappedInfoMap.get(uniqStr) + ", " + srcAttrName;
                		}                    		
                		srcColErrorMappedInfoMap.put(uniqStr, multiAttrNames);
                	}
                } //end while
                
                // sort the key fields based on the alternate pkey ind                    
                if (mappedKeyICColumnList.size() > 0) {                	
                    // Only columns with a positive indicator are in this list, so unboxing never
                    // meets null.
                    Collections.sort(mappedKeyICColumnList, new Comparator<BimportConfigColumn>() {
        				@Override
        			    public int compare(BimportConfigColumn o1, BimportConfigColumn o2) {                				
        					if (o1.getAlternatePkeyInd() <= o2.getAlternatePkeyInd()) {
        	                    return -1;
        	                }
        	                return 1;
        	            }
        			});
                    // Renumbers the key order without gaps, for example indicators 5, 2, 9 become
                    // 2→1, 5→2, 9→3.
                    for (int j = 0; j < mappedKeyICColumnList.size(); j++) {
                    	mappedKeyICColumnList.get(j).setAlternatePkeyInd(new Long(j+1));
                    }
                }
                
                // A repository is valid on its own only if it has a key mapped and no target has
                // more than one source. Anything else is deferred so it can be checked against its
                // parents.
                if (hasKeyMappedFalg && srcColErrorMappedInfoMap.size() <= 0) {                	
                	mappedRepoIdMap.put(repo.getRepositoryId(), combId);                	
                } else {                	
                	potetialProblemRepoIdToComdIdHashMap.put(repo.getRepositoryId(), combId);
                	
                	if (srcColErrorMappedInfoMap.size() > 0) {
                		potetialProblemMappingRepoIdErrHashMap.put(repo.getRepositoryId(), srcColErrorMappedInfoMap); 
                	}
                }
            
            } else {
            	// A combination with no mapped columns has no key, so it always goes to the
            	// deferred check.
            	potetialProblemRepoIdToComdIdHashMap.put(repo.getRepositoryId(), combId);
            }   
        
        } //end for (int i = 0; i < sortedSelRepoCombIdList.size(); i++)
        
        if (potetialProblemRepoIdToComdIdHashMap.size() > 0) {        	
        	
        	HashMap<Long, HashMap<Long, BmasterRepository>> parentRepoIdHashMap = new HashMap<Long, HashMap<Long, BmasterRepository>>();
        	HashMap<Long, HashMap<Long, BmasterRepository>> childRepoIdHashMap = new HashMap<Long, HashMap<Long, BmasterRepository>>();
        	
        	// get repoHashMaps
        	getParentRepoHashMap(templateCustomImportCfgObj, parentRepoIdHashMap, childRepoIdHashMap, devbsession);
        	
        	Long repoId = null;
        	Long pRepoId = null;
        	icDetail = null;
        	boolean isValid = false;
        	long startValidCount = mappedRepoIdMap.size();
        	long updatedValidCount = startValidCount;
        	// Fixed-point pass: a deferred repository becomes valid once every parent recorded for
        	// it is valid. Each pass can unlock children of the repositories accepted in the
        	// previous one. The loop stops when a pass adds nothing. This always ends, because
        	// mappedRepoIdMap only grows and is bounded by the selected repositories.
        	while (true) {
        		startValidCount = updatedValidCount;
	        	
	        	for (Iterator<Long> iterator = potetialProblemRepoIdToComdIdHashMap.keySet().iterator(); iterator.hasNext();) {
	        		repoId = iterator.next();
	        		combId = potetialProblemRepoIdToComdIdHashMap.get(repoId);
	        		HashMap<Long, BmasterRepository> curPMap = parentRepoIdHashMap.get(repoId);
	        		isValid = true;
	        		if (curPMap != null && curPMap.size() > 0) {
	        			Iterator<Long> pIdIter = curPMap.keySet().iterator();
		        		while (pIdIter.hasNext()) {
		        			pRepoId = pIdIter.next();
		        			if (mappedRepoIdMap.get(pRepoId) == null) {
		        				isValid = false;
		        			}
		        		}
	        		} else {
	        			// With no recorded parent there is nothing to inherit validity from, so
	        			// the repository stays invalid.
	        			isValid = false;
	        		}
	        		if (isValid) { 
	        			mappedRepoIdMap.put(repoId, combId); 
	        		}	    	        		
	        	}
	        	
	        	// check if another batch run can yield new repos that are valid
	        	updatedValidCount = mappedRepoIdMap.size();
	        	// No progress means the set is final. Every deferred repository still not in
	        	// mappedRepoIdMap is reported once.
	        	if (updatedValidCount == startValidCount) {        
	        		//there will be no more repos that will be valid
	                //do final check to see which repository has not been mapped properly
	        		for (Iterator<Long> iterator = potetialProblemRepoIdToComdIdHashMap.keySet().iterator(); iterator.hasNext();) {
	        			repoId = iterator.next();
	        			combId = potetialProblemRepoIdToComdIdHashMap.get(repoId);
	            		icDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
	            		if (mappedRepoIdMap.get(repoId) == null) {
	            			// collect the parent repositories that are not mapped
	            			HashMap<Long, BmasterRepository> curPMap = parentRepoIdHashMap.get(repoId);
	            			StringBuffer pInvalidBuf = null;
	            			BmasterRepository pRepo = null;
	            			if (curPMap != null && curPMap.size() > 0) {
	                			Iterator<Long> pIdIter = curPMap.keySet().iterator();
			            		while (pIdIter.hasNext()) {
			            			pRepoId = pIdIter.next();
			            			// Only the parents that are still invalid are listed,
			            			// separated by ", ".
			            			if (mappedRepoIdMap.get(pRepoId) == null) {
			            				if (pInvalidBuf == null) { pInvalidBuf = new StringBuffer(); }
			            				else { pInvalidBuf.append(", "); }
			            				pRepo = curPMap.get(pRepoId);
			            				pInvalidBuf.append(pRepo.getName());
			            			}
			            		}
	                		}
			            		
	                		linkName = "";
		                    if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0) {
		                    	linkName = "Root";
		                    } else {
		        	            icLink = (BimportConfigLink)templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId); 
		        	            if (icLink != null) {
		        	            	linkName = icLink.getBlinkRelationship().getName();
		        	            }
		                    }
		                    
		                    repo = icDetail.getBmasterRepository();            
		                    targetRepoName = repo.getName();
		                    if (repo.getBrepositoryGroup() != null && repo.getBrepositoryGroup().getName() != null) {
		                    	targetRepoName = repo.getBrepositoryGroup().getName() + " - " + repo.getTabName();
		                    }
		                    
		                    if (pInvalidBuf != null) {
	                            errBuf.append(" ");
	                            errBuf.append(" The target repository [" + targetRepoName + "] has the following parent(s): [" + pInvalidBuf.toString() + "] with the invalid mappings. ");
		                    }
		                    	
	            			
	            			// Duplicate-source errors take precedence. Only when there are none is
	            			// the missing key reported.
	            			HashMap<String, String> srcColErrorMappedInfoMap = potetialProblemMappingRepoIdErrHashMap.get(repo.getRepositoryId());
		                    if (srcColErrorMappedInfoMap != null && srcColErrorMappedInfoMap.size() > 0) {
		                    	retFlag = false;
	                            errBuf.append(" ");
		                    	String srcName = "";
		                    	for (Iterator<String> iterator2 = srcColErrorMappedInfoMap.keySet().iterator(); iterator2.hasNext();) {
		                    		uniqStr = iterator2.next();
		                    		srcName = (String)srcColErrorMappedInfoMap.get(uniqStr);
		                    		errBuf.append(" ");
		                    		errBuf.append("The target attribute [" + uniqStr + "] is mapped to multiple source repository attributes: [" + srcName + "]");
		                    	} //end for (Iterator<String> iterator2 = srcColErrorMappedInfoMap.keySet().iterator(); iterator2.hasNext();)
		                    	
		                    } else {                          	
		                    	retFlag = false;
		                        //Alert to user that the specific
		                        //repositories don't have the key attributes mapped
		                    	errBuf.append(" No key attribute mapped for the target repository [" + targetRepoName + "]. ");
		                    }
	            		} //end if (mappedRepoIdMap.get(repoId) == null)
	        		} //end for (Iterator<Long> iterator = potetialProblemRepoIdToComdIdHashMap.keySet().iterator(); iterator.hasNext();)
	        		
	        		// Leaves the while (true) loop after the final report.
	        		break;
		        	
	        	} // end if ( updatedValidCount = startValidCount);
	        	
        	} // end while (true)        	
        	
        	// now do final layer verification for the join attributes
        	if (parentRepoIdJoinAttrIdToMsgMap.size() > 0) {                          	
                Iterator<String> iter = parentRepoIdJoinAttrIdToMsgMap.keySet().iterator();
                String repoIdAttrIdStr = "";
                while(iter.hasNext()) {
                	repoIdAttrIdStr = iter.next();

                	// A parent join attribute must be mapped somewhere in the selection, not only
                	// in the parent's own combination.
                	if (mappedRepoIdAttrIdMap.get(repoIdAttrIdStr) == null) {
                		retFlag = false;
                        errBuf.append(" ");
                        errBuf.append(parentRepoIdJoinAttrIdToMsgMap.get(repoIdAttrIdStr));
                	}
                }
        	} 
        } // end if (potetialProblemRepoIdToComdIdHashMap.size() > 0)
        
      	// A missing type code is treated as "0", which is subject to the column limit.
      	String typeCode = String.valueOf(0);
		if (templateCustomImportCfgObj.getImportConfig().getTypeCode() != null) {
			typeCode = templateCustomImportCfgObj.getImportConfig().getTypeCode().toString();
		}
		// *****
		// by now all known errors have been accounted for
		// check if the total mapped count exceeds max allow column count (1022)
		if (   ( (typeCode == null) || !typeCode.equals(String.valueOf(99)))
			&& totalMappedCount > 1022L)  {
        	retFlag = false;
            errBuf.append(" The total mapped attribute count " 
            		+ totalMappedCount 
            		+ " exceeds the table column max size " 
            		+ 1022L);
        }
        
        return retFlag;
    }
    
    // create parent and child repository maps
    @SuppressWarnings("unchecked")
	private void getParentRepoHashMap(TemplateCustomImportCfgObj templateCustomImportCfgObj, HashMap<Long, HashMap<Long, BmasterRepository>> parentRepoIdHashMap, HashMap<Long, HashMap<Long, BmasterRepository>> childRepoIdHashMap, Bsession devbsession) {    	

    	ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
    	
        BimportConfigDetail icDetail = null;
        BimportConfigLink icLink = null;
        String combId = "";
        
        BmasterRepository pRepo = null;
        BmasterRepository cRepo = null;
        BlinkChildRepository linkChildRepository = null;        
        
        // Any exception stops the whole build. It is only printed, and the maps keep whatever was
        // added before it.
        try {
        	
        	for (int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
                combId = (String)sortedSelRepoCombIdList.get(i);
                
                icDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId); 
                
                icLink = null;
                if (icDetail.getStartRepositoryInd() != null && icDetail.getStartRepositoryInd().longValue() > 0) {
                	//okay
                } else {
    	            icLink = (BimportConfigLink)templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId); 
                }
                if (icLink != null && icLink.getBlinkRelationship() != null) {                	
	            	pRepo = icLink.getBlinkRelationship().getBmasterRepository();
	            	
	            	List<BlinkChildRepository> linkChildRepositoryList = 
	            			RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(icLink.getBlinkRelationship(), devbsession);
	            	if (linkChildRepositoryList != null) {	            
		                for (Iterator<BlinkChildRepository> iterator = linkChildRepositoryList.iterator(); iterator.hasNext();) {
		                    linkChildRepository = iterator.next();
		                
		                    cRepo = linkChildRepository.getBmasterRepository();
		                    // A child reached through several links collects all of those parents.
		                    // Repeated pairs overwrite the same entry.
		                    HashMap<Long, BmasterRepository> curPMap = parentRepoIdHashMap.get(cRepo.getRepositoryId());
		                    if (curPMap == null) {
		                    	curPMap = new HashMap<Long, BmasterRepository>();
		                    	parentRepoIdHashMap.put(cRepo.getRepositoryId(), curPMap);
		                    }
		                    
		                    // add the parent to the current parent map                    
		                    curPMap.put(pRepo.getRepositoryId(), pRepo);
		                    
		                    // add the child to the current child map
		                    HashMap<Long, BmasterRepository> curCMap = childRepoIdHashMap.get(pRepo.getRepositoryId());
		                    if (curCMap == null) {
		                    	curCMap = new HashMap<Long, BmasterRepository>();
		                    	childRepoIdHashMap.put(pRepo.getRepositoryId(), curCMap);
		                    }
		                    
		                    curCMap.put(cRepo.getRepositoryId(), cRepo);
		                } // end for
	            	} //end if (linkChildRepositoryList != null)
                } // end if 
            } // end for

        } catch (Exception ex) {
        	ex.printStackTrace();
        } 
    }
    
}
