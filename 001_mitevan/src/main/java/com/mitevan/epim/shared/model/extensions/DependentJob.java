/*
 * Holds a job id and a control code and converts them to and from an org.json object keyed by
 * "jobId" and "ctrlCode". The constructors fall back to the default control code 3 whenever no
 * code is given, or the given one is null.
 */
package com.mitevan.epim.shared.model.extensions;

import org.json.JSONObject;

public class DependentJob
{
	public static final String JOB_ID = "jobId";
	public static final String CTRL_CODE = "ctrlCode";
	
	private static final Long defCtrlCode = new Long(3);
	
	private Long jobId = null;
	private Long ctrlCode = defCtrlCode;

	public DependentJob() 
	{
		// Nothing to set default
	}
	
	public DependentJob(Long jobId, Long controlCode)
	{
		this.jobId = jobId;
		this.ctrlCode = controlCode;
		if (this.ctrlCode == null)
			ctrlCode = defCtrlCode;
	}
	
	public DependentJob(JSONObject jsonObj)
	{
		if (jsonObj.has(JOB_ID))
		{
			try
			{
				// A missing or unreadable value leaves the field at its default (null id, code 3);
				// the exception is printed, not thrown, so construction always succeeds.
				jobId = new Long(jsonObj.getLong(JOB_ID));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (jsonObj.has(CTRL_CODE))
		{
			try
			{
				ctrlCode = new Long(jsonObj.getLong(CTRL_CODE));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (ctrlCode == null)
			ctrlCode = defCtrlCode;
	}
	
	public Long getJobId() {
		return jobId;
	}
	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}
	public Long getCtrlCode() {
		return ctrlCode;
	}
	
	/**
	 * Unlike the constructors, this setter stores null as given instead of restoring the default.
	 */
	public void setCtrlCode(Long ctrlCode) {
		this.ctrlCode = ctrlCode;
	}
	
	public JSONObject toJSONObject()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put(JOB_ID, this.jobId);
			jObj.put(CTRL_CODE, this.ctrlCode);
			return jObj;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
}
