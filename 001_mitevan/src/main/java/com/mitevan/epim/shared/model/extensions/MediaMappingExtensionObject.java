/*
 * Carries one media mapping as a plain value object: the ids that tie an item, attribute and
 * repository to a media record, plus that media's type, format, group and names. Values come from
 * the ten-argument constructor or the setters. Nothing is validated or derived, and no field
 * depends on another, so any combination, including nulls, is accepted.
 */
package com.mitevan.epim.shared.model.extensions;

public class MediaMappingExtensionObject {
    private Long mediaMappingId;
    private Long itemId;
    private Long attributeId;
    private Long repositoryId;
    /**
     * A primitive, so it reads 0 rather than null until set, unlike the Long id fields.
     */
    private int repositoryType;
    private Long mediaId;
    private Long mediaType;
    private String mediaFormat;
    private Long mediaGroupId;
    private String mediaName;
    private String mediaFQName;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public Long getMediaMappingId() {
        return mediaMappingId;
    }

    public void setMediaMappingId(Long mediaMappingId) {
        this.mediaMappingId = mediaMappingId;
    }

    public Long getMediaType() {
        return mediaType;
    }

    public void setMediaType(Long mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(String mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public int getRepositoryType() {
        return repositoryType;
    }

    public void setRepositoryType(int repositoryType) {
        this.repositoryType = repositoryType;
    }

    public Long getMediaGroupId() {
        return mediaGroupId;
    }

    public void setMediaGroupId(Long mediaGroupId) {
        this.mediaGroupId = mediaGroupId;
    }

    /**
     * Leaves every Long and String field null and repositoryType at 0 until setters fill them.
     */
    public MediaMappingExtensionObject() {

    }

    /**
     * mediaFormat is not a constructor parameter and stays null until its setter is
     * called. The mappingId parameter fills mediaMappingId.
     */
    public MediaMappingExtensionObject(Long mappingId, Long itemId, Long attributeId, Long repositoryId, int repositoryType,
                                       Long mediaId, Long mediaType, Long mediaGroupId, String mediaName, String mediaFQName) {
        this.mediaMappingId = mappingId;
        this.itemId = itemId;
        this.attributeId = attributeId;
        this.repositoryId = repositoryId;
        this.repositoryType = repositoryType;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.mediaGroupId = mediaGroupId;
        this.mediaName = mediaName;
        this.mediaFQName = mediaFQName;
    }

    public String getMediaFQName() {
        return mediaFQName;
    }

    public void setMediaFQName(String mediaFQName) {
        this.mediaFQName = mediaFQName;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }
}
