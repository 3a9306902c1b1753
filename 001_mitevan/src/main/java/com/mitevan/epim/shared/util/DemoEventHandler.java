/*
 * Reacts to repository item events by creating follow-up items in other repositories. doWork
 * prints the event details and routes by repository name, "American Item" or "American Prompt"
 * compared case-insensitively, to one of two private triggers. The item trigger strips the
 * extension from the item's FileName, searches DAMLink for a row whose PK1 equals that stem, and
 * stores a new DAMLink item only when the search finds none. The prompt trigger calls the
 * american_demo_sku stored procedure with the item's Item Number and stores one American SKU item
 * per usable returned row. Both triggers resolve attribute ids by name through findAttr, key item
 * maps as "F_" plus the id, and catch their own exceptions by printing them.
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
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DemoEventHandler extends BaseExternalFunction {
	/**
	 * Static logger shared by all instances; the triggers log through both this logger and the
	 * inherited getLogger().
	 */
	private static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");					

	/**
	 * Linear scan that returns the first mapping's attribute whose name matches
	 * case-insensitively, or null when nothing matches or the list is empty. Callers call
	 * getFormatAttrId on the result straight away, so an absent attribute throws there and the
	 * trigger ends in its catch block.
	 */
	private static BformatAttr findAttr(String attrName, List<BrepositoryFmtAttrMapping> fmtAttrMappingList) 
	throws Exception {
		boolean found = false;
		Iterator<BrepositoryFmtAttrMapping> fmtAttrIter = fmtAttrMappingList.iterator();
		BformatAttr bfa = null;
		// The found flag stops the loop at the first match, so a later mapping with the same name
		// is never returned.
		while (fmtAttrIter.hasNext() && !found) {
	    	BrepositoryFmtAttrMapping rfam = fmtAttrIter.next();
	    	if (rfam.getBformatAttr().getName().equalsIgnoreCase(attrName)) {
	    		found = true;
	    		bfa = rfam.getBformatAttr(); 
	    	}
		}
		return bfa;
	}
	/*
	 * Logs the event and dispatches it to the trigger that matches the repository name.
	 */
	@Override
	public void doWork(String repositoryName, long itemId, int action,	ItemObject currentItem, List<RepositoryItemDiff> diffList) throws Exception {
    	// print adds no newline, so these fields run together on a single output line.
    	System.out.print("Repository Name:" + repositoryName);
    	System.out.print("item id:" + itemId);
    	System.out.print("action:" + action);
    	if (currentItem != null)
    		System.out.print("ItemObject:" + currentItem.toString());
    	else
    		System.out.print("ItemObject is null");
    	        	
		// An empty list is reported the same way as a null one.
		if (diffList != null && !diffList.isEmpty())
			System.out.print("diffList size:" + diffList.size());
		else
			System.out.print("diffList is null");
		// American Item DAM repo trigger
		if (repositoryName != null && repositoryName.equalsIgnoreCase("American Item")) {
			doAmericanItemDAMTrigger(action, currentItem);
		} 
		else {
			if (repositoryName != null && repositoryName.equalsIgnoreCase("American Prompt")) {
				doAmericanPromptSKUTrigger(action, currentItem);	
			}
		}
	}

	/**
	 * Creates at most one DAMLink item per call, linking the American Item repository to the stem
	 * of the item's FileName value.
	 */
	private void doAmericanItemDAMTrigger(int action,	ItemObject inputObj)
	{
		try {
	    	// The facades are obtained before the action check, so even ignored events create
	    	// them.
	    	RepositoryFacade rf = RepositoryFacade.getNewInstance();
			RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
			RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
			// Only action 0 creates a DAMLink item. The prompt trigger below also runs only for
			// action 0.
			if ( inputObj == null || action != 0)
				return;
		
		String fileNameAttr = "FileName";
		
		// The cast requires the event object to be a CustomRepositoryItem; any other type throws
		// and ends in the catch block below.
		CustomRepositoryItem itemData = (CustomRepositoryItem)inputObj;
		
		String fileNameValue = itemData.getDataByFormatAttrName(fileNameAttr);
		appLogger.fine("fileName value is: " + fileNameValue);
		if (fileNameValue != null && fileNameValue.trim().length() > 0) {
			// Only the last dot is cut, e.g. "photo.front.jpg" gives "photo.front", "readme" stays
			// "readme", and ".jpg" gives an empty stem, which is still used.
			int lastDotPosition = fileNameValue.lastIndexOf(".");
			// file name without its extension
			String parsedFileName = lastDotPosition >= 0 ? fileNameValue.substring(0, lastDotPosition) : fileNameValue;
			appLogger.fine("parsedFileName value is: " + parsedFileName);
			HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
			// The American Item repository is only used to confirm that it exists and to supply
			// its name and id for the new link.
			BmasterRepository americanItemRepo = rf.getMasterRepository("American Item", itemData.getCurSession());
			if (americanItemRepo != null) {
				BmasterRepository damLinkRepo = rf.getMasterRepository("DAMLink", itemData.getCurSession());
				if (damLinkRepo != null) {
					MasterRepositoryObject damLinkMro = rf.getMasterDetail(damLinkRepo.getMasterRepositoryId(), itemData.getCurSession());
					BformatAttr repoNameBfa	= findAttr("RepositoryName", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr repoIdBfa	= findAttr("RepositoryId", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr pk1Bfa		= findAttr("PK1", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr fileNameBfa = findAttr("FileName", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr damStatusBfa= findAttr("DAMStatus", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr imageCtxtBfa= findAttr("Image Context", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr imagePriBfa	= findAttr("Image Priority", damLinkMro.getRepositoryFmtAttrMappingList());
					BformatAttr idBfa		= findAttr("Id", damLinkMro.getRepositoryFmtAttrMappingList());
					
					// One condition: PK1 equals the stem exactly, as a case-sensitive VARCHAR
					// comparison. The column is named "F_" plus the attribute id, e.g. id 42 gives
					// "F_42".
					SearchCondition[] scArray 				= new SearchCondition[1];
					SearchCondition sc1 					= new SearchCondition();
					
					sc1.setAttributeName("F_" + pk1Bfa.getFormatAttrId().intValue());
					sc1.setOperator("=");
					sc1.setValue(parsedFileName); 
					sc1.setDataType("VARCHAR");
					sc1.setCaseInsensitiveSearch(new Boolean(false));
					
					scArray[0] = sc1;
					boolean isANDIndicator = true;
					HashMap<Long, BmasterRepository> linkedRepoHash = null;
					
					// With a single condition the AND flag has no effect; no linked repositories
					// are passed.
					BtextSearchConfig textSearchConfig = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, damLinkMro, linkedRepoHash, itemData.getCurSession());
					BuserPreference userPref = null;
					getLogger().fine("before getItemList.");
					// Only the total row count and the returned item list are read from this
					// result.
					CustomRepositoryItemList crItemList = rdf.getItemList(damLinkMro, userPref, null,textSearchConfig,false,null,null,true,1,10,itemData.getCurSession());
					getLogger().fine("after getItemList; list size = " + crItemList.getTotalRows().intValue() + ".");
					
					String prefix = "F_";
					// A link is created only when the count is 0, or when the count is -1 and the
					// returned list is empty. Any existing DAMLink row with this PK1 means nothing
					// is stored.
					if (crItemList.getTotalRows().intValue() == 0 || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 0))
					{
						// Each map entry repeats its key inside the value object, so key and value
						// name the same attribute.
						String repoNameKey = prefix + repoNameBfa.getFormatAttrId().intValue();
						CustomFormatAttrValue cfav = new CustomFormatAttrValue(repoNameKey, americanItemRepo.getName());
						itemMap.put(repoNameKey, cfav);
						
						String repoIdKey = prefix + repoIdBfa.getFormatAttrId().intValue();
						// The master repository id is stored as a decimal string, e.g. 17 gives
						// "17".
						CustomFormatAttrValue cfav2 = new CustomFormatAttrValue(repoIdKey, "" + americanItemRepo.getMasterRepositoryId().intValue());
						itemMap.put(repoIdKey, cfav2);
						
						String pk1Key = prefix + pk1Bfa.getFormatAttrId().intValue();
						CustomFormatAttrValue cfav3 = new CustomFormatAttrValue(pk1Key, parsedFileName);
						itemMap.put(pk1Key, cfav3);
						
						String fileNameKey = prefix + fileNameBfa.getFormatAttrId().intValue();
						CustomFormatAttrValue cfav4 = new CustomFormatAttrValue(fileNameKey, fileNameValue);
						itemMap.put(fileNameKey, cfav4);
						
						String damStatusKey = prefix + damStatusBfa.getFormatAttrId().intValue();
						CustomFormatAttrValue cfav5 = new CustomFormatAttrValue(damStatusKey, "Active");
						itemMap.put(damStatusKey, cfav5);
	
						String imageCtxtKey = prefix + imageCtxtBfa.getFormatAttrId().intValue();
						CustomFormatAttrValue cfav6 = new CustomFormatAttrValue(imageCtxtKey, "Main");
						itemMap.put(imageCtxtKey, cfav6);
	
						String imagePriKey = prefix + imagePriBfa.getFormatAttrId().intValue();
						CustomFormatAttrValue cfav7 = new CustomFormatAttrValue(imagePriKey, "1");
						itemMap.put(imagePriKey, cfav7);
						
						String idKey = prefix + idBfa.getFormatAttrId().intValue();
						// Id is put with a null value rather than left out of the map.
						itemMap.put(idKey, null);
						
						// The new record is created as new, in staging, unlocked, with sync action
						// 0, and it takes DAMLink's repository id rather than its master
						// repository id.
						BmasterRepositoryItem bmri = new BmasterRepositoryItem();
						bmri.setRepositoryId(new Long(damLinkRepo.getRepositoryId().longValue()));
						bmri.setSyncAction(new Long(0L));
						bmri.setRecordState(new Long(EPIMConstants.RECORD_STATE_NEW));
						bmri.setProductionState(new Long(EPIMConstants.PRODUCTION_STATE_STAGING));
						bmri.setWorkflowState(new Long(EPIMConstants.WORKFLOW_STATE_UNLOCKED));

						CustomRepositoryItem item = new CustomRepositoryItem(bmri);
						item.setProfileId(damLinkMro.getMasterRepository().getBprofile().getProfileId());
						item.setItemMap(itemMap);
						// Duplicate checking is turned off, so the PK1 search above is the only
						// thing that prevents a second link for the same stem.
						item.setPerformDuplicateItemCheck(false);
						CustomRepositoryItem newItem = rif.storeItem(item, false, itemData.getCurSession());
						if (newItem != null) {
							getLogger().fine("after storeItem; new ItemID = " + newItem.getItemId().intValue() + ".");
						}
						else
							getLogger().fine("after storeItem; newItem is null.");
					}

				}
				else
					appLogger.fine("DAMLink repository doesn't exist - no action is taken.");
			}
			else
				appLogger.fine("American Item repository doesn't exist - no action is taken.");
		}
		// Reached on every non-exceptional path through the method.
		return;
	}catch (Exception e){
	 // Only the message is printed, so doWork never learns that the trigger failed.
	 System.out.println(e.getMessage());

	}

	}
	
	/**
	 * Creates one American SKU item for each row the american_demo_sku procedure returns for the
	 * item's Item Number.
	 */
	private void doAmericanPromptSKUTrigger(int action,	ItemObject inputObj)
	{
		try {
			
			RepositoryFacade rf = RepositoryFacade.getNewInstance();
			RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
			String prefix = "F_";
			// Returns quietly when there is no item or the action is not 0. A blank or missing
			// item number also does nothing.
			if ( inputObj == null || action != 0)		
				return;
		
			String itemNumberAttr = "Item Number";
		
			CustomRepositoryItem itemData = (CustomRepositoryItem)inputObj;
			String itemNumberValue = itemData.getDataByFormatAttrName(itemNumberAttr);
			appLogger.fine("Item Number value is: " + itemNumberValue);
			if (itemNumberValue != null && itemNumberValue.trim().length() > 0) {
					// When the American SKU repository is missing, the trigger only logs this and
					// returns.
					BmasterRepository americanSKURepo = rf.getMasterRepository("American SKU", itemData.getCurSession());
					if (americanSKURepo != null) {

						MasterRepositoryObject skuMro = rf.getMasterDetail(americanSKURepo.getMasterRepositoryId(), itemData.getCurSession());
						BformatAttr s_idBfa				= findAttr("ID", skuMro.getRepositoryFmtAttrMappingList());
						BformatAttr s_itemNumberBFa		= findAttr("Item Number", skuMro.getRepositoryFmtAttrMappingList());
						BformatAttr s_promptCodeBfa		= findAttr("Prompt Code", skuMro.getRepositoryFmtAttrMappingList());
						BformatAttr s_promptValueBfa 	= findAttr("Prompt Value", skuMro.getRepositoryFmtAttrMappingList());
						BformatAttr s_descriptionBfa 	= findAttr("Description", skuMro.getRepositoryFmtAttrMappingList());
						CallableStatement callstmt =   null;
						boolean ret = false;
						ResultSet results = null;
				
						 
					    CustomDbConnection customConnection = null;	

					    try	{
					    	customConnection = new CustomDbConnection();
					    	Connection conn = customConnection.getConnection();
						   	// Because the left operand is a String, the two chars are appended as
						   	// text, which produces "american_demo_sku ?" with one parameter that
						   	// is bound to the item number.
						   	callstmt = conn.prepareCall("american_demo_sku" + ' ' + '?');
						   	callstmt.setString(1, itemNumberValue);
							ret = callstmt.execute();
						   	// execute returns true only when the first result is a result set;
						   	// otherwise no items are created.
						   	if (ret)
						   	  {
					    		results = callstmt.getResultSet();
						    // Columns 1 to 4 are read as item number, prompt code, prompt value
						    // and description.
						    while(results.next()) {
						    String i = results.getString(1);
						    String c = results.getString(2);
						    String v = results.getString(3);
						    String d = results.getString(4);
						
						     // Rows with a null item number or prompt code are skipped, while a
						     // null value or description is stored as null.
						     if ((i!=null) && (c!=null))	{

											// A fresh map for each row keeps every stored item
											// independent of the previous ones.
											HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
											itemMap.put(prefix + s_itemNumberBFa.getFormatAttrId().intValue() ,new CustomFormatAttrValue( prefix + s_itemNumberBFa.getFormatAttrId().intValue() , i));
											itemMap.put(prefix + s_promptCodeBfa.getFormatAttrId().intValue() ,new CustomFormatAttrValue( prefix + s_promptCodeBfa.getFormatAttrId().intValue() , c));
											itemMap.put(prefix +  s_promptValueBfa.getFormatAttrId().intValue() ,new CustomFormatAttrValue( prefix + s_promptValueBfa.getFormatAttrId().intValue() , v));
											itemMap.put(prefix +  s_descriptionBfa.getFormatAttrId().intValue() ,new CustomFormatAttrValue( prefix + s_descriptionBfa.getFormatAttrId().intValue() , d));
											// The ID entry is given a null value, as the Id entry
											// is for DAMLink items.
											itemMap.put(prefix +  s_idBfa.getFormatAttrId().intValue() ,new CustomFormatAttrValue( prefix + s_idBfa.getFormatAttrId().intValue() , null));
											BmasterRepositoryItem bmri = new BmasterRepositoryItem();
											bmri.setRepositoryId(new Long(americanSKURepo.getRepositoryId().longValue()));
											bmri.setSyncAction(new Long(0L));
											bmri.setRecordState(new Long(EPIMConstants.RECORD_STATE_NEW));
											bmri.setProductionState(new Long(EPIMConstants.PRODUCTION_STATE_STAGING));
											bmri.setWorkflowState(new Long(EPIMConstants.WORKFLOW_STATE_UNLOCKED));

											CustomRepositoryItem item = new CustomRepositoryItem(bmri);
											item.setProfileId(skuMro.getMasterRepository().getBprofile().getProfileId());
											item.setItemMap(itemMap);
											item.setPerformDuplicateItemCheck(false);
											// Each row is stored as soon as it is read, so if a
											// later row fails, items already stored by this loop
											// are not undone here.
											CustomRepositoryItem newItem = rif.storeItem(item, false, itemData.getCurSession());
											if (newItem != null) {
												getLogger().fine("after storeItem; new ItemID = " + newItem.getItemId().intValue() + ".");
											}
											else
												getLogger().fine("after storeItem; newItem is null.");
						       }
						    }
						
						  }
					      
					      // These closes run only on success; the finally block closes again,
					      // which JDBC treats as a no-op on a closed result set or statement.
					      if (results != null)
						results.close();
						
						if (callstmt != null)
						callstmt.close();

						
					    }
					  catch(Exception e) {
					    // The exception is printed and swallowed here, so the outer catch never
					    // sees failures from the procedure call.
					    System.out.println(e);
					  }
					  finally {
					    // Each close sits in its own try, so a failure closing one resource does
					    // not skip closing the others.
					    try {
					      if (results != null)
					    	  results.close();
					    }
					    catch(Exception e1) {
					      // ignore
					    }
					    try {
					      if (callstmt != null)
					    	  callstmt.close();
					    }
					    catch(Exception e1) {
					      // ignore
					    }
						try {
						    // The connection is released last, after its statement and result set.
						    if (customConnection != null)
						      customConnection.closeIfLocal();
						}
						catch(Exception e1) {
						    // ignore
						}
					  }

						
						}
					else
						appLogger.fine("American SKU repository doesn't exist - no action is taken.");
				}
		return;
	}catch (Exception e){
	 // Only the message is printed; the caller continues as if the trigger had succeeded.
	 System.out.println(e.getMessage());
	}
	}
}
