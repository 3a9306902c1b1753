/*
 * Domain value object for one widget on a home layout, pointing to its BhomeConfig. It carries
 * display data (name, title, color, type, urlStr), placement data (sequenceNum, colPos,
 * topPosition, leftPosition, and width and height kept as strings) and a set of
 * BhomeWidgetProperty entries. Identity comes from homeWidgetId alone for toString, keyEquals and
 * hashCode. getName, setName, getTitle, setTitle, getAllLanguages and setAllLanguages override
 * BaseValueObject members. The language-aware getName and getTitle overloads first call the
 * inherited lookups and fall back to the stored name or title.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BhomeWidget extends BaseValueObject implements java.io.Serializable {
	public static final String ENTITY_NAME = "BhomeWidget";

	public static final String ATTRIBUTE_homeWidgetId = "homeWidgetId";

	public static final String PRIMARY_KEY_COLUMN = "homeWidgetId";
	private Long homeWidgetId;

	public static final String ATTRIBUTE_bhomeConfig = "bhomeConfig";
	private BhomeConfig bhomeConfig;

	public static final String ATTRIBUTE_name = "name";
	private String name;

	public static final String ATTRIBUTE_title = "title";
	private String title;

	public static final String ATTRIBUTE_color = "color";
	private String color;

	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
	private Long sequenceNum;

	public static final String ATTRIBUTE_colPos = "colPos";
	private Long colPos;

	public static final String ATTRIBUTE_urlStr = "urlStr";
	private String urlStr;

	public static final String ATTRIBUTE_width = "width";
	/**
	 * Stored as strings, unlike the Long width on BhomeConfig, so any unit or format the caller
	 * supplies is kept exactly as given.
	 */
	private String width;

	public static final String ATTRIBUTE_height = "height";
	private String height;

	public static final String ATTRIBUTE_topPosition = "topPosition";
	private Long topPosition;

	public static final String ATTRIBUTE_leftPosition = "leftPosition";
	private Long leftPosition;

	public static final String ATTRIBUTE_type = "type";
	private String type;

	public static final String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;

	public static final String ATTRIBUTE_bhomeWidgetProperties = "bhomeWidgetProperties";
	/**
	 * Starts empty, so a widget made by the no-argument or three-argument constructor can have its
	 * properties iterated without a null check.
	 */
	private Set<BhomeWidgetProperty> bhomeWidgetProperties = new HashSet<>(0);

	public BhomeWidget() {
		super();
	}

	/**
	 * Sets only the three display strings; bhomeConfig, the placement fields and the key stay
	 * null.
	 */
	public BhomeWidget(String name, String title, String color) {
		super();
		this.name = name;
		this.title = title;
		this.color = color;
	}

	/**
	 * Stores every argument as given, including the property set reference, which may be null and
	 * then replaces the empty default.
	 */
	public BhomeWidget(BhomeConfig bhomeConfig, String name, String title, String color, Long sequenceNum, Long colPos,
			String urlStr,
			String width, String height, Long topPosition, Long leftPosition,
			String type, String allLanguages, Set<BhomeWidgetProperty> bhomeWidgetProperties) {
		super();
		this.bhomeConfig = bhomeConfig;
		this.name = name;
		this.title = title;
		this.color = color;
		this.sequenceNum = sequenceNum;
		this.colPos = colPos;
		this.urlStr = urlStr;
		this.width = width;
		this.height = height;
		this.topPosition = topPosition;
		this.leftPosition = leftPosition;
		this.type = type;
		this.allLanguages = allLanguages;
		this.bhomeWidgetProperties = bhomeWidgetProperties;
	}

	/**
	 * Get the homeWidgetId property value.
	 * 
	 * @return java.lang.Long
	 */
	public java.lang.Long getHomeWidgetId() {
		return homeWidgetId;
	}

	/**
	 * Set the homeWidgetId property value.
	 * 
	 * @param newValue
	 *            java.lang.Long
	 */
	public void setHomeWidgetId(java.lang.Long newValue) {
		this.homeWidgetId = newValue;
	}

	/**
	 * Describes the domain object by its primary key.
	 */
	@Override
	public String toString() {
		return new org.apache.commons.lang.builder.ToStringBuilder(this).append("homeWidgetId", getHomeWidgetId())
				.toString();
	}

	/**
	 * Compares the domain objects by primary key.
	 */
	public boolean keyEquals(Object obj) {
		// Returns false for null and for any other type.
		if (!(obj instanceof BhomeWidget)) {
			return false;
		}
		BhomeWidget castOther = (BhomeWidget) obj;
		// The same key makes two widgets key-equal even when name, position or properties differ;
		// two widgets with null keys are also key-equal.
		return new EqualsBuilder().append(this.getHomeWidgetId(), castOther.getHomeWidgetId()).isEquals();
	}

	/**
	 * Hash code based on the primary key.
	 */
	@Override
	public int hashCode() {
		// Derived from homeWidgetId only: changing any other field leaves the hash as it was,
		// while setting the key changes it.
		return new HashCodeBuilder().append(getHomeWidgetId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// A null key reads as 0.
		return this.homeWidgetId != null ? this.homeWidgetId.longValue() : 0;
	}

	@Override
	public String getUUIDValue() {
		return this.uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	@Override
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		// Turns "homeWidgetId" into "HOME_WIDGET_ID": letters are upper-cased and an underscore
		// goes before each capital after the first character.
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);

			if (index == 0) {
				retString = retString + c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					retString = retString + c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	public BhomeConfig getBhomeConfig() {
		return bhomeConfig;
	}

	public void setBhomeConfig(BhomeConfig newValue) {
		this.bhomeConfig = newValue;
	}

	/**
	 * Returns the stored name unchanged; the overload taking languageExt adds the language lookup
	 * in front of it.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newValue) {
		this.name = newValue;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String newValue) {
		this.title = newValue;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String newValue) {
		this.color = newValue;
	}

	public Long getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(Long newValue) {
		this.sequenceNum = newValue;
	}

	public Long getColPos() {
		return this.colPos;
	}

	public void setColPos(Long newValue) {
		this.colPos = newValue;
	}

	public String getUrlStr() {
		return this.urlStr;
	}

	public void setUrlStr(String newValue) {
		this.urlStr = newValue;
	}

	public String getWidth() {
		return this.width;
	}

	public void setWidth(String newValue) {
		this.width = newValue;
	}

	public String getHeight() {
		return this.height;
	}

	public void setHeight(String newValue) {
		this.height = newValue;
	}

	public Long getTopPosition() {
		return this.topPosition;
	}

	public void setTopPosition(Long newValue) {
		this.topPosition = newValue;
	}

	public Long getLeftPosition() {
		return this.leftPosition;
	}

	public void setLeftPosition(Long newValue) {
		this.leftPosition = newValue;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String newValue) {
		this.type = newValue;
	}

	@Override
	public String getAllLanguages() {
		return this.allLanguages;
	}

	@Override
	public void setAllLanguages(String newValue) {
		this.allLanguages = newValue;
	}

	public Set<BhomeWidgetProperty> getBhomeWidgetProperties() {
		return bhomeWidgetProperties;
	}

	/**
	 * Replaces the set reference, so the previous set is no longer reachable from this widget.
	 */
	public void setBhomeWidgetProperties(Set<BhomeWidgetProperty> bhomeWidgetProperties) {
		this.bhomeWidgetProperties = bhomeWidgetProperties;
	}

	/**
	 * Asks the inherited getNameByLanguage for languageExt and returns its result unless that is
	 * null, in which case the stored name is used. For example, a null lookup with name "News"
	 * yields "News".
	 */
	public String getName(String languageExt) {
		String retValue = getNameByLanguage(languageExt);
		return (retValue == null ? name : retValue);
	}

	/**
	 * Uses the same fallback as getName(String): a non-null result from getTitleByLanguage wins,
	 * otherwise the stored title is returned, which may itself be null.
	 */
	public String getTitle(String languageExt) {
		String retValue = getTitleByLanguage(languageExt);
		return (retValue == null ? title : retValue);
	}
}
