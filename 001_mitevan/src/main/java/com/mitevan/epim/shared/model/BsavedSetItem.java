/*
 * Links one saved set, held as an object reference, to an item held as a plain Long itemId,
 * forming one row of a set's membership. Identity rests only on savedSetItemId, used by keyEquals,
 * hashCode, toString and getPrimaryKeyValue in the same way as the other model classes.
 * getSQLPrimaryKeyName derives the upper-case column name from PRIMARY_KEY_COLUMN.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsavedSetItem extends BaseValueObject implements Serializable 
{
	
	public static final String ENTITY_NAME = "BsavedSetItem";
	
	/** table column names */
	public static final String ATTRIBUTE_savedSetItemId = "savedSetItemId";

	/** table primary key */
	public static final String PRIMARY_KEY_COLUMN = "savedSetItemId";
	/** value */
	private Long savedSetItemId;
	/** table column names */
	public static final String ATTRIBUTE_bsavedSet = "bsavedSet";
	/** many to one */
	private BsavedSet bsavedSet;
	/** table column names */
	public static final String ATTRIBUTE_itemId = "itemId";
	/** persistent field */
	private Long itemId;
	
	/** constructor */
	public BsavedSetItem()	
	{
	}

	/** full constructor */
	/* removed the primary key */
	public BsavedSetItem(
		BsavedSet bsavedSet ,
		Long itemId
	)	{
		// Leaves savedSetItemId null and does not add this item to the given set's bsavedSetItems
		// collection, so both sides must be linked separately.
		this.bsavedSet = bsavedSet;
		this.itemId = itemId;
	}

	public Long getSavedSetItemId() {
	    return this.savedSetItemId;
	}
	public void setSavedSetItemId(Long savedSetItemId) {
	    this.savedSetItemId = savedSetItemId;
	}
	
	public String toString() {
		return new ToStringBuilder(this)
		.append("savedSetItemId", getSavedSetItemId())
		.toString();
	}

	/**
	 * Compares only the ids. Two new items with null ids are equal even when they point to
	 * different sets or item ids.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BsavedSetItem) ) return false;
		BsavedSetItem castOther = (BsavedSetItem) other;
		return new EqualsBuilder()
		.append(this.getSavedSetItemId(), castOther.getSavedSetItemId())
		.isEquals();
	}

	public int hashCode() {
		return new HashCodeBuilder()
		.append(getSavedSetItemId())
		.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}
	
	public long getPrimaryKeyValue(){
		if(savedSetItemId != null) {
			return savedSetItemId.longValue();
		}
		return 0;
	}
	

	public  String getUUIDValue(){
		return uuid;
	}
	

	public String getPrimaryKeyName(){
		return BsavedSetItem.ATTRIBUTE_savedSetItemId;
	}
	
	/* the table's primary key name */
	public String getSQLPrimaryKeyName(){
		// "savedSetItemId" becomes "SAVED_SET_ITEM_ID": each later upper-case letter gets a
		// leading underscore and all letters are upper-cased.
		String retString = "";
		String priKeyCol = BsavedSetItem.PRIMARY_KEY_COLUMN;
		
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
	/**
	 * Changes only this side of the link. The old and new sets' bsavedSetItems collections are not
	 * touched.
	 */
	public void setBsavedSet(BsavedSet value){
		this.bsavedSet = value;
	}
		
	public Long getItemId(){
		return this.itemId;
	}
	public void setItemId(Long value){
		this.itemId = value;
	}
	
}
