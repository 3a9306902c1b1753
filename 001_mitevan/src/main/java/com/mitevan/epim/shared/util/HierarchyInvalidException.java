/*
 * Catalog exception type for an invalid hierarchy. Each constructor passes its arguments unchanged
 * to the CatalogException constructor with the same parameters; the third form also takes a cause.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

/**
 * Exception for an invalid hierarchy.
 */

public class HierarchyInvalidException extends CatalogException {

	public HierarchyInvalidException(Bsession bsession) {
		super(bsession);
	}

	public HierarchyInvalidException(String packageName, String msgCode, Object[] args, Bsession bsession) {
		super(packageName, msgCode, args, bsession);
	}

	public HierarchyInvalidException(String packageName, String msgCode, Object[] args, Exception e,
			Bsession bsession) {
		super(packageName, msgCode, args, e, bsession);
	}

}
