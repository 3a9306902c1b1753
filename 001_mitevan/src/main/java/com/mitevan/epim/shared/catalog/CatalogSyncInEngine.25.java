package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class CatalogSyncInEngine  {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    protected Bsession bsession;
    protected HashMap<Long,String> priKeyNames = new HashMap<Long,String>();
    protected PrintWriter logFileWriter = null;

    /**
     * Builds the index statement on the primary key columns of the new table, and only when the
     * repository replacement indicator is exactly 1. Otherwise it returns an empty string. For key
     * attributes 12 and 15 on table T the result is "CREATE INDEX T_IF3 on T ( F_12, F_15 )".
     */
    private static String composePkIndex(BimportConfig ic, 
    		                BimportConfigDetail icd, 
    		                String newTableName) throws Exception {
    	String retStr = "";
    	
    	if (ic.getRepositoryReplacementInd()!=null && ic.getRepositoryReplacementInd()==1) {
    		String pkList = "";
    		boolean first = true;
    		// When alternatePkeysUsed reports true, the columns flagged with a positive alternate
    		// key indicator are used and the attributes' own key sequence numbers are ignored.
    		boolean altPkeyUse = alternatePkeysUsed(icd);
    		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
    		while (iter.hasNext()) {
    			BimportConfigColumn icc = iter.next();
    			BformatAttr fa = icc.getBformatAttr();
    			if ( altPkeyUse ) {
    				if ( icc.getAlternatePkeyInd()!=null && icc.getAlternatePkeyInd()>0 ) {
    	    			String fName = "F_" + fa.getFormatAttrId();
    	    			if (first) 
    	    				first = false;
    	    			else
    	    					pkList = pkList + ", ";
    	    			pkList = pkList + fName;
    	    		}
    			} else {
    				if (fa!=null && fa.getPkeySeqNum() != null 
    					&& fa.getPkeySeqNum() > 0) {
    					String fName = "F_" + fa.getFormatAttrId();
    					if (first) 
    						first = false;
    					else
    						pkList = pkList + ", ";
    					pkList = pkList + fName;
    				}
    			}
    		}
    		retStr = "CREATE INDEX " + newTableName + "_IF3 on " + newTableName + " ( " + pkList + " )";
    	}	    	
    	return retStr;
    }
    
    /**
     * Keys are "F_<formatAttrId>". Columns without an override option are left out. A null detail
     * or column set gives an empty map.
     */
    private static HashMap<String,Long> syncImportConfigGetOverrideOptionsMap(BimportConfigDetail icd) throws Exception {
    	HashMap<String,Long> retVal = new HashMap<String,Long>();
    	if (icd != null && icd.getBimportConfigColumns() != null) {
    		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
    		while (iter.hasNext()) {
    			BimportConfigColumn icc = iter.next();
    			if (icc.getOverrideOptionInd()!=null) {
    				retVal.put("F_" + icc.getBformatAttr().getFormatAttrId(),icc.getOverrideOptionInd());
    			}
    		}
    		return retVal;
    	}
    	return retVal;
    }
    
    /**
     * Each key column must be equal on both tables or null on both, so rows with null key parts
     * still pair up. The terms are joined with AND. An empty map gives an empty string, and an
     * unknown format attribute throws.
     */
    private static String constructPriKeyClause(HashMap<Long, String> priKeyNames, 
    			String firstTabName, String secondTabName) throws Exception {
        String retValue = "";
        Iterator<Long> iter = priKeyNames.keySet().iterator();
        boolean first = true;
        while (iter.hasNext()) {
            Long pkeySeqNum = iter.next();
            String pkeyName = priKeyNames.get(pkeySeqNum);
            Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(pkeyName);
            BformatAttr thisFa = FmtAttrManager.getInstance().getFormatAttrObj(fmtAttrId);
            if (thisFa == null) throw new Exception("Invalid FormatAttrId: " + fmtAttrId);
            thisFa.getDataType();
            if (!first) {
                retValue += " AND ";
            } else {
                first = false;
            }
            // For key F_5 this appends "(a.F_5 = b.F_5 or (a.F_5 is null and b.F_5 is null) )".
            retValue += "(" + firstTabName + "." + pkeyName + " = " + secondTabName + "." + pkeyName;
            retValue += " or (" + firstTabName + "." + pkeyName + " is null and " + secondTabName + "." + pkeyName + " is null) )";
        }
        return retValue;
    }
    
    /**
     * Returns the input unchanged unless mustCast is true and the input is non-null.
     */
    private static String addCast(String input,boolean mustCast) {
    	String retVal = input;
    	
    	if (mustCast && retVal!=null ) {
    		retVal = "cast(" + retVal + " as varchar)";
    	}
    	return retVal;
    }
    
    private static String composeCteStr(String newTableName, String mappedAttrStrForNew, 
			String mappedAttrStrForOld) throws Exception {
		String retValue = "";
		
		// The two ? placeholders take the id range [start, end) bound by the block loop. The
		// column names come from the plain list and the values from the converted list. Both lists
		// are built from the same column iteration, so their counts and order match.
		retValue = "WITH cte1 (" + mappedAttrStrForOld + ",id) AS (select " + mappedAttrStrForNew
				+ ", id " + "from " + newTableName + " where (id>=? and id<?))";
		return retValue;
	}
	
	private static String composeUnionQrySelectStr(String mappedAttrs, boolean isNew) {
		String retValue = "";
		
		if (isNew) {
			// Every "F_" occurrence is qualified. This is only correct for a plain name list with
			// no function calls.
			String cte1Attrs = mappedAttrs.replaceAll("F_", "cte1.F_");
			retValue = " 'newTable' as tableName," + cte1Attrs + ",cte1.id";
		} else {
			// Old rows carry id 0, so max(id) in the grouped select yields the new row's id.
			retValue = " 'oldTable' as tableName," + mappedAttrs + ",0 as id";
		}
		return retValue;
	}

	/**
	 * Used over groups of identical values. With count(*)=1 the min and max simply return the
	 * single row's table tag and id.
	 */
	private static String composeUnionQrySelectStr(String mappedAttrs) {
		String retValue = "";
		
		retValue = " min(tableName) as tableName," + mappedAttrs + ",max(id) as id";
		return retValue;
	}
	
    /* builds the comma separated select list of the mapped attribute columns,
       optionally wrapping character and date columns in conversion functions */
    private static String composeMappedAttrStr(BimportConfigDetail icd, 
    		boolean specialCharConvert, boolean convertTrim ) throws Exception {
       String retValue = "";
       
       FmtAttrManager fam = FmtAttrManager.getInstance();
       /* schema prefix for the conversion functions; none on PostgreSQL */
       String prefix = "dbo.";
       if (DataAccessHelper.isPostgreSQL) prefix="";
       
       if (icd.getBimportConfigColumns() != null 
    		   && icd.getBimportConfigColumns().size()>0) {
    	   
    	   Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
    	   boolean first = true;
    	   while (iter.hasNext()) {
    		   BimportConfigColumn icc = iter.next();
    		   String fname = "F_" + icc.getBformatAttr().getFormatAttrId();
    		   String dataType = fam.getFormatAttrDataType(icc.getBformatAttr().getFormatAttrId());
    		   
    		   if (dataType!=null && dataType.toUpperCase().contains("CHAR")) {
    			   // Called with false, so the name stays as is.
    			   fname = addCast(fname,false); 
    		   }
    		   
    		   if (first) 
    			   first = false;
    		   else 
    			   retValue = retValue + ",";
    		   if (dataType!=null && dataType.toUpperCase().contains("CHAR")) {
    			   // The special character conversion takes precedence over trimming when both
    			   // flags are set.
    			   if (specialCharConvert) {
    				   retValue = retValue + prefix + "epim_convert_xml_special_chars(" 
    						   + fname + ") as " + fname;
    			   } else if (convertTrim) {
    				   retValue = retValue + prefix + "epim_convert_empty_str_to_null(ltrim(" 
							   + fname + ")) as " + fname;
    			   } else {
    				   retValue = retValue + fname;    				   
    			   }
    		   } else if (DataAccessHelper.isSQLServer 
    				   && dataType != null
    				   && (dataType.toUpperCase().contains("DATE")
    				       || dataType.toUpperCase().contains("TIME"))
    				   && convertTrim ) {
				   // On SQL Server, style 120 renders dates as "yyyy-mm-dd hh:mi:ss" text, so new
				   // and old values compare in the same form.
				   retValue = retValue + "convert(varchar, " + fname + ", 120) as " + fname;
    		   } else {
    			   /* just select the name */
    			   retValue = retValue + fname;    				   
    		   }
    	   }
       } 
       return retValue;
   }

    /**
     * Runs updateSt over consecutive id ranges of blockSize and commits after each range. With
     * blockSize 50000 and ids 1..120000 the ranges are [0,50000), [50000,100000), [100000,150000).
     * The next MIN(id) >= 150000 is NULL, read as 0, which stops the loop. Both statements are
     * closed on normal completion.
     */
    private static void syncImportConfigExecuteSqlInBlocks(Connection conn, 
									   PreparedStatement updateSt,
									   PreparedStatement repeatSt, 
									   int blockSize, 
									   int numParams, 
									   long startTime,
									   DateFormat df, 
									   String logMsg) throws Exception {
		boolean done;
		long idVal = 0;
		done = false;
		ResultSet rs = null;
		
		try {
			while (!done) {
				updateSt.setLong(1, idVal);
				updateSt.setLong(2, idVal + blockSize);
				// Four-parameter statements repeat the same range inside their subquery.
				if (numParams == 4) {
					updateSt.setLong(3, idVal);
					updateSt.setLong(4, idVal + blockSize);
				}
				updateSt.execute();
				conn.commit();
				
				repeatSt.setLong(1, idVal + blockSize);
				rs = repeatSt.executeQuery();
				if (rs.next()) {
					// getInt returns 0 for a NULL minimum, and that is the end signal.
					idVal = rs.getInt(1);
					if (idVal == 0) {
						done = true;
					}
					rs.close();
				} else {
					done = true;
				}
			}
			repeatSt.close();
			updateSt.close();
		} catch (Exception e) {
			throw e;
		}
		finally {
			try {
				if ( rs != null) rs.close();
			} catch (Exception e) {}
		}
	}
    
    /**
     * Marks rows in the new table with src1 values: 11 for items not in the old contents, 2 for
     * changed items, and 1 for unchanged items. It then trims both tables and swaps them.
     * logFileWriter must be set before this is called.
     */
    private void syncImportConfigRemoveExtraneousRows(Connection conn, String newTableName, String oldContentsViewName, HashMap<Long, String> priKeyNames1, 
    		                                      BimportConfigDetail icd, Long jobId) 
            throws Exception {
        ResultSet rs = null;
        String updateSql = "";
        String priKeyClause = "";
        int blockSize = 50000;
        long start = System.currentTimeMillis();
        DateFormat df = new SimpleDateFormat( "HH 'hours', mm 'mins,' ss 'seconds'");
        PreparedStatement selectSt = null;      
        PreparedStatement updateSt = null;      
        PreparedStatement repeatSt = null;    
        try
        {
            String withNoLock = "";
            // On SQL Server the id lookups read without taking shared locks.
            if (DataAccessHelper.isSQLServer) withNoLock = "WITH (NOLOCK)";
            String repeatSql = "Select MIN(id) FROM "+newTableName + " " + withNoLock + " WHERE id >= ?";
        	
        	if (priKeyNames1.size() > 0) {
                priKeyClause = constructPriKeyClause(priKeyNames1, newTableName, oldContentsViewName);
            }
            
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "Begin Delta Processing for Full Repository Replacement", Calendar.getInstance().getTime()));
            
            updateSql = "update " + newTableName + " set src1=11 where id>=? AND id<? AND id not in (select " + newTableName + ".id from "
                    + oldContentsViewName + ", " + newTableName + " where " + priKeyClause;            
            if (priKeyClause!=null && priKeyClause.length() > 0) {
            	updateSql += " AND " + newTableName + ".id>=? and " + newTableName + ".id<?)";
            }
            
            logger.log(Level.FINE,updateSql);

            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            // Rows with no key match in the old contents get src1=11. This keeps them out of the
            // src1=1 comparison and deletion below.
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,4,start,df,"(mark new items in newTable)");
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Marking New Items --", Calendar.getInstance().getTime()));

        
            // Examine the newTable for existing items that may have changes
            if (priKeyNames1.size() > 0) 
            	priKeyClause = constructPriKeyClause(priKeyNames1, "new", "x");

            // The converted lists trim text, turn empty text into null and render SQL Server dates
            // as text. Both sides use them, so formatting differences do not count as changes.
            String mappedAttrStrForOld = composeMappedAttrStr(icd,false,false);
            String mappedAttrStrForNewMod = composeMappedAttrStr(icd,false,true);
            String mappedAttrStrForOldMod = composeMappedAttrStr(icd,false,true);
            
            // New and old rows are unioned and grouped on all mapped columns. A group of exactly
            // one row tagged newTable is a new value set with no identical old row, so that row
            // gets src1=2. A value set that occurs more than once across both sides is not marked.
            String unionQrySelectStr = composeUnionQrySelectStr(mappedAttrStrForOld);
            String unionQrySelectStrForNew = composeUnionQrySelectStr(mappedAttrStrForOld,true);
            String unionQrySelectStrForOld = composeUnionQrySelectStr(mappedAttrStrForOldMod,false);

            String cteStr = composeCteStr(newTableName,mappedAttrStrForNewMod,mappedAttrStrForOld);
            // Only rows still at src1=1 are compared. This relies on composeCteStr producing
            // "where (" once.
            String newCteStr = cteStr.replace("where (", "where src1=1 and (");

            // Mark the items whose values differ from the old contents with src1=2
            updateSql = newCteStr
                    + " update "
                    + newTableName
                    + " set src1=2 where id in (select id from (select "
                      + unionQrySelectStr
                      + " from (select " + unionQrySelectStrForNew + " from cte1"
                      + " UNION ALL select " + unionQrySelectStrForOld + " from " 
                      + oldContentsViewName + " old) tmpQry "
                      + " group by " + mappedAttrStrForOld
                      + " having count(*)=1) unionQry where tableName='newTable')";
            logger.log(Level.FINE,updateSql);
            
            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,2,start,df,"(mark different items in newTable)");

            conn.commit();
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Marking Modified Items --", Calendar.getInstance().getTime()));

            // The aliases "new" and "x" match the key clause rebuilt above. Old rows that match an
            // imported item are removed, so only items absent from this import remain in the old
            // contents.
            if (DataAccessHelper.isSQLServer){
                updateSql = "delete x from " + oldContentsViewName + " x JOIN " + newTableName + " new " 
                      + "ON "+ priKeyClause + " WHERE new.id>=? AND new.id<?";
            } else if (DataAccessHelper.isPostgreSQL) {
                /* new and x are aliases for the two tables */
                updateSql = "delete from " + oldContentsViewName + " as x USING " + newTableName + " as new " 
                		+ "WHERE " + priKeyClause + " AND new.id>=? AND new.id<?";
            }
            logger.log(Level.FINE,updateSql);
            
            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,2,start,df,"(leaving inactive items in oldTable)");
            conn.commit();
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Leaving previous table with INACTIVE items only --", Calendar.getInstance().getTime()));

            
            // Remove the unchanged items from the newTable
            updateSql = "delete from " + newTableName + " WHERE src1=1 AND (id>=? AND id<?)";
            logger.log(Level.FINE,updateSql);
            
            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            // Rows still at src1=1 are unchanged, so only inserts (11) and updates (2) stay.
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,2,start,df,"(deleting not new or not updated items from newTable)");
            conn.commit();
			logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Leaving new table with updates/inserts only --", Calendar.getInstance().getTime()));

            // Now move the data back to new Table name ...
            syncImportConfigBringOrigData(newTableName,icd,jobId,conn);

            // Drop the newTable ...
            try {
                // Drop failures are ignored so a missing table does not stop the swap.
                DataAccessHelper.dropTable(newTableName);
            } catch (Exception e1) {
            }
            
            // Drop the previous typed table
            try {
            	DataAccessHelper.dropTable(newTableName.replace("_TYPED", ""));
            } catch (Exception e1) {
            }
            

            // rename the _TMP table to the table name without _TYPED
            String updatedTableName = newTableName.replace("_TYPED", "");
            // The _TMP table replaces the base name only after both drops above.
            renameTable(newTableName + "_TMP", updatedTableName,conn);
            conn.commit();
            
            /* 
             * update inactive items to inactive status 
             */            
	        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), this.bsession);
			BformatAttr statusFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 4L);
			String statusValue = "";
			if (statusFa==null) {
				logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- CANNOT SET INACTIVE STATUS because STATUS ATTRIBUTE NOT DEFINED!  --", Calendar.getInstance().getTime()));
			} else {
				statusValue = icd.getInactiveStatusValue();
				// An empty or blank inactive status value skips the status update entirely and
				// only logs why.
				if (statusValue==null || statusValue.trim().length()<=0) {
					logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- NOT SETTING INACTIVE STATUS on items not included in this Import because STATUS VALUE IS EMPTY.  --", Calendar.getInstance().getTime()));
				} else {
	    			int faSize = statusFa.getAttributeSize();
	                // Truncation keeps faSize-1 characters. With size 10, a 12 character value
	                // becomes 9 characters.
	                if (faSize < statusValue.length()) {
	                	statusValue = statusValue.substring(0,faSize-1);
	                }
	                
	                // This walks the ids of the old contents, which now hold only the items
	                // missing from the import.
	                repeatSql = "Select MIN(id) FROM "+oldContentsViewName + " " + withNoLock + " WHERE id >= ?";
	                repeatSt = conn.prepareStatement(repeatSql);

	                CallableStatement cs = conn.prepareCall("{call epim_update_bulk_from_sql(?,?,?,?,?)}");
	                long idVal = 0L;
	                int reposId = icd.getBmasterRepository().getMasterRepositoryId().intValue();
	                String snapN = "B_SNAPSHOT_" + reposId;
	                String statusFName = "snap.F_" + statusFa.getFormatAttrId().intValue();
	                // quotes are doubled because the value is embedded in a SQL literal
	                String inactiveClause = "(" + statusFName + " is null or " + statusFName + " <> '" + statusValue.replace("'", "''") + "')";
	                boolean done = false;
	                rs = null;
	                while (!done) {
	                	cs.setString(1, icd.getBmasterRepository().getName());
	        			cs.setString(2, statusFa.getName());
	        			cs.setString(3, statusValue);
	        			
		    			// Only items whose snapshot status is null or different from the inactive
		    			// value are passed on, so items already inactive are not touched again.
		    			String qry = "select otn.ITEM_ID from " + oldContentsViewName 
		    					+ " otn, " + snapN + " snap where otn.id>=" 
		    					+ idVal + " and otn.id<=" + (idVal + blockSize) + " and otn.ITEM_ID=snap.ITEM_ID and " + inactiveClause; 
	        			cs.setString(4, qry);
	        			cs.setString(5, "<Options><CreateHistory>Yes</CreateHistory><ModifyDate>Yes</ModifyDate></Options>");
	        			cs.execute();
	        			conn.commit();
	        			
	        			// Each procedure call is committed before the next id range is looked up.
	        			repeatSt.setLong(1, (idVal + blockSize));
	    				rs = repeatSt.executeQuery();
	    				if (rs.next()) {
	    					idVal = rs.getLong(1);
	    					if (idVal == 0) {
	    						done = true;
	    					}
	    					rs.close();
	    				} else {
	    					done = true;
	    				}
	                }
       			    conn.commit();
	    			repeatSt.close();
	    			cs.close();
	                logger.log(Level.FINE,"call epim_update_bulk_from_sql");
	                logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of update status for INACTIVE items --", Calendar.getInstance().getTime()));
				}
			}	                
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception: EPIM_SYNC_OLD_DATA: " + oldContentsViewName + "  msg: " + e.getMessage());
			throw e;
		}
		finally
		{
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (selectSt != null) try { selectSt.close(); } catch (Exception e) {}
			if (updateSt != null) try { updateSt.close(); } catch (Exception e) {}
			if (repeatSt != null) try { repeatSt.close(); } catch (Exception e) {}
		}
    } /* syncImportConfigRemoveExtraneousRows */
    
    /**
     * Only VARCHAR attributes are cut, to attribute size minus one characters. Other types return
     * the value unchanged.
     */
    private static String syncImportConfigGetChangeNotifyValue(BimportConfigDetail icd) throws Exception {
        String value = icd.getChangeNotifyValue();
        BformatAttr fa = icd.getBformatAttr();
        if ( fa.getDataType()!=null && fa.getDataType().trim().toUpperCase().contains("VARCHAR"))
        {
            int faSize = fa.getAttributeSize();

            if (faSize < value.length()) {
                value = value.substring(0,faSize-1);
            }
        }
        return value;
    }
}
