/*
 * Declares one hook that takes a pre-save request object and returns a boolean.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.extensions.CustomPendingRequestPreSaveObj;

public interface CustomExternalPreSavePROFunction {
	public boolean doPendingRequestPreSave(CustomPendingRequestPreSaveObj preSaveObj) throws Exception;
}
