/*
 * Generates a UPC or GTIN for an empty attribute during pre-save validation. The generated value
 * is a prefix plus a zero-padded sequence plus a computed check digit. validate reads the rule
 * properties first. It then takes the prefix either from the literal PREFIX property or from a
 * single linked item found by matching join-condition values. The sequence comes from that same
 * linked item, from a separate sequence repository, or from the item itself, and the result is
 * returned keyed by the target attribute's system id. The private helpers read and write item
 * values through an attribute-name to system-id map and build the AND equality search used for
 * both linked lookups.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class GenerateUPCorGTIN extends BaseCustomPreSaveValidationAction {
    /**
     * These strings are both the property names offered by getPropertyKeyList and
     * getPropertyKeyTypeMap and the keys that validate reads from propertyHash, so renaming one
     * changes the key the rule looks for.
     */
    private static String UPC_OR_GTIN = "UPC OR GTIN";
    private static String PREFIX = "PREFIX";
    private static String PREFIX_REPO = "PREFIX Repository";
    private static String PREFIX_ATTR = "PREFIX Attribute";
    private static String SEQUENCE_ATTR = "Sequence Attribute";
    private static String SEQUENCE_REPO = "Sequence Repository";

	/**
	 * There are 6 properties:
	 *  - UPC OR GTIN, chooses whether a UPC or a GTIN is generated.
	 *  - PREFIX, the prefix of the generated value.
	 *  - PREFIX Repository and PREFIX Attribute, the linked repository and attribute
	 *    the prefix is read from.
	 *  - Sequence Repository and Sequence Attribute, the linked repository and attribute
	 *    the sequence number is read from.
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
    	// The order here matches the order used in getPropertyKeyTypeMap.
    	ArrayList<String> propertyList = new ArrayList<String>();
    	propertyList.add(UPC_OR_GTIN);
        propertyList.add(PREFIX);
        propertyList.add(PREFIX_REPO);
        propertyList.add(PREFIX_ATTR);
        propertyList.add(SEQUENCE_REPO);
        propertyList.add(SEQUENCE_ATTR);
        return propertyList;
	}
	

	/**
	 * This method is regarded to provide the field names/types mapping. It components need to follow :
	 * 1. It should form like :
	 * <Map>
	 *      <Key (type:String), Value (type:String[])>
	 *      (UPC OR GTIN, [{type},{Values},{default}])
	 *      (Prefix, [0,"",""])
	 *      (Prefix Repository, [0,"",""])
	 *      (Prefix Attribute, [0,"",""])
	 *      (Sequence Repository, [0,"",""])
	 *      (Sequence Attribute, [0,"",""])
	 * </Map>
	 * 
	 * VALUE (String[]) should have 3 values:
	 * 1. {type} maps to a particular value type, please use the values below:
	 * 	  VALUE_TYPE_UNKNOWN 							= 0
	 *    VALUE_TYPE_DROP_DOWN_AND_TYPE_AHEAD 			= 2
	 *    Value type VALUE_TYPE_UNKNOWN means that it is only a simple string value.
	 *    Value type VALUE_TYPE_DROP_DOWN_AND_TYPE_AHEAD means the property has assigned values, with '|' as separator.
	 *    
	 * 2. {Values}
	 *    If {type} is VALUE_TYPE_UNKNOWN, {Values} is should be "", just put original string value here.
	 *    If {type} is VALUE_TYPE_DROP_DOWN_AND_TYPE_AHEAD, {Values} should be the value to choose, with '|' as separator, like "MISC|FEATURE".
	 *    
	 * 3. {default}
	 *    If {type} is VALUE_TYPE_DROP_DOWN_AND_TYPE_AHEAD, {default} should be the default value in the assigned values. 
	 *    
	 */
	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
    	OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
    	// validate compares this property case-insensitively against "UPC" and "GTIN", and any
    	// other text leaves newVal empty so nothing is returned.
    	propertyList.put(UPC_OR_GTIN, new String[] {"2", "UPC|GTIN", "UPC"});
    	propertyList.put(PREFIX, new String[] {"0", "", ""});
        propertyList.put(PREFIX_REPO, new String[] {"0", "", ""});
        propertyList.put(PREFIX_ATTR, new String[] {"0", "", ""});
        propertyList.put(SEQUENCE_REPO, new String[] {"0", "", ""});
        propertyList.put(SEQUENCE_ATTR, new String[] {"0", "", ""});
        return propertyList;
    }

	/**
	 * Returns an empty map when nothing is generated, and otherwise one entry mapping the target
	 * attribute's system id to its new value. Configuration problems are appended to errMsg and
	 * logged, and they end the method early without throwing.
	 */
	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg,
			Session session, Connection conn ) throws java.lang.Exception
	{
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = "
				+ attrValue);
		
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		// The cast means itemData must be a CustomRepositoryItem, because its item map and master
		// detail are used below.
		CustomRepositoryItem cri = (CustomRepositoryItem) itemData;
		
		// Checking 'UPC OR GTIN' and 'PREFIX' and 'Sequence Attribute'. 
		// Then we should compose the UPC OR GTIN value.
		if (attrName == null || attrName.length() == 0)
		{
			return returnMap;
		}
		else if (propertyHash == null || propertyHash.size() == 0)
		{
			return returnMap;
		}
		
		// If attrValue exists, we should do nothing
		if (attrValue != null && attrValue.length() != 0) 
		{
			// An attribute that already has a value is never overwritten, so generation happens
			// only once, on the first save with the field blank.
			return returnMap;
		}

		String upcOrGtin = propertyHash.get(UPC_OR_GTIN);
		String prefix = propertyHash.get(PREFIX);
		String prefixRepo = propertyHash.get(PREFIX_REPO);
		String prefixAttr = propertyHash.get(PREFIX_ATTR);
		String sequenceRepo = propertyHash.get(SEQUENCE_REPO);
		String sequenceAttribute = propertyHash.get(SEQUENCE_ATTR);

		if (upcOrGtin == null || upcOrGtin.equals(""))
		{
			getLogger().severe("The property " + UPC_OR_GTIN + " has no value specified. ");
			errMsg.append("The property " + UPC_OR_GTIN + " has no value specified. ");
			return returnMap;
		}
		else 
		if ((prefixRepo == null || prefixRepo.length() == 0 || 
				prefixAttr == null || prefixAttr.length() == 0) && 
			(prefix == null || prefix.equals("")))
		{
			getLogger().severe("The property " + PREFIX + " has no value specified. ");
			errMsg.append("The property " + PREFIX + " has no value specified. ");
			return returnMap;
		}
		if (sequenceAttribute == null || sequenceAttribute.equals(""))
		{
			getLogger().severe("The property " + SEQUENCE_ATTR + " has no value specified. ");
			errMsg.append("The property " + SEQUENCE_ATTR + " has no value specified. ");
			return returnMap;
		}
		
		boolean gotSequence = false;
		String sequenceAttrVal = "";
		// Prefix lookup: the link relationship named by PREFIX Repository gives the parent
		// repository, and each join condition pairs a parent attribute with the value of the
		// matching child attribute on this item. All pairs must match.
		if (prefixRepo != null && prefixRepo.length() > 0 && 
			prefixAttr != null && prefixAttr.length() > 0)
		{
			HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>();
			MasterRepositoryObject parentMro = null;
			HashMap<String, String> parentAttrNameToSysIdMap = null;
			// The link is first found by name and then fetched again by its id with the extra true
			// argument, and only the second result is used for the repository and join conditions.
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(prefixRepo, bsession);
			if (lr != null)
			{
				lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
				parentMro = RepositoryFacade.getInstance().getMasterDetail(
						lr.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
				parentAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lr.getBmasterRepository().getMasterRepositoryId());
				Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
				if (jcList != null)
				{
					Iterator<?> jcIter = jcList.iterator();
					while (jcIter.hasNext())
					{
						BlinkJoinCondition jc = (BlinkJoinCondition) jcIter.next();
						String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
						String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
						String childAttrVal = itemData.getDataByFormatAttrName(childAttr);
						// If two join conditions share a parent attribute, the later one replaces
						// the earlier value in this map.
						searchAttrNameToValMap.put(parentAttr, childAttrVal);
					}
				}
			}
	        BtextSearchConfig textSearchConfig = setupTextSearchConfig(
	        		searchAttrNameToValMap, parentAttrNameToSysIdMap, parentMro, cri);
		    CustomRepositoryItemList crItemList = RepositoryDataFacade.getInstance().getItemList(parentMro, null, null, 
	        		textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());
			
		    getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");
	        
		    // A result counts only when exactly one item matches, either because the total is 1 or
		    // because the total is -1 and a single item came back. With zero or several matches
		    // the prefix and sequence are left as they were.
		    if (crItemList.getTotalRows().intValue() == 1 ||
		    	(crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 1))
		    {
		    	Iterator<?> crIter = crItemList.getItems().iterator();
		    	CustomRepositoryItem prefixCri = (CustomRepositoryItem) crIter.next();
		    	prefix = getItemDataAttrVal(prefixCri, prefixAttr, parentAttrNameToSysIdMap);
		    	// When the sequence comes from the same repository (names compared
		    	// case-insensitively), it is read from the same matched item, which avoids a
		    	// second search.
		    	if (sequenceRepo != null && sequenceRepo.length() > 0 &&
		    		sequenceRepo.equalsIgnoreCase(prefixRepo))
		    	{
		    		sequenceAttrVal = getItemDataAttrVal(prefixCri, sequenceAttribute, parentAttrNameToSysIdMap);
		    		gotSequence = true;
		    	}
		    }
		}
		// The sequence lookup runs the same join-and-search as the prefix lookup against the
		// Sequence Repository.
		if (!gotSequence && sequenceRepo != null && sequenceRepo.length() > 0)
		{
			HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>();
			MasterRepositoryObject parentMro = null;
			HashMap<String, String> parentAttrNameToSysIdMap = null;
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(sequenceRepo, bsession);
			if (lr != null)
			{
				lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
				parentMro = RepositoryFacade.getInstance().getMasterDetail(
						lr.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
				parentAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lr.getBmasterRepository().getMasterRepositoryId());
				Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
				if (jcList != null)
				{
					Iterator<?> jcIter = jcList.iterator();
					while (jcIter.hasNext())
					{
						BlinkJoinCondition jc = (BlinkJoinCondition) jcIter.next();
						String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
						String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
						String childAttrVal = itemData.getDataByFormatAttrName(childAttr);
						searchAttrNameToValMap.put(parentAttr, childAttrVal);
					}
				}
			}
	        BtextSearchConfig textSearchConfig = setupTextSearchConfig(
	        		searchAttrNameToValMap, parentAttrNameToSysIdMap, parentMro, cri);
		    CustomRepositoryItemList crItemList = RepositoryDataFacade.getInstance().getItemList(parentMro, null, null, 
	        		textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());
			
		    getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");
	        
		    if (crItemList.getTotalRows().intValue() == 1 ||
		    	(crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 1))
		    {
		    	Iterator<?> crIter = crItemList.getItems().iterator();
		    	CustomRepositoryItem prefixCri = (CustomRepositoryItem) crIter.next();
	    		sequenceAttrVal = getItemDataAttrVal(prefixCri, sequenceAttribute, parentAttrNameToSysIdMap);
		    }
    		// gotSequence becomes true even when no single item matched, so in that case
    		// sequenceAttrVal stays "" and the item's own value is not consulted, which means no
    		// code is generated.
    		gotSequence = true;
		}
		
        MasterRepositoryObject mro = cri.getMasterDetailObject();
        if (mro == null)
        {
        	mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
        }
		// This map is for the item's own repository. It is separate from the linked repositories'
		// maps, because system ids differ between repositories.
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(
				mro.getMasterRepository().getMasterRepositoryId());

		// If attrName is not in the map this is null, and putItemDataAttrVal then returns null for
		// that same null key.
		String attrAttachedToRuleFName = attrNameToSysIdMap.get(attrName);
		
		// This branch runs only when no Sequence Repository is set, in which case the sequence is
		// this item's own Sequence Attribute value.
		if (!gotSequence)
		{
			sequenceAttrVal = getItemDataAttrVal(cri, sequenceAttribute, attrNameToSysIdMap);
		}

		// Compose UPC OR GTIN now.
		if (sequenceAttrVal != null && sequenceAttrVal.length() > 0)
		{
			String newVal = "";
	    	int prefixLength = prefix.length();
	    	int sequenceAttrValLength = sequenceAttrVal.length();
			if (upcOrGtin.equalsIgnoreCase("UPC"))
			{
				// Eleven digits come before the check digit. For example, prefix "0360002" leaves
				// 4 places, and a sequence "123456" is cut to its leftmost "1234", while "91" is
				// padded to "0091".
				int remainLength = 11 - prefixLength;
				if (sequenceAttrValLength > remainLength)
				{
					sequenceAttrVal = sequenceAttrVal.substring(0, remainLength);
				}
				sequenceAttrVal = StringUtils.leftPad(sequenceAttrVal, remainLength, "0");
				newVal = prefix + sequenceAttrVal;
				// When the prefix is at most 11 characters, prefix plus the padded sequence is
				// already exactly 11, so this pad leaves it unchanged.
				newVal = StringUtils.leftPad(newVal, 11, "0");
				int checkDigit = calculateUPCCheckDigit(newVal);
				// The check digit is appended to the 11 characters. For example, "03600029145"
				// gets 2 and becomes "036000291452".
				newVal = prefix + sequenceAttrVal + checkDigit;
			}
			else 
			if (upcOrGtin.equalsIgnoreCase("GTIN"))
			{
				// Thirteen digits come before the check digit, giving 14 in total. For example,
				// prefix "12345" and sequence "42" give "1234500000042", and
				// calculateGTINCheckDigit then appends 7 to make "12345000000427".
				int remainLength = 13 - prefixLength;
				if (sequenceAttrValLength > remainLength)
				{
					sequenceAttrVal = sequenceAttrVal.substring(0, remainLength);
				}
				sequenceAttrVal = StringUtils.leftPad(sequenceAttrVal, remainLength, "0");
				newVal = prefix + sequenceAttrVal;
				newVal = StringUtils.leftPad(newVal, 13, "0");
				int checkDigit = calculateGTINCheckDigit(newVal);
				newVal = prefix + sequenceAttrVal + checkDigit;
			}
    		if (newVal != null && newVal.length() > 0)
    		{
    			try
    			{
    				// The key is the target attribute's system id, and the value object is the one
    				// from the item's map when it exists.
    				returnMap.put(attrAttachedToRuleFName,
    					putItemDataAttrVal(cri, attrName, newVal, attrNameToSysIdMap));
    			}
    			catch (Exception e)
    			{
    			}
    		}
		}
		return returnMap;
	}
	
    /**
     * Expects at least 11 characters, all decimal digits: a non-digit makes new Integer throw
     * NumberFormatException, a missing index makes a get return null, and characters past index 10
     * are ignored. Digits at even indexes (0, 2, …, 10) are weighted 3 and those at odd indexes 1.
     * For "03600029145" the weighted digits are (0+6+0+2+1+5)×3 = 42 and the others 3+0+0+9+4 =
     * 16, giving a sum of 58 and a remainder of 8, so the check digit is 2.
     */
    private int calculateUPCCheckDigit(String code)
    {
        Hashtable<String, Integer> htCodes = new Hashtable<String, Integer>();
        
        char[] codes = code.toCharArray();

        for (int i = 0; i < codes.length; i++)
        {
            // Each digit is stored under its index as a string key, which is why the sums below
            // look up "0", "1", and so on.
            htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
        }

        // Get total of 1st, 3rd, 5th... numbers
        int x = htCodes.get("0").intValue() + htCodes.get("2").intValue() + htCodes.get("4").intValue() + htCodes.get("6").intValue() + htCodes.get("8").intValue() + htCodes.get("10").intValue();

        // Multiply by 3
        x = x * 3;

        // Get total of 2nd, 4th, 6th... numbers
        int y = htCodes.get("1").intValue() + htCodes.get("3").intValue() + htCodes.get("5").intValue() + htCodes.get("7").intValue() + htCodes.get("9").intValue();

        // Add x and y, take the remainder of dividing by 10
        int sumXY = x + y;
        int remainder = sumXY % 10;

        int checkDigit = 0;

        // A remainder of 0 gives 0 rather than 10, so the result is always a single digit from 0
        // to 9.
        if (remainder > 0)
        {
            checkDigit = 10 - remainder;
        }
        else
        {
            checkDigit = remainder;
        }

        return checkDigit;
    }

    /**
     * Same scheme over 13 characters, with even indexes 0 through 12 weighted 3 and odd indexes 1
     * through 11 weighted 1. For "1234500000042", (1+3+5+0+0+0+2)×3 = 33 and 2+4+0+0+0+4 = 10,
     * giving 43 with remainder 3, so the check digit is 7. Shorter or non-numeric input fails in
     * the same way as for calculateUPCCheckDigit.
     */
    private int calculateGTINCheckDigit(String code)
    {
        Hashtable<String, Integer> htCodes = new Hashtable<String, Integer>();
        
        char[] codes = code.toCharArray();

        for (int i = 0; i < codes.length; i++)
        {
            htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
        }

        // Get total of 1st, 3rd, 5th... numbers
        int x = htCodes.get("0").intValue() + htCodes.get("2").intValue() + htCodes.get("4").intValue() + htCodes.get("6").intValue() + htCodes.get("8").intValue() + htCodes.get("10").intValue() + htCodes.get("12").intValue();

        // Multiply by 3
        x = x * 3;

        // Get total of 2nd, 4th, 6th... numbers
        int y = htCodes.get("1").intValue() + htCodes.get("3").intValue() + htCodes.get("5").intValue() + 
        	htCodes.get("7").intValue() + htCodes.get("9").intValue() + htCodes.get("11").intValue();

        // Add x and y, take the remainder of dividing by 10
        int sumXY = x + y;
        int remainder = sumXY % 10;

        int checkDigit = 0;

        if (remainder > 0)
        {
            checkDigit = 10 - remainder;
        }
        else
        {
            checkDigit = remainder;
        }

        return checkDigit;
    }

    /**
     * Returns "" rather than null when the attribute name has no system id in this map or the item
     * has no value object for it, so callers can test the length only. The cfav.getValue() result
     * is passed through as it is.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData, 
    		String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception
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
    
    /**
     * Returns null when the attribute name is unknown in the map. Otherwise it sets the value on
     * the object already in the item's map, or on a new object keyed by the system id if the map
     * has none, and returns that object.
     */
    private static CustomFormatAttrValue putItemDataAttrVal(CustomRepositoryItem itemData, 
    		String attrName, String attrValue, HashMap<String, String> attrNameToSysIdMap) throws Exception
    {
    	CustomFormatAttrValue retVal = null;
    	
    	String attrFName = attrNameToSysIdMap.get(attrName);
    	if (attrFName != null)
    	{
    		retVal = itemData.getItemMap().get(attrFName);
    		if (retVal == null)
    		{
    			retVal = new CustomFormatAttrValue(attrFName, attrValue);
    		}
    		retVal.setValue(attrValue);
    	}
        return retVal;
    }    

    /**
     * Returns null when there are no search values, for example when the link relationship was not
     * found. Each entry becomes a case-sensitive VARCHAR "=" condition on the parent attribute's
     * system id, and all conditions are combined with AND, so a matching item must equal every
     * join value.
     */
    private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap, 
    		HashMap<String, String> attrNameToSysIdMap, MasterRepositoryObject mro,
    		CustomRepositoryItem itemData) throws Exception
    {
    	BtextSearchConfig tsc = null;
    	
    	if ((searchAttrNameToValMap != null && searchAttrNameToValMap.size() > 0))
    	{
    		SearchCondition[] scArray = new SearchCondition[searchAttrNameToValMap.size()];
    		Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
    		int i=0;
    		while (iter.hasNext())
    		{
    			String attrName = iter.next();
    			// A parent attribute missing from the map yields a condition with a null attribute
    			// name.
    			String attrFName = attrNameToSysIdMap.get(attrName);
    			String attrValue = searchAttrNameToValMap.get(attrName);
    			SearchCondition sc = new SearchCondition();
    			sc.setAttributeName(attrFName);
    			sc.setOperator("=");
    			sc.setValue(attrValue);
    			sc.setDataType("VARCHAR");
    			sc.setCaseInsensitiveSearch(new Boolean(false));
    			scArray[i++] = sc;
    		}
            boolean isANDIndicator = true;
            // No linked repositories are passed, so the conditions apply only to attributes of mro
            // itself.
            HashMap<Long, BmasterRepository> linkedRepoHash = null;
            tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(
            		scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
            return tsc;
    	}
    	else
    	{
    		return tsc;
    	}
    }

}
