package com.mitevan.epim.restservice.model;

import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A workflow task whose user and group maps decide, in isActiveForUser, who sees it.
 */
public class EPXTaskDTO extends BaseDTO
{
	private String taskId = null;
	private String taskName = null;
	private String flowName = null;
	private String startingPoint = null;
	private String workItemName = null;
	private String workItemDescription = null;
	/**
	 * These maps are created here and no setter replaces them, so they are never null.
	 */
	private OrderedHashMap<String, String> propMap = new OrderedHashMap<String, String>();
	private HashMap<String, String> userMap = new HashMap<String, String>();
	private HashMap<String, String> groupMap = new HashMap<String, String>();
	
	public EPXTaskDTO(String taskId, String taskName, String flowName,
			String startingPoint, String workItemName, String workItemDescription)
	{
		this.taskId = taskId;
		this.taskName = taskName;
		this.flowName = flowName;
		this.startingPoint = startingPoint;
		this.workItemName = workItemName;
		this.workItemDescription = workItemDescription;
		
	}

	/**
	 * @return the taskId
	 */
	public String getTaskId()
	{
		return taskId;
	}

	/**
	 * @param taskId
	 *            the taskId to set
	 */
	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName()
	{
		return taskName;
	}

	/**
	 * @param taskName
	 *            the taskName to set
	 */
	public void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	/**
	 * @return the flowName
	 */
	public String getFlowName()
	{
		return flowName;
	}

	/**
	 * @param flowName
	 *            the flowName to set
	 */
	public void setFlowName(String flowName)
	{
		this.flowName = flowName;
	}

	/**
	 * @return the startingPoint
	 */
	public String getStartingPoint()
	{
		return startingPoint;
	}

	/**
	 * @param startingPoint
	 *            the startingPoint to set
	 */
	public void setStartingPoint(String startingPoint)
	{
		this.startingPoint = startingPoint;
	}

	/**
	 * @return the workItemName
	 */
	public String getWorkItemName()
	{
		return workItemName;
	}

	/**
	 * @param workItemName
	 *            the workItemName to set
	 */
	public void setWorkItemName(String workItemName)
	{
		this.workItemName = workItemName;
	}

	/**
	 * @return the workItemDescription
	 */
	public String getWorkItemDescription()
	{
		return workItemDescription;
	}

	/**
	 * @param workItemDescription
	 *            the workItemDescription to set
	 */
	public void setWorkItemDescription(String workItemDescription)
	{
		this.workItemDescription = workItemDescription;
	}

	/**
	 * @return the propMap
	 */
	public OrderedHashMap<String, String> getPropMap()
	{
		return propMap;
	}
	
	/**
	 * @param key, value
	 */
	public void setPropMap(String key, String value)
	{
		this.propMap.put(key, value);
	}
	
	/**
	 * @return the userMap
	 */
	public HashMap<String, String> getUserMap()
	{
		return userMap;
	}
	
	/**
	 * @param userName
	 */
	public void setUserMap(String userName)
	{
		this.userMap.put(userName,userName);
	}
	
	/**
	 * @return the groupMap
	 */
	public HashMap<String, String> getGroupMap()
	{
		return groupMap;
	}
	
	/**
	 * @param groupName
	 */
	public void setGroupMap(String groupName)
	{
		this.groupMap.put(groupName,groupName);
	}

	/*
	 * Checks the given user and groups against the task's user and group maps.
	 * Returns true if the task is active for the user.
	 */
	public boolean isActiveForUser(String user, ArrayList<Bgroup> groupList) {

		if (user == null) {
			return false;
		}
		// Check if either the user or group specific attribute is set.
		if ((userMap == null || userMap.size() == 0)
				&& (groupMap == null || groupMap.size() == 0)) {
			return true;
		}

		// Check users
		if (userMap.containsKey(user)
				|| user.equalsIgnoreCase("system")) {
			return true;
		}

		// Check groups
		if (groupList != null) {
			Iterator iterator = groupList.iterator();
			Bgroup group;
			while (iterator.hasNext()) {
				group = (Bgroup) iterator.next();
				// Entries with a null group, name or id are skipped instead of failing the check.
				if ((group == null) || (group.getName() == null)
						|| (group.getGroupId() == null)) {
					continue;
				}

				// Group id 1 passes even when groupMap is empty, e.g. a task restricted only to
				// users.
				if (group.getGroupId() == 1 || groupMap.containsKey(group.getName())) {
					return true;
				}
			}
			return false;
		} else {
			// Once the user check has failed, a null group list means the task is not active.
			return false;
		}
	}
}
