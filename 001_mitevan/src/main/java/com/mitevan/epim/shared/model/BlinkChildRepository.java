/*
 * Holds one stored record of child-repository settings: a surrogate key, links to two BformatAttr
 * records, a master repository, code set, attribute group and link relationship, some paging and
 * sizing numbers, a JSON text value, and sets of BlinkDisplayAttr and BlinkOperation entries.
 * Identity rests only on linkChildRepositoryId: toString, keyEquals and hashCode read nothing
 * else, getPrimaryKeyValue maps an unset key to 0, and getSQLPrimaryKeyName rewrites the key's
 * attribute name in upper snake case. Each BlinkDisplayAttr points back here through its own
 * field, and neither side updates the other, so code that links the two must set both.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BlinkChildRepository extends BaseValueObject implements Serializable
{

	public static final String ENTITY_NAME = "BlinkChildRepository";

	/**
	 * The text of each ATTRIBUTE_ constant equals its field's name, so renaming a field means
	 * changing its constant as well.
	 */
	public static final String ATTRIBUTE_linkChildRepositoryId = "linkChildRepositoryId";

	/**
	 * Null until assigned, because neither constructor sets it; a new instance has no key until
	 * setLinkChildRepositoryId is called.
	 */
	private Long linkChildRepositoryId;

	public static final String ATTRIBUTE_bformatAttrBySortFormatAttrId = "bformatAttrBySortFormatAttrId";

	private BformatAttr bformatAttrBySortFormatAttrId;

	public static final String ATTRIBUTE_bformatAttrByTaxonomyFmtAttrId = "bformatAttrByTaxonomyFmtAttrId";

	private BformatAttr bformatAttrByTaxonomyFmtAttrId;

	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

	private BmasterRepository bmasterRepository;

	public static final String ATTRIBUTE_bcodeSet = "bcodeSet";

	private BcodeSet bcodeSet;

	public static final String ATTRIBUTE_battrGroup = "battrGroup";

	private BattrGroup battrGroup;

	public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";

	private BlinkRelationship blinkRelationship;

	public static final String ATTRIBUTE_rowsPerPage = "rowsPerPage";

	private Long rowsPerPage;

	public static final String ATTRIBUTE_windowDisplayHeight = "windowDisplayHeight";

	private Long windowDisplayHeight;

	public static final String ATTRIBUTE_userPreferenceId = "userPreferenceId";

	private Long userPreferenceId;

	public static final String ATTRIBUTE_jsonProperties = "jsonProperties";

	private String jsonProperties;

	public static final String ATTRIBUTE_blinkDisplayAttrs = "blinkDisplayAttrs";

	/**
	 * Both sets start empty so the no-arg constructor yields non-null collections; the full
	 * constructor and the setters replace them with whatever reference is passed, null included.
	 */
	private Set<BlinkDisplayAttr> blinkDisplayAttrs = new HashSet<BlinkDisplayAttr>( 0 );

	public static final String ATTRIBUTE_blinkOperations = "blinkOperations";

	private Set<BlinkOperation> blinkOperations = new HashSet<BlinkOperation>( 0 );

	public BlinkChildRepository()
	{
	}

	/** Constructor: initializes the related entities and collections */
	public BlinkChildRepository( BformatAttr bformatAttrBySortFormatAttrId,
			BformatAttr bformatAttrByTaxonomyFmtAttrId,
			BmasterRepository bmasterRepository,
			BcodeSet bcodeSet,
			BattrGroup battrGroup,
			BlinkRelationship blinkRelationship,
			Set<BlinkDisplayAttr> blinkDisplayAttrs,
			Set<BlinkOperation> blinkOperations )
	{

		// References are stored as given, not copied; the key, rowsPerPage, windowDisplayHeight,
		// userPreferenceId and jsonProperties are left null by this constructor.
		this.bformatAttrBySortFormatAttrId = bformatAttrBySortFormatAttrId;
		this.bformatAttrByTaxonomyFmtAttrId = bformatAttrByTaxonomyFmtAttrId;
		this.bmasterRepository = bmasterRepository;
		this.bcodeSet = bcodeSet;
		this.battrGroup = battrGroup;
		this.blinkRelationship = blinkRelationship;
		// These assignments overwrite the empty default sets, so passing null here makes the
		// matching getter return null.
		this.blinkDisplayAttrs = blinkDisplayAttrs;
		this.blinkOperations = blinkOperations;
	}

	/** @return Returns the linkChildRepositoryId. */
	public Long getLinkChildRepositoryId()
	{

		return linkChildRepositoryId;
	}

	/** @param linkChildRepositoryId The linkChildRepositoryId to set. */
	public void setLinkChildRepositoryId( Long linkChildRepositoryId )
	{

		this.linkChildRepositoryId = linkChildRepositoryId;
	}

	public String toString()
	{
		// Only the key is printed, so related entities and sets are never walked when an instance
		// is logged.
		return new ToStringBuilder( this )
				.append( "linkChildRepositoryId", getLinkChildRepositoryId() )
				.toString();
	}

	public boolean keyEquals( Object other )
	{
		if ( !(other instanceof BlinkChildRepository) )
			return false;
		BlinkChildRepository castOther = (BlinkChildRepository) other;
		// EqualsBuilder treats two null keys as equal, so two instances that both lack a key
		// compare key-equal; a subclass instance also passes the instanceof test.
		return new EqualsBuilder()
				.append( this.getLinkChildRepositoryId(),
						castOther.getLinkChildRepositoryId() ).isEquals();
	}

	public int hashCode()
	{
		// HashCodeBuilder starts at 17 and multiplies by 37, so a null key gives 17*37 = 629 and
		// key 5 gives 629 + 5 = 634; since only the key is used, hashing agrees with keyEquals.
		return new HashCodeBuilder().append( getLinkChildRepositoryId() )
				.toHashCode();
	}

	/**
	 * @return Returns the entity name.
	 */
	public String getEntityName()
	{
		return ENTITY_NAME;
	}

	/**
	 * @return Returns the primary key value, or 0 if it is not set.
	 */
	public long getPrimaryKeyValue()
	{
		// A key of 0 and an unset key both return 0, so a caller cannot tell them apart from this
		// value alone.
		if ( linkChildRepositoryId != null )
			return linkChildRepositoryId.longValue();
		return 0;
	}

	/**
	 * @return Returns the uuid.
	 */
	public String getUUIDValue()
	{
		// No uuid field is declared in this class, so this returns the one inherited through
		// BaseValueObject.
		return uuid;
	}

	/**
	 * @return Returns the primary key name.
	 */
	public String getPrimaryKeyName()
	{
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * @return Returns the primary key name conforming to Sql standard.
	 */
	public String getSQLPrimaryKeyName()
	{
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		for ( int index = 0; index < priKeyCol.length(); index++ )
		{
			chr = priKeyCol.charAt( index );
			Character c = new Character( chr );
			// The first character is only uppercased, so it never gets a leading underscore even
			// if it is already uppercase.
			if ( index == 0 )
			{
				retString = retString + c.toString().toUpperCase();
			}
			else
			{
				// For subsequent characters
				if ( Character.isLowerCase( chr ) )
				{
					retString = retString + c.toString().toUpperCase();
				}
				else if ( Character.isUpperCase( chr ) )
				{
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	/**
	 * Declared after the methods that read it, but as a compile-time constant built from
	 * ATTRIBUTE_linkChildRepositoryId it is usable everywhere in the class.
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_linkChildRepositoryId;

	/**
	 *
	 * @return BformatAttr
	 */
	public BformatAttr getBformatAttrBySortFormatAttrId()
	{
		return bformatAttrBySortFormatAttrId;
	}

	/**
	 *
	 * @param bformatAttrBySortFormatAttrId
	 */
	public void setBformatAttrBySortFormatAttrId( BformatAttr bformatAttrBySortFormatAttrId )
	{
		this.bformatAttrBySortFormatAttrId = bformatAttrBySortFormatAttrId;
	}

	/**
	 *
	 * @return BformatAttr
	 */
	public BformatAttr getBformatAttrByTaxonomyFmtAttrId()
	{
		return bformatAttrByTaxonomyFmtAttrId;
	}

	/**
	 *
	 * @param bformatAttrByTaxonomyFmtAttrId
	 */
	public void setBformatAttrByTaxonomyFmtAttrId( BformatAttr bformatAttrByTaxonomyFmtAttrId )
	{
		this.bformatAttrByTaxonomyFmtAttrId = bformatAttrByTaxonomyFmtAttrId;
	}

	/**
	 *
	 * @return BmasterRepository
	 */
	public BmasterRepository getBmasterRepository()
	{
		return bmasterRepository;
	}

	/**
	 *
	 * @param bmasterRepository
	 */
	public void setBmasterRepository( BmasterRepository bmasterRepository )
	{
		this.bmasterRepository = bmasterRepository;
	}

	/**
	 *
	 * @return BcodeSet
	 */
	public BcodeSet getBcodeSet()
	{
		return bcodeSet;
	}

	/**
	 *
	 * @param bcodeSet
	 */
	public void setBcodeSet( BcodeSet bcodeSet )
	{
		this.bcodeSet = bcodeSet;
	}

	/**
	 *
	 * @return BattrGroup
	 */
	public BattrGroup getBattrGroup()
	{
		return battrGroup;
	}

	/**
	 *
	 * @param battrGroup
	 */
	public void setBattrGroup( BattrGroup battrGroup )
	{
		this.battrGroup = battrGroup;
	}

	/**
	 *
	 * @return BlinkRelationship
	 */
	public BlinkRelationship getBlinkRelationship()
	{
		return blinkRelationship;
	}

	/**
	 *
	 * @param blinkRelationship
	 */
	public void setBlinkRelationship( BlinkRelationship blinkRelationship )
	{
		this.blinkRelationship = blinkRelationship;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getRowsPerPage()
	{
		return rowsPerPage;
	}

	/**
	 *
	 * @param rowsPerPage
	 */
	public void setRowsPerPage( Long rowsPerPage )
	{
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getWindowDisplayHeight()
	{
		return windowDisplayHeight;
	}

	/**
	 *
	 * @param windowDisplayHeight
	 */
	public void setWindowDisplayHeight( Long windowDisplayHeight )
	{
		this.windowDisplayHeight = windowDisplayHeight;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getUserPreferenceId()
	{
		return userPreferenceId;
	}

	/**
	 *
	 * @param userPreferenceId
	 */
	public void setUserPreferenceId( Long userPreferenceId )
	{
		this.userPreferenceId = userPreferenceId;
	}

	/**
	 *
	 * @return java.lang.String
	 */
	public String getJsonProperties()
	{
			return jsonProperties;
	}

	/**
	 *
	 * @param value
	 */
	public void setJsonProperties( String value )
	{
			// Stored as raw text; nothing here parses or checks that it is valid JSON.
			this.jsonProperties = value;
	}

	/**
	 *
	 * @return java.util.Set
	 */
	public Set<BlinkDisplayAttr> getBlinkDisplayAttrs()
	{
		return blinkDisplayAttrs;
	}

	/**
	 *
	 * @param blinkDisplayAttrs
	 */
	public void setBlinkDisplayAttrs( Set<BlinkDisplayAttr> blinkDisplayAttrs )
	{
		// The caller's set becomes this field itself, so later changes made through either
		// reference are seen by both.
		this.blinkDisplayAttrs = blinkDisplayAttrs;
	}

	/**
	 *
	 * @return java.util.Set
	 */
	public Set<BlinkOperation> getBlinkOperations()
	{
		return blinkOperations;
	}

	/**
	 *
	 * @param blinkOperations
	 */
	public void setBlinkOperations( Set<BlinkOperation> blinkOperations )
	{
		this.blinkOperations = blinkOperations;
	}
}
