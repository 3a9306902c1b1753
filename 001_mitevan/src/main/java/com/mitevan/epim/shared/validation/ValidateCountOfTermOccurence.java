/*
 * Counts how often a term occurs in an attribute value and fails when the count falls outside an
 * inclusive minimum and maximum. The term and both bounds come from rule properties. Any of them
 * written as [name] is read instead from that attribute of the same item, through the repository's
 * map from attribute name to system id. getPropertyKeyList and getPropertyKeyTypeMap publish the
 * same three property names in the same order.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ValidateCountOfTermOccurence extends BaseCustomValidationAction {
	
	private static final String MARKETING_TERM = "marketingTerm";
	private static final String MARKETING_TERM_MIN_COUNT = "marketingTermMinCount";
	private static final String MARKETING_TERM_MAX_COUNT = "marketingTermMaxCount";

	public ValidateCountOfTermOccurence() {

	}

	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList= new ArrayList<String>();
		propertyList.add(MARKETING_TERM);
		propertyList.add(MARKETING_TERM_MIN_COUNT);
		propertyList.add(MARKETING_TERM_MAX_COUNT);

		return propertyList;
	}

	/**
	 * Keys match getPropertyKeyList in the same order, each with a three-element string array.
	 */
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		propertyList.put(MARKETING_TERM, new String[] { "0", "", "" });
		propertyList.put(MARKETING_TERM_MIN_COUNT, new String[] { "0", "", "2" });
		propertyList.put(MARKETING_TERM_MAX_COUNT, new String[] { "0", "", "5" });
		
		return propertyList;
	}

	/**
	 * itemData must be a CustomRepositoryItem or the cast below throws. Exceptions from the
	 * repository and cache lookups are not caught here and reach the caller.
	 */
	@Override
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
		boolean valid= true;
		
		if (attrValue == null || attrValue.length() == 0)
		{
			return true;
		} 
		
		CustomRepositoryItem cri= (CustomRepositoryItem) itemData;
		
		// Falls back to loading the master repository by id when the item does not carry it; the
		// name-to-id map is then fetched by that repository's id.
		MasterRepositoryObject mro = cri.getMasterDetailObject();
		if (mro == null)
		{
			// The item contains the repositoryId, not the master repository object
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
		}
		
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
		
		String marektingTerm = propertyHash.get(MARKETING_TERM);
		// With no term configured there is nothing to count, so the rule passes.
		if (marektingTerm == null || marektingTerm.length() == 0)
		{
			return true;
		}
		marektingTerm = marektingTerm.trim();
		
		String marektingTermMinCountStr = propertyHash.get(MARKETING_TERM_MIN_COUNT);
		if (marektingTermMinCountStr == null || marektingTermMinCountStr.length() == 0)
		{
			// default 
			marektingTermMinCountStr="0";
		}
		marektingTermMinCountStr = marektingTermMinCountStr.trim();

		String marektingTermMaxCountStr = propertyHash.get(MARKETING_TERM_MAX_COUNT);
		if (marektingTermMaxCountStr == null || marektingTermMaxCountStr.length() == 0)
		{
			// default 
			marektingTermMaxCountStr = "99999999";
		}
		marektingTermMaxCountStr = marektingTermMaxCountStr.trim();

		// A term written as [name] is replaced by the item's untrimmed value of that attribute. An
		// unmapped name or missing value gives an empty term, which countMatches counts as 0
		// occurrences.
		if (marektingTerm.charAt(0) == '[' && marektingTerm.charAt(marektingTerm.length() - 1) == ']')
		{
			// this is an attribute mapping - go get the actual parameter
			String attrLookup = marektingTerm.substring(1, marektingTerm.length() - 1);
			
			// Go get the value from the current item
			marektingTerm = getItemDataAttrVal(cri, attrLookup, attrNameToSysIdMap);
		}
		
		if (marektingTermMinCountStr.charAt(0) == '[' && marektingTermMinCountStr.charAt(marektingTermMinCountStr.length() - 1) == ']')
		{
			// this is an attribute mapping - go get the actual parameter
			String attrLookup = marektingTermMinCountStr.substring(1, marektingTermMinCountStr.length() - 1);
			
			// Go get the value from the current item
			marektingTermMinCountStr = getItemDataAttrVal(cri, attrLookup, attrNameToSysIdMap);
		}

		if (marektingTermMaxCountStr.charAt(0) == '[' && marektingTermMaxCountStr.charAt(marektingTermMaxCountStr.length() - 1) == ']')
		{
			// this is an attribute mapping - go get the actual parameter
			String attrLookup = marektingTermMaxCountStr.substring(1, marektingTermMaxCountStr.length() - 1);
			
			// Go get the value from the current item
			marektingTermMaxCountStr = getItemDataAttrVal(cri, attrLookup, attrNameToSysIdMap);
		}
		
		// Unparsable bounds, including an empty result from a [name] lookup, fall back to 0 and
		// 999999. A missing max property arrives here as "99999999" and parses to that.
		int marektingTermMinCount = 0;
		try
		{
			marektingTermMinCount = Integer.parseInt(marektingTermMinCountStr);
		}
		catch (Exception e)
		{
		}

		int marektingTermMaxCount = 999999;
		try
		{
			marektingTermMaxCount = Integer.parseInt(marektingTermMaxCountStr);
		}
		catch (Exception e)
		{
		}
		
		// countMatches counts non-overlapping, case-sensitive occurrences: term "aa" in "aaaa"
		// gives 2, and with min 2 and max 5 that passes.
		int occurance = StringUtils.countMatches(attrValue, marektingTerm);
		
		// Both bounds are inclusive, and a count below the minimum is reported without checking
		// the maximum.
		if (occurance >= marektingTermMinCount)
		{
			if (occurance <= marektingTermMaxCount)
			{
				valid = true;
			}
			else
			{
				valid = false;
				errMsg.append(marektingTerm + " occurs " + occurance + " times which is more than the maximum of " + marektingTermMaxCount);
			}
		}
		else
		{
			valid = false;
			errMsg.append(marektingTerm + " occurs " + occurance + " times which is less than the minimum of " + marektingTermMinCount);
		}
		
		return valid;
	}

	/**
	 * Looks up the item's value for a readable attribute name by first mapping it to its system
	 * id. Returns an empty string when the name is not mapped or the item has no value for it.
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap)
		throws Exception
	{
		String retVal = "";
		
		String attrFName = attrNameToSysIdMap.get(attrName);
		if (attrFName != null)
		{
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if (cfav != null)
			{
				retVal = cfav.getValue();
			}
		}
		return retVal;
	}

	public static void main(String[] args)
	{
	}
}
