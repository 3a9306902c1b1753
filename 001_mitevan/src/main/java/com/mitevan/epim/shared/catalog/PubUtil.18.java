package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

public class PubUtil {

    /**
     * One shared manager serves all instances of the class.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Set the value for each element.
	 */
	private void setPubElementValue(PubSpecObj pubSpecObj,
			                        PubMappingDetailObj pubMappingDetailObj,
			                        boolean       isPreview,
			                        boolean       isAccessory,
			                        StringBuffer  errMsgBuf,
			                        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
    				                Bsession      bsession) throws CatalogException  {
		if (pubMappingDetailObj == null || pubMappingDetailObj.getDataHash() == null) {
			return;
		}
		
		HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
		Iterator<String> iter = dataHash.keySet().iterator();
		while (iter.hasNext()) {
			String linkShortName = (String)iter.next();
			// Get the attributes
			HashMap<String, PubElementDataObj> eleHash = (HashMap)(pubMappingDetailObj.getDataHash().get(linkShortName));
			
			PubRepLinkrelInfoObj repLinkrelInfoObj = 
				             (PubRepLinkrelInfoObj)(repLinkRelInfoHash.get(linkShortName));
			
			// Links with no entry in repLinkRelInfoHash are left untouched.
			if (repLinkrelInfoObj == null) {
				continue;
			}
			
			// Root nodes take their values straight from the format attribute fname and skip the
			// empty and subtype handling below.
			if (repLinkrelInfoObj.getLinkrelNode().isRootNodeInd()) {
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj)eleIter.next();
					
					Object valueObj = null;
					if (repLinkrelInfoObj != null) {
						String   value = null;

						if (isPreview) {
							value = getPreviewFmtAttrValue(elementData.getAttrFname(), bsession);
						}
						else {
							// get the property value from the linked items
							PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
							if (itemInfo != null &&
									itemInfo.getLinkedItemList() != null && 
									itemInfo.getLinkedItemList().size() > 0) {
								// Root nodes also take values only from the first linked item.
								value = getFmtAttrValue(pubSpecObj, 
										                (CustomRepositoryItem)itemInfo.getLinkedItemList().get(0), 
										                elementData.getFormatAttr(),
										                elementData.getAttrFname());
							}
						}
						valueObj = getObjectFromString(value, elementData.getAttrFname());
					}
					setElementDataValueObj(elementData, valueObj, 
							               (elementData.getAttrFname() != null), 
							               pubMappingDetailObj, errMsgBuf);
				}
				// get the next element to be found
				continue;
			}
			
			// whether the attributes are null or not
			boolean setToNull = false;
			// whether the attributes are empty or not
			boolean setToEmpty = false;
			// The linkrel used by the hints.
			BlinkRelationship linkRelationship = null;
			// The item to be linked to the attributes
			List<CustomRepositoryItem> itemList = null;
			// If the linked item is an extended item,
			// the property value is got from its extended item.
			HashMap<String, CustomRepositoryItem> extHash = null;
			
			linkRelationship = repLinkrelInfoObj.getLinkrelNode().getLinkToUse();
			
			if (!isPreview) {
				// Get the items to be linked to the attributes
				PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
				if (itemInfo != null) {
					itemList = itemInfo.getLinkedItemList();
					extHash = itemInfo.getExtItemHash();
				}
				
				// No linked items is not an error: every element becomes "" and no message is
				// added.
				if (itemList == null || itemList.size() == 0) {
					setToEmpty = true;
				}
			}

			if (setToNull) {
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj)eleIter.next();
					setElementDataValueObj(elementData, null, false, pubMappingDetailObj, errMsgBuf); 
				}
			}
			else if (setToEmpty) {
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj)eleIter.next();
					setElementDataValueObj(elementData, "", true, pubMappingDetailObj, errMsgBuf); 
				}
			}
			else if (String.valueOf("0").equals(linkRelationship.getSubTypeCode())) {
				String extendedRepAttrValueFname =
					repLinkrelInfoObj.getLinkrelNode().getExtendedRepAttrValueFname();
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj)eleIter.next();

					if (isPreview) {
						// Preview shows the element's original attribute name instead of a value.
						elementData.setValueObj(elementData.getOriginalAttrName());
						continue;
					}
					
					CustomRepositoryItem extItem = null;
					if (extHash != null) {
						extItem = (CustomRepositoryItem)(extHash.get(elementData.getRealAttrName()));
					}
					if (extItem != null) {
						CustomFormatAttrValue attrValue =
						   (CustomFormatAttrValue)(extItem.getItemMap().get(extendedRepAttrValueFname));
						String extendedValue = null;
						if (attrValue != null) {
							extendedValue = attrValue.getValue();
						}
						if (extendedValue == null) {
							extendedValue = "";
						}
						
						elementData.setValueObj(extendedValue);
					}
					else {
						setElementDataValueObj(elementData, null, false, pubMappingDetailObj, errMsgBuf);
					}
				}
			}
			else {
				CustomRepositoryItem linkedItem = null;
				
				if (!isPreview &&
						(itemList != null)) {
					// Only the first linked item supplies values. setToEmpty already handled an
					// empty list.
					linkedItem = (CustomRepositoryItem)itemList.get(0);
				}
				
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj)eleIter.next();
					
					String value = null;
					if (isPreview) {
						value = getPreviewFmtAttrValue(elementData.getAttrFname(), bsession);
					}
					else {
						value = getFmtAttrValue(pubSpecObj, linkedItem, elementData.getFormatAttr(), 
								                elementData.getAttrFname());
					}
					
					Object valueObj = null;
					// A null value stays null rather than going through conversion.
					if (value != null) {
						valueObj = getObjectFromString(value, elementData.getAttrFname());
					}
					
					setElementDataValueObj(elementData, valueObj,
							(elementData.getAttrFname() != null), pubMappingDetailObj, errMsgBuf); 
				}
			}
		}
	}

	/**
	 * Sets the name/value pair to PubElementDataObj instance.
	 */
	private void setElementDataValueObj(PubElementDataObj elementData, Object valueObj, 
			                            boolean found, PubMappingDetailObj pubMappingDetailObj,
			                            StringBuffer errMsgBuf) {
		// The value is always stored, even when the attribute is reported as not defined.
		elementData.setValueObj(valueObj);
		if (!found) {
			String msg = "Attribute '" + elementData.getRealAttrName() + 
	             "' in '" + pubMappingDetailObj.getOriginalStr() + "' is not defined.";
			
			if (errMsgBuf != null) {
				// Messages are joined with two spaces. A null buffer drops the message.
				if (errMsgBuf.length() != 0) {
					errMsgBuf.append("  ");
				}
				errMsgBuf.append(msg);
			}
		}
	}
	
	/**
	 * Get the object which has been converted from its string value.
	 */
	private Object getObjectFromString(String valueStr, String FmtAttrFname) {
		Object valueObject = valueStr;
		
		if (valueStr == null) {
			return null;
		}
		
		try {
			BformatAttr formatAttrObj = fmtAttrManager.getFormatAttrObj(FmtAttrFname);
		
			// An attribute that cannot be resolved yields null, not the raw string.
			if (formatAttrObj == null) {
				return null;
			}
			
			// A repeatable attribute keeps its string value.
			if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().intValue() == 1) {
				valueObject = valueStr;
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
				valueObject = new Integer(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")) {
				valueObject = new BigInteger(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL")) {
				valueObject = new Double(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {
				// The parse only checks the value; a date value is still returned as the original
				// string.
				DateUtility.getDateValue(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("DATETIME")) {
				DateUtility.getDateValue(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {
				DateUtility.getDateValue(valueStr);
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {
				// Convert the string to Boolean.
				String booleanCheckString = valueStr.toString().trim().toUpperCase().substring(0, 1);
				if (booleanCheckString.equals("T") || booleanCheckString.equals("Y") || booleanCheckString.equals("1")) {
					valueObject = new Boolean(true);
				} 
				else if (booleanCheckString.equals("F") || booleanCheckString.equals("N") || booleanCheckString.equals("0")) {
					valueObject = new Boolean(false);
				}
				else {
					valueObject = valueStr;
				}
			}
			else if (formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {
				// Do not add the currency symbol for the number
				valueObject = new Double(valueStr);
			}
			else {
				valueObject = valueStr;
			}
			
		} catch (Exception e) {
			// Any conversion failure falls back to the unconverted string.
			valueObject = valueStr;
		}
		
		return valueObject;
	}
	
	/**
	 * Get the set of propertie names used in the template string.
	 */ 
	private void getTemplatePropertySet(String input, HashSet<String> propertySet) {
		// get the string with prefix ${ or $!{, whichever comes first
		if (input == null || input.length() == 0) {
			return;
		}
		
		int startLen = 0;
		
		int startInd = input.indexOf("${");
		int quietStartInd = input.indexOf("$!{");
		if (quietStartInd >= 0 && (startInd < 0 || quietStartInd < startInd)) {
			startInd = quietStartInd;
			startLen = "$!{".length();
		}
		else if (startInd < 0) {
			return;
		}
		else {
			startLen = "${".length();
		}
		
		// An unterminated reference ends the scan, and any later references are not collected.
		int endInd = input.indexOf("}", startInd);
		if (endInd < 0) {
			return;
		}
		
		String propName = (input.substring(startInd + startLen, endInd));
		propertySet.add(propName);
		
		// The rest of the string starts at the closing "}", so the next search begins after it.
		// For example, "${a.b} x $!{c}" adds "a.b" and then "c". The recursion goes one level
		// deeper per reference.
		getTemplatePropertySet(input.substring(endInd), propertySet);
	}
	
	/**
	 * Set the PubElementData for each element.
	 */
	private void setPubElementObj(PubMappingDetailObj pubMappingDetailObj,
			                      List<String>        propertyList,
			                      HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			                      Bsession            bsession) throws CatalogException, Exception {
		
		if (pubMappingDetailObj == null) {
			return;
		}
		
		// With no properties or an empty string, the template, fname and display strings all equal
		// the original.
		if (propertyList == null || propertyList.size() == 0 ||
				pubMappingDetailObj.getOriginalStr() == null ||
				pubMappingDetailObj.getOriginalStr().length() == 0) {
			pubMappingDetailObj.setTemplateStr(pubMappingDetailObj.getOriginalStr());
			pubMappingDetailObj.setTemplateWithFname(pubMappingDetailObj.getOriginalStr());
			pubMappingDetailObj.setDisplayStr(pubMappingDetailObj.getOriginalStr());
			return;
		}
		
		String origStr = pubMappingDetailObj.getOriginalStr();
		// Whether quiet reference is used or not
		boolean quietInd = false;
		// A single prefix is chosen for the whole string. If any "$!{" occurs, every rename key
		// below is built with "$!{".
		if (origStr.indexOf("$!{") >= 0) {
			quietInd = true;
		}
		
		// Create mapping data for the element
		HashMap<String, HashMap<String, PubElementDataObj>> dataHash = 
			new HashMap<String, HashMap<String, PubElementDataObj>>();
		
		// key: old link short name, value: new link short name
		HashMap<String, String> linkShortNameHash = new HashMap<String, String>();
		
		// Orders the names longest first
		class NameSizeComp implements Comparator<String>{
			/**
			 * Nulls sort last. Equal-length names are compared by content so that two different
			 * names never compare as 0; otherwise the TreeMap would treat them as one key and drop
			 * a rename.
			 */
			public int compare(String s1, String s2) {
				if (s1 == null) {
					return 1;
				}

				if (s2 == null) {
					return -1;
				}

				int size1 = s1.length();
				int size2 = s2.length();
				// If the length of the strings are same, compare the string 
				//   contents and Does not return zero to avoid losing the element's uniqueness.
				if (size1 == size2) {
					return s1.compareTo(s2);
				}

				// longer string is smaller.
				else if (size1 < size2) {
					return 1;
				}
				else {
					return -1;
				}
				
			}
		}
		
		// Keys are iterated longest first. A longer reference such as "${lnk.ab" is then rewritten
		// before "${lnk.a", which is its prefix and would otherwise rewrite part of it.
		TreeMap<String, String> oldNewNameMap = new TreeMap<String, String>(new NameSizeComp());
		
	    // create data model for each element.
		Iterator<String> iter = propertyList.iterator();
		while (iter.hasNext()) {
			String oldName = (String)iter.next();
			
			String newName = getValidPropertyName(oldName);
			
			String oldVarName = null;
			String newVarName = null;
			if (quietInd) {
				oldVarName = "$!{" + oldName;
				newVarName = "$!{" + newName;
			}
			else {
				oldVarName = "${" + oldName;
				newVarName = "${" + newName;
			}
			
			if (!oldVarName.equals(newVarName)) {
				oldNewNameMap.put(oldVarName, newVarName);
			}
			
			// if "." is quoted by "\", shoud not be separated.
			String[] names = oldName.split("(?<!\\\\)\\.");
			if (names.length > 0) {
				String oldLinkShortName = names[0];
				
				LinkedHashMap<String, PubElementDataObj> eleHash = (LinkedHashMap<String, PubElementDataObj>)dataHash.get(oldLinkShortName);
				if (eleHash == null) {
					// An attributes whose order are preserved.
					eleHash = new LinkedHashMap<String, PubElementDataObj>();
					dataHash.put(oldLinkShortName,  eleHash);
				}
				
				String oldAttrName = null;
				// With a single segment, oldAttrName stays null. LinkedHashMap accepts it as a
				// key.
				if (names.length > 1) {
					oldAttrName = names[1];
				}
				
				// When a plain attribute occurs more than once,
				// use the first one.
				if (eleHash.containsKey(oldAttrName) && names.length <= 2) {
					continue;
				}
				
				PubElementDataObj elementData = (PubElementDataObj)eleHash.get(oldAttrName);
				if (elementData == null) {
					elementData = new PubElementDataObj();
					elementData.setOriginalAttrName(oldAttrName);
					elementData.setRealAttrName(getRealAttributeName(oldAttrName));
				}
				
				// For an element with parameters, record the parameter names and 
				// the property names used with those parameters.
				if (names.length > 2) {
					String param2 = names[2];
					
					// A segment ending in ")" is a call, not a parameter name, so it is not
					// recorded.
					if (!param2.endsWith(")")) {
						if (elementData.getParamHash() == null) {
							elementData.setParamHash(new HashMap<String, HashMap<String, String>>());
						}
						
						if (!elementData.getParamHash().containsKey(param2)) {
							elementData.getParamHash().put(param2, null);
						}
					}
					
					if (names.length > 3) {
						String param3 = names[3];

						if (!param3.endsWith(")")) {
							HashMap<String, String> propHash = (HashMap<String, String>)(elementData.getParamHash().get(param2));
							if (propHash == null) {
								propHash = new HashMap<String, String>();
								elementData.getParamHash().put(param2, propHash);
							}
							
							propHash.put(param3, null);
						}
					}
				}
				
				String tempAttrName = getValidTemplateAttributeName(elementData.getRealAttrName());
				elementData.setTemplateAttrName(tempAttrName);
				
				eleHash.put(oldAttrName, elementData);
				
				int sepInd = newName.indexOf(".");
				String newLinkShortName = null;
				// A new name with no dot, or one starting with a dot, maps the old short name to
				// null.
				if (sepInd > 0) {
					newLinkShortName = newName.substring(0, sepInd);
				}
				
				linkShortNameHash.put(oldLinkShortName, newLinkShortName);
			}
		}
		
		LinkedHashMap<String, String> dispNameToFnameHash = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> fnameToDispNameHash = new LinkedHashMap<String, String>();
		
		// Whether display attribute names are replaced with format attribute names.
		boolean replaceAttrName = false;
		// Whether format attribute names are replaced with display names.
		boolean replaceDisplayName = false;
        
		//
		// Resolve the format attribute for each element and
		// set its format attribute name and template attribute name.
		iter = dataHash.keySet().iterator();
		while (iter.hasNext()) {
			String shortName = (String)iter.next();
			
			// Get the profile ID for the repository or the entity.
			PubRepLinkrelInfoObj repLinkrelInfoObj = (PubRepLinkrelInfoObj)repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) {
				continue;
			}
			
			// get the profile ID for the entity.
			Long profileId = null;
			// The entity's own profile ID is used first; otherwise the linked repository's profile
			// is used.
			if (repLinkrelInfoObj.getProfileId() != null) {
				profileId = repLinkrelInfoObj.getProfileId();
			}
			else {
				// Get the profile ID from the repository.
				MasterRepositoryObject repo = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo();
				profileId = repo.getMasterRepository().getBprofile().getProfileId(); 
			}
			if (profileId != null) {
				HashMap<String, PubElementDataObj> eleHash = (HashMap<String, PubElementDataObj>)dataHash.get(shortName);
				
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();
				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj)eleIter.next();
					String fmtAttrName = elementData.getRealAttrName();
					
					BformatAttr formatAttr = null;
					
					// An "F_" name is a format attribute ID. Its reference is renamed to the valid
					// display-name form. If the lookup fails, formatAttr stays null and the
					// element keeps its names.
					if (fmtAttrName.startsWith("F_")) {
						replaceDisplayName = true;
						
						try {
							Long attrId = EPIMUtility.getFormatAttrIdFromFName(fmtAttrName);
							
							formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
							// Replace the format attribule ID with its name
							String oldName = "${" + shortName + "." + fmtAttrName;
							String newName = "${" + getValidPropertyName((shortName + "." + getDisplayAttrName(formatAttr.getName(bsession.getLanguage()))));
							oldNewNameMap.put(oldName, newName);
						}
						catch (Exception e) {
						}
					}
					else {
						replaceAttrName = true;
						// Any other name is matched against the profile's attribute names in the
						// session language.
						formatAttr = getFormatFromAttrName(profileId, fmtAttrName, bsession);
					}
						
					if (formatAttr != null) {
						// Use the format attribute ID always.
						elementData.setAttrFname("F_" + formatAttr.getFormatAttrId());

						elementData.setRealAttrName(formatAttr.getName(bsession.getLanguage()));
						
						elementData.setFormatAttr(formatAttr);
						
						// The attribute name is converted into valid template variable names.
						elementData.setTemplateAttrName(getValidTemplateAttributeName(formatAttr.getName(bsession.getLanguage())));
						
						// Map the display name and the format attribute name to each other.
						// If the same name occurs more than once, the later one remains.
						String dispAttrName = getDisplayAttrName(formatAttr.getName(bsession.getLanguage()));
						dispNameToFnameHash.put(shortName + "." + dispAttrName, shortName + "." + "F_" + formatAttr.getFormatAttrId());
						fnameToDispNameHash.put(shortName + "." + "F_" + formatAttr.getFormatAttrId(), shortName + "." + dispAttrName);
					}
				}
			}
		}
		
		pubMappingDetailObj.setDataHash(dataHash);
		
		pubMappingDetailObj.setLinkShortNameHash(linkShortNameHash);
		
		//
		// Prepare a template format string for the velocity
		// prepare the format attribute id version
		// prepare the disply name version
		String templateStr = new String(origStr);
		String fNameStr = new String(origStr);
		String displayNameStr = new String(origStr);
		iter = oldNewNameMap.keySet().iterator();
		while (iter.hasNext()) {
			String oldVarName = (String)iter.next();
			
			String newVarName = (String)oldNewNameMap.get(oldVarName);
			
			// Renames apply in the TreeMap's longest-first order.
			templateStr = replaceAllString(templateStr, oldVarName, newVarName);
		}
		if (replaceAttrName) {
			// If there are attribute rather than format attribue name,
			// replace attribute name with format attribue name
			iter = dispNameToFnameHash.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String)iter.next();
				String fName = (String)dispNameToFnameHash.get(name);
				
				// The "{" prefix limits the change to text right after an opening brace, which
				// covers both "${" and "$!{" references.
				fNameStr = replaceAllString(fNameStr, "{" + name, "{" + fName);
			}
		}
		if (replaceDisplayName) {
			// If there are format attribue names, replace them with display names
			iter = fnameToDispNameHash.keySet().iterator();
			while (iter.hasNext()) {
				String fName = (String)iter.next();
				String name = (String)fnameToDispNameHash.get(fName);
				
				// There is no brace prefix here, so every occurrence of "short.F_id" in the string
				// is replaced.
				displayNameStr = replaceAllString(displayNameStr, fName, name);
			}
		}
		
		// Set the template string.
		pubMappingDetailObj.setTemplateStr(templateStr);
		pubMappingDetailObj.setTemplateWithFname(fNameStr);
		pubMappingDetailObj.setDisplayStr(displayNameStr);
	}
	
	/**
	 * Get the format attribute from its attribute name.
	 */
	private BformatAttr getFormatFromAttrName(Long profileId, String fmtAttrName, 
			                               Bsession bsession) throws Exception {
		// The format attribute ID hash map.
		HashMap<Long, BformatAttr> formatAttrHash = fmtAttrManager.getFormatAttrIdMap(profileId, bsession);
		
		Iterator<BformatAttr> mapIter = formatAttrHash.values().iterator();
		while (mapIter.hasNext()) {
			BformatAttr formatAttr = (BformatAttr)mapIter.next();
			// Scans every attribute, and the first name match in HashMap iteration order wins.
			// Returns null when no name matches.
			if (formatAttr.getName(bsession.getLanguage()).equals(fmtAttrName)) {
				return formatAttr;
			}
		}
		return null;
	}
	
	/**
	 * Get the preview value, the name of the format attribute.
	 */
	private String getPreviewFmtAttrValue(String FmtAttrFname, Bsession bsession) {
		String retStr = null;
		
		try {
			// In preview, the attribute's name in the session language stands in for its value.
			// Any lookup error gives null.
			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(FmtAttrFname);
			if (formatAttr != null) {
				retStr = formatAttr.getName(bsession.getLanguage());
			}
		} catch (Exception e) {
		}
		
		return retStr;
	}
	
	/**
	 * Convert the attribute name into a valid attribute name used in the Velocity template.
	 */
	private String getValidTemplateAttributeName(String name) {
		// Null or empty names are returned unchanged, without the prefix.
		if (name == null || name.length() == 0) {
			return name;
		}
		
		// The "a_" prefix makes the result start with a letter even when the name starts with a
		// digit or a symbol.
		String newName = "a_";
		
		int chkLength = name.length();
		for (int i = 0; i < chkLength; i++) {
			char c = name.charAt(i);
			
			if (Character.isDigit(c) ||
					isEnglishChar(c) ||
					c == '-' ||
					c == '_') {
				newName += c;
			}
			else {
				// Digits, '-', '_' and characters accepted by isEnglishChar are kept, and
				// everything else becomes '_'. As a result, "1 2" and "1_2" both map to "a_1_2".
				newName += "_";
			}
		}

		return newName;
	}

	
}
// end of PubUtil
