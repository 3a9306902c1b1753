/*
 * Opens a Hibernate session from the shared factory at construction. Any exception is swallowed,
 * leaving the session, and possibly the factory, null, so callers must check both getters for
 * null.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DatabaseSessionObject {
	private SessionFactory factory1 = null;
	private Session dbSession = null;

	public DatabaseSessionObject() {
		try {
			factory1 = DataAccessManager.getFactory();
			dbSession = DataAccessHelper.getDBSession(factory1);
		}
		catch (Exception e) {
		}
	}
	
	public SessionFactory getSessionFactory() {
		return this.factory1;
	}
	
	public Session getSession() {
		return this.dbSession;
	}
}
