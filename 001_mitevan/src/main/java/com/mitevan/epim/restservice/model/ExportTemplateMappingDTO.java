/*
 * Describes one template mapping: a code value with its style map id, an optional extended node
 * value, a root flag and a list of ExportTemplateMappingDetailDTO entries. Through ResourceSupport
 * it carries hypermedia links, and its inherited equals compares only those links.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;

import org.springframework.hateoas.ResourceSupport;

public class ExportTemplateMappingDTO extends ResourceSupport {

	private Long templateMappingId;

	private Long styleMapId;

	private String codeValue;

	/**
	 * A primitive boolean that defaults to false, so an unset flag reads as false rather than
	 * null. Jackson exposes it through isRootInd as rootInd.
	 */
	private boolean rootInd = false;

	private String extendedNodeValue;

	/**
	 * Starts as null. The getter returns this same list, so callers must check for null, and any
	 * entries they add or remove change this object.
	 */
	private List<ExportTemplateMappingDetailDTO> mappingDetailList;

	public List<ExportTemplateMappingDetailDTO> getMappingDetailList() {
		return mappingDetailList;
	}

	public void setMappingDetailList(List<ExportTemplateMappingDetailDTO> mappingDetailList) {
		this.mappingDetailList = mappingDetailList;
	}

	public Long getTemplateMappingId() {
		return templateMappingId;
	}

	public void setTemplateMappingId(Long templateMappingId) {
		this.templateMappingId = templateMappingId;
	}

	public Long getStyleMapId() {
		return styleMapId;
	}

	public void setStyleMapId(Long styleMapId) {
		this.styleMapId = styleMapId;
	}

	public String getCodeValue() {
		return codeValue;
	}

	public void setCodeValue(String codeValue) {
		this.codeValue = codeValue;
	}

	public boolean isRootInd() {
		return rootInd;
	}

	public void setRootInd(boolean rootInd) {
		this.rootInd = rootInd;
	}

	public String getExtendedNodeValue() {
		return extendedNodeValue;
	}

	public void setExtendedNodeValue(String extendedNodeValue) {
		this.extendedNodeValue = extendedNodeValue;
	}

	
}
