/*
 * Serves one page of rows from the DataModel table as a JSON array for a grid, with optional
 * column filters, sorting and a total count. A static table of column descriptors drives the work:
 * the constructor builds a header-to-column map and a column-to-search-operator map from it and
 * writes localized display names into it, and the row reader walks it to turn each result column
 * into a cell. getDataModelViewPageRowJsonArrayList builds one WHERE clause with bound parameters,
 * optionally runs a COUNT query, derives the page window through setPages, then runs a
 * row_number() query limited to that window. Paging state lives on the instance, so a call that
 * skips counting reuses the count from an earlier call or from setTotalCount.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagedDataModelViewObj {
	private final static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static final EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * Both the count query and the page query read this table under the alias obj.
	 */
	private static final String TABLE_NAME = "DataModel";	
	/**
	 * Database column names; several contain spaces, such as "Data Size", so every use in SQL is
	 * wrapped in brackets or double quotes.
	 */
	private static final String DATA_MODEL_VIEW_COL_FormatAttrID = "FormatAttrID";
	private static final String DATA_MODEL_VIEW_COL_Profile = "Profile";
	private static final String DATA_MODEL_VIEW_COL_Tab = "Tab";
	private static final String DATA_MODEL_VIEW_COL_Group = "Group";
	private static final String DATA_MODEL_VIEW_COL_NAME = "Name";
	private static final String DATA_MODEL_VIEW_COL_RestrictedName = "RestrictedName";
	private static final String DATA_MODEL_VIEW_COL_DESCRIPTION = "Description";
	private static final String DATA_MODEL_VIEW_COL_SpecialFunctionInd = "SpecialFunctionInd";
	private static final String DATA_MODEL_VIEW_COL_DataSize = "Data Size";
	private static final String DATA_MODEL_VIEW_COL_Scale = "Scale";
	private static final String DATA_MODEL_VIEW_COL_Precision = "Precision";
	private static final String DATA_MODEL_VIEW_COL_DecimalPaddingInd = "DecimalPaddingInd";
	private static final String DATA_MODEL_VIEW_COL_Default = "Default";
	private static final String DATA_MODEL_VIEW_COL_CodeSet = "Code Set";
	private static final String DATA_MODEL_VIEW_COL_AssocaitionGroup = "Assocaition Group";
	private static final String DATA_MODEL_VIEW_COL_DynamicAssociation = "Dynamic Association";
	private static final String DATA_MODEL_VIEW_COL_IsPrimaryKey = "Is Primary Key";
	private static final String DATA_MODEL_VIEW_COL_IsRequired = "Is Required";
	private static final String DATA_MODEL_VIEW_COL_IsRepeatable = "Is Repeatable";
	private static final String DATA_MODEL_VIEW_COL_RepeatSeparator = "Repeat Separator";
	private static final String DATA_MODEL_VIEW_COL_IsStatic = "Is Static";
	private static final String DATA_MODEL_VIEW_COL_ValidationLevelInd = "ValidationLevelInd";
	private static final String DATA_MODEL_VIEW_COL_AttributeSequence = "Attribute Sequence";
	private static final String DATA_MODEL_VIEW_COL_GroupSequence = "Group Sequence";
	private static final String DATA_MODEL_VIEW_COL_TabSequence = "Tab Sequence";
	private static final String DATA_MODEL_VIEW_COL_CustomWidgetInd = "CustomWidgetInd";
	private static final String DATA_MODEL_VIEW_COL_CustomWidgetDetails = "CustomWidgetDetails";
	private static final String DATA_MODEL_VIEW_COL_MultiLangSupportInd = "MultiLangSupportInd";
	private static final String DATA_MODEL_VIEW_COL_AllLanguages = "AllLanguages";
	private static final String DATA_MODEL_VIEW_COL_BusinessKeySeqNum = "BusinessKeySeqNum";
	private static final String DATA_MODEL_VIEW_COL_BusinessKeyDupsInd = "BusinessKeyDupsInd";
	private static final String DATA_MODEL_VIEW_COL_AttrSecurityOwnerInd = "AttrSecurityOwnerInd";
	private static final String DATA_MODEL_VIEW_COL_DynAttrInd = "DynamicAttrInd";
	private static final String DATA_MODEL_VIEW_COL_Radix = "Radix";
	private static final String DATA_MODEL_VIEW_COL_SeqGenInd = "SeqGenInd";
	private static final String DATA_MODEL_VIEW_COL_CommonAttribute = "Common Attribute";

	/**
	 * Grid header keys, paired with the column names above through headerNameToColNameMap.
	 */
	private static final String DATA_MODEL_VIEW_HEADER_FormatAttrID = "formatAttrID";
	public static final String DATA_MODEL_VIEW_HEADER_Profile = "profile";
	private static final String DATA_MODEL_VIEW_HEADER_Tab = "tab";
	private static final String DATA_MODEL_VIEW_HEADER_Group = "group";
	public static final String DATA_MODEL_VIEW_HEADER_NAME = "name";
	private static final String DATA_MODEL_VIEW_HEADER_RestrictedName = "restrictedName";
	private static final String DATA_MODEL_VIEW_HEADER_DESCRIPTION = "description";
	private static final String DATA_MODEL_VIEW_HEADER_SpecialFunctionInd = "specialFunctionInd";
	private static final String DATA_MODEL_VIEW_HEADER_DataSize = "dataSize";
	private static final String DATA_MODEL_VIEW_HEADER_Scale = "scale";
	private static final String DATA_MODEL_VIEW_HEADER_Precision = "precision";
	private static final String DATA_MODEL_VIEW_HEADER_DecimalPaddingInd = "decimalPaddingInd";
	private static final String DATA_MODEL_VIEW_HEADER_Default = "default";
	private static final String DATA_MODEL_VIEW_HEADER_CodeSet = "codeSet";
	private static final String DATA_MODEL_VIEW_HEADER_AssocaitionGroup = "assocGroup";
	private static final String DATA_MODEL_VIEW_HEADER_DynamicAssociation = "dynamicAssoc";
	private static final String DATA_MODEL_VIEW_HEADER_IsPrimaryKey = "isPrimaryKey";
	private static final String DATA_MODEL_VIEW_HEADER_IsRequired = "isRequired";
	private static final String DATA_MODEL_VIEW_HEADER_IsRepeatable = "isRepeatable";
	private static final String DATA_MODEL_VIEW_HEADER_RepeatSeparator = "repeatSeparator";
	private static final String DATA_MODEL_VIEW_HEADER_IsStatic = "isStatic";
	private static final String DATA_MODEL_VIEW_HEADER_ValidationLevelInd = "validationLevelInd";
	private static final String DATA_MODEL_VIEW_HEADER_AttributeSequence = "attrSeq";
	private static final String DATA_MODEL_VIEW_HEADER_GroupSequence = "groupSeq";
	private static final String DATA_MODEL_VIEW_HEADER_TabSequence = "tabSeq";
	private static final String DATA_MODEL_VIEW_HEADER_CustomWidgetInd = "customWidgetInd";
	private static final String DATA_MODEL_VIEW_HEADER_CustomWidgetDetails = "customWidgetDetails";
	private static final String DATA_MODEL_VIEW_HEADER_MultiLangSupportInd = "multiLangSupportInd";
	private static final String DATA_MODEL_VIEW_HEADER_AllLanguages = "allLanguages";
	private static final String DATA_MODEL_VIEW_HEADER_BusinessKeySeqNum = "businessKeySeqNum";
	private static final String DATA_MODEL_VIEW_HEADER_BusinessKeyDupsInd = "businessKeyDupsInd";
	private static final String DATA_MODEL_VIEW_HEADER_AttrSecurityOwnerInd = "attrSecurityOwnerInd";
	private static final String DATA_MODEL_VIEW_HEADER_DynAttrInd = "dynAttrInd";
	private static final String DATA_MODEL_VIEW_HEADER_Radix = "radix";
	private static final String DATA_MODEL_VIEW_HEADER_SeqGenInd = "seqGenInd";
	private static final String DATA_MODEL_VIEW_HEADER_CommonAttribute = "commonAttr";

	/**
	 * Type code in each descriptor row: "1" cells are read with getString, anything else with
	 * getLong.
	 */
	private static final String DATA_TYPE_CODE_STRING = "1";
	private static final String DATA_TYPE_CODE_LONG = "0";

	/**
	 * Search operator in each descriptor row: "=" gives an exact match, while any other non-empty
	 * value gives a prefix LIKE match; an empty operator makes the column unfilterable.
	 */
	private static final String SEARCH_TYPE_CODE_LIKE = "Like";
	private static final String SEARCH_TYPE_CODE_EQUAL = "=";
	
	/**
	 * One row per column, in the order its cells appear in each JSON row. FormatAttrID must stay
	 * first, because the row reader emits it as the id and first cell and starts its loop at index
	 * 1.
	 */
	private static final String[][] DATA_MODEL_VIEW_INFO_LIST =
							{
							{DATA_MODEL_VIEW_COL_FormatAttrID, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_FormatAttrID, "", "","1"},
							{DATA_MODEL_VIEW_COL_Profile, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_Profile, SEARCH_TYPE_CODE_EQUAL, "","1"},
							{DATA_MODEL_VIEW_COL_Tab, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_Tab, SEARCH_TYPE_CODE_LIKE, "","1"},
							{DATA_MODEL_VIEW_COL_Group, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_Group, SEARCH_TYPE_CODE_LIKE, "","1"},
							{DATA_MODEL_VIEW_COL_NAME, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_NAME, SEARCH_TYPE_CODE_LIKE, "","1"}, 
							{DATA_MODEL_VIEW_COL_RestrictedName, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_RestrictedName, "", "","1"},
							{DATA_MODEL_VIEW_COL_DESCRIPTION, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_DESCRIPTION, "", "","1"},
							{DATA_MODEL_VIEW_COL_SpecialFunctionInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_SpecialFunctionInd, "", "","1"},
							{DATA_MODEL_VIEW_COL_SeqGenInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_SeqGenInd, "", "","1"},
							{DATA_MODEL_VIEW_COL_DataSize, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_DataSize, "", "","1"},
							{DATA_MODEL_VIEW_COL_Scale, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_Scale, "", "","1"},
							{DATA_MODEL_VIEW_COL_Precision, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_Precision, "", "","1"},
							{DATA_MODEL_VIEW_COL_DecimalPaddingInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_DecimalPaddingInd, "", "","1"},
							{DATA_MODEL_VIEW_COL_Default, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_Default, "", "","1"},
							{DATA_MODEL_VIEW_COL_CodeSet, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_CodeSet, SEARCH_TYPE_CODE_LIKE, "","1"},
							{DATA_MODEL_VIEW_COL_AssocaitionGroup, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_AssocaitionGroup, "", "","1"},
							{DATA_MODEL_VIEW_COL_DynamicAssociation, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_DynamicAssociation, "", "","1"},
							{DATA_MODEL_VIEW_COL_IsPrimaryKey, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_IsPrimaryKey, "", "","1"},
							{DATA_MODEL_VIEW_COL_IsRequired, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_IsRequired, "", "","1"},
							{DATA_MODEL_VIEW_COL_IsRepeatable, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_IsRepeatable, "", "","1"},
							{DATA_MODEL_VIEW_COL_RepeatSeparator, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_RepeatSeparator, "", "","1"},
							{DATA_MODEL_VIEW_COL_IsStatic, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_IsStatic, "", "","1"},
							{DATA_MODEL_VIEW_COL_ValidationLevelInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_ValidationLevelInd, "", "","0"},
							{DATA_MODEL_VIEW_COL_AttributeSequence, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_AttributeSequence, "", "","1"},
							{DATA_MODEL_VIEW_COL_GroupSequence, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_GroupSequence, "", "","1"},
							{DATA_MODEL_VIEW_COL_TabSequence, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_TabSequence, "", "","1"},
							{DATA_MODEL_VIEW_COL_CustomWidgetInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_CustomWidgetInd, "", "","0"},
							{DATA_MODEL_VIEW_COL_CustomWidgetDetails, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_CustomWidgetDetails, "", "","0"},
							{DATA_MODEL_VIEW_COL_MultiLangSupportInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_MultiLangSupportInd, "", "","0"},
							{DATA_MODEL_VIEW_COL_AllLanguages, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_AllLanguages, "", "","0"},
							{DATA_MODEL_VIEW_COL_BusinessKeySeqNum, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_BusinessKeySeqNum, "", "","0"},
							{DATA_MODEL_VIEW_COL_BusinessKeyDupsInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_BusinessKeyDupsInd, "", "","0"},
							{DATA_MODEL_VIEW_COL_AttrSecurityOwnerInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_AttrSecurityOwnerInd, "", "","0"},
							{DATA_MODEL_VIEW_COL_DynAttrInd, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_DynAttrInd, "", "","0"},
							{DATA_MODEL_VIEW_COL_Radix, DATA_TYPE_CODE_LONG, DATA_MODEL_VIEW_HEADER_Radix, "", "","0"},
							{DATA_MODEL_VIEW_COL_CommonAttribute, DATA_TYPE_CODE_STRING, DATA_MODEL_VIEW_HEADER_CommonAttribute, "", "","0"}
							};

	/**
	 * Positions inside each descriptor row of DATA_MODEL_VIEW_INFO_LIST.
	 */
	private static final int INDEX_COL_NAME = 0;
	private static final int INDEX_DATA_TYPE = 1;
	private static final int INDEX_HEADER_NAME = 2;
	private static final int INDEX_SEARCH_OP = 3;	
	private static final int INDEX_DISPLAY_NAME = 4;	
	private static final int INDEX_SUMMARY_IND = 5;	

	/**
	 * Keyed by database column name and holding only the five columns with a search operator
	 * (Profile, Tab, Group, Name, Code Set); incoming filter maps are looked up here.
	 */
	private HashMap<String,String> filterColNameToOpMap = new HashMap<String,String>();
	private HashMap<String,String> headerNameToColNameMap = new HashMap<String,String>();

	/**
	 * Paging state, written by setPages and read by the page query when it binds startRow and
	 * endRow.
	 */
	private long totalCount = 0;  //total number of records
	private long currentPage = 1;  // current page number (starting from 1)
	private long rowsPerPage = 0;
	private long totalPages = 0;
	private long startRow = 0;
	private long endRow = 0;

	/**
	 * Fills both maps from the descriptor table and stores a localized display name in slot
	 * INDEX_DISPLAY_NAME of each descriptor row, using the session for the lookup.
	 */
	public PagedDataModelViewObj(Bsession bsession)
	{
		filterColNameToOpMap = new HashMap<String,String>();
		headerNameToColNameMap = new HashMap<String,String>();
		String headerName = "";
		String searchOp = "";
		String displayName = "";
		String key = "";
		try
		{
			for(int i=0;i<DATA_MODEL_VIEW_INFO_LIST.length;i++)
			{
				headerName = DATA_MODEL_VIEW_INFO_LIST[i][INDEX_HEADER_NAME];
				searchOp = DATA_MODEL_VIEW_INFO_LIST[i][INDEX_SEARCH_OP];
				//add all columns to map. Header name -> col name
				headerNameToColNameMap.put(headerName, DATA_MODEL_VIEW_INFO_LIST[i][INDEX_COL_NAME]);
				// Only columns with a non-empty operator become filterable.
				if(searchOp!=null&&(!searchOp.equals("")))
				{
					// add search columns to filter map. col name -> search op
					 filterColNameToOpMap.put(DATA_MODEL_VIEW_INFO_LIST[i][INDEX_COL_NAME], searchOp);
				}
			     //populate I18N displayName
			     key = "dataModelView.listing.header." + headerName;
			     // The message key is built from the header name, for example
			     // "dataModelView.listing.header.dataSize".
			     displayName = envMgr.getMessageByLocale(key,bsession,headerName);
			     // This writes into the static array, which every instance and
			     // getDataModelViewInfoList share.
			     DATA_MODEL_VIEW_INFO_LIST[i][INDEX_DISPLAY_NAME] = displayName;
			}
		}
		catch (Exception ex)
		{
			// The exception is printed and swallowed, so construction still succeeds; descriptor
			// rows after the failing one keep their previous display names.
			ex.printStackTrace();
		}

	}

	
	public void clear()
	{
	}

	/**
	 * Returns one JSON object per row of the requested page, or an empty array when the count is
	 * zero. Filter keys and sort entries are database column names, not header names. Null page
	 * number and null page size default to 1 and 20. Any failure is logged and rethrown, and the
	 * finally block closes the statement, result set and connection either way.
	 */
	public JSONArray getDataModelViewPageRowJsonArrayList(Long curPageNum, Long curRowsPerPage,
			 HashMap<String,String> curFilterMap, ArrayList<String> sortByList, boolean sortAsc,
			 boolean getTotalCountFlag, Bsession bsession) throws Exception
	{
		String query = "";
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		int parameterIndex = 1;

		JSONArray curPageRowJsonArray = new JSONArray();	// one {id, cell} object per row

		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			long count = 0;

			// Starts without a WHERE clause; the same filter text is appended here and to the page
			// query, so the count and the row numbers describe the same set of rows.
			String countQuery = "SELECT COUNT(*) AS cnt FROM " + TABLE_NAME + " obj";

			String filterColName = "", filterVal = "", filterOp = "";
			boolean exactMatch = false;

			StringBuffer filterWhereBuf = null;
			// Filter values in the order their placeholders were appended; both queries bind this
			// list first, in this order.
			ArrayList<String> filterParams = new ArrayList<String>();
			if(curFilterMap != null && curFilterMap.size() > 0)
			{
				Iterator<String> iter = curFilterMap.keySet().iterator();
				while(iter.hasNext())
				{
					filterColName = iter.next();
					filterVal = curFilterMap.get(filterColName);
					// Null or empty filter values add no condition.
					if(filterVal == null || filterVal.equals("") || filterVal.trim().equals(" "))
					{
						continue; // skip empty filter values
					}
					
					if(filterWhereBuf == null)
					{
						// The first kept filter opens the WHERE clause, and each later one is
						// joined with AND.
						filterWhereBuf = new StringBuffer(" WHERE ");
					}
					else
					{
						filterWhereBuf.append(" AND ");
					}
					
					exactMatch=true;//set default true
					// The operator comes from the descriptor table, so a client cannot choose the
					// match type.
					filterOp = filterColNameToOpMap.get(filterColName);
					if(!filterOp.equals("="))
					{
						exactMatch=false;//mark.. iff filterOp is not '=' op which indicates LIKE op
						// check trailing symbol if it is request to be 'STARTS WITH' match
						if(filterVal.endsWith("%") || filterVal.endsWith("*"))
						{
							filterVal = filterVal.substring(0, filterVal.length()-1);
						}
					}

					// Quoting is needed because several column names contain spaces, such as
					// "Data Size".
					filterColName = DataAccessHelper.isPostgreSQL ? "\"" + filterColName + "\"" : "[" + filterColName + "]";
					// Only the column name is spliced into the SQL text; the value always goes
					// through a placeholder.
					if (!exactMatch)
					{
						filterWhereBuf.append(" obj." + filterColName + " LIKE ? ");
						filterParams.add(filterVal + "%");
					}
					else
					{
						filterWhereBuf.append(" obj." + filterColName + "=? ");
						filterParams.add(filterVal);
					}
				}
			}

			if(filterWhereBuf != null)
			{
				countQuery = countQuery + filterWhereBuf.toString();
			}
			parameterIndex = 1;

			// When counting is skipped, the window is derived from the totalCount already held by
			// this instance.
			if(getTotalCountFlag)
			{

				st = conn.prepareStatement(countQuery);
				for(String filterParam : filterParams)
				{
					st.setString(parameterIndex++, filterParam);
				}
				rs = st.executeQuery();
				if(rs != null)
				{
					while(rs.next())
					{
						// COUNT(*) returns a single row, so this loop sets count once.
						count = rs.getLong(1);
						if(rs.wasNull())
						{
							count = 0;
						}
					}
					rs.close();
				}
				st.close();
				conn.commit();

				totalCount = count;
				// Example: 45 matching rows, page 3 and 20 rows per page give totalPages 3,
				// startRow 41 and endRow 45.
				setPages(count, curPageNum==null?1:curPageNum, curRowsPerPage==null?20:curRowsPerPage);
			}
			else
			{
				setPages(totalCount, curPageNum==null?1:curPageNum, curRowsPerPage==null?20:curRowsPerPage);
			}

			String PagedResult = "PagedResult";
			// SQL Server wraps the sort column in brackets. On PostgreSQL these are empty, and the
			// column is wrapped in double quotes below instead.
			String aliasLeftEscape = "[";
			String aliasRightEscape = "]";
			if(DataAccessHelper.isPostgreSQL)
			{
				aliasLeftEscape = "";
				aliasRightEscape = "";
			}
			// With no matching rows the page query is not run, and the empty array is returned.
			if(totalCount > 0)
			{
				// The CTE numbers the filtered rows from 1 in the requested order. The outer
				// select keeps RowNumber between startRow and endRow, both inclusive.
				query = "with " + PagedResult + " as (";
				query = query + " SELECT  *, row_number() over (order by ";

				String sortColName = "";
				if(sortByList != null && sortByList.size() > 0) // one or many also
				{
					boolean isFirst = true;
					for(int i = 0; i < sortByList.size(); i++)
					{
						sortColName = sortByList.get(i);
						if(sortColName != null && (!sortColName.equals("")))
						{
							// escape the closing quote character of the identifier
							sortColName = DataAccessHelper.isPostgreSQL ? sortColName.replace("\"", "\"\"") : sortColName.replace("]", "]]");
							sortColName =  aliasLeftEscape+ sortColName +aliasRightEscape;
							if (isFirst)
							{
								isFirst = false;
							}
							else
							{
								// Sort columns after the first are separated by commas, and empty
								// entries are skipped.
								query = query + ",";
							}
							//PostgreSQL: sort by the quoted column name
							if(DataAccessHelper.isPostgreSQL)
							{
								query = query + "\""+ sortColName+"\"";
							}
							else
							{
								query = query + "obj." + sortColName;
							}
						}
					}
					if (sortAsc)
					{
						query = query + " ASC";
					}
					else
					{
						query = query + " DESC";
					}
				}
				else //default order is by ID
				{
					// Without sort columns, rows are numbered by FormatAttrID in the requested
					// direction.
					query = query + "obj." + DATA_MODEL_VIEW_COL_FormatAttrID;
					if (sortAsc)
					{
						query = query + " ASC";
					}
					else
					{
						query = query + " DESC";
					}
				}
				query = query + " ) as RowNumber FROM " + TABLE_NAME + " obj ";
				// The same WHERE text as the count query, so its placeholders match the first
				// entries bound below.
				if(filterWhereBuf != null)
				{
					query = query + filterWhereBuf.toString();
				}
				query = query + ") select * from " + PagedResult + " where ";
				query = query + "RowNumber between ? and ? ";

				logger.log(Level.INFO,"query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				for(String filterParam : filterParams)
				{
					st.setString(parameterIndex++, filterParam);
				}
				// The filter placeholders come before the two BETWEEN placeholders in the SQL
				// text, so the window is bound last.
				st.setLong(parameterIndex++, getStartRow());
				st.setLong(parameterIndex++, getEndRow());			

				rs = st.executeQuery();
				if(rs != null)
				{
					getPagedDataModelViewRecordForGridRowArray(rs, curPageRowJsonArray);
					rs.close();
				}
				st.close();
				conn.commit();
			}
		}
		catch (Exception e)
		{			
			e.printStackTrace();
			logger.log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			logger.severe(e);
			// The exception is rethrown after logging so the caller sees the failure; the finally
			// block still releases resources.
			throw e;
		}
		finally
		{
			// The resources may already be closed on the normal path; close errors here are
			// ignored so that the remaining resources still get released.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception ex1)
				{
				}
			}
			if(st !=null)
			{
				try
				{
					st.close();
				}
				catch(Exception ex2)
				{
				}
			}
			try
			{
				if(customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception ex)
			{
			}
		}
		logger.log(Level.INFO,"Exit");
		return curPageRowJsonArray;
	}

	@SuppressWarnings("deprecation")
	private static long getPagedDataModelViewRecordForGridRowArray(ResultSet rs, JSONArray rowArray)
	{
		long count = 0;
		JSONObject row= new JSONObject();
		JSONArray cells = new JSONArray();

		try
		{
				if(rs!=null)
				{
					String strVal = "";
					long longVal = 0;
					long formatAttrId = 0;
						while (rs.next())
						{
							count++;
							row = new JSONObject();
							formatAttrId = rs.getLong(DATA_MODEL_VIEW_COL_FormatAttrID);
							row.put("id", String.valueOf(formatAttrId));							
							
							cells = new JSONArray();
							// FormatAttrID is emitted as the first cell, so the loop below starts
							// at descriptor index 1 to avoid a duplicate.
							cells.put(String.valueOf(formatAttrId));
							for(int i=1;i<DATA_MODEL_VIEW_INFO_LIST.length;i++)
							{								
								// Index 1 is the type code, and "1" means a string column.
								if (DATA_MODEL_VIEW_INFO_LIST[i][1].equals("1"))
								{
									strVal = rs.getString(DATA_MODEL_VIEW_INFO_LIST[i][0]);
									cells.put(strVal);
								}
								else
								{
									longVal = rs.getLong(DATA_MODEL_VIEW_INFO_LIST[i][0]);
									cells.put(String.valueOf(longVal));
								}
							}
							row.put("cell", cells);
							rowArray.put(row);
						}
						logger.info("count = " +count);
						return count;
				}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns the shared static array itself, including the display names written by the
	 * constructor, so changes by a caller affect every instance.
	 */
	public static String[][] getDataModelViewInfoList()
	{
		return DATA_MODEL_VIEW_INFO_LIST;
	}

	/**
	 * Returns the live map keyed by column name, holding only filterable columns and their
	 * operators.
	 */
	public HashMap<String,String> getDataModelViewFilterMap()
	{
		return filterColNameToOpMap;
	}

	public long getTotalCount()
	{
		return totalCount;
	}
	
	/**
	 * Feeds the window calculation of a later call made with getTotalCountFlag false; startRow and
	 * endRow are not recomputed here.
	 */
	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}

	public long getCurrentPage()
	{
		return currentPage;
	}

	public void setCurrentPage(long currentPage)
	{
		// Stores only; the clamping and window calculation happen in adjustPageAndRowCounts.
		this.currentPage = currentPage;
	}

	public long getTotalPages()
	{
		return totalPages;
	}

	public void setTotalPages(long totalPages)
	{
		this.totalPages = totalPages;
	}

	/**
	 * The only path that recomputes totalPages, startRow and endRow from a count, a page and a
	 * page size.
	 */
	private void setPages(long totalCount, long currentPage, long rowsPerPage)
	{
		this.totalCount = totalCount;
		this.currentPage = currentPage;
		this.rowsPerPage = rowsPerPage;
		adjustPageAndRowCounts();
	}

	/**
	 * Derives the 1-based inclusive row window for the current page and may adjust currentPage.
	 */
	private void adjustPageAndRowCounts()
	{
		// compute the totalPages
		if (totalCount == 0)
		{
			// With no rows, the paging control still reports page 1 of 1, and the window is 0 to
			// 0.
			startRow = 0;
			endRow = 0;					
			currentPage = 1; // There will be atleast one page for display in paging control
			totalPages = 1; // There will be atleast one page for display in paging control
		}
		else
		{
			if (rowsPerPage == 0)  // show all rows on a single page
			{
				// A page size of 0 puts every row on page 1.
				startRow = 1;
				endRow = totalCount;
				currentPage = 1;
				totalPages = 1;
			}
			else
			{
				// Ceiling division: 45 rows at 20 per page give 45 / 20 + 1 = 3 pages, and 40 rows
				// give exactly 2.
				totalPages = (totalCount % rowsPerPage == 0) ? (totalCount / rowsPerPage) : (totalCount / rowsPerPage + 1);
				
				if (currentPage > totalPages)  // clamp currentPage to the last page
				{
					// A page past the end is moved to the last page; for example, page 5 with 3
					// pages becomes page 3.
					currentPage = totalPages;
				}
				// A currentPage of 0 or less is treated as page 1 for the start; page 3 at 20 rows
				// per page starts at row 41.
				startRow = (rowsPerPage * (currentPage > 0 ? currentPage - 1 : 0)) + 1;
				// The last page is cut at totalCount: page 3 at 20 rows per page gives 60, which
				// becomes 45 when there are 45 rows.
				endRow = (currentPage * rowsPerPage > totalCount) ? totalCount : currentPage * rowsPerPage;
			}
		}
	}

	public long getRowsPerPage()
	{
		return rowsPerPage;
	}
	
	public void setRowsPerPage(long rowsPerPage)
	{
		// Stores only; a new page size takes effect on the next setPages call.
		this.rowsPerPage = rowsPerPage;
	}
	public long getStartRow()
	{
		return startRow;
	}
	public void setStartRow(long startRow)
	{
		this.startRow = startRow;
	}
	public long getEndRow()
	{
		return endRow;
	}
	public void setEndRow(long endRow)
	{
		this.endRow = endRow;
	}
	/**
	 * Maps a grid header key to its database column, for example "dataSize" to "Data Size"; an
	 * unknown header gives null.
	 */
	public String getColName(String headerName)
	{
		return headerNameToColNameMap.get(headerName);
	}
	
}
