package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import com.mitevan.epim.shared.validation.CustomValidationAction;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

/**
 * Abstract base for catalog validators. It keeps per-instance caches of loaded custom rule classes
 * and "IN" rule value lists, so one instance should serve a single validation run.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {

	/**
	 * Environment interface
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	/**
	 * Logger
	 */
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	
	/* Master Detail Object */
	protected MasterDetailObject masterDetailObject;

	/**
	 * Session
	 */
	protected Bsession bsession;
	
	/**
	 * INOperatorRuleValueHash means "IN" operator hash image.
	 * the key of hash is rule id.
	 * the value of hash is the rule values collection for value1 column
	 */
	private HashMap<Long, Collection<String>> INOperatorRuleValueHash = new HashMap<>();	
	
	/**
	 * Contains the custom classes that have already been loaded when processing rule.
	 * the key of hash is custom class name. 
	 * the value of hash is custom function
	 */
	private HashMap<String, CustomValidationAction> customRuleClassHash = new HashMap<>();
	

	/**
	 * Current System Date porpoerty
	 */	
	private Date curSysDate = Calendar.getInstance().getTime();

	/**
	 * Today property
	 */
	private static final String TODAY;
	
	static {
		// The keyword that stands for the current date in date rules can be configured and
		// defaults to "TODAY". "sysdate" is always accepted as well.
		TODAY = env.getConfig("epim.keyword.today", "TODAY");
	}


	/**
     * Validates an attribute value with the custom validation class named in the rule's value1.
     *
     * @param formatAttrId
     * @param formatAttrValueMap
     * @param rule
     * @param itemData
     * @param missingMap
     * @return
     * @throws CatalogException
     * @throws ValidationStopException
	 */
	private boolean validateDataWithCallOutRule(Long formatAttrId, 
			HashMap<Long, Object> formatAttrValueMap, Brule rule, 
			CustomRepositoryItem itemData, HashMap<String, CustomFormatAttrValue> missingMap) 
	throws  CatalogException,ValidationStopException{
		boolean itemOk = true;
		String data = null;
		BformatAttr formatAttr = this.getSystemMdo(itemData).getBformatAttr(formatAttrId);		
		String formatAttrName = formatAttr.getName();
		// Item values are keyed "F_" plus the format attribute id. For example, id 42 gives
		// "F_42".
		String key =  new StringBuilder("F_").append(String.valueOf(formatAttrId)).toString();
		CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData.getItemMap().get(key);
		if(cfaValue != null){
			data = cfaValue.getValue();			
		}
		CustomValidationAction customValidationAction = null;
		
		String customValidationClassName = rule.getValue1();
		if (customValidationClassName == null || (customValidationClassName.trim()).equals("")){
			setError(formatAttrName, cfaValue, 
					env.getMessageByLocale("catalog.validation.error.null.custom.class.name",this.bsession), 
					rule.getName(), rule.getValidationLevelInd(),getRuleSeverity(rule), formatAttr.getFormatAttrId(), 
					missingMap,itemData.getValidationLevelInd());
			return false;
		}		

		// One instance per class name is cached and shared by every rule that names that class.
		// Its session and master detail object are set only when it is first created.
		customValidationAction = this.customRuleClassHash.get(customValidationClassName);

		if (customValidationAction == null) {
			try {
				// The class needs a public no-argument constructor and must implement
				// CustomValidationAction. Any failure, including a failed cast, is reported as
				// class not found and nothing is cached, so the next call tries again.
				Class<?> customValidationClassObj = Class.forName(customValidationClassName);
				Object customValidationClass = customValidationClassObj.newInstance();
				customValidationAction = (CustomValidationAction)customValidationClass;	
				customValidationAction.setBsession(bsession);
				customValidationAction.setMasterDetailObject(masterDetailObject);
				this.customRuleClassHash.put(customValidationClassName,customValidationAction);
			}catch(Exception e) {
				setError(formatAttrName, cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.custom.class.not.found", this.bsession),
						customValidationClassName), rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap,itemData.getValidationLevelInd());
				return false;
			}
		}

		if(customValidationAction != null) {
			HashMap<String,String> propertyHash = null;
			// propertyHash stays null when the rule has no properties, so the custom class must
			// accept null. If two properties share a name, the later one wins.
			if(rule.getBproperties() != null) {
				propertyHash = new  HashMap<String,String>();
				Iterator<Bproperty> iter = rule.getBproperties().iterator();	
				while(iter.hasNext()){
					Bproperty prop = iter.next();
					propertyHash.put(prop.getPropertyName(), prop.getDefaultValue());
					
				}
			}
			StringBuffer errMsg = new StringBuffer();
			try {
				// The custom action fills errMsg, and that text becomes the error when it returns
				// false. A thrown exception is logged, recorded with its message and treated as a
				// failure.
				itemOk = customValidationAction.validate(rule,formatAttrName, data,itemData,propertyHash,errMsg);
				if(!itemOk) {
					setError(formatAttrName, cfaValue, 
							errMsg.toString(), rule.getName(), 
							rule.getValidationLevelInd(),getRuleSeverity(rule), 
							formatAttrId, missingMap,itemData.getValidationLevelInd());
				}
			}catch(Exception ex) {
				logger.severe( new StringBuilder( "validateDataWithCallOutRule failed:").append(ex.getMessage()).toString());
				logger.severe(LoggerUtility.getStackTrace(ex));
				setError(formatAttrName, cfaValue, 
						ex.getMessage(), rule.getName(), 
						rule.getValidationLevelInd(),getRuleSeverity(rule), 
						formatAttrId, missingMap,itemData.getValidationLevelInd());
				itemOk = false;
			}
		}

		return itemOk;		

	}
	/**
     * Validates the values of a repeatable attribute against the rule's operator.
     *
     * @param data
     * @param rule
     * @param formatAttr
     * @param cfaValue
     * @param itemData
     * @param session
     * @param missingMap
     * @return
     * @throws ValidationStopException
	 */
	private boolean validateRepeatableData(Vector<?> data, Brule rule, BformatAttr formatAttr, CustomFormatAttrValue cfaValue,
			CustomRepositoryItem itemData,Session session, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {

		boolean itemOk = true;
		/*
		 *  Check the operator with IS NULL or IS NOT NULL
		 */
		if(rule != null && rule.getOperator() != null ) {
			// IS NULL passes when every entry is null or an empty string. A null vector passes,
			// and so does an empty one. row becomes the index of the first non-empty entry and is
			// passed to setError.
			if(rule.getOperator().equals("IS NULL")) {
				if(data == null) {
					itemOk = true;
					return itemOk;
				}
				Iterator<?> iter = data.iterator();
				int row = 0;
				while(iter.hasNext()) {
					Object fieldData = iter.next();
					if(fieldData != null && fieldData.toString().length() > 0) {
						itemOk = false;
						break;
					}
					row++;
				}
				if(itemOk == false) {
					setError(row,formatAttr.getName(), cfaValue, 
							env.getMessageByLocale("catalog.validation.error.is.not.null", this.bsession), rule.getName(), 
							rule.getValidationLevelInd(),getRuleSeverity(rule), formatAttr.getFormatAttrId(),
							missingMap,itemData.getValidationLevelInd());

				}
				return itemOk;
			}else if(rule.getOperator().equals("IS NOT NULL")) {
				int row = 0;
				if(data != null) {
					Iterator<?> iter = data.iterator();
					while(iter.hasNext()) {
						Object fieldData = iter.next();
						if(fieldData == null || fieldData.toString().length() == 0) {
							itemOk = false;
							break;
						}
						row++;
					}
				}else {
					itemOk = false;
				}
				if(itemOk == false) {
					setError(row,formatAttr.getName(), cfaValue, 
							env.getMessageByLocale("catalog.validation.error.is.null", this.bsession), rule.getName(), 
							rule.getValidationLevelInd(),getRuleSeverity(rule), formatAttr.getFormatAttrId(),
							missingMap,itemData.getValidationLevelInd());

				}
			}else {
				/*
				 * check other operators
				 */
				if(rule.getOperator().equals("IN")){
					if(data == null) {
						itemOk = true;
						return itemOk;
					}
					Iterator<?> iter = data.iterator();
					itemOk = false;
					while(iter.hasNext()) {
						String fieldData = (String)iter.next();
						if(fieldData != null && fieldData.toString().length() > 0) {
							itemOk = validateDataWithINOperator(fieldData,rule,formatAttr,itemData,cfaValue,missingMap);
							if(itemOk){
								return itemOk;
							}
						}
					}
				}else{
					// For any other operator, every non-empty entry must pass checkDataValue. The
					// check stops at the first failure, and empty entries are skipped.
					if(data !=null ){
						Iterator<?> iter = data.iterator();
						while(iter.hasNext()) {
							Object fieldData = iter.next();
							if(fieldData != null && fieldData.toString().length() > 0) {
								itemOk = checkDataValue(fieldData, formatAttr, cfaValue, rule,itemData,session, missingMap );	
								if(itemOk == false) {
									return itemOk;
								}
							}
						}
					}else{
						itemOk = true;
						return itemOk;
					}
				}
			}
		}
		return itemOk;
	}

	/**
	 * 
	 * This function could be used to check replacable data.
	 * @param data
	 * @param rule
	 * @param formatAttrName
	 * @param cfaValue
	 * @return
	 * @throws ValidationStopException
	 */
	private boolean validateBooleanData( Boolean data,  Brule rule, String formatAttrName,CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData,Long  formatAttrrId, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {
		// Row -1 marks a value that is not a row of a repeatable attribute. The other row-less
		// overloads use it the same way.
		return validateBooleanData(-1, data, rule, formatAttrName, cfaValue, itemData, formatAttrrId, missingMap);
	}

	private Object validateAttrData (String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa, boolean checkTypeOnly, Long dynAssocId, String controlAttrValue, Session session, Connection conn, HashMap<String,CustomFormatAttrValue> missingMap ) 
	throws CatalogException,ValidationStopException  {
		return validateAttrData (-1L, val, formatAttrObj, cfa, checkTypeOnly, dynAssocId, controlAttrValue, conn, missingMap);
	}


	private boolean validateBooleanData(int row, Boolean data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData,Long  formatAttrrId, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {

		boolean itemOk = true;
		if (rule == null || rule.getOperator() == null ) {
			return itemOk;
		}
		if(rule.getOperator().equals("IS TRUE")) {
			// IS TRUE and IS FALSE both fail on a null value.
			itemOk = data == null ? false : data.booleanValue();
			if(itemOk == false) {				
				setError(row, formatAttrName, cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.true", this.bsession),
								data,rule.getValue1()),rule.getName(), 
								rule.getValidationLevelInd(), getRuleSeverity(rule), 
								formatAttrrId, missingMap,itemData.getValidationLevelInd());
			}
		}else if(rule.getOperator().equals("IS FALSE") ) {
			itemOk = data == null ? false : !data.booleanValue();
			if(itemOk == false) {
				setError(row, formatAttrName, cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.false", this.bsession), rule.getValue1()), rule.getName(),rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap,itemData.getValidationLevelInd());								
			}
		}else{
			char c = 0;
			String ruleValue1 = getRuleValue1Data(itemData, rule);
			Boolean ruleValueData = null;
			if (ruleValue1 !=null && ruleValue1.length() !=0){
				// Only the first character of the rule value counts, ignoring case. T, Y and 1
				// mean true; F, N and 0 mean false. For example, "yes" is true and "0.5" is false.
				// A null or empty rule value leaves ruleValueData null, meaning "no value".
				c = ruleValue1.toUpperCase().charAt(0);
				if(c == 'T'  || c == 'Y' || c == '1') {
					ruleValueData = new Boolean(true); 
				}else if(c == 'F' || c == 'N' || c == '0') {  					
					ruleValueData = new Boolean(false);  					
				}else {
					// This overload of setError is called without the item's validation level.
					setError(row, formatAttrName, cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.boolean", this.bsession), 
									ruleValue1,rule.getName()), 
									rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap);	
					return false;
				}
			}
			/*
			 * Add logic to validate the data with Rule value1. Here "=" and "<>" only are supported.
			 */
			if(rule.getOperator().equals("=") ) {
				if(data == null){					
					if(ruleValueData == null){
						itemOk = true;
					}else{
						itemOk = false;							
					}					
				}else{
					if(ruleValueData == null){					
						itemOk = false;
					}else{
						itemOk = data.equals(ruleValueData);
					}					
				}
				if(itemOk == false){						
					setError(row, formatAttrName, cfaValue, 
								MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.boolean.not.equal", this.bsession), 
								data,ruleValue1), rule.getName(),
								rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap,itemData.getValidationLevelInd());
				}
			}else if(rule.getOperator().equals("<>")){
				if(data == null){					
					if(ruleValueData == null){
						itemOk = false;
					}else{
						itemOk = true;							
					}					
				}else{
					if(ruleValueData == null){					
						itemOk = true;
					}else{
						itemOk = !data.equals(ruleValueData);
					}					
				}
				if(itemOk == false){
					setError(row, formatAttrName, cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.boolean.equal", this.bsession), 
									data,ruleValue1), rule.getName(),
									rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap,itemData.getValidationLevelInd());									
				}
			}
		}
		return itemOk;
	}


	/**
	 * <pre>
	 *  This function could be used to check "IN" operator only.
	 *  First we put the rule values into a collection, then we check if data value is in the collections. 
	 * </pre>  
	 *  
	 */
	private boolean validateDataWithINOperator(Object data, Brule rule, BformatAttr formatAttrObj,CustomRepositoryItem itemData, CustomFormatAttrValue cfaValue, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException{
		return validateDataWithINOperator(-1, data, rule, formatAttrObj, itemData, cfaValue, missingMap);
	}

	private boolean validateDataWithINOperator(int row, Object data, Brule rule, BformatAttr formatAttrObj, CustomRepositoryItem itemData, CustomFormatAttrValue cfaValue, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException{

		/*		 
		 * check format attribute value whether or is in the collection 
		 */

		Collection<String> ruleValueList = this.INOperatorRuleValueHash.get(rule.getRuleId());

		// If the list cannot be loaded, an error is recorded and the null-list path below runs.
		if (ruleValueList == null){			
			try{				
				ruleValueList=loadInOperatorRuleList(rule);
			}catch(Exception e){
				setError(row, formatAttrObj.getName(), cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.load.in.role", this.bsession), rule.getValue1()), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap,itemData.getValidationLevelInd());
			}
		}	

		String ruleValue1 = getRuleValue1Data(itemData, rule);

		// With no rule list, only null data passes. Any other value fails as "not in".
		if( ruleValueList == null){
			if ( data== null){
				return true;
			}else{
				setError(row,formatAttrObj.getName(), cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.in", this.bsession), 
								data,ruleValue1), rule.getName(), 
								rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(),
								missingMap,itemData.getValidationLevelInd());
				
				return false;
			}
		}
		String ruleValue = null;
		Iterator<?> iter = ruleValueList.iterator();
		boolean found = false;
		while(iter.hasNext()) {
			ruleValue = (String) iter.next();
			// Null data matches only a null or empty rule entry. Non-null data skips empty rule
			// entries.
			if(data == null){
				if(ruleValue == null || ruleValue.length() ==0){
					found = true; 
					break;
				}else{
					continue;
				}				
			}else{
				if(ruleValue == null || ruleValue.length() ==0){					
					continue;
				}
			}
			/*
			 * Compare the value according to the attribute data type
			 */
			if(formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR")) {
				String strData = (String) data; 
				if(strData.equals(ruleValue)){
					found = true;
					break;
				}					
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")){
				Integer intData = (Integer)data;
				try {
					// The rule entry is parsed as a double and then truncated. For example, "7.9"
					// matches the integer 7.
					Double ruleData = new Double(ruleValue);
					if(intData.intValue() == ruleData.intValue() ) {
						found = true;
						break;
					}						
				}catch(Exception e) {						
					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", this.bsession), 
							ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					// An entry that cannot be parsed stops the whole check with an error, even if
					// a later entry would have matched.
					return false;
				}
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL") || formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")){
				Double doubleData = (Double) data;
				try {
					Double ruleData = new Double(ruleValue);
					// Double.equals is used, so "1.0" matches 1.0. It also treats NaN as equal to
					// NaN, and 0.0 as unequal to -0.0.
					if(doubleData.equals(ruleData)){
						found = true;
						break;
					}						
				}catch(Exception e) {							
					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", this.bsession), 
							ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					return false;
				}
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("DATE") || formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") || formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) { 	
				FastDateFormat dateFormat = null;
				FastDateFormat dateTimeFormat = null;
				Date dateData = null;							
				// The rule entry is parsed with the timestamp format first and then the date
				// format. The defaults are "MM/dd/yyyy HH:mm:ss" and "MM/dd/yyyy".
				dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format",this.bsession,"MM/dd/yyyy"));
				dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format",this.bsession,"MM/dd/yyyy HH:mm:ss"));
				dateData = (Date) data;
				Date ruleData = null;
				if(ruleValue.trim().equalsIgnoreCase("sysdate") || ruleValue.trim().equalsIgnoreCase(TODAY)) {
					ruleData = this.curSysDate; 	
				}else {
					try {
						ruleData = dateTimeFormat.parse(ruleValue);
					}catch(Exception e) {
						try {
							ruleData = dateFormat.parse(ruleValue);
						}catch(Exception e1) {							
							setError(row, formatAttrObj.getName(), cfaValue, 
									MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.date", this.bsession),
									ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
							return false;	
						}						
					}
				}
				// Date.equals compares the exact millisecond instant. A date with no time part
				// matches only a rule date at midnight.
				if(dateData.equals(ruleData)) {
					found = true;
					break;
				}			

			}else if(formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")){

				BigInteger intData = (BigInteger)data;
				try {
					BigInteger ruleData = new BigInteger(ruleValue);
					if(intData.equals(ruleData)) {
						found = true;
						break;
					}					
				}catch(Exception e) {						
					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", this.bsession), 
									ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					return false;
				}
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {

				Boolean booleanData = (Boolean)data;
				Boolean ruleData = null;

				// The rule entry is read by its first character with the same T/Y/1 and F/N/0 rule
				// as validateBooleanData. The loop has already skipped empty entries, so charAt(0)
				// is reached only on non-empty text.
				char  c = ruleValue.toUpperCase().charAt(0);
				if(c == 'T'  || c == 'Y' || c == '1') {
					ruleData = new Boolean(true); 
				}else if(c == 'F' || c == 'N' || c == '0') {  					
					ruleData = new Boolean(false);  					
				}else {

					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.boolean", this.bsession), 
									ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					return false;					
				}

				if(booleanData.equals(ruleData)){
					found = true;
					break;
				}

			}

		}

		// A data type that no branch handles never matches, so any non-null value of that type
		// fails here. A null value is shown as an empty string in the message.
		if(found == false){
			// set error
			setError(row,formatAttrObj.getName(), cfaValue, 
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.in", this.bsession), 
							data == null ? "" : data.toString(),ruleValue1), rule.getName(), 
							rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(),
							missingMap, itemData.getValidationLevelInd());
		}

		return found;
	}




	/**
	 * Delegates with row -1.
	 */
	private boolean validateNumberData(Double data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, BformatAttr ruleApplyAttr, Session session, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {
		return validateNumberData(-1, data, rule, formatAttrName, cfaValue, itemData, ruleApplyAttr, session, missingMap);
	}

}
