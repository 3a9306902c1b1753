package com.mitevan.epim.shared.validation;

import java.util.Collection;
import java.util.HashMap;

/**
 * Validates the property values a user enters when configuring a validation action, one key at a
 * time, with the other entered values in itemMap; errMsg carries the rule's message.
 */
public interface CustomPropertyValidationAction {
    
    /**
     * Return a list of the property keys that must be set
     * for the validation action.
     * 
     * @return the property list
     * @throws Exception
     */
    public Collection<String> getPropertyKeyList() throws Exception;

    /**
     * Action that validates an input added by the user according to some logic
     * 
     * @param propertyKey - key of the property being validated
     * @param propertyValue - value of the property being validated
     * @param itemMap - Map of all the other properties that are on the validation
     * @param propertyMap - Map of properties defined for the validation
     * @param errMsg - error message returned by the rule
     * 
     * @return whether or not the inputs added by user were validated according to the logic
     * @throws Exception
     */
    public boolean validate(String propertyKey, Object propertyValue, HashMap<String, Object> itemMap, 
        HashMap<String, Object> propertyMap, StringBuffer errMsg) throws Exception;

}
