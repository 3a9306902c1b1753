package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeJoinCol;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");

	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private static ImportUtil iUtil = new ImportUtil();

	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

	protected Bsession bsession;

	protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();

	/**
	 * Holds the insert and update counts that syncInConfigProcessRow returns. Both counts start at
	 * zero.
	 */
	private class InsertOrUpdateCount {
		private int insertCount = 0;
		private int updateCount = 0;

		public InsertOrUpdateCount(int insertCount, int updateCount) {
			super();
			this.insertCount = insertCount;
			this.updateCount = updateCount;
		}

		public InsertOrUpdateCount() {
		}

		public int getInsertCount() {
			return insertCount;
		}

		public void setInsertCount(int value) {
			this.insertCount = value;
		}

		public int getUpdateCount() {
			return updateCount;
		}

		public void setUpdateCount(int value) {
			this.updateCount = value;
		}
	}

	/**
	 * Collects the column names for one import config detail, each written as "F_" plus the format
	 * attr id. priKeyNames is keyed by key sequence number, so a later entry with the same number
	 * replaces an earlier one. The sources are applied in order: repository mappings (extended
	 * repo only), mapped columns, join columns, defaulted repository keys, and then the
	 * change-notify attr. Returns whether alternate primary keys were used.
	 */
	private boolean syncInConfigGetAllNames(BimportConfigDetail icd, HashMap<Long, String> priKeyNames, ArrayList<String> nonPriKeyNames,
			HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap, BimportConfig ic,
			HashMap<Long, ICDNodeObj> icdOrderMap, Session session, Bsession bsession,
			ArrayList<String> xmlLanguageList) throws Exception {

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());
		boolean useAlternatePkeys = determineIfAlternatePkey(icd);

		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
		List<BrepositoryFmtAttrMapping> rfamList = mro.getRepositoryFmtAttrMappingList();

		BlinkRelationship lr = iUtil.isImportConfigDetailExtendedRepo(icd, session, this.bsession);

		// first of all, populate the priKeyNames hashmap with the list of
		// primary keys that need to be set, if this is an extended repo
		if (!useAlternatePkeys && lr != null) {

			if (rfamList != null && rfamList.size() > 0) {
				for (Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator(); iter.hasNext();) {
					BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
					BformatAttr bfa = rfam.getBformatAttr();
					// For an extended repo the keys come from the repository mappings, not from
					// the columns. An attr with a null special function indicator is skipped, as
					// is one whose indicator is 13, 3 or 2.
					if (bfa.getPkeySeqNum() != null && bfa.getPkeySeqNum().intValue() >= 1 && bfa.getSpecialFunctionInd() != null
							&& bfa.getSpecialFunctionInd().intValue() != 13L
							&& bfa.getSpecialFunctionInd().intValue() != 3L
							&& bfa.getSpecialFunctionInd().intValue() != 2L) {
						priKeyNames.put(bfa.getPkeySeqNum(), "F_" + bfa.getFormatAttrId());
					}
				}
			}
		}

		if (icd != null) {
			if (icd.getBimportConfigColumns() != null) {

				BmasterRepository mr = icd.getBmasterRepository();

				logger.log(Level.INFO, "doing columns for repository " + mr.getName() + " ...");

				for (Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator(); iter.hasNext();) {
					BimportConfigColumn col = iter.next();
					BformatAttr fa = col.getBformatAttr();
					if (fa != null) {
						// Only a non-extended repo takes its keys from the columns. With alternate
						// keys, the column's alternate pkey indicator is used as the slot number
						// instead of the attr's sequence number.
						if (!useAlternatePkeys && lr == null && fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0) {
							priKeyNames.put(fa.getPkeySeqNum(), "F_" + fa.getFormatAttrId());
							logger.log(Level.INFO, "   PrimaryKey: " + fa.getPkeySeqNum() + " is: " + fa.getName());
						} else if (useAlternatePkeys && col.getAlternatePkeyInd() != null && col.getAlternatePkeyInd().intValue() > 0) {
							priKeyNames.put(col.getAlternatePkeyInd(), "F_" + fa.getFormatAttrId());
							logger.log(Level.INFO, "   AlternatePrimaryKey: " + col.getAlternatePkeyInd() + " is: " + fa.getName());
						} else {
							// In an extended repo, non-key columns are not gathered at all.
							if (lr == null) {
								// it isn't a pkey, so gather it as a non-pkey
								// (plus one entry per language for multi-language attributes)
								String origNpkName = "F_" + fa.getFormatAttrId() + addLangExt(col);
								String npkName = origNpkName;
								nonPriKeyNames.add(npkName);
								// For example, attr 42 with languages en and fr adds three names:
								// F_42 plus the addLangExt suffix, then the same name with _en,
								// then with _fr.
								if (fa.getMultiLangSupportInd() != null
										&& fa.getMultiLangSupportInd().intValue() == 1
										&& xmlLanguageList != null && xmlLanguageList.size() > 0) {
									for (Iterator<String> langIter = xmlLanguageList.iterator(); langIter.hasNext();) {
										String ext = (String) langIter.next();
										npkName = origNpkName + "_" + ext;
										nonPriKeyNames.add(npkName);
									}
								}

								logger.log(Level.INFO, "   NonPrimaryKey: " + fa.getName());
							}
						}

						if (col.getDefaultValue() != null && col.getDefaultValue().trim().length() > 0) {
							configDefaultValuesMap.put(fa.getFormatAttrId(), col.getDefaultValue());
						}
					} else {
						// A column without a format attr is an item state column. Its default
						// value, which may be null, is stored under the item state column id.
						Long itemStateColId = col.getItemStateColumnId();
						itemStateCols.put(itemStateColId, col.getDefaultValue());
					}
				}
			}

			// now, check if there are any join rules on this ImportConfigDetail.
			// if so, the join columns are handled as primary keys when no
			// primary key has been mapped yet, otherwise as non-primary keys
			// ***
			int numMappedPriKeys = priKeyNames.size();
			ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
			// findIcdInOrderMap returns null when icd is not in icdOrderMap, so the map must
			// contain this detail.
			if (thisNode.getJoinColsMap() != null && thisNode.getJoinColsMap().size() > 0) {
				for (Iterator<Long> joinColIter = thisNode.getJoinColsMap().keySet().iterator(); joinColIter.hasNext();) {
					Long parentRepoId = (Long) joinColIter.next();
					// The ids are compared as int values rather than as Long objects.
					if (parentRepoId.intValue() != icd.getBmasterRepository().getMasterRepositoryId().intValue()) {
						// don't want to try to put the join cols in this 
						// array if it is from THIS repository (it is a
						// recursive join)
						// ***
						ArrayList<ICDNodeJoinCol> joinColList = (ArrayList<ICDNodeJoinCol>) thisNode.getJoinColsMap().get(parentRepoId);
						if (joinColList != null) {
							for (Iterator<ICDNodeJoinCol> jcIter = joinColList.iterator(); jcIter.hasNext();) {
								ICDNodeJoinCol njc = (ICDNodeJoinCol) jcIter.next();
								Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(njc.getChildJoinColFname());
								if (formatAttrId != null) {
									BformatAttr joinAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);
									if (numMappedPriKeys == 0 && joinAttr.getPkeySeqNum() != null
											&& joinAttr.getPkeySeqNum().intValue() > 0) {
										priKeyNames.put(joinAttr.getPkeySeqNum(), njc.getChildJoinColFname());
										logger.log(Level.INFO, "   PrimaryKey: " + joinAttr.getPkeySeqNum() + " is: " + joinAttr.getName());
									} else {
										// add the join col as a non-pkey (a field that needs
										// to be merged by the logic in syncInConfigProcessRow())
										nonPriKeyNames.add(njc.getChildJoinColFname());
										logger.log(Level.INFO, "   NonPrimaryKey: " + joinAttr.getName());
									}
								}
							}
						}
					}

				}
			}
			// ***
			// end check for join cols
		}

		// now, check if there are any primary key format attributes on this
		// ImportConfigDetail's repository that have been explicitly
		// DEFAULTED via the repository fmt attr mapping default value;
		// if so, add them as primary keys when not already present
		if (icd != null && icd.getBimportConfigColumns() != null && rfamList != null) {
			for (Iterator<BrepositoryFmtAttrMapping> rfamIter = rfamList.iterator(); rfamIter.hasNext();) {
				BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) rfamIter.next();
				BformatAttr fa = rfam.getBformatAttr();
				if (fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0 && rfam.getAttrDefault() != null
						&& rfam.getAttrDefault().trim().length() > 0) {
					boolean found = false;
					// The match is by sequence number value. A slot already filled by a column or
					// a join column keeps its name, so a defaulted key only fills an empty slot.
					for (Iterator<Long> priKeyIter = priKeyNames.keySet().iterator(); priKeyIter.hasNext() && !found;) {
						Long pKey = (Long) priKeyIter.next();
						if (pKey.intValue() == fa.getPkeySeqNum().intValue())
							found = true;
					}
					if (!found) {
						// put in index slot equal to number in repository fmt attr
						priKeyNames.put(fa.getPkeySeqNum(), "F_" + fa.getFormatAttrId());
						logger.log(Level.INFO, "   PrimaryKey: " + fa.getPkeySeqNum() + " is: " + fa.getName());
					}
				}
			}
		}

		// **
		// now, check if we actually need to do a repository replacement
		// ... if we do, we need to find the changeNotifyAttr and
		// make it a nonpk field
		// **
		if (ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd().intValue() == 1) {

			// In replacement mode the change-notify attr is always added as a non-pkey, even if it
			// was already listed.
			if (icd.getBformatAttr() != null) {
				nonPriKeyNames.add("F_" + icd.getBformatAttr().getFormatAttrId());
				logger.log(Level.INFO, "   NonPrimaryKey for changeNotifyAttr: " + icd.getBformatAttr().getName());
			}

		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());
		return useAlternatePkeys;
	}

	private static SyncInResultObject syncInConfigSetParentItemInfo(Long jobId, long pltIdNum,
			HashMap<Long, HashMap<Long, ParentValueInfo>> parentPriKeyValueMap) throws Exception {
		SyncInResultObject siro = new SyncInResultObject();
		// The same quoted list is used here, so both inserted and updated rows match.
		siro.setAction("'INSERT','UPDATE'");
		siro.setJobId(jobId);
		siro.setLineNum(new Long(pltIdNum));

		// The line number is used as the key in both the outer and the inner map.
		HashMap<Long, ParentValueInfo> hmPVI = parentPriKeyValueMap.get(new Long(pltIdNum));
		if (hmPVI != null) {

			ParentValueInfo pvi = hmPVI.get(new Long(pltIdNum));
			if (pvi != null) {
				siro.setTaxNode(pvi.getTaxNode());
				siro.setParentItemId(pvi.getParentItemId());
				siro.setParentItemAutoSequenceNum(pvi.getParentAutoSeqNum());

			}
		}

		return siro;
	}

	private static SyncInResultObject syncInConfigGetParentItemInfo(Long jobId, long pltId, String parentRepoName, Connection conn) throws Exception {
		// This is an already-quoted list for an SQL IN clause, so rows with either action match.
		String actionValues = "'INSERT','UPDATE'";
		SyncInResultObject siro = new SyncInResultObject();
		siro.setJobId(jobId);
		siro.setLineNum(new Long(pltId));

		// Without a parent repo name, the result carries only the job id and line number.
		if (parentRepoName != null) {
			siro = SyncInResultObject.getParentItemInfo(siro, parentRepoName, actionValues, conn);
		}

		return siro;
	}

	private static String syncInConfigGetTaxNodeValue(BimportConfigDetail icd, String taxNodeValue, SyncInResultObject siro) throws Exception {
		String taxNode = "";

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());

		String typeCode = icd.getExtendedImportTypeCode();

		// A null extended import type code throws here. Codes other than 1 to 4 give an empty tax
		// node.
		if (typeCode.equals("2")
				|| typeCode.equals("4")) {
			// get from parent
			// ***
			taxNode = siro.getTaxNode();

		} else if (typeCode.equals("1")
				|| typeCode.equals("3")) {
			taxNode = taxNodeValue;
		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId() + " taxNode: " + taxNode);

		return taxNode;
	}

	/**
	 * Stores one row and reports the counts. An update counts every item id the handler returns,
	 * so one row can update several items. An insert counts one. Any other action leaves both
	 * counts at zero. Every exception is logged and written to the log instead of thrown, and in
	 * that case the counts are zero.
	 */
	private InsertOrUpdateCount syncInConfigProcessRow(MasterDetailObject mdo, HashMap<Long, String> priKeyNames,
			HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues,
			BimportConfigDetail icd, boolean allNullPkValues, boolean performDuplicateCheckIfNullPk, String itemWhere, Connection conn,
			ArrayList<String> nonPriKeyNames, List<BitemSecurity> itemSecurityList, boolean carryForward, Date effectiveDate,
			boolean allowEventHandler, int savedSetOnlyInd, int performPKColUpdateInd, int performSequenceGenInd, Bjob thisJob, Long savedSetId,
			Session session, PrintWriter logFileWriter, PrintWriter errorFileWriter, int rowNum, String autoSeqColName,
			HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap, SyncInResultObject siro, boolean createOnly,
			int autoGtinInd, String pkgInd, String gtinPrefix, int tpId, int csId, boolean isUccnetProfile) throws Exception {

		int numInserts = 0;
		int numUpdates = 0;
		int updateOrInsert = 0;
		ArrayList<String> mediaAttrList = null;
		boolean useAlternateKeys = false;
		UpdateOrInsertResult result = new UpdateOrInsertResult();
		InsertOrUpdateCount iouc = new InsertOrUpdateCount();

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());
		HashMap<String, String> batchPriKeyValues = new HashMap<String, String>(300);

		try {

			ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(thisJob.getJobId());

			long startTime = System.currentTimeMillis();

			boolean canInsert = true;

			HashMap<String, String> joinColFnames = new HashMap<String, String>();

			result = secondTimeSyncInHandleUpdatedItem(conn, itemWhere, mdo.getMasterRepository(), priKeyNames, priKeyValues, nonPriKeyNames,
					nonPriKeyValues, syncOptionInds, canInsert, mediaAttrList, bsession, thisJob, savedSetId, useAlternateKeys,
					mdo, itemSecurityList, allowEventHandler, savedSetOnlyInd, performPKColUpdateInd, performSequenceGenInd,
					performDuplicateCheckIfNullPk, itemStateCols, configDefaultValuesMap, createOnly, new HashMap<>(),
					importOpts, null, null, null, session, null, autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile,
					joinColFnames, autoSeqColName, batchPriKeyValues);

			logger.log(Level.FINE, "update item time:" + (System.currentTimeMillis() - startTime));

			updateOrInsert = result.getAction();

			ArrayList<CustomRepositoryItem> createdItemList = result.getItemList();
			ArrayList<Long> createdItemIdList = result.getItemIdList();

			String updateOrInsertStr = "Insert";

			// Falls back to "OK" when the config key is not set.
			String syncInResultOkStatus = env.getConfig("sync.in.result.validateInput.status.ok", "OK");
			// action 0 = update, 1 = insert
			if (updateOrInsert == 0) {
				numUpdates += createdItemIdList.size();

				updateOrInsertStr = "Update";
				iouc.setUpdateCount(numUpdates);
			} else if (updateOrInsert == 1) {

				numInserts++;
				iouc.setInsertCount(numInserts);
			}

			Long linkRelId = new Long(getLinkRelId(icd, session, bsession));

			makeSyncInResultEntry(conn, createdItemList, thisJob.getJobId(), rowNum, updateOrInsertStr, autoSeqColName, syncInResultOkStatus,
					null, mdo.getMasterRepository().getName(), linkRelId, null, siro, priKeyNames, priKeyValues);

		} catch (Exception e) {
			if (e instanceof CatalogException) {
				logger.log(Level.SEVERE, "Error during StoreItem: " + (((CatalogException) e).getFirstLastMessage()));
				writeLog("Error during StoreItem: " + (((CatalogException) e).getFirstLastMessage()));
			}

			else {
				logger.log(Level.SEVERE, "Error during StoreItem: " + e.getMessage());
				writeLog("Error during StoreItem: " + e.getMessage());
			}
		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());
		return iouc;

	}

	/**
	 * Finds the item map key that equals autoGenColName while ignoring case, and stops at the
	 * first match. Returns null when there is no match, the value is null, or an argument is null.
	 */
	private static String getAutoGeneratedValue(CustomRepositoryItem item, String autoGenColName) throws Exception {

		String value = null;
		if (autoGenColName != null && item != null && item.getItemMap() != null) {

			boolean found = false;

			for (Iterator<String> iter = item.getItemMap().keySet().iterator(); iter.hasNext() && !found;) {
				String key = iter.next();
				if (key.equalsIgnoreCase(autoGenColName)) {
					found = true;
					CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(key);
					if (cfav != null) {
						value = cfav.getValue();
					}
				}
			}
		}

		return value;
	}

	/**
	 * This is a linear search by import config detail id. Returns null when the map is null or
	 * holds no such detail.
	 */
	private static ICDNodeObj findIcdInOrderMap(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {

		ICDNodeObj retVal = null;

		if (icdOrderMap != null) {

			boolean found = false;

			for (Iterator<Long> iter = icdOrderMap.keySet().iterator(); iter.hasNext() && !found;) {
				Long num = iter.next();
				ICDNodeObj aNode = icdOrderMap.get(num);

				if (aNode.icd.getImportConfigDetailId().intValue() == icd.getImportConfigDetailId().intValue()) {
					found = true;
					retVal = aNode;
				}
			}
		}

		return retVal;
	}

	private static String getParentRepoName(BimportConfigDetail icd) {

		String parentName = null;

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());

		if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
			// Only the first link in the collection's iteration order is used. With several links,
			// that order decides which parent repo is returned.
			BimportConfigLink icl = (BimportConfigLink) icd.getBimportConfigLinks().toArray()[0];
			BlinkRelationship lr = icl.getBlinkRelationship();
			parentName = lr.getBmasterRepository().getName();
		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());

		return parentName;
	}

}
