/*
 * Trigger settings: whether triggers are enabled, an external DB session indicator, and the type,
 * sync mode and class name of an external handler. Every field starts as false or null, so a new
 * instance has each flag off and no handler set until its setters run.
 */
package com.mitevan.epim.restservice.model;

public class TriggerPropertiesConfigDTO
{
	private boolean triggerEnabled = false;
	private boolean externalDBSessionIndicator = false;
	/**
	 * Handler type and class name are free strings; nothing here checks that they name anything or
	 * that they are set when triggerEnabled is true.
	 */
	private String externalHandlerType = null;
	private boolean externalHandlerSync = false;
	private String externalHandlerClassName = null;

	public boolean isTriggerEnabled() {
		return triggerEnabled;
	}

	public void setTriggerEnabled(boolean triggerEnabled) 
	{
		this.triggerEnabled = triggerEnabled;
	}

	public boolean isExternalDBSessionIndicator() {
		return externalDBSessionIndicator;
	}

	public void setExternalDBSessionIndicator(boolean externalDBSessionIndicator) 
	{
		this.externalDBSessionIndicator = externalDBSessionIndicator;
	}

	public String getExternalHandlerType() {
		return externalHandlerType;
	}

	public void setExternalHandlerType(String externalHandlerType) 
	{
		this.externalHandlerType = externalHandlerType;
	}

	public boolean isExternalHandlerSync() {
		return externalHandlerSync;
	}

	public void setExternalHandlerSync(boolean externalHandlerSync) 
	{
		this.externalHandlerSync = externalHandlerSync;
	}

	public String getExternalHandlerClassName() {
		return externalHandlerClassName;
	}

	public void setExternalHandlerClassName(String externalHandlerClassName) 
	{
		this.externalHandlerClassName = externalHandlerClassName;
	}
}
