/*
 * Decides whether empty attributes on a parent repository item must be filled, based on the values
 * held by its linked child items. The rule's settings arrive in propertyHash under the keys that
 * getPropertyKeyList publishes: one link name, up to four parent attribute names, and up to four
 * child name/value conditions. validate checks the configured names first and passes at once if
 * every parent attribute has a value. Otherwise it loads the link, the child repository and a page
 * of linked children, and counts the children that meet each condition. When a condition matches,
 * each empty parent attribute gets an error, through the two private helpers or through errMsg.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
If any of the given parent repo attributes has no value and at least one item linked through the given link
holds one of the specified values on the child repo attributes, the empty parent repo attributes are flagged as required.
*/
public class ValidateIfParentAttrRequiredWithChildAttrValues extends BaseCustomValidationAction {
private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

/**
 * Each constant is a property key. It is the label under which validate reads a setting from
 * propertyHash, and getPropertyKeyList returns the same strings.
 */
private static String LINK_NAME = "Parent to Child Link Name";
private static String P_REPO_ATTR_NAME1 = "Parent Repo Conditional Required Attr Name 1";
private static String P_REPO_ATTR_NAME2 = "Parent Repo Conditional Required Attr Name 2";
private static String P_REPO_ATTR_NAME3 = "Parent Repo Conditional Required Attr Name 3";
private static String P_REPO_ATTR_NAME4 = "Parent Repo Conditional Required Attr Name 4";

/**
 * Order matters here. validate reads these slots in sequence and stops at the first blank one, so
 * a name in slot 3 is ignored when slot 2 is empty.
 */
private static String[] P_REPO_ATTR_NAME_LIST = new String[] {P_REPO_ATTR_NAME1, P_REPO_ATTR_NAME2, P_REPO_ATTR_NAME3, P_REPO_ATTR_NAME4};

private static String C_REPO_ATTR_NAME1 = "Child Repo Check Attr Name 1";
private static String C_REPO_ATTR_VAL1 = "Child Repo Check Attr Value 1";

private static String C_REPO_ATTR_NAME2 = "Child Repo Check Attr Name 2";
private static String C_REPO_ATTR_VAL2 = "Child Repo Check Attr Value 2";

private static String C_REPO_ATTR_NAME3 = "Child Repo Check Attr Name 3";
private static String C_REPO_ATTR_VAL3 = "Child Repo Check Attr Value 3";

private static String C_REPO_ATTR_NAME4 = "Child Repo Check Attr Name 4";
private static String C_REPO_ATTR_VAL4 = "Child Repo Check Attr Value 4";

private static String[] C_REPO_ATTR_NAME_LIST = new String[] {C_REPO_ATTR_NAME1, C_REPO_ATTR_NAME2, C_REPO_ATTR_NAME3, C_REPO_ATTR_NAME4};

/**
 * Index-aligned with C_REPO_ATTR_NAME_LIST: the value key at position i holds the condition for
 * the name key at position i.
 */
private static String[] C_REPO_ATTR_VAL_LIST = new String[] {C_REPO_ATTR_VAL1, C_REPO_ATTR_VAL2, C_REPO_ATTR_VAL3, C_REPO_ATTR_VAL4};


/**
 * Returns thirteen keys: the link name, the four parent names, then the four child name/value
 * pairs, each name followed by its value.
 */
public Collection<String> getPropertyKeyList() throws Exception {
	ArrayList<String> propertyList = new ArrayList<String>();

	propertyList.add(LINK_NAME);
	propertyList.add(P_REPO_ATTR_NAME1);
	propertyList.add(P_REPO_ATTR_NAME2);
	propertyList.add(P_REPO_ATTR_NAME3);
	propertyList.add(P_REPO_ATTR_NAME4);
	propertyList.add(C_REPO_ATTR_NAME1);
	propertyList.add(C_REPO_ATTR_VAL1);
	propertyList.add(C_REPO_ATTR_NAME2);
	propertyList.add(C_REPO_ATTR_VAL2);
	propertyList.add(C_REPO_ATTR_NAME3);
	propertyList.add(C_REPO_ATTR_VAL3);
	propertyList.add(C_REPO_ATTR_NAME4);
	propertyList.add(C_REPO_ATTR_VAL4);

	return propertyList;
}

/**
 * Returns true when the rule passes. On failure it returns false and either appends text to errMsg
 * or writes errors onto other attributes of the parent item.
 */
public boolean validate(Brule rule, String attrName, String attrValue,  ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
	getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);

	// The cast expects a CustomRepositoryItem. It runs before the try block, so a failed cast
	// propagates to the caller instead of being reported in errMsg.
	CustomRepositoryItem pCustomRepoItem = (CustomRepositoryItem) itemData;
	String linkName = propertyHash.get(LINK_NAME);
	if (linkName == null || linkName.equals("")) {
		getLogger().severe("The property " + LINK_NAME + " has no value specified. ");
		errMsg.append("The property " + LINK_NAME + " has no value specified. ");
		return false;
	}

	// The value is 4, and the child loop reuses it, so both lists hold at most four entries.
	int count = P_REPO_ATTR_NAME_LIST.length;

	ArrayList<String> pAttrNameList = new ArrayList<String>();
	String pAttrName = "";
	// Used as a set of the configured names, so a duplicated name collapses into one entry.
	HashMap<String, String> origPAttrNameMap = new HashMap();

	for (int i = 1; i <= count; i++) {
		pAttrName = propertyHash.get(P_REPO_ATTR_NAME_LIST[i-1]);
		if (pAttrName == null || pAttrName.equals("")) {
			break;
		}
		pAttrNameList.add(pAttrName);
		origPAttrNameMap.put(pAttrName, pAttrName);
	}

	Iterator<String> pAttrNameIter = null;
	HashMap<String, String> pAttrNameValMap = pCustomRepoItem.getDataByFormatAttrName(pAttrNameList);

	//remove all valid parent attribute names
	if (pAttrNameList.size() != pAttrNameValMap.size()) {
		pAttrNameIter = pAttrNameValMap.keySet().iterator();
		while (pAttrNameIter.hasNext()) {
			pAttrName = pAttrNameIter.next();
			origPAttrNameMap.remove(pAttrName);
		}

		//the remaining attribute names are invalid
		if (origPAttrNameMap.size() > 0) {
			StringBuffer invalidPAttrNameBuf = new StringBuffer();
			pAttrNameIter = origPAttrNameMap.keySet().iterator();
			while (pAttrNameIter.hasNext()) {
				pAttrName = pAttrNameIter.next();
				invalidPAttrNameBuf.append(pAttrName);
				invalidPAttrNameBuf.append(", ");
			}
			getLogger().severe("Invalid parent attribute names: " + invalidPAttrNameBuf.toString());
			errMsg.append("Invalid parent attribute names: " + invalidPAttrNameBuf.toString());
			return false;
		}
	} //if (pAttrNameList.size() != pAttrNameValMap.size()) {

	// One parent attribute whose value is null or "" is enough to go on to the child check.
	pAttrNameIter = pAttrNameValMap.keySet().iterator();
	String pAttrVal = "";
	boolean allPAttrHaveValFlag = true;
	while (pAttrNameIter.hasNext()) {
		pAttrName = pAttrNameIter.next();
		pAttrVal = pAttrNameValMap.get(pAttrName);
		if (pAttrVal == null || pAttrVal.equals("")) {
			allPAttrHaveValFlag = false;
			break;
		}
	}
	if (allPAttrHaveValFlag) {
		//all checked parent attr all have values, pass
		return true;
	}

	//get the child attributes
	StringBuffer cAttrCondValueBuf = new StringBuffer();
	ArrayList<String> cAttrNameList = new ArrayList<String>();
	HashMap<String, String> cAttrCondNameValMap = new HashMap();
	String cAttrName = "";
	String cAttrVal = "";

	// A blank name ends the list of child conditions. A missing value becomes "", which matches a
	// child value equal to "" but not a null child value, because equals against null is false.
	for (int i = 1; i <= count; i++) {
		cAttrName = propertyHash.get(C_REPO_ATTR_NAME_LIST[i-1]);
		if (cAttrName == null || cAttrName.equals("")) {
			break;
		}

		cAttrVal = propertyHash.get(C_REPO_ATTR_VAL_LIST[i-1]);
		if (cAttrVal == null) {
			cAttrVal = "";
		}

		cAttrNameList.add(cAttrName);
		cAttrCondNameValMap.put(cAttrName, cAttrVal);
		// The buffer collects only the condition values, for use in the error text.
		cAttrCondValueBuf.append(cAttrVal);
		cAttrCondValueBuf.append(", ");
	} //for

	HashMap<Long, BformatAttr> childAllFormatAttrHashMap = new HashMap<Long, BformatAttr>();

	// From here on, any exception is logged and turned into a false result, with its message
	// appended to errMsg.
	try {
		//get the link relationship;
		BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkName, pCustomRepoItem.getCurSession());

		if (linkRelationship == null) {
			getLogger().severe("Fail to load the link relationship " + linkName);
			errMsg.append("Fail to load the link relationship " + linkName);
			return false;
		}

		//get the linked child repository
		BmasterRepository childRepo = RepositoryLinkFacade.getInstance().getChildLinkRep(linkRelationship, pCustomRepoItem.getCurSession());
		if (childRepo == null) {
			getLogger().severe("Fail to load the child repository for the link " + linkName);
			errMsg.append("Fail to load the child repository for the link " + linkName);
			return false;
		}

		//check the children attribute name validality
		MasterRepositoryObject childRepoObj = RepositoryFacade.getInstance().getMasterRepository(childRepo.getMasterRepositoryId(), pCustomRepoItem.getCurSession());
		List<BrepositoryFmtAttrMapping> repoFmtAttrMappingList = childRepoObj.getRepositoryFmtAttrMappingList();
		Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtAttrMappingList.iterator();
		BrepositoryFmtAttrMapping mapping = null;
		// Two views of the child repository's format attributes. The one keyed by id is given to
		// each child item later. The one keyed by name rejects unknown child names below; when two
		// mappings share a name, the later one wins.
		HashMap<String, BformatAttr> childAllAttrNameToObjMap = new HashMap();

		while (iterator.hasNext()) {
			mapping = iterator.next();
			childAllFormatAttrHashMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
			childAllAttrNameToObjMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr());
		}

		// Unlike the parent check, this collects every unknown child name before failing.
		Iterator<String> cAttrNameIter = cAttrNameList.iterator();
		StringBuffer invalidCAttrNameBuf = new StringBuffer();
		boolean invalid = false;
		while (cAttrNameIter.hasNext()) {
			cAttrName = cAttrNameIter.next();
			if (childAllAttrNameToObjMap.get(cAttrName) == null) {
				invalid = true;
				invalidCAttrNameBuf.append(cAttrName);
				invalidCAttrNameBuf.append(", ");
			} //if
		} //while

		if (invalid) {
			getLogger().severe("Invalid child attribute names: " + invalidCAttrNameBuf.toString());
			errMsg.append("Invalid child attribute names: " + invalidCAttrNameBuf.toString());
			return false;
		}

		// Only rows 1 to 100 of the linked children are requested, so a matching child beyond that
		// range does not make anything required.
		int startRow = 1;
		int endRow = 100;
		CustomRepositoryItemList childItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(pCustomRepoItem, linkRelationship.getLinkRelationshipId(), null, null, false, null, null, startRow, endRow, pCustomRepoItem.getCurSession());

		if (childItemList != null) {
			ArrayList<?> childRecordList = childItemList.getItems();
			if (childRecordList != null) {
				getLogger().fine("get child recode size = " + childRecordList.size());

				CustomRepositoryItem cItem = null;
				HashMap<String, String> curCAttrNameValMap = null;
				HashMap<String, Long> cAttrNameToCheckValResultCountMap = new HashMap();
				String cCurVal = "";
				String condVal = "";
				Long founValCount = null;
				for (int i = 0; i < childRecordList.size(); i++) {
					cItem = (CustomRepositoryItem) childRecordList.get(i);
					// Each child item gets the child repository's id-to-attribute map before its
					// values are read by name on the next line.
					cItem.setFormatAttrHash(childAllFormatAttrHashMap);

					curCAttrNameValMap = cItem.getDataByFormatAttrName(cAttrNameList);
					cAttrNameIter = cAttrNameList.iterator();
					while (cAttrNameIter.hasNext()) {
						cAttrName = cAttrNameIter.next();
						cCurVal = curCAttrNameValMap.get(cAttrName);
						condVal = cAttrCondNameValMap.get(cAttrName);

						//find one
						if (condVal.equals(cCurVal)) {
							// Counts, for each child attribute, how many children hold exactly the
							// condition value (case-sensitive). Example: with conditions C="Y" and
							// D="N", children {C=Y, D=N} and {C=Y, D=X} give C→2 and D→1.
							founValCount = cAttrNameToCheckValResultCountMap.get(cAttrName);
							if (founValCount == null) {
								cAttrNameToCheckValResultCountMap.put(cAttrName, new Long(1));
							} //if
							else {
								cAttrNameToCheckValResultCountMap.put(cAttrName, new Long(founValCount.longValue() + 1));
							} //else
						} //if
					} //while
				} //for (int i = 0; i < childRecordList.size(); i++)

				cAttrNameIter = cAttrNameList.iterator();
				// With op fixed to "OR", the loop sets the flag as soon as any condition has a
				// count of at least one. A single child meeting a single condition is enough.
				String op = "OR";
				boolean matchAtLeastOnceFlag = false;
				if (op.equalsIgnoreCase("AND")) {
					matchAtLeastOnceFlag = true;
				}
				while (cAttrNameIter.hasNext()) {
					cAttrName = cAttrNameIter.next();
					founValCount = cAttrNameToCheckValResultCountMap.get(cAttrName);
					//op = "AND"
					if (op.equalsIgnoreCase("AND")) {
						//not found
						if (founValCount == null || founValCount.longValue() < 1) {
							matchAtLeastOnceFlag = false;
							break;
						}
					} //if (op.equalsIgnoreCase("AND"))
					//op = "OR"
					else {
						//find at least once
						if (founValCount != null && founValCount.longValue() >= 1) {
							matchAtLeastOnceFlag = true;
							break;
						}
					} //else
				} //while

				if (matchAtLeastOnceFlag) {
					//get data
					int severity = 0;
					Long ruleLevel = new Long(5);
					if (rule != null) {
						ruleLevel = rule.getValidationLevelInd();
						if (rule.getSeverityInd() != null) {
							severity = rule.getSeverityInd().intValue();
						}
					}

					pAttrNameIter = pAttrNameValMap.keySet().iterator();
					HashMap<Long, BformatAttr> pFormatAttrHash = pCustomRepoItem.getFormatAttrHash();
					HashMap<String, CustomFormatAttrValue> curPItemMap = pCustomRepoItem.getItemMap();
					CustomFormatAttrValue cfaValue = null;
					String msg = "";
					String key = "";
					Long formatAttrId = null;
					boolean hasError = false;
					// Message template with a built-in fallback. {0} receives the level label and
					// {1} the rule name.
					String ruleMsg = envMgr.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");

					// Unlike the earlier scan, this loop flags every empty parent attribute, not
					// just the first.
					while (pAttrNameIter.hasNext()) {
						pAttrName = pAttrNameIter.next();
						pAttrVal = pAttrNameValMap.get(pAttrName);
						if (pAttrVal == null || pAttrVal.equals("")) {
							//set as error
							formatAttrId = getFormatAttrIdByName(pFormatAttrHash, pAttrName);
							// Entries in the item map are keyed "F_" plus the format attribute id.
							// A name missing from the parent's format hash gives a null id, and
							// the key becomes "F_null".
							key = "F_" + String.valueOf(formatAttrId);

							cfaValue = curPItemMap.get(key);
							// Creating and storing the entry lets an error be attached even when
							// the item holds no value object for that attribute yet.
							if (cfaValue == null) {
								cfaValue = new CustomFormatAttrValue(key, null);
								curPItemMap.put(key, cfaValue);
							}
							msg = pAttrName + " is required since at least one linked child item containes the specified values: " + cAttrCondValueBuf.toString() + " the link is " + linkName;
							hasError = true;
							// If the rule is running on the attribute being flagged, the message
							// goes to errMsg for the caller. Any other attribute gets a
							// level-prefixed error written onto its value object. In both cases
							// hasError makes the result false.
							if (!attrName.equals(pAttrName)) {
								msg = MessageHelper.formatMessage(ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), pCustomRepoItem.getCurSession()), rule.getName()) + msg;
								setErrorOnCustomFormatAttr(cfaValue, msg, severity, ruleLevel);
							}
							else {
								errMsg.append(msg);
							}
						} //if (pAttrVal == null || pAttrVal.equals("")) {
					} //while (pAttrNameIter.hasNext()) {

					if (hasError) {
						return false;
					}

					return true;
				} //matchAtLeastOnceFlag

				// No child met any condition, so the empty parent attributes are allowed.
				return true;
			} //if (childRecordList != null) {
		} //childItemList
		// Reached when the child item list or its items is null; the rule passes.
		return true;
	} catch (Exception ex) {
		getLogger().severe("Exception message: " + ex.getMessage());
		getLogger().severe(ex);
		errMsg.append("Exception message: " + ex.getMessage());
		return false;
	}
}


/**
 * Records the message, then raises the severity and validation level only upward, so an attribute
 * keeps the highest values seen. Example: an existing severity of 3 stays 3 when this rule brings
 * 1.
 */
private static void setErrorOnCustomFormatAttr(CustomFormatAttrValue cfa, String msg, int severity, Long ruleLevel) {
    cfa.setErrorMsgAndRuleLevelSeverity(msg, ruleLevel, new Long(severity));
    if(cfa.getErrorSeverity() < severity) {
        cfa.setErrorSeverity(severity);
     }
    if(ruleLevel != null && cfa.getValidationLevel() < ruleLevel.intValue()) {
        cfa.setValidationLevel(ruleLevel.intValue());
      }
}



 /**
   * Get a BformatAttr Id from a Name
   *
   * @param    formatAttrHash       HashMap
   * @param    attrName             String
   */
  private static Long getFormatAttrIdByName(HashMap<Long, BformatAttr> formatAttrHash, String attrName){

	// A linear scan returns the id of the first attribute whose name equals attrName exactly. It
	// returns null for a blank name, a null map or no match.
	Long formatAttrId = null;
    if ( attrName == null || attrName.length() == 0 ||
         formatAttrHash == null || formatAttrHash.values() == null) {
      return formatAttrId;
    }

    Iterator<BformatAttr> iter = formatAttrHash.values().iterator();

   while(iter.hasNext())
   {
	  BformatAttr formatAttr = iter.next();
      if ( formatAttr.getName().equals(attrName)){

		formatAttrId = formatAttr.getFormatAttrId();
        break;
      }
    }

    return formatAttrId;
  }
}
