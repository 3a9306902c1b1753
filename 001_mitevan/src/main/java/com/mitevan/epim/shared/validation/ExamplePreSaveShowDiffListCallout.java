/*
 * Pre-save callout that reports the item's pending changes. validate joins each pre-save diff
 * entry's name, new value and old value into one text and returns it as the new value of the
 * validated attribute, keyed by that attribute's system field id. The two property-list methods
 * return empty collections, so no configuration properties are declared.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class ExamplePreSaveShowDiffListCallout extends
		BaseCustomPreSaveValidationAction {
	private static String PKEY_PARENT_REPO_LINK = "Parent Repository Link";
	private static String PKEY_PARENT_ATTR = "Parent Repository Attribute Name";

	public Collection<String> getPropertyKeyList() throws Exception {
		return new ArrayList<String>();
	}

	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap()
			throws Exception {
		return new OrderedHashMap<String, String[]>();
	}

	public HashMap<String, CustomFormatAttrValue> validate(String attrName,
			String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg,
			Session session, Connection conn) throws Exception {
		getLogger().fine(new StringBuilder(
				"Enter with attrName = ").append(attrName).append(", attrValue = ")
				.append(attrValue).toString());

		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		CustomRepositoryItem cri = (CustomRepositoryItem) itemData;
		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();

		// An empty or missing attribute name returns an empty map.
		if (attrName == null || attrName.length() == 0) {
			return returnMap;
		}

		// The master-detail object comes from the item or, if absent, is loaded by repository id;
		// it supplies the repository id for the attribute-name-to-field-id map.
		MasterRepositoryObject mro = cri.getMasterDetailObject();
		if (mro == null) {
			mro = RepositoryFacade.getInstance().getMasterDetail(
					cri.getRepositoryId(), itemData.getCurSession());
		}

		HashMap<String, String> attrNameToSysIdMap = DataCacheManager
				.getAttrNameToSysIdMap(mro.getMasterRepository()
						.getMasterRepositoryId());

		String diffStr = "";
		if (diffList != null) {
			int i = 0;
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();

			while (diffIter.hasNext()) {
				RepositoryItemDiff rid = diffIter.next();
				// The counter adds the separator before every entry except the first, so two diffs
				// give the first entry, then "; ", then the second.
				if (i > 0) {
					diffStr += "; ";
				}
				diffStr += "  diffList entry = Name: " + rid.getName()
						+ ", newAttrValue: " + rid.getNewValue()
						+ ", oldAttrValue: " + rid.getOldValue();
				++i;
			}
			// A value is returned only when a diff list exists; an empty list still produces an
			// entry holding an empty string.
			String sysIdFname = attrNameToSysIdMap.get(attrName);
			returnMap.put(sysIdFname, getAttributeCustomFormatAttrValue(
					sysIdFname, diffStr));

		}

		return returnMap;
	}

}
