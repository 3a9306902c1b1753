package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.SearchCriteriaDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webservice.SearchCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ItemUtil extends BaseUtil
{
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private SecurityFacade      sf_     = SecurityFacade.getInstance();
    private ProfileFacade       pf_     = ProfileFacade.getInstance();
    private RepositoryFacade    rf_     = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_    = RepositoryDataFacade.getNewInstance();
    private RepositoryLinkFacade rlf_    = RepositoryLinkFacade.getNewInstance();
    private RepositoryItemFacade rif_    = RepositoryItemFacade.getNewInstance();

    private static FmtAttrManager    fmtAttrManager = FmtAttrManager.getInstance();
    
    
    
    /**
     * Returns false for a null bfa. Otherwise returns whether the attribute's mapping is
     * searchable, and throws InvalidParamException when no mapping exists.
     */
    public boolean isSnapshotAttr(MasterRepositoryObject repository, BformatAttr bfa) throws Exception{
        
        boolean isSnapshotSearch = false;
        boolean found = false;
        if(bfa != null){
            bfa.getFormatAttrId().longValue();
            if( repository !=null && repository.getRepositoryFmtAttrMappingList() != null){
                // get the fmt-attr-mapping from repositoryApi object
                BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping)repository.getBrepositoryFmtAttrMappingHash().get(bfa.getFormatAttrId());
                if(fmtAttrMapping != null){
                    found = true;
                    // A null searchable indicator counts as searchable (1), so such an attribute
                    // is reported as a snapshot attribute.
                    int searchableInd = (fmtAttrMapping.getSearchableInd() == null) ? 1: fmtAttrMapping.getSearchableInd().intValue(); 
                    if(searchableInd ==  1) isSnapshotSearch   = true;
                }
                // if it is still not found then get it using system user session ..
                // get system attribute mappings
                if(!found){
                    // A mapping missing from the given repository object is looked up again in the
                    // same master repository loaded with the system user session.
                    MasterRepositoryObject sysMro = rf_.getMasterRepository(repository.getMasterRepository().getMasterRepositoryId(),DataAccessHelper.getSystemUserSession());
                    fmtAttrMapping = (BrepositoryFmtAttrMapping)sysMro.getBrepositoryFmtAttrMappingHash().get(bfa.getFormatAttrId());
                    if(fmtAttrMapping != null){
                        found = true;
                        int searchableInd = (fmtAttrMapping.getSearchableInd() == null) ? 1: fmtAttrMapping.getSearchableInd().intValue(); 
                        if(searchableInd ==  1) isSnapshotSearch   = true;
                    }
                }
            } // end if for repository.getRepositoryFmtAttrMappingList() != null
            // Also reached when the mapping list is null, so the attribute is then reported as not
            // existing in the repository.
            if(!found){
                throw new InvalidParamException("Attribute "+bfa.getName()+" (id="+bfa.getFormatAttrId() +") does not exist in repository "+repository.getMasterRepository().getName()+" (id="+repository.getMasterRepository().getRepositoryId()+")");
            }
        } // end for if bfa is not null
        return isSnapshotSearch;
    }
    
    /**
     * Used for creating SQL Where-clause for IN/NOT IN operator for HIERARCHY type code-set attributes.
     * Builds a comma separated list of the parent codes of the given code, ordered from the root,
     * optionally followed by the given code itself.
     * 	 
     * @param codeSetId
     * @param curCode
     * @param includeCurCode
     * @param isForSQLOpINFlag : including quotes for use in SQL in (...)
     * @param bs
     * @return
     */
    private String getHierarchyParentDetailCodeListString(Long codeSetId, String curCode, boolean includeCurCode, boolean isForSQLOpINFlag, Bsession bs){

        
        // Example: codes A (root), B under A and C under B; curCode C with both flags true gives
        // 'A','B','C'. With includeCurCode false it gives 'A','B'.
        StringBuffer parentDetailCodeListBuf = new StringBuffer();
        ArrayList<BcodeSetDetail> parentDetailCodeList = new ArrayList<BcodeSetDetail>();
        try{
        	OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = pf_.getCodeSetDetailMap( codeSetId,false,bs);
        	BcodeSetDetail curCodeObj = (BcodeSetDetail)curCodeSetDetailMap.get(curCode);
            // The walk starts at the parent, so curCode itself is never in this list.
            parentDetailCodeList = getHierarchyParentDetailCodeList(codeSetId, curCodeObj.getParentCode(), curCodeSetDetailMap);
            String code = "";
            // parentDetailCodeList has the list of parent codes
            // appending to the parentDetailCodeListBuf which is to be used inside SQL
            if (parentDetailCodeList != null && parentDetailCodeList.size() > 0){
                for (int i=0; i<parentDetailCodeList.size(); i++){
                	curCodeObj = (BcodeSetDetail)parentDetailCodeList.get(i);
                    code = curCodeObj.getCode();
                    if (i !=0 ) parentDetailCodeListBuf.append(",");
                    // need to append quotes
                    if (isForSQLOpINFlag == true){
                        parentDetailCodeListBuf.append("'");
                        // Single quotes are doubled for the SQL literal, e.g. O'Neil becomes
                        // 'O''Neil'.
                        parentDetailCodeListBuf.append(getEscapedStringForSqlValue(code));
                        parentDetailCodeListBuf.append("'");
                    }else{
                    	parentDetailCodeListBuf.append(code);
                    }
                } // end of for loop
            } // end of if (parentDetailCodeList != null && parentDetailCodeList.size() > 0)
        }catch(Exception ex){
        	// Any failure is printed and swallowed, including a curCode absent from the map
        	// (curCodeObj is then null). The result keeps whatever parents were appended, plus
        	// curCode if requested.
        	ex.printStackTrace();
        } // end of if trycatch
        // now exhausted adding all the parents, append the current code
        if (includeCurCode == true){
            // it is only when the parentDetailCodeList has something we need to append a comma
            if (parentDetailCodeList != null && parentDetailCodeList.size() > 0){
                // A root code has no parents, so the result is just the current code, e.g. 'C'.
                // With includeCurCode false it is the empty string.
                parentDetailCodeListBuf.append(",");
            }
            if (isForSQLOpINFlag == true){
                parentDetailCodeListBuf.append("'");
                parentDetailCodeListBuf.append(getEscapedStringForSqlValue(curCode));
                parentDetailCodeListBuf.append("'");
            }else{
            	parentDetailCodeListBuf.append(curCode);
            }
        } // end of if (includeCurCode == true)
        return parentDetailCodeListBuf.toString();      
    }    
    /** 
     * Helper method for creating the SQL for handling single quotes in a where clause
     * @param value
     * @return
     */
    private static String getEscapedStringForSqlValue(String value){
        String returnValue = value;
        try{
            if(value != null && value.length() > 0)
                returnValue = value.replaceAll("'", "''");
        }catch(Exception ex){
            // not doing anything.. just incase replaceall throws some exception
            ex.printStackTrace();
        } // end of try catch
        return returnValue;
    } // end of getEscapedStringForSqlValue    
    /**
     * given the code set id and parent code, this infers the parentDetailCodeList from all the parents in the code-set,
     * the current code list parentDetailCodeList should not have any quotes
     * starting from the parent, the parents are added to the beggining of the list, so the parentdetailcodes.. are finally in order from the root.
     * @param codeSetId
     * @param parentCode
     * @param curCodeSetDetailMap
     * @return
     */
    private ArrayList<BcodeSetDetail> getHierarchyParentDetailCodeList(Long codeSetId, String parentCode, OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap){
        ArrayList<BcodeSetDetail> parentDetailCodeList = new ArrayList<BcodeSetDetail>();
        String curParentCode = parentCode;
        // The literal text "NULL", in any case, also means no parent, which yields an empty list.
        if (curParentCode == null || curParentCode.equals("") || curParentCode.equalsIgnoreCase("NULL")) {
            // do absolutely nothing
        }else{
        	BcodeSetDetail codeSetDetail = null;
            // A null or empty map also yields an empty list.
            if(curCodeSetDetailMap != null && curCodeSetDetailMap.size() > 0){
            	codeSetDetail = curCodeSetDetailMap.get(curParentCode);
                // this forms a hierarchy from child to parent, parent's parent and so on
                // the walk is stopped after 25 levels
                int count = 0;
                // Collects at most 26 ancestors (count runs 0..25). Hitting that bound logs a
                // severe message, which also stops a cycle in the parent codes from looping
                // forever.
                do{
                    // when code set detail was found
                    if (codeSetDetail != null){
                        // finally you want to add from parent to child
                        // so add at the beginning 
                        parentDetailCodeList.add(0, codeSetDetail);
                        // make it the child for trying to look for its parent
                        curParentCode = codeSetDetail.getParentCode();
                        // try to look again for its parent
                        if (curParentCode == null || curParentCode.equals("")) {
                            codeSetDetail = null;
                        } else {
                            codeSetDetail = curCodeSetDetailMap.get(curParentCode);
                        }
                    } else {
                        break;
                    } // end of if codeSetDetail != null
                    count++;
                }while( count <= 25);
                if (count > 25) {
                    getLogger().severe(" In a infinite loop in searching for ParentDetailCodeList for codeSetId = "+ codeSetId + "  parentCode = " + parentCode);
                }
            }
        } // end else of parent code is not available
        return parentDetailCodeList;
    } // end of getHierarchyParentDetailCodeList    
 
    
    /**
     * Returns null for a null or empty set. With several children it returns the last one the
     * iterator yields.
     */
    private static BmasterRepository getChildRep(Set<BlinkChildRepository> crList) throws Exception{
        BmasterRepository mr = null;
        if ( crList== null || crList.size() == 0)
            return mr;
        Iterator<BlinkChildRepository> iter = crList.iterator();
        while(iter.hasNext()) {
            BlinkChildRepository lcr = (BlinkChildRepository)iter.next();
            mr = lcr.getBmasterRepository();
        }
        return mr;
    }   
    
    /**
     * Verify the attributes for read or write permissions, if they are not then throw InvalidParamException
     * @param rep                    The repository with the configuration
     * @param savedSetRepositoryId   If the report has been filtered from a saved report
     * @param attrHash               The list of attributes that are being validated
     * @param bitMask                The required permission
     * @param linkRelationshipId     If the attribute is from a different repository. Used to get details of the other parent repository
     * @param linkedRepoHash         Genearted in the service for look up
     * @throws Exception
     */
    private void checkAttrPermissions(MasterRepositoryObject rep, 
                                        Long savedSetRepositoryId,
                                        HashMap<String,String> attrHash, int bitMask,
                                        Long linkRelationshipId,
                                        HashMap<Long,BmasterRepository> linkedRepoHash,
                                        HashMap<String, CustomFormatAttrValue> itemMap,
                                        boolean checkOwnerPermission,Bsession bs) throws Exception{
        
        // Admins return here, so their attribute names are not validated and attrHash and itemMap
        // are never pruned.
        if(DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue())){
            // admin users has permission to perform any action 
            return;
        }else{
            HashMap<Long,AttrSecurityObject> attrSecurityMap = getSecurityMap(savedSetRepositoryId, rep, bs);
            boolean canOwnerWrite = false;
            
            // now validate the owner field
            if(checkOwnerPermission){
                // When the owner check is requested but the repository does not need it,
                // canOwnerWrite stays false and isEditable decides without owner rights.
                if(rep.getNeedToCheckOwnerEdit()){
                    BformatAttr ownerFmtAttr  = rep.getOwnerFmtAttr();
    
                    String importTaxAttrVal   = getOwnerFmtAttrVal(attrHash, ownerFmtAttr);
                    // need covertion of importtax value to epim internal value
                    if(importTaxAttrVal == null && itemMap != null){
                        // Attribute is not being modified then get with attr name prefixed with "F_"
                        String key = "F_"+ownerFmtAttr.getFormatAttrId().intValue();
                        CustomFormatAttrValue attrValue =itemMap.get(key);
                        if(attrValue != null){
                            importTaxAttrVal = attrValue.getValue();
                        }
                    }
                    canOwnerWrite = rif_.isCurItemTaxOwnerMatchUserId(importTaxAttrVal, rep.getOwnerFmtAttrCodeSetMap(), rep.getUserGroupNameToIdMap(),bs);
                }
            }else{
                canOwnerWrite = true; // if we are not worrying about ownership checks
            }
            Long linkedRepoId = null;
            // Get any attributes that are the join conditions as the user will probably not have edit access to them. But, all users should be
            // able to use thses attributes when editing others
            HashSet<String> joinAttrFnameSet = new HashSet<String>();
            // Join attributes are only exempt when a link relationship is given; a missing link
            // throws ObjNotFoundException.
            if(linkRelationshipId != null){
                boolean getDetails = true;
                BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId, getDetails, bs);
                if(lr == null)
                    throw new ObjNotFoundException("Link ", linkRelationshipId);
                
                BmasterRepository mr = getChildRep(linkRelationshipId, linkedRepoHash, bs);
                linkedRepoId = mr.getMasterRepositoryId();
				for (BlinkJoinCondition bjoin : lr.getBlinkJoinConditions()) {
					String byParent = "F_"+ String.valueOf(bjoin.getBformatAttrByParentFormatAttrId().getFormatAttrId());
					String byChild = "F_"+ String.valueOf(bjoin.getBformatAttrByChildFormatAttrId().getFormatAttrId());
					// If the link's parent repository is this repository, the parent-side join
					// attributes are the ones exempt from the read-only check; otherwise the
					// child-side ones are.
					if (lr.getBmasterRepository().getMasterRepositoryId().intValue() == rep
							.getMasterRepository().getRepositoryId()
							.intValue()) {
						joinAttrFnameSet.add(byParent);
					} else {
						joinAttrFnameSet.add(byChild);
					}
				}
            }
            // Validate all attributes exist and have that permission
            Long formatAttrId = null;
            // Names to drop are collected here and removed after the loop, because removing keys
            // from attrHash while iterating its key set would throw
            // ConcurrentModificationException.
            HashSet<String> removeAttrSet = new HashSet<String>();
            for(String attrFName:attrHash.keySet()){
                // Names are checked and collected in trimmed form, so removeAttrSet holds names
                // without the language extension.
                attrFName = EPIMUtility.trimLanguageExtFromFName(attrFName);
                try{
                    if(attrFName != null){
                        formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrFName.trim());
                        // get the objref here from the fmtAttrMap
                        BformatAttr formatAttr = (BformatAttr)fmtAttrManager.getFormatAttrObj(formatAttrId);
                        if(formatAttr == null)  formatAttrId = null;
                        else formatAttr.getName();
                    }
                }catch(Exception e){
                    // Any failure to parse or resolve the name ends in the invalid-attribute error
                    // below.
                    formatAttrId = null; // invalid attr name - make sure to throw an exception
                }
                if(formatAttrId == null){
                    String [] vargs = {attrFName};
                    throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
                }
                AttrSecurityObject attrSecurityObj = null;
                if(linkRelationshipId == null){
                    attrSecurityObj = (AttrSecurityObject)attrSecurityMap.get(formatAttrId);
                }else{
                	sf_.getAttrSecurityMap(linkedRepoId, 0, bs, null);
                    attrSecurityObj = (AttrSecurityObject)attrSecurityMap.get(formatAttrId);
                }
                boolean isEditable = rdf_.isEditable(rep, attrSecurityObj,canOwnerWrite);
                if(!isEditable){
                    // ignore the readonly attribute if it is part of the join condition
                    if(!joinAttrFnameSet.contains(attrFName)){
                        HashMap<String, String> defaultMap = rep.getAttrDefaultMap();
                        // if it has default value, we will ignore this, else throw the exception
                        if(defaultMap.containsKey(attrFName)){
                            // if it has defaults , then remove from the attributes list
                            removeAttrSet.add(attrFName);
                        } else{
                            // report the attribute by its name in the error
                            BformatAttr errAttr =(BformatAttr)fmtAttrManager.getFormatAttrObj(formatAttrId);
                            if(errAttr!=null) attrFName = errAttr.getName();
                            String [] vargs = {attrFName};
                            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
                        }
                    } // end of if(!joinAttrFnameSet.contains(attrFName)){
                } // end of if(!isEditable) 
            }
            // now remove those attributes that do not have edit permissions
            for (String attrFName:removeAttrSet){
                attrHash.remove(attrFName);
                if(itemMap != null){
                    itemMap.remove(attrFName);
                }
            }
        }
    }
  
    /** 
     * Verify that search operations are valid
     * @param searchCriteriaList
     * @param masterRepositoryObj
     * @param linkedRepoHash
     * @throws Exception
     */
    private void validateSearchOperators(SearchCriteriaDTO[] searchCriteriaList, 
            MasterRepositoryObject masterRepositoryObj, 
            HashMap<Long, BmasterRepository> linkedRepoHash,
            Bsession bs) throws Exception {

        if (searchCriteriaList != null){
            String operator = null;
            String attrName = null;
            for (int i = 0; i < searchCriteriaList.length; i++){
                // assigning all the acculator variables
                operator = assignOperator(searchCriteriaList[i].getOperator());
                attrName = assignAttrName(searchCriteriaList[i].getAttributeName());
                // Names shorter than two characters after trimming, including empty ones, skip
                // every check.
                if (attrName != null && attrName.length() >= 2) {
                    // do not support IN/NOT IN for dates
                    checkForInWithDate(attrName, operator, bs);
                    if ((attrName.startsWith("F_")) && !(attrName.equalsIgnoreCase("ANY")) && !isSearchConditionAdditionalWhereClause(searchCriteriaList[i])){
                        String attrIdStr = EPIMUtility.getFormatAttrIdStrFromFName(attrName);
                        if(attrIdStr ==null || attrIdStr.length()==0)
                            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
                        
                        Iterator<BrepositoryFmtAttrMapping>  iter = getRFAMIter(searchCriteriaList[i],masterRepositoryObj,linkedRepoHash,bs);
                        BrepositoryFmtAttrMapping mapping = null;
                        BformatAttr fmtAttr = null;
                        // Ids starting with "-" skip the mapping and operator checks.
                        if(!attrIdStr.startsWith("-")){
                            mapping = getRFAM(iter, attrIdStr, bs);
                            fmtAttr = mapping.getBformatAttr();
                            // check if it is snapshot search  and then verify the operator
                            if (mapping.getSearchableInd()== null || mapping.getSearchableInd().longValue() == 0){   
                                checkForNonSnapshotOperator(operator, bs);
                            } else{
                                // now we are in snapshot search
                                checkInOperator(operator,fmtAttr,bs);
                            } // end of if for snapshot check
                        } // end of if for do we have to validate fmt attr?
                    } else if(!(attrName.equalsIgnoreCase("ANY")) && !(isSearchConditionAdditionalWhereClause(searchCriteriaList[i]))){
                    	if (EPIMUtility.isValidStateAttribute(attrName)==false) {
                        throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.invalid.status", bs)+": "+attrName);
                    		
                    	}
                    }// end of if for checking F_ 
                } // end of if for checking attr name lengthvalidation
            } // end of for for serach criteria loop validation
        
        } // end of if for validate search condition list is not null
    } // end of validateSearchOperators()    
    
    /**
     * @param savedSetRepositoryId
     * @param rep
     * @return
     * @throws Exception
     */
    private HashMap<Long,AttrSecurityObject> getSecurityMap(Long savedSetRepositoryId,MasterRepositoryObject rep,Bsession bs) throws Exception{
        HashMap<Long,AttrSecurityObject> securityMap = null;
        if(savedSetRepositoryId != null){
            // A saved set repository id takes precedence over the repository's own id for
            // attribute security.
            securityMap = (HashMap<Long,AttrSecurityObject>)sf_.getAttrSecurityMap(savedSetRepositoryId,0,bs);
        }else{
            securityMap = (HashMap<Long,AttrSecurityObject>)sf_.getAttrSecurityMap(new Long(rep.getMasterRepository().getRepositoryId().longValue()),0,bs);
        }
        return securityMap;
    }    

    private BmasterRepository getChildRep(Long linkRelationshipId, HashMap<Long,BmasterRepository> linkedRepoHash,Bsession bs  ) throws Exception {
        boolean getDetails = true;
        BmasterRepository childRepo = null;
        // Uses the cached child keyed by link relationship id and only fetches the link on a cache
        // miss.
        if(linkedRepoHash != null && linkedRepoHash.size() >0){
            childRepo = (BmasterRepository) linkedRepoHash.get(linkRelationshipId);
        }
        if(childRepo == null){
            BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId, getDetails, bs);
            if(lr == null) {
                String [] vargs = {};
                throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
            }
            // now look for the children of this
            childRepo = getChildRep(lr.getBlinkChildRepositories());
        }
        return childRepo;
    }   
    
    private void checkAttrSecurityPermission(AttrSecurityObject aso, String attrName, int bitMask,Bsession bs) throws Exception{
        if(aso == null){
            String [] vargs = {attrName};
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
        }else{
            int bm = aso.getBitMask();
            // All bits of bitMask are required. With bm 5 (101), bitMask 4 passes but 6 fails,
            // since 5&6 is 4.
            if((bm&bitMask) != bitMask){
                String [] vargs = {attrName};
                throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
            }
        }
    }
    
    private static String assignOperator(String operator){
        // Null becomes "" so the later equals and startsWith calls never see null.
        String op = "";
        if (operator != null)  op = operator.trim();
        return op;
    }  
    private static String assignAttrName(String attrName){
        String an = "";
        if (attrName != null)  an = attrName.trim();
        return an;
    }
    private void checkForInWithDate(String attrName, String operator,Bsession bs) throws Exception {
        // Both names and operators compare case-insensitively here, unlike
        // checkForNonSnapshotOperator.
        if ((attrName.equalsIgnoreCase("CREATION_DATETIME") || attrName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME") ) && 
                (operator.equalsIgnoreCase("NOT IN") || operator.equalsIgnoreCase("IN"))){
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }
    } // end of checkForInWithDate()

    private Iterator<BrepositoryFmtAttrMapping> getRFAMIter(SearchCondition sc, MasterRepositoryObject masterRepositoryObj, HashMap<Long, BmasterRepository> linkedRepoHash,Bsession bs) throws Exception {
        Iterator<BrepositoryFmtAttrMapping>  iter = null;
        // check for the existance of linkRelationshipId
        Long linkRelationshipId = sc.getLinkRelationshipId();          
        // A link relationship id of zero or less counts as no link, so the main repository's
        // mappings are searched.
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0){
            MasterRepositoryObject linkedMro= null;
            try{
                linkedMro = getMasterRepObj(masterRepositoryObj, linkRelationshipId,linkedRepoHash,bs);
            }catch(Exception e){
                // Callers see a plain Exception carrying only the message, so an
                // InvalidParamException from the lookup loses its type here.
                throw new Exception(e.getMessage());
            }
            iter = linkedMro.getRepositoryFmtAttrMappingList().iterator();
        }else{
            iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
        } // end of if for linkRelationshipId != null
        return iter;
    }
    
    private MasterRepositoryObject getMasterRepObj(MasterRepositoryObject masterRepositoryObj,Long linkRelationshipId, HashMap<Long,BmasterRepository> linkedRepoHash,Bsession bs) throws Exception{
        BmasterRepository linkedMr = null;
        // A cached entry is used as is; the child-to-parent swap below applies only on a cache
        // miss.
        if(linkedRepoHash != null && linkedRepoHash.size() >0){
            linkedMr = (BmasterRepository) linkedRepoHash.get(linkRelationshipId);
        }
        if(linkedMr == null){
            linkedMr = getChildRep(linkRelationshipId,null,bs);
            // if the child is the given repository, use the parent of the link instead
            int givenRepId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue(); 
            if (linkedMr.getMasterRepositoryId().intValue() == givenRepId){
                linkedMr = getParentRep(linkRelationshipId,bs);
            } // end of if for check to include parent id
        }
        MasterRepositoryObject linkedMro = rf_.getMasterRepository(linkedMr.getMasterRepositoryId(),bs);
        return linkedMro;
    }
    
    private BmasterRepository getParentRep(Long linkRelationshipId,Bsession bs ) throws Exception {
        boolean getDetails = true;
        BmasterRepository parentRepo = null;
        BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId, getDetails, bs);
        if(lr == null) {
            String [] vargs = {};
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
        }else{
            parentRepo = lr.getBmasterRepository();
        }
        return parentRepo;
    }    

    private BrepositoryFmtAttrMapping getRFAM(Iterator<BrepositoryFmtAttrMapping> iter, String attrIdStr,Bsession bs) throws Exception{
        BrepositoryFmtAttrMapping mapping =null;
        while (iter != null && iter.hasNext()){
            BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping)iter.next();
            // Compared as text, so "0012" does not match id 12.
            if (fmtAttrMapping.getBformatAttr().getFormatAttrId().toString().equals(attrIdStr)){
                mapping =fmtAttrMapping;
                break;
            } 
        }
        // An attribute not mapped in the repository being searched is reported as an unsupported
        // search.
        if (mapping ==null){
            // we couldnt find the rfam for the given format attr, throw invalid param exception
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }
        BformatAttr fmtAttr =mapping.getBformatAttr();
        if (fmtAttr == null ){
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }              
        // MEDIA attributes cannot be searched.
        if (fmtAttr.getDataType().equals(String.valueOf("MEDIA"))) {
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }
        return mapping;
    }

    private void checkForNonSnapshotOperator(String operator,Bsession bs ) throws Exception{
        // Exact, case-sensitive match after trimming; " LIKE ".trim() is just "LIKE". IN and NOT
        // IN are absent, so they are rejected for non-snapshot attributes.
        if (operator.equals("=") ||
                operator.equals("<>") ||
                operator.equals(" LIKE ".trim()) ||
                operator.equals(" IS NULL".trim()) || 
                operator.equals(" IS NOT NULL".trim())||
                operator.equals("CONTAINS") ||
                operator.equals("EXACT MATCH") ||
                operator.equals("EXCLUDE CHILDREN") ||
                operator.equals("INCLUDE CHILDREN") ||
                operator.equals("NOT MATCH") ||
                operator.equals("SYNONYM") ){
                    
       } else{
           throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.operator.not.supported", bs));
       } // end of if for checking the operator                
    }

}
