/*
 * Carries one repository's settings, audit fields, per-language texts and per-user permission
 * flags between the REST layer and JSON, with no logic beyond plain accessors. Jackson reads and
 * writes each property through its getter and setter pair and uses the custom date serializer and
 * deserializer for the two timestamps. The three multi-language maps override accessors declared
 * higher in the BaseSecDTO hierarchy, so code typed against that supertype reaches these same
 * fields. Setting one field never changes another, and no value is checked.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class RepositoryDTO extends BaseSecDTO {
    private Long repositoryId;
    private String name;
    private String description;
    private String tabName;
    private Long repositoryType;
    private Long repositoryGroupId;
    private Long profileId;
    private Long sequenceId;
    private Long transmissionOptionId;
    /**
     * validInd and the other Ind and Interval settings are boxed Longs, so a value never set stays
     * null and is distinct from 0. Code that unboxes one, as in getValidInd() == 1, throws
     * NullPointerException when it is null. Nothing here limits these values to 0 or 1.
     */
    private Long validInd;
    private Long autoSyncInd;
    private Long autoSyncInterval;
    private Long autoPublishInd;
    private Long autoPublishInterval;
    private Long trackItemHistoryInd;
    private Long damUseInd;
    private Long stagingProductionInd;
    private Long autoGtinInd;
    private Long cloneActionInd;
    private Long validationLevelPostAction;
    private Long snapshotLangInd;
    private Long validateAfterMultiEditInd;
    private Long allowCatAttrSnapshotInd;
    private Long sequenceNum;
    private Long stagingProdPartnerRepoId;
    private Long securityContextInd;
    private Long variantsEnabledInd;
    private Long ownerEditInd;

    private String permissions;

    /**
     * Jackson uses JsonDateSerializer and JsonDateDeserializer for this field instead of its
     * default LocalDateTime handling, so the JSON form is whatever those classes write and parse.
     * lastUpdateDatetime uses the same pair; changing the annotation on only one of them would
     * give the two timestamps different JSON forms.
     */
    @JsonSerialize(using=JsonDateSerializer.class)
    @JsonDeserialize(using= JsonDateDeserializer.class)
    private LocalDateTime creationDatetime;

    /**
     * createdBy and lastUpdateBy are independent Longs, and nothing here fills either one when a
     * timestamp is set.
     */
    private Long createdBy;

    @JsonSerialize(using=JsonDateSerializer.class)
    @JsonDeserialize(using= JsonDateDeserializer.class)
    private LocalDateTime lastUpdateDatetime;

    private Long lastUpdateBy;

    // Multi-Language properties
    private HashMap nameMlang;
    /**
     * These maps use the raw HashMap type, so neither keys nor values are type-checked at compile
     * time and callers must cast what they read. The getters hand back the stored map itself, so
     * changes made through them show up in this DTO.
     */
    private HashMap descMlang;
    private HashMap tabNameMlang;

    // ACL properties
    private boolean canView = false;
    /**
     * Each flag is a primitive boolean initialised to false. A new DTO, or one built from JSON
     * that omits a flag, therefore reports that permission as false, never null.
     */
    private boolean canSyncIn = false;
    private boolean canAddItem = false;
    private boolean canDeleteItem = false;
    private boolean canEditMetaData = false;

    /**
     * This flag follows the same rule as the ACL flags above: it stays false until set.
     */
    private boolean workflowEnabled = false;

    /**
     * Builds the text by reflection over the object's fields, so fields added later appear without
     * editing this method; the output includes permissions and the contents of every map.
     */
    @Override
    public String toString() { return ToStringBuilder.reflectionToString(this);  }

    /**
     * A primitive boolean getter uses the is prefix, so JavaBeans-based mappers such as Jackson
     * expose this property as workflowEnabled, and isCanView likewise becomes canView. Renaming
     * any of these getters renames its JSON property.
     */
    public boolean isWorkflowEnabled() {
        return workflowEnabled;
    }
    public void setWorkflowEnabled(boolean workflowEnabled) {
        this.workflowEnabled = workflowEnabled;
    }

    public Long getOwnerEditInd() {
        return ownerEditInd;
    }
    public void setOwnerEditInd(Long ownerEditInd) {
        this.ownerEditInd = ownerEditInd;
    }

    public boolean isCanView() {
        return canView;
    }
    public void setCanView(boolean canView) {
        this.canView = canView;
    }
    public boolean isCanSyncIn() {
        return canSyncIn;
    }
    public void setCanSyncIn(boolean canSyncIn) {
        this.canSyncIn = canSyncIn;
    }
    public boolean isCanAddItem() {
        return canAddItem;
    }
    public void setCanAddItem(boolean canAddItem) {
        this.canAddItem = canAddItem;
    }
    public boolean isCanDeleteItem() {
        return canDeleteItem;
    }
    public void setCanDeleteItem(boolean canDeleteItem) {
        this.canDeleteItem = canDeleteItem;
    }
    public boolean isCanEditMetaData() {
        return canEditMetaData;
    }
    public void setCanEditMetaData(boolean canEditMetaData) {
        this.canEditMetaData = canEditMetaData;
    }

    @Override
    public HashMap getNameMlang() {
        return nameMlang;
    }
    @Override
    public void setNameMlang(HashMap nameMlang) {
        this.nameMlang = nameMlang;
    }
    @Override
    public HashMap getDescMlang() {
        return descMlang;
    }
    @Override
    public void setDescMlang(HashMap descMlang) {
        this.descMlang = descMlang;
    }

    /**
     * The date accessors pass the LocalDateTime through unchanged. Because LocalDateTime is
     * immutable, sharing the instance cannot let a caller alter the stored time.
     */
    public LocalDateTime getCreationDatetime() {
        return creationDatetime;
    }
    public void setCreationDatetime(LocalDateTime creationDatetime) {
        this.creationDatetime = creationDatetime;
    }
    public LocalDateTime getLastUpdateDatetime() {
        return lastUpdateDatetime;
    }
    public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }
    public Long getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }
    public Long getLastUpdateBy() {
        return lastUpdateBy;
    }
    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Long getCloneActionInd() {
        return cloneActionInd;
    }
    public void setCloneActionInd(Long cloneActionInd) {
        this.cloneActionInd = cloneActionInd;
    }
    public Long getValidationLevelPostAction() {
        return validationLevelPostAction;
    }
    public void setValidationLevelPostAction(Long validationLevelPostAction) {
        this.validationLevelPostAction = validationLevelPostAction;
    }
    public Long getSnapshotLangInd() {
        return snapshotLangInd;
    }
    public void setSnapshotLangInd(Long snapshotLangInd) {
        this.snapshotLangInd = snapshotLangInd;
    }
    public Long getValidateAfterMultiEditInd() {
        return validateAfterMultiEditInd;
    }
    public void setValidateAfterMultiEditInd(Long validateAfterMultiEditInd) {
        this.validateAfterMultiEditInd = validateAfterMultiEditInd;
    }
    public Long getAllowCatAttrSnapshotInd() {
        return allowCatAttrSnapshotInd;
    }
    public void setAllowCatAttrSnapshotInd(Long allowCatAttrSnapshotInd) {
        this.allowCatAttrSnapshotInd = allowCatAttrSnapshotInd;
    }
    public Long getAutoGtinInd() {
        return autoGtinInd;
    }
    public void setAutoGtinInd(Long autoGtinInd) {
        this.autoGtinInd = autoGtinInd;
    }
    public Long getValidInd() {
        return validInd;
    }
    public void setValidInd(Long validInd) {
        this.validInd = validInd;
    }
    public Long getAutoSyncInd() {
        return autoSyncInd;
    }
    public void setAutoSyncInd(Long autoSyncInd) {
        this.autoSyncInd = autoSyncInd;
    }
    public Long getAutoPublishInd() {
        return autoPublishInd;
    }
    public void setAutoPublishInd(Long autoPublishInd) {
        this.autoPublishInd = autoPublishInd;
    }
    public Long getAutoSyncInterval() {
        return autoSyncInterval;
    }
    public void setAutoSyncInterval(Long autoSyncInterval) {
        this.autoSyncInterval = autoSyncInterval;
    }
    public Long getAutoPublishInterval() {
        return autoPublishInterval;
    }
    public void setAutoPublishInterval(Long autoPublishInterval) {
        this.autoPublishInterval = autoPublishInterval;
    }
    public Long getTrackItemHistoryInd() {
        return trackItemHistoryInd;
    }
    public void setTrackItemHistoryInd(Long trackItemHistoryInd) {
        this.trackItemHistoryInd = trackItemHistoryInd;
    }
    public Long getTransmissionOptionId() {
        return transmissionOptionId;
    }
    public void setTransmissionOptionId(Long transmissionOptionId) {
        this.transmissionOptionId = transmissionOptionId;
    }
    public Long getRepositoryId() {
        return repositoryId;
    }
    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getTabName() {
        return tabName;
    }
    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
    public Long getRepositoryGroupId() {
        return repositoryGroupId;
    }
    public void setRepositoryGroupId(Long repositoryGroupId) {
        this.repositoryGroupId = repositoryGroupId;
    }
    public Long getProfileId() {
        return profileId;
    }
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    public Long getSequenceId() {
        return sequenceId;
    }
    public void setSequenceId(Long sequenceId) {
        this.sequenceId = sequenceId;
    }
    /**
     * permissions is a free String kept apart from the boolean ACL flags, and no code here keeps
     * the two consistent.
     */
    public String getPermissions() {
        return permissions;
    }
    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public Long getRepositoryType() {
        return repositoryType;
    }

    public void setRepositoryType(Long repositoryType) {
        this.repositoryType = repositoryType;
    }

    public Long getDamUseInd() {
        return damUseInd;
    }

    public void setDamUseInd(Long damUseInd) {
        this.damUseInd = damUseInd;
    }

    public Long getStagingProductionInd() {
        return stagingProductionInd;
    }

    public void setStagingProductionInd(Long stagingProductionInd) {
        this.stagingProductionInd = stagingProductionInd;
    }

    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public Long getSequenceNum() {
        return sequenceNum;
    }

    /**
     * stagingProdPartnerRepoId is a plain Long. Nothing here checks that it names a different
     * repository from repositoryId or that it agrees with stagingProductionInd.
     */
    public Long getStagingProdPartnerRepoId() {
        return stagingProdPartnerRepoId;
    }

    public void setStagingProdPartnerRepoId(Long stagingProdPartnerRepoId) {
        this.stagingProdPartnerRepoId = stagingProdPartnerRepoId;
    }

    public Long getSecurityContextInd() {
        return securityContextInd;
    }

    public void setSecurityContextInd(Long securityContextInd) {
        this.securityContextInd = securityContextInd;
    }

    public Long getVariantsEnabledInd() {
        return variantsEnabledInd;
    }

    public void setVariantsEnabledInd(Long variantsEnabledInd) {
        this.variantsEnabledInd = variantsEnabledInd;
    }

    @Override
    public HashMap getTabNameMlang() {
        return tabNameMlang;
    }

    @Override
    public void setTabNameMlang(HashMap tabNameMlang) {
        this.tabNameMlang = tabNameMlang;
    }
}
