/*
 * Gives subclasses one logger for the facade category and an EnvironmentManager to read settings
 * from, plus helpers that log a labelled value or note that it is null.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.logging.Level;

public class BaseUtil {
	
	private EPIMLogger loggerFacade = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	
	protected EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	
	protected EPIMLogger getLogger()
	{
		return loggerFacade;
	}
	
	
	/**
	 * Replaces the EnvironmentManager this instance reads through envMgr, in place of the shared
	 * one set at construction.
	 */
	public void setEnvMgr(EnvironmentManager envMgr) {
		this.envMgr = envMgr;
	}




	/**
	 * Writes "label: value", or "label is null" when value is null, at the given level.
	 */
	protected void logValue(Level logLevel,String label,String value) throws Exception
	{
		if(value != null)
		{
			this.getLogger().log(logLevel, label+": "+value);
		}
		else{
			this.getLogger().log(logLevel, label+" is null");
		}
	}
	
	protected void logValue(Level logLevel, String label,Long value) throws Exception
	{
		if(value != null)
		{
			this.getLogger().log(logLevel, label+": "+value.toString());
		}
		else{
			this.getLogger().log(logLevel, label+" is null");
		}
	}
	
}
