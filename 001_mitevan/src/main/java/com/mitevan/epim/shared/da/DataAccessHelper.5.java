package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;

public class DataAccessHelper 
{
   
   private static EnvironmentManager env;
   private static EPIMLogger logger;
   
   public static boolean isSQLServer = false;
   
   static
   {
      env = EnvironmentManager.getInstance();
      logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");
      String dialect = env.getConfig("epim.connection.dialect").trim();
      // Set only when "SQLServer" occurs after the first character of the configured dialect. A
      // dialect string that starts with it leaves the flag false.
      isSQLServer = (dialect.indexOf("SQLServer") > 0);
   }
   
   /**
    * Returns null for null input. Otherwise each character that isLegalXMLChar rejects is replaced
    * by the configured substitute, "#ILLEGAL#" by default. For example, "a", 0x01, "b" becomes
    * "a#ILLEGAL#b".
    */
   public static String removeIllegalXmlChars(String data) throws Exception
   {
      StringBuffer sb = new StringBuffer();
      
      // The substitute is read from configuration on every call, even when data is null.
      String illegalCharSubstitute = env.getConfig("illegal.XML.char.substitute",
         "#ILLEGAL#");
      
      if (data == null)
         return null;
      for (int i = 0; i < data.length(); i++)
      {
         char c = data.charAt(i);
         
         if (isLegalXMLChar(c) == false)
            sb.append(illegalCharSubstitute);
         else
            sb.append(c);
      }
      
      return sb.toString();
   }
   
   /**
    * Only the control characters below 0x20 listed here are rejected. Tab, line feed and carriage
    * return are absent from the list, so they are kept, and every character from 0x20 upward
    * passes.
    */
   private static boolean isLegalXMLChar(char c) throws Exception
   {
      // constant char array containing illegal xml characters
      final char[] XML_ILLEGALS =
      { '\0', 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
         0x0B, 0x0C,
         0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C,
         0x1D, 0x1E, 0x1F };
      
      boolean isLegal = true;
      int arrayLen = XML_ILLEGALS.length;
      // check for each illegal char
      // if equal, return false
      // otherwise check the next
      for (int i = 0; i < arrayLen && isLegal; i++)
      {
         if (c == XML_ILLEGALS[i])
            isLegal = false;
      }
      return isLegal;
   }
   
   /**
    * Defaults includeValue to true, so property values are read along with the properties.
    */
   public static List<Bproperty> getPropertyListForObject(String objectType, Long objectId,
      Bsession bsession, Session session) throws Exception
   {
      return getPropertyListForObject(objectType, objectId, true, bsession, session);
   }
   
   public static List<Bproperty> getPropertyListForObject(String objectType, Long objectId,
      boolean includeValue, Bsession bsession, Session session) throws Exception
   {
      List<Bproperty> retList = null;
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("objectId", "=", objectId);
      searchCriteria.add(mySearchCriteria);
      
      mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
      searchCriteria.add(mySearchCriteria);
      
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      retList = executeQuery(bsession, session, new Bproperty(), searchCriteria, sortCriteria);
      
      // Values are read only when includeValue is set and at least one property was found.
      if (includeValue && (retList != null) && (retList.size() > 0))
      {
         Iterator<Bproperty> iter = retList.iterator();
         // Iterating each value collection reads it while the Hibernate session is still open.
         // This lets callers use the values afterwards if the collection is lazily mapped.
         while (iter.hasNext())
         {
            Bproperty bprop = (Bproperty) iter.next();
            if (bprop.getBpropertyValues() != null)
            {
               Iterator<BpropertyValue> pvIter = bprop.getBpropertyValues().iterator();
               while (pvIter.hasNext())
               {
                  pvIter.next();
               }
            }
         }
      }
      
      return retList;
   }
   
   public static void loadPropertiesForRules(HashMap<Long, Brule> ruleMappingIdToRuleObjMap,
      boolean includeValue, Bsession bsession, Session session) throws Exception
   {
      if ((ruleMappingIdToRuleObjMap != null) && (ruleMappingIdToRuleObjMap.size() > 0))
      {
         long startStamp = System.currentTimeMillis();
         // Ids are sent to the database in IN lists of at most 1000 per query. With 2500 mappings,
         // pos reaches 1000, 2000 and 2500, giving three rounds of queries.
         int batchSize = 1000;
         int pos = 0;
         int totalNum = ruleMappingIdToRuleObjMap.size();
         Long ruleMappingId = null;
         Brule rule = null;
         StringBuffer ruleIdStrBuf = null;
         StringBuffer ruleMappingIdStrBuf = null;
         
         HashMap<Long, Long> ruleMappingIdToRuleIdMap = new HashMap<Long, Long>();
         Iterator<Long> iterator = ruleMappingIdToRuleObjMap.keySet().iterator();
         while (iterator.hasNext())
         {
            ruleMappingId = (Long) iterator.next();
            rule = (Brule) ruleMappingIdToRuleObjMap.get(ruleMappingId);
            // Every map value must be a Brule with a non-null rule id. A null here fails with a
            // NullPointerException when the id is appended below.
            ruleMappingIdToRuleIdMap.put(ruleMappingId, rule.getRuleId());
            pos++;
            
            if (ruleIdStrBuf == null)
            {
               ruleIdStrBuf = new StringBuffer(" (");
               ruleMappingIdStrBuf = new StringBuffer(" (");
            }
            else
            {
               ruleIdStrBuf.append(",");
               if (ruleMappingIdStrBuf != null)
                  ruleMappingIdStrBuf.append(",");
            }
            
            if (ruleMappingIdStrBuf != null)
               ruleMappingIdStrBuf.append(ruleMappingId.toString());
            
            // Several mappings may share one rule, so a rule id can appear more than once in the
            // same IN list.
            ruleIdStrBuf.append(rule.getRuleId().toString());
            
            if (((pos % batchSize) == 0) || (pos == totalNum))
            {
               ruleIdStrBuf.append(") ");
               if (ruleMappingIdStrBuf != null)
                  ruleMappingIdStrBuf.append(") ");
               
               // this is for matching bpropertys to rules
               HashMap<Long, ArrayList<BpropertyValue>> propertyIdToValueListMapByRuleId = new HashMap<Long, ArrayList<BpropertyValue>>();
               HashMap<Long, ArrayList<BpropertyValue>> propertyIdToValueListMapByRuleMappingId = new HashMap<Long, ArrayList<BpropertyValue>>();
               
               String orderStr = "Bproperty.propertyId";
               
               String searchCriteriaStringByRuleId = "Bproperty.objectType = 'Brule' AND Bproperty.objectId  IN  "
                  + ruleIdStrBuf.toString();
               
               List<Bproperty> retListByRuleId = executeQuery(bsession, session, new Bproperty(),
                  searchCriteriaStringByRuleId, orderStr);
               
               if (includeValue && (retListByRuleId != null) && (retListByRuleId.size() > 0))
               {
                  // One criterion is added per property found, so this query is not bounded by
                  // batchSize.
                  ArrayList<SearchCriteria> pvSearchCriteriaList = new ArrayList<SearchCriteria>();
                  SearchCriteria mySearch = null;
                  Iterator<Bproperty> iter = retListByRuleId.iterator();
                  while (iter.hasNext())
                  {
                     Bproperty bprop = (Bproperty) iter.next();
                     mySearch = new SearchCriteria("bproperty.propertyId", "=",
                        bprop.getPropertyId());
                     mySearch.setGroupSameKeys(false);
                     pvSearchCriteriaList.add(mySearch);
                  }
                  
                  List<BpropertyValue> propertyValueListByRuleId = executeQuery(bsession, session,
                     new BpropertyValue(), pvSearchCriteriaList, new ArrayList<SortCriteria>());
                  
                  ArrayList<BpropertyValue> curValueList = null;
                  
                  if ((propertyValueListByRuleId != null) && (propertyValueListByRuleId.size() > 0))
                  {
                     Iterator<BpropertyValue> pvIterator = propertyValueListByRuleId.iterator();
                     BpropertyValue pvObj = null;
                     
                     while (pvIterator.hasNext())
                     {
                        pvObj = (BpropertyValue) pvIterator.next();
                        curValueList = propertyIdToValueListMapByRuleId.get(pvObj.getBproperty()
                           .getPropertyId());
                        if (curValueList == null)
                        {
                           curValueList = new ArrayList<BpropertyValue>();
                           propertyIdToValueListMapByRuleId.put(pvObj.getBproperty()
                              .getPropertyId(), curValueList);
                        }
                        
                        curValueList.add(pvObj);
                     }
                  }
               }
               
               // this is for matching bpropertys to rule_mappings
               String searchCriteriaStringByRuleMapingId = "Bproperty.objectType = 'BruleMapping' AND Bproperty.objectId  IN  "
                  + (ruleMappingIdStrBuf == null ? "" : ruleMappingIdStrBuf.toString());
               List<Bproperty> retListByRuleMappingId = executeQuery(bsession, session,
                  new Bproperty(), searchCriteriaStringByRuleMapingId, orderStr);
               
               if (includeValue && (retListByRuleMappingId != null)
                  && (retListByRuleMappingId.size() > 0))
               {
                  ArrayList<SearchCriteria> pvSearchCriteriaList = new ArrayList<SearchCriteria>();
                  SearchCriteria mySearch = null;
                  Iterator<Bproperty> iter = retListByRuleMappingId.iterator();
                  while (iter.hasNext())
                  {
                     Bproperty bprop = (Bproperty) iter.next();
                     mySearch = new SearchCriteria("bproperty.propertyId", "=",
                        bprop.getPropertyId());
                     mySearch.setGroupSameKeys(false);
                     pvSearchCriteriaList.add(mySearch);
                  }
                  
                  List<BpropertyValue> propertyValueListByRuleMappingId = executeQuery(bsession,
                     session, new BpropertyValue(), pvSearchCriteriaList, new ArrayList<SortCriteria>());
                  
                  ArrayList<BpropertyValue> curValueList = null;
                  
                  if ((propertyValueListByRuleMappingId != null)
                     && (propertyValueListByRuleMappingId.size() > 0))
                  {
                     Iterator<BpropertyValue> pvIterator = propertyValueListByRuleMappingId
                        .iterator();
                     BpropertyValue pvObj = null;
                     
                     while (pvIterator.hasNext())
                     {
                        pvObj = (BpropertyValue) pvIterator.next();
                        curValueList = propertyIdToValueListMapByRuleMappingId.get(pvObj
                           .getBproperty().getPropertyId());
                        if (curValueList == null)
                        {
                           curValueList = new ArrayList<BpropertyValue>();
                           propertyIdToValueListMapByRuleMappingId.put(pvObj.getBproperty()
                              .getPropertyId(), curValueList);
                        }
                        
                        curValueList.add(pvObj);
                     }
                  }
               }
               
               // Hashtable by object (rule/rule_mapping) id, and value is hashtable of bproperty
               // objects
               // keyed by property name.
               HashMap<Long, HashMap<String, Bproperty>> propHashByRuleId = new HashMap<Long, HashMap<String, Bproperty>>();
               HashMap<Long, HashMap<String, Bproperty>> propHashByRuleMappingId = new HashMap<Long, HashMap<String, Bproperty>>();
               HashMap<String, Bproperty> curRulePropHash = new HashMap<String, Bproperty>();
               
               // matching bpropertys to rules
               if (retListByRuleId != null)
               {
                  Iterator<Bproperty> propIter = retListByRuleId.iterator();
                  while (propIter.hasNext())
                  {
                     Bproperty prop = (Bproperty) propIter.next();
                     
                     // Always assign a fresh set, so a property with no matching values ends up
                     // with an empty set rather than whatever it held before.
                     prop.setBpropertyValues(new HashSet<BpropertyValue>());
                     if (propertyIdToValueListMapByRuleId.get(prop.getPropertyId()) != null)
                        prop.setBpropertyValues(new HashSet<BpropertyValue>(
                           propertyIdToValueListMapByRuleId.get(prop.getPropertyId())));
                     
                     curRulePropHash = propHashByRuleId.get(prop.getObjectId());
                     if (curRulePropHash == null)
                     {
                        curRulePropHash = new HashMap<String, Bproperty>();
                        propHashByRuleId.put(prop.getObjectId(), curRulePropHash);
                     }
                     
                     curRulePropHash.put(prop.getPropertyName(), prop);
                  }
               }
               
               // matching bpropertys to rule_mappings
               if (retListByRuleMappingId != null)
               {
                  Iterator<Bproperty> propIter = retListByRuleMappingId.iterator();
                  while (propIter.hasNext())
                  {
                     Bproperty prop = (Bproperty) propIter.next();
                     
                     prop.setBpropertyValues(new HashSet<BpropertyValue>());
                     if (propertyIdToValueListMapByRuleMappingId.get(prop.getPropertyId()) != null)
                        prop.setBpropertyValues(new HashSet<BpropertyValue>(
                           propertyIdToValueListMapByRuleMappingId.get(prop.getPropertyId())));
                     
                     curRulePropHash = propHashByRuleMappingId.get(prop.getObjectId());
                     if (curRulePropHash == null)
                     {
                        curRulePropHash = new HashMap<String, Bproperty>();
                        propHashByRuleMappingId.put(prop.getObjectId(), curRulePropHash);
                     }
                     
                     curRulePropHash.put(prop.getPropertyName(), prop);
                  }
               }
               
               // For each rule mapping id, we must generate a composite hashtable of bproperty
               // objects. Mapping properties take precedence over rule properties.
               Iterator<Long> idIter = ruleMappingIdToRuleIdMap.keySet().iterator();
               
               Long curRuleMappingId = null;
               Long curRuleId = null;
               Brule curRuleObj = null;
               
               while (idIter.hasNext())
               {
                  curRuleMappingId = (Long) idIter.next();
                  curRuleId = ruleMappingIdToRuleIdMap.get(curRuleMappingId);
                  curRuleObj = ruleMappingIdToRuleObjMap.get(curRuleMappingId);
                  
                  // Mapping properties go in first and rule properties are added only for names
                  // not already present, so a mapping property overrides a rule property with the
                  // same name.
                  HashMap<String, Bproperty> propHash = new HashMap<String, Bproperty>();
                  
                  HashMap<String, Bproperty> curMappingPropMap = propHashByRuleMappingId
                     .get(curRuleMappingId);
                  if (curMappingPropMap != null)
                  {
                     Iterator<Bproperty> propIter = curMappingPropMap.values().iterator();
                     while (propIter.hasNext())
                     {
                        Bproperty prop = (Bproperty) propIter.next();
                        propHash.put(prop.getPropertyName(), prop);
                     }
                  }
                  
                  HashMap<String, Bproperty> curRulePropMap = propHashByRuleId.get(curRuleId);
                  if (curRulePropMap != null)
                  {
                     Iterator<Bproperty> propIter = curRulePropMap.values().iterator();
                     while (propIter.hasNext())
                     {
                        Bproperty prop = (Bproperty) propIter.next();
                        if (propHash.containsKey(prop.getPropertyName()) == false)
                           propHash.put(prop.getPropertyName(), prop);
                     }
                  }
                  
                  //loading property to Brule object
                  curRuleObj.setBproperties(new HashSet<Bproperty>(propHash.values()));
               }
               
               // clear up
               ruleMappingIdToRuleIdMap = new HashMap<Long, Long>();
               ruleIdStrBuf = null;
               ruleMappingIdStrBuf = null;
            }
         }
         
         // Logged only when the input map is non-empty. A null or empty map makes this method do
         // nothing.
         logger.fine(" totalNum = " + totalNum + " batchSize = " + batchSize + " PTime = "
            + (System.currentTimeMillis() - startStamp));
      }
   }
   
   /**
    * Results are appended to the two caller-supplied maps, which must be non-null. Calling again
    * with the same rule ids adds the same conditions and mappings a second time.
    */
   public static void loadRuleAttrMappingsAndConditions(ArrayList<Long> ruleIdList,
      HashMap<Long, List<BruleMapping>> ruleIdToRuleMappingListMap,
      HashMap<Long, List<Bcondition>> ruleIdToRuleCondistionListMap, Bsession bsession,
      Session session) throws Exception
   {
      if ((ruleIdList != null) && (ruleIdList.size() > 0))
      {
         long startStamp = System.currentTimeMillis();
         int batchSize = 1000;
         int pos = 0;
         int totalNum = ruleIdList.size();
         Long ruleId = null;
         StringBuffer ruleIdStrBuf = null;
         
         Iterator<Long> iterator = ruleIdList.iterator();
         while (iterator.hasNext())
         {
            ruleId = (Long) iterator.next();
            pos++;
            
            if (ruleIdStrBuf == null)
            {
               ruleIdStrBuf = new StringBuffer(" (");
            }
            else
            {
               ruleIdStrBuf.append(",");
            }
            
            ruleIdStrBuf.append(ruleId.toString());
            
            // Same batching as loadPropertiesForRules: at most 1000 rule ids per IN list, with the
            // last partial batch flushed when pos reaches totalNum.
            if (((pos % batchSize) == 0) || (pos == totalNum))
            {
               ruleIdStrBuf.append(") ");
               
               // Passed as null, so these queries request no ordering, and list order within a
               // rule follows whatever the query returns.
               String orderStr = null;
               String condtionSearchCriteriaString = "Bcondition.brule.ruleId  IN  "
                  + ruleIdStrBuf.toString();
               List<Bcondition> ruleConditionList = executeQuery(bsession, session,
                  new Bcondition(), condtionSearchCriteriaString, orderStr);
               
               //Mapping Brule to BformatAttr
               String mappingSearchCriteriaString = "BruleMapping.objectType = 'BformatAttr' AND BruleMapping.brule.ruleId  IN  "
                  + ruleIdStrBuf.toString();
               List<BruleMapping> ruleMappingList = executeQuery(bsession, session,
                  new BruleMapping(), mappingSearchCriteriaString, orderStr);
               
               //preparing condition by Brule Id
               if ((ruleConditionList != null) && (ruleConditionList.size() > 0))
               {
                  Iterator<Bcondition> iter = ruleConditionList.iterator();
                  Bcondition condObj = null;
                  
                  while (iter.hasNext())
                  {
                     condObj = (Bcondition) iter.next();
                     // Every condition and mapping returned must have a non-null Brule, since its
                     // rule id is the grouping key.
                     List<Bcondition> tmpList = ruleIdToRuleCondistionListMap.get(condObj.getBrule().getRuleId());
                     if (tmpList == null)
                     {
                        tmpList = new ArrayList<Bcondition>();
                        ruleIdToRuleCondistionListMap.put(condObj.getBrule().getRuleId(), tmpList);
                     }
                     
                     tmpList.add(condObj);
                  }
               }
               
               //preparing mappings by Brule Id
               if ((ruleMappingList != null) && (ruleMappingList.size() > 0))
               {
                  Iterator<BruleMapping> iter = ruleMappingList.iterator();
                  BruleMapping mappingObj = null;
                  
                  while (iter.hasNext())
                  {
                     mappingObj = (BruleMapping) iter.next();
                     List<BruleMapping> tmpList = ruleIdToRuleMappingListMap.get(mappingObj.getBrule().getRuleId());
                     if (tmpList == null)
                     {
                        tmpList = new ArrayList<BruleMapping>();
                        ruleIdToRuleMappingListMap.put(mappingObj.getBrule().getRuleId(), tmpList);
                     }
                     
                     tmpList.add(mappingObj);
                  }
               }
               
               // clear up
               ruleIdStrBuf = null;
            }
         }
         
         logger.fine(" loadRuleMappingsAndConditions totalNum = " + totalNum + " batchSize = "
            + batchSize + " PTime = " + (System.currentTimeMillis() - startStamp));
      }
   }
   
   public static List<Brule> getRuleListForObject(String objectType, Long objectId,
      String mappingType, Bsession bsession, Session session) throws Exception
   {
      // Conditions are not loaded by this overload.
      return getRuleListForObject(objectType, objectId, false, mappingType, bsession, session);
   }
   
   public static List<Brule> getRuleListForObject(String objectType, Long objectId,
      boolean getConditions, String mappingType, Bsession bsession, Session session)
      throws Exception
   {
      List<Brule> retList = new ArrayList<Brule>();
      
      List<BruleMapping> mappingList = getRuleMappingListForObject(objectType, objectId,
         getConditions, mappingType, bsession, session);
      // The mapping list must be non-null here. The rules come back in the mappings' sequenceNum
      // order, and a mapping without a rule contributes a null entry.
      Iterator<BruleMapping> iter = mappingList.iterator();
      
      while (iter.hasNext())
      {
         BruleMapping mapping = (BruleMapping) iter.next();
         retList.add(mapping.getBrule());
      }
      
      return retList;
   }
   
   public static List<BruleMapping> getRuleMappingListForRule(String objectType, Long ruleId,
      Bsession bsession, Session session) throws Exception
   {
      List<BruleMapping> retList = null;
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("brule.ruleId", "=", ruleId);
      searchCriteria.add(mySearchCriteria);
      
      mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
      searchCriteria.add(mySearchCriteria);
      
      ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
      // Mappings are returned in sequenceNum order.
      SortCriteria sortCriteria = new SortCriteria("sequenceNum");
      sortCriteriaList.add(sortCriteria);
      
      retList = executeQuery(bsession, session, new BruleMapping(), searchCriteria, sortCriteriaList);
      
      return retList;
   }
   
   public static List<BruleMapping> getRuleMappingListForObject(String objectType, Long objectId,
      Bsession bsession, Session session) throws Exception
   {
      // No condition loading and no mapping type filter. Results are ordered by sequenceNum.
      return getRuleMappingListForObject(objectType, objectId, false, null, bsession, session);
   }
   
   public static List<BruleMapping> getRuleMappingListForObject(String objectType, Long objectId,
      boolean getConditions, String mappingType, Bsession bsession, Session session)
      throws Exception
   {
      List<BruleMapping> retList = null;
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("objectId", "=", objectId);
      searchCriteria.add(mySearchCriteria);
      
      mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
      searchCriteria.add(mySearchCriteria);
      
      // A null or empty mappingType means no filter on the rule's mapping type.
      if ((mappingType != null) && (mappingType.equals("") == false))
      {
         mySearchCriteria = new SearchCriteria("brule.mappingType", "=", mappingType);
         searchCriteria.add(mySearchCriteria);
      }
      
      ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
      SortCriteria sortCriteria = new SortCriteria("sequenceNum");
      sortCriteriaList.add(sortCriteria);
      
      retList = executeQuery(bsession, session, new BruleMapping(), searchCriteria, sortCriteriaList);
      
      // Walking the conditions reads them now, while the session is open, for the same reason as
      // the value walk in getPropertyListForObject.
      if (getConditions && (retList != null))
      {
         Iterator<BruleMapping> iter = retList.iterator();
         while (iter.hasNext())
         {
            BruleMapping mapping = (BruleMapping) iter.next();
            if ((mapping.getBrule() != null) && (mapping.getBrule().getBconditions() != null))
            {
               Iterator<Bcondition> conditionIter = mapping.getBrule().getBconditions().iterator();
               while (conditionIter.hasNext())
               {
                  conditionIter.next();
               }
            }
         }
      }
      
      return retList;
   }
   
   public static String getMediaMappingValue(HashMap<Long, ?> mediaMappingHash, Long attrId)
      throws Exception
   {
      String value = "";
      
      try
      {
         // A Long entry is returned as its decimal text. A null entry or a non-Long entry falls
         // into the catch.
         Long idValue = (Long) mediaMappingHash.get(attrId);
         value = idValue.toString();
      }
      catch (Exception e)
      {
         // A String entry is returned as is, and a null entry yields null. Any other type throws
         // ClassCastException out of this catch, and a null map throws NullPointerException.
         value = (String) mediaMappingHash.get(attrId);
      }
      return value;
   }
   
   //Common method for GTIN and sequence Auto generation 
   public static String handleSequenceGeneration(String colName, String value, Long attrId,
      int autoGtinInd, String pkgInd, String gtinPrefix, int tpId, int csId,
      boolean isUccnetProfile, Connection cx) throws Exception
   {
      String originalValue = value;
      
      // Generation runs only when autoGtinInd is positive and attrId equals 1. For any other input
      // the value passed in is returned unchanged and the connection is not touched.
      if (autoGtinInd > 0 && attrId != null && attrId.intValue() == 1)
      {
         CallableStatement cs = null;
         
         if (isUccnetProfile)
         {
            // Parameter 1 is the function's return value and parameters 2 onward are its inputs,
            // so the input indexes start at 2.
            cs = cx.prepareCall("{? = call epim_auto_gtin(?,?,?,?,?)}");
            cs.setString(2, value);
            cs.setString(3, pkgInd);
            cs.setString(4, gtinPrefix);
            cs.setInt(5, tpId);
            cs.setInt(6, csId);
         }
         else
         {
            cs = cx.prepareCall("{? = call epim_auto_sequence(?,?)}");
            cs.setString(2, value);
            cs.setInt(3, tpId);
         }
         
         cs.registerOutParameter(1, Types.VARCHAR);
         // On SQL Server the generated value is read back from parameter 2, registered here as an
         // in/out parameter, and the function's return value is ignored. Other dialects read it
         // from the return value in parameter 1.
         if (isSQLServer)
         {
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();
            value = (String) cs.getObject(2);
         }
         else
         {
            cs.execute();
            value = (String) cs.getObject(1);
         }
         
         // The prefix is prepended only when the caller passed no value, e.g. prefix "ABC" and
         // generated "123" give "ABC123". A value passed in is returned as the database produced
         // it.
         if (gtinPrefix != null && gtinPrefix.length() > 0
            && (originalValue == null || originalValue.length() == 0))
         {
            value = gtinPrefix + value;
         }
         
         cs.close();
      }
      
      return value;
   }
   
}
