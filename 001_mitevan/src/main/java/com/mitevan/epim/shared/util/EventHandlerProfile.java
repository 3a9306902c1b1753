/*
 * Serializable holder for one event handler's configuration: name, event type code, handler class
 * name, target repository and several flags. The constructor derives passInDBSessionInd, which is
 * true only when both the sync and pass-in strings equal "true" ignoring case. The trigger and
 * external-handler flags start false and change only through their setters.
 */
package com.mitevan.epim.shared.util;

import java.io.Serializable;

public class EventHandlerProfile implements Serializable{
	private String name;
	private Long eventTypeCode; 
	private String targetRepository;
	private String handlerClassName;
	/**
	 * Stored as text; isSyncEvent treats "true" in any case as sync, and anything else, including
	 * null, as not sync.
	 */
	private String eventSyncInd;
	private boolean passInDBSessionInd;
	private boolean triggerEnabled;
	private boolean allowExternalEventHandler;
	private boolean allowExternalEventLink;
	
	public EventHandlerProfile(){}
	
	/**
	 * handlerClassName comes before targetRepository here, unlike the field order. ("x", 5L, c, r,
	 * "TRUE", "true") sets passInDBSessionInd to true, while ("x", 5L, c, r, "false", "true")
	 * leaves it false.
	 */
	public EventHandlerProfile(String name, Long eventTypeCode, String handlerClassName, String targetRepository, String eventSyncInd, String passInDBSessionIndStr){
		this.name = name; 
		this.eventTypeCode = eventTypeCode; 
		this.targetRepository = targetRepository;
		this.handlerClassName = handlerClassName;
		this.eventSyncInd = eventSyncInd;
		this.passInDBSessionInd = false; // Default is false, will only be true for sync events
		if (passInDBSessionIndStr != null && passInDBSessionIndStr.equalsIgnoreCase("true")){
			if (eventSyncInd != null && eventSyncInd.equalsIgnoreCase("true")){
				this.passInDBSessionInd = true;
			}
		}	
	}
	public Long getEventTypeCode() {
		return eventTypeCode;
	}
	public void setEventTypeCode(Long eventTypeCode) {
		this.eventTypeCode = eventTypeCode;
	}
	public String getHandlerClassName() {
		return handlerClassName;
	}
	public void setHandlerClassName(String handlerClassName) {
		this.handlerClassName = handlerClassName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTargetRepository() {
		return targetRepository;
	}
	
	public void setTargetRepository(String targetRepository) {
		this.targetRepository = targetRepository;
	}
	
	public String getEventSyncInd() {
		return eventSyncInd;
	}
	public void setEventSyncInd(String eventSyncInd) {
		this.eventSyncInd = eventSyncInd;
	}

	public boolean isSyncEvent() {
		if(this.eventSyncInd!=null && this.eventSyncInd.equalsIgnoreCase("true")) return true;
		return false;
	}
	public boolean isPassInDBSessionInd() {
		return passInDBSessionInd;
	}
	/**
	 * Sets the flag directly, without the sync check the constructor applies.
	 */
	public void setPassInDBSessionInd(boolean passInDBSessionInd) {
		this.passInDBSessionInd = passInDBSessionInd;
	}

	public boolean isTriggerEnabled() {
		return triggerEnabled;
	}

	public void setTriggerEnabled(boolean triggerEnabled) {
		this.triggerEnabled = triggerEnabled;
	}

	public boolean isAllowExternalEventHandler() {
		return allowExternalEventHandler;
	}

	public void setAllowExternalEventHandler(boolean allowExternalEventHandler) {
		this.allowExternalEventHandler = allowExternalEventHandler;
	}

	public boolean isAllowExternalEventLink() {
		return allowExternalEventLink;
	}

	public void setAllowExternalEventLink(boolean allowExternalEventLink) {
		this.allowExternalEventLink = allowExternalEventLink;
	}
		
	/**
	 * Lists every field, including the four boolean flags.
	 */
	public String toString(){
		return new StringBuilder("EventHandlerProfile [name=").append(this.name)
				.append(", eventTypeCode=").append(this.eventTypeCode)
				.append(", targetRepository=").append(this.targetRepository)
				.append(", handlerClassName=").append(this.handlerClassName)
				.append(", eventSyncInd=").append(this.eventSyncInd)
				.append(", passInDBSessionInd=").append(this.passInDBSessionInd)
				.append(", triggerEnabled=").append(this.triggerEnabled)
				.append(", allowExternalEventHandler=").append(this.allowExternalEventHandler)
				.append(", allowExternalEventLink=").append(this.allowExternalEventLink)
				.append("]").toString();
	}

}
