/*
 * Maps one attribute to a formula string that is stored exactly as given, with no parsing or
 * checking here. Extending ResourceSupport adds a links list, which the inherited equals and
 * hashCode compare instead of these fields.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class VariantsChildAttrMappingDTO extends ResourceSupport
{
  private Long variantsChildAttrMappingId;
  private Long attributeId;
  private String mappingFormula;

  public Long getVariantsChildAttrMappingId()
  {
    return variantsChildAttrMappingId;
  }

  public void setVariantsChildAttrMappingId( Long variantsChildAttrMappingId )
  {
    this.variantsChildAttrMappingId = variantsChildAttrMappingId;
  }

  public Long getAttributeId()
  {
    return attributeId;
  }

  public void setAttributeId( Long attributeId )
  {
    this.attributeId = attributeId;
  }

  public String getMappingFormula()
  {
    return mappingFormula;
  }

  public void setMappingFormula( String mappingFormula )
  {
    this.mappingFormula = mappingFormula;
  }
}
