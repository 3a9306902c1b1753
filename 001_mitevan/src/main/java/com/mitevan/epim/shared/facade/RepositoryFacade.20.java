package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryFacade extends BaseFacade {

	ProfileFacade profileFacade = ProfileFacade.getInstance() ; 

	/**
	 * Quotes only when needed: with alwaysQuote false a simple identifier such as ORDER_IDX comes
	 * back unchanged, while my idx comes back as "my idx". A name the driver cannot quote raises
	 * SQLException. Each call opens and closes its own Statement.
	 */
	private static String sqlIdentifier( Connection conn, String name ) throws SQLException {
		try (Statement s = conn.createStatement( )) {
			return s.enquoteIdentifier( name, false );
		}
	}

	/**
	 * called to generate composite indexes for a snapshot
	 * 
	 * @param masterRepositoryId
	 * @param conn
	 * @throws Exception
	 */
	private void constructSnapshotCompositeIndexes( Long masterRepositoryId,  Connection conn 
	) throws Exception {
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sql = "" ; 

		getLogger().log(Level.FINE, "Enter" );

		try {
			long ciId;
			String ciName;
			long fId;
			int colNum;
			String createSql;
			String dropSql;

			// drop and recreate every composite index defined for the repository
			sql = "SELECT COMPOSITE_INDEX_ID, NAME from B_COMPOSITE_INDEX where MASTER_REPOSITORY_ID = " + masterRepositoryId;
			st = conn.prepareStatement( sql );
			rs = st.executeQuery( );
			// Each composite index is dropped, rebuilt and committed on its own, so an exception
			// part way through leaves the earlier indexes already committed.
			while (rs.next( )) {
				ciId = rs.getLong( 1 );
				ciName = rs.getString( 2 );

				// The existence check lets an index that was never built be skipped without an
				// error.
				dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + sqlIdentifier( conn, ciName );
				st3 = conn.prepareStatement( dropSql );
				st3.setString( 1, ciName );
				st3.execute( );
				st3.close( );

				createSql = "CREATE INDEX " + sqlIdentifier( conn, ciName ) + " ON " + "B_SNAPSHOT_" + masterRepositoryId + " ( ";
				sql = "SELECT FORMAT_ATTR_ID from B_COMPOSITE_INDEX_ATTR where COMPOSITE_INDEX_ID = " + ciId
					+ " ORDER BY SEQUENCE_NUM";
				// SEQUENCE_NUM fixes the column order of the index. For example, attributes 12
				// then 7 on repository 5 give "CREATE INDEX X ON B_SNAPSHOT_5 ( F_12, F_7)".
				st2 = conn.prepareStatement( sql );
				rs2 = st2.executeQuery( );
				colNum = 0;
				while (rs2.next( )) {
					fId = rs2.getLong( 1 );
					if (colNum > 0) {
						createSql += ", ";
					}
					createSql += "F_" + fId;
					colNum++;
				}
				rs2.close( );
				st2.close( );
				createSql += ")";
				getLogger().log(Level.FINE, "\nSQL Statement: " + createSql );
				// With no attributes the index is still dropped and the commit still runs, but
				// nothing is created.
				if (colNum > 0) {
					st2 = conn.prepareStatement( createSql );
					st2.execute( );
					st2.close( );
				}
				conn.commit( );
			}
			rs.close( );
			st.close( );
		} catch (Exception e) {
			// Logged and rethrown, so the caller sees the failure after the finally block has
			// closed everything.
			getLogger().log(Level.SEVERE, "Exception: " + e.getMessage( ) );
			throw e;
		} finally {
			// Each close has its own try, so one failing close does not stop the others.
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st) {
					st.close( );
					st = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != rs2) {
					rs2.close( );
					rs2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st2) {
					st2.close( );
					st2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st3) {
					st3.close( );
					st3 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	private void dropSnapshotIndex( Long masterRepositoryId, String columnName, Connection conn, Bsession bsession ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement stmt = null, stmt2 = null;
		String sql = "";
		ResultSet rs = null;
		try {
			// Each database needs its own catalog query to find the indexes that cover the column.
			if (DataAccessHelper.isSQLServer) {
				sql = "select ind.name from sys.indexes ind"
					+ " inner join sys.index_columns ic on ind.object_id = ic.object_id and ind.index_id = ic.index_id "
					+ "    inner join sys.columns col on ic.object_id = col.object_id and ic.column_id = col.column_id "
					+ "inner join sys.tables t on ind.object_id = t.object_id where t.name=" + "'" + "B_SNAPSHOT_" + masterRepositoryId
					+ "'" + " and col.name=?";
				stmt = conn.prepareStatement( sql );
				stmt.setString( 1, columnName );
				rs = stmt.executeQuery( );
				while (rs.next( )) {
					String indx_name = rs.getString( 1 );
					// On SQL Server an index is dropped as table.index.
					String indx_sql = "drop index " + "B_SNAPSHOT_" + masterRepositoryId + "." + indx_name;
					stmt2 = conn.prepareStatement( indx_sql );
					stmt2.execute( );
					stmt2.close( );
				}
				stmt.close( );
			}
			else if( DataAccessHelper.isPostgreSQL)
			{
				String tabName = "B_SNAPSHOT_" + masterRepositoryId;

				// Unquoted table names are stored in lower case here, so both sides are compared
				// in lower case.
				sql = "select tablename, indexname, indexdef from pg_indexes where lower(tablename) = '" + tabName.toLowerCase() + "';";

				getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

				stmt = conn.prepareStatement( sql );
				rs = stmt.executeQuery( );
				while (rs.next( )) {
					rs.getString( 1 );
					String index_name = rs.getString( 2 );
					// Indexes are matched by name, not by column: any index whose name contains
					// the lower-cased column name is dropped.
					if( index_name.contains(columnName.toLowerCase()) )
					{
						String indx_sql = "drop index " + index_name;
						stmt2 = conn.prepareStatement( indx_sql );
						stmt2.execute( );
						stmt2.close( );
					}
				}

				stmt.close( );
			}
			else {
				// and oracle
				sql = "select index_name from dba_ind_columns where table_name=" + "'" + "B_SNAPSHOT_" + masterRepositoryId + "'"
					+ " and column_name = ?";
				getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

				stmt = conn.prepareStatement( sql );
				stmt.setString( 1, columnName );
				rs = stmt.executeQuery( );
				while (rs.next( )) {
					String indx_name = rs.getString( 1 );
					String indx_sql = "drop index " + indx_name;
					stmt2 = conn.prepareStatement( indx_sql );
					stmt2.execute( );
					stmt2.close( );
				}
				stmt.close( );
			}
		} catch (Exception e) {
			// Failures are logged at FINE and not rethrown, so the caller carries on.
			getLogger().log(Level.FINE, "\nSQL Statement: " + e.getMessage() );
		}
		finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
				if (null != stmt) {
					stmt.close( );
					stmt = null;
				}
				if (null != stmt2) {
					stmt2.close( );
					stmt2 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Drops an individual attribute in the Snapshot table
	 * 
	 * @param masterRepositoryId
	 * @param colName
	 * @throws Exception
	 */
	public void dropSnapshotColumn(Long masterRepositoryId, String colName ) throws Exception {

		CustomDbConnection customConnection = null ; 

		// Uses its own connection and commits only after the drop returns. Any failure ends the
		// call without a commit, and no exception reaches the caller.
		try {
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection() ; 

			dropSnapshotColumn(masterRepositoryId, colName, conn) ; 

			conn.commit( ) ; 

		} catch (Exception e ) { 
		}
		finally{ 
			try { 
				if( null != customConnection ) 
					customConnection.closeIfLocal() ; 

			}  catch (Exception e) {
			}
		} 
	}

	private void dropSnapshotColumn(Long masterRepositoryId, String colName, Connection conn ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement stmt = null;
		String sql = "";
		ResultSet rs = null;
		try {
			// The table name is built only from the numeric id, so only the column name goes
			// through quoting.
			sql = "ALTER TABLE " + "B_SNAPSHOT_" + masterRepositoryId + " DROP COLUMN " + sqlIdentifier( conn, colName ) ;
			stmt = conn.prepareStatement( sql );
			stmt.execute( ) ; 
			stmt.close( );
		} catch (Exception e) {
		}
		finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
				if (null != stmt) {
					stmt.close( );
					stmt = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Drops an individual attribute in the Snapshot Language tables
	 * 
	 * @param masterRepositoryId
	 * @param colName
	 * @throws Exception
	 */
	private void dropSnapshotLanguageColumn( Long masterRepositoryId, String colName, Connection conn, String langExt, Bsession bsession ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement stmt = null;
		String sql = "";
		ResultSet rs = null;
		try {
			// Hyphens in the language suffix become underscores. For example, repository 5 with
			// "en-US" gives B_SNAPSHOT_5_en_US, which stays unquoted because it is a simple
			// identifier.
			sql = "ALTER TABLE " + sqlIdentifier( conn, "B_SNAPSHOT_" + masterRepositoryId + "_" + langExt.replace("-", "_") ) + " DROP COLUMN " + sqlIdentifier( conn, colName ) ;
			stmt = conn.prepareStatement( sql );
			// A failed drop, for example when the language table lacks the column, is discarded so
			// the call returns normally.
			try {
				stmt.execute( ) ; 
				stmt.close( );
			}
			catch( Exception er ) {}

		} catch (Exception e) {
		}
		finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
				if (null != stmt) {
					stmt.close( );
					stmt = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	private void addSnapshotIndex(Long masterRepositoryId, BformatAttr fmtAttr,  Connection conn ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		ProfileFacade localProfileFacade = ProfileFacade.getInstance();  

		String fName = "F_" + fmtAttr.getFormatAttrId( ).longValue( );
		// if the column is a relational index column index it, otherwise let's not index it
		if( localProfileFacade.isFormatAttrRepoRelationalIndexColumn( masterRepositoryId, fmtAttr.getFormatAttrId())) {

			String sql = "CREATE INDEX SNAP_" +  masterRepositoryId + "_" + fName + " ON " + "B_SNAPSHOT_" + masterRepositoryId;

			if (DataAccessHelper.isSQLServer) {
				sql += " ( " + fName + " )";
			}
			else 
				if( DataAccessHelper.isPostgreSQL)
				{
					boolean isCaseInsensitiveIndex = profileFacade.isFormatAttrRepoPostgresCIRelationalIndexColumn(masterRepositoryId, fmtAttr.getFormatAttrId() ); 

					// Indexing lower(column) lets lower-cased lookups use the index on PostgreSQL.
					if( isCaseInsensitiveIndex ) { 
						sql += " using btree(lower(" + fName + "))"; 
					}
					else { 
						sql += " ( " + fName + " )";
					}

				}


			getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

			PreparedStatement stmt = conn.prepareStatement( sql );
			stmt.execute( );
			stmt.close( );
		}
		getLogger().log(  Level.FINE, "Exit" ); 
	}

	private void createSnapshotIndex( Long snapshotId, String indexName, List<BformatAttr> indexAttrList, List<String> messageList, Bsession session, Connection conn ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + snapshotId );

		indexName = "SNAP_" + snapshotId +"_" + indexName ; 

		String sql;
		PreparedStatement stmt = null;

		// A null or empty list does nothing and does not commit.
		if( indexAttrList != null && indexAttrList.size() != 0 ) { 
			String colStr = null;

			MasterRepositoryObject repoObj = getMasterRepository(snapshotId, session );

			HashMap<Long, BrepositoryFmtAttrMapping> snapshotHash = repoObj.getSnapshotFmtAttrMappingMap() ; 

			Iterator<BformatAttr> iter = indexAttrList.iterator();
			while (iter.hasNext()) {
				BformatAttr fmtAttr = iter.next();

				// Attributes missing from the snapshot mapping, or not indexable, are left out of
				// the column list.
				if( !snapshotHash.keySet().contains(fmtAttr.getFormatAttrId()))
					continue ; 

				if (!isFmtAttrIndexable(fmtAttr))
					continue ; 

				if (colStr == null) {
					colStr = "F_" + fmtAttr.getFormatAttrId().intValue();
					continue;
				}

				colStr += "," + "F_" + fmtAttr.getFormatAttrId().intValue();
			}

			// If every attribute was skipped, no index is created.
			if ( colStr == null )
				return;

			// The name is double-quoted, so its case is kept as given. For example, id 5 with name
			// Idx and attributes 12, 7 gives CREATE index "SNAP_5_Idx" ON B_SNAPSHOT_5 (F_12,F_7).
			sql = "CREATE index \"" + indexName +  "\" ON "
				+ "B_SNAPSHOT_" + snapshotId + " (" + colStr+")";

			getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

			stmt = conn.prepareStatement( sql );

			stmt.execute();

			// add the statement warning, if there is one, to the message list
			SQLWarning connectionWarning = stmt.getWarnings() ; 
			if( connectionWarning != null ) { 
				String warningMessage = connectionWarning.getMessage() ; 

				if( messageList != null ) { 
					messageList.add( warningMessage ) ; 
				}
			}


			stmt.close( );

			conn.commit( );

			getLogger().log(  Level.FINE, "Exit" ); 

			return ; 
		}
	}


	/**
	 * Drops and recreates the snapshot composite indexes that contain a particular attribute.
	 * 
	 * @param masterRepositoryId
	 * @param fmtAttr
	 * @param conn
	 * 
	 * @throws Exception
	 */
	private void addAnySnapshotCompositeIndexes_( Long masterRepositoryId, BformatAttr fmtAttr,  Connection conn 
	) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sql = "" ; 

		getLogger().log(  Level.FINE, "Enter" ); 

		try {
			long ciId;
			String ciName;
			long fId;
			int colNum;
			String createSql;
			String dropSql;

			// composite indexes of the repository that refer to this attribute
			sql = "SELECT COMPOSITE_INDEX_ID, NAME from B_COMPOSITE_INDEX " +
				"where MASTER_REPOSITORY_ID = " + masterRepositoryId + 
				" and COMPOSITE_INDEX_ID in (select COMPOSITE_INDEX_ID from B_COMPOSITE_INDEX_ATTR where " +
				"FORMAT_ATTR_ID = " + fmtAttr.getFormatAttrId().longValue() + ")" ; 

			st = conn.prepareStatement( sql );
			rs = st.executeQuery( );
			// Only composite indexes that include this attribute are rebuilt; the others are left
			// alone.
			while (rs.next( )) {
				ciId = rs.getLong( 1 );
				ciName = rs.getString( 2 );

				// The drop uses the stored name, while the create below uses the name returned by
				// getCompositeIndexName.
				dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + 
					"B_SNAPSHOT_" + masterRepositoryId + "." + sqlIdentifier( conn, ciName );

				st3 = conn.prepareStatement( dropSql );
				st3.setString( 1, ciName );
				st3.execute( );
				st3.close( );

				// create the newly generated name
				ciName = getCompositeIndexName( masterRepositoryId, ciName) ; 

				createSql = "CREATE INDEX " + sqlIdentifier( conn, ciName ) + " ON " + "B_SNAPSHOT_" + masterRepositoryId + " ( ";

				sql = "SELECT FORMAT_ATTR_ID from B_COMPOSITE_INDEX_ATTR where COMPOSITE_INDEX_ID = " + ciId
					+ " ORDER BY SEQUENCE_NUM";
				st2 = conn.prepareStatement( sql );
				rs2 = st2.executeQuery( );
				colNum = 0;
				while (rs2.next( )) {
					fId = rs2.getLong( 1 );
					if (colNum > 0) {
						createSql += ", ";
					}
					createSql += "F_" + fId;
					colNum++;
				}
				rs2.close( );
				st2.close( );
				createSql += ")";
				getLogger().log(Level.FINE, "\nSQL Statement: " + createSql );
				if (colNum > 0) {
					st2 = conn.prepareStatement( createSql );
					st2.execute( );
					st2.close( );
				}
				conn.commit( );
			}
			rs.close( );
			st.close( );
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Exception: " + e.getMessage( ) );
			throw e;
		} finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st) {
					st.close( );
					st = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != rs2) {
					rs2.close( );
					rs2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st2) {
					st2.close( );
					st2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st3) {
					st3.close( );
					st3 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Drops the snapshot composite indexes that contain a particular attribute.
	 * 
	 * @param masterRepositoryId
	 * @param fmtAttr
	 * @param conn
	 * 
	 * @throws Exception
	 */
	private void dropAnySnapshotCompositeIndexes_( Long masterRepositoryId, BformatAttr fmtAttr,  Connection conn 
	) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sql = "" ; 

		getLogger().log(  Level.FINE, "Enter" ); 

		try {
			String ciName;
			String dropSql;

			// composite indexes of the repository that refer to this attribute
			sql = "SELECT COMPOSITE_INDEX_ID, NAME from B_COMPOSITE_INDEX " +
				"where MASTER_REPOSITORY_ID = " + masterRepositoryId + 
				" and COMPOSITE_INDEX_ID in (select COMPOSITE_INDEX_ID from B_COMPOSITE_INDEX_ATTR where " +
				"FORMAT_ATTR_ID = " + fmtAttr.getFormatAttrId().longValue() + ")" ; 

			st = conn.prepareStatement( sql );
			rs = st.executeQuery( );
			// Indexes are only dropped here, with no rebuild, and each drop is committed on its
			// own.
			while (rs.next( )) {
				ciName = rs.getString( 2 );

				dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + 
					"B_SNAPSHOT_" + masterRepositoryId + "." + sqlIdentifier( conn, ciName );

				st3 = conn.prepareStatement( dropSql );
				st3.setString( 1, ciName );
				st3.execute( );
				st3.close( );
				
				conn.commit( );
			}
			rs.close( );
			st.close( );
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Exception: " + e.getMessage( ) );
			throw e;
		} finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st) {
					st.close( );
					st = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != rs2) {
					rs2.close( );
					rs2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st2) {
					st2.close( );
					st2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st3) {
					st3.close( );
					st3 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Builds the column definition of the snapshot's data last update date time.
	 * 
	 * @return
	 * @throws Exception
	 */
	private String constructSnapshotDataLastUpdateSql() throws Exception {

		// A leading space lets this fragment be appended straight after a preceding column
		// definition. DataAccessHelper maps DATETIME to the column type for the current database.
		String retVal =  " DATA_LAST_UPDATE_DATETIME " + DataAccessHelper.convertColumnDataType( "DATETIME" ) + 
		" NULL "
		; 

		return retVal ; 
	}
	
}
