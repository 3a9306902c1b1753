package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();

	protected static AdminFacade adminFacade = AdminFacade.getNewInstance();

	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();

	protected Bsession bsession;

	/**
	 * Handles one incoming row on a repeat sync-in. It looks the row up by its primary-key values,
	 * then updates the matched items, only adds them to the saved set, or inserts a new item. The
	 * action code comes back in the result. -2 means an insert was not allowed, -3 means a match
	 * was found under createOnly, and -5 means no usable key values. -6 means alternate keys were
	 * used without a mapped key, -7 means the user is not the owner, and -8 means the user lacks
	 * security-context permission. 1 means an insert, or an item left without an id, and 2 means
	 * the data was unchanged. The item list holds the items that were touched or rejected.
	 */
	protected UpdateOrInsertResult secondTimeSyncInHandleUpdatedItem(Connection conn, String itemWhere,
			BmasterRepository masterRep, HashMap<Long, String> priKeyColNames, HashMap<String, String> priKeyValues,
			ArrayList<String> nonPriKeyColList, HashMap<String, String> nonPriKeyValues,
			HashMap<String, Long> syncOptionIndMap, boolean canInsert, ArrayList<String> mediaAttrList,
			Bsession currentBsession, Bjob thisJob, Long savedSetId, boolean useAlternateKeys, MasterDetailObject mdo,
			List<BitemSecurity> itemSecurityList, boolean allowEventHandler, int savedSetOnlyInd,
			int performPKColUpdateInd, int performSequenceGenInd, boolean performDuplicateCheckIfNullPk,
			HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap, boolean createOnly,
			HashMap<String, String> clearValues, ImportOptionsObj importOptions, List<BruleMapping> preSaveRuleList,
			HashMap<Long, SimpleDateFormat> dfMap, PreparedStatement savedSetSt, Session session,
			HashMap<String, Long> userGroupNameToIdMap, int autoGtinInd, String pkgInd, String gtinPrefix, int tpId,
			int csId, boolean isUccnetProfile, HashMap<String, String> joinColFnames, String autoSeqColName,
			HashMap<String, String> batchPriKeyValues) throws Exception {

		Long jobId = thisJob.getJobId();
		String msgId = env.getConfig("dsn.syncData.defaultMsgId");
		ResultSet rs3 = null;

		long startTime = System.currentTimeMillis();

		String transId = env.getConfig("dsn.syncData.defaultTransId");

		int returnValue = 0;

		String basicInd = SyncInJobSetting.getInstance().getBasicInd(jobId);
		boolean doInsert = false;
		int keepValuesInd = 0;
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();

		String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");
		PreparedStatement st3 = null;
		String mediaZipFileName = SyncInJobSetting.getInstance().getMediaZipFileName(jobId);
		String keepValuesSyncIn = SyncInJobSetting.getInstance().getKeepValuesSyncIn(jobId);
		boolean permissionToInsert = SyncInJobSetting.getInstance().getPermissionToInsert(jobId);
		boolean isDeduplication = SyncInJobSetting.getInstance().getIsDeduplicationImport(jobId);
		HashMap<Long, AttrSecurityObject> attrSecurityMap = SyncInJobSetting.getInstance().getAttrSecurityMap(jobId);
		OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = SyncInJobSetting.getInstance()
				.getOwnerFmtAttrCodeSetMap(jobId);
		HashMap<String, Long> curUserGroupNameToIdMap = SyncInJobSetting.getInstance()
				.getCurUserGroupNameToIdMap(jobId);

		CustomRepositoryItem item = new CustomRepositoryItem();
		boolean needToRetrieveItemSecurityList = false;

		UpdateOrInsertResult result = new UpdateOrInsertResult();
		try {
			boolean priKeysHaveNull = priKeyValuesContainsNulls(priKeyValues);
			keepValuesInd = getIntValue(keepValuesSyncIn);
			Bsession userSession = getUserSession(currentBsession);

			// get count of records in database that match the select statement
			// in repository item table
			String repositoryItemTableName = "B_MASTER_REPOSITORY_ITEM";
			// Alternate-key and deduplication lookups read the per-repository snapshot table, for
			// example B_SNAPSHOT_7 for repository 7. Only the base item table is filtered by
			// REPOSITORY_ID below.
			if (useAlternateKeys || isDeduplication) {
				repositoryItemTableName = new StringBuilder().append("B_SNAPSHOT_")
						.append(masterRep.getMasterRepositoryId().intValue()).toString();
			}
			MasterRepositoryObject masterRepObj = new MasterRepositoryObject(masterRep);
			// A null or empty mapping list falls back to the one from the master detail object.
			if (masterRepObj.getRepositoryFmtAttrMappingList() == null) {
				masterRepObj.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
			} else if (masterRepObj.getRepositoryFmtAttrMappingList().size() == 0) {
				masterRepObj.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
			}

			if (itemWhere.length() > 0) {
				String additionalWhereClause = SyncInJobSetting.getInstance().getAdditionalWhereClause(jobId);
				if (priKeysHaveNull)
					itemWhere = rewriteWhereClauseForNullPKeys(priKeyColNames, priKeyValues, itemWhere);
				// Deduplication replaces the whole clause, including any null-key rewrite just
				// made.
				if (isDeduplication)
					itemWhere = "ITEM_ID = ?";
				String itemSql = new StringBuilder().append(" from ").append(repositoryItemTableName).append(" WHERE ")
						.append(itemWhere).toString();
				String sql = new StringBuilder().append("SELECT count(*) from ").append(repositoryItemTableName)
						.append(" WHERE ").append(itemWhere).toString();
				if (!useAlternateKeys && !isDeduplication) {
					itemSql = new StringBuilder(String.valueOf(itemSql)).append(" AND REPOSITORY_ID = ")
							.append(masterRep.getMasterRepositoryId().intValue()).toString();
					sql = new StringBuilder(String.valueOf(sql)).append(" AND REPOSITORY_ID = ")
							.append(masterRep.getMasterRepositoryId().intValue()).toString();
				}
				// The additional clause is appended verbatim, so it must carry its own leading
				// connector.
				sql = new StringBuilder(String.valueOf(sql)).append(additionalWhereClause).toString();
				st3 = conn.prepareStatement(sql);
				Iterator<Long> iterP = priKeyColNames.keySet().iterator();
				int pIndex = 0;
				String thisPriKeyStr = "";
				// Only keys with a real value get a placeholder, so pIndex advances just for them.
				// Blank keys, null keys and the text "null" are skipped, to line up with the
				// rewritten null-key clause. The key string still includes every key. For example,
				// key 1 = "ABC" and key 2 = null gives "PK1ABCPK2null".
				while (iterP.hasNext()) {
					Long pKeyNum = iterP.next();
					String pkVal = priKeyValues.get(priKeyColNames.get(pKeyNum));

					thisPriKeyStr = new StringBuilder(String.valueOf(thisPriKeyStr)).append("PK")
							.append(pKeyNum.intValue()).append(pkVal).toString();
					if (pkVal != null && !pkVal.equalsIgnoreCase("null") && pkVal.trim().length() > 0) {
						pIndex++;
						secondTimeSyncInHandleUpdateSetParms(useAlternateKeys, st3, pIndex, pkVal,
								priKeyColNames.get(pKeyNum), dfMap.get(pKeyNum));
					}
				}
				rs3 = st3.executeQuery();
				if (rs3.next()) {
					long cnt = rs3.getLong(1);
					// These are closed again after the block and in finally. Calling close on an
					// already-closed JDBC ResultSet or Statement has no effect.
					rs3.close();
					st3.close();
					// The database has no match, but an earlier row in this run already recorded
					// the same key string (see the put after the query). The row is treated as
					// existing, and callExecuteBatchForBmriSQL runs before the item is retrieved.
					if (cnt == 0L && batchPriKeyValues.containsKey(thisPriKeyStr)) {
						cnt = 1L;
						callExecuteBatchForBmriSQL(conn);
					}
					if (cnt > 0L) {
						logger.fine(new StringBuilder().append("count =").append(cnt).toString());
						if (!createOnly) {
							logger.log(Level.FINE,
									new StringBuilder().append("...update ").append(cnt)
											.append(" existing Item(s); savedSetOnlyInd = ").append(savedSetOnlyInd)
											.toString());

							HashMap<Long, String> getItemPriKeysMap = new HashMap<Long, String>();
							Iterator<Long> iterPK = priKeyColNames.keySet().iterator();
							while (iterPK.hasNext()) {
								Long p = iterPK.next();
								// Keys whose value counts as a null sequence are left out of the
								// lookup. If none remain, nothing is retrieved and the code is -5.
								if (!DataAccessHelper.isNullSequence(priKeyColNames.get(p),
										priKeyValues.get(priKeyColNames.get(p)))) {
									getItemPriKeysMap.put(p, priKeyValues.get(priKeyColNames.get(p)));
								}
							}
							if (getItemPriKeysMap == null || getItemPriKeysMap.size() == 0) {
								returnValue = -5;
							} else {

								ArrayList<CustomRepositoryItem> existingItemList = retrieveItemList(getItemPriKeysMap,
										masterRepObj, useAlternateKeys, priKeyColNames, currentBsession, session,
										basicInd);
								if (existingItemList != null && existingItemList.size() > 0) {
									for (Iterator<CustomRepositoryItem> iter1 = existingItemList.iterator(); iter1
											.hasNext();) {
										item = iter1.next();
										Bsession thisJobUserSession = getJobUserSession(currentBsession, thisJob);
										if (!DataAccessHelper.userHasSecurityContextItemPermission(thisJobUserSession,
												item)) {
											// returnValue is a single code, so with several
											// matched items the code from the last item processed
											// wins.
											returnValue = -8;
											itemList.add(item);
										} else {
											if (savedSetOnlyInd == 1) {
												savedSetFacade.addItemToSavedSet(item, savedSetId, currentBsession);
												itemList.add(item);
											} else {
												boolean isOwner = true;
												String importTaxAttrVal = null;
												String dbTaxAttrVal = null;
												// The ownership check runs only when the two owner
												// values are both present and differ, compared
												// case-insensitively. In every other case the user
												// is treated as the owner.
												if (repositoryItemFacade.needCheckOwnerEditPermision(masterRepObj,
														userSession)) {
													BformatAttr ownerFmtAttr = masterRepObj.getOwnerFmtAttr();
													importTaxAttrVal = getOwnerFmtAttrVal(nonPriKeyValues, ownerFmtAttr);
													dbTaxAttrVal = getOwnerFmtAttrVal(item.getItemMap(), ownerFmtAttr);
													if (importTaxAttrVal != null && dbTaxAttrVal != null) {
														if (!dbTaxAttrVal.equalsIgnoreCase(importTaxAttrVal)) {
															isOwner = repositoryItemFacade
																	.isCurItemTaxOwnerMatchUserId(dbTaxAttrVal,
																			ownerFmtAttrCodeSetMap,
																			curUserGroupNameToIdMap, userSession);
															if (!isOwner) {
																returnValue = -7;
																itemList.add(item);
															}
														}
													}

												}

												if (isOwner) {
													boolean proceed = true;
													// If checkForChangedData returns false, the item is
													// neither stored nor added to the list, and the code
													// is 2.
													if (importOptions.getCheckForChangedDataRepoInList()) {
														proceed = checkForChangedData(item.getItemMap(), nonPriKeyValues,
																autoSeqColName);
														if (!proceed) {
															returnValue = 2;
														}
													}
													if (proceed) {

														if (item.getMasterDetailObject() == null) {
															item.setMasterDetailObject(mdo);
														}
														if (performPKColUpdateInd == 0) {
															item.setPerformPKColUpdate(false);
														}
														if (performSequenceGenInd == 0) {
															item.setPerformSequenceGen(false);
														}

														// new Long(String) throws NumberFormatException when
														// PLT_ITEM_ID is absent or not numeric. The
														// exception is logged and rethrown by the catch
														// below.
														Long pltId = new Long(nonPriKeyValues.get("PLT_ITEM_ID"));
														item = updateItemStateValues(item, pltId, itemStateCols, jobId,
																currentBsession);
														if (item.getItemId() == null) {
															returnValue = 1;
														}

														HashMap<String, String> changedElements = new HashMap<String, String>();
														List<RepositoryItemDiff> diffList = constructDiffList(
																item.getItemMap(), nonPriKeyValues, preSaveRuleList);

														// The imported owner value takes precedence, and the
														// stored value is used when the import has none.
														String taxVal = importTaxAttrVal == null ? dbTaxAttrVal
																: importTaxAttrVal;
														HashMap<String, CustomFormatAttrValue> itemMap = updateItemAttrValues(
																item.getItemMap(), nonPriKeyValues, syncOptionIndMap,
																mediaAttrList, mdo, keepValuesInd, clearValues,
																changedElements, importOptions, conn, userSession,
																attrSecurityMap, userGroupNameToIdMap, taxVal,
																ownerFmtAttrCodeSetMap, joinColFnames);

														boolean shouldContinue = calculateContinue(importOptions,
																changedElements);

														// When calculateContinue is false, the item is left
														// unsaved and is not returned in the list.
														if (shouldContinue) {
															addDamLinkParentRepoId(jobId, itemMap);

															HashMap<String, String> attrDefaultOverrideMap = SyncInJobSetting
																	.getInstance().getAttrDefaultOverrideMap(jobId);
															HashMap<String, String> overrideDefaultValuesMap = constructOverrideDefaultValuesMap(
																	jobId, attrDefaultOverrideMap);

															// add
															// configuration
															// default
															// values and
															// allow_config_overide_
															// values if any
															itemMap = setDefaultValues(itemMap,
																	overrideDefaultValuesMap, configDefaultValuesMap,
																	attrDefaultOverrideMap);

															itemMap = handlePreSaveRules(itemMap, preSaveRuleList, mdo,
																	session, conn, diffList);

															long start = System.currentTimeMillis();

															// Basic mode "1" uses the limited update. Any other
															// value uses the full import store with security and
															// event handling.
															if ("1".equals(basicInd)) {
																item = repositoryItemFacade.updateItemLimited(item,
																		currentBsession);
																logger.log(Level.FINE,
																		new StringBuilder()
																				.append("updateItemLimited time:")
																				.append(System.currentTimeMillis()
																						- start)
																				.toString());
															} else {
																logger.log(Level.FINE,
																		new StringBuilder().append("storeItem itemId: ")
																				.append(item.getItemId()).toString());
																item = repositoryItemFacade.storeItemForImport(item,
																		false, allowEventHandler, mediaZipFileName,
																		itemSecurityList,
																		needToRetrieveItemSecurityList, userSession,
																		true);
																logger.log(Level.FINE,
																		new StringBuilder().append("storeItem time:")
																				.append(System.currentTimeMillis()
																						- start)
																				.toString());
															}

															// The statement takes the saved set id and the item
															// id twice each. Rows are only added to the batch
															// here; this method does not execute it.
															if (savedSetId != null) {
																savedSetSt.setLong(1, savedSetId.longValue());
																savedSetSt.setLong(2, item.getItemId());
																savedSetSt.setLong(3, savedSetId.longValue());
																savedSetSt.setLong(4, item.getItemId());
																savedSetSt.addBatch();
															}

															if (item.getStoreItemActionUndertaken())
																writeLog(new StringBuilder().append("INFO: ")
																		.append(getPriKeyString(priKeyValues,
																				priKeyColNames, conn))
																		.append(": ")
																		.append(item.getStoreItemActionUndertakenMsg())
																		.toString());
															itemList.add(item);
														}
													}
												}
											}
										}
									}
								}
							}
						} else {
							returnValue = -3;
						}

					} else if (canInsert) {
						// With alternate keys and a sequence key, an insert always proceeds. If
						// the sequence column is mapped, its F_<formatAttrId> value (for example
						// F_12) is set to null. Without a sequence key, the primary key must be
						// mapped, otherwise the code is -6.
						if (useAlternateKeys) {
							BformatAttr sequencePriKey = EPIMUtility.thisRepositoryHasSequencePrimaryKey(masterRepObj);
							if (sequencePriKey != null) {
								if (sequencePriKeyIsMapped(sequencePriKey, nonPriKeyColList)) {
									doInsert = true;
									String seqFname = new StringBuilder().append("F_")
											.append(sequencePriKey.getFormatAttrId().intValue()).toString();
									nonPriKeyValues.put(seqFname, null);
								} else {
									doInsert = true;
								}

							} else {// allow insert if primary key is mapped
								if (!priKeyIsMapped(masterRepObj, nonPriKeyColList, priKeyColNames)) {
									doInsert = false;
									returnValue = -6;
								} else {
									doInsert = true;
								}
							}
						} else {
							doInsert = true;
						}
						// The row is about to be inserted as new, so the duplicate check is turned
						// off for the new item.
						performDuplicateCheckIfNullPk = false; // do not need
																// to check
																// for
																// duplicates if
																// about to
																// insert a new
																// record

					} else {
						logger.log(Level.FINE, "...NOT inserting new Item due to addItemsIndicator");
						returnValue = -2;
					}
				}
				// Records the key for every looked-up row, matched or not, so a repeat of the same
				// key later in the run takes the existing-item path.
				batchPriKeyValues.put(thisPriKeyStr, thisPriKeyStr);
				if (rs3 != null)
					rs3.close();
				if (st3 != null) {
					st3.close();
				}
			} else {
				// An empty where clause means no lookup at all, and the row goes straight to
				// insert when allowed.
				if (canInsert) {
					doInsert = true;
					performDuplicateCheckIfNullPk = false; // do not need to
															// check for
															// duplicates if
															// about to insert a
															// new record
				} else {
					if (!canInsert) {
						logger.log(Level.FINE, new StringBuilder().append(
								"...Attempt to insert disallowed due to user permissions: ").append(getPriKeyString(
										priKeyValues, priKeyColNames, conn)).toString());
						returnValue = -2;
					}
				}
			}
			// In saved-set-only mode, reaching doInsert means no existing item matched. Nothing is
			// inserted, a warning is logged, and the code is 1.
			if (savedSetOnlyInd == 1 && doInsert) {
				logger.log(Level.FINE,
						new StringBuilder().append("...savedSetOnlyInd = 1, BUT did not find item to put into savedSet: ")
								.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).toString());
				writeLog(new StringBuilder().append("WARNING: ")
						.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).append(" not found in repository")
						.toString());
				returnValue = 1;
			} else if (savedSetOnlyInd == 0 && doInsert) {
				// permissionToInsert is a separate repository-level check from canInsert. Both
				// must pass before an item is created.
				if (!permissionToInsert) {
					logger.log(Level.FINE,
							new StringBuilder()
									.append("...user does not have permission to insert data into this repository: ")
									.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).toString());
					writeLog(new StringBuilder()
							.append("WARNING: user does not have permission to insert data into this repository.  ")
							.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).toString());
					returnValue = -2;
				} else {
					// insert new record
					logger.log(Level.FINE, "...insert new Item");
					returnValue = 1;
					item = new CustomRepositoryItem();
					item.setPerformDuplicateItemCheck(performDuplicateCheckIfNullPk);
					item.setIsMasterRepItem(true);
					// Fixed starting state for every new item created by sync-in.
					item.setHasErrorInd(new Long(0L));
					item.setIsDuplicate(new Long(0L));
					item.setRecordState(new Long(1L));
					item.setMessageId(msgId);
					item.setProductionState(new Long(0L));
					item.setRepositoryId(masterRep.getMasterRepositoryId());
					item.setStateUpdateMsg(stateUpdateMsg);
					item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
					item.setWorkflowState(new Long(0L));
					item.setSyncAction(new Long(0L));
					item.setTransactionId(transId);
					item.setFromSyncInAction(true);
					item.setMasterDetailObject(mdo);
					item = updateItemStateValues(item, new Long(nonPriKeyValues.get("PLT_ITEM_ID")),
							itemStateCols, jobId, currentBsession);
					// insert with nonPriKeys
					HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
					HashMap<String, String> attrDefaultMap = SyncInJobSetting.getInstance().getAttrDefaultMap(jobId);
					HashMap<String, String> attrDefaultOverrideMap = SyncInJobSetting.getInstance()
							.getAttrDefaultOverrideMap(jobId);
					BformatAttr ownerFmtAttr = null;
					String importTaxAttrVal = null;
					if (repositoryItemFacade.needCheckOwnerEditPermision(masterRepObj, userSession)) {
						ownerFmtAttr = masterRepObj.getOwnerFmtAttr();
						importTaxAttrVal = getOwnerFmtAttrVal(nonPriKeyValues, ownerFmtAttr);
					}

					// GS1 item seq attrs.
					addSequenceAttribute(priKeyValues, nonPriKeyValues, priKeyNames, masterRepObj, autoGtinInd, pkgInd,
							gtinPrefix, tpId, csId, isUccnetProfile, conn);
					itemMap = setNonPriKeyValues(itemMap, nonPriKeyColList, nonPriKeyValues, mediaAttrList, attrDefaultMap,
							attrDefaultOverrideMap, jobId, userSession, attrSecurityMap, userGroupNameToIdMap,
							importTaxAttrVal, ownerFmtAttrCodeSetMap, joinColFnames);
					// insert with priKey values
					itemMap = setPriKeyValues(itemMap, priKeyColNames, priKeyValues, attrDefaultMap, attrDefaultOverrideMap);
					// add configuration default values and allow_config_overide_
					// values if any.
					itemMap = setDefaultValues(itemMap, attrDefaultMap, configDefaultValuesMap, attrDefaultOverrideMap);

					addDamLinkParentRepoId(jobId, itemMap);

					// A new item has no previous values, so no diff list is passed to the pre-save
					// rules.
					itemMap = handlePreSaveRules(itemMap, preSaveRuleList, mdo, session, conn, null);
					item.setItemMap(itemMap);
					item.setCreatedBy(thisJob.getUserId().intValue());
					item.setCreatedByLogin(adminFacade.getUserLogin(thisJob.getUserId(), conn));
					item.setSecurityContextValue(bsession.getSecurityContextValue());

					item = repositoryItemFacade.storeItemForImport(item, false, allowEventHandler, mediaZipFileName,
							itemSecurityList, needToRetrieveItemSecurityList, userSession, true);
					if (item.getStoreItemActionUndertaken())
						writeLog(new StringBuilder().append("INFO: ")
								.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).append(": ")
								.append(item.getStoreItemActionUndertakenMsg()).toString());
					itemList.add(item);
				}
			}

		} catch (Exception e) {
			logger.severe(new StringBuilder("secondTimeSyncInHandleUpdatedItem exception:").append(e.getMessage())
					.toString());
			throw e;
		} finally {
			if (rs3 != null)
				rs3.close();
			if (st3 != null) {
				st3.close();
			}
		}
		logger.fine(new StringBuilder("secondTimeSyncInHandleUpdatedItem exit time:")
				.append(System.currentTimeMillis() - startTime).toString());
		result.setAction(returnValue);
		result.setItemList(itemList);
		return result;
	}
}
