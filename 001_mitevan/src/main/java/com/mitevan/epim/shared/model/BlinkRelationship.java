/*
 * Holds one link relationship record: its scalar columns, four single references to related
 * objects and many sets of related child objects. Identity depends only on linkRelationshipId,
 * which toString, keyEquals and hashCode all read. getSQLPrimaryKeyName builds a database-style
 * column name from the PRIMARY_KEY_COLUMN attribute name. The localized name and description
 * getters fall back to the plain fields when no translation is found. Most sets start as empty
 * HashSets and are later replaced wholesale by setters or the full constructor, while bproperties
 * starts as null.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The attribute-name constants match their field names, so code can refer to properties by name
 * without repeating string literals.
 */
public class BlinkRelationship extends BaseValueObject implements Serializable {

	/**
	 * Class<CODE>BlinkRelationship</CODE> class variables
	 */

	// Primary key attribute name(s) for this table
	public static final String ENTITY_NAME = "BlinkRelationship";
	public static final String ATTRIBUTE_linkRelationshipId = "linkRelationshipId";
	/**
	 * Points at the attribute name, not a column name; getSQLPrimaryKeyName turns this value into
	 * column form, so renaming the attribute constant also changes the derived column name.
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_linkRelationshipId;
	/**
	 * Null until assigned through setLinkRelationshipId. None of the constructors set it, and
	 * while it is null getPrimaryKeyValue reports 0.
	 */
	private Long linkRelationshipId;

	// bi-directional many-to-one association to BformatAttr
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;

	// bi-directional many-to-one association to BmasterRepository
	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;

	// bi-directional many-to-one association to BcodeSet
	public static final String ATTRIBUTE_bcodeSet = "bcodeSet";
	private BcodeSet bcodeSet;

	// bi-directional many-to-one association to BattrGroup
	public static final String ATTRIBUTE_battrGroup = "battrGroup";
	private BattrGroup battrGroup;

	public static final String ATTRIBUTE_name = "name";
	private String name;

	public static final String ATTRIBUTE_description = "description";
	private String description;

	public static final String ATTRIBUTE_linkTypeCode = "linkTypeCode";
	private String linkTypeCode;

	public static final String ATTRIBUTE_subTypeCode = "subTypeCode";
	private String subTypeCode;

	public static final String ATTRIBUTE_editorDisplayParentInd = "editorDisplayParentInd";
	private Long editorDisplayParentInd;

	public static final String ATTRIBUTE_editorDisplayChildInd = "editorDisplayChildInd";
	private Long editorDisplayChildInd;

	public static final String ATTRIBUTE_uuid = "uuid";
	private String uuid;

	public static final String ATTRIBUTE_finalLinkRelId = "finalLinkRelId";
	private Long finalLinkRelId;

	public static final String ATTRIBUTE_userPreferenceId = "userPreferenceId";
	private Long userPreferenceId;

	public static final String ATTRIBUTE_generalDisplayInd = "generalDisplayInd";
	private Long generalDisplayInd;

	public static final String ATTRIBUTE_rowsPerPage = "rowsPerPage";
	private Long rowsPerPage;

	public static final String ATTRIBUTE_windowDisplayHeight = "windowDisplayHeight";
	private Long windowDisplayHeight;

	public static final String ATTRIBUTE_maxLinkCount = "maxLinkCount";
	private Long maxLinkCount;

	public static final String ATTRIBUTE_sortAscDescCode = "sortAscDescCode";
	private String sortAscDescCode;

	public static final String ATTRIBUTE_jsonProperties = "jsonProperties";
	private String jsonProperties;

	// bi-directional one-to-many association to BuserPrefDisplayAttr
	public static final String ATTRIBUTE_buserPrefDisplayAttrs = "buserPrefDisplayAttrs";
	/**
	 * Each one-to-many set starts empty with initial capacity 0, so its getter returns an empty
	 * set rather than null unless a setter or the full constructor stores a null.
	 */
	private Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs = new HashSet<BuserPrefDisplayAttr>(0);

	// bi-directional one-to-many association to BimportConfigLink
	public static final String ATTRIBUTE_bimportConfigLinks = "bimportConfigLinks";
	private Set<BimportConfigLink> bimportConfigLinks = new HashSet<BimportConfigLink>(0);

	// bi-directional one-to-many association to BuserPrefSortAttr
	public static final String ATTRIBUTE_buserPrefSortAttrs = "buserPrefSortAttrs";
	private Set<BuserPrefSortAttr> buserPrefSortAttrs = new HashSet<BuserPrefSortAttr>(0);

	// bi-directional one-to-many association to BlinkJoinCondition
	public static final String ATTRIBUTE_blinkJoinConditions = "blinkJoinConditions";
	private Set<BlinkJoinCondition> blinkJoinConditions = new HashSet<BlinkJoinCondition>(0);

	// bi-directional one-to-many association to BlinkOperation
	public static final String ATTRIBUTE_blinkOperations = "blinkOperations";
	private Set<BlinkOperation> blinkOperations = new HashSet<BlinkOperation>(0);

	// bi-directional one-to-many association to BlinkDisplayAttr
	public static final String ATTRIBUTE_blinkDisplayAttrsForNestedParentLinkRelId = "blinkDisplayAttrsForNestedParentLinkRelId";
	/**
	 * One of three BlinkDisplayAttr sets; the other two are at 125 and 137. They are kept apart by
	 * the relationship role named in each field, so an item placed in the wrong set is attached
	 * under the wrong role.
	 */
	private Set<BlinkDisplayAttr> blinkDisplayAttrsForNestedParentLinkRelId = new HashSet<BlinkDisplayAttr>(0);

	// bi-directional one-to-many association to BtscLevel
	public static final String ATTRIBUTE_btscLevels = "btscLevels";
	private Set<BtscLevel> btscLevels = new HashSet<BtscLevel>(0);

	// bi-directional one-to-many association to BuserPrefLevel
	public static final String ATTRIBUTE_buserPrefLevels = "buserPrefLevels";
	private Set<BuserPrefLevel> buserPrefLevels = new HashSet<BuserPrefLevel>(0);

	// bi-directional one-to-many association to BpubCmRepLinkrel
	public static final String ATTRIBUTE_bpubCmRepLinkrels = "bpubCmRepLinkrels";
	private Set<BpubCmRepLinkrel> bpubCmRepLinkrels = new HashSet<BpubCmRepLinkrel>(0);

	// bi-directional one-to-many association to BlinkDisplayAttr
	public static final String ATTRIBUTE_blinkDisplayAttrsForLinkRelationshipId = "blinkDisplayAttrsForLinkRelationshipId";
	private Set<BlinkDisplayAttr> blinkDisplayAttrsForLinkRelationshipId = new HashSet<BlinkDisplayAttr>(0);

	// bi-directional one-to-many association to BrepositoryLink
	public static final String ATTRIBUTE_brepositoryLinks = "brepositoryLinks";
	private Set<BrepositoryLink> brepositoryLinks = new HashSet<BrepositoryLink>(0);

	// bi-directional one-to-many association to BlinkChildRepository
	public static final String ATTRIBUTE_blinkChildRepositories = "blinkChildRepositories";
	private Set<BlinkChildRepository> blinkChildRepositories = new HashSet<BlinkChildRepository>(0);

	// bi-directional one-to-many association to BlinkDisplayAttr
	public static final String ATTRIBUTE_blinkDisplayAttrsForNestedChildLinkRelId = "blinkDisplayAttrsForNestedChildLinkRelId";
	private Set<BlinkDisplayAttr> blinkDisplayAttrsForNestedChildLinkRelId = new HashSet<BlinkDisplayAttr>(0);
	
	// bi-directional one-to-many association to BsummaryAttr
	public static final String ATTRIBUTE_bsummaryAttrs = "bsummaryAttrs";
	private Set<BsummaryAttr> bsummaryAttrs = new HashSet<BsummaryAttr>(0);
	
	// bi-directional one-to-many association to BpubContextMapRep
	public static final String ATTRIBUTE_bpubContextMapReps = "bpubContextMapReps";
	private Set<BpubContextMapRep> bpubContextMapReps = new HashSet<BpubContextMapRep>(0);
    
    // bi-directional one-to-many association to BtextSearchConfigAttr
    public static final String ATTRIBUTE_btextSearchConfigAttrs = "btextSearchConfigAttrs";
    private Set<BtextSearchConfigAttr> btextSearchConfigAttrs = new HashSet<BtextSearchConfigAttr>(0);    
    
    // One-to-Many relationship with Bproperty
    public static final String ATTRIBUTE_bproperties             = "bproperties";
    /**
     * Unlike the other sets, this field is public, starts as null and is not set by the full
     * constructor, so callers must check for null or call setBproperties first.
     */
    public Set<Bproperty> bproperties;

	/**
	 * Constructors
	 */

	public BlinkRelationship() {
	}

	/**
	 * Sets only the name; every other scalar stays null and the sets keep their empty defaults.
	 */
	public BlinkRelationship(String aName) {
		super();
		this.name = aName;
	}

	/**
	 * Stores every argument by reference, so the caller's sets become the entity's live
	 * collections, and a null argument replaces the empty default with null. It leaves
	 * linkRelationshipId, userPreferenceId, rowsPerPage, windowDisplayHeight, maxLinkCount,
	 * sortAscDescCode, jsonProperties and bproperties unset.
	 */
	public BlinkRelationship(BformatAttr bformatAttr, BmasterRepository bmasterRepository, BcodeSet bcodeSet, BattrGroup battrGroup, String name,
			String description, String linkTypeCode, String subTypeCode, Long editorDisplayParentInd, Long editorDisplayChildInd, String uuid,
			Long finalLinkRelId, Long generalDisplayInd, Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs, Set<BimportConfigLink> bimportConfigLinks,
			Set<BuserPrefSortAttr> buserPrefSortAttrs, Set<BlinkJoinCondition> blinkJoinConditions, Set<BlinkOperation> blinkOperations,
			Set<BlinkDisplayAttr> blinkDisplayAttrsForNestedParentLinkRelId, Set<BtscLevel> btscLevels, Set<BuserPrefLevel> buserPrefLevels,
			Set<BpubCmRepLinkrel> bpubCmRepLinkrels, Set<BlinkDisplayAttr> blinkDisplayAttrsForLinkRelationshipId,
			Set<BrepositoryLink> brepositoryLinks, Set<BlinkChildRepository> blinkChildRepositories, Set<BlinkDisplayAttr> blinkDisplayAttrsForNestedChildLinkRelId,  
    		Set<BsummaryAttr> bsummaryAttrs,
    		Set<BpubContextMapRep> bpubContextMapReps, 
            Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {
		this.bformatAttr = bformatAttr;
		this.bmasterRepository = bmasterRepository;
		this.bcodeSet = bcodeSet;
		this.battrGroup = battrGroup;
		this.name = name;
		this.description = description;
		this.linkTypeCode = linkTypeCode;
		this.subTypeCode = subTypeCode;
		this.editorDisplayParentInd = editorDisplayParentInd;
		this.editorDisplayChildInd = editorDisplayChildInd;
		this.uuid = uuid;
		this.finalLinkRelId = finalLinkRelId;
		this.generalDisplayInd = generalDisplayInd;
		this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
		this.bimportConfigLinks = bimportConfigLinks;
		this.buserPrefSortAttrs = buserPrefSortAttrs;
		this.blinkJoinConditions = blinkJoinConditions;
		this.blinkOperations = blinkOperations;
		this.blinkDisplayAttrsForNestedParentLinkRelId = blinkDisplayAttrsForNestedParentLinkRelId;
		this.btscLevels = btscLevels;
		this.buserPrefLevels = buserPrefLevels;
		this.bpubCmRepLinkrels = bpubCmRepLinkrels;
		this.blinkDisplayAttrsForLinkRelationshipId = blinkDisplayAttrsForLinkRelationshipId;
		this.brepositoryLinks = brepositoryLinks;
		this.blinkChildRepositories = blinkChildRepositories;
		this.blinkDisplayAttrsForNestedChildLinkRelId = blinkDisplayAttrsForNestedChildLinkRelId;
		this.bsummaryAttrs = bsummaryAttrs;
		this.bpubContextMapReps = bpubContextMapReps;		
        this.btextSearchConfigAttrs = btextSearchConfigAttrs;
    }  

	public Long getLinkRelationshipId() {
		return this.linkRelationshipId;
	}

	public void setLinkRelationshipId(Long aLinkRelationshipId) {
		this.linkRelationshipId = aLinkRelationshipId;
	}

	public String toString() {
		// Prints only the key, so two unsaved objects with different names produce the same text
		// apart from the identity part that ToStringBuilder adds.
		return new ToStringBuilder(this).append("linkRelationshipId", getLinkRelationshipId()).toString();
	}

	/**
	 * Compares keys only, never names or other fields. EqualsBuilder treats two null ids as equal,
	 * so any two unsaved instances are key-equal. Instances of subclasses pass the instanceof
	 * test.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BlinkRelationship)) {
			return false;
		}
		BlinkRelationship castOther = (BlinkRelationship) other;
		return new EqualsBuilder().append(this.getLinkRelationshipId(), castOther.getLinkRelationshipId()).isEquals();
	}

	public int hashCode() {
		// Depends only on the id, through commons-lang's default seed 17 and multiplier 37. For a
		// null id the hash is 17*37 = 629, and for id 5 it is 629 + Long.valueOf(5).hashCode() =
		// 634. Setting the id on an object already held in a hash-based set therefore changes its
		// hash while it sits in that set.
		return new HashCodeBuilder().append(getLinkRelationshipId()).toHashCode();
	}

	// Implement from BaseValueObject

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue()
   // report the primary key column value (not the attribute value)
	{
		// Starts at 0 so that an object without an id reports 0 instead of throwing on unboxing.
		long retValue = 0;
		if (this.linkRelationshipId != null) {
			retValue = this.linkRelationshipId.longValue();
		}
		return retValue;
	}
	
	public String getUUIDValue()
	// report the unique identifier that must be assigned if the persistent object is persisted
	{
		// Returns the same field as getUuid, so both methods always agree.
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		// Reads the static constant through an instance reference, which Java resolves at compile
		// time, so the value does not depend on the object.
		return this.PRIMARY_KEY_COLUMN;
	}

	/**
	 * Converts camelCase to upper snake case by upper-casing each letter and putting an underscore
	 * before every upper-case letter after the first. Example: "linkRelationshipId" gives "L",
	 * "INK", then "_R" plus "ELATIONSHIP", then "_I" plus "D", so the result is
	 * "LINK_RELATIONSHIP_ID".
	 */
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = this.getPrimaryKeyName();
		String c;
		char chr;
		// Any character after index 0 that is neither lower nor upper case, such as a digit or an
		// existing underscore, falls through every branch and is dropped from the result.
		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr).toString();
			// Index 0 is upper-cased without a prefix even if it is already capital, so the result
			// never starts with an underscore.
			if (index == 0) {
				// just upper case but no _ prefix
				retString += c.toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				// just upper case but no _ prefix
				retString += c.toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				// add the _ prefix
				retString += "_" + c.toUpperCase();
			}
		}
		return retString;
	}

	public BformatAttr getBformatAttr() {
		return this.bformatAttr;
	}

	/**
	 * Assigns only this side of the association. The BformatAttr's own collections are not updated
	 * here, and the other reference setters work the same way.
	 */
	public void setBformatAttr(BformatAttr aBformatAttr) {
		this.bformatAttr = aBformatAttr;
	}

	public BmasterRepository getBmasterRepository() {
		return this.bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository aBmasterRepository) {
		this.bmasterRepository = aBmasterRepository;
	}

	public BcodeSet getBcodeSet() {
		return this.bcodeSet;
	}

	public void setBcodeSet(BcodeSet aBcodeSet) {
		this.bcodeSet = aBcodeSet;
	}

	public BattrGroup getBattrGroup() {
		return this.battrGroup;
	}

	public void setBattrGroup(BattrGroup bAttrGroup) {
		this.battrGroup = bAttrGroup;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String aDescription) {
		this.description = aDescription;
	}

	public String getLinkTypeCode() {
		return this.linkTypeCode;
	}

	public void setLinkTypeCode(String aLinkTypeCode) {
		this.linkTypeCode = aLinkTypeCode;
	}

	public String getSubTypeCode() {
		return this.subTypeCode;
	}

	public void setSubTypeCode(String aSubTypeCode) {
		this.subTypeCode = aSubTypeCode;
	}

	public Long getEditorDisplayParentInd() {
		return this.editorDisplayParentInd;
	}

	public void setEditorDisplayParentInd(Long aEditorDisplayParentInd) {
		this.editorDisplayParentInd = aEditorDisplayParentInd;
	}

	public Long getEditorDisplayChildInd() {
		return this.editorDisplayChildInd;
	}

	public void setEditorDisplayChildInd(Long aEditorDisplayChildInd) {
		this.editorDisplayChildInd = aEditorDisplayChildInd;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String aUuid) {
		this.uuid = aUuid;
	}

	public Long getFinalLinkRelId() {
		return this.finalLinkRelId;
	}

	public void setFinalLinkRelId(Long aFinalLinkRelId) {
		this.finalLinkRelId = aFinalLinkRelId;
	}

	public Long getUserPreferenceId() {
		return this.userPreferenceId;
	}

	public void setUserPreferenceId(Long aUserPreferenceId) {
		this.userPreferenceId = aUserPreferenceId;
	}

	public Long getGeneralDisplayInd() {
		return this.generalDisplayInd;
	}

	public void setGeneralDisplayInd(Long aGeneralDisplayInd) {
		this.generalDisplayInd = aGeneralDisplayInd;
	}

	public Long getRowsPerPage() {
		return this.rowsPerPage;
	}

	public void setRowsPerPage(Long aRowsPerPage) {
		this.rowsPerPage = aRowsPerPage;
	}

	public Long getWindowDisplayHeight() {
		return this.windowDisplayHeight;
	}
	
	public void setWindowDisplayHeight(Long aWindowDisplayHeight) {
		this.windowDisplayHeight = aWindowDisplayHeight;
	}

	public Long getMaxLinkCount() {
		return this.maxLinkCount;
	}

	public void setMaxLinkCount(Long maxLinkCount) {
		this.maxLinkCount = maxLinkCount;
	}

	public String getSortAscDescCode() {
		return this.sortAscDescCode;
	}

	public void setSortAscDescCode(String sortAscDescCode) {
		this.sortAscDescCode = sortAscDescCode;
	}

    /**
     * Holds the JSON as raw text; nothing in this class parses or checks it.
     */
    public String getJsonProperties() {
    	return this.jsonProperties;
    }

    public void setJsonProperties(String value) {
    	this.jsonProperties = value;
    }

	/**
	 * Returns the live set rather than a copy, so adding to or removing from it changes this
	 * entity directly. The other set getters behave the same way.
	 */
	public Set<BuserPrefDisplayAttr> getBuserPrefDisplayAttrs() {
		return this.buserPrefDisplayAttrs;
	}

	/**
	 * Replaces the whole set reference. The previous set is no longer held here, and passing null
	 * makes the getter return null.
	 */
	public void setBuserPrefDisplayAttrs(Set<BuserPrefDisplayAttr> aBuserPrefDisplayAttrs) {
		this.buserPrefDisplayAttrs = aBuserPrefDisplayAttrs;
	}

	public Set<BimportConfigLink> getBimportConfigLinks() {
		return this.bimportConfigLinks;
	}

	public void setBimportConfigLinks(Set<BimportConfigLink> aBimportConfigLinks) {
		this.bimportConfigLinks = aBimportConfigLinks;
	}

	public Set<BuserPrefSortAttr> getBuserPrefSortAttrs() {
		return this.buserPrefSortAttrs;
	}

	public void setBuserPrefSortAttrs(Set<BuserPrefSortAttr> aBuserPrefSortAttrs) {
		this.buserPrefSortAttrs = aBuserPrefSortAttrs;
	}

	public Set<BlinkJoinCondition> getBlinkJoinConditions() {
		return this.blinkJoinConditions;
	}

	public void setBlinkJoinConditions(Set<BlinkJoinCondition> aBlinkJoinConditions) {
		this.blinkJoinConditions = aBlinkJoinConditions;
	}

	public Set<BlinkOperation> getBlinkOperations() {
		return this.blinkOperations;
	}

	public void setBlinkOperations(Set<BlinkOperation> aBlinkOperations) {
		this.blinkOperations = aBlinkOperations;
	}

	public Set<BlinkDisplayAttr> getBlinkDisplayAttrsForNestedParentLinkRelId() {
		return this.blinkDisplayAttrsForNestedParentLinkRelId;
	}

	public void setBlinkDisplayAttrsForNestedParentLinkRelId(Set<BlinkDisplayAttr> aBlinkDisplayAttrsForNestedParentLinkRelId) {
		this.blinkDisplayAttrsForNestedParentLinkRelId = aBlinkDisplayAttrsForNestedParentLinkRelId;
	}

	public Set<BtscLevel> getBtscLevels() {
		return this.btscLevels;
	}

	public void setBtscLevels(Set<BtscLevel> aBtscLevels) {
		this.btscLevels = aBtscLevels;
	}

	public Set<BuserPrefLevel> getBuserPrefLevels() {
		return this.buserPrefLevels;
	}

	public void setBuserPrefLevels(Set<BuserPrefLevel> aBuserPrefLevels) {
		this.buserPrefLevels = aBuserPrefLevels;
	}

	public Set<BpubCmRepLinkrel> getBpubCmRepLinkrels() {
		return this.bpubCmRepLinkrels;
	}

	public void setBpubCmRepLinkrels(Set<BpubCmRepLinkrel> aBpubCmRepLinkrels) {
		this.bpubCmRepLinkrels = aBpubCmRepLinkrels;
	}

	public Set<BlinkDisplayAttr> getBlinkDisplayAttrsForLinkRelationshipId() {
		return this.blinkDisplayAttrsForLinkRelationshipId;
	}

	public void setBlinkDisplayAttrsForLinkRelationshipId(Set<BlinkDisplayAttr> aBlinkDisplayAttrsForLinkRelationshipId) {
		this.blinkDisplayAttrsForLinkRelationshipId = aBlinkDisplayAttrsForLinkRelationshipId;
	}

	public Set<BrepositoryLink> getBrepositoryLinks() {
		return this.brepositoryLinks;
	}

	public void setBrepositoryLinks(Set<BrepositoryLink> aBrepositoryLinks) {
		this.brepositoryLinks = aBrepositoryLinks;
	}

	public Set<BlinkChildRepository> getBlinkChildRepositories() {
		return this.blinkChildRepositories;
	}

	public void setBlinkChildRepositories(Set<BlinkChildRepository> aBlinkChildRepositories) {
		this.blinkChildRepositories = aBlinkChildRepositories;
	}

	public Set<BlinkDisplayAttr> getBlinkDisplayAttrsForNestedChildLinkRelId() {
		return this.blinkDisplayAttrsForNestedChildLinkRelId;
	}

	public void setBlinkDisplayAttrsForNestedChildLinkRelId(Set<BlinkDisplayAttr> aBlinkDisplayAttrsForNestedChildLinkRelId) {
		this.blinkDisplayAttrsForNestedChildLinkRelId = aBlinkDisplayAttrsForNestedChildLinkRelId;
	}
	
	public Set<BsummaryAttr> getBsummaryAttrs() {
		return this.bsummaryAttrs;
	}

	public void setBsummaryAttrs(Set<BsummaryAttr> aBsummaryAttrs) {
		this.bsummaryAttrs = aBsummaryAttrs;
	}
	
	public Set<BpubContextMapRep> getBpubContextMapReps() {
		return this.bpubContextMapReps;
	}

	public void setBpubContextMapReps(Set<BpubContextMapRep> aBpubContextMapRep) {
		this.bpubContextMapReps = aBpubContextMapRep;
	}	
    
    /**
     * Follows the same live-reference pattern as the other set accessors, though it reads the
     * field without the explicit this prefix.
     */
    public Set<BtextSearchConfigAttr> getBtextSearchConfigAttrs()
    {
        return btextSearchConfigAttrs;
    }
    
    public void setBtextSearchConfigAttrs(Set<BtextSearchConfigAttr> aBtextSearchConfigAttrs)
    {
        btextSearchConfigAttrs = aBtextSearchConfigAttrs;
    }    

	// ___________________ I18N Entity Methods _____________________________________________
	// the following methods are used to support multi-language tables
	// we assume that for each entity there is a corresponding entity with I18N appended to
	// the entity name (e.g. BlinkRelationshipI18N)
	//
	//  they should be defined here in each entity in order to be bound and used appropriately
	public String getName(String languageExt) {
		// getNameByLanguage is inherited from the base class. Only a null result triggers the
		// fallback, so an empty-string translation is returned as is, not replaced by the default
		// name.
		String retValue = this.getNameByLanguage(languageExt);
		if (retValue == null) {
			// no translation for this items so use the default
			retValue = this.name;
		}
		return retValue;
	}

	/**
	 * Uses the same lookup-then-fallback rule as getName(String): a null translation yields the
	 * description field, which may itself be null.
	 */
	public String getDescription(String languageExt) {
		String retValue = this.getDescriptionByLanguage(languageExt);
		if (retValue == null) {
			// no translation for this items so use the default
			retValue = this.description;
		}
		return retValue;
	}

	/**
	 * Can return null, because the field is never initialised in this class and no constructor
	 * sets it.
	 */
	public Set<Bproperty> getBproperties() {
		return bproperties;
	}

	public void setBproperties(Set<Bproperty> aBproperties) {
		this.bproperties = aBproperties;
	}

}
