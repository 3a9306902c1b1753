/*
 * Holds the state of one publish job in a single mutable object: job history, input settings, log
 * writers, output maps and item-id sets, each behind a plain getter and setter pair. No method
 * does more than read or replace a field. Code that shares this object therefore shares its state
 * by mutating the collections the getters return. Fields declared with an initializer start as
 * empty collections, while the rest start null until their setter runs. Nothing here is
 * synchronized.
 */
package com.mitevan.epim.shared.catalog.util;

import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubOutput;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class PublishJobSettingObj
{
	/* History Object Variables */
	private BjobHistory historyVO;

	/* Publication Object Variables */
	private MasterDetailObject masterDetailObject;

	/* Log Files Variable */
	private PrintWriter logFileWriter;
	/**
	 * Both writers start null, and this class never opens, flushes or closes any writer, so
	 * whoever passes one to a setter also has to close it.
	 */
	private CsvWriter csvLogWriter = null;
	private PrintWriter tableInfoFileWriter = null;

	// Map used to save table id and temporary file names for output
	private HashMap<String, PubOutput> outputTableAndFileHash = new HashMap<String, PubOutput>();

	/* Canceled Status Variable */
	private boolean aborted = false;

	/* Input Object Variables */
	private PubRepLinkrelNode rootNode;
	/**
	 * These input fields have no initializer, so each getter returns null until the matching
	 * setter has run.
	 */
	private PubSpecObj pubSpecObj;
	private BuserPreference convertedUserPref;
	private BpubContext pubContext;
	private BcodeSet printHierarchy;
	private Integer pubSource;
	private Bpublication publication;
	private HashSet<Long> publicationDeatilItemIdSet;
	private HashMap<String, String> linkIdToShortNameHash;
	private BtextSearchConfig pendingDateTextSearchConfig;
	private HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash;
	private PubTotal pubTotal;
	private String fullPathDirToZip;
	private PubDamInfo damInfo;
	/**
	 * From here most collections are created empty with the object, so their getters return null
	 * only if a setter was given null.
	 */
	private HashMap<String, Long> prodSortHash = new HashMap<String, Long>();
	private List<String> outputImageOrder = new ArrayList<String>();
	/**
	 * Unlike the maps declared around it, this single output starts null.
	 */
	private PubOutput pubOutput;
	private HashMap<String, PubOutput> pubOutputHash = new HashMap<String, PubOutput>();
	private HashSet<String> outputImageSet = new HashSet<String>();
	private HashSet<String> outputImagePathSet = new HashSet<String>();

	/* Item List Variables */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashSet<Long> unpublishedItemIdSet = new HashSet<Long>();
	private HashSet<Long> inputMainItemIdSet = new HashSet<Long>();

	/**
	 * Two-level map keyed by a Long and then a String; this class never creates the inner maps, so
	 * a get on an unknown outer key returns null.
	 */
	private HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = new HashMap<Long, HashMap<String, CodeSetDetailObject>>();

	/**
	 * Inner maps are LinkedHashMaps, so each keeps its entries in insertion order, while the outer
	 * HashMap order is unspecified.
	 */
	private HashMap<String, LinkedHashMap<String, BformatAttr>> dynFmtAttrIdHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
	private HashMap<String, LinkedHashMap<String, BformatAttr>> dynFmtAttrIdForNodeHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();

	/**
	 * Unlike the other collections this list starts null and stays null until setOutputColumnOrder
	 * runs.
	 */
	private ArrayList<BpubXmlAttr> outputColumnOrder = null;
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
	private Long pendingRequestJobObjSetId = null;

	/**
	 * Package-private, so code in the same package can read or write it directly without going
	 * through isBatchJob or setBatchJob.
	 */
	boolean batchJob = false;

	/**
	 * Leaves historyVO null; setHistoryVO must be called before getHistoryVO gives anything.
	 */
	public PublishJobSettingObj()
	{
	}

	/**
	 * Stores the given history reference as is; null is accepted and gives the same state as the
	 * no-arg constructor.
	 */
	public PublishJobSettingObj(BjobHistory historyVO)
	{
		this.historyVO = historyVO;
	}

	public Long getPendingRequestJobObjSetId()
	{
		return pendingRequestJobObjSetId;
	}

	public void setPendingRequestJobObjSetId(Long pendingRequestJobObjSetId)
	{
		this.pendingRequestJobObjSetId = pendingRequestJobObjSetId;
	}

	/**
	 * Returns the stored list itself, so appending through the result changes this object.
	 * setOutputImageOrder swaps in a new list, and callers that still hold the old one stop seeing
	 * updates; every collection getter and setter below behaves the same way.
	 */
	public List<String> getOutputImageOrder()
	{
		return outputImageOrder;
	}

	public void setOutputImageOrder(List<String> outputImageOrder)
	{
		this.outputImageOrder = outputImageOrder;
	}

	public HashMap<String, Long> getProdSortHash()
	{
		return prodSortHash;
	}

	public void setProdSortHash(HashMap<String, Long> prodSortHash)
	{
		this.prodSortHash = prodSortHash;
	}

	public PubOutput getPubOutput()
	{
		return pubOutput;
	}

	public void setPubOutput(PubOutput pubOutput)
	{
		this.pubOutput = pubOutput;
	}

	public HashMap<String, PubOutput> getPubOutputHash()
	{
		return pubOutputHash;
	}

	public void setPubOutputHash(HashMap<String, PubOutput> pubOutputHash)
	{
		this.pubOutputHash = pubOutputHash;
	}

	public PubDamInfo getDamInfo()
	{
		return damInfo;
	}

	public void setDamInfo(PubDamInfo damInfo)
	{
		this.damInfo = damInfo;
	}

	public String getFullPathDirToZip()
	{
		return fullPathDirToZip;
	}

	public void setFullPathDirToZip(String fullPathDirToZip)
	{
		this.fullPathDirToZip = fullPathDirToZip;
	}

	public PubTotal getPubTotal()
	{
		return pubTotal;
	}

	public void setPubTotal(PubTotal pubTotal)
	{
		this.pubTotal = pubTotal;
	}

	public HashMap<String, ArrayList<BcodeSetDetail>> getAttrValueCodeSetHash()
	{
		return attrValueCodeSetHash;
	}

	public void setAttrValueCodeSetHash(HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash)
	{
		this.attrValueCodeSetHash = attrValueCodeSetHash;
	}

	public BtextSearchConfig getPendingDateTextSearchConfig()
	{
		return pendingDateTextSearchConfig;
	}

	public void setPendingDateTextSearchConfig(BtextSearchConfig pendingDateTextSearchConfig)
	{
		this.pendingDateTextSearchConfig = pendingDateTextSearchConfig;
	}

	public HashMap<String, String> getLinkIdToShortNameHash()
	{
		return linkIdToShortNameHash;
	}

	public void setLinkIdToShortNameHash(HashMap<String, String> linkIdToShortNameHash)
	{
		this.linkIdToShortNameHash = linkIdToShortNameHash;
	}

	public HashSet<Long> getPublicationDeatilItemIdSet()
	{
		return publicationDeatilItemIdSet;
	}

	public void setPublicationDeatilItemIdSet(HashSet<Long> publicationDeatilItemIdSet)
	{
		this.publicationDeatilItemIdSet = publicationDeatilItemIdSet;
	}

	public Bpublication getPublication()
	{
		return publication;
	}

	public void setPublication(Bpublication publication)
	{
		this.publication = publication;
	}

	public Integer getPubSource()
	{
		return pubSource;
	}

	public void setPubSource(Integer pubSource)
	{
		this.pubSource = pubSource;
	}

	public BjobHistory getHistoryVO()
	{
		return historyVO;
	}

	public void setHistoryVO(BjobHistory historyVO)
	{
		this.historyVO = historyVO;
	}

	public PubSpecObj getPubSpecObj()
	{
		return pubSpecObj;
	}

	public void setPubSpecObj(PubSpecObj pubSpecObj)
	{
		this.pubSpecObj = pubSpecObj;
	}

	public BpubContext getPubContext()
	{
		return pubContext;
	}

	public void setPubContext(BpubContext pubContext)
	{
		this.pubContext = pubContext;
	}

	public BuserPreference getConvertedUserPref()
	{
		return convertedUserPref;
	}

	public void setConvertedUserPref(BuserPreference convertedUserPref)
	{
		this.convertedUserPref = convertedUserPref;
	}

	public MasterDetailObject getMasterDetailObject()
	{
		return masterDetailObject;
	}

	public void setMasterDetailObject(MasterDetailObject masterDetailObject)
	{
		this.masterDetailObject = masterDetailObject;
	}

	public PrintWriter getLogFileWriter()
	{
		return logFileWriter;
	}

	public void setLogFileWriter(PrintWriter logFileWriter)
	{
		this.logFileWriter = logFileWriter;
	}

	/**
	 * Only reports the flag; reading it does not reset it.
	 */
	public boolean isAborted()
	{
		return aborted;
	}

	public void setAborted(boolean aborted)
	{
		this.aborted = aborted;
	}

	public PubRepLinkrelNode getRootNode()
	{
		return rootNode;
	}

	public void setRootNode(PubRepLinkrelNode rootNode)
	{
		this.rootNode = rootNode;
	}

	public BcodeSet getPrintHierarchy()
	{
		return printHierarchy;
	}

	public void setPrintHierarchy(BcodeSet printHierarchy)
	{
		this.printHierarchy = printHierarchy;
	}

	public CsvWriter getCsvLogWriter()
	{
		return csvLogWriter;
	}

	public void setCsvLogWriter(CsvWriter csvLogWriter)
	{
		this.csvLogWriter = csvLogWriter;
	}

	public HashSet<String> getOutputImageSet()
	{
		return outputImageSet;
	}

	public void setOutputImageSet(HashSet<String> outputImageSet)
	{
		this.outputImageSet = outputImageSet;
	}

	public HashSet<String> getOutputImagePathSet()
	{
		return outputImagePathSet;
	}

	public void setOutputImagePathSet(HashSet<String> outputImagePathSet)
	{
		this.outputImagePathSet = outputImagePathSet;
	}

	public HashSet<Long> getPublishedItemIdSet()
	{
		return publishedItemIdSet;
	}

	public void setPublishedItemIdSet(HashSet<Long> publishedItemIdSet)
	{
		this.publishedItemIdSet = publishedItemIdSet;
	}

	public HashSet<Long> getUnpublishedItemIdSet()
	{
		return unpublishedItemIdSet;
	}

	public void setUnpublishedItemIdSet(HashSet<Long> unpublishedItemIdSet)
	{
		this.unpublishedItemIdSet = unpublishedItemIdSet;
	}

	public HashSet<Long> getInputMainItemIdSet()
	{
		return inputMainItemIdSet;
	}

	public void setInputMainItemIdSet(HashSet<Long> inputMainItemIdSet)
	{
		this.inputMainItemIdSet = inputMainItemIdSet;
	}

	public HashMap<Long, HashMap<String, CodeSetDetailObject>> getCodeDetailHash()
	{
		return codeDetailHash;
	}

	public void setCodeDetailHash(HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash)
	{
		this.codeDetailHash = codeDetailHash;
	}

	public HashMap<String, LinkedHashMap<String, BformatAttr>> getDynFmtAttrIdHash()
	{
		return dynFmtAttrIdHash;
	}

	public void setDynFmtAttrIdHash(HashMap<String, LinkedHashMap<String, BformatAttr>> dynFmtAttrIdHash)
	{
		this.dynFmtAttrIdHash = dynFmtAttrIdHash;
	}

	public HashMap<String, LinkedHashMap<String, BformatAttr>> getDynFmtAttrIdForNodeHash()
	{
		return dynFmtAttrIdForNodeHash;
	}

	public void setDynFmtAttrIdForNodeHash(HashMap<String, LinkedHashMap<String, BformatAttr>> dynFmtAttrIdForNodeHash)
	{
		this.dynFmtAttrIdForNodeHash = dynFmtAttrIdForNodeHash;
	}

	public ArrayList<BpubXmlAttr> getOutputColumnOrder()
	{
		return outputColumnOrder;
	}

	public void setOutputColumnOrder(ArrayList<BpubXmlAttr> outputColumnOrder)
	{
		this.outputColumnOrder = outputColumnOrder;
	}

	public PrintWriter getTableInfoFileWriter()
	{
		return tableInfoFileWriter;
	}

	public void setTableInfoFileWriter(PrintWriter tableInfoFileWriter)
	{
		this.tableInfoFileWriter = tableInfoFileWriter;
	}

	/**
	 * Reads the package-private field, so a direct write from same-package code is also seen here.
	 */
	public boolean isBatchJob()
	{
		return batchJob;
	}

	public void setBatchJob(boolean batchJob)
	{
		this.batchJob = batchJob;
	}

	public HashMap<String, PubOutput> getOutputTableAndFileHash()
	{
		return outputTableAndFileHash;
	}

	public void setOutputTableAndFileHash(HashMap<String, PubOutput> outputTableAndFileHash)
	{
		this.outputTableAndFileHash = outputTableAndFileHash;
	}

	public HashMap<String, PubRepLinkrelInfoObj> getRepLinkRelInfoHash()
	{
		return this.repLinkRelInfoHash;
	}

	public void setRepLinkRelInfoHash(HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
	{
		this.repLinkRelInfoHash = repLinkRelInfoHash;
	}

}
