/*
 * Checked exception for a bad parameter; any message given is passed unchanged to Exception.
 */
package com.mitevan.epim.restservice.exception;

import java.io.Serializable;

public class InvalidParamException extends Exception implements Serializable{
	
	public InvalidParamException() {
		super();
	}
	
	public InvalidParamException(String msg) {
		super(msg);
	}
}
