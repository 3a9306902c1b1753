package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomUserResults;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryDataFacade extends BaseFacade {

	private SessionFactory factory;
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private Hashtable<Bsession, CustomUserResults> userResultsMap = null;

    /**
     *
     * @param priKeysMap HashMap  This HashMap contains the primary key value(s) with
     * their corresponding column number (vector index) as the key value.
     * I.E. PK_COL_1 = 'ABC' would be ( 1, 'ABC' ), PK_COL_2 = 'XYZ' would be ( 2, 'XYZ')
     *
     *
     * @param repositoryId Long
     * @param savedSetList List
     * @throws CatalogException
     * @return List
     */
	public ArrayList<Long> getItemIdListByPrimaryKeys(HashMap<Long, String> priKeysMap, Long repositoryId,
			List<BsavedSet> savedSetList, Bsession bsession) throws CatalogException {
		ArrayList<Long> itemIds = new ArrayList<Long>();
		PreparedStatement prepSt = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;

		// A null or empty key map returns null, not an empty list.
		if (priKeysMap == null || priKeysMap.size() == 0) {
			return null;
		}

		try {
			getLogger().fine("Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			String queryStr = new String("SELECT ");
			String securityString = "";
			queryStr += "ITEM_ID" + " FROM " + "B_MASTER_REPOSITORY_ITEM" + " WHERE "
					+ "REPOSITORY_ID" + "=? ";

			if (savedSetList != null && savedSetList.size() != 0) {
				String idStr = null;
				Iterator<BsavedSet> iter = savedSetList.iterator();
				while (iter.hasNext()) {
					BsavedSet savedSet = iter.next();
					if (idStr == null) {
						idStr = savedSet.getSavedSetId().toString();
					} else {
						idStr += "," + savedSet.getSavedSetId();
					}
				}
				// Restricts the result to items in any of the given saved sets. The ids are
				// written inline as a comma list, so sets 7 and 9 give "in (7,9)".
				queryStr += " and " + "ITEM_ID"
						+ " in (select item_id from B_SAVED_SET_ITEM where SAVED_SET_ID in (" + idStr + "))";
			}

			/** Check Item Security... */
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
			securityString = this.getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
			
			/** Construct the PRIMARY_KEY_VALUES portion */
			String keyStr = "";
			// Only non-null key values get a "=?" placeholder, and this list records them in the
			// same order the key map was walked. The bind loop below must follow this list, or
			// values land on the wrong columns. Null values become "is null" and take no bind.
			ArrayList<Long> notNullKeys = new ArrayList<Long>();
			Iterator<Long> keyIter = priKeysMap.keySet().iterator();
			while (keyIter.hasNext()) {
				Long keyNum = keyIter.next();
				int key = keyNum.intValue();
				keyStr += " and ";
				String keyValue = priKeysMap.get(keyNum);
				switch (key) {
				case 1:
					if (keyValue != null) {
						notNullKeys.add(keyNum);
						keyStr += "PK_COL_1" + "=?";
					} else {
						keyStr += "PK_COL_1" + " is null";
					}
					break;

				case 2:
					if (keyValue != null) {
						notNullKeys.add(keyNum);
						keyStr += "PK_COL_2" + "=?";
					} else {
						keyStr += "PK_COL_2" + " is null";
					}
					break;

				case 3:
					if (keyValue != null) {
						notNullKeys.add(keyNum);
						keyStr += "PK_COL_3" + "=?";
					} else {
						keyStr += "PK_COL_3" + " is null";
					}
					break;

				case 4:
					if (keyValue != null) {
						notNullKeys.add(keyNum);
						keyStr += "PK_COL_4" + "=?";
					} else {
						keyStr += "PK_COL_4" + " is null";
					}
					break;

				case 5:
					if (keyValue != null) {
						notNullKeys.add(keyNum);
						keyStr += "PK_COL_5" + "=?";
					} else {
						keyStr += "PK_COL_5" + " is null";
					}
					break;
				}

			}
			queryStr += keyStr;
			
			if (securityString != null && securityString.length() > 0) {
				queryStr += " AND (" + securityString + ")";
				MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
				String snapTablesStr = ", B_SNAPSHOT_" + repositoryId.longValue() + " s" + repositoryId.longValue() 
					+ addItemSecLinkRelTables(mro, bsession);

				// The rewrite relies on the exact text "SELECT ITEM_ID" and " WHERE " built above,
				// so any change to that spacing silently disables it. String.replace is
				// case-sensitive, so the lowercase "where" in the saved-set subquery is left
				// alone. With repositoryId 42 the query becomes "SELECT s42.ITEM_ID FROM
				// B_MASTER_REPOSITORY_ITEM, B_SNAPSHOT_42 s42... WHERE
				// s42.ITEM_ID=B_MASTER_REPOSITORY_ITEM.ITEM_ID and REPOSITORY_ID=? ...".
				queryStr = queryStr.replace("SELECT ITEM_ID", "SELECT s" + repositoryId.longValue() +  ".ITEM_ID");
				queryStr = queryStr.replace(" WHERE ", snapTablesStr + " WHERE s" + repositoryId.longValue() +  
						".ITEM_ID=B_MASTER_REPOSITORY_ITEM.ITEM_ID and ");
			}
			
			prepSt = conn.prepareStatement(queryStr);
			int bindPosition = 1;
			// Bind in the Repository Id
			prepSt.setLong(bindPosition, repositoryId.longValue());
			bindPosition++;

			for (int i = 0; i < notNullKeys.size(); i++) {
				Long keyNum = notNullKeys.get(i);
				if (priKeysMap.containsKey(keyNum)) {
					String keyValue = priKeysMap.get(keyNum);
					prepSt.setString(bindPosition, keyValue);
					bindPosition++;
				}
			}

			rs = prepSt.executeQuery();
			while (rs.next()) {
				Long itemId = new Long(rs.getLong(1));
				itemIds.add(itemId);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (prepSt != null) {
					prepSt.close();
				}
				try {
					if (customConnection != null) {
						customConnection.closeIfLocal();
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				String pkStr = null;
				try {
					pkStr = getPriKeyString(priKeysMap);
				} catch (Exception ee) {
				}
				Object[] vargs = { pkStr };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItemIdByPrimaryKeys", vargs, e, bsession);
			}
		}

		getLogger().fine("Exit");
		return itemIds;
	}

	public boolean isUniqueAttrData(String checkValStr, BformatAttr formatAttrObj, CustomRepositoryItem item,
			MasterRepositoryObject masterRepo, Bsession bsession) throws CatalogException {

		boolean isUnique = true;
		getLogger().fine("Enter");

		// Without a format attribute there is nothing to compare, so the value counts as unique.
		if (formatAttrObj == null || formatAttrObj.getFormatAttrId() == null) {
			return isUnique;
		}

		HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
		// Item values are keyed by "F_" plus the format attribute id, so id 15 is looked up as
		// "F_15".
		String colKey = "F_" + formatAttrObj.getFormatAttrId().toString();
		CustomFormatAttrValue upcCodeAttr = itemMap.get(colKey);

		Vector<String> colValList = new Vector<String>();
		String colVal = checkValStr;
		// With no explicit value, the item's own stored value is checked. A repeatable attribute
		// is split on its separator, and each part must be unique on its own.
		if (checkValStr == null) {
			colVal = upcCodeAttr.getValue();
			if (colVal == null)
				return isUnique;
			else if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().intValue() == 1) {
				colValList = StringUtils.parseString(colVal, formatAttrObj.getRepeatSeparator(), null);
			} else
				colValList.add(colVal);
		} else {
			colValList.add(checkValStr);
		}

		Iterator<String> iter = colValList.iterator();
		while (iter.hasNext()) {
			String val = iter.next();
			String compareVal = val;

			SearchCriteria searchCriteria = new SearchCriteria(colKey, "=", compareVal);
			SearchCriteria[] searchConditions = new SearchCriteria[1];
			searchConditions[0] = searchCriteria;

			BtextSearchConfig tsc = null;
			BuserPreference userPref = null;

			// Conversion failures are ignored, leaving the search config and preference null for
			// the lookup below.
			try {
				tsc = EPIMUtility.convertSearchCriteriasToTextSearchConfig(searchConditions, true, masterRepo, bsession);
				String[] projections = new String[1];
				projections[0] = colKey;
				userPref = EPIMUtility.convertSortConditionsToUserPreference(null, projections, masterRepo, bsession);
			} catch (Exception e) {

			}

			CustomRepositoryItemList customItemList = getItemList(masterRepo, userPref, null, tsc, false, null, null,
					true, 0, 1000, bsession);

			ArrayList<CustomRepositoryItem> itemList = customItemList.getItemsCustomRepostoryItemList();
			Iterator<CustomRepositoryItem> itemListIterator = itemList.iterator();

			while (itemListIterator.hasNext()) {
				CustomRepositoryItem i = itemListIterator.next();
				// The item being checked is skipped so that it does not clash with itself.
				if (!i.equals(item)) {
					CustomFormatAttrValue checkItemCFA = i.getItemMap().get(colKey);
					String checkVal = checkItemCFA.getValue();
					if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().intValue() == 1) {
						Vector<String> checkValList = StringUtils.parseString(colVal, formatAttrObj.getRepeatSeparator(),
								null);
						Iterator<String> checkValListIter = checkValList.iterator();
						while (checkValListIter.hasNext()) {
							String checkValue = checkValListIter.next();
							if (checkValue != null && checkValue.equals(val)) {
								isUnique = false;
							}
						}
					} else {
						if (checkVal != null && checkVal.equals(val)) {
							isUnique = false;
							// This break leaves only the scan of the current matches. Once
							// isUnique is false it is never set back to true.
							break;
						}
					}
				}
			}
		}

		getLogger().fine("Exit");
		return isUnique;
	}

	/**
	 * Closes the result set of the open cursor held for this session and
	 * removes it from the session map.
	 *
	 * @param bsession
	 * @throws CatalogException
	 */
	public void closeOpenCursor(Bsession bsession) throws CatalogException {
		CustomUserResults userResults = null;
		ResultSet rs = null;

		try {
			getLogger().fine("Enter");
			// The map holds at most one open cursor per session.
			userResults = (CustomUserResults) userResultsMap.get(bsession);
			if (userResults != null) {
				rs = userResults.getResultSet();
				// The session entry is removed only after the close succeeds; if close throws, the
				// entry stays in the map.
				rs.close();
				userResultsMap.remove(bsession);
			}
			getLogger().fine("Exit");
			return;
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItemList", vargs, e,
					bsession);
		}
	}

	/**
	 * Returns the items from startRow to endRow of the session's open cursor,
	 * opening the cursor first if the session has none.
	 *
	 * @param repository
	 * @param searchCriteria
	 *            ArrayList<SearchCriteria> - the search conditions.
	 * @param sortCriteria
	 *            ArrayList<SortCriteria> - how the result is to be sorted.
	 * @param whereClause
	 *            String - a complete where clause to be used in the query.
	 * @param startRow
	 *            int - Designates the first row to be returned by the query.
	 * @param endRow
	 *            int - Specifies that last row to be returned by the query.
	 * @param bsession
	 * @throws CatalogException
	 * @return CustomRepositoryItemList
	 */
	public CustomRepositoryItemList getItemListOpenCursor(MasterRepositoryObject repository, ArrayList<SearchCriteria> searchCriteria,
			ArrayList<SortCriteria> sortCriteria, String whereClause, int startRow, int endRow, Bsession bsession)
			throws CatalogException {

		List<CustomRepositoryItem> resultList = new ArrayList<CustomRepositoryItem>();
		CustomRepositoryItemList result = new CustomRepositoryItemList();
		CustomUserResults userResults = null;
		ResultSet rs = null;

		CustomHibernateSession chSession = null;

		try {
			getLogger().log(Level.SEVERE, "Enter startRow=" + startRow + " endrow=" + endRow);
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();

			// A cursor already held for this session is reused as is. startRow, endRow and the
			// search arguments only matter when a new one is opened.
			userResults = (CustomUserResults) userResultsMap.get(bsession);
			SecurityFacade securityFacade = SecurityFacade.getInstance();
			HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repository
					.getMasterRepository().getMasterRepositoryId(), 0, bsession);

			if (userResults == null) {
				getLogger().log(Level.SEVERE, "Get User results");

				userResults = getUserResultSetOpenCursor_old(repository, searchCriteria, sortCriteria, whereClause,
						startRow, endRow, attrSecurityMap, bsession);
			}

			rs = userResults.getResultSet();
			result.setTotalRows(userResults.getTotalRows());

			ProfileFacade profileFacade = ProfileFacade.getNewInstance();

			if (repository.getMasterRepository().getBprofile() == null) {
				getLogger().log(Level.SEVERE, "Get getBprofile");
				Bprofile bProfile = profileFacade.getProfileLite(repository.getMasterRepository().getBprofile()
						.getProfileId(), bsession);
				repository.getMasterRepository().setBprofile(bProfile);
			}

			HashMap<Long, String> curProfileFmtAttrIdHashMap = profileFacade.getProfileFmtAttrIdHashMap(repository
					.getMasterRepository().getBprofile().getProfileId(), bsession);

			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(
					repository.getMasterRepository().getBprofile(), bsession);

			getLogger().log(Level.SEVERE, "get the results from startRow to endRow");
			// startRow is a 1-based absolute cursor position, and rows are read from startRow to
			// endRow inclusive, capped at the total. With startRow 11, endRow 20 and 15 total
			// rows, rows 11 to 15 give 5 items. A startRow past the total yields an empty list.
			if (startRow <= result.getTotalRows().intValue()) {
				int index = startRow;
				getLogger().log(Level.SEVERE, "rs.absolute(" + index + ")");
				rs.absolute(index);
				boolean done = false;
				getLogger().log(Level.SEVERE, "done=" + done + " index=" + index + " endRow=" + endRow
						+ " result.getTotalRows().intValue()=" + result.getTotalRows().intValue());
				// The loop also stops as soon as rs.next() reports no further row.
				while (!done && (index <= result.getTotalRows().intValue()) && (index <= endRow)) {
					getLogger().log(Level.SEVERE, "\tGetting customItem");

					CustomRepositoryItem customItem = constructCustomRepositoryItem(baseCatalog, repository
							.getMasterRepository().getBprofile().getProfileId(), curProfileFmtAttrIdHashMap, rs,
							bsession, true, attrSecurityMap, null);

					getLogger().log(Level.SEVERE, "done custructing customItem");

					if (customItem != null) {
						baseCatalog.setItemEditableState(customItem, repository.getMasterRepository(),
								fmtAttrManager.getFormatAttrIdMap(repository.getMasterRepository().getBprofile()
										.getProfileId(), (Long) null));
						// These overrides must come after setItemEditableState, so that
						// repository-level edit and delete permissions win over the per-item
						// state.
						if (!repository.getMasterRepository().canEdit()) {
							customItem.setIsEditable(false);
							customItem.setStateEditable(false);
							customItem.setStateTransitionEditable(false);
						}
						if (!repository.getMasterRepository().canDeleteItems()) {
							customItem.setDeletable(false);
							customItem.setDelistable(false);
						}
					}
					getLogger().log(Level.SEVERE, "add customItem to resultlist");
					// A null item is still added, so list positions stay aligned with cursor rows.
					resultList.add(customItem);
					index++;
					getLogger().log(Level.SEVERE, "\tAdded row to list index is now " + index);
					if (index >= 4200) {
						getLogger().log(Level.SEVERE, "\tAdded row to list index is now " + index);
					}
					boolean nextPage = rs.next();
					if (!nextPage) {
						getLogger().log(Level.SEVERE, "\tNo more records in recordet");
						done = true;
					}
					getLogger().log(Level.SEVERE, "\tdone=" + done + " index=" + index + " endRow=" + endRow);

				}
				getLogger().log(Level.SEVERE, "done with while Loop");
			}

			getLogger().log(Level.SEVERE, "Finished loop close session");
			getLogger().log(Level.SEVERE, "Set resultList to return");
			result.setItems(new ArrayList<CustomRepositoryItem>(resultList));
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
		} finally {
			getLogger().log(Level.SEVERE, "getItemListOpenCursor finally");
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				// A CatalogException is raised only when closing the Hibernate session fails.
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repository.getMasterRepository().getName() };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItemList", vargs, e,
						bsession);
			}

		}
		getLogger().fine("Exit");
		return result;
	}
}
