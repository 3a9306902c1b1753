/*
 * Fills an empty attribute with a generated ID during pre-save validation. It reads four
 * configured properties and maps attribute names to column names. It takes the value of a prefix
 * attribute, using "0" when that value is blank. It then asks the database for the largest numeric
 * value the target column holds among snapshot rows with the same prefix, and builds the next ID
 * from that maximum, the increment, the initial value and the padding. New values go back as a map
 * from column name to value object, and problems are appended to errMsg. The file also holds
 * UPC/GTIN check-digit helpers and a builder for equality-based text search configurations.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class GenerateNextIDNumber extends BaseCustomPreSaveValidationAction {
    //PROPERTY KEYS
    private static String PREFIX_ATTR = "Prefix Attribute";
    /**
     * The strings are the exact keys looked up in propertyHash, so the configuration must use the
     * same spelling and case, including "PAdding value".
     */
    private static String INCREMENT = "Increment value";
    private static String INITIALVAL = "Initial value";
    private static String PADDING = "PAdding value";

    /**
     * Key order here matches the insertion order in getPropertyKeyTypeMap.
     */
    @Override
    public Collection<String> getPropertyKeyList() throws Exception {
        ArrayList<String> propertyList = new ArrayList<>();
        propertyList.add(PREFIX_ATTR);
        propertyList.add(INCREMENT);
        propertyList.add(INITIALVAL);
        propertyList.add(PADDING);
        return propertyList;
    }

    /**
     * Each of the four keys gets the same descriptor array, and the ordered map keeps them in the
     * same order as getPropertyKeyList.
     */
    @Override
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
        OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<>();
        propertyList.put(PREFIX_ATTR, new String[]{"0", "", ""});
        propertyList.put(INCREMENT, new String[]{"0", "", ""});
        propertyList.put(INITIALVAL, new String[]{"0", "", ""});
        propertyList.put(PADDING, new String[]{"0", "", ""});
        return propertyList;
    }

    @Override
    public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash,
                                                           StringBuffer errMsg, Session session, Connection conn) throws Exception {
        getLogger().fine(new StringBuilder().append("Enter with attrName = ").append(attrName).append(", attrValue = ").append(attrValue).toString());
        HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();

        CustomRepositoryItem cri = (CustomRepositoryItem) itemData;
        // An empty map means nothing changes. The same result comes back when there is no
        // attribute name or configuration, or when the attribute already has a value, so an
        // existing ID is never replaced.
        if ((attrName == null) || (attrName.length() == 0)) return returnMap;
        if ((propertyHash == null) || (propertyHash.size() == 0)) return returnMap;
        if ((attrValue != null) && (attrValue.length() != 0)) return returnMap;

            // Records whether this method opened its own connection, so the finally block closes
            // only that one and leaves a caller-supplied connection open.
            boolean doLocalConn = false;
            ResultSet rs = null;
            PreparedStatement st = null;
            CustomDbConnection customConnection = null;
            try {
                //Get Property values
                String prefixAttr = propertyHash.get(PREFIX_ATTR);
                String incrementValStr = propertyHash.get(INCREMENT);
                String initialValStr = propertyHash.get(INITIALVAL);
                String paddingValStr = propertyHash.get(PADDING);

                // Every property is required. A missing or empty one stops generation with a
                // message and an empty map rather than an exception.
                if (prefixAttr == null || prefixAttr.equals("")) {
                    getLogger().severe("The property " + PREFIX_ATTR + " has no value specified. ");
                    errMsg.append("The property " + PREFIX_ATTR + " has no value specified. ");
                    return returnMap;
                }

                if (incrementValStr == null || incrementValStr.equals("")) {
                    getLogger().severe("The property " + INCREMENT + " has no value specified. ");
                    errMsg.append("The property " + INCREMENT + " has no value specified. ");
                    return returnMap;
                }

                if (initialValStr == null || initialValStr.equals("")) {
                    getLogger().severe("The property " + INITIALVAL + " has no value specified. ");
                    errMsg.append("The property " + INITIALVAL + " has no value specified. ");
                    return returnMap;
                }

                if (paddingValStr == null || paddingValStr.equals("")) {
                    getLogger().severe("The property " + PADDING + " has no value specified. ");
                    errMsg.append("The property " + PADDING + " has no value specified. ");
                    return returnMap;
                }

                // Non-numeric property values throw NumberFormatException here, which the outer
                // catch turns into an errMsg entry.
                int padVal = Integer.parseInt(paddingValStr);
                long initialVal = Long.parseLong(initialValStr);
                int incrementVal = Integer.parseInt(incrementValStr);
                MasterRepositoryObject mro = cri.getMasterDetailObject();
                if (mro == null) mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());

                // attrAttachedToRuleFName and prefixAttrFName are null when the given names are
                // not in this repository's map, and then end up as text in the SQL.
                HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
                String attrAttachedToRuleFName = attrNameToSysIdMap.get(attrName);


                String prefixAttrFName = attrNameToSysIdMap.get(prefixAttr);
                String prefixAttrVal = getItemDataAttrVal(cri, prefixAttr, attrNameToSysIdMap);
                long prefixAttrValLong = 0;
                // A blank prefix becomes "0" and is written back into the item, with its entry
                // added to the result, so the saved item carries the prefix that the query used.
                if (prefixAttrVal == null || prefixAttrVal.trim().equals("") || prefixAttrVal.trim().equals(" ")) {
                    prefixAttrVal = "0";
                    prefixAttrValLong = 0;
                    returnMap.put(prefixAttrFName, putItemDataAttrVal(cri, prefixAttr, prefixAttrVal, attrNameToSysIdMap));
                } else {
                    // A non-numeric prefix throws here and is reported through errMsg. The parsed
                    // long is what goes into the WHERE clause.
                    prefixAttrValLong = Long.parseLong(prefixAttrVal);
                }

                // The column names and the prefix are concatenated into the SQL text. The SQL
                // Server and PostgreSQL variants differ from the default only by an extra pair of
                // parentheses.
                String sqlStr = "SELECT MAX(CAST(" + attrAttachedToRuleFName + " as BIGINT)) FROM B_SNAPSHOT_10380 WHERE " + prefixAttrFName + "=" + prefixAttrValLong;
                if (DataAccessHelper.isSQLServer()) {
                    sqlStr = "SELECT MAX((CAST(" + attrAttachedToRuleFName + " as BIGINT))) FROM B_SNAPSHOT_10380 WHERE " + prefixAttrFName + "=" + prefixAttrValLong;
                } else if (DataAccessHelper.isPostgreSQL) {
                    sqlStr = "SELECT MAX((CAST(" + attrAttachedToRuleFName + " as BIGINT))) FROM B_SNAPSHOT_10380 WHERE " + prefixAttrFName + "=" + prefixAttrValLong;
                }


                Long maxVal = null;
                // Without a caller connection, a CustomDbConnection is opened. closeIfLocal in the
                // finally block releases it.
                if (conn == null) {
                    doLocalConn = true;
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                }
                st = conn.prepareStatement(sqlStr);
                rs = st.executeQuery();
                // MAX yields one row. getLong returns 0 for SQL NULL, so when no rows match the
                // prefix, maxVal is 0, not null.
                while (rs.next()) {
                    maxVal = new Long(rs.getLong(1));
                }

                rs.close();

                String newVal = "";
                // First ID for a prefix: prefix + padded initial value. For example, prefix "0",
                // initial 1, padding 5 gives "0"+"00001" = "000001", and prefix "12", initial 1,
                // padding 4 gives "120001".
                if (maxVal == null || maxVal == 0) {
                    newVal = prefixAttrVal + org.apache.commons.lang.StringUtils.leftPad("" + initialVal, padVal, '0');
                } else {
                    // With prefix 0, stored values lose their leading "0" when cast, so it is
                    // re-added. Max 5, increment 1, padding 5 gives "000006". With prefix 12, max
                    // 120001 already contains the prefix, so the result is just 120002, unpadded.
                    if (prefixAttrValLong == 0) {
                        newVal = prefixAttrVal + org.apache.commons.lang.StringUtils.leftPad("" + (maxVal + incrementVal), padVal, '0');
                    } else {
                        newVal = "" + (maxVal + incrementVal);
                    }
                }
                if (newVal != null && newVal.length() > 0) {
                    try {
                        // putItemDataAttrVal updates the item in place. If it throws, the map
                        // comes back without the ID and errMsg stays unchanged.
                        returnMap.put(attrAttachedToRuleFName, putItemDataAttrVal(cri, attrName, newVal, attrNameToSysIdMap));
                    } catch (Exception e) {
                        // eat the exception
                        return returnMap;
                    }
                    return returnMap;
                }

            } catch (Exception e) {
                // Parse, lookup and SQL failures all land here. The map may still hold the prefix
                // entry added earlier.
                errMsg.append("Exception processing in generating new Id: " + e.toString());
            } finally {
                // Each resource is closed in its own try, so a failure closing one does not skip
                // the others.
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (Exception e) {
                }
                try {
                    if (st != null) {
                        st.close();
                        st = null;
                    }
                } catch (Exception e) {
                }
                try {
                    if (doLocalConn) {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    }
                } catch (Exception e) {
                }
            }

        return returnMap;
    }

    /**
     * Needs at least 11 digit characters; extra characters after index 10 are ignored. Digits at
     * positions 0,2,…,10 are weighted 3 and positions 1,3,…,9 weighted 1. For "03600029145" that
     * gives 14*3 + 16 = 58, remainder 8, check digit 2. A non-digit throws NumberFormatException,
     * and a shorter code fails on a missing key.
     */
    private int calculateUPCCheckDigit(String code) {
        Hashtable<String, Integer> htCodes = new Hashtable<>();
        char[] codes = code.toCharArray();
        for (int i = 0; i < codes.length; ++i) {
            htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
        }
        int x = htCodes.get("0").intValue() + htCodes.get("2").intValue() + htCodes.get("4").intValue() + htCodes.get("6").intValue() + htCodes.get("8").intValue() + htCodes.get("10").intValue();

        x *= 3;
        int y = htCodes.get("1").intValue() + htCodes.get("3").intValue() + htCodes.get("5").intValue() + htCodes.get("7").intValue() + htCodes.get("9").intValue();

        int sumXY = x + y;

        // A remainder of 0 keeps the digit at 0, so the result is always 0–9.
        int remainder = sumXY % 10;
        int checkDigit = 0;
        if (remainder > 0)
            checkDigit = 10 - remainder;
        else {
            checkDigit = remainder;
        }
        return checkDigit;
    }

    /**
     * Same scheme over at least 13 digits: positions 0,2,…,12 are weighted 3 and positions
     * 1,3,…,11 weighted 1, then the value that tops the sum up to a multiple of 10 is returned.
     */
    private int calculateGTINCheckDigit(String code) {
        Hashtable<String, Integer> htCodes = new Hashtable<>();
        char[] codes = code.toCharArray();
        for (int i = 0; i < codes.length; ++i) {
            htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
        }
        int x = htCodes.get("0").intValue() + htCodes.get("2").intValue() + htCodes.get("4").intValue() + htCodes.get("6").intValue() + htCodes.get("8").intValue() + htCodes.get("10").intValue() + htCodes.get("12").intValue();

        x *= 3;
        int y = htCodes.get("1").intValue() + htCodes.get("3").intValue() + htCodes.get("5").intValue() + htCodes.get("7").intValue() + htCodes.get("9").intValue() + htCodes.get("11").intValue();

        int sumXY = x + y;

        int remainder = sumXY % 10;
        int checkDigit = 0;
        if (remainder > 0)
            checkDigit = 10 - remainder;
        else {
            checkDigit = remainder;
        }
        return checkDigit;
    }

    /**
     * Returns "" when the name has no column or the item has no value object for it, and otherwise
     * whatever the value object holds, which the caller treats as blank if null or whitespace.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData,
                                             String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception {
        String retVal = "";
        String attrFName = attrNameToSysIdMap.get(attrName);
        if (attrFName != null) {
            CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
            if (cfav != null) {
                retVal = cfav.getValue();
            }
        }
        return retVal;
    }

    /**
     * Sets the value on the item's existing value object, so the item changes in place. A newly
     * created object is only returned, not added to the item map. Returns null for an unmapped
     * name.
     */
    private static CustomFormatAttrValue putItemDataAttrVal(CustomRepositoryItem itemData,
                                                            String attrName, String attrValue, HashMap<String, String> attrNameToSysIdMap) throws Exception {
        CustomFormatAttrValue retVal = null;
        String attrFName = attrNameToSysIdMap.get(attrName);
        if (attrFName != null) {
            retVal = itemData.getItemMap().get(attrFName);
            if (retVal == null) {
                retVal = new CustomFormatAttrValue(attrFName, attrValue);
            }
            retVal.setValue(attrValue);
        }
        return retVal;
    }

    /**
     * Builds one case-sensitive VARCHAR equality condition per map entry, joined with AND. Returns
     * null for a null or empty map. Names missing from attrNameToSysIdMap yield conditions with a
     * null attribute name.
     */
    private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap, HashMap<String, String> attrNameToSysIdMap, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {

        BtextSearchConfig tsc = null;

        if ((searchAttrNameToValMap == null) || (searchAttrNameToValMap.size() <= 0)) return tsc;

        SearchCondition[] scArray = new SearchCondition[searchAttrNameToValMap.size()];
        Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            String attrName = iter.next();
            String attrFName = attrNameToSysIdMap.get(attrName);
            String attrValue = searchAttrNameToValMap.get(attrName);
            SearchCondition sc = new SearchCondition();
            sc.setAttributeName(attrFName);
            sc.setOperator("=");
            sc.setValue(attrValue);
            sc.setDataType("VARCHAR");
            sc.setCaseInsensitiveSearch(new Boolean(false));
            scArray[(i++)] = sc;
        }
        boolean isANDIndicator = true;
        // No linked repositories are passed, so only attributes of this repository take part in
        // the search.
        HashMap<Long, BmasterRepository> linkedRepoHash = null;
        tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());

        return tsc;
    }
}
