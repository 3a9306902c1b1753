package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

/**
 * 
 * Class WSException.
 * 
 */
public class WSException extends CatalogException {

	/**
	 * Instantiates a new WSException with the Bsession
	 * 
	 * @param bsession
	 *            the bsession
	 */
	public WSException(Bsession bsession) {
		// Both constructors only pass their arguments to CatalogException and add no state.
		super(bsession);
		
	}
	
	/**
	 * Instantiates a new WSException with the Bsession, proper message code
	 * and its arguments and package
	 * 
	 * @param pkg
	 * @param msgCode
	 * @param msgArg
	 * @param bsession
	 */

	public WSException(String pkg, String msgCode,
			Object[] msgArg, Bsession bsession) {
		// The package, message code and arguments go to the parent unchanged.
		super(pkg, msgCode, msgArg,
				bsession);
		
	}

}
