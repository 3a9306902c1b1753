/*
 * Before an item is saved, finds its single parent item through a configured repository link and
 * returns a replacement value for the validated attribute that shows the parent attribute's value
 * beside the child's new value. validate reads the link name and parent attribute name from the
 * property hash, loads the link and its join conditions, builds a key lookup from the child item's
 * join attribute values, and fetches the matching parent items. getItemDataAttrVal resolves
 * attribute names to system field ids to read values from either item. Problems are appended to
 * errMsg and an empty map is returned, so no changed value is passed back.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

public class ExamplePreSaveCallout extends BaseCustomPreSaveValidationAction {
	/**
	 * Property key whose value is the name of the link relationship leading to the parent
	 * repository.
	 */
	private static String PKEY_PARENT_REPO_LINK = "Parent Repository Link";
	/**
	 * Property key whose value is the name of the parent attribute whose value is reported.
	 */
	private static String PKEY_PARENT_ATTR = "Parent Repository Attribute Name";

	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_PARENT_REPO_LINK);
		propertyList.add(PKEY_PARENT_ATTR);
		return propertyList;
	}

	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap()
			throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		propertyList.put(PKEY_PARENT_REPO_LINK, new String[] { "0", "", "" });
		propertyList.put(PKEY_PARENT_ATTR, new String[] { "1", "", "" });

		return propertyList;
	}

	/**
	 * Returns a map from system field id to new attribute value; every early exit returns the map
	 * empty.
	 */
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

		if (attrName == null || attrName.length() == 0) {
			return returnMap;
		}
		if (propertyHash == null || propertyHash.size() == 0) {
			return returnMap;
		}
		// Diff entries are only logged here; they do not affect the result.
		if (diffList != null) {
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while (diffIter.hasNext()) {
				RepositoryItemDiff rid = diffIter.next();
				getLogger().fine(new StringBuilder(
						"  diffList entry = Name: ").append(rid.getName())
						.append(", newAttrValue: ").append(rid.getNewValue())
						.append(", oldAttrValue: ").append(rid.getOldValue())
						.toString());
			}
		}

		String parentRepoName = null;
		String repoLinkName = propertyHash.get(PKEY_PARENT_REPO_LINK);
		if (repoLinkName != null && !repoLinkName.equals("")) {

			String parentRepoAttrName = propertyHash
					.get(PKEY_PARENT_ATTR);
			if (parentRepoAttrName != null && !parentRepoAttrName.equals("")) {
				// Uses the master-detail object already on the item when present, otherwise loads
				// it by repository id.
				MasterRepositoryObject mro = cri.getMasterDetailObject();
				if (mro == null) {
					mro = RepositoryFacade.getInstance().getMasterDetail(
							cri.getRepositoryId(), itemData.getCurSession());
				}

				// Maps this repository's attribute names to system field ids, needed both to read
				// join values from the child and to key the result.
				HashMap<String, String> attrNameToSysIdMap = DataCacheManager
						.getAttrNameToSysIdMap(mro.getMasterRepository()
								.getMasterRepositoryId());

				MasterRepositoryObject parentMro = null;
				HashMap<String, String> parentAttrNameToSysIdMap = null;

				HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
				HashMap<Long, String> priKeyNames = new HashMap<Long, String>();

				BlinkRelationship lr = RepositoryLinkFacade.getInstance()
						.getLinkRelationship(repoLinkName, this.bsession);

				// When no link has the configured name, nothing is reported and the empty map is
				// returned at the end.
				if (lr != null) {
					// Reloads the relationship by id with the extra flag set; this reloaded object
					// supplies the parent repository and the join conditions used below.
					lr = RepositoryLinkFacade.getInstance()
							.getLinkRelationship(
									lr.getLinkRelationshipId(), true,
									this.bsession);

					Long parentRepoId = lr.getBmasterRepository()
							.getMasterRepositoryId();
					parentMro = RepositoryFacade.getInstance()
							.getMasterRepository(parentRepoId, this.bsession);
					parentAttrNameToSysIdMap = DataCacheManager
							.getAttrNameToSysIdMap(parentRepoId);

					parentRepoName = lr.getBmasterRepository().getName();

					// join conditions of the link, loaded separately if not attached
					Set<BlinkJoinCondition> jcList = lr
							.getBlinkJoinConditions();
					// Join conditions not attached to the relationship are fetched separately
					// without a security check and copied into a set.
					if (jcList == null) {
						boolean checkSecurity = false;
						List<BlinkJoinCondition> thisJcList = RepositoryLinkFacade
								.getInstance().getLinkJoinConditionList(
										lr.getLinkRelationshipId(),
										checkSecurity, this.bsession);
						jcList = new HashSet<BlinkJoinCondition>();
						jcList.addAll(thisJcList);
					}
					// i is the shared key for both lookup maps, starting at 1, so each child value
					// stays paired with its parent field name even though the set's iteration
					// order is not fixed.
					int i = 1;
					boolean atLeast1JoinValue = false;
					
					// build the parent key lookup from every join condition
					Iterator jcIter = jcList.iterator();
					while(jcIter.hasNext()) {
						BlinkJoinCondition jc = (BlinkJoinCondition) jcIter.next();
						// The parent side of the join is named by its system field form, for
						// example F_42 for format attribute id 42, while the child side is read by
						// attribute name.
						String parentAttr = new StringBuilder(
								"F_").append(
								jc.getBformatAttrByParentFormatAttrId()
										.getFormatAttrId().intValue()).toString();
						String childAttr = jc.getBformatAttrByChildFormatAttrId()
								.getName();
						String childAttrVal = getItemDataAttrVal(cri, childAttr,
								attrNameToSysIdMap);

						// A value counts only when it has non-blank text; blank values are still
						// added to the key maps.
						if (childAttrVal != null
								&& childAttrVal.trim().length() > 0) {
							atLeast1JoinValue = true;
						}

						priKeysMap.put(new Long(i), childAttrVal);
						priKeyNames.put(new Long(i++), parentAttr);

					}
					// If every join value is blank there is nothing to match on, so the callout
					// returns without recording an error.
					if (!atLeast1JoinValue) {
						return returnMap;
					}

					try {
						boolean useAlternateKeys = true;
						String pendingAsOfDate = null;
						ArrayList<BsavedSet> savedSetList = null;

						// Looks up parent items using the child values as alternate keys matched
						// against the parent field names, with no pending date or saved sets.
						ArrayList<CustomRepositoryItem> crItemList = RepositoryDataFacade
								.getInstance().getItems(priKeysMap, parentMro,
										useAlternateKeys, priKeyNames,
										pendingAsOfDate, this.bsession,
										savedSetList);

						// Exactly one parent must match; none or several record an error message
						// and return the empty map.
						if (crItemList == null || crItemList.size() <= 0) {
							getLogger().severe(new StringBuilder(
									"No parent data found from the repository ")
									.append(parentRepoName).toString());
							errMsg
									.append(new StringBuilder(
											"No parent data found from the repository ")
											.append(parentRepoName).toString());
							return returnMap;
						} else if (crItemList.size() > 1) {
							getLogger()
									.severe(
											new StringBuilder(
													"More than one set of data found from the repository ")
													.append(parentRepoName)
													.toString());
							errMsg
									.append(new StringBuilder(
											"More than one set of data found from the repository ")
											.append(parentRepoName).toString());
							return returnMap;
						}

						CustomRepositoryItem parentCri = crItemList.get(0);
						String parentVal = getItemDataAttrVal(parentCri,
								parentRepoAttrName, parentAttrNameToSysIdMap);
						// The result is keyed by the validated attribute's system field id, looked
						// up from its name.
						String sysIdFname = attrNameToSysIdMap.get(attrName);
						// For parent value ABC and child value XYZ this yields Parent Value <ABC>
						// Child Value<XYZ>.
						String changedValue = new StringBuilder(
						"Parent Value <")
						.append(parentVal).append("> Child Value<")
						.append(attrValue).append(">").toString();
						returnMap.put(sysIdFname, getAttributeCustomFormatAttrValue(sysIdFname,changedValue));
					} catch (Exception ex) {
						// Failures from the parent lookup are logged and their message appended to
						// errMsg instead of being thrown.
						getLogger().severe(ex);
						errMsg.append(ex.getMessage());
						return returnMap;
					}

				}
			} else {
				// Reached when the link name is set but the parent attribute name is missing or
				// empty.
				getLogger().severe(
						new StringBuilder("The property ").append(
								PKEY_PARENT_ATTR).append(" has no value specified. ")
								.toString());
				errMsg.append(new StringBuilder("The property ").append(
						PKEY_PARENT_ATTR).append(" has no value specified. ")
						.toString());
				return returnMap;
			}
		} else {
			// Reached when no link name is configured.
			getLogger().severe(
					new StringBuilder("The property ").append(
							PKEY_PARENT_REPO_LINK).append(
							" has no value specified. ").toString());
			errMsg.append(new StringBuilder("The property ").append(
					PKEY_PARENT_REPO_LINK).append(
					" has no value specified. ").toString());
			return returnMap;
		}

		return returnMap;
	}

	/**
	 * Returns the empty string, not null, when the name has no system field id or the item has no
	 * value under it.
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData,
			String attrName, HashMap<String, String> attrNameToSysIdMap)
			throws Exception {
		String retVal = "";

		String attrFName = attrNameToSysIdMap.get(attrName);
		if (attrFName != null) {
			CustomFormatAttrValue cfav = itemData
					.getItemMap().get(attrFName);
			if (cfav != null) {
				retVal = cfav.getValue();
			}
		}

		return retVal;
	}

}
