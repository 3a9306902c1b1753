package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPltRmtTable;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DsnFacade extends BaseFacade {

	private SessionFactory factory;

	private static String SQL_FOR_TABLE_USED_IN_VIEW = 
	    "select count(viewId) from Bview v " +
	    "where v.validInd = 1 " +
	    "and v.viewId in (select ps.bview.viewId " +
	    "from BprojectionSource ps, BpltRmtTable rt " +
	    "where ps.bpltRmtTable.pltRmtTableId = rt.pltRmtTableId and " +
	    "rt.fqname = :fqname)"; 

	private static String SQL_FOR_EXISTING_TABLE = 
	    "from BpltRmtTable pt " +
	    "where pt.fqname = :fqname";
	
	private static String SQL_FOR_LOCAL_COLS = 	    
	    "from BpltRmtTableColumn rc " +  
	    "where rc.bpltRmtTable.fqname = :fqname";
	
	/**
	 * Loads each requested remote table into a local PLT_ table and returns one status entry per
	 * table. Status 0 means loaded, 1 means a view conflict or load error, and 2 or 3 mean
	 * unmapped data types. A failure on one table is caught and reported without stopping the
	 * others. Failures outside the loop are logged and the transaction handed to
	 * handleSessionException, so the caller gets the list built so far rather than an exception.
	 */
	public ArrayList<CustomPltRmtTable> loadDsnTables(boolean allowNullDataTypes, ArrayList<BpltRmtTable> pltRmtTables, 
    		                                          Bsession bsession) throws CatalogException { 
		
		ArrayList<CustomPltRmtTable> returnTables = new ArrayList();	
		Transaction trx = null;
		
		CustomPltRmtTable customTab = null;
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;
		Connection conn = null;
		
		try { 
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();
			trx = session.beginTransaction();
			getLogger().log(Level.FINE, "Enter - allowNullDataTypes: " + allowNullDataTypes);
			ArrayList<String> alteredCols = new ArrayList();	
			ArrayList<BpltRmtTableColumn> addedCols = new ArrayList();
			ArrayList<BpltRmtTableColumn> deletedCols = new ArrayList();
			
			List<BpltRmtTableColumn> localCols = new ArrayList();
	    	
			// These flags are reset for every table. They decide whether the table is created, or
			// whether columns are added or dropped, once the existing-table checks are done.
			boolean createTable = false;
			boolean addTableCols = false;
			boolean deleteTableCols = false;
			boolean newTable = false;
			
			// Loop through the requested tables
			Iterator<BpltRmtTable> iter = pltRmtTables.iterator();
			while (iter.hasNext()) {
				
				BpltRmtTable tab = iter.next();
				// Reset per-table state
				customTab = null;
				createTable = false;
				addTableCols = false;
				deleteTableCols = false;
				newTable = false;
				
				try {
					
					tab.getFqname();
					// Bound as a parameter in the HQL queries below
					String fqname = tab.getFqname();
					
				    BrmtDsn dsn = getDsn(tab.getBrmtDsn().getRmtDsnId(),bsession);
				
				    // Establish connection and get remote columns and metadata
				    ArrayList<BpltRmtTableColumn> rmtCols = new ArrayList<BpltRmtTableColumn>(); 
				    if (dsn.getDsnTypeCode().equals("JDBC")) {	
				    	Class.forName(dsn.getJdbcDriver()); 
				    	String url = dsn.getConnectionUrl();
				    	// Read the remote columns over a separate connection, then return to the local one
				    	conn = DriverManager.getConnection(url,dsn.getRmtUser(),dsn.getRmtPassword()); 			    	
				    	rmtCols = getRmtTableColumns(session,conn,tab,bsession);	
				    	conn.close();			    	
				    	conn = customConnection.getConnection();
					}							
					// This is a separate if rather than an else-if, but the type codes differ, so
					// at most one branch fills rmtCols. For any other type code rmtCols stays
					// empty.
					if (dsn.getDsnTypeCode().equals("ODBC")) {		
						Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
						String url = "jdbc:odbc:"+dsn.getConnectionUrl();
				    	conn = DriverManager.getConnection(url,dsn.getRmtUser(),dsn.getRmtPassword()); 
				    	rmtCols = getRmtTableColumns(session,conn,tab,bsession);	
				    	conn.close();
				    	conn = customConnection.getConnection();
				    } else if (dsn.getDsnTypeCode().equals("Repository")) {
				    	// A Repository DSN is read over the local connection, and its column names
				    	// are then mapped through the profile's attributes.
				    	rmtCols = getRmtTableColumns(session,conn,tab,bsession);
				    	List<Battr> attrList = ProfileFacade.getInstance().getAttrList(bsession, dsn.getBmasterRepository().getBprofile().getProfileId());
				    	// Call a helper method to modify the column names, if necessary
				    	rmtCols = translateReposDsnColumnNames(attrList, rmtCols, bsession, session);						    		
					} else if (dsn.getDsnTypeCode().equals("File")) {
						rmtCols = getFileColumns(bsession, session, dsn, tab);					
					}
									
				
				    ArrayList<BpltRmtTableColumn> unmappedCols = checkForUnmappedDataTypes(rmtCols);	
					if (unmappedCols.size() > 0 & !allowNullDataTypes) {
						String errorMsg = getUnmappedColsErrorMsg(unmappedCols);
						Object[] vargs = {tab.getFqname(),errorMsg};	
						CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableUnmappedDataTypes", vargs, bsession);					    
						customTab = new CustomPltRmtTable(tab);
						// Status 3 means every remote column lacks a mapped data type, and status
						// 2 means only some do. Either way the table is reported but not loaded.
						if (unmappedCols.size() == rmtCols.size()) {
							customTab.setStatus(3); // All columns unmapped
						} else {
							customTab.setStatus(2); // Some columns unmapped
						}
						customTab.setDescription(ce.getMessage());
						returnTables.add(customTab);												
					} else {
						String qrySql = SQL_FOR_EXISTING_TABLE + 
						                " and pt.brmtDsn.rmtDsnId = :rmtDsnId";			    	
				    		Query qry = session.createQuery(qrySql);	
				    		qry.setParameter("fqname", fqname);
				    		qry.setParameter("rmtDsnId", tab.getBrmtDsn().getRmtDsnId());
				    		List tabResult = qry.list();
				    		
				 		    // Table already exists
				    		if (tabResult.size() > 0) {
				    		    addIdColumn(conn,tab);
				    			tab.setPltRmtTableId(((BpltRmtTable)tabResult.get(0)).getPltRmtTableId());
				    			tab.setPhysicalName(((BpltRmtTable)tabResult.get(0)).getPhysicalName());
				    			Query query1 = session.createQuery(SQL_FOR_LOCAL_COLS + 
                                       " order by SEQUENCE_NUM");
				    			query1.setParameter("fqname", fqname);
				    		    localCols = query1.list();					    	
				    
				    			// Check whether any view uses this table
				    			String qrySql1 = SQL_FOR_TABLE_USED_IN_VIEW;
				    			qry = session.createQuery(qrySql1);	
				    			qry.setParameter("fqname", fqname);
				    			List viewResult = qry.list();
				    		
				    			if (viewResult.size() == 0) {
				    				// No view is used to this table. So re-create the table.
				    				DataAccessHelper.commitHibernateTrx(trx);
				    				trx = session.beginTransaction();	
				    				deleteAndRecreateRmtTable(session,tab,rmtCols,bsession, conn);
				    				DataAccessHelper.commitHibernateTrx(trx);
				    				trx = session.beginTransaction();	
				    				// Since table has been re-created, reget the new local cols
							    	    Query query = session.createQuery(SQL_FOR_LOCAL_COLS + 
                                           " order by SEQUENCE_NUM");
							    	    query.setParameter("fqname", fqname);
							    	    localCols = query.list();
				    				Object[] vargs = {tab.getFqname()};	
				    				CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableLoaded", vargs,bsession);	
				    				customTab = new CustomPltRmtTable(tab);
				    				customTab.setStatus(0);
				    				customTab.setDescription(ce.getMessage());
				    				returnTables.add(customTab);
				    				createTable = true;
				    			} else {
				    				// may need to add/delete cols
				    				boolean alteredColumns = hasAlteredColumns(dsn,session,tab,rmtCols,localCols);     

				    				if (!alteredColumns) {
				    					Object[] vargs = {tab.getFqname()};	
						    		    CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableLoaded", vargs,bsession);	
						    		    customTab = new CustomPltRmtTable(tab);
						    		    customTab.setStatus(0);
						    		    customTab.setDescription(ce.getMessage());
						    		    returnTables.add(customTab);
						    		    addedCols = getRmtTableAddedColumns(session,tab,rmtCols,localCols);
						    		    if (addedCols.size() > 0) {
						    		    	addTableCols = true;
						    		    }
						    		    deletedCols = getRmtTableDeletedColumns(session,tab,rmtCols,localCols);
						    		    if (deletedCols.size() > 0) {
						    		      deleteTableCols = true;
						    		    }
					    		    } else {		
				    					// Columns used by existing views have changed.
				    					// Find the related views and give the caller an error message.
							    		String viewNames = getInvalidViewNames(session,conn,alteredCols);
							    		Object[] vargs = {tab.getFqname(),viewNames};	
							    		CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableInvalidView", vargs,bsession);	
							    		customTab = new CustomPltRmtTable(tab);
							    		customTab.setStatus(1);
							    		customTab.setDescription(ce.getMessage());
							    		returnTables.add(customTab);
				    				}
				    			}
				    		} else {		      										
					    		// Table is new	    		    
					    		newTable = true;
								// A null ID makes the first save assign a new one. The physical
								// name is built from that ID (ID 42 gives PLT_42), so a second
								// save is needed to store the name.
								tab.setPltRmtTableId(null);	
								session.saveOrUpdate(tab);  // Needed to get the Table ID
								tab.setPhysicalName("PLT_"+tab.getPltRmtTableId());					
								session.saveOrUpdate(tab);
								loadRmtTableColumns(session,tab,rmtCols);
								createTable = true;
								Object[] vargs = {tab.getFqname()};	
								CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableLoaded", vargs,bsession);	
								customTab = new CustomPltRmtTable(tab);
					    		customTab.setStatus(0);
					    		customTab.setDescription(ce.getMessage());
								returnTables.add(customTab);
				    		    			    
				    		}

				    		// Create the table or apply added and deleted columns.
						    if (createTable) {
						    	createTable(session,conn,tab,rmtCols);
						    	if (newTable) {
						    		// Since table has been created, reget the new local cols
						    		Query query = session.createQuery(SQL_FOR_LOCAL_COLS + 
                                           " order by SEQUENCE_NUM");
						    		query.setParameter("fqname", fqname);
						    		localCols = query.list();
						    	}
						    }
						    if (addTableCols) {
						    	addTableCols(session,conn,tab,addedCols);	
						    	// localCols is kept in step with the column changes just applied,
						    	// because setColumnsForLoadedTable works from this list.
						    	localCols.addAll(addedCols);
						    }
						    if (deleteTableCols) {
						    	deleteTableCols(session,conn,tab,deletedCols);
						    	localCols.removeAll(deletedCols);
						    }		
						    tab = setColumnsForLoadedTable(tab,localCols);					    			    			
					    }

					// Commits once per table, so tables loaded before a later failure stay
					// committed.
					DataAccessHelper.commitHibernateTrx(trx);

				} catch (Exception e) {  
					StackTraceElement[] st = e.getStackTrace();
					String stackTrace = "";
					for (int j=0;j<st.length;j++) {
						stackTrace += st[j].toString() + "\n";
					}
					
					getLogger().log(Level.SEVERE, "ERROR LOADING TABLE: " + e.getMessage() + 
	                   "\nStackTrace: " + stackTrace);	
				    // A load error is reported as status 1 under the invalid-view message, with
				    // "ERROR LOADING TABLE" as the detail.
				    Object[] vargs = {tab.getFqname(),"ERROR LOADING TABLE"};
				    CatalogException ce = new CatalogException("dsn.facade", "dsn.facade.info.externalTableInvalidView", vargs,bsession);	
				    CustomPltRmtTable customTab2 = new CustomPltRmtTable(tab);
				    customTab2.setStatus(1);
			    	customTab2.setDescription(ce.getMessage());			     
			    	// customTab is reset to null for each table, so if the failure came before a
			    	// status entry was added, nothing is removed. Otherwise the table's earlier
			    	// status entry is replaced, leaving exactly one entry per table in the result.
			    	returnTables.remove(customTab);
			    	returnTables.add(customTab2);
				}				
			}			
		} catch (Exception e) {  
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e) {}
			
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnTables;		
	}	

	/**
	 * Makes sure PLT_<id> has an ID column, adding it to both the table and its _TMP copy when
	 * missing. The column name is compared ignoring case.
	 */
	public void addIdColumn(Connection conn,BpltRmtTable tab) throws Exception {
		// Table names follow PLT_<id>. A negative ID loses its minus sign, so -7 maps to PLT_7.
		String table_name = "PLT_"+tab.getPltRmtTableId();
		if (tab.getPltRmtTableId().intValue()<0) {
			table_name = table_name.replaceFirst("-","");
		}
		// The 0=1 filter returns no rows but still yields column metadata. If the query fails, the
		// table is taken as absent and nothing is altered.
		String sql = "select * from " + table_name + " where 0=1";
		PreparedStatement st =  conn.prepareStatement(sql);
		
		ResultSet rs =  null;
		try {
			//If query fails, then there is no table matched
			rs= st.executeQuery();
		} catch (Exception e) {
			return;
		}
		
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();
		boolean done = false;
		for (int i=1; i<=numberOfColumns && !done; i++) {
			String colName = rsMetaData.getColumnName(i);
			if (colName.equalsIgnoreCase("ID")){
				done = true;
			}
		}
		rs.close();	
		st.close();
		if (!done) {
			String identityId = "";
			// The column type depends on the database: BIGINT on SQL Server and NUMBER(38)
			// otherwise.
			if (DataAccessHelper.isSQLServer) {
				identityId = "ID BIGINT ";	
			} else {
			     identityId = "ID NUMBER(38)";
			}
	
			sql = "ALTER TABLE " + table_name + " add " + identityId;
			st =  conn.prepareStatement(sql);
			try {
				st.execute();   //might fail if id exists already.
			} catch (Exception e) {}			
			st.close();	
			// The companion _TMP table gets the same ID column. Errors here are ignored so that a
			// table that already has it does not stop the load.
			sql = "ALTER TABLE " + table_name + "_TMP" + " add " + identityId;
			st =  conn.prepareStatement(sql);
			try {
				st.execute();    //might fail if id exists already.
			} catch (Exception e) {}
			st.close();		
		}		
		conn.commit();
	}

	/** Builds a view column for each file layout mapping of the given format attributes
	 *  in the file definition of the table's DSN.
	 * @return List of BviewColumn objects
	 * @param formatAttrList
	 * @param pltRmtTable
	 * @param bsession
	 * @exception CatalogException
	 */
	public List<BviewColumn> getViewColumnList(Collection<BformatAttr> formatAttrList,
											BpltRmtTable pltRmtTable,
											Bsession bsession)
			throws CatalogException {
		
		// Returns one view column per file layout mapping that matches a format attribute and the
		// DSN's file definition. Errors, including the table-not-found case below, are only
		// logged, so the caller then gets the list as built so far, possibly empty.
		List<BviewColumn> viewColumnList = new ArrayList<BviewColumn>();
		CustomHibernateSession chSession = null;
		
		try {
	    	getLogger().log(Level.FINE, "Enter - pltRmtTable: " + pltRmtTable.getName());
	    	chSession = new CustomHibernateSession(factory);
	    	Session session = chSession.getSession();
			
			StringBuffer sql = new StringBuffer("from ");
			sql.append("BrmtDsn as rd ");
			sql.append("WHERE rd.rmtDsnId IN ");
			sql.append("(select prt.brmtDsn");
			sql.append(".rmtDsnId FROM ");
			sql.append("BpltRmtTable prt WHERE prt.");
			sql.append("pltRmtTableId");
			sql.append(" = :fa_pltRmtTableId");
			sql.append(")");

            Query query = session.createQuery(sql.toString());	
            query.setParameter("fa_pltRmtTableId",pltRmtTable.getPltRmtTableId());	
            List<BrmtDsn> rmtDsnList = query.list();
            BrmtDsn rmtDsn = new BrmtDsn();
            // Stays 0 when the DSN has no file definition, and 0 is then used as the filter value
            // in the mapping lookup.
            Long fileDefinitionId = new Long(0);
            // Exactly one DSN must own the table. Zero or several raise tableNotFound, which the
            // catch below turns into a log entry.
            if (rmtDsnList.size() == 1) {
	            rmtDsn = rmtDsnList.get(0);
	            if (rmtDsn.getBfileDefinition() != null) {
	            	fileDefinitionId = rmtDsn.getBfileDefinition().getFileDefinitionId();
	            }
	            Iterator<BformatAttr> formatAttrIterator = formatAttrList.iterator();
	    		while (formatAttrIterator.hasNext()) {
	    			BviewColumn viewColumn;
	    			BformatAttr formatAttr = (BformatAttr)formatAttrIterator.next();
	            	
	            	// Look up file_layout_mapping from attr ID
	            	ArrayList<SearchCriteria>searchCriteria = new ArrayList<SearchCriteria>();	
	            	ArrayList<SortCriteria>sortCriteria = new ArrayList<SortCriteria>();
	            	SearchCriteria mySearchCriteria;							  
	
	       		mySearchCriteria = new SearchCriteria("battr.attrId", "=",formatAttr.getBattr().getAttrId());
	           		searchCriteria.add(mySearchCriteria);   
	
	           		mySearchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId", "=",fileDefinitionId);
	           		searchCriteria.add(mySearchCriteria);
	
	           		List<BfileLayoutMapping> fileLayoutMappingList = DataAccessHelper.executeQuery(bsession, session, 
	           		                                                         new BfileLayoutMapping(),searchCriteria,sortCriteria);
	            
	           		if (fileLayoutMappingList.size() > 0){ 
	           			// One view column per file layout mapping
	           			for (int i=0; i<fileLayoutMappingList.size();i++) {
	           				BfileLayoutMapping flm = fileLayoutMappingList.get(i);
	           				getLogger().log(Level.FINEST, "getViewColumnList BfileLayoutMapping: "+flm.getName()); 
	
	           				viewColumn = new BviewColumn();	
	           				viewColumn.setName(formatAttr.getName());
	           				viewColumn.setBformatAttr(formatAttr);	
	           				String attrName = formatAttr.getBattr().getName();
	           				// The expression is "<table name>.<attribute name>", for example
	           				// ORDERS.price.
	           				viewColumn.setExpressionString(pltRmtTable.getName() + "." + attrName);
	           				viewColumnList.add(viewColumn);
	           			}
	               }	
	    		}
            } else {
            	Object[] vargs = {pltRmtTable.getPltRmtTableId()};
            	throw new CatalogException("dsn.facade", "dsn.facade.error.getViewColumnList.tableNotFound", vargs, bsession);
            }
		} catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());	
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e) {}
		}
		getLogger().log(Level.FINE, "Exit");
		return viewColumnList;
	}
}
