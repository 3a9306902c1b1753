/*
 * Carries a single untyped result, which callers must cast to the type they expect.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * Wraps whatever a facade call hands back to its caller.
 */
public class CustomReturnObject {
	private Object returnObject;

	public Object getReturnObject() {
		return returnObject;
	}

	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}
}
