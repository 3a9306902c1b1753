package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.List;

import org.springframework.hateoas.ResourceSupport;

/**
 * Holds one object's security settings plus HATEOAS links from ResourceSupport. Its equals and
 * hashCode come from ResourceSupport and compare links only, so two instances with different
 * fields can be equal.
 */
public class ObjectSecurityObjectDTO extends ResourceSupport {

    /**
     * Set to a new ObjSecurityDTO by the constructor, so the getter returns null only after
     * setObjSecurity(null).
     */
    private ObjSecurityDTO objSecurity = null;
    private boolean enabled = false;
    private Long selectedAttrSecurityFilterId = null;
    private Long selectedItemSecurityFilterId = null;
    /**
     * Both filter lists stay null until set, so readers must check for null, not just for an empty
     * list.
     */
    private ArrayList<AttrSecurityFilterDTO> attrSecurityFilterList = null;
    private ArrayList<ItemSecurityFilterDTO> itemSecurityFilterList = null;
    /**
     * Boxed, but it starts false and the only setter takes a primitive, so the unboxing in
     * isHasChanged never sees null.
     */
    private Boolean hasChanged = false;

    public ObjectSecurityObjectDTO() {
       objSecurity = new ObjSecurityDTO();
    }

    /**
     * @return the objSecurity
     */
    public ObjSecurityDTO getObjSecurity() {
        return objSecurity;
    }

    /**
     * @param objSecurity the objSecurity to set
     */
    public void setObjSecurity(ObjSecurityDTO objSecurity) {
        this.objSecurity = objSecurity;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the selectedAttrSecurityFilterId
     */
    public Long getSelectedAttrSecurityFilterId() {
        return selectedAttrSecurityFilterId;
    }

    /**
     * @param selectedAttrSecurityFilterId the selectedAttrSecurityFilterId to set
     */
    public void setSelectedAttrSecurityFilterId(
            Long selectedAttrSecurityFilterId) {
        this.selectedAttrSecurityFilterId = selectedAttrSecurityFilterId;
    }

    /**
     * @return the selectedItemSecurityFilterId
     */
    public Long getSelectedItemSecurityFilterId() {
        return selectedItemSecurityFilterId;
    }

    /**
     * @param selectedItemSecurityFilterId the selectedItemSecurityFilterId to set
     */
    public void setSelectedItemSecurityFilterId(
            Long selectedItemSecurityFilterId) {
        this.selectedItemSecurityFilterId = selectedItemSecurityFilterId;
    }

    /**
     * @return the attrSecurityFilterList
     */
    public List<AttrSecurityFilterDTO> getAttrSecurityFilterList() {
        // Returns the held list itself, not a copy. The setter accepts only ArrayList even though
        // this returns List.
        return attrSecurityFilterList;
    }

    /**
     * @param attrSecurityFilterList the attrSecurityFilterList to set
     */
    public void setAttrSecurityFilterList(
            ArrayList<AttrSecurityFilterDTO> attrSecurityFilterList) {
        this.attrSecurityFilterList = attrSecurityFilterList;
    }

    /**
     * @return the itemSecurityFilterList
     */
    public List<ItemSecurityFilterDTO> getItemSecurityFilterList() {
        return itemSecurityFilterList;
    }

    /**
     * @param itemSecurityFilterList the itemSecurityFilterList to set
     */
    public void setItemSecurityFilterList(
            ArrayList<ItemSecurityFilterDTO> itemSecurityFilterList) {
        this.itemSecurityFilterList = itemSecurityFilterList;
    }

    /**
     * @return true if this OSO has changed, false otherwise
     */
    public boolean isHasChanged() {
        return hasChanged;
    }

    /**
     * @param hasChanged set hasChanged attribute
     */
    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }
}
