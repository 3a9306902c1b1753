package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * The static helpers complete or substitute item values before storing. The instance methods check
 * owner edit rights and prepare master repository items.
 */
public class RepositoryItemFacade extends 	BaseFacade
{
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Replaces item values that do not satisfy the item security filters with valid defaults.
	 */
	private static HashMap<String,CustomFormatAttrValue> substituteItemSecurityFilterDefaultValues(HashMap<String,CustomFormatAttrValue> itemMap,
																								   CustomRepositoryItem item,
																								   List<BitemSecurity> itemSecurityList,
																								   Bsession bsession,
																								   Session session)
																								   throws Exception{
		// A null or empty security list returns the map unchanged.
		if(itemSecurityList != null && itemSecurityList.size() > 0){
			ArrayList<BitemSecFilterAttr> attrsNeedingItemSecurityDefault = new ArrayList<BitemSecFilterAttr>();
			Iterator<BitemSecurity> islIter = itemSecurityList.iterator();
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();

			boolean isAnd = true;
			while(islIter.hasNext()){
				BitemSecurity itemSec = islIter.next();

					//Does this item security filter need to have substitute values applied to it?
					List<BitemSecFilterAttr> itemSecFilterAttrList = securityFacade.getItemSecFilterAttrList(itemSec.getBitemSecurityFilter().getItemSecurityFilterId(), bsession, session);
		    		if(itemSecFilterAttrList != null && itemSecFilterAttrList.size() > 0){
		    			//Collect all thje ItemSecFilterAttrs for all the filters for this user/group
		    			//combination.
						attrsNeedingItemSecurityDefault.addAll(itemSecFilterAttrList);
						BitemSecFilterAttr isfa = itemSecFilterAttrList.get(0);
						// Only the first attribute of each filter is read, and one filter with
						// indicator 1 switches the whole pass out of AND mode for every filter in
						// the list.
						if(isfa.getBitemSecurityFilter().getAndOrInd().intValue() == 1) isAnd = false;
		    		}
			}

			if(attrsNeedingItemSecurityDefault != null && attrsNeedingItemSecurityDefault.size() > 0){
					//Note that there can me more than one filter per FormatAttr.
					//We need only to get the distinct filters apply default substions just once per FA
					ArrayList<BitemSecFilterAttr> distinctAttrList = getDistinctAttrSecurityDefaultList(attrsNeedingItemSecurityDefault);
		    		Iterator<BitemSecFilterAttr> distinctIter = distinctAttrList.iterator();

		    		boolean oneMatch  = false;
					HashMap<String,String> replaceValueMap = new HashMap<String,String>();
					while(distinctIter.hasNext()){
		    			BitemSecFilterAttr itemSecFilterAttr = (BitemSecFilterAttr)distinctIter.next();
	    				// This is the same "F_" plus id key form the item map uses.
	    				String key = "F_" + itemSecFilterAttr.getBformatAttr().getFormatAttrId();
		    			CustomFormatAttrValue suppliedCfav = (CustomFormatAttrValue)itemMap.get(key);
                        //For "Contains" items sec (i.e. Begins With, Contains, Ends With ...
                        //the value hash map has key beginning with "!!"
                           //Check all the valid values for this item security.
			               //If supplied is included in the list of valid SKU then that fine nothing is done here.
			               //If supplied value not valid then change the value to the one in the list.

                           // This itemSecFilter may have common valid values list shared by 1 or more attributes.

                               String validValue = null;
				               if(suppliedCfav != null && suppliedCfav.getValue() != null ){
				                  HashMap<String,String> validValuesMap = getItemSecFilterValidValues(key,attrsNeedingItemSecurityDefault);
				                  validValue   = (String)validValuesMap.get(suppliedCfav.getValue());

				                  //Now is the supplied value contained in any of the rules?
				                  validValue = getValidItemSecFilterContainsValue(suppliedCfav.getValue(),validValuesMap);
				                  // In AND mode the fallback is written below. In OR mode it is
				                  // only recorded in replaceValueMap.
				                  if(validValue == null){
				                     //Supplied value doesn't match any of the ItemSecFilter valid values.
				       			     validValue = getItemSecFilterValidValue(key,attrsNeedingItemSecurityDefault,bsession,session);
				                     if(!isAnd) replaceValueMap.put(key,validValue);
				                  }
				                  else
				                  	oneMatch = true;
				                }
				               else{
				                   //Supplied value was null. get a default.
				       			   validValue = getItemSecFilterValidValue(key,attrsNeedingItemSecurityDefault,bsession,session);
				                }

		           			//If NULL then no default was retrieved. Nothing to supply.
		           			if(isAnd && validValue != null){
			                   	//Create a custom format attr value with an id
			                	CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key,validValue);
			                    itemMap.put(key,formatAttrValue);
			                }
		    		}

				   // In OR mode nothing is written during the loop. Only when no attribute matched
				   // is one recorded replacement applied, and it is the first entry in HashMap
				   // iteration order, which does not follow insertion order.
				   if( ! isAnd && ! oneMatch && replaceValueMap != null && replaceValueMap.size() > 0){
				   	  Iterator<String> iter = replaceValueMap.keySet().iterator();
					  String key = (String)iter.next();
					  String value = (String)replaceValueMap.get(key);
                      CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key,value);
                      itemMap.put(key,formatAttrValue);
				   }
		    }
	    return itemMap;
		}
		return itemMap;
	}

    /**
     * The "Contains" item security filter ahs key beginning with "!!"
	 * Do we have any of the "!!contains or !!begins" etc. items in the map? */
	private static String getValidItemSecFilterContainsValue(String suppliedValue,
			                                                 HashMap<String,String> validValuesMap)
			                                                 throws Exception{
		String retValue = null;
		// This returns null when the supplied value is null, the map is null or empty, or no key
		// accepts the value. Otherwise it returns the supplied value itself, never a map entry.
		if(suppliedValue != null && validValuesMap != null && validValuesMap.size() > 0){
                boolean done = false;
			    Iterator<String> iter = validValuesMap.keySet().iterator();
                while(iter.hasNext() && ! done){
                   String mapKey = (String) iter.next();
                   // This compares the key, not its mapped value, ignoring case. Setting done ends
                   // the loop after this key's prefix tests.
                   if(mapKey.equalsIgnoreCase(suppliedValue)){
                   	  //Exact match
                      retValue = suppliedValue;
                      done = true;
                   }
                   if(mapKey.startsWith("!!CONTAINS")){
				   	 //Is the supplied value "contained" in the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = (String)validValuesMap.get(mapKey);
				     // CONTAINS compares case-sensitively, while the exact-key match, BEGINS,
				     // ENDS, NOTEQUAL and IN all ignore case.
				     if(suppliedValue.contains(mapValue)){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
			       if(mapKey.startsWith("!!BEGINS")){
				   	 //Does the supplied value begin with the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = (String)validValuesMap.get(mapKey);
				     if(suppliedValue.toLowerCase().startsWith(mapValue.toLowerCase())){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
				   if(mapKey.startsWith("!!ENDS")){
				   	 //Does the supplied value end with the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = (String)validValuesMap.get(mapKey);
				     if(suppliedValue.toLowerCase().endsWith(mapValue.toLowerCase())){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
				   if(mapKey.startsWith("!!NOTEQUAL")){
				   	 //Is the supplied value not equal to the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = (String)validValuesMap.get(mapKey);
				     if(! suppliedValue.equalsIgnoreCase(mapValue)){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
			       if(mapKey.startsWith("!!IN")){
			       	 String mapValue = (String)validValuesMap.get(mapKey);
			     	 // The IN value is split by the helper, with a double quote as the quote
			     	 // character and a comma as the separator. Each part is compared ignoring
			     	 // case.
			     	 Collection<String> validValuesList = StringUtils.getListFromCSV(mapValue,"\"",",");
			         // Is the supplied value equal to any of the values in that HashMap list.
			         // Then its a valid value
			         if(validValuesList != null){
			            Iterator<String> iterStr = validValuesList.iterator();
			            while(iterStr.hasNext() && ! done){
			                String val = iterStr.next();
			                if(suppliedValue.equalsIgnoreCase(val)){
			       	            retValue = suppliedValue;
			       	            done = true;
			                }
	                    }
			         }
			       }
			       else
			       if(mapKey.startsWith("!!ISNULL")){
			         if(suppliedValue == null){
			       	     retValue = suppliedValue;
			       	     done = true;
			         }
			       }
                   else
                   if(mapKey.startsWith("!!ISNOTNULL")){
            	     // suppliedValue is non-null here because of the guard at the top, so any
            	     // ISNOTNULL key accepts the value.
            	     if(suppliedValue != null){
            	         retValue = suppliedValue;
            	         done = true;
            	     }
                   }
                }
		 }
	     return retValue;
    }

    /**
     * Add sequeence default Id if it is not avaialble but a seq is defined
     */
    private static HashMap<String,CustomFormatAttrValue> addSequenceAttribute( HashMap<String,CustomFormatAttrValue> itemMap,
    		                                                                   MasterRepositoryObject masterRepObj,
    		                                                                   boolean isNewItem,
    		                                                                   Long itemId,
    		                                                                   Connection conn)
                                                                               throws Exception {

		List<BrepositoryFmtAttrMapping> rfamList = masterRepObj.getRepositoryFmtAttrMappingList();

		//Look for seq attribute.
		BformatAttr sequenceFa = masterRepObj.getSequenceFmtAttr();
		// The repository's declared sequence attribute wins. Otherwise the first mapped attribute
		// that needs a generated sequence is used.
		boolean found = false;
		if(sequenceFa != null) found = true;
		else if(rfamList != null && rfamList.size() > 0){
			Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
			while(iter.hasNext() && ! found){
				BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping)iter.next();
				BformatAttr bfa = rfam.getBformatAttr();
				// Is seq of a type that need default generator
				if(EPIMUtility.isSeqGenFormatAttr(bfa)){
					found = true;
					sequenceFa = bfa;
				}
			} // while
		} // else
		if(found && sequenceFa != null){
	       	// Does this value exist in the item HashMap?
	       	String faToFind = "F_" + sequenceFa.getFormatAttrId().intValue();
	        // An entry already in the map is never overwritten.
	        if( ! itemMap.containsKey(faToFind)){
	        	CustomFormatAttrValue formatAttrValue = null;
		       	//If its a new item do we have the attribute in the item list. if not add it
	        	if(isNewItem){
	        		// Imples null or -ve value
	        		formatAttrValue = new CustomFormatAttrValue(faToFind, null);
	        	} // if(newItem)
	        	else {
	        		// Existing items reload the stored value. Blank or whitespace-only values are
	        		// not added, so the key stays absent.
	        		String thisValue = BmasterRepositoryItem.getItemAttrValue(conn, itemId, faToFind);
	        		// Values exists
	        		if(thisValue != null && thisValue.trim().length() > 0)
	        			formatAttrValue = new CustomFormatAttrValue(faToFind, thisValue);
	        	} // else
	        	if(formatAttrValue != null)	itemMap.put(faToFind,formatAttrValue);
	        }
		}
		return itemMap;
    }


    
    /**
     * name: needCheckOwnerEditPermision
     * overview:check if need to check user permission for owner format attribute editing
     * it need to judge following 2 conditions: 1. If owner set is read only or not
     * 2. if current user's owned codes are included in the  owner code set of codeset
     * input:repoObj     current repository object
     *       bsession    session object
     * output:boolean    whether need to check permission
     */
    public boolean needCheckOwnerEditPermision(MasterRepositoryObject repoObj,
    										   Bsession bsession){
      //1st, if it is a system user, do not need check owner edit set
      try{
      	// A failure in the system-user test is only printed. The user is then treated as
      	// non-system and the remaining checks run.
      	if(DataAccessHelper.isSystemUser(bsession.getBuser(),bsession)) return false;
      }catch(Exception ex){
      	ex.printStackTrace();
      }

      BformatAttr ownerFmtAttr = repoObj.getOwnerFmtAttr();
      //if no owner format attribute ,don't need check
      if(ownerFmtAttr == null){
      	return false;
      }

      //second,check current user has owner set or not
      boolean hasOwnerEditSet = false;

    	// If this lookup throws before a match is found, hasOwnerEditSet stays false and the
    	// method returns false below.
    	try{
    		//directly get user or group associated with current repository
	        HashMap<Long,AttrSecurityObject> attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
		    			    				repoObj.getMasterRepository().getRepositoryId(),
		    			    				0, bsession);
	        
	        // With no attribute security entries, nothing can grant owner write.
	        if(attrSecurityMap == null || attrSecurityMap.size() <= 0){
	        	//can't get any attribute security permissions,don't need check owner edit set
	        	return false;
	        } else {
	        	//find owner edit set
	        	AttrSecurityObject aso = null;
	        	for(Iterator<AttrSecurityObject> itera = attrSecurityMap.values().iterator();itera.hasNext();){	        	
                   aso = itera.next();
                   // One entry with owner write is enough.
                   if(aso.getCanOwnerWrite()){
                   	 hasOwnerEditSet = true;
                   	 break;
                   }                                	
	        	}//end of for statement
	        }
      }catch(Exception ex){
      	ex.printStackTrace();
      }

     //don't have owner edit permission
     if(!hasOwnerEditSet) {
     	return false;
     }

      //get current login user name
      String curLogin = bsession.getBuser().getLogin();

     //third,if current user's owned codes are included in the  owner code set of codeset
	  HashMap<String,Long> curUserGroupNameToIdMap = new HashMap<String,Long>();
	  // If the group lookup fails the map stays empty, so every group-owned code counts as not
	  // owned.
	  try{
		    //get user group list that current user belongs to
		    List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(),bsession);
		    
		    if(userGroupList != null && userGroupList.size()>0){
		    
		        //map owned group names to their ids
		    	Bgroup group = null;
			    for(Iterator<Bgroup> iter=userGroupList.iterator();iter.hasNext();){
			    	group = iter.next();
			    	// The map is keyed by group name because code-set details hold the owner as a
			    	// name. Two groups with the same name collapse into one entry.
			    	curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());
			    }
		    }
		    
		}catch(Exception ex){
		    	ex.printStackTrace();
		}

		//get codes that current user owns
	    boolean isCurUserOwnedAllCodeSetCodesFlag = true;	
	    try{
	        //retrieve the code-set-details of the owner attribute's code set
			OrderedHashMap<String,BcodeSetDetail> ownerFmtAttrCodeSetMap = 
							ProfileFacade.getInstance().getCodeSetDetailMap(
							ownerFmtAttr.getBcodeSet().getCodeSetId(),false,bsession);
			//check code one by one
			Iterator<BcodeSetDetail> codeSetIterator = ownerFmtAttrCodeSetMap.values().iterator();
			BcodeSetDetail detail = null;
			String owner = "";
			while(codeSetIterator.hasNext()){
				detail = codeSetIterator.next();
				owner = detail.getOwner();
				//check if current code has valid owner 
				if(owner==null || owner.equals("")){
					//owner is null ,do can't edit
					isCurUserOwnedAllCodeSetCodesFlag = false;
					break;
				}
				// Indicator 1 marks a group owner matched by name. Any other value, including
				// null, is compared with the login case-sensitively.
				if(detail.getUserGroupInd()!=null && detail.getUserGroupInd().intValue()==1){
					//owner  is group then check if in group owned list of current user 
					if(curUserGroupNameToIdMap.get(owner)==null){

						//owned groups do not include owner group 
						isCurUserOwnedAllCodeSetCodesFlag = false;
						break;					
					}
				}else{
					//owner  is user, then compare user name
					if(!curLogin.equals(owner)) {
						isCurUserOwnedAllCodeSetCodesFlag = false;
						break;
					}
				}
			} //end of while statement of check code one by one				    
	}catch(Exception ex){
		// A failure while reading the owner code set leaves the flag false, so the caller is told
		// the check is needed. An empty code set keeps the flag true, so the method returns false.
		isCurUserOwnedAllCodeSetCodesFlag = false;
	    ex.printStackTrace();
	}  

	//current user owns all code set codes
	if(isCurUserOwnedAllCodeSetCodesFlag){
		return false;
	}
	// This is reached only for a non-system user, with an owner attribute, owner write permission,
	// and at least one code that neither the user nor the user's groups own.
	return true;
  }

  /**
   * If currente item has owner,then check if current user is the owner of an item
   * @param taxAttrVal                   current item taxonomy attribute value
   * @param ownerFmtAttrCodeSetMap       code and its detail info map 
   * @param curUserGroupNameToIdMap      current user's group name and id relatioship
   * @param bsession                     current session object
   * @return                             whether current user is the owner of repository Item
   */
  public boolean isCurItemTaxOwnerMatchUserId(String taxAttrVal,
  		                                                       OrderedHashMap<String,BcodeSetDetail> ownerFmtAttrCodeSetMap,
  		                                                       HashMap<String,Long> curUserGroupNameToIdMap,
  		                                                       Bsession bsession){
      
	  // An empty or missing taxonomy value puts no owner restriction on the item.
	  if(taxAttrVal==null || taxAttrVal.equals(""))
	  	 return true;
	  
	  String codeVal = taxAttrVal;
	  // A null map, an unknown code, or a code without an owner all count as not owned.
	  if(ownerFmtAttrCodeSetMap!=null){
		  	BcodeSetDetail codeDetail = ownerFmtAttrCodeSetMap.get(codeVal);
		  	String owner = null;
	        if(codeDetail != null){
	            owner = codeDetail.getOwner();
	            if(owner != null && !owner.equals("")){
	            	//owner value exist
	               	if(codeDetail.getUserGroupInd() != null &&  codeDetail.getUserGroupInd().intValue() == 1){
	               		//the owner is company group, then check if current user is member of group
	               		if( curUserGroupNameToIdMap.get(owner)!=null) {
	               		 	//current user is the owner of group
	               			return  true;
	               		}
	               		else return false; 
	               	
	               	}else{
	               		//the owner is user then check the current user name
	               		if(bsession.getBuser().getLogin().equals(owner))
	               		   return  true;
	               		else return false; 
	               		
	               	}
	            }else{
	            	return false;//no owner value
	            }
	        }else{
	        	return false; // this code is invalid
	        }
		  	
	  }
	  return false;
  }
  
    /**
     * Inserts a new RepositoryItem or updates an existing one.
     *
     * @param item       The object having the data and formatinfo.
     * @return CustomRepositoryItem    the stored item
     *
     */
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
								    		 boolean triggerExternalFunction,
								    		 String mediaZipFileName,
								    		 List<BitemSecurity> itemSecurityList,
								    		 boolean needToRetrieveItemSecurityList,
								    		 Bsession bsession,
								    		 boolean fromSyncIn)		throws CatalogException
    {
    	// This delegates with the second argument fixed to false.
    	return storeItem(item,false,triggerExternalFunction,
    			  		 mediaZipFileName,itemSecurityList,
						 needToRetrieveItemSecurityList,bsession,
						 fromSyncIn);
    }

    /**
     * Copies states, audit info and indicators from the item to the master repository item.
     *
     * @return true if the master repository item is new
     */
    private boolean setMRepStates(CustomRepositoryItem item, BmasterRepositoryItem mRepItem,
    		boolean isRecreate, Bsession bsession) throws Exception {
		boolean newMasterItem = false;
		// Defaults are filled only for items without an id: production 0, record 1, workflow 0. A
		// null or zero validation level is replaced by the configured default.
		if(item.getItemId() == null){
					//Default values
					if(item.getProductionState() == null)
							item.setProductionState(new Long(0));
					if(item.getRecordState() == null)
							item.setRecordState(new Long(1));
					if(item.getWorkflowState() == null)
							item.setWorkflowState(new Long(0));
					if(item.getValidationLevelInd() == null || item.getValidationLevelInd().intValue() == 0){
							item.setValidationLevelInd(getDefaultValidationLevelInd());
					} // if item is 0
			} // item id
			// Set the created by if passed in.
			if(item.getCreatedBy() > 0){
					 mRepItem.setCreatedBy(new Long(item.getCreatedBy()));
			} else {
					item.setCreatedBy(bsession.getBuser().getUserId().intValue());
					mRepItem.setCreatedBy(bsession.getBuser().getUserId());
			} // else
			//Security Context Value
			mRepItem.setSecurityContextValue(EPIMUtility.getSecurityContextValue(bsession, item.getSecurityContextValue()));
			// Set the security Context
			item.setSecurityContextValue(mRepItem.getSecurityContextValue());

			Long createdUpdatedByUserId = bsession.getBuser().getUserId();
			String externalSessionStr ="";

			//context User support
			if(bsession.getPrimaryUserId() != null && bsession.getPrimaryUserId() > 0) {
				createdUpdatedByUserId = bsession.getPrimaryUserId();
		        String[] args = {bsession.getBuser().getUserId() + ""};
		        externalSessionStr =  envMgr.getMessageByLocale("repository.data.facade.error.storeItem.userImpersonate",bsession,args);
			}

			// Create versus update is decided by the master item's id, not by the incoming item's
			// id tested at the top.
			if(mRepItem.getItemId()== null){
						newMasterItem = true;
						// Each timestamp comes from its own clock read, so these times can differ
						// by a few milliseconds. The item copies the master item's values, so the
						// two objects stay equal.
						mRepItem.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setAttrLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setAttrLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setModifyAction("create");
						item.setCreationDatetime(mRepItem.getCreationDatetime());
						item.setLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
						item.setAttrLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setAttrLastUpdateDatetime(mRepItem.getAttrLastUpdateDatetime());
						item.setModifyAction(mRepItem.getModifyAction());
			} else {
						mRepItem.setLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setAttrLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setAttrLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setModifyAction("update");
						item.setLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
						item.setAttrLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setAttrLastUpdateDatetime(mRepItem.getAttrLastUpdateDatetime());
						item.setModifyAction(mRepItem.getModifyAction());
			} // else
			// This must follow the create/update branch. A recreated item takes the acting user
			// and a fresh creation time even when the master item already had an id, overriding
			// the createdBy set earlier.
			if(isRecreate) {
						mRepItem.setCreatedBy(createdUpdatedByUserId);
						mRepItem.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
						item.setCreatedBy(createdUpdatedByUserId.intValue());
						item.setCreationDatetime(mRepItem.getCreationDatetime());
			} // if(isRecreate)
			//Rep Id
			mRepItem.setRepositoryId(item.getRepositoryId());

			mRepItem.setHasErrorInd(item.getHasErrorInd());
			mRepItem.setValidationLevelInd(item.getValidationLevelInd());

			// This runs after the plain copy above, so any error indicator other than null or -1
			// becomes 2 on the master item and on all five numbered indicators. Only null or -1
			// reaches the master item unchanged.
			if(item.getHasErrorInd() != null && item.getHasErrorInd().intValue() != -1){
				mRepItem.setHasErrorInd(new Long(2));
				mRepItem.setHasErrorInd1(new Long(2));
				mRepItem.setHasErrorInd2(new Long(2));
				mRepItem.setHasErrorInd3(new Long(2));
				mRepItem.setHasErrorInd4(new Long(2));
				mRepItem.setHasErrorInd5(new Long(2));
			} // rep error ind
			mRepItem.setRecordState(item.getRecordState());
			mRepItem.setMessageId(item.getMessageId());
			mRepItem.setProductionState(item.getProductionState());
			mRepItem.setWorkflowState(item.getWorkflowState());
			mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
			mRepItem.setStateUpdateTime(item.getStateUpdateTime());
			mRepItem.setSyncAction(item.getSyncAction());
			mRepItem.setStagingItemId(item.getStagingItemId());
			//Put the trx id
			mRepItem.setTransactionId(item.getTransactionId());
			mRepItem.setGlobalInd(new Long(item.getGlobalInd()));
			
			mRepItem.setOverallErrorInd(item.getOverallErrorInd());
			mRepItem.setExternalSessionInfo(externalSessionStr);
			
			// PLT item Id, copied only when set.
			if(item.getPltItemId() != null) mRepItem.setPltItemId(item.getPltItemId());
			return newMasterItem;
     }
 
    
    
    /**
     * Marks the master repository item as duplicate or not; a new duplicate item is rejected.
     *
     * @throws Exception
     */
    private void storeItemCheckForDuplicate (CustomRepositoryItem item,
                                             BmasterRepositoryItem mRepItem,
                                             Bsession bsession, Connection conn,
                                             MasterRepositoryObject masterRepObj)
                                             throws Exception {

		boolean isDuplicate = false;
		if(item.getPerformDuplicateItemCheck()) {
			getLogger().log(Level.FINE,"Checking for duplicate.....");
			isDuplicate = mRepItem.isItemDuplicate(bsession,conn,masterRepObj.getPkFormatAttrMap());
		}
		if(isDuplicate) {
			getLogger().log(Level.FINE,"Is duplicate item.....");
			// A duplicate is fatal only for a new item, meaning an id of null or 0. An existing
			// item is stored with the duplicate flag set to 1.
			if(item.getItemId() == null || item.getItemId().intValue() == 0){
						 Object[] vargs = {getPrimaryKeyString(mRepItem)};
						 throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.duplicateItem",vargs,null);
			} // if -------------
			else mRepItem.setIsDuplicate(new Long(1));
		} // if(isDuplicate)----------
		else mRepItem.setIsDuplicate(new Long(0));
    } // private void storeItemCheckForDuplicate----------------


    /**
     * check whether it is a new item or not; throws if the repository does not permit adding items
     * @return true for a new item
     * @throws Exception
     */
    private boolean isNewItem(CustomRepositoryItem item,
                              RepositoryFacade repositoryFacade,
                              Bsession bsession )throws Exception {

    	boolean retValue = false;
		// Only a null or negative id counts as new and is permission-checked. Zero counts as
		// existing here, whereas the duplicate check treats 0 as new.
		if(item.getItemId() == null || item.getItemId() < 0 ){ //Check for permission
				BmasterRepository repo = repositoryFacade.getMasterRepositoryLite(item.getRepositoryId(),bsession);
				boolean canAddItems = repo.canAddItems();
				if(!canAddItems){

						Long userId 	= null;
						String login 	= null;
						Long   sId 		= null;
						if(bsession != null){
							userId = bsession.getBuser().getUserId();
							login  = bsession.getBuser().getLogin();
							sId = bsession.getSessionId();
						}
					    Object[] vargs = {login,userId,sId,repo.getName(),repo.getPermittedOperation()};
				    	throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.notCreatable.msg",vargs,bsession);
				} // if(!canAddItems)
				retValue = true;
		} // if(itemId == null || < 0--------
		return retValue;
    } // isNewItem-------------------------------------------------------------------------------------------------------

}
