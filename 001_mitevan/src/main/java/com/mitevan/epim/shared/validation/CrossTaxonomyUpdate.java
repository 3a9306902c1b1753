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

/**
 * Pre-save action that computes an attribute value from a formula.
 * 
 * If a 'search repository link' is specified, the linked repository is searched
 * for the item whose join condition attributes have the same values as the
 * current item. If exactly one such item is found, its attribute values can be
 * used in the formula as ${alias.attribute}. ${this} in the formula refers to
 * the attribute being set.
 * 
 * When numeric calculation is applied, the evaluated formula is computed with
 * basic arithmetic (+, -, *, /, ^, parentheses) and can be rounded to a number
 * of decimal places or to whole numbers.
 */
public class CrossTaxonomyUpdate extends BaseCustomPreSaveValidationAction {
	/**
	 * Properties are read from propertyHash by these exact strings, so their spelling and casing
	 * must stay as they are.
	 */
	private static String PKEY_SEARCH_REPO_LINK = "Search Repository Link";
	private static String PKEY_SEARCH_REPO_LINK_ALIAS = "Search Repository Link ALias";
	private static String FORMULA                                   = "Formula";
	private static String APPLY_NUMERIC_CALCULATION                 = "Apply Numeric Calculation";
	private static String PKEY_ROUNDING_TYPE                        = "Rounding Type";
	private static String PKEY_ROUNDING_VALUE                       = "Rounding Value";

	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

	public CrossTaxonomyUpdate() {
		super();
	}
	/**
	 * List of properties that must be defined on the Validation Action.
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
        ArrayList<String> propertyList = new ArrayList<String>();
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
                // Each array holds a type code, then the '|'-separated options where there are
                // any, then a listed default. validate itself treats a blank Apply Numeric
                // Calculation as TRUE.
                propertyList.put(PKEY_SEARCH_REPO_LINK, new String[]{"0", "", ""});
                propertyList.put(PKEY_SEARCH_REPO_LINK_ALIAS, new String[]{"0", "", ""});
                
                propertyList.put(FORMULA, new String[]{"1", "", ""});
                propertyList.put(APPLY_NUMERIC_CALCULATION, new String[]{"2", "TRUE|FALSE", "FALSE"});
                propertyList.put(PKEY_ROUNDING_TYPE, new String[]{"2", "NONE|Decimal|Whole Number", "NONE"});
                propertyList.put(PKEY_ROUNDING_VALUE, new String[]{"0", "", ""});

                return propertyList;
        } 

        @Override
        public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, 
	            ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg,
	            Session session, java.sql.Connection conn) throws Exception {
	    getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);	    

	    HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();	    
        CustomRepositoryItem cri = (CustomRepositoryItem)itemData;
        RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
        BuserPreference userPref = null;        

        List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();
        // A missing attribute name or property set returns an empty map, so no attribute value is
        // set.
        if (attrName == null || attrName.length() == 0) {
            return returnMap;
        }
        if (propertyHash == null || propertyHash.size() == 0) {
            return returnMap;
        }
        // The diff list is only logged; the formula runs whether or not this attribute changed.
        if (diffList != null) {
            for(Iterator<RepositoryItemDiff> diffIter = diffList.iterator(); diffIter.hasNext();) {
                RepositoryItemDiff rid = diffIter.next();
                getLogger().fine("  diffList entry = Name: " + rid.getName() + ", newAttrValue: " +
                                 rid.getNewValue() + ", oldAttrValue: " + rid.getOldValue());
            }
        }
        // ------- Read properties from the validation property values
        String repoLinkName = propertyHash.get(PKEY_SEARCH_REPO_LINK);
        // A blank link name skips the linked-item search, leaving only the current item's
        // attributes for the formula.
        if (repoLinkName == null || repoLinkName.equals("")) {
            repoLinkName = null;
        }
        String repoLinkAliasName = propertyHash.get(PKEY_SEARCH_REPO_LINK_ALIAS);
        // With a blank alias, linked values are keyed as ".Name", so a formula would have to
        // reference them as ${.Name}.
        if (repoLinkAliasName == null || repoLinkAliasName.equals("")) {
            repoLinkAliasName = "";
        }
        String formula = propertyHash.get(FORMULA);
        // Without a formula nothing is computed: the message is appended to errMsg and no value is
        // set.
        if ((formula == null) || formula.equals("")) {            
            getLogger().severe("The property " + FORMULA + " has no value specified. ");            
            errMsg.append("The property " + FORMULA + " has no value specified. ");
            return returnMap;
        }
        // ${this} becomes a reference to the attribute being set: for attrName Weight, "${this}*2"
        // turns into "${Weight}*2".
        String attrReference = "${" + attrName + "}";
        if (formula != null)
        {
            formula = StringUtils.replace(formula, "${this}", attrReference);
        }
                
        String applyNumericCalcStr = propertyHash.get(APPLY_NUMERIC_CALCULATION);
        boolean applyNumericCalc = false;
        
        // A blank setting counts as TRUE here. Any value other than TRUE, ignoring case, turns
        // arithmetic off, and the template output is used as is.
        if (applyNumericCalcStr == null || applyNumericCalcStr.equals("")) {
            applyNumericCalcStr = "TRUE";
        }
        if (applyNumericCalcStr.equalsIgnoreCase("TRUE")) {
            applyNumericCalc = true;
        }

        String roundType  = propertyHash.get(PKEY_ROUNDING_TYPE);
        // null means no rounding; a blank Rounding Value is later treated as 0.
        if (roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE")) 
        {
            roundType = null;
        }
        String roundValue = propertyHash.get(PKEY_ROUNDING_VALUE);
        if (roundValue == null || roundValue.equals(""))
        {
            roundValue = null;
        }
        
        MasterRepositoryObject mro = cri.getMasterDetailObject();
        // The repository definition is loaded only when the item does not already carry it.
        if (mro == null)
        {
            mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
        }
        HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
        // System id of the target attribute; the computed value is returned under this key.
        String curAttrFname = attrNameToSysIdMap.get(attrName);
        HashMap<String, String> searchAttrNameToValMap = new HashMap<String, String>();
        MasterRepositoryObject parentMro = null;        
        HashMap<String, String> parentAttrNameToSysIdMap = null;
        
        HashMap<String, String> parentvalMap = new HashMap<String, String>();
        
        // ---------------------------------- For the specified link, find it.
        if (repoLinkName != null) {
            BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession);
            // An unknown link name leaves parentvalMap empty, as if no link were configured.
            if (lr == null) { // Couldn't find it!
                
            } else 
            {
                // -- Get link details and Derive repositoryMasterId
                lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);
                parentMro = RepositoryFacade.getInstance().getMasterDetail(lr.getBmasterRepository().getMasterRepositoryId(),
                                                                           itemData.getCurSession());
                parentAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lr.getBmasterRepository().getMasterRepositoryId());
                
                // here build a searchAttributeName to value map for building a search condition.
                Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();        
                if (jcList != null) {
                    // Each join condition pairs a linked-repository attribute with this item's
                    // attribute, and the linked item is searched for this item's value. Two
                    // conditions on the same linked attribute keep only the last value.
                    for(BlinkJoinCondition jc : jcList) {
                        String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
                        String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();
                        String childAttrVal = itemData.getDataByFormatAttrName(childAttr);
                        searchAttrNameToValMap.put(parentAttr, childAttrVal);
                    }
                }
                
                // Here we will build a search condition based on the join condition values
                BtextSearchConfig textSearchConfig = setupTextSearchConfig(searchAttrNameToValMap,
                                                               parentAttrNameToSysIdMap,
                                                               parentMro,
                                                               cri);
                // -- Now lets find the right repository item in the parent repository...                                               
                CustomRepositoryItemList crItemList = rdf.getItemList(parentMro, userPref, 
                    null, textSearchConfig, false, null, null, true, 1, 10,
                    itemData.getCurSession());
                getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");

                // Linked values are used only when exactly one item matches, reported either as
                // one row or as -1 rows with a single item returned. No match or several matches
                // leave parentvalMap empty.
                if (crItemList.getTotalRows().intValue() == 1 || 
                    crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 1) {
                    Iterator<?> crIter = crItemList.getItems().iterator();
                    CustomRepositoryItem prodCri = (CustomRepositoryItem)crIter.next();
                    // Save the values for possible use in a formula or otherwise
                    parentvalMap = getItemDataAttrValMap(prodCri, repoLinkAliasName, parentAttrNameToSysIdMap);
                } // end of if()
            } // end if else
        }
        String currentCalculationAttrValue ="";

        try{
        //Apply formula
            currentCalculationAttrValue = applyFormula(formula, roundType, roundValue, cri, attrNameToSysIdMap, parentvalMap, applyNumericCalc);
            
            returnMap.put(curAttrFname, getAttributeCustomFormatAttrValue(curAttrFname, currentCalculationAttrValue));
        }
        catch (Exception e) {
            // a failed formula leaves the attribute unchanged
        }
    return returnMap;
    }    // end of validate method

	/**
	 * getItemDataAttrVal: Returns the value of the named attribute on the item,
	 * or a blank string if the attribute is unknown or has no value entry.
	 * 
	 * @param itemData
	 * @param attrName
	 * @param attrNameToSysIdMap
	 *            Maps attribute names to system ids
	 * @return
	 * @throws Exception
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName,
	        HashMap<String, String> attrNameToSysIdMap) throws Exception {
	    // Unknown attributes and attributes without a value entry yield "", but an entry whose
	    // value is null is returned as null.
	    String retVal = "";
	    String attrFName = attrNameToSysIdMap.get(attrName);
	    if (attrFName != null) {
	        CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
	        if (cfav != null) {
                retVal = cfav.getValue();
	        } 
	    }
	    return retVal;
	} // end of static method getItemDataAttrVal

	/**
	 * getItemDataAttrValMap: Returns the item data attr values in a map with the key set to the passed alias value with a "." appended, followed by the
	 * value of attr name.
	 * 
	 * @param itemData
	 * @param alias
	 * @param attrNameToSysIdMap
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, String> getItemDataAttrValMap(CustomRepositoryItem itemData, String alias,
	        HashMap<String, String> attrNameToSysIdMap) throws Exception {
	    HashMap<String, String> retVal = new HashMap<String, String>();
	    if ((itemData != null) && (itemData.getItemMap() != null)) {

	        // Only attributes with a value entry on the linked item are included. For alias Prod
	        // and attribute Weight, the key is "Prod.Weight".
	        for (Map.Entry<String, String> e : attrNameToSysIdMap.entrySet()) {
	            String curVal = "";
	            CustomFormatAttrValue cfav = itemData.getItemMap().get(e.getValue());

	            if (cfav != null) {
	                curVal = cfav.getValue();
	                if (curVal == null) {
	                    curVal = ""; // Treat null values as blank
	                }
	                retVal.put(alias + "." + e.getKey(), curVal);
	            }
	        }

	    }
	    return retVal;
	} // end of static method getItemDataAttrValMap

        /**
         * setupTextSearchConfig
         * 
         * This method returns a BtextSearchConfig object built using the supplied text search values using 
         * a standard '=' operator, ANDed together.
         * 
         * Each attribute name is translated to its system id with the passed map. Returns null if there
         * are no search values.
         * 
         * @param searchAttrNameToValMap Maps attribute name values to values
         * @param attrNameToSysIdMap Maps attribute names to system Ids
         * @param mro the repository to search
         * @param itemData Used to obtain the current session for the conversion to a BtextSearchConfig object.
         * @return BTextSearchConfig obj
         * @throws Exception
         */
        private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap,
                                                               HashMap<String, String> attrNameToSysIdMap,
                                                               MasterRepositoryObject mro,
                                                               CustomRepositoryItem itemData)  throws Exception
        {
            BtextSearchConfig tsc = null;
            
            if (searchAttrNameToValMap != null && searchAttrNameToValMap.size() > 0) {
                SearchCondition[] scArray = new SearchCondition[searchAttrNameToValMap.size()];                
                Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
                int i = 0;
                while (iter.hasNext()) {
                    String attrName = iter.next();
                    String attrFName = attrNameToSysIdMap.get(attrName);
                    String attrValue = searchAttrNameToValMap.get(attrName);
                    SearchCondition sc = new SearchCondition();
                    sc.setAttributeName(attrFName);
                    sc.setOperator("="); //  '=' operator always used
                    sc.setValue(attrValue);
                    sc.setDataType("VARCHAR"); // always varchar for comparisons
                    // Matching is case-sensitive, so join values must equal the linked item's text
                    // exactly.
                    sc.setCaseInsensitiveSearch(new Boolean(false));
                    scArray[i++] = sc;
                    }
                boolean isANDIndicator = true; // always and item data
                HashMap<Long, BmasterRepository> linkedRepoHash = null;
                tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray,
                                                                           isANDIndicator, mro, linkedRepoHash,
                                                                           itemData.getCurSession());
            }
            return tsc;
        } // end of setupTextSearchConfig method

	private String applyFormula(String formula, String roundType,
                String roundValue, CustomRepositoryItem cri, HashMap<String, String> attrNameToSysIdMap, 
                HashMap<String, String> parentAtrMap, boolean applyNumericCalc)
	        throws Exception {

	    // Initializes the Velocity singleton engine used by evaluate below.
	    Velocity.init();

        HashMap<String, String> resultAttrNameMap = new HashMap<String, String>();
	    VelocityContext context = null;

	    // =============================================================
	    // We need to pull the names of the elements from the formula.
	    // =============================================================
	    //
	    ArrayList<String> elementList = null;
	    elementList = getTemplatePropertyList(formula);
	    if (elementList == null) {
	        elementList = new ArrayList<String>();
	    }

	    Iterator<String> iterator = elementList.iterator();
	    while (iterator.hasNext()) {
	        String element = iterator.next();
                // The map drops repeated references, so each attribute is looked up once.
                resultAttrNameMap.put(element, "");
            }

            // -------------------------- get the values in the attributes specified
            String val = "";
            for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
                // ---------------------- value from the linked item if present, otherwise from the current item
                String propName = e.getKey();
                
                try {
                    // Linked values take priority; any other name is read from the current item
                    // through its system id.
                    if (parentAtrMap.containsKey(propName)) {
                        val = parentAtrMap.get(propName);
                    } else {
                        val = getItemDataAttrVal(cri, propName, attrNameToSysIdMap);
                    }            
                } catch (Exception e1) {
                }
                if (val == null) {
                    val = "";
                }
                // trim the value
                if (val.trim().equals("")) {
                    val = "";
                }
                resultAttrNameMap.put(e.getKey(), val);
            }

	    context = new VelocityContext();
	    String cleanFormula = new String(formula);
	    StringWriter outputValue = new StringWriter();

            for (Map.Entry<String, String> e : resultAttrNameMap.entrySet())
            {
                String validElementName = getValidPropertyName(e.getKey());
                // References are rewritten to ${name} form using the sanitized name. For
                // example, ${Prod.Net Weight} becomes ${Prod_Net_Weight}, and the value is stored
                // under that same name.
                cleanFormula = cleanFormula.replace("${" + e.getKey() + "}", "${" + validElementName + "}");
                // Check the current element to see if it blank.
                // If it is blank, set the value to the blank string.
                //
                String elementValue = resultAttrNameMap.get(e.getKey());
                if (elementValue == null) {
                    elementValue = "";
                }
                getLogger().fine("\t " + e.getKey() + "=" + validElementName);
                getLogger().fine("\t" + e.getKey() + "=" + elementValue);
                // Names that sanitize to the same text, such as "A B" and "A.B", share one context
                // entry, and the last value put wins.
                context.put(validElementName, elementValue);
            }

            // Exposes java.lang.Math so formulas can call its static methods, such as
            // $Math.max(...).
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

	    if (outputValue != null && outputValue.toString() != null) {
	        val = outputValue.toString();
	        // Without numeric calculation, the rendered template text is returned unchanged.
	        if (applyNumericCalc && val != null) {
	            try {
	                //Reverse Polish notation
	                Vector<String> tokenList = new Vector<String>();
	                String numbers = "";
	                // Digits and '.' are grouped into one number token, whitespace is skipped, and
	                // every other character becomes its own token: "12.5*(3+1)" gives 12.5, *, (, 3,
	                // +, 1, ).
	                for (int i = 0; i < val.length(); i++) {
	                    char c = val.charAt(i);

	                    if (isNumber(c)) {
	                        numbers = new String(numbers + c);
	                    } else {
	                        if (!numbers.equals("")) {
	                            tokenList.add(numbers);
	                            numbers = new String("");
	                        }
	                        if (!Character.isWhitespace(c)) {
	                            tokenList.add(String.valueOf(c));
	                        }
	                    }
	                }
	                if (!numbers.equals("")) {
	                    tokenList.add(numbers);
	                }

	                Vector<String> formulaRPN = new Vector<String>();
	                Stack<String> stack = new Stack<String>();
	                // Shunting-yard conversion to postfix: "3+4*2" becomes 3 4 2 * +.
	                for (int i = 0; i < tokenList.size(); i++) {
	                    char c = tokenList.get(i).charAt(0);
	                    // A '-' at the start or after an operator or '(' is a sign, and joins the
	                    // number that follows it.
	                    if (c == '-' && i + 1 < tokenList.size() && isNumber(tokenList.get(i + 1).charAt(0))
	                            && (i == 0 || (!isNumber(tokenList.get(i - 1).charAt(0))
	                                    && !tokenList.get(i - 1).equals(")")))) {
	                        formulaRPN.add("-" + tokenList.get(++i));
	                        continue;
	                    }
	                    if (isNumber(c)) {
	                        formulaRPN.add(tokenList.get(i));
	                    } else if ((c == '(') || (c == ')')) {

	                    } else {
	                        // Equal precedence pops first, so every operator, '^' included, groups
	                        // left to right: 2^3^2 is (2^3)^2 = 64. '(' has precedence 0, so
	                        // popping stops at it.
	                        while ((stack.size() != 0)
	                                && (getPrecedence(stack.peek().charAt(0)) >= getPrecedence(c))) {
	                            formulaRPN.add(stack.pop());
	                        }
	                        stack.push(String.valueOf(c));
	                    }
	                    if (c == '(') {
	                        stack.push("(");
	                    }

	                    // A ')' pops operators back to the matching '(' and discards it.
	                    if ((c == ')') && (!stack.empty())) {
	                        while (stack.peek().charAt(0) != '(') {
	                            formulaRPN.add(stack.pop());
	                            if (stack.empty()) {
	                                break;
	                            }
	                        }
	                        if (!stack.empty() && stack.peek().charAt(0) == '(') {
	                            stack.pop();
	                        }
	                    }

	                }

	                // Operators still on the stack are appended in pop order.
	                while (!stack.empty()) {
	                    formulaRPN.add(stack.pop());
	                }

	                getLogger().fine("ReversePolish Formula:\r\n\t");

	                for (Iterator<String> iter = formulaRPN.iterator(); iter.hasNext();) {
	                    String element = iter.next();
	                    getLogger().fine(element + " ");
	                }
	                getLogger().fine("");

	                //compute result
	                double calculatedValue = compute(formulaRPN);
	                if ((roundType != null) && !roundType.equalsIgnoreCase("NONE")) {
	                    // A blank Rounding Value means 0, which gives whole numbers for both
	                    // rounding types.
	                    if (roundValue == null) {
	                        roundValue = "0"; // No round value means it has been blank so set to 0 for whole numbers
	                    }
	                    if (roundType.equalsIgnoreCase("Decimal")) {
	                        DecimalFormat df;
	                        // A Rounding Value of r gives the pattern "#." plus r zeros. With r=2,
	                        // 3.14159 formats as "3.14" and 0.5 as ".50", because '#' drops a zero
	                        // integer part. An r of 0 or less gives "#". DecimalFormat rounds
	                        // half-even, so 2.5 with "#" becomes "2".
	                        int r = Integer.parseInt(roundValue);
	                        String f = "#";
	                        if (r > 0) {
	                            f = f + ".0";
	                        }
	                        for (int i = 1; i < r; i++) {
	                            f = f + "0";
	                        }
	                        df = new DecimalFormat(f);
	                        val = df.format(calculatedValue);
	                    } else { // round off to rounding value given (whole numbers )
	                        // Math.round rounds half up, so 2.5 becomes 3 on this path.
	                        long lv = Math.round(calculatedValue); // Round to whole number...
	                        if (roundValue.equals("0")) {
	                            val = Long.toString(lv);
	                        } else {
	                            // The result is the smallest value, from the rounded number up,
	                            // whose last len digits equal the Rounding Value, for non-negative
	                            // numbers: with "5", 123 becomes 125 and 127 becomes 135; with
	                            // "05", 123 becomes 205.
	                            int r = Integer.parseInt(roundValue);
	                            int len = roundValue.length();
	                            long f = new Double((Math.pow(10, len))).longValue();
	                            long lv1 = (new Double(lv / f).longValue()) * f;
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
	                    // Unrounded results use Double.toString, so 6 is returned as "6.0".
	                    val = Double.toString(calculatedValue);
	                }
	            } catch (Exception e) {
	                // Too few operands for an operator, a number such as "1.2.3" and a non-integer
	                // Rounding Value all end up here with a blank result.
	                val = "";// formula result could not be computed

	            }
	        }
        } else {
            val = "";
	    }    
	    return val;
	}

	/**
	 * Returns the names inside ${...} in order of appearance, duplicates included, or null when
	 * there are none. An unclosed ${ ends the scan.
	 */
	private static ArrayList<String> getTemplatePropertyList(String input) {
        if (input == null || input.length() == 0) {
            return null;
        }

	    // 1. Find the start of a template property reference in the string.
	    //
	    int startInd = input.indexOf("${");
	    if (startInd < 0) {
	        return null;
	    }

	    // 2. Find the end of the template property reference in the string.
	    //
	    int endInd = input.indexOf("}", startInd);
	    if (endInd < 0) {
	        // Found the starting point but not the matching
	        // end brace.
	        //
	        return null;
	    }

	    // 3. Get the name of the property reference.
	    //
	    String propName = input.substring(startInd + "${".length(), endInd);

	    // 4. Search the rest of the string for other property references.
	    // We will call this method recursively, find the complete list
	    // then combine the list.
	    ArrayList<String> propertyList = new ArrayList<String>();
	    propertyList.add(propName);

	    // The remaining input starts at the closing brace, so the next search begins after this
	    // reference.
	    ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
	    if (list != null) {
	        propertyList.addAll(list);
	    }

	    return propertyList;
	}

	/**
	 * '.' counts as part of a number, so decimals stay one token.
	 */
	private static boolean isNumber(char c) {
	    if (('0' <= c && c <= '9') || c == '.') {
	        return true;
	    } else {
	        return false;
	    }
	}

	/**
	 * Any other character, '(' included, has precedence 0.
	 */
	private static int getPrecedence(char c) {
	    int pri = 0;
	    if (c == '=') {
	        pri = 1;
	    } else if (c == '+' || c == '-') {
	        pri = 2;
	    } else if (c == '*' || c == '/') {
	        pri = 3;
	    } else if (c == '^') {
	        pri = 4;
	    }
	    return pri;
	}

	/**
	 * Evaluates a formula in reverse polish notation.
	 * 
	 * @param formulaRPN
	 * @return the computed value
	 */
	private double compute(Vector<String> formulaRPN) throws Exception {
	    Stack<String> stack = new Stack<String>();

	    for (int i = 0; i < formulaRPN.size(); i++) {
	        String element = formulaRPN.get(i);
	        if (isNumber(element.charAt(0)) || element.length() > 1) {
	            stack.push(element);
	        } else {
	            // The right operand is on top of the stack, so "8 2 /" computes 8 / 2 = 4.
	            String operand1 = stack.pop();
	            String operand2 = stack.pop();
	            double tempResult = calculationOperation(operand2, operand1, element);
	            stack.push(Double.toString(tempResult));
	        }
	    }
	    return Double.parseDouble(stack.pop());
	}

	private double calculationOperation(String input1, String input2, String function) {
	    double operand1 = 0.0;
	    double operand2 = 0.0;
	    double result = 0.0;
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

	    // Division by zero yields Infinity or NaN rather than an exception, and an unrecognized
	    // operator gives 0.0.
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

	// =============================================================
	//
	// To conform to the Velocity variable naming convention, a property
	// name must contain nothing but letters, digits, or the characters:
	// dash (-), and underscore (_). This method replaces invalid characters
	// with the underscore character, up to and including a second '.';
	// characters after that are kept as they are.
	//
	private static String getValidPropertyName(String name) {
	    if (name == null || name.length() == 0) {
	        return name;
	    }

	    StringBuffer newName = new StringBuffer();
	    int chkLength = name.length();
	    // A leading '.' is not taken as a separator, so ".Weight" from a blank alias becomes
	    // "_Weight", while "Prod.Net Weight" becomes "Prod_Net_Weight".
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
