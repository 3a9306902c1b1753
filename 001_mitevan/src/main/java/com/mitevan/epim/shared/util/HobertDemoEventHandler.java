/*
 * Reacts to item events by printing the call's arguments and, for events on the HierarchyCatalog
 * repository with action 0, carrying data across four repositories. doWork prints its arguments
 * and then hands off to doTrigger. doTrigger reads Product Id, Hierarchy Name and NodeValue from
 * the event item and finds the single Product_Staging item whose productNo equals that Product Id.
 * It copies that product's T500 Item Description onto the HierarchyCatalog item, then finds the
 * SKU_Staging items whose Display Stock No. equals the product's Group Number. For each such SKU
 * that has no SKUChannel item matching group number, SKU number, hierarchy name and node value, it
 * stores a new SKUChannel item built from the SKU's values, going between attribute names and the
 * "F_" plus format-attribute-id keys used in item maps and search conditions.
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

/**
 * Overrides the inherited doWork entry point and declares no instance fields, so each call works
 * only from its arguments and from facades obtained inside doTrigger.
 */
public class HobertDemoEventHandler extends BaseExternalFunction {

    /**
     * Static and shared by every instance. Some messages below go to this logger and others go
     * through the inherited getLogger(), so the fine-level trace of one run is split across both
     * calls.
     */
    private static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    
    /**
     * Linear scan that returns the format attribute of the first mapping whose attribute name
     * equals attrName, ignoring case, or null when none matches. The list must be non-null, and a
     * mapping without an attribute would throw a NullPointerException in the name check. For
     * example, looking up "country" also returns an attribute named "Country", and that
     * attribute's own name is what later copies use.
     */
    private static BformatAttr findAttr(String attrName, List <BrepositoryFmtAttrMapping> fmtAttrMappingList) throws Exception {
    	BformatAttr bfa = null;
    	
    	boolean found = false;
    	Iterator<BrepositoryFmtAttrMapping> fmtAttrIter = fmtAttrMappingList.iterator();
    	// The found flag ends the scan at the first match, so a later mapping whose name differs
    	// only in case is never returned.
    	while (fmtAttrIter.hasNext() && !found) {
    		BrepositoryFmtAttrMapping rfam = fmtAttrIter.next();
    		if (rfam.getBformatAttr().getName().equalsIgnoreCase(attrName)) {
    			found = true;
    			bfa = rfam.getBformatAttr();
    		}
    	}
    	
    	// Null is the signal callers test: doTrigger stops on it for required attributes, and both
    	// addToItemMap overloads skip the field on it.
    	return bfa;
    }

    /**
     * Every call prints its arguments first. Only a repository name equal to HierarchyCatalog,
     * ignoring case, leads to any repository work. Although the signature declares Exception,
     * failures inside doTrigger never reach the caller, because doTrigger catches them itself.
     */
    @Override
    public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List<RepositoryItemDiff> diffList) throws Exception {
       // These prints use print, not println, so the diagnostic messages run together on standard
       // output with no line breaks between them.
       System.out.print(new StringBuilder().append("Repository Name:").append(repositoryName).toString()); 
       System.out.print(new StringBuilder().append("item id:").append(itemId).toString());
       System.out.print(new StringBuilder().append("action:").append(action).toString());
       
       // currentItem's own toString decides what is printed here. The null branch keeps the print
       // from throwing before the trigger check.
       if (currentItem != null) {
    	   System.out.print(new StringBuilder().append("ItemObject:").append(currentItem.toString()).toString());
       } else {
    	   System.out.print("ItemObject is null");
       }

       // Both null and an empty list print the same message. The diff list is only reported and is
       // not passed on to doTrigger.
       if (diffList == null || diffList.isEmpty()) {
         System.out.print("diffList is null");
       } else {
           System.out.print(new StringBuilder().append("diffList size:").append(diffList.size()).toString());
       }

       // The null check comes first, so a null repository name skips the trigger rather than
       // throwing from equalsIgnoreCase.
       if ((repositoryName != null) && (repositoryName.equalsIgnoreCase("HierarchyCatalog"))) {
    	   // itemId and diffList are not passed on; doTrigger gets the item's id from currentItem
    	   // itself.
    	   doTrigger(action, currentItem);
       }
    }
    
    /**
     * Runs the whole propagation inside one try block. Any exception ends the run and only its
     * message is printed, including a ClassCastException when currentItem is not a
     * CustomRepositoryItem. Nothing here undoes work stored before a failure, such as the
     * HierarchyCatalog description update. Early returns for missing repositories or attributes
     * are logged at fine level only.
     */
    private void doTrigger(int action, ItemObject currentItem){
    	try {
    		// Item map keys are this prefix followed by the format attribute id; for example, id
    		// 42 gives "F_42". The two search helpers hard-code the same "F_" text for condition
    		// names, so the two must stay in step.
    		final String prefix = "F_";
    		
    		// Get new facade instances
    		RepositoryFacade rf = RepositoryFacade.getNewInstance();
    		// rf is used only to resolve repositories and their details, rdf only for searches,
    		// and rif only for storing items. Each is obtained once per run and shared by every
    		// step below.
    		RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
    		RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
    	    
    		// Stays null for the whole run and is passed as the user preference to every
    		// getItemList call.
    		BuserPreference userPref = null;
    		
    		// Only act when we have an item and the action is 0
	        if ((currentItem != null) && (action == 0)) {
	        	// Cast our ItemObject to our CustomRepositoryItem
	          CustomRepositoryItem itemData = (CustomRepositoryItem)currentItem;
	
	          // Product Id check - if this is null we don't want to do anything
	          String hcProductIdAttr = "Product Id";
	          // Only a non-null item with action 0 gets here, after the cast to
	          // CustomRepositoryItem just above. All three HierarchyCatalog values are read by
	          // format attribute name before any check. Only Product Id gates what follows, while
	          // Hierarchy Name and NodeValue go into the SKUChannel search and insert as they are,
	          // whatever they hold.
	          String hcProductIdValue = itemData.getDataByFormatAttrName(hcProductIdAttr);
	          
	          String hcHierarchyNameAttr = "Hierarchy Name";
	          String hcHierarchyNameValue = itemData.getDataByFormatAttrName(hcHierarchyNameAttr);
	          String hcNodeValueAttr = "NodeValue";
	          String hcNodeValueValue = itemData.getDataByFormatAttrName(hcNodeValueAttr);
	          appLogger.fine("Product Id value is: " + hcProductIdValue);
	          // A value that is blank after trimming, such as "  ", stops all processing. A
	          // non-blank value is still passed untrimmed to the Product search, so " 123" is
	          // searched exactly as typed, leading space included.
	          if ((hcProductIdValue != null) && (hcProductIdValue.trim().length() > 0)) {
		          
		          // HC Object - grab its master repo ID and obtain the object
		          BmasterRepository hcRepo = rf.getMasterRepository("HierarchyCatalog", itemData.getCurSession());
		          // The four repositories are resolved in a fixed order: HierarchyCatalog,
		          // Product_Staging, SKU_Staging, SKUChannel. The first one missing ends the run
		          // before any search or store, and each lookup uses the triggering item's
		          // session.
		          if (hcRepo == null) {
		        	  appLogger.fine("HierarchyCatalog repository doesn't exist - no action is taken.");
		        	  return;
		          }
		          // The detail object supplies the attribute mapping list that findAttr searches,
		          // and it is also what the searches and setupCri take.
		          MasterRepositoryObject hcMro = rf.getMasterDetail(hcRepo.getMasterRepositoryId(), itemData.getCurSession());
		          
		          // Product object - grab its master repo ID and obtain the object
		          BmasterRepository prodRepo = rf.getMasterRepository("Product_Staging", itemData.getCurSession());
		          if (prodRepo == null) {
		        	  appLogger.fine("Product_Staging repository doesn't exist - no action is taken.");
		        	  return;
		          }
		          // The Product details are used for the productNo and Group Number lookups, the
		          // product search and the attribute-name cache below.
		          MasterRepositoryObject prodMro = rf.getMasterDetail(prodRepo.getMasterRepositoryId(), itemData.getCurSession());
		          
		          // SKU object - grab its master repo ID and obtain the object
		          BmasterRepository skuRepo = rf.getMasterRepository("SKU_Staging", itemData.getCurSession());
		          if (skuRepo == null) {
		        	  appLogger.fine("SKU repository doesn't exist - no action is taken.");
		        	  return;
		          }
		          // The SKU details supply the Display Stock No. attribute and, inside the loop,
		          // the repository whose items are copied.
		          MasterRepositoryObject skuMro = rf.getMasterDetail(skuRepo.getMasterRepositoryId(), itemData.getCurSession());
		          
		      	  // SKU_Channel object - grab its master repo ID and obtain the object
		          BmasterRepository skuChannelRepo = rf.getMasterRepository("SKUChannel", itemData.getCurSession());
		          if (skuChannelRepo == null) {
		        	  appLogger.fine("SKUChannel repository doesn't exist - no action is taken.");
		        	  return;
		          }
		          // The SKUChannel details are fetched here, but their key attributes are checked
		          // only inside the SKU loop, after the HierarchyCatalog item has already been
		          // updated.
		          MasterRepositoryObject skuChannelMro = rf.getMasterDetail(skuChannelRepo.getMasterRepositoryId(), itemData.getCurSession());
		
		          // Now find the Product Number and Display Stock No. (Grp No) attributes
		          BformatAttr hcProductIdBfa = findAttr("Product Id", hcMro.getRepositoryFmtAttrMappingList());
		          // Product_Staging must expose productNo, which is the search key, and Group
		          // Number; SKU_Staging must expose Display Stock No. The Group Number value
		          // itself is read later by name from the matched product.
		          BformatAttr prodProductNoBfa = findAttr("productNo", prodMro.getRepositoryFmtAttrMappingList());
		          BformatAttr prodGroupNumberBfa = findAttr("Group Number", prodMro.getRepositoryFmtAttrMappingList());
		          BformatAttr skuDisplayStockNoBfa = findAttr("Display Stock No.", skuMro.getRepositoryFmtAttrMappingList());
		
		          // All four lookups run before these checks, and the checks run in this order, so
		          // the log names only the first missing attribute and nothing has been stored
		          // yet.
		          if (hcProductIdBfa == null) {
		        	  appLogger.fine("HierarchyCatalog is missing Product Id attribute - cannot continue.");
		        	  return;
		          }
		          
		          if (prodProductNoBfa == null) {
		        	  appLogger.fine("Product_Staging is missing productNo attribute - cannot continue.");
		        	  return;
		          }

		          if (prodGroupNumberBfa == null) {
		        	  appLogger.fine("Product_Staging is missing Display Stock No. (Grp No) attribute - cannot continue.");
		        	  return;
		          }

		          if (skuDisplayStockNoBfa == null) {
		        	  appLogger.fine("SKU_Staging is missing Display Stock No. (Grp No) attribute - cannot continue.");
		        	  return;
		          }
		          
		          // Perform search in the Product_Staging master repo to find out if it exists.  At this point, if there
		          // are no rows, we are done because there was no Product Number matching the HC Product Id.
		          
		          // Create the BTextSearch object - right now, it's a basic text search:
		          //    Product Id (productNo) = Value
		          BtextSearchConfig textSearchConfig = setupSimpleTextSearchConfig(prodProductNoBfa, hcProductIdValue, prodMro, itemData);
		      
		          // Search now
		          CustomRepositoryItemList crItemList = rdf.getItemList(prodMro, userPref, null, textSearchConfig, false, null, 
		              null, true, 1, 10, itemData.getCurSession());

		          // Logging...
		          getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");
		          
		          // Product search: a single AND condition, productNo equals the Product Id, built
		          // by setupSimpleTextSearchConfig and run with no user preference in the item's
		          // session. Only a unique match goes further.
		          Iterator<?> crIter = null;
		          // Goes on only with exactly one product: a total row count of 1, or a count of
		          // -1 with exactly one returned item. Two matches, no match, or -1 with an empty
		          // list all skip everything below, with only the size log as a trace.
		          if ((crItemList.getTotalRows().intValue() == 1) 
		             || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() == 1))) {
		            
		        	 // The first element of this iterator is the single matching product.
		        	 crIter = crItemList.getItems().iterator();
		        	 CustomRepositoryItem prodCri = (CustomRepositoryItem) crIter.next();
		        	 
		        	 // The cache maps attribute names to the system ids that key a product's item
		        	 // map; getItemDataAttrVal needs it to read the product's values by name.
		        	 HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(prodMro.getMasterRepository().getMasterRepositoryId());
		        	 // The HierarchyCatalog mapping list is used to find the target attribute for
		        	 // the description copy.
		        	 List <BrepositoryFmtAttrMapping> hcRfamList = hcMro.getRepositoryFmtAttrMappingList();

		        	 // Both values come back as "" when the product has no such attribute or no
		        	 // value for it. An empty group number is then still used as the SKU search
		        	 // value.
		        	 String prodGroupNumberValue = getItemDataAttrVal(prodCri, "Group Number", attrNameToSysIdMap);
		        	 // This product description is what the HierarchyCatalog item receives. The
		        	 // SKUChannel inserts copy their own Item Description and T500 Item
		        	 // Description from each SKU instead.
		        	 String itemDescriptionValue = getItemDataAttrVal(prodCri, "T500 Item Description", attrNameToSysIdMap);

		        	 // Here, we will update the Hierarchy_Catalog object with the "Item Description" from
		        	 // the Product table.
		        	 HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		        	 // The update map holds a single entry, keyed by the HierarchyCatalog Item
		        	 // Description attribute's id. If HierarchyCatalog has no such attribute, the
		        	 // map stays empty and the store below still runs.
		        	 addToItemMap(itemMap, prefix, findAttr("Item Description", hcRfamList), itemDescriptionValue);
		        	 
		        	 // setupCri builds the item as a new staging record with duplicate checking
		        	 // off, and the event item's id is then set on it, so the stored item carries
		        	 // the HierarchyCatalog item's id.
		        	 CustomRepositoryItem updateHcItem = setupCri(hcMro, itemMap);
		        	 updateHcItem.setItemId(new Long(itemData.getItemId().intValue()));
		        	 
		        	 // The result is used only for logging, and a null result does not stop the
		        	 // SKU step that follows.
		        	 CustomRepositoryItem updatedItem = rif.storeItem(updateHcItem, false, itemData.getCurSession());
		        	 
		             // Logging ...
		             if (updatedItem != null) {
		               getLogger().fine("after storeItem; ItemID = " + updatedItem.getItemId().intValue() + ".");
		             } else {
		            	 // Reached when storeItem returns null; the run goes on to the SKU search
		            	 // regardless.
		            	 getLogger().fine("after storeItem; updatedItem is null.");
		             }
		        	 
			         // Create the BTextSearch object - now search the SKU master repo using the
			         // Display Stock No. (Grp No) attribute with the value of the Product group number.
			         textSearchConfig = setupSimpleTextSearchConfig(skuDisplayStockNoBfa, prodGroupNumberValue, skuMro, itemData);
			      
			         // Search now
			         crItemList = rdf.getItemList(skuMro, userPref, null, textSearchConfig, false, null, 
			              null, true, 1, 10, itemData.getCurSession());

		 	         // Logging...
			         getLogger().fine("after getItemList for SKU; list size = " + crItemList.getTotalRows().intValue() + ".");
			          
			         // SKU search: Display Stock No. equals the product's Group Number, again
			         // built through setupSimpleTextSearchConfig. Unlike the product step, any
			         // number of matches proceeds: a total of 1 or more, or -1 with at least one
			         // returned item. Zero matches end the run with only the HierarchyCatalog
			         // update done.
			         if ((crItemList.getTotalRows().intValue() >= 1)
			             || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() >= 1))) {

			           // Because we got at least one match, we insert a SKUChannel item for each match not already there
			        	 attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(skuMro.getMasterRepository().getMasterRepositoryId());
			           // The iterator is bound to this SKU result list, so reassigning crItemList
			           // to the SKUChannel results inside the loop does not change which items are
			           // visited. attrNameToSysIdMap now holds the SKU repository's names, so
			           // every value read in the loop comes from the SKU item.
			           crIter = crItemList.getItems().iterator();
			           while (crIter.hasNext()) {
			             // Each SKU is handled on its own: a duplicate check, then at most one
			             // insert.
			             CustomRepositoryItem skuCri = (CustomRepositoryItem) crIter.next();
			             // This mapping list is the one every findAttr in the insert below
			             // searches.
			             List <BrepositoryFmtAttrMapping> skuChannelRfamList = skuChannelMro.getRepositoryFmtAttrMappingList();
			             
			             // Get some necessary data elements from the SKU
			             String sKUValue = getItemDataAttrVal(skuCri, "SKU Number", attrNameToSysIdMap);
			             
					     // Now find more attributes (SKUChannel)
					     BformatAttr skuChDisplayStockNoBfa = findAttr("Display Stock No. (Grp No)", skuChannelMro.getRepositoryFmtAttrMappingList());
					     // All four SKUChannel key attributes must exist. A missing one returns
					     // from doTrigger, ending the loop over the remaining SKUs, while the
					     // HierarchyCatalog update and any earlier inserts stay stored.
					     BformatAttr skuChSKUBfa = findAttr("SKU Number", skuChannelMro.getRepositoryFmtAttrMappingList());
					     BformatAttr skuChHierNameBfa = findAttr("Hierarchy Name", skuChannelMro.getRepositoryFmtAttrMappingList());
					     BformatAttr skuChNodeValueBfa = findAttr("NodeValue", skuChannelMro.getRepositoryFmtAttrMappingList());
					     
					     if (skuChDisplayStockNoBfa == null) {
					       appLogger.fine("SKUChannel is missing Display Stock No. attribute - cannot continue.");
					       return;
					     }
					     
					     if (skuChSKUBfa == null) {
					       appLogger.fine("SKUChannel is missing SKU Number attribute - cannot continue.");
					       return;
					     }
					     
					     if (skuChHierNameBfa == null) {
					       appLogger.fine("SKUChannel is missing Hierarchy Name attribute - cannot continue.");
					       return;
					     }
					     
					     // Past these checks, setupQuadTextSearchConfig can build all four
					     // conditions without meeting a null attribute.
					     if (skuChNodeValueBfa == null) {
					       appLogger.fine("SKUChannel is missing NodeValue attribute - cannot continue.");
					       return;
					     }
					     
					     // Create the BTextSearch object - four search conditions, using the
					     // Display Stock No. (Grp No) attribute with the value of the Product group number, the
					     // SKU Number attribute with the value of the SKU Number, the Hierarchy Name attribute with the
					     // hierarchy name of the Hierarchy Catalog item, and the NodeValue attribute with the node
					     // value of the Hierarchy Catalog item.  If no item matches all four values, a new one is inserted.
					     textSearchConfig = setupQuadTextSearchConfig(skuChDisplayStockNoBfa, prodGroupNumberValue,
			                 skuChSKUBfa, sKUValue,
			                 skuChHierNameBfa, hcHierarchyNameValue,
			                 skuChNodeValueBfa, hcNodeValueValue,
			                 skuChannelMro, itemData);

					     // Search now
					     crItemList = rdf.getItemList(skuChannelMro, userPref, null, textSearchConfig, false, null, 
			               null, true, 1, 10, itemData.getCurSession());

					     // Logging...
					     getLogger().fine("after getItemList for SKUChannel; list size = " + crItemList.getTotalRows().intValue() + ".");

			             // Duplicate guard: the SKUChannel search joins four equality conditions
			             // with AND: group number, this SKU's number, hierarchy name and node
			             // value. An insert happens only when it finds nothing, meaning a total of
			             // 0 or -1 with an empty item list. If any existing item matches all four,
			             // this SKU is skipped and the loop moves on.
			             if ((crItemList.getTotalRows().intValue() == 0)
					            || ((crItemList.getTotalRows().intValue() == -1) && (crItemList.getItems().size() == 0))) {
			            
			               // There are no matches, so we process this as an insert. We start building our item map
			               itemMap = new HashMap<String, CustomFormatAttrValue>();

		              	   // Add the appropriate attributes using the addToItemMap() utility.
		              	   addToItemMap(itemMap, prefix, findAttr("Display Stock No. (Grp No)", skuChannelRfamList), prodGroupNumberValue);
					       // These three key fields take their values from the product and the
					       // HierarchyCatalog item, not from the SKU. A new map is created for
					       // each SKU, so no values carry over between inserts.
					       addToItemMap(itemMap, prefix, findAttr("Hierarchy Name", skuChannelRfamList), hcHierarchyNameValue);
					       addToItemMap(itemMap, prefix, findAttr("NodeValue", skuChannelRfamList), hcNodeValueValue);
		              	   
				           // All the rest are read from the SKU by the same attribute name
		              	   // using the getItemDataAttrVal() utility and then added to the item map.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Add Related Products", skuChannelRfamList));
		              	   // From here each field is copied by name. findAttr picks the SKUChannel
		              	   // attribute, that attribute's name is looked up in the SKU's id map,
		              	   // and the SKU value is stored under the SKUChannel key. For example, if
		              	   // SKUChannel has "Brand" with id 42 and the SKU has no Brand value, the
		              	   // map gets "F_42" with "". If SKUChannel has no Brand attribute,
		              	   // nothing is added.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Adhesive Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Amps", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ANSI Level", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Apparel Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ARA Page Number", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ARA Preferred US", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("AramarkPreferred", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Associate Images", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("AttachmentText", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("AttachmentURLs", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Bag Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Bag Style", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Base Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Basket Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Blade Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Bottom Diameter", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Brand", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("BrandFlag", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("BrandName", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("BTUs", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Bullets", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CAItem", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CAListPrice", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Case Pack", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Case Pack Detail", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CatalogCopy", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CatalogGroup", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CatalogHeading", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CatPages", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Certifications", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Collection", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("CollectionCode", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Color", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Compatible With", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Compressor HP", skuChannelRfamList));
		              	   // findAttr matches ignoring case, but the value is read from the SKU
		              	   // under the matched attribute's own name through a case-sensitive
		              	   // HashMap. An attribute named "Country" is therefore read as "Country",
		              	   // not "country".
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("country", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Create PRP", skuChannelRfamList));		              	   
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Depth", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Description", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Diameter", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Direct Flag", skuChannelRfamList));
		              	   // This put reuses the key already written above for the same attribute
		              	   // and writes the same Product group number again, so the stored value
		              	   // matches the one used by the duplicate search.
		              	   addToItemMap(itemMap, prefix, findAttr("Display Stock No. (Grp No)", skuChannelRfamList), prodGroupNumberValue);
		              	   // Any key already in the map, such as the three written directly above,
		              	   // would be replaced if a later name resolved to the same SKUChannel
		              	   // attribute; the last put wins.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Features", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Filter Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Finish", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Fuel Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Glass Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("GroupFlag", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("GSAFlag", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Handle Color", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Handle Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Height", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Hole Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("HP", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("HPItem", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("HUItem", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Hz", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Ice Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ImageAlt", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ImageCaptions", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ImageLinks", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ImageTitles", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Imprint Color", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Inseam", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Insert Size", skuChannelRfamList));
		              	   // This is the SKU's own description, not the product description that
		              	   // was written to the HierarchyCatalog item.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Item Description", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Item State", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ItemSeq", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Key", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Keywords", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Knife Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("kW", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Leg Thickness", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Length", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Level1", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Level2", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Level3", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ListPrice", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Load Manuals", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Loaf Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("longDescription", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Main Photo Comment", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Material", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Material Qualifier", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Maximum Height", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("MetaDescription", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("MetaKeywords", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Minimum Height", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("New Flag", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Baskets", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Bowls", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Burners", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Channels", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Compartments", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Doors", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Drawers", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Fry Pots", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Legs", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Shelves", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Tiers", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("No. of Warmers", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Opening Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Orientation", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Other Power Source", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("PageTitle", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Pan Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Pattern", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Phase", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Plastic Thickness", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Plate Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Platform Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Plug NEMA", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("PM Approved", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("PM Comments", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Pockets", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Price", skuChannelRfamList));
		              	   // Copied from the SKU by name; the product's productNo used in the
		              	   // first search is not written here.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ProductNo", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("QA Approved", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("QA Comments", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Rack Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("RelatedSKUs", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Resolution", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Roll Length", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("RRItem", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Safety Bar Height", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SAGE Preferred", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SagePreferred", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SalesRank", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Scoop Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Screen Type", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Secondary Color", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Secondary Material", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Sequence Number", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Set of", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Shape", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Shelf Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Shelf Spacing", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Shelf Style", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("ShipInfo", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Shipping Information", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Sign Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Size", skuChannelRfamList));
		              	   // Read again through the SKUChannel attribute's own name. It equals the
		              	   // sKUValue used in the duplicate search only when that name is exactly
		              	   // "SKU Number", as the SKU lookup is case-sensitive.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SKU Number", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("skuDisplayName", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("SpecSheet", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Status", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Style", skuChannelRfamList));
		              	   // Taken from the SKU's T500 Item Description, whereas the
		              	   // HierarchyCatalog update used the product's value under the same name.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("T500 Item Description", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Taxonomy", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Temperature Range", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Thickness", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Top Diameter", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Top Step Height", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Tray Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("TruckFlag", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("UoM", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Updated", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Variation1", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Variation2", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Variation3", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Variation4", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Variation5", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("VariationId", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("VendorLogo", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("VendorPN", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Video", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Volts", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Volume Capacity", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Warranty", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Watts", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Web Short Description", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("WebCopy", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("WebHeading", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Weight", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Weight Capacity", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Well Size", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Wheel Width", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Width", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("WorkFlow Comment", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("WorkFlow Status", skuChannelRfamList));
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("WorkFlowPost", skuChannelRfamList));
		              	   // Last of the copied fields. Their order does not matter except where
		              	   // two puts share a key.
		              	   addToItemMap(skuCri, attrNameToSysIdMap, itemMap, prefix, findAttr("Writing Area", skuChannelRfamList));
		              	   
		              	   // Finish off the creation of the insert item object
		              	   CustomRepositoryItem skuChannelItem = setupCri(skuChannelMro, itemMap);
			               
			               // Finally, insert this item
    			           CustomRepositoryItem thisItem = rif.storeItem(skuChannelItem, false, itemData.getCurSession());

			               // Logging ...
			               if (thisItem != null) {
			                 // setupCri built the insert as a new staging item with its
			                 // duplicate-check flag off; the four-condition search above is what
			                 // decides whether an insert happens here. The result of storeItem is
			                 // only logged.
			                 getLogger().fine("after storeItem; ItemID = " + thisItem.getItemId().intValue() + ".");
			               } else {
			              	 getLogger().fine("after storeItem; thisItem is null.");
			               }
			             }
			           }
			         }
		          }
	          }
		    }
		} catch (Exception e) {
	  	    // Prints only the message, with no stack trace, and swallows the exception, so doWork
	  	    // returns normally after any failure. An exception with no message prints "null".
	  	    System.out.println(e.getMessage());
		}
    }

    /**
     * Two-step lookup: the attribute name is mapped to a system id through attrNameToSysIdMap, and
     * that id keys the item's own value map. The name must match exactly, because the first step
     * is a HashMap get.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception {
      // Starting from "" lets callers write a missing attribute as an empty value without null
      // checks. Any null would have to come from cfav.getValue() itself.
      String retVal = "";
          
      String attrFName = attrNameToSysIdMap.get(attrName);
      // A name missing from the cache, for example one that exists only in the target repository,
      // yields "".
      if (attrFName != null) {
        CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
        // The item may have no entry for an id the cache knows; that also yields "".
        if (cfav != null) {
          retVal = cfav.getValue(); 
        }
      }
      
      return retVal;
    }
    
    /**
     * Builds an unsaved item for the given repository. It copies the repository id from mro, sets
     * sync action 0, record state new, production state staging and workflow unlocked, takes the
     * repository profile's id, and uses the caller's map as its values. The HierarchyCatalog
     * update and every SKUChannel insert go through here.
     */
    private static CustomRepositoryItem setupCri(MasterRepositoryObject mro, HashMap<String, CustomFormatAttrValue> itemMap) throws Exception {
      BmasterRepositoryItem bmri = new BmasterRepositoryItem();
      bmri.setRepositoryId(new Long(mro.getMasterRepository().getRepositoryId().longValue()));
      bmri.setSyncAction(new Long(0L));
      bmri.setRecordState(new Long(EPIMConstants.RECORD_STATE_NEW));
      bmri.setProductionState(new Long(EPIMConstants.PRODUCTION_STATE_STAGING));
      bmri.setWorkflowState(new Long(EPIMConstants.WORKFLOW_STATE_UNLOCKED));
      CustomRepositoryItem item = new CustomRepositoryItem(bmri);
      item.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
      item.setItemMap(itemMap);
      // Duplicate item checking is switched off for every item this method builds.
      item.setPerformDuplicateItemCheck(false);

      return item;
    }
    
    /**
     * Stores value under the prefix plus the format attribute id; for example, "F_" and id 7 give
     * "F_7". A null attribute is skipped without notice, an existing entry with the same key is
     * replaced, and the value is stored as given, null included.
     */
    private static void addToItemMap(HashMap<String, CustomFormatAttrValue> itemMap, String prefix, BformatAttr bfa, String value) {
      if (bfa != null) {
        String repoNameKey = new StringBuilder().append(prefix).append(bfa.getFormatAttrId().intValue()).toString();
        CustomFormatAttrValue cfav = new CustomFormatAttrValue(repoNameKey, value);
        itemMap.put(repoNameKey, cfav);
      }
    }
    
    /**
     * Copying variant: it reads the value from aCri using the target attribute's own name through
     * getItemDataAttrVal. Source and target repositories must therefore share exact attribute
     * names, and an unmatched name stores "" instead of skipping the field.
     */
    private static void addToItemMap(CustomRepositoryItem aCri, HashMap<String, String> attrNameToSysIdMap, HashMap<String, CustomFormatAttrValue> itemMap, String prefix, BformatAttr bfa) throws Exception {
      if (bfa != null) {
        String value = getItemDataAttrVal(aCri, bfa.getName(), attrNameToSysIdMap);
        String repoNameKey = new StringBuilder().append(prefix).append(bfa.getFormatAttrId().intValue()).toString();
        CustomFormatAttrValue cfav = new CustomFormatAttrValue(repoNameKey, value);
        itemMap.put(repoNameKey, cfav);
      }
    }

    /**
     * Builds one condition, F_<id> equal to searchValue, typed INTEGER and with case-insensitive
     * search turned off. EPIMUtility then turns it into the repository's text search config, with
     * AND and no linked repositories, in the triggering item's session. doTrigger uses it for both
     * the productNo search and the Display Stock No. search.
     */
    private static BtextSearchConfig setupSimpleTextSearchConfig(BformatAttr searchAttr, String searchValue, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {
      BtextSearchConfig tsc = null;
      SearchCondition[] scArray = new SearchCondition[1];
      
      SearchCondition sc = new SearchCondition();
      // Same "F_" plus id form as the item map keys; for example, id 15 gives "F_15". searchAttr
      // must be non-null, which doTrigger checks before calling.
      sc.setAttributeName(new StringBuilder().append("F_").append(searchAttr.getFormatAttrId().intValue()).toString()); 
      sc.setOperator("=");
      sc.setValue(searchValue);
      sc.setDataType("INTEGER");
      sc.setCaseInsensitiveSearch(new Boolean(false));
      scArray[0] = sc;
      
      boolean isANDIndicator = true;
      HashMap<Long, BmasterRepository> linkedRepoHash = null;
      // The null linked-repository map means the conditions apply only to mro's own attributes as
      // passed here.
      tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
      
      return tsc;
    }
    
    /**
     * Four equality conditions, each on F_<id>, typed VARCHAR, with case-insensitive search turned
     * off and joined with AND, so an item matches only when all four values are equal. A null
     * attribute would throw here before any search is built; doTrigger checks all four attributes
     * beforehand.
     */
    private static BtextSearchConfig setupQuadTextSearchConfig(BformatAttr searchAttr1, String searchValue1, BformatAttr searchAttr2, String searchValue2,
      BformatAttr searchAttr3, String searchValue3, BformatAttr searchAttr4, String searchValue4, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {
      BtextSearchConfig tsc = null;
      SearchCondition[] scArray = new SearchCondition[4];
      
      // First search condition - 'Display Stock No. (Grp No)' with value of Group Number
      SearchCondition sc = new SearchCondition();
      // Condition names use the same "F_" plus id form as the item map keys, so the values
      // searched here are the ones the insert stores under those keys.
      sc.setAttributeName(new StringBuilder().append("F_").append(searchAttr1.getFormatAttrId().intValue()).toString()); 
      sc.setOperator("=");
      sc.setValue(searchValue1);
      sc.setDataType("VARCHAR");
      sc.setCaseInsensitiveSearch(new Boolean(false));
      scArray[0] = sc;
      
      // Second search condition - 'SKU Number' with value of SKU Number
      SearchCondition sc2 = new SearchCondition();
      sc2.setAttributeName(new StringBuilder().append("F_").append(searchAttr2.getFormatAttrId().intValue()).toString()); 
      sc2.setOperator("=");
      sc2.setValue(searchValue2);
      sc2.setDataType("VARCHAR");
      sc2.setCaseInsensitiveSearch(new Boolean(false));
      scArray[1] = sc2;
      
      // Third search condition - 'Hierarchy Name' with value of hierarchy name from Hierarchy Catalog object
      SearchCondition sc3 = new SearchCondition();
      sc3.setAttributeName(new StringBuilder().append("F_").append(searchAttr3.getFormatAttrId().intValue()).toString()); 
      sc3.setOperator("=");
      sc3.setValue(searchValue3);
      sc3.setDataType("VARCHAR");
      sc3.setCaseInsensitiveSearch(new Boolean(false));
      scArray[2] = sc3;
      
      // Fourth search condition - 'NodeValue' with value of nodevalue from Hierarchy Catalog object
      SearchCondition sc4 = new SearchCondition();
      sc4.setAttributeName(new StringBuilder().append("F_").append(searchAttr4.getFormatAttrId().intValue()).toString()); 
      sc4.setOperator("=");
      sc4.setValue(searchValue4);
      sc4.setDataType("VARCHAR");
      sc4.setCaseInsensitiveSearch(new Boolean(false));
      scArray[3] = sc4;
      
      boolean isANDIndicator = true;
      HashMap<Long, BmasterRepository> linkedRepoHash = null;
      // Same conversion and session handling as the single-condition case; only the number of
      // conditions and the data type differ.
      tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
      
      return tsc;
    }
}
