/*
 * Carries one message as a repository name, repository id and action, each empty by default, plus
 * a list of detail objects. A caller either builds it with the constructors or fills it through
 * the setters, and then reads it through the getters.
 */
package com.mitevan.epim.shared.util;

import java.util.ArrayList;

/**
 * The top object of the message
 * 
 */
public class RecordMsgTopObj
{
	private String repoName						= "";
	private String repoId						= "";
	private String action						= "";
	/**
	 * The list starts empty, so the default constructor never leaves getItemList returning null,
	 * though setItemList(null) can.
	 */
	private ArrayList<RecordMsgDetailObj> itemList	= new ArrayList<RecordMsgDetailObj>();
	
	/**
	 * ctor
	 */
	public RecordMsgTopObj()
	{		
	}
	
	/**
	 * ctor
	 */
	public RecordMsgTopObj(String repoName, String repoId, String action)
	{
		this.repoName = repoName;
		this.repoId = repoId;
		this.action = action;
		itemList = new ArrayList<RecordMsgDetailObj>();		
	}

	/**
	 * ctor
	 */
	public RecordMsgTopObj(String repoName, String repoId, String action, ArrayList<RecordMsgDetailObj> recordMsgDetailList)
	{
		this.repoName = repoName;
		this.repoId = repoId;
		this.action = action;
		// The caller's list reference is stored as is, so later changes made through either
		// reference are visible to both.
		itemList = recordMsgDetailList;		
	}
	
	public String getRepoName()
	{
		return repoName;
	}

	public void setRepoName(String repoName)
	{
		this.repoName = repoName;
	}

	public String getRepoId()
	{
		return repoId;
	}

	public void setRepoId(String repoId)
	{
		this.repoId = repoId;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public ArrayList<RecordMsgDetailObj> getItemList()
	{
		// Returns the live list, so adding or removing items here changes this message.
		return itemList;
	}

	public void setItemList(ArrayList<RecordMsgDetailObj> itemList)
	{
		this.itemList = itemList;
	}
	
	
	
}
