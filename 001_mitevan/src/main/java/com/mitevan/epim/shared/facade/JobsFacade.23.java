package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade
{
	private SessionFactory factory;

	private static List<BrepositoryFmtAttrMapping> getFmtAttrMappingList( BmasterRepository masterRep, Bsession bsession, Session s ) throws Exception 
	{
		List<BrepositoryFmtAttrMapping> resultList = null;
		RepositoryFacade rf = RepositoryFacade.getInstance();
		resultList = rf.getRepositoryFormatAttrMappingList( masterRep.getMasterRepositoryId(), true, bsession );
		return resultList;
	}
	
	private List<BviewColumn> getViewCols( Bview viewVO, Bsession bsession, Session s ) throws Exception 
	{
		List<BviewColumn> resultList = null;
		SearchCriteria mySearchCriteria =
			new SearchCriteria( "bview.viewId", "=", viewVO.getViewId() );
		ArrayList<SearchCriteria> searchCri = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCri = new ArrayList<SortCriteria>();
		searchCri.add(mySearchCriteria);
		getLogger().log(Level.INFO, "user is: " + 
				bsession.getBuser().getUserId() );
		resultList = DataAccessHelper.executeQuery( bsession, s, new BviewColumn(), searchCri, sortCri );
		return resultList;
	}
	
	private ArrayList<?> getAllViewAttrs(
			List<BrepositoryFmtAttrMapping> fmtAttrMappingList, 
			HashMap<String, BviewColumn> viewColMap,
			Long autoGtinInd,
			boolean useAlternateKeys,
			boolean extendedAttrSync,
			Connection conn )
	throws Exception 
	{
		Iterator<BrepositoryFmtAttrMapping> famIter = fmtAttrMappingList.iterator();
		BrepositoryFmtAttrMapping fmtAttrMapping;
		HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
		boolean firstPriKey = true;
		ArrayList<Object> resultList = new ArrayList<Object>();
		Iterator<String> viewColIter;
		BviewColumn viewCol;
		int alternateKeyIndex = 0;
		boolean firstNonPriKey = true;
		ArrayList<String> nonPriKeyList = new ArrayList<String>();

		boolean isRepositoryView = isRepositoryView(viewColMap, conn);
		
		String priKeyAttrsSelect="";
		String nonPriKeyAttrsSelect="";
		// Only an explicit 0 enables the auto sequence column. A null indicator counts as false.
		boolean shouldUseAutoSeqCol = 
			(autoGtinInd != null && autoGtinInd.intValue()==0)?true:false; 

		while( famIter.hasNext() )
		{
			fmtAttrMapping = famIter.next();
			BformatAttr formatAttr = fmtAttrMapping.getBformatAttr();
			StringBuilder name = new StringBuilder("F_");
			name.append(formatAttr.getFormatAttrId().intValue());
			getLogger().log(Level.FINE, "colName: " + name );
			int pkeySeqNum = 0;
			// When alternate keys are in use, the attribute's own key sequence is ignored. Keys
			// are instead numbered 1, 2, 3… in the order that alternate-key view columns are met
			// below.
			if(!useAlternateKeys && formatAttr.getPkeySeqNum() != null)
				pkeySeqNum = formatAttr.getPkeySeqNum().intValue();
			// A prefix match also catches the suffixed duplicates built in setupSyncInViewInfo,
			// e.g. F_12 and F_12_2. HashMap key order is unspecified, so their order in the select
			// list is not fixed.
			if (isExtendedAttrSyncPart(formatAttr, extendedAttrSync, 14L)) {
				getLogger().log(Level.FINE, "isExtendedAttrSyncPart: " + name );
				viewColIter = viewColMap.keySet().iterator();
				while(viewColIter.hasNext()) {
					String viewColName = viewColIter.next();
					if(viewColName.startsWith(name.toString())) {
						nonPriKeyList.add(viewColName);
						if(firstNonPriKey) {
							firstNonPriKey = false;
							nonPriKeyAttrsSelect = viewColName;
						} else {
							nonPriKeyAttrsSelect += "," + viewColName;
						}
					}
				}
			} else {
				viewCol = viewColMap.get(name.toString());

				getLogger().log(Level.FINE,"colName: " + name + ", viewCol: " + viewCol);
				// Columns missing from the view, without an expression, or whose expression
				// contains NO_MAPPING are left out of both the key and non-key lists.
				if( ( viewCol != null )
						&& (viewCol.getExpressionString() != null )
						&& (viewCol.getExpressionString().lastIndexOf("NO_MAPPING") == -1 )
				) 
				{	
					if(useAlternateKeys && (viewCol.getAlternatePkeyInd() != null)
							&& viewCol.getAlternatePkeyInd().intValue() ==1) {
						alternateKeyIndex++;
						pkeySeqNum = alternateKeyIndex;
					}
					if(pkeySeqNum > 0) {
						// On a repository view, a sequence-generated attribute becomes a key only
						// when the auto sequence column is in use. Otherwise it is dropped from
						// both lists.
						if (!isRepositoryView || 
								(isRepositoryView && !EPIMUtility.isSeqGenFormatAttr(formatAttr))	||
								(isRepositoryView && EPIMUtility.isSeqGenFormatAttr(formatAttr) && shouldUseAutoSeqCol) ) {
							priKeyNames.put(new Long(pkeySeqNum), name.toString());
						}
					} else {
						getLogger().log(Level.FINE, "nonPriKeyCol Name: " + name);
						nonPriKeyList.add(name.toString());
						if(firstNonPriKey) {
							firstNonPriKey = false;
							nonPriKeyAttrsSelect = name.toString();
						} else {
							nonPriKeyAttrsSelect += "," + name.toString();
						}
					}
				} // if
			}
		} // while
		if(priKeyNames != null && priKeyNames.size()>0) {
			// Key columns are joined in sequence order, looking up 1 through the map size. For
			// keys {1:F_5, 2:F_9} this gives "F_5,F_9".
			for(int i=1; i<=priKeyNames.size(); i++) {
				Long key = new Long(i);
				String name = priKeyNames.get(key);
				if(firstPriKey) {
					firstPriKey = false;
					priKeyAttrsSelect = name;
				}
				else {
					priKeyAttrsSelect += ("," + name);
				}
			} // for
		} // if
		
		
		getLogger().log(Level.FINE, "done with fmtAttrList: ");
		// Callers read these by position: 0 key map, 1 key select list, 2 non-key names, 3 non-key
		// select list. Keep this order in step with setupSyncInViewInfo.
		resultList.add(0, priKeyNames);
		resultList.add(1, priKeyAttrsSelect);
		resultList.add(2, nonPriKeyList);
		resultList.add(3, nonPriKeyAttrsSelect);

		return resultList;
	}


	private static boolean isRepositoryView (HashMap<String, BviewColumn> viewColMap,Connection conn)
	{
		boolean returnValue = false;
		try {
			int viewId = 0;
			// The view id is taken from whichever column the iteration yields first, so all
			// columns are expected to belong to one view. An empty or null map means not a
			// repository view.
			if (viewColMap != null && viewColMap.size() > 0) {
				boolean done = false;
				Iterator<String> iter = viewColMap.keySet().iterator();
				while (iter.hasNext() && !done)
				{
					done = true;
					String name = iter.next();
					BviewColumn viewCol = (BviewColumn)viewColMap.get(name);
					viewId = viewCol.getBview().getViewId().intValue();
				}
			} else {
				return false;
			}
			
			String sql = "select dsn_type_code from b_rmt_dsn where rmt_dsn_id=(select rmt_dsn_id from b_plt_rmt_table where plt_rmt_table_id = (select source_table_id from b_projection_source where view_id = " + viewId + "))";
			PreparedStatement st = conn.prepareStatement(sql);
			ResultSet rs = st.executeQuery();
			String typeCode = "";
			// If several rows come back, the last one wins. No row leaves the type empty, so the
			// result is false.
			while (rs.next()) {
				typeCode = rs.getString(1);
			}
			if (rs != null)
				rs.close();
			st.close();
			if (typeCode.equalsIgnoreCase("Repository")) {
				returnValue = true;
			}
		} catch (Exception e) {
			// Any failure, including a missing projection source, is reported as not a repository
			// view.
			return returnValue;
		}
		return returnValue;
	}
	
	private static String constructBulkInsertSql (
			HashMap<Long, String> priKeyNames,
			String bulkTable,
			String itemTableName,
			String priKeyAttrsSelect,
			String nonPriKeyAttrsSelect,
			String oldViewName,
			Long masterRepId,
			String selectAttrs) throws Exception {
		
		String insertSql = "";
		Iterator<Long> priKeyIter = priKeyNames.keySet().iterator();
		// SQL Server builds the table with SELECT … INTO, while other databases use CREATE TABLE …
		// AS. selectAttrs follows "ID," in the second form but directly follows "ID" in the first.
		if(DataAccessHelper.isSQLServer) {
			insertSql = "select ID";
		} else {
			insertSql = "create table " + bulkTable + " as select ID,";
		}
		String pkWhereClause = "";
		String pkSelectClause = "";
		boolean first = true;
		while (priKeyIter.hasNext()) {
			Long pkSeq = priKeyIter.next();
			if(first) {
				first = false;
			} else {
				pkSelectClause = pkSelectClause + ", ";
				pkWhereClause = pkWhereClause + " and ";
			}
			pkSelectClause = pkSelectClause + " PK_COL_" + pkSeq.intValue();
			pkWhereClause = pkWhereClause + 
				" PK_COL_" + pkSeq.intValue() + " = v." + priKeyNames.get(pkSeq) + 
				" and a." + priKeyNames.get(pkSeq) + " = " +
				" PK_COL_" + pkSeq.intValue();
		} // while
		
		insertSql = insertSql + selectAttrs;
		if(DataAccessHelper.isSQLServer) {
			insertSql = insertSql + " into " + bulkTable;
		}
		insertSql = insertSql + " from " + oldViewName + " a ";
		// This keeps the old-view rows that have no item in this repository matching on every key
		// column, i.e. the rows to insert.
		insertSql = insertSql + " where not exists (select " + pkSelectClause +	 " from " + itemTableName + ", " + oldViewName + " v where" +
				" repository_id = " + masterRepId.intValue() + " and " +  pkWhereClause + ")";

		return insertSql;

	}
	
	private SyncInViewInfo setupSyncInViewInfo(
			BmasterRepository masterRep,
			Bview viewVO, 
			ImportOptionsObj importOptions,
			Bsession bsession,
			Session s,
			Connection conn)
	throws Exception {
		getLogger().log(Level.INFO, "enter: ");

		SyncInViewInfo sivi = new SyncInViewInfo();

		List<BviewColumn> viewCols = getViewCols(viewVO, bsession, s);
		HashMap<String, BviewColumn> viewColMap =
			new HashMap<String, BviewColumn>();
		HashMap<String, String> fNameToPltColNameMap =
			new HashMap<String, String>();
		HashMap<String, String> existingColNamesMap =
			new HashMap<String, String>();
		
		String existingName;
		String countStr;
		int count = 0;
		BviewColumn existingCol;
		Iterator<BviewColumn> vIter = viewCols.iterator();
		while(vIter.hasNext()) {
			BviewColumn vc = vIter.next();
			// One column with a positive alternate key indicator switches the whole view to
			// alternate keys.
			if(vc.getAlternatePkeyInd() != null 
					&& vc.getAlternatePkeyInd().intValue() > 0)
				sivi.setUseAlternateKeys(true);
			count = 1;
			existingName = vc.getName();
			getLogger().log(Level.INFO, "existingName: " + existingName );
			existingCol = (BviewColumn) viewColMap.get(existingName);

			// duplicate column names get a numeric suffix
			if(existingCol != null) {
				countStr = (String)existingColNamesMap.get(existingName);
				count = new Long(countStr).intValue() + 1;
				existingColNamesMap.put(existingName, "" + count);
				existingName += ("_" + count);
			} else {
				existingColNamesMap.put(existingName, "" + count);
			}
			viewColMap.put(existingName, vc);
			// The map is keyed by the possibly suffixed name, so suffixed duplicates keep their
			// own expression.
			fNameToPltColNameMap.put(existingName, vc.getExpressionString());
		} // while
		List<BrepositoryFmtAttrMapping> fmtAttrMappingList = 
			getFmtAttrMappingList(masterRep, bsession, s);
		ArrayList<?> viewAttrList = getAllViewAttrs( fmtAttrMappingList, 
				viewColMap, masterRep.getAutoGtinInd(),
				sivi.getUseAlternateKeys(), importOptions.getShouldExtendedAttrSync(), conn );
		sivi.setPriKeyNames((HashMap<Long, String>)viewAttrList.get(0));
		sivi.setPriKeyAttrsSelect((String)viewAttrList.get(1));
		sivi.setNonPriKeyList((ArrayList<String>)viewAttrList.get(2));
		sivi.setNonPriKeyAttrsSelect((String)viewAttrList.get(3));
		sivi.setViewColMap(viewColMap);
		sivi.setFNameToPltColNameMap(fNameToPltColNameMap);
		// importOptions receives the same map instance as sivi.
		importOptions.setFNameToPltColNameMap(fNameToPltColNameMap);
		
		getLogger().log(Level.INFO, "exit: ");

		return sivi;
	}
	
	private static int getTableCount(String tableName, String whereClause, Connection conn)
	{
		int result = 0;
		try {
			String sql = "select count(*) from " + tableName;
			// The clause is appended verbatim after a space, so it must carry its own WHERE
			// keyword.
			if(whereClause != null && whereClause.length() > 0) {
				sql += " " + whereClause;
			}
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) {
				result = rs.getInt(1);
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private static void deleteInsertItemsFromUpdates (
			String priKeyAttrsSelect,
			String bulkTable,
			String updatesTable,
			HashMap<Long, String>priKeyNames,
			Connection conn ) 
	throws Exception {
		String selectSql = "select " + priKeyAttrsSelect + " from " + bulkTable;
		PreparedStatement bulkStmt = conn.prepareStatement(selectSql);
		ResultSet bulkRs = bulkStmt.executeQuery();
		
		// Each bulk row issues its own DELETE against the updates table, matching on all key
		// columns.
		while (bulkRs.next()) {
			String deleteFromUpdateSql = "delete from " + updatesTable + " where ";
			Iterator<Long> priKeyIter = priKeyNames.keySet().iterator();
			boolean first = true;
			while (priKeyIter.hasNext()) {
				Long pkSeq = priKeyIter.next();
				String value = bulkRs.getString(priKeyNames.get(pkSeq));
				if(first)
					first = false;
				else 
				{
					deleteFromUpdateSql += " and ";
				} // else
				deleteFromUpdateSql += priKeyNames.get(pkSeq);
				// A null key uses IS NULL, since "= NULL" never matches a row.
				if ( value == null ){
					deleteFromUpdateSql += " is null"; 
				}
				else {
					// quotes in the value are doubled so the literal stays intact
					deleteFromUpdateSql += " = '"  + value.replace("'", "''") + "'";
				}
			} 
			PreparedStatement delStmt = conn.prepareStatement(deleteFromUpdateSql);
			delStmt.execute();
			delStmt.close();
		} // while
		bulkRs.close();
		bulkStmt.close();
	}

	private static void dropTable(String tableName, Connection conn)
	{
		try
		{
			String ifExistsStr = "";
			// Only PostgreSQL gets IF EXISTS. On other databases, dropping a missing table fails
			// and is ignored below.
			if(DataAccessHelper.isPostgreSQL)
				ifExistsStr = " IF EXISTS ";
			PreparedStatement dropStmt = conn.prepareStatement("Drop table " + ifExistsStr + tableName);
			dropStmt.execute();
			dropStmt.close();
		}
		catch (Exception e)
		{
		}
	}
	
	
	public boolean secondTimeSyncIn(
			BmasterRepository masterRep,
			Bview viewVO, 
			Bjob job,
			Bsession bsession,
			String logFileWriterName,
			BjobHistory syncInHistoryVO,
			int syncInMediaInd,
			String syncInMediaFilename,
			ImportOptionsObj importOptions,
			String syncInLinkFilename,
			String taxNodeValue,
			SyncInViewInfo sivi)
	throws Exception {
		Transaction trx = null;
		boolean canInsert = false;
		boolean canDelete = false;
		boolean canUpdate = false;
		boolean abortFlag = false;
		boolean batchStarted = false;
		boolean useAlternateKeys = importOptions.getShouldAllowAlternatePrimaryKeys();
		String bulkTable = "";
		String updatesTable = "";
		PrintWriter logFileWriter = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		Session session = null;
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			chSession = new CustomHibernateSession( factory);

            session = chSession.getSession();
			
            trx = session.beginTransaction();

    		logFileWriter = createLogWriter(logFileWriterName, bsession);
    		writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Second (or more) Time SyncIn...");
			// The abort check runs before the history is marked as running. An aborted job returns
			// true, the same as a started batch.
			abortFlag = checkAbortStatus(job.getJobId());
    		if( abortFlag  ) 
    		{						
				writeLog(logFileWriter, "!! syncIn Aborted !!");
    			if( logFileWriter != null )
					closeLog( logFileWriter );
    			return abortFlag;
    		}
    		
    		// Counts are reset and RUNNING is committed at once, so the status is visible before
    		// any work starts.
    		syncInHistoryVO.setTotalItems(new Long(0));
    		syncInHistoryVO.setProcessingCount(new Long(0));
    		syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_RUNNING);
    		session.saveOrUpdate(syncInHistoryVO);
    		DataAccessHelper.commitHibernateTrx(trx);

    		if( viewVO.getDeleteItemsInd().intValue() > 0 )
    			canDelete = true;
			if( viewVO.getUpdateItemsInd().intValue() > 0 )
				canUpdate = true;
			if( viewVO.getAddItemsInd().intValue() > 0 )
				canInsert = true;
			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			repositoryFacade.getMasterDetail(
					masterRep.getRepositoryId(),
					bsession);	
			
			HashMap<String, Long> syncOptionInds = 
				getSyncOptionInds(viewVO, conn);
			HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
			ArrayList<String> nonPriKeyNamesList = new ArrayList<String>();
			TableColumnInfo tci = importOptions.getTabColInfo();
			// Table column info from the import options takes precedence over the view-derived key
			// lists in sivi.
			if(tci != null)
			{
				updatesTable = tci.getTableName();
				priKeyNames = tci.getPriKeyNames();
				nonPriKeyNamesList = tci.getNonPriKeyNamesList();
			}
			else
			{
				updatesTable = importOptions.getViewPltTableName();
				priKeyNames = sivi.getPriKeyNames();
				nonPriKeyNamesList = sivi.getNonPriKeyList();
			}

			int updatesCount = getTableCount(updatesTable, null, conn);
			int totalCount = updatesCount;
			if (totalCount > 0)
			{
				trx = session.beginTransaction();
				syncInHistoryVO.setTotalItems(new Long(totalCount));
				session.saveOrUpdate(syncInHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}
			if (totalCount>0)
			{
				// The log is closed and nulled before the engine runs, so neither the catch block
				// nor finally closes it again. The engine is given only the file name.
				closeLog( logFileWriter );
				logFileWriter = null;
				trx = session.beginTransaction();
				// The job is marked as a batch job and committed before the multi-threaded sync
				// starts.
				job.setBatchInd(new Long(1));
				session.saveOrUpdate(job);
				DataAccessHelper.commitHibernateTrx(trx);
				boolean firstTimeSync = false;
				boolean mustAddTaxNodeCol = false;
				syncInHistoryVO.setTotalItems(new Long(totalCount));
				CatalogSyncInEngine syncInEngine = new CatalogSyncInEngine(bsession);
				batchStarted = syncInEngine.syncInMultiThreadJob(
						syncInHistoryVO,
						updatesTable, 
						canDelete, 
						canUpdate, 
						priKeyNames, 
						nonPriKeyNamesList, 
						masterRep, 
						viewVO, 
						canInsert, 
						logFileWriterName, 
						firstTimeSync,
						useAlternateKeys,
						syncOptionInds,
						importOptions,
						taxNodeValue,
						mustAddTaxNodeCol);
			} // end of if
			else
			{
				// With no rows to process, the updates table is dropped and no batch is started,
				// so false is returned.
				dropTable(updatesTable, conn);
			}
			conn.commit();
		}		
		catch( Exception ex )
		{		
			try
			{
				// The log may already be closed at this point, so it is reopened by name to record
				// the exception.
				if (logFileWriter == null)
				{
					logFileWriter = createLogWriter(logFileWriterName, bsession);
				}
				writeLog(logFileWriter, "EXCEPTION: " + ex.getMessage());
				closeLog(logFileWriter);
				getLogger().severe(ex.getMessage());
				dropTable(bulkTable, conn);
				dropTable(updatesTable, conn);
				syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_ERROR);
				if (session != null)
					session.saveOrUpdate(syncInHistoryVO);
				// The ERROR status is committed only when a transaction was begun; otherwise the
				// saveOrUpdate is not committed here.
				if (trx != null)
					DataAccessHelper.commitHibernateTrx(trx);
			}
			catch(Exception ex1)
			{
				ex1.printStackTrace();
			}
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				// A failure closing the session is rethrown from finally. It replaces any return
				// value and skips the connection and log cleanup below.
				throw e;
			}
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{
			}
			if( logFileWriter != null )
				closeLog( logFileWriter );
		}
		
		return batchStarted;
	}
		
}
