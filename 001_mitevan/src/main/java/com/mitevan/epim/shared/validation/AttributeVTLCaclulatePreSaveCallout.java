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

public class AttributeVTLCaclulatePreSaveCallout extends BaseCustomPreSaveValidationAction {
	        
    // Supported pre save action properties
    private static String PKEY_SEARCH_REPO_LINK = "Search Repository Link";
    private static String PKEY_SEARCH_REPO_LINK_ALIAS = "Search Repository Link ALias";
    private static String FORMULA = "Formula";
    private static String APPLY_NUMERIC_CALCULATION = "Apply Numeric Calculation";
    private static String PKEY_ROUNDING_TYPE = "Rounding Type";
    private static String PKEY_ROUNDING_VALUE = "Rounding Value";
    private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";


    
	/**
	 * The order here matches the property type map below.
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
        ArrayList<String> propertyList = new ArrayList<String>();
        
        // Add display names for all properties
        propertyList.add(PKEY_SEARCH_REPO_LINK);
        propertyList.add(PKEY_SEARCH_REPO_LINK_ALIAS);
    	propertyList.add(FORMULA);
    	propertyList.add(APPLY_NUMERIC_CALCULATION);
    	propertyList.add(PKEY_ROUNDING_TYPE);
    	propertyList.add(PKEY_ROUNDING_VALUE);
    	
        return propertyList;
	}

	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
        OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
        /*
        array returned contains 0: property type, 1: drop-down list item csv data, 2: default value
        property type (array[0]):
            0=user-specified text
            1=text area
            2=drop-down list

	    drop-down data (array[1]):
	    If property type is a drop-down list (2), this contains the list items separated by '|' (TRUE|FALSE)
			
	    default value (array[2]): 
	    	the default value selected or entered for the property
      */

        propertyList.put(PKEY_SEARCH_REPO_LINK, new String[] { "0", "", ""}); 
        propertyList.put(PKEY_SEARCH_REPO_LINK_ALIAS, new String[] { "0", "", ""}); 
        propertyList.put(FORMULA, new String[] { "1", "", ""}); 
        propertyList.put(APPLY_NUMERIC_CALCULATION, new String[] { "2", "TRUE|FALSE", "FALSE"}); 
        propertyList.put(PKEY_ROUNDING_TYPE, new String[] { "2", "NONE|Decimal|Whole Number", "NONE"});
        propertyList.put(PKEY_ROUNDING_VALUE, new String[] { "0", "", ""});
        
        return propertyList;
	}

    @Override
    @SuppressWarnings("unchecked")
    public HashMap<String,CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData, 
    		HashMap<String,String> propertyHash, StringBuffer errMsg, 
    		Session session, Connection conn) throws Exception {
        getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
        
        HashMap<String,CustomFormatAttrValue> returnMap = new HashMap<String,CustomFormatAttrValue>();
        
        CustomRepositoryItem cri = (CustomRepositoryItem) itemData;
        RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
    	BuserPreference userPref = null;
        
        // get the diff list from the cri:
        List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();
        
        //************* Get property key values **************
        
        if ((attrName == null) || (attrName.length() == 0)) {
			return returnMap;
		}
		
        if (propertyHash == null || propertyHash.size() == 0) {
        	return returnMap;
        }
        
        if (diffList != null) {
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while (diffIter.hasNext()) {
				RepositoryItemDiff rid = diffIter.next();
				getLogger().fine("  diffList entry = Name: " + rid.getName() + ", newAttrValue: " + rid.getNewValue() + ", oldAttrValue: " + rid.getOldValue());
			}
		}
        
        String repoLinkName = propertyHash.get(PKEY_SEARCH_REPO_LINK);// Search based on product repository link
        if (repoLinkName == null || repoLinkName.equals("")) {
        	repoLinkName = null;
        }        
        
        String repoLinkAliasName =  propertyHash.get(PKEY_SEARCH_REPO_LINK_ALIAS);// Alias prefix for the linked repository attributes
        if (repoLinkAliasName == null || repoLinkAliasName.equals("")) {
        	repoLinkAliasName = "";
        }
                
        String formula = propertyHash.get(FORMULA);
		if (formula == null || formula.equals("")) {
        	getLogger().severe("The property " + FORMULA + " has no value specified. ");
			errMsg.append("The property " + FORMULA + " has no value specified. ");
			return returnMap;
        }
        
		// "${this}" in the formula stands for the attribute being saved, e.g. "${this} * 2" with
		// attribute Price becomes "${Price} * 2".
		String attrReference = "${" + attrName + "}";
		if (formula != null) {
			formula = StringUtils.replace(formula,  "${this}", attrReference);
		}
		       
        String applyNumericCalcStr = propertyHash.get(APPLY_NUMERIC_CALCULATION);// TRUE or FALSE
		boolean applyNumericCalc = false;
		// An empty or missing Apply Numeric Calculation is treated as TRUE, even though the
		// drop-down default is FALSE.
		if (applyNumericCalcStr == null || applyNumericCalcStr.equals("") || applyNumericCalcStr.equalsIgnoreCase("TRUE")) {
			applyNumericCalc = true;
        }

        String roundType = propertyHash.get(PKEY_ROUNDING_TYPE);  // NONE, Decimal or Whole Number
        if (roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE")) {
        	// No rounding
        	roundType = null;
        }

        String roundValue = propertyHash.get(PKEY_ROUNDING_VALUE);
        if (roundValue == null || roundValue.equals("")) {
        	// Default to 0-Round
        	roundValue = null;
        }
                       
  		// get the attr name to sysId map
        MasterRepositoryObject mro = cri.getMasterDetailObject();
		// Uses the master detail already on the item when present, and loads it by repository id
		// otherwise.
		if (mro == null) {  
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), 
					itemData.getCurSession());  
		}
    	
		// 1. Get the current masterRepository's attrNameToSysId Map
        HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
        String curAttrFname = attrNameToSysIdMap.get(attrName);
		HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>(); 
		MasterRepositoryObject parentMro = null;
        // 2. Get the search masterRepository's attrNameToSysId Map
		HashMap<String,String> parentAttrNameToSysIdMap = null;
        
		// 3. Get all fname & value for all of search masterRepository items
		HashMap <String,String> parentvalMap =  new HashMap <String,String>();
		        
		if (repoLinkName != null) {
			// Determine the the search masterRep and repository Id
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession);
			if (lr != null) {
				lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
				parentMro = RepositoryFacade.getInstance().getMasterDetail(lr.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
	
		        parentAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lr.getBmasterRepository().getMasterRepositoryId());
				Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
				if (jcList != null) {
		        	// Each join condition maps the parent attribute name to the child attribute's
		        	// value on the item being saved. These values become the parent search terms.
		        	for (BlinkJoinCondition jc : jcList) {
	        			String parentAttr =  jc.getBformatAttrByParentFormatAttrId().getName();  
	        			String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
	        			String childAttrVal = itemData.getDataByFormatAttrName(childAttr);
		        		searchAttrNameToValMap.put(parentAttr, childAttrVal);
		        	}
				}
				
		       BtextSearchConfig textSearchConfig = setupTextSearchConfig(searchAttrNameToValMap, parentAttrNameToSysIdMap, parentMro, cri);

		       // Fetches the first page of at most 10 parent items matching the join values.
		       CustomRepositoryItemList crItemList = rdf.getItemList(parentMro, userPref, null, 
		    		   textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());  

	       		getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");
				// The parent values are used only when the search identifies exactly one item. A
				// total of -1 is accepted when exactly one item came back in the page.
				if ((crItemList.getTotalRows().intValue() == 1) || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() == 1))) {

		        	// 5. Get the fName & value for the 1 search masterRepository item
		      	Iterator<?> crIter = crItemList.getItems().iterator();
		      	
		        	CustomRepositoryItem prodCri = (CustomRepositoryItem)crIter.next();
		        	parentvalMap = getItemDataAttrValMap(prodCri, repoLinkAliasName, parentAttrNameToSysIdMap);
				}
			}
		}
            
        String currentCalculationAttrValue = "";
        
       	try {
       		currentCalculationAttrValue = applyFormula(formula, roundType, roundValue, cri, attrNameToSysIdMap, parentvalMap,applyNumericCalc);
     		// The result is keyed by the attribute's sys id name, not its display name. Any
     		// exception leaves the returned map empty.
     		returnMap.put(curAttrFname, getAttributeCustomFormatAttrValue(curAttrFname, currentCalculationAttrValue));
		}catch (Exception e) {
		}

 		return returnMap;

	}
    
    
    /**
     * Returns "" when the name has no sys id mapping or the item has no value for it.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData,  String attrName, HashMap<String,String> attrNameToSysIdMap) throws Exception {
    	String retVal = "";
     	String attrFName = attrNameToSysIdMap.get(attrName);
    	if (attrFName != null){
    		CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);     		
        	if (cfav != null) {
        		retVal = cfav.getValue();
        	}    	
    	}
    	return retVal;

    }
    private static HashMap<String,String> getItemDataAttrValMap(CustomRepositoryItem itemData,  String alias, HashMap<String,String> attrNameToSysIdMap) throws Exception {
    	HashMap<String,String> retVal = new HashMap<String, String>(); 
    	if (itemData != null && itemData.getItemMap() != null) {
   	    	for (Map.Entry<String, String> e : attrNameToSysIdMap.entrySet() ) {
 	    		String curVal = "";
   	    		CustomFormatAttrValue cfav = itemData.getItemMap().get(e.getValue());     		
	        	if (cfav != null) {
	        		curVal = cfav.getValue();
	        	 	if (curVal == null) {
	        	 		curVal = "";
	        	 	}	        	 		
		        	// Parent values are keyed as alias + "." + attribute name, e.g. "Prod.Weight",
		        	// so formulas reference them as ${Prod.Weight}. Attributes with no entry in
		        	// the item map are left out. Null values are stored as "".
		        	retVal.put(alias + "." + e.getKey(), curVal);
	        	}	  		
		     }
		}
    	return retVal;

    } 
    
    
    private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap,
                HashMap<String,String> attrNameToSysIdMap, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {
           BtextSearchConfig tsc = null;
           // Builds one exact, case-sensitive "=" condition per join attribute, combined with AND.
           // Returns null when there are no join values.
           if(searchAttrNameToValMap  != null && searchAttrNameToValMap.size() > 0){
                  SearchCondition[] scArray =  new SearchCondition[searchAttrNameToValMap.size()];
                  Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
                  int i = 0;
                  while (iter.hasNext()) {
		               String attrName = iter.next();
		               String attrFName = attrNameToSysIdMap.get(attrName);
                       String attrValue =  searchAttrNameToValMap.get(attrName);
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
                  tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(
                                scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
           }
           return tsc;
    }       
    
	private String applyFormula(String formula, String roundType, 
			String roundValue, CustomRepositoryItem cri, HashMap<String, String>attrNameToSysIdMap, 
		    HashMap<String, String> parentAtrMap, boolean applyNumericCalc) throws Exception{
		// Initialize Velocity engine
		Velocity.init();
		String val = "";
		
		// Setup the Map to be passed to in velocity method
		HashMap <String,String> resultAttrNameMap =  new HashMap <String,String>();
        ArrayList<String> elementList = getTemplatePropertyList(formula);
        if (elementList == null) {
        	elementList = new ArrayList<String>();
        }

		// initialize resultAttrNameMap with all referenced properties (to be evaluated)
		Iterator<String> iterator = elementList.iterator();
		while (iterator.hasNext()) {
			String element = iterator.next();
			resultAttrNameMap.put(element, "");
		}
		
		// Loop through all properties and extract the corresponding value from current and parent master rep item
       	for (Map.Entry<String, String> e : resultAttrNameMap.entrySet() ) {
       		String propName = e.getKey();
       		try{
       		// Parent values take priority. An alias-prefixed name found in the parent map is used
       		// from there, and anything else is read from the item being saved.
       		if (parentAtrMap.containsKey(propName)) {
       			// get the value from parent properties value map
	       		val = parentAtrMap.get(propName);
       		}else {
       			// get the value from current dri item props
          		val = getItemDataAttrVal( cri,propName, attrNameToSysIdMap);
       		}
       		}catch(Exception e1){ }
       		// A blank or whitespace-only value is passed to the formula as "".
       		if ( val == null || val.trim().equals("")) { 
       			val = "";
       		}
       		resultAttrNameMap.put(e.getKey(), val);
       	}

       	// Setup the Velocity context
		VelocityContext context = new VelocityContext();
			
		 // Replace templated element name in formula with valid
	     // velocity variable name without spaces     
		String cleanFormula = new String(formula);
		StringWriter outputValue = new StringWriter();
		for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
			
			String validElementName = getValidPropertyName(e.getKey());

			// replace templated element name with valid name without spaces 
			cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}");
			
			// determine element value
			String elementValue = resultAttrNameMap.get(e.getKey());
			if (elementValue == null) {
				val = "";
			}
			getLogger().fine("\t " + e.getKey() + "=" + validElementName);
			getLogger().fine("\t" + e.getKey() + "=" + elementValue);
			
			// put valid-name/current-value into context map
			context.put(validElementName, elementValue);

		}	
		// Formulas can refer to java.lang.Math as $Math.
		context.put("Math", Math.class);

		try {
			Velocity.evaluate(context, outputValue, "mystring", cleanFormula);					
		} catch (ParseErrorException pex) { pex.printStackTrace(); throw pex; }
		  catch (MethodInvocationException mex) { mex.printStackTrace(); throw mex; }
		  catch (Exception ex) { ex.printStackTrace(); throw ex; }
			
		getLogger().fine("Formula Result:" + outputValue.toString());
		
		
		if (outputValue != null && outputValue.toString() != null ) {
			val = outputValue.toString();			
	        // With numeric calculation off, the Velocity output is returned exactly as rendered.
	        if (applyNumericCalc &&  val !=null) {
	        	try {	   
	        		
			        // Split the evaluated string into individual numbers
	        	    // and operators, one per vector entry
					Vector<String> tokenList = new Vector<String>();
				    String numbers = "";
					// Digits and '.', with a leading '-' where a value is expected, accumulate into
					// one number token. Whitespace is skipped, and every other character becomes its
					// own single-character token. Example: "12.5*(3+4)" gives 12.5, *, (, 3, +, 4, ).
					for (int i = 0; i < val.length(); i++) {
						char c = val.charAt(i);
						if (isNumber(c)) { // is this character a number?
							numbers = new String(numbers + c);	        
						} else if (AttributesPriceUpdate.isNegativeSign(c, numbers, tokenList)) {
							numbers = "-"; // sign of a negative number
						} else { // this character is an operator
							if (!numbers.equals("")) { // extracted number
								tokenList.add(numbers);
								numbers = new String("");	        		            	
							}
							if (!Character.isWhitespace(c)) {
								tokenList.add(String.valueOf(c));
							}
						}
				    }	    

					if (!numbers.equals("")) { // extracted number 1 > element
						tokenList.add(numbers);	                
					}	

					// Create a vector to hold the RPN version of the property formula
					Vector<String> formulaRPN =  new Vector<String>();
					Stack<String> stack = new Stack<String>();
					    
					// Convert the infix formula to a postfix formula.
					// the token list represents the property formula received by this
					// method in the requested order
					for (int i = 0; i < tokenList.size(); i++){
						char character = tokenList.get(i).charAt(tokenList.get(i).length() - 1);
							
					    // If the character is a number, append to the formulaRPN
						if (isNumber(character)) {
							formulaRPN.add(tokenList.get(i));
					    } else {
							// if the character is not a parentheses then it is an operator.
					    	// skip the parentheses
					    	if ((character != '(') && (character != ')')) {
					    		// Operators of equal or higher precedence are popped first, so
					    		// every operator is left-associative, including '^'. Example:
					    		// "2^3^2" evaluates as (2^3)^2 = 64. '(' has precedence 0, so an
					    		// operator never pops past an open parenthesis.
					    		while  ((stack.size() != 0) && (getPrecedence(stack.peek().charAt(0)) >= getPrecedence(character))) {
					    			formulaRPN.add(stack.pop());
					    		}
					    		stack.push( String.valueOf(character));
					    	}
					    	
					   		// if the character is a open parentheses then
					    	// push it to the stack
					    	if (character == '(') {
					    		stack.push("(");
					    	}
		    
					    	// if the character is a closing parentheses then
					    	// pop elements from the stack and append to the formulaRPN
					    	// perform this operation repeatedly until an open parentheses is encountered.
					    	if (character == ')') {
				    			if (!stack.empty()) {	    			
					    			while (stack.peek().charAt(0) != '(') {
					    				formulaRPN.add(stack.pop());	    
					    			    if (stack.empty()) {
					    			    	break;
					    			    }
					    			}
					    			if (!stack.empty()){
						    			if (stack.peek().charAt(0) == '(') {
						    				stack.pop();
						    			}
					    			}
				    			}
				    		}
					    }	                    
					}
					// Empty out the stack and append to the formulaRPN
					while (!stack.empty()) {
						formulaRPN.add(stack.pop()); 
					}
			
					// Display the formula in RPN format
					getLogger().fine("ReversePolish Formula:\r\n\t");
		           	Iterator<String> iter = formulaRPN.iterator();
		           	while (iter.hasNext()) {
		           		String element = iter.next();
						getLogger().fine(element + " ");
					}
					getLogger().fine("");

	                // Now that the formula is in RPN, calculate the result 
	                double calculatedValue = compute(formulaRPN);
					
	                
	                // default the rounding (if opted not provided)
	                if ((roundType != null) && (!roundType.equalsIgnoreCase("NONE"))) {
	                	
	                	if (roundValue == null) {
	                		roundValue = "0";
	                	}
	                	
	                	if (roundType.equalsIgnoreCase("Decimal")) {
							// Decimal rounding builds a DecimalFormat pattern with r zeros after
							// the point. Value 2 gives "#.00", so 3.14159 becomes "3.14". Value 0
							// gives "#", a whole number. Because the integer part is "#", 0.5 with
							// "#.00" formats as ".50".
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
							
		                } else {
			                long lv = Math.round(calculatedValue);
			                
			                // A Rounding Value of "0", or none given, keeps the plain
			                // nearest-integer result from Math.round, e.g. 12.5 gives 13.
			                if (roundValue.equals("0")) {
								val = Long.toString(lv);		                	
							    
			                } else {
								// Whole Number rounding with a non-zero Rounding Value: round to
								// the nearest long, then overwrite the last len digits with the
								// value. If the digits being replaced exceed it, move up one
								// block. Example with "99": f=100, and 1234 becomes 1200+99 =
								// 1299. With "49": 1250 has 50 > 49, so it becomes 1200+100+49 =
								// 1349.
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
						
			            
	                } else {				
						// Without rounding, the double's default text form is returned, e.g. 7
						// becomes "7.0".
						val = Double.toString(calculatedValue);
	                }
	            } catch(Exception e) {
	            	// Any failure while parsing numbers or computing the expression yields an
	            	// empty value.
	            	val = "";	            	
	    		}
	        }
		} else {
			val = ""; 
		}
		
		return val;
	}
    
	/**
	 * Returns the names inside each "${...}" in order of appearance, with duplicates kept, e.g.
	 * "${a}+${b}" gives [a, b]. Returns null if the input is empty or has no complete "${...}".
	 * Each recursion continues from the closing brace found.
	 */
	private static ArrayList<String> getTemplatePropertyList(String input) {

		if ((input == null) || (input.length() == 0)) {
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
		propertyList.add(propName);  // add to the prop list
		
	     ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (list != null) { 
			propertyList.addAll(list);
		}
		
		return propertyList;
	}
		
	private static boolean isNumber(char c) {
		if (('0' <= c && c <= '9') || (c == '.')) {
			return true;
		} else {
			return false;
		}
	}
	
	private static int getPrecedence(char c) {
		int pri = 0;
		if (c == '=') {
			pri = 1;
		}

		if ((c == '+') || (c == '-')) {
			pri = 2;
		} 

		if ((c == '*') || (c == '/')) {
			pri = 3;
		} 

		if (c == '^') {
			pri = 4;
		} 
		
		return pri;		
	}

	/**
	 * Evaluates the postfix list with a stack of number strings. The last value left on the stack
	 * is the result.
	 */
	private double compute(Vector<String> formulaRPN) throws Exception {
		double calculatedValue = 0;
		String tempResultString;
		String operand1;
		String operand2;
		double tempResult;
		String element;
	
		Stack<String> stack = new Stack<String>();

		// Loop through the postfix vector and calculate the result
		for (int i = 0; i < formulaRPN.size(); i++) {
			element = formulaRPN.get(i);

		    // If the element is a number, then push it to the stack	    	
			if (isNumber((element).charAt(element.length() - 1))) {
		    	stack.push(element);
		    } else {
	    		operand1 = stack.pop().toString(); 
	    		operand2 = stack.pop().toString();
		    	// The first pop is the right-hand operand, so it is passed second. Example: RPN
		    	// "10 4 -" gives 10-4 = 6, not -6.
		    	tempResult = calculationOperation(operand2, operand1, element);
		    	stack.push(Double.toString(tempResult));
		    }
		}
	
		// Pop the final result from the stack
		tempResultString = stack.pop();
		calculatedValue = Double.parseDouble(tempResultString);

		return calculatedValue;
	}
	private double calculationOperation(String input1, String input2, String function) {
	    double operand1 = 0f;
	    double operand2 = 0f;
	    double result = 0f;
	
	    // The names "e" and "pi" are read as the constants e and π instead of parsed as numbers.
	    if (input1.equals("e")) {
	    	operand1 = 2.718281828459045;
	    } else if (input1.equals("pi")) {
	    	operand1 = 3.141592653589793;
	    } else {
	    	operand1 = Double.parseDouble(input1);
	    }
	    
	    if (input2.equals("e")) {
	    	operand2 = 2.718281828459045;
	    } else if (input2.equals("pi")) {
	    	operand2 = 3.141592653589793;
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
	* @param name - Name of the property referenced in the formula
	* 
	* @return - Valid Property Name suitable for use in the velocity evaluate() method,
	* or the given name if it is null or blank
	* 
	*/
	private static String getValidPropertyName(String name) {
	    
		if ((name == null) || (name.length() == 0)) {
			return name;
		}
		
		StringBuffer newName = new StringBuffer();
		
		// only characters up to and including a second '.' are checked
		int chkLength = name.length();
	    int sepInd = name.indexOf(".");	    
	    if (sepInd > 0) {
		    int sepInd2 = name.indexOf(".", sepInd + 1);
		    // Checking stops after the second '.', which is itself replaced. Example: "a.b.c d"
		    // becomes "a_b_c d".
		    if (sepInd2 > 0) {
				chkLength = sepInd2 + 1;
		    }
	    }
	    
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((i < chkLength) && !((Character.isDigit(c)) || (Character.isLetter(c)) || (c == '-') || (c == '_'))) {
				c = PROPERTY_NAME_INVALID_CHAR_REPLACER.charAt(0);			
			}			
			newName.append(c);
		}
		return newName.toString();
	}

}
