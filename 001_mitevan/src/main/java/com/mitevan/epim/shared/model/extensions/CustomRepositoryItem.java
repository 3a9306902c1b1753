/*
 * Holds one repository item in memory: its state, error and audit columns, plus a map of attribute
 * values keyed by system names such as F_<format attribute id>. It turns that data into summary
 * display values, primary key strings and XML. Values come from a master item row or another item,
 * or are parsed from XML by convertItemAttrDataToHashMap, which reads back what
 * convertItemAttrDataToXmlString writes. Lookups by display name go through formatAttrHash, which
 * getPrimaryKeyValues fills from the repository metadata and getItemById passes on to the items it
 * fetches. The update methods change itemMap entries and hand the whole item to
 * RepositoryItemFacade.storeItem only when some value actually changed, using the session set with
 * setCurSession.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.shared.validation.ItemSearchCondition;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Implements ItemObject, so validation code can read values by attribute name, search for other
 * items with getItemIdByCondition and fetch them with getItemById. Equality and hashing use only
 * the item id, so two instances loaded for the same item count as equal whatever values they hold.
 */
public class CustomRepositoryItem implements ItemObject {

    /**
     * Only a master item fetches other items in getItemById; when this is false, that method
     * returns null for any id other than this item's own.
     */
    private boolean isMasterRepItem = true;
    private Long repositoryId = null;
    private Long itemId = null;
    private Long stagingItemId = null;
    private Long masterRepItemId = null;
    private Long hasErrorInd = null;
    private Long hasErrorInd1 = null;
    private Long hasErrorInd2 = null;
    private Long hasErrorInd3 = null;
    private Long hasErrorInd4 = null;
    private Long hasErrorInd5 = null;
    private Long overallErrorInd = null;
    private Long validationLevelInd = null;
    private Long securityContextValue = null;
    private Long syncAction = null;
    private Long syncActionDelete = null;
    private Long isDuplicate = null;
    private Long recordState = null;
    private String recordStateString = null;
    private Long productionState = null;
    private String productionStateString = null;
    private Long workflowState = null;
    private String workflowStateString = null;
    private String messageId = null;
    private String transactionId = null;
    private boolean isEditable = true;
    private boolean isDelistable = true;
    private boolean isDeletable = true;
    private boolean isStateTransitionEditable = true;
    private boolean isStateEditable = true;
    private boolean performDuplicateItemCheck = true; // check the item data of the item to see if it is duplicate on save
    private int overallState = 0;
    private Timestamp stateUpdateTime = null;
    private String stateUpdateMsg = null;
    /**
     * Attribute values keyed by system name: F_<id> for plain attributes, F_<id>_<languageExt> for
     * language variants, and L_<link id>:<name> for data copied in by addLinkedItemData. It stays
     * null after the no-argument and boolean constructors until setItemMap or addLinkedItemData
     * supplies a map.
     */
    private HashMap<String,CustomFormatAttrValue> itemMap = null;
    /**
     * Rebuilt from scratch by each setSummaryFieldsMap call. LinkedHashMap keeps the order in
     * which the summary attributes were visited.
     */
    private LinkedHashMap<String,SummaryFormatAttrValue> summaryFieldsMap = null;
    private Timestamp historyModificationDate = null;
    private String historyModifiedByLogin = "";
    private Long profileId = null;
    /**
     * Shared by every instance and used for the localized messages in exceptions and in summary
     * values.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    // pilot item id
    private Long pltItemId = null;

    // the modify action of the item (such as add, edit, delete)
    private String modifyAction = null;

	// sequence number if this is a sequence
	private String sequenceNum = null;

	// set this to false to not perform primary key column update upon save
	private boolean performPKColUpdate = true;

	// set this to false to not perform sequence generation upon save
	private boolean performSequenceGen = true;
	
	// this flag is true when saving was from syncIn
	private boolean fromSyncInAction = false;

    /**
     * Filled through addToPreSaveDiffList, which creates the list on first use.
     * alreadyHasPreSaveDiffList is a separate flag that this class only stores.
     */
    private List<RepositoryItemDiff> preSaveDiffList = null;
    private boolean alreadyHasPreSaveDiffList = false;

    //transient variable to carry format attribute hash map
    private HashMap<Long, BformatAttr> formatAttrHash = null;
    
   /**
    * Passed on to every item fetched by getItemById; otherwise only stored here.
    */
   private String nextLowerLevelKey = null;
   private String nextLowerLevelQuantityKey = null;
    
    /**
     * Repository metadata. getPrimaryKeyValues loads it lazily; getItemById and
     * getCodeSetDescriptionDataByFormatAttrName read it as it stands.
     */
    private MasterDetailObject masterDetailObject;
    
    /**
     * Session passed to every facade call in this class that searches, loads or stores items, so
     * it must be set before the update or search methods are called.
     */
    private Bsession curSession;
    
    /**
     * The facades are fetched once per instance. cleanUp drops only repDataFacade, so
     * getItemIdByCondition and getItemById cannot run on an item that has been cleaned up.
     */
    private RepositoryFacade repFacade = RepositoryFacade.getInstance();
    private RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
    private RepositoryItemFacade repItemFacade = RepositoryItemFacade.getInstance();

    private Timestamp creationDatetime;
    private int createdBy;
    private String createdByLogin;
    private Timestamp lastUpdateDatetime;
    private int lastUpdateBy;
    private String lastUpdateByLogin;
    private Timestamp attrLastUpdateDatetime;
    private int attrLastUpdateBy;
    private String attrLastUpdateByLogin;
    
    private boolean isPendingItem = false;
    
    private String ExternalSessionInfo = null;
    
    
    private boolean storeItemActionUndertaken =false;
    private String  storeItemActionUndertakenMsg = "";
    
    /**
     * Filled from the master row, with null read as 0. copyItemStates does not copy it.
     */
    private int globalInd =0;
    
    private Long mergedIntoItemId = null;
    
    private Long jobId = null;
    private String attrData = null;

    private HashMap<Long, HashMap<Long, Long>> errorItemMap = null;
    
    //contains linkids created for the item
    private Set<Long> linkIdSet = null;
    
    /**
     * The connection and statement are only held here for callers; nothing in this class opens,
     * uses or closes them.
     */
    Connection statusTmpInsertConn = null; 
    PreparedStatement statusTmpInsertSt = null;
    
    private String totalErrorMsgs = "";
    
    private BpendingRequest pendingRequest = null;
    
    private boolean isPREffectiveChange = true;

    /**
     * Leaves itemMap null, so the update and lookup methods return early until values are
     * supplied.
     */
    public CustomRepositoryItem(){};

    public CustomRepositoryItem(boolean isMasterItem){
        this.isMasterRepItem = isMasterItem;
    }

    /**
     * Copies the state, error and audit columns from the persisted row; Long audit user ids become
     * ints, with null read as 0 by getIntValue. itemMap starts empty, and the update methods
     * return early on an empty map, so values must be loaded before they do anything.
     */
    public CustomRepositoryItem(BmasterRepositoryItem masterRepositoryItem) {
        this.itemId = masterRepositoryItem.getItemId();
        this.repositoryId = masterRepositoryItem.getRepositoryId();
        this.stagingItemId = masterRepositoryItem.getStagingItemId();
        this.globalInd = getIntValue(masterRepositoryItem.getGlobalInd());
        this.validationLevelInd = getLongValue(masterRepositoryItem.getValidationLevelInd());
        this.securityContextValue = getLongValue(masterRepositoryItem.getSecurityContextValue());
        this.overallErrorInd = getLongValue(masterRepositoryItem.getOverallErrorInd());
        this.hasErrorInd = masterRepositoryItem.getHasErrorInd();
        this.hasErrorInd1 = masterRepositoryItem.getHasErrorInd1();
        this.hasErrorInd2 = masterRepositoryItem.getHasErrorInd2();
        this.hasErrorInd3 = masterRepositoryItem.getHasErrorInd3();
        this.hasErrorInd4 = masterRepositoryItem.getHasErrorInd4();
        this.hasErrorInd5 = masterRepositoryItem.getHasErrorInd5();
        this.syncAction = masterRepositoryItem.getSyncAction();
        this.syncActionDelete = masterRepositoryItem.getSyncActionDelete();
        this.isDuplicate = masterRepositoryItem.getIsDuplicate();
        this.recordState = masterRepositoryItem.getRecordState();
        this.productionState = masterRepositoryItem.getProductionState();
        this.workflowState = masterRepositoryItem.getWorkflowState();
        this.messageId = masterRepositoryItem.getMessageId();
        this.transactionId = masterRepositoryItem.getTransactionId();
        this.modifyAction = masterRepositoryItem.getModifyAction();
        this.stateUpdateTime = masterRepositoryItem.getStateUpdateTime();
        this.stateUpdateMsg = masterRepositoryItem.getStateUpdateMsg();
        this.creationDatetime = masterRepositoryItem.getCreationDatetime();
        this.createdBy = getIntValue(masterRepositoryItem.getCreatedBy());
        this.lastUpdateDatetime = masterRepositoryItem.getLastUpdateDatetime();
        this.lastUpdateBy = getIntValue(masterRepositoryItem.getLastUpdateBy());
        this.attrLastUpdateDatetime = masterRepositoryItem.getAttrLastUpdateDatetime();
        this.attrLastUpdateBy = getIntValue(masterRepositoryItem.getAttrLastUpdateBy());
        this.mergedIntoItemId = getLongValue(masterRepositoryItem.getMergedIntoItemId());
        this.itemMap = new HashMap<String, CustomFormatAttrValue>();
    }
    
    /**
     * Returns its argument unchanged, null included, so nullable Long columns pass through as they
     * are.
     */
    private static Long getLongValue ( Long value) {
    	Long retValue = null;
    	if ( value != null) {
    		retValue = value;
    	}
    	return retValue;
    }
    
    /**
     * Maps null to 0 and otherwise keeps only the low 32 bits through intValue.
     */
    private static int getIntValue ( Long value) {
    	int retValue = 0;
    	if ( value != null) {
    		retValue = value.intValue();
    	}
    	return retValue;
    }

    public void setJobId ( Long jobId) {
    	this.jobId = jobId;
    }

    public Long getJobId() {
    	return this.jobId;
    }

    public void setAttrData ( String data) {
    	this.attrData = data;
    }

    public String getAttrData() {
    	return this.attrData;
    }

    /**
     * Copies the state, error, audit and save-control fields of another item. It does not copy
     * itemMap, the editability flags, globalInd, summary data, metadata, the session, or ids such
     * as pltItemId, masterRepItemId, mergedIntoItemId and jobId. Callers that need those must set
     * them separately.
     */
    public void copyItemStates ( CustomRepositoryItem customRepositoryItem) {
    	this.itemId = customRepositoryItem.getItemId();
        this.repositoryId = customRepositoryItem.getRepositoryId();
        this.stagingItemId = customRepositoryItem.getStagingItemId();
        this.hasErrorInd = customRepositoryItem.getHasErrorInd();
        this.hasErrorInd1 = customRepositoryItem.getHasErrorInd1();
        this.hasErrorInd2 = customRepositoryItem.getHasErrorInd2();
        this.hasErrorInd3 = customRepositoryItem.getHasErrorInd3();
        this.hasErrorInd4 = customRepositoryItem.getHasErrorInd4();
        this.hasErrorInd5 = customRepositoryItem.getHasErrorInd5();
        this.overallErrorInd = customRepositoryItem.getOverallErrorInd();
        this.validationLevelInd = customRepositoryItem.getValidationLevelInd();
        this.securityContextValue = customRepositoryItem.getSecurityContextValue();
        this.syncAction = customRepositoryItem.getSyncAction();
        this.syncActionDelete = customRepositoryItem.getSyncActionDelete();
        this.isDuplicate = customRepositoryItem.getIsDuplicate();
        this.recordState = customRepositoryItem.getRecordState();
        this.productionState = customRepositoryItem.getProductionState();
        this.workflowState = customRepositoryItem.getWorkflowState();
        this.messageId = customRepositoryItem.getMessageId();
        this.transactionId = customRepositoryItem.getTransactionId();        
        this.modifyAction = customRepositoryItem.getModifyAction();
        this.stateUpdateTime = customRepositoryItem.getStateUpdateTime();
        this.stateUpdateMsg = customRepositoryItem.getStateUpdateMsg();
        this.creationDatetime = customRepositoryItem.getCreationDatetime();
        this.createdBy = customRepositoryItem.getCreatedBy();
        this.lastUpdateDatetime = customRepositoryItem.getLastUpdateDatetime();
        this.lastUpdateBy = customRepositoryItem.getLastUpdateBy();
        this.attrLastUpdateDatetime = customRepositoryItem.getAttrLastUpdateDatetime();
        this.attrLastUpdateBy = customRepositoryItem.getAttrLastUpdateBy();
        this.performPKColUpdate = customRepositoryItem.getPerformPKColUpdate();
        this.performSequenceGen = customRepositoryItem.getPerformSequenceGen();
        this.fromSyncInAction = customRepositoryItem.getFromSyncInAction();
    }
    /**
     * Builds a separate itemMap holding a new CustomFormatAttrValue made from each source value
     * under the same key, so replacing an entry in one map leaves the other alone. formatAttrHash,
     * masterDetailObject and curSession are not carried over, so name lookups on the copy return
     * null until they are set.
     */
    public CustomRepositoryItem(CustomRepositoryItem customRepositoryItem) {
    	this.copyItemStates(customRepositoryItem);
        this.itemMap = new HashMap<String, CustomFormatAttrValue>();
        // A null or empty source map leaves the new item with an empty map, never a null one.
        if ( customRepositoryItem.getItemMap() == null || customRepositoryItem.getItemMap().size() <= 0) {
        	return;
        }
        Iterator<String> iter = customRepositoryItem.getItemMap().keySet().iterator();
        while (iter.hasNext()) {
        	String f_name = iter.next();
        	CustomFormatAttrValue cfa = customRepositoryItem.getItemMap().get(f_name);
        	CustomFormatAttrValue newCfa = new CustomFormatAttrValue (cfa);
        	this.itemMap.put(f_name,newCfa);
        }
    }

    public void setItemMap ( HashMap<String, CustomFormatAttrValue> inItemMap ) {
        this.itemMap = inItemMap;
    }

    /**
     * Rebuilds summaryFieldsMap from the repository's summary attributes, taking values from the
     * given map rather than from itemMap. Each entry is keyed like an itemMap key and holds a
     * display name, a display value and a sequence number.
     */
    public void setSummaryFieldsMap ( HashMap<String, CustomFormatAttrValue> itemMap, Bsession bsession) throws Exception {
        // The map is replaced before any early return. An empty input map, missing metadata or no
        // summary attributes therefore leave an empty summary rather than the previous one.
        this.summaryFieldsMap = new LinkedHashMap<String, SummaryFormatAttrValue>();

        if ( itemMap == null || itemMap.size() <= 0 ) {
            return;
        }

        MasterDetailObject repoObj = repFacade.getMasterDetail(this.repositoryId, bsession);

        if ( repoObj == null ) {
            return;
        }

        OrderedHashMap<Long, BsummaryAttr> summeryAttrHash = repoObj.getSummeryAttrHash();
        String fName = null;
        String dispName = null;
        BlinkRelationship lrObj = null;
        BformatAttr faObj = null;
        SummaryFormatAttrValue sfav = null;
        CustomFormatAttrValue cfav = null;

        if ( summeryAttrHash == null ) {
            return;
        }
        Collection<BsummaryAttr> summaryAttrList = summeryAttrHash.values();
        Iterator<BsummaryAttr> attrIter = summaryAttrList.iterator();
        while (attrIter.hasNext()){
            BsummaryAttr sa = attrIter.next();
            lrObj = sa.getBlinkRelationship();
            faObj = sa.getBformatAttr();
            // Summary attributes without a format attribute are skipped entirely.
            if ( faObj == null ){
                continue;
            }	            	
            // Key example: format attribute 42 gives F_42. Reached through link relationship 7
            // into master repository 3, it becomes r7m3F_42, and the display name gets the link
            // name in brackets in front of the attribute name. The key must match the one used
            // when the linked values were put into the given map.
            fName = "F_" + sa.getBformatAttr().getFormatAttrId();
            dispName = (lrObj != null ? "[" + lrObj.getName() + "]" : "") + sa.getBformatAttr().getName();
            if ( lrObj != null ) {
                fName = "r" + lrObj.getLinkRelationshipId().longValue()+"m"+lrObj.getBmasterRepository().getMasterRepositoryId().longValue()+fName;
            }
            cfav = itemMap.get(fName);
            // A missing sequence number becomes 999.
            int seq = sa.getSeqNum() == null ? 999 : sa.getSeqNum().intValue();
            String finalVal = null;
            // A missing entry or a null value is shown as the empty string, so every summary
            // attribute still gets an entry.
            String val = cfav != null ? cfav.getValue() : "";
            val = val == null ? "" : val;
            finalVal = val;
            // Code set attributes show the code and its description from the cached code set map.
            // Value US with description United States gives US-United States, escaped. When the
            // description is empty, missing or equal to the code ignoring case, only the escaped
            // code is shown.
            if ( faObj.getBcodeSet() != null ) {
                String codeSetDesc = "";
                HashMap<String, CustomCodeSetDetailObject> customCodeSetDetailMap = DataCacheManager.getCustomCodeSetDetailMap(faObj.getBcodeSet().getCodeSetId(), bsession);
                if ( customCodeSetDetailMap != null ) {
                    CustomCodeSetDetailObject ccsdo = customCodeSetDetailMap.get(val);
                    if ( ccsdo != null ) {
                        codeSetDesc = ccsdo.getCodeSetDetail().getDescription(bsession.getLanguage());
                    }
                }
                if ( codeSetDesc != null && codeSetDesc.length() > 0 && !codeSetDesc.equalsIgnoreCase(val) ) {
                    finalVal = XMLUtils.parseString(val + "-" + codeSetDesc);
                } else {
                    finalVal = XMLUtils.parseString(val);
                }
            } else if ( faObj.getDataType() != null && faObj.getDataType().equals("BOOLEAN")) {
                // Boolean values 1 and 0 become the localized yes and no labels, with Yes and No
                // as fallback text. Any other value is shown escaped.
                if ( val == null )
                    finalVal = "";
                else if ( val.equals("1"))
                    finalVal = envMgr.getMessageByLocale("yes.label", bsession, "Yes");
                else if ( val.equals("0"))
                    finalVal = envMgr.getMessageByLocale("no.label", bsession, "No");
                else
                    finalVal = XMLUtils.parseString(val);
            } else if ( faObj.getCustomWidgetInd() != null && faObj.getCustomWidgetInd().intValue() == 12) {
                // Attributes with custom widget indicator 12 are shown escaped, without the link
                // check below.
                finalVal = XMLUtils.parseString(val);
            } else if ( val.trim().toLowerCase().startsWith("http://") || val.trim().toLowerCase().startsWith("https://") ) {
                String htmlVal = forValidXMLString(val);
                String scriptVal = forValidXMLString(forJavaScriptString(val));
                finalVal = htmlVal + " <input type=\"button\" value=\"" + envMgr.getMessageByLocale("button.go", bsession) + "\" title=\"" + htmlVal + "\" onclick=\"openNewWindow('','" + scriptVal + "',.85);return false;\"/>";
            } else {
                //escape special characters like &, < in the data.
                finalVal = XMLUtils.parseString(val);
            }
            
            sfav = new SummaryFormatAttrValue ( dispName, finalVal, seq);
            this.summaryFieldsMap.put(fName,sfav);
        }
    }

    private static String forJavaScriptString(String source) {
        StringBuilder dest = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                dest.append('\\').append(c);
            } else if (c == '\n') {
                dest.append("\\n");
            } else if (c == '\r') {
                dest.append("\\r");
            } else if (c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                dest.append(String.format("\\u%04x", (int) c));
            } else {
                dest.append(c);
            }
        }
        return dest.toString();
    }

    public LinkedHashMap<String,SummaryFormatAttrValue> getSummaryFieldsMap () {
        return summaryFieldsMap;
    }

    /**
     * Returns the item's primary key values in the order of each format attribute's pkeySeqNum,
     * reading them through getDataByFormatAttrName. It loads and caches masterDetailObject and
     * formatAttrHash on the item when they are missing, which also makes later lookups by display
     * name work. repositoryId must be set for that load.
     */
    public ArrayList<String> getPrimaryKeyValues( Bsession bsession ) throws Exception {
        ArrayList<String> returnList = new ArrayList<String>();

        HashMap<Long, String> tempMap = new HashMap<Long, String>();
        if ( getMasterDetailObject() == null) {
            this.setMasterDetailObject(repFacade.getMasterDetail(getRepositoryId(), bsession));
        }
        MasterDetailObject mdo = getMasterDetailObject();
        if ( getFormatAttrHash() == null )
        	setFormatAttrHash(mdo.getFormatAttrMap());
        if ( mdo.getRepositoryFmtAttrMappingList() == null || mdo.getRepositoryFmtAttrMappingList().size() <= 0 ) {
            return returnList;
        }
        Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();
        while (iter.hasNext()) {
            BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
            Long pkeySeqNum = fmtAttrMapping.getBformatAttr().getPkeySeqNum();
            // Attributes with no sequence number, or one of zero or less, are not part of the key.
            if ( pkeySeqNum == null || pkeySeqNum.intValue() <= 0 ) {
                continue;
            }
            String value = getDataByFormatAttrName ( fmtAttrMapping.getBformatAttr().getName());
            // When two attributes share a sequence number, only the later one is kept.
            tempMap.put ( pkeySeqNum, value);
        }	

        // Positions are read as 1 to n, where n is the number of distinct sequence numbers, so the
        // numbers are expected to run from 1 without gaps. With numbers 1 and 3, the list holds
        // the value for 1 and then null.
        if ( tempMap.size() > 0 ) {
            for ( int i=0; i< tempMap.size(); i++ ) {
                returnList.add(i, tempMap.get(new Long(i+1)));
            }
            return returnList;
        } else {
            return returnList;
        }

    }

  /**
   * Joins the primary key values with a comma and a space, so values A and B give "A, B". A null
   * value appears as the text null, and no key values give the empty string.
   */
  public String getPrimaryKeyString( Bsession bsession ) throws Exception {
      ArrayList<String> pkValues = getPrimaryKeyValues(bsession);
      String pkStr = new String();
      if ( pkValues != null ) {
          Iterator<String> pkIter = pkValues.iterator();
          while(pkIter.hasNext()) {
              String pKey = pkIter.next();
              // The separator depends on the text built so far, so an empty first value adds no
              // comma: values "" and B give "B".
              if ( pkStr.length() != 0 ) {
                  pkStr += ", ";
              }
              pkStr += pKey;
          }
          return pkStr;
      } else {
          return pkStr;
      }
  }

  public HashMap<String,CustomFormatAttrValue> getItemMap () {
      return itemMap;
  }

  public boolean getIsMasterRepItem () {
      return isMasterRepItem;
  }

  public void setIsMasterRepItem ( boolean value ) {
      this.isMasterRepItem = value;
  }

  public boolean getIsEditable() {
      return isEditable;
  }

  public void setIsEditable ( boolean value ) {
      this.isEditable = value;
  }

  public Timestamp getStateUpdateTime () {
      return stateUpdateTime;
  }

  public void setStateUpdateTime ( Timestamp value ) {
      this.stateUpdateTime = value;
  }
  
  public Timestamp getHistoryModificationDate () {
		return historyModificationDate;
	}
	public void setHistoryModificationDate ( Timestamp value ) {
		this.historyModificationDate = value;
	}
	
	public String getHistoryModifiedByLogin  () {
		return historyModifiedByLogin;
	}
	
	public void setHistoryModifiedByLogin  ( String value ) {
		this.historyModifiedByLogin = value;
	}
	

  public String getStateUpdateMsg () {
      return stateUpdateMsg;
  }

  public void setStateUpdateMsg ( String value ) {
      this.stateUpdateMsg = value;
  }

  public int getOverallState () {
      return this.overallState;
  }
  public void setOverallState ( int value ) {
      this.overallState = value;
  }

  public Long getHasErrorInd() {
      return this.hasErrorInd;
  }

  public void setHasErrorInd ( Long inHasErrorInd ) {
      this.hasErrorInd = inHasErrorInd;
  }

  public Long getHasErrorInd1() {
      return this.hasErrorInd1;
  }

  public void setHasErrorInd1 ( Long inHasErrorInd ) {
      this.hasErrorInd1 = inHasErrorInd;
  }

  public Long getHasErrorInd2() {
      return this.hasErrorInd2;
  }

  public void setHasErrorInd2 ( Long inHasErrorInd ) {
      this.hasErrorInd2 = inHasErrorInd;
  }

  public Long getHasErrorInd3() {
      return this.hasErrorInd3;
  }

  public void setHasErrorInd3 ( Long inHasErrorInd ) {
      this.hasErrorInd3 = inHasErrorInd;
  }

  public Long getHasErrorInd4() {
      return this.hasErrorInd4;
  }

  public void setHasErrorInd4 ( Long inHasErrorInd ) {
      this.hasErrorInd4 = inHasErrorInd;
  }

  public Long getHasErrorInd5() {
      return this.hasErrorInd5;
  }

  public void setHasErrorInd5 ( Long inHasErrorInd ) {
      this.hasErrorInd5 = inHasErrorInd;
  }

  public Long getItemId() {
      return this.itemId;
  }

  public void setItemId ( Long inItemId ) {
      this.itemId = inItemId;
  }

  public Long getPltItemId() {
      return this.pltItemId;
  }

  public void setPltItemId ( Long inItemId ) {
      this.pltItemId = inItemId;
  }

  public Long getMergedIntoItemId() {
      return this.mergedIntoItemId;
  }

  public void setMergedIntoItemId ( Long inItemId ) {
      this.mergedIntoItemId = inItemId;
  }

  public Long getMasterRepItemId() {
      return this.masterRepItemId;
  }

  public void setMasterRepItemId ( Long inMasterRepItemId ) {
      this.masterRepItemId = inMasterRepItemId;
  }

  public Long getRepositoryId() {
      return this.repositoryId;
  }

  public void setRepositoryId ( Long inRepositoryId ) {
      this.repositoryId = inRepositoryId;
  }

  public Long getSyncAction() {
      return this.syncAction;
  }

  public Long getSyncActionDelete() {
      return this.syncActionDelete;
  }

  public void setSyncAction ( Long inSyncAction ) {
      this.syncAction = inSyncAction;
  }

  public Long getRecordState() {
      return this.recordState;
  }

  public void setRecordState ( Long inRecordState ) {
      this.recordState = inRecordState;
  }

  public String getRecordStateString() {
      return this.recordStateString;
  }

  public void setRecordStateString ( String inRecordStateString ) {
      this.recordStateString = inRecordStateString;
  }

  public String getProductionStateString() {
      return this.productionStateString;
  }

  public void setProductionStateString ( String inProductionStateString ) {
      this.productionStateString = inProductionStateString;
  }

  public Long getProductionState() {
      return this.productionState;
  }

  public void setProductionState ( Long inProductionState ) {
      this.productionState = inProductionState;
  }

  public Long getWorkflowState() {
      return this.workflowState;
  }

  public void setWorkflowState ( Long inWorkflowState ) {
      this.workflowState = inWorkflowState;
  }

  public String getWorkflowStateString() {
      return this.workflowStateString;
  }

  public void setWorkflowStateString ( String inWorkflowStateString ) {
      this.workflowStateString = inWorkflowStateString;
  }

  public String getMessageId() {
      return this.messageId;
  }

  public void setMessageId ( String inMessageId ) {
      this.messageId = inMessageId;
  }

  public String getTransactionId() {
      return this.transactionId;
  }

  public String getModifyAction() {
	 return this.modifyAction;
  }

  public void setTransactionId ( String inTransactionId ) {
      this.transactionId = inTransactionId;
  }

  public void setModifyAction ( String inStr) {
	  this.modifyAction = inStr;
  }

  public boolean getPerformDuplicateItemCheck () {
      return this.performDuplicateItemCheck;
  }
  public void setPerformDuplicateItemCheck ( boolean value ) {
      this.performDuplicateItemCheck = value;
  }

  public Long getIsDuplicate() {
      return isDuplicate;
  }

  public void setIsDuplicate(Long isDuplicate) {
      this.isDuplicate = isDuplicate;
  }

  /**
   * Items are equal only when both have ids with the same int value. An item without an id is
   * equal to nothing, not even itself.
   */
  public boolean equals(Object obj) {
      if ((obj != null) && (obj instanceof CustomRepositoryItem) && (((CustomRepositoryItem)obj).getItemId()!=null) && (this.getItemId() != null) && (((CustomRepositoryItem)obj).getItemId().intValue() == this.getItemId().intValue())) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * Consistent with equals: the int value of the id, or 0 when there is none.
   */
  public int hashCode() {
      if (this.itemId != null) {
          return itemId.intValue();
      } else {
          return 0;
      }
  }

  /**
   * Resets only hasErrorInd, not the numbered or overall indicators, and empties each attribute's
   * error list.
   */
  public void clearErrors() {
      this.setHasErrorInd(new Long(0));
      if ( this.itemMap != null ) {
          Iterator<String> iter = this.itemMap.keySet().iterator();
          while (iter.hasNext()) {
              CustomFormatAttrValue obj = this.itemMap.get(iter.next());
              if ( obj != null ) {
                  obj.clearErrorList();
              }
          }
      }
  }

  public boolean isDeletable() {
      return isDeletable;
  }

  public void setDeletable(boolean isDeletable) {
      this.isDeletable = isDeletable;
  }

  public boolean isDelistable() {
      return isDelistable;
  }

  public void setDelistable(boolean isDelistable) {
      this.isDelistable = isDelistable;
  }

  public boolean isStateTransitionEditable() {
      return isStateTransitionEditable;
  }

  public void setStateTransitionEditable(boolean isStateTransitionEditable) {
      this.isStateTransitionEditable = isStateTransitionEditable;
  }

  public void setEditable(boolean isEditable) {
      this.isEditable = isEditable;
  }

  public boolean isStateEditable() {
      return isStateEditable;
  }

  public void setStateEditable(boolean isStateEditable) {
      this.isStateEditable = isStateEditable;
  }

  public Long getProfileId() {
      return profileId;
  }

  public void setProfileId(Long profileId) {
      this.profileId = profileId;
  }
  
  public HashMap<Long, BformatAttr> getFormatAttrHash() {
		return formatAttrHash;
	}
  public void setFormatAttrHash(HashMap<Long, BformatAttr> formatAttrHash) {
		this.formatAttrHash = formatAttrHash;
	}
  
	public Bsession getCurSession() {
		return curSession;
	}
	
	public void setCurSession(Bsession curSession) {
		this.curSession = curSession;
	}
	
	public MasterDetailObject getMasterDetailObject() {
		return masterDetailObject;
	}
	public void setMasterDetailObject(MasterDetailObject masterDetailObject) {
		this.masterDetailObject = masterDetailObject;
	}
  
    public boolean isPendingItem() {
        return isPendingItem;
    }

    public void setPendingItem ( boolean isPendingItem) {
        this.isPendingItem = isPendingItem;
    }

    public String getExternalSessionInfo() {
        return this.ExternalSessionInfo;
    }
    
    public void setExternalSessionInfo ( String info ) {
        this.ExternalSessionInfo = info;
    }

  // return a map of <Name, value> pairs
  public HashMap<String, String> getDataByFormatAttrName(Collection<String> formatAttrNameList)
      throws Exception
  {
      // Names unknown to formatAttrHash are left out of the result, while known names without a
      // value map to null, so callers can tell the two apart with containsKey. Only plain F_<id>
      // keys are read, never language variants.
      HashMap<String, String> dataHash = new HashMap<String, String>();

      if (itemMap == null || itemMap.size() == 0 || formatAttrNameList == null || formatAttrNameList.size() == 0) {
      	return dataHash;
      }
      
      Iterator<String> nameIter = formatAttrNameList.iterator();
    	  while (nameIter.hasNext()) {
              String name = nameIter.next();
              Long formatAttrId = getFormatAttrIdByName(name);
              if (formatAttrId == null) {
                  continue;
              }
          
              String key = "F_" + String.valueOf(formatAttrId);
              CustomFormatAttrValue cfaValue = itemMap.get(key);
              if (cfaValue == null) {
                  dataHash.put(name, null);
              } else {
        	  	  dataHash.put(name, cfaValue.getValue());
              }
          }
          return dataHash;
  }
  	
  /**
   * Reads the value without a language suffix, under the same rules as the two-argument form.
   */
  public String getDataByFormatAttrName(String formatAttrName)
    throws Exception
  {
      String languageExt = null;
      return getDataByFormatAttrName(formatAttrName, languageExt);
  }

  /**
   * Resolves the display name to an id through formatAttrHash and reads itemMap at F_<id>, or at
   * F_<id>_<languageExt> when a suffix is given: id 42 with en reads F_42_en. It returns null for
   * a missing entry and throws for a name not found in formatAttrHash.
   */
  public String getDataByFormatAttrName(String formatAttrName, String languageExt)
      throws Exception
  {
      
	  // The null return for an empty itemMap comes before the name check, so an unknown name only
	  // throws when the map holds values.
	  if (itemMap == null || itemMap.size() == 0 || formatAttrName == null || formatAttrName.length() == 0) {
		  return null;
	  }
	  
	  Long formatAttrId = getFormatAttrIdByName(formatAttrName);
		if (formatAttrId == null) {
			throw new Exception("'" + formatAttrName + "' " + envMgr.getMessageByLocale("catalog.validation.error.format.attr.name.unknown", null));
		}

    	  String key = "F_" + String.valueOf(formatAttrId);
    	  if(languageExt!=null && languageExt.length()>0){
    		  key += "_"+languageExt;
    	  }
    	  CustomFormatAttrValue cfaValue = itemMap.get(key);
    	  if (cfaValue == null) {
    		  return null;
    	  } else {
    		  return cfaValue.getValue();
    	  }
  }
  
  /**
   * Reads by system name directly, without consulting formatAttrHash, so it works even when that
   * hash is unset. Returns null for any missing input or entry.
   */
  public String getDataByFormatAttrSystemName(String fName)
      throws Exception
  {

      if (itemMap == null || itemMap.size() == 0 || fName == null || fName.length() == 0) {
          return null;
      }

      CustomFormatAttrValue cfaValue = itemMap.get(fName);
      if ( cfaValue == null ) {
          return null;
      } else {
          return cfaValue.getValue();
      }
  }

  /**
   * Performs the same lookup as getDataByFormatAttrName. When masterDetailObject is set and the
   * attribute has a code set, it returns the description of the matching code set detail, fetched
   * through ProfileFacade, instead of the stored code. Without metadata, or for an attribute
   * without a code set, the stored value is returned.
   */
  public String getCodeSetDescriptionDataByFormatAttrName(String formatAttrName, Bsession bsession)
      throws Exception
  {

      if (itemMap == null || itemMap.size() == 0 || formatAttrName == null || formatAttrName.length() == 0) {
          return null;
      }

      Long formatAttrId = getFormatAttrIdByName(formatAttrName);
      if (formatAttrId == null) {
          throw new Exception("'" + formatAttrName + "' " + envMgr.getMessageByLocale("catalog.validation.error.format.attr.name.unknown", null));
      }

      String key = "F_" + String.valueOf(formatAttrId);
      CustomFormatAttrValue cfaValue = itemMap.get(key);
      if ( cfaValue == null ) {
          return null;
      } else {
          String result = cfaValue.getValue();
          if ( this.masterDetailObject != null ) {
              BformatAttr myAttr = this.masterDetailObject.getBformatAttr(formatAttrId);
              if ( myAttr != null && myAttr.getBcodeSet() != null && myAttr.getBcodeSet().getCodeSetId() != null ) {
                  // The description is read without a language, unlike setSummaryFieldsMap, which
                  // passes the session language.
                  BcodeSetDetail codeSetDetail = ProfileFacade.getInstance().getCodeSetDetail(myAttr.getBcodeSet().getCodeSetId(), cfaValue.getValue(), bsession);
                  result = codeSetDetail.getDescription();

              }

          }
          return result;
      }
  }

  /**
   * Scans formatAttrHash linearly and compares names exactly, case included; the first match wins.
   * Returns null when the name is empty, no hash is set or nothing matches, which callers turn
   * into an exception or a skipped entry.
   */
  private Long getFormatAttrIdByName(String attrName) {
      Long formatAttrId = null;

      if (attrName == null || attrName.length() == 0) {
          return formatAttrId;
      }

      if ( this.formatAttrHash == null || this.formatAttrHash.values() == null) {
    	  return formatAttrId;
      }
      
      Iterator<BformatAttr> iter = this.formatAttrHash.values().iterator();
      while (iter.hasNext()){
          BformatAttr formatAttr = iter.next();
          if (formatAttr.getName().equals(attrName)) {
              formatAttrId = formatAttr.getFormatAttrId();
              break;
          }
      }
      
      return formatAttrId;
  }
  
  public String getNextLowerLevelKey() {
      return nextLowerLevelKey;
  }

  public void setNextLowerLevelKey(String nextLowerLevelKey) {
      this.nextLowerLevelKey = nextLowerLevelKey;
  }

  public String getNextLowerLevelQuantityKey() {
      return nextLowerLevelQuantityKey;
  }

  public void setNextLowerLevelQuantityKey(String nextLowerLevelQuantityKey) {
      this.nextLowerLevelQuantityKey = nextLowerLevelQuantityKey;
  }

  /**
   * Finds the ids of items in the snapshot view B_SNAPSHOT_<repositoryId> that match the
   * conditions, joined by AND or OR according to isANDIndicator. An unknown attribute name throws
   * before any query runs.
   */
  public Collection<Long> getItemIdByCondition(Collection<ItemSearchCondition> conditions, boolean isANDIndicator) throws Exception
  {
  	Collection<Long> idList = new ArrayList<Long>();
  	SearchCondition[] conditionArray = null;
	if(conditions != null){
		// The array has one slot per condition, so a skipped null condition leaves its slot null.
		// With null conditions, the array itself is null.
		conditionArray = new SearchCondition[conditions.size()];
		Iterator<ItemSearchCondition> iter = conditions.iterator();
		int count = 0;
		while(iter.hasNext()){
			ItemSearchCondition iCondition = iter.next();
			
			if ( iCondition == null )
				continue;
			
            SearchCondition sCondition = new SearchCondition();
            Long formatAttrId = getFormatAttrIdByName(iCondition.getAttributeName());
            
            if (formatAttrId == null) {
                throw new Exception("'" + iCondition.getAttributeName() + "' " + envMgr.getMessageByLocale("catalog.validation.error.format.attr.name.unknown", null));
            }            	
            // Each condition compares the F_<id> column as VARCHAR, whatever the attribute's data
            // type, using the caller's operator, value and case setting.
            sCondition.setAttributeName("F_" + String.valueOf(formatAttrId));
            sCondition.setDataType("VARCHAR");
            sCondition.setOperator(iCondition.getOperator());
            sCondition.setValue(iCondition.getValue());
            sCondition.setCaseInsensitiveSearch ( new Boolean ( iCondition.getCaseInsensitiveSearch()));
            conditionArray[count] = sCondition;
			count++;
		}
	}
  	
      String viewName = "B_SNAPSHOT_" + this.repositoryId;
      // curSession must be set. The view name is built from repositoryId alone.
      idList = repDataFacade.getItemIdList("SELECT ITEM_ID FROM " + viewName, conditionArray, isANDIndicator, false, curSession);
      
  	return idList;
      
  }

  /**
   * Returns this instance for its own id; for any other id it loads the item, but only when this
   * is a master item. A null argument gives null, and this item's own id must be set, because it
   * is unboxed for the comparison.
   */
  public ItemObject getItemById(Long itemObjId)
  	throws Exception
  {
      CustomRepositoryItem item = null;
      if (itemObjId == null)
      	return null;
      
  	// A matching id returns this same instance rather than a fresh load, so its unsaved changes
  	// are what the caller sees.
  	if (itemObjId.longValue() == this.itemId.longValue()){
  		return this;
  	} else {
	    if (this.isMasterRepItem) {
	        item = repDataFacade.getItem(itemObjId, masterDetailObject, curSession);
	    }
	    // The fetched item gets this item's session, metadata, format attribute hash and lookup
	    // keys, so name lookups and further getItemById calls work on it. Nothing fetched gives null.
	    if (item != null) {
	        item.setNextLowerLevelKey(nextLowerLevelKey);
	        item.setNextLowerLevelQuantityKey(nextLowerLevelQuantityKey);
	        item.setCurSession(curSession);
	        item.setMasterDetailObject(masterDetailObject);
	        item.setFormatAttrHash(formatAttrHash);
	    }
	    return item;
  	}
  }

    /**
     * Empties each attribute's error list, then drops the value map, metadata, session and data
     * facade. Every map entry must be non-null here. Afterwards the item has no values and cannot
     * search for or fetch other items.
     */
    public void cleanUp() throws Exception {
        if (this.itemMap != null) {
            Iterator<String> iter = this.itemMap.keySet().iterator();
            while (iter.hasNext()) {
                CustomFormatAttrValue fav = itemMap.get(iter.next());
                fav.clearErrorList();
            }                                 
        }
        this.itemMap = null;
        this.formatAttrHash = null;
        this.masterDetailObject = null;
        this.curSession = null;
        this.repDataFacade = null;
    }

	public Timestamp getCreationDatetime() {
		return creationDatetime;
	}

	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public String getCreatedByLogin() {
		return createdByLogin;
	}

	public void setCreatedByLogin(String createdByLogin) {
		this.createdByLogin = createdByLogin;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public String getLastUpdateByLogin() {
		return lastUpdateByLogin;
	}

	public void setLastUpdateByLogin(String lastUpdateByLogin) {
		this.lastUpdateByLogin = lastUpdateByLogin;
	}

	public int getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(int lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Timestamp getAttrLastUpdateDatetime() {
		return attrLastUpdateDatetime;
	}

	public void setAttrLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.attrLastUpdateDatetime = lastUpdateDatetime;
	}

	public void setMasterRepItem(boolean isMasterRepItem) {
		this.isMasterRepItem = isMasterRepItem;
	}

    /**
     * Applies the values without triggering external functions; see the three-argument form.
     */
    public void updateItemDataByFormatAttrHash(HashMap<String, String> formatAttrDataHash)
        throws Exception
    {
        boolean triggerExternalFunction = false;
        this.updateItemDataByFormatAttrHash(formatAttrDataHash, triggerExternalFunction);
    }
	
  /**
   * Same as the three-argument form, with no local session.
   */
  public void updateItemDataByFormatAttrHash(HashMap<String, String> formatAttrDataHash, boolean triggerExternalFunction)
  	throws Exception
  {
      this.updateItemDataByFormatAttrHash(formatAttrDataHash, triggerExternalFunction, null);
  }
	
  /**
   * Sets several attribute values from a map whose keys are system names like F_42 or display
   * names, and stores the item once if any value changed. A null value clears a value that is set,
   * a new key adds an entry, and an equal value is left alone. No editability check is made here,
   * and an empty itemMap or input map makes this do nothing.
   */
  public void updateItemDataByFormatAttrHash(HashMap<String, String> formatAttrDataHash, boolean triggerExternalFunction, Session localSession)
  	throws Exception
  {
	  
	  if (this.itemMap == null || this.itemMap.size() == 0 || formatAttrDataHash == null || formatAttrDataHash.size() == 0) {
      	return;
      }
	  
	  Iterator<String> nameIter = formatAttrDataHash.keySet().iterator();
      boolean updateItem = false;
    	  Long formatAttrId = null;
    	  String key = "";
	       while (nameIter.hasNext()){
	          String name = nameIter.next();
	          key = "";
	          
	          // A system name must parse and must appear in formatAttrHash, which therefore has to
	          // be set. A parse failure is treated like an unknown name and leads to the exception
	          // below.
	          if (name.startsWith("F_")) {
	              try {
	                  formatAttrId = EPIMUtility.getFormatAttrIdFromFName(name);
                      if ( this.formatAttrHash.get( formatAttrId ) == null ) {
                          formatAttrId = null;
                      }
	                  if ( formatAttrId != null )
	              	  key = name;
	              } catch (Exception e) {
	        	  	formatAttrId = null;
	              }
	          } else {
              	// Display names go through getFormatAttrIdByName; an unknown one gives a null id
              	// and the exception below.
              	formatAttrId = getFormatAttrIdByName(name);
              	key = "F_" + String.valueOf(formatAttrId);
	          }
	          
      		  // Throws on the first unknown name. Entries handled earlier in the map's iteration
      		  // order stay changed in memory, but nothing is stored.
      		  if (formatAttrId == null) {
      			  throw new Exception("'" + name + "' " + envMgr.getMessageByLocale("catalog.validation.error.format.attr.name.unknown", null));
      		  }
      		  CustomFormatAttrValue cfaValue = this.itemMap.get(key);
      		  String newValue = null;
      		  // The new value is the map value's toString, so only null counts as clearing; an
      		  // empty string is stored as an empty value.
      		  if ( formatAttrDataHash.get(name) != null ) {
      			  newValue = formatAttrDataHash.get(name).toString();
      		  }
      		  if (newValue == null) {
      		      if ( cfaValue != null && cfaValue.getValue() != null ) {
      		          cfaValue.setValue(newValue);
      		          updateItem = true;           
      		      }
      		      continue;
      		  }
      		  if (cfaValue == null) {
      		      // A new entry is only added to a map that already holds values, because an empty
      		      // itemMap made the method return at the top.
      		      cfaValue = new CustomFormatAttrValue(key, newValue);
      		      this.itemMap.put(key, cfaValue);
      		      updateItem = true; 
      		      continue;
      		  }
      		  if (!newValue.equals(cfaValue.getValue())) {
      		      cfaValue.setValue(newValue);
      		      updateItem = true;
      		  }
	      }
	      
	      // Stores once, after all entries are applied. localSession only chooses which storeItem
	      // overload runs; both calls receive curSession.
	      if (updateItem) {
	      	  if(localSession != null)
	      		  this.repItemFacade.storeItem(this, false, triggerExternalFunction, null, curSession);
	          else
	          	  this.repItemFacade.storeItem(this, triggerExternalFunction, curSession);
	      }
	      return;
  }
  
  /**
   * Same as the two-argument form, without triggering external functions.
   */
  public void updateItemDataByFormatAttrSystemNameHash(HashMap<String, String> formatAttrDataHash) throws Exception {
      boolean triggerExternalFunction = false;
      this.updateItemDataByFormatAttrSystemNameHash(formatAttrDataHash, triggerExternalFunction);
  }
  
  /**
   * Works like updateItemDataByFormatAttrHash, but every key must be a system name. A key that
   * cannot be parsed throws straight from EPIMUtility.getFormatAttrIdFromFName instead of becoming
   * the unknown-name exception. formatAttrHash must be set.
   */
  public void updateItemDataByFormatAttrSystemNameHash(HashMap<String, String> formatAttrDataHash, boolean triggerExternalFunction)
  throws Exception {
	  if (this.itemMap == null || this.itemMap.size() == 0 || formatAttrDataHash == null || formatAttrDataHash.size() == 0) {
      	return;
      }
	  
	  Iterator<String> nameIter = formatAttrDataHash.keySet().iterator();
      boolean updateItem = false;
      while (nameIter.hasNext()){
	      String fName = nameIter.next();
	      Long formatAttrId = null;
          formatAttrId = EPIMUtility.getFormatAttrIdFromFName(fName);
          if ( this.formatAttrHash.get( formatAttrId ) == null ) {
              formatAttrId = null;
	      }
   		  if (formatAttrId == null) {
   			  throw new Exception("'" + fName + "' " + envMgr.getMessageByLocale("catalog.validation.error.format.attr.name.unknown", null));
   		  }
   		  // Values are read and written under the exact key given, so F_42 and a language variant
   		  // such as F_42_en are separate entries.
   		  CustomFormatAttrValue cfaValue = this.itemMap.get(fName);
   		  String newValue = null;
   		  if ( formatAttrDataHash.get(fName) != null ) {
   			  newValue = formatAttrDataHash.get(fName).toString();
   		  }
   		  if (newValue == null) {
   		      if ( cfaValue != null && cfaValue.getValue() != null ) {
   		          cfaValue.setValue(newValue);
   		          updateItem = true;           
   		      }
   		      continue;
   		  }
   		  if (cfaValue == null) {
   			  cfaValue = new CustomFormatAttrValue(fName, newValue);
   		      this.itemMap.put(fName, cfaValue);
   		      updateItem = true; 
   		      continue;
   		  }
   		  if (!newValue.equals(cfaValue.getValue())) {
   		      cfaValue.setValue(newValue);
   		      updateItem = true;
   		  }
      }
      
      // Stores only when at least one value changed, using curSession.
      if (updateItem) {
     	  this.repItemFacade.storeItem(this, triggerExternalFunction, curSession);
      }
      return;
  }

	/**
	 * Sets one value without triggering external functions.
	 */
	public void updateItemDataByFormatAttrName(String formatAttrName, String newValue) throws Exception {
		boolean triggerExternalFunction = false; 
    	  this.updateItemDataByFormatAttrName(formatAttrName, newValue, triggerExternalFunction);
	}

	/**
	 * Sets one attribute by system name or display name and stores the item when the value
	 * changed. Unlike the map forms, it throws when the item is not editable, and it treats an
	 * empty string like null. Example: "" on an attribute holding ABC replaces the value with ""
	 * and stores the item; "" on a missing attribute does nothing.
	 */
	public void updateItemDataByFormatAttrName(String formatAttrName, String newValue, boolean triggerExternalFunction)
	throws Exception
	{
	  if (this.itemMap == null || this.itemMap.size() == 0 || formatAttrName == null || formatAttrName.length() == 0) {
		  return;
	  }

	  // The editability check comes after the empty-map check, so a non-editable item with no
	  // values returns quietly.
	  if (!this.isEditable) {
		  throw new Exception("'" + formatAttrName + "' "+  envMgr.getMessageByLocale("catalog.normalization.item.not.editable", null));
	  }
	  
    	  String key = "";
    	  
    	  Long formatAttrId = null;

          if (formatAttrName.startsWith("F_")) {
              try {
                  formatAttrId = EPIMUtility.getFormatAttrIdFromFName(formatAttrName);
                  if ( this.formatAttrHash.get( formatAttrId ) == null ) {
                      formatAttrId = null;
                  }
                  if ( formatAttrId != null )
              	  key = formatAttrName;
              } catch (Exception e) {
        	  	formatAttrId = null;
              }
          } else {
              formatAttrId = getFormatAttrIdByName(formatAttrName);
              // The key is only set for a known name, so an unknown display name reaches the
              // exception below with an empty key.
              if (formatAttrId != null) {
              	key = "F_" + String.valueOf(formatAttrId);
              }
          }
    	  
          
      		  if (formatAttrId == null) {
      			  throw new Exception("'" + formatAttrName + "' " + envMgr.getMessageByLocale("catalog.validation.error.format.attr.name.unknown", null));
      		  }
      		  boolean updateItem = false;
      		  CustomFormatAttrValue cfaValue = this.itemMap.get(key);
      		  if (newValue == null || newValue.length()==0) {
      		      if ( cfaValue != null && cfaValue.getValue() != null ) {
      		          cfaValue.setValue(newValue);
      		          updateItem = true;  
      		      }
      		  } else {
      		  if (cfaValue == null) {
      		      
      		      cfaValue = new CustomFormatAttrValue(key, newValue);
      		      this.itemMap.put(key, cfaValue);
      		      updateItem = true;  
      		  } else if (!newValue.equals(cfaValue.getValue())) {
      		      cfaValue.setValue(newValue);
      		      updateItem = true;
      		  }
      		  }
      		  if (updateItem) {
          	  	  this.repItemFacade.storeItem(this, triggerExternalFunction, curSession);
          	  }
  }
	
	  /**
	   * Builds an <item> XML string. With a list of names, F_ names become attr elements when they
	   * hold a non-empty value, known column names become their own elements, and any other name
	   * is ignored. With a null or empty list, every set column and every non-empty attribute
	   * value is written. Attribute values are escaped with XMLUtils.parseString, while column
	   * values are appended as their toString.
	   */
	  public String toXML(String[] attributes) {
	        StringBuffer str = new StringBuffer();
	        str.append("<item>");

	  		if(attributes != null && attributes.length>0){
	          for(int i=0; i<attributes.length; i++){
	  			String attrName = attributes[i];
	          	if (attrName.startsWith("F_")){
	  				CustomFormatAttrValue v = itemMap.get(attrName);
	  				String value = v==null?null:v.getValue();
	  				if (value!=null && value.length()>0) {
	  					str.append("<attr name=\"").append(attrName).append("\" value=\"").append(XMLUtils.parseString(value)).append("\"/>");
	  				}
	  				continue;
	  			}
	  			
	  			// The audit ids CREATED_BY, LAST_UPDATE_BY and ATTR_LAST_UPDATE_BY are always
	  			// written when asked for, even when 0, whereas the full form below writes them
	  			// only when positive.
	  			if(attrName.equals("ITEM_ID")) {
	  	            if(itemId != null )
	  	                str.append("<itemId>").append(this.itemId).append("</itemId>");

	  			} else if(attrName.equals("HAS_ERROR_IND")) {
	  	            if(hasErrorInd != null)
	  	                str.append("<hasError>"). append(this.hasErrorInd).append("</hasError>");

	  			} else if(attrName.equals("HAS_ERROR_IND_1")) {
	  	            if(hasErrorInd1 != null)
	  	                str.append("<hasError1>"). append(this.hasErrorInd1).append("</hasError1>");

	  			} else if(attrName.equals("HAS_ERROR_IND_2")) {
	  	            if(hasErrorInd2 != null)
	  	                str.append("<hasError2>"). append(this.hasErrorInd2).append("</hasError2>");

	  			} else if(attrName.equals("HAS_ERROR_IND_3")) {
	  	            if(hasErrorInd3 != null)
	  	                str.append("<hasError3>"). append(this.hasErrorInd3).append("</hasError3>");

	  			} else if(attrName.equals("HAS_ERROR_IND_4")) {
	  	            if(hasErrorInd4 != null)
	  	                str.append("<hasError4>"). append(this.hasErrorInd4).append("</hasError4>");

	  			} else if(attrName.equals("HAS_ERROR_IND_5")) {
	  	            if(hasErrorInd5 != null)
	  	                str.append("<hasError5>"). append(this.hasErrorInd5).append("</hasError5>");

	  			} else if(attrName.equals("OVERALL_ERROR_IND")) {
	  	            if(overallErrorInd!= null)
	  	                str.append("<overallErrorInd>"). append(this.overallErrorInd).append("</overallErrorInd>");

	  			} else if(attrName.equals("OVERALL_ERROR_IND")) {
	  	            if(overallErrorInd!= null)
	  	                str.append("<overallErrorInd>"). append(this.hasErrorInd).append("</overallErrorInd>");

	  			} else if(attrName.equals("VALIDATION_LEVEL_IND")) {
	  	            if(validationLevelInd != null)
	  	                str.append("<validationLevelInd>").append(this.validationLevelInd).append("</validationLevelInd>");
	  	     
	  			} else if(attrName.equals("SECURITY_CONTEXT_VALUE")) {
	  	            if(securityContextValue != null)
	  	                str.append("<securityContextValue>").append(this.securityContextValue).append("</securityContextValue>");

	  			} else if(attrName.equals("IS_DUPLICATE")) {
	  	            if(isDuplicate != null)
	  	                str.append("<isDuplicate>").append(this.isDuplicate).append("</isDuplicate>");
	  	            
	  			} else if(attrName.equals("CREATION_DATETIME")) {
	  	        	if(creationDatetime != null)
	  	            	str.append("<creationDatetime>").append(this.creationDatetime).append("</creationDatetime>");
	  	            
	  			} else if(attrName.equals("CREATED_BY")) {
	  				str.append("<createdBy>").append(this.createdBy).append("</createdBy>");

	  			} else if(attrName.equals("LAST_UPDATE_DATETIME")) {
	  	        	if(lastUpdateDatetime != null)
	  	            	str.append("<lastUpdateDatetime>").append(this.lastUpdateDatetime).append("</lastUpdateDatetime>");
	  	            
	  			} else if(attrName.equals("LAST_UPDATE_BY")) {
	  				str.append("<lastUpdateBy>").append(this.lastUpdateBy).append("</lastUpdateBy>");

	  			} else if(attrName.equals("ATTR_LAST_UPDATE_DATETIME")) {
	  	        	if(attrLastUpdateDatetime != null)
	  	            	str.append("<attrLastUpdateDatetime>").append(this.attrLastUpdateDatetime).append("</attrLastUpdateDatetime>");
	  	            
	  			} else if(attrName.equals("ATTR_LAST_UPDATE_BY")) {
	  				str.append("<attrLastUpdateBy>").append(this.attrLastUpdateBy).append("</attrLastUpdateBy>");

	  			} else if(attrName.equals("RECORD_STATE")) {
	  	            // RECORD_STATE is written as actionStatus, the same element the full form
	  	            // uses.
	  	            if(recordState != null)
	  	                str.append("<actionStatus>").append(this.recordState).append("</actionStatus>");

	  			} else if(attrName.equals("RECORD_STATE")) {
	  	            if(recordState != null)
	  	                str.append("<recordState>").append(this.recordState).append("</recordState>");

	  			} else if(attrName.equals("PRODUCTION_STATE")) {
	  	            if(productionState != null)
	  	                str.append("<productionState>").append(this.productionState).append("</productionState>");

	  			} else if(attrName.equals("WORKFLOW_STATE")) {
	  	            if(workflowState != null)
	  	                str.append("<workflowState>").append(this.workflowState).append("</workflowState>");

	  			} else if(attrName.equals("MESSAGE_ID")) {
	  	            // Message id, transaction id and modify action are written only when they hold
	  	            // more than whitespace.
	  	            if(messageId != null) {
	  	                if (messageId.trim().length() >0)
	  	                    str.append("<messageId>").append(this.messageId).append("</messageId>");
	  	            }	  	            

	  			} else if(attrName.equals("TRANSACTION_ID")) {
					if(transactionId != null) {
						if (transactionId.trim().length() > 0)
							str.append("<transactionId>").append(this.transactionId).append("</transactionId>");
					}

	  			} else if(attrName.equals("MODIFY_ACTION")) {
					if(modifyAction != null) {
						if (modifyAction.trim().length() > 0)
							str.append("<modifyAction>").append(this.modifyAction).append("</modifyAction>");
					}

	  			} else if(attrName.equals("STAGING_ITEM_ID")) {
	  	            if(stagingItemId != null) {
	  	                str.append("<stagingItemId>").append(this.stagingItemId).append("</stagingItemId>");
	  	            }  	            
	  			}
	  			
	  		}
	        } else {
	        	//for all
	        	
	        	//bmasterRepositoryItem
	            if(itemId != null) {
	                // Without a name list, each set column is written in this fixed order,
	                // followed by all attribute values.
	                str.append("<itemId>").append(this.itemId).append("</itemId>");
	            }
	            if(hasErrorInd != null ) {
	                str.append("<hasError>").append(this.hasErrorInd).append("</hasError>");
	            }
	            if(hasErrorInd1 != null ) {
	                str.append("<hasError1>").append(this.hasErrorInd1).append("</hasError1>");
	            }
	            if(hasErrorInd2 != null ) {
	                str.append("<hasError2>").append(this.hasErrorInd2).append("</hasError2>");
	            }
	            if(hasErrorInd3 != null ) {
	                str.append("<hasError3>").append(this.hasErrorInd3).append("</hasError3>");
	            }
	            if(hasErrorInd4 != null ) {
	                str.append("<hasError4>").append(this.hasErrorInd4).append("</hasError4>");
	            }
	            if(hasErrorInd5 != null ) {
	                str.append("<hasError5>").append(this.hasErrorInd5).append("</hasError5>");
	            }
	            if(overallErrorInd != null ) {
	                str.append("<overallErrorInd>").append(this.overallErrorInd).append("</overallErrorInd>");
	            }
	            if (validationLevelInd != null) {
	                str.append("<validationLevelInd>").append(this.validationLevelInd).append("</validationLevelInd>");
	            }
	            if (securityContextValue != null) {
	                str.append("<securityContextValue>").append(this.securityContextValue).append("</securityContextValue>");
	            }
	            if(isDuplicate != null) {
	                str.append("<isDuplicate>").append(this.isDuplicate).append("</isDuplicate>");
	            }
	            if(creationDatetime != null) {
	            	str.append("<creationDatetime>").append(this.creationDatetime).append("</creationDatetime>");
	            }
	            // Audit user ids are ints that default to 0, so only positive ones are written.
	            if(createdBy > 0) {
	            	str.append("<createdBy>").append(this.createdBy).append("</createdBy>");
	            }
	            if(lastUpdateDatetime != null) {
	            	str.append("<lastUpdateDatetime>").append(this.lastUpdateDatetime).append("</lastUpdateDatetime>");
	            }
	            if(lastUpdateBy > 0) {
	            	str.append("<lastUpdateBy>").append(this.lastUpdateBy).append("</lastUpdateBy>");
	            }
	            if(attrLastUpdateDatetime != null) {
	            	str.append("<attrLastUpdateDatetime>").append(this.attrLastUpdateDatetime).append("</attrLastUpdateDatetime>");
	            }
	            if(messageId != null) {
	                if (messageId.trim().length() > 0)
	                    str.append("<messageId>").append(this.messageId).append("</messageId>");
	            }
				if (transactionId != null) {
					if (transactionId.trim().length() > 0)
						str.append("<transactionId>").append(this.transactionId).append("</transactionId>");
				}
				if (modifyAction != null) {
					if (modifyAction.trim().length() > 0)
						str.append("<modifyAction>").append(this.modifyAction).append("</modifyAction>");
				}
	            if(recordState != null) {
	                str.append("<actionStatus>").append(this.recordState).append("</actionStatus>");
	            }
	            if(productionState != null) {
	                str.append("<productionState>").append(this.productionState).append("</productionState>");
	            }
	            if(workflowState != null) {
	                str.append("<workflowState>").append(this.workflowState).append("</workflowState>");
	            }
	            if(stagingItemId != null) {
	                str.append("<stagingItemId>").append(this.stagingItemId).append("</stagingItemId>");
	            }

	            //bitemformatattr
		          	Collection<CustomFormatAttrValue> list = this.itemMap.values();
		          	// The full form needs a non-null itemMap. Each attr element uses the value's
		          	// own name, in the map's unordered iteration order.
		          	Iterator<CustomFormatAttrValue> it1 = list.iterator();
		          	while(it1.hasNext()) {
		          		CustomFormatAttrValue v = it1.next();
		          		String value = v==null?null:v.getValue();
		          		if(value!=null && v!=null && value.length()>0){
		          			str.append("<attr name=\"").append(v.getName()).append("\" value=\"").append(XMLUtils.parseString(value)).append("\"/>");
		          		}
		          	}
	        }
	  
	  str.append("</item>");

	  return str.toString();
	}

    /**
     * Parses XML in the form written by convertItemAttrDataToXmlString into itemDataMap, keyed by
     * each itemData element's name attribute; an existing entry with the same name is replaced.
     * Null or empty input leaves the map untouched. Any failure is printed and swallowed, so
     * entries read before it stay in the map.
     */
    public static void convertItemAttrDataToHashMap(String itemDataXmlString, HashMap<String, CustomFormatAttrValue> itemDataMap){

        if((itemDataXmlString != null) && (!itemDataXmlString.equals(""))){
            try {
                ItemData id = new ItemData(itemDataXmlString);
                Document currentDoc = id.getDoc();
                Element elem = null;
                List<Element> currentAttrs = null;
                List<Content> currentChildren = currentDoc.getContent();
                String val = "";
                CustomFormatAttrValue customFormatAttrValue;

                // Only the direct children of top-level elements are read, so itemData elements
                // must sit directly under the root, as convertItemAttrDataToXmlString places them.
                for ( Content currentElement : currentChildren ) {
                    if ( !(currentElement instanceof Element ) ) {
                        continue;
                    }
                    elem = (Element) currentElement;
                    currentAttrs = elem.getChildren();
                    for ( Element attr : currentAttrs) {
                        if(attr.getName().equals("itemData")){
                            customFormatAttrValue = new CustomFormatAttrValue(attr.getAttributeValue("name"), attr.getAttributeValue("value"));
                            customFormatAttrValue.setMediaType(attr.getAttributeValue("mediaType"));
                            customFormatAttrValue.setMediaName(attr.getAttributeValue("mediaName"));
                            customFormatAttrValue.setMediaFQName(attr.getAttributeValue("mediaFQName"));
                            customFormatAttrValue.setMediaFormat(attr.getAttributeValue("mediaFormat"));
    
                            // Both isEditable and isEditableStr are accepted, the latter being
                            // what convertItemAttrDataToXmlString writes. Only a case-insensitive
                            // true sets the flag; any other value, or none, leaves it false.
                            val = attr.getAttributeValue("isEditable");
                            if (val == null)
                                val = attr.getAttributeValue("isEditableStr");
                            customFormatAttrValue.setIsEditable(false); //default is false
                            if ((val != null) && (val.equalsIgnoreCase("true")) ){
                                customFormatAttrValue.setIsEditable(true);
                            }
    
                            // isStatic is read the same way, with isStaticStr as the fallback and
                            // false as the default.
                            val = attr.getAttributeValue("isStatic");
                            if (val == null)
                                val = attr.getAttributeValue("isStaticStr");
                            customFormatAttrValue.setIsStatic(false); //default is false
                            if ((val != null) && (val.equalsIgnoreCase("true")) ){
                                customFormatAttrValue.setIsStatic(true);
                            }
    
                            itemDataMap.put(attr.getAttributeValue("name"), customFormatAttrValue);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Writes each non-null value as an itemData element under an itemAttrDataHelper root, with
     * null fields as empty strings and flags as true or false. For F_42 holding a&b, it writes
     * itemData name="F_42" value="a&amp;b", four empty media attributes, isEditableStr="false" and
     * isStaticStr="false". A null or empty map gives only the root element. Null fields come back
     * as empty strings when read by convertItemAttrDataToHashMap.
     */
    public static String convertItemAttrDataToXmlString(HashMap<String, CustomFormatAttrValue> itemDataMap){

        StringBuffer itemDataXmlStringBuf = new StringBuffer();
        itemDataXmlStringBuf.append("<itemAttrDataHelper>");
        if(itemDataMap != null){
            String name = "";
            String value = "";
            String mediaType = "";
            String mediaName = "";
            String mediaFQName = "";
            String mediaFormat = "";
            String isEditableStr = "";
            String isStaticStr = "";
            CustomFormatAttrValue customFormatAttrValue;

            Iterator<CustomFormatAttrValue> iterator = itemDataMap.values().iterator();
            while (iterator.hasNext())  {
                customFormatAttrValue = iterator.next();
                if (customFormatAttrValue == null)
                    continue;

                name = customFormatAttrValue.getName();
                if (name == null)
                    name = "";

                value = customFormatAttrValue.getValue();
                if (value == null)
                    value = "";

                mediaType = customFormatAttrValue.getMediaType();
                if (mediaType == null)
                    mediaType = "";

                mediaName = customFormatAttrValue.getMediaName();
                if (mediaName == null)
                    mediaName = "";

                mediaFQName = customFormatAttrValue.getMediaFQName();
                if (mediaFQName == null)
                    mediaFQName = "";

                mediaFormat = customFormatAttrValue.getMediaFormat();
                if (mediaFormat == null)
                    mediaFormat = "";

                //default is non-editable
                isEditableStr = "false";
                if (customFormatAttrValue.getIsEditable()){
                    isEditableStr = "true";
                }
                //default non-static
                isStaticStr = "false";
                if (customFormatAttrValue.getIsStatic()){
                    isStaticStr = "true";
                }

                itemDataXmlStringBuf.append("<itemData name=\"");
                itemDataXmlStringBuf.append(name);
                itemDataXmlStringBuf.append("\" value=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(value));
                itemDataXmlStringBuf.append("\" mediaType=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(mediaType));
                itemDataXmlStringBuf.append("\" mediaName=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(mediaName));
                itemDataXmlStringBuf.append("\" mediaFQName=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(mediaFQName));
                itemDataXmlStringBuf.append("\" mediaFormat=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(mediaFormat));
                itemDataXmlStringBuf.append("\" isEditableStr=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(isEditableStr));
                itemDataXmlStringBuf.append("\" isStaticStr=\"");
                itemDataXmlStringBuf.append(CustomRepositoryItem.forValidXMLString(isStaticStr));
                itemDataXmlStringBuf.append("\"/>");
            }
        }
        itemDataXmlStringBuf.append("</itemAttrDataHelper>");
        return itemDataXmlStringBuf.toString();
    }


    /**
     * Escapes the five XML special characters one character at a time, so each "&" is escaped once
     * and existing entities are escaped again. For example, a<b&"c becomes a&lt;b&amp;&quot;c.
     * Null and empty input are returned unchanged.
     */
    public static String forValidXMLString(String source){
        if ( (source == null) || (source.equals("")) ) {
            return source;
        }
        int len = source.length();
        StringBuffer dest = new StringBuffer(len);
        char c = source.charAt(0);
        for (int i = 0; i < len; i++) {
            c = source.charAt(i);
            if (c == '<')
                dest.append("&lt;");
            else if (c == '>')
                dest.append("&gt;");
            else if (c == '"')
                dest.append("&quot;");
            else if (c == '\'')
                dest.append("&#039;");
            else if (c == '&')
                dest.append("&amp;");
            else
                dest.append(c);

        }
        return dest.toString();
    }

	public String getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(String sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public boolean getPerformPKColUpdate() {
		return this.performPKColUpdate;
	}

	public void setPerformPKColUpdate(boolean value) {
		this.performPKColUpdate = value;
	}

	public boolean getPerformSequenceGen() {
		return this.performSequenceGen;
	}

	public void setPerformSequenceGen(boolean value) {
		this.performSequenceGen = value;
	}

	/**
	 * @return the fromSyncInAction
	 */
	public boolean getFromSyncInAction() {
		return fromSyncInAction;
	}

	/**
	 * @param value the fromSyncInAction to set
	 */
	public void setFromSyncInAction(boolean value) {
		this.fromSyncInAction = value;
	}
	
    public String getAttrLastUpdateByLogin() {
        return attrLastUpdateByLogin;
    }

    public void setAttrLastUpdateByLogin(String attrLastUpdateByLogin) {
        this.attrLastUpdateByLogin = attrLastUpdateByLogin;
    }

    public int getAttrLastUpdateBy() {
        return attrLastUpdateBy;
    }

    public void setAttrLastUpdateBy(int attrLastUpdateBy) {
        this.attrLastUpdateBy = attrLastUpdateBy;
    }

	public boolean getStoreItemActionUndertaken() {
		return storeItemActionUndertaken;
	}

	public void setStoreItemActionUndertaken(boolean value) {
		this.storeItemActionUndertaken = value;
	}

	public String getStoreItemActionUndertakenMsg() {
		return storeItemActionUndertakenMsg;
	}

	public void setStoreItemActionUndertakenMsg(String value) {
		this.storeItemActionUndertakenMsg = value;
	}

	/**
	 * Copies a linked item's values into this item under L_<link relationship id>:<system name>,
	 * so link 7 and F_42 give L_7:F_42. It then adds the linked item's id under L_7:ITEM_ID, or
	 * under L_7<token>:ITEM_ID when the preference level has a token. The value objects are shared
	 * with linkedItemMap, not copied. upl, its link relationship and linkedItemID must be
	 * non-null.
	 */
	public void addLinkedItemData(Long linkedItemID, HashMap<String,CustomFormatAttrValue> linkedItemMap, BuserPrefLevel upl) {
		
		BlinkRelationship lr = upl.getBlinkRelationship();
		if ( this.itemMap == null ) {
			this.itemMap = new HashMap<String, CustomFormatAttrValue> ();
		}

		String fName = "";
		CustomFormatAttrValue cfav = null;
		int lrId = lr.getLinkRelationshipId().intValue();
		String prefix = "L_";
		String separator = ":";
		String linkedFName = "";
		if ( linkedItemMap != null && linkedItemMap.size() > 0 ) {
			Iterator<String> iter = linkedItemMap.keySet().iterator();
			while ( iter.hasNext()) {
				fName = iter.next();
				cfav = linkedItemMap.get(fName);
				// The token only affects the ITEM_ID key, so two calls with the same link
				// relationship write attribute values to the same keys, and the later call's
				// values replace the earlier ones.
				linkedFName = prefix + lrId + separator + fName; 
				this.itemMap.put ( linkedFName, cfav );
		}
	}
		String linkedItemIDName = prefix + lrId + separator + "ITEM_ID";
		if(upl.getToken() != null){
			linkedItemIDName = prefix + lrId + upl.getToken() + separator + "ITEM_ID";
		}
		cfav = new CustomFormatAttrValue ( linkedItemIDName, linkedItemID.longValue() + "");
		this.itemMap.put(linkedItemIDName , cfav);
	}
	public Long getStagingItemId() {
		return stagingItemId;
	}

	public void setStagingItemId(Long stagingItemId) {
		this.stagingItemId = stagingItemId;
	}

	public int getGlobalInd() {
		return globalInd;
	}

	public void setGlobalInd(int value) {
		this.globalInd = value;
	}
    public Long getValidationLevelInd() {
        return validationLevelInd;
    }

    public void setValidationLevelInd(Long validationLevelInd) {
        this.validationLevelInd = validationLevelInd;
    }
	
    public Long getSecurityContextValue() {
        return securityContextValue;
    }
	
    public void setSecurityContextValue(Long scv) {
        this.securityContextValue = scv;
    }

    public Long getOverallErrorInd() {
        return overallErrorInd;
    }

    public void setOverallErrorInd(Long overallErrorInd) {
        this.overallErrorInd = overallErrorInd;
    }

    public HashMap<Long, HashMap<Long, Long>> getErrorItemMap() {
        return errorItemMap;
    }

    public void setErrorItemMap(HashMap<Long, HashMap<Long, Long>> errorItemMap) {
        this.errorItemMap = errorItemMap;
    }
    
    public List<RepositoryItemDiff> getPreSaveDiffList() {
      return preSaveDiffList;
    }

    public void setPreSaveDiffList(List<RepositoryItemDiff> aList) {
      this.preSaveDiffList = aList;
    }
    
    /**
     * Creates the list on the first add. alreadyHasPreSaveDiffList is not changed here.
     */
    public void addToPreSaveDiffList(RepositoryItemDiff aDiff) {
      if (this.preSaveDiffList == null) {
        this.preSaveDiffList = new ArrayList<RepositoryItemDiff>();
      }
      this.preSaveDiffList.add(aDiff);
    }

    public boolean getAlreadyHasPreSaveDiffList() {
      return alreadyHasPreSaveDiffList;
    }

    public void setAlreadyHasPreSaveDiffList(boolean value) {
      this.alreadyHasPreSaveDiffList = value;
    }

    /**
     * Returns the same flag as getAlreadyHasPreSaveDiffList.
     */
    public boolean alreadyHasPreSaveDiffList() {
      return alreadyHasPreSaveDiffList;
    }

	public Connection getStatusTmpInsertConn() {
		return statusTmpInsertConn;
	}

	public void setStatusTmpInsertConn(Connection c) {
		this.statusTmpInsertConn = c;
	}

	public PreparedStatement getStatusTmpInsertSt() {
		return statusTmpInsertSt;
	}

	public void setStatusTmpInsertSt(PreparedStatement s) {
		this.statusTmpInsertSt = s;
	}

	/**
	 * Collects every attribute's error messages into one HTML string. Each message is split on
	 * newlines, and each line is escaped and followed by <br>, so "Too long\nMax 10" becomes "Too
	 * long<br>Max 10<br>". Each error list is rewritten in place to hold the converted messages,
	 * with null messages dropped. Returns null when the map is empty or no message was found.
	 */
	public String getAllAttrsErrorMsgsFromItemMap() {
		boolean hasError = false;
		StringBuffer allErrMsgBuf = new StringBuffer();

		if ( this.itemMap == null || this.itemMap.size() <= 0 )
			return null;

		Iterator<String> iter = this.itemMap.keySet().iterator();
		String key = "";
		CustomFormatAttrValue cfa = null;
		while ( iter.hasNext()) {
			key = iter.next();
			cfa = this.itemMap.get(key);
			if ( cfa == null )
				continue;
			else {
				Vector<String> errorList = cfa.getErrorList();
				Vector<String> newErrList = null;
				if ( errorList != null && errorList.size() > 0 ) {
					newErrList = new Vector<String>();
					Iterator<String> errIter = errorList.iterator();
					while ( errIter.hasNext()) {
						String newMsg = "";
						String errMsg = errIter.next();
						if ( errMsg != null ) {
							String[] errLines = errMsg.split("\n");
							for ( int i=0; i<errLines.length; i++ ) {
								newMsg += (XMLUtils.parseString(errLines[i])+"<br>" );
							}
							newErrList.add(newMsg);
							hasError = true;
							allErrMsgBuf.append(newMsg);
						}
					}
					// An error list that held only null messages ends up empty.
					cfa.clearErrorList();
					cfa.getErrorList().addAll(newErrList);
				}
			}
		}

		if ( hasError )
			return allErrMsgBuf.toString();
		else 
			return null;
	}

    public String getTotalErrorMsgs() {
        return totalErrorMsgs;
    }

    public void setTotalErrorMsgs(String totalErrorMsgs) {
        this.totalErrorMsgs = totalErrorMsgs;
    }

	public Set<Long> getLinkIdSet() {
		return linkIdSet;
	}

	public void setLinkIdSet(Set<Long> linkIdSet) {
		this.linkIdSet = linkIdSet;
	}
	
	public BpendingRequest getPendingRequest() {
		return pendingRequest;
	}
	public void setPendingRequest(BpendingRequest pendingRequest) {
		this.pendingRequest = pendingRequest;
	}
	
	public boolean isPREffectiveChange() {
		return isPREffectiveChange;
	}
	
	public void setPREffectiveChange(boolean isPREffectiveChange) {
		this.isPREffectiveChange = isPREffectiveChange;
	}
	
}
