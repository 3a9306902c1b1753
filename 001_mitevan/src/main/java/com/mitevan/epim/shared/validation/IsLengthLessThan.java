package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This rule is to check value length is less than Max Length. 
 * Separate value to get each sub-value if separator exist based on property value.
 *
 */
public class IsLengthLessThan extends BaseCustomValidationAction {
	
	private static final String PROPERTY_NAME_IS_REPEATABLE = "Is Repeatable";
	private static final String PROPERTY_NAME_SEPARATOR = "Repeatable Separator";
	private static final String PROPERTY_NAME_MAX_LENGTH = "Maximum Length";
	
	/** 
	 * Provides the property names of this rule:
	 * 		- 'Is Repeatable': whether the value holds several sub-values
	 *      - 'Repeatable Separator': the separator used to split the value into sub-values
	 *      - 'Maximum Length' 
	 *  
	 * @throws Exception if a problem occurs
	 * @return the list of property names
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception
	{
		ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(PROPERTY_NAME_IS_REPEATABLE);
        propertyList.add(PROPERTY_NAME_SEPARATOR);
        propertyList.add(PROPERTY_NAME_MAX_LENGTH);
        
        return propertyList;
	}

	/**
	 * @throws Exception if a problem occurs
	 * @return 
	 * <p>true if the value is blank or its length (each sub-value's length if repeatable) is less than Max Length; false otherwise</p>
	 */
	@Override
	public boolean validate(String attrName, String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg) throws java.lang.Exception
	{
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);

		boolean isValid = true;
		boolean isRepeatable = false;
		String separator = null;
		// This stays -1 when Maximum Length is missing or not an integer. Then every non-blank
		// value fails, since no length is below -1.
		int maxLength = -1;
		
		// A blank value passes before any property is read, so a missing property goes unnoticed
		// for blank values.
		if (attrValue == null || attrValue.length() < 1)
		{
			return true;
		}
		
		if (propertyHash != null && propertyHash.size() > 0)
		{
			Iterator<String> iter = propertyHash.keySet().iterator();
			while (iter.hasNext() && isValid)
			{
				String key = iter.next();
				// Property keys are matched ignoring case.
				if (key.equalsIgnoreCase(PROPERTY_NAME_IS_REPEATABLE))
				{
					String isRepeatableStr = propertyHash.get(key);
					// Any value containing "true" or "yes" in any case turns this on. For example,
					// "Yes, split" counts.
					if (isRepeatableStr != null && (isRepeatableStr.toLowerCase().contains("true") ||
							isRepeatableStr.toLowerCase().contains("yes")))
					{ 
						isRepeatable = true;
					}
				}
				else if (key.equalsIgnoreCase(PROPERTY_NAME_SEPARATOR))
				{
					separator = propertyHash.get(key);
				}
				else if (key.equalsIgnoreCase(PROPERTY_NAME_MAX_LENGTH))
				{
					String keyValue = propertyHash.get(key);
					try
					{
						maxLength = Integer.parseInt(keyValue);
					}
					catch(Exception e)
					{
						getLogger().severe("IsLengthLessThan:" + "can not convert " + PROPERTY_NAME_MAX_LENGTH+".");
					}
				}
	    	}
		}
		
		// If it is repeatable attribute
		if (isRepeatable)
		{
			// A separator made only of whitespace counts as missing.
			if (isRepeatable && 
				(separator == null || separator.trim().length() == 0))
			{
				errMsg.append("IsLengthLessThan custom validation is not set up properly, it is missing separator property value");
				isValid = false;
			}
			else
			{	// separate field values and check in loop
				Vector<String> vector = StringUtils.parseString(attrValue, separator, null);
				Iterator iterator = vector.iterator();
				while (iterator.hasNext())
				{
					// check field one by one, return when field that is longer than max length is detected
					String str = (String) iterator.next();
					// The comparison is strict and made after trimming. With a maximum of 10, a
					// 10-character value fails and a 9-character value passes.
					isValid = (str.trim().length() < maxLength); 
					if (!isValid)
					{	// no need to check the rest if invalid field is found, since the error message will be the same
						errMsg.append("Exceeded maximum length of " + maxLength);
						break;
					}
				}
			}
		}
		else // single field, check field directly
		{
			isValid = (attrValue.trim().length() < maxLength);
			if (!isValid)
			{
				errMsg.append("Exceeded maximum length of " + maxLength);
			}
		}
		return isValid;
	}

}
