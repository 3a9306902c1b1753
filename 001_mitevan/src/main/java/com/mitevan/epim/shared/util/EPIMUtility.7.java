package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.collection.internal.PersistentSet;
import org.json.JSONArray;

/**
 * Utilities class providing commonly used static methods
 * 
 */
public class EPIMUtility
{
  private static EnvironmentManager    envMgr     = EnvironmentManager.getInstance();
  private static FmtAttrManager        fmtAttrManager = FmtAttrManager.getInstance();
  
  /**
   * Estimated bytes per timestamp field in the memory estimates below.
   */
  private static long TIMESTAMP_SIZE = 12;
  
  /**
   * Build the string array representing the Text Search Config attributes in a
   * job. Each element contains a configAttr id, a value type, a value 1 and a
   * value 2 of a comparison operation . The format of the string is 'configAttr
   * id'+';'+'link relationship id'+'-'+'format attribute id'+'+'+'item state
   * column'+':'+'search type code'+','+'value 1'+'_DEF_VAL2_'+'value 2'.
   * 
   * @param sc
   * @return
   */
  public static String[] constructAttrValuesStrArray(BtextSearchConfig sc)
      throws Exception
  {
    // The encoder's output must stay in step with
    // convertEncodedTSCJobStrArrayToTextSearchConfigList. That decoder finds each separator by its
    // first occurrence, so the order ";", "-", "+", ":", "," must not change. Returns null when
    // the config or its attribute set is null; an empty set gives an empty array.
    String[] attrValuesStrArray = null;
    if ((sc == null) || (sc.getBtextSearchConfigAttrs() == null))
    {
      return attrValuesStrArray;
    }
    else
    {
      attrValuesStrArray = new String[sc.getBtextSearchConfigAttrs().size()];
      Iterator<BtextSearchConfigAttr> iter = sc.getBtextSearchConfigAttrs().iterator();

      String attrValuesStr = "";
      int num = 0;
      BtextSearchConfigAttr tsca = null;
      while (iter.hasNext())
      {
        tsca = iter.next();

        // Missing or non-positive ids are written as "0", which the decoder treats as "not set".
        String textSearchConfigAttrIdStr = "0";
        String linkRelationshipIdStr = "0";
        String formatAttrIdStr = "0";
        String itemStateColumnStr = "0";

        if (tsca.getTextSearchConfigAttrId() != null)
        {
          textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
        }

        if ((tsca.getBlinkRelationship() != null) && (tsca.getBlinkRelationship().getLinkRelationshipId() != null) && (tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0))
        {
          linkRelationshipIdStr = tsca.getBlinkRelationship()
              .getLinkRelationshipId().toString();
        }

        if ((tsca.getBformatAttr() != null) && (tsca.getBformatAttr().getFormatAttrId() != null) && (tsca.getBformatAttr().getFormatAttrId().intValue() > 0))
        {
          formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
        }

        if ((tsca.getItemStateColumn() != null) && (tsca.getItemStateColumn().intValue() != 0))

        {
          itemStateColumnStr = tsca.getItemStateColumn().toString();
        }

        // "-1" marks a missing search type code; the decoder maps it back to 0.
        String searchTypeCodeStr = "-1";
        if (tsca.getSearchTypeCode() != null)
        {
          searchTypeCodeStr = tsca.getSearchTypeCode().toString();
        }

        String searchValueTypeStr = "";
        if (tsca.getSearchValueType() != null)
        {
          searchValueTypeStr = "_SVT_" + tsca.getSearchValueType() + "_SVT_";
        }
        
        // Example: attr id 7, no link, format attr 123, item state column 0, value type X, search
        // type code 5, default "abc" gives "7;0-123+0:_SVT_X_SVT_5,abc". A null default value is
        // written as the text "null" by string concatenation.
        attrValuesStr = textSearchConfigAttrIdStr + ";" + linkRelationshipIdStr
            + "-" + formatAttrIdStr + "+" + itemStateColumnStr + ":" + searchValueTypeStr
            + searchTypeCodeStr + "," + tsca.getDefaultValue();

        // Only search type code 22 carries a second value; the decoder splits on the "_DEF_VAL2_"
        // marker to recover it.
        if ((tsca.getSearchTypeCode() != null) && (tsca.getSearchTypeCode().intValue() == 22))
        {
          attrValuesStr = attrValuesStr + "_DEF_VAL2_"
              + tsca.getDefaultValue2();
        }
        
        // The language marker comes after both values, so it ends up at the tail of the string.
        if ((tsca.getBlanguage() != null))
        {
          attrValuesStr = attrValuesStr + "_LANG_"
                +  tsca.getBlanguage().getExtension() + "_LANG_";
        }
        
        attrValuesStrArray[num] = attrValuesStr;
        num++;
      }
      return attrValuesStrArray;
    }
  }

  /**
   * Create a list of BtextSearchConfig which contains one BtextSearchConfig
   * object with a list of BtextSearchConfigAttr constructed from the input
   * string array.
   * 
   * @param textSearchAttrValues
   * @param textSearchAndInd
   * @return
   */
  public static List<BtextSearchConfig> convertEncodedTSCJobStrArrayToTextSearchConfigList(
      String[] textSearchAttrValues, Long textSearchAndInd, Bsession bsession) throws Exception
  {
    ArrayList<BtextSearchConfig> tscList = 
      new ArrayList<BtextSearchConfig>();
    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = 
      new HashSet<BtextSearchConfigAttr>();
    BtextSearchConfig tsc = new BtextSearchConfig();
    tsc.setAndOrInd(textSearchAndInd);

    if (textSearchAttrValues != null)
    {
      RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
    
      int fakeId = 0;
      for (int i = 0; i < textSearchAttrValues.length; i++)
      {
        // Temporary ids run -1, -2, ... in input order, so they never collide with stored positive
        // ids.
        fakeId = fakeId -1;
        String attrValuesStr = textSearchAttrValues[i];

        int semicPosition = attrValuesStr.indexOf(";");
        // The dash is searched for only after the semicolon. The other separators are taken at
        // their first occurrence, so the ids before the comma must not contain them.
        int dashPosition = attrValuesStr.indexOf("-", semicPosition + 1);
        int plusPosition = attrValuesStr.indexOf("+");
        int colonPosition = attrValuesStr.indexOf(":");
        int commaPosition = attrValuesStr.indexOf(",");
        int defVal2Position = attrValuesStr.indexOf("_DEF_VAL2_");
        
        int searchValueTypePos = attrValuesStr.indexOf("_SVT_");
        int searchValueTypeAdd = 0;
        String searchValueTypeStr = "";
        // The marker is 5 characters long. A match at index 0 is treated as no marker, because a
        // valid string starts with the attr id.
        if (searchValueTypePos > 0)
        {
          int nextSVTPos = attrValuesStr.indexOf("_SVT_", searchValueTypePos + 5);
          searchValueTypeStr = attrValuesStr.substring(searchValueTypePos + 5, nextSVTPos);
          // Both markers plus the value must be skipped to reach the search type code. Example:
          // "_SVT_X_SVT_" is 10 + 1 = 11 characters.
          searchValueTypeAdd = 10 + searchValueTypeStr.length();
        }
        
        String linkRelationshipIdStr = attrValuesStr.substring(semicPosition + 1, dashPosition);
        String formatAttrIdStr = attrValuesStr.substring(dashPosition + 1, plusPosition);
        String itemStateColumnStr = attrValuesStr.substring(plusPosition + 1, colonPosition);
        String searchTypeCodeStr = attrValuesStr.substring(colonPosition + searchValueTypeAdd + 1, commaPosition);
        if (searchTypeCodeStr.equals("-1"))
        {
          searchTypeCodeStr = "0";
        }
  
        String value1Str = attrValuesStr.substring(commaPosition + 1);
        String value2Str = "";
        if (defVal2Position > 0)
        {
          value1Str = attrValuesStr.substring(commaPosition + 1, defVal2Position);
          // Skips the 10-character "_DEF_VAL2_" marker.
          value2Str = attrValuesStr.substring(defVal2Position + 10);
        }
  
        BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
        //use a negative counter as a temporary id for the config attribute
        tsca.setTextSearchConfigAttrId(new Long(fakeId));
        textSearchConfigAttrsHashSet.add(tsca);
        tsca.setDefaultValue(value1Str);
        tsca.setDefaultValue2(value2Str);
        tsca.setSearchValueType(searchValueTypeStr);
        
        // A "0" id means not set, so no lookup is made and the reference stays null.
        if (!formatAttrIdStr.equalsIgnoreCase("0"))
        {
          BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrIdStr));
          tsca.setBformatAttr(fa);
        }
        if (!linkRelationshipIdStr.equalsIgnoreCase("0"))
        {
          BlinkRelationship blr = repositoryLinkFacade.getLinkRelationship(new Long(linkRelationshipIdStr), bsession);
          tsca.setBlinkRelationship(blr);
        }
        if (!itemStateColumnStr.equalsIgnoreCase("0"))
        {
          tsca.setItemStateColumn(new Long(itemStateColumnStr));
        }
        tsca.setSearchTypeCode(new Long(searchTypeCodeStr));
      }
    }
    tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
    tscList.add(tsc);
    return tscList;

  }
  
  /**
   * Get the id of the format attribute from the Item Attribute Name. This is
   * assuming that the item attribute name is starting with F_[formatAttrId]
   * 
   * @param name
   * @return
   */
  public static Long getFormatAttrIdFromFName(String name)
  {
    Long retValue = null;
    if (name != null)
    {
      name = name.trim();
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is no second underscore search (i.e. to handle language
      // specific names) then
      // return the string from the first underscore position and beyond
      if (secondUnderscorePosition == -1)
      {
        retValue = new Long(name.substring(firstUnderscorePosition + 1));
      }
      else
      {
        retValue = new Long(name.substring(firstUnderscorePosition + 1,
            secondUnderscorePosition));
      }
    }
    return retValue;
  }
  
  /**
   * Check if the FName is a simple name such as F_2345
   */
  public static boolean isSimpleFName(String name)
  {
    boolean retValue = false;
    if (name != null)
    {
      name = name.trim();
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // a simple name has a first underscore but no second underscore
      // (i.e. no language specific suffix)
      if ((firstUnderscorePosition > 0) && (secondUnderscorePosition == -1))
      {
        retValue = true;
      }
    }
    return retValue;
  }

  /**
   * This method returns true if the fname has the second part as a
   * language name/extension such as F_1234_fr
   */
  public static boolean isLanguageFName(String name)
  {
    boolean retValue = false;
    if (name != null)
    {
      name = name.trim();
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is a second underscore then lets make sure that the
      // characters after this second underscore is a valid language name
      if ((firstUnderscorePosition > 0) && (secondUnderscorePosition > 0))
      {
        String remains = name.substring(secondUnderscorePosition + 1);
        HashMap<String, Blanguage> langExtHash = DataCacheManager.getLanguageExtHash();
        Blanguage lang = (Blanguage) langExtHash.get(remains);
        if (lang != null)
        {
          retValue = true;
        }
      }
    }
    return retValue;
  }

  /**
   * Get the id of the format attribute from the Item Attribute Name. This is
   * assuming that the item attribute name is starting with F_[formatAttrId]
   * 
   * @param name
   * @return
   */
  public static String getFormatAttrIdStrFromFName(String name)
  {
    String retValue = null;
    if (name != null)
    {
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is no second underscore search (i.e. to handle language
      // specific names) then
      // return the string from the first underscore position and beyond
      if (secondUnderscorePosition == -1)
      {
        retValue = name.substring(firstUnderscorePosition + 1);
      }
      else
      {
        retValue = name.substring(firstUnderscorePosition + 1,
            secondUnderscorePosition);
      }
    }
    return retValue;
  }

  /**
   * Get the name of the custom field from the format attribute and the rule
   * Name
   */
  public static String getCustomRuleFName(BformatAttr fa, Brule rule)
  {
    String retValue = "";
    if (fa != null && rule != null)
    {
      long ruleId = rule.getRuleId().longValue();
      long faId = fa.getFormatAttrId().longValue();
      retValue = "F_" + faId + "_CR" + ruleId;
    }
    return retValue;
  }

  /**
   * Get the language name from the Item Attribute Name. This is assuming that
   * the item attribute name is starting with F_1234_ENG
   */
  public static String getLanguageNameFromFName(String name)
  {
    String retValue = null;
    if (name != null)
    {
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is a second underscore (i.e. a language specific name) then
      // return the string from the second underscore position and beyond
      if (secondUnderscorePosition > 0)
      {
        retValue = name.substring(secondUnderscorePosition + 1);
      }
    }
    return retValue;
  }

  /**
   * Trim language extension if needed from the column name
   */
  public static String trimLanguageExtFromFName(String name)
  {
    String retValue = null;
    if (name != null)
    {
      int firstUnderscorePosition = name.indexOf("_");
      int secondUnderscorePosition = name.indexOf("_",
          firstUnderscorePosition + 2);
      // if there is no second underscore then return the name as is,
      // otherwise return the string up to the second underscore position
      if (secondUnderscorePosition == -1)
      {
        retValue = name;
      }
      else
      {
        retValue = name.substring(0, secondUnderscorePosition);
      }
    }

    return retValue;
  }

  /**
   * Determine if we need to process languages or not
   */
  public static boolean needToProcessLanguages(List<Blanguage> languageList, BformatAttr fa)
  {
    boolean retValue = false;

    if (languageList != null && languageList.size() > 0 && fa != null
        && fa.getMultiLangSupportInd() != null
        && fa.getMultiLangSupportInd().intValue() == 1)
    {
      retValue = true;
    }
    return retValue;
  }

  /**
   * Determine if the given language is a default language or not
   */
  public static boolean isDefaultLanguage(Blanguage language)
  {
    boolean retValue = false;
    if (language != null && language.getDefaultInd() != null
        && language.getDefaultInd().intValue() == 1)
    {
      retValue = true;
    }
    return retValue;
  }

  /**
   * Check if the given language is a default language or not
   */
  public static boolean isDefaultLang(String ext)
  {
    boolean retVal = false;
    if (ext != null && ext.length() > 0)
    {
      HashMap<String, Blanguage> langExtHash = DataCacheManager.getLanguageExtHash();
      Blanguage lang = langExtHash.get(ext);

      if (lang != null && lang.getDefaultInd() != null
          && lang.getDefaultInd().intValue() == 1)
      {
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Builds attrId -> admin level -> severity -> messages. Repeated attr ids, levels and severities
   * are merged, not replaced. A null or empty string gives an empty map.
   */
  public static HashMap<Long, HashMap<Long, HashMap<Long, ArrayList<String>>>> convertItemAttrErrorJSONArryStrToMap(
      String itemAttrErrorJSONArryStr)
  {
    HashMap<Long, HashMap<Long, HashMap<Long, ArrayList<String>>>> itemAttrErrorMap = 
      new HashMap<Long, HashMap<Long, HashMap<Long, ArrayList<String>>>>();
    if ((itemAttrErrorJSONArryStr != null)
        && (!itemAttrErrorJSONArryStr.equals("")))
    {
      try
      {
        //Errors of the Item can be put in a JSON array of arrays, For example:
        //[ 
        //[18,[[2,1,attr1 err1],[2,3,attr2 err2]]],
        //[19,[[2,1,item state err1],[2,3,item state err 2],[1,1,item level err1] ]]           
        //]
        //For attr1 error, adminLevel=2 and errorSeverity=1
        //For attr2 error, adminLevel=2 and errorSeverity=3
        //for item state errors, adminLevel=2 and errorSeverity=1
        //For item errors, adminLevel=1 and errorSeverity=1
        JSONArray itemErrors = new JSONArray(itemAttrErrorJSONArryStr);
        JSONArray attrErrors = null;
        JSONArray errorList = new JSONArray();
        JSONArray err = new JSONArray();
        String attrIdStr = "";
        Long attrId = null;
        String level = "";
        String severity = ""; 
        String msg = "";
        Long levelId = null;
        Long severityId = null;
            
        HashMap<Long, HashMap<Long, ArrayList<String>>> levelToSeverityMap = null;
        HashMap<Long, ArrayList<String>> severityToErrorListMap = null;
        ArrayList<String> errMsgList = null;
        
        for(int i=0; i<itemErrors.length(); i++)
        {
          //attrErrors contains an array of arrays, each contains the errors of one attribute
          attrErrors  = itemErrors.getJSONArray(i);
          attrIdStr = attrErrors.getString(0);
          attrId = new Long(attrIdStr);
          levelToSeverityMap = itemAttrErrorMap.get(attrId);
          if (levelToSeverityMap == null)
          {
            levelToSeverityMap = new HashMap<Long, HashMap<Long, ArrayList<String>>>();
            itemAttrErrorMap.put(attrId, levelToSeverityMap);
          }
            
          //errorList contains an array of arrays, each contains one level, one severity and one message
          errorList = attrErrors.getJSONArray(1);
          for(int j=0; j<errorList.length(); j++)
          {
            //err is the error array with one admin level, one severity and one message
            err = errorList.getJSONArray(j);
            // A level that is missing or not numeric defaults to 5.
            levelId = new Long(5L);
            try
            {
              level = err.getString(0);
              levelId = new Long(level);
            }
            catch(Exception e)
            {
              levelId = new Long(5L);
            }
            
            // A severity that is missing or not numeric defaults to 3.
            severityId = new Long(3L);
            try
            {
              severity = err.getString(1);
              severityId = new Long(severity);
            }
            catch(Exception e)
            {
              severityId = new Long(3L);
            }

            msg = err.getString(2);
            severityToErrorListMap = levelToSeverityMap.get(levelId);
            if (severityToErrorListMap == null)
            {
              severityToErrorListMap = new HashMap<Long, ArrayList<String>>();
              levelToSeverityMap.put(levelId, severityToErrorListMap);
            } 
            
            errMsgList = severityToErrorListMap.get(severityId);
            if (errMsgList == null)
            {
              errMsgList = new ArrayList<String>();
              severityToErrorListMap.put(severityId, errMsgList);
            }
            errMsgList.add(msg);
            System.err.println("attrId=" + attrId + " level=" + levelId + " severity=" + severityId + " msg=" + msg);      
          }          
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return itemAttrErrorMap;
  }
  
  /**
  * Convert a Set to a List
  */
  public static List toList(Set<?> inValue)
  {
    ArrayList returnList = null;
    if (inValue != null)
    {
      returnList = new ArrayList();
      Iterator<?> iter = inValue.iterator();
      while (iter.hasNext())
      {
        returnList.add(iter.next());
      }
      return (List)returnList;
    }
    else
    {
      return (List)returnList;
    }
  }

  /*
   * The following methods are used to estimate the memory required to hold objects
   * in the cache.  The sizes are approximate.
   */
  
  public static long getStringAllocatedMemory(String value)
  {
    long retValue = 0;
    if (value != null)
    {
      //each character takes 2 bytes
      retValue = value.length() * 2;
    }
    return retValue;
  }
  
  public static long getFormatAttrAllocatedMemory(BformatAttr fa)
  {
    long fmtAttrSize = 0;
    if (fa != null)
    {
      fmtAttrSize = 
          256 +
          getStringAllocatedMemory(fa.getName()) +
          getStringAllocatedMemory(fa.getDescription()) +
          getStringAllocatedMemory(fa.getDataType()) +
          getStringAllocatedMemory(fa.getColumnDefault()) +
          getStringAllocatedMemory(fa.getRepeatSeparator()) +
          getStringAllocatedMemory(fa.getXpathAttr()) +
          getStringAllocatedMemory(fa.getRestrictedName()) +
          getStringAllocatedMemory(fa.getCustomWidgetDetails()) +
          getStringAllocatedMemory(fa.getUuid()) +
          getStringAllocatedMemory(fa.getAllLanguages()) +
          (TIMESTAMP_SIZE * 2) +
          384 +
          384 +
          384 +
          256;
    }
    return fmtAttrSize;
  }
  
  public static long getProfileAllocatedMemory(Bprofile p)
  {
    long pSize = 0;
    
    if (p != null)
    {
      long fmtAttrsSize = 0;
      // only count format attributes that are already loaded
      if ((p.getBformatAttrs() != null) && (p.getBformatAttrs() instanceof PersistentSet) && 
          ((PersistentSet)p.getBformatAttrs()).wasInitialized())
      {
        BformatAttr fa = null;
        Iterator<BformatAttr> iter = p.getBformatAttrs().iterator();
        while (iter.hasNext())
        {
          fa = iter.next();
          fmtAttrsSize += getFormatAttrAllocatedMemory(fa);
        }
      }
      
      pSize = 
          192 +
          getStringAllocatedMemory(p.getName()) +
          getStringAllocatedMemory(p.getDescription()) +
          getStringAllocatedMemory(p.getCurrencyFormat()) +
          getStringAllocatedMemory(p.getFormatTypeCode()) +
          getStringAllocatedMemory(p.getTaxonomyIdList()) +
          getStringAllocatedMemory(p.getRepositoryTaxonomyIdList()) +
          getStringAllocatedMemory(p.getUuid()) +
          getStringAllocatedMemory(p.getAllLanguages()) +
          (TIMESTAMP_SIZE * 2) +
          128 +
          fmtAttrsSize;
    }
    return pSize;
  }
  
  public static long getCodeSetAllocatedMemory(OrderedHashMap<String, BcodeSetDetail> csdMap)
  {
    long cSize = 0; 
    if (csdMap != null)
    {
      long detailsSize = 0;
      BcodeSet cs = null;
      
      BcodeSetDetail csd;
      Iterator<BcodeSetDetail> iter = csdMap.values().iterator();
      while (iter.hasNext())
      {
        csd = iter.next();
        // Code set header fields are taken from the first detail and counted once for the whole
        // map.
        if (cs == null)
        {
          cs = csd.getBcodeSet();
        }
        
        detailsSize += 256 +
            getStringAllocatedMemory(csd.getCode()) +
            getStringAllocatedMemory(csd.getDescription()) +
            getStringAllocatedMemory(csd.getParentCode()) +
            getStringAllocatedMemory(csd.getOwner()) +
            getStringAllocatedMemory(csd.getUuid()) +
            getStringAllocatedMemory(csd.getAllLanguages()) +
            getStringAllocatedMemory(csd.getDescriptionLanguages()) +
            TIMESTAMP_SIZE +
            128;
      }
      
      cSize = 64 +
          getStringAllocatedMemory(cs.getName()) +
          getStringAllocatedMemory(cs.getDescription()) +
          getStringAllocatedMemory(cs.getStandard()) +
          getStringAllocatedMemory(cs.getDelimiter()) +
          getStringAllocatedMemory(cs.getUuid()) +
          getStringAllocatedMemory(cs.getAllLanguages()) +
          (TIMESTAMP_SIZE * 2) +
          384 +
          256 +
          detailsSize;
    }
    return cSize;
  }
  
  /**
   * Generate a temp table name based on the job type, the job name and timestamp.
   * JobName is optional.
   * @param jobTypeCode
   * @param jobName
   * @return String
   */
  public static String getTempTableName(int jobTypeCode, String jobName)
  {
    String jobTypeName = 
        (String)EPIMConstants.getJobTypeCodeToNameMap().get(String.valueOf(jobTypeCode));
    String tableName = "EPIM_TEMP_" + jobTypeName;
    if ((jobName != null) && (jobName.length() != 0))
    {
      tableName = tableName + "_" + jobName;
    }
    tableName = tableName + "_" + System.currentTimeMillis();
    return tableName;
  }
  
  /**
   * Get the security context value via business logic.  Business logic is first
   * checked for session security context then for users' security context if
   * no session security context found.
   */
  public static Long getSecurityContextValue(Bsession bsession)
  {
    Long existingScv = null;
    return getSecurityContextValue(bsession, existingScv);
  }
  
  /**
   * Get the security context value via given security context or business logic.
   * If the input existing security context value is not null, it would take
   * higher priority.  Otherwise,  business logic is where session security 
   * context value is chosen first and user security context value if
   * no session security context value is found.
   */
  public static Long getSecurityContextValue(Bsession bsession, Long existingScv)
  {
    Long retValue = null;
    if (existingScv != null)
    {
      retValue = existingScv;
    }
    if (retValue != null)
    {
      return retValue;
    }
    if (bsession != null)
    {
      if (bsession.getSecurityContextValue() != null)
      {
        retValue = bsession.getSecurityContextValue();
      }
      else
      {
        retValue = bsession.getBuser().getSecurityContextValue();
      }
    }
    return retValue;
  }
  
  public static Date convertClientDateTimeFromStringToDateObj(String inputString, ArrayList<SimpleDateFormat> clientDataFormatList)
    throws Exception
  {
    Date retDate = null;
    SimpleDateFormat clientDataFormat = null;
    if (inputString != null && !inputString.equals("") && !inputString.equalsIgnoreCase("null"))
    {
        boolean parsedOK = false;
        // use the first format that consumes the whole input
        for(int i=0; i<clientDataFormatList.size(); i++)
        {
          clientDataFormat = clientDataFormatList.get(i);
          ParsePosition pos = new ParsePosition(0);
          retDate = clientDataFormat.parse(inputString, pos);
          // The ParsePosition form of parse accepts a prefix of the input. A format counts as a
          // match only when it consumes the whole string, and the first such format in list order
          // wins.
          if (pos.getIndex() != inputString.length()) 
          {
          }
          else
          {
            parsedOK = true;
            break;
          }
        }
        // An empty format list, or no format that consumes the whole input, is reported as an
        // invalid date.
        if (!parsedOK)
          throw new Exception("Invalid date format"); 
    }
    else
    {
      retDate = null;
    }
    return retDate;
  }

  public static Date convertClientDateTimeFromStringToDateObj(String inputString, SimpleDateFormat clientDataFormat)
    throws Exception
  {
    Date retDate = null;
    if (inputString != null && !inputString.equals(""))
    {
      ParsePosition pos = new ParsePosition(0);
      retDate = clientDataFormat.parse(inputString, pos);
      // Rejects trailing text left unparsed, which parse(String, ParsePosition) would otherwise
      // accept.
      if (pos.getIndex() != inputString.length()) 
      {
          throw new Exception("Invalid date format"); 
      }
    }
    else
    {
      retDate = null;
    }
    return retDate;
  }
  
  public static String addAppserverJndiToName(String inputName) throws Exception
  {
    // The context URL is lower-cased on Linux installs and upper-cased otherwise. Example: "NAME"
    // with context "ctx" on Linux gives "NAME_ctx".
    String server_jndi = (EPIMConstants.IS_LINUX_INSTALL) ?
        envMgr.getConfig("jboss.context.url").toLowerCase() :
        envMgr.getConfig("jboss.context.url").toUpperCase();
    return inputName + "_" + server_jndi;
  }
  
  
}
