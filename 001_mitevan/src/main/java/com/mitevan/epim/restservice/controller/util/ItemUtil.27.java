package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.json.JSONObject;

public class ItemUtil extends BaseUtil{

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance(); 
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private WorkFlowFacade wf_ = WorkFlowFacade.getInstance();
	private WorkFlowFacade wff_ = WorkFlowFacade.getInstance();
	
	public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";
	

private static final String epxServerfromApp =  envMgr.getConfig("epx.server.fromApp", "epim");
	private static final String epxServerboxURL =  envMgr.getConfig("epx.server.box.url", "/tm/html/tmbox.tbs");
	private static final String epxServerBase =  initEpxServerBase();
	

private class CodeSetDetailListCodeComparator implements Comparator<BcodeSetDetail>
	{
			private boolean isSortOrderAscending = true;
			
			public CodeSetDetailListCodeComparator(boolean isAscending)
			{
				isSortOrderAscending = isAscending;
			}
			
			
			public int compare(BcodeSetDetail codeSetDetail1, BcodeSetDetail codeSetDetail2) 
	        {
				int retValue = 1;
				try
				{
					retValue =  codeSetDetail1.getCode().compareToIgnoreCase(codeSetDetail2.getCode());
				}
				catch(Exception e)
				{

				}
				if(!isSortOrderAscending)
				{
					retValue = (-retValue); 
					if(retValue == 0)
						retValue = 1;
				}
	          
	          return retValue;
	            
	        }
		
	}

   
    

public boolean sendItemIdListToWorkFlow(MasterDetailObject masterRepo, ArrayList<Long> itemIdList, Long workItemVersionId, HashMap<String, String> workflowPropMap, String epxWorkitemName, JSONObject msgObj, Bsession bs) throws Exception
    {
    	boolean result = true;//success; run all synch process and return result		    	
    	
    	for(Long itemId : itemIdList)
    	{
    		CustomRepositoryItem item = rdf_.getItemWithoutAttrData(itemId, bs);
    		
    		if(item.getRepositoryId().intValue() != masterRepo.getMasterRepository().getRepositoryId().intValue())
    			throw new InvalidParamException("Item " + item.getItemId() + " doesn't belong to repository with ID " + masterRepo.getMasterRepository().getRepositoryId());
    	}

		if ((workItemVersionId== null) || (workItemVersionId.intValue()<=0)) //send each individual item
		{ 
		      if(workflowPropMap!= null)
		      {
		    	  getLogger().fine("workflowPropMap size = " + workflowPropMap.size());
		      }
		      //this is a live flow. load all the EPX and workflow related data into the workflowPropMap
			else
			{
				workflowPropMap = new HashMap<String, String>();		
				getLogger().fine("workflowPropMap is empty ");
				
			}	
			//add any RepositoryWorkflowSettingLink stuff into the map
			WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_.getWorkFlowSettingsConfigObj(masterRepo, bs);
			
			String epxProcessName = repoWorkFlowSettingsConfigObj.getProcessName();
			String epxStartingPoint = repoWorkFlowSettingsConfigObj.getStartingPoint();
			
			if((epxWorkitemName == null) || (epxWorkitemName.length() == 0))
				epxWorkitemName = repoWorkFlowSettingsConfigObj.getWorkItemName();
			
			if(workflowPropMap.containsKey("processName") && (workflowPropMap.get("processName") != null) && !workflowPropMap.get("processName").equals(""))
				epxProcessName = (String) workflowPropMap.get("processName");
			if(workflowPropMap.containsKey("startingPoint") && (workflowPropMap.get("startingPoint") != null) && !workflowPropMap.get("startingPoint").equals(""))
				epxStartingPoint = (String) workflowPropMap.get("startingPoint");
			if(workflowPropMap.containsKey("workItemName") && (workflowPropMap.get("workItemName") != null) && !workflowPropMap.get("workItemName").equals(""))
				epxWorkitemName = (String) workflowPropMap.get("workItemName");
			
			//set the values we can set from the workflow settings link into the workflowPropMap
			workflowPropMap.put("epxProcessName", epxProcessName);
			workflowPropMap.put("epxStartingPoint", epxStartingPoint);
			workflowPropMap.put("epxWorkitemName", epxWorkitemName);
				
			workflowPropMap.put("epxSubmittingUser", bs.getBuser().getLogin());
			workflowPropMap.put("epxOverideWorkflowLockedCheck", "0");
			
			boolean result1 = wff_.initiateRepositoryWorkFlowForItemRegularChange(masterRepo, itemIdList, 1, workflowPropMap, bs);
			
			if(!result1)
			result = false;
		      
		}
		else //send all the items as a single work item version
		{
			long wivCountToProcess = wff_.countOfItemsInWorkItemStatus(workItemVersionId, 0, bs);
			boolean completedProcessing = true;
			if(wivCountToProcess >itemIdList.size())
			{
				//someone else has gone in and assigned more records to be processed. This should be rare.
				//set this flag and update and send message about this to UI
				completedProcessing = false;
				long totalCount = wff_.countOfItemsInWorkItemStatus(workItemVersionId, null, bs);
				msgObj.put("moreToProcess", MessageHelper.formatMessage(envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.countLocked", bs, "Sending {0} records assigned to this activity. After sending, still need to process {1} additional records assigned to this activity and will have completed processing {2} out of {3} records."), itemIdList.size() + "", (wivCountToProcess-itemIdList.size())+"", (totalCount -(wivCountToProcess-itemIdList.size()))+"", totalCount+""));
			}
			if(completedProcessing)
			{
				wff_.updateWorkItemVersionItemStatus(workItemVersionId, itemIdList, 1, true, bs);
				JSONObject obj = null;
				if(workflowPropMap!=null)
				{
					getLogger().fine("- activitySubmissionUIAttrs =" + workflowPropMap.toString());
				}
				else
				{
					getLogger().fine("activitySubmissionUIAttrs is null");
				}
				
				obj = sendWorkItemVersionJsonAction( workItemVersionId, workflowPropMap, bs);
				
				if(obj == null)
					result = false;
				else
				{
					try
					{
						if((obj.getString("errorMsg") != null) && (obj.getString("errorMsg").length() > 0))
						{
							getLogger().log(Level.SEVERE,  "Error sending work item. " + obj.getString("errorMsg"));
							result = false;
						}
					}
					catch(Exception e)									
					{
										
					}
				}
			}
			else
			{
				wff_.updateWorkItemVersionItemStatus(workItemVersionId, itemIdList, 1, true, bs);
			}
    	
			
		}  //close else
		return result;	

    }
    	
    private JSONObject sendWorkItemVersionJsonAction(Long workItemVersionId, Map<String, String> wivPropHash, Bsession bs) throws Exception
    {
    	 String workItemVersionProps = "";
		 if(wivPropHash != null)
		   {
			 GsonBuilder gsonMapBuilder = new GsonBuilder();
		  		Gson gsonObject = gsonMapBuilder.create();
		  		workItemVersionProps = gsonObject.toJson(wivPropHash);
		   }
	    	
	    	JSONObject finalObj = new JSONObject();

	    	try
	    	{
	    		
	        	int retry = 2;
	        	do
	        	{
	        		retry--;
	        		
	        		boolean isSessionError = false;
	        		
	        		String relog = logonEPX(false, bs);
	        		
	        		if(bs.getEpxSessionId() == null)
	        			isSessionError = true;
	        		
	        		if(bs.getEpxSessionId()!=null)
	        		{
						StringBuilder ret = new StringBuilder();
						String urlString = epxServerBase + epxServerboxURL;
						
						

				 		// Construct data
						   StringBuffer reqStrBuf = new StringBuffer();
				 		   reqStrBuf.append("returnJSON=" + 1);
				 		   reqStrBuf.append("&tm_action="  + "send");
						   reqStrBuf.append("&" + URLEncoder.encode("sessionid", "UTF-8") + "=" + URLEncoder.encode(bs.getEpxSessionId(), "UTF-8"));					   
						   reqStrBuf.append("&" + URLEncoder.encode("fromApp", "UTF-8") + "=" + URLEncoder.encode(epxServerfromApp, "UTF-8"));
						   reqStrBuf.append("&workItemVersionId="  + workItemVersionId);
						   reqStrBuf.append("&" + URLEncoder.encode("workItemVersionProps", "UTF-8") + "=" + URLEncoder.encode(workItemVersionProps, "UTF-8"));
						   reqStrBuf.append("&" + URLEncoder.encode("fromAppSessionBaseURL", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8"));
						   
				 						
				 		// Send data
						URL url = new URL(urlString);
						URLConnection con = url.openConnection();
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setUseCaches(false);
						con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				 
						DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
						dataOutputStream.writeBytes(reqStrBuf.toString());
						dataOutputStream.flush();
						dataOutputStream.close();
						
						InputStream in = con.getInputStream();
						BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(in));
				 
						String line;
										
						while ((line = dataInputStream.readLine()) != null) 
						{
							ret.append(line);
						} 
			 		   
			 		    in.close();
			 		   
			 		   finalObj = new JSONObject(ret.toString());
			 		   
			 		   try
			 		   {
			 			   isSessionError = finalObj.getBoolean("epxSessionError");
			 		   }
			 		   catch(Exception e)
			 		   {
			 			   
			 		   }
	        		}
					
	        		if((retry <= 0) || !isSessionError)
					break;
					
				//re-log with remote
				bs.setEpxSessionId(null);
				
				relog = logonEPX(false, bs);
				
				if(relog != null)
				{
					finalObj.put("errorMsg", "Could not establish connection to EPX service");
					return finalObj;
				}
		
				} while(retry > 0);

	    	}
	    	catch (Exception ex)
	    	{
	            throw ex;
	        }
	    	 return finalObj;
	    
    }
    
   
    /************************************************************************
     *
     *   Get all the Dynamic Attribute values based on the given input. 
     *
     ************************************************************************/

    public List<String> getAvailabelValusForDynAttrInItem(long repositoryId, HashMap<String, String> itemData, Long attributeId, Bsession bs) throws Exception
    {
        Set<String> valueSet = new HashSet<String>();
    	HashMap<String, BformatAttr> curDynAttrMap = new HashMap<String, BformatAttr>();
    	HashMap<String, String> curDynAttrUseWholeCodeSetValsMap = new HashMap<String, String>();
    	HashMap<String, OrderedHashMap<String, BcodeSetDetail>> dynAttrSubsetCodeSetValsMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
    	
    	if((null == itemData) || (itemData.size() <=0))
	    	return null;
	    
        Long userId = bs.getBuser().getUserId();
      
        	DataAccessHelper.doesUserHaveAdminPrivilege(userId.longValue());
        
        	MasterRepositoryObject mro = rf_.getMasterDetail(repositoryId, bs);

	        if (mro == null)
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.repo.id", bs)  + repositoryId);
        
        Set<BformatAttr> formatAttrList = mro.getDynCtrlFmtAttrSet();
        if((formatAttrList == null) || (formatAttrList.size() == 0))
        	return null;

       

        BformatAttr fmtAttr = null;
        Long dynAssocId = null;
        Long codeSetId = null;
        String val = null;       
        for (Iterator<BformatAttr> iter0 = formatAttrList.iterator(); iter0.hasNext(); ) 
        {
        	fmtAttr = iter0.next();
        	
        	
        	dynAssocId =fmtAttr.getBdynAssoc().getDynAssocId();
        	
        	codeSetId = fmtAttr.getBcodeSet().getCodeSetId();
        	if((dynAssocId == null) || (codeSetId == null))
        		continue;
        	
        	val = (String)itemData.get("F_" + fmtAttr.getFormatAttrId().toString());       	
        	
        	if((val == null) || val.equals(""))
        		continue; //there is no value for this control attribute on this item
        	
        	BdynAssocAttrMap dynAssocAttrMap = null;
        	HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAttrMapCodeSetSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, val, bs);
        	
        	if(dynAttrMapCodeSetSubsetMap == null)
        		dynAttrMapCodeSetSubsetMap = new  HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> ();
        	
        	//if this is an inherited assoc, get all the hierarchical values
        	if((fmtAttr.getBdynAssoc().getInheritInd() != null) && (fmtAttr.getBdynAssoc().getInheritInd().longValue() == 1))
        	{
        		BcodeSetDetail parentDetail = null;
        		//the val we looked for in this assoc is not a top level value, so get all above values in this set
        		ArrayList<BcodeSetDetail> codeSetDetailParentList = (ArrayList<BcodeSetDetail>)pf_.getCodeSetDetailParentList(codeSetId, val, bs);
        		
        		if((codeSetDetailParentList != null) && (codeSetDetailParentList.size() > 0))
        		{
	        		for(int p = 0; p < codeSetDetailParentList.size(); p++)
	        		{
	        			parentDetail = codeSetDetailParentList.get(p);
	        			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> curSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, parentDetail.getCode(), bs);
	        			
	        			if((curSubsetMap != null) && (curSubsetMap.size() > 0))
	                	{
	                		
	                		Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet().iterator();
	                		while(curSubsetMapIterator.hasNext())
	                		{
	                			dynAssocAttrMap = (BdynAssocAttrMap)curSubsetMapIterator.next(); 
	                			dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap, (List<BdynCodeSetSubset>)curSubsetMap.get(dynAssocAttrMap));
	                    	}
	                	
	                		
	                	}
	        		}
        		}
        	}
        	
        	//get the values for each dyn map:

	        	
        	if((dynAttrMapCodeSetSubsetMap == null) || (dynAttrMapCodeSetSubsetMap.size() == 0))//also, if we don't get nothing, that's still ok becuase it means nothing to be controlled below now.
        		continue;
        	BdynCodeSetSubset dynCodeSetSubsetObj = null;
        	OrderedHashMap<String, BcodeSetDetail> fullCodeSetDetails = new OrderedHashMap<String, BcodeSetDetail>();
        	ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = null;
        	String codeSetDetailCode = null;
        	Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet().iterator();
        	OrderedHashMap<String, BcodeSetDetail> curDynCodesetSubsetMap = null;
        	BcodeSetDetail codeSetDetail = null;
        	BcodeSet subsetCodeSet = null;
        	boolean isRepeatedDynAttrFlag = false;
        	
        	
        	getLogger().fine("dynAttrMapCodeSetSubsetMap size = " + dynAttrMapCodeSetSubsetMap.size());

            
        	while(dynAttrMapIterator.hasNext())
        	{
        		
	        	dynAssocAttrMap = (BdynAssocAttrMap)dynAttrMapIterator.next();
	        			        	
	        	Long formatAttrId = dynAssocAttrMap.getBformatAttr().getFormatAttrId();
	        	
	        	BformatAttr dynFmtAttr = dynAssocAttrMap.getBformatAttr();
	        	if(dynFmtAttr == null)
	        		continue;
	        	
	        	isRepeatedDynAttrFlag = true;
	        	if(curDynAttrMap.get(dynFmtAttr.getFormatAttrId().toString()) == null)
	        	{
	        		isRepeatedDynAttrFlag = false;
	        		curDynAttrMap.put(dynFmtAttr.getFormatAttrId().toString(), dynFmtAttr);
	        	}

	        	
	        	subsetCodeSet = dynAssocAttrMap.getBformatAttr().getBcodeSet();
	        	
	        	if((subsetCodeSet == null) || ((subsetCodeSet.getBcodeSetType().getHierarchyInd() != null) && ((subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))))
	        		continue;
	        	
	        	String subsetCodeSetUniqStr = DYN_ATTR_SUBSET_CODESET_ID_PREFIX + subsetCodeSet.getCodeSetId().toString() + "_" + formatAttrId.toString();
	        	
	        	dynCodeSetSubsetList = (ArrayList<BdynCodeSetSubset>)dynAttrMapCodeSetSubsetMap.get(dynAssocAttrMap);
	        	
	        	if((dynCodeSetSubsetList == null) || (dynCodeSetSubsetList.size() <= 0))
	        	{
	        		curDynAttrUseWholeCodeSetValsMap.put(subsetCodeSetUniqStr, "true");
	        		continue;
	        	}	
	        	
	        	fullCodeSetDetails = pf_.getCodeSetDetailMap(subsetCodeSet.getCodeSetId(), false, bs);
	        	
	        	if((fullCodeSetDetails == null) || (fullCodeSetDetails.size() <= 0))
	        		continue;
	        	
	        	
	        	if(!isRepeatedDynAttrFlag)
	        	{
		        	curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
		        	
		        	for(Iterator<BdynCodeSetSubset> iter = dynCodeSetSubsetList.iterator(); iter.hasNext(); ) 
		        	{
		        		dynCodeSetSubsetObj = (BdynCodeSetSubset)iter.next();
			        	
		        		codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
			        	
		        		codeSetDetail = fullCodeSetDetails.get(codeSetDetailCode);
			        	
		        		if((codeSetDetail != null) && (curDynCodesetSubsetMap != null))
		        		{	        			
		        			curDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);		        			
		        			valueSet.add(codeSetDetailCode);
		        		}	        			
		        	}		
		        	
	        	}
	        	else
	        	{
		        	OrderedHashMap<String, BcodeSetDetail>  mergedDynCodesetSubsetMap = dynAttrSubsetCodeSetValsMap.get(subsetCodeSetUniqStr);
		        	
		        	for(Iterator<BdynCodeSetSubset> iter = dynCodeSetSubsetList.iterator(); iter.hasNext(); ) 
		        	{
		        		dynCodeSetSubsetObj = (BdynCodeSetSubset)iter.next();
			        	
		        		codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
			        	
		        		codeSetDetail = fullCodeSetDetails.get(codeSetDetailCode);
			        	
		        		if((codeSetDetail != null) && (mergedDynCodesetSubsetMap != null))
		        		{	        			
		        			mergedDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);
		        		}	        			
		        	}
		        	
		        	ArrayList<BcodeSetDetail>  mergedDynCodesetDetailList = mergedDynCodesetSubsetMap.getOrderedValueList();
		        	
		        	Collections.sort(mergedDynCodesetDetailList, new CodeSetDetailListCodeComparator(true));//sort by code
		        	
		        	curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
		        	//add everything into curDynCodesetSubsetMap
		        	for (Iterator<BcodeSetDetail> iter0 = mergedDynCodesetDetailList.iterator(); iter0.hasNext(); ) 
		        	{
		        		
		        		BcodeSetDetail detail = iter0.next();
		        		curDynCodesetSubsetMap.put(detail.getCode(), detail);		        			
	        			
	        			valueSet.add(detail.getCode());
		        	}
		        	
		        	mergedDynCodesetDetailList.clear();
		        	
		        	mergedDynCodesetSubsetMap.clear();
		        	
	        	}
	        	
	        	dynAttrSubsetCodeSetValsMap.put(subsetCodeSetUniqStr, curDynCodesetSubsetMap);
        	}
        	
        }
        
        return new ArrayList<>(valueSet);
        
    }
    
}
