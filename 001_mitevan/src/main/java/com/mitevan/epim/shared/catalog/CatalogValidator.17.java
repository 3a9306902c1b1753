package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.math.BigInteger;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

public abstract class CatalogValidator
    implements BaseCatalogValidator
{

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    protected Bsession bsession;

    // parsed condition values, cached by condition id
    private HashMap<Long, Date> timeStampConditionValueHash = new HashMap<Long, Date>();

    /**
     * Holds the second BETWEEN value under the same condition id. It is kept apart from the first
     * map so the two bounds never overwrite each other.
     */
    private HashMap<Long, Date> timeStampConditionValueHash2 = new HashMap<Long, Date>();

    private HashMap<Long, Collection<String>> INOperatorConditionValueHash = new HashMap<Long, Collection<String>>();

    /**
     * Captured once when the validator is built. Every "sysdate" or TODAY comparison for the life
     * of this instance uses this same instant, not the time of the check.
     */
    private Date curSysDate = Calendar.getInstance().getTime();

    /**
     * Matched case-insensitively after trimming, alongside the literal "sysdate".
     */
    private static final String TODAY = env.getConfig("epim.keyword.today", "TODAY");

    /**
     * Checks date data against the condition's first value, plus the second value for BETWEEN. It
     * returns true when the condition or its operator is null, or when the operator is not one
     * handled here. It returns false and appends a message when a condition value cannot be read
     * as a timestamp or a date.
     */
    private boolean doCheckTimeStampCondition(Date data, Bcondition condition, CustomRepositoryItem itemData,
        StringBuffer errmsg, boolean ignoreTime)
    {
        boolean conditionOk = true;
        FastDateFormat dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format", bsession, "MM/dd/yyyy"));
        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));

        if (condition != null && condition.getOperator() != null)
        {
            Date dateConditionValue = null;
            String conditionValue1 = getConditionValue1Data(itemData, condition);
            // An empty or missing first value leaves dateConditionValue null. "=" then passes only
            // for null data, "<>" only for non-null data, and every ordered operator fails.
            if (conditionValue1 != null && conditionValue1.length() !=0)
            {
                try
                {
                    // The cache is keyed by condition id alone. Once a date is stored for an id,
                    // later calls reuse it and ignore whatever conditionValue1 holds for the
                    // current item.
                    dateConditionValue = (Date) timeStampConditionValueHash.get(condition.getConditionId());
                    if (dateConditionValue == null)
                    {
                        if (conditionValue1.trim().equalsIgnoreCase("sysdate") || conditionValue1.trim().equalsIgnoreCase(TODAY))
                        {
                            dateConditionValue = curSysDate;
                        }
                        else
                        {
                            // The full timestamp pattern is tried first. If it throws, the catch
                            // retries with the date-only pattern, which yields midnight of that
                            // day. A value that fits neither pattern appends an error and fails
                            // the condition.
                            dateConditionValue = dateTimeFormat.parse(conditionValue1);
                        }
                        timeStampConditionValueHash.put(condition.getConditionId(), dateConditionValue);
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        dateConditionValue = dateFormat.parse(conditionValue1);
                        timeStampConditionValueHash.put(condition.getConditionId(), dateConditionValue);
                    }
                    catch (Exception e1)
                    {
                        errmsg.append(
                            MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.date", bsession), conditionValue1));
                        return false;
                    }
                }
            }
            // Both sides are formatted and re-parsed with the date-only pattern to drop hours,
            // minutes and seconds. For example, 14:30 and 09:00 on the same day compare as equal.
            if (ignoreTime)
            {
                if (data != null)
                {
                    Date newdata = new Date();
                    try
                    {
                        newdata = dateFormat.parse(dateFormat.format(data));
                        data = newdata;
                    }
                    catch (ParseException e)
                    {
                    }
                }
                if (dateConditionValue != null)
                {
                    Date newdata = new Date();
                    try
                    {
                        newdata = dateFormat.parse(dateFormat.format(dateConditionValue));
                        dateConditionValue = newdata;
                    }
                    catch (ParseException e)
                    {
                    }
                }
            }
            // A null date equals only an absent condition value. "<>" below is the exact inverse.
            if (condition.getOperator().equals("="))
            {
                if (data == null)
                {
                    if (dateConditionValue == null)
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
                    conditionOk = (data.equals(dateConditionValue));
                }

            }
            else if (condition.getOperator().equals("<>"))
            {
                if (data == null)
                {
                    if (dateConditionValue == null)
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
                    conditionOk = !(data.equals(dateConditionValue));
                }

            }
            else if (condition.getOperator().equals("<"))
            {
                // For the ordered operators, a null on either side fails the condition.
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.before(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals("<="))
            {
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.before(dateConditionValue) || data.equals(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals(">"))
            {
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.after(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals(">="))
            {
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.after(dateConditionValue) || data.equals(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals("BETWEEN"))
            {
                if (data != null && dateConditionValue != null)
                {
                    Date dateConditionValue2 = null;
                    String conditionValue2 = getConditionValue2Data(itemData, condition);
                    try
                    {
                        dateConditionValue2 = (Date) timeStampConditionValueHash2.get(condition.getConditionId());
                        if (dateConditionValue2 == null)
                        {
                            if (conditionValue2.trim().equalsIgnoreCase("sysdate") || conditionValue2.trim().equalsIgnoreCase(TODAY))
                            {
                                dateConditionValue2 = curSysDate;
                            }
                            else if (conditionValue2 != null)
                            {
                                dateConditionValue2 = dateTimeFormat.parse(conditionValue2);
                            }
                            timeStampConditionValueHash2.put(condition.getConditionId(), dateConditionValue2);
                        }
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            dateConditionValue2 = dateFormat.parse(conditionValue2);
                            timeStampConditionValueHash2.put(condition.getConditionId(), dateConditionValue2);
                        }
                        catch (Exception e1)
                        {
                            errmsg.append(
                                MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.date", bsession), conditionValue2));
                            return false;
                        }
                    }
                    if (dateConditionValue2 == null)
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        // Only the second bound is truncated here, because the first was already
                        // truncated above.
                        if (ignoreTime)
                        {
                            Date newdata = new Date();
                            try
                            {
                                newdata = dateFormat.parse(dateFormat.format(dateConditionValue2));
                                dateConditionValue2 = newdata;
                            }
                            catch (ParseException e)
                            {
                            }
                        }
                        // The BETWEEN bounds may be given in either order, and both ends are
                        // inclusive. With bounds on day 10 and day 5, this goes to the else
                        // branch: day 7 passes, day 5 passes through equals, and day 4 fails.
                        if (dateConditionValue.before(dateConditionValue2))
                        {
                            conditionOk = (data.after(dateConditionValue) && data.before(dateConditionValue2)) || data.equals(dateConditionValue) || data.equals(dateConditionValue2);
                        }
                        else
                        {
                            conditionOk = (data.after(dateConditionValue2) && data.before(dateConditionValue)) || data.equals(dateConditionValue) || data.equals(dateConditionValue2);
                        }
                    }
                }
                else
                {
                    conditionOk = false;
                }

            }
        }
        return conditionOk;
    }

    /**
     * Returns true when data matches any entry in the condition's value list, comparing by the
     * attribute's data type. Callers must pass data already converted to that type: String for
     * VARCHAR, Integer, Double, BigInteger, Date or Boolean. Any other type makes the casts below
     * throw. Entries for an unrecognised data type are skipped, so they never match.
     */
    private boolean doCheckConditionWithINOperator(Object data, Bcondition condition, BformatAttr formatAttrObj, CustomRepositoryItem itemData, StringBuffer errmsg)
    {
        logger.log(Level.INFO, new StringBuilder("checking condition operator in").toString());
        // If loading the list fails, the message is appended but the method carries on with a null
        // list. The null-list rule below then decides the result.
        Collection<String> conditionValueList = (Collection<String>) INOperatorConditionValueHash.get(condition.getConditionId());
        if (conditionValueList == null)
        {

            try
            {
                conditionValueList = loadInOperatorConditionList(condition);
            }
            catch (Exception e)
            {
                errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.load.in.condition", bsession), condition.getValue1()));
            }

        }

        // An empty or unloadable list can only be satisfied by null data.
        if (conditionValueList == null)
        {
            logger.log(Level.INFO, new StringBuilder("checking condition in value list is null checking value [").append(data).append("]").toString());
            // just check for null, since there are no values in the list. if data == null then
            // it is ok, if data != null it is not ok
            if (data == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        Iterator<String> iter = conditionValueList.iterator();
        boolean found = false;
        while (iter.hasNext())
        {
            String conditionValue = (String) iter.next();
            logger.log(Level.INFO, new StringBuilder("checking condition  value list [").append(conditionValue).append("] against value [").append(data).append("]").toString());
            // if data is null and condition value is null then condition is ok
            if (data == null)
            {
                // Null data matches only a null or empty entry.
                if (conditionValue == null || conditionValue.length() == 0)
                {
                    found = true;
                    break;
                }
            }
            // data is not null
            else
            {
                // if condition is null and data is not null then condition is not ok
                // eat the iteration cause the condition is not ok but there may still be
                // another
                // value to check agains - so just continue
                if (conditionValue == null || conditionValue.length() == 0)
                {
                    // Empty entries can never match non-null data, so the loop moves on to the
                    // next entry.
                    continue;
                }
                // data is not null, condition is not null - do the comparison
                else
                {
                    if (formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR"))
                    {
                        String strData = (String) data;
                        if (strData.equals(conditionValue))
                        {
                            found = true;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER"))
                    {
                        Integer intData = (Integer) data;
                        try
                        {
                            // One entry that is not a number returns false at once, even if a
                            // later entry would have matched.
                            Integer conditionData = new Integer(conditionValue);
                            if (intData.equals(conditionData))
                            {
                                found = true;
                            }
                        }
                        catch (Exception e)
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.number", bsession), conditionValue));
                            return false;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL") || formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY"))
                    {
                        Double doubleData = (Double) data;
                        try
                        {
                            // Double.equals compares exact values, so "1" and "1.0" both match
                            // 1.0, but "0.1" matches only the double nearest to 0.1.
                            Double conditionData = new Double(conditionValue);
                            if (doubleData.equals(conditionData))
                            {
                                found = true;
                            }
                        }
                        catch (Exception e)
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.number", bsession), conditionValue));
                            return false;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT"))
                    {
                        BigInteger intData = (BigInteger) data;
                        try
                        {
                            // BigInteger accepts integer text only, so an entry such as "10.0" is
                            // reported as not a number.
                            BigInteger conditionData = new BigInteger(conditionValue);
                            if (intData.equals(conditionData))
                            {
                                found = true;
                            }
                        }
                        catch (Exception e)
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.number", bsession), conditionValue));
                            return false;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE") || formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") || formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP"))
                    {
                        FastDateFormat dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format", bsession, "MM/dd/yyyy"));
                        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));
                        Date dateData = (Date) data;
                        Date conditionData = null;
                        // Date entries are parsed on every call and never cached. There is no time
                        // truncation here, so "sysdate" matches only data equal to curSysDate to
                        // the millisecond.
                        if (conditionValue.trim().equalsIgnoreCase("sysdate") || conditionValue.trim().equalsIgnoreCase(TODAY))
                        {
                            conditionData = curSysDate;
                        }
                        else
                        {
                            try
                            {
                                conditionData = dateTimeFormat.parse(conditionValue);
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    conditionData = dateFormat.parse(conditionValue);
                                }
                                catch (Exception e1)
                                {
                                    errmsg.append(
                                        MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.date", bsession), conditionValue));
                                    return false;
                                }
                            }
                        }
                        if (dateData.equals(conditionData))
                        {
                            found = true;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN"))
                    {
                        Boolean booleanData = (Boolean) data;
                        Boolean conditionData = null;
                        // Only the first character is read, so "Yes", "true" and "1" mean true,
                        // and "No", "false" and "0" mean false. Empty entries were skipped above,
                        // so charAt(0) always has a character.
                        char c = conditionValue.toUpperCase().charAt(0);
                        if (c == 'T' || c == 'Y' || c == '1')
                        {
                            conditionData = new Boolean(true);
                        }
                        else if (c == 'F' || c == 'N' || c == '0')
                        {
                            conditionData = new Boolean(false);
                        }
                        else
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.boolean", bsession), conditionValue));
                            return false;
                        }

                        if (booleanData.equals(conditionData))
                        {
                            found = true;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    if (found == true)
                    {
                        break;
                    }

                }

            }
        }

        return found;
    }

    /**
     * Checks a condition against every value of a repeatable field.
     */
    private boolean doCheckRepeatableCondition(Vector<?> data, Bcondition condition, BformatAttr formatAttr, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData,
        StringBuffer errmsg, Session session)
    {
        // Each operator counts the values differently. IS NULL needs every value empty. IS NOT
        // NULL needs every value filled. IN passes if any one value is in the list. The standard
        // operators need every value to pass. For an empty vector, IS NULL, IS NOT NULL and the
        // standard operators return true, while IN returns false.
        boolean conditionOk = true;

        if (condition != null && condition.getOperator() != null)
        {

            if (condition.getOperator().equals("IS NULL"))
            {
                if (data == null)
                {
                    return true;
                }
                else
                {
                    Iterator<?> iter = data.iterator();
                    while (iter.hasNext())
                    {
                        Object fieldData = iter.next();
                        // A value whose text is empty counts as null, just like a real null.
                        if (fieldData != null && fieldData.toString().length() > 0)
                        {
                            conditionOk = false;
                            break;
                        }
                    }
                }
            }
            else if (condition.getOperator().equals("IS NOT NULL"))
            {
                if (data != null)
                {
                    // every value has to be filled in
                    Iterator<?> iter = data.iterator();
                    while (iter.hasNext())
                    {
                        Object fieldData = iter.next();
                        if (fieldData == null || fieldData.toString().length() == 0)
                        {
                            conditionOk = false;
                            break;
                        }
                    }
                }
                else
                {
                    conditionOk = false;
                }

            }
            else if (condition.getOperator().equals("IN"))
            {
                // for every data value found in the repeatable
                // field, load the condition value list stored in
                // condition and do the comparasion.
                // as soon as any one of them returns true, return true
                // otherwise, return false
                Iterator<?> iter = data.iterator();
                conditionOk = false;
                while (iter.hasNext())
                {
                    // Each repeatable value is cast to String before the IN check.
                    String fieldData = (String) iter.next();
                    conditionOk = doCheckConditionWithINOperator(fieldData, condition, formatAttr, itemData, errmsg);
                    if (conditionOk)
                    {
                        break;
                    }
                }
            }
            else
            {
                // standard operator (=, <>, <, <=, >, >=) condition check
                // for each value in data, call checkConditionValue and
                // as soon as any one of them returns false, return false
                // if none of them return false, return true
                if (data != null)
                {
                    Iterator<?> iter = data.iterator();
                    while (iter.hasNext())
                    {
                        Object fieldData = iter.next();
                        conditionOk = checkConditionValue(fieldData, formatAttr, condition, itemData, errmsg, session);
                        if (!conditionOk)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    conditionOk = false;
                }
            }
        } // if condition operator not null
        return conditionOk;
    }

    /**
     * Opens a database connection for this one call and releases it in finally through
     * closeIfLocal. If validation throws, the exception is swallowed and null is returned. A fresh
     * missing-value map is used each time.
     */
    public Object validateAttrData(long row, String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa, boolean checkTypeOnly, Session session) throws CatalogException, ValidationStopException
    {
        Object obj = null;
        HashMap<String, CustomFormatAttrValue> missingMap = new HashMap<String, CustomFormatAttrValue>();
        CustomDbConnection customConnection = null;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            obj = validateAttrData(row, val, formatAttrObj, cfa, checkTypeOnly, null, null, conn, missingMap);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (customConnection != null)
                {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e)
            {
            }
        }

        return obj;
    }

    private Object validateAttrData(long row, String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa,
        boolean checkTypeOnly, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap)
        throws CatalogException, ValidationStopException
    {
        return validateAttrData(row, val, formatAttrObj, cfa, checkTypeOnly, null, null, conn, missingMap);
    }

    private static String removeAnyCommas(String val, String thousandSeperator)
    {
        // replaceAll treats thousandSeperator as a regular expression, so "," works literally:
        // "1,234,567" becomes "1234567".
        String retVal = val.replaceAll(thousandSeperator, "");
        return retVal;
    }

    /**
     * Checks only where the separators sit, not whether the characters are digits. Null or blank
     * input passes. Missing separators default to "," and ".". The messages are fixed English
     * text. With the defaults, "1,234,567.89" passes, while "12,34", "1234,567", ",123" and
     * "1.2.3" fail.
     */
    private static boolean validateThousandDecimalSeprator(String val, String thousandSeperator, String decimalSeprator, StringBuffer errBuf)
    {
        if (val == null || val.trim().equals(""))
        {
            return true;
        }

        String thousandSep = thousandSeperator;
        if (thousandSep == null || thousandSep.equals(""))
        {
            thousandSep = ",";
        }
        String decimalSep = decimalSeprator;
        if (decimalSep == null || decimalSep.equals(""))
        {
            decimalSep = ".";
        }
        String curVal = val;
        String curIntPartStr = "";
        String curDecimalPartStr = "";
        // indexOf takes the separator as plain text, unlike the replaceAll above.
        int index1 = curVal.indexOf(decimalSep);
        if (index1 != -1)
        {
            // only one decimal separator is allowed
            if (curVal.lastIndexOf(decimalSep) != index1)
            {
                errBuf.append("Invalid decimal seperator.");
                return false;
            }
            curIntPartStr = curVal.substring(0, index1);
            if (index1 + 1 < curVal.length())
            {
                curDecimalPartStr = curVal.substring(index1 + 1);
            }
        }
        else
        {
            curIntPartStr = curVal;
            curDecimalPartStr = "";
        }

        // A thousand separator after the decimal separator is rejected. With the defaults,
        // "1.234,5" fails here.
        if (curDecimalPartStr.indexOf(thousandSep) != -1)
        {
            errBuf.append("Invalid thousand seperator.");
            return false;
        }
        else
        {
            // Without any thousand separator, the integer part can have any length.
            if (curIntPartStr.indexOf(thousandSep) == -1)
            {
                return true;
            }

            // One leading sign is removed so it does not count toward the first group: "-1,234"
            // gives a first group of "1".
            if (curIntPartStr.startsWith("+") || curIntPartStr.startsWith("-"))
            {
                curIntPartStr = curIntPartStr.substring(1);
            }

            // every group after the first must have exactly three digits
            Pattern p = Pattern.compile(thousandSep, Pattern.LITERAL);
            // LITERAL splits on the exact separator text, so "." or other regex characters do not
            // act as patterns.
            String[] result = p.split(curIntPartStr);
            String partVal = "";
            // Walks the groups from the right, down to the second one.
            for (int i = result.length - 1; i > 0; i--)
            {
                partVal = result[i];
                if (partVal.length() != 3)
                {
                    errBuf.append("Invalid thousand seperator.");
                    return false;
                }
            }
            // The first group must hold 1 to 3 characters. "1234,567" fails for having 4, and
            // ",123" fails for having none.
            partVal = result[0];
            if (partVal.length() > 3 || partVal.length() == 0)
            {
                errBuf.append("Invalid thousand seperator.");
                return false;
            }
        }
        return true;
    }
}
