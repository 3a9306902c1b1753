package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance state such as publishedItemIdSet and pubOutput is kept across calls in unsynchronized
 * fields, so one instance should not serve concurrent publishItem calls.
 */
public class CatalogPublishXml {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();

	private Bsession bsession;

	/**
	 * This set lives as long as the instance and is handed to every item setup, so it accumulates
	 * across all batches published through this object.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
	private PubOutput pubOutput = null;
	private PrintWriter logFileWriter = null;
	
	/**
	 * Set up the CustomRepositoryItem data from the multi repository table
	 * 
	 * @param tableName
	 * @param itemCache
	 * @param rootNode
	 * @param publication
	 * @param publicationDeatilItemIdSet
	 * @param linkIdToShortNameHash
	 * @param publishedItemIdSet
	 * @param convertedUserPref
	 * @param bsession
	 * @throws CatalogException
	 * @throws Exception
	 */
	private void setupItemDataFromMultiRepoInTable(String tableName, Cache<Long, CustomRepositoryItem> itemCache,
			PubRepLinkrelNode rootNode, Bpublication publication, HashSet<Long> publicationDeatilItemIdSet,
			HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet, BuserPreference convertedUserPref, Bsession bsession)
			throws CatalogException, Exception {

		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String colNameStr = "item_id";
			
			HashMap<Long, String> colNameHash = new HashMap<Long, String>();

			if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null
					&& convertedUserPref.getBuserPrefLevels().size() != 0) {
				Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
				while (iter.hasNext()) {
					BuserPrefLevel level = iter.next();
					// Each preference level adds a column named "link<id>_item_id", so link 12
					// reads column link12_item_id. The results table must contain every such
					// column, or rs.getInt fails.
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
					colNameStr += "," + col;
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			}

			String query = "SELECT * from " + tableName;
			pst = conn.prepareStatement(query);

			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            
            String lastColumn = rsmd.getColumnName(columnCount);
            String lastColumnNodeName = null;

			while (rs.next()) {

				CustomRepositoryItem customItem = new CustomRepositoryItem();
				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);

				HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

				String textValue = null;

				Iterator<Long> iter = colNameHash.keySet().iterator();
				while (iter.hasNext()) {

					Long linkId = iter.next();
					String col = colNameHash.get(linkId);

					// getInt returns 0 for SQL NULL, so wasNull is what separates a real 0 from a
					// missing link. A missing link becomes an empty string, not "0".
					int intVal = rs.getInt(col);
					if (!rs.wasNull()) {
						textValue = String.valueOf(intVal);
					} else {
						textValue = "";
					}

					String value = textValue;

					// The key has the form "L_<linkId>:ITEM_ID", for example "L_12:ITEM_ID".
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);

					itemMap.put(linkedItemIDName, formatAttrValue);
					
					// This is set at most once per call, on the first link column that matches the
					// table's last column, ignoring case. It then stays fixed for all later rows,
					// and it stays null if the short-name map has no "L_<linkId>" entry.
					if ((lastColumnNodeName == null) && col.equalsIgnoreCase(lastColumn)) {
						lastColumnNodeName = (String) linkIdToShortNameHash.get("L_" + linkId);
					}
				}

				customItem.setItemMap(itemMap);

				// Per-item link info is cleared before each row so values from the previous row do
				// not carry into this one.
				pubUtil.clearItemInfo(repLinkRelInfoHash);
				setupItemDataFromMultiRepoInXml(customItem, itemCache, rootNode, publication, false,
						publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, lastColumnNodeName, bsession);

			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			// If closing the result set or statement throws, the connection close below is
			// skipped. Connection close errors themselves are ignored.
			if (rs != null) rs.close();
			if (pst != null) pst.close();
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			} catch (Exception e) {}
		}
	}

	/**
	 * Output the image variants for the item
	 * 
	 * @param jobSettingObj
	 * @param item
	 * @param fmtAttr
	 * @param attrFName
	 * @param enValue
	 * @param outputBuf
	 * @param isBatchJob
	 * @throws Exception
	 */
	private void outputImageVariants(PublishJobSettingObj jobSettingObj, CustomRepositoryItem item,
			BformatAttr fmtAttr, String attrFName, String enValue, StringBuffer outputBuf, boolean isBatchJob) throws Exception {

		PubDamInfo damInfo = jobSettingObj.getDamInfo();
		// Returning here means no empty variants element is written when there are no image types
		// or no item data.
		if (damInfo.getImageTypeHash() == null || damInfo.getImageTypeHash().size() == 0
				|| item == null || item.getItemMap() == null) return;
		
		// check the media type of the item: image items get all variants,
		// other items only the original
		boolean isImage = false;
		if (item != null && item.getItemMap() != null) {
			CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(damInfo.getDamMasterAttrMediaType());
			if (cfav != null) {
				String mediaType = (String) cfav.getValue();
				if ("image".equalsIgnoreCase(mediaType)) {
					isImage = true;
				}
			}
		}

		pubXmlUtil.writeItemXml("<" + EPIMConstants.XML_TAG_VARIANTS + ">", pubOutput, outputBuf, isBatchJob);

		HashMap<String, LinkedHashMap<String, Pattern>> incRegexRuleHash = damInfo.getVarIncRegexRuleHash();
		HashMap<String, LinkedHashMap<String, Pattern>> excRegexRuleHash = damInfo.getVarExcRegexRuleHash();

		HashMap<String, LinkedHashMap<String, Pattern>> varSizeIncRegexRuleHash = damInfo.getVarSizeIncRegexRuleHash();
		HashMap<String, LinkedHashMap<String, Pattern>> varSizeExcRegexRuleHash = damInfo.getVarSizeExcRegexRuleHash();

		for (String variantName : damInfo.getImageTypeHash().keySet()) {

			if (!isImage && !"Original".equalsIgnoreCase(variantName)) continue;

			String imageType = null;
			if (damInfo.getImageTypeHash() != null) {
				HashMap<String, String> typeValueHash = (HashMap<String, String>) damInfo.getImageTypeHash()
						.get(variantName);
				imageType = typeValueHash.get("type");
			}

			String fileName = enValue;
			LinkedHashMap<String, Pattern> incPatternRuleHash = null;
			LinkedHashMap<String, Pattern> excPatternRuleHash = null;

			LinkedHashMap<String, Pattern> varSizeIncPatternRuleHash = null;
			LinkedHashMap<String, Pattern> varSizeExcPatternRuleHash = null;

			// Rule sets are looked up only for variants that have an image type. A variant without
			// a type keeps all rule sets null, so it is always output under its original file
			// name.
			if (imageType != null && imageType.length() != 0) {
				// Only the extension is replaced: "photo.jpg" with type "png" gives "photo.png". A
				// name with no dot, or whose only dot is the first character, is kept unchanged.
				int dotIdx = enValue.lastIndexOf('.');
				if (dotIdx > 0) {
					fileName = enValue.substring(0, dotIdx + 1) + imageType;
				}

				if (incRegexRuleHash != null) {
					incPatternRuleHash = (LinkedHashMap<String, Pattern>) incRegexRuleHash.get(variantName);
				}

				if (excRegexRuleHash != null) {
					excPatternRuleHash = (LinkedHashMap<String, Pattern>) excRegexRuleHash.get(variantName);
				}

				if (varSizeIncRegexRuleHash != null) {
					varSizeIncPatternRuleHash = (LinkedHashMap<String, Pattern>) varSizeIncRegexRuleHash
							.get(variantName);
				}

				if (varSizeExcRegexRuleHash != null) {
					varSizeExcPatternRuleHash = (LinkedHashMap<String, Pattern>) varSizeExcRegexRuleHash
							.get(variantName);
				}
			}

			boolean excludeImage = false;

			// Size-specific rules are checked first. Any exclude match stops size inclusion, and
			// null exclude patterns are ignored.
			if (varSizeExcPatternRuleHash != null && varSizeExcPatternRuleHash.size() != 0) {
				Iterator<Pattern> iter = varSizeExcPatternRuleHash.values().iterator();
				while (iter.hasNext()) {
					Pattern pattern = iter.next();
					if (pattern == null) continue;

					Matcher matcher = pattern.matcher(fileName);
					if (matcher.find()) {
						excludeImage = true;
						break;
					}
				}
			}

			boolean outputImage = false;
			if (!excludeImage) {
				// An empty or missing size include set outputs the variant right away, so the
				// general rules below are never consulted.
				if (varSizeIncPatternRuleHash == null || varSizeIncPatternRuleHash.size() == 0) {
					outputImage = true;
				} else {
					Iterator<Pattern> iter = varSizeIncPatternRuleHash.values().iterator();
					while (iter.hasNext()) {
						Pattern pattern = iter.next();
						// A null include pattern counts as "include everything".
						if (pattern == null) {
							outputImage = true;
							break;
						}

						Matcher matcher = pattern.matcher(fileName);
						if (matcher.find()) {
							outputImage = true;
							break;
						}
					}
				}
			}

			// The general rules apply only when the size rules did not output the variant,
			// including when a size exclude pattern matched. A general include set that is empty
			// then still outputs it.
			if (!outputImage) {

				excludeImage = false;
				if (excPatternRuleHash != null && excPatternRuleHash.size() != 0) {
					Iterator<Pattern> iter = excPatternRuleHash.values().iterator();
					while (iter.hasNext()) {
						Pattern pattern = iter.next();
						if (pattern == null) continue;

						Matcher matcher = pattern.matcher(fileName);
						if (matcher.find()) {
							excludeImage = true;
							break;
						}
					}
				}

				outputImage = false;
				if (!excludeImage) {
					if (incPatternRuleHash == null || incPatternRuleHash.size() == 0) {
						outputImage = true;
					} else {
						Iterator<Pattern> iter = incPatternRuleHash.values().iterator();
						while (iter.hasNext()) {
							Pattern pattern = iter.next();
							if (pattern == null) {
								outputImage = true;
								break;
							}

							Matcher matcher = pattern.matcher(fileName);
							if (matcher.find()) {
								outputImage = true;
								break;
							}
						}
					}

				}

			}

			if (outputImage) {
				// The written path is the variant name, a backslash, and the file name, for
				// example "Thumbnail\photo.png".
				pubXmlUtil.writeItemXml(jobSettingObj.getPubSpecObj(), variantName,
						(variantName + "\\" + fileName), null, pubOutput, outputBuf, isBatchJob);
			}
		}

		pubXmlUtil.writeItemXml("</" + EPIMConstants.XML_TAG_VARIANTS + ">", pubOutput, outputBuf, isBatchJob);

	}	
	
	/**
	 * 
	 * Publish the item
	 * 
	 * @param jobSettingObj
	 * @param batchItemIdList
	 * @throws CatalogException
	 */
	public void publishItem(PublishJobSettingObj jobSettingObj, List<Long> batchItemIdList) throws CatalogException {

		// pubOutput must already be assigned, because its zip directory is read before the loop.
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getPubContext();
		BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
		BcodeSet printHierarchy = jobSettingObj.getPrintHierarchy();

		Bpublication publication = jobSettingObj.getPublication();

		HashSet<Long> publicationDeatilItemIdSet = new HashSet<Long>();

		HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
		
		jobSettingObj.getPendingDateTextSearchConfig();		

		HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSettingObj.getAttrValueCodeSetHash();
		PubTotal pubTotal = jobSettingObj.getPubTotal();
		// A PubTotal created here is not stored back into jobSettingObj. Its counts reach only the
		// history update below.
		if (pubTotal == null) {
			pubTotal = new PubTotal();
		}
		String fullPathDirToZip = pubOutput.getFullPathDirToZip();

		jobSettingObj.getDamInfo();
		BjobHistory jobHistory = jobSettingObj.getHistoryVO();
		
		boolean isBatchJob = jobSettingObj.isBatchJob();

		MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
		Bprofile profile = rootRepo.getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		int checkCount = 0;
		HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

		try {

			Iterator<Long> iter = batchItemIdList.iterator();

			while (iter.hasNext()) {

				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
				}

				// Output records are reset per main item so that records from one item never reach
				// the next.
				clearOutputRecordHash();

				Long mainItemId = (Long) iter.next();
								
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);

				CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo,
						itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);

				ArrayList<CustomRepositoryItem> mainItemList = (ArrayList<CustomRepositoryItem>) mainItemListObj
						.getItemsCustomRepostoryItemList();

				// An empty list is expected when results went to a table, so it is skipped only
				// when no table holds the results.
				if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
					pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
					
					continue;
				}

				CustomRepositoryItem mainItem = null;
				Cache<Long, CustomRepositoryItem> itemCache = null;

				if (mainItemListObj.getResultsInTable()) {

					// A new cache is built for each main item and bounded by the configured size.
					// Entries evicted under that bound are not found by the lookup below.
					int itemCacheSize = pubUtil.getItemCacheSize(bsession);
					itemCache = Caffeine.newBuilder()
							.maximumSize(itemCacheSize)
						    .initialCapacity(itemCacheSize)
						    .build();
					
					setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode, publication,
							publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, convertedUserPref, bsession);
					// The results table is dropped only after setup succeeds. If setup throws, the
					// drop is skipped and the whole batch stops in the catch below.
					DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
				} else {
					
					if (mainItemList != null) {

						// When attribute data is already included, no cache is built, and mainItem
						// remains the last item of the list.
						if (!mainItemListObj.getAttrDataIncluded()) {
							int itemCacheSize = pubUtil.getItemCacheSize(bsession);
							itemCache = Caffeine.newBuilder()
									.maximumSize(itemCacheSize)
								    .initialCapacity(itemCacheSize)
								    .build();
						}

						Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
						while (itemIter.hasNext()) {

							mainItem = itemIter.next();

							pubUtil.clearItemInfo(repLinkRelInfoHash);
							// For large node trees the per-item XML setup is skipped here.
							if (!pubSpecObj.isLargeNodeTree()) {
								setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode, publication, false,
										publicationDeatilItemIdSet, null, null, linkIdToShortNameHash,
										publishedItemIdSet, null, bsession);
							}
							
						}
						
					}

				}

				if (!filteredNodeHasItem(rootNode, mainItemId)) continue;
					
				if (itemCache != null) {						
					// This may yield null if the item was never cached or was evicted. A null
					// mainItem is then passed on as is.
					mainItem = (CustomRepositoryItem) itemCache.getIfPresent(mainItemId);
				}
					
				LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
				if (printHierarchy != null) {

					String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;

					hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(),
							mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					
					if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {						
						codeSetDetailList = (ArrayList<BcodeSetDetail>) attrValueCodeSetHash
								.get(hierarchyValue);
					}

					String idPath = "";
					if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
						for (int i = 0; i < codeSetDetailList.size(); i++) {
							BcodeSetDetail codeDetail = (BcodeSetDetail) codeSetDetailList.get(i);
							// The IDs of the code details are concatenated in list order: IDs 5
							// and 17 give "C5C17". No details give "".
							idPath += "C" + codeDetail.getCodeSetDetailId();
						}
					}

					printHierTagHash.put("SubCategory_ID", idPath);

					// Product_Sort counts per hierarchy value from 0: the first item gets 0 and
					// the next item with the same value gets 1. Items with a null hierarchy value
					// share one counter.
					Long prodSort = (Long) prodSortHash.get(hierarchyValue);
					if (prodSort == null) {
						prodSort = new Long(0L);
					} else {
						prodSort = prodSort + 1L;
					}

					prodSortHash.put(hierarchyValue, prodSort);

					printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
				}

				processMainItem(mainItem, rootNode, jobSettingObj,
						publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal, printHierTagHash, 
						linkIdToShortNameHash, isBatchJob);
				
				
				pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);
				if (itemCache != null) {
					// cleanUp only runs the cache's pending maintenance. The cache itself is
					// rebuilt for the next main item.
					itemCache.cleanUp();
				}				

			}

			// History is updated only when every item in the batch finishes. Any exception stops
			// the remaining items and leaves history unchanged.
			pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);
			
		} catch (CatalogException ce) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
			// Only a CatalogException also reaches the shared logger. Other failures go to the job
			// log file alone.
			logger.log(Level.SEVERE, ce.getNestedMessages());
		} catch (Throwable ex) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
			pubUtil.writeLog(logFileWriter, ex);
		}

	}

}
