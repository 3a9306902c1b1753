package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class CatalogSyncInEngine {

	protected HashMap<Long, String> priKeyNames = new HashMap<>();

	/**
	 * Bundles the arguments of one sync-in call so they travel as one object. Maps, lists, the
	 * connection and the session are held by reference; this class opens and closes nothing.
	 */
	private class SyncInInfo {

		public HashMap<String, String> priKeyValues = null;
		/**
		 * This map is set per call through the constructor and is separate from the outer
		 * priKeyNames. Inside this class the name refers to this field, not the outer one.
		 */
		public HashMap<Long, String> priKeyNames = null;
		public HashMap<String, String> nonPriKeyValues = null;
		public MasterDetailObject mdo = null;
		public MasterRepositoryObject masterRepObj = null;
		public String basicInd = null;
		public String taxNodeColName = null;
		public String taxNodeValue = null;
		/**
		 * The constructor does not take this value, so it stays null until setTaxonomyName is
		 * called.
		 */
		public String taxonomyName = null;
		public String mediaZipFileName = null;
		public String extAttrPKNameVal = null;
		public String extAttrNameVal = null;
		public String attrValueFName = null;
		public String stateUpdateMsg;
		public String transId;
		public String msgId;
		public List<BitemSecurity> itemSecurityList = null;
		public ArrayList<String> nonExtAttrColNames = null;
		public ArrayList<String> mediaAttrList = null;
		public Long savedSetId = null;
		public Long jobId = null;
		public boolean needToRetrieveItemSecurityList = false;
		public boolean overrideLocking = false;
		public boolean useAlternateKeys = false;
		public int keepValuesInd = 0;
		public Connection conn = null;
		public Session session = null;
		public BmasterRepository masterRep;

		public SyncInInfo(HashMap<String, String> priKeyValues, 
				HashMap<Long, String> priKeyNames,
				HashMap<String, String> nonPriKeyValues, 
				MasterDetailObject mdo, 
				MasterRepositoryObject mro, 
				BmasterRepository masterRep, 
				String basicInd, 
				String taxNodeColName, 
				String taxNodeValue, 
				String mediaZipFileName, 
				String extAttrPKNameVal,
				String extAttrNameVal, 
				String attrValueFName, 
				String stateUpdateMsg, 
				String transId, 
				String msgId,
				List<BitemSecurity> itemSecurityList, 
				ArrayList<String> nonExtAttrColNames,
				ArrayList<String> mediaAttrList,
				Long savedSetId, 
				Long jobId, 
				boolean needItemSecList, 
				boolean overrideLocking,
				boolean useAlternateKeys, 
				int keepValuesInd, 
				Connection conn, 
				Session session) {

			this.priKeyValues = priKeyValues;
			this.priKeyNames = priKeyNames;
			this.nonPriKeyValues = nonPriKeyValues;
			this.mdo = mdo;
			this.masterRepObj = mro;
			this.masterRep = masterRep;
			this.basicInd = basicInd;
			this.taxNodeColName = taxNodeColName;
			this.taxNodeValue = taxNodeValue;
			this.mediaZipFileName = mediaZipFileName;
			this.extAttrPKNameVal = extAttrPKNameVal;
			this.extAttrNameVal = extAttrNameVal;
			this.attrValueFName = attrValueFName;
			this.stateUpdateMsg = stateUpdateMsg;
			this.transId = transId;
			this.msgId = msgId;
			this.itemSecurityList = itemSecurityList;
			this.nonExtAttrColNames = nonExtAttrColNames;
			this.mediaAttrList = mediaAttrList;
			this.savedSetId = savedSetId;
			this.jobId = jobId;
			this.needToRetrieveItemSecurityList = needItemSecList;
			this.overrideLocking = overrideLocking;
			this.useAlternateKeys = useAlternateKeys;
			this.keepValuesInd = keepValuesInd;
			this.conn = conn;
			this.session = session;
		}

		public String getTaxonomyName() {
			return taxonomyName;
		}

		public void setTaxonomyName(String val) {
			taxonomyName = val;
		}

		/**
		 * Replaces the key map by reference; no copy is made.
		 */
		public void setPriKeyValues(HashMap<String, String> val) {
			priKeyValues = val;
		}
	}

	/**
	 * Public, but not static, so an instance can only be created through an enclosing
	 * CatalogSyncInEngine.
	 */
	public class LinkViewObj {

		public BlinkRelationship linkRel = null;
		public BmasterRepository childRep = null;
		public MasterRepositoryObject childMro = null;
		public BformatAttr attrNameFmtAttr = null;
		public BformatAttr attrValueFmtAttr = null;

		public LinkViewObj(BlinkRelationship linkRel, 
				BmasterRepository childRep, 
				MasterRepositoryObject childMro, 
				BformatAttr attrNameFmtAttr, 
				BformatAttr attrValueFmtAttr) {
			this.linkRel = linkRel;
			this.childRep = childRep;
			this.childMro = childMro;
			this.attrNameFmtAttr = attrNameFmtAttr;
			this.attrValueFmtAttr = attrValueFmtAttr;
		}
	}

	private class JsonRecord {
		HashMap<String, String> parentRecIdMap = new HashMap<>();
		Long adjustedRecId = null;
		/**
		 * This field is primitive, so an unset record ID reads as 0, while adjustedRecId and
		 * thisItemId read as null.
		 */
		long thisRecId = 0;
		Long thisItemId = null;
		HashMap<String, HashMap<String, String>> recordValues = null;
		CustomRepositoryItem thisCri = null;
		Long importStatus = null;
		String statusMsg = "";
		String senderUID = "";
	}

	private class JsonNode {
		String nodeName = "";
		HashMap<String, JsonRecord> recordList = null;
	}

	private class JsonRecordStatus {
		Long itemId = null;
		String status = "";
		String senderUID = "";
	}

	private class JsonNodeStatus {
		String nodeName = "";
		ArrayList<JsonRecordStatus> recordList = null;
	}

	private class StateAttrValues{
		String itemIdStr = "";
		String uidStr = "";
	}

	/**
	 * The no-arg constructor leaves both counts at 0.
	 */
	private class InsertOrUpdateCount{
		private int insertCount = 0;
		private int updateCount = 0;

		public InsertOrUpdateCount(int insertCount, int updateCount){
			this.insertCount = insertCount;
			this.updateCount = updateCount;
		}
		public InsertOrUpdateCount(){

		}
		public int getInsertCount() {
			return insertCount;
		}
		public void setInsertCount(int value) {
			this.insertCount = value;
		}
		public int getUpdateCount() {
			return updateCount;
		}
		public void setUpdateCount(int value) {
			this.updateCount = value;
		}

	}

	/**
	 * Pairs an action code with the items it touched. The no-arg form starts with action 0 and an
	 * empty, non-null list.
	 */
	private class UpdateOrInsertResult{

		private int action = 0;
		private ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		public UpdateOrInsertResult(int action, ArrayList<CustomRepositoryItem> itemList) {
			this.action = action;
			this.itemList = itemList;
		}
		public UpdateOrInsertResult() {
			//do nothing
		}
		public int getAction() {
			return action;
		}
		public ArrayList<CustomRepositoryItem> getItemList(){
			return itemList;
		}
		/**
		 * Returns null, not an empty list, when itemList is null or empty, so callers must check
		 * for null before iterating. Otherwise the IDs come back in itemList order.
		 */
		public ArrayList<Long> getItemIdList(){
			ArrayList<Long> returnList = null;
			if (itemList != null && itemList.size() > 0){
				returnList = new ArrayList<Long>();
				Iterator<CustomRepositoryItem> it = itemList.iterator();
				while (it.hasNext()){
					CustomRepositoryItem item = it.next();
					returnList.add(item.getItemId());
				}
				return returnList;
			}else{
				return returnList;
			}
		}
		public void setAction(int action) {
			this.action=action;
		}
		/**
		 * Stores the given list itself, not a copy, so later changes by the caller show up here.
		 * Passing null makes getItemIdList return null.
		 */
		public void setItemList(ArrayList<CustomRepositoryItem> list) {
			this.itemList=list;
		}

	}

	
	/**
	 * Holds a statement and its result set as a pair. Neither is closed here, so whoever takes
	 * them must close the result set and then the statement.
	 */
	private class PrepStmtAndResultSet{
		private PreparedStatement st = null;
		private ResultSet rs = null;
		
		public PrepStmtAndResultSet(){
			
		}

		public PreparedStatement getSt() {
			return st;
		}

		public void setSt(PreparedStatement value) {
			this.st = value;
		}

		public ResultSet getRs() {
			return rs;
		}

		public void setRs(ResultSet value) {
			this.rs = value;
		}
	}
	
	/**
	 * Neither constructor sets parentAutoSeqFname, so it stays null until setParentAutoSeqFname is
	 * called. The two LR maps start empty and become null only if a setter passes null.
	 */
	private class ParentValueInfo {
		private String keyValue = "";
		private String keyValue1 = "";
		private String keyValue2 = "";
		private String keyValue3 = "";
		private String keyValue4 = "";
		private String keyValue5 = "";
		private String taxNode = "";
		private Long parentRepoId = null;
		private Long linkRelId = null;
		private Long parentItemId = null;
		private String parentAutoSeqNum = null;
		private String parentAutoSeqFname = null;
		private HashMap<String, String> LRJoinColFnames = new HashMap<String, String>();
		private HashMap<String, String> LRParentValues = new HashMap<String, String>();

		public ParentValueInfo(Long repoId, Long linkRelId, String keyValue, String taxNode, Long id, String seqNum) {
			this.parentRepoId = repoId;
			this.linkRelId = linkRelId;
			this.keyValue = keyValue;
			this.taxNode = taxNode;
			this.parentItemId = id;
			this.parentAutoSeqNum = seqNum;
		}

		/**
		 * Fills keyValue1 to keyValue5 and leaves keyValue as "". The single-key constructor does
		 * the reverse, so read the getters that match the constructor used.
		 */
		public ParentValueInfo(Long repoId, Long linkRelId, String keyValue1, String keyValue2, String keyValue3,
				String keyValue4, String keyValue5, String taxNode, Long id, String seqNum) {
			this.parentRepoId = repoId;
			this.linkRelId = linkRelId;
			this.keyValue1 = keyValue1;
			this.keyValue2 = keyValue2;
			this.keyValue3 = keyValue3;
			this.keyValue4 = keyValue4;
			this.keyValue5 = keyValue5;
			this.taxNode = taxNode;
			this.parentItemId = id;
			this.parentAutoSeqNum = seqNum;
		}

		public ParentValueInfo() {

		}

		public HashMap<String, String> getLRJoinColFnames() {
			return LRJoinColFnames;
		}

		public void setLRJoinColFnames(HashMap<String, String> value) {
			this.LRJoinColFnames = value;
		}

		public HashMap<String, String> getLRParentValues() {
			return LRParentValues;
		}

		public void setLRParentValues(HashMap<String, String> value) {
			this.LRParentValues = value;
		}

		public String getParentAutoSeqFname() {
			return parentAutoSeqFname;
		}

		public void setParentAutoSeqFname(String value) {
			this.parentAutoSeqFname = value;
		}

		public String getKeyValue() {
			return keyValue;
		}

		public void setKeyValue(String value) {
			this.keyValue = value;
		}

		public String getKeyValue1() {
			return keyValue1;
		}

		public void setKeyValue1(String value) {
			this.keyValue1 = value;
		}

		public String getKeyValue2() {
			return keyValue2;
		}

		public void setKeyValue2(String value) {
			this.keyValue2 = value;
		}

		public String getKeyValue3() {
			return keyValue3;
		}

		public void setKeyValue3(String value) {
			this.keyValue3 = value;
		}

		public String getKeyValue4() {
			return keyValue4;
		}

		public void setKeyValue4(String value) {
			this.keyValue4 = value;
		}

		public String getKeyValue5() {
			return keyValue5;
		}

		public void setKeyValue5(String value) {
			this.keyValue5 = value;
		}

		public String getTaxNode() {
			return taxNode;
		}

		public void setTaxNode(String value) {
			this.taxNode = value;
		}

		public Long getParentItemId() {
			return parentItemId;
		}

		public void setParentItemId(Long id) {
			this.parentItemId = id;
		}

		public Long getParentRepoId() {
			return parentRepoId;
		}

		public void setParentRepoId(Long id) {
			this.parentRepoId = id;
		}

		public Long getLinkRelId() {
			return linkRelId;
		}

		public void setLinkRelId(Long id) {
			this.linkRelId = id;
		}

		public String getParentAutoSeqNum() {
			return parentAutoSeqNum;
		}

		public void setParentAutoSeqNum(String id) {
			this.parentAutoSeqNum = id;
		}
	}
	
}
