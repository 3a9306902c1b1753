/*
 * Publishes catalog items from a repository to output files and tables, taking the items either
 * from the rows of an input CSV file or from the root repository item ids of the job's saved set
 * or search. For each main item, PubUtil first fills the per-link item information in
 * repLinkRelInfoHash. The context mapping's formulas are then evaluated into outputValueHash, and
 * the link node tree is walked to collect dynamic attribute columns and an optional split value.
 * One row is then written to the output chosen by that split value, and the output is created on
 * first use. outputColumnOrder must be set before any row is written, and the per-item maps are
 * reused, so each record clears them first. publishData ties this together and ends with custom
 * callouts, a check for items left unpublished, and closing and removing every output.
 */
package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/** <b>Description</b>CatalogPublishSynd This class does the catalog publication.
 * 
 * <BR><BR>
 * <b>Details</b>This class accesses repositories associated with a Publication
 * 	and determine what data should be output to the target destination.
 * 
 */
public class CatalogPublishSynd {
	
	// Components used for translation purposes.
	protected static final String CATALOG_PUBLISH_COMPONENT =
		"catalog.publish";

	protected Locale locale = Locale.US;

	/**
	 * Shared configuration source; the static paths below and several per-job settings are read
	 * from it.
	 */
	protected static com.mitevan.epim.shared.util.EnvironmentManager env =
		com.mitevan.epim.shared.util.EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger =
		logManager.getLogger("com.mitevan.epim.io");

	protected static HistoryFacade historyFacade =
		HistoryFacade.getInstance();
	protected static RepositoryDataFacade rdf_ =
		RepositoryDataFacade.getInstance();
	protected static RepositoryLinkFacade rlf_ =
		RepositoryLinkFacade.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static SecurityFacade secf_ =
		SecurityFacade.getInstance();
	protected static JobsFacade jobsFacade =
		JobsFacade.getInstance();
	protected static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
	/**
	 * A single PubUtil shared by all instances; it does the file, table, log and lookup work this
	 * class delegates.
	 */
	protected static PubUtil pubUtil = new PubUtil();

	/**
	 * Read once when the class loads, so later configuration changes are not seen by these three
	 * paths.
	 */
	protected static String outputPath = env.getConfig("publish.output.path");
	protected static String inputPath = env.getConfig("publish.input.path");
	protected static String logPath = env.getConfig("publish.log.path");
	
	/**
	 * Static, so once any constructor turns it off it stays off for every later instance in the
	 * same JVM; no code here sets it back to true.
	 */
	protected static boolean showFormula = true;

	private Bsession bsession;

	/**
	 * Evaluated formula value for the current item, keyed by mapping detail id; entries are
	 * created once by getOutputValue and then reused, and clearOutputRecordHash only empties their
	 * data between records.
	 */
	private HashMap<Long, PubOutputDataObj> outputValueHash =
		new HashMap<Long, PubOutputDataObj>();
	/**
	 * Passed through to PubUtil.getElementValue on every evaluation; this class never reads or
	 * fills it itself.
	 */
	private HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash = new HashMap<Long, PubMappingDetailObj>();
	/**
	 * One output file and table per split value, keyed by "" when there is no split value, or by
	 * "_" plus the value; publishData closes and removes every entry at the end.
	 */
	private HashMap<String,PubOutput> outputTableAndFileHash = new HashMap<String, PubOutput>();
	/**
	 * Cache of the ordered dynamic attributes for a split control value, so the profile lookup
	 * runs once per distinct value.
	 */
	private HashMap<String,LinkedHashMap<String,BformatAttr>> dynFmtAttrIdHash = new HashMap<String,LinkedHashMap<String,BformatAttr>>();
	/**
	 * Cache of the ordered non-static attributes for a non-split node, keyed by the link short
	 * name, so the profile scan runs once per node.
	 */
	private HashMap<String,LinkedHashMap<String,BformatAttr>> dynFmtAttrIdForNodeHash = new HashMap<String,LinkedHashMap<String,BformatAttr>>();
	
	/**
	 * Fixed output columns in sequence order, built from the first context mapping; null when that
	 * mapping has no details, and then rows carry only dynamic columns.
	 */
	private ArrayList<BpubMappingDetail> outputColumnOrder = null;

	private java.io.PrintWriter logFileWriter = null;
	private CsvWriter recordCsvLogWriter = null;
	
	/**
	 * Name of the input CSV column that carries the taxonomy node value; publishData requires it
	 * to be configured and non-empty.
	 */
	private String enableInputFileHeaderTaxonomyNodeValue = null;

	/**
	 * Record number passed with each written row; starts at 1 and grows by one per row across all
	 * split outputs of this instance.
	 */
	private long recNum = 1;
	
	/**
	 * These three sets are filled while publishing and handed to checkUnpublishedItems at the end
	 * to report items that should have been published.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashSet<Long> unpublishedItemIdSet = new HashSet<Long>();
	private HashSet<Long> inputMainItemIdSet = new HashSet<Long>();
	
	/**
	 * Set by the periodic abort checks; once true, the loops return early and publishData skips
	 * the callouts and the unpublished-item check.
	 */
	private boolean jobAborted = false;
	
	/**
	 * Receives one entry per output table as it is created; publishData closes it in its finally
	 * block.
	 */
	PrintWriter tableInfoFileWriter = null;

	/**	Constructor.
	 */
	public CatalogPublishSynd(PrintWriter logFileWriter, 
			CsvWriter recordCsvLogWriter,
			Bsession bsession) {
		this.bsession = bsession;
		this.logFileWriter = logFileWriter;
		this.recordCsvLogWriter = recordCsvLogWriter;		
		// Only the values "false" and "no" (any case) turn formula display off; a missing or other
		// value leaves the static setting unchanged.
		String showFormulaStr = env.getConfig("publish.show.formula");	
		if ("false".equalsIgnoreCase(showFormulaStr) || "no".equalsIgnoreCase(showFormulaStr)) {
			showFormula = false;
		}
	}
	
	public boolean isJobAborted() {
		return jobAborted;
	}
	
	public void setJobAborted(boolean jobAborted) {
		this.jobAborted = jobAborted;
	}
	
	/**
	 * Runs one publish job, marking it processing, requiring the taxonomy header setting and
	 * loading the job's root link node. It then publishes from the input file when a file name is
	 * given, or from the saved set when the spec has no publication hierarchy id; if both are
	 * absent nothing is published here. Unless the job was aborted, callouts run for each output
	 * once at least one item was output, and unpublished items are reported. The finally block
	 * always closes every output and removes its table. The returned root node is the one cached
	 * for the job id.
	 */
	public PubRepLinkrelNode publishData(
			BpubContext pubContext,
			MasterRepositoryObject rootRepoObj,
			BtextSearchConfig pendingDateTextSearchConfig1,
			Bpublication publication, 
			String publishInputFQName,
			PubSpecObj pubSpecObj,
			PubDamInfo damInfo,
			String publishFileName, 
			String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet,
			Long userRepoTypeInd,
			BjobHistory publishHistoryVO,
			PubTotal pubTotal,
			StringBuffer outputBuf,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {
		// The job is marked processing and stored before any work, so the status is visible while
		// publishing runs.
		Bjob job = publishHistoryVO.getBjob();
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
		job.setBatchInd(new Long(0));
		jobsFacade.storeJob(job, bsession);			
		
		// The returned writer replaces the field; the finally block closes it whether publishing
		// succeeds or fails.
		tableInfoFileWriter = pubUtil.createTableInfoFile(tableInfoFileWriter, pubSpecObj, publishFileName, fullPathDirToZip, bsession);
				
		// The empty-string default makes a missing setting fail the job here, before any input is
		// read.
		enableInputFileHeaderTaxonomyNodeValue = env.getConfig("enable.input.file.header.taxonomy.node.value", "");
		if (enableInputFileHeaderTaxonomyNodeValue == null || enableInputFileHeaderTaxonomyNodeValue.length() == 0)
			throw new Exception ("Enable input file header is not defined for taxonomy node value in sharedConfig.");
				
		// Root node and job settings come from the per-job cache in PublishJobSetting, keyed by
		// job id.
		PubRepLinkrelNode rootNode = jobSetting.getRootNode(publishHistoryVO.getBjob().getJobId());
		Long jobId = publishHistoryVO.getBjob().getJobId();
		PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);
		try {
			// Each context mapping is keyed by its node value, and the default root mapping by the
			// taxonomy root key.
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = CatalogPublishIndesignCsv.getPubContextMappingHash(pubContext);
			// An empty map makes every taxonomy lookup return null, so items take the
			// missing-mapping error path instead of failing on null.
			if (taxonomyAttrValueHash == null) {
				taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			}
			// When the first special-function lookup finds no attribute, the second code is tried;
			// the result may still be null.
			BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 2L);
			if (taxonomyNodeAttr == null) {
				taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 25L);
			}
			// Must be set before any row is written, because outputDataLine reads it to build both
			// the header and each row.
			outputColumnOrder = getOutputColumnOrderArray(pubContext);
			// The split node decides which output file and table each row goes to; it may be null,
			// and then all rows share one output.
			PubRepLinkrelNode splitLinkNode = pubUtil.getSplitLinkNode(rootNode);
			BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
			// A non-empty input file name selects the file path; otherwise items come from the
			// saved set or search.
			if (publishInputFQName != null && publishInputFQName.length() != 0) {
				publishOutputDataFromFile(pubContext, damInfo, 
					rootNode, 
					taxonomyNodeAttr, taxonomyAttrValueHash, publication, 
					publishInputFQName, 
					jobSettingObj, 
					publicationDeatilItemIdSet, 
					fullPathDirToZip, publishFileName, userRepoTypeInd, 
					publishHistoryVO,
					pubTotal,
					outputBuf,
					splitLinkNode,
					convertedUserPref,
					repLinkRelInfoHash);
			} else {
				// Only specs without a publication hierarchy id are published from the saved set
				// in this method.
				if (pubSpecObj.getPublicationHierarchyId() == null) {				
					publishOutputDataFromSavedSet(pubContext, damInfo, 
						rootNode,
						publication, 
						jobSettingObj, 
						publicationDeatilItemIdSet, 
						fullPathDirToZip, publishFileName, userRepoTypeInd,
						publishHistoryVO,
						pubTotal,
						outputBuf,
						splitLinkNode,
						convertedUserPref,
						repLinkRelInfoHash);
				}				
			}

			// A final abort check after publishing; an aborted job skips the callouts and the
			// unpublished-item report.
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted,  bsession);
			if (!jobAborted) {
			// call callout on final file	
			if (pubTotal.getProcesCount() == 0 || publishHistoryVO == null || publishHistoryVO.getBjob() == null) {	
				pubUtil.writeLog(logFileWriter,"Callout is not called because there is no record found");
			} else {
				try {
					// Each output gets its own callout; a failure is logged and the loop goes on
					// to the next output.
					if (outputTableAndFileHash != null) {
						Iterator<PubOutput> iter = outputTableAndFileHash.values().iterator();
						while (iter.hasNext()) {
							PubOutput pubOutput = iter.next();
							try {						
								if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
									pubUtil.doCustomCallout(pubSpecObj, pubContext, fullPathDirToZip, 
										pubOutput.getTableName(), jobId, pubOutput, logFileWriter, bsession);
								} 
							} catch (Exception ex) {
								pubUtil.writeLog(logFileWriter,"Error call custom callout on " + pubOutput.getTableName() + ": " + EPIMUtility.getStackTrace(ex));
							}
						}
					}
				} catch (Exception ex) {
					pubUtil.writeLog(logFileWriter,"Error call custom callout on " + publishFileName + ": " + EPIMUtility.getStackTrace(ex));
				}				
			}
			
			// print items that should be published but not listed in input
			pubUtil.checkUnpublishedItems(rootNode, publishedItemIdSet, unpublishedItemIdSet, inputMainItemIdSet, bsession, logFileWriter, recordCsvLogWriter);
			}
		} catch (Exception e) {

			// Rethrown unchanged; the finally block below still closes and removes the outputs.
			throw e;
		} finally {
			// A failure to close an output ends this loop with a CatalogException, while a failure
			// to remove a table is only logged.
			if (outputTableAndFileHash != null) {
				Iterator<PubOutput> iter = outputTableAndFileHash.values().iterator();
				while (iter.hasNext()) {
					PubOutput pubOutput = iter.next();

					try {	
						// close the file
						pubUtil.closeOutputFile(pubOutput);
					} catch (Exception e) {
						throw new CatalogException(CatalogPublishSynd.CATALOG_PUBLISH_COMPONENT,
								"catalog.error.publish",  new Object [] {}, e, bsession);
					}			
					// remove tables				
					try {
						pubUtil.removeTable(pubSpecObj, pubContext, pubOutput.getTableName());
					} catch (Exception ex) {
						pubUtil.writeLog(logFileWriter,"Error remove table " + pubOutput.getTableName() + ": " + EPIMUtility.getStackTrace(ex));
					}
				}
			}
			
			if (tableInfoFileWriter != null) {
				try {
					tableInfoFileWriter.close();
				} catch (Exception e) {}
			}
		}
		return rootNode;
	}
	
	
	/**
	 * Reads the input CSV record by record and publishes the items each record resolves to. Every
	 * record clears the shared output values, and its primary-key columns and taxonomy value
	 * select the main items. Each item then gets a context mapping chosen by its taxonomy key,
	 * with a fixed root key when the item has no taxonomy value, and is passed to processMainItem.
	 * Errors inside a record are counted and logged, and reading goes on with the next record. The
	 * abort flag is checked periodically, and the method returns at once when it is set.
	 */
	private int publishOutputDataFromFile(BpubContext pubContext,
			PubDamInfo damInfo,
			PubRepLinkrelNode rootNode,
			BformatAttr taxonomyNodeAttr,
			HashMap<?,?> taxonomyAttrValueHash,
			Bpublication publication,
			String publishInputFQName,
			PublishJobSettingObj jobSettingObj,
			HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip,
			String publishFileName,
			Long userRepoTypeInd,
			BjobHistory publishHistoryVO,
			PubTotal pubTotal,
			StringBuffer outputBuf,
			PubRepLinkrelNode splitLinkNode,
			BuserPreference convertedUserPref,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {
		int totalRecCount = 0;
		logger.log(java.util.logging.Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter,"Publish from file " + publishInputFQName + ".");			

		// A null context returns before the file is opened.
		if (pubContext == null)
			return 0;	
		
		// The default input encoding must be supported; otherwise the error is logged and
		// rethrown, and no record is read.
		java.nio.charset.Charset charset = null;
		try {
			charset = java.nio.charset.Charset.forName(PubUtil.defaultInputEncoding);
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			logger.severe(MessageHelper.formatMessage(
					env.getMessageByLocale(
					"catalog.error.unsupported.encoding", bsession),
					PubUtil.defaultInputEncoding));
			throw e;
		}
	
		// Comma-delimited, with the first record used as the header row.
		CsvReader csvReader = new CsvReader(publishInputFQName, ',', charset);
	
		CustomRepositoryItem mainItem = null;
		String taxonomyKey = null;
		String taxonomyAttrValue = null;

		try {	
			// build headers	
			csvReader.readHeaders();
			String[] inputHeaders = csvReader.getHeaders();
			
			// Headers to copy into the output and the hierarchy-column headers are both derived by
			// PubUtil, with the taxonomy column header passed in.
			ArrayList<String> inputHeaderArray = pubUtil.getInputHeaderArray(inputHeaders, enableInputFileHeaderTaxonomyNodeValue);
			ArrayList<String> hierarchyColHeaderArray = pubUtil.getHierarchyColHeaderArray(inputHeaderArray);
	

			logger.log(Level.INFO, "Start processing input file.");
			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			HashMap<String,String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
			String lastTaxonomyAttrValue = null;
			// Counts consecutive items with the same taxonomy key, compared case-insensitively;
			// e.g. keys A, A, B give 1, 2, 1. The value reaching getMainItem for a record is the
			// one left by the previous record's items.
			int sequenceNum = 1;
			int checkCount = 0;
			int itemCacheSize = pubUtil.getItemCacheSize(bsession);
			while (csvReader.readRecord()) {					
				checkCount++;
				// With an abort-check count of 100, the check runs on record 101 and the counter
				// restarts, so it runs once every 101 records; the history status is updated at
				// the same time.
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;

					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted,  bsession);
					if (jobAborted)
						return totalRecCount;

					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
				}
							
				// Values are taken in inputHeaderArray order, so index i of this list matches
				// header i.
				ArrayList<String> inputDataArray = new ArrayList<String>();
				for (int i = 0; i < inputHeaderArray.size(); i++) {
					String header = inputHeaderArray.get(i);
					String inputData = csvReader.get(header);
					inputDataArray.add(inputData);
				}
				
				// Hierarchy column values are joined with dots; e.g. values "10" and "20" give
				// "10.20".
				String printHierarchyValueStr = null;
				for (int i = 0; i < hierarchyColHeaderArray.size(); i++) {
					String header = hierarchyColHeaderArray.get(i);
					String inputData = csvReader.get(header);
					if (printHierarchyValueStr == null)
						printHierarchyValueStr = inputData;
					else
						printHierarchyValueStr += "." + inputData;
				}
								
				try {
					// Clears the previous record's evaluated values so none carry into this
					// record's rows.
					clearOutputRecordHash();	

					// Primary keys are read from the columns whose headers carry
					// PubUtil.PK_PREFIX, keyed by a Long id.
					HashMap<Long,String> priKeysMap = pubUtil.getPrimaryKeyHash(csvReader, PubUtil.PK_PREFIX);

					// get taxonomy value
					taxonomyAttrValue = csvReader.get(enableInputFileHeaderTaxonomyNodeValue);

					CustomRepositoryItemList mainItemList = null;
					MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();
					// A record with neither primary keys nor a taxonomy value is logged and
					// skipped; otherwise both branches make the same getMainItem call.
					if (priKeysMap == null || priKeysMap.size() == 0) {
						if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0) {
							pubUtil.writeLog(logFileWriter, "Info: " + csvReader.getRawRecord() + ": Taxonomy value and primary keys are empty.  Record not published.");
							continue;
						}
						mainItemList = pubUtil.getMainItem(priKeysMap, masterRepositoryObj, jobSettingObj, taxonomyAttrValue, sequenceNum, convertedUserPref, repLinkRelInfoHash, logFileWriter, bsession);
					} else {
						mainItemList = pubUtil.getMainItem(priKeysMap, masterRepositoryObj, jobSettingObj, taxonomyAttrValue, sequenceNum, convertedUserPref, repLinkRelInfoHash, logFileWriter, bsession);
					}
					// When the fetched items lack attribute data, a bounded cache of itemCacheSize
					// entries is built for this record only and passed down for loading full
					// items.
					Cache<Long, CustomRepositoryItem> fullItemHash = null;
					if (mainItemList != null && !mainItemList.getAttrDataIncluded()) {
						fullItemHash = Caffeine.newBuilder()
								.maximumSize(itemCacheSize)
								.initialCapacity(itemCacheSize)
								.build();
					}

					// No matching items: the record is logged as not found and skipped.
					if (mainItemList == null ||  mainItemList.getItemsCustomRepostoryItemList() == null || mainItemList.getItemsCustomRepostoryItemList().size() == 0) {
						pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale(
								"catalog.publish.record.not.found", 
								bsession), csvReader.getRawRecord()));
						continue;
					}
					logger.log(Level.INFO,"Get " + mainItemList.getItemsCustomRepostoryItemList().size() + " items for record: " + csvReader.getRawRecord());
					
					// without a taxonomy column value, look up the taxonomy value per item
					boolean foundTaxonomy = true;
					// With a blank taxonomy column, the taxonomy value is looked up per item, and
					// it stays per-item for the whole record even after the first lookup fills
					// taxonomyAttrValue.
					if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0)
						foundTaxonomy = false;
						
					Iterator<CustomRepositoryItem> iter = mainItemList.getItemsCustomRepostoryItemList().iterator();
					while (iter.hasNext()) {
						mainItem = iter.next();
								
						pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);	
						inputMainItemIdSet.add(mainItem.getItemId());
						if (foundTaxonomy) {
						} else {
							taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem(csvReader, enableInputFileHeaderTaxonomyNodeValue, masterRepositoryObj, pubContext, priKeysMap, taxonomyNodeAttr, mainItem, jobSettingObj.getPubSpecObj(), logFileWriter, bsession);
						}

						// A blank value falls back to the literal root key, which must match the
						// key under which the root mapping is stored in taxonomyAttrValueHash; the
						// fallback is logged as info.
						taxonomyKey = taxonomyAttrValue;
						if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0) {
							taxonomyKey = "---Taxonomy Root ---"; // use this as a key
							
							String errMsg = "Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
							pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue, taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
						}												
						// The map is typed with wildcards, so the mapping is cast on lookup.
						BpubContextMapping pubContextMapping = (BpubContextMapping) taxonomyAttrValueHash.get(taxonomyKey);
														
						// A missing mapping counts as an error, but the item is still processed
						// with a null mapping; getOutputValue then evaluates nothing, and
						// sequenceNum is left unchanged for that item.
						if (pubContextMapping == null) {
							if (taxonomyKey != null && taxonomyKey.equals("---Taxonomy Root ---")) {
								pubTotal.incrementErrorCount();
								String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
								pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
							}
							else {
								pubTotal.incrementErrorCount();
								String errMsg = "Error: Context mapping for taxonomy " + taxonomyAttrValue + " is not defined on item ";
								pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
							}
							processMainItem(mainItem, fullItemHash, null, rootNode, taxonomyKey, pubContextMapping, 
								inputDataArray, 
								jobSettingObj,
								publicationDeatilItemIdSet, null, null,
								fullPathDirToZip, publishFileName, userRepoTypeInd, pubTotal, linkIdToShortNameHash, outputBuf, splitLinkNode, repLinkRelInfoHash);
							continue;
						}
						// Same key as the last mapped item increments the sequence; a different
						// key restarts it at 1 and becomes the new last key.
						if (taxonomyKey != null && taxonomyKey.equalsIgnoreCase(lastTaxonomyAttrValue))
							sequenceNum++;
						else {
							sequenceNum = 1;
							lastTaxonomyAttrValue = taxonomyKey;	
						}
						processMainItem(mainItem, fullItemHash, null, rootNode, taxonomyKey, pubContextMapping, 
								inputDataArray, 
								jobSettingObj,
								publicationDeatilItemIdSet, null, null,
								fullPathDirToZip, publishFileName, userRepoTypeInd, pubTotal, linkIdToShortNameHash, outputBuf, splitLinkNode, repLinkRelInfoHash);
					}
				} catch (CatalogException ce) {
					// The error row uses the item and taxonomy key most recently assigned, since
					// both variables are declared outside the record loop.
					pubTotal.incrementErrorCount();
					String errMsg = "Error: " + csvReader.getRawRecord() + ": " + ce.getNestedMessages();
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
					logger.severe(ce.getNestedMessages());
				} catch (Throwable ex) {
					// Throwable is caught so that any failure, including Errors, ends only this
					// record and the loop reads the next one.
					pubTotal.incrementErrorCount();
					String errMsg = "Error: " + csvReader.getRawRecord() + ": " + ex.getMessage();
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
					pubUtil.writeLog(logFileWriter, errMsg);
					pubUtil.writeLog(logFileWriter, ex);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The reader is closed whether the loop ends normally, returns early on abort or
			// throws.
			if (csvReader != null)
				csvReader.close();
		}
		
		return totalRecCount;
	}

	
	/**
	 * Publishes the root repository items selected by the job's saved set or search, using the
	 * first context mapping for every item. Item ids are fetched in batches of MAX_NUM_ITEM_FETCH.
	 * A batch comes back either as in-memory items, each sent to processMainItem, or as a results
	 * table that processMainItemInTable reads and that is then dropped. Errors are counted per
	 * item or per batch, so one failure does not end the run. The return value counts the
	 * requested ids of each batch reached, and the abort flag is checked between batches.
	 */
	private int publishOutputDataFromSavedSet(BpubContext pubContext,
			PubDamInfo damInfo,
			PubRepLinkrelNode rootNode,
			Bpublication publication,
			PublishJobSettingObj jobSettingObj,
			HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip,
			String publishFileName,
			Long userRepoTypeInd,
			BjobHistory publishHistoryVO,
			PubTotal pubTotal,
			StringBuffer outputBuf,
			PubRepLinkrelNode splitLinkNode,
			BuserPreference convertedUserPref,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {
		int totalRecCount = 0;
		logger.log(java.util.logging.Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter,"Publish from savedSet/textSearchConfig.");
		
		// A null context returns 0 before any ids are fetched.
		if (pubContext == null)
			return 0;		

			// Root item ids come from PubUtil using the context's validation level; none means
			// nothing is published and 0 is returned.
			List<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj, pubContext.getValidationLevelInd(), repLinkRelInfoHash, bsession);
			if (itemIdSet == null || itemIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter,"No record found.");
				return 0;
			}

			// The id count is stored as the history total and the item total before processing
			// starts.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
			pubTotal.setItemTotal(itemIdSet.size());
				
			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
		
			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			HashMap<String,String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
			// Only the first mapping is used, so with several mappings the collection's iteration
			// order decides which one applies.
			BpubContextMapping pubContextMapping = null;
			if (pubContext.getBpubContextMappings() != null && pubContext.getBpubContextMappings().size() > 0) {
				pubContextMapping = pubContext.getBpubContextMappings().iterator().next();
			}
				
			// System users get a null security map; other users get the attribute security map of
			// the root master repository.
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser ) 
				attrSecurityMap = secf_.getAttrSecurityMap(rootRepo.getMasterRepository().getMasterRepositoryId(),0, bsession);

			int checkCount = 0;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			int itemCacheSize = pubUtil.getItemCacheSize(bsession);
			
			Iterator<Long> iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long itemId = iter.next();
				itemInPatch++;
				itemIdList.add(itemId);
				// A batch closes when it reaches the maximum or at the last id; e.g. a maximum of
				// 500 with 1200 ids gives batches of 500, 500 and 200.
				if (itemInPatch >= pubUtil.MAX_NUM_ITEM_FETCH || !iter.hasNext()) {
					totalRecCount += itemInPatch;
					checkCount += itemInPatch;
					// Counts ids rather than records, so the abort check runs once more than the
					// check count of ids has been taken.
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;
	
						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted,  bsession);
						if (jobAborted)
							return totalRecCount;
					}				
					

					ArrayList<String> inputDataArray = new ArrayList<String>();
					// The batch is detached and a new list started before the try block, so a
					// failing batch does not carry its ids into the next one.
					ArrayList<Long> batchIdList = itemIdList;
					itemInPatch = 0;
					itemIdList = new ArrayList<Long>();
					try {
						clearOutputRecordHash();
						
						CustomRepositoryItemList mainItemList = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, batchIdList, null, null, profile, convertedUserPref, false, baseCatalog, attrSecurityMap, true, true, bsession);
						// A batch with no in-memory items and no results table is skipped, and the
						// history progress is not updated for it.
						if (!mainItemList.getResultsInTable() && (mainItemList.getItems() == null || mainItemList.getItems().size() == 0))
							continue;
						
						// The bounded item cache is built per batch and only when the fetched
						// items lack attribute data.
						Cache<Long, CustomRepositoryItem> fullItemHash = null;
						if (!mainItemList.getAttrDataIncluded()) {
							fullItemHash = Caffeine.newBuilder()
									.maximumSize(itemCacheSize)
									.initialCapacity(itemCacheSize)
									.build();
						}
						
						// Tracks the item ids seen in this batch; processMainItemInTable adds to
						// it too.
						HashSet<Long> processedItemSet = new HashSet<Long>();
						if (!mainItemList.getResultsInTable()) {
							Iterator<CustomRepositoryItem> itemIter = mainItemList.getItemsCustomRepostoryItemList().iterator();					
							while (itemIter.hasNext()) {
								CustomRepositoryItem mainItem = itemIter.next();	

								inputMainItemIdSet.add(mainItem.getItemId());
								if (!processedItemSet.contains(mainItem.getItemId())) {
									processedItemSet.add(mainItem.getItemId());
								}
								// A failure on one item is counted and logged, and the remaining
								// items of the batch still run.
								try {
									processMainItem(mainItem, fullItemHash, null, rootNode, null, pubContextMapping, 
											inputDataArray, 
											jobSettingObj,
											publicationDeatilItemIdSet, null,null,
											fullPathDirToZip, publishFileName, userRepoTypeInd, pubTotal, linkIdToShortNameHash, outputBuf, splitLinkNode, repLinkRelInfoHash);
								} catch (Throwable ex) {
									pubTotal.incrementErrorCount();
									pubUtil.writeLog(logFileWriter,"Error:  item " + itemId +  ": " + ex);
									pubUtil.writeLog(logFileWriter, ex);
								}
							}
						} else {
							// Large results come back as a database table; its rows are read and
							// published one by one.
							processMainItemInTable(mainItemList.getResultsTableName(), fullItemHash, null, rootNode, null, pubContextMapping, 
									publication, 
									inputDataArray, 
									pubContext,
									jobSettingObj,
									damInfo,									
									publicationDeatilItemIdSet, null,null,
									fullPathDirToZip, publishFileName, userRepoTypeInd, pubTotal, linkIdToShortNameHash, outputBuf, splitLinkNode, repLinkRelInfoHash,
									processedItemSet);

							// The results table is dropped only when processMainItemInTable
							// returns normally.
							DataAccessHelper.dropTable(mainItemList.getResultsTableName());
						}
						
						itemInPatch = 0;
						itemIdList = new ArrayList<Long>();

						// History progress is updated after each completed batch with the running
						// id count.
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
					} catch (CatalogException ce) {
						// itemId here is the last id of the failed batch, so the log names that id
						// for the whole batch.
						pubTotal.incrementErrorCount();
						pubUtil.writeLog(logFileWriter,"Error: item " + itemId + ": " + ce.getNestedMessages());
						logger.severe(ce.getNestedMessages());
					} catch (Throwable ex) {
						pubTotal.incrementErrorCount();
						pubUtil.writeLog(logFileWriter,"Error:  item " + itemId +  ": " + ex);
						pubUtil.writeLog(logFileWriter, ex);
					}			
				}
			}
			
		return totalRecCount;
	}


	/**
	 * Publishes one main item as one output row, plus one row per accessory item. The item's
	 * linked repository data is set up in repLinkRelInfoHash and parent items are searched; the
	 * item is dropped without output when that search fails. processChildItem evaluates the
	 * mapping and writes the row, and the processed count grows only when it was written.
	 * Accessory rows are written only after the main row was written, and they are not counted.
	 */
	private void processMainItem(
			CustomRepositoryItem mainItem, 
			Cache<Long, CustomRepositoryItem> fullItemHash,
			CsvReader csvReader, 
			PubRepLinkrelNode rootNode,		
			String taxonomyKey, 
			BpubContextMapping pubContextMapping,
			ArrayList<String> inputDataArray, 
			PublishJobSettingObj jobSettingObj,
			HashSet<Long> publicationDeatilItemIdSet, 
			Long codeSetDetailId,
			String nodeValue,
			String fullPathDirToZip,
			String publishFileName,
			Long userRepoTypeInd, 
			PubTotal pubTotal,
			HashMap<String,String> linkIdToShortNameHash,
			StringBuffer outputBuf,
			PubRepLinkrelNode splitLinkNode,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws CatalogException, Exception {
		
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());

		// Clears item information left by the previous item, so linked data from it cannot leak
		// into this row.
		pubUtil.clearItemInfo(repLinkRelInfoHash);
		
		// Loads the item's data from all linked repositories and records published item ids in
		// publishedItemIdSet.
		pubUtil.setupItemDataFromMultiRepo(mainItem, fullItemHash, rootNode, jobSettingObj.getPublication(), repLinkRelInfoHash, false, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, linkIdToShortNameHash, publishedItemIdSet, bsession);
	
		// A false result means the parent search hit an error for this item, and no row is
		// written.
		boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(mainItem, rootNode, jobSettingObj, repLinkRelInfoHash, false, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, true, bsession);
		if (!parentSearchOk) // do not print parent if there is error searching parent for records
			return;
			
		List<CustomRepositoryItem> parentItemList = new ArrayList<CustomRepositoryItem>();
		boolean outputItem = processChildItem(mainItem, parentItemList, rootNode, rootNode, null, taxonomyKey, pubContextMapping, 
							inputDataArray, 
							jobSettingObj,
							publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
							fullPathDirToZip, publishFileName, userRepoTypeInd, 
							outputBuf, splitLinkNode,
							repLinkRelInfoHash);
				
		// Counts the main item only when its row passed the required-value checks and was written.
		if(outputItem && pubTotal != null)
			pubTotal.incrementProcesCount();
		
		// publish accessory
		if (outputItem && rootNode.getAccessoryLinkNodeList() != null && rootNode.getAccessoryLinkNodeList().size() != 0) {
			// Each accessory node with a link relation is handled; a node without one is skipped.
			Iterator<PubRepLinkrelNode> accIter = rootNode.getAccessoryLinkNodeList().iterator();
			while (accIter.hasNext()) {
				PubRepLinkrelNode accNode = accIter.next();
				BpubCmRepLinkrel mainAccessoryLinkrel = accNode.getPubCmRepLinkrel();
				if (mainAccessoryLinkrel == null)
					continue;
				{
					repLinkrelInfoObj = repLinkRelInfoHash.get(mainAccessoryLinkrel.getShortName());					
					// Maps each accessory link item to its accessory items; a null map skips the
					// node.
					HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> accItemMap = pubUtil.getAccessoryItemMap(mainItem, rootNode, jobSettingObj, bsession);
					if (accItemMap == null)
						continue;
					
					// process accessory item
					Iterator<CustomRepositoryItem> iter = accItemMap.keySet().iterator();
					while (iter.hasNext()) {
						CustomRepositoryItem accLinkItem = iter.next();
						repLinkrelInfoObj = repLinkRelInfoHash.get(mainAccessoryLinkrel.getShortName());
						// The accessory link item becomes the sole linked item of the accessory
						// item information before the accessory rows are written.
						PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, true);
						if (itemInfo == null)
							continue;
						ArrayList<CustomRepositoryItem> accLinkItemList = new ArrayList<CustomRepositoryItem>();
						accLinkItemList.add(accLinkItem);
						itemInfo.setLinkedItemList(accLinkItemList);
						
						ArrayList<CustomRepositoryItem> accItemList = accItemMap.get(accLinkItem);
						Iterator<CustomRepositoryItem> itemIter = accItemList.iterator();
						while (itemIter.hasNext()) {
							CustomRepositoryItem accItem = itemIter.next();
							// Each accessory item starts with a fresh parent list and is written
							// as its own row.
							parentItemList = new ArrayList<CustomRepositoryItem>();
							processChildItem(accItem, parentItemList, rootNode, rootNode, null, taxonomyKey, pubContextMapping, 
									inputDataArray, 
									jobSettingObj,
									publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
									fullPathDirToZip, publishFileName, userRepoTypeInd, 
									outputBuf, splitLinkNode,
									repLinkRelInfoHash);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Evaluates every mapping detail of the given context mapping into outputValueHash, then
	 * writes one row from those values and the link node tree. It returns true only when the row
	 * was written.
	 */
	private boolean processChildItem(CustomRepositoryItem parentItem,  
			List<CustomRepositoryItem> parentItemList,
			 PubRepLinkrelNode rootNode,
			 PubRepLinkrelNode parentRepLinkrelNode,
			 String mainItemShortName,
			 String taxonomyKey, 
			 BpubContextMapping pubContextMapping,
			 ArrayList<String> inputDataArray, 
			 PublishJobSettingObj jobSettingObj,
			 HashSet<Long> publicationDeatilItemIdSet, 
			 Long codeSetDetailId,
			 String nodeValue,
			 String fullPathDirToZip,
			 String publishFileName,
			 Long userRepoTypeInd, 
			 StringBuffer outputBuf,
			 PubRepLinkrelNode splitLinkNode,
			 HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws CatalogException, Exception {
		boolean outputItem = false;
		logger.log(java.util.logging.Level.INFO, "Enter");		
		parentRepLinkrelNode.getParentLinkNodeList();
		// Collects formula parse errors from getOutputValue.
		StringBuffer errMsgBuf = new StringBuffer();

		getOutputValue(jobSettingObj.getPubSpecObj(),
				pubContextMapping,
				false, errMsgBuf,
		repLinkRelInfoHash,
		pubMappingDetailObjHash,
		outputValueHash,
		bsession);
		
		outputItem = outputRecordData( inputDataArray, jobSettingObj, false,
							rootNode,
							publishFileName,
							fullPathDirToZip,
							publicationDeatilItemIdSet,
							outputBuf,splitLinkNode,
							 repLinkRelInfoHash,
							bsession);	
		
		return outputItem;
	}
	
	/**
	 * Keeps the reused output objects and their keys in outputValueHash and only clears their
	 * data, so a detail not evaluated for a record has no stale value.
	 */
	private void clearOutputRecordHash() {
		Iterator<PubOutputDataObj> iter = outputValueHash.values().iterator();
		while (iter.hasNext()) {
			PubOutputDataObj outputDataObj = iter.next();
			outputDataObj.cleanData();
		}
	}
	

	/**
	 * Static, so it counts outputDataLine calls across all instances in the JVM.
	 */
	static int lineCnt = 0;
	/**
	 * Builds fresh dynamic column maps for one row, walks the link node tree from the root to fill
	 * them and find the split value, and writes the row.
	 */
	private boolean outputRecordData(ArrayList<String> inputDataArray, 			
			PublishJobSettingObj jobSettingObj,
			boolean isAccessory,
			PubRepLinkrelNode rootNode,
			String publishFileName,
			String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, 
			StringBuffer outputBuf,PubRepLinkrelNode splitLinkNode,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Bsession bsession) throws CatalogException, Exception {
		
		LinkedHashMap<String, String> extOutputHash = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> nameValueOutputHash = new LinkedHashMap<String, String>();
		
		// Returns the split value of the row, or null when there is no split node or the item has
		// no control value.
		String splitNodeValue = getOutputDataLine(rootNode, jobSettingObj,extOutputHash, nameValueOutputHash,
				publicationDeatilItemIdSet, isAccessory, null,fullPathDirToZip,splitLinkNode,repLinkRelInfoHash,bsession); 

		// output line					
		return outputDataLine(splitNodeValue,outputValueHash, extOutputHash, nameValueOutputHash, rootNode, 
				jobSettingObj, publishFileName, fullPathDirToZip,repLinkRelInfoHash, outputBuf, bsession); 	
	}

	
	/**
	 * Writes one row to the output selected by the split value, creating that output's file and
	 * table on first use. Fixed columns come from outputColumnOrder; if a required one is blank,
	 * the row is rejected, a record error is logged and false is returned. Otherwise extra columns
	 * and then name-value pairs are appended, the row is written and recNum advances.
	 */
	private boolean outputDataLine(String splitNodeValue,
			HashMap<Long, PubOutputDataObj> dataOutputHash,
			LinkedHashMap<String, String> extOutputHash,
			LinkedHashMap<String, String> nameValueOutputHash,
			PubRepLinkrelNode rootNode,
			PublishJobSettingObj jobSettingObj,
			String publishFileName,
			String fullPathDirToZip,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			StringBuffer outputBuf, Bsession bsession) throws Exception {
		lineCnt++;
		if (lineCnt == 895) {
			System.out.println(lineCnt);
		}
		// Output key and file suffix: a null or empty split value gives "", and a value "EU" gives
		// "_EU", so the file name becomes publishFileName plus "_EU" after cleaning.
		if (splitNodeValue == null || splitNodeValue.length() == 0)
			splitNodeValue = "";
		else
			splitNodeValue = "_" + splitNodeValue;
		
		PubOutput pubOutput = outputTableAndFileHash.get(splitNodeValue);		
		List<String> outputColumnHeaderList = null;
		// The header is built from the first row that reaches a given split key, and later rows
		// for that key reuse that output.
		if (pubOutput == null) {
			pubOutput = new PubOutput();	
			outputColumnHeaderList = getOutputHeaderLine(null, outputColumnOrder,extOutputHash, nameValueOutputHash);			
		
			// create an output file and table for this split value
			String outputFileName = FileUtility.getValidFileName(publishFileName + splitNodeValue);
				
	        // The table name is the cleaned file name cleaned once more.
	        String outputTableName = FileUtility.getValidFileName(outputFileName);
	        pubUtil.initFileAndTable(pubOutput, 
	        	outputColumnHeaderList, 
	        	jobSettingObj,
	        	fullPathDirToZip, 
	        	outputFileName, 
	        	outputTableName,
	        	outputBuf,
	        	logFileWriter,
	        	bsession);	        
			outputTableAndFileHash.put(splitNodeValue, pubOutput);
			
	        // Each new output table is recorded in the table info file.
	        pubUtil.writeTableInfoFile(tableInfoFileWriter, jobSettingObj.getPubSpecObj(), outputTableName, bsession);
		} 

		// Values are added in column order; e.g. two blank required columns give both messages
		// joined by two spaces.
		String errMsg = null;
		ArrayList<String> outputList = new ArrayList<String>();
		if (outputColumnOrder != null) {
			Iterator<BpubMappingDetail> iter =  outputColumnOrder.iterator();
			while (iter.hasNext()) {
				BpubMappingDetail mappingDetail = iter.next();
				PubOutputDataObj outputDataObj = dataOutputHash.get(mappingDetail.getPubMappingDetailId());
				String value = null;
				if (outputDataObj != null)
					value = outputDataObj.getEleValue();
				// Only a required flag of exactly 1 is checked; a value is missing when it is null
				// or only whitespace.
				if (mappingDetail.getDataRequiredInd() != null && mappingDetail.getDataRequiredInd().intValue() == 1) {
					if (value == null || value.trim().length() == 0) {
						String err = MessageHelper.formatMessage(env.getMessageByLocale(
								"catalog.publish.data.required", 
								bsession), mappingDetail.getElementDisplayName());
						if (errMsg == null)
							errMsg = "";
						else
							errMsg += "  ";
						errMsg += err;
					}
				}
				outputList.add(value);						
			}
		}
		
		// A rejected row is logged against the first linked item of the root node when one exists;
		// the output may already have been created for it.
		if (errMsg != null) {
			CustomRepositoryItem mainItem = null;
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
			if (repLinkrelInfoObj != null) {
				PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
				if (itemInfo != null) {
					List<CustomRepositoryItem> itemList = itemInfo.getLinkedItemList();
					if (itemList != null && itemList.size() != 0)
						mainItem = itemList.get(0);
				}
			}			
			pubUtil.writeRecordError(mainItem, null, rootNode, null, null, false, errMsg, recordCsvLogWriter, bsession);
			return false;
		}
		
		// Extra columns follow the fixed columns in insertion order, matching the header built by
		// getOutputHeaderLine.
		if (extOutputHash != null) {
			Iterator<String> iter =  extOutputHash.values().iterator();
			while (iter.hasNext()) {
				String value = iter.next();
				outputList.add(value);						
			}
		}
		// Each dynamic attribute adds its name and then its value, matching the paired header
		// columns.
		if (nameValueOutputHash != null) {
			Iterator<String> iter =  nameValueOutputHash.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String value = nameValueOutputHash.get(name);
				outputList.add(name);	
				outputList.add(value);						
			}
		}
			
		// Delegates the actual file and table write to PubUtil, passing the current record number.
		pubUtil.outputDataLineToFileAndTable(outputList, jobSettingObj.getPubSpecObj(), jobSettingObj.getPubContext(), pubOutput, recNum, logFileWriter);
		recNum++;
		return true;
	}
		
	/**
	 * Header order is input headers, then the fixed columns' display names, then the extra column
	 * names, then two columns per name-value entry; e.g. two entries add "Dynamic Attr Name 1",
	 * "Dynamic Attr Value 1", "Dynamic Attr Name 2" and "Dynamic Attr Value 2". dataOutputHash
	 * must not be null.
	 */
	private static List<String> getOutputHeaderLine(
			ArrayList<String> inputHeaderArray,
			ArrayList<BpubMappingDetail> columnOrder,
			LinkedHashMap<String,String> dataOutputHash,
			LinkedHashMap<String, String> nameValueOutputHash) {		
		ArrayList<String> headerList = new ArrayList<String>();

		if (inputHeaderArray != null)
			headerList.addAll(inputHeaderArray);
		
		if (columnOrder != null) {
			// data for output
			Iterator<BpubMappingDetail> iter =  columnOrder.iterator();
			while (iter.hasNext()) {
				BpubMappingDetail mappingDetail = iter.next();
				String tag = mappingDetail.getElementDisplayName();
				headerList.add(tag);						
			}
		}
		headerList.addAll(dataOutputHash.keySet());

		if (nameValueOutputHash != null) {
			int i = 1;
			Iterator<String> iter =  nameValueOutputHash.keySet().iterator();
			while (iter.hasNext()) {
				iter.next();
				headerList.add("Dynamic Attr Name " + i);	
				headerList.add("Dynamic Attr Value " + i);	
				i++;
			}
		}
			
		return headerList;
	}

	
	/**
	 * Recursively visits a node, then each of its parent nodes, then its single child node, adding
	 * each node's dynamic attribute values to the two maps. It returns the first non-null split
	 * value found in that order, with the node's own value taking precedence. A node with no item
	 * information returns null, and its parents and child are not visited.
	 */
	private String getOutputDataLine(PubRepLinkrelNode node,
			PublishJobSettingObj jobSettingObj,
			LinkedHashMap<String, String> extOutputHash,
			LinkedHashMap<String, String> nameValueOutputHash,
			 HashSet<Long> publicationDeatilItemIdSet, boolean isAccessory,
			String splitNodeValue,
			String fullPathDirToZip,
			PubRepLinkrelNode splitLinkNode,			
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Bsession bsession) throws Exception {		

		BpubCmRepLinkrel linkrel = node.getPubCmRepLinkrel();
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());			
		// The accessory flag selects which item information is read for this node.
		PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, isAccessory);			
		if (itemInfo == null)
			return null;
		// Only the first linked item is used; with none, the item is null and its attributes are
		// output as empty strings.
		List<CustomRepositoryItem> itemList = itemInfo.getLinkedItemList();
		CustomRepositoryItem item = null;
		if (itemList != null && itemList.size() != 0)
			item = itemList.get(0);
		
		splitNodeValue = getDataFromItem(item, node,extOutputHash, nameValueOutputHash,splitLinkNode,repLinkRelInfoHash); 
		
		// Parent nodes are visited in list order, each with the same maps, so their columns follow
		// this node's columns.
		if (node.getParentLinkNodeList() != null) {
			Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
			while (iter.hasNext()) {
				PubRepLinkrelNode linkNode = iter.next();
				String splitValue = getOutputDataLine(linkNode, jobSettingObj,extOutputHash, nameValueOutputHash,
						publicationDeatilItemIdSet, isAccessory, splitNodeValue, fullPathDirToZip, splitLinkNode,repLinkRelInfoHash,bsession); 
				// Only the first non-null split value is kept; later values from parents or the
				// child do not replace it.
				if (splitNodeValue == null)
					splitNodeValue = splitValue;
			}					
		}
		
		PubRepLinkrelNode linkNode = node.getChildNode(); // we assume that the hierarchy is straight.  no branches				
		if (linkNode != null) { 
			String splitValue = getOutputDataLine(linkNode, jobSettingObj,extOutputHash, nameValueOutputHash,
					publicationDeatilItemIdSet, isAccessory, splitNodeValue, fullPathDirToZip, splitLinkNode,repLinkRelInfoHash,bsession); 
			if (splitNodeValue == null)
				splitNodeValue = splitValue;
		}

		return splitNodeValue;
	}
	
	
	/**
	 * Finds the dynamic attributes to output for one node and puts their values from the item into
	 * the extra-column map or the name-value map. It returns the split value when this node is the
	 * split node. The attribute set is cached, either per split control value or per link short
	 * name.
	 */
	private String getDataFromItem(CustomRepositoryItem item,
			PubRepLinkrelNode node,
			LinkedHashMap<String, String> extOutputHash,
			LinkedHashMap<String, String> nameValueOutputHash,
			PubRepLinkrelNode splitLinkNode, 
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {
		String splitNodeValue = null;
		LinkedHashMap<String,BformatAttr> dynFmtAttrHash = new LinkedHashMap<String,BformatAttr>();
		BformatAttr ctrlAttr = null;
		// is this node the split node
		boolean splitIt = false;
		// The node is the split node when its link relation id equals the split node's; then the
		// control attribute comes from the split node's entry in repLinkRelInfoHash.
		if (splitLinkNode != null && splitLinkNode.getPubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == node.getPubCmRepLinkrel().getPubCmRepLinkrelId().intValue()) {
			PubRepLinkrelInfoObj linkInfoObj =  repLinkRelInfoHash.get(splitLinkNode.getPubCmRepLinkrel().getShortName());
			ctrlAttr = linkInfoObj.getLinkrelNode().getDynControlAttr();
			splitIt = true;
		}
		else
			ctrlAttr = node.getDynControlAttr();
		if (ctrlAttr != null) {

			// The dynamic attribute count both caps the attribute set and picks the output form;
			// null counts as 0, meaning no cap.
			int maxDynCnt = node.getPubCmRepLinkrel().getDynAttrCnt() == null ? 0 : node.getPubCmRepLinkrel().getDynAttrCnt().intValue();
			

			CustomFormatAttrValue cfav = null;
			// Item attribute values are keyed "F_" plus the format attribute id.
			if (item != null)
				cfav = item.getItemMap().get("F_" + ctrlAttr.getFormatAttrId());				
			if (cfav != null) {
				// The split value is the item's control value, with null turned into "", so an
				// item with a null value still goes to the "_" output rather than the unsplit one.
				if (splitIt) {
					splitNodeValue = cfav.getValue();
					if (splitNodeValue == null)
						splitNodeValue = "";
				}
				// Cache lookups happen only when the item has a control value; otherwise the set
				// stays the new empty map and this node adds no columns.
				if (splitIt) {
					dynFmtAttrHash = dynFmtAttrIdHash.get(splitNodeValue);					
				} else {
					dynFmtAttrHash = dynFmtAttrIdForNodeHash.get(node.getPubCmRepLinkrel().getShortName());
				}
				if (dynFmtAttrHash == null) {					
					if (splitIt) {
						dynFmtAttrHash = new LinkedHashMap<String,BformatAttr>();

						// For the split node, the attributes come from the dynamic association of
						// the control attribute, ordered by PubUtil's profile lookup for the
						// control value.
						LinkedHashMap<String,BformatAttr> sortedHash = profilef_.getOrderedDynAssocAttrMapByCode(ctrlAttr.getBdynAssoc(), cfav.getValue(), bsession);
						
						if (sortedHash != null) {
							Iterator<?> iter = sortedHash.values().iterator();
							// With maxDynCnt 3 and five ordered attributes, only the first three
							// are kept; with 0, all are kept.
							for (int cnt = 0; iter.hasNext() && (maxDynCnt == 0 || cnt < maxDynCnt); cnt++) {
								BformatAttr fmtAttr = (BformatAttr) iter.next();
								dynFmtAttrHash.put("F_" + fmtAttr.getFormatAttrId(), fmtAttr);					
							}
						}
						
						dynFmtAttrIdHash.put(splitNodeValue, dynFmtAttrHash);
					} else {						
						// For other nodes, the set is the profile's attributes whose static flag
						// is present and not 1, ordered by sequence number.
						HashMap<Long,BformatAttr> formatAttrIdMap = fmtAttrManager.getFormatAttrIdMap(node.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(), bsession);
						java.util.TreeMap<Long,BformatAttr> sortedHash = new java.util.TreeMap<Long,BformatAttr>();
						if (formatAttrIdMap != null) {
							Iterator<BformatAttr> iter = formatAttrIdMap.values().iterator();
							while (iter.hasNext()) {
								BformatAttr fmtAttr = iter.next();
								// Attributes with the same sequence number share one TreeMap key,
								// and the later one replaces the earlier.
								if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().intValue() != 1)
									sortedHash.put(fmtAttr.getSequenceNum(), fmtAttr);
							}
						}
						
						dynFmtAttrHash = new LinkedHashMap<String,BformatAttr>();
						Iterator<BformatAttr> iter = sortedHash.values().iterator();
						for (int cnt = 0; iter.hasNext() && (maxDynCnt == 0 || cnt < maxDynCnt); cnt++) {
							BformatAttr fmtAttr = iter.next();
							dynFmtAttrHash.put("F_" + fmtAttr.getFormatAttrId(), fmtAttr);					
						}
						// Cached by short name, so later items of this node reuse the set without
						// scanning the profile again.
						dynFmtAttrIdForNodeHash.put(node.getPubCmRepLinkrel().getShortName(), dynFmtAttrHash);
					}
				}					
			} 
		}
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		
		BpubContext pubContext = node.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext();

		// A missing item value is written as an empty string.
		Iterator<String> iter = dynFmtAttrHash.keySet().iterator();
		while (iter.hasNext()) {
			String attrFName = iter.next();
			BformatAttr fmtAttr = dynFmtAttrHash.get(attrFName);
			CustomFormatAttrValue cfav = null;
			if (item != null)
				cfav = item.getItemMap().get(attrFName);			
			// output data
			String tag = fmtAttr.getName(); 
			// A count of null or 0 writes each attribute as its own column, named by PubUtil with
			// the link short name as prefix; a positive count writes name-value pairs instead.
			if (node.getPubCmRepLinkrel().getDynAttrCnt() == null || node.getPubCmRepLinkrel().getDynAttrCnt().intValue() == 0) {
				tag = pubUtil.getPrefixedColumnName(shortName, tag, pubContext);				
				extOutputHash.put(tag,cfav == null ? "" : cfav.getValue()); 
			} else {
				nameValueOutputHash.put(tag,cfav == null ? "" : cfav.getValue()); 
			}				
		}
		
		// Without a split node, no split value is returned even when a control value was read.
		if (splitLinkNode == null)
			splitNodeValue = null;
		return splitNodeValue;
	}
	
	/**
	 * Opens the job's text log under logPath, in append or overwrite mode, as an auto-flushing
	 * writer in the default log encoding, and returns it. It also creates the per-record CSV log
	 * next to it, stores it in recordCsvLogWriter, and writes its header row. A history without a
	 * log file name returns null and opens nothing.
	 */
	protected java.io.PrintWriter createLogWriter(boolean append, BjobHistory publishHistoryVO) throws CatalogException  {
		logger.log(java.util.logging.Level.INFO, "Enter");

		java.io.PrintWriter logFileWriter = null;
		if (publishHistoryVO != null && publishHistoryVO.getLogfile() != null && publishHistoryVO.getLogfile().length() > 0) {

			String logFileFullPath = FileUtility.getValidPathString(logPath) + publishHistoryVO.getLogfile();
			logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
			try {
				java.io.FileOutputStream out = new java.io.FileOutputStream(logFileFullPath, append);
				logFileWriter = new java.io.PrintWriter(new java.io.BufferedWriter(
							new java.io.OutputStreamWriter(out, PubUtil.defaultLogEncoding)), true);
			} catch (java.io.UnsupportedEncodingException e) {
				// An unsupported encoding is only logged, and the returned writer is then null.
				logger.severe(MessageHelper.formatMessage(
					env.getMessageByLocale(
						"catalog.error.unsupported.encoding",
						bsession),
					PubUtil.defaultLogEncoding));
			} catch (java.io.IOException ioe) {
				// An I/O failure opening the text log is raised as a CatalogException naming the
				// path.
				Object[] vargs = { logFileFullPath };
				throw new CatalogException(
					CatalogPublishSynd.CATALOG_PUBLISH_COMPONENT,
					"catalog.error.setLogFile",
					vargs, 
					ioe,
					bsession);
			}
			// Replaces the last four characters of the path; e.g. "job1.log" becomes
			// "job1_log.csv".
			String recordLogFileFullPath = logFileFullPath.substring(0, logFileFullPath.length() - 4) + "_log.csv";
			try {
				if (logFileFullPath != null && logFileFullPath.length() > 4) {
					recordCsvLogWriter = new CsvWriter(recordLogFileFullPath);

					List<String> outputColumnList = new ArrayList<String>();				
					outputColumnList.add("Saved Set Name");
					outputColumnList.add("Repository");
					outputColumnList.add("Item Id");
					outputColumnList.add("Primary Keys");
					outputColumnList.add("Primar Key for Parent(root first)");
					outputColumnList.add("Taxonomy Node");
					outputColumnList.add("Hierarchy Node");
					outputColumnList.add("Is included in Output");
					outputColumnList.add("Error Details");
					
					String[] outputArray = new String[outputColumnList.size()];
					outputColumnList.toArray(outputArray);
					// The header names the nine columns that writeRecordError entries are expected
					// to fill.
					recordCsvLogWriter.writeRecord(outputArray);					
				}
			} catch (java.io.IOException ioe) {
				Object[] vargs = { recordLogFileFullPath };
				throw new CatalogException(
					CatalogPublishSynd.CATALOG_PUBLISH_COMPONENT,
					"catalog.error.setLogFile",
					vargs, 
					ioe,
					bsession);
			}
		}
		logger.log(java.util.logging.Level.INFO, "Exit");
		return logFileWriter;
	}

	/**
	 * Synchronized; closes whichever of the two log writers held in the fields is open.
	 */
	protected synchronized void closeLog() {
		if (this.logFileWriter != null) {
			this.logFileWriter.close();
		}
		if (recordCsvLogWriter != null) {
			recordCsvLogWriter.close();
		}
	}

	
	/**
	 * Takes the first context mapping's details that have a non-empty display name and sorts them
	 * by sequence number, with details lacking one placed last. It returns null when there is no
	 * mapping or it has no details.
	 */
	private static ArrayList<BpubMappingDetail> getOutputColumnOrderArray(
			BpubContext pubContext) {
		if (pubContext == null || pubContext.getBpubContextMappings() == null ||  pubContext.getBpubContextMappings().size() == 0)
			return null;
		BpubContextMapping mapping = pubContext.getBpubContextMappings().iterator().next();
		if (mapping == null || mapping.getBpubMappingDetails().size() == 0)
				return null;
		ArrayList<BpubMappingDetail> list = new ArrayList<BpubMappingDetail>();
		Iterator<BpubMappingDetail> iter =  mapping.getBpubMappingDetails().iterator();
		while (iter.hasNext()) {
			BpubMappingDetail pubMappingDetail = iter.next();
			if (pubMappingDetail.getElementDisplayName() == null || pubMappingDetail.getElementDisplayName().length() <= 0)
				continue;
			
			list.add(pubMappingDetail);
		}
		// Sequence numbers 3, null and 1 sort as 1, 3, null; when both are null the comparator
		// returns -1.
		Collections.sort(list, new java.util.Comparator<Object>() {
			public int compare(Object o1, Object o2)
			{ 
				BpubMappingDetail v1 = (BpubMappingDetail) o1;
				BpubMappingDetail v2 = (BpubMappingDetail) o2;
				if (v2.getSeqNum() == null)
					return -1;
				if (v1.getSeqNum() == null)
					return 1;
				if (v1.getSeqNum().intValue() < v2.getSeqNum().intValue())
					return -1;
				else if (v1.getSeqNum().intValue() == v2.getSeqNum().intValue())
					return 0;
				else
					return 1;
			}
		}
		);
		
		return list;
	}
	
	
	/**
	 * Reads every row of the results table, builds a minimal item holding the item id and, for
	 * each user preference level, the linked item id. Each item is published through
	 * processMainItem. A failure on one row is counted and logged, and reading continues. The
	 * statement, result set and connection are closed in the finally block.
	 */
	private void processMainItemInTable(String tableName, 
			Cache<Long, CustomRepositoryItem> itemCache,
			BuserPreference convertedUserPref, PubRepLinkrelNode rootNode,		
			String taxonomyKey, 
			BpubContextMapping pubContextMapping,			
			Bpublication publication, 
			ArrayList<String> inputDataArray,
			BpubContext pubContext,
			PublishJobSettingObj jobSettingObj,
			PubDamInfo damInfo,					
			HashSet<Long> publicationDeatilItemIdSet, 
			Long codeSetDetailId,
			String nodeValue,
			String fullPathDirToZip,
			String publishFileName,
			Long userRepoTypeInd,
			PubTotal pubTotal, 
			HashMap<String,String> linkIdToShortNameHash,
			StringBuffer outputBuf,
			PubRepLinkrelNode splitLinkNode,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			HashSet<Long> processedItemSet) throws CatalogException, Exception {
		PreparedStatement pst = null;
		ResultSet rs = null;
		
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			// A level for link 12 reads column "link12_item_id"; with a null user preference, as
			// the saved-set caller passes, only the item id is set.
			String colNameStr =  "item_id";
			HashMap<Long,String> colNameHash = new HashMap<Long,String>();
			if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null	&& convertedUserPref.getBuserPrefLevels().size() != 0) {
				Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
				while (iter.hasNext()) {
					BuserPrefLevel level = iter.next();
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
					colNameStr += (","  + col);
					
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			}
			String query = "SELECT * from " + tableName;
			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();

			while(rs.next()) {
				CustomRepositoryItem mainItem = new CustomRepositoryItem(); 
				
				Long itemId = new Long(rs.getLong("ITEM_ID")); 
				mainItem.setItemId(itemId);
				 
				HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
				String textValue = null;
				Iterator<Long> iter = colNameHash.keySet().iterator();
				while (iter.hasNext()) {
					Long linkId = iter.next();
					String col = colNameHash.get(linkId);
					// A SQL NULL becomes an empty string instead of the 0 that getInt returns for
					// it.
					int intVal = rs.getInt(col);
					if (!rs.wasNull())
						textValue = String.valueOf(intVal);
					else
						textValue = "";
					
					String value = textValue;
						
					// Stored under "L_" plus the link id plus ":ITEM_ID", e.g. "L_12:ITEM_ID".
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);
					itemMap.put(linkedItemIDName, formatAttrValue);
				}
				
				mainItem.setItemMap(itemMap);

		 		// clean up itemInfo
		 		pubUtil.clearItemInfo(repLinkRelInfoHash);

				// Item ids are recorded before processing, so a failing item still counts as
				// listed for the unpublished-item report.
				inputMainItemIdSet.add(mainItem.getItemId());
				if (!processedItemSet.contains(mainItem.getItemId())) {
					processedItemSet.add(mainItem.getItemId());
				}
				try {
					processMainItem(mainItem, itemCache, null, rootNode, null, pubContextMapping, 
							inputDataArray, 
							jobSettingObj,
							publicationDeatilItemIdSet, null,null,
							fullPathDirToZip, publishFileName, userRepoTypeInd, pubTotal, linkIdToShortNameHash, outputBuf, splitLinkNode, repLinkRelInfoHash);
				} catch (Throwable ex) {
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter,"Error:  item " + itemId +  ": " + ex);
					pubUtil.writeLog(logFileWriter, ex);
				}

			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			// A failure closing the connection is ignored, so it cannot hide an exception already
			// being thrown.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}		
	}
	
	/**
	 * Evaluates each mapping detail's formula through PubUtil and stores the trimmed result in the
	 * detail's reused output object, with null turned into "". A failed evaluation appends its
	 * formula and message to errMsgBuf and stores null for that detail. A null mapping leaves all
	 * values as cleared.
	 */
	private void getOutputValue( PubSpecObj pubSpecObj,
			BpubContextMapping pubContextMapping,
			boolean isAccessory, StringBuffer errMsgBuf,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash,
			HashMap<Long, PubOutputDataObj> outputValueHash,
			Bsession bsession) throws CatalogException, Exception {
		logger.log(java.util.logging.Level.INFO, "Enter");		
		
		if (pubContextMapping == null)
			return;
		Iterator<BpubMappingDetail> iter =  pubContextMapping.getBpubMappingDetails().iterator();
		while (iter.hasNext()) {
			BpubMappingDetail mappingDetail = iter.next();
				
			String eleValue = null;
			try {
				eleValue = pubUtil.getElementValue(pubSpecObj, mappingDetail, false, isAccessory, errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);				
				if (eleValue == null)
					eleValue = "";
				eleValue = eleValue.trim();
			} catch (Exception ex) {
				// Messages are joined with ".  ", so two failures read "first.  second".
				if (errMsgBuf != null) {
					if (errMsgBuf.length() != 0) {
						errMsgBuf.append(".  ");
					}
					errMsgBuf.append("ParseErrorException on: " + mappingDetail.getElementFormula() + ": " + pubUtil.formatErrorMessage(ex));	
				}
			}
			// One output object per detail id is created on first use and reused for every later
			// item.
			PubOutputDataObj outputDataObj = outputValueHash.get(mappingDetail.getPubMappingDetailId());
			if (outputDataObj == null) {
				outputDataObj = new PubOutputDataObj();
				outputValueHash.put(mappingDetail.getPubMappingDetailId(), outputDataObj);
			}
			outputDataObj.setMappingDetail(mappingDetail);
			outputDataObj.setEleValue(eleValue);
		}
		logger.log(java.util.logging.Level.INFO, "Exit");
	}	
}
