package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * Base class for catalog validators. Item values are looked up in the item map under "F_" followed
 * by the format attribute id.
 */
@SuppressWarnings("unchecked")
public abstract class CatalogValidator implements BaseCatalogValidator
{

    /**
     * Shared by every validator instance.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
    protected Bsession bsession;
    protected MasterDetailObject masterDetailObject;

    /**
     * Summary attributes in display order. When empty, the identifier builders fall back to the
     * item's summary fields plus its primary keys.
     */
    private OrderedHashMap<Long, BformatAttr> summaryAttrListMap = new OrderedHashMap();

    /*
     * process of resetting assoc group error
     * check if any attr in the assoc group has error
     * 	if yes - add group id to a hash set
     * for each such group, set cf.setErrorMsgAndRuleLevelSeverity("", null, new Long(0)) on the
     * group's attributes that have no error of their own
     */
    private void resetAssociationGroupErrrors(CustomRepositoryItem itemData)
            throws CatalogException
    {
        // Without a master detail object there are no association groups to reset.
        if (masterDetailObject == null)
        {
            return;
        }
        // Ids of association groups in which at least one attribute carries an error.
        HashSet<Long> setAssociationGroupError = new HashSet<Long>();
        Long assocGroupId;
        BformatAttr formatAttrObj;
        CustomFormatAttrValue cfa;
        String key;
        Set<BformatAttr> assocFormatAttrSet;
        Iterator<Long> assocGroupIter = masterDetailObject.getAssocGroupAttrMap().keySet().iterator();
        while (assocGroupIter.hasNext())
        {
            assocGroupId = assocGroupIter.next();
            assocFormatAttrSet = this.getSystemMdo(itemData).getBformatAttrListInAssocGroup(assocGroupId);
            Iterator<BformatAttr> assocFormatAttrIter = assocFormatAttrSet.iterator();
            while (assocFormatAttrIter.hasNext())
            {
                formatAttrObj = assocFormatAttrIter.next();
                key = "F_" + formatAttrObj.getFormatAttrId().toString();
                cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                // Attributes with no value in the item map neither mark their group nor get reset.
                if (cfa != null)
                {
                    if (!setAssociationGroupError.contains(assocGroupId) && cfa.hasError())
                    {
                        setAssociationGroupError.add(assocGroupId);
                    }
                }
            }
        }
        // Runs only after every group has been scanned, so a group is marked from all of its
        // attributes before any reset happens.
        Iterator iter = setAssociationGroupError.iterator();
        while (iter.hasNext())
        {
            assocGroupId = (Long) iter.next();
            assocFormatAttrSet = this.getSystemMdo(itemData).getBformatAttrListInAssocGroup(assocGroupId);
            Iterator<BformatAttr> assocFormatAttrIter = assocFormatAttrSet.iterator();
            while (assocFormatAttrIter.hasNext())
            {
                formatAttrObj = assocFormatAttrIter.next();
                key = "F_" + formatAttrObj.getFormatAttrId().toString();
                cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                // Attributes holding their own error keep it; only the others in a failing group
                // get an empty message and severity 0.
                if (cfa != null && !cfa.hasError())
                {
                    cfa.setErrorMsgAndRuleLevelSeverity("", null, new Long(0));
                }
            }
        }
    }

    /**
     * Maps codes 9 to 12 to localized messages with val substituted; any other code returns null.
     */
    public String getMessageForErrorCode(int errorCode,
            String val)
    {
        String result = null;
        if (errorCode == 9)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), val);
        }
        else if (errorCode == 10)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), val);
        }
        else if (errorCode == 11)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), val);
        }
        else if (errorCode == 12)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), val);
        }
        return result;
    }

    /**
     * Builds a readable identifier for messages. With no configured summary attributes, summary
     * field "Name"="Bolt" and key "SKU"="123" give "Name[Bolt]  (SKU[123] )".
     */
    protected String getItemIdentifier(CustomRepositoryItem itemData)
    {
        logger.log(Level.INFO, "Enter");
        StringBuffer result = new StringBuffer();
        if (summaryAttrListMap == null || summaryAttrListMap.size() == 0)
        {
            HashMap<String, SummaryFormatAttrValue> summaryMap = itemData.getSummaryFieldsMap();
            if (summaryMap != null)
            {
                // These fields follow the map's iteration order, not their sequence numbers as in
                // the CSV methods.
                Iterator<SummaryFormatAttrValue> iter = summaryMap.values().iterator();
                while (iter.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = (SummaryFormatAttrValue) iter.next();
                    result.append(summaryValue.getDisplayName());
                    result.append("[");
                    result.append(summaryValue.getValue());
                    result.append("] ");
                }
            }
            result.append(" (");
            // Unlike resetAssociationGroupErrrors, this path does not check masterDetailObject for
            // null, so it must be set.
            BformatAttr[] pklist = masterDetailObject.getPrimaryKeyList();
            for (int i = 0; i < pklist.length; i++)
            {
                String key = "F_" + pklist[i].getFormatAttrId();
                CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                // A key attribute with no entry in the item map is left out entirely, name
                // included.
                if (cfa != null)
                {
                    result.append(pklist[i].getName());
                    result.append("[");
                    result.append(cfa.getValue());
                    result.append("] ");
                }
            }
            result.append(")");
        }
        else
        {
            // Any exception ends the loop and returns whatever was appended so far.
            try
            {
                // In configured mode every attribute writes its name and brackets, even without a
                // value, for example "Color[] ".
                Iterator<BformatAttr> iter = summaryAttrListMap.getOrderedValueList().iterator();
                while (iter.hasNext())
                {
                    BformatAttr displayAttr = iter.next();

                    result.append(displayAttr.getName());
                    result.append("[");

                    String key = "F_" + String.valueOf(displayAttr.getFormatAttrId());
                    CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                    if (cfa != null && cfa.getValue() != null)
                    {
                        result.append(cfa.getValue());
                    }
                    result.append("] ");

                }

            }
            catch (Exception e)
            {
            }
        }
        logger.log(Level.INFO, "Exit");
        return result.toString();
    }

    /**
     * Builds the CSV header for the item identifier. It must choose and order columns exactly as
     * getItemIdentifierValuesCSV does, so that each header lines up with its value.
     */
    protected String getItemIdentifierHeaderCSV(CustomRepositoryItem itemData)
    {
        logger.log(Level.INFO, "Enter");
        StringBuffer result = new StringBuffer();
        if (summaryAttrListMap == null || summaryAttrListMap.size() == 0)
        {
            // Primary key names are recorded so that a summary field with the same display name is
            // not written as a second column.
            HashMap<String, String> foundMap = new HashMap();
            BformatAttr[] pklist = masterDetailObject.getPrimaryKeyList();
            for (int i = 0; i < pklist.length; i++)
            {
                String key = "F_" + pklist[i].getFormatAttrId();
                foundMap.put(pklist[i].getName(), key);
                CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                if (cfa != null)
                {
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    result.append(CatalogExportEngine.format(pklist[i].getName()));
                }
            }

            HashMap<String, SummaryFormatAttrValue> summaryMap = itemData.getSummaryFieldsMap();
            if (summaryMap != null)
            {
                ArrayList<SummaryFormatAttrValue> sfavList = new ArrayList<SummaryFormatAttrValue>();
                Iterator<SummaryFormatAttrValue> iter1 = itemData.getSummaryFieldsMap().values().iterator();
                while (iter1.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = (SummaryFormatAttrValue) iter1.next();
                    sfavList.add(summaryValue);
                }
                // Summary columns are ordered by ascending sequence number, and a null entry sorts
                // as 99. Sequences 3, 1 and null give the order 1, 3, null.
                Collections.sort(sfavList, new Comparator<SummaryFormatAttrValue>()
                {
                    public int compare(SummaryFormatAttrValue o1,
                            SummaryFormatAttrValue o2)
                    {
                        int s1 = (o1 == null) ? 99 : o1.getSequenceNum();
                        int s2 = (o2 == null) ? 99 : o2.getSequenceNum();
                        return s1 - s2;
                    }
                });
                Iterator<SummaryFormatAttrValue> iter = sfavList.iterator();
                while (iter.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = (SummaryFormatAttrValue) iter.next();
                    {
                        if (foundMap.containsKey(summaryValue.getDisplayName()))
                        {
                        }
                        else
                        {
                            result.append("," + CatalogExportEngine.format(summaryValue.getDisplayName()));
                        }
                    }
                }
            }
        }
        else
        {
            try
            {
                Iterator<BformatAttr> iter = summaryAttrListMap.getOrderedValueList().iterator();
                int i = 0;
                while (iter.hasNext())
                {
                    BformatAttr displayAttr = iter.next();
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    i++;

                    result.append(CatalogExportEngine.format(displayAttr.getName()));
                }
            }
            catch (Exception e)
            {
            }
        }
        logger.log(Level.INFO, "Exit");
        return result.toString();
    }

    /**
     * Builds the CSV values row in the same column order as getItemIdentifierHeaderCSV.
     */
    protected String getItemIdentifierValuesCSV(CustomRepositoryItem itemData)
    {
        logger.log(Level.INFO, "Enter");
        StringBuffer result = new StringBuffer();
        if (summaryAttrListMap == null || summaryAttrListMap.size() == 0)
        {
            HashMap<String, String> foundMap = new HashMap();
            BformatAttr[] pklist = masterDetailObject.getPrimaryKeyList();
            for (int i = 0; i < pklist.length; i++)
            {
                String key = "F_" + pklist[i].getFormatAttrId();
                foundMap.put(pklist[i].getName(), key);
                CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                if (cfa != null)
                {
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    result.append(CatalogExportEngine.format(cfa.getValue()));
                }
            }

            HashMap<String, SummaryFormatAttrValue> summaryMap = itemData.getSummaryFieldsMap();
            if (summaryMap != null)
            {
                ArrayList<SummaryFormatAttrValue> sfavList = new ArrayList<SummaryFormatAttrValue>();
                Iterator<SummaryFormatAttrValue> iter1 = itemData.getSummaryFieldsMap().values().iterator();
                while (iter1.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = (SummaryFormatAttrValue) iter1.next();
                    sfavList.add(summaryValue);
                }
                Collections.sort(sfavList, new Comparator<SummaryFormatAttrValue>()
                {
                    public int compare(SummaryFormatAttrValue o1,
                            SummaryFormatAttrValue o2)
                    {
                        int s1 = (o1 == null) ? 99 : o1.getSequenceNum();
                        int s2 = (o2 == null) ? 99 : o2.getSequenceNum();
                        return s1 - s2;
                    }
                });
                Iterator<SummaryFormatAttrValue> iter = sfavList.iterator();
                while (iter.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = (SummaryFormatAttrValue) iter.next();
                    if (foundMap.containsKey(summaryValue.getDisplayName()))
                    {
                    }
                    else
                    {
                        result.append("," + CatalogExportEngine.format(summaryValue.getValue()));
                    }
                }
            }
        }
        else
        {
            try
            {
                Iterator<BformatAttr> iter = summaryAttrListMap.getOrderedValueList().iterator();
                int i = 0;
                while (iter.hasNext())
                {
                    BformatAttr displayAttr = iter.next();
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    i++;

                    String key = "F_" + String.valueOf(displayAttr.getFormatAttrId());
                    CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                    // A missing value still keeps its comma, leaving an empty cell such as "A,,C"
                    // so the columns stay aligned with the header.
                    if (cfa != null && cfa.getValue() != null)
                    {
                        result.append(CatalogExportEngine.format(cfa.getValue()));
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        logger.log(Level.INFO, "Exit");
        return result.toString();
    }

    /**
     * Validates one attribute of the item against a simple rule and returns false when it records
     * an error. For a repeatable attribute with no multiplePosition, the whole vector is checked;
     * with a position, only that element is checked and reported under that row.
     */
    private boolean validateDataWithSimpleRule(Long formatAttrId,
            HashMap<Long, Object> formatAttrValueMap,
            Brule rule,
            CustomRepositoryItem itemData,
            Integer multiplePosition,
            Session session,
            HashMap<String, CustomFormatAttrValue> missingMap)
            throws CatalogException, ValidationStopException
    {
        logger.log(Level.INFO, "enter");
        boolean itemOk = true;
        BformatAttr formatAttr = this.getSystemMdo(itemData).getBformatAttr(formatAttrId);
        String formatAttrName = formatAttr.getName();

        String key = "F_" + String.valueOf(formatAttrId);
        CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData.getItemMap().get(key);
        // dataObj is the typed value from formatAttrValueMap, while dataStr is the raw string from
        // the item map; the blank checks use dataStr and the type checks use dataObj.
        Object dataObj = formatAttrValueMap.get(formatAttrId);
        String dataStr = null;
        if (cfaValue != null) {
            dataStr = cfaValue.getValue();
        }

        // Only a repeatable indicator of exactly 1 counts as repeatable; null or any other value
        // is treated as single-valued.
        if (formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1)
        {
            //repeatable attribute
            if (dataObj instanceof Vector)
            {
                if (multiplePosition == null)
                {
                    itemOk = validateRepeatableData((Vector) dataObj, rule, formatAttr, cfaValue, itemData, session, missingMap);
                }
                else
                {
                    // multiplePosition must be a valid index into the vector.
                    Object checkObj = ((Vector) dataObj).get(multiplePosition.intValue());
                    String checkStr = null;
                    if (checkObj != null)
                    {
                        // The element's own toString supplies the string for a single element, not
                        // the item map value.
                        checkStr = checkObj.toString();
                    }
                    //single value of multi-valued field
                    itemOk = validateNonRepeatableData(checkObj, checkStr, rule, formatAttr, cfaValue, itemData, multiplePosition.intValue(), session, missingMap);
                }
            }
            else
            {
                //invalid object type. data should be a vector
                this.setError(formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.repeatable", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrId, missingMap, itemData.getValidationLevelInd());
                itemOk = false;
            }
        }
        else
        {
            //not repeatable
            itemOk = validateNonRepeatableData(dataObj, dataStr, rule, formatAttr, cfaValue, itemData, -1, session, missingMap);
        }

        return itemOk;
    }

    /**
     * Applies one rule to a single value. row is -1 for a non-repeatable attribute, otherwise the
     * index of the element being checked, and is passed to every setError call so the error lands
     * on that element. Checks go first by operator, then by data type.
     */
    private boolean validateNonRepeatableData(Object dataObj,
            String dataStr,
            Brule rule,
            BformatAttr formatAttr,
            CustomFormatAttrValue cfaValue,
            CustomRepositoryItem itemData,
            int row,
            Session session,
            HashMap<String, CustomFormatAttrValue> missingMap)
            throws ValidationStopException
    {
        String formatAttrName = formatAttr.getName();
        // A rule with no operator cannot be evaluated, so the value is reported as failing with a
        // rule-invalid message.
        if (rule.getOperator() == null)
        {
            this.setError(row, formatAttr.getName(), cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.invalid", bsession), rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap);
            return false;
        }
        else
        {
            // Operators are matched as exact, case-sensitive strings; any other value falls
            // through to the data type checks below.
            if (rule.getOperator().equals("IS NULL"))
            {
                // Blank means null or whitespace only; "  " counts as null for both IS NULL and IS
                // NOT NULL.
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    return true;
                }
                else
                {
                    this.setError(row, formatAttr.getName(), cfaValue, env.getMessageByLocale("catalog.validation.error.is.not.null", bsession), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                    return false;
                }
            }
            else if (rule.getOperator().equals("IS NOT NULL"))
            {
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    this.setError(row, formatAttr.getName(), cfaValue, env.getMessageByLocale("catalog.validation.error.is.null", bsession), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                    return false;
                }
                else
                {
                    return true;
                }
            }
            else if (rule.getOperator().equals("IN"))
            {
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    return true;
                }
                else
                {
                    return validateDataWithINOperator(row, dataObj, rule, formatAttr, itemData, cfaValue, missingMap);
                }
            }
            else
            {
                //other operators
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    return true; //allow empty data
                }
                else
                {
                    //Validate
                    if (formatAttr.getDataType().equals("VARCHAR"))
                    {
                        return validateVarcharData(row, dataStr, rule, formatAttr.getName(), cfaValue, itemData, formatAttr, session, missingMap);
                    }
                    else if (formatAttr.getDataType().equals("INTEGER") || formatAttr.getDataType().equals("DECIMAL") || formatAttr.getDataType().equals("BIGINT") || formatAttr.getDataType().equals("CURRENCY"))
                    {
                        Double numData = null;
                        if (dataStr == null || dataStr.length() == 0)
                        {
                        }
                        else
                        {
                            try
                            {
                                // Thousands separators are stripped before parsing, so "1,234.5"
                                // becomes 1234.5. All four numeric types are parsed as Double, so
                                // an INTEGER value like "12.5" still parses here.
                                numData = Double.parseDouble(dataStr.replaceAll(",", ""));
                            }
                            catch (Exception e)
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.number", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                        }
                        return validateNumberData(row, numData, rule, formatAttr.getName(), cfaValue, itemData, formatAttr, session, missingMap);
                    }
                    else if (formatAttr.getDataType().equals("DATE"))
                    {
                        // A DATE value must already be a Date in the value map; a string is not
                        // parsed and is reported as not a date. The true flag below marks
                        // date-only, while DATETIME and TIMESTAMP pass false.
                        Date obj = null;
                        if (dataObj != null)
                        {
                            if (!(dataObj instanceof Date))
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.date", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                            obj = (Date) dataObj;
                        }
                        return validateTimeStampData(row, obj, rule, formatAttr.getName(), cfaValue, itemData, true, formatAttr.getFormatAttrId(), missingMap);
                    }
                    else if (formatAttr.getDataType().equals("DATETIME") || formatAttr.getDataType().equals("TIMESTAMP"))
                    {
                        Date obj = null;
                        if (dataObj != null)
                        {
                            if (!(dataObj instanceof Date))
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.date", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                            obj = (Date) dataObj;
                        }
                        return validateTimeStampData(row, obj, rule, formatAttr.getName(), cfaValue, itemData, false, formatAttr.getFormatAttrId(), missingMap);
                    }
                    else if (formatAttr.getDataType().equals("BOOLEAN"))
                    {
                        if (dataObj != null)
                        {
                            if (!(dataObj instanceof Boolean))
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.boolean", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                        }
                        // Reached only when dataObj is null or a Boolean, so the cast cannot fail.
                        return validateBooleanData(row, (Boolean) dataObj, rule, formatAttr.getName(), cfaValue, itemData, formatAttr.getFormatAttrId(), missingMap);
                    }
                    else
                    {
                        //other type as varchar
                        return validateVarcharData(row, dataStr, rule, formatAttr.getName(), cfaValue, itemData, formatAttr, session, missingMap);
                    }
                }
            }
        }
    }

}
