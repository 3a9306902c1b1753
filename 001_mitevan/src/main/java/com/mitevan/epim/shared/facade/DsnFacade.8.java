package com.mitevan.epim.shared.facade;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKeyEntry;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;

import jxl.Cell;

public class DsnFacade extends BaseFacade
{
	private static EnvironmentManager envMgr = EnvironmentManager
			.getInstance();
	/**
	 * Separator and qualifier used when rebuilding input lines and as the default delimiter.
	 */
	private static String COMMA = ",";
	private static String QUOTE = "\"";

	//------------------------------------------------------------------------------
	private void produceBusinessKeySyncError( Connection conn,
			String qry, ImportOptionsObj importOptions, String tableName,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> attrNameMap, Long jobId,
			boolean doInit, PrintWriter logFileWriter,
			HashMap<Long, CustomBusinessKeyEntry> attrMap,
			ArrayList<Long> paramList, int numColumnsInHeader )
					throws Exception
	{
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String action = envMgr.getConfig(
				"sync.in.result.validateInput.text","Validate Input");
		String errorWithoutImportStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.without.import","ERROR WITHOUT DATA IMPORT");
		String IDListToDelete = "";

		try
		{
			getLogger().log(Level.FINE,"Enter");
			boolean first= true;
			st = conn.prepareStatement(qry);
			rs = st.executeQuery();
			while(rs.next())
			{		
				importOptions.setShouldProduceExportOfErrors(true);
				int IDval = rs.getInt(1);

				if(first)
				{
					first = false;
				}
				else
				{
					IDListToDelete += ",";
				}
				IDListToDelete += IDval;

				// Column 1 of qry must be the row ID, and columns 2 onward must follow paramList
				// order, one value per attribute sequence number.
				int index = 2;
				Iterator<Long> iter = paramList.iterator();
				while(iter.hasNext())
				{
					String val = rs.getString(index);
					++index;
					Long attrSeqNum = iter.next();
					CustomBusinessKeyEntry cbke = attrMap.get(attrSeqNum);
					String attrName = cbke.getAttrName();
					// attrNameMap is shared across rows, so each row overwrites earlier values by
					// attribute name. The message also lists any keys the caller put in.
					attrNameMap.put(attrName,val);				
				}

				// Re-reads the full staged row so the original input line can be rebuilt for the
				// result entry.
				st2 = conn.prepareStatement("select * from "+tableName
						+" where ID = ?");
				st2.setInt(1,IDval);
				rs2 = st2.executeQuery();
				while(rs2.next())
				{
					int rowNum = rs2.getInt("ID");
					String sInputLine = reConstructInputLineFromPlt(
							fileLayoutMappingHashMap ,rs2,
							numColumnsInHeader);

					// Rows are reported as ID plus one, e.g. ID 4 appears as "Row 5".
					String msg = "Row "+(rowNum +1)+": ";
					Iterator<String> iter2 = attrNameMap.keySet().iterator();
					while(iter2.hasNext())
					{
						String attrFname = iter2.next();
						String attrvalue = attrNameMap.get(attrFname);
						msg += attrFname+" value <"+attrvalue+"> ";
					}

					msg += envMgr.getMessageByLocale(
									"jobs.facade.error.syncIn.businessKeys",null);
					EPIMUtility.addSyncInResultEntry(conn,jobId,
							rowNum + 1,
							action,null,null,null,null,
							errorWithoutImportStatus, 
							msg, sInputLine , null,null,null,doInit);
					// Only the first result entry passes the caller's doInit value; later entries
					// pass false. This is a local copy, so the caller's variable is unchanged.
					doInit = false;
					writeLog(logFileWriter,
							envMgr.getMessageByLocale(
									"jobs.facade.error.syncIn.businessKeyDuplicateRemoval",null)
									+(rowNum+1));
				}
				rs2.close();
				st2.close();

				// Runs once per row of qry and deletes every ID collected so far, then commits.
				// The flag above is set only when qry returns at least one row.
				st2= conn.prepareStatement("DELETE from "+tableName
						+" where ID in ("+IDListToDelete+")");
				st2.execute();
				conn.commit();

				st2.close();

			}

			getLogger().log(Level.FINE,"Exit");
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try { if ( rs != null ) rs.close(); } catch ( Exception ignore ) { }
			try { if ( st != null ) st.close(); } catch ( Exception ignore ) { }
			try { if ( rs2 != null ) rs2.close(); } catch ( Exception ignore ) { }
			// st2 may already be closed here, and closing a closed JDBC statement has no effect.
			try { if ( st2 != null ) st2.close(); } catch ( Exception ignore ) { }
		}
	}
	//------------------------------------------------------------------------------
	/**
	 * Creates a string (with ',' separators) representing an input file line
	 *
	 * @param fileLayoutMappingHashMap - a mapping of input file column to position in input file.
	 * @param rs - an input result set that has a record of values
	 * @param numColumnsInHeader - number of columns the line is padded to
	 * @return String csv input line to write to a log file.
	 */
	private static String reConstructInputLineFromPlt(
			HashMap<String, Long> fileLayoutMappingHashMap,
			ResultSet rs,int numColumnsInHeader) throws Exception
			{
		String result = "";
		HashMap<Long,String> valuePositionMap = new HashMap<Long,String>();
		// Starting at 1 means an empty mapping still emits one field. Positions with no mapped
		// column pass a null value to formatString.
		int maxPosition = 1;    
		Iterator<String> iter = fileLayoutMappingHashMap.keySet().iterator();
		while(iter.hasNext())
		{
			String colName = iter.next();
			String value = rs.getString(colName);
			Long colPosition = fileLayoutMappingHashMap.get(colName);
			valuePositionMap.put(colPosition, value);
			if(colPosition.intValue() > maxPosition)
			{
				maxPosition = colPosition.intValue();
			}
		}
		int i = 1;
		for(i = 1; i <= maxPosition; i++)
		{
			String value = valuePositionMap.get(new Long(i));
			if(i > 1)
			{
				result += COMMA;
			}
			result += StringUtils.formatString(value, COMMA,QUOTE);
		}
		// Get other columns to output, too...

		if ( i <= numColumnsInHeader )
		{
			// After the loop i is maxPosition + 1, so this pads to numColumnsInHeader fields. With
			// maxPosition 3 and 5 header columns it adds 2 commas, giving 5 fields.
			for ( int j=i; j<=numColumnsInHeader; j++ )
			{
				result += COMMA;
			}
			return result;
		}
		else
		{
			return( result );
		}
			}
	//---------------------------------------------------------------------------
	private static String reConstructInputLineFromRowValues(
			HashMap<Long,String> rowValues)
					throws Exception
	{
		StringBuffer resultBuf = new StringBuffer();
		int maxPosition = 1;
		if((rowValues != null ) && (rowValues.size() > 0))
		{
			// Emits positions 1 through size(). Keys must run 1..n without gaps for every value to
			// appear; a missing key within that range is written as an empty field.
			maxPosition = rowValues.size();
		}
		for(int i = 1; i <= maxPosition; i++)
		{
			if(i > 1)
			{
				resultBuf.append(COMMA);
			}
			Long key = new Long(i);
			String value = rowValues.get(key);
			if(value == null)
			{
				value = "";
			}
			resultBuf.append(StringUtils.formatString(value, COMMA,QUOTE));
		}
		return resultBuf.toString();
	}
	//--------------------------------------------------------------------
	//Construct a map of key:value pairs, with
	//   key designates the input column name for the "attributeName"
	//   value designates the attributeName
	private HashMap<String,String> constructAutoSeqMap( ICDNodeObj[] icdNOA,
			Bsession bsession ) throws Exception
			{
		getLogger().log(Level.FINE,"Enter");
		HashMap<String,String> returnMap = new HashMap<String,String>();
		int numIcds = icdNOA.length;
		for(int order = 1; order <= numIcds; order++)
		{
			ICDNodeObj icdNodeObj = icdNOA[order-1];
			BimportConfigDetail icd = icdNodeObj.getIcd();
			// Details with an extended import type code are skipped here and in the other map
			// builders.
			if(icd.getExtendedImportTypeCode() == null)
			{
				if(icd.getBimportConfigColumns() != null)
				{
					// The prefix uses the zero-based array index, e.g. the third node with column
					// X gives key "R2_X". The BimportConfig overload uses the import order number
					// instead.
					String levelStr = "R"+(order-1)+"_";
					String autoSeqFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(),
							bsession);
					if((autoSeqFname != null) && (autoSeqFname.length() > 0))
					{
						returnMap.put(levelStr+autoSeqFname,autoSeqFname);
					}
				}
			}
		}

		getLogger().log(Level.FINE,"Exit");
		return returnMap;
			}
	//--------------------------------------------------------------------
	private HashMap<String,String> constructAutoSeqMap( BimportConfig ic,
			Bsession bsession ) throws Exception
			{
		getLogger().log(Level.FINE,"Enter");
		HashMap<String,String> returnMap = new HashMap<String,String>();
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter = 
					ic.getBimportConfigDetails().iterator();

			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode()==null)
				{
					if(icd.getBimportConfigColumns() != null)
					{
						// The prefix comes from the stored import order number, e.g. order 1 and
						// column X gives "R1_X".
						String levelStr = "R"+icd.getImportOrderNum().intValue()+"_";
						String autoSeqFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
						if((autoSeqFname != null) && (autoSeqFname.length() > 0))
						{
							returnMap.put(levelStr+autoSeqFname,autoSeqFname);
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return returnMap;
			}
	//--------------------------------------------------------------------
	private HashMap<String,BformatAttr> constructColumnMap(BimportConfig ic, 
			HashMap<String,BformatAttr> columnMap)
	{
		getLogger().log(Level.FINE,"Enter");
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode() == null)
				{
					if(icd.getBimportConfigColumns() != null)
					{
						Iterator<BimportConfigColumn> it = icd.getBimportConfigColumns().iterator();
						while(it.hasNext())
						{
							BimportConfigColumn icc = it.next();
							BformatAttr col = icc.getBformatAttr();
							if(col != null)
							{
								// Columns without a format attribute are skipped. A later detail
								// with the same source column name replaces the earlier entry.
								columnMap.put(icc.getSourceColumnName(),col);
							}
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return columnMap;
	}
	//--------------------------------------------------------------------
	private TreeMap<String,BformatAttr> constructColumnTreeMap(BimportConfig ic, TreeMap<String,BformatAttr> columnMap)
	{
		// Same rules as constructColumnMap, but the result is ordered by source column name.
		getLogger().log(Level.FINE,"Enter");
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode() == null)
				{
					if(icd.getBimportConfigColumns() != null)
					{
						Iterator<BimportConfigColumn> it = icd.getBimportConfigColumns().iterator();
						while(it.hasNext())
						{
							BimportConfigColumn icc = it.next();
							BformatAttr col = icc.getBformatAttr();
							if(col != null)
							{
								columnMap.put(icc.getSourceColumnName(),col);
							}
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return columnMap;
	}
	//--------------------------------------------------------------------
	private void syncInConfigConstructKeyMaps( BimportConfig ic,
			Bsession bsession,
			HashMap<String,ArrayList<String>> priKeyMap,
			HashMap<String,ArrayList<String>> nonPriKeyMap
			) throws Exception
			{
		getLogger().log(Level.FINE,"Enter");
		if((ic != null) && (ic.getBimportConfigDetails() != null))
		{
			Iterator<BimportConfigDetail> iter =  ic.getBimportConfigDetails().iterator();
			while(iter.hasNext())
			{
				BimportConfigDetail icd = iter.next();
				if(icd.getExtendedImportTypeCode() == null)
				{
					String key = "R"+icd.getImportOrderNum().intValue();
					ArrayList<String> keyList = new ArrayList<String>();
					ArrayList<String> nonKeyList = new ArrayList<String>();
					if(icd.getBimportConfigColumns() != null)
					{
						Iterator<BimportConfigColumn> it = icd.getBimportConfigColumns().iterator();
						while(it.hasNext())
						{
							BimportConfigColumn icc = it.next();
							BformatAttr col = icc.getBformatAttr();
							if(col != null)
							{
								if((icc.getAlternatePkeyInd() != null)
										&& (icc.getAlternatePkeyInd().intValue() > 0))
								{
									// An alternate-key indicator above 0 marks a key column. Ids
									// are stored as "F_" plus the format attribute id, e.g. 17
									// gives "F_17".
									keyList.add("F_"+col.getFormatAttrId().intValue());
								}
								else
								{
									nonKeyList.add("F_"+col.getFormatAttrId().intValue());
								}
							}
						}
					}
					else
					{
						getLogger().log(Level.FINE,"There are no columns in this template: "
								+ icd.getBimportConfig().getName());
					}
					// Both maps get an entry for every qualifying level, with empty lists when the
					// template has no columns.
					priKeyMap.put(key, keyList);
					nonPriKeyMap.put(key,nonKeyList);
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
			}
	//--------------------------------------------------------------------
	private char getFieldDelimeter(BfileDefinition fileDef)
	{
		char retValue = COMMA.charAt(0);
		String delimiter = "Comma";
		if(fileDef != null)
		{
			delimiter = fileDef.getFieldDelimiter();
		}

		// Null, empty or "Comma" gives ','; any other value uses its first character, e.g. ";"
		// gives ';'.
		if( (delimiter == null) || (delimiter.equals("")) || (delimiter.equals("Comma")))
		{
			retValue = COMMA.charAt(0);
		}
		else
		{
			retValue = delimiter.charAt(0);
		}
		return retValue;
	}
	//--------------------------------------------------------------------
	private char getTextQualifier(BfileDefinition fileDef)
	{
		// Stays char 0 unless the file definition has a non-empty qualifier. With no file
		// definition the result is 0, not the quote.
		char retValue = (char)0;
		String escapeTextQualifier = QUOTE;
		if(fileDef != null)
		{
			escapeTextQualifier = fileDef.getTextQualifier();
			if((escapeTextQualifier != null) && (escapeTextQualifier.length() > 0))
			{
				retValue = escapeTextQualifier.charAt(0);
			}
		}
		return retValue;
	}

	//OUT: {name:position}, {position:name} 
	private void setHeaderMaps(CsvReader csvReader, 
			HashMap<Long,String> colPositionNameMap, 
			HashMap<String,Long> colNamePositionMap)
					throws Exception
	{
		String[] inputHeaders = csvReader.getHeaders();
		for ( int i=0; i<inputHeaders.length; i++ )
		{
			// Positions are one-based. Names are upper-cased only in the name-to-position map, so
			// headers differing only by case keep the later position.
			colPositionNameMap.put( new Long(i+1), inputHeaders[i] );
			colNamePositionMap.put( inputHeaders[i].toUpperCase(), new Long(i+1) );
		}
	}
	//IN: suppress empty cells or empty strings
	private HashMap<Long, String> getCsvRowValues( CsvReader csvReader,
			int numHeaderCols, ImportOptionsObj opts )
					throws Exception
	{
		// opts must not be null; it is read before any other check.
		boolean ignoreWhiteSpace = (opts).getShouldIgnoreWhiteSpace();
		HashMap<Long,String> retMap = new HashMap<Long,String>();
		if ( csvReader != null )
		{
			String[]values = csvReader.getValues();
			for ( int i=1; i<=values.length; i++ )
			{
				String value = values[i-1];
				if (ignoreWhiteSpace && value != null)
				{
					value = value.trim();
				}
				boolean addValue = true;
				// A sparse import drops empty values, which leaves gaps in the position keys and
				// skips the padding below.
				if (opts.getIsSparseImport())
				{
					if (value == null || value.length() == 0)
					{
						addValue = false;
					}
				}
				if (addValue)
				{
					retMap.put( new Long(i), value );
				}
			}
		}
		if (!opts.getIsSparseImport() && numHeaderCols > retMap.size())
		{
			// in Category and Sync In, we call this method with a larger csv because in those cases,
			// the template may have more columns than the input file.
			for ( int j=retMap.size(); j<numHeaderCols; j++ )
			{
				retMap.put( new Long(j+1), "" );
			}
			return retMap;
		}
		else 
		{
			return retMap;
		}
	}
	
	
	private HashMap<Long, String> getCsvRowValuesCategory( CsvReader csvReader,
			int numHeaderCols, boolean ignoreWhiteSpace )
			throws Exception
	{
		HashMap<Long,String> retMap = new HashMap<Long,String>();
		if ( csvReader != null )
		{
			String[]values = csvReader.getValues();
			for ( int i=1; i<=values.length; i++ )
			{
				String value = values[i-1];
				if (ignoreWhiteSpace && value != null)
				{
					value = value.trim();
				}
				// Unlike getCsvRowValues, empty values are always dropped and the row is never
				// padded.
				if (value != null && value.length() > 0)
				{
					retMap.put( new Long(i), value );
				}
			}
			return retMap;
		}
		else 
		{
			return retMap;
		}
 }//end getCsvRowValuesCategory()

	
	//--------------------------------------------------------------------

	private static int getNumImportConfigRepos(BimportConfig ic)
			throws Exception
	{
		int retVal = 0;
		if(ic != null)
		{
			// Returns 0 for a null config. A non-null config must have a non-null details
			// collection.
			retVal = ic.getBimportConfigDetails().size();
		}
		return retVal;
	}
	//--------------------------------------------------------------------

	private void addSyncInResultEntry( Connection conn,
			PreparedStatement siroStmt, long totalRowsInserted, String msg, String sInputLine)
					throws Exception
	{
		getLogger().log(Level.FINE,"Enter");
		// siroStmt must take parameters in this order: row count, message, then input line.
		siroStmt.setLong(1, totalRowsInserted);
		siroStmt.setString(2, msg);
		siroStmt.setString(3, sInputLine);
		siroStmt.execute();
		getLogger().log(Level.FINE,"Exit");
	}
	//--------------------------------------------------------------------
	private boolean fillDataCheckForDone( BfileDefinition fileDef,
			long row, Cell[] record )
					throws Exception
	{
		boolean done = false;
		if(fileDef.getStopRow()!=null)
		{
			// The stop row itself is still processed. With a stop row of 10, row 10 continues and
			// row 11 is done.
			if(row > fileDef.getStopRow().longValue())
			{
				done = true;
			}
		}

		// The end marker is checked only against the first cell's text. It ends the read even when
		// the stop row is not yet reached.
		if(fileDef.getEndRowMarker() != null)
		{
			if(record != null)
			{
				if((record.length > 0) && (record[0].getContents() != null))
				{
					if(record[0].getContents().startsWith(fileDef.getEndRowMarker()))
					{
						done = true;
					}
				}
			}
		}
		return done;
	}
	//--------------------------------------------------------------------
}
