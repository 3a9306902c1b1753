package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ItemUtil extends BaseUtil
{
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
    private JobsFacade jf_ = JobsFacade.getInstance();

    /**
     * Generates or updates one variant item in the linked child repository for every combination
     * of the parent's variant attribute values. Parent values come from parentValueHash, keyed
     * "F_" + formatAttrId. Returns a status message with the created or updated and failed counts.
     */
    public String generateCustomVariantsFromData(Long repositoryId, Long itemId, HashMap<String, String> parentValueHash, boolean validateVarinatItemFlag, Bsession session) throws Exception
    {
        long numCreatedUpdated = 0;
        long numFailed = 0;

        // Requires a non-empty value map and a positive parent item id before any repository is
        // read.
        if(parentValueHash == null || parentValueHash.size() <= 0)
        {
            throw new InvalidParamException("The pareant item data map parentValueHash is empty.");
        }
        if(itemId == null || itemId <= 0)
        {
            throw new InvalidParamException("The pareant item id is invalid.");
        }

        // read master repository, master detail object
        MasterDetailObject masterRepo1DetailObj = rf_.getMasterDetail(repositoryId, session);

        // Variants must be explicitly enabled with an indicator equal to 1; null counts as
        // disabled.
        if(masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd() == null || masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd().longValue() != 1)
        {
            throw new InvalidParamException("Update variants is not enabled.");            
        }
        
        // get link relationship
        Long linkId = masterRepo1DetailObj.getMasterRepository().getVariantsLinkRelationshipId();
        if(linkId == null)
        {
            throw new InvalidParamException("No link relationship is selected for the Update variants function.");            
        }

        // get system attirbute formatAttr id and formula map
        HashMap<String, String> additionalAttrMap = new HashMap<String, String>();
        ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = RepositoryFacade.getInstance().getVariantsChildAttrMappingList(masterRepo1DetailObj.getMasterRepository().getRepositoryId(), session);
        if(variantsChildAttrMappingList != null && variantsChildAttrMappingList.size() > 0)
        {
            Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
            BvariantsChildAttrMapping variantsChildAttrMapping = null;
            while(iterator.hasNext())
            {
                variantsChildAttrMapping = iterator.next();
                if(variantsChildAttrMapping.getBformatAttr() != null)
                {
                    additionalAttrMap.put("F_" + variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(), variantsChildAttrMapping.getMappingFormula());
                }
            }
        }        
        
        BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkId, session);
        if(linkRelationship == null)
        {
            throw new InvalidParamException("Invliad variant linkRelationship id: " + linkId);            
        }
        
        MasterRepositoryObject masterRepo2Obj = null;

        // If the parent's repository is the master side of the link, the variant repository is its
        // child repository. Otherwise the link's master repository is taken as the variant
        // repository.
        if(linkRelationship.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue())
        {
            List<BlinkChildRepository> linkChildRepositoryList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, session);
            if(linkChildRepositoryList == null || linkChildRepositoryList.size() <= 0)
            {
                throw new InvalidParamException("No child repository found for linkRelationship with id: " + linkId);            
            }
            // we only suppport 1 variant child repo.
            BlinkChildRepository linkChildRepository = linkChildRepositoryList.iterator().next();

            // get repo2 master repo object
            masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkChildRepository.getBmasterRepository().getRepositoryId(), session);
        }
        else
        {
            masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkRelationship.getBmasterRepository().getRepositoryId(), session);            
        }

        // set the parent custom repository item
        CustomRepositoryItem parentItem = null;
        // The parent item is built in memory from the id and the supplied values only; it is not
        // read from the repository. Its state fields are set to fixed values.
        BmasterRepositoryItem mItem = new BmasterRepositoryItem();
        mItem.setRepositoryId(repositoryId);
        mItem.setItemId(itemId);

        mItem.setSyncAction(new Long(0));
        mItem.setRecordState(new Long(1));
        mItem.setProductionState(new Long(0));
        mItem.setWorkflowState(new Long(0));

        parentItem = new CustomRepositoryItem(mItem);
        parentItem.setMasterDetailObject(masterRepo1DetailObj);

        HashMap<String, CustomFormatAttrValue> attrMap = new HashMap<String, CustomFormatAttrValue>();   
        Iterator<?> iterator = parentValueHash.keySet().iterator();
        String attrSysId = "";
        while (iterator.hasNext()) {
              attrSysId = (String)iterator.next();
              CustomFormatAttrValue cfav = new CustomFormatAttrValue(attrSysId,parentValueHash.get(attrSysId));

              attrMap.put(attrSysId, cfav);
        }
        parentItem.setItemMap(attrMap);


        // read the parent's value of the special-function attribute, if one is defined
        StringBuffer notFoundVariantAttrBug = new StringBuffer();
        boolean notFoundVariantAttrFlag = false;
        BformatAttr parentTNL = null;
        String parentTNLFname = "";
        CustomFormatAttrValue parentTNLCfav = null;
        // Any failure looking up the special-function attribute is swallowed. Generation then
        // continues with parentTNLCfav as null.
        try
        {
            parentTNL =  FmtAttrManager.getInstance().getFormatAttrObjForSpecialFunction(2L, masterRepo1DetailObj.getMasterRepository().getBprofile().getProfileId());
            if(parentTNL != null)
            {           
                parentTNLFname = "F_" + parentTNL.getFormatAttrId().intValue();
                parentTNLCfav = (CustomFormatAttrValue)(parentItem.getItemMap().get(parentTNLFname));            
            }
        }
        catch(Exception ex)
        {
            parentTNL =  null;
            parentTNLFname = "";
            parentTNLCfav = null;
        }

        // Keys are format attribute ids. An empty result means no attribute can drive variants, so
        // the method fails.
        HashMap<String, String> validAttrForVaraitions = RepositoryItemFacade.getInstance().getItemVariantFmtAttrMappingList(masterRepo1DetailObj, parentItem.getItemId(), parentTNLCfav, session); 

        if(validAttrForVaraitions == null || validAttrForVaraitions.size() <= 0)
        {
            throw new InvalidParamException(" No dynamic variant attributes found, please check its setting for the parent repository.");
        }

        // Keyed by attribute name, so format attributes with the same name keep only the last one
        // read. HashMap order also makes the order of combinations unspecified.
        HashMap<String, BformatAttr> repo1VariantAttrMap = new HashMap<String, BformatAttr>(); 
        Iterator iterator1 = validAttrForVaraitions.entrySet().iterator();
        String curAttrId = "";
        String curAttrName = "";

        BformatAttr fa = null;
        Map.Entry<String, String> entry1 = null;
        while (iterator1.hasNext())
        {
            entry1 = (Map.Entry<String, String>)iterator1.next();
            curAttrId = entry1.getKey();
            fa = FmtAttrManager.getInstance().getFormatAttrObj(curAttrId);
            curAttrName = fa.getName();
            repo1VariantAttrMap.put(curAttrName, fa);
        }


        if(notFoundVariantAttrFlag)
        {
            throw new InvalidParamException(" The following Variant attribute(s) not found in the child repository: " + notFoundVariantAttrBug.toString());
        }

        // build all combinations of the parent's variant attribute values
        ArrayList<ArrayList<HashMap<String, String>>> repo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();

        BformatAttr repo1VariantAttr = null;
        String repo1VariantVal = "";
        CustomFormatAttrValue cfav = null;
        String variantName = "";
        String repo2VariVal = "";

        Iterator<BformatAttr> variantAttrMapIterator = repo1VariantAttrMap.values().iterator();

        // The first pass only checks that at least one variant attribute has a non-empty value on
        // the parent. Otherwise the method fails before anything is generated.
        boolean hasAtLeastOneValDefinedFlag = false;
        
        while(variantAttrMapIterator.hasNext())
        {
            repo1VariantAttr = variantAttrMapIterator.next();
            cfav = (CustomFormatAttrValue)(parentItem.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString()));

            repo1VariantVal = "";
            if(cfav != null)
            {
                repo1VariantVal = cfav.getValue(); 
            }

            if(repo1VariantVal != null && !repo1VariantVal.equals(""))
            {
                hasAtLeastOneValDefinedFlag = true;
                break;
            }
        }
        
        if(!hasAtLeastOneValDefinedFlag)
        {
            throw new InvalidParamException(" All variant attributes have no values defined.");
        }        

        variantAttrMapIterator = repo1VariantAttrMap.values().iterator();
        while(variantAttrMapIterator.hasNext())
        {
            repo1VariantAttr = variantAttrMapIterator.next();

            cfav = (CustomFormatAttrValue)(parentItem.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString()));

            repo1VariantVal = "";
            if(cfav != null)
            {
                repo1VariantVal = cfav.getValue(); 
            }

            // repo1VariantVal could be multi-valued attr value
            variantName = repo1VariantAttr.getName();
            if(repo1VariantVal == null) repo1VariantVal = "";

            String delim = ",";

            // Repeatable attributes are split on their own repeat separator; all others are split
            // on a comma.
            if(repo1VariantAttr.getRepeatableInd() !=null && repo1VariantAttr.getRepeatableInd() > 0)
            {
                delim = repo1VariantAttr.getRepeatSeparator();
            }

            Vector<String> splitVals = StringUtils.parseString(repo1VariantVal, delim, null);

            // An attribute with no parsed value still contributes one empty value. Without it the
            // new product list would stay empty and wipe out every combination built so far.
            if(splitVals.size() <= 0)
            {
                // assume empty value
                splitVals.add("");              
            }
            // Builds the Cartesian product of all variant attribute values, one attribute per
            // pass. Each combination is a list of single-entry maps keyed "F_" + formatAttrId.
            // Example: Color "red,blue" then Size "S,M,L" gives 2 lists after the first pass and 2
            // x 3 = 6 after the second.
            ArrayList<ArrayList<HashMap<String, String>>> tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
            for(String v: splitVals)
            {
                repo2VariVal = v;

                getLogger().fine(" repo2VariVal = " + repo2VariVal + " repo1VariantVal = " + repo1VariantVal + " variantName = " + variantName);

                if(repo2AttrNameToValListList.size() > 0)
                {
                    ArrayList<HashMap<String, String>> curAttrList = null;
                    for(int k = 0; k < repo2AttrNameToValListList.size(); k++)
                    {
                        curAttrList = repo2AttrNameToValListList.get(k);

                        // make separate list for the splitVals
                        ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>(); 
                        // Each extended combination gets its own list, so the 3 size values can
                        // share one color prefix without writing into each other.
                        nameToValList.addAll(curAttrList);

                        HashMap<String, String> nameValPairMap = new HashMap<String, String>();
                        nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), repo2VariVal);
                        nameToValList.add(nameValPairMap);

                        tempRepo2AttrNameToValListList.add(nameToValList);
                    }
                }
                else
                {
                    // first level
                    ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>(); 
                    HashMap<String, String> nameValPairMap = new HashMap<String, String>();
                    nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), repo2VariVal);
                    nameToValList.add(nameValPairMap);

                    tempRepo2AttrNameToValListList.add(nameToValList);
                }
            }

            // The old level is discarded only after the new level has been fully built from it.
            repo2AttrNameToValListList.clear();
            repo2AttrNameToValListList = tempRepo2AttrNameToValListList;

        }
        if(repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() > 0)
        {
            getLogger().fine("current varaint values combination size repo2AttrNameToValListList size = " + repo2AttrNameToValListList.size());
        }
        else
        {
            getLogger().fine("current varaint values combination size repo2AttrNameToValListList is empty. ");
        } 


        // collect the existing variant items linked to the parent
        HashMap<Long, CustomRepositoryItem> oldItemIdMap = new HashMap<Long, CustomRepositoryItem>();
        try
        {
            // Only rows 1 to 100 of the existing linked children are read.
            int startRow = 1;
            int endRow = 100;
            CustomRepositoryItemList oldItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(parentItem, linkRelationship.getLinkRelationshipId(), null, null, false, null, null, startRow, endRow, session);

            if(oldItemList != null)
            {
                ArrayList<CustomRepositoryItem> repo2RecordList = oldItemList.getItemsCustomRepostoryItemList();
                if(repo2RecordList != null)
                {
                    getLogger().fine("get existing varinat item records size = " + repo2RecordList.size());
                    CustomRepositoryItem cItem = null;

                    for(int i = 0; i < repo2RecordList.size(); i++)
                    {
                        cItem = repo2RecordList.get(i);

                        oldItemIdMap.put(cItem.getItemId(), cItem);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            getLogger().severe(" Fail to get existing varinat item records, thr error message is : " + ex.getMessage());
            getLogger().severe(ex);
            throw new InvalidParamException(" Fail to get existing varinat item records, thr error message is : " + ex.getMessage());      
        }

        if(repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() > 0)
        {
            try
            {
                getLogger().fine("current varaint values combination size repo2AttrNameToValListList size = " + repo2AttrNameToValListList.size());
                String curKey = "";
                String curVal = "";
                HashMap<String, String> variantValueMap = null;
                ArrayList<HashMap<String, String>> variantValueList = null;
                // The variant repository's detail object and catalog are loaded once and reused to
                // validate every generated item.
                MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(masterRepo2Obj.getMasterRepository().getMasterRepositoryId(), session);

                CustomRepositoryItem cItem = null;

                BaseCatalog repo2BaseCatalog = CatalogFactory.getInstance().getCatalog(masterRepo2Obj.getMasterRepository().getBprofile(), session);

                Iterator<ArrayList<HashMap<String, String>>> repo2AttrNameToValListListIter = repo2AttrNameToValListList.iterator();
                HashMap<String, String> curPairMap = null;
                
                while(repo2AttrNameToValListListIter.hasNext())
                {                    
                    variantValueList = repo2AttrNameToValListListIter.next(); 
                    
                    // Each combination holds one entry per variant attribute, so this guard only
                    // skips a list that is unexpectedly empty.
                    if(variantValueList == null || variantValueList.size() <= 0)
                    {
                        getLogger().fine("current varaint values combination is empty, skip.");
                        continue;
                    }

                    getLogger().fine("current varaint values combination is not empty.");
                    // A failure on one combination is counted in numFailed and the loop moves on
                    // to the next one.
                    try
                    {
                        variantValueMap = new HashMap<String, String>();

                        // Flattens one combination into a single map. Each attribute appears once
                        // per combination, so no key is overwritten.
                        for(int i = 0; i < variantValueList.size(); i++)
                        {
                            curPairMap = variantValueList.get(i);
                            curKey = "";
                            curVal = "";

                            if(curPairMap != null && curPairMap.size() > 0)
                            {
                                Iterator<String> tmpNameValPairIter = curPairMap.keySet().iterator();
                                while(tmpNameValPairIter.hasNext())
                                {
                                    curKey = (String) tmpNameValPairIter.next();
                                    curVal = (String)curPairMap.get(curKey);
                                    variantValueMap.put(curKey, curVal);

                                    getLogger().fine("current varaint values combination curKey = " + curKey + " curVal = " + curVal);
                                }
                            }
                        }
                        getLogger().fine("Before getItemVariant call - numCreatedUpdated = " + numCreatedUpdated);

                        // create or update repo2 variant item
                        cItem = RepositoryDataFacade.getInstance().getItemVariant(session, masterRepo2Obj, parentItem, variantValueMap, linkRelationship, additionalAttrMap);
                        // Counts only after getItemVariant returns, and counts creations and
                        // updates alike.
                        numCreatedUpdated++;

                        getLogger().fine("after getItemVariant call - numCreatedUpdated = " + numCreatedUpdated);

                        // Existing children matched by a generated combination are dropped from
                        // the map of old items.
                        oldItemIdMap.remove(cItem.getItemId());

                        if(validateVarinatItemFlag)
                        {
                            // Validation errors are only logged. The item stays counted as created
                            // or updated, not as failed.
                            try
                            {
                                repo2BaseCatalog.validateItem(cItem, mdo, false, true, false, false, session);
                            }
                            catch(Exception ex1)
                            {
                                getLogger().severe(ex1);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        numFailed++;
                    }
                }
                         
            }
            catch(Exception ex)
            {
                getLogger().severe(ex);
                throw new InvalidParamException(" Fail to generate Item Variant records, the error is " + ex.getMessage());      
            }
        }
        // When both counters are zero, only the prefix is returned. Example: 6 combinations with 1
        // failure give "5 number of varinat items created or updated. 1 Failed."
        String returnMsg = "Generate Variant Status - ";
        if(numCreatedUpdated > 0)
        {
            returnMsg += String.valueOf(numCreatedUpdated) + " number of varinat items created or updated. ";
        }
        if(numFailed > 0)
        {
            returnMsg += String.valueOf(numFailed) + " Failed. ";
        }

        return returnMsg;
    }

    /**
     * Defines a job that generates variants for a set of items and returns its job id. An explicit
     * item list takes precedence over searchConfigId and savedSetId. Generated items are always
     * validated.
     */
    public Long createGenerateVariantsjob(Long repositoryId, ArrayList<Long> itemIdList, Long searchConfigId, Long savedSetId, Bsession session) throws Exception
    {
        Long jobId = null;

        MasterDetailObject repository = rf_.getMasterDetail(repositoryId, session);
        // A missing repository is reported as not found rather than as an invalid parameter.
        if (repository == null) 
        {
            throw new ObjNotFoundException("Repository", repositoryId);
        }

        HashMap<String, String> additionalAttrMap = new HashMap<String, String>();

        // Same "F_" + formatAttrId to formula map as in generateCustomVariantsFromData, handed to
        // the job here.
        ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = RepositoryFacade.getInstance().getVariantsChildAttrMappingList(repository.getMasterRepository().getRepositoryId(), session);
        if(variantsChildAttrMappingList != null && variantsChildAttrMappingList.size() > 0)
        {
            Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
            BvariantsChildAttrMapping variantsChildAttrMapping = null;
            while(iterator.hasNext())
            {
                variantsChildAttrMapping = iterator.next();
                if(variantsChildAttrMapping.getBformatAttr() != null)
                {
                    additionalAttrMap.put("F_" + variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(), variantsChildAttrMapping.getMappingFormula());
                }
            }
        }        
        
        boolean validateGeneratedVariantItemFlag = true;

        boolean isTempSavedSet = false;

        int jobType = 43;

        // The given items are put into a new temporary, unshared saved set whose name carries the
        // current time. The job is told the set is temporary.
        if(itemIdList != null && itemIdList.size() != 0)
        {
            BsavedSet savedSet = new BsavedSet();
            ArrayList<Long> repoIdList = new ArrayList<Long>();
            repoIdList.add(repository.getMasterRepository().getMasterRepositoryId());
            String srcRepoSavedSetName = "Temp_Promote_Items_" + System.currentTimeMillis();
            savedSet.setBuser(session.getBuser());
            savedSet.setSharedInd(new Long(0));
            savedSet.setName(srcRepoSavedSetName);
            savedSet.setDescription(srcRepoSavedSetName);
            savedSet.setTemporaryInd(new Long(1));
            savedSet.setBmasterRepository(repository.getMasterRepository());
            savedSet = SavedSetFacade.getNewInstance().storeSavedSet(savedSet, repoIdList, session);
            isTempSavedSet = true;
            SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), session);

            jobId = jf_.defineGenerateItemVarinatsJobs(repository.getMasterRepository(),
                                                                    repository.getMasterRepository().getVariantsLinkRelationshipId(), null, savedSet, isTempSavedSet, validateGeneratedVariantItemFlag, additionalAttrMap, session, jobType); 

        }
        else
        {
            // Without an item list, the search config and saved set are looked up only when their
            // ids are given. Either one may be passed to the job as null.
            BtextSearchConfig textSearchConfig = null;
            BsavedSet savedSet = null;

            if (searchConfigId != null) 
            {
                textSearchConfig = rf_.getTextSearchConfigById(searchConfigId, session);
            }
            if (savedSetId != null) 
            {
                savedSet = saf_.getSavedSet(savedSetId, session);
            }

            if(savedSet != null)
            {
                isTempSavedSet = false;
            }

            jobId = jf_.defineGenerateItemVarinatsJobs(repository.getMasterRepository(),
                                                                    repository.getMasterRepository().getVariantsLinkRelationshipId(), textSearchConfig, savedSet, isTempSavedSet, validateGeneratedVariantItemFlag, additionalAttrMap, session, jobType);
        }
        
        return jobId;
    }
}
