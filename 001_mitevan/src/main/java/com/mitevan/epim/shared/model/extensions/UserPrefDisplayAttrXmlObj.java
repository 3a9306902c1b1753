/*
 * Copies display preference fields from a BuserPrefDisplayAttr into plain names and numbers. The
 * related language, link relationship and format attribute objects are reduced to their names.
 * Sequence, width, alignment, item state column and attribute type are copied as Long values. All
 * fields start null, and loadObject is the one method that fills several at once.
 */
package com.mitevan.epim.shared.model.extensions;

public class UserPrefDisplayAttrXmlObj {

    private String languageName;
    private String linkRelName;
    private Long seqNum;
    private Long displayWidth;
    private Long alignmentInd;
    private String formatAttrName;
    private Long itemStateColumn;
    private Long attrTypeInd;

    public String getLanguageName() {
        return this.languageName;
    }

    public void setLanguageName(String name) {
        this.languageName = name;
    }

    public String getLinkRelName() {
        return this.linkRelName;
    }

    public void setLinkRelName(String name) {
        this.linkRelName = name;
    }

    public Long getSeqNum() {
        return this.seqNum;
    }

    public void setSeqNum(Long value) {
        this.seqNum = value;
    }

    public Long getDisplayWidth() {
        return this.displayWidth;
    }

    public void setDisplayWidth(Long value) {
        this.displayWidth = value;
    }

    public Long getAlignmentInd() {
        return alignmentInd;
    }

    public void setAlignmentInd(Long value) {
        this.alignmentInd = value;
    }

    public String getFormatAttrName() {
        return this.formatAttrName;
    }

    public void setFormatAttrName(String name) {
        this.formatAttrName = name;
    }

    public Long getItemStateColumn() {
        return this.itemStateColumn;
    }

    public void setItemStateColumn(Long value) {
        this.itemStateColumn = value;
    }

    public Long getAttrTypeInd() {
        return this.attrTypeInd;
    }

    public void setAttrTypeInd(Long value) {
        this.attrTypeInd = value;
    }


    /**
     * Each related object is checked for null before its name is read, so a missing language, link
     * relationship or format attribute leaves that field unchanged rather than failing. Any
     * exception is caught and printed, and fields assigned before it keep their new values. For
     * example, a null upda fails on the first call and leaves every field as it was. Fields are
     * never reset first, so a second load keeps earlier names wherever the new source lacks the
     * related object.
     */
    public void loadObject(com.mitevan.epim.shared.model.BuserPrefDisplayAttr upda) {
        try {

            if (upda.getBlanguage() != null) this.languageName = upda.getBlanguage().getName();

            if (upda.getBlinkRelationship() != null) this.linkRelName = upda.getBlinkRelationship().getName();

            this.seqNum = upda.getSeqNum();

            this.displayWidth = upda.getDisplayWidth();

            this.alignmentInd = upda.getAlignmentInd();

            if (upda.getBformatAttr() != null) this.formatAttrName = upda.getBformatAttr().getName();

            this.itemStateColumn = upda.getItemStateColumn();

            this.attrTypeInd = upda.getAttrTypeInd();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
