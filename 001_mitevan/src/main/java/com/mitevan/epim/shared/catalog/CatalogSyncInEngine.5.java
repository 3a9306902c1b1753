package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Resolves, for child records of a sync-in job, the parent values each link relationship joins on.
 * The static helpers are shared by every instance. The job history, session and updates table name
 * are per instance and must be set before the lookups run.
 */
public class CatalogSyncInEngine {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	private static ImportUtil iUtil = new ImportUtil();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
	protected BjobHistory syncInHistoryVO;
	protected Bsession bsession;
	protected String updatesTableName=null;
	/***
	 * get the join column values for each of the parent LinkRelationships for this record
	 * the hashMap is a map of parent column fnames to actual values, 
	 * e.g. "specId=TXN_SPEC1, statusCode=RELEASED"	
	 ***/

	private HashMap<String, String> setParentLRValues(ParentValueInfo pvi,Connection conn, Long repoId, PreparedStatement st, ArrayList<String> snapshotCols) throws Exception {
		// Builds a map from each parent join column fname to the value for this record. The parent
		// auto sequence column takes the auto sequence number. Primary key columns take the key
		// values already read from B_SYNC_IN_RESULT. Snapshot columns take values read through st,
		// whose single parameter is the parent ITEM_ID. Key positions above 5 are not mapped.
		int pknum = 0;
		ResultSet rs = null;
		HashMap<String, String> parentValueMap=new HashMap<String, String>();
		logger.log(Level.INFO, "Enter");

		try {
			if (pvi != null && pvi.getLRJoinColFnames() != null){
				Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
		    	while (iter.hasNext()){
		    		String childJoinFname = iter.next();
		    		String parentJoinFname = (String)pvi.getLRJoinColFnames().get(childJoinFname);
	   				// A null auto sequence fname never matches, so the column then falls through
	   				// to the primary key check.
	   				if (parentJoinFname.equals(pvi.getParentAutoSeqFname())){
	   					parentValueMap.put(parentJoinFname, pvi.getParentAutoSeqNum());  					
	   				}
	   				//If it is a primary key column, then just get the value from the B_SYNC_IN_RESULT table
	   				else if ((pknum = isAPriKeyPosition(parentJoinFname)) > 0){ 
		   				   if (pknum == 1){	
		   					   parentValueMap.put(parentJoinFname, pvi.getKeyValue1()); 
		   				   }
		   				   else if (pknum == 2){	
		   					    parentValueMap.put(parentJoinFname, pvi.getKeyValue2()); 
		   				   }
		   				   else if (pknum == 3){	
		   					    parentValueMap.put(parentJoinFname, pvi.getKeyValue3()); 
		   				   }
		    				else if (pknum == 4){	
		    					parentValueMap.put(parentJoinFname, pvi.getKeyValue4()); 
		    				}
		    				else if (pknum == 5){	
		   					    parentValueMap.put(parentJoinFname, pvi.getKeyValue5()); 
		   				    }    					
	    				}
				}	
		    	
		    	// st is null when every join column is served by the auto sequence number or a
		    	// primary key, so no snapshot read is needed.
		    	if (st != null){
		    		HashMap<String,Long> colDataTypeMap = new HashMap<String,Long>(); 
	   				st.setLong(1, pvi.getParentItemId());
	    			rs = st.executeQuery();
	    			ResultSetMetaData rsmd = rs.getMetaData();

	    			// Types are looked up by position, so snapshotCols must be in the same order
	    			// as the SELECT list st was prepared from.
	    			for (int i=0; i<snapshotCols.size(); i++){
	       				int dataType = rsmd.getColumnType(i + 1);//JDBC columns are 1-based
	       				colDataTypeMap.put(snapshotCols.get(i), new Long(dataType));
	       			}	      			
		    		// If several snapshot rows come back, the last row's values are the ones kept.
		    		while (rs.next()) {
		    			Iterator<String> iter2 = snapshotCols.iterator();
			    		while (iter2.hasNext()){
			    			String colName = iter2.next();
			    			String value = "";
		    				int dataType = (colDataTypeMap.get(colName)).intValue();
		    				// Only VARCHAR is read as text and may stay null. Every other type,
		    				// CHAR included, goes through getLong, and an SQL NULL leaves "".
		    				if (dataType == Types.VARCHAR){
			    				value = rs.getString(colName);
		    				}
		    				else{
		    					long val = rs.getLong(colName);
		    					if (!rs.wasNull()){
		    						value = val + "";
		    					}

		    				}
			   				parentValueMap.put(colName, value);		    					
			    		}	    			
		    		}
		    	}
			} 
		}
		catch (Exception e) { //do nothing return the values gathered so far
		}
		finally{ 
			try{if (rs != null) rs.close();} catch(Exception e){}
		}
		logger.log(Level.INFO, "Exit");
		return parentValueMap;
	}	
  	/**
  	 * Returns null when icd is null or the node has no link relationship to parent ICD map. The
  	 * query clauses built from it then apply no ICD filter.
  	 */
  	private Long getParentIcdId(Long linkRelId, BimportConfigDetail icd) throws Exception {
  		Long retVal = null;
			if ((icd != null)){
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(syncInHistoryVO.getBjob().getJobId());
				ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
				HashMap<Long, Long> lrpIcdMap = thisNode.getLinkRelParentIcdMap();
				if (lrpIcdMap != null){
					retVal = lrpIcdMap.get(linkRelId);
				}
			}
			return retVal;
		}
		/**
		 * Example: prefix "tableB." with id 42 gives " and tableB.ICD_ID = 42". A null id gives
		 * "", which leaves the query unfiltered by ICD.
		 */
		private static String addParentIcdIdClause(String prefix, Long parentIcdId) throws Exception {
			String retValue = "";
			if (parentIcdId != null){
				retValue = " and " + prefix + "ICD_ID" + " = " + parentIcdId.intValue();
			}
			return retValue;
		}
//		outer hash key is the link relationship id; inner hash key is the line num of the child, the value contains the pri key vals of the parent
		private HashMap<Long, HashMap<Long,ParentValueInfo>> setUpParentPriKeyMap(Connection conn, BimportConfigDetail icd, ArrayList<Long> itemIdList, Session session, Long jobId, boolean forAutoGenAttr) throws Exception{	
			// Returns, per link relationship id, the parent key info for each child line number.
			// itemIdList must be non-empty and ascending. Only its first and last entries are
			// used, as an inclusive range.
			String updTableName = updatesTableName;
			HashMap<Long, HashMap<Long,ParentValueInfo>> retMap = new HashMap<Long, HashMap<Long, CatalogSyncInEngine.ParentValueInfo>>();
			PreparedStatement st = null;
			ResultSet rs = null;
			try{
 				logger.log(Level.INFO, "Enter");
				BlinkRelationship lr=null;
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(syncInHistoryVO.getBjob().getJobId());
				ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
				ArrayList<BlinkRelationship> lrList = iUtil.getParentLinkRelList(icd, session, forAutoGenAttr, bsession, syncInHistoryVO.getBjob().getJobId());
				if (lrList != null){
					Iterator <BlinkRelationship> iter = lrList.iterator();
					while (iter.hasNext()){
						lr = iter.next();
						Long parentIcdId = getParentIcdId(lr.getLinkRelationshipId(), icd);
						Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
						String parentAutoSeqFname = findAFormatAttr(parentRepoId, bsession);
						HashMap<String, String> LRJoinColFnames = iUtil.setupLRJoinColFnamesMap(thisNode, parentRepoId);
						HashMap<Long, ParentValueInfo> parentPriKeyValueMap = new HashMap<Long, ParentValueInfo>();
						if (parentRepoId != null){	
							String parentRepoName = lr.getBmasterRepository().getName();
							//build the SQL query to retrieve the parent records from the 
							//B_SYNC_IN_RESULT table, joined with the updates table
							final String priKeyActionStr = env.getConfig("sync.in.result.pkey.text","PriKeys");
							final String insertActionStr = env.getConfig("sync.in.result.insert.text","INSERT");
							final String updateActionStr = env.getConfig("sync.in.result.update.text","UPDATE");
							int num = 1;
							// Example: [101, 102, 150] selects 101..150, including numbers in
							// between that are not in the list.
							Long minLineNum = itemIdList.get(0);
							Long maxLineNum = itemIdList.get(itemIdList.size()-1);

							StringBuffer sql = new StringBuffer();
							sql.append("SELECT tableB.LINE_NUM, ");		
							sql.append("tableB.PK_COL_1,");	
							sql.append("tableB.PK_COL_2,");	
							sql.append("tableB.PK_COL_3,");	
							sql.append("tableB.PK_COL_4,");	
							sql.append("tableB.PK_COL_5,");
							sql.append("tableA.TAX_NODE,");		
							sql.append("tableC.ITEM_ID,");	
							sql.append("tableC.ITEM_AUTO_SEQUENCE_NUM");	

							// tableB holds the child's parent key rows. tableC supplies the
							// inserted or updated parent row with matching keys, for ITEM_ID and
							// the auto sequence number. tableA adds TAX_NODE for the same line
							// when present.
							sql.append(" from B_SYNC_IN_RESULT tableB LEFT OUTER JOIN ");
							sql.append("(select LINE_NUM, TAX_NODE,");	
							sql.append("ITEM_ID,ITEM_AUTO_SEQUENCE_NUM, JOB_ID");	
							sql.append(" from B_SYNC_IN_RESULT where ");
 							sql.append("JOB_ID = ? and REPOSITORY_NAME = ? ");
 							sql.append(addParentIcdIdClause("", parentIcdId) + " and (");
							sql.append("ACTION IN (?,?))");			
							sql.append(" ) tableA ON tableB.LINE_NUM = tableA.LINE_NUM"); 
							sql.append(" AND tableA.JOB_ID = tableB.JOB_ID");
							sql.append(" INNER JOIN B_SYNC_IN_RESULT tableC ON tableC." );
							sql.append("JOB_ID = tableB.JOB_ID");
							sql.append(" AND tableC.ACTION IN (?, ?)");
							sql.append(" AND tableC.REPOSITORY_NAME");
							sql.append(" = ? ");
							sql.append(constructMatchingPkStr("PK_COL_1"));
							sql.append(constructMatchingPkStr("PK_COL_2"));
							sql.append(constructMatchingPkStr("PK_COL_3"));
							sql.append(constructMatchingPkStr("PK_COL_4"));
							sql.append(constructMatchingPkStr("PK_COL_5"));

							// The updates table maps line numbers to item ids. That mapping is
							// what the min/max range filters on.
							sql.append(" LEFT JOIN " + updTableName +" ud on ud.id=tableB.LINE_NUM");					

							sql.append(" WHERE tableB.JOB_ID = ? ");
							sql.append(" and tableB.REPOSITORY_NAME = ? ");
							sql.append(" and tableB.ACTION = ? ");
							sql.append(addParentIcdIdClause("tableB.", parentIcdId));
							sql.append(" and ud.item_id >= ? and ud.item_id <= ?");

							logger.log(Level.FINER," SQL: "+sql);
							String sqlStr = sql.toString();
							st = conn.prepareStatement(sqlStr);
							// The twelve bindings follow the placeholders in the order they
							// appear. The primary key matching clauses therefore add no
							// placeholders of their own.
							st.setInt(num++,jobId.intValue());
							st.setString(num++,parentRepoName);	
							st.setString(num++, insertActionStr);
							st.setString(num++, updateActionStr);
							st.setString(num++, insertActionStr);
							st.setString(num++, updateActionStr);
							st.setString(num++,parentRepoName);	
							st.setInt(num++,jobId.intValue());
							st.setString(num++,parentRepoName);	
							st.setString(num++, priKeyActionStr);
							st.setInt(num++,minLineNum.intValue());
							st.setInt(num++,maxLineNum.intValue());

							rs = st.executeQuery();
							while(rs.next()){    
								long lineNum = rs.getLong(1);
								String pkValue1 = rs.getString(2);	
								String pkValue2 = rs.getString(3);	
								String pkValue3 = rs.getString(4);	
								String pkValue4 = rs.getString(5);	
								String pkValue5 = rs.getString(6);	
								String taxNodeValue = rs.getString(7);	
								long pId = rs.getLong(8);
								String sNum = rs.getString(9);
								ParentValueInfo pvi = new ParentValueInfo(parentRepoId, lr.getLinkRelationshipId(), pkValue1, pkValue2, pkValue3, pkValue4, pkValue5,taxNodeValue, new Long(pId),sNum);
								pvi.setLRJoinColFnames(LRJoinColFnames);
								pvi.setParentAutoSeqFname(parentAutoSeqFname);
								pvi.setLRParentValues(setParentLRValues(pvi, conn,parentRepoId));
								// One entry per child line. A later row for the same line replaces
								// the earlier one.
								parentPriKeyValueMap.put(new Long(lineNum), pvi);
							}
							// Link relationships whose parent repository id is null get no entry
							// at all.
							retMap.put(lr.getLinkRelationshipId(), parentPriKeyValueMap);
						}
					}
				}
			}

			catch (Exception e){ 
				throw e;
			}
			finally{
				if (rs != null){ try { rs.close(); }catch(Exception e) {}	}
				if (st != null){ try { st.close(); }catch(Exception e) {}	}
			}
			return retMap;
		}		
		/**
		 * Builds, per link relationship, SQL text that is stored and bound later. Its seven
		 * placeholders are bound in order: job id, repository name, ICD id, two action texts, min
		 * and max item id. tableName must have a column named parentId followed by the link
		 * relationship id, e.g. parentId17.
		 */
		private HashMap<Long, String> initXmlPviStmtMap(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap, Session session, Bsession bsession, Long jobId, String tableName) throws Exception {
			HashMap<Long, String> retMap = new HashMap<Long, String>();
			BlinkRelationship lr=null;
 
        	ArrayList<BlinkRelationship> lrList = iUtil.getParentLinkRelList(icd, session, true, bsession, jobId);
        	if (lrList != null){
        		Iterator <BlinkRelationship> iter = lrList.iterator();
        		while (iter.hasNext()){
        			lr = iter.next();
					Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
					if (parentRepoId != null){				
						StringBuffer sql = new StringBuffer();
						sql.append("SELECT LINE_NUM, ");//LINE_NUM is used as the PK for HashMaps
						sql.append("PK_COL_1,");	
						sql.append("PK_COL_2,");	
						sql.append("PK_COL_3,");	
						sql.append("PK_COL_4,");	
						sql.append("PK_COL_5,");
						sql.append("TAX_NODE,");	
						sql.append("ITEM_ID,");	
						sql.append("ITEM_AUTO_SEQUENCE_NUM");	
						sql.append(" from B_SYNC_IN_RESULT WHERE " );
						sql.append("JOB_ID = ? and " );
						sql.append("REPOSITORY_NAME = ? " + " and ");
						sql.append("ICD_ID = ?  and ");
						sql.append("ACTION in (?,?) ");
						sql.append("  and LINE_NUM"); 
						sql.append(" in (select parentId"+ lr.getLinkRelationshipId().longValue() + " from "+ tableName + " where ");
						sql.append("ITEM_ID >= ? and ");
						sql.append("ITEM_ID <= ?) ");
						logger.log(Level.FINER," SQL: "+sql);
						String sqlStr = sql.toString();
						retMap.put(lr.getLinkRelationshipId(), sqlStr);
					}
				}
			}	
			return retMap;
		}
	   /**
	    * Scans the nodes and stops at the first one whose ICD id equals parentIcdId. Returns null
	    * when the map is empty or nothing matches. parentIcdId must be non-null whenever the map
	    * has entries.
	    */
	   private Long findParentRepoId(HashMap<Long, ICDNodeObj> icdOrderMap, Long parentIcdId) throws Exception {
	    	Long retValue = null;
	    	if ((icdOrderMap != null) && (icdOrderMap.size() > 0)){
	    		boolean found = false;
	    		Iterator<Long> iter = icdOrderMap.keySet().iterator();
	    		while (iter.hasNext() && !found){
	    			Long key = iter.next();
	    			ICDNodeObj thisNode = icdOrderMap.get(key);
	    			Long thisNodeIcdId = thisNode.getIcd().getImportConfigDetailId();
	    			if (thisNodeIcdId.longValue() == parentIcdId.longValue()){
	    				found = true;
	    				Long thisNodeRepoId = thisNode.getIcd().getBmasterRepository().getMasterRepositoryId();
	    				retValue = thisNodeRepoId;
	    			}	    			
	    		}
	    	}
	    	return retValue;
	    }
		//Note: only the ICD::findParentValues flag is used here from importOpts
		//Note: this retMap is a hash map of lrIds, then a map of parentValueInfos keyed by lineNum
		private HashMap<Long, HashMap<Long,ParentValueInfo>> setUpXMLParentPriKeyMap(Connection conn, BimportConfigDetail icd, ArrayList<Long> itemIdList, Session session, Long jobId, boolean forAutoGenAttr, ImportOptionsObj importOpts) throws Exception{	
			HashMap<Long, HashMap<Long,ParentValueInfo>> retMap = new HashMap<Long, HashMap<Long, CatalogSyncInEngine.ParentValueInfo>>();
			PreparedStatement st = null;
			PreparedStatement parentSt = null;
			ResultSet rs = null;
			try{
				logger.log(Level.INFO, "Enter");
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);    	
				ICDNodeObj thisNode = SyncInJobSetting.getInstance().getThisNode(jobId);  
				ArrayList<Long> lrIdList = SyncInJobSetting.getInstance().getLrIdList(jobId);
				HashMap<Long, String> pviMap = SyncInJobSetting.getInstance().getPviStmtMap(jobId);
				HashMap<Long, HashMap<String, String>> lrJoinColFnamesMap = SyncInJobSetting.getInstance().getLRJoinColFnamesMap(jobId);
				if (lrIdList != null && importOpts.getFindParentValues()){
					Iterator <Long> iter = lrIdList.iterator();
					while (iter.hasNext()){
						Long lrId = iter.next();
		   				Long parentIcdId = (Long) thisNode.getLinkRelParentIcdMap().get(lrId);
						Long parentRepoId = findParentRepoId(icdOrderMap, parentIcdId);
						String parentAutoSeqFname = (String) thisNode.getParentAutoGenFnameMap().get(lrId);
						String parentRepoName = (String) thisNode.getParentRepoNameMap().get(lrId);
				        HashMap<String, String> LRJoinColFnames = lrJoinColFnamesMap.get(lrId);
						HashMap<Long, ParentValueInfo> parentPriKeyValueMap = new HashMap<Long, ParentValueInfo>();

						if (parentRepoId == null){
							logger.log(Level.SEVERE, " !! parentRepoId is null for itemIdList: "+StringUtils.convertListToString(itemIdList));
						}
						if (LRJoinColFnames == null || LRJoinColFnames.size()== 0){
							logger.log(Level.SEVERE, " !! LRJoinColFnames is null for itemIdList: "+StringUtils.convertListToString(itemIdList));							
						}
						// A missing parent repository or missing SQL text is logged and that link
						// relationship is skipped. Empty join columns are logged but the lookup
						// still runs.
						if (parentRepoId != null ){
							ArrayList<String> snapshotCols = new ArrayList<String>();
							if (LRJoinColFnames != null  && LRJoinColFnames.size() > 0 ){
								Iterator<String> iter2 = LRJoinColFnames.keySet().iterator();
								while (iter2.hasNext()){
									String childJoinFname = iter2.next();
									String parentJoinFname = LRJoinColFnames.get(childJoinFname);	
//							  			If it is a primary key column, then just get the value from the B_SYNC_IN_RESULT table
									int pknum = isAPriKeyPosition(parentJoinFname);
									// Only join columns that are neither the auto sequence column
									// nor a primary key need the snapshot table.
									if (!parentJoinFname.equals(parentAutoSeqFname)){
										if (pknum == 0){
											snapshotCols.add(parentJoinFname);
										}
									}
								}
								if (snapshotCols != null && snapshotCols.size() > 0){
									String sql = "SELECT " + snapshotCols.get(0);
									for (int i = 1; i < snapshotCols.size(); i++){
										sql += ", " + snapshotCols.get(i);
									}
									// Example: parent repository 12 reads from B_SNAPSHOT_12.
									// Columns are selected in snapshotCols order, which
									// setParentLRValues relies on.
									sql += " FROM " + "B_SNAPSHOT_" + parentRepoId + " WHERE ITEM_ID = ?";
									parentSt = conn.prepareStatement(sql);
								}	
							}
							String sqlStr = pviMap.get(lrId);
							if (sqlStr == null){
								logger.log(Level.SEVERE, " !! sqlStr is null for itemIdList: "+StringUtils.convertListToString(itemIdList));
							}
							if (sqlStr != null){
//							run the prepared query against the B_SYNC_IN_RESULT table
								final String insertActionStr = env.getConfig("sync.in.result.insert.text", "INSERT");	
								final String updateActionStr = env.getConfig("sync.in.result.update.text", "UPDATE");	
								// As above, the first and last entries bound an inclusive range,
								// so itemIdList must be non-empty and ascending.
								Long minLineNum = itemIdList.get(0);
								Long maxLineNum = itemIdList.get(itemIdList.size()-1);
								logger.log(Level.FINER," SQL: "+sqlStr);
								int num = 1; 
								st = conn.prepareStatement(sqlStr);
								st.setLong(num++,jobId);
								st.setString(num++,parentRepoName);		
								st.setLong(num++,parentIcdId);		
								st.setString(num++, insertActionStr);
								st.setString(num++, updateActionStr);
								st.setLong(num++,minLineNum);
								st.setLong(num++,maxLineNum);								
								rs = st.executeQuery();

								int numResults = 0;
								while(rs.next()){    
									numResults++;
									long lineNum = rs.getLong(1);
									String pkValue1 = rs.getString(2);	
									String pkValue2 = rs.getString(3);	
									String pkValue3 = rs.getString(4);	
									String pkValue4 = rs.getString(5);	
									String pkValue5 = rs.getString(6);	
									String taxNodeValue = rs.getString(7);	
									long pId = rs.getLong(8);
									String sNum = rs.getString(9);
										ParentValueInfo pvi = new ParentValueInfo(parentRepoId, lrId, pkValue1, pkValue2, pkValue3, pkValue4, pkValue5, taxNodeValue, new Long(pId),sNum);
										pvi.setLRJoinColFnames(LRJoinColFnames);
										pvi.setParentAutoSeqFname(parentAutoSeqFname);
										pvi.setLRParentValues(setParentLRValues(pvi, conn,parentRepoId, parentSt, snapshotCols));
										parentPriKeyValueMap.put(new Long(lineNum), pvi);
								}
								// An entry is stored even when no rows matched. That case is also
								// logged.
								retMap.put(lrId, parentPriKeyValueMap);
								if (numResults == 0){
									logger.log(Level.SEVERE, " !! numResults = 0 for itemIdList: "+StringUtils.convertListToString(itemIdList));
								}
							}
						}
					}
				}
			}
			catch (Exception e){ 
				throw e;
			}
			finally{
				if (rs != null){ try { rs.close(); } catch (Exception e) {}	}
				if (st != null){ try { st.close(); }catch(Exception e) {}	}
				if (parentSt != null){ try { parentSt.close(); } catch (Exception e) {}}
			}
			return retMap;
		}
		/**
		 * Returns the child attribute joined to a parent attribute whose special function
		 * indicator is 6. Returns the last such match if there are several, and null if none.
		 */
		private BformatAttr syncInConfigGetExtendedIDAttr(BlinkRelationship lr,Session session)
		throws Exception {
			BformatAttr fa = null;
			
			List<BlinkJoinCondition> joinCondList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);    	
			HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
			joinSet.addAll(joinCondList);
			// Replaces the link relationship's join conditions with the list just loaded.
			lr.setBlinkJoinConditions(joinSet);
			if (joinCondList != null) {
				long specialFuncIndValue = 6;
				Iterator<BlinkJoinCondition> iter = joinCondList.iterator();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();
					BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
					if (parentAttr != null) {
						if ((parentAttr.getSpecialFunctionInd() != null)
								&& (parentAttr.getSpecialFunctionInd().intValue() == specialFuncIndValue)) {
							
							fa = ljc.getBformatAttrByChildFormatAttrId();
								
						}
					}
				}
				return fa;
			} else {
				return fa;
			}
		}	
}
