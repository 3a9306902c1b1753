/*
 * Wraps a BpltRmtTable with an int status and a description held beside the entity. They start as
 * 0 and null and are changed only through their setters.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BpltRmtTable;

/**
 * Custom RMT table class wrapping the <code>BpltRmtTable</code> entity
 * 
 */
public class CustomPltRmtTable{

	private BpltRmtTable bpltRmtTable = null;
	private int status = 0;
	private String description = null;
	
	/**
	 * 
	 * @param pltRmtTable
	 */
	public CustomPltRmtTable(BpltRmtTable pltRmtTable){
		this.bpltRmtTable = pltRmtTable;
	}
	
	/**
	 * 
	 * @return the bpltRmtTable
	 */
	public BpltRmtTable getPltRmtTable() {
		return bpltRmtTable;
	}
	
	public int getStatus(){
		return status;
	}
	public void setStatus(int inStatus){
		status = inStatus;
	}
	
	public String getDescription(){
		return description;
	}
	public void setDescription(String desc){
		description = desc;
	}
}
