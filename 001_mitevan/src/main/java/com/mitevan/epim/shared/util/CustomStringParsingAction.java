/*
 * Contract for a parser that takes the original string and a StringBuffer and returns a string.
 */
package com.mitevan.epim.shared.util;

public interface CustomStringParsingAction {
	
	public String parse(String input_original, StringBuffer input_updated) throws Exception;

}
