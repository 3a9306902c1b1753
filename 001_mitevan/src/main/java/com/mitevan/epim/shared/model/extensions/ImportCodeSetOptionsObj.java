package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a utility class for defining the configurations of the code set import job.
 *
 */

public class ImportCodeSetOptionsObj {

    /** Alias for environment manager */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	// flag indicating that this job should attempt to add new code set detail records
	private boolean isAdd = false;
	
	// flag indicating that this job should attempt to update existing code set detail records
	private boolean isUpdate = false;
	
	// flag indicating that this job should attempt to delete existing code set detail records
	private boolean isDelete = false;
	
	// The encoding option of the data file to import
	private String encodingOption = null;
	
	// The data file delimiter
	private String delimiter = null;
	
	// The data file to import
	private String importFileName = "";
	
	// The table in the PLT db that should be used for the import
	private String dbTableName = "";
	
	// The log file to write to
	private String logFileName = "";
	
	// The open reference to write statuses to
	private PrintWriter errorFileWriter = null;
	
	// The code set id for the code set that is being processed
	private Long codeSetId = null;
	
	// The mapping of IMPORT file column positions to column names
	private HashMap<Long, String> tableColNameMap = null;
	
	// The mapping of IMPORT file column positions to data types
	private HashMap<Long, String> tableColDataTypeMap = null;
	
	// the mapping of IMPORT file column names to Code Set detail table column names
	private HashMap<String, String> pltColToDetailCodeTableColNameMap = null;
	
	// the mapping of IMPORT file column names to Code Set detail table column names after
	// checking against the db table
	private HashMap<String, String> actualColToDetailCodeTableColNameMap = null;
	
	// the full list of name and type of columns in the CODE_SET_DETAIL table
	// including a default value string that is to be added if a null String is passed in
	// to the insert.
	// Also include a user friendly name (if it exists)
	private static String[][] fullDetailCodeColNameTypeDefValList = {
		{"CODE_SET_ID","BIGINT", "NULL", ""},
		{"CODE","NVARCHAR", "", "Code"},
		{"DESCRIPTION","NVARCHAR", "", "Description"},
		{"SEQUENCE_NUM","BIGINT", "NULL", "Sequence"},
		{"PARENT_CODE","NVARCHAR", "", "Parent Code"},
		{"OWNER","NVARCHAR", "", "Code Owner"},
		{"NAVIGATION_ELEMENT_IND","BIGINT", "0", "Allow Assignmnet"},
		{"UUID","NVARCHAR", "", ""},
		{"USER_GROUP_IND","BIGINT", "NULL", "User Group IND"},
		{"IS_ACTIVE_IND","BIGINT", "1", "Is Active"},
		{"DESCRIPTION_LANGUAGES","NVARCHAR", "", ""}
	};
	
	// the full mapping of code set detail column positions to column names
	private HashMap<Long, String> fullDetailCodeTableColNameMap = null;
	
	// The full mapping of code set detail column positions to datatypes
	private HashMap<Long, String> fullDetailCodeTableColDataTypeMap = null;
	
	// The full mapping of code set detail column names to default values
	private HashMap fullDetailCodeTableDefValObjMap = null;
	
	// The full mapping of code set detail column names to user friendly names
	private HashMap<String,String> fullDetailCodeTableColNameToPltColNameMap = null;
	
	// Whether to make the Allow Assignment flag for all valid imported items have the value
	// of (type-ahead) Allow Assignment flag
	private boolean isAllowAssignmentIndHerder = false;
	
	// The sql insert statement for the import records
	private String insertSqlStr = "";
	
	// The sql update statement for the update records
	private String updateSqlStr = "";
	
	// The sql query string for retrieving the PLT row index values for batch processing
	// of different sql statements (i.e. inserts and updates)
	private String pltRetrievalSqlStr = "";
	
	// The column names that are being updated, checked against current table columns
	private ArrayList<String> actColNameList = new ArrayList<String>();
	
	// The column types that are being updated, checked against current table columns
	private ArrayList<String> actColTypeList = new ArrayList<String>();
	
	/**
	 * Constructor
	 * 
	 * @param csId - The code set id for the code set that is being processed
	 */
	public ImportCodeSetOptionsObj(Long csId, boolean isAdd, boolean isUpdate, boolean isDelete, String encoding, String delimiter, String importFileName) {
		// set global vars
		this.codeSetId = csId;
		// The column maps and the insert statement are built the same way by both constructors.
		// Only these option fields differ, and the no-argument constructor leaves the flags false
		// and encoding and delimiter null.
		this.isAdd = isAdd;
		this.isUpdate = isUpdate;
		this.isDelete = isDelete;
		this.encodingOption = encoding;
		this.importFileName = importFileName;
		this.delimiter = delimiter;
		
		// setup the various column/list maps
		this.setupCodeSetImportTableColMaps();
	}
	
	/**
	 * Constructor
	 */
	public ImportCodeSetOptionsObj() {

		// setup the various column/list maps
		this.setupCodeSetImportTableColMaps();
	}
	
	/**
	 * Gets the mapping of IMPORT file column positions to column names
	 *
	 * @return the mapping of IMPORT file column positions to column names
	 */
       public HashMap<Long, String> getTableColNameMap() {
		// This returns the live map, not a copy, so changes made through it affect the next call
		// to setBatchSqlQueryInfo.
		return this.tableColNameMap;
	}

	/**
	 * Sets the mapping of IMPORT file column positions to column names
	 *
	 * @param aMap - the mapping of IMPORT file column positions to column names
	 */
	   public void setTableColNameMap(HashMap<Long, String> aMap) {
		// A replacement map must keep keys 1..n without gaps and stay aligned by position with
		// tableColDataTypeMap, because setBatchSqlQueryInfo walks both maps by position. Passing
		// null makes that method throw.
		this.tableColNameMap = aMap;
	}

	/**
	 * Gets the mapping of IMPORT file column positions to column data types
	 *
	 * @return the mapping of IMPORT file column positions to column data types
	 */
	   public HashMap<Long, String> getTableColDataTypeMap() {
		return this.tableColDataTypeMap;
	}

	/**
	 * Sets the mapping of IMPORT file column positions to column data types
	 *
	 * @param aMap - the mapping of IMPORT file column positions to column data types
	 */
	   public void setTableColDataTypeMap(HashMap<Long, String> aMap) {
		this.tableColDataTypeMap = aMap;
	}

	/**
	 * Gets the code set id
	 *
	 * @return the code set id
	 */
	public Long getCodeSetId() {
		return this.codeSetId;
	}

	/**
	 * Sets the code set id
	 *
	 * @param csId - the code set id
	 */
	public void setCodeSetId(Long csId) {
		this.codeSetId = csId;
	}

	/**
	 * Gets the encoding option
	 *
	 * @return the encoding option
	 */
	public String getEncodingOption() {
		return this.encodingOption;
	}

	/**
	 * Sets the encoding option
	 *
	 * @param value - the encoding option
	 */
	public void setEncodingOption(String value) {
		this.encodingOption = value;
	}

	/**
	 * Gets the import filename
	 *
	 * @return - the import filename
	 */
	public String getImportFileName() {
		return this.importFileName;
	}

	/**
	 * Sets the import filename
	 *
	 * @param value - the import filename
	 */
	public void setImportFileName(String value) {
		this.importFileName = value;
	}
	
	/**
	 * Gets the log filename
	 *
	 * @return - the log filename
	 */
	public String getLogFileName() {
		return this.logFileName;
	}

	/**
	 * Sets the log filename
	 *
	 * @param value - the log filename
	 */
	public void setLogFileName(String value) {
		this.logFileName = value;
	}
	
	/**
	 * Gets the table name
	 *
	 * @return - the table name
	 */
	public String getDbTableName() {
		return this.dbTableName;
	}

	/**
	 * Sets the table name
	 *
	 * @param value - the table name
	 */
	public void setDbTableName(String value) {
		this.dbTableName = value;
	}
	
	/**
	 * Gets the error file writer
	 *
	 * @return - the error file writer
	 */
	public PrintWriter getErrorFileWriter() {
		return this.errorFileWriter;
	}

	/**
	 * Sets the error file writer
	 *
	 * @param wr - the error file writer
	 */
	public void setErrorFileWriter(PrintWriter wr) {
		this.errorFileWriter = wr;
	}
	
	public HashMap<String, String> getPltColToDetailCodeTableColNameMap() {
		return pltColToDetailCodeTableColNameMap;
	}

	public void setPltColToDetailCodeTableColNameMap(HashMap<String, String> pltColToDetailCodeTableColNameMap) {
		this.pltColToDetailCodeTableColNameMap = pltColToDetailCodeTableColNameMap;
	}
	
	public HashMap<String, String> getActualColToDetailCodeTableColNameMap() {
		return actualColToDetailCodeTableColNameMap;
	}

	/**
	 * Set or fill this map before calling setBatchSqlQueryInfo. Entries added afterwards do not
	 * change updateSqlStr until that method runs again.
	 */
	public void setActualColToDetailCodeTableColNameMap(
			HashMap<String, String> actualColToDetailCodeTableColNameMap) {
		this.actualColToDetailCodeTableColNameMap = actualColToDetailCodeTableColNameMap;
	}
	
	public HashMap<Long, String> getFullDetailCodeTableColNameMap() {
		return fullDetailCodeTableColNameMap;
	}

	/**
	 * Keys are 1-based insert parameter positions. A replacement map is not checked against
	 * insertSqlStr, which is built only in the constructor.
	 */
	public void setFullDetailCodeTableColNameMap(
			HashMap<Long, String> fullDetailCodeTableColNameMap) {
		this.fullDetailCodeTableColNameMap = fullDetailCodeTableColNameMap;
	}

	public HashMap<Long, String> getFullDetailCodeTableColDataTypeMap() {
		return fullDetailCodeTableColDataTypeMap;
	}

	public void setFullDetailCodeTableColDataTypeMap(
			HashMap<Long, String> fullDetailCodeTableColDataTypeMap) {
		this.fullDetailCodeTableColDataTypeMap = fullDetailCodeTableColDataTypeMap;
	}
	
	/**
	 * Setup the column name maps and lists
	 */
	private void setupCodeSetImportTableColMaps() {
		
		// the counter used to build the Long map keys
               int i;
		
		// The mapping of column name index positions to column names
		this.tableColNameMap = new HashMap<Long, String>();
		
		i = 1;
		// Keys are 1-based import file column positions. The names are used as lookup keys in
		// pltColToDetailCodeTableColNameMap and must match them character for character.
		tableColNameMap.put(new Long(i++), "Code");
		tableColNameMap.put(new Long(i++), "Description");
		tableColNameMap.put(new Long(i++), "Parent Code");
		// The spelling "Allow Assignmnet" is also used as a key in
		// pltColToDetailCodeTableColNameMap and as a friendly name in
		// fullDetailCodeColNameTypeDefValList. A change here that is not made in all three places
		// breaks the lookup.
		tableColNameMap.put(new Long(i++), "Allow Assignmnet");
		tableColNameMap.put(new Long(i++), "Code Owner");
		tableColNameMap.put(new Long(i++), "User Group IND");
		tableColNameMap.put(new Long(i++), "Sequence");
		tableColNameMap.put(new Long(i++), "Is Active");
		
		// Allow the user to specify the id from the PLT code set detail table that should exist after
		// the import
		tableColNameMap.put(new Long(i++), "Existing_CSD_Id");
		// This column has no entry in pltColToDetailCodeTableColNameMap, so it is selected by the
		// retrieval query but never becomes an update column.
		tableColNameMap.put(new Long(i++), "Delete_This_Flag");
		
		// HashMap that takes the column name and converts to the corresponding Code Set Detail
		// table column name
		//
		// Note: Currently there is a one to one correspondence of file column names to dbtable
		// column names but we keep a map so that if this ever changes then the logic all ready
		// exists to route to the correct detail code set table column
		this.pltColToDetailCodeTableColNameMap = new HashMap<String, String>(); 
		pltColToDetailCodeTableColNameMap.put("Code", "CODE");
		pltColToDetailCodeTableColNameMap.put("Description", "DESCRIPTION");
		pltColToDetailCodeTableColNameMap.put("Parent Code", "PARENT_CODE");
		pltColToDetailCodeTableColNameMap.put("Allow Assignmnet", "NAVIGATION_ELEMENT_IND");
		pltColToDetailCodeTableColNameMap.put("Code Owner", "OWNER");
		pltColToDetailCodeTableColNameMap.put("User Group IND", "USER_GROUP_IND");
		pltColToDetailCodeTableColNameMap.put("Sequence", "SEQUENCE_NUM");
		pltColToDetailCodeTableColNameMap.put("Is Active", "IS_ACTIVE_IND");
		// This maps the file's id column onto the detail table key column, which is the column the
		// update statement filters on.
		pltColToDetailCodeTableColNameMap.put("Existing_CSD_Id", "CODE_SET_DETAIL_ID");
		
		// a mapping of the PLT input data column names to the code set table detail column names
		// that actually need to be updated (filled in later against the dest table columns)
		this.actualColToDetailCodeTableColNameMap = new HashMap<String, String>();
		
		// mapping of column name index positions to data types
		this.tableColDataTypeMap = new HashMap<Long, String>();
		
		// These types are keyed by the same 1-based positions as tableColNameMap.
		// setBatchSqlQueryInfo pairs them by position, so both lists must stay the same length and
		// in the same order. Position 9 (Existing_CSD_Id) and position 10 (Delete_This_Flag) are
		// both BIGINT.
		i = 1;
		tableColDataTypeMap.put(new Long(i++), "NVARCHAR(255)");
		tableColDataTypeMap.put(new Long(i++), "NVARCHAR(512)");
		tableColDataTypeMap.put(new Long(i++), "NVARCHAR(255)");
		tableColDataTypeMap.put(new Long(i++), "BIGINT");
		tableColDataTypeMap.put(new Long(i++), "NVARCHAR(255)");
		tableColDataTypeMap.put(new Long(i++), "BIGINT");
		tableColDataTypeMap.put(new Long(i++), "BIGINT");
		tableColDataTypeMap.put(new Long(i++), "BIGINT");
		tableColDataTypeMap.put(new Long(i++), "BIGINT");
		tableColDataTypeMap.put(new Long(i++), "BIGINT");
		
		// the full mapping of code set detail column positions to column names
		this.fullDetailCodeTableColNameMap = new HashMap<Long, String>();
		
		// The full mapping of code set detail column positions to datatypes
		this.fullDetailCodeTableColDataTypeMap = new HashMap<Long, String>();
		
		// setup the default values for the code set import table statement
		this.fullDetailCodeTableDefValObjMap = new HashMap();
		
		// The full mapping of code set detail column names to user friendly names
		this.fullDetailCodeTableColNameToPltColNameMap = new  HashMap<String,String>();
		
		// the insert statement to use in inserting the code set import records
		StringBuffer insertSqlStrBuf = new StringBuffer("INSERT INTO " + 
				"B_CODE_SET_DETAIL (");
		StringBuffer colNamesBuf = new StringBuffer();
		StringBuffer colValuesBuf = new StringBuffer();
		String detailColName = "";
		String dataTypeStr = "";
		String defValStr = "";
		Long pos = null;
		// Each row of fullDetailCodeColNameTypeDefValList yields one column name and one "?" in
		// table order. The eleven rows give "INSERT INTO B_CODE_SET_DETAIL
		// (CODE_SET_ID,CODE,...,DESCRIPTION_LANGUAGES) VALUES (?,?,...,?)". Adding or reordering a
		// row changes every later parameter index.
		for (int j = 0; j < ImportCodeSetOptionsObj.fullDetailCodeColNameTypeDefValList.length; j++) {
			
			// get the col name, type and default value string
			detailColName = ImportCodeSetOptionsObj.fullDetailCodeColNameTypeDefValList[j][0];
			dataTypeStr = ImportCodeSetOptionsObj.fullDetailCodeColNameTypeDefValList[j][1];
			// Column 2 of each row is the default value string, and column 3 is the user friendly
			// name, which is left empty where none exists.
			defValStr = ImportCodeSetOptionsObj.fullDetailCodeColNameTypeDefValList[j][2];
			
			// stash the user friendly mapping
			this.fullDetailCodeTableColNameToPltColNameMap.put(detailColName, ImportCodeSetOptionsObj.fullDetailCodeColNameTypeDefValList[j][3]);
			
			// set the insert points
			if (j > 0) {
				// A comma is added only before the second and later entries, so the name and value
				// lists never start with a comma.
				colNamesBuf.append(",");
				colValuesBuf.append(",");
			}
			colNamesBuf.append(detailColName);
			
			// Set the value to be inserted to the same placeholder "?" that will come 
			// from the respective entry in the code set import file
			colValuesBuf.append("?");
			
			// set the position to column map
			pos = new Long(j + 1);
			// The position here is j + 1, so it equals the JDBC parameter index of this column's
			// "?" in insertSqlStr. For example, position 2 is CODE.
			this.fullDetailCodeTableColNameMap.put(pos, detailColName);
			this.fullDetailCodeTableColDataTypeMap.put(pos, dataTypeStr);
			
			// get the default value positions in the insert statement
			// for the code set table details.
			if (dataTypeStr.equalsIgnoreCase("String")) {
				// set the default string key value
				fullDetailCodeTableDefValObjMap.put(detailColName, defValStr);	
			}
			else if (dataTypeStr.equalsIgnoreCase("BIGINT")) {
				// set a default as a null
				fullDetailCodeTableDefValObjMap.put(detailColName, null);
				
				// if the Long default value string present but not a null then parse
				// out and set the default value. If there is an issue parsing the value then 
				// just write a null.
				if ((!defValStr.equals("")) && (!defValStr.equalsIgnoreCase("NULL"))) {
					// A default that fails to parse as a Long is swallowed, and the null put just
					// above stays in the map. For example, "0" becomes 0L for
					// NAVIGATION_ELEMENT_IND, "1" becomes 1L for IS_ACTIVE_IND, and "NULL" leaves
					// CODE_SET_ID mapped to null.
					try {
						// the Long default value string present but not a null then parse
						// out and set the default value.
						fullDetailCodeTableDefValObjMap.put(detailColName, new Long(defValStr));	
					} catch (Exception ex) {
						// think ignorance is bliss on this one
					}
				}
			}
			// datetime columns default to null
			else if (dataTypeStr.equalsIgnoreCase("DATETIME")) {
				// Rows typed NVARCHAR match none of these branches, so only BIGINT rows currently
				// add entries to the defaults map. A lookup of any other column name returns null.
				fullDetailCodeTableDefValObjMap.put(detailColName, null);
			}
			
		}
		
		// finish putting together the insert statement
		insertSqlStrBuf.append(colNamesBuf.toString());
		insertSqlStrBuf.append(") VALUES (");
		insertSqlStrBuf.append(colValuesBuf.toString());
		insertSqlStrBuf.append(")");
		
		// set the insert stmt
		this.insertSqlStr = insertSqlStrBuf.toString();
		
		// log the dest insert stmt
		System.err.println("CodeSetImportJob INFO: insertSqlStr" + insertSqlStr);
	}
	
	/**
	 * Utility function for adding brackets around a String
	 * 
	 * @param str - the String
	 * 
	 * @return the String with brackets around it
	 */
	private static String addBrackets(String str) {
		String retStr = str;
		
		// A null name is returned unchanged, without brackets. The brackets let names that contain
		// spaces, such as "Parent Code", be used as SQL identifiers.
		if(str!=null && DataAccessHelper.isPostgreSQL){
			// PostgreSQL quotes with double quotes; the lower-case name is the one its unquoted names fold to.
			retStr = "\"" + str.toLowerCase() + "\"";
		} else if(str!=null){
			retStr = "[" + retStr + "]";
		}
		
		return retStr;
	}

	/**
	 * Gets the insert sql string
	 *
	 * @return the insert sql string
	 */
	public String getInsertSqlStr() {
		return insertSqlStr;
	}

	/**
	 * Sets the insert sql string
	 *
	 * @param insertSqlStr the insert sql string
	 */
	public void setInsertSqlStr(String insertSqlStr) {
		this.insertSqlStr = insertSqlStr;
	}

	/**
	 * Gets the full detail code table Column Name and Default Value Map
	 *
	 * @return the full detail code table Column Name and Default Value Map
	 */
	public HashMap getFullDetailCodeTableDefValObjMap() {
		return this.fullDetailCodeTableDefValObjMap;
	}

	/**
	 * Sets the full detail code table Column Name and Default Value Map
	 *
	 * @param fullDetailCodeTableDefValObjMap the full detail code table Column Name and Default Value Map
	 */
	public void setFullDetailCodeTableDefValObjMap(
			HashMap fullDetailCodeTableDefValObjMap) {
		this.fullDetailCodeTableDefValObjMap = fullDetailCodeTableDefValObjMap;
	}
	
	/**
	 * Gets the full detail code table Column Name to User Friendly Name mapping
	 *
	 * @return the full detail code table Column Name to User Friendly Name mapping
	 */
	public HashMap<String,String> getFullDetailCodeTableColNameToPltColNameMap() {
		return this.fullDetailCodeTableColNameToPltColNameMap;
	}

	/**
	 * Sets the full detail code table Column Name to User Friendly Name mapping
	 *
	 * @param fullDetailCodeTableColNameToPltColNameMap the full detail code table Column Name to User Friendly Name mapping
	 */
	public void setFullDetailCodeTableColNameToPltColNameMap(
			HashMap<String,String> fullDetailCodeTableColNameToPltColNameMap) {
		this.fullDetailCodeTableColNameToPltColNameMap = fullDetailCodeTableColNameToPltColNameMap;
	}

	/**
	 * Gets whether to make the Allow Assignment flag for all valid imported items has the value
	 * of (type-ahead) Allow Assignment flag
	 *
	 * @return whether to make the Allow Assignment flag for all valid imported items has the value
	 * of (type-ahead) Allow Assignment flag
	 */
	public boolean isAllowAssignmentIndHerder() {
		return isAllowAssignmentIndHerder;
	}

	/**
	 * Sets whether to make the Allow Assignment flag for all valid imported items has the value
	 * of (type-ahead) Allow Assignment flag
	 *
	 * @param isAllowAssignmentIndHerder whether to make the Allow Assignment flag for all valid imported items has the value
	 * of (type-ahead) Allow Assignment flag
	 */
	public void setAllowAssignmentIndHerder(boolean isAllowAssignmentIndHerder) {
		this.isAllowAssignmentIndHerder = isAllowAssignmentIndHerder;
	}
	
	/**
	 * Set up the batch update and retrieval query information
	 */
	public void setBatchSqlQueryInfo() {
		
		// set up the update sql statement
		StringBuffer updateSqlStrBuf = new StringBuffer("UPDATE B_CODE_SET_DETAIL SET ");
		
		// set up the select query string
		StringBuffer retrievalBuf = new StringBuffer("SELECT ID");
		
		// init
		actColNameList = new ArrayList<String>();
		// Both lists are replaced on every call, so calling this method again rebuilds them rather
		// than appending to earlier results.
		actColTypeList = new ArrayList<String>();
		
		// put together the retrieval statement and update manifest
		String colName = "";
		String detailColName = "";
		// This walks positions 1 through size() and assumes the keys are contiguous from 1. With a
		// gap, get returns null, addBrackets passes null through, and the text "null" lands in the
		// select list.
		for(int i = 1; i <= tableColNameMap.size(); i++) {
			// The key must be a Long. A lookup with an int would autobox to Integer, which never
			// equals a Long key, so every get would return null.
			colName = tableColNameMap.get(new Long(i));
			retrievalBuf.append(",");
			retrievalBuf.append(addBrackets(colName));
			// Only names present in actualColToDetailCodeTableColNameMap become update columns.
			// The constructors leave that map empty, so it must be filled before this method is
			// called.
			detailColName = actualColToDetailCodeTableColNameMap.get(colName);
			if (detailColName != null) {
				this.actColNameList.add(detailColName);
				// The type is added in step with the name, so index k of actColTypeList always
				// describes the column at index k of actColNameList. Keep the two adds together.
				this.actColTypeList.add(tableColDataTypeMap.get(new Long(i)));
			}
			
		}
		
		// complete the update stmt
		int actCount = actColNameList.size() - 1;
		// The loop emits assignments in file-position order, and the detail id placeholder comes
		// last. For example, with CODE and DESCRIPTION matched, the statement reads "UPDATE
		// B_CODE_SET_DETAIL SET CODE=?, DESCRIPTION=?  where CODE_SET_DETAIL_ID =? ", and the id
		// binds as parameter 3, which is actColNameList.size() + 1.
		for(int i = 0; i <= actCount; i++ ) {
			updateSqlStrBuf.append(actColNameList.get(i));
			if (i != actCount) {
				updateSqlStrBuf.append("=?, ");
			}
			else {
				updateSqlStrBuf.append("=? ");
			}
		}
		
		// complete the update sql stmt with the code set detail id reference
		updateSqlStrBuf.append(" where CODE_SET_DETAIL_ID =? ");
		this.updateSqlStr = updateSqlStrBuf.toString();

		// complete the query string
		retrievalBuf.append(" FROM " + this.dbTableName +  " WHERE ID IN ");
		
		// set the query string
		pltRetrievalSqlStr = retrievalBuf.toString();
		
		// log the update and retrieval query strings
		System.err.println("CodeSetImportJob INFO: updateSqlStr = " + this.updateSqlStr);
		// The retrieval string ends open with "WHERE ID IN ", so the caller must append a
		// parenthesized id list. dbTableName must be set before this method runs; with the default
		// "" the text reads "FROM  WHERE".
		System.err.println("CodeSetImportJob INFO: pltRetrievalSqlStr = " + this.pltRetrievalSqlStr);
		
		
	}

	/**
	 * Gets the update sql string
	 *
	 * @return the update sql string
	 */
	public String getUpdateSqlStr() {
		return updateSqlStr;
	}

	/**
	 * Sets the update sql string
	 *
	 * @param updateSqlStr the update sql string
	 */
	public void setUpdateSqlStr(String updateSqlStr) {
		this.updateSqlStr = updateSqlStr;
	}

	/**
	 * Gets the plt retrieval sql string
	 *
	 * @return the plt retrieval sql string
	 */
	public String getPltRetrievalSqlStr() {
		return pltRetrievalSqlStr;
	}

	/**
	 * Sets the plt retrieval sql string
	 *
	 * @param pltRetrievalSqlStr the plt retrieval sql string
	 */
	public void setPltRetrievalSqlStr(String pltRetrievalSqlStr) {
		this.pltRetrievalSqlStr = pltRetrievalSqlStr;
	}

	/**
	 * Gets the actual (check against db table) column name list for updates
	 *
	 * @return the actual (check against db table) column name list for updates
	 */
	public ArrayList<String> getActColNameList() {
		return actColNameList;
	}

	/**
	 * Sets the actual (check against db table) column name list for updates
	 *
	 * @param actColNameList the actual (check against db table) column name list for updates
	 */
	public void setActColNameList(ArrayList<String> actColNameList) {
		this.actColNameList = actColNameList;
	}

	/**
	 * Gets the actual (check against db table) column type list for updates
	 *
	 * @return the actual (check against db table) column type list for updates
	 */
	public ArrayList<String> getActColTypeList() {
		return actColTypeList;
	}

	/**
	 * Sets the actual (check against db table) column type list for updates
	 *
	 * @param actColTypeList the actual (check against db table) column type list for updates
	 */
	public void setActColTypeList(ArrayList<String> actColTypeList) {
		this.actColTypeList = actColTypeList;
	}

	/**
	 * Gets flag for indicating that inserts on new records should be attempted
	 *
	 * @return flag for indicating that inserts on new records should be attempted
	 */
	public boolean getIsAdd() {
		return isAdd;
	}

	/**
	 * Sets flag for indicating that inserts on new records should be attempted
	 *
	 * @param isAdd - flag for indicating that inserts on new records should be attempted

	 */
	public void setIsAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	/**
	 * Gets flag for indicating that updates on existing records should be attempted
	 *
	 * @return flag for indicating that updates on existing records should be attempted
	 */
	public boolean getIsUpdate() {
		return isUpdate;
	}

	/**
	 * Sets flag for indicating that updates on existing records should be attempted
	 *
	 * @param isUpdate - flag for indicating that updates on existing records should be attempted

	 */
	public void setIsUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * Gets flag for indicating that deletions on existing records should be attempted
	 *
	 * @return flag for indicating that deletions on existing records should be attempted
	 */
	public boolean getIsDelete() {
		return isDelete;
	}

	/**
	 * Sets flag for indicating that deletions on existing records should be attempted
	 *
	 * @param isDelete - flag for indicating that deletions on existing records should be attempted

	 */
	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	/**
	 * @return the delimiter
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter the delimiter to set
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	
}
