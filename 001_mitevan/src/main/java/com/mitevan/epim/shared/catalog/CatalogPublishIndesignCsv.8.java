package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * InDesign CSV publishing. Resolves icon images for an output element: it looks up icon items
 * in a repository, compares element values against icon attribute rules, and provides a helper
 * that compares values by operator.
 */
public class CatalogPublishIndesignCsv  {
	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	/**
	 * Per-call caches keyed by publication mapping detail id.
	 */
	protected HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash = new HashMap<Long, PubMappingDetailObj>();

	
	
	
	/**
	 * Returns the icons to print for one output element, in match order. The result is never null;
	 * any missing setting, missing data or failed search gives an empty list.
	 */
	private ArrayList<PubImageObj> getIconValue(PubRepLinkrelNode rootNode,                    								
                                                PubOutputDataObj outputDataObj,
                                                BpubContextMapping pubContextMapping,
                                                Bpublication publication,
                                                HashSet<Long> publicationDeatilItemIdSet,
                                                Long userRepoTypeInd,
                                                HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
	throws Exception
	{
		ArrayList<PubImageObj> retList = new ArrayList<PubImageObj>();
		if ((outputDataObj == null) || (outputDataObj.getEleValue() == null) ||
			(outputDataObj.getEleValue().length() == 0))
			return retList;

		// A whitespace-only value is treated as empty.
		String eleValue = outputDataObj.getEleValue();
		if ((eleValue == null)  || (eleValue.trim().equals("")))
			return retList;

		// Without an icon repository on the context nothing can be looked up, so this is logged
		// and returns empty.
		if (pubContextMapping.getBpubContext().getBmasterRepository()== null) {
			pubUtil.writeLog(logFileWriter,
				MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.icon.repo.not.defined", bsession),
                pubContextMapping.getBpubContext().getName()));
			return retList;
		}
		MasterRepositoryObject iconRepoObj = pubUtil.getUserRepo(
								pubContextMapping.getBpubContext().getBmasterRepository(),
                                userRepoTypeInd, bsession);
		if (iconRepoObj == null)
			return retList;
		BmasterRepository iconRepo = iconRepoObj.getMasterRepository();

		// The icon attribute settings come from the link relation of the root node, looked up by
		// its short name.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
		if (repLinkrelInfoObj == null) {
			pubUtil.writeLog(logFileWriter, "Warning: repLinkrelInfoObj is null for main repository");
			return retList;
		}

		// All five icon attributes (name, value, operator, file name, legend) must be set. Each
		// missing one is logged with the profile name and ends the lookup.
		BformatAttr iconAttrNameFormatAttr = repLinkrelInfoObj.getLinkrelNode().getIconAttrNameFormatAttr();
		if (iconAttrNameFormatAttr == null) {
			pubUtil.writeLog(logFileWriter,
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession),
                    "'Icon Attribute Name'", iconRepo.getBprofile().getName()));
			return retList;
		}
		BformatAttr iconAttrValueFormatAttr = repLinkrelInfoObj.getLinkrelNode().getIconAttrValueFormatAttr();
		if (iconAttrValueFormatAttr == null) {
			pubUtil.writeLog(logFileWriter,
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession),
                    "'Icon Attribute Value'", iconRepo.getBprofile().getName()));
			return retList;
		}
		BformatAttr iconOperatorFormatAttr = repLinkrelInfoObj.getLinkrelNode().getIconOperatorFormatAttr();
		if (iconOperatorFormatAttr == null) {
			pubUtil.writeLog(logFileWriter,
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession),
                    "'Icon Operator'", iconRepo.getBprofile().getName()));
			return retList;
		}
		BformatAttr iconFileNameFormatAttr = repLinkrelInfoObj.getLinkrelNode().getIconFileNameFormatAttr();
		if (iconFileNameFormatAttr == null) {
			pubUtil.writeLog(logFileWriter,
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession),
                    "'Icon File Name'", iconRepo.getBprofile().getName()));
			return retList;
		}
		BformatAttr iconLegendFormatAttr = repLinkrelInfoObj.getLinkrelNode().getIconLegendFormatAttr();
		if (iconLegendFormatAttr == null) {
			pubUtil.writeLog(logFileWriter,
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession),
                    "'Icon Legend'", iconRepo.getBprofile().getName()));
			return retList;
		}

		String shortName = null;
		String eleFormatAttrName = null;
		BformatAttr eleFormatAttr = null;
		BpubMappingDetail mappingDetail = outputDataObj.getMappingDetail();
		if (mappingDetail == null)
			return retList;
		// Icon items and the priority list are cached on this mapping-detail object, so the
		// repository search and parse run once per mapping detail. With no cached object, the
		// search runs again on every call.
		PubMappingDetailObj pubMappingDetailObj =  pubMappingDetailObjHash.get(mappingDetail.getPubMappingDetailId());
        if (pubMappingDetailObj != null)
        {
            HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
            if ((dataHash != null) && (dataHash.size() != 0)) {
                // Only the first data entry and its first element are read. HashMap order is not
                // defined, so with several entries which one gets used is not fixed.
                Iterator<String> iter = dataHash.keySet().iterator();
                if (iter.hasNext()) {
                    shortName = (String) iter.next();
                    HashMap<String, PubElementDataObj> eleDataHash = dataHash.get(shortName);
                    Iterator<PubElementDataObj> eleIter = eleDataHash.values().iterator();
                    if (eleIter.hasNext()) {
                        PubElementDataObj elementData = (PubElementDataObj) eleIter.next();
                        if (elementData != null) {
                            eleFormatAttr = elementData.getFormatAttr();
                            if (eleFormatAttr != null)
                                eleFormatAttrName = eleFormatAttr.getName();
                            else
                                eleFormatAttrName = elementData.getRealAttrName();
                        }
                    }
                }
            }
        }

		if (eleFormatAttrName == null)
			return retList;

		if (eleFormatAttr == null) {
			eleFormatAttr = new BformatAttr();
			eleFormatAttr.setName(eleFormatAttrName);
		}
        List<CustomRepositoryItem> iconItems = (pubMappingDetailObj == null) ? null : pubMappingDetailObj.getIconItemList();
        if (iconItems == null)
        {
            try {
                // Searches the icon repository for items whose icon attribute name equals the
                // element's attribute name.
                BtextSearchConfig textSearchConfig = new BtextSearchConfig();
                HashSet<BtextSearchConfigAttr> textSearchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
                BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
                textSearchConfigAttr.setBformatAttr(iconAttrNameFormatAttr);
                textSearchConfigAttr.setDefaultValue(eleFormatAttrName);
                textSearchConfigAttr.setSearchTypeCode(new Long(10));
                textSearchConfigAttr.setSynonymInd(new Long(0));
                textSearchConfigAttrSet.add(textSearchConfigAttr);
                textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrSet);

                BuserPreference userPreference = new BuserPreference();
                HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();

                // The four display attributes are the values read from each icon item below.
                BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
                userPrefDisplayAttr.setBformatAttr(iconAttrValueFormatAttr);
                userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(-1));
                userPrefDisplayAttrSet.add(userPrefDisplayAttr);
                userPrefDisplayAttr = new BuserPrefDisplayAttr();
                userPrefDisplayAttr.setBformatAttr(iconOperatorFormatAttr);
                userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(-2));
                userPrefDisplayAttrSet.add(userPrefDisplayAttr);
                userPrefDisplayAttr = new BuserPrefDisplayAttr();
                userPrefDisplayAttr.setBformatAttr(iconFileNameFormatAttr);
                userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(-3));
                userPrefDisplayAttrSet.add(userPrefDisplayAttr);
                userPrefDisplayAttr = new BuserPrefDisplayAttr();
                userPrefDisplayAttr.setBformatAttr(iconLegendFormatAttr);
                userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(-4));
                userPrefDisplayAttrSet.add(userPrefDisplayAttr);

                userPreference.setBmasterRepository(iconRepo);
                userPreference.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);

                CustomRepositoryItemList iconItemList = rdf_.getItemList(iconRepoObj,
                        null, null,
                        textSearchConfig, false, null, null,
                        false, 0, PubUtil.MAX_ITEM_NUM_TO_FETCH, bsession);

                // An empty or missing search result leaves iconItems null until it is replaced
                // just below.
                if ((iconItemList != null) && (iconItemList.getItems() != null) && (iconItemList.getItems().size() != 0)) {
                    iconItems = iconItemList.getItemsCustomRepostoryItemList();
                }
                // An empty search result is cached as an empty list, so later calls for this
                // mapping detail skip the search and return empty.
                if (iconItems == null)
                    iconItems = new ArrayList<CustomRepositoryItem>();
                if (pubMappingDetailObj != null)
                    pubMappingDetailObj.setIconItemList(iconItems);
            } catch (CatalogException cex) {
                pubUtil.writeLog(logFileWriter, "Error fetching icon items EXCEPTION: " + pubUtil.formatErrorMessage(cex));
            }
        }

		if ((iconItems == null) || (iconItems.size() == 0))
			return retList;

		// Non-repeatable: the whole element value is compared with each icon item, and every match
		// is added in icon-item order.
		if ((eleFormatAttr == null) || (eleFormatAttr.getRepeatableInd() == null) ||
			(eleFormatAttr.getRepeatableInd().intValue() == 0)) {
			// not repeatable
			Iterator<CustomRepositoryItem> iter = iconItems.iterator();
			while (iter.hasNext()) {
				CustomRepositoryItem iconItem = (CustomRepositoryItem) iter.next();
				String operator = pubUtil.getFmtAttrValue(null, iconItem, iconOperatorFormatAttr,
												"F_" + iconOperatorFormatAttr.getFormatAttrId());
				String attrValue = pubUtil.getFmtAttrValue(null, iconItem, iconAttrValueFormatAttr,
												"F_" + iconAttrValueFormatAttr.getFormatAttrId());
				// Icon items with a blank operator never match.
				if ((operator != null) && (!(operator.trim()).equals(""))) {
					if (compareValueIsTrue(eleValue, eleFormatAttr, operator, attrValue)) {
						String fileName = pubUtil.getFmtAttrValue(null, iconItem, iconFileNameFormatAttr,
												"F_" + iconFileNameFormatAttr.getFormatAttrId());
						String legend = pubUtil.getFmtAttrValue(null, iconItem, iconLegendFormatAttr,
												"F_" + iconLegendFormatAttr.getFormatAttrId());
						PubImageObj iconObj = new PubImageObj();
						iconObj.setFileName(fileName);
						iconObj.setLegend(legend);
						retList.add(iconObj);
					}
				}
			}
		} else {
			// repeatable
			boolean isHierarchy = false;
			if ((eleFormatAttr.getHierarchyInd() != null) && (eleFormatAttr.getHierarchyInd().intValue() == 1))
				isHierarchy = true;

			if (pubMappingDetailObj != null) {
				// The priority list is split with the element's own separator and hierarchy
				// setting. A single empty token means no priority list is set.
				if (pubMappingDetailObj.getIconPriorityList() == null) {
					Vector<String> prioList = StringUtils.parseString(mappingDetail.getIconPriorityList(),
															eleFormatAttr.getRepeatSeparator(), null, isHierarchy, true);
					if (prioList == null)
						prioList = new Vector<String>();
					else if ((prioList.size() == 1) && (prioList.get(0).equals("")))
						prioList = new Vector<String>();
					pubMappingDetailObj.setIconPriorityList(prioList);
				}
			}

			List<String> orderedIconEleList = new ArrayList<String>();
			Vector<String> iconEleList = StringUtils.parseString(eleValue,
													eleFormatAttr.getRepeatSeparator(), null, isHierarchy, true);
			// With no priorities, values keep their order in the element. Otherwise only values
			// named in the priority list are kept, in priority order, at most one per entry. For
			// example, with separator ';', value "A;B;C" and priorities "C;A" give [C, A], and B
			// gets no icon.
			if ((pubMappingDetailObj != null) && (pubMappingDetailObj.getIconPriorityList().size() == 0)) {
				orderedIconEleList = iconEleList;
			} else if (pubMappingDetailObj != null) {
				orderedIconEleList = new ArrayList<String>();
				Iterator<String> prioIter = pubMappingDetailObj.getIconPriorityList().iterator();
				while (prioIter.hasNext()) {
					String prioValue = (String) prioIter.next();
					Iterator<String> iter = iconEleList.iterator();
					// at most one element value per priority entry
					while (iter.hasNext()) {
						String value = (String) iter.next();
						if ((value != null) && (value.equals(prioValue))) {
							orderedIconEleList.add(value);
							break;
						}
					}
				}
			}

			Iterator<String> iconEleIter = orderedIconEleList.iterator();
			// Every value is checked against every icon item, so one value can yield several icons
			// and one icon can appear once per matching value.
			while (iconEleIter.hasNext()) {
				String iconEleValue = (String) iconEleIter.next();
				Iterator<CustomRepositoryItem> iter = iconItems.iterator();
				while (iter.hasNext()) {
					CustomRepositoryItem iconItem = (CustomRepositoryItem) iter.next();
					String operator = pubUtil.getFmtAttrValue(null, iconItem, iconOperatorFormatAttr,
													"F_" + iconOperatorFormatAttr.getFormatAttrId());
					String attrValue = pubUtil.getFmtAttrValue(null, iconItem, iconAttrValueFormatAttr,
													"F_" + iconAttrValueFormatAttr.getFormatAttrId());
					if ((operator != null) && (!(operator.trim()).equals(""))) {
						if (compareValueIsTrue(iconEleValue, eleFormatAttr, operator, attrValue)) {
							String fileName = pubUtil.getFmtAttrValue(null, iconItem, iconFileNameFormatAttr,
													"F_" + iconFileNameFormatAttr.getFormatAttrId());
							String legend = pubUtil.getFmtAttrValue(null, iconItem, iconLegendFormatAttr,
													"F_" + iconLegendFormatAttr.getFormatAttrId());
							PubImageObj iconObj = new PubImageObj();
							iconObj.setFileName(fileName);
							iconObj.setLegend(legend);
							retList.add(iconObj);
							// Records the icon item as used by the publication. This happens only
							// in the repeatable branch.
							pubUtil.storePublicationDetail(publication, iconRepo.getRepositoryId(), iconRepo.getName(),
                                                iconItem.getItemId(), publicationDeatilItemIdSet, null, null, bsession);
						}
					}
				}
			}
		}

		return retList;
	}

	/**
	 * Checks whether an element value satisfies an icon rule "value operator iconValue". Unknown
	 * operators, and data types not handled for an operator, give false.
	 */
	private static boolean compareValueIsTrue(String eleValue,
                                              BformatAttr eleFormatAttr,
                                              String operator,
                                              String iconValue)
	{
		boolean retCode = false;
		if (operator == null)
			return false;

		// "=": two nulls match, a single null does not, and trimmed text that is equal matches
		// whatever the data type.
		if ((operator.trim()).equals("=")) {
			if ((eleValue == null) && (iconValue == null)) {
				retCode = true;
			} else {
				if ((eleValue == null) || (iconValue == null)) {
					retCode = false;
				} else {
					if ((eleValue.trim()).equals(iconValue.trim())) {
						retCode = true;
					} else {
						// Unequal text is only reinterpreted for BOOLEAN. For other types, DECIMAL
						// "1.0" and "1" do not match.
						if ((eleFormatAttr.getDataType() == null) || 
							(eleFormatAttr.getDataType().equalsIgnoreCase("VARCHAR"))) {
							return false;
						} else if ((eleFormatAttr.getDataType()).equalsIgnoreCase("BOOLEAN")) {
							try {
								Boolean eleValueObject = null;
								Boolean iconValueObject = null;
								// Only the first character counts: T, Y or 1 mean true, and F, N
								// or 0 mean false. "Yes" matches "true"; "maybe" matches nothing.
								// An empty value makes substring throw, which is caught as no
								// match.
								String booleanCheckString = eleValue.toString().trim().toUpperCase().substring(0,1);
								if ((booleanCheckString.equals("T")) || (booleanCheckString.equals("Y")) || (booleanCheckString.equals("1"))) {
									eleValueObject = new Boolean(true);
								} else if ((booleanCheckString.equals("F")) || (booleanCheckString.equals("N")) || (booleanCheckString.equals("0"))) {
									eleValueObject = new Boolean(false);
								}
								booleanCheckString = iconValue.toString().trim().toUpperCase().substring(0,1);
								if ((booleanCheckString.equals("T")) || (booleanCheckString.equals("Y")) || (booleanCheckString.equals("1"))) {
									iconValueObject = new Boolean(true);
								} else if ((booleanCheckString.equals("F")) || (booleanCheckString.equals("N")) || (booleanCheckString.equals("0"))) {
									iconValueObject = new Boolean(false);
								}

								if ((eleValueObject == null) || (iconValueObject == null))
									return false;

								if (eleValueObject.equals(iconValueObject)) {
									retCode = true;
								}

							} catch (Exception e) {
								// unreadable value: no match
							}
						}
					}
				}
			}

		} else {
			// Comparison operators work on trimmed values.
			eleValue = eleValue.trim();
			iconValue = iconValue.trim();
			if ((operator.trim()).equals("<") || (operator.trim()).equals("<=") || 
				(operator.trim()).equals(">") || (operator.trim()).equals(">=")) {
				// Numeric types compare as doubles, so "9" < "10" is true here, though it is false
				// as text.
				if ((eleFormatAttr.getDataType()).equalsIgnoreCase("INTEGER") || 
					(eleFormatAttr.getDataType()).equalsIgnoreCase("BIGINT") || 
					(eleFormatAttr.getDataType()).equalsIgnoreCase("DECIMAL") || 
					(eleFormatAttr.getDataType()).equalsIgnoreCase("CURRENCY")) {
					try {
						Double eleValueObject = new Double(eleValue);
						Double iconValueObject = new Double(iconValue);

						if ((eleValueObject == null) || (iconValueObject == null))
							return false;

						if ((operator.trim()).equals("<")) {
							if (eleValueObject.doubleValue() < iconValueObject.doubleValue())
								retCode = true;

						} else if ((operator.trim()).equals("<=")) {
							if (eleValueObject.doubleValue() <= iconValueObject.doubleValue())
								retCode = true;

						} else if ((operator.trim()).equals(">")) {
							if (eleValueObject.doubleValue() > iconValueObject.doubleValue())
								retCode = true;

						} else if ((operator.trim()).equals(">=")) {
							if (eleValueObject.doubleValue() >= iconValueObject.doubleValue())
								retCode = true;
						}

					} catch (Exception e) {
						// unparseable number: no match
					}
				} else if ((eleFormatAttr.getDataType()).equalsIgnoreCase("DATE") || 
						   (eleFormatAttr.getDataType()).equalsIgnoreCase("DATETIME") ||
						   (eleFormatAttr.getDataType()).equalsIgnoreCase("TIMESTAMP")) {
					try {
						// Dates are parsed by DateUtility. An unparseable value, either null or an
						// exception, gives no match.
						Date eleValueObject = (Date) DateUtility.getDateValue(eleValue);
						Date iconValueObject = (Date) DateUtility.getDateValue(iconValue);

						if ((eleValueObject == null) || (iconValueObject == null))
							return false;

						if ((operator.trim()).equals("<")) {
							if (eleValueObject.before(iconValueObject))
								retCode = true;

						} else if ((operator.trim()).equals("<=")) {
							// "<=" and ">=" also accept dates that are exactly equal.
							if (eleValueObject.before(iconValueObject) || eleValueObject.equals(iconValueObject))
								retCode = true;

						} else if ((operator.trim()).equals(">")) {
							if (eleValueObject.after(iconValueObject))
								retCode = true;

						} else if ((operator.trim()).equals(">=")) {
							if (eleValueObject.after(iconValueObject) || eleValueObject.equals(iconValueObject))
								retCode = true;
						}
					} catch (Exception e) {
						// unparseable date: no match
					}
				}
			}
		}

		return retCode;
	}

	/**
	 * Maps each context mapping by its code-set node value. The default-root mapping goes under
	 * the fixed key "---Taxonomy Root ---". When two mappings share a key, the last one iterated
	 * wins. A null or empty mapping set returns null, not an empty map.
	 */
	private static HashMap<String, BpubContextMapping> getPubContextMappingHash(BpubContext pubContext) {
		HashMap<String, BpubContextMapping> pubContextMappingHash = new HashMap<String, BpubContextMapping>();
		Set<BpubContextMapping> mappingSet = pubContext.getBpubContextMappings();
		if ((mappingSet == null) || (mappingSet.size() == 0))
			return null;
		Iterator<BpubContextMapping> iter = mappingSet.iterator();
		while(iter.hasNext()) {
			BpubContextMapping mapping = iter.next();
			if ((mapping.getDefaultRootInd() != null) && (mapping.getDefaultRootInd().intValue() == 1))
				pubContextMappingHash.put("---Taxonomy Root ---", mapping);
			else
				pubContextMappingHash.put(mapping.getCodeSetNodeValue(), mapping);
		}
		return pubContextMappingHash;
	}
	
	/**
	 * Session used for localized messages and repository searches.
	 */
	private Bsession bsession;
	private PrintWriter logFileWriter = null;
}
