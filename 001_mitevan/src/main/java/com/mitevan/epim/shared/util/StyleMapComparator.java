/*
 * Orders style maps by the column that sortBy names, matched without regard to case, and reverses
 * the order when asc is false. Name and Description compare as strings, with null treated as
 * empty. The two user columns compare logins looked up in userIdToUserObjMap when that map is set,
 * and raw ids otherwise. The date and id columns compare values directly, with nulls first in
 * ascending order. Any unknown sortBy value falls back to name order.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.Buser;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

/**
 *Compare the styleMap by column values.
 * 
 *
 */
public class StyleMapComparator implements Comparator<BstyleMap>, Serializable
{
	/**
	 * A null value selects name order, so the default constructor sorts ascending by name.
	 */
	String sortBy = null;
	boolean asc = true;
	/**
	 * Keyed by the string form of a user id. While it is null, the user columns compare raw ids
	 * instead of logins.
	 */
	HashMap<String, Buser> userIdToUserObjMap = null;
	/**
	 * ctor
	 */
  public StyleMapComparator()
  {
    sortBy = null;
    asc = true;
  }
	
	/**
	 * ctor
	 */
  public StyleMapComparator(String sortBy, boolean asc, HashMap<String, Buser> userIdToUserObjMap)
  {
    this.sortBy = sortBy;
    this.asc = asc;
    this.userIdToUserObjMap = userIdToUserObjMap;
  }
  
  /**
   * Compare styleMaps
   * 
   * @param o1 styleMap to compare
   * @param o2 styleMap to compare
   * @return negative integer, zero, or a positive integer according to the sort column and order
   */
  public int compare (BstyleMap o1, BstyleMap o2) 
  {
    // "rownum" is deliberately mapped to name order, the same as a null sortBy.
    if (sortBy == null || sortBy.equalsIgnoreCase("Name") || 
        sortBy.equalsIgnoreCase("rownum"))
    {
      String s1 = ""; 
      String s2 = "";
    
      if (o1.getName() != null) 
        s1 = o1.getName();
        
      if (o2.getName() != null)
        s2 = o2.getName();
        
      // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" when ascending.
      if (asc)
        return s1.compareTo(s2);
      else
        return s2.compareTo(s1);
    }
    if (sortBy.equalsIgnoreCase("Description"))
    {
      String s1 = ""; 
      String s2 = "";
    
      if (o1.getDescription() != null) 
        s1 = o1.getDescription();
        
      if (o2.getDescription() != null)
        s2 = o2.getDescription();
        
      if (asc)
        return s1.compareTo(s2);
      else
        return s2.compareTo(s1);
    }
    
    if (sortBy.equalsIgnoreCase("CREATED_BY"))
    {
      if (this.userIdToUserObjMap != null)
      {
        String s1 = ""; 
        String s2 = "";
        Buser u1 = null;
        Buser u2 = null;
      
        if (o1.getCreatedBy() != null) 
          u1 = this.userIdToUserObjMap.get(o1.getCreatedBy().toString());
          
        if (o2.getCreatedBy() != null)
          u2 = this.userIdToUserObjMap.get(o2.getCreatedBy().toString());
          
        // A user id with no map entry is replaced by "user deleted -" followed by the id, for
        // example "user deleted -42", and a null id gives "user deleted -null". Such rows then
        // sort by that text against real logins.
        s1 = (u1 == null ? "user deleted -" + o1.getCreatedBy() : u1.getLogin());
        s2 = (u2 == null ? "user deleted -" + o2.getCreatedBy() : u2.getLogin());
          
        if (asc)
          return s1.compareTo(s2);
        else
          return s2.compareTo(s1);
      }

      // Without a map, a null creator sorts before any value when ascending and after it when
      // descending, and two nulls compare equal.
      if (o1.getCreatedBy() == null)
      {
        if (o2.getCreatedBy() == null)
        {
          return 0;
        }
        else
        {
          return (asc) ? -1 : 1;
        }
      }
      
      if (o2.getCreatedBy() == null)
      {
        return asc ? 1 : -1;
      }
      // Non-null ids are compared with the id type's own compareTo.
      if (asc)
        return o1.getCreatedBy().compareTo(o2.getCreatedBy());
      else
        return o2.getCreatedBy().compareTo(o1.getCreatedBy());
    }
    
    if (sortBy.equalsIgnoreCase("CREATION_DATETIME"))
    {
      // Null creation times sort first when ascending, using the same null rules as the creator
      // column.
      if (o1.getCreationDatetime() == null)
      {
        if (o2.getCreationDatetime() == null)
        {
          return 0;
        }
        else
        {
          return (asc) ? -1 : 1;
        }
      }
      
      if (o2.getCreationDatetime() == null)
      {
        return (asc) ? 1 : -1;
      }
      if (asc)
        return o1.getCreationDatetime().compareTo(o2.getCreationDatetime());
      else
        return o2.getCreationDatetime().compareTo(o1.getCreationDatetime());
    }
    
    if (sortBy.equalsIgnoreCase("LAST_UPDATE_BY"))
    {
      if (this.userIdToUserObjMap != null)
      {
        String s1 = ""; 
        String s2 = "";
        Buser u1 = null;
        Buser u2 = null;
      
        if (o1.getLastUpdateBy() != null) 
          u1 = this.userIdToUserObjMap.get(o1.getLastUpdateBy().toString());
          
        if (o2.getLastUpdateBy() != null)
          u2 = this.userIdToUserObjMap.get(o2.getLastUpdateBy().toString());
          
        // The last updater follows the same login-or-placeholder rule as the creator.
        s1 = (u1 == null ? "user deleted -" + o1.getLastUpdateBy() : u1.getLogin());
        s2 = (u2 == null ? "user deleted -" + o2.getLastUpdateBy() : u2.getLogin());
          
        if (asc)
          return s1.compareTo(s2);
        else
          return s2.compareTo(s1);
      }
      if (o1.getLastUpdateBy() == null)
      {
        if (o2.getLastUpdateBy() == null)
        {
          return 0;
        }
        else
        {
          return (asc) ? -1 : 1;
        }
      }
      
      if (o2.getLastUpdateBy() == null)
      {
        return (asc) ? 1 : -1;
      }
      
      if (asc)
        return o1.getLastUpdateBy().compareTo(o2.getLastUpdateBy());
      else
        return o2.getLastUpdateBy().compareTo(o1.getLastUpdateBy());
    }
    
    if (sortBy.equalsIgnoreCase("LAST_UPDATE_DATETIME"))
    {
      
      // Null update times sort first when ascending and last when descending.
      if (o1.getLastUpdateDatetime() == null)
      {
        if (o2.getLastUpdateDatetime() == null)
        {
          return 0;
        }
        else
        {
          return (asc) ? -1 : 1;
        }
      }
      
      if (o2.getLastUpdateDatetime() == null)
      {
        return (asc) ? 1 : -1;
      }
      if (asc)
        return o1.getLastUpdateDatetime().compareTo(o2.getLastUpdateDatetime());
      else
        return o2.getLastUpdateDatetime().compareTo(o1.getLastUpdateDatetime());
    }
    
    if (sortBy.equalsIgnoreCase("STYLE_MAP_ID"))
    {
      // Null ids sort first when ascending, and two null ids compare equal.
      if (o1.getStyleMapId() == null)
      {
        if (o2.getStyleMapId() == null)
        {
          return 0;
        }
        else
        {
          return (asc) ? -1 : 1;
        }
      }
      
      if (o2.getStyleMapId() == null)
      {
        return (asc) ? 1 : -1;
      }
      
      if (asc)
        return o1.getStyleMapId().compareTo(o2.getStyleMapId());
      else
        return o2.getStyleMapId().compareTo(o1.getStyleMapId());
        
    }
    // Any unrecognized sortBy value, such as a misspelled column, lands here and is sorted by
    // name.
    String s1 = ""; 
    String s2 = "";
    
    if (o1.getName() != null) 
      s1 = o1.getName();
        
    if (o2.getName() != null)
      s2 = o2.getName();
        
    // Descending order swaps the operands rather than negating the result.
    if (asc)
      return s1.compareTo(s2);
    else
      return s2.compareTo(s1);
  }

}
