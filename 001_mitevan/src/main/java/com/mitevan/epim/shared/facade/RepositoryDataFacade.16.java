package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade
{

    public CustomRepositoryItemList getItemListByItemIdUsingParser(MasterRepositoryObject masterRep,
            ArrayList<Long> itemIdList, String textSearchStr, HashMap<String, String> textMarkupExactSearchHash,
            Bprofile profile, BuserPreference userPreference, boolean includeAllDynamicAttr, BaseCatalog baseCatalog,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, boolean readonly,
            Bsession bsession) throws CatalogException
    {
        CustomRepositoryItemList result = null;
        try
        {
            // Passes callFrom null. Any exception from the delegate, a CatalogException included,
            // is logged and wrapped in a new CatalogException.
            result = getItemListByItemIdUsingParser(masterRep, itemIdList, textSearchStr,
                    textMarkupExactSearchHash, profile, userPreference, includeAllDynamicAttr, baseCatalog,
                    attrSecurityMap, readonly, null, bsession);
        }
        catch (Exception ex)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage(), ex);
            getLogger().severe(ex);
            // The repository name is the only argument for the error message.
            Object[] vargs = new Object[] { masterRep.getMasterRepository().getName() };
            throw new CatalogException("repositoryData.facade",
                    "repository.data.facade.error.getItemListByItemIdUsingParser", vargs, ex, bsession);
        }
        return result;
    }

    // Retries up to retryLimit times, resetting the connection and sleeping longer after each failure.
    public CustomRepositoryItemList getItemListByItemIdUsingParserWithRetry(MasterRepositoryObject masterRep,
            ArrayList<Long> itemIdList, String textSearchStr, HashMap<String, String> textMarkupExactSearchHash,
            Bprofile profile, BuserPreference userPreference, boolean includeAllDynamicAttr, BaseCatalog baseCatalog,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, boolean readonly, boolean callFromPub, Bsession bsession)
            throws Exception
    {
        CustomRepositoryItemList x = null;

        boolean done = false;
        int retryCount = 0;
        int retryLimit = 10;

        long start = System.currentTimeMillis();
        long retryTimeStart = start;

        Integer callFrom = null;

        // Publication callers are tagged with callFrom 2; every other caller passes null.
        if (callFromPub)
        {
            callFrom = 2;
        }

        while (!done)
        {
            try
            {
                // Calls the overload that takes callFrom directly, so failures arrive unwrapped
                // and the last one is rethrown exactly as thrown.
                x = this.getItemListByItemIdUsingParser(masterRep, itemIdList, textSearchStr,
                        textMarkupExactSearchHash, profile, userPreference, includeAllDynamicAttr, baseCatalog,
                        attrSecurityMap, readonly, callFrom, bsession);
                done = true;
            }
            catch (Exception ex)
            {
                // Eleven attempts in all: the first plus ten retries. The sleep grows linearly (1
                // s, 2 s, up to 10 s), so a call that always fails waits 55 s in total before the
                // exception escapes.
                if (retryCount < retryLimit)
                {
                    retryCount++;

                    long retryTimeFin = System.currentTimeMillis();

                    getLogger().log(Level.SEVERE,
                            "Retry " + retryCount + " for query took  " + (retryTimeFin - retryTimeStart) + " ms.");

                    getLogger().log(Level.SEVERE, "getItemListByItemIdUsingParser failed  will retry # " + retryCount
                            + "after sleeping for " + (retryCount * 1000) + " ms.");

                    // Each retry runs on a freshly reset connection.
                    DataAccessHelper.resetConnection();

                    Thread.sleep(retryCount * 1000);

                    // Restarted after the sleep so the next logged duration covers only the query
                    // attempt, not the wait.
                    retryTimeStart = System.currentTimeMillis();
                }
                else
                {
                    throw ex;
                }
            }
        }
        return x;
    }

    public CustomRepositoryItemList getItemListByItemIdUsingParser(MasterRepositoryObject masterRep,
            ArrayList<Long> itemIdList, String textSearchStr, HashMap<String, String> textMarkupExactSearchHash,
            Bprofile profile, BuserPreference userPreference, boolean includeAllDynamicAttr, BaseCatalog baseCatalog,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, boolean readonly, Integer callFrom, Bsession bsession)
            throws CatalogException
    {
        boolean filterSavedSetsInLevel = false;
        // Always false here; callers that need saved-set filtering must use the overload that
        // takes the flag.
        return getItemListByItemIdUsingParser(masterRep, itemIdList, textSearchStr, textMarkupExactSearchHash, profile,
                userPreference, includeAllDynamicAttr, baseCatalog, attrSecurityMap, readonly, callFrom,
                filterSavedSetsInLevel, bsession);
    }

}
