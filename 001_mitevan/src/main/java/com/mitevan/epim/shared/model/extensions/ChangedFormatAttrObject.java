/*
 * Holds one format attribute's id with an old and a new string value, two int flags and a
 * separator string, as a plain mutable record with no logic.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * The ChangedFormatAttrObject custom class.
 * 
 *
 */
public class ChangedFormatAttrObject {
    /**
     * The id and both values start null until set.
     */
    private Long formatAttrId = null;
    private String oldValue = null;
    private String newValue = null;
    /**
     * The two flags are ints rather than booleans and start at 0. Their setters store any int
     * without checking its range.
     */
    private int isCore = 0;
    private int isRepeatable = 0;
    private String repeatSepeartor = null;

    public Long getFormatAttrId() {
        return formatAttrId;
    }

    public void setFormatAttrId(Long formatAttrId) {
        this.formatAttrId = formatAttrId;
    }

    public int getIsCore() {
        return isCore;
    }

    public void setIsCore(int isCore) {
        this.isCore = isCore;
    }

    public int getIsRepeatable() {
        return isRepeatable;
    }

    public void setIsRepeatable(int isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getRepeatSepeartor() {
        return repeatSepeartor;
    }

    public void setRepeatSepeartor(String repeatSepeartor) {
        this.repeatSepeartor = repeatSepeartor;
    }
}
