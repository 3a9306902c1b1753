/*
 * Holds one repository record as a mutable bean: scalar settings, references to single related
 * objects, and sets of related child records, each property paired with a public ATTRIBUTE_
 * constant holding its property name as a string. Identity rests on masterRepositoryId alone:
 * keyEquals, hashCode, toString, getPrimaryKeyValue and getRepositoryId all read it, and
 * getSQLPrimaryKeyName derives a column-style name from PRIMARY_KEY_COLUMN. The language-specific
 * getters and canEditItems call methods that are not declared in this class and so come from
 * BaseValueObject or above. Getters and setters pass object references straight through, so
 * callers share the very Set and Timestamp instances the object holds.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Serializable with no transient fields, so Java serialization writes every field, including each
 * child set and referenced object; any object stored in them must itself be serializable at run
 * time or writeObject throws NotSerializableException.
 */
public class BmasterRepository extends BaseValueObject implements
		Serializable
{
	/**
	 * Returned by getEntityName; it is a string literal, so renaming the class does not change the
	 * entity name it reports.
	 */
	public static final String ENTITY_NAME = "BmasterRepository";

	/**
	 * Holds the same string as PRIMARY_KEY_COLUMN on the next line; both name the
	 * masterRepositoryId field, so a rename of that field has to update both.
	 */
	public static final String ATTRIBUTE_masterRepositoryId = "masterRepositoryId";
    /**
     * getPrimaryKeyName returns this value unchanged, while getSQLPrimaryKeyName converts it to
     * upper case with underscores, turning it into MASTER_REPOSITORY_ID.
     */
    public static final String PRIMARY_KEY_COLUMN = "masterRepositoryId";
	// Fields
	
	private Long masterRepositoryId;

	/**
	 * Each ATTRIBUTE_ constant holds the exact name of the field declared after it; the string is
	 * not tied to the field by the compiler, so a field rename must be copied into the constant by
	 * hand.
	 */
	public static final String ATTRIBUTE_btransmissionOption="btransmissionOption";
	private BtransmissionOption btransmissionOption;

	public static final String ATTRIBUTE_brepositoryGroup="brepositoryGroup";
	private BrepositoryGroup brepositoryGroup;

	public static final String ATTRIBUTE_btradingPartnerByTargetTradingPartnerId="btradingPartnerByTargetTradingPartnerId";
	/**
	 * Two fields share the type BtradingPartner and are told apart only by name, this target one
	 * and the owner one further down; each has its own getter and setter, and nothing here checks
	 * whether they point to the same partner.
	 */
	private BtradingPartner btradingPartnerByTargetTradingPartnerId;

	public static final String ATTRIBUTE_bformatAttr="bformatAttr";
	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_btradingPartnerByOwnerTradingPartnerId="btradingPartnerByOwnerTradingPartnerId";
	private BtradingPartner btradingPartnerByOwnerTradingPartnerId;

	public static final String ATTRIBUTE_bprofile="bprofile";
	private Bprofile bprofile;

	public static final String ATTRIBUTE_description="description";
	private String description;

	public static final String ATTRIBUTE_defaultViewId="defaultViewId";
	/**
	 * Kept as a bare Long id rather than a Bview reference, unlike the bviews set further down;
	 * the class does not check that this id belongs to any member of that set.
	 */
	private Long defaultViewId;

	public static final String ATTRIBUTE_name="name";
	private String name;

	public static final String ATTRIBUTE_creationDatetime="creationDatetime";
	/**
	 * Neither creationDatetime, createdBy, lastUpdateDatetime nor lastUpdateBy is filled in by
	 * this class; they stay null until the full constructor or a setter supplies them.
	 */
	private Timestamp creationDatetime;

	public static final String ATTRIBUTE_createdBy="createdBy";
	private Long createdBy;

	public static final String ATTRIBUTE_lastUpdateDatetime="lastUpdateDatetime";
	private Timestamp lastUpdateDatetime;

	public static final String ATTRIBUTE_lastUpdateBy="lastUpdateBy";
	private Long lastUpdateBy;

	public static final String ATTRIBUTE_validInd="validInd";
	/**
	 * The Ind, type and status fields are boxed Long values, so each can be null as well as any
	 * number; code that unboxes one into a long must check for null first or get a
	 * NullPointerException.
	 */
	private Long validInd;

	public static final String ATTRIBUTE_catalogSrcType="catalogSrcType";
	private Long catalogSrcType;

	public static final String ATTRIBUTE_reclock="reclock";
	private Long reclock;

	public static final String ATTRIBUTE_publicationUser="publicationUser";
	private String publicationUser;

	public static final String ATTRIBUTE_trackItemHistoryInd="trackItemHistoryInd";
	private Long trackItemHistoryInd;

	public static final String ATTRIBUTE_certificationServiceInd="certificationServiceInd";
	private Long certificationServiceInd;

	public static final String ATTRIBUTE_autoSyncInd="autoSyncInd";
	private Long autoSyncInd;

	public static final String ATTRIBUTE_autoPublishInd="autoPublishInd";
	private Long autoPublishInd;

	public static final String ATTRIBUTE_autoSyncInterval="autoSyncInterval";
	/**
	 * Sync, publish and withdraw each have an Ind, an Interval and a SeedTime field; the class
	 * stores the three independently and does not check that they agree with one another.
	 */
	private Long autoSyncInterval;

	public static final String ATTRIBUTE_autoPublishInterval="autoPublishInterval";
	private Long autoPublishInterval;

	public static final String ATTRIBUTE_autoSyncSeedTime="autoSyncSeedTime";
	private Timestamp autoSyncSeedTime;

	public static final String ATTRIBUTE_autoPublishSeedTime="autoPublishSeedTime";
	private Timestamp autoPublishSeedTime;

	public static final String ATTRIBUTE_systemViewName="systemViewName";
	private String systemViewName;

	public static final String ATTRIBUTE_validationStatus="validationStatus";
	private Long validationStatus;

	public static final String ATTRIBUTE_autoGtinInd="autoGtinInd";
	private Long autoGtinInd;

	public static final String ATTRIBUTE_deriveIndicatorDigitInd="deriveIndicatorDigitInd";
	private Long deriveIndicatorDigitInd;

	public static final String ATTRIBUTE_repositoryType="repositoryType";
	private Long repositoryType;

	public static final String ATTRIBUTE_autoWithdrawInd="autoWithdrawInd";
	private Long autoWithdrawInd;

	public static final String ATTRIBUTE_autoWithdrawInterval="autoWithdrawInterval";
	private Long autoWithdrawInterval;

	public static final String ATTRIBUTE_autoWithdrawSeedTime="autoWithdrawSeedTime";
	private Timestamp autoWithdrawSeedTime;

	public static final String ATTRIBUTE_damUseInd="damUseInd";
	private Long damUseInd;

	public static final String ATTRIBUTE_uuid="uuid";
	/**
	 * The same field is returned by both getUuid and getUUIDValue, so setUuid changes the result
	 * of both.
	 */
	private String uuid;

	public static final String ATTRIBUTE_tabName="tabName";
	/**
	 * Set by the minimal and the full constructor; getTabName(String) falls back to it when no
	 * language-specific value is found.
	 */
	private String tabName;

	public static final String ATTRIBUTE_stagingProductionInd="stagingProductionInd";
	private Long stagingProductionInd;

	public static final String ATTRIBUTE_stagingProdPartnerRepoId="stagingProdPartnerRepoId";
	/**
	 * Refers to another record by bare Long id, not by a BmasterRepository reference, so nothing
	 * here loads or checks that record.
	 */
	private Long stagingProdPartnerRepoId;

	public static final String ATTRIBUTE_includeInDatamart="includeInDatamart";
	private Long includeInDatamart;

	public static final String ATTRIBUTE_validateAfterMultiEditInd="validateAfterMultiEditInd";
	private Long validateAfterMultiEditInd;

	public static final String ATTRIBUTE_sequenceNum="sequenceNum";
	private Long sequenceNum;

	public static final String ATTRIBUTE_damLinkTriggerInd="damLinkTriggerInd";
	private Long damLinkTriggerInd;

	public static final String ATTRIBUTE_damHierarchyNodeValue="damHierarchyNodeValue";
	private String damHierarchyNodeValue;

	public static final String ATTRIBUTE_damLinkIncludeChildrenInd="damLinkIncludeChildrenInd";
	private Long damLinkIncludeChildrenInd;

	public static final String ATTRIBUTE_damLinkCustomClass="damLinkCustomClass";
	private String damLinkCustomClass;

	public static final String ATTRIBUTE_securityContextInd="securityContextInd";
	private Long securityContextInd;

	public static final String ATTRIBUTE_includeSnapshotKvInd="includeSnapshotKvInd";
	private Long includeSnapshotKvInd;

	public static final String ATTRIBUTE_cloneActionInd="cloneActionInd";
	private Long cloneActionInd;

	public static final String ATTRIBUTE_cascadeDeleteActionInd="cascadeDeleteActionInd";
	private Long cascadeDeleteActionInd;

	public static final String ATTRIBUTE_numValidationLevels="numValidationLevels";
	/**
	 * Stored as a Long count with no range check, so zero, negative or null values are kept as
	 * given.
	 */
	private Long numValidationLevels;

	public static final String ATTRIBUTE_variantsEnabledInd="variantsEnabledInd";
	private Long variantsEnabledInd;

	public static final String ATTRIBUTE_variantsLinkRelationshipId="variantsLinkRelationshipId";
	private Long variantsLinkRelationshipId;

	public static final String ATTRIBUTE_snapshotLangInd="snapshotLangInd";
	private Long snapshotLangInd;

	public static final String ATTRIBUTE_validationLevelInteraction="validationLevelInteraction";
	/**
	 * validationLevelInteraction, validationLevelPostAction and validationLevelLabels are not
	 * parameters of any constructor, so only their setters assign them; they start as null.
	 */
	private Long validationLevelInteraction;
	
	public static final String ATTRIBUTE_validationLevelPostAction="validationLevelPostAction";
	private Long validationLevelPostAction;
	
	public static final String ATTRIBUTE_validationLevelLabels="validationLevelLabels";
	private String validationLevelLabels;
	
	public static final String ATTRIBUTE_allLanguages="allLanguages";
	private String allLanguages;
	
	public static final String ATTRIBUTE_workflowSettings="workflowSettings";
	/**
	 * workflowSettings, allLanguages and jsonProperties are plain strings; any structure inside
	 * them is neither parsed nor checked by this class.
	 */
	private String workflowSettings;
	
	public static final String ATTRIBUTE_jsonProperties="jsonProperties";
	private String jsonProperties;
	
	public static final String ATTRIBUTE_bviews="bviews";
	/**
	 * Each collection starts as an empty HashSet with initial capacity 0, so a freshly built
	 * instance returns an empty set rather than null; the table is sized up on the first add.
	 */
	private Set<Bview> bviews = new HashSet<Bview>(0);

	public static final String ATTRIBUTE_bitemSecurities="bitemSecurities";
	private Set<BitemSecurity> bitemSecurities = new HashSet<BitemSecurity>(0);

	public static final String ATTRIBUTE_bvariantsChildAttrMappings="bvariantsChildAttrMappings";
	private Set<BvariantsChildAttrMapping> bvariantsChildAttrMappings = new HashSet<BvariantsChildAttrMapping>(
			0);

	public static final String ATTRIBUTE_bsavedSetRepos="bsavedSetRepos";
	private Set<BsavedSetRepo> bsavedSetRepos = new HashSet<BsavedSetRepo>(0);

	public static final String ATTRIBUTE_bpendingRequestRepos="bpendingRequestRepos";
	/**
	 * The one set the full constructor does not take, so after that constructor it is still this
	 * empty default.
	 */
	private Set<BpendingRequestRepo> bpendingRequestRepos = new HashSet<BpendingRequestRepo>(
			0);

	public static final String ATTRIBUTE_bpubContexts="bpubContexts";
	private Set<BpubContext> bpubContexts = new HashSet<BpubContext>(0);

	public static final String ATTRIBUTE_bCustomerRepositories = "bCustomerRepositories";
	/**
	 * Typed as Set<?>, so callers read its elements as Object and cannot add anything but null
	 * without a cast; its accessors keep the lower-case b after get and set.
	 */
	private Set<?> bCustomerRepositories = new HashSet<Object>(0);
	
	public static final String ATTRIBUTE_bcodeSetAutoCreates="bcodeSetAutoCreates";
	private Set<BcodeSetAutoCreate> bcodeSetAutoCreates = new HashSet<BcodeSetAutoCreate>(
			0);

	public static final String ATTRIBUTE_bjobHistories="bjobHistories";
	private Set<BjobHistory> bjobHistories = new HashSet<BjobHistory>(0);

	public static final String ATTRIBUTE_brepositoryFmtAttrMappings="brepositoryFmtAttrMappings";
	private Set<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappings = new HashSet<BrepositoryFmtAttrMapping>(
			0);

	public static final String ATTRIBUTE_blinkRelationships="blinkRelationships";
	private Set<BlinkRelationship> blinkRelationships = new HashSet<BlinkRelationship>(
			0);

	public static final String ATTRIBUTE_bsavedSets="bsavedSets";
	private Set<BsavedSet> bsavedSets = new HashSet<BsavedSet>(0);

	public static final String ATTRIBUTE_bpubContextMapReps="bpubContextMapReps";
	private Set<BpubContextMapRep> bpubContextMapReps = new HashSet<BpubContextMapRep>(
			0);

	public static final String ATTRIBUTE_brmtDsns="brmtDsns";
	private Set<BrmtDsn> brmtDsns = new HashSet<BrmtDsn>(0);

	public static final String ATTRIBUTE_bcompositeIndexes="bcompositeIndexes";
	private Set<BcompositeIndex> bcompositeIndexes = new HashSet<BcompositeIndex>(
			0);

	public static final String ATTRIBUTE_bimportConfigDetails="bimportConfigDetails";
	private Set<BimportConfigDetail> bimportConfigDetails = new HashSet<BimportConfigDetail>(
			0);

	public static final String ATTRIBUTE_bvalidationHistories="bvalidationHistories";
	private Set<BvalidationHistory> bvalidationHistories = new HashSet<BvalidationHistory>(
			0);

	public static final String ATTRIBUTE_bitemRejects="bitemRejects";
	private Set<BitemReject> bitemRejects = new HashSet<BitemReject>(0);

	public static final String ATTRIBUTE_bjobs="bjobs";
	/**
	 * bjobs and bjobHistories are separate sets; filling one does not touch the other.
	 */
	private Set<Bjob> bjobs = new HashSet<Bjob>(0);

	public static final String ATTRIBUTE_brepositoryLinks="brepositoryLinks";
	private Set<BrepositoryLink> brepositoryLinks = new HashSet<BrepositoryLink>(
			0);
	
	public static final String ATTRIBUTE_buserPreferences="buserPreferences";
	private Set<BuserPreference> buserPreferences = new HashSet<BuserPreference>(0);

	public static final String ATTRIBUTE_battrSecurities="battrSecurities";
	private Set<BattrSecurity> battrSecurities = new HashSet<BattrSecurity>(0);

	public static final String ATTRIBUTE_blinkChildRepositories="blinkChildRepositories";
	private Set<BlinkChildRepository> blinkChildRepositories = new HashSet<BlinkChildRepository>(0);

	public static final String ATTRIBUTE_bsummaryAttrs="bsummaryAttrs";
	private Set<BsummaryAttr> bsummaryAttrs = new HashSet<BsummaryAttr>(0);

	public static final String ATTRIBUTE_btextSearchConfigs="btextSearchConfigs";
	/**
	 * A set added after this one also needs its own getter and setter, and it is not covered by
	 * the full constructor unless a parameter and an assignment are added there too.
	 */
	private Set<BtextSearchConfig> btextSearchConfigs = new HashSet<BtextSearchConfig>(0);

	// Constructors

	/** default constructor */
	public BmasterRepository()
	{}

	/** minimal constructor */
	public BmasterRepository(String name, String tabName)
	{
		// Only name and tabName are set; masterRepositoryId stays null, so getPrimaryKeyValue
		// returns 0 and keyEquals reports this instance equal to any other instance that has no
		// id.
		this.name = name;
		this.tabName = tabName;
	}

	/**
	 * Every argument is assigned directly: a null Set argument replaces the empty default with
	 * null, so a later getBviews().add would throw NullPointerException, and the caller's sets are
	 * stored, not copied, so later changes to them show through here. masterRepositoryId,
	 * bpendingRequestRepos, the three validationLevel fields and jsonProperties are not parameters
	 * and keep their defaults.
	 */
	public BmasterRepository(BtransmissionOption btransmissionOption,
			BrepositoryGroup brepositoryGroup,
			BtradingPartner btradingPartnerByTargetTradingPartnerId,
			BformatAttr bformatAttr,
			BtradingPartner btradingPartnerByOwnerTradingPartnerId,
			Bprofile bprofile, String description, Long defaultViewId,
			String name, Timestamp creationDatetime, Long createdBy,
			Timestamp lastUpdateDatetime, Long lastUpdateBy, Long validInd,
			Long catalogSrcType, Long reclock, String publicationUser,
			Long trackItemHistoryInd, Long certificationServiceInd,
			Long autoSyncInd, Long autoPublishInd, Long autoSyncInterval,
			Long autoPublishInterval, Timestamp autoSyncSeedTime,
			Timestamp autoPublishSeedTime, String systemViewName,
			Long validationStatus, Long autoGtinInd,
			Long deriveIndicatorDigitInd, Long repositoryType,
			Long autoWithdrawInd, Long autoWithdrawInterval,
			Timestamp autoWithdrawSeedTime, Long damUseInd, String uuid,
			String tabName, Long stagingProductionInd,
			Long stagingProdPartnerRepoId, Long includeInDatamart,
			Long validateAfterMultiEditInd, Long sequenceNum,
			Long damLinkTriggerInd, String damHierarchyNodeValue,
			Long damLinkIncludeChildrenInd, String damLinkCustomClass,
			Long securityContextInd, Long includeSnapshotKvInd,
			Long cloneActionInd, Long cascadeDeleteActionInd,
			Long numValidationLevels, Long variantsEnabledInd,
			Long variantsLinkRelationshipId, Long snapshotLangInd, 
			String allLanguages, String workflowSettings,
			Set<Bview> bviews,
			Set<BitemSecurity> bitemSecurities,
			Set<BvariantsChildAttrMapping> bvariantsChildAttrMappings,
			Set<BsavedSetRepo> bsavedSetRepos,
			Set<BpubContext> bpubContexts,
			Set<?> bCustomerRepositories,
			Set<BcodeSetAutoCreate> bcodeSetAutoCreates,
			Set<BjobHistory> bjobHistories,
			Set<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappings,
			Set<BlinkRelationship> blinkRelationships,
			Set<BsavedSet> bsavedSets,
			Set<BpubContextMapRep> bpubContextMapReps,
			Set<BrmtDsn> brmtDsns,
			Set<BcompositeIndex> bcompositeIndexes,
			Set<BimportConfigDetail> bimportConfigDetails,
			Set<BvalidationHistory> bvalidationHistories,
			Set<BitemReject> bitemRejects, Set<Bjob> bjobs,
			Set<BrepositoryLink> brepositoryLinks, 
			Set<BuserPreference> buserPreferences,
			Set<BattrSecurity> battrSecurities,
			Set<BlinkChildRepository> blinkChildRepositories,
			Set<BsummaryAttr> bsummaryAttrs,
			Set<BtextSearchConfig> btextSearchConfigs)
	{
		// Assignments follow the parameter order; because many neighbouring parameters share the
		// type Long or String, a caller that shifts one argument still compiles but fills the
		// wrong field.
		this.btransmissionOption = btransmissionOption;
		this.brepositoryGroup = brepositoryGroup;
		this.btradingPartnerByTargetTradingPartnerId = btradingPartnerByTargetTradingPartnerId;
		this.bformatAttr = bformatAttr;
		this.btradingPartnerByOwnerTradingPartnerId = btradingPartnerByOwnerTradingPartnerId;
		this.bprofile = bprofile;
		this.description = description;
		this.defaultViewId = defaultViewId;
		this.name = name;
		this.creationDatetime = creationDatetime;
		this.createdBy = createdBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.validInd = validInd;
		this.catalogSrcType = catalogSrcType;
		this.reclock = reclock;
		this.publicationUser = publicationUser;
		this.trackItemHistoryInd = trackItemHistoryInd;
		this.certificationServiceInd = certificationServiceInd;
		this.autoSyncInd = autoSyncInd;
		this.autoPublishInd = autoPublishInd;
		this.autoSyncInterval = autoSyncInterval;
		this.autoPublishInterval = autoPublishInterval;
		this.autoSyncSeedTime = autoSyncSeedTime;
		this.autoPublishSeedTime = autoPublishSeedTime;
		this.systemViewName = systemViewName;
		this.validationStatus = validationStatus;
		this.autoGtinInd = autoGtinInd;
		this.deriveIndicatorDigitInd = deriveIndicatorDigitInd;
		this.repositoryType = repositoryType;
		this.autoWithdrawInd = autoWithdrawInd;
		this.autoWithdrawInterval = autoWithdrawInterval;
		this.autoWithdrawSeedTime = autoWithdrawSeedTime;
		this.damUseInd = damUseInd;
		this.uuid = uuid;
		this.tabName = tabName;
		this.stagingProductionInd = stagingProductionInd;
		this.stagingProdPartnerRepoId = stagingProdPartnerRepoId;
		this.includeInDatamart = includeInDatamart;
		this.validateAfterMultiEditInd = validateAfterMultiEditInd;
		this.sequenceNum = sequenceNum;
		this.damLinkTriggerInd = damLinkTriggerInd;
		this.damHierarchyNodeValue = damHierarchyNodeValue;
		this.damLinkIncludeChildrenInd = damLinkIncludeChildrenInd;
		this.damLinkCustomClass = damLinkCustomClass;
		this.securityContextInd = securityContextInd;
		this.includeSnapshotKvInd = includeSnapshotKvInd;
		this.cloneActionInd = cloneActionInd;
		this.cascadeDeleteActionInd = cascadeDeleteActionInd;
		this.numValidationLevels = numValidationLevels;
		this.variantsEnabledInd = variantsEnabledInd;
		this.variantsLinkRelationshipId = variantsLinkRelationshipId;
		this.snapshotLangInd = snapshotLangInd;
		this.allLanguages = allLanguages;
		this.workflowSettings = workflowSettings;
		// From here on the sets are kept by reference, so this object and the caller share them.
		this.bviews = bviews;
		this.bitemSecurities = bitemSecurities;
		this.bvariantsChildAttrMappings = bvariantsChildAttrMappings;
		this.bsavedSetRepos = bsavedSetRepos;
		this.bpubContexts = bpubContexts;
		this.bCustomerRepositories = bCustomerRepositories;
		this.bcodeSetAutoCreates = bcodeSetAutoCreates;
		this.bjobHistories = bjobHistories;
		this.brepositoryFmtAttrMappings = brepositoryFmtAttrMappings;
		this.blinkRelationships = blinkRelationships;
		this.bsavedSets = bsavedSets;
		this.bpubContextMapReps = bpubContextMapReps;
		this.brmtDsns = brmtDsns;
		this.bcompositeIndexes = bcompositeIndexes;
		this.bimportConfigDetails = bimportConfigDetails;
		this.bvalidationHistories = bvalidationHistories;
		this.bitemRejects = bitemRejects;
		this.bjobs = bjobs;
		this.brepositoryLinks = brepositoryLinks;
		this.buserPreferences = buserPreferences;
		this.battrSecurities = battrSecurities;
		this.blinkChildRepositories = blinkChildRepositories;
		this.bsummaryAttrs = bsummaryAttrs;
		this.btextSearchConfigs = btextSearchConfigs;
	}

	/**
	 * Null until set, either by setMasterRepositoryId or by whatever loads the record; no
	 * constructor takes it.
	 */
	public Long getMasterRepositoryId() {
		return this.masterRepositoryId;
	}

	/**
	 * Changing the id changes hashCode, so an instance must not be re-keyed while it sits in a
	 * HashSet or serves as a HashMap key, or later lookups will miss it.
	 */
	public void setMasterRepositoryId(Long masterRepositoryId) {
		this.masterRepositoryId = masterRepositoryId;
	}
	
	/**
	 * Prints only the class name, identity hash and id in ToStringBuilder's default style, for
	 * example com.mitevan.epim.shared.model.BmasterRepository@1b6d3586[masterRepositoryId=42]; no
	 * other field appears.
	 */
	public String toString() {
        return new ToStringBuilder(this)
            .append("masterRepositoryId", getMasterRepositoryId())
            .toString();
    }
	
	/**
	 * Compares only masterRepositoryId. It returns false for null or any object that is not a
	 * BmasterRepository, because instanceof is false for null; it returns true when both ids are
	 * equal Longs and also when both are null, so two unsaved instances match. Subclass instances
	 * pass the instanceof test. equals itself is not declared in this class.
	 */
	public boolean keyEquals(Object other) {
            if ( !(other instanceof BmasterRepository) ) return false;
            BmasterRepository castOther = (BmasterRepository) other;
            return new EqualsBuilder()
                .append(this.getMasterRepositoryId(), castOther.getMasterRepositoryId())
            	.isEquals();
    }
	
    /**
     * Built from the id alone with HashCodeBuilder's default seed 17 and multiplier 37: a null id
     * gives 17*37 = 629, and id 5 gives 629 + 5 = 634. Since it reads the same single field as
     * keyEquals, two instances that keyEquals accepts always get the same hash.
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getMasterRepositoryId())
            .toHashCode();
    }
    
    /**
     * Returns the constant, not the runtime class name, so a subclass reports the same entity name
     * unless it overrides this.
     */
    public String getEntityName() {
   	 return BmasterRepository.ENTITY_NAME;
    }
    
	/**
	 * Unboxes the id and returns 0 when it is null, so callers cannot tell an unsaved instance
	 * from one whose id really is 0.
	 */
	public long getPrimaryKeyValue() {
		if (this.masterRepositoryId != null) {
			return this.masterRepositoryId;
		}

        return 0;
	}
    
	/**
	 * Reads the same uuid field as getUuid; a null uuid comes back as null.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}
    
    /**
     * Returns the property-style name, not the converted column name that getSQLPrimaryKeyName
     * gives.
     */
    public String getPrimaryKeyName() {
   	 return BmasterRepository.PRIMARY_KEY_COLUMN;
	}
	
	// Converts the camel-case key name to its upper-case, underscore-separated column name.
	public String getSQLPrimaryKeyName() {
	        
	        
	        // The result is built by string concatenation one character at a time and recomputed
	        // on every call, though the input is a constant and so the output never changes.
	        String retString = "";
	        String priKeyCol = BmasterRepository.PRIMARY_KEY_COLUMN ; 
	        
	        for (int index = 0; index < priKeyCol.length(); index++) {
	            
	            char chr = priKeyCol.charAt(index);
	            Character c = new Character(chr);
	            
	            // The first character is upper-cased without an underscore even when it is already
	            // upper case, so a leading capital never produces a leading underscore.
	            if (index == 0) {
	              retString += c.toString().toUpperCase();	              
	            } 
	            else if (Character.isLowerCase(chr)) {
	                retString += c.toString().toUpperCase();	                
	            } 
	            else if (Character.isUpperCase(chr)) {
	                retString += "_" + c.toString().toUpperCase() ;	                
	            }
	          
	           
	        }
	           
	        
	        return retString;
	 }

	public BtransmissionOption getBtransmissionOption() {
		return this.btransmissionOption;
	}

	/**
	 * Like the other setters here, this stores the given reference with no copy and no null check;
	 * passing null clears the association.
	 */
	public void setBtransmissionOption(BtransmissionOption btransmissionOption) {
		this.btransmissionOption = btransmissionOption;
	}

	public BrepositoryGroup getBrepositoryGroup() {
		return this.brepositoryGroup;
	}

	public void setBrepositoryGroup(BrepositoryGroup brepositoryGroup) {
		this.brepositoryGroup = brepositoryGroup;
	}

	public BtradingPartner getBtradingPartnerByTargetTradingPartnerId() {
		return this.btradingPartnerByTargetTradingPartnerId;
	}

	/**
	 * Replaces only the target partner; the owner partner field is left as it was.
	 */
	public void setBtradingPartnerByTargetTradingPartnerId(
			BtradingPartner btradingPartnerByTargetTradingPartnerId) {
		this.btradingPartnerByTargetTradingPartnerId = btradingPartnerByTargetTradingPartnerId;
	}

	public BformatAttr getBformatAttr() {
		return this.bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public BtradingPartner getBtradingPartnerByOwnerTradingPartnerId() {
		return this.btradingPartnerByOwnerTradingPartnerId;
	}

	/**
	 * Replaces only the owner partner; the target partner field is left as it was.
	 */
	public void setBtradingPartnerByOwnerTradingPartnerId(
			BtradingPartner btradingPartnerByOwnerTradingPartnerId) {
		this.btradingPartnerByOwnerTradingPartnerId = btradingPartnerByOwnerTradingPartnerId;
	}

	public Bprofile getBprofile() {
		return this.bprofile;
	}

	public void setBprofile(Bprofile bprofile) {
		this.bprofile = bprofile;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getDefaultViewId() {
		return this.defaultViewId;
	}

	/**
	 * Stores the id without checking it against the bviews set.
	 */
	public void setDefaultViewId(Long defaultViewId) {
		this.defaultViewId = defaultViewId;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Changes only the base name; getName(String) still prefers a language-specific value when the
	 * inherited lookup finds one.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public Timestamp getCreationDatetime() {
		return this.creationDatetime;
	}

	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public Long getCreatedBy() {
		return this.createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getLastUpdateDatetime() {
		return this.lastUpdateDatetime;
	}

	/**
	 * Timestamp is mutable and both getter and setter pass the same object, so a caller that later
	 * calls setTime on it changes this record's value too.
	 */
	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Long getLastUpdateBy() {
		return this.lastUpdateBy;
	}

	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public Long getValidInd() {
		return this.validInd;
	}

	/**
	 * Like every Long setter here, this accepts null, which later unboxing code has to handle.
	 */
	public void setValidInd(Long validInd) {
		this.validInd = validInd;
	}

	public Long getCatalogSrcType() {
		return this.catalogSrcType;
	}

	public void setCatalogSrcType(Long catalogSrcType) {
		this.catalogSrcType = catalogSrcType;
	}

	public Long getReclock() {
		return this.reclock;
	}

	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

	public String getPublicationUser() {
		return this.publicationUser;
	}

	public void setPublicationUser(String publicationUser) {
		this.publicationUser = publicationUser;
	}

	public Long getTrackItemHistoryInd() {
		return this.trackItemHistoryInd;
	}

	public void setTrackItemHistoryInd(Long trackItemHistoryInd) {
		this.trackItemHistoryInd = trackItemHistoryInd;
	}

	public Long getCertificationServiceInd() {
		return this.certificationServiceInd;
	}

	public void setCertificationServiceInd(Long certificationServiceInd) {
		this.certificationServiceInd = certificationServiceInd;
	}

	public Long getAutoSyncInd() {
		return this.autoSyncInd;
	}

	public void setAutoSyncInd(Long autoSyncInd) {
		this.autoSyncInd = autoSyncInd;
	}

	public Long getAutoPublishInd() {
		return this.autoPublishInd;
	}

	public void setAutoPublishInd(Long autoPublishInd) {
		this.autoPublishInd = autoPublishInd;
	}

	public Long getAutoSyncInterval() {
		return this.autoSyncInterval;
	}

	/**
	 * The interval is stored as given; this class applies no unit, default or lower bound.
	 */
	public void setAutoSyncInterval(Long autoSyncInterval) {
		this.autoSyncInterval = autoSyncInterval;
	}

	public Long getAutoPublishInterval() {
		return this.autoPublishInterval;
	}

	public void setAutoPublishInterval(Long autoPublishInterval) {
		this.autoPublishInterval = autoPublishInterval;
	}

	public Timestamp getAutoSyncSeedTime() {
		return this.autoSyncSeedTime;
	}

	/**
	 * The seed time is stored independently of autoSyncInd and autoSyncInterval; setting one
	 * leaves the others unchanged.
	 */
	public void setAutoSyncSeedTime(Timestamp autoSyncSeedTime) {
		this.autoSyncSeedTime = autoSyncSeedTime;
	}

	public Timestamp getAutoPublishSeedTime() {
		return this.autoPublishSeedTime;
	}

	public void setAutoPublishSeedTime(Timestamp autoPublishSeedTime) {
		this.autoPublishSeedTime = autoPublishSeedTime;
	}

	public String getSystemViewName() {
		return this.systemViewName;
	}

	public void setSystemViewName(String systemViewName) {
		this.systemViewName = systemViewName;
	}

	public Long getValidationStatus() {
		return this.validationStatus;
	}

	public void setValidationStatus(Long validationStatus) {
		this.validationStatus = validationStatus;
	}

	public Long getAutoGtinInd() {
		return this.autoGtinInd;
	}

	public void setAutoGtinInd(Long autoGtinInd) {
		this.autoGtinInd = autoGtinInd;
	}

	public Long getDeriveIndicatorDigitInd() {
		return this.deriveIndicatorDigitInd;
	}

	public void setDeriveIndicatorDigitInd(Long deriveIndicatorDigitInd) {
		this.deriveIndicatorDigitInd = deriveIndicatorDigitInd;
	}

	public Long getRepositoryType() {
		return this.repositoryType;
	}

	public void setRepositoryType(Long repositoryType) {
		this.repositoryType = repositoryType;
	}

	public Long getAutoWithdrawInd() {
		return this.autoWithdrawInd;
	}

	public void setAutoWithdrawInd(Long autoWithdrawInd) {
		this.autoWithdrawInd = autoWithdrawInd;
	}

	public Long getAutoWithdrawInterval() {
		return this.autoWithdrawInterval;
	}

	public void setAutoWithdrawInterval(Long autoWithdrawInterval) {
		this.autoWithdrawInterval = autoWithdrawInterval;
	}

	public Timestamp getAutoWithdrawSeedTime() {
		return this.autoWithdrawSeedTime;
	}

	/**
	 * Timestamp is shared by reference here as well, so changes made by the caller afterwards show
	 * through.
	 */
	public void setAutoWithdrawSeedTime(Timestamp autoWithdrawSeedTime) {
		this.autoWithdrawSeedTime = autoWithdrawSeedTime;
	}

	public Long getDamUseInd() {
		return this.damUseInd;
	}

	public void setDamUseInd(Long damUseInd) {
		this.damUseInd = damUseInd;
	}

	public String getUuid() {
		return this.uuid;
	}

	/**
	 * Changes what both getUuid and getUUIDValue return.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTabName() {
		return this.tabName;
	}

	public void setTabName(String tabName) {
		// Changes the fallback used by getTabName(String) when no language-specific tab name is
		// found.
		this.tabName = tabName;
	}

	public Long getStagingProductionInd() {
		return this.stagingProductionInd;
	}

	public void setStagingProductionInd(Long stagingProductionInd) {
		this.stagingProductionInd = stagingProductionInd;
	}

	public Long getStagingProdPartnerRepoId() {
		return this.stagingProdPartnerRepoId;
	}

	/**
	 * Takes a bare id; nothing here loads or checks the record it refers to.
	 */
	public void setStagingProdPartnerRepoId(Long stagingProdPartnerRepoId) {
		this.stagingProdPartnerRepoId = stagingProdPartnerRepoId;
	}

	public Long getIncludeInDatamart() {
		return this.includeInDatamart;
	}

	public void setIncludeInDatamart(Long includeInDatamart) {
		this.includeInDatamart = includeInDatamart;
	}

	public Long getValidateAfterMultiEditInd() {
		return this.validateAfterMultiEditInd;
	}

	public void setValidateAfterMultiEditInd(Long validateAfterMultiEditInd) {
		this.validateAfterMultiEditInd = validateAfterMultiEditInd;
	}

	public Long getSequenceNum() {
		return this.sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public Long getDamLinkTriggerInd() {
		return this.damLinkTriggerInd;
	}

	public void setDamLinkTriggerInd(Long damLinkTriggerInd) {
		this.damLinkTriggerInd = damLinkTriggerInd;
	}

	public String getDamHierarchyNodeValue() {
		return this.damHierarchyNodeValue;
	}

	public void setDamHierarchyNodeValue(String damHierarchyNodeValue) {
		this.damHierarchyNodeValue = damHierarchyNodeValue;
	}

	public Long getDamLinkIncludeChildrenInd() {
		return this.damLinkIncludeChildrenInd;
	}

	public void setDamLinkIncludeChildrenInd(Long damLinkIncludeChildrenInd) {
		this.damLinkIncludeChildrenInd = damLinkIncludeChildrenInd;
	}

	public String getDamLinkCustomClass() {
		return this.damLinkCustomClass;
	}

	public void setDamLinkCustomClass(String damLinkCustomClass) {
		this.damLinkCustomClass = damLinkCustomClass;
	}

	public Long getSecurityContextInd() {
		return this.securityContextInd;
	}

	public void setSecurityContextInd(Long securityContextInd) {
		this.securityContextInd = securityContextInd;
	}

	public Long getIncludeSnapshotKvInd() {
		return this.includeSnapshotKvInd;
	}

	public void setIncludeSnapshotKvInd(Long includeSnapshotKvInd) {
		this.includeSnapshotKvInd = includeSnapshotKvInd;
	}

	public Long getCloneActionInd() {
		return this.cloneActionInd;
	}

	public void setCloneActionInd(Long cloneActionInd) {
		this.cloneActionInd = cloneActionInd;
	}

	public Long getCascadeDeleteActionInd() {
		return this.cascadeDeleteActionInd;
	}

	public void setCascadeDeleteActionInd(Long cascadeDeleteActionInd) {
		this.cascadeDeleteActionInd = cascadeDeleteActionInd;
	}

	public Long getNumValidationLevels() {
		return this.numValidationLevels;
	}

	/**
	 * Does not adjust validationLevelLabels or the other validation-level fields to match a new
	 * count.
	 */
	public void setNumValidationLevels(Long numValidationLevels) {
		this.numValidationLevels = numValidationLevels;
	}

	public Long getVariantsEnabledInd() {
		return this.variantsEnabledInd;
	}

	public void setVariantsEnabledInd(Long variantsEnabledInd) {
		this.variantsEnabledInd = variantsEnabledInd;
	}

	public Long getVariantsLinkRelationshipId() {
		return this.variantsLinkRelationshipId;
	}

	public void setVariantsLinkRelationshipId(Long variantsLinkRelationshipId) {
		this.variantsLinkRelationshipId = variantsLinkRelationshipId;
	}

	public Long getSnapshotLangInd() {
		return this.snapshotLangInd;
	}

	public void setSnapshotLangInd(Long snapshotLangInd) {
		this.snapshotLangInd = snapshotLangInd;
	}

	public Long getValidationLevelInteraction() {
		return validationLevelInteraction;
	}

	/**
	 * No constructor takes this value, so this setter is the only place the class assigns it.
	 */
	public void setValidationLevelInteraction(Long value) {
		this.validationLevelInteraction = value;
	}
	
	public Long getValidationLevelPostAction() {
		return validationLevelPostAction;
	}

	public void setValidationLevelPostAction(Long value) {
		this.validationLevelPostAction = value;
	}
	
	public String getValidationLevelLabels() {
		return validationLevelLabels;
	}

	/**
	 * The labels string is stored as given; it is not split or checked against
	 * numValidationLevels.
	 */
	public void setValidationLevelLabels(String value) {
		this.validationLevelLabels = value;
	}
	
	public String getAllLanguages() {
		return allLanguages;
	}

	public void setAllLanguages(String allLanguages) {
		this.allLanguages = allLanguages;
	}

	/**
	 * Returns the live set, not a copy; adding to or removing from it changes this object's
	 * collection directly.
	 */
	public Set<Bview> getBviews() {
		return this.bviews;
	}

	/**
	 * Replaces the whole set reference; a null argument makes later getBviews callers receive null
	 * instead of an empty set.
	 */
	public void setBviews(Set<Bview> bviews) {
		this.bviews = bviews;
	}

	public Set<BitemSecurity> getBitemSecurities() {
		return this.bitemSecurities;
	}

	public void setBitemSecurities(Set<BitemSecurity> bitemSecurities) {
		this.bitemSecurities = bitemSecurities;
	}

	public Set<BvariantsChildAttrMapping> getBvariantsChildAttrMappings() {
		return this.bvariantsChildAttrMappings;
	}

	public void setBvariantsChildAttrMappings(
			Set<BvariantsChildAttrMapping> bvariantsChildAttrMappings) {
		this.bvariantsChildAttrMappings = bvariantsChildAttrMappings;
	}

	public Set<BsavedSetRepo> getBsavedSetRepos() {
		return this.bsavedSetRepos;
	}

	public void setBsavedSetRepos(Set<BsavedSetRepo> bsavedSetRepos) {
		this.bsavedSetRepos = bsavedSetRepos;
	}

	/**
	 * Before setBpendingRequestRepos is called this is the empty default set, since no constructor
	 * assigns it.
	 */
	public Set<BpendingRequestRepo> getBpendingRequestRepos() {
		return this.bpendingRequestRepos;
	}

	public void setBpendingRequestRepos(
			Set<BpendingRequestRepo> bpendingRequestRepos) {
		this.bpendingRequestRepos = bpendingRequestRepos;
	}

	public Set<BpubContext> getBpubContexts() {
		return this.bpubContexts;
	}

	public void setBpubContexts(Set<BpubContext> bpubContexts) {
		this.bpubContexts = bpubContexts;
	}

	/**
	 * Elements come back as Object because of the Set<?> type; the caller must cast them.
	 */
	public Set<?> getbCustomerRepositories() {
		return bCustomerRepositories;
	}

	/**
	 * Accepts a set of any element type, and the set is kept by reference like the others.
	 */
	public void setbCustomerRepositories(Set<?> bCustomerRepositories) {
		this.bCustomerRepositories = bCustomerRepositories;
	}

	public Set<BcodeSetAutoCreate> getBcodeSetAutoCreates() {
		return this.bcodeSetAutoCreates;
	}

	public void setBcodeSetAutoCreates(Set<BcodeSetAutoCreate> bcodeSetAutoCreates) {
		this.bcodeSetAutoCreates = bcodeSetAutoCreates;
	}



	public Set<BjobHistory> getBjobHistories() {
		return this.bjobHistories;
	}

	public void setBjobHistories(Set<BjobHistory> bjobHistories) {
		this.bjobHistories = bjobHistories;
	}

	/**
	 * Returns the live set, so changes made through it are seen by every holder of this object.
	 */
	public Set<BrepositoryFmtAttrMapping> getBrepositoryFmtAttrMappings() {
		return this.brepositoryFmtAttrMappings;
	}

	public void setBrepositoryFmtAttrMappings(
			Set<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappings) {
		this.brepositoryFmtAttrMappings = brepositoryFmtAttrMappings;
	}

	public Set<BlinkRelationship> getBlinkRelationships() {
		return this.blinkRelationships;
	}

	public void setBlinkRelationships(Set<BlinkRelationship> blinkRelationships) {
		this.blinkRelationships = blinkRelationships;
	}

	public Set<BsavedSet> getBsavedSets() {
		return this.bsavedSets;
	}

	public void setBsavedSets(Set<BsavedSet> bsavedSets) {
		this.bsavedSets = bsavedSets;
	}

	public Set<BpubContextMapRep> getBpubContextMapReps() {
		return this.bpubContextMapReps;
	}

	public void setBpubContextMapReps(Set<BpubContextMapRep> bpubContextMapReps) {
		this.bpubContextMapReps = bpubContextMapReps;
	}

	public Set<BrmtDsn> getBrmtDsns() {
		return this.brmtDsns;
	}

	/**
	 * Replaces the set reference; the set that was held before is not cleared or changed.
	 */
	public void setBrmtDsns(Set<BrmtDsn> brmtDsns) {
		this.brmtDsns = brmtDsns;
	}

	public Set<BcompositeIndex> getBcompositeIndexes() {
		return this.bcompositeIndexes;
	}

	public void setBcompositeIndexes(Set<BcompositeIndex> bcompositeIndexes) {
		this.bcompositeIndexes = bcompositeIndexes;
	}

	public Set<BimportConfigDetail> getBimportConfigDetails() {
		return this.bimportConfigDetails;
	}

	public void setBimportConfigDetails(
			Set<BimportConfigDetail> bimportConfigDetails) {
		this.bimportConfigDetails = bimportConfigDetails;
	}

	public Set<BvalidationHistory> getBvalidationHistories() {
		return this.bvalidationHistories;
	}

	public void setBvalidationHistories(
			Set<BvalidationHistory> bvalidationHistories) {
		this.bvalidationHistories = bvalidationHistories;
	}

	public Set<BitemReject> getBitemRejects() {
		return this.bitemRejects;
	}

	public void setBitemRejects(Set<BitemReject> bitemRejects) {
		this.bitemRejects = bitemRejects;
	}

	public Set<Bjob> getBjobs() {
		return this.bjobs;
	}

	/**
	 * A null argument leaves this field null rather than empty.
	 */
	public void setBjobs(Set<Bjob> bjobs) {
		this.bjobs = bjobs;
	}

	public Set<BrepositoryLink> getBrepositoryLinks() {
		return this.brepositoryLinks;
	}

	public void setBrepositoryLinks(
			Set<BrepositoryLink> brepositoryLinks) {
		this.brepositoryLinks = brepositoryLinks;
	}
	
	public Set<BuserPreference> getBuserPreferences() {
		return this.buserPreferences;
	}

	public void setBuserPreferences(
			Set<BuserPreference> buserPreferences) {
		this.buserPreferences = buserPreferences;
	}
	
	public Set<BattrSecurity> getBattrSecurities() {
		return this.battrSecurities;
	}

	public void setBattrSecurities(
			Set<BattrSecurity> battrSecurities) {
		this.battrSecurities = battrSecurities;
	}

	public Set<BlinkChildRepository> getBlinkChildRepositories() {
		return this.blinkChildRepositories;
	}

	public void setBlinkChildRepositories(
			Set<BlinkChildRepository> blinkChildRepositories) {
		this.blinkChildRepositories = blinkChildRepositories;
	}

	public Set<BsummaryAttr> getBsummaryAttrs() {
		return this.bsummaryAttrs;
	}

	public void setBsummaryAttrs(Set<BsummaryAttr> bsummaryAttrs) {
		this.bsummaryAttrs = bsummaryAttrs;
	}

	/**
	 * Returns the live set held in the field, which may be null if a null was passed in earlier.
	 */
	public Set<BtextSearchConfig> getBtextSearchConfigs() {
		return this.btextSearchConfigs;
	}

	public void setBtextSearchConfigs(Set<BtextSearchConfig> btextSearchConfigs) {
		this.btextSearchConfigs = btextSearchConfigs;
	}	
	
	/**
	 * Asks the inherited getNameByLanguage for a language-specific name and falls back to the name
	 * field only when that returns null; an empty string is returned as is, and if both are null
	 * the result is null.
	 */
	public String getName(String languageExt) {

		String retValue = getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.name;
		}
		return retValue;
	}
	/**
	 * Same fallback as getName(String): the inherited getDescriptionByLanguage result wins unless
	 * it is null, in which case the description field is returned, itself possibly null.
	 */
	public String getDescription(String languageExt) {

		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.description;
		}
		return retValue;
	}

	/**
	 * Returns the same id as getMasterRepositoryId, including null for an unsaved instance,
	 * whereas getPrimaryKeyValue gives 0 in that case.
	 */
	public Long getRepositoryId() {
		return this.masterRepositoryId;
	}
	/**
	 * True only when canRead holds and at least one of canEdit or canAddItems holds. The && and ||
	 * short-circuit, so when canRead is false neither other method runs, and when canEdit is true
	 * canAddItems is skipped. Example: read yes, edit no, add yes gives true; read no gives false
	 * whatever the other two say.
	 */
	public boolean canEditItems() {
		boolean retValue = false;

		if (canRead() && (canEdit() || canAddItems())) {
			retValue = true;
		}
		
		return retValue;
	}

	/**
	 * The inherited getTabNameByLanguage result is used unless it is null, then the tabName field
	 * set by the constructors; an empty string is not treated as missing.
	 */
	public String getTabName(String languageExt) {

		String retValue = getTabNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.tabName;
		}
		return retValue;
	}
	
	/**
	 * Returned exactly as stored; the class never parses the settings string.
	 */
	public String getWorkflowSettings() {
		return this.workflowSettings;
	}

	public void setWorkflowSettings(String workflowSettings) {
		this.workflowSettings = workflowSettings;
	}
	
    /**
     * Not a parameter of any constructor, so it is null until setJsonProperties runs.
     */
    public String getJsonProperties() {
        return jsonProperties;
    }

    /**
     * Stores the string as given with no JSON validation, so malformed text is kept unchanged.
     */
    public void setJsonProperties(String jsonProperties) {
        this.jsonProperties = jsonProperties;
    }
}
