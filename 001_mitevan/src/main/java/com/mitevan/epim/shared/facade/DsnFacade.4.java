package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Query;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * Left open; callers append the escaped fqname and "%'".
	 */
	private static String SQL_FOR_VIEW_COLS_2								= "from BviewColumn vc where vc.expressionString like '%";
	/**
	 * Ends at the compared field and is passed to sessionDelete with the table's fqname.
	 */
	private static String SQL_FOR_DELETE_COLS								= "from BpltRmtTableColumn rc where rc.bpltRmtTable.pltRmtTableId IN (SELECT rt.pltRmtTableId FROM BpltRmtTable rt WHERE rt.fqname";
	private static String SQL_FOR_DELETE_TABS								= "from BpltRmtTable rt where rt.fqname";
	private static String SQL_FOR_DELETE_PROJECTION_SOURCE					= "from BprojectionSource ps where ps.projectionSourceId = ";
	
	/**
	 * Stays null until repopulateAllAttrsMap runs.
	 */
	private Hashtable<Long, Long> allAttrsMap = null;

	
	/**
	 * Reads the remote table's column list from JDBC metadata and builds unsaved column records. A
	 * name over the length limit gets a truncated, numbered physical name, while name and fqname
	 * keep the full text.
	 */
	private ArrayList<BpltRmtTableColumn> getRmtTableColumns(Session session, Connection con, BpltRmtTable tab, Bsession bsession ) throws Exception {
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		boolean repositoryDSN = false;

		// keep track of duplicate column name count as a suffix to ensure uniqueness
		String dbType = "";
		int pltSuffix = new Integer(envMgr.getConfigProperty("plt.map.suffix")).intValue();
		// With plt.map.suffix = 2 this is 100, the limit checked against the stored counter for
		// one truncated prefix.
		int maxDuplicates = new Double(Math.pow(10, pltSuffix)).intValue();
		
		DecimalFormat numberFormatter = new DecimalFormat("00");
		
		String serverDialect = envMgr.getConfig("epim.connection.dialect");
		if (serverDialect.indexOf("SQLServer") >= 0) {
			dbType = "mssql.";
		} else if (serverDialect.indexOf("Oracle") >= 0) {
			dbType = "ora.";
		}
		
		// The key depends on the dialect, e.g. "plt.colsize.ora.max". An unrecognised dialect
		// reads "plt.colsize.max".
		int maxColNameLength = new Integer(envMgr.getConfigProperty("plt.colsize."+dbType+"max")).intValue();

		if (tab.getBrmtDsn() != null) {
			if (tab.getBrmtDsn().getDsnTypeCode() != null){
				if (tab.getBrmtDsn().getDsnTypeCode().equalsIgnoreCase("Repository")){
					repositoryDSN = true;
					
				}
			}
		}
		try {
			ArrayList<BpltRmtTableColumn> cols = new ArrayList<BpltRmtTableColumn>();
			String sql = "SELECT * from ";
			// MS Access style: the prefix and the part of fqname before the first dot form one
			// quoted name, then the rest as the quoted table. An fqname with no dot yields an
			// empty table name.
			if ((tab.getMsaccessPrefix() != null) && (!tab.getMsaccessPrefix().equals("")))	{
				sql += "\"" + tab.getMsaccessPrefix() + "\\";
				
				int dotIndex = tab.getFqname().indexOf('.');
				String dbName = "";
				String tableName = "";
				if (dotIndex == -1) { // no "."
					dbName = tab.getFqname();
				} else { // there is a ".", 
					dbName = tab.getFqname().substring(0, dotIndex );
					tableName = tab.getFqname().substring( dotIndex + 1 );
				}
				sql += dbName + "\".\""+ tableName+"\"";
			} else {
				String tName = formatFQName(tab.getFqname());
				sql += tName;
			}			
			// do not actually pull any data
			sql += " WHERE 1 = 0";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();
			ResultSetMetaData md = ps.getMetaData();
			int numberOfColumns = md.getColumnCount();
			int idx = 0;
			Hashtable<String,Integer> truncatedCols = new Hashtable<String,Integer>();
			String colName = null;
			String localColName = null;
			while (idx < numberOfColumns) {
				idx++;
				colName = md.getColumnName(idx);
				colName = fixForIDName(colName);
				localColName = null;
				
				// quotes in column names are rejected: log a warning and throw
				if (colName.indexOf("\"") >= 0) {
					getLogger().log(Level.WARNING, "Quotes are not allowed in column names.  Quotes found in '" + colName.replaceAll("\\\"", "\"") + "' column." );
					throw new SQLException("Quotes are not allowed in column names.  Quotes found in '" + colName.replaceAll("\\\"", "\"") + "' column." );
				}
				
				// shorten column names that exceed the configured maximum length
				if (colName.trim().length() > maxColNameLength) {
					// Leaves pltSuffix characters for the duplicate counter. With max 30 and
					// suffix 2, a long name is cut to 28 characters: the first gets "00" and the
					// next with the same prefix gets "01".
					localColName = colName.substring(0,maxColNameLength-pltSuffix);
					Integer columnSuffix = truncatedCols.get(localColName);
					if (columnSuffix == null) {
						columnSuffix = new Integer(0);
					} else {
						// Throws once a truncated prefix's counter has reached maxDuplicates.
						if (columnSuffix.intValue() >= maxDuplicates) {
							throw new SQLException("Maximum number of duplicates has been reached.  Current maximum is set at " + 
									maxDuplicates + " duplicate columns");
						}
						columnSuffix = new Integer(columnSuffix.intValue()+1);
					}
					truncatedCols.put(localColName, columnSuffix);
					// append the zero-padded duplicate counter to the col name
					localColName += numberFormatter.format(columnSuffix);
				} else {
					localColName = colName;
				}
 
				int javaDataType = md.getColumnType(idx);
				int colSize = md.getColumnDisplaySize(idx);
				int nullInd = md.isNullable(idx);
    
				BpltRmtTableColumn col = new BpltRmtTableColumn();
				col.setBpltRmtTable(tab);
				// quoted so that the exact (case sensitive) db name is used
				col.setPhysicalName( "\"" + localColName.trim() + "\"");
				col.setName(colName.trim());
				col.setFqname(tab.getFqname() + "." + colName.trim());	
				col.setQuotedFqname( "\"" + tab.getFqname() + "." + colName.trim() + "\"");	
				String dataTypeStr = DataAccessHelper.constructDataType(javaDataType);
				col.setRmtDataType(dataTypeStr);
				String dataType = DataAccessHelper.convertColumnDataType(dataTypeStr);
				if (dataType != null && !dataType.equals("")) {
					col.setDataType(dataType);
				}
				col.setJdbcType(dataTypeStr);
				// JDBC metadata indexes start at 1, so sequence numbers start at 1.
				col.setSequenceNum(new Long(idx));
				col.setNullInd(new Long(nullInd));
				col.setColLength(new Long(colSize));
				
				// numeric types also carry precision and scale
				if (javaDataType == Types.DECIMAL
						|| javaDataType == Types.NUMERIC
						|| javaDataType == Types.DOUBLE
						|| javaDataType == Types.REAL
						|| javaDataType == Types.FLOAT
						|| javaDataType == Types.SMALLINT
						|| javaDataType == Types.TINYINT
						|| javaDataType == Types.INTEGER) {
					// Precision and scale are set only for these numeric types and stay unset for
					// others.
					col.setColPrecision(new Long(md.getPrecision(idx)));
					col.setColScale(new Long(md.getScale(idx)));
				}
				
				// for F_... columns of a repository DSN, store the attribute id in the description
				if (repositoryDSN && localColName.startsWith("F_")) {
					// Receives the possibly truncated and numbered name, not the remote column
					// name.
					String attrId = getAttrIdFromFormatAttrId(localColName, bsession, session);
					col.setDescription(attrId);
				}
			 
				cols.add(col);
			}
			ps.close();
			getLogger().log(Level.FINE,"Exit");
			return cols;
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns an empty string when no format attribute is found for the id parsed from the name.
	 */
	private String getAttrIdFromFormatAttrId(String colName, Bsession bsession, Session session) throws Exception{
		String returnId = "";
		
		getLogger().log(Level.FINE,"Enter - colName: " + colName);
		
		Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
		BformatAttr fAttr =  FmtAttrManager.getInstance().getFormatAttrObj(fmtAttrId);
		
		if (fAttr != null) {
			returnId = fAttr.getBattr().getAttrId().toString();
		}
		getLogger().log(Level.FINE,"Exit");			
		return returnId;
		
	}
	
	/**
	 * Replaces the whole map, keyed by format attribute id with the attribute id as value. With no
	 * search criteria it loads every format attribute.
	 */
	private void repopulateAllAttrsMap(Bsession bsession, Session session ) throws Exception{
		allAttrsMap = new Hashtable<Long,Long>();
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		List<BformatAttr> attrList = DataAccessHelper.executeQuery(bsession, session, new BformatAttr(), searchCriteria, sortCriteria);

		Iterator<BformatAttr> attrIterator = attrList.iterator();
		while (attrIterator.hasNext()) {
			BformatAttr attr = attrIterator.next();
			allAttrsMap.put(attr.getFormatAttrId(), attr.getBattr().getAttrId());
		}
	}

	
	/**
	 * Builds columns for a file-based DSN from its layout mappings. Each column is VARCHAR of
	 * length 4000 with physical name F_<attribute id>, numbered from 1 in query result order.
	 */
	private ArrayList<BpltRmtTableColumn> getFileColumns(Bsession bsession, Session session, BrmtDsn dsn, BpltRmtTable tab) throws Exception {
		getLogger().log(Level.FINE,"Enter - dsn: " + dsn.getName() + " tab: " + tab.getName());
		int idx;
		try {
			ArrayList<BpltRmtTableColumn> cols = new ArrayList<BpltRmtTableColumn>();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId", "=", dsn.getBfileDefinition().getFileDefinitionId());	
			searchCriteria.add(mySearchCriteria);
			List<BfileLayoutMapping> mappings = DataAccessHelper.executeQuery(bsession, session, new BfileLayoutMapping(), searchCriteria, sortCriteria);

			Iterator<BfileLayoutMapping> mapIterator = mappings.iterator();
			idx = 0;
			while (mapIterator.hasNext()) {
				idx++;
				BfileLayoutMapping map = mapIterator.next();
				String colName = map.getName().trim();
				int dataType = Types.VARCHAR;
    
				BpltRmtTableColumn col = new BpltRmtTableColumn();
				col.setBpltRmtTable(tab);
				col.setName(colName);
				col.setFqname(tab.getFqname() + "." + colName);	
				col.setQuotedFqname( "\"" +tab.getFqname() + "." + colName + "\"");	
				String dataTypeStr = DataAccessHelper.constructDataType(dataType);
				col.setRmtDataType(dataTypeStr);
				col.setColLength(new Long(4000));
				col.setDataType(dataTypeStr);
				col.setJdbcType(dataTypeStr);
				col.setSequenceNum(new Long(idx));
				String cName = "F_" + map.getBattr().getAttrId().intValue();
				col.setPhysicalName( "\"" + cName.trim() + "\"");
				cols.add(col);
			}

			getLogger().log(Level.FINE,"Exit");
			return cols;

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Each column is attached to tab before saving, even when it already points elsewhere.
	 */
	private void loadRmtTableColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols) throws Exception {
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> iter = cols.iterator();
		while (iter.hasNext()) {
			BpltRmtTableColumn col = (BpltRmtTableColumn) iter.next();
			col.setBpltRmtTable(tab);
			session.saveOrUpdate(col);
		}
		getLogger().log(Level.FINE,"Exit");
	}
	
	/**
	 * Rebuilds the table record in a fixed order: delete its columns, note the view of each
	 * projection source and delete those sources, delete the table rows, drop PLT_<id>, then
	 * insert the table again with new columns. The projection sources are then recreated against
	 * the new table.
	 */
	private void deleteAndRecreateRmtTable(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Bsession bsession, Connection conn) throws Exception {
		ArrayList<BprojectionSource> projSources = new ArrayList<BprojectionSource>(); 
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		DataAccessHelper.sessionDelete(session, SQL_FOR_DELETE_COLS, "id", tab.getFqname());
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		SearchCriteria sc = new SearchCriteria("bpltRmtTable.pltRmtTableId", "=", tab.getPltRmtTableId());	
		searchCriteria.add(sc);
		List<BprojectionSource> projectionSources = DataAccessHelper.executeQuery(bsession, session, new BprojectionSource(), searchCriteria, sortCriteria);
		if (projectionSources != null) {
			Iterator<BprojectionSource> projIter = projectionSources.iterator();
			while (projIter.hasNext()) { 
				BprojectionSource ps = projIter.next();
				// Only the view is carried over. The new source gets its id on save and is linked
				// to the recreated table further down.
				BprojectionSource psNew = new BprojectionSource();
				psNew.setProjectionSourceId(null);
				psNew.setBview(ps.getBview());
				projSources.add(psNew);
				DataAccessHelper.sessionDelete(session, SQL_FOR_DELETE_PROJECTION_SOURCE, "id", ps.getProjectionSourceId());
			}
		}
		DataAccessHelper.sessionDelete(session, SQL_FOR_DELETE_TABS, "id", tab.getFqname());
		if (tab.getPltRmtTableId() != null) {
			try {
					String ifExistsStr = "";
					
					// Only PostgreSQL gets IF EXISTS. Other databases rely on the catch below when
					// the table is absent.
					if(DataAccessHelper.isPostgreSQL)
						ifExistsStr = " IF EXISTS ";

				    PreparedStatement st1 = conn
							.prepareStatement("DROP TABLE "+ ifExistsStr + "PLT_" + tab.getPltRmtTableId());
					st1.execute();
					st1.close();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			}
			// Clearing the id makes the next saveOrUpdate insert a new row. The physical name
			// below is built from the id that save assigns, so it must stay after that save.
			tab.setPltRmtTableId(null);
		}
		session.saveOrUpdate(tab);
		tab.setPhysicalName("PLT_" + tab.getPltRmtTableId());
		loadRmtTableColumns(session, tab, cols);
		// Saved a second time so the physical name set after the first save is included.
		session.saveOrUpdate(tab);
		if (projSources != null) {
			Iterator<BprojectionSource> projIter = projSources.iterator();
			while (projIter.hasNext()) { 
				BprojectionSource ps = projIter.next();
				ps.setBpltRmtTable(tab);
				session.saveOrUpdate(ps);
			}
		}
		getLogger().log(Level.FINE,"Exit");
	}
	
	/**
	 * File DSNs count only columns that disappeared. Other DSNs also count data type changes, and
	 * only for columns used in a view.
	 */
	private boolean hasAlteredColumns(BrmtDsn dsn, Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> locCols ) throws Exception {
		boolean returnVal = false;
		ArrayList<String> alteredCols = null;
		if (dsn.getDsnTypeCode().equals("File")) {
			alteredCols = getFileDefAlteredColumns(session, tab, rmtCols, locCols);		
		} else {
			alteredCols = getRmtTableAlteredColumns(session, tab, rmtCols, locCols);
		}
		
		if (alteredCols != null && alteredCols.size() > 0) {
			returnVal = true;
		}
		return returnVal;
	}

	/**
	 * A local column is checked only if some view expression contains its fqname. It counts as
	 * altered when it is gone remotely, or when both data types are set and differ. A null local
	 * data type skips the type check.
	 */
	private ArrayList<String> getRmtTableAlteredColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> locCols) throws Exception {
		ArrayList<String> alteredCols = new ArrayList<String>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		ArrayList<BpltRmtTableColumn> localCols = new ArrayList<BpltRmtTableColumn>();
		Iterator<BpltRmtTableColumn> iter = locCols.iterator();
		while (iter.hasNext()) {
			BpltRmtTableColumn col = (BpltRmtTableColumn) iter.next();
			// single quotes are doubled so the name stays inside the string literal
			Query query2 =
				session.createQuery(SQL_FOR_VIEW_COLS_2 + col.getFqname().replace("'", "''")+ "%'");
			List<BviewColumn> localCols2 = query2.list();
			if (localCols2.size() > 0) { // if is used in view
				localCols.add(col);
			}
		}
		Iterator<BpltRmtTableColumn> localIter = localCols.iterator();
		while (localIter.hasNext()) {
			BpltRmtTableColumn localCol = (BpltRmtTableColumn) localIter.next();
			Iterator<BpltRmtTableColumn> rmtIter = rmtCols.iterator();
			boolean found = false;
			while (rmtIter.hasNext() && !found) {
				BpltRmtTableColumn rmtCol = (BpltRmtTableColumn) rmtIter.next();
				if (rmtCol.getFqname().equals(localCol.getFqname())) {
					found = true;
					if (localCol.getDataType() != null) {
						if (!rmtCol.getDataType().equals(localCol.getDataType())) {
							alteredCols.add(localCol.getFqname());
						}
					}
				}
			}
			if (!found) {
				alteredCols.add(localCol.getFqname());
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return alteredCols;
	}

	/**
	 * Every local column missing from the remote list counts, whether or not a view uses it.
	 */
	private ArrayList<String> getFileDefAlteredColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> locCols) throws Exception {
		ArrayList<String> alteredCols = new ArrayList<String>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> localIter = locCols.iterator();
		while (localIter.hasNext()) {
			BpltRmtTableColumn localCol = (BpltRmtTableColumn) localIter.next();
			Iterator<BpltRmtTableColumn> rmtIter = rmtCols.iterator();
			boolean found = false;
			while (rmtIter.hasNext() && !found) {
				BpltRmtTableColumn rmtCol = (BpltRmtTableColumn) rmtIter.next();
				if (rmtCol.getFqname().equals(localCol.getFqname())) {
					found = true;
				}
			}
			if (!found) {
				alteredCols.add(localCol.getFqname());
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return alteredCols;
	}
	
	/**
	 * Remote columns with no local fqname match are saved here as well as returned.
	 */
	private ArrayList<BpltRmtTableColumn> getRmtTableAddedColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> localCols) throws Exception {
		ArrayList<BpltRmtTableColumn> addedCols = new ArrayList<BpltRmtTableColumn>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> rmtIt = rmtCols.iterator();

		while (rmtIt.hasNext()) {
			BpltRmtTableColumn rmtCol = (BpltRmtTableColumn) rmtIt.next();
			Iterator<BpltRmtTableColumn> localIt = localCols.iterator();
			boolean found = false;
			while (localIt.hasNext() && !found) {		
				BpltRmtTableColumn localCol = (BpltRmtTableColumn) localIt.next();
				if (rmtCol.getFqname().equals(localCol.getFqname())) {
					found = true;
				}
			}
			if (!found) {
				rmtCol.setBpltRmtTable(tab);
				session.saveOrUpdate(rmtCol);
				addedCols.add(rmtCol);
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return addedCols;
	}
	
	/**
	 * Local columns with no remote fqname match are deleted here as well as returned.
	 */
	private ArrayList<BpltRmtTableColumn> getRmtTableDeletedColumns(Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> rmtCols, List<BpltRmtTableColumn> localCols) throws Exception {
		ArrayList<BpltRmtTableColumn> deletedCols = new ArrayList<BpltRmtTableColumn>();
		getLogger().log(Level.FINE,"Enter - tab: " + tab.getName());
		Iterator<BpltRmtTableColumn> localIt = localCols.iterator();
		while (localIt.hasNext()) {
			BpltRmtTableColumn localCol = (BpltRmtTableColumn) localIt.next();
			Iterator<BpltRmtTableColumn> rmtIt = rmtCols.iterator();
			boolean found = false;
			while (rmtIt.hasNext() && !found) {		
				BpltRmtTableColumn rmtCol = (BpltRmtTableColumn) rmtIt.next();
				if (localCol.getFqname().equals(rmtCol.getFqname())) {
					found = true;
				}
			}
			if (!found) {
				DataAccessHelper.sessionDelete(session, "from BpltRmtTableColumn rc where rc.pltRmtTableColumnId", "id", localCol.getPltRmtTableColumnId());
				deletedCols.add(localCol);
			}
		}
		getLogger().log(Level.FINE,"Exit");	
		return deletedCols;
	}
	
	private static String addQuotes(String name) throws Exception {
		// The name is wrapped as given; embedded double quotes are not doubled.
		String trnsName = "\"" + name + "\"";	
		return trnsName;
	}

	private String getColNames(String colType, ArrayList<BpltRmtTableColumn> cols) throws Exception {
		return getColNames(colType, cols, true);
	}
}
