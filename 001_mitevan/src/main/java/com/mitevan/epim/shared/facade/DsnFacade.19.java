package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPltRmtTable;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PltRmtTableColumnComparator;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DsnFacade extends BaseFacade {
	private SessionFactory factory;

	/**
	 * Null until repopulateAllFormatAttrNamesMap first runs.
	 */
	private Hashtable<String,String> allFormatAttrNamesMap = null;

	/**
	 * Builds one unsaved table entry per remote table or view, or one per File or Repository DSN;
	 * any ODBC DSN makes the whole call throw.
	 */
	public List<BpltRmtTable> getDsnSourceListLite(List<BrmtDsn> dsnList, String tableNamePattern, Bsession bsession) throws CatalogException {
		List<BpltRmtTable> pltRmtTableList =	new ArrayList<BpltRmtTable>();
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		
		try{
	    	customConnection  = new CustomDbConnection();
	    	customConnection.getConnection();
			getLogger().log(Level.FINE,"Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			for(Iterator<BrmtDsn> dsnListIterator = dsnList.iterator();dsnListIterator.hasNext();) {
				BrmtDsn dsn = dsnListIterator.next();
				if ("JDBC".equals(dsn.getDsnTypeCode()) || "ODBC".equals(dsn.getDsnTypeCode())) {
					String url = null;
					if ("JDBC".equals(dsn.getDsnTypeCode())) {
						Class.forName(dsn.getJdbcDriver()); 
						url = dsn.getConnectionUrl();			  
					} else {
						String msg = getEnvironmentMgr().getMessageByLocale("dsn.facade.error.getDsnSourceListLite.odbc", bsession, "ODBC data source not supported with jdk 1.8");
						getLogger().severe( msg ); 
						Object[] vargs = new Object[] { msg };
				    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, null, bsession);
					}
					Connection thisConn = DriverManager.getConnection(url, dsn.getRmtUser(), dsn.getRmtPassword());
					DatabaseMetaData dbmeta = thisConn.getMetaData();
					String tableTypes[] = { "TABLE", "VIEW" };
					// Null catalog and schema do not narrow the search; the pattern uses JDBC LIKE
					// wildcards.
					ResultSet rs = dbmeta.getTables(null, null, tableNamePattern, tableTypes);
					int id = 0;
					while (rs.next()) {
						try {
							String tableCat = rs.getString(1);	//may be null
							String tableSchem = rs.getString(2);	//may be null
							String tableName = rs.getString(3);
							String fqName = constructFqName( tableCat, tableSchem, tableName );
							BpltRmtTable tab = new BpltRmtTable();
							// The drive colon must follow at least one character; the prefix keeps
							// everything before the last backslash, so "C:\dir\A.mdb" gives
							// "C:\dir".
							if (tableCat != null && tableCat.indexOf(":\\") > 0) {	//for MS Access tables, the catalog is a file path like "C:\EWAdminApplication\Samples\Addressbook.mdb"
								tab.setMsaccessPrefix(tableCat.substring(0, tableCat.lastIndexOf("\\")));
							}
							tab.setFqname( fqName );
							tab.setName( tableName );
							tab.setBrmtDsn(dsn);
							tab.setValidInd(new Long(1));
							// Ids are negative and count down within one DSN, so its first three
							// tables get -1, -2 and -3; the counter restarts for each DSN, so ids
							// repeat across DSNs.
							tab.setPltRmtTableId(new Long(--id));
							pltRmtTableList.add(tab);
						} catch (Exception e) {
				    		getLogger().severe(getEnvironmentMgr().getMessageByLocale("process.failed.dsn.facade", bsession, "DsnFacade::loadDsnTablesLite failed") );
							getLogger().severe(e);
							Object[] vargs = new Object[] { e.getMessage() };
					    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, e, bsession);
				    	}
					}
					rs.close();
					thisConn.close();
				} else if (dsn.getDsnTypeCode().equals("File")) {
					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		    		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		    		

					SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", dsn.getBfileDefinition().getFileDefinitionId());
					searchCriteria.add( mySearchCriteria );
					
					List<BfileDefinition> fileDefs = DataAccessHelper.executeQuery(bsession,session, new BfileDefinition(), searchCriteria, sortCriteria);
					String fileName = "";
					if (fileDefs.size() > 0) {
						// With no matching file definition the table name stays empty.
						fileName = convertSpecialChars(dsn.getName()) + "_" + fileDefs.get(0).getName(); 
					}
					BpltRmtTable tab = new BpltRmtTable();
					tab.setFqname( fileName );		
					tab.setName( fileName );  
					tab.setBrmtDsn(dsn);
					tab.setValidInd(new Long(1));
					// File and Repository DSNs always yield exactly one table, with id -1.
					tab.setPltRmtTableId(new Long(-1));
					pltRmtTableList.add(tab);
				} else if (dsn.getDsnTypeCode().equals("Repository")) {
					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		    		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		    		
					SearchCriteria mySearchCriteria = new SearchCriteria("masterRepositoryId", "=", dsn.getBmasterRepository().getMasterRepositoryId());
					searchCriteria.add( mySearchCriteria );
					
					List<BmasterRepository> mRepos = DataAccessHelper.executeQuery(bsession,session, new BmasterRepository(), searchCriteria, sortCriteria);
					String systemViewName = "";
					if (mRepos.size() > 0) {
						systemViewName = mRepos.get(0).getSystemViewName(); 
						// replaceFirst rewrites only the first match, so "EPIM_REP_V12" becomes
						// "EPIM_REP_SV12"; with no matching repository the name stays empty.
						systemViewName = systemViewName.replaceFirst("EPIM_REP_V", "EPIM_REP_SV");
					}
					BpltRmtTable tab = new BpltRmtTable();
					tab.setFqname( systemViewName );		
					tab.setName( systemViewName );  
					tab.setBrmtDsn(dsn);
					tab.setValidInd(new Long(1));
					tab.setPltRmtTableId(new Long(-1));
					pltRmtTableList.add(tab);
				}
			}
		} catch( Exception e ) {
    		getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			// This comes from Class.forName on an unknown JDBC driver class.
			if( e instanceof ClassNotFoundException ){
				Object[] vargs = new Object[] { " Class Not Found: " + e.getMessage()};
		    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, e, bsession);
			}
			Object[] vargs = new Object[] {e.getMessage() } ;
	    	throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnSourceListLite", vargs, e, bsession);
    	}finally{
       	 // Close errors are swallowed so they cannot replace the exception already being thrown.
       	 try{
         	if(chSession != null)
         		chSession.closeIfLocal();
         }catch(Exception ex){}
         try{
         	if(customConnection!=null)
         		customConnection.closeIfLocal();
         }catch(Exception ex){}


     
		}
		getLogger().log(Level.FINE,"Exit");
		return pltRmtTableList;
	}


	/**
	 * Returns the columns with a null or empty data type, the same ones setColumnsForLoadedTable
	 * leaves out.
	 */
	private ArrayList<BpltRmtTableColumn> checkForUnmappedDataTypes(ArrayList<BpltRmtTableColumn> rmtCols) throws Exception {
		getLogger().log(Level.FINE,"Enter");
		ArrayList<BpltRmtTableColumn> unmappedCols = new ArrayList<BpltRmtTableColumn>();
		for (Iterator<BpltRmtTableColumn> colIter = rmtCols.iterator(); colIter.hasNext(); ) {
			BpltRmtTableColumn col = colIter.next();
			if (col.getDataType() == null || col.getDataType().equals("")) {
				unmappedCols.add(col);
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return unmappedCols;
	}
	/**Loads the columns of the given tables, allowing no null data types.
	 * On failure the error is logged and an empty list is returned.
	 */
	public ArrayList<CustomPltRmtTable> loadDsnTables(ArrayList<BpltRmtTable>pltRmtTables,Bsession bsession) throws CatalogException {
		getLogger().log(Level.FINE,"Enter");
		ArrayList<CustomPltRmtTable> returnTables = new ArrayList<CustomPltRmtTable>();
		try {
			// Any exception is logged and swallowed here, so callers get an empty list rather than
			// a CatalogException.
			returnTables = loadDsnTables(false,pltRmtTables,bsession);
		} catch ( Exception e ) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
		}
		getLogger().log(Level.FINE,"Exit");
		return returnTables;
	}

	/**
	 * Two columns give "Column: T.A DataType: X, Column: T.B DataType: Y"; an empty list gives "".
	 */
	private String getUnmappedColsErrorMsg(ArrayList<BpltRmtTableColumn> unmappedCols) throws Exception {
		String errorMsg = "";
		boolean first = true;
				
		getLogger().log(Level.FINE,"Enter");
		for (Iterator<BpltRmtTableColumn> uColIter = unmappedCols.iterator(); uColIter.hasNext(); ) {
			BpltRmtTableColumn c = uColIter.next();
			if (first) {
				first = false;
				errorMsg = "Column: " + c.getFqname() + " DataType: " + c.getRmtDataType();
			} else {
				errorMsg += ", Column: " + c.getFqname() + " DataType: " + c.getRmtDataType();
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return errorMsg;
	}
	private BpltRmtTable setColumnsForLoadedTable(BpltRmtTable tab, List<BpltRmtTableColumn> localCols) throws Exception {
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		ArrayList<BpltRmtTableColumn> definedCols = new ArrayList<BpltRmtTableColumn>();
		for (Iterator<BpltRmtTableColumn> cIter = localCols.iterator(); cIter.hasNext(); ) {	//make sure only the columns with defined data types are written to the database model
			BpltRmtTableColumn c = cIter.next();
			if (c.getDataType() != null && ! c.getDataType().equals("")) {
				definedCols.add(c);
			}
		}
		// Order follows the comparator, and columns it judges equal collapse into one.
		Set<BpltRmtTableColumn> columnSet = new TreeSet<BpltRmtTableColumn>( new PltRmtTableColumnComparator() );
		columnSet.addAll(definedCols);
		tab.setBpltRmtTableColumns( columnSet );			
		getLogger().log(Level.FINE,"Exit");
		return tab;				
	}
	/**
	 * Replaces the map wholesale; format attribute 42 gets key "F_42". Every format attribute must
	 * have a Battr.
	 */
	private void repopulateAllFormatAttrNamesMap(Bsession bsession,Session session) throws Exception {
		allFormatAttrNamesMap = new Hashtable<String,String>();
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		List<BformatAttr> formatAttrList = DataAccessHelper.executeQuery(bsession,session,new BformatAttr(), searchCriteria, sortCriteria);
		for (Iterator<BformatAttr> formatAttrIterator = formatAttrList.iterator();formatAttrIterator.hasNext();) {
			BformatAttr formatAttr = formatAttrIterator.next();
			allFormatAttrNamesMap.put("F_" + formatAttr.getFormatAttrId(), formatAttr.getBattr().getName());
		}
	}

	/**
	 * Returns the name of the first attribute with this id, or "" when the list is null or has no
	 * match; attrId must be non-null once the list has entries.
	 */
	private static String getAttrName(List<Battr> attrList, Long attrId) throws Exception {
		String retValue = "";
		if (attrList != null){
			Iterator<Battr> iter = attrList.iterator();
			boolean found = false;
			while (iter.hasNext() && !found){
				Battr anAttr = iter.next();
				if (anAttr.getAttrId().longValue() == attrId.longValue()){
					found = true;
					retValue = anAttr.getName();
				}
			}
		}
		return retValue;
	}
	private static ArrayList<BpltRmtTableColumn> translateReposDsnColumnNames(List<Battr> attrList,ArrayList<BpltRmtTableColumn> rmtCols, Bsession bsession,Session session) throws Exception {
		ArrayList<BpltRmtTableColumn> retList = new ArrayList<BpltRmtTableColumn>();
		for (Iterator<BpltRmtTableColumn> it = rmtCols.iterator(); it.hasNext();) {
			BpltRmtTableColumn col = it.next();
			String colName = col.getName();
			// Drops the first and last characters, so "\"F_7\"" gives "F_7"; this assumes a
			// closing quote.
			if (colName.startsWith("\"")) {		//some databases (SQL Server, e.g.) surround the column name with quotes
				colName = colName.substring(1, colName.length()-1);
			}
			// Columns without the "F_" prefix, or with no known format attribute, pass through
			// unchanged.
			if (colName.startsWith("F_")) {	// It's a format attribute
				BformatAttr fmtAttr = FmtAttrManager.getInstance().getFormatAttrObj(colName);
				if (fmtAttr != null) {
					String attrName = getAttrName(attrList,fmtAttr.getBattr().getAttrId());
					// colName is used as a regular expression and every occurrence in the fqname
					// is replaced; when getAttrName finds no match, attrName is "" and the name is
					// blanked.
					col.setFqname(col.getFqname().replaceAll(colName, attrName));
					col.setName(attrName);
				}
			} 
			retList.add(col);
		}
		return retList;
	}
}
