package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomUserResults;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

/**
 * The RepositoryDataFacade details all the APIs associated with the B_SNAPSHOT_nnnnnn
 * tables. These tables contain all the data (columns and values) that make up the items
 * in a repository (not to be confused with the b_master_repository_item which
 * contains high and low meta information about an item).
 */
public class RepositoryDataFacade extends BaseFacade 
{
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	private boolean isSQLServer = DataAccessHelper.isSQLServer();
	
	private Hashtable<Bsession,CustomUserResults> userResultsMap = null;
	
	
	/**
	 * This method should be used to get the list of item ids for 1st page load.
	 * @param repoId
	 * @param whereClause
	 * @param sortClause
	 * @return
	 */
	public ArrayList<Long> retrieveItemIdListForFirstPage(String snapShotTableName, Long repoId, int endRow, String whereClause,
			String sortClause, Connection conn, Bsession bsession) 
	throws Exception 
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		
		setDataBaseOptimizer(conn);
		String query = "";
		if( isSQLServer)
		{
			if (sortClause == null || sortClause.length() == 0) {
				query = "SELECT item_id FROM ( SELECT TOP " + endRow + " ROW_NUMBER() OVER (ORDER BY " 
						+  EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id ) " + "AS Row,"
						+   EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id FROM " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT;
			} else {
				query = "SELECT item_id FROM ( SELECT TOP " + endRow + " ROW_NUMBER() OVER (" + sortClause +") "
						+ "AS Row," + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id FROM " + 
						snapShotTableName + " " +  EPIMConstants.TABLE_ALIAS_SNAPSHOT ;
			}

			if (whereClause != null && whereClause.length() != 0) {

				String rootAliasToFind = "s" + repoId.longValue();
				whereClause = whereClause.replaceAll(rootAliasToFind,
						EPIMConstants.TABLE_ALIAS_SNAPSHOT);
				MasterRepositoryObject mro = RepositoryFacade.getInstance()
				.getMasterRepository(repoId,bsession);
				query += "," + "B_MASTER_REPOSITORY_ITEM" + " "
				+ EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM
				+ repoId
				+ addItemSecLinkRelTables(mro,bsession)
				+ " "
				+ whereClause
				+ " and "
				+ EPIMConstants.TABLE_ALIAS_SNAPSHOT
				+ ".item_id="
				+ EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM
				+ repoId + ".item_id ";
			}
			if (sortClause != null && sortClause.length() != 0) {
				query += " " + sortClause;
			}
			else {
				query += " ORDER BY item_id";
			}
			query += ") tempTable";
			getLogger().log(Level.FINE, "query: " + query );

			pst = conn.prepareStatement(query);
		}
		else
		{

			if (sortClause == null || sortClause.length() == 0) {
				query += "select /*+INDEX(t EPIMCONTEXTINDEX)*/ " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id as item_id";
				query += " from " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + "," + "B_MASTER_REPOSITORY_ITEM" + " "
				+   EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;

				if (whereClause != null && whereClause.length() != 0) {
					query += " " + whereClause + " and ";
				} else {
					query += " where ";
				}

				query += " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id=" +   EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id and";

			} else {
				query = "select item_id from (select /*+INDEX(t EPIMCONTEXTINDEX)*/ " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id as item_id from "
				+ snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT+ "," + "B_MASTER_REPOSITORY_ITEM" + " "
				+   EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;

				if (whereClause != null && whereClause.length() != 0) {
					query += " "+ whereClause + " and";
				} else
				{
					query += " where";
				}

				query += " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id=" +   EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".item_id "
				+ sortClause + ",item_id) where";

			}

			query += " rownum<=?";
			if( DataAccessHelper.isPostgreSQL)
			{
				query = query.replace(" and rownum<=?", " limit " + endRow);
				
			}
			getLogger().log(Level.FINE, "query: " + query );

			pst = conn.prepareStatement(query);
			
			// bind the rownum placeholder unless it was replaced by a limit
			if(!DataAccessHelper.isPostgreSQL) pst.setInt(1, endRow);
			
		}
		
		rs = pst.executeQuery();
		ArrayList<Long> itemIdList = new ArrayList<Long>();

		while (rs.next() ) 
		{
			itemIdList.add(new Long(rs.getLong(1)));
		}

		rs.close();
		pst.close();
		return itemIdList;
	}
	
	/**
	 * Sets the Oracle optimizer features level from the "oracle.optimizer" setting.
	 * Does nothing on SQL Server or when the setting is empty.
	 * @param conn
	 */
	public void setDataBaseOptimizer(Connection conn)
	{
		if(!isSQLServer)
		{
			String oracleOptimizer = envMgr.getConfig("oracle.optimizer");
			if(oracleOptimizer != null && oracleOptimizer.length() != 0)
			{
				Statement st = null;
				try
				{
					st = conn.createStatement();
					st.executeQuery("alter session set optimizer_features_enable='" + oracleOptimizer +"'");
	
				} catch (Exception e) 
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					getLogger().severe(e);
				}
				finally
				{
					try { if (st != null) 
					{
						st.close();
					}
					} catch (Exception e) {}
				}
			}
		}
	}
	
	
	/**
	 * Gets total records from B_MASTER_REPOSITORY_ITEM against the repositoryId
	 * @param RepositoryId
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public long getTotalRows(long RepositoryId, Connection conn) throws SQLException 
	{
		
		long totalRows = 0;
			
		PreparedStatement pst = null;

		pst = conn.prepareStatement("select count(*) from B_MASTER_REPOSITORY_ITEM where repository_id=?");
		pst.setLong(1, RepositoryId);

		ResultSet rs = pst.executeQuery();

		while (rs.next()) {			
			totalRows = rs.getLong(1);		
		}

		rs.close();
		pst.close();
		return totalRows;

	}
	
	/**
	 * Returns the total count of all records based on the saved set and 
	 * authorization clauses. 
	 * 
	 * @param masterRepositoryId
	 * @param savedSetId
	 * @param bsession
	 * @return
	 * 		The record count.
	 * @throws Exception
	 */
	public long getTotalRecordCount(Long masterRepositoryId, Long savedSetId, Bsession bsession) throws Exception 
	{
		long retValue = 0;
		getLogger().log(Level.FINE, "Enter getTotalRecordCount..." );
		if (masterRepositoryId == null) 
		{
			retValue = 0;
		} 
		else 
		{
			CustomDbConnection customConnection = null;
			try 
			{
				getLogger().log(Level.FINE, "Enter");

				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();

				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepository(masterRepositoryId, bsession);

				HashMap<Long,AttrSecurityObject> attrSecurityMap = null;
				boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
				if(!isSystemUser)
				{
					SecurityFacade securityFacade = SecurityFacade.getInstance();
					attrSecurityMap = securityFacade.getAttrSecurityMap(masterRepositoryObj.getMasterRepository().getMasterRepositoryId(),
							0, bsession);
				}

				BsavedSet savedSet = new BsavedSet();
				savedSet.setSavedSetId(savedSetId);

				String whereClause = getRepositoryWhereClause(masterRepositoryObj,null,null,savedSet,null,
						null,null,attrSecurityMap,false,true,bsession);


				String snapShotTableName = getSnapShotTableName(masterRepositoryObj);

				retValue = getRecordCount(conn,snapShotTableName, masterRepositoryObj, whereClause,bsession);

			} 
			catch (Exception ex) 
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				getLogger().severe(ex);
				Object[] vargs = { masterRepositoryId };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItemList", vargs, ex, bsession);
			} 
			finally 
			{
				try 
				{
					if (customConnection != null) 
					{
						customConnection.closeIfLocal();
					}
				} 
				catch (Exception e) {}

				getLogger().log(Level.FINE, "Leave getTotalRecordCount..." );
			}
		}
		return retValue;
	}
	
	/**
	 * Performs a query that returns the full recordset collection
	 *  
	 * @param repository
	 * 		The MasterRepositoryObject to be queried.
	 * @param searchCriteria
	 * 		An ArrayList of the SearchCriteria which represents the current way in which 
	 * 		the table is to be search upon.
	 * @param sortCriteria
	 * 		An ArrayList of the SortCriteria which represents the current way in which
	 * 		the table is to be sorted upon.
	 * @param startWhereClause
	 * 		The starting where clause which has to be added to the final where clause
	 * 		returned before customer data retrieval.
	 * @param startRow
	 * @param endRow
	 * @param attrSecurityMap
	 * 		The attribute security to apply to the where clause.
	 * @param bsession
	 * 		THe Bsession containing user credentials.
	 * @return
	 * 		A rowset containing the items within the targeted repository.
	 * @throws Exception
	 */
	private CustomUserResults getUserResultSetOpenCursor_old(MasterRepositoryObject repository, ArrayList<SearchCriteria> searchCriteria,
			ArrayList<SortCriteria> sortCriteria, String startWhereClause,int startRow, int endRow, HashMap<Long,AttrSecurityObject> attrSecurityMap, 
			Bsession bsession)
	throws Exception 
	{
		
		ResultSet rs = null;
		CustomUserResults customResults = null;
		getLogger().log(Level.FINE, "Enter");
		// form the search and sort string.
		String whereClause = getWhereClause(startWhereClause, null, 
				repository.getMasterRepository().getBprofile().getProfileId(), searchCriteria, 
				attrSecurityMap, bsession);

		String sortClause = getSortClause(sortCriteria, repository.getMasterRepository().getBprofile().getProfileId(),bsession);

		CustomDbConnection customConnection = null;
		customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();
		PreparedStatement st = null;


		// prepare a query

		String query = "";
		String countQuery = "";
		getLogger().log(Level.FINE, "  &&&  whereClause: " + whereClause);
		getLogger().log(Level.FINE, "  &&&  sortClause: " + sortClause);
		Long totalRows = new Long(0);
		
		String tableName = "B_SNAPSHOT_" + repository.getMasterRepository().getMasterRepositoryId().intValue();
		
		countQuery = "select count(*) from " + tableName +  repository.getMasterRepository().getMasterRepositoryId().intValue();
		if(whereClause != null)
			countQuery += whereClause;
		st = conn.prepareStatement(countQuery);
		rs = st.executeQuery();
		rs.next();
		totalRows = new Long(rs.getInt(1));
		
		rs.close();
		st.close();

		query= "select * from " + tableName +  repository.getMasterRepository().getMasterRepositoryId().intValue();
		if(whereClause != null)
			query += whereClause;
		if(sortClause != null)
			query += sortClause;

		st = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		rs = st.executeQuery();

		customResults = new CustomUserResults(rs, repository.getMasterRepository().getMasterRepositoryId(), totalRows);
		
		userResultsMap.put(bsession, customResults );

		// finally close the resources
		customConnection.closeIfLocal();
		getLogger().log(Level.FINE, "Exit");	
		return customResults;
		
	}



	/**
	 * This method returns the overall state of the CustomRepositoryItem. It uses the
	 * BaseCatalog of the repository's profile to determine the state.
	 * 
	 * @param item
	 * @param bMasterRepository
	 * @param bsession
	 * @return the int line corresponding to the state 'type'
	 * @throws CatalogException
	 */
	public int getItemOverallState(CustomRepositoryItem item, BmasterRepository bMasterRepository,Bsession bsession) throws CatalogException 
	{
		getLogger().log(Level.FINE, "Enter");
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(bMasterRepository.getBprofile(), bsession);
		getLogger().log(Level.FINE, "Exit");
		return baseCatalog.determineOverallState(item,bMasterRepository);
	}


	/**
	 * Formats and returns the passed in value relative to the default SQL format
	 * in order that comparisions can be performed between common formats.
	 * 
	 * @param value
	 * @return formatted Date
	 * @throws Exception
	 */
	public String formatDateValue(String value) throws Exception 
	{
		getLogger().log(Level.FINE, "Enter - value: " + value);
		String retValue = value;
		try 
		{
			if (value != null && value.startsWith("'"))
				value = value.substring(1, value.length() - 1);
			if (value != null && !value.equals("NULL")) 
			{
				Format formatter = DateUtility.getFormatdate();

				try 
				{
					Date dt = (Date) formatter.parseObject(value);
					String s = formatter.format(dt);
					retValue = s;
				} 
				catch (Exception e) 
				{
					// failed first time, now try with default date format
					// including time
					Format formatter2 = DateUtility.getFormatdatetime();
					Date dt = (Date) formatter2.parseObject(value);
					String s = formatter.format(dt); // format with
														// the date-only formatter
					retValue = s;
				}
			}
		} 
		catch (Exception e) 
		{
			getLogger().log(Level.FINE, "ERROR loading value ");
			getLogger().log(Level.FINE, " .. HANDLED EXCEPTION: " + e.getMessage());
		}
		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}


	/**
	 * Builds the AND-prefixed where clause used for an update-all, from the user's
	 * preferred filter, the single filter and the item security clause.
	 * @param userPreference
	 * @param profileId
	 * @param singleFilter
	 * @param masterRepositoryObj
	 * @param bsession
	 * @return the where clause, or null if there is none
	 * @throws Exception
	 */
	public String getWhereClauseForUpdateAll(BuserPreference userPreference,
			Long profileId, String singleFilter,MasterRepositoryObject masterRepositoryObj,
			Bsession bsession) throws Exception {
		String returnStr = " ";
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
		if (userPreference != null) {
			Set<BrepositoryFilter> filters = userPreference
					.getBrepositoryFilters();
			if (filters != null) {
				Iterator<BrepositoryFilter> filterIter = filters.iterator();
				BrepositoryFilter filter;
				boolean found = false;

				filter = null;
				// if there's only 1 filter, it's the one to use
				if (filters.size() == 1) {
					filter = filterIter.next();
					found = true;
				}
				// look for preferredFilterInd, if we haven't found it yet
				while (filterIter.hasNext() && !found) {
					filter = filterIter.next();
					if (filter.getPreferredFilterInd().intValue() == 1) {
						found = true;
					}
				}
				if (found && filter != null) 
				{
					returnStr += translateExpressions(
							filter.getWhereClause(), profileId, null, bsession,true);
					if (returnStr.toUpperCase().startsWith("WHERE")) {
						returnStr = returnStr.toUpperCase().replaceFirst("WHERE", "AND");
					}
					else 
					{
						returnStr = " AND " + returnStr; 
					}
				}
			}
		}

		if (singleFilter != null) {
			if (returnStr.equals(" ")) {
				returnStr = " AND ";
			}
			if (returnStr.length() > 8) {
				returnStr = returnStr + " AND ";
			}
			returnStr += translateExpressions(singleFilter, profileId, null, bsession,true);
			
			returnStr = substitutePercentForAsterisk(returnStr);	
			
			// for update all queries, the where statements refer to the snapshot table columns directly
			returnStr =  returnStr.replaceAll("t.HAS_ERROR_IND","HAS_ERROR_IND");
			returnStr =  returnStr.replaceAll("t.OVERALL_ERROR_IND","OVERALL_ERROR_IND");
			returnStr =  returnStr.replaceAll("t.HAS_ERROR_IND_1","HAS_ERROR_IND_1");
			returnStr =  returnStr.replaceAll("t.HAS_ERROR_IND_2","HAS_ERROR_IND_2");
			returnStr =  returnStr.replaceAll("t.HAS_ERROR_IND_3","HAS_ERROR_IND_3");
			returnStr =  returnStr.replaceAll("t.HAS_ERROR_IND_4","HAS_ERROR_IND_4");
			returnStr =  returnStr.replaceAll("t.HAS_ERROR_IND_5","HAS_ERROR_IND_5");
			returnStr =  returnStr.replaceAll("t.VALIDATION_LEVEL_IND","VALIDATION_LEVEL_IND");
			returnStr =  returnStr.replaceAll("t.ITEM_ID","ITEM_ID");
			returnStr =  returnStr.replaceAll("t.IS_DUPLICATE","IS_DUPLICATE");
			returnStr =  returnStr.replaceAll("t.RECORD_STATE","RECORD_STATE");
			returnStr =  returnStr.replaceAll("t.PRODUCTION_STATE","PRODUCTION_STATE");
			returnStr =  returnStr.replaceAll("t.WORKFLOW_STATE","WORKFLOW_STATE");

			returnStr =  returnStr.replaceAll("t.MESSAGE_ID","MESSAGE_ID");
			returnStr =  returnStr.replaceAll("t.TRANSACTION_ID","TRANSACTION_ID");
			returnStr =  returnStr.replaceAll("t.MODIFY_ACTION","MODIFY_ACTION");
			returnStr =  returnStr.replaceAll("t.STATE_UPDATE_TIME","STATE_UPDATE_TIME");
			returnStr =  returnStr.replaceAll("t.STATE_UPDATE_MSG","STATE_UPDATE_MSG");
			returnStr =  returnStr.replaceAll("t.CREATION_DATETIME","CREATION_DATETIME");
			returnStr =  returnStr.replaceAll("t.CREATED_BY","CREATED_BY");
			returnStr =  returnStr.replaceAll("t.LAST_UPDATE_DATETIME","LAST_UPDATE_DATETIME");
			returnStr =  returnStr.replaceAll("t.LAST_UPDATE_BY","LAST_UPDATE_BY");
			returnStr =  returnStr.replaceAll("t.ATTR_LAST_UPDATE_DATETIME","ATTR_LAST_UPDATE_DATETIME");
			returnStr =  returnStr.replaceAll("t.ATTR_LAST_UPDATE_BY","ATTR_LAST_UPDATE_BY");
		}

		// add the item security text search to the where clause, if enabled
		String itemSecurityTextSearchStr = getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
		if(itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() != 0)
		{
			if (returnStr == null || returnStr.equals(" ")) {
				returnStr = " AND "; 
			}
			if (returnStr.length() > 8) {
				returnStr = returnStr + " AND ";
			}
			returnStr = returnStr + "ITEM_ID" + " in (select "+ "ITEM_ID" + " from "+
			"B_MASTER_REPOSITORY_ITEM" + " where "+
			"REPOSITORY_ID" + " = " +
			masterRepositoryObj.getMasterRepository().getRepositoryId() + " and (" +
			itemSecurityTextSearchStr+ "))";

		}

		if(returnStr.equals(" "))
			returnStr = null;
		
		getLogger().log(Level.FINE, "Exit");
		//ESCAPE ENTITY-REFERENCE TAGS;
		return XMLUtils.convertEscapedString(returnStr);
	}
	
	
}
