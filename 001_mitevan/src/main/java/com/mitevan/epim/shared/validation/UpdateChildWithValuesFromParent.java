/*
 * A pre-save action that copies values derived from the item being saved onto its linked child
 * items. validate reads three configured properties and finds the link relationship and its first
 * child repository. It turns the join conditions into equality searches and fetches the matching
 * children. For each child it evaluates every formula in the JSON array through Velocity with
 * applyFormula and writes each result into the named child attribute. The tokenizing, Reverse
 * Polish and rounding path in applyFormula runs only when applyNumericCalc is true, and validate
 * passes false.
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
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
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
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChildWithValuesFromParent extends BaseCustomPreSaveValidationAction {
	/**
	 * These keys are read from propertyHash in validate and exposed by both getters, so renaming
	 * one changes the configured property name.
	 */
	private static String REPO_LINK = "Repository Link Relationship";
	private static String LINK_ALIAS = "Repository Link Alias";
	private static String FORMULA_JSON = "Formula JSON";
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";
	
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<>();
		propertyList.add(REPO_LINK);
		propertyList.add(LINK_ALIAS);
		propertyList.add(FORMULA_JSON);
		return propertyList;
	}

	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<>();
		propertyList.put(REPO_LINK, new String[] { "0", "", "" });
		propertyList.put(LINK_ALIAS, new String[] { "0", "", "" });
		propertyList.put(FORMULA_JSON, new String[] { "1", "", "" });
		return propertyList;
	}

	/**
	 * Always returns the empty returnMap. Failures are reported only by appending text to errMsg,
	 * either for a missing property or link, or with the message of any exception caught in the
	 * try block.
	 */
	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue,
								ItemObject itemData, HashMap<String, String> propertyHash,
								StringBuffer errMsg, Session session, Connection conn) throws Exception {
		getLogger().fine("Enter with attrName = "+attrName+", attrValue = "+attrValue);
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<>();
		CustomRepositoryItem cri = (CustomRepositoryItem)itemData;
		RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
		String repoLinkName = propertyHash.get(REPO_LINK);
		if(repoLinkName == null || repoLinkName.equals("")) {
			errMsg.append(" Repository Link Relationship not defined ");
			return returnMap;
		}
		String repoLinkAliasName = propertyHash.get(LINK_ALIAS);
		if(repoLinkAliasName == null || repoLinkAliasName.equals("")) {
			errMsg.append(" Repository Link Relationship Alias not defined ");
			return returnMap;
		}
		String formulaJson = propertyHash.get(FORMULA_JSON);
		if(formulaJson == null || formulaJson.equals("")) {
			errMsg.append(" Formula not defined ");
			return returnMap;		
		}
		//Replace ${this} with the placeholder of the current attribute
		String placeholder = "$";	
		placeholder += "{";
		placeholder += attrName;
		placeholder += "}";		
		// For example, with attrName "Price" the formula "${this} * 2" becomes "${Price} * 2",
		// which later resolves through the parent value map.
		formulaJson = StringUtils.replace(formulaJson, "${this}", placeholder);
		
		// Parsed before the try block, so malformed JSON throws out of validate instead of being
		// appended to errMsg. Each element must hold string fields "name" and "formula".
		JSONArray formulaArray = new JSONArray(formulaJson);		
		try {
			// Uses the repository definition already attached to the item, and loads it by
			// repository id only when none is attached.
			MasterRepositoryObject mro = cri.getMasterDetailObject();
			if(mro == null) {
				mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
			}
			HashMap<String, String>attrNameToSysIdMap = DataCacheManager.
					getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
			// Parent values are keyed by plain attribute name, with no alias, so formulas refer to
			// them as "${Name}".
			HashMap<String, String>valuesMap = getItemDataAttrValMap(cri, "", attrNameToSysIdMap);;			
			HashMap<String, String>searchAttrNameToValMap = new HashMap<String, String>();
			MasterDetailObject childMro = null;
			HashMap<String, String> childAttrNameToSysIdMap = null;
			
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession);
			if (lr == null) {
				errMsg.append(" Repository Link Relationship not defined ");
				return returnMap;				
			}
			
			//Reload the link relationship together with its child and parent repositories
			lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
			
			//get child master rep
			if (lr.getBlinkChildRepositories() != null) {
				// If the relationship has no child repositories, childMro and
				// childAttrNameToSysIdMap stay null.
				Iterator iterator = lr.getBlinkChildRepositories().iterator();
				while (iterator.hasNext()) {
					BlinkChildRepository lchildRepo = (BlinkChildRepository) iterator.next();
					childMro = RepositoryFacade.getInstance().
							getMasterDetail(lchildRepo.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
					childAttrNameToSysIdMap = DataCacheManager.
								getAttrNameToSysIdMap(lchildRepo.getBmasterRepository().getMasterRepositoryId());
					break;	//only the first child repository is used
				}
			}				
			
			//loop through join conditions to build the child search values
			Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
			if(jcList != null) {
				for(BlinkJoinCondition jc : jcList) {				
					// Each join condition pairs a parent attribute with a child attribute. For
					// example, parent "Part No" with value "A1" joined to child "Part Number"
					// yields the search entry "Part Number" = "A1". A second condition on the same
					// child attribute overwrites the first.
					String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
					String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
					String childAttrVal = itemData.getDataByFormatAttrName(parentAttr);
					searchAttrNameToValMap.put(childAttr, childAttrVal);
				}				
			}
			
			// Returns null when there are no join conditions.
			BtextSearchConfig textSearchConfig =  setupTextSearchConfig(searchAttrNameToValMap, childAttrNameToSysIdMap,childMro, cri);
			
			CustomRepositoryItemList crItemList = rdf.getItemList(childMro, null, null, textSearchConfig, false, 
				null, null, true, 1, 100, itemData.getCurSession());
			getLogger().fine("after sgetItemList for child; "
				+ "list size = "+crItemList.getTotalRows()+".");
					
			// A total of -1 is accepted only when the returned page itself holds items.
			if ( crItemList.getTotalRows() > 0 || 
				(crItemList.getTotalRows() == -1 && crItemList.getItems().size() > 0)) {
				
				for(CustomRepositoryItem item : crItemList.getItemsCustomRepostoryItemList()) {	
					item.setCurSession(bsession);
					item.setFormatAttrHash(childMro.getFormatAttrMap());
					// Child values are added under the alias prefix, for example alias "Child" and
					// attribute "Qty" give the key "Child.Qty". Parent keys therefore stay
					// distinct from child keys, and formulas reach child values as "${Child.Qty}".
					valuesMap.putAll(getItemDataAttrValMap(item, repoLinkAliasName, childAttrNameToSysIdMap));					
					HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
					//Do formula
					for(int i = 0; i < formulaArray.length(); i++){
						JSONObject elem = formulaArray.getJSONObject(i);
						String replaceAttrName = elem.getString("name");
						String formula = elem.getString("formula");						
						// "name" is a child attribute name. Names not found in the child
						// repository are skipped without any error.
						String replaceAttrFName = childAttrNameToSysIdMap.get(replaceAttrName);
						if(replaceAttrFName != null) {
							// With rounding "NONE" and applyNumericCalc false, the stored value is
							// the raw text Velocity produces.
							String newValue = applyFormula(formula, "NONE", null, cri, 
									attrNameToSysIdMap, valuesMap, false);
							formatAttrDataHash.put(replaceAttrFName, newValue);
							
						}
					}
					
					// The child item is only updated when at least one formula named a known child
					// attribute.
					if(formatAttrDataHash != null && formatAttrDataHash.size() > 0) {
						item.updateItemDataByFormatAttrSystemNameHash(formatAttrDataHash);
					}
				}
			}
		}catch(Exception ex) {
			// Any exception from the lookups, search, formula evaluation or update ends processing
			// of the remaining children.
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
		}
		return returnMap;
	}
	
	/**
	 * Returns "" when the attribute is unknown or the item has no entry for it. It can return null
	 * when the entry's value is null, and applyFormula turns that into "0".
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, 
			String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception {
		String retVal = "";
		String attrFName = attrNameToSysIdMap.get(attrName);
		if(attrFName != null) {
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if(cfav != null) {
				retVal = cfav.getValue();
			}
		}
	
		return retVal;
	}	
	
	/**
	 * Walks the name-to-system-id map and reads each system id from the item. Attributes with no
	 * entry are left out of the result, while entries with a null value are stored as "". A
	 * non-empty alias prefixes each key with "alias.".
	 */
	private static HashMap<String, String> getItemDataAttrValMap(CustomRepositoryItem itemData, 
				String alias, HashMap<String, String> attrNameToSysIdMap) throws Exception {
		HashMap<String, String> retVal = new HashMap<String, String>();
		if(itemData == null || itemData.getItemMap() == null) {
			return retVal;
		}
	
		Iterator<Map.Entry<String, String>> it = attrNameToSysIdMap.entrySet().iterator(); 
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String curVal = "";
			CustomFormatAttrValue cfav = itemData.getItemMap().get(e.getValue());
			if(cfav != null) {
				curVal = cfav.getValue();
				if(curVal == null) {
					curVal = "";
				}
				if(alias != null && !alias.equals("")) {
					retVal.put(alias+"."+e.getKey(), curVal);
				} else {
					retVal.put(e.getKey(), curVal);
				}
			}
		}		
		return retVal;
	}	
	
	/**
	 * Builds one case-sensitive VARCHAR "=" condition per entry, using the system name of the
	 * attribute, and joins them with AND. The condition order follows HashMap iteration. Returns
	 * null for a null or empty map.
	 */
	private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String>searchAttrNameToValMap,
			HashMap<String, String> attrNameToSysIdMap, MasterRepositoryObject mro,CustomRepositoryItem itemData) throws Exception {
			
			BtextSearchConfig tsc =null; 
			if (searchAttrNameToValMap != null && searchAttrNameToValMap.size() > 0) {
			SearchCondition scArray[] = new SearchCondition[searchAttrNameToValMap.size()];

			Iterator iter = searchAttrNameToValMap.keySet().iterator();
			int i = 0;
			while (iter.hasNext()) {
				String attrName = (String) iter.next();
				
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
			tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro,
					linkedRepoHash, itemData.getCurSession());

			return tsc;
		}
		return tsc;

	}					
	
	/**
	 * Collects the "${...}" names in the formula, resolves each to a value, and rewrites the names
	 * into valid Velocity references before evaluating. If applyNumericCalc is set, the output is
	 * then parsed as arithmetic and rounded.
	 */
	private String applyFormula(String formula, String roundType, String roundValue,
			CustomRepositoryItem cri, HashMap<String, String> attrNameToSysIdMap,
			HashMap<String, String> parentAtrMap, boolean applyNumericCalc)throws Exception {
		// Velocity is initialised on every call, before any evaluation.
		Velocity.init();

		HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();
		ArrayList<String> elementList = getTemplatePropertyList(formula);
		if (elementList != null) {
			Iterator<String> iterator = elementList.iterator();
			while (iterator.hasNext()) {
				String element = iterator.next();				
				// The map collapses repeated placeholders, so each name is resolved once.
				resultAttrNameMap.put(element, "");
			}
		}

		String val = "";
		Iterator<Map.Entry<String, String>> it = resultAttrNameMap.entrySet().iterator(); 
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String propName = e.getKey();
			try {	
				// The merged map of parent and aliased child values is checked first. Only names
				// missing from it fall back to a lookup on cri.
				if(parentAtrMap.containsKey(propName)) {
					val = parentAtrMap.get(propName);
				} else {
					val = getItemDataAttrVal(cri, propName, attrNameToSysIdMap);
				}
			}catch(Exception ignored) {}
			
			// Missing or blank values become "0", so an arithmetic formula still evaluates when an
			// attribute is empty.
			if( val == null || val.trim().equals("")) {
				val = "0";
			}
			resultAttrNameMap.put(e.getKey(), val);
		}

		VelocityContext context = new VelocityContext();
		String cleanFormula = new String(formula);

		StringWriter outputValue = new StringWriter();
		it = resultAttrNameMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String validElementName = getValidPropertyName(e.getKey());
			// Placeholders become braced Velocity references under a sanitised name, and the
			// context key below uses the same name so they resolve. For example, "${Child.Unit
			// Cost}" becomes "${Child_Unit_Cost}".
			cleanFormula = cleanFormula.replace("${" + e.getKey()+"}", "${" + validElementName + "}");
			
			String elementValue = resultAttrNameMap.get(e.getKey());
			if(elementValue == null) {
				val = ""; 
			}
			getLogger().fine("\t " + e.getKey() + "=" + validElementName);
			getLogger().fine("\t" + e.getKey() + "=" + elementValue);
			// The context key must match the rewritten reference in cleanFormula, or Velocity
			// leaves the reference unresolved in the output.
			context.put(validElementName, elementValue);		
		}
	
		// Exposes java.lang.Math so templates can call its static methods, for example
		// "$Math.max(...)".
		context.put("Math", Math.class);	
		
		try {
			// Evaluation errors are printed and passed on to the caller.
			Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
			
		} catch (ParseErrorException pex) {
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
	
		// StringWriter.toString never returns null here, so in practice the output text is always
		// used.
		if(outputValue == null || outputValue.toString() == null) {
			val = "";
			return val;
		}	
		val = outputValue.toString();
	
		// optionally do further formula processing for numeric calculation and rounding
		if (!applyNumericCalc || val == null) {
			// validate always takes this return, because it passes applyNumericCalc as false.
			return val;
		}
	
		try {
			// Runs of digits and '.' form one token, and every other character is a token by
			// itself. For example, "12.5*(3+4)" gives 12.5, *, (, 3, +, 4, ).
			Vector<String> tokenList = new Vector<String>();
			String numbers = "";
			for (int i = 0; i < val.length(); i++) {
				char c = val.charAt(i);
				if (isNumber(c)) {
					numbers = new String(numbers + c);
				} else {
					if (!numbers.equals("")) {
						tokenList.add(numbers);
						numbers = new String("");
					}
					tokenList.add(String.valueOf(c));
				}
			}
			if (!numbers.equals("")) {
				tokenList.add(numbers);
			}
					
			// Convert to Reverse Polish format
			Vector<String> formulaRPN = new Vector<String>();
			Stack<String> stack = new Stack<String>();
			for (int i = 0; i < tokenList.size(); i++) {
				char character = tokenList.get(i).charAt(0);
				if (isNumber(character)) {
					formulaRPN.add(tokenList.get(i));
	
				} else {
					if ((character == '(') || (character == ')')) {
					} else {
						// Pops while the stacked operator has equal or higher precedence, so equal
						// operators associate to the left. For example, "3+4*2" gives 3 4 2 * +
						// and "8-3-2" gives 8 3 - 2 -.
						while ((stack.size() != 0)
								&& (getPrecedence(stack.peek().toString().charAt(0)) >= getPrecedence(character))) {
							formulaRPN.add(stack.pop());
						}
						stack.push(String.valueOf(character));
	
					}
					if (character == '(') {
						stack.push("(");
					}
					// A ')' moves operators to the output until the matching '(' and then discards
					// it, so parentheses never reach compute.
					if (character == ')' && !stack.empty()) {
						while (stack.peek().toString().charAt(0) != '(') {
							formulaRPN.add(stack.pop());
							if (stack.empty()) {
								break;
							}
						}
						if (!stack.empty() && stack.peek().toString().charAt(0) == '(') {
							stack.pop();
						}
					}
				}
			}		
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
					
			// Compute
			double calculatedValue = compute(formulaRPN);			
			val = applyRounding(roundType, roundValue, calculatedValue);
			return val;
		} catch (Exception e) {
			// Any failure in tokenizing, conversion or computing makes the result "".
			val = "";
		}
	
		return val;
	}
	
	/**
	 * A null type or "NONE" returns Double.toString of the value. "Decimal" fixes the number of
	 * decimal places. Any other type rounds to a whole number and then forces the trailing digits
	 * to the round value.
	 */
	private String applyRounding(String roundType, String roundValue, double calculatedValue) {
		String val;
		if (roundType == null || roundType.equalsIgnoreCase("NONE")) {
			//return as is
			val = Double.toString(calculatedValue);
			return val;
		}
		
		if (roundValue == null) {
			roundValue = "0";
		}
		
		if (roundType.equalsIgnoreCase("Decimal")) {		//Decimal place
	
			// For example, roundValue "2" builds the pattern "#.00", so 3.14159 formats as "3.14".
			// With "0" the pattern is "#" and no decimals are kept.
			int roundDigits = Integer.parseInt(roundValue);
			String format = "#";
			if (roundDigits > 0) {
				format+= ".0";
			}
			for (int i = 1; i < roundDigits; i++) {
				format+= "0";
			}			
			DecimalFormat df = new DecimalFormat(format);
			val = df.format(calculatedValue);
		} else {
			long rounded = Math.round(calculatedValue);
			if (roundValue.equals("0")) {
				val = Long.toString(rounded);				
			} else {		
				//round the trailing digits up to the round value
				int roundDigits = Integer.parseInt(roundValue);
				// The number of digits in roundValue sets the block size. For example, roundValue
				// "99" and 1234 give divisor 100, base 1200 and remainder 34, so the result is
				// 1299. For roundValue "5" and 1237 the remainder 7 exceeds 5, giving 1230+10+5 =
				// 1245.
				int len = roundValue.length();
				long divisor = new Double(Math.pow(10, len)).longValue();					
				long base = (new Double(rounded/divisor)).longValue()*divisor;
				long remainder = rounded % divisor;
				if (remainder > roundDigits) {
					rounded = (base + divisor + roundDigits);
				} else {
					rounded = (base + roundDigits);
				}
				val = Long.toString(rounded);
			}
		}
		return val;		
	}

	/**
	 * Returns the text between each "${" and its next "}" in order of appearance, with duplicates
	 * kept and spaces included. For example, "${A}+${B}" gives [A, B]. Returns null when there is
	 * no complete placeholder, and scanning stops at the first "${" that has no closing "}".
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
	
		// Recurses on the text from the closing "}", so a later "${" is found on the next call.
		ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (list != null) {
			propertyList.addAll(list);
		}
	
		return propertyList;
	}

	/**
	 * Decimal points count as digits, so "1.5" stays one token.
	 */
	private static boolean isNumber(char c) {
		if (('0' <= c && c <= '9') || c == '.')
			return true;
		return false;
	}

	/**
	 * '=' has precedence 1, '+' and '-' have 2, '*' and '/' have 3, and '^' has 4. Parentheses and
	 * any other character get 0.
	 */
	private static int getPrecedence(char c) {
		int pri = 0;
		if (c == '=') {
			return 1;
		} else if ((c == '+') || (c == '-')) {
			return 2;
		} else if ((c == '*') || (c == '/')) {
			return 3;
		} else if (c == '^') {
			return 4;
		}
		return pri;
	}
	
	/**
	 * Numbers are pushed onto the stack, and each operator pops two values. The second pop is the
	 * left operand, so "8 3 -" gives 8 - 3 = 5.
	 */
	private double compute(Vector<String> formulaRPN) throws Exception {
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < formulaRPN.size(); i++) {
			String element = formulaRPN.get(i);
			if (isNumber(element.charAt(0))) {
				stack.push(element);
			} else {
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				double tempResult = calculationOperation(operand2, operand1, element);
				stack.push(Double.toString(tempResult));
			}
		}		
		// The final value is parsed with Float.parseFloat, so it carries float precision before it
		// is widened back to double.
		return Float.parseFloat(stack.pop());
	}	

	/**
	 * input1 is the left operand. The tokens "e" and "pi" are read as the constants, and any
	 * operator not listed yields 0.0.
	 */
	private double calculationOperation(String input1, String input2, String function) {

		double operand1 = 0.0;
		double operand2 = 0.0;
		double result = 0.0;
		if (input1.equals("e")) {
			operand1 = 2.7182818284590452354;
		} else if (input1.equals("pi")) {
			operand1 = 3.14159265358979323846;
		} else {
			operand1 = Double.parseDouble(input1);
		}
	
		if (input2.equals("e")) {
			operand2 = 2.7182818284590452354;
		} else if (input2.equals("pi")) {
			operand2 = 3.14159265358979323846;
		} else {
			operand2 = Double.parseDouble(input2);
		}
	
		getLogger().fine("\tCalculationOperation: " + operand1+function+operand2);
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
	
	// change property name so it can be used as a Velocity reference: characters that are
	// not letters, digits, "-" or "_" are replaced, up to and including a second "."
	private static String getValidPropertyName(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}

		StringBuffer newName = new StringBuffer();

		// Only characters up to and including the second '.' are checked. For example, "A.B.c d"
		// becomes "A_B_c d", and a name with at most one '.' after its first character is checked
		// in full.
		int chkLength = name.length();
		int sepInd = name.indexOf(".");
		if (sepInd > 0) {
			int sepInd2 = name.indexOf(".", sepInd + 1);
			if (sepInd2 > 0) {
				chkLength = sepInd2 + 1;
			}
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i < chkLength && !Character.isDigit(c) && !Character.isLetter(c) && c != '-' && c != '_') {
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);
			} else {
				newName.append(c);
			}
		}

		return newName.toString();
	}	
}
