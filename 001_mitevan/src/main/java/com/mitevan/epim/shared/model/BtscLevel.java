/*
 * Holds one tscLevel record, which links a BlinkRelationship and a BtextSearchConfig, keeps the id
 * of a previous level as a plain Long, and holds a set of BtextSearchConfigAttr objects. The
 * base-class overrides expose the entity name, the id and the inherited uuid. Identity rests on
 * tscLevelId alone: keyEquals, hashCode and toString all read it, and only its setter assigns it.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BtscLevel extends BaseValueObject implements Serializable {
	public static final String ENTITY_NAME = "BtscLevel";
	
	@Override
	public String getEntityName(){
		return ENTITY_NAME;
	}
	
   public static  final String ATTRIBUTE_tscLevelId = "tscLevelId";
   
   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_tscLevelId;

   @Override
   public  long getPrimaryKeyValue(){
      // A null id is reported as 0.
      if(tscLevelId != null)
        return tscLevelId.longValue();
      else
    	  return 0;
   }
   
   @Override
   public  String getUUIDValue() {
	   return uuid;
   }
   
   @Override
   public String getPrimaryKeyName() {
		return ATTRIBUTE_tscLevelId;
	}
   
   /**
    * Converts the camel-case primary key name to its upper-case, underscore-separated column name.
    */
   @Override
	public String getSQLPrimaryKeyName(){
	  String priKeyCol=ATTRIBUTE_tscLevelId;
      String retString="";
      // Converts "tscLevelId" to "TSC_LEVEL_ID" by upper-casing each character and putting an
      // underscore before each capital after the first character.
      for(int index=0 ; index<priKeyCol.length();index++){
         char chr=priKeyCol.charAt(index);
         Character c=new Character(chr);
         if(index==0){
    	   retString +=c.toString().toUpperCase();
         }else if(Character.isLowerCase(chr)){
           retString +=c.toString().toUpperCase();
        }else if(Character.isUpperCase(chr)){
        	retString +="_"+c.toString().toUpperCase();
        }
      }
      return retString;
   }

   /**
    * Primary key, which stays null until setTscLevelId is called.
    */
   private Long tscLevelId;

   public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";

   private BlinkRelationship blinkRelationship;

   public static final String ATTRIBUTE_btextSearchConfig = "btextSearchConfig";

   private BtextSearchConfig btextSearchConfig;

   public static final String ATTRIBUTE_prevTscLevelId = "prevTscLevelId";

   /**
    * Held as a raw id rather than a BtscLevel reference, so nothing here loads or checks the
    * previous level. A null value means no id was given.
    */
   private Long prevTscLevelId;

   public static final String ATTRIBUTE_btextSearchConfigAttrs = "btextSearchConfigAttrs";

   /**
    * Empty by default. The four-argument constructor and the setter put the caller's set in place,
    * and that set may be null.
    */
   private Set<BtextSearchConfigAttr> btextSearchConfigAttrs = new HashSet<BtextSearchConfigAttr>(0);

   public BtscLevel() {
   }

   /**
    * Sets every field except the id.
    */
   public BtscLevel(BlinkRelationship blinkRelationship, BtextSearchConfig btextSearchConfig, Long prevTscLevelId, Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {
      this.blinkRelationship = blinkRelationship;
      this.btextSearchConfig = btextSearchConfig;
      this.prevTscLevelId = prevTscLevelId;
      this.btextSearchConfigAttrs = btextSearchConfigAttrs;
   }

   public Long getTscLevelId() {
      return this.tscLevelId;
   }

   public void setTscLevelId(Long tscLevelId) {
      this.tscLevelId = tscLevelId;
   }

   @Override
   public String toString() {
      // Prints only the id.
      return new ToStringBuilder(this).append("tscLevelId", getTscLevelId()).toString();
   }

   /**
    * Default primary key comparison
    */
   public boolean keyEquals(Object other) {
      if (!(other instanceof BtscLevel))
         return false;
      BtscLevel castOther = (BtscLevel) other;
      // Compares ids only, so two instances with null ids are key-equal.
      return new EqualsBuilder().append(this.getTscLevelId(), castOther.getTscLevelId()).isEquals();
   }

   @Override
   public int hashCode() {
      // Uses only the id, matching keyEquals. With HashCodeBuilder's defaults, a null id hashes to
      // 629.
      return new HashCodeBuilder().append(this.getTscLevelId()).toHashCode();
   }

   public BlinkRelationship getBlinkRelationship() {
      return this.blinkRelationship;
   }

   public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
      this.blinkRelationship = blinkRelationship;
   }

   public BtextSearchConfig getBtextSearchConfig() {
      return this.btextSearchConfig;
   }

   public void setBtextSearchConfig(BtextSearchConfig btextSearchConfig) {
      this.btextSearchConfig = btextSearchConfig;
   }

   public Long getPrevTscLevelId() {
      return this.prevTscLevelId;
   }

   public void setPrevTscLevelId(Long prevTscLevelId) {
      this.prevTscLevelId = prevTscLevelId;
   }

   public Set<BtextSearchConfigAttr> getBtextSearchConfigAttrs() {
      return this.btextSearchConfigAttrs;
   }

   public void setBtextSearchConfigAttrs(Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {
      this.btextSearchConfigAttrs = btextSearchConfigAttrs;
   }

}
