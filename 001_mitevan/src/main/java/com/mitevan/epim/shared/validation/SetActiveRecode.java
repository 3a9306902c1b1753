/*
 * Recomputes which of the records sharing the edited item's key attribute values is the active
 * one, then writes "Yes" to that record's status attribute and "No" to the others. validate reads
 * up to three key attribute names and a status attribute name from the configured properties, and
 * takes the edited item's values for those keys. A direct query lists the matching records, newest
 * start date first, and picks the first one that has already started. A repository search then
 * finds the same records and updates each status. The changed value itself is only logged, and the
 * method returns false only when that direct query fails.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SetActiveRecode extends BaseCustomValidationAction {


	/**
	 * Each key names a configured property whose value is a format attribute name; attribute 1 is
	 * always used as a condition, while attributes 2 and 3 are skipped when their property is null
	 * or empty.
	 */
	private static String ATTR1_PROP = "Attribute 1";
	private static String ATTR2_PROP = "Attribute 2";
	private static String ATTR3_PROP = "Attribute 3";
	private static String STATUS_PROP = "Status Attribute";
	

    @Override    
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();				
		propertyList.add(ATTR1_PROP);
		propertyList.add(ATTR2_PROP);
		propertyList.add(ATTR3_PROP);
		propertyList.add(STATUS_PROP);
		return propertyList;
	}
    
    @Override
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
    	// All four properties share the same type code and an empty default value.
    	OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		// format: propName => [ propType, propValue, propDescription ]
		propertyList.put(ATTR1_PROP, new String[] { Integer.valueOf(0).toString(), "", "Attribute 1" });
		propertyList.put(ATTR2_PROP, new String[] { Integer.valueOf(0).toString(), "", "Attribute 2" });
		propertyList.put(ATTR3_PROP, new String[] { Integer.valueOf(0).toString(), "", "Attribute 3" });
		propertyList.put(STATUS_PROP, new String[] { Integer.valueOf(0).toString(), "", STATUS_PROP });
		return propertyList;
	}
	/**
     * This method gets called for the change event of an attribute 
     * you want to validate with.  
     * @param attrName Name of attribute that has changed.
     * @param attrValue The new value of the attribute.
     * @param errMsg If the new value of attrName is not valid you should 
     * set error description in this param.
     *
     * @return	If the new value of attrName is valid you should return true
     * otherwise false.
     */
	@Override
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String,String> propertyHash, StringBuffer errMsg) throws Exception {
		
		
		String attr1Name = propertyHash.get(ATTR1_PROP);
		String attr2Name = propertyHash.get(ATTR2_PROP);
		String attr3Name = propertyHash.get(ATTR3_PROP);
		String statusAttrName = propertyHash.get(STATUS_PROP);
		
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		
		// A null or empty attribute name counts as valid and leaves every record unchanged.
		if (attrName == null || attrName.length() == 0) {
			return true;
		}
		// itemData must be a CustomRepositoryItem, or this cast throws out of validate.
		CustomRepositoryItem crItem = (CustomRepositoryItem) itemData;
				
		String attr1 = crItem.getDataByFormatAttrName(attr1Name);
		String attr2 = crItem.getDataByFormatAttrName(attr2Name);
		String attr3 = crItem.getDataByFormatAttrName(attr3Name);
		
		MasterRepositoryObject curRepoObj = null;
		Long maxValItemId = null;
		
		PreparedStatement st = null;
		CustomDbConnection customConnection = null;

		try {
			curRepoObj = RepositoryFacade.getInstance().getMasterRepository(crItem.getRepositoryId(),
					crItem.getCurSession());
		} catch (Exception e) {
		}

		HashMap<String, String> curAllFmtAttrNameToSysIdMap = new HashMap<String, String>();
		HashMap<Long, BformatAttr> curFormatAttrMap = new HashMap<Long, BformatAttr>();
		HashMap<String, String> curPrimaryAttrNameToSysIdMap = new HashMap<String, String>();
		// These maps are filled here and reused later: the name-to-id map by the search below, and
		// the id-to-format-attribute map on each record before its status is written.
		EpimCustomHelper.getFormatAttrRelatedMaps(curRepoObj, null, curAllFmtAttrNameToSysIdMap,
				curPrimaryAttrNameToSysIdMap, curFormatAttrMap);
		
		try {
			String sqlStr ="";
			// The status column is built with each database's own syntax. If neither database
			// matches, only the conditions and the ORDER BY are left in sqlStr, so the query fails
			// and the method returns false with that error.
			if (DataAccessHelper.isSQLServer()) {
				sqlStr  = "select internalrecordid, startdate, mystatus = CASE WHEN startdate <= getDate() THEN 'LessThanToday' ELSE 'No' END from "
					+ curRepoObj.getMasterRepository().getName() + " where "+attr1Name+"=? ";
			 }
			else if (DataAccessHelper.isPostgreSQL) {
				sqlStr  = "select internalrecordid, startdate, CASE WHEN startdate <= "
						+ DataAccessHelper.getDateSQL() 
						+ " THEN 'LessThanToday' ELSE 'No' END AS mystatus "
					+ "from \"" + curRepoObj.getMasterRepository().getName() + "\" where "+attr1Name+"=? ";
			}
			// A condition is appended only when its attribute name is non-empty, and the bindings
			// below check the same tests so that placeholders and values stay in step.
			if (attr2Name!=null && attr2Name.length()>0) {
				sqlStr = sqlStr + "and " +attr2Name+"=? ";
			}
			if (attr3Name!=null && attr3Name.length()>0) {
				sqlStr = sqlStr + "and " +attr3Name+"=? ";
			}
			// With the newest start first, the first row marked as started is the latest record
			// already in effect. Example: start dates next month, last week and last year give the
			// last-week row.
			sqlStr = sqlStr + "order by startdate desc";
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();  
			st = conn.prepareStatement(sqlStr);
			int cnt = 1;
			// Attribute 1 always takes the first placeholder.
			st.setString(cnt++, attr1);
			 // Values are bound in the order the conditions were appended: attribute 1, then 2,
			 // then 3. On PostgreSQL attribute 3 is bound as an integer, so its value must parse,
			 // e.g. "12". Otherwise the validation fails.
			 if (DataAccessHelper.isSQLServer()) {
				 if (attr2Name!=null && attr2Name.length()>0) st.setString(cnt++, attr2);
				 if (attr3Name!=null && attr3Name.length()>0) st.setString(cnt++, attr3);
			 }
			else if (DataAccessHelper.isPostgreSQL) {
				if (attr2Name!=null && attr2Name.length()>0) st.setString(cnt++, attr2);
				if (attr3Name!=null && attr3Name.length()>0) {
					int intattr3 = Integer.parseInt(attr3);
					st.setInt(cnt++, intattr3);
						
				}
			}
			ResultSet rs = st.executeQuery();
			boolean found = false;
			// Stops at the first row that has started. If no row has started, or there are no rows,
			// maxValItemId stays null.
			while (rs.next() && !found) {
				// Column 3 is the label computed in SQL for whether the start date has passed.
				String status = rs.getString(3);
				if (status.startsWith("Less")) {
					maxValItemId = new Long(rs.getLong(1));
					found = true;
				}
			}
			rs.close();
			

		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception exx) {
			}
			try {
				if (customConnection != null) {
					// The statement and the connection are released here whether the query
					// succeeded or failed.
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}


		// The search uses the same attribute/value pairs as the SQL filter, joined with AND, with
		// no sort and no projection list, so it should return the same set of records.
		boolean isANDIndicator = true;
		SortCriteria singleSort = null;
		HashMap<String, String> curSearchConditionAttrNameToValMap = new HashMap<String, String>();
		curSearchConditionAttrNameToValMap.put(attr1Name, attr1);
		if (attr2Name!=null && attr2Name.length()>0) {		
			curSearchConditionAttrNameToValMap.put(attr2Name, attr2);
		}
		if (attr3Name!=null && attr3Name.length()>0) {
			curSearchConditionAttrNameToValMap.put(attr3Name, attr3);
		}	
		ArrayList<String> curProjectionAttrNameList = null;
		try {
			CustomRepositoryItemList targetItemList = EpimCustomHelper.searchItemList(curRepoObj,
					curAllFmtAttrNameToSysIdMap,
					curSearchConditionAttrNameToValMap, // attrName => Value map
					curProjectionAttrNameList, // list of attrs to project
					isANDIndicator, singleSort, crItem.getCurSession());
	
			// A null or empty result leaves every status unchanged.
			if (targetItemList != null && targetItemList.getItems() != null && targetItemList.getItems().size() > 0) {
				String activeStatus = "";
				for (int k = 0; k < targetItemList.getItems().size(); k++) {
					CustomRepositoryItem updateItem = (CustomRepositoryItem) targetItemList.getItems().get(k);
					// Each record found gets the format attribute map and the edited item's
					// session before its status is written.
					updateItem.setFormatAttrHash(curFormatAttrMap);
					updateItem.setCurSession(crItem.getCurSession());
					try {
						activeStatus = "No";
						// Example: if maxValItemId is 42, record 42 gets "Yes" and every other
						// record gets "No"; if no record has started, all get "No".
						if (maxValItemId!=null && maxValItemId.longValue() == updateItem.getItemId().longValue()) {
							activeStatus = "Yes";
						}
						updateItem.updateItemDataByFormatAttrName(statusAttrName, activeStatus);
					}
					catch (Exception ex) {
						// If one record fails to update, the error is printed and the loop goes on
						// to the rest.
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only a failed read of the start dates rejects the value; failures of the updates are
		// only printed.
		return true;
	}
	


	
}
