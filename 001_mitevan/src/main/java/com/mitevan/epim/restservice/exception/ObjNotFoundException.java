/*
 * Checked exception whose constructors build a not-found message from an object type plus what
 * identifies it: a numeric ID, a named value, or a parent given by type and either ID or name.
 * Each constructor only formats text and hands it to Exception, and nothing else is stored, so
 * callers must read getMessage() for the details.
 */
package com.mitevan.epim.restservice.exception;

import java.io.Serializable;

/**
* Exception class to throw exception for object not found
*
*/
public class ObjNotFoundException extends Exception implements Serializable{
	
	public ObjNotFoundException() {
		super();
	}
	
	/**
	 * For example, ("Attribute", 5L) gives "Attribute not found for ID 5"; a null ID is
	 * concatenated as the text null.
	 */
	public ObjNotFoundException(String objType, Long objId) {
		super(objType + " not found for ID " + objId);
	}
	
	public ObjNotFoundException(String objType, String valueName) {
		super(objType + " not found for " + valueName);
	}
	
	public ObjNotFoundException(String objType, String valueName, String objValue) {
		super(objType + " not found for " + valueName + " '" + objValue + "'");
	}
	
	public ObjNotFoundException(String objType, String parentType, Long parentId) {
		super(objType + " not found for " + parentType + " with ID " + parentId);
	}
	
	public ObjNotFoundException(String objType, Long objId, String parentType, Long parentId) {
		super(objType + " for ID " + objId + " not found under " + parentType + " with ID " + parentId);
	}
	
	public ObjNotFoundException(String objType, Long objId, String parentType) {
		super(objType + " for ID " + objId + " not found in " + parentType);
	}
	
	public ObjNotFoundException(String objType, Long objId, String parentType, String parentObjName) {
		super(objType + " not found for ID " + objId + " in " + parentType + "'" + parentObjName + "'");
	}
	
	/**
	 * The four-argument overloads differ only in whether the second and fourth arguments are
	 * String or Long, so the static argument types pick the wording.
	 */
	public ObjNotFoundException(String objType, String objName, String parentType, Long parentObjId) {
		super(objType + " '" + objName + "' not found in " + parentType + " with ID " + parentObjId);
	}
	
	public ObjNotFoundException(String objType, String objName, String parentType, String parentObjName) {
		super(objType + " '" + objName + "' not found in " + parentType + " '" + parentObjName + "'");
	}
}
