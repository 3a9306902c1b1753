package com.mitevan.epim.shared.util;

/**
 * 
 * Class ValidationStopException.
 * 
 */
public class ValidationStopException extends Exception {

	/**
	 * Constructs a new ValidationStopException.
	 */
	public ValidationStopException(){
		
		// No message or cause is set; the type alone carries the meaning.
		super();
	}
}
