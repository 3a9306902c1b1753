/*
 * Hands out lists of long ids, one page at a time, from a query the caller supplies. On
 * PostgreSQL, a constructor copies the query's rows into an unlogged table named after the job id.
 * It then adds a generated sequential key, records the smallest key, and rewrites the statement to
 * select one key range. Each page reruns that statement for the next window of keys. On other
 * databases, executeQuery runs the query once and getNextPage reads up to pageSize rows from the
 * open result set, so executeQuery must come first; cleanUp ends the work and, on PostgreSQL,
 * drops the table.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.DataAccessHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A utility that assists with the vertical scaling of large queries.
 */
public class ItemIdPager {

	private PreparedStatement st;
	private ResultSet rs;
	/**
	 * Default page size, kept when the constructor is given zero or a negative size.
	 */
	private int pageSize_ = 200;
	/**
	 * On PostgreSQL, the lowest generated key of the next page; it moves forward by pageSize after
	 * each page.
	 */
	private long minId_ = 0;
	private long jobId_ = 0;
	
	/**
	 * Number of the caller's own placeholders; the two key-range bounds are bound after them, at
	 * positions numParams+1 and numParams+2.
	 */
	private int numParams_ = 0;
	
	private Connection conn_;
	
	
	public ItemIdPager(Connection conn, String query, int pageSize, long jobId) throws Exception {
		this(conn, query, pageSize, jobId, "ITEM_ID");
		
	}
	
	public ItemIdPager(Connection conn, String query, int pageSize, long jobId, String selectColName) throws Exception {
		jobId_ = jobId;
		conn_ = conn;
		if(pageSize > 0)
			pageSize_ = pageSize;
		
		if(DataAccessHelper.isPostgreSQL) {
			
			//First build the temp table, then page over it by its generated id
			
			PreparedStatement tmpStatement = null;
			ResultSet rs = null;
			
			try {
				// Putting the job id in the table name gives jobs with different ids different
				// tables; each step is committed before the next statement uses the table.
				String sql = new StringBuilder("CREATE UNLOGGED TABLE TMP_VALIDATION_TEST_").append(jobId).append(" as ").append(query).toString();
				
				tmpStatement = conn.prepareStatement(sql);
				tmpStatement.execute();
				conn.commit();
				tmpStatement.close();
				
				// The BIGSERIAL column numbers the copied rows so that pages can be cut by key
				// range.
				sql = new StringBuilder("ALTER table TMP_VALIDATION_TEST_").append(jobId).append(" add column THISID BIGSERIAL not null primary key").toString();
				tmpStatement = conn.prepareStatement(sql);
				tmpStatement.execute();
				conn.commit();
				tmpStatement.close();
				
				// The minimum is read rather than assumed, so the first window starts at the first
				// value the sequence produced; on an empty table min is NULL, getLong gives 0 and
				// minId stays 0.
				sql = new StringBuilder("select min(thisid) from TMP_VALIDATION_TEST_").append(jobId).toString();
				tmpStatement = conn.prepareStatement(sql);
				rs = tmpStatement.executeQuery();
				if(rs.next()) {
					long minIdValue = rs.getLong(1);
					minId_ = minIdValue;
				}
				conn.commit();
				tmpStatement.close();
				
				// The window is half-open: with minId 1 and pageSize 200, the first page covers
				// keys 1 to 200 and leaves out 201.
				query =  new StringBuilder("SELECT ")
							 .append(selectColName)
							 .append(" from TMP_VALIDATION_TEST_")
							 .append(jobId)
							 .append(" WHERE thisid >= ? ")
							 .append(" AND thisid < ?").toString();
				
				
			} catch (Exception e) {
				throw e;
			} finally {
				try { tmpStatement.close();} catch (Exception e2){}
			}
			
			
		}
		
		st = conn.prepareStatement(query);
	}
	
	/**
	 * Works like the other constructor but always selects ITEM_ID, and it records how many caller
	 * parameters come before the range bounds.
	 */
	public ItemIdPager(Connection conn, String query, int pageSize, int numParams, long jobId) throws Exception {
		conn_ = conn;
		jobId_ = jobId;
		
		if(pageSize > 0)
			pageSize_ = pageSize;
		
		if(DataAccessHelper.isPostgreSQL) {
			
			//First build the temp table, then page over it by its generated id
			
			PreparedStatement tmpStatement = null;
			
			try {
				String sql = new StringBuilder("CREATE UNLOGGED TABLE TMP_VALIDATION_TEST_").append(jobId).append(" as ").append(query).toString();
				
				tmpStatement = conn.prepareStatement(sql);
				tmpStatement.execute();
				conn.commit();
				tmpStatement.close();
				
				sql = new StringBuilder("ALTER table TMP_VALIDATION_TEST_").append(jobId).append(" add column THISID BIGSERIAL not null primary key").toString();
				tmpStatement = conn.prepareStatement(sql);
				tmpStatement.execute();
				conn.commit();
				tmpStatement.close();
				
				sql = new StringBuilder("select min(thisid) from TMP_VALIDATION_TEST_").append(jobId).toString();
				tmpStatement = conn.prepareStatement(sql);
				rs = tmpStatement.executeQuery();
				if(rs.next()) {
					long minIdValue = rs.getLong(1);
					minId_ = minIdValue;
				}
				conn.commit();
				tmpStatement.close();
				
				query =  new StringBuilder("SELECT ITEM_ID from TMP_VALIDATION_TEST_")
							 .append(jobId)
							 .append(" WHERE thisid >= ? ")
							 .append(" AND thisid < ?").toString();
				
				
			} catch (Exception e) {
				throw e;
			} finally {
				try { tmpStatement.close();} catch (Exception e2){}
			}
			
			
		}
		
		st = conn.prepareStatement(query);
		this.numParams_ = numParams;
	}
	
	public void executeQuery() throws Exception {
		
		if(DataAccessHelper.isPostgreSQL) {
			// getNextPagePostgres rebinds and reruns the statement itself, so on PostgreSQL the
			// first page call replaces this result set.
			int pIdx = numParams_ + 1;
			st.setLong(pIdx++, minId_);
			st.setLong(pIdx++, minId_ + pageSize_);
		}
		
		rs = st.executeQuery();
		
		
		
	}
	
	
	public ArrayList<Long> getNextPage() throws Exception {
		
		int count = 0;
		ArrayList<Long> myList = new ArrayList<Long>();
		
		if(DataAccessHelper.isPostgreSQL) {
			return getNextPagePostgres();			
		}
		
		boolean done = false;
		// Stops when the result set runs out or when pageSize ids have been gathered; an empty
		// list means no rows were left.
		while(!done) {
			if(this.rs.next()) {
				long itemId = rs.getLong(1);
				myList.add(new Long(itemId));
				count++;
			}else {
				done = true;
			}
			
			if(!done) {
				if(count >= pageSize_)
					done = true;
			}
		}
		
		return myList;
		
	}
	
	private ArrayList<Long> getNextPagePostgres() throws Exception {
		ArrayList<Long> myList = new ArrayList<Long>();
		
		int pIdx = numParams_ + 1;
		st.setLong(pIdx++, minId_);
		st.setLong(pIdx++, minId_ + pageSize_);
		
		rs = st.executeQuery();
		
		// Collects every row in the current key window; an empty list means no keys fell inside
		// it.
		while(rs.next()) {
			long itemId = rs.getLong(1);
			myList.add(new Long(itemId));
		}
		
		// The window moves forward even when this page came back empty.
		minId_ = (minId_ + pageSize_);
		
		return myList;
	}
	
	public PreparedStatement getStatement() {
		return st;
	}
	

	/**
	 * Closes the result set and the statement, ignoring errors, and on PostgreSQL then drops the
	 * job's table and commits.
	 */
	public void cleanUp() {
		if(rs != null) {
			try {rs.close();} catch(Exception e) {}
		}
		
		if(st != null) {
			try {st.close();} catch(Exception e) {}
		}
		
		if(DataAccessHelper.isPostgreSQL) {
						
			String sql = new StringBuilder("drop table TMP_VALIDATION_TEST_").append(jobId_).toString();
			
			PreparedStatement tmpStatement = null;
			
			try {
				
				tmpStatement = conn_.prepareStatement(sql);
				tmpStatement.execute();
				conn_.commit();
				tmpStatement.close();
				
			} catch (Exception e) {
				// failure to drop the temp table is ignored
			} finally {
				try { tmpStatement.close();} catch (Exception e2){}
			}
			

		}
	}
	
	
	
}
