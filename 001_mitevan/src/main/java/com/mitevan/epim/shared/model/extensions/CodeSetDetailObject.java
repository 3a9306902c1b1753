/*
 * Represents one code set detail entry with its code, description, owner, sequence number and
 * path, plus optional per-language descriptions, parent entries and property values. Identity
 * rests on codeSetDetailId alone: equals and hashCode both reduce it to an int, so two objects
 * with the same id act as the same map key or set member whatever their other fields hold.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;
import java.util.HashMap;

public class CodeSetDetailObject {


    private Long codeSetDetailId = null;
    private Long SequenceNum = null;
    private String code = null;
    private String idPath = null;
    private String description;
    private String owner;
    private HashMap<String, String> multiLangDescHash = null;

    /**
     * These two lists are package-private, unlike the other fields, so classes in this package can
     * reach them directly; both start null.
     */
    ArrayList<CodeSetDetailObject> parentList = null;
    ArrayList<PropertyValueObject> propertyList = null;

    @Override
    public boolean equals(Object aBVOObject) {
        // codeSetDetailId must be set on both objects first, because each side is unboxed and a
        // null id throws. An argument that is not a CodeSetDetailObject, including null, returns
        // false.
        if (aBVOObject instanceof CodeSetDetailObject) {
            if (codeSetDetailId.intValue() == (((CodeSetDetailObject)aBVOObject).getCodeSetDetailId().intValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns the same int that equals compares, which keeps the two consistent. It also
        // throws if the id is null.
        return codeSetDetailId.intValue();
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

    public Long getSequenceNum() {
        return SequenceNum;
    }

    public void setSequenceNum(Long sequenceNum) {
        SequenceNum = sequenceNum;
    }

    public String getIdPath() {
        return idPath;
    }

    public void setIdPath(String idPath) {
        this.idPath = idPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public ArrayList<CodeSetDetailObject> getParentList() {
        return parentList;
    }

    public void setParentList(ArrayList<CodeSetDetailObject> parentList) {
        this.parentList = parentList;
    }

    public ArrayList<PropertyValueObject> getPropertyList() {
        return propertyList;
    }

    public void setPropertyList(ArrayList<PropertyValueObject> propertyList) {
        this.propertyList = propertyList;
    }

    public HashMap<String, String> getMultiLangDescHash() {
        return multiLangDescHash;
    }

    public void setMultiLangDescHash(HashMap<String, String> multiLangDescHash) {
        this.multiLangDescHash = multiLangDescHash;
    }
}
