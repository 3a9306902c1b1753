/*
 * Pairs a Hibernate Session with a Query so both can be passed around together. The no-argument
 * constructor leaves both null until the setters fill them.
 */
package com.mitevan.epim.shared.model.extensions;

import org.hibernate.Query;
import org.hibernate.Session;

public class DBSessionObject 
{
	private Session session = null;
	private Query query = null;

	public DBSessionObject() {}

	public DBSessionObject(Session aSession, Query aQuery)
	{
		session = aSession;
		query = aQuery;
	}

	public void setSession(Session value) 
	{
		session = value;
	}
	
	public Session getSession() 
	{
		return session;
	}

	public void setQuery(Query value) 
	{
		query = value;
	}
	
	public Query getQuery() 
	{
		return query;
	}
	
}
