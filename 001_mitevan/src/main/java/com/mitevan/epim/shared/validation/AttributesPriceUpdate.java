package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.StringWriter;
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

/**
 * Validation to update the values of specified attributes by getting data using the specified
 * repository link. This class allows using simple formula to calculate and update the value.
 *
 */
public class AttributesPriceUpdate extends BaseCustomValidationAction
{
	// Repository Link name to be used for looking up data needed for the computation 
	private static String PKEY_SEARCH_REPO_LINK = "Search Repository Link";
	
	// Formula to be used to calculate the values 
	private static String PKEY_FORMULA = "Formula";
	
	// Value for specifying the rounding type and value to be used on the computed value
	private static String PKEY_ROUNDING_TYPE = "Rounding Type";
	private static String PKEY_ROUNDING_VALUE = "Rounding Value";

    /**
     * Replaces characters that are not letters, digits, '-', '_' or '.' in names used as Velocity
     * variables.
     */
    private final static String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";
	/**
	 * Get the keys used by properties associated with this validation.
	 * 
	 * @return The keys used by properties associated with the validation.
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception
	{
		// Same keys, in the same order, as getPropertyKeyTypeMap.
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_SEARCH_REPO_LINK);
		propertyList.add(PKEY_FORMULA);
		propertyList.add(PKEY_ROUNDING_TYPE);
		propertyList.add(PKEY_ROUNDING_VALUE);
				
		return propertyList;
	}

	/**
	 * Get a map describing the properties used by this validation.
	 * 
	 * Map Mustn't be null.
	 * 
	 * @return A map describing the properties used by this validation.
	 */
	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception
	{
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		propertyList.put(PKEY_SEARCH_REPO_LINK, new String[] { "0", "", "" });
		propertyList.put(PKEY_FORMULA, new String[] { "1", "", "" });
		propertyList.put(PKEY_ROUNDING_TYPE, new String[] { "2", "NONE|Decimal|Whole Number"	, "NONE" });
		propertyList.put(PKEY_ROUNDING_VALUE, new String[] { "0", "", "" });
				
		return propertyList;
	}

	/**
	 * Calculate and update the value of the specified attribute
	 *
	 * @param attrName
	 *            The name of the attribute the value of which needs to be calculated and updated.
	 * @param attrValue
	 *            The value currently associated with the specified attribute (if applicable).
	 * @param itemData
	 *            The data that is mapped to the item's format attributes.
	 * @param propertyHash
	 *            The properties associated with this validation.
	 * @param errMsg
	 *            Appended with error message (if any)
	 * @return true if validation completed successfully.
	 *  
	 * @throws Exception
	 *             if an unexpected error occurs.
	 */
	@Override
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception
	{
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		
		// itemData must be a CustomRepositoryItem; the cast happens before any other check.
		CustomRepositoryItem cri = (CustomRepositoryItem)itemData;
		
		// If no attribute name, don't need any validation
		if (null==attrName || 0==attrName.length())
		{
			return true;
		}
		
		Velocity.init();
		
		String parentRepoName = null;
		
		String repoLinkName = propertyHash.get(PKEY_SEARCH_REPO_LINK);
		if (null==repoLinkName || repoLinkName.equals(""))
		{
			getLogger().severe("The property " + PKEY_SEARCH_REPO_LINK + " has no value specified. ");
            errMsg.append("The property " + PKEY_SEARCH_REPO_LINK + " has no value specified. ");
        	return false;
		}

		String formula =  propertyHash.get(PKEY_FORMULA);
		if (null==formula || formula.equals(""))
		{
			getLogger().severe("The property " + PKEY_FORMULA + " has no value specified. ");
            errMsg.append("The property " + PKEY_FORMULA + " has no value specified. ");
        	return false;
		}
		String roundType = propertyHash.get(PKEY_ROUNDING_TYPE);
		// Blank or "NONE" both mean no rounding.
		if (null==roundType || roundType.equals("") || roundType.equalsIgnoreCase("NONE"))
			roundType = null;
		
		String roundValue = propertyHash.get(PKEY_ROUNDING_VALUE); 
		if (null==roundValue || roundValue.equals(""))
			roundValue = null;

		HashMap<String, String> searchAttrNameToValMap = new  HashMap<String, String>();
		
		MasterDetailObject mdo = cri.getMasterDetailObject();
		if (null==mdo)
			mdo = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());

		BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession);
		if (null!=lr)
		{
			// The relationship is fetched again by id. The master repository name and join
			// conditions are read from this second copy.
			lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
			parentRepoName = lr.getBmasterRepository().getName();
			
			Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
			if (null!=jcList)
			{
				Iterator<BlinkJoinCondition> itr = jcList.iterator();
				while (itr.hasNext())
				{
					BlinkJoinCondition jc = itr.next();
					String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
					String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();									
					
					// Each join condition turns this item's child attribute value into a search
					// criterion on the matching parent attribute.
					String childAttrVal = itemData.getDataByFormatAttrName(childAttr);
					searchAttrNameToValMap.put(parentAttr, childAttrVal);							
				}
			}
		}

		HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();
		// Duplicate placeholders collapse to one key here, so each attribute is looked up once.
		ArrayList<String> elementList = getTemplatePropertyList(formula);
		if (null==elementList)
			elementList = new ArrayList<String>();
		Iterator<String> iterator = elementList.iterator();
		while (iterator.hasNext())
			resultAttrNameMap.put(iterator.next(), "");
		
		try
		{
			// No sort attribute is given because only a single row is accepted.
			String singleSortAttrName = "";
			ArrayList<String> projectionAttrNameList = new ArrayList<String>();
			// Placeholders prefixed "search.", "parent." or "p.", and unprefixed ones, are read
			// from the linked repository and so must be projected. "result.", "child.", "c." and
			// "i." are read from this item.
			for (Map.Entry<String, String> e : resultAttrNameMap.entrySet())
			{
				String propName = e.getKey();
				if (propName!=null && propName.startsWith("search."))
				{
					projectionAttrNameList.add(propName.substring("search.".length()));
				}
				else if (propName!=null && propName.startsWith("parent."))
				{
					projectionAttrNameList.add(propName.substring("parent.".length()));
				}
				else if (propName!=null && propName.startsWith("p."))
				{
					projectionAttrNameList.add(propName.substring("p.".length()));
				}
				else if ((propName!=null && propName.startsWith("result."))
						|| (propName!=null && propName.startsWith("child."))
						|| (propName!=null && propName.startsWith("c."))
						|| (propName!=null && propName.startsWith("i.")))
				{
					// Values with these prefixes are read from the item itself
				}
				else
				{
					projectionAttrNameList.add(propName);
				}
			}
					
			ArrayList<HashMap<String, String>> crItemList = EpimCustomHelper.getNameToValMapListFromRepo(parentRepoName, searchAttrNameToValMap, singleSortAttrName, projectionAttrNameList, itemData.getCurSession());
			String val = "";
			// Exactly one matching row is required. Zero rows or several rows fail the validation
			// with a message.
			if (null==crItemList || crItemList.size()<=0)
			{
				getLogger().severe("No data found from the repository " + parentRepoName);
				errMsg.append("No data found from the repository " + parentRepoName);
				return false;
			}
			else if (crItemList.size()>1)
			{
				getLogger().severe("More then one set of data found from the repository " + parentRepoName);
				errMsg.append("More then one set of data found from the repository " + parentRepoName);
				return false;
			}
			else
			{
				HashMap<String, String> crItemDataMap = crItemList.get(0);
				if (null==crItemDataMap || crItemDataMap.size()<=0)
				{
					getLogger().severe("No attribute values found from the repository " + parentRepoName);
					errMsg.append("No attribute values found from the repository " + parentRepoName);
					return false;
				}
				else
				{
					for (Map.Entry<String, String> e : resultAttrNameMap.entrySet())
					{
						String propName = e.getKey();
						if (propName!=null && propName.startsWith("search."))
						{
							val = crItemDataMap.get(propName.substring("search.".length()));
						}
						else if (propName!=null && propName.startsWith("parent."))
						{
							val = crItemDataMap.get(propName.substring("parent.".length()));
						}
						else if (propName!=null && propName.startsWith("p."))
						{
							val = crItemDataMap.get(propName.substring("p.".length()));
						}
						else if (propName!=null && propName.startsWith("result."))
						{
							val = itemData.getDataByFormatAttrName(propName.substring("result.".length()));
						}
						else if (propName!=null && propName.startsWith("child."))
						{
							val = itemData.getDataByFormatAttrName(propName.substring("child.".length()));
						}
						else if (propName!=null && propName.startsWith("c."))
						{
							val = itemData.getDataByFormatAttrName(propName.substring("c.".length()));
						}
						else if (propName!=null && propName.startsWith("i."))
						{
							val = itemData.getDataByFormatAttrName(propName.substring("i.".length()));
						}
						else
						{
							val = crItemDataMap.get(propName);
						}
						
						// A missing or blank value becomes "0", so every placeholder still gives
						// Velocity a number to substitute.
						if (null==val || val.trim().equals(""))
							val = "0";
						
						resultAttrNameMap.put(e.getKey(), val);
					}
				}
			}

			HashMap<String, String> attrToValMap = new HashMap<String, String>();
			VelocityContext context = new VelocityContext();
			String cleanFormula = new String(formula);
	        StringWriter outputValue = new StringWriter();
	        
			Iterator<Map.Entry<String, String>> iter = resultAttrNameMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> e = iter.next();
				String validElementName = getValidPropertyName(e.getKey());
				if (validElementName!=null && validElementName.startsWith("search."))
				{
					validElementName = "search_" + validElementName.substring("search.".length());
				}
				else if (validElementName!=null && validElementName.startsWith("parent."))
				{
					validElementName = "parent_" + validElementName.substring("parent.".length());
				}
				else if (validElementName!=null && validElementName.startsWith("p."))
				{
					validElementName = "p_" + validElementName.substring("p.".length());
				}
				else if (validElementName!=null && validElementName.startsWith("result."))
				{
					validElementName = "result_" + validElementName.substring("result.".length());
				}
				else if (validElementName!=null && validElementName.startsWith("child."))
				{
					validElementName = "child_" + validElementName.substring("child.".length());
				}
				else if (validElementName!=null && validElementName.startsWith("c."))
				{
					validElementName = "c_" + validElementName.substring("c.".length());
				}
				else if (validElementName!=null && validElementName.startsWith("i."))
				{
					validElementName = "i_" + validElementName.substring("i.".length());
				}
				
				// Every "${name}" in the formula is rewritten to "${" plus the converted name plus "}", with
				// the prefix dot turned into '_'. For example, "${p.Unit Cost}" becomes
				// "${p_Unit_Cost}", matching the key put into the context below.
				cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}");
				
				String elementValue = resultAttrNameMap.get(e.getKey());
				if (null==elementValue)
					val = "";

				getLogger().fine("\t " + e.getKey()+ "=" + validElementName);
				getLogger().fine("\t" + e.getKey()+ "=" + elementValue);
				context.put(validElementName, elementValue);
				
			}
			// Exposes java.lang.Math so formulas can call its static methods before the arithmetic
			// is parsed.
			context.put("Math", Math.class);
			
	        try{
	            // Velocity errors are printed and passed on to the caller.
	            Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
	              } catch (ParseErrorException pex) {
	            pex.printStackTrace();
	            throw pex;
	              } catch (MethodInvocationException mex) {
	            mex.printStackTrace();
	            throw mex;
	              }
	              catch (Exception ex){
	            ex.printStackTrace();
	            throw ex;
	              }
	        getLogger().fine("Formula Result:" + outputValue.toString());
	        
			if (null!=outputValue && null!=outputValue.toString())
			{
	        	val = outputValue.toString();
	        	
    			if (null!=val)
    			{
		            // The second part of the algorithm which evaluates the equation

		        	try
		        	{
			        	Vector<String> tokenList = new Vector<String>();
			        	String numbers;
			        	// Holds all number values until operation has been found
			        	numbers = "";
			        	// Digits and '.', with a leading '-' where a value is expected, accumulate
			        	// into one number token. Each other character except whitespace becomes its
			        	// own one-character token, so "12.5*(3+4)" becomes 12.5 * ( 3 + 4 ).
			        	for (int i = 0; i < val.length(); i++)
			        	{
			        		char c = val.charAt(i);
			        		if(isNumber(c)==true || isNegativeSign(c, numbers, tokenList))  //isNumber for Numbers and decimal point.
			        		{
			        		    numbers = new String(numbers + c);
				        	}
			        		else if (isNumber(c)==false )
			        		{
			        		    if(!numbers.equals("")){
			        		    	tokenList.add(numbers);
			        		    	numbers=new String("");
			                    }
			        		    if (!Character.isWhitespace(c))
			        		    	tokenList.add(String.valueOf(c));
			                }
			        	} 
	
			        	
			        	// If formula ends with a number, it still needs to be added to the token array.
			            // Add whatever is left in the numbers holding area, which is the number
			        	// before the end of the equation.
			        	
			            if(!numbers.equals(""))
			            {
			        	    tokenList.add(numbers);
			            }
	
			    	    
			        	// Shunting-Yard algorithm
	
			        	Vector<String> formulaRPN = new Vector<String>(); 
			        	Stack<String> stack = new Stack<String>();
	
			        	for(int i=0;i < tokenList.size();i++)
			        	{
			        		char character = tokenList.get(i).charAt(tokenList.get(i).length()-1);
			        		
			        		if(isNumber(character)==true)
			        		{
			                    formulaRPN.add((tokenList.get(i)));
			        	    }
			        		else
			        		{	 
				        		// Parentheses skip the precedence popping. '(' has precedence 0,
				        		// so later operators never pop past it.
				        		if(character=='(' || character ==')'){
				        		
			        		    }else{
			        		
			        		    // Operators of equal or higher precedence are popped first, so
			        		    // equal precedence groups left to right: 8-3-2 gives 8 3 - 2 -,
			        		    // which is 3, and 2^3^2 gives (2^3)^2, which is 64.
			        		    while(stack.size() != 0 && 
			        		      (getPrecedence(stack.peek().toString().charAt(0)) >= getPrecedence(character)) )
		                        formulaRPN.add(stack.pop());
	
		        		    stack.push(String.valueOf(character));
				        		}
			        		
		        		    if(character=='('){
		        			    stack.push("(");
		        		    }
				        		
	                        if(character==')')
                            {
                                if(!stack.empty())
                                {
                                // Operators are moved to the output until the matching '(' is
                                // found. If there is none, the loop stops when the stack is empty.
                                while(stack.peek().toString().charAt(0)!='(')
                                {
                                    formulaRPN.add(stack.pop());
                                    if(stack.empty()) break;
			}
                                if(!stack.empty())
                                {
                                	if(stack.peek().toString().charAt(0)=='(')
                                    stack.pop();	    
                        }
                    }
                    }
			        	}
			        	}
			    		
	
			        	while(!stack.empty())
			        	{
				        	formulaRPN.add(stack.pop());      
			        	}
			                                          
						getLogger().fine("ReversePolish Formula:\r\n\t");
						
			        	Iterator<String> iter2 = formulaRPN.iterator();
			        	while (iter2.hasNext())
			        	{
			        		String element = iter2.next();
							getLogger().fine(element + " ");
			        	}
			        	getLogger().fine("");  		
			            // Perform the calculation
	
			            double calculatedValue = compute(formulaRPN);
			            // With no rounding, Double.toString is used, so a whole result still reads
			            // like "12.0".
			            if (null==roundType || roundType.equalsIgnoreCase("NONE"))
			            {
			            	val = Double.toString(calculatedValue);
			            }
			            else
			            {
			            	// A missing Rounding Value counts as 0: no decimals, or a plain round
			            	// to the nearest whole number.
			            	if (null==roundValue)
			            		roundValue = "0";
				            if (roundType.equalsIgnoreCase("Decimal")) // Decimal rounding
				            {	
				            	// A non-numeric Rounding Value throws here and fails the validation
				            	// through the catch below. With r=0 the pattern is "#", r=1
				            	// gives "#.0" and r=2 gives "#.00".
				            	int r = Integer.parseInt(roundValue);
				            	String f = "#";
				            	if (r>0)
				            		f = f + ".0";
				            	
				            	for (int i=1; i<r; i++)
				            	{
				            		f = f + "0";
				            	}
								DecimalFormat df = new DecimalFormat(f);
				            	
				            	// DecimalFormat rounds half-even by default, so 2.5 with "#" gives
				            	// "2" and 3.5 gives "4".
				            	val = df.format(calculatedValue);
				            }
				            else // Whole number rounding
				            {
				                long lv = Math.round(calculatedValue);
				                if (roundValue.equals("0"))
					            {
					            	val = Long.toString(lv);
					            }
				                else
				                {
					            	int r = Integer.parseInt(roundValue);
				            		int len = roundValue.length();
				                	// Any value below this placeholder gets dropped off.
				                	long f = new Double(Math.pow(10, len)).longValue(); 
				                	
				                	// Whole-number rounding moves the value up to the next number
				                	// whose last digits equal the Rounding Value. f is 10 to the
				                	// power of its digit count. For example, with "5": 123 gives
				                	// 120+5=125, and 127 gives 120+10+5=135. With "99": 1234 gives
				                	// 1299. Last digits equal to r are kept as they are.
				                	long lv1 = new Double(lv/f).longValue() * f;
				                	long lv2 = lv % f;
				                	
				                	if (lv2 > r)
				            			lv = lv1 + f + r;
					            	else
					            		lv = lv1 + r;
					            	val = Long.toString(lv);
				                }
				            }
			            }
		        	}
		        	catch (Exception e)
		        	{
		        		// The formula could not be calculated; the validation fails and the value is
		        		// left as it is.
		        		errMsg.append("The formula result " + val + " could not be computed. ");
		        		return false;
		        	}
                }
			}
			else
			{
				val = "";			
			}
			
			// The attribute is always written back with the computed value.
			attrToValMap.put(attrName, val);
			itemData.updateItemDataByFormatAttrHash(attrToValMap);
			
			return true;
		}
		catch (Exception e)
		{
			// Any failure outside the arithmetic fails the validation, with the exception message
			// appended to errMsg.
			getLogger().severe(e);
			errMsg.append(e.getMessage());
		}
		
		return false;
	}

	/**
	 * 
	 * Retrieve the list of properties used in the template in the order they are specified.
	 * 
	 * @param	input	The template string.
	 * 
	 * @return	The list of properties.
	 */
	private static ArrayList<String> getTemplatePropertyList(String input) 
	{
		// Returns null rather than an empty list when there is no input or no placeholder.
		if (null==input || 0==input.length())
			return null;
		
		int startInd = input.indexOf("${");
		if (startInd<0)
			return null;
		int endInd = input.indexOf("}", startInd);
		if (endInd<0)
			return null;
		
		// Each call takes the first "${...}" and recurses on the rest. For "${p.Cost}*${i.Qty}"
		// this gives ["p.Cost", "i.Qty"]. A trailing "${" with no closing brace is dropped, and
		// earlier names are kept.
		String propName = input.substring(startInd + "${".length(), endInd);
		
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(propName);
		
		ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (null!=list)
			propertyList.addAll(list);
		
		return propertyList;
	}
	
	/**
	 * 
	 * Convert the property name if it contains invalid character for naming the variables in velocity template.
	 * 
	 * @param	name	The potentially invalid name.
	 * 
	 * @return	A valid name.
	 */
	private static String getValidPropertyName(String name)
	{
		if (null==name || 0==name.length())
			return name;
		
		StringBuffer newName = new StringBuffer();
		
		int chkLength = name.length();
		// Only the part up to and including the second '.' is checked for invalid characters
		int sepInd = name.indexOf(".");
		if (sepInd>0)
		{
			int sepInd2 = name.indexOf(".", sepInd+1);
			if (sepInd2>0)
				chkLength = sepInd2 + 1;
		}
			
		for (int i=0; i<name.length(); i++)
		{
			char c = name.charAt(i);
			// Only characters up to and including the second '.' are checked. "p.Unit Cost"
			// becomes "p.Unit_Cost", while in "p.a.b c" the tail "b c" is kept unchanged.
			if (i >= chkLength || Character.isDigit(c) || Character.isLetter(c) || c=='-' || c=='_' ||  c=='.')
			{
				newName.append(c);
			}
			else
			{
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);				
			}
		}
		
		return newName.toString();
	}
	
	/**
	 * Check whether the specified character is a number or not.
	 * 
	 * @param	c	The character to be checked.
	 * 
	 * @return	true if the specified character is a number.
	 */
	private static boolean isNumber(char c) 
    {
		if (('0' <= c && c <= '9') || (c == '.'))
			return true;
		else
			return false;
    }
	
	/**
	 * Check whether a '-' starts a negative number rather than acting as an operator. The other formula
	 * callouts of this package tokenize the same way and call it too.
	 */
	static boolean isNegativeSign(char c, String numbers, Vector<String> tokenList)
	{
		if (c != '-' || !numbers.equals(""))
			return false;
		if (tokenList.isEmpty())
			return true;
		String last = tokenList.lastElement();
		return !isNumber(last.charAt(last.length() - 1)) && !last.equals(")");
	}
	
	/**
	 * Get the precedence of the specified character.
	 * 
	 * @param	c	The character whose precedence is to be checked.
	 * 
	 * @return	The precedence (>=0)
	 */
	private static int getPrecedence(char c)
	{
		// Any character other than '=', '+', '-', '*', '/' and '^' has precedence 0, the lowest.
		int pri = 0;
		if (c=='=')
			pri = 1;
		else if (c=='+' || c=='-')
			pri = 2;
		else if (c=='*' || c=='/')
			pri = 3;
		else if (c=='^')
			pri = 4;
		return pri;
	}
	
	/**
	 * Compute the result of the Reverse Polish formula
	 * 
	 * @param	formulaRPN	The list of formula element in the Reverse Polish order.
	 * 
	 * @return	The computed value
	 * 
	 * @throws Exception
	 */
    private double compute(Vector<String> formulaRPN) throws Exception
    {
    	Stack<String> stack = new Stack<String>();
    	for (int i = 0; i < formulaRPN.size(); i++)
        {
    		String element = formulaRPN.get(i);
            if(isNumber(element.charAt(element.length()-1)) == true)
                stack.push(element);
            else
            {
                // The right operand is on top of the stack, so it is popped first and passed
                // second. For example, RPN "10 4 -" computes 10 - 4 = 6. An operator with fewer
                // than two numbers below it throws, and the caller catches that and fails the
                // validation.
                String operand1 = stack.pop();
                String operand2 = stack.pop();
                double tempResult = calculationOperation(operand2, operand1, element);
                stack.push(Double.toString(tempResult));
            }
        }

        // The single value left on the stack is the result.
        return Double.parseDouble(stack.pop());
    }

    /**
     * Compute the result of the specified mathematical operation.
     * 
     * @param	input1			The first operand 
     * @param	input2			The second operand 
     * @param	function		The mathematical function
     * 
     * @return	The computed value
     * 
     */
    private double calculationOperation(String input1, String input2, String function) 
    {
        double operand1 = 0.0D;
        double operand2 = 0.0D;
        double result = 0.0D;
        // The left operand comes first. "e" and "pi" are accepted as constants, and any other text
        // must parse as a double. An unrecognised function leaves the result at 0.0.
        if(input1.equals("e"))
            operand1 = 2.7182818284590451D;
        else if(input1.equals("pi"))
            operand1 = 3.1415926535897931D;
        else
            operand1 = Double.parseDouble(input1);

        if(input2.equals("e"))
            operand2 = 2.7182818284590451D;
        else if(input2.equals("pi"))
            operand2 = 3.1415926535897931D;
        else
            operand2 = Double.parseDouble(input2);

        getLogger().fine("\tCalculationOperation: " + operand1 + function + operand2);
        if(function.equals("+"))
            result = operand1 + operand2;
        else if(function.equals("-"))
            result = operand1 - operand2;
        else if(function.equals("*"))
            result = operand1 * operand2;
        else if(function.equals("/"))
            result = operand1 / operand2;
        else if(function.equals("^"))
            result = Math.pow(operand1, operand2);
        getLogger().fine(" = " + result);

        return result;
    }

}
