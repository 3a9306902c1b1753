/*
 * Carries a large set of configuration values between the code that fills it and the code that
 * reads it. The values are the names of five snapshot tables, field-name strings with BformatAttr
 * descriptors for link and master attributes, four MasterRepositoryObject references, regex rule
 * tables, code set ids, and a validity flag with an error message. There is no logic: each value
 * goes in through a setter and comes back unchanged from the matching getter. Setters keep the
 * given reference and getters return it, so a collection changed by one holder is changed for all.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * No constructor is declared, so a new instance starts with exactly the field initialisers below.
 * Nothing here checks that related fields are set together or agree with each other.
 */
public class PubDamInfo {
    /**
     * Five snapshot table names, one each for link, master, variants, variant size and config;
     * each stays null until its setter is called.
     */
    private String damLinkSnapShotTableName = null;
    private String damMasterSnapShotTableName = null;
    private String damVariantsSnapShotTableName = null;
    private String damVariantSizeSnapShotTableName = null;
    private String damConfigSnapShotTableName = null;
    /**
     * The link-to-master join is described three ways: its field name on the link side, a
     * BformatAttr for the link side, and its field name on the master side. No BformatAttr field
     * exists for the master side.
     */
    private String linkToMasterJoinAttrFNameInLink = null;
    private BformatAttr linkToMasterJoinAttrInLink = null;
    private String linkToMasterJoinAttrFNameInMaster = null;
    /**
     * Field-name strings for link attributes. Each pairs by name with a BformatAttr field further
     * down, for example damLinkAttrFNamePk1 with damLinkAttrPk1 and damLinkAttrFNameCaption with
     * damLinkAttrCaption. The two halves of a pair are set by separate setters, so a caller can
     * set one and leave the other null.
     */
    private String damLinkAttrFNameRepoName = null;
    private String damLinkAttrFNameRepoId = null;
    /**
     * Key parts Pk1 to Pk5 are separate fields rather than a list, so code that walks them must
     * name each one; any part never set reads back as null.
     */
    private String damLinkAttrFNamePk1 = null;
    private String damLinkAttrFNamePk2 = null;
    private String damLinkAttrFNamePk3 = null;
    private String damLinkAttrFNamePk4 = null;
    private String damLinkAttrFNamePk5 = null;
    private String damLinkAttrFNameContext = null;
    private String damLinkAttrFNamePriority = null;
    private String damLinkAttrFNameCaption = null;
    private String damLinkAttrFNameAltText = null;
    private String damLinkAttrFNameDefault = null;
    /**
     * BformatAttr descriptors that match the field-name strings above one for one, plus RepoName
     * and RepoId, whose string names are damLinkAttrFNameRepoName and damLinkAttrFNameRepoId.
     */
    private BformatAttr damLinkAttrPk1 = null;
    private BformatAttr damLinkAttrPk2 = null;
    private BformatAttr damLinkAttrPk3 = null;
    private BformatAttr damLinkAttrPk4 = null;
    private BformatAttr damLinkAttrPk5 = null;
    private BformatAttr damLinkAttrContext = null;
    private BformatAttr damLinkAttrPriority = null;
    private BformatAttr damLinkAttrCaption = null;
    private BformatAttr damLinkAttrAltText = null;
    private BformatAttr damLinkAttrDefault = null;
    private BformatAttr damLinkAttrRepoName = null;
    private BformatAttr damLinkAttrRepoId = null;
    /**
     * Master-side file path and media type, each held as a string plus a BformatAttr. The names
     * are not symmetric: the string for the path is damMasterAttrFilePath while its descriptor is
     * damMasterFilePath, and likewise damMasterAttrMediaType pairs with damMasterMediaType.
     */
    private String damMasterAttrFilePath = null;
    private BformatAttr damMasterFilePath = null;
    private String damMasterAttrMediaType = null;
    private BformatAttr damMasterMediaType = null;
    /**
     * Four repository references: link, master, variants and variant size. The config table has a
     * snapshot name above but no repository field.
     */
    private MasterRepositoryObject linkRepo = null;
    private MasterRepositoryObject masterRepo = null;
    private MasterRepositoryObject variantsRepo = null;
    private MasterRepositoryObject variantSizeRepo = null;
    /**
     * Two-level lookup: the outer String key selects an inner String-to-String map. A read needs
     * two get calls, and either level can come back null.
     */
    private HashMap<String, HashMap<String, String>> imageTypeHash = null;
    /**
     * Four rule tables with one shape, an include and an exclude table for variants and another
     * pair for variant sizes. The outer key selects a rule set; the inner LinkedHashMap maps a
     * rule name to its compiled Pattern and keeps insertion order, so a loop over one set sees
     * rules in the order they were put in.
     */
    private HashMap<String, LinkedHashMap<String, Pattern>> varIncRegexRuleHash = null;
    private HashMap<String, LinkedHashMap<String, Pattern>> varExcRegexRuleHash = null;
    private HashMap<String, LinkedHashMap<String, Pattern>> varSizeIncRegexRuleHash = null;
    private HashMap<String, LinkedHashMap<String, Pattern>> varSizeExcRegexRuleHash = null;
    /**
     * The only collection created up front, so getConfigHash on a new instance returns an empty,
     * usable map. Passing null to setConfigHash removes that guarantee.
     */
    private HashMap<String, String> configHash = new HashMap<String, String>();
    /**
     * Starts true, so a new instance reports valid until setValid(false) is called. errMsg is set
     * on its own, and nothing here keeps the flag and the message in step.
     */
    private boolean valid = true;
    private String errMsg = null;
    private String defaultContext = null;
    /**
     * Boxed Long values, so an unset id reads back as null rather than zero; unboxing one of them
     * into a long while it is null throws a NullPointerException.
     */
    private Long fileExtensionCodeSetId = null;
    private Long imageContextgCodeSetId = null;
    private Long mediaTypeCodeSetId = null;
    /**
     * Maps a String key to a String array. The arrays are held by reference, so changing an
     * element of a returned array changes what is stored here.
     */
    private HashMap<String, String[]> fileExtensionMap = null;
    
    /**
     * Name lists and field-name lists for link and master attributes. Nothing here checks that a
     * name list and its FName list have the same length or order.
     */
    private ArrayList<String> damLinkPubAttrNameList = null;
    private ArrayList<String> damLinkPubAttrFNameList = null;
    private ArrayList<String> damMasterPubAttrNameList = null;
    private ArrayList<String> damMasterPubAttrFNameList = null;

    
    /**
     * Returns the stored map itself, not a copy. Adding or removing rules through it changes what
     * every later reader of this object sees.
     */
    public HashMap<String, LinkedHashMap<String, Pattern>> getVarIncRegexRuleHash() {
        return varIncRegexRuleHash;
    }

    /**
     * Stores the caller's map by reference, so later changes the caller makes to it appear here
     * too; passing null leaves getVarIncRegexRuleHash returning null.
     */
    public void setVarIncRegexRuleHash(HashMap<String, LinkedHashMap<String, Pattern>> varIncRegexRuleHash) {
        this.varIncRegexRuleHash = varIncRegexRuleHash;
    }

    public HashMap<String, LinkedHashMap<String, Pattern>> getVarExcRegexRuleHash() {
        return varExcRegexRuleHash;
    }

    public void setVarExcRegexRuleHash(HashMap<String, LinkedHashMap<String, Pattern>> varExcRegexRuleHash) {
        this.varExcRegexRuleHash = varExcRegexRuleHash;
    }

    
    public HashMap<String, LinkedHashMap<String, Pattern>> getVarSizeIncRegexRuleHash() {
        return varSizeIncRegexRuleHash;
    }

    public void setVarSizeIncRegexRuleHash(HashMap<String, LinkedHashMap<String, Pattern>> varSizeIncRegexRuleHash) {
        this.varSizeIncRegexRuleHash = varSizeIncRegexRuleHash;
    }

    
    public HashMap<String, LinkedHashMap<String, Pattern>> getVarSizeExcRegexRuleHash() {
        return varSizeExcRegexRuleHash;
    }

    public void setVarSizeExcRegexRuleHash(HashMap<String, LinkedHashMap<String, Pattern>> varSizeExcRegexRuleHash) {
        this.varSizeExcRegexRuleHash = varSizeExcRegexRuleHash;
    }

    public Long getImageContextgCodeSetId() {
        return imageContextgCodeSetId;
    }

    /**
     * Accepts null, and getImageContextgCodeSetId then returns null unchanged. No unboxing happens
     * in this class, so a null value never throws here.
     */
    public void setImageContextgCodeSetId(Long imageContextgCodeSetId) {
        this.imageContextgCodeSetId = imageContextgCodeSetId;
    }

    
    /**
     * Returns the live list, and may return null if no list was ever set; callers should check
     * before iterating.
     */
    public ArrayList<String> getDamLinkPubAttrNameList() {
        return damLinkPubAttrNameList;
    }

    public void setDamLinkPubAttrNameList(ArrayList<String> damLinkPubAttrNameList) {
        this.damLinkPubAttrNameList = damLinkPubAttrNameList;
    }

    public ArrayList<String> getDamLinkPubAttrFNameList() {
        return damLinkPubAttrFNameList;
    }

    public void setDamLinkPubAttrFNameList(ArrayList<String> damLinkPubAttrFNameList) {
        this.damLinkPubAttrFNameList = damLinkPubAttrFNameList;
    }

    public ArrayList<String> getDamMasterPubAttrNameList() {
        return damMasterPubAttrNameList;
    }

    public void setDamMasterPubAttrNameList(ArrayList<String> damMasterPubAttrNameList) {
        this.damMasterPubAttrNameList = damMasterPubAttrNameList;
    }

    public ArrayList<String> getDamMasterPubAttrFNameList() {
        return damMasterPubAttrFNameList;
    }

    public void setDamMasterPubAttrFNameList(ArrayList<String> damMasterPubAttrFNameList) {
        this.damMasterPubAttrFNameList = damMasterPubAttrFNameList;
    }

    public String getDamLinkAttrFNameCaption() {
        return damLinkAttrFNameCaption;
    }

    /**
     * Sets only the field-name half of the caption pair. damLinkAttrCaption must be set separately
     * through setDamLinkAttrCaption.
     */
    public void setDamLinkAttrFNameCaption(String damLinkAttrFNameCaption) {
        this.damLinkAttrFNameCaption = damLinkAttrFNameCaption;
    }

    public BformatAttr getDamLinkAttrCaption() {
        return damLinkAttrCaption;
    }

    public void setDamLinkAttrCaption(BformatAttr damLinkAttrCaption) {
        this.damLinkAttrCaption = damLinkAttrCaption;
    }

    public String getDamLinkSnapShotTableName() {
        return damLinkSnapShotTableName;
    }

    public void setDamLinkSnapShotTableName(String damLinkSnapShotTableName) {
        this.damLinkSnapShotTableName = damLinkSnapShotTableName;
    }

    public String getDamMasterSnapShotTableName() {
        return damMasterSnapShotTableName;
    }

    public void setDamMasterSnapShotTableName(String damMasterSnapShotTableName) {
        this.damMasterSnapShotTableName = damMasterSnapShotTableName;
    }

    public String getDamVariantsSnapShotTableName() {
        return damVariantsSnapShotTableName;
    }

    public void setDamVariantsSnapShotTableName(String damVariantsSnapShotTableName) {
        this.damVariantsSnapShotTableName = damVariantsSnapShotTableName;
    }

    public String getDamVariantSizeSnapShotTableName() {
        return damVariantSizeSnapShotTableName;
    }

    public void setDamVariantSizeSnapShotTableName(String damVariantSizeSnapShotTableName) {
        this.damVariantSizeSnapShotTableName = damVariantSizeSnapShotTableName;
    }

    public String getDamConfigSnapShotTableName() {
        return damConfigSnapShotTableName;
    }

    public void setDamConfigSnapShotTableName(String damConfigSnapShotTableName) {
        this.damConfigSnapShotTableName = damConfigSnapShotTableName;
    }

    public String getDamMasterAttrFilePath() {
        return damMasterAttrFilePath;
    }

    public void setDamMasterAttrFilePath(String damMasterAttrFilePath) {
        this.damMasterAttrFilePath = damMasterAttrFilePath;
    }



    public String getLinkToMasterJoinAttrFNameInLink() {
        return linkToMasterJoinAttrFNameInLink;
    }

    public void setLinkToMasterJoinAttrFNameInLink(String linkToMasterJoinAttrFNameInLink) {
        this.linkToMasterJoinAttrFNameInLink = linkToMasterJoinAttrFNameInLink;
    }

    public String getLinkToMasterJoinAttrFNameInMaster() {
        return linkToMasterJoinAttrFNameInMaster;
    }

    public void setLinkToMasterJoinAttrFNameInMaster(String linkToMasterJoinAttrFNameInMaster) {
        this.linkToMasterJoinAttrFNameInMaster = linkToMasterJoinAttrFNameInMaster;
    }

    public String getDamLinkAttrFNameRepoName() {
        return damLinkAttrFNameRepoName;
    }

    public void setDamLinkAttrFNameRepoName(String damLinkAttrFNameRepoName) {
        this.damLinkAttrFNameRepoName = damLinkAttrFNameRepoName;
    }

    public String getDamLinkAttrFNamePk1() {
        return damLinkAttrFNamePk1;
    }

    public void setDamLinkAttrFNamePk1(String damLinkAttrFNamePk1) {
        this.damLinkAttrFNamePk1 = damLinkAttrFNamePk1;
    }

    public String getDamLinkAttrFNamePk2() {
        return damLinkAttrFNamePk2;
    }

    public void setDamLinkAttrFNamePk2(String damLinkAttrFNamePk2) {
        this.damLinkAttrFNamePk2 = damLinkAttrFNamePk2;
    }

    public String getDamLinkAttrFNamePk3() {
        return damLinkAttrFNamePk3;
    }

    public void setDamLinkAttrFNamePk3(String damLinkAttrFNamePk3) {
        this.damLinkAttrFNamePk3 = damLinkAttrFNamePk3;
    }

    public String getDamLinkAttrFNamePk4() {
        return damLinkAttrFNamePk4;
    }

    public void setDamLinkAttrFNamePk4(String damLinkAttrFNamePk4) {
        this.damLinkAttrFNamePk4 = damLinkAttrFNamePk4;
    }

    public String getDamLinkAttrFNamePk5() {
        return damLinkAttrFNamePk5;
    }

    public void setDamLinkAttrFNamePk5(String damLinkAttrFNamePk5) {
        this.damLinkAttrFNamePk5 = damLinkAttrFNamePk5;
    }

    public String getDamLinkAttrFNameContext() {
        return damLinkAttrFNameContext;
    }

    public void setDamLinkAttrFNameContext(String damLinkAttrFNameContext) {
        this.damLinkAttrFNameContext = damLinkAttrFNameContext;
    }

    public String getDamLinkAttrFNamePriority() {
        return damLinkAttrFNamePriority;
    }

    public void setDamLinkAttrFNamePriority(String damLinkAttrFNamePriority) {
        this.damLinkAttrFNamePriority = damLinkAttrFNamePriority;
    }

    /**
     * Reports the flag as last set, or true if setValid was never called. It is not derived from
     * whether the other fields are filled.
     */
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Stores the message without touching valid, so a caller that records an error should also
     * call setValid(false) if readers go by isValid.
     */
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public HashMap<String, HashMap<String, String>> getImageTypeHash() {
        return imageTypeHash;
    }

    public void setImageTypeHash(HashMap<String, HashMap<String, String>> imageTypeHash) {
        this.imageTypeHash = imageTypeHash;
    }

    public MasterRepositoryObject getLinkRepo() {
        return linkRepo;
    }

    public void setLinkRepo(MasterRepositoryObject linkRepo) {
        this.linkRepo = linkRepo;
    }

    public MasterRepositoryObject getMasterRepo() {
        return masterRepo;
    }

    public void setMasterRepo(MasterRepositoryObject masterRepo) {
        this.masterRepo = masterRepo;
    }

    public String getDefaultContext() {
        return defaultContext;
    }

    public void setDefaultContext(String defaultContext) {
        this.defaultContext = defaultContext;
    }

    /**
     * Returns the map itself, so entries put into the result are kept in this object without
     * calling setConfigHash.
     */
    public HashMap<String, String> getConfigHash() {
        return configHash;
    }

    /**
     * Replaces the whole map rather than merging, so entries held before the call are no longer
     * reachable through this object.
     */
    public void setConfigHash(HashMap<String, String> configHash) {
        this.configHash = configHash;
    }

    public BformatAttr getDamLinkAttrPk1() {
        return damLinkAttrPk1;
    }

    public void setDamLinkAttrPk1(BformatAttr damLinkAttrPk1) {
        this.damLinkAttrPk1 = damLinkAttrPk1;
    }

    public BformatAttr getDamLinkAttrPk2() {
        return damLinkAttrPk2;
    }

    public void setDamLinkAttrPk2(BformatAttr damLinkAttrPk2) {
        this.damLinkAttrPk2 = damLinkAttrPk2;
    }

    public BformatAttr getDamLinkAttrPk3() {
        return damLinkAttrPk3;
    }

    public void setDamLinkAttrPk3(BformatAttr damLinkAttrPk3) {
        this.damLinkAttrPk3 = damLinkAttrPk3;
    }

    public BformatAttr getDamLinkAttrPk4() {
        return damLinkAttrPk4;
    }

    public void setDamLinkAttrPk4(BformatAttr damLinkAttrPk4) {
        this.damLinkAttrPk4 = damLinkAttrPk4;
    }

    public BformatAttr getDamLinkAttrPk5() {
        return damLinkAttrPk5;
    }

    public void setDamLinkAttrPk5(BformatAttr damLinkAttrPk5) {
        this.damLinkAttrPk5 = damLinkAttrPk5;
    }

    public BformatAttr getDamLinkAttrContext() {
        return damLinkAttrContext;
    }

    public void setDamLinkAttrContext(BformatAttr damLinkAttrContext) {
        this.damLinkAttrContext = damLinkAttrContext;
    }

    public BformatAttr getDamLinkAttrPriority() {
        return damLinkAttrPriority;
    }

    public void setDamLinkAttrPriority(BformatAttr damLinkAttrPriority) {
        this.damLinkAttrPriority = damLinkAttrPriority;
    }

    public BformatAttr getDamLinkAttrRepoName() {
        return damLinkAttrRepoName;
    }

    public void setDamLinkAttrRepoName(BformatAttr damLinkAttrRepoName) {
        this.damLinkAttrRepoName = damLinkAttrRepoName;
    }

    public BformatAttr getLinkToMasterJoinAttrInLink() {
        return linkToMasterJoinAttrInLink;
    }

    public void setLinkToMasterJoinAttrInLink(BformatAttr linkToMasterJoinAttrInLink) {
        this.linkToMasterJoinAttrInLink = linkToMasterJoinAttrInLink;
    }

    public BformatAttr getDamMasterFilePath() {
        return damMasterFilePath;
    }

    public void setDamMasterFilePath(BformatAttr damMasterFilePath) {
        this.damMasterFilePath = damMasterFilePath;
    }

    public String getDamLinkAttrFNameRepoId() {
        return damLinkAttrFNameRepoId;
    }

    public void setDamLinkAttrFNameRepoId(String damLinkAttrFNameRepoId) {
        this.damLinkAttrFNameRepoId = damLinkAttrFNameRepoId;
    }

    public BformatAttr getDamLinkAttrRepoId() {
        return damLinkAttrRepoId;
    }

    public void setDamLinkAttrRepoId(BformatAttr damLinkAttrRepoId) {
        this.damLinkAttrRepoId = damLinkAttrRepoId;
    }

    public Long getFileExtensionCodeSetId() {
        return fileExtensionCodeSetId;
    }

    public void setFileExtensionCodeSetId(Long fileExtensionCodeSetId) {
        this.fileExtensionCodeSetId = fileExtensionCodeSetId;
    }

    public Long getMediaTypeCodeSetId() {
        return mediaTypeCodeSetId;
    }

    public void setMediaTypeCodeSetId(Long mediaTypeCodeSetId) {
        this.mediaTypeCodeSetId = mediaTypeCodeSetId;
    }

    public String getDamMasterAttrMediaType() {
        return damMasterAttrMediaType;
    }

    public void setDamMasterAttrMediaType(String damMasterAttrMediaType) {
        this.damMasterAttrMediaType = damMasterAttrMediaType;
    }

    public BformatAttr getDamMasterMediaType() {
        return damMasterMediaType;
    }

    public void setDamMasterMediaType(BformatAttr damMasterMediaType) {
        this.damMasterMediaType = damMasterMediaType;
    }

    /**
     * Both the map and each String array it holds are shared with the caller, not copied.
     */
    public HashMap<String, String[]> getFileExtensionMap() {
        return fileExtensionMap;
    }

    public void setFileExtensionMap(HashMap<String, String[]> fileExtensionMap) {
        this.fileExtensionMap = fileExtensionMap;
    }

    public MasterRepositoryObject getVariantsRepo() {
        return variantsRepo;
    }

    public void setVariantsRepo(MasterRepositoryObject variantsRepo) {
        this.variantsRepo = variantsRepo;
    }

    public MasterRepositoryObject getVariantSizeRepo() {
        return variantSizeRepo;
    }

    public void setVariantSizeRepo(MasterRepositoryObject variantSizeRepo) {
        this.variantSizeRepo = variantSizeRepo;
    }

    public String getDamLinkAttrFNameAltText() {
        return damLinkAttrFNameAltText;
    }

    public void setDamLinkAttrFNameAltText(String damLinkAttrFNameAltText) {
        this.damLinkAttrFNameAltText = damLinkAttrFNameAltText;
    }

    public String getDamLinkAttrFNameDefault() {
        return damLinkAttrFNameDefault;
    }

    public void setDamLinkAttrFNameDefault(String damLinkAttrFNameDefault) {
        this.damLinkAttrFNameDefault = damLinkAttrFNameDefault;
    }

    public BformatAttr getDamLinkAttrAltText() {
        return damLinkAttrAltText;
    }

    public void setDamLinkAttrAltText(BformatAttr damLinkAttrAltText) {
        this.damLinkAttrAltText = damLinkAttrAltText;
    }

    public BformatAttr getDamLinkAttrDefault() {
        return damLinkAttrDefault;
    }

    /**
     * Like every setter in this class, stores the argument as given, null included, and does no
     * checking.
     */
    public void setDamLinkAttrDefault(BformatAttr damLinkAttrDefault) {
        this.damLinkAttrDefault = damLinkAttrDefault;
    }
    
}
