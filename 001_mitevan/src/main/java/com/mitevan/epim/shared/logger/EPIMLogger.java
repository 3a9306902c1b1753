/*
 * Binds a logger to one file handler and a starting level, and adds shortcuts that log a throwable
 * or a parameterised message at a fixed level. For a CatalogException, the nested messages are
 * logged as a separate record before the record carrying the throwable itself.
 */
package com.mitevan.epim.shared.logger;

import com.mitevan.epim.shared.util.CatalogException;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EPIMLogger extends Logger
{
    public EPIMLogger( String name, FileHandler fh, Level logLevel )
    {
		// A null resource bundle means message strings are logged as given, without localisation
		// lookup.
		super( name, null );

        addHandler( fh );

		setLevel(logLevel);
	}

	protected EPIMLogger(String name, String resourceBundleName)
	{
		super(name, resourceBundleName);
	}

	@Override
	public void severe(String msg)
	{
		log(Level.SEVERE, msg);
	}

	@Override
	public void fine(String msg)
	{
		log(Level.FINE, msg);
	}

	public void severe(Throwable thrown)
	{
		if(thrown instanceof CatalogException)
		{
			CatalogException cEx = (CatalogException)thrown;
			log(Level.SEVERE, cEx.getNestedMessages());
		}
		log(Level.SEVERE, "", thrown);
	}

	public void severe(String msg, Throwable thrown)
	{
		if(thrown instanceof CatalogException)
		{
			CatalogException cEx = (CatalogException)thrown;
			// Here the nested messages become the single parameter substituted into msg. The
			// following record drops msg and logs an empty message with the throwable.
			log(Level.SEVERE, msg, cEx.getNestedMessages());
		}
		log(Level.SEVERE, "", thrown);
	}

	public void severe(String msg, Object[] params)
	{
		log(Level.SEVERE, msg, params);
	}

	public void warning(Throwable thrown)
	{
		if(thrown instanceof CatalogException)
		{
			CatalogException cEx = (CatalogException)thrown;
			log(Level.WARNING, cEx.getNestedMessages());
		}
		log(Level.WARNING, "", thrown);
	}

	public void warning(String msg, Object[] params)
	{
		log(Level.WARNING, msg, params);
	}

	public void info(String msg, Object[] params)
	{
		log(Level.INFO, msg, params);
	}
}
