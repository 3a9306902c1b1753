/*
 * Gives custom clone actions one shared logger, obtained by name once when the class loads and
 * returned by getLogger.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

public abstract class BaseCustomCloneAction implements CustomCloneAction {

	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger( "com.mitevan.epim.facade" );
	public EPIMLogger getLogger(){
		return logger;
	}

}
