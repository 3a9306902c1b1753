/*
 * Defines the contract for a rule-driven validation action: callers inject the master-detail
 * object and session, then call validate with a rule, an attribute, the item and the rule's
 * properties, getting a pass/fail result and any messages appended to validationMsg.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.Collection;
import java.util.HashMap;

public interface CustomValidationAction {
	public void setMasterDetailObject(MasterDetailObject mro) ;
	public void setBsession(Bsession bsession) ;
	public boolean validate(String ruleName, String formatAttrFName, ItemObject itemObj, 
			HashMap<String, String> rulePropertyHash, StringBuffer validationMsg) throws Exception ;
	/**
	 * Variant for checking one attribute value, taking the Brule object and the value itself
	 * instead of a rule name.
	 */
	public boolean validate(Brule attrValidationRule, String fpAttrFName, String attrValue, ItemObject itemObj, 
			HashMap<String, String> rulePropertyHash, StringBuffer validationMsg) throws Exception ;
	public Collection<String> getPropertyKeyList() throws Exception ;
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception ;
}
