package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Bproperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom property object wrapping a <code>Bproperty</code> together with error msgs
 * 
 */
public class CustomPropertyObject{

	private Bproperty property = null;
	private ArrayList<String> errorList = new ArrayList<String>();

	public Bproperty getProperty() {
		return property;
	}

	/**
	 * 
	 * @param property
	 */
	public void setProperty(Bproperty property) {
		this.property = property;
	}

	/**
	 * 
	 * @param error
	 */
	public void addErrorMsg(String error){
		errorList.add(error);
	}
	
	/**
	 * Returns the live list. clearErrorHash replaces the list, so a list fetched earlier keeps its
	 * old errors.
	 */
	public List<String> getErrorList(){
		return errorList;
	}
	
	public void clearErrorHash(){
		errorList = new ArrayList<String>();
	}
	
	/**
	 * The id is not used; any recorded error counts.
	 * 
	 * @param lookupSetId
	 * @return
	 */
	public boolean hasError(Long lookupSetId) {
		if((errorList != null) && (errorList.size() > 0))
			return true;
		
		return false;
	}		
	
}
