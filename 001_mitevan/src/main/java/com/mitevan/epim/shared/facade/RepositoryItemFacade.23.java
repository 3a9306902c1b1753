package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade over repository item data; this part builds a field-by-field comparison of two history
 * records of one item.
 */
public class RepositoryItemFacade extends BaseFacade {
		
	private SessionFactory factory;
	private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Get the difference between two BrepositoryItemHistory objects as list of RepositoryItemDiff objects.
     *
     * @param firstItem First repositoryItemHistory object
     * @param secondItem Second repositoryItemHistory object
     * @param bsession bsession object
     * @return an array list with RepositoryItemDiff objects
     */
    public ArrayList<RepositoryItemDiff> getRepositoryItemHistoryDiffList(BrepositoryItemHistory firstItem, BrepositoryItemHistory secondItem, Bsession bsession) throws CatalogException {

    	Transaction trx = null;

    	// Filled in order: status rows, then every attribute of the first item, then attributes
    	// present only in the second item. Returned as built, without sorting.
    	ArrayList<RepositoryItemDiff> resultList = new ArrayList<RepositoryItemDiff>();
    	
        CustomHibernateSession chSession = null;
        
        getLogger().log(Level.FINE, "Enter");
        
        try {
        	
        	// obtain the hibernate session; it is closed in the finally block if it is local
        	chSession = new CustomHibernateSession(factory);
        	Session session = chSession.getSession();
        	
        	getLogger().log(Level.FINE, new StringBuilder("Enter - firstItemId: ")
    		.append(firstItem.getRepositoryItemHistoryId())
    		.append(" secondItemId: ")
    		.append(secondItem.getRepositoryItemHistoryId()).toString());

        	// begin the transaction
			trx = session.beginTransaction();			

	       
	        // get MasterDetailObject for MasterRepository
	        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	        // The format attribute map is keyed by format attribute id and comes from the first
	        // item's master repository, read before the items may be swapped.
	        MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(firstItem.getBmasterRepository().getMasterRepositoryId(), bsession);
	        HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();

	        // compare history records

            boolean switchItems = false;
            // check modification dates first
            // if neither is set, compare history ids
            if(firstItem.getModificationDatetime() != null && secondItem.getModificationDatetime() != null) {
                // When both dates are set, the earlier record is moved to the second slot, so
                // firstItem ends up as the newer one. Equal dates cause no swap.
                if(firstItem.getModificationDatetime().before(secondItem.getModificationDatetime())) {
                    switchItems = true;
                }
            } else {
                // When only one date is null, the order is kept as given.
                if(firstItem.getModificationDatetime() == null && secondItem.getModificationDatetime() == null) {
                    // When both dates are null, a non-negative first history id causes a swap. For
                    // example, ids 5 and 7 become 7 and 5, while -1 and 7 stay as they are.
                    if(firstItem.getRepositoryItemHistoryId().intValue() > -1) {
                        switchItems =true;
                    }
                }
            }
            if(switchItems) {
                BrepositoryItemHistory tempItem = firstItem;
                firstItem = secondItem;
                secondItem = tempItem;
            }
	        String firstAttrData = retrieveAttrData(bsession, session, firstItem, null);
	        
	        // get the secondItem
	        String secondAttrData = retrieveAttrData(bsession, session, secondItem, null);
	        
	        // make sure the current user has a security view for attributes in the (firstItem) repository
	        // find the security objects for the current bsession.  if we find some build a map to make it
	        // easy to verify that we should display the attribute on the present page
	        
	        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
	        // System users get no security map, so every attribute is listed. Other users only see
	        // attributes whose format attr id is a key in the map.
	        boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
	        if (!isSystemUser) {
	            SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	            attrSecurityMap = securityFacade.getAttrSecurityMap(firstItem.getBmasterRepository().getMasterRepositoryId(), 0, bsession);
	        }
	        
	        // compare data
	        int sequence = 1;

			// add status fields to list
	        String statusTab = envMgr.getConfig("repo.editor.item.label.states.tab", "States");
            String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States");

            // Status rows use 9999 as tab and group sequence, while attribute rows default to 99
            // when their group or tab is unknown.
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Date",
                getStringValue(firstItem.getModificationDatetime()), getStringValue(secondItem.getModificationDatetime()), sequence++, "DATETIME", 9999, 9999));
	
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Who",
                getStringValue(firstItem.getUserLogin()), getStringValue(secondItem.getUserLogin()), sequence++, "VARCHAR", 9999, 9999));
	
            // A null validation level shows as an empty string rather than a level label.
            String validationRuleLevelStr1 = "";
            if(firstItem.getValidationLevelInd() != null)
                validationRuleLevelStr1 = EPIMConstants.getValidationRuleLevelStr(firstItem.getValidationLevelInd().intValue(), bsession);
            String validationRuleLevelStr2 = "";
            if(secondItem.getValidationLevelInd() != null)
                validationRuleLevelStr2 = EPIMConstants.getValidationRuleLevelStr(secondItem.getValidationLevelInd().intValue(), bsession);
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "validationLevelInd",
                    validationRuleLevelStr1, validationRuleLevelStr2, sequence++, "BIGINT", 9999, 9999));
	
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "recordState",
                getStringValue(firstItem.getRecordState()), getStringValue(secondItem.getRecordState()), sequence++, "BIGINT", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "productionState",
                    getStringValue(firstItem.getProductionState()), getStringValue(secondItem.getProductionState()), sequence++, "BIGINT", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "workflowState",
                    getStringValue(firstItem.getWorkflowState()), getStringValue(secondItem.getWorkflowState()), sequence++, "BIGINT", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "messageId",
                    getStringValue(firstItem.getMessageId()), getStringValue(secondItem.getMessageId()), sequence++, "VARCHAR", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "transactionId",
                    getStringValue(firstItem.getTransactionId()), getStringValue(secondItem.getTransactionId()), sequence++, "VARCHAR", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateTime",
                    getStringValue(firstItem.getStateUpdateTime()), getStringValue(secondItem.getStateUpdateTime()), sequence++, "DATETIME", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateMsg",
                    getStringValue(firstItem.getStateUpdateMsg()), getStringValue(secondItem.getStateUpdateMsg()), sequence++, "VARCHAR", 9999, 9999));

            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "externalSessionInfo",
                    getStringValue(firstItem.getExternalSessionInfo()), getStringValue(secondItem.getExternalSessionInfo()), sequence++, "VARCHAR", 9999, 9999));

            // Eleven status rows take sequences 1 to 11, which leaves sequence at 12. Attribute
            // rows are numbered 12 plus their format attribute sequence.
            int numStatusCols = sequence;
            // initialize item data with only the attr data
            BmasterRepositoryItem bmi = new BmasterRepositoryItem();
            bmi.setAttrData(firstAttrData);
            ItemData firstItemData = new ItemData(bmi);
            bmi.setAttrData(secondAttrData);
            ItemData secondItemData = new ItemData(bmi);

            // Shared by both loops, so deleted attributes get 999, 1000 and so on. Those from the
            // second item follow those from the first.
            int deletedSeqNum = 999;    // just use a high value
            
            Document firstDoc = firstItemData.getDoc();
            java.util.List<Content> firstItemChildren = firstDoc.getContent();

            // keep track of the first items attributes, so that we don't list
            // them when looping through the second item
            HashMap<String, String> foundFirstItemAttrs = new HashMap<String, String>();
            
            // obtain a AdminFacade instance
            AdminFacade adminFacade = AdminFacade.getNewInstance();
            // Only element nodes of the document's top-level content are examined, and their child
            // elements are the attributes. Text and other node types are skipped.
            for(Content firstItemElement : firstItemChildren) {
                if(firstItemElement instanceof Element) {
                    Element firstElem = (Element)firstItemElement;
                    java.util.List<Element> firstItemAttrs = firstElem.getChildren();
                    for(Element firstItemAttr : firstItemAttrs) {
                        // loop through the attributes for the element
                        String firstAttrName = firstItemAttr.getName();
                        
                        // check if the name has a language extension (e.g. xx01_DE) and get the language name
                        String firstAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(firstAttrName);
                        
                        // get the language name from the extension
                        String languageName = "";
                        // The language is looked up only for a non-blank extension. An unknown
                        // extension leaves the name empty but is still passed on with the row.
                        if (firstAttrLanguageExt!=null && firstAttrLanguageExt.trim().length()>0
                        ) {
                            Blanguage bl = adminFacade.getLanguageByExtension(firstAttrLanguageExt, bsession);
                            if (bl!=null)
                            	languageName = bl.getName();
                        }
                        // Recorded before the security check, so an attribute hidden here is not
                        // picked up again by the second loop.
                        foundFirstItemAttrs.put(firstAttrName, "");
                        
                        
                        // check for security if we need to
                        
                        Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(firstAttrName);
                        if (attrSecurityMap !=null  && !attrSecurityMap.containsKey(fmtAttrId) ) 
                            continue;

                        
                        String firstAttrValue = getStringValue(firstItemAttr.getValue());
                        
                        // The second value is taken from the element with the same name in the
                        // second item.
                        String secondAttrValue = getStringValue(secondItemData.getElement(firstAttrName));
                        
                        String attrName = "";

                        // get the format attribute name, tab and group for the attribute id
                        String attrTab = "";
						String attrGroup = "";
						int tabSeq = 99;
						int groupseq = 99;
                        BformatAttr faObj = faMap.get(fmtAttrId);
                        if(faObj != null) {
                            attrName = faObj.getName();
                            attrTab = faObj.getBattrGroup() !=null && faObj.getBattrGroup().getBattrTab() != null ? 
                            		faObj.getBattrGroup().getBattrTab().getName()  : "";
                            attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
                            tabSeq = faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getBattrTab() != null 
                            		&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? 
                            		faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
                            groupseq= faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getSequenceNum() != null 
                            		? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
                        }

                        // if we were not able to find the format attribute name, we show
                        // the field name marked as deleted
                        int attrSeqNum = 0;
                        // An attribute with no format attribute in the master detail, or with an
                        // empty name, is listed as deleted and placed after the numbered
                        // attributes.
                        if(faObj != null && attrName != null && !attrName.equals("")) {
                            attrSeqNum = numStatusCols + getFmtAttrSeqNum(firstAttrName, session);
                        } else {
                            // this attribute is no longer in this system
                            // add it at the end and mark it as deleted
                            attrName = new StringBuilder("DELETED ATTR: ").append(firstAttrName).toString();
                            attrSeqNum = deletedSeqNum++;
                        }
                        
                        // add it to our result list
                        resultList.add(new RepositoryItemDiff(attrTab, attrGroup,attrName, 
                                firstAttrValue, secondAttrValue, attrSeqNum, getFmtAttrDataType(firstAttrName, session), tabSeq, groupseq, languageName, firstAttrLanguageExt));
                    }
                }
            }
            
            // loop through attributes of the second Item, but skip all
            // the attributes that we have already reported for the first item
            Document secondDoc = secondItemData.getDoc();
            java.util.List<Content> secondItemChildren = secondDoc.getContent();
            for(Content secondItemElement : secondItemChildren) {
                if(secondItemElement instanceof Element) {
                    Element secondElem = (Element)secondItemElement;
                    java.util.List<Element> secondItemAttrs = secondElem.getChildren();
                    for(Element secondItemAttr : secondItemAttrs) {
                        // loop through the attributes for the element
                        String secondAttrName = secondItemAttr.getName();
                        
                        // check if the name has a language extension (e.g. xx01_DE) and get the language name
                        String secondAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(secondAttrName);
                        
                        // get the language name from the extension
                        String languageName = "";
                        if (secondAttrLanguageExt!=null && secondAttrLanguageExt.trim().length()>0
                        ) {
                            Blanguage bl = adminFacade.getLanguageByExtension(secondAttrLanguageExt, bsession);
                            if (bl!=null)
                            	languageName = bl.getName();
                        }
                        
                        
                        // Only attributes absent from the first item are added here. Their first
                        // value is still looked up by name in the first item.
                        if(!foundFirstItemAttrs.containsKey(secondAttrName)) {
                        
                        	Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(secondAttrName);
                            if (attrSecurityMap !=null  && !attrSecurityMap.containsKey(fmtAttrId) ) 
                                continue;

	                        String secondAttrValue = getStringValue(secondItemAttr.getValue());
	                        
	                        // Looked up even though the name is not a first-item attribute,
	                        // keeping the value columns in the same first/second order as above.
	                        String firstAttrValue = getStringValue(firstItemData.getElement(secondAttrName));
	                        
	                        String attrName = "";

	                        // get the format attribute name, tab and group for the attribute id
	                        String attrTab = "";
	 						String attrGroup = "";
	 						int tabSeq = 99;
	 						int groupseq = 99;
	                        BformatAttr faObj = faMap.get(fmtAttrId);
	                        if(faObj != null) { 
	                            attrName = faObj.getName();
	                            attrTab = faObj.getBattrGroup() !=null && faObj.getBattrGroup().getBattrTab() != null ? 
	                            		faObj.getBattrGroup().getBattrTab().getName()  : "";
	                            attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
	                            tabSeq = faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getBattrTab() != null 
	                            		&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? 
	                            		faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
	                            groupseq= faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getSequenceNum() != null 
	                            		? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
	                        }
	
	                        // if we were not able to find the format attribute name, we show
	                        // the field name marked as deleted
	                        int attrSeqNum = 0;
	                        if(faObj != null && attrName != null && !attrName.equals("")) {
	                            attrSeqNum = numStatusCols + getFmtAttrSeqNum(secondAttrName, session);
	                        } else {
	                            // this attribute is no longer in this system
	                            // add it at the end and mark it as deleted
	                            attrName = new StringBuilder("DELETED ATTR: ").append(secondAttrName).toString();
	                            attrSeqNum = deletedSeqNum++;
	                        }
	                        
	
	                        resultList.add(new RepositoryItemDiff(attrTab, attrGroup, attrName, firstAttrValue,
	                            secondAttrValue, attrSeqNum, getFmtAttrDataType(secondAttrName, session), tabSeq, groupseq, languageName, secondAttrLanguageExt));
                        }
                    }
                }
            }
				
	        // The transaction only brackets the reads made through this session. Nothing is
	        // written by this method.
	        trx.commit();


	        
    	} catch(Exception e) {
    		getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
    		
            // A failure while handling the transaction is only logged, so the CatalogException
            // below still wraps the original exception.
            try {
			    DataAccessHelper.handleSessionException(trx);
			} catch(Exception ee) {
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			
    		// firstItem may already have been swapped, so the id reported can be that of the
    		// record passed as secondItem.
    		Object[] vargs = { firstItem.getRepositoryItemHistoryId() };
			throw new CatalogException("repositoryData.facade","repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);    		
    	}
    	finally {
    		
    		// Runs on success and on failure. If the close throws while the CatalogException from
    		// the catch block is propagating, Java discards that exception in favour of this one.
    		try {
                if(chSession != null)
                	chSession.closeIfLocal();
            } catch(Exception e) {
        		getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = { firstItem.getRepositoryItemHistoryId() };
                throw new CatalogException("repositoryData.facade","repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
            }
    	}
	    
	    getLogger().log(Level.FINE, "Exit");
        
        return resultList;
    }
}
