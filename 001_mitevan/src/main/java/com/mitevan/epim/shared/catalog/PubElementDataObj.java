/*
 * Holds one attribute value with its naming and formatting data: three name variants, a field
 * name, the value as an untyped Object, its BformatAttr, and a two-level parameter map. It only
 * stores and returns these, every field starts null, and setters keep references as given.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;

import java.util.HashMap;

public class PubElementDataObj {
    private String originalAttrName = null;
    private String realAttrName = null;
    private String templateAttrName = null;
    private String attrFname = null;
    /**
     * Typed as Object, so any value can be stored and readers must cast it and check for null
     * themselves.
     */
    private Object valueObj = null;
    private BformatAttr formatAttr = null;
    /**
     * The outer key selects a group and the inner map holds String parameters; either level may be
     * null.
     */
    private HashMap<String, HashMap<String, String>> paramHash = null;

    public HashMap<String, HashMap<String, String>> getParamHash() {
        return paramHash;
    }

    public void setParamHash(HashMap<String, HashMap<String, String>> paramHash) {
        this.paramHash = paramHash;
    }

    public String getAttrFname() {
        return attrFname;
    }

    public void setAttrFname(String attrFname) {
        this.attrFname = attrFname;
    }

    public String getOriginalAttrName() {
        return originalAttrName;
    }

    public void setOriginalAttrName(String originalAttrName) {
        this.originalAttrName = originalAttrName;
    }

    public String getRealAttrName() {
        return realAttrName;
    }

    public void setRealAttrName(String realAttrName) {
        this.realAttrName = realAttrName;
    }

    public String getTemplateAttrName() {
        return templateAttrName;
    }

    public void setTemplateAttrName(String templateAttrName) {
        this.templateAttrName = templateAttrName;
    }

    public Object getValueObj() {
        return valueObj;
    }

    public void setValueObj(Object valueObj) {
        this.valueObj = valueObj;
    }

    public BformatAttr getFormatAttr() {
        return formatAttr;
    }

    public void setFormatAttr(BformatAttr formatAttr) {
        this.formatAttr = formatAttr;
    }    
}
