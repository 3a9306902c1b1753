package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

/**
 * Base for string parsing actions. Gives subclasses the shared "com.mitevan.epim.facade"
 * logger.
 */
public abstract class BaseCustomStringParsingAction implements CustomStringParsingAction {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	public EPIMLogger getLogger() {
		return logger;
	}
}
