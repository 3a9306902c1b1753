package com.mitevan.epim.webapps.webcm.importcfg;

/**
 * The import (sync-in) form's codes for the per-repository create/update choice.
 */
public class ImportCfgSyncInForm {

	/** Items of the repository are only created, never updated. */
	public static final String REPO_CREATE_ONLY_CODE = "1";

	/** Items of the repository are only updated, never created. */
	public static final String REPO_UPDATE_ONLY_CODE = "2";
}
