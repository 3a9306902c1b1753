/*
 * Base for CustomImportFunction implementations: a shared logger, a doWork that throws until a
 * subclass overrides it, and a postPltAction that does nothing, so subclasses only need to
 * override doWork.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

import java.io.PrintWriter;

import org.hibernate.Session;

public abstract class BaseImportFunction implements CustomImportFunction{
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	public EPIMLogger getLogger() {
		return logger;
	}
	
	/**
	 * Throws on every call, so an import that reaches this default fails.
	 */
	public String doWork(String sourceFilePath, String resultFileDir, PrintWriter logFileWriter, 
			Long importConfigId, Session session) throws Exception {
		throw new Exception("doWork(String sourceFilePath, String resultFileDir, PrintWriter logFileWriter, Bview view, Long importConfigId, Session session) is not implemented.");
	}

	/**
	 * Left empty, so calling it has no effect for subclasses that do not override it.
	 */
	public void postPltAction(PrintWriter logFileWriter, Long importConfigId,
			Long jobId, String pltName) throws Exception {
		// do nothing at this time
	}
}
