/*
 * Holds one object's settings for a migration import: its id, whether it is a group, include and
 * conflict-resolution flags, and a map from a string key to lists of child ids. Apart from the
 * constructors and toString, it is plain accessors.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class MigrateInObjDTO {

	private Long id;
	private boolean groupInd = false;
	private Long includeFlag;
	private Long conflictResFlag;
	/**
	 * Null until set, so readers must allow for a missing child map.
	 */
	private HashMap<String, List<Long>> childObjHash = null;
	
	public MigrateInObjDTO() {
	}
	
	public MigrateInObjDTO(String label, Long id) {
		this.id = id;
	}
	
	public MigrateInObjDTO(String label, Long id, boolean groupInd) {
		this.id = id;
		this.groupInd =  groupInd;
	}

	/**
	 * Builds the text by reflection over every field using commons-lang, so added fields appear
	 * without changes here.
	 */
	public String toString(){
		return ToStringBuilder.reflectionToString(this);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public HashMap<String, List<Long>> getChildObjHash() {
		return childObjHash;
	}

	public void setChildObjHash(HashMap<String, List<Long>> childObjHash) {
		this.childObjHash = childObjHash;
	}

	public boolean isGroupInd() {
		return groupInd;
	}

	public void setGroupInd(boolean groupInd) {
		this.groupInd = groupInd;
	}

	public Long getIncludeFlag() {
		return includeFlag;
	}

	public void setIncludeFlag(Long includeFlag) {
		this.includeFlag = includeFlag;
	}

	public Long getConflictResFlag() {
		return conflictResFlag;
	}

	public void setConflictResFlag(Long conflictResFlag) {
		this.conflictResFlag = conflictResFlag;
	}
	
}
