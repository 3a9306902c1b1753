/*
 * Groups a list of SearchConfigAttrByNameDTO entries with one andInd flag as a JSON body that can
 * carry HATEOAS links.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.springframework.hateoas.ResourceSupport;

public class SearchConfigByNameDTO extends ResourceSupport {
    /**
     * andInd is a boxed Boolean, so it can be null, and unboxing it in a condition then throws
     * NullPointerException.
     */
    private Boolean andInd;
    private ArrayList<SearchConfigAttrByNameDTO> searchConfigAttrs;

    public Boolean getAndInd() {
        return andInd;
    }

    public void setAndInd(Boolean andInd) {
        this.andInd = andInd;
    }

    public ArrayList<SearchConfigAttrByNameDTO> getSearchConfigAttrs() {
        return searchConfigAttrs;
    }

    public void setSearchConfigAttrs(ArrayList<SearchConfigAttrByNameDTO> searchConfigAttrs) {
        this.searchConfigAttrs = searchConfigAttrs;
    }
}
