/*
 * Placeholder validation action that advertises three generic property keys and accepts every
 * item.
 */
package com.mitevan.epim.shared.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DefaultCustomValidationAction extends BaseCustomValidationAction {
	
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>() ;
		propertyList.add("Rule Property 1") ;
		propertyList.add("Rule Property 2") ;
		propertyList.add("Rule Property 3") ;
		return propertyList ;
	}

	@Override
	public boolean validate(String ruleName, String formatAttrFName, ItemObject itemObj, 
			HashMap<String, String> rulePropertyHash, StringBuffer validationMsg) throws Exception {
		// Passes unconditionally and leaves validationMsg untouched, whatever properties are
		// given.
		return true;
	}
}
