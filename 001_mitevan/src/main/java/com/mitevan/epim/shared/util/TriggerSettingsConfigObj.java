package com.mitevan.epim.shared.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trigger settings of a repository, read from and written to JSON of the shape
 * {"triggerProperties":[{...}]}. The repository id and name are never part of the JSON.
 */
public class TriggerSettingsConfigObj {

	/** The repositoryId. */
	private Long repositoryId = null;

	/** The repository name. */
	private String repositoryName = null;

	/** The enabled. */
	private boolean triggerEnabled = false;

	private boolean externalDBSessionIndicator = false;

	/** The external handler type. */
	private String externalHandlerType = null;

	/** The external handler sync. */
	private boolean externalHandlerSync = false;

	/** The external handler class name. */
	private String externalHandlerClassName = null;

	/**
	 * These two are never set from JSON. toJSONString writes true and false for their keys
	 * whatever these fields hold.
	 */
	private boolean allowExternalEventHandler = true;
	private boolean allowExternalEventLink = false;

	/**
	 * Constructs a new TriggerSettingsConfigObj.
	 */
	public TriggerSettingsConfigObj() {

	}

	/**
	 * Constructs a new TriggerSettingsConfigObj from its JSON string.
	 */
	public TriggerSettingsConfigObj(String jsonStr) {

		// A null or empty string leaves every field at its default.
		if (jsonStr == null || jsonStr.length() <= 0) {
			// things wil get initialized later
			return;
		}

		try {

			JSONObject wf = new JSONObject(jsonStr);

			// A missing "triggerProperties" key throws, and the empty catch leaves the defaults in
			// place.
			JSONArray arr = wf.getJSONArray("triggerProperties");
			JSONObject jsonObj = null;

			if (arr != null) {

				// Each element overwrites the same fields, so the last element wins. The handler type
				// and class name may be absent and are then null. Any other missing key stops parsing
				// at that point, and values already set are kept.
				for (int i = 0; i < arr.length(); i++) {

					// An element that is not a JSON object throws a ClassCastException, which the
					// empty catch swallows.
					jsonObj = (JSONObject) arr.get(i);
					
					if (jsonObj.getBoolean("triggerEnabled") == true) {
						setTriggerEnabled(true);
					} else {
						setTriggerEnabled(false);
					}

					setExternalDBSessionIndicator(jsonObj
							.getBoolean("externalDBSessionIndicator"));
					setExternalHandlerType(jsonObj
							.optString("externalHandlerType", null));
					setExternalHandlerSync(jsonObj
							.getBoolean("externalHandlerSync"));
					setExternalHandlerClassName(jsonObj
							.optString("externalHandlerClassName", null));
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Converts the instance to Json out put string.
	 * 
	 * @return the JSON string
	 */
	public String toJSONString() {

		// Writes a single-element array, which the constructor reads back. A null handler type or
		// class name drops its key, because org.json omits null values. Reading that JSON back
		// then leaves it null.
		JSONObject wf = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		final JSONObject finalObj = new JSONObject();

		wf.put("allowExternalEventHandler", true);
		// The key is written as "allowExternalEventLinks", which differs from the field name.
		wf.put("allowExternalEventLinks", false);
		wf.put("triggerEnabled", isTriggerEnabled());

		wf.put("externalDBSessionIndicator", isExternalDBSessionIndicator());
		wf.put("externalHandlerType", getExternalHandlerType());
		wf.put("externalHandlerSync", isExternalHandlerSync());
		wf.put("externalHandlerClassName", getExternalHandlerClassName());

		jsonArray.put(wf);
		finalObj.put("triggerProperties", jsonArray);
		return finalObj.toString();
	}

	/**
	 * returns the repositoryId.
	 * 
	 * @return the repositoryId
	 */
	public Long getRepositoryId() {
		return repositoryId;
	}

	/**
	 * Sets the repositoryId.
	 * 
	 * @param repositoryId
	 *            the repositoryId to set
	 */
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * returns the repositoryName.
	 * 
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Sets the repositoryName.
	 * 
	 * @param repositoryName
	 *            the repositoryName to set
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	/**
	 * returns the enabled.
	 * 
	 * @return the enabled
	 */
	public boolean isTriggerEnabled() {
		return triggerEnabled;
	}

	/**
	 * Sets the enabled.
	 * 
	 * @param enabled
	 *            the enabled to set
	 */
	public void setTriggerEnabled(boolean enabled) {
		this.triggerEnabled = enabled;
	}

	/**
	 * returns the externalHandlerType.
	 * 
	 * @return the externalHandlerType
	 */
	public String getExternalHandlerType() {
		return externalHandlerType;
	}

	/**
	 * Sets the externalHandlerType.
	 * 
	 * @param externalHandlerType
	 *            the externalHandlerType to set
	 */
	public void setExternalHandlerType(String externalHandlerType) {
		this.externalHandlerType = externalHandlerType;
	}

	/**
	 * returns the externalHandlerSync.
	 * 
	 * @return the externalHandlerSync
	 */
	public boolean isExternalHandlerSync() {
		return externalHandlerSync;
	}

	/**
	 * Sets the externalHandlerSync.
	 * 
	 * @param externalHandlerSync
	 *            the externalHandlerSync to set
	 */
	public void setExternalHandlerSync(boolean externalHandlerSync) {
		this.externalHandlerSync = externalHandlerSync;
	}

	/**
	 * returns the externalHandlerClassName.
	 * 
	 * @return the externalHandlerClassName
	 */
	public String getExternalHandlerClassName() {
		return externalHandlerClassName;
	}

	/**
	 * Sets the externalHandlerClassName.
	 * 
	 * @param externalHandlerClassName
	 *            the externalHandlerClassName to set
	 */
	public void setExternalHandlerClassName(String externalHandlerClassName) {
		this.externalHandlerClassName = externalHandlerClassName;
	}

	/**
	 * returns the allowExternalEventHandler.
	 * 
	 * @return the allowExternalEventHandler
	 */
	public boolean getAllowExternalEventHandler() {
		return allowExternalEventHandler;
	}

	/**
	 * Sets the allowExternalEventHandler.
	 * 
	 * @param allowExternalEventHandler
	 *            the allowExternalEventHandler to set
	 */
	public void setAllowExternalEventHandler(boolean allowExternalEventHandler) {
		this.allowExternalEventHandler = allowExternalEventHandler;
	}

	/**
	 * returns the allowExternalEventLink.
	 * 
	 * @return the allowExternalEventLink
	 */
	public boolean getAllowExternalEventLink() {
		return allowExternalEventLink;
	}

	/**
	 * Sets the allowExternalEventLink.
	 * 
	 * @param allowExternalEventLink
	 *            the allowExternalEventLink to set
	 */
	public void setAllowExternalEventLink(boolean allowExternalEventLink) {
		this.allowExternalEventLink = allowExternalEventLink;
	}

	public boolean isExternalDBSessionIndicator() {
		return externalDBSessionIndicator;
	}

	public void setExternalDBSessionIndicator(boolean externalDBSessionIndicator) {
		this.externalDBSessionIndicator = externalDBSessionIndicator;
	}

	@Override
	public String toString() {

		final StringBuilder builder = new StringBuilder();
		builder.append("TriggerSettingsConfigObj [repositoryId=");
		builder.append(this.repositoryId);
		builder.append(", repositoryName=");
		builder.append(this.repositoryName);
		builder.append(", triggerEnabled=");
		builder.append(this.triggerEnabled);
		builder.append(", externalHandlerType=");
		builder.append(this.externalHandlerType);
		builder.append(", externalHandlerSync=");
		builder.append(this.externalHandlerSync);
		builder.append(", externalHandlerClassName=");
		builder.append(this.externalHandlerClassName);
		builder.append(", allowExternalEventHandler=");
		builder.append(this.allowExternalEventHandler);
		builder.append(", allowExternalEventLink=");
		builder.append(this.allowExternalEventLink);
		builder.append(", externalDBSessionIndicator=");
		builder.append(this.externalDBSessionIndicator);
		builder.append("]");

		return builder.toString();
	}

}
