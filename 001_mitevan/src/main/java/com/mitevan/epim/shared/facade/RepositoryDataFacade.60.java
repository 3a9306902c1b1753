package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;

public class RepositoryDataFacade extends BaseFacade {
        /**
         * 
         * This method navigates the hierarchy to get the whole parent
         * BcodeSetDetail list of the given code, looking up each parent
         * in the supplied in-memory cache. At most 26 levels are followed.
         * 
         * @param codeSetId  code set id the code belongs to
         * @param code  the input code value
         * @param curCodeSetDetailMap  the current in-memory BcodeSetDetail Map cache
         * @return Full list of the parent chain BcodeSetDetail code list, topmost parent first
         */
        private ArrayList<BcodeSetDetail> getHierarchyParentDetailCodeList(Long codeSetId, String code, OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
                // Stays empty when the code is null, empty or "NULL" in any case, when the cache
                // is null or empty, or when the code is not cached.
                ArrayList<BcodeSetDetail> parentDetailCodeList = new ArrayList<BcodeSetDetail>();
                String curParentCode = code;

                // Only walk the hierarchy for a real parent code
                if (curParentCode != null && curParentCode.equals("") == false && curParentCode.equalsIgnoreCase("NULL") == false) {
                        BcodeSetDetail codeSetDetail = null;
                        if (curCodeSetDetailMap != null && curCodeSetDetailMap.size() > 0) {
                                // Get code set detail from cache curCodeSetDetailMap
                                codeSetDetail = (BcodeSetDetail) curCodeSetDetailMap.get(curParentCode);
                                int count = 0;
                                while (codeSetDetail != null) {
                                        // Inserting at the front keeps the topmost parent first.
                                        // For example, code C with parent B, whose parent is A,
                                        // gives [A, B, C], with the given code's own detail last.
                                        parentDetailCodeList.add(0, codeSetDetail);
                                        curParentCode = codeSetDetail.getParentCode();
                                        // A null or empty parent code marks the top of the chain.
                                        if (curParentCode != null && curParentCode.equals("") == false) {
                                                codeSetDetail = (BcodeSetDetail) curCodeSetDetailMap.get(curParentCode);
                                        } else {
                                                codeSetDetail = null;
                                        }
                                        count++;

                                        // Stops after 26 entries so that a parent cycle in the
                                        // cached map cannot loop forever; the list then holds the
                                        // first 26 details found.
                                        if (count > 25) {
                                                getLogger().severe(" In a infinite loop in searching for ParentDetailCodeList for codeSetId = " + codeSetId + "  parentCode = " + code);
                                                break;
                                        }
                                }
                        }
                }
                return parentDetailCodeList;
        }

        /**
         * This method returns data value by adding single quotes to each
         * charactes which are already having single quotes
         * 
         * @param value  the value to escape
         * @return the escaped value, or the input if it is null or empty
         */
        private static String getEscapedStringForSqlValue(String value) {
                String returnValue = value;
                try {
                        if (value != null && value.length() > 0) {
                                // Neither string holds regex or group characters, so each quote is
                                // doubled literally: O'Brien becomes O''Brien.
                                returnValue = value.replaceAll("\'", "\'\'");
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
                return returnValue;
        }
}
