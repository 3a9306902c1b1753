/*
 * Holds one dynamic association: ids for itself, its code set, its profile and the association it
 * syncs from, plus its name, description, inherit flag, name and description HashMaps, and its
 * attribute mappings. It extends BaseDTO and overrides four multilingual accessors so they use the
 * fields declared here.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;

public class DynAssocDTO extends BaseDTO{
	
	
	private Long dynAssocId;
	private Long codeSetId;
	private Long profileId;
	private String name;
	private String description;
	private Long inheritInd;
	private Long dynAssocIdSyncFrom;
	/**
	 * These are raw HashMap types, so key and value types are unchecked and callers must cast the
	 * entries.
	 */
	private HashMap nameMlang;
    private HashMap descMlang;
    
    
    /**
     * Starts as an empty ArrayList, so a new association has no attribute mappings rather than
     * null. The setter replaces the whole list by reference.
     */
    private ArrayList<DynAssocAttrMapDTO> bdynAssocAttrMaps = new ArrayList<DynAssocAttrMapDTO>(0);
	/**
	 * @return the nameMlang
	 */
	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}
	/**
	 * @param nameMlang the nameMlang to set
	 */
	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}
	/**
	 * @return the descMlang
	 */
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}
	/**
	 * @param descMlang the descMlang to set
	 */
	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
	public Long getDynAssocId() {
		return dynAssocId;
	}
	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
	}
	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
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
	public Long getInheritInd() {
		return inheritInd;
	}
	public void setInheritInd(Long inheritInd) {
		this.inheritInd = inheritInd;
	}
	public Long getDynAssocIdSyncFrom() {
		return dynAssocIdSyncFrom;
	}
	public void setDynAssocIdSyncFrom(Long dynAssocIdSyncFrom) {
		this.dynAssocIdSyncFrom = dynAssocIdSyncFrom;
	}
	public ArrayList<DynAssocAttrMapDTO> getBdynAssocAttrMaps() {
		return bdynAssocAttrMaps;
	}
	public void setBdynAssocAttrMaps(ArrayList<DynAssocAttrMapDTO> bdynAssocAttrMaps) {
		this.bdynAssocAttrMaps = bdynAssocAttrMaps;
	}
	
}
