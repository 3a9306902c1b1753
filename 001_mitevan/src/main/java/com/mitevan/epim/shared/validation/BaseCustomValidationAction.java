/*
 * Base for validation actions: it keeps the injected session and master-detail object, a shared
 * static logger and an empty default property map. Its rule-aware validate drops the rule and
 * forwards to the five-argument validate, which subclasses override with the real check. The
 * default check writes a warning to standard error and returns true, so an action that overrides
 * neither method accepts every value.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.HashMap;

public abstract class BaseCustomValidationAction implements CustomValidationAction {
    
    protected Bsession bsession;
    protected MasterDetailObject masterDetailObject;
    
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	public EPIMLogger getLogger(){
		return logger;
	}

    public final void setBsession(Bsession bsession) {
        this.bsession =  bsession;
    }
    
    public final void setMasterDetailObject (MasterDetailObject masterDetailObject) {
        this.masterDetailObject = masterDetailObject;
    }
	
	//
     // return an ordered hash map, in which each entry key is the name of the property, the entry value is an array
    //  of the property type, category, label
    //
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
		return new OrderedHashMap<String, String[]>();
	}
    
    /**
     * Subclasses that need the rule override this overload; those that don't only implement the
     * shorter one and still receive calls made with a rule.
     */
    public boolean validate(Brule rule, String attrName, String attrValue, ItemObject itemData,
                            HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {

        return validate(attrName, attrValue, itemData, propertyHash, errMsg);
    }

    public boolean validate(String attrName, String attrValue, ItemObject itemData,
                            HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
        System.err.println("Should be impelemented in the subclass, and not come here!!");
        return true;
    }

}
