package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * Data Access Helper - provide a collection of function utilities which are commonly 
 * used. Mostly database function.
 * 
 */
public class DataAccessHelper {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");
	
  
	/**
	 * One facade instance is shared by every call.
	 */
	private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	
	private static Integer codeSetDetailCodeSize = null;
	private static Integer codeSetDetailDescSize = null;
	
	//true if MS SQL Server dialect
	public static boolean isSQLServer=DataAccessHelper.env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer")>0;
	
	//true if PostgreSQL dialect
	public static boolean isPostgreSQL=DataAccessHelper.env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL")>0;

	
	/**
	 * Lower-cases the query and limits it to the given number of rows for the configured dialect.
	 */
	public static String insertTopOrLimitClause(int count, String sql ) throws Exception{
		// The whole statement is lower-cased, string literals included. Dialects other than SQL
		// Server and PostgreSQL get only this.
		String retStr = sql.toLowerCase();
		
		if(isSQLServer)
		{
		  //if SQL server, adds the TOP is required 
		  String topSql=" TOP ("+count+")";
		  // Every "select " in the lower-cased text gets the TOP clause, subqueries included. With
		  // count 5, "select a from t" becomes "select  TOP (5)a from t".
		  retStr=retStr.replace("select ", "select " + topSql);	
		}
		else if(isPostgreSQL)
		{
		  //if PostgreSQL add max limit		
		  retStr=retStr+" limit "+count;
		}
		
		return retStr;
	}

	  public static String generateUUID() {
		
		  // Random version 4 UUID as a 36-character string with hyphens.
		  String uuid = UUID.randomUUID().toString();
		  
		  return uuid;
	  }

	  public static int getCodeSetDetailCodeSize() {
		  
		  // null means not yet loaded. A failed load sets only the requested size to 0, so the
		  // other stays null and is retried on its own call.
		  if (codeSetDetailCodeSize == null) {
			  try {
				loadCodeSetDetailSizeInfo();
			  } catch (Exception e) {
				codeSetDetailCodeSize = 0;
			  }
		  }
		  
		  return codeSetDetailCodeSize;
	  }

	  public static int getCodeSetDetailDescSize() {
		  
		  if (codeSetDetailDescSize == null) {
			  try {
				loadCodeSetDetailSizeInfo();
			  } catch (Exception e) {
				codeSetDetailDescSize = 0;
			  }
		  }
		  
		  return codeSetDetailDescSize;
	  }
	  
	/**
	 * Reads the column sizes of code and description of b_code_set_detail.
	 * 
	 * @throws Exception
	 */
	private static synchronized void loadCodeSetDetailSizeInfo() throws Exception {
			
	    PreparedStatement st = null;
        ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String query = "select COLUMN_NAME,CHARACTER_MAXIMUM_LENGTH from INFORMATION_SCHEMA.COLUMNS " +
						   "where table_name='b_code_set_detail' and (COLUMN_NAME='code' or COLUMN_NAME='description')";

			st = conn.prepareStatement(query);
			rs = st.executeQuery();
			
			while (rs.next()) {
				
				String colName = rs.getString(1);
				// getInt gives 0 when the length is SQL NULL.
				int size = rs.getInt(2);
				
				// Any other returned name counts as description; the query admits only these two.
				if ("code".equalsIgnoreCase(colName)) {
					codeSetDetailCodeSize = size;
				} else {
					codeSetDetailDescSize = size;
				}
			} 
		} catch( Exception ex ) {
			logger.log(Level.SEVERE, "ERROR load CodeSetDetail size info: " + ex.getMessage());
			throw ex;
		} finally {
			if ( rs!=null ) {
				try{ rs.close(); }catch(Exception ex) { }
			}
			if ( st!=null ) {
				try{ st.close(); }catch(Exception ex) { }
			}
			// Close errors are swallowed so they cannot replace an exception already being thrown.
			try {
               if (customConnection!=null) {
				  customConnection.closeIfLocal();
               }
			} catch (Exception ex) {
			}
		}
	}

	  /**
		 * Returns the stored UUID of the entity, generating and storing one if it has none.
		 * 
		 * @param entity
		 * @param entityId
		 * @return
		 */
		public static String storeEntityUUID(BaseValueObject entity, Long entityId) throws Exception	{
			
			PreparedStatement st = null;
	        ResultSet rs = null;
			CustomDbConnection customConnection = null;
			String uuid = null;
			
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();

				String query = "select UUID from " + entity.getSQLEntityName(entity.getEntityName()) + 
							   " where " + entity.getSQLPrimaryKeyName() + " = " + entityId.longValue();

				st = conn.prepareStatement(query);
				rs = st.executeQuery();
				
				if (rs.next()) {
					uuid = rs.getString(1);
				} 
				
			    // Closed here because st is reassigned below. The finally closes them again.
			    rs.close();
			    st.close();

				if (uuid==null || uuid.length() < 1) {
					uuid = DataAccessHelper.generateUUID();
					query = "update " + entity.getSQLEntityName(entity.getEntityName()) + 
							" set UUID = '" + uuid + "' " +
							"where " + entity.getSQLPrimaryKeyName() + " = " + entityId.longValue();
					
					st = conn.prepareStatement(query);
					st.executeUpdate();
					// commit ends the connection's whole current transaction, not just this
					// update.
					conn.commit();
					
				    st.close();
				} 
		
				// With no row for entityId a new UUID is still returned, though the update changed
				// nothing.
				return uuid;
				
			} catch( Exception ex ) {
				logger.log(Level.SEVERE, "ERROR storeEntityUUID: " + ex.getMessage());
				throw ex;
			} finally {
				if ( rs!=null ) {
					try{ rs.close(); }catch(Exception ex) { }
				}
				if ( st!=null ) {
					try{ st.close(); }catch(Exception ex) { }
				}
				try {
				   if (customConnection!=null) {
					  customConnection.closeIfLocal();
				   }
				} catch (Exception ex) {
				}
			}
		}
	
		/**
		 * Gives the object a UUID if it has none and saves it in the session.
		 * 
		 * @param bvo
		 * @param bsession
		 * @param session
		 */
		public static BaseValueObject saveOrUpdateUUID(BaseValueObject bvo, Bsession bsession, Session session) throws Exception	{
			
			try {
	            // A whitespace-only UUID counts as missing and is replaced.
	            if (bvo.getUUIDValue() == null || bvo.getUUIDValue().trim().length() == 0) {
	                bvo.setUuid(DataAccessHelper.generateUUID());
	            }
	            
                // saveOrUpdate only attaches the object to the session; nothing is flushed or
                // committed here.
                session.saveOrUpdate(bvo);
			    
			    return bvo;
			    
			} catch (Exception e) {
				throw e;
			}
		}
	
  /**
   * True if the value is empty and the attribute's id is 1.
   * 
   * @param attrName
   * @param attrValue
   * @return
   * @throws Exception
   */
  public static boolean isNullSequence(String attrName, String attrValue) throws Exception {	
	  
      boolean returnValue = false;

	  if (attrValue == null || attrValue.trim().length() == 0) {
		  // The attribute lookup runs only for a blank value.
		  Long attrId = FmtAttrManager.getInstance().getAttrId(attrName);
		  if (attrId!=null && attrId.intValue() == 1) {
			  returnValue = true;
		  }
	  }
	  
	  return returnValue;
  }
  
	/**
	 * 
	 * @param conn
	 * @param tableName
	 * @param idColName
	 * @param blockSize
	 * @param whereClause
	 * @throws Exception
	 */
	public static void deleteEfficiently(Connection conn, String tableName, String idColName, int blockSize, String whereClause) throws Exception	{
		deleteEfficiently(conn, tableName, idColName, blockSize, whereClause, false);
	}
	
	/**
	 * Deletes the matching rows in id ranges of blockSize, committing after each range.
	 * 
	 * @param conn
	 * @param tableName
	 * @param idColName
	 * @param blockSize
	 * @param whereClause
	 * @param wherehasFromJoin
	 * @throws Exception
	 */
	public static void deleteEfficiently(Connection conn, String tableName, String idColName, int blockSize, String whereClause, boolean wherehasFromJoin) throws Exception	{
		PreparedStatement st = null;
		PreparedStatement deleteSt = null;
		PreparedStatement repeatSt = null;
	    ResultSet rs = null;
		
		try {
			logger.log(Level.INFO, "ENTER: tableName = " + tableName + ", idColName = " + idColName + ", whereClause = " + whereClause);
			// With no connection or an empty clause this only logs, so the statements are never
			// built without a filter.
			if (conn!=null && whereClause!=null && whereClause.length()>0)	{	  

				String sql = null;
				String repeatSql = null;
				String deleteSql = null;

                if (wherehasFromJoin) {
					// In this mode whereClause starts with its own FROM/join and must end in a
					// condition, because " AND ..." is appended to it.
					sql = "Select MIN(" + tableName + "." + idColName + ") " + whereClause;
					repeatSql = "Select MIN(" + tableName + "." + idColName + ") " + whereClause + " AND " + tableName + "." + idColName + " >= ?";
					deleteSql = "DELETE from " + tableName + " " + whereClause + " AND " + tableName + "." + idColName + " >= ? AND " + tableName + "." + idColName + " < ?";
                } else {
            	    String withNoLock="";
            	    // NOLOCK applies only to the MIN lookups, never to the deletes.
            	    if (isSQLServer) withNoLock="WITH (NOLOCK)";

					// whereClause must start with WHERE and end in a condition. For table t,
					// column id and "where x=1" the delete becomes "DELETE from t where x=1 AND id
					// >= ? AND id < ?".
					sql = "Select MIN(" + idColName + ") FROM " + tableName + " " + withNoLock + " " + whereClause;
					repeatSql = "Select MIN(" + idColName + ") FROM " + tableName + " " + withNoLock + " " + whereClause + " AND " + idColName + " >= ?";
					deleteSql = "DELETE from " + tableName + " " + whereClause + " AND " + idColName + " >= ? AND " + idColName + " < ?";
                }

		        deleteSt= conn.prepareStatement(deleteSql);
		        repeatSt= conn.prepareStatement(repeatSql);

		        st = conn.prepareStatement(sql);
		        rs = st.executeQuery();	 
	      
				// MIN over no matching rows yields one row holding NULL, and getLong turns that
				// into 0, so the loop never starts. Ids must therefore be positive.
				if(rs.next())	{ 
		    	   long id=rs.getLong(1);
		    	   	   
		    	   rs.close();
		    	   st.close();
		      
		    	   // Each pass deletes ids in [id, id+blockSize) and commits, then jumps to the
		    	   // next matching id at or above id+blockSize. With blockSize 1000 and a first id
		    	   // of 5, ids 5 to 1004 go first. If the next match is 50000, the next range
		    	   // starts there, so gaps cost one query. blockSize must be positive: with 0 the
		    	   // range is empty and the same id is found again forever.
		    	   while( id>0 )	{
			    	   deleteSt.setLong(1, id);
			    	   deleteSt.setLong(2, id+blockSize);
			    	   deleteSt.execute();
			    	   // Each block is its own transaction, so blocks already deleted stay deleted
			    	   // if a later one fails. The caller keeps ownership of conn, which is never
			    	   // closed here.
			    	   conn.commit();
		      
			    	   repeatSt.setLong(1, id+blockSize);
			    	   rs = repeatSt.executeQuery();
			    	   	
			    	   if(rs.next())	{ 
			    		  id=rs.getLong(1);
				    	} else {
				    	  id=0;
				    	}
			    	   rs.close();
	    	   }
	       }
		}
		   
			logger.log(Level.INFO, "EXIT: tableName = " + tableName + ", idColName = " + idColName + ", whereClause = " + whereClause);
		} catch( Exception e )	{
			logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw e;
		} finally {
		    try{ if (rs!=null) rs.close(); } catch( Exception ex0 ) {}
		    try{ if (st!=null) st.close(); } catch( Exception ex0 ) {}
		    try{ if (deleteSt!=null) deleteSt.close(); } catch( Exception ex0 ) {}
		    try{ if (repeatSt!=null) repeatSt.close(); } catch( Exception ex0 ) {}
		}
	}
	
	/**
	 * Delete item from b_master_repository_item and snaphot table using different logic as deleteEfficiently
	 * 
	 * @param repo
	 * @param blockSize
	 * @param whereClause
	 * @param wherehasFromJoin
	 * @throws Exception
	 */
	public static void deleteItemEfficiently(BmasterRepository repo, int blockSize, String whereClause, boolean wherehasFromJoin) throws Exception	{
		// A null repository returns silently, before any connection is opened.
		if (repo==null) {
	        return;
		}

    	String idColName = "item_id";
    	// Repository 12 maps to table B_SNAPSHOT_12.
    	String snapshotTableName = "B_SNAPSHOT_"+repo.getRepositoryId();
    	PreparedStatement st = null;
    	PreparedStatement deleteItemSt = null;
    	PreparedStatement deleteSnapshotSt = null;
    	PreparedStatement repeatSt = null;
        ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			logger.log(Level.INFO, "ENTER: repo = " + repo.getName() + ", idColName = " + idColName + ", whereClause = " + whereClause);
			if (conn!=null && whereClause!=null && whereClause.length()>0)	{

				String sql = null;
				String repeatSql = null;
				String deleteItemSql = null;
				String deleteSnapshotSql = null;

                if (wherehasFromJoin) {
					sql = "Select MIN(" + snapshotTableName + "." + idColName + ") " + whereClause;
					repeatSql = "Select MIN(" + snapshotTableName + "." + idColName + ") " + whereClause + " AND " + snapshotTableName + "." + idColName + " >= ?";
                } else {
            	    String withNoLock = "";
            	    if (isSQLServer) {
            	    	withNoLock="WITH (NOLOCK)";
            	    }

					sql = "Select MIN(" + idColName + ") FROM " + snapshotTableName + " " + withNoLock + " " + whereClause;
					repeatSql = "Select MIN(" + idColName + ") FROM " + snapshotTableName + " " + withNoLock + " " + whereClause + " AND " + idColName + " >= ?";
					// Items are chosen through the snapshot rows, so they must be deleted before
					// those rows; in the other order the subquery would find nothing.
					deleteItemSql = "DELETE from B_MASTER_REPOSITORY_ITEM where item_id in (select " +idColName+ " from "+snapshotTableName+" "+whereClause + " AND " + idColName + " >= ? AND " + idColName + " < ?)";
					deleteSnapshotSql = "DELETE from " + snapshotTableName + " " + whereClause + " AND " + idColName + " >= ? AND " + idColName + " < ?";
                }

    	        deleteItemSt= conn.prepareStatement(deleteItemSql);
    	        deleteSnapshotSt= conn.prepareStatement(deleteSnapshotSql);
    	        repeatSt= conn.prepareStatement(repeatSql);

    	        st = conn.prepareStatement(sql);
    	        rs = st.executeQuery();	 
	      
				if(rs.next())	{ 
		    	   long id=rs.getLong(1);
		    	  
	    	       rs.close();
	    	       st.close();

	    	       while( id>0 )	{
		    	      deleteItemSt.setLong(1, id);
		    	      deleteItemSt.setLong(2, id+blockSize);
		    	      deleteItemSt.execute();
		    	      conn.commit();
		    	      
		    	      deleteSnapshotSt.setLong(1, id);
		    	      deleteSnapshotSt.setLong(2, id+blockSize);
		    	      deleteSnapshotSt.execute();
		    	      // Items and snapshot rows are committed separately. If the snapshot delete
		    	      // fails, its rows remain with their items gone, and a rerun still finds them
		    	      // because ranges are read from the snapshot table.
		    	      conn.commit();
	      
		    	      repeatSt.setLong(1, id+blockSize);
		    	      rs = repeatSt.executeQuery();
		    	   	
		    	      if(rs.next())	{ 
		    		     id=rs.getLong(1);
			    	  } else {
			    	     id=0;
			    	  }
			       }
	           }
	        }
			   
			logger.log(Level.INFO, "EXIT: repo = " + repo.getName() + ", idColName = " + idColName + ", whereClause = " + whereClause);
		} catch( Exception e )	{
			logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw e;
		} finally {
		    try{ if (rs!=null) rs.close(); } catch( Exception ex0 ) {}
		    try{ if (st!=null) st.close(); } catch( Exception ex0 ) {}
		    try{ if (deleteItemSt!=null) deleteItemSt.close(); } catch( Exception ex0 ) {}
		    try{ if (deleteSnapshotSt!=null) deleteSnapshotSt.close(); } catch( Exception ex0 ) {}
		    try{ if (repeatSt!=null) repeatSt.close(); } catch( Exception ex0 ) {}

		    try {
               if (customConnection!=null) customConnection.closeIfLocal();
            } catch (Exception ex) {}

		}
	}
	
  /**
   * Runs the delete statement repeatedly until it affects no more rows.
   * 
   * @param conn
   * @param sql
   */
  public static void deleteEfficientlyWithLimit(Connection conn, String sql) throws Exception
  {
    int cnt = 10000;

    PreparedStatement st = null;
    try
    {
      logger.log(Level.INFO, "ENTER: sql = " + sql);
      if (conn!=null && sql!=null && sql.length()>0)
      {
        st = conn.prepareStatement(sql);
        // cnt starts non-zero so the statement runs at least once, and the loop ends at the first
        // run that affects no rows. The statement must cap its own row count per run and must stop
        // matching rows it has already handled, or it never reaches 0. Nothing is committed here.
        while (cnt > 0) {
          cnt = st.executeUpdate();
        }
      }
      logger.log(Level.INFO, "EXIT:");
    } catch (Exception e) {
	  logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      throw e;
    }
    finally
    {
      try{ if (st!=null) st.close(); } catch( Exception ex0 )	{}
    }
  }
	  
  /**
   * Runs the update statement repeatedly until it affects no more rows.
   * 
   * @param conn
   * @param sql
   */
  public static void updateEfficientlyWithLimit(Connection conn, String sql) throws Exception
  {
    int cnt = 10000;
    PreparedStatement st = null;

    try
    {
      logger.log(Level.INFO, "ENTER: sql = " + sql);
      if (conn!=null && sql!=null && sql.length()>0)
      {
        st = conn.prepareStatement(sql);
        // Same rule as the delete loop: the update must stop matching rows it has already changed,
        // or the loop never ends.
        while (cnt > 0) {
           cnt = st.executeUpdate();
        }
      }
      logger.log(Level.INFO, "EXIT:");
    } catch (Exception e) {
	  logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	  throw e;  
    }
    finally
    {
      try{ if (st!=null) st.close(); } catch( Exception ex0 ) {}
    }
  }
  
	/**
	 * True if the exception message mentions a deadlock.
	 * 
	 * @param exception
	 * @return
	 */
	public boolean isDeadLockException(String exception) {
		
		if (exception == null) {
			return false;
		}
		
		// Case-sensitive: only the lower-case word matches.
		if (exception.indexOf("deadlock") != -1) {
			return true;
		} else  {
			return false;
		}
	}
  
  /**
   * Utility function to retrieve SQL privilege clause for table specified in voAlias
   * 
   * @param vo
   * @param voAlias
   * @param keyCol
   * @param checkPriv
   * @param bsession
   * @return
   */
  public static String getSQLPermissionClause(BaseValueObject vo, String voAlias, String keyCol, boolean checkPriv, Bsession bsession)
  {
    String sql="";
     
    // Unless all three hold, the result is "", so callers must not add a connector before an empty
    // clause.
    if (checkPriv && DataAccessHelper.usePrivilegesSQL(bsession, vo) && isSQLServer)
	{
	  // Access is granted by membership in group 1, or by a matching B_OBJ_SECURITY row. That row
	  // must be for the user, for one of the user's groups, or for nobody. Its bitmask must be odd
	  // (5 grants, 4 does not), and it must name this entity with either this object's id or a
	  // null id.
	  sql+="( "+
		"	EXISTS  "+ 
		"	( "+ 
		"		SELECT 1 FROM B_GROUP_USER gu  "+
		"		WHERE  "+
		"			gu.USER_ID="+bsession.getBuser().getUserId()+" AND  "+ 
		"			gu.GROUP_ID = "+1+       
		"	)  "+
		"	OR  "+
		"	EXISTS  "+
		"	( "+
		"		SELECT 1 FROM B_OBJ_SECURITY ep  "+
		"		WHERE  "+
		"			( "+
		"			ep.USER_ID="+bsession.getBuser().getUserId()+" or  "+
		"				(ep.USER_ID is NULL and ep.GROUP_ID is NULL) or  "+
		"				ep.GROUP_ID IN (SELECT gu.GROUP_ID FROM B_GROUP_USER gu WHERE gu.USER_ID="+bsession.getBuser().getUserId()+") "+
		"			) AND  "+
		"			( "+
		"				(ep.PERMISSION_BITMASK % 2)=1 "+
		"			) AND  "+
		"			( "+
		"			ep.OBJ_NAME='"+vo.getEntityName()+"'  "+
		"			) "+
		"			AND  "+
		"			( "+
		"				ep.OBJ_ID="+voAlias+"."+keyCol + " OR ep.OBJ_ID is null "+
		"			) "+
		"	) "+
		")";
	}
    // The clause refers to voAlias.keyCol, so the outer query must use that alias.
    return sql;
  }
  
	/**
	 * Checking data types compatibility
	 * 
	 * @param parentDataType
	 * @param childDataType
	 * @return
	 */
	public static boolean compatibleDataTypes( String parentDataType, String childDataType )
	{
		boolean returnVal = true;
		
		logger.log(Level.INFO, "ENTER: parentDataType = " + parentDataType + ", childDataType = " + childDataType);
		try {
			// Families are matched by substring, so "bigint" and "smallint" fall under INT and
			// "varchar" under CHAR. Decimal-like types match only by exact name. A parent type in
			// no family is compatible with anything.
			if ( parentDataType.toUpperCase().indexOf("INT") >= 0 || 
				 parentDataType.toUpperCase().indexOf("BIT") >= 0   )
			{
				if ( childDataType.toUpperCase().indexOf("INT") >= 0  || 
					 (childDataType.toUpperCase().indexOf("BIT") >= 0) )
				{ 
					//do nothing, compatible 
				} else {
					returnVal = false;
				}
			} else if (parentDataType.equalsIgnoreCase("real") || 
				       parentDataType.equalsIgnoreCase("double") || 
				       parentDataType.equalsIgnoreCase("decimal") || 
				       parentDataType.equalsIgnoreCase("numeric") || 
				       parentDataType.equalsIgnoreCase("float") ) {

	            if (childDataType.equalsIgnoreCase("real") || 
	  	            	childDataType.equalsIgnoreCase("double") || 
		            	childDataType.equalsIgnoreCase("decimal") || 
		            	childDataType.equalsIgnoreCase("numeric") || 
		            	childDataType.equalsIgnoreCase("float") ) {
	            	//do nothing, compatible 
	            } else {
	            	returnVal = false;
	            }
			} else if (parentDataType.toUpperCase().indexOf("CHAR") >= 0 ) {
				if ( childDataType.toUpperCase().indexOf("CHAR") >= 0  ) {
					//do nothing, compatible 
				} else {
					returnVal = false;
				}
			} else if (parentDataType.toUpperCase().indexOf("DATE") >= 0 || 
					   parentDataType.toUpperCase().indexOf("TIME") >= 0) {
				if ( childDataType.toUpperCase().indexOf("DATE") >= 0 || 
					 (childDataType.toUpperCase().indexOf("TIME") >= 0) ) {
					//do nothing, compatible 
				} else {
					returnVal = false;
				}
			} 
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ERROR checking data types: "+ e.getMessage());
		}

		logger.log(Level.INFO, "EXIT: parentDataType = " + parentDataType + ", childDataType = " + childDataType);
		return returnVal;
	}
	
    /**
     * Checks if the user is a security context user whose groups do not override
     * the user security context.
     * 
     * @param user : User that wants to run the EntityManager operation.
     * @return
     * @throws Exception
     */
    public static boolean isSecurityContextSpecialUser(Buser user) throws Exception {
    	boolean retValue = false;
    	Buser buser;
    	BgroupUser groupUser;
       	Bsession sysSession;

        logger.log(Level.FINE, "Enter");

    	try {
	    	// A null indicator counts as not set; only 1 qualifies.
	    	if (user.getSecurityContextUserInd()!=null && user.getSecurityContextUserInd().intValue() == 1) {
	    		retValue = true;

	    	    // The user is reloaded through the system session, not a caller session.
	    	    sysSession = getSystemUserSession();
		    	buser = adminFacade.getUser(user.getUserId(), true, sysSession);

		    	if (buser.getBgroupUsers()!=null) {
		    		for (Iterator<BgroupUser> iter = buser.getBgroupUsers().iterator(); iter.hasNext();) {
		    			groupUser = iter.next();
		    	    	if (groupUser.getBgroup().getOverrideUserSecCtxInd()!=null  &&
		    	    		groupUser.getBgroup().getOverrideUserSecCtxInd().intValue() == 1) {
		    	    	
		    	    		// One overriding group is enough, and this return skips the exit log.
		    	    		return false;
		    	    	}
		    		}
		    	}
	    	}
		} catch (Exception e) {
			throw e;
		}

        logger.log(Level.FINE, "Exit");
    	return retValue;
    }
    
    /**
     * Checks if the session user has groups with override user security context indicator
     * 
     * @param bsession : bsession that wants to run the EntityManager operation.
     * @return boolean - true If the group has the override user security context indicator
     * @throws Exception
     */
    public static boolean overwriteUserSecurityContext(Bsession bsession) throws Exception {

    	boolean overwriteUserSecContext=false;
    	
		// Groups are read with the caller's own session. A null list gives false.
		List<Bgroup> groupList = adminFacade.getUserGroupList(bsession.getBuser().getUserId(), bsession);
	    
	    if (groupList!=null) {
	    	for (Iterator<Bgroup> iter = groupList.iterator(); iter.hasNext();) {
	    		Bgroup group = iter.next();
	    		
	    		if (group.getOverrideUserSecCtxInd()!=null && group.getOverrideUserSecCtxInd().intValue()==1) {
	    			
	    			overwriteUserSecContext=true;
	    			break;
	    		}
	    	}
	    }
	    
    	return overwriteUserSecContext;
    }
}
