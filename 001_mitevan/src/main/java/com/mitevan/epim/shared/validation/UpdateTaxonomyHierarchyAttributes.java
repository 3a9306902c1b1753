/*
 * Pre-save validation action that takes a coded taxonomy or hierarchy value from one attribute and
 * spreads it over an ordered list of attribute pairs. For each level, it writes that level's code
 * into one attribute of the pair and the code's description into the other. getPropertyKeyList and
 * getPropertyKeyTypeMap declare the three configuration properties. validate reads them from
 * propertyHash, loads the source attribute's code set and its detail map, and fills a map from
 * attribute system ids to updated value objects through putItemDataAttrVal. Which of two splitting
 * methods runs depends on the pairing property and on the code set's path code.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateTaxonomyHierarchyAttributes extends BaseCustomPreSaveValidationAction {

   /**
    * Value is parsed as a JSON array with one object per hierarchy level, top level first; each
    * object's first key is the code attribute name and its value is the description attribute
    * name, e.g. [{"LevelCode":"LevelDesc"}].
    */
   private static String TAXONOMY_ATTR_LIST = "List of Taxonomy Attributes in order";
   private static String TAX_HEIR_NAME = "Name of Taxonomy or Heirarchy";
   /**
    * Only CODE_TO_CODE_DETAIL selects a branch in validate; with CODE_TO_ATTR, the default,
    * validate returns an empty map.
    */
   private static String PATH_TYPE_APPLICATION = "Taxonomy/Hierarchy to Attribute Pairing";

   private static String CODE_TO_CODE_DETAIL = "(Sequential)Key: Code, Value: Description";
   private static String CODE_TO_ATTR = "(Sequential)Comma Delimited Attribute List";

   /**
    * Same three keys, in the same order, as getPropertyKeyTypeMap.
    */
   public Collection<String> getPropertyKeyList() throws Exception {
      ArrayList<String> propertyList = new ArrayList<String>();
      propertyList.add(TAXONOMY_ATTR_LIST);
      propertyList.add(TAX_HEIR_NAME);
      propertyList.add(PATH_TYPE_APPLICATION);
      return propertyList;
    }

   // The mapped type value is an array of strings:
   // [0] - Type as a string
   // [1] - List of the possible choices, separated by '|'
   // [2] - Default choice
   public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
      OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
      propertyList.put(TAXONOMY_ATTR_LIST, new String[]{"1", "", ""});
      propertyList.put(TAX_HEIR_NAME, new String[]{"0", "", ""});
      // Choices are joined with '|' to match the format described above, and CODE_TO_ATTR is the
      // default choice.
      propertyList.put(
        PATH_TYPE_APPLICATION, 
        new String[]{"2", CODE_TO_ATTR + "|" + CODE_TO_CODE_DETAIL, CODE_TO_ATTR}
      );
      
      return propertyList;
   }

   public HashMap<String, CustomFormatAttrValue> validate(
     String attrName, 
     String attrValue, 
     ItemObject itemData, 
     HashMap<String,String> propertyHash,     
     StringBuffer errMsg,
     org.hibernate.Session session,
     java.sql.Connection connection
   ) throws Exception {

      getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);

      HashMap<String, CustomFormatAttrValue> returnMap = 
          new HashMap<String, CustomFormatAttrValue>();
      // The cast requires itemData to be a CustomRepositoryItem; any other type throws
      // ClassCastException before the guards run.
      CustomRepositoryItem cri = (CustomRepositoryItem)itemData;

      // If no source attribute name is provided then return
      if (attrName == null || attrName.length() == 0) {
        return returnMap;
      }

      // If no attribute value is provided then return
      if (attrValue == null || attrValue.equals("")) {
        return returnMap;
      }

      // If no property hash is provided then return
      if (propertyHash == null || propertyHash.size() == 0) {
        return returnMap;
      }

      // checking the properties
      String taxHierInputAttrList = propertyHash.get(TAXONOMY_ATTR_LIST);
      String taxHeirName = propertyHash.get(TAX_HEIR_NAME);
      String parseAttrListType = propertyHash.get(PATH_TYPE_APPLICATION);

      // Without the attribute list there is nothing to drive either loop, so the error is reported
      // and an empty map returned.
      if (taxHierInputAttrList == null || taxHierInputAttrList.equals("")) {
         // The property wasn't specified, log an error
         getLogger().severe(
            "The property " + TAXONOMY_ATTR_LIST + " has no value specified. ");
         errMsg.append(
            "The property " + TAXONOMY_ATTR_LIST + " has no value specified. ");
         return returnMap;
      }
        
        // The item's own master-detail object is used when it has one; otherwise it is fetched by
        // repository id with the item's session.
        MasterDetailObject mro = cri.getMasterDetailObject();
        if(mro == null){
        		mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
        }
        
        // One name-to-system-id map for the master repository serves the source attribute and
        // every target attribute named in the JSON list.
        HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
        String taxHeirFName = attrNameToSysIdMap.get(attrName);
        // Drops the first two characters of the system id to get the numeric format attribute id,
        // e.g. two prefix characters followed by 123 yield 123.
        String parsedTaxHierAttr = taxHeirFName.substring(2);

        // 1) Get the format attribute of the source attribute
        BformatAttr bTaxHierAttr = mro.getBformatAttr(Long.valueOf(parsedTaxHierAttr));

        //Parse the json to drive the loop
        JSONArray JSONAttributeList = new JSONArray(taxHierInputAttrList);
        // In the path-code branch this count, not the number of levels in the value, sets how many
        // pairs are written.
        int JSONEntryNum = JSONAttributeList.length();
        BcodeSet codeSet = null;
        OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap = null;

        codeSet = bTaxHierAttr.getBcodeSet();
        if (codeSet != null) {       
            // 2) Get the code set details
            //    Keys are the full path, value is the BcodeSetDetail;        
            codeSetDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(
               codeSet.getCodeSetId(),
               false,
               bsession);
          
        } else {
          // No codeset, so error
          errMsg.append("No codeSet found for the attribute name " + bTaxHierAttr.getName());
          getLogger().severe("No codeSet found for the attribute name " + bTaxHierAttr.getName());
          return returnMap;
        }

        String desc = "";
        //Check the pairing type and path code to decide how the attribute value is parsed
        if (parseAttrListType.equals(CODE_TO_CODE_DETAIL) && codeSet.getPathCode() != 0) {
          ArrayList<String> taxHierStrList = null;
          ArrayList<String> taxHierCodeList = null;

            // 3) Get the special function indicator for the attribute
            Long spcFuncInd = bTaxHierAttr.getSpecialFunctionInd();  
            if (spcFuncInd == null){
                errMsg.append("spcFuncInd is null for the attribuet " + bTaxHierAttr.getName());
                getLogger().severe("spcFuncInd is null for the attribuet " + bTaxHierAttr.getName());
                return returnMap;
            }  
            // Only special function indicators 66, 25 and 31 are handled
            if(spcFuncInd != null && (spcFuncInd == 66 || spcFuncInd == 25 || spcFuncInd == 31)){
                // StringTokenizer treats every character of the delimiter as a separator and skips
                // empty tokens, so "A//B" with "/" gives two levels.
                StringTokenizer st = new StringTokenizer(attrValue, codeSet.getDelimiter());
                String tmpVal = "";
                String tmpCode = null;
                taxHierStrList = new ArrayList<String>();
                taxHierCodeList = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                  tmpVal = st.nextToken();
                  //Add to the list in the order provided (assumption).
                  taxHierStrList.add(tmpVal);

                  //Build the cumulative code path for each level
                  if(tmpCode == null){
                    tmpCode = tmpVal;
                  }else{
                     tmpCode = tmpCode + codeSet.getDelimiter() + tmpVal;
                  }
                  taxHierCodeList.add(tmpCode);
                }

                // 4) Iterate the names and codes in order
                BcodeSetDetail detail = null;
                int idx = -1;
                try{
                  String curTaxHeirCode = "";
                  String curTaxHeirCodePart = "";
                  String cscAttrNameFname = "";
                  String cscdAttrNameFname = "";
                  JSONObject tempPair = null;
                  String cscAttrName = "";
                  String cscdAttrName = "";
                  int saveSize = JSONEntryNum;               
                  // Entries past the value's depth get an empty code and description, which blanks
                  // deeper levels left over from an earlier value; levels past the last JSON entry
                  // are ignored.
                  for(idx=0;idx<saveSize;idx++){
                     curTaxHeirCode = "";
                     curTaxHeirCodePart = "";
                     if(idx < taxHierStrList.size()){
                        curTaxHeirCodePart = taxHierStrList.get(idx);                           
                        curTaxHeirCode = taxHierCodeList.get(idx);
                     }
                     tempPair = JSONAttributeList.getJSONObject(idx);

                     // Only the first key of each JSON object is read, so each object should hold
                     // exactly one pair.
                     cscAttrName = tempPair.names().getString(0);
                     cscdAttrName = tempPair.getString(cscAttrName);

                     cscAttrNameFname = attrNameToSysIdMap.get(cscAttrName);
                     cscdAttrNameFname = attrNameToSysIdMap.get(cscdAttrName);

                     // Save the attribute names into the map in which the correct CustomFormatAttrValue can be found
                     returnMap.put(
                        cscAttrNameFname, 
                        putItemDataAttrVal(cri, cscAttrName, curTaxHeirCodePart, attrNameToSysIdMap)
                     );

                     // Get the description
                     desc = "";
                     // The description is looked up by cumulative path; a missing detail is logged
                     // and the description attribute is set to "".
                     if (idx < taxHierStrList.size()) {
                        detail =
                           codeSetDetailMap.get(curTaxHeirCode);
                        if (detail == null) {
                          getLogger().severe(
                           "NULL codeSet detail " + curTaxHeirCode);
                        }
                        else {
                          desc = detail.getDescription();
                        }
                     }

                     returnMap.put(
                        cscdAttrNameFname,
                        putItemDataAttrVal(cri, cscdAttrName, desc, attrNameToSysIdMap)
                     );
                  }
                  return returnMap;
                }catch(Exception ex){
                  // A failure mid-loop, such as a JSON element that isn't an object, is logged and
                  // reported, and the partly filled map is still returned.
                  ex.printStackTrace();
                  getLogger().severe(
                    "Failed update with format attribute name " 
                    + attrName 
                    + " Error: " 
                    + ex.getMessage()
                  );
                  errMsg.append(
                    "Failed update with format attribute name " 
                    + attrName 
                    + " Error: " 
                    + ex.getMessage()
                  );
                }
                return returnMap;
          }
        }
        else if (parseAttrListType.equals(CODE_TO_CODE_DETAIL) && codeSet.getPathCode() == 0) {
          // Zero path code: codes are stored singly with parent links. A value that isn't a key in
          // the detail map leads to no updates and an empty map.
          if(codeSetDetailMap.containsKey(attrValue)){
            //Retreive all parents up the hierarchy
            LinkedList<String> traversedCodes = new LinkedList<String>();
            traversedCodes.add(attrValue);                
            BcodeSetDetail nextCodeSetDetailChild = codeSetDetailMap.get(attrValue);
            // Walks parent links to the root, adding each code at the front so the list runs top
            // level first. E.g. C with parent B and B with parent A, whose parent is empty, gives
            // [A, B, C].
            while(nextCodeSetDetailChild.getParentCode() != null && 
               ! nextCodeSetDetailChild.getParentCode().equals(""))
            {
              nextCodeSetDetailChild = codeSetDetailMap.get(nextCodeSetDetailChild.getParentCode());
              traversedCodes.addFirst(nextCodeSetDetailChild.getCode());
            }

            try{
              //Iterate the names and codes from the specific level up to the top level
              String curTaxHeirCode = "";
              String cscAttrNameFname = "";
              String cscdAttrNameFname = "";
              JSONObject tempPair = null;
              String cscAttrName = "";
              String cscdAttrName = "";
              BcodeSetDetail detail = null;

              //get the codeset and description from the specific level backwards down to the top
               for(int idx = traversedCodes.size()-1; idx >= 0; idx--){
                  // idx serves both as depth in traversedCodes and as the index into the JSON
                  // list, so the list needs at least as many entries as the value has levels;
                  // otherwise getJSONObject throws and is caught below.
                  curTaxHeirCode = traversedCodes.get(idx);

                  tempPair = JSONAttributeList.getJSONObject(idx);

                  cscAttrName = tempPair.names().getString(0);
                  cscdAttrName = tempPair.getString(cscAttrName);

                  cscAttrNameFname = attrNameToSysIdMap.get(cscAttrName);
                  cscdAttrNameFname = attrNameToSysIdMap.get(cscdAttrName);

                   // Save the attribute names into the map in which the correct CustomFormatAttrValue can be found
                   returnMap.put(
                      cscAttrNameFname, 
                      putItemDataAttrVal(cri, cscAttrName, curTaxHeirCode, attrNameToSysIdMap)
                   );
 
                  // Get the description
                  detail =
                     codeSetDetailMap.get(curTaxHeirCode);
                  // Every traversed code came from the detail map, so its description is looked up
                  // directly with no null check.
                  desc = detail.getDescription();

                  returnMap.put(
                     cscdAttrNameFname,
                     putItemDataAttrVal(cri, cscdAttrName, desc, attrNameToSysIdMap)
                  );
               }

               //Handle lower levels that aren't populated to reset them
               if(traversedCodes.size() < JSONAttributeList.length()){
                  // Clears the pairs below the value's depth, walking back from the last JSON
                  // entry. E.g. four entries and depth 2 blank entries 3 and 2.
                  int leftOverPos = JSONAttributeList.length();
                  while(leftOverPos > traversedCodes.size()){
                     leftOverPos--;
                     tempPair = JSONAttributeList.getJSONObject(leftOverPos);

                     cscAttrName = tempPair.names().getString(0);
                     cscdAttrName = tempPair.getString(cscAttrName);

                     // The variable names are crossed here, but each put below still pairs a
                     // system id with the attribute name it was looked up from, so both attributes
                     // of the pair get "".
                     cscdAttrNameFname = attrNameToSysIdMap.get(cscAttrName);
                     cscAttrNameFname = attrNameToSysIdMap.get(cscdAttrName);

                     returnMap.put(
                        cscdAttrNameFname,
                        putItemDataAttrVal(cri, cscAttrName, "", attrNameToSysIdMap)
                     );
                     returnMap.put(
                        cscAttrNameFname,
                        putItemDataAttrVal(cri, cscdAttrName, "", attrNameToSysIdMap)
                     );
                  }
               }
               return returnMap;
            }catch(Exception ex){
              // Same reporting as the path-code branch; the map built so far is returned after the
              // catch.
              ex.printStackTrace();
              getLogger().severe(
                " - Failed update with format attribute name " 
                + attrName 
                + " Error: " 
                + ex.getMessage()
              );
              errMsg.append(
                " - Failed update with format attribute name " 
                + attrName 
                + " Error: " 
                + ex.getMessage()
              );
            }
          }  

        }
        // Reached for CODE_TO_ATTR or any other pairing value, for an unhandled indicator, or for
        // an unknown code; each of these returns an empty map.
        return returnMap;
   }
   
   /**
    * Returns the item's current value for a named attribute, or "" when the name has no system id
    * or the item holds no value object for it.
    */
   private static String getItemDataAttrVal(
     CustomRepositoryItem itemData,
     String attrName,
     HashMap<String, String> attrNameToSysIdMap
   ) throws Exception {
     String retVal = "";
     String attrFName = attrNameToSysIdMap.get(attrName);
     if(attrFName != null){
         CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
        if(cfav != null){
           retVal = cfav.getValue();
        }
     }

      return retVal;
   }

   /**
    * Reuses the item's existing value object, so the new value is set on the item itself. A new
    * object is created only when the item has none. When the name has no system id, null is
    * returned, and the caller's map then gets a null key and a null value.
    */
   private static CustomFormatAttrValue putItemDataAttrVal(
     CustomRepositoryItem itemData,
     String attrName,
     String attrValue,
     HashMap<String, String> attrNameToSysIdMap
   ) throws Exception {
     CustomFormatAttrValue retVal = null;
     String attrFName = attrNameToSysIdMap.get(attrName);
     if(attrFName != null){
        retVal = itemData.getItemMap().get(attrFName);
        if(retVal == null){
          retVal = new CustomFormatAttrValue(attrFName, attrValue);
        }   
        retVal.setValue(attrValue);
     }

      return retVal;
   }
}
