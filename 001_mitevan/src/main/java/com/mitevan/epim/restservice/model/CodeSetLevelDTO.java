/*
 * One level of a code set's hierarchy: its id, level number, name, characters per level and filler
 * value, with a reflective toString. It extends ResourceSupport rather than BaseDTO, so it carries
 * links but no multi-language maps.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

public class CodeSetLevelDTO extends ResourceSupport {

    private Long    codeSetLevelId;
    /**
     * Width and filler are stored as given; nothing here checks that fillerValue fits charPerLevel
     * or that charPerLevel is positive.
     */
    private Long    charPerLevel;
    private String fillerValue;
    private Long    levelNum;
    private String levelName;

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    public Long getCodeSetLevelId() {
        return codeSetLevelId;
    }
    public void setCodeSetLevelId(Long codeSetLevelId) {
        this.codeSetLevelId = codeSetLevelId;
    }
    
    public Long getCharPerLevel() {
        return charPerLevel;
    }
    public void setCharPerLevel(Long charPerLevel) {
        this.charPerLevel = charPerLevel;
    }
    
    public String getFillerValue() {
        return fillerValue;
    }
    public void setFillerValue(String fillerValue) {
        this.fillerValue = fillerValue;
    }
    
    public Long getLevelNum() {
        return levelNum;
    }
    public void setLevelNum(Long levelNum) {
        this.levelNum = levelNum;
    }


    public String getLevelName() {
        return levelName;
    }
    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
}
