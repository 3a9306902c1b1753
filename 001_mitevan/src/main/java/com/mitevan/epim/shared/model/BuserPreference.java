/*
 * Holds a persistent record that links a Buser and a BmasterRepository to a name, a description, a
 * run of Long indicator and sizing fields, a few String settings and five child-entity sets.
 * Identity rests on userPreferenceId alone. keyEquals, hashCode, toString and getPrimaryKeyValue
 * read only that field, and getSQLPrimaryKeyName derives an upper-case, underscore-separated
 * column name from PRIMARY_KEY_COLUMN. No constructor sets the id, so it stays null until
 * setUserPreferenceId is called. The language-aware name and description getters fall back to the
 * plain fields when the inherited lookup yields null.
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
 * The class is Serializable without a declared serialVersionUID, hence the suppressed warning.
 * Adding, removing or retyping fields changes the default serial form, so instances serialized
 * before such a change may fail to read back.
 */
@SuppressWarnings("serial")

public class BuserPreference extends BaseValueObject implements Serializable {

    /**
     * Returned by getEntityName; the value matches the simple class name.
     */
    public static final String ENTITY_NAME = "BuserPreference";

    /**
     * Each ATTRIBUTE_ constant holds the exact spelling of the field declared beneath it. Renaming
     * a field without its constant leaves the two out of step.
     */
    public static final String ATTRIBUTE_userPreferenceId = "userPreferenceId";

    /**
     * Single source for both getPrimaryKeyName and the upper-case form built by
     * getSQLPrimaryKeyName, so changing it changes both results.
     */
    public static final String PRIMARY_KEY_COLUMN = "userPreferenceId";

    /**
     * No constructor takes this field, so it stays null until setUserPreferenceId is called. While
     * it is null, getPrimaryKeyValue reports 0 and keyEquals treats any two such instances as
     * equal.
     */
    private Long userPreferenceId;

    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

    private BmasterRepository bmasterRepository;

    public static final String ATTRIBUTE_buser = "buser";

    private Buser buser;

    public static final String ATTRIBUTE_name = "name";

    private String name;

    public static final String ATTRIBUTE_favoritePreferenceInd = "favoritePreferenceInd";

    private Long favoritePreferenceInd;

    public static final String ATTRIBUTE_rowsPerPage = "rowsPerPage";

    private Long rowsPerPage;

    public static final String ATTRIBUTE_validInd = "validInd";

    private Long validInd;

    public static final String ATTRIBUTE_reclock = "reclock";

    private Long reclock;

    public static final String ATTRIBUTE_globalInd = "globalInd";

    private Long globalInd;

    public static final String ATTRIBUTE_favoriteDetailedEditorInd = "favoriteDetailedEditorInd";

    private Long favoriteDetailedEditorInd;

    public static final String ATTRIBUTE_pagerRowsPerPage = "pagerRowsPerPage";

    private String pagerRowsPerPage;

    public static final String ATTRIBUTE_displayImageInd = "displayImageInd";

    private Long displayImageInd;

    public static final String ATTRIBUTE_imageSize = "imageSize";

    private Long imageSize;

    public static final String ATTRIBUTE_wordWrapInd = "wordWrapInd";

    private Long wordWrapInd;

    public static final String ATTRIBUTE_gridViewType = "gridViewType";

    private Long gridViewType;

    public static final String ATTRIBUTE_description = "description";

    private String description;

    public static final String ATTRIBUTE_typeCode = "typeCode";

    private Long typeCode;

    public static final String ATTRIBUTE_imageVariant = "imageVariant";

    private String imageVariant;

    public static final String ATTRIBUTE_displayLinkRelId = "displayLinkRelId";

    private Long displayLinkRelId;

    public static final String ATTRIBUTE_uuid = "uuid";

    private String uuid;

    public static final String ATTRIBUTE_allLanguages = "allLanguages";

    private String allLanguages;

    public static final String ATTRIBUTE_addCategoryAttributesInd = "addCategoryAttributesInd";

    private Long addCategoryAttributesInd;

    public static final String ATTRIBUTE_linkedAttrDisplayInd = "linkedAttrDisplayInd";

    private Long linkedAttrDisplayInd;

    public static final String ATTRIBUTE_buserPrefDisplayAttrs = "buserPrefDisplayAttrs";

    /**
     * The five child sets start as empty HashSets, so the default and name-only constructors give
     * callers a set to add to. The full constructor and the setters replace them outright, so a
     * null argument leaves that set null.
     */
    private Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs = new HashSet<BuserPrefDisplayAttr>(0);

    public static final String ATTRIBUTE_buserPrefLinkAttrGroups = "buserPrefLinkAttrGroups";

    private Set<BuserPrefLinkAttrGroup> buserPrefLinkAttrGroups = new HashSet<BuserPrefLinkAttrGroup>(0);

    public static final String ATTRIBUTE_buserPrefLevels = "buserPrefLevels";

    private Set<BuserPrefLevel> buserPrefLevels = new HashSet<BuserPrefLevel>(0);

    public static final String ATTRIBUTE_buserPrefSortAttrs = "buserPrefSortAttrs";

    private Set<BuserPrefSortAttr> buserPrefSortAttrs = new HashSet<BuserPrefSortAttr>(0);

    public static final String ATTRIBUTE_brepositoryFilters = "brepositoryFilters";

    private Set<BrepositoryFilter> brepositoryFilters = new HashSet<BrepositoryFilter>(0);

    public static final String ATTRIBUTE_codesetDescriptionInd = "codesetDescriptionInd";

    private Long codesetDescriptionInd;

    /**
     * Default Empty Constructor for class BuserPreference
    */
    public BuserPreference () {
		// Leaves every field null except the five empty child sets and usageInd, which is 0.
		super();
    }

    /**
     * Constructor for required fields for class BuserPreference
    */
    public BuserPreference (
        String name
            ) {
        // Only name is set; super() runs implicitly and the child sets keep their empty defaults.
        this.name = name;
    }

    /**
     * Full Constructor for class BuserPreference
    */
    public BuserPreference (
        Buser buser   
,        BmasterRepository bmasterRepository   
,        String name            
,        Long favoritePreferenceInd         
,        Long rowsPerPage         
,        Long validInd            
,         Long reclock 
,        Long globalInd             
,        Long favoriteDetailedEditorInd        
,        String pagerRowsPerPage              
,        Long displayImageInd        
,        Long imageSize         
,        Long wordWrapInd         
,        Long gridViewType        
,        String description              
,        Long typeCode       
,        String imageVariant              
,        Long displayLinkRelId   
,        String uuid              
,        String allLanguages              
,        Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs              
,        Set<BuserPrefLinkAttrGroup> buserPrefLinkAttrGroups              
,        Set<BuserPrefLevel> buserPrefLevels              
,        Set<BuserPrefSortAttr> buserPrefSortAttrs              
,        Set<BrepositoryFilter> brepositoryFilters

,        Long codesetDescriptionInd  
    )
    {
		
        // Arguments are assigned one by one. userPreferenceId, linkedAttrDisplayInd and
        // addCategoryAttributesInd have no parameter and stay null. The parameter order (buser
        // before bmasterRepository, codesetDescriptionInd last) differs from the field order, so
        // callers must follow the signature.
        this.bmasterRepository = bmasterRepository;
        this.buser = buser;

        this.name = name;
        this.favoritePreferenceInd = favoritePreferenceInd;
        this.rowsPerPage = rowsPerPage;
        this.validInd = validInd;
        this.reclock = reclock;
        this.globalInd = globalInd;
        this.favoriteDetailedEditorInd = favoriteDetailedEditorInd;
        this.pagerRowsPerPage = pagerRowsPerPage;
        this.displayImageInd = displayImageInd;
        this.imageSize = imageSize;
        this.wordWrapInd = wordWrapInd;
        this.gridViewType = gridViewType;
        this.description = description;
        this.typeCode = typeCode;
        this.imageVariant = imageVariant;
        this.displayLinkRelId = displayLinkRelId;
        this.uuid = uuid;
        this.allLanguages = allLanguages;
        // The caller's set objects are stored as given, not copied, so changes made through the
        // caller's references show up in this instance and the other way round.
        this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
        this.buserPrefLinkAttrGroups = buserPrefLinkAttrGroups;
        this.buserPrefLevels = buserPrefLevels;
        this.buserPrefSortAttrs = buserPrefSortAttrs;
        this.brepositoryFilters = brepositoryFilters;

        this.codesetDescriptionInd = codesetDescriptionInd;
    }

    public Long getCodesetDescriptionInd () {
        return this.codesetDescriptionInd;
    }

    public void setCodesetDescriptionInd (Long codesetDescriptionInd ) {


        this.codesetDescriptionInd = codesetDescriptionInd;
    }

    public Long getUserPreferenceId () {
        return this.userPreferenceId;
    }

    public void setUserPreferenceId (Long userPreferenceId) {
        this.userPreferenceId = userPreferenceId;
    }

    @Override
    public String toString () {
        // Prints only the id, so all unsaved instances look the same in logs.
        return new ToStringBuilder(this)
            .append("userPreferenceId", getUserPreferenceId())
            .toString();
    }

    
    /**
     * Compares key attributes.
     */
    public boolean keyEquals(Object o) {
        // A null or other-type argument fails the instanceof test and returns false before the
        // cast can throw.
        if (!(o instanceof BuserPreference))  {            
            return false;
        }
    	BuserPreference castOther = (BuserPreference) o; 
        // Equality rests on the id alone: ids 5 and 5 match, 5 and null do not, and null and null
        // do match. As a result, every unsaved instance compares equal here.
        return new EqualsBuilder()
            .append(this.getUserPreferenceId(), castOther.getUserPreferenceId())
            .isEquals();
    }
    
    /**
     * Hash code of the key attributes.
     */
    @Override
    public int hashCode() {
        // Built from the id only, which keeps it consistent with keyEquals. Assigning an id after
        // the object is in a HashSet, or is a HashMap key, changes its hash, so the entry can no
        // longer be found.
        return new HashCodeBuilder()
            .append(getUserPreferenceId())
            .toHashCode();
    }

    /**
     * Return Simple Class Name for this Business Object
     */
    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Return Primary Key Value of the Business Object
     */
    @Override
    public long getPrimaryKeyValue() {
      // The null check guards the auto-unboxing of the Long, which would otherwise throw a
      // NullPointerException; a record without an id reports 0.
      if(userPreferenceId != null){
         return userPreferenceId;
      }
      return 0;
    }    
    
    /**
     * Return UUID Value of the Business Object
     */
    @Override
    public String getUUIDValue() {
        // Reads this class's own uuid field, the same one getUuid and setUuid use.
        return uuid;
    }

    /**
     * Return Attribute Name of the Primary Key of the Business Object
     */
    @Override
    public String getPrimaryKeyName() {
         return PRIMARY_KEY_COLUMN;
    }

    /**
     * Return SQL Attribute Name of the Primary Key of the Business Object
     */
     @Override
    public String getSQLPrimaryKeyName() {
        //swaps mixed case to upper case with underscore delimiter
        String retString = "";
        // Builds the SQL name one character at a time. The first character is upper-cased, later
        // lower-case letters are upper-cased, and each later upper-case letter gets an underscore
        // before it. For userPreferenceId this gives USER_PREFERENCE_ID.
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for(int index = 0; index < priKeyCol.length(); index ++){
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            // Only the first character is kept whatever it is; later characters that are neither
            // lower nor upper case, such as digits or underscores, match no branch and are
            // dropped.
            if(index == 0)
                retString += c.toString().toUpperCase();
            else if(Character.isLowerCase(chr))
                retString += c.toString().toUpperCase();
            else if(Character.isUpperCase(chr))
                retString += "_" + c.toString().toUpperCase();
        }

         return retString;
    }

     public BmasterRepository getBmasterRepository () {
        return this.bmasterRepository;
     }

     public void setBmasterRepository (BmasterRepository bmasterRepository ) {
        this.bmasterRepository = bmasterRepository;
    }

     public Buser getBuser () {
        return this.buser;
     }

     public void setBuser (Buser buser ) {
        this.buser = buser;
    }

     @Override
     public String getName () {
        return this.name;
     }

     @Override
     public void setName (String name ) {
        this.name = name;
    }

     public Long getFavoritePreferenceInd () {
        return this.favoritePreferenceInd;
     }

     public void setFavoritePreferenceInd (Long favoritePreferenceInd ) {
        this.favoritePreferenceInd = favoritePreferenceInd;
    }

     public Long getLinkedAttrDisplayInd () {
        return this.linkedAttrDisplayInd;
     }

     public void setLinkedAttrDisplayInd (Long linkedAttrDisplayInd ) {
        this.linkedAttrDisplayInd = linkedAttrDisplayInd;
    }

     public Long getAddCategoryAttributesInd () {
        return this.addCategoryAttributesInd;
     }

    public void setAddCategoryAttributesInd (Long addCategoryAttributesInd ) {
        this.addCategoryAttributesInd = addCategoryAttributesInd;
    }
    
     public Long getRowsPerPage () {
        return this.rowsPerPage;
     }

     public void setRowsPerPage (Long rowsPerPage ) {
        this.rowsPerPage = rowsPerPage;
    }

     public Long getValidInd () {
        return this.validInd;
     }

     public void setValidInd (Long validInd ) {
        this.validInd = validInd;
    }

     public Long getReclock () {
        return this.reclock;
     }

     public void setReclock (Long reclock) {
        this.reclock = reclock;
    }

     public Long getGlobalInd () {
        return this.globalInd;
     }

     public void setGlobalInd (Long globalInd ) {
        this.globalInd = globalInd;
    }

     public Long getFavoriteDetailedEditorInd () {
        return this.favoriteDetailedEditorInd;
     }

     public void setFavoriteDetailedEditorInd (Long favoriteDetailedEditorInd ) {
        this.favoriteDetailedEditorInd = favoriteDetailedEditorInd;
    }

     /**
      * Held as a String while rowsPerPage is a Long; nothing here keeps the two fields in step.
      */
     public String getPagerRowsPerPage () {
        return this.pagerRowsPerPage;
     }

     public void setPagerRowsPerPage (String pagerRowsPerPage ) {
        this.pagerRowsPerPage = pagerRowsPerPage;
    }

     public Long getDisplayImageInd () {
        return this.displayImageInd;
     }

     public void setDisplayImageInd (Long displayImageInd ) {
        this.displayImageInd = displayImageInd;
    }

     public Long getImageSize () {
        return this.imageSize;
     }

     public void setImageSize (Long imageSize ) {
        this.imageSize = imageSize;
    }

     public Long getWordWrapInd () {
        return this.wordWrapInd;
     }

     public void setWordWrapInd (Long wordWrapInd ) {
        this.wordWrapInd = wordWrapInd;
    }

     public Long getGridViewType () {
        return this.gridViewType;
     }

     public void setGridViewType (Long gridViewType ) {
        this.gridViewType = gridViewType;
    }

     @Override
     public String getDescription () {
        return this.description;
     }

     @Override
     public void setDescription (String description ) {
        this.description = description;
    }

     public Long getTypeCode () {
        return this.typeCode;
     }

     public void setTypeCode (Long typeCode ) {
        this.typeCode = typeCode;
    }

     public String getImageVariant () {
        return this.imageVariant;
     }

     public void setImageVariant (String imageVariant ) {
        this.imageVariant = imageVariant;
    }

     public Long getDisplayLinkRelId () {
        return this.displayLinkRelId;
     }

     public void setDisplayLinkRelId (Long displayLinkRelId ) {
        this.displayLinkRelId = displayLinkRelId;
    }

     public String getUuid () {
        return this.uuid;
     }

     @Override
     public void setUuid (String uuid ) {
        this.uuid = uuid;
    }


     @Override
    public String getAllLanguages () {
        return allLanguages;
    }

     @Override
    public void setAllLanguages (String value) {
        allLanguages = value;
    }

     /**
      * Each collection getter returns the live set, so a caller that adds to it or clears it
      * changes this object directly.
      */
     public Set<BuserPrefDisplayAttr> getBuserPrefDisplayAttrs () {
        return this.buserPrefDisplayAttrs;
     }

     public void setBuserPrefDisplayAttrs (Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs ) {
        this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
    }

     public Set<BuserPrefLinkAttrGroup> getBuserPrefLinkAttrGroups () {
        return this.buserPrefLinkAttrGroups;
     }

     public void setBuserPrefLinkAttrGroups (Set<BuserPrefLinkAttrGroup> buserPrefLinkAttrGroups ) {
        this.buserPrefLinkAttrGroups = buserPrefLinkAttrGroups;
    }

     public Set<BuserPrefLevel> getBuserPrefLevels () {
        return this.buserPrefLevels;
     }

     public void setBuserPrefLevels (Set<BuserPrefLevel> buserPrefLevels ) {
        this.buserPrefLevels = buserPrefLevels;
    }

     public Set<BuserPrefSortAttr> getBuserPrefSortAttrs () {
        return this.buserPrefSortAttrs;
     }

     public void setBuserPrefSortAttrs (Set<BuserPrefSortAttr> buserPrefSortAttrs ) {
        this.buserPrefSortAttrs = buserPrefSortAttrs;
    }

     public Set<BrepositoryFilter> getBrepositoryFilters () {
        return this.brepositoryFilters;
     }

     public void setBrepositoryFilters (Set<BrepositoryFilter> brepositoryFilters ) {
        this.brepositoryFilters = brepositoryFilters;
    }
    

    /**
     * Tries the inherited per-language lookup first and falls back to the plain name only when
     * that lookup returns null. An empty string from the lookup is returned as is.
     */
    public String getName(String languageExt){
        String retValue = getNameByLanguage(languageExt);
        if(retValue==null){
            retValue = this.name;
        }
        return retValue;
    }

    
    /**
     * Same fallback as getName(String), using the plain description instead of the name.
     */
    public String getDescription(String languageExt){
        String retValue = getDescriptionByLanguage(languageExt);
        if(retValue==null){
            retValue = this.description;
        }
        return retValue;
    }

    /**
     * A primitive int, so it reads 0 until set. Unlike the other fields it has no ATTRIBUTE_
     * constant and no constructor parameter.
     */
    private int usageInd;

    /**
     * @return the usageInd
     */
    public int getUsageInd() {
        return usageInd;
    }

    /**
     * @param usageInd the usageInd to set
     */
    public void setUsageInd(int usageInd) {
        this.usageInd = usageInd;
    }


}
