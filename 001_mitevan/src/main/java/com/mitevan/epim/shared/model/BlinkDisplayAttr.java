/*
 * Holds one stored display setting within a link: a surrogate key, a back reference to its
 * BlinkChildRepository, three separate BlinkRelationship links, a BformatAttr, a Bproperty, and
 * ordering, width, state-column and access-mask numbers. Identity depends only on
 * linkDisplayAttrId, which toString, keyEquals and hashCode read and getSQLPrimaryKeyName renders
 * in upper snake case. Setting blinkChildRepository does not add this object to that repository's
 * blinkDisplayAttrs set, so both sides are set by the caller.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BlinkDisplayAttr extends BaseValueObject implements Serializable
{

	public static final String ENTITY_NAME = "BlinkDisplayAttr";

	public static final String ATTRIBUTE_linkDisplayAttrId = "linkDisplayAttrId";

	private Long linkDisplayAttrId;

	/**
	 * Three fields share the BlinkRelationship type and differ only by role, so each must be read
	 * and set through its own getter and setter.
	 */
	public static final String ATTRIBUTE_blinkRelationshipByNestedParentLinkRelId = "blinkRelationshipByNestedParentLinkRelId";

	private BlinkRelationship blinkRelationshipByNestedParentLinkRelId;

	public static final String ATTRIBUTE_blinkChildRepository = "blinkChildRepository";

	private BlinkChildRepository blinkChildRepository;

	public static final String ATTRIBUTE_blinkRelationshipByNestedChildLinkRelId = "blinkRelationshipByNestedChildLinkRelId";

	private BlinkRelationship blinkRelationshipByNestedChildLinkRelId;

	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";

	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_bproperty = "bproperty";

	private Bproperty bproperty;

	public static final String ATTRIBUTE_blinkRelationshipByLinkRelationshipId = "blinkRelationshipByLinkRelationshipId";

	private BlinkRelationship blinkRelationshipByLinkRelationshipId;

	public static final String ATTRIBUTE_seqNum = "seqNum";

	private Long seqNum;

	public static final String ATTRIBUTE_displayWidth = "displayWidth";

	private Long displayWidth;

	public static final String ATTRIBUTE_itemStateColumn = "itemStateColumn";

	private Long itemStateColumn;

	public static final String ATTRIBUTE_accessBitmask = "accessBitmask";

	private Long accessBitmask;


	/**
	 * Leaves every field null, the key included.
	 */
	public BlinkDisplayAttr()
	{

	}

	/** Constructor: initializes the related entities and display settings */
	public BlinkDisplayAttr( BlinkRelationship blinkRelationshipByNestedParentLinkRelId,
			BlinkChildRepository blinkChildRepository,
			BlinkRelationship blinkRelationshipByNestedChildLinkRelId,
			BformatAttr bformatAttr,
			Bproperty bproperty,
			BlinkRelationship blinkRelationshipByLinkRelationshipId,
			Long seqNum,
			Long displayWidth,
			Long itemStateColumn )
	{

		// The full constructor sets neither the key nor accessBitmask; both stay null until their
		// setters run.
		this.blinkRelationshipByNestedParentLinkRelId = blinkRelationshipByNestedParentLinkRelId;
		this.blinkChildRepository = blinkChildRepository;
		this.blinkRelationshipByNestedChildLinkRelId = blinkRelationshipByNestedChildLinkRelId;
		this.bformatAttr = bformatAttr;
		this.bproperty = bproperty;
		this.blinkRelationshipByLinkRelationshipId = blinkRelationshipByLinkRelationshipId;
		this.seqNum = seqNum;
		this.displayWidth = displayWidth;
		this.itemStateColumn = itemStateColumn;
	}

	/** @return Returns the linkDisplayAttrId. */
	public Long getLinkDisplayAttrId()
	{

		return linkDisplayAttrId;
	}

	/** @param linkDisplayAttrId The linkDisplayAttrId to set. */
	public void setLinkDisplayAttrId( Long linkDisplayAttrId )
	{

		this.linkDisplayAttrId = linkDisplayAttrId;
	}

	public String toString()
	{
		// Prints only the key, which keeps the output short even when related objects are loaded.
		return new ToStringBuilder( this ).append( "linkDisplayAttrId", getLinkDisplayAttrId() ).toString();
	}

	public boolean keyEquals( Object other )
	{
		if ( !(other instanceof BlinkDisplayAttr) )
			return false;
		BlinkDisplayAttr castOther = (BlinkDisplayAttr) other;
		// Two instances without keys are key-equal here, because EqualsBuilder counts two nulls as
		// a match.
		return new EqualsBuilder().append( this.getLinkDisplayAttrId(), castOther.getLinkDisplayAttrId() ).isEquals();
	}

	public int hashCode()
	{
		// A null key hashes to 17*37 = 629 and key 8 to 637, because HashCodeBuilder adds the
		// Long's hash to that base.
		return new HashCodeBuilder().append( getLinkDisplayAttrId() ).toHashCode();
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
		// Returns 0 for a missing key, the same value a real key of 0 would give.
		if ( linkDisplayAttrId != null )
			return linkDisplayAttrId.longValue();
		return 0;
	}

	/**
	 * @return Returns the uuid.
	 */
	public String getUUIDValue()
	{
		// Reads the uuid inherited through BaseValueObject, since this class declares none of its
		// own.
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
	 * A compile-time constant, so declaring it after getPrimaryKeyName and getSQLPrimaryKeyName
	 * does not change what they return.
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_linkDisplayAttrId;

	/**
	 *
	 * @return BlinkRelationship
	 */
	public BlinkRelationship getBlinkRelationshipByNestedParentLinkRelId()
	{
		return blinkRelationshipByNestedParentLinkRelId;
	}

	/**
	 *
	 * @param blinkRelationshipByNestedParentLinkRelId
	 */
	public void setBlinkRelationshipByNestedParentLinkRelId( BlinkRelationship blinkRelationshipByNestedParentLinkRelId )
	{
		this.blinkRelationshipByNestedParentLinkRelId = blinkRelationshipByNestedParentLinkRelId;
	}

	/**
	 *
	 * @return BlinkChildRepository
	 */
	public BlinkChildRepository getBlinkChildRepository()
	{
		return blinkChildRepository;
	}

	/**
	 *
	 * @param blinkChildRepository
	 */
	public void setBlinkChildRepository( BlinkChildRepository blinkChildRepository )
	{
		// Changes only this side of the link; the repository's blinkDisplayAttrs set is not
		// touched.
		this.blinkChildRepository = blinkChildRepository;
	}

	/**
	 *
	 * @return BlinkRelationship
	 */
	public BlinkRelationship getBlinkRelationshipByNestedChildLinkRelId()
	{
		return blinkRelationshipByNestedChildLinkRelId;
	}

	/**
	 *
	 * @param blinkRelationshipByNestedChildLinkRelId
	 */
	public void setBlinkRelationshipByNestedChildLinkRelId( BlinkRelationship blinkRelationshipByNestedChildLinkRelId )
	{
		this.blinkRelationshipByNestedChildLinkRelId = blinkRelationshipByNestedChildLinkRelId;
	}

	/**
	 *
	 * @return BformatAttr
	 */
	public BformatAttr getBformatAttr()
	{
		return bformatAttr;
	}

	/**
	 *
	 * @param bformatAttr
	 */
	public void setBformatAttr( BformatAttr bformatAttr )
	{
		this.bformatAttr = bformatAttr;
	}

	/**
	 *
	 * @return Bproperty
	 */
	public Bproperty getBproperty()
	{
		return bproperty;
	}

	/**
	 *
	 * @param bproperty
	 */
	public void setBproperty( Bproperty bproperty )
	{
		this.bproperty = bproperty;
	}

	/**
	 *
	 * @return BlinkRelationship
	 */
	public BlinkRelationship getBlinkRelationshipByLinkRelationshipId()
	{
		return blinkRelationshipByLinkRelationshipId;
	}

	/**
	 *
	 * @param blinkRelationshipByLinkRelationshipId
	 */
	public void setBlinkRelationshipByLinkRelationshipId( BlinkRelationship blinkRelationshipByLinkRelationshipId )
	{
		this.blinkRelationshipByLinkRelationshipId = blinkRelationshipByLinkRelationshipId;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getSeqNum()
	{
		return seqNum;
	}

	/**
	 *
	 * @param seqNum
	 */
	public void setSeqNum( Long seqNum )
	{
		this.seqNum = seqNum;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 *
	 * @param displayWidth
	 */
	public void setDisplayWidth( Long displayWidth )
	{
		this.displayWidth = displayWidth;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getItemStateColumn()
	{
		return itemStateColumn;
	}

	/**
	 *
	 * @param itemStateColumn
	 */
	public void setItemStateColumn( Long itemStateColumn )
	{
		this.itemStateColumn = itemStateColumn;
	}

	/**
	 *
	 * @return java.lang.Long
	 */
	public Long getAccessBitmask()
	{
		// Null unless setAccessBitmask was called, since no constructor assigns it; nothing in
		// this class tests its bits.
		return accessBitmask;
	}

	/**
	 *
	 * @param accessBitmask
	 */
	public void setAccessBitmask( Long accessBitmask )
	{
		this.accessBitmask = accessBitmask;
	}
}
