package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade{
	
	/**
	 * One manager shared by all instances.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	/**
	 * The database type is read once, when each facade is created.
	 */
	private boolean isSQLServer = DataAccessHelper.isSQLServer();
		
	/**
	 * Builds the SQL condition that ties this repository to the other side of the link. It returns
	 * null when the link or repository is null, when a table link has no join conditions, or when
	 * a DAM join condition lacks either attribute. Link type code "0" is a table link; anything
	 * else is handled as a data link.
	 */
	private String getWhereClauseForLinkCondition(BlinkRelationship linkRelationship, MasterRepositoryObject repository, ArrayList<Long> itemIdList, String prefix, Bsession bsession) throws Exception {
		String whereClause = null;
		if(linkRelationship == null || repository == null) {
			return null;	
		}
		
		// Decides which side of each join condition belongs to the current repository and which to
		// the linked one.
		boolean isParent = isParentRepoInLink(linkRelationship, repository);
		
		
		//Table link
		if("0".equals(linkRelationship.getLinkTypeCode())) {
			if(linkRelationship.getBlinkJoinConditions() == null || linkRelationship.getBlinkJoinConditions().size() == 0) {
				return null; 	//if no join conditions defined, then ignore this link
			}
			
			boolean isDamLink = false;
			if("3".equals(linkRelationship.getSubTypeCode())) { //DAM link
				isDamLink = true;
			}			
			
			String curPrefix = prefix + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repository.getMasterRepository().getRepositoryId();
			String linkPrefix = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId();
			BlinkJoinCondition linkJoinCondition = null;
			BformatAttr curFmtAttr = null;
			BformatAttr linkFmtAttr = null;
			PubDamInfo pdi = null;
			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
			while (iter.hasNext()) {
				linkJoinCondition = iter.next();
				
				// Conditions are joined with " and "; the first one starts from an empty string.
				if (whereClause != null) {
					whereClause += " and ";
				} else {
					whereClause = ""; 
				}
				
				curFmtAttr = null;
				linkFmtAttr = null;
				
				if (isParent) {
					if(linkJoinCondition.getBformatAttrByParentFormatAttrId() != null){
						curFmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
					}
					if(linkJoinCondition.getBformatAttrByChildFormatAttrId() != null){
						linkFmtAttr = linkJoinCondition.getBformatAttrByChildFormatAttrId();
					}
				} else {
					if(linkJoinCondition.getBformatAttrByChildFormatAttrId() != null){
						curFmtAttr = linkJoinCondition.getBformatAttrByChildFormatAttrId();
					}
					if(linkJoinCondition.getBformatAttrByParentFormatAttrId() != null){
						linkFmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
					}
				}						
	
				String curFmtAttrName = null;
				String linkFmtAttrName = null;
				
				if(isDamLink) {					
					if(curFmtAttr != null && linkFmtAttr != null) {
						// For a DAM link, both sides are compared as text when their types differ.
						// The non-VARCHAR side is cast to VARCHAR using the VARCHAR side's size.
						// For example, a size of 40 on the current side gives cast(link.F_n as
						// VARCHAR(40)). A null size gives a plain VARCHAR.
						if("VARCHAR".equals(curFmtAttr.getDataType())) {
							if("VARCHAR".equals(linkFmtAttr.getDataType())) {
								curFmtAttrName = curPrefix + "." + "F_" + curFmtAttr.getFormatAttrId();
								linkFmtAttrName = linkPrefix + "." + "F_" + linkFmtAttr.getFormatAttrId();
							} else {
								String attrSize = curFmtAttr.getAttributeSize() == null?"":"(" + curFmtAttr.getAttributeSize() + ")";
								if(attrSize != null) {
									curFmtAttrName = curPrefix + "." + "F_" + curFmtAttr.getFormatAttrId();
									linkFmtAttrName =  "cast(" + linkPrefix + "." + "F_" + linkFmtAttr.getFormatAttrId() + " as " + "VARCHAR" + attrSize + ")";
								}
							}
						} else {	//if curFmtAttr is not character, then make linkFmtAttrName character.
							if("VARCHAR".equals(linkFmtAttr.getDataType())) {
								String attrSize = linkFmtAttr.getAttributeSize() == null?"":"(" + linkFmtAttr.getAttributeSize() + ")";
								if(attrSize != null) {
									curFmtAttrName = "cast (" + curPrefix + "." + "F_" + curFmtAttr.getFormatAttrId() + " as " + "VARCHAR" + attrSize + ")";
									linkFmtAttrName =  linkPrefix + "." + "F_" + linkFmtAttr.getFormatAttrId();
								}
							}else {
								curFmtAttrName = curPrefix + "." + "F_" + curFmtAttr.getFormatAttrId();
								linkFmtAttrName = "cast (" + linkPrefix + "." + "F_" + linkFmtAttr.getFormatAttrId() + " as " + curFmtAttr.getDataType() + ")";
							}
						}
						whereClause += (curFmtAttrName + "=" + linkFmtAttrName);
					} else {
						// A missing attribute on either side discards every condition built so
						// far, not just this one.
						return null;
					}
				} else {	//Not DAM link
					String joinStr = null;
					if (isParent) {														
						joinStr = getLinkJoinString(linkJoinCondition, curPrefix, linkPrefix, true, bsession);
					} else {
						joinStr = getLinkJoinString(linkJoinCondition, linkPrefix, curPrefix, true, bsession);
					}				
	
					if (joinStr != null) {
						whereClause += joinStr;
					}
				}								
			}
						
			if(isDamLink) {
				pdi = DAMInfoFacade.getInstance().getDamInfo(false);
				if(pdi != null && pdi.isValid()) {
					BmasterRepository repo = repository.getMasterRepository();
					String repoName = repo.getName();
										
					//If this is a DAM link repository, then ignore the DAM link.
					if("DAM_LINK".equals(repo.getBprofile().getFormatTypeCode())) {
						return whereClause; 
					}
					
					//Use the name of the partner repository
					if(repo.getStagingProductionInd() != null &&
							repo.getStagingProductionInd().intValue() == 2 &&
							repo.getStagingProdPartnerRepoId() != null) {
						BmasterRepository stageRepo = repositoryFacade.getMasterRepositoryLite(repo.getStagingProdPartnerRepoId(), bsession);
						if(stageRepo != null ) {
							repoName =  stageRepo.getName();
						}
					}
												
					if(whereClause != null) {
						whereClause += " and ";
					} else {
						whereClause = "";
					}
					
					// Single quotes are doubled so the name stays one SQL literal. For example,
					// Men's becomes 'Men''s'.
					whereClause +=  " " + EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + "." + pdi.getDamLinkAttrFNameRepoName() 
										+ "='" + (repoName == null ? null : repoName.replace("'", "''")) + "' ";
				} else {
					// DAM link conditions cannot be built without valid DAM info, so missing or
					// invalid info is an error rather than an empty clause.
					Object[] vargs = new Object[0];
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getDAMLinkInfo", vargs, bsession);
				}
			}			
		} else {	//Datalink	
			// Maps each parent item id to its child ids. The set drops duplicate children returned
			// by several item lookups.
			HashMap<Long,HashSet<Long>> childItemIdHash = new HashMap<Long, HashSet<Long>>();		
			Iterator<BrepositoryLink> repositoryLinkListIter = null;
			BrepositoryLink repositoryLink = null;
			
			// With item ids, links are fetched per item; with none, all links of the relationship
			// are fetched.
			if(itemIdList != null && itemIdList.size() > 0) {
				Iterator<Long> itemIdIterator = itemIdList.iterator();
				Long itemId = null;
				while (itemIdIterator.hasNext()) {
					itemId = (Long) itemIdIterator.next();
					List<BrepositoryLink> repositoryLinkList = RepositoryLinkFacade.getInstance().getRepositoryLinkList(linkRelationship, itemId, isParent, bsession);
					if(repositoryLinkList != null && repositoryLinkList.size() > 0) {
						repositoryLinkListIter = repositoryLinkList.iterator();
						while(repositoryLinkListIter.hasNext()) {
							repositoryLink = (BrepositoryLink) repositoryLinkListIter.next();
							HashSet<Long> childItemIdSet = (HashSet<Long>) childItemIdHash.get(repositoryLink.getParentItemId());
							
							if(childItemIdSet == null) {
								childItemIdSet = new HashSet<Long>();
								childItemIdHash.put(repositoryLink.getParentItemId(), childItemIdSet);
							}
							
							childItemIdSet.add(repositoryLink.getChildItemId());
							
						}
					}
				}
			} else {
				List<BrepositoryLink> repositoryLinkList = RepositoryLinkFacade.getInstance().getRepositoryLinkList(linkRelationship, null, isParent, bsession);
				if(repositoryLinkList != null && repositoryLinkList.size() > 0) {
					repositoryLinkListIter = repositoryLinkList.iterator();
					while(repositoryLinkListIter.hasNext()) {
						repositoryLink = (BrepositoryLink) repositoryLinkListIter.next();
						HashSet<Long> childItemIdSet = (HashSet<Long>) childItemIdHash.get(repositoryLink.getParentItemId());
						
						if(childItemIdSet == null) {
							childItemIdSet = new HashSet<Long>();
							childItemIdHash.put(repositoryLink.getParentItemId(), childItemIdSet);
						}
						
						childItemIdSet.add(repositoryLink.getChildItemId());
						
					}
				}
			}
									
			// Only the first child repository of the relationship is used. An empty collection
			// makes next() throw.
			BlinkChildRepository linkChildRepository = (BlinkChildRepository) linkRelationship.getBlinkChildRepositories().iterator().next();
			
			Iterator<Long> iter = childItemIdHash.keySet().iterator();
			Long parentItemId = null;
			String idWhereClause = null;			
			while(iter.hasNext()) {
				parentItemId = (Long) iter.next();
				Set<Long> childItemIdSet = (Set<Long>) childItemIdHash.get(parentItemId);
				String childIdStr = null;
				Iterator<Long> childIter = childItemIdSet.iterator();
				while(childIter.hasNext()) {
					Long childItemId = (Long) childIter.next();
					if(childIdStr != null) {
						childIdStr += ", " + childItemId;
					} else {
						childIdStr = childItemId.toString();
					}
				}
				
				// Example: parent repository 5, child repository 7, parent item 100 with children
				// {3, 4} gives <alias>5.item_id=100 and <alias>7.item_id in (3, 4). Each parent
				// becomes its own OR'd group. HashMap order decides the group order. With no links
				// the result stays null.
				idWhereClause = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkRelationship.getBmasterRepository().getRepositoryId() + ".item_id" + "=" + parentItemId + " and " +
				EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkChildRepository.getBmasterRepository().getRepositoryId() + ".item_id in (" + childIdStr + ")";
							
				if(whereClause == null)  {
					whereClause = "(" + idWhereClause + ")";
				} else {
					whereClause += " or (" + idWhereClause + ")";
				}
			}						
		}
		return whereClause;
	}
		
	/**
	 * Returns -1 when search counts are turned off. A non-blank whereClause is appended directly
	 * after the table alias, so it must carry its own where/join keywords. Without it, the
	 * snapshot table is counted, with an index hint except on SQL Server.
	 */
	private int getTotalCount(String snapShotTableName, Long repoId, String whereClause) throws Exception {
		PreparedStatement countSt = null;
		ResultSet countRs = null;
		int count = 0;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			if(DataAccessHelper.shouldPerformCountForSearch()) {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();				
				String countQuery = null;
				if(whereClause != null && whereClause.trim().length() != 0) {
					countQuery = "select count (distinct " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id" + ") from " + "B_MASTER_REPOSITORY_ITEM" + " " +
					EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + " " + whereClause;
				} else {
					if(isSQLServer) {
						countQuery = "select count(*) from " + snapShotTableName;
					} else {
						countQuery = "select /*+INDEX(t EPIMCONTEXTINDEX)*/ count(*) from " + snapShotTableName;
					}						
				}				
				
				countSt = conn.prepareStatement(countQuery);
				countRs = countSt.executeQuery();
				// count(*) always yields exactly one row, so the result of next() is not checked.
				countRs.next();
				count = countRs.getInt(1);
			} else {
				count = -1;
			}
		}catch (Exception ex) {
			throw ex;
		}
		finally{	
    		if (countRs != null){
    			countRs.close();
    		}
    		if (countSt != null){
    			countSt.close();
    		}
    		// A failure closing the connection is ignored so it does not replace the count or an
    		// earlier exception.
    		try {
	    		if (customConnection != null){
	    			customConnection.closeIfLocal();
	    		}
    		}catch (Exception e) {
    			//ignore
    		}
    	}
		return count;
	}
	  
	/**
	 * True for null, an empty list, or a single blank string.
	 */
	private boolean listIsEmpty(List<String> whereClauseList) {
		boolean retValue = false;
		if (whereClauseList == null || whereClauseList.size() == 0) {
			retValue = true;
		} else if (whereClauseList.size() == 1) {
			String value = (String) whereClauseList.get(0);
			
			//a single blank where string counts as empty
			if(value.trim().equals("")) {
				retValue = true;
			}
		}		
		return retValue;
	}
	  
	/**
	 * Each inner list is joined with spaces into one select of item ids. The selects are combined
	 * by union when orInd is set, otherwise by intersect. The combination is wrapped in a DATA CTE
	 * and counted. Returns -1 when counting is off.
	 */
	private int getTotalCount(String snapShotTableName, Long repoId, List<List<String>> whereClauseList, boolean orInd) throws Exception {
		PreparedStatement countSt = null;
		ResultSet countRs = null;
		int count = 0;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			if(DataAccessHelper.shouldPerformCountForSearch()) {
				
				customConnection = new CustomDbConnection();
				
				Connection conn = customConnection.getConnection();
				String countQuery = null;
				
				if(whereClauseList != null && whereClauseList.size() != 0) {
					Iterator<List<String>> iter = whereClauseList.iterator();					
					while (iter.hasNext()) {
						List<String> whereStr = (List<String>) iter.next();
						String whereClause = null;
						

						for (String str:whereStr) {
							if(whereClause == null) {
								whereClause = str;
							} else {
								whereClause += " " + str;
							}
						}
						
						if(countQuery == null) {
							countQuery = "";
						} else {
							if(orInd) {
								countQuery += " union ";
							} else {
								countQuery += " intersect " ;
							}							
						}
						
						if(whereClause == null) {
							whereClause = "";
						}
						//PostgreSQL: no distinct when there is only a single simple where clause
						boolean distinctInd = true;
						// On PostgreSQL, distinct is dropped only when there is exactly one inner
						// list holding at most one string.
						if(DataAccessHelper.isPostgreSQL) {
							if (whereClauseList != null && whereClauseList.size() != 0) {
								if(whereClauseList.size() == 1) {
									List<String> innerWhereList = (List<String>)whereClauseList.get(0);
									if(innerWhereList.size() <= 1) {
										distinctInd = false;
									}
								}
							} else {
								distinctInd = false;
							}
						}
						
						countQuery += "select ";
						if(distinctInd) {
							countQuery += "distinct ";
						}
						countQuery += EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id from " + "B_MASTER_REPOSITORY_ITEM" + " " +
										EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + " " + whereClause;
						// An empty where clause would select every repository's items, so it is
						// limited to repoId.
						if(whereClause == null || whereClause.length() == 0) {
							countQuery += " where repository_id = " + repoId.longValue();
						}
							
					}		

					countQuery = "with DATA as (" + countQuery + ") select COUNT(*) from DATA";
				} else {
					// With no clauses the snapshot table is counted; the index hint is sent only
					// to databases other than SQL Server and PostgreSQL.
					if(isSQLServer || DataAccessHelper.isPostgreSQL) {
						countQuery = "select count(*) from " + snapShotTableName;
					} else {
						countQuery = "select /*+INDEX(t EPIMCONTEXTINDEX)*/ count(*) from " + snapShotTableName;
					}				
				}
				
				getLogger().log(Level.FINE, "countQuery: " + countQuery);
				countSt = conn.prepareStatement(countQuery);
				countRs = countSt.executeQuery();
				countRs.next();
				count = countRs.getInt(1);
			} else {
				count = -1;
			}
		}catch (Exception ex) {
			throw ex;
		}
		finally{	
			if (countRs != null){
				countRs.close();
			}
			if (countSt != null){
				countSt.close();
			}
			try {
				if (customConnection != null){
					customConnection.closeIfLocal();
				}
			}catch (Exception e) {
				//ignore
			}
		}
		return count;

	}
	  	
	public int getTotalCount(MasterRepositoryObject masterRepositoryObj, BsavedSet savedSet, BtextSearchConfig textSearchConfig, Bsession bsession) throws Exception {
		return getTotalCount(masterRepositoryObj, null, savedSet, textSearchConfig, bsession);
	}
	
	/**
	 * Only the inner-join strings feed the count. Null or empty strings are skipped, and the rest
	 * are joined with single spaces.
	 */
	public int getTotalCount(MasterRepositoryObject masterRepositoryObj, String startWhere, BsavedSet savedSet, BtextSearchConfig textSearchConfig, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		
		HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
		StringBuffer markupSearchStrBuf = null;
		ArrayList<BsavedSet> savedSetList = null;
		if (savedSet != null) {
			savedSetList = new ArrayList<BsavedSet>();
			savedSetList.add(savedSet);
		}
				
		List<String> innerJoinWhereClause = new ArrayList<String>();
		List<String> outerJoinWhereClause = new ArrayList<String>();

		getQueryStringWithLinkRelationship(innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, null, startWhere, savedSetList, null, textSearchConfig, null, null, true, null, null, textMarkupExactSearchHash, markupSearchStrBuf, false, null, bsession);
		
		String snapShotTableName = getSnapShotTableName(masterRepositoryObj);
		
		//Join the non-empty inner join where strings
		String tempWhereStr = null;	
		String whereClauseStr = null;
		
		Iterator<String> iter = innerJoinWhereClause.iterator();
		
		while (iter.hasNext()) {
			tempWhereStr = iter.next();
			
			if(tempWhereStr == null || tempWhereStr.length() == 0) {
				continue;
			}
			
			if(whereClauseStr == null) {
				whereClauseStr = tempWhereStr;
			} else {
				whereClauseStr += " " + tempWhereStr;
			}
		}		
		
		int count = getTotalCount(snapShotTableName, masterRepositoryObj.getMasterRepository().getRepositoryId(), whereClauseStr);
		
		getLogger().log(Level.FINE, "Exit");
		return count;
	}
	
	/**
	 * Column name of a format attribute, for example id 12 gives F_12. Null when the attribute is
	 * null.
	 */
	public static String getFName(BformatAttr fa) throws Exception{
		String retVal = null;
		if (fa != null){
			retVal = "F_" + fa.getFormatAttrId().intValue();
		}
		return retVal;
	}
	
	/**
	 * Maps parent column names to child column names for the relationship's join conditions.
	 * Conditions without a parent attribute are skipped, and the child value may be null. A
	 * repeated parent column keeps the later child.
	 */
	public static HashMap<String,String> retrieveJoinCols(BlinkRelationship lr, Bsession bsession) throws Exception{
		HashMap<String,String> retMap = new HashMap<String,String>();
		
		BlinkJoinCondition ljc = null;
		String parentColName = null;
		String childColName = null;
		
		RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
		
		List<BlinkJoinCondition> joinList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);
		if (joinList != null){
			boolean found = false;
			Iterator<BlinkJoinCondition> joinIter = joinList.iterator();
			while (joinIter.hasNext() && !found) {
				ljc = (BlinkJoinCondition) joinIter.next();
				
				parentColName = null;
				if (ljc.getBformatAttrByParentFormatAttrId() != null){
					parentColName = "F_" + ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue();
				}
				
				childColName = null;
				if (ljc.getBformatAttrByChildFormatAttrId() != null){
					childColName = "F_" + ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
				}
				
				
				if (parentColName != null){
					retMap.put(parentColName,childColName);
				}
			}
		}
		
		return retMap;
	}	
	
	/**
	 * Returns 0, not null, when no attribute matches the column name.
	 */
	public Long getFormatAttrIdByFname(String colName) throws Exception{
		Long fmtAttrId = new Long(0);
		getLogger().log(Level.FINE, "Enter - colName: " + colName);

		BformatAttr fa = fmtAttrManager.getFormatAttrObj(colName);
		if (fa != null){
			fmtAttrId = fa.getFormatAttrId();
		}
		
		getLogger().log(Level.FINE, "Exit");
		return fmtAttrId;
	}
	  	
}
