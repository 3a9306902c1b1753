package com.mitevan.epim.shared.util;

import java.io.PrintWriter;

import org.hibernate.Session;

/**
 * Custom import parser interface.
 */
public interface CustomImportFunction {

	/**
	 * Implement this method in the custom import parser object.
	 * @param importFilename name of the file to import
	 * @param inputType type of the input
	 * @param importMessages writer for import messages
	 * @param dataId id of the import data
	 * @param creatorSession Hibernate session
	 */
	public String doWork(String importFilename, String inputType, PrintWriter importMessages, Long dataId, Session creatorSession) throws Exception;

}
