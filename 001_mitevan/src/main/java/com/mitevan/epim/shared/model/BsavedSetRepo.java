/*
 * Links one saved set to one master repository, both held as object references, forming one row of
 * the many-to-many pairing between them. Identity rests only on savedSetRepoId for keyEquals,
 * hashCode, toString and getPrimaryKeyValue, as in the other model classes. getSQLPrimaryKeyName
 * derives the upper-case column name from PRIMARY_KEY_COLUMN.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsavedSetRepo extends BaseValueObject implements Serializable 
{
	
	public static final String ENTITY_NAME = "BsavedSetRepo";
	
	/** table column names */
	public static final String ATTRIBUTE_savedSetRepoId = "savedSetRepoId";

	/** table primary key */
	public static final String PRIMARY_KEY_COLUMN = "savedSetRepoId";
	/** value */
	private Long savedSetRepoId;
	/** table column names */
	public static final String ATTRIBUTE_bsavedSet = "bsavedSet";
	/** many to one */
	private BsavedSet bsavedSet;
	/** table column names */
	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	/** many to one */
	private BmasterRepository bmasterRepository;
	
	/** constructor */
	public BsavedSetRepo()	
	{
	}

	/** full constructor */
	/* removed the primary key */
	public BsavedSetRepo(
		BsavedSet bsavedSet ,
		BmasterRepository bmasterRepository
	)	{
		// Stores both references and leaves savedSetRepoId null. The link is not added to the
		// set's bsavedSetRepos collection, so that side must be updated by the caller.
		this.bsavedSet = bsavedSet;
		this.bmasterRepository = bmasterRepository;
	}

	public Long getSavedSetRepoId() {
	    return this.savedSetRepoId;
	}
	public void setSavedSetRepoId(Long savedSetRepoId) {
	    this.savedSetRepoId = savedSetRepoId;
	}
	
	public String toString() {
		return new ToStringBuilder(this)
		.append("savedSetRepoId", getSavedSetRepoId())
		.toString();
	}

	public boolean keyEquals(Object other) {
		if ( !(other instanceof BsavedSetRepo) ) return false;
		BsavedSetRepo castOther = (BsavedSetRepo) other;
		return new EqualsBuilder()
		.append(this.getSavedSetRepoId(), castOther.getSavedSetRepoId())
		.isEquals();
	}

	/**
	 * Uses only the id, so an unsaved link hashes differently once its id is assigned, and two
	 * unsaved links hash alike.
	 */
	public int hashCode() {
		return new HashCodeBuilder()
		.append(getSavedSetRepoId())
		.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}
	
	/**
	 * A null id is reported as 0.
	 */
	public long getPrimaryKeyValue(){
		if(savedSetRepoId != null) {
			return savedSetRepoId.longValue();
		}
		return 0;
	}
	

	public  String getUUIDValue(){
		return uuid;
	}
	

	public String getPrimaryKeyName(){
		return BsavedSetRepo.ATTRIBUTE_savedSetRepoId;
	}
	
	/* the table's primary key name */
	public String getSQLPrimaryKeyName(){
		// "savedSetRepoId" becomes "SAVED_SET_REPO_ID": the first letter is upper-cased, and each
		// later capital starts a new underscore-separated word.
		String retString = "";
		String priKeyCol = BsavedSetRepo.PRIMARY_KEY_COLUMN;
		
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
					retString += "_" + c.toString().toUpperCase();
				}
			}

		}
		
		return retString;
	}

	public BsavedSet getBsavedSet(){
		return this.bsavedSet;
	}
	public void setBsavedSet(BsavedSet value){
		this.bsavedSet = value;
	}
		
	public BmasterRepository getBmasterRepository(){
		return this.bmasterRepository;
	}
	/**
	 * Replaces only this reference. The set's collection of links is left as it was.
	 */
	public void setBmasterRepository(BmasterRepository value){
		this.bmasterRepository = value;
	}
	
}
