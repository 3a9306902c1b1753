package com.mitevan.epim.shared.util;

import java.io.Serializable;

/**
 * Holds information about exactly one event handler
 *
 */
public class EventhandlerProfileAMQP implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private Long eventTypeCode;

	private String targetRepository;

	private String handlerClassName;

	private String eventSyncInd;
	/*
	 * indicates whether this event handler requires a DB session to be passed in
	 */
	private boolean passInDBSessionInd;

	/*
	 * indicates whether a DB trigger is enabled for this event
	 */
	private boolean triggerEnabled;

	/*
	 * indicates that this event handler is external to the facade server
	 */
	private boolean allowExternalEventHandler;

	/*
	 * indicates whether an "event link" is allowed for this event to support an
	 * external event handler
	 */
	private boolean allowExternalEventLink;

	/**
	 * All strings start null and all flags false; callers fill them in through the setters.
	 */
	public EventhandlerProfileAMQP() {
		super();
	}

	/**
	 * Constructor with initial attributes passed in. The DB session is only
	 * passed in for synchronous events.
	 *
	 * @param name
	 * @param eventTypeCode
	 * @param handlerClassName
	 * @param targetRepository
	 * @param eventSyncInd
	 * @param passInDBSessionIndStr
	 */
	public EventhandlerProfileAMQP(String name, Long eventTypeCode, String handlerClassName, String targetRepository,
			String eventSyncInd, String passInDBSessionIndStr) {
		this.name = name;
		this.eventTypeCode = eventTypeCode;
		this.targetRepository = targetRepository;
		this.handlerClassName = handlerClassName;
		this.eventSyncInd = eventSyncInd;
		// The DB-session flag becomes true only when both passInDBSessionIndStr and eventSyncInd
		// equal "true", ignoring case. Null or any other text leaves it false. For example
		// ("TRUE", "true") gives true, but ("true", "false") gives false.
		this.passInDBSessionInd = false;
		if (passInDBSessionIndStr != null && passInDBSessionIndStr.equalsIgnoreCase("true")) {
			if (eventSyncInd != null && eventSyncInd.equalsIgnoreCase("true")) {
				this.passInDBSessionInd = true;
			}
		}
	}

	/**
	 * @return the eventTypeCode
	 */
	public Long getEventTypeCode() {
		return eventTypeCode;
	}

	/**
	 * @param eventTypeCode
	 *            the eventTypeCode to set
	 */
	public void setEventTypeCode(Long eventTypeCode) {
		this.eventTypeCode = eventTypeCode;
	}

	/**
	 * @return the handlerClassName
	 */
	public String getHandlerClassName() {
		return handlerClassName;
	}

	/**
	 * @param handlerClassName
	 *            the handlerClassName to set
	 */
	public void setHandlerClassName(String handlerClassName) {
		this.handlerClassName = handlerClassName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the targetRepository
	 */
	public String getTargetRepository() {
		return targetRepository;
	}

	/**
	 * @param targetRepository
	 *            the targetRepository to set
	 */
	public void setTargetRepository(String targetRepository) {
		this.targetRepository = targetRepository;
	}

	public String getEventSyncInd() {
		return eventSyncInd;
	}

	/**
	 * Changing the sync flag here does not recompute passInDBSessionInd from it.
	 */
	public void setEventSyncInd(String eventSyncInd) {
		this.eventSyncInd = eventSyncInd;
	}

	/**
	 * Only a case-insensitive "true" counts as synchronous. Null, "yes" or "1" all count as
	 * asynchronous.
	 */
	public boolean isSyncEvent() {
		if (eventSyncInd != null) {
			if (eventSyncInd.equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	public boolean isPassInDBSessionInd() {
		return passInDBSessionInd;
	}

	/**
	 * Unlike the constructor, this setter does not check eventSyncInd, so it can set the flag on
	 * an asynchronous profile.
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

	@Override
	public String toString() {
		return "EventHandlerProfile [name=" + name + ", eventTypeCode=" + eventTypeCode + ", targetRepository="
				+ targetRepository + ", handlerClassName=" + handlerClassName + ", eventSyncInd=" + eventSyncInd
				+ ", passInDBSessionInd=" + passInDBSessionInd + ", triggerEnabled=" + triggerEnabled
				+ ", allowExternalEventHandler=" + allowExternalEventHandler + ", allowExternalEventLink="
				+ allowExternalEventLink + "]";
	}

}
