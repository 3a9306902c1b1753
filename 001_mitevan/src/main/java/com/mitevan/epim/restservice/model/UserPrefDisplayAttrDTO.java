/*
 * Carries one display column of a user preference as a plain bean. It holds ids for the preference
 * row, language, link and attribute, plus sequence, width and alignment values, each a nullable
 * Long that its setter stores unchecked. Extending ResourceSupport lets a REST layer attach links.
 * No equals or hashCode is declared here, so equality comes from ResourceSupport, which compares
 * only the attached links.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class UserPrefDisplayAttrDTO extends ResourceSupport
{
  /**
   * Every field starts null, so callers must tell an unset value from zero themselves.
   */
  private Long userPrefDisplayAttrId;
  private Long languageId;
  private Long seqNum;
  private Long displayWidth;
  private Long alignmentInd;
  private Long linkId;
  private Long attributeId;

  public Long getUserPrefDisplayAttrId()
    {
      return userPrefDisplayAttrId;
    }

  public void setUserPrefDisplayAttrId( Long userPrefDisplayAttrId )
    {
      this.userPrefDisplayAttrId = userPrefDisplayAttrId;
    }

  public Long getSeqNum()
    {
      return seqNum;
    }

  public void setSeqNum( Long seqNum )
    {
      this.seqNum = seqNum;
    }

  public Long getDisplayWidth()
    {
      return displayWidth;
    }

  public void setDisplayWidth( Long displayWidth )
    {
      this.displayWidth = displayWidth;
    }

  public Long getAlignmentInd()
    {
      return alignmentInd;
    }

  public void setAlignmentInd( Long alignmentInd )
    {
      this.alignmentInd = alignmentInd;
    }

  public Long getAttributeId()
    {
      return attributeId;
    }

  public void setAttributeId( Long attributeId )
    {
      this.attributeId = attributeId;
    }

  public Long getLinkId()
  {
    return linkId;
  }

  public void setLinkId(Long linkId)
  {
    this.linkId = linkId;
  }

  public Long getLanguageId() {
    return languageId;
  }

  public void setLanguageId(Long languageId) {
    this.languageId = languageId;
  }
}
