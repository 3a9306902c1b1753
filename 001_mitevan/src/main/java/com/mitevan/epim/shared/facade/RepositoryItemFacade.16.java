package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import org.hibernate.Session;

public class RepositoryItemFacade
    extends BaseFacade
{
	 /**
	  * Shared by all instances of this facade.
	  */
	 private static RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();


	 private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	 /**
	  * Returns the repository's attribute list plus attributes enabled by dynamic control values;
	  * a null mdo yields an empty list.
	  */
	 public ArrayList<BformatAttr> getRepositoryBfmtAttrCRList(MasterDetailObject mdo, CustomRepositoryItem item, boolean useMinimum, Bsession bsession)
	                                                    throws Exception
	 {
	  ArrayList<BformatAttr> returnList = new ArrayList<BformatAttr>();
	  CustomDbConnection customConnection = null;

	  getLogger().log(Level.FINE, "Enter");
	  customConnection = new CustomDbConnection();
	  Connection conn = customConnection.getConnection();


	  if (mdo != null) {
	   Long repositoryId = mdo.getMasterRepository().getMasterRepositoryId();
	   ArrayList<BformatAttr> attrNameList = null;

	   // useMinimum picks the reduced cached list instead of the full one.
	   if (useMinimum) {
	    attrNameList = DataCacheManager.getRepositoryBfmtAttrCRMinList(repositoryId, bsession);
	   } else {
	    attrNameList = DataCacheManager.getRepositoryBfmtAttrCRList(repositoryId, bsession);
	   }

	   if (attrNameList != null) {
	    returnList.addAll(attrNameList);
	   }


	   if (mdo.getDynamicControlAttr() != null) {
	    String dynamicControlAttrFname = "F_" + mdo.getDynamicControlAttr().getFormatAttrId().intValue();
	    CustomFormatAttrValue cfav = item.getItemMap().get(dynamicControlAttrFname);

	    // The control value is read from the stored item only when the incoming map lacks it; an
	    // empty stored value counts as absent.
	    if (cfav == null) {
	     String dynControlAttrValue = BmasterRepositoryItem.getItemAttrValue(conn, item.getItemId(), dynamicControlAttrFname);

	     if ((dynControlAttrValue != null) && (dynControlAttrValue.length() > 0)) {
	      cfav = new CustomFormatAttrValue(dynamicControlAttrFname, dynControlAttrValue);
	     }
	    }

	    if ((cfav != null) && (cfav.getValue() != null) && (cfav.getValue().length() > 0)) {
	     String controlValue = cfav.getValue();
	     HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(), mdo.getDynamicControlAttr(),
	                                                                                  bsession);


	     if (dynAssocMap != null) {
	      // Attributes tied to the current control value are appended after the repository's base
	      // list.
	      ArrayList<String> thisList = dynAssocMap.get(controlValue);

	      if (thisList != null) {
	       Iterator<String> tlIter = thisList.iterator();

	       while (tlIter.hasNext()) {
	        String fname = tlIter.next();
	        BformatAttr fa = fmtAttrManager.getFormatAttrObj(fname);
	        returnList.add(fa);
	       }
	      }
	     }
	    }
	   }


	   ArrayList<BformatAttr> ntdAttrNameList = DataCacheManager.getRepositoryBfmtAttrNonTaxonomyDynamicControlList(repositoryId, bsession);

	   if (ntdAttrNameList != null) {
	    HashMap<Long, HashMap<String, ArrayList<String>>> ntdDynAssocMap = DataCacheManager.getNonTaxonomyDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(),
	                                                                                                                ntdAttrNameList,
	                                                                                                                bsession);

	    if (ntdDynAssocMap != null) {
	     Iterator<BformatAttr> iter = ntdAttrNameList.iterator();

	     while (iter.hasNext()) {
	      BformatAttr fa = iter.next();
	      HashMap<String, ArrayList<String>> thisDynAssocMap = ntdDynAssocMap.get(fa.getBdynAssoc().getDynAssocId());

	      if (thisDynAssocMap != null) {
	       String fName = "F_" + fa.getFormatAttrId().longValue();
	       // Non-taxonomy controls read their value only from the incoming map, with no fallback
	       // to the stored item.
	       CustomFormatAttrValue cfav = item.getItemMap().get(fName);

	       if ((cfav != null) && (cfav.getValue() != null) && (cfav.getValue().length() > 0)) {
	        String controlValue = cfav.getValue();
	        ArrayList<String> thisList = thisDynAssocMap.get(controlValue);

	        if (thisList != null) {
	         Iterator<String> tlIter = thisList.iterator();

	         while (tlIter.hasNext()) {
	          String thisFname = tlIter.next();
	          BformatAttr thisFa = fmtAttrManager.getFormatAttrObj(thisFname);
	          returnList.add(thisFa);
	         }
	        }
	       }
	      }
	     }
	    }
	   }
	  }


	  try {
	   if (customConnection != null) {
	    customConnection.closeIfLocal();
	   }

	   return returnList;
	  } catch (Exception e) {
	   throw e;
	  }
	 }

	 /**
	  * Formats the value in place on the given object and returns that same object; null in gives
	  * null out.
	  */
	 private CustomFormatAttrValue applyFormattingToCfav(CustomFormatAttrValue cfav, String colName, Long repoId)
	                                              throws Exception
	 {
	  CustomFormatAttrValue returnCfav = cfav;

	  if (returnCfav != null) {
	   // The raw value is parsed through XMLUtils.parseString before any type formatting.
	   String value = XMLUtils.parseString(returnCfav.getValue());
	   RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	   String dataTypeStr = repositoryDataFacade.getAttrDataType(repositoryDataFacade.getFormatAttrId(colName), repoId);
	   BformatAttr fa = fmtAttrManager.getFormatAttrObj(colName);
	   Long repeatableInd = fa.getRepeatableInd();
	   boolean isRepeatableAttr = false;
	   // Quoted text is passed as the qualifier so a separator inside quotes does not split a
	   // repeated value.
	   String textQualifier = "\"";

	   // Only a repeatable indicator of exactly 1 marks the attribute as repeatable.
	   if ((repeatableInd != null) && (repeatableInd.longValue() == 1L)) {
	    isRepeatableAttr = true;
	   }

	   if (dataTypeStr != null) {
	    if ((dataTypeStr.equalsIgnoreCase("boolean")) && (value != null) && (!value.isEmpty())) {
	     if (isRepeatableAttr) {
	      // Each repeated element is converted on its own and rejoined with the attribute's
	      // separator, so with "|" the value "Y|0" converts "Y" and keeps "0".
	      Vector<String> valList = StringUtils.parseString2(value, fa.getRepeatSeparator(), textQualifier, false, true);
	      value = "";

	      if ((valList != null) && (valList.size() > 0)) {
	       for (int i = 0; i < valList.size(); i++) {
	        String strVal = valList.get(i);

	        // Values already starting with "1" or "0" are kept; others go through
	        // convertBooleanValue.
	        if ((!strVal.startsWith("1")) && (!strVal.startsWith("0"))) {
	         strVal = convertBooleanValue(strVal);
	        }

	        if (i > 0) {
	         value = value + fa.getRepeatSeparator();
	        }

	        value = value + strVal;
	       }
	      }
	     } else if ((!value.startsWith("1")) && (!value.startsWith("0"))) {
	      value = convertBooleanValue(value);
	     }
	    }

	    if ((dataTypeStr.equalsIgnoreCase("decimal")) || (dataTypeStr.equalsIgnoreCase("numeric")) || (dataTypeStr.equalsIgnoreCase("currency")) ||
	        (dataTypeStr.equalsIgnoreCase("float")))
	    {

	     if (isRepeatableAttr) {
	      // Numeric types are formatted element by element for repeatable attributes, using the
	      // same split and rejoin.
	      Vector<String> valList = StringUtils.parseString2(value, fa.getRepeatSeparator(), textQualifier, false, true);
	      value = "";

	      if ((valList != null) && (valList.size() > 0)) {
	       for (int i = 0; i < valList.size(); i++) {
	        String strVal = valList.get(i);
	        strVal = formatDecimalValue(colName, strVal);

	        if (i > 0) {
	         value = value + fa.getRepeatSeparator();
	        }

	        value = value + strVal;
	       }
	      }
	     } else {
	      value = formatDecimalValue(colName, value);
	     }
	    }

	    // The value is written back only when a data type was found for the attribute.
	    cfav.setValue(value);
	   }
	  }

	  return returnCfav;
	 }

	 private HashMap<String, CustomFormatAttrValue> applyFormatting(HashMap<String, CustomFormatAttrValue> inHashMap, Long repoId)
	                                                         throws Exception
	 {
	  HashMap<String, CustomFormatAttrValue> returnMap = null;

	  if (inHashMap != null) {
	   returnMap = new HashMap<String, CustomFormatAttrValue>();
	   Iterator<String> mapIter = inHashMap.keySet().iterator();

	   while (mapIter.hasNext()) {
	    String colName = mapIter.next();

	    // Only keys starting with "F_" are carried into the result; any other key is dropped.
	    if (colName.startsWith("F_")) {
	     CustomFormatAttrValue cfav = inHashMap.get(colName);
	     cfav = applyFormattingToCfav(cfav, colName, repoId);
	     returnMap.put(colName, cfav);
	    }
	   }

	   return returnMap;
	  }


	  return returnMap;
	 }

	 // Keeps only the attributes the user may store: link join attributes, writable ones,
	 // owner-writable ones when the user owns the item, and auto-sequence ones.
	 private HashMap<String, CustomFormatAttrValue> filterItemMapForStore(CustomRepositoryItem item, HashMap<String, CustomFormatAttrValue> inHashMap, PreSave preSave, Long repositoryId, Session session, Bsession bsession)
	                                                               throws Exception
	 {
	  HashMap<String, CustomFormatAttrValue> returnMap = null;

	  // System users skip every security check below; their values are still formatted but are not
	  // registered with preSave.
	  if (DataAccessHelper.isSystemUser(bsession.getBuser())) {
	   returnMap = applyFormatting(inHashMap, repositoryId);
	  } else if (inHashMap != null) {
	   returnMap = new HashMap<String, CustomFormatAttrValue>();
	   String taxAttrVal = null;
	   HashMap<String, Long> userGroupNameToIdMap = new HashMap<String, Long>();
	   OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = new OrderedHashMap<String, BcodeSetDetail>();
	   SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	   HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repositoryId, 0, bsession);
	   HashSet<Long> joinAttrIdSet = new HashSet<Long>();

	   // A link contributes its parent-side join attributes when this item's repository is the
	   // link's parent, and its child-side ones when it matches the link's first child repository;
	   // no other child repository is examined.
	   if ((item.getLinkIdSet() != null) && (item.getLinkIdSet().size() != 0)) {
	    Iterator<Long> linkIter = item.getLinkIdSet().iterator();

	    while (linkIter.hasNext()) {
	     Long linkId = linkIter.next();
	     BlinkRelationship link = rlf.getLinkRelationship(linkId, bsession);

	     if (link != null) {
	      if (link.getBmasterRepository().getRepositoryId().intValue() == item.getRepositoryId().intValue()) {

	       if (link.getBlinkJoinConditions() != null) {
	        for (BlinkJoinCondition joinCond : link.getBlinkJoinConditions()) {
	         joinAttrIdSet.add(joinCond.getBformatAttrByParentFormatAttrId().getFormatAttrId());
	        }
	       }
	      } else
	      {

	       if ((link.getBlinkChildRepositories() != null) && (link.getBlinkChildRepositories().size() > 0)) {
	        BlinkChildRepository childRepo = (BlinkChildRepository)link.getBlinkChildRepositories().iterator().next();

	        if ((childRepo.getBmasterRepository().getRepositoryId().intValue() == item.getRepositoryId().intValue()) &&
	            (link.getBlinkJoinConditions() != null))
	        {

	         for (BlinkJoinCondition joinCond : link.getBlinkJoinConditions()) {
	          joinAttrIdSet.add(joinCond.getBformatAttrByChildFormatAttrId().getFormatAttrId());
	         }
	        }
	       }
	      }
	     }
	    }
	   }

	   Iterator<String> mapIter = inHashMap.keySet().iterator();

	   while (mapIter.hasNext()) {
	    String colName = mapIter.next();

	    Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
	    AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
	    boolean addAttr = false;

	    // Join attributes are kept even when attribute security would deny the write.
	    if (joinAttrIdSet.contains(formatAttrId)) {
	     addAttr = true;
	    } else if (attrSecurityObj != null) {
	     if (attrSecurityObj.getCanWrite()) {
	      addAttr = true;
	     } else if (attrSecurityObj.getCanOwnerWrite()) {
	      // The group map is loaded on the first owner-writable attribute rather than for every
	      // item.
	      if (userGroupNameToIdMap.size() == 0) {
	       userGroupNameToIdMap = getUserGroupNameToIdMap(bsession);
	      }

	      if (taxAttrVal == null) {
	       MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
	       BformatAttr fa = mdo.getOwnerFmtAttr();
	       CustomFormatAttrValue taxCfv = inHashMap.get("F_" + fa.getFormatAttrId().longValue());

	       if (taxCfv != null) {
	        taxAttrVal = taxCfv.getValue();
	        ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(fa.getBcodeSet().getCodeSetId(), false, bsession);
	       }

	      }


	      // Ownership is judged from the owner attribute's value in the incoming map, read through
	      // its code set.
	      boolean isOwner = isCurItemTaxOwnerMatchUserId(taxAttrVal, ownerFmtAttrCodeSetMap, userGroupNameToIdMap, bsession);

	      if (isOwner) {
	       addAttr = true;
	      }
	     }
	    } else if (isAutoSequenceAttr(formatAttrId)) {
	     addAttr = true;
	    }

	    if (addAttr) {
	     CustomFormatAttrValue cfav = inHashMap.get(colName);
	     cfav = applyFormattingToCfav(cfav, colName, repositoryId);
	     returnMap.put(colName, cfav);
	     // Every kept attribute is also handed to preSave, so the save and the pre-save view see
	     // the same formatted value.
	     preSave.addToItemMapToSave(colName, cfav);
	    }
	   }
	  }


	  return returnMap;
	 }

	 public HashMap<String, Long> getUserGroupNameToIdMap(Bsession session)
	                                               throws Exception
	 {
	  HashMap<String, Long> retMap = new HashMap<String, Long>();

	  AdminFacade adminFacade = AdminFacade.getInstance();
	  try {
	   // Groups are keyed by name, so two groups with the same name leave only the last id read.
	   HashMap<Long, Long> userGroups = adminFacade.getUserGroups(session.getBuser().getUserId(), session);
	   if ((userGroups == null) || (userGroups.size() <= 0)) {
	    return retMap;
	   }

	   for (Iterator<Long> iter = userGroups.keySet().iterator(); iter.hasNext(); ) {
	    Long groupId = iter.next();
	    Bgroup group = adminFacade.getGroup(groupId, false, session);
	    retMap.put(group.getName(), groupId);
	   }
	   return retMap;
	  } catch (Exception ex) {
	   ex.printStackTrace();
	  }
	  return retMap;
	 }


	 private boolean isAutoSequenceAttr(Long fmtAttrId)
	                             throws Exception
	 {
	  boolean isAutoSeq = false;
	  getLogger().log(Level.FINE, "Enter - fmtAttrId: " + fmtAttrId);
	  BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);

	  if (EPIMUtility.isSeqGenFormatAttr(fa)) {
	   isAutoSeq = true;
	  }


	  getLogger().log(Level.FINE, "Exit");
	  return isAutoSeq;
	 }

	 private static boolean needSequence(int autoGtinInd, MasterRepositoryObject mro)
	                              throws Exception
	 {
	  boolean value = false;
	  // A sequence is needed only when autoGtinInd is positive and the repository defines a
	  // sequence attribute.
	  if ((autoGtinInd > 0) && (mro.getSequenceFmtAttr() != null)) {
	   value = true;
	  }
	  return value;
	 }

	 private static boolean isSequence(String attrName, Connection conn)
	                            throws Exception
	 {
	  boolean value = false;
	  // The cached attribute id is tried first; the table lookup by the format attribute id taken
	  // from the F_ name runs only when the cache has none.
	  Long attrId = fmtAttrManager.getAttrId(attrName);
	  if (attrId == null) {
	   PreparedStatement st = null;
	   st = conn.prepareStatement("select ATTR_ID from B_FORMAT_ATTR where FORMAT_ATTR_ID = " + EPIMUtility.getFormatAttrIdStrFromFName(attrName));

	   ResultSet rs = st.executeQuery();
	   while (rs.next()) {
	    int aId = rs.getInt(1);
	    // The attribute counts as a sequence when its ATTR_ID equals 1.
	    if (aId == 1) {
	     value = true;
	    }
	   }
	   rs.close();
	   st.close();

	   conn.commit();

	  }
	  else if (attrId.intValue() == 1) {
	   value = true;
	  }
	  return value;
	 }

	 private static boolean needToRetrieveExistingItemData(CustomRepositoryItem item, HashMap<String, CustomFormatAttrValue> returnMap, ArrayList<String> allAttrNames, boolean isNewItem, PreSave preSave)
	 {
	  boolean needIt = false;

	  // New items and items arriving from sync never trigger this size check.
	  if ((!isNewItem) && (!item.getFromSyncInAction())) {
	   HashMap<String, String> returnMapWithoutLang = constructReturnMapKeysWithoutLang(returnMap);

	   // Language variants collapse to one name, so F_10, F_10_fr and F_11 count as 2; if the
	   // repository lists 3 attributes, the stored item must be read.
	   if (allAttrNames.size() != returnMapWithoutLang.keySet().size()) {
	    needIt = true;
	   }
	  }

	  // Even when every attribute is present, the stored values are still needed to build the
	  // pre-save diff, unless that diff already exists.
	  if ((!needIt) && (!isNewItem) && (preSave.needPreSaveItemMap) && (!item.alreadyHasPreSaveDiffList()))
	  {

	   needIt = true;
	  }


	  return needIt;
	 }

	 private static HashMap<String, String> constructReturnMapKeysWithoutLang(HashMap<String, CustomFormatAttrValue> returnMap) {
	  HashMap<String, String> returnMapKeySet = new HashMap<String, String>();

	  // The map is used as a set of base attribute names with language extensions removed.
	  if ((returnMap != null) && (returnMap.size() > 0)) {
	   Iterator<String> iter = returnMap.keySet().iterator();

	   while (iter.hasNext()) {
	    String key = iter.next();
	    String fName = EPIMUtility.trimLanguageExtFromFName(key);
	    returnMapKeySet.put(fName, fName);
	   }
	  } else {
	   return returnMapKeySet;
	  }

	  return returnMapKeySet;
	 }






	 private HashMap<String, CustomFormatAttrValue> fillInAttrData(CustomRepositoryItem item, boolean isRecreate, Session session, PreSave preSave, Bsession bsession, Connection conn, boolean needSequence)
	                                                        throws Exception
	 {
	  // The item's own map is filled in place and returned, not a copy.
	  HashMap<String, CustomFormatAttrValue> returnMap = item.getItemMap();
	  HashMap<String, CustomFormatAttrValue> existingItemMap = null;
	  boolean isNewItem = false;

	  // An id of null or 0, or a recreate, means there is no stored row to compare with.
	  if ((item.getItemId() == null) || (item.getItemId().intValue() == 0) || (isRecreate)) {
	   isNewItem = true;
	  }

	  RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	  MasterDetailObject mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
	  ArrayList<String> allAttrNames = getRepositoryAttrNameList(mdo, item, bsession);
	  List<Blanguage> languageExtList = getSupportedLanguageList(bsession);
	  boolean needToFillIn = needToRetrieveExistingItemData(item, returnMap, allAttrNames, isNewItem, preSave);


	  if (needToFillIn) {
	   existingItemMap = fillInAttrDataRetrieveItem(item, allAttrNames, session, bsession, conn, languageExtList);
	  }

	  if (needToFillIn) {
	   Iterator<String> nameIter = allAttrNames.iterator();

	   while (nameIter.hasNext()) {
	    String attrName = nameIter.next();
	    BformatAttr fa = fmtAttrManager.getFormatAttrObj(attrName);


	    // Attributes missing from the incoming map are filled from the stored item or by
	    // addValueToReturnMap's own rules.
	    if (!returnMap.containsKey(attrName)) {
	     addValueToReturnMap(isNewItem, needSequence, attrName, conn, returnMap, preSave, existingItemMap, item, allAttrNames, session, bsession, languageExtList);


	    }
	    else if ((!isNewItem) && (preSave.needPreSaveItemMap) && (!item.alreadyHasPreSaveDiffList()))
	    {



	     // The diff is recorded only for base attribute names; language variants are never
	     // compared.
	     CustomFormatAttrValue thisFav = returnMap.get(attrName);
	     String thisFavValue = "";
	     if (thisFav != null)
	      thisFavValue = thisFav.getValue();
	     String existingFavValue = "";
	     CustomFormatAttrValue existingFav = existingItemMap == null ? null : existingItemMap.get(attrName);

	     if (existingFav != null) {
	      existingFavValue = existingFav.getValue();
	     }
	     if (valueHasChanged(existingFavValue, thisFavValue)) {
	      // The language extension is trimmed so the diff carries the base attribute definition.
	      BformatAttr faObj = fmtAttrManager.getFormatAttrObj(EPIMUtility.trimLanguageExtFromFName(attrName));
	      RepositoryItemDiff aDiff = new RepositoryItemDiff(attrName, thisFavValue, existingFavValue, faObj);
	      item.addToPreSaveDiffList(aDiff);
	     }
	    }


	    if (EPIMUtility.needToProcessLanguages(languageExtList, fa)) {
	     String origAttrName = attrName;
	     Iterator<Blanguage> languageIter = languageExtList.iterator();

	     while (languageIter.hasNext()) {
	      Blanguage lang = languageIter.next();
	      String ext = lang.getExtension();
	      // attrName is rebuilt for each language as the base name plus "_" and the extension, for
	      // example F_10_fr.
	      attrName = origAttrName + "_" + ext;

	      if (!returnMap.containsKey(attrName)) {
	       addValueToReturnMap(isNewItem, needSequence, attrName, conn, returnMap, preSave, existingItemMap, item, allAttrNames, session, bsession, languageExtList);
	      }
	     }
	    }
	   }


	   return returnMap;
	  }


	  return returnMap;
	 }



	 private static boolean valueHasChanged(String oldValue1, String newValue1)
	 {
	  String oldValue = oldValue1;
	  String newValue = newValue1;
	  boolean returnValue = false;

	  // Null and blank are treated alike, so null against "  " is not a change.
	  if ((oldValue == null) && (newValue == null)) {
	   return returnValue;
	  }
	  if (((oldValue == null) || (oldValue.trim().length() == 0)) &&
	      ((newValue == null) || (newValue.trim().length() <= 0)))
	  {
	   returnValue = false;
	  }
	  else if (((oldValue == null) || (oldValue.trim().length() == 0)) && (newValue != null) && (newValue.trim().length() > 0))
	  {

	   returnValue = true;
	  }
	  else if ((oldValue != null) && (oldValue.trim().length() > 0) && ((newValue == null) || (newValue.trim().length() == 0)))
	  {

	   returnValue = true;
	  }
	  else if ((oldValue != null) && (newValue != null) && (!oldValue.equalsIgnoreCase(newValue)))
	  {


	   returnValue = true;
	  }

	  return returnValue;
	 }
	}
