package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.ItemTaskDTO;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ItemTaskInfo;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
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
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemUtil extends BaseUtil {
	private static EnvironmentManager envMgr = EnvironmentManager
			.getInstance();

	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();
	private WorkFlowFacade wf_ = WorkFlowFacade.getInstance();

	private static final String epxServerHost = envMgr
			.getConfig("epx.server.host");
	private static final String epxServerPort = envMgr
			.getConfig("epx.server.port");
	private static final String epxServerGID = envMgr
			.getConfig("epx.server.gId");
	private static final String epxServerfromApp = envMgr.getConfig(
			"epx.server.fromApp", "epim");
	private static final String epxServerLoginURL = envMgr.getConfig(
			"epx.server.login.url", "/tm/apps/enable/epxLogin.jsp");

	public static String initEpxServerBase() {
		String urlString = "http://" + epxServerHost + ":" + epxServerPort;
		if (epxServerPort == null || epxServerPort.length() == 0
				|| epxServerPort.equals("80")) {
			urlString = "http://" + epxServerHost;
		}
		return urlString;
	}

	/**
	 * Static fields initialise in textual order, so this must stay below the host and port fields.
	 * Moved above them, it would be built from nulls.
	 */
	private static final String epxServerBase = initEpxServerBase();

	/**
	 * Logs the session on to the EPX server. Returns null on success, or when the session already
	 * has an EPX session id, and returns an error text for the caller otherwise. On success the
	 * new EPX session id is stored on the session and persisted.
	 */
	private String logonEPX(boolean isAdmin, Bsession bs) {
		if (bs.getEpxSessionId() != null) {
			return null;
		}
		String userName;
		String urlString = epxServerBase + epxServerLoginURL;
		String errMsg = "";

		StringBuffer retBuf = new StringBuffer();
		// An admin logon always uses "system". A user whose own login is "system" (in any case) is
		// sent as "admin" instead, so the two never collide.
		if (isAdmin == true) {
			userName = "system";
		} else {
			userName = bs.getBuser().getLogin();
			if (userName.equalsIgnoreCase("system")) {
				userName = "admin";
			}
		}
		try {
			StringBuffer reqStrBuf = new StringBuffer();
			reqStrBuf.append(URLEncoder.encode("username", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode(userName, "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("gId", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode(epxServerGID, "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("fromApp", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode(epxServerfromApp, "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("fromAppSessionBaseURL", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode("", "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("fromAppSessionId", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder
					.encode(bs.getSessionId().toString(), "UTF-8"));

			getLogger().info("Login url:" + urlString);
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			DataOutputStream dataOutputStream = new DataOutputStream(
					con.getOutputStream());
			dataOutputStream.writeBytes(reqStrBuf.toString());
			// the session id is the last parameter and is masked in the log
			getLogger().info("reqStrBuf="
					+ reqStrBuf.substring(0, reqStrBuf.lastIndexOf("=") + 1) + "***");
			reqStrBuf = null;
			dataOutputStream.flush();
			dataOutputStream.close();

			InputStream in = con.getInputStream();
			BufferedReader dataInputStream = new BufferedReader(
					new InputStreamReader(in));
			String lineStr = dataInputStream.readLine();
			while (lineStr != null) {
				retBuf.append(lineStr);
				lineStr = dataInputStream.readLine();
			}
			// the returned EPX session id is masked in log output
			getLogger().info("retBuf=" + retBuf.toString().replaceAll(
					"(?s)<sessionid>.*?</sessionid>", "<sessionid>***</sessionid>"));
			errMsg = retBuf.toString();
			in.close();
			String debugMsg = "";
			{
				String epxsession = "";
				String statusCode = "";
				String statusMsg = "";
				int start, end, begin;
				try {
					debugMsg += "Logon Retrun Message:" + errMsg.replaceAll(
							"(?s)<sessionid>.*?</sessionid>", "<sessionid>***</sessionid>") + ", \r\n";
					start = errMsg.indexOf("<sessionid>");
					end = errMsg.indexOf("</sessionid>");
					// The offsets 11, 12 and 11 are the lengths of "<sessionid>", "<statusCode>"
					// and "<statusMsg>". If a tag is missing, the substring call can throw, and
					// the catch below reports the reply as unrecognized.
					begin = start + 11;
					debugMsg += "sessionid = " + "[string.substring(" + begin
							+ "," + end + ")]=";
					epxsession = errMsg.substring(begin, end);
					debugMsg += "***" + "\r\n";

					start = errMsg.indexOf("<statusCode>");
					end = errMsg.indexOf("</statusCode>");
					begin = start + 12;
					debugMsg += "statusCode = " + "[string.substring(" + begin
							+ "," + end + ")]=";
					statusCode = errMsg.substring(begin, end);
					debugMsg += statusCode + "\r\n";

					start = errMsg.indexOf("<statusMsg>");
					end = errMsg.indexOf("</statusMsg>");
					begin = start + 11;
					debugMsg += "statusMsg = " + "[string.substring(" + begin
							+ "," + end + ")]=";
					statusMsg = errMsg.substring(begin, end);
					debugMsg += statusMsg + "\r\n";

					// Only status code "100" counts as a successful logon. Any other code returns
					// the server's statusMsg and leaves the session unchanged.
					if (statusCode != null && statusCode.equals("100")) {
						bs.setEpxSessionId(epxsession);
						sf_.storeSession(bs);
					} else {
						return statusMsg;
					}
				} catch (Exception ee) {
					getLogger().severe(ee);
					getLogger().info(debugMsg);
					return ("EPX Server returned unrecognized results");
				}
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
			return ("Cannot connect to EPX server. Either EPX server is down or network is unavailable.");
		}
		return (null);
	}
	
	
	/**
	 * Task info for all items is fetched in one call. If no item has tasks, every ItemDTO is left
	 * without a task list.
	 */
	private void getEpxInfoForItemList(MasterRepositoryObject masterRepositoryObj, ItemListDTO itemListDTO, CustomRepositoryItemList crItemList,
			boolean getDetail, Bsession bs) throws Exception {
		HashMap<Long,Set<ItemTaskInfo>> taskIconList = wf_.getTaskInfoMap(crItemList.getItemsCustomRepostoryItemList(), bs);
		if (taskIconList != null && taskIconList.size() != 0) {
			for(ItemDTO itemDTO : itemListDTO.getItemList()){
				getEpxInfoForItem(masterRepositoryObj, itemDTO, taskIconList, getDetail, bs);
			}
		}
		
		return;
	}	

	/**
	 * Wraps the single item in a one-element list so it can share the batch lookup.
	 */
	private void getEpxInfoForItem(MasterRepositoryObject masterRepositoryObj, ItemDTO itemDTO, CustomRepositoryItem item, boolean getDetail, Bsession bs)
			throws Exception {
		List<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		HashMap<Long,Set<ItemTaskInfo>> taskIconHash = wf_.getTaskInfoMap(itemList, bs);
		getEpxInfoForItem(masterRepositoryObj,itemDTO, taskIconHash, getDetail, bs);
		return;
	}

	/**
	 * The task map is keyed by item id. Each task DTO is also indexed by its work item version id,
	 * so the detail reply can be matched back to it.
	 */
	private void getEpxInfoForItem(MasterRepositoryObject masterRepositoryObj, ItemDTO itemDTO, HashMap<Long,Set<ItemTaskInfo>> taskIconHash,
			boolean getDetail, Bsession bs) throws Exception {
		HashMap<Long,ItemTaskDTO> wivList = new HashMap<Long, ItemTaskDTO>();
		Set<ItemTaskInfo> taskSet = taskIconHash.get(itemDTO.getItemId());
		if (taskSet != null && taskSet.size() != 0) {
			ArrayList<ItemTaskDTO> taskDtoList = new ArrayList<ItemTaskDTO>();
			for (ItemTaskInfo task : taskSet) {
				ItemTaskDTO taskDto = new ItemTaskDTO();
				taskDto.setIcon(task.getIcon());
				taskDto.setName(task.getName());
				// Two tasks with the same work item version id keep both entries in the task list,
				// but only the later one receives detail fields.
				wivList.put(task.getWivId(), taskDto);
				taskDtoList.add(taskDto);
			}
			itemDTO.setTaskList(taskDtoList);

			if (getDetail) {
				if (wivList != null && wivList.size() > 0) {
					// All work item version ids are sent in one request, and each returned entry
					// is matched back by its "workItemVersionId".
					JSONObject myWorkItemActivity = getWorkItemDetailsJsonAction(
							"getActivityListForWorkItem", wivList.keySet(),
							masterRepositoryObj.getMasterRepository()
									.getRepositoryId(), masterRepositoryObj
									.getMasterRepository().getName(), bs);
					if (myWorkItemActivity != null) {
						JSONArray wivActivityList = myWorkItemActivity
								.getJSONArray("wivActivityList");
						JSONArray sourceTaskList = null;
						sourceTaskList = new JSONArray();
						for (int i = 0; i < wivActivityList.length(); i++) {
							JSONObject wivObj = wivActivityList
									.getJSONObject(i);
							long workItemVersionId = wivObj
									.getLong("workItemVersionId");
							ItemTaskDTO task = wivList
									.get(workItemVersionId);
							task.setComment(wivObj.optString("activityTaskNotifications"));
							task.setDesc(wivObj.optString("activityTaskInstructions"));
							task.setRole(wivObj.optString("activityTaskRole"));
							task.setStatus(wivObj.optString("activityTaskStatus"));
							task.setFlowName(wivObj.optString("flowName"));
						}
					}
				}
			}
		}
	}

	/**
	 * Every requested detail id is checked against the named event before anything is deleted, so
	 * one unknown id aborts the whole call with nothing removed. Duplicate ids pass the check.
	 */
	public void deleteNamedEventDetailList(Long namedEventId,
			ArrayList<Long> detailIdList, Bsession bs) throws Exception {
		if (namedEventId == null) {
			throw new ObjRequiredException("Named Event ID");
		}
		if (detailIdList == null || detailIdList.size() == 0) {
			throw new ObjRequiredException("Named Event Detail ID list");
		}
		BpendingRequest bObj = prf_.getPendingRequestById(namedEventId, false,
				false, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Named Event", namedEventId);
		}
		List<BpendingRequestDetail> detailList = prf_.getPendingRequestDetail(
				namedEventId, bs);
		HashSet<Long> idSet = new HashSet<Long>();
		if (detailList != null) {
			for (BpendingRequestDetail detail : detailList) {
				idSet.add(detail.getPendingRequestDetailId());
			}
		}
		for (Long id : detailIdList) {
			if (!idSet.contains(id)) {
				throw new ObjNotFoundException("Named Event Detail", id,
						"Named Event", namedEventId);
			}
		}
		prf_.deletePendingRequestByDetailIdList(detailIdList, false, bs);
	}

	/**
	 * The result depends on which input is given. A non-empty itemIdList takes the item path, one
	 * item or several. Otherwise a non-zero savedSetId is required, or ObjRequiredException is
	 * thrown. The repository id must be positive and must exist.
	 */
	public JSONObject getWorkFlowProperties(Long repositoryId,
			List<Long> itemIdList, Long savedSetId, Bsession bs)
			throws Exception {
		JSONObject obj = null;
		if (repositoryId == null || repositoryId.intValue() <= 0) {
			throw new InvalidParamException("Repository " + repositoryId
					+ " is invalid.");
		}
		MasterDetailObject masterRepo = rf_
				.getMasterDetail(repositoryId, bs);
		if (masterRepo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		if (itemIdList != null && itemIdList.size() != 0) {
			if (itemIdList != null && itemIdList.size() == 1) {
				WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_
						.getWorkFlowSettingsConfigObj(masterRepo, bs);
				// This is only the starting value. getItemWorkFlowProps may return a different
				// object, and that object is what the caller gets back.
				obj = repoWorkFlowSettingsConfigObj.getSubmissionUIJSON();
				CustomRepositoryItem item = rdf_.getItemWithoutAttrData(
						itemIdList.get(0), bs);
				// An item from another repository is rejected before any workflow properties are
				// built for it.
				if (item.getRepositoryId().intValue() != repositoryId
						.intValue()) {
					throw new InvalidParamException("Item " + item.getItemId()
							+ " doesn't belong to repository with ID "
							+ repositoryId);
				}
				
				obj = getItemWorkFlowProps(item, itemIdList.size(),
						masterRepo, repoWorkFlowSettingsConfigObj, obj, bs);
				if (!item.getIsEditable()) {
					obj.put("showSubmissionUI", false);
				}
				return obj;
			}
			int countOfRemoved = 0;
			ArrayList<Long> idList = new ArrayList<Long>();
			// Each item is checked for its repository before any workflow call. The first mismatch
			// throws, even if other items would have been valid.
			for (Long itemId : itemIdList) {
				CustomRepositoryItem item = rdf_.getItemWithoutAttrData(
						itemId, bs);
				if (item.getRepositoryId().intValue() != repositoryId
						.intValue()) {
					throw new InvalidParamException("Item " + item.getItemId()
							+ " doesn't belong to repository with ID "
							+ repositoryId);
				}
				// A non-null, non-zero workflow state means the item is locked in workflow. It is
				// counted and left out of idList rather than rejected.
				if (item.getWorkflowState() != null
						&& item.getWorkflowState().longValue() != 0L) {
					countOfRemoved++;
				} else {
					idList.add(item.getItemId());
				}
			}
			if (idList.size() > 0) {
				WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_
						.getWorkFlowSettingsConfigObj(masterRepo, bs);
				obj = repoWorkFlowSettingsConfigObj.getSubmissionUIJSON();
				
				HashSet<Long> wivList = new HashSet<Long>();
				wivList.add(-1L);
				JSONObject newWorkItemObj = getWorkItemDetailsJsonAction(
						"getStartingPointsListForUser", wivList,
						masterRepo.getMasterRepository()
								.getRepositoryId(), masterRepo
								.getMasterRepository().getName(), bs);
				// A null reply from the workflow action, or "allowSubmission" false, refuses
				// submission. A "submissionMessage" from the reply replaces the default text.
				if (newWorkItemObj != null) {
					boolean allowSubmission = true;
					if (newWorkItemObj.has("allowSubmission")) {
						allowSubmission = newWorkItemObj
								.getBoolean("allowSubmission");
					}
					if (allowSubmission) {
						JSONArray wivActivityList = newWorkItemObj
								.getJSONArray("wivActivityList");
						if (wivActivityList != null) {
							obj.remove("wivActivityList");
							obj.put("wivActivityList", wivActivityList);
						}
					} else {
						String submissionMessage = envMgr.getMessageByLocale(
								"repo.editor.item.sendToWorkflow.noStartingPoint",
								bs,
								"Workflow Server not up or No workflow starting point has been configured for this repository.");
						obj.put("allowSubmission", false);
						if (newWorkItemObj.has("submissionMessage")) {
							submissionMessage = newWorkItemObj
									.getString("submissionMessage");
						}
						obj.put("submissionMessage", submissionMessage);
						return obj;
					}
					// Locked items are reported by count alongside the starting points. For
					// example, 3 locked items give "3 are locked in workflow and will not be
					// submitted".
					if (countOfRemoved > 0) {
						obj.put("submissionMessage",
								MessageHelper
										.formatMessage(
												envMgr.getMessageByLocale(
														"recordlisting.errormsg.workflow.countLocked",
														bs,
														"{0} are locked in workflow and will not be submitted"),
												"" + countOfRemoved));
					}
				} else {
					obj.put("allowSubmission", false);
					obj.put("submissionMessage", envMgr.getMessageByLocale(
							"repo.editor.item.sendToWorkflow.noStartingPoint",
							bs,
							"Workflow Server not up or No workflow starting point has been configured for this repository."));
					return obj;
				}
			} else {
				// Every selected item was locked, so no workflow lookup is made and submission is
				// refused.
				obj = new JSONObject();
				obj.put("allowSubmission", false);
				obj.put("submissionMessage",
						envMgr.getMessageByLocale(
								"recordlisting.errormsg.sendtoworkflowoverSelectAllError",
								bs,
								"All selected records are locked in workflow and will not be submitted"));
			}
		} else {
			if (savedSetId != null && savedSetId.intValue() != 0) {
				if (savedSetId != null && savedSetId.longValue() != 0L) {
					getSavedSetInRepo(savedSetId,
							masterRepo, bs);
				}
				WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_
						.getWorkFlowSettingsConfigObj(masterRepo, bs);
				obj = repoWorkFlowSettingsConfigObj.getSubmissionUIJSON();
				boolean isSavedSetInWorkflow = wf_
						.isSavedSetInWorkflow(savedSetId, null, bs);
				JSONArray wivActivityList;
				// A saved set already in workflow returns its own activity list. If that list is
				// absent, submission is refused instead of falling back to starting points.
				if (isSavedSetInWorkflow) {
					JSONObject sswiActivity = getSavedSetWorkItemActivity(
							savedSetId, masterRepo, bs);
					if (sswiActivity != null) {
						obj.remove("wivActivityList");
						wivActivityList = sswiActivity
								.getJSONArray("wivActivityList");
						obj.put("wivActivityList", wivActivityList);
						return obj;
					}
					JSONObject newObj = new JSONObject();
					newObj.put("allowSubmission", false);
					newObj.put("submissionMessage", envMgr.getMessageByLocale(
							"recordlisting.errormsg.workflow.savedSetNotInStateForSubmission",
							bs, "Saved Set is not in state for submission."));
					return newObj;
				}
				
				HashSet<Long> wivList = new HashSet<Long>();
				wivList.add(-1L);
				JSONObject newWorkItemObj = getWorkItemDetailsJsonAction(
						"getStartingPointsListForUser", wivList,
						masterRepo.getMasterRepository().getRepositoryId(),
						masterRepo.getMasterRepository().getName(), bs);
				if (newWorkItemObj != null) {
					boolean allowSubmission = true;
					if (newWorkItemObj.has("allowSubmission")) {
						allowSubmission = newWorkItemObj
								.getBoolean("allowSubmission");
					}
					if (allowSubmission) {
						wivActivityList = newWorkItemObj
								.getJSONArray("wivActivityList");
						if (wivActivityList != null) {
							obj.remove("wivActivityList");
							obj.put("wivActivityList", wivActivityList);
							// An empty starting-point list refuses submission here. The multi-item
							// path above has no such check.
							if (wivActivityList.length() == 0) {
								obj.put("allowSubmission", false);
								obj.put("submissionMessage",
										envMgr.getMessageByLocale(
												"repo.editor.item.sendToWorkflow.noStartingPoint",
												bs,
												"No workflow starting point has been configured for this repository."));
							}
						}
					} else {
						String submissionMessage = envMgr
								.getMessageByLocale(
										"repo.editor.item.sendToWorkflow.noStartingPoint",
										bs,
										"Workflow Server not up or No workflow starting point has been configured for this repository.");
						obj.put("allowSubmission", false);
						if (newWorkItemObj.has("submissionMessage")) {
							submissionMessage = newWorkItemObj
									.getString("submissionMessage");
						}
						obj.put("submissionMessage", submissionMessage);
						return obj;
					}
				} else {
					obj.put("allowSubmission", false);
					obj.put("submissionMessage", envMgr.getMessageByLocale(
							"repo.editor.item.sendToWorkflow.noStartingPoint",
							bs,
							"Workflow Server not up or No workflow starting point has been configured for this repository."));
					return obj;
				}
			} else {
				throw new ObjRequiredException("itemIdList or savedSetId");
			}
		}
		return obj;
	}

}
