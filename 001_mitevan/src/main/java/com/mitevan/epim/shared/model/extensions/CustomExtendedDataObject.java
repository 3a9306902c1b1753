/*
 * Holds an extended item id, a parent item id and an attribute name, all null until set by the
 * three-argument constructor or the setters. Nothing is validated or derived, and each getter
 * returns exactly the value stored.
 */
package com.mitevan.epim.shared.model.extensions;

public class CustomExtendedDataObject {
    private Long extItemId = null;
    private Long parentItemId = null;
    private String extAttrName = null;

    public CustomExtendedDataObject() {
    }

    public CustomExtendedDataObject(Long itemId, Long parId, String attrName) {
        this.extItemId = itemId;
        this.parentItemId = parId;
        this.extAttrName = attrName;
    }


    public Long getExtItemId() {
        return extItemId;
    }

    public void setExtItemId(Long id) {
        this.extItemId = id;
    }

    public Long getParentItemId() {
        return parentItemId;
    }

    public void setParentItemId(Long id) {
        this.parentItemId = id;
    }

    public String getExtAttrName() {
        return extAttrName;
    }

    public void setExtAttrName(String name) {
        this.extAttrName = name;
    }
}
