package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

/**
 * Applies rules and their conditions to an item's format attribute values. Each rule reports how
 * many errors it found and its severity. Errors are recorded through setError together with
 * missingMap.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {
    // Environment manager
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    
    // Logger
    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
    
    /**
     * Session used to look up locale-specific error messages through env.
     */
    protected Bsession bsession;
    
    // Date formatter
    protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
 
    /**
     * Error count and severity for one rule applied to one format attribute. Both are 0 when
     * nothing failed.
     */
    private class ValidationResult {        
    	// Errors found (zero if none)
        private int errorCounter = 0;
        
        // Severity of rule which triggered error
        private int errorSeverity = 0;
        
        public ValidationResult() {
            this.errorCounter = 0;
            this.errorSeverity = 0;
        }
        
        public ValidationResult(int errorCounter, int errorSeverity) {
            this.errorCounter = errorCounter;
            this.errorSeverity = errorSeverity;
        }
        
        public int getErrorCounter() {
            return this.errorCounter;
        }
        
        public void setErrorCounter(int value) {
            this.errorCounter = value;
        }
        
        public int getErrorSeverity() {
            return this.errorSeverity;
        }
        
        public void setErrorSeverity(int value) {
            this.errorSeverity = value;
        }        
    }
	
    // apply a single rule to a format attribute, dispatching on the rule type
	private ValidationResult applyRuletoFormatAttr( Long formatAttrId, HashMap<Long, Object> formatAttrValueMap, Brule rule, CustomRepositoryItem itemData, Integer multiplePosition, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap) throws Exception, ValidationStopException {
	    // Start of the total time for this rule, including condition checking. It is logged once
	    // at the end, whatever the rule type.
	    long applyRuletoFormatAttrTime = System.currentTimeMillis();
	    
	    logger.log(Level.INFO, "enter apply rule: [" + rule.getRuleId() + " - " + rule.getName() + "] to format attr id:[" + formatAttrId +"]");
        long errorCounter = 0;
        StringBuffer errMsg = new StringBuffer();
        ValidationResult result = new ValidationResult();
        // The value may be null, a Vector for a multi-valued attribute, a CustomFormatAttrValue
        // wrapper, or a plain object. Each rule type below handles these cases separately.
        Object valObject = formatAttrValueMap.get(formatAttrId);
        BformatAttr formatAttrObj = getFormatAttr(formatAttrId);
        // Conditions run with fillMap false. errMsg is new for each call, so any text in it after
        // this call came from condition checking.
        boolean conditionResult = checkConditions(formatAttrObj, formatAttrValueMap, false, rule, itemData, errMsg, multiplePosition, session, conn, missingMap );
        // no condition is matched
        if (conditionResult == false) { 
            // but checking the conditions reported an error
            if ( errMsg.length() != 0 ) {
                logger.log(Level.INFO, "error in checking condition:[" +  errMsg.toString() +"]" );
                // The attribute name is taken from the system MDO, not from formatAttrObj. The
                // item's value is looked up under the key "F_" plus the id, for example "F_1207".
                BformatAttr formatAttr = this.getSystemMdo( itemData ).getBformatAttr(formatAttrId);
                String formatAttrName = formatAttr.getName();
                String key = "F_" + String.valueOf(formatAttrId);
                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                this.setError( formatAttrName, cfaValue, errMsg.toString(), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap, itemData.getValidationLevelInd() );
                // A condition-evaluation failure counts as exactly one error, and the rule itself
                // is not applied.
                errorCounter ++;
            }
            // nothing more to do
        }
        else { 
            // dispatch on the rule type
            if (rule.getRuleTypeCode() != null ) { 
                // Type codes are compared as strings. A null code, or any code other than 1, 2, 3,
                // 4, 5, 6, 8 or 10, performs no check and leaves errorCounter at 0.
                if (rule.getRuleTypeCode().equals("1") ) { // simple rule
                    long ruleTime = System.currentTimeMillis();
                    if ( !(validateDataWithSimpleRule( formatAttrId, formatAttrValueMap, rule, itemData, multiplePosition, session, missingMap )) ) {
                        errorCounter ++;                        
                    }
                    // logTime and the log line each measure the elapsed time separately, so the
                    // two figures can differ slightly. The batch label is the item id and
                    // attribute name joined by an underscore, for example "42_Color".
                    logTime("simpleRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: simpleRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_"+ formatAttrObj.getName() ), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("2") ) { // callout rule
                    long ruleTime = System.currentTimeMillis();
                    // Unlike the simple rule, the callout rule gets no position or session, so for
                    // a vector value it sees the whole map entry.
                    if ( !validateDataWithCallOutRule( formatAttrId, formatAttrValueMap, rule, itemData, missingMap) ) {
                        errorCounter ++;                        
                    }
                    logTime("calloutRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: calloutRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_"+formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("3") ) { // GTIN rule
                    long ruleTime = System.currentTimeMillis();
                    // A null value skips the check entirely and counts no error, so an empty
                    // attribute passes rule types 3 to 8. Only the timing is logged.
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                // Each failing element adds one to errorCounter, so a vector
                                // holding three bad codes counts three errors for this one rule.
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null)  {
                                        if ( !GTINValidation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                // Vector.get throws ArrayIndexOutOfBoundsException unless 0 <=
                                // multiplePosition < size, and the Integer is unboxed here, so
                                // callers that pass a position must keep it within the vector.
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                // A null element at the given position is passed on as a null
                                // string. The whole-vector loop above skips null elements instead,
                                // so the same data can be checked differently depending on whether
                                // a position is given.
                                if ( !GTINValidation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            // The wrapper's toString is replaced by getValue, so the check sees
                            // the raw stored value.
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !GTINValidation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }                    
                    }
                    logTime("gtinRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: gtinRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }                                
                else if (rule.getRuleTypeCode().equals("4") ) { // GLN rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !GLNValidation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                if ( !GLNValidation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !GLNValidation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("glnRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: glnRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("5") ) { // UPC12 rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !UPC12Validation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                if ( !UPC12Validation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !UPC12Validation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("upc12RuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: upc12RuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("6") ) { // UPC11 rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !UPC11Validation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                if ( !UPC11Validation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !UPC11Validation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("upc11RuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: upc11RuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("8") ) { // 8 digit rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if ( valObject != null && valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !UPC8Validation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }                                
                                if ( !UPC8Validation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !UPC8Validation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("8digitRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: 8digitRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }                                
                else if (rule.getRuleTypeCode().equals("10") ) { // calculate format attr
                    long ruleTime = System.currentTimeMillis();
                    // Multi-valued attributes are left uncalculated and count no error.
                    if (valObject instanceof Vector) {
                        // multiple values are not calculated
                    }
                    else {
                        // Any exception from doCalculate is caught here and recorded as an
                        // invalid-calculation error counted once. It does not propagate to the
                        // caller.
                        try {
                            if ( !doCalculate( formatAttrObj, formatAttrValueMap, rule, itemData, missingMap ) ) {
                                errorCounter ++;
                            }
                        }
                        catch (Exception e) {
                            this.setError( formatAttrObj, itemData, env.getMessageByLocale("catalog.validation.error.calculation.invalid", bsession), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), missingMap);
                            errorCounter ++;
                        }
                    }
                    logTime("calulateRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: calulateRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
            }
        }
        // The result is built from the rule, so its severity comes from the rule even when
        // errorCounter is 0.
        result = setValidationResult(errorCounter, rule);          
        logTime("applyRuletoFormatAttrTime", System.currentTimeMillis() - applyRuletoFormatAttrTime);        
        logger.info(MessageHelper.formatMessage("{0}: applyRuletoFormatAttrTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - applyRuletoFormatAttrTime)));
        return result;
    }
    
    /**
     * A null rule or a null severity gives severity 0.
     */
    private static int getRuleSeverity(Brule rule) {
        int result = 0;
        if (rule != null && rule.getSeverityInd() != null) {
            result = rule.getSeverityInd().intValue();
        }
        return result;
    }
	
	/**
	 * Returns true when the rule has no conditions, so such a rule always applies. A false result
	 * with a non-empty errMsg tells the caller that evaluation failed, not that the conditions
	 * simply did not match. fillMap is passed straight through to each condition check.
	 */
	private boolean checkConditions ( BformatAttr ruleFormatAttrObj, HashMap<Long, Object> formatAttrValueMap, boolean fillMap, Brule rule, CustomRepositoryItem unchangedItemData, StringBuffer errMsg, Integer multiplePosition, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap ) throws CatalogException {
	    // if no condition, it means this rule applies all the time
	    boolean conditionTrue = true;
	    logger.log(Level.INFO, "enter check rule conditions for :" + rule.getRuleId() + " - " + rule.getName() );
	    if ( rule.getBconditions() != null && rule.getBconditions().size() > 0) { 
    	    // A null andOrInd, and any value other than 1, means AND.
    	    int isORInd = rule.getAndOrInd() == null ? 0 : rule.getAndOrInd().intValue(); 
    	    // OR stops at the first true condition, or at the first false one once errMsg holds
    	    // text. errMsg is shared by all conditions, so any text already in it from an earlier
    	    // condition also ends the loop.
    	    if ( isORInd == 1 ) { // or all conditions
    	        logger.log(Level.INFO, "\tOR all conditions");
    	        conditionTrue = false;
                for (final Bcondition condition : rule.getBconditions()) { 
    	            boolean conditionResult = doCheckCondition( ruleFormatAttrObj, formatAttrValueMap, fillMap, condition, unchangedItemData, errMsg, multiplePosition, session, conn, missingMap );
    	            if (conditionResult == true) {
    	                conditionTrue = true;
    	                break;
    	            }
                    else if ( errMsg.length() != 0 ) { // error occurred in check condition, stop here.
                        break;
                    }
    	        }
    	    }
    	    else { // and all conditions
    	        logger.log(Level.INFO, "\tAND all conditions");
    	        conditionTrue = true;
                for (final Bcondition condition : rule.getBconditions()) {
        	        boolean conditionResult = doCheckCondition( ruleFormatAttrObj, formatAttrValueMap, fillMap, condition, unchangedItemData, errMsg, multiplePosition, session, conn, missingMap );
        	        if (conditionResult == false) {
        	            conditionTrue = false;
        	            break;
        	        }
                }
    	    }                	   
    	}
	    logger.log(Level.INFO, "\tcondition is " + conditionTrue );
	    return conditionTrue;
	}
	
    /**
     * Casts fieldData to the Java type that matches the attribute's data type, so a value of any
     * other type throws ClassCastException. A null value for INTEGER or BIGINT throws
     * NullPointerException. An unrecognised data type returns true.
     */
    private boolean checkConditionValue (Object fieldData, BformatAttr formatAttrObj, Bcondition condition, CustomRepositoryItem itemData, StringBuffer errmsg, Session session) {
        boolean itemOk = true;    
        if ( formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR") ) {
            String strData = (String) fieldData;
            itemOk = doCheckVarcharCondition ( strData, condition, itemData, errmsg, formatAttrObj, session );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("INTEGER") ) {
            Integer intData = (Integer) fieldData;
            java.lang.Double data = new java.lang.Double(intData.toString());
            itemOk = doCheckNumberCondition ( data, condition, itemData, errmsg );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL") ||
             formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {
            java.lang.Double data = (Double) fieldData;
            itemOk = doCheckNumberCondition ( data, condition, itemData, errmsg );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("BIGINT") ) {
            // The value is converted to Double through its string form, so values above 2^53 lose
            // precision. For example, 9007199254740993 compares as 9007199254740992.
            BigInteger intData = (BigInteger) fieldData;
            java.lang.Double data = new java.lang.Double(intData.toString());
            itemOk = doCheckNumberCondition ( data, condition, itemData, errmsg );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {
            // DATE passes true and DATETIME or TIMESTAMP pass false as the last argument. The same
            // comparison code handles both.
            Date data = (Date) fieldData;
            itemOk = doCheckTimeStampCondition ( data, condition, itemData, errmsg, true );
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") || 
                  formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {
            Date data = (Date) fieldData;
            itemOk = doCheckTimeStampCondition ( data, condition, itemData, errmsg, false );
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN") ) {
            Boolean data = (Boolean) fieldData;
            itemOk = doCheckBooleanCondition ( data, condition, itemData, errmsg );
        }
        return itemOk;
    }	
}
