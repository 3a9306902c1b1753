/*
 * Holds a UPC code and its type as a mutable pair of strings, both null until set.
 */
package com.mitevan.epim.shared.catalog.util;

public class UPCTypeCode {
	private String upcCode = null;
	private String upcType = null;
	
	public UPCTypeCode(){
	}
	
	public UPCTypeCode(String upcCode, String upcType){
		this.upcCode = upcCode;
		this.upcType = upcType;
	}

	public String getUpcCode() {
		return upcCode;
	}

	public void setUpcCode(String upcCode) {
		this.upcCode = upcCode;
	}

	public String getUpcType() {
		return upcType;
	}

	public void setUpcType(String upcType) {
		this.upcType = upcType;
	}
	
	
}
