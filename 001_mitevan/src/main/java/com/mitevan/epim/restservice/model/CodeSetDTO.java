/*
 * Full code set: the basic code-set fields from CodeSetBasicDTO plus the list of its detail
 * entries, with a reflective toString that also prints the inherited fields.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CodeSetDTO extends CodeSetBasicDTO {

	/**
	 * Stored by reference and null until set.
	 */
	private ArrayList<CodeSetDetailDTO> codeSetDetailList;
	
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
	public ArrayList<CodeSetDetailDTO> getCodeSetDetailList() {
		return codeSetDetailList;
	}
	public void setCodeSetDetailList(
			ArrayList<CodeSetDetailDTO> codeSetDetailList) {
		this.codeSetDetailList = codeSetDetailList;
	}

}
