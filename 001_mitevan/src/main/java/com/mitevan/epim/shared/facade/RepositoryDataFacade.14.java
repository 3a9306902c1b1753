package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.collection.internal.PersistentSet;

public class RepositoryDataFacade extends BaseFacade {

	private static String MAIN_TABLE_ITEMS_STR = "mainTableItems";

	private List<BuserPrefLevel> getLinkedLevels(BuserPreference userPreference, 
			boolean getLevelFromDb, HashMap<Long, HashSet<String>> linkedDisplayAttrHash, Bsession bsession) throws Exception {
	List<BuserPrefLevel> retVal = null;
		getLogger().log(Level.FINE, "Enter");
		if (userPreference != null && userPreference.getUsageInd() > 0) {
			UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade
					.getNewInstance();
			if (getLevelFromDb) {
				retVal = userPreferenceFacade.getUserPreferenceLevelList(
						userPreference.getUserPreferenceId(), bsession);
			} else {
				retVal = new ArrayList(userPreference.getBuserPrefLevels());
			}
			// now determine if we have attribute list specified for the level.
			Iterator<BuserPrefLevel> iterLevel = retVal.iterator();
			while (iterLevel.hasNext()) {
				BuserPrefLevel upl = iterLevel.next();
				HashSet<String> thisLevelDisplayAttrSet = new HashSet();
				if (upl.getBuserPrefDisplayAttrs() instanceof PersistentSet
						&& !((PersistentSet) upl.getBuserPrefDisplayAttrs())
								.wasInitialized()) {
					// we need to get the attribute for this level
					List<BuserPrefDisplayAttr> daList = userPreferenceFacade
							.getDisplayAttrsForLevel(upl, bsession);
					HashSet<BuserPrefDisplayAttr> set = new HashSet();
					set.addAll(daList);
					upl.setBuserPrefDisplayAttrs(set);

				}
				Iterator<BuserPrefDisplayAttr> attrIter = upl
						.getBuserPrefDisplayAttrs().iterator();
				while (attrIter.hasNext()) {
					BuserPrefDisplayAttr displayAttr = attrIter.next();
					String fName = null;
					if (displayAttr.getBformatAttr() != null) {
						fName = new StringBuilder("F_")
								.append(displayAttr.getBformatAttr()
										.getFormatAttrId()).toString();
					} else {
						fName = new StringBuilder("F_")
								.append(displayAttr.getItemStateColumn()).toString();
					}
					if (displayAttr.getBlanguage() != null
							&& displayAttr.getBlanguage().getExtension() != null
							&& displayAttr.getBlanguage().getExtension()
									.length() != 0) {
						fName = new StringBuilder(fName).append("_")
								.append(displayAttr.getBlanguage().getExtension())
								.toString();
					}
					thisLevelDisplayAttrSet.add(fName);
				}
				linkedDisplayAttrHash.put(upl.getUserPrefLevelId(),
						thisLevelDisplayAttrSet);
			}

		}
		getLogger().log(Level.FINE, "Exit");
		return retVal;
	}

	private Long getProperRepoId(BuserPrefLevel upl, List<BuserPrefLevel> allLevelList, 
			Long prevRepoId, Bsession bsession) throws Exception {
	RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
	Long retVal = null;
		getLogger().log(Level.FINE, "Enter");

		if (upl == null) {
			return null;
		}
		BlinkRelationship lr = upl.getBlinkRelationship();
		Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
		if (parentRepoId.intValue() == prevRepoId.intValue()) {
			// the link starts at the previous repository, so this level is
			// the child linked repository
			lr = rlf.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
			retVal = getChildLinkRepId(lr, bsession);
		} else {
			retVal = parentRepoId;
		}
		getLogger().log(Level.FINE, "Exit");
		return retVal;
	}

	private static boolean determineHowToRetrieveData(BuserPreference userPreference)
			throws Exception {
		// we'll rely on display attributes to determine how to retrieve data
	boolean retVal = false;

		if (userPreference != null
				&& userPreference.getBuserPrefDisplayAttrs() != null) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Returns a map pointed by repository id. Each map entry is a set of format
	 * attributes ids - you can think of this set as columns of that repository'
	 * snapshot. So to select "All" data from linked repository 2, we would only
	 * need to select the PRIMARY KEY item_id plus all the columns in the join
	 * column set.
	 * 
	 * @param linkedLevelList
	 * @return set of format attr ids pointed by repository id
	 * @throws Exception
	 */
	public HashMap<Long, HashSet<Long>> composeNeededJoinColMap(
			List<BuserPrefLevel> linkedLevelList, Bsession bsession) throws Exception {
	HashMap<Long, HashSet<Long>> retMap = new HashMap();

		getLogger().log(Level.FINE, "Enter");
		PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
		RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
		Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
		RepositoryLinkFacade.getNewInstance();
		while (linkedIter.hasNext()) {
			BuserPrefLevel upl = linkedIter.next();
			BlinkRelationship lr = upl.getBlinkRelationship();
			lr = rlf.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
			Long lrParentRepoId = lr.getBmasterRepository()
					.getMasterRepositoryId();
			Long lrChildRepoId = getChildLinkRepId(lr, bsession);
			Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
			Iterator<BlinkJoinCondition> iter = null;
			if (jcList != null) {
				iter = jcList.iterator();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();

					// the parent columns are keyed by the parent repo, not by
					// the join column in that repo
					HashSet<Long> parentColSet = retMap.get(lrParentRepoId);
					if (parentColSet == null) {
						parentColSet = new HashSet();
						retMap.put(lrParentRepoId, parentColSet);
					}
					if (ljc.getBformatAttrByParentFormatAttrId() != null) {
						parentColSet.add(ljc.getBformatAttrByParentFormatAttrId()
								.getFormatAttrId());
					}

					HashSet<Long> childColSet = retMap.get(lrChildRepoId);
					if (childColSet == null) {
						childColSet = new HashSet();
						retMap.put(lrChildRepoId, childColSet);
					}
					if (ljc.getBformatAttrByChildFormatAttrId() != null) {
						childColSet.add(ljc.getBformatAttrByChildFormatAttrId()
								.getFormatAttrId());
					}

				}
				// if this is DAM join, then make sure we add the DAM link
				// attribute to the child columns
				if ("3".equalsIgnoreCase(lr
						.getSubTypeCode())) {
					HashSet<Long> childColSet = retMap.get(lrChildRepoId);
					if (childColSet == null) {
						childColSet = new HashSet();
						retMap.put(lrChildRepoId, childColSet);
					}
					BformatAttr damAttr = damInfo.getDamLinkAttrRepoId();
					childColSet.add(damAttr.getFormatAttrId());

				}
			}

		}
		getLogger().log(Level.FINE, "Exit");
		return retMap;

	}

	/**
	 * Returns the set of format attribute ids (or item state columns) that
	 * are sorted on in this repository, taken from the single sort or else
	 * from the user preference sort attributes.
	 * 
	 * @param repository
	 * @param singleSort
	 * @param userPreference
	 * @return the sort attribute ids, or null if the single sort key cannot
	 *         be parsed
	 * @throws Exception
	 */
	private Set<Long> getSortAttrIdSet(MasterRepositoryObject repository,
			SortCriteria singleSort, BuserPreference userPreference)
			throws Exception {
	Set<Long> sortAttrIdSet = new HashSet();

		if (singleSort != null) {
			// sorting on an attribute of this repository: add its id
			if ((singleSort.getSortLinkId() == null || singleSort
					.getSortLinkId().trim().length() == 0)
					&& singleSort.getSortKey().startsWith(
							"F_")) {
				try {
					Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(singleSort
							.getSortKey());
					sortAttrIdSet.add(fmtAttrId);
				} catch (Exception e) {
					return null;
				}
			}
		} else {
			if (userPreference != null
					&& userPreference.getBuserPrefSortAttrs() != null) {
				Iterator<BuserPrefSortAttr> it = getSortedUserPrefSortAttrList(
						userPreference).iterator();
				while (it.hasNext()) {
					BuserPrefSortAttr sortAttr = it.next();
					BformatAttr formatAttr = sortAttr.getBformatAttr();
					MasterRepositoryObject mro = getMro(
							sortAttr,
							repository,
							DataAccessHelper.getSystemUserSession());

					if (formatAttr != null && formatAttr.getFormatAttrId() != null
							&& formatAttr.getFormatAttrId().longValue() > 0) {

						// only snapshot attributes can be sorted on
						if (!EPIMUtility.isSnapshotAttr(mro, formatAttr)) {
							Object[] vargs = { formatAttr.getName() };
							throw new CatalogException(
									"repositoryData.facade",
									"repository.data.facade.error.query",
									vargs, null);
						}
						if (sortAttr.getBlinkRelationship() == null) {
							// sort by an attribute of this repository, so it
							// must be in the select list for the order by
							sortAttrIdSet.add(formatAttr.getFormatAttrId());
						}

					} else if (sortAttr.getItemStateColumn() != null) {
						sortAttrIdSet.add(sortAttr.getItemStateColumn());
					}

				}
			} else {
				return sortAttrIdSet;
			}
		}
		return sortAttrIdSet;

	}

	private String composeRowNumCTESelectAttrs(SortCriteria singleSort,
			BuserPreference userPref, MasterRepositoryObject repository,
			boolean prefixCol, Bsession bsession) throws Exception {
	String selectAttrs = new String();

		if (singleSort != null && singleSort.getSortKey() != null
				&& singleSort.getSortKey().trim().length() != 0) {
			if (singleSort.getSortKey().startsWith("F_")) {
				if (prefixCol) {
					selectAttrs = new StringBuilder(",")
							.append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY)
							.append(repository.getMasterRepository()
									.getRepositoryId()).append(".")
							.append(singleSort.getSortKey()).toString();
				} else {
					selectAttrs = new StringBuilder(",")
							.append(singleSort.getSortKey()).toString();
				}

			} else {
				selectAttrs = new StringBuilder(",")
						.append(singleSort.getSortKey()).toString();
			}
		} else if (userPref != null && userPref.getBuserPrefSortAttrs() != null
				&& userPref.getBuserPrefSortAttrs().size() > 0) {
			Iterator<BuserPrefSortAttr> iter = userPref.getBuserPrefSortAttrs()
					.iterator();
			while (iter.hasNext()) {
				BuserPrefSortAttr upsa = iter.next();
				if (upsa.getBformatAttr() != null
						&& upsa.getBformatAttr().getFormatAttrId() > 0) {
					String colName = "";
					if (upsa.getBlinkRelationship() == null) {
						if (prefixCol) {
							colName = new StringBuilder(
									EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY)
									.append(repository.getMasterRepository()
											.getRepositoryId()).append(".")
									.append("F_")
									.append(upsa.getBformatAttr()
											.getFormatAttrId()).toString();
						} else {
							colName = new StringBuilder(
									"F_").append(
									upsa.getBformatAttr().getFormatAttrId())
									.toString();
						}

					} else {
						MasterRepositoryObject linkedRepoObj = getLinkedRepositoryObj(
								upsa.getBlinkRelationship(), repository,
								bsession);
						if (linkedRepoObj != null) {
							String fName = new StringBuilder(
									"F_").append(
									upsa.getBformatAttr().getFormatAttrId())
									.toString();
							colName = new StringBuilder(fName)
									.append(" as ")
									.append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY)
									.append(linkedRepoObj
											.getMasterRepository()
											.getRepositoryId()).append(fName)
									.toString();
						}
					}
					selectAttrs = new StringBuilder(selectAttrs).append(",")
							.append(colName).toString();
				} else if (upsa.getItemStateColumn() != null
						&& upsa.getItemStateColumn().longValue() < 0 && upsa.getItemStateColumn().intValue() != -106) {
					// item state columns are selected by their column name
					String colName = EPIMUtility.getItemStateName(upsa.getItemStateColumn().intValue());
					selectAttrs = new StringBuilder(selectAttrs).append(",")
							.append(colName).toString();
				}
			}

		}
		return selectAttrs;
	}

	private String composeRowNumCTE(MasterRepositoryObject repository,
			MasterRepositoryObject linkedRepositoryObj, boolean isSnapshotFetch, SortCriteria singleSort, 
			BuserPreference userPref, int topCount, int startRow, List<List<String>> whereClauseList, 
			boolean orInd, boolean prefixCol, boolean distinctInd, boolean joinItemTable, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		StringBuffer cteStr = new StringBuffer();
		if (startRow == 0) {
			startRow = 1;
		}
		// if you want to get top 10 items, plus starting at row 1, you want to
		// start with 1, plus fetch 10 items total (to row 10).
		int fetchSize = topCount - (startRow - 1);
		String selectAttrs = new String();
		String orderByStr = getSortClause(userPref, singleSort, repository,
				linkedRepositoryObj, isSnapshotFetch, bsession);
		if (orderByStr == null) {
			orderByStr = "ORDER BY item_id";
		}
		selectAttrs = composeRowNumCTESelectAttrs(singleSort, userPref,
				repository, prefixCol, bsession);

		int whereClauseListSize = 0;
		if (whereClauseList != null) {
			whereClauseListSize = whereClauseList.size();
		}
		cteStr.append(new StringBuilder("WITH ").append(MAIN_TABLE_ITEMS_STR)
				.append(" as (").toString());
		if (whereClauseListSize > 1) {
			// with several where clauses, wrap the combined results in a
			// derived table
			cteStr.append("select * from (");
		}
		String selectStr = "select ";
		if (distinctInd) {
			selectStr = new StringBuilder(selectStr).append("distinct ")
					.toString();
		}
		if(whereClauseListSize==0){
			// without where clauses, select from the snapshot table, joined
			// with the item table if asked
			long repoId = repository.getMasterRepository().getMasterRepositoryId();
			if(!joinItemTable){
				selectStr = new StringBuilder(selectStr).append("s.ITEM_ID").append(selectAttrs)
						.append(" from ").append("B_SNAPSHOT_").append(repoId).append(" s ").toString();
				
			}else{
				selectStr = new StringBuilder(selectStr)
						.append("t.ITEM_ID")
						.append(selectAttrs).append(" from ")
						.append("B_MASTER_REPOSITORY_ITEM").append(" t ").toString();
				selectStr = new StringBuilder(selectStr).append(" inner join ")
						.append("B_SNAPSHOT_").append(repoId)
						.append(" s on t.item_id=s.item_id").toString();
				selectStr = new StringBuilder(selectStr).append(" WHERE t.")
						.append("REPOSITORY_ID").append(" = ")
						.append(repoId).toString();
			}
		}else{
			selectStr = new StringBuilder(selectStr)
					.append("t.ITEM_ID")
					.append(selectAttrs).append(" from ")
					.append("B_MASTER_REPOSITORY_ITEM").append(" t ").toString();
		}
		cteStr.append(selectStr);

		if (whereClauseListSize > 0) {
			int num = 0;
			boolean firstOne = true;
			Iterator<List<String>> iter = whereClauseList.iterator();
			while (iter.hasNext()) {
				num++;
				List<String> whereStr = iter.next();
				String str = null;
				for (String tempWhereStr : whereStr) {
					if (tempWhereStr != null && tempWhereStr.length() != 0) {
						if (str == null) {
							str = tempWhereStr;
						} else {
							str = new StringBuilder(str).append(" ")
									.append(tempWhereStr).toString();
						}
					}

				}
				int beginStatusColPos = str.indexOf(",HAS_ERROR_IND");
				if (beginStatusColPos > 0) {
					int endStatusColPos = str.indexOf(" from ",
							beginStatusColPos);
					String substr = str.substring(beginStatusColPos,
							endStatusColPos);
					str = str.replace(substr, " ");
				}
				if (!firstOne) {
					// we want to union all the results because they have
					// different criteria.
					if (orInd) {
						cteStr.append(new StringBuilder(" union ")
								.append(selectStr).toString());
					}else{
						if(num==2){
							cteStr.append(" where ");
						}else{
							cteStr.append(" and ");
						}
						cteStr.append(" exists ( select 1 from B_MASTER_REPOSITORY_ITEM t1 ");
						str = str.replace("t.ITEM_ID", "t1.ITEM_ID");
						str =str.replace("t.REPOSITORY_ID", "t1.REPOSITORY_ID");
						str = new StringBuilder(str).append(" and t1.item_id=t.item_id ) ").toString();
					}
				}
				firstOne = false;
				cteStr.append(str);
			}
		}
		if (whereClauseListSize > 1) {
			cteStr.append(") aaa");
		}

		if (DataAccessHelper.isPostgreSQL) {
			cteStr.append(new StringBuilder(" ").append(orderByStr)
					.append(" limit ").append(fetchSize).append(" offset ")
					.append(startRow - 1).append(")").toString());
		} else {
			cteStr.append(new StringBuilder(" ").append(orderByStr)
					.append(" OFFSET ").append(startRow - 1).append(" ROWS ")
					.toString());
			cteStr.append(new StringBuilder("FETCH NEXT ").append(fetchSize)
					.append(" ROWS ONLY) ").toString());
		}
		getLogger().log(Level.FINE,
				new StringBuilder("cteStr: ").append(cteStr.toString())
						.toString());
		getLogger().log(Level.FINE, "Exit");
		return cteStr.toString();
	}

	private void composeLinkedLevelCTE(StringBuffer cteBuf,	StringBuffer cteBufNoAttrData, 
			BuserPrefLevel upl,	boolean doOracleMarkup, boolean isSQLServer, 
			boolean useAttrDataExtract, HashSet<String> displayAttrSet,	HashSet<Long> joinColSet, 
			boolean appendLevelId, boolean notFromPub, Bsession bsession) throws Exception {
		boolean filterSavedSetsInLevel = false;
			composeLinkedLevelCTE(cteBuf, cteBufNoAttrData, upl, doOracleMarkup, isSQLServer, 
			useAttrDataExtract, displayAttrSet, joinColSet, appendLevelId, notFromPub, filterSavedSetsInLevel, bsession);
	
	}	
	}
