package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.MediaMappingExtensionObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.jdom2.Document;
import org.jdom2.Element;

public class RepositoryDataFacade extends BaseFacade {

	/**
	 * One manager is shared by all instances of this facade.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private String textSearchMarkupStartTag = null;
	private String textSearchMarkupEndTag = null;

	/**
	 * Creates the result table and returns the INSERT prefix for it. Both loops walk
	 * linkedLevelList in the same order, so the table and insert columns match: relationship ids 7
	 * and 9 give ITEM_ID, link7_ITEM_ID, link9_ITEM_ID. IDENTITY_ID is left out of the insert so
	 * the database fills it.
	 */
	private String doCreateResultTable(List<BuserPrefLevel> linkedLevelList, String resultTableName, Connection conn)
			throws Exception {
		PreparedStatement st = null;
		try {

			getLogger().log(Level.FINE, "Enter - resultTableName: " + resultTableName);

			String identityStr = DataAccessHelper.getTableIdentitySQL();

			// FIRST - create table to hold results
			String sql = "CREATE TABLE " + resultTableName + " ( IDENTITY_ID BIGINT " + identityStr
					+ " NOT NULL, ";
			sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("INTEGER") + " NOT NULL";

			Iterator<BuserPrefLevel> iter = linkedLevelList.iterator();
			while (iter.hasNext()) {
				BuserPrefLevel upl = iter.next();
				String linkAlias = "link" + upl.getBlinkRelationship().getLinkRelationshipId() + "_"
						+ "ITEM_ID";
				sql += ", " + linkAlias + " " + DataAccessHelper.convertColumnDataType("INTEGER") + "  NULL";
			}
			sql += ", PRIMARY KEY ( IDENTITY_ID ))";

			getLogger().log(Level.FINE, "\nSQL Statement: " + sql);

			st = conn.prepareStatement(sql);
			st.execute();
			// The table is committed before the insert text is returned, so the later INSERT ...
			// SELECT runs against an existing table.
			conn.commit();
			st.close();

			// SECOND - create insert sql to be reused later
			sql = "INSERT INTO " + resultTableName + "(" + "ITEM_ID";

			iter = linkedLevelList.iterator();
			String linkAlias;
			while (iter.hasNext()) {
				BuserPrefLevel upl = iter.next();
				linkAlias = "link" + upl.getBlinkRelationship().getLinkRelationshipId() + "_"
						+ "ITEM_ID";
				sql += ", " + linkAlias;
			}
			sql += ")";

			getLogger().log(Level.FINE, "Exit");
			return sql;

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private int doBulkInsertResultTable(String resultTableName, String resultTableInsertSql, String query,
			List<BuserPrefLevel> linkedLevelList, // Columns that were
													// detected during
													// construction of
													// the
													// query
			Long repositoryId, ArrayList<Long> itemIdList, Connection conn) throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;
		int resultCount = 0;

		try {
			// This turns the select into an INSERT ... SELECT into the result table. replaceFirst
			// takes a regular expression and a replacement pattern, so "." in the pattern matches
			// any character, and a "$" or "\" in the insert text would be read as replacement
			// syntax.
			String sql = query.replaceFirst("SELECT bmi.ITEM_ID", resultTableInsertSql + "  SELECT bmi.ITEM_ID");

			String statusStr = composeItemStateColsQryStr("bmi");

			// statusStr is used as a regular expression, and only its first match is replaced by
			// bmi.item_id.
			sql = sql.replaceFirst(statusStr, "bmi.item_id");

			Iterator<BuserPrefLevel> iter = linkedLevelList.iterator();
			while (iter.hasNext()) {
				BuserPrefLevel upl = iter.next();
				String linkAlias = "link" + upl.getBlinkRelationship().getLinkRelationshipId();
				// Each "linkN.*" in the select list becomes the single column linkN_ITEM_ID. The
				// selected columns then line up one to one with the insert column list, which was
				// built from the same linkedLevelList order.
				sql = sql.replaceFirst(linkAlias + ".\\*", linkAlias + "_ITEM_ID");
			}
			st = conn.prepareStatement(sql);

			// Parameter 1 is always the repository id, and the item ids fill parameters 2 onward
			// in list order. The query must hold exactly 1 + itemIdList.size() placeholders, so
			// with 3 ids they go to parameters 2, 3 and 4.
			st.setLong(1, repositoryId);
			Iterator<Long> it = itemIdList.iterator();
			for (int i = 0; (i < itemIdList.size()) && it.hasNext(); i++)
			{
				Long id = it.next();
				st.setLong(i + 2, id); // parameter 1 is the repository id
			}
			st.execute();

			conn.commit();
			st.close();

			// Counts every row in the table, not only those inserted by this call.
			sql = "select count(*) from " + resultTableName;
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			if (rs.next()) {
				resultCount = rs.getInt(1);
			}
			rs.close();
			st.close();

			return resultCount;

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads each named column from the current row of rs, which must already be positioned. A null
	 * set gives an empty map, and editability is only set when not readonly.
	 */
	private HashMap<String, CustomFormatAttrValue> constructItemData(ResultSet rs,
			HashSet<String> displayAttrIdSet, // HashSet <String> of fields
												// to put into data map
			HashMap<Long, AttrSecurityObject> attrSecurityMap, boolean hasEscapeChar, // flag to perform
																						// XML character
																						// substitution on
																						// data after retrieve
																						// from DB
			boolean readonly) throws Exception {

		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		getLogger().log(Level.FINE, "Enter");

		if (displayAttrIdSet != null) {
			Iterator<String> iter = displayAttrIdSet.iterator();
			while (iter.hasNext()) {
				String fName = iter.next();

				String value = rs.getString(fName);
				if (hasEscapeChar) {
					value = XMLUtils.substituteXmlSpecialChars(value);
				}

				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, value);
				if (attrSecurityMap != null && !readonly) {
					AttrSecurityObject aso = attrSecurityMap.get(fName);
					if (aso != null) {
						formatAttrValue.setIsEditable(aso.getCanWrite());
					}
				}

				itemMap.put(fName, formatAttrValue);
			}

		}

		getLogger().log(Level.FINE, "Exit");
		return itemMap;
	}

	/**
	 * Returns true through the owner path only when the repository checks owner edits, the
	 * attribute allows owner writes and the item owner matched the user. Otherwise the plain write
	 * permission decides. No security object gives false, and mro is then not read.
	 */
	public boolean isEditable(MasterRepositoryObject mro, AttrSecurityObject attrSecurityObj,
			boolean canOwnerWrite) throws Exception {

		boolean retValue = false;

		if (attrSecurityObj != null) {
			if (mro.getNeedToCheckOwnerEdit() && attrSecurityObj.getCanOwnerWrite() && canOwnerWrite) {
				retValue = true;
			} else {
				retValue = attrSecurityObj.getCanWrite();
			}
		}

		return retValue;
	}

	public HashMap<String, CustomFormatAttrValue> constructItemData(BmasterRepositoryItem bmri,
			HashSet<String> displayAttrIdSet, HashMap<Long, AttrSecurityObject> attrSecurityMap,
			boolean doJavaMarkup, HashMap<String, String> textMarkupExactSearchHash, boolean hasEscapeChar,
			boolean readonly, Integer callFrom, MasterRepositoryObject repository, Bsession bsession)
			throws Exception {

		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		getLogger().log(Level.FINE, "Enter");

		// An empty map lets every later lookup run without null checks.
		if (attrSecurityMap == null) {
			attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		}

		// grab master detail object, so we can look up the dynamic control attr
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterDetailObject mdo = repositoryFacade.getMasterDetail(
				repository.getMasterRepository().getMasterRepositoryId(), bsession);

		// fmtAttrList will contain all fmt attr that are defined in the master
		// detail dynamic control for this rep
		// We need a CustomRepositoryItem object to provide to
		// getRepositoryBfmtAttrCRList

		List<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
		boolean canOwnerWrite = false;

		// used to check security for this repo and user (if configured)
		String ownerEditValue = "";
		RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
		ItemData itemXML = new ItemData(bmri);

		// get owner values from xml, and see if user can write based on matches.
		if (repository.getNeedToCheckOwnerEdit()) {
			// canOwnerWrite stays false unless the repository checks owner edits, so isEditable
			// then falls back to the plain write permission.
			ownerEditValue = XMLUtils.substituteXmlSpecialChars(itemXML
					.getElement("F_" + repository.getOwnerFmtAttr().getFormatAttrId().longValue()));

			canOwnerWrite = repositoryItemFacade.isCurItemTaxOwnerMatchUserId(ownerEditValue,
					repository.getOwnerFmtAttrCodeSetMap(), repository.getUserGroupNameToIdMap(), bsession);
		}

		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

		CustomRepositoryItem cri = new CustomRepositoryItem();
		cri.setIsMasterRepItem(true);

		// we need to take the dynamic control value and add it to the rep item hash
		// (may not be displayed, but needs to go back on udpates to ensure things don't
		// mess
		// up)
		HashMap<Long, BformatAttr> maps = new HashMap<>();

		// The dynamic control value is always added as static, whatever displayAttrIdSet holds.
		if (mdo.getDynamicControlAttr() != null) {
			String dynamicControlAttrFname = "F_" + mdo.getDynamicControlAttr().getFormatAttrId().intValue();
			Long dynamicControlAttrId = mdo.getDynamicControlAttr().getFormatAttrId();
			AttrSecurityObject attrSecurityObj = attrSecurityMap.get(dynamicControlAttrId);

			String controlValue = XMLUtils
					.substituteXmlSpecialChars(itemXML.getElement(dynamicControlAttrFname));
			CustomFormatAttrValue cfav = new CustomFormatAttrValue(dynamicControlAttrFname, controlValue);
			cfav.setIsStatic(true);

			// System users keep the default editable flag of CustomFormatAttrValue.
			if (isSystemUser == false) {
				cfav.setIsEditable(isEditable(repository, attrSecurityObj, canOwnerWrite));
			}

			itemMap.put(dynamicControlAttrFname, cfav);
		}

		// the master detail could be dynamic and may vary from repository item to
		// repository item, so the item map is needed to look up its attributes
		cri.setItemMap(itemMap);

		AdminFacade adminFacade = AdminFacade.getNewInstance();
		List<Blanguage> languageList = adminFacade.getLanguageList(bsession);

		if ((bmri.getAttrData() != null) && bmri.getAttrData().length() > 0) {
			Document doc = itemXML.getDoc();
			Element root = doc.getRootElement();

			List<Element> children = root.getChildren();
			Iterator<Element> iter = children.iterator();
			while (iter.hasNext()) {

				Element el = iter.next();

				String name = el.getName();

				if (((displayAttrIdSet == null) || displayAttrIdSet.contains(name))
						&& (EPIMUtility.isSimpleFName(name) == true
								|| EPIMUtility.isLanguageFName(name) == true)) {
					String value = XMLUtils
							.substituteXmlSpecialChars(itemXML.getElement(name));

					Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(name);
					AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);

					// non-system users only get attributes they have security settings for
					if ((isSystemUser == false) && (attrSecurityObj == null)) {
						continue;
					}

					if ((doJavaMarkup == true)) {
						if (textMarkupExactSearchHash != null) {

							String curText = textMarkupExactSearchHash.get(name);
							// The whole value is wrapped, not only the matched text, and only when
							// the search hash holds a non-empty entry for this field name.
							if (curText != null && curText.length() != 0) {
								// surround the found text with the markup tags
								value = textSearchMarkupStartTag + value + textSearchMarkupEndTag;
							}
						}
					}

					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(name, value);
					// Set whether attribute is static property depending on format attributes
					BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);
					// Attributes unknown to fmtAttrManager never reach the map.
					if (fmtAttr != null) {
						// A null or non-zero staticInd marks the attribute static.
						if ((fmtAttr.getStaticInd() != null) && (fmtAttr.getStaticInd().intValue() == 0)) {
							formatAttrValue.setIsStatic(false);
						} else {
							formatAttrValue.setIsStatic(true);
						}

						// With no display set, non-static attributes are dropped unless callFrom
						// is 2 or 3.
						if (((displayAttrIdSet == null) || (displayAttrIdSet.size() == 0))
								&& (formatAttrValue.getIsStatic() == false)
								&& !(callFrom != null
										&& ((callFrom.intValue() == 2)
												|| (callFrom.intValue() == 3)))) {

							continue;
						}

						if (isSystemUser == false) {
							formatAttrValue
									.setIsEditable(isEditable(repository, attrSecurityObj, canOwnerWrite));
						}

						// if this is a Primary key then make the value read only no matter what
						if ((getPrimaryKeySeqNum(name) > 0)
								&& ((callFrom == null) || (callFrom.intValue() != 1))) {
							// This runs after the security check, so it overrides it. callFrom 1
							// is the only case that keeps primary key attributes editable.
							formatAttrValue.setIsEditable(false);
						}

						itemMap.put(name, formatAttrValue);
					}
				}
			}

		}

		// With callFrom 2 only the dynamic control value and the XML attributes are returned.
		// Master detail attributes, custom rule entries and language entries are not added.
		if ((callFrom != null) && (callFrom.intValue() == 2)) {
			return itemMap;
		}

		// get all the Master Detail attrs
		fmtAttrList = repositoryItemFacade.getRepositoryBfmtAttrCRList(mdo, cri, false, bsession);

		// iterate over them and populate map if not already done above for non-dynamic
		// (i.e. - not coming from XML)
		if (fmtAttrList != null && fmtAttrList.size() > 0) {
			Iterator<BformatAttr> fmtAttrIter = fmtAttrList.iterator();
			while (fmtAttrIter.hasNext()) {
				BformatAttr fmtAttr = fmtAttrIter.next();
				Long formatAttrId = fmtAttr.getFormatAttrId();

				String attrName = "F_" + formatAttrId;

				CustomFormatAttrValue alreadyInMapCfav = itemMap.get(attrName);
				// Entries from the XML pass are kept as they are. This pass ignores
				// displayAttrIdSet and the static filter, so master detail attributes are added
				// even when they are not in the display set.
				if (alreadyInMapCfav == null) {
					// first see if user has permission to see value (regardless af possible
					// languages in repo)
					AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
					if (isSystemUser == true || attrSecurityObj != null) {
						String value = XMLUtils
								.substituteXmlSpecialChars(itemXML.getElement(attrName));
						CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attrName, value,
								null, null, null, null);

						if ((fmtAttr.getStaticInd() != null) && (fmtAttr.getStaticInd().intValue() == 0)) {
							formatAttrValue.setIsStatic(false);
						} else {
							formatAttrValue.setIsStatic(true);
						}

						// Unlike the XML pass, editability is set here for system users too.
						// isEditable returns false when there is no security entry.
						formatAttrValue.setIsEditable(isEditable(repository, attrSecurityObj, canOwnerWrite));

						// if this is a Primary key then make the value read only no matter what
						if ((getPrimaryKeySeqNum(attrName) > 0)
								&& ((callFrom == null) || (callFrom.intValue() != 1))) {
							formatAttrValue.setIsEditable(false);
						}

						itemMap.put(attrName, formatAttrValue);
						alreadyInMapCfav = formatAttrValue;

						// put cr in map where xml elements for group custom rules for this format attr
						// id will get inserted
						if ((fmtAttr.getCustomWidgetInd() != null)
								&& (fmtAttr.getCustomWidgetInd().intValue() == 351)) {

							Brule rule = (Brule) repository.getCustomRuleAttrIdToRuleExtMap()
									.get(fmtAttr.getFormatAttrId() + "");

							if (rule != null) {
								Long ruleId = rule.getRuleId();

								// The rule map is keyed by the attribute id as a string. With
								// attribute 12 and rule 5 the entry is F_12_CR5, and it takes its
								// static and editable flags from F_12.
								String crKey = "F_" + formatAttrId + "_CR" + ruleId.longValue();
								String crValue = XMLUtils
										.substituteXmlSpecialChars(itemXML.getElement(crKey));
								// construct the actual F_#_CR# entry in the itemMap at this point so we can
								// inherit xml security
								CustomFormatAttrValue crCfav = new CustomFormatAttrValue(crKey, crValue);
								crCfav.setIsStatic(formatAttrValue.getIsStatic());
								crCfav.setIsEditable(formatAttrValue.getIsEditable());

								itemMap.put(crKey, crCfav);
							}
						}
					}
				}

				// now see if attr needs language entries for non-base languages
				if (EPIMUtility.needToProcessLanguages(languageList, fmtAttr)) {

					String origAttrName = attrName;

					boolean isStatic = false;

					// Here only a staticInd of 1 counts as static, so a null indicator leads to
					// language entries even though the passes above treat it as static.
					if ((fmtAttr.getStaticInd() != null) && (fmtAttr.getStaticInd().longValue() == 1)) {
						isStatic = true;
					}

					if (isStatic == false) {
						// grab from xml and put into key:
						// Iterate over languages
						Iterator<Blanguage> languageIter = languageList.iterator();
						while (languageIter.hasNext()) {

							Blanguage lang = languageIter.next();

							boolean isDefaultLanguage = EPIMUtility.isDefaultLanguage(lang);
							if (isDefaultLanguage == true) {
								continue; // we already processed it above as the F_X element
							}

							String ext = lang.getExtension();
							// origAttrName keeps the base name, so each language builds on F_<id>;
							// with extension "de" the key is F_12_de.
							attrName = origAttrName + "_" + ext;
							String value = XMLUtils
									.substituteXmlSpecialChars(itemXML.getElement(attrName));
							CustomFormatAttrValue langCfav = new CustomFormatAttrValue(attrName, value);
							langCfav.setIsStatic(false);

							// Language entries copy editability from the base entry when there is
							// one. Otherwise it comes from the security map and is false with no
							// entry.
							if (alreadyInMapCfav != null) {
								langCfav.setIsEditable(alreadyInMapCfav.getIsEditable());
							} else {
								AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
								langCfav.setIsEditable(
										isEditable(repository, attrSecurityObj, canOwnerWrite));
							}
							itemMap.put(attrName, langCfav);

						}
					}
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return itemMap;
	}

	/**
	 * Adds the media fields of the media mapping hash to the item map.
	 * 
	 * @param mediaMappingExtHash Media Mapping method containing the media fields
	 *                            to be added to the item Map.
	 */
	private static void constructItemDataMediaFields(HashMap<Long, MediaMappingExtensionObject> mediaMappingExtHash,
			BuserPreference userPreference, HashSet<String> displayAttrIdSet,
			HashMap<Long, AttrSecurityObject> attrSecurityMap, boolean readonly,
			HashMap<String, CustomFormatAttrValue> itemMap) throws Exception {

		String value = null;
		String mediaType = null;
		String mediaName = null;
		String mediaFQName = null;
		String mediaFormat = null;

		if (mediaMappingExtHash != null) {
			Iterator<Long> formatIdIter = mediaMappingExtHash.keySet().iterator();
			while (formatIdIter.hasNext()) {
				Long formatAttrId = formatIdIter.next();

				// The display set only filters media fields when the user preference lists more
				// than one display attribute.
				if (userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null
						&& userPreference.getBuserPrefDisplayAttrs().size() > 1
						&& displayAttrIdSet != null && !displayAttrIdSet.contains("F_" + formatAttrId)) {
					continue;
				}

				MediaMappingExtensionObject mappingExtObj = mediaMappingExtHash.get(formatAttrId);

				if (mappingExtObj != null) {
					value = mappingExtObj.getMediaId().toString();
					mediaType = mappingExtObj.getMediaType().toString();
					mediaName = mappingExtObj.getMediaName();
					mediaFQName = mappingExtObj.getMediaFQName();
					mediaFormat = mappingExtObj.getMediaFormat();
				}

				String fname = "F_" + formatAttrId.toString();

				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fname, value, mediaType,
						mediaName, mediaFQName, mediaFormat);

				if (attrSecurityMap != null && !readonly) {
					AttrSecurityObject aso = attrSecurityMap.get(formatAttrId);
					if (aso != null) {
						formatAttrValue.setIsEditable(aso.getCanWrite());
					}
				}

				itemMap.put(fname, formatAttrValue);
			}
		}
	}

	/**
	 * readonly turns every flag off. Otherwise the catalog sets the flags first, and the
	 * repository checks after it can only clear them.
	 */
	private void setCustomItemEditableStates(CustomRepositoryItem customItem, boolean readonly,
			BaseCatalog baseCatalog, MasterRepositoryObject masterRep, Bprofile profile, Bsession bsession)
			throws Exception {
		getLogger().log(Level.INFO, "Enter");

		if (readonly) {
			customItem.setIsEditable(false);
			customItem.setStateEditable(false);
			customItem.setStateTransitionEditable(false);
			customItem.setDeletable(false);
			customItem.setDelistable(false);
		} else {
			baseCatalog.setItemEditableState(customItem, masterRep.getMasterRepository(),
					fmtAttrManager.getFormatAttrIdMap(profile.getProfileId(), (Long) null));

			// we should also consider if repo is read-only or not. If not - all the below
			// are false.
			if (!masterRep.getMasterRepository().canEdit()) {
				customItem.setIsEditable(false);
				customItem.setStateEditable(false);
				customItem.setStateTransitionEditable(false);
			}

			// if not set, ensure the booleans are set to false before returning.
			if (!masterRep.getMasterRepository().canDeleteItems()) {
				customItem.setDeletable(false);
				customItem.setDelistable(false);
			}

			// if here and repo item is gloabl_ind = 1, set the editable to true if the
			// user is a system user or has security context permission for the item.
			if (customItem.getGlobalInd() == 1) {
				// if system owner then become true.
				if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
					customItem.setIsEditable(true);
				} else if (DataAccessHelper.userHasSecurityContextItemPermission(bsession, customItem)) {
					customItem.setIsEditable(true);
				} else {
					// For global items, editability is decided only here. Because this step runs
					// last, it overrides both the catalog result and the repository canEdit check,
					// and can set editable back to true.
					customItem.setIsEditable(false);
				}
			}

		}
		getLogger().log(Level.INFO, "Exit");

	}

}
