/*
 * Both values are set once by the constructor; with no getters or setters declared, name and GLN
 * cannot be read back through this class.
 */
package com.mitevan.epim.shared.catalog.util;

/**
 * Pairs a name with its GLN, one entry of a multi-valued manufacturer field parsed by
 * MultipleAttributeParser.
 */
public class NameGLNObject {
	private String name = null;
	private String gln = null;
	
	public NameGLNObject(String name, String gln){
		this.name = name;
		this.gln = gln;
	}
}
