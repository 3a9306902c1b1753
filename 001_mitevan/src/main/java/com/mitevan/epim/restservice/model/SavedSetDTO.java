/*
 * Transfers a saved set's owner id, name, description, two flags, repository ids and audit fields
 * to and from JSON. It adds HATEOAS link support through ResourceSupport and is marked @ApiModel
 * for Swagger documentation. Each accessor only reads or writes its own field.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

import java.time.LocalDateTime;
import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

@ApiModel
public class SavedSetDTO extends ResourceSupport {
    private Long savedSetId;
    private Long userId;
    private String name;
    private String description;
    /**
     * sharedInd and temporaryInd are boxed Longs, so an unset flag is null rather than 0 and must
     * be checked before unboxing.
     */
    private Long sharedInd;
    private Long temporaryInd;
    /**
     * repoIdList stays null until set, so null, meaning never supplied, differs from an empty
     * list; the getter returns the stored list, not a copy.
     */
    private ArrayList<Long> repoIdList = null;

    /**
     * Both timestamps go through the JsonDateSerializer and JsonDateDeserializer pair, so their
     * JSON form matches that of other DTOs using the same classes.
     */
    @JsonSerialize(using=JsonDateSerializer.class)
    @JsonDeserialize(using= JsonDateDeserializer.class)
    private LocalDateTime creationDatetime;

    @JsonSerialize(using=JsonDateSerializer.class)
    @JsonDeserialize(using= JsonDateDeserializer.class)
    private LocalDateTime lastUpdateDatetime;

    private Long lastUpdateBy;

    /**
     * Lists every field by reflection, including each id in repoIdList, so new fields appear here
     * automatically.
     */
    @Override
    public String toString() { return ToStringBuilder.reflectionToString(this);  }

    /*
	 * Getters/Setters
	 */

    public Long getSavedSetId() {
        return savedSetId;
    }

    public void setSavedSetId(Long savedSetId) {
        this.savedSetId = savedSetId;
    }


    public Long getTemporaryInd() {
        return temporaryInd;
    }

    public void setTemporaryInd(Long temporaryInd) {
        this.temporaryInd = temporaryInd;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSharedInd() {
        return sharedInd;
    }

    public void setSharedInd(Long sharedInd) {
        this.sharedInd = sharedInd;
    }

    public ArrayList<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(ArrayList<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public LocalDateTime getCreationDatetime() {
        return creationDatetime;
    }

    public void setCreationDatetime(LocalDateTime creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public LocalDateTime getLastUpdateDatetime() {
        return lastUpdateDatetime;
    }

    public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public Long getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }
}
