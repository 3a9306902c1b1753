/*
 * Basic fields of a code set, built on BaseDTO: ids, name, description, path and level settings,
 * property and level lists, audit data and an owner indicator. It overrides the name and
 * description multi-language pairs with real fields, so BaseDTO's copy methods move those two
 * maps, while tab name and title stay null from the base. Dates go through the project's own JSON
 * date serializer and deserializer, and toString prints fields by reflection.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CodeSetBasicDTO extends BaseDTO {

    /**
     * pathCode, delimiter and numLevels are stored as given, with no check against the size or
     * content of codeSetLevelList.
     */
    private Long codeSetId;
    private Long codeSetTypeId;
    private String name;
    private String description;
    private Long pathCode;
    private String delimiter;
    private Long    numLevels;

    /**
     * The setters store the caller's list itself and the getters return it, so later changes to
     * that list show through this DTO.
     */
    private List<PropertyDTO> propertyList;
    private ArrayList<CodeSetLevelDTO> codeSetLevelList;

    /**
     * Audit ids and display names are separate fields; nothing here keeps a name in step with its
     * id.
     */
    private Long createdBy;
    private String createdByName;
    private Long lastUpdateBy;
    private String lastUpdateByName;
    private Long  csMetaDataRepoId;

    private Long ownerUseInd;

    /**
     * The annotations make Jackson use JsonDateSerializer and JsonDateDeserializer for both date
     * fields instead of its own LocalDateTime handling.
     */
    @JsonSerialize(using = JsonDateSerializer.class)
    @JsonDeserialize(using = JsonDateDeserializer.class)
    private LocalDateTime creationDatetime;

    @JsonSerialize(using = JsonDateSerializer.class)
    @JsonDeserialize(using = JsonDateDeserializer.class)
    private LocalDateTime lastUpdateDatetime;

    /**
     * Package-private raw maps behind the overridden accessors; setAllLangInBobj sends them under
     * the keys name and description, and setLangHashInDto fills them back.
     */
    HashMap nameMlang;
    HashMap descMlang;
    
    /**
     * Fields are found by reflection on the runtime class and its superclasses, so fields added
     * later appear without changing this method.
     */
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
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
	
	

	public Long getCodeSetTypeId() {
		return codeSetTypeId;
	}
	public void setCodeSetTypeId(Long codeSetTypeId) {
		this.codeSetTypeId = codeSetTypeId;
	}
	public Long getCodeSetId() {
        return codeSetId;
    }
    public void setCodeSetId(Long codeSetId) {
        this.codeSetId = codeSetId;
    }
    
    /**
     * CapabilityDTO overrides this pair with its own field, so for that subtype the name field of
     * this class is not used.
     */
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
    
    public List<PropertyDTO> getPropertyList() {
        return propertyList;
    }
    public void setPropertyList(List<PropertyDTO> propertylist) {
        this.propertyList = propertylist;
    }
    
    public String getDelimiter() {
        return delimiter;
    }
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    
    public Long getPathCode() {
        return pathCode;
    }
    public void setPathCode(Long pathCode) {
        this.pathCode = pathCode;
    }
    
    public Long getNumLevels() {
        return numLevels;
    }
    public void setNumLevels(Long numLevels) {
        this.numLevels = numLevels;
    }
    
    public ArrayList<CodeSetLevelDTO> getCodeSetLevelList() {
        return codeSetLevelList;
    }
    public void setCodeSetLevelList(ArrayList<CodeSetLevelDTO> codeSetLevelList) {
        this.codeSetLevelList = codeSetLevelList;
    }
    
    public Long getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }
    
    public String getCreatedByName() {
        return createdByName;
    }
    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }
    
    public LocalDateTime getCreationDatetime() {
        return creationDatetime;
    }
    public void setCreationDatetime(LocalDateTime creationDatetime) {
        this.creationDatetime = creationDatetime;
    }
    
    public LocalDateTime getLastUpdateDatetime() {
        return lastUpdateDatetime;
    }
    public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }
    
    public Long getLastUpdateBy() {
        return lastUpdateBy;
    }
    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }
    
    public String getLastUpdateByName() {
        return lastUpdateByName;
    }
    public void setLastUpdateByName(String lastUpdateByName) {
        this.lastUpdateByName = lastUpdateByName;
    }

    public Long getCsMetaDataRepoId() {
        return csMetaDataRepoId;
    }
    public void setCsMetaDataRepoId(Long csMetaDataRepoId) {
        this.csMetaDataRepoId = csMetaDataRepoId;
    }
    public Long getOwnerUseInd() {
        return ownerUseInd;
    }
    public void setOwnerUseInd(Long ownerUseInd) {
        this.ownerUseInd = ownerUseInd;
    }

}
