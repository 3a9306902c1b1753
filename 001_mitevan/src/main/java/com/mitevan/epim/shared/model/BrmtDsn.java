/*
 * Holds one record keyed by rmtDsnId as a plain data object. It carries name and description text,
 * a type code, a remote user and password, a JDBC driver and connection URL, file-name settings,
 * several Long indicator values, audit timestamps and user ids, a uuid, links to a
 * BmasterRepository and a BfileDefinition, and two sets of child objects. Each field has a getter
 * and setter that store and return the reference unchanged. keyEquals, hashCode, toString and
 * getPrimaryKeyValue read only rmtDsnId, while getSQLPrimaryKeyName derives an upper-case column
 * name from PRIMARY_KEY_COLUMN. The language-aware getName and getDescription fall back to the
 * stored text when the inherited lookup returns null.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BrmtDsn extends BaseValueObject implements java.io.Serializable
{
		/**
		 * Returned by getEntityName. Each ATTRIBUTE_ constant below holds the Java property name
		 * of the field declared beside it, spelled exactly as that field.
		 */
		public final static String ENTITY_NAME = "BrmtDsn";
	

	//=================Constants for table column names =====================


	  public final static String ATTRIBUTE_rmtDsnId = "rmtDsnId";		

	  /**
	   * Holds the same text as ATTRIBUTE_rmtDsnId. getPrimaryKeyName returns it as is, and
	   * getSQLPrimaryKeyName converts it to RMT_DSN_ID.
	   */
	  public final static String PRIMARY_KEY_COLUMN = "rmtDsnId";		
		/**
		 * Neither constructor sets this, so it stays null until setRmtDsnId is called. While it is
		 * null, getPrimaryKeyValue reports 0 and keyEquals treats two such objects as equal.
		 */
		private Long  rmtDsnId;

	

	  public final static String ATTRIBUTE_bmasterRepository = "bmasterRepository";		
		private BmasterRepository bmasterRepository;

	

	  public final static String ATTRIBUTE_bfileDefinition = "bfileDefinition";		
		private BfileDefinition bfileDefinition;

	

	  public final static String ATTRIBUTE_description = "description";		
		private String  description;

	

	  public final static String ATTRIBUTE_name = "name";		
		private String  name;

	

	  public final static String ATTRIBUTE_dsnTypeCode = "dsnTypeCode";		
		private String  dsnTypeCode;

	

	  public final static String ATTRIBUTE_rmtUser = "rmtUser";		
		private String  rmtUser;

	

	  public final static String ATTRIBUTE_rmtPassword = "rmtPassword";		
		private String  rmtPassword;

	

	  public final static String ATTRIBUTE_validInd = "validInd";		
		private Long  validInd;

	

	  public final static String ATTRIBUTE_fileName = "fileName";		
		private String  fileName;

	

	  public final static String ATTRIBUTE_relativeFileInd = "relativeFileInd";		
		private Long  relativeFileInd;

	

	  public final static String ATTRIBUTE_jdbcDriver = "jdbcDriver";		
		private String  jdbcDriver;

	

	  public final static String ATTRIBUTE_connectionUrl = "connectionUrl";		
		private String  connectionUrl;

	

	  public final static String ATTRIBUTE_authRequiredInd = "authRequiredInd";		
		private Long  authRequiredInd;

	

	  public final static String ATTRIBUTE_creationDatetime = "creationDatetime";		
		private Timestamp  creationDatetime;

	

	  public final static String ATTRIBUTE_createdBy = "createdBy";		
		private Long  createdBy;

	

	  public final static String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";		
		private Timestamp  lastUpdateDatetime;

	

	  public final static String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";		
		private Long  lastUpdateBy;

	

	  public final static String ATTRIBUTE_reclock = "reclock";		
		private Long  reclock;

	

	  public final static String ATTRIBUTE_numberFormatting = "numberFormatting";		
		private String  numberFormatting;

	

	  public final static String ATTRIBUTE_serverFileInd = "serverFileInd";		
		private Long  serverFileInd;

	

	  public final static String ATTRIBUTE_deleteAfterSyncInd = "deleteAfterSyncInd";		
		private Long  deleteAfterSyncInd;

	

	  public final static String ATTRIBUTE_uuid = "uuid";		
		private String  uuid;

	

	  public final static String ATTRIBUTE_allLanguages = "allLanguages";		
		private String  allLanguages;

	

	  public final static String ATTRIBUTE_bpltRmtTables = "bpltRmtTables";		
		/**
		 * Starts as an empty set, so an object built with the no-argument constructor never
		 * returns null here. The full constructor and the setter replace it with whatever set is
		 * passed, null included.
		 */
		private Set<BpltRmtTable> bpltRmtTables = new HashSet<BpltRmtTable>(0);

	

	  public final static String ATTRIBUTE_bimportConfigs = "bimportConfigs";		
		private Set<BimportConfig> bimportConfigs = new HashSet<BimportConfig>(0);




    /**
     * Simple constructor for relationships
     */
    public BrmtDsn()
    {
    }


    /**
     * Full constructor
     */
    public BrmtDsn(BmasterRepository bmasterRepository, BfileDefinition bfileDefinition, String description, String name, String dsnTypeCode, String rmtUser, String rmtPassword, Long validInd, String fileName, Long relativeFileInd, String jdbcDriver, String connectionUrl, Long authRequiredInd, Timestamp creationDatetime, Long createdBy, Timestamp lastUpdateDatetime, Long lastUpdateBy, Long reclock, String numberFormatting, Long serverFileInd, Long deleteAfterSyncInd, String uuid, String allLanguages, Set<BpltRmtTable> bpltRmtTables, Set<BimportConfig> bimportConfigs)
    {
        // Copies each argument into the field of the same name. rmtDsnId is not a parameter, so it
        // stays null.
        this.bmasterRepository = bmasterRepository;
        this.bfileDefinition = bfileDefinition;
        this.description = description;
        this.name = name;
        this.dsnTypeCode = dsnTypeCode;
        this.rmtUser = rmtUser;
        this.rmtPassword = rmtPassword;
        this.validInd = validInd;
        this.fileName = fileName;
        this.relativeFileInd = relativeFileInd;
        this.jdbcDriver = jdbcDriver;
        this.connectionUrl = connectionUrl;
        this.authRequiredInd = authRequiredInd;
        this.creationDatetime = creationDatetime;
        this.createdBy = createdBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.reclock = reclock;
        this.numberFormatting = numberFormatting;
        this.serverFileInd = serverFileInd;
        this.deleteAfterSyncInd = deleteAfterSyncInd;
        this.uuid = uuid;
        this.allLanguages = allLanguages;
        // The passed sets are assigned directly, so later changes the caller makes to them show
        // through this object.
        this.bpltRmtTables = bpltRmtTables;
        this.bimportConfigs = bimportConfigs;
    }


	//=================Accessors for the fields =====================

    public Long getRmtDsnId()
    {
        return this.rmtDsnId;
    }
    
    public void setRmtDsnId(Long rmtDsnId)
    {
        this.rmtDsnId = rmtDsnId;
    }

    public String toString()
    {
        // Only rmtDsnId is appended, so two objects that differ in every other field print alike,
        // and an unsaved object shows a null id.
        return new ToStringBuilder(this).append("rmtDsnId", getRmtDsnId()).toString();
    }
    
    /**
     * Compare key properties of the Object
     */
    public boolean keyEquals(Object other)
    {
        // Null and objects of any other type fail the instanceof test and are unequal. A subclass
        // instance passes it.
        if ( !(other instanceof BrmtDsn) )
        {
            return false;
        }
        BrmtDsn castOther = (BrmtDsn) other;
        // EqualsBuilder compares the two ids with equals and counts two null ids as equal. Two
        // objects that have no id yet therefore match, whatever their other fields hold.
        return new EqualsBuilder().append(getRmtDsnId(), castOther.getRmtDsnId()).isEquals();
    }

    public int hashCode()
    {
        // Hashes only rmtDsnId, so objects that are key-equal get the same hash. The hash changes
        // whenever setRmtDsnId assigns a different id.
        return new HashCodeBuilder().append(getRmtDsnId()).toHashCode();
    }

    /**
     * Return the name of the entity
     */
    public String getEntityName()
    {
        return ENTITY_NAME;
    }

    /**
     * Return the primary key value
     */
    public long getPrimaryKeyValue()
    {
        // A missing id is mapped to 0 instead of being unboxed, so callers see 0 for an object
        // that has no key yet.
        if(rmtDsnId != null)
            return rmtDsnId.longValue();
        else
            return 0;
    }

    /**
     * Return the UUID value
     */
    public String getUUIDValue()
    {
        // Reads this class's own uuid field, the same value getUuid returns.
        return uuid;
    }

    /**
     * Return the primary name
     */
    public String getPrimaryKeyName()
    {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * Convert the primary key name to the SQL equivelant.
     */
    public String getSQLPrimaryKeyName()
    {
      String retString = "";
      String priKeyCol = PRIMARY_KEY_COLUMN;

      for (int index = 0; index < priKeyCol.length() ; index++)
      {
        char chr= priKeyCol.charAt(index);
        Character c = new Character(chr);
        // The first character is upper-cased with no underscore even when it is already a capital,
        // so the result never starts with an underscore.
        if( index == 0)
        {
          retString = retString + c.toString().toUpperCase();
        }
        else
        {
          // A character that is neither lower nor upper case, such as a digit or underscore, fails
          // both tests and is left out of the result.
          if(Character.isLowerCase(chr))
          {
            retString = retString +  c.toString().toUpperCase();
          }
          else if(Character.isUpperCase(chr))
          {
            retString = retString +  "_" + c.toString().toUpperCase();
          }
        }

      }
      return retString;
    }




    /**
     * The getters and setters from here on do no validation or null checks; each setter stores
     * exactly the reference it is given.
     */
    public BmasterRepository getBmasterRepository()
    {
        return this.bmasterRepository;
    }
    
    public void setBmasterRepository(BmasterRepository bmasterRepository)
    {
        this.bmasterRepository = bmasterRepository;
    }

    public BfileDefinition getBfileDefinition()
    {
        return this.bfileDefinition;
    }
    
    public void setBfileDefinition(BfileDefinition bfileDefinition)
    {
        this.bfileDefinition = bfileDefinition;
    }

    public String getDescription()
    {
        return this.description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getName()
    {
        return this.name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }

    public String getDsnTypeCode()
    {
        return this.dsnTypeCode;
    }
    
    public void setDsnTypeCode(String dsnTypeCode)
    {
        this.dsnTypeCode = dsnTypeCode;
    }

    public String getRmtUser()
    {
        return this.rmtUser;
    }
    
    public void setRmtUser(String rmtUser)
    {
        this.rmtUser = rmtUser;
    }

    public String getRmtPassword()
    {
        return this.rmtPassword;
    }
    
    public void setRmtPassword(String rmtPassword)
    {
        this.rmtPassword = rmtPassword;
    }

    public Long getValidInd()
    {
        return this.validInd;
    }
    
    public void setValidInd(Long validInd)
    {
        this.validInd = validInd;
    }

    public String getFileName()
    {
        return this.fileName;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public Long getRelativeFileInd()
    {
        return this.relativeFileInd;
    }
    
    public void setRelativeFileInd(Long relativeFileInd)
    {
        this.relativeFileInd = relativeFileInd;
    }

    public String getJdbcDriver()
    {
        return this.jdbcDriver;
    }
    
    public void setJdbcDriver(String jdbcDriver)
    {
        this.jdbcDriver = jdbcDriver;
    }

    public String getConnectionUrl()
    {
        return this.connectionUrl;
    }
    
    public void setConnectionUrl(String connectionUrl)
    {
        this.connectionUrl = connectionUrl;
    }

    public Long getAuthRequiredInd()
    {
        return this.authRequiredInd;
    }
    
    public void setAuthRequiredInd(Long authRequiredInd)
    {
        this.authRequiredInd = authRequiredInd;
    }

    public Timestamp getCreationDatetime()
    {
        return this.creationDatetime;
    }
    
    public void setCreationDatetime(Timestamp creationDatetime)
    {
        this.creationDatetime = creationDatetime;
    }

    public Long getCreatedBy()
    {
        return this.createdBy;
    }
    
    public void setCreatedBy(Long createdBy)
    {
        this.createdBy = createdBy;
    }

    public Timestamp getLastUpdateDatetime()
    {
        return this.lastUpdateDatetime;
    }
    
    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime)
    {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public Long getLastUpdateBy()
    {
        return this.lastUpdateBy;
    }
    
    public void setLastUpdateBy(Long lastUpdateBy)
    {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Long getReclock()
    {
        return this.reclock;
    }
    
    public void setReclock(Long reclock)
    {
        this.reclock = reclock;
    }

    public String getNumberFormatting()
    {
        return this.numberFormatting;
    }
    
    public void setNumberFormatting(String numberFormatting)
    {
        this.numberFormatting = numberFormatting;
    }

    public Long getServerFileInd()
    {
        return this.serverFileInd;
    }
    
    public void setServerFileInd(Long serverFileInd)
    {
        this.serverFileInd = serverFileInd;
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

	//============= Accessors for the collections ===============================

    public Set<BpltRmtTable> getBpltRmtTables()
    {
        // Returns the stored set itself, so adding to or removing from it changes this object's
        // contents directly.
        return this.bpltRmtTables;
    }
    
    public void setBpltRmtTables(Set<BpltRmtTable> bpltRmtTables)
    {
        this.bpltRmtTables = bpltRmtTables;
    }

    public Set<BimportConfig> getBimportConfigs()
    {
        return this.bimportConfigs;
    }
    
    public void setBimportConfigs(Set<BimportConfig> bimportConfigs)
    {
        this.bimportConfigs = bimportConfigs;
    }

	public String getName(String languageExt)
	{
	  // getNameByLanguage is inherited from BaseValueObject. Only a null result triggers the
	  // fallback, so an empty string it returns is passed back as is.
	  String retValue = getNameByLanguage(languageExt);

	  if(retValue == null){
	    retValue = this.name;
	  }
	  return retValue;
	}

	public String getDescription(String languageExt)
	{
	  // Follows the same rule as getName(String): a null from the language lookup yields the
	  // stored description.
	  String retValue = getDescriptionByLanguage(languageExt);

	  if(retValue == null){
	    retValue = this.description;
	  }
	  return retValue;
	}

	public String getDisplayNameAndType()
	{

		// String concatenation turns a null part into the text null. With name Orders and no type
		// code, the result is Orders - null.
		return this.name + " - " + this.dsnTypeCode;
	}
}
