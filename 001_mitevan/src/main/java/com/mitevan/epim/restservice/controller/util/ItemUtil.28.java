package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.restservice.model.SearchConfigAttrDTO;
import com.mitevan.epim.restservice.model.SearchConfigByNameDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.UpdateAllParamDTO;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Turns search parameters from requests into BtextSearchConfig objects, checking languages and
 * operators, and builds summary fields for an item.
 */
public class ItemUtil extends BaseUtil {

    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();



    /**
     * Builds configs from a DTO list; a null or empty list gives an empty list. Throws on an
     * inactive language, an unknown stored id or an invalid operator.
     */
    private ArrayList<BtextSearchConfig> getTextSearchConfigListFromParam(List<SearchConfigDTO> searchConfigList, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception {

        ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList();

        long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();

        if (searchConfigList != null && searchConfigList.size() != 0) {

                Set<Long>langIdSet = null;
                HashMap<Long, Blanguage> langHash = DataCacheManager.getUserLangHash(bs);
                if (langHash != null) {
                    langIdSet = langHash.keySet();
                }

                // Configs built from the DTO get temporary negative ids, counting down per call.
                // Example: three new configs get -1, -2 and -3, which keeps them distinct from
                // each other in the filter and hierarchy checks.
                int id = -1;
                for (SearchConfigDTO searchConfig : searchConfigList) {
                    // The caller's DTO is changed in place: the repository id is set here, and new
                    // configs also get their temporary id.
                    searchConfig.setRepositoryId(repoId);

                    if (searchConfig.getSearchConfigAttrs() != null) {
                        for (SearchConfigAttrDTO obj : searchConfig.getSearchConfigAttrs()) {
                            // When the user has no language map, every language id is accepted.
                            if (obj.getLanguageId() != null && langIdSet != null) {
                                if (!langIdSet.contains(obj.getLanguageId())) {
                                    throw new InvalidParamException("Language " + obj.getLanguageId() + " is not an active language for this user.");
                                }
                            }
                        }
                    }

                    BtextSearchConfig textSearchConfig = null;
                    // A null or zero id means a new config built from the DTO. The test uses
                    // intValue(), so only the low 32 bits of the id are compared with 0.
                    if (searchConfig.getTextSearchConfigId() != null && searchConfig.getTextSearchConfigId().intValue() != 0) {
                        // A stored config is used as loaded; attributes sent in the DTO are not
                        // copied onto it and only pass the language check above.
                        textSearchConfig = tsf_.getTextSearchConfigById(searchConfig.getTextSearchConfigId(), bs);
                        if (textSearchConfig == null) {
                            throw new ObjNotFoundException("Text search config", searchConfig.getTextSearchConfigId());
                        }
                    } else {
                        textSearchConfig = new BtextSearchConfig();
                        searchConfig.setTextSearchConfigId(Long.valueOf(id--));
                        DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, true, bs);
                    }

                    if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
                        // Attributes are copied into a new HashSet and set back, so their order is
                        // not kept and attributes equal under equals() collapse to one.
                        Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet();


                        for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {

                            boolean isStateCol = false;

                            // A null state column or -1 means an attribute operator check, with -1
                            // marking the 'any' attribute; any other value is checked as an item
                            // state column.
                            if (searchConfigAttr.getItemStateColumn() != null) {
                                if (searchConfigAttr.getItemStateColumn().intValue() == -1) {
                                    isStateCol = false;
                                } else {
                                    isStateCol = true;
                                }
                            }

                            if (!isStateCol) {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidOperator(searchConfigAttr, masterRepositoryObj, errMsg, bs);
                                if (!ret) {
                                    // When the check fails and there is neither a format attribute
                                    // nor the -1 marker, no exception is raised and the attribute
                                    // is kept.
                                    if (searchConfigAttr.getBformatAttr() != null) {
                                        String errStr = "Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " (" + EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue()) + ")" +
                                            " is invalid for attribue with id " + searchConfigAttr.getBformatAttr().getFormatAttrId() +
                                            " (" + searchConfigAttr.getBformatAttr().getName() + ")";

                                        if (searchConfigAttr.getBlanguage() != null) {
                                            // The language name is added only for a non-default
                                            // language, where the indicator is null or 0.
                                            if (searchConfigAttr.getBlanguage().getDefaultInd() == null ||
                                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 0) {
                                                errStr += " in language " +
                                                    searchConfigAttr.getBlanguage().getName();
                                            }
                                        }
                                        if (errMsg.length() != 0) {
                                            errStr += ". " + errMsg.toString();
                                        }

                                        throw new InvalidParamException(errStr);
                                    } else if (searchConfigAttr.getItemStateColumn() != null &&
                                      searchConfigAttr.getItemStateColumn().intValue() == -1) {

                                        // This is a plain Exception, not InvalidParamException, so
                                        // handlers catching only InvalidParamException will not
                                        // see it.
                                        throw new Exception("Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " is invalid for 'any' attribue");

                                    }
                                }
                            } else {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidStateOperator(searchConfigAttr, errMsg, bs);
                                if (!ret) {
                                    // Text from the state validator is used as is; otherwise the
                                    // message names the state column by its display name.
                                    if (errMsg.length() != 0) {
                                        throw new InvalidParamException(errMsg.toString());
                                    } else {
                                        String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
                                        // use the code
                                        throw new InvalidParamException("Text search operator " + searchConfigAttr.getSearchTypeCode() +
                                                " is invalid for state column " + searchConfigAttr.getItemStateColumn() +
                                            " (" + displayName + ")");
                                    }
                                }
                            }

                            searchConfigAttrSet.add(searchConfigAttr);
                        }

                        textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                    }

                    textSearchConfigList.add(textSearchConfig);
                }
        } else {
            return textSearchConfigList;
        }

        return textSearchConfigList;
    }



    /**
     * Accepts an ItemExportParamDTO (a list of stored config ids), a SearchParamDTO or an
     * UpdateAllParamDTO; any other type gives no explicit configs. Configs from filters and nodes
     * are always appended after the explicit ones.
     */
    private List<BtextSearchConfig> getTextSearchConfigListFromSearchParam(Object searchParamDTO, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception {

        ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList();
        HashSet<Long> filterSearchIdSet = new HashSet();
        HashSet<Long> hiearchySearchIdSet = new HashSet();

        long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();


        List<SearchConfigDTO> searchConfigList = null;

        if(searchParamDTO instanceof ItemExportParamDTO){
            ArrayList<Long>searchIdList = ((ItemExportParamDTO)searchParamDTO).getSearchConfigIdList();
            if (searchIdList != null && searchIdList.size() != 0) {
                searchConfigList = new ArrayList();
                for(Long searchId : searchIdList){
                    // Null and zero ids are skipped; a repeated id loads the same config twice.
                    if (searchId != null && searchId.intValue() != 0) {
                        SearchConfigDTO searchConfig = new SearchConfigDTO();
                        searchConfig.setTextSearchConfigId(searchId);
                        searchConfigList.add(searchConfig);
                    }
                }
            }
        }else if(searchParamDTO instanceof SearchParamDTO){
            searchConfigList = ((SearchParamDTO)searchParamDTO).getSearchConfigList();

        }else if(searchParamDTO instanceof UpdateAllParamDTO){
            searchConfigList = ((UpdateAllParamDTO)searchParamDTO).getSearchConfigList();
        }

        // A missing list still lets the filter and node configs below be added.
        if (searchConfigList == null) {
            searchConfigList = new ArrayList();
        }



                Set<Long>langIdSet = null;
                HashMap<Long, Blanguage> langHash = DataCacheManager.getUserLangHash(bs);
                if (langHash != null) {
                    langIdSet = langHash.keySet();
                }

                int id = -1;
                for (SearchConfigDTO searchConfig : searchConfigList) {
                    searchConfig.setRepositoryId(repoId);

                    if (searchConfig.getSearchConfigAttrs() != null) {
                        for (SearchConfigAttrDTO obj : searchConfig.getSearchConfigAttrs()) {
                            if (obj.getLanguageId() != null && langIdSet != null) {
                                if (!langIdSet.contains(obj.getLanguageId())) {
                                    throw new InvalidParamException("Language " + obj.getLanguageId() + " is not an active language for this user.");
                                }
                            }
                        }
                    }

                    BtextSearchConfig textSearchConfig = null;
                    if (searchConfig.getTextSearchConfigId() != null && searchConfig.getTextSearchConfigId().intValue() != 0) {
                        textSearchConfig = tsf_.getTextSearchConfigById(searchConfig.getTextSearchConfigId(), bs);
                        if (textSearchConfig == null) {
                            throw new ObjNotFoundException("Text search config", searchConfig.getTextSearchConfigId());
                        }
                    } else {
                        textSearchConfig = new BtextSearchConfig();
                        searchConfig.setTextSearchConfigId(Long.valueOf(id--));
                        DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, true, bs);
                    }

                    if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
                        Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet();


                        for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {
                            // -901: filter search node, -902: hierarchy search node
                            if (searchConfigAttr.getSearchTypeCode().intValue() == -901) {
                                // The first config holding a filter search (-901) claims it, and
                                // later -901 attributes pass only if they belong to that same
                                // config id. Example: new configs get ids -1 and -2, so a -901 in
                                // each fails, while an export list naming stored id 7 twice passes
                                // because both copies share id 7.
                                if (filterSearchIdSet.size() != 0) {
                                    if (!filterSearchIdSet.contains(searchConfig.getTextSearchConfigId())) {
                                        throw new InvalidParamException("Only one search config can contains filter search.");
                                    }
                                }
                                filterSearchIdSet.add(searchConfig.getTextSearchConfigId());
                            } else if (searchConfigAttr.getSearchTypeCode().intValue() == -902) {
                                // Same rule for hierarchy search (-902): every -902 attribute must
                                // come from the one config id recorded first.
                                if (hiearchySearchIdSet.size() != 0) {
                                    if (!hiearchySearchIdSet.contains(searchConfig.getTextSearchConfigId())) {
                                        throw new InvalidParamException("Only one search config can contains hierarchy search.");
                                    }
                                }
                                hiearchySearchIdSet.add(searchConfig.getTextSearchConfigId());
                            }


                            boolean isStateCol = false;

                            if (searchConfigAttr.getItemStateColumn() != null) {
                                if (searchConfigAttr.getItemStateColumn().intValue() == -1) {
                                    isStateCol = false;
                                } else {
                                    isStateCol = true;
                                }
                            }

                            if (!isStateCol) {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidOperator(searchConfigAttr, masterRepositoryObj, errMsg, bs);
                                if (!ret) {
                                    if (searchConfigAttr.getBformatAttr() != null) {
                                        String errStr = "Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " (" + EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue()) + ")" +
                                            " is invalid for attribue with id " + searchConfigAttr.getBformatAttr().getFormatAttrId() +
                                            " (" + searchConfigAttr.getBformatAttr().getName() + ")";

                                        if (searchConfigAttr.getBlanguage() != null) {
                                            if (searchConfigAttr.getBlanguage().getDefaultInd() == null ||
                                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 0) {
                                                errStr += " in language " +
                                                    searchConfigAttr.getBlanguage().getName();
                                            }
                                        }
                                        if (errMsg.length() != 0) {
                                            errStr += ". " + errMsg.toString();
                                        }

                                        throw new InvalidParamException(errStr);
                                    } else if (searchConfigAttr.getItemStateColumn() != null &&
                                      searchConfigAttr.getItemStateColumn().intValue() == -1) {

                                        throw new Exception("Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " is invalid for 'any' attribue");

                                    }
                                }
                            } else {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidStateOperator(searchConfigAttr, errMsg, bs);
                                if (!ret) {
                                    if (errMsg.length() != 0) {
                                        throw new InvalidParamException(errMsg.toString());
                                    } else {
                                        String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
                                        // use the code
                                        throw new InvalidParamException("Text search operator " + searchConfigAttr.getSearchTypeCode() +
                                                " is invalid for state column " + searchConfigAttr.getItemStateColumn() +
                                            " (" + displayName + ")");
                                    }
                                }
                            }

                            searchConfigAttrSet.add(searchConfigAttr);
                        }

                        textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                    }

                    textSearchConfigList.add(textSearchConfig);
                }



        // Filter and node configs are added after the explicit configs, so list order is explicit
        // configs first.
        List<BtextSearchConfig> filterSearchList = getSearchConfigFromFilterAndNode(searchParamDTO, masterRepositoryObj, bs);
        textSearchConfigList.addAll(filterSearchList);

        if (filterSearchList != null && filterSearchList.size() != 0) {
            // A config list holding both a filter and a hierarchy search is rejected only when the
            // param also yields filter/node configs; either set alone is accepted.
            if (filterSearchIdSet.size() != 0 && hiearchySearchIdSet.size() != 0) {
                throw new InvalidParamException("Invaild search - More than one filter and/or hierarchy in the search.");
            }
        }

        return textSearchConfigList;
    }

    /**
     * Every config is built fresh from its name-based DTO using the user's language extension map.
     * No repository id or temporary id is set, no language check is done, and attributes stay in
     * the set built by the copy.
     */
    private ArrayList<BtextSearchConfig> getTextSearchConfigListFromNameParam(List<SearchConfigByNameDTO> searchConfigList, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception {

        ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList();

        long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();

        if (searchConfigList != null && searchConfigList.size() != 0) {

                HashMap<String, Blanguage> userLangExtHash = DataCacheManager.getUserLangExtHash(bs);

                for (SearchConfigByNameDTO searchConfig : searchConfigList) {

                    BtextSearchConfig textSearchConfig = new BtextSearchConfig();
                    DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, userLangExtHash, bs);

                    if (textSearchConfig.getBtextSearchConfigAttrs() != null) {

                        for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {

                            boolean isStateCol = false;

                            if (searchConfigAttr.getItemStateColumn() != null) {
                                if (searchConfigAttr.getItemStateColumn().intValue() == -1) {
                                    isStateCol = false;
                                } else {
                                    isStateCol = true;
                                }
                            }

                            if (!isStateCol) {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidOperator(searchConfigAttr, masterRepositoryObj, errMsg, bs);
                                if (!ret) {
                                    if (searchConfigAttr.getBformatAttr() != null) {
                                        String errStr = "Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " (" + EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue()) + ")" +
                                            " is invalid for attribue with id " + searchConfigAttr.getBformatAttr().getFormatAttrId() +
                                            " (" + searchConfigAttr.getBformatAttr().getName() + ")";

                                        if (searchConfigAttr.getBlanguage() != null) {
                                            if (searchConfigAttr.getBlanguage().getDefaultInd() == null ||
                                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 0) {
                                                errStr += " in language " +
                                                    searchConfigAttr.getBlanguage().getName();
                                            }
                                        }
                                        if (errMsg.length() != 0) {
                                            errStr += ". " + errMsg.toString();
                                        }

                                        throw new InvalidParamException(errStr);
                                    } else if (searchConfigAttr.getItemStateColumn() != null &&
                                      searchConfigAttr.getItemStateColumn().intValue() == -1) {

                                        throw new Exception("Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " is invalid for 'any' attribue");

                                    }
                                }
                            } else {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidStateOperator(searchConfigAttr, errMsg, bs);
                                if (!ret) {
                                    if (errMsg.length() != 0) {
                                        throw new InvalidParamException(errMsg.toString());
                                    } else {
                                        String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
                                        // use the code
                                        throw new InvalidParamException("Text search operator " + searchConfigAttr.getSearchTypeCode() +
                                                " is invalid for state column " + searchConfigAttr.getItemStateColumn() +
                                            " (" + displayName + ")");
                                    }
                                }
                            }

                        }

                    }

                    textSearchConfigList.add(textSearchConfig);
                }
        } else {
            return textSearchConfigList;
        }

        return textSearchConfigList;
    }


    /**
     * Returns summary values in summary attribute order. A null item gives an empty map. Without
     * summary attributes the item's primary key attributes are used instead.
     */
    private LinkedHashMap<String, SummaryFormatAttrValue> getExtSummaryFieldsBySummaryAttrs(CustomRepositoryItem theItem,
        MasterDetailObject repo,
        Bsession bs) throws Exception {

        LinkedHashMap<String, SummaryFormatAttrValue>retMap = new LinkedHashMap();

        OrderedHashMap<Long, BsummaryAttr> summeryAttrHash = repo.getSummeryAttrHash();
        // if theitem is not set, just return an empty hash map
        if (theItem == null) {
            return retMap;
        }

        if (summeryAttrHash != null && summeryAttrHash.size() != 0) {

            // Holds one parent item map per link relationship, so each link is fetched once per
            // call when a parent exists.
            HashMap<Long, HashMap<String, CustomFormatAttrValue>> linkIdToItemMapMap = new HashMap();

            for (BsummaryAttr sa : summeryAttrHash.values()) {
                BlinkRelationship lr = sa.getBlinkRelationship();
                // Keys are "F_" plus the format attribute id and "r_" plus the summary attribute
                // id, e.g. "F_12" and "r_5". Linked values use the r_ key, so one format attribute
                // reached through two links gives two entries.
                String fId = "F_" + sa.getBformatAttr().getFormatAttrId();
                String sId = "r_" + sa.getSummaryAttrId();

                if (lr == null) {
                    // The value can be null when the item's summary fields have no entry for this
                    // key.
                    retMap.put(fId, theItem.getSummaryFieldsMap().get(fId));
                } else {
                    if (lr != null) {

                        HashMap<String, CustomFormatAttrValue> im = linkIdToItemMapMap.get(lr.getLinkRelationshipId());

                        // A link with no parent item is not cached and is fetched again for each
                        // summary attribute on it.
                        if (im == null) {
                            // Only the first parent item on the first page of 20 is used.
                            CustomRepositoryItemList cril = rlf_.getLinkedParentItemList(theItem, lr.getLinkRelationshipId(),
                                null, null, false, null, null, 1, 20, bs);

                            if (cril != null && cril.getItems() != null && cril.getItems().size() > 0) {
                                CustomRepositoryItem cri = cril.getItems().get(0);
                                im = cri.getItemMap();
                                if (im == null) {
                                    im = new HashMap();
                                }

                                linkIdToItemMapMap.put(lr.getLinkRelationshipId(), im);
                            }
                        }

                        // An empty string stands for no parent, no attribute value or a null
                        // value.
                        String value = "";

                        if (im != null) {
                            CustomFormatAttrValue cfav = im.get(fId);
                            if (cfav != null) {
                                value = cfav.getValue() == null ? "" : cfav.getValue();
                            }
                        }

                        // The label is the link name in brackets followed by the attribute name,
                        // e.g. "[Supplier]Name"; a missing sequence number becomes 0.
                        SummaryFormatAttrValue sfa = new SummaryFormatAttrValue("[" + lr.getName() + "]" +
                            sa.getBformatAttr().getName(), value, (sa.getSeqNum() != null ? sa.getSeqNum().intValue() : 0));
                        retMap.put(sId, sfa);
                    }
                }
            }
        } else {

            // get the key attrs only
            if (repo.getPkFormatAttrMap() != null) {
                for (BformatAttr fmtAttr : repo.getPkFormatAttrMap().values()) {
                    String dispName = fmtAttr.getName();
                    String val;

                    String fName = "F_" + fmtAttr.getFormatAttrId();
                    // The item map must be present here, unlike the linked branch above, which
                    // guards against a missing map.
                    CustomFormatAttrValue cfav = theItem.getItemMap().get(fName);
                    val = (cfav != null ? cfav.getValue() : "");

                    // Each primary key attribute needs a key sequence number; an absent value is
                    // passed as an empty string.
                    SummaryFormatAttrValue sfav = new SummaryFormatAttrValue(dispName, XMLUtils.parseString(val), fmtAttr.getPkeySeqNum().intValue());
                    retMap.put(fName, sfav);
                }
            }
        }

        return retMap;
    }

}
