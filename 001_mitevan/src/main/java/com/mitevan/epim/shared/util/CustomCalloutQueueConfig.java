package com.mitevan.epim.shared.util;

import java.util.ArrayList;

/**
 * This object is used to pass in the custom callout queue configuration data
 */
public class CustomCalloutQueueConfig {

	public static final String MSG_QUEUE_TYPE_PUBLICATION = "pubTypeQueue";
	public static final String MSG_QUEUE_TYPE_REPOSITORY = "repoTypeQueue";
	
	/**
	 * A new config is disabled ("0"), has an empty name, is of publication type and has an empty
	 * method list.
	 */
	private String enabledInd = "0";
	private String msgQueueName = "";
	private String msgQueueType = MSG_QUEUE_TYPE_PUBLICATION;
	private ArrayList<String> selMethodList = new ArrayList<String>();

	
	/**
	 * Default constructor
	 */
	public CustomCalloutQueueConfig() {
	}

	/**
	 * Constructor
	 * @param enabledInd String configuration flag
	 * @param msgQueueName String name of message queue configuration
	 * @param msgQueueType String type of message queue configuration object type
	 * @param selMethodList ArrayList<String> list of callout methods
	 */
	public CustomCalloutQueueConfig(String enabledInd, String msgQueueName, String msgQueueType, ArrayList<String> selMethodList) {
		super();
		this.enabledInd = enabledInd;
		this.msgQueueName = msgQueueName;
		this.msgQueueType = msgQueueType;
		// The caller's list is kept as given, so later changes to it show up here.
		this.selMethodList = selMethodList;
	}

	public String getEnabledInd() {
		return enabledInd;
	}

	public void setEnabledInd(String enabledInd) {
		this.enabledInd = enabledInd;
	}

	public String getMsgQueueName() {
		return msgQueueName;
	}

	public void setMsgQueueName(String msgQueueName) {
		this.msgQueueName = msgQueueName;
	}

	public String getMsgQueueType() {
		return msgQueueType;
	}

	public void setMsgQueueType(String msgQueueType) {
		this.msgQueueType = msgQueueType;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this config.
	 */
	public ArrayList<String> getSelMethodList() {
		return selMethodList;
	}

	public String[] getSelMethods() {
		// A null or empty list gives null rather than an empty array.
		String[] selMethods = null;
		
		if (selMethodList != null && selMethodList.size() > 0) {
			selMethods = new String[selMethodList.size()];
			
			for (int i = 0; i < selMethodList.size(); i++) {
				selMethods[i] = selMethodList.get(i);
			}
		}
		
		return selMethods;
	}
	
	public void setSelMethodList(ArrayList<String> selMethodList) {
		this.selMethodList = selMethodList;
	}
	
}
