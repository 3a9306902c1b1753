/*
 * Checks that every entry in a delimited multi-value attribute of an item appears among the values
 * held by items in a linked child repository. validate reads three configured property names from
 * propertyHash and reads the item's current multi-value text. It loads the named link relationship
 * and turns the link's join conditions into equality searches on the child repository, using this
 * item's values. It then gathers each matching child's "valid" attribute into a set and reports
 * every token of the item's value that is not in that set. getPropertyKeyList and
 * getPropertyKeyTypeMap publish the same three property names that validate looks up.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webservice.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class ValidateMultiValueAgainstLinkRepo
  extends BaseCustomValidationAction
{
   private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
   /**
    * Property keys: validate reads each of these from propertyHash, and both listing methods
    * return them in this order.
    */
   private static String LINK_NAME = "Parent to Child Link Name";
   private static String MULTI_VALUE_ATTR = "Multi Value Attribute Name";
   private static String CHILD_VALID_ATTR = "Child Link Valid Attribute";

   public Collection<String> getPropertyKeyList()
     throws Exception
   {
      ArrayList propertyList = new ArrayList();
      propertyList.add(LINK_NAME);
      propertyList.add(MULTI_VALUE_ATTR);
      propertyList.add(CHILD_VALID_ATTR);
      return propertyList;
   }

   public OrderedHashMap<String, String[]> getPropertyKeyTypeMap()
     throws Exception
   {
      // Each of the three keys is given an identical three-element descriptor array.
      OrderedHashMap propertyList = new OrderedHashMap();
      propertyList.put(LINK_NAME, 
        new String[] { "0", "", "" });
      propertyList.put(MULTI_VALUE_ATTR, 
        new String[] { "0", "", "" });
      propertyList.put(CHILD_VALID_ATTR, 
        new String[] { "0", "", "" });
      return propertyList;
   }

   /**
    * Returns false at once when any property is missing or empty. Returns true when the item's
    * attribute is empty. Otherwise it returns false if at least one token is not found, with one
    * message appended to errMsg per failing token. attrName and attrValue are only logged; the
    * value checked is read from the item through the MULTI_VALUE_ATTR property.
    */
   public boolean validate(Brule rule, String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg)
     throws Exception
   {
      getLogger().fine(new StringBuilder().append("Enter with attrName = ").append(attrName).append(", attrValue = ").append(attrValue).toString());
      boolean isValid = true;
      // The cast requires itemData to be a CustomRepositoryItem; any other ItemObject throws
      // ClassCastException here.
      CustomRepositoryItem cri = (CustomRepositoryItem)itemData;

      String linkName = propertyHash.get(LINK_NAME);
      // The three property checks run before any repository access, so a misconfigured rule fails
      // without touching data and leaves one message in errMsg.
      if ((linkName == null) || (linkName.equals(""))) {
         getLogger().severe(new StringBuilder().append("The property ").append(LINK_NAME).append(" has no value specified. ").toString());

         errMsg.append(new StringBuilder().append("The property ").append(LINK_NAME).append(" has no value specified. ").toString());

         return false;
      }
      String mvAttr = propertyHash.get(MULTI_VALUE_ATTR);
      if ((mvAttr == null) || (mvAttr.equals(""))) {
         getLogger().severe(new StringBuilder().append("The property ").append(MULTI_VALUE_ATTR).append(" has no value specified. ").toString());

         errMsg.append(new StringBuilder().append("The property ").append(MULTI_VALUE_ATTR).append(" has no value specified. ").toString());

         return false;
      }
      String childValidAttr = propertyHash.get(CHILD_VALID_ATTR);
      if ((childValidAttr == null) || (childValidAttr.equals(""))) {
         getLogger().severe(new StringBuilder().append("The property ").append(CHILD_VALID_ATTR).append(" has no value specified. ").toString());

         errMsg.append(new StringBuilder().append("The property ").append(CHILD_VALID_ATTR).append(" has no value specified. ").toString());

         return false;
      }
      
      MasterDetailObject mro = cri.getMasterDetailObject();
      // When the item carries no master-detail object, it is fetched by the item's repository id.
      if (mro == null)
         mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
      

      // Maps attribute names to system names for the item's repository; it is used both to read
      // the item's value and to find the attribute's definition further down.
      HashMap attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());

      String mvAttrFName = (String)attrNameToSysIdMap.get(mvAttr);

      // getItemDataAttrVal yields "" when the name is unmapped or the item has no value, so an
      // unset attribute passes validation.
      String myVal = getItemDataAttrVal(cri, mvAttr, attrNameToSysIdMap);
      if ((myVal == null) || (myVal.length() <= 0)) {
         return isValid;
      }

      // Holds the allowed values; lookups are exact, case-sensitive string matches, and duplicates
      // from several children collapse.
      HashSet validValues = new HashSet();

      HashMap searchAttrNameToValMap = new HashMap();
      MasterRepositoryObject linkrepoMro = null;
      HashMap linkRepoAttrNameToSysIdMap = null;

      BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(linkName, bsession);

      if (lr != null) {
         // The relationship is reloaded by its id with the flag set to true, and the child
         // repository and join condition sets are read from this reloaded object.
         lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession);

         // the last child repository of the link is the one searched
         Set<BlinkChildRepository> setChildRepo = lr.getBlinkChildRepositories();
         for (BlinkChildRepository blinkChildRepository : setChildRepo) {
            linkrepoMro = RepositoryFacade.getInstance().getMasterDetail(blinkChildRepository.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());
         }

         linkRepoAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(linkrepoMro.getMasterRepository().getMasterRepositoryId());

         // Each join condition becomes one search entry: child attribute name mapped to this
         // item's value of the parent attribute. For example, parent "Code" joined to child
         // "ParentCode", on an item whose Code is "A1", gives the search ParentCode = A1.
         Set jcList = lr.getBlinkJoinConditions();
         if (jcList != null)
         {
            Iterator iter = jcList.iterator();
            while (iter.hasNext()) {
               BlinkJoinCondition jc = (BlinkJoinCondition)iter.next();
               String parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
               String childAttr = jc.getBformatAttrByChildFormatAttrId().getName();

               String parentAttrVal = itemData.getDataByFormatAttrName(parentAttr);
               // Two join conditions on the same child attribute overwrite each other here, and
               // the later one in iteration order wins.
               searchAttrNameToValMap.put(childAttr, parentAttrVal);
            }
         }
      }

      // Returns null when no join conditions were collected.
      BtextSearchConfig textSearchConfig = setupTextSearchConfig(searchAttrNameToValMap, linkRepoAttrNameToSysIdMap, linkrepoMro, cri);

      CustomRepositoryItemList crItemList = RepositoryDataFacade.getInstance().getItemList(linkrepoMro, null, null, textSearchConfig, false, null, null, true, 1, 1000, itemData.getCurSession());

      getLogger().fine(new StringBuilder().append("after getItemList for Product; list size = ").append(crItemList.getTotalRows().intValue()).append(".").toString());

      // A total of -1 is still accepted as long as the returned item collection is non-empty.
      if ((crItemList.getTotalRows().intValue() > 0) || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() > 0)))
      {
         Collection<CustomRepositoryItem> c = crItemList.getItemsCustomRepostoryItemList();

         for (CustomRepositoryItem childCri : c) {
            // A child lacking the valid attribute adds "" to the set.
            String validValue = getItemDataAttrVal(childCri, childValidAttr, linkRepoAttrNameToSysIdMap);
            validValues.add(validValue);
         }

      }

      // system attribute names carry a two-character prefix before the format attribute id
      String parsedAttr = mvAttrFName.substring(2);
      // For example, a system name "ab42" gives "42", and the format attribute with id 42 supplies
      // the repeat separator.
      BformatAttr srcAttr = mro.getBformatAttr(Long.valueOf(parsedAttr));
      // StringTokenizer treats each character of the separator as a delimiter and skips empty
      // tokens. With "|", the value "red||blue" yields only red and blue, so empty entries never
      // fail.
      StringTokenizer st = new StringTokenizer(myVal, srcAttr.getRepeatSeparator());
      while (st.hasMoreTokens()) {
         String val = st.nextToken();
         // Every failing token is reported, not just the first. With allowed values {red, blue}
         // and the value "red|pink", errMsg gets "pink is not valid value. " and the result is
         // false.
         if (!validValues.contains(val)) {
            errMsg.append(new StringBuilder().append(val).append(" is not valid value. ").toString());
            isValid = false;
         }
      }

      return isValid;
   }

   /**
    * Translates the attribute name to its system name through the given map and reads that entry
    * from the item's map. It returns "" rather than null when either lookup finds nothing.
    */
   private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap)
     throws Exception
   {
      String retVal = "";
      String attrFName = attrNameToSysIdMap.get(attrName);
      if (attrFName != null) {
         CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
         if (cfav != null)
            retVal = cfav.getValue();
         
      }

      return retVal;
   }

   /**
    * Builds one "=" condition per map entry, each typed VARCHAR and case-sensitive, with the
    * attribute name translated to its system name. The conditions are joined with AND. A null or
    * empty map yields null.
    */
   private static BtextSearchConfig setupTextSearchConfig(HashMap attrNameToValMap, HashMap attrNameToSysIdMap, MasterRepositoryObject mro, CustomRepositoryItem itemData)
     throws Exception
   {
      BtextSearchConfig tsc = null;

      if ((attrNameToValMap != null) && (attrNameToValMap.size() > 0)) {
         SearchCondition[] scArray = new SearchCondition[attrNameToValMap.size()];
         Iterator iter = attrNameToValMap.keySet().iterator();
         int i = 0;
         while (iter.hasNext()) {
            String attrName = (String)iter.next();
            String attrFName = (String)attrNameToSysIdMap.get(attrName);

            String attrValue = (String)attrNameToValMap.get(attrName);

            SearchCondition sc = new SearchCondition();
            sc.setAttributeName(attrFName);
            sc.setOperator("=");
            sc.setValue(attrValue);
            sc.setDataType("VARCHAR");
            sc.setCaseInsensitiveSearch(new Boolean(false));
            scArray[(i++)] = sc;
         }
         boolean isANDIndicator = true;
         // No linked-repository map is passed to the conversion.
         HashMap<Long, BmasterRepository> linkedRepoHash = null;
         tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
      }

      return tsc;
   }
}
