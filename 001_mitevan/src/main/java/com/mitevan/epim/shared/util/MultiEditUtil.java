package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiEditUtil {
	private static final String AUDIT_COMPONENT = "multi.edit.util";
	protected static EPIMLogger webAppLogger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.webapp");

	/*
	 * This method goes through the all the selected repository items and identifies
	 * the item level value for each of the item level formatted attributes selected
	 * on the UI. If the value of the selected format attr is different for (even a
	 * single) item, it sets the value of the format attr to null to force user to
	 * select a value.
	 */
	public static HashMap<String, CustomFormatAttrValue> getCommonAttributeValues(
			List<BrepositoryFmtAttrMapping> repoFmtAttrMappingList, ArrayList<CustomRepositoryItem> itemList,
			Bsession bsession) throws Exception {
		HashMap<String, CustomFormatAttrValue> returnItemMap = new HashMap<>();
		try {
			// A null or empty item list returns an empty map without touching the mapping list.
			// Otherwise the mapping list must be non-null.
			if (itemList == null || itemList.size() == 0)
				return returnItemMap;

			CustomRepositoryItem customRepositoryItem = itemList.get(0);
			HashMap<String, CustomFormatAttrValue> tmpItemMap = customRepositoryItem.getItemMap();

			// Initialize the returnItemMap map with first item item fmt attr values
			Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtAttrMappingList.iterator();
			BrepositoryFmtAttrMapping mapping = null;
			String attrSysId = "";
			while (iterator.hasNext()) {
				mapping = iterator.next();
				// Keys are "F_" plus the format attribute id, so id 42 gives "F_42". Item maps
				// must use the same keys.
				attrSysId = "F_" + mapping.getBformatAttr().getFormatAttrId().toString();
				CustomFormatAttrValue tmpFormatAttrValue = tmpItemMap.get(attrSysId);
				if (tmpFormatAttrValue != null) {
					webAppLogger.finest(" 0 Has Value mapping attr name = " + mapping.getBformatAttr().getName()
							+ "  attr Id = " + mapping.getBformatAttr().getFormatAttrId().toString());
					// Stores a new object, so setValue(null) below changes this map entry and not
					// the object held in the first item's map.
					returnItemMap.put(attrSysId, new CustomFormatAttrValue(tmpFormatAttrValue));
				} else {
					// Every mapped attribute gets an entry even when the first item lacks it, and
					// a missing value counts as null.
					returnItemMap.put(attrSysId, new CustomFormatAttrValue(attrSysId, null));
					webAppLogger.finest("0  No Value mapping attr name = " + mapping.getBformatAttr().getName()
							+ "  attr Id = " + mapping.getBformatAttr().getFormatAttrId().toString());
				}
			}

			// Loop through all the items starting with second item till end and check with
			// returnItemMap values
			HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<>();
			for (int i = 1; i < itemList.size(); i++) {
				customRepositoryItem = itemList.get(i);
				itemMap = customRepositoryItem.getItemMap();
				iterator = repoFmtAttrMappingList.iterator();
				while (iterator.hasNext()) {
					mapping = iterator.next();
					attrSysId = "F_" + mapping.getBformatAttr().getFormatAttrId().toString();
					CustomFormatAttrValue savedFormatAttrValue = returnItemMap.get(attrSysId);
					CustomFormatAttrValue customFormatAttrValue = itemMap.get(attrSysId);
					if (savedFormatAttrValue == null) {
						savedFormatAttrValue = new CustomFormatAttrValue(attrSysId, null);
					}

					if (customFormatAttrValue == null) {
						customFormatAttrValue = new CustomFormatAttrValue(attrSysId, null);
					}
					// Null and non-null values differ, and two non-null values differ unless
					// equals holds. Once a value is null it stays null: "A", "A", "B" gives null,
					// and null, "A", "A" gives null too.
					if (((savedFormatAttrValue.getValue() == null) && (customFormatAttrValue.getValue() != null))
							|| ((savedFormatAttrValue.getValue() != null) && (customFormatAttrValue.getValue() == null))
							|| ((savedFormatAttrValue.getValue() != null) && (customFormatAttrValue.getValue() != null)
									&& !savedFormatAttrValue.getValue().equals(customFormatAttrValue.getValue()))) {
						savedFormatAttrValue.setValue(null);
						returnItemMap.put(attrSysId, savedFormatAttrValue);
						webAppLogger.finest("Item " + customRepositoryItem.getItemId() + ": Format attr sys id "
								+ attrSysId + " has value " + customFormatAttrValue.getValue()
								+ " which is different and is set to null");
					}
				}
			}
		} catch (Exception e) {
			webAppLogger.severe(e);
			// Any failure, including a null mapping list or attribute, is logged and rethrown as a
			// CatalogException with the original exception nested.
			throw new CatalogException(AUDIT_COMPONENT, "multiEditUtil.getCommonAttributeValues.error",
					new Object[] {}, e, bsession);
		}

		return returnItemMap;
	}
}
