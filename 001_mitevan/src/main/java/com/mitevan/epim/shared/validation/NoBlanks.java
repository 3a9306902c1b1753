/*
 * Fails a value that still contains a space after trimming its ends, while a null or empty value
 * passes. When the "Is Repeatable" property holds "true" or "yes", the value is first split on the
 * "Repeatable Separator" property and each piece is checked in the same way. A repeatable rule
 * with no separator, or one that is only whitespace, fails with a setup message instead. Property
 * keys are matched ignoring case, and every message goes into errMsg.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class NoBlanks extends BaseCustomValidationAction {
	private static final String PROPERTY_NAME_IS_REPEATABLE = "Is Repeatable";
	private static final String PROPERTY_NAME_SEPARATOR = "Repeatable Separator";	

	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		// Working property set:
		propertyList.add( PROPERTY_NAME_IS_REPEATABLE );
		propertyList.add( PROPERTY_NAME_SEPARATOR );
		return propertyList;
	}

	public boolean validate(String attrName, String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		boolean isValid = true;
		boolean isRepeatable = false;
		String separator = null;
		if (attrValue == null || attrValue.length() < 1) {
			isValid = true;
		} else {
			if(propertyHash != null && propertyHash.size() > 0){
				Iterator<String> iter = propertyHash.keySet().iterator();
				// isValid never changes inside this scan, so every key is visited; if two keys
				// differ only by case, the separator comes from whichever one the HashMap yields
				// last.
				while(iter.hasNext() && isValid){
					String key = iter.next();
					if(key.equalsIgnoreCase(NoBlanks.PROPERTY_NAME_IS_REPEATABLE)){
						String isRepeatableStr = propertyHash.get(key);
						// This is a lowercase substring test, so "TRUE", "Yes" or "yes please" all
						// turn the repeatable mode on.
						if(isRepeatableStr != null && (isRepeatableStr.toLowerCase().contains("true") || isRepeatableStr.toLowerCase().contains("yes"))){
							isRepeatable = true;
						}
					}else if(key.equalsIgnoreCase(NoBlanks.PROPERTY_NAME_SEPARATOR)){
						separator = propertyHash.get(key);
					}
				}
			}
			if(isRepeatable){
				if(isRepeatable&&(separator==null||separator.trim().length() == 0)){
					errMsg.append("NoBlanks validation is not set up properly, it is missing separator property value");
					isValid = false;
					return isValid;
				}
				Vector<String> vector = StringUtils.parseString(attrValue, separator, null);
				for(String str : vector){
					// Trimming first means only inner spaces count: if parsing "ab, c d" on ","
					// gives "ab" and " c d", the second piece trims to "c d" and fails. Tabs are
					// not checked.
					isValid = str.trim().indexOf(" ") == -1;
					if(!isValid){
						errMsg.append("Spaces are not allowed.");
						return isValid;
					}
				}
			}else{
				// Same rule for a single value: "a b" fails, " ab " passes.
				isValid = attrValue.trim().indexOf(" ") == -1;
				if(!isValid){
					errMsg.append("Spaces are not allowed.");
				}
			}
		}
		return isValid;
	}
}
