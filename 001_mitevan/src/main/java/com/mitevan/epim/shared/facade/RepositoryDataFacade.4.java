package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Facade for reading repository items: it turns single search inputs into the list forms the
 * shared item queries take, and returns CustomRepositoryItemList results.
 */
public class RepositoryDataFacade extends BaseFacade {

	/**
	 * Builds a throwaway user preference that selects only the item state column, runs the list
	 * query, and fills the item ID list from the returned items when the query did not supply one.
	 */
	public CustomRepositoryItemList getItemIdList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog,
			BsavedSet savedSet, BpendingRequest pendingRequest, BtextSearchConfig textSearchConfig,
			SortCriteria singleSort, boolean getTotalFlag, int startRow, int endRow, Bsession bsession)
			throws Exception {
		BuserPreference userPreference = new BuserPreference();
		// The name is made unique with the current time in milliseconds, so two calls within the
		// same millisecond produce the same preference name.
		userPreference.setName("TMP_getItemIdList_ITEMID_ONLY_PREF_" + System.currentTimeMillis());
		userPreference.setBuser(bsession.getBuser());
		userPreference.setBmasterRepository(masterRepositoryObj.getMasterRepository());
		ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
		BuserPrefDisplayAttr dispAttr = new BuserPrefDisplayAttr();
		// This preference carries exactly one display attribute, set only by its item state
		// column, so the query asks for the minimum set of columns.
		dispAttr.setItemStateColumn(-106L);
		userPrefDisplayAttrList.add(dispAttr);
		HashSet<BuserPrefDisplayAttr> buserPrefDisplayAttrs = new HashSet<BuserPrefDisplayAttr>();
		// The preference takes a Set, so the one-element list is copied into a HashSet before it
		// is attached.
		buserPrefDisplayAttrs.addAll(userPrefDisplayAttrList);
		userPreference.setBuserPrefDisplayAttrs(buserPrefDisplayAttrs);

		ArrayList<BtextSearchConfig> textSearchConfigList = null;
		if (textSearchConfig != null) {
			textSearchConfigList = new ArrayList<BtextSearchConfig>();
			textSearchConfigList.add(textSearchConfig);
		}

		BtextSearchConfig stateSearchConfig = null;
		ArrayList<BpendingRequest> pendingRequestList = null;
		if (pendingRequest != null) {
			pendingRequestList = new ArrayList<BpendingRequest>();
			pendingRequestList.add(pendingRequest);
		}

		boolean doTextMarkUp = false;
		SearchCriteria singleFilter = null;
		boolean fromRestApi = false;
		// The boolean flag is turned into the 1/0 int that getItemList expects: true gives 1,
		// false gives 0.
		int getTotalInd = 1;
		if (!getTotalFlag)
			getTotalInd = 0;

		CustomRepositoryItemList itemList = getItemList(masterRepositoryObj, userPreference, savedSet,
				textSearchConfigList, stateSearchConfig, pendingRequestList, doTextMarkUp, singleFilter, singleSort,
				getTotalInd, startRow, endRow, bsession, fromRestApi);
		// Item IDs are derived from the items only when items came back and the ID list is null or
		// empty; otherwise the list is returned unchanged, with the same object in both paths.
		if (itemList.getItems() != null && itemList.getItems().size() > 0) {
			if (itemList.getItemsIdList() == null || itemList.getItemsIdList().size() <= 0) {
				ArrayList<Long> itemsIdList = new ArrayList<Long>();
				CustomRepositoryItem item = null;
				// Raw iterator: an element that is not a CustomRepositoryItem fails here with
				// ClassCastException.
				for (Iterator iterator = itemList.getItems().iterator(); iterator.hasNext();) {
					item = (CustomRepositoryItem) iterator.next();
					itemsIdList.add(item.getItemId());
				}
				itemList.setItemsIdList(itemsIdList);
				return itemList;
			}
		}
		return itemList;
	}

	public CustomRepositoryItemList getItemIdList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog,
			BsavedSet savedSet, BpendingRequest pendingRequest, ArrayList<BtextSearchConfig> textSearchConfigList,
			SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession)
			throws Exception {
		// Convenience overload that always asks for results, never just the query string.
		boolean returnQueryStringOnly = false;
		return getItemIdList(masterRepositoryObj, baseCatalog, savedSet, pendingRequest, textSearchConfigList,
				singleSort, getTotalInd, startRow, endRow, bsession, returnQueryStringOnly);
	}

	public CustomRepositoryItemList getItemIdList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog,
			BsavedSet savedSet, BpendingRequest pendingRequest, ArrayList<BtextSearchConfig> textSearchConfigList,
			SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession,
			boolean returnQueryStringOnly) throws Exception {

		// A null pending request stays a null list, not an empty one, so the callee can tell "none
		// given" from "empty".
		List<BpendingRequest> pendingRequestList = null;
		if (pendingRequest != null) {
			pendingRequestList = new ArrayList<BpendingRequest>();
			pendingRequestList.add(pendingRequest);
		}

		return getItemIdList(masterRepositoryObj, baseCatalog, savedSet, pendingRequestList, textSearchConfigList,
				singleSort, getTotalInd, startRow, endRow, bsession, returnQueryStringOnly);
	}

	/**
	 * All ID-list overloads end here; a single saved set is wrapped into a list, or left null.
	 */
	public CustomRepositoryItemList getItemIdList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog,
			BsavedSet savedSet, List<BpendingRequest> pendingRequestList,
			ArrayList<BtextSearchConfig> inTextSearchConfigList, SortCriteria singleSort, boolean getTotalInd,
			int startRow, int endRow, Bsession bsession, boolean returnQueryStringOnly) throws Exception {
		CustomRepositoryItemList itemList = new CustomRepositoryItemList();

		getLogger().log(Level.FINE, "Enter");
		List<BsavedSet> savedSetList = null;
		if (savedSet != null) {
			savedSetList = new ArrayList<BsavedSet>();
			savedSetList.add(savedSet);
		}
		SearchOption searchOption = new SearchOption();
		// Marks the search as item-ID-only; with returnQueryStringOnly set, the result carries the
		// query text instead of rows.
		searchOption.setItemIdOnly(true);
		searchOption.setReturnQueryStringOnly(returnQueryStringOnly);

		// true becomes 1 and false becomes 0 for the int total indicator of getUserItemList.
		int getTotalInt = (getTotalInd ? 1 : 0);
		itemList = getUserItemList(masterRepositoryObj, baseCatalog, null, null, false, savedSetList, pendingRequestList,
				inTextSearchConfigList, null, null, false, null, singleSort, getTotalInt, startRow, endRow, null,
				searchOption, bsession, false);
		return itemList;
	}

	/********************************
	 * Loads the ItemList for the given master repository object based on the user
	 * preference element passed in and any passed in search elements
	 * 
	 * @param masterRepositoryObj   Hold the base information for a master repository
	 * @param userPreference        - Contains settings for the items returned
	 * @param includeAllDynamicAttr - indicates if all the attributes must be included
	 * @param textSearchConfig      - contain the text search or other search
	 *                              parameters(s)
	 * @param linkSearchConfig      - contain the search parameters for child repo
	 * @return CustomRepositoryItemList object
	 * @throws Exception
	 */
	public CustomRepositoryItemList getItemList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog,
			BuserPreference userPreference, boolean includeAllDynamicAttr, BtextSearchConfig textSearchConfig,
			BtextSearchConfig linkSearchConfig, HashMap<Long, String> priKeysMap, ArrayList<BsavedSet> savedSetList,
			HashMap<Long, AttrSecurityObject> attrSecurityMap, String pendingAsOfDate, boolean getTotalInd,
			Bsession bsession) throws Exception {

		// Resolves item IDs from the snapshot table using the built where clause, then loads those
		// items by ID, then optionally applies pending values as of the given date.
		getLogger().log(Level.FINE, "Enter");

		BtextSearchConfigAttr searchConfigAttr;
		HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
		StringBuffer markupSearchStrBuf = null;

		BtextSearchConfig stateSearchConfig = null;
		// Each primary key entry becomes one search attribute with a fresh negative ID (-1, -2,
		// ...), so entries never share an ID. Example: keys {1, 3} give columns -131 and -133,
		// with IDs assigned in HashMap iteration order.
		if (priKeysMap != null) {
			stateSearchConfig = new BtextSearchConfig();
			stateSearchConfig.setBtextSearchConfigAttrs(new HashSet<>());
			int fakeId = 0;
			int pkStateCol = 0;

			Iterator<Long> iter = priKeysMap.keySet().iterator();
			while (iter.hasNext()) {
				fakeId--;
				Long keyNum = iter.next();
				searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId));
				// Reset per key so a key outside 1..5 gets column 0 instead of the previous key's
				// column.
				pkStateCol = 0;

				switch (keyNum.intValue()) {
					case 1:
						pkStateCol = -131;
						break;
					case 2:
						pkStateCol = -132;
						break;
					case 3:
						pkStateCol = -133;
						break;
					case 4:
						pkStateCol = -134;
						break;
					case 5:
						pkStateCol = -135;
						break;
				}

				searchConfigAttr.setItemStateColumn(new Long(pkStateCol));
				searchConfigAttr.setSearchTypeCode(new Long(10L));
				searchConfigAttr.setDefaultValue(priKeysMap.get(keyNum));
				stateSearchConfig.getBtextSearchConfigAttrs().add(searchConfigAttr);
			}
		}

		List<String> innerJoinWhereClauseBuf = new ArrayList<String>();
		List<String> outerJoinWhereClauseBuf = new ArrayList<String>();
		getQueryStringWithLinkRelationship(innerJoinWhereClauseBuf, outerJoinWhereClauseBuf,
				masterRepositoryObj, userPreference, null, savedSetList, null, textSearchConfig, linkSearchConfig,
				stateSearchConfig, true, null, null, null, null, false, null, bsession);

		// List.toString yields the bracketed, comma-separated form, e.g. "[a, b]"; that exact
		// string is what retrieveItemIdList receives as its where clause.
		String whereClause = innerJoinWhereClauseBuf.toString();
		ArrayList<Long> itemIdList = null;
		Long reposId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();
		String snapShotTableName = getSnapShotTableName(masterRepositoryObj);
		itemIdList = retrieveItemIdList(snapShotTableName, reposId, whereClause, null, null);

		getLogger().log(Level.FINE, "get item list from item table");
		CustomRepositoryItemList itemList;
		itemList = getItemListByItemIdUsingParser(masterRepositoryObj, itemIdList,
				markupSearchStrBuf == null ? null : markupSearchStrBuf.toString(), textMarkupExactSearchHash,
				masterRepositoryObj.getMasterRepository().getBprofile(), userPreference, includeAllDynamicAttr,
				baseCatalog, attrSecurityMap, false, bsession);
		// apply pending value here
		if (pendingAsOfDate != null && pendingAsOfDate.length() != 0) {
			Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<>();
			searchConfigAttr = new BtextSearchConfigAttr();
			// A single attribute carries the as-of date, with search type -200 and attribute ID
			// -1.
			searchConfigAttr.setSearchTypeCode(new Long(-200L));
			searchConfigAttr.setDefaultValue(pendingAsOfDate);
			searchConfigAttr.setTextSearchConfigAttrId(new Long(-1L));
			searchConfigAttrSet.add(searchConfigAttr);
			BtextSearchConfig pendingTextSearchConfig = new BtextSearchConfig();
			pendingTextSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
			PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
			pendingRequestFacade.applyPendingValueToItemList(itemList.getItemsCustomRepostoryItemList(),
					pendingTextSearchConfig, bsession);
		}
		return itemList;
	}

	/********************************
	 * Loads the ItemList for the given master repository object based on the user
	 * preference element passed in and any passed in search elements
	 * 
	 * @param masterRepositoryObj   Hold the base information for a master repository
	 * @param userPreference        - Contains settings for the items returned
	 * @param includeAllDynamicAttr - indicates if all the attributes must be included
	 * @param textSearchConfigList  - contain the text search or other search
	 *                              parameters(s)
	 * @param linkSearchConfig      - contain the search parameters for child repo
	 * @param startRow              - the starting index for the larger results set
	 * @param endRow                - the last row for the larger result sets
	 * @return CustomRepositoryItemList object
	 * @throws Exception
	 */
	public CustomRepositoryItemList getItemList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog,
			BuserPreference userPreference, boolean includeAllDynamicAttr,
			List<BtextSearchConfig> textSearchConfigList, BtextSearchConfig linkSearchConfig,
			HashMap<Long, String> priKeysMap, List<BsavedSet> savedSetList,
			HashMap<Long, AttrSecurityObject> attrSecurityMap, String pendingAsOfDate, boolean getTotalInd,
			int startRow, int endRow, Bsession bsession) throws Exception {

		getLogger().log(Level.FINE, "Enter");

		BtextSearchConfigAttr searchConfigAttr;

		BtextSearchConfig stateSearchConfig = null;
		if (priKeysMap != null) {
			stateSearchConfig = new BtextSearchConfig();
			stateSearchConfig.setBtextSearchConfigAttrs(new HashSet<>());
			int fakeId = 0;
			int pkStateCol = 0;

			Iterator<Long> iter = priKeysMap.keySet().iterator();
			// Same mapping as the single-config overload: keys 1..5 map to columns -131..-135, any
			// other key maps to 0, and IDs count down from -1.
			while (iter.hasNext()) {
				fakeId--;
				Long keyNum = iter.next();
				searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId));
				pkStateCol = 0;

				switch (keyNum.intValue()) {
					case 1:
						pkStateCol = -131;
						break;
					case 2:
						pkStateCol = -132;
						break;
					case 3:
						pkStateCol = -133;
						break;
					case 4:
						pkStateCol = -134;
						break;
					case 5:
						pkStateCol = -135;
						break;
				}

				searchConfigAttr.setItemStateColumn(new Long(pkStateCol));
				searchConfigAttr.setSearchTypeCode(new Long(10L));
				searchConfigAttr.setDefaultValue(priKeysMap.get(keyNum));
				stateSearchConfig.getBtextSearchConfigAttrs().add(searchConfigAttr);
			}
		}

		// use the first saved set
		BsavedSet savedSet = null;
		// Only the first saved set is used; any further entries in the list are ignored.
		if (savedSetList != null && savedSetList.size() > 0)
			savedSet = savedSetList.get(0);
		CustomRepositoryItemList itemList;
		// The profile ID is read through the repository's profile, so both must be non-null here.
		itemList = getUserItemList(masterRepositoryObj, baseCatalog,
				masterRepositoryObj.getMasterRepository().getBprofile().getProfileId(), userPreference,
				includeAllDynamicAttr, savedSet, null, textSearchConfigList, linkSearchConfig, stateSearchConfig, false,
				null, null, 0, startRow, endRow, attrSecurityMap, bsession, false);
		// apply pending value here
		if (pendingAsOfDate != null && pendingAsOfDate.length() != 0) {
			Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<>();
			searchConfigAttr = new BtextSearchConfigAttr();
			searchConfigAttr.setSearchTypeCode(new Long(-200L));
			searchConfigAttr.setDefaultValue(pendingAsOfDate);
			searchConfigAttr.setTextSearchConfigAttrId(new Long(-1L));
			searchConfigAttrSet.add(searchConfigAttr);
			BtextSearchConfig pendingTextSearchConfig = new BtextSearchConfig();
			pendingTextSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
			PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
			pendingRequestFacade.applyPendingValueToItemList(itemList.getItemsCustomRepostoryItemList(),
					pendingTextSearchConfig, bsession);
		}
		return itemList;
	}

	/**
	 * Builds the comma-separated list of repository status columns. With prefix "R" it gives
	 * "R.REPOSITORY_ID,R.HAS_ERROR_IND,...", and with a null or empty prefix the names are bare.
	 */
	private static String getRepoStatusColumns(String prefix) {
		String statusColumn;
		String prefixStr = "";
		if (prefix != null && prefix.length() != 0) {
			prefixStr = prefix + ".";
		}

		statusColumn = prefixStr + "REPOSITORY_ID" + "," + prefixStr + "HAS_ERROR_IND" + "," + prefixStr
				+ "OVERALL_ERROR_IND" + "," + prefixStr + "HAS_ERROR_IND_1" + "," + prefixStr + "HAS_ERROR_IND_2"
				+ "," + prefixStr + "HAS_ERROR_IND_3" + "," + prefixStr + "HAS_ERROR_IND_4" + "," + prefixStr
				+ "HAS_ERROR_IND_5" + "," + prefixStr + "VALIDATION_LEVEL_IND" + "," + prefixStr + "IS_DUPLICATE"
				+ "," + prefixStr + "RECORD_STATE" + "," + prefixStr + "PRODUCTION_STATE" + "," + prefixStr
				+ "WORKFLOW_STATE" + "," + prefixStr + "MESSAGE_ID" + "," + prefixStr + "TRANSACTION_ID" + ","
				+ prefixStr + "STAGING_ITEM_ID" + "," + prefixStr + "EXTERNAL_SESSION_INFO" + "," + prefixStr
				+ "MODIFY_ACTION" + "," + prefixStr + "STATE_UPDATE_MSG" + "," + prefixStr + "STATE_UPDATE_TIME"
				+ "," + prefixStr + "CREATED_BY" + "," + prefixStr + "CREATION_DATETIME" + "," + prefixStr
				+ "LAST_UPDATE_BY" + "," + prefixStr + "LAST_UPDATE_DATETIME" + "," + prefixStr
				+ "SECURITY_CONTEXT_VALUE" + "," + prefixStr + "ATTR_LAST_UPDATE_BY" + "," + prefixStr
				+ "ATTR_LAST_UPDATE_DATETIME";
		return statusColumn;
	}
}
