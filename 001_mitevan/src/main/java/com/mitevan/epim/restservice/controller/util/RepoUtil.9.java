package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Validates REST DTOs, converts them to shared model objects and stores them through the facades.
 * Ids assigned by the store are written back into the DTOs.
 */
public class RepoUtil extends BaseUtil {
    private SecurityFacade sf_ = SecurityFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private AdminFacade af_ = AdminFacade.getNewInstance();
    private JobsFacade jf_ = JobsFacade.getNewInstance();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    private PropertyFacade propf_ = PropertyFacade.getNewInstance();
    /**
     * This flag is never changed in this class. It is passed to ObjCopyUtil when converting a
     * repository.
     */
    private boolean useNativeType = false;

    /**
     * oldObj must be the stored relationship; its repository is compared with the one in the
     * request. Name, join conditions and child repository are required.
     */
    public LinkRelationshipDTO updateLinkRelationship(BlinkRelationship oldObj, LinkRelationshipDTO newObj, Bsession bs) throws Exception {
        if (newObj == null) {
            return null;
        }
        if (newObj.getName() == null || newObj.getName().equals("")) {
            throw new InvalidParamException("Link relationship name required");
        }
        Long repoId = newObj.getRepositoryId();
        MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);
        if (mro == null) {
            throw new ObjNotFoundException("Repository", repoId);
        }

        if (repoId.intValue() != oldObj.getBmasterRepository().getRepositoryId().intValue()) {
            throw new InvalidParamException("Repository in the link cannot be changed");
        }

        if (newObj.getLinkJoinConditionList() == null || newObj.getLinkJoinConditionList().size() == 0) {
            throw new InvalidParamException("Link join condition required");
        }

        if (newObj.getLinkChildRepo() == null) {
            throw new InvalidParamException("LinkChildRepo required");
        }

        // copy
        BlinkRelationship bObj = new BlinkRelationship();
        DtoCopyUtil.copyObj(newObj, bObj, false, bs);

        // A null link type from the copy defaults to "0".
        if (bObj.getLinkTypeCode() == null) {
            bObj.setLinkTypeCode("0");
        }
        List<BlinkChildRepository> blinkChildRepositoryList = null;
        // The child repository collection from the copy is used without a null check.
        blinkChildRepositoryList = new ArrayList<BlinkChildRepository>(bObj.getBlinkChildRepositories());
        List<BlinkJoinCondition> blinkJoinConditionList = null;
        if (bObj.getBlinkJoinConditions() != null) {
            blinkJoinConditionList = new ArrayList<BlinkJoinCondition>(bObj.getBlinkJoinConditions());
        }
        // Display attributes of the relationship come first, then those of the first child
        // repository. Both are stored as one list.
        List<BlinkDisplayAttr> blinkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
        if (bObj.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
            blinkDisplayAttrList.addAll(bObj.getBlinkDisplayAttrsForLinkRelationshipId());
        }
        // The copy is expected to yield at least one child repository; the non-null LinkChildRepo
        // check above guards this. Only the first child's display attributes and operations are
        // merged into the lists that are stored.
        BlinkChildRepository linkChild = blinkChildRepositoryList.get(0);
        if (linkChild.getBlinkDisplayAttrs() != null) {
            blinkDisplayAttrList.addAll(linkChild.getBlinkDisplayAttrs());
        }
        List<BlinkOperation> blinkOperationList = null;
        if (bObj.getBlinkOperations() != null) {
            blinkOperationList = new ArrayList<BlinkOperation>(bObj.getBlinkOperations());

        }
        blinkOperationList.addAll(linkChild.getBlinkOperations());
        List<Bproperty> propertyList = null;
        // Old properties are matched to new ones by name, not by id. With old names {a, b} and new
        // names {b, c}, only a is deleted; b and c go through propertyList.
        HashSet<String> newPropNameSet = new HashSet<String>();

        if (bObj.getBproperties() != null) {
            propertyList = new ArrayList<Bproperty>(bObj.getBproperties());
            for (Bproperty prop : bObj.getBproperties()) {
                newPropNameSet.add(prop.getName());
            }
        }
        List<Bproperty> deletedPropertyList = null;
        // The current properties are read by owner type name and link id, before anything is
        // stored.
        List<Bproperty> oldPropertyList = propf_.getPropertyList("BlinkRelationship", oldObj.getLinkRelationshipId(), bs);
        if (oldPropertyList != null) {
            if (propertyList != null) {
                for (Bproperty oldProp : oldPropertyList) {
                    if (!newPropNameSet.contains(oldProp.getName())) {
                        if (deletedPropertyList == null) {
                            deletedPropertyList = new ArrayList<Bproperty>();
                        }
                        deletedPropertyList.add(oldProp);
                    }
                }
            } else {
                // If the request carries no property collection, every existing property of the
                // link is deleted. An empty collection has the same effect, because the name set
                // stays empty.
                deletedPropertyList = oldPropertyList;
            }
        }
        List<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();
        if (newObj.getPropertyRuleList() != null) {
            for (RuleDTO rule : newObj.getPropertyRuleList()) {
                CustomPropertyRuleObject customRuleObj = new CustomPropertyRuleObject();

                Brule bRuleObj = new Brule();
                DtoCopyUtil.copyObj(rule, bRuleObj, "BlinkRelationship");
                // Every rule from the request is stored as a property rule of the link
                // relationship, whatever mapping type the DTO carried.
                bRuleObj.setMappingType("Bproperty");
                customRuleObj.setRule(bRuleObj);

                if (bRuleObj.getBconditions() != null) {
                    customRuleObj.setRuleConditionList(new ArrayList<>(bRuleObj.getBconditions()));
                }
                if (bRuleObj.getBruleMappings() != null) {
                    customRuleObj.setPropertyRuleMappingList(new ArrayList<>(bRuleObj.getBruleMappings()));
                }
                customPropertyRuleObjectList.add(customRuleObj);
            }
        }
        // store
        bObj = rf_.storeLinkRelationship(bObj, blinkChildRepositoryList, blinkJoinConditionList, blinkDisplayAttrList, blinkOperationList, propertyList,
                deletedPropertyList, customPropertyRuleObjectList, bs);
        // The request DTO is returned with only the stored id filled in. Other values the store
        // may set are not copied back.
        newObj.setLinkRelationshipId(bObj.getLinkRelationshipId());
        // the relationship dto is the same as newObj
        return newObj;
    }

    public Long createSnapShotJob(Long repositoryId, Long snapshotJobType, boolean dropSnapshotTableInd, Bsession bs) throws Exception {
        Long jobId;
        BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs);
        if (repo == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        // The store call takes the job type as a string and the drop flag as 1 or 0.
        jobId = rf_.makeSnapshotJob(repositoryId, snapshotJobType.toString(), dropSnapshotTableInd ? 1 : 0, bs);
        return jobId;
    }

    public void createUserPreference(Long repositoryId, UserPreferenceDTO newObj, Bsession bs) throws Exception {
        if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
            throw new InvalidParamException("User preference name is null");
        }
        // check repository exists
        BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs);
        if (repo == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        BuserPreference bObj = new BuserPreference();
        // A negative, time-based placeholder id is set before the copy, so the copy never sees a
        // null id. At a clock of 1700000000000 ms it is -1700000000000. The id returned by the
        // store replaces it afterwards.
        newObj.setUserPreferenceId(-System.currentTimeMillis());
        DtoCopyUtil.copyObj(newObj, bObj, repositoryId, bs);
        // Each new user preference gets a fresh UUID, even when the DTO held one.
        bObj.setUuid(DataAccessHelper.generateUUID());
        // attention: we don't have filters and linked groups for now
        ArrayList<BrepositoryFilter> repositoryFilterList = new ArrayList<BrepositoryFilter>();
        ArrayList<BattrGroup> linkedGroupList = new ArrayList<BattrGroup>();

        bObj = upf_.storeUserPreference(bObj, bObj.getBuserPrefDisplayAttrs(), bObj.getBuserPrefSortAttrs(), repositoryFilterList, linkedGroupList, bs);
        newObj.setUserPreferenceId(bObj.getUserPreferenceId());
    }

    public void deleteLInkRelationship(Long linkId, Bsession bs) throws Exception {
        BlinkRelationship bObj = rlf_.getLinkRelationship(linkId, false, bs);
        if (bObj == null) {
            throw new ObjNotFoundException("Link", linkId);
        }
        // The link must exist; otherwise ObjNotFoundException is thrown before the delete is
        // attempted.
        rlf_.deleteLinkRelationship(linkId, bs);
    }

    public void deleteRepository(Long repositoryId, Bsession bs) throws Exception {
        BmasterRepository bObj = rf_.getMasterRepositoryLite(repositoryId, bs);
        if (bObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        rlf_.deleteLinkRelationship(repositoryId, bs);
    }

    public void createSavedSet(SavedSetDTO newObj, Bsession bs) throws Exception {
        if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
            throw new InvalidParamException("SaveSet name is null");
        }
        // copy
        BsavedSet bObj = new BsavedSet();
        DtoCopyUtil.copyObj(newObj, bObj, bs);
        // The id is cleared so the saved set is stored as new. The owner is always the session
        // user, whatever the DTO held.
        bObj.setSavedSetId(null);
        bObj.setBuser(bs.getBuser());
        if (newObj.getRepoIdList() != null) {
            // validate
            for (Long repoId : newObj.getRepoIdList()) {
                MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);
                if (mro == null) {
                    throw new ObjNotFoundException("Repository", repoId);
                }
            }
        }
        // save
        bObj = saf_.storeSavedSet(bObj, newObj.getRepoIdList(), true, false, bs);
        newObj.setSavedSetId(bObj.getSavedSetId());
        // The name is taken from the stored object, so the response shows what was saved.
        newObj.setName(bObj.getName());
    }

    public void createSearchConfig(Long repositoryId, SearchConfigDTO newObj, Bsession bs) throws Exception {
        if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
            throw new InvalidParamException("SaveSet name is null");
        }
        // Get master detail
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        // Same negative, time-based placeholder id as for user preferences. It is overwritten with
        // the id the store assigns.
        newObj.setTextSearchConfigId(-System.currentTimeMillis());
        BtextSearchConfig bObj = new BtextSearchConfig();
        DtoCopyUtil.copyObj(newObj, bObj, repoObj, true, bs);
        bObj.setBmasterRepository(repoObj.getMasterRepository());
        bObj.setUuid(DataAccessHelper.generateUUID());
        bObj = rf_.storeTextSearchConfig(bObj, bs);
        newObj.setTextSearchConfigId(bObj.getTextSearchConfigId());
    }

    /**
     * errorStr belongs to the caller and is only appended to, never cleared.
     */
    public RepositoryDTO getRepositoryById(Long repositoryId, boolean detail, StringBuffer errorStr, Bsession bs) throws Exception {
        if (repositoryId == null) {
            throw new InvalidParamException("Repository id is null.");
        }
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        boolean hasAllPermission = false;
        // User id 1, or membership in group id 1, grants all permissions. The loop stops at the
        // first matching group.
        if (bs.getBuser().getUserId() == 1) {
            //super administrator
            hasAllPermission = true;
        } else {
            //check all permission
            List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
            if (groups != null && groups.size() > 0) {
                Iterator<Bgroup> iter = groups.iterator();
                while (iter.hasNext() && !hasAllPermission) {
                    Bgroup group = iter.next();
                    if (group.getGroupId() == 1) {
                        //administrator
                        hasAllPermission = true;
                    }
                }
            }
        }

        String permissions = null;
        if (hasAllPermission) {
            // Users with all permissions get this fixed mask instead of the repository's permitted
            // operations.
            permissions = convertPermission(31743);
        } else {
            permissions = convertPermission(repoObj.getMasterRepository().getPermittedOperation());
        }

        RepositoryDTO obj = ObjCopyUtil.copyObj(repoObj.getMasterRepository(), hasAllPermission,
                permissions, useNativeType);
        // The owner-edit flag is exposed as 1 or 0.
        if (repoObj.getNeedToCheckOwnerEdit()) {
            obj.setOwnerEditInd((long) 1);
        } else {
            obj.setOwnerEditInd((long) 0);
        }
        if (repoObj.getRepoWorkFlowSettingsConfigObj() != null && repoObj.getRepoWorkFlowSettingsConfigObj().isWorkflowEnabled()) {
            obj.setWorkflowEnabled(true);
        } else {
            obj.setWorkflowEnabled(false);
        }

        // code set access is only checked for users without all permissions
        if (!hasAllPermission) {
            // without access to all code sets of the profile the user can't add or edit items
            Long profileId = repoObj.getMasterRepository().getBprofile().getProfileId();
            // The access check writes its details into a separate buffer. They reach the caller's
            // errorStr only when access fails, after the localized message.
            StringBuffer tempErrorStr = new StringBuffer();
            boolean hasAccessToAllCodeS = sf_.hasAccessToAllCodeSetsInProfile(profileId, tempErrorStr, bs);
            if (!hasAccessToAllCodeS) {
                errorStr.append(EnvironmentManager.getInstance().getMessageByLocale("repository.facade.error.codeSets.access.noPermission", bs)).append(tempErrorStr);
                // Without access to every code set in the profile, adding and editing are switched
                // off in the returned DTO. The repository is still returned.
                obj.setCanAddItem(false);
                obj.setCanEdit(false);
            }
        }
        return obj;
    }

    public RepositoryDTO createRepository(RepositoryDTO newObj, Bsession bs) throws Exception {
        if (newObj == null) {
            throw new InvalidParamException("RepositoryDTO required");
        }
        if (newObj.getName() == null || newObj.getName().equals("")) {
            throw new InvalidParamException("Repository name required");
        }
        if (newObj.getProfileId() == null) {
            throw new InvalidParamException("Profile ID required");
        }
        if (newObj.getTabName() == null || newObj.getTabName().equals("")) {
            throw new InvalidParamException("Tab name required");
        }
        if (newObj.getSequenceId() == null) {
            throw new InvalidParamException("Sequence ID required");
        }
        if (newObj.getRepositoryGroupId() == null) {
            throw new InvalidParamException("RepositoryGroupId ID required");
        }
        // Repositories are always stored as valid. Null indicator flags default to 0.
        newObj.setValidInd(1L);
        if (newObj.getTrackItemHistoryInd() == null) {
            newObj.setTrackItemHistoryInd(0L);
        }
        if (newObj.getAutoPublishInd() == null) {
            newObj.setAutoPublishInd(0L);
        }
        if (newObj.getAutoSyncInd() == null) {
            newObj.setAutoSyncInd(0L);
        }
        if (newObj.getDamUseInd() == null) {
            newObj.setDamUseInd(0L);
        }
        if (newObj.getStagingProductionInd() == null) {
            newObj.setStagingProductionInd(0L);
        }
        if (newObj.getAutoGtinInd() == null) {
            newObj.setAutoGtinInd(0L);
        }
        BmasterRepository bObj = new BmasterRepository();
        // copy data to B obj
        DtoCopyUtil.copyObj(newObj, bObj, bs);
        // attention: we set all the format attributes in the profile to the attribute set
        List<BrepositoryFmtAttrMapping> attrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
        // get format attribute id list
        Set<Long> fmtAttrIdSet = new HashSet<Long>();
        Set<Long> profileFmtAttrIdSet = new HashSet<Long>();
        // One mapping is built per format attribute of the profile. This needs the copy to have
        // set a profile with its format attributes.
        for (BformatAttr fmtAttr : bObj.getBprofile().getBformatAttrs()) {
            if (!fmtAttrIdSet.contains(fmtAttr.getFormatAttrId())) {
                BrepositoryFmtAttrMapping bMapping = new BrepositoryFmtAttrMapping();
                bMapping.setBformatAttr(fmtAttr);
                attrMappingList.add(bMapping);
            }
            profileFmtAttrIdSet.add(fmtAttr.getFormatAttrId());
        }

        // validate
        for (Long attrId : fmtAttrIdSet) {
            if (!profileFmtAttrIdSet.contains(attrId)) {
                throw new ObjNotFoundException("Attribute", attrId, "Profile", bObj.getBprofile().getProfileId());
            }
        }

        // A profile with no format attributes is rejected, so a repository is never stored without
        // attribute mappings.
        if (attrMappingList == null || attrMappingList.size() == 0) {
            throw new InvalidParamException("Attribute mapping list is empty");
        }

        // cleared before storing the new repository
        bObj.setMasterRepositoryId(null);
        // store
        bObj = rf_.storeMasterRepository(bObj, attrMappingList, bs);
        newObj.setRepositoryId(bObj.getMasterRepositoryId());
        return newObj;
    }

    public RepositoryDTO updateRepository(Long repositoryId, RepositoryDTO newObj, Bsession bs) throws Exception {
        if (newObj == null) {
            throw new InvalidParamException("RepositoryDTO required");
        }
        if (newObj.getName() == null || newObj.getName().equals("")) {
            throw new InvalidParamException("Repository name required");
        }
        if (newObj.getTabName() == null || newObj.getTabName().equals("")) {
            throw new InvalidParamException("Tab name required");
        }
        if (newObj.getSequenceId() == null) {
            throw new InvalidParamException("Sequence ID required");
        }
        if (newObj.getRepositoryGroupId() == null) {
            throw new InvalidParamException("RepositoryGroupId ID required");
        }
        // An update also forces the valid flag to 1 and defaults null indicators to 0, the same as
        // create.
        newObj.setValidInd(1L);
        if (newObj.getTrackItemHistoryInd() == null) {
            newObj.setTrackItemHistoryInd(0L);
        }
        if (newObj.getAutoPublishInd() == null) {
            newObj.setAutoPublishInd(0L);
        }
        if (newObj.getAutoSyncInd() == null) {
            newObj.setAutoSyncInd(0L);
        }
        if (newObj.getDamUseInd() == null) {
            newObj.setDamUseInd(0L);
        }
        if (newObj.getStagingProductionInd() == null) {
            newObj.setStagingProductionInd(0L);
        }
        if (newObj.getAutoGtinInd() == null) {
            newObj.setAutoGtinInd(0L);
        }
        MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
        if (mro == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        BmasterRepository bObj = mro.getMasterRepository();
        // set profile id if required
        if (newObj.getProfileId() == null) {
            newObj.setProfileId(bObj.getBprofile().getProfileId());
        } else {
            if (newObj.getProfileId().longValue() != bObj.getBprofile().getProfileId().longValue()) {
                throw new InvalidParamException("Profile ID cannot be changed");
            }
        }

        // The id from the path overrides any id in the request body before copying.
        newObj.setRepositoryId(repositoryId);
        DtoCopyUtil.copyObj(newObj, bObj, bs);
        bObj = rf_.storeMasterRepositoryProperties(bObj, bs);
        // Auto job entries are refreshed from the stored object, after its properties are saved.
        jf_.updateAutoJobEntryForMasterRepos(bObj, bs);
        newObj.setLastUpdateBy(bObj.getLastUpdateBy());
        // Audit timestamps are converted only when the stored object has them. Otherwise the DTO
        // keeps its previous values.
        if (bObj.getLastUpdateDatetime() != null) {
            newObj.setLastUpdateDatetime(bObj.getLastUpdateDatetime().toLocalDateTime());
        }
        newObj.setCreatedBy(bObj.getCreatedBy());
        if (bObj.getCreationDatetime() != null) {
            newObj.setCreationDatetime(bObj.getCreationDatetime().toLocalDateTime());
        }
        return newObj;
    }

    public ArrayList<RepositoryAttrMappingDTO> getRepositoryAttrMappingList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<RepositoryAttrMappingDTO> objList = new ArrayList<RepositoryAttrMappingDTO>();
        // get the mapping list
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        List<BrepositoryFmtAttrMapping> bObjList = repoObj.getRepositoryFmtAttrMappingList();
        // A repository without mappings yields an empty list, not an error.
        if (bObjList == null || bObjList.size() == 0) {
            return objList;
        }
        // convert
        for (BrepositoryFmtAttrMapping bObj : bObjList) {
            RepositoryAttrMappingDTO obj = ObjCopyUtil.copyObj(bObj);
            objList.add(obj);
        }
        return objList;
    }
}
