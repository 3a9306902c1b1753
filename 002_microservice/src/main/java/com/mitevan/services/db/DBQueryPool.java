/*
 * Hands out DBQuery objects that share one set of connection settings. Freed queries are reused
 * last in, first out, and a new one is made when none is free. Both methods are synchronized so
 * threads can share the pool.
 */
package com.mitevan.services.db;

import java.util.ArrayList;

/**
 * Pool of DBQuery objects, each holding one JDBC connection to the same database. No connection
 * is opened until a query runs.
 */
public class DBQueryPool {
	private String driver;
	private String url;
	private String userName;
	private String userPassword;
	private ArrayList<DBQuery> freeQueries = new ArrayList<DBQuery>();

	public DBQueryPool(String driver, String url, String userName, String userPassword) {
		this.driver = driver;
		this.url = url;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	/**
	 * A free query of the pool, or a new one when none is free.
	 */
	public synchronized DBQuery getQuery() {
		if (freeQueries.size() > 0)
			return freeQueries.remove(freeQueries.size() - 1);

		return new DBQuery(driver, url, userName, userPassword);
	}

	/**
	 * Gives the query back to the pool for the next caller.
	 */
	public synchronized void freeQuery(DBQuery query) {
		// Null and already-free queries are ignored, so freeing a query twice can't give it to two
		// later callers.
		if (query != null && !freeQueries.contains(query))
			freeQueries.add(query);
	}
}
