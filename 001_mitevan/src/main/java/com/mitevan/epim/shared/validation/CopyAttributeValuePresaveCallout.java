/*
 * Pre-save callout that copies attribute values within one repository item. A JSON object property
 * drives it: each key is a source attribute name and each value a target attribute name. Names are
 * translated to system ids through a cached map for the master repository. Each source value is
 * read from the item's value map and set on the target's value object, which is returned keyed by
 * the target system id. An empty or missing property map yields an empty result; unreadable JSON
 * is reported in errMsg, and whatever was already gathered is still returned.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.hibernate.Session;
import org.json.JSONObject;

public class CopyAttributeValuePresaveCallout extends BaseCustomPreSaveValidationAction{

    private static String ATTRIBUTE_LIST_JSON = "Attribute List JSON";
    
    public Collection<String> getPropertyKeyList() throws Exception{
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(ATTRIBUTE_LIST_JSON);
        return propertyList;
    }

    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception{
        OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
        // Declares the single JSON property; the array holds the type, category and label slots
        // described in the base class, with only the type filled.
        propertyList.put(ATTRIBUTE_LIST_JSON, new String[]{"1", "", ""});
        return propertyList;
    }

    public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData,
                      HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn)
                      throws Exception{
        getLogger().fine("Enter with attrName = " + attrName  + ", attrValue = " + attrValue);

        HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
        
        CustomRepositoryItem cri = (CustomRepositoryItem)itemData;
        
        if(propertyHash == null || propertyHash.size() == 0) {
            return returnMap;
        }
        
        MasterRepositoryObject mro =  cri.getMasterDetailObject();
        // Falls back to loading the master detail by repository id when the item carries none,
        // since the attribute-name map is keyed by master repository id.
        if (mro == null){
          // the item has no master detail attached, load it from the repository
          mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
        }
  
        HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
        
        String JSONAttributeListStr = propertyHash
                .get(ATTRIBUTE_LIST_JSON);
        try {
            JSONObject JSONAttributeList = new JSONObject(JSONAttributeListStr);
            if(JSONAttributeList != null) {
                // Example: {"Color":"Colour"} reads Color's value and sets it on Colour. A source
                // name with no system id copies an empty string; a target name with no system id
                // adds a null value under a null key.
                for(String sourceAttr: JSONAttributeList.keySet()) {
                    String targetAttr = JSONAttributeList.getString(sourceAttr);
                    String s = attrNameToSysIdMap.get(sourceAttr);
                    String targetAttrFname = attrNameToSysIdMap.get(targetAttr);
                    String srcAttrVal = getItemDataAttrVal(cri, sourceAttr, attrNameToSysIdMap);
                    returnMap.put(targetAttrFname, putItemDataAttrVal(cri, targetAttr, srcAttrVal, attrNameToSysIdMap));
                }
            }
        } catch (Exception e) {
            getLogger().severe("Empty attribute JSON string");
            errMsg.append("Empty attribute JSON string");
        }
        
        return returnMap; 
    }
    
    /**
     * Returns an empty string, never null, when the name has no system id or the item holds no
     * value object for it.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception {
        String retVal = "";
        String attrFName = attrNameToSysIdMap.get(attrName);
        if(attrFName != null) {
            CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
            if(cfav != null) {
                retVal = cfav.getValue(); 
            }
        }
        return retVal;
    }
    
    /**
     * Reuses the target's value object from the item map when one is present, otherwise creates
     * one, and sets the value either way; returns null when the name has no system id.
     */
    private static CustomFormatAttrValue putItemDataAttrVal(CustomRepositoryItem itemData, String attrName, String attrValue, HashMap<String, String> attrNameToSysIdMap) throws Exception {
        CustomFormatAttrValue retVal = null;
        String attrFName = attrNameToSysIdMap.get(attrName);
        if(attrFName != null) {
            retVal = itemData.getItemMap().get(attrFName);
            if (retVal == null) {
                retVal = new CustomFormatAttrValue(attrFName, attrValue);
            }
            retVal.setValue(attrValue);
        }
        return retVal; 
    }
}
