/*
 * Collects what is known of one image as independent nullable properties, all starting null. The
 * class does no checks or conversions: setters store the references they are given, so a map
 * passed to a setter stays shared with the caller, and a later change to it through either side
 * shows up in both. Nothing here ties the link item id to the master item id; callers fill them
 * separately.
 */
package com.mitevan.epim.shared.catalog;

import java.util.HashMap;

/**
 * One DAM image (or icon) of a published item, filed by context in PubItemInfoObj.imageInfo.
 * The priority is kept as the text read from the link repository.
 */
public class PubImageObj {
    private String context = null;
    private String priority = null;
    private String caption = null;
    private String fileName = null;
    private String legend = null;
    private Long damLinkItemId = null;
    private Long damMasterItemId = null;
    /**
     * Extra string attributes read for the link item. The setter keeps the caller's map itself,
     * not a copy, so the getter hands back that same object.
     */
    private HashMap<String, String> addtionalDamLinkAttr = null;
    private HashMap<String, String> addtionalDamMasterAttr = null;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The legend has a setter but no getter in this class, so nothing here reads it back.
     */
    public void setLegend(String legend) {
        this.legend = legend;
    }

    public Long getDamLinkItemId() {
        return damLinkItemId;
    }

    public void setDamLinkItemId(Long damLinkItemId) {
        this.damLinkItemId = damLinkItemId;
    }

    public Long getDamMasterItemId() {
        return damMasterItemId;
    }

    public void setDamMasterItemId(Long damMasterItemId) {
        this.damMasterItemId = damMasterItemId;
    }

    public HashMap<String, String> getAddtionalDamLinkAttr() {
        return addtionalDamLinkAttr;
    }

    public void setAddtionalDamLinkAttr(HashMap<String, String> addtionalDamLinkAttr) {
        this.addtionalDamLinkAttr = addtionalDamLinkAttr;
    }

    /**
     * Like the legend, the master-item attribute map can be set but not read back through this
     * class.
     */
    public void setAddtionalDamMasterAttr(HashMap<String, String> addtionalDamMasterAttr) {
        this.addtionalDamMasterAttr = addtionalDamMasterAttr;
    }
}
