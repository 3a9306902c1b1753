package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class CatalogValidator implements BaseCatalogValidator {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
    // errors are only collected while a log file writer is set
    protected PrintWriter logFileWriter=null;
    protected static final String CRLF= System.getProperty("line.separator");
    protected long attrErrors = 0L;  // cumulative attribute errors
    
    /** 
     * Accumulates error messages in a String buffer.
     */
    protected StringBuffer errorMessages = new StringBuffer();	
    protected Bsession bsession;
    
    protected void writeError(String attr, String value, String msg) {
       	if (logFileWriter!=null) {
    	   if (value == null) value = "";
    	   // Tabs and line breaks in the value are turned into spaces, so each error stays on one
    	   // tab-separated line.
    	   value = value.replaceAll("\\r|\\n|\\t", " ");
    	   errorMessages.append(
    			   CRLF
    			   +"\t"+attr+":\t"
    			   +value+"\t:"+msg
    			   );
       }
    }

    protected void writeError(String attr, String msg) {
       	if (logFileWriter!=null) {
    	   errorMessages.append(
    			   CRLF
    			   +"\t"+attr+":\t\t:"+msg
    			   );
    	}
    }
    
    protected void setError(String name, CustomFormatAttrValue cfa, String msg, String ruleName, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap, Long itemValidationLevel)
	throws ValidationStopException {
    	// A missing or empty rule name sends the message through unchanged. Otherwise the message
    	// gets a "Failed ... rule" prefix, which includes the rule level when one is given.
    	if (ruleName == null || ruleName.length() <= 0) {
    		setError(name, cfa, msg, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	} else {
        	String ruleMessage = null;
        	// Without a level, the locale-specific message for the session is used; with a level,
        	// a default text is used when the key is not configured.
        	if (ruleLevel == null) {
        		String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
        	} else {
        		String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
        	}
        	setError (name, cfa, ruleMessage, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	}
    }
    
    
    protected void setError(long row, String name, CustomFormatAttrValue cfa, String msg, String ruleName, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap, Long itemValidationLevel) 
    throws ValidationStopException  {
    	String rowMsg = "";
    	String langExt = "";
    	// Attribute names that are not simple "F_" names carry a language, which is added to the
    	// message.
    	if (cfa != null && !EPIMUtility.isSimpleFName(cfa.getName()))
    		langExt = " (language " + EPIMUtility.getLanguageNameFromFName(cfa.getName()) + ")"; 
    	String nameMsg = "Attribute " + name + langExt + ": ";
    	// Rows are one based in the user interface, and a negative row leaves the row prefix out.
    	if (row >= 0 )
    		rowMsg = "Row " + (row + 1) + " ";
    	if (ruleName == null || ruleName.length() <= 0) {
    		setError(name, cfa, rowMsg+nameMsg+msg, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	} else {
        	String ruleMessage = null;
        	if (ruleLevel == null) {
        		String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
        	} else {
        		String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
        	}                        
        	setError (name, cfa, ruleMessage, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	}
    }
    
    
    /**
     * Subclasses can override this to filter errors by level; here every error is written.
     */
    protected boolean shouldWriteError(Long itemValidationLevel, Long ruleLevel) {
    	boolean retValue = true;
    	return retValue;
    }
    protected void setError( String name, CustomFormatAttrValue cfa, String msg, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap, Long itemValidationLevel) 
    throws ValidationStopException  {
    	attrErrors++;
    	String val = "";
    	boolean isMissing = false;
    	// When no value object exists for the column, one placeholder per format attribute is kept
    	// in missingMap under "F_<id>". Later errors for that column then land on the same object
    	// instead of a new one each time.
    	if (cfa == null && formatAttrId != null) {
    		isMissing = true;			// this is to indicate cfa is missing, above
    		cfa = missingMap.get("F_"+formatAttrId.toString());		// see if we have a cfa retained for this column (a missing value in spreadsheet or file)
    		if (cfa == null) {
    			cfa = new CustomFormatAttrValue("F_"+formatAttrId.toString(), null);
    		}
    	}
    	if (cfa != null) {
    		setErrorOnCustomFormatAttr(cfa, msg, severity, ruleLevel);
        	val = cfa.getValue();
    	}
    	// The placeholder is stored back only after the error has been set on it, so missingMap
    	// always holds the latest message and severity.
    	if (isMissing) {
    		missingMap.put("F_"+formatAttrId.toString(), cfa);
    	}
    	if (shouldWriteError(itemValidationLevel, ruleLevel)) {
    		writeError(name, val, msg);	
    	}
    	// The error is counted, recorded and logged before the stop check, so the failure that
    	// stops validation is still reported.
    	if (isStopValidation()) {
    		throw new ValidationStopException();
    	}
    }
    
    protected void setError(long row, String name, CustomFormatAttrValue cfa, String msg, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap) 
    throws ValidationStopException  {
    	attrErrors++;
    	String rowMsg = "";
    	String langExt = "";
    	if (cfa != null && !EPIMUtility.isSimpleFName(cfa.getName()))
    		langExt = " (language " + EPIMUtility.getLanguageNameFromFName(cfa.getName()) + ")"; 
    	String nameMsg = "Attribute " + name + langExt + ": ";
    	String val = "";
    	// Rows are one based in the user interface, and a negative row leaves the row prefix out.
    	if (row >= 0 )
    		rowMsg = "Row " + (row + 1) + " ";
    	boolean isMissing = false;
    	if (cfa == null && formatAttrId != null) {
    		isMissing = true;			// this is to indicate cfa is missing, above
    		cfa = missingMap.get("F_"+formatAttrId.toString());		// see if we have a cfa retained for this column (a missing value in spreadsheet or file)
    		if (cfa == null) {
    			cfa = new CustomFormatAttrValue("F_"+formatAttrId.toString(), null);
    		}
    	}
    	if (cfa != null) {
    		setErrorOnCustomFormatAttr(cfa, rowMsg+nameMsg+msg, severity, ruleLevel);
        	val = cfa.getValue();
    	}
    	if (isMissing) {
    		missingMap.put("F_"+formatAttrId.toString(), cfa);
    	}
    	// The log line gets only the row prefix, because the attribute name is already its own
    	// column. The value object's message above also carries the attribute name.
    	writeError(name, val, rowMsg+msg);
    	if (isStopValidation()) {
    		throw new ValidationStopException();
    	}
    }
    
    protected void setError(BformatAttr formatAttrObj,
    		CustomRepositoryItem itemData,
		    String msg, String ruleName, Long ruleLevel, int severity,
		    HashMap<String, CustomFormatAttrValue> missingMap
    ) throws ValidationStopException {
    	if (ruleName == null || ruleName.length() <= 0) {
    		setError(formatAttrObj, itemData, msg, ruleLevel, severity, missingMap);
    	} else {
    		String ruleMessage = null;
    		if (ruleLevel == null) {
    			String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
    		} else {
    			String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
    		}
    		setError(formatAttrObj, itemData, ruleMessage, ruleLevel, severity, missingMap);
    	}
    }
    
    protected void setError(long row, BformatAttr formatAttrObj,
    		CustomRepositoryItem itemData,
            String msg, String ruleName, Long ruleLevel, int severity,
            HashMap<String, CustomFormatAttrValue> missingMap
            ) throws ValidationStopException {
    	String rowMsg = "";
    	// Unlike the name-based overloads, this prefix has no language suffix.
    	String nameMsg = "Attribute " + formatAttrObj.getName() + "- ";
    	if (row >= 0 )
    		rowMsg = "Row " + (row + 1) + " ";  // rows are one based in user interface
        if (ruleName == null || ruleName.length() <= 0) {
        	setError(formatAttrObj, itemData, rowMsg+nameMsg+msg, ruleLevel, severity, missingMap);
        } else {
        	String ruleMessage = null;
        	if (ruleLevel == null) {
        		String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
        	} else {
        		String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
        	}                        
        	setError(formatAttrObj, itemData, ruleMessage, ruleLevel, severity, missingMap);
        }
    }
    
    protected void setError(BformatAttr formatAttrObj, CustomRepositoryItem itemData, String msg, Long ruleLevel, int severity, HashMap<String, CustomFormatAttrValue>missingMap)
    throws ValidationStopException{
    	
    	
    	String key = "F_"+formatAttrObj.getFormatAttrId().toString();
    	// The key may be present with a null value; that case is also treated as missing and goes
    	// through the placeholder lookup.
    	if (itemData.getItemMap().containsKey(key)) {
    		CustomFormatAttrValue cfa = (CustomFormatAttrValue)itemData.getItemMap().get(key);
    		
    		boolean isMissing = false;
        	if (cfa == null && formatAttrObj != null && formatAttrObj.getFormatAttrId() != null) {
        		isMissing = true;			// this is to indicate cfa is missing, above
        		cfa = missingMap.get("F_"+formatAttrObj.getFormatAttrId().toString());		// see if we have a cfa retained for this column (a missing value in spreadsheet or file)
        		if (cfa == null) {
        			cfa = new CustomFormatAttrValue("F_"+formatAttrObj.getFormatAttrId().toString(), null);
        		}
        	}
        	
        	// Here attrErrors is counted only when a value object exists to carry the error.
        	if (cfa != null) {
	    		attrErrors++;
	    		setErrorOnCustomFormatAttr(cfa, msg, severity, ruleLevel);
	    		writeError(formatAttrObj== null ? "" : formatAttrObj.getName(), cfa.getValue(), msg);		
	    		if (isStopValidation()){
	    			throw new ValidationStopException();
	    		}
        	}
        	
        	if (isMissing) {
        		missingMap.put("F_"+(formatAttrObj== null ? "" : formatAttrObj.getFormatAttrId().toString()), cfa);
        	}
    	}else{
    		// attribute not in the item data: record the error on a retained or new placeholder value
    		CustomFormatAttrValue cfa = missingMap.get("F_"+formatAttrObj.getFormatAttrId().toString());       		
        	if(cfa == null)
    			cfa = new CustomFormatAttrValue("F_"+formatAttrObj.getFormatAttrId().toString(), null);
        	attrErrors++;
    		setErrorOnCustomFormatAttr(cfa, msg, severity, ruleLevel);
    		writeError(formatAttrObj.getName(), cfa.getValue(), msg);		
    		missingMap.put("F_"+(formatAttrObj.getFormatAttrId().toString()), cfa);
    	}
    	
    }
    
    /**
     * Severity and validation level only ever rise, so a later, milder error on the same value
     * keeps the worst level already recorded.
     */
    private static void setErrorOnCustomFormatAttr(CustomFormatAttrValue cfa, String msg, int severity, Long ruleLevel) {
    	cfa.setErrorMsgAndRuleLevelSeverity(msg, ruleLevel, new Long (severity));
    	if (cfa.getErrorSeverity() < severity) {
    		cfa.setErrorSeverity(severity);
    	}
    	if (ruleLevel != null && cfa.getValidationLevel() < ruleLevel.intValue())
    		cfa.setValidationLevel(ruleLevel.intValue());
    }
    
    protected boolean GTINValidation (String gtin, BformatAttr formatAttrObj, CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap)
	throws ValidationStopException {
    	
        boolean result = false;
        
        // An empty value is not an error here; a required check has to reject it separately.
        if(gtin == null || (gtin != null && gtin.trim().length() == 0)) {		// null or blank is accepted
        	
            return true;
        }
        
        // Dashes and surrounding spaces are dropped before any digit check, so "0-0012-34" is read
        // as 0001234.
        String code = StringUtils.replace(gtin.trim(), "-", "").trim();
        // Codes shorter than 14 digits are zero-filled on the left, so a 12 or 13 digit code is
        // checked as a GTIN-14; anything left at another length returns 10.
        code = StringUtils.PadToLeft(code, 14, '0');
        
        if (code!=null && code.length() >0) 
        {        	
        	// Every failure below is recorded with severity 3, along with the rule's name and
        	// level.
        	int errorCode = GTINValidator(code);
        	if (errorCode==9){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else if(errorCode==12){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else if(errorCode==10){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else if(errorCode==11){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else {
        		result = true;
        	}
        	
        }
        return result;
    }
    
    /**
	 * Validates given gtin for various rules
	 * @param code 14 digit gtin
	 * @return -1 if valid, 9 bad check digit, 10 wrong number of digits, 11 not only digits, 12 invalid prefix
	 */
	public static int GTINValidator(String code)
	{		
		int result = -1;
		
		// A null or blank code returns -1, the same value as a valid code.
		if(code!=null && code.trim().length()>0)
		{	
			if(StringUtils.isDigit(code))
			{
				// The length is checked only after the all-digits test, so "12A" returns 11 rather
				// than 10.
				if(code.length()==14)
				{
					if(isGtinPrefixValid(code))
					{
						Hashtable<String, Integer> htCodes = new Hashtable<String, Integer>();
				    	
				    	char[] codes = code.toCharArray();
				    	
				    	for (int i = 0; i < codes.length; i++) {
							htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
						}
				    	
				    	// Weight 3 goes on the even positions 0 to 12 and weight 1 on the odd
				    	// positions 1 to 11; the check digit is whatever brings the total up to a
				    	// multiple of 10. For example, 00012345678905 gives 3×20 + 25 = 85,
				    	// remainder 5, check digit 5, which matches position 13.
				    	int x = htCodes.get("0") + htCodes.get("2") + htCodes.get("4") + htCodes.get("6") + htCodes.get("8") + htCodes.get("10") + htCodes.get("12");
				    	x = x*3;
				    	int y = htCodes.get("1") + htCodes.get("3") + htCodes.get("5") + htCodes.get("7") + htCodes.get("9") + htCodes.get("11");
				    	int sumXY = x+y;
				    	int remainder = sumXY%10;
				    	int checkDigit = 0;
				    	// A remainder of 0 must map to check digit 0, not 10.
				    	if(remainder>0){
				    		checkDigit = 10 - remainder;
				    	}
				    	else{
				    		checkDigit = remainder;
				    	}
						
				    	// Both sides unbox to int, so this compares digit values.
				    	if(htCodes.get("13") == checkDigit){
				    		result = -1;
				    	}
				    	else{
				    		result = 9;
				    	}
					}
					else
					{
						result = 12;
					}
				}
				else
				{
					result = 10;
				}
			}
			else
			{
				result = 11;
			}
		}
		
		return result;
	}
	/**
	* Checks the gtin prefix; currently every prefix is accepted.
	* 
	* @param code 14 digit gtin
	* @return boolean
	* 
	*/
	public static boolean isGtinPrefixValid(String code)
	{
		boolean result = true;//default
		//TODO : find a way to verify the gtin prefix

		return result;
	}
    
	/**
	 * Validates gln based on various rules
	 * 
	 * @param gln
	 * @param formatAttrObj
	 * @param itemData
	 * @param rule
	 * @param missingMap
	 * @return true if the gln is blank or valid
	 */
	protected boolean GLNValidation (String gln, BformatAttr formatAttrObj, CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap)
	throws ValidationStopException {
		
	    boolean result = false;	        
		
		
		// An empty value is not an error here; a required check has to reject it separately.
		if(gln == null || (gln != null && gln.trim().length() == 0))
	    {		// null or blank is accepted
	    	return true;
	    }
	    
		// error messages for the codes below are keys starting with catalog.validation.error.
	    String code = StringUtils.replace(gln.trim(), "-", "").trim();
	    // Codes shorter than 13 digits are zero-filled on the left before checking.
	    code = StringUtils.PadToLeft(code, 13, '0');
	    
	    if (code!=null && code.length() >0) 
	    {        	
	    	int errorCode = GLNValidator(code);
	    	if (errorCode==9){
	    		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit",bsession), gln),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
	    		result = false;
	    	}
	    	else if(errorCode==10){
	    		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits",bsession), gln),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
	    		result = false;
	    	}
	    	else if(errorCode==11){
	    		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData",bsession), gln),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
	    		result = false;
	    	}
	    	else {
	    		result = true;
	    	}        	
	    }
	    return result;     
	}

	/**
	 * Validates the gln for various rules
	 * 
	 * @param code 13 digit gln
	 * @return -1 if valid, 9 bad check digit, 10 wrong number of digits, 11 not only digits
	 */
	public static int GLNValidator(String code)
	{
		int result = -1;
		if(code!=null && code.trim().length()>0)
		{	
			if(StringUtils.isDigit(code))
			{
				if(code.length()==13)
				{
					Hashtable<String, Integer> htCodes = new Hashtable<String, Integer>();
			    	
			    	char[] codes = code.toCharArray();
			    	
			    	for (int i = 0; i < codes.length; i++) {
						htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
					}
			    	
			    	// The weights here are swapped from the GTIN case: weight 3 goes on the odd
			    	// positions 1 to 11 and weight 1 on the even positions 0 to 10. For example,
			    	// 1234567890128 gives 3×22 + 26 = 92, remainder 2, check digit 8, which
			    	// matches position 12.
			    	int x = htCodes.get("1") + htCodes.get("3") + htCodes.get("5") + htCodes.get("7") + htCodes.get("9") + htCodes.get("11");
			    	x = x*3;
			    	int y = htCodes.get("0") + htCodes.get("2") + htCodes.get("4") + htCodes.get("6") + htCodes.get("8") + htCodes.get("10");
			    	int sumXY = x+y;
			    	int remainder = sumXY%10;
			    	int checkDigit = 0;
			    	if(remainder>0){
			    		checkDigit = 10 - remainder;
			    	}
			    	else{
			    		checkDigit = remainder;
			    	}
					
			    	if(htCodes.get("12") == checkDigit){
			    		result = -1;
			    	}
			    	else{
			    		result = 9;
			    	}
				}
				else
				{
					result = 10;
				}
			}
			else
			{
				result = 11;
			}
		}		
		return result;
	}
}
