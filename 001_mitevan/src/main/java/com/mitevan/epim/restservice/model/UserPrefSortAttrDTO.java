/*
 * Carries one sort key of a user preference: the attribute or link to sort on, a language, a
 * position in seqNum and a direction code. Every setter stores its value unchecked. Extending
 * ResourceSupport adds a links list, which is also all that the inherited equals and hashCode
 * compare.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class UserPrefSortAttrDTO extends ResourceSupport {
    private Long userPrefSortAttrId;
    private Long languageId;
    private Long attributeId;
    private Long linkId;
    /**
     * Unlike the other fields this is a String, so nothing here limits which direction codes can
     * be stored.
     */
    private String ascDescCode;
    private Long seqNum;

    public Long getLinkId() {
        return linkId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public Long getUserPrefSortAttrId() {
        return userPrefSortAttrId;
    }

    public void setUserPrefSortAttrId(Long userPrefSortAttrId) {
        this.userPrefSortAttrId = userPrefSortAttrId;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public String getAscDescCode() {
        return ascDescCode;
    }

    public void setAscDescCode(String ascDescCode) {
        this.ascDescCode = ascDescCode;
    }

    public Long getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(Long seqNum) {
        this.seqNum = seqNum;
    }
}
