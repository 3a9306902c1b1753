package com.mitevan.epim.shared.model;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class BmasterRepositoryItem extends BaseValueObject implements Serializable
{
	private Long itemId;
	private Long repositoryId;
    private Long pltItemId;
    private Long stagingItemId;
    private Long hasErrorInd;
    private Long syncAction;
    private Long syncActionDelete;
    private Long isDuplicate;
    private Long recordState;
    private Long productionState;
    private Long workflowState;
    private String messageId;
	private String transactionId;
    private String attrData;
    private Timestamp stateUpdateTime;
    private String stateUpdateMsg;
    private String pkCol1;
    private String pkCol2;
    private String pkCol3;
    private String pkCol4;
    private String pkCol5;
    private Timestamp creationDatetime;
    private Long createdBy;
    private String modifyAction;
    private String externalSessionInfo;
    private Long globalInd;
    private Long overallErrorInd;
    private Long validationLevelInd;
    private Long hasErrorInd1;
    private Long hasErrorInd2;
    private Long hasErrorInd3;
    private Long hasErrorInd4;
    private Long hasErrorInd5;

    private Long securityContextValue;
    private Long mergedIntoItemId;

    private static EPIMLogger logger =
	   EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");


    private static String constructSQLStatement(ArrayList<SearchCriteria> searchCriteria,
                                                boolean useAlternateKeys,
                                                Long repositoryId,
                                                ArrayList<BsavedSet> savedSetList) throws Exception {

        String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
        String savedSetWhere = "";

        //if there are any saved sets included into the search
        if(savedSetList != null){
            sql = sql + ", B_SAVED_SET ss, B_SAVED_SET_ITEM ssi ";
            savedSetWhere = " ss.SAVED_SET_ID = ssi.SAVED_SET_ID and ssi.ITEM_ID=bmi.ITEM_ID and ss.SAVED_SET_ID in (";
            Iterator<BsavedSet> iter = savedSetList.iterator();

            boolean first = true;
            while (iter.hasNext()) {
                BsavedSet bss = iter.next();
                if (!first) {
                    savedSetWhere = savedSetWhere + ",";
                } else {
                    first = false;
                }
                savedSetWhere = savedSetWhere + bss.getSavedSetId();
            }
            savedSetWhere = savedSetWhere + ") ";
        }
        // If repositoryID is present and we have to query it against the
        // alternate keys we need to join the B_MASTER_REPOSITORY_ITEM table
        // with the repository's snapshot table
        if (useAlternateKeys && repositoryId != null) {
        	sql = sql + ", "+ "B_SNAPSHOT_" + repositoryId + " snap WHERE snap.ITEM_ID = bmi.ITEM_ID ";
        }

        // Iterate over all the search parameters and construct the
        // SQL string for each of them
        Iterator<SearchCriteria> searchIter = searchCriteria.iterator();
        boolean first = true;
        if (searchIter.hasNext()) {
            if (useAlternateKeys) // We have to join only if we have alternate keys
            	sql = sql + " AND ";
            else
            	sql = sql + " WHERE ";
        }

        String subStr = null;
        while (searchIter.hasNext()) {
            SearchCriteria searchCri = searchIter.next();
            String colName = searchCri.getKey();
            if (colName.equalsIgnoreCase("repositoryId") || !useAlternateKeys) {
                // Columns of B_MASTER_REPOSITORY_ITEM are mapped to their SQL names;
                // alternate keys are used as given against the snapshot table
                if(!colName.equals("ITEM_ID"))
                	colName = getSQLName(colName);
            }
            String searchValue = null;
            String searchOp = searchCri.getOperator();
            subStr = "";
            if(searchCri.getValue() == null){
                searchValue = "";
                searchOp = " IS NULL";
                subStr = "(" + colName + " " + searchOp + " OR " + colName + " = '')";
            } else if(colName.equals("ITEM_ID")){
                searchValue = getItemIdSearchValue(searchCri.getValue());
                subStr = colName + " " + searchOp + " " + searchValue;
            }
            else{
              searchValue = getSearchCriValue(searchCri.getValue());
                subStr = colName + " " + searchOp + " " + searchValue;
            }

            if (first) {
                first = false;
                sql = sql + subStr;
            }
            else
                sql = sql + " AND " + subStr;
        }
        //if there were any saved sets then we want to add those to the query
        if(savedSetList != null){
            sql = sql + " AND " + savedSetWhere;
        }
        return sql;
    }


    private static String constructSnapshotSQLStatement(ArrayList<SearchCriteria> searchCriteria,
                                                        Long repositoryId) throws Exception {

        String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];

        if (repositoryId != null) {
        	sql = sql + ", "+ "B_SNAPSHOT_" + repositoryId + " snap WHERE bmi.repository_id = " + repositoryId.intValue() +
        		" AND snap.ITEM_ID = bmi.ITEM_ID ";
        }

        // Iterate over all the search parameters and add a bind parameter
        // for each of them
        Iterator<SearchCriteria> searchIter = searchCriteria.iterator();
        boolean first = true;
        if (searchIter.hasNext()) {
            	sql = sql + " AND ";
        }

        while (searchIter.hasNext()) {
            SearchCriteria searchCri = searchIter.next();
            String colName = searchCri.getKey();
            String searchOp = searchCri.getOperator();
            String subStr = "";
            subStr = colName + " " + searchOp + "?";

            if (first) {
                first = false;
                sql = sql + subStr;
            }
            else
                sql = sql + " AND " + subStr;
        }

        return sql;
    }

   	private static void setStatementParameters(PreparedStatement st, ArrayList<SearchCriteria> searchCriteria) throws Exception {
  		logger.log(Level.FINE, "dataType: ");

  		Iterator<SearchCriteria> searchIter = searchCriteria.iterator();
  		int colNum = 0;
  		while (searchIter.hasNext()) {
  			colNum++;
  			SearchCriteria searchCri = searchIter.next();
  			String colName = searchCri.getKey();
  			String searchValue = (String)searchCri.getValue();
  			String dataType = "VARCHAR";
  			// primary key columns are always bound as VARCHAR
  			if(!colName.startsWith("PK_COL_1".substring(0, 6))) {
  				dataType = FmtAttrManager.getInstance().getFormatAttrDataType(colName);
  			}
  			if (dataType.equalsIgnoreCase("VARCHAR")) {
				String sValue = searchValue;
				if (sValue!=null && sValue.length() != 0)
					st.setString(colNum, XMLUtils.substituteXmlSpecialChars(sValue));
				else
					st.setNull(colNum, java.sql.Types.VARCHAR);
  			}
  			else if (dataType.equalsIgnoreCase("INTEGER")) {
  				Integer sValue = searchValue == null ? null : new Integer(searchValue);
				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.INTEGER);
				else
					st.setInt(colNum, sValue.intValue());
  			}
  			else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.DATE);
				else {
  					try {
						Date objDate = DateUtility.getDateValue(searchValue);
						Timestamp sqlDate = new Timestamp(objDate.getTime());
						st.setTimestamp(colNum, sqlDate);
  					}
  					catch (Exception e) {
  						logger.log(Level.SEVERE, "cannot convert dataType: "+dataType+" , colNum: "+colNum+", value"+searchValue+" EXCEPTION : "+e.getMessage());
  						st.setNull(colNum, java.sql.Types.DATE);
  					}
  				}

			}
			else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.DOUBLE);
				else
					st.setDouble(colNum, new Double(searchValue).doubleValue());
  			}
  			else if (dataType.equalsIgnoreCase("BIGINT")) {
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.BIGINT);
				else
					st.setLong(colNum, new BigInteger(searchValue).longValue());
  			}
  			else if (dataType.equalsIgnoreCase("BOOLEAN")) {
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.INTEGER);
				else
					st.setInt(colNum, (new Boolean(searchValue).booleanValue()? 1 : 0));
  			}
  			else {
  				if (searchValue==null)
					st.setNull(colNum, java.sql.Types.VARCHAR);
				else
					st.setString(colNum, searchValue);
  			}

  		}

   	}

    private static String constructProductionItemSQLStatement(Long productionItemId) throws Exception {

      	String sql = SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
      	sql = sql+" WHERE "+"ITEM_ID"+
	      " = ("+productionItemId.longValue()+")";
      	return sql;
    }

    private static String getItemIdSearchValue( Object value )
    {
      if ( value instanceof Number )
      {
        return String.valueOf(((Number) value).longValue());
      }
      return String.valueOf(Long.parseLong(value.toString().trim()));
    }

    private static String getEscapedStringValue( String value ) throws Exception
    {
      String returnValue = value;
      if ( value != null && value.length() > 0 )
      {
        returnValue = value.replaceAll("'", "''");
      }
      return returnValue;
    }

    private String getPkValueFromDB(int priKeyNum, Connection conn) throws Exception {

    	String value = null;
    	String sql;
    	PreparedStatement st = null;
    	ResultSet rs = null;
    	try {
		    Long itemId = this.getItemId();
		    if ( itemId != null && itemId.longValue() > 0 )  {
		    	sql = "select PK_COL_"+priKeyNum+" from B_MASTER_REPOSITORY_ITEM WHERE item_id = ?";
		    	st = conn.prepareStatement(sql);
		    	st.setLong(1, itemId.longValue());

		    	rs = st.executeQuery();
				if (rs.next()) {
					value = rs.getString(1);
				}
		    }
    	}
    	catch (Exception e) {
    		throw e;
    	}
    	finally {
   			if (rs!=null) {
      	      	rs.close();
      	    }
      	    if (st!=null) {
      	      	closeStatement( st );
      	    }
      	}
      	return value;
    }

    private String getPkValue(int priKeyNum, Connection conn) throws Exception {

      	String value = null;
      	try {
      	    if (priKeyNum == 1) {
	       		value = this.getPkCol1();
	       	}
	       	else if (priKeyNum == 2) {
	       		value = this.getPkCol2();
	       	}
	       	else if (priKeyNum == 3) {
	       		value = this.getPkCol3();
	       	}
	       	else if (priKeyNum == 4) {
	       		value = this.getPkCol4();
	       	}
	       	else if (priKeyNum == 5) {
	       		value = this.getPkCol5();
	       	}
	       	if ( value == null || value.equals("") ) {
	       		value = getPkValueFromDB(priKeyNum, conn);
	       	}
      	}
      	catch (Exception e) {
      		throw e;
      	}
      	return value;
    }

    private static String constructPKeyNullClause(int priKeyNum) {

    	String clause = "";
    	if (priKeyNum == 1) {
   	   		clause = " IS NULL or PK_COL_1 = '') ";
		}
		else
			clause = " AND (PK_COL_"+priKeyNum+" IS NULL or "+"PK_COL_"+priKeyNum+" = '') ";

		return clause;
    }

    /*
	On PostgreSQL the primary key columns are compared in lower case,
	so that the lookup does not depend on the case of the value.
     */
    private static String constructPKeyClause(int numPriKeys, int priKeyNum, String priKeyValue) throws Exception {

    	String str = "";
		if (priKeyValue!=null && !priKeyValue.equals("")) {
      		if (priKeyNum == 1) {
      			str = " = ?)";
      		}
			else if(DataAccessHelper.isPostgreSQL){
				str = " AND (lower(PK_COL_"+priKeyNum+") = ?)";
			}
      		else {
	      		str = " AND (PK_COL_"+priKeyNum+" = ?)";
	      	}
      	}
      	else if (numPriKeys > (priKeyNum-1)) {
      		str = constructPKeyNullClause(priKeyNum);
      	}
    	return str;
    }

	private String constructSQLStatement(int numPriKeys, Connection conn) throws Exception {

		String sql = "SELECT top 1 ITEM_ID from B_MASTER_REPOSITORY_ITEM WHERE (PK_COL_1 ";
		if(DataAccessHelper.isPostgreSQL)
			sql = sql.replace("PK_COL_1", "lower(PK_COL_1)");
		for (int i = 1; i <= numPriKeys; i++) {
      		String clause = constructPKeyClause(numPriKeys, i, getPkValue(i, conn));
			if ( clause !=null && clause.length() > 0  ) {
				sql = sql + clause;
			}
		}
		sql = sql + " AND REPOSITORY_ID = ?";
		if(DataAccessHelper.isPostgreSQL) {
			sql = sql.replace("top 1", "");
			sql = sql + " limit 1";
		}
		return sql;
	}

	public boolean isItemDuplicate(Bsession bsession, Connection conn) throws Exception {

      HashMap<Long, BformatAttr> pkFormatAttrMap = null;
      return isItemDuplicate(bsession, conn, pkFormatAttrMap);
   }

   public boolean isItemDuplicate(Bsession bsession, Connection conn, HashMap<Long, BformatAttr> pkFormatAttrMap) throws Exception {

      boolean returnValue = false; //not an exact duplicate

      long itemId1;
      int numPriKeys = 0;
      if(pkFormatAttrMap !=null)
      	numPriKeys = pkFormatAttrMap.size();
      else
      	numPriKeys = getNumPriKeys(getRepositoryId(), conn);

      String sql = constructSQLStatement(numPriKeys, conn);

      PreparedStatement st = null;
      ResultSet rs = null;

      try {
         st = conn.prepareStatement(sql);
         int col = 1;

         for (int i = 1; i <= numPriKeys; i++) {
            String pkValue = getPkValue(i, conn);
				if ( pkValue != null && !pkValue.equals("")) {
					// PostgreSQL compares against the lower-cased column
					if(DataAccessHelper.isPostgreSQL)
					pkValue= pkValue.toLowerCase();
					st.setString(col++, pkValue);
				}
         }
         st.setLong(col, getRepositoryId());

         rs = st.executeQuery();

         while (rs.next() && !returnValue) {
            itemId1 = rs.getLong(1);
            if (this.itemId != null && itemId1 == this.itemId.longValue())
               continue;
            else
               returnValue = true;
         }
      }
      catch (Exception e) {
         throw e;
      }
      finally {
      	if (rs!=null) {
	         	try{
		         	rs.close();
				}catch(Exception e){
				}
			}
		    if (st!=null) {
	      		try{
					closeStatement( st );
					}catch(Exception e){
				}
      		}
      }

      return returnValue;
	}

	private static int getNumPriKeys(Long repoId, Connection conn) throws Exception {

		int num = 0;
		String sql;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String withNoLock = "";
			if(DataAccessHelper.isSQLServer)
				withNoLock = "WITH (NOLOCK)";
			sql = "select count(*) from b_format_attr "+withNoLock+" where pkey_seq_num > 0 and profile_id = ";
			sql += "(select profile_id from b_master_repository "+withNoLock+" where master_repository_id = "+repoId.intValue()+")";

			st = conn.prepareStatement(sql);

			rs = st.executeQuery();
		 	while (rs.next()) {
				num = rs.getInt(1);
		 	}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs!=null) {
	         	try{
		         rs.close();
				}catch(Exception e){
				}
			}
			if (st!=null) {
	      		try{
				closeStatement( st );
				}catch(Exception e){
				}
			}

		}
		return num;
   }

   public void updateAttrDataForIllegalChars(Connection conn) throws Exception {
   
      PreparedStatement updateStmt = null;
      try {
         String sql = SQL_MASTER_REPO_ITEM_ATTR_DATA_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
         updateStmt = conn.prepareStatement(sql);

         if (DataAccessHelper.isSQLServer())
    		 updateStmt.setString(1, this.getAttrData());
         else if (DataAccessHelper.isPostgreSQL) { 
           SQLXML sqlxml = conn.createSQLXML();
           sqlxml.setString(this.getAttrData()); 
           updateStmt.setSQLXML (1, sqlxml);
         }
    	 else
    		 updateStmt.setObject(1, getCLOB(this.getAttrData(), conn));

         updateStmt.setLong(2, this.getItemId());

         updateStmt.execute();
         updateStmt.close();

         conn.commit();
      }
      catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      finally {
         if (updateStmt != null) updateStmt.close();
      }
   }


   	/**
  	* Check to see if all items in a saved set are newly created
  	*
   	**/
   	public static boolean areAllSavedSetItemsNewlyCreated(Long savedSetId) throws Exception
   	{
  	  boolean returnValue = false;
  	  String sql = "select distinct modify_action from b_master_repository_item where item_id in " +
  	  				"(select item_id from b_saved_set_item where saved_set_id = " + savedSetId.intValue() + ")";

  	  PreparedStatement st = null;
  	  ResultSet rs = null;
  	  CustomDbConnection customConnection = null;
  	  try
  	  {
  	  	customConnection = new CustomDbConnection();
  	    Connection conn = customConnection.getConnection();
		  st = conn.prepareStatement(sql);
		  rs = st.executeQuery();

		  int numRows = 0;
		  while ( rs.next() )
		  {
		    String mAction = rs.getString(1);
		    numRows++;
		    if ( !mAction.equalsIgnoreCase("create") )
		    {
		  	  //as soon as we hit one item that is not newly created
		  	  //we know it's not all created
		  	  returnValue = false;
		  	}
		  	else
		  	{
		  	  if ( numRows == 1 )
		  	    returnValue = true;
		  	}
		  }
  	  }
  	  catch ( Exception e )
  	  {
  	  	throw e;
  	  }
  	  finally
  	  {
	    if ( rs != null )
	      rs.close();
	    if ( st != null )
	      closeStatement( st );
	  	try {
	  		if(customConnection!=null)
  			  customConnection.closeIfLocal();
	  	}catch(Exception e){
	  	}
  	  }

  	  return returnValue;
   	}


  	private static void closeStatement( PreparedStatement st ) {
      if ( st!=null ) {
      	try {
         	st.close();
      	}
      	catch ( Exception e ) {
      	}
  	}
  }

  /**
   * Inserts this item into B_MASTER_REPOSITORY_ITEM again, keeping its ITEM_ID.
   * Failures of the insert are ignored.
   *
   * @param	conn	Database connection object
   * @param	bsession	Bsession object
   *
   */
  @SuppressWarnings("resource")
public void recreateItem(Connection conn, Bsession bsession) throws Exception {

	PreparedStatement st = null;
	if(itemId == null)
		throw new Exception("ITEM_ID must not be null");
	try {
		String sql = "SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM ON; ";
		String insertSql = sql+SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
		insertSql = insertSql.replaceFirst("B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID", "B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID");
		insertSql = insertSql.replaceFirst(" VALUES (?", " VALUES (?,?");
		insertSql = insertSql + "; SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM OFF";
        st = conn.prepareStatement(insertSql);
		st.setLong(1, itemId.longValue());
		st.setLong(2, repositoryId.longValue());
		setStatementLongValue(hasErrorInd, st, 3);
	    setStatementLongValue(syncAction, st, 4);
	    setStatementLongValue(syncActionDelete, st, 5);
	    setStatementLongValue(isDuplicate, st, 6);
	    setStatementLongValue(recordState, st, 7);
	    setStatementLongValue(productionState, st, 8);
	    setStatementLongValue(workflowState, st, 9);
	    st.setString(10, messageId);
		st.setString(11, transactionId);
	    setStatementDateValue(stateUpdateTime, st, 12);
	    st.setString(13, stateUpdateMsg);
	    st.setString(14, pkCol1);
	    st.setString(15, pkCol2);
	    st.setString(16, pkCol3);
	    st.setString(17, pkCol4);
	    st.setString(18, pkCol5);

	    if(DataAccessHelper.isSQLServer())
	    	st.setString(19, attrData);
        else if(DataAccessHelper.isPostgreSQL) {
          SQLXML sqlxml = conn.createSQLXML();
          sqlxml.setString(attrData); 
          st.setSQLXML(19, sqlxml);
        }

	    int colNum = 20;
	    //If neither SQLServer nor PostgreSQL, set the ITEM_ID value.
	    if(! DataAccessHelper.isSQLServer && ! DataAccessHelper.isPostgreSQL)
	    	st.setLong(colNum++, itemId.longValue());

	    setStatementDateValue(creationDatetime, st, colNum++);
	    setStatementLongValue(createdBy, st, colNum++);
	    st.setString(colNum++, modifyAction);
	    st.setString(colNum++, externalSessionInfo);
	    setStatementLongValue(pltItemId, st, colNum++);
	    setStatementLongValue(stagingItemId, st, colNum++);
	    setStatementLongValue(globalInd, st, colNum++);
	    setStatementLongValue(validationLevelInd, st, colNum++);
	    setStatementLongValue(overallErrorInd, st, colNum++);
	    setStatementLongValue(hasErrorInd1, st, colNum++);
	    setStatementLongValue(hasErrorInd2, st, colNum++);
	    setStatementLongValue(hasErrorInd3, st, colNum++);
	    setStatementLongValue(hasErrorInd4, st, colNum++);
	    setStatementLongValue(hasErrorInd5, st, colNum++);
	    setStatementLongValue(securityContextValue, st, colNum++);
	    setStatementLongValue(mergedIntoItemId, st, colNum++);

		st.execute();
		st.close();
	}
	catch (Exception e) {
	}
	finally {
		if (st!=null) {
	  		try{
				st.close();
			}catch(Exception e){
			}
		}
	}
  }
  
}
