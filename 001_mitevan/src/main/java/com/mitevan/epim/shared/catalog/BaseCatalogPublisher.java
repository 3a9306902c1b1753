package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.util.CatalogException;

import java.util.Locale;

/*
 * Module Name: BaseCatalogPublisher.java
 * 
 * Description: Interface class for a catalog publisher. A publisher publishes
 * out content in an agreed format for consumers to use. 
 */
public interface BaseCatalogPublisher
{  
    /**
     * Get the locale for the catalog publisher.
     * <P>
     */    
    public Locale getLocale();
    
    /**
     * Set the locale for the catalog publisher.
     * <P>
     */    
    public void setLocale(Locale newValue);
    
    /**
     * Get the encoding used for the published file.
     * <P>
     */
    public String getEncoding();
    
    /**
     * Set the encoding to be used for the published file.
     * <P>
     */
    public void setEncoding(String newValue);

    /**
     * Get the output path for the published file.
     * <P>
     */
    public String getOutputPath();
    /**
     * Set the output path for the published file.
     * <P>
     */
    public void setOutputPath(String newValue);
    
    /**
     * Get the current status of publisher.
     * <P>
     */
    public long getStatus();
    
    /**
     * Get the total number of product items.
     * <P>
     */
    public long getTotalItems();
    
    /**
     * Get the number of processed products.
     * <P>
     */
    public long getProcessedItem();
    
    /**
     * Get the total number of transactions required to encapsulate
     * the products to be synchronized.
     * <P>
     */
    public long getTotalTransactionsRequired();
    
    /**
     * Get the total number of transactions produced.
     * <P>
     */
    public long getTotalTransactionsGenerated();
    
    /**
     * Get the total error of items.
     * <P>
     */
    public long getErrorItems();
    
    /**
     * Get the BjobHistory object.
     * <P>
     */
    public BjobHistory getSyncOutHistoryVO();
    
    /**
     * Synchronize out the products for a single trading relationship.
     * <P>
     */
    public boolean syncOut(Long bmasterRepositoryId) throws CatalogException;    
}
