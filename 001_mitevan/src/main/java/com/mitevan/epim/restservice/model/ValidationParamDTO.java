/*
 * Bundles the options for one validation request: an option and level, a saved set id, a
 * dynamic-attribute flag, correction file settings and an output file type. It is a mutable bean
 * whose setters store values unchecked, and its toString is built by reflection.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ValidationParamDTO {

  private Long validationOption;
  private Long validationLevelInd;
  private Long savedSetId;
  private Long validateDynAttrInd;
  private Long correctionFileInd;
  private Long correctionFileTypeCode;
  private String outputFileType;

  /**
   * reflectionToString reads this object's fields by reflection, so a field added later appears in
   * the output without editing this method. The result holds the class name, an identity hash and
   * name=value pairs, with null fields printed as <null>.
   */
  @Override
  public String toString() {
      return ToStringBuilder.reflectionToString(this);
  }

  public Long getCorrectionFileTypeCode() { return correctionFileTypeCode; }

  public void setCorrectionFileTypeCode(Long correctionFileTypeCode) { this.correctionFileTypeCode = correctionFileTypeCode; }

  public Long getValidationOption() {
    return validationOption;
  }

  public void setValidationOption(Long validationOption) {
    this.validationOption = validationOption;
  }

  public Long getValidationLevelInd() {
    return validationLevelInd;
  }

  public void setValidationLevelInd(Long validationLevelInd) {
    this.validationLevelInd = validationLevelInd;
  }

  public Long getSavedSetId() {
    return savedSetId;
  }

  public void setSavedSetId(Long savedSetId) {
    this.savedSetId = savedSetId;
  }

  public Long getValidateDynAttrInd() {
    return validateDynAttrInd;
  }

  public void setValidateDynAttrInd(Long validateDynAttrInd) {
    this.validateDynAttrInd = validateDynAttrInd;
  }

  public Long getCorrectionFileInd() {
    return correctionFileInd;
  }

  public void setCorrectionFileInd(Long correctionFileInd) {
    this.correctionFileInd = correctionFileInd;
  }

  public String getOutputFileType() {
    return outputFileType;
  }

  public void setOutputFileType(String outputFileType) {
    this.outputFileType = outputFileType;
  }
}
