package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class RepositoryItemFacade extends BaseFacade {

	/**
	 * Builds the display item for one master repository item, filtering its attributes by profile,
	 * attribute security and user display preferences, and filling in defaults.
	 */
	private CustomRepositoryItem constructCustomRepositoryItem(
			BaseCatalog baseCatalog, Long profileId,
			BuserPreference userPref,
			HashMap<Long, String> curProfileFmtAttrIdHashMap,
			BmasterRepositoryItem mRepItem, Bsession bsession,
			boolean isMasterItem,
			HashMap<Long, AttrSecurityObject> attrSecurityMap,
			Long customerRepId, Session session) throws Exception {
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);

		// ------ Construct the custom repository item from the master
		// repository item -----
		CustomRepositoryItem returnItem = null;
		returnItem = new CustomRepositoryItem(mRepItem);
		returnItem.setIsMasterRepItem(isMasterItem);

		// Set the status strings.
		baseCatalog.setStatusStrings(returnItem, bsession);

		/**
		 * Get the list of attributes the current user preference says to
		 * display.
		 */
		HashMap<Long, String> userPrefDisplayAttrMap = new HashMap<Long, String>();
		BuserPrefDisplayAttr upda = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession
				.getBuser());
		// With no preference or no display attributes, the map stays empty, which only system
		// users can pass.
		if ((userPref != null)
				&& (userPref.getBuserPrefDisplayAttrs() != null)) {
			Iterator itUserPrefAttrs = userPref.getBuserPrefDisplayAttrs()
					.iterator();
			while (itUserPrefAttrs.hasNext()) {
				upda = (BuserPrefDisplayAttr) itUserPrefAttrs.next();
				// Only the keys matter; the "1" value is just a presence marker.
				userPrefDisplayAttrMap.put(upda.getBformatAttr()
						.getFormatAttrId(), "1");
			}
		}

		/**
		 * Get the item map.
		 */
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		// Check to see which attributes have values in the item record.
		// Used to determined missing attribute values, we must assume a
		// default value for the attribute.
		ArrayList<Long> foundAttrsList = new ArrayList<Long>();

		// Go through the attributes stored in the item's data document.
		ItemData itemData = new ItemData(mRepItem);
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
				.getNewInstance();
		Document doc = itemData.getDoc();
		Element elem = null;
		Element attr = null;
		List<Content> itemChildren = doc.getContent();
		Iterator<Content> iter1 = itemChildren.iterator();
		while (iter1.hasNext()) {
			Content itemElement = iter1.next();
			if (itemElement instanceof Element) {
				elem = (Element) itemElement;
				List<Element> itemAttrs = elem.getChildren();
				Iterator<Element> iter2 = itemAttrs.iterator();
				while (iter2.hasNext()) {
					attr = iter2.next();
					getLogger().log(
							Level.FINE,
							"item1Child..." + attr.getName() + " VALUE: "
									+ attr.getValue());
					String name = attr.getName();
					String value = attr.getValue();
					// Special characters are substituted before any date formatting, so the date
					// formatter receives the substituted text.
					value = XMLUtils.substituteXmlSpecialChars(value);

					Long formatAttrId = repositoryDataFacade
							.getFormatAttrId(name);
					// Every attribute found in the data is recorded, even ones filtered out below,
					// so the default pass never adds a default for an attribute that has a stored
					// value.
					foundAttrsList.add(formatAttrId);
					// If the current attr is a date, check attr to see if the
					// date
					// should be formatted.
					String attrDataType = repositoryDataFacade.getAttrDataType(
							formatAttrId, mRepItem.getRepositoryId());
					if (attrDataType.equals("DATE")) {
						value = repositoryDataFacade.formatDateValue(value);
					}

					if (curProfileFmtAttrIdHashMap != null
							&& curProfileFmtAttrIdHashMap.get(formatAttrId) != null) {
						/**
						 * Since the current profile listed this attribute, add
						 * it to the item. Set the value to be "isEditable" or
						 * not depending on the attribute security and the
						 * record state.
						 */
						AttrSecurityObject attrSecurityObj = attrSecurityMap
								.get(formatAttrId);

						/**
						 * If user is not a system user and the attrSecurityObj
						 * equals null, it means that this profile did not
						 * specify this attribute. Refuse to add it to the item
						 * map.
						 */
						if ((isSystemUser || attrSecurityObj != null)
								&& ((userPrefDisplayAttrMap.size() == 0 && isSystemUser)
										|| userPrefDisplayAttrMap
												.containsKey(formatAttrId))) {
							// An attribute from the item data reaches the item map only when the
							// profile lists it, the user is a system user or has a security entry
							// for it, and either the user preference lists it or the preference
							// list is empty and the user is a system user. A non-system user with
							// no display preferences therefore gets no data attributes.
							CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(
									name, value);
							if (attrSecurityObj != null) {
								formatAttrValue.setIsEditable(attrSecurityObj
										.getCanWrite());
							}
							// A primary key attribute on a record with state above zero is made
							// read-only. This runs after the security flag so it overrides a
							// granted write.
							if ((repositoryDataFacade.getPrimaryKeySeqNum(name) > 0)
									&& (returnItem.getRecordState() != null)
									&& (returnItem.getRecordState()
											.intValue() > 0)) {
								formatAttrValue.setIsEditable(false);
							}
							itemMap.put(name, formatAttrValue);
						}
					}
				}
			}
		}

		// Check for any missing attribute values. If found, set with
		// default value.
		if (curProfileFmtAttrIdHashMap != null) {
			Iterator<Long> allAttrsIter = curProfileFmtAttrIdHashMap.keySet()
					.iterator();
			while (allAttrsIter.hasNext()) {
				Long profileFmtAttrId = allAttrsIter.next();
				String attrDefaultValue = repositoryDataFacade
						.getAttrDefaultValue(profileFmtAttrId);
				// A default is used only when the attribute is absent from the data and the
				// default is non-null and non-empty.
				if (!foundAttrsList.contains(profileFmtAttrId)
						&& (attrDefaultValue != null)
						&& (attrDefaultValue.length() > 0)) {
					// Default-only attributes are keyed by the format attribute id, so id 42
					// becomes "F_42". Unlike stored values, they are added without the security or
					// display preference checks.
					String attrName = "F_" + profileFmtAttrId.toString();
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(
							attrName, attrDefaultValue);
					AttrSecurityObject attrSecurityObj = attrSecurityMap
							.get(profileFmtAttrId);
					if (attrSecurityObj != null) {
						formatAttrValue.setIsEditable(attrSecurityObj
								.getCanWrite());
					}
					// Same rule as for stored values: a primary key attribute with record state
					// above zero stays read-only, whatever its write permission.
					if ((repositoryDataFacade.getPrimaryKeySeqNum(attrName) > 0)
							&& (returnItem.getRecordState() != null)
							&& (returnItem.getRecordState().intValue() > 0)) {
						// If primary key attribute and this is an existing
						// (not default value) item, make not editable.
						formatAttrValue.setIsEditable(false);
					}
					itemMap.put(attrName, formatAttrValue);
				}
			}
		}

		// The summary fields and overall state are set after the item map is complete, in this
		// order.
		returnItem.setItemMap(itemMap);

		/**
		 * Update the summary section of the returnItem with appropriate values
		 * from the itemMap.
		 */
		returnItem.setSummaryFieldsMap(itemMap, bsession);

		// Set the profileId field for the return object
		returnItem.setProfileId(profileId);
		// Set the overall state of the item.
		returnItem.setOverallState(baseCatalog.determineOverallState(returnItem,
				null));
		getLogger().log(Level.FINE, "Exit");

		return returnItem;

	}

	/**
	 * Builds a CustomRepositoryItem from a repository item history record.
	 * 
	 * @param historyItem the history record to copy from, may be null
	 * @return Returns the new item, empty if historyItem is null
	 * @throws Exception
	 */
	private static CustomRepositoryItem constructCustomRepositoryItem(
			BrepositoryItemHistory historyItem) throws Exception {

		// A null history record yields an empty item rather than null.
		CustomRepositoryItem cri = new CustomRepositoryItem();

		if (historyItem != null) {
			cri.setItemId(historyItem.getItemId());
			cri.setRepositoryId(historyItem.getBmasterRepository()
					.getMasterRepositoryId());
			cri.setIsMasterRepItem(true);
			cri.setRecordState(historyItem.getRecordState());
			cri.setProductionState(historyItem.getProductionState());
			cri.setWorkflowState(historyItem.getWorkflowState());
			cri.setMessageId(historyItem.getMessageId());
			cri.setTransactionId(historyItem.getTransactionId());
			cri.setStateUpdateTime(historyItem.getStateUpdateTime());
			cri.setStateUpdateMsg(historyItem.getStateUpdateMsg());
			cri.setValidationLevelInd(historyItem.getValidationLevelInd());
			// A "create" action, compared without regard to case, sets both the creation and
			// last-update fields. Any other action sets only the last-update fields.
			if (historyItem.getModifyAction().equalsIgnoreCase("create")) {
				cri.setCreationDatetime(historyItem.getModificationDatetime());
				cri.setCreatedBy(historyItem.getModifiedBy().intValue());
				cri.setLastUpdateDatetime(historyItem.getModificationDatetime());
				cri.setLastUpdateBy(historyItem.getModifiedBy().intValue());
			} else {
				cri.setLastUpdateDatetime(historyItem.getModificationDatetime());
				cri.setLastUpdateBy(historyItem.getModifiedBy().intValue());
			}
			// No attribute values are copied from the history record, so the map starts empty.
			cri.setItemMap(new HashMap<String, CustomFormatAttrValue>());
			cri.setSecurityContextValue(historyItem.getSecurityContextValue());
		}
		return cri;
	}

	/**
	 * @param itemId the item to look for
	 * @param repositoryId the repository to look in
	 * @return boolean indicating whether given (itemId, repositoryId) pair exists in b_master_repository_item table.
	 * @throws CatalogException
	 */
	public boolean verifyItemInRepository(Long itemId, Long repositoryId,
			Bsession bsession) throws CatalogException {
		boolean itemExists = false;

		// Null ids return false without opening a connection.
		if (itemId == null || repositoryId == null) {
			return false;
		}
		CustomDbConnection customConnection = null;

		Connection conn = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			String queryStr = "SELECT ";
			queryStr += "ITEM_ID";
			queryStr += " FROM ";
			queryStr += "B_MASTER_REPOSITORY_ITEM";
			queryStr += " WHERE ";
			queryStr += "REPOSITORY_ID";
			queryStr += "=" + repositoryId.intValue();
			queryStr += " and ";
			queryStr += "ITEM_ID";
			queryStr += "=" + itemId.longValue();

			PreparedStatement prepSt = conn.prepareStatement(queryStr);
			ResultSet rs = prepSt.executeQuery();

			// Any returned row marks the item as present.
			while (rs.next()) {
				itemId = new Long(rs.getLong(1));
				itemExists = true;
			}
			if (rs != null) {
				rs.close();
			}
			prepSt.close();

			conn.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// If the rollback succeeds, the exception is only logged and the method returns false.
			// A CatalogException is raised only when the rollback also fails.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				Object[] vargs = new Object[] { itemId };
				throw new CatalogException(
						"repositoryData.facade",
						"repository.data.facade.error.verifyItemInRepository",
						vargs, e, bsession);
			}
		} finally {
			try {
				// A failure while closing raises a CatalogException even when the query succeeded.
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] { itemId };
				throw new CatalogException(
						"repositoryData.facade",
						"repository.data.facade.error.verifyItemInRepository",
						vargs, e, bsession);
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return itemExists;
	}

	/**
	 * A null writer makes this a no-op.
	 */
	protected void writeLog(PrintWriter logFileWriter, String msg) {
		if (logFileWriter != null) {
			logFileWriter.println(msg);
		}
	}

}
