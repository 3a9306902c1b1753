/*
 * Copies data between repositories when an item in the "HierarchyCatalog" repository triggers the
 * hook. doWork prints the event details and, for that repository only, calls doTrigger. For action
 * 0, doTrigger finds the one Product_Staging item with the same Item Number and writes selected
 * product values back onto the triggering item. It then goes through each matching SKU_Staging
 * item and creates a SKUChannel item whenever none exists yet for the same Item Number, RH Retail
 * SKU, Hierarchy Name and NodeValue. The static helpers find format attributes by name, read and
 * write item values under "F_" plus format-attribute-id keys, build new items and build search
 * configs.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.webservice.SearchCondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RHDemoEventHandler extends BaseExternalFunction
{
	/**
	 * Shared by all instances. Only doTrigger's missing-data exits log here; the other diagnostics
	 * go through getLogger() or standard output.
	 */
	private static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");


    //HOOK the doWork
    @Override
    public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List<RepositoryItemDiff> diffList) throws Exception
    {
    	// These diagnostics use System.out.print, which adds no line break, so consecutive values
    	// appear on one line.
    	System.out.print("Repository Name:" + repositoryName);
    	System.out.print("item id:" + itemId);
    	System.out.print("action:" + action);
    	if (currentItem != null)
    	{
    		System.out.print("ItemObject:" + currentItem.toString());
    	}
    	else
    	{
    		System.out.print("ItemObject is null");
    	}
    	// An empty list prints the same message as a null one.
    	if (diffList == null || diffList.isEmpty())
    	{
    		System.out.print("diffList is null");
    	}
    	else
    	{
    		System.out.print("diffList size:" + diffList.size());
    	}

    	// The repository name is matched case-insensitively, and a null name is skipped rather
    	// than dereferenced. Every other repository gets only the printout above.
    	if (repositoryName != null && repositoryName.equalsIgnoreCase("HierarchyCatalog"))
    	{
    		doTrigger(action, currentItem);
    	}
    }

    /**
     * Every facade and cache call below sits inside one try block. An early return or an exception
     * abandons the remaining steps, but items already stored stay stored.
     */
    private void doTrigger(int action, ItemObject currentItem)
    {
        try
        {
        	// Item-map keys are this prefix plus the format attribute id, e.g. id 42 becomes key
        	// "F_42". The search helpers build their attribute names the same way.
        	final String prefix = "F_";

            RepositoryFacade rf = RepositoryFacade.getNewInstance();
            RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
            RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
            // Stays null and is passed as the preference argument to every getItemList call below.
            BuserPreference userPref = null;
            
            // Only action 0 is handled. The cast assumes the item object is a
            // CustomRepositoryItem; any other type throws ClassCastException, which the catch
            // below absorbs.
            if (currentItem != null && action == 0)
            {
	        	CustomRepositoryItem itemData = (CustomRepositoryItem)currentItem;

	        	// Obtain a reference to MasterRepositoryObjects we care about (and also all repositories) and format attributes we care about
	        	
	    		// Make sure all attributes exist on appropriate format
	        	String hcItemNumberAttr = "Item Number";
	        	// These three values come from the triggering item. The Item Number drives all
	        	// three searches, and all three values are written onto new SKUChannel items.
	        	String hcItemNumberValue = itemData.getDataByFormatAttrName(hcItemNumberAttr);
	        	String hcHierarchyNameValue = itemData.getDataByFormatAttrName("Hierarchy Name");
	        	String hcNodeValueValue = itemData.getDataByFormatAttrName("NodeValue");

	        	appLogger.fine("Item Number value is: " + hcItemNumberValue);

	        	// A null or whitespace-only Item Number skips the whole workflow.
	        	if (hcItemNumberValue != null && hcItemNumberValue.trim().length() > 0)
	        	{

		        	// The four repositories are resolved in a fixed order. The first one missing
		        	// ends the method before anything is stored.
		        	BmasterRepository hcRepo = rf.getMasterRepository("HierarchyCatalog", itemData.getCurSession());
		        	if (hcRepo == null)
		        	{
		        		appLogger.fine("HierarchyCatalog repository doesn't exist - no action is taken.");
		        		return;
		        	}
		        	MasterRepositoryObject hcMro = rf.getMasterDetail(hcRepo.getMasterRepositoryId(), itemData.getCurSession());

		        	BmasterRepository prodRepo = rf.getMasterRepository("Product_Staging", itemData.getCurSession());
		        	if (prodRepo == null)
		        	{
		        		appLogger.fine("Product_Staging repository doesn't exist - no action is taken.");
		        		return;
		        	}
		        	MasterRepositoryObject prodMro = rf.getMasterDetail(prodRepo.getMasterRepositoryId(), itemData.getCurSession());

		        	BmasterRepository skuRepo = rf.getMasterRepository("SKU_Staging", itemData.getCurSession());
		        	if (skuRepo == null)
		        	{
		        		appLogger.fine("SKU repository doesn't exist - no action is taken.");
		        		return;
		        	}
		        	MasterRepositoryObject skuMro = rf.getMasterDetail(skuRepo.getMasterRepositoryId(), itemData.getCurSession());

		        	BmasterRepository skuChannelRepo = rf.getMasterRepository("SKUChannel", itemData.getCurSession());
		        	if (skuChannelRepo == null)
		        	{
		        		appLogger.fine("SKUChannel repository doesn't exist - no action is taken.");
		        		return;
		        	}
		        	MasterRepositoryObject skuChannelMro = rf.getMasterDetail(skuChannelRepo.getMasterRepositoryId(), itemData.getCurSession());

		        	// Figure out the ID's of attributes we care about in this workflow
		        	BformatAttr hcItemNumberBfa = findAttr(hcItemNumberAttr, hcMro.getRepositoryFmtAttrMappingList());
		        	// Format attribute ids differ per repository, so the same display name is
		        	// looked up in each repository's own mapping list.
		        	BformatAttr prodItemNumberBfa = findAttr(hcItemNumberAttr, prodMro.getRepositoryFmtAttrMappingList());
		        	BformatAttr skuItemNumberBfa = findAttr(hcItemNumberAttr, skuMro.getRepositoryFmtAttrMappingList());

		        	if (hcItemNumberBfa == null)
		        	{
		        		appLogger.fine("HierarchyCatalog is missing Item Number attribute - cannot continue.");
		        		return;
		        	}
		        	if (prodItemNumberBfa == null)
		        	{
		        		appLogger.fine("Product_Staging is missing Item Number attribute - cannot continue.");
		        		return;
		        	}
		        	if (skuItemNumberBfa == null)
		        	{
		        		appLogger.fine("SKU_Staging is missing Item Number attribute - cannot continue.");
		        		return;
		        	}

		        	// Builds a single equality condition on Product_Staging's Item Number
		        	// attribute.
		        	BtextSearchConfig textSearchConfig = setupSimpleTextSearchConfig(prodItemNumberBfa, hcItemNumberValue, prodMro, itemData);
		        	
		        	CustomRepositoryItemList crItemList = rdf.getItemList(prodMro, userPref, null, textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());
		        	getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");

		        	// Proceeds only with exactly one product match. When the total is reported as
		        	// -1, the size of the returned list is used instead. Zero matches or several
		        	// matches skip both the product copy and the whole SKU stage.
		        	if ((crItemList.getTotalRows().intValue() == 1) || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 1))
		        	{
		        		// Get the first item
		        		Iterator<?> crIter = crItemList.getItems().iterator();
		        		CustomRepositoryItem prodCri = (CustomRepositoryItem)crIter.next();

		        		// Build the HC item data by pulling values from back end format
		        		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(prodMro.getMasterRepository().getMasterRepositoryId());
		        		List<BrepositoryFmtAttrMapping> hcRfamList = hcMro.getRepositoryFmtAttrMappingList();
		        		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		        		
		        		// Each HierarchyCatalog attribute's value is read from the product item by
		        		// the same name and stored under the HierarchyCatalog attribute's own key.
		        		// An attribute missing from HierarchyCatalog is skipped. A name the
		        		// product item lacks yields an empty string.
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Base Cost", hcRfamList)); 
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Base Markup", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Base Price", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("productDisplayName", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Section", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Segment", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SequenceNum", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Status", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Vendor Item Description", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Web Description", hcRfamList));
		        		addToItemMap(prodCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Web Short Description", hcRfamList));

		        		// setupCri marks the item as a new record, but giving it the triggering
		        		// item's id points the store at that existing item.
		        		CustomRepositoryItem updateHcItem = setupCri(hcMro, itemMap);
		        		updateHcItem.setItemId(new Long(itemData.getItemId().intValue()));

			            // A null result is only logged; the SKU stage runs either way.
			            CustomRepositoryItem updatedItem = rif.storeItem(updateHcItem, false, itemData.getCurSession());
			            if (updatedItem != null)
			            {
			                getLogger().fine("after storeItem; ItemID = " + updatedItem.getItemId().intValue() + ".");
			            }
			            else
			            {
			                getLogger().fine("after storeItem; updatedItem is null.");
			            }
	
			            // The same Item Number value is now searched on SKU_Staging's own Item
			            // Number attribute.
			            textSearchConfig = setupSimpleTextSearchConfig(skuItemNumberBfa, hcItemNumberValue, skuMro, itemData);

			            crItemList = rdf.getItemList(skuMro, userPref, null, textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());
			            getLogger().fine("after getItemList for SKU; list size = " + crItemList.getTotalRows().intValue() + ".");
			            
			            // Unlike the product search, any positive number of SKU matches is
			            // accepted, with the same -1 fallback to the returned list size.
			            if ((crItemList.getTotalRows().intValue() >= 1) || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() >= 1))
			            {
			            	// Compute hash map
			            	attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(skuMro.getMasterRepository().getMasterRepositoryId());
	
			            	// The iterator is taken from the SKU list. crItemList is reassigned
			            	// inside the loop, but this iterator keeps walking the SKU items.
			            	crIter = crItemList.getItems().iterator();
			            	while (crIter.hasNext())
			            	{
				        		CustomRepositoryItem skuCri = (CustomRepositoryItem)crIter.next();

				        		// Now build up driving values for SKUChannel repo
				        		List<BrepositoryFmtAttrMapping> skuChannelRfamList = skuChannelMro.getRepositoryFmtAttrMappingList();
				        		// An empty string results when the SKU item has no value under
				        		// this name.
				        		String rhRetailSKUValue = getItemDataAttrVal(skuCri, "RH Retail SKU", attrNameToSysIdMap);
	
				        		// Search for approriate item within SKUChannel
				        		BformatAttr skuChItemNumberBfa = findAttr("Item Number", skuChannelMro.getRepositoryFmtAttrMappingList());
				        		BformatAttr skuChRHRetailSKUBfa = findAttr("RH Retail SKU", skuChannelMro.getRepositoryFmtAttrMappingList());
				        		BformatAttr skuChHierNameBfa = findAttr("Hierarchy Name", skuChannelMro.getRepositoryFmtAttrMappingList());
				        		BformatAttr skuChNodeValueBfa = findAttr("NodeValue", skuChannelMro.getRepositoryFmtAttrMappingList());
	
					        	if (skuChItemNumberBfa == null)
					        	{
					        		appLogger.fine("SKUChannel is missing Item Number attribute - cannot continue.");
					        		return;
					        	}
					        	if (skuChRHRetailSKUBfa == null)
					        	{
					        		appLogger.fine("SKUChannel is missing RH Retail SKU attribute - cannot continue.");
					        		return;
					        	}
					        	if (skuChHierNameBfa == null)
					        	{
					        		appLogger.fine("SKUChannel is missing Hierarchy Name attribute - cannot continue.");
					        		return;
					        	}
					        	if (skuChNodeValueBfa == null)
					        	{
					        		appLogger.fine("SKUChannel is missing NodeValue attribute - cannot continue.");
					        		return;
					        	}
	
					        	// The four equality conditions are joined with AND. An existing
					        	// record must match all four values to block creation.
					        	textSearchConfig = setupQuadTextSearchConfig(skuChItemNumberBfa, hcItemNumberValue, skuChRHRetailSKUBfa, rhRetailSKUValue, 
					        			skuChHierNameBfa, hcHierarchyNameValue, skuChNodeValueBfa, hcNodeValueValue, skuChannelMro, itemData);

					        	crItemList = rdf.getItemList(skuChannelMro, userPref, null, textSearchConfig, false, null, null, true, 1, 10, itemData.getCurSession());
				        		getLogger().fine("after getItemList for SKUChannel; list size = " + crItemList.getTotalRows().intValue() + ".");

				        		// Only create the SKUChannel item when no matching record exists yet
				        		if ((crItemList.getTotalRows().intValue() == 0) || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 0))
				        		{
				        			// Lets build this item and set some driving values
						            itemMap = new HashMap<String,CustomFormatAttrValue>();

						            // The three driving values are taken straight from the
						            // triggering item, not from the SKU item.
						            addToItemMap(itemMap, prefix, findAttr("Item Number", skuChannelRfamList), hcItemNumberValue); 
						            addToItemMap(itemMap, prefix, findAttr("Hierarchy Name", skuChannelRfamList), hcHierarchyNameValue); 
						            addToItemMap(itemMap, prefix, findAttr("NodeValue", skuChannelRfamList), hcNodeValueValue); 
	
						            // The remaining values are copied from the current SKU item by
						            // matching attribute name. SKUChannel attributes that don't
						            // exist are skipped by addToItemMap.
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Artisan Commission", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canada Charge Code", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canada Export", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canadian current price (STS)", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canadian First Cost", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canadian Item", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canadian Landed Cost", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canadian Landing Factor", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Canadian Original Price", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Channel", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Component Qty", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CRTDAT", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Description", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Average Weighted Cost", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Current Price", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct First Cost", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct IMU%", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Landed Cost", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Landing Factor", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Original Price", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Pricing Status", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Fabric Cost", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Foreign Item", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Fulfilling Warehouse", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Galaxy ID", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Gift Wrap", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Item Class", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Item Drop Ship", skuChannelRfamList));
						            addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Item Price", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Item Ship Via Overrides", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Kit Type S For header item", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("LONG DESCRIPTION", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("M1", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("M2", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("M3", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("M4", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("M5", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("New Flag", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Override Surcharges", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Pre-Bill %", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("RegSeasonal", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Restrict", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Average Weighted Cost", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail current price (STS)", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Display Only", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail First Cost", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Landed Cost", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Landing Factor", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Original Price", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Pricing Status", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Retail Replenished", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Rework", skuChannelRfamList));
				        			// The SKU's RH Retail SKU is copied here, so the created item
				        			// carries the same value used in the duplicate search above.
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("RH Retail SKU", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("RHD Only", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Season Code", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Set component", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Ship Alone", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SKU Drop Ship", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SKU Ship Via", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SKU Short Description", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("skuDisplayName", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Sold Out Control", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Special Handling", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Start selling date", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Surcharge", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Tooling Cost", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("TriChannel Furniture Sku", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Updated", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Vendor Item Description", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Vendor Style #", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Web Description", skuChannelRfamList));
				        			addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Web Purchasable", skuChannelRfamList));
	
						            // No item id is set, unlike the HierarchyCatalog update above,
						            // so this is stored as a separate new item.
						            CustomRepositoryItem skuChannelItem = setupCri(skuChannelMro, itemMap);

						            // A null result is logged and the loop moves on to the next
						            // SKU item.
						            CustomRepositoryItem thisItem = rif.storeItem(skuChannelItem, false, itemData.getCurSession());
						            if (thisItem != null)
						            {
						                getLogger().fine("after storeItem; ItemID = " + thisItem.getItemId().intValue() + ".");
						            }
						            else
						            {
						                getLogger().fine("after storeItem; thisItem is null.");
				        			}
				        		}
			            	}
			            }
		        	}
	        	}
	        }
    	}
        catch(Exception e)
        {
        	// Any exception from the steps above ends here. Only its message is printed, so doWork
        	// returns normally and its caller is not told.
        	System.out.println(e.getMessage());
        }
    }
    
    /**
     * Scans the mappings in order and returns the format attribute of the first whose name equals
     * attrName ignoring case, e.g. "item number" matches "Item Number". Returns null when nothing
     * matches. A null list, or a mapping with a null attribute or name, throws
     * NullPointerException.
     */
    private static BformatAttr findAttr(String attrName, List<BrepositoryFmtAttrMapping> fmtAttrMappingList) throws Exception
	{
		BformatAttr bfa = null;
		boolean found = false;
		Iterator<BrepositoryFmtAttrMapping> fmtAttrIter = fmtAttrMappingList.iterator();
		while (fmtAttrIter.hasNext() && !found) {
			BrepositoryFmtAttrMapping rfam = fmtAttrIter.next();
			if (rfam.getBformatAttr().getName().equalsIgnoreCase(attrName)) {
				found = true;
				bfa = rfam.getBformatAttr();
			}
		}
		return bfa;
	}
    
	/**
	 * Two-step lookup: the attribute name is first translated through attrNameToSysIdMap into a
	 * key, then that key is looked up in the item's own value map. If either step finds nothing,
	 * the empty string is returned instead of null, so callers can store the result without a null
	 * check.
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception
	{
		String retVal = "";
		String attrFName = attrNameToSysIdMap.get(attrName);
		if (attrFName != null)
		{
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if (cfav != null)
			{
				retVal = cfav.getValue();
			}
		}

		return retVal;
	}
	
	/**
	 * Builds an unsaved item for the given repository. It uses the repository id from the master
	 * repository, sync action 0, the new-record, staging and unlocked states, and the repository's
	 * profile id. The item map passed in becomes the item's values, and the duplicate-item check
	 * is turned off.
	 */
	private static CustomRepositoryItem setupCri(MasterRepositoryObject mro, HashMap<String,CustomFormatAttrValue> itemMap) throws Exception
	{
        BmasterRepositoryItem bmri = new BmasterRepositoryItem();
        bmri.setRepositoryId(new Long(mro.getMasterRepository().getRepositoryId().longValue()));
        bmri.setSyncAction(new Long(0L));
        bmri.setRecordState(new Long(EPIMConstants.RECORD_STATE_NEW));
        bmri.setProductionState(new Long(EPIMConstants.PRODUCTION_STATE_STAGING));
        bmri.setWorkflowState(new Long(EPIMConstants.WORKFLOW_STATE_UNLOCKED));
        CustomRepositoryItem item = new CustomRepositoryItem(bmri);
        item.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
        item.setItemMap(itemMap);
        item.setPerformDuplicateItemCheck(false);
        return item;
	}
	
	/**
	 * Stores an explicit value under prefix plus the attribute's id, e.g. id 42 with "F_" gives
	 * key "F_42". A null attribute is skipped. A second put for the same attribute replaces the
	 * earlier entry.
	 */
	private static void addToItemMap(HashMap<String, CustomFormatAttrValue> itemMap, String prefix, BformatAttr bfa, String value)
	{
		if (bfa != null)
		{
            String repoNameKey = prefix + bfa.getFormatAttrId().intValue();
            CustomFormatAttrValue cfav = new CustomFormatAttrValue(repoNameKey, value);
            itemMap.put(repoNameKey, cfav);
		}
	}

	/**
	 * Same key rule as the other overload, but the value is read from aCri using the target
	 * attribute's name. The source and target repositories must therefore share display names for
	 * a value to carry over; otherwise an empty string is stored.
	 */
	private static void addToItemMap(CustomRepositoryItem aCri, HashMap<String, String> attrNameToSysIdMap, HashMap<String, CustomFormatAttrValue> itemMap, String prefix, BformatAttr bfa) throws Exception
	{
		if (bfa != null)
		{
            String value = getItemDataAttrVal(aCri, bfa.getName(), attrNameToSysIdMap);
            String repoNameKey = prefix + bfa.getFormatAttrId().intValue();
            CustomFormatAttrValue cfav = new CustomFormatAttrValue(repoNameKey, value);
            itemMap.put(repoNameKey, cfav);
		}
	}

	/**
	 * Wraps one condition, attribute "F_" plus id equal to searchValue, with case-sensitive
	 * matching and data type "INTEGER", and converts it through EPIMUtility against the given
	 * repository. No linked-repository map is passed.
	 */
	private static BtextSearchConfig setupSimpleTextSearchConfig(BformatAttr searchAttr, String searchValue, MasterRepositoryObject mro, CustomRepositoryItem itemData)
    	throws Exception
	{
		BtextSearchConfig tsc = null;
		
	    SearchCondition[] scArray = new SearchCondition[1];
	    SearchCondition sc = new SearchCondition();
	    sc.setAttributeName("F_" + searchAttr.getFormatAttrId().intValue());
	    sc.setOperator("=");
	    sc.setValue(searchValue);
	    sc.setDataType("INTEGER");
	    sc.setCaseInsensitiveSearch(new Boolean(false));
	    scArray[0] = sc;
	    boolean isANDIndicator = true;
	    HashMap<Long, BmasterRepository> linkedRepoHash = null;
	    tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
	    
	    return tsc;
	}

	/**
	 * Builds four equality conditions, each with data type "VARCHAR" and case-sensitive matching,
	 * and joins them with AND. Every attribute must be non-null, which the caller checks before
	 * calling, or getFormatAttrId throws.
	 */
	private static BtextSearchConfig setupQuadTextSearchConfig(BformatAttr searchAttr1, String searchValue1, BformatAttr searchAttr2, String searchValue2,
			BformatAttr searchAttr3, String searchValue3, BformatAttr searchAttr4, String searchValue4, MasterRepositoryObject mro, CustomRepositoryItem itemData)
    	throws Exception
	{
		BtextSearchConfig tsc = null;
		
	    // Array positions follow argument order: the first attribute and value pair goes in slot 0
	    // and the fourth in slot 3.
	    SearchCondition[] scArray = new SearchCondition[4];
	    SearchCondition sc = new SearchCondition();
	    sc.setAttributeName("F_" + searchAttr1.getFormatAttrId().intValue());
	    sc.setOperator("=");
	    sc.setValue(searchValue1);
	    sc.setDataType("VARCHAR");
	    sc.setCaseInsensitiveSearch(new Boolean(false));
	    scArray[0] = sc;
	    
	    SearchCondition sc2 = new SearchCondition();
	    sc2.setAttributeName("F_" + searchAttr2.getFormatAttrId().intValue());
	    sc2.setOperator("=");
	    sc2.setValue(searchValue2);
	    sc2.setDataType("VARCHAR");
	    sc2.setCaseInsensitiveSearch(new Boolean(false));
	    scArray[1] = sc2;
	    
	    SearchCondition sc3 = new SearchCondition();
	    sc3.setAttributeName("F_" + searchAttr3.getFormatAttrId().intValue());
	    sc3.setOperator("=");
	    sc3.setValue(searchValue3);
	    sc3.setDataType("VARCHAR");
	    sc3.setCaseInsensitiveSearch(new Boolean(false));
	    scArray[2] = sc3;
	    
	    SearchCondition sc4 = new SearchCondition();
	    sc4.setAttributeName("F_" + searchAttr4.getFormatAttrId().intValue());
	    sc4.setOperator("=");
	    sc4.setValue(searchValue4);
	    sc4.setDataType("VARCHAR");
	    sc4.setCaseInsensitiveSearch(new Boolean(false));
	    scArray[3] = sc4;
	    
	    boolean isANDIndicator = true;
	    HashMap<Long, BmasterRepository> linkedRepoHash = null;
	    tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
	    
	    return tsc;
	}
}
