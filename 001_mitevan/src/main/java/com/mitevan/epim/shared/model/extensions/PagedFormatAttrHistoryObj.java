/*
 * Serves paged, filtered and sorted listings of the B_FORMAT_ATTR_HISTORY table as JSON grid rows.
 * A static column table drives everything: from it the constructor derives the filterable columns
 * with their operators, a header-to-column map and localized display names.
 * getPageRowJsonArrayList builds a WHERE clause from a column-to-value filter map and can count
 * the matching rows. It then computes the page window through setPages and reads that window with
 * a row_number() query. getPagedRecordForGridRowArray turns each fetched row into an id plus a
 * cell list in column-table order, while paging state stays on the instance between calls.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagedFormatAttrHistoryObj {

	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static final EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Concatenated into both the count query and the paged query.
	 */
	private static final String TABLE_NAME = "B_FORMAT_ATTR_HISTORY";
	
	/**
	 * Columns named directly in code: the history id is read from every fetched row, and
	 * MODIFICATION_DATETIME is the default sort column.
	 */
	public static final String COL_formatAttrHistoryId = "FORMAT_ATTR_HISTORY_ID";
	public static final String COL_name = "NAME";
	public static final String COL_formatAttrId = "FORMAT_ATTR_ID";
	public static final String COL_profile = "PROFILE";
	public static final String COL_modificationDatetime = "MODIFICATION_DATETIME";
	
	//Data types of columns available in table
	private static final String DATA_TYPE_CODE_LONG = "0";		// a long
	private static final String DATA_TYPE_CODE_STRING = "1";	// a string 
	private static final String DATA_TYPE_CODE_DATETIME = "2";	// a timestamp
	
	/**
	 * Any column row with a non-empty operator becomes filterable; "=" gives an exact match and
	 * every other operator a prefix match.
	 */
	private static final String SEARCH_TYPE_CODE_LIKE = "Like";
	private static final String SEARCH_TYPE_CODE_EQUAL = "=";
	
	
	//Array of column infomation. <COL NAME><DATA TYPE CODE><CUSTOM HEADER><SEARCH OP><DISPLAY NAME><SUMMARY IND>
	// TABLE_INFO_LIST.length is used for the no:of columns.
	private static final String[][] TABLE_INFO_LIST = {{ "FORMAT_ATTR_HISTORY_ID", DATA_TYPE_CODE_LONG, "formatAttrHistoryId", SEARCH_TYPE_CODE_EQUAL, "", "0"},
														{ "FORMAT_ATTR_ID", DATA_TYPE_CODE_LONG, "formatAttrId", SEARCH_TYPE_CODE_EQUAL, "", "1"},
														{ "PROFILE", DATA_TYPE_CODE_STRING, "profile", SEARCH_TYPE_CODE_EQUAL, "", "1"},
														{ "TAB", DATA_TYPE_CODE_STRING, "tab", SEARCH_TYPE_CODE_LIKE, "", "1"},													
														{ "ATTR_GROUP", DATA_TYPE_CODE_STRING, "attrGroup", SEARCH_TYPE_CODE_LIKE, "", "1"},
														{ "NAME", DATA_TYPE_CODE_STRING, "name", SEARCH_TYPE_CODE_LIKE, "", "1"},
														{ "RESTRICTED_NAME", DATA_TYPE_CODE_STRING, "restrictedName", "", "", "1"},
														{ "DESCRIPTION", DATA_TYPE_CODE_STRING, "description", "", "", "1"},
														{ "SPECIAL_FUNCTION_IND", DATA_TYPE_CODE_LONG, "specialFunctionInd", "", "", "1"},
														{ "SEQ_GEN_IND", DATA_TYPE_CODE_LONG, "seqGenInd", "", "", "1"},
														{ "DATA_TYPE", DATA_TYPE_CODE_STRING, "dataType", "", "", "1"},
														{ "DATA_SIZE", DATA_TYPE_CODE_LONG, "dataSize", "", "", "1"},
														{ "SCALE", DATA_TYPE_CODE_LONG, "scale", "", "", "1"},
														{ "PRECISION", DATA_TYPE_CODE_LONG, "precision", "", "", "1"},
														{ "DECIMAL_PADDING_IND", DATA_TYPE_CODE_LONG, "decimalPaddingInd", "", "", "1"},
														{ "DEFAULT_VALUE", DATA_TYPE_CODE_STRING, "defaultValue", "", "", "1"},
														{ "CODE_SET", DATA_TYPE_CODE_STRING, "codeSet", SEARCH_TYPE_CODE_LIKE, "", "1"},
														{ "ASSOCIATION_GROUP", DATA_TYPE_CODE_STRING, "associationGroup", "", "", "1"},
														{ "DYNAMIC_ASSOCIATION", DATA_TYPE_CODE_STRING, "dynamicAssociation", "", "", "1"},
														{ "IS_PRIMARY_KEY", DATA_TYPE_CODE_STRING, "isPrimaryKey", "", "", "1"},
														{ "IS_REQUIRED", DATA_TYPE_CODE_LONG, "isRequired", "", "", "1"},
														{ "IS_REPEATABLE", DATA_TYPE_CODE_LONG, "isRepeatable", "", "", "1"},
														{ "REPEAT_SEPARATOR", DATA_TYPE_CODE_STRING, "repeatSeparator", "", "", "1"},
														{ "IS_STATIC", DATA_TYPE_CODE_LONG, "isStatic", "", "", "1"},
														{ "VALIDATION_LEVEL_IND", DATA_TYPE_CODE_LONG, "validationLevelInd", "", "", "0"},
														{ "ATTRIBUTE_SEQUENCE", DATA_TYPE_CODE_LONG, "attributeSequence", "", "", "1"},
														{ "GROUP_SEQUENCE", DATA_TYPE_CODE_LONG, "groupSequence", "", "", "1"},
														{ "TAB_SEQUENCE", DATA_TYPE_CODE_LONG, "tabSequence", "", "", "1"},
														{ "CUSTOM_WIDGET_IND", DATA_TYPE_CODE_LONG, "customWidgetInd", "", "", "0"},
														{ "CUSTOM_WIDGET_DETAILS", DATA_TYPE_CODE_STRING, "customWidgetDetails", "", "", "0"},
														{ "MULTI_LANG_SUPPORT_IND", DATA_TYPE_CODE_LONG, "multiLangSupportInd", "", "", "0"},
														{ "ALL_LANGUAGES", DATA_TYPE_CODE_STRING, "allLanguages", "", "", "0"},
														{ "BUS_KEY_SEQ_NUM", DATA_TYPE_CODE_STRING, "busKeySeqNum", "", "", "0"},
														{ "BUS_KEY_DUPS_IND", DATA_TYPE_CODE_LONG, "busKeyDupsInd", "", "", "0"},
														{ "ATTR_SECURITY_OWNER_IND", DATA_TYPE_CODE_LONG, "attrSecurityOwnerInd", "", "", "0"},
														{ "DYN_ATTR_IND", DATA_TYPE_CODE_LONG, "dynAttrInd", "", "", "0"},
														{ "RADIX", DATA_TYPE_CODE_LONG, "radix", "", "", "0"},
														{ "MODIFY_ACTION", DATA_TYPE_CODE_STRING, "modifyAction", "", "1", "1"},
														{ "MODIFICATION_DATETIME", DATA_TYPE_CODE_DATETIME, "modificationDatetime", "", "1", "1"},
														{ "MODIFIED_BY", DATA_TYPE_CODE_LONG , "modifiedBy", "", "1", "1"},
														{ "FORMAT_ATTR_UUID", DATA_TYPE_CODE_STRING, "formatAttrUuid", "", "1", "0"},
														{ "COMMON_ATTRIBUTE", DATA_TYPE_CODE_STRING, "commonAttribute", "", "", "0"},
	};
		
	//Index to values inside TABLE_INFO_LIST
	private static final int INDEX_COL_NAME = 0, INDEX_DATA_TYPE = 1, INDEX_HEADER_NAME = 2;
	/**
	 * Every row of the column table must keep this field order, and the order of the rows fixes
	 * the order of cells in each grid row, with the history id first.
	 */
	private static final int INDEX_SEARCH_OP = 3, INDEX_DISPLAY_NAME = 4, INDEX_SUMMARY_IND = 5;
	
	/**
	 * Filled by the constructor only for rows with a non-empty search operator;
	 * getPageRowJsonArrayList looks up each filter key here, so filter keys must be column names
	 * from that set.
	 */
	private HashMap<String, String> filterColNameToOpMap = new HashMap<String, String>(); //key is col name, value is search operation
	/**
	 * Maps the header name of every column row to its column name, for getColName.
	 */
	private HashMap<String, String> headerNameToColNameMap = new HashMap<String, String>(); // key is header name value is col name
	/**
	 * Counted by getPageRowJsonArrayList when its count flag is set, or assigned through
	 * setTotalCount; calls with the flag off reuse it.
	 */
	private long totalCount = 0; // Total no:of rows in table
	private long currentPage = 1; //Always default to page number 1
	private long rowsPerPage = 0; // No. of rows per Page
	private long totalPages = 0; // Total no:of Pages available in table
	/**
	 * startRow and endRow are 1-based and inclusive, matching row_number() and the BETWEEN
	 * placeholders; both are 0 when there are no rows.
	 */
	private long startRow = 0; // Start row number
	private long endRow = 0; // End row number in a page
	/**
	 * These initializers look up the formats without a session; the constructor replaces both with
	 * session-specific ones, and the timestamp format renders datetime cells.
	 */
	private SimpleDateFormat curDateTimeFormat = new SimpleDateFormat(envMgr.getMessageByLocale("epim.input.timestamp.format", null, "MM/dd/yyyy HH:mm:ss"));
	private SimpleDateFormat curDateFormat = new SimpleDateFormat(envMgr.getMessageByLocale("epim.input.date.format", null, "MM/dd/yyyy"));
	
	//Constructor
	public PagedFormatAttrHistoryObj(Bsession bsession) {
		curDateTimeFormat = new SimpleDateFormat(envMgr.getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));
		curDateFormat = new SimpleDateFormat(envMgr.getMessageByLocale("epim.input.date.format", bsession, "MM/dd/yyyy"));
		this.filterColNameToOpMap = new HashMap<String, String>();
		this.headerNameToColNameMap = new HashMap<String, String>();
		
		String headerName = "";
		String searchOp = "";
		String displayName = "";
		String key = "";
		
		try {		
			// Every column row goes into the header map, only rows with an operator into the
			// filter map, and each display name is looked up under
			// formatAttrHistory.listing.header.<header>, with the header name passed as the
			// default.
			for(int i=0; i<TABLE_INFO_LIST.length ; i++) {
				headerName = TABLE_INFO_LIST[i][INDEX_HEADER_NAME];
				searchOp = TABLE_INFO_LIST[i][INDEX_SEARCH_OP];
				this.headerNameToColNameMap.put(headerName, TABLE_INFO_LIST[i][INDEX_COL_NAME]);
				if(searchOp != null && !searchOp.equals(""))
					this.filterColNameToOpMap.put(TABLE_INFO_LIST[i][INDEX_COL_NAME], searchOp);
				
				key = new StringBuilder("formatAttrHistory.listing.header.").append(headerName).toString();
				displayName = envMgr.getMessageByLocale(key, bsession, headerName);
				// Writes into the static table, which is shared by every instance and returned by
				// getTableInfoList, so the display names reflect the session of the most recently
				// constructed object.
				TABLE_INFO_LIST[i][INDEX_DISPLAY_NAME] = displayName;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void clear() {
			
	}
	
	/**
	 * Column names go into the SQL text rather than being bound, so callers lower-case them and
	 * they are wrapped here: in brackets with ] doubled on SQL Server, or in double quotes with "
	 * doubled on PostgreSQL, e.g. name becomes [name] or "name".
	 */
	private String addTextQualifiers(String value) {
		String retVal = "";
		
		if(DataAccessHelper.isSQLServer) {
			retVal = new StringBuilder("[").append(value.replace("]", "]]")).append("]").toString();
		}else if(DataAccessHelper.isPostgreSQL) {
			retVal = new StringBuilder("\"").append(value.replace("\"", "\"\"")).append("\"").toString();
		}
		
		return retVal;
	}
	
	/**
	 * Linear search of the column table; an unknown column yields an empty code, which sends an
	 * exact-match value down the string branch.
	 */
	private String getDataTypeCode(String colName) {
		for(int i=0; i<TABLE_INFO_LIST.length; i++) {
			if(TABLE_INFO_LIST[i][INDEX_COL_NAME].equals(colName)) {
				return TABLE_INFO_LIST[i][INDEX_DATA_TYPE];
			}
		}
		return "";
	}
	
	/**
	 * Loads one page of history rows as grid rows, applying the given filters and sort order.
	 */
	public JSONArray getPageRowJsonArrayList(Long curPageNum, Long curRowsPerPage, HashMap<String, String> curFilterMap, 
											ArrayList<String> sortByList, boolean sortAsc, boolean getTotalCountFlag, Bsession bsession) throws Exception {
		// Returns an empty array when no rows match or when any step throws, since exceptions are
		// logged here rather than rethrown.
		JSONArray curPageRowJsonArray = new JSONArray();
		long count = 0;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		
		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			// The count query and the page query share the alias obj and the same WHERE clause, so
			// one parameter list serves both.
			String countQuery = new StringBuilder("SELECT COUNT(*) AS cnt FROM ").append(TABLE_NAME).append(" obj").toString();
			String filterColName = "";
	        String filterVal = "";
	        String filterOp = "";
	        Iterator<String> iter;
	        boolean exactMatch = false;
	        String filterDataType = "";
	        // Bound values in the order their conditions are appended; both queries bind them
	        // first, before any paging placeholders.
	        ArrayList<Object> filterParamList = new ArrayList<Object>();
			
			StringBuffer filterWhereBuf = null;
			if(curFilterMap != null && curFilterMap.size() > 0) {
				iter = curFilterMap.keySet().iterator();
	            while(iter.hasNext()) {
	            	filterColName = iter.next();
	                filterVal = curFilterMap.get(filterColName);
	                // Entries with a null or empty value add no condition.
	                if(filterVal == null || filterVal.equals("") || filterVal.trim().equals(" ")) {
	                	continue;
	                }
	                // The first accepted filter opens the WHERE clause, and later ones are joined
	                // with AND.
	                if(filterWhereBuf == null) {
	                    filterWhereBuf = new StringBuffer(" WHERE ");
	                }else {
	                    filterWhereBuf.append(" AND ");
	                }
	                
	                exactMatch = true;
	                
	                //find search operation from map
	                filterOp = this.filterColNameToOpMap.get(filterColName);
	                // Every operator other than "=" is a prefix match: one trailing % or * is
	                // dropped and % is appended below, so NAME with abc* or with abc binds abc% to
	                // the LIKE placeholder.
	                if(!filterOp.equals(SEARCH_TYPE_CODE_EQUAL)) {
	                	exactMatch = false;
	                	if(filterVal.endsWith("%") || filterVal.endsWith("*"))
	                		filterVal = filterVal.substring(0, filterVal.length()-1);
	                }
	                
	                filterDataType = getDataTypeCode(filterColName);
	                // The data type is looked up before the name is lower-cased and quoted,
	                // because the column table holds upper-case names.
	                filterColName = addTextQualifiers(filterColName.toLowerCase());
	                if(!exactMatch) {
	                	filterWhereBuf.append(new StringBuilder(" obj.").append(filterColName).append(DataAccessHelper.getLikeSQL()).append("? ").toString());
	                	filterParamList.add(new StringBuilder(filterVal).append("%").toString());
	                }else {
	                	filterWhereBuf.append(new StringBuilder(" obj.").append(filterColName).append("=? ").toString());
	                	// Long columns are bound as numbers after trimming, so FORMAT_ATTR_ID with
	                	// " 12 " binds 12; a non-numeric value throws, and the method then returns
	                	// an empty array.
	                	if(DATA_TYPE_CODE_LONG.equals(filterDataType)) {
	                		filterParamList.add(Long.valueOf(filterVal.trim()));
	                	}else {
	                		filterParamList.add(filterVal);
	                	}
	                }
	            }//while
			} //(curFilterMap != null && curFilterMap.size() > 0)
			
			if(filterWhereBuf != null) {
				countQuery = new StringBuilder(countQuery).append(filterWhereBuf.toString()).toString();
			}
			int parameterIndex = 1;
			// With the flag off, the totalCount stored by an earlier call or by setTotalCount is
			// reused, so the first call for a new filter needs the flag set.
			if(getTotalCountFlag) {
				st = conn.prepareStatement(countQuery);
				for(int p=0; p<filterParamList.size(); p++) {
					st.setObject(parameterIndex++, filterParamList.get(p));
				}
				rs = st.executeQuery();
				if(rs != null) {
					// COUNT(*) yields one row, and a NULL result counts as zero.
					while(rs.next()) {
						count = rs.getLong(1);
						if(rs.wasNull()) {
							count = 0;
						}
					}
					rs.close();
				}
				st.close();
				conn.commit();
				this.totalCount = count;
				// A missing page number defaults to 1 and a missing page size to 20; setPages then
				// clamps the page and computes the row window.
				setPages(this.totalCount, curPageNum == null ? 1 : curPageNum, curRowsPerPage == null ? 20 : curRowsPerPage);
			}else {
				//totalCount has been loaded already before. need to update other parameters with new iformation given
				setPages(this.totalCount, curPageNum == null ? 1 : curPageNum, curRowsPerPage == null ? 20 : curRowsPerPage);				
			}

			//read data only if there are rows in table
			if(this.totalCount > 0) {
				//get paged data
				
		    	String sortColName = "";
				// row_number() numbers the filtered rows from 1 in sort order, so the outer select
				// can take the window by RowNumber.
				String query = "with PagedResult as ( SELECT  *, row_number() over (order by ";
				
				//Add order by optiones
				if(sortByList != null && sortByList.size() > 0) {
					// Blank sort entries are skipped, and commas are added only between accepted
					// columns.
					boolean isFirst = true;
					for(int i=0; i<sortByList.size(); i++) {
						sortColName = sortByList.get(i);
						if(sortColName != null && !sortColName.equals("")) {
							sortColName = addTextQualifiers(sortColName.toLowerCase());
							if(isFirst) {
								isFirst = false;
							}else {
								query = new StringBuilder(query).append(",").toString();
							}
							query = new StringBuilder(query).append("obj.").append(sortColName).toString();
						} 						
					}
					// The direction is appended once, after the last listed column.
					if(sortAsc) query = new StringBuilder(query).append(" ASC").toString();
					else query = new StringBuilder(query).append(" DESC").toString();
				}else {
					//default sort by modification date
					sortColName = COL_modificationDatetime;
					query = new StringBuilder(query).append("obj.").append(sortColName).toString();
					if(sortAsc) query = new StringBuilder(query).append(" ASC").toString();
					else query = new StringBuilder(query).append(" DESC").toString();					
				}
				
				query = new StringBuilder(query).append(" ) as RowNumber FROM ").append(TABLE_NAME).append(" obj ").toString();
				if(filterWhereBuf != null) {
					query = new StringBuilder(query).append(filterWhereBuf.toString()).toString();
				}
				query = new StringBuilder(query).append(") select * from PagedResult where ").toString();
				query = new StringBuilder(query).append("RowNumber between ? and ? ").toString();
				
				logger.log(Level.INFO, new StringBuilder("query=").append(query).toString());
				// Numbering restarts for the new statement: filter values first, then the start
				// and end rows, matching the order in which the placeholders appear in the text.
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				
				for(int p=0; p<filterParamList.size(); p++) {
					st.setObject(parameterIndex++, filterParamList.get(p));
				}
				// BETWEEN is inclusive, so with 45 rows at 20 per page, page 3 reads rows 41 to
				// 45.
				st.setLong(parameterIndex++, getStartRow());
				st.setLong(parameterIndex++, getEndRow());
				rs = st.executeQuery();
				if(rs != null) {
					getPagedRecordForGridRowArray(rs, curPageRowJsonArray);
					rs.close();
				}
				st.close();
				conn.commit();			
			}

		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			logger.severe(e);
		}finally {
			// Closes whatever an early exception left open; on the normal path these were already
			// closed, and errors from closing are ignored.
			if(rs != null) {
				try {
					rs.close();
				}catch(Exception ex) {/*ignore*/}
			}
			if(st != null) {
				try {
					st.close();
				}catch(Exception ex) {/*ignore*/}
			}
			try {
				if(customConnection != null) {
					customConnection.closeIfLocal();
				}
			}catch(Exception ex) {/*ignore*/}
		}
						
		logger.log(Level.INFO, "Exit");
		return curPageRowJsonArray;
	}
	
	/**
	 * Converts the result set rows into grid rows (id and cells) and adds them to rowArray.
	 * Returns the number of rows read.
	 */
	private long getPagedRecordForGridRowArray(ResultSet rs, JSONArray rowArray) {
		
		// Returns the number of rows added.
		long count = 0;
			
		JSONObject row = new JSONObject(); 
		JSONArray cells = new JSONArray();
				
		try {
			if(rs != null) {
				String strVal = "";
				long longVal = 0;
				long id =0;
				String dataTypeCode = "";
				Timestamp tstamp = null;
				
				while (rs.next()){
					count++;
					// A new object per row is needed because rowArray keeps a reference to each
					// object it is given.
					row = new JSONObject(); // need to create a new object
					
					// The id is read by name and becomes the first cell, so the loop below starts
					// at column row 1.
					id = rs.getLong(COL_formatAttrHistoryId);
					row.put("id", String.valueOf(id));
					
					cells = new JSONArray();
					cells.put(String.valueOf(id));
					
					//id column at index 0 is already added
					for(int i=1; i<TABLE_INFO_LIST.length; i++) {
						dataTypeCode = TABLE_INFO_LIST[i][INDEX_DATA_TYPE];
						if(dataTypeCode.equals(DATA_TYPE_CODE_STRING)) {
							strVal = rs.getString(TABLE_INFO_LIST[i][INDEX_COL_NAME]);
							cells.put(strVal);
						}else if(dataTypeCode.equals(DATA_TYPE_CODE_LONG)) {
							// JDBC getLong returns 0 for SQL NULL, so empty numeric columns show
							// as "0".
							longVal = rs.getLong(TABLE_INFO_LIST[i][INDEX_COL_NAME]);
							//todo do formatting if any something like number formatting
							cells.put(String.valueOf(longVal));
						}else if(dataTypeCode.equals(DATA_TYPE_CODE_DATETIME)) {
							// Timestamps use the session's timestamp pattern, and a NULL becomes
							// an empty cell.
							tstamp = rs.getTimestamp(TABLE_INFO_LIST[i][INDEX_COL_NAME]);
							if(tstamp != null) {
								cells.put(curDateTimeFormat.format(tstamp));
							}else {
								cells.put("");
							}
						}
					}
					row.put("cell", cells);
					rowArray.put(row);
				}
				
				logger.info(new StringBuilder("count = ").append(count).toString());
			}// if(rs != null)
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Returns the static array itself, including the display names written by the constructor.
	 */
	public static String[][] getTableInfoList(){
		return TABLE_INFO_LIST;
	}
	
	/**
	 * Returns the live map of column name to operator, holding only the filterable columns.
	 */
	public HashMap<String, String> getTableFilterMap(){
		return this.filterColNameToOpMap;
	}
	
	//Getters and Setters
	public long getTotalCount() {
		return totalCount;
	}
	
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
	
	public long getCurrentPage() {
		return currentPage;
	}
	
	public void setCurrentPage(long currentPage) {
		this.currentPage = currentPage;
	}
	
	public long getTotalPages() {
		return totalPages;
	}
	
	public void setTotalPages(long totalPages) {
		this.totalPages = totalPages;
	}
	
	/**
	 * Stores the inputs, then derives totalPages, startRow and endRow; the stored page may be
	 * changed.
	 */
	private void setPages(long totalCount, long currentPage, long rowsPerPage) {
		this.totalCount = totalCount;
		this.currentPage = currentPage;
		this.rowsPerPage = rowsPerPage;
		adjustPageAndRowCounts();
	}
	
	/**
	 * No rows gives page 1 of 1 with an empty window; zero rows per page shows every row on one
	 * page, 1 to totalCount; otherwise the page count is rounded up and a page past the end is
	 * clamped, so 45 rows at 20 per page on page 5 give totalPages 3, page 3, startRow 41, endRow
	 * 45.
	 */
	private void adjustPageAndRowCounts(){
        if(this.totalCount == 0){
            this.startRow = 0;
            this.endRow = 0;
            this.currentPage = 1;
            this.totalPages = 1;
        }
        else if(this.rowsPerPage == 0){
            this.startRow = 1;
            this.endRow = this.totalCount;
            this.currentPage = 1;
            this.totalPages = 1;
        }
        else{
            this.totalPages = this.totalCount % this.rowsPerPage == 0 ? this.totalCount / this.rowsPerPage : this.totalCount / this.rowsPerPage + 1;
            if(this.currentPage > this.totalPages) this.currentPage = this.totalPages;
            this.startRow = rowsPerPage * (currentPage > 0 ? currentPage-1 : 0) + 1;
            this.endRow = currentPage * rowsPerPage > this.totalCount ? this.totalCount : currentPage * rowsPerPage;
        }
    }

	public long getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(long rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public long getStartRow() {
		return startRow;
	}

	public void setStartRow(long startRow) {
		this.startRow = startRow;
	}

	public long getEndRow() {
		return endRow;
	}

	public void setEndRow(long endRow) {
		this.endRow = endRow;
	}	
	
	/**
	 * Returns null for a header name that is not in the column table.
	 */
	public String getColName(String headerName) {
        return this.headerNameToColNameMap.get(headerName);
    }
}
