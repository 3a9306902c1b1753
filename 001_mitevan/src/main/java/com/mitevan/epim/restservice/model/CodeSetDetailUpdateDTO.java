/*
 * One change to a code-set entry: an action and mode given as strings, a destination code, an
 * optional source code set id and the entry itself. It extends ResourceSupport directly, not
 * BaseDTO, so it carries links but no multi-language copy methods.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

public class CodeSetDetailUpdateDTO  extends ResourceSupport{//ResourceSupport provides href property.
    private String action=null; //action definition - add, remove, update, move
	private String mode=null; //action definition - append, insertBefore, insertAfter, moveAsSubnodeOf
	/**
	 * Code that the mode is applied relative to; neither it nor action or mode is validated here.
	 */
	private String destinationCode=null;
	
	/**
	 * Every field starts null, so an unset field cannot be told apart from one set to null.
	 */
	private Long sourceCodeSetId=null;
	
	/**
	 * Package-private, yet read and written through the getter and setter like the other fields.
	 */
	CodeSetDetailDTO codeSetDetail=null;
	
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    public Long getSourceCodeSetId() {
		return sourceCodeSetId;
	}

	public void setSourceCodeSetId(Long sourceCodeSetId) {
		this.sourceCodeSetId = sourceCodeSetId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}


	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getDestinationCode() {
		return destinationCode;
	}

	public void setDestinationCode(String destinationCode) {
		this.destinationCode = destinationCode;
	}

	public CodeSetDetailDTO getCodeSetDetail() {
		return codeSetDetail;
	}
	public void setCodeSetDetail(CodeSetDetailDTO codeSetDetail) {
		this.codeSetDetail = codeSetDetail;
	}
}
