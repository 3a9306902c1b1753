/*
 * Extends the basic import template with its list of template nodes and a repository id, and
 * declares its own typeCode, which the overridden accessors read and write.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ImportTemplateDTO extends ImportTemplateBasicDTO {
	/**
	 * Starts as an empty list, so getTemplateNodeList returns non-null until a caller sets null.
	 */
	private List <ImportTemplateNodeDTO> templateNodeList = new ArrayList<>();
	private Long repositoryId;
	private Long typeCode;
	
	public ImportTemplateDTO () {}

	@Override
	public String toString() {
		// Reflection also lists inherited fields, so both typeCode fields appear in the string.
		return ToStringBuilder.reflectionToString(this);
	}
	
	@Override
	public Long getTypeCode() {
		return typeCode;
	}

	@Override
	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

	public List<ImportTemplateNodeDTO> getTemplateNodeList() {
		return templateNodeList;
	}

	public void setTemplateNodeList(List<ImportTemplateNodeDTO> templateNodeList) {
		this.templateNodeList = templateNodeList;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

}
