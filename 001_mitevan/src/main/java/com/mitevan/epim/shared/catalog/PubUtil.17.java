package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.hibernate.collection.internal.PersistentSet;

public class PubUtil {

	private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private static PubFacade pubf_ = PubFacade.getInstance();
	private static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();
	protected static EPIMLogger logger = PubUtil.logManager.getLogger("com.mitevan.epim.io");
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Close catalog outputFile
	 */
	public void closeOutputFile(PubSpecObj pubSpecObj, PubOutput pubOutput, Bsession bsession) throws Exception {

		if (pubOutput == null)
			return;

		// Only the first non-null writer among CSV, XLS, XLSX and data is closed. The metadata
		// writer below is closed independently.
		if (pubOutput.getCsvWriter() != null)
			pubOutput.getCsvWriter().close();
		else if (pubOutput.getXlsWriter() != null) { 
			pubOutput.getXlsWriter().write();
			pubOutput.getXlsWriter().close();
		} else if (pubOutput.getXlsxWriter() != null) {
			// We create two more sheets: catalog attributes and lists
			if (pubOutput.getPubExcel2007FormatRulesObj("") != null) {	
			   
						// *************************************
						// Start: Taxonomy
						// *************************************
						// Here, we are working with XLSX format.
						OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap = new OrderedHashMap<String, ArrayList<BformatAttr>>();

						// Any failure while building the extra sheets is printed and swallowed, so
						// the workbook is still written and closed below.
						try {
							// Create Fmt Attributes sheet
							Sheet catlogAttrsSheet = pubOutput.getXlsxWriter().createSheet("CatalogAttrs");

							// Create sheet for custom lists
							Sheet codeSetListSheet = pubOutput.getXlsxWriter().createSheet("Lists");

							PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = pubOutput.getPubExcel2007FormatRulesObj("");

							// *************************************
							// Start: Taxonomy information
							// *************************************
							// get custumOrderlist first
							ArrayList<CustomPubXmlAttr> customPubXmlAttrList = pubOutput.getCustomOutputColumnOrder();
							Iterator<CustomPubXmlAttr> customPubXmlAttrIter = customPubXmlAttrList.iterator();
							BpubXmlAttr pubXmlAttr = null;

							CustomPubXmlAttr customPubXmlAttr = null;
							while (customPubXmlAttrIter.hasNext()) {
								customPubXmlAttr = customPubXmlAttrIter.next();
								pubXmlAttr = customPubXmlAttr.getPubXmlAttr();

								// A little sanity checking
								if (customPubXmlAttr.getLanguage() != null
										|| pubXmlAttr.getBformatAttr() == null
										|| pubXmlAttr.getBformatAttr().getFormatAttrId() == null
										|| pubXmlAttr.getBformatAttr().getFormatAttrId() <= 0
										|| pubXmlAttr.getAttrTypeInd() != null)
									continue;

								if (pubXmlAttr.getBformatAttr().getSpecialFunctionInd() == null
										|| pubXmlAttr.getBformatAttr().getSpecialFunctionInd() != 25)
									// Not dynamic attribute control
									continue;

								// If we are here, the format attribute passed-in
								// is dynamic attribute control.
								// Now, if it has code set and dynamic
								// attr-to-taxonomy-node map together with base
								// attr to
								// dynamic control association, then we've
								// usable data. Else skip it and move forward.
								if (pubXmlAttr.getBformatAttr().getBcodeSet() == null
										|| pubXmlAttr.getBformatAttr().getBdynAssoc() == null)
									continue;

								BformatAttr curCtrlAttr = pubXmlAttr.getBformatAttr();

								// Also, we'll prepare the map of taxonomy node
								// to
								// dynamic attributes list.
								updateTaxonamyNodeToDynAttrListMap(curCtrlAttr, taxonomyNodeToDynAttrListMap, bsession);

								// If we get taxonomy-node-to-dynamic-attributes
								// map
								// corresponding to this dynamic attr control, we
								// put
								// them into an excel sheet and add it to the
								// output
								// report/spreadsheet/workbook.
								if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0)
									doPubExcel2007TaxonomyInfo((SXSSFSheet) catlogAttrsSheet, curCtrlAttr, taxonomyNodeToDynAttrListMap, pubExcel2007FormatRulesObj, bsession);
							}// while - each dynamic attr ctrl having
							// code set and dynamic attr- taxonomy node
							// mapping.
							// *************************************
							// Done: Taxonomoy Businesslogic
							// *************************************
							BformatAttr dynAttr = null;
							// Sheet 0 is taken as the data sheet; the CatalogAttrs and Lists
							// sheets created above come after it. No single dynamic attribute is
							// passed here.
							doPublicationExcel2007CodeSetAndFormula(pubSpecObj, pubOutput.getXlsxWriter(), (SXSSFSheet) pubOutput.getXlsxWriter().getSheetAt(0), (SXSSFSheet) codeSetListSheet, pubOutput.getCustomOutputColumnOrder(), dynAttr, null, pubExcel2007FormatRulesObj, bsession);

						} catch (Exception ex1) {
							// intentionally ignoring the error here
							ex1.printStackTrace();
						}
			}
			 
			FileUtility.writeToAndCloseXlsxFile(pubOutput.getFileNameFullPath(), pubOutput.getXlsxWriter());
		} else if (pubOutput.getDataWriter() != null)
			pubOutput.getDataWriter().close();

		// the writer may be null if there is no individual metadata file
		if (pubOutput.getMetaDataWriter() != null)
			pubOutput.getMetaDataWriter().close();
	}

	/**
	 * The file is "<dir><name>.txt" with no separator added, so fullPathDirToZip must end with
	 * one; "/out/" + "pub1" gives "/out/pub1.txt". An already open writer is returned as is, and
	 * nothing is created unless the spec outputs to a table.
	 */
	public PrintWriter createTableInfoFile(PrintWriter tableInfoFileWriter, PubSpecObj pubSpecObj, String publishFileName, String fullPathDirToZip, Bsession bsession) throws Exception {

		logger.log(Level.INFO, "Enter");

		if (!pubSpecObj.isOutputToTable()) {
			return tableInfoFileWriter;
		} else {
			try {
				if (tableInfoFileWriter == null) {
					String publishFileFullPath = fullPathDirToZip + publishFileName + ".txt";
					FileWriter tableFile = new FileWriter(publishFileFullPath);
					tableInfoFileWriter = new PrintWriter(tableFile);
				}

				return tableInfoFileWriter;

			} catch (Exception ex) {
				// Only the message of the original exception is kept.
				throw new Exception("Error creating output file:" + ex.getMessage());
			}
		}
	}

	/**
	 * Same rules as createTableInfoFile, including the ".txt" file name.
	 */
	public PrintWriter createMetaDataFile(PrintWriter tableInfoFileWriter, PubSpecObj pubSpecObj, String publishFileName, String fullPathDirToZip, Bsession bsession) throws Exception {

		logger.log(Level.INFO, "Enter");

		if (!pubSpecObj.isOutputToTable()) {
			return tableInfoFileWriter;
		} else {
			try {
				if (tableInfoFileWriter == null) {
					String publishFileFullPath = fullPathDirToZip + publishFileName + ".txt";
					FileWriter tableFile = new FileWriter(publishFileFullPath);
					tableInfoFileWriter = new PrintWriter(tableFile);
				}

				return tableInfoFileWriter;

			} catch (Exception ex) {
				throw new Exception("Error creating output file:" + ex.getMessage());
			}
		}
	}

	/**
	 * Writes one localized line naming the output table and the configured connection URL. It does
	 * nothing when the writer is null or the spec does not output to a table.
	 */
	public void writeTableInfoFile(PrintWriter tableInfoFileWriter, PubSpecObj pubSpecObj, String outputTableName, Bsession bsession) throws Exception {

		logger.log(Level.INFO, "Enter");

		if (!pubSpecObj.isOutputToTable()) {
			return;
		} else {
			try {
				if (tableInfoFileWriter != null) {
					String text = env.getMessageByLocale("catalog.publish.table.info.text", bsession);
					text = MessageHelper.formatMessage(text, outputTableName, env.getConfig("epim.connection.url"));
					tableInfoFileWriter.println(text);
				}
				return;

			} catch (Exception ex) {
				throw new Exception("Error creating output file:" + ex.getMessage());
			}
		}
	}

	public ArrayList<String> previewFormula(String formula, HashMap<String, String> eleValueHash, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession, PubSpecObj pubSpecObj) throws Exception {
		ArrayList<String> retList = new ArrayList<String>();
		// A null formula yields a one-element list holding null.
		if (formula == null) {
			retList.add(formula);
			return retList;
		}

		// assemble mapping detail
		BpubMappingDetail mappingDetail = new BpubMappingDetail();
		mappingDetail.setElementFormula(formula);

		// parse mapping detail
		PubMappingDetailObj pubMappingDetailObj = parseAndSetElementValue(pubSpecObj, mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);
		// When nothing can be parsed, the formula itself is returned unchanged.
		if (pubMappingDetailObj == null) {
			retList.add(formula);
			return retList;
		}

		String langExt = getDefaultLang(pubSpecObj);
		String translatedResult = null;
		try {

			HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
			Iterator<String> iter = dataHash.keySet().iterator();
			while (iter.hasNext()) {
				String linkShortName = iter.next();
				if (linkShortName == null || linkShortName.trim().length() == 0)
					continue;

				HashMap<String, PubElementDataObj> eleHash = pubMappingDetailObj.getDataHash().get(linkShortName);
				Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();

				while (eleIter.hasNext()) {
					PubElementDataObj elementData = (PubElementDataObj) eleIter.next();
					if (elementData == null)
						continue;

					if (elementData.getOriginalAttrName() == null || elementData.getOriginalAttrName().trim().length() == 0)
						continue;

					// Values are looked up by "<link short name>.<real attr name>", the same key
					// getVariableFromFormula writes. For link "prod" and attribute "SKU" the key
					// is "prod.SKU".
					String valueStr = eleValueHash.get(linkShortName + "." + elementData.getRealAttrName());

					PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkShortName);
					BpubCmRepLinkrel pubCmRepLinkrel = null;
					if (repLinkrelInfoObj != null && repLinkrelInfoObj.getLinkrelNode() != null) {
						pubCmRepLinkrel = repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel();
					}

					Object valueObj = null;
					// For links whose subtype code is "0" the raw string is kept. All other links
					// convert it by the attribute's type name through getObjectFromString.
					if (pubCmRepLinkrel != null && pubCmRepLinkrel.getBlinkRelationship() != null && String.valueOf("0").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())) {
						valueObj = valueStr;
					} else {
						valueObj = getObjectFromString(valueStr, elementData.getAttrFname());
					}
					elementData.setValueObj(valueObj);

				}
			}

			translatedResult = translateElementFormula(pubMappingDetailObj, true, bsession, langExt);
			retList.add(translatedResult);

		} catch (Exception ex) {

			// On failure the list holds two entries, "" and the exception message. A successful
			// preview holds exactly one entry, the translated result.
			if (retList.size() == 0)
				retList.add("");

			retList.add(ex.getMessage());
		}
		return retList;
	}

	public boolean initLinkRelInfoHash(BpubContext pubContext, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, PrintWriter logFileWriter, Bsession bsession) throws Exception {
		return initLinkRelInfoHash(pubContext, repLinkRelInfoHash, false, logFileWriter, bsession);
	}

	public boolean initLinkRelInfoHash(BpubContext pubContext, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, boolean useCache, PrintWriter logFileWriter, Bsession bsession) throws Exception {
		if (pubContext == null)
			return false;

		// reload the context if its map reps were not loaded yet
		if (pubContext.getBpubContextMapReps() instanceof PersistentSet) {
			if (!((PersistentSet) pubContext.getBpubContextMapReps()).wasInitialized())
				pubContext = pubf_.getPubContext(pubContext.getPubContextId(), false, bsession);
		}

		if (pubContext.getBpubContextMapReps() == null || pubContext.getBpubContextMapReps().size() == 0)
			return false;

		BmasterRepository rootRepo = getRootRepo(pubContext);
		MasterDetailObject rootRepoObj = rf_.getMasterDetail(rootRepo.getRepositoryId(), bsession);
		if (rootRepoObj == null)
			return false;

		// A missing staging/production indicator is treated as 0. This value is also part of the
		// cache key used below.
		Long userRepoTypeInd = rootRepoObj.getMasterRepository().getStagingProductionInd();
		if (userRepoTypeInd == null) // no staging/production indicator set
			userRepoTypeInd = new Long(0);

		if (pubContext.getBpubContextGroup() != null && pubContext.getBpubContextGroup().getGroupType() != null
				&& pubContext.getBpubContextGroup().getGroupType().intValue() == 2) {
		}

		// Start: Setup getting information from dam.
		PubDamInfo damInfo = damInfoFacade.getDamInfo(false);
		if (damInfo == null)
			throw new Exception("DamInfo object is null.");
		if (!damInfo.isValid())
			throw new Exception("DamInfo object is invalid: " + damInfo.getErrMsg());

		PubRepLinkrelNode rootNode = null;
		if (useCache) {
			rootNode = getRootNodeFromCache(pubContext, null, bsession, logFileWriter);
			// The cached hash is keyed by user id, context id and repository type indicator.
			HashMap<String, PubRepLinkrelInfoObj> cachedHash = DataCacheManager.getExportLinkRelInfoHash(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, bsession);

			// The caller's map is emptied before it is refilled. When nothing is cached it stays
			// empty, yet the method still returns true.
			repLinkRelInfoHash.clear();

			if (cachedHash != null) {
				Iterator<String> iter = cachedHash.keySet().iterator();
				while (iter.hasNext()) {
					String name = iter.next();
					// Each cached entry is wrapped in a new info object that takes over only the
					// linkrel node, so the cached info objects themselves never enter the caller's
					// map. A key whose cached value is null still gets an empty info object.
					PubRepLinkrelInfoObj relInfo = new PubRepLinkrelInfoObj();
					PubRepLinkrelInfoObj cachedRelInfo = cachedHash.get(name);
					if (cachedRelInfo != null) {
						relInfo.setLinkrelNode(cachedRelInfo.getLinkrelNode());
					}
					repLinkRelInfoHash.put(name, relInfo);
				}
			}
		} else {
			rootNode = getRootNode(pubContext, damInfo, null, rootRepoObj, null, userRepoTypeInd, repLinkRelInfoHash, bsession, null);
		}
		removeTempObjects(rootNode, bsession, logFileWriter);

		return true;
	}

	/**
	 * This always returns a non-null map, filled only from the export cache. It is empty when
	 * nothing is cached for this user, context and repository type.
	 */
	public HashMap<String, PubRepLinkrelInfoObj> getRepLinkrelInfo(BpubContext pubContext, Long userRepoTypeInd, PrintWriter logFileWriter, Bsession bsession) throws Exception {
		HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap();
		
		HashMap<String, PubRepLinkrelInfoObj> cachedHash = DataCacheManager.getExportLinkRelInfoHash(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, bsession);

		if (cachedHash != null) {
			Iterator<String> iter = cachedHash.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				PubRepLinkrelInfoObj relInfo = new PubRepLinkrelInfoObj();
				PubRepLinkrelInfoObj cachedRelInfo = cachedHash.get(name);
				if (cachedRelInfo != null) {
					relInfo.setLinkrelNode(cachedRelInfo.getLinkrelNode());
				}
				repLinkRelInfoHash.put(name, relInfo);
			}

			return repLinkRelInfoHash;
		}
		//an empty hash
		return repLinkRelInfoHash;
	}
	
	public HashMap<String, String> getVariableFromFormula(BpubContext pubContext, String formula, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, PrintWriter logFileWriter, Bsession bsession, PubSpecObj pubSpecObj) throws Exception {
		HashMap<String, String> eleValueHash = new HashMap();
		boolean ret = initLinkRelInfoHash(pubContext, repLinkRelInfoHash, logFileWriter, bsession);
		// When no link info could be set up there is nothing to resolve, so an empty map is
		// returned.
		if (!ret)
			return eleValueHash;

		// assemble mapping detail
		BpubMappingDetail mappingDetail = new BpubMappingDetail();
		mappingDetail.setElementFormula(formula);

		// parse mapping detail
		PubMappingDetailObj pubMappingDetailObj = parseAndSetElementValue(pubSpecObj, mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);
		if (pubMappingDetailObj == null)
			return eleValueHash;

		HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
		Iterator<String> iter = dataHash.keySet().iterator();
		while (iter.hasNext()) {
			String linkShortName = iter.next();
			if (linkShortName == null || linkShortName.trim().length() == 0)
				continue;

			HashMap<String, PubElementDataObj> eleHash = pubMappingDetailObj.getDataHash().get(linkShortName);
			Iterator<PubElementDataObj> eleIter = eleHash.values().iterator();

			while (eleIter.hasNext()) {
				PubElementDataObj elementData = (PubElementDataObj) eleIter.next();
				if (elementData == null)
					continue;

				if (elementData.getOriginalAttrName() == null || elementData.getOriginalAttrName().trim().length() == 0)
					continue;

				PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkShortName);
				if (repLinkrelInfoObj != null) {
					String value = null;
					Object valueObj = elementData.getValueObj();
					if (valueObj != null)
						value = valueObj.toString();

					// The key is written for every named element of a link found in
					// repLinkRelInfoHash, with a null value when the element has none.
					eleValueHash.put(linkShortName + "." + elementData.getRealAttrName(), value);
				}

			}
		}
		return eleValueHash;
	}

	public PubMappingDetailObj parseAndSetElementValue(PubSpecObj pubSpecObj, BpubMappingDetail mappingDetail, boolean isPreview, boolean isAccessory, StringBuffer errMsgBuf, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash, Bsession bsession) throws Exception {
		PubMappingDetailObj pubMappingDetailObj = parseElement(mappingDetail, isPreview, isAccessory, errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);

		setPubElementValue(pubSpecObj, pubMappingDetailObj, isPreview, isAccessory, errMsgBuf, repLinkRelInfoHash, bsession);

		return pubMappingDetailObj;

	}

	public PubMappingDetailObj parseElement(BpubMappingDetail mappingDetail, boolean isPreview, boolean isAccessory, StringBuffer errMsgBuf, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash, Bsession bsession) throws Exception {
		PubMappingDetailObj pubMappingDetailObj = null;
		// A null or empty formula gives null, and callers treat that as no mapping.
		if (mappingDetail == null || mappingDetail.getElementFormula() == null || mappingDetail.getElementFormula().length() == 0)
			return null;

		// check if has cache
		if (mappingDetail.getPubMappingDetailId() != null && pubMappingDetailObjHash != null) {
			// The cache is consulted only when the mapping detail has an id and a cache map was
			// passed in.
			pubMappingDetailObj = pubMappingDetailObjHash.get(mappingDetail.getPubMappingDetailId());
		}
		if (pubMappingDetailObj == null) {

			// create new one
			pubMappingDetailObj = new PubMappingDetailObj();
			String elementFormula = mappingDetail.getElementFormula();
			HashSet<String> propertySet = new HashSet<String>();
			getTemplatePropertySet(elementFormula, propertySet);

			// sort, longest property first
			List tempList = new ArrayList(propertySet);
			// Longest property names come first and nulls go last. Names of equal length compare
			// as 0, so their relative order follows the HashSet iteration order, which is
			// unspecified.
			Collections.sort(tempList, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					String e1 = (String) o1;
					String e2 = (String) o2;

					if (e1 == null)
						return 1;

					if (e2 == null)
						return -1;

					if (e1.length() < e2.length())
						return 1;

					if (e1.length() == e2.length())
						return 0;

					return -1;
				}

			});

			// tempList was built as an ArrayList, so this cast holds.
			ArrayList<String> sortedPropertyList = (ArrayList) tempList;

			pubMappingDetailObj.setOriginalStr(elementFormula);
			setPubElementObj(pubMappingDetailObj, sortedPropertyList, repLinkRelInfoHash, bsession);

			// put to cache
			if (pubMappingDetailObjHash != null)
				pubMappingDetailObjHash.put(mappingDetail.getPubMappingDetailId(), pubMappingDetailObj);
		}

		return pubMappingDetailObj;
	}

}
