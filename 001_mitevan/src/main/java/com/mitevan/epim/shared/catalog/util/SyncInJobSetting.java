/*
 * Keeps the settings and running state of each sync-in job in memory, keyed by job id, so the
 * separate steps of a job can share them through the one object that getInstance returns. One of
 * the setSyncInJobSetting overloads creates or refreshes an entry. After that, single values are
 * read and written through accessors that take the job id and look up the entry in the static
 * table. When the job has no entry, getters return a fixed fallback and setters do nothing. Item
 * counters live both in the entry and in its BjobHistory record, and updateSyncInHistoryCount
 * keeps the two in step. An entry can be written to XML with toXml and restored from such a
 * string, and it stays in the table until removeSyncInJobSetting or clear drops it.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.SyncInExtAttrViewInfo;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Holder of the job table. The synchronized methods lock this instance. The plain accessors make
 * one Hashtable lookup, which Hashtable locks on its own, and then read or change the entry
 * without the instance lock.
 */
public class SyncInJobSetting {
	/**
	 * Created once when the class loads, and getInstance hands back this object. The table below
	 * is static, so any other instance made through the implicit public constructor sees the same
	 * entries.
	 */
	private static SyncInJobSetting currentInstance = new SyncInJobSetting();

	/**
	 * Maps a job id to that job's holder. Hashtable accepts neither null keys nor null values, so
	 * passing a null jobId to any method here throws NullPointerException from get, put or remove.
	 */
	private static Hashtable<Long, SyncInJobSettingObj> syncInJobCache = new Hashtable<Long, SyncInJobSettingObj>();

	/**
	 * Returns the shared instance created at class load; there is no lazy creation and no locking
	 * on this path.
	 */
	public static SyncInJobSetting getInstance() {
		return currentInstance;
	}

	/**
	 * Light overload. A job with no entry gets a new holder carrying the history record, log
	 * writer, repository, view and import options, with every other field at its declared
	 * initializer. For a job that already has an entry, only repository, view and options are
	 * replaced. The history and log writer passed in are then ignored, and everything else in the
	 * entry, counters and flags included, is kept.
	 */
	public synchronized void setSyncInJobSetting(Long jobId, BjobHistory syncInHistoryVO, PrintWriter logFileWriter, BmasterRepository masterRep, Bview viewVO, ImportOptionsObj importOptions) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj == null) {
			syncInJobSettingObj = new SyncInJobSettingObj(syncInHistoryVO, logFileWriter, masterRep, viewVO, importOptions);
			syncInJobCache.put(jobId, syncInJobSettingObj);
		} else {
			syncInJobSettingObj.setRepObj(masterRep);
			syncInJobSettingObj.setViewVO(viewVO);
			syncInJobSettingObj.setImportOptions(importOptions);
		}
	}

	/**
	 * Full overload. A new holder starts with zero insert, update, delete and reject counts and
	 * empty insert and full-query strings. For an existing entry the listed values are overwritten
	 * one by one, so data set earlier through the single-value setters survives the refresh, for
	 * example the create-only map, pre-save rules or the current node.
	 */
	public synchronized void setSyncInJobSetting(Long jobId, BjobHistory syncInHistoryVO, PrintWriter logFileWriter, String updatesTableName, HashMap<Long, String> priKeyNames, ArrayList<String> nonPriKeyList,
	        boolean canDelete, boolean canUpdate, BmasterRepository repObj, Bview viewVO,
	        HashMap<String, Long> syncOptionInds, boolean canInsert, boolean firstTimeSqlServer, boolean secondTimeSqlServer,
	        boolean useAlternateKeys, HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, ImportOptionsObj importOptions, String taxNodeValue,
	        boolean mustAddTaxNodeCol, HashMap<String, String> attrDefaultMap, Long importConfigId,
	        HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, Long importConfigDetailId, BimportConfig importConfig, OrderedHashMap<String, String> attrNamesMap,
	        String mediaZipFileName, String mediaPlaceInd, String basicInd, String keepValuesSyncIn, HashMap<Long, String> autoSeqColNameMap,
	        String parentRepoName, HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap, HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj == null) {
			// The four zeros fill the insert, update, delete and reject counters, and the two
			// empty strings fill the insert statement and full query. The non-update count has no
			// constructor slot, so it starts at its initializer of 0.
			syncInJobSettingObj = new SyncInJobSettingObj(syncInHistoryVO, logFileWriter, updatesTableName, priKeyNames, nonPriKeyList, canDelete, canUpdate, repObj, viewVO,
			        syncOptionInds, canInsert, 0, 0, 0, 0, "", "", firstTimeSqlServer, secondTimeSqlServer, useAlternateKeys,
			        linkedViewCols, importOptions, taxNodeValue, mustAddTaxNodeCol,
			        attrDefaultMap, importConfigId, importConfigUpdatesTableMap, importConfigDetailId, importConfig, attrNamesMap, mediaZipFileName, mediaPlaceInd,
			        basicInd, keepValuesSyncIn, autoSeqColNameMap, parentRepoName, joinColAutoSeqMap, itemStateCols, configDefaultValuesMap);
			syncInJobCache.put(jobId, syncInJobSettingObj);
		} else {
			// Reuse path. The existing entry keeps its history record, log writer, counters, abort
			// and error flags and first-time SQL Server flag; the history and writer arguments
			// have no effect here.
			syncInJobSettingObj.setUpdatesTableName(updatesTableName);
			syncInJobSettingObj.setPriKeyNames(priKeyNames);
			syncInJobSettingObj.setNonPriKeyList(nonPriKeyList);
			syncInJobSettingObj.setCanDelete(canDelete);
			syncInJobSettingObj.setCanUpdate(canUpdate);
			syncInJobSettingObj.setRepObj(repObj);
			syncInJobSettingObj.setViewVO(viewVO);
			syncInJobSettingObj.setSyncOptionInds(syncOptionInds);
			syncInJobSettingObj.setCanInsert(canInsert);
			// Only the second-time flag is refreshed. firstTimeSqlServer is read only when a new
			// holder is built above, so an existing entry keeps its earlier first-time value.
			syncInJobSettingObj.setSecondTimeSqlServerSyncIn(secondTimeSqlServer);
			syncInJobSettingObj.setUseAlternateKeys(useAlternateKeys);
			syncInJobSettingObj.setLinkedViewCols(linkedViewCols);
			syncInJobSettingObj.setImportOptions(importOptions);
			syncInJobSettingObj.setTaxNodeValue(taxNodeValue);
			syncInJobSettingObj.setMustAddTaxNodeCol(mustAddTaxNodeCol);
			syncInJobSettingObj.setAttrDefaultMap(attrDefaultMap);
			syncInJobSettingObj.setImportConfigId(importConfigId);
			syncInJobSettingObj.setImportConfigUpdatesTableMap(importConfigUpdatesTableMap);
			syncInJobSettingObj.setImportConfigDetailId(importConfigDetailId);
			syncInJobSettingObj.setImportConfig(importConfig);
			syncInJobSettingObj.setAttrNamesMap(attrNamesMap);
			syncInJobSettingObj.setMediaZipFileName(mediaZipFileName);
			syncInJobSettingObj.setMediaPlaceInd(mediaPlaceInd);
			syncInJobSettingObj.setBasicInd(basicInd);
			syncInJobSettingObj.setKeepValuesSyncIn(keepValuesSyncIn);
			syncInJobSettingObj.setAutoSeqColNameMap(autoSeqColNameMap);
			syncInJobSettingObj.setParentRepoName(parentRepoName);
			syncInJobSettingObj.setJoinColAutoSeqMap(joinColAutoSeqMap);
			syncInJobSettingObj.setItemStateCols(itemStateCols);
			syncInJobSettingObj.setConfigDefaultValuesMap(configDefaultValuesMap);

		}
	}

	/**
	 * Statement overload. Unlike the two overloads above it never reuses an entry: put replaces
	 * whatever the job had, so every earlier value is lost, including counters, abort and error
	 * flags and all separately set maps. Fields this constructor does not take keep their
	 * initializers, so the updates table name is null and repository and view are new empty
	 * objects.
	 */
	public synchronized void setSyncInJobSetting(Long jobId, BjobHistory syncInHistoryVO, PrintWriter logFileWriter, String insertStmt, String fullQuery,
	        HashMap<Long, String> priKeyPositionToFNameMap, int numPriKeys, int numberOfItems, boolean firstTimeSqlServer,
	        boolean secondTimeSqlServer, boolean useAlternateKeys) {
		SyncInJobSettingObj syncInJobSettingObj = new SyncInJobSettingObj(syncInHistoryVO, logFileWriter, priKeyPositionToFNameMap, insertStmt, fullQuery,
		        numPriKeys, numberOfItems, firstTimeSqlServer, secondTimeSqlServer, useAlternateKeys);
		syncInJobCache.put(jobId, syncInJobSettingObj);
	}

	/**
	 * Restores an entry from an XML string produced by toXml and replaces any entry the job
	 * already had.
	 */
	public synchronized void setSyncInJobSetting(Long jobId, String serializedStr) {
		try
		{
			// If conversion or the cast throws, the catch below swallows it and nothing is put.
			// The job then keeps the entry it had before, or stays without one, and the caller
			// gets no exception.
			SyncInJobSettingObj jsObj = (SyncInJobSettingObj) ObjectXmlConvertor.toObject(serializedStr);
			syncInJobCache.put(jobId, jsObj);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Serializes the job's holder through ObjectXmlConvertor, the counterpart of the string
	 * overload above. With no entry for jobId, null is passed to the convertor. Exceptions from
	 * the convertor reach the caller, and this method does not take the instance lock.
	 */
	public String toXml(Long jobId) throws Exception {

		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);

		return ObjectXmlConvertor.toXml(syncInJobSettingObj);

	}

	/**
	 * Drops the job's entry. Until an overload creates a new one, getters for the job return their
	 * fallbacks and setters do nothing.
	 */
	public synchronized void removeSyncInJobSetting(Long jobId) {
		syncInJobCache.remove(jobId);
	}

	/**
	 * Removes the entry of every job at once, including jobs still being worked on by other
	 * threads; their later accessor calls then see fallbacks.
	 */
	public synchronized void clear() {
		syncInJobCache.clear();
	}

	/**
	 * An empty map comes back only when the job has no entry. An entry whose map was never given
	 * yields null, since the light and statement overloads leave it null, so callers must handle
	 * both results.
	 */
	public HashMap<Long, TableColumnInfo> getImportConfigUpdatesTableMap(Long jobId) {
		HashMap<Long, TableColumnInfo> names = new HashMap<Long, TableColumnInfo>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			names = syncInJobSettingObj.getImportConfigUpdatesTableMap();
		}
		return names;
	}

	/**
	 * Stores the current node for the job; when the job has no entry the node is dropped without
	 * notice.
	 */
	public void setThisNode(Long jobId, ICDNodeObj thisNode) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setThisNode(thisNode);
		}
	}

	/**
	 * Returns null both when the job has no entry and when no node was stored yet.
	 */
	public ICDNodeObj getThisNode(Long jobId) {
		ICDNodeObj node = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			node = syncInJobSettingObj.getThisNode();
		}
		return node;
	}

	/**
	 * Replaces the id list of the job's entry; nothing is stored for a job without an entry.
	 */
	public void setLrIdList(Long jobId, ArrayList<Long> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setLrIdList(value);
		}
	}

	/**
	 * Null when the job has no entry, and also when no list was stored, since the field starts
	 * null.
	 */
	public ArrayList<Long> getLrIdList(Long jobId) {
		ArrayList<Long> value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getLrIdList();
		}
		return value;
	}

	/**
	 * Replaces the extra WHERE text held for the job; ignored when the job has no entry.
	 */
	public void setAdditionalWhereClause(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setAdditionalWhereClause(value);
		}
	}

	/**
	 * Falls back to null for a job without an entry. An existing entry whose clause was never set
	 * returns an empty string, because the field starts empty.
	 */
	public String getAdditionalWhereClause(Long jobId) {
		String value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getAdditionalWhereClause();
		}
		return value;
	}

	public void setDamLinkParentRepoId(Long jobId, Long value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setDamLinkParentRepoId(value);
		}
	}

	/**
	 * Null both for a missing job and for an entry where the id was never set.
	 */
	public Long getDamLinkParentRepoId(Long jobId) {
		Long value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getDamLinkParentRepoId();
		}
		return value;
	}

	public void setDamLinkRepoIdFname(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setDamLinkRepoIdFname(value);
		}
	}

	/**
	 * Null for a missing job. An existing entry whose field name was never set returns an empty
	 * string instead.
	 */
	public String getDamLinkRepoIdFname(Long jobId) {
		String value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getDamLinkRepoIdFname();
		}
		return value;
	}

	public void setDamLinkRepoNameFname(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setDamLinkRepoNameFname(value);
		}
	}

	/**
	 * False for a missing job, the same as the entry's initial value, so the two cases cannot be
	 * told apart here.
	 */
	public boolean getCheckForChangedDataRepoInList(Long jobId) {
		boolean value = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getCheckForChangedDataRepoInList();
		}
		return value;
	}

	public void setCheckForChangedDataRepoInList(Long jobId, boolean value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setCheckForChangedDataRepoInList(value);
		}
	}

	/**
	 * Null for a missing job. An existing entry whose field name was never set returns an empty
	 * string.
	 */
	public String getDamLinkRepoNameFname(Long jobId) {
		String value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getDamLinkRepoNameFname();
		}
		return value;
	}

	public void setDamLinkParentRepoName(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setDamLinkParentRepoName(value);
		}
	}

	/**
	 * Null both for a missing job and for an entry where the name was never set.
	 */
	public String getDamLinkParentRepoName(Long jobId) {
		String value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getDamLinkParentRepoName();
		}
		return value;
	}

	/**
	 * Replaces the whole map held by the entry rather than merging into it; ignored for a missing
	 * job.
	 */
	public void setImportConfigUpdatesTableMap(Long jobId, HashMap<Long, TableColumnInfo> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setImportConfigUpdatesTableMap(map);
		}
	}

	/**
	 * The fallback for a missing job is a new empty OrderedHashMap. The entry's own field starts
	 * null, so an entry that was never given statements yields null rather than an empty map.
	 */
	public HashMap<Long, String> getPviStmtMap(Long jobId) {
		HashMap<Long, String> values = new OrderedHashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			values = syncInJobSettingObj.getPviStmtMap();
		}
		return values;
	}

	/**
	 * Replaces the whole statement map of the job's entry.
	 */
	public void setPviStmtMap(Long jobId, HashMap<Long, String> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setPviStmtMap(map);
		}
	}

	/**
	 * Empty map for a missing job; null for an entry whose map was never set.
	 */
	public HashMap<Long, HashMap<String, String>> getLRJoinColFnamesMap(Long jobId) {
		HashMap<Long, HashMap<String, String>> values = new HashMap<Long, HashMap<String, String>>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			values = syncInJobSettingObj.getLRJoinColFnamesMap();
		}
		return values;
	}

	public void setLRJoinColFnamesMap(Long jobId, HashMap<Long, HashMap<String, String>> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setLRJoinColFnamesMap(map);
		}
	}

	/**
	 * Works like getPviStmtMap: an empty ordered map for a missing job, and null for an entry that
	 * was never given a map.
	 */
	public HashMap<Long, String> getAutoGenColNameMap(Long jobId) {
		HashMap<Long, String> names = new OrderedHashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			names = syncInJobSettingObj.getAutoGenColNameMap();
		}
		return names;
	}

	public void setAutoGenColNameMap(Long jobId, HashMap<Long, String> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setAutoGenColNameMap(map);
		}
	}

	/**
	 * Empty ordered map for a missing job. An entry holds whatever the full overload received, and
	 * null if it was made by the light or statement overload.
	 */
	public OrderedHashMap<String, String> getAttrNamesMap(Long jobId) {
		OrderedHashMap<String, String> names = new OrderedHashMap<String, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			names = syncInJobSettingObj.getAttrNamesMap();
		}
		return names;
	}

	/**
	 * Null for a missing job. Entries made by the light or statement overloads also hold null
	 * until the full overload supplies a config.
	 */
	public BimportConfig getImportConfig(Long jobId) {
		BimportConfig obj = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			obj = syncInJobSettingObj.getImportConfig();
		}
		return obj;
	}

	/**
	 * Returns the history record held by the entry itself, not a copy. Changes the caller makes to
	 * it show up in later reads and in the totals that updateSyncInHistoryCount computes.
	 */
	public BjobHistory getSyncInHistoryVO(Long jobId) {
		BjobHistory syncInHistoryVO = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInHistoryVO = syncInJobSettingObj.getSyncInHistoryVO();
		}
		return syncInHistoryVO;
	}

	/**
	 * Returns the writer given when the entry was created or later through setLogFileWriter; null
	 * for a missing job. Refreshing through the light or full overload does not replace it.
	 */
	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			logFileWriter = syncInJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}

	/**
	 * The error writer is stored only through setErrorFileWriter, so it stays null until that
	 * call, even for an existing entry.
	 */
	public PrintWriter getErrorFileWriter(Long jobId) {
		PrintWriter wr = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			wr = syncInJobSettingObj.getErrorFileWriter();
		}
		return wr;
	}

	/**
	 * False for a missing job. Otherwise returns the flag given when the current entry was
	 * created; refreshing through the light or full overload leaves it unchanged.
	 */
	public boolean getFirstTimeSqlServerSyncIn(Long jobId) {
		boolean value = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getFirstTimeSqlServerSyncIn();
		}
		return value;
	}

	/**
	 * False for a missing job. The full overload refreshes this flag on reuse, unlike the
	 * first-time flag.
	 */
	public boolean getSecondTimeSqlServerSyncIn(Long jobId) {
		boolean value = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getSecondTimeSqlServerSyncIn();
		}
		return value;
	}

	/**
	 * Adds the given amounts to the totals in the job's history record and copies the new totals
	 * into the entry's counters; the amounts are dropped for a missing job. The instance lock
	 * keeps two batches added through this method from reading the same old totals.
	 */
	public synchronized void updateSyncInHistoryCount(Long jobId, int proccesedItems, int numInserts, int numUpdates, int numNonUpdates, int numDeletes, int numRejects) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.updateSyncInHistoryCount(proccesedItems, numInserts, numUpdates, numNonUpdates, numDeletes, numRejects);
		}
	}

	/**
	 * Writes an absolute error total instead of adding to one. The entry method below explains how
	 * this shares the history's item-error field with the reject count.
	 */
	public synchronized void updateSyncInHistoryErrorCount(Long jobId, int numErrors) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.updateSyncInHistoryErrorCount(numErrors);
		}
	}

	/**
	 * Has three results: null when the job has no entry, otherwise the entry's flag wrapped in a
	 * new Boolean. An == comparison against Boolean.TRUE therefore does not match, so check for
	 * null first and then use booleanValue or equals.
	 */
	public synchronized Boolean isAborted(Long jobId) {
		Boolean aborted = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			aborted = new Boolean(syncInJobSettingObj.isAborted());
		}
		return aborted;
	}

	/**
	 * Same three-way result for the error flag: null for a missing job, otherwise a new Boolean
	 * holding the flag.
	 */
	public synchronized Boolean isInError(Long jobId) {
		Boolean aborted = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			aborted = new Boolean(syncInJobSettingObj.isInError());
		}
		return aborted;
	}

	/**
	 * Marks the job aborted, and nothing here clears the flag on that entry. It resets only when
	 * the statement or string overload replaces the entry, or when the entry is removed. For a
	 * missing job nothing happens, and a later isAborted returns null.
	 */
	public synchronized void abort(Long jobId) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.abort();
		}
	}

	/**
	 * Sets the error flag, which like the abort flag is never reset on an existing entry.
	 */
	public synchronized void inError(Long jobId) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.inError();
		}
	}

	/**
	 * Falls back to the string "0" for a missing job, not to null or an empty string. An existing
	 * entry returns its stored name, which is null for entries made by the light or statement
	 * overloads.
	 */
	public String getUpdatesTableName(Long jobId) {
		String tableName = "0";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			tableName = syncInJobSettingObj.getUpdatesTableName();
		}
		return tableName;
	}

	/**
	 * Empty string for a missing job, but null for an entry that was not built or refreshed by the
	 * full overload.
	 */
	public String getMediaZipFileName(Long jobId) {
		String tableName = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			tableName = syncInJobSettingObj.getMediaZipFileName();
		}
		return tableName;
	}

	/**
	 * Empty string for a missing job. An existing entry returns "1" unless a non-null indicator
	 * was given, because null never replaces the stored value.
	 */
	public String getMediaPlaceInd(Long jobId) {
		String tableName = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			tableName = syncInJobSettingObj.getMediaPlaceInd();
		}
		return tableName;
	}

	/**
	 * Empty string for a missing job; an existing entry can return null, since the field starts
	 * null.
	 */
	public String getBasicInd(Long jobId) {
		String tableName = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			tableName = syncInJobSettingObj.getBasicInd();
		}
		return tableName;
	}

	/**
	 * Empty string for a missing job; an existing entry can return null, since the field starts
	 * null.
	 */
	public String getKeepValuesSyncIn(Long jobId) {
		String tableName = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			tableName = syncInJobSettingObj.getKeepValuesSyncIn();
		}
		return tableName;
	}

	/**
	 * Empty string for a missing job. Only the statement overload stores real statement text; the
	 * light overload keeps the initial empty string and the full overload stores an empty one.
	 */
	public String getInsertStmt(Long jobId) {
		String stmt = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			stmt = syncInJobSettingObj.getInsertStmt();
		}
		return stmt;
	}

	/**
	 * Same fallbacks as getInsertStmt, applied to the full query text.
	 */
	public String getFullQuery(Long jobId) {
		String stmt = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			stmt = syncInJobSettingObj.getFullQuery();
		}
		return stmt;
	}

	/**
	 * Empty string for a missing job. The light and statement overloads leave the entry's value
	 * empty, while the full overload stores its argument, which may be null.
	 */
	public String getTaxNodeValue(Long jobId) {
		String stmt = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			stmt = syncInJobSettingObj.getTaxNodeValue();
		}
		return stmt;
	}

	/**
	 * Empty string for a missing job, but null for an entry whose selection was never set.
	 */
	public String getMultiLanguageSelection(Long jobId) {
		String val = "";
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			val = syncInJobSettingObj.getMultiLanguageSelection();
		}
		return val;
	}

	public void setMultiLanguageSelection(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setMultiLanguageSelection(value);
		}
	}

	/**
	 * Falls back to true for a missing job, although an existing entry starts at false until
	 * setIsDefaultLanguage is called.
	 */
	public boolean getIsDefaultLanguage(Long jobId) {
		boolean val = true;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			val = syncInJobSettingObj.getIsDefaultLanguage();
		}
		return val;
	}

	public void setIsDefaultLanguage(Long jobId, boolean value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setIsDefaultLanguage(value);
		}
	}

	/**
	 * Empty map for a missing job. An entry starts with its own empty map, and the full overload
	 * may replace it with any value, null included.
	 */
	public HashMap<Long, ArrayList<BviewColumn>> getLinkedViewCols(Long jobId) {
		HashMap<Long, ArrayList<BviewColumn>> names = new HashMap<Long, ArrayList<BviewColumn>>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			names = syncInJobSettingObj.getLinkedViewCols();
		}
		return names;
	}

	/**
	 * False for a missing job and for entries that were not created or refreshed by the full
	 * overload.
	 */
	public boolean getMustAddTaxNodeCol(Long jobId) {
		boolean result = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			result = syncInJobSettingObj.getMustAddTaxNodeCol();
		}
		return result;
	}

	/**
	 * Zero for a missing job. Only the statement overload sets a key count; entries from the other
	 * overloads keep 0.
	 */
	public int getNumPriKeys(Long jobId) {
		int numPriKeys = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			numPriKeys = syncInJobSettingObj.getNumPriKeys();
		}
		return numPriKeys;
	}

	/**
	 * Empty map for a missing job; null for entries that were not built or refreshed by the full
	 * overload.
	 */
	public HashMap<Long, String> getItemStateCols(Long jobId) {
		HashMap<Long, String> map = new HashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			map = syncInJobSettingObj.getItemStateCols();
		}
		return map;
	}

	/**
	 * Empty map for a missing job; null for entries that were not built or refreshed by the full
	 * overload, since the field starts null.
	 */
	public HashMap<Long, String> getConfigDefaultValuesMap(Long jobId) {
		HashMap<Long, String> map = new HashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			map = syncInJobSettingObj.getConfigDefaultValuesMap();
		}
		return map;
	}

	/**
	 * Zero for a missing job. Only the statement overload stores an item count, widening its int
	 * argument to long.
	 */
	public long getNumberOfItems(Long jobId) {
		long num = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			num = syncInJobSettingObj.getNumberOfItems();
		}
		return num;
	}

	/**
	 * Empty map for a missing job. An entry starts with an empty map unless the full overload
	 * stored another value.
	 */
	public HashMap<String, Long> getSyncOptionInds(Long jobId) {
		HashMap<String, Long> soInds = new HashMap<String, Long>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			soInds = syncInJobSettingObj.getSyncOptionInds();
		}
		return soInds;
	}

	/**
	 * Empty map for a missing job. An entry starts with its own empty map, which the full overload
	 * replaces with its argument.
	 */
	public HashMap<String, String> getAttrDefaultMap(Long jobId) {
		HashMap<String, String> map = new HashMap<String, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			map = syncInJobSettingObj.getAttrDefaultMap();
		}
		return map;
	}

	/**
	 * Empty map for a missing job. The entry's field starts null, so an existing entry returns
	 * null until setAttrSecurityMap is called.
	 */
	public HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long jobId) {
		HashMap<Long, AttrSecurityObject> map = new HashMap<Long, AttrSecurityObject>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			map = syncInJobSettingObj.getAttrSecurityMap();
		}
		return map;
	}

	/**
	 * Empty map for a missing job; an entry starts with its own empty map and keeps it until
	 * setAttrDefaultOverrideMap replaces it.
	 */
	public HashMap<String, String> getAttrDefaultOverrideMap(Long jobId) {
		HashMap<String, String> map = new HashMap<String, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			map = syncInJobSettingObj.getAttrDefaultOverrideMap();
		}
		return map;
	}

	/**
	 * Empty map for a missing job. An entry made by the statement overload holds the map passed
	 * there; other entries hold their initial empty map.
	 */
	public HashMap<Long, String> getPriKeyPositionToFNameMap(Long jobId) {
		HashMap<Long, String> soInds = new HashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			soInds = syncInJobSettingObj.getPriKeyPositionToFNameMap();
		}
		return soInds;
	}

	/**
	 * Empty ordered map for a missing job; null for an entry that was never given one.
	 */
	public OrderedHashMap<String, BcodeSetDetail> getOwnerFmtAttrCodeSetMap(Long jobId) {
		OrderedHashMap<String, BcodeSetDetail> value = new OrderedHashMap<String, BcodeSetDetail>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getOwnerFmtAttrCodeSetMap();
		}
		return value;
	}

	public void setOwnerFmtAttrCodeSetMap(Long jobId, OrderedHashMap<String, BcodeSetDetail> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setOwnerFmtAttrCodeSetMap(value);
		}
	}

	/**
	 * Empty map for a missing job; null for an entry where no map was set.
	 */
	public HashMap<String, Long> getCurUserGroupNameToIdMap(Long jobId) {
		HashMap<String, Long> value = new HashMap<String, Long>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getCurUserGroupNameToIdMap();
		}
		return value;
	}

	public void setCurUserGroupNameToIdMap(Long jobId, HashMap<String, Long> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setCurUserGroupNameToIdMap(value);
		}
	}

	/**
	 * Empty map for a missing job; null for an entry where no order map was set.
	 */
	public HashMap<Long, ICDNodeObj> getIcdOrderMap(Long jobId) {
		HashMap<Long, ICDNodeObj> value = new HashMap<Long, ICDNodeObj>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getIcdOrderMap();
		}
		return value;
	}

	public void setIcdOrderMap(Long jobId, HashMap<Long, ICDNodeObj> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setIcdOrderMap(value);
		}
	}

	/**
	 * This map has no setter, so callers fill it by changing the returned map in place. That only
	 * works when the job has an entry, because the fallback map for a missing job is not stored
	 * anywhere.
	 */
	public HashMap<Long, String> getPriKeyPositionToValueMap(Long jobId) {
		HashMap<Long, String> soInds = new HashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			soInds = syncInJobSettingObj.getPriKeyPositionToValueMap();
		}
		return soInds;
	}

	/**
	 * Empty map for a missing job. An existing entry returns the map the full overload gave it, or
	 * its initial empty map otherwise.
	 */
	public HashMap<Long, String> getPriKeyNames(Long jobId) {
		HashMap<Long, String> names = new HashMap<Long, String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			names = syncInJobSettingObj.getPriKeyNames();
		}
		return names;
	}

	/**
	 * Empty list for a missing job. An entry returns the list from the full overload or
	 * setNonPriKeyList, or its initial empty list.
	 */
	public ArrayList<String> getNonPriKeyList(Long jobId) {
		ArrayList<String> names = new ArrayList<String>();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			names = syncInJobSettingObj.getNonPriKeyList();
		}
		return names;
	}

	/**
	 * False for a missing job. Only the full overload sets this permission; other entries keep
	 * false.
	 */
	public boolean getCanDelete(Long jobId) {
		boolean answer = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getCanDelete();
		}
		return answer;
	}

	/**
	 * False for a missing job and for entries whose permission the full overload never set.
	 */
	public boolean getCanUpdate(Long jobId) {
		boolean answer = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getCanUpdate();
		}
		return answer;
	}

	/**
	 * False for a missing job and for entries whose insert permission the full overload never set.
	 */
	public boolean getCanInsert(Long jobId) {
		boolean answer = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getCanInsert();
		}
		return answer;
	}

	/**
	 * Zero for a missing job and for an entry where setLastBatchNum was never called.
	 */
	public int getLastBatchNum(Long jobId) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getLastBatchNum();
		}
		return answer;
	}

	/**
	 * Stores the batch number when the job has an entry. The int returned is 0 in every case, not
	 * the stored number.
	 */
	public int setLastBatchNum(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setLastBatchNum(num);
		}
		return answer;
	}

	/**
	 * Falls back to true, matching the entry's initial value, so a missing job reads as allowed to
	 * insert.
	 */
	public boolean getPermissionToInsert(Long jobId) {
		boolean answer = true;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getPermissionToInsert();
		}
		return answer;
	}

	/**
	 * Returns the value passed in whether or not an entry exists, so the result does not confirm
	 * that anything was stored.
	 */
	public boolean setPermissionToInsert(Long jobId, boolean val) {
		boolean answer = val;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setPermissionToInsert(val);
		}
		return answer;
	}

	/**
	 * Changes the status on the history object the entry already holds, in place. The set and put
	 * that follow store the same references back under the same key.
	 */
	public void setHistoryObjStatus(Long jobId, Long status) {
		SyncInJobSettingObj obj = syncInJobCache.get(jobId);
		if (obj != null) {
			BjobHistory history = obj.getSyncInHistoryVO();
			history.setStatus(status);
			obj.setSyncInHistoryVO(history);
			syncInJobCache.put(jobId, obj);
		}
	}

	/**
	 * Replaces the history record. Later count updates then add to the new record's totals, not
	 * the old one's.
	 */
	public void setHistoryObj(Long jobId, BjobHistory history) {
		SyncInJobSettingObj obj = syncInJobCache.get(jobId);
		if (obj != null) {
			obj.setSyncInHistoryVO(history);
		}
	}

	/**
	 * Overwrites the detail id of the job's entry; ignored for a missing job.
	 */
	public void setImportConfigDetailId(Long jobId, Long id) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setImportConfigDetailId(id);
		}
	}

	/**
	 * Null both for a missing job and for an entry where the field name was never set.
	 */
	public String getParentPriKeyMapFName(Long jobId) {
		String answer = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getParentPriKeyMapFName();
		}
		return answer;
	}

	public void setParentPriKeyMapFName(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setParentPriKeyMapFName(value);
		}
	}

	/**
	 * Replaces the log writer held by the entry; the previous writer is not closed here.
	 */
	public void setLogFileWriter(Long jobId, PrintWriter value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setLogFileWriter(value);
		}
	}

	public void setAttrDefaultOverrideMap(Long jobId, HashMap<String, String> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setAttrDefaultOverrideMap(value);
		}
	}

	public void setAttrSecurityMap(Long jobId, HashMap<Long, AttrSecurityObject> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setAttrSecurityMap(value);
		}
	}

	public void setPreSaveRuleList(Long jobId, List<BruleMapping> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setPreSaveRuleList(value);
		}
	}

	/**
	 * Replaces the list that the full overload also sets; ignored for a missing job.
	 */
	public void setNonPriKeyList(Long jobId, ArrayList<String> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNonPriKeyList(value);
		}
	}

	/**
	 * Null both for a missing job and for an entry with no rule list set.
	 */
	public List<BruleMapping> getPreSaveRuleList(Long jobId) {
		List<BruleMapping> value = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getPreSaveRuleList();
		}
		return value;
	}

	public void setIsDeduplicationImport(Long jobId, boolean value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setIsDeduplicationImport(value);
		}
	}

	/**
	 * False for a missing job, the same as the entry's initial value.
	 */
	public boolean getIsDeduplicationImport(Long jobId) {
		boolean value = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getIsDeduplicationImport();
		}
		return value;
	}

	public void setCleanupTempTables(Long jobId, boolean value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setCleanupTempTables(value);
		}
	}

	/**
	 * Falls back to false for a missing job, whereas an existing entry starts at true.
	 */
	public boolean getCleanupTempTables(Long jobId) {
		boolean value = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			value = syncInJobSettingObj.getCleanupTempTables();
		}
		return value;
	}

	/**
	 * Null for a missing job, while an existing entry starts with an empty map.
	 */
	public HashMap<Long, Boolean> getCreateOnlyMap(Long jobId) {
		HashMap<Long, Boolean> answer = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getCreateOnlyMap();
		}
		return answer;
	}

	public void setCreateOnlyMap(Long jobId, HashMap<Long, Boolean> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setCreateOnlyMap(map);
		}
	}

	/**
	 * Null for a missing job, while an existing entry starts with an empty map.
	 */
	public HashMap<Long, Boolean> getUpdateOnlyMap(Long jobId) {
		HashMap<Long, Boolean> answer = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getUpdateOnlyMap();
		}
		return answer;
	}

	public void setUpdateOnlyMap(Long jobId, HashMap<Long, Boolean> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setUpdateOnlyMap(map);
		}
	}

	/**
	 * Stores the error writer; this is the only way an entry gets one.
	 */
	public void setErrorFileWriter(Long jobId, PrintWriter wr) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setErrorFileWriter(wr);
		}
	}

	/**
	 * Null for a missing job or when nothing was set. This single map is kept apart from the
	 * per-id maps returned by getLRJoinColFnamesMap.
	 */
	public HashMap<String, String> getLRJoinColFnames(Long jobId) {
		HashMap<String, String> answer = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getLRJoinColFnames();
		}
		return answer;
	}

	public void setLRJoinColFnames(Long jobId, HashMap<String, String> value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setLRJoinColFnames(value);
		}
	}

	/**
	 * Reads the entry's counter, which after updateSyncInHistoryCount holds the running total
	 * copied from the history record, not the last delta; zero for a missing job.
	 */
	public long getNumInserts(Long jobId) {
		long answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getNumInserts();
		}
		return answer;
	}

	/**
	 * Null both for a missing job and for an entry where the name was never set.
	 */
	public String getExtendedParentRepoName(Long jobId) {
		String answer = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getExtendedParentRepoName();
		}
		return answer;
	}

	public void setExtendedParentRepoName(Long jobId, String value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setExtendedParentRepoName(value);
		}
	}

	/**
	 * Running update total from the entry, as copied from the history by updateSyncInHistoryCount;
	 * zero for a missing job.
	 */
	public long getNumUpdates(Long jobId) {
		long answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getNumUpdates();
		}
		return answer;
	}

	/**
	 * Non-update total from the entry. It starts at 0, even in the full constructor, until a count
	 * update or setNumNonUpdates changes it.
	 */
	public long getNumNonUpdates(Long jobId) {
		long answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getNumNonUpdates();
		}
		return answer;
	}

	public long getNumDeletes(Long jobId) {
		long answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getNumDeletes();
		}
		return answer;
	}

	/**
	 * The reject counter mirrors the history's item-error total after updateSyncInHistoryCount;
	 * zero for a missing job.
	 */
	public long getNumRejects(Long jobId) {
		long answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getNumRejects();
		}
		return answer;
	}

	/**
	 * Changed only by updateSyncInHistoryErrorCount or setNumErrors; updateSyncInHistoryCount
	 * leaves it alone. Zero for a missing job.
	 */
	public long getNumErrors(Long jobId) {
		long answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			answer = syncInJobSettingObj.getNumErrors();
		}
		return answer;
	}

	/**
	 * Overwrites only the entry's delete counter, not the history record, so the two can differ
	 * until the next updateSyncInHistoryCount recomputes the counter from history. Returns 0 in
	 * every case.
	 */
	public int setNumDeletes(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNumDeletes(num);
		}
		return answer;
	}

	/**
	 * Sets the local reject counter without touching the history's item-error total; returns 0 in
	 * every case.
	 */
	public int setNumRejects(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNumRejects(num);
		}
		return answer;
	}

	/**
	 * Sets the local error counter only; the history keeps its item-error value. Returns 0 in
	 * every case.
	 */
	public int setNumErrors(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNumErrors(num);
		}
		return answer;
	}

	/**
	 * Sets the local update counter only, and the next count update overwrites it from history;
	 * returns 0 in every case.
	 */
	public int setNumUpdates(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNumUpdates(num);
		}
		return answer;
	}

	/**
	 * Sets the local non-update counter only, and the next count update overwrites it from
	 * history; returns 0 in every case.
	 */
	public int setNumNonUpdates(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNumNonUpdates(num);
		}
		return answer;
	}

	/**
	 * Sets the local insert counter only, and the next count update overwrites it from history;
	 * returns 0 in every case.
	 */
	public int setNumInserts(Long jobId, int num) {
		int answer = 0;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setNumInserts(num);
		}
		return answer;
	}

	/**
	 * For a missing job a new empty BmasterRepository is returned rather than null. An entry's
	 * repository can still be null if an overload was given null.
	 */
	public BmasterRepository getRepObj(Long jobId) {
		BmasterRepository rep = new BmasterRepository();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			rep = syncInJobSettingObj.getRepObj();
		}
		return rep;
	}

	/**
	 * Same fallback pattern with a new empty Bview: a missing job never yields null, but a stored
	 * null view is returned as is.
	 */
	public Bview getViewVO(Long jobId) {
		Bview v = new Bview();
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			v = syncInJobSettingObj.getViewVO();
		}
		return v;
	}

	/**
	 * False for a missing job. The statement overload and the full overload both store this flag.
	 */
	public boolean getUseAlternateKeys(Long jobId) {
		boolean result = false;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			result = syncInJobSettingObj.getUseAlternateKeys();
		}
		return result;
	}

	/**
	 * Null for a missing job and for entries not built or refreshed by the full overload.
	 */
	public Long getImportConfigId(Long jobId) {
		Long id = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			id = syncInJobSettingObj.getImportConfigId();
		}
		return id;
	}

	/**
	 * Null for a missing job. Besides the full overload, setImportConfigDetailId can set it on an
	 * existing entry.
	 */
	public Long getImportConfigDetailId(Long jobId) {
		Long id = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			id = syncInJobSettingObj.getImportConfigDetailId();
		}
		return id;
	}

	/**
	 * Null both for a missing job and for entries the full overload never touched.
	 */
	public HashMap<Long, String> getAutoSeqColNameMap(Long jobId) {
		HashMap<Long, String> id = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			id = syncInJobSettingObj.getAutoSeqColNameMap();
		}
		return id;
	}

	/**
	 * Null both for a missing job and for entries the full overload never touched.
	 */
	public HashMap<Long, HashMap<Long, ArrayList<String>>> getJoinColAutoSeqMap(Long jobId) {
		HashMap<Long, HashMap<Long, ArrayList<String>>> id = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			id = syncInJobSettingObj.getJoinColAutoSeqMap();
		}
		return id;
	}

	/**
	 * Null for a missing job or when no name was given to the full overload.
	 */
	public String getParentRepoName(Long jobId) {
		String id = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			id = syncInJobSettingObj.getParentRepoName();
		}
		return id;
	}

	/**
	 * Null for a missing job. The light and full overloads both store options; the statement
	 * overload leaves them null.
	 */
	public ImportOptionsObj getImportOptions(Long jobId) {
		ImportOptionsObj obj = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			obj = syncInJobSettingObj.getImportOptions();
		}
		return obj;
	}

	public void setImportOptions(Long jobId, ImportOptionsObj obj) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setImportOptions(obj);
		}
	}

	/**
	 * Null for a missing job, while an existing entry starts with an empty map.
	 */
	public HashMap<String, Long> getImportConfigOverrideOptionsMap(Long jobId) {
		HashMap<String, Long> obj = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			obj = syncInJobSettingObj.getImportConfigOverrideOptionsMap();
		}
		return obj;
	}

	public void setImportConfigOverrideOptionsMap(Long jobId, HashMap<String, Long> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setImportConfigOverrideOptionsMap(map);
		}
	}

	/**
	 * Null for a missing job, while an existing entry starts with an empty map.
	 */
	public HashMap<Long, String> getColPositionToFNameMap(Long jobId) {
		HashMap<Long, String> obj = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			obj = syncInJobSettingObj.getColPositionToFNameMap();
		}
		return obj;
	}

	public void setColPositionToFNameMap(Long jobId, HashMap<Long, String> map) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setColPositionToFNameMap(map);
		}
	}

	/**
	 * Null both for a missing job and for an entry where no column was set.
	 */
	public BformatAttr getImportConfigChangeNotifyCol(Long jobId) {
		BformatAttr obj = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			obj = syncInJobSettingObj.getImportConfigChangeNotifyCol();
		}
		return obj;
	}

	public void setImportConfigChangeNotifyCol(Long jobId, BformatAttr col) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setImportConfigChangeNotifyCol(col);
		}
	}

	/**
	 * Null both for a missing job and for an entry where nothing was stored; the value lives in
	 * the field sieavi.
	 */
	public SyncInExtAttrViewInfo getSyncInExtAttrViewInfo(Long jobId) {
		SyncInExtAttrViewInfo obj = null;
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			obj = syncInJobSettingObj.getSyncInExtAttrViewInfo();
		}
		return obj;
	}

	public void setSyncInExtAttrViewInfo(Long jobId, SyncInExtAttrViewInfo value) {
		SyncInJobSettingObj syncInJobSettingObj = syncInJobCache.get(jobId);
		if (syncInJobSettingObj != null) {
			syncInJobSettingObj.setSyncInExtAttrViewInfo(value);
		}
	}

	/**
	 * Per-job holder. Its fields mix configuration given by the overloads with state that changes
	 * during the run, such as counters, flags and the current node. Being a non-static inner
	 * class, each instance keeps a reference to the enclosing SyncInJobSetting.
	 */
	private class SyncInJobSettingObj {
		private BjobHistory syncInHistoryVO;
		private PrintWriter logFileWriter;
		private PrintWriter errorFileWriter;
		private String updatesTableName;
		/**
		 * Starts null, unlike most maps here, so getAttrSecurityMap returns null for an entry
		 * until a map is set.
		 */
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		private HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
		private HashMap<String, String> attrDefaultMap = new HashMap<String, String>();
		private HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();
		private HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = new HashMap<Long, ArrayList<BviewColumn>>();
		private ImportOptionsObj importOptions = null;
		private boolean mustAddTaxNodeCol = false;
		private String taxNodeValue = "";
		private ArrayList<String> nonPriKeyList = new ArrayList<String>();
		boolean canDelete = false;
		boolean canUpdate = false;
		boolean canInsert = false;
		/**
		 * Starts as a new empty object. The light and full constructors overwrite it with their
		 * argument, while the statement constructor leaves it in place.
		 */
		private BmasterRepository repObj = new BmasterRepository();
		private Bview viewVO = new Bview();
		private HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();
		private boolean aborted = false;
		private boolean inError = false;
		private boolean firstTimeSqlServerSyncIn = false;
		private boolean secondTimeSqlServerSyncIn = false;
		private boolean useAlternateKeys = false;
		/**
		 * Running totals. updateSyncInHistoryCount overwrites inserts through rejects with the
		 * history totals, and the single setters take int values widened to long.
		 */
		private long numInserts = 0;
		private long numUpdates = 0;
		private long numNonUpdates = 0;
		private long numDeletes = 0;
		private long numRejects = 0;
		/**
		 * Item errors are tracked apart from rejects and change only through the error-count
		 * update and setNumErrors.
		 */
		private long numErrors = 0;
		private String insertStmt = "";
		private String fullQuery = "";
		private HashMap<Long, String> priKeyPositionToFNameMap = new HashMap<Long, String>();
		private HashMap<Long, String> priKeyPositionToValueMap = new HashMap<Long, String>();
		private int numPriKeys = 0;
		private long numberOfItems = 0;
		private Long importConfigId = null;
		private HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = null;
		private Long importConfigDetailId = null;
		private BimportConfig importConfig = null;
		private OrderedHashMap<String, String> attrNamesMap = null;
		private String mediaZipFileName = null;
		/**
		 * Default indicator, kept whenever a null indicator is offered, both in the full
		 * constructor and in setMediaPlaceInd.
		 */
		private String mediaPlaceInd = "1";
		private String keepValuesSyncIn = null;
		private String basicInd = null;
		private HashMap<Long, String> autoSeqColNameMap = null; // this map will
                                                               // store the
                                                               // format
                                                               // attr name and
                                                               // its seq
                                                               // name
		private String parentRepoName = null;
		private HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = null; // this
                                                                                         // map
                                                                                         // will
                                                                                         // store
                                                                                         // a
                                                                                         // list
                                                                                         // of
                                                                                         // attribute
                                                                                         // that
                                                                                         // needs
                                                                                         // to
                                                                                         // be
                                                                                         // reset
                                                                                         // whenever
                                                                                         // the
                                                                                         // join
                                                                                         // value
                                                                                         // changes
		private HashMap<Long, String> itemStateCols = null; // this map will
                                                           // store the list of
                                                           // columns of rep
                                                           // table that will
                                                           // contain the
                                                           // item state
		private HashMap<Long, String> configDefaultValuesMap = null;
		/**
		 * Last batch number recorded for the job; 0 until setLastBatchNum is called.
		 */
		private int lastBatchNum = 0;
		private String extendedParentRepoName = null; // this is the last
                                                     // parent repo name when a
                                                     // multi level csv is used
		private String parentPriKeyMapFName = null;
		HashMap<String, String> LRJoinColFnames = null; // contians unique ID
                                                       // field name of each
                                                       // repo
		private boolean permissionToInsert = true;
		private HashMap<Long, Boolean> createOnlyMap = new HashMap<Long, Boolean>();
		private HashMap<Long, Boolean> updateOnlyMap = new HashMap<Long, Boolean>();
		private HashMap<String, Long> importConfigOverrideOptionsMap = new HashMap<String, Long>();
		private BformatAttr importConfigChangeNotifyCol = null;
		private HashMap<Long, String> colPositionToFNameMap = new HashMap<Long, String>();
		SyncInExtAttrViewInfo sieavi = null;
		private OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = null; // contains
                                                                                     // owner
                                                                                     // format
                                                                                     // attribute
                                                                                     // name
                                                                                     // as key
                                                                                     // and
                                                                                     // its
                                                                                     // code
                                                                                     // set
                                                                                     // detail
                                                                                     // as value
		private HashMap<String, Long> curUserGroupNameToIdMap = null;
		private String multiLanguageSelection = null;
		private List<BruleMapping> preSaveRuleList = null;
		private boolean isDefaultLanguage = false; // this is used to determine
                                                  // if we are importing the
                                                  // default language entry the
                                                  // data file
		private boolean isDeduplicationImport = false; // this is used to
                                                      // determine if we are
                                                      // importing the
                                                      // de-dupliation CSV file
		private HashMap<Long, ICDNodeObj> icdOrderMap = null;
		private HashMap<Long, String> autoGenColNameMap = null; // this map will
                                                              // store the list
                                                              // of columns in
                                                              // a table that
                                                              // have auto
                                                              // generated
                                                              // values in the
                                                              // format key
                                                              // value is
                                                              // format attr
                                                              // name
		private HashMap<Long, String> pviStmtMap = null; // this map will store
                                                        // all the pre-made
                                                        // prepared statements
                                                        // for performing the
                                                        // PVI lookup
		private boolean cleanupTempTables = true;
		private ICDNodeObj thisNode = null; // this is being used to store the
                                           // current working node or the
                                           // current node while traversing
                                           // through the tree
		private ArrayList<Long> lrIdList = null; // this is being used to store
                                                // the data REPO ID values
                                                // selected from the LAST level
                                                // within a multi-level CSV
		private HashMap<Long, HashMap<String, String>> lrJoinColFnamesMap = null; // contains unique ID field name of each repo
		/**
		 * Starts empty, not null, so the outer getter returns null only for a missing job or after
		 * an explicit null.
		 */
		private String additionalWhereClause = "";
		private Long damLinkParentRepoId = null;
		/**
		 * The two field-name strings start empty, whereas the parent repo id and parent repo name
		 * start null.
		 */
		private String damLinkRepoIdFname = "";
		private String damLinkParentRepoName = null;
		private String damLinkRepoNameFname = "";
		private boolean checkForChangedDataRepoInList = false;

		/**
		 * Full constructor. It has no non-update count parameter, so that counter stays 0. Every
		 * map and object argument is stored by reference, and nulls are kept as given, except the
		 * media place indicator.
		 */
		public SyncInJobSettingObj(BjobHistory syncInHistoryVO, PrintWriter logFileWriter, String updatesTableName, HashMap<Long, String> priKeyNames,
		        ArrayList<String> nonPriKeyList, boolean canDelete, boolean canUpdate,
		        BmasterRepository repObj, Bview viewVO, HashMap<String, Long> syncOptionInds, boolean canInsert, long numInserts,
		        long numUpdates, long numDeletes, long numRejects, String insertStmt, String fullQuery,
		        boolean firstTimeSqlServer, boolean secondTimeSqlServer, boolean useAlternateKeys, HashMap<Long, ArrayList<BviewColumn>> linkedViewCols,
		        ImportOptionsObj importOptions, String taxNodeValue, boolean mustAddTaxNodeCol, HashMap<String, String> attrDefaultMap,
		        Long importConfigId,
		        HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, Long importConfigDetailId, BimportConfig importConfig,
		        OrderedHashMap<String, String> attrNamesMap, String mediaZipFileName, String mediaPlaceInd, String basicInd, String keepValuesSyncIn,
		        HashMap<Long, String> autoSeqColNameMap, String parentRepoName,
		        HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap, HashMap<Long, String> itemStateCols,
		        HashMap<Long, String> configDefaultValuesMap) {
			this.syncInHistoryVO = syncInHistoryVO;
			this.logFileWriter = logFileWriter;
			this.updatesTableName = updatesTableName;
			this.priKeyNames = priKeyNames;
			this.nonPriKeyList = nonPriKeyList;
			this.canDelete = canDelete;
			this.canUpdate = canUpdate;
			this.canInsert = canInsert;
			this.repObj = repObj;
			this.viewVO = viewVO;
			this.syncOptionInds = syncOptionInds;
			this.numInserts = numInserts;
			this.numUpdates = numUpdates;
			this.numDeletes = numDeletes;
			this.numRejects = numRejects;
			this.insertStmt = insertStmt;
			this.fullQuery = fullQuery;
			this.firstTimeSqlServerSyncIn = firstTimeSqlServer;
			this.secondTimeSqlServerSyncIn = secondTimeSqlServer;
			this.useAlternateKeys = useAlternateKeys;
			this.linkedViewCols = linkedViewCols;
			this.importOptions = importOptions;
			this.taxNodeValue = taxNodeValue;
			this.mustAddTaxNodeCol = mustAddTaxNodeCol;
			this.attrDefaultMap = attrDefaultMap;
			this.importConfigId = importConfigId;
			this.importConfigUpdatesTableMap = importConfigUpdatesTableMap;
			this.importConfigDetailId = importConfigDetailId;
			this.importConfig = importConfig;
			this.attrNamesMap = attrNamesMap;
			this.mediaZipFileName = mediaZipFileName;
			// A null indicator keeps the "1" set by the field initializer.
			if (mediaPlaceInd != null)
				this.mediaPlaceInd = mediaPlaceInd;
			this.basicInd = basicInd;
			this.keepValuesSyncIn = keepValuesSyncIn;
			this.autoSeqColNameMap = autoSeqColNameMap;
			this.parentRepoName = parentRepoName;
			this.joinColAutoSeqMap = joinColAutoSeqMap;
			this.itemStateCols = itemStateCols;
			this.configDefaultValuesMap = configDefaultValuesMap;
		}

		/**
		 * Statement constructor. Fields it does not take keep their initializers: the updates
		 * table name, the import config and its maps are null, and the three permission flags are
		 * false.
		 */
		public SyncInJobSettingObj(BjobHistory syncInHistoryVO, PrintWriter logFileWriter, HashMap<Long, String> priKeyPositionToFNameMap,
		        String insertStmt, String fullQuery, int numPriKeys, int numberOfItems, boolean firstTimeSqlServer, boolean secondTimeSqlServer,
		        boolean useAlternateKeys) {
			this.syncInHistoryVO = syncInHistoryVO;
			this.logFileWriter = logFileWriter;
			this.insertStmt = insertStmt;
			this.fullQuery = fullQuery;
			this.priKeyPositionToFNameMap = priKeyPositionToFNameMap;
			this.numPriKeys = numPriKeys;
			this.numberOfItems = numberOfItems;
			this.firstTimeSqlServerSyncIn = firstTimeSqlServer;
			this.secondTimeSqlServerSyncIn = secondTimeSqlServer;
			this.useAlternateKeys = useAlternateKeys;
		}

		/**
		 * Light constructor. Everything besides these five values stays at its initializer, so
		 * counters are 0 and most maps are empty or null.
		 */
		public SyncInJobSettingObj(BjobHistory syncInHistoryVO, PrintWriter logFileWriter, BmasterRepository repObj, Bview viewVO, ImportOptionsObj importOptions) {
			this.syncInHistoryVO = syncInHistoryVO;
			this.logFileWriter = logFileWriter;
			this.repObj = repObj;
			this.viewVO = viewVO;
			this.importOptions = importOptions;
		}

		public HashMap<Long, HashMap<String, String>> getLRJoinColFnamesMap() {
			return lrJoinColFnamesMap;
		}

		public void setLRJoinColFnamesMap(HashMap<Long, HashMap<String, String>> value) {
			this.lrJoinColFnamesMap = value;
		}

		public OrderedHashMap<String, BcodeSetDetail> getOwnerFmtAttrCodeSetMap() {
			return ownerFmtAttrCodeSetMap;
		}

		public void setOwnerFmtAttrCodeSetMap(OrderedHashMap<String, BcodeSetDetail> value) {
			this.ownerFmtAttrCodeSetMap = value;
		}

		public ICDNodeObj getThisNode() {
			return thisNode;
		}

		public void setThisNode(ICDNodeObj value) {
			this.thisNode = value;
		}

		public ArrayList<Long> getLrIdList() {
			return lrIdList;
		}

		public void setLrIdList(ArrayList<Long> value) {
			this.lrIdList = value;
		}

		public String getAdditionalWhereClause() {
			return additionalWhereClause;
		}

		public void setAdditionalWhereClause(String value) {
			this.additionalWhereClause = value;
		}

		public String getDamLinkRepoNameFname() {
			return damLinkRepoNameFname;
		}

		public void setDamLinkRepoNameFname(String value) {
			this.damLinkRepoNameFname = value;
		}

		public String getDamLinkParentRepoName() {
			return damLinkParentRepoName;
		}

		public void setDamLinkParentRepoName(String value) {
			this.damLinkParentRepoName = value;
		}

		public String getDamLinkRepoIdFname() {
			return damLinkRepoIdFname;
		}

		public void setDamLinkRepoIdFname(String value) {
			this.damLinkRepoIdFname = value;
		}

		public Long getDamLinkParentRepoId() {
			return damLinkParentRepoId;
		}

		public void setDamLinkParentRepoId(Long value) {
			this.damLinkParentRepoId = value;
		}

		public HashMap<Long, String> getPviStmtMap() {
			return pviStmtMap;
		}

		public void setPviStmtMap(HashMap<Long, String> value) {
			this.pviStmtMap = value;
		}

		public HashMap<String, Long> getCurUserGroupNameToIdMap() {
			return curUserGroupNameToIdMap;
		}

		public void setCurUserGroupNameToIdMap(HashMap<String, Long> value) {
			this.curUserGroupNameToIdMap = value;
		}

		public HashMap<Long, ICDNodeObj> getIcdOrderMap() {
			return icdOrderMap;
		}

		public void setIcdOrderMap(HashMap<Long, ICDNodeObj> value) {
			this.icdOrderMap = value;
		}

		public HashMap<Long, String> getAutoGenColNameMap() {
			return autoGenColNameMap;
		}

		public void setAutoGenColNameMap(HashMap<Long, String> value) {
			this.autoGenColNameMap = value;
		}

		public HashMap<String, String> getAttrDefaultOverrideMap() {
			return attrDefaultOverrideMap;
		}

		public void setAttrDefaultOverrideMap(HashMap<String, String> value) {
			this.attrDefaultOverrideMap = value;
		}

		public List<BruleMapping> getPreSaveRuleList() {
			return preSaveRuleList;
		}

		public void setPreSaveRuleList(List<BruleMapping> value) {
			this.preSaveRuleList = value;
		}

		public boolean getFirstTimeSqlServerSyncIn() {
			return firstTimeSqlServerSyncIn;
		}

		public boolean getIsDeduplicationImport() {
			return isDeduplicationImport;
		}

		public void setIsDeduplicationImport(boolean value) {
			this.isDeduplicationImport = value;
		}

		public boolean getCleanupTempTables() {
			return cleanupTempTables;
		}

		public void setCleanupTempTables(boolean value) {
			this.cleanupTempTables = value;
		}

		public boolean getSecondTimeSqlServerSyncIn() {
			return secondTimeSqlServerSyncIn;
		}

		public boolean getIsDefaultLanguage() {
			return isDefaultLanguage;
		}

		public void setIsDefaultLanguage(boolean value) {
			this.isDefaultLanguage = value;
		}

		public void setSecondTimeSqlServerSyncIn(boolean val) {
			this.secondTimeSqlServerSyncIn = val;
		}

		public void setUseAlternateKeys(boolean val) {
			this.useAlternateKeys = val;
		}

		public boolean getUseAlternateKeys() {
			return useAlternateKeys;
		}

		public int getNumPriKeys() {
			return numPriKeys;
		}

		public long getNumberOfItems() {
			return numberOfItems;
		}

		public HashMap<String, Long> getSyncOptionInds() {
			return syncOptionInds;
		}

		public void setSyncOptionInds(HashMap<String, Long> syncOptionInds) {
			this.syncOptionInds = syncOptionInds;
		}

		public HashMap<Long, String> getColPositionToFNameMap() {
			return colPositionToFNameMap;
		}

		public void setColPositionToFNameMap(HashMap<Long, String> map) {
			this.colPositionToFNameMap = map;
		}

		public HashMap<String, Long> getImportConfigOverrideOptionsMap() {
			return importConfigOverrideOptionsMap;
		}

		public void setImportConfigOverrideOptionsMap(HashMap<String, Long> map) {
			this.importConfigOverrideOptionsMap = map;
		}

		public BformatAttr getImportConfigChangeNotifyCol() {
			return importConfigChangeNotifyCol;
		}

		public void setImportConfigChangeNotifyCol(BformatAttr col) {
			this.importConfigChangeNotifyCol = col;
		}

		public HashMap<String, String> getLRJoinColFnames() {
			return LRJoinColFnames;
		}

		public void setLRJoinColFnames(HashMap<String, String> LRJoinColFnames) {
			this.LRJoinColFnames = LRJoinColFnames;
		}

		public HashMap<Long, String> getPriKeyPositionToFNameMap() {
			return priKeyPositionToFNameMap;
		}

		public HashMap<String, String> getAttrDefaultMap() {
			return attrDefaultMap;
		}

		public void setAttrDefaultMap(HashMap<String, String> attrDefaultMap) {
			this.attrDefaultMap = attrDefaultMap;
		}

		public HashMap<Long, AttrSecurityObject> getAttrSecurityMap() {
			return attrSecurityMap;
		}

		public void setAttrSecurityMap(HashMap<Long, AttrSecurityObject> value) {
			this.attrSecurityMap = value;
		}

		public HashMap<Long, String> getPriKeyPositionToValueMap() {
			return priKeyPositionToValueMap;
		}

		public HashMap<Long, String> getPriKeyNames() {
			return priKeyNames;
		}

		public void setPriKeyNames(HashMap<Long, String> priKeyNames) {
			this.priKeyNames = priKeyNames;
		}

		public ArrayList<String> getNonPriKeyList() {
			return nonPriKeyList;
		}

		public void setNonPriKeyList(ArrayList<String> nonPriKeyList) {
			this.nonPriKeyList = nonPriKeyList;
		}

		public boolean getCanDelete() {
			return canDelete;
		}

		public void setCanDelete(boolean canDelete) {
			this.canDelete = canDelete;
		}

		public boolean getCanUpdate() {
			return canUpdate;
		}

		public void setCanUpdate(boolean canUpdate) {
			this.canUpdate = canUpdate;
		}

		public void setCanInsert(boolean canInsert) {
			this.canInsert = canInsert;
		}

		public boolean getCanInsert() {
			return canInsert;
		}

		public long getNumInserts() {
			return numInserts;
		}

		public long getNumUpdates() {
			return numUpdates;
		}

		public long getNumNonUpdates() {
			return numNonUpdates;
		}

		public long getNumDeletes() {
			return numDeletes;
		}

		public long getNumRejects() {
			return numRejects;
		}

		public long getNumErrors() {
			return numErrors;
		}

		public BmasterRepository getRepObj() {
			return repObj;
		}

		public void setRepObj(BmasterRepository repObj) {
			this.repObj = repObj;
		}

		public Bview getViewVO() {
			return viewVO;
		}

		public void setViewVO(Bview viewVO) {
			this.viewVO = viewVO;
		}

		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}

		public PrintWriter getErrorFileWriter() {
			return errorFileWriter;
		}

		public void setErrorFileWriter(PrintWriter wr) {
			errorFileWriter = wr;
		}

		/**
		 * Overwrites only the local counter. The history record keeps its own total, and the next
		 * updateSyncInHistoryCount resets this counter from history.
		 */
		public void setNumInserts(int num) {
			this.numInserts = num;
		}

		public void setNumUpdates(int num) {
			this.numUpdates = num;
		}

		public void setNumNonUpdates(int num) {
			this.numNonUpdates = num;
		}

		public void setNumDeletes(int num) {
			this.numDeletes = num;
		}

		public void setNumRejects(int num) {
			this.numRejects = num;
		}

		public void setNumErrors(int num) {
			this.numErrors = num;
		}

		public BjobHistory getSyncInHistoryVO() {
			return syncInHistoryVO;
		}

		public void setSyncInHistoryVO(BjobHistory syncInHistoryVO) {
			this.syncInHistoryVO = syncInHistoryVO;
		}

		/**
		 * Adds each delta to the matching history total, reading null as zero, stores the sums
		 * back in the history as Long and copies them into the local counters. Example: history
		 * has processing count 100 and inserts 40; calling with 25 processed and 10 inserts gives
		 * processing count 125 and inserts 50, and numInserts becomes 50.
		 */
		public void updateSyncInHistoryCount(long proccesedItems, int insertsDelta, int updatesDelta, int nonUpdatesDelta, int deletesDelta, int rejectsDelta) {
			// The parameters are reused as accumulators, so after these lines each holds the new
			// total rather than the delta. The processed count is summed as long, the others as
			// int.
			proccesedItems += (syncInHistoryVO.getProcessingCount() != null) ? syncInHistoryVO.getProcessingCount().longValue() : 0;
			insertsDelta += (syncInHistoryVO.getNumInserts() != null) ? syncInHistoryVO.getNumInserts().intValue() : 0;
			updatesDelta += (syncInHistoryVO.getNumUpdates() != null) ? syncInHistoryVO.getNumUpdates().intValue() : 0;
			nonUpdatesDelta += (syncInHistoryVO.getNumNonUpdates() != null) ? syncInHistoryVO.getNumNonUpdates().intValue() : 0;
			deletesDelta += (syncInHistoryVO.getNumDeletes() != null) ? syncInHistoryVO.getNumDeletes().intValue() : 0;
			// Rejects are added to the history's item-error total, the same field that
			// updateSyncInHistoryErrorCount overwrites.
			rejectsDelta += (syncInHistoryVO.getNumItemErrors() != null) ? syncInHistoryVO.getNumItemErrors().intValue() : 0;

			syncInHistoryVO.setProcessingCount(new Long(proccesedItems));
			syncInHistoryVO.setNumInserts(new Long(insertsDelta));
			syncInHistoryVO.setNumUpdates(new Long(updatesDelta));
			syncInHistoryVO.setNumNonUpdates(new Long(nonUpdatesDelta));
			syncInHistoryVO.setNumDeletes(new Long(deletesDelta));
			syncInHistoryVO.setNumItemErrors(new Long(rejectsDelta));

			// The local counters receive totals, so after this call getNumInserts and the others
			// match the history record. No processed-item counter is kept locally.
			this.numInserts = insertsDelta;
			this.numUpdates = updatesDelta;
			this.numNonUpdates = nonUpdatesDelta;
			this.numDeletes = deletesDelta;
			this.numRejects = rejectsDelta;
		}

		/**
		 * Replaces the history's item-error total rather than adding to it, so a reject total
		 * written there by updateSyncInHistoryCount is overwritten. The local error counter gets
		 * the same value, while the local reject counter is left as it was.
		 */
		public void updateSyncInHistoryErrorCount(int errorCount) {
			syncInHistoryVO.setNumItemErrors(new Long(errorCount));
			this.numErrors = errorCount;
		}

		public String getUpdatesTableName() {
			return updatesTableName;
		}

		public void setUpdatesTableName(String updatesTableName) {
			this.updatesTableName = updatesTableName;
		}

		public String getInsertStmt() {
			return insertStmt;
		}

		public String getFullQuery() {
			return fullQuery;
		}

		public boolean isAborted() {
			return aborted;
		}

		public boolean isInError() {
			return inError;
		}

		/**
		 * One-way switch. Nothing in this class clears aborted or inError on a live entry; only a
		 * replaced entry starts fresh.
		 */
		public void abort() {
			aborted = true;
		}

		public void inError() {
			inError = true;
		}

		public void setMustAddTaxNodeCol(boolean val) {
			this.mustAddTaxNodeCol = val;
		}

		public boolean getMustAddTaxNodeCol() {
			return mustAddTaxNodeCol;
		}

		public String getMultiLanguageSelection() {
			return multiLanguageSelection;
		}

		public void setMultiLanguageSelection(String value) {
			multiLanguageSelection = value;
		}

		public void setImportOptions(ImportOptionsObj val) {
			importOptions = val;
		}

		public ImportOptionsObj getImportOptions() {
			return importOptions;
		}

		public HashMap<Long, ArrayList<BviewColumn>> getLinkedViewCols() {
			return linkedViewCols;
		}

		public void setLinkedViewCols(HashMap<Long, ArrayList<BviewColumn>> linkedViewCols) {
			this.linkedViewCols = linkedViewCols;
		}

		public String getTaxNodeValue() {
			return taxNodeValue;
		}

		public void setTaxNodeValue(String value) {
			taxNodeValue = value;
		}

		public int getLastBatchNum() {
			return lastBatchNum;
		}

		public void setLastBatchNum(int num) {
			lastBatchNum = num;
		}

		public boolean getPermissionToInsert() {
			return permissionToInsert;
		}

		public void setPermissionToInsert(boolean val) {
			permissionToInsert = val;
		}

		public boolean getCheckForChangedDataRepoInList() {
			return checkForChangedDataRepoInList;
		}

		public void setCheckForChangedDataRepoInList(boolean val) {
			checkForChangedDataRepoInList = val;
		}

		public String getExtendedParentRepoName() {
			return extendedParentRepoName;
		}

		public void setParentPriKeyMapFName(String value) {
			parentPriKeyMapFName = value;
		}

		public void setLogFileWriter(PrintWriter value) {
			this.logFileWriter = value;
		}

		public String getParentPriKeyMapFName() {
			return parentPriKeyMapFName;
		}

		public void setExtendedParentRepoName(String value) {
			extendedParentRepoName = value;
		}

		public void setImportConfigId(Long value) {
			importConfigId = value;
		}

		public Long getImportConfigId() {
			return importConfigId;
		}

		public void setImportConfigUpdatesTableMap(HashMap<Long, TableColumnInfo> value) {
			importConfigUpdatesTableMap = value;
		}

		public HashMap<Long, TableColumnInfo> getImportConfigUpdatesTableMap() {
			return importConfigUpdatesTableMap;
		}

		public void setImportConfigDetailId(Long value) {
			this.importConfigDetailId = value;
		}

		public Long getImportConfigDetailId() {
			return importConfigDetailId;
		}

		public void setImportConfig(BimportConfig value) {
			this.importConfig = value;
		}

		public BimportConfig getImportConfig() {
			return importConfig;
		}

		public void setAttrNamesMap(OrderedHashMap<String, String> value) {
			this.attrNamesMap = value;
		}

		public OrderedHashMap<String, String> getAttrNamesMap() {
			return attrNamesMap;
		}

		public void setMediaZipFileName(String value) {
			this.mediaZipFileName = value;
		}

		public String getMediaZipFileName() {
			return mediaZipFileName;
		}

		// keeps the current indicator when no value is given, as the constructor does
		public void setMediaPlaceInd(String value) {
			if (value != null)
				this.mediaPlaceInd = value;
		}

		public String getMediaPlaceInd() {
			return mediaPlaceInd;
		}

		public void setBasicInd(String value) {
			this.basicInd = value;
		}

		public String getBasicInd() {
			return basicInd;
		}

		public void setKeepValuesSyncIn(String value) {
			this.keepValuesSyncIn = value;
		}

		public String getKeepValuesSyncIn() {
			return keepValuesSyncIn;
		}

		public void setAutoSeqColNameMap(HashMap<Long, String> value) {
			this.autoSeqColNameMap = value;
		}

		public HashMap<Long, String> getAutoSeqColNameMap() {
			return autoSeqColNameMap;
		}

		public void setConfigDefaultValuesMap(HashMap<Long, String> value) {
			configDefaultValuesMap = value;
		}

		public HashMap<Long, String> getConfigDefaultValuesMap() {
			return configDefaultValuesMap;
		}

		public void setItemStateCols(HashMap<Long, String> value) {
			itemStateCols = value;
		}

		public HashMap<Long, String> getItemStateCols() {
			return itemStateCols;
		}

		public void setJoinColAutoSeqMap(HashMap<Long, HashMap<Long, ArrayList<String>>> value) {
			joinColAutoSeqMap = value;
		}

		public HashMap<Long, HashMap<Long, ArrayList<String>>> getJoinColAutoSeqMap() {
			return joinColAutoSeqMap;
		}

		public void setParentRepoName(String value) {
			this.parentRepoName = value;
		}

		public String getParentRepoName() {
			return parentRepoName;
		}

		public HashMap<Long, Boolean> getCreateOnlyMap() {
			return createOnlyMap;
		}

		public void setCreateOnlyMap(HashMap<Long, Boolean> map) {
			this.createOnlyMap = map;
		}

		public HashMap<Long, Boolean> getUpdateOnlyMap() {
			return updateOnlyMap;
		}

		public void setUpdateOnlyMap(HashMap<Long, Boolean> map) {
			this.updateOnlyMap = map;
		}

		public SyncInExtAttrViewInfo getSyncInExtAttrViewInfo() {
			return sieavi;
		}

		public void setSyncInExtAttrViewInfo(SyncInExtAttrViewInfo value) {
			this.sieavi = value;
		}
	}
}
