/*
 * Pre-save callout that sets an attribute to a "min-max" range computed from a repeating numeric
 * source attribute on the same item. validate finds the repository detail, maps attribute names to
 * system ids through DataCacheManager, reads the source value with getItemDataAttrVal and splits
 * it on the source attribute's repeat separator. It then computes the minimum and maximum and
 * writes them through putItemDataAttrVal. The returned map, keyed by the target's system id,
 * carries the changed value; it stays empty when there is nothing to do.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.hibernate.Session;

public class UpdateMinMaxRangePresaveCallout extends BaseCustomPreSaveValidationAction {
    /**
     * The single property key; its value names the attribute whose repeated numbers are ranged.
     */
    private static String SOURCE_ATTRIBUTE = "Source Attribute";
    
    public UpdateMinMaxRangePresaveCallout() {
        super();
    }
    
    public Collection<String> getPropertyKeyList() throws Exception {
        ArrayList<String> propertyList = new ArrayList<String>();
            propertyList.add(SOURCE_ATTRIBUTE);
        return propertyList;
    }

    /**
    * Returns a map from each property key to its type descriptor.
    */
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
        OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
        propertyList.put(SOURCE_ATTRIBUTE, new String[] { "0", "", "" });
        return propertyList;
    }
    
    public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData, 
                HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn) throws Exception {
            getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
            HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
            // The cast happens before any input check, so itemData must be a CustomRepositoryItem
            // even when attrName is empty.
            CustomRepositoryItem cri = (CustomRepositoryItem) itemData;
        if (attrName == null || attrName.length() == 0)
            return returnMap;

        if (propertyHash == null || propertyHash.size() == 0)
            return returnMap;

        String sourceAttribute = propertyHash.get(SOURCE_ATTRIBUTE);
        if (sourceAttribute == null || sourceAttribute.equals("")) {
            getLogger().severe("The property " + SOURCE_ATTRIBUTE + " has no value specified. ");
            errMsg.append("The property " + SOURCE_ATTRIBUTE + " has no value specified. ");
            return returnMap;
        } 

        // Uses the detail object already on the item when present, otherwise loads it by the
        // item's repository id.
        MasterDetailObject mro = cri.getMasterDetailObject();
        if (mro == null) {
            mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
        }
        HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
        //get the attribute system id from the attribute name
        String attrAttachedToRuleFName = attrNameToSysIdMap.get(attrName);
        String sourceAttrFname = attrNameToSysIdMap.get(sourceAttribute);
            // The first two characters of the system id are dropped and the remainder must parse
            // as a Long to find the source attribute's definition, from which the repeat separator
            // is taken.
            String parsedAttr =sourceAttrFname.substring(2);
        BformatAttr srcAttr = mro.getBformatAttr(Long.valueOf(parsedAttr));
        String separator = srcAttr.getRepeatSeparator();
        //lookup source attribute value by attr system id in item data            
        String srcAttrVal = getItemDataAttrVal(cri, sourceAttribute, attrNameToSysIdMap);
        if (srcAttrVal == null || srcAttrVal.length() == 0)
            return returnMap;
        //parse into min max value, update the corresponding item data. (LHS attrname, rhs value=minvalue-maxvalue)
        Vector<String> allAttrValues = StringUtils.parseString(srcAttrVal, separator, null);
        // Two passes over the parsed values: the first finds the minimum and the second the
        // maximum, each starting from the first element; any non-numeric element throws
        // NumberFormatException out of validate.
        double mix = Double.parseDouble(allAttrValues.get(0));
            double min = mix;
            for(int i=1; i < allAttrValues.size();i++){
                double temp = Double.parseDouble(allAttrValues.get(i));
                if(mix>temp){
                    mix= temp;
                }
            }
            min = mix;
            mix = Double.parseDouble(allAttrValues.get(0));
            for(int i=1; i < allAttrValues.size();i++){
                double temp = Double.parseDouble(allAttrValues.get(i));
                if(mix<temp){
                    mix= temp;
                }
            }
            double max = mix;
            // Doubles are concatenated as Java prints them, e.g. values 5, 2, 9 give "2.0-9.0",
            // and a negative minimum gives a string like "-3.0-4.0".
            String targetValue =min+"-"+max ;
       
        try{
            // Exceptions from building the value object are caught and ignored, leaving the map
            // empty; if attrName has no system id, a null value is stored under a null key.
            returnMap.put(attrAttachedToRuleFName, putItemDataAttrVal(cri, attrName, targetValue, attrNameToSysIdMap));
        }catch(Exception e ){
        }
        return returnMap;
    }


    /**
     * Resolves the attribute name to its system id and reads the current value from the item map,
     * giving an empty string rather than null when either lookup fails.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String,String> attrNameToSysIdMap) throws Exception {
        String retVal = "";

        String attrFName = attrNameToSysIdMap.get(attrName);

        if (attrFName != null) {
            CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
            if (cfav != null) {
                retVal = cfav.getValue();        
            }
        }

        return retVal;
    }


    /**
     * Reuses the item's existing value object when there is one, so setting the value also changes
     * the item; otherwise it creates a new object that is not added to the item map. Returns null
     * when the name has no system id.
     */
    private static CustomFormatAttrValue putItemDataAttrVal(CustomRepositoryItem itemData, String attrName, String attrValue, HashMap<String,String> attrNameToSysIdMap) throws Exception {
        CustomFormatAttrValue retVal = null;
        String attrFName = attrNameToSysIdMap.get(attrName);

        if (attrFName != null) {
            retVal = itemData.getItemMap().get(attrFName);
            if (retVal == null) {
                retVal = new CustomFormatAttrValue(attrFName, attrValue);
            }
            retVal.setValue(attrValue);
        }

        return retVal;
    }
}
