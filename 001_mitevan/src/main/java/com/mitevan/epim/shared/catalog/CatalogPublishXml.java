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

/**
 * Publishes catalog data as XML: sets up the publish output, writes the metadata and
 * item data for a job, and finishes the output.
 */
public class CatalogPublishXml {
    protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";
    
    protected Locale locale = Locale.US;

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    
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
    protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
    protected static PubUtil pubUtil = new PubUtil();
    protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();
    
    private Bsession bsession;

    private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
    private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
    private HashSet<String> outputImageSet = new HashSet<String>();
    private HashSet<String> outputImagePathSet = new HashSet<String>();
    private HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>> dynamicAttrFNameHashByDynAssocId = null;
    
    private PubOutput pubOutput = null;
    private PrintWriter logFileWriter = null;
    private String outputValueForNull = " ";
    private boolean jobAborted = false;
    private boolean multiLangInLowerLevel = true;
    private SearchOption searchOption = null;
    
    public CatalogPublishXml(PrintWriter pw, Bsession session) {
    	
        this.bsession = session;
    	this.logFileWriter = pw;
    	
    	// Only the value "no" replaces the single-space placeholder for null values with an empty
    	// string.
    	String outputSpace = env.getConfig("publish.output.space.for.null");
    	if(outputSpace != null && outputSpace.equalsIgnoreCase("no")){
    		outputValueForNull = "";
    	}
    	// Only "false" turns this off; a missing or other value leaves it on.
    	String multiLangInLowerLevelStr = env.getConfig("publish.xml.multi.lang.in.lower.level");
    	if(multiLangInLowerLevelStr != null && multiLangInLowerLevelStr.equalsIgnoreCase("false")){
    		this.multiLangInLowerLevel=false;
    	}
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
     * Sets up the XML output, writes metadata and then item data from the input file, hierarchy or
     * Saved Set. Returns the root node, or null when pubContext is null.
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
    	
    	// A null context returns before any output is opened, so nothing is written or closed.
    	if (pubContext == null) {
    		return null;
    	}
    	
    	Long jobId = null;
    	PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
    	BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
    	repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();
    	
    	HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = new HashMap<Long, HashMap<String, CodeSetDetailObject>>();
    	jobSettingObj.setCodeDetailHash(codeDetailHash);
    	
    	// For Saved Set jobs (source 2) the job is marked as a batch job, and the end tag and
    	// close are deferred. Other jobs are stored with status 99 and batch flag 0.
    	if (pubSpecObj.isJob()) {
    		jobId = publishHistoryVO.getBjob().getJobId();
    		pubOutput = jobSetting.getPubOutput(jobId);
    		Integer pubSource = jobSetting.getPubSource(jobId);
		
    		if(pubSource.intValue() == 2){ // Saved Set
    			jobSetting.setBatchJob(jobId, true);
    		} else {
    			Bjob job = publishHistoryVO.getBjob();
    			job.setStatus(new Long(99L));
    			job.setBatchInd(new Long(0));
    			jobsFacade.storeJob(job, bsession);
    		}
		
    		// From here the job's stored setting is used. The root node, user preference and link
    		// info were already read from the argument, and the code detail map was set on the
    		// argument.
    		jobSettingObj = jobSetting.getPublishJobSetting(jobId);
    	} else {
    		// Non-job publishes write into the caller's buffer rather than a job's shared output.
    		pubOutput  = new PubOutput();
    		pubOutput.setOutputBuf(outputBuf);
    	}

    	try {
    		pubXmlUtil.initXmlFile(pubOutput, pubSpecObj, publishFileName, fullPathDirToZip, publication, outputBuf, bsession, logFileWriter);
    		 
    		/*****Output MetaData*****/
    		outputMetaData(rootNode, true, null);
    		
    		logger.log(Level.INFO, "Start processing csv file.");
    		// The input file takes precedence, then the publication hierarchy; otherwise the Saved
    		// Set is used.
    		if(publishInputFQName != null && publishInputFQName.length() != 0){				//input file
    			publishOutputDataFromFile(jobSettingObj, publishInputFQName, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, userRepoTypeInd);
    		}else if(pubSpecObj.getPublicationHierarchyId() != null){	//hierarchy
        		publishOutputDataFromHierarchy(jobSettingObj, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
    		}else{ //Saved Set
    			publishOutputDataFromSavedSet(jobSettingObj, rootNode, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
    		}
	 		
    		// An aborted job returns early. The finally block still writes </Root> and closes the
    		// output for non-batch runs.
    		jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
    		if(jobAborted){
    			return rootNode;
    		}
	    	 
    		// Batch jobs skip the callout here; finalizeMultiThread runs it after the last batch.
    		if(pubSpecObj.isJob() && ! jobSetting.isBatchJob(jobId)){
    			doCustomCallout(pubSpecObj, pubContext, publishHistoryVO);
    		}
		         
    	} catch (Exception e){
    		throw e;
    		
    	} finally{
			// Saved Set jobs are batch jobs, so the output stays open here while later batches
			// append to it; finalizeMultiThread writes </Root> and closes it. This block also runs
			// on the abort return and when an exception is rethrown. A failure to close is wrapped
			// in a CatalogException, which replaces any exception already in flight.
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
	 * Reloads the job's shared output, log writer and image path set before processing one batch.
	 */
	public void publishDataBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException{
		
		Integer pubSource = jobSetting.getPubSource(jobId);
		pubOutput = jobSetting.getPubOutput(jobId);
		logFileWriter = jobSetting.getLogFileWriter(jobId);
		outputImagePathSet = jobSetting.getOutputImagePathSet(jobId);
		HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
		
		// Builds a new map with a new PubRepLinkrelInfoObj for each entry. Per-item clearing in
		// this batch then touches these objects, not the ones in the job's map.
		repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		if(jobRepLinkRelInfoHash != null){
			Iterator<String> iter = jobRepLinkRelInfoHash.keySet().iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				PubRepLinkrelInfoObj infoObj = new PubRepLinkrelInfoObj(jobRepLinkRelInfoHash.get(key));
				repLinkRelInfoHash.put(key, infoObj);
			}
		}
		// Shared state has already been loaded by this point. An unknown job returns quietly, and
		// any source other than 2 does nothing here.
		if(pubSource == null){ //pub job not found!
			return;
		}
			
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
    	
        String fullPathDirToZip = pubOutput.getFullPathDirToZip();
        jobSetting.getDamInfo(jobId);
        BjobHistory jobHistory = jobSetting.getHistoryVO(jobId);
        boolean isBatchJob = jobSetting.isBatchJob(jobId);
        
    	PublishJobSettingObj jobSettingObj= jobSetting.getPublishJobSetting(jobId);
    	MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
    	
    	Bprofile profile = rootRepo.getMasterRepository().getBprofile();
	  	 BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
        int checkCount = 0;
        HashMap<String, Long> prodSortHash = new HashMap<String, Long>(); 	
        try {
			Iterator<Long> iter = batchItemIdList.iterator();
			while(iter.hasNext()){
				checkCount ++;
				// The abort check and progress update run once the counter passes the limit, and
				// the counter then restarts at zero. With a limit of 100 they run on items 101,
				// 202, 303 and so on.
				if(checkCount > pubUtil.getCheckAbortCount()){
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(jobHistory, logFileWriter, jobAborted, bsession);
					if(jobAborted){
						// Returns without the final progress update.
						return;
					}
					pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);
				}
				// Clear the output records before each main item
				clearOutputRecordHash();
				Long mainItemId = (Long)iter.next();
				
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);
				CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, 
					null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
		    	ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
				// Items with no table results and no list entries are logged as not found and
				// skipped.
				if(!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)){
					pubUtil.writeLog(this.logFileWriter,MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.record.not.found", bsession),mainItemId));
					continue;
				}
				
				CustomRepositoryItem mainItem = null;
				Cache<Long, CustomRepositoryItem> itemCache = null; 
				// Table results are loaded into the cache, and the temporary table is dropped only
				// after that succeeds.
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
					
					DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
				}else{
    	  
					if(mainItemList != null){
						// When attribute data came back with the items, no cache is built and
						// itemCache stays null.
						if(!mainItemListObj.getAttrDataIncluded()){
					    	int itemCacheSize = pubUtil.getItemCacheSize(bsession);
							itemCache = Caffeine.newBuilder().
							maximumSize(itemCacheSize).
							initialCapacity(itemCacheSize).build();
						}
	    				
						Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
						while(itemIter.hasNext()){
							mainItem = (CustomRepositoryItem)itemIter.next();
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
				
				// Items not present under the filtered root node are not output.
				if(!filteredNodeHasItem(rootNode, mainItemId)){
					continue;
				}
				// With a cache, the published item is taken from it and is null when the id is
				// absent. Without one, the last item from the fetched list is used.
				if(itemCache != null)
					mainItem = (CustomRepositoryItem)itemCache.getIfPresent(mainItemId);
				LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
				
				if(printHierarchy != null){
					String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;
					
					hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(),
								mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					
					if(attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0){
						codeSetDetailList =  attrValueCodeSetHash.get(hierarchyValue);
					}

				String idPath = "";
    			if(codeSetDetailList != null &&  codeSetDetailList.size() != 0){
    				for(int i=0; i<codeSetDetailList.size(); i++){
    					BcodeSetDetail codeDetail = (BcodeSetDetail)codeSetDetailList.get(i);
    					// Joins the code set detail ids in list order. For example, ids 5 and 12
    					// give "C5C12"; with no details the value stays an empty string.
    					idPath += "C"+codeDetail.getCodeSetDetailId();
    				}
    			}
				printHierTagHash.put("SubCategory_ID", idPath);
				
				// Product_Sort counts items per hierarchy value, starting at 0, so the first three
				// items under one value get 0, 1 and 2. The map is local to this call, so
				// numbering restarts with each batch. A null hierarchy value is counted as its own
				// key.
				Long prodSort = (Long) prodSortHash.get(hierarchyValue);
				if(prodSort == null){
					prodSort = new Long(0);
				}else{
					prodSort = prodSort + 1;
				}
				
				prodSortHash.put(hierarchyValue, prodSort);
				printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
			}
				
				processMainItem(mainItem, rootNode, jobSettingObj, 
						publicationDeatilItemIdSet, null,null, fullPathDirToZip, pubTotal, 
						printHierTagHash, linkIdToShortNameHash, isBatchJob);
				// Per-item link info is reset so the next main item starts empty.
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
	 * Call once after every batch of a Saved Set job has finished. It runs the deferred callout,
	 * then ends the root element and closes the shared output.
	 */
	public void finalizeMultiThread(Long jobId) throws Exception{
		
		PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
		BpubContext pubContext = jobSetting.getPubContext(jobId);
		pubOutput = jobSetting.getPubOutput(jobId);
		BjobHistory historyVO = jobSetting.getHistoryVO(jobId);
		
		doCustomCallout(pubSpecObj, pubContext, historyVO);
		if(pubOutput != null){
			pubXmlUtil.writeXml("</Root>", pubOutput);
			pubUtil.closeOutputFile(pubOutput);
		}
	}
}
