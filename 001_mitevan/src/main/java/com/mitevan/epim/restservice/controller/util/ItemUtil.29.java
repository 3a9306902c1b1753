package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemUtil extends BaseUtil {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private AdminFacade af_ = AdminFacade.getInstance();
    /**
     * Prefix of the per-code-set keys used in the maps of getAvailabelValueOptionsForAttrInItem.
     */
    public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";

    private class CodeSetDetailListCodeComparator implements Comparator<BcodeSetDetail> {
        private boolean isSortOrderAscending = true;

        public CodeSetDetailListCodeComparator(boolean isAscending) {
            this.isSortOrderAscending = isAscending;
        }

        @Override
        public int compare(BcodeSetDetail codeSetDetail1, BcodeSetDetail codeSetDetail2) {
            // If either code is null, the NullPointerException is swallowed and 1 is returned.
            int retValue = 1;
            try {
                // sorting always based on the code value
                retValue = codeSetDetail1.getCode().compareToIgnoreCase(codeSetDetail2.getCode());
            } catch (Exception e) {
            }

            // For descending order the sign is flipped, and equal codes still report 1.
            if (!this.isSortOrderAscending) {
                retValue = -retValue;
                if (retValue == 0) {
                    retValue = 1;
                }
            }
            return retValue;
        }
    }


    public List<KeyValueDTO> getAvailabelValueOptionsForAttrInItem(
            long repositoryId,
            HashMap<String, String> itemData,
            Long attributeId,
            Bsession bs

    ) throws Exception {
        List<KeyValueDTO> valueList = new ArrayList<KeyValueDTO>();
        HashSet<BcodeSetDetail> valueSet = new HashSet<BcodeSetDetail>();
        HashMap<String, BformatAttr> curDynAttrMap = new HashMap<String, BformatAttr>();
        HashMap<String, String> curDynAttrUseWholeCodeSetValsMap = new HashMap<String, String>();
        HashMap<String, OrderedHashMap<String, BcodeSetDetail>>
                dynAttrSubsetCodeSetValsMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
        MasterDetailObject mro = this.rf_.getMasterDetail(repositoryId, bs);
        if (mro == null) {
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.repo.id", bs) + repositoryId);
        }

        BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attributeId);

        if (formatAttr == null) {
            throw new ObjNotFoundException("Attribute", attributeId);
        }

        // Custom widgets take the lookup path unless the widget is 7 or 13, the attribute is not
        // static and it has a code set. Only then does it fall through to the dynamic subset logic
        // below. An attribute with no widget indicator always takes the dynamic path.
        if (formatAttr.getCustomWidgetInd() != null &&
                ((formatAttr.getStaticInd() != null && formatAttr.getStaticInd().intValue() != 0) ||
                        formatAttr.getBcodeSet() == null ||
                        (formatAttr.getCustomWidgetInd().intValue() != 7 &&
                                formatAttr.getCustomWidgetInd().intValue() != 13))) {
            valueList = getAvailabelValusForAttrWithCustomeWidget(mro, formatAttr, itemData, bs);
            return valueList;
        }

        // Returns null, not an empty list, when the repository has no dynamic controlling
        // attributes or the item has no data.
        if (mro.getDynCtrlFmtAttrSet() == null || mro.getDynCtrlFmtAttrSet().size() == 0) {
            return null;
        }

        if (itemData == null || itemData.size() <= 0) {
            return null;
        }

        boolean inherit;

        for (BformatAttr fmtAttr : mro.getDynCtrlFmtAttrSet()) {
            Long dynAssocId = fmtAttr.getBdynAssoc().getDynAssocId();
            Long codeSetId = fmtAttr.getBcodeSet().getCodeSetId();

            if (dynAssocId == null || codeSetId == null) {
                continue;
            }

            // Item values are keyed by "F_" plus the format attribute id. For example, id 42 reads
            // "F_42".
            String val = itemData.get("F_" + fmtAttr.getFormatAttrId().toString());

            if (val == null || val.equals("")) {
                continue;
            }

            HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>
                    dynAttrMapCodeSetSubsetMap = this.pf_.getDynCodeSetSubsetForFmtAttr(dynAssocId, val, bs, formatAttr);

            // Replaced with an empty map so that inherited parent subsets can still be merged in.
            if (dynAttrMapCodeSetSubsetMap == null) {
                dynAttrMapCodeSetSubsetMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();
            }

            inherit = false;
            // With inheritance on, subsets defined on every parent of the selected value are
            // added. A later parent's entry replaces an earlier one for the same map key.
            if (fmtAttr.getBdynAssoc().getInheritInd() != null && fmtAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
                inherit = true;
                // get the parents of the selected value
                BcodeSetDetail parentDetail = null;
                ArrayList<BcodeSetDetail> codeSetDetailParentList = (ArrayList<BcodeSetDetail>) this.pf_.getCodeSetDetailParentList(codeSetId, val, bs);
                if (codeSetDetailParentList != null && codeSetDetailParentList.size() > 0) {
                    for (int p = 0; p < codeSetDetailParentList.size(); p++) {
                        parentDetail = codeSetDetailParentList.get(p);
                        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>
                                curSubsetMap = this.pf_.getDynCodeSetSubsetForFmtAttr(dynAssocId, parentDetail.getCode(), bs, formatAttr);
                        if (curSubsetMap != null && curSubsetMap.size() > 0) {
                            Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet().iterator();
                            while (curSubsetMapIterator.hasNext()) {
                                BdynAssocAttrMap dynAssocAttrMap = curSubsetMapIterator.next();
                                dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap, curSubsetMap.get(dynAssocAttrMap));
                            }
                        }
                    }
                }
            }

            if (dynAttrMapCodeSetSubsetMap == null || dynAttrMapCodeSetSubsetMap.size() == 0) {
                continue;
            }

            Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet().iterator();
            OrderedHashMap<String, BcodeSetDetail> curDynCodesetSubsetMap = null;
            boolean isRepeatedDynAttrFlag = false;
            getLogger().fine("dynAttrMapCodeSetSubsetMap size = " + dynAttrMapCodeSetSubsetMap.size());
            while (dynAttrMapIterator.hasNext()) {
                BdynAssocAttrMap dynAssocAttrMap = dynAttrMapIterator.next();
                Long formatAttrId = dynAssocAttrMap.getBformatAttr().getFormatAttrId();
                BformatAttr dynFmtAttr = dynAssocAttrMap.getBformatAttr();
                // Only rules that target the requested attribute contribute values.
                if (dynFmtAttr == null || (attributeId != null && attributeId.longValue() != formatAttrId.longValue())) {
                    continue;
                }

                // True when an earlier controlling attribute already produced rules for this
                // attribute. The new subset is then merged with the stored one, not started fresh.
                isRepeatedDynAttrFlag = true;
                if (curDynAttrMap.get(dynFmtAttr.getFormatAttrId().toString()) == null) {
                    isRepeatedDynAttrFlag = false;
                    curDynAttrMap.put(dynFmtAttr.getFormatAttrId().toString(), dynFmtAttr);
                }

                BcodeSet subsetCodeSet = dynAssocAttrMap.getBformatAttr().getBcodeSet();

                if (subsetCodeSet == null) {
                    continue;
                }
                // Skip code sets whose hierarchy type is 1 or 3
                if (subsetCodeSet.getBcodeSetType().getHierarchyInd() != null &&
                        (subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 ||
                                subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
                    continue;
                }

                // Key per code set and requested attribute. For example, code set 5 and attribute
                // 42 give "DynAttr_CodeSetId_5_42". The whole-code-set flags and the stored subset
                // maps share this key, so the same string must be built for both.
                String subsetCodeSetUniqStr = DYN_ATTR_SUBSET_CODESET_ID_PREFIX + subsetCodeSet.getCodeSetId().toString() + "_" + attributeId.toString();

                ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = (ArrayList<BdynCodeSetSubset>) dynAttrMapCodeSetSubsetMap.get(dynAssocAttrMap);
                OrderedHashMap<String, BcodeSetDetail>
                        fullCodeSetDetails = this.pf_.getCodeSetDetailMap(subsetCodeSet.getCodeSetId(), false, bs);

                if (fullCodeSetDetails == null || fullCodeSetDetails.size() <= 0) {
                    continue;
                }

                // An empty subset list means the value is not restricted, so the full code set is
                // offered. Outside inheritance this also flags the key, and any later subset for
                // the same key is then ignored.
                if (dynCodeSetSubsetList == null || dynCodeSetSubsetList.size() <= 0) {
                    if (inherit) {
                        valueSet.addAll(fullCodeSetDetails.values());
                    } else {
                        curDynAttrUseWholeCodeSetValsMap.put(subsetCodeSetUniqStr, "true");
                        // Remove subset value since we are using entire code set value
                        dynAttrSubsetCodeSetValsMap.remove(subsetCodeSetUniqStr);
                        valueList.clear();
                        valueSet.addAll(fullCodeSetDetails.values());
                    }
                } else {

                    // The whole code set already won for this key, so this subset is dropped. The
                    // continue also skips the put at the end of the branch.
                    if (curDynAttrUseWholeCodeSetValsMap.get(subsetCodeSetUniqStr) != null) {
                        dynAttrSubsetCodeSetValsMap.remove(subsetCodeSetUniqStr);
                        valueList.clear();
                        continue;
                    }

                    // First sighting keeps only the subset codes that exist in the full code set
                    // and belong to the requested attribute, in subset order.
                    if (isRepeatedDynAttrFlag == false) {
                        curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
                        // Keep the subset values that exist in the full code set
                        Iterator<BdynCodeSetSubset> dynCodeSetSubsetIterator = dynCodeSetSubsetList.iterator();

                        while (dynCodeSetSubsetIterator.hasNext()) {
                            BdynCodeSetSubset dynCodeSetSubsetObj = dynCodeSetSubsetIterator.next();
                            String codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
                            BcodeSetDetail codeSetDetail = (BcodeSetDetail) fullCodeSetDetails.get(codeSetDetailCode);

                            if (codeSetDetail != null && curDynCodesetSubsetMap != null
                                    && (attributeId.longValue() == dynCodeSetSubsetObj.getBdynAssocAttrMap().getBformatAttr().getFormatAttrId().longValue())) {
                                curDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);
                                valueSet.add(codeSetDetail);
                            }
                        }

                    } else {
                        // Repeated sighting unions the new codes into the map stored for this key.
                        // It then rebuilds the map sorted by code, ignoring case.
                        OrderedHashMap<String, BcodeSetDetail>
                                mergedDynCodesetSubsetMap = dynAttrSubsetCodeSetValsMap.get(subsetCodeSetUniqStr);
                        if (mergedDynCodesetSubsetMap != null) {
                            Iterator<BdynCodeSetSubset> dynCodeSetSubsetIterator = dynCodeSetSubsetList.iterator();

                            while (dynCodeSetSubsetIterator.hasNext()) {
                                BdynCodeSetSubset dynCodeSetSubsetObj = dynCodeSetSubsetIterator.next();
                                String codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
                                BcodeSetDetail codeSetDetail = (BcodeSetDetail) fullCodeSetDetails.get(codeSetDetailCode);

                                if (codeSetDetail != null && mergedDynCodesetSubsetMap != null
                                        && (attributeId.longValue() == dynCodeSetSubsetObj.getBdynAssocAttrMap().getBformatAttr().getFormatAttrId().longValue())) {
                                    mergedDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);
                                }
                            }

                            ArrayList<BcodeSetDetail>
                                    mergedDynCodesetDetailList = mergedDynCodesetSubsetMap.getOrderedValueList();
                            Collections.sort(mergedDynCodesetDetailList, new CodeSetDetailListCodeComparator(true));
                            curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
                            Iterator<BcodeSetDetail> iter0 = mergedDynCodesetDetailList.iterator();
                            BcodeSetDetail detail = null;
                            while (iter0.hasNext()) {
                                detail = iter0.next();
                                curDynCodesetSubsetMap.put(detail.getCode(), detail);
                                valueSet.add(detail);
                            }

                            // The old merged map is replaced by the put below, so it is emptied
                            // here.
                            mergedDynCodesetDetailList.clear();
                            mergedDynCodesetSubsetMap.clear();
                        }
                    }
                    dynAttrSubsetCodeSetValsMap.put(subsetCodeSetUniqStr, curDynCodesetSubsetMap);
                }
            }
        }

        // valueSet is a HashSet, so the returned list is in no defined order and holds each detail
        // once by equals/hashCode. The code-sorted and subset orders built above do not carry
        // over.
        for (BcodeSetDetail detail : valueSet) {
            valueList.add(new KeyValueDTO(detail.getCode(), detail.getDescription()));
        }
        return valueList;
    }


    private List<KeyValueDTO> getAvailabelValusForAttrWithCustomeWidget(MasterDetailObject mro, BformatAttr fmtAttr,
                                                                        HashMap<String, String> itemData, Bsession bs) throws Exception {

        List<KeyValueDTO> details = null;
        ArrayList<HashMap<String, String>> sqlParamInfoList = null;
        String sqlStr = "";

        // Widget values not listed leave details null, so null is returned. 211, 251 and 252 bind
        // item values into the stored SQL, while 210 and 250 run it as written.
        switch (fmtAttr.getCustomWidgetInd().intValue()) {
            case 7:
            case 13:
                details = getAvailabelValusForAttrCodeDetailList(fmtAttr, bs);
                break;
            case 101:
                details = getAvailabelValusForAttrWithRepoList(bs);
                break;
            case 111:
                details = getAvailabelValusForCodeSetList(2, bs);
                break;
            case 112:
                details = getAvailabelValusForCodeSetList(0, bs);
                break;
            case 113:
                details = getAvailabelValusForCodeSetList(3, bs);
                break;
            case 114:
                details = getAvailabelValusForCodeSetList(1, bs);
                break;
            case 121:
                details = getAvailabelValusForProfileList(bs);
                break;
            case 131:
                details = getAvailabelValusForUserList(bs);
                break;
            case 136:
                details = getAvailabelValusForGroupList(bs);
                break;
            case 141:
                details = getAvailabelValusForImportTemplateList(bs);
                break;
            case 150:
                details = getAvailabelValusForExportTemplateList(bs);
                break;
            case 151:
                details = getAvailabelValusForExportTemplateList(0, bs);
                break;
            case 157:
                details = getAvailabelValusForExportStyleMapList(0, bs);
                break;
            case 161:
                details = getAvailabelValusForExportTemplateList(1, bs);
                break;
            case 167:
                details = getAvailabelValusForExportStyleMapList(1, bs);
                break;
            case 171:
                details = getAvailabelValusForExportTemplateList(2, bs);
                break;
            case 210:
                details = getAvailabelValusForAttrWithTableList(fmtAttr, bs);
                break;
            case 211:
            case 251:
                sqlParamInfoList = new ArrayList<HashMap<String, String>>();
                sqlStr = convertAttrCustomDynSQLString(fmtAttr.getCustomWidgetDetails(), mro, itemData, null, null, sqlParamInfoList, bs);
                details = getTableListWithParamVals(sqlStr, sqlParamInfoList, bs);
                break;
            case 250:
                details = getAvailabelValusForAttrWithTableList(fmtAttr, bs);
                break;
            case 252:
                sqlParamInfoList = new ArrayList<HashMap<String, String>>();
                sqlStr = convertAttrCustomDynSQLString(fmtAttr.getCustomWidgetDetails(), mro, itemData, null, null, sqlParamInfoList, bs);
                details = getTableListWithParamVals(sqlStr, sqlParamInfoList, bs);
                break;
        }

        return details;
    }

    // Replaces [USER_LOGIN] and attribute placeholders in the SQL with bind parameters
    private String convertAttrCustomDynSQLString(String sourceStr, MasterDetailObject repoObj, HashMap<String, String> attrMap,
                                                 HashMap<String, BpendingRequestAttr> pendingRequestAttrMap, String agIndex,
                                                 ArrayList<HashMap<String, String>> sqlParamInfoList, Bsession bs) {
        String result = sourceStr;
        String paramHolder = " ? ";

        // An empty source, missing repository or missing attribute map returns the SQL unchanged,
        // with no parameters added.
        if (sourceStr == null || sourceStr.length() <= 0 || repoObj == null || attrMap == null) {
            return result;
        }

        List<String> matchList = new ArrayList<String>();
        // Collects every [NAME] token, non-greedy, so "[A] and [B]" yields A and B. A repeated
        // token finds nothing left to replace on its second pass and adds no parameter.
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher m = p.matcher(sourceStr);

        while (m.find()) {
            matchList.add(m.group(1));
        }

        result = sourceStr;
        BformatAttr attr = null;

        StringBuffer retBuf = null;
        long count = 0;
        String val = "";

        for (String matchedStr : matchList) {
            try {
                if (matchedStr.equalsIgnoreCase("USER_LOGIN")) {
                    retBuf = new StringBuffer();
                    // The login is bound only where the token is written in single quotes, as
                    // '[USER_LOGIN]'. An unquoted [USER_LOGIN] stays in the SQL.
                    count = StringUtils.replaceAndReturnCount(result, "'[" + matchedStr + "]'", paramHolder, false, false, retBuf);
                    if (count > 0) {
                        result = retBuf.toString();
                        HashMap<String, String> pTypeValMap = new HashMap<String, String>();
                        pTypeValMap.put("VARCHAR", bs.getBuser().getLogin());
                        for (int i = 0; i < count; i++)
                            sqlParamInfoList.add(pTypeValMap);
                    }
                    continue;
                }

                // Drops the first two characters and parses the rest as a format attribute id, so
                // [F_42] gives 42. A non-numeric token throws and is skipped by the outer catch,
                // leaving it in the SQL.
                attr = (BformatAttr) repoObj.getFormatAttrMap().get(Long.valueOf(matchedStr.substring(2)));

                if (attr != null) {
                    val = attrMap.get("F_" + attr.getFormatAttrId());

                    if (val == null) {
                        val = "";
                    }

                    // A non-empty pending value overrides the item value, and [CLEAR] or {CLEAR}
                    // in any case binds an empty string.
                    if (pendingRequestAttrMap != null) {
                        BpendingRequestAttr bpra = pendingRequestAttrMap.get(attr.getFormatAttrId() + "");
                        if (bpra != null && bpra.getPendingValue() != null && !bpra.getPendingValue().equalsIgnoreCase("")) {
                            if (bpra.getPendingValue().equalsIgnoreCase("[CLEAR]") || bpra.getPendingValue().equalsIgnoreCase("{CLEAR}")) {
                                val = "";
                            } else {
                                val = bpra.getPendingValue();
                            }
                        }
                    }

                    // For a repeatable attribute, only the entry at agIndex is bound. A bad index
                    // or an unparsable agIndex leaves the whole value.
                    if (attr.getRepeatableInd() != null && attr.getRepeatableInd().intValue() == 1 &&
                            agIndex != null && agIndex.length() > 0) {
                        try {
                            int agIndexInt = Integer.parseInt(agIndex);
                            List<String> x = StringUtils.parseString(val, attr.getRepeatSeparator(), null);
                            val = x.get(agIndexInt);
                        } catch (Exception e) {
                        }
                    }

                    retBuf = new StringBuffer();
                    // The quoted form binds as VARCHAR. The unquoted form below binds with the
                    // attribute's own data type.
                    count = StringUtils.replaceAndReturnCount(result, "'[" + matchedStr + "]'", paramHolder, false, false, retBuf);
                    if (count > 0) {
                        result = retBuf.toString();
                        HashMap<String, String> pTypeValMap = new HashMap<String, String>();
                        pTypeValMap.put("VARCHAR", val);
                        // One parameter entry per replaced occurrence, all sharing the same map.
                        for (int i = 0; i < count; i++)
                            sqlParamInfoList.add(pTypeValMap);
                    } else {
                        retBuf = new StringBuffer();
                        count = StringUtils.replaceAndReturnCount(result, "[" + matchedStr + "]", paramHolder, false, false, retBuf);
                        if (count > 0) {
                            result = retBuf.toString();
                            HashMap<String, String> pTypeValMap = new HashMap<String, String>();
                            pTypeValMap.put(attr.getDataType(), val);
                            for (int i = 0; i < count; i++)
                                sqlParamInfoList.add(pTypeValMap);
                        }
                    }
                }
            } catch (Exception e) {

            }

        }

        return result;
    }

    private List<KeyValueDTO> getTableListWithParamVals(String query, ArrayList<HashMap<String, String>> paramInfoList, Bsession bs) throws Exception {
        String value, label;
        List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();
        ArrayList<ArrayList<Object>>
                list = this.af_.getGenericQueryResultWithParams(query, paramInfoList, bs);
        for (ArrayList<Object> obj : list) {
            value = null;
            // Column 0 is the value and column 1 the label, so each row needs at least two
            // columns. Rows with a null value are dropped, and a null label falls back to the
            // value.
            if (obj != null && obj.get(0) != null) value = obj.get(0).toString();

            label = null;
            if (obj != null && obj.get(1) != null) label = obj.get(1).toString();

            if (value != null) {
                label = (label == null) ? value : label;
                retList.add(new KeyValueDTO(value, label));
            }
        }

        return retList;
    }

    /**
     * return the value and label list with a admin table list
     */
    private List<KeyValueDTO> getAvailabelValusForAttrWithTableList(BformatAttr fmtAttr, Bsession bs) throws Exception {

        String value;
        String label;

        String queryStr = fmtAttr.getCustomWidgetDetails();
        List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();
        ArrayList<ArrayList<Object>> list = AdminFacade.getInstance().getGenericQueryResult(queryStr, bs);
        for (ArrayList<Object> obj : list) {
            value = null;
            // Same row rules as getTableListWithParamVals, but the stored query runs without bind
            // parameters.
            if (obj != null && obj.get(0) != null) value = obj.get(0).toString();

            label = null;
            if (obj != null && obj.get(1) != null) label = obj.get(1).toString();

            if (value != null) {
                label = (label == null) ? value : label;
                retList.add(new KeyValueDTO(value, label));
            }
        }
        return retList;
    }
}
