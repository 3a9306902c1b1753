/*
 * Holds one saved user preference as a mutable bean: ownership ids, grid and paging settings,
 * image and word-wrap options, multilingual name and description maps, and two child lists of
 * display columns and sort keys. Callers fill it through setters or the name-only constructor. The
 * getters for the child lists hand back the stored list itself, so adding to a returned list
 * changes this object. The name and description map accessors override ones declared by BaseDTO,
 * so code working through a BaseDTO reference reads and writes these fields. No setter validates
 * or copies its input.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;

public class UserPreferenceDTO extends BaseDTO {
    private Long userPreferenceId;
    private Long masterRepositoryId;
    private Long userId;
    private String name;
    /**
     * Indicator fields such as this one are Long rather than boolean, so they hold null until set
     * and accept any number the caller passes; nothing here restricts them to 0 or 1.
     */
    private Long favoritePreferenceInd;
    private Long rowsPerPage;
    private Long validInd;
    private Long globalInd;
    private Long favoriteDetailedEditorInd;
    /**
     * Kept as a String apart from the numeric rowsPerPage, and this class does not keep the two in
     * step.
     */
    private String pagerRowsPerPage;
    private Long displayImageInd;
    private Long imageSize;
    private Long wordWrapInd;
    private Long gridViewType;
    private String description;
    private Long typeCode;
    private String imageVariant;
    private Long displayLinkRelId;
    private String uuid;
    /**
     * Raw HashMap with no type parameters, so neither keys nor values are type-checked at compile
     * time; both maps start null rather than empty.
     */
    private HashMap nameMlang;
    private HashMap descMlang;
    private Long codesetDescriptionInd;
    private Long addCategoryAttributesInd;
    private Long linkAttrDispOrder;

    /**
     * Both lists start empty, so a fresh object returns an empty list rather than null; only a
     * setter call with null makes the getter return null.
     */
    private ArrayList<UserPrefDisplayAttrDTO> userPrefDisplayAttrs = new ArrayList<>();
    private ArrayList<UserPrefSortAttrDTO> userPrefSortAttrs = new ArrayList<>();
    /**
     * A primitive int, so unlike the Long fields it defaults to 0 and can never be null.
     */
    private int usageInd;

    public Long getCodesetDescriptionInd() {
        return codesetDescriptionInd;
    }

    public void setCodesetDescriptionInd(Long codesetDescriptionInd) {
        this.codesetDescriptionInd = codesetDescriptionInd;
    }

    /**
     * Leaves every Long, String and map field null; only the two child lists start non-null, as
     * empty lists.
     */
    public UserPreferenceDTO() {
    }

    /**
     * Sets only the name; all other state matches the no-argument constructor.
     */
    public UserPreferenceDTO(String name) {
        this.name = name;
    }

    public Long getLinkAttrDispOrder() {
        return linkAttrDispOrder;
    }

    public void setLinkAttrDispOrder(Long linkAttrDispOrder) {
        this.linkAttrDispOrder = linkAttrDispOrder;
    }

    public Long getUserPreferenceId() {
        return userPreferenceId;
    }

    public void setUserPreferenceId(Long userPreferenceId) {
        this.userPreferenceId = userPreferenceId;
    }

    public Long getMasterRepositoryId() {
        return masterRepositoryId;
    }

    public void setMasterRepositoryId(Long masterRepositoryId) {
        this.masterRepositoryId = masterRepositoryId;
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

    public Long getFavoritePreferenceInd() {
        return favoritePreferenceInd;
    }

    public void setFavoritePreferenceInd(Long favoritePreferenceInd) {
        this.favoritePreferenceInd = favoritePreferenceInd;
    }

    public Long getAddCategoryAttributesInd() {
        return addCategoryAttributesInd;
    }

    public void setAddCategoryAttributesInd(Long addCategoryAttributesInd) {
        this.addCategoryAttributesInd = addCategoryAttributesInd;
    }

    public Long getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPage(Long rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    public Long getValidInd() {
        return validInd;
    }

    public void setValidInd(Long validInd) {
        this.validInd = validInd;
    }

    public Long getGlobalInd() {
        return globalInd;
    }

    public void setGlobalInd(Long globalInd) {
        this.globalInd = globalInd;
    }

    public Long getFavoriteDetailedEditorInd() {
        return favoriteDetailedEditorInd;
    }

    public void setFavoriteDetailedEditorInd(Long favoriteDetailedEditorInd) {
        this.favoriteDetailedEditorInd = favoriteDetailedEditorInd;
    }

    public String getPagerRowsPerPage() {
        return pagerRowsPerPage;
    }

    public void setPagerRowsPerPage(String pagerRowsPerPage) {
        this.pagerRowsPerPage = pagerRowsPerPage;
    }

    public Long getDisplayImageInd() {
        return displayImageInd;
    }

    public void setDisplayImageInd(Long displayImageInd) {
        this.displayImageInd = displayImageInd;
    }

    public Long getImageSize() {
        return imageSize;
    }

    public void setImageSize(Long imageSize) {
        this.imageSize = imageSize;
    }

    public Long getWordWrapInd() {
        return wordWrapInd;
    }

    public void setWordWrapInd(Long wordWrapInd) {
        this.wordWrapInd = wordWrapInd;
    }

    public Long getGridViewType() {
        return gridViewType;
    }

    public void setGridViewType(Long gridViewType) {
        this.gridViewType = gridViewType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(Long typeCode) {
        this.typeCode = typeCode;
    }

    public String getImageVariant() {
        return imageVariant;
    }

    public void setImageVariant( String imageVariant) {
        this.imageVariant = imageVariant;
    }

    public Long getDisplayLinkRelId() {
        return displayLinkRelId;
    }

    public void setDisplayLinkRelId( Long displayLinkRelId) {
        this.displayLinkRelId = displayLinkRelId;
    }

    public String getUuid() {
      return uuid;
    }

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    /**
     * Overrides the BaseDTO accessor, so a read through a BaseDTO reference returns this class's
     * own field.
     */
    @Override
    public HashMap getNameMlang() {
        return nameMlang;
    }

    @Override
    public void setNameMlang(HashMap nameMlang) {
        this.nameMlang = nameMlang;
    }


    @Override
    public HashMap getDescMlang() {
        return descMlang;
    }

    @Override
    public void setDescMlang(HashMap descMlang) {
        this.descMlang = descMlang;
    }

    /**
     * Returns the stored list, not a copy; adding display columns to it changes this preference
     * directly.
     */
    public ArrayList<UserPrefDisplayAttrDTO> getUserPrefDisplayAttrs() {
        return userPrefDisplayAttrs;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here too.
     */
    public void setUserPrefDisplayAttrs( ArrayList<UserPrefDisplayAttrDTO> userPrefDisplayAttrs )
    {
      this.userPrefDisplayAttrs = userPrefDisplayAttrs;
    }

    public int getUsageInd() {
        return usageInd;
    }

    public void setUsageInd(int usageInd) {
        this.usageInd = usageInd;
    }

    public ArrayList<UserPrefSortAttrDTO> getUserPrefSortAttrs() {
        return userPrefSortAttrs;
    }

    public void setUserPrefSortAttrs(ArrayList<UserPrefSortAttrDTO> userPrefSortAttrs) {
        this.userPrefSortAttrs = userPrefSortAttrs;
    }
}
