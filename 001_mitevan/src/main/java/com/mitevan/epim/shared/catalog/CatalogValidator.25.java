package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

/**
 * Base for catalog validators that check an item's attribute values against user rules and report
 * failures through setError.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();	
	/********************************************************************
	 * <p>Class for validating catalog data</p>
	 ********************************************************************
	 * *****************************************************************/
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
	/**
	 * A configurable keyword, matched without regard to case and trimmed, that is treated like
	 * "sysdate" in date rules.
	 */
	private static final String TODAY = env.getConfig("epim.keyword.today", "TODAY");
	
	private boolean validateNumberData(int row, Double data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, BformatAttr ruleApplyAttr, Session session, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		/********************************************************************
		 * <p>
		 * Use this method to validate number data against the rule.
		 * </p>
		 ********************************************************************
		 ********************************************************************
		 * @param row
		 *            is the row the number is in for display
		 * @param data
		 *            is the data input for validation
		 * @param rule
		 *            is the user rule to validate the data with
		 * @param formatAttrName
		 *            is the attribute name for error display
		 ********************************************************************
		 * @return true valid as defined by the rule or false value not valid
		 *         as defined by the rule
		 ********************************************************************
		 * @throws ValidationStopException
		 *             is for critical errors to allow the user and system
		 *             administrator to determine the cause and correct any
		 *             problems in a timely manner.
		 ********************************************************************
		 *******************************************************************/
		boolean itemOk = true;
		// A missing rule or operator, and any operator not listed below, leaves itemOk true, so
		// the value passes.
		if ( null != rule && null != rule.getOperator()) {
			String ruleValue1 = getRuleValue1Data(itemData, rule);
			Double numRuleValue = null; 
			// A null or empty rule value leaves numRuleValue null. Each operator then decides how
			// a missing value is handled.
			if(null != ruleValue1 && ruleValue1.length()!= 0){
				try{
					// Double.valueOf trims surrounding whitespace and accepts forms such as "1e3"
					// (1000.0), "NaN" and "Infinity".
					numRuleValue = Double.valueOf(ruleValue1);			
				}catch(Exception e){
					// A rule value that is not numeric stops validation for this rule before any
					// operator runs.
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", bsession), ruleValue1, rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap);
					return false;
				}
			}
			if (rule.getOperator().equals("=")) {
				if(null == data){
					// With "=", two missing values count as equal. A value on only one side fails.
					if(null == numRuleValue){
						itemOk = true;
					}else{
						itemOk = false;
					}
				}else if(null == numRuleValue){
					itemOk = false;
				}else{
					// This compares primitives, so 0.0 equals -0.0, and a NaN on either side never
					// matches.
					itemOk = (data.doubleValue() == numRuleValue.doubleValue());
				}
				if (!itemOk){
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.equal", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<>")) {
				if(null == data){
					// With "<>", two missing values count as equal and fail. A value on only one
					// side passes.
					if(null == numRuleValue){
						itemOk = false;
					}else{
						itemOk = true;
					}
				}else if(null == numRuleValue){
					itemOk = true;
				}else{
					itemOk = (data.doubleValue() != numRuleValue.doubleValue());
				}
				if (!itemOk){					
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.equal", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<")) {
				// The ordering operators fail whenever either side is missing.
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data < numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<=")) {
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data <= numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less.or.equal", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">")) {
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data > numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">=")) {
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data >= numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater.or.equal", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("BETWEEN")) {
				// The second bound is only read here. It is not cached.
				String ruleValue2 = getRuleValue2Data(itemData, rule);
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					try{
						// A null or non-numeric second bound throws and takes the catch below,
						// which reports a rule error.
						Double numRuleValue2 = Double.valueOf(ruleValue2);
						// The bounds may be given in either order, and both ends are inclusive.
						// For example, values 10 and 5 accept anything from 5.0 to 10.0.
						if(numRuleValue <= numRuleValue2){
							itemOk = (data >= numRuleValue && data <= numRuleValue2);
						}else{
							itemOk = (data >= numRuleValue2 && data <= numRuleValue);
						}
					}catch(Exception e){
						this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", bsession), ruleValue2, rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap);
						return false;
					}
				} 
				if (!itemOk){	
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.between", bsession), data, ruleValue1, ruleValue2), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("UNIQUE")) {
				try{
					// UNIQUE checks the raw stored string, not the parsed number. A null value is
					// checked as "".
					String dataStr = "";
					if(null != cfaValue && null != cfaValue.getValue()){
						dataStr = cfaValue.getValue();
					}
					// The facade decides uniqueness across the repository for this attribute and
					// item context.
					itemOk = repDataFacade.isUniqueAttrData(dataStr, ruleApplyAttr, itemData, masterDetailObject, this.bsession);
					if (!itemOk){
						this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.unique", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
					}
				}catch (CatalogException e){
					// A failed lookup counts as not unique, but it gets its own message so it can
					// be told apart from a real duplicate.
					itemOk = false;
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.unique.check", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			} 
		}
		return itemOk;
	}

	/**
	 * Parsed rule dates are cached per validator instance, keyed by rule id, so each literal rule
	 * value is parsed once. The second map holds the upper bound of BETWEEN rules.
	 */
	private HashMap<Long, Date> timeStampRuleValueHash = new HashMap<Long, Date>();
	private HashMap<Long, Date> timeStampRuleValueHash2 = new HashMap<Long, Date>();
	/**
	 * Captured once when the validator is built, so "sysdate" and the TODAY keyword mean that
	 * moment for every item this instance checks, not the time of each call.
	 */
	private Date curSysDate = Calendar.getInstance().getTime(); 
	private boolean validateTimeStampData(Date data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, boolean ignoreTime, Long formatAttrid, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		// Row -1 is passed when the value has no display row.
		return this.validateTimeStampData(-1, data, rule, formatAttrName, cfaValue, itemData, ignoreTime, formatAttrid, missingMap);
	}
	private boolean validateTimeStampData(int row, Date data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, boolean ignoreTime, Long formatAttrid, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		/********************************************************************
		 * <p>
		 * Use this method to validate timestamp data against the rule. Note: a
		 * date only can be specified.
		 * </p>
		 ********************************************************************
		 ********************************************************************
		 * @param row
		 *            is the row the value is in for display
		 * @param data
		 *            is the data input for validation
		 * @param rule
		 *            is the user rule to validate the data with
		 * @param formatAttrName
		 *            is the attribute name for error display
		 ********************************************************************
		 * @return true valid as defined by the rule or false value not valid
		 *         as defined by the rule
		 ********************************************************************
		 * @throws ValidationStopException
		 *             is for critical errors to allow the user and system
		 *             administrator to determine the cause and correct any
		 *             problems in a timely manner.
		 ********************************************************************
		 *******************************************************************/
		boolean itemOk = true;
		// Both patterns are read for each call from the session locale, falling back to the
		// defaults shown.
		FastDateFormat dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format", 
				this.bsession, "MM/dd/yyyy"));
		FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format", 
				this.bsession, "MM/dd/yyyy HH:mm:ss"));

		if ( null != rule && null != rule.getOperator()) {
			String attrVal = "";
			// The raw attribute text is kept only for error messages. It may still be null if the
			// value itself is null.
			if(null != cfaValue){
				attrVal = cfaValue.getValue();
			}
			
			Date dateRuleValue = null;
			String ruleValue1 = getRuleValue1Data(itemData, rule);
			if(null != ruleValue1 && ruleValue1.length() != 0){
				try{
					// The cache is read only when the first rule value has no object id. A value
					// resolved through an object is parsed again on every call.
					if(rule.getValue1ObjectId() == null){ 
					   dateRuleValue = timeStampRuleValueHash.get(rule.getRuleId());
					}
					if(dateRuleValue == null){
						if (ruleValue1.trim().equalsIgnoreCase("sysdate") || ruleValue1.trim().equalsIgnoreCase(TODAY)){ 
							dateRuleValue = curSysDate;
						}else{
	                        // A full timestamp pattern is tried first. A value without a time part
	                        // fails it, and the catch below retries with the date-only pattern,
	                        // giving midnight of that day.
	                        dateRuleValue = dateTimeFormat.parse(ruleValue1);
						}
						// The sysdate and TODAY results are cached as well, so later checks of the
						// same rule reuse curSysDate.
						timeStampRuleValueHash.put(rule.getRuleId(), dateRuleValue);
					}
				}catch(Exception e){
					 try{
						 dateRuleValue = dateFormat.parse(ruleValue1);
						 timeStampRuleValueHash.put(rule.getRuleId(), dateRuleValue); 
					 }catch (Exception e1){
						 // The rule value fits neither pattern. This is reported as a rule
						 // problem, not an item problem, and the operator checks are skipped.
						 this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.date", bsession), ruleValue1, rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap);
						 return false;
					 }
				}
			}
			if(ignoreTime){
				if(null != data){
					try {
						// Formatting and then parsing with the date-only pattern drops the time of
						// day. Both sides are cut to midnight, so "=" and the other operators
						// compare whole days only.
						Date newdata = dateFormat.parse(dateFormat.format(data));
						data = newdata;
					} catch (ParseException e) {
						// Keep the original value
					}
				}
		
				if(null != dateRuleValue){
					try {
						Date newdata = dateFormat.parse(dateFormat.format(dateRuleValue));
						dateRuleValue = newdata;
					} catch (ParseException e) {
						// Keep the original value
					}
				}
			}
			if (rule.getOperator().equals("=")) {
				if(null == data){
					if(null == dateRuleValue){
						itemOk = true;
					}else{
						itemOk = false;
					}
				}else{
					// A value present against a missing rule date fails, because Date.equals(null)
					// is false.
					itemOk = data.equals(dateRuleValue);
				}
				if (!itemOk){	
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.equal", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<>")) {
				if(null == data){
					if(null == dateRuleValue){
						itemOk = false;
					}else{
						itemOk = true;
					}
				}else{
					// A value present against a missing rule date passes.
					itemOk = !data.equals(dateRuleValue);
				}
				if (!itemOk){				
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.equal", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<")) {
				// The ordering operators fail whenever either side is missing.
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = data.before(dateRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<=")) {
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = (data.before(dateRuleValue) || data.equals(dateRuleValue));
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less.or.equal", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">")) {
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = data.after(dateRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">=")) {
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = (data.after(dateRuleValue) || data.equals(dateRuleValue));
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater.or.equal", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("BETWEEN")) {
				// BETWEEN fails without reading the second bound if the value or the first bound
				// is missing.
				if(null == data || null == dateRuleValue){
					itemOk = false;
				}else{
					Date dateRuleValue2 = null;
					String ruleValue2 = getRuleValue2Data(itemData, rule);
					try{
							// The upper-bound cache is read whatever the rule's object ids are.
							dateRuleValue2 = timeStampRuleValueHash2.get(rule.getRuleId());
						if(dateRuleValue2 == null){
							if (ruleValue2.trim().equalsIgnoreCase("sysdate") || ruleValue2.trim().equalsIgnoreCase(TODAY)){ 
							   dateRuleValue2 = curSysDate;
							}else if(ruleValue2!= null){
								dateRuleValue2 = dateTimeFormat.parse(ruleValue2);
							}
							timeStampRuleValueHash2.put(rule.getRuleId(), dateRuleValue2);
						}
					}catch(Exception e){
						try{
							 dateRuleValue2 = dateFormat.parse(ruleValue2);
							 timeStampRuleValueHash2.put(rule.getRuleId(), dateRuleValue2);
						}catch (Exception e1){
							 this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.date", bsession), ruleValue2, rule.getName()), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap,itemData.getValidationLevelInd());
							 return false;
						}						
					}
					// A second bound that could not be resolved fails the item instead of raising
					// a rule error.
					if(null == dateRuleValue2){
						itemOk = false;
					}else{ 
						// The upper bound is cut to the day here, because it was not loaded when
						// the other values were truncated above.
						if(ignoreTime){
							try {
								Date newdata = dateFormat.parse(dateFormat.format(dateRuleValue2));
								dateRuleValue2 = newdata;
							} catch (ParseException e) {
								// Keep the original value
							}
						}
						// The bounds may be given in either order. Both ends are inclusive through
						// the equals checks.
						if(dateRuleValue.before(dateRuleValue2)){
							itemOk = ((data.after(dateRuleValue) && data.before(dateRuleValue2)) || (data.equals(dateRuleValue) || data.equals(dateRuleValue2)));			
						}else{
							itemOk = ((data.after(dateRuleValue2) && data.before(dateRuleValue)) || (data.equals(dateRuleValue) || data.equals(dateRuleValue2)));			
						}
					}
					if (!itemOk){	
						this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.between", bsession), attrVal, ruleValue1, ruleValue2), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
					}
				}
			} 
		}
		return itemOk;
	}
	
	private boolean validateVarcharData(String data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, BformatAttr ruleApplyAttr, Session session, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		// Row -1 is passed when the value has no display row.
		return this.validateVarcharData(-1, data, rule, formatAttrName, cfaValue, itemData, ruleApplyAttr, session, missingMap);
	}

}
