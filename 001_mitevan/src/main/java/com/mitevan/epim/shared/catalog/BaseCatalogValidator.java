package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;

import java.util.Collection;
import java.util.Locale;

import org.hibernate.Session;

/**
 * Obtained through BaseCatalog.getValidator. Progress and result counters are read through the
 * getters, and abort only requests that a running validation stop.
 */
public interface BaseCatalogValidator
{
	/**
	 * get the locale for the catalog validator.
	 * <P>
	 */
	public Locale getLocale();
	
	/**
	 * Set the locale for the catalog validator.
	 * <P>
	 */
	public void setLocale(Locale locale);
	
	/**
	 * get current status of the validator.
	 * <P>
	 */
	public long getStatus();
	
	/**
	 * get the total number of items to validate
	 * <P>
	 */
	public long getTotalItems();
	
	/**
	 * get the total number of processed items
	 * <P>
	 */
	public long getProcessedItem();
	
	/**
	 * get the total number or errors for missing master or detail data
	 * along with other fatal exceptions
	 * <P>
	 */
	public long getErrors();
	
	/**
	 * get the total number of invalid items due to a data or constraint violation
	 * <P>
	 */
	public long getInvalidItems();
	
	/**
	 * get the total number of duplicate item
	 * <P>
	 */
	public long getDuplicateItem();
	
    /**
     * Whether the status flag is updated when an item is validated without any errors.
     * @return Returns the statusFlagUpdatable.
     */
    public boolean isStatusFlagUpdatable();
    
    /**
     * Whether the status flag is updated when an item is validated without any errors.
     * @param setStatusFlagUpdateable The statusFlagUpdatable to set.
     */
    public void setStatusFlagUpdatable(boolean setStatusFlagUpdateable);	
	
	/**
	 * Requests that the running validation be terminated.
	 * <P>
	 */
	public void abort();
	
	/**
	 * Validate pending items
	 * <P>
	 */
	public boolean validate()
	throws CatalogException;

	/**
	 * Extended validate of a collection of repository items.
	 * @param repositoryItems
	 * @param session
	 * @throws CatalogException
	 */	
	public boolean validate(Collection<CustomRepositoryItem> repositoryItems, Session session, boolean handleAsUpdate)
	throws CatalogException;
	
	/**
	 * Same as BaseCatalog.validateMultiThreadJob but without a Bsession.
	 */
	public boolean validateMultiThreadJob(BjobHistory jobHistoryVO, int maxNumberOfThreads,
			int threadNumber,MasterDetailObject masterDetailObj, String customCode,
	        boolean useJobPeriod, boolean checkDataChanged,
	        boolean checkDuplicates)
	throws CatalogException;

	public boolean validateMultiThreadJob(BjobHistory jobHistoryVO, CustomValidationOptions validationOptions,
			MasterDetailObject masterDetailObj)
	throws CatalogException;

	/**
	 * Returns a long rather than the boolean of the validate methods, and uses the caller's
	 * Hibernate Session.
	 */
	public long validateItemData(CustomRepositoryItem item, Session session, boolean handleAsNew) 
	throws CatalogException;
	
}
