/*
 * Rolls up attribute values from records reached through a many-to-many link into the current
 * item. validate reads its settings from propertyHash and picks the target attributes. It picks
 * them either by attribute group or by the dynamic attributes tied to the item's control attribute
 * value, which getCurDynAttrNameMap resolves. It then loads the link and its final link and pages
 * through the linked middle records, taking the first other-parent record of each. From those
 * records it collects each attribute's distinct values and joins them with a delimiter. The joined
 * values are written back through updateItemDataByFormatAttrHash, and config or lookup failures
 * return false with a message appended to errMsg.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This custom rule will roll up Parent Records Attributes along M-M Link Relationship
 */

public class RollupParentViaMLinkWithDistinctChildVals extends BaseCustomValidationAction {
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    /**
     * The two ways of choosing target attributes; by group is the default when the selection
     * property is missing or has any value other than "ByNode".
     */
    private static int ROLLUP_ATTR_SELECT_TYPE_BY_NODE = 0;
    private static int ROLLUP_ATTR_SELECT_TYPE_BY_GROUP = 1;
    
    /**
     * These strings are both the keys looked up in propertyHash and the names returned by
     * getPropertyKeyList, so renaming one changes the expected configuration key.
     */
    private static String LINK_NAME  = "M-M Link Name";
    private static String SEL_ATTR_NAME_LIST  = "Rollup Attr Names byNode or byGroup";
    private static String PARENT_ATTR_GROUP_NAME  = "Parent Attribute Group Name";
    private static String OTHER_PARENT_ATTR_GROUP_NAME  = "Other Parent Attribute Group Name";    
    
    
    /**
     * Gets a Collection of all defined property keys.
     * @return Collection of Strings property keys for current validation rule.
     */
    @Override
    public Collection<String> getPropertyKeyList ()throws Exception {
        // Returns the four property keys in the same order as the constants are declared.
        ArrayList<String> propertyList = new ArrayList<String> ();
        propertyList.add(LINK_NAME);
        propertyList.add(SEL_ATTR_NAME_LIST);
        propertyList.add(PARENT_ATTR_GROUP_NAME);
        propertyList.add(OTHER_PARENT_ATTR_GROUP_NAME);     
        return propertyList;
    }

    
    /**
     * attrName and attrValue are only logged; the result depends on the item and properties alone.
     * Returns true after a rollup or when the control value is empty, and false on any missing
     * setting or failed lookup.
     */
    @Override
    public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
        getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue) ;
        // Sits outside the try block, so an itemData that is not a CustomRepositoryItem throws a
        // ClassCastException out of validate instead of returning false.
        CustomRepositoryItem pCustomRepoItem = (CustomRepositoryItem)itemData;
        String linkName = propertyHash.get(LINK_NAME);
        // A missing or empty link name fails before any repository lookup.
        if(linkName == null || linkName.equals("")) {
            getLogger().severe("The property " + LINK_NAME + " has no value specified. ");
            errMsg.append("The property " + LINK_NAME + " has no value specified. ");
            return false;
        }    
           
        // Example: "bynode" or "ByNode" selects node mode, while null or "byGroup" leaves group
        // mode.
        int rollupSelAttrBy = ROLLUP_ATTR_SELECT_TYPE_BY_GROUP;         
        String selAttrNameListBy = propertyHash.get(SEL_ATTR_NAME_LIST);
        if(selAttrNameListBy != null && selAttrNameListBy.equalsIgnoreCase("ByNode")) {
            rollupSelAttrBy = ROLLUP_ATTR_SELECT_TYPE_BY_NODE;
        }
              
        String parentAttrGroupName = propertyHash.get(PARENT_ATTR_GROUP_NAME);
        // The group name is required only in group mode; node mode ignores it.
        if(rollupSelAttrBy == ROLLUP_ATTR_SELECT_TYPE_BY_GROUP && (parentAttrGroupName == null || parentAttrGroupName.equals(""))) {
            getLogger().severe("The property " + PARENT_ATTR_GROUP_NAME + " has no value specified. ");
            errMsg.append("The property " + PARENT_ATTR_GROUP_NAME + " has no value specified. ");
            return false;
        }
        
        String otherParentAttrGroupName = propertyHash.get(OTHER_PARENT_ATTR_GROUP_NAME);
        // Same rule for the other repository's group name, which selects attributes on the linked
        // other-parent records.
        if(rollupSelAttrBy == ROLLUP_ATTR_SELECT_TYPE_BY_GROUP && (otherParentAttrGroupName == null || otherParentAttrGroupName.equals(""))) {
            getLogger().severe("The property " + OTHER_PARENT_ATTR_GROUP_NAME + " has no value specified. ");
            errMsg.append("The property " + OTHER_PARENT_ATTR_GROUP_NAME + " has no value specified. ");
            return false;
        }    
        
        // In group mode this map stays empty, so the name test in the loops below matches nothing
        // and only group membership selects attributes.
        HashMap<String, String> selParentAttrNameMap = new HashMap<String, String>();
        BformatAttr fmtAttr = null;
        String ctrlAttrCurVal = "";
        if(rollupSelAttrBy == ROLLUP_ATTR_SELECT_TYPE_BY_NODE) {
            Long repoId = pCustomRepoItem.getRepositoryId();
            
            // Node mode needs at least one control attribute defined on the item's repository.
            HashMap<String, BformatAttr> definedCtrlFmtAttrMap = RepositoryFacade.getNewInstance().getRepoDynCtrlAttrHash(repoId);
            if(definedCtrlFmtAttrMap == null  || definedCtrlFmtAttrMap.size() <= 0) {
                getLogger().severe("No ctrlAttr defined. ");
                errMsg.append("No ctrlAttr defined. ");
                return false;
            }
            // Only one control attribute is used; if several are defined, which one is taken
            // follows the HashMap's iteration order.
            BformatAttr ctrFmtAttr = definedCtrlFmtAttrMap.values().iterator().next();
            ctrlAttrCurVal = pCustomRepoItem.getDataByFormatAttrName(ctrFmtAttr.getName());
            // With no control value there is nothing to roll up, so the item passes without
            // changes.
            if(ctrlAttrCurVal == null || ctrlAttrCurVal.equals("")) {
                getLogger().fine("The ctrlAttr value is empty, no rollup  ");
                return true;
            }
            
            // The returned map holds dynamic attribute names as both key and value, used as a name
            // set.
            selParentAttrNameMap = getCurDynAttrNameMap(ctrlAttrCurVal, ctrFmtAttr, pCustomRepoItem.getCurSession()); 
        }
        
        // Node mode fails when the control value yields no dynamic attributes.
        if(rollupSelAttrBy == ROLLUP_ATTR_SELECT_TYPE_BY_NODE && (selParentAttrNameMap == null || selParentAttrNameMap.size() <= 0)) {
            getLogger().severe("No dyn attrs found for the node value " + ctrlAttrCurVal);
            errMsg.append("No dyn attrs found for the node value " + ctrlAttrCurVal);
            return false;
        }
        
        // Target attributes on the current item, keyed by name; only these names are written back
        // at the end.
        HashMap<String, BformatAttr>     selParentAttrMap = new HashMap<String, BformatAttr>();
        
        // Holds the repeat separator of every repeatable attribute on the current item, selected
        // or not; it supplies the join delimiter for rolled-up values.
        HashMap<String, String>           selParentAttrNameToDelimterMap = new HashMap<String, String>();      
        Iterator<BformatAttr> piterator = pCustomRepoItem.getFormatAttrHash().values().iterator();
        while(piterator.hasNext()) {
            fmtAttr = piterator.next();
            if(fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().longValue() == 1) {
                selParentAttrNameToDelimterMap.put(fmtAttr.getName(), fmtAttr.getRepeatSeparator());
            }
            
            // In group mode an attribute in the parent group is taken, and continue skips the name
            // test below.
            if(rollupSelAttrBy == ROLLUP_ATTR_SELECT_TYPE_BY_GROUP) {
                if(fmtAttr.getBattrGroup().getName().equals(parentAttrGroupName)) {
                    selParentAttrMap.put(fmtAttr.getName(), fmtAttr);
                    continue;
                }
            }

            // In node mode an attribute is taken when its name is one of the control value's
            // dynamic attributes.
            if(selParentAttrNameMap.get(fmtAttr.getName()) != null) {
                selParentAttrMap.put(fmtAttr.getName(), fmtAttr);
            }
        }
        
        BlinkRelationship otherParentLinkObj = null;
        
        // Other-parent attributes keyed by format attribute id; attached to each other-parent item
        // so it can resolve values by attribute name.
        HashMap<Long, BformatAttr>           otherParentRepoFormatAttrHashMap = new HashMap<Long, BformatAttr>();
        
        try {
            // The link is first found by its configured name, then reloaded by id.
            BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkName, pCustomRepoItem.getCurSession());
            if(linkRelationship == null) {
                getLogger().severe("Fail to load the link relationship " + linkName);
                errMsg.append("Fail to load the link relationship " + linkName);
                return false;    
            }
            linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkRelationship.getLinkRelationshipId(), true, bsession);
            // The link must name a final link, which leads from the middle records to the other
            // parent; without it control falls through to the failure below.
            if(linkRelationship.getFinalLinkRelId() != null) {
                otherParentLinkObj = RepositoryLinkFacade.getInstance().getLinkRelationship(linkRelationship.getFinalLinkRelId(),true, bsession);
                if(otherParentLinkObj == null) {
                    getLogger().severe("No FinalLinkRel found for link id " + linkRelationship.getFinalLinkRelId() + "for orig link " + linkName);
                    errMsg.append("No FinalLinkRel found for link id " + linkRelationship.getFinalLinkRelId() + "for orig link " + linkName);
                    return false;    
                }
                
                HashMap<String, String>           otherParentRepoAttrNameToRepeatDelimHashMap = new HashMap<String, String>();
                
                // The other-parent repository is the repository of the final link; its attribute
                // mappings drive which values are read.
                BmasterRepository otherParentRepo = otherParentLinkObj.getBmasterRepository();
                MasterRepositoryObject otherParentRepoObj = RepositoryFacade.getInstance().getMasterRepository(otherParentRepo.getMasterRepositoryId(), pCustomRepoItem.getCurSession());
                List<BrepositoryFmtAttrMapping> otherParentRepoFmtAttrMappingList = otherParentRepoObj.getRepositoryFmtAttrMappingList();
                Iterator<BrepositoryFmtAttrMapping> iterator = otherParentRepoFmtAttrMappingList.iterator();
                BrepositoryFmtAttrMapping mapping = null;
                
                HashMap<String, BformatAttr> selOtherParentAttrMap = new HashMap<String, BformatAttr>();
                // Builds three things per mapped attribute: the id lookup, the split separator for
                // repeatable attributes, and the selected other-parent attributes chosen by group
                // or by dynamic name.
                while(iterator.hasNext()) {
                    mapping = iterator.next();
                    otherParentRepoFormatAttrHashMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
                    
                    if(mapping.getBformatAttr().getRepeatableInd() != null && mapping.getBformatAttr().getRepeatableInd().longValue() == 1) {
                        otherParentRepoAttrNameToRepeatDelimHashMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr().getRepeatSeparator());
                    }
                    
                    if(rollupSelAttrBy == ROLLUP_ATTR_SELECT_TYPE_BY_GROUP) {
                        if(mapping.getBformatAttr().getBattrGroup().getName().equals(otherParentAttrGroupName)) {
                            selOtherParentAttrMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr());
                            continue;
                        }
                    }
                    
                    if(selParentAttrNameMap.get(mapping.getBformatAttr().getName()) != null) {
                        selOtherParentAttrMap.put(mapping.getBformatAttr().getName(), fmtAttr);
                    } 
                }
                
                // The middle repository is the child side of the configured link; its attribute
                // definitions are needed to read the middle items.
                BmasterRepository midRepo = RepositoryLinkFacade.getInstance().getChildLinkRep(linkRelationship, pCustomRepoItem.getCurSession());
                if(midRepo == null) {
                    getLogger().severe("Fail to load the mid repository for the link " + linkName);
                    errMsg.append("Fail to load the mid repository for the link " + linkName);
                    return false;
                }
                MasterRepositoryObject midRepoObj = RepositoryFacade.getInstance().getMasterRepository(midRepo.getMasterRepositoryId(), pCustomRepoItem.getCurSession());
                List<BrepositoryFmtAttrMapping> midRepoFmtAttrMappingList = midRepoObj.getRepositoryFmtAttrMappingList();
                Iterator<BrepositoryFmtAttrMapping> mIter = midRepoFmtAttrMappingList.iterator();
                HashMap<Long, BformatAttr>           midFormatAttrHashMap = new HashMap<Long, BformatAttr>(); 
                while(mIter.hasNext()) {
                    mapping = mIter.next();
                    midFormatAttrHashMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
                }
                
                String curAttrName = null;
                String val = null;
                
                // attrNameToDistinctValMap holds each attribute's joined result string, while
                // attrNameToDistinctValMapMap holds, per attribute, a map used as a set of values
                // already added, so each value appears once.
                HashMap<String, String> attrNameToDistinctValMap = new HashMap<String, String>();
                HashMap<String, HashMap<String, String>> attrNameToDistinctValMapMap = new HashMap<String, HashMap<String, String>>();
                HashMap<String, String> curMap = null;
                
                ArrayList<?>         midRecordList;
                String distinctVal = "";
                CustomRepositoryItemList midRepoItemList = null;
                
                // Later pages hold PAGE_SIZE rows each; the first request is larger, as set below.
                int PAGE_SIZE = 100;
                int startRow  = 1;
                int endRow    = PAGE_SIZE;
                BuserPreference midUserPreference = null;
               
                // No preference, text search, filter or sort is applied. getTotalInd asks the
                // child query to report a total row count, which bounds the paging loop.
                boolean includeAllDynamicAttr = false;
                BtextSearchConfig textSearchConfig = null;
                boolean doTextMarkUp = false;
                SearchCriteria singleFilter = null;
                SortCriteria singleSort = null;
                boolean getTotalInd     = true;
                
                BuserPreference parentUserPreference = null;
                
                // the first page spans rows 0 to 200, later pages advance by PAGE_SIZE
                startRow = 0;
                endRow = 200;
                
                CustomRepositoryItemList otherParentRepoItemList = null;
                CustomRepositoryItem otherParentItem             = null; 
                
                Iterator<String> attrNameIter;
                String                             eachParentAttrDelimter = null;
                String                             eachDelimiter = null;
                StringTokenizer token = null;
                String singleVal = "";
                
                // Fetches the first page of middle records linked to the current item.
                midRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(pCustomRepoItem, linkRelationship, midUserPreference,
                        includeAllDynamicAttr, textSearchConfig, doTextMarkUp,
                        singleFilter, singleSort, getTotalInd,
                        startRow, endRow,  pCustomRepoItem.getCurSession());  
                // Because && binds tighter than ||, this proceeds when the list exists and either
                // the total is positive or the total is -1 with a non-empty first page.
                if(midRepoItemList != null && (midRepoItemList.getTotalRows() != null && midRepoItemList.getTotalRows().longValue() > 0 || midRepoItemList.getTotalRows().intValue() == -1 && midRepoItemList.getItems().size() > 0)) {
                    long totalItems = midRepoItemList.getTotalRows();
                    getLogger().fine("get mid records totalItems = " + totalItems);
                    int batchId = 0;
                    // Example with 250 total rows: page 0–200 is processed, then 201–300 is
                    // fetched and processed, then 301–400 is fetched and the loop stops because
                    // 301 exceeds 250.
                    while(midRepoItemList != null && (startRow <= totalItems || totalItems == -1)) {
                        batchId ++;
                        midRecordList = midRepoItemList.getItems();
                        if(midRecordList != null) {
                            getLogger().fine("batchId = " + batchId + " pageSize = " + PAGE_SIZE + " process mid records startRow = " + startRow + " endRow = " + endRow + " cur size = " + midRecordList.size());
                            CustomRepositoryItem midItem = null;
                            
                            for(int i = 0; i < midRecordList.size(); i ++) {
                                midItem = (CustomRepositoryItem)midRecordList.get(i);
                                // Middle items are given the middle repository's attributes before
                                // being used to follow the final link.
                                midItem.setFormatAttrHash (midFormatAttrHashMap);
                                
                                try {
                                    // Follows the final link up to the other-parent records (rows
                                    // 0–200, no total count), but only the first returned record
                                    // is rolled up.
                                    otherParentRepoItemList = RepositoryLinkFacade.getInstance().getLinkedParentItemList(midItem, otherParentLinkObj, parentUserPreference,
                                            includeAllDynamicAttr, textSearchConfig, doTextMarkUp,
                                            singleFilter, singleSort, false,
                                            0, 200,  pCustomRepoItem.getCurSession());
                                    
                                    // A middle record with no linked other parent contributes
                                    // nothing.
                                    if(otherParentRepoItemList == null || otherParentRepoItemList.getItems() == null || otherParentRepoItemList.getItems().size()  <= 0) {
                                        continue;
                                    }
                                    otherParentItem = (CustomRepositoryItem)otherParentRepoItemList.getItems().get(0);
                                    otherParentItem.setFormatAttrHash (otherParentRepoFormatAttrHashMap);
                                    otherParentItem.setCurSession(pCustomRepoItem.getCurSession());                                    
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                               
                                // Reads every selected other-parent attribute; names with empty
                                // values are skipped.
                                attrNameIter = selOtherParentAttrMap.keySet().iterator();
                                while(attrNameIter.hasNext()) {
                                    curAttrName = attrNameIter.next();
                                    val = otherParentItem.getDataByFormatAttrName(curAttrName);
                                    if(val != null && !val.equals("")) {
                                        curMap = attrNameToDistinctValMapMap.get(curAttrName);
                                        if(curMap == null) {
                                            curMap = new HashMap<String, String>();
                                            attrNameToDistinctValMapMap.put(curAttrName, curMap);
                                        }
                                        
                                        // The join delimiter comes from the current item's
                                        // attribute, falling back to a comma when that attribute
                                        // is not repeatable.
                                        eachParentAttrDelimter = selParentAttrNameToDelimterMap.get(curAttrName);
                                        if(eachParentAttrDelimter == null) {
                                            eachParentAttrDelimter = ",";
                                        }
                                        
                                        // The split delimiter comes from the other-parent
                                        // attribute; StringTokenizer treats each character of it
                                        // as a separator and drops empty tokens.
                                        eachDelimiter = otherParentRepoAttrNameToRepeatDelimHashMap.get(curAttrName);
                                        if(eachDelimiter != null) {
                                            token = new StringTokenizer(val, eachDelimiter);
                                            while(token.hasMoreTokens()) {
                                                singleVal =  token.nextToken();
                                                // Example: values "A|B" then "B|C", split on "|" and
                                                // joined with ";", give "A;B;C", with duplicates
                                                // dropped and first-seen order kept across all
                                                // middle records.
                                                if(curMap.get(singleVal) == null) {
                                                    curMap.put(singleVal, singleVal);                            
                                                    distinctVal = attrNameToDistinctValMap.get(curAttrName);
                                                    if(distinctVal == null) {
                                                        distinctVal = singleVal;
                                                    } else {
                                                        distinctVal = distinctVal + eachParentAttrDelimter + singleVal;
                                                    }
                                                    attrNameToDistinctValMap.put(curAttrName, distinctVal);
                                                }
                                            }
                                        } else {
                                            // A non-repeatable value is treated as one whole token
                                            // with the same de-duplication.
                                            if(curMap.get(val) == null) {
                                                curMap.put(val, val);                            
                                                distinctVal = attrNameToDistinctValMap.get(curAttrName);
                                                if(distinctVal == null) {
                                                    distinctVal = val;
                                                } else {
                                                    distinctVal = distinctVal + eachParentAttrDelimter + val;
                                                }
                                                attrNameToDistinctValMap.put(curAttrName, distinctVal);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Advances the window by PAGE_SIZE and fetches the next page before the
                        // loop condition is checked again.
                        startRow = endRow + 1;
                        endRow = endRow + PAGE_SIZE;                                
                        midRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(pCustomRepoItem, linkRelationship, midUserPreference,
                                includeAllDynamicAttr, textSearchConfig, doTextMarkUp,
                                singleFilter, singleSort, getTotalInd,
                                startRow, endRow,  pCustomRepoItem.getCurSession());
                    }
                } 
                
                
                // Writes only names that are both selected on the current item and were rolled up,
                // so attributes must share names across the two repositories.
                Iterator<BformatAttr> pFmtAttrIter = selParentAttrMap.values().iterator();
                
                HashMap<String, String> checkedAttrNameToDistinctValMap = new HashMap<String, String>();
                while(pFmtAttrIter.hasNext()) {
                    fmtAttr = pFmtAttrIter.next();
                    if(attrNameToDistinctValMap.get(fmtAttr.getName()) != null) {
                        checkedAttrNameToDistinctValMap.put(fmtAttr.getName(), attrNameToDistinctValMap.get(fmtAttr.getName()));
                    } else {
                        // A selected attribute that received no values is written as an empty
                        // string.
                        checkedAttrNameToDistinctValMap.put(fmtAttr.getName(), ""); 
                    }
                }
                
                // The update runs only when at least one target attribute was selected.
                if(checkedAttrNameToDistinctValMap.size() > 0) {
                    itemData.updateItemDataByFormatAttrHash(checkedAttrNameToDistinctValMap, false);
                }            
                return true;
            } 
            // Reached only when the link has no final link id.
            getLogger().severe("No FinalLinkRelId defined for link " + linkName);
            errMsg.append("No FinalLinkRelId defined for link " + linkName);
            return false;
        } catch (Exception ex) {
            getLogger().severe("Exception message: " + ex.getMessage());
            getLogger().severe(ex);
            errMsg.append("Exception message: " + ex.getMessage());
            return false;
        }
    }
    
    /**
     * Finds the format attribute names tied to a control value through its dynamic association.
     * When the association's inherit flag is 1, it also merges in the subsets of each parent code
     * of that value in the control attribute's code set. Exceptions are logged or printed and
     * never thrown, so the caller gets an empty or partial map, never null.
     */
    private HashMap<String, String> getCurDynAttrNameMap(String ctrlAttrCurVal, BformatAttr ctrFmtAttr, Bsession curSession) {
        HashMap<String, String> curDynAttrNameMap = new HashMap<String, String>();
        try {
            // The result is keyed by association-to-attribute mappings; only these keys are read
            // below, and the subset lists are not.
            HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAttrMapCodeSetSubsetMap = ProfileFacade.getInstance().getDynCodeSetSubset(ctrFmtAttr.getBdynAssoc().getDynAssocId(), ctrlAttrCurVal, curSession);
           
            // A null result is replaced with an empty map so that parent-code subsets can still be
            // merged into it.
            if(dynAttrMapCodeSetSubsetMap == null) {
                dynAttrMapCodeSetSubsetMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();
            }
            
            BdynAssocAttrMap dynAssocAttrMap = null;
            
            // Inheritance adds the dynamic attributes defined for every ancestor code returned by
            // getCodeSetDetailParentList.
            if(ctrFmtAttr.getBdynAssoc().getInheritInd() != null && ctrFmtAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
                try {
                    BcodeSetDetail parentDetail = null;
                    HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> curSubsetMap = null;
                    
                    ArrayList<BcodeSetDetail> codeSetDetailParentList =  (ArrayList<BcodeSetDetail>)ProfileFacade.getInstance().getCodeSetDetailParentList(ctrFmtAttr.getBcodeSet().getCodeSetId(), ctrlAttrCurVal, curSession);
                    if(codeSetDetailParentList != null && codeSetDetailParentList.size() > 0) {
                        for(int p = 0; p < codeSetDetailParentList.size(); p ++) {
                            parentDetail = codeSetDetailParentList.get(p);
                            curSubsetMap = ProfileFacade.getInstance().getDynCodeSetSubset(ctrFmtAttr.getBdynAssoc().getDynAssocId(), parentDetail.getCode(), curSession);
                            if(curSubsetMap != null && curSubsetMap.size() > 0) {
                                Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet().iterator();
                                
                                while(curSubsetMapIterator.hasNext()) {
                                    dynAssocAttrMap = curSubsetMapIterator.next();
                                    // put replaces the value for an equal key, so a parent's entry
                                    // overwrites an existing one; only the keys matter to the name
                                    // collection.
                                    dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap, curSubsetMap.get(dynAssocAttrMap));
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    // A failure while reading parent codes is logged, and the value's own subsets
                    // are still used.
                    getLogger().severe(ex);
                }    
            }
            
            
            if(dynAttrMapCodeSetSubsetMap != null && dynAttrMapCodeSetSubsetMap.size() > 0) {
                Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet().iterator();
                getLogger().fine("dynAttrMapCodeSetSubsetMap size = " + dynAttrMapCodeSetSubsetMap.size());
                while(dynAttrMapIterator.hasNext()) {
                    dynAssocAttrMap = dynAttrMapIterator.next();
                    
                    // Entries without a format attribute are skipped, and a name reached through
                    // several mappings is recorded once.
                    if(dynAssocAttrMap.getBformatAttr() == null || curDynAttrNameMap.get(dynAssocAttrMap.getBformatAttr().getName()) != null) {
                        continue;
                    }
                    curDynAttrNameMap.put(dynAssocAttrMap.getBformatAttr().getName(), dynAssocAttrMap.getBformatAttr().getName());
                }
            }
            
        } catch(Exception ex) {
            // An outer failure is printed, and whatever names were gathered so far are returned.
            ex.printStackTrace();
        }
        return curDynAttrNameMap;
    }
}
