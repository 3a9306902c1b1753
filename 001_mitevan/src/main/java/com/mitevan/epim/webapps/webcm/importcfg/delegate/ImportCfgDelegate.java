package com.mitevan.epim.webapps.webcm.importcfg.delegate;

/**
 * Codes of the forms that import configuration columns are loaded for.
 */
public class ImportCfgDelegate {

	/** The import (sync-in) form: the columns come from the header of the file to import. */
	public static final String IMPORT_SYNC_IN_FORM_CODE = "syncIn";
}
