/*
 * Holds the connection settings and SQL text for one database connection, which connect opens
 * lazily and reuses until close. executeQuery copies every row into a DBResultSet and releases its
 * statement at once. executeCursorQuery hands the open PreparedStatement to a DBCursorResultSet,
 * which the caller must close. Both pass the SQL through toDialect, which rewrites SQL Server
 * quoting when the URL is PostgreSQL. setSql must come before either query method.
 */
package com.mitevan.services.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * One JDBC connection and the SQL text to run on it. The connection is opened on first use and
 * reopened after close.
 */
public class DBQuery {
	private String driver;
	private String url;
	private String userName;
	private String userPassword;
	private Connection connection = null;
	private String sql = null;

	/**
	 * Only code in this package can construct one, such as DBQueryPool.getQuery.
	 */
	DBQuery(String driver, String url, String userName, String userPassword) {
		this.driver = driver;
		this.url = url;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Opens the connection unless it is open already.
	 */
	public void connect() throws Exception {
		if (connection == null || connection.isClosed()) {
			// Class.forName loads the driver class so that it registers itself with DriverManager
			// before the connection is requested.
			Class.forName(driver);
			connection = DriverManager.getConnection(url, userName, userPassword);
		}
	}

	/**
	 * Runs the SQL and reads all rows, all values as text.
	 */
	public DBResultSet executeQuery() throws Exception {
		connect();
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(toDialect(sql))) {
			ResultSetMetaData meta = rs.getMetaData();
			ArrayList<String> columns = new ArrayList<String>();
			for (int c = 1; c <= meta.getColumnCount(); c++)
				columns.add(meta.getColumnLabel(c));

			ArrayList<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				String[] row = new String[columns.size()];
				// Row arrays count from 0 and JDBC columns from 1, hence c + 1; SQL NULL values
				// stay null in the row.
				for (int c = 0; c < row.length; c++)
					row[c] = rs.getString(c + 1);
				rows.add(row);
			}
			return new DBResultSet(columns, rows);
		}
	}

	/**
	 * Runs the SQL and returns a cursor over its rows; the caller closes it.
	 */
	public DBCursorResultSet executeCursorQuery() throws Exception {
		connect();
		PreparedStatement ps = connection.prepareStatement(toDialect(sql));
		try {
			return new DBCursorResultSet(ps.executeQuery(), ps, this);
		} catch (Exception e) {
			ps.close();
			throw e;
		}
	}

	/**
	 * Closes the connection; the next query opens a new one.
	 */
	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			System.out.println("DBQuery.close:  " + e.getMessage());
		}
		// Setting the field to null even when close failed makes the next connect open a fresh
		// connection.
		connection = null;
	}

	/**
	 * The SQL of the services is written for SQL Server. On PostgreSQL the bracket-quoted names
	 * become double-quoted ones and, inside string literals, the LIKE escapes [[], [%] and [_]
	 * become [, \% and \_.
	 */
	private String toDialect(String text) {
		// Null SQL, a null URL or any other database returns the text unchanged.
		if (text == null || url == null || !url.startsWith("jdbc:postgresql:"))
			return text;

		StringBuilder out = new StringBuilder();
		boolean inLiteral = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Each quote flips the literal state. The doubled quote in 'it''s' flips it twice, so
			// the state is correct after it.
			if (ch == '\'') {
				inLiteral = !inLiteral;
				out.append(ch);
			} else if (inLiteral && ch == '[' && i + 2 < text.length() && text.charAt(i + 2) == ']'
					&& "[%_".indexOf(text.charAt(i + 1)) >= 0) {
				char escaped = text.charAt(i + 1);
				// For example, on PostgreSQL the text SELECT [Name] FROM t WHERE c LIKE 'a[%]b[[]'
				// becomes SELECT "Name" FROM t WHERE c LIKE 'a\%b['.
				out.append(escaped == '[' ? "[" : "\\" + escaped);
				i += 2;
			} else if (!inLiteral && (ch == '[' || ch == ']')) {
				out.append('"');
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
}
