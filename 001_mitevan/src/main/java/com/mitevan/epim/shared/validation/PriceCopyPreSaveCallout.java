package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.hibernate.Session;

public class PriceCopyPreSaveCallout extends BaseCustomPreSaveValidationAction {

	private static String PRICE_FORMULA;
	private static String PKEY_ROUNDING_TYPE;
	private static String PKEY_ROUNDING_VALUE;
	private static String PRICE_ATTR_NAME;
	private static final String NUM_FORMAT = "######.####";
	private static DecimalFormat decimalFormat = new DecimalFormat(NUM_FORMAT);

	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

	static
	{
		PRICE_FORMULA = "Price Formula";
		PKEY_ROUNDING_TYPE = "Rounding Type";
		PKEY_ROUNDING_VALUE = "Rounding Value";
		PRICE_ATTR_NAME = "Price Attribute Name";
	}

	/**
	 * Returns the property names used by this callout as a Collection of Strings
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PRICE_ATTR_NAME);
		propertyList.add(PRICE_FORMULA);
		propertyList.add(PKEY_ROUNDING_TYPE);
		propertyList.add(PKEY_ROUNDING_VALUE);
		return propertyList;
	}

	/**
	 * Returns the property names used by this callout, each with its value type, value range and default value.
	 * 
	 * This method overrides the default implementation in the base class. This implementation allows for
	 * specifying a property's usage, as well as, properties used for creating a dropdown list.
	 */
	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();

		// valueType[0], valueRange | delimited[1], default value[2]
		propertyList.put(PRICE_ATTR_NAME, new String[] { "0", "", "Base Price" });
		propertyList.put(PRICE_FORMULA, new String[] { "0", "", "" });
		// The dropdown values must match the checks in validate and calcPrice: "NONE" and
		// "Decimal" are recognized, and any other value rounds to a whole number.
		propertyList.put(PKEY_ROUNDING_TYPE, new String[] { "2", "NONE|Decimal|Whole Number", "NONE" });
		propertyList.put(PKEY_ROUNDING_VALUE, new String[] { "0", "", "" });
		return propertyList;
	}

	/**
	 * Callout overrides the validate method to calculate the price (from the price formula), "LastPrice",
	 * "LastPriceDiff", "Taxonomy <PIM Division #>.<PIM Dept #>.<PIM SubDept #>.<PIM Class #>",
	 * "Segment Style Hierarchy <Business>.<New Division>.<Sub Division>.<Section>.<Sub Section>.<Segment>",
	 * "Function Style Hierarchy <Function>.<Item/Style>", "CollectionCategory Hierarchy <SubCategory>.<Collection>"
	 */
	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn)
					throws Exception {
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);

		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		// validate requires itemData to be a CustomRepositoryItem; any other type fails this cast.
		CustomRepositoryItem cri = (CustomRepositoryItem) itemData;

		// Get the diff list for this item
		// This list should only have the currently modified attributes.
		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();
		// attrName only has to be non-empty; its value is not otherwise used.
		if ((attrName == null) || (attrName.length() == 0))
		{
			return returnMap;
		}

		// If the property list is empty
		// Just return an empty list, nothing to process
		if ((propertyHash == null) || (propertyHash.size() == 0))
		{
			return returnMap;
		}

		// DEBUG - Display the diff list
		if (diffList != null)
		{
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while (diffIter.hasNext())
			{
				RepositoryItemDiff rid = diffIter.next();
				getLogger().fine("  diffList entry = Name: " + rid.getName() + ", newAttrValue: " + rid.getNewValue() + ", oldAttrValue: " + rid.getOldValue());
			}
		}

		// Do we have the Attribute to Store the Price into.
		// Return Immediately if not.
		String priceAttrName = propertyHash.get(PRICE_ATTR_NAME);
		if ((priceAttrName == null) || (priceAttrName.equals("")))
		{
			getLogger().severe("The property " + PRICE_ATTR_NAME + " has no value specified. ");
			errMsg.append("The property " + PRICE_ATTR_NAME + " has no value specified. ");
			return returnMap;
		}
		// These attribute names are fixed and not read from the callout properties.
		String lastPriceAttrName = "LastPrice";
		String lastPriceDiffAttrName = "LastPriceDiff";

		// Get the formula property from the master property object
		String priceFormula = propertyHash.get(PRICE_FORMULA);
		if ((priceFormula == null) || (priceFormula.equals("")))
		{
			getLogger().severe("The property " + PRICE_FORMULA + " has no value specified. ");
			errMsg.append("The property " + PRICE_FORMULA + " has no value specified. ");
			return returnMap;
		}

		String roundType = propertyHash.get(PKEY_ROUNDING_TYPE);
		// An empty value or "NONE", compared case-insensitively, both disable rounding.
		if ((roundType == null) || (roundType.equals("")) || (roundType.equalsIgnoreCase("NONE")))
			roundType = null;

		String roundValue = propertyHash.get(PKEY_ROUNDING_VALUE);
		if ((roundValue == null) || (roundValue.equals("")))
			roundValue = null;

		// Get the master repository to map the attribute names to their system ids
		MasterRepositoryObject mro = cri.getMasterDetailObject();
		// The master detail is fetched only when the item does not already carry it.
		if (mro == null)
		{
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
		}

		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
		// Attribute display names are mapped to system ids. A name missing from the repository
		// maps to null.
		String priceAttrFname = attrNameToSysIdMap.get(priceAttrName);
		String lastPriceAttrFname = attrNameToSysIdMap.get(lastPriceAttrName);
		String lastPriceDiffAttrFName = attrNameToSysIdMap.get(lastPriceDiffAttrName);

		// Now lookup the saved item to get its previous price
		String previousPriceAttrValue = "";
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		SearchCriteria sCri1 = new SearchCriteria("itemId", "=", cri.getItemId());
		searchCriteria.add(sCri1);
		BmasterRepositoryItem mRepItem = BmasterRepositoryItem.getItem(itemData.getCurSession(), searchCriteria, true);
		ItemData existingItemData = null;
		if (mRepItem != null) {
			existingItemData = new ItemData(mRepItem);
			// The previous price comes from the stored item, not from the pending edits in cri.
			previousPriceAttrValue = existingItemData.getElement(priceAttrFname);
		}

		// Get the Division #, Dept #, SubDept #, and Class #
		// and create the "Taxonomy" result
		// Only calculate if it is null or empty
		String cat1Attr = "PIM Division #";
		String cat2Attr = "PIM Dept #";
		String cat3Attr = "PIM SubDept #";
		String cat4Attr = "PIM Class #";
		String catResultAttrFname = attrNameToSysIdMap.get("Taxonomy");
		String catResultValue = getItemDataAttrVal(cri, "Taxonomy", attrNameToSysIdMap);
		// Taxonomy and Segment Style Hierarchy are built only when currently empty. Function Style
		// and CollectionCategory Hierarchy below are rebuilt on every save.
		if ((catResultValue == null) || (catResultValue.trim().length() == 0)) {

			// Get the catalog attribute values
			// strip all the NA values
			String cat1Value = getItemDataAttrVal(cri, cat1Attr, attrNameToSysIdMap);
			// "NA" and the literal text "null", in any case, count as missing. An empty string
			// does not, so it stays in the path as an empty level.
			if ((cat1Value == null) || (cat1Value.equalsIgnoreCase("null")) || (cat1Value.equalsIgnoreCase("NA"))) {
				cat1Value = null;
			}
			String cat2Value = getItemDataAttrVal(cri, cat2Attr, attrNameToSysIdMap);
			if ((cat2Value == null) || (cat2Value.equalsIgnoreCase("null")) || (cat2Value.equalsIgnoreCase("NA"))) {
				cat2Value = null;
			}
			String cat3Value = getItemDataAttrVal(cri, cat3Attr, attrNameToSysIdMap);
			if ((cat3Value == null) || (cat3Value.equalsIgnoreCase("null")) || (cat3Value.equalsIgnoreCase("NA"))) {
				cat3Value = null;
			}
			String cat4Value = getItemDataAttrVal(cri, cat4Attr, attrNameToSysIdMap);
			if ((cat4Value == null) || (cat4Value.equalsIgnoreCase("null")) || (cat4Value.equalsIgnoreCase("NA"))) {
				cat4Value = null;
			}

			// Update the catalog attribute
			catResultValue = "";
			// The path stops at the first missing level. For example, Division 10, Dept NA and
			// SubDept 3 give "10", and a missing Division gives "".
			if (cat1Value != null) {
				catResultValue += cat1Value;
				if (cat2Value != null) {
					catResultValue += "." + cat2Value;
					if (cat3Value != null) {
						catResultValue += "." + cat3Value;
						if (cat4Value != null) {
							catResultValue += "." + cat4Value;
						}
					}
				}
			}

			// Return the update catalog attribute
			returnMap.put(catResultAttrFname, getAttributeCustomFormatAttrValue(catResultAttrFname, catResultValue));
		}

		// Get the Business, New Division, Sub Division, Section, Sub Section and Segment
		// and create the "Segment Style Hierarchy" result
		// Only calculate if it is null or empty
		cat1Attr = "Business";
		cat2Attr = "New Division";
		cat3Attr = "Sub Division";
		cat4Attr = "Section";
		String cat5Attr = "Sub Section";
		String cat6Attr = "Segment";
		catResultAttrFname = attrNameToSysIdMap.get("Segment Style Hierarchy");
		catResultValue = getItemDataAttrVal(cri, "Segment Style Hierarchy", attrNameToSysIdMap);
		if ((catResultValue == null) || (catResultValue.trim().length() == 0)) {

			// Get the catalog attribute values
			// strip all the NA values
			String cat1Value = getItemDataAttrVal(cri, cat1Attr, attrNameToSysIdMap);
			if ((cat1Value == null) || (cat1Value.equalsIgnoreCase("null")) || (cat1Value.equalsIgnoreCase("NA"))) {
				cat1Value = null;
			}
			String cat2Value = getItemDataAttrVal(cri, cat2Attr, attrNameToSysIdMap);
			if ((cat2Value == null) || (cat2Value.equalsIgnoreCase("null")) || (cat2Value.equalsIgnoreCase("NA"))) {
				cat2Value = null;
			}
			String cat3Value = getItemDataAttrVal(cri, cat3Attr, attrNameToSysIdMap);
			if ((cat3Value == null) || (cat3Value.equalsIgnoreCase("null")) || (cat3Value.equalsIgnoreCase("NA"))) {
				cat3Value = null;
			}
			String cat4Value = getItemDataAttrVal(cri, cat4Attr, attrNameToSysIdMap);
			if ((cat4Value == null) || (cat4Value.equalsIgnoreCase("null")) || (cat4Value.equalsIgnoreCase("NA"))) {
				cat4Value = null;
			}
			String cat5Value = getItemDataAttrVal(cri, cat5Attr, attrNameToSysIdMap);
			if ((cat5Value == null) || (cat5Value.equalsIgnoreCase("null")) || (cat5Value.equalsIgnoreCase("NA"))) {
				cat5Value = null;
			}
			String cat6Value = getItemDataAttrVal(cri, cat6Attr, attrNameToSysIdMap);
			if ((cat6Value == null) || (cat6Value.equalsIgnoreCase("null")) || (cat6Value.equalsIgnoreCase("NA"))) {
				cat6Value = null;
			}

			// Update the catalog attribute
			catResultValue = "";
			if (cat1Value != null) {
				catResultValue += cat1Value;
				if (cat2Value != null) {
					catResultValue += "." + cat2Value;
					if (cat3Value != null) {
						catResultValue += "." + cat3Value;
						if (cat4Value != null) {
							catResultValue += "." + cat4Value;
							if (cat5Value != null) {
								catResultValue += "." + cat5Value;
								if (cat6Value != null) {
									catResultValue += "." + cat6Value;
								}
							}
						}
					}
				}
			}

			// Return the update catalog attribute
			returnMap.put(catResultAttrFname, getAttributeCustomFormatAttrValue(catResultAttrFname, catResultValue));
		}

		// Get the Function and Item/Style
		// and create the "Function Style Hierarchy" result
		cat1Attr = "Function";
		cat2Attr = "Item/Style";
		catResultAttrFname = attrNameToSysIdMap.get("Function Style Hierarchy");
		catResultValue = getItemDataAttrVal(cri, "Function Style Hierarchy", attrNameToSysIdMap);

		// Get the catalog attribute values
		// strip all the NA values
		String cat1Value = getItemDataAttrVal(cri, cat1Attr, attrNameToSysIdMap);
		if ((cat1Value == null) || (cat1Value.equalsIgnoreCase("null")) || (cat1Value.equalsIgnoreCase("NA"))) {
			cat1Value = null;
		}
		String cat2Value = getItemDataAttrVal(cri, cat2Attr, attrNameToSysIdMap);
		if ((cat2Value == null) || (cat2Value.equalsIgnoreCase("null")) || (cat2Value.equalsIgnoreCase("NA"))) {
			cat2Value = null;
		}

		// Update the catalog attribute
		catResultValue = "";
		if (cat1Value != null) {
			catResultValue += cat1Value;
			if (cat2Value != null) {
				catResultValue += "." + cat2Value;

			}
		}

		// Return the update catalog attribute
		returnMap.put(catResultAttrFname, getAttributeCustomFormatAttrValue(catResultAttrFname, catResultValue));

		// Get the SubCategory and Collection
		// and create the "CollectionCategory Hierarchy" result
		cat1Attr = "SubCategory";
		cat2Attr = "Collection";
		catResultAttrFname = attrNameToSysIdMap.get("CollectionCategory Hierarchy");
		catResultValue = getItemDataAttrVal(cri, "CollectionCategory Hierarchy", attrNameToSysIdMap);

		// Get the catalog attribute values
		// strip all the NA values
		cat1Value = getItemDataAttrVal(cri, cat1Attr, attrNameToSysIdMap);
		if ((cat1Value == null) || (cat1Value.equalsIgnoreCase("null")) || (cat1Value.equalsIgnoreCase("NA"))) {
			cat1Value = null;
		}
		cat2Value = getItemDataAttrVal(cri, cat2Attr, attrNameToSysIdMap);
		if ((cat2Value == null) || (cat2Value.equalsIgnoreCase("null")) || (cat2Value.equalsIgnoreCase("NA"))) {
			cat2Value = null;
		}

		// Update the catalog attribute
		catResultValue = "";
		if (cat1Value != null) {
			catResultValue += cat1Value;
			if (cat2Value != null) {
				catResultValue += "." + cat2Value;

			}
		}

		// Return the update catalog attribute
		returnMap.put(catResultAttrFname, getAttributeCustomFormatAttrValue(catResultAttrFname, catResultValue));

		// ======================================================================
		// Process the formula results.
		// ======================================================================
		String currentPriceAttrValue = "";
		// If the price cannot be calculated, the price attribute is left out of the result rather
		// than cleared.
		try {
			currentPriceAttrValue = calcPrice(priceFormula, roundType, roundValue, cri, attrNameToSysIdMap);

			// Return the updated price attribute
			returnMap.put(priceAttrFname, getAttributeCustomFormatAttrValue(priceAttrFname, currentPriceAttrValue));
		} catch (Exception e) {
			// Ignore
		}

		// ======================================================
		// Compute the difference between this and the last price
		// Make sure both past values are number, then calculate.
		// ======================================================
		Double dc = null;
		Double dp = null;

		String diffResult = "";

		try {
			// When calcPrice failed, currentPriceAttrValue is empty, parsing fails, and
			// LastPriceDiff is written as an empty string.
			dc = Double.valueOf(currentPriceAttrValue);
		} catch (Exception e) {
		}
		try {
			dp = Double.valueOf(previousPriceAttrValue);
		} catch (Exception e) {
		}

		if ((dc != null) && (dp != null))
		{
			// The difference is a percentage of the previous price, taken unsigned. For example,
			// previous 50 and current 55 give 10, and current 45 also gives 10.
			double diff = ((dc - dp) / dp) * 100;
			diff = Math.abs(diff);
			// The shared format has no grouping and at most four decimals, so 10.123456 becomes
			// "10.1235".
			diffResult = decimalFormat.format(diff);
		}

		returnMap.put(lastPriceDiffAttrFName, getAttributeCustomFormatAttrValue(lastPriceDiffAttrFName, diffResult));
		// LastPrice always receives the stored price from before this save. It is empty when no
		// stored item was found.
		returnMap.put(lastPriceAttrFname, getAttributeCustomFormatAttrValue(lastPriceAttrFname, previousPriceAttrValue));

		// Return the returnMap
		return returnMap;
	}


	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception
	{
		// Read from the updated item data; an unknown attribute gives an empty string
		String retVal = "";
		// An attribute name that has no system id, or is not on the item, yields "" rather than
		// null.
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

	// ===========================================================================
	// Calculate Price
	// Given the proper inputs, calculate the result using velocity
	// and throw an exception if the operation fails.
	// ===========================================================================
	private String calcPrice(String formula, String roundType, String roundValue, CustomRepositoryItem cri, HashMap<String, String> attrNameToSysIdMap) throws Exception
	{
		Velocity.init();

		// Get the properties from the formula.
		// They will be returned in a hash Map. Property Name as the Hash Key.
		HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();
		// A formula without any "${...}" reference makes this list null, so no property is read.
		ArrayList<String> elementList = getTemplatePropertyList(formula);
		if (elementList == null)
			elementList = new ArrayList<String>();
		Iterator<String> iterator = elementList.iterator();
		while (iterator.hasNext())
		{
			resultAttrNameMap.put(iterator.next(), "");
		}

		// Get the current values for each property from the item (resultAttrName needs to be the
		// property key)
		String val = "";
		// A property that is empty or unknown on the item is evaluated as "0". If reading throws,
		// the value from the previous entry is reused.
		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			String propName = e.getKey();
			try {
				val = getItemDataAttrVal(cri, propName, attrNameToSysIdMap);
			} catch (Exception e1) {
				// Ignore, the previous value is kept
			}
			if (val == null || val.trim().equals("")) {
				val = "0";

			}
			resultAttrNameMap.put(e.getKey(), val);
		}

		// Create a context to evaluate the template
		VelocityContext context = new VelocityContext();
		String cleanFormula = new String(formula);
		StringWriter outputValue = new StringWriter();

		// Look through the element names. If an element name has an invalid character in it,
		// we need to modify the element name in the context
		// This requires that the element name in the Velocity formula also be parsed and changed
		// to the valid name.

		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			String validElementName = getValidPropertyName(e.getKey());
			// Only the braced form is rewritten, so "${Market Level}" becomes "${Market_Level}". The
			// context key below must use the same sanitized name.
			cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}"); // This will result in
																								  // ${Market Level} =>
																								  // ${Market_Level}
			String elementValue = resultAttrNameMap.get(e.getKey());
			if (elementValue == null)
				val = "";

			getLogger().fine("\t " + e.getKey() + "=" + validElementName);
			getLogger().fine("\t" + e.getKey() + "=" + elementValue);

			context.put(validElementName, elementValue);
		}

		// Set the context for the Math class, in case math operations are required
		context.put("Math", Math.class);

		// ===========================
		// Evaluate the using velocity
		// ===========================
		try {
			// On a template error the trace is printed and whatever output was written is still
			// parsed below.
			Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
		} catch (ParseErrorException pex) {
			pex.printStackTrace();
		} catch (MethodInvocationException mex) {
			mex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		getLogger().fine("Formula Result:" + outputValue.toString());

		// ==========================================================
		// Compute the evaluated formula.
		// ==========================================================
		if ((outputValue == null) || (outputValue.toString() == null))
			val = "";
		else
		{
			val = outputValue.toString();

			if (val != null)
			{

				// **************************************************************************
				// Try to evaluate this result as a mathematical formula
				// using the reverse polish notation.
				// **************************************************************************
				try {
					Vector<String> tokenList = new Vector<String>();
					// Tokenize this formula
					String numbers = "";
					// Digits and '.', with a leading '-' where a value is expected, accumulate into
					// one operand. Whitespace only ends an operand.
					// Every other character becomes its own one-character token and is handled as
					// an operator or parenthesis below. For example, "12.5*2" gives the tokens "12.5", "*",
					// "2".
					for (int i = 0; i < val.length(); i++)
					{
						char c = val.charAt(i);
						if (isNumber(c))
						{
							numbers = new String(numbers + c);

						}
						else if (AttributesPriceUpdate.isNegativeSign(c, numbers, tokenList))
						{
							numbers = "-"; // sign of a negative number
						}
						else
						{
							if (!numbers.equals(""))
							{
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

					// ****************************
					// Convert to Reverse Polish
					// ****************************
					Vector<String> formulaRPN = new Vector<String>();
					Stack<String> stack = new Stack<String>();
					// Worked example: tokens 2 + 3 * 4 become the RPN sequence 2 3 4 * +, which
					// computes to 14.
					for (int i = 0; i < tokenList.size(); i++) {
						char character = tokenList.get(i).charAt(tokenList.get(i).length() - 1);
						if (isNumber(character))
						{ // operand
							formulaRPN.add(tokenList.get(i));
						}
						else
						{
							// operator or parenthese
							if (character != '(' && character != ')') { // operator

								// check the stack while the top of stack has the same or higher priority
								while (stack.size() != 0 && getPrecedence(stack.peek().toString().charAt(0)) >= getPrecedence(character))
								{
									formulaRPN.add(stack.pop());
								}
								// push the operator to stack
								stack.push(String.valueOf(character));
							}
							if (character == '(') {
								stack.push("(");
							}
							// A ')' with nothing on the stack is dropped. Otherwise operators are
							// moved to the output up to the matching '(', and that '(' is
							// discarded.
							if (character == ')' && !stack.empty()) {
								while (stack.peek().toString().charAt(0) != '(')
								{
									formulaRPN.add(stack.pop());
									if (stack.empty()) {
										break;
									}
								}
								if (!stack.empty() && stack.peek().toString().charAt(0) == '(')
								{
									stack.pop();
								}
							}

						}
					}
					while (!stack.empty())
					{
						formulaRPN.add(stack.pop());
					}

					getLogger().fine("ReversePolish Formula:\r\n\t");
					Iterator<String> iter = formulaRPN.iterator();
					while (iter.hasNext())
					{
						String element = iter.next();
						getLogger().fine(element + " ");
					}
					getLogger().fine("");

					// Compute the formula
					double calculatedValue = compute(formulaRPN);
					// Without rounding, the double is printed as-is, so 25 comes back as "25.0".
					if ((roundType == null) || (roundType.equalsIgnoreCase("NONE")))
						val = String.valueOf(calculatedValue);
					else {
						// A missing rounding value counts as 0. Decimal rounding then keeps no
						// decimals, and whole-number rounding is a plain Math.round.
						if (roundValue == null)
							roundValue = "0";
						// Any rounding type other than NONE or Decimal, compared
						// case-insensitively, falls through to whole-number rounding.
						if (roundType.equalsIgnoreCase("Decimal")) // round to decimal
						{
							// The pattern is built from the digit count: r 2 gives "#.00", r 1
							// gives "#.0", and r 0 or a negative r gives "#" (no decimals). For
							// example, 3.14159 with "#.00" gives "3.14".
							int r = Integer.parseInt(roundValue);
							String f = "#";
							if (r > 0)
								f = f + ".0";
							for (int i = 1; i < r; i++)
								f += "0";
							DecimalFormat df = new DecimalFormat(f);
							val = df.format(calculatedValue);
						}
						else // round to whole number
						{
							// Math.round rounds halves up, so 2.5 gives 3.
							long lv = Math.round(calculatedValue);
							// Only the exact string "0" means plain rounding. A value like "00"
							// takes the ending branch below and rounds up to a multiple of 100.
							if (roundValue.equals("0"))
								val = Long.toString(lv);
							else
							{
								// r is the ending the number is rounded to, f the factor for its length
								// lv1 is lv with the last digits cleared, lv2 the cleared digits
								// Move to the next block if lv2 is above r
								int r = Integer.parseInt(roundValue);
								int len = roundValue.length();
								// Worked example with roundValue "99": len is 2 and f is 100. For
								// lv 1234, lv1 is 1200 and lv2 is 34, so the result is 1299. For
								// non-negative lv, the result is the smallest number at or above
								// lv whose last len digits equal r.
								long f = new Double(Math.pow(10, len)).longValue();
								long lv1 = (new Double(lv / f)).longValue() * f;
								long lv2 = lv % f;
								// With roundValue "05", r is 5 and f is 100. For lv 1234, lv2 is
								// 34, which is above 5, so the result is 1305. With roundValue
								// "00", 1234 gives 1300 and 1200 stays 1200.
								if (lv2 > r)
									lv = lv1 + f + r;
								else
									lv = lv1 + r;
								val = Long.toString(lv);
							}
						}
					}
					// Send Back the Result of the formula
					return val;
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return val;
	}

	// Parse template to get all the properties needed to be resolved
	private static ArrayList<String> getTemplatePropertyList(String input)
	{

		if ((input == null) || (input.length() == 0))
		{
			return null;
		}

		// Collects names recursively in order of appearance. For example, "${A}*(${B}+${A})" gives
		// [A, B, A]; the map in calcPrice merges duplicates. An unclosed "${" ends the scan.
		int startInd = input.indexOf("${");
		if (startInd < 0)
		{
			return null;
		}

		int endInd = input.indexOf("}", startInd);
		if (endInd < 0)
		{
			return null;
		}

		String propName = input.substring(startInd + ("${").length(), endInd);

		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(propName);
		ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (list != null)
		{
			propertyList.addAll(list);
		}

		return propertyList;
	}

	// *********************
	// Poor mans formula
	// *********************
	private static boolean isNumber(char c)
	{
		// '.' counts as part of a number, so a decimal such as "0.25" stays a single token.
		if ('0' <= c && c <= '9' || c == '.') {
			return true;
		}
		return false;
	}

	/**
	 * '(' and any unlisted character get precedence 0, the lowest.
	 */
	private static int getPrecedence(char c)
	{
		int pri = 0;
		if (c == '=')
			return 1;
		else if (c == '+' || c == '-')
			return 2;
		else if (c == '*' || c == '/')
			return 3;
		else if (c == '^')
			return 4;

		return pri;
	}

	private double compute(Vector<String> formulaRPN) throws Exception
	{
		Stack<String> stack = new Stack<String>();
		double tempResult = 0;
		for (int i = 0; i < formulaRPN.size(); i++)
		{
			String element = formulaRPN.get(i);
			if (isNumber(element.charAt(element.length() - 1)))
			{
				stack.push(element);
			}
			else
			{
				// The first pop is the right-hand operand, so RPN "10 4 -" computes 10 - 4 = 6.
				// Too few operands throws EmptyStackException, which calcPrice passes on to its
				// caller.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				tempResult = calculationOperation(operand2, operand1, element);
				stack.push(Double.toString(tempResult));
			}
		}
		// Only the top of the stack is returned; any extra operands left beneath it are ignored.
		return Double.parseDouble(stack.pop());
	}

	private double calculationOperation(String input1, String input2, String function)
	{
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

		// An operator not listed here yields 0 as its result.
		if (function.equals("+"))
		{
			result = operand1 + operand2;
		}
		else if (function.equals("-"))
		{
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

	/*
	 * This method creates an element name that can be used in a velocity template. Since some names have spaces
	 * or other invalid characters, they are corrected so they can work in the template:
	 * a. Keep letters, digits, '-', '_' and '.' as is
	 * b. Replace any other character with '_' (underscore)
	 * Characters after the second '.' are left in place.
	 */
	private static String getValidPropertyName(String name) {
		if ((name == null) || (name.length() == 0))
		{
			return name;
		}

		StringBuffer newName = new StringBuffer();

		int chkLength = name.length();
		// Only check the characters up to and including the second "."
		int sepInd = name.indexOf(".");
		if (sepInd > 0)
		{
			int sepInd2 = name.indexOf(".", (sepInd + 1));
			if (sepInd2 > 0)
			{
				chkLength = sepInd2 + 1;
			}
		}

		// Worked example: "Cost Ex.A.B c" becomes "Cost_Ex.A.B c". The space after the second '.'
		// is kept. A '.' at index 0 does not count as a separator.
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Replace invalid characters
			if ((i < chkLength) && (!Character.isDigit(c)) && (!Character.isLetter(c)) && (c != '-') && (c != '_') && (c != '.'))
			{
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);
			}
			else
			// Keep the existing character
			{
				newName.append(c);
			}
		}

		// Return the formatted name
		return newName.toString();
	}
}
