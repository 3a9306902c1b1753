/*
 * Gives facade classes their shared tools: the constructor looks up a facade logger, an I/O logger
 * and the environment manager, and subclasses reach them through protected getters. The logValue
 * overloads write labelled values to the facade logger.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.logging.Level;

public class BaseFacade 
{
	private EPIMLogger loggerFacade;
	private EPIMLogger loggerIO;
	private EnvironmentManager em;
	
	public BaseFacade()
	{
		loggerFacade = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
		loggerIO = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
		em = EnvironmentManager.getInstance();
	}
	

	protected EPIMLogger getLogger()
	{
		return loggerFacade;
	}
	

	protected EPIMLogger getIOLogger()
	{
		return loggerIO;
	}
	

	protected EnvironmentManager getEnvironmentMgr()
	{
		return em;
	}
	
	
	/**
	 * Writes "label: value", or "label is null" when the value is null. For example, label "count"
	 * with 5 gives "count: 5". Both overloads log only to the facade logger.
	 */
	protected void logValue (Level logLevel, String label, String value)
		throws Exception
	{
		if (value != null)
		{
			getLogger().log(logLevel, label + ": " + value);
		}
		else
		{
			getLogger().log(logLevel, label + " is null");
		}
	}
	
	
	protected void logValue (Level logLevel, String label, Long value)
		throws Exception
	{
		if (value != null)
		{
			getLogger().log(logLevel, label + ": " + value.toString());
		}
		else
		{
			getLogger().log(logLevel, label + " is null");
		}
	}
}
