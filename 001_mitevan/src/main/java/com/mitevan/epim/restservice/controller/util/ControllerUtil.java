/*
 * Resolves the input date and date-time patterns from server properties and keeps them in static
 * formats shared by all instances, handing callers copies; it also turns a requested page size
 * into a usable one. The first construction whose lookup succeeds fills each format, and later
 * constructions find it set and skip the lookup.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.model.BserverProperty;

import java.text.SimpleDateFormat;

public class ControllerUtil extends BaseUtil{

	private RestServiceUtil restUtil = new RestServiceUtil();
	
	private AdminFacade af_ = AdminFacade.getInstance();
	
	
	private static SimpleDateFormat inputDateFormat = null;
	private static SimpleDateFormat inputDateTimeFormat = null;
	
	
	
	public ControllerUtil()
	{
	    super();	
	    // A missing or blank property falls back to the built-in pattern; if the lookup or pattern
	    // throws, the format stays null and the next construction retries.
	    if ( inputDateFormat == null )
	    {	
	        try{
		    	BserverProperty serverProp = af_.getServerProperty("InputDateFormat", DataAccessHelper.getSystemUserSession());
		    	
		    	String dateFormat = null;
		    	
		    	if( serverProp != null && serverProp.getPropertyValue() != null && serverProp.getPropertyValue().trim().length() != 0)
		        {
		    		dateFormat = serverProp.getPropertyValue();
		        }
		    	else
		    	{
		    		dateFormat = "MM/dd/yyyy";
		    	}
		    	
		    	inputDateFormat = new SimpleDateFormat(dateFormat);
		    }catch (Exception ex)
		    {
		    	
		    }
	    }
	    
	    
	    if ( inputDateTimeFormat == null )
	    {	
	        try{
		    	BserverProperty serverProp = af_.getServerProperty("InputDateTimeFormat", DataAccessHelper.getSystemUserSession());
		    	String dateFormat = null;
		    	if( serverProp != null && serverProp.getPropertyValue() != null && serverProp.getPropertyValue().trim().length() != 0)
		        {
		    		dateFormat = serverProp.getPropertyValue();
		        }
		    	else
		    	{
		    		dateFormat = "MM/dd/yyyy HH:mm:ss";
		    	}
		    	
		    	inputDateTimeFormat = new SimpleDateFormat(dateFormat);
		    }catch (Exception ex)
		    {
		    	
		    }
	    }
	    
	}
	
	
	public static SimpleDateFormat getInputDateFormat() {
		// Cloning gives each caller its own SimpleDateFormat instead of one shared mutable
		// instance; returns null until a format is set.
		return inputDateFormat == null ? null : (SimpleDateFormat) inputDateFormat.clone();
	}


	/**
	 * Replaces the format for every instance and caller; constructions skip the lookup while it is
	 * non-null.
	 */
	public static void setInputDateFormat(SimpleDateFormat inputDateFormat) {
		ControllerUtil.inputDateFormat = inputDateFormat;
	}


	public static SimpleDateFormat getInputDateTimeFormat() {
		return inputDateTimeFormat == null ? null : (SimpleDateFormat) inputDateTimeFormat.clone();
	}


	public static void setInputDateTimeFormat(SimpleDateFormat inputDateTimeFormat) {
		ControllerUtil.inputDateTimeFormat = inputDateTimeFormat;
	}
	
	public int getPageSize(Long rowsPerPage) throws Exception
	{
		// Null or non-positive gives 50; the test uses intValue, so 4294967296 truncates to 0 and
		// also gives 50.
		if(rowsPerPage!=null && rowsPerPage.intValue() > 0)
		{
			return rowsPerPage.intValue();
		}
		else 
			{
			    return 50;
			}
	}
}
