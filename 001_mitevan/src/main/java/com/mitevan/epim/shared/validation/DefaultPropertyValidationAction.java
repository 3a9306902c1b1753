/*
 * Sample property validator offering three generic keys and accepting only a value whose text is
 * 22.
 */
package com.mitevan.epim.shared.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DefaultPropertyValidationAction implements CustomPropertyValidationAction {
	
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>() ;
		propertyList.add("Property 1") ;
		propertyList.add("Property 2") ;
		propertyList.add("Property 3") ;
		return propertyList ;
	}
	
	public boolean validate(String pkeyValue, Object propertyObj, HashMap<String, Object> objectPropertyHash, HashMap<String, Object> rulePropertyHash, StringBuffer errMsg) throws Exception
	{
		// Compares the string form, so an Integer 22 and the string "22" both pass; a null
		// propertyObj throws NullPointerException.
		if (!propertyObj.toString().equals("22")) {
			errMsg.append("value is not 22") ;
			return false ;
		}
		
		return true ;
	}

}
