package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

abstract public class CatalogValidator implements BaseCatalogValidator
{
    
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance()
            .getLogger("com.mitevan.epim.io");
    protected Bsession bsession;
    protected MasterDetailObject masterDetailObject;
    protected RepositoryDataFacade repDataFacade = RepositoryDataFacade
            .getInstance();
    
    
    
    /**
     * Evaluates one condition for one item and returns true when it holds; a null condition always
     * holds. The condition attribute is the rule's own attribute when the condition has no object
     * id. When fillMap is set, the validated value is cached in formatAttrValueMap by attribute id
     * so later conditions reuse it. multiplePosition selects one element of a repeatable value.
     */
    private boolean doCheckCondition(BformatAttr ruleFormatAttrObj, HashMap<Long, Object> formatAttrValueMap,
            boolean fillMap, Bcondition condition, CustomRepositoryItem itemData, StringBuffer errMsg,
            Integer multiplePosition, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException
    {
        logger.log(Level.INFO,"enter");
        boolean conditionTrue = true;
        
        if ( condition == null )
        {
            logger.log(Level.INFO,"	condition is null");
            return true;
        }
        logger.log(Level.INFO,"check condition:"+condition.getConditionId());
        Long formatAttrId;
        BformatAttr formatAttr; // condition attribute
        if ( condition.getObjectId() == null )
        {
            logger.log(Level.INFO,"check condition attribute is the self rule attribute");
            formatAttr = ruleFormatAttrObj;
            formatAttrId = ruleFormatAttrObj.getFormatAttrId();
        }
        else
        {
            formatAttrId = condition.getObjectId();
            // Negative ids mark state attributes, which come from the state attribute map instead
            // of the item's master detail object.
            if ( formatAttrId < 0 ) // state attribute
            {
                formatAttr = (BformatAttr)getStateFormatAttrMap().get(formatAttrId);
            }
            else
            {
                formatAttr = this.getSystemMdo(itemData).getBformatAttr(formatAttrId);
            }
        }
        // Item values are keyed by "F_" plus the attribute id, so id 42 reads "F_42".
        String key = "F_"+String.valueOf(formatAttrId);
    	CustomFormatAttrValue cfaValue = (CustomFormatAttrValue)itemData.getItemMap().get(key);
        HashMap<Long, Object> valueMap = formatAttrValueMap;
        // check if the value for formatAttrId is in the formatAttrValueMap
        // if not, validate the value and put the result in the map
        if ( fillMap )
        {
            if ( valueMap == null )
            {
                valueMap = new HashMap<Long, Object>();
            }
            // Each attribute is validated only once; a value already cached under its id by an
            // earlier condition is reused as is.
            if ( !formatAttrValueMap.containsKey(formatAttrId ))
            {
                int errorCount = 0;
                // validate the conditon attribute and add to the map
                if ( formatAttrId != null && formatAttrId < 0 )
                {
                    try
                    {
                        Object valObject = getStateValue(formatAttrId.intValue(), itemData);
                        formatAttrValueMap.put(formatAttrId, valObject) ;
                    }
                    catch (Exception e)
                    {
                        errorCount++;
                    }
                }
                else
                {
                        BformatAttr formatAttrObj = (BformatAttr)masterDetailObject.getFormatAttrMap().get(formatAttrId);
                    // repeatable
                    if ( formatAttrObj.getRepeatableInd() != null &&
                            formatAttrObj.getRepeatableInd().longValue() == 1 )
                    {
                        try
                        {
                            logger.log(Level.INFO,"\t repatable attribute "+cfaValue.getValue());
                            ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();
                            Vector<Object> vaList = validateRepeatableAttrData(cfaValue, formatAttrObj, session, conn, missingMap, repeatAttrValErrCountList);
                            formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), vaList);
                            // Any entry in the error list counts as a single error. The vector is
                            // still cached before this check, so it stays in the map even when
                            // validation failed.
                            if ( repeatAttrValErrCountList != null && repeatAttrValErrCountList.size() > 0 )
                                errorCount++;
                        }
                        catch(Exception e)
                        {
                            errorCount++;
                        }
                    }
                    else // nonRepeatable
                    {
                        if ( cfaValue != null )
                            logger.log(Level.INFO,"\t attribute "+cfaValue.getValue());
                        else
                        	logger.log(Level.INFO,"\t attribute is null");
                        try
                        {
                            String val = null;
                            if ( cfaValue != null )
                                val = cfaValue.getValue();
                            // ignore error check for condition
                            Object valObject = validateAttrData(-1L, val, formatAttrObj, cfaValue, false, session, conn, missingMap);                            
                            // The map holds the converted value (number, date, boolean and so on),
                            // not the raw string; the typed checks below depend on that.
                            formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valObject);                            
                        }
                        catch (Exception e)
                        {
                            errorCount++;
                        }
                    }
                }

                // A condition attribute that fails validation makes the condition false without
                // adding anything to errMsg, so the caller sees only the false result.
                if ( errorCount > 0 )
                {
                    // validation error, return false for condition checking
                    conditionTrue = false;
                    return conditionTrue;
                }
            }
        }
        
        String dataStr = null;
        if ( cfaValue != null )
        	dataStr = cfaValue.getValue();
        // An empty string is treated as no value, so "" and null behave the same in every check
        // below.
        if ( dataStr != null && dataStr.length() == 0 )
            dataStr = null;
        
        // The converted value is used only when it is cached and the raw string is non-empty.
        // Otherwise the check falls to the last branch with dataObj null, so the typed checks see
        // only dataStr.
        if ( formatAttr != null && valueMap != null && valueMap.containsKey(formatAttrId) &&  dataStr != null)
        {
            logger.log(Level.INFO,"condition attribute is "+formatAttr.getName());
            Object dataObj = valueMap.get(formatAttrId);
            
            // if format attribute id is < 0 then it is a state attribute
            // set the dataStr from dataObj (set from validate method)
            if ( formatAttr.getFormatAttrId() != null && formatAttr.getFormatAttrId() < 0 && dataObj != null )
            {
                if ( dataObj instanceof java.lang.Long )
                {
                    dataStr = ((Long)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Integer )
                {
                    dataStr = ((Integer)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Double )
                {
                    dataStr = ((Double)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Float )
                {
                    dataStr = ((Float)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Boolean )
                {
                    dataStr = ((Boolean)dataObj).toString();
                }
                else if ( dataObj instanceof java.sql.Timestamp ||
                        dataObj instanceof Date )
                {
                    try
                    {
                        // The pattern comes from the locale message, defaulting to MM/dd/yyyy
                        // HH:mm:ss. A formatting failure is swallowed and leaves dataStr as the
                        // item's raw string.
                        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env
                                .getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));
                        dataStr = dateTimeFormat.format(dataObj);
                    }
                    catch (Exception e) {}
                }
                else
                {
                    if ( dataObj instanceof java.lang.String )
                    {
                        dataStr = ((String)dataObj).toString();
                    }
                    else
                    {
                        dataStr = dataObj.toString();
                    }
                }
            }
            
            // check if repeatable index is set; with a multiplePosition only that
            // position of the value is checked
            
            if ( formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1 )
            {
                // A repeatable value is expected as a Vector. With no position, every element is
                // checked together; with a position, only that element is checked as a single
                // value.
                if ( dataObj != null && dataObj instanceof java.util.Vector )
                {
                    if ( multiplePosition == null )
                    {
                        
                        conditionTrue = doCheckRepeatableCondition((java.util.Vector)dataObj, condition, formatAttr, cfaValue, itemData, errMsg, session);
                    }
                    else
                    {
                        Object checkObj = null;
                        // A position past the end of the vector checks a null element, so IS NULL
                        // passes and comparisons treat the value as missing.
                        if ( multiplePosition.intValue() < ((java.util.Vector)dataObj).size() )
                            checkObj = ((java.util.Vector)dataObj).get(multiplePosition);
                        String checkStr = null;
                        if ( checkObj != null )
                            checkStr = checkObj.toString();
                        conditionTrue = doCheckNonRepeatableCondition(checkObj, checkStr, condition, formatAttr, cfaValue, itemData, errMsg, session);
                    }
                }
                else // cannot convert to vector 
                {
                    // A repeatable attribute whose cached value is not a Vector but has text fails
                    // with the not-repeatable message. With no text it is checked as a single
                    // value with a null string, so IS NULL succeeds.
                    if ( dataObj != null && dataStr != null &&
                            dataStr.trim().equals("") == false )
                    {
                        errMsg.append(MessageHelper.formatMessage(env
                                .getMessageByLocale(
                                  "catalog.validation.error.condition.not.repeatable", bsession
                                ), dataStr));
                        conditionTrue = false;
                    }
                    else
                    {
                        conditionTrue = doCheckNonRepeatableCondition(dataObj, null, condition, formatAttr, cfaValue, itemData, errMsg,session);
                    }
                }
            }
            else
            {
                conditionTrue = doCheckNonRepeatableCondition(dataObj, dataStr, condition, formatAttr, cfaValue, itemData, errMsg,session);
            }
        }
        else
        {
            Object dataObj = null;
            conditionTrue = doCheckNonRepeatableCondition(dataObj, dataStr, condition, formatAttr, cfaValue, itemData, errMsg, session);
        }
        return conditionTrue;
    }
    

    /**
     * IS NULL, IS NOT NULL and IN are decided first, whatever the data type; other operators go by
     * the attribute's data type name. Whitespace-only text counts as null for the two null
     * operators.
     */
    private boolean doCheckNonRepeatableCondition(Object dataObj, String dataStr,
            Bcondition condition, BformatAttr formatAttr, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, 
            StringBuffer errMsg, Session session)
    {

        if ( condition.getOperator() != null )
        {
            if ( condition.getOperator().equals("IS NULL") )
            {
                logger.log(Level.INFO,"checking condition operator is null for value ["+dataStr+"]");
                if ( dataStr == null || dataStr.trim().equals("") )
                {
                    return true;
                }
                return false;
            }
            if ( condition.getOperator().equals("IS NOT NULL") )
            {
                logger.log(Level.INFO,"checking condition operator is not null for value ["+dataStr+"]");
                if ( dataStr != null && !dataStr.trim().equals("") )
                {
                    return true;
                }
                return false;
            }
            if ( condition.getOperator().equals("IN") )
            {
                
                return doCheckConditionWithINOperator(dataObj, condition, formatAttr, itemData, errMsg);
                
            }
        }
        
        if ( formatAttr.getDataType().equals("VARCHAR") )
        {
            return doCheckVarcharCondition(dataStr, condition, itemData, errMsg,formatAttr,session);
        }
        else if ( formatAttr.getDataType().equals("INTEGER")||
                            formatAttr.getDataType().equals("DECIMAL") ||
                                formatAttr.getDataType().equals("BIGINT") ||
                                    formatAttr.getDataType().equals("CURRENCY") )
        {
            // An already converted numeric object is preferred, and the raw string is parsed only
            // when there is none. Conversion to double loses precision above 2^53:
            // 9007199254740993L becomes 9007199254740992.0.
            Double numData = null;
            if ( dataObj != null )
            {
                if ( dataObj instanceof java.lang.Long )
                {
                    numData = new Double(((Long)dataObj).doubleValue());
                }
                else if ( dataObj instanceof java.lang.Integer )
                {
                    numData = new Double(((Integer)dataObj).doubleValue());
                }
                else if ( dataObj instanceof java.lang.Double )
                {
                    numData = new Double(((Double)dataObj).doubleValue());
                }
                else if ( dataObj instanceof java.lang.Float )
                {
                    numData = new Double(((Float)dataObj).doubleValue());
                }
            }
            // Text that does not parse as a number fails the condition with the not-number message
            // rather than being treated as missing.
            if ( numData == null && dataStr != null && dataStr.length() != 0 )
            {
                try
                {
                    numData = Double.valueOf(dataStr);
                }
                catch (Exception e)
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.number", bsession
                            ), dataStr));
                    return false;
                } 
            }
            
            return doCheckNumberCondition(numData, condition, itemData, errMsg);
            
        }
        else if ( formatAttr.getDataType().equals("DATE") )
        {
            // A converted value that is not a Date fails with the not-date message; a null value
            // goes on to the timestamp check as null.
            Date obj = null;
            if ( dataObj != null )
            {
                if ( dataObj instanceof java.util.Date )
                {
                    obj = ((java.util.Date)dataObj);
                }
                else
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.date", bsession
                            ), dataStr));
                    return false;
                } 
            }
            return doCheckTimeStampCondition(obj, condition, itemData, errMsg,true);
        }
        else if ( formatAttr.getDataType().equals("DATE") ||
                    formatAttr.getDataType().equals("DATETIME") || 
                        formatAttr.getDataType().equals("TIMESTAMP"))
        {
            // DATETIME and TIMESTAMP values are checked here, with the last argument false instead
            // of true.
            Date obj = null;
            if ( dataObj != null )
            {
                if ( dataObj instanceof java.util.Date )
                {
                    obj = ((java.util.Date)dataObj);
                }
                else
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.date", bsession
                            ), dataStr));
                    return false;
                } 
                
            }
            return doCheckTimeStampCondition(obj, condition, itemData, errMsg,false);
        }
        else if ( formatAttr.getDataType().equals("BOOLEAN") )
        {
            // A converted value that is not a Boolean fails; a null value goes on, so IS TRUE and
            // IS FALSE are both false for it.
            if ( dataObj != null )
            {
                if ( !( dataObj instanceof java.lang.Boolean ) )
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.boolean", bsession
                            ), dataStr));
                    return false;
                } 
            }
            
            return doCheckBooleanCondition((Boolean)dataObj, condition, itemData, errMsg);
        }
        
        // Data types not listed above never satisfy a condition.
        return false;
    }
    
    /**
     * Compares text exactly and case-sensitively for = and <>, where null equals only a null
     * condition value. Ordering operators and unknown operators leave the condition true. UNIQUE
     * is decided by the repository facade; if that lookup fails, a message is appended and the
     * condition is false.
     */
    private boolean doCheckVarcharCondition(String data, Bcondition condition,
            CustomRepositoryItem itemData, StringBuffer errMsg, BformatAttr formatAttrObj, Session session)
    {
        boolean conditionTrue = true;
        if ( condition != null )
        {
            if ( condition.getOperator() != null )
            {
                String conditionValue1 = getConditionValue1Data(itemData, condition);
                    if ( condition.getOperator().equals("=") )
                    {
                        if ( data == null )
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = true;
                            }
                            else
                            {
                                conditionTrue = false;
                            }
                        }
                        else
                        {
                            conditionTrue = data.equals(conditionValue1);
                        }
                    } 
                    else if ( condition.getOperator().equals("<>") )
                    {
                        if ( data == null )
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = false;
                            }
                            else
                            {
                                conditionTrue = true;
                            }
                        }
                        else
                        {
                            conditionTrue = !data.equals(conditionValue1);
                        }
                    }
                    else if ( condition.getOperator().equals("<") ||
                            condition.getOperator().equals("<=") || 
                                condition.getOperator().equals(">")  || 
                                    condition.getOperator().equals(">=")  || 
                                        condition.getOperator().equals("BETWEEN") )
                    {
                        // ordering operators are not checked for text, the condition stays true
                    }
                    else if ( condition.getOperator().equals("LIKE") )
                    {
                        if ( data == null )
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = true;
                            }
                            else
                            {
                                conditionTrue = false;
                            }
                        }
                        else
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = false;
                            }
                            else
                            {
                                conditionTrue = false;
                                int conditionValueLen = conditionValue1.length();
                                int dataLen = data.length();
                                if ( conditionValueLen <= dataLen )
                                {
                                    // LIKE here is plain substring containment with no wildcard
                                    // handling. For data "abcd" and value "bc", i runs 0 to 2 and
                                    // substring(1) "bcd" starts with "bc", so the condition is
                                    // true. A condition value longer than the data never matches,
                                    // and an empty condition value matches any non-null data.
                                    for ( int i = 0; i<= dataLen-conditionValueLen; i++ )
                                    {
                                        String subStr = data.substring(i);
                                        if ( subStr.startsWith(conditionValue1) )
                                        {
                                            conditionTrue = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if ( condition.getOperator().equals("UNIQUE") )
                    {
                        try
                        {
                            // The uniqueness check is given the validator's own masterDetailObject
                            // and session, not the Hibernate session passed in.
                            conditionTrue = repDataFacade.isUniqueAttrData( data, formatAttrObj, itemData, masterDetailObject, bsession );
                        }
                        catch (CatalogException e)
                        {
                            errMsg.append(env
                                    .getMessageByLocale(
                                      "catalog.validation.error.unique.check", bsession
                                    ));
                            conditionTrue = false;
                        }
                    
                    
                }
            }
        }
        return conditionTrue;
    }

    /**
     * The condition value is parsed as a Double, and an unparsable value appends the not-number
     * message and returns false. = and <> treat two nulls as equal, while the ordering operators
     * are false when either side is null. Unknown operators leave the result true.
     */
    private boolean doCheckNumberCondition(Double data, Bcondition condition, CustomRepositoryItem itemData,
            StringBuffer errmsg)
    {
        boolean conditionOk = true;
        if ( condition == null  )
            return conditionOk;
        String conditionValue1 = null;
        if ( condition.getOperator() != null )
        {   
            conditionValue1 = getConditionValue1Data(itemData, condition);            
            Double numConditionValue = null;
            if ( conditionValue1 != null && conditionValue1.length() != 0 )
            {
                try
                {
                    numConditionValue = Double.valueOf(conditionValue1);
                }
                catch (Exception e)
                {
                    errmsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.value.not.number", bsession
                            ), conditionValue1));
                    return false;
                }
            }
            
            if ( condition.getOperator().equals("=") )
            {
                if ( data == null )
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = true;
                    }
                    else
                    {
                        conditionOk = false;
                    }
                }
                else
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        // Equality is an exact double comparison, with no tolerance.
                        conditionOk = data.doubleValue() == numConditionValue.doubleValue();
                    }
                }
            } 
            else if ( condition.getOperator().equals("<>") )
            {
                if ( data == null )
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        conditionOk = true;
                    }
                }
                else
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = true;
                    }
                    else
                    {
                        conditionOk = data.doubleValue() != numConditionValue.doubleValue();
                    }
                }
            } 
            else if ( condition.getOperator().equals("<") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk = data < numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals("<=") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk =  data <= numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals(">") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk = data > numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals(">=") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk =  data >= numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals("BETWEEN") )
            {
                String conditionValue2 = getConditionValue2Data(itemData, condition);
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    Double numConditionValue2 = null;
                    try
                    {
                        numConditionValue2 = Double.valueOf(conditionValue2);
                    }
                    catch (Exception e)
                    {
                        errmsg.append(MessageHelper.formatMessage(env
                                .getMessageByLocale(
                                  "catalog.validation.error.condition.value.not.number", bsession
                                ), conditionValue2));
                        return false;
                    }
                    // BETWEEN is inclusive and does not depend on bound order: with values 10 and
                    // 5, the data 7 passes. A missing or unparsable second bound makes
                    // Double.valueOf throw, which is reported as not a number and returns false.
                    if ( numConditionValue <= numConditionValue2 )
                    {
                        conditionOk =  data >= numConditionValue && data <= numConditionValue2;
                    }
                    else
                    {
                        conditionOk =  data >= numConditionValue2 && data <= numConditionValue;
                    }
                }
            }
        }
        
        return conditionOk;        
    }
    
    /**
     * IS TRUE and IS FALSE are both false for a null value. For = and <>, the condition value is
     * read from its first character, ignoring case: "yes" gives true, "0" gives false, and "maybe"
     * is an error. Other operators leave the result true.
     */
    private boolean doCheckBooleanCondition(Boolean data, Bcondition condition, CustomRepositoryItem itemData,
            StringBuffer errmsg)
    {
        boolean conditionOk = true;
        if ( condition == null  )
            return conditionOk;
        String conditionValue1 = null;
        if ( condition.getOperator() != null )
        {
            if ( condition.getOperator().equals("IS TRUE") )
            {
                conditionOk =  data==null? false : data.booleanValue();
            }
            else if ( condition.getOperator().equals("IS FALSE") )
            {
                conditionOk =  data==null? false : !(data.booleanValue());
            }
            else
            {
                conditionValue1 = getConditionValue1Data(itemData, condition);     
                Boolean conditionValueData = null;
                if ( conditionValue1 != null && conditionValue1.length() != 0 )
                {
                    // Only the first character is read, so "Nope" and "no" both mean false.
                    char c = conditionValue1.toUpperCase().charAt(0);
                    if ( c == 'T' || c == 'Y' || c == '1' )
                    {
                        conditionValueData = new Boolean(true);
                    }
                    else if ( c == 'F' || c == 'N' || c == '0' )
                    {
                        conditionValueData = new Boolean(false);
                    }
                    else
                    {
                        errmsg.append(MessageHelper.formatMessage(env
                                .getMessageByLocale(
                                  "catalog.validation.error.condition.value.not.boolean", bsession
                                ), conditionValue1));
                        return false;
                    }
                }
                if ( condition.getOperator().equals("=") )
                {
                    if ( data == null )
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = true;
                        }
                        else
                        {
                            conditionOk = false;
                        }
                    }
                    else
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = false;
                        }
                        else
                        {
                            conditionOk =  data.equals(conditionValueData);
                        }
                    }
                } 
                else if ( condition.getOperator().equals("<>") )
                {
                    if ( data == null )
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = false;
                        }
                        else
                        {
                            conditionOk = true;
                        }
                    }
                    else
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = true;
                        }
                        else
                        {
                            conditionOk = !data.equals(conditionValueData);
                        }
                    }
                } 
            }
        }
        return conditionOk;
    }
   
}
