/*
 * Holds one code-set record as a serializable value object built on BaseValueObject. It carries
 * scalar columns, a reference to its BcodeSetType, and sixteen sets of related objects. Identity
 * rests on codeSetId: toString, hashCode, keyEquals and getPrimaryKeyValue read only that field,
 * and getSQLPrimaryKeyName turns PRIMARY_KEY_COLUMN into an upper-case, underscore-separated
 * column name. The ATTRIBUTE_ constants give each property's name as a string. The language-aware
 * getName and getDescription overloads try an inherited per-language lookup first and fall back to
 * the plain fields.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcodeSet
    extends BaseValueObject
    implements Serializable
{


     // Static constants
     public static final String ENTITY_NAME                 = "BcodeSet";
     public static final String ATTRIBUTE_codeSetId         = "codeSetId";
     /**
      * Holds the same text as ATTRIBUTE_codeSetId. getPrimaryKeyName returns it unchanged and
      * getSQLPrimaryKeyName converts it, so editing this string changes both results.
      */
     public static final String PRIMARY_KEY_COLUMN          = "codeSetId";

     // fields
     private Long codeSetId;
     /**
      * Each ATTRIBUTE_ constant spells the name of the field declared right after it. Nothing in
      * this class ties the string to the field, so rename both together.
      */
     public static final String ATTRIBUTE_bcodeSetType  = "bcodeSetType";
     private BcodeSetType bcodeSetType;
     public static final String ATTRIBUTE_name              = "name";
     private String name;
     public static final String ATTRIBUTE_description       = "description";
     private String description;
     public static final String ATTRIBUTE_standard          = "standard";
     private String standard;
     public static final String ATTRIBUTE_seededInd         = "seededInd";
     /**
      * The indicator fields here and below are Long wrappers, so null is a distinct state from any
      * number and must be checked before unboxing.
      */
     private Long seededInd;
     public static final String ATTRIBUTE_createdBy         = "createdBy";
     private Long createdBy;
     public static final String ATTRIBUTE_creationDatetime  = "creationDatetime";
     private java.sql.Timestamp creationDatetime;
     public static final String ATTRIBUTE_lastUpdateBy      = "lastUpdateBy";
     private Long lastUpdateBy;
     public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
     private java.sql.Timestamp lastUpdateDatetime;
     public static final String ATTRIBUTE_parentCodeSetId   = "parentCodeSetId";
     private Long parentCodeSetId;
     public static final String ATTRIBUTE_cachedInd         = "cachedInd";
     private Long cachedInd;
     public static final String ATTRIBUTE_delimiter         = "delimiter";
     private String delimiter;
     public static final String ATTRIBUTE_pathCode          = "pathCode";
     private Long pathCode;
     public static final String ATTRIBUTE_numLevels         = "numLevels";
     private Long numLevels;
     public static final String ATTRIBUTE_uuid              = "uuid";
     private String uuid;
     public static final String ATTRIBUTE_ownerUseInd       = "ownerUseInd";
     private Long ownerUseInd;
     public static final String ATTRIBUTE_multiLangSupportInd  = "multiLangSupportInd";
     private Long multiLangSupportInd;
     public static final String ATTRIBUTE_csMetadataRepoId  = "csMetadataRepoId";
     private Long csMetadataRepoId;
     public static final String ATTRIBUTE_allLanguages      = "allLanguages";
     private String allLanguages;
     public static final String ATTRIBUTE_bdynAssocs        = "bdynAssocs";
     /**
      * Every collection field starts as an empty HashSet with initial capacity 0. Objects from the
      * default or minimal constructor therefore return empty sets, not null, until a setter or the
      * full constructor replaces them.
      */
     private Set<BdynAssoc>      bdynAssocs = new HashSet<BdynAssoc>(0);

     public static final String ATTRIBUTE_bcodeSetDetails   = "bcodeSetDetails";
     private Set<BcodeSetDetail> bcodeSetDetails = new HashSet<BcodeSetDetail>(0);

     public static final String ATTRIBUTE_bjobHistories     = "bjobHistories";
     private Set<BjobHistory>    bjobHistories = new HashSet<BjobHistory>(0);

     public static final String ATTRIBUTE_bproperties       = "bproperties";
     private Set<Bproperty>      bproperties = new HashSet<Bproperty>(0);

     public static final String ATTRIBUTE_blinkChildRepositories  = "blinkChildRepositories";
     private Set<BlinkChildRepository>  blinkChildRepositories = new HashSet<BlinkChildRepository>(0);

     public static final String ATTRIBUTE_bpubContextsForExtendedCodeSetId  = "bpubContextsForExtendedCodeSetId";
     /**
      * This is one of two separate sets of BpubContext; the other is
      * bpubContextsForTaxonomyCodeSetId. Each has its own attribute name and accessor pair, and
      * the two are never merged here.
      */
     private Set<BpubContext>            bpubContextsForExtendedCodeSetId = new HashSet<BpubContext>(0);

     public static final String ATTRIBUTE_bcodeSetAutoCreates  = "bcodeSetAutoCreates";
     private Set<BcodeSetAutoCreate>      bcodeSetAutoCreates = new HashSet<BcodeSetAutoCreate>(0);

     public static final String ATTRIBUTE_bprofiles          = "bprofiles";
     private Set<Bprofile>        bprofiles = new HashSet<Bprofile>(0);

     public static final String ATTRIBUTE_bpropertyTemplates = "bpropertyTemplates";
     private Set<BpropertyTemplate> bpropertyTemplates = new HashSet<BpropertyTemplate>(0);

     public static final String ATTRIBUTE_blinkRelationships = "blinkRelationships";
     private Set<BlinkRelationship> blinkRelationships = new HashSet<BlinkRelationship>(0);

     public static final String ATTRIBUTE_bpubContextsForTaxonomyCodeSetId  = "bpubContextsForTaxonomyCodeSetId";
     /**
      * Second BpubContext set, kept apart from bpubContextsForExtendedCodeSetId even though the
      * element type is the same.
      */
     private Set<BpubContext>            bpubContextsForTaxonomyCodeSetId = new HashSet<BpubContext>(0);

     public static final String ATTRIBUTE_battrs             = "battrs";
     private Set<Battr>           battrs = new HashSet<Battr>(0);

     public static final String ATTRIBUTE_bformatAttrs       = "bformatAttrs";
     private Set<BformatAttr>     bformatAttrs = new HashSet<BformatAttr>(0);

     public static final String ATTRIBUTE_bcodeSetLevels     = "bcodeSetLevels";
     private Set<BcodeSetLevel>   bcodeSetLevels = new HashSet<BcodeSetLevel>(0);

    /**
     *     Default Constructor
     */
    public BcodeSet()
    {
    }



    /**
     *     Minimal Constructor
     */
    public BcodeSet(String name)
    {
        // Only name is set. The other scalars stay null, the collections keep their empty
        // defaults, and codeSetId stays null, so getPrimaryKeyValue returns 0.
        this.name = name;
    }



    /**
     *     Full constructor
     */
    public BcodeSet(BcodeSetType bcodeSetType, String name, String description, String standard, Long seededInd, Long createdBy, java.sql.Timestamp creationDatetime, Long lastUpdateBy, java.sql.Timestamp lastUpdateDatetime, Long parentCodeSetId, Long cachedInd, String delimiter, Long pathCode,
                Long numLevels, String uuid, Long ownerUseInd, Long multiLangSupportInd, Long csMetadataRepoId, String allLanguages, Set<BdynAssoc> bdynAssocs, Set<BcodeSetDetail> bcodeSetDetails, Set<BjobHistory> bjobHistories, Set<Bproperty> bproperties, Set<BlinkChildRepository> blinkChildRepositories, Set<BpubContext> bpubContextsForExtendedCodeSetId,
                Set<BcodeSetAutoCreate> bcodeSetAutoCreates, Set<Bprofile> bprofiles, Set<BpropertyTemplate> bpropertyTemplates, Set<BlinkRelationship> blinkRelationships, Set<BpubContext> bpubContextsForTaxonomyCodeSetId, Set<Battr> battrs, Set<BformatAttr> bformatAttrs, Set<BcodeSetLevel> bcodeSetLevels)
    {
        // The full constructor sets every field except codeSetId, which stays null until
        // setCodeSetId is called.
        this.bcodeSetType = bcodeSetType;
        this.name = name;
        this.description = description;
        this.standard = standard;
        this.seededInd = seededInd;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.parentCodeSetId = parentCodeSetId;
        this.cachedInd = cachedInd;
        this.delimiter = delimiter;
        this.pathCode = pathCode;
        this.numLevels = numLevels;
        this.uuid = uuid;
        this.ownerUseInd = ownerUseInd;
        this.multiLangSupportInd = multiLangSupportInd;
        this.csMetadataRepoId = csMetadataRepoId;
        this.allLanguages = allLanguages;
        // Sets are stored by reference and are not copied, so later changes by the caller show
        // through this object. A null argument replaces the empty default with null, and the
        // matching getter then returns null.
        this.bdynAssocs = bdynAssocs;
        this.bcodeSetDetails = bcodeSetDetails;
        this.bjobHistories = bjobHistories;
        this.bproperties = bproperties;
        this.blinkChildRepositories = blinkChildRepositories;
        this.bpubContextsForExtendedCodeSetId = bpubContextsForExtendedCodeSetId;
        this.bcodeSetAutoCreates = bcodeSetAutoCreates;
        this.bprofiles = bprofiles;
        this.bpropertyTemplates = bpropertyTemplates;
        this.blinkRelationships = blinkRelationships;
        this.bpubContextsForTaxonomyCodeSetId = bpubContextsForTaxonomyCodeSetId;
        this.battrs = battrs;
        this.bformatAttrs = bformatAttrs;
        this.bcodeSetLevels = bcodeSetLevels;
    }



    public Long getCodeSetId()
    {
        return this.codeSetId;
    }



    public void setCodeSetId(Long codeSetId)
    {
        this.codeSetId = codeSetId;
    }


    public String toString()
    {
        // Only the id goes into the text, so an object whose codeSetId is 42 prints with
        // [codeSetId=42] at the end. Two instances that differ in every other field print the
        // same.
        return new ToStringBuilder(this).append("codeSetId", getCodeSetId()).toString();
    }



    public boolean keyEquals(Object other)
    {
        // Any BcodeSet or subclass instance passes this test. Null or another type returns false.
        if ((other instanceof BcodeSet) == false)
            return false;
        BcodeSet castOther = (BcodeSet)other;
        // Compares codeSetId alone through EqualsBuilder, which treats two nulls as equal. Two
        // unsaved instances with no id therefore match each other.
        return new EqualsBuilder().append(getCodeSetId(), castOther.getCodeSetId()).isEquals();
    }


    public int hashCode()
    {
        // The hash comes from codeSetId alone. A null id gives HashCodeBuilder's seed times its
        // multiplier, 17 × 37 = 629. If the id is set after the object goes into a HashSet, its
        // hash changes while it sits there.
        return new HashCodeBuilder().append(getCodeSetId()).toHashCode();
    }


    public String getEntityName()
    {
        return ENTITY_NAME;
    }


    public long getPrimaryKeyValue()
    {
        // Returns 0 while codeSetId is null, so callers see 0 for an object with no id assigned.
        if (codeSetId != null)
            return codeSetId.longValue();
        else
            return 0;
    }


    /**
     * Returns the uuid field directly, which is null unless the full constructor or setUuid
     * supplied one.
     */
    public String getUUIDValue()
    {
        return uuid;
    }


    public String getPrimaryKeyName()
    {
        return PRIMARY_KEY_COLUMN;
    }


    public String getSQLPrimaryKeyName()
    {
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;

        // Works through the key name one character at a time. The first character is upper-cased.
        // Each later lower-case letter is upper-cased, and each later upper-case letter is
        // upper-cased after an underscore. Any other character, such as a digit or underscore, is
        // dropped. "codeSetId" becomes "CODE_SET_ID".
        for ( int index = 0; index < priKeyCol.length(); index++ )
        {
            char chr = priKeyCol.charAt( index );
            Character c = new Character( chr );
            // The first-character branch is tested before the case checks, so a key that starts
            // with a capital gets no leading underscore.
            if ( index == 0 )
            {
                retString = retString + c.toString().toUpperCase();
            }
            else if ( Character.isLowerCase( chr ) )
            {
                retString = retString + c.toString().toUpperCase();
            }
            else if ( Character.isUpperCase( chr ) )
            {
                // Each capital starts a new word: the "S" and the "I" in "codeSetId" become "_S"
                // and "_I".
                retString = retString + "_" + c.toString().toUpperCase();
            }
        }
        // With a non-empty key the result is never empty. Its length equals the number of letters
        // plus one for each non-leading capital.
        return retString;
    }


    public BcodeSetType getBcodeSetType()
    {
        return this.bcodeSetType;
    }



    public void setBcodeSetType(BcodeSetType bcodeSetType)
    {
        this.bcodeSetType = bcodeSetType;
    }



    public String getName()
    {
        return this.name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public String getDescription()
    {
        return this.description;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    public String getStandard()
    {
        return this.standard;
    }



    public void setStandard(String standard)
    {
        this.standard = standard;
    }


    public Long getSeededInd()
    {
        return this.seededInd;
    }


    public void setSeededInd(Long seededInd)
    {
        this.seededInd = seededInd;
    }


    public Long getCreatedBy()
    {
        return this.createdBy;
    }



    public void setCreatedBy(Long createdBy)
    {
        this.createdBy = createdBy;
    }


    public java.sql.Timestamp getCreationDatetime()
    {
        return this.creationDatetime;
    }



    public void setCreationDatetime(java.sql.Timestamp creationDatetime)
    {
        this.creationDatetime = creationDatetime;
    }


    public Long getLastUpdateBy()
    {
        return this.lastUpdateBy;
    }



    public void setLastUpdateBy(Long lastUpdateBy)
    {
        this.lastUpdateBy = lastUpdateBy;
    }


    public java.sql.Timestamp getLastUpdateDatetime()
    {
        return this.lastUpdateDatetime;
    }



    public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime)
    {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }


    public Long getParentCodeSetId()
    {
        return this.parentCodeSetId;
    }



    public void setParentCodeSetId(Long parentCodeSetId)
    {
        this.parentCodeSetId = parentCodeSetId;
    }


    public Long getCachedInd()
    {
        return this.cachedInd;
    }


    public void setCachedInd(Long cachedInd)
    {
        this.cachedInd = cachedInd;
    }


    public String getDelimiter()
    {
        return this.delimiter;
    }



    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }


    public Long getPathCode()
    {
        return this.pathCode;
    }



    public void setPathCode(Long pathCode)
    {
        this.pathCode = pathCode;
    }


    public Long getNumLevels()
    {
        return this.numLevels;
    }


    public void setNumLevels(Long numLevels)
    {
        this.numLevels = numLevels;
    }


    public String getUuid()
    {
        return this.uuid;
    }



    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }


    public Long getOwnerUseInd()
    {
        return this.ownerUseInd;
    }


    public void setOwnerUseInd(Long ownerUseInd)
    {
        this.ownerUseInd = ownerUseInd;
    }


    public Long getMultiLangSupportInd()
    {
        return this.multiLangSupportInd;
    }


    public void setMultiLangSupportInd(Long multiLangSupportInd)
    {
        this.multiLangSupportInd = multiLangSupportInd;
    }


    public Long getCsMetadataRepoId()
    {
        return this.csMetadataRepoId;
    }



    public void setCsMetadataRepoId(Long csMetadataRepoId)
    {
        this.csMetadataRepoId = csMetadataRepoId;
    }


    public String getAllLanguages()
    {
        return this.allLanguages;
    }



    public void setAllLanguages(String allLanguages)
    {
        this.allLanguages = allLanguages;
    }


    /**
     * Collection getters return the live set, so adding to or removing from it changes this
     * object's associations directly. Collection setters swap the reference without copying.
     */
    public Set<BdynAssoc> getBdynAssocs()
    {
        return this.bdynAssocs;
    }



    public void setBdynAssocs(Set<BdynAssoc> bdynAssocs)
    {
        this.bdynAssocs = bdynAssocs;
    }


    public Set<BcodeSetDetail> getBcodeSetDetails()
    {
        return this.bcodeSetDetails;
    }



    /**
     * Passing null here makes getBcodeSetDetails return null, not an empty set.
     */
    public void setBcodeSetDetails(Set<BcodeSetDetail> bcodeSetDetails)
    {
        this.bcodeSetDetails = bcodeSetDetails;
    }


    public Set<BjobHistory> getBjobHistories()
    {
        return this.bjobHistories;
    }



    public void setBjobHistories(Set<BjobHistory> bjobHistories)
    {
        this.bjobHistories = bjobHistories;
    }


    public Set<Bproperty> getBproperties()
    {
        return this.bproperties;
    }



    public void setBproperties(Set<Bproperty> bproperties)
    {
        this.bproperties = bproperties;
    }


    public Set<BlinkChildRepository> getBlinkChildRepositories()
    {
        return this.blinkChildRepositories;
    }



    public void setBlinkChildRepositories(Set<BlinkChildRepository> blinkChildRepositories)
    {
        this.blinkChildRepositories = blinkChildRepositories;
    }


    public Set<BpubContext> getBpubContextsForExtendedCodeSetId()
    {
        return this.bpubContextsForExtendedCodeSetId;
    }



    public void setBpubContextsForExtendedCodeSetId(Set<BpubContext> bpubContextsForExtendedCodeSetId)
    {
        this.bpubContextsForExtendedCodeSetId = bpubContextsForExtendedCodeSetId;
    }


    public Set<BcodeSetAutoCreate> getBcodeSetAutoCreates()
    {
        return this.bcodeSetAutoCreates;
    }



    public void setBcodeSetAutoCreates(Set<BcodeSetAutoCreate> bcodeSetAutoCreates)
    {
        this.bcodeSetAutoCreates = bcodeSetAutoCreates;
    }


    public Set<Bprofile> getBprofiles()
    {
        return this.bprofiles;
    }



    public void setBprofiles(Set<Bprofile> bprofiles)
    {
        this.bprofiles = bprofiles;
    }


    public Set<BpropertyTemplate> getBpropertyTemplates()
    {
        return this.bpropertyTemplates;
    }


    public void setBpropertyTemplates(Set<BpropertyTemplate> bpropertyTemplates)
    {
        this.bpropertyTemplates = bpropertyTemplates;
    }


    public Set<BlinkRelationship> getBlinkRelationships()
    {
        return this.blinkRelationships;
    }



    public void setBlinkRelationships(Set<BlinkRelationship> blinkRelationships)
    {
        this.blinkRelationships = blinkRelationships;
    }


    public Set<BpubContext> getBpubContextsForTaxonomyCodeSetId()
    {
        return this.bpubContextsForTaxonomyCodeSetId;
    }



    public void setBpubContextsForTaxonomyCodeSetId(Set<BpubContext> bpubContextsForTaxonomyCodeSetId)
    {
        this.bpubContextsForTaxonomyCodeSetId = bpubContextsForTaxonomyCodeSetId;
    }


    public Set<Battr> getBattrs()
    {
        return this.battrs;
    }



    public void setBattrs(Set<Battr> battrs)
    {
        this.battrs = battrs;
    }


    public Set<BformatAttr> getBformatAttrs()
    {
        return this.bformatAttrs;
    }



    public void setBformatAttrs(Set<BformatAttr> bformatAttrs)
    {
        this.bformatAttrs = bformatAttrs;
    }


    public Set<BcodeSetLevel> getBcodeSetLevels()
    {
        return this.bcodeSetLevels;
    }


    public void setBcodeSetLevels(Set<BcodeSetLevel> bcodeSetLevels)
    {
        this.bcodeSetLevels = bcodeSetLevels;
    }



    /**
     * Asks the inherited getNameByLanguage for languageExt first and uses the plain name only when
     * that lookup returns null. An empty string from the lookup is kept as the result, not
     * replaced.
     */
    public String getName(String languageExt)
    {
        String retValue = getNameByLanguage(languageExt);
        // Only a null result triggers the fallback. If the plain name is also null, the method
        // returns null.
        if (retValue == null)

            retValue = this.name;
        return retValue;
    }


    /**
     * Same order as getName(String): the per-language description wins when it is non-null,
     * otherwise the plain description field is returned.
     */
    public String getDescription(String languageExt)
    {
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null)

            retValue = this.description;
        return retValue;
    }




}
