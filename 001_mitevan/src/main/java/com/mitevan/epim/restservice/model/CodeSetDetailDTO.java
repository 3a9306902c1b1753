/*
 * One entry of a code set: its code, parent code, description, properties, ordering, indicators,
 * owner and uuid, with a reflective toString. It extends BaseDTO but overrides only the
 * description multi-language pair, so BaseDTO's translation copy moves just the description map
 * for this type; the base name, tab name and title getters still return null and their setters
 * discard what setLangHashInDto passes.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CodeSetDetailDTO extends BaseDTO {

    private Long codeSetId;
    private Long codeSetDetailId;
    private String code;
    private String description;
    /**
     * Package-private raw map backing the overridden description accessors; setAllLangInBobj sends
     * it under the key description.
     */
    HashMap descMlang;
    /**
     * The parent is referenced by its code string, not by a detail id; nothing here checks that it
     * matches a code in the same set.
     */
    private String parentCode;
    /**
     * Held by reference, so changes to the caller's map show through this DTO.
     */
    private HashMap<String,String> propertyMap;

    /**
     * Counts, sequence and indicators are nullable Longs with no range or value check.
     */
    private Long childCount;
    private Long sequenceNum;
    private Long  navElementInd;
    private Long  isActiveInd;
    private Long userGroupInd;

    private String owner;
    private String uuid;
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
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
    
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public Long getUserGroupInd() {
		return userGroupInd;
	}
	public void setUserGroupInd(Long userGroupInd) {
		this.userGroupInd = userGroupInd;
	}
	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
	public Long getCodeSetDetailId() {
		return codeSetDetailId;
	}
	public void setCodeSetDetailId(Long codeSetDetailId) {
		this.codeSetDetailId = codeSetDetailId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getParentCode() {
		return parentCode;
	}
	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
	public HashMap<String, String> getPropertyMap() {
		return propertyMap;
	}
	public void setPropertyMap(HashMap<String, String> propertyMap) {
		this.propertyMap = propertyMap;
	}
	public Long getChildCount() {
		return childCount;
	}
	public void setChildCount(Long childCount) {
		this.childCount = childCount;
	}

	public Long getNavElementInd() {
		return navElementInd;
	}
	public void setNavElementInd(Long navElementInd) {
		this.navElementInd = navElementInd;
	}
    public Long getSequenceNum() {
        return sequenceNum;
    }
    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }
    public Long getIsActiveInd() {
        return isActiveInd;
    }
    public void setIsActiveInd(Long isActiveInd) {
        this.isActiveInd = isActiveInd;
    }
    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }
    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
}
