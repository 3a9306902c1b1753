/*
 * Base for CustomExportExternalFunction implementations that supplies only a logger shared by all
 * subclasses, fetched once when the class loads.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

public abstract class BaseExternalExportFunction implements CustomExportExternalFunction {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	public EPIMLogger getLogger() {
		return logger;
	}
}
