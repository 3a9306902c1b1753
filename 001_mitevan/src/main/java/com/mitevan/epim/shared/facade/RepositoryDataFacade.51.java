package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Reads repository item data through direct JDBC queries built for SQL Server or PostgreSQL.
 */
public class RepositoryDataFacade extends BaseFacade {
	
	private SessionFactory factory;
	
	/**
	 * Shared by all instances and obtained once when the class loads.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Gets the repoId from itemId.
	 * 
	 * @param itemId
	 * @throws CatalogException
	 */
	public Long getRepoIdFromItemId(Long itemId) throws CatalogException {
	
		CustomDbConnection customConnection = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		Long repoId = null;
		
		// A null id returns null without opening a connection.
		if(itemId == null) {
			return null;
		}
		
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String query = "SELECT REPOSITORY_ID FROM B_MASTER_REPOSITORY_ITEM where ITEM_ID=?";
			pst =  conn.prepareStatement(query.toString());
			pst.setLong(1, itemId);
			
			rs = pst.executeQuery();
			// Only the first matching row is read. With no row, the result is null.
			if(rs.next()) {
				repoId = new Long(rs.getLong("REPOSITORY_ID"));
			}
		} catch(Exception e) {
			// Errors are logged and swallowed, so a failed query returns null just like an unknown
			// item.
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
		} finally {
			// Each close is attempted separately, and failures are ignored.
			try {
				if(rs != null) {
					rs.close();
				}
			} catch(Exception e) {
			}
		
			try {
				if(pst != null) {
					pst.close();	
				}
			} catch(Exception e) {
			}
			
			try {
				if(customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch(Exception e) {
			}
		}
		
		getLogger().log(Level.FINE, "Exit");
		
		return repoId;
	}
	/**
	 * Returns the distinct values of an attribute with the number of items holding each value
	 * @param repo
	 * @param formatAttr
	 * @param startRow
	 * @param endRow
	 * @param tsc
	 * @param savedSetId
	 * @param bsession
	 * @param sortByCount
	 * @param selectedLanguage
	 * @throws CatalogException
	 */
	public CustomSnapshotValueList getSnapshotValueList(BmasterRepository repo
			, BformatAttr formatAttr
			, int startRow
			, int endRow
			, BtextSearchConfig tsc
			, Long savedSetId
			, Bsession bsession
			, boolean sortByCount
			, Blanguage selectedLanguage) throws CatalogException {
		ResultSet rs = null;
		PreparedStatement st = null;
		String formatAttrFname = "";
		// The TreeMap keeps its entries in string key order. The order chosen by sortByCount only
		// decides which rows the SQL returns, not the order of the map.
		TreeMap<String, Long> resultMap = new TreeMap<String, Long>();		
		
		CustomSnapshotValueList returnList = null;
		
		// This is read before the try block, so a non-numeric config value surfaces as
		// NumberFormatException rather than CatalogException. It caps only the unpaged query, with
		// a default of 5000 rows.
		int filterMax = Integer.parseInt(envMgr.getConfig("filter.distinct.search.value.limit", "5000"));
		
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
		
		boolean createTempSavedSet = false;
		BsavedSet tempSavedSet = null;
		
		// Returns null before any session or connection is opened.
		if(repo == null || formatAttr == null) {
			return null;
		}
		
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		
		try {
			getLogger().log(Level.FINE, "Enter" + " - repoName: " 
					+ repo.getName() + ", AttrName: " + formatAttr.getName());
		
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			String separator = formatAttr.getRepeatSeparator();
			if(separator != null) {
				// the separator is written into SQL string literals
				separator = separator.replace("'", "''");
			}
			
			RepositoryFacade rf = null;
			rf = RepositoryFacade.getNewInstance();
			
			MasterRepositoryObject mro = rf.getMasterRepository(repo.getMasterRepositoryId(), bsession);
			
			BsavedSet savedSet = null;
			if(savedSetId != null) {
				savedSet = ssFacade.getSavedSet(savedSetId, true, bsession);
			}
			
			List<String> innerwhereClause = new ArrayList<String>();
			List<String> outerWhereClause = new ArrayList<String>();
			ArrayList<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
			// The list always holds exactly one element, which is null when no savedSetId was
			// given.
			savedSetList.add(savedSet);
			
			getQueryStringWithLinkRelationship(
								innerwhereClause
							  , outerWhereClause
							  , mro
							  , null
							  , null
							  , savedSetList
							  , null
							  , tsc
							  , null
							  , null
							  , true
							  , null
							  , null
							  , null
							  , null 
							  , false
							  , null
							  , bsession);
			String whereClause = null;
			// Non-empty fragments are joined with single spaces. If none are present, whereClause
			// stays null.
			for(String tempWhereStr : innerwhereClause) {
				if(tempWhereStr != null && tempWhereStr.length() != 0) {
					if(whereClause == null) { 
						whereClause = tempWhereStr;
						continue;
					}
					whereClause = whereClause + " " + tempWhereStr;
				}
			}
			
			
			boolean isSnapshotAttr =  EPIMUtility.isSnapshotAttr(mro, formatAttr);
			boolean isRepeatable = false;
			if(formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1) {
				isRepeatable = true;
			}
			if(isSnapshotAttr) {
				if(whereClause != null && whereClause.length()!=0) {
					whereClause = "select F_" + formatAttr.getFormatAttrId() + " from B_MASTER_REPOSITORY_ITEM t "+whereClause;
				}  else {
					whereClause = "select " 
						+ EPIMConstants.TABLE_ALIAS_SNAPSHOT + repo.getMasterRepositoryId() + "."
						+ "F_" + formatAttr.getFormatAttrId() 
						+ " from " + "B_SNAPSHOT_" + repo.getMasterRepositoryId() 
						+ " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repo.getMasterRepositoryId();
				}
				
				// The snapshot select becomes a derived table aliased "m" plus the repository id,
				// e.g. "(select F_34 ...)m12" for repository 12.
				whereClause = "("+whereClause+")m"+repo.getMasterRepositoryId();
				
				// For a repeatable attribute the CTE tmp yields one row per separated value. The
				// anchor takes the text before the first separator and the recursion strips
				// through that separator until nothing is left. For "a|b|c" with "|" this gives
				// "a", then "b", then "c", and stops once the rest is "". The separator is
				// appended to the value inside the position search so that the last piece, which
				// has no trailing separator, is still found.
				if(isRepeatable) {
					String fName = "F_"+formatAttr.getFormatAttrId();
					
					// recursive query splitting the repeated values at the separator
					if(DataAccessHelper.isSQLServer) {
						whereClause = "with tmp(DataItem, "+fName+") as (" +
							" select LEFT("+fName+", CHARINDEX('"+separator+"',"+fName+"+'"+separator+"')-1)," +
							" STUFF("+fName+", 1, CHARINDEX('"+separator+"',"+fName+"+'"+separator+"'), '') from "+whereClause+
							"\tunion all select LEFT("+fName+", CHARINDEX('"+separator+"',"+fName+"+'"+separator+"')-1)," +
							" STUFF("+fName+", 1, CHARINDEX('"+separator+"',"+fName+"+'"+separator+"'), '') from" +
							" tmp where "+fName+" > '')";
					} else if(DataAccessHelper.isPostgreSQL) {
						whereClause = "with recursive tmp(DataItem, "+fName+") as (" +
						" select LEFT("+fName+", strpos("+fName+" || '"+separator+"','"+separator+"')-1)," +
						" overlay("+fName+" placing '' from 1 for strpos("+fName+" || '"+separator+"','"+separator+"')) from "+whereClause+
						"\tunion all select LEFT("+fName+", strpos("+fName+" || '"+separator+"','"+separator+"')-1)," +
						" overlay("+fName+" placing '' from 1 for strpos("+fName+" || '"+separator+"','"+separator+"')) from" +
						" tmp where "+fName+" > '')";
					}
				}
			}  else {
				// With no filter, the item alias is joined to the whole snapshot table so the FROM
				// clause stays complete.
				if(whereClause == null || whereClause.length() == 0) {
					whereClause = " inner join (" +
					"select " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repo.getMasterRepositoryId() + ".* "
					+ " from " + "B_SNAPSHOT_" + repo.getMasterRepositoryId()
					+ " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repo.getMasterRepositoryId()
					+ ") " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repo.getMasterRepositoryId()
					+ " on " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +".ITEM_ID="
					+ EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repo.getMasterRepositoryId()+".ITEM_ID";
					// The repository id condition is added on every database except PostgreSQL.
					if(!DataAccessHelper.isPostgreSQL) {
						whereClause += " and " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +".REPOSITORY_ID="
						+ repo.getMasterRepositoryId();						
					}
				}
			}

			// The column name is F_<attr id>, with "_<extension>" appended when a language is
			// given, e.g. F_34_fr.
			formatAttrFname = "F_" + formatAttr.getFormatAttrId().intValue();
			
			if(selectedLanguage != null) {
				formatAttrFname = formatAttrFname 
				+ "_" + selectedLanguage.getExtension();
			}

			// create the query
			int totalCount = 0;
			int num = 0;
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			String colName = formatAttrFname;
			
			if(isRepeatable) {
				colName = "DataItem";
			}
			String qry = "";
			// startRow and endRow both 0 means no paging, and the result is capped at filterMax.
			// Any other pair selects rows by 1-based row_number with both bounds inclusive. For
			// example, 1 and 50 return the first 50 values with no filterMax cap.
			if(startRow == 0 && endRow == 0) {
				if(isSnapshotAttr) {
					if(isRepeatable) {
						// The WITH clause has to come before the SELECT that reads tmp, so the
						// query text starts with it.
						qry = whereClause;
					}
					if(DataAccessHelper.isSQLServer) {
						qry = qry + "SELECT DISTINCT top("+filterMax+") "+colName+", count(*) ";						
					} else if(DataAccessHelper.isPostgreSQL) {
						qry = qry + "SELECT DISTINCT "+colName+", count(*) ";												
					}
					qry = qry + "FROM B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					
					if(isRepeatable) {
						qry = qry + " tmp";
					} else {
						qry = qry + whereClause;
					}
					qry = qry + " GROUP BY "+colName+" ORDER BY";
					if(sortByCount) {
						qry += "  count(*) desc";
					} else {
						qry += " "+colName+" asc";
					}
					
					// PostgreSQL has no top(), so the cap is applied with limit at the end of the
					// query.
					if(DataAccessHelper.isPostgreSQL) {
						qry = qry + " limit "+filterMax +" offset 0"; 
					}
				} else {
					// Non-snapshot values are read from the attr_data XML at /Item/<column>. On
					// PostgreSQL, unnest yields one row per matching text node.
					if(DataAccessHelper.isSQLServer) {
						qry = qry + "SELECT DISTINCT top("+filterMax+") ColValue, count(*) as count from ( ";
						qry = qry + "SELECT cast(attr_data.query('data(/Item/"+formatAttrFname+")') as nvarchar(max)) as ColValue ";						
					} else if(DataAccessHelper.isPostgreSQL) {
						qry = qry + "SELECT DISTINCT  ColValue, count(*) as count from ( ";
						qry = qry + "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue ";																		
					}
					qry = qry + "FROM B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					qry = qry + whereClause;
					qry = qry + ") a GROUP BY ColValue ORDER BY";
					if(sortByCount) {
						qry = qry + "  count(*) desc";
					} else {
						qry = qry + " ColValue asc";
					}
					
					if(DataAccessHelper.isPostgreSQL) {
						qry = qry + " limit "+filterMax +" offset 0"; 
					}
				}
				
				
				
				
			} else {
				if(isSnapshotAttr) {
					if(isRepeatable) {
						qry = whereClause + " ";
					}
					
					qry = qry + "SELECT * from (";
					qry = qry + "SELECT DISTINCT "+colName+", count(*) as Cnt, row_number() over ";
					qry = qry + "(order by ";
					if(sortByCount) {
						qry += " count(*) desc";
					} else {
						qry += " "+colName+" asc";
					}
					qry = qry + ") as rowNum FROM";
					
					if(isRepeatable) {
						qry = qry + " tmp";						
					} else {
						qry = qry + whereClause;
					}
					qry = qry + " GROUP BY "+colName+") sub WHERE rowNum>=" + startRow + " and rowNum<=" + endRow;
				} else {
					qry = qry + "SELECT * from (";
					qry = qry + "SELECT DISTINCT ColValue, count(*) as count, row_number() over (order by ";
					if(sortByCount) {
						qry = qry + " count(*) desc";
					} else {
						qry = qry + " ColValue asc";
					}
					qry = qry + ") as rowNum from ( ";
					
					if(DataAccessHelper.isSQLServer) {
						qry = qry + "SELECT cast(attr_data.query('data(/Item/"+formatAttrFname+")') as nvarchar(max)) as ColValue FROM ";						
					} else if(DataAccessHelper.isPostgreSQL) {
						qry = qry + "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue FROM ";																		
					}
					
					qry = qry + "B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					qry = qry + whereClause;
					qry = qry + ") a GROUP BY ColValue) sub WHERE rowNum>=" + startRow + " and rowNum<=" + endRow;
				}
				
				
				
			}
			
			getLogger().log(Level.FINE, "query: "+qry);
		
			st = conn.prepareStatement(qry);
			
			rs = st.executeQuery();
			
			while(rs.next()) {
				String value = rs.getString(1);
				num = rs.getInt(2);
				Long cont;
				// Null and empty values are merged under "" and their counts are added together.
				// Non-empty values are stored under their XML-substituted form.
				if(value == null || value.length() == 0) {
					// empty values are counted together under ""
					value = "";
					cont = resultMap.get(value);
					if(cont != null) {
						num = num + cont.intValue();
					}
					resultMap.put(value, new Long(num));					
				} else {
					resultMap.put(XMLUtils.substituteXmlSpecialChars(value), new Long(num));						
				}
			}
			// These are closed here because rs and st are reused for the count query. The finally
			// block closes only that second pair.
			rs.close();
			st.close();
			
			// The total counts every distinct value, ignoring paging and filterMax, so it can
			// exceed the number of map entries.
			if(isSnapshotAttr) {
				if(isRepeatable) {
					qry = whereClause + " select count(DISTINCT DataItem) from tmp";
				} else {
					qry = "select count(*) from (select DISTINCT "+formatAttrFname + " ";
					qry = qry + " from " +whereClause;
					qry = qry + ") a";
				}
			} else {
				qry = "select count(*) from (select DISTINCT ColValue from ( ";
				
				if(DataAccessHelper.isSQLServer) {
					qry = qry + "SELECT cast(attr_data.query('data(/Item/"+formatAttrFname+")') as nvarchar(max)) as ColValue ";						
				} else if(DataAccessHelper.isPostgreSQL) {
					qry = qry + "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue ";																		
				}
				qry = qry + "FROM B_MASTER_REPOSITORY_ITEM "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
				qry = qry + whereClause;
				qry = qry + ") a ) b";
			}
			
			getLogger().log(Level.FINE, "count query: "+qry);
			
			st = conn.prepareStatement(qry);
			
			rs = st.executeQuery();
			
			// The count query returns a single row. If no row comes back, totalCount stays 0.
			while(rs.next()) {
				totalCount = rs.getInt(1);
			}
			rs.close();
			st.close();
			returnList = new CustomSnapshotValueList(formatAttrFname, resultMap);
			returnList.setTotalCount(totalCount);
			
		} catch(Exception e) {
			// Any failure is wrapped in a CatalogException that carries the attribute name as its
			// argument.
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[]  vargs = {formatAttr.getName()};
			throw new CatalogException("repositoryData.facade"
					, "repository.data.facade.error.getItem"
					, vargs, e, bsession);
		} finally {
			// Each close runs in its own try block so that one failure does not skip the rest.
			try {
				if(rs != null) {
					rs.close();
				}
			} catch(Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
			
			try {
				if(st != null) {
					st.close();	
				}
			} catch(Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
			
			try {
				if(customConnection != null) {
					customConnection.closeIfLocal();	
				}
			} catch(Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
			
			try {
				if(chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e) {
			}
			
			if(createTempSavedSet && tempSavedSet != null 
					&& tempSavedSet.getTemporaryInd() != null 
					&& tempSavedSet.getTemporaryInd().longValue() == 1L) {
				try {	
					ssFacade.deleteSavedSet(tempSavedSet, bsession);
				} catch(Exception e) {
				}
			}
		}		
		
		getLogger().log(Level.FINE, "Exit");
		
		return returnList;
	}

	/**
	 * Inserts each clause of the list, joined with AND, right after the " where " of the buffer
	 * @param whereClauseBuf
	 * @param whereClauseList
	 * @return the combined where clause, or "" if the buffer is empty
	 * @throws Exception
	 */
	private static String combineWhereClauses(
			StringBuffer whereClauseBuf
			, ArrayList<String> whereClauseList) throws Exception {
		
		String whereClause = "";
		
		// A null or empty buffer yields "" and the list is ignored.
		if(whereClauseBuf != null && whereClauseBuf.length() > 0)
		{
			// find position after "where"
			int afterWherePosition = whereClauseBuf.indexOf(" where ") + 7;
			
			if(whereClauseList != null && whereClauseList.size() > 0) {
				Iterator<String> strIter = whereClauseList.iterator();
				while(strIter.hasNext()) {
					String aClause = strIter.next();
					// wrap it with parentheses
					aClause = " (" + aClause + ") AND ";
					// Every clause is inserted at the same offset, so the list ends up in reverse
					// order. With [A, B] the text becomes " where  (B) AND  (A) AND " followed by
					// the original condition, which the trailing AND joins on. The caller's buffer
					// is modified in place.
					whereClauseBuf.insert(afterWherePosition, aClause);
				}
			}
			
			whereClause = whereClauseBuf.toString();
		}
	
		return whereClause;
		
	}


}
