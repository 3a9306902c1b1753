/*
 * Carries one language record: an id, name, description, extension, numeric indicators and a
 * sequence number, a uuid, a list of bgroupIds, and two raw HashMaps, nameMlang and descMlang. The
 * four Mlang accessors carry @Override, so a supertype of this class declares them. Code written
 * against that supertype reaches these fields through those methods.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;

public class LanguageDTO extends BaseDTO {

	private Long languageId;
	private String name;
	private String description;
	private String extension;
	/**
	 * defaultInd, activeInd and typeInd are Long rather than boolean. They hold whatever number
	 * the caller sets and are null when absent.
	 */
	private Long defaultInd;
	private Long activeInd;
	private Long typeInd;
	private Long sequenceNum;
	private String uuid;
	/**
	 * getBgroupIds returns the stored list itself, not a copy, so changes made through it reach
	 * this object; it is null until set.
	 */
	private ArrayList<Long> bgroupIds;
	/**
	 * These are raw HashMaps, so keys and values are unchecked Objects. Callers must cast on read,
	 * and the compiler cannot catch a wrong type.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;

	public Long getLanguageId() {
		return languageId;
	}
	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public Long getDefaultInd() {
		return defaultInd;
	}
	public void setDefaultInd(Long defaultInd) {
		this.defaultInd = defaultInd;
	}
	public Long getActiveInd() {
		return activeInd;
	}
	public void setActiveInd(Long activeInd) {
		this.activeInd = activeInd;
	}
	public Long getTypeInd() {
		return typeInd;
	}
	public void setTypeInd(Long typeInd) {
		this.typeInd = typeInd;
	}
	public Long getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public ArrayList<Long> getBgroupIds() {
		return bgroupIds;
	}
	public void setBgroupIds(ArrayList<Long> bgroupIds) {
		this.bgroupIds = bgroupIds;
	}
	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}
	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}
	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
}
