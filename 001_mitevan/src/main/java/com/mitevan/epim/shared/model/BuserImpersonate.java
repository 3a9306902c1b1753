/*
 * Records one impersonation link, made of a Buser object reference and a second user held only as
 * a Long id. The base-class overrides expose the entity name, the id and the inherited uuid.
 * Identity rests on userImpersonateId alone: keyEquals, hashCode and toString read it, and only
 * its setter assigns it.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BuserImpersonate extends BaseValueObject implements Serializable {
	public static final String ENTITY_NAME = "BuserImpersonate";
	
	@Override
	public String getEntityName(){
		return ENTITY_NAME;
	}
	
   public static  final String ATTRIBUTE_userImpersonateId = "userImpersonateId";
   
   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_userImpersonateId;

   @Override
   public  long getPrimaryKeyValue(){
      // A null id is reported as 0.
      if(userImpersonateId != null)
        return userImpersonateId.longValue();
      else
    	  return 0;
   }
   
   @Override
   public  String getUUIDValue() {
	   return uuid;
   }
   
   @Override
   public String getPrimaryKeyName() {
		return ATTRIBUTE_userImpersonateId;
	}
   
   /**
    * Converts the camel-case primary key name to its upper-case, underscore-separated column name.
    */
   @Override
	public String getSQLPrimaryKeyName(){
	  String priKeyCol=ATTRIBUTE_userImpersonateId;
      String retString="";
      // Turns "userImpersonateId" into "USER_IMPERSONATE_ID": every character is upper-cased, and
      // each capital after the first character gets an underscore before it.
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
    * Primary key, which stays null until setUserImpersonateId is called.
    */
   private Long userImpersonateId;

   public static final String ATTRIBUTE_buser = "buser";

   private Buser buser;

   public static final String ATTRIBUTE_impersonateUserId = "impersonateUserId";

   /**
    * Kept as a raw Long rather than a Buser reference, so it is not tied to any loaded user object
    * and nothing here checks that it matches one.
    */
   private Long impersonateUserId;

   public BuserImpersonate() {
   }

   /**
    * Assigns both links but leaves the id null. The order of the two assignments has no effect.
    */
   public BuserImpersonate(Buser buser, Long impersonateUserId) {
      this.impersonateUserId = impersonateUserId;
      this.buser = buser;
   }

   public Long getUserImpersonateId() {
      return this.userImpersonateId;
   }

   public void setUserImpersonateId(Long userImpersonateId) {
      this.userImpersonateId = userImpersonateId;
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this).append("userImpersonateId", getUserImpersonateId()).toString();
   }

   /**
    * Default primary key comparison
    */
   public boolean keyEquals(Object other) {
      if (!(other instanceof BuserImpersonate))
         return false;
      BuserImpersonate castOther = (BuserImpersonate) other;
      // Compares ids only, so two unsaved instances with null ids count as equal.
      return new EqualsBuilder().append(this.getUserImpersonateId(), castOther.getUserImpersonateId()).isEquals();
   }

   @Override
   public int hashCode() {
      // Depends only on the id, so objects that keyEquals treats as equal share a hash code.
      return new HashCodeBuilder().append(this.getUserImpersonateId()).toHashCode();
   }

   public Long getImpersonateUserId() {
      return this.impersonateUserId;
   }

   public void setImpersonateUserId(Long impersonateUserId) {
      this.impersonateUserId = impersonateUserId;
   }

   public Buser getBuser() {
      return this.buser;
   }

   public void setBuser(Buser buser) {
      this.buser = buser;
   }

}
