/*
 * Holds one display-attribute entry of a user preference. It links to a Blanguage, a
 * BuserPrefLevel, a BuserPreference and a BlinkRelationship, and holds several Long settings such
 * as sequence number and display width. A format attribute is kept both as a raw id and as an
 * optional BformatAttr object, and setting one never updates the other. The base-class overrides
 * expose the entity name, the id and the inherited uuid. Identity rests on userPrefDisplayAttrId
 * alone: keyEquals, hashCode and toString read it, and only its setter assigns it.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BuserPrefDisplayAttr extends BaseValueObject implements Serializable {
	public static final String ENTITY_NAME = "BuserPrefDisplayAttr";
	
	@Override
	public String getEntityName(){
		return ENTITY_NAME;
	}
	
   public static  final String ATTRIBUTE_userPrefDisplayAttrId = "userPrefDisplayAttrId";
   
   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_userPrefDisplayAttrId;

   @Override
   public  long getPrimaryKeyValue(){
      // A null id is reported as 0 to callers of getPrimaryKeyValue.
      if(userPrefDisplayAttrId != null)
        return userPrefDisplayAttrId.longValue();
      else
    	  return 0;
   }
   
   @Override
   public  String getUUIDValue() {
	   return uuid;
   }
   
   @Override
   public String getPrimaryKeyName() {
		return ATTRIBUTE_userPrefDisplayAttrId;
	}
   
   /**
    * Converts the camel-case primary key name to its upper-case, underscore-separated column name.
    */
   @Override
	public String getSQLPrimaryKeyName(){
	  String priKeyCol=ATTRIBUTE_userPrefDisplayAttrId;
      String retString="";
      // Converts "userPrefDisplayAttrId" to "USER_PREF_DISPLAY_ATTR_ID". The first character and
      // all later lower-case letters are upper-cased, and each later capital gets an underscore in
      // front.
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
    * Primary key, which stays null until setUserPrefDisplayAttrId is called.
    */
   private Long userPrefDisplayAttrId;

   public static final String ATTRIBUTE_blanguage = "blanguage";

   private Blanguage blanguage;

   public static final String ATTRIBUTE_buserPrefLevel = "buserPrefLevel";

   private BuserPrefLevel buserPrefLevel;

   public static final String ATTRIBUTE_buserPreference = "buserPreference";

   private BuserPreference buserPreference;

   public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";

   private BlinkRelationship blinkRelationship;

   public static final String ATTRIBUTE_seqNum = "seqNum";

   /**
    * Sequence number stored as given. This class neither checks it for duplicates nor orders
    * anything by it.
    */
   private Long seqNum;

   public static final String ATTRIBUTE_displayWidth = "displayWidth";

   private Long displayWidth;

   public static final String ATTRIBUTE_alignmentInd = "alignmentInd";

   /**
    * Indicator held as a Long, with no range enforced here.
    */
   private Long alignmentInd;

   public static final String ATTRIBUTE_formatAttrId = "formatAttrId";

   /**
    * Raw id of a format attribute, kept separately from bformatAttr, so changing either one leaves
    * the other as it was.
    */
   private Long formatAttrId;

   public static final String ATTRIBUTE_itemStateColumn = "itemStateColumn";

   private Long itemStateColumn;

   public static final String ATTRIBUTE_attrTypeInd = "attrTypeInd";

   private Long attrTypeInd;

   public static final String ATTRIBUTE_bformatAttr = "bformatAttr";

   /**
    * Starts null and is set only through setBformatAttr, because no constructor takes it.
    */
   private BformatAttr bformatAttr = null;

   public BuserPrefDisplayAttr() {
   }

   /**
    * Sets every field except the id and bformatAttr, which both stay null.
    */
   public BuserPrefDisplayAttr(Blanguage blanguage, BuserPrefLevel buserPrefLevel, BuserPreference buserPreference, BlinkRelationship blinkRelationship, Long seqNum, Long displayWidth, Long alignmentInd, Long formatAttrId, Long itemStateColumn, Long attrTypeInd) {
      this.blanguage = blanguage;
      this.buserPrefLevel = buserPrefLevel;
      this.buserPreference = buserPreference;
      this.blinkRelationship = blinkRelationship;
      this.seqNum = seqNum;
      this.displayWidth = displayWidth;
      this.alignmentInd = alignmentInd;
      this.formatAttrId = formatAttrId;
      this.itemStateColumn = itemStateColumn;
      this.attrTypeInd = attrTypeInd;
   }

   public Long getUserPrefDisplayAttrId() {
      return this.userPrefDisplayAttrId;
   }

   public void setUserPrefDisplayAttrId(Long userPrefDisplayAttrId) {
      this.userPrefDisplayAttrId = userPrefDisplayAttrId;
   }

   @Override
   public String toString() {
      // Prints only the id.
      return new ToStringBuilder(this).append("userPrefDisplayAttrId", getUserPrefDisplayAttrId()).toString();
   }

   /**
    * Default primary key comparison
    */
   public boolean keyEquals(Object other) {
      if (!(other instanceof BuserPrefDisplayAttr))
         return false;
      BuserPrefDisplayAttr castOther = (BuserPrefDisplayAttr) other;
      // Compares ids only, so two instances with null ids are key-equal whatever their settings.
      return new EqualsBuilder().append(this.getUserPrefDisplayAttrId(), castOther.getUserPrefDisplayAttrId()).isEquals();
   }

   @Override
   public int hashCode() {
      // Built from the id alone so that it agrees with keyEquals. With HashCodeBuilder's defaults,
      // an id of 12 gives 17 × 37 + 12 = 641.
      return new HashCodeBuilder().append(this.getUserPrefDisplayAttrId()).toHashCode();
   }

   public Blanguage getBlanguage() {
      return this.blanguage;
   }

   public void setBlanguage(Blanguage blanguage) {
      this.blanguage = blanguage;
   }

   public BuserPrefLevel getBuserPrefLevel() {
      return this.buserPrefLevel;
   }

   public void setBuserPrefLevel(BuserPrefLevel buserPrefLevel) {
      this.buserPrefLevel = buserPrefLevel;
   }

   public BuserPreference getBuserPreference() {
      return this.buserPreference;
   }

   public void setBuserPreference(BuserPreference buserPreference) {
      this.buserPreference = buserPreference;
   }

   public BlinkRelationship getBlinkRelationship() {
      return this.blinkRelationship;
   }

   public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
      this.blinkRelationship = blinkRelationship;
   }

   public Long getSeqNum() {
      return this.seqNum;
   }

   public void setSeqNum(Long seqNum) {
      this.seqNum = seqNum;
   }

   public Long getDisplayWidth() {
      return this.displayWidth;
   }

   public void setDisplayWidth(Long displayWidth) {
      this.displayWidth = displayWidth;
   }

   public Long getAlignmentInd() {
      return this.alignmentInd;
   }

   public void setAlignmentInd(Long alignmentInd) {
      this.alignmentInd = alignmentInd;
   }

   public Long getFormatAttrId() {
      return this.formatAttrId;
   }

   public void setFormatAttrId(Long formatAttrId) {
      this.formatAttrId = formatAttrId;
   }

   public Long getItemStateColumn() {
      return this.itemStateColumn;
   }

   public void setItemStateColumn(Long itemStateColumn) {
      this.itemStateColumn = itemStateColumn;
   }

   public Long getAttrTypeInd() {
      return this.attrTypeInd;
   }

   public void setAttrTypeInd(Long attrTypeInd) {
      this.attrTypeInd = attrTypeInd;
   }

   public BformatAttr getBformatAttr() {
      return this.bformatAttr;
   }

   /**
    * Stores the object without touching formatAttrId, so the two format fields can hold values
    * that do not match.
    */
   public void setBformatAttr(BformatAttr value) {
      this.bformatAttr = value;
   }

}
