/*
 * Both values are set once by the constructor; with no getters or setters declared, code and type
 * cannot be read back through this class.
 */
package com.mitevan.epim.shared.catalog.util;

/**
 * Pairs a code with its type, one entry of a multi-valued code field parsed by
 * MultipleAttributeParser.
 */
public class CodeValueObject {
	private String code = null;
	private String type = null;
	
	public CodeValueObject(String code, String type){
		this.code = code;
		this.type = type;
	}
}
