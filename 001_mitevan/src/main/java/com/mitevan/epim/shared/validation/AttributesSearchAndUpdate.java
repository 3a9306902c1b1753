package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.EpimCustomHelper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;

/** 
 * Searching Repository by user defined attributes & values and update attribute. 
 * Existing limitations: data type of source attribute and data type of target attributes must be String type, 
 * 					   maximum limit of source attributes is 5
 *
 */
public class AttributesSearchAndUpdate extends BaseCustomValidationAction {

	private static String PKEY_SEARCH_REPO_NAME = "Search repository Name";
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

	private static String[] PKEY_SEARCH_ATTR_NAME_MAP = new String[]{"Search Attribute Map 1",
																	 "Search Attribute Map 2",
																	 "Search Attribute Map 3",
																	 "Search Attribute Map 4",
																	 "Search Attribute Map 5"};
	
	private static String[] PKEY_RESULAT_ATTR_NAME_MAP = new String[]{"Result Attribute Map 1",
																	  "Result Attribute Map 2",
																	  "Result Attribute Map 3",
																	  "Result Attribute Map 4",
																	  "Result Attribute Map 5"};
	
	public AttributesSearchAndUpdate() {
	}

	/**
	 * Order is the repository name, then the five search slots, then the five result slots.
	 */
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_SEARCH_REPO_NAME);
		for(int i=0; i<PKEY_SEARCH_ATTR_NAME_MAP.length; i++) {
			propertyList.add(PKEY_SEARCH_ATTR_NAME_MAP[i]);
		}
		for(int i=0; i<PKEY_RESULAT_ATTR_NAME_MAP.length; i++) {
			propertyList.add(PKEY_RESULAT_ATTR_NAME_MAP[i]);
		}
		return propertyList;
	}
	
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
		getLogger().fine("Enter with attrName = "+attrName+", attrValue = "+attrValue);
		// An empty triggering attribute name passes without any lookup or update.
		if(attrName == null || attrName.length() == 0) {
			return true;
		}

		// initialize the velocity engine
		Velocity.init();
		
		// Process all the parameters and store the information
		String repoName = propertyHash.get(PKEY_SEARCH_REPO_NAME);
		if(repoName == null || repoName.equals("")) {
			getLogger().severe("The property "+PKEY_SEARCH_REPO_NAME+" has no value specified. ");
			errMsg.append("The property "+PKEY_SEARCH_REPO_NAME+" has no value specified. ");
			return false;
		}
		
		String curSearchAttrMapStr = "";
		ArrayList<String> searchSrcAttrNameList = new ArrayList<String>();
		ArrayList<String> searchAttrNameList = new ArrayList<String>();
		String curAttrName1 = "";
		String curAttrName2 = "";

		for(int i=0; i<PKEY_SEARCH_ATTR_NAME_MAP.length; i++) {
			curSearchAttrMapStr = propertyHash.get(PKEY_SEARCH_ATTR_NAME_MAP[i]);
			// Slots are read in order and the first empty one ends the list, so a mapping in slot
			// 3 is ignored when slot 2 is empty.
			if(curSearchAttrMapStr == null || curSearchAttrMapStr.equals("")) {
				break;
			}
			
			curAttrName1 = null;
			curAttrName2 = null;
			//curSearchAttrMapStr = searchAttr=sourceAttr
			StringTokenizer st = new StringTokenizer(curSearchAttrMapStr, "=");
			if(st.hasMoreTokens()) {
				curAttrName2 = st.nextToken();
			}
			if(st.hasMoreTokens()) {
				curAttrName1 = st.nextToken();
			}
			if(curAttrName1 == null || curAttrName2 == null) {
				getLogger().severe("The property "+PKEY_SEARCH_ATTR_NAME_MAP[i]+" is invalid.");
				errMsg.append("The property "+PKEY_SEARCH_ATTR_NAME_MAP[i]+" is invalid.");
				return false;
			}
			
			curAttrName1 = curAttrName1.trim();
			curAttrName2 = curAttrName2.trim();
			searchSrcAttrNameList.add(curAttrName1);
			searchAttrNameList.add(curAttrName2);
		}

		String curResultAttrMapStr = "";
		ArrayList<String> resultSrcAttrNameList = new ArrayList<String>();
		ArrayList<String> resultAttrNameList = new ArrayList<String>();
		HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();

		
		for(int i=0; i<PKEY_RESULAT_ATTR_NAME_MAP.length; i++) {
			curResultAttrMapStr = propertyHash.get(PKEY_RESULAT_ATTR_NAME_MAP[i]);
			if(curResultAttrMapStr == null || curResultAttrMapStr.equals("")) {
				break;
			}
			
			curAttrName1 = null;
			curAttrName2 = null;
			//curResultAttrMapStr = targetAttr=${search.attr}
			StringTokenizer st = new StringTokenizer(curResultAttrMapStr, "=");
			if(st.hasMoreTokens()) {
				curAttrName1 = st.nextToken();
			}
			if(st.hasMoreTokens()) {
				curAttrName2 = st.nextToken();
			}
			if(curAttrName1 == null || curAttrName2 == null) {
				getLogger().severe("the property "+PKEY_RESULAT_ATTR_NAME_MAP[i]+" is invalid.");
				errMsg.append("The property "+PKEY_RESULAT_ATTR_NAME_MAP[i]+" is invalid.");
				return false;
			}
			
			curAttrName1 = curAttrName1.trim();
			curAttrName2 = curAttrName2.trim();
			resultSrcAttrNameList.add(curAttrName1);
			resultAttrNameList.add(curAttrName2);
            ArrayList<String> elementList = getTemplatePropertyList(curAttrName2);
            if (elementList != null)
            {
                Iterator<String> iterator = elementList.iterator();
                while (iterator.hasNext())
                {
               		// Keys collect every placeholder across all result formulas, so a name used
               		// twice is fetched and bound only once.
               		resultAttrNameMap.put(iterator.next(), "");
                }
            }
		}
		
		try {
			// Keyed by search attribute, so a repeated search attribute keeps only the last source
			// value.
			HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>();
			for(int i=0; i<searchAttrNameList.size(); i++) {
				curAttrName2 = searchAttrNameList.get(i);
				//get data from attribute value or literal value
				curAttrName1 = searchSrcAttrNameList.get(i);
				String curAttrName1Val = "";
				char firstChar = curAttrName1.charAt(0);
				// A source starting with a quote is a literal, so 'abc' gives abc. If the closing
				// quote is missing or differs, as in 'abc, the rest of the text is used as is.
				if(firstChar == '\'' || firstChar == '"') {
					//this is literal value
					getLogger().fine(" before literal: " + curAttrName1);
					String literalVal = curAttrName1.substring(1);
					if(literalVal == null || literalVal.equals("")) {
						curAttrName1Val = "";
					}
					else {
						char lastChar = literalVal.charAt(literalVal.length()-1);
						if(lastChar == firstChar) {
							curAttrName1Val = literalVal.substring(0, literalVal.length()-1);
						}
						else {
							curAttrName1Val = literalVal;
						}
					}
					getLogger().fine(" after literalVal = " + curAttrName1Val);

				}else {
					curAttrName1Val = itemData.getDataByFormatAttrName(curAttrName1);
				}
				
				searchAttrNameToValMap.put(curAttrName2, curAttrName1Val);
			}			
			
			String singleSortAttrName = "";
			ArrayList<String> projectionAttrNameList = new ArrayList<String>();
            Set<Map.Entry<String, String>> set = resultAttrNameMap.entrySet();
            // Get an iterator
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
			String propName;
            // Collect the attributes to read from the repository
            while (iterator.hasNext())
            {
	            Entry<String, String> e = iterator.next();
           		propName = e.getKey();
           		// For "search.x", column x is projected. A "result.x" name is read from the
           		// current item later and needs no column. Any other name is projected as written.
           		if(propName != null && propName.startsWith("search.")) {
           			projectionAttrNameList.add(propName.substring(7));
           		}
           		else if(propName != null && propName.startsWith("result.")) {
           			
           		}
           		else
           		{
           			projectionAttrNameList.add(propName);
           		}
           	}
            
			ArrayList<HashMap<String, String>> crItemList = EpimCustomHelper.getNameToValMapListFromRepo(repoName, searchAttrNameToValMap, singleSortAttrName, projectionAttrNameList, itemData.getCurSession());
			if(crItemList == null || crItemList.size()<=0) {
				getLogger().severe("No data found from the repository "+repoName);
				errMsg.append("No data found from the repository "+repoName);
				return false;
			}

			// The search must identify exactly one row; zero rows and several rows both fail
			// validation.
			if(crItemList.size()>1){
				getLogger().severe("More then one set of data found from the repository "+repoName);
				errMsg.append("More then one set of data found from the repository "+repoName);
				return false;
			}
			HashMap<String, String> crItemDataMap = crItemList.get(0);
			if(crItemDataMap == null || crItemDataMap.size()<=0) {
				getLogger().severe("No attribute values found from the repository "+repoName);
				errMsg.append("No attribute values found from the repository "+repoName);
				return false;
			}
			// update result value
			String val = "";
            Set<Map.Entry<String, String>> set1 = resultAttrNameMap.entrySet();
            
            // Get an iterator
            Iterator<Map.Entry<String, String>> iterator1 = set1.iterator();
			
            // Fill in the value of each template property
            while (iterator1.hasNext())
            {
                Entry<String, String> e = iterator1.next();
           		propName = e.getKey();
				if(propName != null && propName.startsWith("search.")) {
					val = crItemDataMap.get(propName.substring(7));
        		}
				else if(propName != null && propName.startsWith("result.")) {
					val = itemData.getDataByFormatAttrName(propName.substring(7));
        		}
				else
				{
					val = crItemDataMap.get(propName);
				}
				// Only values of keys already present are replaced. That is not a structural
				// change to the HashMap, so iterator1 stays valid.
				resultAttrNameMap.put(e.getKey(), val);
            }
			
	        //create a view context
    		HashMap<String, String> attrToValMap = new HashMap<String, String>();
    		for(int attrNameIndex=0; attrNameIndex<resultAttrNameList.size(); attrNameIndex++) {
	    		curAttrName1 = resultSrcAttrNameList.get(attrNameIndex);
	    		curAttrName2 = resultAttrNameList.get(attrNameIndex);
				VelocityContext context = new VelocityContext();
				String cleanFormula = new String(curAttrName2);
				StringWriter outputValue = new StringWriter();
	            Set<Map.Entry<String, String>> set2 = resultAttrNameMap.entrySet();
	            // Get an iterator
	            Iterator<Map.Entry<String, String>> iterator2 = set2.iterator();
	            
	            String validElementName;
	            
	            while (iterator2.hasNext())
	            {
	                Entry<String, String> e = iterator2.next();
	                    
					//Converts the user defined names into valid Velocity variable names.
					//Velocity variable names rules: [0-9], [a-z], [A-Z], "_", "-" and cannot start with [0-9]
					validElementName = getValidPropertyName(e.getKey());
					if(validElementName != null && validElementName.startsWith("search.")) {
						validElementName = "search_" + validElementName.substring(7);
					}
					else if(validElementName != null && validElementName.startsWith("result.")) {
						validElementName = "result_" + validElementName.substring(7);
					}
					// Velocity reads $search.x as property x of an object named search, so each
					// ${key} is rewritten as a braced plain variable. For example, ${search.price}
					// becomes ${search_price} and is bound below to the value collected for that
					// key.
					cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}");
					// A placeholder with no value in the repository row or the item is bound as an
					// empty string.
					String elementValue = resultAttrNameMap.get(e.getKey()); //get value based on attribute name.
					if(elementValue == null)
					{
						elementValue = "";
					}
					getLogger().fine("\t "+ e.getKey() + "=" + validElementName);
					getLogger().fine("\t"+ e.getKey() + "=" + elementValue);
					context.put(validElementName, elementValue);
	            }

				// Exposes java.lang.Math to formulas under the name Math.
				context.put("Math", java.lang.Math.class);
				
				//Evaluate the resulting Mathematical equation.
				try{
					// A failing template is printed and passed on to the caller.
					Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
				}
			    catch(ParseErrorException pex) {
			      pex.printStackTrace();
			      throw pex;
			    }
			    catch( MethodInvocationException mex ) {
			      mex.printStackTrace();
			      throw mex;
			    }
			    catch( Exception ex ) {
			      ex.printStackTrace();
			      throw ex;
			    }
			    //Once we get the formula result back from Velocity, we can start processing the formula.
				getLogger().fine("Formula Result:" + outputValue.toString());
				
				if (outputValue != null && outputValue.toString() != null)
				{
					val = outputValue.toString();
				}
				else
				{
					val = "";
				}
				
				if (val != null)
				{
					/**
					 * Tokenizes the evaluated formula into numbers and single characters,
					 * converts it to reverse Polish notation and computes the numeric result.
					 * Any failure fails the validation.
					 */
					try
					{
						// Digits and '.', with a leading '-' where a value is expected, run together
						// into one number token. Every other non-whitespace character, including
						// letters, becomes a one-character token, so "12*(3+4)" gives 12 * ( 3 + 4 ).
						Vector<String> tokenList = new Vector<String>();
						String numbers = "";
						for (int i = 0; i < val.length(); i++)
						{
							char c = val.charAt(i);
							if(isNumber(c))  //Reading the characters
							{   
								numbers += c;
							}
							else if(AttributesPriceUpdate.isNegativeSign(c, numbers, tokenList))
							{
								numbers = "-"; //Sign of a negative number.
							}
							else
							{  //Adding the characters if we have more numbers loaded on the string
								if(!(numbers.equals(""))){ 
									tokenList.add(numbers);
									numbers = new String(""); 
								}//Add all elements in the formula including brackets.
								if(!Character.isWhitespace(c))
									tokenList.add(String.valueOf(c));//Add mathematical operators.
							}
						}
						if(!(numbers.equals(""))){tokenList.add(numbers);} // if any numbers are left adding it to the rest
						///Reverse Polish Notation
						//Operations are evaluated on last-in-first-out (LIFO) order.
						Vector<String> formulaRPN = new Vector<String>(); // The final formula we want to process.
						Stack<String> stack = new Stack<String>(); // Stores the math operator in LIFO order.

						// Iterate throuth tokens
						for (int i = 0; i < tokenList.size(); i++)
						{
							char character = tokenList.get(i).charAt(tokenList.get(i).length() - 1);
							// If is number write to output
							if(isNumber(character)){
								formulaRPN.add(tokenList.get(i));
							} else {
								//Brackets are handled separately below.
								if(character == '(' || character == ')') { }
								else {
									// Get operator with higher precedence in stack and add until operator with lower precedence is found
									while(stack.size() != 0 && getPrecedence(stack.peek().toString().charAt(0)) >= getPrecedence(character)){
										formulaRPN.add(stack.pop());
									}
									stack.push(String.valueOf(character));   //Add mathematical operators to the stack
								}
								//Start an equation when the code faces an open bracket...
								if(character == '(') { stack.push("(");} //Add open bracket element to the stack.
								//...and put every element in it's own section when a close bracket is found.
								if(character == ')' && !stack.empty() ) {
									while(!(stack.peek().toString().charAt(0) == '(')){ 
										formulaRPN.add(stack.pop());
										if(stack.empty()) break;  //if no opening bracket was found break.
									} //Execute until the opening bracket is found
									if(!stack.empty() && stack.peek().toString().charAt(0) == '(')
										stack.pop(); //If the opening bracket was found delete from the stack.
								}
							}
						} 
						//Add the remaining operators to the output
						while(!stack.empty()){ formulaRPN.add(stack.pop()); }

						//Debugging of the Reverse Polish Notation 
						getLogger().fine("ReversePolish Formula:\r\n\t" );
						Iterator<String> iter = formulaRPN.iterator();
						while (iter.hasNext())
						{
							final String element = iter.next();
							getLogger().fine(element + " ");
						}
						getLogger().fine("");

						// Empty or non-numeric Velocity output ends in the catch below, which
						// fails the validation.
						double calculatedValue = compute(formulaRPN) ;  //Executes the formula process and returns the result.
						//Converting from double to String.
						val = Double.toString(calculatedValue); 
					} catch (Exception e)
					{
						errMsg.append("The formula result " + val + " could not be computed. ");
						return false;
					}
				}
				// store result value.
				attrToValMap.put(curAttrName1, val);				
			}
			// update values
			itemData.updateItemDataByFormatAttrHash(attrToValMap);
		}
		catch(Exception ex) {
			getLogger().severe(ex);
			// If the exception has no message, StringBuffer appends the text "null".
			errMsg.append(ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Parses the input and returns all contained property names.
	 * 
	 * @param input  The input string containing properties defined by Apache velocity template.
	 * @return  The property names defined inside the variable delimiters, otherwise null.
	 */
	private static ArrayList<String> getTemplatePropertyList(String input){
        if (input == null || (input.length() == 0)) {
            return null;
        }
        // Get the start of the variable name
        int startInd = input.indexOf("${");
        if (startInd < 0) {
            return null; // No variable name found.
        } 
        
        // End rule
        int endInd = input.indexOf("}", startInd);
        if (endInd < 0) {
            return null; // No variable name found.
        }
        // Get name
        String propName  = input.substring(startInd+"${".length(), endInd);
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(propName);
        
        // Recurses on the rest of the input, starting at the closing brace, so "${search.a}*${b}"
        // yields [search.a, b]. Null means no complete ${...} follows.
        ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (list != null) {
			propertyList.addAll(list);
		}
		return propertyList;
	}

    
	private static String getValidPropertyName(String name){
		if (name == null || (name.length() == 0)) {
			return name; // No variable name found.
		}

		StringBuffer newName = new StringBuffer();

		// Invalid characters are replaced only up to and including a second dot, and later
		// characters are kept. "a.b c" becomes "a.b_c", but "a.b.c d" stays "a.b.c d". A dot at
		// index 0 does not count as a separator.
		int chkLength = name.length();
		int sepInd = name.indexOf(".");
		if (sepInd > 0) {
  			int sepInd2 = name.indexOf(".", sepInd + 1);
  			if (sepInd2 > 0) {
                chkLength = sepInd2 + 1; //+1 is because we want to verify the next character; Eg, check character after ".".
			}
		}

		for (int i = 0; i < name.length(); i++) 
		{
			char c = name.charAt(i);
			if ((i < chkLength) && !Character.isDigit(c)  && !Character.isLetter(c) && (c != '-') 
				                 && (c != '_') && (c != '.'))
			{
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);		
			}
			else
			{
				newName.append(c);		
			}			
		}
		return newName.toString();
	}

    private static boolean isNumber(char c)
    {
	    if ( ('0' <= c && c <= '9') || c == '.' ) {
	    	return true;
	    }
	    return false;
    }
    
    //**********************************************************************************************
	//                         COMPUTATIONS
	//**********************************************************************************************	
	/* 
	Operator - Description
	 =  Assignment operator
	 ^  To the power of
	 *  Multiplication
	 /  Division
	 +  Addition
	 -  Subtraction 
	*/
	private static int getPrecedence(char c) {
		int pri = 0;
		if (c == '=')
			pri = 1;
		if (c == '+' || c == '-')
			pri = 2;
		if (c == '*' || c == '/')
			pri = 3;
		if (c == '^')
			pri = 4;
		return pri;
	}

	/**
	 * Evaluates a token list in reverse Polish order with a stack of operand strings. Each
	 * intermediate result is pushed back as Double.toString text.
	 */
	private double compute(Vector<String> formulaRPN) throws Exception {
		String result = "";
		double tempResult;
		Stack<String> stack = new Stack<String>();

		for (int i = 0; i < formulaRPN.size(); i++) {
			String element = formulaRPN.get(i);
			// If is an operand, add to stack
			if (isNumber(element.charAt(element.length() - 1))) stack.push(element);
			else { // if is an operator
				// The first pop is the right operand, so "8 2 /" computes 8/2 = 4.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				tempResult = calculationOperation(operand2, operand1, element);
				// return result to stack
				stack.push(Double.toString(tempResult)); // the value must be saved
			}
		}
		// for completing the last operation on the stack
		result = stack.pop();
		return Double.parseDouble(result);
	}

	/**
	 * input1 is the left operand. An operator other than + - * / ^ leaves the result at 0.
	 */
	private double calculationOperation(String input1, String input2,
			String function) {

		double operand1 = 0;
		double operand2 = 0;
		double result = 0;

		if (input1.equals("e"))
			operand1 = Math.E;
		else if (input1.equals("pi"))
			operand1 = Math.PI;
		else
			operand1 = Double.parseDouble(input1);

		if (input2.equals("e"))
			operand2 = Math.E;
		else if (input2.equals("pi"))
			operand2 = Math.PI;
		else 
			operand2 = Double.parseDouble(input2);


		getLogger().fine("\tCalculationOperation: "+operand1+function+operand2);
		
		if (function.equals("+"))
			result = operand1 + operand2;
		else if (function.equals("-"))
			result = operand1 - operand2;
		else if (function.equals("*"))
			result = operand1 * operand2;
		else if (function.equals("/"))
			result = operand1 / operand2;
		else if (function.equals("^"))
			result = java.lang.Math.pow(operand1, operand2);

		
		getLogger().fine(" = "+result);

		return (result);
	}

}
