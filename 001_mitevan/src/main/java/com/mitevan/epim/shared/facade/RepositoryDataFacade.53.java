package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {

	/*
	 * This is used to store the Environment Variables
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	public CustomSnapshotValueList getSnapshotValueList(
			BmasterRepository repo, BformatAttr formatAttr, int startRow, int endRow,
			BtextSearchConfig advSearchTsc,
			ArrayList<BtextSearchConfig> filterTscList,
			Long savedSetId, List<BpendingRequest> pendingRequestList,
			Bsession bsession, boolean sortByCount,
			Blanguage selectedLanguage
			) throws CatalogException {

		ResultSet rs = null;
		PreparedStatement st = null;
		String formatAttrFname = "";
		TreeMap<String, Long> resultMap = new TreeMap<String, Long>();
		CustomSnapshotValueList returnList = null;
		int filterMax = Integer.parseInt(envMgr.getConfig("filter.distinct.search.value.limit","5000"));
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		boolean createTempSavedSet = false;
		BsavedSet tempSavedSet = null;

		if(repo == null || formatAttr == null) {
			return null;
		}

		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String separator = formatAttr.getRepeatSeparator();
			if (separator != null) {
				separator = separator.replace("'", "''");
			}

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repo.getMasterRepositoryId(), bsession);
						
			BsavedSet savedSet = null;
			if (savedSetId != null){
				savedSet = ssFacade.getSavedSet(savedSetId, true, bsession);											
			}

			List<String> innerWhereClause = new ArrayList<String>();
			List<String> outerWhereClause = new ArrayList<String>();            
			ArrayList<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
			savedSetList.add(savedSet);
			getQueryStringWithLinkRelationship(innerWhereClause, outerWhereClause, mro, null, null,
					savedSetList, pendingRequestList,
					advSearchTsc, null, null, true, null, null, null, null, false, null, bsession);
			String whereClauseStr = null;
			for (String tempWhereStr : innerWhereClause) {
				if (tempWhereStr == null || tempWhereStr.length() == 0) {
					continue;
				}
				if (whereClauseStr == null) {
					whereClauseStr = tempWhereStr;
				} else {
					whereClauseStr = whereClauseStr + " " + tempWhereStr;
				}
			}
			if (whereClauseStr == null) {
				whereClauseStr = "";
			}

			StringBuffer whereClauseBuf = new StringBuffer(whereClauseStr);

			ArrayList<String> multiTscWhereList = new ArrayList<String>();
			ArrayList<String> textSearchWhereList = new ArrayList<String>();

			if (filterTscList != null && filterTscList.size() > 0){
				for (Iterator<BtextSearchConfig> tscIter = filterTscList.iterator(); tscIter.hasNext(); ){
					BtextSearchConfig tsc = tscIter.next();
					String textSearchStr = getQueryStringWithLinkRelationshipForOneRepo(mro, null, null, tsc, false, null, null, null, null, false, null, false, false, true, bsession);
					textSearchWhereList.add(textSearchStr);
				}
			}

			String whereClause = null;
			if (whereClauseBuf.length() != 0) {
				whereClause = combineWhereClauses(whereClauseBuf, textSearchWhereList);              
			} else {
				whereClause = combineWhereClauses(textSearchWhereList);
			}

			boolean isSnapshotAttr = EPIMUtility.isSnapshotAttr(mro, formatAttr);    
			boolean isRepeatable = false;
			if (formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1) {
				isRepeatable = true;                
			}

			if (isSnapshotAttr) {
				if(whereClause != null && whereClause.length() != 0) {
					whereClause = "select F_"+formatAttr.getFormatAttrId()+" from B_MASTER_REPOSITORY_ITEM t " + whereClause;
				} else {
					whereClause = "select " + EPIMConstants.TABLE_ALIAS_SNAPSHOT+repo.getMasterRepositoryId()+".F_"+formatAttr.getFormatAttrId()
							+ " from B_SNAPSHOT_" + repo.getMasterRepositoryId() + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT+repo.getMasterRepositoryId();
				}
				whereClause = "(" + whereClause + ")m"+repo.getMasterRepositoryId();
				if(isRepeatable){
					// split the separated values into one row each with a recursive CTE
					String fName = "F_"+formatAttr.getFormatAttrId();
					if (DataAccessHelper.isSQLServer) {
						whereClause = "with tmp(DataItem, "+fName+") as ( select LEFT("+fName+", CHARINDEX('"+separator+"',"+fName+"+'" + separator + "')-1), " +
								"STUFF("+fName+", 1, CHARINDEX('"+separator+"',"+fName+"+'" + separator + "'), '') from " + whereClause +
								"\tunion all select LEFT("+fName+", CHARINDEX('"+separator+"',"+fName+"+'" + separator + "')-1), " +
								"STUFF("+fName+", 1, CHARINDEX('"+separator+"',"+fName+"+'" + separator + "'), '') " +
								"from tmp where "+fName+" > '')";
					} else if (DataAccessHelper.isPostgreSQL) {
						whereClause = "with recursive tmp(DataItem, "+fName+") as ( select LEFT("+fName+", strpos("+fName+" || '"+separator+"','"+separator+"')-1), " +
								"overlay("+fName+" placing '' from 1 for strpos("+fName+" || '"+separator+"','"+separator+"')) from "+whereClause +
								"\tunion all select LEFT("+fName+", strpos("+fName+" || '"+separator+"','"+separator+"')-1), " +
								"overlay("+fName+" placing '' from 1 for strpos("+fName+" || '"+separator+"','"+separator+"')) " +
								"from tmp where "+fName+" > '')";
					}
				}
			} else {
				if(whereClause == null || whereClause.length() == 0) {
					whereClause = " inner join (select " + EPIMConstants.TABLE_ALIAS_SNAPSHOT+repo.getMasterRepositoryId()
							+ ".* " + " from B_SNAPSHOT_" + repo.getMasterRepositoryId() + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT+repo.getMasterRepositoryId()
							+ ") " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repo.getMasterRepositoryId() + " on " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM+".ITEM_ID" + "=" + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+repo.getMasterRepositoryId()+".ITEM_ID";
					if (!DataAccessHelper.isPostgreSQL) {
						whereClause += " and " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM+".REPOSITORY_ID" + "=" + repo.getMasterRepositoryId();
					} 
				}
			}

			formatAttrFname = "F_" + formatAttr.getFormatAttrId().intValue();            
			if (selectedLanguage != null){
				formatAttrFname = formatAttrFname + "_" + selectedLanguage.getExtension();
			}
			String colName = formatAttrFname;
			if (isRepeatable) {
				colName = "DataItem";
			}

			String qry = "";

			if (startRow == 0 && endRow == 0) {
				if(isSnapshotAttr){
					if (isRepeatable) {
						qry = whereClause; 
					}                    
					if (DataAccessHelper.isSQLServer) {
						qry = qry + "SELECT DISTINCT top("+filterMax+") " + colName + ", count(*) ";
					} else if (DataAccessHelper.isPostgreSQL) {
						qry = qry + "SELECT DISTINCT " + colName + ", count(*) ";
					}
					qry = qry + "FROM B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					if (isRepeatable) {
						qry = qry + " tmp";
					} else {
						qry = qry + whereClause;
					}
					qry = qry + " GROUP BY " + colName + " ORDER BY";
					if (sortByCount) {
						qry = qry + "  count(*) desc";
					} else {
						qry = qry + " "+colName+" asc";                        
					}
				} else {
					if (DataAccessHelper.isSQLServer) {
						qry = qry +"SELECT DISTINCT top("+filterMax+") ColValue, count(*) as count from ( ";
						qry = qry + "SELECT cast(attr_data.query('data(/Item/"+formatAttrFname+")') as nvarchar(max)) as ColValue ";
					} else if (DataAccessHelper.isPostgreSQL) {
						qry = qry +"SELECT DISTINCT  ColValue, count(*) as count from ( ";
						qry = qry +"SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue ";
					}

					qry = qry + "FROM B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					qry = qry +  whereClause;
					qry = qry +  ") a GROUP BY ColValue ORDER BY";
					if (sortByCount) {
						qry = qry + "  count(*) desc";
					} else {
						qry = qry + " ColValue asc";                        
					}
					if (DataAccessHelper.isPostgreSQL) {
						qry = qry + " limit "+filterMax+" offset 0";
					}
				}
			} else {
				if(isSnapshotAttr){
					if (isRepeatable) {
						qry = whereClause+" ";
					}                    
					qry = qry + "SELECT * from (";
					qry = qry + "SELECT DISTINCT " + colName + ", count(*) as Cnt, row_number() over ";
					qry = qry +"(order by ";
					if (sortByCount) {
						qry = qry + " count(*) desc";
					} else { 
						qry = qry + " "+colName+" asc";                        
					}            
					qry = qry +") as rowNum FROM";
					if (isRepeatable) {
						qry = qry + " tmp";
					} else {
						qry = qry + whereClause;
					}
					qry = qry + " GROUP BY " + colName + ") sub WHERE rowNum>=" + startRow + " and rowNum<=" + endRow;

				} else {
					qry = qry + "SELECT * from (";
					qry = qry + "SELECT DISTINCT ColValue, count(*) as count, row_number() over (order by ";
					if (sortByCount){
						qry = qry + " count(*) desc";
					} else {
						qry = qry + " ColValue asc";                        
					}
					qry=qry+") as rowNum from ( ";

					if (DataAccessHelper.isSQLServer) {
						qry = qry + "SELECT cast(attr_data.query('data(/Item/"+formatAttrFname+")') as nvarchar(max)) as ColValue FROM ";
					} else if (DataAccessHelper.isPostgreSQL) {
						qry = qry + "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue FROM ";
					}

					qry = qry + "B_MASTER_REPOSITORY_ITEM " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					qry = qry + whereClause;
					qry = qry + ") a GROUP BY ColValue) sub";                
					qry = qry + " WHERE rowNum>=" + startRow + " and rowNum<=" + endRow;
				}
			}

			getLogger().log(Level.FINE, "query: " + qry);
			st = conn.prepareStatement(qry);
			rs = st.executeQuery();
			while (rs.next()) {
				String value = rs.getString(1);
				int num = rs.getInt(2);
				if(value != null && value.length() != 0) {
					resultMap.put(value, new Long(num));  
				} else {
					value = "";
					Long cont = resultMap.get(value);
					if(cont != null) {
						num = num + cont.intValue();
					}
					resultMap.put(value, new Long(num));  
				}
			}
			rs.close();
			st.close();

			if(isSnapshotAttr) {
				if (isRepeatable) {
					qry = whereClause+" select count(DISTINCT DataItem) from tmp";                    
				} else {
					qry = "select count(*) from (select DISTINCT "+formatAttrFname+" ";
					qry =qry + " from "+whereClause +") a";
				}
			} else {
				qry = "select count(*) from (select DISTINCT ColValue from ( ";
				if (DataAccessHelper.isPostgreSQL) {
					qry = qry + "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue ";
				} else {
					qry = qry + "SELECT cast(attr_data.query('data(/Item/"+formatAttrFname+")') as nvarchar(max)) as ColValue ";
				}
				qry = qry + "FROM B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
				qry = qry + whereClause + ") a ) b";
			} 

			getLogger().log(Level.FINE, "count query: " + qry);
			st = conn.prepareStatement(qry);
			rs = st.executeQuery();
			int totalCount = 0;
			while (rs.next()) {
				totalCount = rs.getInt(1);
			}

			rs.close();
			st.close();
			returnList = new CustomSnapshotValueList(formatAttrFname, resultMap);
			returnList.setTotalCount(totalCount);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { formatAttr.getName() };
			throw (new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, e, bsession));
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}

			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {

			}

			if (createTempSavedSet && tempSavedSet != null && tempSavedSet.getTemporaryInd() != null && 
					tempSavedSet.getTemporaryInd().longValue() == 1) {
				try {
					ssFacade.deleteSavedSet(tempSavedSet, bsession);
				} catch (Exception e) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}  
}
