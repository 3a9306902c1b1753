/*
 * Base for CustomUpdateAllFunction implementations, supplying a default doInit and a logger that
 * all subclasses share.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;

public abstract class BaseCustomUpdateAllFunction implements CustomUpdateAllFunction {

	/**
	 * Returns true without reading bSession, so init succeeds unless a subclass overrides it.
	 */
	@Override
	public boolean doInit(Bsession bSession) {
		// do nothing;
		
		return true;
	}

	
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	public EPIMLogger getLogger() {
		return logger;
	}
}
