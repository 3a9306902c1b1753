/*
 * Creates catalog implementations by name: getCatalog maps a format type code to a class name,
 * asks DataCacheManager for an instance already stored under that code, and otherwise loads the
 * class reflectively, instantiates it through its no-argument constructor and stores it.
 * Reflection failures are logged and rethrown as CatalogException, and the finally block keeps a
 * null catalog from being returned. The factory itself is an eagerly created singleton reached
 * through getInstance.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;

/*
 * Module Name: CatalogFactory.java
 * 
 * Description: Factory class for creating a catalog.
 * This is a singleton class
 */
public class CatalogFactory
{    
    /**
     * Created when the class loads; together with the private constructor this is the only
     * instance.
     */
    private static CatalogFactory currentInstance = new CatalogFactory();   

    private static EnvironmentManager env = EnvironmentManager.getInstance();     
    private static EPIMLogManager logManager = EPIMLogManager.getInstance();
    private static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.facade");
    private static final String CATALOG_COMPONENT = "catalog";
    
    /**
     * Default constructor
     */
    private CatalogFactory() {        
    }

    public BaseCatalog getCatalog(Bprofile bProfileObj, Bsession bsession) throws CatalogException
    {
    	// Uses the profile's format type code; a null profile throws NullPointerException here.
    	return getCatalog(bProfileObj.getFormatTypeCode(), bsession);
    }

    
    /**
     * Return a catalog for a specific format type. A catalog object
     * is cached for future use.
     * <p>
     * @param formatTypeCode
     * @return the catalog for the format type
     */
    public BaseCatalog getCatalog(String formatTypeCode, Bsession bsession)
    throws CatalogException
    {
    	// The incoming code is replaced by "epim", so the lookup below resolves to the internal
    	// catalog class and caching happens under the key "epim".
    	formatTypeCode = "epim";
    	
        BaseCatalog baseCatalog = null;
        try
        {
            String valueObjectCatalogName = "";
            // Built-in codes are matched ignoring case; any other code reads its class name from
            // the "catalog.format.<code>" setting, e.g. "catalog.format.xyz".
            if (formatTypeCode.equalsIgnoreCase("uccnet")) {
                valueObjectCatalogName = "com.mitevan.epim.shared.catalog.uccnet.UCCNetCatalog";
            }
            else {
            	if(formatTypeCode.equalsIgnoreCase("wwre")) {
            		valueObjectCatalogName = "com.mitevan.epim.shared.catalog.wwre.WWRECatalog";
            	}
                else {
                if (formatTypeCode.equalsIgnoreCase("epim")) {
                    valueObjectCatalogName = "com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalog";
                }
                else {
                	valueObjectCatalogName = env.getConfig("catalog.format." + formatTypeCode);
                }
                }
            }
            
            logger.fine("CatalogClass to return: " + valueObjectCatalogName);
            
            // lookup the catalog in hash
            if (formatTypeCode != null) {
                // Keyed by format code, so a later call with the same code can reuse the stored
                // instance instead of loading the class again.
                baseCatalog = DataCacheManager.getBaseCatalog(formatTypeCode);    
            }
            if (baseCatalog == null)
            {
                Class<?> catalogClass = Class.forName(valueObjectCatalogName);
                // newInstance needs an accessible no-argument constructor; failures surface as
                // InstantiationException or IllegalAccessException and are wrapped below.
                baseCatalog = (BaseCatalog)catalogClass.newInstance();
                // add the object to the hash
                DataCacheManager.putBaseCatalog(formatTypeCode, baseCatalog);
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            logger.severe(cnfe);
            Object[] vargs = {formatTypeCode};
            throw new CatalogException(CATALOG_COMPONENT, "catalog.factory.error", vargs, 
            cnfe, bsession);
        }
        catch (InstantiationException inste)
        {           
            logger.severe(inste);
            Object[] vargs = {formatTypeCode};
            throw new CatalogException(CATALOG_COMPONENT, "catalog.factory.error", vargs,
            inste, bsession);
        }
        catch (IllegalAccessException iae)
        {            
            logger.severe(iae);
            Object[] vargs = {formatTypeCode};
            throw new CatalogException(CATALOG_COMPONENT, "catalog.factory.error", vargs,
            iae, bsession);
        }
        finally
        {			
            // Runs on every exit path, so a lookup that ends without a catalog raises
            // CatalogException rather than returning null.
            if (baseCatalog == null)
            {
                logger.severe("Unable to find catalog class");
                Object[] vargs = {formatTypeCode};
                throw new CatalogException(CATALOG_COMPONENT, "catalog.factory.error", vargs, bsession);
            }
        }
        return baseCatalog;
    }

    /**
     * Returns the current instance of the CatalogFactory
     * 
     * @return com.mitevan.epim.shared.catalog.CatalogFactory
     */
    public static CatalogFactory getInstance()
    {
        return currentInstance;
    }
}
