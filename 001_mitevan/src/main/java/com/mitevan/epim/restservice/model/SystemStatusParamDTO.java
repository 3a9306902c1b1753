/*
 * Request body listing which system checks to run as strings, plus a string-to-string map named
 * epxInfo; both stay null unless set, and toString reflects over both.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SystemStatusParamDTO 
{
	private List<String> systemCheckList;
	private Map<String,String> epxInfo;

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	public List<String> getSystemCheckList() {
		return systemCheckList;
	}
	public void setSystemCheckList(List<String> systemCheckList) {
		this.systemCheckList = systemCheckList;
	}
	public Map<String, String> getEpxInfo() {
		return epxInfo;
	}
	public void setEpxInfo(Map<String, String> epxInfo) {
		this.epxInfo = epxInfo;
	}
	
}
