package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import org.jdom2.Element;

public class EPIMUtility {

    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Get the Primary Key BformatAttr from this MasterRepositoryObject
     * 
     * @param masterRepObj
     * @return
     * @throws Exception
     */
    public static BformatAttr getFirstPrimaryKey(MasterRepositoryObject masterRepObj) throws Exception
    {
        BformatAttr returnVal = null;

        // Returns the format attribute of the first mapping, in list order, whose primary-key
        // sequence number is 1. Returns null when the object, its mapping list or such a mapping
        // is missing.
        if (masterRepObj != null && masterRepObj.getRepositoryFmtAttrMappingList() != null)
        {
            boolean done = false;
            Iterator<BrepositoryFmtAttrMapping> iter = masterRepObj.getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext() && !done)
            {
                BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
                if (rfam.getBformatAttr() != null && rfam.getBformatAttr().getPkeySeqNum() != null
                        && rfam.getBformatAttr().getPkeySeqNum().intValue() == 1)
                {
                    returnVal = rfam.getBformatAttr();
                    done = true;
                }
            }
        }

        return returnVal;
    }

    /**
     * To find out whether a repository is production repository
     * 
     * @param repo
     * @return
     */
    public static boolean isProductionRepository(BmasterRepository repo) {
        boolean returnVal = false;

        // Production is indicator 2. A null repository or indicator gives false.
        if (repo != null && repo.getStagingProductionInd() != null
                && repo.getStagingProductionInd().intValue() == 2) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * To find out whether a repository is staging repository
     * 
     * @param repo
     * @return
     */
    public static boolean isStagingRepository(BmasterRepository repo) {
        boolean returnVal = false;

        // Staging is indicator 1. A null repository or indicator gives false.
        if (repo != null && repo.getStagingProductionInd() != null
                && repo.getStagingProductionInd().intValue() == 1) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * To check whether a format attribute generates the sequence number
     * 
     * @param fa
     * @return
     */
    public static boolean isSeqGenFormatAttr(BformatAttr fa) {
        boolean returnVal = false;

        // Only an indicator of exactly 1 counts. A null attribute or indicator gives false.
        if (fa != null && fa.getSeqGenInd() != null && fa.getSeqGenInd().intValue() == 1) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * To find out whether a repository is pre-staging repository
     * 
     * @param repo
     * @return
     */
    public static boolean isPreStagingRepository(BmasterRepository repo) {
        boolean returnVal = false;

        // Pre-staging is indicator 3. A null repository or indicator gives false.
        if (repo != null && repo.getStagingProductionInd() != null
                && repo.getStagingProductionInd().intValue() == 3) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * Resolves a default value wrapped in braces. Text without both braces comes back unchanged.
     * "{today}" gives the formatted current date, and "{timestamp}" or "{now}" give the formatted
     * date and time. Any other "{object.method}" is resolved by reflection against the session,
     * its user or the user's first group. If that lookup fails, the text inside the braces is
     * returned, so "{abc}" yields "abc".
     */
    public static String parseDefaultValue(String dv, Bsession bsession) {

        String returnStr = dv;
        if (dv != null && dv.length() > 0 && dv.startsWith("{") && dv.endsWith("}")) {
            returnStr = dv.substring(1, dv.length() - 1);
            if (returnStr.toLowerCase().equalsIgnoreCase("today")) {
                try {
                    returnStr = DateUtility.getFormatdate().format(DateUtility.getNow());
                } catch (Exception e) {
                    returnStr = "";
                }

                return returnStr;
            } else if (returnStr.toLowerCase().equalsIgnoreCase("timestamp")
                    || returnStr.toLowerCase().equalsIgnoreCase("now")) {
                try {
                    returnStr = DateUtility.getFormatdatetime().format(DateUtility.getNow());
                } catch (Exception e) {
                    returnStr = "";
                }

                return returnStr;
            }
            // The value starts as the unwrapped text. Any exception in the reflective lookup is
            // swallowed by the outer catch, which leaves this fallback (or whatever was last
            // assigned) as the result.
            Object value = returnStr;
            Bgroup exampleGroup = new Bgroup();
            try {
                String objectName;
                // The user, group and session prefixes are honoured only when the session (and,
                // for user and group, its user) is present. Otherwise the text before the first
                // dot is used as a class name in the model package. With no dot at all, substring
                // throws and the fallback text is returned.
                if ((returnStr.toLowerCase().startsWith("user.")
                        || returnStr.toLowerCase().startsWith("buser."))
                        && bsession != null && bsession.getBuser() != null) {
                    objectName = "Buser";
                } else if ((returnStr.toLowerCase().startsWith("group.")
                        || returnStr.toLowerCase().startsWith("bgroup."))
                        && bsession != null && bsession.getBuser() != null) {
                    objectName = "Bgroup";
                } else if ((returnStr.toLowerCase().startsWith("bsession.")
                        || returnStr.toLowerCase().startsWith("session."))
                        && bsession != null) {
                    objectName = "Bsession";
                } else {
                    objectName = returnStr.substring(0, returnStr.indexOf("."));
                }
                objectName = "com.mitevan.epim.shared.model." + objectName;
                Class<?> objectClass = Class.forName(objectName);
                String attrName = returnStr.substring(returnStr.indexOf(".") + 1, returnStr.length());
                String subName = "";
                // A sub-key is split off only when the target is the session class. For example,
                // with indicator ":" the attribute "groups:lang" becomes the method name "groups"
                // with the sub-key "lang".
                if (objectClass.isInstance(bsession)) {
                    String subNameIndicator = envMgr.getConfig(
                            "dynamicItemSecurityFilterVariables.externalSessionInfo.key.indicator", ":");
                    if (attrName.indexOf(subNameIndicator) != -1) {
                        // example: groups:lang
                        subName = attrName.substring(attrName.indexOf(subNameIndicator) + 1, attrName.length());
                        attrName = attrName.substring(0, attrName.indexOf(subNameIndicator));
                    }

                }
                // The attribute part is used verbatim as the name of a public no-argument method,
                // not as a property name.
                Class[] types = new Class[0];
                Method method = objectClass.getMethod(attrName, types);
                // The user is tested first, then the group, then the session. A null session
                // throws here and falls back to the unwrapped text.
                if (objectClass.isInstance(bsession.getBuser())) {
                    value = method.invoke(bsession.getBuser());
                } else if (objectClass.isInstance(exampleGroup)) {
                    List<Bgroup> groupList = AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(),
                            bsession);
                    // With no groups the result is an empty string, not the fallback text.
                    if (groupList == null || groupList.size() == 0) {
                        return "";
                    } else {
                        // Only the first group returned is consulted.
                        Bgroup group = groupList.get(0);
                        value = method.invoke(group);
                    }
                } else if (objectClass.isInstance(bsession)) {
                    value = method.invoke(bsession);
                    if (value != null && !value.equals("") && subName != null && !subName.equals("")) {
                        String key = "";
                        String val = "";
                        String groupDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.group.delimiter", "||");
                        String keyValDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.keyVal.delimiter", ",");
                        // StringTokenizer treats each character of the delimiter as a separator,
                        // so "||" splits on every '|'. For example, "a,1||b,2" with sub-key "b"
                        // gives "2". If no key matches, the whole session value is kept.
                        StringTokenizer st1 = new StringTokenizer(value.toString(), groupDelimiter);
                        while (st1.hasMoreTokens()) {
                            try {
                                String keyValStr = st1.nextToken();
                                if (keyValStr != null && !keyValStr.equals("") && keyValStr.indexOf(keyValDelimiter) != -1) {
                                    key = keyValStr.substring(0, keyValStr.indexOf(keyValDelimiter));
                                    key = key.trim();
                                    val = keyValStr.substring(keyValStr.indexOf(keyValDelimiter) + 1, keyValStr.length());
                                    val = val.trim();
                                    if (key.equalsIgnoreCase(subName)) {
                                        value = val;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // A method that returns null resolves to an empty string.
            returnStr = "";
            if (value != null) {
                returnStr = value.toString();
            }
        }
        return returnStr;
    }

    /**
     * Given a string with ids separated by some delimiter, convert that string to an array of Long ids
     * 
     * @param stringList
     *            ids separated by some delimiter
     * @param separator
     *            delimiter to separate the ids in the string. if not supplied then defaults to comma.
     * @return An array of Long objects from the converted string
     */
    public static ArrayList<Long> convertStringIdListToArrayList(String stringList, String separator)
            throws Exception
    {
        logger.fine("Enter");
        ArrayList<Long> returnList = new ArrayList<Long>();
        // A null input returns null, not an empty list.
        if (stringList == null) {
            logger.fine("stringList == null; return.");
            return null;
        }
        // A null or blank separator falls back to a comma. Every character of the separator acts
        // as a delimiter.
        if (separator == null || separator.trim().length() == 0) {
            separator = new String(",");
        }
        // Empty tokens are skipped. Tokens are not trimmed, and tokens that are not valid longs
        // are dropped silently: "1,x,3" gives [1, 3] and "1, 2" gives [1].
        StringTokenizer st = new StringTokenizer(stringList, separator);
        String idString = "";
        while (st.hasMoreTokens()) {
            idString = st.nextToken();
            logger.fine(new StringBuilder(" adding Id = ").append(idString).toString());

            // add to list (if we can create a Long from the string)
            Long id = null;
            try {
                id = new Long(idString);
            } catch (Exception e) {
            }

            if (id != null) {
                returnList.add(id);
            }
        }

        logger.fine("Exit");
        return returnList;
    }

    /**
     * To convert a list of BtextSearchConfig based search configurations to an xml string
     * 
     * @param textSearchList
     * @return
     */
    public static String convertTextSearchConfigListToXmlStr(List<BtextSearchConfig> textSearchList)
    {
        // Builds "<search><search_1 type=.. repositoryId=..>...</search_1>...</search>", with
        // elements numbered from 1 in list order. The list must not be null, and each config needs
        // a repository with an id, or a NullPointerException is thrown.
        String str = "<" + "search" + ">";
        Iterator<BtextSearchConfig> iter = textSearchList.iterator();
        int i = 0;
        while (iter.hasNext()) {
            i++;
            BtextSearchConfig tscObj = iter.next();
            String andOrStr = "and";
            // An indicator of 1 means "or"; null or any other value means "and".
            if (tscObj.getAndOrInd() != null && tscObj.getAndOrInd().longValue() == 1) {
                andOrStr = "or";
            }
            str = str + "<" + "search" + "_" + i + " " + "type" + "=\"" + andOrStr + "\" "
                    + "repositoryId" + "=\"" + tscObj.getBmasterRepository().getMasterRepositoryId().toString()
                    + "\">";
            if (tscObj.getBtextSearchConfigAttrs() != null && tscObj.getBtextSearchConfigAttrs().size() > 0) {
                BtextSearchConfigAttr tscAttr = null;
                String linkId = "";
                String fmtAttrId = "";
                String itemStateColumnId = "";
                String searchTypeCode = "";
                String searchValueType = "";
                String searchValue1 = "";
                String searchValue2 = "";
                Iterator<BtextSearchConfigAttr> iterator = tscObj.getBtextSearchConfigAttrs().iterator();
                while (iterator.hasNext()) {
                    tscAttr = iterator.next();
                    // Null attributes are skipped. Missing fields are written as empty elements,
                    // which the reader turns back into nulls.
                    if (tscAttr == null) {
                        continue;
                    }
                    str = str + "<" + "searchAttr" + ">";

                    linkId = "";
                    if (tscAttr.getBlinkRelationship() != null
                            && tscAttr.getBlinkRelationship().getLinkRelationshipId() != null) {
                        linkId = tscAttr.getBlinkRelationship().getLinkRelationshipId().toString();
                    }
                    str = str + "<linkRelationshipId>";
                    str = str + linkId;
                    str = str + "</linkRelationshipId>";

                    fmtAttrId = "";
                    if (tscAttr.getBformatAttr() != null && tscAttr.getBformatAttr().getFormatAttrId() != null) {
                        fmtAttrId = tscAttr.getBformatAttr().getFormatAttrId().toString();
                    }
                    str = str + "<" + "formatAttrId" + ">";
                    str = str + fmtAttrId;
                    str = str + "</" + "formatAttrId" + ">";

                    itemStateColumnId = "";
                    if (tscAttr.getItemStateColumn() != null) {
                        itemStateColumnId = tscAttr.getItemStateColumn().toString();
                    }
                    str = str + "<" + "itemStateColumnId" + ">";
                    str = str + itemStateColumnId;
                    str = str + "</" + "itemStateColumnId" + ">";

                    searchTypeCode = "";
                    if (tscAttr.getSearchTypeCode() != null) {
                        searchTypeCode = tscAttr.getSearchTypeCode().toString();
                    }
                    str = str + "<" + "searchTypeCode" + ">";
                    str = str + searchTypeCode;
                    str = str + "</" + "searchTypeCode" + ">";

                    searchValueType = "";
                    if (tscAttr.getSearchValueType() != null) {
                        searchValueType = tscAttr.getSearchValueType().toString();
                    }
                    str = str + "<" + "searchValueType" + ">";
                    str = str + searchValueType;
                    str = str + "</" + "searchValueType" + ">";

                    searchValue1 = tscAttr.getDefaultValue();
                    if (searchValue1 == null) {
                        searchValue1 = "";
                    }
                    str = str + "<" + "searchValue1" + ">";
                    // Only the two free-text search values are passed through
                    // XMLUtils.parseString2 before being written.
                    str = str + XMLUtils.parseString2(searchValue1);
                    str = str + "</" + "searchValue1" + ">";

                    searchValue2 = tscAttr.getDefaultValue2();
                    if (searchValue2 == null) {
                        searchValue2 = "";
                    }
                    str = str + "<" + "searchValue2" + ">";
                    str = str + XMLUtils.parseString2(searchValue2);
                    str = str + "</" + "searchValue2" + ">";

                    str = str + "</" + "searchAttr" + ">";
                }
            }
            str = str + "</" + "search" + "_" + i + ">";


        }
        str = str + "</" + "search" + ">";

        return str;
    }

    /**
     * To convert a xml based representation of the text search configurations to a list of
     * BtextSearchConfig based Text Search structures
     * 
     * @param child
     * @param bsession
     * @return
     * @throws Exception
     */
    public static List<BtextSearchConfig> convertXmlStrToTextSearchConfigList(Element child, Bsession bsession)
            throws Exception
    {

        // New facade instances are obtained for each call.
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();

        int fakeId = -1;
        List<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();

        // Each child element of the given element describes one search config. Each searchAttr
        // child of a config describes one condition, and other child names are ignored.
        List<?> searchConfigChildren = child.getChildren();
        Iterator<?> searchConfigIter = searchConfigChildren.iterator();
        while (searchConfigIter.hasNext()) {
            Element searchConfigChild = (Element) searchConfigIter.next();

            Long seaarchConfigId = null;
            try {
                seaarchConfigId = Long.valueOf(searchConfigChild.getAttributeValue("Id").trim());
            } catch (Exception e) {
            }
            BtextSearchConfig tsc = null;
            // Only a positive numeric Id loads a stored config. A missing, non-numeric or
            // non-positive Id starts a new config with "and" logic, tied to the repository named
            // by repositoryId if one is found.
            if (seaarchConfigId != null && seaarchConfigId.intValue() > 0) {
                tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(seaarchConfigId, bsession);
            }
            if (tsc == null) {
                tsc = new BtextSearchConfig();
                tsc.setAndOrInd(new Long(0L));
                Long repoId = null;
                try {
                    repoId = Long.valueOf(searchConfigChild.getAttributeValue("repositoryId").trim());
                } catch (Exception e) {
                }
                MasterRepositoryObject repoObj = repositoryFacade.getMasterRepository(repoId, bsession);
                if (repoObj != null) {
                    tsc.setBmasterRepository(repoObj.getMasterRepository());
                }
            }
            // Only "or" (any case) changes the indicator. A stored config keeps its saved and/or
            // value unless the element says "or".
            String seaarchType = searchConfigChild.getAttributeValue("type");
            if (seaarchType != null && seaarchType.equalsIgnoreCase("or")) {
                tsc.setAndOrInd(new Long(1L));
            }

            List<Element> searchChildren = searchConfigChild.getChildren();
            Iterator<Element> searchIter = searchChildren.iterator();
            while (searchIter.hasNext()) {
                Element searchChild = searchIter.next();
                if (searchChild.getName().equals("searchAttr")) {
                    BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();

                    try {
                        tsca.setTextSearchConfigAttrId(Long.valueOf(searchConfigChild.getAttributeValue("Id")
                                .trim()));
                    } catch (Exception e) {
                        // The decrementing counter gives every unsaved attribute in this call a
                        // distinct negative id: -1, then -2, and so on. The duplicate check below
                        // ignores such ids because it requires a positive id.
                        tsca.setTextSearchConfigAttrId(new Long(fakeId--));
                    }
                    List<Element> searchAttrChildren = searchChild.getChildren();
                    Iterator<Element> searchAttrIter = searchAttrChildren.iterator();
                    while (searchAttrIter.hasNext()) {
                        Element searchAttrChild = searchAttrIter.next();
                        // Every field whose text is missing or fails to parse or look up is stored
                        // as null rather than aborting the whole conversion.
                        if (searchAttrChild.getName().equals("linkRelationshipId")) {
                            try {
                                Long id = Long.valueOf(searchAttrChild.getValue().trim());
                                BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(id,
                                        bsession);
                                tsca.setBlinkRelationship(linkRelationship);
                            } catch (Exception e) {
                                tsca.setBlinkRelationship(null);
                            }
                        } else if (searchAttrChild.getName().equals("formatAttrId")) {
                            try {
                                String idStr = searchAttrChild.getValue().trim();

                                Long id = Long.valueOf(idStr);
                                BformatAttr fa = fmtAttrManager.getFormatAttrObj(id);
                                tsca.setBformatAttr(fa);
                            } catch (Exception e) {
                                tsca.setBformatAttr(null);
                            }
                        } else if (searchAttrChild.getName().equals("itemStateColumnId")) {
                            try {
                                tsca.setItemStateColumn(Long.valueOf(searchAttrChild.getValue().trim()));
                            } catch (Exception e) {
                                tsca.setItemStateColumn(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchTypeCode")) {
                            try {
                                tsca.setSearchTypeCode(Long.valueOf(searchAttrChild.getValue()));
                            } catch (Exception e) {
                                tsca.setSearchTypeCode(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchValueType")) {
                            try {
                                tsca.setSearchValueType(searchAttrChild.getValue());
                            } catch (Exception e) {
                                tsca.setSearchValueType(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchValue1")) {
                            try {
                                tsca.setDefaultValue(XMLUtils.substituteXmlSpecialChars(searchAttrChild.getValue()));
                            } catch (Exception e) {
                                tsca.setDefaultValue(null);
                            }
                        } else if (searchAttrChild.getName().equals("searchValue2")) {
                            try {
                                tsca.setDefaultValue2(XMLUtils.substituteXmlSpecialChars(searchAttrChild.getValue()));
                            } catch (Exception e) {
                                tsca.setDefaultValue2(null);
                            }
                        }
                    }
                    // An attribute with a non-blank search value but neither a format attribute
                    // nor an item state column is marked with item state column -1.
                    if (tsca.getBformatAttr() == null && tsca.getItemStateColumn() == null
                            && tsca.getDefaultValue() != null && tsca.getDefaultValue().trim().length() != 0) {
                        tsca.setItemStateColumn(new Long(-1L));
                    }

                    // search the list to see if tsca already exists
                    boolean found = false;
                    // When an attribute with the same positive id already exists on the config,
                    // only its search type code and both search values are overwritten. Its link,
                    // format attribute, item state column and value type are kept.
                    if (tsc.getBtextSearchConfigAttrs() != null && tsc.getBtextSearchConfigAttrs().size() > 0
                            && tsca.getTextSearchConfigAttrId() != null
                            && tsca.getTextSearchConfigAttrId().intValue() > 0) {
                        Iterator<BtextSearchConfigAttr> iter = tsc.getBtextSearchConfigAttrs().iterator();
                        BtextSearchConfigAttr oldTsca;
                        while (iter.hasNext()) {
                            oldTsca = (BtextSearchConfigAttr) iter.next();
                            if (tsca.getTextSearchConfigAttrId().intValue() == oldTsca.getTextSearchConfigAttrId().intValue()) {
                                found = true;
                                oldTsca.setSearchTypeCode(tsca.getSearchTypeCode());
                                oldTsca.setDefaultValue(tsca.getDefaultValue());
                                oldTsca.setDefaultValue2(tsca.getDefaultValue2());
                                break;
                            }
                        }
                    }
                    if (!found) {
                        if (tsc.getBtextSearchConfigAttrs() == null) {
                            // New attributes go into a HashSet, so their order is not kept.
                            tsc.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                        }
                        tsc.getBtextSearchConfigAttrs().add(tsca);
                    }

                }
            }
            // Configs that end up with no attributes are dropped from the result.
            if (tsc.getBtextSearchConfigAttrs() != null && tsc.getBtextSearchConfigAttrs().size() != 0) {
                tscList.add(tsc);
            }
        }

        return tscList;
    }
}
