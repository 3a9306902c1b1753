/*
 * Bundles two lists of item ids, one to add and one to remove, with an optional ItemSearchDTO, all
 * null unless the caller or the JSON supplies them. Only accessors and a reflection-based toString
 * are declared; the code that handles the request decides how these inputs combine.
 */
package com.mitevan.epim.restservice.model;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

@ApiModel
public class SavedSetUpdateDTO extends ResourceSupport {
    /**
     * A null list was never supplied, while an empty list was supplied with no ids; the getters
     * return these lists themselves, not copies.
     */
    private ArrayList<Long> itemIdListToAdd = null;
    private ArrayList<Long> itemIdListToRemove = null;
    private ItemSearchDTO itemSearchDTO = null;

    @Override
    public String toString() { return ToStringBuilder.reflectionToString(this);  }

    // Getters and Setters...

    public ItemSearchDTO getItemSearchDTO() {
        return itemSearchDTO;
    }

    public void setItemSearchDTO(ItemSearchDTO itemSearchDTO) {
        this.itemSearchDTO = itemSearchDTO;
    }

    public ArrayList<Long> getItemIdListToAdd() {
        return itemIdListToAdd;
    }

    public void setItemIdListToAdd(ArrayList<Long> itemIdListToAdd) {
        this.itemIdListToAdd = itemIdListToAdd;
    }

    public ArrayList<Long> getItemIdListToRemove() {
        return itemIdListToRemove;
    }

    public void setItemIdListToRemove(ArrayList<Long> itemIdListToRemove) {
        this.itemIdListToRemove = itemIdListToRemove;
    }

}
