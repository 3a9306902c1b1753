package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;

import org.hibernate.Session;

/**
 * The methods of this interface are related to the validation actions
 * executed by the Validation Manager.
 */
public interface CustomPreSaveValidationAction {
	
	/**
	 * Associate a Bsession instance with the class instance
	 * @param bsession the session
	 */
	public void setBsession(Bsession bsession);

	/**
	 * Pass the MasterDetailObject associated with the
	 * repository item object.
	 * 
	 * @param mdo - the repository
	 */
	public void setMasterDetailObject(MasterDetailObject mdo);
	
	/**
	 * Return a list of the property keys that must be set
	 * for the validation action.
	 * 
	 * @return the property list
	 * @throws Exception
	 */
	public Collection<String> getPropertyKeyList() throws Exception;

	/**
	 * Return a list of the property keys that must be set
	 * for the validation action along with the accepted types and
	 * range/options.
	 * 
	 * @return the property list
	 * @throws Exception
	 */
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception;
        
     
     /**
     * Action that validates an attribute according to some logic
     * 
     * @param attrName - name of the attribute being validated
     * @param attrValue - value of the attribute being validated
     * @param itemObject - the object being checked
     * @param propertyHash - the set of properties that must be present on the rule
     * @param errMsg - error message returned by the rule
     * @param session - the Hibernate session
     * @param conn - the database connection
     * 
     * @return the attribute values to set, keyed by attribute system id
     * @throws Exception
     */
    public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, 
        ItemObject itemObject, HashMap<String, String> propertyHash, StringBuffer errMsg,
        org.hibernate.Session session, java.sql.Connection conn) throws Exception;
}
