/*
 * Fills parent attributes with the distinct values found in the children linked to the parent.
 * Three configured properties name a link, an attribute group in the child repository and a
 * delimiter. validate resolves the link and the child repository and collects the child attributes
 * in that group. It then pages through the linked children 100 rows at a time and builds, per
 * attribute name, a delimited string of its distinct non-blank values. It writes those strings to
 * parent attributes of the same name. A missing property, link, repository or group, or any
 * exception thrown inside the try block, makes it return false with a message appended to errMsg.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This validation action looks up the attributes for the specified group in the child records, concatenates the distinct values
 * of each attribute across the child instances, then updates the corresponding parent attributes with the concatenated strings.
 *
 */
public class UpdateParentWithDistinctChildValues extends BaseCustomValidationAction{
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	/**
	 * These strings serve both as the keys reported by getPropertyKeyList and as the keys read
	 * from propertyHash in validate, so renaming one renames the configured property.
	 */
	private static String LINK_NAME = "Parent to Child Link Name";
	private static String CHILD_ATTR_GROUP_NAME = "Child Attribute Group Name";
	private static String DELIMITER = "Delimiter";
	
	/* (non-Javadoc)
	 * @see com.mitevan.epim.shared.validation.BaseCustomValidationAction#getPropertyKeyList()
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		// Lists the three configurable properties in the order link name, attribute group,
		// delimiter.
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(LINK_NAME);
		propertyList.add(CHILD_ATTR_GROUP_NAME);
		propertyList.add(DELIMITER);
		return propertyList;
	}
	
    /**
     * Returns true after a successful update, or when there was nothing to update. Returns false
     * on a configuration or lookup failure or a caught exception, with the reason appended to
     * errMsg; attrName and attrValue are only logged.
     */
    @Override
    public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception{
    	getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);
		// This cast sits outside the try block, so an itemData that is not a CustomRepositoryItem
		// throws to the caller instead of returning false.
		CustomRepositoryItem pCustomRepoItem = (CustomRepositoryItem )itemData;
		String linkName = propertyHash.get(LINK_NAME);
		// A null or empty link name stops validation before any repository lookup is made.
		if( linkName == null || linkName.equals("") ){
			getLogger().severe( "The property " + LINK_NAME + " has no value specified. ");
			errMsg.append( "The property " + LINK_NAME + " has no value specified. ");
			return false;
		}
		String childAttrGroupName = propertyHash.get(CHILD_ATTR_GROUP_NAME);
		if( childAttrGroupName == null || childAttrGroupName.equals("") ){
			getLogger().severe( "The property " + CHILD_ATTR_GROUP_NAME + " has no value specified. ");
			errMsg.append( "The property " + CHILD_ATTR_GROUP_NAME + " has no value specified. ");
			return false;
		}
		// Only the delimiter is optional; when it is absent, null becomes an empty string and
		// distinct values are joined with nothing between them.
		String delimiter = propertyHash.get(DELIMITER);
		if( delimiter == null )
			delimiter = "";
		
		// Holds every attribute of the child repository keyed by format attribute id, not just the
		// selected group, and is later handed to each child item.
		HashMap <Long, BformatAttr> childFormatAttrHashMap = new HashMap<Long,BformatAttr>();
		
		try{
			
			BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(linkName, pCustomRepoItem.getCurSession());
			if ( lr == null ) {
				getLogger().severe( "Fail to load the link relationship " + linkName);
				errMsg.append( "Fail to load the link relationship " + linkName);
				return false;
			}
			BmasterRepository childRepo = RepositoryLinkFacade.getInstance().getChildLinkRep( lr, pCustomRepoItem.getCurSession());	
			if (childRepo == null){
				getLogger().severe( "Fail to load the child repository for the link " + linkName);
				errMsg.append( "Fail to load the child repository for the link " + linkName);
				return false;
			}
			
			//Extract all the attributes in the attribute group specified by the property CHILD_ATTR_GROUP_NAME
			MasterRepositoryObject childRepoObj = RepositoryFacade.getInstance().getMasterRepository(childRepo.getMasterRepositoryId(), pCustomRepoItem.getCurSession());
			List<BrepositoryFmtAttrMapping> repoFmtAttrMappingList = childRepoObj.getRepositoryFmtAttrMappingList();
			Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtAttrMappingList.iterator();
			BrepositoryFmtAttrMapping mapping = null;
			HashMap<String,BformatAttr>selAttrMap = new HashMap<String, BformatAttr>();
			while( iterator.hasNext() ){
				mapping = iterator.next();
				// Every mapping is recorded here, but only attributes whose group name equals the
				// configured group go into selAttrMap, keyed by name; two attributes with the same
				// name keep the later one.
				childFormatAttrHashMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
				if( mapping.getBformatAttr().getBattrGroup().getName().equals(childAttrGroupName)){
					selAttrMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr());
				}
			}
			// An empty selection means the group name matched nothing in the child repository,
			// which is reported as a failure.
			if( selAttrMap.size() <= 0 ){
				getLogger().severe( "No attributes found for the property " + CHILD_ATTR_GROUP_NAME);
				errMsg.append( "No attributes found for the property " + CHILD_ATTR_GROUP_NAME);
				return false;
			}
			// Construct the user preference so that all the selected attributes can be extracted.
			String [] projections = new String[selAttrMap.size()];
			Iterator<String> selAttrNameIter = selAttrMap.keySet().iterator();
			String name = "";
			int pos = 0;
			BformatAttr fmtAttr = null;
			while( selAttrNameIter.hasNext() ){
				name = selAttrNameIter.next();
				fmtAttr = selAttrMap.get(name);
				// Each selected attribute becomes one projection entry built from its id, so the
				// child query fetches exactly the selected columns.
				projections[pos] = "F_" + fmtAttr.getFormatAttrId().toString();
				pos++;
			}
			BuserPreference childUserPreference = EPIMUtility.convertSortConditionsToUserPreference( null, projections, childRepoObj, 
					                                 pCustomRepoItem.getCurSession());		

			// The key is the format attribute name, and value is one string of distinct child attribute value
			HashMap <String, String> attrNameToDistinctValMap = new HashMap<String, String>();
			// The key is the format attribute name, and value is a hash map whose key is one of distinct child attribute value 
			// Its major purpose is to make it easy for us to determine whether or not one value is already in the distinct list.
			HashMap <String, HashMap<String, String>> attrNameToDistinctValMapMap = new HashMap<String, HashMap<String, String>>();
			// Rows are requested in inclusive windows of 100: the first is 1 to 100, the next 101
			// to 200, and so on.
			int PAGE_SIZE=100;
		    int startRow =1;
		    int endRow = PAGE_SIZE;
			CustomRepositoryItemList childItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
		           pCustomRepoItem, lr.getLinkRelationshipId(), childUserPreference, 
		           null, false, null, 
		           null, startRow, endRow, pCustomRepoItem.getCurSession());
            // Processing starts when the total is positive, or when the total is -1 and the first
            // page still returned items; a null list, a null total or a zero total skips straight
            // to the parent update.
            if( childItemList != null && childItemList.getTotalRows() !=null && (childItemList.getTotalRows().longValue() > 0 
            		|| (childItemList.getTotalRows().intValue() == -1 && childItemList.getItems().size() > 0)) ){
            	long totalItems = childItemList.getTotalRows().longValue();
                getLogger().fine("get child records totalItems = " + totalItems);
                int batchId = 0;
                // With a known total the loop stops once startRow passes it. For example, 250 rows
                // take three pages, with startRow 1, 101 and 201. With a total of -1 only a null
                // list from a later fetch ends the loop.
                while( childItemList != null && (startRow <= totalItems || totalItems == -1)){
                	batchId++;
                	ArrayList<?> childRecordList = childItemList.getItems();
                	String curAttrName = "";
                	String val = "";
                	HashMap<String, String> curMap = null;
                	String distinctVal = "";
                	if( childRecordList != null ){
                		getLogger().fine("batchId = " + batchId + " pageSize = " + PAGE_SIZE
                			+ " process child records startRow = " + startRow + " endRow = " + endRow + " cur size = " + childRecordList.size());
                		CustomRepositoryItem cItem = null;
                		Iterator <String> attrNameIter = null;
                		for (int i = 0; i < childRecordList.size(); i++) {
                			cItem = (CustomRepositoryItem) childRecordList.get(i);
                			//Just in case it is not set
                			cItem.setFormatAttrHash(childFormatAttrHashMap);
                			attrNameIter = selAttrMap.keySet().iterator();
                			while(attrNameIter.hasNext() ){
                				curAttrName = attrNameIter.next();
                				val = cItem.getDataByFormatAttrName(curAttrName);
                				if( val == null || val.equals("")) //Do not do anything for this attribute value
                					continue;
                				// Check whether or not the current val is distinct already. If no, add it into the distinct value map.
                				// Otherwise, ignore the processing for this attribute for the current instance.
                				curMap = attrNameToDistinctValMapMap.get(curAttrName);
                				if( curMap == null ){
                					curMap = new HashMap<String,String>();
                					attrNameToDistinctValMapMap.put(curAttrName, curMap);
                				}
                				// Each value is compared as an exact string, and values are
                				// appended in the order first seen. For example, children with A,
                				// B, A and delimiter "," give "A,B".
                				if( curMap.get(val) == null ){
                					curMap.put(val, val);
                					distinctVal = attrNameToDistinctValMap.get(curAttrName);
                					if( distinctVal == null )
                						distinctVal = val;
                					else
                						distinctVal = distinctVal + delimiter + val;
                					attrNameToDistinctValMap.put(curAttrName, distinctVal);
                				}
                				
                			}
                		}
                	}				
				    // Both window bounds move forward by one page before the next fetch, which
				    // uses the same link, projections and session.
				    startRow = endRow +1;
				    endRow = endRow + PAGE_SIZE;
				    
				    childItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
					           pCustomRepoItem, lr.getLinkRelationshipId(), childUserPreference, 
					           null, false, null, 
					           null, startRow, endRow, pCustomRepoItem.getCurSession());	 
                }
            }
            //Update the parent with the distinct value strings
            HashMap <Long, BformatAttr> pFmtAttrMap = pCustomRepoItem.getFormatAttrHash();
            // Walks the parent's attributes by name, so a child attribute with no parent attribute
            // of the same name is dropped.
            Iterator<BformatAttr> pFmtAttrIter = pFmtAttrMap.values().iterator();
            HashMap <String, String> checkedAttrNameToDistinctValMap = new HashMap<String,String>();
            while( pFmtAttrIter.hasNext() ){
            	fmtAttr = pFmtAttrIter.next();
            	if( attrNameToDistinctValMap.get(fmtAttr.getName()) != null )
            		checkedAttrNameToDistinctValMap.put(fmtAttr.getName(), attrNameToDistinctValMap.get(fmtAttr.getName()));
            	else { //Set an empty string
            		// A selected attribute whose children had no non-blank value is still
            		// included, so the update writes it as empty instead of leaving it out.
            		if( selAttrMap.get(fmtAttr.getName() ) != null )
            			checkedAttrNameToDistinctValMap.put(fmtAttr.getName(), "");
            	}
            }
            // The update is skipped entirely when no parent attribute matched a selected child
            // attribute name.
            if( checkedAttrNameToDistinctValMap.size() > 0 )
            	itemData.updateItemDataByFormatAttrHash(checkedAttrNameToDistinctValMap);
			
		}catch(Exception ex){
			// Any exception in the lookup, paging or update is logged twice, as its message and as
			// the exception itself, and is turned into a false result.
			getLogger().severe( "Exception message: " + ex.getMessage());
			getLogger().severe( ex ); 
			errMsg.append( "Exception message: " + ex.getMessage());
			return false;
		}
		
		
		// Reached when every lookup succeeded, whether or not any parent value changed.
		return true;
    }
}
