/*
 * Holds one saved set: its owning repository and user as object references, name and description
 * text, flags, audit timestamps, and three child collections. Identity follows the same pattern as
 * the other model classes, resting only on savedSetId for keyEquals, hashCode, toString and
 * getPrimaryKeyValue. The collections start as empty HashSets and are handed out and replaced as
 * live references. The language-aware getName and getDescription overloads use inherited
 * per-language lookups and fall back to the plain fields.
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

public class BsavedSet extends BaseValueObject implements Serializable {

	/**
	 * Returned by getEntityName.
	 */
	public static final String ENTITY_NAME = "BsavedSet";

	/** table column names */
	public static final String ATTRIBUTE_savedSetId = "savedSetId";

	/** table primary key */
	public static final String PRIMARY_KEY_COLUMN = "savedSetId";
	/** value */
	private Long savedSetId;
	/** table column names */
	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	/** many to one */
	private BmasterRepository bmasterRepository;
	/** table column names */
	public static final String ATTRIBUTE_buser = "buser";
	/** many to one */
	private Buser buser;
	/** table column names */
	public static final String ATTRIBUTE_name = "name";
	/** persistent field */
	private String name;
	/** table column names */
	public static final String ATTRIBUTE_description = "description";
	/** persistent field */
	private String description;
	/** table column names */
	public static final String ATTRIBUTE_sharedInd = "sharedInd";
	/** persistent field */
	private Long sharedInd;
	/** table column names */
	public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
	/** persistent field */
	private Timestamp creationDatetime;
	/** table column names */
	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
	/** persistent field */
	private Long lastUpdateBy;
	/** table column names */
	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
	/** persistent field */
	private Timestamp lastUpdateDatetime;
	/** table column names */
	public static final String ATTRIBUTE_temporaryInd = "temporaryInd";
	/** persistent field */
	private Long temporaryInd;
	/** table column names */
	public static final String ATTRIBUTE_bsavedSetRepos = "bsavedSetRepos";
	/** one to many collection */
	private Set<BsavedSetRepo> bsavedSetRepos = new HashSet<BsavedSetRepo>(0);
	/** table column names */
	public static final String ATTRIBUTE_bsavedSetItems = "bsavedSetItems";
	/** one to many collection */
	private Set<BsavedSetItem> bsavedSetItems = new HashSet<BsavedSetItem>(0);
	/** table column names */
	public static final String ATTRIBUTE_bcodeSetAutoCreates = "bcodeSetAutoCreates";
	/** one to many collection */
	private Set<BcodeSetAutoCreate> bcodeSetAutoCreates = new HashSet<BcodeSetAutoCreate>(0);

	/** constructor */
	public BsavedSet() {
	}
	
	/** constructor */
	public BsavedSet(String name) {
		// Sets only the name. Every other field stays null, and the three collections stay the
		// empty sets created at declaration.
		this.name = name;
	}

	/** full constructor */
	/* removed the primary key */
	public BsavedSet(
		BmasterRepository bmasterRepository ,
		Buser buser ,
		String name,
		String description,
		Long sharedInd,
		Timestamp creationDatetime,
		Long lastUpdateBy,
		Timestamp lastUpdateDatetime,
		Long temporaryInd,
		Set<BsavedSetRepo> bsavedSetRepos ,
		Set<BsavedSetItem> bsavedSetItems ,
		Set<BcodeSetAutoCreate> bcodeSetAutoCreates ) {
		// The caller's set objects are stored by reference, replacing the default empty sets, so
		// later changes to those sets show through this object. Passing null leaves that
		// collection null rather than empty.
		this.bmasterRepository = bmasterRepository;
		this.buser = buser;
		this.name = name;
		this.description = description;
		this.sharedInd = sharedInd;
		this.creationDatetime = creationDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.temporaryInd = temporaryInd;
		this.bsavedSetRepos = bsavedSetRepos;
		this.bsavedSetItems = bsavedSetItems;
		this.bcodeSetAutoCreates = bcodeSetAutoCreates;
	}

	/**
	 * The only identity field used by keyEquals, hashCode, toString and getPrimaryKeyValue.
	 */
	public Long getSavedSetId() {
	    return this.savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
	    this.savedSetId = savedSetId;
	}

	/**
	 * Shows only the id, not the name or any collection.
	 */
	public String toString() {
		return new ToStringBuilder(this)
		.append("savedSetId", getSavedSetId())
		.toString();
	}

	/**
	 * Compares ids only, so two unsaved sets with null ids are equal however their names or items
	 * differ. It returns false for null or a non-BsavedSet.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BsavedSet) ) return false;
		BsavedSet castOther = (BsavedSet) other;
		return new EqualsBuilder()
		.append(this.getSavedSetId(), castOther.getSavedSetId())
		.isEquals();
	}

	/**
	 * Derived from the id alone, so the value changes once an id is assigned to a previously
	 * unsaved set.
	 */
	public int hashCode() {
		return new HashCodeBuilder()
		.append(getSavedSetId())
		.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * Maps a null id to 0, which cannot be told apart from a stored id of 0.
	 */
	public long getPrimaryKeyValue(){
		if(savedSetId != null) {
			return savedSetId.longValue();
		}
		return 0;
	}


	public  String getUUIDValue(){
		return uuid;
	}


	public String getPrimaryKeyName(){
		return BsavedSet.ATTRIBUTE_savedSetId;
	}

	/* the table's primary key name */
	public String getSQLPrimaryKeyName(){
		// Converts the camel-case key to an upper-case, underscore-separated name, for example
		// "savedSetId" becomes "SAVED_SET_ID".
		String retString = "";
		String priKeyCol = BsavedSet.PRIMARY_KEY_COLUMN;

		for(int index = 0; index < priKeyCol.length(); index++){
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if(index == 0){
				retString += c.toString().toUpperCase();
			}
			else{
				if(Character.isLowerCase(chr)){
					retString += c.toString().toUpperCase();
				}
				else if(Character.isUpperCase(chr)){
					// Upper-case letters after the first get a leading underscore. Characters that
					// are neither upper nor lower case are skipped.
					retString += "_" + c.toString().toUpperCase();
				}
			}

		}

		return retString;
	}

	public BmasterRepository getBmasterRepository(){
		return this.bmasterRepository;
	}
	public void setBmasterRepository(BmasterRepository value){
		this.bmasterRepository = value;
	}
		
	public Buser getBuser(){
		return this.buser;
	}
	public void setBuser(Buser value){
		this.buser = value;
	}

	public String getName(){
		return this.name;
	}
	public void setName(String value){
		this.name = value;
	}
		
	public String getDescription(){
		return this.description;
	}
	public void setDescription(String value){
		this.description = value;
	}
		
	public Long getSharedInd(){
		return this.sharedInd;
	}
	public void setSharedInd(Long value){
		this.sharedInd = value;
	}
		
	public Timestamp getCreationDatetime(){
		return this.creationDatetime;
	}
	public void setCreationDatetime(Timestamp value){
		this.creationDatetime = value;
	}
		
	public Long getLastUpdateBy(){
		return this.lastUpdateBy;
	}
	public void setLastUpdateBy(Long value){
		this.lastUpdateBy = value;
	}
		
	public Timestamp getLastUpdateDatetime(){
		return this.lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(Timestamp value){
		this.lastUpdateDatetime = value;
	}
		
	public Long getTemporaryInd(){
		return this.temporaryInd;
	}
	public void setTemporaryInd(Long value){
		this.temporaryInd = value;
	}
		
	/**
	 * Returns the live set, so adding or removing through it changes this object's collection
	 * directly.
	 */
	public Set<BsavedSetRepo> getBsavedSetRepos() {
		return this.bsavedSetRepos;
	}

	public void setBsavedSetRepos(Set<BsavedSetRepo> bsavedSetRepos) {
		this.bsavedSetRepos = bsavedSetRepos;
	}

	public Set<BsavedSetItem> getBsavedSetItems() {
		return this.bsavedSetItems;
	}

	public void setBsavedSetItems(Set<BsavedSetItem> bsavedSetItems) {
		this.bsavedSetItems = bsavedSetItems;
	}

	public Set<BcodeSetAutoCreate> getBcodeSetAutoCreates() {
		return this.bcodeSetAutoCreates;
	}

	public void setBcodeSetAutoCreates(Set<BcodeSetAutoCreate> bcodeSetAutoCreates) {
		this.bcodeSetAutoCreates = bcodeSetAutoCreates;
	}
	
	/**
	 * Asks the inherited per-language lookup first, and uses the plain name field only when that
	 * lookup returns null. For example, if no entry exists for the given extension the base name
	 * is returned, while an empty string from the lookup is returned as it is.
	 */
	public String getName(String languageExt){
		String retValue = getNameByLanguage(languageExt);
		if(retValue == null){
			retValue = this.name;
		}
		return retValue;
	}
	
	/**
	 * Same fallback as getName(String): the plain description is used only when the per-language
	 * lookup yields null.
	 */
	public String getDescription(String languageExt){
		String retValue = getDescriptionByLanguage(languageExt);
		if(retValue == null){
			retValue = this.description;
		}
		return retValue;
	}
}
