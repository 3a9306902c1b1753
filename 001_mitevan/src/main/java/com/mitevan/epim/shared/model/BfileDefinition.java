/*
 * Holds one file definition record as a serializable value object: format strings such as
 * delimiters, a text qualifier and row markers, row bounds, Long indicator values, audit user ids
 * and timestamps, and three sets of related entities. Identity rests only on the Long
 * fileDefinitionId, which is the one field that keyEquals, hashCode, toString and
 * getPrimaryKeyValue read. getSQLPrimaryKeyName turns that attribute name into an upper-case,
 * underscore-separated column name. Each ATTRIBUTE_ constant repeats the exact name of the field
 * declared after it, so properties can be referred to by string. Apart from the id, state is
 * filled through the constructors or plain setters, none of which check their input.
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

public class BfileDefinition extends BaseValueObject implements Serializable
{
    /**
     * Returned unchanged by getEntityName for every instance.
     */
    public static final String ENTITY_NAME = "BfileDefinition";
    public static final String ATTRIBUTE_fileDefinitionId = "fileDefinitionId";

    /**
     * Holds the camel-case attribute name, not the SQL column; getSQLPrimaryKeyName derives the
     * column form FILE_DEFINITION_ID from the same string.
     */
    public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_fileDefinitionId;
    
    /**
     * Stays null until setFileDefinitionId is called, because neither argument-taking constructor
     * assigns it; while it is null, getPrimaryKeyValue reports 0 and keyEquals treats two such
     * objects as equal.
     */
    private Long fileDefinitionId;



    public static final String ATTRIBUTE_name = "name";

     private String name;



    public static final String ATTRIBUTE_formatTypeCode = "formatTypeCode";

     private String formatTypeCode;



    public static final String ATTRIBUTE_fieldDelimiter = "fieldDelimiter";

     private String fieldDelimiter;



    public static final String ATTRIBUTE_recordDelimiter = "recordDelimiter";

     private String recordDelimiter;



    public static final String ATTRIBUTE_textQualifier = "textQualifier";

     private String textQualifier;



    public static final String ATTRIBUTE_beginRowMarker = "beginRowMarker";

     private String beginRowMarker;



    public static final String ATTRIBUTE_startRow = "startRow";

     /**
      * startRow and stopRow are nullable Longs stored as given; nothing in this class requires
      * stopRow to be at least startRow.
      */
     private Long startRow;



    public static final String ATTRIBUTE_stopRow = "stopRow";

     private Long stopRow;



    public static final String ATTRIBUTE_endRowMarker = "endRowMarker";

     private String endRowMarker;



    public static final String ATTRIBUTE_reclock = "reclock";

     private Long reclock;



    public static final String ATTRIBUTE_ignoreWhiteSpaceInd = "ignoreWhiteSpaceInd";

     private Long ignoreWhiteSpaceInd;



    public static final String ATTRIBUTE_seededInd = "seededInd";

     private Long seededInd;



    public static final String ATTRIBUTE_createdBy = "createdBy";

     private Long createdBy;



    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";

     private Timestamp creationDatetime;



    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";

     private Long lastUpdateBy;



    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";

     private Timestamp lastUpdateDatetime;



    public static final String ATTRIBUTE_firstRowHeaderInd = "firstRowHeaderInd";

     private Long firstRowHeaderInd;



    public static final String ATTRIBUTE_deleteAfterSyncInd = "deleteAfterSyncInd";

     private Long deleteAfterSyncInd;



    public static final String ATTRIBUTE_uuid = "uuid";

     private String uuid;



    public static final String ATTRIBUTE_allLanguages = "allLanguages";

     private String allLanguages;



    public static final String ATTRIBUTE_brmtDsns = "brmtDsns";

        /**
         * The association sets start empty with initial capacity 0, so an object built by the
         * no-argument or two-argument constructor never returns null from their getters; only the
         * full constructor or the setters can replace them, possibly with null.
         */
        private java.util.Set<BrmtDsn> brmtDsns = new HashSet<BrmtDsn>(0);



    public static final String ATTRIBUTE_bfileLayoutMappings = "bfileLayoutMappings";

        private java.util.Set<BfileLayoutMapping> bfileLayoutMappings = new HashSet<BfileLayoutMapping>(0);



    public static final String ATTRIBUTE_bimportConfigs = "bimportConfigs";

        private java.util.Set<BimportConfig> bimportConfigs = new HashSet<BimportConfig>(0);




    // Constructors

    public BfileDefinition()
    {
    }

    /**
     * Sets only the name and format code; every other field keeps its default, which is null for
     * scalars and an empty set for associations.
     */
    public BfileDefinition( String name,
                            String formatTypeCode) 
    {
        this.name = name;
        this.formatTypeCode = formatTypeCode;
    }


        /**
         * Assigns each argument to its field directly, so the three sets are the caller's own
         * instances and later changes through either reference are shared; the id is left null.
         */
        public BfileDefinition(String name,
                               String formatTypeCode,
                               String fieldDelimiter,
                               String recordDelimiter,
                               String textQualifier,
                               String beginRowMarker,
                               Long startRow,
                               Long stopRow,
                               String endRowMarker,
                               Long reclock,
                               Long ignoreWhiteSpaceInd,
                               Long seededInd,
                               Long createdBy,
                               Timestamp creationDatetime,
                               Long lastUpdateBy,
                               Timestamp lastUpdateDatetime,
                               Long firstRowHeaderInd,
                               Long deleteAfterSyncInd,
                               String uuid,
                               String allLanguages,
                               Set<BrmtDsn> brmtDsns,
                               Set<BfileLayoutMapping> bfileLayoutMappings,
                               Set<BimportConfig> bimportConfigs) 
    {
        this.name = name;
        this.formatTypeCode = formatTypeCode;
        this.fieldDelimiter = fieldDelimiter;
        this.recordDelimiter = recordDelimiter;
        this.textQualifier = textQualifier;
        this.beginRowMarker = beginRowMarker;
        this.startRow = startRow;
        this.stopRow = stopRow;
        this.endRowMarker = endRowMarker;
        this.reclock = reclock;
        this.ignoreWhiteSpaceInd = ignoreWhiteSpaceInd;
        this.seededInd = seededInd;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.firstRowHeaderInd = firstRowHeaderInd;
        this.deleteAfterSyncInd = deleteAfterSyncInd;
        this.uuid = uuid;
        this.allLanguages = allLanguages;
        this.brmtDsns = brmtDsns;
        this.bfileLayoutMappings = bfileLayoutMappings;
        this.bimportConfigs = bimportConfigs;
    }

   
    public Long getFileDefinitionId ()
    {
        return this.fileDefinitionId;
    }
    
    public void setFileDefinitionId (Long id)
    {
        this.fileDefinitionId = id;
    }



    /**
     * Prints only the id, for example with id 42 the output ends in [fileDefinitionId=42], so two
     * objects with different names but the same id look identical in logs.
     */
    public String toString() 
    {
        return new ToStringBuilder(this).append("fileDefinitionId", getFileDefinitionId()).toString();
    }
    
    /**
     * Tests for equality based on the primary key value only.
     */
    public boolean keyEquals(Object other) 
    {
        // instanceof is false for null, so a null argument is rejected here along with any other
        // type.
        if ( !(other instanceof BfileDefinition) )
        {
            return false;
        }
        
        BfileDefinition castOther = (BfileDefinition) other;
        
        // EqualsBuilder treats two null ids as equal and compares non-null ones with Long.equals,
        // so 5L matches 5L, but an object without an id also matches every other object without an
        // id.
        return new EqualsBuilder()
            .append(this.getFileDefinitionId(), castOther.getFileDefinitionId())
            .isEquals();
    }
    
    /**
     * Gets the hashcode using the primary key.
     */
    public int hashCode()
    {
        // HashCodeBuilder folds only the id into its seed, so objects with the same id share one
        // hash code, and so do all objects whose id is still null.
        return new HashCodeBuilder()
            .append(this.getFileDefinitionId())
            .toHashCode();
    }


    /**
     * Gives the fixed ENTITY_NAME constant, the same string for every instance.
     */
    public String getEntityName()
    {
        return ENTITY_NAME;
    }

    /**
     * Unboxes the id for callers that need a primitive; 0L is returned when no id is assigned, so
     * a stored id of 0 yields the same value as an object that has no id.
     */
    public long getPrimaryKeyValue()
    {
        if (this.fileDefinitionId != null)
        { 
            return this.fileDefinitionId.longValue();
        }
        else
        {
            return 0L;
        }
    }

    /**
     * Exposes the uuid field under the base-class accessor name; it returns the same value as
     * getUuid.
     */
    public String getUUIDValue()
    {
        return this.uuid;
    }
    
    /**
     * Returns the camel-case name fileDefinitionId, which equals PRIMARY_KEY_COLUMN;
     * getSQLPrimaryKeyName gives the underscore form.
     */
    public String getPrimaryKeyName()
    {
        return ATTRIBUTE_fileDefinitionId;
    }
 
    /**
     * Builds an SQL-style column name from the camel-case attribute name. The first character and
     * every lower-case letter are upper-cased, each later upper-case letter gets an underscore
     * before it, and any other character, such as a digit, is dropped. Tracing fileDefinitionId
     * gives F, ILE, _D, EFINITION, _I, D, which is FILE_DEFINITION_ID.
     */
    public String getSQLPrimaryKeyName()
    {
            String retString="";
            String priKeyCol = ATTRIBUTE_fileDefinitionId;

            for (int ii = 0; ii < priKeyCol.length(); ii++)
            {
                char chr = priKeyCol.charAt(ii);
                Character c = new Character(chr);
               
                // The first character never receives an underscore, even when it is already
                // upper-case.
                if (ii == 0)
                {
                    retString = retString + c.toString().toUpperCase();
                }
                else
                    if (Character.isLowerCase(chr))
                    {
                        retString = retString + c.toString().toUpperCase();
                    }
                    else
                        if (Character.isUpperCase(chr))
                        {
                            retString = retString + "_" + c.toString().toUpperCase();
                        }
            }

        // The loop input is a constant, so for this class the result is always FILE_DEFINITION_ID.
        return retString;
    }


    public String getName()
    {
        return this.name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }


    public String getFormatTypeCode()
    {
        return this.formatTypeCode;
    }
    
    public void setFormatTypeCode(String formatTypeCode)
    {
        this.formatTypeCode = formatTypeCode;
    }


    public String getFieldDelimiter()
    {
        return this.fieldDelimiter;
    }
    
    public void setFieldDelimiter(String fieldDelimiter)
    {
        this.fieldDelimiter = fieldDelimiter;
    }


    public String getRecordDelimiter()
    {
        return this.recordDelimiter;
    }
    
    public void setRecordDelimiter(String recordDelimiter)
    {
        this.recordDelimiter = recordDelimiter;
    }


    public String getTextQualifier()
    {
        return this.textQualifier;
    }
    
    public void setTextQualifier(String textQualifier)
    {
        this.textQualifier = textQualifier;
    }


    public String getBeginRowMarker()
    {
        return this.beginRowMarker;
    }
    
    public void setBeginRowMarker(String beginRowMarker)
    {
        this.beginRowMarker = beginRowMarker;
    }


    public Long getStartRow()
    {
        return this.startRow;
    }
    
    public void setStartRow(Long startRow)
    {
        this.startRow = startRow;
    }


    public Long getStopRow()
    {
        return this.stopRow;
    }
    
    public void setStopRow(Long stopRow)
    {
        this.stopRow = stopRow;
    }


    public String getEndRowMarker()
    {
        return this.endRowMarker;
    }
    
    public void setEndRowMarker(String endRowMarker)
    {
        this.endRowMarker = endRowMarker;
    }


    public Long getReclock()
    {
        return this.reclock;
    }
    
    public void setReclock(Long reclock)
    {
        this.reclock = reclock;
    }


    public Long getIgnoreWhiteSpaceInd()
    {
        return this.ignoreWhiteSpaceInd;
    }
    
    public void setIgnoreWhiteSpaceInd(Long ignoreWhiteSpaceInd)
    {
        this.ignoreWhiteSpaceInd = ignoreWhiteSpaceInd;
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


    public Timestamp getCreationDatetime()
    {
        return this.creationDatetime;
    }
    
    public void setCreationDatetime(Timestamp creationDatetime)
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


    public Timestamp getLastUpdateDatetime()
    {
        return this.lastUpdateDatetime;
    }
    
    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime)
    {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }


    public Long getFirstRowHeaderInd()
    {
        return this.firstRowHeaderInd;
    }
    
    public void setFirstRowHeaderInd(Long firstRowHeaderInd)
    {
        this.firstRowHeaderInd = firstRowHeaderInd;
    }


    public Long getDeleteAfterSyncInd()
    {
        return this.deleteAfterSyncInd;
    }
    
    public void setDeleteAfterSyncInd(Long deleteAfterSyncInd)
    {
        this.deleteAfterSyncInd = deleteAfterSyncInd;
    }


    public String getUuid()
    {
        return this.uuid;
    }
    
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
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
     * Returns the stored set itself, not a copy, so adding to it changes this object's association
     * directly.
     */
    public Set<BrmtDsn> getBrmtDsns()
    {
        return this.brmtDsns;
    }
    
    /**
     * Replaces the set reference outright; passing null makes getBrmtDsns return null afterwards.
     */
    public void setBrmtDsns(Set<BrmtDsn> brmtDsns)
    {
        this.brmtDsns = brmtDsns;
    }



        
    public Set<BfileLayoutMapping> getBfileLayoutMappings()
    {
        return this.bfileLayoutMappings;
    }
    
    public void setBfileLayoutMappings(Set<BfileLayoutMapping> bfileLayoutMappings)
    {
        this.bfileLayoutMappings = bfileLayoutMappings;
    }



        
    public Set<BimportConfig> getBimportConfigs()
    {
        return this.bimportConfigs;
    }
    
    public void setBimportConfigs(Set<BimportConfig> bimportConfigs)
    {
        this.bimportConfigs = bimportConfigs;
    }



    /**
     * Looks up a name for the given language extension through the inherited getNameByLanguage and
     * falls back to the name field only when that lookup returns null. An empty string from the
     * lookup is returned as it is, not replaced.
     */
    public String getName(String languageExt)
    {
        String retValue = getNameByLanguage(languageExt);

        if (retValue == null)
        {
            retValue = this.name;
        }

        return retValue;
    }



}
