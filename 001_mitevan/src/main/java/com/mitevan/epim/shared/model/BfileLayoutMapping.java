/*
 * Holds one layout mapping as a serializable value object that ties a BfileDefinition to a Battr
 * and records where a value sits in the source: a column position, start and stop columns, a
 * source column name, a default value and a name. Identity rests only on fileLayoutMappingId,
 * which keyEquals, hashCode, toString and getPrimaryKeyValue read and which neither constructor
 * sets. Setting bfileDefinition here does not touch that definition's bfileLayoutMappings set, so
 * the caller keeps both sides in step.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BfileLayoutMapping extends BaseValueObject implements Serializable
{
    public static final String ENTITY_NAME = "BfileLayoutMapping";
    public static final String ATTRIBUTE_fileLayoutMappingId = "fileLayoutMappingId";

    /**
     * Holds the camel-case attribute name, not the SQL column name returned by
     * getSQLPrimaryKeyName.
     */
    public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_fileLayoutMappingId;
    
    private Long fileLayoutMappingId;



    public static final String ATTRIBUTE_bfileDefinition = "bfileDefinition";

    private BfileDefinition bfileDefinition;



    public static final String ATTRIBUTE_battr = "battr";

    private Battr battr;



    public static final String ATTRIBUTE_columnPosition = "columnPosition";

     private Long columnPosition;



    public static final String ATTRIBUTE_defaultValue = "defaultValue";

     private String defaultValue;



    public static final String ATTRIBUTE_name = "name";

     private String name;



    public static final String ATTRIBUTE_startColumn = "startColumn";

     private Long startColumn;



    public static final String ATTRIBUTE_stopColumn = "stopColumn";

     private Long stopColumn;



    public static final String ATTRIBUTE_sourceColumnName = "sourceColumnName";

     private String sourceColumnName;




    // Constructors

    public BfileLayoutMapping()
    {
    }

    /**
     * Assigns every field except the id, which stays null until setFileLayoutMappingId is called;
     * object arguments are stored as references, not copied.
     */
    public BfileLayoutMapping( BfileDefinition bfileDefinition,
                            Battr battr,
                            Long columnPosition,
                            String defaultValue,
                            String name,
                            Long startColumn,
                            Long stopColumn,
                            String sourceColumnName) 
    {
        this.bfileDefinition = bfileDefinition;
        this.battr = battr;
        this.columnPosition = columnPosition;
        this.defaultValue = defaultValue;
        this.name = name;
        this.startColumn = startColumn;
        this.stopColumn = stopColumn;
        this.sourceColumnName = sourceColumnName;
    }


   
    public Long getFileLayoutMappingId ()
    {
        return this.fileLayoutMappingId;
    }
    
    public void setFileLayoutMappingId (Long id)
    {
        this.fileLayoutMappingId = id;
    }



    public String toString() 
    {
        return new ToStringBuilder(this).append("fileLayoutMappingId", getFileLayoutMappingId()).toString();
    }
    
    /**
     * Tests for equality based on the primary key value only.
     */
    public boolean keyEquals(Object other) 
    {
        // instanceof is false for null, so a null argument or any other type returns false.
        if ( !(other instanceof BfileLayoutMapping) )
        {
            return false;
        }
        
        BfileLayoutMapping castOther = (BfileLayoutMapping) other;
        
        // Two mappings with null ids compare equal here, because EqualsBuilder treats a pair of
        // nulls as equal; ids 7 and 7 match, while 7 and 8 do not.
        return new EqualsBuilder()
            .append(this.getFileLayoutMappingId(), castOther.getFileLayoutMappingId())
            .isEquals();
    }
    
    /**
     * Gets the hashcode using the primary key.
     */
    public int hashCode()
    {
        // The hash depends only on the id, so every mapping without an id shares the same hash
        // code.
        return new HashCodeBuilder()
            .append(this.getFileLayoutMappingId())
            .toHashCode();
    }


    public String getEntityName()
    {
        return ENTITY_NAME;
    }

    /**
     * Returns 0L while no id is assigned, otherwise the unboxed id.
     */
    public long getPrimaryKeyValue()
    {
        if (this.fileLayoutMappingId != null)
        { 
            return this.fileLayoutMappingId.longValue();
        }
        else
        {
            return 0L;
        }
    }

    public String getUUIDValue()
    {
        return this.uuid;
    }
    
    public String getPrimaryKeyName()
    {
        return ATTRIBUTE_fileLayoutMappingId;
    }
 
    /**
     * Applies the same conversion as in BfileDefinition: the first character and lower-case
     * letters are upper-cased, an underscore goes before each later upper-case letter, and other
     * characters are dropped, so fileLayoutMappingId becomes FILE_LAYOUT_MAPPING_ID.
     */
    public String getSQLPrimaryKeyName()
    {
            String retString="";
            String priKeyCol = ATTRIBUTE_fileLayoutMappingId;

            for (int ii = 0; ii < priKeyCol.length(); ii++)
            {
                char chr = priKeyCol.charAt(ii);
                Character c = new Character(chr);
               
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

        return retString;
    }


    /**
     * Returns the stored reference, which is null for an object built with the no-argument
     * constructor until setBfileDefinition is called.
     */
    public BfileDefinition getBfileDefinition ()
    {
        return this.bfileDefinition;
    }
    
    public void setBfileDefinition (BfileDefinition entity)
    {
        this.bfileDefinition = entity;
    }


    public Battr getBattr ()
    {
        return this.battr;
    }
    
    public void setBattr (Battr entity)
    {
        this.battr = entity;
    }


    public Long getColumnPosition()
    {
        return this.columnPosition;
    }
    
    public void setColumnPosition(Long columnPosition)
    {
        this.columnPosition = columnPosition;
    }


    public String getDefaultValue()
    {
        return this.defaultValue;
    }
    
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }


    public String getName()
    {
        return this.name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }


    /**
     * startColumn and stopColumn are stored as given, with no check that either is non-null or
     * that stop is not below start.
     */
    public Long getStartColumn()
    {
        return this.startColumn;
    }
    
    public void setStartColumn(Long startColumn)
    {
        this.startColumn = startColumn;
    }


    public Long getStopColumn()
    {
        return this.stopColumn;
    }
    
    public void setStopColumn(Long stopColumn)
    {
        this.stopColumn = stopColumn;
    }


    public String getSourceColumnName()
    {
        return this.sourceColumnName;
    }
    
    public void setSourceColumnName(String sourceColumnName)
    {
        this.sourceColumnName = sourceColumnName;
    }


    /**
     * Prefers the language-specific name from the inherited getNameByLanguage and uses the name
     * field only when that lookup returns null, so an empty-string result is kept.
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
