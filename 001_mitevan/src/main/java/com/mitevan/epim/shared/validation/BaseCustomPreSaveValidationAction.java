/*
 * Base for pre-save callouts. It holds the session and the master-detail object, which arrive
 * through final setters, and one static logger shared by every instance. It also supplies helpers
 * that turn a format attribute into its "F_" plus numeric id system name, or into a
 * CustomFormatAttrValue carrying that name and a value. Subclasses get an empty property map
 * unless they override it.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.OrderedHashMap;

public abstract class BaseCustomPreSaveValidationAction implements CustomPreSaveValidationAction {
    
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
	 * An attribute whose id is 42 yields "F_42"; a null attribute yields null rather than an
	 * error.
	 */
	public String getAttributeSystemName(BformatAttr fa) throws Exception {
		String retStr = null;
		if (fa != null) {
			retStr = "F_" + fa.getFormatAttrId().intValue();
		}
		return retStr;
	}
	
	public CustomFormatAttrValue getAttributeCustomFormatAttrValue(BformatAttr fa, String value) throws Exception {
		CustomFormatAttrValue retVal = null;
		if (fa != null) {
			String fName = "F_" + fa.getFormatAttrId().intValue();
			retVal = new CustomFormatAttrValue( fName, value);
		}
		return retVal;
	}
	

    /**
     * Takes a system name that is already built and skips the id step; a null name returns null
     * instead of a value object.
     */
    public CustomFormatAttrValue getAttributeCustomFormatAttrValue(String attrSysIdName, String value) throws Exception {
        CustomFormatAttrValue retVal = null;
        if (attrSysIdName != null) {
            retVal = new CustomFormatAttrValue( attrSysIdName, value);
        }
        return retVal;
    }

}
