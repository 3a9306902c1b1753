/*
 * Computes one attribute's value before an item is saved, by filling a configured arithmetic
 * formula with attribute values and evaluating it. validate reads the job-action properties and
 * can look up a single related parent item through a repository link, whose join conditions become
 * an ANDed equality search. The parent's attributes are then exposed under "alias.name" keys.
 * calcPrice resolves each ${...} placeholder from those parent values or from the current item and
 * renders the formula with Velocity. It then tokenizes the rendered text, converts it to postfix
 * with an operator stack, evaluates it and applies optional decimal or whole-number rounding. The
 * result is returned keyed by the attribute's system field name.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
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

public class AttributesSearchAndUpdatePricePreSaveCallout extends BaseCustomPreSaveValidationAction {

	/**
	 * validate reads each property from propertyHash by these exact strings, so changing one
	 * changes which configured value is read.
	 */
	private static String PKEY_SEARCH_REPO_LINK = "Search Repository Link";
	private static String PKEY_SEARCH_REPO_LINK_ALIAS = "Search Repository Link ALias";
	private static String PRICE_FORMULA="Formula";	//The formula should be in a ${repolink_alias}.{format_attr_internal_fname} format ex: ${parrent alias}.abc+${parrent alias}.def* ${parrent alias}.xyz
	private static String PKEY_ROUNDING_TYPE="Rounding Type";
	private static String PKEY_ROUNDING_VALUE="Rounding Value";
	/**
	 * Stands in for every character getValidPropertyName rejects; only its first character is
	 * used.
	 */
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

	/**
	 * Lists the five property keys that validate reads from propertyHash.
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_SEARCH_REPO_LINK);
		propertyList.add(PKEY_SEARCH_REPO_LINK_ALIAS);
		propertyList.add(PRICE_FORMULA);
		propertyList.add(PKEY_ROUNDING_TYPE);
		propertyList.add(PKEY_ROUNDING_VALUE);

		return propertyList;
	}

	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		// Array position 0 Value: Data type(0=text, 1=texarea), 1= Valid Values
		// String delimited by pipe, 2= Default Value.
		propertyList.put(PKEY_SEARCH_REPO_LINK, new String[] { "0", "", "" });
		propertyList.put(PKEY_SEARCH_REPO_LINK_ALIAS, new String[] { "0", "", "" });
		propertyList.put(PRICE_FORMULA, new String[] { "1", "", "" });
		// Rounding Type is data type 2 with a pipe-delimited choice list and NONE as default;
		// validate treats NONE, empty and missing alike as no rounding.
		propertyList.put(PKEY_ROUNDING_TYPE, new String[] {"2","NONE|Decimal|Whole Number","NONE"});
		propertyList.put(PKEY_ROUNDING_VALUE, new String[] { "0", "", "" });

		return propertyList;
	}

	/**
	 * Returns an empty map when attrName or propertyHash is empty, without writing errMsg; only a
	 * missing formula also writes errMsg. If the calculation throws, the map also stays empty.
	 */
	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn) throws Exception {
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		CustomRepositoryItem cri = (CustomRepositoryItem) itemData;
		RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
		BuserPreference userPref = null;
		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();

		if (attrName == null || attrName.length() == 0 )
		{
			return returnMap;
		}

		if (propertyHash == null || propertyHash.size() == 0 )
		{
			return returnMap;
		}

		// Diff entries are only logged here; nothing below reads them.
		if ( diffList != null )
		{
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while ( diffIter.hasNext() )
			{
				// log each pre-save diff entry
				RepositoryItemDiff rid = diffIter.next();
				getLogger().fine("  diffList entry = Name: " + rid.getName() + ", newAttrValue: " + rid.getNewValue() + ", oldAttrValue: " + rid.getOldValue() );
			}
		}

		// gathering all the property values from the Job Action
		String repoLinkName = propertyHash.get(PKEY_SEARCH_REPO_LINK);
		// A missing link name skips the parent search, so the formula takes values only from the
		// current item.
		if (repoLinkName == null || repoLinkName.equals("")){
			repoLinkName = null;
		}

		String repoLinkAliasName = propertyHash.get(PKEY_SEARCH_REPO_LINK_ALIAS);
		// With no alias, parent keys become ".name", and formula placeholders must use that
		// literal form to reach them.
		if (repoLinkAliasName == null || repoLinkAliasName.equals("")){
			repoLinkAliasName = "";
		}

		//The formula should be in a ${alias}.{format_attr_internal_fname} format ex: ${parrent alias}.abc+${parrent alias}.def* ${parrent alias}.xyz 
		String priceFormula=propertyHash.get(PRICE_FORMULA);
		if (priceFormula == null || priceFormula.equals("")){
			getLogger().severe("The property " + PRICE_FORMULA + " has no value specified. ");
			errMsg.append("The property " + PRICE_FORMULA + " has no value specified. ");
			return returnMap;	//error
		}

		String roundType=propertyHash.get(PKEY_ROUNDING_TYPE);
		// A null roundType makes calcPrice skip rounding and return plain double text.
		if (roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE"))
		{
			roundType = null;
		}
		
		String roundValue=propertyHash.get(PKEY_ROUNDING_VALUE);
		if (roundValue == null || roundValue.equals("")){
			roundValue = null;
		}
		
		// Uses the master detail cached on the item when present and otherwise loads it. Its name
		// map turns display names into the system field names used as item map keys.
		MasterRepositoryObject mro= cri.getMasterDetailObject();

		if(mro==null){
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
		}
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());

		// If attrName has no mapping this is null, and the result is then stored under a null key.
		String priceAttrFname = attrNameToSysIdMap.get(attrName);

		HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>();
		MasterRepositoryObject parentMro = null;
		HashMap<String, String> parentAttrNameToSysIdMap = null;

		HashMap<String, String> parentvalMap = new HashMap<String, String>();
		if (repoLinkName != null) {
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession);

			if (lr != null) {
				// Reloads the relationship by its id; the reloaded object supplies the parent
				// repository and the join conditions used below.
				lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
				parentMro = RepositoryFacade.getInstance().getMasterDetail(lr.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
				parentAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lr.getBmasterRepository().getMasterRepositoryId());

				Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
				if (jcList != null) {
					// Each join condition adds one search term. A condition without a parent
					// attribute adds its fixed join value under the child attribute name.
					// Otherwise the current item's child value is searched for in the parent
					// attribute. A repeated key keeps the last value. With no conditions the
					// search config is null.
					for (BlinkJoinCondition jc : jcList) {
						if (jc.getBformatAttrByParentFormatAttrId() == null) {
							String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
							itemData.getDataByFormatAttrName(childAttr);

							searchAttrNameToValMap.put(childAttr, jc.getJoinValue());
							continue;
						}
						String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
						String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
						String childAttrVal = itemData.getDataByFormatAttrName(childAttr);
						searchAttrNameToValMap.put(parentAttr, childAttrVal);
					}
				}
				BtextSearchConfig textSearchConfig = setupTextSearchConfig(searchAttrNameToValMap, parentAttrNameToSysIdMap, parentMro, cri);

				CustomRepositoryItemList crItemList = rdf.getItemList(parentMro, userPref, null, textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());
				getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");

				// Parent values are used only when the search finds exactly one item: a total of
				// 1, or an unknown total of -1 with one item returned. Zero or several matches
				// leave parentvalMap empty, so every placeholder falls back to the current item.
				if (crItemList.getTotalRows().intValue() == 1 || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 1)) {
					Iterator<?> crIter = crItemList.getItems().iterator();
					CustomRepositoryItem prodCri = (CustomRepositoryItem) crIter.next();

					// Keys are alias + "." + attribute name; alias Parent with attribute abc gives
					// Parent.abc, which matches a ${Parent.abc} placeholder.
					parentvalMap = getItemDataAttrValMap(prodCri, repoLinkAliasName, parentAttrNameToSysIdMap);
				}
			}
		}
		String currentPriceAttrValue = "";
		try
		{
			// Any exception from the calculation is discarded, and no entry is returned for the
			// attribute.
			currentPriceAttrValue = calcPrice(priceFormula, roundType, roundValue, cri, attrNameToSysIdMap, parentvalMap);
			returnMap.put(priceAttrFname,getAttributeCustomFormatAttrValue(priceAttrFname, currentPriceAttrValue)); //return the calculated price to the current item
		} catch (Exception e)
		{
		}

		return returnMap;
	}
	/**
	 * Looks up one attribute by display name. Returns "" when the name has no system field or the
	 * item lacks that field, and otherwise the stored value, which may be null.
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
		return (retVal);

	}
	/**
	 * Covers every parent attribute present on the item, keyed alias.name. Attributes missing from
	 * the item are left out rather than stored empty, and a null value becomes "".
	 */
	private static HashMap<String, String> getItemDataAttrValMap(CustomRepositoryItem itemData, String alias, HashMap<String, String> attrNameToSysIdMap) throws Exception {
		HashMap<String, String> retVal = new HashMap<String, String>();

		if (itemData == null || itemData.getItemMap() == null) {
			return retVal;
		}
		for (Map.Entry<String, String> e : attrNameToSysIdMap.entrySet()) {
			String curVal = "";

			CustomFormatAttrValue cfav = itemData.getItemMap().get(e.getValue());
			if (cfav != null) {
				curVal = cfav.getValue();
				if (curVal == null) {
					curVal = "";
				}
				retVal.put(alias + "." + e.getKey(), curVal);
			}
		}

		return (retVal);

	}
	/**
	 * Turns each name/value pair into a case-sensitive VARCHAR equality condition on the
	 * attribute's system field name and combines them with AND. Returns null when there are no
	 * pairs. A name missing from attrNameToSysIdMap gives a condition with a null attribute name.
	 */
	private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap, HashMap<String, String> attrNameToSysIdMap, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {
		BtextSearchConfig tsc = null;

		if (searchAttrNameToValMap == null || searchAttrNameToValMap.size() <= 0) {
			return tsc;
		}

		SearchCondition[] scArray = new SearchCondition[searchAttrNameToValMap.size()];
		Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
		int i = 0;
		while (iter.hasNext()) {

			String attrName = iter.next();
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

		return (tsc);
	}


	/**
	 * Worked example: formula "${P.abc}*2+1" with P.abc = 10 in parentAtrMap is rewritten to
	 * "${P_abc}*2+1", and Velocity renders it as "10*2+1". Its tokens 10 * 2 + 1 become postfix 10
	 * 2 * 1 +, which computes 21.0 and returns "21.0" without rounding. Velocity failures are
	 * rethrown; failures after rendering give "".
	 */
	private String calcPrice(String formula, String roundType, String roundValue, CustomRepositoryItem cri, HashMap<String, String> attrNameToSysIdMap, HashMap<String, String> parentAtrMap) throws Exception
	{
		Velocity.init();

		// Get all templates properties
		HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();
		// A placeholder may repeat in the formula; using the names as map keys keeps one entry
		// each.
		ArrayList<String> elementList = getTemplatePropertyList(formula);
		if (elementList == null) {
			elementList = new ArrayList<String>();
		}

		// Create a property dictionary with its item and parent value
		Iterator<String> iterator = elementList.iterator();
		while (iterator.hasNext()) {
			resultAttrNameMap.put(iterator.next(), "");
		}
		String val = "";
		// Parent values take priority, and a name not in parentAtrMap is looked up on the current
		// item by display name. Empty or missing values become "0" so the rendered expression
		// stays numeric.
		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			String propName = e.getKey();
			try{
				if (parentAtrMap.containsKey(propName))
				{
					val = parentAtrMap.get(propName);
				}
				else{
					val = getItemDataAttrVal(cri, propName, attrNameToSysIdMap);
				}
			}catch(Exception ex){
			}

			// give a default value zero
			if (val == null || val.trim().equals(""))
			{
				val = "0";
			}
			resultAttrNameMap.put(e.getKey(), val);
		}

		// Initialize context
		VelocityContext context = new VelocityContext();

		// Remove template special characters
		String cleanFormula = new String(formula);
		StringWriter outputValue = new StringWriter();

		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			String validElementName = getValidPropertyName(e.getKey()); // Eliminate . sign

			//formula building
			cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}");
			String elementValue = resultAttrNameMap.get(e.getKey()); // Get value
			if (elementValue == null)
			{
				val = "";
			}	
			getLogger().fine("\t " + e.getKey() + "=" + validElementName);
			getLogger().fine("\t" + e.getKey() + "=" + elementValue);
			// Context keys must match the rewritten placeholders exactly; two names that sanitise
			// to the same string overwrite each other here.
			context.put(validElementName, elementValue);		// adding the dictionaries to the context

		}
		// Makes the java.lang.Math class reachable from the template under the name Math; only the
		// rendered text reaches the tokenizer below.
		context.put("Math", Math.class);  // Add Java MATH library

		// Evaluate formula
		try {

			// The output is plain text such as 10*2+1, not yet a number.
			Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
		} catch (ParseErrorException pex) {
			pex.printStackTrace();
			throw pex;
		} catch (MethodInvocationException mex) {
			mex.printStackTrace();
			throw mex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		getLogger().fine("Formula Result:" + outputValue.toString());
		if (outputValue == null || outputValue.toString() == null)
		{
			val = "";
		}
		else
		{
			val = outputValue.toString();

			if (val != null)
			{
				try
				{
					Vector<String> tokenList = new Vector<String>();
					// Split the algebraic expression
					String numbers = "";
					// Runs of digits and '.', with a leading '-' where a value is expected, form one
					// number token. Whitespace is skipped; every other character becomes its own token.
					for (int i = 0; i < val.length(); ++i) {
						char c = val.charAt(i);
						if (isNumber(c)) {
							numbers = new String(numbers + c);
						} else if (AttributesPriceUpdate.isNegativeSign(c, numbers, tokenList)) {
							numbers = "-";
						} else {

							if (!numbers.equals("")) {
								tokenList.add(numbers);
								// add a token to the tokenList
								numbers = new String(""); //reset numbers
							}
							if (!Character.isWhitespace(c)) tokenList.add(String.valueOf(c)); // add the
							// character
						}

					}
					if (!numbers.equals("")) {
						tokenList.add(numbers);
					}

					// Convert formula to reverse Polish notation using Infix to
					// Postfix

					Vector<String> formulaRPN = new Vector<String>();
					// RPN holder of the formula
					Stack<String> stack = new Stack<String>();
					// temp storage for binaries and parenthesis
					int precedence;

					// Converts infix to postfix. A token ending in a digit or '.' is an operand,
					// so a signed number like -5 counts as one. An operator first moves stacked
					// operators of equal or higher precedence to the output, which makes every
					// operator left-associative, including ^: 2^3^2 is read as (2^3)^2 = 64.
					for (int i = 0; i < tokenList.size(); i++) {
						char character = tokenList.get(i).charAt(tokenList.get(i).length() - 1); // Get character at ith elements
						if (isNumber(character))
						{
							formulaRPN.add(tokenList.get(i)); // put the numbers in the inputExpression
						} else {
							if ((character != '(') && (character != ')')) {
								precedence = getPrecedence(character); // get the precedence of the current character
								while ((stack.size() != 0) && precedence <= getPrecedence(stack.peek().toString().charAt(0)))
								{
									formulaRPN.add(stack.pop()); // add the top element of the stack to the expression
								}

								stack.push(String.valueOf(character)); // push the current element to the stack
							}
							if (character == '(')
							{
								stack.push("(");
							}

							// A closing parenthesis moves operators to the output until the
							// matching '(' and then discards it; with no '(' on the stack, the
							// whole stack is emptied.
							if (character == ')') {

								if (stack.empty() == false) {
									while (stack.peek().toString().charAt(0) != '(') {
										formulaRPN.add(stack.pop());

										if (stack.empty()) {
											break;
										}

									}
									if (stack.empty() == false) {
										if ((stack.peek().toString().charAt(0) == '(')) {
											stack.pop();

										}
									}
								}
							}
						}
					}
					// put the temp binaries to the formula
					while (stack.empty() == false) {
						// add the temp variable to the formula
						formulaRPN.add(stack.pop());
					}

					getLogger().fine("ReversePolish Formula:"+ "\r\n\t");

					Iterator<String> iter = formulaRPN.iterator();
					while (iter.hasNext()) {

						String element = iter.next();

						getLogger().fine(element + " ");

					}
					getLogger().fine("");

					// Calculate the result
					double calculatedValue = compute(formulaRPN);
					if (roundType != null && !roundType.equalsIgnoreCase("NONE")){
						if (roundValue == null){
							roundValue = "0";
						}
						// With Decimal, the rounding value is the number of decimals: 0 gives
						// pattern #, 1 gives #.0 and 2 gives #.00. DecimalFormat rounds half-even,
						// and with # as the integer part a value below 1 has no leading zero, so
						// 0.5 at 2 decimals formats as .50.
						if (roundType.equalsIgnoreCase("Decimal")){
							int r = Integer.parseInt(roundValue);
							String f = "#";
							if (r > 0){
								f = f + ".0";
							}
							for (int i = 1; i < r; i++){
								f = f + "0";
							}
							DecimalFormat df = new DecimalFormat(f);
							val = df.format(calculatedValue);
							return val;
						} else {
							// With Whole Number, the value is rounded to the nearest integer.
							// Unless the rounding value is "0", its trailing digits are then
							// forced to equal that value, moving to the next block when the
							// current ending is already past it. With 5 (f = 10), 1237 has ending
							// 7 > 5 and gives 1230 + 10 + 5 = 1245, while 1233 gives 1235. With
							// "99" (f = 100), 1234 becomes 1299. A non-numeric value throws and
							// yields "".
							long lv = Math.round(calculatedValue);
							if (roundValue.equals("0")) {
								val = Long.toString(lv);
								return val;
							}
							int r = Integer.parseInt(roundValue);
							int len = roundValue.length();
							long f = new Double(Math.pow(10.0, len)).longValue();
							long lv1 = new Double(lv/f).longValue() * f;
							long lv2 = lv % f;
							if (lv2 > r)
								lv = lv1 + f + r;
							else
								lv = lv1 + r;
							
							val = Long.toString(lv);
							return val;
						}							
					} else {
						// Without rounding, the result is Java's double text, such as 21.0, or
						// 1.0E7 for ten million.
						val = Double.toString(calculatedValue);
					}
				} catch (Exception re) {
					val = "";
				}
			}
		}
		return val;
	}
	/**
	 * parse the expression and get all ${} properties
	 * @param input
	 * @return the property names, or null if none are found
	 */
	private static ArrayList<String> getTemplatePropertyList(String input) {
		if (input == null || input.length() == 0) {
			return null;
		}

		// Takes the text between the first "${" and the next "}", then recurses on the rest
		// starting at that "}". For example "${a.x}+${a.y}" yields [a.x, a.y]. Repeats stay in the
		// list, and an unclosed "${" ends the scan.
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

		ArrayList<String> list = getTemplatePropertyList(input
				.substring(endInd));
		if (list != null) {
			propertyList.addAll(list);
		}
		return propertyList;
	}
	/**
	 * it checks whether character is a number or not
	 * @param c
	 * @return true for a digit or a decimal point
	 */
	private static boolean isNumber(char c) {
		// Signs are not included; the tokenizer attaches a leading '-' separately.
		if ('0' <= c && c <= '9' || c == '.') {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * check what is the precedence of the character
	 * @param c
	 * @return the precedence, 0 for unknown characters
	 */
	private static int getPrecedence(char c) {
		// Parentheses and any unlisted character get 0, below every operator, so no operator pops
		// past a stacked '(' during conversion.
		int pri = 0;
		if (c == '=') {
			return 1;
		} else if (c == '+' || c == '-') {
			return 2;
		} else if (c == '*' || c == '/') {
			return 3;
		} else if (c == '^') {
			return 4;
		}
		return pri;
	}
	/**
	 * Calculate the Reverse Polish Notation of the formula
	 * 
	 * @param formulaRPN
	 * @throws Exception
	 */
	private double compute(Vector<String> formulaRPN) throws Exception {

		Stack<String> stack = new Stack<String>();

		for (int i = 0; i < formulaRPN.size(); i++)
		{
			String element = formulaRPN.get(i);
			if (isNumber(element.charAt(element.length() - 1))) {
				stack.push(element); // put operand on stack
			} else {
				// The first pop is the right operand and the second the left, so 10 2 - gives 10 -
				// 2 = 8. Too few operands throw EmptyStackException, which calcPrice turns into
				// "". Extra operands below the final top are ignored.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				double tempResult = calculationOperation(operand2, operand1,element); // perform operation

				stack.push(Double.toString(tempResult)); // put result back on stack
			}

		}
		return Double.parseDouble(stack.pop());

	}
	/**
	 * Perform calculation of the juxtaposing elements
	 * 
	 * @param input1
	 * @param input2
	 * @param function
	 * @return the result of the operation
	 */
	private double calculationOperation(String input1, String input2,
			String function) {
		double operand1 = 0;
		double operand2 = 0;

		double result = 0;

		// The tokens e and pi map to Math constants, and any other text must parse as a double. An
		// unrecognised operator leaves the result 0, and division by zero gives Infinity or NaN
		// rather than an exception.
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
		getLogger().fine("\tCalculationOperation: " + operand1 + function + operand2 );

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
		getLogger().fine(" = " + result );

		return result;
	}
	// Ensures that the property name is correct
	private static String getValidPropertyName(String name) {
		// Replaces every character other than a letter, digit, '-' or '_' with '_', up to and
		// including a second '.', and copies the rest unchanged. So Parent.abc becomes Parent_abc
		// and P.Cat.64.x becomes P_Cat_64.x. A name starting with '.' (empty alias) has that dot
		// replaced too, giving _abc.
		if (name == null || name.length() == 0) {
			return name;
		}

		// Handle variables and substitutions for ref links. ie. ${Parent
		// Product.Category.Name}
		// It is allowed for max of two levels.

		StringBuffer newName = new StringBuffer();
		int chkLength = name.length();
		int sepInd = name.indexOf(".");

		if (sepInd > 0) // If the delimiter exists
		{
			int sepInd2 = name.indexOf(".", sepInd + 1);

			if (sepInd2 > 0) {
				// If the second delimiter exists then break at this point to
				// validate the reference link.
				chkLength = sepInd2 + 1;
			}
		}

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i < chkLength) // Only check to the max length. It allows the second group to have special characters ie flange.64
			{
				if (Character.isDigit(c) || Character.isLetter(c) || c == '-' || c == PROPERTY_NAME_INVALID_CHAR_REPLACER.charAt(0)) {
					newName.append(c); // append valid attribute name
				} else {
					newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER); // append invalid attribute name replacement string
				}
			} else 
			{
				newName.append(c); // append unchecked character as is
			}
		}

		return newName.toString();
	}
}
