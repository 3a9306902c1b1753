package com.mitevan.epim.shared.catalog.epimInternal;

import com.mitevan.epim.shared.catalog.CatalogValidator;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;

import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * Validator for the EPIM internal format. It adds no format-specific attribute checks.
 */
public class EPIMInternalCatalogValidator extends CatalogValidator {

	/**
	 * Constructor
	 * @param bsession
	 */
	public EPIMInternalCatalogValidator(Bsession bsession) {
		super(bsession);
	}

	/**
	 * Constructor; the saved set name is not used.
	 * @param masterDetailObject
	 * @param savedSetName
	 * @param bsession
	 */
	
	public EPIMInternalCatalogValidator(MasterDetailObject masterDetailObject, String savedSetName, Bsession bsession) {
		super(masterDetailObject,bsession);
	}

	/**
	 * Constructor
	 * @param masterDetailObject
	 * @param logFileWriter
	 * @param bsession
	 */
	
	public EPIMInternalCatalogValidator(MasterDetailObject masterDetailObject, PrintWriter logFileWriter, Bsession bsession) {
		super(masterDetailObject, logFileWriter, bsession);
	}	

	/**
	* Performs no format checks for this format; always reports zero errors.
	*
	* @param itemData
	*
	* @return number of attribute errors
	* @throws CatalogException
	*
	*/
	@Override
	public long validateItemDataFormat(CustomRepositoryItem itemData)
		throws CatalogException {

		logger.log(Level.INFO,"Enter");
		// Resetting here keeps an earlier item's count from carrying over. Returning zero means
		// this method never adds errors.
		attrErrors = 0;

		logger.log(Level.INFO,"Exit");
		
		return attrErrors;
	}

	/**
	 * @see com.mitevan.epim.shared.catalog.CatalogValidator#getFormatTypeName()
	 */
	@Override
	public String getFormatTypeName() {
		// Uses the same message key and fallback as the publisher, so both report the same format
		// name.
		return this.env.getMessageByLocale("catalog.format.name.epim", this.bsession, "EPIM");
	}
}
