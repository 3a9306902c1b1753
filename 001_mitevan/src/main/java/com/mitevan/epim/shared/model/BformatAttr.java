/*
 * Holds one attribute-format record as a mutable bean. It carries a Long key (formatAttrId),
 * references to seven related objects, String and Long columns, and twenty-nine Sets of dependent
 * records. Identity rests only on formatAttrId: toString, keyEquals, hashCode and
 * getPrimaryKeyValue all read it, and getSQLPrimaryKeyName turns its property name into an
 * upper-case, underscore-separated column name. The ATTRIBUTE_ constants give each field's
 * property name as a string. The name and description fields also have language-aware overloads at
 * the end, which consult an inherited per-language lookup and fall back to the stored values.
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
 * Being Serializable means Java serialization walks every non-transient field, including the seven
 * related objects and every element of every Set. Each of those must itself be serializable, or
 * writing an instance fails with NotSerializableException.
 */
public class BformatAttr extends BaseValueObject implements Serializable {

    /**
     * getEntityName returns this constant, and it is spelled the same as the class's simple name.
     */
    public static final String ENTITY_NAME = "BformatAttr";

	/**
	 * Each ATTRIBUTE_ constant is spelled exactly like the field declared right after it, so a
	 * field rename needs a matching change to its constant's value.
	 */
	public static final String ATTRIBUTE_formatAttrId = "formatAttrId";
	/**
	 * The key is held in property form, not column form. getSQLPrimaryKeyName derives the column
	 * form from this value, for example "formatAttrId" becomes "FORMAT_ATTR_ID".
	 */
	public static final String PRIMARY_KEY_COLUMN = "formatAttrId";
     /**
      * No constructor assigns this key, so it stays null until setFormatAttrId is called. While it
      * is null, getPrimaryKeyValue reports 0 and keyEquals treats any two such instances as equal.
      */
     private Long formatAttrId;
	public static final String ATTRIBUTE_bassocGroup = "bassocGroup";
     /**
      * The seven single-object references (bassocGroup through bprofile) start as null. Only the
      * full constructor or their setters fill them in.
      */
     private BassocGroup bassocGroup;
	public static final String ATTRIBUTE_bcodeSet = "bcodeSet";
     private BcodeSet bcodeSet;
	public static final String ATTRIBUTE_battrGroup = "battrGroup";
     private BattrGroup battrGroup;
	public static final String ATTRIBUTE_bdynAssoc = "bdynAssoc";
     private BdynAssoc bdynAssoc;
	public static final String ATTRIBUTE_bbusKeyGroup = "bbusKeyGroup";
     private BbusKeyGroup bbusKeyGroup;
	public static final String ATTRIBUTE_battr = "battr";
     private Battr battr;
	public static final String ATTRIBUTE_bprofile = "bprofile";
     private Bprofile bprofile;
	public static final String ATTRIBUTE_name = "name";
     /**
      * Besides its plain getter, this field is the fallback that getName(String) returns when no
      * language-specific value is found. The description field plays the same role for
      * getDescription(String).
      */
     private String name;
	public static final String ATTRIBUTE_description = "description";
     private String description;
	public static final String ATTRIBUTE_dataType = "dataType";
     private String dataType;
	public static final String ATTRIBUTE_attributeSize = "attributeSize";
     /**
      * Numeric columns are boxed Long, so each may be null. Unboxing a null getter result into a
      * long throws NullPointerException.
      */
     private Long attributeSize;
	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
     private Long sequenceNum;
	public static final String ATTRIBUTE_masterCoreInd = "masterCoreInd";
     private Long masterCoreInd;
	public static final String ATTRIBUTE_pkeySeqNum = "pkeySeqNum";
     private Long pkeySeqNum;
	public static final String ATTRIBUTE_columnDefault = "columnDefault";
     private String columnDefault;
	public static final String ATTRIBUTE_reclock = "reclock";
     private Long reclock;
	public static final String ATTRIBUTE_attributePrecision = "attributePrecision";
     private Long attributePrecision;
	public static final String ATTRIBUTE_repeatableInd = "repeatableInd";
     private Long repeatableInd;
	public static final String ATTRIBUTE_attributeScale = "attributeScale";
     private Long attributeScale;
	public static final String ATTRIBUTE_repeatSeparator = "repeatSeparator";
     private String repeatSeparator;
	public static final String ATTRIBUTE_hierarchyInd = "hierarchyInd";
     private Long hierarchyInd;
	public static final String ATTRIBUTE_decimalPaddingInd = "decimalPaddingInd";
     private Long decimalPaddingInd;
	public static final String ATTRIBUTE_radix = "radix";
     private Long radix;
	public static final String ATTRIBUTE_nullInd = "nullInd";
     private Long nullInd;
	public static final String ATTRIBUTE_indexedInd = "indexedInd";
     private Long indexedInd;
	public static final String ATTRIBUTE_xpathAttr = "xpathAttr";
     private String xpathAttr;
	public static final String ATTRIBUTE_staticInd = "staticInd";
     private Long staticInd;
	public static final String ATTRIBUTE_specialFunctionInd = "specialFunctionInd";
     private Long specialFunctionInd;
	public static final String ATTRIBUTE_uuid = "uuid";
     /**
      * Both getUuid and getUUIDValue return this field.
      */
     private String uuid;
	public static final String ATTRIBUTE_busKeySeqNum = "busKeySeqNum";
     private Long busKeySeqNum;
	public static final String ATTRIBUTE_busKeyDupsInd = "busKeyDupsInd";
     private Long busKeyDupsInd;
	public static final String ATTRIBUTE_seqGenInd = "seqGenInd";
     private Long seqGenInd;
	public static final String ATTRIBUTE_restrictedName = "restrictedName";
     private String restrictedName;
	public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";
     private Long validationLevelInd;
	public static final String ATTRIBUTE_multiLangSupportInd = "multiLangSupportInd";
     private Long multiLangSupportInd;
	public static final String ATTRIBUTE_customWidgetInd = "customWidgetInd";
     private Long customWidgetInd;
	public static final String ATTRIBUTE_customWidgetDetails = "customWidgetDetails";
     private String customWidgetDetails;
	public static final String ATTRIBUTE_allLanguages = "allLanguages";
     private String allLanguages;
	public static final String ATTRIBUTE_attrSecurityOwnerInd = "attrSecurityOwnerInd";
     /**
      * attrSecurityOwnerInd and the dynAttrInd field below are not parameters of either
      * constructor, so they change only through their setters.
      */
     private Long attrSecurityOwnerInd;
	public static final String ATTRIBUTE_dynAttrInd = "dynAttrInd";
     private Long dynAttrInd;
	public static final String ATTRIBUTE_btextSearchConfigAttrs = "btextSearchConfigAttrs";
     /**
      * Every Set field starts as an empty HashSet sized 0 that grows on the first add. A newly
      * built instance therefore returns non-null collections until a setter or the full
      * constructor stores something else, including null.
      */
     private Set<BtextSearchConfigAttr> btextSearchConfigAttrs = new HashSet<BtextSearchConfigAttr>(0);
	public static final String ATTRIBUTE_blinkJoinConditionsForParentFormatAttrId = "blinkJoinConditionsForParentFormatAttrId";
     /**
      * This Set and blinkJoinConditionsForChildFormatAttrId hold the same element type and differ
      * only by field. Code must pick the right one, because nothing here keeps them in step.
      */
     private Set<BlinkJoinCondition> blinkJoinConditionsForParentFormatAttrId = new HashSet<BlinkJoinCondition>(0);
	public static final String ATTRIBUTE_bviewColumns = "bviewColumns";
     private Set<BviewColumn> bviewColumns = new HashSet<BviewColumn>(0);
	public static final String ATTRIBUTE_bvariantsChildAttrMappings = "bvariantsChildAttrMappings";
     private Set<BvariantsChildAttrMapping> bvariantsChildAttrMappings = new HashSet<BvariantsChildAttrMapping>(0);
	public static final String ATTRIBUTE_bformatAttrStyles = "bformatAttrStyles";
     private Set<BformatAttrStyle> bformatAttrStyles = new HashSet<BformatAttrStyle>(0);
	public static final String ATTRIBUTE_brepositoryFmtAttrMappings = "brepositoryFmtAttrMappings";
     private Set<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappings = new HashSet<BrepositoryFmtAttrMapping>(0);
	public static final String ATTRIBUTE_bcompositeIndexAttrs = "bcompositeIndexAttrs";
     private Set<BcompositeIndexAttr> bcompositeIndexAttrs = new HashSet<BcompositeIndexAttr>(0);
	public static final String ATTRIBUTE_blinkDisplayAttrs = "blinkDisplayAttrs";
     private Set<BlinkDisplayAttr> blinkDisplayAttrs = new HashSet<BlinkDisplayAttr>(0);
	public static final String ATTRIBUTE_bpubXmlAttrs = "bpubXmlAttrs";
     private Set<BpubXmlAttr> bpubXmlAttrs = new HashSet<BpubXmlAttr>(0);
	public static final String ATTRIBUTE_bcodeSetLevels = "bcodeSetLevels";
     private Set<BcodeSetLevel> bcodeSetLevels = new HashSet<BcodeSetLevel>(0);
	public static final String ATTRIBUTE_blinkRelationships = "blinkRelationships";
     private Set<BlinkRelationship> blinkRelationships = new HashSet<BlinkRelationship>(0);
	public static final String ATTRIBUTE_bpubContextMapReps = "bpubContextMapReps";
     private Set<BpubContextMapRep> bpubContextMapReps = new HashSet<BpubContextMapRep>(0);
	public static final String ATTRIBUTE_bsyncOptionAttrs = "bsyncOptionAttrs";
     private Set<BsyncOptionAttr> bsyncOptionAttrs = new HashSet<BsyncOptionAttr>(0);
	public static final String ATTRIBUTE_blinkJoinConditionsForChildFormatAttrId = "blinkJoinConditionsForChildFormatAttrId";
     private Set<BlinkJoinCondition> blinkJoinConditionsForChildFormatAttrId = new HashSet<BlinkJoinCondition>(0);
	public static final String ATTRIBUTE_battrSecurityFilterMappings = "battrSecurityFilterMappings";
     private Set<BattrSecurityFilterMapping> battrSecurityFilterMappings = new HashSet<BattrSecurityFilterMapping>(0);
	public static final String ATTRIBUTE_bitemSecFilterAttrs = "bitemSecFilterAttrs";
     private Set<BitemSecFilterAttr> bitemSecFilterAttrs = new HashSet<BitemSecFilterAttr>(0);
	public static final String ATTRIBUTE_bformatAttrIndustryMappings = "bformatAttrIndustryMappings";
     private Set<BformatAttrIndustryMapping> bformatAttrIndustryMappings = new HashSet<BformatAttrIndustryMapping>(0);
	public static final String ATTRIBUTE_blinkChildRepositoriesForTaxonomyFmtAttrId = "blinkChildRepositoriesForTaxonomyFmtAttrId";
     /**
      * Like blinkChildRepositoriesForSortFormatAttrId, this holds BlinkChildRepository elements.
      * The two are kept as separate Sets.
      */
     private Set<BlinkChildRepository> blinkChildRepositoriesForTaxonomyFmtAttrId = new HashSet<BlinkChildRepository>(0);
	public static final String ATTRIBUTE_bpubCmRepLinkrels = "bpubCmRepLinkrels";
     private Set<BpubCmRepLinkrel> bpubCmRepLinkrels = new HashSet<BpubCmRepLinkrel>(0);
	public static final String ATTRIBUTE_buserPrefSortAttrs = "buserPrefSortAttrs";
     private Set<BuserPrefSortAttr> buserPrefSortAttrs = new HashSet<BuserPrefSortAttr>(0);
	public static final String ATTRIBUTE_bimportConfigDetails = "bimportConfigDetails";
     private Set<BimportConfigDetail> bimportConfigDetails = new HashSet<BimportConfigDetail>(0);
	public static final String ATTRIBUTE_bpubContexts = "bpubContexts";
     private Set<BpubContext> bpubContexts = new HashSet<BpubContext>(0);
	public static final String ATTRIBUTE_bvalidationHistories = "bvalidationHistories";
     /**
      * The declared type is a wildcard Set, so through this field or its getter, elements read
      * back only as Object. No non-null element can be added without a cast.
      */
     private Set<?> bvalidationHistories = new HashSet<Class>(0);
	public static final String ATTRIBUTE_bdynAssocAttrMaps = "bdynAssocAttrMaps";
     private Set<BdynAssocAttrMap> bdynAssocAttrMaps = new HashSet<BdynAssocAttrMap>(0);
	public static final String ATTRIBUTE_bimportConfigColumns = "bimportConfigColumns";
     /**
      * Declared the same way as bvalidationHistories: a wildcard Set that starts as an empty
      * HashSet.
      */
     private Set<?> bimportConfigColumns = new HashSet<Class>(0);
	public static final String ATTRIBUTE_blinkChildRepositoriesForSortFormatAttrId = "blinkChildRepositoriesForSortFormatAttrId";
     private Set<BlinkChildRepository> blinkChildRepositoriesForSortFormatAttrId = new HashSet<BlinkChildRepository>(0);
	public static final String ATTRIBUTE_bmasterRepositories = "bmasterRepositories";
     private Set<BmasterRepository> bmasterRepositories = new HashSet<BmasterRepository>(0);
	public static final String ATTRIBUTE_bpendingRequestAttrs = "bpendingRequestAttrs";
     private Set<BpendingRequestAttr> bpendingRequestAttrs = new HashSet<BpendingRequestAttr>(0);
	public static final String ATTRIBUTE_bsummaryAttrs = "bsummaryAttrs";
     private Set<BsummaryAttr> bsummaryAttrs = new HashSet<BsummaryAttr>(0);


    // Constructors

    /** default constructor */
    public BformatAttr() {
    }

    /** minimal (required data) constructor */
    public BformatAttr(String name
        ,String dataType
        ,Long attributeSize
        ,Long sequenceNum
        ) {
        // Field initializers run before this body, so every Set field is already an empty HashSet
        // here. Every other scalar and reference field stays null.
        this.name = name;
        this.dataType = dataType;
        this.attributeSize = attributeSize;
        this.sequenceNum = sequenceNum;
    }

    /** full constructor (Required and optional data) */
    public BformatAttr(
         BassocGroup bassocGroup
        ,BcodeSet bcodeSet
        ,BattrGroup battrGroup
        ,BdynAssoc bdynAssoc
        ,BbusKeyGroup bbusKeyGroup
        ,Battr battr
        ,Bprofile bprofile
        ,String name
        ,String description
        ,String dataType
        ,Long attributeSize
        ,Long sequenceNum
        ,Long masterCoreInd
        ,Long pkeySeqNum
        ,String columnDefault
        ,Long reclock
        ,Long attributePrecision
        ,Long repeatableInd
        ,Long attributeScale
        ,String repeatSeparator
        ,Long hierarchyInd
        ,Long decimalPaddingInd
        ,Long radix
        ,Long nullInd
        ,Long indexedInd
        ,String xpathAttr
        ,Long staticInd
        ,Long specialFunctionInd
        ,String uuid
        ,Long busKeySeqNum
        ,Long busKeyDupsInd
        ,Long seqGenInd
        ,String restrictedName
        ,Long validationLevelInd
        ,Long multiLangSupportInd
           ,Long customWidgetInd
           ,String customWidgetDetails
           ,String allLanguages
        ,Set<BtextSearchConfigAttr> btextSearchConfigAttrs
        ,Set<BlinkJoinCondition> blinkJoinConditionsForParentFormatAttrId
        ,Set<BviewColumn> bviewColumns
        ,Set<BvariantsChildAttrMapping> bvariantsChildAttrMappings
        ,Set<BformatAttrStyle> bformatAttrStyles
        ,Set<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappings
        ,Set<BcompositeIndexAttr> bcompositeIndexAttrs
        ,Set<BlinkDisplayAttr> blinkDisplayAttrs
        ,Set<BpubXmlAttr> bpubXmlAttrs
        ,Set<BcodeSetLevel> bcodeSetLevels
        ,Set<BlinkRelationship> blinkRelationships
        ,Set<BpubContextMapRep> bpubContextMapReps
        ,Set<BsyncOptionAttr> bsyncOptionAttrs
        ,Set<BlinkJoinCondition> blinkJoinConditionsForChildFormatAttrId
        ,Set<BattrSecurityFilterMapping> battrSecurityFilterMappings
        ,Set<BitemSecFilterAttr> bitemSecFilterAttrs
        ,Set<BformatAttrIndustryMapping> bformatAttrIndustryMappings
        ,Set<BlinkChildRepository> blinkChildRepositoriesForTaxonomyFmtAttrId
        ,Set<BpubCmRepLinkrel> bpubCmRepLinkrels
        ,Set<BuserPrefSortAttr> buserPrefSortAttrs
        ,Set<BimportConfigDetail> bimportConfigDetails
        ,Set<BpubContext> bpubContexts
        ,Set<?> bvalidationHistories
        ,Set<BdynAssocAttrMap> bdynAssocAttrMaps
        ,Set<?> bimportConfigColumns
        ,Set<BlinkChildRepository> blinkChildRepositoriesForSortFormatAttrId
        ,Set<BmasterRepository> bmasterRepositories
        ,Set<BpendingRequestAttr> bpendingRequestAttrs
        ,Set<BsummaryAttr> bsummaryAttrs
    ) {
        // The Set field initializers have already run, so the Set assignments below replace those
        // empty defaults. Each Set argument is stored by reference, not copied, and a null
        // argument leaves that field null. This constructor does not assign formatAttrId,
        // attrSecurityOwnerInd or dynAttrInd.
        this.bassocGroup = bassocGroup;
        this.bcodeSet = bcodeSet;
        this.battrGroup = battrGroup;
        this.bdynAssoc = bdynAssoc;
        this.bbusKeyGroup = bbusKeyGroup;
        this.battr = battr;
        this.bprofile = bprofile;
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        this.attributeSize = attributeSize;
        this.sequenceNum = sequenceNum;
        this.masterCoreInd = masterCoreInd;
        this.pkeySeqNum = pkeySeqNum;
        this.columnDefault = columnDefault;
        this.reclock = reclock;
        this.attributePrecision = attributePrecision;
        this.repeatableInd = repeatableInd;
        this.attributeScale = attributeScale;
        this.repeatSeparator = repeatSeparator;
        this.hierarchyInd = hierarchyInd;
        this.decimalPaddingInd = decimalPaddingInd;
        this.radix = radix;
        this.nullInd = nullInd;
        this.indexedInd = indexedInd;
        this.xpathAttr = xpathAttr;
        this.staticInd = staticInd;
        this.specialFunctionInd = specialFunctionInd;
        this.uuid = uuid;
        this.busKeySeqNum = busKeySeqNum;
        this.busKeyDupsInd = busKeyDupsInd;
        this.seqGenInd = seqGenInd;
        this.restrictedName = restrictedName;
        this.validationLevelInd = validationLevelInd;
        this.multiLangSupportInd = multiLangSupportInd;
        this.customWidgetInd = customWidgetInd;
        this.customWidgetDetails = customWidgetDetails;
        this.allLanguages = allLanguages;
        // From here on each collection field takes the caller's Set object itself. Later adds or
        // removes on that object by the caller show up in this instance too.
        this.btextSearchConfigAttrs = btextSearchConfigAttrs;
        this.blinkJoinConditionsForParentFormatAttrId = blinkJoinConditionsForParentFormatAttrId;
        this.bviewColumns = bviewColumns;
        this.bvariantsChildAttrMappings = bvariantsChildAttrMappings;
        this.bformatAttrStyles = bformatAttrStyles;
        this.brepositoryFmtAttrMappings = brepositoryFmtAttrMappings;
        this.bcompositeIndexAttrs = bcompositeIndexAttrs;
        this.blinkDisplayAttrs = blinkDisplayAttrs;
        this.bpubXmlAttrs = bpubXmlAttrs;
        this.bcodeSetLevels = bcodeSetLevels;
        this.blinkRelationships = blinkRelationships;
        this.bpubContextMapReps = bpubContextMapReps;
        this.bsyncOptionAttrs = bsyncOptionAttrs;
        this.blinkJoinConditionsForChildFormatAttrId = blinkJoinConditionsForChildFormatAttrId;
        this.battrSecurityFilterMappings = battrSecurityFilterMappings;
        this.bitemSecFilterAttrs = bitemSecFilterAttrs;
        this.bformatAttrIndustryMappings = bformatAttrIndustryMappings;
        this.blinkChildRepositoriesForTaxonomyFmtAttrId = blinkChildRepositoriesForTaxonomyFmtAttrId;
        this.bpubCmRepLinkrels = bpubCmRepLinkrels;
        this.buserPrefSortAttrs = buserPrefSortAttrs;
        this.bimportConfigDetails = bimportConfigDetails;
        this.bpubContexts = bpubContexts;
        this.bvalidationHistories = bvalidationHistories;
        this.bdynAssocAttrMaps = bdynAssocAttrMaps;
        this.bimportConfigColumns = bimportConfigColumns;
        this.blinkChildRepositoriesForSortFormatAttrId = blinkChildRepositoriesForSortFormatAttrId;
        this.bmasterRepositories = bmasterRepositories;
        this.bpendingRequestAttrs = bpendingRequestAttrs;
        this.bsummaryAttrs = bsummaryAttrs;
    }

   
    // Property accessors

    public Long getFormatAttrId() {
        // Returns null for an instance whose key was never set, which is the state after either
        // constructor.
        return this.formatAttrId;
    }
    
    /**
     * hashCode is computed from this value. Changing it while the instance sits in a HashSet or is
     * a HashMap key leaves it filed under the old hash, where lookups no longer find it.
     */
    public void setFormatAttrId(Long formatAttrId) {
        this.formatAttrId = formatAttrId;
    }
    
    public String toString() {
        // Only the key is printed. With the default ToStringBuilder style the output is the class
        // name, an identity hash and a bracketed entry such as formatAttrId=5, and a null key
        // prints as <null>.
        return new ToStringBuilder(this)
            .append("formatAttrId", getFormatAttrId())
            .toString();
    }
    
    /**
     * Check to see if the primary key members are equivalent
     * @param obj
     */
    public boolean keyEquals(Object obj) {
        // instanceof is false for null and for unrelated types, so both return false. Subclass
        // instances pass and are compared by key like any other.
        if(!(obj instanceof BformatAttr))
            return false;
        BformatAttr castOther = (BformatAttr) obj;
        // Only formatAttrId is compared; every other field is ignored. EqualsBuilder treats two
        // null references as equal, so two instances that both lack a key are reported key-equal.
        return new EqualsBuilder().append(this.getFormatAttrId(),
castOther.getFormatAttrId())
            .isEquals();
    }
    
    public int hashCode() {
        // HashCodeBuilder starts at 17 and multiplies by 37 before adding the value's hash. A key
        // of 5 gives 17 * 37 + 5 = 634, and a null key adds nothing, giving 629. The result
        // depends only on the key, matching what keyEquals compares.
        return new HashCodeBuilder().append(this.getFormatAttrId())
            .toHashCode();
    }

    /**
     * Return the entity name
     */
    public String getEntityName() { return ENTITY_NAME; }

    /**
     * Get the primary key value
     */
    public long getPrimaryKeyValue() {
        // 0 is the value reported when no key is set, so a stored key of 0 and a missing key look
        // the same to callers of this method.
        long id = 0L;
        if(this.formatAttrId != null) {
           id = this.formatAttrId.longValue();
        }
        return id;
    }
    
    
    /**
     * Get UUID value
     */
    public String getUUIDValue() {
        // Returns the same field as getUuid, and may be null.
        return this.uuid;
    }
    
    /**
     * Get the primary key name
     */
    public String getPrimaryKeyName() { return PRIMARY_KEY_COLUMN; }

    public String getSQLPrimaryKeyName() {
        // Builds the SQL column name from the property-form key one character at a time.
        String priKeyCol = PRIMARY_KEY_COLUMN;
        String retString = "";
        
        for(int i=0; i<priKeyCol.length(); i++) {
           char chr = priKeyCol.charAt(i);
           // The char is boxed only so its String form can be upper-cased and appended.
           Character c = new Character(chr);
           // The first character is always upper-cased and appended, with no underscore even if it
           // is already upper case.
           if(i==0)
              retString += c.toString().toUpperCase();
           else {
              if(Character.isLowerCase(chr)) {
                 retString += c.toString().toUpperCase();
              } else if(Character.isUpperCase(chr)) {
                 retString += "_"+c.toString().toUpperCase();
              }
           }
        }
        // For an empty key name the loop never runs and the empty starting string is returned.
        return retString;
    }

    

	/**
	 * Accessors for the seven related objects only read or replace this object's own reference.
	 * Nothing on the related object is touched, so a link in the other direction is not updated
	 * here.
	 */
	public BassocGroup getBassocGroup() {
		return this.bassocGroup;
	}
	
	/**
	 * Passing null clears the reference.
	 */
	public void setBassocGroup(BassocGroup bassocGroup) {
		this.bassocGroup = bassocGroup;
	}

	public BcodeSet getBcodeSet() {
		return this.bcodeSet;
	}
	
	public void setBcodeSet(BcodeSet bcodeSet) {
		this.bcodeSet = bcodeSet;
	}

	public BattrGroup getBattrGroup() {
		return this.battrGroup;
	}
	
	public void setBattrGroup(BattrGroup battrGroup) {
		this.battrGroup = battrGroup;
	}

	public BdynAssoc getBdynAssoc() {
		return this.bdynAssoc;
	}
	
	public void setBdynAssoc(BdynAssoc bdynAssoc) {
		this.bdynAssoc = bdynAssoc;
	}

	public BbusKeyGroup getBbusKeyGroup() {
		return this.bbusKeyGroup;
	}
	
	public void setBbusKeyGroup(BbusKeyGroup bbusKeyGroup) {
		this.bbusKeyGroup = bbusKeyGroup;
	}

	public Battr getBattr() {
		return this.battr;
	}
	
	public void setBattr(Battr battr) {
		this.battr = battr;
	}

	public Bprofile getBprofile() {
		return this.bprofile;
	}
	
	public void setBprofile(Bprofile bprofile) {
		this.bprofile = bprofile;
	}

	/**
	 * Returns the stored name without any language handling. The one-argument getName(String) near
	 * the end prefers a language-specific value.
	 */
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored description. getDescription(String) falls back to this same value when no
	 * language-specific text is found.
	 */
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataType() {
		return this.dataType;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * May return null, because neither the default constructor nor a null argument to the other
	 * constructors gives this field a value.
	 */
	public Long getAttributeSize() {
		return this.attributeSize;
	}
	
	public void setAttributeSize(Long attributeSize) {
		this.attributeSize = attributeSize;
	}

	/**
	 * Set together with attributeSize by the four-argument constructor. Otherwise it is null until
	 * this setter or the full constructor supplies it.
	 */
	public Long getSequenceNum() {
		return this.sequenceNum;
	}
	
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public Long getMasterCoreInd() {
		return this.masterCoreInd;
	}
	
	public void setMasterCoreInd(Long masterCoreInd) {
		this.masterCoreInd = masterCoreInd;
	}

	public Long getPkeySeqNum() {
		return this.pkeySeqNum;
	}
	
	public void setPkeySeqNum(Long pkeySeqNum) {
		this.pkeySeqNum = pkeySeqNum;
	}

	public String getColumnDefault() {
		return this.columnDefault;
	}
	
	public void setColumnDefault(String columnDefault) {
		this.columnDefault = columnDefault;
	}

	/**
	 * Returned as stored. Nothing in this class updates it on its own.
	 */
	public Long getReclock() {
		return this.reclock;
	}
	
	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

	public Long getAttributePrecision() {
		return this.attributePrecision;
	}
	
	public void setAttributePrecision(Long attributePrecision) {
		this.attributePrecision = attributePrecision;
	}

	public Long getRepeatableInd() {
		return this.repeatableInd;
	}
	
	public void setRepeatableInd(Long repeatableInd) {
		this.repeatableInd = repeatableInd;
	}

	public Long getAttributeScale() {
		return this.attributeScale;
	}
	
	public void setAttributeScale(Long attributeScale) {
		this.attributeScale = attributeScale;
	}

	public String getRepeatSeparator() {
		return this.repeatSeparator;
	}
	
	public void setRepeatSeparator(String repeatSeparator) {
		this.repeatSeparator = repeatSeparator;
	}

	public Long getHierarchyInd() {
		return this.hierarchyInd;
	}
	
	public void setHierarchyInd(Long hierarchyInd) {
		this.hierarchyInd = hierarchyInd;
	}

	public Long getDecimalPaddingInd() {
		return this.decimalPaddingInd;
	}
	
	public void setDecimalPaddingInd(Long decimalPaddingInd) {
		this.decimalPaddingInd = decimalPaddingInd;
	}

	public Long getRadix() {
		return this.radix;
	}
	
	public void setRadix(Long radix) {
		this.radix = radix;
	}

	public Long getNullInd() {
		return this.nullInd;
	}
	
	public void setNullInd(Long nullInd) {
		this.nullInd = nullInd;
	}

	public Long getIndexedInd() {
		return this.indexedInd;
	}
	
	public void setIndexedInd(Long indexedInd) {
		this.indexedInd = indexedInd;
	}

	public String getXpathAttr() {
		return this.xpathAttr;
	}
	
	public void setXpathAttr(String xpathAttr) {
		this.xpathAttr = xpathAttr;
	}

	public Long getStaticInd() {
		return this.staticInd;
	}
	
	public void setStaticInd(Long staticInd) {
		this.staticInd = staticInd;
	}

	public Long getSpecialFunctionInd() {
		return this.specialFunctionInd;
	}
	
	public void setSpecialFunctionInd(Long specialFunctionInd) {
		this.specialFunctionInd = specialFunctionInd;
	}

	/**
	 * Returns the same field as getUUIDValue.
	 */
	public String getUuid() {
		return this.uuid;
	}
	
	/**
	 * getUUIDValue reports whatever is stored here, including null.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getBusKeySeqNum() {
		return this.busKeySeqNum;
	}
	
	public void setBusKeySeqNum(Long busKeySeqNum) {
		this.busKeySeqNum = busKeySeqNum;
	}

	public Long getBusKeyDupsInd() {
		return this.busKeyDupsInd;
	}
	
	public void setBusKeyDupsInd(Long busKeyDupsInd) {
		this.busKeyDupsInd = busKeyDupsInd;
	}

	public Long getSeqGenInd() {
		return this.seqGenInd;
	}
	
	public void setSeqGenInd(Long seqGenInd) {
		this.seqGenInd = seqGenInd;
	}

   /**
    * Together with the dynAttrInd accessors below, these are the only way to set this value, since
    * neither constructor takes it.
    */
   public Long getAttrSecurityOwnerInd() {
   	return this.attrSecurityOwnerInd;
   }
   
   /**
    * Stores the argument as is; null is accepted.
    */
   public void setAttrSecurityOwnerInd(Long value) {
   	this.attrSecurityOwnerInd = value;
   }

   /**
    * Returns null until setDynAttrInd has been called on this instance.
    */
   public Long getDynAttrInd() {
   	return this.dynAttrInd;
   }
   
   public void setDynAttrInd(Long value) {
   	this.dynAttrInd = value;
   }

	public String getRestrictedName() {
		return this.restrictedName;
	}
	
	public void setRestrictedName(String restrictedName) {
		this.restrictedName = restrictedName;
	}

	public Long getValidationLevelInd() {
		return this.validationLevelInd;
	}
	
	public void setValidationLevelInd(Long validationLevelInd) {
		this.validationLevelInd = validationLevelInd;
	}

	public Long getMultiLangSupportInd() {
		return this.multiLangSupportInd;
	}
	
	public void setMultiLangSupportInd(Long multiLangSupportInd) {
		this.multiLangSupportInd = multiLangSupportInd;
	}

    /**
     * Returns the value given to the full constructor or the setter, or null if neither supplied
     * one.
     */
    public Long getCustomWidgetInd()
    {
        return this.customWidgetInd;
    }
        
    public void setCustomWidgetInd(Long customWidgetInd)
    {
        this.customWidgetInd = customWidgetInd;
    }

    
    /**
     * Plain string field; this class gives its contents no format of its own.
     */
    public String getCustomWidgetDetails()
    {
        return this.customWidgetDetails;
    }
        
    public void setCustomWidgetDetails(String customWidgetDetails)
    {
        this.customWidgetDetails = customWidgetDetails;
    }

    /**
     * Returned as stored; the translation overloads at the end do not read this field.
     */
    public String getAllLanguages()
    {
        return this.allLanguages;
    }
        
    public void setAllLanguages(String allLanguages)
    {
        this.allLanguages = allLanguages;
    }

	/**
	 * Each Set getter returns the live field, not a copy. Adding to or removing from the returned
	 * Set changes this instance's collection directly.
	 */
	public Set<BtextSearchConfigAttr> getBtextSearchConfigAttrs() {
		return this.btextSearchConfigAttrs;
	}
	
	/**
	 * Each Set setter stores the given object by reference. Passing null makes the matching getter
	 * return null afterwards instead of the empty default.
	 */
	public void setBtextSearchConfigAttrs(Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {
		this.btextSearchConfigAttrs = btextSearchConfigAttrs;
	}

	/**
	 * Kept apart from the child-side Set of the same element type returned by
	 * getBlinkJoinConditionsForChildFormatAttrId.
	 */
	public Set<BlinkJoinCondition> getBlinkJoinConditionsForParentFormatAttrId() {
		return this.blinkJoinConditionsForParentFormatAttrId;
	}
	
	public void setBlinkJoinConditionsForParentFormatAttrId(Set<BlinkJoinCondition> blinkJoinConditionsForParentFormatAttrId) {
		this.blinkJoinConditionsForParentFormatAttrId = blinkJoinConditionsForParentFormatAttrId;
	}

	public Set<BviewColumn> getBviewColumns() {
		return this.bviewColumns;
	}
	
	public void setBviewColumns(Set<BviewColumn> bviewColumns) {
		this.bviewColumns = bviewColumns;
	}

	public Set<BvariantsChildAttrMapping> getBvariantsChildAttrMappings() {
		return this.bvariantsChildAttrMappings;
	}
	
	public void setBvariantsChildAttrMappings(Set<BvariantsChildAttrMapping> bvariantsChildAttrMappings) {
		this.bvariantsChildAttrMappings = bvariantsChildAttrMappings;
	}

	public Set<BformatAttrStyle> getBformatAttrStyles() {
		return this.bformatAttrStyles;
	}
	
	public void setBformatAttrStyles(Set<BformatAttrStyle> bformatAttrStyles) {
		this.bformatAttrStyles = bformatAttrStyles;
	}

	public Set<BrepositoryFmtAttrMapping> getBrepositoryFmtAttrMappings() {
		return this.brepositoryFmtAttrMappings;
	}
	
	public void setBrepositoryFmtAttrMappings(Set<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappings) {
		this.brepositoryFmtAttrMappings = brepositoryFmtAttrMappings;
	}

	public Set<BcompositeIndexAttr> getBcompositeIndexAttrs() {
		return this.bcompositeIndexAttrs;
	}
	
	public void setBcompositeIndexAttrs(Set<BcompositeIndexAttr> bcompositeIndexAttrs) {
		this.bcompositeIndexAttrs = bcompositeIndexAttrs;
	}

	public Set<BlinkDisplayAttr> getBlinkDisplayAttrs() {
		return this.blinkDisplayAttrs;
	}
	
	public void setBlinkDisplayAttrs(Set<BlinkDisplayAttr> blinkDisplayAttrs) {
		this.blinkDisplayAttrs = blinkDisplayAttrs;
	}

	public Set<BpubXmlAttr> getBpubXmlAttrs() {
		return this.bpubXmlAttrs;
	}
	
	public void setBpubXmlAttrs(Set<BpubXmlAttr> bpubXmlAttrs) {
		this.bpubXmlAttrs = bpubXmlAttrs;
	}

	public Set<BcodeSetLevel> getBcodeSetLevels() {
		return this.bcodeSetLevels;
	}
	
	public void setBcodeSetLevels(Set<BcodeSetLevel> bcodeSetLevels) {
		this.bcodeSetLevels = bcodeSetLevels;
	}

	public Set<BlinkRelationship> getBlinkRelationships() {
		return this.blinkRelationships;
	}
	
	public void setBlinkRelationships(Set<BlinkRelationship> blinkRelationships) {
		this.blinkRelationships = blinkRelationships;
	}

	public Set<BpubContextMapRep> getBpubContextMapReps() {
		return this.bpubContextMapReps;
	}
	
	public void setBpubContextMapReps(Set<BpubContextMapRep> bpubContextMapReps) {
		this.bpubContextMapReps = bpubContextMapReps;
	}

	public Set<BsyncOptionAttr> getBsyncOptionAttrs() {
		return this.bsyncOptionAttrs;
	}
	
	public void setBsyncOptionAttrs(Set<BsyncOptionAttr> bsyncOptionAttrs) {
		this.bsyncOptionAttrs = bsyncOptionAttrs;
	}

	/**
	 * Counterpart of getBlinkJoinConditionsForParentFormatAttrId. Both return BlinkJoinCondition
	 * Sets, but they are separate fields.
	 */
	public Set<BlinkJoinCondition> getBlinkJoinConditionsForChildFormatAttrId() {
		return this.blinkJoinConditionsForChildFormatAttrId;
	}
	
	public void setBlinkJoinConditionsForChildFormatAttrId(Set<BlinkJoinCondition> blinkJoinConditionsForChildFormatAttrId) {
		this.blinkJoinConditionsForChildFormatAttrId = blinkJoinConditionsForChildFormatAttrId;
	}

	public Set<BattrSecurityFilterMapping> getBattrSecurityFilterMappings() {
		return this.battrSecurityFilterMappings;
	}
	
	public void setBattrSecurityFilterMappings(Set<BattrSecurityFilterMapping> battrSecurityFilterMappings) {
		this.battrSecurityFilterMappings = battrSecurityFilterMappings;
	}

	public Set<BitemSecFilterAttr> getBitemSecFilterAttrs() {
		return this.bitemSecFilterAttrs;
	}
	
	public void setBitemSecFilterAttrs(Set<BitemSecFilterAttr> bitemSecFilterAttrs) {
		this.bitemSecFilterAttrs = bitemSecFilterAttrs;
	}

	public Set<BformatAttrIndustryMapping> getBformatAttrIndustryMappings() {
		return this.bformatAttrIndustryMappings;
	}
	
	public void setBformatAttrIndustryMappings(Set<BformatAttrIndustryMapping> bformatAttrIndustryMappings) {
		this.bformatAttrIndustryMappings = bformatAttrIndustryMappings;
	}

	/**
	 * Returns one of the two BlinkChildRepository Sets. The other is returned by
	 * getBlinkChildRepositoriesForSortFormatAttrId.
	 */
	public Set<BlinkChildRepository> getBlinkChildRepositoriesForTaxonomyFmtAttrId() {
		return this.blinkChildRepositoriesForTaxonomyFmtAttrId;
	}
	
	public void setBlinkChildRepositoriesForTaxonomyFmtAttrId(Set<BlinkChildRepository> blinkChildRepositoriesForTaxonomyFmtAttrId) {
		this.blinkChildRepositoriesForTaxonomyFmtAttrId = blinkChildRepositoriesForTaxonomyFmtAttrId;
	}

	public Set<BpubCmRepLinkrel> getBpubCmRepLinkrels() {
		return this.bpubCmRepLinkrels;
	}
	
	public void setBpubCmRepLinkrels(Set<BpubCmRepLinkrel> bpubCmRepLinkrels) {
		this.bpubCmRepLinkrels = bpubCmRepLinkrels;
	}

	public Set<BuserPrefSortAttr> getBuserPrefSortAttrs() {
		return this.buserPrefSortAttrs;
	}
	
	public void setBuserPrefSortAttrs(Set<BuserPrefSortAttr> buserPrefSortAttrs) {
		this.buserPrefSortAttrs = buserPrefSortAttrs;
	}

	public Set<BimportConfigDetail> getBimportConfigDetails() {
		return this.bimportConfigDetails;
	}
	
	public void setBimportConfigDetails(Set<BimportConfigDetail> bimportConfigDetails) {
		this.bimportConfigDetails = bimportConfigDetails;
	}

	public Set<BpubContext> getBpubContexts() {
		return this.bpubContexts;
	}
	
	public void setBpubContexts(Set<BpubContext> bpubContexts) {
		this.bpubContexts = bpubContexts;
	}

	/**
	 * Because the return type is a wildcard Set, callers read elements as Object and must cast to
	 * use them.
	 */
	public Set<?> getBvalidationHistories() {
		return this.bvalidationHistories;
	}
	
	/**
	 * Accepts a Set of any element type, since the field is declared with a wildcard.
	 */
	public void setBvalidationHistories(Set<?> bvalidationHistories) {
		this.bvalidationHistories = bvalidationHistories;
	}

	public Set<BdynAssocAttrMap> getBdynAssocAttrMaps() {
		return this.bdynAssocAttrMaps;
	}
	
	public void setBdynAssocAttrMaps(Set<BdynAssocAttrMap> bdynAssocAttrMaps) {
		this.bdynAssocAttrMaps = bdynAssocAttrMaps;
	}

	/**
	 * Same wildcard typing as getBvalidationHistories; elements come back as Object.
	 */
	public Set<?> getBimportConfigColumns() {
		return this.bimportConfigColumns;
	}
	
	/**
	 * Any Set, or null, can be stored here.
	 */
	public void setBimportConfigColumns(Set<?> bimportConfigColumns) {
		this.bimportConfigColumns = bimportConfigColumns;
	}

	/**
	 * Separate from the taxonomy-side BlinkChildRepository Set, even though both hold the same
	 * element type.
	 */
	public Set<BlinkChildRepository> getBlinkChildRepositoriesForSortFormatAttrId() {
		return this.blinkChildRepositoriesForSortFormatAttrId;
	}
	
	public void setBlinkChildRepositoriesForSortFormatAttrId(Set<BlinkChildRepository> blinkChildRepositoriesForSortFormatAttrId) {
		this.blinkChildRepositoriesForSortFormatAttrId = blinkChildRepositoriesForSortFormatAttrId;
	}

	public Set<BmasterRepository> getBmasterRepositories() {
		return this.bmasterRepositories;
	}
	
	public void setBmasterRepositories(Set<BmasterRepository> bmasterRepositories) {
		this.bmasterRepositories = bmasterRepositories;
	}

	public Set<BpendingRequestAttr> getBpendingRequestAttrs() {
		return this.bpendingRequestAttrs;
	}
	
	public void setBpendingRequestAttrs(Set<BpendingRequestAttr> bpendingRequestAttrs) {
		this.bpendingRequestAttrs = bpendingRequestAttrs;
	}

	/**
	 * Last of the collection accessors. Like the others, it hands back the live Set held by this
	 * instance.
	 */
	public Set<BsummaryAttr> getBsummaryAttrs() {
		return this.bsummaryAttrs;
	}
	
	public void setBsummaryAttrs(Set<BsummaryAttr> bsummaryAttrs) {
		this.bsummaryAttrs = bsummaryAttrs;
	}

	/**
	 * Translation layer methods
	 * */
	public String getName(String languageExt) {
	   // Calls the inherited getNameByLanguage with the caller's language extension. Only a null
	   // result falls back, so an empty string from the lookup is returned as is rather than
	   // replaced. For example, if the lookup for "fr" returns null, the stored name comes back,
	   // and that name may itself be null.
	   String retValue = getNameByLanguage(languageExt);
	   if(retValue == null) {
	      retValue = this.name;
	   }
	   return retValue;
	}
	
	public String getDescription(String languageExt) {
	   // Follows the same steps as getName(String), using the inherited getDescriptionByLanguage
	   // and then falling back to the stored description when it returns null.
	   String retValue = getDescriptionByLanguage(languageExt);
	   if(retValue == null) {
	      retValue = this.description;
	   }
	   return retValue;
	}
}
