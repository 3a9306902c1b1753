package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {
	// Cache the environment manager for message lookups.
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	// Used to resolve format attribute definitions.
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/**
	 *  Check if we are running against Microsoft SQL Server. If so we can do some things differently
	 * 
	 */	
	private boolean isSQLServer = DataAccessHelper.isSQLServer();
	
	/**
	 * Selects a list of master repository items from a temporary table passed in and then hydrates
	 * those into CustomRepositoryItems.
	 *
	 * @param snapShotTableName the name of the temporary table holding snapshot data
	 * @param startRow the 1-based row to start hydrating items from
	 * @param endRow the ending row number to hydrate items to (inclusive)
	 * @param whereClause the where clause to include as part of selecting items out of the repository's snapshot table.
	 * @param singleSort the sort criteria to apply, if any
	 * @param repository the repository that holds the items
	 * @param profile the Profile of the current user
	 * @param userPreference holds DisplayAttrs and SortAttrs
	 * @param isSnapshotFetch whether or not the sort is based on the snapshot or master table.
	 * @param baseCatalog the catalog for the master repository
	 * @param attrSecurityMap map from FormatAttrId to AttrSecurityObject of attributes.
	 * @param readonly Whether to make all items readonly or not
	 * @param getItemIdOnly pass false if item details are required, true if only the ItemIds are needed
	 * @param dispOwnerLinkIdSet link ids whose owner column is displayed; 0 stands for the main repository
	 * @param bsession the current session
	 * @return hydrated CustomRepositoryItemList
	 * @throws Exception
	 */
	private CustomRepositoryItemList getItemListFromSnapShotTable(String snapShotTableName, int startRow, int endRow,
			String whereClause, SortCriteria singleSort, 
			MasterRepositoryObject repository, Bprofile profile, BuserPreference userPreference,
			boolean isSnapshotFetch, BaseCatalog baseCatalog, HashMap<Long, AttrSecurityObject> attrSecurityMap, boolean readonly, 
			boolean getItemIdOnly, Set<Long> dispOwnerLinkIdSet, Bsession bsession) throws Exception{

		CustomRepositoryItemList result = new CustomRepositoryItemList(); 
		ArrayList<Object> customItemList = new ArrayList<Object>();
		ArrayList<String> itemErrorList = new ArrayList<String>();
		Long itemId = null;
		int itemCount = 0;
		SimpleDateFormat formatDate = DateUtility.getFormatdate();
		SimpleDateFormat formatDateTime = DateUtility.getFormatdatetime();
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			setDataBaseOptimizer(conn);
			Long repoId = repository.getMasterRepository().getRepositoryId();
			RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
			MasterRepositoryObject linkedRepositoryObj = null;
			if (singleSort != null && singleSort.getSortLinkId() != null && singleSort.getSortLinkId().trim().length() != 0) {
				BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(
						Long.valueOf(singleSort.getSortLinkId()), false, bsession);
				linkedRepositoryObj = getLinkedRepositoryObj(linkRelationship, repository, bsession);
			}
			String sortClause = getSortClause(userPreference, singleSort, repository, 
					linkedRepositoryObj, isSnapshotFetch, bsession);
			HashMap<Long, MasterRepositoryObject> linkReppoHash = new HashMap<Long, MasterRepositoryObject>();
			String attrColName = null;
			HashSet<Long> mainRepoAttrSet = new HashSet<Long>();
			HashMap<Long, HashSet<?>> linkedAttrHash = new HashMap<Long, HashSet<?>>();
			if (singleSort != null) {
				if (singleSort.getSortLinkId() != null && singleSort.getSortLinkId().trim().length() != 0) {
					if (linkedRepositoryObj != null) {
						attrColName = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepositoryObj.getMasterRepository().getRepositoryId();
						if (isSnapshotFetch == false) {
							attrColName += ".";
						}
						attrColName += translateKey(singleSort.getSortKey(), profile.getProfileId(), bsession);
						if (singleSort.getSortKey().startsWith("F_")) {
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(singleSort.getSortKey());
							HashSet<Long> linkRelSet = (HashSet<Long>) linkedAttrHash.get(fmtAttrId);
							if (linkRelSet == null) {
								linkRelSet = new HashSet<Long>();
								linkedAttrHash.put(fmtAttrId, linkRelSet);
							}
							Long sortLinkId = Long.valueOf(singleSort.getSortLinkId());
							linkRelSet.add(sortLinkId);
						}
					}
				} else if (singleSort.getSortKey().startsWith("F_")) {
					try {
						Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(singleSort.getSortKey());
						if (!repository.getSnapshotFmtAttrMappingMap().containsKey(fmtAttrId)) {
							return null;
						}
						mainRepoAttrSet.add(fmtAttrId);
					} catch(Exception exc) {
						return null;
					}
					attrColName = translateKey(singleSort.getSortKey(), profile.getProfileId(), bsession);
				} else if (getItemIdOnly) {
					attrColName = translateKey(singleSort.getSortKey(), profile.getProfileId(), bsession);
				}
			} else if (userPreference != null && userPreference.getBuserPrefSortAttrs() != null)  {				
				Iterator<?> sortAttrIter = userPreference.getBuserPrefSortAttrs().iterator();
				while (sortAttrIter.hasNext()) {
					BuserPrefSortAttr sortAttr = (BuserPrefSortAttr) sortAttrIter.next();
					String attrName = null;
					if (sortAttr.getBformatAttr().getFormatAttrId() != null) {
						if (sortAttr.getBformatAttr().getFormatAttrId().intValue() > 0) {
							attrName = "F_" + sortAttr.getBformatAttr().getFormatAttrId();
						} else if (isSnapshotFetch == false) {
							attrName = getItemStateSqlColumn(sortAttr.getBformatAttr().getFormatAttrId().intValue(), null, true);
						}
					}
					if (sortAttr.getBlinkRelationship() != null) {
						MasterRepositoryObject linkedRepoObj = null;
						if (linkReppoHash.containsKey(sortAttr.getBlinkRelationship().getLinkRelationshipId())) {
							linkedRepoObj = linkReppoHash.get(sortAttr.getBlinkRelationship().getLinkRelationshipId());
						} else {
							linkedRepoObj = getLinkedRepositoryObj(sortAttr.getBlinkRelationship(), repository, bsession);
							linkReppoHash.put(sortAttr.getBlinkRelationship().getLinkRelationshipId(), linkedRepoObj);
						}
						if (linkedRepoObj != null) {
							attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + sortAttr.getBlinkRelationship().
								getLinkRelationshipId() + "." + attrName + " as " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + 
								linkedRepoObj.getMasterRepository().getRepositoryId() + "F_" + 
								sortAttr.getBformatAttr().getFormatAttrId();
						}
						HashSet<BlinkRelationship> linkRelSet = (HashSet<BlinkRelationship>) linkedAttrHash.get(
								sortAttr.getBformatAttr().getFormatAttrId());
						if (linkRelSet == null) {
							linkRelSet = new HashSet<BlinkRelationship>();
							linkedAttrHash.put(sortAttr.getBformatAttr().getFormatAttrId(), linkRelSet);
						}
						linkRelSet.add(sortAttr.getBlinkRelationship());
					} else {
						mainRepoAttrSet.add(sortAttr.getBformatAttr().getFormatAttrId());
					}
					if (attrName != null) {
						if (attrColName == null) {
							attrColName = "";
						} else {
							attrColName += ",";
						}
						attrColName += attrName;
					}
				}
			}
			if (getItemIdOnly == false) {
				if (userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null)  {
					Iterator<?> dispAttrIter = userPreference.getBuserPrefDisplayAttrs().iterator();
					while (dispAttrIter.hasNext()) {
						boolean addAttr = false;
						BuserPrefDisplayAttr displayAttr = (BuserPrefDisplayAttr) dispAttrIter.next();
						if (displayAttr.getBlinkRelationship() != null) {
							MasterRepositoryObject linkedRepoObj = null;
							if (linkReppoHash.containsKey(displayAttr.getBlinkRelationship().getLinkRelationshipId())) {
								linkedRepoObj = linkReppoHash.get(displayAttr.getBlinkRelationship().getLinkRelationshipId());
							} else {
								linkedRepoObj = getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), repository, bsession);
								linkReppoHash.put(displayAttr.getBlinkRelationship().getLinkRelationshipId(), linkedRepoObj);
							}
							if (linkedRepoObj == null) {
								addAttr = false;
							} else if (displayAttr.getBformatAttr() != null) {
								HashSet<?> linkRelSet = linkedAttrHash.get(displayAttr.getBformatAttr().getFormatAttrId());
								if (linkRelSet != null && linkRelSet.contains(displayAttr.getBlinkRelationship())) {
									addAttr = false;
								} else {
									addAttr = true;
								}
							} else {
								addAttr = true;
							}
						} else {
							// check the main repository for duplicates
							if (displayAttr.getItemStateColumn() != null) {
								if (displayAttr.getItemStateColumn().intValue() != -802) {
									continue;
								} else {
									addAttr = true;
								}
							} 
							if (displayAttr.getBformatAttr() != null) {
								if (mainRepoAttrSet.contains(displayAttr.getBformatAttr().getFormatAttrId())) {
									addAttr = false;
								} else {
									addAttr = true;
									mainRepoAttrSet.add(displayAttr.getBformatAttr().getFormatAttrId());
								}
							}									
						}
						String attrName = null;
						if (addAttr) {
							if (attrColName == null) {
								attrColName = "";
							} else {
								attrColName += ",";
							}						
							if (displayAttr.getItemStateColumn() != null) {
								attrName = EPIMUtility.getItemStateName(displayAttr.getItemStateColumn().intValue());
							} else if (displayAttr.getBformatAttr().getFormatAttrId() != null &&
									displayAttr.getBformatAttr().getFormatAttrId().intValue() > 0) {
								attrName = "F_" + displayAttr.getBformatAttr().getFormatAttrId();
							}
						}
						if (attrName != null) {
							if (displayAttr.getBlinkRelationship() != null) {
								MasterRepositoryObject linkedRepoObj = linkReppoHash.get(displayAttr.getBlinkRelationship().getLinkRelationshipId());
								if (linkedRepoObj != null) {
									if (displayAttr.getItemStateColumn() != null && displayAttr.getItemStateColumn().intValue() == -802) {
										attrName = EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + displayAttr.getBlinkRelationship().
												getLinkRelationshipId() + "." + attrName + " as " + 
												EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + 
												displayAttr.getBlinkRelationship().getLinkRelationshipId() + 
												EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepoObj.getMasterRepository().getRepositoryId() + 
												attrName;
									} else {
										attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + displayAttr.getBlinkRelationship().
											getLinkRelationshipId() + "." + attrName + " as " + EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + 															
											displayAttr.getBlinkRelationship().getLinkRelationshipId() + 
												EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepoObj.getMasterRepository().getRepositoryId() + attrName;
									}
									linkReppoHash.put(displayAttr.getBlinkRelationship().getLinkRelationshipId(), linkedRepoObj);
								}
							} else {
								if (displayAttr.getItemStateColumn() != null && displayAttr.getItemStateColumn().intValue() == -802) {
									attrName = EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + repository.getMasterRepository().getRepositoryId() + "." + attrName +
										" as " + attrName;
								}
							}
						}
						if (attrName != null) {
							attrColName += attrName;
						}
					}
				} else if (repository != null && repository.getRepositoryFmtAttrMappingList() != null)  {
					Iterator<?> iter = repository.getRepositoryFmtAttrMappingList().iterator();
					while (iter.hasNext()) {
						BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) iter.next();
						if (mainRepoAttrSet.contains(fmtAttrMapping.getBformatAttr().getFormatAttrId()) == false) {
							mainRepoAttrSet.add(fmtAttrMapping.getBformatAttr().getFormatAttrId());
							if (attrColName == null) {
								attrColName = "";
							} else {
								attrColName += ",";
							}
							attrColName += "F_" + fmtAttrMapping.getBformatAttr().getFormatAttrId();
						}
					}
				}
			}
			String fromClause = "";
			Set<Long> fromIdSet = new HashSet<Long>();
			String query;
			if (linkReppoHash != null && linkReppoHash.size() != 0) {
				Iterator<Long> iter = linkReppoHash.keySet().iterator();
				while (iter.hasNext()) {
					Long linkId = iter.next();
					MasterRepositoryObject linkedRepoObj = linkReppoHash.get(linkId);
					if (linkedRepoObj == null) {
						continue;
					}
					BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(linkId, true, bsession);
					isParentRepoInLink(linkRelationship, repository);
					Long linkedRepoId = linkedRepoObj.getMasterRepository().getRepositoryId();
					if (fromIdSet.contains(linkedRepoId) == false) {
						fromClause += "," + "B_SNAPSHOT_" + linkedRepoId + " " + 
								EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY;
						fromIdSet.add(repoId);
					}
				}
			}
			boolean getOwnerMain = dispOwnerLinkIdSet != null && 
				dispOwnerLinkIdSet.contains(new Long(0)) && 
					repository.getOwnerFmtAttr() != null;
			if (isSQLServer ) {
				// for SQL Server we will use SELECT * FROM ( 	SELECT TOP 2 ROW_NUMBER() OVER( ORDER BY Id) AS Row, Id FROM HumanResources.Employee)temp	WHERE Row >= 1		
				query = "SELECT * FROM ( SELECT TOP " + endRow + " ROW_NUMBER() OVER" + " (";
				if (sortClause != null && sortClause.length() != 0) {
					query += sortClause;
				} else {
					query += "ORDER BY dist_f.item_id";
				}			
				query += ") AS Row, dist_f.* FROM (select distinct "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +".item_id";
				if (getItemIdOnly == false) {				
					query += ("," + getRepoStatusColumns(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM));
				}
				if (attrColName != null) {
					query += ("," + attrColName);
				}				
				query += (" FROM " + "B_MASTER_REPOSITORY_ITEM" +  " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM);
				if (whereClause != null && whereClause.length() != 0) {
					query += (" " + whereClause);
				} else {						
					query += ("," +  snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + 
							" where " + "" + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id=" + 
							EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id and " + 
							EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".repository_id = " + repoId);
				}
				query += (") dist_f ) tempTable WHERE  Row >= ? ORDER BY Row ");
				getLogger().log(Level.FINE, "query: " + query);
				pst = conn.prepareStatement(query);			
				int index = 1;
				pst.setInt(index++, startRow);
				
			} else {
				// for Postgress
				if ( sortClause!= null && sortClause.length() != 0 ){
					query = "select * from (select  " +  EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + "." + 
							"ITEM_ID" + "," +
							getRepoStatusColumns(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM) ;
					if (attrColName != null) {
						query += (", " + attrColName);
					}
					query += (" from " +  "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ",");
					if (whereClause != null && whereClause.length() != 0) {
						query += (" " + whereClause + " where");
					} else {						
						query += (snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + " where");
					}
					
					query += ( " " +  EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id=" + 
							EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id " + sortClause + ",item_id) where");
					
				} else {
					query = "select  " +  EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + "." + 
							"ITEM_ID" + "," +
							getRepoStatusColumns(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM) ;
					if (attrColName != null) {
						query += (", " + attrColName);
					}
					query += (" from " +  "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ", ");
					if (whereClause != null && whereClause.length() != 0) {
						query += (" " + whereClause + " where ");
					} else {						
						query += (snapShotTableName + " " +  EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + " where ");
					}
					query += ( " " +  EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id=" +						
							EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id ");
				}
				query += (" limit " + endRow + " offset " + (startRow-1));
				getLogger().log(Level.FINE, "query: "+query);
				pst = conn.prepareStatement(query);
			}

			HashSet<Object> fmtSet = new HashSet<Object>();
			HashMap<Long, ArrayList<Long>> linkedItemStateMap = new HashMap<Long, ArrayList<Long>>();
			if (userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null && userPreference.getBuserPrefDisplayAttrs().size() > 0 )  {
 				Iterator<?> dispAttrIter = userPreference.getBuserPrefDisplayAttrs().iterator();
				while (dispAttrIter.hasNext()) {
					BuserPrefDisplayAttr displayAttr = (BuserPrefDisplayAttr) dispAttrIter.next();
					if (displayAttr.getBformatAttr() != null && displayAttr.getBformatAttr().getFormatAttrId() != null &&
							displayAttr.getBformatAttr().getFormatAttrId().intValue() > 0) {
						fmtSet.add(displayAttr);
					} else if (displayAttr.getBlinkRelationship() != null && displayAttr.getItemStateColumn() != null) {
						ArrayList<Long> stateList = linkedItemStateMap.get(displayAttr.getBlinkRelationship().getLinkRelationshipId());
						if (stateList == null) {
							stateList = new ArrayList<Long>();
							linkedItemStateMap.put(displayAttr.getBlinkRelationship().getLinkRelationshipId(), stateList);
						}
						stateList.add(displayAttr.getItemStateColumn());
					}
				}
			} else if (repository != null && repository.getRepositoryFmtAttrMappingList() != null)  {
				Iterator<?> iter = repository.getRepositoryFmtAttrMappingList().iterator();
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) iter.next();
					fmtSet.add(fmtAttrMapping.getBformatAttr());	
				}
			}

			rs = pst.executeQuery();
			while (rs.next()){
				itemId = new Long(rs.getLong ("ITEM_ID"));  // required for error logging
				if (getItemIdOnly) {
					customItemList.add(itemId);
					itemCount++;
				} else {
					BmasterRepositoryItem bmri = new BmasterRepositoryItem();
					bmri.setItemId(itemId);
					bmri.setRepositoryId(new Long(rs.getLong("REPOSITORY_ID")));
					bmri.setHasErrorInd(getLongFromResultSet(rs, "HAS_ERROR_IND", new Long(2L)));
					bmri.setOverallErrorInd(getLongFromResultSet(rs, "OVERALL_ERROR_IND", new Long(2L)));
					bmri.setHasErrorInd1(getLongFromResultSet(rs, "HAS_ERROR_IND_1", new Long(2L)));
					bmri.setHasErrorInd2(getLongFromResultSet(rs, "HAS_ERROR_IND_2", new Long(2L)));
					bmri.setHasErrorInd3(getLongFromResultSet(rs, "HAS_ERROR_IND_3", new Long(2L)));
					bmri.setHasErrorInd4(getLongFromResultSet(rs, "HAS_ERROR_IND_4", new Long(2L)));
					bmri.setHasErrorInd5(getLongFromResultSet(rs, "HAS_ERROR_IND_5", new Long(2L)));
					bmri.setValidationLevelInd(getLongFromResultSet(rs, "VALIDATION_LEVEL_IND", new Long(1L)));
					bmri.setIsDuplicate(getLongFromResultSet(rs, "IS_DUPLICATE", null));				
					bmri.setRecordState(getLongFromResultSet(rs, "RECORD_STATE", null));
					bmri.setProductionState(getLongFromResultSet(rs, "PRODUCTION_STATE", null));
					bmri.setWorkflowState(getLongFromResultSet(rs, "WORKFLOW_STATE", null));
					bmri.setMessageId(getStringFromResultSet(rs, "MESSAGE_ID", null));
					bmri.setTransactionId(getStringFromResultSet(rs, "TRANSACTION_ID", null));
					bmri.setModifyAction(getStringFromResultSet(rs, "MODIFY_ACTION", null));
					bmri.setStateUpdateMsg(getStringFromResultSet(rs, "STATE_UPDATE_MSG", null));
					bmri.setStateUpdateTime(rs.getTimestamp("STATE_UPDATE_TIME"));
					bmri.setCreatedBy(getLongFromResultSet(rs, "CREATED_BY", null));
					bmri.setCreationDatetime(rs.getTimestamp("CREATION_DATETIME"));
					bmri.setLastUpdateBy(getLongFromResultSet(rs, "LAST_UPDATE_BY", null));
					bmri.setLastUpdateDatetime(rs.getTimestamp("LAST_UPDATE_DATETIME"));					
					bmri.setSecurityContextValue(getLongFromResultSet(rs, "SECURITY_CONTEXT_VALUE", null));
					bmri.setAttrLastUpdateBy(getLongFromResultSet(rs, "ATTR_LAST_UPDATE_BY", null));
					bmri.setAttrLastUpdateDatetime(rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME"));					
					CustomRepositoryItem customItem = new CustomRepositoryItem(bmri);
					customItem.setIsMasterRepItem(true);
					HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
					try {
						String value, textValue = null;
						CustomFormatAttrValue formatAttrValue;
						Long stateCol;

						Iterator<Long> iter = linkedItemStateMap.keySet().iterator();
						while (iter.hasNext()) {
							Long linkId = iter.next();
							ArrayList<Long> stateColList = linkedItemStateMap.get(linkId);
							if (stateColList == null) {
								continue;
							}

							MasterRepositoryObject linkedRepoObj = linkReppoHash.get(linkId);
							String prefix = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkId + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY;
							Iterator<Long> stateIter = stateColList.iterator();
							while (stateIter.hasNext()) {
								stateCol = stateIter.next();
								formatAttrValue = getCustomFormatAttrValueForStateColumn(stateCol, prefix,
										linkedRepoObj.getMasterRepository().getRepositoryId(), EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY, linkId, rs);
								String key = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepoObj.getMasterRepository().getRepositoryId() + 
									"F_" + stateCol.intValue();
								itemMap.put(key, formatAttrValue);
							}
						}

						if (getOwnerMain) {
							formatAttrValue = getCustomFormatAttrValueForStateColumn(new Long(-802), "", null, "", null, rs);
							itemMap.put(formatAttrValue.getName(), formatAttrValue);
						}
						BformatAttr formatAttr;
						Iterator<?> iterFa = fmtSet.iterator();
						while (iterFa.hasNext()) {
							formatAttr = null;
							BlinkRelationship linkRelationship = null;
							Object obj = iterFa.next();
							if (obj instanceof BformatAttr) {
								formatAttr = (BformatAttr)obj;
							} else if (obj instanceof BuserPrefDisplayAttr) {
								BuserPrefDisplayAttr displayAttr = (BuserPrefDisplayAttr)obj;
								formatAttr = displayAttr.getBformatAttr();
								linkRelationship = displayAttr.getBlinkRelationship();
							}
							if (linkRelationship != null && linkReppoHash.get(linkRelationship.getLinkRelationshipId()) == null) {
								continue;
							}
							if (formatAttr != null) {
								Long formatAttrId = formatAttr.getFormatAttrId();
								// If the preference is specified, then only display the attribute specified in preference
								// including Tree/Hierarchy attribute. And that the user can only see attrbutes if the orchestration allows it.
								if (attrSecurityMap != null && attrSecurityMap.containsKey(formatAttrId) == false && 
										linkRelationship == null) {
										continue;
								}
								String attrName = "F_" + formatAttrId;
								if (linkRelationship != null) {
									MasterRepositoryObject linkedRepoObj = linkReppoHash.get(linkRelationship.getLinkRelationshipId());
									attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY +
										linkedRepoObj.getMasterRepository().getRepositoryId()  +  attrName;

								}
								// Format the string based on data type
								String dataType = formatAttr.getDataType();
								if (formatAttr.getRepeatableInd() != null &&  formatAttr.getRepeatableInd().intValue() == 1) {
									dataType = "VARCHAR";
								} 
								if (dataType.equalsIgnoreCase("DATE")) {
									Timestamp timeStampVal =  rs.getTimestamp(attrName);
									if (timeStampVal != null) {						
										textValue = formatDate.format(timeStampVal);
									} else {
										textValue = null;
									}
								} else if (dataType.toUpperCase().indexOf("TIME") >= 0) {
									Timestamp timeStampVal =  rs.getTimestamp(attrName);
									if (timeStampVal != null) {						
										textValue = formatDateTime.format(timeStampVal);
									} else {
										textValue = null;
									}
								} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("CURRENCY")) {
									double doubleVal =  rs.getDouble(attrName);
									if (!rs.wasNull()) {
										textValue = String.valueOf(doubleVal);
										textValue = repositoryItemFacade.formatDecimalValue(attrName, textValue);
									} else {
										textValue = "";
									}
								} else if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("BOOLEAN")) {
									int intVal =  rs.getInt(attrName);
									if (!rs.wasNull()) {
										textValue = String.valueOf(intVal);
									} else {
										textValue = "";
									}
								} else if (dataType.equalsIgnoreCase("BIGINT")) {
									long longVal =  rs.getLong(attrName);
									if (!rs.wasNull()) {
										textValue = String.valueOf(longVal);
									} else {
										textValue = "";
									}
								} else {
									textValue =  rs.getString(attrName);
								}	
								value = textValue;																																		

								formatAttrValue = new CustomFormatAttrValue(attrName, value);
								formatAttrValue.setLinkRelationship(linkRelationship);
								if (attrSecurityMap != null && readonly == false) {
									AttrSecurityObject aso = attrSecurityMap.get(formatAttrId);
									if (aso != null) {
										formatAttrValue.setIsEditable(aso.getCanWrite());
									}
								}
								itemMap.put(attrName, formatAttrValue);
							}
						}
						customItem.setItemMap(itemMap);

						customItem.setSummaryFieldsMap(itemMap, bsession);
						// Making all child records readonly.
						if (readonly) {
							customItem.setIsEditable(false);
							customItem.setStateEditable(false);
							customItem.setStateTransitionEditable(false);
							customItem.setDeletable(false);
							customItem.setDelistable(false);
						} else {
							getLogger().log(Level.FINEST, "Call  setItemEditableState  ");
							baseCatalog.setItemEditableState(customItem, repository.getMasterRepository(), fmtAttrManager.getFormatAttrIdMap(profile.getProfileId(), 
									(Long)null));
							// Making all child records readonly if children repo is in readonly mode
							if (repository.getMasterRepository().canEdit() == false) {
								customItem.setIsEditable(false);
								customItem.setStateEditable(false);
								customItem.setStateTransitionEditable(false);						
							}
							if (repository.getMasterRepository().canDeleteItems() == false) {
								customItem.setDeletable(false);
								customItem.setDelistable(false);						
							}
						}
						customItem.setOverallState (baseCatalog.determineOverallState(customItem, null));
						customItem.setProfileId(profile.getProfileId());
					} catch (Exception e) {
						String errorMessage = envMgr.getMessageByLocale("repository.data.facade.error.getItemListFromSnapShotTable.getItemError1", bsession) + itemId;
						itemErrorList.add(errorMessage);
						getLogger().log(Level.INFO, errorMessage);
						getLogger().log(Level.INFO, envMgr.getMessageByLocale("repository.data.facade.error.getItemListFromSnapShotTable.getItemError2", bsession) + e.getMessage());
					}
					baseCatalog.setStatusStrings(customItem, bsession);
					baseCatalog.setItemEditableState(customItem, repository.getMasterRepository(), fmtAttrManager.getFormatAttrIdMap(profile.getProfileId()));
					customItemList.add(customItem);
					itemCount++;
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
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ex) {
			}
		}
		result.setItems(customItemList);
		result.setErrorItems(itemErrorList);
		result.setTotalRows(new Long(itemCount));
		return result;
	}
}
