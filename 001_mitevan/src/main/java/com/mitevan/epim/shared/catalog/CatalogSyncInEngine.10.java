package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Writes sync-in batch items into the master repository snapshot, saved sets and result tables,
 * then runs the insert and update triggers.
 */
public class CatalogSyncInEngine
{
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
		
	protected Bsession bsession;

	/**
	 * Passed through to every result entry made by this engine.
	 */
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
		
	/*
	 * This will go and do the sql insert or update into snapshot and then run the triggers.
	 */
	private void doSnapshotAndTriggers(MasterDetailObject mdo,
			Long jobId, Long batchId, Connection conn, 
			ArrayList<Long> pltIdList, HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache, HashMap<Long, Long> pltUpdatedItemIdMap,
			boolean triggerExternalFunction, BimportConfigDetail icd, BimportConfig ic, 
			HashMap<Long, HashMap<Long, ParentValueInfo>> parentAutoGenValueMap, 
			String autoSeqColName, String taxNodeToStore, Long savedSetId, Session session) throws Exception
	{		
		HashMap<Long, Object> snapshotColumnDataMap = new HashMap<Long, Object>(500);
		HashMap<String, String> snapColumnDataMap = new HashMap<String, String>(500);
		HashMap<String, String> keyValueColumnDataMap = new HashMap<String, String>(100);
		HashMap<String, String> keyValueRestrictedNameMap = new HashMap<String, String>(100);
		HashMap<String, Long> keyValueColumnSeqMap = new HashMap<String, Long>(100);
		HashMap<String, String> languageColDataMap = new HashMap<String, String>(100);
		
		Long masterRepoId = mdo.getMasterRepository().getMasterRepositoryId();
		String masterRepoName = mdo.getMasterRepository().getName();
		String parentRepoName = SyncInJobSetting.getInstance().getParentRepoName(jobId);
	
		//
		// variables for syncIn result purposes
		//
		boolean shouldMakeSIROentry = false;
		// The status recorded on every result entry, "OK" unless configured.
		String syncInResultOkStatus = env.getConfig("sync.in.result.validateInput.status.ok", "OK");
		ArrayList<PreparedStatement> siroUpdatePKstList = null;
		PreparedStatement siroInsertSt = null;
		PreparedStatement savedSetSt = null;
		PreparedStatement snapSt = null;
		Long icdId = null;
		
		long timeQuery0 = System.currentTimeMillis();
		long timeQuery5 = 0l;
		try
		{
			// result entries are only made when the import config covers more than one repository
			if(icd != null && icd.getImportConfigDetailId() != null && getNumImportConfigRepos(ic) > 1)
			{
				icdId = icd.getImportConfigDetailId();
				shouldMakeSIROentry = true;
				siroUpdatePKstList = constructSiroUpdatePKstList(conn);
				siroInsertSt = constructSiroInsertSt(conn);
			}

			StringBuilder sb1 = new StringBuilder();
			// For example, jobId 12 and batchId 3 give B_SYNCIN_BATCH_12_3. It maps each pltId to
			// the item id generated for that batch.
			sb1.append("B_SYNCIN_BATCH").append("_").append(jobId.longValue()).append("_").append(batchId.longValue());
			String generatedItemIdTableName = sb1.toString();
			 
			HashMap<Long, Long> pltItemIdMap =	getGeneratedItemIdMap(conn, generatedItemIdTableName);
			long timeQuery1 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time1=" + timeQuery1 + "ms");

			StringBuilder sb2 = new StringBuilder();
			sb2.append("B_SYNCIN_BATCH_HISTORY").append("_").append(jobId.longValue()).append("_").append(batchId.longValue());
			String generatedItemHistoryIdTableName = sb2.toString();
			 
			// Maps item ids to history ids. Only the update triggers use it.
			HashMap<Long, Long> itemItemHistoryIdMap =	getGeneratedItemHistoryIdMap(conn, generatedItemHistoryIdTableName);
			long timeQuery2 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time2=" + timeQuery2 + "ms");
			
			long timeQuery3 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time3=" + timeQuery3 + "ms");
			
			//
			// Prepare to insert data into snapshot
			//
			List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(masterRepoId, bsession);
			MasterRepositoryObject mro=repositoryFacade.getMasterRepository(masterRepoId, bsession);
			HashMap<Long, Long> snapColPositionMap = new HashMap<Long, Long>();
			
			// Fills snapColPositionMap with each column's parameter position. The merge values for
			// every item are bound through that map.
			String snapSql = repositoryItemFacade.composeSnapshotMergeSQL(mro, snapshotFmtAttrMappingList, snapColPositionMap);
			snapSt=conn.prepareStatement(snapSql);
			
			boolean anyInserts = false, anyUpdates = false;

			boolean needPublishItemTopicMsgFlag = false;
			if(env.isAmpqItemTopicMsgEnabled())
			{
				// Publishing applies to every repository when the "allrepositories" key is
				// present, and otherwise only to repositories named in the map.
				if(env.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories")!=null || env.getAmpqItemStoreTopicMsgRepoNameMap().get(mro.getMasterRepository().getName())!=null)
				{
					needPublishItemTopicMsgFlag = true;
				}
			}
			RecordMsgDetailObj recordMsgDetailObj = null;
			ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();

			for(Long pltId: pltIdList)
			{
				//
				// if dealing with saved set, prepare its statement once
				//
				if(savedSetId != null && savedSetSt == null)
				{
					savedSetSt = constructSavedSetForInsertsSt(conn);
				}

				Long newItemId = pltItemIdMap.get(pltId);

				// A pltId with no row in the generated-id table is not an insert and is skipped
				// here. Updates come only from the keys of pltUpdatedItemIdMap.
				if(newItemId != null)
				{
					anyInserts = true;
					ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);

					// Failures are caught per pltId, so one bad record does not stop the batch.
					// Rows already added to a batch for that pltId stay in it.
					try
					{
						if(itemList != null)
						{
							for (CustomRepositoryItem cri : itemList)
							{
								snapshotColumnDataMap.clear();
								snapColumnDataMap.clear(); 
								keyValueColumnDataMap.clear();
								keyValueRestrictedNameMap.clear();
								keyValueColumnSeqMap.clear();
								languageColDataMap.clear();
								
								// Every item cached under one pltId gets the same generated id.
								// The cached item is changed in place, so doInsertTriggers later
								// sees the new id.
								cri.setItemId(newItemId);
								Long itemId=cri.getItemId();
														
								String attrData =cri.getAttrData();

								//
								// register the new item in the saved set
								//
								if(savedSetId != null)
								{
									savedSetSt.setLong(1, savedSetId);
									savedSetSt.setLong(2, itemId);
									savedSetSt.addBatch();
								}

								//
								// Also get list of keyValue mapping
								//
								ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryItemFacade.getSnapshotKeyValueList(mdo, cri, bsession, session);

								// set up maps between columns and attr data
								repositoryItemFacade.setupSnapshotDataMaps(attrData, itemId, masterRepoId, 
										snapshotFmtAttrMappingList, repositoryFacade, snapColumnDataMap, languageColDataMap,
										keyValueFmtAttrMappingList, keyValueColumnDataMap, keyValueRestrictedNameMap, keyValueColumnSeqMap, 
										mro, conn, bsession);

								//
								// now validate.
								//
								logger.log(Level.FINE, "ready to validate: " + itemId);
								// The returned map replaces the working map, so the clear() at the
								// top of the next item acts on the map that validateSnapshotData
								// returned.
								snapshotColumnDataMap = repositoryItemFacade.validateSnapshotData(itemId, masterRepoId, snapColumnDataMap, snapshotFmtAttrMappingList, bsession);

								// Inserts bind the newly generated id. The update pass binds the
								// item's existing id instead.
								repositoryItemFacade.setSnapshotMergeStatementValues(newItemId, snapSt, snapshotColumnDataMap, snapColPositionMap, mro, keyValueColumnDataMap, keyValueColumnSeqMap);
								snapSt.addBatch();

								//
								// language rows
								//
								repositoryItemFacade.performSnapshotLanguageInsert(itemId, mro.getMasterRepository(), bsession, session, languageColDataMap, conn);

								// Key-value rows go to their own table only when the repository
								// does not keep them in the snapshot key-value column. Otherwise
								// they reach the merge through keyValueColumnDataMap.
								if (!mro.getUseSnapshotKeyValueColumn() && keyValueColumnDataMap != null && keyValueColumnDataMap.size()>0) {
									// key value rows
									repositoryItemFacade.performSnapshotKeyValueInsert(itemId, mro.getMasterRepository(), bsession, session, keyValueColumnDataMap, keyValueRestrictedNameMap, 
											keyValueColumnSeqMap, conn);
								}

								// prepare message details to be published
								if (needPublishItemTopicMsgFlag)
								{
									// Errors while building a message are logged only, so the
									// snapshot rows are unaffected.
									try
									{
										if(env.isAmpqItemStoreTopicMsgIncludeDataInd())
										{
											recordMsgDetailObj = new RecordMsgDetailObj(itemId.toString(), attrData);
											recordMsgDetailObjList.add(recordMsgDetailObj);
											if(cri.getRecordState()!=null)
											{
												recordMsgDetailObj.setRecordState(cri.getRecordState().toString());
											}
											if(cri.getProductionState()!=null)
											{
												recordMsgDetailObj.setProductionState(cri.getProductionState().toString());
											}
											if(cri.getWorkflowState()!=null)
											{
												recordMsgDetailObj.setWorkflowState(cri.getWorkflowState().toString());
											}
											// Unlike the state and datetime fields, these values
											// are converted without a null check.
											recordMsgDetailObj.setGlobalInd(String.valueOf(cri.getGlobalInd()));
											recordMsgDetailObj.setCreatedBy(String.valueOf(cri.getCreatedBy()));
											if(cri.getCreationDatetime()!=null)
											{
												recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(cri.getCreationDatetime().getTime()));
											}
											recordMsgDetailObj.setAttrLastUpdateBy(String.valueOf(cri.getAttrLastUpdateBy()));
											if(cri.getAttrLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(cri.getAttrLastUpdateDatetime().getTime()));
											}
											recordMsgDetailObj.setLastUpdateBy(String.valueOf(cri.getLastUpdateBy()));
											if(cri.getLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(cri.getLastUpdateDatetime().getTime()));
											}
										}
										else
										{
											// only the item id is sent in the message
											recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
											recordMsgDetailObjList.add(recordMsgDetailObj);
										}
									}
									catch(Exception ex)
									{
										logger.severe(ex);
									}
								}
							} // end inner for loop

							long timeQuery4 = System.currentTimeMillis() - timeQuery0;
							logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time4=" + timeQuery4 + "ms");

							// make the SYNCIN result entry if needed.
							if(shouldMakeSIROentry)
							{
								SyncInResultObject siro=null;
								// A positive import order takes parent info from the in-memory
								// parentAutoGenValueMap. Otherwise it is looked up through the
								// connection by parent repository name.
								if (icd.getImportOrderNum()!=null && icd.getImportOrderNum().intValue()>0)
								{
									siro=syncInConfigSetParentItemInfo(jobId, pltId, parentAutoGenValueMap);
								}
								else
								{
									siro = syncInConfigGetParentItemInfo(jobId, pltId, parentRepoName, conn);
								}								
								// All items of this pltId are recorded together under one INSERT
								// entry.
								makeSyncInResultEntry(conn, itemList, jobId, pltId, "INSERT", autoSeqColName, syncInResultOkStatus, 
										null, masterRepoName, icdId, taxNodeToStore, siro, priKeyNames, null, siroUpdatePKstList, siroInsertSt);
							}
							
							timeQuery5 = System.currentTimeMillis() - timeQuery0;
							logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time5=" + timeQuery5 + "ms");
						}
					}
					catch (Exception ee)
					{
						logger.log(Level.SEVERE,env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
					}
				}
			} // end outer for loop

			if (needPublishItemTopicMsgFlag)
			{
				// publish once at the end
				try
				{
					int msgBatchSize = env.getAmpqItemPromoteTopicMsgBatchSize();
					// The batch size is capped at the message count. For example, a configured 100
					// with 30 messages sends 30. An empty list passes 0.
					if(msgBatchSize>recordMsgDetailObjList.size())
					{
						msgBatchSize = recordMsgDetailObjList.size();
					}
					// The first argument is 0 for the insert pass and 1 for the update pass.
					publishSyncInItemTopicMsg(0, mro.getMasterRepository(), msgBatchSize, recordMsgDetailObjList, bsession);
				}
				catch(Exception ex)
				{
					logger.severe(ex);
				}
			}
			
			long timeQuery6 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time6=" + timeQuery6 + "ms");
			
			// after loop inserting, then execute batch and do trigger
			if(anyInserts)
			{
				executeBatchWithRetry(snapSt);
			}
			// Commits even when nothing was inserted.
			conn.commit();
			
			long timeQuery7 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time7=" + timeQuery7 + "ms");
			
			long timeQuery6a = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time6a=" + timeQuery6a + "ms");

			//
			// execute any saved set rows if added
			//
			if(savedSetSt != null)
			{
				executeBatchWithRetry(savedSetSt);
				// Also closed again in finally, which has no effect once it is closed.
				savedSetSt.close();
			}
			conn.commit();
			
			long timeQuery7a = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time7a=" + timeQuery7a + "ms");
			
			// Triggers run only after the snapshot and saved-set rows are committed, so a trigger
			// failure does not undo them.
			doInsertTriggers(pltIdList, itemCache, pltItemIdMap, triggerExternalFunction, masterRepoName, batchId, session, conn);
			
			// Emptied so the update pass publishes only the messages it builds itself.
			if (recordMsgDetailObjList!=null)
			{
				recordMsgDetailObjList.clear();
			}
			
			if(pltUpdatedItemIdMap != null && pltUpdatedItemIdMap.size() > 0)
			{
				// Only the keys are used here. The item ids come from the cached items themselves.
				for(Long pltId: pltUpdatedItemIdMap.keySet())
				{
					try
					{
						// now do the snapshot updates
						ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);
						if(itemList != null)
						{
							// anyUpdates is set only when at least one updated pltId has cached
							// items, so the update batch runs only in that case.
							anyUpdates = true;
							for (CustomRepositoryItem cri : itemList)
							{
								Long itemId = cri.getItemId();
								String attrData =cri.getAttrData();

								snapshotColumnDataMap.clear();
								snapColumnDataMap.clear(); 
								keyValueColumnDataMap.clear();
								keyValueRestrictedNameMap.clear();
								keyValueColumnSeqMap.clear();
								languageColDataMap.clear();

								//
								// Also get list of keyValue mapping
								//
								ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryItemFacade.getSnapshotKeyValueList(mdo, cri, bsession, session);
								// set up maps between columns and attr data
								repositoryItemFacade.setupSnapshotDataMaps(attrData, itemId, masterRepoId, 
										snapshotFmtAttrMappingList, repositoryFacade, snapColumnDataMap, languageColDataMap,
										keyValueFmtAttrMappingList, keyValueColumnDataMap, keyValueRestrictedNameMap, keyValueColumnSeqMap, 
										mro, conn, bsession);

								//
								// now validate.
								//
								logger.log(Level.FINE, "ready to validate: " + itemId);
								snapshotColumnDataMap = repositoryItemFacade.validateSnapshotData(itemId, masterRepoId, snapColumnDataMap, snapshotFmtAttrMappingList, bsession);

								repositoryItemFacade.setSnapshotMergeStatementValues(itemId, snapSt, snapshotColumnDataMap, snapColPositionMap, mro, keyValueColumnDataMap, keyValueColumnSeqMap);
								snapSt.addBatch();

								//
								// language rows
								//
								repositoryItemFacade.performSnapshotLanguageInsert(itemId, mro.getMasterRepository(), bsession, session, languageColDataMap, conn);

								if (!mro.getUseSnapshotKeyValueColumn() && keyValueColumnDataMap != null && keyValueColumnDataMap.size()>0) {
									// key value rows
									repositoryItemFacade.performSnapshotKeyValueInsert(itemId, mro.getMasterRepository(), bsession, session, keyValueColumnDataMap, keyValueRestrictedNameMap, 
											keyValueColumnSeqMap, conn);
								}

								// prepare message details to be published
								if (needPublishItemTopicMsgFlag)
								{
									try
									{
										if(env.isAmpqItemStoreTopicMsgIncludeDataInd())
										{
											recordMsgDetailObj = new RecordMsgDetailObj(itemId.toString(), attrData);
											recordMsgDetailObjList.add(recordMsgDetailObj);
											if(cri.getRecordState()!=null)
											{
												recordMsgDetailObj.setRecordState(cri.getRecordState().toString());
											}
											if(cri.getProductionState()!=null)
											{
												recordMsgDetailObj.setProductionState(cri.getProductionState().toString());
											}
											if(cri.getWorkflowState()!=null)
											{
												recordMsgDetailObj.setWorkflowState(cri.getWorkflowState().toString());
											}
											recordMsgDetailObj.setGlobalInd(String.valueOf(cri.getGlobalInd()));
											recordMsgDetailObj.setCreatedBy(String.valueOf(cri.getCreatedBy()));
											if(cri.getCreationDatetime()!=null)
											{
												recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(cri.getCreationDatetime().getTime()));
											}
											recordMsgDetailObj.setAttrLastUpdateBy(String.valueOf(cri.getAttrLastUpdateBy()));
											if(cri.getAttrLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(cri.getAttrLastUpdateDatetime().getTime()));
											}
											recordMsgDetailObj.setLastUpdateBy(String.valueOf(cri.getLastUpdateBy()));
											if(cri.getLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(cri.getLastUpdateDatetime().getTime()));
											}
										}
										else
										{
											// only the item id is sent in the message
											recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
											recordMsgDetailObjList.add(recordMsgDetailObj);
										}
									}
									catch(Exception ex)
									{
										logger.severe(ex);
									}
								}
							} // end inner for loop

							// make the SYNCIN result entry if needed.
							if(shouldMakeSIROentry)
							{
								SyncInResultObject siro=null;
								if (icd.getImportOrderNum()!=null && icd.getImportOrderNum().intValue()>0)
								{
									siro=syncInConfigSetParentItemInfo(jobId, pltId, parentAutoGenValueMap);
								}
								else
								{
									siro = syncInConfigGetParentItemInfo(jobId, pltId, parentRepoName, conn);
								}
								// Same as the insert pass, but recorded as UPDATE.
								makeSyncInResultEntry(conn, itemList, jobId, pltId, "UPDATE", autoSeqColName, syncInResultOkStatus, 
										null, masterRepoName, icdId, taxNodeToStore, siro, priKeyNames, null, siroUpdatePKstList, siroInsertSt);
							}
						}						
					}
					catch (Exception ee)
					{
						logger.log(Level.SEVERE, env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
					}
				} // end outer for loop

				if (needPublishItemTopicMsgFlag)
				{
					// publish once at the end
					try
					{
						int msgBatchSize = env.getAmpqItemPromoteTopicMsgBatchSize();
						if(msgBatchSize>recordMsgDetailObjList.size())
						{
							msgBatchSize = recordMsgDetailObjList.size();
						}
						publishSyncInItemTopicMsg(1, mro.getMasterRepository(), msgBatchSize, recordMsgDetailObjList, bsession);
					}
					catch(Exception ex)
					{
						logger.severe(ex);
					}
				}
			}

			if(anyUpdates)
			{
				executeBatchWithRetry(snapSt);
			}
			conn.commit();
			
			// Closing a statement that is already closed has no effect under JDBC, so the second
			// close in finally is harmless.
			if (snapSt!=null)
			{
				snapSt.close();
			}
			
			long timeQuery8 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time8=" + timeQuery8 + "ms");


			doUpdateTriggers(pltIdList, itemCache, pltUpdatedItemIdMap, itemItemHistoryIdMap, triggerExternalFunction, masterRepoName, batchId, session, conn);
			
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// check and close synIn result entry if needed.
			if(siroUpdatePKstList!=null)
			{
				// Assumes the list from constructSiroUpdatePKstList holds at least five entries; a
				// shorter list makes get() throw here. Each statement is flushed and committed on
				// its own, so a failure in one is logged and the rest are still written.
				for (int ii=0;ii<5;ii++)
				{
					PreparedStatement pkSt= siroUpdatePKstList.get(ii);
					if (pkSt!=null && !pkSt.isClosed())
					{
						try
						{
							executeBatchWithRetry(pkSt);
							conn.commit();
						}
						catch(Exception e)
						{
							logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
						}	
						finally
						{
							pkSt.close();
						}
					}
				}
				// siroInsertSt and siroUpdatePKstList are set in the same branch, so checking the
				// list decides whether the insert statement is flushed too. Since this runs in
				// finally, result rows are written even when the main body threw.
				try
				{
					executeBatchWithRetry(siroInsertSt);
					conn.commit();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
				}					
				finally
				{
					siroInsertSt.close();
				}
			}
			try
			{
				if (snapSt!=null)
				{
					snapSt.close();
				}
			}
			catch(Exception e)
			{
				
			}			
			
			try
			{
				if (savedSetSt!=null)
				{
					savedSetSt.close();
				}
			}
			catch(Exception e)
			{
				
			}
			long timeQuery9 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time9=" + timeQuery9 + "ms");
		}
		
	}
	
}
