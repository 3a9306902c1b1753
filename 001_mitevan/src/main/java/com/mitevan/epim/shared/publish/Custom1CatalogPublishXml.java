/*
 * Writes a catalog publication as one XML document: a data-model block of linked repositories, an
 * optional Category/SubCategory print-hierarchy block, then one element per root item with its
 * attributes, associate groups, dynamic attributes, images and nested linked child items.
 * publishData takes items from an input file, else a publication hierarchy, else the root node's
 * saved set. The saved-set path only sends item-id batches over JMS; publishDataFromSavedSetBatch
 * renders them later, and finalizeMultiThread then closes the file. Per-job state lives in
 * jobSetting by job id, while pubOutput, repLinkRelInfoHash, jobAborted and two lookup caches are
 * fields shared by all methods.
 */
package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogPublishXmlCustom;
import com.mitevan.epim.shared.catalog.ItemFromEnableFile;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubImageObj;
import com.mitevan.epim.shared.catalog.PubItemInfoObj;
import com.mitevan.epim.shared.catalog.PubOutput;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Each override replaces one step of the base publisher. The fields it uses are inherited:
 * pubOutput, repLinkRelInfoHash, jobSetting, pubUtil, pubXmlUtil, bsession, outputValueForNull and
 * others. One instance therefore carries the state of the publish run or batch it is working on.
 */
public class Custom1CatalogPublishXml extends CatalogPublishXmlCustom {
	/**
	 * @return the pubOutput
	 */
	@Override
	public PubOutput getPubOutput() {
		return pubOutput;
	}
	
	@Override
	protected void setPubOutput(PubOutput pubOutput) {
		// Every writeXml, writeItemXml and flushXml call in this class reads this field, so
		// replacing it redirects all later output.
		this.pubOutput = pubOutput;
	}
	
	/**
	 * @return the jobAborted
	 */
	@Override
	public boolean isJobAborted() {
		return jobAborted;
	}
	
	@Override
	protected void setJobAborted(boolean jobAborted) {
		// The periodic abort checks in the publish loops also overwrite this flag, and those loops
		// return as soon as it becomes true.
		this.jobAborted = jobAborted;
	}
	
	@Override
	public PubRepLinkrelNode publishData(BpubContext pubContext, MasterDetailObject rootRepositoryObj, BtextSearchConfig pendingDateTextSearchConfig,
	        Bpublication publication, String publishInputFQName, PubSpecObj pubSpecObj, PubDamInfo damInfo,
	        String publishFileName, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd,
	        BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf) throws Exception {
		logger.log(Level.INFO, "Enter");
		// A null context returns before any output is opened, so the finally block that writes the
		// closing tag is never reached.
		if (pubContext == null)
			return null;

		Long jobId = null;

		PubRepLinkrelNode rootNode = null;
		BuserPreference convertedUserPref = null;
		// For a job, the link tree, converted user preference, output target and link-info hash
		// were prepared before the run. They are fetched from jobSetting by job id rather than
		// built here, so later batch calls for the same job see the same objects.
		if (pubSpecObj.isJob()) {
			jobId = publishHistoryVO.getBjob().getJobId();
			rootNode = jobSetting.getRootNode(jobId);
			convertedUserPref = jobSetting.getConvertedUserPref(jobId);
			pubOutput = jobSetting.getPubOutput(jobId);
			repLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
			
			Integer pubSource = jobSetting.getPubSource(jobId);
			// Source 2 calls setBatchJob(jobId, true), and the later isBatchJob checks read that
			// flag to skip the custom callout and leave the file open for finalizeMultiThread. Any
			// other source stores the job as processing with batch indicator 0 before rendering
			// starts.
			if (pubSource.intValue() == 2) {
				jobSetting.setBatchJob(jobId, true);
			} else {
				// update job status
				Bjob job = publishHistoryVO.getBjob();
				job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
				job.setBatchInd(new Long(0));
				jobsFacade.storeJob(job, bsession);
			}
		} else {
			// Outside a job, a fresh output is bound to the caller's outputBuf. The link tree,
			// link-info hash and converted preference are built now, for this call only.
			pubOutput = new PubOutput();
			pubOutput.setOutputBuf(outputBuf);
			
			repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
			// Building the node tree fills repLinkRelInfoHash, keyed by link short name.
			// outputItemData, the image writers and filteredNodeHasItem all look links up in it by
			// that same short name.
			rootNode = pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepositoryObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);
			convertedUserPref = pubUtil.convertExportTemplateToUserPref(rootNode, false, pubContext.getValidationLevelInd(), pubSpecObj.getLanguageSet(), false, bsession);
			// The converted preference's id is added to the root node's list of temporary
			// preference ids; a null conversion adds nothing.
			if (convertedUserPref != null) {
				rootNode.getTempUserPrefIdList().add(convertedUserPref.getUserPreferenceId());
			}
		}
		
		try {
			// The file is initialised first because outputMetaData writes the data-model block
			// through pubOutput immediately after.
			pubXmlUtil.initXmlFile(pubOutput, pubSpecObj, publishFileName, fullPathDirToZip, publication, outputBuf, bsession, logFileWriter);
			outputMetaData(rootNode, true, null);
			
			logger.log(Level.INFO, "Start processing csv file.");
			// A non-empty input file name wins, then a publication hierarchy id. Only when both
			// are absent are the root node's saved sets or text search used.
			if (publishInputFQName != null && publishInputFQName.length() != 0) {
				publishOutputDataFromFile(pubContext, publication, publishInputFQName, pubSpecObj, damInfo, pendingDateTextSearchConfig, 
	            		rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, userRepoTypeInd);
			} else if (pubSpecObj.getPublicationHierarchyId() != null) {
				publishOutputDataFromHierarchy(pubContext, publication, pubSpecObj, damInfo,
		            	pendingDateTextSearchConfig, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
			} else {
	            publishOutputDataFromSavedSet(pubContext, publication, pubSpecObj, damInfo, 
	            	pendingDateTextSearchConfig, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
			}
			
			// Checked once more after the source has finished. An aborted run returns the root
			// node without the callout, but the finally block still closes the file.
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
	     	if (jobAborted) 
	     		return rootNode;
	     	
	     	// do custom action unless it is multi-thread job
	     	if (jobSetting.isBatchJob(jobId) == false)
	     		doCustomCallout(pubSpecObj, pubContext, publishHistoryVO);	    	  
		} catch (Exception e) {
			throw e;
		} finally {
			// close output file 
			if (pubOutput != null && jobSetting.isBatchJob(jobId) == false) {
				// Batch runs skip this step because their batch handlers keep writing to the job's
				// output after this method returns; finalizeMultiThread closes it later. For other
				// runs the closing Root tag is written here even after an exception.
				pubXmlUtil.writeXml("</Root>", pubOutput);
				try {
					pubUtil.closeOutputFile(pubOutput);
				} catch (Exception e) {
					Object[] vargs = { };
					// A failure while closing is wrapped in a CatalogException, which replaces any
					// exception already leaving the try block.
					throw new CatalogException("catalog.publish", "catalog.error.publish", vargs, e, bsession);
				}
			}
		}
		return rootNode;
	}

	/**
	 * Entry point for one JMS batch. It loads the job's output, log writer and link info from
	 * jobSetting into this instance's fields. It renders the batch only for source 2; with a null
	 * or other source it returns after loading.
	 */
	@Override
	public void publishDataBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException {
		Integer pubSource = jobSetting.getPubSource(jobId);

		// get job setting
		pubOutput = jobSetting.getPubOutput(jobId);
		// The log writer also comes from the job, so messages from every batch go into the job's
		// single log.
		logFileWriter = jobSetting.getLogFileWriter(jobId);
		HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
		
		// make a new copy of repLinkRelInfoHash
		repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		// Each info object is rebuilt through its copy constructor into a new map. Clearing and
		// filling link info per item in this instance then works on new objects, not on the ones
		// stored for the job.
		if (jobRepLinkRelInfoHash != null) {
			Iterator<String> iter = jobRepLinkRelInfoHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				PubRepLinkrelInfoObj infoObj = new PubRepLinkrelInfoObj(jobRepLinkRelInfoHash.get(key));
				repLinkRelInfoHash.put(key, infoObj);
			}
		}
			
		if (pubSource == null)
			return;
		else if (pubSource.intValue() == 2)
			publishDataFromSavedSetBatch(jobId, batchId, itemIdList);
	}

	/**
	 * Renders one batch of root item ids into the shared job output. publishOutputDataFromSavedSet
	 * stored the print hierarchy and its value-to-path map in jobSetting. pubOutput must already
	 * hold the job's output, which publishDataBatch loads before calling here.
	 */
	@Override
	public void publishDataFromSavedSetBatch(Long jobId, Long batchId, ArrayList<Long> batchItemIdList) throws CatalogException {
		// clear hash 
		clearOutputRecordHash();
		
		PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
		
		PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
		BpubContext pubContext = jobSetting.getPubContext(jobId);
		BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(jobId);
		BcodeSet printHierarchy = jobSetting.getPrintHierarchy(jobId);
		Bpublication publication = jobSetting.getPublication(jobId);
		HashSet<Long> publicationDeatilItemIdSet = jobSetting.getPublicationDeatilItemIdSet(jobId);
		HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
		BtextSearchConfig pendingDateTextSearchConfig = jobSetting.getPendingDateTextSearchConfig(jobId);
		HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSetting.getAttrValueCodeSetHash(jobId);
		PubTotal pubTotal = jobSetting.getPubTotal(jobId);
		String fullPathDirToZip = pubOutput.getFullPathDirToZip();
		PubDamInfo damInfo = jobSetting.getDamInfo(jobId);
		BjobHistory jobHistory = jobSetting.getHistoryVO(jobId);
		boolean isBatchJob = jobSetting.isBatchJob(jobId);

		// base profile
		MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
		Bprofile profile = rootRepo.getMasterRepository().getBprofile();
		// The catalog for the base profile's format type is looked up once per batch and reused
		// for every item fetch in it.
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(),
				bsession);
		
		// checkCount resets to 0 after each check. With getCheckAbortCount() returning 100, the
		// abort check runs on items 101, 202, 303 and so on. After each check that finds no abort,
		// the processed count is written to the history.
		int checkCount = 0;
		// Created per batch, so Product_Sort numbers restart at 0 in every batch instead of
		// running across the whole job.
		HashMap<String, Long> prodSortHash = new HashMap<String, Long>();
		try {
			Iterator<Long> iter = batchItemIdList.iterator();
			while (iter.hasNext()) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					// An abort found here returns at once, leaving the rest of the batch
					// unrendered and the history item count for this batch unrecorded.
					jobAborted = pubUtil.jobAborted(jobHistory, logFileWriter, jobAborted, bsession);
					if (jobAborted) 
						return;
					else
						pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);
				}
				
				clearOutputRecordHash();
				
				Long mainItemId = iter.next(); 
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);
				// Each root item is fetched on its own with the job's converted preference. The
				// result comes back either as an in-memory list or as rows in a temporary table.
				CustomRepositoryItemList mainItemListObj = 
					rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile, convertedUserPref,
							true, baseCatalog, null, true, true, bsession);
				ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
				// Counted as not found only when nothing came back in either form. The id is
				// logged and the item skipped, without raising the error count.
				if (mainItemListObj.getResultsInTable() == false && (mainItemList == null || mainItemList.size() == 0)) {
					pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
		  					env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
					continue;
				}
				
				// cache repitem data in memory based on itemId
				HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
				CustomRepositoryItem mainItem = null;
				// Table results are read into itemCache and the link-info hash row by row, and the
				// temporary table is dropped once that read completes.
				if (mainItemListObj.getResultsInTable()) {
					setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), 
						itemCache, rootNode, 
						publication, publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, 
						convertedUserPref, bsession);
					
					// delete table
					DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
				} else if (mainItemList != null) {
					// Link info is cleared before each listed item, so the linked items gathered
					// for one item do not carry into the next.
					Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
		  			while (itemIter.hasNext()) {
		  				mainItem = itemIter.next();
		  				
		  				// clear repLinkRelInfoHash
		  				pubUtil.clearItemInfo(repLinkRelInfoHash);
		  				
		  				setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, 
		  						rootNode, 
		  						publication, false, publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
		  			}
				}
	  			
				// Items whose filtered child links leave no passing linked item are left out of
				// the output entirely.
				if (filteredNodeHasItem(rootNode, mainItemId) == false)
					continue;

	  			// When the list carried no attribute data, the item rendered is the one the setup
	  			// step placed in itemCache under the main id.
	  			if (mainItemListObj.getAttrDataIncluded() == false) {
	  				mainItem = itemCache.get(mainItemId);
	  			}	

	  			// print hierarchy
	  			LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
	  			// With a print hierarchy, each item gets SubCategory_ID and Product_Sort.
	  			// SubCategory_ID is built from the item's code-set detail chain: detail ids 12
	  			// then 34 give C12C34, the same Id printCodeSetTree wrote for that category. A
	  			// value without a chain gives an empty path.
	  			if (printHierarchy != null) {
	  				String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;
	  				hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), 
	  						printHierarchy.getName(), mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0)
						codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
					String idPath = "";
					if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
						for (int i = 0; i < codeSetDetailList.size(); i++) {
							BcodeSetDetail codeDetail = codeSetDetailList.get(i);
							idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
						}
					}
					printHierTagHash.put("SubCategory_ID", idPath);
	  				// Product_Sort counts items per hierarchy value in the order they are met. The
	  				// first item with a value gets 0, the next 1, and so on; a null value is
	  				// counted under its own key.
	  				Long prodSort = prodSortHash.get(hierarchyValue);
	  				if (prodSort == null) {
	  					prodSort = new Long(0);
	  				} else { 
	  					prodSort++;
	  				}
	  				prodSortHash.put(hierarchyValue, prodSort);
	  				printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
	  			}
	      		
	      		// isBatchJob comes from jobSetting, so in batch jobs each item is built in its own
	      		// buffer before reaching the shared output.
	      		processMainItem(mainItem, rootNode, 
	      				publication, pendingDateTextSearchConfig, pubContext, pubSpecObj, damInfo, publicationDeatilItemIdSet, null, null, 
	    				fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, isBatchJob);
			}
			
			// update item count
			pubUtil.updateHistoryItemCount(jobHistory, batchItemIdList.size(), bsession);
		} catch (CatalogException ce) {
			// The try wraps the whole loop, so one failing item ends the rest of the batch. The
			// failure is counted once and logged, and is not rethrown to the caller.
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
			logger.log(Level.SEVERE, ce.getNestedMessages());
		} catch (Throwable ex) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
			pubUtil.writeLog(logFileWriter, ex);
		}
	}
	
	/**
	 * Called after all batches. It writes the closing Root tag and closes the job's output, and
	 * does nothing when the job has no stored output.
	 */
	@Override
	public void finalizeMultiThread(Long jobId) throws Exception {
		pubOutput = jobSetting.getPubOutput(jobId);
		if (pubOutput != null) {
			pubXmlUtil.writeXml("</Root>", pubOutput);
			pubUtil.closeOutputFile(pubOutput);
		}
	}
	
	@Override
	protected void publishOutputDataFromFile(BpubContext pubContext, Bpublication publication, String publishInputFQName, PubSpecObj pubSpecObj,
			PubDamInfo damInfo, BtextSearchConfig pendingDateTextSearchConfig, PubRepLinkrelNode rootNode, BuserPreference convertedUserPref, HashSet<Long> publicationDeatilItemIdSet, 
			String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Long userRepoTypeInd) throws Exception {
		// The temporary saved set is created for the first product that lists item rows and reused
		// for every later product. The finally block deletes it.
		BsavedSet enableItemSavedSet = null; 
		BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
		Long useItemRepoId = null;
      	
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from file " + publishInputFQName + ".");
		
      	try {
			LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier =
					new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash = new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();
			
			// get prod primary key from file
			int	maxCodeLevel = pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash, bsession);
			// The hierarchy is written before any product. prodPKHash is passed so
			// printCodeSetTree can tell which inner categories hold products directly.
			outputPrintHierarchyFromFile(printHier, maxCodeLevel, pubSpecObj.isOutputNullAttrValue(), prodPKHash);

			// With no products, the hierarchy block already written is all this method adds to the
			// output.
			if (prodPKHash == null || prodPKHash.size() == 0)
				return;
			
			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();

			// base profile
			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			// The catalog is looked up once here and reused for every product's fetch.
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(),
					bsession);
			
			// Without a history there is no job id, and the short-name map is requested with null.
			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
			
			// One counter runs across all categories and products, so abort checks fall every
			// getCheckAbortCount() + 1 products regardless of category boundaries.
			int checkCount = 0;
			String printHierarchyValueStr = null;
			Iterator<String> iter = prodPKHash.keySet().iterator();
			while (iter.hasNext()) {
				String idPath = iter.next();
				LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
				Iterator<String> prodIter = prodHash.keySet().iterator();
				while (prodIter.hasNext()) {
					checkCount++;
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;
						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
						if (jobAborted) 
							return;
						else
							pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
					}
					
					// The product's key inside its category is used as Product_Sort text directly,
					// unlike the counters the hierarchy and batch paths compute.
					String prodSort = prodIter.next();
			          
					ItemFromEnableFile productFromFile = prodHash.get(prodSort);

					// clear hash 
					clearOutputRecordHash();
					
	                // get item by primary key from pim repo
					// create temp savedSet for each productFromFile
					
					BuserPreference userPref = convertedUserPref;
					// For a product that lists item rows, their primary-key maps replace whatever
					// the previous product put into the temporary saved set. The product is then
					// fetched with the job's converted preference instead of convertedUserPref.
					HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
					if (itemHash != null && itemHash.size() != 0) {
						if (enableItemSavedSet == null) {
							enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(pubSpecObj, rootNode, userRepoTypeInd, bsession);
							// Only the first repository of the saved set is read; its id is the
							// repository the item keys are stored against.
							if (enableItemSavedSet.getBsavedSetRepos() != null) {
								Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos().iterator();
								if (repoIter.hasNext()) {
									BsavedSetRepo savedSetRepo = repoIter.next();
									useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
								}
							}
							convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
						}
						userPref = convertedUserPrefWithEnableItemSavedSet;

						Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
						List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long, String>>();
						while (itemIter.hasNext()) {
							ItemFromEnableFile itemFromFile = itemIter.next();
							itemPkLists.add(itemFromFile.getPkHash());
						}
						if (enableItemSavedSet != null) {
							savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, bsession);
						}
					}
					
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
					// SubCategory_ID is the file's id path itself, so it matches the Id elements
					// of the hierarchy block written from the same file.
					printHierTagHash.put("SubCategory_ID", idPath);
					printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

					// This inner try keeps each product's failure local: it is counted and logged
					// with the product's primary key, and the loop moves on to the next product.
					try {
						// get Product id
						MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
	                    
	                    // primary key value and repository table name
	                    HashMap<Long, String> priKeysMap = productFromFile.getPkHash(); 
	                    //get Item Id By RepoTableName and primaryKeyValue
	                    ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, 
	                    		rootRepoObj.getMasterRepository().getRepositoryId(), rootNode.getSavedSetListAsSavedSet(), bsession);
	                    // When no item carries the product's primary key, the key text is logged
	                    // and the product skipped without raising the error count.
	                    if (itemIdList == null || itemIdList.size() == 0) {
	                    	pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
				  					env.getMessageByLocale("catalog.publish.record.not.found", bsession), rdf_.getPriKeyString(priKeysMap)));
	                    	continue;
	                    }
						// When several items share the key, only the first id is kept and fetched.
						Long mainItemId = itemIdList.get(0);
						if (itemIdList.size() > 1) {
							itemIdList = new ArrayList<Long>();
							itemIdList.add(mainItemId);
						}
						CustomRepositoryItemList mainItemListObj = 
							rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile, userPref, 
									true, baseCatalog, null, true, true, bsession);
						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
						if (mainItemListObj.getResultsInTable() == false && (mainItemList == null || mainItemList.size() == 0)) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
				  					env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
							continue;
						}
						
						// cache repitem data in memory based on itemId
						HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
						CustomRepositoryItem mainItem = null;
						// Same table-or-list split as the other sources. Table rows are read into
						// itemCache and the table is dropped afterwards. List items are set up one
						// by one, with link info cleared before each.
						if (mainItemListObj.getResultsInTable()) {
							setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, 
								rootNode, 
								publication, publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, 
								convertedUserPref, bsession);
							
							// delete table
							DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
						} else if (mainItemList != null) {
							Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
				  			while (itemIter.hasNext()) {
				  				mainItem = itemIter.next();
				  				
				  				// clear repLinkRelInfoHash
				  				pubUtil.clearItemInfo(repLinkRelInfoHash);
				  				
				  				setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, 
				  						rootNode, 
				  						publication, false, publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
				  			}
						}
			  
						if (filteredNodeHasItem(rootNode, mainItemId) == false)
							continue;

			  			if (mainItemListObj.getAttrDataIncluded() == false) {
			  				mainItem = itemCache.get(mainItemId);
			  			}

			  			// Written straight to the output, not buffered, because this path never
			  			// runs as a batch job. printHierarchyValueStr stays null, so no node value
			  			// reaches the publication detail.
			  			processMainItem(mainItem, rootNode, 
			  					  publication, pendingDateTextSearchConfig, pubContext, pubSpecObj, damInfo, publicationDeatilItemIdSet, null, printHierarchyValueStr, 
			  					  fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, false);
					} catch (CatalogException ce) {
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": " + ce.getNestedMessages());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					} catch (Throwable ex) {
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": " + ex.getMessage());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// delete savedSet
			if (enableItemSavedSet != null) {
				try {
					// The temporary saved set is deleted even after a failure or abort. A failed
					// delete is only logged, so it cannot replace the exception already in flight.
					savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
				} catch (Exception e) {
					pubUtil.writeLog(logFileWriter, "Error deleting Enable temp savedSet " + enableItemSavedSet.getName());
				}
			}
		}
	}
	
	@Override
	protected void publishOutputDataFromSavedSet(BpubContext pubContext, Bpublication publication, PubSpecObj pubSpecObj, PubDamInfo damInfo, 
		BtextSearchConfig pendingDateTextSearchConfig, PubRepLinkrelNode rootNode, BuserPreference convertedUserPref, HashSet<Long> publicationDeatilItemIdSet, 
		String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal) throws Exception {
		// Writes the print hierarchy for the whole selection, then hands the item ids out in
		// batches over JMS. No item XML is written here; the batch handlers render the items.
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		
		JMSConnectionCustomObj jmsConnectionCustomObj = null;
		try {
			// get all root repo item ids that meet criteria
	      	HashSet<Long> itemIdSet = null;
				
	        // All matching root ids are gathered first so the total can go to the history before
	        // any batch is sent. An empty selection logs and returns without writing a hierarchy
	        // block.
	        itemIdSet = pubUtil.getRootRepoItemIdSet(rootNode, pubSpecObj, pubContext.getValidationLevelInd(), repLinkRelInfoHash, bsession);
	  		if (itemIdSet != null && itemIdSet.size() != 0) {
	  			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
	  		} else {
	  			pubUtil.writeLog(logFileWriter, "No record found.");
        		return;
	  		}
	        
	        HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null; 
	        BcodeSet printHierarchy = null;
	  		int maxCodeLevel = 0;
	  		// Without a print hierarchy id, attrValueCodeSetHash stays null and maxCodeLevel 0. No
	  		// hierarchy block is written, and the batch handlers add no category tags.
	  		if (pubSpecObj.getPrintHierarchyId() != null) {
	    		printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
	            pubUtil.writeLog(logFileWriter, "Publication print hierarchy is " + (printHierarchy == null ? "" : printHierarchy.getName()));
	            HashSet<?> savedSetOrItemIdSet = new HashSet<BsavedSet> (rootNode.getSavedSetList());
	            if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0)
	            	savedSetOrItemIdSet = itemIdSet;
	            
	            Long jobId = null;
	            if (publishHistoryVO != null && publishHistoryVO.getBjob() != null)
	            	jobId = publishHistoryVO.getBjob().getJobId();
	            // The taxonomy tree maps each hierarchy value used by the selected items to its
	            // chain of code-set details and reports the deepest level. A null tree leaves the
	            // hierarchy block unwritten.
	            CustomTaxonomyTreeObj taxonomyTreeObj =  
	    			rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(),
	    			printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), itemIdSet, bsession);
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
	  		}
	        outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());
	        
	        Long jobId = (publishHistoryVO == null ? null : publishHistoryVO.getBjob().getJobId());
	        
	        // Stored by job id so publishDataFromSavedSetBatch can build SubCategory_ID values
	        // matching the block just written. The store happens before any batch message goes
	        // out.
	        jobSetting.setPrintHierarchy(jobId, printHierarchy);
	        jobSetting.setAttrValueCodeSetHash(jobId, attrValueCodeSetHash);
	        
	        int checkCount = 0;
	         
	        // batchId is incremented before each send, so batches are numbered from 1 and its
	        // final value is the number of batches formed.
	        long batchId = 0;
	        
	        int itemInPatch = 0;
	        ArrayList<Long> itemIdList = new ArrayList<Long>();
	        Iterator<Long> iter = itemIdSet.iterator();
	        // One JMS connection is opened for all messages and closed in the finally block, with
	        // close errors ignored.
	        jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
		    while (iter.hasNext()) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) 
						return;
					else
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
				}
				
				Long itemId = iter.next();
				
				itemInPatch++;
				itemIdList.add(itemId);
				// A batch is sent once PAGE_SIZE ids have gathered or the last id is reached. With
				// PAGE_SIZE 100 and 250 ids, the batches hold 100, 100 and 50 ids, numbered 1 to
				// 3. An abort between sends drops the ids already gathered.
				if (itemInPatch < PubUtil.PAGE_SIZE && iter.hasNext())
					continue;
				
				if (itemIdList != null) {
					batchId++;
					logger.log(Level.FINE, "Send notification of batchid=" + batchId);
		    		if (publishHistoryVO != null)
		    		{
		    			// Messages are sent only when a history exists; without one the ids are
		    			// still grouped and counted but nothing is sent.
		    			JobsFacade.getInstance().sendBatchMessage(publishHistoryVO.getBjob().getJobId(), 37, new Long(batchId), itemIdList, bsession, jmsConnectionCustomObj);
		    		}
				}
				// After each batch the log is flushed and a new list started, so a list already
				// sent is not changed afterwards.
				pubUtil.flushLog(logFileWriter, null);
				itemInPatch = 0;
				itemIdList = new ArrayList<Long>();
			}
		    
		    pubUtil.writeLog(logFileWriter, "Created " + batchId + " batch jobs.");
		} catch (Exception e) {
			throw e;
		} finally {
			if (jmsConnectionCustomObj != null) {
				try {
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				} catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Renders items straight into the output in the order found by traversing the publication
	 * hierarchy, after writing that hierarchy as the print-hierarchy block.
	 */
	@Override
	protected void publishOutputDataFromHierarchy(BpubContext pubContext, Bpublication publication, PubSpecObj pubSpecObj, PubDamInfo damInfo, 
		BtextSearchConfig pendingDateTextSearchConfig, PubRepLinkrelNode rootNode, BuserPreference convertedUserPref, HashSet<Long> publicationDeatilItemIdSet, 
		String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal) throws Exception {
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		
		try {
			// get print hierarchy
	        HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null; 
			int maxCodeLevel = 0;
	        BcodeSet pubHierarchy = null;
	        
	  		// Guards direct calls; publishData only comes here when the hierarchy id is set.
	  		if (pubSpecObj.getPublicationHierarchyId() == null) {
	  			pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy id is null");
	        	return;
	  		}
	  		
	    	// A missing code set or invalid catalog repository info ends the publish after a log
	    	// entry, before any hierarchy block is written.
	    	pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), bsession, false, false);
	    	if (pubHierarchy == null) {
	            pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy not found for id " + pubSpecObj.getPublicationHierarchyId());
	            return;
	        }
	    	
	    	CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);
	    	if (catRepoInfo.isValid() == false) {
	    		pubUtil.writeLog(logFileWriter, "Error loading Catalog repository info: " + catRepoInfo.getErrMsg());
	    		return;
	    	}

	    	// get count of all products
	  		HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy,
	      			pubSpecObj.getPublicationHierarchyStartNode(), rootNode.getSavedSetList());
	        // The full product set is counted for the history total and also feeds the taxonomy
	        // tree; an empty set ends the run.
	        if (allProdIdSet != null && allProdIdSet.size() != 0) {
	  			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()), null, bsession);
	  		} else {
	  			pubUtil.writeLog(logFileWriter, "No record found.");
        		return;
	  		}
	  		
	  		Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

	        // The tree is built for the publication hierarchy but uses the spec's print-hierarchy
	        // format attribute. The per-item value lookup below uses the same pairing.
	        CustomTaxonomyTreeObj taxonomyTreeObj =  
	    		rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(),
	    				pubHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), allProdIdSet, bsession);
			if (taxonomyTreeObj != null) {
				maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
				attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
			}
	          
	        outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());
	        
	        int checkCount = 0;
			// Created once per run, so Product_Sort here counts items per hierarchy value across
			// the whole publication.
			HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

			// get product id by traverse print hierarchy
	        ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(catRepoInfo, pubHierarchy,
	        		pubSpecObj.getPublicationHierarchyStartNode(), rootNode.getSavedSetList(), true);
	        
	        // Ids come in the order getRootRepoItemIdList returns them from walking the hierarchy,
	        // and items are written in that order.
	        Iterator<Long> iter = mainItemIdList.iterator();
        	while (iter.hasNext()) {
        		checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) 
						return;
					else
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
				}
				
				// Per-item try: a failure is counted and logged, and the loop goes on with the
				// next id.
				try {
					// clear hash 
					clearOutputRecordHash();

		  			// get item from pim repo id list
		  			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
					
					// base profile
					Bprofile profile = rootRepo.getMasterRepository().getBprofile();
					// Unlike the batch path, the profile and catalog are looked up again for each
					// item.
					BaseCatalog baseCatalog = 
						CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
					
			  		// Start time for the per-item timing line written after rendering.
			  		long sTime = Calendar.getInstance().getTimeInMillis();
			  		Long mainItemId = iter.next(); 
			  		ArrayList<Long> itemIdList = new ArrayList<Long>();
					itemIdList.add(mainItemId);
					CustomRepositoryItemList mainItemListObj = 
						rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile, convertedUserPref, 
								true, baseCatalog, null, true, true, bsession);
					ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
					if (mainItemListObj.getResultsInTable() == false && (mainItemList == null || mainItemList.size() == 0)) {
						pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
		  					env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
						continue;
					}
					
					// cache repitem data in memory based on itemId
					HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
					CustomRepositoryItem mainItem = null;
					if (mainItemListObj.getResultsInTable()) {
						setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(),
							itemCache, rootNode, 
							publication, publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, 
							convertedUserPref, bsession);
						
						// delete table
						DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
					} else if (mainItemList != null) {
						Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
			  			while (itemIter.hasNext()) {
			  				mainItem = itemIter.next();
			  				
			  				// clear repLinkRelInfoHash
			  				pubUtil.clearItemInfo(repLinkRelInfoHash);
			  				
			  				setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, 
			  						rootNode, 
			  						publication, false, publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
			  			}
					}
		  			
					if (filteredNodeHasItem(rootNode, mainItemId) == false)
						continue;

		  			if (mainItemListObj.getAttrDataIncluded() == false) {
		  				mainItem = itemCache.get(mainItemId);
		  			}	

		  			// print hierarchy
		  			LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
		  			String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;
	  				// SubCategory_ID and Product_Sort are derived as in the batch path. The value
	  				// is read for the publication hierarchy instead of a separate print hierarchy.
	  				hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), 
	  						pubHierarchy.getName(), mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0)
						codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
					String idPath = "";
					if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
						for (int i = 0; i < codeSetDetailList.size(); i++) {
							BcodeSetDetail codeDetail = codeSetDetailList.get(i);
							idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
						}
					}
					printHierTagHash.put("SubCategory_ID", idPath);
	  				Long prodSort = prodSortHash.get(hierarchyValue);
	  				if (prodSort == null) {
	  					prodSort = new Long(0);
	  				} else { 
	  					prodSort++;
	  				}
	  				prodSortHash.put(hierarchyValue, prodSort);
	  				printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
	      		
		      		processMainItem(mainItem, rootNode, 
		          		publication, pendingDateTextSearchConfig, pubContext, pubSpecObj, damInfo, publicationDeatilItemIdSet, null, null, 
		      			fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, false);
		      		
		      		// Whole seconds by integer division, so 2500 ms is logged as 2.
		      		long diff = (Calendar.getInstance().getTimeInMillis() - sTime)/1000;
		      		// Each abort check resets checkCount, so this line shows the position since
		      		// the last check rather than the overall index.
		      		pubUtil.writeLog(logFileWriter, checkCount + " item:" + mainItemId + " Time:" + diff 
		      				+ " row:" + mainItemListObj.getTotalRows() + " item:" + itemCache.size() + (mainItemListObj.getResultsInTable() ? "(table)" : ""));
				}  catch (CatalogException ce) {
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
					logger.log(Level.SEVERE, ce.getNestedMessages());
				} catch (Throwable ex) {
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
					pubUtil.writeLog(logFileWriter, ex);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Writes the data-model block by walking the link tree depth first. The top call opens and
	 * closes the element and creates the set of repository ids already written; the recursive
	 * calls share that set.
	 */
	@Override
	protected void outputMetaData(PubRepLinkrelNode node, boolean firstTime, HashSet<Long> linkedRepoIdSet) throws Exception {
		if (firstTime) {
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_DATA_MODEL + ">", pubOutput);
			linkedRepoIdSet = new HashSet<Long>();
		}
			
		String eleTag = EPIMConstants.XML_TAG_REPOSITORY;
		// Each master repository appears once, even when several links in the tree point to it.
		if (linkedRepoIdSet.contains(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId()) == false) {
		    pubXmlUtil.writeXml("<" + eleTag + " " +
	    				"name=\"" + node.getLinkedRepo().getMasterRepository().getName() + "\" " +
	    				EPIMConstants.XML_TAG_PROFILE + "=\"" + node.getLinkedRepo().getMasterRepository().getBprofile().getName() + "\"/>", pubOutput);
		    linkedRepoIdSet.add(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId());
		}
			
		List<PubRepLinkrelNode> children = (List<PubRepLinkrelNode>) node.getParentLinkNodeList();
		if (children.size() != 0)
		{
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext())
			{
				PubRepLinkrelNode childNode = it.next();
				outputMetaData(childNode, false, linkedRepoIdSet);
			}		
		}
		
		if (firstTime) 
			pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_DATA_MODEL + ">", pubOutput);
	}
	
	/**
	 * Renders one root item and counts it. The process count goes up even when outputItemData
	 * writes nothing because the item is null.
	 */
	@Override
	protected void processMainItem(CustomRepositoryItem mainItem, PubRepLinkrelNode rootNode, 
	        Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig, BpubContext pubContext, 
			PubSpecObj pubSpecObj, PubDamInfo damInfo, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, 
			String fullPathDirToZip, PubTotal pubTotal, LinkedHashMap<String, String> printHierTagHash, 
			HashMap<String, String> linkIdToShortNameHash, boolean isBatchJob) throws CatalogException, Exception {
		// write to output
		StringBuffer outputBuf = null;
		// In a batch job the item's XML is collected in its own buffer, then written to the shared
		// output with one writeXml call and flushed. Each item therefore reaches the output as one
		// piece.
		if (isBatchJob)
			outputBuf = new StringBuffer();
		
		outputItemData(rootNode, mainItem, pubContext, pubSpecObj,
				publication, pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet, 
				codeSetDetailId, nodeValue, fullPathDirToZip, printHierTagHash, outputBuf, isBatchJob);
		if (isBatchJob) {
			pubXmlUtil.writeXml(outputBuf == null ? "" : outputBuf.toString(), pubOutput);
			pubXmlUtil.flushXml(pubOutput);
		}
		
		pubTotal.incrementProcesCount();
	}
	
	/**
	 * Writes one item element and, recursively, the elements of its linked child items inside it.
	 * Children receive null for printHierTagHash, so the category tags appear only on the
	 * top-level item.
	 */
	@Override
	protected void outputItemData(PubRepLinkrelNode node, CustomRepositoryItem item, BpubContext pubContext, 
			PubSpecObj pubSpecObj, Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig, PubDamInfo damInfo, 
			HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, 
			LinkedHashMap<String, String> printHierTagHash, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// A null item writes nothing, yet processMainItem still counts it as processed.
		if (node == null || item == null)
			return;
		
		// Only elements for the root link, short name this, are preceded by a line break. MacRoman
		// output gets a carriage return alone; every other encoding gets CR-LF.
		if (node.getPubCmRepLinkrel() != null && "this".equals(node.getPubCmRepLinkrel().getShortName())) {
		    if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
		    	pubXmlUtil.writeItemXml("\r", pubOutput, outputBuf, isBatchJob);
		    else
		    	pubXmlUtil.writeItemXml("\r\n", pubOutput, outputBuf, isBatchJob);
		}
		
		// store publication detail
		if (publicationDeatilItemIdSet != null && 
			(node.getLinkToUse() == null || "0".equals(node.getLinkToUse().getSubTypeCode()) == false)) {
			// Publication details are stored only when the caller supplies the id set, and not for
			// nodes whose link sub type is 0.
			pubUtil.storePublicationDetail(
					publication, node.getLinkedRepo().getMasterRepository().getRepositoryId(), 
					node.getLinkedRepo().getMasterRepository().getName(),
	    			item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
		}
	      			
		// element name is base on shortname of parent
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getShortName());
		// Tag name fallbacks: start from the link short name. For this, use the context map's
		// short name when set, else the name of that map's master repository. If still empty, use
		// the linked repository's name.
		if ("this".equals(eleTag)) {
			if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null && node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0) {
	      	    eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName());
			}
			if (eleTag == null || eleTag.trim().length() == 0) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getName());
			}
		}
		if (eleTag == null || eleTag.trim().length() == 0) {
			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo().getMasterRepository().getName());
		}

		// Nodes flagged repoIsParent write no wrapping element, so their fields and children go
		// directly into the enclosing element.
		if (node.isRepoIsParent() == false)
			pubXmlUtil.writeItemXml("<" + eleTag + " " + EPIMConstants.XML_TAG_REPOSITORY + "=\"" + node.getLinkedRepo().getMasterRepository().getName() + "\">", pubOutput, outputBuf, isBatchJob);  
		
		// Category tags come first, in insertion order: SubCategory_ID, then Product_Sort. An
		// empty value, such as the empty path of an uncategorised item, is replaced by
		// outputValueForNull.
		if (printHierTagHash != null) {
			Iterator<String> iter = printHierTagHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String tag = XMLUtils.getValidTagName(key);
				String value = printHierTagHash.get(key);
				if (value == null || value.length() == 0)
					value = outputValueForNull;
				pubXmlUtil.writeItemXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
			}	
		}
		
		// generate xml for xml selection attributes
		outputXmlItemData(node, pubSpecObj, item, 
				outputBuf, isBatchJob);

		// Image blocks follow the attribute fields and come before the nested child items.
		outputImageData(node, pubSpecObj, pubContext, item, damInfo, 
				fullPathDirToZip, publication, publicationDeatilItemIdSet, 
				outputBuf, isBatchJob);

		// Process records in children
		List<PubRepLinkrelNode> children = (List<PubRepLinkrelNode>) node.getParentLinkNodeList();
		// For each child link, the items linked to this item are found through a chain of lookups.
		// First repLinkRelInfoHash under the child's short name, then its main item info, then
		// that info's map from parent item id to linked items. A missing step anywhere skips that
		// child link.
		if (children.size() != 0)
		{
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext())
			{
				PubRepLinkrelNode childNode = it.next();
				BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
				if (repLinkRelInfoHash == null || linkrel == null)
					continue;
				
				PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
				if (repLinkrelInfoObj == null)
					continue;
				
				PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
				if (itemInfo == null)
					continue;
				
				HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash();
				if (childItemHash == null)
					continue;
				
				LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
				if (childItemList == null)
					continue;
				
				Iterator<CustomRepositoryItem> childIter = childItemList.iterator();
				while (childIter.hasNext()) {
					CustomRepositoryItem childItem = childIter.next();
					// Each linked item is written in the set's order, with the same
					// codeSetDetailId and nodeValue as its parent.
					outputItemData(childNode, childItem, pubContext, pubSpecObj,
							publication, pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet,
							codeSetDetailId, nodeValue, fullPathDirToZip, null, outputBuf, isBatchJob);					
				}
			}			
		}
		
		if (node.isRepoIsParent() == false)
			pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
		
		// Flushed after every element, including nested child elements.
		pubXmlUtil.flushXml(pubOutput);
	}
	
	/**
	 * Writes one attribute value, either as a single element or as one lang-tagged element per
	 * language of the spec.
	 */
	@Override
	protected void outputMultiLangXmlItemData(PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr fmtAttr, 
			String attrFName, String tag, String enValue, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// Attributes backed by a code set, or not set up for multi-language output, get one plain
		// element with the default value.
		if (pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr) == false || fmtAttr.getBcodeSet() != null) {
			pubXmlUtil.writeItemXml(pubSpecObj, tag, enValue, null, pubOutput, outputBuf, isBatchJob);
			return;
		}
		
		// The default language, indicator 1, uses enValue. Every other language reads the item
		// field named attrFName plus an underscore plus its extension, so F_15 with extension fr
		// reads F_15_fr.
		Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
		while (iter.hasNext()) {
		    Blanguage lang = iter.next();
		    String fName = attrFName;
			String value = null;
		    if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1)
		    	value = enValue;
		    else {
		    	fName = fName + "_" + lang.getExtension(); 
		    	CustomFormatAttrValue cfav = item.getItemMap().get(fName);
		    	if (cfav != null)
		    		value = cfav.getValue();
		    }
		    
		    // A missing value becomes outputValueForNull when null output is on; otherwise that
		    // language is left out entirely.
		    if (value == null) {
		    	if (pubSpecObj.isOutputNullAttrValue())
		    		value = outputValueForNull;
		    	else
		    		continue;
		    }
		    
		    pubXmlUtil.writeItemXml("<" + tag  + " " + "lang=\"" + lang.getExtension() + "\">" + StringUtils.forXML(value) + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
		}
	}

	/**
	 * Follows the same per-language pattern as outputMultiLangXmlItemData. The translations come
	 * from the code-set detail's description translations, keyed by language extension.
	 */
	@Override
	protected void outputMultiLangCodeDesc(PubSpecObj pubSpecObj, BformatAttr fmtAttr, CodeSetDetailObject codeDetailObj, String tag,
			String enValue, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// Without a code detail or a multi-language description setting, one plain element with
		// the default description is written.
		if (codeDetailObj == null || pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr) == false) {
			pubXmlUtil.writeItemXml(pubSpecObj, tag, enValue, null, pubOutput, outputBuf, isBatchJob);
			return;
		}
		
		Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
		while (iter.hasNext()) {
		    Blanguage lang = iter.next();
			String value = null;
		    if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1)
		    	value = enValue;
		    else {
		    	// With no translations stored, every non-default language has a null value and
		    	// falls under the null rule below.
		    	if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0)
		    		value = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
		    	else
		    		value = null;
		    }
		    
		    if (value == null) {
		    	if (pubSpecObj.isOutputNullAttrValue())
		    		value = outputValueForNull;
		    	else
		    		continue;
		    }
		    
		    pubXmlUtil.writeItemXml("<" + tag  + " " + "lang=\"" + lang.getExtension() + "\">" + StringUtils.forXML(value) + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
		}
	}
	
	/**
	 * Writes the item's selected fields, then its associate groups, then its dynamic attributes,
	 * in that order.
	 */
	@Override
	protected void outputXmlItemData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item, 
			StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// Attribute ids come from the xml-attribute map, and each id's item field name comes from
		// the field-name map under the same id.
		if (node.getPubXmlAttrFNameHash() == null)
			return;
			
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			Long xmlAttrId = iter.next(); 
			String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);

			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);
			// Tag name: the column alias when it yields a valid tag. Otherwise try the format
			// attribute's name, the item-state name, the value's own name, then empty. That result
			// is prefixed with the link's short name and made valid.
			String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
			String value = null;
			CustomFormatAttrValue cfav = null;
			if (item != null && item.getItemMap() != null)
				cfav = item.getItemMap().get(attrFName);
			if (tag == null || tag.length() == 0) {
				BformatAttr fmtAttr = xmlAttr.getBformatAttr();
				if (fmtAttr != null && fmtAttr.getName() != null && fmtAttr.getName().length() != 0)
					tag = fmtAttr.getName();
				else if (xmlAttr.getItemStateColumn() != null) {
					tag = EPIMUtility.getItemStateName(xmlAttr.getItemStateColumn().intValue());
				} else if (cfav != null) {
					tag = cfav.getName();
				} else {
					// point to an empty attr
					tag = "";
				}
				tag = addShortNameToTag(tag, xmlAttr);
				tag = XMLUtils.getValidTagName(tag);
			}

			// For item-state columns, root nodes use the value computed from the item. Other nodes
			// prefer the item field F_ plus the column, keeping the computed value when that field
			// is absent.
			if (xmlAttr.getItemStateColumn() != null) {
				value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				
				if (node.isRootNodeInd()) {
					value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				} else {
					if (item != null) {
						cfav = item.getItemMap().get("F_" + xmlAttr.getItemStateColumn());
						if (cfav != null)
							value = cfav.getValue();
					}
				}
				pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null, pubOutput, outputBuf, isBatchJob);
			} else {
				// An empty value with null output off still goes to the multi-language writer,
				// with a null default. For multi-language attributes this drops the
				// default-language element while still writing stored translations; other
				// attributes pass null to writeItemXml.
				if ((cfav == null || cfav.getValue() == null || cfav.getValue().length() == 0) && pubSpecObj.isOutputNullAttrValue() == false) {
					outputMultiLangXmlItemData(pubSpecObj,
							item, xmlAttr.getBformatAttr(), attrFName,
							tag, null, outputBuf, isBatchJob);
				} else {
					CodeSetDetailObject codeDetailObj = null;
					// No value at all with null output on: the placeholder is used and the code
					// lookups are skipped.
					if (cfav == null) {
						value = outputValueForNull; 
					} else { 
						// A non-zero type indicator outputs code-set data instead of the raw code.
						// Indicator 1 writes the description under the tag plus Desc, and 2 writes
						// the owner under the tag plus Owner.
						if (xmlAttr.getAttrTypeInd() != null && xmlAttr.getAttrTypeInd().intValue() != 0) {
							// get code set description or owner
							String codeKey = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId() + ":" + cfav.getValue();
							// The cache key joins the code set id and the raw value, so code set 7
							// with value RED gives 7:RED.
							codeDetailObj = codeDetailHash.get(codeKey);
							// Lookups are cached by code set and value in codeDetailHash, including an empty
							// object when no detail is found, so each value reaches profilef_ at
							// most once while the cache lasts.
							if (codeDetailObj == null) {
								BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), cfav.getValue(),
										bsession);
								codeDetailObj = new CodeSetDetailObject();
								if (detail != null) {
									codeDetailObj.setDescription(detail.getDescription());
									codeDetailObj.setOwner(detail.getOwner());
									
									// Description translations are kept on the cached object so
									// outputMultiLangCodeDesc can write them without another
									// lookup.
									HashMap<String, String> langHash = detail.getLangTranslations("description");
									codeDetailObj.setMultiLangDescHash(langHash);
								}
								codeDetailHash.put(codeKey, codeDetailObj);
							}
							
							if (xmlAttr.getAttrTypeInd().intValue() == 1) {
								tag = tag + "Desc";
								value = codeDetailObj.getDescription() == null ? "" : codeDetailObj.getDescription();
							} else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
								tag = tag + "Owner";
								value = codeDetailObj.getOwner() == null ? "" : codeDetailObj.getOwner();
							}
						} else {
							value = cfav.getValue();
						}
					}
					
					// Any empty result, including a missing description or owner, is written as
					// outputValueForNull.
					if (value == null || value.length() == 0)
						value = outputValueForNull;
					
					// Plain values go through the multi-language writer and descriptions through
					// the code-description writer. Owners and any other indicator are written as
					// one plain element.
					if (xmlAttr.getAttrTypeInd() == null || xmlAttr.getAttrTypeInd().intValue() == 0) {
						outputMultiLangXmlItemData(pubSpecObj,
								item, xmlAttr.getBformatAttr(), attrFName,
								tag, value, outputBuf, isBatchJob);
					} else {
						if (xmlAttr.getAttrTypeInd().intValue() == 1) {
							outputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(), codeDetailObj, tag,
									value, outputBuf, isBatchJob);
						} else {
							pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null, pubOutput, outputBuf, isBatchJob);
						}
					}
				}
			}			
		}
		
		// Primary-key elements are written into the item element in two cases: the node has
		// associate groups, or images go in a lower level and the node has image contexts. The key
		// elements tie those separate blocks back to this item.
		if (node.getAssocAttrHash().size() > 0 || 
			(pubSpecObj.isImageInLowerLevel() && node.getPubXmlAttrImageContextHash() != null && node.getPubXmlAttrImageContextHash().size() != 0)) {
			// output item pk to child element for associate group or image if output image in lower level
			outputItemPk(node, item, outputBuf, isBatchJob);
		}
		
		// output associate group
		Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash().values().iterator();
		// Each associate group becomes as many sibling elements as its longest value list. Element
		// i holds the item keys, sequence i and the i-th value of every member. A member with
		// three values and one with two give three elements, the third carrying the placeholder
		// for the shorter member.
		while (iter2.hasNext()) {
			ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
			String assocName = null;
			int maxList = 0;
			LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
			Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
			while (xmlAttrIter.hasNext()) {
				BpubXmlAttr xmlAttr = xmlAttrIter.next();
				// Members are read from the item field F_ plus the format attribute id. A blank
				// alias falls back to the prefixed format attribute name.
				String fName = "F_" + xmlAttr.getBformatAttr().getFormatAttrId();
				String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
				if (tag == null || tag.length() == 0) {
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
					tag = XMLUtils.getValidTagName(fmtAttr.getName());
					tag = addShortNameToTag(tag, xmlAttr);
				}
				if (item != null) {
					CustomFormatAttrValue cfav = item.getItemMap().get(fName);
					List<String> attrValueList = getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					// The group element's name comes from the first member's associate group.
					if (assocName == null)
						assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
					if (attrValueList != null && maxList < attrValueList.size())
						maxList = attrValueList.size();
					// The map keeps member order, which becomes the order of fields inside each
					// group element.
					valueHash.put(tag, attrValueList);
				}
			}
			
			// outout repeated attrs as sibling of associate group
			if (maxList != 0) {
				for (int i = 0; i < maxList; i++) {
					pubXmlUtil.writeItemXml("<" + XMLUtils.getValidTagName(assocName) + ">", pubOutput, outputBuf, isBatchJob);
					
					outputItemPk(node, item, outputBuf, isBatchJob);
					
					// output sequence
					pubXmlUtil.writeItemXml("<" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">" + i + "</" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">", 
							pubOutput, outputBuf, isBatchJob);
					
					Iterator<String> valueIter = valueHash.keySet().iterator();
					while (valueIter.hasNext()) {
						String tag = valueIter.next();
						List<String> valueList = valueHash.get(tag);
						// With null output off, a member with no values at all is left out of
						// every element. A member that merely has fewer values still gets the
						// placeholder at its missing positions.
						if (pubSpecObj.isOutputNullAttrValue() == false && valueList == null)
							continue;
						String value = null;
						if (valueList != null && i < valueList.size())
							value = valueList.get(i);
						if (value == null || value.length() == 0)
							value = outputValueForNull;
						pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null, pubOutput, outputBuf, isBatchJob);
					}
					pubXmlUtil.writeItemXml("</" + XMLUtils.getValidTagName(assocName) + ">", pubOutput, outputBuf, isBatchJob);
				}
			}
		}
		
		// get data for dynamic attributes if dynamic attribute is used
		if (node.getDynControlAttr() != null && node.getDynControlAttr().getBdynAssoc() != null) {	
			// Dynamic attribute definitions are cached per dynamic association id in an instance
			// field shared across items.
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
			if (dynamicAttrFNameHashByDynAssocId != null)
				dynamicAttrFNameHash =
					dynamicAttrFNameHashByDynAssocId.get(node.getDynControlAttr().getBdynAssoc().getDynAssocId());
			else
				dynamicAttrFNameHashByDynAssocId = new HashMap<>();
			
			// On a cache miss the ordered map is fetched from the profile and stored. An empty map
			// takes the place of a null result, so that association is not fetched again.
			if (dynamicAttrFNameHash == null) {
				dynamicAttrFNameHash = profilef_.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr().getBdynAssoc(), bsession);
				if (dynamicAttrFNameHash == null)
					dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>> ();
				dynamicAttrFNameHashByDynAssocId.put(node.getDynControlAttr().getBdynAssoc().getDynAssocId(), dynamicAttrFNameHash);
			}
			
			if (item != null) {
				// The control attribute's value selects which ordered set of dynamic fields
				// applies to this item; an empty or missing value writes none.
				CustomFormatAttrValue controlCfav = item.getItemMap().get("F_" + node.getDynControlAttr().getFormatAttrId());
				if (controlCfav != null && controlCfav.getValue() != null && controlCfav.getValue().length() != 0) 
					dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav.getValue());
			    if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0) {
			    	Iterator<String> dynIter = dynFmtAttrHash.keySet().iterator();
			    	while (dynIter.hasNext()) {
			    		String fName = dynIter.next();
			    		
			    		String value = null;
			    		CustomFormatAttrValue dynCfav = item.getItemMap().get(fName);
			    		// A field missing from the item is skipped unless null output is on. Each
			    		// written field becomes a dynamicAttr element with its display name and
			    		// value.
			    		if (dynCfav == null) {
			    			if (pubSpecObj.isOutputNullAttrValue() == false)
			    				continue;
			    		} else {
			    			value = dynCfav.getValue();
			    		}

			    		BformatAttr dynAttr = dynFmtAttrHash.get(fName);
			    		String name = dynAttr.getName();
			    		if (value == null || value.length() == 0)
		    				value = outputValueForNull;
		    			// After the placeholder step, a field is skipped only when its value is
		    			// still empty and null output is off.
		    			if (value != null && value.length() != 0 || pubSpecObj.isOutputNullAttrValue()) {
			    		    pubXmlUtil.writeItemXml("<dynamicAttr>", pubOutput, outputBuf, isBatchJob);
			    		    pubXmlUtil.writeItemXml("<attrName>" + StringUtils.forXML(name) + "</attrName>",
			    				pubOutput, outputBuf, isBatchJob);
			    		    pubXmlUtil.writeItemXml("<attrValue>" + StringUtils.forXML(value) + "</attrValue>",
			    				pubOutput, outputBuf, isBatchJob);
			    		    pubXmlUtil.writeItemXml("</dynamicAttr>", pubOutput, outputBuf, isBatchJob);
			    		}
			    	}
			    }
			}
		}
	}
	
	/**
	 * Empty override, so the calls made before each item in this class's loops do nothing here.
	 */
	@Override
	protected void clearOutputRecordHash() {
		
	}
	
	/**
	 * Get the item info object of the main item held by the link info object
	 * 
	 * @param repLinkrelInfoObj
	 * @return PubItemInfoObj
	 */
	protected static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj) {
		// isAccessory is always false, so this returns the main item info of the given object, or
		// null for a null argument.
		boolean isAccessory = false;
		PubItemInfoObj itemInfo = null;
		if (repLinkrelInfoObj == null)
			return null;
		
		if (isAccessory)
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		else
			itemInfo = repLinkrelInfoObj.getMainItem();
		return itemInfo;
	}

	@Override
	protected void outputImageData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, 
			CustomRepositoryItem item, PubDamInfo damInfo, String fullPathDirToZip, 
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet,
			StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// No image output when the node has no image contexts or when the link sub type is 0 or 2.
		// Otherwise the layout follows the spec's lower-level setting.
		BlinkRelationship linkRelationship = node.getLinkToUse();
		
		// get image for item from image repository
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;
		
		// no image data for these link sub types
		if (linkRelationship != null && 
			("0".equals(linkRelationship.getSubTypeCode()) ||
			"2".equals(linkRelationship.getSubTypeCode())))
			return;
		
		// output image block as lower element
		outputImage(node, pubSpecObj, pubContext, item, publication, damInfo, 
				fullPathDirToZip, publicationDeatilItemIdSet, 
				outputBuf, isBatchJob);
	}	
	
	@Override
	protected void outputImage(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, 
			CustomRepositoryItem item, Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, 
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// Lower level wraps images in their own elements carrying the item keys; same level writes
		// them as plain fields of the item.
		if (pubSpecObj.isImageInLowerLevel()) {
			outputImageInLowerLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, 
					publicationDeatilItemIdSet, outputBuf, isBatchJob);
		} else {
			// output image as sibling of item (image only)
			outputImageInSameLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, 
					publicationDeatilItemIdSet, outputBuf, isBatchJob);
		}
	}
	
	/**
	 * Writes, for one item, a wrapper named after the short name followed by image. Inside it goes
	 * one image element per image that has a file, each with keys, file elements, an optional
	 * caption, context and priority.
	 */
	@Override
	protected void outputImageInLowerLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, 
			CustomRepositoryItem item, Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, 
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, "get image for " + shortName);  
		// Link info is found by the link short name; without it nothing is written.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null) 
			return;
		
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;
		
		// The link's item list is set to this one item, so getImageInfoForLink loads images for it
		// alone and fills the info's image map by context.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false, publicationDeatilItemIdSet, bsession);
		
		// For this links the wrapper uses the context map's short name, so a short name prod gives
		// prodimage.
		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0)
				shortName = "this";
		}
		
		// write top element for all images for this link
		String imageRootTag = shortName + "image";
		// The wrapper is opened only before the first image with a file, so items without such
		// images get no empty wrapper. It is closed at the end only if it was opened.
		boolean doneRoot = false;
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = 
				node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = 
				node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			// Caption keys are priorities. A caption is written when the image's priority is a
			// key, or when the key -100 is present.
			Set<String> imageCaptionSet = imageCaptionHash.keySet();
			List<PubImageObj> imageList = null;
			if (itemInfo != null && itemInfo.getImageInfo() != null) // imageList could be null if no image 
				imageList = itemInfo.getImageInfo().get(imageContext);
			if (imageList == null || imageList.size() == 0) {
				// this imageContext has no images
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
				continue;
			}
			logger.log(Level.INFO, "imageContext '" + imageContext + "' has " + imageList.size() + " images");
			logger.log(Level.INFO, "imageList size = " + (imageList == null ? 0 : imageList.size()));

			Iterator<PubImageObj> iter = imageList.iterator();
			while (iter.hasNext()) {
				PubImageObj pubImageObj = iter.next();
				if (pubImageObj == null)
					continue;
				if (pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) // this image has no file
					continue;
				
				// write the root element before the first image
				if (doneRoot == false) {
					pubXmlUtil.writeItemXml("<" + imageRootTag + ">", pubOutput, outputBuf, isBatchJob);
					doneRoot = true;
				}
				
				// File elements for every image type and matching attribute of this image are
				// collected into one string before the image element is written.
				String imageFile = "";
				Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
				while (imageTypeIter.hasNext()) {
					String imageType = imageTypeIter.next();
					ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);
					Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
					while (xmlAttrIter.hasNext()) {
						BpubXmlAttr xmlAttr = xmlAttrIter.next();
						// if xmlAttr specify priority, it has to match priority in pubImageObj
						if (xmlAttr.getImageContextPriority() != null && 
							xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority()) == false)
							continue;
						
						String imageInputFilePath = null;
						String imageOutputFilePath = null;
						String imageTypeExt = null;
						// Per-type DAM settings give the source folder, the output folder and a
						// target extension. Without them the file keeps its own name and gets no
						// folder.
						if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
							HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
							imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
							imageOutputFilePath = pathHash.get("outputRelativeFilePath");
							imageTypeExt = pathHash.get("type");
						}

						String fileName = pubImageObj.getFileName();
						// A target extension replaces the last one, so pic.tif with type jpg gives
						// pic.jpg. A name without a dot just gets .jpg appended.
						if (imageTypeExt != null && imageTypeExt.length() != 0) {
							int dotPos = fileName.lastIndexOf(".");
							fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
						}
						String filePathName = fileName;
						// A backslash is added when the output folder lacks a trailing separator,
						// so img and pic.jpg give img\pic.jpg. The file element carries this path.
						if (fileName != null && imageOutputFilePath != null) {
							if (imageOutputFilePath.endsWith("\\") == false && imageOutputFilePath.endsWith("/") == false)
								imageOutputFilePath += "\\";
							filePathName = imageOutputFilePath + fileName;
						}

						String eleTag = "file";
						
						imageFile += "<" + eleTag + " " + "type=\"" + imageType + "\"" + ">";
						imageFile += fileName == null || fileName.length() == 0 ? 
									 outputValueForNull : StringUtils.forXML(filePathName); 
						imageFile += "</" + eleTag + ">";
						
						// Two detail rows are stored per written file: one for the DAM link item
						// and one for the DAM master item.
						pubUtil.storePublicationDetail(
								publication, 
								damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), 
		    	    			damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(), 
		    	    			pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null, bsession);
						pubUtil.storePublicationDetail(
								publication, 
								damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
		    	    			damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(), 
		    	    			pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null, null, bsession);

						// A copy failure is logged only, and the file element stays in the XML.
						try {
							pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, fullPathDirToZip, 
								outputImageSet, outputImagePathSet);
						} catch (Exception ex) {
							pubUtil.writeLog(logFileWriter, ex.getMessage());
						}
					}	
				}
				
				// An image with a file but no attribute matching its priority in any type produces
				// no image element.
				if (imageFile.length() != 0) {
					pubXmlUtil.writeItemXml("<image>", pubOutput, outputBuf, isBatchJob);
					
					// write pk tags
					outputItemPk(node, item, outputBuf, isBatchJob);
				
					pubXmlUtil.writeItemXml(imageFile, pubOutput, outputBuf, isBatchJob);
					// output file caption
					if (imageCaptionSet != null && imageCaptionSet.size() != 0 && 
						(imageCaptionSet.contains(pubImageObj.getPriority()) || imageCaptionSet.contains("-100"))) {
						String eleTag = "caption";
						pubXmlUtil.writeItemXml("<" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
						pubXmlUtil.writeItemXml(pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0 ? 
								 outputValueForNull : StringUtils.forXML(pubImageObj.getCaption()), pubOutput, outputBuf, isBatchJob);
						pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob); 
					}
					
					// output context
					String eleTag = "context";
					pubXmlUtil.writeItemXml("<" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
					pubXmlUtil.writeItemXml(pubImageObj.getContext() == null || pubImageObj.getContext().length() == 0 ? 
							 outputValueForNull : StringUtils.forXML(pubImageObj.getContext()), pubOutput, outputBuf, isBatchJob);
					pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob); 

					// output priority
					eleTag = "priority";
					pubXmlUtil.writeItemXml("<" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
					pubXmlUtil.writeItemXml(pubImageObj.getPriority() == null || pubImageObj.getPriority().length() == 0 ? 
							 outputValueForNull : pubImageObj.getPriority(), pubOutput, outputBuf, isBatchJob);
					pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob); 
					
					pubXmlUtil.writeItemXml("</image>", pubOutput, outputBuf, isBatchJob);
				}
			}
		}

		// output end of image root tag
		if (doneRoot)
			pubXmlUtil.writeItemXml("</" + imageRootTag + ">", pubOutput, outputBuf, isBatchJob);
	}

	/**
	 * Writes images as fields of the item itself. For each context and image type, it writes one
	 * element per image whose priority fits each attribute, followed by that priority's caption
	 * once.
	 */
	@Override
	protected void outputImageInSameLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, 
			CustomRepositoryItem item, Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, 
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, "get image for " + shortName);  
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null) 
			return;
		
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;
		
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		// As in the lower-level writer, the link's item list is narrowed to this item before image
		// info is loaded.
		itemInfo.setLinkedItemList(itemList);
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false, publicationDeatilItemIdSet, bsession);
		
		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0)
				shortName = "this";
		}
		
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();

			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = 
				node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = 
				node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			// Tracks the priorities whose caption is already written in this context, so a caption
			// appears once even when several types or attributes match the same priority.
			HashSet<String> doneCaptionSet = new HashSet<String>();
			List<PubImageObj> imageList = null;
			if (itemInfo != null && itemInfo.getImageInfo() != null) // imageList could be null if no image 
				imageList = itemInfo.getImageInfo().get(imageContext);
			// Unlike the lower-level writer, an empty context does not end processing here; the
			// type loop below may still write empty tags.
			if (imageList == null || imageList.size() == 0) {
				// this imageContext has no image
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
			}
			logger.log(Level.INFO, "imageContext '" + imageContext + " imageList size = " + (imageList == null ? 0 : imageList.size()));

			// imageFile and fileName persist across all attributes and images of one type, and
			// imageFile only grows within that type.
			Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
			while (imageTypeIter.hasNext()) {
				String imageType = imageTypeIter.next();
				String imageFile = "";
				String fileName = "";
				ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);
				Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
				while (xmlAttrIter.hasNext()) {
					BpubXmlAttr xmlAttr = xmlAttrIter.next();
					
					// With no images in the context, empty tags are written only when null output
					// is on and the attribute names a priority.
					if (imageList == null || imageList.size() == 0) {
						// this imageContext has no image
						if (pubSpecObj.isOutputNullAttrValue() && xmlAttr.getImageContextPriority() != null)
							outputEmptyImageInSameLevel(xmlAttr, imageContext, 
									imageType, imageCaptionHash, outputBuf, isBatchJob);
						continue;
					}
					
					PubImageObj pubImageObj = null;
					boolean imageFound = false;

					Iterator<PubImageObj> iter = imageList.iterator();
					while (iter.hasNext()) {
						pubImageObj = iter.next();
						
						boolean hasImage = true;
				
						if (pubImageObj == null)
							continue;
						if (pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) { // this image has no file
							hasImage = false; 
							continue;
						}
				
						String filePathName = "";
						String imageInputFilePath = null;
						String imageOutputFilePath = null;
						if (hasImage) {
							// if xmlAttr specify priority, it has to match priority in pubImageObj
							if (xmlAttr.getImageContextPriority() != null && 
								xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority()) == false)
								continue;
							
							// imageFound only records that some image matched this attribute's
							// priority; it decides the empty-tag fallback after the loop.
							imageFound = true;
							
							String imageTypeExt = null;
							if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
								HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
								imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
								imageOutputFilePath = pathHash.get("outputRelativeFilePath");
								imageTypeExt = pathHash.get("type");
							}

							fileName = pubImageObj.getFileName();
							if (imageTypeExt != null && imageTypeExt.length() != 0) {
								int dotPos = fileName.lastIndexOf(".");
								fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
							}
							filePathName = fileName;
							if (fileName != null && imageOutputFilePath != null) {
								if (imageOutputFilePath.endsWith("\\") == false && imageOutputFilePath.endsWith("/") == false)
									imageOutputFilePath += "\\";
								filePathName = imageOutputFilePath + fileName;
							}
		
							String eleTag = "file";
							imageFile += "<" + eleTag + " " + "type=\"" + imageType + "\"" + ">";
							imageFile += fileName == null || fileName.length() == 0 ? 
										 outputValueForNull : StringUtils.forXML(filePathName); 
							imageFile += "</" + eleTag + ">";
						}
						
						if (imageFile.length() != 0 || pubSpecObj.isOutputNullAttrValue()) {
							// Tag name: the alias, or the context, an underscore, the type, _Image
							// and the priority, prefixed by the short name. Context main, type
							// thumb and priority 1 give main_thumb_Image1 before prefixing. An
							// attribute without a priority writes one element for each image with
							// a file.
							String eleTag = xmlAttr.getColumnAlias();
							if (eleTag == null || eleTag.length() == 0) {
								eleTag = (pubImageObj.getContext() == null ? "" : pubImageObj.getContext() + "_") + imageType + "_Image" +
								(pubImageObj.getPriority() == null ? "" : pubImageObj.getPriority()); 
								eleTag = addShortNameToTag(eleTag, xmlAttr);
							}
							eleTag = XMLUtils.getValidTagName(eleTag);
							pubXmlUtil.writeItemXml("<" + eleTag + ">" + StringUtils.forXML(filePathName) + "</" + eleTag + ">",
								pubOutput, outputBuf, isBatchJob);
							
							// get caption if any
							if (imageCaptionHash != null && imageCaptionHash.size() != 0) {
								// The caption attribute is found by the image's priority, else
								// under the catch-all key -100. The default caption tag is the
								// context, _image_Caption_ and the priority.
								BpubXmlAttr captionXmlAttr = imageCaptionHash.get(pubImageObj.getPriority());
								if (captionXmlAttr == null) {
									captionXmlAttr = imageCaptionHash.get("-100");
								}
								if (captionXmlAttr != null && doneCaptionSet.contains(pubImageObj.getPriority()) == false) {
									eleTag = captionXmlAttr.getColumnAlias();
									if (eleTag == null || eleTag.length() == 0) {
										eleTag = (pubImageObj.getContext() == null ? "" : pubImageObj.getContext()) + "_image_" + 
											"Caption_" + (pubImageObj.getPriority() == null ? "" : pubImageObj.getPriority()); 
										eleTag = addShortNameToTag(eleTag, captionXmlAttr);
									}
									String caption = pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0 ? 
											 outputValueForNull : pubImageObj.getCaption();
									eleTag = XMLUtils.getValidTagName(eleTag);
									pubXmlUtil.writeItemXml("<" + eleTag + ">" + StringUtils.forXML(caption) + "</" + eleTag + ">",
										pubOutput, outputBuf, isBatchJob);
									// Marks the priority so captions from other types or
									// attributes with the same priority are not repeated in this
									// context.
									doneCaptionSet.add(pubImageObj.getPriority());
								}
							}
						}
						
						// Details are stored and the file copied for every matched image, as in
						// the lower-level writer; copy errors are only logged.
						if (hasImage) {
							pubUtil.storePublicationDetail(
									publication, 
									damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), 
			    	    			damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(), 
			    	    			pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null, bsession);
							pubUtil.storePublicationDetail(
									publication, 
									damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
			    	    			damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(), 
			    	    			pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null, null, bsession);
							try {
								pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, fullPathDirToZip, 
									outputImageSet, outputImagePathSet);
							} catch (Exception ex) {
								pubUtil.writeLog(logFileWriter, ex.getMessage());
							}
						}
					}
					
					// An attribute that matched no image still gets empty tags when null output is
					// on.
					if (pubSpecObj.isOutputNullAttrValue() && imageFound == false)
						outputEmptyImageInSameLevel(xmlAttr, imageContext, 
								imageType, imageCaptionHash, outputBuf, isBatchJob);
				}	
			}
		}
	}
	
	/**
	 * Output empty tag
	 * 
	 * @param xmlAttr
	 * @param imageContext
	 * @param imageType
	 * @param imageCaptionHash
	 * @param outputBuf
	 * @param isBatchJob
	 * @throws Exception
	 */
	@Override
	protected void outputEmptyImageInSameLevel(BpubXmlAttr xmlAttr, String imageContext, 
			String imageType, HashMap<String, BpubXmlAttr> imageCaptionHash, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// Tag names follow outputImageInSameLevel's pattern, using the attribute's priority. The
		// caption lookup below uses that priority as text.
		String eleTag = xmlAttr.getColumnAlias();
		if (eleTag == null || eleTag.length() == 0) {
			// Context main, type thumb and priority 2 give main_thumb_Image2 before the short-name
			// prefix.
			eleTag = imageContext + "_" + imageType + "_Image" + xmlAttr.getImageContextPriority();
			eleTag = addShortNameToTag(eleTag, xmlAttr);
		}
		eleTag = XMLUtils.getValidTagName(eleTag);
		pubXmlUtil.writeItemXml("<" + eleTag + ">" + "</" + eleTag + ">",
			pubOutput, outputBuf, isBatchJob);
		
		// get caption if any
		if (imageCaptionHash != null && imageCaptionHash.size() != 0) {
			// There is no done set here, so the caption tag is written on every call that finds a
			// caption attribute.
			BpubXmlAttr captionXmlAttr = imageCaptionHash.get(xmlAttr.getImageContextPriority() == null ? null : xmlAttr.getImageContextPriority().toString());
			if (captionXmlAttr == null) {
				captionXmlAttr = imageCaptionHash.get("-100");
			}
			if (captionXmlAttr != null) {
				eleTag = captionXmlAttr.getColumnAlias();
				if (eleTag == null || eleTag.length() == 0) {
					eleTag = imageContext + "_image_" + 
						"Caption_" + xmlAttr.getImageContextPriority(); 
					eleTag = addShortNameToTag(eleTag, xmlAttr);
				}
				
				eleTag = XMLUtils.getValidTagName(eleTag);
				pubXmlUtil.writeItemXml("<" + eleTag + ">" + "</" + eleTag + ">",
					pubOutput, outputBuf, isBatchJob);
			}
		}
	}

	/**
	 * Prefix tag with the short name of the attribute's link or context map
	 * @param eleTag
	 * @param xmlAttr
	 * @return new eleTag
	 */
	protected static String addShortNameToTag(String eleTag, BpubXmlAttr xmlAttr) {
		// The tag is returned unchanged when tag or attribute is missing, or when the attribute's
		// context map has no publication context.
		if (eleTag == null || xmlAttr == null)
			return eleTag;

		BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
		if (pubContext == null)
			return eleTag;
		
		// The short name comes from the attribute's link when it has one, else from its context
		// map. getPrefixedColumnName combines it with the tag for that context.
		String shortName = null;
		if (xmlAttr.getBpubCmRepLinkrel() != null)
			shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
		else
			shortName = xmlAttr.getBpubContextMapRep().getShortName();
		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag, pubContext);
		return eleTag;
	}
	
	/**
	 * Runs the context's configured callout on the finished output. publishData calls it only for
	 * non-batch runs, and not after an abort.
	 */
	@Override
	protected void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext, BjobHistory publishHistoryVO) throws Exception {
	  	if (pubContext.getCustomCalloutClass() == null)
	  		return;

	  	pubUtil.writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass());
    	
      	CustomPublishAction customAction = null;
      	// load custom class object
      	Class<?> customClass;
      	try {
      		// The class is loaded by name and built with its no-argument constructor. A missing
      		// class, a failed construction or a class that is not a CustomPublishAction all
      		// surface as the same not-found exception.
      		customClass = Class.forName(pubContext.getCustomCalloutClass());
      		Object customClassObj = customClass.newInstance();
      		customAction = (CustomPublishAction) customClassObj;
      	} catch (Exception e) {
    		throw new Exception("Custom processing class " + pubContext.getCustomCalloutClass() + " not found.");
      	}
      	
      	if (customAction != null) {
        	// pass current xml data to customClassObj
      		try {
      			// The log writer, and for jobs the job and context ids, are set before
      			// processPublishedData. That call receives the in-memory buffer when the output
      			// has one, and the data writer otherwise.
      			customAction.setLogWriter(logFileWriter);
      			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
      				Long jobId = publishHistoryVO.getBjob().getJobId();
      				customAction.setJobId(jobId);
      				customAction.setPubContextId(pubContext.getPubContextId());
      			}
    	        // use dataWriter when outputBuf is null
      			if (pubOutput.getOutputBuf() != null)
      				customAction.processPublishedData(pubOutput.getOutputBuf());
      			else
      				customAction.processPublishedData(pubOutput.getDataWriter());
      		} catch (Exception ex) {
    			// Any failure is rethrown as a new exception carrying only the original message;
    			// the original exception is not attached as its cause.
    			throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());    			
    		}
      	}
	}
	
	/**
	 * Get a list of value in attribute for repeated attribute. The separator is used to specify delimiter for this attribute 
	 * 
	 * @param cfa
	 * @param fmtAttr
	 * @return
	 */
	protected static List<String> getRepeatableAttrData(CustomFormatAttrValue cfa, BformatAttr fmtAttr) {
		// Returns null for a missing or blank value, or for a missing format attribute.
		Vector<String> valList = null;
		if (cfa == null || cfa.getValue() == null || cfa.getValue().trim().length() == 0 || fmtAttr == null)
			return valList;

		// A missing separator is set to a comma on the format attribute object itself, so later
		// calls on that attribute also see the comma.
		if (fmtAttr.getRepeatSeparator() == null || fmtAttr.getRepeatSeparator().length() == 0) {
			fmtAttr.setRepeatSeparator(",");
		}

		// Values may be wrapped in double quotes. Hierarchy attributes, indicator 1, are parsed
		// with the hierarchy flag.
		String textQualifier = "\"";
		boolean isHierarchy = false;
		if (fmtAttr.getHierarchyInd() != null && fmtAttr.getHierarchyInd().intValue() == 1)
			isHierarchy = true;
		valList = StringUtils.parseString(cfa.getValue(), fmtAttr.getRepeatSeparator(), textQualifier, isHierarchy, true);
		return valList;
	}

	@Override
	protected void outputPrintHierarchyFromSavedSet(HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash, 
			int maxCodeLevel, boolean printNullTag) throws Exception {
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0)
			return;
			
		// change the format
		HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
		// idPathSet holds the full path of each chain's last detail, which is where items with
		// that value sit in the tree.
		HashSet<String> idPathSet = new HashSet<String>();
		// Merges the chains into one tree of nested maps keyed by detail; prefixes share a node
		// when their detail objects are equal as map keys. Chains 12 to 34 and 12 to 56 give one
		// node 12 with children 34 and 56, and paths C12C34 and C12C56.
		Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator();
		while (iter.hasNext()) {
			ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
			String idPath = "";
			HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = (HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>) treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
					treeHash.put(codeDetail, child);
				}
				idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
				treeHash = child;
			}
			idPathSet.add(idPath);
		}
		
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		// The path set lets printCodeSetTree give an extra node to an inner category that also
		// ends a chain. Siblings come out in HashMap order of the detail keys, not by sequence
		// number.
		printCodeSetTree(codeSetHash, null, 0, maxCodeLevel, printNullTag, idPathSet, null);
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		pubXmlUtil.flushXml(pubOutput);
	}
	
	/**
	 * Writes one level of the category tree and recurses: level 0 writes Category, deeper levels
	 * SubCategory_ plus the level. idPathMapOrSet is either the file's product map or the set of
	 * item paths, and is used to find inner nodes that hold products.
	 */
	@Override
	protected void printCodeSetTree(
			HashMap<?, ?> codeSetHash, 
			String idPath, 
			int codeLevel,
			int maxCodeLevel,
			boolean printNullTag,
			Object idPathMapOrSet,
			String parentCodeName) throws Exception {
		String tag = null;
		// Below maxCodeLevel and with printNullTag on, an empty level is padded with placeholder
		// elements down to the deepest level. Each placeholder is named after the parent and has
		// Id and ParentId both set to the parent path. With maxCodeLevel 3, a leaf Category gets
		// nested SubCategory_1 and SubCategory_2 placeholders.
		if (codeSetHash == null || codeSetHash.size() == 0) {
			if (codeLevel < maxCodeLevel && printNullTag) {
				if (codeLevel == 0) {
					tag = "Category";
					idPath = "";
				} else {
					tag = "SubCategory_" + codeLevel;
				}
				pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + outputValueForNull + "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
				if (parentCodeName == null || parentCodeName.length() == 0)
					parentCodeName = outputValueForNull;
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(parentCodeName) + "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + idPath + "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + idPath + "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);
				printCodeSetTree(null, idPath, codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet, parentCodeName);
				pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
			}
			return;
		}
		
		Long sequence = null;
		String code = null;
		Long codeSetDetailId = null;
		HashMap<?, ?> nextLevelCode = null;
		// Keys are BcodeSetDetail for saved-set and hierarchy trees and CodeSetDetailObject for
		// file trees; a file node without a code takes its parent's name.
		Iterator<?> iter = codeSetHash.keySet().iterator();
		while (iter.hasNext()) {
			Object obj = (Object) iter.next();
			if (obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail) obj;
				sequence = codeDetail.getSequenceNum();
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				nextLevelCode = (HashMap<?, ?>) codeSetHash.get(codeDetail);
			} else if (obj instanceof CodeSetDetailObject) {
				CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) obj;
				sequence = codeDetailObj.getSequenceNum();
				code = codeDetailObj.getCode();
				codeSetDetailId = codeDetailObj.getCodeSetDetailId();
				nextLevelCode = (HashMap<?, ?>) codeSetHash.get(codeDetailObj);
				if (code == null || code.length() == 0)
					// use parentCodeName if codeName is empty
					code = parentCodeName;
			}
			// The Id is the parent path plus C and the detail id, so C12 with detail 34 gives
			// C12C34, the value items carry as SubCategory_ID. Level 0 starts the path afresh.
			if (codeLevel == 0) {
				tag = "Category";
				idPath = "";
			} else {
				tag = "SubCategory_" + codeLevel;
			}
			String id = idPath + "C" + codeSetDetailId;
			pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + sequence + "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(code) + "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id + "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
			// Top-level categories carry no ParentId element.
			if (codeLevel != 0)
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + idPath + "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);
			boolean printEmptyNode = false;
			// An inner node also gets an extra child element when products sit directly on it. For
			// file trees that means a product key equal to its id; otherwise, an item path equal
			// to it. Leaves need no such child.
			if (nextLevelCode == null || nextLevelCode.size() == 0) { 
				// leaf node, nothing to check
			} else if (idPathMapOrSet instanceof LinkedHashMap) {
				// for push from Enable
				// when a node has a next level, check if any product is directly under it
				if (idPathMapOrSet != null) {
					LinkedHashMap<?, ?> prodPKHash = (LinkedHashMap<?, ?>) idPathMapOrSet;
					LinkedHashMap<?, ?> prodHash = (LinkedHashMap<?, ?>) prodPKHash.get(id);
					if (prodHash != null) {
						printEmptyNode = true;
					}
				}
			} else if (idPathMapOrSet instanceof HashSet) {
				// for push from hierarchy
				// when a node has a next level, check if any product is directly under it
				HashSet<?> idPathSet = (HashSet<?>) idPathMapOrSet;
				if (idPathSet.contains(id)) {
					printEmptyNode = true;
				}
			}
			
			// An inner Category with id C12 that also holds items gets a SubCategory_1 child with
			// the Category's name and with Id and ParentId both C12.
			if (printEmptyNode) {
				String emptyTag = "SubCategory_" + (codeLevel + 1);
				pubXmlUtil.writeXml("<" + emptyTag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + outputValueForNull + "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(code) + "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id + "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + id + "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);
				pubXmlUtil.writeXml("</" + emptyTag + ">", pubOutput);
			}
			
			// The code just written becomes the parent name for nameless children and for any
			// padding below.
			printCodeSetTree(nextLevelCode, idPath + "C" + codeSetDetailId, codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet, code);
			pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
		}
	}

	@Override
	protected void outputPrintHierarchyFromFile(LinkedHashMap<?, ?> printHier, int maxCodeLevel, boolean printNullTag,
			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash) throws Exception {
		if (printHier == null || printHier.size() == 0)
			return;
			
		// Same block as for saved sets, but it walks the tree read from the file and checks inner
		// nodes against the file's product map.
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		printCodeSetTree(printHier, null, 0, maxCodeLevel, printNullTag, prodPKHash, null);
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
	}
	
	/**
	 * Decides whether a parent item is kept, given the filter conditions on its child links. A
	 * parent with no child links is always kept.
	 */
	@Override
	protected boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId) {
		if (parentNode.getParentLinkNodeList() == null || parentNode.getParentLinkNodeList().size() == 0)
			return true;
		
		// the first child node that decides settles the result
		Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator();
		while (iter.hasNext()) {
			PubRepLinkrelNode node = iter.next();
			
			// get info 
			String shortName = node.getPubCmRepLinkrel().getShortName();
			// A child link without stored link info or item info keeps the parent.
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null)
				return true;
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
			if (itemInfo == null)
				return true;
			
			// A filtered link that linked no items at all rejects the parent.
			if ((itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0)
					&& pubUtil.nodeHasFilterCondition(node)) {
				// there is no link at all and a filter condition, so this parent item is not valid
				return false;
			}
			
			// Items link to other parents but none to this one: the parent is kept only when this
			// link has no filter condition.
			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash() != null)
				itemList = itemInfo.getLinkedItemListHash().get(parentItemId);
			if (itemList == null || itemList.size() == 0)
				// no item link to this parent, valid only if there is no filter condition
				return pubUtil.nodeHasFilterCondition(node) == false;
			
			// check if the filtered child item also valid
			Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
			// The parent is kept as soon as one linked child passes the same test recursively. If
			// none does, the next child link is tried, and once all are exhausted the parent is
			// dropped.
			while (itemIter.hasNext()) {
				CustomRepositoryItem item = itemIter.next();
				if (filteredNodeHasItem(node, item.getItemId()))
					return true;
			}
		}
		
		return false;
	}

	@Override
	protected void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item) throws Exception {
		// Writes the keys straight to the output, without a buffer and outside batch mode.
		outputItemPk(node, item, null, false);
	}

	private void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		String shortName = node.getPubCmRepLinkrel().getShortName();
		// Key fields come from the repository bound in the context map; without it, or without its
		// key map, nothing is written.
		MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
		if (repoObj == null)
			return;
		
		HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
		if (pkFmtAttrMap == null)
			return;
		
		// Key positions are looked up as keys 1 to the map's size; a position without a format
		// attribute or value gets outputValueForNull.
		for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
			BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
			String value = null;
			if (fmtAttr != null) {
			    CustomFormatAttrValue cfav = item.getItemMap().get("F_" + fmtAttr.getFormatAttrId());
			    if (cfav != null)
				    value = cfav.getValue();
			}
			if (value == null || value.length() == 0)
				value = outputValueForNull;
			
			// The tag is the PK tag constant, then the position, then the link short name, so
			// position 1 of link prod gives the constant followed by 1prod.
			String tag = EPIMConstants.XML_TAG_PK + i + shortName;
		    pubXmlUtil.writeItemXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
		}
	}
	
	/**
	 * Turns the rows of a temporary results table into minimal items holding only linked item ids.
	 * Each one passes through setupItemDataFromMultiRepoInXml, which fills itemCache and the link
	 * info.
	 */
	@Override
	protected void setupItemDataFromMultiRepoInTable(String tableName,
			HashMap<Long, CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode,
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet, HashMap<String, String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet, BuserPreference convertedUserPref, Bsession bsession) throws CatalogException, Exception {
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			// The connection is ended through closeIfLocal in the finally block.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String colNameStr = "item_id";
			HashMap<Long, String> colNameHash = new HashMap<Long, String>();
			// One column per user-preference level, named link plus the link id plus _item_id, so
			// link 42 reads column link42_item_id.
			if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null && convertedUserPref.getBuserPrefLevels().size() != 0) {
				Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
				while (iter.hasNext()) {
					BuserPrefLevel level = iter.next();
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
					colNameStr += "," + col;
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			}
			
			// select all data from temp table
			String query = "SELECT * from " + tableName;
			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();
			// Each row becomes an item with ITEM_ID as its id, plus one entry per level named L_
			// plus the link id plus :ITEM_ID, holding the linked id as text.
			while (rs.next()) {
				// create item object
				CustomRepositoryItem customItem = new CustomRepositoryItem();
				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);
				
				HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
				String textValue = null;
				
				// create itemMap for each link id
				Iterator<Long> iter = colNameHash.keySet().iterator();
				while (iter.hasNext()) {
					Long linkId = iter.next();
					String col = colNameHash.get(linkId);
	    			// wasNull has to be checked right after getInt; a SQL NULL becomes an empty
	    			// string rather than 0.
	    			int intVal = rs.getInt(col);
	            	if (! rs.wasNull()) {
	            		textValue =  String.valueOf(intVal);
	            	} else {
	            		textValue = "";
	            	}
	            	String value = textValue;
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);
					itemMap.put(linkedItemIDName, formatAttrValue);
				}
				customItem.setItemMap(itemMap);
	  		
		  		// clear repLinkRelInfoHash
	  			pubUtil.clearItemInfo(repLinkRelInfoHash);
				
				// Link info is cleared before each row, and the row is set up with attribute data
				// marked as not included.
				setupItemDataFromMultiRepoInXml(customItem, false, itemCache, rootNode, 
						publication, false, publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The result set, statement and connection are closed in that order. A failure closing
			// the connection is ignored, while the other two closes can still throw.
			if (rs != null) rs.close();
			if (pst != null) pst.close();
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			} catch (Exception ex) {
			}
		}
	}
}
