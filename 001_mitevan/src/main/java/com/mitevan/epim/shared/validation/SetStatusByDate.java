/*
 * Sets the status attribute of every child record linked to the edited parent item from the
 * child's start date compared with today. validate resolves the configured link relationship,
 * takes its first child repository and builds a WHERE clause from the link's join conditions,
 * binding each placeholder to the parent item's matching attribute. A first query sorts children
 * whose stored status differs from the computed one into three id sets: Retired, Inactive and
 * Active. A second query finds the latest child that started before today and moves it to the
 * Active set. Each non-empty set is written with one bulk update, and the method returns true
 * unless an exception escapes outside the caught sections.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ItemBulkFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * This class is used to set a status of a child record in a parent/child based on the start date on the child record.
 * Changes in the statuses of any item are made in bulk.
 */
public class SetStatusByDate extends BaseCustomValidationAction{

	/**
	 * Configured property keys: the link name, plus the names of the child's status and start date
	 * attributes.
	 */
	private static final String LINK_NAME = "Link Relationship";
	private static final String STATUS_ATTR = "Status Attribute";
	private static final String START_DATE_ATTR = "Start Date Attribute";
	
	/**
	 * Status values both written to the status attribute and compared in SQL with the value
	 * already stored.
	 */
	private static final String RETIRED = "Retired";
	private static final String INACTIVE = "Inactive";
	private static final String ACTIVE = "Active";
	
	public SetStatusByDate() {
		super();
	}
	
    /**
     * Returns the property keys used by this validation.
     * @return A collection of property key names.
     */
    @Override
    public Collection<String> getPropertyKeyList() throws Exception {
    	ArrayList<String> propertyList = new ArrayList<String>();
    	propertyList.add(LINK_NAME);		
    	propertyList.add(STATUS_ATTR);
    	propertyList.add(START_DATE_ATTR);
        return propertyList;
    }
    
    /**
     * Return a list of propertyName => property type, value and description
     * which will be used at the time of creating the property.
     * @return Map of property name to property type, value and description.
     */
    @Override
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
    	OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		// format: propName => [ propType, propValue, propDescription ]
		propertyList.put(LINK_NAME, new String[] { Integer.valueOf(0).toString(), "", "Link Name" });
		propertyList.put(STATUS_ATTR, new String[] { Integer.valueOf(0).toString(), "", STATUS_ATTR });
		propertyList.put(START_DATE_ATTR, new String[] { Integer.valueOf(0).toString(), "", START_DATE_ATTR });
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
				
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
			
			// A null or empty attribute name counts as valid and changes nothing.
			if (attrName == null || attrName.length() == 0) {
				return true;
			}
			CustomRepositoryItem crItem = (CustomRepositoryItem) itemData;
			String linkName = propertyHash.get(LINK_NAME);
			String statusAttrName = propertyHash.get(STATUS_ATTR);
			String startDateAttrName = propertyHash.get(START_DATE_ATTR);
			
			
//			pull the table names and join criteria for the link 			
			BlinkRelationship lr = RepositoryFacade.getInstance().getLinkRelationship(linkName, bsession);
			lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), bsession);
			
//			only the first child repository is used
			BlinkChildRepository childRepo = null;
			// If the link has no child repository, childRepo stays null and the call after this
			// loop throws out of validate.
			for (Iterator childIterator = lr.getBlinkChildRepositories().iterator(); childIterator.hasNext() ;) {
				BlinkChildRepository lcr = (BlinkChildRepository) childIterator.next();
				childRepo = lcr;
				break;
			}
			
			MasterDetailObject childMDO = RepositoryFacade.getInstance().getMasterDetail(childRepo.getBmasterRepository().getMasterRepositoryId(), bsession);
			
			// Child rows are read straight from that repository's snapshot table, whose name comes
			// from the repository id; for example, id 7 gives B_SNAPSHOT_7.
			String childRepoTable = "B_SNAPSHOT_" + childRepo.getBmasterRepository().getMasterRepositoryId();
			
			String jcList = "";
			// Conditions are on child columns named "F_" plus the format attribute id. For
			// example, child attributes 11 and 12 give "F_11 = ? AND F_12 = ?". Placeholders
			// follow iteration order, and both binding loops below walk the same collection in
			// that order.
			for (Iterator joinConditionIterator = lr.getBlinkJoinConditions().iterator(); joinConditionIterator.hasNext() ;) {
				BlinkJoinCondition jc = (BlinkJoinCondition) joinConditionIterator.next();
				if (jcList.length() > 0) {
					jcList += " AND ";
				}
				jcList += "F_" + jc.getBformatAttrByChildFormatAttrId().getFormatAttrId() + " = ?";
			}
			
			// The configured attribute names are turned into the child table's column names, which
			// are placed directly into both queries.
			String statusFattr = childMDO.getAttrNameToSysIdMap().get(statusAttrName);
			String startDateFAttr = childMDO.getAttrNameToSysIdMap().get(startDateAttrName);
					
//			First we'll get the items that need a new status
			String sqlStr = "SELECT ITEM_ID, setStatus FROM ( " + 
					"SELECT ITEM_ID, " + statusFattr + " as status,  " + startDateFAttr + " as startDate, " +
					"case WHEN CAST(" + startDateFAttr + " AS DATE) < CAST(GETDATE() AS DATE) THEN '" + RETIRED + "' " +
					"WHEN CAST(" + startDateFAttr + " AS DATE) > CAST(GETDATE() AS DATE) THEN '" + INACTIVE + "' " +
					"ELSE '" + ACTIVE + "' END  as setStatus " + 
					"FROM " + childRepoTable + " WHERE  " + jcList + ") as x " +
					"WHERE setStatus <> status  OR status IS NULL";
		

			PreparedStatement st = null;
			CustomDbConnection customConnection = null;
			
			
			// Linked sets keep the query order and ignore duplicates, and they allow the removals
			// made by the second query; they are copied to lists for the bulk update.
			LinkedHashSet<Long> setStausActiveList = new LinkedHashSet<Long>();
			LinkedHashSet<Long> setStausRetiredList = new LinkedHashSet<Long>();
			LinkedHashSet<Long> setStausInActiveList = new LinkedHashSet<Long>();
			
			
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();  
				st = conn.prepareStatement(sqlStr);
				int paramIndex = 1;
				// Each placeholder takes the parent item's value for the parent side of the join,
				// read from its item map under "F_" plus the attribute id; a missing value binds
				// SQL NULL, and "= NULL" matches no row.
				for (Iterator queryJoinIterator = lr.getBlinkJoinConditions().iterator(); queryJoinIterator.hasNext() ;) {
					BlinkJoinCondition jc = (BlinkJoinCondition) queryJoinIterator.next();
					String val = null;
					CustomFormatAttrValue cfav = crItem.getItemMap().get("F_" + jc.getBformatAttrByParentFormatAttrId().getFormatAttrId());
					if (cfav != null) {
						val = cfav.getValue();
					}
					st.setString(paramIndex++, val);
				} 
				ResultSet rs = st.executeQuery();
				// Rows with a null ITEM_ID are skipped. The CASE compares whole days: a start date
				// of yesterday gives Retired, tomorrow gives Inactive, and today gives Active. A
				// null start date fails both tests and also falls to Active.
				while (rs.next()) {
					Long itemId = new Long(rs.getLong(1));
					if (rs.wasNull()) {
						itemId = null;
						continue;
					}
					String setStatus = rs.getString(2);
					if (rs.wasNull()) {
						setStatus = null;
					}
					if (setStatus.equals(RETIRED)) {
						setStausRetiredList.add(itemId);
					}
					else if (setStatus.equals(INACTIVE)) {
						setStausInActiveList.add(itemId);
					}
					else {
						setStausActiveList.add(itemId);
					}
				}
				rs.close();
				st.close();
//				the most recent item that started before today is made active
				sqlStr 	= "SELECT TOP 1 ITEM_ID, " + statusFattr + " as status FROM " + childRepoTable + " WHERE  " + jcList + " AND CAST(" + 
					startDateFAttr + " AS DATE) <  CAST(GETDATE() AS DATE)" + "  ORDER BY  CAST(" + startDateFAttr + " AS DATE) DESC";
				// TOP 1 with the start date sorted in descending order returns at most one child,
				// the latest one that started before today, which the first query would have
				// computed as Retired.
				st = conn.prepareStatement(sqlStr);
				paramIndex = 1;
				for (Iterator retryJoinIterator = lr.getBlinkJoinConditions().iterator(); retryJoinIterator.hasNext() ;) {
					BlinkJoinCondition jc = (BlinkJoinCondition) retryJoinIterator.next();
					String val = null;
					CustomFormatAttrValue cfav = crItem.getItemMap().get("F_" + jc.getBformatAttrByParentFormatAttrId().getFormatAttrId());
					if (cfav != null) {
						val = cfav.getValue();
					}
					st.setString(paramIndex++, val);
				} 

				rs = st.executeQuery();
				while (rs.next()) {
					Long itemId = new Long(rs.getLong(1));
					if (rs.wasNull()) {
						itemId = null;
						continue;
					}
					String setStatus = rs.getString(2);
					if (rs.wasNull()) {
						setStatus = null;
					}
					// Example: a child that started two days ago is stored as Active, and the
					// first query puts it in Retired. Here it is removed from Retired and, because
					// it is already Active, is left out of every set, so its status stays the
					// same.
					setStausRetiredList.remove(itemId);
					setStausInActiveList.remove(itemId);
					if (setStatus != null && setStatus.equals(ACTIVE)) {
						setStausActiveList.remove(itemId);
					}
					else {
						setStausActiveList.add(itemId);
					}
				}
					
				rs.close();
				st.close();

			} catch (Exception ex) {
				// A query error is only printed: the sets keep whatever was gathered before it,
				// and the updates below still run with them.
				ex.printStackTrace();
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (Exception exx) {
				}
				try {
					if (customConnection != null) {
						customConnection.closeIfLocal();
					}
				} catch (Exception e) {
				}
			}
			

			// The sets are written one at a time, Retired, then Inactive, then Active, and each
			// update sets only the status column. A failed update is printed and the later ones
			// still run.
			ItemBulkFacade ibf = new ItemBulkFacade();
			if (setStausRetiredList.size() > 0) {
				try {
					HashMap<String, String> changedValues = new HashMap<String, String>();
					changedValues.put(statusFattr, RETIRED);
					HashMap<String, Object> snapshotDataMap = ibf.convertToSnapshotObjects(childMDO.getMasterRepository().getMasterRepositoryId(), changedValues, bsession);

					ibf.updateItemsBulk(childMDO.getMasterRepository().getMasterRepositoryId(), childMDO.getMasterRepository().getName(), 
							new ArrayList<Long>(setStausRetiredList), changedValues, snapshotDataMap, false, bsession, bsession.getBuser().getUserId(), null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (setStausInActiveList.size() > 0) {
				try {
					HashMap<String, String> changedValues = new HashMap<String, String>();
					changedValues.put(statusFattr, INACTIVE);
					HashMap<String, Object> snapshotDataMap = ibf.convertToSnapshotObjects(childMDO.getMasterRepository().getMasterRepositoryId(), changedValues, bsession);

					ibf.updateItemsBulk(childMDO.getMasterRepository().getMasterRepositoryId(), childMDO.getMasterRepository().getName(), 
							new ArrayList<Long>(setStausInActiveList), changedValues, snapshotDataMap, false, bsession, bsession.getBuser().getUserId(), null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (setStausActiveList.size() > 0) {
				try {
					HashMap<String, String> changedValues = new HashMap<String, String>();
					changedValues.put(statusFattr, ACTIVE);
					HashMap<String, Object> snapshotDataMap = ibf.convertToSnapshotObjects(childMDO.getMasterRepository().getMasterRepositoryId(), changedValues, bsession);

					ibf.updateItemsBulk(childMDO.getMasterRepository().getMasterRepositoryId(), childMDO.getMasterRepository().getName(), 
							new ArrayList<Long>(setStausActiveList), changedValues, snapshotDataMap, false, bsession, bsession.getBuser().getUserId(), null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		// Failed queries or updates do not turn this result into false.
		return true;
	}

}
