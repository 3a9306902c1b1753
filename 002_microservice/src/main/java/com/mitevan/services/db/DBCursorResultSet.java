/*
 * Wraps a live JDBC result set and its statement so rows can be read one at a time while the
 * query's connection stays open. Column indexes are shifted by one to JDBC's 1-based numbering.
 * Call next before the first getString, and close when done.
 */
package com.mitevan.services.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Open cursor over the rows of a query, with values as text. Columns are counted from 0.
 */
public class DBCursorResultSet {
	private ResultSet resultSet;
	private PreparedStatement statement;
	private DBQuery query;

	public DBCursorResultSet(ResultSet resultSet, PreparedStatement statement, DBQuery query) {
		this.resultSet = resultSet;
		this.statement = statement;
		this.query = query;
	}

	public int getColumnCount() throws Exception {
		return resultSet.getMetaData().getColumnCount();
	}

	public String getColumnName(int column) throws Exception {
		// getColumnLabel gives the AS alias when the SQL has one; column 0 here is JDBC column 1.
		return resultSet.getMetaData().getColumnLabel(column + 1);
	}

	public String getString(int column) throws Exception {
		return resultSet.getString(column + 1);
	}

	public boolean next() throws Exception {
		return resultSet.next();
	}

	/**
	 * Closes the cursor and its statement; the connection stays with the query.
	 */
	public void close() {
		try {
			resultSet.close();
		} catch (Exception e) {
			System.out.println("DBCursorResultSet.close:  " + e.getMessage());
		}
		// The statement is closed in its own try, so it still closes when closing the result set
		// fails.
		try {
			statement.close();
		} catch (Exception e) {
			System.out.println("DBCursorResultSet.close:  " + e.getMessage());
		}
	}
}
