/*
 * A CatalogException subtype with no state of its own; each of its three constructors passes its
 * arguments straight to the matching superclass constructor, so callers can catch this case
 * separately.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

public class MultipleAttributeInvalidException extends CatalogException {

	public MultipleAttributeInvalidException(Bsession bsession) {
		super(bsession);
	}

	public MultipleAttributeInvalidException(String packageName, String msgCode, Object[] args, Bsession bsession) {
		super(packageName, msgCode, args, bsession);
	}

	public MultipleAttributeInvalidException(String packageName, String msgCode, Object[] args, Exception nested,
			Bsession bsession) {
		super(packageName, msgCode, args, nested, bsession);
	}
}
