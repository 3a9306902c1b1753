package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Builds format attribute definitions for a profile from rows of an import file.
 */
public class ProfileUtil extends BaseUtil {

    private ProfileFacade pf_ = ProfileFacade.getInstance();

    /**
     * Turns one import row into a BformatAttr. An attribute whose name matches an existing one
     * case-insensitively is reused; otherwise a new one is created. Returns null for a blank name
     * or a link attribute group row. Association groups, code sets and bus key groups missing from
     * the lookup maps are stored through pf_, and the maps are updated in place, so later rows
     * reuse them.
     */
    private BformatAttr processLine(Long profileId, long cnt, long systemTime, String[] inputHeaders, ArrayList<String> inputDataArray,
            HashMap<String, Long> existingAttrNameIDMap, HashMap<String, Long> existingAttrGroupNameIDMap,
            HashMap<String, Long> importAttrGroupStrIDMap, HashMap<String, BattrTab> existingAttrTabNameObjMap,
            HashMap<String, Long> existingAssocGroupNameIDMap, HashMap<String, Long> existingCodeSetNameIDMap,
            HashMap<String, Long> existingCommonAttributeNameIDMap, HashMap<String, Long> existingBusKeyGroupNameIDMap,
            boolean hasBusKeyColumn, boolean hasSpecialFunctionIndColumn, ArrayList<Bproperty> importFilePropetyList,
            HashMap<Long, BattrGroup> attrGroupMap, HashMap<Long, BformatAttr> formatAttrMap,
            HashMap<Long, BcodeSet> codeSetMap, HashMap<Long, BassocGroup> assocGroupMap, HashSet<String> attrDataTypeSet,
            HashMap<Long, BformatAttr> pkHash, HashMap<Long, BbusKeyGroup> busKeyGroupMap, Battr gtinAttrObj, 
            HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap, Bsession bs) throws Exception {
        BformatAttr importAttr = null;

        getLogger().fine("Expecting these columns in file: " + "Name,Description,Attribute Group,Associated Group,Code Set,Dynamic Association,Data Type,Data Size,Precision,Scale,Decimal Padding Indicator,Default Value,Is Required,Is Primary Key,Is Repeatable,Repeat Separator,Is Static,Common Attribute,BusKeySeqNum,BusKeyDupsInd,BusKeyGroup,Sequence");

        try {

            // Make sure there is data
            if (inputDataArray == null || inputDataArray.size() == 0) {
                return null;
            }
            String firstColStr = inputDataArray.get(0);
            if (firstColStr == null || firstColStr.trim().equals("")) {
                return null;
            }

            // remove leading and trailing spaces and strings from first col only (col name=name)
            String name = inputDataArray.get(0);
            if (name == null || name.length() == 0) {
                //No name for entry (blank)
                return null;
            }
            name = name.trim();
            if (name.length() == 0) {
                // Only spaces in string
                return null;
            }
            // The length limit is checked on the trimmed name, before line feeds are stripped.
            if (name.length() > 255) {
                String msg = "Error: Attribute name [" + name + "] is too long; max length allowed is 255.";
                getLogger().severe(msg);
                throw new Exception(msg);
            }
            name = StringUtils.stripStringLinefeed(name);

            // The name maps are keyed by lower-case name, so matching is case-insensitive. If an
            // id is found but is missing from formatAttrMap, a new attribute is created.
            Long existingFormatAttrID = existingAttrNameIDMap.get(name.toLowerCase());
            if (existingFormatAttrID != null) {
                importAttr = formatAttrMap.get(existingFormatAttrID);
            }

            if (importAttr == null) {
                // A row with no matching existing attribute gets a negative id, which is -(cnt +
                // systemTime). For example, cnt 3 and systemTime 1000 give -1003. Rows sharing one
                // systemTime get distinct ids only while their cnt values differ.
                Long newId = new Long(-(cnt + systemTime));
                importAttr = new BformatAttr();
                importAttr.setFormatAttrId(newId);
                importAttr.setName(name);
            }
            // The row counter is the default sequence; a Sequence column value overrides it
            // further down.
            importAttr.setSequenceNum(new Long(cnt));

            //remove leading and trailing spaces and strings from description
            if (inputDataArray.size() >= 2) {
                String desc = inputDataArray.get(1);
                if (desc == null) {
                    desc = "";
                }
                desc = desc.trim();
                // An over-long description is truncated to 512 characters, whereas an over-long
                // name or default value throws.
                if (desc.length() > 512) {
                    desc = desc.substring(0, 512);
                }
                importAttr.setDescription(desc);
            }

            //remove leading and trailing spaces and strings from attr group name
            if (inputDataArray.size() >= 3) {
                String groupName = inputDataArray.get(2);
                if (groupName == null) {
                    groupName = "";
                }
                groupName = groupName.trim();
                if (groupName != null && groupName.length() > 0) {
                    groupName = StringUtils.stripStringLinefeed(groupName);
                    importAttrGroup(groupName, profileId, importAttr, attrGroupMap, existingAttrGroupNameIDMap,
                            importAttrGroupStrIDMap, existingAttrTabNameObjMap, EPIMConstants.DEF_ATTR_TAB_NAME, bs);
                }

                // A link attribute group row is not processed any further.
                if (importAttr.getName() != null
                        && importAttr.getName().equalsIgnoreCase(EPIMConstants.IMPORT_EXPORT_LINK_ATTR_GROUP_KEY)) {
                    return null;
                }
            }

            //remove leading and trailing spaces and strings from dependent group name
            if (inputDataArray.size() >= 4) {
                // Assoc group name
                String assocGroupName = inputDataArray.get(3);
                if (assocGroupName == null) {
                    assocGroupName = "";
                }
                assocGroupName = assocGroupName.trim();
                if (assocGroupName != null && assocGroupName.length() > 0) {
                    assocGroupName = StringUtils.stripStringLinefeed(assocGroupName);
                    // The association is reset only when a group name is given. A blank column
                    // leaves a reused attribute's association as it was.
                    importAttr.setBassocGroup(null);
                    // Check for validity
                    Long existingAssocGroupID = existingAssocGroupNameIDMap.get(assocGroupName.toLowerCase());
                    if (existingAssocGroupID != null) {
                        BassocGroup bAssocGroup = assocGroupMap.get(existingAssocGroupID);
                        importAttr.setBassocGroup(bAssocGroup);
                    }
                    if (importAttr.getBassocGroup() == null) {
                        try {
                            // Doesnt exist, create
                            BassocGroup bAssocGroup = new BassocGroup();
                            bAssocGroup.setName(assocGroupName);
                            bAssocGroup.setSeededInd(new Long(0));
                            bAssocGroup = pf_.storeAssocGroup(bAssocGroup, bs);
                            importAttr.setBassocGroup(bAssocGroup);
                            existingAssocGroupNameIDMap.put(bAssocGroup.getName().toLowerCase(),
                                    bAssocGroup.getAssocGroupId());
                            // Add it to lookup maps
                            assocGroupMap.put(bAssocGroup.getAssocGroupId(), bAssocGroup);
                        } catch (Exception e) {
                            getLogger().finest("Error in import creating association group:" + assocGroupName + ":" + e.getMessage());

                        }
                    }

                }
            }

            //remove leading and trailing spaces and strings from code set name
            if (inputDataArray.size() >= 5) {
                // Code set name
                String codeSetName = inputDataArray.get(4);
                if (codeSetName != null) {
                    codeSetName = codeSetName.trim();
                    codeSetName = StringUtils.stripStringLinefeed(codeSetName);
                }
                // Unlike the association group, the code set is cleared whenever this column
                // exists, even when it is blank.
                importAttr.setBcodeSet(null);
                if (codeSetName != null && codeSetName.length() > 0) {
                    // Check for validity
                    Long existingCodeSetID = existingCodeSetNameIDMap.get(codeSetName.toLowerCase());
                    if (existingCodeSetID != null) {
                        BcodeSet bCodeSet = codeSetMap.get(existingCodeSetID);
                        importAttr.setBcodeSet(bCodeSet);
                    }
                    if (importAttr.getBcodeSet() == null) {
                        try {
                            // Doesnt exist, create
                            BcodeSet bCodeSet = new BcodeSet();
                            bCodeSet.setName(codeSetName);
                            bCodeSet.setNumLevels(new Long(0));
                            bCodeSet.setSeededInd(new Long(0));
                            // get default code set type
                            try {
                                List<BcodeSetType> codeSetTypeList = pf_.getCodeSetTypeList(0, bs);
                                if (codeSetTypeList != null) {
                                    // A code set type is assigned only when the list holds at
                                    // least two entries; then the first entry is used.
                                    if (codeSetTypeList.size() > 1) {
                                        bCodeSet.setBcodeSetType(codeSetTypeList.get(0));
                                    }
                                }
                            } catch (Exception ex) {
                                getLogger().finest("Error in import getting code set types:" + ex.getMessage());
                            }
                            // Save
                            bCodeSet = pf_.storeCodeSet(bCodeSet, new HashMap(), new HashMap<String, String>(), bs);
                            importAttr.setBcodeSet(bCodeSet);
                            existingCodeSetNameIDMap.put(bCodeSet.getName().toLowerCase(), bCodeSet.getCodeSetId());
                            // Add it to lookup maps
                            codeSetMap.put(bCodeSet.getCodeSetId(), bCodeSet);
                        } catch (Exception e) {
                            getLogger().finest("Error in import creating code set:" + codeSetName + ":" + e.getMessage());
                        }
                    }
                }
            }

            if (inputDataArray.size() >= 6 && importAttr.getBcodeSet() != null && importAttr.getBcodeSet().getCodeSetId() != null) {

                String dynamicAssociationStr = inputDataArray.get(5);
                if (dynamicAssociationStr != null) {
                    dynamicAssociationStr = dynamicAssociationStr.trim();
                }
                if (dynamicAssociationStr != null) {
                    if (dynamicAssociationStr.length() > 0) {
                        // The dynamic association value is read but not applied.
                    }
                }
            }

            if (inputDataArray.size() >= 7) {

                // Remove leading and trailing spaces and strings from.
                String dt = inputDataArray.get(6);
                if (dt == null) {
                    dt = "";
                }
                dt = dt.trim();
                if (dt.length() > 32) {
                    String msg = "Error: Attribute data type [" + dt + "] is too long; max length allowed is 32.";
                    getLogger().severe(msg);
                    throw new Exception(msg);
                }
                // The data type must match an entry of attrDataTypeSet exactly, case included. A
                // blank value passes only if the set contains the empty string.
                if (!attrDataTypeSet.contains(dt)) {
                    String msg = "Error: Attribute data type [" + dt + "] is invalid for the attribute ["
                            + importAttr.getName() + "].";
                    getLogger().severe(msg);
                    throw new Exception(msg);
                }
                importAttr.setDataType(dt);
            }

            // Numeric fields are reset before reading, so a reused attribute does not keep earlier
            // values. A blank or unparsable entry leaves 0.
            importAttr.setAttributeSize(new Long(0));
            if (inputDataArray.size() >= 8) {
                String attrSize = inputDataArray.get(7);
                if (attrSize != null) {
                    attrSize = attrSize.trim();
                }
                if (attrSize == null || attrSize.equals("")) {
                    importAttr.setAttributeSize(new Long(0));
                } else {
                    try {
                        importAttr.setAttributeSize(new Long(attrSize));
                    } catch (NumberFormatException e) {
                    }
                }
            }

            importAttr.setAttributePrecision(new Long(0));
            if (inputDataArray.size() >= 9) {
                try {
                    String precision = inputDataArray.get(8);
                    if (precision != null) {
                        precision = precision.trim();
                    }
                    // A null or non-numeric entry throws NumberFormatException, which leaves the
                    // precision at 0.
                    importAttr.setAttributePrecision(new Long(precision));
                } catch (NumberFormatException e) {
                }
            }

            importAttr.setAttributeScale(new Long(0));
            if (inputDataArray.size() >= 10) {
                try {
                    String attributeScale = inputDataArray.get(9);
                    if (attributeScale != null) {
                        attributeScale = attributeScale.trim();
                    }
                    importAttr.setAttributeScale(new Long(attributeScale));
                } catch (NumberFormatException e) {
                }
            }

            importAttr.setDecimalPaddingInd(new Long(0));
            if (inputDataArray.size() >= 11) {
                try {
                    // This reads column 11, the decimal padding indicator.
                    String attributeScale = inputDataArray.get(10);
                    if (attributeScale != null) {
                        attributeScale = attributeScale.trim();
                    }
                    importAttr.setDecimalPaddingInd(new Long(attributeScale));
                } catch (NumberFormatException e) {
                }
            }
            //Remove leading and trailing spaces and strings from default value
            if (inputDataArray.size() >= 12) {
                String dv = inputDataArray.get(11);
                if (dv == null) {
                    dv = "";
                }
                dv = dv.trim();
                if (dv.length() > 255) {
                    String msg = "Error: Attribute default value [" + dv + "] is too long; max length allowed is 255.";
                    getLogger().severe(msg);
                    throw new Exception(msg);
                }
                importAttr.setColumnDefault(dv);
            }

            importAttr.setNullInd(new Long(0));
            if (inputDataArray.size() >= 13) {
                String isRequired = inputDataArray.get(12);
                if (isRequired != null) {
                    isRequired = isRequired.trim();
                }
                if (isRequired != null && isRequired.length() > 0) {
                    // Only the first character counts. Values starting with 1, Y or T, such as
                    // "yes" or "true", give 1; anything else leaves 0.
                    char c = isRequired.toUpperCase().charAt(0);
                    if (c == '1' || c == 'Y' || c == 'T') {
                        importAttr.setNullInd(new Long(1));
                    }
                }
            }

            importAttr.setPkeySeqNum(new Long(0));
            if (inputDataArray.size() >= 14) {
                String pkeySeqStr = inputDataArray.get(13);
                if (pkeySeqStr != null) {
                    pkeySeqStr = pkeySeqStr.trim();
                }
                boolean isPk = false;
                Long pkNum = null;
                try {
                    // Only sequence numbers 1 to 5 mark a primary key. A null or non-numeric entry
                    // throws and is ignored, so the number becomes 0.
                    pkNum = Long.valueOf(pkeySeqStr);
                    if (pkNum >= 1L && pkNum <= 5L) {
                        isPk = true;
                    }
                } catch (Exception e) {
                }

                if (isPk) {
                    // pkHash holds the first attribute for each sequence number. A later row with
                    // the same number still gets that number, but it does not replace the hash
                    // entry.
                    BformatAttr pkAttr = pkHash.get(pkNum);
                    if (pkAttr == null) {
                        // not in hash yet
                        pkHash.put(pkNum, importAttr);
                        importAttr.setPkeySeqNum(pkNum);
                    } else {
                        // Duplicate pk sequence: only the first attribute is kept in the hash
                        importAttr.setPkeySeqNum(pkNum);
                    }
                } else {
                    importAttr.setPkeySeqNum(new Long(0));
                }
            }

            importAttr.setRepeatableInd(new Long(0));
            if (inputDataArray.size() >= 15) {
                String isRepeatable = inputDataArray.get(14);
                if (isRepeatable != null) {
                    isRepeatable = isRepeatable.trim();
                }
                if (isRepeatable != null && isRepeatable.length() > 0) {
                    char c = isRepeatable.toUpperCase().charAt(0);
                    if (c == '1' || c == 'Y' || c == 'T') {
                        importAttr.setRepeatableInd(new Long(1));
                    }
                }
            }

            importAttr.setRepeatSeparator(null);
            if (inputDataArray.size() >= 16) {
                // The separator is read only for repeatable attributes; otherwise it stays null.
                if (inputDataArray.size() >= 16 && importAttr.getRepeatableInd().longValue() == 1) {

                    String repeatSeparator = inputDataArray.get(15);
                    if (repeatSeparator != null) {
                        repeatSeparator = repeatSeparator.trim();
                    }
                    importAttr.setRepeatSeparator(repeatSeparator);
                }
            }

            // Attributes are static by default. A value starting with 0, N or F clears the static
            // flag. A value of 2 sets the dynamic flag and leaves static at 1.
            importAttr.setStaticInd(new Long(1));
            importAttr.setDynAttrInd(new Long(0));
            if (inputDataArray.size() >= 17) {
                String isStatic = inputDataArray.get(16);
                if (isStatic != null) {
                    isStatic = isStatic.trim();
                }
                if (isStatic != null && isStatic.length() > 0) {
                    char c = isStatic.toUpperCase().charAt(0);
                    if (c == '0' || c == 'N' || c == 'F') {
                        importAttr.setStaticInd(new Long(0));
                    } else if (c == '2') {
                        importAttr.setDynAttrInd(new Long(1));
                    }
                }
            }
            // Common Attribute
            String commonAttrStr = importAttr.getName();
            if (inputDataArray.size() >= 18) {
                // Name of common attribute(s):
                commonAttrStr = inputDataArray.get(17);
                if (commonAttrStr != null) {
                    commonAttrStr = commonAttrStr.trim();
                    commonAttrStr = StringUtils.stripStringLinefeed(commonAttrStr);
                }
                if (commonAttrStr == null || commonAttrStr.length() == 0) {
                    // Could be none, so default to attr name
                    commonAttrStr = importAttr.getName();
                }
            }
            if (importAttr.getBattr() == null) {
                Battr battr = addNewBAttr(importAttr, true);
                importAttr.setBattr(battr);
            }

            if (hasSpecialFunctionIndColumn) {
                // Special function column follows the common attribute column
                if (inputDataArray.size() >= 19) {
                    String SpecialFunctionInd = inputDataArray.get(18);
                    if (SpecialFunctionInd != null) {
                        SpecialFunctionInd = SpecialFunctionInd.trim();
                    }
                    if (SpecialFunctionInd != null && SpecialFunctionInd.length() > 0) {
                        try {
                            importAttr.setSpecialFunctionInd(new Long(SpecialFunctionInd));
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Column positions are 1-based, and the value is read at index curPos - 1. Fixed
            // columns 1 to 18 run from Name to Common Attribute, and the optional special function
            // column is 19. Without it, BusKeySeqNum is column 19 (index 18); with it,
            // BusKeySeqNum is column 20 (index 19).
            int curPos = 19;
            if (hasSpecialFunctionIndColumn) {
                curPos = 20;
            }
            // Bus key columns next if they exist
            if (hasBusKeyColumn) {

                importAttr.setBusKeySeqNum(null);
                if (inputDataArray.size() >= curPos) {
                    String busKeySeq = inputDataArray.get(curPos - 1);
                    if (busKeySeq != null) {
                        busKeySeq = busKeySeq.trim();
                    }
                    if (busKeySeq != null && busKeySeq.length() > 0) {
                        try {
                            importAttr.setBusKeySeqNum(new Long(busKeySeq));
                        } catch (Exception e) {
                        }
                    }
                }
                // The position advances even when the row is short, so the later columns stay
                // aligned with the headers.
                curPos++;

                if (inputDataArray.size() >= curPos) {
                    String busKeyDupsInd = inputDataArray.get(curPos - 1);
                    if (busKeyDupsInd != null) {
                        busKeyDupsInd = busKeyDupsInd.trim();
                    }

                    // Default to null
                    importAttr.setBusKeyDupsInd(null);
                    // Needs sequence number
                    if (importAttr.getBusKeySeqNum() != null && importAttr.getBusKeySeqNum() > 0) {
                        if (busKeyDupsInd != null && busKeyDupsInd.length() > 0) {
                            try {
                                importAttr.setBusKeyDupsInd(new Long(busKeyDupsInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                curPos++;

                if (inputDataArray.size() >= curPos) {
                    // Bus key group name
                    String busKeyGroupName = inputDataArray.get(curPos - 1);
                    if (busKeyGroupName != null) {
                        busKeyGroupName = busKeyGroupName.trim();
                    }
                    // Default to null
                    importAttr.setBbusKeyGroup(null);
                    if (busKeyGroupName != null && !busKeyGroupName.equals("")) {
                        // Check for validity
                        Long existingBusKeyGroupID = existingBusKeyGroupNameIDMap.get(busKeyGroupName.toLowerCase());
                        if (existingBusKeyGroupID != null) {
                            BbusKeyGroup busKeyGroup = busKeyGroupMap.get(existingBusKeyGroupID);
                            importAttr.setBbusKeyGroup(busKeyGroup);
                        }
                        if (importAttr.getBbusKeyGroup() == null) {
                            // Create the missing group
                            try {
                                BbusKeyGroup newBusKeyGroup = new BbusKeyGroup();
                                newBusKeyGroup.setName(busKeyGroupName);
                                newBusKeyGroup = pf_.storeBusKeyGroup(newBusKeyGroup, bs);
                                importAttr.setBbusKeyGroup(newBusKeyGroup);
                                existingBusKeyGroupNameIDMap.put(newBusKeyGroup.getName().toLowerCase(),
                                        newBusKeyGroup.getBusKeyGroupId());
                                // Add it to lookup maps
                                busKeyGroupMap.put(newBusKeyGroup.getBusKeyGroupId(), newBusKeyGroup);
                            } catch (Exception e) {
                                getLogger().finest("Error in import creating attribute group:" + busKeyGroupName + ":" + e.getMessage());
                            }
                        }
                    }
                }
                // Next column
                curPos++;
            }

            // The optional columns below are recognised only by their header at the current
            // position, and only in this order: seqGenInd, restrictedName, validationLevelInd,
            // multiLangSupportInd, customWidgetInd, customWidgetDetails, allLanguages,
            // attrSecurityOwnerInd. A header placed earlier than its turn is not recognised and is
            // read as the Sequence or a property column.
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("seqGenInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String seqGenInd = inputDataArray.get(curPos - 1);
                        if (seqGenInd != null) {
                            seqGenInd = seqGenInd.trim();
                        }

                        if (seqGenInd != null && seqGenInd.length() > 0) {
                            try {
                                importAttr.setSeqGenInd(new Long(seqGenInd));
                                // A seqGenInd of 1 replaces the attribute's Battr with the GTIN
                                // attribute. Reassigning the parameter does not reach the caller,
                                // so a null gtinAttrObj is fetched again for every such row.
                                if (importAttr.getSeqGenInd() == 1) {
                                    if (gtinAttrObj == null) {
                                        gtinAttrObj = pf_.getAttr(EPIMConstants.ATTR_GTIN, bs);
                                    }
                                    importAttr.setBattr(gtinAttrObj);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("restrictedName")) {
                    if (inputDataArray.size() >= curPos) {
                        // Restricted name.
                        String restrictedName = inputDataArray.get(curPos - 1);
                        if (restrictedName != null) {
                            restrictedName = restrictedName.trim();
                            restrictedName = StringUtils.stripStringLinefeed(restrictedName);
                        }
                        importAttr.setRestrictedName(restrictedName);
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("validationLevelInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String validationLevelInd = inputDataArray.get(curPos - 1);
                        if (validationLevelInd != null) {
                            validationLevelInd = validationLevelInd.trim();
                        }
                        if (validationLevelInd != null && validationLevelInd.length() > 0) {
                            try {
                                importAttr.setValidationLevelInd(new Long(validationLevelInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("multiLangSupportInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String multiLangSupportInd = inputDataArray.get(curPos - 1);
                        if (multiLangSupportInd != null) {
                            multiLangSupportInd = multiLangSupportInd.trim();
                        }
                        if (multiLangSupportInd != null && multiLangSupportInd.length() > 0) {
                            try {
                                importAttr.setMultiLangSupportInd(new Long(multiLangSupportInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }

            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("customWidgetInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String customWidgetInd = inputDataArray.get(curPos - 1);
                        if (customWidgetInd != null) {
                            customWidgetInd = customWidgetInd.trim();
                        }
                        if (customWidgetInd != null && customWidgetInd.length() > 0) {
                            try {
                                importAttr.setCustomWidgetInd(new Long(customWidgetInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("customWidgetDetails")) {
                    if (inputDataArray.size() >= curPos) {
                        String customWidgetDetails = inputDataArray.get(curPos - 1);
                        if (customWidgetDetails != null) {
                            // Unlike the other columns, customWidgetDetails and allLanguages are
                            // used untrimmed.
                            if (customWidgetDetails.length() > 0) {
                                try {
                                    importAttr.setCustomWidgetDetails(replaceAttrNameWithFName(customWidgetDetails, true, formatAttrMap, bs));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("allLanguages")) {
                    if (inputDataArray.size() >= curPos) {
                        String allLanguages = inputDataArray.get(curPos - 1);
                        if (allLanguages != null) {
                            if (allLanguages.length() > 0) {
                                try {
                                    importAttr.setAllLanguages(allLanguages);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("attrSecurityOwnerInd")) {
                    // Once this header is present, the indicator defaults to 0, and an unparsable
                    // value also gives 0.
                    importAttr.setAttrSecurityOwnerInd(new Long(0));
                    if (inputDataArray.size() >= curPos) {
                        String attrSecurityOwnerIndStr = inputDataArray.get(curPos - 1);
                        if (attrSecurityOwnerIndStr != null) {
                            if (attrSecurityOwnerIndStr.length() > 0) {
                                try {
                                    importAttr.setAttrSecurityOwnerInd(new Long(attrSecurityOwnerIndStr));
                                } catch (Exception e) {
                                    importAttr.setAttrSecurityOwnerInd(new Long(0));
                                }
                            }
                        }
                    }
                    curPos++;
                }
            }
            // After the optional columns, the next column is always taken as Sequence, with no
            // header check. A parsable value replaces the row counter set at the start.
            if (inputDataArray.size() >= curPos) {
                String sequenceNum = inputDataArray.get(curPos - 1);
                if (sequenceNum != null) {
                    sequenceNum = sequenceNum.trim();
                }
                if (sequenceNum != null && sequenceNum.length() > 0) {
                    try {
                        importAttr.setSequenceNum(new Long(sequenceNum));
                    } catch (Exception e) {
                    }
                }
                // Next column
                curPos++;
            }
            // Extended property values start in the column after Sequence and are matched to
            // importFilePropetyList by list order. This block runs only when the row reaches the
            // first property column.
            if (inputDataArray.size() >= curPos) {
                // Check for extended properties
                if (importFilePropetyList != null && importFilePropetyList.size() > 0) {
                    HashMap<Long, BpropertyValue> propValueObjMap = formatAttrPropertyValuesMap
                            .get(importAttr.getFormatAttrId());
                    if (propValueObjMap == null) {
                        propValueObjMap = new HashMap<Long, BpropertyValue>();
                        formatAttrPropertyValuesMap.put(importAttr.getFormatAttrId(), propValueObjMap);
                    }
                    // currentToken is incremented before each read, so the first property reads
                    // index curPos - 1. For example, with curPos 24 the properties read indexes
                    // 23, 24, 25 and so on.
                    int currentToken = curPos - 2;
                    for (Iterator<Bproperty> iterator = importFilePropetyList.iterator(); iterator.hasNext();) {
                        Bproperty bProperty = iterator.next();
                        currentToken++;
                        if (inputDataArray.size() >= (currentToken + 1)) {
                            String propValue = inputDataArray.get(currentToken);
                            BpropertyValue bPropertyValueObj = propValueObjMap.get(bProperty.getPropertyId());
                            if (bPropertyValueObj == null) {
                                // Create New
                                bPropertyValueObj = new BpropertyValue();
                                // New property values get a negative id derived from the row and
                                // column. For example, cnt 3, systemTime 1000 and currentToken 23
                                // give -1026.
                                bPropertyValueObj.setPropertyValueId(new Long(-(cnt + systemTime + currentToken)));
                                bPropertyValueObj.setBproperty(bProperty);
                                bPropertyValueObj.setObjectType("BformatAttr");
                                bPropertyValueObj.setObjectId(importAttr.getFormatAttrId());
                                propValueObjMap.put(bProperty.getPropertyId(), bPropertyValueObj);
                            }

                            // Only VARCHAR values keep their surrounding spaces
                            if (propValue != null) {
                                // VARCHAR values keep their surrounding spaces.
                                if (!bProperty.getDataType().equalsIgnoreCase("VARCHAR")) {
                                    propValue = propValue.trim();  
                                }
                            }
                            bPropertyValueObj.setPropertyValue(propValue);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The attribute is registered under its id, negative for a new one, so later lookups
        // through existingAttrNameIDMap can reach it.
        if (importAttr != null) {
            if (importAttr.getFormatAttrId() != null) {
                formatAttrMap.put(importAttr.getFormatAttrId(), importAttr);
            }
        }
        return importAttr;
    }

}
