package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.Bsession;

import java.util.Collection;
import java.util.HashMap;

/**
 * This is the Item Data interface class for custom extension.
 * Application interface implements this class to manipulate repository item data on DB
 *
 */
public interface ItemObject {
    
    /**
     * Get data value by attribute names list.
     *
     * @param  attrNames a list of attribute name
     * @throws Exception if a problem occurs
     * @return attribute names to value hash.
     */
    public HashMap<String, String> getDataByFormatAttrName (Collection<String> attrNames)
        throws Exception;
    
    /**
     * Get data value by individual attribute name
     *
     * @param  attrName the attribute name
     * @throws Exception if a problem occurs
     * @return Specific attribute value
     */
    public String getDataByFormatAttrName (String attrName)
            throws Exception;

    /**
     * Return the code set description of the formula attribute
     *
     * @param attributeSysID Attribute System ID
     * @param session the session
     * @throws Exception if a problem occurs
     * @return Specific attribute value
     */
    public String getCodeSetDescriptionDataByFormatAttrName(String attributeSysID, Bsession session)
            throws Exception;
    
    /**
     * Get the item ID list by a list of conditions
     * 
     * @param  conditionList - search condition list.
     * @param  isANDIndicator - indicate how the above search conditionList is processed
     * @throws Exception if a problem occurs
     * @return List of item ID that matched specified search conditions.
     */
    public Collection<Long> getItemIdByCondition (Collection<ItemSearchCondition>conditionList, boolean isANDIndicator) 
        throws Exception; 
    
    /**
     * Get the item object by item ID
     * 
     * @param  itemId the item ID
     * @throws Exception if a problem occurs
     * @return Single instance of item object
     */
    public ItemObject getItemById(Long itemId)
        throws Exception;
    
    /**
     * Update item information to DB from attribute name to value hash
     *
     * @param  attrValueHash attribute name to value hash <attribute name, attribute value>.
     * @throws Exception if a problem occurs
     */
    public void updateItemDataByFormatAttrHash(HashMap<String, String> attrValueHash)  
        throws Exception;
    
    /**
     * Update item information to DB from attribute name to value hash
     *
     * @param  attrValueHash attribute name to value hash <attribute name, attribute value>.
     * @param  isValidate whether to validate
     * @throws Exception if a problem occurs
     */
    public void updateItemDataByFormatAttrHash(HashMap<String, String> attrValueHash, boolean isValidate)  
        throws Exception;
    
    /**
     * Update item data information to DB.
     * Single Attribute name and value.
     *
     * @param  attrName - attribute name
     * @param  attrValue - attribute value
     * @exception Exception if a problem occurs
     */
    public void updateItemDataByFormatAttrName(String attrName, String attrValue)  
        throws Exception;

    /**
     * Update item data information to DB.
     * Single Attribute name and value.
     *
     * @param  attrName - attribute name
     * @param  attrValue - attribute value
     * @param  isValidate - whether to validate
     * @exception Exception if a problem occurs
     */
    public void updateItemDataByFormatAttrName(String attrName, String attrValue, boolean isValidate)  
        throws Exception;

    /**
     * Get the current session object.
     * 
     * @return Bsession object
     */
    public Bsession getCurSession();

}
