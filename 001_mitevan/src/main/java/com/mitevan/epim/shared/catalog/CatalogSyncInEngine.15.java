package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class CatalogSyncInEngine {

	protected static EnvironmentManager env =
						EnvironmentManager.getInstance();

	protected static EPIMLogger logger =
						logManager.getLogger("com.mitevan.epim.io");

	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	protected static RepositoryDataFacade repositoryDataFacade =
										RepositoryDataFacade.getNewInstance();

	protected Bsession bsession;

	/**
	 * Maps primary-key position to key name. Binding and WHERE-building iterate this map, so
	 * placeholder order follows its iteration order.
	 */
	protected HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

	private int countOfExistingExtAttr ( String sql,
		                                 String extAttrNameVal,
		                                 HashMap<String,String> priKeyValues,
		                                 HashMap<Long,String> priKeyNames,
		                                 HashMap<String,String> nonPriKeyValues,
		                                 boolean useAlternateKeys,
		                                 boolean useQueryParams,
		                                 Long repoId,
		                                 Connection conn)
		                                  throws Exception {

		PreparedStatement st = null;
		ResultSet  rs = null;
		String name = extAttrNameVal;
		String thisSql = "";
		int cnt = 0;

		try {
			thisSql =  sql;

			logger.log(Level.FINE,"...sql:  "+thisSql);

			st = conn.prepareStatement(thisSql);

			int pIndex = 0;
			String paramVals = "";
			// Parameters are bound in priKeyNames iteration order, which must match the
			// placeholder order in sql. Values come from nonPriKeyValues when alternate keys are
			// used.
			if(useQueryParams) {
				Iterator<Long> iterP = priKeyNames.keySet().iterator();
	            while (iterP.hasNext()) {
            	   Long pKeyNum =  iterP.next();
            	   name =  priKeyNames.get(pKeyNum);
            	   String value = "";
            	   if(useAlternateKeys) {
            		   value =  nonPriKeyValues.get(name);
            	   }
            	   else {
            		   value =  priKeyValues.get(name);
            	   }
            	   pIndex++;
            	   String dataType = repositoryDataFacade.getAttrDataType(EPIMUtility.getFormatAttrIdFromFName(name),repoId);
            	   if(dataType.contains("VARCHAR")) {
            		   st.setString(pIndex, value);
            	   }
            	   else {
            	       // Any non-VARCHAR key is bound as an int, so a null or non-numeric value
            	       // throws here and surfaces as a CatalogException.
            	       st.setInt(pIndex, Integer.valueOf(value).intValue());
            	   }
            	   paramVals = paramVals +" "+name+": "+value;
	            }

		        logger.log(Level.FINE,"...paramValues:  "+paramVals);
			}


	        rs = st.executeQuery();


	        // Returns 0 when the query yields no row.
	        if (rs.next()) {
	        	cnt = rs.getInt(1);
	         }

		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.syncIn.failed",bsession)
			      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
	                                               vargs,ex,bsession);

		}
		finally {
			// An exception thrown while closing replaces any exception already propagating from
			// the try block.
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			} 
			catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}
		return cnt;
	}

	private String getExtAttrColNameHeading ( String extAttrNameVal, Long jobId, Long viewId,
			                                      Connection conn) throws Exception {

		PreparedStatement st = null;
		ResultSet  rs = null;
		String returnVal = "";
		try {
			int seqNum = 1;
			// Drops the two-character prefix, then splits off an optional sequence suffix.
			// Example: "F_123_2" gives format attr id 123 and seqNum 2, so the second mapped
			// column in column_position order is returned. An underscore at position 0 is not
			// treated as a suffix.
			String fmtAttrIdStr = extAttrNameVal.substring(2);
			int underscorePos = fmtAttrIdStr.indexOf("_");
			if(underscorePos>0) {
				String fmtAttrId_Seq = fmtAttrIdStr.substring((underscorePos+1));
				seqNum = (new Long(fmtAttrId_Seq)).intValue();
				fmtAttrIdStr = fmtAttrIdStr.substring(0,underscorePos);
			}

			String sql =  "select source_column_name from b_file_layout_mapping where file_definition_id = ";
			sql = sql+" (select file_definition_id from b_rmt_dsn where rmt_dsn_id = ";
			sql = sql+" ( select rmt_dsn_id from b_plt_rmt_table where plt_rmt_table_id = ";
			sql = sql+" (select source_table_id from b_projection_source  where view_id = ";
			// A null viewId takes the view from the job, so jobId must then be non-null.
			if(viewId==null) {
				sql = sql+" (select view_id from b_job where job_id= "+jobId.intValue()+")";
			}
			else {
				sql = sql+viewId.intValue();
			}
			sql = sql+")))";
			sql = sql+" ";
			sql = sql+" and attr_id = (select attr_id from b_format_attr where format_attr_id = ?)";
			sql = sql+" order by column_position";

			st = conn.prepareStatement(sql);
			st.setLong(1, Long.parseLong(fmtAttrIdStr));

	        rs = st.executeQuery();

	        String name="";

	        int index = 0;

	        // the suffix after the underscore selects the n-th mapped column
	        while(rs.next() && (index<seqNum)) {
	        	name = rs.getString(1);
	        	index++;
	        }

	        // With fewer rows than seqNum this is the last row read; with no rows it stays "".
	        returnVal = name;

		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.syncIn.failed",bsession)
			      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
	                                               vargs,ex,bsession);

		}
		finally {
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}

		return returnVal;
	}

	private HashMap<String,Long> getExtAttrColNameSequence (
		                                 Long viewId,
                                                      Connection conn) throws Exception {
		PreparedStatement st = null;
		ResultSet  rs = null;
		HashMap<String,Long> returnVal = new HashMap<String,Long>();

		try {
			String sql =  "select source_column_name from b_file_layout_mapping where file_definition_id = ";
			sql = sql+" (select file_definition_id from b_rmt_dsn where rmt_dsn_id = ";
			sql = sql+" ( select rmt_dsn_id from b_plt_rmt_table where plt_rmt_table_id = ";
			// viewId must be non-null here.
			sql = sql+" (select source_table_id from b_projection_source  where view_id = "+viewId.intValue();
			sql = sql+"))) and source_column_name is not null order by column_position";

			st = conn.prepareStatement(sql);

	        rs = st.executeQuery();

	        String name="";

	        int index = 1;

	        // Positions are 1-based over the non-null columns in column_position order. If two
	        // names strip to the same key, the later position wins.
	        while(rs.next()) {
	        	name = rs.getString(1);
	        	returnVal.put(stripAttrValuePrefix(name), new Long(index));
	        	index++;
	        }
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,
				      env.getMessageByLocale("catalog.syncIn.failed",bsession)
		      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
                                               vargs,ex,bsession);
		}
		finally {
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}

		return returnVal;
	}

	private int getPkSeqNum(String fName,  Connection conn) throws Exception {
		int returnVal = 0;
		PreparedStatement st = null;
		ResultSet  rs = null;

		try {

			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(fName));
			// A format attribute with no primary-key sequence yields 0.
			if(fa.getPkeySeqNum()!=null) {
				returnVal = fa.getPkeySeqNum().intValue();
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.syncIn.failed",bsession)
			      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
	                                               vargs,ex,bsession);

		}
		finally {
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			} catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}

		return returnVal;
	}
	private static boolean priKeyValuesContainsNulls (HashMap<String,String> priKeyValues ) throws Exception {
		boolean returnValue = false;

		Iterator<String> iterP = priKeyValues.keySet().iterator();
        while (iterP.hasNext()) {
     	   String key =  iterP.next();
     	   String pkVal = priKeyValues.get(key);
     	   // Counts as missing: null, the literal "null" in any case, or blank after trim. An
     	   // empty map gives false.
     	   if ((pkVal == null) ||
     			 (pkVal!=null &&
      			 (pkVal.equalsIgnoreCase("null")
      			  || pkVal.trim().length()==0
      			 )  )
     			 ) {
     		returnValue = true;
     	   }
        }

		return returnValue;

 	}

	/**
	 * Builds the WHERE text one key at a time, in priKeyNames iteration order. A blank key (null,
	 * "null" in any case, or whitespace) becomes an is-null-or-empty test with no placeholder, so
	 * the caller binds only the non-blank values, in the same order. PK_COL_n numbering counts
	 * every key, blank or not. Example with two keys, the second blank: " PK_COL_1 = ?  AND
	 * (PK_COL_2 is null OR PK_COL_2 = '')".
	 */
	private static String rewriteWhereClauseForNullPKeys(HashMap<Long,String> priKeyNames,HashMap<String,String> priKeyValues, String itemWhere) throws Exception {
		String returnValue = "";
		boolean usePKnames = true;
		// The positional PK_COL_n form is used only when itemWhere already contains "PK_COL_";
		// otherwise the key names themselves become the column names.
		int PKposition = itemWhere.indexOf("PK_COL_");
		if(PKposition<0) {
			usePKnames = false;
		}
		Iterator<Long> iterP = priKeyNames.keySet().iterator();
        int pIndex = 0;
        while (iterP.hasNext()) {
     	   if(++pIndex>1) {
     		  returnValue = returnValue +" AND ";
           }
     	   Long pKeyNum =  iterP.next();
     	   String pkVal = priKeyValues.get(priKeyNames.get(pKeyNum));
    	   if(pkVal==null || pkVal.equalsIgnoreCase("null") || pkVal.trim().length() <= 0) {
    		   if(usePKnames) {
                	returnValue = returnValue+"(PK_COL_"+pIndex+" is null OR PK_COL_"+pIndex+" = '')";
             	}
             	else {
              		returnValue = returnValue+"("+priKeyNames.get(pKeyNum)+" is null OR "+priKeyNames.get(pKeyNum)+" = '')";
               	}
    	   }
    	   else {
    		  if(usePKnames) {
                	returnValue = returnValue+" PK_COL_"+pIndex+" = ? ";
              	}
              	else {
            		returnValue = returnValue+" "+priKeyNames.get(pKeyNum)+" = ? ";
                }

    	   }
        }

		return returnValue;

 	}

	private static int getIntValue(String value) {
  		int retVal = 0;
  		if (value != null)
  			try{
  				retVal =  Integer.valueOf(value).intValue();
  			} catch (Exception e) {
  				// not a number: keep 0
  			}
  		return retVal;
  	}

    private static int getIntValue(String value, int defaultValue) {
  		int retVal = defaultValue;
  		// A parsed 0 is also replaced by the default, so "0" returns defaultValue.
  		retVal = getIntValue(value);
  		if (retVal == 0)
  			retVal = defaultValue;
  		return retVal;
  	}

    private static String getOwnerFmtAttrVal(HashMap<String, ?> itemValues,BformatAttr ownerFmtAttr) throws Exception {
		String taxAttrVal = null;
	      if(ownerFmtAttr!=null && itemValues!=null) {
	        // Returns null when either argument is null, the key is absent, or the stored value is
	        // null. A non-String value must be a CustomFormatAttrValue, and a null value inside it
	        // is returned as "".
	        String key = "F_"+ownerFmtAttr.getFormatAttrId().intValue();
	        if(itemValues.containsKey(key)) {
	      	  Object taxAttrObj = itemValues.get(key);
	      	  if(taxAttrObj!=null && taxAttrObj instanceof String) {
	      		taxAttrVal = (String)taxAttrObj;
	      	  }
	      	  else if(taxAttrObj!=null)  {
	      		CustomFormatAttrValue cfav = (CustomFormatAttrValue)taxAttrObj;
	      		taxAttrVal = cfav.getValue();
	      		if(taxAttrVal==null) {
	      			taxAttrVal = "";
	      		}
	      	  }
	        }
	      }
		  return taxAttrVal;
	}

    private static void secondTimeSyncInHandleUpdateSetParms(boolean useAlternateKeys,PreparedStatement st,int pIndex,
			                                                     String pkVal,String priKeyName,
			                                                     SimpleDateFormat formatter) throws Exception {

		// Without alternate keys every value is bound as a string, whatever its type.
		if (!useAlternateKeys) {
			st.setString(pIndex, pkVal);
		}
		else {
			String dataType = fmtAttrManager.getFormatAttrDataType(
				                             EPIMUtility.getFormatAttrIdFromFName(priKeyName));
			// A null type falls back to a string bind. The CHAR test runs before the date test, so
			// any CHAR type binds as text.
			if (dataType==null || dataType.toUpperCase().contains("CHAR")) {
				st.setString(pIndex, pkVal);
			} else {
				if(dataType.toUpperCase().indexOf("DATE")>=0 ||
					                     dataType.toUpperCase().indexOf("TIME")>=0) {
					   // Parses with the per-key formatter first, then falls back to a fixed
					   // US-style pattern. A null formatter also lands in the fallback. If the
					   // fallback parse fails too, the outer catch binds SQL NULL instead of
					   // failing the update.
					   try {
						   Date dt = null;
						   if(pkVal!=null && pkVal.length() > 0 ) {
							   try {
						           dt = formatter.parse(pkVal);
							   }
							   catch (Exception e) {
							       if (dataType.equalsIgnoreCase("DATE")) {
								     // Reassigning the parameter leaves the caller's formatter
								     // untouched.
								     formatter = new SimpleDateFormat("MM/dd/yyyy");
							       } else {
							    	 formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
							       }
							       dt = formatter.parse(pkVal);
							   }
				    		   if(dataType.equalsIgnoreCase("DATE")) {
				    			   st.setDate(pIndex, new java.sql.Date(dt.getTime()));
				    		   } else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
				    			   st.setTimestamp(pIndex, new Timestamp(dt.getTime()));
				    		   }
						   } else {
				    		   if(dataType.equalsIgnoreCase("DATE")) {
				    			   st.setNull(pIndex, java.sql.Types.DATE);
				    		   } else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
				    			   st.setNull(pIndex, java.sql.Types.TIMESTAMP);
				    		   }
						   }
					   }
			  	  	   catch (Exception e) {
						 logger.log(Level.FINE,"ERROR loading value : "+e.getMessage());

			    		 if (dataType.equalsIgnoreCase("DATE")) {
			    			st.setNull(pIndex, java.sql.Types.DATE);
		    			 } else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
		    				st.setNull(pIndex, java.sql.Types.TIMESTAMP);
			  	 		 }

					  }
				}
				else {
					try {
			    	   // Any type that is neither character nor date/time is bound as a long; a
			    	   // parse failure propagates to the caller.
			    	   Long bigIntVal = new Long(pkVal);
			    	   st.setLong(pIndex, bigIntVal.longValue());
			    	}
			    	catch (Exception e) {
		    		  throw e;
		    		}

				}
			}
		}
   }

   private HashMap<Long,SimpleDateFormat> setupDateFormatterMap(
	                                          HashMap<Long,String> priKeyNames,
	                                          boolean isDeduplication
						                      ) throws Exception {

	  HashMap<Long,SimpleDateFormat> dfMap = new HashMap<Long,SimpleDateFormat>();

	  // Deduplication gets an empty map, so every lookup in it yields null.
	  if(isDeduplication) return dfMap;

      Iterator<Long> iterP = priKeyNames.keySet().iterator();

      while (iterP.hasNext()) {
    	   Long pKeyNum =  iterP.next();
    	   String pKeyName =  priKeyNames.get(pKeyNum);
    	   String dataType = fmtAttrManager.getFormatAttrDataType(
                            EPIMUtility.getFormatAttrIdFromFName(pKeyName));

           SimpleDateFormat formatter = null;
           // dataType must be non-null here. Non-date keys still get an entry, with a null
           // formatter.
           if(dataType.toUpperCase().indexOf("DATE")>=0 ||
		                     dataType.toUpperCase().indexOf("TIME")>=0) {
        	   String thisDformat = env.getConfig("epim.external.timestamp.format");
        	   // Only an exact DATE uses the date format; every other date/time type uses the
        	   // timestamp format.
        	   if (dataType.equalsIgnoreCase("DATE")) {
        		   thisDformat = env.getConfig("epim.external.date.format");
        	   }
        	   formatter = new SimpleDateFormat(thisDformat);
           }
           dfMap.put(pKeyNum, formatter);
      }

      return dfMap;

   }

}
