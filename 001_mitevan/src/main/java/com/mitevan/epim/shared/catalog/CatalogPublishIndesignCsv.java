package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.CatalogRepoFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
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
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.BenablePubItemSeq;
import com.mitevan.epim.shared.model.BenablePubProduct;
import com.mitevan.epim.shared.model.BenablePubSection;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.util.Calendar;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.Date;
import java.util.Set;
import java.util.Vector;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CatalogPublishIndesignCsv
{
	/**
	 * Component name handed to the CatalogException raised when closing the job output fails at
	 * the end of publishData.
	 */
	protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";
	protected Locale locale = Locale.US;
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	/**
	 * Static fields are initialized in textual order, so logManager has to stay declared above
	 * this line; declared below it, logManager would still be null when getLogger is called here.
	 */
	protected static EPIMLogger logger = CatalogPublishIndesignCsv.logManager.getLogger("com.mitevan.epim.io");
	/**
	 * The facades and helpers below are static singletons, so every instance of this class in the
	 * JVM shares them; all per-job state lives in the instance fields further down instead.
	 */
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();
	protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
	protected static SecurityFacade secf_ = SecurityFacade.getInstance();
	/**
	 * One PubUtil instance serves every publisher in the JVM. It performs the file and table
	 * output, the log writing and most of the item lookups used here, and it is handed this
	 * instance's writers, sets and session on each call.
	 */
	protected static PubUtil pubUtil = new PubUtil();
	/**
	 * Static and shared by all instances: the constructor only ever lowers it to false when the
	 * setting says so, and nothing shown sets it back to true, so once any instance reads a false
	 * setting the flag stays false for later instances too.
	 */
	protected static boolean showFormula = true;

	private static final String OUTPUT_COLUMN_NAME_SUFIX = "_Name";
	private static final String OUTPUT_COLUMN_VALUE_SUFIX = "_Value";

	/**
	 * Session passed to every facade and PubUtil call; set once by the constructor and used for
	 * message lookup, security and data access.
	 */
	private Bsession bsession = null;	

	/**
	 * Column layout and current cell values. The outer key is a design element type as text, and
	 * the inner LinkedHashMap maps an element name to its PubOutputDataObj. getOutputValueHashKey
	 * fills the keys once per run in element sequence order. clearOutputRecordHash empties the
	 * values before each record and getOutputValue refills them, so the keys, and with them the
	 * columns, stay fixed for the whole file.
	 */
	protected HashMap<String, LinkedHashMap<String, PubOutputDataObj>> outputValueHash =
		new HashMap<String, LinkedHashMap<String, PubOutputDataObj>>();
	/**
	 * Per-mapping-detail working data keyed by pub mapping detail id. It is handed to
	 * PubUtil.getElementValue, and getIconValue reads its data hash and caches there the icon item
	 * list and icon priority list so each mapping detail searches the icon repository at most once
	 * per successful lookup.
	 */
	protected HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash = new HashMap<Long, PubMappingDetailObj>();

    /** Images already written to the output. */
    private HashSet<String> outputImageSet = new HashSet<String>();
	/**
	 * Passed together with outputImageSet to PubUtil.copyImageFile for every image cell written,
	 * so both sets persist across all records of the job rather than being reset per item.
	 */
	private HashSet<String> outputImagePathSet = new HashSet<String>();

	/**
	 * Job-wide output handle, fetched from PublishJobSetting by job id at the start of publishData
	 * and closed in its finally block; every row and the header go through it via PubUtil.
	 */
	private PubOutput pubOutput = null;

	// store the printwriter for log
	private PrintWriter logFileWriter = null;
    /**
     * Per-record CSV log receiving the Info and Error records written by PubUtil.writeRecordError,
     * one per item problem or mapping fallback.
     */
    private CsvWriter recordCsvLogWriter = null;
	/**
	 * Name of the input-file column holding the taxonomy node value. publishData loads it from
	 * configuration and fails before any output when it is empty, and the file path reads each
	 * record's taxonomy value from that column.
	 */
	private String enableInputFileHeaderTaxonomyNodeValue = null;
	/**
	 * Running row number handed to outputDataLineToFileAndTable; it starts at 1 and grows by one
	 * per row written, including each extra row for vertical group elements or print hierarchy
	 * rows.
	 */
	private long recNum = 1L;
	/**
	 * Ids of items that ended up in a row, added here after a leaf or childless-parent row is
	 * written and also filled by setupItemDataFromMultiRepo; compared with the two sets below by
	 * checkUnpublishedItems at the end of publishData.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	/**
	 * Ids of items skipped because no context mapping was found for their taxonomy key, added in
	 * processChildItem.
	 */
	private HashSet<Long> unpublishedItemIdSet = new HashSet<Long>();
	/**
	 * Ids of every main item taken from the job's source, whether or not a row was later written
	 * for it.
	 */
	private HashSet<Long> inputMainItemIdSet = new HashSet<Long>();
    /**
     * When true, getOutputHeaderLine rewrites every header through getValidIndesignColumnName; set
     * only by the constructor from configuration.
     */
    private boolean replaceSpaceInColumnName = false;
	/**
	 * Latest abort state from PubUtil.jobAborted; the batch and record loops return early once it
	 * turns true, and publishData then skips the callout, the unpublished-item check and the table
	 * removal.
	 */
	private boolean jobAborted = false;
	/**
	 * Milliseconds spent inside PubUtil.getElementValue, summed over every mapping detail
	 * evaluated by getOutputValue across the run.
	 */
	private long vtlTime = 0L;

	/**
	 * Keeps the log writers and session for the run and reads two configuration switches; the
	 * per-job output and settings are not loaded here but at the start of publishData.
	 */
	public CatalogPublishIndesignCsv(PrintWriter logFileWriter, CsvWriter recordCsvLogWriter, Bsession bsession)
	{
		this.bsession = bsession;

		this.logFileWriter = logFileWriter;
		this.recordCsvLogWriter = recordCsvLogWriter;

		// Calling equalsIgnoreCase on the literal keeps a missing setting, which comes back null,
		// from throwing; only false or no, in any letter case, changes the flag.
		String showFormulaStr = env.getConfig("publish.show.formula");
		if ("false".equalsIgnoreCase(showFormulaStr) || "no".equalsIgnoreCase(showFormulaStr))
		{
			showFormula = false;
		}

		// Column name rewriting stays off unless the setting is true or yes in any letter case.
		String replaceColumnNameStr = env.getConfig("publish.replace.column.name");
		if ("true".equalsIgnoreCase(replaceColumnNameStr) || "yes".equalsIgnoreCase(replaceColumnNameStr))
		{
			replaceSpaceInColumnName = true;
		}
	}

	public PubOutput getPubOutput()
	{
		return this.pubOutput;
	}

	public void setPubOutput(PubOutput pubOutput)
	{
		this.pubOutput = pubOutput;
	}

	public boolean isJobAborted()
	{
		return jobAborted;
	}

	public void setJobAborted(boolean jobAborted)
	{
		this.jobAborted = jobAborted;
	}

	/**
	 * Entry point for one publish job. It marks the job as processing, chooses the item source,
	 * writes the data through the chosen path, writes the table info file, re-checks for an abort,
	 * then runs the custom callout, the unpublished-item check and the table removal. The returned
	 * root node is the one stored in the job settings; pubOutput is closed in the finally block
	 * whether the work succeeded or not.
	 */
	public PubRepLinkrelNode publishData(BpubContext pubContext, MasterRepositoryObject rootRepoObj,
			BtextSearchConfig pendingDateTextSearchConfig, Bpublication publication, String publishInputFQName,
			PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd, BjobHistory publishHistoryVO,
			PubTotal pubTotal, StringBuffer outputBuf, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws Exception
	{
		// Stays null if anything before the root node lookup throws; the method then exits through
		// the exception, so a null is never returned that way.
		PubRepLinkrelNode rootNode = null;

		// Initialize pubOutput by jobId. So that we can close the files regardless.
		Long jobId = publishHistoryVO.getBjob().getJobId();
		// Fetched before the try block so the finally block below can close the job's output even
		// when configuration or data loading fails early.
		pubOutput = jobSetting.getPubOutput(jobId);

		Bjob job = publishHistoryVO.getBjob();
		// The job is stored as processing, with batch indicator 0, before any data is read, so the
		// status reflects the run while it is underway.
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
		job.setBatchInd(new Long(0L));
		jobsFacade.storeJob(job, bsession);

		// Per-job settings holding the publication spec, context, root node, DAM info and link-id
		// maps that every publish path below reads from.
		PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);

		try
		{
			// Required even when no input file is used, because the enable-table path and
			// getOutputRecordHeader also reference this column name; an empty value aborts the job
			// before any output is written.
			enableInputFileHeaderTaxonomyNodeValue = env.getConfig("enable.input.file.header.taxonomy.node.value", "");
			if ((enableInputFileHeaderTaxonomyNodeValue == null || enableInputFileHeaderTaxonomyNodeValue.length() == 0))
			{
				throw new Exception(
						"Enable input file header is not defined for taxonomy node value in sharedConfig.");
			}

			// The link-relationship node chain for the job; its linked repository supplies the
			// main items and its child and accessory nodes drive the row recursion.
			rootNode = jobSetting.getRootNode(publishHistoryVO.getBjob().getJobId());

			// special function 2: taxonomy node attribute, 25 as fallback
			BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 2L);
			if (taxonomyNodeAttr == null)
			{
				taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 25L);
			}

			// Stays null: the file, enable-table and saved-set paths receive no converted user
			// preference from here.
			BuserPreference convertedUserPref = null;

			// Source precedence: a non-empty input file wins, then an enable publication id, then
			// a publication hierarchy id; with none of these the saved-set and search path runs.
			if (publishInputFQName != null && publishInputFQName.length() != 0)
			{
				// get data from an input file
				publishOutputDataFromFile(jobSettingObj, taxonomyNodeAttr, publishInputFQName, publicationDeatilItemIdSet,
						fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf,
						convertedUserPref, repLinkRelInfoHash);
			}
			else if (pubSpecObj.getEnablePubId() != null)
			{
				// get data from enable publish table
				publishOutputDataFromEnableTable(jobSettingObj, taxonomyNodeAttr, publicationDeatilItemIdSet,
						fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf,
						convertedUserPref, repLinkRelInfoHash);
			}
			else if (pubSpecObj.getPublicationHierarchyId() != null)
			{
				// get data from publication hierarchy
				publishOutputDataFromHierarchy(jobSettingObj, taxonomyNodeAttr, publicationDeatilItemIdSet,
						fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf,
						repLinkRelInfoHash);
			}
			else
			{
				// get data from saved set
				publishOutputDataFromSavedSet(jobSettingObj, taxonomyNodeAttr, publicationDeatilItemIdSet,
						fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf,
						convertedUserPref, repLinkRelInfoHash);
			}

			// create/write table info file
			PrintWriter tableInfoFileWriter = pubUtil.createTableInfoFile(null, pubSpecObj,
					publishFileName, fullPathDirToZip, bsession);
			// Written after the data for every source, and the writer is closed right away; a null
			// writer skips only the close.
			pubUtil.writeTableInfoFile(tableInfoFileWriter, pubSpecObj, publishFileName, bsession);
			if (tableInfoFileWriter != null)
			{
				tableInfoFileWriter.close();
			}
			// Checked again after the data pass because the loops check only every
			// getCheckAbortCount items, so an abort near the end would otherwise go unnoticed.
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);

			if (jobAborted == false)
			{

				//////////////////////////////////////////////////////////////////////////
				// 	call the custom callout if there are results for this publication
				//////////////////////////////////////////////////////////////////////////

				if (pubTotal.getProcesCount() != 0 && publishHistoryVO != null && publishHistoryVO.getBjob() != null)
				{
					// The callout runs only when at least one main item produced a row, since
					// processMainItem raises the process count only then. A callout failure is
					// logged with its stack trace and does not fail the job.
					try
					{
						pubUtil.doCustomCallout(pubSpecObj, pubContext, fullPathDirToZip, publishFileName,
								publishHistoryVO.getBjob().getJobId(), pubOutput, logFileWriter, bsession);
					}
					catch (Exception ex)
					{
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error call custom callout on ")
								.append(publishFileName).append(": ").
								append(EPIMUtility.getStackTrace(ex)).toString());
					}

				}
				else
				{
					pubUtil.writeLog(logFileWriter, "Callout is not called because there is no record found");
				}

				// Compares the input, published and unpublished id sets gathered during the run
				// and reports the items that never reached a row.
				pubUtil.checkUnpublishedItems(rootNode, publishedItemIdSet, unpublishedItemIdSet,
						inputMainItemIdSet, bsession, logFileWriter, recordCsvLogWriter);

				try
				{
					// Table removal failures are logged only, so the job can still finish and its
					// output file still gets closed below.
					pubUtil.removeTable(pubSpecObj, pubContext, publishFileName);
				}
				catch (Exception ex)
				{
					pubUtil.writeLog(logFileWriter, new StringBuilder("Error remove table ").append(publishFileName)
							.append(": ").
							append(EPIMUtility.getStackTrace(ex)).toString());
				}
			}
		}
		catch (Exception ex)
		{
			// Rethrown unchanged; the finally block below still closes the output first.
			throw ex;
		}
		finally
		{
			try
			{
				// Closing runs on success, on abort and on failure. If the close itself throws,
				// the CatalogException raised here replaces any exception already leaving the try
				// block, as an exception thrown from a finally block does in Java.
				pubUtil.closeOutputFile(pubOutput);
			}
			catch (Exception e)
			{
				Object vargs[] =
				{	};
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, e, bsession);
			}
		}

		return rootNode;

	}

	/**
	 * Publishes from a comma-delimited input file. getOutputRecordHeader first reads the whole
	 * file on its own to resolve every taxonomy mapping and build the column layout; then this
	 * method reads the headers, writes the output header and processes one record at a time,
	 * looking up main items by primary keys or taxonomy value and handing each to processMainItem.
	 */
	private int publishOutputDataFromFile(PublishJobSettingObj jobSettingObj, BformatAttr taxonomyNodeAttr,
			String publishInputFQName, HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
			String publishFileName, Long userRepoTypeInd, BjobHistory publishHistoryVO, PubTotal pubTotal,
			StringBuffer outputBuf,
			BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws Exception
	{
		// Returned to publishData, which does not read the value.
		int totalRecCount = 0;
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, new StringBuilder("Publish from file ")
				.append(publishInputFQName).append(".").toString());

		if (publishHistoryVO != null)
		{
			publishHistoryVO.getBjob().getJobId();
		}

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

		// Without a publication context nothing is read and no output file is initialized.
		if (jobSettingObj.getPubContext() == null)
		{
			return 0;
		}

		String inputFileEncoding = "";

		try
		{
			// Encoding detection failures are only logged; the next step then falls back to
			// PubUtil.defaultInputEncoding.
			File inputFile = new File(publishInputFQName);
			inputFileEncoding = FileUtility.getFileEncoding(inputFile);
		}
		catch (Exception e)
		{
			pubUtil.writeLog(logFileWriter, new StringBuilder("Invalid file: ").append(publishInputFQName).toString());
		}

		// An empty or missing detection result also falls back to the default input encoding.
		if (inputFileEncoding == null || inputFileEncoding.equals(""))
		{
			inputFileEncoding = PubUtil.defaultInputEncoding;
		}

		Charset charset = null;
		try
		{
			// An unsupported charset is logged and rethrown, which ends the publish before the
			// file is opened.
			charset = Charset.forName(inputFileEncoding);
		}
		catch (UnsupportedCharsetException e)
		{
			logger.severe(
					MessageHelper.formatMessage(env.getMessageByLocale(
							"catalog.error.unsupported.encoding", bsession),
							PubUtil.defaultInputEncoding));
			throw e;
		}
		// Comma-delimited reader in the detected charset; closed in the finally block at the end
		// of this method.
		CsvReader csvReader = new CsvReader(publishInputFQName, ',', charset);
		CustomRepositoryItem mainItem = null;
		String taxonomyKey = null;
		String taxonomyAttrValue = null;

		try
		{

			// Filled by getOutputRecordHeader with one entry per taxonomy key found in the file,
			// including the root key "---Taxonomy Root ---" when a record has no taxonomy value.
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			// Must run before getOutputHeaderLine, because it creates the outputValueHash keys
			// that become columns. It opens its own reader on the same file, so the reader above
			// still starts at the header line.
			getOutputRecordHeader(jobSettingObj, taxonomyNodeAttr, taxonomyAttrValueHash, null,
					publishInputFQName, repLinkRelInfoHash, bsession);

			// readHeaders consumes the first line, so every readRecord below sees a data row and
			// get(header) resolves values by column name.
			csvReader.readHeaders();
			String[] inputHeaders = csvReader.getHeaders();

			// Header names copied to the output right after Template_Style; each record's values
			// are later read in this same order so the cells line up.
			ArrayList<String> inputHeaderArray = pubUtil.getInputHeaderArray(inputHeaders,
					enableInputFileHeaderTaxonomyNodeValue);
			// Values of these columns are joined with dots per record: values A, B and C become
			// A.B.C.
			ArrayList<String> hierarchyColHeaderArray = pubUtil.getHierarchyColHeaderArray(inputHeaderArray);
			List<String> outputColumnHeaderList = getOutputHeaderLine(jobSettingObj, inputHeaderArray, publishHistoryVO,
					taxonomyNodeAttr, repLinkRelInfoHash);

			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj, fullPathDirToZip,
					publishFileName, publishFileName, outputBuf, logFileWriter, bsession);

			logger.log(Level.INFO, "Start processing input file.");
			// Taxonomy key of the previous item, compared without regard to letter case to decide
			// whether sequenceNum continues or restarts.
			String lastTaxonomyAttrValue = null;
			// Position of an item within a run of consecutive items sharing a taxonomy key. Keys
			// X, X, Y give 1, 2, 1. The value passed to getMainItem for a record is the one left
			// by the previous record's items.
			int sequenceNum = 1;

			// Counts records since the last abort check; reset to 0 each time a check runs.
			int checkCount = 0;
			while (csvReader.readRecord())
			{
				checkCount++;
				// Every getCheckAbortCount records the job's abort flag is re-read; an abort
				// returns at once, otherwise the progress count is stored in the publish history.
				if (checkCount > pubUtil.getCheckAbortCount())
				{
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted)
					{
						return totalRecCount;
					}
					else
					{
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
					}

				}

				// Built fresh per record so one record's values never leak into the next.
				ArrayList<String> inputDataArray = new ArrayList<String>();
				// A header missing from a record yields whatever CsvReader.get returns for it, so
				// the column count stays equal to the header count.
				for (int i = 0; i < inputHeaderArray.size(); i++)
				{
					String header = inputHeaderArray.get(i);
					String inputData = csvReader.get(header);
					inputDataArray.add(inputData);
				}

				String printHierarchyValueStr = null;
				for (int i = 0; i < hierarchyColHeaderArray.size(); i++)
				{
					String header = hierarchyColHeaderArray.get(i);
					String inputData = csvReader.get(header);
					if (printHierarchyValueStr == null)
					{
						// The first hierarchy column starts the string; later columns are appended
						// after a dot.
						printHierarchyValueStr = inputData;
					}
					else
					{
						printHierarchyValueStr = new StringBuilder(printHierarchyValueStr).append(".")
								.append(inputData).toString();
					}

				}

				try
				{
					// Cell values from the previous record are wiped, while the keys, and so the
					// column layout, are kept.
					clearOutputRecordHash();

					// Primary key values of the record, keyed by key position, taken from columns
					// carrying PubUtil.PK_PREFIX.
					HashMap<Long, String> priKeysMap = pubUtil.getPrimaryKeyHash(csvReader, PubUtil.PK_PREFIX);
					// Taxonomy value straight from the configured input column; empty here means
					// it is looked up per item further down.
					taxonomyAttrValue = csvReader.get(enableInputFileHeaderTaxonomyNodeValue);

					CustomRepositoryItemList mainItemList = null;
					MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();

					// A record with neither primary keys nor a taxonomy value is logged as Info
					// and skipped without raising the error count.
					if ((priKeysMap == null || priKeysMap.size() == 0) &&
							(taxonomyAttrValue == null || taxonomyAttrValue.length() == 0))
					{
						pubUtil.writeLog(
								logFileWriter,
								new StringBuilder("Info: ").append(csvReader.getRawRecord())
										.append(": Taxonomy value and primary keys are empty.  Record not published.")
										.toString());
					}
					else
					{
						// Finds the main items for this record by primary keys and taxonomy value;
						// one record can yield several items.
						mainItemList = pubUtil.getMainItem(priKeysMap, masterRepositoryObj, jobSettingObj,
								taxonomyAttrValue, sequenceNum, convertedUserPref, repLinkRelInfoHash, logFileWriter,
								bsession);
						// No matching item: the raw record is logged with the not-found message
						// and the loop moves to the next record without counting an error.
						if (mainItemList == null
								|| mainItemList.getItemsCustomRepostoryItemList() == null
								|| mainItemList.getItemsCustomRepostoryItemList().size() == 0)
						{
							pubUtil.writeLog(logFileWriter,
									MessageHelper.formatMessage(env.getMessageByLocale(
											"catalog.publish.record.not.found", bsession), csvReader.getRawRecord()));
							continue;
						}

						logger.log(
								Level.INFO,
								new StringBuilder("Get ")
										.append(mainItemList.getItemsCustomRepostoryItemList().size())
										.append(" items for record: ")
										.append(csvReader.getRawRecord()).toString());

						// When the sheet carries no taxonomy value, each item's value is read from
						// the database in the loop below; the flag is not changed there, so every
						// item of the record gets its own lookup.
						boolean foundTaxonomy = true;
						if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0)
						{
							foundTaxonomy = false;
						}

						Iterator<CustomRepositoryItem> iter =
								mainItemList.getItemsCustomRepostoryItemList().iterator();
						while (iter.hasNext())
						{
							mainItem = iter.next();
							// The item total grows by one per main item found, not per input
							// record.
							pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);

							// Recorded as an input item even if no row is written for it later.
							inputMainItemIdSet.add(mainItem.getItemId());

							// if we did not get taxonomy attribute from sheet, then look up from DB
							if (!foundTaxonomy)
							{
								// Reads the item's taxonomy value from the database via
								// taxonomyNodeAttr; the result overwrites taxonomyAttrValue for
								// this item.
								taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem(csvReader,
										enableInputFileHeaderTaxonomyNodeValue,
										masterRepositoryObj, jobSettingObj.getPubContext(),
										priKeysMap, taxonomyNodeAttr, mainItem, pubSpecObj, logFileWriter, bsession);
							}

							// Key used against taxonomyAttrValueHash; replaced by the root key
							// below when the value is blank.
							taxonomyKey = taxonomyAttrValue;

							// A blank value falls back to the root mapping. The concatenation
							// yields the same text as the literal "---Taxonomy Root ---" used
							// elsewhere, so the key matches the one stored by
							// getOutputRecordHeader.
							if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0)
							{
								taxonomyKey = "---Taxonomy Root " + "---";
								String errMsg =
										"Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
								pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
										taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
							}

							// Mappings were resolved up front by getOutputRecordHeader; a missing
							// or null entry means no mapping exists for the key or any of its
							// parents.
							BpubContextMapping pubContextMapping = taxonomyAttrValueHash.get(taxonomyKey);
							if (pubContextMapping == null)
							{
								// The two error texts differ only in naming the root or the
								// taxonomy value; both raise the error count by one.
								if (taxonomyKey != null && taxonomyKey.equals("---Taxonomy Root " + "---"))
								{
									pubTotal.incrementErrorCount();
									String errMsg =
											"Error: Context mapping for taxonomy root is not defined on item ";
									pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey,
											taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
								}
								else
								{
									pubTotal.incrementErrorCount();
									String errMsg =
											new StringBuilder("Error: Context mapping for taxonomy ")
													.append(taxonomyAttrValue)
													.append(" is not defined on item ").toString();
									pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey,
											taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
								}

								// Still processed with a null mapping: processChildItem then
								// writes a per-item missing-mapping error and marks the item
								// unpublished, so the reason lands in the record log.
								processMainItem(mainItem, csvReader, taxonomyKey, pubContextMapping,
										inputDataArray, null, jobSettingObj, publicationDeatilItemIdSet,
										null, printHierarchyValueStr, fullPathDirToZip, publishFileName,
										userRepoTypeInd, publishHistoryVO, pubTotal, repLinkRelInfoHash);
							}
							else
							{
								// A run of items with the same key counts up from 1; a new key
								// restarts at 1 and becomes the new comparison value.
								if (taxonomyKey != null && taxonomyKey.equalsIgnoreCase(lastTaxonomyAttrValue))
								{
									sequenceNum++;
								}
								else
								{
									sequenceNum = 1;
									lastTaxonomyAttrValue = taxonomyKey;
								}

								processMainItem(mainItem, csvReader, taxonomyKey, pubContextMapping,
										inputDataArray, null, jobSettingObj, publicationDeatilItemIdSet, null,
										printHierarchyValueStr, fullPathDirToZip, publishFileName, userRepoTypeInd,
										publishHistoryVO, pubTotal, repLinkRelInfoHash);
							}
						}
					}
				}
				catch (CatalogException ce)
				{
					// A catalog failure on one record is counted and written to the record log,
					// and the loop carries on with the next record.
					pubTotal.incrementErrorCount();
					String errMsg =
							new StringBuilder("Error: ").append(csvReader.getRawRecord()).append(": ")
									.append(ce.getNestedMessages()).toString();
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false,
							errMsg, recordCsvLogWriter, bsession);

					logger.severe(ce.getNestedMessages());
				}
				catch (Throwable ex)
				{
					// Throwable is caught too, so even an Error on one record is counted, logged
					// with its stack trace, and the loop moves on.
					pubTotal.incrementErrorCount();
					String errMsg =
							new StringBuilder("Error: ").append(csvReader.getRawRecord()).append(": ").append(ex.getMessage()).toString();
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false,
							errMsg,
							recordCsvLogWriter, bsession);
					pubUtil.writeLog(logFileWriter, errMsg);
					pubUtil.writeLog(logFileWriter, ex);
				}
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// The reader is closed on every exit, including the early return when the job is
			// aborted mid-file.
			if (csvReader != null)
			{
				csvReader.close();
			}
		}

		return totalRecCount;
	}


	/**
	 * Publishes from the enable-publication tables: sections form a tree through parent ids,
	 * products hang off sections, and each product names a main item by up to five primary keys.
	 * The deepest section level sets how many category column pairs the output gets, and
	 * traverseEnableSection walks the tree depth-first from each top-level section.
	 */
	private void publishOutputDataFromEnableTable(PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd,
			BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf,
			BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws Exception  {

		// The log text is the same as in the saved-set path, so the log alone does not tell the
		// two sources apart.
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		// Without a publication context nothing is written, not even the header.
		if (jobSettingObj.getPubContext() == null) {
			return;
		}

		if (publishHistoryVO != null)
			publishHistoryVO.getBjob().getJobId();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();


		try {

			// A missing enable publication is raised as an exception, which fails the job through
			// publishData.
			BenablePub enablePub = pubf_.getEnablePub(pubSpecObj.getEnablePubId(), bsession);
			if (enablePub == null)
				throw new Exception ("Enable publication not found for id " + pubSpecObj.getEnablePubId());

			// Root repository item ids taken from the enable publication; they drive the taxonomy
			// mapping lookup and the reported item total. With none, the method ends before the
			// output file is initialized.
			List<Long> itemIdSet = pubf_.getRootRepoItemIdSetFromEnablePub(enablePub, bsession);
			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}

			// Filled by getOutputRecordHeader and then read for every product's main items in
			// processMainItemRecordFromEnable.
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();

			int maxCodeLevel = 0;
			// Deepest section level of the publication, which decides how many category column
			// pairs the output gets.
			maxCodeLevel = pubf_.getEnableSectionMax(pubSpecObj.getEnablePubId());

			// Resolves a mapping for every taxonomy value of the item ids and builds the column
			// layout before the header is written.
			getOutputRecordHeader(jobSettingObj, taxonomyNodeAttr,
					taxonomyAttrValueHash, itemIdSet, null,
					repLinkRelInfoHash, bsession);



			ArrayList<String> inputHeaderArray = new ArrayList<String>();
			// Only template contexts (type code 0) get category columns. With a depth of 3 the
			// header is Category_Sort, Category, SubCategory_1_Sort, SubCategory_1,
			// SubCategory_2_Sort, SubCategory_2, SubCategory_ID, Product_Sort, which is the layout
			// traverseEnableSection builds for each product row.
			if (pubContext.getTypeCode().intValue() == 0) {

				for (int i = 0; i < maxCodeLevel; ++i) {
					if (i == 0) {
						inputHeaderArray.add("Category_Sort");
						inputHeaderArray.add("Category");
					} else {
						inputHeaderArray.add("SubCategory_" + i + "_Sort");
						inputHeaderArray.add("SubCategory_" + i);
					}
				}

				inputHeaderArray.add("SubCategory_ID");
				inputHeaderArray.add("Product_Sort");
			}



			// The header is written even if no section or product turns up below, so an empty
			// publication still gets a header-only file.
			List<String> outputColumnHeaderList = getOutputHeaderLine(jobSettingObj, inputHeaderArray,
					publishHistoryVO, taxonomyNodeAttr, repLinkRelInfoHash);

			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj,
					fullPathDirToZip, publishFileName, publishFileName, outputBuf,
					this.logFileWriter, bsession);



			// start to process item
			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}
			// The history total is the enable publication's root item count; processed items are
			// counted separately in pubTotal.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
			pubTotal.setItemTotal(itemIdSet.size());
			pubUtil.writeLog(logFileWriter, "Found "+ pubTotal.getItemTotal() + " items in the root level.");


			Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
			CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

			// Without sections the method ends after the header is written.
			List<BenablePubSection> sectionList = pubf_.getEnableSectionByPubId(pubSpecObj.getEnablePubId(), bsession);
			if (sectionList == null || sectionList.size() == 0)
				return;
			// Groups child sections by parent id, keeping the order returned by
			// getEnableSectionByPubId; a section with a null or 0 parent is top-level and is not
			// grouped.
			HashMap<Long, List<BenablePubSection>> subSectionHash = new HashMap<Long, List<BenablePubSection>>();
			for (BenablePubSection section : sectionList) {
				if (section.getParentId() == null || section.getParentId().intValue() == 0)
					continue;

				List<BenablePubSection> secList = subSectionHash.get(section.getParentId());
				if (secList == null) {
					secList = new ArrayList<BenablePubSection>();
					subSectionHash.put(section.getParentId(), secList);
				}
				secList.add(section);
			}


			HashMap<Long, List<BenablePubProduct>> prodHash = new HashMap<Long, List<BenablePubProduct>>();
			// Without products there is nothing to publish, so the method ends after the header.
			List<BenablePubProduct> prodList = pubf_.getEnableProductByPubId(pubSpecObj.getEnablePubId(), bsession);
			if (prodList == null || prodList.size() == 0)
				return;

			// Groups products by section id in returned order; the traversal looks them up per
			// section.
			for (BenablePubProduct prod : prodList) {
				List<BenablePubProduct> secProdList = prodHash.get(prod.getSectionId());
				if (secProdList == null) {
					secProdList = new ArrayList<BenablePubProduct>();
					prodHash.put(prod.getSectionId(), secProdList);
				}
				secProdList.add(prod);
			}


			// Groups item sequences by product id and passes them down the traversal.
			HashMap<Long, List<BenablePubItemSeq>> enableItemHash = new HashMap<Long, List<BenablePubItemSeq>>();
			// The list is iterated directly, so getEnableItemByPubId has to return a list, empty
			// if need be, rather than null.
			List<BenablePubItemSeq> enableItemList = pubf_.getEnableItemByPubId(pubSpecObj.getEnablePubId(), bsession);
			List<BenablePubItemSeq> prodItemList = null;
			for (BenablePubItemSeq enableItem : enableItemList) {
				prodItemList = enableItemHash.get(enableItem.getProductId());
				if (prodItemList == null) {
					prodItemList = new ArrayList<BenablePubItemSeq>();
					enableItemHash.put(enableItem.getProductId(), prodItemList);
				}
				prodItemList.add(enableItem);
			}


			int maxRecPerFetch = pubUtil.getItemCacheSize(bsession);
			Caffeine.newBuilder().maximumSize(maxRecPerFetch).initialCapacity(maxRecPerFetch).build();

			// Accumulates sequence number and name pairs along the path from a top-level section
			// downward.
			List<String> printHierList = new ArrayList<String>();

			// only top-level sections start a traversal; sub-sections are reached through subSectionHash
			for (BenablePubSection section : sectionList) {
				// Sub-sections are skipped here because traverseEnableSection reaches them through
				// subSectionHash.
				if (section.getParentId() != null && section.getParentId().intValue() != 0)
					continue;

				traverseEnableSection(section, printHierList, maxCodeLevel,
						subSectionHash, prodHash, enableItemHash, jobSettingObj,
						taxonomyNodeAttr, publicationDeatilItemIdSet, fullPathDirToZip,
						publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal,
						outputBuf, convertedUserPref, repLinkRelInfoHash,taxonomyAttrValueHash);

				// Progress is stored after each top-level section using the count of items that
				// produced rows.
				pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, pubTotal.getProcesCount(), bsession);
			}
		} catch (Exception e) {

			throw e;
		}
	}

	/**
	 * Publishes the root repository's item set chosen by the job's saved sets or searches. An
	 * optional print hierarchy adds category columns and gives each item one row per hierarchy
	 * value. Items are fetched in batches of twice PubUtil.MAX_NUM_ITEM_FETCH and each is handed
	 * to processMainItemRecord.
	 */
	private void publishOutputDataFromSavedSet(PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd,
			BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf,
			BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
					throws Exception  {
		// Counts item ids handed to a fetch, including ids of batches that later fail; it feeds
		// the progress updates only.
		int totalRecCount = 0;
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		// Without a publication context nothing is written, not even the header.
		if (jobSettingObj.getPubContext() == null) {
			return;
		}

		// Passed to getItemTaxonomyTree; stays null when there is no publish history.
		Long jobId = null;
		if (publishHistoryVO != null)
			jobId = publishHistoryVO.getBjob().getJobId();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();


		try {

			// Item ids come from the job's saved sets and searches at the context's validation
			// level; none means no output at all.
			List<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj,
					jobSettingObj.getPubContext().getValidationLevelInd(),
					repLinkRelInfoHash, bsession);

			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}
			
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			
			// Must run before getOutputHeaderLine so the design elements of every mapping the
			// items can hit are already columns.
			getOutputRecordHeader(jobSettingObj, taxonomyNodeAttr,
					taxonomyAttrValueHash, itemIdSet, null,
					repLinkRelInfoHash, bsession);
			
			
			// Both stay at their defaults without a print hierarchy, giving no category columns
			// and no hierarchy rows.
			int maxCodeLevel = 0;
			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;

			BcodeSet printHierarchy = null;
			// The print hierarchy is optional; when set, it supplies the category path columns for
			// each item.
			if (pubSpecObj.getPrintHierarchyId() != null) {
				printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
				pubUtil.writeLog(logFileWriter, "Publication print hierarchy is "
						+ (printHierarchy == null ? "" : printHierarchy.getName()));

				List<?> savedSetOrItemIdSet = null;
				// The tree is built from the root node's saved sets when there are any, otherwise
				// from the item ids themselves.
				if (rootNode.getSavedSetList() != null) {
					savedSetOrItemIdSet = rootNode.getSavedSetList();
				} 
				
				if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0) {
					savedSetOrItemIdSet = itemIdSet;
				}

				CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId,
					rootNode.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(),
					savedSetOrItemIdSet, bsession);
				// The tree gives the deepest level, which sets the column pair count, and maps
				// each hierarchy value to its code set details from top level down.
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
			}
			

			ArrayList<String> inputHeaderArray = new ArrayList<String>();
			// Template contexts get one sort and name pair per hierarchy level, in the same layout
			// as the other paths.
			if (pubContext.getTypeCode().intValue() == 0) {
				for (int i = 0; i < maxCodeLevel; ++i) {
					if (i == 0) {
						inputHeaderArray.add("Category_Sort");
						inputHeaderArray.add("Category");
					} else {
						inputHeaderArray.add("SubCategory_" + i + "_Sort");
						inputHeaderArray.add("SubCategory_" + i);
					}
				}

				// SubCategory_ID and Product_Sort exist only with a print hierarchy, matching
				// processMainItemRecord, which appends the id path and product sort only in that
				// case.
				if (pubSpecObj.getPrintHierarchyId() != null) {
					inputHeaderArray.add("SubCategory_ID");
					inputHeaderArray.add("Product_Sort");
				}
			}



			List<String> outputColumnHeaderList = getOutputHeaderLine(jobSettingObj, inputHeaderArray,
					publishHistoryVO, taxonomyNodeAttr, repLinkRelInfoHash);

			// Header row and output table are created before any item is fetched.
			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj,
					fullPathDirToZip, publishFileName, publishFileName, outputBuf,
					this.logFileWriter, bsession);



			// start to process item
			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}
			// The history total and pubTotal hold the number of root item ids, not the number of
			// rows.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
			pubTotal.setItemTotal(itemIdSet.size());
			pubUtil.writeLog(logFileWriter, "Found "+ pubTotal.getItemTotal() + " items in the root level.");

			Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
			// Catalog implementation for the profile's format type, passed to every batch fetch.
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

			// checkCount drives abort checks, itemInPatch counts ids in the current batch, and
			// itemIdList holds them until the batch is fetched.
			int checkCount = 0;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			// Batch size is twice PubUtil.MAX_NUM_ITEM_FETCH.
			int batchSize = 2 * pubUtil.MAX_NUM_ITEM_FETCH;

			Long masterRepoId = null;
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// Non-system users get the attribute security map of the root's master repository,
			// applied during the fetch; system users pass a null map.
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
				masterRepoId = rootNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId();
				attrSecurityMap = secf_.getAttrSecurityMap(masterRepoId, 0, bsession);
			}

			pubUtil.writeLog(logFileWriter, "Start to process item at "+ Calendar.getInstance().getTime());
			// items are collected into batches of batchSize and fetched together
			for (Iterator<Long> iter = itemIdSet.iterator(); iter.hasNext();) {
				// A batch is flushed when it reaches batchSize or at the last id. With a batch
				// size of 4 and 10 ids, fetches hold 4, 4 and 2 ids.
				Long itemId = iter.next();
				itemInPatch += 1;
				itemIdList.add(itemId);

				// Keeps collecting until the batch is full or the ids run out.
				if (itemInPatch < batchSize && iter.hasNext()) {
					continue;
				}

				// Counted before the fetch, so a batch that fails still counts toward the progress
				// total and the abort check.
				totalRecCount += itemInPatch;
				checkCount += itemInPatch;

				//check to see if job aborted
				if (checkCount > pubUtil.getCheckAbortCount()) {
					// Abort checks run once the items since the last check pass
					// getCheckAbortCount; an abort returns at once, leaving the remaining ids
					// unprocessed.
					checkCount = 0;
					this.jobAborted = pubUtil.jobAborted(publishHistoryVO, this.logFileWriter, jobAborted, bsession);
					if (jobAborted) 
						return;

				}

				try {
					// Cell values of the previous batch are cleared; each item is cleared again by
					// the time its values are filled.
					clearOutputRecordHash();

					// Pending changes and secured values are both requested for the fetch.
					boolean showSecured = true;
					boolean showPendingChange = true;

					// Fetches the batch with retry, applying the profile, user preference and
					// security map.
					CustomRepositoryItemList mainItemList =  rdf_.getItemListByItemIdUsingParserWithRetry(rootNode.getLinkedRepo(),
							itemIdList, null, null, profile, convertedUserPref,
							true, baseCatalog, attrSecurityMap, showPendingChange, showSecured, bsession);

					// Values from the job's pending requests are laid over the fetched items
					// before any cell is evaluated.
					pendingRequestFacade.applyPendingValueToItemList(mainItemList.getItemsCustomRepostoryItemList(),
							jobSettingObj.getPendingRequestJobObjSetId(), bsession);

					if (mainItemList != null && mainItemList.getItems() != null) {
						// When the fetch reports its results stored in a database table, that
						// table is dropped and no row is written for the batch; rows come only
						// from the in-memory item list.
						if (mainItemList.getResultsInTable())  {
							DataAccessHelper.dropTable(mainItemList.getResultsTableName());
						} else {
							for (Iterator<CustomRepositoryItem> iter2 = mainItemList.getItemsCustomRepostoryItemList().iterator();
									iter2.hasNext();) {
								CustomRepositoryItem mainItem = iter2.next();
								processMainItemRecord(mainItem, null, jobSettingObj, publicationDeatilItemIdSet,
										null, null, fullPathDirToZip, publishFileName, userRepoTypeInd,
										publishHistoryVO, pubTotal, repLinkRelInfoHash, printHierarchy,
										attrValueCodeSetHash, maxCodeLevel, taxonomyNodeAttr, taxonomyAttrValueHash);

							}

							//reset list
							itemInPatch = 0;
							itemIdList = new ArrayList<Long>();

							// Progress is stored after each batch written from memory, using the
							// id count so far.
							pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
						}
					}
				} catch (CatalogException ce) {
					// A catalog failure for a batch is counted as one error and logged; other
					// failures below are logged without being counted.
					pubTotal.incrementErrorCount();
					String errMsg = "Error: " + ce.getNestedMessages();
					pubUtil.writeLog(logFileWriter, errMsg);

				} catch (Throwable ex) {
					String errMsg = "Error: " + ex.getMessage();
					pubUtil.writeLog(logFileWriter, errMsg);
					pubUtil.writeLog(logFileWriter, ex);
				} finally {
					// Runs after success and failure alike, so a failed batch is dropped rather
					// than carried into the next one.
					itemInPatch = 0;
					itemIdList = new ArrayList<Long>();
				}

			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the print hierarchy rows of the main item and processes it with the context mapping
	 * of its taxonomy value.
	 * 
	 * @param mainItem
	 *            Current Catalog Repostory Item mainItem
	 */
	private void processMainItemRecord(	CustomRepositoryItem mainItem, CsvReader csvReader,
										PublishJobSettingObj jobSettingObj,
										HashSet<Long> publicationDeatilItemIdSet,
										Long codeSetDetailId, String nodeValue,
										String fullPathDirToZip, String publishFileName,
										Long userRepoTypeInd, BjobHistory publishHistoryVO,
										PubTotal pubTotal,
										HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
										BcodeSet printHierarchy,
										HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
										int maxCodeLevel, BformatAttr taxonomyNodeAttr,
										HashMap<String, BpubContextMapping> taxonomyAttrValueHash) throws CatalogException,
																									Exception {

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();

		String taxonomyAttrValue = null;

		Long itemId = mainItem.getItemId();

		ArrayList<ArrayList<String>> printHierarchyArray = new ArrayList<ArrayList<String>>();

		try {
			// Build the print hierarchy rows
			if (pubContext.getTypeCode().intValue() == 0) {

				List<String> hierarchyValueList = null;
				ArrayList<BcodeSetDetail> codeSetDetailList = null;
				HashMap<String, String> prodSortHash = null;
				// Rows are built only for template contexts (type code 0) with a print hierarchy;
				// otherwise printHierarchyArray stays empty and OutputRecordData writes a single
				// row.
				if (printHierarchy != null) {
					hierarchyValueList = rdf_.getHierarchyValueListForItem(	masterRepositoryObj,
																			printHierarchy.getName(),
																			mainItem,
																			pubSpecObj.getPrintHierarchyFmtAttr(),
																			bsession);
					// Maps each hierarchy value of the item to its product sort text, used for the
					// last cell of each row.
					prodSortHash = rdf_.getProdSortHash(masterRepositoryObj,
														printHierarchy,
														pubSpecObj.getPrintHierarchyFmtAttr(),
														mainItem, bsession);

					// An item without hierarchy values still gets one row with an empty value, so
					// it is not dropped from the output.
					if (hierarchyValueList == null) {
						hierarchyValueList = new ArrayList<String>();
					}
					if (hierarchyValueList.size() == 0) {
						hierarchyValueList.add("");
					}

					for (String hierarchyValue : hierarchyValueList) {

						ArrayList<String> hierarchyArray = new ArrayList<String>();

						if (attrValueCodeSetHash != null && hierarchyValue != null
								&& hierarchyValue.length() != 0) {

							codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
						}

						// Concatenated code set detail ids of the path: details 11 and 42 give
						// C11C42. Written under SubCategory_ID.
						String idPath = "";
						int codeInd = 0;
						if (codeSetDetailList != null) {
							Iterator<BcodeSetDetail> codeIter = codeSetDetailList.iterator();
							while (codeIter.hasNext()) {
								BcodeSetDetail codeDetail = codeIter.next();
								hierarchyArray.add(codeDetail.getSequenceNum().toString());
								hierarchyArray.add(codeDetail.getCode());
								idPath += "C" + codeDetail.getCodeSetDetailId();
								codeInd++;
							}
						}
						// Pads the path to maxCodeLevel with null pairs. With a depth of 3 and 2
						// levels found, one null pair is added, giving 2 × 3 + 2 = 8 cells,
						// matching the category, SubCategory_ID and Product_Sort headers.
						for (; codeInd < maxCodeLevel; codeInd++) {
							hierarchyArray.add(null);
							hierarchyArray.add(null);
						}
						// id path
						hierarchyArray.add(idPath);

						// prod sort
						String prodSort = null;
						if (prodSortHash != null) {
							prodSort = prodSortHash.get(hierarchyValue);
						}
						// A missing product sort becomes an empty cell rather than null.
						hierarchyArray.add(prodSort == null ? "" : prodSort);
						printHierarchyArray.add(hierarchyArray);
					}
				}
			}

			// The taxonomy value is always read from the database here, since this path has no
			// input sheet.
			taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem( masterRepositoryObj,
																	pubContext, itemId,
																	taxonomyNodeAttr, mainItem,
																	pubSpecObj, logFileWriter,
																	bsession);

			// Logged as Info only; the root fallback happens just below.
			if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0) {

				// for the item which does not have taxonomy assigned, we
				// should use the root node mapping.
				String errMsg = "Info: Item does not have taxonomy value.  Using " 
		                + "mapping on taxonomy root.";

				pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
										taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
										bsession);
			}

			//
			// if the taxonomy value is empty, it means item does not have
			// any taxonomy value assigned. we need to use taxonomy root's mapping.
			//
			String taxonomyKey = taxonomyAttrValue;
			// A blank or whitespace-only value uses the root mapping key, which
			// getOutputRecordHeader always stores.
			if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0) {
				taxonomyKey = "---Taxonomy Root ---";
			}

			BpubContextMapping pubContextMapping = taxonomyAttrValueHash.get(taxonomyKey);

			// Unlike the file and enable-table paths, a missing mapping here writes an error and
			// skips the item entirely instead of calling processMainItem.
			if (pubContextMapping == null) {

				if (taxonomyKey != null && taxonomyKey.equals("---Taxonomy Root ---")) {

					pubTotal.incrementErrorCount();
					// we could not find mapping for taxonomy root. It
					// should be
					// defined.
					String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey,
											taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
											bsession);

				} else {

					pubTotal.incrementErrorCount();
					String errMsg = "Error: Context mapping for taxonomy " + taxonomyAttrValue
							+ " and its parents are not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey,
											taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
											bsession);
				}
				return;
			}

			// get product collection info.
			inputMainItemIdSet.add(mainItem.getItemId());

			// The print hierarchy rows carry the category columns on this path, so the per-record
			// input data stays empty.
			ArrayList<String> inputDataArray = new ArrayList<String>();

			// Hands the hierarchy rows to the common processing; OutputRecordData writes one row
			// per hierarchy row for each output line.
			processMainItem(mainItem, null, taxonomyKey, pubContextMapping, inputDataArray,
							printHierarchyArray, jobSettingObj, publicationDeatilItemIdSet,
							null, null, fullPathDirToZip, publishFileName, userRepoTypeInd,
							publishHistoryVO, pubTotal, repLinkRelInfoHash);

		} catch (CatalogException ce) {

			// Per-item failures are counted and logged so the rest of the batch still publishes.
			pubTotal.incrementErrorCount();
			String errMsg = "Error: item " + itemId + ": " + ce.getNestedMessages();
			pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
									taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
									bsession);

		} catch (Throwable ex) {

			pubTotal.incrementErrorCount();
			String errMsg = "Error:  item " + itemId + ": " + ex.getMessage();
			pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
									taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
									bsession);

			pubUtil.writeLog(logFileWriter, errMsg);
			pubUtil.writeLog(logFileWriter, ex);
		}
	}

	private void publishOutputDataFromHierarchy(PublishJobSettingObj jobSettingObj,
											BformatAttr taxonomyNodeAttr,
											HashSet<Long> publicationDeatilItemIdSet,
											String fullPathDirToZip, String publishFileName,
											Long userRepoTypeInd, BjobHistory publishHistoryVO,
											PubTotal pubTotal, StringBuffer outputBuf,
											HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {

		// Publishes every product mapped into a publication hierarchy, optionally from a start
		// node. The hierarchy's level count sets the category columns, the catalog repository
		// snapshot gives each product's node values and sort numbers, and
		// processMainItemListForHierarchy fetches and writes the products in batches.
		logger.log(Level.INFO, "Enter");

		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		if (jobSettingObj.getPubContext() == null) {
			return;
		}

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		try {

			BcodeSet pubHierarchy = null;

			// publishData only routes here with a hierarchy id, so this check guards direct calls
			// only.
			if (pubSpecObj.getPublicationHierarchyId() == null) {

				pubUtil.writeLog(	logFileWriter,
									"Publication from hierarchy: Error - hierarchy id is null");
				return;
			}
			// An unknown hierarchy id is logged and ends the method before the output file is
			// initialized.
			pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), bsession, false, false);
			if (pubHierarchy == null) {
				pubUtil.writeLog(	logFileWriter,
									"Publication from hierarchy: Error - hierarchy not found for id "
											+ pubSpecObj.getPublicationHierarchyId());
				return;
			}

			// Snapshot table and column details for the hierarchy; invalid info is logged and ends
			// the method with no output.
			CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo( rootNode.getLinkedRepo(),
																				pubHierarchy);
	
			if(catRepoInfo.isValid() == false){
				pubUtil.writeLog(	logFileWriter,"Error loading Catalog repository info: " +
														catRepoInfo.getErrMsg());
				return;
			}
			
			int maxCodeLevel = 0;

			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;

			if(pubHierarchy.getBcodeSetLevels() != null){
				// Column pair count is the number of levels defined on the hierarchy, not the
				// depth actually used by products.
				maxCodeLevel = pubHierarchy.getBcodeSetLevels().size();
			}
			
			pubUtil.writeLog(logFileWriter, "Publication hierarchy is " + (pubHierarchy == null ? "" : pubHierarchy.getName()));

			// All root item ids mapped under the start node, narrowed by the root node's saved
			// sets; none means no output.
			HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(), rootNode.getSavedSetList());

			if(allProdIdSet == null || allProdIdSet.size() == 0) {
				pubUtil.writeLog(	logFileWriter,"Publication from hierarchy: no product is mapped to hierarchy " + pubHierarchy.getName());
				return;
			}
			
			//
			// get all taxonomy mappings ahead of time.
			//
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			// Mappings are resolved for every product up front so the column layout is complete
			// before the header is written.
			getOutputRecordHeader(	jobSettingObj, taxonomyNodeAttr, taxonomyAttrValueHash,
									allProdIdSet, null, repLinkRelInfoHash, bsession);

			//
			// get the product tree for the hierarchy
			//

			HashSet<?> savedSetOrItemIdSet = allProdIdSet;

			if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0) {
				//
				// need to use root repo item list instead
				//
				savedSetOrItemIdSet = new HashSet<BsavedSet>(rootNode.getSavedSetList());

			}

			// Dereferences the publish history directly, so this path needs a non-null
			// publishHistoryVO.
			CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(	publishHistoryVO.getBjob().getJobId(), rootNode.getLinkedRepo(), pubHierarchy,
																				pubSpecObj.getPrintHierarchyFmtAttr(), savedSetOrItemIdSet, bsession);

			if (taxonomyTreeObj != null) {
				attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
			}

			ArrayList<String> inputHeaderArray = new ArrayList<String>();

			// Template contexts get a sort and name pair per level plus SubCategory_ID and
			// Product_Sort; the batch loop fills exactly that many cells per row.
			if (pubContext.getTypeCode().intValue() == 0) {

				//
				// sort and name columns for each hierarchy level
				//
				for (int i = 0; i < maxCodeLevel; i++) {
					if (i == 0) {
						inputHeaderArray.add("Category_Sort");
						inputHeaderArray.add("Category");
					} else {
						inputHeaderArray.add("SubCategory_" + i + "_Sort");
						inputHeaderArray.add("SubCategory_" + i);
					}
				}
				// add header
				inputHeaderArray.add("SubCategory_ID");
				inputHeaderArray.add("Product_Sort");
			}

			ArrayList<String> outputColumnHeaderList = getOutputHeaderLine( jobSettingObj,
																			inputHeaderArray, publishHistoryVO, taxonomyNodeAttr,
																			repLinkRelInfoHash);

			// Header and output table are created before any product is fetched.
			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj,
									fullPathDirToZip, publishFileName, publishFileName, outputBuf,
									logFileWriter, bsession);

			if (allProdIdSet == null || allProdIdSet.size() == 0) {

				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}

			// The history total is the mapped product count.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()),
											null, bsession);
			pubTotal.setItemTotal(allProdIdSet.size());
			pubUtil.writeLog(logFileWriter, "Found " + pubTotal.getItemTotal() + " items in the root level.");
			pubUtil.writeLog(logFileWriter, "Start to process item at " + Calendar.getInstance().getTime());

			// The ordered id list used for processing, as opposed to the set used above for
			// counting and mapping.
			ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(	catRepoInfo, pubHierarchy, 
																			pubSpecObj.getPublicationHierarchyStartNode() , rootNode.getSavedSetList(), true);

			processMainItemListForHierarchy(mainItemIdList, taxonomyNodeAttr,
											taxonomyAttrValueHash, jobSettingObj, catRepoInfo,
											publicationDeatilItemIdSet, attrValueCodeSetHash,
											pubHierarchy, fullPathDirToZip, publishFileName,
											userRepoTypeInd, publishHistoryVO, pubTotal,
											repLinkRelInfoHash);

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Fetches the hierarchy's products in batches of twice PubUtil.MAX_NUM_ITEM_FETCH and writes
	 * each one. For template contexts an item gets one pass through processMainItemForHierarchy
	 * per hierarchy node value it sits under, each with its own category cells; other contexts get
	 * a single pass with no category cells.
	 */
	private void processMainItemListForHierarchy( 	ArrayList<Long> mainItemIdList,
								BformatAttr taxonomyNodeAttr,
								HashMap<String, BpubContextMapping> taxonomyAttrValueHash,
								PublishJobSettingObj jobSettingObj, CatalogRepoInfo catRepoInfo,
								HashSet<Long> publicationDeatilItemIdSet,
								HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
								BcodeSet pubHierarchy, 
								String fullPathDirToZip, String publishFileName, Long userRepoTypeInd,
								BjobHistory publishHistoryVO, PubTotal pubTotal,
								HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {

		// Count of ids handed to fetches, used for progress and abort checks.
		int totalRecCount = 0;
		int checkCount = 0;
		
		int itemInPatch = 0;
		ArrayList<Long> itemIdList = new ArrayList<Long>();
		// Same batching as the saved-set path: full batches of batchSize, with the last partial
		// batch flushed when the ids run out.
		int batchSize = 2 * pubUtil.MAX_NUM_ITEM_FETCH;

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		Iterator<Long> iter = mainItemIdList.iterator();
		while (iter.hasNext()) {
			
			Long itemId = iter.next();
			
			itemInPatch ++;
			itemIdList.add(itemId);

			// Keeps collecting ids until the batch is full or the list ends.
			if (itemInPatch < batchSize && iter.hasNext()){
				continue;
			}

			totalRecCount += itemInPatch;
			checkCount += itemInPatch;
			
			// Abort checks run once the items since the last check pass getCheckAbortCount; an
			// abort returns with the rest unprocessed.
			if(checkCount > pubUtil.getCheckAbortCount()){
				checkCount = 0;
				
				//Check whether job is cancelled
				jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
				if(jobAborted){
					return;
				}
				
			}

			try {

				clearOutputRecordHash();

				MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();
				
				// Fetched without a user preference or security map and without retry, unlike the
				// saved-set path.
				CustomRepositoryItemList mainItemList = 
					rdf_.getItemListByItemIdUsingParser(rootNode.getLinkedRepo(), itemIdList, null, null, profile, null, false, baseCatalog, null, true, this.bsession);

				// The continue still runs the finally block below, so the skipped batch is cleared
				// before the next id is read.
				if (mainItemList == null || mainItemList.getItems() == null) {
					continue;
				}

				String hierarchyValue = null;

				// Level count is re-read for each batch; it matches the header because the
				// hierarchy object is the same.
				int maxCodeLevel = 0;
				if(pubHierarchy.getBcodeSetLevels() != null){
					maxCodeLevel = pubHierarchy.getBcodeSetLevels().size();
				}
				
				Iterator<CustomRepositoryItem> itemIter = mainItemList.getItemsCustomRepostoryItemList().iterator();

				while (itemIter.hasNext()) {

					CustomRepositoryItem mainItem = itemIter.next();

					try {

						// get product collection info.
						ArrayList<String> inputDataArray = new ArrayList<String>();

						if (pubContext.getTypeCode().intValue() == 0) {

							ArrayList<BcodeSetDetail> codeSetDetailList = null;

							// Node value to sequence number for this item from the catalog
							// snapshot; HashMap iteration means rows for several node values come
							// out in no fixed order.
							HashMap<String, String> nodeValueHash = getHierarchyValue(	pubSpecObj, catRepoInfo, pubHierarchy,
																						mainItem);

							if (nodeValueHash == null) {
								nodeValueHash = new HashMap<String, String>();
							}
							// An item under no node still gets one row, keyed by an empty value.
							if (nodeValueHash.size() == 0) {
								nodeValueHash.put("", "");
							}

							Iterator<String> nodeIter = nodeValueHash.keySet().iterator();
							while (nodeIter.hasNext()) {
								hierarchyValue = nodeIter.next();
								String prodSort = nodeValueHash.get(hierarchyValue);

								inputDataArray = new ArrayList<String>();

								if (attrValueCodeSetHash != null && hierarchyValue != null
										&& hierarchyValue.length() != 0) {

									codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
								}

								// Id of the deepest code detail on the path, written under
								// SubCategory_ID.
								Long lastCodeDetailId = null;
								int codeInd = 0;
								if (codeSetDetailList != null) {

									Iterator<BcodeSetDetail> codeIter = codeSetDetailList.iterator();
									while (codeIter.hasNext()) {
										BcodeSetDetail codeDetail = codeIter.next();
										inputDataArray.add(codeDetail.getSequenceNum().toString());
										inputDataArray.add(codeDetail.getCode());
										lastCodeDetailId = codeDetail.getCodeSetDetailId();
										codeInd++;
									}
								}
								// Pads to the hierarchy's level count so every row has the same
								// number of category cells as the header.
								for (; codeInd < maxCodeLevel; codeInd++) {
									inputDataArray.add(null);
									inputDataArray.add(null);
								}
								// Writes the deepest code detail id, or an empty string when the
								// path has none.
								inputDataArray.add(lastCodeDetailId == null ? (lastCodeDetailId == null ? "" : lastCodeDetailId.toString()) : lastCodeDetailId.toString());
								// String.valueOf keeps a non-null sequence as is; a null sequence
								// from the query becomes the text null, while the placeholder
								// entry added above gives an empty cell.
								inputDataArray.add(String.valueOf(prodSort));

								processMainItemForHierarchy(mainItem, null, masterRepositoryObj, 
														taxonomyNodeAttr, taxonomyAttrValueHash,
														inputDataArray, jobSettingObj,
														publicationDeatilItemIdSet, fullPathDirToZip,
														publishFileName, userRepoTypeInd, publishHistoryVO,
														pubTotal, repLinkRelInfoHash);
							}
						} else {
							// Non-template contexts carry no category columns, so the empty input
							// array is passed once per item.
							processMainItemForHierarchy(mainItem, null,	masterRepositoryObj, taxonomyNodeAttr,
														taxonomyAttrValueHash, inputDataArray, jobSettingObj,
														publicationDeatilItemIdSet, fullPathDirToZip,
														publishFileName, userRepoTypeInd, publishHistoryVO,
														pubTotal, repLinkRelInfoHash);
						}

					} catch (CatalogException ce) {

						// A failure on one item is counted and logged against the hierarchy value
						// being written, and the batch continues.
						pubTotal.incrementErrorCount();
						String errMsg = "Error: item " + mainItem.getItemId() + ": " + ce.getNestedMessages();
						pubUtil.writeRecordError(mainItem, null, rootNode, hierarchyValue, hierarchyValue,
												false, errMsg, recordCsvLogWriter, bsession);

					} catch (Throwable ex) {

						pubTotal.incrementErrorCount();
						String errMsg = "Error:  item " + mainItem.getItemId() + ": " + ex.getMessage();
						pubUtil.writeRecordError(mainItem, null, rootNode, hierarchyValue, hierarchyValue,
												false, errMsg, recordCsvLogWriter, bsession);

						pubUtil.writeLog(logFileWriter, errMsg);
						pubUtil.writeLog(logFileWriter, ex);
					}
				}

				// reset once processed
				itemInPatch = 0;
				// Cleared only after the whole batch is written; the finally block below clears it
				// again on failure.
				itemIdList = new ArrayList<Long>();

				pubUtil.updatePublishHistoryStatus(publishHistoryVO, null,
												new Long(totalRecCount), bsession);

			} catch (CatalogException ce) {

				// A catalog failure for the whole batch counts as one error; other failures are
				// only logged.
				pubTotal.incrementErrorCount();
				String errMsg = "Error: " + ce.getNestedMessages();
				pubUtil.writeLog(logFileWriter, errMsg);

			} catch (Throwable ex) {

				String errMsg = "Error: " + ex.getMessage();
				pubUtil.writeLog(logFileWriter, errMsg);
				pubUtil.writeLog(logFileWriter, ex);
			} finally {
				// Runs on success, on continue and on caught failures, so each batch starts empty
				// whatever happened to the last one.
				itemInPatch = 0;
				itemIdList = new ArrayList<Long>();
			}
		}
	}

	private void processMainItemForHierarchy(CustomRepositoryItem mainItem, CsvReader csvReader, 
			MasterRepositoryObject masterRepositoryObj, BformatAttr taxonomyNodeAttr, 
			HashMap <String, BpubContextMapping> taxonomyAttrValueHash, ArrayList<String> inputDataArray, 
			PublishJobSettingObj jobSettingObj, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
			BjobHistory publishHistoryVO, PubTotal pubTotal,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception{
		// Local to one call, so it does not carry across items.
		String lastTaxonomyAttrValue = null;
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();
		// Taxonomy value read from the database for this item via taxonomyNodeAttr.
		String taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem(masterRepositoryObj, 
				pubContext, mainItem.getItemId(), taxonomyNodeAttr, mainItem, pubSpecObj, logFileWriter, bsession);
		// Logged as Info; the lookup below then uses the root key.
		if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0){
			String errMsg = "Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
			pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue, taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
		}
		
		// Blank or missing values use the root mapping key stored by getOutputRecordHeader.
		String taxonomyKey = taxonomyAttrValue;
		if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0){
			taxonomyKey = "---Taxonomy Root ---";
		}
		if (taxonomyKey == null){
			taxonomyKey = "---Taxonomy Root ---";
		}
		BpubContextMapping pubContextMapping = taxonomyAttrValueHash.get(taxonomyKey);
		
		// With no mapping the item is reported as an error and skipped without calling
		// processMainItem.
		if (pubContextMapping == null){
			if (taxonomyKey.equals("---Taxonomy Root ---")){
				pubTotal.incrementErrorCount();
				String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
				pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
			}else{
				pubTotal.incrementErrorCount();
				String errMsg = new StringBuilder("Error: Context mapping for taxonomy ").append(taxonomyAttrValue)
						.append(" and its parents are not defined. ").toString();
				pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
			}
		} else{
			if (taxonomyKey.equalsIgnoreCase(lastTaxonomyAttrValue) == false){
				lastTaxonomyAttrValue = taxonomyKey;
			} 
			
			// Recorded as input only when a mapping exists, so skipped items do not enter the
			// unpublished comparison.
			inputMainItemIdSet.add(mainItem.getItemId());
			
			processMainItem(mainItem, null, taxonomyKey, pubContextMapping, inputDataArray, null, jobSettingObj, 
					publicationDeatilItemIdSet, null, null, fullPathDirToZip, publishFileName, userRepoTypeInd, 
					publishHistoryVO, pubTotal, repLinkRelInfoHash);
		}
	}

	/**
	 * Processes one main item: it loads the item's data into the root link info, recurses through
	 * the child nodes via processChildItem to write rows, counts the item as processed when any
	 * row was written, and then writes the root's accessory rows.
	 */
	private void processMainItem(CustomRepositoryItem mainItem, CsvReader csvReader, String taxonomyKey, 
			BpubContextMapping pubContextMapping, ArrayList<String> inputDataArray, 
			ArrayList<ArrayList<String>> printHierarchyArray, PublishJobSettingObj jobSettingObj, 
			HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, 
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
			BjobHistory publishHistoryVO, PubTotal pubTotal,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) 
			throws CatalogException, Exception{
		
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		
		// Link info for the root node, keyed by the root link's short name.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
		HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
		// Non-accessory item info of the root; without it nothing can be written, so the item is
		// skipped with a log line.
		PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
		if (itemInfo == null){
			pubUtil.writeLog(logFileWriter, "Error: null itemInfo for main node.");
			return;
		}
		
		// Loads the main item's data from all repositories into the link info and records ids in
		// publishedItemIdSet.
		pubUtil.setupItemDataFromMultiRepo(mainItem, rootNode, jobSettingObj.getPublication(), 
				repLinkRelInfoHash, false, publicationDeatilItemIdSet, 
				codeSetDetailId, nodeValue, linkIdToShortNameHash, publishedItemIdSet, bsession);
		// Sets the main item as the current item of the root node's link info before the child
		// walk starts.
		pubUtil.setupItemDataForLinkrelInfo(mainItem, rootNode, jobSettingObj, repLinkRelInfoHash, 
				false, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
				bsession);
		
		// Ancestor list shared with the recursion; processChildItem appends the main item to it.
		List<CustomRepositoryItem> parentItemList = new ArrayList<>();
		
		// Returns true when at least one row was written for this item or any descendant.
		boolean outputItem = processChildItem(mainItem, false, jobSettingObj, parentItemList,
				rootNode, null, csvReader, taxonomyKey, pubContextMapping, inputDataArray, 
				printHierarchyArray, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, 
				fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
		// The processed count drives whether publishData runs the custom callout.
		if (outputItem == true){
			pubTotal.incrementProcesCount();
		}
		
		if (outputItem == true){
			// Accessory rows for the root are written only when the main item produced a row.
			if (rootNode.getAccessoryLinkNodeList() != null){
				processAccessoryItem(mainItem, jobSettingObj, parentItemList, rootNode, 
						taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, 
						codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName,
						userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
			}
		}
	}

	/**
	 * Recursive walk from one node down to the leaf node. When the node has a child, the parent's
	 * linked items are fetched through the child's link relationship, narrowed by per-repository
	 * primary keys from the input record, saved sets and searches. Leaf children each write a row;
	 * deeper children recurse. Without child items a row is written from the parent alone, or an
	 * error is recorded. Returns true when any row was written.
	 */
	private boolean processChildItem(CustomRepositoryItem parentItem, boolean isAccessory, 
			PublishJobSettingObj jobSettingObj, 
			List<CustomRepositoryItem> parentItemList, PubRepLinkrelNode parentRepLinkrelNode, 
			String mainItemShortName, CsvReader csvReader, String taxonomyKey, 
			BpubContextMapping pubContextMapping, ArrayList<String> inputDataArray, 
			ArrayList<ArrayList<String>> printHierarchyArray, HashSet<Long> publicationDeatilItemIdSet, 
			Long codeSetDetailId, String nodeValue, 
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
			BjobHistory publishHistoryVO,HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) 
			throws CatalogException, Exception{
		
		boolean outputItem = false;
		
		logger.log(Level.INFO, "Enter");
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getRootNode();
		jobSettingObj.getPubContext();
	
		// A null child node means parentItem is already at the leaf level; the fetch block is
		// skipped and the else branch below writes the parent's own row.
		PubRepLinkrelNode childNode = parentRepLinkrelNode.getChildNode();
		List<CustomRepositoryItem> childItemList = null;
		BpubCmRepLinkrel childLinkrel = null;
		HashMap<Long, String> priKeysMap = null;
		boolean sequenceIt = false;
		PubRepLinkrelInfoObj repLinkrelInfoObj = null;
			
		if (childNode != null){
			// Appended to the caller's list, which siblings at this level share, so every leaf row
			// sees its full ancestor chain.
			parentItemList.add(parentItem);
			childLinkrel = childNode.getPubCmRepLinkrel();
			repLinkrelInfoObj = repLinkRelInfoHash.get(childLinkrel.getShortName());
			
			BlinkRelationship linkRelationship = childNode.getLinkToUse();
			BmasterRepository repo = childNode.getLinkedRepo().getMasterRepository();
			if (csvReader != null){
				// Key columns for a linked repository are named after it: a repository named Parts
				// uses Parts_ followed by PubUtil.PK_PREFIX; a null name gives the prefix null_.
				priKeysMap = pubUtil.getPrimaryKeyHash(csvReader, new StringBuilder(String.valueOf(repo.getName())).append("_").append(PubUtil.PK_PREFIX).toString());
			}
			// Without record keys the child items get sequence numbers from setItemSequence
			// instead of their position in the list.
			if (priKeysMap == null || priKeysMap.size() == 0){
				sequenceIt = true;
			} 
			
			// Get the child item list from savedset or children
			int itemListSize = 0;
			// Fetches at most PubUtil.MAX_ITEM_NUM_TO_FETCH linked children, starting at 1,
			// honoring the child node's searches, saved sets and the spec's pending as-of date.
			CustomRepositoryItemList childLinkItemList = null;
			childLinkItemList = rlf_.getLinkedChildItemList(parentItem, linkRelationship, null,
					false, priKeysMap, childNode.getTextSearchConfigList(), (ArrayList)childNode.getSavedSetList(),
					pubSpecObj.getPendingAsOfDate(), false, 1, PubUtil.MAX_ITEM_NUM_TO_FETCH, bsession);
			
			// Pending request values are applied only when no as-of date is set and at least one
			// child came back.
			if (pubSpecObj.getPendingAsOfDate() == null  && childLinkItemList != null
					&& childLinkItemList.getItems() != null  && childLinkItemList.getItems().size() != 0)
			{
				pendingRequestFacade.applyPendingValueToItemList(childLinkItemList.getItemsCustomRepostoryItemList(), 
						jobSettingObj.getPendingRequestJobObjSetId(), bsession);
			}
			
			if (childLinkItemList != null && childLinkItemList.getItems() != null){
				itemListSize = childLinkItemList.getItemsCustomRepostoryItemList().size();
				childItemList = childLinkItemList.getItemsCustomRepostoryItemList();
			}
			logger.log(Level.INFO, new StringBuilder("  Get ").append(itemListSize).append(" child items for parent: ").append(parentItem.getItemId()).toString());
		}
		
		
		if (childItemList != null && childItemList.size() != 0){
			// The child is the last level when it has no node below it; each child item then
			// writes a row.
			if (childNode != null && childNode.getChildNode() == null){
				//if this is the last level child.  
				logger.log(Level.INFO, "  This is the last level child");
			
				for (int i = 0; i < childItemList.size(); i++){
					CustomRepositoryItem childItem = childItemList.get(i);
					
					// Positional sequence when keys came from the record: the third child gets 3.
					if (sequenceIt == true){
						pubUtil.setItemSequence(childItem, repLinkrelInfoObj, logFileWriter, bsession);
					} else{
						childItem.setSequenceNum(String.valueOf((i+1)));
					}
					logger.log(Level.INFO, new StringBuilder("  Process child item ").append(childItem.getItemId()).toString());
					
					// False means the child failed the node's parent search and is skipped with no
					// row and no error.
					boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(childItem, childNode, jobSettingObj, repLinkRelInfoHash, 
							isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
							bsession);
					if (parentSearchOk == false){
						continue;
					}
					
					// check if the mapping item exists.  If the mapping item does not exist, record to error log.
					if (pubContextMapping == null){
						String errMsg = null;
						if (taxonomyKey.equals("---Taxonomy Root ---")){
							errMsg = "Context mapping for taxonomy root is not defined.";
						} else{
							errMsg = new StringBuilder("Context mapping for taxonomy ").append(taxonomyKey)
									.append(" is not defined.").toString();
						}
						// A null mapping writes a per-child error and marks the child unpublished;
						// no row is written.
						pubUtil.writeRecordError(childItem, parentItemList, childNode, taxonomyKey, 
								nodeValue, false, errMsg, recordCsvLogWriter, bsession);
						unpublishedItemIdSet.add(childItem.getItemId());
						continue;
					} 
					
					StringBuffer errMsgBuf = new StringBuffer();
					// Evaluates every mapping formula into outputValueHash; must precede
					// OutputRecordData, which reads those values.
					getOutputValue(pubSpecObj, pubContextMapping, isAccessory, errMsgBuf, repLinkRelInfoHash);
					
					// Writes the row or rows for this leaf child using the values just evaluated.
					OutputRecordData(jobSettingObj, inputDataArray, printHierarchyArray, 
							pubContextMapping, isAccessory, publicationDeatilItemIdSet, fullPathDirToZip, 
							publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash); 
					outputItem = true;
					publishedItemIdSet.add(childItem.getItemId());
					if (errMsgBuf.length() != 0){
						pubUtil.writeRecordError(childItem, parentItemList, childNode, taxonomyKey, 
								nodeValue, true, errMsgBuf.toString(), recordCsvLogWriter, bsession);
					}
					
					// Accessories are processed only on the non-accessory pass;
					// processAccessoryItem passes a short name, which stops accessory rows from
					// nesting further.
					if (mainItemShortName == null && childNode != null){
						processAccessoryItem(childItem, jobSettingObj, parentItemList, childNode, 
								taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, 
								codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, 
								userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
					}
				}
			}
			else{
				logger.log(Level.INFO, "  This is NOT the last level child. ");
				for (int i = 0; i < childItemList.size(); i++) {
					CustomRepositoryItem childItem = childItemList.get(i);
					
					logger.log(Level.INFO, new StringBuilder("  setupItemDataForLinkrelInfo for child ").append(childItem.getItemId()).toString());
					boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(childItem, childNode, jobSettingObj, repLinkRelInfoHash, 
							isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
							bsession);
					if (parentSearchOk == false){
						continue;
					}
					
					logger.log(Level.INFO, new StringBuilder("  Call Process on child item ").append(childItem.getItemId()).toString());
					// Each deeper child gets its own copy of the ancestor list so siblings do not
					// see each other's entries.
					ArrayList<CustomRepositoryItem> childParentItemList = new ArrayList<>();
					childParentItemList.addAll(parentItemList);
					if (processChildItem(childItem, isAccessory, jobSettingObj, childParentItemList, 
							childNode, mainItemShortName, csvReader, taxonomyKey, pubContextMapping, 
							inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, 
							codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, userRepoTypeInd, 
							publishHistoryVO, repLinkRelInfoHash) == true){
						outputItem = true;
					}
					
					if (mainItemShortName == null && childNode != null){
						processAccessoryItem(childItem, jobSettingObj, parentItemList, childNode, 
								taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet,
								codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, 
								userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
					}
				}
			}
		} else{
			// Info lines about missing children are written only when reading from an input file,
			// since they quote the raw record.
			if (childNode != null && csvReader != null){
				if (childNode.getSavedSetList() == null){
					pubUtil.writeLog(logFileWriter, new StringBuilder("Info: ").append(csvReader.getRawRecord()).append(": No child record found.").toString());
				} else{
					pubUtil.writeLog(logFileWriter, new StringBuilder("Info: ").append(csvReader.getRawRecord()).append(": No child record found in savedset.").toString());
				}
			}
			
			// A missing mapping with no children writes an error instead of a row.
			if (pubContextMapping == null){
				// if parent item id mapping item does not exist, record to error log.
				String errMsg = null;
				if (taxonomyKey.equals("---Taxonomy Root ---")){
					errMsg = "Context mapping for taxonomy root is not defined.";
				} else{
					errMsg = new StringBuilder("Context mapping for taxonomy ").append(taxonomyKey).append(" is not defined.").toString();
				}
				// With no child node the parent is itself the leaf, so it is the item marked
				// unpublished; otherwise the error names no item.
				if (childNode == null){
					unpublishedItemIdSet.add(parentItem.getItemId());
					pubUtil.writeRecordError(parentItem, parentItemList, childNode, taxonomyKey, 
							nodeValue, false, errMsg, recordCsvLogWriter, bsession);
				} else{
					pubUtil.writeRecordError(null, parentItemList, childNode, taxonomyKey, 
							nodeValue, false, errMsg, recordCsvLogWriter, bsession);
				}
			} 
			else if (childNode != null && childNode.getSavedSetList() != null){
				// A child node restricted to saved sets that found nothing writes an error and no
				// row.
				String errMsg = "No child item found in the savedset.";
				pubUtil.writeRecordError(null, parentItemList, childNode, taxonomyKey, 
						nodeValue, false, errMsg, recordCsvLogWriter, bsession);
			} else{
				// output data without parent item information and with pubContextMapping information to output data array list
				boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(null, childNode, jobSettingObj, repLinkRelInfoHash, 
						isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
						bsession);
				// The child node's link info is set up with no item; when that fails the walk ends
				// with no row.
				if (parentSearchOk == false){
					return outputItem;
				}
				
				StringBuffer errMsgBuf = new StringBuffer();
				getOutputValue(pubSpecObj, pubContextMapping, isAccessory, errMsgBuf, repLinkRelInfoHash);
				OutputRecordData(jobSettingObj, inputDataArray, printHierarchyArray, 
						pubContextMapping, isAccessory, publicationDeatilItemIdSet, fullPathDirToZip, 
						publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash); 
				outputItem = true;
				
				// Only a parent that is itself the leaf counts as published here.
				if (childNode == null){
					publishedItemIdSet.add(parentItem.getItemId());
				}
				
				if (errMsgBuf.length() != 0){
					pubUtil.writeRecordError(null, parentItemList, childNode, taxonomyKey, 
							nodeValue, true, errMsgBuf.toString(), recordCsvLogWriter, bsession);
				}
			}
		}
		
		return outputItem;
	}

    /**
     * Writes rows for accessory items linked from a node's current item. For each accessory link
     * node it gets the accessory items grouped by link item, loads each accessory with its
     * ancestors up the node chain, and either writes a row at the leaf or recurses via
     * processChildItem with the accessory flag set.
     */
    private void processAccessoryItem(CustomRepositoryItem nodeLinkItem, PublishJobSettingObj jobSettingObj, List<CustomRepositoryItem> parentItemList, 
            PubRepLinkrelNode node, String taxonomyKey, BpubContextMapping pubContextMapping, ArrayList<String> inputDataArray, ArrayList<ArrayList<String>> printHierarchyArray,
            HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
            BjobHistory publishHistoryVO, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
            throws CatalogException, Exception
    {
        // Nodes without accessory links have nothing to add.
        if ((node.getAccessoryLinkNodeList() == null) || (node.getAccessoryLinkNodeList().size() == 0)) {
            return;
        }
        
        // The node's own link info; without a current linked item there is no source for
        // accessories.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(node.getPubCmRepLinkrel().getShortName());
        if ((repLinkrelInfoObj.getMainItem().getLinkedItemList() == null) || (repLinkrelInfoObj.getMainItem().getLinkedItemList().size() == 0)) {
            return;
        }
        
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        
        // The passed item is replaced by the first item currently linked in the node's link info,
        // which is the source of the accessories.
        nodeLinkItem = repLinkrelInfoObj.getMainItem().getLinkedItemList().get(0); 
        
        Iterator<PubRepLinkrelNode> accLinkIter = node.getAccessoryLinkNodeList().iterator();
        while (accLinkIter.hasNext()) {
            PubRepLinkrelNode accLinkNode = accLinkIter.next();
            BpubCmRepLinkrel accessoryLinkrel = accLinkNode.getPubCmRepLinkrel();
            
            // only get accessory item from the main item
            repLinkrelInfoObj = repLinkRelInfoHash.get(accessoryLinkrel.getShortName());
            // Accessory-side item info for this accessory link; without it the link is skipped.
            PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, true);
            
            if (itemInfo == null) {
                continue;
            }
            
            // Accessory items keyed by the accessory link item that leads to them.
            HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> accItemMap = pubUtil.getAccessoryItemMap(nodeLinkItem, accLinkNode, jobSettingObj, bsession);
            if (accItemMap != null) {
                
                Iterator<CustomRepositoryItem> iter = accItemMap.keySet().iterator();
                while (iter.hasNext()) {
                    CustomRepositoryItem accLinkItem = iter.next();
                    List<CustomRepositoryItem> accLinkItemList = new ArrayList<CustomRepositoryItem>();
                    accLinkItemList.add(accLinkItem);
                    // A single-element list so output and image lookups see only the current link
                    // item.
                    itemInfo.setLinkedItemList(accLinkItemList);
                    pubUtil.getImageInfoForLink(repLinkrelInfoObj, accLinkNode, jobSettingObj, true, publicationDeatilItemIdSet, bsession);
                    
                    List<CustomRepositoryItem> accItemList = accItemMap.get(accLinkItem);
                    Iterator<CustomRepositoryItem> accIter = accItemList.iterator();
                    while (accIter.hasNext()) {
                        CustomRepositoryItem accItem = accIter.next();
                        
                        // set up item data 
                        pubUtil.setupItemDataForLinkrelInfo(accItem, node, jobSettingObj, repLinkRelInfoHash, true, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false, bsession);
                        
                        // Starting point of the upward walk that fills the ancestor nodes' link
                        // info for the accessory row.
                        PubRepLinkrelNode parentPubRepLinkrelNode = node.getParentNode();
                        BlinkRelationship linkRelationship = node.getLinkToUse();
                        CustomRepositoryItem parentItem = accItem;
                        
                        // Walks toward the root, taking the first linked parent at each level; it
                        // stops at the top node, at a node with no link relationship, or when no
                        // parent is found.
                        while ((parentPubRepLinkrelNode != null) && (parentItem != null) && (linkRelationship != null)) {
                            CustomRepositoryItemList linkItemList = rlf_.getLinkedParentItemList(parentItem, linkRelationship, null, false, null, null, null, pubSpecObj.getPendingAsOfDate(), false, bsession);
                            
                            // Parents are set up only when no pending as-of date is set and a
                            // parent exists; otherwise parentItem becomes null and the walk stops.
                            if ((pubSpecObj.getPendingAsOfDate() == null) && (linkItemList != null) && (linkItemList.getItems() != null) && (linkItemList.getItems().size() != 0)) {
                                // apply pending value
                                pendingRequestFacade.applyPendingValueToItemList(linkItemList.getItemsCustomRepostoryItemList(), jobSettingObj.getPendingRequestJobObjSetId(), bsession);
                                parentItem = (CustomRepositoryItem) linkItemList.getItems().get(0);
                                // set up item data 
                                pubUtil.setupItemDataForLinkrelInfo(parentItem, parentPubRepLinkrelNode, jobSettingObj, repLinkRelInfoHash, true, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false, bsession);
                            }
                            else {
                                parentItem = null;
                            }
                            
                            linkRelationship = parentPubRepLinkrelNode.getLinkToUse();
                            parentPubRepLinkrelNode = parentPubRepLinkrelNode.getParentNode(); 
                        }
                        
                        // output data
                        if (node.getChildNode() == null) {
                            // At the leaf node the accessory row is written directly with the
                            // accessory flag set.
                            StringBuffer errMsgBuf = new StringBuffer();
                            getOutputValue(pubSpecObj, pubContextMapping, true, errMsgBuf, repLinkRelInfoHash);
                            OutputRecordData(jobSettingObj, inputDataArray, printHierarchyArray, pubContextMapping, true, publicationDeatilItemIdSet, fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
                            if (errMsgBuf.length() != 0) {
                                 pubUtil.writeRecordError(accItem, null, node, taxonomyKey, null, true, errMsgBuf.toString(), recordCsvLogWriter, bsession);
                            }
                            continue;
                        }
                        
                        
                        // Deeper nodes recurse with the node's short name, which keeps accessories
                        // from nesting; the return value is not used.
                        processChildItem(accItem, true, jobSettingObj, parentItemList, node, node.getPubCmRepLinkrel().getShortName(), null, taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
                    }
                }
            }
            
            // Clears the accessory info after each accessory link so its items and images do not
            // appear in the next link's rows.
            itemInfo.setLinkedItemList(null);
            itemInfo.setLinkedItemListHash(null);
            itemInfo.setExtItemHash(null);
            itemInfo.setImageInfo(null);
        }
        
    }

    /**
     * Builds the header row. Its column order must match OutputRecordData plus
     * getOutputRecordDataLine cell for cell: Template_Style, the input columns, then each element
     * type in a fixed sequence with the fixed sort, image, accessory, id and mapping columns
     * placed between them. The names are rewritten at the end when configured.
     */
    private ArrayList<String> getOutputHeaderLine(PublishJobSettingObj jobSettingObj, ArrayList<String> inputHeaderArray, BjobHistory publishHistoryVO, BformatAttr taxonomyNodeAttr, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) 
    throws Exception {
        
        ArrayList<String> outputList = new ArrayList<String>();
        
        BpubContext pubContext = jobSettingObj.getPubContext();
        PubSpecObj  pubSpecObj = jobSettingObj.getPubSpecObj();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();
        
        // Template contexts lead with the style column and the source-specific input columns;
        // OutputRecordData fills these from the style name, the hierarchy row and the input data.
        if (pubContext.getTypeCode() == 0) {
            
            // add style column
            outputList.add("Template_Style");
            
            // setup user input columns
            if (inputHeaderArray != null) {
                outputList.addAll(inputHeaderArray);            }

        }
        
        // output element type 1 columns
        LinkedHashMap<String, PubOutputDataObj> eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_HEADER));
        // Each element-type block below keeps the same position as in getOutputRecordDataLine;
        // within a block, columns follow the insertion order set by getOutputValueHashKey.
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // Filled with the root link item's sequence number in template contexts.
        if (pubContext.getTypeCode() == 0) {
            outputList.add("Product_Sort_PIM");
        }
        
        // output element type 2 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_HEADER_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 7 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_SUBHEAD));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // Filled with the deepest link item's sequence number in template contexts.
        if (pubContext.getTypeCode() == 0) {
            outputList.add("Item_Sort_PIM");            
        }
        
        // output variable table
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_VARIABLE_ELE));
        if (eleHash != null) {
            logger.log(Level.INFO, "There are " + eleHash.size() + " variable table elements.");
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                // Table elements take two columns in template contexts: an element named Specs
                // gives Specs_Name and Specs_Value. Other contexts take one column.
                if (pubContext.getTypeCode() == 0) {
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        // output item fixed table
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE));
        if (eleHash != null) {
            logger.log(Level.INFO, "There are " + eleHash.size() + " fixed table elements.");
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                if (pubContext.getTypeCode() == 0) {                
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }           
            }
        }
        
        // output element type 9 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_FOOTER));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 8 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_SUBHEAD_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 6 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_VARIABLE_ELE_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                if (pubContext.getTypeCode() == 0) {
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        // output element type 4 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                if (pubContext.getTypeCode() == 0) {
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        // output element type 10 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_FOOTER_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output image attributes
        List<String> outputImageOrder = jobSetting.getOutputImageOrder(publishHistoryVO.getBjob().getJobId());
        // Image columns come in the per-job order of link short names; a name missing from the
        // link info is skipped in both the header and the data line.
        if (outputImageOrder != null) {
            Iterator<String> iter = outputImageOrder.iterator();
            while (iter.hasNext()) {
                String shortName = iter.next();
                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
                if (repLinkrelInfoObj == null) {
                    continue;
                }
                
                int imageMax = 0; 
                if (repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount() != null) {
                    imageMax = repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount().intValue();
                }
                
                Iterator<String> imageContextIter = pubSpecObj.getImageContextHash().keySet().iterator();
                while (imageContextIter.hasNext()) {
                    String imageContext = imageContextIter.next();
                    
                    // Per image context, each slot from 1 to the link's image maximum gets one
                    // column per image type, a caption column and one column per DAM link
                    // attribute.
                    for (int i=0; i < imageMax; i++) {
                        int ind = i + 1;
                        
                        Iterator<String> typeIter = pubSpecObj.getImageTypeSet().iterator();
                        while (typeIter.hasNext()) {
                            String imageType = typeIter.next();
                            // for context only
                            String colName = imageContext;
                            if ((imageType != null) && (imageType.length() != 0)) {
                                colName += "_";
                            }
                            
                            // The root link uses the plain Image_n name, for example Main_Image_1
                            // for context Main; other links add their short name, as in
                            // Main_Image_acc_1.
                            if (shortName.equals("this")) {
                                colName += "Image_" + ind;
                            }
                            else {
                                if (!"0".equals(repLinkrelInfoObj.getLinkrelNode().getLinkToUse().getSubTypeCode())) {
                                    colName += "Image_" + shortName + "_" + ind ;
                                }
                            }
                            // end of for context only
                            
                            outputList.add(colName);
                        }
                        
                        // add image caption column
                        if (shortName.equals("this")) {
                            outputList.add(imageContext + "_" + "Image_" + "Caption_" + ind);
                        }
                        else {
                            if (!"0".equals(repLinkrelInfoObj.getLinkrelNode().getLinkToUse().getSubTypeCode())) {
                                outputList.add(imageContext + "_" + "Image_" + shortName + "_" + "Caption_" + ind);
                            }
                        }
                        
                        // Without DAM info or its attribute list no DAM columns are added for the
                        // slot.
                        if ((damInfo == null) || (damInfo.getDamLinkPubAttrNameList() == null)) {
                            continue;
                        }
                        
                        // add dam link attribute for the context ("Context_Image_DamLink1_1")
                        Iterator<String> linkIter = damInfo.getDamLinkPubAttrNameList().iterator();
                        while (linkIter.hasNext()) {
                            String attrName = linkIter.next();
                            
                            if (shortName.equals("this")) {
                                outputList.add(imageContext + "_" + "Image_" + attrName + "_" + ind);
                            }
                            else {
                                outputList.add(imageContext + "_" + "Image_" + shortName + "_" + attrName  + "_" + ind);
                            }
                        }
                        // end of dam link attribute
                        
                    } // end of for (int i=0; i < imageMax; i++) {
                    
                } // end of while (imageContextIter.hasNext()) {
                
            } // end of while (iter.hasNext()) {
            
        } // end of if (outputImageOrder != null) {
        
        // output element type 14 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_IMAGE_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 16 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_ROLLUP));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output icon columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_ICON));
        // Icon elements with a maximum icon count get one column per icon, for example Badge_1 to
        // Badge_3 for a count of 3; others get one column.
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                // if design has icon, add multiple columns
                PubOutputDataObj outputDataObj = eleHash.get(colName);
                BdesignElement designElement = outputDataObj.getDesignElement();
                
                int maxIconCount = 0; 
                if ((designElement != null) && (designElement.getMaxIconCount() != null)) {
                    maxIconCount = designElement.getMaxIconCount().intValue();
                }
                
                if (maxIconCount != 0) {
                    for (int i=1; i <= maxIconCount; i++) {
                        outputList.add(colName + "_" + i);
                    }
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        
        // add item accessory sort column for indesign template context
        if (pubContext.getTypeCode() == 0) {
            // Holds 1 for accessory rows and 0 otherwise.
            outputList.add("Item_Accessory_Sort");
        }
        
        if (rootNode != null) {
            
            // add column main item id column
            String prefix = env.getMessageByLocale("publish.output.mainId.columnName.prefix", bsession); 
            // The main id column gets a localized prefix when one is configured, otherwise the
            // plain name ID_PIM.
            if ((prefix == null) || (prefix.trim().length() == 0)) {
                outputList.add("ID_PIM");
            }
            else {
                outputList.add(prefix + "_" + "ID_PIM");            
            }
            
            // One id column per node below the root and an extra Main column for the last node.
            // Root, A, B gives ID_PIM, A_ID_PIM, B_ID_PIM, Main_B_ID_PIM, matching the ids written
            // by getOutputRecordDataLine.
            PubRepLinkrelNode node = rootNode.getChildNode();
            while (node != null) {                
                // add linkrel logical id column
                outputList.add(node.getPubCmRepLinkrel().getShortName() + "_" + "ID_PIM");
                
                
                if (node.getChildNode() == null) {
                    // add leaf node (Main) logical id column
                    outputList.add("Main_" + node.getPubCmRepLinkrel().getShortName() + "_" + "ID_PIM");
                }
                
                node = node.getChildNode();
            }
        }
        
        // output element type 12 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_INDEX));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 13 columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_MISC));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output taxonomy node value
        // add Mapping Node value to Template context only
        if (pubContext.getTypeCode() == 0) {
            // Holds the matched mapping's code set node value in template contexts.
            outputList.add("Mapping_Node_Value");
        }
        
        // output Vertical Group columns
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_VERTICAL_GROUP));
        // Vertical group elements share one configured name column and one value column;
        // OutputRecordData writes a separate row per element.
        if ((eleHash != null) && (eleHash.size() != 0)) {
            String colName = env.getConfig("publish.output.vertical.group.name", "Vertical Group Name");
            String colValue = env.getConfig("publish.output.vertical.group.value", "Vertical Group Value");
            
            outputList.add(colName);
            outputList.add(colValue);
        }       

        ArrayList<String> validColumnNameList = new ArrayList<String>();
        Iterator<String> iter = outputList.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
          
            // Rewriting keeps the count and order of columns and changes only the characters
            // within each name.
            if (replaceSpaceInColumnName) {
                // replace space with underscore
                String nameNew = getValidIndesignColumnName(name);
                validColumnNameList.add(nameNew);
            }
            else {
                validColumnNameList.add(name); 
            }
        }
        
        return validColumnNameList;
    }

    /**
     * Empties every cell value while keeping the keys, so the column layout stays fixed and no
     * value from the previous record or batch leaks into the next row.
     */
    private void clearOutputRecordHash() {
        
        Iterator<LinkedHashMap<String, PubOutputDataObj>> iter = outputValueHash.values().iterator();
        while (iter.hasNext()) {
            LinkedHashMap<String, PubOutputDataObj> valueHash = iter.next();
            if (valueHash != null) {
                Iterator<PubOutputDataObj> dataIter = valueHash.values().iterator();
                while (dataIter.hasNext()) {
                    PubOutputDataObj outputDataObj = dataIter.next();
                    outputDataObj.cleanData();
                }
            }
        }
    }

	/**
	 * Resolves a context mapping for every taxonomy value the run can meet, stores it in
	 * taxonomyAttrValueHash keyed by value or by the root key, and then builds the column layout
	 * from those mappings. The returned level is 0 on every path shown, and no caller here reads
	 * it.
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
		// Without a context no mapping is resolved and the column layout stays empty.
		if (pubContext == null){
			return taxonomyLevel;
		}

		// Root repository used when reading taxonomy values from the input file.
		MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();

		// Context mappings keyed by node value plus the root key; computed once per call and
		// reused for every value.
		HashMap<String, BpubContextMapping> pubContextMappingHash = getPubContextMappingHash(pubContext);
		// Three sources of taxonomy values: with no input file and a location indicator other than
		// 2 (null included), node values come from the taxonomy code set's catalog snapshot; with
		// indicator 2, distinct values on taxonomyNodeAttr come from rdf_; with an input file,
		// each record's value is read.
		if (publishInputFQName == null || publishInputFQName.length() == 0) {
			// A null id collection returns before getOutputValueHashKey, leaving both the mapping
			// table and the column layout empty.
			if (itemIdSet == null){
				return taxonomyLevel;
			}
			//if no publish input file, see if the taxonomy fields on the not attr level
			if (pubContext.getTaxonomyLocationInd() == null || pubContext.getTaxonomyLocationInd().intValue() != 2){
				//we will build a complete taxonomy tree for each value by going up it's parent chain
				//find the taxonomy node key
				CatalogRepoInfo taxonomyRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubContext.getBcodeSetByTaxonomyCodeSetId());
				// An invalid taxonomy repository is logged and returns before the column layout is
				// built.
				if (!taxonomyRepoInfo.isValid()){
					pubUtil.writeLog(logFileWriter, "Error loading Taxonomy repository info: " + taxonomyRepoInfo.getErrMsg());
					return taxonomyLevel;
				}
				
				// Node value to sequence number for all the items; only the keys matter here.
				HashMap<String,String> nodeValueHash = this.getHierarchyValue(taxonomyRepoInfo, pubContext.getBcodeSetByTaxonomyCodeSetId(), itemIdSet);
				Iterator<String> iter = nodeValueHash.keySet().iterator();
				while(iter.hasNext()){
					// Each distinct value is resolved once; later duplicates are skipped through
					// containsKey.
					String taxonomyAttrValue = iter.next();
					try{
						String taxonomyKey = taxonomyAttrValue;
						if (taxonomyKey == null || taxonomyKey.trim().length() == 0){
							taxonomyKey = "---Taxonomy Root ---";
						}
						// Keys already present, including ones holding a null mapping, are not
						// resolved again.
						if (!taxonomyAttrValueHash.containsKey(taxonomyKey)){
							BpubContextMapping pubContextMapping = getContextMappingForRep(pubContextMappingHash, pubContext, taxonomyAttrValue);
							taxonomyAttrValueHash.put(taxonomyKey, pubContextMapping);
						}
					}catch (Exception e){
						//if there is mapping issue, skip this record
					}
				}
				// The root entry is stored in this branch even when no mappings were found for the
				// values, so items without taxonomy still find their key, though it may hold null.
				BpubContextMapping pubContextMapping = getContextMappingForRep(pubContextMappingHash, pubContext, "---Taxonomy Root ---");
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
			// Same encoding detection and fallback as publishOutputDataFromFile, so both passes
			// read the file identically.
			String inputFileEncoding = null;
			try {
				inputFileEncoding = FileUtility.getFileEncoding(new File(publishInputFQName));
			} catch (Exception e) {
				pubUtil.writeLog(logFileWriter, "Invalid file: " + publishInputFQName);
			}
			if (inputFileEncoding == null || inputFileEncoding.equals("")) {
				inputFileEncoding = PubUtil.defaultInputEncoding;
			}
			Charset charset = null;
			try {
				charset = Charset.forName(inputFileEncoding);
			} catch (UnsupportedCharsetException e) {
				logger.severe(MessageHelper.formatMessage(
						env.getMessageByLocale("catalog.error.unsupported.encoding", session),
						PubUtil.defaultInputEncoding));
				throw e;
			}
			// A separate reader for a full pre-pass over the file; the data pass opens its own.
			CsvReader csvReader = new CsvReader(publishInputFQName,',',charset);

			csvReader.readHeaders();

			while (csvReader.readRecord()){
				try{
					// Reads the record's taxonomy value, falling back to the lookup done by
					// PubUtil when the column is empty.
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

					// A failed lookup for a record is swallowed; the data pass then reports that
					// record's missing mapping.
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
		// Turns the resolved mappings into the column layout in outputValueHash.
		getOutputValueHashKey(taxonomyAttrValueHash);
		return taxonomyLevel;
	}

	/**
	 * Collects the design elements of every distinct style map reached by the resolved mappings,
	 * sorts them by element sequence number and inserts them into outputValueHash by element type
	 * and name, which fixes both which columns exist and their order.
	 */
	private void getOutputValueHashKey(HashMap<String,BpubContextMapping> taxonomyAttrValueHash) throws Exception {
		if (taxonomyAttrValueHash == null){
			return;
		}

		// Holds elements from all styles together so a single sort orders columns across styles.
		List<BaseValueObject> sortedDesignElementList = new ArrayList<BaseValueObject>();
		// Style map ids already collected, so a style shared by several mappings adds its elements
		// once.
		HashSet<Long> styleSet = new HashSet<Long>();
		Iterator<?> iter = taxonomyAttrValueHash.values().iterator();
		while (iter.hasNext()){
			BpubContextMapping pubContextMapping = (BpubContextMapping)iter.next();
			// Null mappings, stored for unresolved values, and repeat styles are skipped.
			if (pubContextMapping == null || styleSet.contains(pubContextMapping.getBstyleMap().getStyleMapId()) ){
				continue;
			}
			// The style is reloaded by id to get its full element set; an unknown id is skipped.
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
			styleSet.add(pubContextMapping.getBstyleMap().getStyleMapId());
		}   
		
		// Collections.sort is stable, so elements with equal sequence numbers keep the order in
		// which their styles were visited; that order follows HashMap iteration of
		// taxonomyAttrValueHash and is not fixed.
		Collections.sort(sortedDesignElementList, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2){
				// Sort by design element seq no, elements without one go last
				int result = 0;
				BdesignElement e1 = (BdesignElement)o1;
				BdesignElement e2 = (BdesignElement)o2;
				// An element without a sequence number compares as greater than anything, so such
				// elements sort after numbered ones.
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
			// One inner map per element type, created on first use, so types with no elements
			// produce no columns.
			LinkedHashMap<String,PubOutputDataObj> eleHash = outputValueHash.get(ele.getElementType());
			if (eleHash == null){
				eleHash = new LinkedHashMap<String,PubOutputDataObj>();
				outputValueHash.put(ele.getElementType(), eleHash);
			}
			PubOutputDataObj outputDataObj = new PubOutputDataObj();
			outputDataObj.setDesignElement(ele);
			// An element name already present in its type keeps its first column position; put
			// replaces only the PubOutputDataObj, so the later element's design data wins.
			eleHash.put(ele.getElementName(), outputDataObj);
			logger.log(Level.INFO, "Add '" + ele.getElementName() + "' to '"+ ele.getElementType() + "'.  Size " + eleHash.size());
		}
	}

	/**
	 * Writes the rows for the record currently held in outputValueHash. It builds the shared data
	 * cells once, then writes one row per print hierarchy row, each prefixed by the style name and
	 * that row's category cells. With vertical group elements each row is repeated once per group
	 * element, ending in that element's name and value.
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
		// Data cells common to every row of the record, in header order after the style and print
		// hierarchy columns.
		ArrayList<String> recordValueList = getOutputRecordDataLine(jobSettingObj, inputDataArray,
				pubContextMapping, isAccessory, publicationDeatilItemIdSet, 
				fullPathDirToZip,
				userRepoTypeInd,
				publishHistoryVO,
				repLinkRelInfoHash);

		if (recordValueList == null){
			return;
		}
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		if (printHierarchyArray == null){
			printHierarchyArray = new ArrayList<ArrayList<String>>();
		}
		// With no hierarchy rows an empty one is added so the record is still written once.
		if (printHierarchyArray.size() == 0){
			printHierarchyArray.add(new ArrayList<String>());
		}
		for (ArrayList<String> printCol:printHierarchyArray){
			//output the line
			ArrayList<String> outputValueList = new ArrayList<String>();
			// Template contexts start each row with the mapping's style name under Template_Style.
			if (pubContext.getTypeCode().intValue() == 0){

				outputValueList.add(pubContextMapping.getBstyleMap().getName());
			}
			// The hierarchy cells of this row come right after the style, matching the category
			// headers on the saved-set path.
			outputValueList.addAll(printCol);
			outputValueList.addAll(recordValueList);
			//append the style elements after
			int listSize = outputValueList.size();

			// Vertical group elements turn each row into one row per element, with the element's
			// display name and value appended.
			LinkedHashMap<String,PubOutputDataObj> eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_VERTICAL_GROUP));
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
					// Elements with an empty value get no row unless the spec asks for empty
					// extended values; with none written, the record gets no row for this
					// hierarchy row.
					if (pubSpecObj.isOutputNullExtendedValue() || !(value == null || value.length() == 0)){
						outputValueList.add(name);
						outputValueList.add(value);

						// recNum grows by one for every row actually written.
						pubUtil.outputDataLineToFileAndTable(outputValueList , pubSpecObj, pubContext, pubOutput, recNum, logFileWriter);
						recNum += 1;

						// Removing index listSize twice drops the name and then the value, because
						// the value shifts into that index after the first removal; the next
						// element then starts from the shared cells again.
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

    /**
     * Gets the output record data line.
     * 
     * @param jobSettingObj
     *            the job setting obj
     * @param inputDataArray
     *            the input data array
     * @param pubContextMapping
     *            the pub context mapping
     * @param isAccessory
     *            the is accessory
     * @param publicationDeatilItemIdSet
     *            the publication deatil item id set
     * @param fullPathDirToZip
     *            the full path dir to zip
     * @param userRepoTypeInd
     *            the user repo type ind
     * @param publishHistoryVO
     *            the publish history vo
     * @param repLinkRelInfoHash
     *            the rep link rel info hash
     * @return the output record data line
     * @throws CatalogException
     *             the catalog exception
     * @throws Exception
     *             the exception
     */
    private ArrayList<String> getOutputRecordDataLine(
            PublishJobSettingObj jobSettingObj,
            ArrayList<String> inputDataArray,
            BpubContextMapping pubContextMapping, boolean isAccessory,
            HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
            Long userRepoTypeInd, BjobHistory publishHistoryVO,
            HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
            throws CatalogException, Exception {
        // Builds the shared data cells of a record in header order. Header, header-2, sub-head and
        // footer elements are blank on accessory rows, while sub-head-2, variable-table-2, table-2
        // and footer-2 elements are filled only on accessory rows, so regular and accessory rows
        // fill complementary columns.
        logger.log(Level.INFO, "Enter");
        ArrayList<String> outputList = new ArrayList<String>();

        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();

        // Input cells appear only in template contexts, matching the input headers added by
        // getOutputHeaderLine.
        if (pubContext.getTypeCode().intValue() == 0) {
            for (int i = 0; i < inputDataArray.size(); i++) {
                outputList.add(inputDataArray.get(i));
            }
        }

        LinkedHashMap<String, PubOutputDataObj> eleHash = outputValueHash
                .get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_HEADER));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    // Accessory rows leave the element blank; regular rows take the evaluated
                    // value.
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        // Sequence number of the root node's first linked item
        if (pubContext.getTypeCode().intValue() == 0) {
            // Under Product_Sort_PIM: the sequence number of the root link's first current item,
            // or an empty cell when there is none.
            if (rootNode != null) {
                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
                        .get(rootNode.getPubCmRepLinkrel().getShortName());
                List<CustomRepositoryItem> itemList = null;
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
                        isAccessory);
                if (itemInfo != null)
                    itemList = itemInfo.getLinkedItemList();
                if (itemList != null && itemList.size() != 0) {
                    CustomRepositoryItem item = itemList.get(0);
                    outputList.add(item.getSequenceNum());
                } else {
                    outputList.add("");
                }
            } else {
                outputList.add("");
            }
        }
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_HEADER_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_SUBHEAD));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        // Sequence number of the deepest node's first linked item
        if (pubContext.getTypeCode().intValue() == 0) {
            // Under Item_Sort_PIM: the sequence number of the first current item at the deepest
            // node, regular or accessory as the row is.
            if (rootNode != null) {
                PubRepLinkrelNode childNode = rootNode;
                while (childNode.getChildNode() != null)
                    childNode = childNode.getChildNode();

                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
                        .get(childNode.getPubCmRepLinkrel().getShortName());
                List<CustomRepositoryItem> itemList = null;
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
                        isAccessory);
                if (itemInfo != null)
                    itemList = itemInfo.getLinkedItemList();
                if (itemList != null && itemList.size() != 0) {
                    CustomRepositoryItem item = itemList.get(0);
                    outputList.add(item.getSequenceNum());
                } else {
                    outputList.add("");
                }
            } else {
                outputList.add("");
            }
        }
        // Elements with a mapping detail give the display name and value on regular rows and
        // blanks on accessory rows; template contexts use two cells, others one, matching the
        // _Name and _Value headers.
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_VARIABLE_ELE));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(mappingDetail.getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0)
                        outputList.add(null);
                    outputList.add(null);
                }
            }
        }

        // Fixed table elements follow the same cell rules as the variable table above.
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList
                                    .add(outputDataObj == null ? null
                                            : outputDataObj.getMappingDetail()
                                                    .getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }
            }
        }
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_FOOTER));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        // This and the three blocks after it invert the rule above: values appear only on
        // accessory rows, and regular rows get blanks.
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_SUBHEAD_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    if (isAccessory) {
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else
                        outputList.add(null);
                } else {
                    outputList.add(null);
                }

            }
        }
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_VARIABLE_ELE_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList
                                    .add(outputDataObj == null ? null
                                            : outputDataObj.getMappingDetail()
                                                    .getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }

            }
        }
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_TABLE_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList
                                    .add(outputDataObj == null ? null
                                            : outputDataObj.getMappingDetail()
                                                    .getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }

            }
        }
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_FOOTER_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    if (isAccessory) {
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else
                        outputList.add(null);
                } else {
                    outputList.add(null);
                }

            }
        }

        // Image columns, in the order configured for the job
        List<String> outputImageOrder = jobSetting.getOutputImageOrder(publishHistoryVO.getBjob().getJobId());
        // For each image link in job order, per context and slot, one cell per image type with the
        // output path, then a caption and the DAM attribute cells; unused slots are padded with
        // empty cells.
        if (outputImageOrder != null) {
            Iterator<String> iter = outputImageOrder.iterator();
            while (iter.hasNext()) {
                String shortName = iter.next();
                logger.log(Level.INFO, "get image for " + shortName);
                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
                // Regular or accessory item info for the link, as the row is.
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, isAccessory);
                int imageMax = pubUtil.getImageMax(repLinkrelInfoObj);
                if (imageMax != 0) {
                    Iterator<String> imageContextIter = pubSpecObj.getImageContextHash().keySet().iterator();
                    while (imageContextIter.hasNext()) {
                        String imageContext = imageContextIter.next();
                        logger.log(Level.INFO, "imageContext '" + imageContext + "' has ");
                        List<PubImageObj> imageList = null;
                        // Images of this context for the link's current item; none leads straight
                        // to padding.
                        if (itemInfo != null && itemInfo.getImageInfo() != null)
                            imageList = itemInfo.getImageInfo().get(imageContext);
                        if (imageList != null) {
                            logger.log(Level.INFO, "imageContext '" + imageContext + "' has "
                                    + imageList.size() + " images");
                        } else {
                            logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
                        }
                        int imageCount = 0;
                        if (imageList != null && imageList.size() != 0) {
                            logger.log(Level.INFO, "imageList size = " + imageList.size());
                            // At most imageMax images are written; extra images of the item are
                            // ignored.
                            for (imageCount = 0; imageCount < imageList.size() && imageCount < imageMax; imageCount++) {
                                PubImageObj pubImageObj = imageList.get(imageCount);
                                Iterator<String> typeIter = pubSpecObj.getImageTypeSet().iterator();
                                while (typeIter.hasNext()) {
                                    String imageType = typeIter.next();
                                    if (pubImageObj != null && pubImageObj.getFileName() != null
                                            && pubImageObj.getFileName().length() != 0) {
                                        String imageInputFilePath = null;
                                        String imageOutputFilePath = null;
                                        String imageTypeExt = null;
                                        // The DAM setup for the image type gives the source
                                        // folder, the output folder relative to the package and
                                        // the file extension.
                                        if (damInfo != null && damInfo.getImageTypeHash() != null
                                                && damInfo.getImageTypeHash().get(imageType) != null) {
                                            HashMap<String, String> pathHash = damInfo
                                                    .getImageTypeHash().get(imageType);
                                            imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
                                            imageOutputFilePath = pathHash.get("outputRelativeFilePath");
                                            imageTypeExt = pathHash.get("type");
                                        }
                                        String fileName = pubImageObj.getFileName();
                                        // Use the extension configured for this image type
                                        if (imageTypeExt != null && imageTypeExt.length() != 0) {
                                            // The configured extension replaces the file's own:
                                            // shoe.tif with extension jpg becomes shoe.jpg, and a
                                            // name with no dot, such as shoe, becomes shoe.jpg.
                                            int dotPos = fileName.lastIndexOf(".");
                                            String baseName = dotPos >= 0 ? fileName.substring(0, dotPos) : fileName;
                                            fileName = baseName + "." + imageTypeExt;
                                        }
                                        String filePathName = fileName;
                                        // A folder without a trailing slash or backslash gets a
                                        // backslash, so folder images and file shoe.jpg give
                                        // images\shoe.jpg.
                                        if (imageOutputFilePath != null) {
                                            if (!imageOutputFilePath.endsWith("\\")
                                                    && !imageOutputFilePath.endsWith("/"))
                                                imageOutputFilePath = imageOutputFilePath + "\\";
                                            filePathName = imageOutputFilePath + fileName;
                                        }
                                        outputList.add(filePathName);
                                        // Each written image records two publication details, one
                                        // for the DAM link item and one for the DAM master item.
                                        pubUtil.storePublicationDetail(jobSettingObj.getPublication(),
                                                damInfo == null ? null
                                                        : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
                                                damInfo == null ? null
                                                        : damInfo.getLinkRepo().getMasterRepository().getName(),
                                                pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null,
                                                bsession);
                                        pubUtil.storePublicationDetail(jobSettingObj.getPublication(),
                                                damInfo == null ? null
                                                        : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
                                                damInfo == null ? null
                                                        : damInfo.getMasterRepo().getMasterRepository().getName(),
                                                pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null,
                                                null, bsession);
                                        // A failed copy is logged and the cell keeps its path, so
                                        // the row is still written.
                                        try {
                                            pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath,
                                                    imageType, fileName, fullPathDirToZip, outputImageSet,
                                                    outputImagePathSet);
                                        } catch (Exception ex) {
                                            pubUtil.writeLog(logFileWriter, ex.getMessage());
                                        }
                                    } else {
                                        outputList.add(null);
                                    }
                                }
                                if (pubImageObj != null)
                                    outputList.add(pubImageObj.getCaption());
                                if (damInfo != null && damInfo.getDamLinkPubAttrFNameList() != null) {
                                    for (String attrName : damInfo.getDamLinkPubAttrFNameList()) {
                                        HashMap<String, String> addtionalDamLinkAttrMap = pubImageObj
                                                .getAddtionalDamLinkAttr();
                                        String value = addtionalDamLinkAttrMap.get(attrName);
                                        outputList.add(value);
                                    }
                                }
                            }
                        }
                        // Blank columns for the remaining image slots
                        for (; imageCount < imageMax; imageCount++) {
                            for (int j = 0; j < pubSpecObj.getImageTypeSet().size(); j++) {
                                outputList.add("");
                            }
                            outputList.add("");
                            if (damInfo != null && damInfo.getDamLinkPubAttrFNameList() != null) {
                                for (String attrName : damInfo.getDamLinkPubAttrFNameList()) {
                                    outputList.add("");
                                }
                            }
                        }
                    }
                }
            }
        }

        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_IMAGE_2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }

        // Rollup columns are written empty on every row.
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_ROLLUP));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                iter.next();
                outputList.add(null);
            }
        }
        // Icons
        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_ICON));
        // Icon cells come from getIconValue; the count is the design element's maximum, with at
        // least one cell.
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();

            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail pubMappingDetail = outputDataObj.getMappingDetail();
                int maxIconCount = 0;
                if (pubMappingDetail != null) {
                    if (pubMappingDetail.getBdesignElement() != null
                            && pubMappingDetail.getBdesignElement().getMaxIconCount() != null)
                        maxIconCount = pubMappingDetail.getBdesignElement()
                                .getMaxIconCount().intValue();

                }
                // A maximum of 0 still takes one cell, matching the single header column added for
                // such elements.
                if (maxIconCount == 0)
                    maxIconCount = 1;
                int iconCount = 0;
                ArrayList<PubImageObj> iconList = getIconValue(rootNode, outputDataObj,
                        pubContextMapping, jobSettingObj.getPublication(),
                        publicationDeatilItemIdSet, userRepoTypeInd, repLinkRelInfoHash);
                // Icons beyond the maximum are dropped, and missing ones are padded with null.
                for (; iconCount < maxIconCount && iconCount < iconList.size(); iconCount++) {
                    PubImageObj pubImageObj = iconList.get(iconCount);
                    outputList.add(pubImageObj.getFileName());
                }
                for (int i = iconCount; i < maxIconCount; i++) {
                    outputList.add(null);
                }
            }
        }
        // Accessory flag
        if (pubContext.getTypeCode().intValue() == 0) {
            // Under Item_Accessory_Sort: 1 for accessory rows, 0 otherwise.
            if (isAccessory) {
                outputList.add("1");
            } else {
                outputList.add("0");
            }
        }
        // Item ids along the link chain
        if (rootNode != null) {
            // Id cells start with the item under the "this" key, then one per node below the root,
            // plus an extra cell at the last node.
            PubRepLinkrelNode childNode = rootNode.getChildNode();
            PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
                    .get("this");
            // The accessory side of a link's info is used only when that node has accessory links
            // and the row is an accessory row.
            boolean getAccessory = false;
            if (rootNode.getAccessoryLinkNodeList() != null) {
                if (rootNode.getAccessoryLinkNodeList().size() != 0)
                    getAccessory = isAccessory;
            }
            PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, getAccessory);
            List<CustomRepositoryItem> itemList = null;
            if (itemInfo != null)
                itemList = itemInfo.getLinkedItemList();
            if (itemList != null && itemList.size() != 0) {
                CustomRepositoryItem item = itemList.get(0);
                outputList.add(item.getItemId().toString());
            } else {
                outputList.add("");
            }
            while (childNode != null) {

                PubRepLinkrelInfoObj repLinkrelInfoObj1 = repLinkRelInfoHash
                        .get(childNode.getPubCmRepLinkrel().getShortName());

                getAccessory = false;
                if (childNode.getAccessoryLinkNodeList() != null) {
                    if (childNode.getAccessoryLinkNodeList().size() != 0)
                        getAccessory = isAccessory;
                }
                itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj1, getAccessory);
                itemList = null;
                if (itemInfo != null)
                    itemList = itemInfo.getLinkedItemList();
                if (itemList != null && itemList.size() != 0) {
                    CustomRepositoryItem item = itemList.get(0);
                    outputList.add(item.getItemId().toString());
                } else {
                    outputList.add("");
                }
                // For an accessory row, the last node also gets the main item's id
                if (childNode.getChildNode() == null) {
                    // On an accessory row the extra cell holds the main item's id, taken from the
                    // "this" info when the root has accessory links and otherwise from the last
                    // node's regular info; regular rows get null.
                    if (itemInfo != null && isAccessory) {
                        if (rootNode.getAccessoryLinkNodeList() != null
                                && rootNode.getAccessoryLinkNodeList().size() != 0) {
                            PubRepLinkrelInfoObj mainLinkrelInfoObj = repLinkRelInfoHash
                                    .get("this");
                            itemInfo = pubUtil.getItemInfo(mainLinkrelInfoObj, false);
                        } else
                            itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj1, false);

                        itemList = null;
                        if (itemInfo != null)
                            itemList = itemInfo.getLinkedItemList();
                        if (itemList != null && itemList.size() != 0) {
                            CustomRepositoryItem item = itemList
                                    .get(0);
                            outputList.add(item.getItemId().toString());
                        } else {
                            outputList.add(null);
                        }
                    } else
                        outputList.add(null);
                }
                childNode = childNode.getChildNode();
            }
        }

        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_INDEX));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }

        eleHash = outputValueHash.get(String.valueOf(EPIMConstants.PUBLICATION_ELEMENT_TYPE_MISC));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }

        // Under Mapping_Node_Value: the code set node value of the mapping used for the record.
        if (pubContext.getTypeCode().intValue() == 0) {
            outputList.add(pubContextMapping.getCodeSetNodeValue());
        }

        logger.log(Level.INFO, "Exit");
        return outputList;
    }

	/**
	 * Finds the icons for an icon element's value. The icon repository is searched once per
	 * mapping detail for icons whose name attribute equals the element's attribute name, and the
	 * result is cached. Each icon's operator and value are then tested against the element value,
	 * whole or split into parts for repeatable attributes, and matching icons are returned as file
	 * name and legend objects.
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
		// An empty element value has no icons; a blank one is caught just below.
		if ((outputDataObj == null) || (outputDataObj.getEleValue() == null) ||
			(outputDataObj.getEleValue().length() == 0))
			return retList;

		String eleValue = outputDataObj.getEleValue();
		if ((eleValue == null)  || (eleValue.trim().equals("")))
			return retList;

		// The icon repository comes from the context; without one the condition is logged and no
		// icons are returned.
		if (pubContextMapping.getBpubContext().getBmasterRepository()== null) {
			pubUtil.writeLog(logFileWriter,
				MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.icon.repo.not.defined", bsession),
                pubContextMapping.getBpubContext().getName()));
			return retList;
		}
		// Resolves the user-facing repository for the context's icon repository; null means no
		// icons.
		MasterRepositoryObject iconRepoObj = pubUtil.getUserRepo(
								pubContextMapping.getBpubContext().getBmasterRepository(),
                                userRepoTypeInd, bsession);
		if (iconRepoObj == null)
			return retList;
		BmasterRepository iconRepo = iconRepoObj.getMasterRepository();

		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
		if (repLinkrelInfoObj == null) {
			pubUtil.writeLog(logFileWriter, "Warning: repLinkrelInfoObj is null for main repository");
			return retList;
		}

		// The icon name, value, operator, file name and legend attributes must all be set on the
		// root link node; the first one missing is logged against the icon repository's profile
		// and no icons are returned.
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
		// The element's source attribute comes from the first link short name and first element
		// data in the mapping detail's data hash; both are HashMaps, so with several entries the
		// one chosen is not fixed.
		PubMappingDetailObj pubMappingDetailObj =  pubMappingDetailObjHash.get(mappingDetail.getPubMappingDetailId());
        if (pubMappingDetailObj != null)
        {
            HashMap<String, HashMap<String, PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
            if ((dataHash != null) && (dataHash.size() != 0)) {
                Iterator<String> iter = dataHash.keySet().iterator();
                if (iter.hasNext()) {
                    shortName = iter.next();
                    HashMap<String, PubElementDataObj> eleDataHash = dataHash.get(shortName);
                    Iterator<PubElementDataObj> eleIter = eleDataHash.values().iterator();
                    if (eleIter.hasNext()) {
                        PubElementDataObj elementData = eleIter.next();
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

		// Without a real format attribute a placeholder carrying only the name is used, which
		// falls into the non-repeatable branch below.
		if (eleFormatAttr == null) {
			eleFormatAttr = new BformatAttr();
			eleFormatAttr.setName(eleFormatAttrName);
		}
        // Cached icons from an earlier record with the same mapping detail skip the search below.
        List<CustomRepositoryItem> iconItems = (pubMappingDetailObj == null) ? null : pubMappingDetailObj.getIconItemList();
        if (iconItems == null)
        {
            try {
                // Text search on the icon name attribute, with the element's attribute name as its
                // value.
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

                // Fetches at most PubUtil.MAX_ITEM_NUM_TO_FETCH icon items from the icon
                // repository.
                CustomRepositoryItemList iconItemList = rdf_.getItemList(iconRepoObj,
                        null, null,
                        textSearchConfig, false, null, null,
                        false, 0, PubUtil.MAX_ITEM_NUM_TO_FETCH, bsession);

                if ((iconItemList != null) && (iconItemList.getItems() != null) && (iconItemList.getItems().size() != 0)) {
                    iconItems = iconItemList.getItemsCustomRepostoryItemList();
                }
                // An empty result is cached as an empty list, so a mapping detail with no icons is
                // not searched again; on a CatalogException nothing is cached and the next record
                // searches again.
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

		// A non-repeatable value is compared whole against every icon, so any number of icons can
		// match.
		if ((eleFormatAttr == null) || (eleFormatAttr.getRepeatableInd() == null) ||
			(eleFormatAttr.getRepeatableInd().intValue() == 0)) {
			// not repeatable
			Iterator<CustomRepositoryItem> iter = iconItems.iterator();
			while (iter.hasNext()) {
				CustomRepositoryItem iconItem = iter.next();
				String operator = pubUtil.getFmtAttrValue(null, iconItem, iconOperatorFormatAttr,
												"F_" + iconOperatorFormatAttr.getFormatAttrId());
				String attrValue = pubUtil.getFmtAttrValue(null, iconItem, iconAttrValueFormatAttr,
												"F_" + iconAttrValueFormatAttr.getFormatAttrId());
				// Icons with a blank operator are never selected.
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
			// Repeatable values are split with the attribute's repeat separator, and hierarchy
			// attributes are split as hierarchies.
			if ((eleFormatAttr.getHierarchyInd() != null) && (eleFormatAttr.getHierarchyInd().intValue() == 1))
				isHierarchy = true;

			if (pubMappingDetailObj != null) {
				// The priority list is parsed once per mapping detail and cached; a lone empty
				// entry counts as no priority.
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
			// The element value split into its parts; each part is tested against the icons
			// separately.
			Vector<String> iconEleList = StringUtils.parseString(eleValue,
													eleFormatAttr.getRepeatSeparator(), null, isHierarchy, true);
			// Without priorities the parts keep element order. Without a cached mapping detail
			// object the ordered list stays empty and no icon is returned.
			if ((pubMappingDetailObj != null) && (pubMappingDetailObj.getIconPriorityList().size() == 0)) {
				orderedIconEleList = iconEleList;
			} else if (pubMappingDetailObj != null) {
				// With priorities, parts are taken in priority order and any part not named is
				// dropped: value B;A;C with priority A;B gives A then B.
				orderedIconEleList = new ArrayList<String>();
				Iterator<String> prioIter = pubMappingDetailObj.getIconPriorityList().iterator();
				while (prioIter.hasNext()) {
					String prioValue = prioIter.next();
					Iterator<String> iter = iconEleList.iterator();
					// at most one element value per priority entry
					while (iter.hasNext()) {
						String value = iter.next();
						if ((value != null) && (value.equals(prioValue))) {
							orderedIconEleList.add(value);
							break;
						}
					}
				}
			}

			Iterator<String> iconEleIter = orderedIconEleList.iterator();
			while (iconEleIter.hasNext()) {
				String iconEleValue = iconEleIter.next();
				Iterator<CustomRepositoryItem> iter = iconItems.iterator();
				while (iter.hasNext()) {
					CustomRepositoryItem iconItem = iter.next();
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
							// Each matching icon is also recorded as a publication detail, which
							// happens only in this repeatable branch.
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
	 * Tests one icon rule. For = it matches when both sides are null or equal once trimmed, and
	 * also for BOOLEAN attributes when the first letters agree. For <, <=, > and >= it compares
	 * numbers or dates by the attribute's data type. Any other operator, or an unreadable value,
	 * gives false.
	 */
	private static boolean compareValueIsTrue(String eleValue,
                                              BformatAttr eleFormatAttr,
                                              String operator,
                                              String iconValue)
	{
		boolean retCode = false;
		if (operator == null)
			return false;

		// Equality is checked first as trimmed text, so 5 and 5 with spaces around it match for
		// any data type.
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
						// Text attributes, or attributes with no data type, match only on exact
						// trimmed text.
						if ((eleFormatAttr.getDataType() == null) || 
							(eleFormatAttr.getDataType().equalsIgnoreCase("VARCHAR"))) {
							return false;
						} else if ((eleFormatAttr.getDataType()).equalsIgnoreCase("BOOLEAN")) {
							try {
								Boolean eleValueObject = null;
								Boolean iconValueObject = null;
								// Booleans compare by first letter: T, Y and 1 are true, and F, N
								// and 0 are false, so Yes and 1 match. An empty value throws on
								// substring, is caught and gives false.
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
			// Ordering operators need both values present; both are trimmed before parsing.
			if ((eleValue == null) || (iconValue == null))
				return false;
			eleValue = eleValue.trim();
			iconValue = iconValue.trim();
			if ((operator.trim()).equals("<") || (operator.trim()).equals("<=") || 
				(operator.trim()).equals(">") || (operator.trim()).equals(">=")) {
				// Numeric types compare as doubles, so 10 > 9.5 holds even though the text
				// compares the other way.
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
					// Date types are parsed by DateUtility.getDateValue; an unparseable or null
					// date gives false.
					try {
						Date eleValueObject = DateUtility.getDateValue(eleValue);
						Date iconValueObject = DateUtility.getDateValue(iconValue);

						if ((eleValueObject == null) || (iconValueObject == null))
							return false;

						if ((operator.trim()).equals("<")) {
							if (eleValueObject.before(iconValueObject))
								retCode = true;

						} else if ((operator.trim()).equals("<=")) {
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
	 * Indexes a context's mappings by taxonomy node value, with the mapping flagged as default
	 * root stored under the root key. Returns null rather than an empty map when the context has
	 * no mappings. Two mappings with the same node value leave whichever the set iterates last.
	 */
	static HashMap<String, BpubContextMapping> getPubContextMappingHash(BpubContext pubContext) {
		HashMap<String, BpubContextMapping> pubContextMappingHash = new HashMap<String, BpubContextMapping>();
		Set<BpubContextMapping> mappingSet = pubContext.getBpubContextMappings();
		if ((mappingSet == null) || (mappingSet.size() == 0))
			return null;
		Iterator<BpubContextMapping> iter = mappingSet.iterator();
		while(iter.hasNext()) {
			BpubContextMapping mapping = iter.next();
			// A default-root indicator of 1 sends the mapping to the root key instead of its node
			// value.
			if ((mapping.getDefaultRootInd() != null) && (mapping.getDefaultRootInd().intValue() == 1))
				pubContextMappingHash.put("---Taxonomy Root ---", mapping);
			else
				pubContextMappingHash.put(mapping.getCodeSetNodeValue(), mapping);
		}
		return pubContextMappingHash;
	}

	/**
	 * Resolves the mapping for one taxonomy value: an exact match first, then the closest mapped
	 * ancestor in the taxonomy code set, then the root mapping. A root fallback for a non-blank
	 * value is reported as Info in the record log.
	 */
	private BpubContextMapping getContextMappingForRep (
			HashMap<String, BpubContextMapping> pubContextMappingHash,
			BpubContext pubContext, String taxonomyAttrValue) throws Exception, CatalogException {
		
		BpubContextMapping pubContextMapping = null;
		// A blank value goes straight to the root mapping without a log record.
		if (taxonomyAttrValue == null ||
			taxonomyAttrValue.trim().length() == 0) {
			pubContextMapping = pubContextMappingHash.get("---Taxonomy Root ---");
			return pubContextMapping;
		}
		if (taxonomyAttrValue != null && taxonomyAttrValue.trim().length() != 0) {
			pubContextMapping = pubContextMappingHash.get(taxonomyAttrValue);
			if (pubContextMapping == null) {
				// The code set detail map is fetched on each call that misses an exact match, not
				// cached.
				HashMap<String, BcodeSetDetail> codeSetDetailMap =
					profilef_.getCodeSetDetailMap(pubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId(),
							false, bsession);
				ArrayList<BcodeSetDetail> parentCodeSetDetailList =
					profilef_.getParentHierarchyList(codeSetDetailMap, taxonomyAttrValue);
				if (parentCodeSetDetailList != null && parentCodeSetDetailList.size() != 0) {
					// Ancestors are tried from the last entry of the parent list back to the
					// first, and the first code with a mapping wins.
					for (int i=parentCodeSetDetailList.size()-1; i >= 0; i--) {
						BcodeSetDetail codeSetDetail =
							parentCodeSetDetailList.get(i);
						pubContextMapping = pubContextMappingHash.get(codeSetDetail.getCode());
						if (pubContextMapping != null) {
							break;
						}
					}
				}
			}
		}
		// Falls back to the root mapping; if that is missing too, null is returned and callers
		// report the missing mapping.
		if (pubContextMapping == null) {
			pubContextMapping = pubContextMappingHash.get("---Taxonomy Root ---");
			if (pubContextMapping != null) {
				String errMsg = "No mapping defined for taxonomy node "
						+ taxonomyAttrValue + ". The root mapping is used.";
				pubUtil.writeRecordError(null, null,
						null, taxonomyAttrValue, taxonomyAttrValue,
						true,  errMsg, recordCsvLogWriter, bsession);
			}
		}
		
		return pubContextMapping;
	}	

	/**
	 * Keeps letters, digits, #, @ and $ and turns every other character into an underscore, one
	 * for one, so Net Wt (kg) becomes Net_Wt__kg_. Character.isLetterOrDigit accepts any Unicode
	 * letter, not just ASCII.
	 */
	private static String getValidIndesignColumnName (String inStr) {
		String retStr = "";
		int length = inStr.length();
		
		for (int i=0; i<length; i++) {
			char chr = inStr.charAt(i);
			if (Character.isLetterOrDigit(chr) ||
				chr == '#' || 
				chr == '@' || 
				chr == '$'|| 
				chr == '#') {
				retStr += chr;				
			}
			else {
				retStr +=  "_";
			}
		}
		
		return retStr;
	}	

	/**
	 * Evaluates every mapping detail of the mapping through PubUtil.getElementValue and stores
	 * each value in its existing outputValueHash slot. Evaluation errors are appended to
	 * errMsgBuf, and the value is stored as null.
	 */
	private void getOutputValue (PubSpecObj pubSpecObj,
			BpubContextMapping pubContextMapping,
			boolean isAccessory, StringBuffer errMsgBuf,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws CatalogException, Exception {
		
		logger.log(Level.INFO, "Enter");
		// With no mapping the cells stay as cleared.
		if (pubContextMapping == null) {
			return;
		}
		Iterator<BpubMappingDetail> iter = pubContextMapping.getBpubMappingDetails().iterator();
		while (iter.hasNext()) {
			BpubMappingDetail mappingDetail = iter.next();
			String eleValue = null;
			
			try {
				// Time spent in element evaluation is summed into vtlTime.
				long startTime = System.currentTimeMillis();
				eleValue =
					pubUtil.getElementValue(pubSpecObj, mappingDetail, false, isAccessory,
							errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
				vtlTime += (System.currentTimeMillis() - startTime);
			}
			catch (Exception ex) {
				// Several failures in one record are joined with a period and two spaces in the
				// message buffer.
				if (errMsgBuf != null) {
					if (errMsgBuf.length() != 0) {
						errMsgBuf.append(".  ");
					}
					errMsgBuf.append("ParseErrorException on: " +
							mappingDetail.getElementFormula() + ": "
							+ pubUtil.formatErrorMessage(ex));
				}
			}
			
			// Details without a design element feed no column.
			BdesignElement ele = mappingDetail.getBdesignElement();
			if (ele == null) {
				continue;
			}
			
			LinkedHashMap<String, PubOutputDataObj> eleHash = outputValueHash.get(ele.getElementType());
			// Only elements already in the column layout are filled, so a mapping detail whose
			// element was never laid out cannot add a column mid-run.
			if (eleHash == null ||
				!eleHash.containsKey(ele.getElementName())) {
				continue;
			}
			// A key present with a null holder gets a new holder.
			PubOutputDataObj outputDataObj = eleHash.get(ele.getElementName());
			if (outputDataObj == null) {
				outputDataObj = new PubOutputDataObj();
				eleHash.put(ele.getElementName(), outputDataObj);
			}
			// The mapping detail is stored alongside the value because the table, vertical group
			// and icon cells read the display name and icon settings from it.
			outputDataObj.setMappingDetail(mappingDetail);
			outputDataObj.setEleValue(eleValue);
		}		
		logger.log(Level.INFO, "Exit");
	}

	/**
	 * Returns node value to sequence number for one item. With a catalog repository it queries the
	 * snapshot by hierarchy name and the item's product key; otherwise it queries the product
	 * snapshot by item id. Returns null for missing or invalid repository info or a null item.
	 */
	private static HashMap<String, String> getHierarchyValue(PubSpecObj pubSpecObj, 
			CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy, CustomRepositoryItem item) throws Exception {
		
		HashMap<String, String> nodeValueHash = new HashMap<String, String>();
		if (catRepoInfo == null || !catRepoInfo.isValid() ||
			item == null) {
			return null;
		}
		
		String query = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			// Each call opens its own connection wrapper, closed in the finally block when it is
			// local.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			rdf_.setDataBaseOptimizer(conn);
						
			// Table and column names come from the repository info; the hierarchy name and product
			// key are bound as parameters.
			if (catRepoInfo.isUseCatalogRepo()) {
			
				query =
					"SELECT "
							+ catRepoInfo.getNodeValueFname() + ","
							+ catRepoInfo.getSeqNumFname() + " from "
							+ catRepoInfo.getSnapShotTableName() + " where "
							+ catRepoInfo.getHierarchyNameFname() + " = ? and "	
							+ catRepoInfo.getIdFname() + " = ?";
	
				pst = conn.prepareStatement(query);
				pst.setString(1, pubHierarchy.getName());
				
				String prodKey = pubUtil.getFmtAttrValue(pubSpecObj, item, 
						catRepoInfo.getProdRepoLinkAttr(), 
						catRepoInfo.getProdRepoLinkAttrFname());

				pst.setString(2, prodKey);
			}
			else {
				// Without a catalog repository the node value and sequence columns are read
				// straight from the product snapshot row of the item.
				query =
					"SELECT "
							+ catRepoInfo.getNodeValueFname() + ","
							+ catRepoInfo.getSeqNumFname() + " from "
							+ catRepoInfo.getProdRepoSnapShotTableName() + " where item_id = ?" ;
	
				pst = conn.prepareStatement(query);
				pst.setLong(1, item.getItemId());
			}
			rs = pst.executeQuery();

			// A node value returned twice keeps the last sequence number read.
			while (rs.next()) {
				String nodeValue = rs.getString(1);
				String seqNum = rs.getString(2);
				nodeValueHash.put(nodeValue, seqNum);
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "query:" + query);
			logger.log(Level.SEVERE, "item id:" + item.getItemId());
			
			throw ex;
		}
		finally {
			// Result set and statement are closed before the connection, and failures on the query
			// are rethrown after logging the query and item id.
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}						
			}
			catch (Exception e) {}
		}

		return nodeValueHash;
	}

	/**
	 * Returns node value to sequence number for a whole id collection in one query, joining the
	 * catalog snapshot to the product snapshot through the product key. Returns null for invalid
	 * repository info or an empty collection.
	 */
	private HashMap<String, String> getHierarchyValue(
		CatalogRepoInfo catRepoInfo, BcodeSet taxonomy,
		Collection<Long> itemIdSet) throws Exception {
		
		HashMap<String, String> nodeValueHash = new HashMap<String, String>();
		// Upper bound on item ids bound in one IN list.
		int maxParamSize = 1990;
		if (catRepoInfo == null || !catRepoInfo.isValid() ||
			itemIdSet == null || itemIdSet.size() == 0) {
			return null;
		}
		
		// split large id sets into batches to limit the bind parameters of the "in" clause
		if (itemIdSet.size() > maxParamSize) {
			// Large sets are split and each part is queried recursively: 4000 ids run as 1990,
			// 1990 and 20.
			HashSet<Long> subIdSet = new HashSet<Long>();
			Iterator<Long> iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long itemId = iter.next();
				// A part is flushed when it reaches the limit, before the current id is added, so
				// no part exceeds 1990 ids.
				if (subIdSet.size() >= maxParamSize) {
					HashMap<String, String> subNodeValueHash =
						getHierarchyValue(catRepoInfo, taxonomy, subIdSet);
					if (subNodeValueHash != null) {
						nodeValueHash.putAll(subNodeValueHash);
						subIdSet = new HashSet<Long>();
					}
				}
				subIdSet.add(itemId);
			}
			HashMap<String, String> subNodeValueHash =
				getHierarchyValue(catRepoInfo, taxonomy, subIdSet);
			if (subNodeValueHash != null) {
				nodeValueHash.putAll(subNodeValueHash);
				subIdSet = new HashSet<Long>();
			}
			return nodeValueHash;
		}
			
		String query = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			rdf_.setDataBaseOptimizer(conn);
			
			// One placeholder per id: three ids give ?,?,? inside the IN list.
			String idStr = null;
			Iterator<Long> iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long l = iter.next();
				if (idStr == null) {
					idStr = "?";
				}
				else {
					idStr += ",?";
				}
			}
			
			query =
				"SELECT "
						+ catRepoInfo.getNodeValueFname() + ","
						+ catRepoInfo.getSeqNumFname() + " from "
						+ catRepoInfo.getSnapShotTableName() + " where "
						+ catRepoInfo.getHierarchyNameFname() + " = ? and "	
						+ catRepoInfo.getIdFname() + " in ("
						+ "select " + catRepoInfo.getProdRepoLinkAttrFname() +
						" from " + catRepoInfo.getProdRepoSnapShotTableName() + " where " +
						"item_id in (" + idStr + "))";

			pst = conn.prepareStatement(query);
			pst.setString(1, taxonomy.getName());
			
			// The hierarchy name takes parameter 1, so the ids bind from parameter 2 onward, in
			// the same iteration order as the placeholders were built.
			int count = 2;
			iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long id = iter.next();
				pst.setLong(count++, id.longValue());
			}
			rs = pst.executeQuery();

			while (rs.next()) {
				String nodeValue = rs.getString(1);
				String seqNum = rs.getString(2);
				nodeValueHash.put(nodeValue, seqNum);
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "query:" + query);
			throw ex;
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}						
			}
			catch (Exception e) {}
		}
		
		return nodeValueHash;
	}	

	/**
	 * Depth-first walk of one enable section. It adds the section's sequence and name to the path,
	 * writes each of its products with the path as category cells, then recurses into each
	 * sub-section with a copy of the path.
	 */
	private void traverseEnableSection
		(BenablePubSection section, 
			List<String> printHierList,
			int maxCodeLevel,
			HashMap<Long, List<BenablePubSection>> subSectionHash, 
			HashMap<Long, List<BenablePubProduct>> prodHash, 
			HashMap<Long, List<BenablePubItemSeq>> enableItemHash,
			PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr,
			HashSet<Long> publicationDeatilItemIdSet, 
			String fullPathDirToZip, String publishFileName,
			Long userRepoTypeInd, BjobHistory publishHistoryVO,
			PubTotal pubTotal, StringBuffer outputBuf,
			BuserPreference convertedUserPref,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash) 
					throws Exception {
		// The path grows by a sequence and name pair per level, matching the sort and name
		// headers.
		printHierList.add(section.getSequenceNo().toString());
		printHierList.add(section.getName());
		// A section without products still passes its path on to its sub-sections.
		List<BenablePubProduct> prodList = prodHash.get(section.getId());		
		if (prodList != null)  {
			// Copied so the padding and trailing cells added below do not reach the path passed to
			// sub-sections.
			ArrayList<String> inputDataArray = new ArrayList<String>(printHierList);
			// Pads with empty pairs up to maxCodeLevel. With two pairs and a depth of 3, the
			// post-increment lets the loop run once, giving three pairs.
			int size = inputDataArray.size() / 2;
			while (size++ < maxCodeLevel) {
				inputDataArray.add("");
				inputDataArray.add("");
			}
			// SubCategory_ID holds the section id; the last cell holds the product sort and is set
			// per product.
			inputDataArray.add(section.getId().toString());
			inputDataArray.add("");
			int prodSortInd = inputDataArray.size() - 1;
			
			for (BenablePubProduct enableProd : prodList) {
				// The same array is reused for each product; OutputRecordData copies the cells
				// into each row, so overwriting the sort for the next product does not change rows
				// already written.
				inputDataArray.set(prodSortInd, enableProd.getSequenceNo().toString());
				try {
					processMainItemRecordFromEnable (jobSettingObj, enableProd,
						taxonomyNodeAttr, publicationDeatilItemIdSet, fullPathDirToZip, publishFileName,
						userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf, convertedUserPref, repLinkRelInfoHash, 
						inputDataArray, taxonomyAttrValueHash);
				}
				catch (CatalogException ce) {
					// A product failure is counted and logged, and the next product is still
					// processed.
					pubTotal.incrementErrorCount();					
					String errMsg = "Error: " + ce.getNestedMessages();
					pubUtil.writeLog(logFileWriter, errMsg);						
				}
				catch (Throwable ex) {
					String errMsg = "Error: " + ex.getMessage();
					pubUtil.writeLog(logFileWriter, errMsg);
					pubUtil.writeLog(logFileWriter, ex);
				}
			}
		}
		
		// Sub-sections are visited in the order grouped by publishOutputDataFromEnableTable.
		List<BenablePubSection> secList = subSectionHash.get(section.getId());
		if (secList != null) {
			Iterator<BenablePubSection> iter = secList.iterator();
			while (iter.hasNext()) {
				BenablePubSection subSec = iter.next();
				// Each sub-section gets its own copy of the path so siblings do not see each
				// other's pairs.
				ArrayList<String> newArray = new ArrayList<String>(printHierList);
				traverseEnableSection
					(subSec, newArray, maxCodeLevel, subSectionHash, prodHash, enableItemHash,
						jobSettingObj, taxonomyNodeAttr,
						publicationDeatilItemIdSet, fullPathDirToZip, publishFileName,
						userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf, convertedUserPref, repLinkRelInfoHash,
						taxonomyAttrValueHash);
			}
		}
	}	

	/**
	 * Finds the main items of one enable product by its five primary keys and writes each one
	 * through processMainItem, resolving the taxonomy mapping per item from the database.
	 */
	private void processMainItemRecordFromEnable
			(PublishJobSettingObj jobSettingObj,
				BenablePubProduct enableProd,
				BformatAttr taxonomyNodeAttr,
				HashSet<Long> publicationDeatilItemIdSet, 
				String fullPathDirToZip, String publishFileName,
				Long userRepoTypeInd, BjobHistory publishHistoryVO,
				PubTotal pubTotal,  StringBuffer outputBuf, 
				BuserPreference convertedUserPref,
				HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
				ArrayList<String> inputDataArray,
				HashMap<String, BpubContextMapping> taxonomyAttrValueHash) throws Exception {
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		BpubContext pubContext = jobSettingObj.getPubContext();
		
		// Cell values from the previous product are cleared before any value is evaluated.
		clearOutputRecordHash();
		
		CustomRepositoryItemList mainItemList = null;
		MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();
		
		// All five key positions are put, including empty or null ones; getMainItem receives them
		// as they are.
		HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
		priKeysMap.put(1L, enableProd.getPK1());
		priKeysMap.put(2L, enableProd.getPK2());
		priKeysMap.put(3L, enableProd.getPK3());
		priKeysMap.put(4L, enableProd.getPK4());
		priKeysMap.put(5L, enableProd.getPK5());
		
		String taxonomyAttrValue = null;
		// The product's sequence number is passed as the item sequence and the taxonomy value as
		// null.
		mainItemList =
			pubUtil.getMainItem(priKeysMap, masterRepositoryObj,
				jobSettingObj, taxonomyAttrValue, enableProd.getSequenceNo().intValue(),
				convertedUserPref, repLinkRelInfoHash, logFileWriter, bsession);

		if (mainItemList == null ||
			mainItemList.getItemsCustomRepostoryItemList() == null ||
			mainItemList.getItemsCustomRepostoryItemList().size() == 0) {			
			
			// The not-found message lists the first key quoted and any further non-empty keys
			// unquoted: keys A100 and X give 'A100', X.
			String keyStr = "'" + enableProd.getPK1() + "'";
			if (enableProd.getPK2() != null &&
				enableProd.getPK2().length() != 0) {
				keyStr += ", " + enableProd.getPK2();
			}
			if (enableProd.getPK3() != null &&
				enableProd.getPK3().length() != 0) {
				keyStr += ", " + enableProd.getPK3();
			}
			if (enableProd.getPK4() != null &&
				enableProd.getPK4().length() != 0) {
				keyStr += ", " + enableProd.getPK4();
			}
			if (enableProd.getPK5() != null &&
				enableProd.getPK5().length() != 0) {
				keyStr += ", " + enableProd.getPK5();
			}			
						
			String errMsg =
					MessageHelper.formatMessage(
						env.getMessageByLocale("catalog.publish.record.not.found", bsession),
						keyStr);
			pubUtil.writeLog(logFileWriter, errMsg);		
										
			return;
		}
		
		// The taxonomy value is null here, so every item's value is read from the database below.
		boolean foundTaxonomy = true;
		if (taxonomyAttrValue == null ||
			taxonomyAttrValue.length() == 0) {
			foundTaxonomy = false;
		}
		Iterator<CustomRepositoryItem> iter =
			mainItemList.getItemsCustomRepostoryItemList().iterator();
		while (iter.hasNext()) {
			CustomRepositoryItem mainItem =
				iter.next();
			// The item total grows per main item found, on top of the root item count set earlier.
			pubTotal.setItemTotal(pubTotal.getItemTotal() + 1L);
			
			inputMainItemIdSet.add(mainItem.getItemId());				
			
			if (!foundTaxonomy) {			
				Long itemId = mainItem.getItemId();
				taxonomyAttrValue =
					pubUtil.getTaxonomyAttrValueForItem(masterRepositoryObj, 
						pubContext, itemId,
						taxonomyNodeAttr, mainItem, pubSpecObj, logFileWriter, bsession);
			}
			
			// A blank value falls back to the root key and is logged as Info.
			String taxonomyKey = taxonomyAttrValue;
			if (taxonomyAttrValue == null ||
				taxonomyAttrValue.trim().length() == 0) {
				taxonomyKey = "---Taxonomy Root ---";
				
				String errMsg = "Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
				pubUtil.writeRecordError(mainItem, null, rootNode,
					taxonomyAttrValue, taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
			}
			
			BpubContextMapping pubContextMapping =
				taxonomyAttrValueHash.get(taxonomyKey);
			// A missing mapping is counted and logged, but the item is still processed with a null
			// mapping so processChildItem records the failure per item and marks it unpublished.
			if (pubContextMapping == null) {
				
				if (taxonomyKey != null && taxonomyKey.equals("---Taxonomy Root ---")) {
					pubTotal.incrementErrorCount();
					String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, 
							taxonomyAttrValue, 
							false, errMsg, recordCsvLogWriter, bsession);
				}
				else {
					pubTotal.incrementErrorCount();
					String errMsg = "Error: Context mapping for taxonomy "
							+ taxonomyAttrValue + " is not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, 
							taxonomyAttrValue, 
							false, errMsg, recordCsvLogWriter, bsession);
				}
				processMainItem(mainItem, null, taxonomyKey, pubContextMapping,
						inputDataArray,	// fill in with section prod info				
						null, jobSettingObj, publicationDeatilItemIdSet, null,  null, 
						fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal,
						repLinkRelInfoHash);
				continue;
			}

			// The shared input array carries the section path, section id and product sort into
			// every row of this item.
			processMainItem(mainItem, null, taxonomyKey, pubContextMapping, inputDataArray,	// fill in with section prod info				
				null, jobSettingObj, publicationDeatilItemIdSet, null,  null, 
				fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal,
				repLinkRelInfoHash);
		}
	}
}
