/*
 * Request body for updating a code set: the code set's basic fields, a list of per-entry changes
 * and a list of repository ids, each null until set, with a reflective toString.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

public class CodeSetUpdateDTO extends ResourceSupport{//ResourceSupport provides href property.
    /**
     * Typed as CodeSetBasicDTO, so a CodeSetDTO or CapabilityDTO instance also fits this field.
     */
    private CodeSetBasicDTO codeSet = null;
	private List<CodeSetDetailUpdateDTO> codeSetDetailUpdateList = null;
	/**
	 * Order and duplicates are kept as the caller's list gives them.
	 */
	private List<Long> repoIdList=null;
	
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    public CodeSetBasicDTO getCodeSet() {
        return codeSet;
    }

    public void setCodeSet(CodeSetBasicDTO codeSet) {
        this.codeSet = codeSet;
    }

	public List<Long> getRepoIdList() {
		return repoIdList;
	}

	public void setRepoIdList(List<Long> repoIdList) {
		this.repoIdList = repoIdList;
	}

	public List<CodeSetDetailUpdateDTO> getCodeSetDetailUpdateList() {
		return codeSetDetailUpdateList;
	}

	public void setCodeSetDetailUpdateList(
			List<CodeSetDetailUpdateDTO> codeSetDetailUpdateList) {
		this.codeSetDetailUpdateList = codeSetDetailUpdateList;
	}


}
