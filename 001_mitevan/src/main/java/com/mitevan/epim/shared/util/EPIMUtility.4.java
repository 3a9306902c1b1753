package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Static utility methods shared across EPIM.
 */
public class EPIMUtility {

    /**
     * Logging helper for this module
     */
    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    /**
     * Utility function to check if text search is a snapshot search or not
     * A text search is a snapshot search when at least one of its text search config attrs
     * is searchable for the specific repository
     *
     * @return boolean
     */
    public static boolean isSnapshotSearch (MasterRepositoryObject repository, BtextSearchConfig btsc) throws Exception {
        // Returns true as soon as one config attr maps to a searchable mapping, and a null
        // searchable indicator counts as searchable. Only the first mapping with a matching id is
        // consulted. Unlike isSnapshotAttr, there is no second lookup through the system user
        // session.
        boolean isSnapshotSearch = false;
        if (btsc != null && btsc.getBtextSearchConfigAttrs() != null) {
            Iterator<BtextSearchConfigAttr> iter = btsc.getBtextSearchConfigAttrs().iterator();
            while (iter.hasNext() && !isSnapshotSearch) {
                BtextSearchConfigAttr btsca = (BtextSearchConfigAttr) iter.next();
                if (btsca.getBformatAttr() != null && btsca.getBformatAttr().getFormatAttrId() != null) {
                    long btscaFmtAttrId = btsca.getBformatAttr().getFormatAttrId().longValue();
                    if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
                        boolean found = false;
                        Iterator<BrepositoryFmtAttrMapping> repIter = repository.getRepositoryFmtAttrMappingList().iterator();
                        while (repIter.hasNext() && !found) {
                            BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repIter.next();
                            // Every mapping must carry a BformatAttr with a non-null id, or this
                            // throws NullPointerException.
                            long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                            if (btscaFmtAttrId == repFmtAttrId) {
                                found = true;
                                if (fmtAttrMapping.getSearchableInd() == null ||
                                    fmtAttrMapping.getSearchableInd().intValue() == 1) {
                                    isSnapshotSearch = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isSnapshotSearch;
    }

    /**
     * Utility function to check if a format attribute is a snapshot attr for a repository
     * A snapshot attribute is a format attribute that is searchable for a specific repository
     *
     * @return boolean
     */
    public static boolean isSnapshotAttr (MasterRepositoryObject repository, BformatAttr bfa) throws Exception {
        boolean isSnapshotSearch = false;
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        if (bfa != null) {
            // bfa must have a non-null format attr id.
            long bfaId = bfa.getFormatAttrId().longValue();
            if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
                boolean found = false;
                Iterator<BrepositoryFmtAttrMapping> repIter = repository.getRepositoryFmtAttrMappingList().iterator();
                while (repIter.hasNext() && !found) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repIter.next();
                    long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                    if (bfaId == repFmtAttrId) {
                        found = true;
                        if (fmtAttrMapping.getSearchableInd() == null ||
                            fmtAttrMapping.getSearchableInd().intValue() == 1) {
                            isSnapshotSearch = true;
                        }
                    }
                }
                // When the caller's repository has no mapping for the attribute, the same search
                // is repeated on the master repository reloaded through the system user session. A
                // mapping missing from the caller's copy can then still be found there.
                if (!found) {
                    // The repository must have a master repository, and the reloaded repository
                    // must have a non-null mapping list.
                    MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(repository.getMasterRepository().getMasterRepositoryId(), DataAccessHelper.getSystemUserSession());
                    Iterator<BrepositoryFmtAttrMapping> repIter2 = sysMro.getRepositoryFmtAttrMappingList().iterator();
                    while (repIter2.hasNext() && !found) {
                        BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repIter2.next();
                        long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                        if (bfaId == repFmtAttrId) {
                            found = true;
                            if (fmtAttrMapping.getSearchableInd() == null ||
                                fmtAttrMapping.getSearchableInd().intValue() == 1) {
                                isSnapshotSearch = true;
                            }
                        }
                    }
                }
            }
        }
        return isSnapshotSearch;
    }

    /**
     * Utility function to check if a text search config attr is a snapshot attr for a repository
     * A snapshot attribute is a format attribute that is searchable for a specific repository
     *
     * @return boolean
     */
    public static boolean isSnapshotAttr (MasterRepositoryObject repository, BtextSearchConfigAttr searchConfigAttr) throws Exception {
        boolean isSnapshotSearch = false;
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        // searchConfigAttr must not be null. A config attr without a format attr is never a
        // snapshot attr.
        BformatAttr bfa = searchConfigAttr.getBformatAttr();
        if (bfa == null) {
            return isSnapshotSearch;
        }
        long bfaId = bfa.getFormatAttrId().longValue();
        if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
            boolean found = false;
            Iterator<BrepositoryFmtAttrMapping> repIter = repository.getRepositoryFmtAttrMappingList().iterator();
            while (repIter.hasNext() && !found) {
                BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repIter.next();
                long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                if (bfaId == repFmtAttrId) {
                    found = true;
                    if (fmtAttrMapping.getSearchableInd() == null ||
                        fmtAttrMapping.getSearchableInd().intValue() == 1) {
                        isSnapshotSearch = true;
                    }
                    // Even a searchable attribute is rejected when the master repository's
                    // snapshot language indicator is null or 0 and the config attr's language is
                    // explicitly marked non-default. A missing language or a missing default
                    // indicator leaves the result true.
                    if (isSnapshotSearch) {
                        if ((repository.getMasterRepository().getSnapshotLangInd() == null ||
                                repository.getMasterRepository().getSnapshotLangInd().intValue() == 0) &&
                                searchConfigAttr.getBlanguage() != null && searchConfigAttr.getBlanguage().getDefaultInd() != null &&
                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() != 1) {
                            isSnapshotSearch = false;
                        }
                    }
                }
            }
            if (!found) {
                MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(repository.getMasterRepository().getMasterRepositoryId(), DataAccessHelper.getSystemUserSession());
                Iterator<BrepositoryFmtAttrMapping> repIter2 = sysMro.getRepositoryFmtAttrMappingList().iterator();
                while (repIter2.hasNext() && !found) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repIter2.next();
                    long repFmtAttrId = fmtAttrMapping.getBformatAttr().getFormatAttrId().longValue();
                    if (bfaId == repFmtAttrId) {
                        found = true;
                        if (fmtAttrMapping.getSearchableInd() == null ||
                            fmtAttrMapping.getSearchableInd().intValue() == 1) {
                            isSnapshotSearch = true;
                        }
                    }
                    // This check sits outside the id match. isSnapshotSearch only turns true on a
                    // match, and the loop then ends, so it applies to the matched mapping only.
                    if (isSnapshotSearch) {
                        if ((repository.getMasterRepository().getSnapshotLangInd() == null ||
                                repository.getMasterRepository().getSnapshotLangInd().intValue() == 0) &&
                                searchConfigAttr.getBlanguage() != null && searchConfigAttr.getBlanguage().getDefaultInd() != null &&
                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() != 1) {
                            isSnapshotSearch = false;
                        }
                    }
                }
            }
        }
        return isSnapshotSearch;
    }



    /**
     * Checks to see if the specified String value represents a valid dynamic item security filter
     *
     * @param   attrValue   the attribute value to validate
     * @return  true if a supported user, group or session attribute is specified, otherwise false
     */
    public static boolean isValidDynamicItemSecurityFilterAttrValue(String attrValue) throws Exception {

        boolean isValid = false;

        if (attrValue != null) {

            // Splits at the first dot only. dotPos > 0 requires a non-empty object name, so
            // ".getLogin" or a value with no dot is invalid.
            int dotPos = attrValue.indexOf(".");
            if (dotPos > 0) {

                String objectName = attrValue.substring(0, dotPos);
                // One optional "%" may wrap the expression, e.g. "%Buser.getLogin%". Both are
                // stripped before matching, and all matching ignores case.
                if (objectName.startsWith("%")) {
                    objectName = objectName.substring(1);
                }

                // Everything after the first dot is the attribute, so "Buser.getLogin.x" is
                // invalid.
                String attrName = attrValue.substring(dotPos + 1, attrValue.length());

                if (objectName.equalsIgnoreCase("Buser")) {

                    if (attrName.endsWith("%")) {
                        attrName = attrName.substring(0, attrName.length() - 1);
                    }

                    if (attrName.equalsIgnoreCase("getUserId") ||
                                    attrName.equalsIgnoreCase("getLogin") ||
                                    attrName.equalsIgnoreCase("getDescription") ||

                                    attrName.equalsIgnoreCase("getFirstName") ||
                                    attrName.equalsIgnoreCase("getLastName") ||
                                    attrName.equalsIgnoreCase("getMiddleName") ||
                                    attrName.equalsIgnoreCase("getCompanyName") ||
                                    attrName.equalsIgnoreCase("getEmployeeNumber") ||
                                    attrName.equalsIgnoreCase("getDepartment") ||
                                    attrName.equalsIgnoreCase("getBusinessTitle") ||

                                    attrName.equalsIgnoreCase("getEmail") ||
                                    attrName.equalsIgnoreCase("getFax") ||
                                    attrName.equalsIgnoreCase("getWorkPhone") ||
                                    attrName.equalsIgnoreCase("getHomePhone") ||
                                    attrName.equalsIgnoreCase("getCellPhone") ||

                                    attrName.equalsIgnoreCase("getAddressLine1") ||
                                    attrName.equalsIgnoreCase("getAddressLine2") ||
                                    attrName.equalsIgnoreCase("getCity") ||
                                    attrName.equalsIgnoreCase("getState") ||
                                    attrName.equalsIgnoreCase("getPostalCode") ||
                                    attrName.equalsIgnoreCase("getCountry") ||

                                    attrName.equalsIgnoreCase("getManager") ||
                                    attrName.equalsIgnoreCase("getSecurityContextValue") ||
                                    attrName.equalsIgnoreCase("getTitle")) {

                        isValid = true;
                    }

                } else if (objectName.equalsIgnoreCase("Bgroup")) {

                    if (attrName.endsWith("%")) {
                        attrName = attrName.substring(0, attrName.length() - 1);
                    }

                    if (attrName.equalsIgnoreCase("getName") ||
                                    attrName.equalsIgnoreCase("getGroupId") ||
                                    attrName.equalsIgnoreCase("getDescription")) {

                        isValid = true;
                    }

                } else if (objectName.equalsIgnoreCase("Bsession")) {

                    if (attrName.endsWith("%")) {
                        attrName = attrName.substring(0, attrName.length() - 1);
                    }

                    if (attrName.equalsIgnoreCase("getRemoteHost") ||
                                    attrName.equalsIgnoreCase("getExternalSessionInfo")) {

                        isValid = true;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Method to format a number string based on the max precision and max scale
     *
     * @param value - the String to get formatted
     * @return formattedValue - the formatted string
     */
    public static String getFormattedNumber(String value, Long precision, Long scale, int repeatableInd, String repeatSeparator, int fmtOption) throws Exception {

        String formattedValue = value;

        // only bother trying to reformat the value if it is specified
        //
        if (value == null || value.length() <= 0) {
            return formattedValue;
        }

        int scaleValue = 4;     // assign the default scale (4)
        int precisionValue = 38;    // assign the default precision (38)
        int maxIntegerDigits = 0;
        String padStr = "0";

        logger.fine("\tgetFormattedNumber(), value=" + value + ", precision=" + precision + ", scale=" + scale + ",fmtOption=" + fmtOption + ", repeatableInd=" + repeatableInd);
        //
        // if we don't use any formatter (fmtOption == 0), just return the original value
        //
        if (fmtOption == 0) {
            return formattedValue;
        }
        //
        // if we only need to round to the max scale (fmtOption == 2), decimal digits are optional
        //
        else if (fmtOption == 2) {
            padStr = "#";
        }

        // The default scale applies when scale is null or negative, and the default precision when
        // precision is null or not positive.
        if (scale != null && scale.intValue() >= 0) {
            scaleValue = scale.intValue();
        }

        if (precision != null && precision.intValue() > 0) {
            precisionValue = precision.intValue();
        }

        // The "0" forces at least one integer digit, so 0.5 prints as "0.50". The "#" used when
        // precision does not exceed scale prints it as ".50".
        String formatStr = "0";
        // No integer digits are allowed, so no leading zero is forced
        if (precisionValue <= scaleValue) {
            formatStr = "#";
        }

        // A scale of 0 adds no decimal point, so the value is rounded to a whole number.
        if (scaleValue > 0) {
            // Add a decimal place
            formatStr += ".";
        }

        // Now truncate (really, round off) the decimal portion of the number to the specified scale
        //
        for (int i = 0; i < scaleValue; i++) {
            formatStr += padStr;
        }

        // Now add the number of leading #'s to the format string to specify the number of integer digits
        //
        if (precisionValue > 0) {

            // Integer digits are precision minus scale, and one of them is the mandatory leading
            // "0", so only the rest become "#". For example, precision 10 and scale 2 give 7 "#"
            // and the pattern "#######0.00", which allows 8 integer digits.
            int numPrecisionToAdd = (precisionValue - scaleValue) - 1;
            for (int i = 0; i < numPrecisionToAdd; i++) {
                formatStr = "#" + formatStr;
            }

            // Finally, compute the maximum number of integer digits for the DecimalFormat object
            if (numPrecisionToAdd >= 0) {
                maxIntegerDigits = numPrecisionToAdd + 1;
            }
        }

        try {

            logger.fine("\tformatStr=" + formatStr);

            // This counts characters before the first dot, so a minus sign counts as a digit:
            // "-123" counts as 4. For repeatable values the count is taken on the whole raw
            // string, not on each element.
            int numIntegerDigits = value.indexOf(".");
            if (numIntegerDigits < 0) {
                numIntegerDigits = value.length();
            }

            // A value with more integer digits than the precision allows is returned unchanged
            // rather than truncated.
            if (numIntegerDigits <= maxIntegerDigits) {

                DecimalFormat myFormatter = new DecimalFormat(formatStr);
                // Caps the integer digits to match the pattern, e.g. 8 for "#######0.00".
                myFormatter.setMaximumIntegerDigits(maxIntegerDigits);

                // Each element is rounded to the same scale, and the separator is put back between
                // the results.
                if (repeatableInd > 0) {
                    // parse the repeatable value, separated by the given separator
                    Vector<String> valList = (Vector<String>) StringUtils.parseString(value, repeatSeparator, "\"", false, true);
                    // A null or empty parse result falls through, and the original value is
                    // returned.
                    if (valList != null && valList.size() > 0) {
                        String finalVal = "";
                        for (int i=0; i < valList.size(); i++) {
                            String val = (String) valList.elementAt(i);
                            if (val != null) {
                                // An element that is not a plain decimal number makes BigDecimal
                                // throw NumberFormatException, which propagates out of this
                                // method.
                                BigDecimal bd = new BigDecimal(val);
                                // Rounds half up to the scale before formatting. With scale 2,
                                // 12345.678 becomes "12345.68"; with fmtOption 2 trailing zeros
                                // are dropped, so 1.50 becomes "1.5".
                                formattedValue = myFormatter.format(bd.setScale(scaleValue, BigDecimal.ROUND_HALF_UP));
                            }
                            if (i > 0) {
                                finalVal += repeatSeparator;
                            }
                            if (formattedValue != null) {
                                finalVal += formattedValue;
                            } else {
                                finalVal += valList.elementAt(i);
                            }
                        }
                        formattedValue = finalVal;
                        return formattedValue;
                    }
                } else {
                    BigDecimal bd = new BigDecimal(value);
                    formattedValue = myFormatter.format(bd.setScale(scaleValue, BigDecimal.ROUND_HALF_UP));
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return formattedValue;
    }

    /**
     * Method to return a Throwable's stack trace to be displayed as a String
     */
    public static String getStackTrace(Throwable aThrowable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // aThrowable must not be null.
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /*
     * Helper static instance of the EnvironmentManager (for convenience)
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Helper method that returns a Map of format attribute names to format attribute sysids
     *
     * @param masterRepoObj   The master repository object to use to obtain format attribute data
     * @param fmtAttrNameList The List of format attribute names to reduce the set of format attributes to
     * @return The HashMap of format attribute names to system ids
     */
    public static HashMap<String, String> getFormatAttrNameToSysIdMap(MasterRepositoryObject masterRepoObj,
                                                                      ArrayList<String> fmtAttrNameList) {
        HashMap<String, String> formatAttrNameToSysIdMap = new HashMap<>();

        // With no repository or no mapping list, the map is empty, even for requested names.
        if ((masterRepoObj != null) && (masterRepoObj.getRepositoryFmtAttrMappingList() != null)) {
            boolean allAttrsFlag = false;
            // A null or empty name list means every mapped attribute is returned.
            if (fmtAttrNameList != null && fmtAttrNameList.size() > 0) {
                for (int i = 0; i < fmtAttrNameList.size(); i++) {
                    // Requested names are seeded with "" so the loop below can tell them apart
                    // from other names. A requested name with no mapping stays in the result with
                    // "".
                    formatAttrNameToSysIdMap.put(fmtAttrNameList.get(i), "");
                }
            } else {
                allAttrsFlag = true;
            }

            Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
            BrepositoryFmtAttrMapping mapping = null;
            BformatAttr fmtAttr = null;

            while (iterator.hasNext()) {
                mapping = (BrepositoryFmtAttrMapping) iterator.next();
                fmtAttr = mapping.getBformatAttr();

                if (!allAttrsFlag) {
                    if (formatAttrNameToSysIdMap.get(fmtAttr.getName()) != null) {
                        // System ids are "F_" plus the format attr id, so id 42 gives "F_42". If
                        // two mappings share a name, the later one wins.
                        formatAttrNameToSysIdMap.put(fmtAttr.getName(), "F_" + fmtAttr.getFormatAttrId().toString());
                    }
                } else {
                    formatAttrNameToSysIdMap.put(fmtAttr.getName(), "F_" + fmtAttr.getFormatAttrId().toString());
                }
            }
        }

        return formatAttrNameToSysIdMap;
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateDisplayName(int value, Bsession bsession) {
        // An unknown code yields "State - null".
        return "State - " + EPIMUtility.getItemStateName(value, bsession);
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateName(int value) {
        return getItemStateName(value, null);
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateName(int value, Bsession bsession) {

        // Codes not listed return null. bsession may be null, which is what the single-argument
        // overload passes.
        switch (value) {
            case -802:
                return "ITEM_OWNER";
            case -145:
            case -144:
            case -143:
            case -142:
            case -141:
                // -141..-145 map to validation rule levels 1..5
                int validationLevelIdx = value + 146;
                return envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.has.error", null, "Has Error") + " "
                       + EPIMConstants.getValidationRuleLevelStr(validationLevelIdx, bsession);
            case -122:
                return "STATE_UPDATE_TIME";
            case -121:
                return "STATE_UPDATE_MSG";
            case -120:
                return "MODIFY_ACTION";
            case -119:
                return "GLOBAL_IND";
            case -118:
                return "VALIDATION_LEVEL_IND";
            case -117:
                return "OVERALL_ERROR_IND";
            case -116:
                return "ATTR_LAST_UPDATE_BY";
            case -115:
                return "ATTR_LAST_UPDATE_DATETIME";
            case -113:
                return "WORKFLOW_STATE";
            case -112:
                return "PRODUCTION_STATE";
            case -111:
                return "RECORD_STATE";
            case -109:
                return "EXTERNAL_SESSION_INFO";
            case -108:
                return "LAST_UPDATE_BY";
            case -107:
                return "CREATED_BY";
            case -106:
                return "ITEM_ID";
            case -105:
                return "LAST_UPDATE_DATETIME";
            case -104:
                return "CREATION_DATETIME";
            case -103:
                return "TRANSACTION_ID";
            case -102:
                return "MESSAGE_ID";
            case -101:
                return "IS_DUPLICATE";
            case -100:
                return "HAS_ERROR_IND";
        }

        return null;
    }

    /**
     *  Utility methods for item state attributes
     */
    public static String getItemStateDataType(int value) {

        // Only codes with a known data type are listed. Others, such as -802 or -113, return null.
        switch (value) {
            case -145:
            case -144:
            case -143:
            case -142:
            case -141:
            case -117:
            case -116:
            case -108:
            case -107:
            case -106:
            case -101:
            case -100:
                return "INTEGER";
            case -115:
            case -105:
            case -104:
                return "DATETIME";
            case -109:
                return "VARCHAR";
        }

        return null;
    }
}
