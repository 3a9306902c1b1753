/*
 * Copies sort preference fields from a BuserPrefSortAttr. Language, link relationship and format
 * attribute are stored by name, while sequence number, ascDescCode and item state column are
 * copied as read. Every field starts null until loadObject or a setter assigns it.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BuserPrefSortAttr;

public class UserPrefSortAttrXmlObj {
    private String languageName;
    private String linkRelName;
    private Long seqNum;
    private String ascDescCode;
    private String formatAttrName;
    private Long itemStateColumn;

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

    public String getFormatAttrName() {
        return this.formatAttrName;
    }

    public void setFormatAttrName(String name) {
        this.formatAttrName = name;
    }

    public String getAscDescCode() {
        return this.ascDescCode;
    }

    public void setAscDescCode(String value) {
        this.ascDescCode = value;
    }

    public Long getItemStateColumn() {
        return this.itemStateColumn;
    }

    public void setItemStateColumn(Long value) {
        this.itemStateColumn = value;
    }


    /**
     * Null related objects are skipped, so their name fields keep their previous value, which is
     * null on a fresh instance. The steps run top to bottom inside one try block. An exception
     * partway, such as a null upsa on the first call, is printed, earlier assignments stay in
     * place and later ones do not happen.
     */
    public void loadObject(BuserPrefSortAttr upsa) {
        try {

            if (upsa.getBlanguage() != null) this.languageName = upsa.getBlanguage().getName();

            if (upsa.getBlinkRelationship() != null) this.linkRelName = upsa.getBlinkRelationship().getName();

            this.seqNum = upsa.getSeqNum();

            this.ascDescCode = upsa.getAscDescCode();

            if (upsa.getBformatAttr() != null) this.formatAttrName = upsa.getBformatAttr().getName();

            this.itemStateColumn = upsa.getItemStateColumn();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
