/*
 * Builds the display form of one repository item for a results table. setRow stores the item's
 * state message with XML special characters and line breaks substituted. setItemList turns the
 * item's attribute values into one formatted cell per column, and setMenuEnabledList records which
 * row actions the item allows. The constructor runs these in that order. getItemListJsonObj later
 * pairs the same cells with table headers by position to produce a JSON object keyed by attribute
 * name.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Wrapper around a CustomRepositoryItem holding the formatted cell values
 * of one table row and the enabled state of its menu entries.
 */

public class CustomRepositoryRow {
	
	private CustomRepositoryItem row;
	private Long linkedParentItemId;
	private List<CustomFormatAttrValue> itemList;
	/**
	 * Indexed by the MENU_ constants, which run from 0 to 5, so the length of 6 must grow if a
	 * constant is added.
	 */
	private boolean[] menuEnabledArray = new boolean[6];
	public static int MENU_EDIT = 0;
	public static int MENU_DELIST = 1;
	public static int MENU_DELETE = 2;
	public static int MENU_WITHDRAW = 3;
	public static int MENU_TRX_MGMT = 4;
	public static int MENU_STATE_MGMT = 5;
	private String statusMsgDisplay = null;
	/**
	 * Used only for the localized label of the URL button built in setItemList.
	 */
	private EnvironmentManager em = EnvironmentManager.getInstance();
			
			

	/**
	 * A null item throws NullPointerException in setRow. A null columns list skips building cells,
	 * which leaves getItemList returning null.
	 */
	public CustomRepositoryRow(CustomRepositoryItem item,
			List<MainTableHeader> columns) {
		setRow(item, columns);
		setMenuEnabledList(item);
	}

	public CustomRepositoryItem getRow() {
		return row;
	}
	
	public Long getLinkedParentItemId() {
		return linkedParentItemId;
	}
	
	public void setLinkedParentItemId(Long linkedParentItemId){
		this.linkedParentItemId = linkedParentItemId;
	}

	public void setRow(CustomRepositoryItem row, List<MainTableHeader> columns) {
		this.row = row;
		// Recomputed from the new item every time the row is replaced, so a value set through
		// setStatusMsgDisplay lasts only until the next setRow.
		statusMsgDisplay = XMLUtils.substituteXmlSpecialCharsAndLineBreaks(row.getStateUpdateMsg());
		if (columns != null) {
			setItemList(columns);
		}
	}

	public List<CustomFormatAttrValue> getItemList() {
		return itemList;
	}
	
	public void setFormatedItemList(List<CustomFormatAttrValue>    itemList){
		this.itemList = itemList;
	}
	
	/**
	 * Produces exactly one cell per column, in column order, taken from the item's map by the
	 * header's attribute name. Values are formatted in place on the objects held in that map, so
	 * running this twice for the same item reformats already formatted text. Does nothing when the
	 * row or its map is null.
	 */
	private void setItemList(List<MainTableHeader> columns) {
		if (row != null && row.getItemMap() != null) {
			int noOfColumns = columns.size();
			itemList = new ArrayList<CustomFormatAttrValue>(noOfColumns);
		    Long formatAttrId;
		    Long displayWidth;
			for (int j = 0; j < columns.size(); j++ ) {
				MainTableHeader header = columns.get(j);
				formatAttrId = header.getBformatAttr().getFormatAttrId();
				CustomFormatAttrValue singleVal = row.getItemMap().get(header.getAttrFname());
				displayWidth = header.getDisplayWidth();
				// The fallback width of 5 applies only to the media name below. The value itself
				// is trimmed with the header's raw width, so a null width leaves it untouched.
				if(displayWidth == null){
					displayWidth = new Long(5);
				}
				if(singleVal != null && singleVal.getValue() != null){
					String theVal = singleVal.getValue().trim().toLowerCase();
					if(theVal.startsWith("http://") || theVal.startsWith("https://")){
						// URL values are rendered as a button opening the link in a new window
						theVal = new StringBuilder("<input type=\"button\" value=\"")
								.append(em.getMessageByLocale("button.go", null)).append("\" title=\"").append(escapeHtmlAttr(singleVal.getValue()))
								.append("\" onclick=\"OpenNewWindow('','").append(escapeHtmlAttr(escapeJsString(singleVal.getValue())))
								.append("',.85);return false;\"/>").toString();
						// JavaScript escaping runs first and HTML escaping second because the
						// browser decodes the attribute before running the onclick code; the title
						// only needs HTML escaping.
						singleVal.setValue(theVal);
					}else{
						singleVal.setValue(trimToDisplayWidth(singleVal.getValue(), header.getDisplayWidth()));
					}
				}else{
					// A missing or null value becomes an empty cell named from the format
					// attribute id, for example F_42 for id 42, so positions still line up with
					// the headers.
					String name = new StringBuilder("F_").append(formatAttrId.longValue()).toString();					
					singleVal = new CustomFormatAttrValue(name, "");
				}
				singleVal.setMediaName(trimToDisplayWidth(singleVal.getMediaName(), displayWidth));
				itemList.add(singleVal);
			}
		}
	}
	
	// Escapes text for use inside a double-quoted HTML attribute
	private static String escapeHtmlAttr(String text) {
		// Ampersands are replaced first, because replacing them later would turn the & of the
		// entities just inserted into &amp;.
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	// Escapes text for use inside a single-quoted JavaScript string
	private static String escapeJsString(String text) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}
	
	/**
	 * Cuts a value longer than the width and appends three dots: "Description" with width 5 gives
	 * "Descr...". A null width becomes -100 and, like zero or any negative width, disables
	 * trimming. Null and empty values pass through unchanged.
	 */
	private static String trimToDisplayWidth(String value,Long displayWidth){
	    String retVal = value;
	    int dispWidth =  (displayWidth == null)? -100 :  displayWidth.intValue();
    	String tempName;
	    if(dispWidth > 0){
	    	if(retVal != null && !retVal.equals("")){
	    		int len = retVal.length();
				if(len > dispWidth){
					tempName = retVal.substring(0, dispWidth);
					tempName = new StringBuilder().append(tempName).append("...").toString();
					retVal = tempName;
				}
			}	
	    }
	    return retVal;
	}

	public boolean[] getMenuEnabledArray() {
		return menuEnabledArray;
	}

	private void setMenuEnabledList(CustomRepositoryItem row) {
		menuEnabledArray[MENU_EDIT] = row.getIsEditable();
		menuEnabledArray[MENU_DELIST] = row.isDelistable();
		menuEnabledArray[MENU_DELETE] = row.isDeletable();
		// Withdraw is enabled by the same delistable flag as delist.
		menuEnabledArray[MENU_WITHDRAW] = row.isDelistable();
		menuEnabledArray[MENU_TRX_MGMT] = row.isStateTransitionEditable();
		menuEnabledArray[MENU_STATE_MGMT] = row.isStateEditable();
	}

	public String getStatusMsgDisplay() {
		return statusMsgDisplay;
	}

	public void setStatusMsgDisplay(String statusMsgDisplay) {
		this.statusMsgDisplay = statusMsgDisplay;
	}
	
	/**
	 * Header i is paired with cell i, so the headers must be in the same order as the columns used
	 * to build the cells. If itemId cannot be added, an empty object is returned. Any later
	 * exception, such as a null cell list or fewer cells than headers, stops the loop and returns
	 * the keys added so far.
	 */
	public JSONObject getItemListJsonObj(List<MainTableHeader> tableHeaderList){
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("itemId", row.getItemId());
		}catch(JSONException e){
			return jsonObj;
		}
		try{
	    	  for(int i = 0; i < tableHeaderList.size(); i++){
					MainTableHeader tableHeaderObj = tableHeaderList.get(i);
					CustomFormatAttrValue attrValue = itemList.get(i);
					String value = (attrValue == null ) ? "" : attrValue.getValue();
					jsonObj.put(tableHeaderObj.getBformatAttr().getName(), value);
	    	  }
		}catch(Exception e){
			return jsonObj;
		}
		return jsonObj;
	}

}
