/*
 * Describes one search-configuration attribute entry for transfer as JSON with HATEOAS links:
 * attribute, language and link ids, a search type code, a synonym flag, two default values and a
 * case flag. It has only plain accessors, and no field is validated or derived from another.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class SearchConfigAttrDTO extends ResourceSupport {
    private Long textSearchConfigAttrId;
    private Long languageId;
    private Long attributeId;
    private Long linkId;
    private Long searchTypeCode;
    private Long synonymInd;
    private String defaultValue;
    /**
     * defaultValue2 is independent of defaultValue, and nothing here requires the first to be set
     * when the second is.
     */
    private String defaultValue2;
    /**
     * caseInsensitiveInd is a boxed Boolean that can be null as well as true or false. Under
     * JavaBeans rules its getter uses the get prefix rather than is, and Jackson still maps it to
     * caseInsensitiveInd.
     */
    private Boolean caseInsensitiveInd;
    /**
     * This no-argument constructor lets Jackson create an empty instance before calling the
     * setters, and it stays available even if other constructors are added.
     */
    public SearchConfigAttrDTO() { }
    public Long getTextSearchConfigAttrId() {
        return textSearchConfigAttrId;
    }
    public void setTextSearchConfigAttrId(Long textSearchConfigAttrId) {
        this.textSearchConfigAttrId = textSearchConfigAttrId;
    }
    public Long getLinkId() {
        return linkId;
    }
    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }
    public Long getSearchTypeCode() {
        return searchTypeCode;
    }
    public void setSearchTypeCode(Long searchTypeCode) {
        this.searchTypeCode = searchTypeCode;
    }
    public Long getSynonymInd() {
        return synonymInd;
    }
    public void setSynonymInd(Long synonymInd) {
        this.synonymInd = synonymInd;
    }
    public String getDefaultValue() {
        return defaultValue;
    }
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    public String getDefaultValue2() {
        return defaultValue2;
    }
    public void setDefaultValue2(String defaultValue2) {
        this.defaultValue2 = defaultValue2;
    }
    public Boolean getCaseInsensitiveInd() {
        return caseInsensitiveInd;
    }
    public void setCaseInsensitiveInd(Boolean caseInsensitiveInd) {
        this.caseInsensitiveInd = caseInsensitiveInd;
    }
    public Long getAttributeId() {
        return attributeId;
    }
    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }
    public Long getLanguageId() {
        return languageId;
    }
    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }
}
