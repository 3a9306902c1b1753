/*
 * Validation action for a code-set property repository that derives category level attributes and
 * a category path attribute from the item's code. It reads its settings from the property map and
 * checks that the repository has a code attribute, that the named code set exists and has details,
 * and that every configured path and level attribute exists. All problems are collected in errMsg
 * before it returns false. With a valid setup it looks up the item's code in the code set and
 * walks parent codes to the root. It then writes one code or description per level attribute, plus
 * a delimited path, and updates the item by attribute name.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CategoryPropRepoCodeDescPathAttrCalc extends BaseCustomValidationAction {

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Property keys the action reads from propertyHash; getPropertyKeyList publishes the same
     * names.
     */
    private static String CODESET_NAME = "CodeSet Name";
    private static String POPULATE_CODE_OR_DESC = "Populate Code or Description";
    private static String CATEGORY_CODE_PATH_ATTR_NAME = "Category Code Path Attr";
    private static String CATEGORY_CODE_PATH_DELIM = "Category Code Path Delimiter";
    
    private static String CATEGORY_LEVEL1_CODE_ATTR_NAME = "Category Code Level 1 Attr";
    private static String CATEGORY_LEVEL2_CODE_ATTR_NAME = "Category Code Level 2 Attr";
    private static String CATEGORY_LEVEL3_CODE_ATTR_NAME = "Category Code Level 3 Attr";
    private static String CATEGORY_LEVEL4_CODE_ATTR_NAME = "Category Code Level 4 Attr";
    private static String CATEGORY_LEVEL5_CODE_ATTR_NAME = "Category Code Level 5 Attr";
    private static String CATEGORY_LEVEL6_CODE_ATTR_NAME = "Category Code Level 6 Attr";
    private static String CATEGORY_LEVEL7_CODE_ATTR_NAME = "Category Code Level 7 Attr";
    private static String CATEGORY_LEVEL8_CODE_ATTR_NAME = "Category Code Level 8 Attr";
    private static String CATEGORY_LEVEL9_CODE_ATTR_NAME = "Category Code Level 9 Attr";
    private static String CATEGORY_LEVEL10_CODE_ATTR_NAME = "Category Code Level 10 Attr";
    
    /**
     * Ordered so that index i-1 holds the property key for level i; validate stops at the first
     * level left unset.
     */
    private static String[] CATEGORY_LEVEL_CODE_ATTR_NAME_LIST = {CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL1_CODE_ATTR_NAME, 
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL2_CODE_ATTR_NAME,
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL3_CODE_ATTR_NAME,
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL4_CODE_ATTR_NAME, 
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL5_CODE_ATTR_NAME, 
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL6_CODE_ATTR_NAME,
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL7_CODE_ATTR_NAME,
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL8_CODE_ATTR_NAME,
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL9_CODE_ATTR_NAME,
                            CategoryPropRepoCodeDescPathAttrCalc.CATEGORY_LEVEL10_CODE_ATTR_NAME};
                            
    /**
     * Mode flags for level values: USE_CODE writes each node's code, USE_DESC writes its
     * description.
     */
    private static int USE_CODE = 0;
    private static int USE_DESC = 1;

    /**
     * Returns the fourteen configuration keys: the four general settings, then the ten level keys
     * in level order.
     */
    public Collection<String> getPropertyKeyList() throws Exception{
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(CODESET_NAME);
        propertyList.add(POPULATE_CODE_OR_DESC);
        propertyList.add(CATEGORY_CODE_PATH_ATTR_NAME);
        propertyList.add(CATEGORY_CODE_PATH_DELIM);
        
        propertyList.add(CATEGORY_LEVEL1_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL2_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL3_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL4_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL5_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL6_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL7_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL8_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL9_CODE_ATTR_NAME);
        propertyList.add(CATEGORY_LEVEL10_CODE_ATTR_NAME);
        
        return propertyList;
    }
    
    /**
     * Returns true when the item passes or has no code. Returns false, with errMsg filled, on a
     * configuration error, an unknown code or a failed update; attrName and attrValue are only
     * logged.
     */
    public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception{
        getLogger().fine("Enter with attrName = " + attrName  + ", attrValue = " + attrValue);


        // The cast requires the item to be a CustomRepositoryItem; any other ItemObject fails here
        // with a ClassCastException.
        CustomRepositoryItem codeRepoItem = (CustomRepositoryItem)itemData;
                
        String repoName = codeRepoItem.getMasterDetailObject().getMasterRepository().getName();
        String typeStr = propertyHash.get(POPULATE_CODE_OR_DESC);
        // Description is the default; only the trimmed value "CODE", in any letter case, switches
        // to codes, so a misspelt value silently yields descriptions.
        int typeCode = USE_DESC;
        if (typeStr != null) {
            typeStr = typeStr.trim();
            if (typeStr.equalsIgnoreCase("CODE")) {
                typeCode = USE_CODE; // use the code actualy value
            }
        }
        
        String codePathAttrName = propertyHash.get(CATEGORY_CODE_PATH_ATTR_NAME);    
        String pathDelimiter = propertyHash.get(CATEGORY_CODE_PATH_DELIM);
        if (pathDelimiter == null || pathDelimiter.equals("")) {
            pathDelimiter = "|";
        }
        
        String key = "";
        String val = "";

        ArrayList<String> codeLevelAttrNameList = new ArrayList<String>();
        // Level names are taken in order until the first missing or empty one, so with levels 1, 2
        // and 4 set only two levels are used and level 4 is ignored.
        for (int i=1;i<=CATEGORY_LEVEL_CODE_ATTR_NAME_LIST.length; i++) {
            key = CATEGORY_LEVEL_CODE_ATTR_NAME_LIST[i-1];
            val = propertyHash.get(key);
            if (val == null || val.equals("")) {
                break;
            }
            codeLevelAttrNameList.add(val);
        }


        // now check if the property repository is defined correally
        
        BformatAttr codeAttrObj = null;
        HashMap<String, BformatAttr> formatAttrNameToObjMap = new HashMap<String, BformatAttr>();
        HashMap<Long, BformatAttr> formatAttrHashMap = codeRepoItem.getFormatAttrHash();
        
        Iterator<BformatAttr> iterator = formatAttrHashMap.values().iterator(); 
        BformatAttr formatAttr = null;
        // Indexes the item's format attributes by name for the existence checks below, and picks
        // the attribute whose special-function indicator is 66 as the code attribute. If several
        // match, the last one iterated wins, and HashMap iteration order is not defined.
        while(iterator.hasNext()) {
            formatAttr = iterator.next();
            formatAttrNameToObjMap.put(formatAttr.getName(), formatAttr);
            if (formatAttr.getSpecialFunctionInd() != null && formatAttr.getSpecialFunctionInd().longValue() == 66) {// 'B'
                codeAttrObj = formatAttr;
            }
        }
        
        
        // Every check below runs even after an earlier one fails, so errMsg lists all
        // configuration problems at once.
        boolean hasInvalidPropInfo = false;
        
        if (codeAttrObj == null) {
            getLogger().severe("The codeste property repository - " + repoName + " has no attribute defined for the code. ");
            errMsg.append("The codeset property repository - " + repoName + " has no attribute defined for code. ");
            hasInvalidPropInfo = true;
        }
        
        
        String codeSetName = propertyHash.get(CODESET_NAME);        

        if (codeSetName == null || codeSetName.equals("")) {
            getLogger().severe("The codeset name defined by the property - " + CODESET_NAME + " is empty. "); 
            errMsg.append("The codeset name defined by the property - " + CODESET_NAME + " is empty. "); 
            hasInvalidPropInfo = true;
        }
        
        BcodeSet curCodeSet = null;
        try {
            // Runs even when the name is empty; both a null result and an exception are recorded
            // as configuration errors.
            curCodeSet = ProfileFacade.getInstance().getCodeSet(codeSetName, codeRepoItem.getCurSession());
            if(curCodeSet == null) {
                errMsg.append("Found no codeset defined by the property - " + CODESET_NAME); 
                getLogger().severe("Found no codeset defined by the property - " + CODESET_NAME);
                hasInvalidPropInfo = true;
            }
        } catch(Exception ex) {
            errMsg.append("Fail to load the codeset defined by the property - " + CODESET_NAME);
            ex.printStackTrace();
            hasInvalidPropInfo = true;
        }
        
        
        
        // A missing path-attribute property looks up null here and is reported the same way as an
        // attribute absent from the repository.
        if (formatAttrNameToObjMap.get(codePathAttrName) == null) {
            getLogger().severe("The codeset property repository - " + repoName + " has no attribute defined for the attribute name " 
                                + codePathAttrName + ". ");
            errMsg.append("The codeset property repository - " + repoName + " has no attribute defined for for the attribute name " 
                                + codePathAttrName + ". ");
            hasInvalidPropInfo = true;
        }
        for(int i=1; i<=codeLevelAttrNameList.size(); i++) {
            if (formatAttrNameToObjMap.get(codeLevelAttrNameList.get(i-1)) == null) {
                getLogger().severe("The codeste property repository - " + repoName + " has no attribute defined for the code level " 
                                + String.valueOf(i) +  " attribute name " + codeLevelAttrNameList.get(i-1) + ". ");
                errMsg.append("The codeste property repository - " + repoName + " has no attribute defined for code level " 
                                + String.valueOf(i) +  " attribute name " + codeLevelAttrNameList.get(i-1) + ". ");
                hasInvalidPropInfo = true;
            }
        }         
        
        OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap = null;
        if (curCodeSet != null) {
            try {
                // The detail map is keyed by code, so the lookups below find a node and its parent
                // by code value.
                codeSetDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(curCodeSet.getCodeSetId(), false, codeRepoItem.getCurSession());
            }catch(Exception ex) {
                getLogger().severe("Fail to load the codeSetDetail map for the codeset " + curCodeSet.getName() + " and the codeset property repository - " + repoName);
                ex.printStackTrace();
                errMsg.append("Fail to load the codeSetDetail map for the codeset " + curCodeSet.getName() + " and the codeset property repository - " + repoName);
                hasInvalidPropInfo = true;
            }
            // Also covers the case where loading threw, because the map then stays null.
            if (codeSetDetailMap == null || codeSetDetailMap.size() <= 0) {
                getLogger().severe("The codeSetDetail map is empty for the codeset " + curCodeSet.getName() + " and the codeset property repository - " + repoName);
                errMsg.append("Fail to load the codeSetDetail map is empty for the codeset " + curCodeSet.getName() + " and the codeset property repository - " + repoName);
                hasInvalidPropInfo = true;
            }
        }

        // Past this point codeAttrObj, curCodeSet and a non-empty codeSetDetailMap are all
        // present, which the lines below rely on.
        if (hasInvalidPropInfo){
            return false;
        }
        // now, we make sure it has all of required information defiened correctly
       String codeVal = codeRepoItem.getDataByFormatAttrName(codeAttrObj.getName());
        // An empty code is not an error: nothing is updated and the method returns true.
        if(codeVal != null && !codeVal.equals("")) {
            BcodeSetDetail detail = null;
            detail = codeSetDetailMap.get(codeVal);
            // A code absent from the code set stops validation without touching any attribute.
            if (detail == null) {
                getLogger().severe("The current code " + codeVal + " is invlaid for the codeset " + curCodeSet.getName() + " and the codeset property repository - " + repoName);
                errMsg.append("The current code " + codeVal + " is invlaid  for the codeset " + curCodeSet.getName() + " and the codeset property repository - " + repoName);
                return false;
            }
            
            ArrayList<BcodeSetDetail> codePathList = new ArrayList<BcodeSetDetail>();
            
            // first, get the codesetDetail for the specified codeVal.
            codePathList.add(detail);
            String curCode = detail.getParentCode();
            int count = 0;
            // The walk ends at an empty parent code or at one missing from the map. The counter
            // caps the list at 20 entries, the starting node plus 19 ancestors, which also ends a
            // cycle of parent codes.
            while(curCode != null && !curCode.equals("")) {
                count ++;
                detail = codeSetDetailMap.get(curCode);
                if( detail == null) {
                    break;
                }
                if (count >= 20) {
                    getLogger().severe("Invlaid code path count = " + count + " for the codeVal " + codeVal);
                    break;
                }
                codePathList.add(0, detail); // parents go to the front, so the list runs from top level down
                curCode = detail.getParentCode();
            }
            
            
            HashMap<String, String> updateDataMap = new HashMap<String, String>();
            
            // prepare the updateDataMap to update the category code level attribute and the category code path attribute
            String levelAttrName = "";
            String levelAttrVal = "";
            
            int pathSize = codePathList.size();
            StringBuffer pathValBuf = null;
            // Example: code C has parent B and root A, four levels are configured, with USE_CODE
            // and "|". Levels 1 to 3 get A, B and C, level 4 gets "" so that a stale value is
            // cleared, and the path attribute gets "A|B|C". When the path is deeper than the
            // configured levels, only the top nodes are written, and the deepest ones, including
            // the item's own code, are left out of both the levels and the path.
            for(int i=1; i<=codeLevelAttrNameList.size(); i++) {
                levelAttrName = codeLevelAttrNameList.get(i-1);
                levelAttrVal = "";
                if (i <= pathSize) {
                    detail = codePathList.get(i-1);
                    levelAttrVal =  detail.getCode();
                    if (typeCode == USE_DESC) {
                        levelAttrVal =  detail.getDescription();
                    }
                    if (pathValBuf == null) {
                        pathValBuf = new StringBuffer();
                    } else {
                        pathValBuf.append(pathDelimiter);
                    }
                    pathValBuf.append(levelAttrVal);
                }
                updateDataMap.put(levelAttrName, levelAttrVal);
            }
            // The buffer is created only when at least one level attribute is configured; with
            // none, the path attribute is set to an empty string.
            if (pathValBuf == null) {
                updateDataMap.put(codePathAttrName, "");
            } else {
                updateDataMap.put(codePathAttrName, pathValBuf.toString());
            }
            
            // now update the code item
            try {
                // The update map is keyed by attribute name, not by system id; a failure is logged
                // and turned into a false result with its message.
                codeRepoItem.updateItemDataByFormatAttrHash(updateDataMap);  
            } catch (Exception ex) {
                getLogger().severe(ex);
                getLogger().severe("Fail to update the specified attributes for the codeset property repository - " + repoName + " error: " + ex.getMessage());
                errMsg.append("Fail to update the specified attributes for the codeset property repository - " + repoName + " error: " + ex.getMessage());
                return false;
            }
        } else {
            getLogger().fine("The codeste property repository - " + repoName + " has an attribute " + codeAttrObj.getName() + " defined for the code, but no it has empty value. " );
        }
        
        return true;
    }
}
