/*
 * Catalog exception type for a hierarchy that is not registered. Both constructors pass their
 * arguments straight to CatalogException.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

public class HierarchyNotRegisteredException extends CatalogException {
	public HierarchyNotRegisteredException(Bsession bsession) {
		super(bsession);
	}

	public HierarchyNotRegisteredException(String packageName, String msgCode, Object[] args, Bsession bsession) {
		super(packageName, msgCode, args, bsession);
	}

}
