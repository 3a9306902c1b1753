/*
 * Holds one transmission option record: a type code and name, FTP connection settings, a local
 * directory, several Long indicator and audit fields, a free-form string and a set of linked
 * BmasterRepository objects. The base-class overrides report the entity name, the id under the
 * names and forms the base expects, and the inherited uuid. Identity rests on transmissionOptionId
 * alone, because keyEquals, hashCode and toString all read only that field. The id is assigned
 * only through its setter and never by a constructor, so a newly built object reports a primary
 * key value of 0 until one is set.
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

public class BtransmissionOption extends BaseValueObject implements Serializable {
	public static final String ENTITY_NAME = "BtransmissionOption";
	
	/**
	 * Returns the fixed ENTITY_NAME constant, which is the same for every instance.
	 */
	@Override
	public String getEntityName(){
		return ENTITY_NAME;
	}
	
   public static  final String ATTRIBUTE_transmissionOptionId = "transmissionOptionId";
   
   /**
    * Holds the camel-case attribute name, not the upper-case column form that getSQLPrimaryKeyName
    * builds from it.
    */
   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_transmissionOptionId;

   /**
    * Maps a null id to 0, so callers of this method cannot tell an unassigned id from a stored id
    * of 0.
    */
   @Override
   public  long getPrimaryKeyValue(){
      if(transmissionOptionId != null)
        return transmissionOptionId.longValue();
      else
    	  return 0;
   }
   
   /**
    * Returns the uuid field inherited from the base class, which this class never sets itself.
    */
   @Override
   public  String getUUIDValue() {
	   return uuid;
   }
   
   @Override
   public String getPrimaryKeyName() {
		return ATTRIBUTE_transmissionOptionId;
	}
   
   /**
    * Converts the camel-case primary key name to its upper-case, underscore-separated column name.
    */
   @Override
	public String getSQLPrimaryKeyName(){
	  String priKeyCol=ATTRIBUTE_transmissionOptionId;
      String retString="";
      // Walks the name one character at a time and upper-cases each one, putting an underscore
      // before each later capital, so "transmissionOptionId" becomes "TRANSMISSION_OPTION_ID".
      for(int index=0 ; index<priKeyCol.length();index++){
         char chr=priKeyCol.charAt(index);
         Character c=new Character(chr);
         // The index test runs first, so the first character is upper-cased and never gets a
         // leading underscore, even when it is already a capital.
         if(index==0){
    	   retString +=c.toString().toUpperCase();
         }else if(Character.isLowerCase(chr)){
           retString +=c.toString().toUpperCase();
        }else if(Character.isUpperCase(chr)){
        	// A later character that is neither lower nor upper case, such as a digit, matches no
        	// branch and is left out of the result.
        	retString +="_"+c.toString().toUpperCase();
        }
      }
      return retString;
   }

   /**
    * Primary key. It stays null until setTransmissionOptionId is called, and getPrimaryKeyValue
    * reports that state as 0.
    */
   private Long transmissionOptionId;

   public static final String ATTRIBUTE_transTypeCode = "transTypeCode";

   private String transTypeCode;

   public static final String ATTRIBUTE_name = "name";

   private String name;

   public static final String ATTRIBUTE_ftpServerName = "ftpServerName";

   private String ftpServerName;

   public static final String ATTRIBUTE_ftpPort = "ftpPort";

   private String ftpPort;

   public static final String ATTRIBUTE_ftpUsername = "ftpUsername";

   private String ftpUsername;

   public static final String ATTRIBUTE_ftpPassword = "ftpPassword";

   private String ftpPassword;

   public static final String ATTRIBUTE_ftpDirectory = "ftpDirectory";

   private String ftpDirectory;

   public static final String ATTRIBUTE_ftpMode = "ftpMode";

   private String ftpMode;

   public static final String ATTRIBUTE_ftpPassiveInd = "ftpPassiveInd";

   /**
    * Indicator stored as a Long, with no range enforced by this class.
    */
   private Long ftpPassiveInd;

   public static final String ATTRIBUTE_reclock = "reclock";

   private Long reclock;

   public static final String ATTRIBUTE_localDirectory = "localDirectory";

   private String localDirectory;

   public static final String ATTRIBUTE_esmInd = "esmInd";

   private Long esmInd;

   public static final String ATTRIBUTE_createdBy = "createdBy";

   private Long createdBy;

   public static final String ATTRIBUTE_creationDatetime = "creationDatetime";

   private Timestamp creationDatetime;

   public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";

   private Long lastUpdateBy;

   public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";

   private Timestamp lastUpdateDatetime;

   public static final String ATTRIBUTE_propData = "propData";

   private String propData;

   public static final String ATTRIBUTE_bmasterRepositories = "bmasterRepositories";

   /**
    * Starts as an empty set so that a default-constructed object can be read without a null check.
    * The full constructor and the setter replace the set itself rather than copying elements into
    * it.
    */
   private Set<BmasterRepository> bmasterRepositories = new HashSet<BmasterRepository>(0);

   public BtransmissionOption() {
   }

   /**
    * Sets only the name, so the id and every other field stay null and the repository set stays
    * empty.
    */
   public BtransmissionOption(String name) {
      this.name = name;
   }

   /**
    * Copies every field except the id. The given set replaces the empty default, so passing null
    * leaves getBmasterRepositories returning null.
    */
   public BtransmissionOption(String transTypeCode, String name, String ftpServerName, String ftpPort, String ftpUsername, String ftpPassword, String ftpDirectory, String ftpMode, Long ftpPassiveInd, Long reclock, String localDirectory, Long esmInd, Long createdBy, Timestamp creationDatetime, Long lastUpdateBy, Timestamp lastUpdateDatetime, String propData, Set<BmasterRepository> bmasterRepositories) {
      this.transTypeCode = transTypeCode;
      this.name = name;
      this.ftpServerName = ftpServerName;
      this.ftpPort = ftpPort;
      this.ftpUsername = ftpUsername;
      this.ftpPassword = ftpPassword;
      this.ftpDirectory = ftpDirectory;
      this.ftpMode = ftpMode;
      this.ftpPassiveInd = ftpPassiveInd;
      this.reclock = reclock;
      this.localDirectory = localDirectory;
      this.esmInd = esmInd;
      this.createdBy = createdBy;
      this.creationDatetime = creationDatetime;
      this.lastUpdateBy = lastUpdateBy;
      this.lastUpdateDatetime = lastUpdateDatetime;
      this.propData = propData;
      this.bmasterRepositories = bmasterRepositories;
   }

   public Long getTransmissionOptionId() {
      return this.transmissionOptionId;
   }

   public void setTransmissionOptionId(Long transmissionOptionId) {
      this.transmissionOptionId = transmissionOptionId;
   }

   @Override
   public String toString() {
      // Prints only the id, so two objects with different settings but the same id look the same
      // in logs.
      return new ToStringBuilder(this).append("transmissionOptionId", getTransmissionOptionId()).toString();
   }

   /**
    * Default primary key comparison
    */
   public boolean keyEquals(Object other) {
      // Rejects null and any object that is not a BtransmissionOption, including other entity
      // types that carry the same id value.
      if (!(other instanceof BtransmissionOption))
         return false;
      BtransmissionOption castOther = (BtransmissionOption) other;
      // Compares ids only. EqualsBuilder treats two null ids as equal, so two unsaved objects are
      // key-equal whatever their other fields hold.
      return new EqualsBuilder().append(this.getTransmissionOptionId(), castOther.getTransmissionOptionId()).isEquals();
   }

   @Override
   public int hashCode() {
      // Built from the id alone so that it agrees with keyEquals. With HashCodeBuilder's default
      // seed 17 and multiplier 37, a null id gives 629 and an id of 5 gives 634.
      return new HashCodeBuilder().append(this.getTransmissionOptionId()).toHashCode();
   }

   public String getTransTypeCode() {
      return this.transTypeCode;
   }

   public void setTransTypeCode(String transTypeCode) {
      this.transTypeCode = transTypeCode;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   public String getFtpServerName() {
      return this.ftpServerName;
   }

   public void setFtpServerName(String ftpServerName) {
      this.ftpServerName = ftpServerName;
   }

   public String getFtpPort() {
      return this.ftpPort;
   }

   public void setFtpPort(String ftpPort) {
      this.ftpPort = ftpPort;
   }

   public String getFtpUsername() {
      return this.ftpUsername;
   }

   public void setFtpUsername(String ftpUsername) {
      this.ftpUsername = ftpUsername;
   }

   public String getFtpPassword() {
      return this.ftpPassword;
   }

   public void setFtpPassword(String ftpPassword) {
      this.ftpPassword = ftpPassword;
   }

   public String getFtpDirectory() {
      return this.ftpDirectory;
   }

   public void setFtpDirectory(String ftpDirectory) {
      this.ftpDirectory = ftpDirectory;
   }

   public String getFtpMode() {
      return this.ftpMode;
   }

   public void setFtpMode(String ftpMode) {
      this.ftpMode = ftpMode;
   }

   public Long getFtpPassiveInd() {
      return this.ftpPassiveInd;
   }

   public void setFtpPassiveInd(Long ftpPassiveInd) {
      this.ftpPassiveInd = ftpPassiveInd;
   }

   public Long getReclock() {
      return this.reclock;
   }

   public void setReclock(Long reclock) {
      this.reclock = reclock;
   }

   public String getLocalDirectory() {
      return this.localDirectory;
   }

   public void setLocalDirectory(String localDirectory) {
      this.localDirectory = localDirectory;
   }

   public Long getEsmInd() {
      return this.esmInd;
   }

   public void setEsmInd(Long esmInd) {
      this.esmInd = esmInd;
   }

   public Long getCreatedBy() {
      return this.createdBy;
   }

   public void setCreatedBy(Long createdBy) {
      this.createdBy = createdBy;
   }

   public Timestamp getCreationDatetime() {
      return this.creationDatetime;
   }

   public void setCreationDatetime(Timestamp creationDatetime) {
      this.creationDatetime = creationDatetime;
   }

   public Long getLastUpdateBy() {
      return this.lastUpdateBy;
   }

   public void setLastUpdateBy(Long lastUpdateBy) {
      this.lastUpdateBy = lastUpdateBy;
   }

   public Timestamp getLastUpdateDatetime() {
      return this.lastUpdateDatetime;
   }

   public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
      this.lastUpdateDatetime = lastUpdateDatetime;
   }

   public String getPropData() {
      return this.propData;
   }

   public void setPropData(String propData) {
      this.propData = propData;
   }

   /**
    * Returns the set the object holds, so changes made through the returned set affect this object
    * directly.
    */
   public Set<BmasterRepository> getBmasterRepositories() {
      return this.bmasterRepositories;
   }

   public void setBmasterRepositories(Set<BmasterRepository> bmasterRepositories) {
      this.bmasterRepositories = bmasterRepositories;
   }
   /**
    * Returns the name for the given language, falling back to the default name.
    */
   public String getName(String languageExt) {
      // Looks up the language-specific name through the inherited getNameByLanguage method.
      String retValue = getNameByLanguage(languageExt);
      // Only a null result from the lookup triggers the fallback to the name field, and that field
      // may itself be null.
      if (retValue == null) retValue = name;
      return retValue;
   }

}
