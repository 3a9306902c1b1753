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

/**
 * Publishes catalog items into an output file and table, taking the records from one of four
 * sources chosen in publishData. The log writers and session are supplied by the caller and are
 * used for the whole job.
 */
public class CatalogPublishIndesignCsv
{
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
	protected static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();
	protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
	protected static SecurityFacade secf_ = SecurityFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	/**
	 * This is static, so once any instance turns it off, it stays off for every instance in the
	 * JVM. Nothing here sets it back to true.
	 */
	protected static boolean showFormula = true;

	private static final String OUTPUT_COLUMN_NAME_SUFIX = "_Name";
	private static final String OUTPUT_COLUMN_VALUE_SUFIX = "_Value";

	private Bsession bsession;

	protected HashMap<String, LinkedHashMap<String, PubOutputDataObj>> outputValueHash = new HashMap<String, LinkedHashMap<String, PubOutputDataObj>>();
	protected HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash = new HashMap<Long, PubMappingDetailObj>();

	private HashSet<String> outputImageSet = new HashSet<String>();
	private HashSet<String> outputImagePathSet = new HashSet<String>();

	private PubOutput pubOutput = null;

	private PrintWriter logFileWriter = null;
	private CsvWriter recordCsvLogWriter = null;
	private String enableInputFileHeaderTaxonomyNodeValue = null;
	private long recNum = 1L;
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashSet<Long> unpublishedItemIdSet = new HashSet<Long>();
	private HashSet<Long> inputMainItemIdSet = new HashSet<Long>();
	private boolean replaceSpaceInColumnName = false;
	private boolean jobAborted = false;
	private long vtlTime = 0;

	public CatalogPublishIndesignCsv(PrintWriter logFileWriter, CsvWriter recordCsvLogWriter, Bsession bsession)
	{
		this.bsession = bsession;

		this.logFileWriter = logFileWriter;
		this.recordCsvLogWriter = recordCsvLogWriter;

		String showFormulaStr = env.getConfig("publish.show.formula");
		// Only "false" or "no" (any case) turns formulas off. A missing or other value leaves the
		// current static value unchanged.
		if ("false".equalsIgnoreCase(showFormulaStr) || "no".equalsIgnoreCase(showFormulaStr))
		{
			showFormula = false;
		}

		String replaceColumnNameStr = env.getConfig("publish.replace.column.name");
		// Off unless the setting is "true" or "yes" (any case). This value is per instance.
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

	public PubRepLinkrelNode publishData(BpubContext pubContext, MasterRepositoryObject rootRepoObj,
			BtextSearchConfig pendingDateTextSearchConfig, Bpublication publication, String publishInputFQName,
			PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd, BjobHistory publishHistoryVO,
			PubTotal pubTotal, StringBuffer outputBuf, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws Exception
	{
		PubRepLinkrelNode rootNode = null;

		// Initialize pubOutput by jobId. So that we can close the files regardless.
		Long jobId = publishHistoryVO.getBjob().getJobId();
		pubOutput = jobSetting.getPubOutput(jobId);

		Bjob job = publishHistoryVO.getBjob();
		// The job is stored with these values before any source is read, so the stored job
		// reflects them even if publishing fails.
		job.setStatus(new Long(99L));
		job.setBatchInd(new Long(0L));
		jobsFacade.storeJob(job, bsession);

		PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);

		try
		{
			// This names the input CSV column holding each row's taxonomy value. A missing or
			// empty setting aborts the job before any output is written.
			enableInputFileHeaderTaxonomyNodeValue = env.getConfig("enable.input.file.header.taxonomy.node.value", "");
			if ((enableInputFileHeaderTaxonomyNodeValue == null || enableInputFileHeaderTaxonomyNodeValue.length() == 0))
			{
				throw new Exception(
						"Enable input file header is not defined for taxonomy node value in sharedConfig.");
			}

			rootNode = jobSetting.getRootNode(publishHistoryVO.getBjob().getJobId());

			// special function 2: taxonomy node attribute, 25 as fallback
			BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 2L);
			if (taxonomyNodeAttr == null)
			{
				taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 25L);
			}

			// This stays null, and every source that takes it receives null.
			BuserPreference convertedUserPref = null;

			// The sources are checked in a fixed order. An input file wins over the enable publish
			// id, which wins over a hierarchy id. A saved set is used only when none of these is
			// given.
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
			pubUtil.writeTableInfoFile(tableInfoFileWriter, pubSpecObj, publishFileName, bsession);
			if (tableInfoFileWriter != null)
			{
				tableInfoFileWriter.close();
			}
			// Abort is checked again after all rows are written. The callout, the unpublished-item
			// check and table removal run only when the job was not aborted.
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);

			if (jobAborted == false)
			{

				//////////////////////////////////////////////////////////////////////////
				// 	call the custom callout if there are results for this publication
				//////////////////////////////////////////////////////////////////////////

				if (pubTotal.getProcesCount() != 0 && publishHistoryVO != null && publishHistoryVO.getBjob() != null)
				{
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

				pubUtil.checkUnpublishedItems(rootNode, publishedItemIdSet, unpublishedItemIdSet,
						inputMainItemIdSet, bsession, logFileWriter, recordCsvLogWriter);

				try
				{
					// A failure here is only logged and does not fail the job.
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
			throw ex;
		}
		finally
		{
			try
			{
				// An exception thrown while closing replaces any exception already leaving the try
				// block.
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
	 * Reads a comma-delimited input file and resolves each row to repository items by primary keys
	 * or taxonomy value. Each item is written through processMainItem. A failure on one row is
	 * counted and logged, and the next row is still read.
	 */
	private int publishOutputDataFromFile(PublishJobSettingObj jobSettingObj, BformatAttr taxonomyNodeAttr,
			String publishInputFQName, HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
			String publishFileName, Long userRepoTypeInd, BjobHistory publishHistoryVO, PubTotal pubTotal,
			StringBuffer outputBuf,
			BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws Exception
	{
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

		// With no publish context, this returns before the file is opened or any output is
		// initialized.
		if (jobSettingObj.getPubContext() == null)
		{
			return 0;
		}

		String inputFileEncoding = "";

		try
		{
			File inputFile = new File(publishInputFQName);
			inputFileEncoding = FileUtility.getFileEncoding(inputFile);
		}
		catch (Exception e)
		{
			pubUtil.writeLog(logFileWriter, new StringBuilder("Invalid file: ").append(publishInputFQName).toString());
		}

		// A failed or empty detection falls back to the default input encoding.
		if (inputFileEncoding == null || inputFileEncoding.equals(""))
		{
			inputFileEncoding = PubUtil.defaultInputEncoding;
		}

		Charset charset = null;
		try
		{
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
		CsvReader csvReader = new CsvReader(publishInputFQName, ',', charset);
		CustomRepositoryItem mainItem = null;
		String taxonomyKey = null;
		String taxonomyAttrValue = null;

		try
		{

			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			// This must run before the rows are read. It fills taxonomyAttrValueHash, which maps
			// each taxonomy key to its context mapping, and that map is looked up for every item.
			getOutputRecordHeader(jobSettingObj, taxonomyNodeAttr, taxonomyAttrValueHash, null,
					publishInputFQName, repLinkRelInfoHash, bsession);

			// Headers must be read before csvReader.get(header) can find columns by name.
			csvReader.readHeaders();
			String[] inputHeaders = csvReader.getHeaders();

			ArrayList<String> inputHeaderArray = pubUtil.getInputHeaderArray(inputHeaders,
					enableInputFileHeaderTaxonomyNodeValue);
			ArrayList<String> hierarchyColHeaderArray = pubUtil.getHierarchyColHeaderArray(inputHeaderArray);
			List<String> outputColumnHeaderList = getOutputHeaderLine(jobSettingObj, inputHeaderArray, publishHistoryVO,
					taxonomyNodeAttr, repLinkRelInfoHash);

			// The output file and table get their header line before the first record is
			// processed.
			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj, fullPathDirToZip,
					publishFileName, publishFileName, outputBuf, logFileWriter, bsession);

			logger.log(Level.INFO, "Start processing input file.");
			String lastTaxonomyAttrValue = null;
			int sequenceNum = 1;

			int checkCount = 0;
			while (csvReader.readRecord())
			{
				checkCount++;
				// Abort is checked once every getCheckAbortCount() + 1 rows. With a count of 100,
				// checks happen on rows 101, 202 and so on. Between checks, the history status is
				// updated.
				if (checkCount > pubUtil.getCheckAbortCount())
				{
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted)
					{
						// Returning from here still closes the reader in the finally block.
						return totalRecCount;
					}
					else
					{
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
					}

				}

				ArrayList<String> inputDataArray = new ArrayList<String>();
				for (int i = 0; i < inputHeaderArray.size(); i++)
				{
					String header = inputHeaderArray.get(i);
					String inputData = csvReader.get(header);
					inputDataArray.add(inputData);
				}

				String printHierarchyValueStr = null;
				// Hierarchy columns are joined with ".". For example, "A", "B", "C" gives "A.B.C".
				// The value stays null when there are no hierarchy columns.
				for (int i = 0; i < hierarchyColHeaderArray.size(); i++)
				{
					String header = hierarchyColHeaderArray.get(i);
					String inputData = csvReader.get(header);
					if (printHierarchyValueStr == null)
					{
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
					clearOutputRecordHash();

					HashMap<Long, String> priKeysMap = pubUtil.getPrimaryKeyHash(csvReader, PubUtil.PK_PREFIX);
					taxonomyAttrValue = csvReader.get(enableInputFileHeaderTaxonomyNodeValue);

					CustomRepositoryItemList mainItemList = null;
					MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();

					// A row with neither primary keys nor a taxonomy value is logged and skipped.
					// It is not counted as an error.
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
						mainItemList = pubUtil.getMainItem(priKeysMap, masterRepositoryObj, jobSettingObj,
								taxonomyAttrValue, sequenceNum, convertedUserPref, repLinkRelInfoHash, logFileWriter,
								bsession);
						// A row that matches no items is logged and skipped without counting an
						// error.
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

						// This flag is fixed per row. When the row has no taxonomy value, the
						// lookup runs again for every item of that row.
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
							pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);

							inputMainItemIdSet.add(mainItem.getItemId());

							// if we did not get taxonomy attribute from sheet, then look up from DB
							if (!foundTaxonomy)
							{
								taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem(csvReader,
										enableInputFileHeaderTaxonomyNodeValue,
										masterRepositoryObj, jobSettingObj.getPubContext(),
										priKeysMap, taxonomyNodeAttr, mainItem, pubSpecObj, logFileWriter, bsession);
							}

							taxonomyKey = taxonomyAttrValue;

							if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0)
							{
								// This sentinel is the key for the taxonomy root mapping. It must
								// stay identical to the string compared below.
								taxonomyKey = "---Taxonomy Root " + "---";
								String errMsg =
										"Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
								pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
										taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
							}

							BpubContextMapping pubContextMapping = taxonomyAttrValueHash.get(taxonomyKey);
							// A missing mapping counts an error, but the item is still processed
							// with a null mapping.
							if (pubContextMapping == null)
							{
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

								processMainItem(mainItem, csvReader, taxonomyKey, pubContextMapping,
										inputDataArray, null, jobSettingObj, publicationDeatilItemIdSet,
										null, printHierarchyValueStr, fullPathDirToZip, publishFileName,
										userRepoTypeInd, publishHistoryVO, pubTotal, repLinkRelInfoHash);
							}
							else
							{
								// The sequence counts consecutive items sharing a taxonomy key,
								// ignoring case, and restarts at 1 when the key changes. For
								// example, keys A, a, B, A give 1, 2, 1, 1. Items with a missing
								// mapping leave the sequence unchanged.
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
			if (csvReader != null)
			{
				csvReader.close();
			}
		}

		return totalRecCount;
	}

}
