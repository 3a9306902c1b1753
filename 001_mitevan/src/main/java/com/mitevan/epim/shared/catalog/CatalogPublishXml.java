/*
 * Writes a catalog publication as one XML document. publishData opens the output through
 * PubXmlUtil and writes a data-model section naming each repository in the link tree. It then
 * reads root items from an input file, a publication hierarchy or a saved set/search, and closes
 * the document with </Root>. For each root item, the item is loaded by id and its flat attribute
 * map is split per linked repository into repLinkRelInfoHash, keyed by link short name and then by
 * parent item id. Items that filteredNodeHasItem rejects are dropped, and outputItemData walks the
 * PubRepLinkrelNode tree to write attributes, code descriptions, association groups, dynamic
 * attributes, images and child items. Saved-set jobs only queue batches of item ids:
 * publishDataBatch later reloads the job's output, log writer and link info from PublishJobSetting
 * by job id, and finalizeMultiThread runs the custom callout and closes the document.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.CatalogRepoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import java.util.List;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.Calendar;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.LinkedHashSet;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.model.BlinkRelationship;
import java.util.Set;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Publishes catalog data as XML: sets up the publish output, writes the metadata and
 * item data for a job, and finishes the output.
 */
public class CatalogPublishXml {
    /**
     * Component key passed to CatalogException when closing the output file fails at the end of
     * publishData.
     */
    protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";
    
    protected Locale locale = Locale.US;

    /**
     * Singletons looked up once when the class loads and shared by every instance; the logger
     * writes under the io logger name, separate from the per-job log file in logFileWriter.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = CatalogPublishXml.logManager.getLogger("com.mitevan.epim.io");
    
    /**
     * Facades used as static helpers: rdf_ loads items and taxonomy trees, rlf_ fetches linked
     * items for large node trees, profilef_ resolves code sets, code set details and dynamic
     * association attributes, and savedSetFacade manages the temporary saved set used when
     * publishing from a file.
     */
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
    protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
    protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
    protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
    protected static PubFacade pubf_ = PubFacade.getInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getInstance();
    protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();
    protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
    protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    /**
     * Registry of per-job state keyed by job id; publishData and the saved-set path store the
     * output, hierarchy data and link maps here, and the batch methods read them back by the same
     * id.
     */
    protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
    /**
     * Shared helper instances: pubUtil handles logging, abort checks, history updates, image
     * lookup and file copies, while pubXmlUtil performs every write into pubOutput.
     */
    protected static PubUtil pubUtil = new PubUtil();
    protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();
    
    /**
     * Session passed to every facade call and to message lookups; set once in the constructor.
     */
    private Bsession bsession;

	/**
	 * Collects the id of every root and linked item placed into the per-item link info by the
	 * setup methods; entries accumulate across all items handled by this instance.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	/**
	 * Set is cleared for each new item. This is to hold unique item linked record data in order to write one to XML.
	 */
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
    /**
     * Passed together with outputImagePathSet to pubUtil.copyImageFile on every image copy.
     */
    private HashSet<String> outputImageSet = new HashSet<String>();
 //to check if output zip contains image with same value(this can happen when same image file is referenced by different items)
	private HashSet<String> outputImagePathSet = new HashSet<String>();
	/**
	 * dynamic attribute map by dynamic assoc id; the inner map's key is the dynamic control
	 * list value, its value is the BformatAttr map ordered by dim order.
	 */
	private HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>> dynamicAttrFNameHashByDynAssocId = null;
    
//	for output to xml & csv result
	private PubOutput pubOutput=null;
    /**
     * Per-job log written through pubUtil.writeLog; publishDataBatch swaps it for the writer
     * stored for the job so batch messages land in the same log.
     */
    private PrintWriter logFileWriter = null;
	/**
	 * Value written for the attribute tag when an empty or null value is published to XML.
	 */
	private String outputValueForNull = " ";
    /**
     * Carries the abort state between checks: pubUtil.jobAborted receives the current value and
     * returns the new one, and every loop that sees true returns or breaks out.
     */
    private boolean jobAborted = false;
	/**
	 * Whether multi-language and repeatable data is output at the lower level.
	 */
	private boolean multiLangInLowerLevel = true;
    /**
     * Options for linked-item lookups in large node trees; the constructor turns on language
     * attributes so translated values come back with the linked items.
     */
    private SearchOption searchOption = null;
    
    /**
     * Binds the per-call log writer and session, then reads two configuration switches that change
     * how empty and multi-language values are written for the life of this instance.
     */
    public CatalogPublishXml(PrintWriter pw, Bsession session) {
    	
        this.bsession = session;
    	this.logFileWriter = pw;
    	
    	// A value of "no" (any case) makes empty values publish as an empty string instead of the
    	// default single space; any other value or a missing key keeps the space.
    	String outputSpace = env.getConfig("publish.output.space.for.null");
    	if(outputSpace != null && outputSpace.equalsIgnoreCase("no")){
    		outputValueForNull = "";
    	}
    	// Only "false" (any case) switches multi-language and repeatable output to sibling tags
    	// carrying a lang attribute; otherwise values nest under one tag with per-language value
    	// elements.
    	String multiLangInLowerLevelStr = env.getConfig("publish.xml.multi.lang.in.lower.level");
    	if(multiLangInLowerLevelStr != null && multiLangInLowerLevelStr.equalsIgnoreCase("false")){
    		this.multiLangInLowerLevel=false;
    	}
    	// Built once per instance and reused for every large-node-tree linked item query in
    	// outputItemData.
    	searchOption = new SearchOption();
    	searchOption.setIncludeLangAttr(true);
    }
    
	public PubOutput getPubOutput() {
		return pubOutput;
	}

	protected void setPubOutput(PubOutput pubOutput) {
		this.pubOutput = pubOutput;
	}
    
    /**
     * Returns the root node of the link tree, or null when pubContext is null. Jobs take their
     * PubOutput from PublishJobSetting, while direct calls build one that buffers into outputBuf.
     * After metadata and the chosen source are written, the document is closed here unless the job
     * is a batch job, whose output stays open for finalizeMultiThread.
     */
    public PubRepLinkrelNode publishData(
    		BpubContext pubContext,
	    	MasterRepositoryObject rootRepositoryObj,
	    	BtextSearchConfig pendingDateTextSearchConfig,
	    	Bpublication publication,
	    	String publishInputFQName, //input file path
	    	PubSpecObj pubSpecObj,
	    	PubDamInfo damInfo,
	    	String publishFileName,
	    	String fullPathDirToZip,
	    	HashSet<Long> publicationDeatilItemIdSet,
	    	Long userRepoTypeInd,
	    	BjobHistory publishHistoryVO,
	    	PubTotal pubTotal,
	    	StringBuffer outputBuf,
	    	PublishJobSettingObj jobSettingObj) throws Exception {
    	
    	logger.log(Level.INFO, "Enter");
    	
    	// Leaves before any output is created, so there is nothing to close in this case.
    	if (pubContext == null) {
    		return null;
    	}
    	
    	Long jobId = null;
    	PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
    	BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
    	// The link info map comes from the caller's setting object and is used by all setup and
    	// output methods for this call.
    	repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();
    	
    	// A fresh code-set detail cache for this call, keyed by code set id and then by code
    	// value; outputXmlItemData fills it on misses so each code is looked up once per cache.
    	HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = new HashMap<Long, HashMap<String, CodeSetDetailObject>>();
    	jobSettingObj.setCodeDetailHash(codeDetailHash);
    	
    	// For a job, the history record's job id is the key into PublishJobSetting for output,
    	// source and settings.
    	if (pubSpecObj.isJob()) {
    		jobId = publishHistoryVO.getBjob().getJobId();
    		pubOutput = jobSetting.getPubOutput(jobId);
    		Integer pubSource = jobSetting.getPubSource(jobId);
		
    		// Saved-set jobs are marked as batch jobs, so the finally block below leaves the
    		// document open and finalizeMultiThread closes it after the queued batches.
    		if(pubSource.intValue() == 2){ // Saved Set
    			jobSetting.setBatchJob(jobId, true);
    		} else {
    			// Other sources run entirely inside this call, so the job is stored as processing
    			// with batch indicator 0 before any item is written.
    			Bjob job = publishHistoryVO.getBjob();
    			job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
    			job.setBatchInd(new Long(0));
    			jobsFacade.storeJob(job, bsession);
    		}
		
    		// The job's stored setting object replaces the one passed in, so the source methods
    		// below work on the state registered for the job id.
    		jobSettingObj = jobSetting.getPublishJobSetting(jobId);
    	} else {
    		// Outside a job, output is collected in memory through the caller's buffer, which
    		// doCustomCallout later hands to the callout.
    		pubOutput  = new PubOutput();
    		pubOutput.setOutputBuf(outputBuf);
    	}

    	try {
    		// Must run before outputMetaData, because every later writeXml targets the output it
    		// prepares.
    		pubXmlUtil.initXmlFile(pubOutput, pubSpecObj, publishFileName, fullPathDirToZip, publication, outputBuf, bsession, logFileWriter);
    		 
    		/*****Output MetaData*****/
    		outputMetaData(rootNode, true, null);
    		
    		logger.log(Level.INFO, "Start processing csv file.");
    		// Source order matters: a non-empty input file path wins, then a publication hierarchy
    		// id, and only then the saved set or search criteria.
    		if(publishInputFQName != null && publishInputFQName.length() != 0){				//input file
    			publishOutputDataFromFile(jobSettingObj, publishInputFQName, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, userRepoTypeInd);
    		}else if(pubSpecObj.getPublicationHierarchyId() != null){	//hierarchy
        		publishOutputDataFromHierarchy(jobSettingObj, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
    		}else{ //Saved Set
    			publishOutputDataFromSavedSet(jobSettingObj, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
    		}
	 		
    		// A last abort check after the source loop; an aborted job skips the callout but the
    		// finally block still closes a non-batch output.
    		jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
    		if(jobAborted){
    			return rootNode;
    		}
	    	 
    		// Batch jobs run the callout in finalizeMultiThread instead, once all batches have
    		// been written.
    		if(pubSpecObj.isJob() && ! jobSetting.isBatchJob(jobId)){
    			doCustomCallout(pubSpecObj, pubContext, publishHistoryVO);
    		}
		         
    	} catch (Exception e){
    		throw e;
    		
    	} finally{
			// Closes the document for direct calls and non-batch jobs even when an exception is
			// propagating; a failure while closing is rethrown as a CatalogException with the
			// catalog.error.publish key.
			if(pubOutput != null && (!pubSpecObj.isJob() || !jobSetting.isBatchJob(jobId))){
				pubXmlUtil.writeXml("</Root>", pubOutput);
				try{
					pubUtil.closeOutputFile(pubOutput);
				}catch (Exception e) {
					Object[] vargs = {};
					throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, e, bsession);
				}
			}
		}
  
    	return rootNode;
	}

	/**
	 * Entry point for one queued batch. It restores the job's output, log writer, image path set
	 * and link info into this instance before delegating, so it must run on an instance whose job
	 * state was stored under the same job id.
	 */
	public void publishDataBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException{
		
		Integer pubSource = jobSetting.getPubSource(jobId);
		pubOutput = jobSetting.getPubOutput(jobId);
		logFileWriter = jobSetting.getLogFileWriter(jobId);
		outputImagePathSet = jobSetting.getOutputImagePathSet(jobId);
		HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
		
		// Each stored entry is wrapped in a new PubRepLinkrelInfoObj, so per-item changes made
		// during this batch go to objects owned by this call rather than to the job's stored map.
		repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		if(jobRepLinkRelInfoHash != null){
			Iterator<String> iter = jobRepLinkRelInfoHash.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				PubRepLinkrelInfoObj infoObj = new PubRepLinkrelInfoObj(jobRepLinkRelInfoHash.get(key));
				repLinkRelInfoHash.put(key, infoObj);
			}
		}
		// An unknown job returns here, after the fields above have already been reassigned.
		if(pubSource == null){ //pub job not found!
			return;
		}
			
		// Only saved-set jobs (source 2) are processed in batches; any other source value does
		// nothing.
		if(pubSource.intValue() == 2){ // Saved Set
  
	        publishDataFromSavedSetBatch(jobId, batchId, itemIdList);
		}
	}
	
	/**
	 * Process one batch of a Saved Set publish job.
	 * @param jobId
	 * @param batchId
	 * @param batchItemIdList
	 * @throws CatalogException
	 */
    public void publishDataFromSavedSetBatch(Long jobId,Long batchId,ArrayList<Long> batchItemIdList)throws CatalogException{
 
    	clearOutputRecordHash();
    	
    	// All publish state is read back from PublishJobSetting under the job id;
    	// publishOutputDataFromSavedSet stored the print hierarchy, link map and code-set path map
    	// there before sending the batches.
    	PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
    	PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
    	jobSetting.getPubContext(jobId);
    	BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(jobId);

    	BcodeSet printHierarchy = jobSetting.getPrintHierarchy(jobId);
    	Bpublication publication = jobSetting.getPublication(jobId);
    	HashSet<Long> publicationDeatilItemIdSet = jobSetting.getPublicationDeatilItemIdSet(jobId);
    	HashMap<String, String> linkIdToShortNameHash= jobSetting.getLinkIdToShortNameHash(jobId);
    	jobSetting.getPendingDateTextSearchConfig(jobId);
    	HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSetting.getAttrValueCodeSetHash(jobId);
    	PubTotal pubTotal = jobSetting.getPubTotal(jobId);
    	
        // Needs pubOutput to be set already, which publishDataBatch does before calling this
        // method.
        String fullPathDirToZip = pubOutput.getFullPathDirToZip();
        jobSetting.getDamInfo(jobId);
        BjobHistory jobHistory = jobSetting.getHistoryVO(jobId);
        // When true, processMainItem renders each item into its own buffer and writes it to the
        // shared output as one piece.
        boolean isBatchJob = jobSetting.isBatchJob(jobId);
        
    	PublishJobSettingObj jobSettingObj= jobSetting.getPublishJobSetting(jobId);
    	MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
    	
    	Bprofile profile = rootRepo.getMasterRepository().getBprofile();
	  	 // The catalog implementation chosen by the root profile's format type code is passed to
	  	 // every item load below.
	  	 BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
        // Counts items since the last abort check; with a check count of 100, the check and a
        // progress update run on the 101st item and the counter restarts from 0.
        int checkCount = 0;
        // Running Product_Sort counter per print-hierarchy value, local to this batch, so
        // numbering restarts at 0 in every batch.
        HashMap<String, Long> prodSortHash = new HashMap<String, Long>(); 	
        // The try wraps the whole loop, so one failing item ends the rest of the batch; the error
        // is counted once and logged.
        try {
			Iterator<Long> iter = batchItemIdList.iterator();
			while(iter.hasNext()){
				checkCount ++;
				// Aborting returns immediately, without the final progress update after the loop.
				if(checkCount > pubUtil.getCheckAbortCount()){
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(jobHistory, logFileWriter, jobAborted, bsession);
					if(jobAborted){
						return;
					}
					pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);
				}
				// Clear the output records before each main item
				clearOutputRecordHash();
				Long mainItemId = iter.next();
				
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);
				// Loads the single root item; the result arrives either as an in-memory list or as
				// a temporary results table named in the list object.
				CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, 
					null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
		    	ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
				// Treated as not found only when there is neither a results table nor any
				// in-memory item; the id is logged and skipped.
				if(!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)){
					pubUtil.writeLog(this.logFileWriter,MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.record.not.found", bsession),mainItemId));
					continue;
				}
				
				CustomRepositoryItem mainItem = null;
				Cache<Long, CustomRepositoryItem> itemCache = null; 
				// Table results need a cache so the setup can load full root and linked items
				// through rdf_.getItem, and each table row becomes one setup pass.
				if(mainItemListObj.getResultsInTable()){
			    	int itemCacheSize = pubUtil.getItemCacheSize(bsession);
					itemCache = Caffeine.newBuilder().
					maximumSize(itemCacheSize).
					initialCapacity(itemCacheSize).build();
        
					setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, 
						rootNode, 
						publication, publicationDeatilItemIdSet, 
						linkIdToShortNameHash, publishedItemIdSet,
						convertedUserPref,
						bsession);
					
					// The temporary results table is dropped right after its rows have been read
					// into the link info.
					DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
				}else{
    	  
					if(mainItemList != null){
						// Items returned without attribute data get a cache, so setup fetches
						// their full data by id; items that already carry data are used as they
						// are.
						if(!mainItemListObj.getAttrDataIncluded()){
					    	int itemCacheSize = pubUtil.getItemCacheSize(bsession);
							itemCache = Caffeine.newBuilder().
							maximumSize(itemCacheSize).
							initialCapacity(itemCacheSize).build();
						}
	    				
						Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
						while(itemIter.hasNext()){
							mainItem = itemIter.next();
							// Resets the per-item link info before each returned row is set up.
							pubUtil.clearItemInfo(repLinkRelInfoHash);
							setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode, 
								publication, false, publicationDeatilItemIdSet, 
								null, null, 
								linkIdToShortNameHash, 
								publishedItemIdSet, 
								null, 
								bsession);

						}
					}
				} 	
				
				// Skips the item when a child node with a filter condition has no linked item for
				// it.
				if(!filteredNodeHasItem(rootNode, mainItemId)){
					continue;
				}
				// With a cache, the full root item loaded during setup replaces the last list
				// entry as the item written out.
				if(itemCache != null)
					mainItem = itemCache.getIfPresent(mainItemId);
				LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
				
				if(printHierarchy != null){
					String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;
					
					hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(),
								mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					
					if(attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0){
						codeSetDetailList =  attrValueCodeSetHash.get(hierarchyValue);
					}

				// Concatenates "C" plus each code set detail id along the item's hierarchy path;
				// details 12 then 40 give "C12C40", the same id printCodeSetTree writes for that
				// category.
				String idPath = "";
    			if(codeSetDetailList != null &&  codeSetDetailList.size() != 0){
    				for(int i=0; i<codeSetDetailList.size(); i++){
    					BcodeSetDetail codeDetail = codeSetDetailList.get(i);
    					idPath += "C"+codeDetail.getCodeSetDetailId();
    				}
    			}
				printHierTagHash.put("SubCategory_ID", idPath);
				
				// The first item seen for a hierarchy value gets 0, the next 1, and so on; items
				// with no value share the null key and one counter.
				Long prodSort = prodSortHash.get(hierarchyValue);
				if(prodSort == null){
					prodSort = new Long(0);
				}else{
					prodSort = prodSort + 1;
				}
				
				prodSortHash.put(hierarchyValue, prodSort);
				printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
			}
				
				// Output goes through the per-item buffer when isBatchJob is true, keeping one
				// item's XML together in the shared output.
				processMainItem(mainItem, rootNode, jobSettingObj, 
						publicationDeatilItemIdSet, null,null, fullPathDirToZip, pubTotal, 
						printHierTagHash, linkIdToShortNameHash, isBatchJob);
				// Clears the link info again after output so the next item starts from empty
				// linked-item lists.
				pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);
		    }

            pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);
		
    } catch (CatalogException ce){
	    	pubTotal.incrementErrorCount();
	    	pubUtil.writeLog(logFileWriter,"Error: " + ce.getNestedMessages());
	    	logger.log(Level.SEVERE, ce.getNestedMessages());
 
	    } catch (Throwable ex){
	    	pubTotal.incrementErrorCount();
	    	pubUtil.writeLog(logFileWriter,"Error: " + ex.getMessage());
	    	pubUtil.writeLog(logFileWriter,ex);
	    }
	}
	
	/**
	 * Completes a batch job once its batches are done: the callout sees the finished data first,
	 * then the closing Root tag is written and the output is closed, mirroring the finally block
	 * of publishData for non-batch runs.
	 */
	public void finalizeMultiThread(Long jobId) throws Exception{
		
		PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
		BpubContext pubContext = jobSetting.getPubContext(jobId);
		pubOutput = jobSetting.getPubOutput(jobId);
		BjobHistory historyVO = jobSetting.getHistoryVO(jobId);
		
		// Runs before the close so the callout can still use the data writer or buffer.
		doCustomCallout(pubSpecObj, pubContext, historyVO);
		if(pubOutput != null){
			pubXmlUtil.writeXml("</Root>", pubOutput);
			pubUtil.closeOutputFile(pubOutput);
		}
	}

	/**
	 * Publish output from a file generated from Enable export.
	 */
	private void publishOutputDataFromFile(PublishJobSettingObj jobSettingObj, String publishInputFQName,
			PubRepLinkrelNode rootNode, BuserPreference convertedUserPref, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Long userRepoTypeInd)
			throws Exception {
		// Temporary saved set created on the first product that lists sub-items and deleted in the
		// finally block; the two related variables are filled at the same time.
		BsavedSet enableItemSavedSet = null;
		BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
		Long useItemRepoId = null;
		logger.log(Level.INFO, "Enter");

		pubUtil.writeLog(logFileWriter, new StringBuilder("Publish from file ").append(publishInputFQName).append(".")
				.toString());

		try {// Read file to get print hierarchy structure

			LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<>();

			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash =
					new LinkedHashMap<>();

			// Fills printHier with the code tree and prodPKHash with idPath, then product sort
			// key, then product from the file, and returns the deepest code level used for
			// placeholder categories.
			int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash,
					bsession);

			// The print hierarchy is written before any item, so items' SubCategory_ID tags can
			// refer to ids already present in the document.
			outputPrintHierarchyFromFile(printHier, maxCodeLevel, jobSettingObj.getPubSpecObj()
					.isOutputNullAttrValue(), prodPKHash);

			if (prodPKHash == null || prodPKHash.size() == 0)
				return;

			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(),
					bsession);

			// Null outside a job; the link map lookup then uses a null key.
			Long jobId = (publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null);
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			int checkCount = 0;
			String printHierarchyValueStr = null;

			// The tag value field contain the list of items under this tag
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
						if (jobAborted) {
							return;
						}

						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal
								.getProcesCount()), bsession);
					}

					// The inner map's key is written as the item's Product_Sort, so ordering comes
					// from the file rather than from a running counter.
					String prodSort = prodIter.next();
					ItemFromEnableFile productFromFile = prodHash.get(prodSort);

					// Clear output hash
					clearOutputRecordHash();

					// There could be different search criteria on the same print hierarchy so
					// create a Savedset if using search key from file
					BuserPreference userPref = convertedUserPref;

					// Products with sub-items are published through a saved set holding exactly
					// those items, so the user preference picks up only the listed items.
					HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
					if (itemHash != null && itemHash.size() != 0) {
						// Created once per call: the repository of the first saved-set repo entry
						// becomes the item repository, and the job's converted preference is read
						// back after the saved set exists.
						if (convertedUserPrefWithEnableItemSavedSet == null) {
							enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(jobSettingObj
									.getPubSpecObj(), rootNode, userRepoTypeInd, bsession);

							if (enableItemSavedSet.getBsavedSetRepos() != null) {
								Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos()
										.iterator();
								if (repoIter.hasNext()) {
									BsavedSetRepo savedSetRepo = repoIter.next();
									useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
								}
							}
							// Requires a job history, since the job id comes from it.
							convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob()
									.getJobId());
						}
						userPref = convertedUserPrefWithEnableItemSavedSet;

						Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
						List<HashMap<Long, String>> itemPkLists = new ArrayList<>();

						while (itemIter.hasNext()) {
							ItemFromEnableFile itemFromFile = itemIter.next();
							itemPkLists.add(itemFromFile.getPkHash());
						}

						// Replaces the saved set's contents with this product's item primary keys
						// before the item is loaded.
						if (enableItemSavedSet != null)
							savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(),
									itemPkLists, useItemRepoId, bsession);
					}

					// Set the key/value hash tage
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<>();
					// The file's idPath and sort key become the SubCategory_ID and Product_Sort
					// tags written inside the item.
					printHierTagHash.put("SubCategory_ID", idPath);
					printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

					try {
						MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
						HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
						// Resolves the product's primary keys to item ids in the root repository,
						// restricted to the node's saved sets; when several ids match, only the
						// first is published.
						ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, rootRepoObj
								.getMasterRepository().getRepositoryId(), rootNode.getSavedSetListAsSavedSet(),
								bsession);
						if (itemIdList == null || itemIdList.size() == 0) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env
									.getMessageByLocale("catalog.publish.record.not.found", bsession), rdf_
									.getPriKeyString(priKeysMap)));
							continue;
						}

						// Get item record using this itemId.
						Long mainItemId = itemIdList.get(0);
						// Trims the list so only the first matching id is loaded.
						if (itemIdList.size() > 1) {// trim it to be 1 item
							itemIdList = new ArrayList<>();
							itemIdList.add(mainItemId);
						}

						// Uses userPref, which is the saved-set preference when the product listed
						// sub-items.
						CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(
								rootRepo, itemIdList, null, null, profile, userPref, true, baseCatalog, null,
								true, true, bsession);

						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
								.getItemsCustomRepostoryItemList();

						if (!mainItemListObj.getResultsInTable()
								&& (mainItemList == null || mainItemList.size() == 0)) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env
									.getMessageByLocale("catalog.publish.record.not.found", bsession),
									mainItemId));
							continue;
						}

						CustomRepositoryItem mainItem = null;
						Cache<Long, CustomRepositoryItem> itemCache = null;

						if (mainItemListObj.getResultsInTable()) {
							int itemCacheSize = pubUtil.getItemCacheSize(bsession);
							itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(
									itemCacheSize).build();
							setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(),
									itemCache, rootNode, jobSettingObj.getPublication(),
									publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet,
									convertedUserPref, bsession);

							// Drop the table
							DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
						} else if (mainItemList != null) {
							if (!mainItemListObj.getAttrDataIncluded()) {
								int itemCacheSize = pubUtil.getItemCacheSize(bsession);
								itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize)
										.initialCapacity(itemCacheSize).build();
							}
							Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();

							while (itemIter.hasNext()) {
								mainItem = itemIter.next();
								pubUtil.clearItemInfo(repLinkRelInfoHash);
								setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode,
										jobSettingObj.getPublication(), false, publicationDeatilItemIdSet,
										null, null, linkIdToShortNameHash, publishedItemIdSet, null, bsession);
							}
						}

						// Skip the item if the filtered subtree holds no item
						if (!filteredNodeHasItem(rootNode, mainItemId)) {
							continue;
						}

						// Only products that resolve and pass the filter count toward the item
						// total.
						pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);
						// Without attribute data the list entry holds no values, so the full item
						// loaded into the cache during setup is used.
						if (!mainItemListObj.getAttrDataIncluded()) {
							mainItem = itemCache.getIfPresent(mainItemId);
						}
						processMainItem(mainItem, rootNode, jobSettingObj, publicationDeatilItemIdSet, null,
								printHierarchyValueStr, fullPathDirToZip, pubTotal, printHierTagHash,
								linkIdToShortNameHash, false);
					} catch (CatalogException ce) {
						// Errors are caught per product, logged with its primary key string, and
						// the loop continues with the next product.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(pkStr).append(": ")
								.append(ce.getNestedMessages()).toString());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					} catch (Throwable ex) {
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(pkStr).append(": ")
								.append(ex.getMessage()).toString());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}// While for product in the tag
			}
		}

		catch (Exception e) {
			throw e;
		} finally {
			// The temporary saved set is removed even on failure; a delete error is only logged.
			if (enableItemSavedSet != null) {
				try {
					savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
				} catch (Exception e) {
					pubUtil.writeLog(logFileWriter, new StringBuilder("Error deleting Enable temp savedSet ")
							.append(enableItemSavedSet.getName()).toString());
				}
			}
		}
	}

	/**
	 * Publish from savedSet
	 */
	private void publishOutputDataFromSavedSet(PublishJobSettingObj jobSettingObj, PubRepLinkrelNode rootNode,
			BuserPreference convertedUserPref,
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO,
			PubTotal pubTotal) throws Exception {
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		JMSConnectionCustomObj jmsConnectionCustomObj = null;
		try {
			List<Long> itemIdSet = null;
			PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

			// Get item from search criteria, if any
			itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj, jobSettingObj.getPubContext()
					.getValidationLevelInd(), repLinkRelInfoHash, bsession);
			// The root item ids come from the job's search criteria at the context's validation
			// level; none found ends the call after a log line.
			if (itemIdSet == null || itemIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}

			// Records the total to process and zero processed before any output, so progress
			// updates below are relative to this total.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()),
					new Long(0L), bsession);
			pubTotal.setItemTotal(itemIdSet.size());

			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			BcodeSet printHierarchy = null;
			int maxCodeLevel = 0;
			// The print hierarchy is optional; without it no taxonomy is built and items carry no
			// hierarchy tags.
			if (pubSpecObj.getPrintHierarchyId() != null) {
				printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
				pubUtil.writeLog(logFileWriter, new StringBuilder("Publication print hierarchy is ").append(
						printHierarchy == null ? "" : printHierarchy.getName()).toString());
				Long jobId = null;
				if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
					jobId = publishHistoryVO.getBjob().getJobId();
				}
				// Get Printhierarchy tree with attribute value.
				CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode
						.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), itemIdSet,
						bsession);
				// The tree maps each hierarchy attribute value to its list of code set details
				// along the path, and reports the deepest level for placeholder output.
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
			}

			// Returns without writing when no item has a hierarchy value.
			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj
					.isOutputNullAttrValue());

			// Direct calls publish every item in this thread and return; only jobs go on to batch
			// messaging.
			if (!pubSpecObj.isJob()) {
				publishItem(jobSettingObj, itemIdSet);
				return;
			}

			Long jobId = (publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null);
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			// Need to set publication related info back into the job setting for later use
			jobSetting.setPrintHierarchy(jobId, printHierarchy);
			// Stored for the batch workers, which read the print hierarchy and code-set path map
			// back by job id in publishDataFromSavedSetBatch.
			jobSetting.setLinkIdToShortNameHash(jobId, linkIdToShortNameHash);
			jobSetting.setAttrValueCodeSetHash(jobId, attrValueCodeSetHash);

			// Send items to sub jobs in batches of PubUtil.PAGE_SIZE
			int checkCount = 0;
			// Batches are numbered from 1; with a page size of 500 and 1201 items, batches 1 and 2
			// hold 500 ids and batch 3 holds 201.
			long batchId = 0L;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<>();
			Iterator<Long> iter = itemIdSet.iterator();
			// One JMS connection is used for all batch messages and closed in the finally block;
			// errors while closing are ignored.
			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
			while (iter.hasNext()) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;

					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) {
						return;
					}
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal
							.getProcesCount()), bsession);
				}

				Long itemId = iter.next();

				itemInPatch++;
				itemIdList.add(itemId);

				// A batch is sent when it is full or when the last id has been added, so a partial
				// final batch is never lost.
				if (itemInPatch >= PubUtil.PAGE_SIZE || !iter.hasNext()) {
					if (itemIdList != null) {
						batchId++;
						logger.log(Level.FINE, new StringBuilder("Send notification of batchid=").append(
								batchId).toString());
						// Messages are sent only when a job history exists; the call carries the
						// job id, the batch number and the id list.
						if (publishHistoryVO != null) {
							JobsFacade.getInstance().sendBatchMessage(publishHistoryVO.getBjob().getJobId(),
									37, new Long(batchId), itemIdList, bsession,
									jmsConnectionCustomObj);
						}
					}

					// The log is flushed per batch, and a new list is started because the sent
					// list was handed to the message.
					pubUtil.flushLog(logFileWriter, null);
					itemInPatch = 0;
					itemIdList = new ArrayList<>();
				}
			}

			pubUtil.writeLog(logFileWriter, new StringBuilder("Created ").append(batchId)
					.append(" batch jobs.").toString());
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs after both success and failure, so the connection never outlives this call.
			if (jmsConnectionCustomObj != null) {
				try {
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				} catch (Exception e) {
					// No need to tell anyone
				}
			}
		}
	}

    /** 
     * publish from SavedSet or TextSearchConfig data
     * 
     */
    private void publishOutputDataFromHierarchy(PublishJobSettingObj jobSettingObj, 
    		PubRepLinkrelNode rootNode, BuserPreference convertedUserPref,
    		HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal) throws Exception {
    	
    	pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
    	
		try {
		    HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			
			int maxCodeLevel = 0;
			BcodeSet pubHierarchy = null;
			PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
			// publishData only calls this method when the id is set; this check also guards other
			// callers.
			if (pubSpecObj.getPublicationHierarchyId() == null) {
				pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy id is null");
				return;
			}
			
	        // The publication hierarchy is loaded as a code set; a missing one ends the call after
	        // logging its id.
	        pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), this.bsession, false, false); 
			if (pubHierarchy == null) {
				pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy not found for id " + 
						pubSpecObj.getPublicationHierarchyId());
				return;
			}
			
	        // Resolves where the hierarchy's item assignments are kept for the root repository; an
	        // invalid result ends the call with its error message.
	        CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);

	        if (!catRepoInfo.isValid()) {
	            // error
	        	pubUtil.writeLog(logFileWriter, "Error loading Catalog repository info: " + catRepoInfo.getErrMsg());
	            return;
	        }
                
            // get all products for filtering
        	HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy, 
        			pubSpecObj.getPublicationHierarchyStartNode(),
        			rootNode.getSavedSetList());
        	
        	// The id set is used for the total count and the taxonomy tree, while the ordered list
        	// fetched below drives the output order.
        	if (allProdIdSet == null || allProdIdSet.size() == 0) {
        		pubUtil.writeLog(logFileWriter, "No record found.");
        		return;
        	}
        	
        	// Records the total before output, with processed starting at zero.
        	pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()), new Long(0), bsession);

    		Long jobId = null;
    		if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
    			jobId = publishHistoryVO.getBjob().getJobId();
    		}
            // Unlike the saved-set path, the tree is always built here, because the publication
            // hierarchy doubles as the print hierarchy.
            CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId,
            		rootNode.getLinkedRepo(), pubHierarchy,
            		pubSpecObj.getPrintHierarchyFmtAttr(), allProdIdSet, this.bsession);
                
            if (taxonomyTreeObj != null) {
                maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
                attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
            }

    		outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());
	        
	        HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
	        	
	        int checkCount = 0;
	        HashMap<String, Long> prodSortHash = new HashMap<String, Long>();
	        // Fetches the same root items as an ordered list limited to the configured start node
	        // and the node's saved sets.
	        ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(catRepoInfo, pubHierarchy, 
        			pubSpecObj.getPublicationHierarchyStartNode(), 
        			rootNode.getSavedSetList(), true);

	        // An abort breaks out of this loop, which ends the method; the caller then sees the
	        // abort flag.
	        for (Iterator<Long> iter = mainItemIdList.iterator(); iter.hasNext();)
	        {
	        	checkCount++;
	        	if (checkCount > pubUtil.getCheckAbortCount()) {
	        		checkCount = 0;
	            	jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, this.bsession);
	                if (jobAborted) {
	                	break;
	                }
	        		pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);	        		
	        	}
	        	
	            // Errors are caught per item, counted and logged, and the loop moves on.
	            try {
	            	clearOutputRecordHash();
	    			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
	    			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
	    			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		        	CustomRepositoryItemList mainItemListObj = null;
		            // Start time for the per-item timing written to the log after the item is
		            // output.
		            long sTime = Calendar.getInstance().getTimeInMillis();

	        		Long mainItemId = iter.next();

		            // 1. get item data
		            // 2. set up the item data for each item
		            // 3. apply filter, then process the main item
		            ArrayList<Long> itemIdList = new ArrayList<Long>();
		            itemIdList.add(mainItemId);
		            mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, 
		            		null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
		            
		            ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
		            if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
		            	pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", this.bsession), mainItemId));
		            	continue;
		            }
		            
		            CustomRepositoryItem mainItem = null;
		            Cache<Long, CustomRepositoryItem> itemCache = null;
		            if (mainItemListObj.getResultsInTable()) {
		                int itemCacheSize = pubUtil.getItemCacheSize(this.bsession);
		        		itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize)
						        		.build();
		                setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), 
		                		itemCache, 
		                		rootNode,
		                		jobSettingObj.getPublication(), 
		                		publicationDeatilItemIdSet, 
		                		linkIdToShortNameHash,
		                		publishedItemIdSet, 
		                		convertedUserPref,
		                		this.bsession);
		                DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
		            } else if (mainItemList != null) {
		                
		                if (!mainItemListObj.getAttrDataIncluded()) {
		                    int itemCacheSize = pubUtil.getItemCacheSize(this.bsession);
		            		itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize)
   						        		.build();
		                }
		            	
		            	for (Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator(); itemIter.hasNext();) {
		            		mainItem = itemIter.next();
							pubUtil.clearItemInfo(repLinkRelInfoHash);
							
							setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode,
			                		jobSettingObj.getPublication(), 
			                		false,
			                		publicationDeatilItemIdSet, 
			                		null,
			                		null, 
			                		linkIdToShortNameHash,
			                		publishedItemIdSet,
			                		null,
			                		this.bsession);		                
			                
		            	} // For loop for itemIter
		            	
		            } // if for itemList
		            
		            // now apply filter to the main item
		            if (!filteredNodeHasItem(rootNode, mainItemId)) {
		            	continue;
		            }
		            
		            // Items loaded without attribute data are replaced by the full item cached
		            // during setup.
		            if (!mainItemListObj.getAttrDataIncluded()) {
	                	mainItem = itemCache.getIfPresent(mainItemId);
	                }
					LinkedHashMap<String, String> printHierTagHash = 
							new LinkedHashMap<String, String>();
					
		            String hierarchyValue = null;
		            ArrayList<BcodeSetDetail> codeSetDetailList = null;
		            // Reads the item's value for the hierarchy attribute; its code set detail path
		            // becomes SubCategory_ID, and an unknown value gives an empty id.
		            hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(),
		            		pubHierarchy.getName(), mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), this.bsession);
		            if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
		            	codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
		            }	
		            String idPath = "";
		            if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
		        		for (int i=0; i<codeSetDetailList.size(); i++) {
		        			BcodeSetDetail codeDetail = codeSetDetailList.get(i);
		        			idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
		        		}
		            }
		            printHierTagHash.put("SubCategory_ID", idPath);		     

		            // product sort starts from zero for each hierarchy value
		            Long prodSort = prodSortHash.get(hierarchyValue);
		            if (prodSort == null) {
		            	prodSort = new Long(0);
		            } else {
		            	prodSort = prodSort + 1;
		            }
		            prodSortHash.put(hierarchyValue, prodSort);
		            printHierTagHash.put("Product_Sort", String.valueOf(prodSort));		            
		            
		        	// Items here are always written straight to the output, never through a
		        	// per-item buffer.
		        	processMainItem(mainItem, rootNode, jobSettingObj,
		        			publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal,
		        			printHierTagHash, linkIdToShortNameHash, false);
	                
		        	// print some more info
		            long diff = (Calendar.getInstance().getTimeInMillis() - sTime)/1000;
		            pubUtil.writeLog(logFileWriter, 
		            		checkCount + " item:" + mainItemId + " Time:" + diff + " row:" + mainItemListObj.getTotalRows() + " item:" + (itemCache == null ? 0 : itemCache.estimatedSize()) +
		            		(mainItemListObj.getResultsInTable() ? "(table)" : ""));
		            
	            } catch (CatalogException ce) {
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
	 * Recursive writer of the data-model section: the first call opens and closes the element and
	 * creates the set of master repository ids, and every nested call shares that set.
	 */
	private void outputMetaData(PubRepLinkrelNode node, boolean firstTime, HashSet<Long> linkedRepoIdSet) throws Exception {
	    if (firstTime) {
	        pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_DATA_MODEL + ">", pubOutput);
			linkedRepoIdSet = new HashSet<Long>();
	    }
			
	    String eleTag = EPIMConstants.XML_TAG_REPOSITORY;
	    // A repository reached through several link paths is listed only once, keyed by master
	    // repository id.
	    if (!linkedRepoIdSet.contains(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId())) {
	        pubXmlUtil.writeXml("<" + eleTag + " " +  
	                "name=\"" + node.getLinkedRepo().getMasterRepository().getName() + "\" " +
	                EPIMConstants.XML_TAG_PROFILE + "=\"" + node.getLinkedRepo().getMasterRepository().getBprofile().getName() + "\"/>", pubOutput);
			linkedRepoIdSet.add(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId());
	    }

	    // Nodes in getParentLinkNodeList are visited depth-first, passing the shared set along.
	    List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		if (children.size() != 0) {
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
     * Writes one root item and its linked items, then counts it as processed. In batch mode the
     * item is built in a local buffer and written and flushed as one block; otherwise
     * outputItemData writes straight to pubOutput.
     */
    private void processMainItem(CustomRepositoryItem mainItem, 
    		PubRepLinkrelNode rootNode, PublishJobSettingObj jobSettingObj,
    		HashSet<Long> publicationDeatilItemIdSet,
    		Long codeSetDetailId, String nodeValue, 
    		String fullPathDirToZip,
            PubTotal pubTotal,
            LinkedHashMap<String, String> printHierTagHash,
            HashMap<String, String> linkIdToShortNameHash, boolean isBatchJob) throws CatalogException, Exception {

    	// Stays null outside batch mode, which makes writeItemXml write directly to the output.
    	StringBuffer outputBuf = null;
    	if (isBatchJob) {
    		outputBuf = new StringBuffer();
    	}
        outputItemData(rootNode, mainItem, jobSettingObj,
            publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip,
            printHierTagHash, outputBuf, isBatchJob);
    	
    	// One write per item, so an item's XML is not split when batches share the job's output.
    	if (isBatchJob) {
    		pubXmlUtil.writeXml(outputBuf == null ? "" : outputBuf.toString(), pubOutput);    		
    		pubXmlUtil.flushXml(pubOutput);
    	}
        
        // Counted after output, so the progress figures in the history reflect items actually
        // written.
        pubTotal.incrementProcesCount();
    }           

	/**
	 * Recursive writer for one node and item: it writes the element wrapper, print-hierarchy tags,
	 * attributes and images, then recurses into each child node with that node's linked items.
	 * Null node or item writes nothing.
	 */
	private void outputItemData(PubRepLinkrelNode node,
		CustomRepositoryItem item, PublishJobSettingObj jobSettingObj,
		HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId,
		String nodeValue, String fullPathDirToZip,
		LinkedHashMap<String, String> printHierTagHash, StringBuffer outputBuf, boolean isBatchJob)
		throws Exception {
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = jobSettingObj
				.getCodeDetailHash();
		if (node == null || item == null)
			return;
		// A line break precedes each "this" node's element; MacRoman output uses a bare carriage
		// return, all other encodings CR LF.
		if ((node.getPubCmRepLinkrel() != null)
				&& ("this".equals(node.getPubCmRepLinkrel().getShortName()))) {
			if ("MacRoman".equals(jobSettingObj.getPubSpecObj()
					.getOutputEncoding())) {
				pubXmlUtil.writeItemXml(
					"\r",
					pubOutput, outputBuf, isBatchJob);
			} else {
				pubXmlUtil.writeItemXml(
					"\r\n", pubOutput, outputBuf, isBatchJob);
			}
		}
		// Records the item as a publication detail unless the link used has sub type "0"; nothing
		// is recorded when the detail id set is null.
		if ((publicationDeatilItemIdSet != null)
				&& ((node.getLinkToUse() == null) || (!String.valueOf("0")
						.equals(node.getLinkToUse().getSubTypeCode())))) {
			pubUtil.storePublicationDetail(jobSettingObj.getPublication(), node
					.getLinkedRepo().getMasterRepository().getRepositoryId(),
					node.getLinkedRepo().getMasterRepository().getName(), item
							.getItemId(), publicationDeatilItemIdSet,
					codeSetDetailId, nodeValue, bsession);
		}
		// Tag name order: the link's short name, then for "this" the context map repository short
		// name, then that repository's name, and finally the linked repository's name when still
		// blank; each is sanitized by getValidTagName.
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
				.getShortName());
		if ("this".equals(eleTag)) {
			if ((node.getPubCmRepLinkrel().getBpubContextMapRep()
					.getShortName() != null)
					&& (node.getPubCmRepLinkrel().getBpubContextMapRep()
							.getShortName().length() != 0)) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
						.getBpubContextMapRep().getShortName());
			}
			if ((eleTag == null) || (eleTag.trim().length() == 0)) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
						.getBpubContextMapRep().getBmasterRepository()
						.getName());
			}
		}
		if ((eleTag == null) || (eleTag.trim().length() == 0)) {
			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo()
					.getMasterRepository().getName());
		}
		// Nodes flagged repoIsParent add no wrapper element, so their content merges into the
		// enclosing element.
		if (!node.isRepoIsParent()) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<").append(eleTag).append(" ")
						.append(EPIMConstants.XML_TAG_REPOSITORY).append("=\"")
						.append(StringUtils.forXML(node.getLinkedRepo().getMasterRepository()
								.getName())).append("\">").toString(), pubOutput, outputBuf, isBatchJob);
		}
		// Only the top-level call receives these tags; child calls pass null. Empty values publish
		// as the null placeholder.
		if (printHierTagHash != null) {
			Iterator<String> iter = printHierTagHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String tag = XMLUtils.getValidTagName(key);
				String value = printHierTagHash.get(key);
				if ((value == null) || (value.length() == 0))
					value = outputValueForNull;
				pubXmlUtil.writeItemXml(
					new StringBuilder().append("<").append(tag).append(">")
							.append(StringUtils.forXML(value)).append("</")
							.append(tag).append(">").toString(), pubOutput, outputBuf, isBatchJob);
			}
		}
    // Attributes come before images and images before child items, which fixes the element order
    // inside each item.
    outputXmlItemData(node, jobSettingObj, item, outputBuf, codeDetailHash, isBatchJob);
		outputImageData(node, jobSettingObj, item, fullPathDirToZip,
				publicationDeatilItemIdSet, outputBuf, isBatchJob);
		List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		if (children.size() != 0) {
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {
				PubRepLinkrelNode childNode = it.next();
				BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
				Iterator<CustomRepositoryItem> childIter = null;
				// Large node trees fetch linked items on demand, with arguments 0 and 5000,
				// instead of using the prepared link info; a null result skips the child node.
				if (pubSpecObj.isLargeNodeTree()) {
					CustomRepositoryItemList linkedItemList = rlf_
							.getLinkedItemListForItem(item,
									node.getLinkedRepo(),
									childNode.getLinkToUse(), childNode
											.getXmlAttrUserPreference(), 0,
									5000, searchOption,
									bsession);
					if (linkedItemList == null)
						continue;
					ArrayList<CustomRepositoryItem> childItemList = (ArrayList<CustomRepositoryItem>) linkedItemList
							.getItems();
					childIter = childItemList.iterator();
				} else {
					// Otherwise children come from the link info built during setup: short name,
					// then main item info, then the set of items linked under this item's id.
					if ((repLinkRelInfoHash == null) || (linkrel == null))
						continue;
					PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
							.get(linkrel.getShortName());
					if (repLinkrelInfoObj == null)
						continue;
					PubItemInfoObj itemInfo = pubUtil.getItemInfo(
							repLinkrelInfoObj, false);
					if (itemInfo == null)
						continue;
					HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo
							.getLinkedItemListHash();
					if (childItemHash == null)
						continue;
					LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash
							.get(item.getItemId());
					if (childItemList == null)
						continue;
					childIter = childItemList.iterator();
				}
				while (childIter.hasNext()) {
					CustomRepositoryItem childItem = childIter
							.next();
					// Children get no print-hierarchy tags but share the same buffer, batch flag
					// and publication detail set.
					outputItemData(childNode, childItem, jobSettingObj,
							publicationDeatilItemIdSet, codeSetDetailId,
							nodeValue, fullPathDirToZip, null,
						outputBuf, isBatchJob);
				}
			}
		}
		if (!node.isRepoIsParent()) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("</").append(eleTag).append(">")
						.toString(), pubOutput, outputBuf, isBatchJob);
		}
		// Flushes after every node, including nested ones.
		pubXmlUtil.flushXml(pubOutput);
	}

	/**
	 * Writes one attribute value, either as a single tag or with one value per publication
	 * language. The default language uses enValue, and other languages read the item map entry
	 * named attrFName plus "_" plus the extension, e.g. F_15 and fr give F_15_fr.
	 */
	private void outputMultiLangXmlItemData(PublishJobSettingObj jobSettingObj,
		CustomRepositoryItem item, BformatAttr fmtAttr, String attrFName, String tag, String enValue, StringBuffer outputBuf, boolean isBatchJob)
		throws Exception {
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		// Attributes backed by a code set, or not set for multi-language output, are written once
		// with the default value.
		if ((!pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr))
				|| (fmtAttr.getBcodeSet() != null)) {
			pubXmlUtil.writeItemXml(
            pubSpecObj, tag, enValue, null, pubOutput, outputBuf, isBatchJob);
			// Format attributes with special function indicator 41 also get the image variants
			// list after the value.
			if ((fmtAttr.getSpecialFunctionInd() != null)
					&& (fmtAttr.getSpecialFunctionInd().intValue() == 41L)) {
				outputImageVariants(jobSettingObj, item, fmtAttr,
						attrFName, enValue, outputBuf, isBatchJob);
			}
			return;
		}
		// Lower-level mode wraps all languages in one element marked with the multi-language
		// attribute set to 1.
		if (multiLangInLowerLevel) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<").append(tag).append(" ")
						.append(EPIMConstants.XML_TAG_MULTI_LANG)
						.append("=\"1\">").toString(), pubOutput, outputBuf, isBatchJob);
		}
		Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
		while (iter.hasNext()) {
			Blanguage lang = iter.next();
			String fName = attrFName;
			String value = null;
			// The default language reuses the value already resolved by the caller instead of
			// reading the map again.
			if ((lang.getDefaultInd() != null)
					&& (lang.getDefaultInd().intValue() == 1)) {
				value = enValue;
			} else {
				fName = new StringBuilder().append(fName).append("_")
						.append(lang.getExtension()).toString();

				CustomFormatAttrValue cfav = item
						.getItemMap().get(fName);
				if (cfav != null) {
					value = cfav.getValue();
				}
			}
			// A missing translation is written as the placeholder when null output is on,
			// otherwise that language is left out.
			if (value == null) {
				if (pubSpecObj.isOutputNullAttrValue())
					value = outputValueForNull;
				else
					continue;
			}
			if (multiLangInLowerLevel) {
				pubXmlUtil.writeItemXml(
					new StringBuilder()
							.append("<")
							.append(EPIMConstants.XML_TAG_VALUE)
							.append(" ")
							.append(EPIMConstants.XML_TAG_LANG)
							.append("=\"")
							.append(lang.getExtension())
							.append("\">")
							.append(StringUtils.forXML(value))
							.append("</value>")
							.toString(), pubOutput, outputBuf, isBatchJob);
			} else {
				// Flat mode repeats the attribute tag once per language with a lang attribute
				// instead of nesting value elements.
				pubXmlUtil.writeItemXml(
					new StringBuilder().append("<").append(tag)
							.append(" lang=\"").append(lang.getExtension())
							.append("\">").append(StringUtils.forXML(value))
							.append("</").append(tag).append(">")
							.toString(), pubOutput, outputBuf, isBatchJob);
			}
		}
		if (multiLangInLowerLevel) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("</").append(tag).append(">")
						.toString(), pubOutput, outputBuf, isBatchJob);
		}
	}

	/**
	 * Writes a repeatable attribute. In multi-language mode, position i of the default list
	 * becomes one wrapper element holding the i-th value of every language; otherwise each value
	 * gets its own tag.
	 */
	private void outputRepeatableMultiLangXmlItemData(
		PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr fmtAttr,
		String attrFName, String tag, List<String> valueList, StringBuffer outputBuf, boolean isBatchJob)
		throws Exception {
		// A null list is dropped unless null output is on, in which case one placeholder entry
		// stands in for it.
		if ((valueList == null) && (!pubSpecObj.isOutputNullAttrValue())) {
			return;
		}
		if (valueList == null) {
			valueList = new ArrayList<String>();
			valueList.add(outputValueForNull);
		}
		// Code-set attributes skip the per-language layout even when multi-language output is on.
		if ((pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr))
				&& (fmtAttr.getBcodeSet() == null)) {
			HashMap<String, List<String>> langValueHash = new HashMap<String, List<String>>();
			int i = 0;
			for (String s : valueList) {
				pubXmlUtil.writeItemXml(
					new StringBuilder().append("<").append(tag).append(" ")
							.append(EPIMConstants.XML_TAG_MULTI_LANG)
							.append("=\"1\">").toString(), pubOutput, outputBuf, isBatchJob);

				Iterator<Blanguage> iter = pubSpecObj.getLanguageSet()
						.iterator();
				while (iter.hasNext()) {
					Blanguage lang = iter.next();
					String fName = attrFName;
					if ((lang.getDefaultInd() != null)
							&& (lang.getDefaultInd().intValue() == 1)) {
					} else {
						fName = new StringBuilder().append(fName).append("_")
								.append(lang.getExtension()).toString();
					}
					// Each language's list is read once and cached by field name for the remaining
					// positions.
					List<String> langValueList = langValueHash
							.get(fName);
					if (langValueList == null) {
						CustomFormatAttrValue cfav = item
								.getItemMap().get(fName);
						langValueList = pubUtil
								.getRepeatableAttrData(cfav, fmtAttr);
						langValueHash.put(fName, langValueList);
					}

					// Languages with fewer values get null at the missing positions; default
					// values [a,b] and French [x] give a block with a and x, then a block with b
					// and null for French. The null is passed to StringUtils.forXML as is.
					String value = null;
					if ((langValueList == null)
							|| (langValueList.size() < i))
						value = null;
					else if (i < langValueList.size())
						value = langValueList.get(i);
					else {
						value = null;
					}
					pubXmlUtil.writeItemXml(
						new StringBuilder()
								.append("<")
								.append(EPIMConstants.XML_TAG_VALUE)
								.append(" ")
								.append(EPIMConstants.XML_TAG_LANG)
								.append("=\"")
								.append(lang.getExtension())
								.append("\">")
								.append(StringUtils.forXML(value))
								.append("</value>")
								.toString(), pubOutput, outputBuf, isBatchJob);
				}

				pubXmlUtil.writeItemXml(
					new StringBuilder().append("</").append(tag).append(">")
							.toString(), pubOutput, outputBuf, isBatchJob);

				i++;
			}
		} else {
			// Single-language path: one tag per list entry, in list order.
			for (String value : valueList)
				pubXmlUtil.writeItemXml(
					pubSpecObj, tag, value, null, pubOutput, outputBuf, isBatchJob);
		}
	}

	/**
	 * Writes a code value with its description. The plain form puts the description in a code
	 * attribute on a single tag; the multi-language form writes one desc element per language.
	 * When isDynamic is true the caller provides the surrounding element.
	 */
	private void outputMultiLangCodeDesc(PubSpecObj pubSpecObj,
										 BformatAttr fmtAttr, CodeSetDetailObject codeDetailObj, String tag, String enValue, StringBuffer outputBuf, boolean isDynamic, boolean isBatchJob)
			throws Exception {
		// A missing detail is replaced by an empty one, so the code attribute and descriptions
		// come out empty instead of failing.
		if (codeDetailObj == null) {
			codeDetailObj = new CodeSetDetailObject();
		}
		// Single-language form: the code attribute carries the description text, or an empty
		// string when there is none.
		if (!pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
			LinkedHashMap<String, String> attrHash = new LinkedHashMap<>();
			if ((codeDetailObj != null) && (codeDetailObj.getDescription() != null))
				attrHash.put("code", codeDetailObj.getDescription());
			else {
				attrHash.put("code", "");
			}
			pubXmlUtil.writeItemXml(
				pubSpecObj, tag, enValue, attrHash, pubOutput, outputBuf, isBatchJob);
			return;
		}
		// Non-dynamic callers get a wrapper element with the code and the multi-language marker.
		if (!isDynamic) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<").append(tag).append(" code=\"")
						.append(StringUtils.forXML(codeDetailObj.getCode()))
						.append("\" ").append(EPIMConstants.XML_TAG_MULTI_LANG)
						.append("=\"1\">").toString(), pubOutput, outputBuf, isBatchJob);
		}

		// Descriptions are looked up by language extension in the detail's translation map; a
		// missing one is written as the placeholder or skipped depending on null output.
		Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
		while (iter.hasNext()) {
			Blanguage lang = iter.next();
			String value = null;
			if ((codeDetailObj != null)
					&& (codeDetailObj.getMultiLangDescHash() != null)
					&& (codeDetailObj.getMultiLangDescHash().size() != 0))
				value = codeDetailObj.getMultiLangDescHash().get(
						lang.getExtension());
			else {
				value = null;
			}

			if (value == null) {
				if (pubSpecObj.isOutputNullAttrValue())
					value = outputValueForNull;
				else {
					continue;
				}
			}
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<")
						.append(EPIMConstants.XML_TAG_DESC).append(" ")
						.append(EPIMConstants.XML_TAG_LANG).append("=\"")
						.append(lang.getExtension()).append("\">")
						.append(StringUtils.forXML(value)).append("</desc>")
						.toString(), pubOutput, outputBuf, isBatchJob);
		}

		// Closes the wrapper only when this method opened it.
		if (!isDynamic)
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("</").append(tag).append(">")
						.toString(), pubOutput, outputBuf, isBatchJob);
	}

	/**
	 * Populates the data from node into the output buffer.
	 * @param node
	 * @param jobSettingObj
	 * @param item
	 * @param outputBuf
	 * @param codeDetailHash
	 * @throws Exception
	 */
	private void outputXmlItemData(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj,
		CustomRepositoryItem item, StringBuffer outputBuf,
		HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash, boolean isBatchJob)
		throws Exception
	{

		// Without this map the method returns before writing association groups and dynamic
		// attributes as well.
		if (node.getPubXmlAttrFNameHash() == null)
			return;
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

		// output the pub_xml_attr.
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext())
		{
			Long xmlAttrId = iter.next();
			String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);
			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(
				xmlAttrId);
			// Tag fallbacks when no alias is set: format attribute name, item state column name,
			// then the value's own name; type 1 adds "Desc" and type 2 adds "Owner" before the
			// short-name prefix, so "Color" with type 1 becomes "ColorDesc" before prefixing.
			String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
			
			// current output value for non-repeatable attribute
			String value = null;
			// current output info for repeatable attribute
			List<String> valueList = null;
			CustomFormatAttrValue cfav = null;
			if( item != null && item.getItemMap() != null )
				cfav = item.getItemMap().get(attrFName);
			BformatAttr fmtAttr = xmlAttr.getBformatAttr();
			
			// The fallback name is prefixed through addShortNameToTag and then sanitized.
			if (tag == null || tag.length() == 0)
			{
				if (fmtAttr != null && fmtAttr.getName() != null && fmtAttr.getName().length() != 0) 
					tag = fmtAttr.getName();
							
				else if(xmlAttr.getItemStateColumn() != null)
					tag = EPIMUtility.getItemStateName(xmlAttr.getItemStateColumn().intValue());
				else
					tag = cfav != null ? cfav.getName() : "";
				// add string 'Desc' to description type attribute value
				if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 1)
					tag += "Desc";
				// add string 'Owner' to owner type attribute value
				else if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 2)
					tag += "Owner";
				
				// add the short name to the tag
				tag = addShortNameToTag(tag, xmlAttr);
				tag = XMLUtils.getValidTagName(tag);
			}

			// Item state columns are always written and skip the value and code handling below.
			if (xmlAttr.getItemStateColumn() != null)
			{
				value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				// Root nodes read the state from the item itself; linked nodes read the item map
				// entry "F_" plus the state column number.
				if (node.isRootNodeInd())
				{				
					value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				}
				else if( item != null )
				{
					cfav = item.getItemMap().get("F_" + xmlAttr.getItemStateColumn());
					if( cfav != null )
						value = cfav.getValue();
				}
					
				pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null,pubOutput,
					outputBuf, isBatchJob);
				
				continue;
			}
			else if ((cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0)
				|| pubSpecObj.isOutputNullAttrValue())
			{
				// add code and code desc for dexml format publishing.
				CodeSetDetailObject codeDetailObj = null;
				HashMap<String, CodeSetDetailObject> detailObjHash = null;

				// With null output on, a missing value becomes the placeholder and is written as
				// plain text.
				if( cfav == null )
				{
					value = outputValueForNull;
				}
				else if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() != 0)
				{
					// Non-zero attribute types come from code sets: the code set id keys the
					// shared detail cache, which gets a new inner map on first use.
					Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet()
						.getCodeSetId();
					detailObjHash = codeDetailHash
						.get(codeSetId);
					if (detailObjHash == null)
					{
						detailObjHash = new HashMap<String, CodeSetDetailObject>();
						codeDetailHash.put(codeSetId, detailObjHash);
					}

					// support repeatable code set attribute.
					if (fmtAttr.getRepeatableInd() != null
						&& fmtAttr.getRepeatableInd().intValue() == 1)
					{
						// Flat mode keeps the raw stored string as the value; lower-level mode
						// uses the parsed list.
						if( !multiLangInLowerLevel )
							value = cfav.getValue();
						if (codeSetId != null)
						{
							valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
						}
						if (valueList != null)
						{
							// Loads and caches the detail of each repeat value; for types 1 and 2
							// the loop leaves value holding the last repeat value's description or
							// owner.
							for (String repeatValue : valueList)
							{
								codeDetailObj = detailObjHash
									.get(repeatValue);

								// A code not found in the code set is cached as an empty detail,
								// so it is not looked up again.
								if (codeDetailObj == null)
								{
									BcodeSetDetail detail = profilef_
										.getCodeSetDetail(
											xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
											repeatValue, bsession);
									codeDetailObj = new CodeSetDetailObject();
									if (detail != null)
									{
										codeDetailObj.setCode(detail.getCode());
										codeDetailObj.setDescription(detail
											.getDescription());
										codeDetailObj.setOwner(detail
											.getOwner());
										HashMap<String, HashMap<String, String>> langHash = detail.getAllLangTranslations(true);
										if( langHash != null)
										{
											codeDetailObj.setMultiLangDescHash(langHash.get("description"));
										}
									}
									detailObjHash.put(repeatValue,
										codeDetailObj);
								}

								// Type 1 takes the description and type 2 the owner, with a
								// missing text becoming an empty string.
								if (xmlAttr.getAttrTypeInd().intValue() == 1)
								{
									value = codeDetailObj.getDescription() == null ? ""
										: codeDetailObj.getDescription();
								}
								else if (xmlAttr.getAttrTypeInd().intValue() == 2)
									value = codeDetailObj.getOwner() == null ? ""
										: codeDetailObj.getOwner();
							}
						}
					}
					else
					{
						// Single-valued codes use the same cache keyed by the stored value.
						if (codeSetId != null)
						{
							codeDetailObj = detailObjHash
								.get(cfav.getValue());
							if (codeDetailObj == null)
							{
								BcodeSetDetail detail = profilef_.getCodeSetDetail(
										xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
										cfav.getValue(), bsession);
								codeDetailObj = new CodeSetDetailObject();
								if (detail != null)
								{
									codeDetailObj.setCode(detail.getCode());
									codeDetailObj
										.setDescription(detail.getDescription());
									codeDetailObj.setOwner(detail.getOwner());
									// Single-valued codes take translations from
									// getLangTranslations("description"), while the repeatable
									// branch reads the "description" entry of
									// getAllLangTranslations(true).
									HashMap<String, String> langHash = detail.getLangTranslations("description");
									codeDetailObj.setMultiLangDescHash(langHash);
								}
								detailObjHash.put(cfav.getValue(),
									codeDetailObj);
							}
						}				
						if (xmlAttr.getAttrTypeInd().intValue() == 1)
							value = codeDetailObj.getDescription() == null ? ""
									: codeDetailObj.getDescription();
						else if (xmlAttr.getAttrTypeInd().intValue() == 2)
							value = codeDetailObj.getOwner() == null ? ""
									: codeDetailObj.getOwner();
					}
				}
				else if (fmtAttr.getRepeatableInd() != null
					&& fmtAttr.getRepeatableInd().intValue() == 1)
				{
					// Plain repeatable attributes are parsed into a list; flat mode also keeps the
					// raw string for the single-tag writer.
					valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					if( !multiLangInLowerLevel )
						value = cfav.getValue();
				}
				else
				{
					value = cfav.getValue();
				}

				// Empty results at this point publish as the placeholder.
				if (value == null || value.length() == 0)
					value = outputValueForNull;
				// Writer choice: type 1 gets code descriptions, any other non-zero type a plain
				// tag, and type 0 or null the multi-language writers.
				if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() != 0)
				{
					if (xmlAttr.getAttrTypeInd().intValue() == 1)
					{
						// Lower-level repeatable descriptions are written once per repeat value,
						// each looked up in the cache filled above.
						if( multiLangInLowerLevel
							&& fmtAttr.getRepeatableInd() != null
							&& fmtAttr.getRepeatableInd().intValue() == 1 )
						{
							if( valueList != null )
							{
								for (String repeatValue : valueList)
								{
									codeDetailObj = detailObjHash.get(repeatValue);
									outputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(),
										codeDetailObj, tag, repeatValue, outputBuf,
										false, isBatchJob);
								}
							}
						}
						else
						{
							outputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(),
								codeDetailObj, tag, value, outputBuf,
								false, isBatchJob);
						}
					}
					else
						pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null,
							pubOutput, outputBuf,isBatchJob);
				}
				else
				{
					// Repeatable type-0 attributes use the positional multi-language writer in
					// lower-level mode, and everything else uses the single-value writer.
					if( multiLangInLowerLevel
						&& fmtAttr.getRepeatableInd() != null
						&& fmtAttr.getRepeatableInd().intValue() == 1 )
					{
						outputRepeatableMultiLangXmlItemData(pubSpecObj,item, xmlAttr.getBformatAttr(),
							attrFName, tag, valueList, outputBuf, isBatchJob);
					}
					else
					{
						outputMultiLangXmlItemData(jobSettingObj,item,xmlAttr.getBformatAttr(),
							attrFName, tag, value, outputBuf, isBatchJob);
					}
				}
			}
			else
			{
				// No value and null output off: a null value is passed, so the default language is
				// skipped while other languages may still be written.
				outputMultiLangXmlItemData(jobSettingObj, item,
					xmlAttr.getBformatAttr(), attrFName, tag, null, outputBuf,
					isBatchJob);
			}
		}
		
		
		// Primary key tags are written when the node has association groups or lower-level image
		// contexts.
		if (node.getAssocAttrHash().size() > 0 
			|| ( pubSpecObj.isImageInLowerLevel() 
				&& node.getPubXmlAttrImageContextHash() != null
				&& node.getPubXmlAttrImageContextHash().size() != 0 ))
		{
			outputItemPk(node, item, outputBuf,isBatchJob);
		}

		// Each association group becomes a series of group elements, one per position of its
		// longest repeatable attribute; A with [x,y,z] and B with [p] give three elements, and B
		// holds the placeholder in the second and third.
		Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash()
			.values().iterator();
		while (iter2.hasNext())
		{
			ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
			String assocName = null;
			// The longest value list in the group; zero means nothing is written for the group.
			int maxList = 0;
			// key -- column alias being used as the key of hashmap.
			LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
			HashMap<String,BpubXmlAttr> pubXmlAttrHash = new HashMap<String,BpubXmlAttr>();
			for (BpubXmlAttr xmlAttr : xmlAttrList)
			{
				String fName = "F_"
					+ xmlAttr.getBformatAttr().getFormatAttrId();
				String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
				if (tag == null || tag.length() == 0)
				{
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
					tag = XMLUtils.getValidTagName(fmtAttr.getName());
					// add the short name to the tag
					tag = addShortNameToTag(tag, xmlAttr);
				}
				// The Desc or Owner suffix is appended after any short-name prefix here, unlike
				// the main attribute loop above.
				if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 1)
					tag += "Desc";
				else if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 2)
					tag += "Owner";

				// Values are collected only for a non-null item, and the group element's name
				// comes from the first attribute's association group.
				if( item != null )
				{
					CustomFormatAttrValue cfav = item.getItemMap().get(fName);
					List<String> attrValueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					if( assocName == null )
						assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
					if( attrValueList != null)
					{
						if( maxList < attrValueList.size() )
							maxList = attrValueList.size();
					}
					// valueHash map concept for the case there is one or more repeatable attributes in the current 
					// attribute group.
					valueHash.put(tag, attrValueList);
				}
				pubXmlAttrHash.put(tag,xmlAttr);
			}
			
			// A sequence tag numbered from 0 is written inside each group element before its
			// attribute tags.
			if( maxList != 0 )
			{
				for( int i = 0; i < maxList; i ++ )
				{
					pubXmlUtil.writeItemXml("<" + XMLUtils.getValidTagName(assocName) + ">", pubOutput,
						outputBuf,isBatchJob);
					
					pubXmlUtil.writeItemXml("<" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">" + 
						i + "</" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">", pubOutput, outputBuf,isBatchJob);
					
					Iterator valueIter = valueHash.keySet().iterator();
					while( valueIter.hasNext())
					{
						String tag = (String)valueIter.next();
						List<String> valueList = valueHash.get(tag);
						// Attributes with a null list are left out unless null output is on; a
						// list shorter than the current position gives the placeholder.
						if( ( pubSpecObj.isOutputNullAttrValue() ) || 
							( !pubSpecObj.isOutputNullAttrValue() && valueList != null ))
						{
							String value = null;
							if( valueList != null )
							{
								if( i < valueList.size() )
								{
									value = valueList.get(i);
								}
							}
							if( value == null || value.length() == 0 )
							{
								value = outputValueForNull;							
							}
							// even there is no right format and right value defined for the code, 
							// we will also provide the code value to the target xml tag
							BpubXmlAttr xmlAttr = pubXmlAttrHash.get(tag);
							// Type 1 attributes look up code details in the shared cache and write
							// descriptions; other types write the raw value.
							if( xmlAttr.getAttrTypeInd() != null 
								&& xmlAttr.getAttrTypeInd().intValue() == 1 )
							{
								Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId();
								HashMap<String, CodeSetDetailObject> detailObjHash = codeDetailHash.get(codeSetId);
								if( detailObjHash == null )
								{
									detailObjHash = new HashMap<String, CodeSetDetailObject>();
									codeDetailHash.put( codeSetId, detailObjHash );
								}
								
								if( value == null || value.length() == 0 )
								{
									value = outputValueForNull;
									pubXmlUtil.writeItemXml( pubSpecObj,tag, value,
										null,pubOutput,
										outputBuf, isBatchJob);
								}
								else
								{
									CodeSetDetailObject codeDetailObj = detailObjHash.get(value);
									if( codeDetailObj == null )
									{
										BcodeSetDetail detail = profilef_.getCodeSetDetail(
											xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
											value, bsession);
										codeDetailObj = new CodeSetDetailObject();
										if (detail != null)
										{
											codeDetailObj.setCode(detail.getCode());
											codeDetailObj.setDescription(detail.getDescription());
											codeDetailObj.setOwner(detail.getOwner());
											HashMap<String, String> langHash = detail.getLangTranslations("description");
											codeDetailObj.setMultiLangDescHash(langHash);
										}
										detailObjHash.put( value, codeDetailObj);
									}									
									outputMultiLangCodeDesc(pubSpecObj,xmlAttr.getBformatAttr(),codeDetailObj,
										tag,value, outputBuf,false, isBatchJob);
								}							
							}
							else
							{
								if( value == null || value.length() == 0 )
								{
									value = outputValueForNull;
								}
								pubXmlUtil.writeItemXml(pubSpecObj, tag, value,
									null,pubOutput,
									outputBuf, isBatchJob);
							}
						}
						
					}
					pubXmlUtil.writeItemXml("</" + XMLUtils.getValidTagName(assocName) + ">", pubOutput, outputBuf,isBatchJob);
				}
			}
		}
		// Dynamic attributes: the item's value of the control attribute selects an ordered map of
		// dynamic format attributes for the node's dynamic association.
		if (node.getDynControlAttr() != null
			&& node.getDynControlAttr().getBdynAssoc() != null)
		{
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
			// The map per dynamic association id is cached on this instance and kept across items
			// and calls.
			if( dynamicAttrFNameHashByDynAssocId != null )
			{
				dynamicAttrFNameHash = dynamicAttrFNameHashByDynAssocId.get(
					node.getDynControlAttr().getBdynAssoc().getDynAssocId());
			}
			else
			{
				// create the cache on first use
				dynamicAttrFNameHashByDynAssocId = new HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>>();				
			}
			// generate dynamic attr map by dynamic assoc id when run first time.
			if( dynamicAttrFNameHash == null )
			{
				dynamicAttrFNameHash = this.profilef_
					.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr()
					.getBdynAssoc(), bsession);
				// A failed lookup caches an empty map, so that association is not looked up again.
				if (dynamicAttrFNameHash == null)
					dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
				
				dynamicAttrFNameHashByDynAssocId.put( node.getDynControlAttr().getBdynAssoc().getDynAssocId(), dynamicAttrFNameHash);
			}
			if (item != null)
			{
				// A missing or empty control value selects no dynamic attributes.
				CustomFormatAttrValue controlCfav = item
					.getItemMap().get(
						"F_"
							+ node.getDynControlAttr().getFormatAttrId());
				if (controlCfav != null && controlCfav.getValue() != null
					&& controlCfav.getValue().length() != 0)
				{
					dynFmtAttrHash = dynamicAttrFNameHash
						.get(controlCfav.getValue());
				}
				if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0)
				{
					Iterator<String> dynIter = dynFmtAttrHash.keySet()
						.iterator();
					while (dynIter.hasNext())
					{
						// Attributes without a stored value are skipped unless null output is on.
						String fName = dynIter.next();
						String value = null;
						CustomFormatAttrValue dynCfav = item
							.getItemMap().get(fName);
						if (dynCfav == null)
						{
							if (!pubSpecObj.isOutputNullAttrValue())
							{
								continue;
							}
						}
						else
						{
							value = dynCfav.getValue();
						}
						BformatAttr dynAttr = dynFmtAttrHash
							.get(fName);
						String name = dynAttr.getName();
						// Blank values become the placeholder, which is itself blank after
						// trimming, so they are written only when null output is on.
						if( value == null || value.trim().length() == 0 )
							value = outputValueForNull;
						if( (value != null && value.trim().length() != 0) 
							||
							pubSpecObj.isOutputNullAttrValue() )
						{
							// Each dynamic attribute becomes one dynamicAttr element holding its
							// name, its value under attrValue, and its description.
							pubXmlUtil.writeItemXml("<dynamicAttr>", pubOutput, outputBuf, isBatchJob);
							
							pubXmlUtil.writeItemXml("<attrName>" + StringUtils.forXML(name)
								+ "</" + "attrName" + ">",
								pubOutput, outputBuf, isBatchJob);
							List<String> attrValueList = null;
							String attrFName = "F_"
								+ dynAttr.getFormatAttrId();
							// Repeatable dynamic attributes take the positional writer only in
							// lower-level mode; all others use the single-value writer.
							if( multiLangInLowerLevel )
							{
								if( dynAttr.getRepeatableInd() != null
									&& dynAttr.getRepeatableInd().intValue() == 1 )
								{
									CustomFormatAttrValue cfav = null;
									if( item != null && item.getItemMap() != null )
										cfav = item.getItemMap().get(attrFName);
									
									attrValueList = pubUtil.getRepeatableAttrData(cfav, dynAttr);
									outputRepeatableMultiLangXmlItemData(pubSpecObj,
										item, dynAttr,attrFName,"attrValue",
										attrValueList, outputBuf, isBatchJob);
								}
								else
								{
									outputMultiLangXmlItemData(jobSettingObj,
										item, dynAttr,attrFName,"attrValue",
										value, outputBuf, isBatchJob);
								}
							}
							else
							{
								outputMultiLangXmlItemData(jobSettingObj,
									item, dynAttr,attrFName,"attrValue",
									value, outputBuf, isBatchJob);
							}

							// support repeatable dynamic attribute data publishing.
							if( node.isDynAttrCodeDescInd() )
							{
								// With the code description indicator, only attributes backed by a
								// code set get descriptions; the rest write none.
								if (dynAttr.getBcodeSet() != null)
								{
									Long codeSetId = dynAttr.getBcodeSet().getCodeSetId();
									HashMap<String, CodeSetDetailObject> detailObjHash = codeDetailHash.get(codeSetId);
									if( detailObjHash == null )
									{
										detailObjHash = new HashMap<String, CodeSetDetailObject>();
										codeDetailHash.put( codeSetId, detailObjHash);
									}
									// Repeatable values are all cached first, then each gets its
									// own valueDesc element with its own wrapper.
									if (attrValueList != null)
									{
										for (String repeatValue : attrValueList)
										{
											CodeSetDetailObject codeDetailObj = detailObjHash.get(repeatValue);
											if (codeDetailObj == null)
											{
												BcodeSetDetail detail = profilef_.getCodeSetDetail(
													dynAttr.getBcodeSet().getCodeSetId(), repeatValue,
													bsession);
												codeDetailObj = new CodeSetDetailObject();
												if (detail != null)
												{
													codeDetailObj.setCode(detail.getCode());
													codeDetailObj.setDescription(detail.getDescription());
													codeDetailObj.setOwner(detail.getOwner());
													HashMap<String, String> langHash = detail.getLangTranslations("description");
													codeDetailObj.setMultiLangDescHash( langHash );
												}
												detailObjHash.put(repeatValue, codeDetailObj);
											}	
										}															
										if (attrValueList != null)
										{
											for (String repeatValue : attrValueList)
											{
												CodeSetDetailObject codeDetailObj = detailObjHash.get(repeatValue);
												outputMultiLangCodeDesc(pubSpecObj,dynAttr, codeDetailObj,
													"valueDesc",repeatValue, outputBuf,false, isBatchJob);
											}
										}
									}
									else
									{
										// Single values write a desc element without a wrapper,
										// because isDynamic is true.
										CodeSetDetailObject codeDetailObj = detailObjHash.get(value);
										if (codeDetailObj == null)
										{
											BcodeSetDetail detail = profilef_.getCodeSetDetail(
												dynAttr.getBcodeSet().getCodeSetId(), value,
												bsession);
											codeDetailObj = new CodeSetDetailObject();
											if (detail != null)
											{
												codeDetailObj.setCode(detail.getCode());
												codeDetailObj.setDescription(detail.getDescription());
												codeDetailObj.setOwner(detail.getOwner());
												HashMap<String, String> langHash = detail.getLangTranslations("description");
												codeDetailObj.setMultiLangDescHash( langHash );
											}
											detailObjHash.put(value, codeDetailObj);
										}
										outputMultiLangCodeDesc(pubSpecObj,dynAttr, codeDetailObj,
											"desc",value, outputBuf,true, isBatchJob);
									}
								}
							}
							else
							{
								// Without the indicator an empty detail is used, giving an empty
								// code attribute or placeholder descriptions.
								outputMultiLangCodeDesc(pubSpecObj,dynAttr, null,
									"desc",value, outputBuf,true, isBatchJob);
							}
							pubXmlUtil.writeItemXml("</dynamicAttr>", pubOutput, outputBuf, isBatchJob);
						}
					}
				}
			}
		}
	}

	private void clearOutputRecordHash ()
	{
	}

	/**
	 * Returns the main item info of a link info object, or null when the object is null.
	 */
	private static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj)
	{
		
		// The flag is false, so the accessory branch is not taken.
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

	/**
	 * Writes images only when the node has image contexts and the link used is not of sub type "0"
	 * or "2".
	 */
	private void outputImageData(PubRepLinkrelNode node, 
			PublishJobSettingObj jobSettingObj, 
			CustomRepositoryItem item, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, 
			boolean isBatchJob) throws Exception
	{
		BlinkRelationship linkRelationship = node.getLinkToUse();

		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;

		// links of sub type "0" or "2" carry no images
		if (linkRelationship != null
				&& ("0".equals(linkRelationship.getSubTypeCode()) 
						|| "2".equals(linkRelationship.getSubTypeCode())))
		{
			return;
		}
		// Layout is chosen by the publication spec in outputImage.
		outputImage(node, jobSettingObj, item, fullPathDirToZip, 
				publicationDeatilItemIdSet, outputBuf, isBatchJob);

	}

	private void outputImage(PubRepLinkrelNode node, 
			PublishJobSettingObj jobSettingObj, CustomRepositoryItem item, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, 
			boolean isBatchJob) throws Exception
	{
		
		// Lower level nests image groups in their own elements; same level writes one flat tag per
		// image attribute.
		if (jobSettingObj.getPubSpecObj().isImageInLowerLevel())
			outputImageInLowerLevel(node, jobSettingObj, item, fullPathDirToZip,
				publicationDeatilItemIdSet, outputBuf, isBatchJob);
		else		// image in same level
			outputImageInSameLevel(node, jobSettingObj, item, fullPathDirToZip, 
					publicationDeatilItemIdSet, outputBuf, isBatchJob);

	}

	/**
	 * Writes images as nested elements under a root tag named after the node, e.g. link "this"
	 * with context map short name prod gives prodimage. For each image with a file name and each
	 * matching image attribute, it builds file tags, records publication details and copies the
	 * file into the zip directory.
	 */
	private void outputImageInLowerLevel(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj, 
			CustomRepositoryItem item, String fullPathDirToZip, 
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, 
			boolean isBatchJob) 
			throws Exception
	{
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, new StringBuilder("get image for ").append(shortName).toString());
		// Link info is keyed by the node's short name, as set up by setupItemDataFromRepoInXml.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		//return if no repLinkrelInfoObj
		if (repLinkrelInfoObj == null)
			return;
		//return if no imageContext defined
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;
		// The current item becomes the only linked item, so getImageInfoForLink gathers images for
		// this item alone.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);

		
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, false, publicationDeatilItemIdSet, 
				bsession);

		// "this" is replaced by the context map repository short name when present, so the root
		// tag names the repository.
		if (shortName.equals("this"))
		{
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0)
				shortName = "this";
		}
		
		// The root tag is opened lazily on the first image with a file name and closed at the end
		// only if it was opened.
		String imageRootTag = new StringBuilder(shortName).append("image").toString();
		
		//record if imageContext has images
		boolean doneRoot = false;
		
		
		// Contexts come from the context-type map; the matching caption map for the same context
		// must exist for each one.
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
		
		while (imageContextIter.hasNext())
		{
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = 
				node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = 
				node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			Set<String> imageCaptionSet = imageCaptionHash.keySet();
			List<PubImageObj> imageList = null;
			
			if (itemInfo != null && itemInfo.getImageInfo() != null)
				imageList = itemInfo.getImageInfo().get(imageContext);
			
			if (imageList != null && imageList.size() != 0)
			{
				logger.log(Level.INFO, new StringBuilder("imageContext '")
				.append(imageContext)
				.append("' has ")
				.append(imageList.size())
				.append(" images").toString());
				
					logger.log(Level.INFO, new StringBuilder("imageList size = ").append((imageList == null ? 0 : imageList.size()))
							.toString());
					Iterator<PubImageObj> iter = imageList.iterator();

					while (iter.hasNext())
					{
						PubImageObj pubImageObj = iter.next();
						if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0)
							continue;
						// Writing the root tag here avoids an empty wrapper when no image has a
						// file name.
						if (!doneRoot)
						{
							pubXmlUtil.writeItemXml(
								new StringBuilder("<").append(imageRootTag).append(">").toString(),
								pubOutput, outputBuf, isBatchJob);
							doneRoot = true;
						}
						String imageFile = "";
						
						
						Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
						while (imageTypeIter.hasNext())
						{
							String imageType = imageTypeIter.next();
							
							ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);
							
							Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
							
							while (xmlAttrIter.hasNext())
							{
								BpubXmlAttr xmlAttr = xmlAttrIter.next();
								
								// An image attribute without a priority matches every image;
								// otherwise its priority must equal the image's priority text.
								if (xmlAttr.getImageContextPriority() == null || 
									xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority()))
								{
									String imageInputFilePath = null;
									String imageOutputFilePath = null;
									String imageTypeExt = null;
									PubDamInfo damInfo = jobSettingObj.getDamInfo();
									// Per-type paths and the output extension come from the DAM
									// settings for that image type.
									if (damInfo != null && damInfo.getImageTypeHash() != null &&
											damInfo.getImageTypeHash().get(imageType) != null)
									{
										HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
										imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
										imageOutputFilePath = pathHash.get("outputRelativeFilePath");
										imageTypeExt = pathHash.get("type");
									}
									String fileName = pubImageObj.getFileName();

									// replace the file extension with the configured image type
									if (imageTypeExt != null && imageTypeExt.length() != 0)
									{
										// The extension after the last dot is replaced, and a name
										// without a dot gets one: shoe.tif or shoe with type jpg
										// both become shoe.jpg.
										int dotPos = fileName.lastIndexOf(".");
										fileName = new StringBuilder(dotPos >= 0 ? fileName.substring(0, dotPos) : fileName).
												append(".").append(imageTypeExt).toString();
									}

									String filePathName = fileName;
									if (fileName != null && imageOutputFilePath != null)
									{
										// A relative folder without a trailing separator gets a
										// backslash, so img and shoe.jpg give img\shoe.jpg.
										if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/"))
										{
												imageOutputFilePath += "\\";
										}
										
										filePathName = imageOutputFilePath+fileName;
									}
									String eleTag = "file";
									// Every matching type adds a file tag to one string, written
									// later inside a single image element.
									imageFile += new StringBuilder("<").append(eleTag).append(" type=\"").append(imageType).append("\">").toString();
									imageFile += (fileName == null || fileName.length() == 0 ? 
											outputValueForNull : StringUtils.forXML(filePathName));
									imageFile += new StringBuilder("</").append(eleTag).append(">").toString();
									
									// Records both the DAM link item and the DAM master item of
									// the image as publication details.
									pubUtil.storePublicationDetail(
											jobSettingObj.getPublication(), 
											(damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId()), 
											(damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName()), 
											pubImageObj.getDamLinkItemId(), 
											publicationDeatilItemIdSet, 
											null, null, bsession);
									pubUtil.storePublicationDetail(
											jobSettingObj.getPublication(), 
											(damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId()),
											(damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName()),
											pubImageObj.getDamMasterItemId(), 
											publicationDeatilItemIdSet, 
											null, null, bsession);
									
									
									// A failed copy is logged and the XML still references the
									// file.
									try
									{
										pubUtil.copyImageFile(
											jobSettingObj.getPubSpecObj(),
											imageInputFilePath, imageOutputFilePath, 
											imageType, 
											fileName, fullPathDirToZip, 
											outputImageSet, 
											outputImagePathSet);
									}
									catch (Exception ex)
									{
										pubUtil.writeLog(logFileWriter, ex.getMessage());
									}
								}
							}
						}
						// An image element is written only when at least one file tag was built,
						// and it carries the item's primary key tags first.
						if (imageFile.length() != 0) {
							String eleTag = "image";
							pubXmlUtil.writeItemXml(
								new StringBuilder("<").append(eleTag).append(">").toString(), 
								pubOutput, outputBuf, isBatchJob);
							outputItemPk(node, item, outputBuf, isBatchJob);
							pubXmlUtil.writeItemXml(imageFile, pubOutput, outputBuf, isBatchJob);
							// "-100" selects captions for all priorities
							if (imageCaptionSet != null && imageCaptionSet.size() != 0)
								if (imageCaptionSet.contains(pubImageObj.getPriority()) || 
									imageCaptionSet.contains("-100"))
								{
									{
										eleTag = "caption";
										pubXmlUtil.writeItemXml(
											new StringBuilder("<").append(eleTag).append(">").toString(), 
											pubOutput, outputBuf, isBatchJob);
										pubXmlUtil.writeItemXml(
											(pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0 ?
											outputValueForNull : StringUtils.forXML(pubImageObj.getCaption())), 
											pubOutput, outputBuf, isBatchJob);
										pubXmlUtil.writeItemXml(
											new StringBuilder("</").append(eleTag).append(">").toString(), 
											pubOutput, outputBuf, isBatchJob);
									}
								}
							
								// Context and priority tags follow the optional caption; the
								// priority text is written without XML escaping.
								eleTag = "context";
								pubXmlUtil.writeItemXml(
										new StringBuilder("<").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										(pubImageObj.getContext() == null || pubImageObj.getContext().length() == 0 ?
												outputValueForNull : StringUtils.forXML(pubImageObj.getContext())), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										new StringBuilder("</").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
								eleTag = "priority";
								pubXmlUtil.writeItemXml(
										new StringBuilder("<").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										(pubImageObj.getPriority() == null || pubImageObj.getPriority().length() == 0 ?
												outputValueForNull : pubImageObj.getPriority()), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										new StringBuilder("</").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
							pubXmlUtil.writeItemXml(
									new StringBuilder("</").append("image").append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
						}
					}
			}
			else
				logger.log(Level.INFO, new StringBuilder("imageContext '")
					.append(imageContext)
					.append("' has no images").toString());
				
		}
		// Closes the root tag only if an image opened it.
		if (doneRoot)
			pubXmlUtil.writeItemXml(
				new StringBuilder("</").append(imageRootTag).append(">").toString(), 
				pubOutput, outputBuf, isBatchJob);
		
	}

	/**
	 * Writes images as flat tags, one per matching image attribute. Each tag is named by its alias
	 * or by context, type, "_Image" and priority, e.g. Main_Web_Image1, followed by a caption tag
	 * at most once per priority within a context.
	 */
	private void outputImageInSameLevel(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj,
							CustomRepositoryItem item, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob)
								throws Exception{
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO,"get image for "+shortName);
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null)
			return;
		
		if (node.getPubXmlAttrImageContextHash() == null ||
				node.getPubXmlAttrImageContextHash().size() == 0)
			return;

		
		// The current item is set as the only linked item before image lookup.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);
		//invoke pubUtil.getImageInfoForLink to get custom imageInfo
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, false, 
				publicationDeatilItemIdSet, bsession);
		
		if(shortName.equals("this")){
			shortName=node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if(shortName==null||shortName.length()==0)
				shortName="this";
		}
		
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			// Priorities whose caption was already written in this context are kept here, so later
			// images of the same priority skip the caption.
			HashSet<String> doneCaptionSet = new HashSet<String>();
			
			List<PubImageObj> imageList = null;
			if (itemInfo != null && itemInfo.getImageInfo() != null)
				imageList = itemInfo.getImageInfo().get(imageContext);
			if (imageList == null || imageList.size() == 0){
				logger.log(Level.INFO,"imageContext '"+imageContext+"' has no images");
			}
			logger.log(Level.INFO,"imageContext '"+imageContext+" imageList size = "+(imageList == null ? 0 : imageList.size()));
			// Empty or missing image lists still walk every type and attribute, so placeholders
			// can be written.
			Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
			while (imageTypeIter.hasNext()) {
				String imageType = imageTypeIter.next();
				String imageFile = "";
				String fileName = "";
				// consider if image is matched to any xml attr, if not, output empty tag.
				// consider all possible xml attrs in same imageContext & imageType
				ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);
				Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
				while (xmlAttrIter.hasNext()) {
					BpubXmlAttr xmlAttr = xmlAttrIter.next();
					// With no images, only attributes with a priority get an empty element, and
					// only when null output is on.
					if(imageList == null 
							|| imageList.size() == 0){
						if(jobSettingObj.getPubSpecObj().isOutputNullAttrValue()&&
								xmlAttr.getImageContextPriority()!=null){
							outputEmptyImageInSameLevel(xmlAttr,imageContext,imageType,imageCaptionHash,outputBuf,isBatchJob);
						} 
					}else {
						PubImageObj pubImageObj = null;
						// Set once any image matches this attribute; stays false when none do,
						// which triggers the empty element after the loop.
						boolean imageFound = false;
						Iterator<PubImageObj> iter = imageList.iterator();
						while (iter.hasNext()) {
							pubImageObj = iter.next();
							boolean hasImage = true;
							if(pubImageObj == null||
									pubImageObj.getFileName() == null||
									pubImageObj.getFileName().length() == 0){
								hasImage = false;
								continue;
							}
							String filePathName = "";
							String imageInputFilePath = null;
							String imageOutputFilePath = null;
							PubDamInfo damInfo = jobSettingObj.getDamInfo();		
							if(hasImage){
								// Images with another priority are skipped for this attribute; an
								// attribute without a priority takes every image.
								if(xmlAttr.getImageContextPriority() == null
									||xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())){
									imageFound = true;
								} else
									continue; 
								String imageTypeExt = null;
								if (damInfo != null
										&& damInfo.getImageTypeHash() != null
										&& damInfo.getImageTypeHash().get(imageType) != null) {
									HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
									imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
									imageOutputFilePath = pathHash.get("outputRelativeFilePath");
									imageTypeExt = pathHash.get("type");
								}
								fileName = pubImageObj.getFileName();
								if (imageTypeExt != null && imageTypeExt.length() != 0) {
									// A name without a dot gets the extension appended; shoe.tif
									// with type jpg becomes shoe.jpg.
									int dotPos = fileName.lastIndexOf(".");
									// a file name without extension gets the extension appended
									fileName = (dotPos >= 0 ? fileName.substring(0, dotPos) : fileName) + "." + imageTypeExt;
								}
								filePathName = fileName;
								// set image relative path to zip file
								if (fileName != null && imageOutputFilePath != null) {
									// A folder without a trailing separator gets a backslash
									// before the file name.
									if (!imageOutputFilePath.endsWith("\\")
											&& !imageOutputFilePath.endsWith("/"))
										imageOutputFilePath += "\\";
									// image relative path
									filePathName = imageOutputFilePath + fileName;
								}
								// output <file>
								String eleTag = "file";
								imageFile += "<" + eleTag + " type=\"" + imageType + "\">";
								// if no image, output no value
								imageFile += (fileName == null || fileName.length() == 0 ? outputValueForNull
												: StringUtils.forXML(filePathName));
								imageFile += "</" + eleTag + ">";
							}
							// Reached only for a matching image, whose file tag has just been
							// built.
							if((imageFile.length()!=0)||(jobSettingObj.getPubSpecObj().isOutputNullAttrValue())){
								// output <imageTag> & @imageCaptionTag
								String eleTag = xmlAttr.getColumnAlias();
								// Without an alias, e.g. context Main, type Web and priority 1
								// give Main_Web_Image1, which is then prefixed with the short
								// name.
								if (eleTag == null || eleTag.length() == 0) {
									eleTag = (pubImageObj.getContext() == null ? "" : pubImageObj.getContext() + "_")
											+ imageType
											+ "_Image"
											+ (pubImageObj.getPriority() == null ? "": pubImageObj.getPriority());
									eleTag = addShortNameToTag(eleTag,xmlAttr);
								}
								eleTag = XMLUtils.getValidTagName(eleTag);
								pubXmlUtil.writeItemXml(
										"<" + eleTag + ">" + StringUtils.forXML(filePathName) + "</" + eleTag + ">",
										pubOutput, outputBuf, isBatchJob);
								// caption
								if (imageCaptionHash != null
										&& imageCaptionHash.size() != 0) {
									// Caption attributes are keyed by priority text, with "-100"
									// used as the fallback for any priority.
									BpubXmlAttr captionXmlAttr = imageCaptionHash
											.get(pubImageObj.getPriority());
									if (captionXmlAttr == null)
										captionXmlAttr = imageCaptionHash.get("-100");
									// Without an alias the caption tag is named like
									// Main_image_Caption_1.
									if (captionXmlAttr != null
											&& !doneCaptionSet.contains(pubImageObj
													.getPriority())) {
										eleTag = captionXmlAttr.getColumnAlias();
										if (eleTag == null || eleTag.length() == 0) {
											eleTag = (pubImageObj.getContext() == null ? ""
													: pubImageObj.getContext())
													+ "_image_"
													+ "Caption_"
													+ (pubImageObj.getPriority() == null ? "": pubImageObj.getPriority());
											eleTag = addShortNameToTag(eleTag,captionXmlAttr);
										}
										// for @imageCaption
										String caption = (pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0 ? outputValueForNull
												: pubImageObj.getCaption());
										eleTag = XMLUtils.getValidTagName(eleTag);
										pubXmlUtil.writeItemXml("<" + eleTag + ">" + StringUtils.forXML(caption)
												+ "</" + eleTag + ">", pubOutput,
												outputBuf, isBatchJob);
										doneCaptionSet.add(pubImageObj
												.getPriority());
									}
								}
							}
							// if image found, copy image file
							if(hasImage){
								// Records the DAM link item and master item of each matched image
								// as publication details.
								pubUtil.storePublicationDetail(jobSettingObj.getPublication(), 
										damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
										damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
										pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null, bsession);
								
								pubUtil.storePublicationDetail(jobSettingObj.getPublication(), 
										damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
										damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
										pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null, null, bsession);

								// Copy failures are logged and do not stop the output.
								try {
									pubUtil.copyImageFile(jobSettingObj.getPubSpecObj(),
											imageInputFilePath, imageOutputFilePath,
											imageType, fileName, fullPathDirToZip,outputImageSet, outputImagePathSet);
								} catch (Exception ex) {
									pubUtil.writeLog(logFileWriter, ex.getMessage());
								}								
							}
						}
						//pubImageObj is null or no image matched xmlAttr image
						if(jobSettingObj.getPubSpecObj().isOutputNullAttrValue()
								&&!imageFound){
							// Written when null output is on and no image in the list matched this
							// attribute's priority.
							outputEmptyImageInSameLevel(xmlAttr,imageContext,imageType,imageCaptionHash,outputBuf,isBatchJob);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes an empty image element, plus an empty caption element when captions are configured.
	 */
	private void outputEmptyImageInSameLevel(BpubXmlAttr xmlAttr, String imageContext, String imageType,
			HashMap<String, BpubXmlAttr> imageCaptionHash,StringBuffer outputBuf, boolean isBatchJob) throws Exception{
		// output <imageTag> & @imageCaptionTag
		String eleTag = xmlAttr.getColumnAlias();
		// Without an alias, the placeholder tag is named from the context, type and the
		// attribute's own priority, e.g. Main_Web_Image2.
		if (eleTag == null || eleTag.length() == 0) {
			eleTag = imageContext
					+ "_"
					+ imageType
					+ "_Image"
					+ xmlAttr.getImageContextPriority();
			eleTag = addShortNameToTag(eleTag,xmlAttr);
		}
		eleTag = XMLUtils.getValidTagName(eleTag);
		pubXmlUtil.writeItemXml(
				"<" + eleTag + ">"
				+ "</" + eleTag + ">",
				pubOutput, outputBuf, isBatchJob);
		// caption
		if (imageCaptionHash != null
				&& imageCaptionHash.size() != 0) {
			// Looks up the caption by the attribute's priority text, falling back to the "-100"
			// entry.
			BpubXmlAttr captionXmlAttr = imageCaptionHash
					.get(xmlAttr.getImageContextPriority() == null ? null : xmlAttr.getImageContextPriority().toString());
			if (captionXmlAttr == null)
				captionXmlAttr = imageCaptionHash.get("-100");
			if (captionXmlAttr != null) {
				eleTag = captionXmlAttr.getColumnAlias();
				if (eleTag == null || eleTag.length() == 0) {
					// The caption tag name is prefixed using the image attribute, not the caption
					// attribute.
					eleTag = imageContext
							+ "_image_"
							+ "Caption_"
							+ xmlAttr.getImageContextPriority();
					eleTag = addShortNameToTag(eleTag,xmlAttr);
				}
				// for @imageCaption
				eleTag = XMLUtils.getValidTagName(eleTag);
				pubXmlUtil.writeItemXml("<" + eleTag + ">"
						+ "</" + eleTag + ">",
						pubOutput, outputBuf, isBatchJob);
			}
		}
	}

	/**
	 * Adds the node's short name to a tag through pubUtil.getPrefixedColumnName; a null tag or
	 * attribute, or an attribute without a publication context, returns the tag unchanged.
	 */
	private static String addShortNameToTag(String eleTag, BpubXmlAttr xmlAttr){
		if(eleTag==null||
				xmlAttr==null)
			return eleTag;
		// The attribute must have a context map repository; only its publication context may be
		// null.
		BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
		if(pubContext==null)
			return eleTag;
		String shortName = null;
		//to consider in table xmlAttr should not be under node
		if(xmlAttr.getBpubCmRepLinkrel()!=null){
			shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
		}
		else{
			shortName = xmlAttr.getBpubContextMapRep().getShortName();
		}
		// The short name comes from the attribute's link relationship when set, otherwise from its
		// context map repository.
		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag, pubContext);
		return eleTag;
	}

	/**
	 * Runs the context's custom callout class on the published data; without a class name it does
	 * nothing.
	 */
	private void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext, BjobHistory publishHistoryVO) throws Exception{
		if (pubContext.getCustomCalloutClass() == null)
			return;
		pubUtil.writeLog(logFileWriter, "Call custome callout "
				+ pubContext.getCustomCalloutClass());
		CustomPublishAction customAction = PubUtil
				.getCustomCalloutClassInstance(pubSpecObj, pubContext,
						publishHistoryVO, logFileWriter);
		// No instance means the callout is skipped after the log line.
		if (customAction != null) {
			try {
				// Direct calls hand over the in-memory buffer; jobs hand over the output's data
				// writer.
				if(pubOutput.getOutputBuf()!=null)
					customAction.processPublishedData(pubOutput.getOutputBuf());
				else
					customAction.processPublishedData(pubOutput.getDataWriter());
			} catch (Exception ex) {
				// Failures are rethrown as a plain Exception holding only the original message
				// text.
				throw new Exception("customAction.processPublishedData failed:"+ex.getMessage());
			}
		}
	}

	public boolean isJobAborted() {	return jobAborted; }

	protected void setJobAborted(boolean jobAborted) { this.jobAborted = jobAborted;	}

	/**
	 * Builds a code tree from each item's hierarchy path and writes it under the print hierarchy
	 * element. Paths [A,B] and [A,C] merge into A with children B and C, and their full ids go
	 * into idPathSet.
	 */
	private void outputPrintHierarchyFromSavedSet(HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
							int maxCodeLevel, boolean printNullTag) throws Exception {
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0)
			return;

		// Nested maps whose keys are code set details; merging shared prefixes relies on
		// BcodeSetDetail equality, and sibling order follows HashMap iteration.
		HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();

		HashSet<String> idPathSet = new HashSet<String>();
		Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator();
		while (iter.hasNext()) {
			ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
			String idPath = "";
			HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
			// Walks down one level per detail, creating a child map on first sight, while building
			// the same "C"+id path that items use.
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				@SuppressWarnings("unchecked")
				HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = 
				(HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>) treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
					treeHash.put(codeDetail, child);
				}
				idPath += ("C" + codeDetail.getCodeSetDetailId());
				treeHash = child;
			}
			// Full path ids tell printCodeSetTree which inner categories have items directly
			// attached.
			idPathSet.add(idPath);
		}
		// Flushed after writing because items are written after this section.
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		printCodeSetTree(codeSetHash, null, 0, maxCodeLevel, printNullTag, idPathSet, null);		 
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		pubXmlUtil.flushXml(pubOutput);
	}

	/**
	 * Recursive writer for category levels: level 0 uses the Category tag and deeper levels use
	 * SubCategory_n. Each entry gets a sort, name, id and, below the top, a parent id. Keys may be
	 * BcodeSetDetail or CodeSetDetailObject. idPathMapOrSet is a set of path ids or the file's
	 * idPath map.
	 */
	private void printCodeSetTree(HashMap<?, ?> codeSetHash, String idPath, int codeLevel, 
								  int maxCodeLevel, boolean printNullTag, Object idPathMapOrSet,
								  String parentCodeName) throws Exception {
		String tag = null;
		// With null output on, an empty level writes nested placeholder categories down to
		// maxCodeLevel; with max 3 and nothing below level 1, placeholders appear at levels 1 and
		// 2.
		if(codeSetHash==null || codeSetHash.size() == 0) {
			if(codeLevel < maxCodeLevel && printNullTag) {
				if(codeLevel == 0) {
					tag = "Category";
					idPath = "";
				}
				else {
					tag = "SubCategory_" + codeLevel;
				}
				pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + outputValueForNull 
									+ "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
				if(parentCodeName == null || parentCodeName.length() == 0) {
					parentCodeName = outputValueForNull;
				}
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(parentCodeName) 
									+ "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				// Placeholder categories reuse the parent's path as both id and parent id, so they
				// add no new id.
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + idPath 
									+ "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + idPath 
									+ "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);	
				// Keeps descending with the same path and parent name until the maximum level is
				// reached.
				printCodeSetTree(null, idPath, codeLevel+1, maxCodeLevel, printNullTag, idPathMapOrSet, parentCodeName);
				pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
			}
			return;
		}
		
		Long sequence = null;
		String code = null;
		Long codeSetDetailId = null;
		HashMap<?, ?> nextLevelCode = null;
		Iterator<?> iter = codeSetHash.keySet().iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			// Reads sequence, code, id and children from whichever key type this tree uses.
			if(obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail)obj;
				sequence = codeDetail.getSequenceNum();
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				nextLevelCode = (HashMap<?,?>)codeSetHash.get(codeDetail);
			}
			else if(obj instanceof CodeSetDetailObject) {
				CodeSetDetailObject codeDetailObj = (CodeSetDetailObject)obj;
				sequence = codeDetailObj.getSequenceNum();
				code = codeDetailObj.getCode();
				codeSetDetailId = codeDetailObj.getCodeSetDetailId();
				nextLevelCode = (HashMap<?,?>)codeSetHash.get(codeDetailObj);
				// Codes from the file without text inherit the parent category's name.
				if(code == null || code.length()==0) {
					code = parentCodeName;
				}
			}
			
			// The path restarts at the top level, so ids are built only from this branch's
			// ancestors.
			if(codeLevel == 0) {
				tag = "Category";
				idPath = "";
			}
			else {
				tag = "SubCategory_" + codeLevel;
			}

			// Ids concatenate "C" plus each detail id from the top, e.g. "C12C40", matching the
			// SubCategory_ID written with items.
			String id = idPath + "C" + codeSetDetailId; 
			pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + sequence 
					            + "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(code) 
		                        + "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id 
		                        + "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
			// Top-level categories have no parent id tag.
			if (codeLevel != 0) {
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + idPath 
									+ "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);					
			}

			// An inner category with children gets an extra empty child when items are attached to
			// it directly.
			boolean printEmptyNode = false;
			if(nextLevelCode != null && nextLevelCode.size() != 0) {
			   if(idPathMapOrSet != null) {
				   // see if the idpath or idpathset contains the id, if yes print
				   // empty node
				   if(idPathMapOrSet instanceof LinkedHashMap) {
					   LinkedHashMap prodPKHash = (LinkedHashMap)idPathMapOrSet;
					   LinkedHashMap prodHash = (LinkedHashMap)prodPKHash.get(id);
					   if(prodHash != null) {
						   printEmptyNode = true;
					   }
				   }
				   else if(idPathMapOrSet instanceof HashSet) {
					   HashSet idPathSet = (HashSet)idPathMapOrSet;
					   if(idPathSet.contains(id)) {
						   printEmptyNode = true;
					   }
				   }				   
			   }				
			}
			
			// The extra child carries the category's own id as both id and parent id, giving those
			// items a leaf to point to.
			if(printEmptyNode) {
				String emptyTag = "SubCategory_" + (codeLevel+1);
				pubXmlUtil.writeXml("<" + emptyTag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">" + outputValueForNull 
									+ "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">" + StringUtils.forXML(code)
									+ "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id
									+ "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">" + id
									+ "</" + EPIMConstants.XML_TAG_PARENT_ID + ">", pubOutput);	
				pubXmlUtil.writeXml("</" + emptyTag + ">", pubOutput);
			}
				
			// Children get this category's path and code as the parent name.
			printCodeSetTree(nextLevelCode, idPath + "C"+codeSetDetailId, codeLevel+1, 
							 maxCodeLevel, printNullTag, idPathMapOrSet,  code);

			pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
		}
		
		
	}

	/**
	 * Writes the print hierarchy read from an input file; the file's idPath map is passed through
	 * so inner categories holding products get an empty child.
	 */
	private void outputPrintHierarchyFromFile(LinkedHashMap<?,?> printHier, int maxCodeLevel, boolean printNullTag,
			          LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash) throws Exception {
		int codeLevel = 0; 
		if(printHier == null || printHier.size() == 0)
			return;		
		
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		// Starts at level 0 with no path and no parent name.
		printCodeSetTree(printHier, null, codeLevel, maxCodeLevel, printNullTag,  prodPKHash, null /* parent code name */);
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);		
	}

	/**
	 * Splits one loaded item into per-repository items and records them in the link info. Keys
	 * starting with F_ belong to the root repository; keys of the form linkId:attribute go to the
	 * repository that linkIdToShortNameHash maps the link id to. For example, L_7:ITEM_ID goes to
	 * the short name stored for L_7.
	 */
	private void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item, 
			Cache<Long,CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode,
			Bpublication publication, boolean isAccessory, HashSet<Long>publicationDeatilItemIdSet,
			Long codeSetDetailId, String nodeValue, 
			HashMap<String, String> linkIdToShortNameHash, 
			HashSet<Long> publishedItemIdSet, String lastColumnNodeName,
			Bsession bsession) throws CatalogException, Exception {

		if (rootNode == null) {
			return;
		}
		
		// An empty item clears the root node's link info and records nothing.
		if (item == null || item.getItemMap() == null || item.getItemMap().size() == 0) {		
			pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
			return; 
		}		
		
		String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
		CustomRepositoryItem rootItem;
		
		// break the CustoRepItem Hash to multiple repo/item (itemHash) - key is short name
    	// of the repository that the item belongs to
		HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();
	    // Builds one item per repository short name from the flat map; keys without a colon that
	    // do not start with F_ are ignored.
	    for(Iterator<String> iter = item.getItemMap().keySet().iterator(); iter.hasNext(); ) {
			String key = iter.next();
			if (key.startsWith("F_")) {
				pubUtil.addAttrDataToHash(itemHash, rootShortName, key, 
											 item.getItemMap().get(key));				
			} else {
				// Only the part before the first colon is the link key and the next part is the
				// attribute name.
				String[] linkIdToAttr = key.split(":");
				if (linkIdToAttr.length > 1) {
					String shortName = linkIdToShortNameHash.get(linkIdToAttr[0]);
					String attrFName = linkIdToAttr[1];
					pubUtil.addAttrDataToHash(itemHash, shortName, 
											 attrFName, item.getItemMap().get(key));
				}
			}
	    }			
	    
	    // check if the item is in the ROOT repository for this item!!!
	    // extract the item
		rootItem = itemHash.get(rootShortName);
		// Get item from the cache if set up with one.
		if (itemCache != null) {
			// With a cache, the full root item replaces the split one, loaded through rdf_.getItem
			// on a miss and then cached.
			Long itemId  = item.getItemId();
			if (itemId != null && itemId.intValue() != 0) {
				rootItem = itemCache.getIfPresent(itemId);
				if (rootItem == null) {
					rootItem = rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
					itemCache.put(itemId, rootItem);
				}
				itemHash.put(rootShortName, rootItem); 
			}
		}		
		
		// Rows without root-repository data are not recorded.
		if (rootItem == null) {
			return; // item does not belongs to Root repository for this item
		}
		
		// make sure item id has been set up properly and add to publishedItemIdSet
		rootItem.setItemId(item.getItemId());
	    // The root item takes the loaded item's id and the root repository id, so publication
	    // details and output refer to it correctly.
	    rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
	    publishedItemIdSet.add(rootItem.getItemId());	
	    
		// Child link nodes are set up with the root item's id as their parent key.
		if (rootNode.getParentLinkNodeList() != null) {
			for (Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator(); nodeIter.hasNext();) {
				PubRepLinkrelNode node = nodeIter.next();
				setupItemDataFromRepoInXml(node, rootItem.getItemId(), itemHash, itemCache, lastColumnNodeName);
			}
		}
	}	

	/**
	 * Records this node's item from itemHash under the parent item id, then recurses into child
	 * nodes with this item as parent. A node with no item or id 0 stops the branch.
	 */
	private void setupItemDataFromRepoInXml(PubRepLinkrelNode node, 
			Long rootItemId, HashMap<String, CustomRepositoryItem> itemHash,
			Cache<Long,CustomRepositoryItem> itemCache, String lastColumnNodeName) throws Exception {
		if (node == null) {
			return;
		}
		String shortName = node.getPubCmRepLinkrel().getShortName();
		// The per-repository item for this node is found by the node's link short name.
		CustomRepositoryItem curItem = itemHash.get(shortName);
		if (curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) {
			return;			// no data in db
		}
		// see if there is an item in the cache before calling factory
		if (itemCache != null) {
			// With a cache, the full linked item is loaded and cached by id in place of the split
			// one.
			Long itemId  = curItem.getItemId();
			if (itemId != null && itemId.intValue() != 0) {
				curItem = itemCache.getIfPresent(itemId);
				if (curItem == null) {
					curItem = rdf_.getItem(itemId, node.getLinkedRepo(), bsession); 
					itemCache.put(itemId, curItem);
				}
			}
		}
		
		// Nodes without link info are not recorded, and their children are not visited.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		if (repLinkrelInfoObj == null) {
			return;
		}			
		
		/* A node (repository) could be shared by multiple parent nodes
		 * It is called reused linked repository. In such a situtation, we have to merge data
		 * All linked items for same node are stored in linkInfoObj.linkedItemListHash and 
		 * keyed by rootItemId
		 */
		PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false /*nodeFilteredOut*/);
		if (itemInfo == null) {
			return;
		}		
		
		// Creates the map of parent item id to linked items on first use.
		if (itemInfo.getLinkedItemListHash() == null) {
			itemInfo.setLinkedItemListHash(new HashMap());
		}
		
		@SuppressWarnings("unchecked")
		LinkedHashSet<CustomRepositoryItem> itemList =
										itemInfo.getLinkedItemListHash().get(rootItemId);			
		if (itemList == null) {
			itemList = new LinkedHashSet<CustomRepositoryItem>();
			itemInfo.getLinkedItemListHash().put(rootItemId, itemList);
		}

		// The LinkedHashSet keeps insertion order and skips an item already listed under this
		// parent, according to CustomRepositoryItem equality.
		if (!itemList.contains(curItem)) {
			itemList.add(curItem);
			
			curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().
			    getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(curItem.getItemId());			
		}
		
		// Descends with the current item as the parent key, so grandchildren are listed under this
		// item's id.
		if (node.getParentLinkNodeList() != null) {
			for (Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator(); nodeIter.hasNext();) {
				PubRepLinkrelNode parentNode = nodeIter.next();
				setupItemDataFromRepoInXml(parentNode, curItem.getItemId(), 
						itemHash, itemCache, lastColumnNodeName);
			}
		}
	}

    /**
     * Decides whether an item should be published given filters on linked nodes. A leaf node
     * passes. For each child node: missing link info passes; no linked items fails only if that
     * node has a filter condition; otherwise the item passes if any linked item passes
     * recursively.
     */
    private boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId) {
		// No child nodes means nothing can filter the item out.
		if (parentNode.getParentLinkNodeList() == null || parentNode.getParentLinkNodeList().size() == 0) {
			// no parent repo means leaf node. ok to output.
			return true;
		}

		// filter out node only when node has item and none data
		// if a node is not filtered, we should always output it.
		for (Iterator iter = parentNode.getParentLinkNodeList().iterator(); iter.hasNext(); ) {
			// The first child node that reaches a decision settles the result; a node whose linked
			// items all fail passes the check on to the next child node.
			PubRepLinkrelNode node = (PubRepLinkrelNode)iter.next();
			String shortName = node.getPubCmRepLinkrel().getShortName();
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) {
				// there is no node, so we should not filter it out
				return true;
			}
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false /*nodeFilteredOut*/);
			if (itemInfo == null) {
				return true;
			}				

			// With no linked items at all, the child node's own filter condition decides.
			if (itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0) {
				// make sure it's not filtered out	
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				}
				return true;
			}

			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash() != null) {
				itemList =
				      itemInfo.getLinkedItemListHash().get(parentItemId);			
			}
			// Same rule when the child node has items but none under this parent.
			if (itemList == null || itemList.size() == 0) {
				// see if it is filered out.
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				}
				return true;				// if reached here, it's not filtered out (no item and no condition)
			}

			// Recurses into each linked item; one passing item is enough.
			for (Iterator<CustomRepositoryItem> itemIter = itemList.iterator(); itemIter.hasNext();) {
				CustomRepositoryItem item = itemIter.next();
				if (filteredNodeHasItem(node, item.getItemId())) {
					return true;
				}
			}
		}	
		
		// Reached when every child node's linked items failed recursively.
		return false;
	}

	/**
	 * Writes the node's primary key values as tags named by the PK tag constant followed by the
	 * position and the node's short name. Missing values become the placeholder.
	 */
	private void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item, 
			       StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		// Nodes without a mapped repository or without a primary key map write nothing.
		MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
		if (repoObj == null) {
			return;
		}
		HashMap<Long,BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
		if (pkFmtAttrMap == null) {
			return;
		}
		
		// Key positions are looked up as Long 1 through the map size, so the map is expected to be
		// keyed by position.
		for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
			BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
			String value = null;
			if (fmtAttr != null) {
				CustomFormatAttrValue cfav = 
					item.getItemMap().get("F_" + 
									   fmtAttr.getFormatAttrId());
				if (cfav != null) {
					value = cfav.getValue();
				}
			}
			if (value == null || value.length() == 0) {
				value = outputValueForNull;
			}
			
			String tag = EPIMConstants.XML_TAG_PK + i + shortName;
			pubXmlUtil.writeItemXml("<" + tag + ">" + StringUtils.forXML(value)
                    + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
		}
	}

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

			// The connection comes from CustomDbConnection and is released in the finally block
			// through closeIfLocal.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String colNameStr = "item_id";
			
			HashMap<Long, String> colNameHash = new HashMap<Long, String>();

			// Each user preference level adds one linked-item column named link<linkId>_item_id,
			// mapped by link relationship id.
			if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null
					&& convertedUserPref.getBuserPrefLevels().size() != 0) {
				Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
				while (iter.hasNext()) {
					BuserPrefLevel level = iter.next();
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
					colNameStr += "," + col;
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			}

			// Reads every row of the results table; each row is one root item with the ids of its
			// linked items.
			String query = "SELECT * from " + tableName;
			pst = conn.prepareStatement(query);

			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            
            // The name of the table's last column, compared below to find which link it belongs
            // to.
            String lastColumn = rsmd.getColumnName(columnCount);
            String lastColumnNodeName = null;

			while (rs.next()) {

				CustomRepositoryItem customItem = new CustomRepositoryItem();
				// The root item id comes from the ITEM_ID column.
				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);

				HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

				String textValue = null;

				Iterator<Long> iter = colNameHash.keySet().iterator();
				while (iter.hasNext()) {

					Long linkId = iter.next();
					String col = colNameHash.get(linkId);

					// A null linked id becomes an empty string; the value is stored under
					// L_<linkId>:ITEM_ID so the XML setup routes it to that link's repository.
					int intVal = rs.getInt(col);
					if (!rs.wasNull()) {
						textValue = String.valueOf(intVal);
					} else {
						textValue = "";
					}

					String value = textValue;

					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);

					itemMap.put(linkedItemIDName, formatAttrValue);
					
					// Set once: the short name of the link whose column is the last column of the
					// table.
					if ((lastColumnNodeName == null) && col.equalsIgnoreCase(lastColumn)) {
						lastColumnNodeName = linkIdToShortNameHash.get("L_" + linkId);
					}
				}

				customItem.setItemMap(itemMap);

				// Link info is cleared before each row is set up.
				pubUtil.clearItemInfo(repLinkRelInfoHash);
				setupItemDataFromMultiRepoInXml(customItem, itemCache, rootNode, publication, false,
						publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, lastColumnNodeName, bsession);

			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			// Result set and statement are closed in order; connection close errors are ignored.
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

		// Requires DAM settings; without image types or item data nothing is written, not even the
		// variants element.
		PubDamInfo damInfo = jobSettingObj.getDamInfo();
		if (damInfo.getImageTypeHash() == null || damInfo.getImageTypeHash().size() == 0
				|| item == null || item.getItemMap() == null) return;
		
		// check the media type of the item: image items get all variants,
		// other items only the original
		boolean isImage = false;
		if (item != null && item.getItemMap() != null) {
			CustomFormatAttrValue cfav = item.getItemMap().get(damInfo.getDamMasterAttrMediaType());
			if (cfav != null) {
				String mediaType = cfav.getValue();
				if ("image".equalsIgnoreCase(mediaType)) {
					isImage = true;
				}
			}
		}

		// The variants element is written even when no variant passes the rules.
		pubXmlUtil.writeItemXml("<" + EPIMConstants.XML_TAG_VARIANTS + ">", pubOutput, outputBuf, isBatchJob);

		// Include and exclude patterns per variant name, one pair for size variants and one
		// general pair.
		HashMap<String, LinkedHashMap<String, Pattern>> incRegexRuleHash = damInfo.getVarIncRegexRuleHash();
		HashMap<String, LinkedHashMap<String, Pattern>> excRegexRuleHash = damInfo.getVarExcRegexRuleHash();

		HashMap<String, LinkedHashMap<String, Pattern>> varSizeIncRegexRuleHash = damInfo.getVarSizeIncRegexRuleHash();
		HashMap<String, LinkedHashMap<String, Pattern>> varSizeExcRegexRuleHash = damInfo.getVarSizeExcRegexRuleHash();

		// Only the Original variant (any case) is written for items whose media type is not image.
		for (String variantName : damInfo.getImageTypeHash().keySet()) {

			if (!isImage && !"Original".equalsIgnoreCase(variantName)) continue;

			String imageType = null;
			if (damInfo.getImageTypeHash() != null) {
				HashMap<String, String> typeValueHash = damInfo.getImageTypeHash()
						.get(variantName);
				imageType = typeValueHash.get("type");
			}

			String fileName = enValue;
			LinkedHashMap<String, Pattern> incPatternRuleHash = null;
			LinkedHashMap<String, Pattern> excPatternRuleHash = null;

			LinkedHashMap<String, Pattern> varSizeIncPatternRuleHash = null;
			LinkedHashMap<String, Pattern> varSizeExcPatternRuleHash = null;

			// Rules are looked up only when the variant has an output type; without one, the file
			// name stays as stored and every variant passes.
			if (imageType != null && imageType.length() != 0) {
				// Replaces the text after the last dot when the dot is not the first character:
				// a.tif with type jpg becomes a.jpg, while .tif and names without a dot stay as
				// they are.
				int dotIdx = enValue.lastIndexOf('.');
				if (dotIdx > 0) {
					fileName = enValue.substring(0, dotIdx + 1) + imageType;
				}

				if (incRegexRuleHash != null) {
					incPatternRuleHash = incRegexRuleHash.get(variantName);
				}

				if (excRegexRuleHash != null) {
					excPatternRuleHash = excRegexRuleHash.get(variantName);
				}

				if (varSizeIncRegexRuleHash != null) {
					varSizeIncPatternRuleHash = varSizeIncRegexRuleHash
							.get(variantName);
				}

				if (varSizeExcRegexRuleHash != null) {
					varSizeExcPatternRuleHash = varSizeExcRegexRuleHash
							.get(variantName);
				}
			}

			// Size rules first: any matching exclude pattern rejects the name.
			boolean excludeImage = false;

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

			// Passes when no size include rules exist, when one pattern is null, or when any
			// pattern finds a match.
			boolean outputImage = false;
			if (!excludeImage) {
				if (varSizeIncPatternRuleHash == null || varSizeIncPatternRuleHash.size() == 0) {
					outputImage = true;
				} else {
					Iterator<Pattern> iter = varSizeIncPatternRuleHash.values().iterator();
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

			// The general rules run only when the size rules did not pass the name, that is when
			// size include rules exist and none matched, or an exclude matched.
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

			// Passing variants are written as a tag named after the variant with the value
			// variant\fileName, e.g. Thumb\a.jpg.
			if (outputImage) {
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

		// Publishes a list of root items in the current thread using the passed setting object; it
		// needs pubOutput to be set already, and it reads the zip directory from it.
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getPubContext();
		BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
		BcodeSet printHierarchy = jobSettingObj.getPrintHierarchy();

		Bpublication publication = jobSettingObj.getPublication();

		// A fresh publication detail set for this call, so details are recorded again for each
		// call.
		HashSet<Long> publicationDeatilItemIdSet = new HashSet<Long>();

		HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
		
		jobSettingObj.getPendingDateTextSearchConfig();		

		HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSettingObj.getAttrValueCodeSetHash();
		PubTotal pubTotal = jobSettingObj.getPubTotal();
		// A missing totals object is replaced so counting still works.
		if (pubTotal == null) {
			pubTotal = new PubTotal();
		}
		String fullPathDirToZip = pubOutput.getFullPathDirToZip();

		jobSettingObj.getDamInfo();
		BjobHistory jobHistory = jobSettingObj.getHistoryVO();
		
		// The setting object's batch flag decides whether items are buffered per item.
		boolean isBatchJob = jobSettingObj.isBatchJob();

		MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
		Bprofile profile = rootRepo.getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		int checkCount = 0;
		HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

		// A failure ends the remaining items; it is counted once and logged.
		try {

			Iterator<Long> iter = batchItemIdList.iterator();

			while (iter.hasNext()) {

				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
				}

				clearOutputRecordHash();

				Long mainItemId = iter.next();
								
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);

				CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo,
						itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);

				ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
						.getItemsCustomRepostoryItemList();

				if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
					pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
					
					continue;
				}

				CustomRepositoryItem mainItem = null;
				Cache<Long, CustomRepositoryItem> itemCache = null;

				if (mainItemListObj.getResultsInTable()) {

					int itemCacheSize = pubUtil.getItemCacheSize(bsession);
					itemCache = Caffeine.newBuilder()
							.maximumSize(itemCacheSize)
						    .initialCapacity(itemCacheSize)
						    .build();
					
					setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode, publication,
							publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, convertedUserPref, bsession);
					DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
				} else {
					
					if (mainItemList != null) {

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
							// Large node trees skip the setup, because outputItemData fetches
							// linked items itself.
							if (!pubSpecObj.isLargeNodeTree()) {
								setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode, publication, false,
										publicationDeatilItemIdSet, null, null, linkIdToShortNameHash,
										publishedItemIdSet, null, bsession);
							}
							
						}
						
					}

				}

				// Items rejected by the filter are skipped without being counted as processed.
				if (!filteredNodeHasItem(rootNode, mainItemId)) continue;
					
				// The full cached root item replaces the last list entry when a cache was used.
				if (itemCache != null) {						
					mainItem = itemCache.getIfPresent(mainItemId);
				}
					
				LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
				if (printHierarchy != null) {

					String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;

					hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(),
							mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					
					if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {						
						codeSetDetailList = attrValueCodeSetHash
								.get(hierarchyValue);
					}

					String idPath = "";
					if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
						for (int i = 0; i < codeSetDetailList.size(); i++) {
							BcodeSetDetail codeDetail = codeSetDetailList.get(i);
							idPath += "C" + codeDetail.getCodeSetDetailId();
						}
					}

					printHierTagHash.put("SubCategory_ID", idPath);

					Long prodSort = prodSortHash.get(hierarchyValue);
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
				
				
				// Clears link info after output so the next item starts clean.
				pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);
				if (itemCache != null) {
					// Runs pending cache maintenance; the cache itself is rebuilt for the next
					// item.
					itemCache.cleanUp();
				}				

			}

			// One progress update after all items are written.
			pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);
			
		} catch (CatalogException ce) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
			logger.log(Level.SEVERE, ce.getNestedMessages());
		} catch (Throwable ex) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
			pubUtil.writeLog(logFileWriter, ex);
		}

	}
}
