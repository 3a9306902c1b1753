/*
 * Wraps a list of DependentJob objects and converts it to and from a JSON array string, each
 * element going through DependentJob's JSONObject constructor on the way in and toJSONObject on
 * the way out.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DependentJobList
{
	/**
	 * Stays null until a job is added, a list is set, or a non-empty array is parsed, so
	 * getDependentJobs can return null.
	 */
	private ArrayList<DependentJob> dependentJobs = null;

	public DependentJobList() 
	{
	}
	
	public DependentJobList(DependentJob dependentJob) 
	{
		addDependentJob(dependentJob);
	}
	
	public DependentJobList(String dependentJobListJsonStr)
	{
		if (dependentJobListJsonStr != null && !dependentJobListJsonStr.equals(""))
		{
			try
			{
				JSONArray dependentJobJsonArray = new JSONArray(dependentJobListJsonStr);
				// An empty array such as "[]" leaves the list null, and toJSONString returns null
				// for a null or empty list.
				if (dependentJobJsonArray != null && dependentJobJsonArray.length() > 0)
				{
					this.dependentJobs = new ArrayList<DependentJob>();
					JSONObject jsonObj = null;
					for (int i = 0; i < dependentJobJsonArray.length(); i++)
					{
						jsonObj = dependentJobJsonArray.getJSONObject(i); 
						dependentJobs.add(new DependentJob(jsonObj));
					}
				}
			}
			catch(Exception ex)
			{
				// Malformed JSON or a non-object element is printed and swallowed; jobs parsed
				// before the failing element stay in the list.
				ex.printStackTrace();
			}
		}
	}

	public String toJSONString()
	{
		try
		{
			if (dependentJobs != null && dependentJobs.size() > 0)
			{
				JSONArray dependentJobJsonArray = new JSONArray();
				DependentJob dJob = null;
				for (int i = 0; i < dependentJobs.size(); i++)
				{
					dJob = dependentJobs.get(i);
					dependentJobJsonArray.put(dJob.toJSONObject());
				}
				return dependentJobJsonArray.toString();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<DependentJob> getDependentJobs() {
		return dependentJobs;
	}

	public void setDependentJobs(ArrayList<DependentJob> dependentJobs) {
		this.dependentJobs = dependentJobs;
	}
	
	/**
	 * Creates the list on first use, which is what lets the single-job constructor work from the
	 * empty starting state.
	 */
	public void addDependentJob(DependentJob dependentJob)
	{
		if (this.dependentJobs == null)
			dependentJobs = new ArrayList<DependentJob>();
		dependentJobs.add(dependentJob);
	}
}
