package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade
{
	 private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	 
	 private static String COMMA = ",";
	 private static String QUOTE = "\"";
	 
	 private void fillCodeSetTable(Bsession bsession, Connection conn, Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj codeSetOptions ) throws Exception{
		    getLogger().log(Level.FINE, "Enter - codeSet: " + codeSetOptions.getCodeSetId() );
		    int rowsInserted = 0;
		    int totalRowsInserted = 0;    
		    PreparedStatement  st = null;
		    PreparedStatement  st3 = null;
		    BufferedReader bufferedReader = null;
			BufferedInputStream buffIn = null;
			FileInputStream fin = null;
		    int numColumnsInHeader = 0;
		    
		   try{ 
			   //if we can't open the file, quit
				fin = new FileInputStream(codeSetOptions.getImportFileName());
				buffIn = new BufferedInputStream(fin);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(buffIn,codeSetOptions.getEncodingOption()));  
		        
		        //get the file length to store as total items in B_JOB_HISTORY
		        long fileLength = 0;
		        File f = new File(codeSetOptions.getImportFileName());
		        if( f != null ) {
		        	fileLength = f.length();
		        }
		        
		        // TOTAL_ITEMS holds the file size in bytes, not a row count. processing_count is
		        // later filled with bytes read, so the two share one unit.
		        st3 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS="+fileLength+" where job_id="+jobId.intValue());
		        st3.execute();
		        conn.commit();
		        st3.close();
		          
		        //construct a dummy fileDef so that we can borrow code from the normal sync in
		        BfileDefinition dummyFileDef = new BfileDefinition();
		        
		        String delimiter = codeSetOptions.getDelimiter();
		        // An empty or null delimiter falls back to a comma. The text qualifier is always a
		        // double quote.
		        if( delimiter == null || delimiter.equals("")) {delimiter = COMMA;}
		        dummyFileDef.setFieldDelimiter(delimiter);
		        
		        dummyFileDef.setTextQualifier(QUOTE);
		        dummyFileDef.setName("dummyFileDef");
		        
		        //construct a map of col names to positions
		        String sInputLine = bufferedReader.readLine();
		        //parse the col names
		        HashMap<Long, String> colNamePositionMap = getFileRowValues(sInputLine, dummyFileDef, false, -1);
		        HashMap<String,Long> colNameAtPositionMap = new HashMap<String,Long>();
		        numColumnsInHeader = colNamePositionMap.size();
		        	
		        //convert the colNamePositionMap to a map of colNames to positions
		        HashMap<String, String> actualColToDetailCodeTableColNameMap = codeSetOptions.getActualColToDetailCodeTableColNameMap();
		        HashMap<String, String> pltColToDetailCodeTableColNameMap = codeSetOptions.getPltColToDetailCodeTableColNameMap();
		    		   	
		        String detailColName = "";
		        if( numColumnsInHeader > 0 ) {
		        	Iterator<Long> iter = colNamePositionMap.keySet().iterator();
		        	while( iter.hasNext() ) {
		        		Long pos = iter.next();
		        		String colName = colNamePositionMap.get(pos);
		        		colNameAtPositionMap.put(colName, pos);
		        		// The header text is matched exactly as spelled here, ignoring case. Its
		        		// position is also registered as "Is_Nav Ind" and "isNavInd", so those
		        		// table columns read this file column.
		        		if( colName.equalsIgnoreCase("Allow Assignmnet"))
		        		{
		        			codeSetOptions.setAllowAssignmentIndHerder(true);
		        			colNameAtPositionMap.put("Is_Nav Ind", pos);
		        			colNameAtPositionMap.put("isNavInd", pos);
		        		}
		        			
		        		// Only header columns that have an entry in the PLT map are copied into
		        		// the actual-column map. Other header columns are still kept for position
		        		// lookup.
		        		detailColName = pltColToDetailCodeTableColNameMap.get(colName);
		        			
		        		if (detailColName != null) {
		        			actualColToDetailCodeTableColNameMap.put(colName, detailColName);
		        		}
		        				
		        	}
		        }

		       codeSetOptions.setBatchSqlQueryInfo();
	    	
			    //now loop over the columns in the PLT table and build an prepared sql stmt for importing the data
				String tableName = codeSetOptions.getDbTableName();
				String colNames = "";
				String colValues = "";
				
				HashMap<Long, String> tableColNameMap = codeSetOptions.getTableColNameMap();
				HashMap<Long, String> tableColDataTypeMap = codeSetOptions.getTableColDataTypeMap();
				// Keys of tableColNameMap must run from 1 to size with no gaps. The same index i
				// is used as the placeholder index when binding. Three columns give "([A],[B],[C])
				// VALUES (?,?,?)".
				for( int i=1; i <= tableColNameMap.size(); i++ ) {
					String aCol = tableColNameMap.get(new Long(i));
					if( i > 1 ) {
						colNames = colNames+",";
						colValues = colValues+",";
					}
					colNames = colNames + addBrackets(aCol);
					colValues = colValues + "?";
				}// end for columns
				String sql = "INSERT INTO " + tableName + " (" + colNames + ") VALUES (" + colValues + ")";
				 
				st = conn.prepareStatement(sql);
		        
				//get the first data line after the header
		        sInputLine = bufferedReader.readLine();
		        int row = 1;
		        if( sInputLine != null) 
		        {
		        	
		        	  //
					//Data Inserts    
					//
				    JobsFacade.getInstance().checkAbortStatus(jobId);
				    
				    int numRows = 0;
				    int rowsProcessed = 0;
				    
				    st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
						
					// A missing or non-numeric setting throws here, before any row is inserted.
					// With 0, numRows never matches, so progress is never written, and each row
					// commits on its own.
					int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				    int accumulatedProcessedSize = 0;	// this is used to count how many bytes total are processed from the input file
				   
				    while( sInputLine != null ) {
				    	numRows++;
				    	
				    	//increment the processed size count by the size of the line
				    	accumulatedProcessedSize += sInputLine.getBytes().length;
						
				    	// Progress and the abort check run once per numRowsPerCommit lines read,
				    	// blank lines included. With 500, they run after lines 500, 1000, and so
				    	// on.
				    	if(numRows == numRowsPerCommit) {
				    		rowsProcessed += numRows;
				 	   		numRows = 0;
				 		   
				 	   		JobsFacade.getInstance().checkAbortStatus(jobId);
				 		   
				 	   		//update the processed byte count
				 	   		st3.setLong(1, accumulatedProcessedSize );
				 	   		st3.setLong(2, jobId );
				 	   		st3.execute();
				 	   		conn.commit();
						}
				    
						HashMap<Long, String> rowValues;
						rowValues = getFileRowValues(sInputLine, dummyFileDef, false, numColumnsInHeader );
						        				
				    	boolean insertRow = true;
				    	// Empty lines are parsed but never inserted, and they do not advance row.
				    	if( (sInputLine == null) || (sInputLine.length() == 0) ) {
				 	    	 	insertRow = false;
				    	}
				    	
				    	if( insertRow) 
				    	{
				    		//now loop through all the fields in this row and substitute the data into the matching 
				    		//columns in the sql prepared stmt
				    		try 
				    		{
				    			for (int i = 1; i <= tableColNameMap.size(); i++) 
				    			{
				    				String thisColName = tableColNameMap.get(new Long(i));
				    				String thisDataType = tableColDataTypeMap.get(new Long(i));
				    				// NVARCHAR is tested first. The "INT" substring test then also
				    				// matches BIGINT, SMALLINT and TINYINT.
				    				if( thisDataType.startsWith("NVARCHAR"))
				    				{
				    					String value = getCodeSetFileValueStr(thisColName, rowValues, colNamePositionMap, colNameAtPositionMap);
				    					st.setString(i, value);
				    				}else if(thisDataType.contains("INT")) {
				    					int value = getCodeSetFileValueInt(thisColName, rowValues, colNamePositionMap, colNameAtPositionMap);
				    					st.setInt(i, value);
				    				}
				    			}
				    			st.execute();
				    			rowsInserted++;
				    			totalRowsInserted++;
			    				if( rowsInserted >= numRowsPerCommit ) 
			    				{
			    					conn.commit();
			    					rowsInserted = 0;
			    				}
			    				
			    			} catch (SQLException e ) {
				    			writeLog( logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession ) + totalRowsInserted );
				    			writeLog( logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession ) + e.getMessage() );
				    		}
				    		row++;
				    	}// end if not empty line
				 	  
				    	//get next line from input file...
				    	sInputLine = bufferedReader.readLine();
				    } // end while file
				    bufferedReader.close();
				    st.close();		
	    		}
	    		        		
	    	} catch(Exception e) {
		       // The reader is closed before the rethrow. The finally block closes everything
		       // again and ignores any close errors.
		       if( bufferedReader != null ) {
				  bufferedReader.close();}
		       throw e;
	    	}finally {
	    	   if( st != null ) { try {st.close();} catch( Exception e) {}}
    		   if (st3 != null ) { try {st3.close();} catch( Exception e) {}}
	    	   if( bufferedReader != null ) { try {bufferedReader.close();} catch( Exception e) {}}
	    	   if( buffIn != null ) { try {buffIn.close();} catch( Exception e) {}}
	    	   if( fin != null ) { try {fin.close();} catch( Exception e) {}}
	      	} 
	    	getLogger().log(Level.FINE, "Exit");
	 }
	 
	 
	 /**
	  * removes all brackets ("[" or "]") from the ascii string passed in
	  * @param text -
	  * @return - text with the brackets stripped out of it
	  */
	 private String stripBrackets(final  String text){
		 String retStr = text;
		 if( retStr != null ) {
			 // Every bracket is removed, not just those at the ends, so "[a]b]" becomes "ab". Null
			 // is returned unchanged.
			 retStr = retStr.replace("[", "");
			 retStr = retStr.replace("]", "");
		 }
		 return retStr;
		 
	 }
	 
	 private String getCodeSetFileValueStr( String thisColName, HashMap<Long, String> rowValues, HashMap<Long, String> colNamePositionMap, HashMap<String,Long> colNameAtPositionMap ) throws Exception {
		 String retValue = "";
		 // A table column with no matching header column yields "" here and 0 from
		 // getCodeSetFileValueInt.
		 Long colPos = colNameAtPositionMap.get(stripBrackets(thisColName));
		 if( colPos != null ) {
			 retValue = rowValues.get(colPos);
		 }
		 return retValue;
	 }
	 
	 private int getCodeSetFileValueInt( String thisColName, HashMap<Long, String> rowValues, HashMap<Long, String> colNamePositionMap, HashMap<String,Long> colNameAtPositionMap ) throws Exception {
		 int retValue = 0;
		 Long colPos = colNameAtPositionMap.get(stripBrackets(thisColName));
		 if( colPos != null ) {
			 String strValue = rowValues.get(colPos);
			 try {
				 // The value is parsed as a long and then truncated to int, so out-of-range values
				 // wrap. For example, 4294967297 becomes 1.
				 Long aLongValue = new Long(strValue);
				 retValue = aLongValue.intValue();
			 }catch(Exception e) {
				 //we get here when we are trying to convert a string to an int, so handle the custom cases
				 if( thisColName.equalsIgnoreCase("Is Active") ) {
					 if( strValue.equalsIgnoreCase("active")) {
						 retValue = 1;
					 }else if( strValue.equalsIgnoreCase("inactive")) {
						 retValue = 0;
					 }else {
						 retValue = 2; //this is the special UNKNOWN case
					 }
				 }
			 }
		 }
		 return retValue;
	 }
	 
	 private String addBrackets(final String text){
		 String retStr = text;
		 if( text != null ) {
			 // Wraps the name as a bracket-quoted identifier. Null is returned unchanged.
			 retStr = "["+retStr + "]";
		 }
		 return retStr;
		 
	 }

	private void deleteDamMasterSourceData(BrmtDsn dsn, String tableName, Connection conn) throws Exception 
	 {
		PreparedStatement st = null;
		 
		 //delete the B_DAM_MASTER_SOURCE rows whose filepath appears in the given table
		 try{
			 getLogger().log(Level.FINE, "Enter" );
			 
			//use an INNER JOIN instead of a subquery
			String sql = "delete dms from b_dam_master_source dms INNER JOIN " + tableName + " plt ON dms.filepath = plt.filepath";
			st = conn.prepareStatement(sql);
			st.execute();
		} catch (SQLException e ) {
			// SQL errors are logged only at FINE and not rethrown. The commit in finally runs
			// whether or not the delete succeeded.
			getLogger().log(Level.FINE, "EXCEPTION: " + e.getMessage() );
		}finally {
			conn.commit();
			if( st != null ) { try {st.close();} catch( Exception e) {}}
		} 		 
		 getLogger().log(Level.FINE, "Exit" );
	 }
	 

	 /*
	  * Alters the columns of the PLT table to the data types of the mapped format attributes
	  * and adds an ITEM_ID column.
	  */
	 private void alterPLTDataTypes(BpltRmtTable tab, HashMap<String, BformatAttr> formatAttrMap, Bsession bsession, Connection conn ) throws Exception {
		 
		 getLogger().log(Level.FINE, "Enter -  tab: " + tab.getName() );
	
		 PreparedStatement st = null;
			
		 try
		 {	
			 // PostgreSQL folds unquoted names to lower case, so column keys are double-quoted
			 // there to keep their case. PostgreSQL also requires the word "type" before the new
			 // type.
			 String quote = "";
			 if( DataAccessHelper.isPostgreSQL ) {
				 quote = "\"";
			 }
			 
			 if (formatAttrMap != null)
			 {
				 RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				 Iterator<String> iter = formatAttrMap.keySet().iterator();
				 while (iter.hasNext())
				 {
					 String key = iter.next();
						 
					 BformatAttr bfa = formatAttrMap.get(key);
					 String dataTypeSql = repositoryFacade.constructColumnSql(bfa, 4000, bsession);
					 //remove name from beginning of string
					 int spacePos = dataTypeSql.indexOf(" ");
					 dataTypeSql = dataTypeSql.substring(spacePos);
					 
					 String sql = "ALTER TABLE " + tab.getPhysicalName() + " ALTER COLUMN "  + quote + key + quote;
					 if( DataAccessHelper.isPostgreSQL ) {
						 sql = sql + " type ";
					 }
					 
					sql = sql + dataTypeSql;
					// PostgreSQL has no implicit cast from text to bigint, so BIGINT targets need
					// an explicit USING conversion. Other types rely on the database's own cast.
					if( DataAccessHelper.isPostgreSQL && (dataTypeSql.trim().equalsIgnoreCase("BIGINT")) ) {
						sql = sql + " USING " + quote + key + quote+"::"+dataTypeSql;
					}
					
					st = conn.prepareStatement(sql);
					st.execute();
					st.close();
				}
		    }

			// This runs after every type change. On a table that already has ITEM_ID, this
			// statement throws.
			String sql = "ALTER TABLE " + tab.getPhysicalName() + " ADD ITEM_ID BIGINT";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();
				
		 }catch (Exception e) {
				throw e;
		 } finally {
			 if(st != null) {try{st.close();}catch(Exception e){}}
		 }
		
	}
	 
	 private void fillTableForSavedSetImport(Bsession bsession, Connection con, Session session, BrmtDsn dsn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, int numberOfItems, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, Bview view, SyncInViewInfo sivi )throws Exception
	 {
		 getLogger().log(Level.FINE, "Enter - dsn: " + dsn.getName() + " tab: " + tab.getName() );
		 String tableName = tab.getPhysicalName();
		 
		 PreparedStatement  prepSt1 = null;
		 PreparedStatement st1 = null;
		 PreparedStatement st = null;
		 PreparedStatement siroStmt = null;
		 CustomDbConnection  customConnection = null;
		 
		 try{	
			 	 BfileDefinition fileDef =  getFileDefinition( dsn.getBfileDefinition().getFileDefinitionId(), bsession );
			 	 
			 	 //use a separate connection for the import
			 	 customConnection = new CustomDbConnection();
				 Connection conn = customConnection.getConnection();
				
				 
				 // The total is reset to 0 and the status is moved to the read stage, and both are
				 // committed before any file is opened.
				 prepSt1 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=0, STATUS = " + 
						 EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id="+jobId.intValue());
			
				 prepSt1.execute();
				 conn.commit();
				 prepSt1.close();
				 
				 if( DataAccessHelper.isPostgreSQL ) {
					 // Table names are lower-cased on PostgreSQL to match how it stores unquoted
					 // names.
					 tableName = tableName.toLowerCase();
				 }
				 
				 String colNms = getColNames("LOCAL", cols);
				 
				 String insertSQL = "INSERT INTO "+ tableName+" (";
				 //for sql server
				 if( DataAccessHelper.isSQLServer) {
					 // Double quotes are stripped from the column list on SQL Server.
					 colNms = colNms.replaceAll("\"", "");
				 }
				 // The first "?" plus one more for each column with a non-empty data type must
				 // equal the number of names from getColNames. For example, three typed columns
				 // and one untyped column give four placeholders.
				 insertSQL = insertSQL + colNms + ") VALUES (?";
				 
				 //get count of cols that will have values
				 Iterator<BpltRmtTableColumn> colIter = cols.iterator();
				
				 while( colIter.hasNext() ) {
					 BpltRmtTableColumn column = colIter.next();
					 
					 if( (column.getDataType() != null) && (!column.getDataType().equals("")) ) {
						insertSQL = insertSQL + ",?";	 
					 } 
				 }
					
				 insertSQL = insertSQL + ")";
				 st = conn.prepareStatement(insertSQL);
				 
				 String fullFileName ="";
				 if (importFileName == null)
				 {
					// When importFileName is given, it overrides both directories. Otherwise "0"
					// selects the upload directory and any other value selects the copy directory.
					if (dsn.getServerFileInd().toString().equals("0"))
					{
						String dir = envMgr.getConfig("dsn.file.base.directory.upload");
						fullFileName = dir + "/" + dsn.getFileName();
					}
					else
					{
						String dir = envMgr.getConfig("dsn.file.base.directory.copy");
						fullFileName = dir + "/"  + dsn.getFileName();
					}
					
				 }
				 else
				 {
					fullFileName = importFileName; 
				 }
				
				//First get all the file layout mapping for the file associated with this DSN.		
				 Set<BfileLayoutMapping> fileLayoutMapping = fileDef.getBfileLayoutMappings();
				 
				 HashMap<String,BformatAttr> formatAttrMap = new HashMap<String,BformatAttr> ();
				 HashMap<String,Long> existingColNamesMap = new HashMap<String,Long> ();
				 HashMap<String,Long> fileLayoutMappingHashMap = new HashMap<String,Long> ();
				 HashMap<String,String> fileLayoutMappingDataTypeMap = new HashMap<String,String> ();
				 RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				 MasterRepositoryObject mro = repositoryFacade.getMasterRepository(view.getBmasterRepository().getMasterRepositoryId(), bsession);
				 
				 int count = 0;
				
				 Iterator<BfileLayoutMapping> fileLayoutMappingIter = fileLayoutMapping.iterator();
				 while( fileLayoutMappingIter.hasNext() ) 
				 {

					 BfileLayoutMapping flm = fileLayoutMappingIter.next();
					 String key = "F_"+ flm.getBattr().getAttrId().intValue();
					 
					 count = 1;
					 if( fileLayoutMappingHashMap.get(key) != null ) {
						 //the same attribute is mapped more than once, so give each extra column a numbered key
						 Long countStr = existingColNamesMap.get(key);
						 if( countStr == null ) {countStr = 0L;}
						 count = countStr.intValue() + 1;
						 existingColNamesMap.put(key, Long.valueOf(count) );
						 // A repeated attribute gets a numbered key, starting at 2. For attribute
						 // 12 mapped three times, the keys are F_12, F_12_2 and F_12_3, and each
						 // is added as its own column.
						 key = "F_"+ flm.getBattr().getAttrId().intValue()+"_"+count;
						 formatAttrMap.put(key, getAssignedFormatAttr(key, mro, null ));
					 }else {
						 existingColNamesMap.put(key, Long.valueOf(count) );
						 formatAttrMap.put(key, getAssignedFormatAttr(key, mro, null ));
					 }
					 
					 //get the column positions
					 fileLayoutMappingHashMap.put(key, flm.getColumnPosition());
					 fileLayoutMappingDataTypeMap.put(key, flm.getBattr().getDataType() );
				} //end while
				 
				 //mapping requires a map of the colNames to positions	        
	        	 importOptions.setColPositionToFNameMap( constructColPositionToFnameMap( formatAttrMap, fileLayoutMappingHashMap ) );
				
				 // PostgreSQL will not change a column's type while a view depends on it, so the
				 // view is dropped here. If alterPLTDataTypes throws, the view is not recreated by
				 // this method.
				 if( DataAccessHelper.isPostgreSQL ) {//drop the view so the table can be altered
					 String sql = "drop view " + view.getFqname();
					 st1 = conn.prepareStatement(sql);
					 st1.execute();
					 conn.commit(); 
					 st1.close();
				 }
				 
				//alter the PLT table to have the types of the columns of the file
 				alterPLTDataTypes(tab, formatAttrMap, bsession, conn );

 				if( DataAccessHelper.isPostgreSQL ) {
 					//recreate the view from its stored definition
 					String sql = view.getSqlString();
 					st1 = conn.prepareStatement(sql);
 					st1.execute();
 					conn.commit(); 
 					st1.close();
 				}
				
 				String syncInResultAction = envMgr.getConfig( "sync.in.result.validateInput.text", "Validate Input" );
 				String syncInResultOkStatus = envMgr.getConfig( "sync.in.result.validateInput.status.ok", "OK" );
				
 				// The timestamp, job id, action and status are fixed in the SQL text. The three
 				// placeholders take the line number, message and source data, in that order.
 				String  siroSql = 	"INSERT INTO B_SYNC_IN_RESULT " +
 								  	"(ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA)" +
 								  	" VALUES (" + DataAccessHelper.getCurrentDateString()+"," + "?,"+jobId.longValue()+",'"+ syncInResultAction +"','"+syncInResultOkStatus+"'," +
 								  	"?,?)";
				
 				siroStmt = conn.prepareStatement( siroSql );
					
				//some initialization
				int numColumnsInHeader = 0;
				boolean useDataTypeInsert = true;
				// Format codes are compared case-sensitively. Any other code inserts nothing,
				// leaves numColumnsInHeader at 0, and still reaches the commit.
				if( fileDef.getFormatTypeCode().equals( "Delimited") ) {
					numColumnsInHeader = fillTableFromFileDelimited(fullFileName, fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, importOptions, useDataTypeInsert, siroStmt, bsession, session );
				}else if( fileDef.getFormatTypeCode().equals( "EXCEL") ) {
					 numColumnsInHeader = fillTableFromFileExcel(fullFileName, fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, importOptions, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, useDataTypeInsert, siroStmt, bsession, session );
				 }else if( fileDef.getFormatTypeCode().equals( "EXCEL2007") ) {
					 numColumnsInHeader = fillTableFromFileExcel2007(fullFileName, fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, importOptions, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, useDataTypeInsert, siroStmt, bsession, session );
				 }
					 
					getLogger().log(Level.FINE, "numColumnsInHeader: " + numColumnsInHeader );
					
					conn.commit();
				
		 } catch(Exception e) {
			 throw e;
		 }finally {
			if (prepSt1 != null) { prepSt1.close();}
			if( st1 != null ) { st1.close();}
			if (st != null) { st.close();}
			if( siroStmt != null ) { try {siroStmt.close();}catch( Exception e){}}
			try {if(customConnection != null ) {customConnection.closeIfLocal();}}catch(Exception e ) {/*swallow...*/}
		 }
		 getLogger().log(Level.FINE, "Exit" );
	}

	 
	 /**
	  * Replaces the spaces in the name with underscores ("_")
	  * @param name
	  * @return
	  */
	 private static String convertSpecialChars(String name) {
			
			String retString = name;
			// Only spaces are replaced. A null name throws NullPointerException.
			retString = name.replaceAll(" ", "_");
			
			return retString;
		}
	
	 
		//overload without a table name pattern
		 public List<BpltRmtTable> getDsnSourceListLite( List<BrmtDsn> dsnList, Bsession bsession )throws CatalogException
		 {
			// Passes a null table name pattern to the three-argument form.
			return getDsnSourceListLite( dsnList, null, bsession );
		 }
		 
}
