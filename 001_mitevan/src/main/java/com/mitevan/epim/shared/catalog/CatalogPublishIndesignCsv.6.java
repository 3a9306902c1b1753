package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.CatalogRepoFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

public class CatalogPublishIndesignCsv {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	  // Standard EPIM Logger
	  protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();

	protected static PubUtil pubUtil = new PubUtil();

	private Bsession bsession;

	protected HashMap<String,LinkedHashMap<String,PubOutputDataObj>> outputValueHash = new HashMap<String,LinkedHashMap<String,PubOutputDataObj>>();
	
	private PubOutput pubOutput = null;
	private PrintWriter logFileWriter = null;
	private String enableInputFileHeaderTaxonomyNodeValue = null;
	private long recNum = 1L;

	/**
	 * Fills taxonomyAttrValueHash with one context mapping per taxonomy key, from the input CSV if
	 * one is named, else from the item ids. It then loads the design elements of those mappings'
	 * styles.
	 */
	private int getOutputRecordHeader(PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr,
			HashMap<String,BpubContextMapping> taxonomyAttrValueHash, 
			Collection<Long> itemIdSet,
			String publishInputFQName, 
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Bsession session)
					throws Exception, CatalogException {
		int taxonomyLevel = 0;
		logger.log(Level.INFO, "Enter");
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();
		// Without a publish context nothing is collected and outputValueHash stays as it is.
		if (pubContext == null){
			return taxonomyLevel;
		}

		MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();

		HashMap<String, BpubContextMapping> pubContextMappingHash = getPubContextMappingHash(pubContext);
		if (publishInputFQName == null || publishInputFQName.length() == 0) {
			if (itemIdSet == null){
				return taxonomyLevel;
			}
			//if no publish input file, see if the taxonomy fields on the not attr level
			if (pubContext.getTaxonomyLocationInd() == null || pubContext.getTaxonomyLocationInd().intValue() != 2){
				//we will build a complete taxonomy tree for each value by going up it's parent chain
				//find the taxonomy node key
				CatalogRepoInfo taxonomyRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubContext.getBcodeSetByTaxonomyCodeSetId());
				if (!taxonomyRepoInfo.isValid()){
					pubUtil.writeLog(logFileWriter, "Error loading Taxonomy repository info: " + taxonomyRepoInfo.getErrMsg());
					return taxonomyLevel;
				}
				
				HashMap<String,String> nodeValueHash = this.getHierarchyValue(taxonomyRepoInfo, pubContext.getBcodeSetByTaxonomyCodeSetId(), itemIdSet);
				Iterator<String> iter = nodeValueHash.keySet().iterator();
				while(iter.hasNext()){
					String taxonomyAttrValue = iter.next();
					try{
						String taxonomyKey = taxonomyAttrValue;
						if (taxonomyKey == null || taxonomyKey.trim().length() == 0){
							// Blank taxonomy values share the root key, but the mapping is still
							// looked up with the raw value.
							taxonomyKey = "---Taxonomy Root ---";
						}
						// The first value mapped to a key is kept; later ones with the same key
						// are ignored.
						if (!taxonomyAttrValueHash.containsKey(taxonomyKey)){
							BpubContextMapping pubContextMapping = getContextMappingForRep(pubContextMappingHash, pubContext, taxonomyAttrValue);
							taxonomyAttrValueHash.put(taxonomyKey, pubContextMapping);
						}
					}catch (Exception e){
						//if there is mapping issue, skip this record
					}
				}
				BpubContextMapping pubContextMapping = getContextMappingForRep(pubContextMappingHash, pubContext, "---Taxonomy Root ---");
				// The root entry is always put last, replacing any mapping stored under the root
				// key in the loop.
				taxonomyAttrValueHash.put("---Taxonomy Root ---", pubContextMapping);
			}
			else{
				//we will build a complete taxonomy tree for only the values in the items
				//find the taxonomy node key
				ArrayList<String> codeList = rdf_.getDistinctTaxonomyList(rootNode.getLinkedRepo(), pubContext.getBcodeSetByTaxonomyCodeSetId(), taxonomyNodeAttr, itemIdSet, bsession);
				if (codeList != null){
					Iterator<String> iter = codeList.iterator();
					while (iter.hasNext()){
						String taxonomyAttrValue = iter.next();
						try{
							String taxonomyKey = taxonomyAttrValue;
							if (taxonomyKey == null || taxonomyKey.trim().length() == 0){
								taxonomyKey = "---Taxonomy Root ---";
							}
							if (!taxonomyAttrValueHash.containsKey(taxonomyKey)){
								BpubContextMapping pubContextMapping = getContextMappingForRep(pubContextMappingHash, pubContext, taxonomyAttrValue);
								taxonomyAttrValueHash.put(taxonomyKey, pubContextMapping);
							}
						}catch (Exception e) {
							//if there is mapping issue, skip this record
						}
					}
				}
			}

		}
		else{
			Charset charset = null;
			try {
				charset = Charset.forName(PubUtil.defaultInputEncoding);
			} catch (UnsupportedCharsetException e) {
				logger.severe(MessageHelper.formatMessage(
						env.getMessageByLocale("catalog.error.unsupported.encoding", session),
						PubUtil.defaultInputEncoding));
				// The unsupported encoding is logged and then rethrown, so no taxonomy data is
				// collected.
				throw e;
			}
			CsvReader csvReader = new CsvReader(publishInputFQName,',',charset);

			// The first CSV row is taken as headers, so data records start at the second row.
			csvReader.readHeaders();

			while (csvReader.readRecord()){
				try{
					String taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem(csvReader,
							enableInputFileHeaderTaxonomyNodeValue,
							masterRepositoryObj, 
							pubContext, null, 
							taxonomyNodeAttr, null,
							pubSpecObj, 
							logFileWriter, session);
					String taxonomyKey = taxonomyAttrValue;
					if (taxonomyKey == null || taxonomyKey.trim().length() == 0){
						taxonomyKey = "---Taxonomy Root ---";
					}
					if (logger.isLoggable(Level.INFO)){
						pubUtil.writeLog(logFileWriter, "Info: " + csvReader.getRawRecord() + ": use taxonomy " + taxonomyKey);
					}

					if (!taxonomyAttrValueHash.containsKey(taxonomyKey)){
						BpubContextMapping pubContextMapping = getContextMappingForRep(pubContextMappingHash, pubContext, taxonomyAttrValue);
						taxonomyAttrValueHash.put(taxonomyKey, pubContextMapping);
					}
				}catch (Exception e){
					//if there is mapping issue, skip this record
				}
			}
			csvReader.close();
		}
		getOutputValueHashKey(taxonomyAttrValueHash);
		return taxonomyLevel;
	}
	
	/**
	 * Gathers the design elements of every distinct style used by the mappings, sorted by sequence
	 * number. Each one gets an empty output object, grouped by element type.
	 */
	private void getOutputValueHashKey(HashMap<String,BpubContextMapping> taxonomyAttrValueHash) throws Exception {
		if (taxonomyAttrValueHash == null){
			return;
		}

		List<BaseValueObject> sortedDesignElementList = new ArrayList<BaseValueObject>();
		HashSet<Long> styleSet = new HashSet<Long>();
		Iterator<?> iter = taxonomyAttrValueHash.values().iterator();
		while (iter.hasNext()){
			BpubContextMapping pubContextMapping = (BpubContextMapping)iter.next();
			// Null mappings are skipped, and each style map id is loaded only once even if several
			// taxonomy keys share it.
			if (pubContextMapping == null || styleSet.contains(pubContextMapping.getBstyleMap().getStyleMapId()) ){
				continue;
			}
			BstyleMap style = pubf_.getStyleMap(pubContextMapping.getBstyleMap().getStyleMapId(), bsession);
			if (style == null){
				continue;
			}
			logger.log(Level.INFO, "Style '" + style.getName() + "' has " + style.getBdesignElements().size() + " elements");
			Iterator<BdesignElement> eleIter = style.getBdesignElements().iterator();
			while(eleIter.hasNext()){
				BdesignElement ele = eleIter.next();
				if (ele == null){
					continue;
				}
				sortedDesignElementList.add(ele);
			}
			// The id is recorded only after a style loads, so a style that came back null is
			// fetched again for the next mapping that uses it.
			styleSet.add(pubContextMapping.getBstyleMap().getStyleMapId());
		}   
		
		Collections.sort(sortedDesignElementList, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2){
				// Sort by design element seq no, elements without one go last
				int result = 0;
				BdesignElement e1 = (BdesignElement)o1;
				BdesignElement e2 = (BdesignElement)o2;
				if (e1 == null || e1.getElementSeqNum() == null){
					return 1;
				}
				if (e2 == null || e2.getElementSeqNum() == null){
					return -1;
				}
				result = e1.getElementSeqNum().compareTo(e2.getElementSeqNum());
				return result;
			}
		});
		
		iter = sortedDesignElementList.iterator();
		while (iter.hasNext()){
			BdesignElement ele = (BdesignElement)iter.next();
			LinkedHashMap<String,PubOutputDataObj> eleHash = outputValueHash.get(ele.getElementType());
			if (eleHash == null){
				eleHash = new LinkedHashMap<String,PubOutputDataObj>();
				outputValueHash.put(ele.getElementType(), eleHash);
			}
			PubOutputDataObj outputDataObj = new PubOutputDataObj();
			outputDataObj.setDesignElement(ele);
			// Keyed by element name. A later element with the same name replaces the earlier
			// object but keeps the earlier position in iteration order.
			eleHash.put(ele.getElementName(), outputDataObj);
			logger.log(Level.INFO, "Add '" + ele.getElementName() + "' to '"+ ele.getElementType() + "'.  Size " + eleHash.size());
		}
	}

	/**
	 * Writes one record: once per hierarchy column list, and with extended elements once per
	 * non-skipped element.
	 */
	private void OutputRecordData(PublishJobSettingObj jobSettingObj, 
			ArrayList<String> inputDataArray,
			ArrayList<ArrayList<String>> printHierarchyArray,
			BpubContextMapping pubContextMapping, 
			boolean isAccessory,
			HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip,
			String publishFileName,
			Long userRepoTypeInd,
			BjobHistory publishHistoryVO,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws CatalogException, Exception{
		ArrayList<String> recordValueList = getOutputRecordDataLine(jobSettingObj, inputDataArray,
				pubContextMapping, isAccessory, publicationDeatilItemIdSet, 
				fullPathDirToZip,
				userRepoTypeInd,
				publishHistoryVO,
				repLinkRelInfoHash);

		// A null record list means nothing is written and recNum does not advance.
		if (recordValueList == null){
			return;
		}
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		if (printHierarchyArray == null){
			printHierarchyArray = new ArrayList<ArrayList<String>>();
		}
		// With no hierarchy columns, one empty column list is used so the record is still written
		// once.
		if (printHierarchyArray.size() == 0){
			printHierarchyArray.add(new ArrayList<String>());
		}
		for (ArrayList<String> printCol:printHierarchyArray){
			//output the line
			ArrayList<String> outputValueList = new ArrayList<String>();
			// Type code 0 puts the style map name in the first column, ahead of the hierarchy
			// columns and the record values.
			if (pubContext.getTypeCode().intValue() == 0){

				outputValueList.add(pubContextMapping.getBstyleMap().getName());
			}
			outputValueList.addAll(printCol);
			outputValueList.addAll(recordValueList);
			//append the style elements after
			int listSize = outputValueList.size();

			// Only design elements whose type was stored under the key "15" become extra
			// name/value lines; any other type adds nothing here.
			LinkedHashMap<String,PubOutputDataObj> eleHash = outputValueHash.get(String.valueOf(15));
			if (eleHash != null){
				Iterator<String> iter = eleHash.keySet().iterator();
				while(iter.hasNext()){
					String eleName = iter.next();
					PubOutputDataObj outputDataObj = eleHash.get(eleName);
					BpubMappingDetail mappingDetail = null;
					if (outputDataObj != null){
						mappingDetail = outputDataObj.getMappingDetail();
					}
					
					String name = null;
					String value = null;
					if (mappingDetail != null){
						name = mappingDetail.getElementDisplayName();
						value = (outputDataObj == null ? null: outputDataObj.getEleValue());
					}
					// An element with an empty or null value is skipped unless the spec asks for
					// null extended values, so it writes no line and uses no record number.
					if (pubSpecObj.isOutputNullExtendedValue() || !(value == null || value.length() == 0)){
						outputValueList.add(name);
						outputValueList.add(value);

						pubUtil.outputDataLineToFileAndTable(outputValueList , pubSpecObj, pubContext, pubOutput, recNum, logFileWriter);
						// recNum is an instance counter starting at 1, so numbering carries on
						// across every record written by this object.
						recNum += 1;

						// Removing twice at the old size drops the name and the value just
						// appended, so each extended element gets its own line built on the same
						// base columns.
						outputValueList.remove(listSize);
						outputValueList.remove(listSize);
					}
				}
			}
			else{
				//if there are no extended attribute elements, just send the data
				pubUtil.outputDataLineToFileAndTable(outputValueList , pubSpecObj, pubContext, pubOutput, recNum, logFileWriter);
				recNum += 1;
			}

		}

	}

}
