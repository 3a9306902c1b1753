/*
 * Supplies a Hibernate session. It prefers a session passed in, then the one DataAccessHelper
 * reports as current, and only otherwise opens one from the given factory. isLocalSession is set
 * only in that last case, so closeIfLocal closes sessions this object opened and leaves borrowed
 * ones open. Any exception while obtaining a session is printed and rethrown as a CatalogException
 * with its message.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.util.CatalogException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * This class is a wrapper for the Hibernate session.
 *
 */
public class CustomHibernateSession {

	private Session session = null;
	private boolean isLocalSession = false;
    
    public CustomHibernateSession( SessionFactory factory ) throws CatalogException
    {
    	try
    	{
    		session = DataAccessHelper.getCurrentSession();
    		if(session==null)
    		{
    			session = DataAccessHelper.getDBSession( factory );
    			isLocalSession = true;
    		}
    	}
	    catch( Exception e )
	    {
	    	e.printStackTrace();
	    	Object[] vargs = new Object[1];
	    	vargs[0] = e.getMessage();
			throw new CatalogException( "dataAccess", "dataAccess.session.error", vargs, e, null );
	    }
    }
    
    public CustomHibernateSession( SessionFactory factory, Session inSession ) throws CatalogException
    {
    	try
    	{
    		// A supplied session is never marked local, so closeIfLocal leaves it open for its
    		// owner.
    		if( inSession != null )
    			session = inSession;
    		else
    		{
    			session = DataAccessHelper.getCurrentSession();
        		if(session==null)
        		{
        			session = DataAccessHelper.getDBSession( factory );
        			isLocalSession = true;
        		}    			
    		}
    	}
	    catch( Exception e )
	    {
	    	e.printStackTrace();
	    	Object[] vargs = new Object[1];
	    	vargs[0] = e.getMessage();
			throw new CatalogException( "dataAccess", "dataAccess.session.error", vargs, e, null );
	    }
    }
    
    public void closeIfLocal() throws Exception
    {
        if(isLocalSession && session!=null)
        	session.close();
    }
    
    /**
     * True only when this object opened the session itself, which is the one case where
     * closeIfLocal closes it.
     */
    public boolean getIsLocalSession() {
    	return isLocalSession;
    }
    
    public Session getSession() {
    	return session;
    }
}
