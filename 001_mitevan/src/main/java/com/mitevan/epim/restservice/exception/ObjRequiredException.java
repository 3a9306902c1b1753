/*
 * Checked exception for a missing required value; each constructor appends "is required" and, when
 * given, the enclosing object's type, name or ID to the message.
 */
package com.mitevan.epim.restservice.exception;

import java.io.Serializable;

/**
* Exception class to throw exception for missing required object
*
*/
public class ObjRequiredException extends Exception implements Serializable {
	
	public ObjRequiredException() {
		super();
	}
	
	public ObjRequiredException(String objType) {
		super(objType + " is required");
	}
	
	public ObjRequiredException(String objType, String parentObjType) {
		super(objType + " is required in " + parentObjType);
	}
	
	/**
	 * Example: ("Name", "Tab", 3L) yields "Name is required in Tab with ID 3".
	 */
	public ObjRequiredException(String objType, String parentObjType, Long parentObjId) {
		super(objType + " is required in " + parentObjType + " with ID " + parentObjId);
	}
	
	public ObjRequiredException(String objType, String parentObjType, String parentObjName, Long parentObjId) {
		super(objType + " is required in " + parentObjType + "'" + parentObjName + "' with ID " + parentObjId);
	}
	
	public ObjRequiredException(String objType, String parentObjType, String parentObjName) {
		super(objType + " is required in " + parentObjType + " '" + parentObjName + "'");
	}
}
