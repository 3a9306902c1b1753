package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomEventHistoryObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This facade assembles item event histories by comparing stored versions of repository items for
 * display.
 */
public class RepositoryItemFacade extends BaseFacade {
	private SessionFactory factory =  null;

	private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	
    /**
	 * Builds the event history of an item: either the differences between a history record
	 * and the following version, or the saved item alone when no history id is given.
     * @param itemHistoryId the repository item history id, or null
     * @param savedItemId the item id used when itemHistoryId is null
     * @param bsession the current session
     * @return the saved item and the list of changed values
     * @throws CatalogException
     */
    public CustomEventHistoryObject getCustomEvenHistory(Long itemHistoryId, Long savedItemId, Bsession bsession) 
    throws CatalogException {
		// variables for holding data
	    ArrayList<RepositoryItemDiff> diffList = new ArrayList<RepositoryItemDiff>();
	    CustomEventHistoryObject resultObj = new CustomEventHistoryObject();
	    BmasterRepositoryItem mri = null;
	    CustomRepositoryItem savedItem = null;

		// variables for connection and session
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter - itemHistoryId: " + itemHistoryId + " savedItemId: " + savedItemId);

 		try 
 		{
			// created local Hibernate session + db connection
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// system users are not restricted by attribute security
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

			Long attrLastUpdatedByToUse = null;
			
			// initialize a RepositoryDataFacade for constructing item data
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

			// Get an instance of a SecurityFacade class.
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();

			if (itemHistoryId != null)
			{
		        ArrayList<BrepositoryItemHistory> rihList = BrepositoryItemHistory.getRepositoryItemHistoryListForEventHistory(bsession, session, itemHistoryId);
		        
		        if (rihList != null && rihList.size() == 1)
		        {
		        	getLogger().log(Level.FINE,"..rihList != null and size is 1: ");

		        	// don't return a history item. construct a fake item based on current data.
		        	BrepositoryItemHistory historyItem = (BrepositoryItemHistory)rihList.get(0);
		        	Long itemId = historyItem.getItemId();
		        	
		        	// fake History Item. leave out data we don't need (attrData, longData etc.)
		        	BrepositoryItemHistory rih = new BrepositoryItemHistory();
		        	// The id -1 and the action "current" mark this record as built from live data,
		        	// not read from history.
		        	rih.setRepositoryItemHistoryId(new Long(-1L));
		        	rih.setModifyAction("current");

		        	// get the current item.
		    		ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
		    		SearchCriteria sc = new SearchCriteria("itemId",itemId);
		    		searchCriList.add(sc);

		    		mri = BmasterRepositoryItem.getItem(bsession, searchCriList, true);
		    		if (mri != null)
		    		{
						// remember who last updated the attributes
						attrLastUpdatedByToUse = mri.getAttrLastUpdateBy();
		    			
		    			// add master repository and item id
			        	rih.setBmasterRepository(new BmasterRepository());
			        	rih.getBmasterRepository().setMasterRepositoryId(historyItem.getBmasterRepository().getMasterRepositoryId());
			        	rih.setItemId(itemId);

			        	// add modification datetime
			        	if (mri.getLastUpdateDatetime() != null)
				        	rih.setModificationDatetime(mri.getLastUpdateDatetime());
			        	else
			        		rih.setModificationDatetime(mri.getCreationDatetime());

			        	// add modified by / user login
			        	if (mri.getLastUpdateBy() != null && mri.getLastUpdateBy().intValue() > 0)
			        	{
				        	rih.setModifiedBy(mri.getLastUpdateBy());
				        	rih.setUserLogin(getUserLogin(mri.getLastUpdateBy(), conn));
			        	}
			        	else
			        	{
				        	rih.setModifiedBy(mri.getCreatedBy());
				        	rih.setUserLogin(getUserLogin(mri.getCreatedBy(), conn));
			        	}

			        	// add states
			        	rih.setRecordState(mri.getRecordState());
			        	rih.setProductionState(mri.getProductionState());
			        	rih.setWorkflowState(mri.getWorkflowState());
			        	rih.setMessageId(mri.getMessageId());
			        	rih.setTransactionId(mri.getTransactionId());
			        	rih.setStateUpdateTime(mri.getStateUpdateTime());
			        	rih.setStateUpdateMsg(mri.getStateUpdateMsg());
			        	rih.setValidationLevelInd(mri.getValidationLevelInd());
			        	rih.setSecurityContextVAlue(mri.getSecurityContextValue());
			        	
			        	// add fake history item to rihList
			        	rihList.add(rih);
		    		}
		        }
		        else if (rihList == null || rihList.size() != 2)
		        {
		        	// invalid history item id.
		        	Object[] vargs = { itemHistoryId };
		        	throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
		    		"repository.data.facade.error.customEventHistoryInvalidItem",vargs, bsession);
		        }
		        else
		        {
		        	getLogger().log(Level.FINE,"..rihList != null and size is 2: ");
		        	// get current item
		        	mri = new BmasterRepositoryItem((BrepositoryItemHistory)rihList.get(1));
		        }

				// construct a savedItem from the rihList[1] which is the modified version.
		        savedItem = constructCustomRepositoryItem((BrepositoryItemHistory)rihList.get(1));
		        
				// Only the single-record branch, when the live item was found, sets this value.
				// Otherwise the general last-updater of the newer record is used.
				if (attrLastUpdatedByToUse != null)
				{
					savedItem.setAttrLastUpdateBy(attrLastUpdatedByToUse.intValue());
				}
				else
				{
					savedItem.setAttrLastUpdateBy(savedItem.getLastUpdateBy());
				}
		        
		        getLogger().log(Level.FINE,"..constructing savedItem using rihList[1], rihId: " + rihList.get(1).getRepositoryItemHistoryId());

		        // get each repository item history as a separate item.
	        	BrepositoryItemHistory firstItem = (BrepositoryItemHistory)rihList.get(0);
	    		getLogger().log(Level.FINE,"..original Item repositoryItemHistoryId: " + firstItem.getRepositoryItemHistoryId());

	    		BrepositoryItemHistory secondItem = (BrepositoryItemHistory)rihList.get(1);
	    		getLogger().log(Level.FINE,"..current Item repositoryItemHistoryId: " + secondItem.getRepositoryItemHistoryId());

				// retrieve attrData clob for each repository item history.
	        	String firstAttrData = retrieveAttrData(bsession,session,firstItem,conn);
	        	String secondAttrData = retrieveAttrData(bsession,session,secondItem,conn);

				// the item map is built from the newer attribute data
				if (mri != null)
				{
					// The item map is built from mri, so its attributes must come from the newer
					// version.
					mri.setAttrData(secondAttrData);
				}

				// attribute security applies to everyone but the system admin
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				// This branch exempts only user id 1, while the savedItemId branch exempts anyone
				// isSystemUser accepts.
				if ((bsession.getBuser().getUserId().intValue() != 1) )
				{
					attrSecurityMap = securityFacade.getAttrSecurityMap(firstItem.getBmasterRepository().getMasterRepositoryId(), 0, bsession, session);
				}
				
				// Retrieve item repository and dynamic repository item
				Long mRepId = secondItem.getBmasterRepository().getMasterRepositoryId();
				getLogger().log(Level.FINE,"..retrieving MasterRepositoryObject for: " + mRepId);
					
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject repository = repositoryFacade.getMasterRepository(mRepId, bsession);

				// create HashMap containing all attr name -> value objects for UI display
				// * INCLUDES getting custom lookup values + language data
				HashMap<String, CustomFormatAttrValue> itemMap = 
					repositoryDataFacade.constructItemDataHashMap(	repository, mri, bsession, attrSecurityMap, null);

				// custom repository item, add itemMap to custom repository item
				savedItem.setItemMap(itemMap);
				
				// create summary field values for grid display.
				savedItem.setSummaryFieldsMap(itemMap, bsession);

		        // get masterDetailObject for savedRepositoryItem
				MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(mRepId, bsession);
		        savedItem.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
		        savedItem.setMasterDetailObject(masterDetailObject);
		        
				// add savedRepositoryItem to the result
	    		resultObj.setSavedItem(savedItem);		        
	
		        // -----------------------------------------------------------------
		        // build a list of status column differences
		        // note: status columns are always 1st, so no need to consult formatAttr lookup
		        // -----------------------------------------------------------------
	    		HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();
		        // The sequence only advances when a status row changes, so numStatusCols is the
		        // number of changed status rows plus one. For example, if only Date and Who
		        // changed, attributes are numbered from 3 plus their own format sequence.
		        int sequence = 1;
		        String statusTab = "States";
		        String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States");
		        RepositoryItemDiff itemDiff = null;

		        // states - modifiedDatetime
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"Date",
		        		getStringValue(secondItem.getModificationDatetime()),
		        		getStringValue(firstItem.getModificationDatetime()),false,sequence,
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }

		        // states - modifiedby / user login
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"Who",
		        		getStringValue(secondItem.getUserLogin()),
		        		getStringValue(firstItem.getUserLogin()),false,sequence,
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"recordState",
		        		getStringValue(secondItem.getRecordState()),
		        		getStringValue(firstItem.getRecordState()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"productionState",
		        		getStringValue(secondItem.getProductionState()),
		        		getStringValue(firstItem.getProductionState()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"workflowState",
		        		getStringValue(secondItem.getWorkflowState()),
		        		getStringValue(firstItem.getWorkflowState()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"messageId",
		        		getStringValue(secondItem.getMessageId()),
		        		getStringValue(firstItem.getMessageId()),sequence,"VARCHAR",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"transactionId",
		        		getStringValue(secondItem.getTransactionId()),
		        		getStringValue(firstItem.getTransactionId()),sequence,"VARCHAR",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"stateUpdateTime",
		        		getStringValue(secondItem.getStateUpdateTime()),
		        		getStringValue(firstItem.getStateUpdateTime()),sequence,"DATETIME",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"stateUpdateMsg",
		        		getStringValue(secondItem.getStateUpdateMsg()),
		        		getStringValue(firstItem.getStateUpdateMsg()),sequence,"VARCHAR",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }		        
	
		        // MasterRepository Context
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"securityContextValue",
		        		getStringValue(secondItem.getSecurityContextValue()),
		        		getStringValue(firstItem.getSecurityContextValue()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }		        
		       
		        // attribute sequence numbers follow the status columns
		        int numStatusCols = sequence;
		        
		        // -----------------------------------------------------------------
		        // build a list of attribute column data differences
		        // -----------------------------------------------------------------

		        // a temporary item carries each attrData clob into ItemData, which parses it into a jdom document
		        BmasterRepositoryItem bmi = new BmasterRepositoryItem();

		        // first item
		        bmi.setAttrData(firstAttrData);
		        ItemData firstItemData = new ItemData(bmi);

		        // second item
		        bmi.setAttrData(secondAttrData);
		        ItemData secondItemData = new ItemData(bmi);

		        // ---------------------------------------------
		        // loop thru firstItem checking for modified data.
		        // ---------------------------------------------
		        int deletedSeqNum = 999;
				Document firstDoc = firstItemData.getDoc();
				// The document content holds the root element and any non-element nodes. Only
				// elements are walked, and their children are the attribute fields.
				List<Content> firstItemChildren = firstDoc.getContent();

				// Build a map of the first item's attribute names.
				HashMap<String,String> foundFirstItemAttrs = new HashMap<String,String>();
				// This local instance hides the static field for the rest of the method.
				AdminFacade adminFacade = AdminFacade.getNewInstance();
				for (Content firstItemElement : firstItemChildren)
				{
					if(firstItemElement instanceof Element)
					{
						Element firstElem = (Element) firstItemElement;
						List<Element> firstItemAttrs = firstElem.getChildren();
						for (Element firstItemAttr : firstItemAttrs) 
						{
							String firstAttrName = firstItemAttr.getName();
							foundFirstItemAttrs.put(firstAttrName, "");
							
							// Each field name carries a format attribute id and may carry a
							// language extension. The extension is removed before format lookups.
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(firstAttrName);
							String firstAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(firstAttrName);
							String languageName = null;
							if (firstAttrLanguageExt != null && firstAttrLanguageExt.trim().length() > 0)
							{
								Blanguage bl = adminFacade.getLanguageByExtension(firstAttrLanguageExt, bsession);		
								if (bl != null)
									languageName = bl.getName();
							}
							
							// Continue if security is in play and fmtAttrId is not found
							if (attrSecurityMap != null && attrSecurityMap.size() != 0 && !attrSecurityMap.containsKey(fmtAttrId)) 
								continue;
							
							String firstAttrValue = getStringValue(firstItemAttr.getValue());
							String secondAttrValue = getStringValue(secondItemData.getElement(firstAttrName));
							
							String attrName = "";
							String attrTab = "";
							String attrGroup = "";
							int tabSeq = 99;
							int groupseq = 99;
							// The first loop looks up format attributes in the master detail map,
							// while the second loop looks each one up through the session.
							BformatAttr faObj = faMap.get(fmtAttrId);
							if (faObj != null)
							{
								attrName = faObj.getName();
								attrTab = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null ? faObj.getBattrGroup().getBattrTab().getName() : "" ;
								attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
								tabSeq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null 
									&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
								groupseq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getSequenceNum() != null  ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
							}
							
							// check for deleted attribute
							int attrSeqNum = 0;
							// A field with no format attribute or a blank name is labelled as
							// deleted and numbered after the live attributes.
							if (faObj != null && attrName != null && attrName.length() > 0)
							{
								try {
									// If the sequence lookup throws, the field is treated as
									// deleted instead of failing the whole history.
									attrSeqNum = numStatusCols + getFmtAttrSeqNum(EPIMUtility.trimLanguageExtFromFName(firstAttrName),session);	
								}
								catch ( Exception e)
								{
									attrName = "DELETED ATTR: "+ firstAttrName; 
									attrSeqNum = deletedSeqNum++;
								}
							}
							else
							{
								attrName = "DELETED ATTR: "+ firstAttrName;
								attrSeqNum = deletedSeqNum++;
							}
							
					        // The newer value is passed before the older one, and only changed
					        // values are kept.
					        itemDiff = new RepositoryItemDiff(attrTab, attrGroup,attrName,
					        		secondAttrValue,
					        		firstAttrValue,attrSeqNum,getFmtAttrDataType(EPIMUtility.trimLanguageExtFromFName(firstAttrName),session),
					        		tabSeq, groupseq,languageName,firstAttrLanguageExt);
					        if (itemDiff.getHasChanged()){
					        	diffList.add(itemDiff);
					        }
						}
						
					}
				}
		        // ---------------------------------------------
		        // loop thru second item looking for new data.
		        // ---------------------------------------------
				Document secondDoc = secondItemData.getDoc();
				List<Content> secondItemChildren = secondDoc.getContent();

				for (Content secondItemElement : secondItemChildren)
				{
					if(secondItemElement instanceof Element)
					{
						Element secondElem = (Element) secondItemElement;
						List<Element> secondItemAttrs = secondElem.getChildren();
						for (Element secondItemAttr : secondItemAttrs) 
						{
							String secondAttrName = secondItemAttr.getName();
							// Only names absent from the first version are handled here, so each
							// name yields at most one diff row.
							if (!foundFirstItemAttrs.containsKey(secondAttrName)){
								
								Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(secondAttrName);
								String secondAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(secondAttrName);
								String languageName = null;
								if (secondAttrLanguageExt != null && secondAttrLanguageExt.trim().length() > 0)
								{
									Blanguage bl = adminFacade.getLanguageByExtension(secondAttrLanguageExt, bsession);		
									if (bl != null)
										languageName = bl.getName();
								}

								// Continue if security is in play and fmtAttrId is not found
								if (attrSecurityMap != null && attrSecurityMap.size() != 0 && !attrSecurityMap.containsKey(fmtAttrId)) continue;
								
								String secondAttrValue = getStringValue(secondItemAttr.getValue());
								String firstAttrValue = getStringValue(firstItemData.getElement(secondAttrName));
								
								String attrName = "";
								String attrTab = "";
								String attrGroup = "";
								int tabSeq = 99;
								int groupseq = 99;
								BformatAttr faObj = getFormatAttrObj(EPIMUtility.trimLanguageExtFromFName(secondAttrName), session);
								if (faObj != null)
								{
									attrName = faObj.getName();
									attrTab = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null ? faObj.getBattrGroup().getBattrTab().getName() : "" ;
									attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
									tabSeq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null 
										&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
									groupseq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getSequenceNum() != null  ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
								}
								
								// check for deleted attribute
								int attrSeqNum = 0;
								// This applies the same deleted-attribute rule as the first loop.
								if (faObj != null && attrName != null && !attrName.equals(""))
								{
									try {
										attrSeqNum = numStatusCols + getFmtAttrSeqNum(EPIMUtility.trimLanguageExtFromFName(secondAttrName),session);	
									}
									catch ( Exception e)
									{
										attrName = "DELETED ATTR: "+ secondAttrName; 
										attrSeqNum = deletedSeqNum++;
									}
								}
								else
								{
									attrName = "DELETED ATTR: "+ secondAttrName;
									attrSeqNum = deletedSeqNum++;
								}
								
						        itemDiff = new RepositoryItemDiff(attrTab, attrGroup,attrName,
						        		secondAttrValue,
						        		firstAttrValue,attrSeqNum,getFmtAttrDataType(EPIMUtility.trimLanguageExtFromFName(secondAttrName),session),
						        		tabSeq, groupseq,languageName,secondAttrLanguageExt);
						        if (itemDiff.getHasChanged()){
						        	diffList.add(itemDiff);
						        }
							}
						}
					}
				}
					
				// Collections.sort is stable, so rows with equal sequence numbers keep the order
				// in which they were added.
				Collections.sort(diffList, new Comparator<RepositoryItemDiff>() 
				    {
						@Override
						public int compare(RepositoryItemDiff diff1,RepositoryItemDiff diff2) 
					    {
							// ascending order
							if (diff1.getSequenceNum() < diff2.getSequenceNum())
								return -1;
							else if (diff1.getSequenceNum() == diff2.getSequenceNum())
								return 0;
							else
								return 1;
					    }
				    });
			}
			else
			{
				// only item Id exists, retrieve saved item id and return that
				SearchCriteria sCri = new SearchCriteria("itemId", "=", savedItemId);
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				searchCriteria.add(sCri);
				mri = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
				// A live row whose action is still "create" is used as is. Otherwise the item is
				// rebuilt from its creation history record.
				if (mri != null && mri.getModifyAction().equalsIgnoreCase("create"))
				{
					savedItem = new CustomRepositoryItem(mri);
					
					attrLastUpdatedByToUse = mri.getAttrLastUpdateBy();	
				}
				else
				{
					BrepositoryItemHistory rih = BrepositoryItemHistory.getCreatedItem(bsession, session, savedItemId);
		        
					// Returning here skips setting the diff list, but the finally block still
					// closes the session and connection.
					if (rih == null) return null;
					savedItem = constructCustomRepositoryItem(rih);

					attrLastUpdatedByToUse = rih.getModifiedBy();
				}
				
				
				if (savedItem == null)
				{
					Object[] vargs = { savedItemId };
	            	throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
	        		"repository.data.facade.error.customEventHistoryInvalidItem",vargs, bsession);					
				}
				
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				if (!isSystemUser)
				{
					// Scope 0 is used for master repository items and scope 1 for all others.
					if (savedItem.getIsMasterRepItem())
						attrSecurityMap = securityFacade.getAttrSecurityMap(savedItem.getRepositoryId(), 0, bsession, session);
					else
						attrSecurityMap = securityFacade.getAttrSecurityMap(savedItem.getRepositoryId(), 1, bsession, session);
				}

				// Retrieve item repository and dynamic repository item
				Long mRepId = savedItem.getRepositoryId();
				getLogger().log(Level.FINE,"..retrieving MasterRepositoryObject for: " + mRepId);

				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject repository = repositoryFacade.getMasterRepository(mRepId, bsession);

				// Without a repository, the item map and master detail cannot be built.
				if (repository == null)
				{
					Object[] vargs = { mRepId, savedItemId };
	            	throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
	        		"repository.data.facade.error.customEventHistoryInvalidRepo",vargs, bsession);							
				}

				// create HashMap containing all attr name -> value objects for UI display
				// * INCLUDES getting custom lookup values + language data
				HashMap<String, CustomFormatAttrValue> itemMap = 
					repositoryDataFacade.constructItemDataHashMap(	repository, mri, bsession, attrSecurityMap, null);

				savedItem.setItemMap(itemMap);		        
		        // create summary field values for grid display.
				savedItem.setSummaryFieldsMap(itemMap, bsession);

				// get masterDetailObject for savedRepositoryItem
				MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(mRepId, bsession);
				savedItem.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
				
				if (attrLastUpdatedByToUse != null)
				{
					savedItem.setAttrLastUpdateBy(attrLastUpdatedByToUse.intValue());
				}
				else
				{
					savedItem.setAttrLastUpdateBy(savedItem.getLastUpdateBy());
				}

				savedItem.setMasterDetailObject(masterDetailObject);
				
				
				// add savedRepositoryItem to the result
				resultObj.setSavedItem(savedItem);
			}

			// null safe
			resultObj.setAttrDiffList(diffList);
			
	        if (resultObj.getSavedItem() != null)
	        {
		        // An item rebuilt from history may lack creation data, so the creator and creation
		        // time are taken from the live item.
		        if (resultObj.getSavedItem().getCreationDatetime() == null)
		        {
					// Retrieve item repository and dynamic repository item
					SearchCriteria sCri = new SearchCriteria("itemId", 
															 "=", resultObj.getSavedItem().getItemId());
					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					searchCriteria.add(sCri);
					mri = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
					
					if (mri != null)
					{
						resultObj.getSavedItem().setCreatedBy(mri.getCreatedBy().intValue());
						resultObj.getSavedItem().setCreationDatetime(mri.getCreationDatetime());
					}
		        }

		        // resolve user logins for display
		        resultObj.getSavedItem().setCreatedByLogin(retrieveUserLogin(resultObj.getSavedItem().getCreatedBy(),session));	 
		        resultObj.getSavedItem().setLastUpdateByLogin(retrieveUserLogin(resultObj.getSavedItem().getLastUpdateBy(),session));
		        resultObj.getSavedItem().setAttrLastUpdateByLogin(retrieveUserLogin(resultObj.getSavedItem().getAttrLastUpdateBy(),session));		        
	        }
		}
 		catch (Exception e)
		{
 			// Every failure is caught here, including the CatalogExceptions thrown above. They are
 			// rethrown under this message key with itemHistoryId, so the invalid-item and
 			// invalid-repository keys do not reach the caller.
 			e.printStackTrace();
 			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = { itemHistoryId };
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
			 "repository.facade.error.getRepositoryViewMappingList.master",vargs, e, bsession);
		}
		finally
		{
			// An exception thrown from this finally block replaces any exception already
			// propagating. Failures closing the connection below are swallowed instead.
			try
			{
				// close local hibernate session
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
					getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = { itemHistoryId };
				throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
				 "repository.facade.error.getRepositoryViewMappingList.master",vargs, e, bsession);
			}
			
			// close local db connection
			try	{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{
				// ignored
			}					
		}
		getLogger().log(Level.FINE,"Exit");	
		return resultObj;
    }

}
