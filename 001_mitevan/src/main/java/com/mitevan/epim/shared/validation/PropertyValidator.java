/*
 * Validates a list of properties against the rules attached to each one and returns one result
 * object per property carrying its error messages. It works either on each property's default
 * value or on current values supplied in a map keyed by property id. validateProperty first
 * registers every property so conditions and rule operands can refer to one another, then applies
 * each rule: checkConditions decides whether the rule applies, and a simple comparison or a
 * reflected call-out class judges the value. getValueObj turns the stored string into a typed
 * value, and failures are recorded through setError on the result object rather than returned.
 * Parsed IN lists, date operands and call-out instances are cached per instance, keyed by rule id,
 * condition id or class name.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.extensions.CustomPropertyObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class PropertyValidator
{
    /**
     * Supplies the locale messages and configuration values read below and in every error path; it
     * is static, so all instances share it.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    protected boolean autoCorrect = false;
    
    /**
     * Date pattern used for DATE values and as the second try for date operands, looked up by
     * locale with "MM/dd/yyyy" as the fallback; changing it changes what every date parse in this
     * class accepts.
     */
    private static final String inputDateFormat = env.getMessageByLocale("epim.input.date.format",null,"MM/dd/yyyy");
    /**
     * Date-time pattern used for DATETIME and TIMESTAMP values; rule, condition and IN operands
     * are tried with this pattern first and with the date pattern only when it fails.
     */
    private static final String inputDateTimeFormat = env.getMessageByLocale("epim.input.timestamp.format",null,"MM/dd/yyyy HH:mm:ss");
    /**
     * Configurable keyword that stands for the current date; "sysdate" is accepted next to it
     * everywhere, and both are compared case-insensitively.
     */
    private static final String TODAY = env.getConfig("epim.keyword.today","TODAY");
 
    /**
     * Captured once when the validator is created, so every TODAY or sysdate keyword resolves to
     * this same instant; an instance kept alive compares against its creation time, not the time
     * of each call.
     */
    private Date curSysDate = Calendar.getInstance().getTime(); 
 
    /**
     * Maps property id to its result object for the current call; conditions, rule operands and
     * call-out conversion look properties up here by id.
     */
    private HashMap<Long, CustomPropertyObject> propertyHash = new HashMap<>(); //temp hash map to store properties, used for validate process only
    /**
     * Parsed IN lists from a rule's value1, keyed by rule id; filled by loadInOperatorRuleList
     * and, like the other caches below, never cleared in this class.
     */
    private HashMap<Long, Collection<String>> INOperatorRuleValueHash = new HashMap<>();
    /**
     * Call-out validator instances keyed by class name, created once by reflection and reused by
     * every rule naming the same class.
     */
    private HashMap<String, CustomPropertyValidationAction> customRuleClassHash = new HashMap<>();
    
    /**
     * First date operand of a rule, keyed by rule id, so the operand is parsed only once per
     * instance and that parse is reused on later calls.
     */
    private HashMap<Long, Date> timeStampRuleValueHash = new HashMap<>();
    /**
     * Second date operand of a BETWEEN rule, keyed by rule id and filled only when a BETWEEN check
     * reaches it.
     */
    private HashMap<Long, Date> timeStampRuleValueHash2 = new HashMap<>();
    /**
     * First date operand of a condition, keyed by condition id, parsed once and reused by later
     * evaluations.
     */
    private HashMap<Long, Date> timeStampConditionValueHash = new HashMap<>();
    /**
     * Second date operand of a BETWEEN condition, keyed by condition id.
     */
    private HashMap<Long, Date> timeStampConditionValueHash2 = new HashMap<>();
    /**
     * Parsed IN lists from a condition's value1, keyed by condition id; a failed load stores
     * nothing, so the load is tried again next time.
     */
    private HashMap<Long, Collection<String>> INOperatorConditionValueHash = new HashMap<>();
    
    /**
     * Checks each property's default value instead of a current value, so no value map is needed;
     * rule and condition operands are read the same way in both modes.
     */
    public List<CustomPropertyObject> validateDefaultProperty(List<Bproperty> propertyList) {
        return validateProperty(propertyList, true, null);
    }
    
    /**
     * Checks current values taken from propValueHash by property id; a property whose id is
     * absent, or whose own value collection is null, is treated as having no value.
     */
    public List<CustomPropertyObject> validateProperty(List<Bproperty> propertyList, HashMap<Long, BpropertyValue> propValueHash) {
        return validateProperty(propertyList, false, propValueHash);
    }
    
    /**
     * Returns result objects in the order of the input list; each carries the error messages added
     * while its rules ran.
     */
    private List<CustomPropertyObject> validateProperty(List<Bproperty> propertyList, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        //validate property, return list of property object with build in validation status and error messages
        ArrayList<CustomPropertyObject> customPropertyObjectList = new ArrayList<>();

        // Reset before anything else, so ids from an earlier call cannot be resolved by this
        // call's conditions; the caches of parsed operands are not reset.
        propertyHash = new HashMap<>();
        
        // A null or empty list gives an empty result, with propertyHash already emptied.
        if (propertyList == null || propertyList.size() == 0) {
            return customPropertyObjectList;
        }
        //load all properties to hash, since each property might be a condition or a rule target property for other propert's rule (this check can be done only when all properties have been loaded
        Iterator<Bproperty> iter = propertyList.iterator();
        // First pass registers every property before any rule runs, since a condition or rule
        // operand may name a property that comes later in the list; a duplicate id leaves the last
        // object in the map, and both entries then share it.
        while(iter.hasNext()) {
            Bproperty prop = iter.next();

            CustomPropertyObject propertyObj = new CustomPropertyObject();
            propertyObj.setProperty(prop);
            propertyHash.put(prop.getPropertyId(), propertyObj);
        }
        // Second pass fetches the registered object rather than creating one, so errors recorded
        // through a condition lookup and through the property's own rules land on the same object.
        iter = propertyList.iterator();
        while(iter.hasNext()) {
            Bproperty prop = iter.next();
            
            CustomPropertyObject propertyObj = propertyHash.get(prop.getPropertyId());
            
            // A property with no rules still gets a result object, with no errors.
            if (prop.getBrules() != null && prop.getBrules().size() != 0) {
            	Iterator<Brule> ruleIter = prop.getBrules().iterator();
                while (ruleIter.hasNext()) {
                	Brule rule = ruleIter.next();
                    // Rules run in collection order and every rule runs even after an earlier one
                    // failed, so one property can collect several messages.
                    validatePropertyOnRule(propertyObj, rule, propertyList, checkDefault, propValueHash); //apply all rule on the property
                }
            }
            customPropertyObjectList.add(propertyObj);
        }
        return customPropertyObjectList;
    }
    /**
     * Returns 1 when the rule's conditions hit an error or the rule itself fails, otherwise 0,
     * including when any argument is missing and nothing is checked.
     */
    private long validatePropertyOnRule(CustomPropertyObject propertyObj, Brule rule, List<Bproperty> propertyList,  boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash
    ) {
        if (propertyObj == null || propertyObj.getProperty() == null || rule == null) {
            return 0; 
        }
        logger.log(Level.INFO,"enter apply rule: [" + rule.getRuleId() +" - " + rule.getName() +"] to proerty :[" + propertyObj.getProperty().getPropertyName() + "]");
        
        long errorCounter = 0;
        StringBuffer errMsg = new StringBuffer();

        // Conditions read values from the same source as the rule, defaults or current values, as
        // chosen by checkDefault.
        boolean conditionResult = checkConditions(propertyObj, propertyList, false, rule, errMsg,checkDefault, propValueHash);
        // A false result with an empty errMsg means the rule does not apply and nothing is
        // recorded; only a condition error, such as an unknown property or an unparsable operand,
        // adds a message, and it is recorded without a rule, so no rule name is prefixed.
        if(!conditionResult) {
            if( errMsg.length() != 0) {
                logger.log(Level.INFO,"error in checking condition:[" + errMsg.toString() + "]");
                setError(propertyObj, checkDefault, propValueHash,null,errMsg.toString());
                errorCounter++;
            }
        }
        else {
        
            //only perform validation if condition is met
            if( rule.getRuleTypeCode() != null) {
                // Type "1" compares the value with the rule's operator and operands; type "2"
                // hands the value to a class named in value1. Any other or null type code performs
                // no check and counts no error.
                if (rule.getRuleTypeCode().equals("1")) { //simple rule
                    if( !validateDataWithSimpleRule(propertyObj, rule, checkDefault,propValueHash)) {
                        errorCounter++;
                    }
                }
                else if (rule.getRuleTypeCode().equals("2")) { //call out rule
                    if( !validateDataWithCallOutRule(propertyObj, rule, propertyList, checkDefault, propValueHash)) {
                        errorCounter++;
                    }
                }
            }
        }
        return errorCounter;
    }


    /**
     * A null result object gives null; otherwise the read is delegated to the overload that takes
     * the property itself.
     */
    private static String getValueStr(CustomPropertyObject propertyObj, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) throws Exception {
        if ( propertyObj == null) {
            return null;
        }
        return getValueStr(propertyObj.getProperty(), checkDefault, propValueHash);
    }

    /**
     * Picks the raw string: the property's default when checkDefault is set, else the current
     * value from the map. A null means no value; a blank string is returned unchanged and callers
     * decide how to treat it.
     */
    private static String getValueStr(Bproperty property, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) throws Exception {
        String dataStr = null;
        if (checkDefault) {
            dataStr = property.getDefaultValue();
        }
        else {
            BpropertyValue proValue = getPropertyValue(property,propValueHash);
            if (proValue != null) {
                dataStr = proValue.getPropertyValue();
            }
        }
        return dataStr;
    }

    /**
     * Returns null unless the property has a non-null value collection and the map is non-null and
     * non-empty; the lookup itself uses only the property id, so the collection serves only as a
     * precondition.
     */
    private static BpropertyValue getPropertyValue(Bproperty property, HashMap<Long, BpropertyValue> propValueHash) {
        if (property == null || property.getBpropertyValues() == null || propValueHash == null || propValueHash.size() == 0) {
            return null;
        }
        return propValueHash.get(property.getPropertyId());
    }

    /**
     * Converts stringVal to the type named by the property's data type, matched
     * case-insensitively: Integer, Double, Date, BigInteger, Boolean, or a trimmed String for
     * VARCHAR and any unlisted type. On a failed conversion it records a data type error on
     * propertyObj and then throws, so callers catch Exception and do not record the error again.
     * stringVal must be non-null.
     */
    private Object getValueObj(CustomPropertyObject propertyObj, String stringVal, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) throws Exception {

		Object valueObject = null;

		if (propertyObj == null || propertyObj.getProperty() == null) {
			return null;
		}
		Bproperty property = propertyObj.getProperty();

        if( property.getDataType().equalsIgnoreCase("INTEGER")) {
			logger.log(Level.INFO, "\t\t Integer");
			try {
				valueObject = new Integer(stringVal);
			} catch (NumberFormatException ex) {
                //determine type of exception
                try {
                    Long.valueOf(stringVal);
                    String reason = env.getMessageByLocale("property.validation.error.datatype.integer.too.big",null);
                    setError( propertyObj, checkDefault, propValueHash,null,reason, stringVal);
                }
                catch(NumberFormatException ne) {
                    String reason = env.getMessageByLocale("property.validation.error.datatype.integer",null);
                    setError( propertyObj, checkDefault,propValueHash,null,reason, stringVal);
                }
				throw ex;
			}
		} else if( property.getDataType().equalsIgnoreCase("DECIMAL")) {
			logger.log(Level.INFO, "\t\t Decimal");
			try {
				// DECIMAL accepts anything Double parses, so "1e3" becomes 1000.0.
				valueObject = new Double(stringVal);
			} catch (NumberFormatException ex) {
				String reason = env.getMessageByLocale("property.validation.error.datatype.number",null);
				setError( propertyObj, checkDefault, propValueHash,null, reason,stringVal);
				throw ex;
			}
		} else if( property.getDataType().equalsIgnoreCase("DATE")) {
			logger.log(Level.INFO, "\t\t Date");
			SimpleDateFormat dateFormat = new SimpleDateFormat(inputDateFormat);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			dateFormat.setLenient(false);

			//handling keyword
			if (stringVal.equalsIgnoreCase(TODAY) || stringVal.equalsIgnoreCase("sysdate")) {
				// The keyword gives the instance's captured current date. The date branches of
				// doCheckCondition and validateDataWithSimpleRule test instanceof Date on this
				// value.
				valueObject = curSysDate;
			}else {
			  try {
				// Dashes become slashes, so "01-15-2024" parses like "01/15/2024" under the
				// default pattern; operands in rules and conditions get no such replacement.
				String testStr = stringVal.toString().replace('-','/');
				valueObject = dateFormat.parse(testStr);
			  } catch (java.text.ParseException ex) {
				String reason = env.getMessageByLocale("property.validation.error.datatype.date",null);
				setError( propertyObj,checkDefault,propValueHash,null,reason, stringVal);
				// A plain Exception replaces the ParseException; callers catch Exception, so only
				// the recorded message tells what went wrong.
				throw new Exception();
			  }
			}

		} else if( property.getDataType().equalsIgnoreCase("DATETIME")) {
			// DATETIME needs the time fields of the date-time pattern, so a value holding only a
			// date fails here and records the timestamp error.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(inputDateTimeFormat);
			dateTimeFormat.setLenient(false);

			//handling keyword
			if (stringVal.equalsIgnoreCase(TODAY) || stringVal.equalsIgnoreCase("sysdate")) {
				valueObject = curSysDate;
			}else {
			  logger.log(Level.INFO, "\t\t dateTime");
			  try {
				String testStr = stringVal.toString().replace('-','/');
				valueObject = dateTimeFormat.parse(testStr);
			  } catch (java.text.ParseException ex) {
				String reason = env.getMessageByLocale("property.validation.error.datatype.timestamp",null);
				setError(propertyObj, checkDefault,propValueHash,null,reason, stringVal);
				throw new Exception();
			  }
			}

		} else if( property.getDataType().equalsIgnoreCase("TIMESTAMP")) {
			logger.log(Level.INFO, "\t\t TimeStamp");
			// TIMESTAMP is parsed exactly like DATETIME, with the same keyword and dash handling
			// and the same error message.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(inputDateTimeFormat);
			dateTimeFormat.setLenient(false);

			//handling keyword
			if (stringVal.equalsIgnoreCase(TODAY) || stringVal.equalsIgnoreCase("sysdate")) {
				valueObject = curSysDate;
			}else {

			  try {
				String testStr = stringVal.toString().replace('-','/');
				valueObject = dateTimeFormat.parse(testStr);
			  } catch (java.text.ParseException ex) {
				String reason = env.getMessageByLocale("property.validation.error.datatype.timestamp",null);
				setError(propertyObj, checkDefault,propValueHash,null,reason, stringVal);
				throw new Exception();
			  }
			}
		} else if( property.getDataType().equalsIgnoreCase("BIGINT")) {
			logger.log(Level.INFO, "\t\t BigInt");
			try {
				// BigInteger has no size limit, so only a string that is not a whole number fails,
				// for example "12.5", and it gets the integer message.
				valueObject = new BigInteger(stringVal);
			} catch (NumberFormatException ex) {
				String reason = env.getMessageByLocale("property.validation.error.datatype.integer",null);
				setError( propertyObj, checkDefault, propValueHash,null,reason, stringVal);
				throw new Exception();
			}
		} else if( property.getDataType().equalsIgnoreCase("BOOLEAN")) {
			logger.log(Level.INFO, "\t\t Boolean");
			// Only the first character after trimming decides: "yes" gives 'Y' and true, "0" gives
			// false, "maybe" gives 'M' and a boolean error.
			String booleanCheckString = stringVal.toString().trim().toUpperCase().substring(0, 1);
			if(booleanCheckString.equals("T") || (booleanCheckString.equals("Y")) || booleanCheckString.equals("1")) {
			  valueObject = new Boolean(true);
			} else if(booleanCheckString.equals("F") || (booleanCheckString.equals("N")) || booleanCheckString.equals("0")) {
			  valueObject = new Boolean(false);
			} else {
			  String reason = env.getMessageByLocale("property.validation.error.datatype.boolean",null);
			  setError(propertyObj, checkDefault,propValueHash,null,reason, stringVal);
			  throw new Exception();
			} 
		} else if( property.getDataType().equalsIgnoreCase("CURRENCY")) {
			logger.log(Level.INFO, "\t\t Currency");
			try {
			  // CURRENCY is converted to Double like DECIMAL and fails with the same number
			  // message.
			  valueObject = new Double(stringVal);
			} catch (NumberFormatException ex) {
			  String reason = env.getMessageByLocale("property.validation.error.datatype.number",null);
			  setError(propertyObj, checkDefault,propValueHash,null,reason, stringVal);
			  throw new Exception();
			}
		} else {
			// VARCHAR and every data type not named above end up here as a trimmed string.
			logger.log(Level.INFO, "\t\t VARCHAR");

			// TO DO for checking defined value list --> code set
			boolean checkTypeOnly = false;
			if (checkTypeOnly) {
			  // skip
			}
			else if (property.getBcodeSet() != null ) {
			  long codeSetId = property.getBcodeSet().getCodeSetId();

			}

			// trim string value if it exceeds allowed length
			if (property.getPropertySize() != null && property.getPropertySize().intValue() > 0 ) {
			  
			  logger.log(Level.INFO, "\t\t attribute size of " + property.getPropertySize());
			  // Length is measured after trimming: with size 5, " abcdefg " trims to "abcdefg" of
			  // 7 characters, the value becomes "abcde" and a length error is recorded, but
			  // nothing is thrown, so the checks that follow run on the shortened value.
			  if (stringVal.toString().trim().length() > property.getPropertySize().intValue()) {

				valueObject = stringVal.toString().trim().substring(0,property.getPropertySize().intValue());
				String reason = env.getMessageByLocale("property.validation.error.dataType.length",null);
				setError( propertyObj, checkDefault,propValueHash,null,reason, stringVal.toString(),property.getPropertySize());
			  }
			  else {
				valueObject = stringVal.toString().trim();
			  }
			}
			else {
			  // A null or non-positive size means no limit, and the value is only trimmed.
			  valueObject = stringVal.toString().trim();
			}
		} // end if
		return valueObject;
    } // end getValueObj

    /**
     * Decides whether a rule applies. With no conditions it always applies. andOrInd of 1 ORs the
     * conditions, while null or any other value ANDs them. Evaluation stops early, so later
     * conditions are neither evaluated nor able to add messages; errMsg collects messages across
     * the conditions and the caller reads it afterwards.
     */
    private boolean checkConditions(CustomPropertyObject propertyObj, List<Bproperty> propertyList, boolean fillMap, Brule rule, StringBuffer errMsg, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        boolean conditionTrue = true;
        logger.log(Level.INFO,"enter check rule conditions for :" + rule.getRuleId() + " - " + rule.getName() );
        if (rule.getBconditions() != null && rule.getBconditions().size() > 0) {
            // A null indicator counts as 0, which selects AND.
            int isORInd = (rule.getAndOrInd() == null) ? 0 : rule.getAndOrInd().intValue();
            if ( isORInd == 1) {
                logger.log(Level.INFO,"	OR all conditions");
                //OR all conditions
                conditionTrue = false;
                Iterator<Bcondition> iter = rule.getBconditions().iterator();
                while (iter.hasNext()) {
                    Bcondition condition = iter.next();
            
                    boolean conditionResult = doCheckCondition(propertyObj, propertyList, condition, errMsg, checkDefault, propValueHash);

                    if (conditionResult) {
                        conditionTrue = true;
                        break;
                    }
                    // An OR chain stops at the first condition that wrote a message, even when a
                    // later condition would have been true, and the rule is then skipped with that
                    // error.
                    if( errMsg.length() != 0) {
                        //stop on error, condition stays false
                        break;
                    }
                }
            }
            else {
                //AND all conditions
                logger.log(Level.INFO,"	AND all conditions");
                // AND starts true and turns false at the first condition that fails.
                conditionTrue = true;
                Iterator<Bcondition> iter = rule.getBconditions().iterator();
                while (iter.hasNext()) {
                    Bcondition condition = iter.next();
                    boolean conditionResult = doCheckCondition(propertyObj, propertyList, condition, errMsg, checkDefault, propValueHash);
                    // A condition that failed with a message also returns false, so an error ends
                    // the AND chain as well.
                    if (!conditionResult) {
                        conditionTrue = false;
                        break;
                    }
                }
            } //end if OR
        }
        logger.log(Level.INFO,"	condition is "+ conditionTrue);
        return conditionTrue;
    }
    
    /**
     * Evaluates one condition against either the rule's own property, when objectId is null, or
     * the property with that id in propertyHash. Returns whether the condition holds and writes to
     * errMsg only for configuration or parse problems, which the caller turns into an error.
     */
    private boolean doCheckCondition(CustomPropertyObject propertyObj, List<Bproperty> propertyList, Bcondition condition,
         StringBuffer errMsg, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash
    ) {
        logger.log(Level.INFO,"enter");
        boolean conditionTrue = true;
        if (condition == null )
        {
            logger.log(Level.INFO,"	condition is null");
            return true;
        }
        logger.log(Level.INFO,"check condition:" + condition.getConditionId() );
        Object dataObj;
        String dataStr;
        CustomPropertyObject conditionPropertyObj;

        if (condition.getObjectId() == null) {
            logger.log(Level.INFO,"check condition property is itself");
            conditionPropertyObj = propertyObj;
        }
        else
        {
            conditionPropertyObj =  propertyHash.get(condition.getObjectId());
        }
        // An objectId that is not among this call's properties makes the condition false with a
        // message naming the rule's own property.
        if (conditionPropertyObj == null) {
            conditionTrue = false;
            String invlaidPropertyName = (propertyObj.getProperty().getPropertyName() != null)? propertyObj.getProperty().getPropertyName():"";
            errMsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.invalid.property.data",null),invlaidPropertyName));
            return conditionTrue;
        }
        logger.log(Level.INFO,"condition property is "+ conditionPropertyObj.getProperty().getName())	;
        try {
            // The value is read from the condition's property, in the same default or current mode
            // as the rule.
            dataStr = getValueStr(conditionPropertyObj, checkDefault, propValueHash);
            dataObj = null;
            if (dataStr != null) {
                dataObj = getValueObj(conditionPropertyObj, dataStr, checkDefault, propValueHash);
            }
        } catch (Exception ex) {//if can't convert to target data type, return true
            // A value that cannot be converted counts as meeting the condition, so the rule still
            // runs; getValueObj has already recorded the data type error on the condition's
            // property.
            return true;
        }

        Bproperty conditionProp = conditionPropertyObj.getProperty();

        // IS NULL and IS NOT NULL treat a blank string as null and work for every data type; IN
        // compares typed values. Every other operator falls through to the type-specific checks
        // below.
        if (condition.getOperator() != null) {
            if( condition.getOperator().equals( "IS NULL")) {
                logger.log(Level.INFO,"checking condition operator is null for value [" + dataStr +"]");
                if(dataStr == null || dataStr.trim().equals("") ) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else if( condition.getOperator().equals("IS NOT NULL")) {
                logger.log(Level.INFO,"checking condition operator is not null for value [" + dataStr +"]");
                if(dataStr != null && !dataStr.trim().equals("")) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else if( condition.getOperator().equals("IN")) {
                return doCheckConditionWithINOperator(dataObj,condition,conditionProp,errMsg);
            }
        }
        // Data type names here are matched case-sensitively, unlike in getValueObj; a type that
        // matches none of these branches makes the condition false.
        if( conditionProp.getDataType().equals("VARCHAR") ) {
            return doCheckVarcharCondition(dataStr, condition, errMsg);
        }
        else if( conditionProp.getDataType().equals("INTEGER") || conditionProp.getDataType().equals("DECIMAL") || conditionProp.getDataType().equals("BIGINT")
                || conditionProp.getDataType().equals("CURRENCY") ) {
            // INTEGER, DECIMAL, BIGINT and CURRENCY are all compared as a Double parsed from the
            // raw string; an empty string gives null, which the number check treats as no value.
            Double numData = null;
            if (dataStr != null && dataStr.length() != 0) {
                try {
                    numData = Double.valueOf(dataStr);
                }
                catch(Exception e) {
                    errMsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.not.number",null),dataStr));
                    return false;
                }
            }
            return doCheckNumberCondition(numData, condition, errMsg);
        }
        else if( conditionProp.getDataType().equals("DATE")) {
            Date obj = null;
            if (dataObj != null) {
                if (!(dataObj instanceof Date)) {
                    errMsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.not.date",null),dataStr));
                    return false;
                }
                obj = (Date) dataObj;
            }
            return doCheckTimeStampCondition(obj, condition, errMsg, true);
        }
        else if( conditionProp.getDataType().equals("DATE") || conditionProp.getDataType().equals("DATETIME") || conditionProp.getDataType().equals("TIMESTAMP")) {
            Date obj = null;
            if (dataObj != null) {
                if (!(dataObj instanceof Date)) {
                    errMsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.not.date",null),dataStr));
                    return false;
                }
                obj = (Date) dataObj;
            }
            return doCheckTimeStampCondition(obj, condition, errMsg, false);
        }
        else if( conditionProp.getDataType().equals("BOOLEAN")) {
            // A null value passes through as a null Boolean, which the boolean check treats as no
            // value.
            if (dataObj != null && !(dataObj instanceof Boolean)) {
                errMsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.not.boolean",null),dataStr));
                return false;
            }
            return doCheckBooleanCondition((Boolean) dataObj, condition, errMsg);
        }
        return false;
    }
    
    /**
     * Tests whether the typed value equals any entry of the comma-separated list in the
     * condition's value1, compared in the property's type. The list is parsed once per condition
     * id. An entry that cannot be parsed in that type, met before a match, makes the result false
     * with a message.
     */
    private boolean doCheckConditionWithINOperator(Object data, Bcondition condition, Bproperty conditionProp, StringBuffer errmsg) {
        logger.log(Level.INFO,"checking condition operator in" );
        Collection<String> conditionValueList = (Collection) INOperatorConditionValueHash.get(condition.getConditionId());

        // On a load failure the message is appended and nothing is cached, so the next evaluation
        // loads again.
        if (conditionValueList == null ) {
            try {
                conditionValueList = loadInOperatorConditionList(condition);
            }
            catch(Exception e) {
                errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.load.in.condition",null),condition.getValue1()));
            }
        }

        // Without a list, only a missing value satisfies IN.
        if (conditionValueList == null ) {
            logger.log(Level.INFO,"checking condition in value list is null checking value [" + data + "]");
            if(data == null)
                return true;
            else
                return false;
        }

        Iterator<String> iter = conditionValueList.iterator();
        boolean found = false;
        while (iter.hasNext())
        {
            String conditionValue = iter.next();
            logger.log(Level.INFO,"checking condition  value list [" + conditionValue + "] against value [" + data  + "]" );
            // A null value matches only an empty entry, and a non-null value skips empty entries,
            // so the type branches below never see an empty entry.
            if( data == null )
            {
                if(conditionValue == null || conditionValue.length() == 0)
                {
                    found = true;
                    break;
                }
            }
            else if (conditionValue == null || conditionValue.length() == 0)
            {

            }
            else if( conditionProp.getDataType().equalsIgnoreCase("VARCHAR"))
            {
                String strData = (String) data;
                if( strData.equals(conditionValue ))
                {
                    found = true;
                    break;
                }
            }
            else if( conditionProp.getDataType().equalsIgnoreCase("INTEGER"))
            {

                // The entry is parsed as a double and both sides are cut to int, so entry "5.9"
                // matches value 5.
                Integer intData = (Integer) data;
                try{
                Double conditionData = new Double(conditionValue);
                    if( intData.intValue() == conditionData.intValue())
                    {
                        found = true;
                        break;
                    }
                }
                catch(Exception e) {
                    errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.number",null),conditionValue));
                    return false;
                }

            }
            else if( conditionProp.getDataType().equalsIgnoreCase("DECIMAL") || conditionProp.getDataType().equalsIgnoreCase("CURRENCY") )
            {

                // Double.equals compares exact values, so entry "1.10" matches 1.1.
                Double doubleData = (Double) data;
                try{
                    Double conditionData = new Double(conditionValue);
                    if( doubleData.equals(conditionData ))
                    {
                        found = true;
                        break;
                    }
                }
                catch(Exception e) {
                    errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.number",null),conditionValue));
                    return false;
                }

            }
            else if( conditionProp.getDataType().equalsIgnoreCase("BIGINT"))
            {

                // BIGINT values are compared through their double value.
                BigInteger intData = (BigInteger) data;
                try{
                    Double conditionData = new Double(conditionValue);
                    if( intData.doubleValue() == conditionData.doubleValue())
                    {
                        found = true;
                        break;
                    }
                }
                catch(Exception e) {
                    errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.number",null),conditionValue));
                    return false;
                }

            }
            else if( conditionProp.getDataType().equalsIgnoreCase("DATE")  || conditionProp.getDataType().equalsIgnoreCase("DATETIME") || conditionProp.getDataType().equalsIgnoreCase("TIMESTAMP") )
            {

                // Entries are tried as date-time first and then as date; these formats are not
                // made strict, and no dash replacement is applied to the entry.
                SimpleDateFormat dateFormat = new SimpleDateFormat(inputDateFormat);
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat(inputDateTimeFormat);
                Date dateData = (Date) data;
                Date conditionData = null;

				//handling keyword
				if (conditionValue.trim().equalsIgnoreCase("sysdate") || conditionValue.trim().equalsIgnoreCase(TODAY)) {
					conditionData = curSysDate;
				}else {

					try {
						conditionData = dateTimeFormat.parse(conditionValue);
					} catch (Exception e) {
						try {
							conditionData = dateFormat.parse(conditionValue);
						} catch (Exception e1) {
							errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.date",null),conditionValue));
							return false;
						}
					}
                }
                // Date.equals compares to the millisecond, so a DATE value, which parses to
                // midnight, matches only an entry whose time is also midnight.
                if( dateData.equals(conditionData ) )
                {
                    found = true;
                    break;
                }

            }
            else if( conditionProp.getDataType().equalsIgnoreCase("BOOLEAN"))
            {
                Boolean booleanData = (Boolean) data;
                Boolean conditionData = null;

                // The first character decides, as in getValueObj: "Yes" and "1" give true, "No"
                // and "0" give false.
                char c = conditionValue.toUpperCase().charAt(0);
                if (c == 'T' || c == 'Y' || c == '1')
                    conditionData = new Boolean(true);
                else if (c == 'F' || c == 'N' || c == '0')
                    conditionData = new Boolean(false);
                else
                {
                    errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.boolean",null),conditionValue));
                    return false;
                }
                if( booleanData.equals(conditionData ))
                {
                    found = true;
                    break;
                }

            }
        }
        return found;
    }
    
    /**
     * Splits value1 on commas, with double quotes as the text qualifier, through
     * StringUtils.getListFromCSV; a null result becomes an empty list so that a cached entry is
     * never null. Exceptions from the split reach the caller.
     */
    private Collection<String> loadInOperatorConditionList(Bcondition condition) throws Exception{
        String escapeTextQualifier = "\"";
        Collection<String> conditionStrList = StringUtils.getListFromCSV(condition.getValue1(),escapeTextQualifier,",");

        if (conditionStrList == null)
        {
            conditionStrList = new ArrayList<>();
        }
        INOperatorConditionValueHash.put(condition.getConditionId(), conditionStrList);
    return conditionStrList;
    }

    
    /**
     * Compares a VARCHAR condition value, the raw string with no trimming or truncation, against
     * the operand; a missing condition or operator counts as met.
     */
    private boolean doCheckVarcharCondition(String data, Bcondition condition, StringBuffer errMsg) {

        boolean conditionTrue = true;
        if (condition == null || condition.getOperator() == null) {
            return conditionTrue;
        }
		// The operand is either literal value1 or another property's default value.
		String conditionValue1 = getConditionValue1Data(condition);
		if( condition.getOperator().equals("=")) {
		  // "=" is case-sensitive, and a missing value equals only a missing operand.
		  if (data == null) {
			if (conditionValue1 == null) {
			  conditionTrue = true;
			}
			else{
			  conditionTrue = false;
			}
		  }
		  else {
			conditionTrue = (data.equals(conditionValue1));
		  }
		}
		else if( condition.getOperator().equals("<>")) {
		  // "<>" is the exact opposite of "=", including the case where both sides are missing.
		  if (data == null) {
			if (conditionValue1 == null) {
			  conditionTrue = false;
			}
			else {
			  conditionTrue = true;
			}
		  }
		  else {
			conditionTrue = !(data.equals(conditionValue1));
		  }
		}
		else if( condition.getOperator().equals("<"))
		{
		}
		else if( condition.getOperator().equals("<="))
		{
		}
		else if( condition.getOperator().equals(">"))
		{
		}
		else if( condition.getOperator().equals(">="))
		{
		}
		else if( condition.getOperator().equals("BETWEEN"))
		{
		}
		else if( condition.getOperator().equals("LIKE"))
		{

       // LIKE is a plain substring test with no wildcard handling: data "abcdef" with operand "cd"
       // matches at offset 2, where "cdef" starts with "cd"; an operand longer than the data never
       // matches.
       if (data == null) {
           if (conditionValue1 == null) {
             conditionTrue = true;
           }
           else{
             conditionTrue = false;
           }
       }
       else if (conditionValue1 == null) {
           conditionTrue = false;
       }
       else {
           conditionTrue = false;
           int conditionValueLen = conditionValue1.length();
           int dataLen = data.length();
           if (conditionValueLen <= dataLen) {
             // The last offset tried is dataLen minus the operand length, the last place the
             // operand can still fit.
             for (int i=0; i<=(dataLen - conditionValueLen); i++) {
                 String subStr = data.substring(i);
                 if (subStr.startsWith(conditionValue1)) {
                     //found
                     conditionTrue = true;
                     break;
                 }
             }
           }
       }
    }
    return conditionTrue;
  }

    /**
     * Resolves a condition's first operand: when value1ObjectId is set, the default value of that
     * property in propertyHash, or null if it is absent, never its current value, even when
     * current values are being checked; otherwise the literal value1.
     */
    private String getConditionValue1Data(Bcondition condition) {

		String value = null;
		if( condition.getValue1ObjectId() != null)
		{
		  Long key = condition.getValue1ObjectId();
		  CustomPropertyObject propertyObject =  propertyHash.get(key);
		  if( propertyObject != null)
		  {
			value = propertyObject.getProperty().getDefaultValue();
		  }
		}
		else {
		  value = condition.getValue1();
		}
		return value;
    }

    /**
     * Resolves the second operand the same way from value2ObjectId or value2.
     */
    private String getConditionValue2Data(Bcondition condition) {

		String value = null;
		if( condition.getValue2ObjectId() != null)
		{
		  Long key = condition.getValue2ObjectId();
		  CustomPropertyObject propertyObject =  propertyHash.get(key);
		  if( propertyObject != null)
		  {
			value = propertyObject.getProperty().getDefaultValue();
		  }
		}
		else {
		  value = condition.getValue2();
		}
		return value;
    }

    /**
     * Compares a number condition value with its operand, both as doubles. An operand that does
     * not parse writes a message and returns false. "=" and "<>" treat two missing sides as equal,
     * while a comparison with either side missing is false.
     */
    private boolean doCheckNumberCondition(Double data, Bcondition condition, StringBuffer errmsg) {

        boolean conditionOk = true;
        if (condition == null || condition.getOperator() == null) {
            return conditionOk;
        }

			// The operand is parsed before the operator is known, so an unparsable operand fails
			// every operator, BETWEEN included.
			String conditionValue1 = getConditionValue1Data(condition);  //get the actual data
			Double numConditionValue = null;
			if(conditionValue1 != null && conditionValue1.length() != 0) {

			  try {
				numConditionValue = Double.valueOf(conditionValue1);
			  }
			  catch(Exception e) {
				errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.number",null),conditionValue1));
				return false;
			  }
			}

		  if( condition.getOperator().equals("=")) {
			  if (data == null) {
				if (numConditionValue == null) {
				  conditionOk = true;
				}
				else {
				  conditionOk = false;
				}
			  }
			  else if (numConditionValue == null) {
				conditionOk = false;
			  }
			  else {
				conditionOk = (data.doubleValue() == numConditionValue.doubleValue());
			  }
			}
			else if( condition.getOperator().equals("<>")) {
			  // With a value present and no operand, "<>" holds, and with no value but an operand
			  // present it also holds.
			  if (data == null) {
				if (numConditionValue == null) {
				  conditionOk = false;
				}
				else {
				  conditionOk = true;
				}
			  }
			  else if (numConditionValue == null) {
				conditionOk = true;
			  }
			  else {
				conditionOk = (data.doubleValue() != numConditionValue.doubleValue());
			  }
			}
			else if( condition.getOperator().equals("<"))
			{
			  if (data == null || numConditionValue == null) {
				conditionOk = false;
			  }
			  else {
				conditionOk = (data.doubleValue() < numConditionValue.doubleValue());
			  }

			}
			else if( condition.getOperator().equals("<="))
			{
			  if (data == null || numConditionValue == null) {
				conditionOk = false;
			  }
			  else {
				conditionOk = (data.doubleValue() <= numConditionValue.doubleValue());
			  }
			}
			else if( condition.getOperator().equals(">"))
			{
			  if (data == null || numConditionValue == null) {
				conditionOk = false;
			  }
			  else {
				conditionOk = (data.doubleValue() > numConditionValue.doubleValue());
			  }
			}
			else if( condition.getOperator().equals(">=")) {
			  if (data == null || numConditionValue == null) {
				conditionOk = false;
			  }
			  else {
				conditionOk = (data.doubleValue() >= numConditionValue.doubleValue());
			  }
			}
			else if( condition.getOperator().equals("BETWEEN")) {

			  // BETWEEN is inclusive and takes its bounds in either order: value1 10 and value2 5
			  // check 5 <= data <= 10, so 7 passes and 11 fails.
			  String conditionValue2 = getConditionValue2Data(condition);
			  if (data == null || numConditionValue == null) {

				conditionOk = false;
			  }
			  else {

				Double numConditionValue2 = null;

				try {
				  // A missing second operand also ends in the catch below, since
				  // Double.valueOf(null) throws.
				  numConditionValue2 = Double.valueOf(conditionValue2);
				}
				catch(Exception e) {
				  errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.number",null),conditionValue2));

				  return false;
				}

				if (numConditionValue.doubleValue() <= numConditionValue2.doubleValue()) {
				  conditionOk = (data.doubleValue() >= numConditionValue.doubleValue() && data.doubleValue() <= numConditionValue2.doubleValue());
				}
				else {
				  conditionOk = (data.doubleValue() >= numConditionValue2.doubleValue() && data.doubleValue() <= numConditionValue.doubleValue());
				}
			  }
        }
    // An operator not handled above, such as LIKE, leaves the condition true.
    return conditionOk;
  }

    /**
     * Compares a date condition value with its operand; with ignoreTime, both are cut to the
     * calendar day first. Returns false with a message when the operand is neither a date-time nor
     * a date, and true for a missing condition or operator.
     */
    private boolean doCheckTimeStampCondition(Date data, Bcondition condition, StringBuffer errmsg, boolean ignoreTime) {

       boolean conditionOk = true;

       SimpleDateFormat dateFormat = new SimpleDateFormat(inputDateFormat);
       SimpleDateFormat dateTimeFormat = new SimpleDateFormat(inputDateTimeFormat);
       if (condition == null || condition.getOperator() == null) {
           return conditionOk;
       }
       Date dateConditionValue = null;

       String conditionValue1 = getConditionValue1Data(condition);
       if(conditionValue1 != null && conditionValue1.length() != 0) {
			  try {

				// The operand is parsed once per condition id: a keyword maps to curSysDate, any
				// other text is tried with the date-time pattern and then with the date pattern,
				// so "01/31/2024" becomes midnight of that day.
				dateConditionValue = timeStampConditionValueHash.get(condition.getConditionId());
				if( dateConditionValue == null )
				{
					//handling keyword
				  if (conditionValue1.trim().equalsIgnoreCase("sysdate") || conditionValue1.trim().equalsIgnoreCase(TODAY)) {
					  dateConditionValue = curSysDate;
				  }else if(conditionValue1 != null) {
					dateConditionValue = dateTimeFormat.parse(conditionValue1);
				  }

				  timeStampConditionValueHash.put(condition.getConditionId(), dateConditionValue);
				}
			  } catch (Exception e) {
				try {

				  // Only a value that also fails the date pattern produces the not-date message.
				  dateConditionValue = dateFormat.parse(conditionValue1);
				  timeStampConditionValueHash.put(condition.getConditionId(), dateConditionValue);
				} catch (Exception e1) {

				  errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.date",null),conditionValue1));
				  return false;
				}
			}
       }

       // Formatting and reparsing with the date pattern drops the time: 01/15/2024 14:30 becomes
       // 01/15/2024 00:00, so "=" then compares calendar days; a ParseException leaves the value
       // unchanged.
       if (ignoreTime) {
           if (data != null) {
               try {
                   Date newdata = dateFormat.parse(dateFormat.format(data));
                   data = newdata;
               }
               catch(ParseException e){};
           }
           if (dateConditionValue != null) {
               try {
                   Date newdata = dateFormat.parse(dateFormat.format(dateConditionValue));
                   dateConditionValue = newdata;
               }
               catch(ParseException e){};
           }
       }

       // "=" uses Date.equals, so without ignoreTime two instants must match to the millisecond.
       if( condition.getOperator().equals("=")) {
           if (data == null) {
             if (dateConditionValue == null) {
               conditionOk = true;
             }
             else {
               conditionOk = false;
             }
           }
           else {
             conditionOk = (data.equals(dateConditionValue));
           }
       }
       else if( condition.getOperator().equals("<>")) {
           if (data == null) {
             if (dateConditionValue == null) {
               conditionOk = false;
             }
             else {
               conditionOk = true;
             }
           }
           else {
             conditionOk = !(data.equals(dateConditionValue));
           }
       }
       else if( condition.getOperator().equals("<"))
       {
           // "<" is strict: an equal instant fails it, while "<=" below accepts it.
           if (data == null || dateConditionValue == null) {
             conditionOk = false;
           }
           else {
             conditionOk = data.before(dateConditionValue);
           }
       }
       else if( condition.getOperator().equals("<="))
       {
           if (data == null || dateConditionValue == null) {
             conditionOk = false;
           }
           else {
             conditionOk = (data.before(dateConditionValue) || data.equals(dateConditionValue));
           }
       }
       else if( condition.getOperator().equals(">"))
       {
           if (data == null || dateConditionValue == null) {
             conditionOk = false;
           }
           else {
             conditionOk = data.after(dateConditionValue);
           }
       }
       else if( condition.getOperator().equals(">=")) {
           if (data == null || dateConditionValue == null) {
             conditionOk = false;
           }
           else {
             conditionOk = (data.after(dateConditionValue) || data.equals(dateConditionValue));
           }
       }
       else if( condition.getOperator().equals("BETWEEN")) {

           // BETWEEN is inclusive and takes its bounds in either order, like the number check.
           if (data == null || dateConditionValue == null) {

             conditionOk = false;
           }
           else {
        	 
        	 Date dateConditionValue2 = null;
        	 String conditionValue2 = getConditionValue2Data(condition);
             try {

      				// The second operand has its own cache, keyed by condition id, and follows the
      				// same keyword and two-pattern parse as the first.
      				dateConditionValue2 = timeStampConditionValueHash2.get(condition.getConditionId());
      				if( dateConditionValue2 == null )
      				{      
              	//handling keyword
      				  if (conditionValue2.trim().equalsIgnoreCase("sysdate") || conditionValue2.trim().equalsIgnoreCase(TODAY)) {
      					dateConditionValue2 = curSysDate;
      				  }else if(conditionValue2 != null) {
      					dateConditionValue2 = dateTimeFormat.parse(conditionValue2);
      				  }
      				  

      				  timeStampConditionValueHash2.put(condition.getConditionId(), dateConditionValue2);
      				}
             } catch (Exception e) {
                   try {

                     dateConditionValue2 = dateFormat.parse(conditionValue2);
                     timeStampConditionValueHash2.put(condition.getConditionId(), dateConditionValue2);
                   } catch (Exception e1) {

                     errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.date",null),conditionValue2));
                     return false;
                   }
             }
             if( dateConditionValue2 == null) //without a second bound the condition is not met
             {
                 conditionOk = false;
             }
             else {

				// For DATE the second bound is cut to the day as well, so both bounds and the
				// value compare as calendar days.
				if (ignoreTime) {
					//if we are dealing with timestamp, set date field for date2
					try {
					   Date newdata = dateFormat.parse(dateFormat.format(dateConditionValue2));
					   dateConditionValue2 = newdata;
					}
					catch(ParseException e){};
				}

                 if (dateConditionValue.before(dateConditionValue2)) {

             conditionOk = ( (data.after(dateConditionValue) && data.before(dateConditionValue2)) || data.equals(dateConditionValue) || data.equals(dateConditionValue2));
                 }
                 else {

                     conditionOk = ((data.after(dateConditionValue2) && data.before(dateConditionValue)) || data.equals(dateConditionValue) || data.equals(dateConditionValue2));
                 }
             }
           }
       }

     return conditionOk;
  }

  /**
   * Checks a boolean condition. IS TRUE and IS FALSE fail on a missing value; "=" and "<>" compare
   * with value1 read by its first character, where T, Y and 1 mean true and F, N and 0 mean false.
   * Any other operator leaves the condition true.
   */
  private boolean doCheckBooleanCondition(Boolean data, Bcondition condition, StringBuffer errmsg) {

     boolean conditionOk = true;

     if (condition == null || condition.getOperator() == null) {
       return conditionOk;
     }
     if( condition.getOperator().equals("IS TRUE")) {
         conditionOk = (data == null)?false:data.booleanValue();
     }
     else if( condition.getOperator().equals("IS FALSE")) {
         conditionOk = (data == null)?false:!data.booleanValue();
     }
     else {
         String conditionValue1 = getConditionValue1Data(condition);
         Boolean conditionValueData = null;
         if(conditionValue1 != null && conditionValue1.length() != 0) {
            // A blank operand stays null, so "=" holds only when the value is missing too.
            char c = conditionValue1.toUpperCase().charAt(0);
            if (c == 'T' || c == 'Y' || c == '1')
                conditionValueData = new Boolean(true);
            else if (c == 'F' || c == 'N' || c == '0')
                conditionValueData = new Boolean(false);
            else
            {
                errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.condition.value.not.boolean",null),conditionValue1));
                return false;
            }
         }

         if( condition.getOperator().equals("=")) {
             if (data == null) {
               if (conditionValueData == null) {
                 conditionOk = true;
               }
               else {
                 conditionOk = false;
               }
             }
             else if (conditionValueData == null) {
               conditionOk = false;
             }
             else {
               conditionOk = data.equals(conditionValueData);
             }
         }
         else if( condition.getOperator().equals("<>")) {
             if (data == null) {
               if (conditionValueData == null) {
                 conditionOk = false;
               }
               else {
                 conditionOk = true;
               }
             }
             else if (conditionValueData == null) {
               conditionOk = true;
             }
             else {

               conditionOk = !data.equals(conditionValueData);
             }
         }
     }
     return conditionOk;
  }

    /**
     * Applies a type "1" rule to the property's own value and returns whether it passes; every
     * failure is recorded through setError before false is returned.
     */
    private boolean validateDataWithSimpleRule(CustomPropertyObject propertyObj, Brule rule, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        logger.log(Level.INFO,"enter");
        Object dataObj;
        String dataStr;
        try {
            // The raw string is kept for null and blank checks, while a typed value is built only
            // for a non-blank string.
            dataStr = getValueStr(propertyObj, checkDefault,propValueHash);
            dataObj = null;
            if (dataStr != null && !dataStr.trim().equals("")) {
                dataObj = getValueObj(propertyObj, dataStr, checkDefault,propValueHash);
            }
        } catch (Exception ex) {//if can't convert to target data type, return true
            // A conversion failure returns true: getValueObj has already recorded the data type
            // error, so the rule's own check is skipped and the caller counts no error.
            return true;
        }
        // IS NULL and IS NOT NULL treat a blank string as no value, for every data type.
        if( rule.getOperator() != null) {
            if( rule.getOperator().equals( "IS NULL")) {
                if(dataStr == null || dataStr.trim().equals("") ) {
                    return true;
                }
                else {
                    setError( propertyObj,checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.is.not.null",null));
                    return false;
                }
            }
            else if( rule.getOperator().equals("IS NOT NULL")) {
                if(dataStr != null && !dataStr.trim().equals("")) {
                    return true;
                }
                else {
                    setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.is.null",null));
                    return false;
                }
            }
            else if( rule.getOperator().equals("IN")) {
                // A blank value skips the IN check and passes.
                if(dataStr != null  && !dataStr.trim().equals("")) {
                    return validateDataWithINOperator(dataObj, propertyObj, rule, checkDefault,propValueHash);
                }
                else {
                    return true;
                }
            }
            // A blank value passes every other operator; only IS NOT NULL rejects it.
            if(dataStr == null || dataStr.trim().equals("") ) {
                 return true;
            }
        }
        else {
            // A rule with no operator is always recorded as invalid.
            setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.invalid",null));
            return false;
        }

        // Data types are matched case-sensitively here; anything unmatched falls back to the
        // string comparison at the end.
        String dataType = propertyObj.getProperty().getDataType();
        if( dataType.equals("VARCHAR") ) {
            // The raw, untrimmed string is compared, so a truncation made by getValueObj for an
            // over-long value does not affect this check.
            return validateVarcharData(dataStr, propertyObj, rule, checkDefault,propValueHash);
        }
        else if( dataType.equals("INTEGER") || dataType.equals("DECIMAL") || dataType.equals("BIGINT")
                    || dataType.equals("CURRENCY")) {
            // Number types are compared as a Double parsed from the raw string.
            Double numData = null;
            if (dataStr != null && dataStr.length() != 0) {

              try {
                   numData = Double.valueOf(dataStr);
              }
              catch(Exception e) {
                   setError( propertyObj, checkDefault,propValueHash,rule, env.getMessageByLocale("property.validation.error.not.number",null),dataStr);
                   return false;
              }
            }
            return validateNumberData(numData, propertyObj, rule, checkDefault,propValueHash);
        }
        else if( dataType.equals("DATE")) {
            Date obj = null;
            if (dataObj != null) {
                if (!(dataObj instanceof Date)) {
                    setError( propertyObj, checkDefault,propValueHash,rule, env.getMessageByLocale("property.validation.error.not.date",null),dataStr);
                    return false;
                }
                obj = (Date) dataObj;
            }
            // DATE rules compare calendar days only.
            return validateTimeStampData(obj, propertyObj, rule, true, checkDefault,propValueHash);
        }
        else if( dataType.equals("DATE") || dataType.equals("DATETIME") || dataType.equals("TIMESTAMP")) {
            Date obj = null;
            if (dataObj != null) {
                if (!(dataObj instanceof Date)) {
                    setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.date",null),dataStr);
                    return false;
                }
                obj = (Date) dataObj;
            }
            return validateTimeStampData(obj, propertyObj, rule, false, checkDefault,propValueHash);
        }
        else if( dataType.equals("BOOLEAN")) {
            if (dataObj != null && !(dataObj instanceof Boolean)) {
                setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.boolean",null),dataStr);
                return false;
            }
            return validateBooleanData((Boolean) dataObj, propertyObj, rule, checkDefault,propValueHash);
        }
        // Unlisted data types are checked as strings.
        return validateVarcharData(dataStr, propertyObj, rule, checkDefault,propValueHash);
    }
    
     /**
      * Checks a string value against a rule with String.compareTo, which is case-sensitive and
      * orders by character code, so "Apple" sorts before "apple". Records a message for each
      * failed operator; an operator it does not know leaves the value valid.
      */
     private boolean validateVarcharData(String data, CustomPropertyObject propertyObj, Brule rule, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        boolean itemOk = true;
        if (rule == null || rule.getOperator() == null) {
            return itemOk;
        }
        String ruleValue1 = getRuleValue1Data(rule);
		  String ruleValue2 = getRuleValue2Data(rule);

		if( rule.getOperator().equals("=")) {
		  if( data == null ) {
			if (ruleValue1 == null) {
			  itemOk = true;
			}
			else {
			  itemOk = false;
			}
		  }
		  else {
			itemOk = data.equals(ruleValue1);
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.equal",null),data,ruleValue1);
		  }
		}
		else if( rule.getOperator().equals("<>")) {
		  if( data == null ) {
			if (ruleValue1 == null) {
			  itemOk = false;
			}
			else {
			  itemOk = true;
			}
		  }
		  else {
			itemOk = !data.equals(ruleValue1);
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.equal",null),ruleValue1 );
		  }
		}
		else if( rule.getOperator().equals("<")) {

		  // Order is by character, not by number: "10" is less than "9" because '1' comes before
		  // '9'.
		  if( data.compareTo(ruleValue1) < 0) {
			itemOk = true;
		  }
		  else {
			itemOk = false;
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.less",null),data,ruleValue1 );
		  }
		}
		else if( rule.getOperator().equals("<=")) {

		  if( data.compareTo(ruleValue1) <= 0) {
			itemOk = true;
		  }
		  else {
			itemOk = false;
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.less.or.equal",null),data,ruleValue1 );
		  }
		}
		else if( rule.getOperator().equals(">")) {

		  if( data.compareTo(ruleValue1) > 0) {
			itemOk = true;
		  }
		  else {
			itemOk = false;
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.greater",null),data,ruleValue1 );
		  }
		}
		else if( rule.getOperator().equals(">=")) {
		  if( data.compareTo(ruleValue1) >= 0) {
			itemOk = true;
		  }
		  else {
			itemOk = false;
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.greater.or.equal",null),data,ruleValue1);
		  }
		}
		else if( rule.getOperator().equals("BETWEEN")) {
		  // BETWEEN requires value1 <= data <= value2 in that order; unlike the number and date
		  // checks, the bounds are not swapped.
		  if( ruleValue1.compareTo(data) <= 0 && ruleValue2.compareTo(data) >= 0) {
			itemOk = true;
		  }
		  else {
			itemOk = false;
		  }
		  if( !itemOk )
		  {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.between",null),data,ruleValue1,ruleValue2);
		  }
		}
		else if( rule.getOperator().equals("LIKE")) {
		  // LIKE is the same plain substring test as for conditions, with no wildcards.
		  if( data == null ) {
			if (ruleValue1 == null) {
			  itemOk = true;
			}
			else {
			  itemOk = false;
			}
		  }
		  else if (ruleValue1 == null) {
			itemOk = false;
		  }
		  else {
			itemOk = false;
			int ruleValueLen = ruleValue1.length();
			int dataLen = data.length();
			if (ruleValueLen <= dataLen) {
			  for (int i=0; i<=(dataLen - ruleValueLen); i++) {
				//collect a subString from data
				String subStr = data.substring(i);
				if (subStr.startsWith(ruleValue1)) {
				  //found
				  itemOk = true;
				  break;
				}
			  }
			}
		  }
          
          if( !itemOk ) {
              setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.like",null),ruleValue1);
          }
		}


    return itemOk;
  }

  /**
   * Resolves a rule's first operand: the default value of the property named by value1ObjectId, or
   * null when that id is not in this call, otherwise the literal value1.
   */
  private String getRuleValue1Data(Brule rule) {

		String value = null;
		if( rule.getValue1ObjectId() != null)
		{
		  Long key = rule.getValue1ObjectId();
		  CustomPropertyObject propertyObject = propertyHash.get(key);
		  if( propertyObject != null)
		  {
			value = propertyObject.getProperty().getDefaultValue();
		  }
		}
		else {
		  value = rule.getValue1();
		}
		return value;
  }

  /**
   * Resolves a rule's second operand the same way from value2ObjectId or value2.
   */
  private String getRuleValue2Data(Brule rule) {

		String value = null;
		if( rule.getValue2ObjectId() != null)
		{
		  Long key = rule.getValue2ObjectId();
		  CustomPropertyObject propertyObject = propertyHash.get(key);
		  if( propertyObject != null)
		  {
			value = propertyObject.getProperty().getDefaultValue();
		  }
		}
		else {
		  value = rule.getValue2();
		}
		return value;
}

    /**
     * Checks a number value against a rule, both sides as doubles. An operand that does not parse
     * is recorded as a rule error. "=" and "<>" treat two missing sides as equal; comparisons with
     * a missing side fail.
     */
    private boolean validateNumberData(Double data, CustomPropertyObject propertyObj, Brule rule,boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        boolean itemOk = true;
        if (rule == null || rule.getOperator() == null) {
            return itemOk;
        }

		String ruleValue1 = getRuleValue1Data(rule);  //get the actual data
		Double numRuleValue = null;
		if(ruleValue1 != null && ruleValue1.length() != 0) {

		 try {
			numRuleValue = Double.valueOf(ruleValue1);
		 }
		 catch(Exception e) {
        
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.number",null), ruleValue1 );
			return false;
		 }
		}

		if( rule.getOperator().equals("=")) {
		  if (data == null) {
			if (numRuleValue == null) {
			  itemOk = true;
			}
			else {
			  itemOk = false;
			}
		  }
		  else if (numRuleValue == null) {
			itemOk = false;
		  }
		  else {
			// Comparison is numeric, so a value of "5" equals an operand of "5.0".
			itemOk = (data.doubleValue() == numRuleValue.doubleValue());
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.equal",null),data,ruleValue1);
		  }
		}
		else if( rule.getOperator().equals("<>")) {

		  // With no value, "<>" passes only when an operand is present; with a value and no
		  // operand it passes.
		  if (data == null) {
			if (numRuleValue == null) {
			  itemOk = false;
			}
			else {
			  itemOk = true;
			}
		  }
		  else if (numRuleValue == null) {
			itemOk = true;
		  }
		  else {
			itemOk = (data.doubleValue() != numRuleValue.doubleValue());
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.equal",null),ruleValue1 );
		  }
		}
		else if( rule.getOperator().equals("<")) {
		  if (data == null || numRuleValue == null) {
			itemOk = false;
		  }
		  else {
			itemOk = (data.doubleValue() < numRuleValue.doubleValue());
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.less",null),data,ruleValue1);
		  }
		}
		else if( rule.getOperator().equals("<=")) {
		  if (data == null || numRuleValue == null) {
			itemOk = false;
		  }
		  else {
			itemOk = (data.doubleValue() <= numRuleValue.doubleValue());
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.less.or.equal",null),data,ruleValue1) ;
		  }
		}

		else if( rule.getOperator().equals(">")) {
		  if (data == null || numRuleValue == null) {
			itemOk = false;
		  }
		  else {
			itemOk = (data.doubleValue() > numRuleValue.doubleValue());
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.greater",null),data,ruleValue1);
		  }
		}

		else if( rule.getOperator().equals(">=")) {
		  if (data == null || numRuleValue == null) {
			itemOk = false;
		  }
		  else {
			itemOk = (data.doubleValue() >= numRuleValue.doubleValue());
		  }
		  if( !itemOk ) {
			setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.not.greater.or.equal",null),data,ruleValue1);
		  }
		}
		else if( rule.getOperator().equals("BETWEEN")) {

		  // BETWEEN is inclusive with bounds in either order: operands 10 and 5 accept 5 through
		  // 10.
		  String ruleValue2 = getRuleValue2Data(rule);
		  if (data == null || numRuleValue == null) {

			itemOk = false;
		  }
		  else {
			Double numRuleValue2 = null;

			try {
			  // A missing second operand throws here and is recorded as a rule error.
			  numRuleValue2 = Double.valueOf(ruleValue2);
			}
			catch(Exception e) {

			  setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.number",null), ruleValue2);
			  return false;
			}

			if (numRuleValue.doubleValue() <= numRuleValue2.doubleValue()) {
			  itemOk = (data.doubleValue() >= numRuleValue.doubleValue() && data.doubleValue() <= numRuleValue2.doubleValue());
			}
			else {
			  itemOk = (data.doubleValue() >= numRuleValue2.doubleValue() && data.doubleValue() <= numRuleValue.doubleValue());
			}
		  }
        if( !itemOk ) {
            setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.between",null),data,ruleValue1,ruleValue2);
        }
		}
    return itemOk;
  }

    /**
     * Checks a boolean value against a rule. IS TRUE and IS FALSE fail on a missing value; "=" and
     * "<>" read the operand by its first character as in getValueObj. Any other operator leaves
     * the value valid.
     */
    private boolean validateBooleanData(Boolean data, CustomPropertyObject propertyObj, Brule rule, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        boolean itemOk = true;
        if (rule == null || rule.getOperator() == null) {
            return itemOk;
        }
        if( rule.getOperator().equals("IS TRUE")) {
         itemOk = (data == null) ? false : data.booleanValue();
         if( !itemOk ) {
           setError(propertyObj, checkDefault, propValueHash,rule, env.getMessageByLocale("property.validation.error.not.true",null),data,rule.getValue1());
         }
        }
        else if( rule.getOperator().equals("IS FALSE"))
        {
         itemOk = (data == null) ? false : !data.booleanValue();
         if( !itemOk )
         {
           setError(propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.false",null),rule.getValue1());
         }
        }
        else
        {
         String ruleValue1 = getRuleValue1Data(rule);
         Boolean ruleValueData = null;
         // A blank operand stays null, so "=" then passes only for a missing value.
         if(ruleValue1 != null && ruleValue1.length() != 0) {
           char c = ruleValue1.toUpperCase().charAt(0);
           if (c == 'T' || c == 'Y' || c == '1')
             ruleValueData = new Boolean(true);
           else if (c == 'F' || c == 'N' || c == '0')
             ruleValueData = new Boolean(false);
           else {

             setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.boolean",null), ruleValue1);
             return false;
           }
         }
         if( rule.getOperator().equals("=")) {
           if (data == null) {
             if (ruleValueData == null) {
               itemOk = true;
             }
             else {
               itemOk = false;
             }
           }
           else if (ruleValueData == null) {
             itemOk = false;
           }
           else {
             itemOk = data.equals(ruleValueData);
           }
           if( !itemOk )
           {
             setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.boolean.not.equal",null), data,ruleValue1);
           }
         }
         else if( rule.getOperator().equals("<>")) {
           if (data == null) {
             if (ruleValueData == null) {
               itemOk = false;
             }
             else {
               itemOk = true;
             }
           }
           else if (ruleValueData == null) {
             itemOk = true;
           }
           else {
             itemOk = !data.equals(ruleValueData);
           }
           if( !itemOk ) {
             setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.boolean.equal",null),data,ruleValue1);
           }
         }
        }

    return itemOk;
  }

  /**
   * Checks a date value against a rule, cutting both sides to the calendar day when ignoreTime is
   * set. The first operand is parsed once per rule id; an operand that is neither a date-time nor
   * a date is recorded as a rule error.
   */
  private boolean validateTimeStampData(Date data, CustomPropertyObject propertyObj, Brule rule, boolean ignoreTime, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {

    boolean itemOk = true;

    SimpleDateFormat dateFormat = new SimpleDateFormat(inputDateFormat);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(inputDateTimeFormat);
    if (rule == null || rule.getOperator() == null) {
      return itemOk;
    }

    Date dateRuleValue = null;

    String ruleValue1 = getRuleValue1Data(rule);
    if(ruleValue1 != null && ruleValue1.length() != 0) {
		  try {
        
			// A keyword maps to curSysDate; other text is tried as a date-time, then as a date, so
			// "01/31/2024" becomes midnight of that day and is cached under the rule id.
			dateRuleValue = timeStampRuleValueHash.get(rule.getRuleId());
			if( dateRuleValue == null )
			{
				//handling keyword
			  if (ruleValue1.trim().equalsIgnoreCase("sysdate") || ruleValue1.trim().equalsIgnoreCase(TODAY)) {
				  dateRuleValue = curSysDate;
			  }else if (ruleValue1 != null) {
				dateRuleValue = dateTimeFormat.parse(ruleValue1);
			  }
				
			  timeStampRuleValueHash.put(rule.getRuleId(), dateRuleValue);
			}
		  } catch (Exception e) {
			try {

			  dateRuleValue = dateFormat.parse(ruleValue1);
			  timeStampRuleValueHash.put(rule.getRuleId(), dateRuleValue);
			} catch (Exception e1) {

			  setError(propertyObj, checkDefault, propValueHash,rule, env.getMessageByLocale("property.validation.error.rule.not.date",null), ruleValue1);
			  return false;
			}
		}
    }

    // Formatting and reparsing with the date pattern drops the time, so 01/15/2024 14:30 compares
    // as 01/15/2024 00:00.
    if (ignoreTime) {
        if (data != null) {
            try {
                Date newdata = dateFormat.parse(dateFormat.format(data));
                data = newdata;
            }
            catch(ParseException e){};
        }
        if (dateRuleValue != null) {
            try {
                Date newdata = dateFormat.parse(dateFormat.format(dateRuleValue));
                dateRuleValue = newdata;
            }
            catch(ParseException e){};
        }
    }

    if( rule.getOperator().equals("=")) {
        if (data == null) {
          if (dateRuleValue == null) {
            itemOk = true;
          }
          else {
            itemOk = false;
          }
        }
        else {
          itemOk = (data.equals(dateRuleValue));
        }
        if( !itemOk ) {
          setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.equal",null),data,ruleValue1);
        }
    }
    else if( rule.getOperator().equals("<>")) {
        if (data == null) {
          if (dateRuleValue == null) {
            itemOk = false;
          }
          else {
            itemOk = true;
          }
        }
        else {
          itemOk = !(data.equals(dateRuleValue));
        }
        if( !itemOk ) {
          setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.equal",null),ruleValue1 );
        }
    }
    else if( rule.getOperator().equals("<")) {
        if (data == null || dateRuleValue == null) {
          itemOk = false;
        }
        else {
          // "<" is strict; an equal instant fails it and passes "<=" below.
          itemOk = data.before(dateRuleValue);
        }
        if( !itemOk ) {
          setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.less",null),data,ruleValue1);
        }
    }
    else if( rule.getOperator().equals("<=")) {
        if (data == null || dateRuleValue == null) {
          itemOk = false;
        }
        else {
          itemOk = (data.before(dateRuleValue) || data.equals(dateRuleValue));
        }
        if( !itemOk ) {
          setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.less.or.equal",null),data,ruleValue1) ;
        }
    }

    else if( rule.getOperator().equals(">")) {
        if (data == null || dateRuleValue == null) {
          itemOk = false;
        }
        else {
          itemOk = data.after(dateRuleValue);
        }
        if( !itemOk ) {
          setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.greater",null),data,ruleValue1);
        }
    }

    else if( rule.getOperator().equals(">=")) {
        if (data == null || dateRuleValue == null) {
          itemOk = false;
        }
        else {
          itemOk = (data.after(dateRuleValue) || data.equals(dateRuleValue));
        }
        if( !itemOk ) {
          setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.greater.or.equal",null),data,ruleValue1);
        }
    }
    else if( rule.getOperator().equals("BETWEEN")) {

        // BETWEEN is inclusive and takes its bounds in either order.
        if (data == null || dateRuleValue == null) {

          itemOk = false;
        }
        else {
			Date dateRuleValue2 = null;
			String ruleValue2 = getRuleValue2Data(rule);
			try {

				  // The second operand has its own cache keyed by rule id; its parse error message
				  // also carries the rule name.
				  dateRuleValue2 = timeStampRuleValueHash2.get(rule.getRuleId());
				  if( dateRuleValue2 == null )
				  {      
						//handling keyword
					if (ruleValue2.trim().equalsIgnoreCase("sysdate") || ruleValue2.trim().equalsIgnoreCase(TODAY)) {
					  dateRuleValue2 = curSysDate;
					}else if(ruleValue2 != null) {
					  dateRuleValue2 = dateTimeFormat.parse(ruleValue2);
					}

					timeStampRuleValueHash2.put(rule.getRuleId(), dateRuleValue2);
				  }
			 } catch (Exception e) {
				try {

				  dateRuleValue2 = dateFormat.parse(ruleValue2);
				  timeStampRuleValueHash2.put(rule.getRuleId(), dateRuleValue2);
				} catch (Exception e1) {

				  setError( propertyObj,checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.date",null), ruleValue2,rule.getName());
				  return false;
				}
			 }

			if( dateRuleValue2 == null) {
				itemOk = false;
			}
			else {

				// For DATE the second bound is cut to the day too, so both bounds and the value
				// compare as calendar days.
				if (ignoreTime) {
					//if we are dealing with timestamp, set date field for date2
					try {
					   Date newdata = dateFormat.parse(dateFormat.format(dateRuleValue2));
					   dateRuleValue2 = newdata;
					}
					catch(ParseException e){};
				}

				if (dateRuleValue.before(dateRuleValue2)) {

			itemOk = ((data.after(dateRuleValue) && data.before(dateRuleValue2)) || data.equals(dateRuleValue) || data.equals(dateRuleValue2));
				}
				else {

					itemOk = ((data.after(dateRuleValue2) && data.before(dateRuleValue)) || data.equals(dateRuleValue) || data.equals(dateRuleValue2));
				}
			}
	        if( !itemOk ) {
	            setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.between",null),data,ruleValue1,ruleValue2);
	        }
		 }
	  }

    return itemOk;
  }

  /**
   * Checks that a rule's typed value equals one entry of the comma-separated list in the rule's
   * value1, compared in the property's type, and records a not-in error when none matches. The
   * list is parsed once per rule id; an unparsable entry met before a match is recorded and fails
   * the rule.
   */
  private boolean validateDataWithINOperator(Object data, CustomPropertyObject propertyObj,Brule rule, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        Collection<String> ruleValueList = (Collection) INOperatorRuleValueHash.get(rule.getRuleId());

        // A load failure is recorded and nothing is cached, so the next call tries the load again.
        if (ruleValueList == null ) {

            try {
                ruleValueList = loadInOperatorRuleList(rule);
            }
            catch(Exception e) {
                setError(propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.load.in.role",null),rule.getValue1());
            }
        }
        String ruleValue1 = getRuleValue1Data(rule);  //get the actual data
        // With no list, a present value records a second not-in error after the load error.
        if (ruleValueList == null ) {
            if(data == null)
            {
                return true;
            }
            setError(propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.in",null),data,ruleValue1);
            return false;
        }

        Iterator<String> iter = ruleValueList.iterator();
        boolean found = false;
        while (iter.hasNext())
        {
            String ruleValue = iter.next();

            // A null value matches only an empty entry, and a non-null value skips empty entries,
            // so later branches never see an empty entry.
            if( data == null )
            {
                if(ruleValue == null || ruleValue.length() == 0){
                    found = true;
                    break;
                }
            }
            else if (ruleValue == null || ruleValue.length() == 0){

            }
            else {
                // Here the data type is matched case-insensitively; an unlisted type matches no
                // entry.
                String dataType = propertyObj.getProperty().getDataType();
                if( dataType.equalsIgnoreCase("VARCHAR")){
                    String strData = (String) data;
                    if( strData.equals(ruleValue )) {
                        found = true;
                        break;
                    }
                }
                else if( dataType.equalsIgnoreCase("INTEGER")) {

                    // The entry is parsed as a double and both sides are cut to int, so entry
                    // "5.9" matches value 5.
                    Integer intData = (Integer) data;
                    try{
                        Double ruleData = new Double(ruleValue);
                        if( intData.intValue() == ruleData.intValue()) {
                            found = true;
                            break;
                        }
                    }
                    catch(Exception e) {

                        setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.number",null),ruleValue );
                        return false;
                    }

                }
                else if( dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY") )
                {

                    Double doubleData = (Double) data;
                    try{
                        Double ruleData = new Double(ruleValue);
                        if( doubleData.equals(ruleData )) {
                            found = true;
                            break;
                        }
                    }
                    catch(Exception e) {
                        setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.number",null),ruleValue );
                        return false;
                    }

                }
                else if( dataType.equalsIgnoreCase("BIGINT"))
                {

                    // BIGINT values are compared through their double value.
                    BigInteger intData = (BigInteger) data;
                    try{
                        Double ruleData = new Double(ruleValue);
                        if( intData.doubleValue() == ruleData.doubleValue()) {
                            found = true;
                            break;
                        }
                    }
                    catch(Exception e) {
                        setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.number",null),ruleValue );
                        return false;
                    }

                }
                else if( dataType.equalsIgnoreCase("DATE")  || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP"))
                {

                    // Entries are tried as date-time first, then as date; a keyword entry matches
                    // curSysDate.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(inputDateFormat);
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(inputDateTimeFormat);
                    Date dateData = (Date) data;
                    Date ruleData = null;

					//handling keyword
					if (ruleValue.trim().equalsIgnoreCase("sysdate") || ruleValue.trim().equalsIgnoreCase(TODAY)) {
						ruleData = curSysDate;
					}else {

						try {
							ruleData = dateTimeFormat.parse(ruleValue);
						} catch (Exception e) {
							try {
								ruleData = dateFormat.parse(ruleValue);
							} catch (Exception e1) {
								setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.date",null),ruleValue );

								return false;
							}
						}
                    }
                    // Date.equals compares to the millisecond, so a DATE value at midnight matches
                    // only a midnight entry.
                    if( dateData.equals(ruleData )) {
                        found = true;
                        break;
                    }

                }
                else if( dataType.equalsIgnoreCase("BOOLEAN"))
                {
                    Boolean booleanData = (Boolean) data;
                    Boolean ruleData = null;

                    // Empty entries were skipped above, so the first character always exists; T, Y
                    // and 1 mean true, F, N and 0 mean false.
                    char c = ruleValue.toUpperCase().charAt(0);
                    if (c == 'T' || c == 'Y' || c == '1'){
                        ruleData = new Boolean(true);
                    }
                    else if (c == 'F' || c == 'N' || c == '0') {
                        ruleData = new Boolean(false);
                    }
                    else
                    {
                        setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.rule.not.boolean",null),ruleValue );
                        return false;
                    }
                    if( booleanData.equals(ruleData )) {
                        found = true;
                        break;
                    }

                }
            }
        }
        if( !found ) {
            setError( propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.not.in",null),(data== null)?"":data.toString(),ruleValue1);
        }
    return found;
  }

    /**
     * Splits the rule's value1 on commas, with double quotes as the text qualifier, turns a null
     * result into an empty list and caches it under the rule id; exceptions reach the caller.
     */
    private Collection<String> loadInOperatorRuleList(Brule rule) throws Exception{
        String escapeTextQualifier = "\"";
        Collection<String> ruleStrList = StringUtils.getListFromCSV(rule.getValue1(),escapeTextQualifier,",");

        if (ruleStrList == null)
        {
            ruleStrList = new ArrayList<>();
        }
        INOperatorRuleValueHash.put(rule.getRuleId(), ruleStrList);
    return ruleStrList;
    }
    
    /**
     * Runs a type "2" rule by handing the value, all property values and the rule's own properties
     * to a class named in value1, and returns that class's verdict. A blank class name, a class
     * that cannot be created, or any exception inside the check is recorded as an error and fails
     * the rule.
     */
    private boolean validateDataWithCallOutRule(CustomPropertyObject propertyObj,  Brule rule, List<Bproperty> propertyList, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) {
        boolean itemOk = true;

        CustomPropertyValidationAction customPropertyValidationAction = null;

        String customValidationClassName = rule.getValue1();

        if(customValidationClassName != null && !customValidationClassName.trim().equals(""))
        {
          // One instance per class name is kept for the life of this validator.
          customPropertyValidationAction = customRuleClassHash.get(customValidationClassName);

          if( customPropertyValidationAction == null )
          {
            try {
                // The class is loaded with Class.forName and created through its no-argument
                // constructor; a missing class, a failed constructor or a class that is not a
                // CustomPropertyValidationAction all land in the catch below and nothing is
                // cached.
                Class<?> customValidationClassObj = Class.forName(customValidationClassName);
                Object customValidationClass = customValidationClassObj.newInstance();
                customPropertyValidationAction = (CustomPropertyValidationAction) customValidationClass;

                customRuleClassHash.put(customValidationClassName, customPropertyValidationAction);
              }
           catch (Exception ex) {
              setError(propertyObj, checkDefault, propValueHash,rule,env.getMessageByLocale("property.validation.error.custom.class.not.found",null),customValidationClassName);

              return false;
           }
        }

        if( customPropertyValidationAction != null ) {
            List<Bproperty> rulePropertyList = EPIMUtility.toList(rule.getBproperties());

            StringBuffer errMsg = new StringBuffer();
            try {
                String propKey = propertyObj.getProperty().getPropertyName();
                // The property's own value is converted to its type first; a conversion failure
                // records a data type error and then the exception message below.
                String propValueStr = getValueStr(propertyObj, checkDefault,propValueHash);
                Object propValueObj = (propValueStr == null) ? null : getValueObj(propertyObj, propValueStr, checkDefault,propValueHash);

                // The first map holds every property of the validated list by name, with current
                // or default values per checkDefault; the second holds the rule's own properties
                // by name with their default values.
                HashMap<String, Object> objPropertyHash = getCallOutPropertyHash(propertyObj, propertyList, checkDefault,propValueHash);
                HashMap<String, Object> rulePropertyHash = getCallOutPropertyHash(propertyObj, rulePropertyList, true, null);
                
                // The class reports through its return value and may write a reason into errMsg,
                // which becomes the recorded text when it returns false.
                itemOk = customPropertyValidationAction.validate(propKey, propValueObj, objPropertyHash, rulePropertyHash, errMsg);

                if (!itemOk) {
                    setError(propertyObj, checkDefault,propValueHash,rule, errMsg.toString());
                }
            }
            catch(Exception ex) {

              // Any exception, including one from a value conversion, is recorded with its message
              // and fails the rule.
              setError(propertyObj, checkDefault,propValueHash,rule, ex.getMessage());
              itemOk = false;
            }
        }
        return itemOk;
        }
      else {
          // A rule whose value1 is null or blank cannot name a class and always fails.
          setError( propertyObj, checkDefault,propValueHash,rule,env.getMessageByLocale("property.validation.error.null.custom.class.name",null));
          return false;
      }
    }
    
    /**
     * Builds a name-to-value map for the call-out: each property's value is read in the chosen
     * mode and converted to its own type, or kept null when missing. A later property with the
     * same name overwrites an earlier one.
     */
    private HashMap<String, Object> getCallOutPropertyHash(CustomPropertyObject propertyObj, List<Bproperty> propertyList, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash) throws Exception {
        HashMap<String, Object> propHash = new HashMap<>();
        Iterator<Bproperty> iter = propertyList.iterator();
        while (iter.hasNext()) {
          Bproperty prop = iter.next();
          String propValueStr = getValueStr(prop, checkDefault,propValueHash);
          // Every value is converted by getValueObj against its own property, so conversion follows
          // that property's data type, and any conversion error is recorded on it.
          CustomPropertyObject valueOwner = propertyHash.get(prop.getPropertyId());
          // A property that is not part of this call gets a new result object, so a conversion
          // error on it is not returned to the caller.
          if (valueOwner == null) {
            valueOwner = new CustomPropertyObject();
            valueOwner.setProperty(prop);
          }
          // A conversion failure throws out of this method and ends the whole call-out check.
          Object propValueObj = (propValueStr == null) ? null : getValueObj(valueOwner, propValueStr, checkDefault,  propValueHash);
          propHash.put(prop.getPropertyName(), propValueObj);
        }
    return propHash;
    }
    
    /**
     * Formats msg with one argument through MessageHelper before recording it.
     */
    private void setError(CustomPropertyObject propertyObj, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash, Brule rule, String msg, Object firstArg ) {
        String formatedMsg = MessageHelper.formatMessage(msg,firstArg);
        setError(propertyObj, checkDefault, propValueHash,rule,formatedMsg);
    }
    
    /**
     * Formats msg with two arguments, for messages that show both the value and the operand.
     */
    private void setError(CustomPropertyObject propertyObj, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash, Brule rule, String msg, Object firstArg, Object secondArg ) {
        String formatedMsg = MessageHelper.formatMessage(msg,firstArg,secondArg);
        setError(propertyObj, checkDefault, propValueHash,rule,formatedMsg);
    }
    
    /**
     * Formats msg with three arguments, as for BETWEEN messages that show the value and both
     * bounds.
     */
    private void setError(CustomPropertyObject propertyObj, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash, Brule rule, String msg, Object firstArg, Object secondArg, Object thirdArg ) {
        String formatedMsg = MessageHelper.formatMessage(msg,firstArg,secondArg,thirdArg);
        setError(propertyObj, checkDefault, propValueHash,rule,formatedMsg);
    }
    
    /**
     * Every error path in this class ends here, so a subclass can override this method to change
     * how errors are stored. With a rule that has a non-empty name, ruleMessage becomes the locale
     * rule-failed text formatted with that name, followed by msg; with no rule, as for condition
     * and data type errors, it stays msg. The stored entry joins msg, a space and ruleMessage.
     */
    protected void setError( CustomPropertyObject propertyObj, boolean checkDefault, HashMap<Long, BpropertyValue> propValueHash, Brule rule, String msg ) {
        String ruleName = null;
        if(rule != null) {
            ruleName= rule.getName();
        }
        String ruleMessage = msg;
        if (ruleName != null && ruleName.length() > 0 ) {
            ruleMessage = MessageHelper.formatMessage(env.getMessageByLocale("property.validation.error.rule.failed",null),ruleName) + msg;
        }
        propertyObj.addErrorMsg(msg + " " + ruleMessage);
    }
}
