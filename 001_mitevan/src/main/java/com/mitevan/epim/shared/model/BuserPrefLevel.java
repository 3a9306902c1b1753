/*
 * Holds one user preference level record: a Long identifier, a token, links to a BuserPreference
 * and a BlinkRelationship, several nullable Long and String values, and a set of
 * BuserPrefDisplayAttr children. Identity rests on userPrefLevelId alone: keyEquals, hashCode and
 * toString read only that id, and getPrimaryKeyValue reports 0 until the id is assigned. The
 * string constants name each field as a property and the entity as a whole. getSQLPrimaryKeyName
 * derives an upper-case, underscore-separated column name from PRIMARY_KEY_COLUMN, so the two must
 * stay in step.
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
 * Inherits from BaseValueObject, which supplies the uuid field returned by getUUIDValue, and is
 * Serializable so instances can go through Java serialization.
 */
public class BuserPrefLevel
extends BaseValueObject
implements Serializable
{

        /**
         * Returned unchanged by getEntityName.
         */
        public static final String ENTITY_NAME = "BuserPrefLevel";
        /**
         * Written in camel case on purpose: getSQLPrimaryKeyName splits it at each capital letter,
         * turning "userPrefLevelId" into "USER_PREF_LEVEL_ID".
         */
        public static final String PRIMARY_KEY_COLUMN = "userPrefLevelId";
        /**
         * Each ATTRIBUTE_ constant holds the exact name of one field, so renaming a field means
         * renaming its constant's value too; getPrimaryKeyName returns this one.
         */
        public static final String ATTRIBUTE_userPrefLevelId = "userPrefLevelId";
        public static final String ATTRIBUTE_buserPreference = "buserPreference";
        public static final String ATTRIBUTE_prevUserPrefLevelId = "prevUserPrefLevelId";
        public static final String ATTRIBUTE_textSearchConfigId = "textSearchConfigId";
        public static final String ATTRIBUTE_savedSetIdList = "savedSetIdList";
        public static final String ATTRIBUTE_dynControlAttrList = "dynControlAttrList";
        public static final String ATTRIBUTE_savedSetIdList2 = "savedSetIdList2";
        public static final String ATTRIBUTE_linkedRepoId = "linkedRepoId";
        public static final String ATTRIBUTE_textSearchConfigIdList = "textSearchConfigIdList";
        public static final String ATTRIBUTE_token = "token";
        public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
        public static final String ATTRIBUTE_buserPrefDisplayAttrs = "buserPrefDisplayAttrs";

        /** identifier field */
        private Long userPrefLevelId;

        /**
         * Not set by either constructor; it only receives a value through setToken.
         */
        private String token;

        /** nullable persistent field */
        private BuserPreference buserPreference;

        /** nullable persistent field */
        private BlinkRelationship blinkRelationship;

        /** nullable persistent field */
        private Long prevUserPrefLevelId;

        /** nullable persistent field */
        private Long textSearchConfigId;

        /** nullable persistent field */
        private String savedSetIdList;

        /** nullable persistent field */
        private String dynControlAttrList;

        /** nullable persistent field */
        private String savedSetIdList2;

        /** nullable persistent field */
        private Long linkedRepoId;

        /** nullable persistent field */
        private String textSearchConfigIdList;

        /** persistent field */
        private Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs = new HashSet<BuserPrefDisplayAttr>(0);

        /** default constructor */
        public BuserPrefLevel() {
        }

        /** full constructor */
        public BuserPrefLevel(BuserPreference buserPreference, BlinkRelationship blinkRelationship, Long prevUserPrefLevelId, Long textSearchConfigId, String savedSetIdList,
                        String dynControlAttrList, String savedSetIdList2, Long linkedRepoId, String textSearchConfigIdList, Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs) {
                // Fills every field except userPrefLevelId and token, which stay null until their
                // setters run.
                this.buserPreference = buserPreference;
                this.blinkRelationship = blinkRelationship;
                this.prevUserPrefLevelId = prevUserPrefLevelId;
                this.textSearchConfigId = textSearchConfigId;
                this.savedSetIdList = savedSetIdList;
                this.dynControlAttrList = dynControlAttrList;
                this.savedSetIdList2 = savedSetIdList2;
                this.linkedRepoId = linkedRepoId;
                this.textSearchConfigIdList = textSearchConfigIdList;
                // Stores the caller's set reference rather than a copy, so later changes to that
                // set show here; passing null replaces the empty default set with null.
                this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
        }

        /**
         * Null for a new instance until setUserPrefLevelId is called.
         */
        public Long getUserPrefLevelId() {
                return this.userPrefLevelId;
        }

        public void setUserPrefLevelId(Long userPrefLevelId) {
                this.userPrefLevelId = userPrefLevelId;
        }

        /**
         * Prints only the id, so the linked preference, relationship and display set are never
         * walked.
         */
        public String toString() {
                return new ToStringBuilder(this).append("userPrefLevelId", getUserPrefLevelId()).toString();
        }

        /**
         * Separate from Object.equals and compares ids only: non-BuserPrefLevel objects and null
         * give false, while two instances whose ids are both null count as equal.
         */
        public boolean keyEquals(Object other) {
                if (!(other instanceof BuserPrefLevel)) {
                        return false;
                }
                BuserPrefLevel castOther = (BuserPrefLevel) other;
                return new EqualsBuilder().append(getUserPrefLevelId(), castOther.getUserPrefLevelId()).isEquals();
        }

        /**
         * Built from the id alone, so equal ids give equal hashes and every instance with a null
         * id shares one fixed hash value.
         */
        public int hashCode() {
                return new HashCodeBuilder().append(getUserPrefLevelId()).toHashCode();
        }

        public String getEntityName() {
                return ENTITY_NAME;
        }

        /**
         * Maps a null id to 0L, so an instance without an id reports 0 rather than throwing.
         */
        public long getPrimaryKeyValue() {
                return this.userPrefLevelId != null ? this.userPrefLevelId.longValue() : 0L;
        }
        
        /**
         * Returns the uuid field inherited from BaseValueObject.
         */
        public String getUUIDValue() {
                return this.uuid;
        }

        public String getPrimaryKeyName() {
                return ATTRIBUTE_userPrefLevelId;
        }
        
        /**
         * Returns the name of the priKey column in SQL table
         */
        public String getSQLPrimaryKeyName()
        {
          // Builds the name one character at a time; for "userPrefLevelId", 'u' becomes "U", each
          // later lower-case letter is upper-cased, and 'P', 'L' and 'I' each add "_" first,
          // giving "USER_PREF_LEVEL_ID".
          String retString = "";
          String priKeyCol = PRIMARY_KEY_COLUMN;
          for (int index = 0; index < priKeyCol.length(); index++) 
          { 
              char chr = priKeyCol.charAt(index);
              Character c = new Character(chr);
              // The first character is always upper-cased with no underscore, even if it is a
              // capital.
              if(index == 0) {
                retString += c.toString().toUpperCase();
              }
              else if(Character.isLowerCase(chr)){
                retString += c.toString().toUpperCase();
              }
              else if(Character.isUpperCase(chr)){
                // A capital marks a new word, so an underscore goes before it; characters that are
                // neither lower nor upper case, such as digits or underscores, match no branch and
                // are dropped.
                retString += "_" + c.toString().toUpperCase();
              }
          }        
          return retString;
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

        public Long getPrevUserPrefLevelId() {
                return this.prevUserPrefLevelId;
        }

        public void setPrevUserPrefLevelId(Long prevUserPrefLevelId) {
                this.prevUserPrefLevelId = prevUserPrefLevelId;
        }

        public Long getTextSearchConfigId() {
                return this.textSearchConfigId;
        }

        public void setTextSearchConfigId(Long textSearchConfigId) {
                this.textSearchConfigId = textSearchConfigId;
        }

        public String getSavedSetIdList() {
                return this.savedSetIdList;
        }

        public void setSavedSetIdList(String savedSetIdList) {
                this.savedSetIdList = savedSetIdList;
        }

        public String getDynControlAttrList() {
                return this.dynControlAttrList;
        }

        public void setDynControlAttrList(String dynControlAttrList) {
                this.dynControlAttrList = dynControlAttrList;
        }

        public String getSavedSetIdList2() {
                return this.savedSetIdList2;
        }

        public void setSavedSetIdList2(String savedSetIdList2) {
                this.savedSetIdList2 = savedSetIdList2;
        }
        
        public Long getLinkedRepoId() {
            return this.linkedRepoId;
        }

        public void setLinkedRepoId(Long linkedRepoId) {
            this.linkedRepoId = linkedRepoId;
        }
        
        public String getTextSearchConfigIdList() {
            return this.textSearchConfigIdList;
        }

        public void setTextSearchConfigIdList(String textSearchConfigIdList) {
            this.textSearchConfigIdList = textSearchConfigIdList;
        }
        
        public String getToken() {
                return this.token;
        }

        public void setToken(String token) {
                this.token = token;
        }

        /**
         * Returns the live set, so adding to or removing from it changes this entity's children
         * directly.
         */
        public Set<BuserPrefDisplayAttr> getBuserPrefDisplayAttrs() {
                return this.buserPrefDisplayAttrs;
        }

        public void setBuserPrefDisplayAttrs(Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs) {
                this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
        }
}
