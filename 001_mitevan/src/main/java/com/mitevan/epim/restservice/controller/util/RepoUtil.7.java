package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.VariantsChildAttrMappingDTO;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.webapps.webcm.repository.delegate.RepositoryMetaDataObj;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.struts.util.LabelValueBean;

/**
 * Repository-level lookups for the REST controllers. These build the dropdown lists of linked
 * repositories, variant settings, search operators and searchable attributes, and delete user
 * preferences, saved sets and search configs.
 */
public class RepoUtil extends BaseUtil {

    /**
     * Each RepoUtil instance holds its own facades, obtained through getNewInstance.
     */
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();

    /**
     * Labels here are looked up with a null session, unlike the per-type lists further down, which
     * pass the caller's session.
     */
    private ArrayList<LabelValueDTO> getIsEmptySearchOpList() {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        searchOp.setId1(18L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.isEmpty", null, "Is Empty"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(19L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.isNotEmpty", null,
                "Is Not Empty"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

    private ArrayList<LabelValueDTO> getItemCodeSetSearchOpList() {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        searchOp.setId1(3L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.includeChildren", null,
                "Include Children"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

    public ArrayList<LabelValueDTO> getSearchConfigRepositorList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<LabelValueDTO> retList = new ArrayList<LabelValueDTO>();

        // A null or zero id yields an empty list with no root entry.
        if (repositoryId == null || repositoryId.intValue() == 0)
            return retList;

        BmasterRepository rootRepo = rf_.getMasterRepositoryLite(repositoryId, bs);
        String repoLinkDisplayName = rootRepo.getTabName() + " (Root)";
        LabelValueDTO rootValue = new LabelValueDTO(repoLinkDisplayName, rootRepo.getRepositoryId(), null);

        // Child links give one entry each, labelled "<tab name> (<link name>)", unless skipped
        // below.
        List<BlinkRelationship> linkList = rlf_.getChildLinkRelationshipList(repositoryId, bs);
        for (BlinkRelationship link : linkList) {

            // Skip links of type code "2"
            if ("2".equals(link.getLinkTypeCode()))
                continue;
            BmasterRepository linkRepo = link.getBmasterRepository();
            repoLinkDisplayName = linkRepo.getTabName() + " (" + link.getName() + ")";
            // The " ^" suffix is added when the display indicator is null, zero, or lacks bit
            // value 2. For example, 3 has that bit and gets no suffix, while 4 lacks it and gets "
            // ^".
            if (link.getGeneralDisplayInd() != null && link.getGeneralDisplayInd() != 0L) {
                int gdiBitMask = link.getGeneralDisplayInd().intValue();
                if ((gdiBitMask & 2) == 0) {
                    repoLinkDisplayName = repoLinkDisplayName + " ^";
                }
            } else {
                repoLinkDisplayName = repoLinkDisplayName + " ^";
            }
            LabelValueDTO value = new LabelValueDTO(repoLinkDisplayName, linkRepo.getRepositoryId(),
                    link.getLinkRelationshipId());
            retList.add(value);

        }

        // Each parent link contributes one entry per child repository in its set, all labelled
        // with that parent link's name and sharing its link relationship id.
        linkList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);
        for (BlinkRelationship link : linkList) {

            Set<BlinkChildRepository> lcSet = link.getBlinkChildRepositories();
            for (BlinkChildRepository lc : lcSet) {
                BmasterRepository linkRepo = lc.getBmasterRepository();
                repoLinkDisplayName = linkRepo.getTabName() + " (" + link.getName() + ")";
                // Same suffix rule as for child links: null, zero, or no bit value 2 appends " ^".
                if (link.getGeneralDisplayInd() != null && link.getGeneralDisplayInd() != 0L) {
                    int gdiBitMask = link.getGeneralDisplayInd().intValue();
                    if ((gdiBitMask & 2) == 0) {
                        repoLinkDisplayName = repoLinkDisplayName + " ^";
                    }
                } else {
                    repoLinkDisplayName = repoLinkDisplayName + " ^";
                }
                LabelValueDTO value = new LabelValueDTO(repoLinkDisplayName, linkRepo.getRepositoryId(),
                        link.getLinkRelationshipId());
                retList.add(value);

            }
        }

        // Sorting ignores case, so "abc (x)" and "ABC (x)" compare equal. A null label on either
        // side counts as equal to anything.
        Collections.sort(retList, new Comparator<LabelValueDTO>() {

            @Override
            public int compare(LabelValueDTO o1, LabelValueDTO o2) {
                if (o1.getLabel() == null)
                    return 0;

                if (o2.getLabel() == null)
                    return 0;

                int result = o1.getLabel().toLowerCase().compareTo(o2.getLabel().toLowerCase());

                return result;
            }
        });

        // The root entry is inserted after sorting so it always stays first, whatever its label
        // would sort as; it carries a null link relationship id, while every other entry carries
        // its link's id.
        retList.add(0, rootValue);

        return retList;
    }

    public ArrayList<VariantsChildAttrMappingDTO> getRepoVariantsChildAttrMappingList(Long repositoryId, Bsession bs)
            throws Exception {
        ArrayList<VariantsChildAttrMappingDTO> objList = new ArrayList<VariantsChildAttrMappingDTO>();

        // An unknown repository id raises ObjNotFoundException rather than returning an empty
        // list.
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, false, bs);
        // The mapping list is loaded explicitly before it is read.
        repositoryMetaDataObj.loadVariantsChildAttrMappingList(bs);
        ArrayList<BvariantsChildAttrMapping> bObjList = repositoryMetaDataObj.getVariantsChildAttrMappingList();
        for (BvariantsChildAttrMapping bObj : bObjList) {
            VariantsChildAttrMappingDTO obj = ObjCopyUtil.copyObj(bObj);
            objList.add(obj);
        }

        return objList;
    }

    public ArrayList<LabelValueBean> getRepoVariantsTypeCodeList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<LabelValueBean> objList = new ArrayList<LabelValueBean>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, false, bs);
        objList = repositoryMetaDataObj.getVariantsTypeCodeList(bs);

        return objList;
    }

    public ArrayList<LinkRelationshipDTO> getRepoVariantsRelationshipList(Long repositoryId, Bsession bs)
            throws Exception {
        ArrayList<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, true, bs);
        ArrayList<BlinkRelationship> bObjList = repositoryMetaDataObj.getVariantsRelationshipList();
        // A null or empty relationship list gives an empty result, never null.
        if (bObjList == null || bObjList.size() == 0)
            return objList;

        for (BlinkRelationship bObj : bObjList) {
            LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, null, true);
            objList.add(obj);
        }

        return objList;
    }

    public ArrayList<LabelValueBean> getVariantsChildAttrList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<LabelValueBean> objList = new ArrayList<LabelValueBean>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, true, bs);
        ArrayList<BformatAttr> bObjList = repositoryMetaDataObj.getVariantsChildAttrList();
        // A null or empty attribute list gives an empty result, never null.
        if (bObjList == null || bObjList.size() == 0)
            return objList;

        for (BformatAttr bObj : bObjList) {
            // Each bean's value is the format attribute id as a string, and its label is the
            // attribute name.
            objList.add(new LabelValueBean(bObj.getName(), bObj.getFormatAttrId().toString()));
        }

        return objList;
    }

    public ArrayList<LabelValueBean> getVariantsParentAttrList(Long repositoryId, String typeCode,
            String codeSetDetail, Bsession bs) throws Exception {
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, true, bs);
        ArrayList<LabelValueBean> objList = repositoryMetaDataObj.getVariantsParentAttrList(typeCode, codeSetDetail, bs);

        return objList;
    }

    public void deleteUserPreferenceById(Long userPreferenceId, Bsession bs) throws Exception {
        // The lookup comes first, so a missing id raises ObjNotFoundException instead of reaching
        // the delete.
        BuserPreference bObj = upf_.getUserPreference(userPreferenceId, bs);
        if (bObj == null)
            throw new ObjNotFoundException("User preference", userPreferenceId);

        upf_.deleteUserPreference(bObj, bs);
    }

    public void deleteSavedSet(Long savedSetId, Bsession bs) throws Exception {
        BsavedSet bObj = saf_.getSavedSet(savedSetId, false, bs);
        if (bObj == null)
            throw new ObjNotFoundException("SavedSet", savedSetId);

        saf_.deleteSavedSet(bObj, bs);
    }

    public void deleteSearchConfig(Long searchConfigId, Bsession bs) throws Exception {
        // The config is fetched only to check that it exists; deletion then goes by id, not by the
        // fetched object.
        BtextSearchConfig bObj = tsf_.getTextSearchConfigById(searchConfigId, false, bs);
        if (bObj == null)
            throw new ObjNotFoundException("Search Config", searchConfigId);

        tsf_.deleteTextSearchConfig(searchConfigId, bs);
    }

    /**
     * searchType must be non-null. Values 0 to 3 pick an operator list, and any other value throws
     * InvalidParamException.
     */
    public ArrayList<LabelValueDTO> getSearchOpList(Long searchType, Long repoId, Long attrId, Long langId, Bsession bs)
            throws Exception {
        if (searchType.intValue() == 3)
            return getItemSearchOpListForLinkedItem(bs);
        if (searchType.intValue() == 2)
            return getItemSearchOpListForOwner(bs);
        if (searchType.intValue() == 1)
            return getItemSearchOpListForItemState(attrId, bs);
        if (searchType.intValue() == 0)
            return getItemSearchOpListForAttribute(repoId, attrId, langId, bs);

        throw new InvalidParamException("Invalid search type " + searchType);
    }

    public List<AttributeDTO> getSearchAttrList(Long repoId, Bsession bs) throws Exception {
        List<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
        boolean withOwnerOnly = false;
        String catlogDynIdCodeSetId = null;
        String curCatlogDynIdCodeSetId = null;
        String nodeVal = null;
        BtextSearchConfigAttr tscAttrObj = null;
        List<BrepositoryFmtAttrMapping> repoFmtMappingAttrList = null;

        MasterDetailObject repoObj = rf_.getMasterDetail(repoId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repoId);
        repoFmtMappingAttrList = repoObj.getRepositoryFmtAttrMappingList();

        if (!withOwnerOnly) {
            // The "Any" pseudo-attribute with id -1 goes in first, so it heads the returned list
            // ahead of all real attributes.
            BformatAttr formatAttr = new BformatAttr();
            formatAttr.setFormatAttrId(-1L);
            formatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.anyFormatAttr.name", bs, "Any"));
            fmtAttrList.add(formatAttr);
        }

        boolean filterDynAttrFlag = false;
        BformatAttr ctrlCatlogAttr = null;
        if (repoFmtMappingAttrList != null && repoFmtMappingAttrList.size() > 0) {
            {

                BrepositoryFmtAttrMapping mapping = null;
                BformatAttr fmtAttr = null;
                // Only the first mapping whose attribute has a dynamic association and special
                // function 25 is kept, because of the break.
                for (Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtMappingAttrList.iterator(); iterator
                        .hasNext();) {
                    mapping = iterator.next();
                    fmtAttr = mapping.getBformatAttr();
                    if (fmtAttr.getBdynAssoc() != null
                            && fmtAttr.getSpecialFunctionInd() != null
                            && fmtAttr.getSpecialFunctionInd().longValue() == 25L) {
                        ctrlCatlogAttr = fmtAttr;
                        break;
                    }
                }

                if (catlogDynIdCodeSetId == null)
                    catlogDynIdCodeSetId = "0:0";

                // The node value is cleared whenever the code-set id differs from the current one,
                // so a value from another code set is never used for the lookup.
                if (!catlogDynIdCodeSetId.equals(curCatlogDynIdCodeSetId)) {
                    nodeVal = "";
                }

                HashMap<String, String> dynAssocAttrIdToNameMap = null;
                // The dynamic attribute filter only turns on for a code-set id other than "" or
                // "0:0" and a non-empty node value. Otherwise the static-indicator branch below
                // decides.
                if (catlogDynIdCodeSetId != null && !catlogDynIdCodeSetId.equals("")
                        && !catlogDynIdCodeSetId.equals("0:0") && nodeVal != null && !nodeVal.equals("")) {
                    dynAssocAttrIdToNameMap = getDynAssocAttrIdToNameMap(ctrlCatlogAttr, nodeVal, bs);
                    filterDynAttrFlag = true;
                    // A null map becomes empty, so with the filter on only the attribute matching
                    // the search config attribute can still pass. Map keys are format attribute
                    // ids as strings.
                    if (dynAssocAttrIdToNameMap == null)
                        dynAssocAttrIdToNameMap = new HashMap<String, String>();
                }
                for (Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtMappingAttrList.iterator(); iterator
                        .hasNext();) {
                    mapping = iterator.next();
                    fmtAttr = mapping.getBformatAttr();

                    if (filterDynAttrFlag) {
                        //If the filter is dynamic attrs, allow it if the mapping exists or if the FAID is the same as this mapping. 
                        if ((dynAssocAttrIdToNameMap != null && dynAssocAttrIdToNameMap.get(fmtAttr.getFormatAttrId()
                                .toString()) != null)
                                || (tscAttrObj != null && tscAttrObj.getBformatAttr() != null && tscAttrObj
                                        .getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId()
                                        .longValue())) {
                            {
                                // With owner-only listing, a code-set attribute needs a non-zero
                                // owner-use indicator, and an attribute without a code set is
                                // never listed.
                                if (fmtAttr.getBcodeSet() != null) {
                                    if (!withOwnerOnly
                                            || (fmtAttr.getBcodeSet().getOwnerUseInd() != null && fmtAttr.getBcodeSet()
                                                    .getOwnerUseInd().intValue() != 0))
                                        fmtAttrList.add(fmtAttr);
                                } else {
                                    if (!withOwnerOnly)
                                        fmtAttrList.add(fmtAttr);
                                }
                            }
                        }
                    } else {
                        // Without the dynamic filter, an attribute is listed only when its static
                        // indicator is 1 or it matches the search config attribute.
                        if ((fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 1L)
                                || (tscAttrObj != null && tscAttrObj.getBformatAttr() != null && tscAttrObj
                                        .getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId()
                                        .longValue())) {
                            if (fmtAttr.getBcodeSet() != null) {
                                if (!withOwnerOnly
                                        || (fmtAttr.getBcodeSet().getOwnerUseInd() != null && fmtAttr.getBcodeSet()
                                                .getOwnerUseInd().intValue() != 0))
                                    fmtAttrList.add(fmtAttr);
                            } else {
                                if (!withOwnerOnly)
                                    fmtAttrList.add(fmtAttr);
                            }
                        }
                    }
                }
            }
        }

        List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

        // Now convert to DTO
        for (BformatAttr bObj : fmtAttrList) {
            AttributeDTO obj = ObjCopyUtil.copyObj(bObj);
            objList.add(obj);
        }

        return objList;
    }

    /**
     * Entries appear in the order added here. Labels come from locale messages, with the English
     * text as fallback.
     */
    private ArrayList<LabelValueDTO> getItemSearchOpListForLinkedItem(Bsession bs) {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        searchOp.setId1(-700L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.linked", bs, "Linked"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(-701L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.not.linked", bs, "Not Linked"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

    private ArrayList<LabelValueDTO> getItemSearchOpListForOwner(Bsession bs) {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        searchOp.setId1(-800L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.ownerLogin", bs, "Owner Login"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(-801L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.ownerGroup", bs, "Owner Group"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(-802L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.owner", bs, "Owner"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

}
