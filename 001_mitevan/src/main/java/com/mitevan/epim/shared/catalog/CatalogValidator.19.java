package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.ValidationStopException;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.shared.util.ZipUtility;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;

public abstract class CatalogValidator implements BaseCatalogValidator {

    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    // Log files
    protected PrintWriter logFileWriter;
    protected PrintWriter csvLogFileWriter;

    protected BjobHistory validationHistoryVO;

    protected Bsession bsession;

    protected ProfileFacade profileFacade = ProfileFacade.getInstance();

    // Maps of different valid date formats and year formats.
    protected HashMap<String, FastDateFormat> validDateFormatsMap = new HashMap<String, FastDateFormat>();
    protected HashMap<String, FastDateFormat> validTimestampFormatsMap = new HashMap<String, FastDateFormat>();
    /**
     * Keyed by the same pattern strings as the date and timestamp maps, and holding the year part
     * of each pattern.
     */
    protected HashMap<String, FastDateFormat> validYearFormatsMap = new HashMap<String, FastDateFormat>();

    /**
     * When true, size and precision errors are still recorded, but the value is corrected instead
     * of throwing.
     */
    protected boolean autoCorrect = false;

    /**
     * Validates a value (or each value of a repeatable attribute) against the
     * attribute's code set and, if given, the dynamic code set subset.
     */
    private Object validateCodeSet(long row, BformatAttr formatAttrObj, String val, Long basicRuleLevel,
            CustomFormatAttrValue cfa, HashMap<String, CustomFormatAttrValue> missingMap, Long dynAssocId,
            String controlAttrValue, Object valueObject) throws CatalogException, ValidationStopException {
        logger.log(Level.INFO, "\t\t  code set");
        OrderedHashMap<String, BcodeSetDetail> validCodes = null;
        try {
            // A failure to load the code set is swallowed. validCodes stays null and the value is
            // reported as an invalid code at line 201.
            validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(formatAttrObj.getBcodeSet().getCodeSetId(),
                    false, bsession);
        } catch (CatalogException e) {
        }
        if (validCodes != null) {
            if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().intValue() == 1) {
                // drop a trailing separator
                int lastSeperatorPos = val.lastIndexOf(formatAttrObj.getRepeatSeparator());
                // Only one separator that ends the string is dropped, and not one at position 0.
                // With "|", "A|B|" becomes "A|B".
                if (lastSeperatorPos > 0
                        && ((val.length() - lastSeperatorPos) == formatAttrObj.getRepeatSeparator().length())) {
                    val = val.substring(0, lastSeperatorPos);
                }
                String escapeTextQualifier = "\"";
                boolean isHierarchy = false;
                if (formatAttrObj.getHierarchyInd() != null && formatAttrObj.getHierarchyInd().intValue() == 1) {
                    isHierarchy = true;
                }
                // Elements may be quoted with double quotes. The hierarchy flag is passed through
                // to the parser unchanged.
                Vector<String> valList2 = StringUtils.parseString2(val, formatAttrObj.getRepeatSeparator(),
                        escapeTextQualifier, isHierarchy, true);
                if (valList2 != null && valList2.size() > 0) {
                    for (int i = 0; i < valList2.size(); i++) {
                        String strVal = valList2.get(i);
                        // Lookups use the XML-escaped form, so the code set keys are expected
                        // escaped.
                        if (!validCodes.containsKey(
                                XMLUtils.substituteXmlSpecialChars(strVal))) {

                            setError(row, formatAttrObj.getName(), cfa,
                                    MessageHelper.formatMessage(
                                            env.getMessageByLocale("catalog.validation.error.code.set.invalidCode",
                                                    bsession),
                                            val),
                                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(),
                                    missingMap);
                            // The first element not in the code set stops validation of the whole
                            // value.
                            throw new CatalogException(bsession);
                        } else {
                            if (dynAssocId != null && (controlAttrValue != null && controlAttrValue.length() > 0)) {
                                try {
                                    boolean codeFound = validateDynAttrCodeSetSubset(dynAssocId, controlAttrValue,
                                            formatAttrObj, strVal, bsession);
                                    if (!codeFound) {
                                        setError(row, formatAttrObj.getName(), cfa,
                                                MessageHelper.formatMessage(env.getMessageByLocale(
                                                        "catalog.validation.error.code.set.invalidCode", bsession),
                                                        strVal),
                                                basicRuleLevel, 3, formatAttrObj.getFormatAttrId(),
                                                missingMap);

                                        throw new CatalogException(bsession);
                                    }
                                } catch (Exception e) {
                                    setError(row, formatAttrObj.getName(), cfa,
                                            MessageHelper
                                                    .formatMessage(
                                                            env.getMessageByLocale(
                                                                    "catalog.validation.error.code.set.invalidCodeLevel",
                                                                    bsession),
                                                            strVal),
                                            basicRuleLevel, 3, formatAttrObj.getFormatAttrId(),
                                            missingMap);
                                    throw new CatalogException(bsession);
                                }
                            }
                        }
                    }
                }
                // A repeatable value is returned as the full string with the trailing separator
                // removed. It gets no size check and no INTEGER conversion.
                valueObject = val.toString();
            } else {

                if (validCodes.containsKey(XMLUtils.substituteXmlSpecialChars(val.toString()))) {
                    if (dynAssocId != null && (controlAttrValue != null && controlAttrValue.length() > 0)) {
                        try {
                            boolean codeFound = validateDynAttrCodeSetSubset(dynAssocId, controlAttrValue, formatAttrObj,
                                    val, bsession);
                            if (!codeFound) {
                                setError(row, formatAttrObj.getName(), cfa,
                                        MessageHelper.formatMessage(env.getMessageByLocale(
                                                "catalog.validation.error.code.set.invalidCode", bsession), val),
                                        basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                                throw new CatalogException(bsession);
                            }
                        } catch (Exception e) {
                            setError(row, formatAttrObj.getName(), cfa,
                                    MessageHelper.formatMessage(env.getMessageByLocale(
                                            "catalog.validation.error.code.set.invalidCodeLevel", bsession), val),
                                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                            throw new CatalogException(bsession);
                        }
                    }

                    BcodeSetDetail codeSetDetail = validCodes.get(val.toString());
                    // An inactive code is rejected even though it is present in the code set.
                    if (codeSetDetail != null && codeSetDetail.getIsActiveInd().longValue() == 0) {
                        setError(row, formatAttrObj.getName(), cfa,
                                MessageHelper.formatMessage(env.getMessageByLocale(
                                        "catalog.validation.error.code.set.invalidCodeSetDetail", bsession), val),
                                basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                        throw new CatalogException(bsession);
                    } else if (codeSetDetail != null && codeSetDetail.getNavigationElementInd() != null) {
                        // navigation elements are not valid values
                        if (codeSetDetail.getNavigationElementInd().longValue() == 0) {
                            valueObject = val.toString();
                            if (formatAttrObj.getDataType() != null
                                    && formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
                                // A non-numeric code on an INTEGER attribute raises
                                // NumberFormatException rather than CatalogException.
                                valueObject = new Integer(val);
                            } else {
                                // checkAttrSize returns the trimmed, and possibly cut, value, so
                                // it replaces the untrimmed string set above.
                                valueObject = checkAttrSize(formatAttrObj, val, cfa, row, missingMap);
                            }
                        } else {
                            setError(row, formatAttrObj.getName(), cfa,
                                    MessageHelper.formatMessage(env.getMessageByLocale(
                                            "catalog.validation.error.code.set.invalidCodeLevel", bsession), val),
                                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                            throw new CatalogException(bsession);
                        }
                    } else {
                        // A code with no detail or a null navigation indicator is accepted as a
                        // value.
                        valueObject = val.toString();
                        if (formatAttrObj.getDataType() != null
                                && formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
                            valueObject = new Integer(val);
                        } else {
                            valueObject = checkAttrSize(formatAttrObj, val, cfa, row, missingMap);
                        }
                    }
                } else {
                    setError(row, formatAttrObj.getName(), cfa,
                            MessageHelper.formatMessage(env
                                    .getMessageByLocale("catalog.validation.error.code.set.invalidCode", bsession), val),
                            basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                    throw new CatalogException(bsession);
                }
            }
        } else {
            setError(row, formatAttrObj.getName(), cfa,
                    MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.validation.error.code.set.invalidCode", bsession), val),
                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
            throw new CatalogException(bsession);
        }
        return valueObject;
    }

    /**
     * Checks the value against the dynamic code set subsets of the attribute
     * for the given control attribute value. Valid when no subset applies.
     */
    private boolean validateDynAttrCodeSetSubset(Long dynAssocId, String controlAttrValue, BformatAttr formatAttrObj,
            String val, Bsession bsession1) throws Exception {

        boolean valid = true;

        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynMap = profileFacade.getDynCodeSetSubsetForFmtAttr(dynAssocId,
                controlAttrValue, bsession1, formatAttrObj);

        if (dynMap != null && dynMap.size() > 0) {
            Iterator<BdynAssocAttrMap> dIter = dynMap.keySet().iterator();
            while (dIter.hasNext()) {
                BdynAssocAttrMap key = dIter.next();
                // The lists returned by the facade must be ArrayList instances, or this cast
                // fails.
                ArrayList<BdynCodeSetSubset> subsetList = (ArrayList<BdynCodeSetSubset>) dynMap.get(key);
                if (subsetList != null && subsetList.size() > 0) {
                    // Each non-empty subset list sets valid to false and searches it; a map with
                    // no entries, or only empty lists, leaves the value valid.
                    valid = false;
                    Iterator<BdynCodeSetSubset> dcIter = subsetList.iterator();
                    while (!valid && dcIter.hasNext()) {
                        BdynCodeSetSubset dcss = dcIter.next();
                        // The code is compared case-insensitively against the XML-escaped value,
                        // so a subset code must be stored in its escaped form.
                        if (dcss.getCodeSetDetailCode()
                                .equalsIgnoreCase(XMLUtils.substituteXmlSpecialChars(val.toString()))) {
                            valid = true;
                        }
                    }
                }
            }
            return valid;
        } else {
            return valid;
        }

    }

    /**
     * Tells whether the dynamic association maps the attribute for the given
     * control attribute value.
     */
    private boolean isDynamicAttrIncludedForControlAttr(Long dynAssocId, String controlAttrValue,
            BformatAttr formatAttrObj, Connection conn) throws CatalogException {
        boolean retVal = false;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "select format_attr_id from B_DYN_ASSOC_ATTR_MAP where DYN_ASSOC_ID = ? and CODE_SET_DETAIL_CODE = ? and FORMAT_ATTR_ID = ?";
            st = conn.prepareStatement(sql);
            // The ids are bound as int, so the Long values must fit in an int.
            st.setInt(1, dynAssocId.intValue());
            st.setString(2, controlAttrValue);
            st.setInt(3, formatAttrObj.getFormatAttrId().intValue());
            rs = st.executeQuery();
            // One matching row is enough to report the attribute as included.
            if (rs.next()) {
                retVal = true;
            }

        } catch (Exception e) {
            // Any SQL or binding failure surfaces as CatalogException. The statement and result
            // set are still closed in finally, and close errors are ignored.
            throw new CatalogException(bsession);
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception ex) {
            }
            try {
                if (st != null)
                    st.close();
            } catch (Exception ex1) {
            }
        }
        return retVal;
    }

    /**
     * Checks a decimal value against the attribute's precision and scale.
     */
    private Object checkDecimalPrecision(BformatAttr formatAttrObj, String val, CustomFormatAttrValue cfa, long row,
            HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException, ValidationStopException {

        Object valueObject = null;

        Long basicRuleLevel = new Long(5);
        if (val != null && formatAttrObj.getAttributePrecision() != null
                && formatAttrObj.getAttributePrecision().intValue() > 0) {
            // check the total number of digits against the precision
            logger.log(Level.INFO, new StringBuilder("\t\t attribute Precision of ")
                    .append(formatAttrObj.getAttributePrecision()).toString());
            // The length counts every character except one decimal point, so a sign counts as a
            // digit. For "123.45" this gives 5, and a precision of 5 passes.
            int originalLength = val.length();
            //this will get the decimal point position
            int dotPosition = val.indexOf(".");
            if (dotPosition >= 0) {
                originalLength = originalLength - 1;//this is for not taking the '.'  into length
            }
            if (originalLength > formatAttrObj.getAttributePrecision().intValue()) {
                // A value over precision becomes 0.0. With autoCorrect the cell is overwritten
                // with "0.0" after the error is recorded, and validation continues.
                valueObject = new Double(0.00);

                String msgData = getMsgData(val.toString().trim());
                setError(row, formatAttrObj.getName(), cfa,
                        MessageHelper.formatMessage(
                                env.getMessageByLocale("catalog.validation.error.dataType.length", bsession),
                                msgData, formatAttrObj.getAttributePrecision()),
                        basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                if (autoCorrect) {
                    cfa.setValue(valueObject.toString());
                } else {
                    throw new CatalogException(bsession);
                }
            } else {
                // A non-numeric value raises NumberFormatException here, before any scale check.
                valueObject = new Double(val);

                // digits allowed before the decimal point are precision minus scale (scale defaults to 4)
                int scaleValue = 0;
                int newValLength = 0;
                int percisionVal = formatAttrObj.getAttributePrecision().intValue();
                logger.log(Level.INFO,
                        new StringBuilder("\t\t Precision Value is - ").append(formatAttrObj.getAttributePrecision())
                                .toString());
                if (formatAttrObj.getAttributeScale() != null && formatAttrObj.getAttributeScale().intValue() != 0) {
                    scaleValue = formatAttrObj.getAttributeScale().intValue();
                } else {
                    // A null or zero scale is treated as 4. With precision 5, digits allowed
                    // before the point are 5 - 4 = 1, so "123.45" fails at line 352, while a scale
                    // of 2 allows 3 and passes.
                    scaleValue = 4;
                }
                logger.log(Level.INFO,
                        new StringBuilder("\t\t Scale Value is - ").append(scaleValue).toString());

                int totalDigitAllowedValue = percisionVal - scaleValue;

                if (dotPosition == -1) {
                    newValLength = originalLength;
                } else {
                    newValLength = val.substring(0, dotPosition).length();
                }

                logger.log(Level.INFO, new StringBuilder("\t\t totalDigitAllowedValue Value is - ")
                        .append(totalDigitAllowedValue).toString());
                logger.log(Level.INFO,
                        new StringBuilder("\t\t Scale Value is - ").append(scaleValue).toString());

                logger.log(Level.INFO, new StringBuilder("\t\t newValLength is - ").append(newValLength)
                        .append(", originalLength is - ").append(originalLength).append(" , dotPosition is - ")
                        .append(dotPosition).toString());

                // Only the digits before the point are checked against the scale. Digits after it
                // count only toward the precision at line 303.
                if (newValLength > (totalDigitAllowedValue)) {
                    String msgData = getMsgData(val.toString().trim());
                    setError(row, formatAttrObj.getName(), cfa,
                            MessageHelper.formatMessage(
                                    env.getMessageByLocale("precision.decimal.setting.error", bsession), msgData,
                                    formatAttrObj.getAttributePrecision()),
                            basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                    // This error always throws, even with autoCorrect on.
                    throw new CatalogException(bsession);
                }

            }

        } else {
            valueObject = new Double(val);
        }

        return valueObject;

    }

    /**
     * Checks the trimmed value against the attribute size; with auto correct
     * the value is cut to the allowed size.
     */
    private Object checkAttrSize(BformatAttr formatAttrObj, String val, CustomFormatAttrValue cfa, long row,
            HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException, ValidationStopException {

        Object valueObject = null;

        Long basicRuleLevel = new Long(5);
        if (formatAttrObj.getAttributeSize() != null && formatAttrObj.getAttributeSize().intValue() > 0) {

            logger.log(Level.INFO,
                    new StringBuilder("\t\t attribute size of ").append(formatAttrObj.getAttributeSize()).toString());

            // The size applies to the trimmed value. With size 5, "  abcdefg " is cut to "abcde".
            // A null or non-positive size means no limit.
            if (val.toString().trim().length() > formatAttrObj.getAttributeSize().intValue()) {

                valueObject = val.toString().trim().substring(0, formatAttrObj.getAttributeSize().intValue());
                String msgData = getMsgData(val.toString().trim());
                setError(row, formatAttrObj.getName(), cfa,
                        MessageHelper.formatMessage(
                                env.getMessageByLocale("catalog.validation.error.dataType.length", bsession), msgData,
                                formatAttrObj.getAttributeSize()),
                        basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                // With autoCorrect the error is still recorded, but the cut value is written back
                // to the cell instead of throwing.
                if (autoCorrect) {
                    cfa.setValue(valueObject.toString());
                } else {
                    throw new CatalogException(bsession);
                }
            } else {
                valueObject = val.toString().trim();
            }
        } else {
            valueObject = val.toString().trim();
        }
        return valueObject;
    }

    private static ArrayList<String> constructArrayListFromCommaSepString(String input) throws Exception {
        ArrayList<String> returnList = new ArrayList<String>();

        // Empty tokens are skipped and tokens are not trimmed: "a,,b" gives [a, b] and "a, b"
        // gives [a, " b"]. Each token must match a key of the format maps exactly, or the lookup
        // returns null.
        StringTokenizer st = new StringTokenizer(input, ",", false);
        while (st.hasMoreTokens()) {
            returnList.add(st.nextToken());
        }
        return returnList;
    }

    /**
     * Builds a year format holding one 'y' for each 'y' in the input format.
     */
    private static String constructYearFormat(String input) throws Exception {
        String yearFmt = "";
        char yearChar = 'y';
        // Every 'y' is collected wherever it appears. "MM/dd/yyyy" gives "yyyy", "yy-MM-dd" gives
        // "yy", and null or empty input gives "".
        if (input != null && input.length() > 0) {
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) == yearChar) {
                    yearFmt = yearFmt + yearChar;
                }
            }
            return yearFmt;
        } else {
            return yearFmt;
        }
    }

    /**
     * Parses the value with the date formats, then with the timestamp formats.
     */
    private Object validateDate(String dateFormatList, String timestampFormatList, String val) throws Exception {
        boolean valid = false;
        Object valueObject = null;
        ArrayList<String> validDateFormatList = constructArrayListFromCommaSepString(dateFormatList);
        ArrayList<String> validTimestampFormatList = constructArrayListFromCommaSepString(timestampFormatList);
        Iterator<String> iter = validDateFormatList.iterator();
        // Date formats are tried in list order and the first one that parses within the year range
        // wins. Timestamp formats are tried only after every date format fails.
        while (!valid && iter.hasNext()) {
            String inputDateFormat = iter.next();
            // A pattern shorter than the value is skipped. "2020-01-01 10:00" (16 characters) is
            // not tried against "yyyy-MM-dd" (10).
            if (val.length() <= inputDateFormat.length()) {
                FastDateFormat dateFmt = validDateFormatsMap.get(inputDateFormat);
                try {
                    valueObject = dateFmt.parse(val);
                    // The year format is looked up by the same pattern string. If none is
                    // registered, the year range is not checked.
                    FastDateFormat yearFmt = validYearFormatsMap.get(inputDateFormat);
                    if (validatedYearRange((Date) valueObject, yearFmt)) {
                        valid = true;
                    }
                } catch (ParseException e) {
                }
            }
        }
        if (!valid) {
            iter = validTimestampFormatList.iterator();
            while (!valid && iter.hasNext()) {
                String inputDateFormat = iter.next();
                if (val.length() <= inputDateFormat.length()) {
                    FastDateFormat dateFmt = validTimestampFormatsMap.get(inputDateFormat);
                    try {
                        // A parse that succeeds but falls outside the year range leaves
                        // valueObject set. The loop goes on, and the exception at line 479 is
                        // thrown only if no later format succeeds.
                        valueObject = dateFmt.parse(val);
                        FastDateFormat yearFmt = validYearFormatsMap.get(inputDateFormat);
                        if (validatedYearRange((Date) valueObject, yearFmt)) {
                            valid = true;
                        }
                    } catch (ParseException e) {
                    }
                }
            }
        }
        if (!valid) {
            throw new CatalogException(bsession);
        }
        return valueObject;
    }

    private Object validateTimestamp(String timestampFormatList, String val) throws Exception {
        boolean valid = false;
        Object valueObject = null;
        ArrayList<String> validTimestampFormatList = constructArrayListFromCommaSepString(timestampFormatList);
        Iterator<String> iter = validTimestampFormatList.iterator();
        while (!valid && iter.hasNext()) {
            String inputDateFormat = iter.next();
            // Unlike validateDate, no length filter is applied here, so every timestamp pattern is
            // tried.
            FastDateFormat dateFmt = validTimestampFormatsMap.get(inputDateFormat);
            try {
                valueObject = dateFmt.parse(val);
                FastDateFormat yearFmt = validYearFormatsMap.get(inputDateFormat);
                if (validatedYearRange((Date) valueObject, yearFmt)) {
                    valid = true;
                }
            } catch (ParseException e) {
            }
        }
        if (!valid) {
            throw new CatalogException(bsession);
        }
        return valueObject;
    }

    /**
     * The year must lie between 1753 and 9999.
     */
    private static boolean validatedYearRange(Date date, FastDateFormat yearFmt) {
        boolean valid = true;
        if (yearFmt != null) {
            // The year is compared as yearFmt prints it. For "yyyy", a date in 2021 prints 2021,
            // which is in range.
            Long yearStr = new Long(yearFmt.format(date));
            if (yearStr.intValue() < 1753 || yearStr.intValue() > 9999) {
                valid = false;
            }
        }
        return valid;
    }

    protected abstract long validateItemDataFormat(CustomRepositoryItem itemObj) throws CatalogException;

    protected synchronized void writeLog(String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }

    protected synchronized void flushLog() {
        if (logFileWriter != null) {
            logFileWriter.flush();
        }
    }

    /**
     * Closes the log files and zips the csv log when there were attribute errors.
     */
    protected synchronized void closeLog() {
        if (logFileWriter != null) {
            logFileWriter.close();
        }
        if (csvLogFileWriter != null) {
            csvLogFileWriter.close();
            String path = getOutputPath();
            String csvFileName = validationHistoryVO.getLogfile();
            // The last three characters of the log file name are replaced. "run.log" yields
            // "run.csv" and "run.zip".
            csvFileName = csvFileName.substring(0, csvFileName.length() - 3);
            String csvFile = csvFileName + "csv";
            String zipFile = csvFileName + "zip";
            // The output path is joined with no separator added.
            String csvFilePath = path + csvFile;
            String zipFilePath = path + zipFile;

            try {
                // The csv is zipped only when attribute errors were counted. A zip failure is
                // logged and does not stop the close.
                if (validationHistoryVO.getNumAttrErrors() > 0) {
                    ZipUtility.zipSingleFile(csvFilePath, zipFilePath, csvFile);
                }
            } catch (Exception e1) {
                logger.severe("Error creating zip file package for validation correction files", e1);
            }
        }

    }

}
