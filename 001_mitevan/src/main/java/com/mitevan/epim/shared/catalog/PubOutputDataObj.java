/*
 * Pairs a design element with its mapping detail and a current string value. cleanData clears only
 * the value and keeps the pairing, so one instance can be reused for the next value.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubMappingDetail;

public class PubOutputDataObj {
	BdesignElement designElement = null;
	BpubMappingDetail mappingDetail = null;
	/**
	 * This field has package visibility, so classes in this package can read or replace the value
	 * without the accessors.
	 */
	String eleValue = null;

	public BdesignElement getDesignElement() {
		return designElement;
	}
	public void cleanData() {
		eleValue = null;
	}
	public void setDesignElement(BdesignElement designElement) {
		this.designElement = designElement;
	}
	public BpubMappingDetail getMappingDetail() {
		return mappingDetail;
	}
	public void setMappingDetail(BpubMappingDetail mappingDetail) {
		this.mappingDetail = mappingDetail;
	}
	public String getEleValue() {
		return eleValue;
	}
	public void setEleValue(String eleValue) {
		this.eleValue = eleValue;
	}
	
	
}
