package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/*
	Util method for Items
*/

public class ItemUtil  extends BaseUtil{
    /*
	Reference objects
	*/
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private SavedSetFacade saf_ =  SavedSetFacade.getNewInstance();
	private WorkFlowFacade wf_ =  WorkFlowFacade.getInstance();
	private WorkFlowFacade wff_ =  WorkFlowFacade.getInstance();


    /*
	Constants
	*/
    private static final String epxServerfromApp = envMgr.getConfig("epx.server.fromApp", "epim");
    /**
     * Static fields initialise in textual order, so envMgr must stay declared above these
     * constants. Each config value is read once, when the class loads.
     */
    private static final String epxServerboxURL = envMgr.getConfig("epx.server.box.url", "/tm/html/tmbox.tbs");
    private static final String epxServerBase = initEpxServerBase();

    

	
    /**
     * Returns the activity reply for the saved set's work item versions. Returns null when there
     * are no versions, the activity list is empty, or any step throws. Every entry that is a JSON
     * object is kept, with no per-item filtering.
     */
    private JSONObject getSavedSetWorkItemActivity(Long savedSetId,
                                                   MasterDetailObject masterRepo,
                                                   Bsession bs) {
        JSONObject savedSetWorkItemActivity = null;
        try {
            HashSet<Long> wivList = WorkFlowFacade.getInstance()
                    .getWorkItemIdVersionListForSavedSet(savedSetId,0, bs);
            if (wivList != null && wivList.size() > 0) {
                JSONObject myWorkItemActivity = getWorkItemDetailsJsonAction("getActivityListForWorkItem",
                        wivList, masterRepo.getMasterRepository().getRepositoryId(), masterRepo.getMasterRepository().getName(), bs);
                if (myWorkItemActivity != null) {
                    JSONArray wivActivityList = myWorkItemActivity.getJSONArray("wivActivityList");
                    JSONArray newWivActivityList = new JSONArray();
                    boolean doesSavedSetHaveActivity = false;
                    for (int i = 0; i < wivActivityList.length(); i++) {
                        try {
                            JSONObject wivObj = wivActivityList.getJSONObject(i);
                            doesSavedSetHaveActivity = true;
                            newWivActivityList.put(wivObj);
                        } catch (Exception e) {
                        }
                    }

                    if (doesSavedSetHaveActivity) {
                        myWorkItemActivity.remove("wivActivityList");
                        myWorkItemActivity.put("wivActivityList", newWivActivityList);
                        savedSetWorkItemActivity = myWorkItemActivity;
                    }
                }
            }
        } catch (Exception e) {

        }
        return savedSetWorkItemActivity;
    }
	

	
	/**
	 * A non-negative workItemVersionId sends that existing work item version, and savedSet is not
	 * used. Otherwise the saved set is started in the workflow with names resolved from config,
	 * epxWorkitemName and workflowPropMap. Either way msgObj gets success as the string "true" or
	 * "false", plus msg on success or errorMsg on failure.
	 */
	public boolean sendSavedSetToWorkFlow(MasterDetailObject masterRepo,
	                                    BsavedSet savedSet, 
	                                    Long workItemVersionId,
										HashMap<String, String> workflowPropMap, String epxWorkitemName, JSONObject msgObj, Bsession bs)
			                            throws Exception
	{
		boolean result = false;
		if(workItemVersionId != null && workItemVersionId.intValue() >= 0) {
			JSONObject sentObj =  sendWorkItemVersionJsonAction(workItemVersionId,
				                                                workflowPropMap, bs);
			result = true;
			if(sentObj == null) {
			   result = false;
			} else {
				try   {
					// A reply without errorMsg throws inside getString and the exception is
					// ignored, so the send counts as successful.
					if(sentObj.getString("errorMsg") != null && sentObj.getString("errorMsg").length() > 0) {
						getLogger().log(Level.SEVERE, "Error sending work item. " + sentObj.getString("errorMsg"));
					    result = false;
					}
				} catch(Exception ex) {
						
				}
			}
		} else {
		   // In this branch workflowPropMap must be non-null. A non-empty map value overrides the
		   // repository config. For the work item name the precedence is map, then the
		   // epxWorkitemName argument, then config.
		   WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_.getWorkFlowSettingsConfigObj(masterRepo, bs);
		   String epxProcessName = repoWorkFlowSettingsConfigObj.getProcessName();
		   String epxStartingPoint = repoWorkFlowSettingsConfigObj.getStartingPoint();
		   if(epxWorkitemName == null || epxWorkitemName.length() == 0) {
			   epxWorkitemName = repoWorkFlowSettingsConfigObj.getWorkItemName();
		   }
					
		   if(workflowPropMap.containsKey("processName") 
					&& workflowPropMap.get("processName") != null
					&& !workflowPropMap.get("processName").equals("") ) {
			  epxProcessName = workflowPropMap.get("processName");
		   }
	
	      if(workflowPropMap.containsKey("startingPoint") 
					&& workflowPropMap.get("startingPoint") != null
					&& !workflowPropMap.get("startingPoint").equals("") ) {
			epxStartingPoint = workflowPropMap.get("startingPoint");
		  } 
	
		  if(workflowPropMap.containsKey("workItemName") 
					&& workflowPropMap.get("workItemName") != null
					&& !workflowPropMap.get("workItemName").equals("") ) {
			epxWorkitemName = workflowPropMap.get("workItemName");
		  }

		  // These keys are added to the caller's map before it is handed to the facade, so a
		  // caller reusing the map will see them.
		  workflowPropMap.put("epxProcessName", epxProcessName);
		  workflowPropMap.put("epxStartingPoint", epxStartingPoint);
		  workflowPropMap.put("epxWorkitemName", epxWorkitemName);
		  workflowPropMap.put("epxSubmittingUser", bs.getBuser().getLogin());
		  workflowPropMap.put("epxOverideWorkflowLockedCheck", "1");

		  result = saf_.sendSavedSetToWorkFlow(1, savedSet, masterRepo.getMasterRepository().getMasterRepositoryId(), bs, workflowPropMap);
		}
		if(result) {
		    msgObj.put("success", "true");
			msgObj.put("msg", envMgr.getMessageByLocale("repo.editor.item.sendSavedSetToWorkflow.success", 
			                                            bs, 
														"The system has started handling the request to send selected saved set to the workflow.  This may take a while to finish."));
		} else {
		    msgObj.put("success", "false");
			msgObj.put("errorMsg", 
			           envMgr.getMessageByLocale("repo.editor.item.sendSavedSetToWorkflow.error", 
					                             bs, 
												 "Sending selected saved set to the workflow failed."));
		}
		return result;
	}
	
	    

    /**
     * Posts a form-encoded request for tmAction to the EPX box URL and parses the reply as one
     * JSON object. At most two attempts are made. A missing session, or epxSessionError true in
     * the reply, clears the session and logs on again. The result is never null. If both attempts
     * fail, it is whatever the last attempt left, which may be an empty object. Connection and
     * parse errors are rethrown.
     */
    private JSONObject getWorkItemDetailsJsonAction(String tmAction, 
                                                    Set<Long> workItemIdList,
                                                    Long repositoryId,
                                                    String repoName,
                                                    Bsession bs) throws Exception {
        getLogger().info("tmAction=" + tmAction);
        getLogger().info("epxSessionId set=" + (bs.getEpxSessionId() != null));
        getLogger().info("repositoryId=" + repositoryId);
        getLogger().info("repoName=" + repoName);
        JSONObject finalObj = new JSONObject();
        try {
            // Two passes of the do-while: retry drops to 1 on the first pass, which allows one
            // re-logon, and to 0 on the second, which ends the loop.
            int retry = 2;
            boolean isSessionError = false;
            do {
                retry--;
                isSessionError = false;
                logonEPX(false, bs);
                if (bs.getEpxSessionId() == null) {
                    isSessionError = true;
                }
                if (bs.getEpxSessionId() != null) {
                    StringBuilder ret = new StringBuilder();

                    String boxtype = "inbox";
                    String boxProfile = "";
                    String invokedFromPortlet = "0";
                    if (boxtype == null || boxtype.length() == 0) {
                        boxtype = "inbox";
                    }
                    String urlString = epxServerBase + "" + epxServerboxURL;
                    StringBuffer reqStrBuf = new StringBuffer();
                    reqStrBuf.append("returnJSON=1");
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("tm_action", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(tmAction, "UTF-8"));
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("sessionid", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(bs.getEpxSessionId(), "UTF-8"));
                    reqStrBuf.append("&repositoryId=" + repositoryId);
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("repositoryName", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(repoName, "UTF-8"));
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("workItemIdList", "UTF-8"));
                    reqStrBuf.append("=");
                    JSONArray arr1 = new JSONArray();
                    if (workItemIdList != null) {
                        for (Long wiId : workItemIdList) {
                            arr1.put(wiId);
                        }
                    }
                    // The ids travel as one JSON array text. For example, ids 12 and 34 become
                    // "[12,34]", sent as %5B12%2C34%5D. The order follows HashSet iteration and is
                    // not fixed, and a null set sends "[]".
                    reqStrBuf.append(URLEncoder.encode(arr1.toString(), "UTF-8"));
                    
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("boxProfile", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(boxProfile, "UTF-8"));
                    
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("invokedFromPortlet", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(invokedFromPortlet, "UTF-8"));
                    
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("fromApp", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(epxServerfromApp, "UTF-8"));
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("fromAppSessionBaseURL", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode("", "UTF-8"));
                    URL url = new URL(urlString);
                    getLogger().info("url=" + url);
                    URLConnection con = (URLConnection) url.openConnection();

                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    DataOutputStream dataOutputStream =
                        new DataOutputStream(con.getOutputStream());
                    dataOutputStream.writeBytes(reqStrBuf.toString());
                    // the session id is masked in the log
                    getLogger().info("reqStrBuf=" + reqStrBuf.toString()
                            .replace(URLEncoder.encode(bs.getEpxSessionId(), "UTF-8"), "****"));
                    reqStrBuf = null;

                    dataOutputStream.flush();
                    dataOutputStream.close();

                    InputStream in = con.getInputStream();

                    BufferedReader dataInputStream =
                        new BufferedReader(new InputStreamReader(in));

                    String line = dataInputStream.readLine();
                    ret.append(line);
                    while (line != null) {
                        line = dataInputStream.readLine();
                        ret.append(line);
                    }

                    in.close();
                    getLogger().info("ret=" + ret.toString());
                    // A reply that is not a single JSON object throws JSONException, which
                    // propagates to the caller.
                    finalObj = new JSONObject(ret.toString());
                    try {
                        // A reply without epxSessionError throws here and the exception is
                        // ignored. Such a reply counts as a valid session and is returned at once.
                        isSessionError = finalObj.getBoolean("epxSessionError");
                    } catch (Exception ex) {
                    }
                }
                if (isSessionError == false) {
                    return finalObj;
                }
                if (retry > 0 && isSessionError == true) {
                    getLogger().info("retlog retry=" + retry);
                    bs.setEpxSessionId(null);
                    String relog = logonEPX(false, bs);
                    // A non-null return from logonEPX is treated as error text. It is reported in
                    // submissionErrorMessage and no second attempt is made.
                    if (relog != null) {
                        getLogger().info("retlog relog=" + relog);
                        finalObj.put("submissionErrorMessage", "Could not establish connection to EPX service: " + relog);
                        return finalObj;
                    }
                }

            } while (retry > 0);
        } catch (Exception ex) {
            throw ex;
        }
        return finalObj;
    }



	/*
        check that item's work flow properties, only to be called if 
        some precondition are satisfied such as: WorkFlow is enabled.
    */
    private JSONObject getItemWorkFlowProps(CustomRepositoryItem item, 
                                            int countOfRecords,
                                            MasterDetailObject masterRepo,
                                            WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj,
                                            JSONObject obj, Bsession bs) throws Exception
    {
		// With workflow disabled, the caller's obj (or a new one when obj is null) is returned
		// with submission hidden and no enableSave key. Past this point obj must be non-null,
		// because enableSave is put on it before the normal return.
		if(!repoWorkFlowSettingsConfigObj.isWorkflowEnabled()) {
		   if(obj == null) { obj = new JSONObject(); }
   		   obj.put("showSubmissionUI", false);
		   obj.put("allowSubmission", false);
		   obj.put("submissionErrorMessage", "");
           return obj; 
		}

		// enableSave starts from item editability. For an editable item in state 1 under lock
		// control, it stays true only while the item is active in some activity. That lookup is
		// reused below through doneWiActivity, so the EPX service is asked only once.
		boolean enableSave = item.getIsEditable();
		JSONObject iwiActivity = null;
		boolean doneWiActivity = false;
		
		if(enableSave && item.getWorkflowState() != null)  {
		   // workflow state 1: the item has been sent to the workflow
		   if(item.getWorkflowState().longValue() == 1L) {
				if( repoWorkFlowSettingsConfigObj.isWorkflowLockControlInd()) {
				    // Note: Here we call the work flow details of the item and then we test again
					// if this item is active or not within some activity
					iwiActivity = getItemWorkItemActivity( item, masterRepo, bs);
					doneWiActivity = true;
				    if(iwiActivity != null) {
						enableSave = true;
					} else {
						enableSave = false;
					}
			   	}
		   }
		}
		
		

		// Starting points are requested for every item with workflow enabled, whatever its state.
		// The request carries a one-element list holding -1.
		HashSet<Long> wivList = new HashSet<Long>();
		wivList.add(-1L);
		JSONObject newWorkItemActivity = getWorkItemDetailsJsonAction("getStartingPointsListForUser",
                                             wivList,
                                             masterRepo.getMasterRepository().getRepositoryId(),
                                             masterRepo.getMasterRepository().getName(), 
											 bs);
        getLogger().info("getItemWorkFlowProps() newWorkItemActivity = " +( newWorkItemActivity == null ? "null":newWorkItemActivity.toString()));								  
		if(item != null && (item.getWorkflowState() == null || item.getWorkflowState().longValue() == 0L)
				&& newWorkItemActivity != null) { // No longer in workflow, so it can be sent to workflow
           getLogger().info("getItemWorkFlowProps() is record unlocked = true");
		   boolean allowSubmission = true;
		   // A reply without allowSubmission is taken as allowing submission.
		   if(newWorkItemActivity.has("allowSubmission")) {
		   	  allowSubmission = newWorkItemActivity.getBoolean("allowSubmission");
		   }
		   if(allowSubmission) { // can continue
                getLogger().info("getItemWorkFlowProps() allowSubmission = true");
				JSONArray wivActivityList = null;
    		    if(newWorkItemActivity.has("wivActivityList")) {
					wivActivityList = newWorkItemActivity.getJSONArray("wivActivityList");
		        }
				// A non-empty list is copied into obj, but showSubmissionUI and allowSubmission
				// keep whatever the caller set. Only an empty or absent list turns both off.
				if(wivActivityList != null) {
                       getLogger().info("getItemWorkFlowProps() wivActivityList = " +  wivActivityList.toString());
					   obj.remove("wivActivityList");
					   obj.put("wivActivityList", wivActivityList);
					   if(wivActivityList.length() == 0) {
                           getLogger().info("getItemWorkFlowProps() wivActivityList = empty");
					    	obj.put("showSubmissionUI", false);
						    obj.put("allowSubmission", false);
					   } 
				} else {
   					  obj.put("showSubmissionUI", false);
					  obj.put("allowSubmission", false);
                      getLogger().info("getItemWorkFlowProps() wivActivityList = null");
				}
		   } else {
                getLogger().info("getItemWorkFlowProps() allowSubmission = false");
			    String submissionErrorMessage =
			        envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.noStartingPoint", 
                     	              bs, 
					                  "Workflow Server not up or No workflow starting point has been configured for this repository.");

				obj.put("showSubmissionUI", false);
				obj.put("allowSubmission", false);
				// A submissionErrorMessage supplied by the server replaces the localized default.
				if(newWorkItemActivity.has("submissionErrorMessage")) {
				  submissionErrorMessage = newWorkItemActivity.getString("submissionErrorMessage");
				}
				obj.put("submissionErrorMessage", submissionErrorMessage);
		   }
		} else if(item != null  && item.getWorkflowState() != null && item.getWorkflowState().longValue() ==  1L ) {
           getLogger().info("getItemWorkFlowProps() is record locked = true");
		   if(!doneWiActivity) {
		   	  iwiActivity = getItemWorkItemActivity( item, masterRepo, bs);
		   }
           getLogger().info("getItemWorkFlowProps() iwiActivity = " + (iwiActivity == null ? "null": iwiActivity.toString()));
		   // With no active activity, a new object is returned and everything the caller placed in
		   // obj is dropped. lockControl tells the client which of the two messages applies.
		   if(iwiActivity == null) { // the item shouldn't be locked any more as 
		   	   // no activities...
				JSONObject newObj = new JSONObject();
                newObj.put("showSubmissionUI", false);
				newObj.put("allowSubmission", false);
				if( repoWorkFlowSettingsConfigObj.isWorkflowLockControlInd()) {
                    getLogger().info("getItemWorkFlowProps() isRepoWorkLockedSetting = true");
					newObj.put("submissionMessage", 
					           envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.locked.selectedRecordNotSubmittable", 
					                                 bs, 
													 "Selected record is locked in workflow and cannot be saved until workflow activities are finished.")); 
				    newObj.put("lockControl", true);
				} else {
                    getLogger().info("getItemWorkFlowProps() isRepoWorkLockedSetting = false");
				   	newObj.put("submissionMessage", 
			               envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.selectedRecordNotSubmittable", 
					                                 bs, 
													 "Selected record has been processed or not in state for submission.")); 
					newObj.put("lockControl", false);
				}
                getLogger().info("getItemWorkFlowProps() newObj = " + (newObj == null ? "null":newObj.toString()));
		  	    newObj.put("enableSave", enableSave);
				return newObj;
		   } else {
		   	  obj.remove("wivActivityList");
	   		  JSONArray wivActivityList = null;
   		      if(iwiActivity.has("wivActivityList")) {
				  wivActivityList = iwiActivity.getJSONArray("wivActivityList");
			  }
              getLogger().info("getItemWorkFlowProps() wivActivityList = " + (wivActivityList == null ? "null":wivActivityList.toString()));
			  // now add the information to the JSON object
			  if(wivActivityList != null) {
			    // Worked example: countOfRecords 10, wivCountToProcess 25, totalCount 40 gives
			    // "sending 10, 15 still to process, 25 of 40 completed". When wivCountToProcess is
			    // at most countOfRecords, the entry gets completedProcessing true and no
			    // moreToProcess text. Entries that are not objects, or whose counts throw, are
			    // left unchanged.
			    for (int i = 0; i < wivActivityList.length(); i++) {
                     try {
							JSONObject wivObj =
								 wivActivityList.getJSONObject(i); 
							long workItemVersionId = wivObj.getLong("workItemVersionId");
							long totalCount =  wff_.countOfItemsInWorkItemStatus(workItemVersionId,
                                                                                  null, 
                                                                                  bs);
							long wivCountToProcess =  
								wff_.countOfItemsInWorkItemStatus(workItemVersionId,
                                                                             0, 
                                                                             bs);
							boolean completedProcessing = true;
							if(wivCountToProcess > countOfRecords) {
								completedProcessing = false;
								wivObj.put("moreToProcess",
                                    MessageHelper.formatMessage(envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.countLocked", 
                                                                                          bs , 
                                                                                          "Sending {0} records assigned to this activity. After sending, still need to process {1} additional records assigned to this activity and will have completed processing {2} out of {3} records."), 
									                                    new StringBuilder().append(countOfRecords).toString(),
																		new StringBuilder().append( wivCountToProcess - countOfRecords).toString(),
																		new StringBuilder().append( totalCount - (wivCountToProcess - countOfRecords)).toString(),
																		new StringBuilder().append( totalCount).toString())
                                                                          );
							}
							wivObj.put("completedProcessing", completedProcessing);
					   } catch(Exception exex) {
					   }
				}
     		  }
			  // The old list was removed above. If iwiActivity has no wivActivityList, putting
			  // null leaves obj without the key, since org.json drops a key that is put with null.
			  obj.put("wivActivityList", wivActivityList);
		    }
		}

		
		        
       getLogger().info("getItemWorkFlowProps() obj = " + (obj == null ? "null": obj.toString()));
       obj.put("enableSave", enableSave);
       return obj;
	}
	



	
	/*
        Determines if a work flow activity exists for an item id.
    */
    private JSONObject getItemWorkItemActivity(CustomRepositoryItem item, MasterDetailObject masterRepo, Bsession bs)  throws Exception 
    {
		// Returns the activity reply reduced to the activities in which this item is active.
		// Returns null when the item has no work item versions or is active in none of them. A
		// reply without wivActivityList throws here, unlike getSavedSetWorkItemActivity, where
		// every error yields null.
		JSONObject itemWorkItemActivity = null;
		HashSet<Long> wivList = wff_.getWorkItemIdVersionListForItem(item.getItemId(), bs);
		if(wivList != null && wivList.size() > 0){
			JSONObject myWorkItemActivity = 
									getWorkItemDetailsJsonAction("getActivityListForWorkItem",
																wivList,
																masterRepo.getMasterRepository().getRepositoryId(),
																masterRepo.getMasterRepository().getName(), 
																bs);
            if(myWorkItemActivity != null) {
				JSONArray wivActivityList = myWorkItemActivity.getJSONArray("wivActivityList");
				JSONArray newWivActivityList = new JSONArray();
				boolean doesItemHaveActivity = false;
				// Entries that are not objects, lack workItemVersionId, or whose activity check
				// throws are skipped.
				for (int i = 0; i < wivActivityList.length(); i++) {
					try {
					   JSONObject wivObj =
							wivActivityList.getJSONObject(i);
					   long workItemVersionId = wivObj.getLong("workItemVersionId");
					   boolean okToShow = wff_.isItemActiveForActivity(workItemVersionId ,item.getItemId() , bs);
					   if(okToShow) {
					      doesItemHaveActivity = true;
					      newWivActivityList.put(wivObj);
					   }
                    } catch (Exception e) { }
				}
				if(doesItemHaveActivity) {
					myWorkItemActivity.remove("wivActivityList");
					myWorkItemActivity.put("wivActivityList", newWivActivityList);
					itemWorkItemActivity = myWorkItemActivity;
				}
		    }
		}

		return itemWorkItemActivity;
	}




	
	/*
	 * Send a list of items or a saved set to the WorkFlow based on repositoryId, 
	 * itemIdList or savedSetId.
	 */
	public boolean sendItemsToWorkFlow(Long repositoryId, 
			                           ArrayList<Long> itemIdList, Long savedSetId,
									   Long workItemVersionId,
									   HashMap<String, String> workflowPropMap, 
									   String epxWorkitemName, 
									   JSONObject msgObj, Bsession bs) throws Exception {

		// itemIdList takes precedence over savedSetId when both are given, and a savedSetId of 0
		// counts as absent. An unknown repository throws ObjNotFoundException; giving neither
		// selector throws ObjRequiredException.
		MasterDetailObject masterRepo = rf_.getMasterDetail(repositoryId, bs);
		if(masterRepo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		if(itemIdList != null && itemIdList.size() != 0) {
			return sendItemIdListToWorkFlow(masterRepo, itemIdList , workItemVersionId,  workflowPropMap,  epxWorkitemName,  msgObj, bs);
		} else if(savedSetId != null && savedSetId.intValue() !=0) {
			BsavedSet savedSet = this.getSavedSetInRepo(savedSetId,
	                             masterRepo,bs);
			return sendSavedSetToWorkFlow(masterRepo, savedSet, workItemVersionId,  workflowPropMap,  epxWorkitemName,  msgObj, bs);
		} else {
			throw new ObjRequiredException("itemIdList or savedSetId");
		}
	}

}
