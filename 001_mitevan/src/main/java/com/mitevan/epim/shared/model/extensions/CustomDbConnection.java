/*
 * Supplies a JDBC connection, reusing the one DataAccessHelper reports as current and opening a
 * new one only when there is none, in which case isLocal is set. closeIfLocal asks
 * DataAccessHelper to close only in that case. A failure is rethrown as a CatalogException
 * carrying its message.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.util.CatalogException;

import java.sql.Connection;

/**
 * This class is a wrapper for the JDBC connection.
 *
 */
public class CustomDbConnection {

	private Connection conn = null;
	private boolean isLocal = false;
    
	public CustomDbConnection() throws CatalogException
	{
		try {
			conn = DataAccessHelper.getCurrentConnection();
			if(conn==null) {
				conn = DataAccessHelper.openConnection();
				isLocal=true;
			}
		}
		catch (Exception e) {
	    	Object[] vargs = new Object[1];
	    	vargs[0] = e.getMessage();
			throw new CatalogException( "dataAccess", "dataAccess.session.error", vargs, e, null );
		}
	}

	public void closeIfLocal() throws Exception {
		if (isLocal && conn != null)
			DataAccessHelper.closeConnection();
	}
	
	public Connection getConnection() {
		return conn;
	}
}
