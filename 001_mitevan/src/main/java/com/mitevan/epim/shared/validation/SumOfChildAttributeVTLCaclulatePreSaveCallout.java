/*
 * Computes a value for one attribute of an item being saved by following a configured repository
 * link to child items, evaluating a formula once per child, and combining the per-child results.
 * validate reads the properties and builds equality searches from the link's join conditions. It
 * fetches the child items and, when the link has a final link, fetches one further row for each
 * child, then passes each child's aliased attribute values to applyFormula. applyFormula renders
 * the formula with Velocity and, in numeric mode, tokenizes the rendered text, converts it to
 * reverse Polish order and computes it. validate then sums and rounds the numeric results, or
 * joins the texts with spaces, and returns the result keyed by the attribute's system id.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webservice.SearchCondition;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.hibernate.Session;

/**
 * Properties are read from the property hash by the name strings below; getPropertyKeyList and
 * getPropertyKeyTypeMap list the same seven keys in the same order.
 */
public class SumOfChildAttributeVTLCaclulatePreSaveCallout extends BaseCustomPreSaveValidationAction {
	private static String PKEY_SEARCH_REPO_LINK = "Search Repository Link"; // name of the repository link to search
	private static String PKEY_SEARCH_REPO_LINK_ALIAS = "Search Repository Link ALias"; // alias for search repo
																						// returned values (dataAttrs)
																						// used in formula
	private static String PKEY_SEARCH_PARENT_REPO_LINK_ALIAS = "Search Repository Parent Link ALias"; // alias for
																										// values of
																										// the final
																										// link
																										// repository

	private static String FORMULA = "Formula"; // the formula to calculate
	private static String APPLY_NUMERIC_CALCULATION = "Apply Numeric Calculation"; // boolean true or false -- whether or
																					// not to force formula compute as
																					// numeric (double in Java) -- will
																					// wipe out result if it can't be
																					// converted
	private static String PKEY_ROUNDING_TYPE = "Rounding Type"; // NONE, Decimal or Whole Number
	private static String PKEY_ROUNDING_VALUE = "Rounding Value"; // number of decimals, or the trailing digits of a
																	// rounded whole number

	private final static String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

	public SumOfChildAttributeVTLCaclulatePreSaveCallout() {

	}

	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_SEARCH_REPO_LINK);
		propertyList.add(PKEY_SEARCH_REPO_LINK_ALIAS);
		propertyList.add(PKEY_SEARCH_PARENT_REPO_LINK_ALIAS);
		propertyList.add(FORMULA);
		propertyList.add(APPLY_NUMERIC_CALCULATION);
		propertyList.add(PKEY_ROUNDING_TYPE);
		propertyList.add(PKEY_ROUNDING_VALUE);

		return propertyList;
	}

	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		propertyList.put(PKEY_SEARCH_REPO_LINK, new String[] { "0", "", "" });
		propertyList.put(PKEY_SEARCH_REPO_LINK_ALIAS, new String[] { "0", "", "" });
		propertyList.put(PKEY_SEARCH_PARENT_REPO_LINK_ALIAS, new String[] { "0", "", "" });
		propertyList.put(FORMULA, new String[] { "1", "", "" });
		propertyList.put(APPLY_NUMERIC_CALCULATION, new String[] { "2", "TRUE|FALSE", "FALSE" });
		propertyList.put(PKEY_ROUNDING_TYPE, new String[] { "2", "NONE|Decimal|Whole Number", "NONE" });
		propertyList.put(PKEY_ROUNDING_VALUE, new String[] { "0", "", "" });

		return propertyList;
	}

	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn) throws Exception {
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		// The cast requires the item to be a CustomRepositoryItem; any other ItemObject fails here
		// with a ClassCastException before any checks run.
		CustomRepositoryItem cri = (CustomRepositoryItem) itemData;

		RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
		BuserPreference userPref = null;

		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();
		// A blank attribute name or an empty property hash returns an empty map without touching
		// errMsg, so the save sees no computed value and no error.
		if (attrName == null || attrName.length() == 0) {
			return returnMap;
		}

		if (propertyHash == null || propertyHash.size() == 0) {
			return returnMap;
		}

		// The pre-save diff list is only logged; nothing below reads it.
		if (diffList != null) {
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while (diffIter.hasNext()) {
				RepositoryItemDiff rid = diffIter.next();
				getLogger().fine("  diffList entry = Name: " + rid.getName() + ", newAttrValue: " + rid.getNewValue() + ", oldAttrValue: " + rid.getOldValue());
			}
		}
		// An empty link name becomes null, which skips the whole child search; in numeric mode the
		// result is then a sum of zero, rendered as "0.0" when no rounding is set.
		String repoLinkName = propertyHash.get(PKEY_SEARCH_REPO_LINK);
		if (repoLinkName == null || repoLinkName.equals("")) {
			repoLinkName = null;
		}
		String repoLinkAliasName = propertyHash.get(PKEY_SEARCH_REPO_LINK_ALIAS); // alias for search repo returned
																					// values (dataAttrs) used in
																					// formula
		if (repoLinkAliasName == null || repoLinkAliasName.equals("")) {
			// With an empty alias the child values are keyed with a leading dot, for example
			// ".Qty", so the formula must reference ${.Qty} to use them.
			repoLinkAliasName = "";
		}
		String repoParentLinkAliasName = propertyHash.get(PKEY_SEARCH_PARENT_REPO_LINK_ALIAS); // alias for parent search
																								// repo returned values
																								// (dataAttrs) used in
																								// formula
		if (repoParentLinkAliasName == null || repoParentLinkAliasName.equals("")) {
			repoParentLinkAliasName = "";
		}

		// A missing formula is the only case that appends to errMsg; it also ends the call with an
		// empty map.
		String formula = propertyHash.get(FORMULA);
		if (formula == null || formula.equals("")) {
			getLogger().severe("The property " + FORMULA + " has no value specified. ");
			errMsg.append("The property " + FORMULA + " has no value specified. ");
			return returnMap;
		}
		// For example, with attrName "Total" the formula "${this} * 2" becomes "${Total} * 2", and
		// applyFormula then looks Total up among the child values and, failing that, on the item
		// being saved.
		String formulaWithAttr = "$"; // replace "${this}" with "${attrName}" in formula
		formulaWithAttr += "{";
		formulaWithAttr += attrName;
		formulaWithAttr += "}";
		if (formula != null) {
			formula = StringUtils.replace(formula, "${this}", formulaWithAttr);
		}
		String applyNumericCalcStr = propertyHash.get(APPLY_NUMERIC_CALCULATION);
		boolean applyNumericCalc = false;
		// A missing or empty value turns numeric mode on, as does TRUE in any letter case; any
		// other text turns it off.
		if (applyNumericCalcStr == null || applyNumericCalcStr.equals("") || applyNumericCalcStr.equalsIgnoreCase("TRUE")) {
			applyNumericCalc = true;
		}

		String roundType = propertyHash.get(PKEY_ROUNDING_TYPE);
		// NONE in any letter case becomes null, which applyRounding treats as no rounding.
		if (roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE")) {
			roundType = null;
		}

		String roundValue = propertyHash.get(PKEY_ROUNDING_VALUE);
		if (roundValue == null || roundValue.equals("")) {
			roundValue = null;
		}

		// The master detail is taken from the item when present, otherwise loaded by the item's
		// repository id.
		MasterRepositoryObject mro = cri.getMasterDetailObject();
		if (mro == null) {
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
		}

		// Maps display attribute names to system ids for the item's repository; curAttrFname is
		// the key under which the result is returned.
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
		String curAttrFname = attrNameToSysIdMap.get(attrName);

		HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>();
		MasterDetailObject childMro = null;
		MasterDetailObject finalChildMro = null;

		ArrayList<String> listOfChildVals = new ArrayList<String>();
		if (repoLinkName != null) {
			HashMap<String, String> childAttrNameToSysIdMap = null;
			// The link is found by name and then fetched again by its id with the flag set; only
			// that second object's child repositories and join conditions are read.
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession);
			if (lr != null) {
				lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
				if (lr.getBlinkChildRepositories() != null) {
					Iterator iterator = lr.getBlinkChildRepositories().iterator();
					while (iterator.hasNext()) {
						BlinkChildRepository lchildRepo = (BlinkChildRepository) iterator.next();
						childMro = RepositoryFacade.getInstance().getMasterDetail(lchildRepo.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
						childAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lchildRepo.getBmasterRepository().getMasterRepositoryId());
						break; // only the first child repo is used
					}
				}
				// Each join condition copies the value of its parent attribute on the item being
				// saved into the search map under the child attribute's name; two conditions on
				// the same child attribute leave only the last value.
				Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
				if (jcList != null) {
					for (BlinkJoinCondition jc : jcList) {
						String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
						String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
						String childAttrVal = itemData.getDataByFormatAttrName(parentAttr);
						searchAttrNameToValMap.put(childAttr, childAttrVal);
					}
				} // jcList != null

				HashMap<String, String> finalchildAttrNameToSysIdMap = null;
				Set<BlinkJoinCondition> jcFinalList = null; // If there is a final link, search conditions from
															// grandparent
				if (lr.getFinalLinkRelId() != null) {
					BlinkRelationship lrFinal = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getFinalLinkRelId(), bsession);
					if (lrFinal != null) {
						finalChildMro = RepositoryFacade.getInstance().getMasterDetail(lrFinal.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
						finalchildAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lrFinal.getBmasterRepository().getMasterRepositoryId());
						jcFinalList = lrFinal.getBlinkJoinConditions();
					}
				}

				// Returns null when the search map is empty, so getItemList is then called without
				// a search configuration.
				BtextSearchConfig textSearchConfig = setupTextSearchConfig(searchAttrNameToValMap, childAttrNameToSysIdMap, childMro, cri);

				// Requests page 1 with Integer.MAX_VALUE rows, so all matching child items are
				// loaded in one list.
				CustomRepositoryItemList crItemList = rdf.getItemList(childMro, userPref, null, textSearchConfig, false, null, null, true, 1, Integer.MAX_VALUE, itemData.getCurSession());
				getLogger().fine("after getItemList for child; list size = " + crItemList.getTotalRows().intValue() + ".");

				// A total of -1 is accepted as long as the returned page itself holds items.
				if (crItemList.getTotalRows().intValue() > 0 || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() > 0)) {

					// the child returned something, calculate the formula for each child item
					Collection<CustomRepositoryItem> items = crItemList.getItemsCustomRepostoryItemList();
					for (CustomRepositoryItem item : items) {
						// Each child needs the session and its repository's format attribute map
						// set before its values are read.
						item.setCurSession(bsession);
						item.setFormatAttrHash(childMro.getFormatAttrMap()); // need the format attr hash
						// Child values are keyed as alias plus "." plus display name, for example
						// "C.Qty", matching ${C.Qty} in the formula.
						HashMap<String, String> chilValMap = getItemDataAttrValMap(item, repoLinkAliasName, childAttrNameToSysIdMap);

						/* Search for parent attributes */

						HashMap<String, String> finalSearchAttrNameToValMap = new HashMap<String, String>();
						// The final search is built per child, since its values come from that
						// child's own attributes.
						if (jcFinalList != null) {
							for (BlinkJoinCondition jc : jcFinalList) {
								String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
								String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
								String childAttrVal = item.getDataByFormatAttrName(parentAttr);
								finalSearchAttrNameToValMap.put(childAttr, childAttrVal);
							}

							BtextSearchConfig textSearchConfigFinal = setupTextSearchConfig(finalSearchAttrNameToValMap, finalchildAttrNameToSysIdMap, finalChildMro, item);

							// Only one row is requested from the final repository, and only the
							// first returned item is used.
							CustomRepositoryItemList finalcrItemList = rdf.getItemList(finalChildMro, userPref, null, textSearchConfigFinal, false, null, null, true, 1, 1, itemData.getCurSession());
							if ((finalcrItemList != null && finalcrItemList.getTotalRows() > 0) || (finalcrItemList.getTotalRows().intValue() == -1 && finalcrItemList.getItems().size() > 0)) {
								// the final search returned something, add its attr values to the
								// chilValMap

								List<CustomRepositoryItem> criFinalItems = finalcrItemList.getItemsCustomRepostoryItemList();
								CustomRepositoryItem criFinal = criFinalItems.get(0);

								if (criFinal != null) {
									HashMap<String, String> parentAtrMap = getItemDataAttrValMap(criFinal, repoParentLinkAliasName, finalchildAttrNameToSysIdMap);
									// putAll lets final-repository values replace child values
									// with the same key, which happens when both aliases are
									// equal.
									chilValMap.putAll(parentAtrMap);
								}
							}
						} // jcFinalList != null

						// Per-child results are never rounded; rounding is applied once to the
						// total below.
						String currentCalculationAttrValue = applyFormula(formula, "NONE", roundValue, cri, attrNameToSysIdMap, chilValMap, applyNumericCalc);
						listOfChildVals.add(currentCalculationAttrValue);
					}
				}

			}
		}

		// we got the vals - now sum them up
		String currentCalculationAttrValue = "";
		double currentCalculationAttrValueDouble = 0;
		// Any exception in the combining step is dropped, leaving returnMap without the result.
		try {
			// go through list of vals and apply plus
			Iterator iter = listOfChildVals.iterator();
			while (iter.hasNext()) {
				String childVal = (String) iter.next();
				if (applyNumericCalc) {
					// A child value that does not parse, such as the empty string a failed formula
					// yields, adds 0 to the total.
					double d = 0;
					try {
						d = Double.parseDouble(childVal); // need to convert string to double because can't add
															// string ("1" + 3 = "13")
					} catch (Exception ex) {
					}
					currentCalculationAttrValueDouble += d;
				} else {
					// In text mode the child results are joined with single spaces, for example
					// "A" and "B" give "A B", and no rounding applies.
					if (currentCalculationAttrValue.length() > 0) {
						currentCalculationAttrValue += " ";
					}
					currentCalculationAttrValue += childVal;
				} // else
			}
			// The total is rounded with the configured type and value; for example, children "1.5"
			// and "2.25" sum to 3.75, which Decimal with value 1 renders as "3.8".
			if (applyNumericCalc)
				currentCalculationAttrValue = applyRounding(roundType, roundValue, currentCalculationAttrValueDouble);

			// The value is stored under the system id of the attribute being saved, not its
			// display name.
			returnMap.put(curAttrFname, getAttributeCustomFormatAttrValue(curAttrFname, currentCalculationAttrValue));
		} catch (Exception ex) {
			// swallow --
		}
		return returnMap;
	}

	/**
	 * Looks the display name up to a system id and reads that value from the item; an unknown name
	 * or absent value yields "".
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception {
		String retVal = "";

		String attrFName = attrNameToSysIdMap.get(attrName);
		if (attrFName != null) {
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if (cfav != null) {
				retVal = cfav.getValue();
			}
		}

		return retVal;
	}

	/**
	 * Only attributes present in the item's value map are included, with null values turned into
	 * ""; attributes the item lacks get no entry at all.
	 */
	private static HashMap<String, String> getItemDataAttrValMap(CustomRepositoryItem itemData, String alias, HashMap<String, String> attrNameToSysIdMap) throws Exception {
		HashMap<String, String> retVal = new HashMap<String, String>();
		if (itemData != null && itemData.getItemMap() != null) {
			// go through the attrs in the attrToSysIdMap
			String curVal = "";
			for (Map.Entry<String, String> e : attrNameToSysIdMap.entrySet()) {
				curVal = "";
				CustomFormatAttrValue cfav = itemData.getItemMap().get(e.getValue());
				if (cfav != null) {
					curVal = cfav.getValue();
					if (curVal == null) {
						curVal = "";
					}
					retVal.put(alias + "." + e.getKey(), curVal);
				}
			}
		}
		return retVal;
	}

	/**
	 * Builds one case-sensitive VARCHAR equality condition per map entry and combines them with
	 * AND; a null or empty map yields null.
	 */
	private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap, HashMap<String, String> attrNameToSysIdMap, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {
		BtextSearchConfig tsc = null;
		if (searchAttrNameToValMap != null && searchAttrNameToValMap.size() > 0) {
			SearchCondition[] scArray = new SearchCondition[searchAttrNameToValMap.size()];
			Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
			int i = 0;
			while (iter.hasNext()) {
				String attrName = iter.next();
				// A search name missing from the system id map gives a condition with a null
				// attribute name.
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
			HashMap<Long, BmasterRepository> linkedRepoHash = null;
			tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
			return tsc;
		}
		return tsc;
	}

	/**
	 * The formula's ${...} names are filled from the child values first and from the item being
	 * saved second, rendered with Velocity, and in numeric mode parsed and computed again as
	 * arithmetic.
	 */
	private String applyFormula(String formula, String roundType, String roundValue, CustomRepositoryItem cri, HashMap<String, String> attrNameToSysIdMap, HashMap<String, String> parentAtrMap, boolean applyNumericCalc) throws Exception {
		String val = "";

		// using velocity template
		VelocityContext context = null;

		// Velocity is initialized on every call before evaluate is used.
		Velocity.init();
		HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();
		// Putting the names in a map removes duplicates, so a name used twice in the formula is
		// resolved once.
		ArrayList<String> elementList = getTemplatePropertyList(formula);
		if (elementList != null) {
			Iterator<String> iterator = elementList.iterator();
			while (iterator.hasNext()) {
				resultAttrNameMap.put(iterator.next(), "");
			}
		}

		// Get values from parent
		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			String propName = e.getKey();
			try {
				// Aliased keys such as "C.Qty" are found in the child map; any other name, such as
				// the replaced ${this}, is read from the item being saved.
				if (parentAtrMap.containsKey(propName)) {
					val = parentAtrMap.get(propName);
				} else {
					val = getItemDataAttrVal(cri, propName, attrNameToSysIdMap);
				}
			} catch (Exception e1) {
			}
			if (val == null || val.trim().equals(""))
				val = "0"; // must be numeric - otherwise, velocity tries to parse the value as object and
							// failes -- provide the initial value
			resultAttrNameMap.put(e.getKey(), val);
		}

		// A fresh context per call keeps one child's values from leaking into the next.
		context = new VelocityContext();
		// Map the original template properties to the new valid names
		String cleanFormula = new String(formula);

		// hash up all the results
		StringWriter outputValue = new StringWriter();

		// Velocity cannot take names like "C.Qty" as single variables, so each name is rewritten
		// in both the formula and the context, for example ${C.Qty} becomes ${C_Qty}.
		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			String validElementName = getValidPropertyName(e.getKey());
			// Replace ${oldName} with ${newName} in the formula string to match the
			// velocity expression
			cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}");

			// set the context values
			String elementValue = resultAttrNameMap.get(e.getKey());
			if (elementValue == null) {
				val = "";
			}
			getLogger().fine("\t " + e.getKey() + "=" + validElementName);
			getLogger().fine("\t" + e.getKey() + "=" + elementValue);
			context.put(validElementName, elementValue);
		}
		// Exposes java.lang.Math to the template under the name Math, so the formula can call its
		// static methods.
		context.put("Math", Math.class);

		// Velocity errors are printed and passed on to the caller.
		try {
			// evaluate the formula as a velocity template
			Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
		} catch (ParseErrorException pex) {
			// Velocity errors are printed and rethrown; validate's catch then drops them, so the
			// attribute receives no value.
			pex.printStackTrace();
			throw pex;
		} catch (MethodInvocationException mex) {
			mex.printStackTrace();
			throw mex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		getLogger().fine("Formula Result:" + outputValue.toString());
		if (outputValue != null && outputValue.toString() != null) {
			val = outputValue.toString();
		} else {
			val = "";
		}

		// Numeric mode treats the rendered text as an arithmetic expression; for example "${C.Qty}
		// * ${C.Price}" with values 2 and 3.5 renders as "2 * 3.5" and computes to 7.0.
		if (applyNumericCalc && val != null) {
			try {
				Vector<String> tokenList = new Vector<String>();
				String numbers = "";

				// Numeric mode re-parses the evaluated text. Runs of digits and '.' form one
				// number token, taking a leading '-' at the start or after an operator or '(',
				// whitespace is skipped, and every other character becomes its own
				// one-character token. For example, "(3+4.5)*2" gives "(", "3", "+", "4.5", ")",
				// "*", "2".
				for (int i = 0; i < val.length(); i++) {
					char c = val.charAt(i);
					// For example "-2*-3" gives "-2", "*", "-3": the first minus is at the start
					// and the second follows "*", so both join the number.
					if (isNumber(c) || (c == '-' && numbers.equals("") && (tokenList.isEmpty() || "+-*/^(".indexOf(tokenList.lastElement()) >= 0))) { // Building a number string and pushing it to the token list when a
										// non-number character is found
						numbers = new String(numbers + c);
					} else {
						if (!numbers.equals("")) {
							tokenList.add(numbers);
							numbers = new String("");
						}
						if (!Character.isWhitespace(c))
							tokenList.add(String.valueOf(c));
					}
				}

				if (!numbers.equals("")) {
					tokenList.add(numbers);
				}

				// Converts the tokens to reverse Polish order with an operator stack, so
				// "(3+4.5)*2" becomes 3, 4.5, +, 2, *.
				Vector<String> formulaRPN = new Vector<String>();
				Stack<String> stack = new Stack<String>();
				for (int i = 0; i < tokenList.size(); i++) {
					char character = (tokenList.get(i)).charAt(0);
					// Any token longer than one character counts as an operand, which is how
					// negative numbers such as "-3" reach the output.
					if (isNumber(character) || tokenList.get(i).length() > 1) {
						formulaRPN.add(tokenList.get(i));
					} else {
						if (character == '(' || character == ')') {
							// Parentheses are handled below and do not end up in the output
						} else {
							// Operators of equal or higher precedence are popped first, so equal
							// operators group left to right: "8-3-2" becomes 8, 3, -, 2, - and
							// gives 3, and "2^3^2" gives 64.
							while (stack.size() != 0 && getPrecedence((stack.peek().toString()).charAt(0)) >= getPrecedence(character)) {
								formulaRPN.add(stack.pop());
							}
							stack.push(String.valueOf(character));
						}
						// The "(" pushed here has precedence 0, so no operator pops it; only a ")"
						// removes it.
						if (character == '(')
							stack.push("(");
						// Pops operators up to the matching "(" and then discards the "("; a ")"
						// with no "(" just empties the stack into the output.
						if (character == ')' && !stack.empty()) {
							while (!((stack.peek().toString()).charAt(0) == '(')) {
								formulaRPN.add(stack.pop());
								if (stack.empty())
									break;
							}

							if (!stack.empty() && (stack.peek().toString()).charAt(0) == '(') {
								stack.pop();
							}
						}
					}
				}

				// Operators still on the stack at the end are appended, so "3+4" ends as 3, 4, +.
				while (!stack.empty()) {
					formulaRPN.add(stack.pop());
				}

				getLogger().fine("ReversePolish Formula:\r\n\t");
				Iterator<String> iter = formulaRPN.iterator();
				while (iter.hasNext()) {
					String element = iter.next();
					getLogger().fine(element + " ");
				}
				getLogger().fine("");

				// Here roundType is the value applyFormula was given, which validate always passes
				// as "NONE", so the result is Double.toString of the computed value.
				double calculatedValue = compute(formulaRPN);
				val = applyRounding(roundType, roundValue, calculatedValue);
			} catch (Exception ex) {
				// Any failure while tokenizing, converting or computing, for example unbalanced
				// operands or text that is not a number, gives an empty result.
				val = "";
			}
		}

		return val;
	}

	/**
	 * Formats a number as text: null or NONE gives Double.toString, Decimal gives a fixed number
	 * of decimals, and any other type rounds to a whole number and then adjusts its trailing
	 * digits.
	 */
	private String applyRounding(String roundType, String roundValue, double calculatedValue) {
		String val = "";
		if (roundType == null || roundType.equalsIgnoreCase("NONE")) {
			val = Double.toString(calculatedValue);
		} else {
			if (roundValue == null) {
				roundValue = "0";
			}
			// The pattern gets one zero per decimal: value 2 gives "#.00", so 3.14159 becomes
			// "3.14"; value 0 gives "#", so no decimals are shown.
			if (roundType.equalsIgnoreCase("Decimal")) {
				int r = Integer.parseInt(roundValue);
				String f = "#";
				if (r > 0) {
					f += ".0";
				}
				for (int i = 1; i < r; i++) {
					f += "0";
				}

				DecimalFormat df = new DecimalFormat(f);
				val = df.format(calculatedValue);
			} else { // Whole Number
				long lv = Math.round(calculatedValue);
				// Value "0" just rounds to the nearest whole number, for example 1234.6 becomes
				// "1235".
				if (roundValue.equals("0")) {
					val = Long.toString(lv);
				} else {
					// The trailing digits are forced to the value: with "99" and 1234.4, lv is
					// 1234, f is 100, the base is 1200 and the remainder 34 is not above 99,
					// giving 1299; with "5" and 1237, the remainder 7 is above 5, giving 1230 + 10
					// + 5 = 1245.
					int r = Integer.parseInt(roundValue);
					int len = roundValue.length();
					long f = new Double(Math.pow(10, len)).longValue();
					long lv1 = new Double(lv / f).longValue() * f;
					long lv2 = lv % f;
					if (lv2 > r) {
						lv = lv1 + f + r;
					} else {
						lv = lv1 + r;
					}
					val = Long.toString(lv);
				}
			}
		}

		return val;
	}

	/**
	 * Collects every ${...} name left to right by recursing on the text after each closing brace;
	 * "${a}+${b.c}" gives [a, b.c], and null means no complete name was found.
	 */
	private static ArrayList<String> getTemplatePropertyList(String input) {
		if (input == null || input.length() == 0) {
			return null;
		}
		int startInd = input.indexOf("${");
		if (startInd < 0) {
			return null;
		}
		int endInd = input.indexOf("}", startInd);
		if (endInd < 0) {
			return null;
		}
		String propName = input.substring(startInd + "${".length(), endInd);
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(propName);
		ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (list != null)
			propertyList.addAll(list);

		return propertyList;
	}

	/**
	 * The dot counts as part of a number, so "1.2.3" becomes one token that later fails to parse
	 * and empties the result.
	 */
	private static boolean isNumber(char c) {
		if (('0' <= c && c <= '9') || c == '.') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parentheses and any unlisted character get 0, so they never cause an operator to be popped.
	 */
	private static int getPrecedence(char c) {
		int pri = 0;
		if (c == '=') {
			return 1;
		}
		if (c == '+' || c == '-') {
			return 2;
		}
		if (c == '*' || c == '/') {
			return 3;
		}
		if (c == '^') {
			return 4;
		}
		return pri;
	}

	/**
	 * Evaluates the reverse Polish list with an operand stack; for 3, 4.5, +, 2, * it pushes 3 and
	 * 4.5, replaces them with 7.5, pushes 2 and ends with 15.0.
	 */
	private double compute(Vector<String> formulaRPN) throws Exception {
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < formulaRPN.size(); i++) {
			String element = formulaRPN.get(i);
			if (isNumber(element.charAt(0)) || element.length() > 1) {
				stack.push(element);
			} else {
				// The top of the stack is the right-hand operand, so it is passed second: 8, 3, -
				// computes 8 - 3.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				double tempResult = calculationOperation(operand2, operand1, element);
				stack.push(Double.toString(tempResult));
			}
		}
		// The result is parsed back as a double, keeping its full precision.
		return Double.parseDouble(stack.pop());
	}

	/**
	 * Operands "e" and "pi" become the Math constants, anything else is parsed as a double; an
	 * operator other than + - * / ^ gives 0, and division by zero gives Infinity or NaN as Java
	 * doubles do.
	 */
	private double calculationOperation(String input1, String input2, String function) {
		double operand1 = 0;
		double operand2 = 0;
		double result = 0;
		if (input1.equals("e")) {
			operand1 = Math.E;
		} else if (input1.equals("pi")) {
			operand1 = Math.PI;
		} else {
			operand1 = Double.parseDouble(input1);
		}
		if (input2.equals("e")) {
			operand2 = Math.E;
		} else if (input2.equals("pi")) {
			operand2 = Math.PI;
		} else {
			operand2 = Double.parseDouble(input2);
		}
		getLogger().fine("\tCalculationOperation: " + operand1 + function + operand2);
		if (function.equals("+")) {
			result = operand1 + operand2;
		} else if (function.equals("-")) {
			result = operand1 - operand2;
		} else if (function.equals("*")) {
			result = operand1 * operand2;
		} else if (function.equals("/")) {
			result = operand1 / operand2;
		} else if (function.equals("^")) {
			result = Math.pow(operand1, operand2);
		}
		getLogger().fine(" = " + result);
		return result;
	}

	/**
	 * Convert a string to a valid Velocity property name. Characters other than
	 * letters, digits, '-' and '_' are replaced by '_'. If the name contains two or
	 * more dots, only the characters up to and including the second dot are
	 * checked; the rest is kept unchanged.
	 * 
	 * @param name string, usually a template property name
	 * @return valid Velocity property name
	 */
	private static String getValidPropertyName(String name) {
		if (name == null || name.length() == 0)
			return name;

		StringBuffer newName = new StringBuffer();
		int chkLength = name.length();
		int sepInd = name.indexOf(".");
		// For example "C.Unit Price" has one dot, so every character is checked and it becomes
		// "C_Unit_Price"; "a.b.c d" has a second dot at index 3, so only indexes 0 to 3 are
		// checked and it becomes "a_b_c d".
		if (sepInd > 0) {
			int sepInd2 = name.indexOf(".", sepInd + 1);
			if (sepInd2 > 0) {
				chkLength = sepInd2 + 1;
			}
		}

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((i < chkLength) && !(Character.isDigit(c) || Character.isLetter(c) || c == '-' || c == '_')) {
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);
			} else {
				newName.append(c);
			}
		}
		return newName.toString();
	}
}
