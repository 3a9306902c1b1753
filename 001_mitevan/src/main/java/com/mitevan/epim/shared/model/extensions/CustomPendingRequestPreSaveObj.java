/*
 * Bundles what saving a pending request needs: a copy of the request's main fields, the repository
 * items, maps from repository id to name and to profile id, and the session. The constructor
 * copies the request. The item list, both maps and the session are kept by reference, so later
 * changes made by the caller show through the getters.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bsession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * pending request pre-save class object
 * 
 */
public class CustomPendingRequestPreSaveObj
{
	private BpendingRequest pendingRequest = null;
	private HashMap<Long, String> repoIdToNameMap = null;
	private HashMap<Long, Long> repoIdToProfileIdMap = null;
	private ArrayList<CustomRepositoryItem> crItemList = null;
	private Bsession bsession = null;
			
	public CustomPendingRequestPreSaveObj() {
		super();
	}

	/**
	 * Copies the main fields of the given pending request into a new one.
	 * 
	 * @param pendingRequest
	 * @param crItemList
	 * @param repoIdToNameMap
	 * @param repoIdToProfileIdMap
	 * @param bsession
	 */
	public CustomPendingRequestPreSaveObj(BpendingRequest pendingRequest, ArrayList<CustomRepositoryItem> crItemList, HashMap<Long, String> repoIdToNameMap, HashMap<Long, Long> repoIdToProfileIdMap,Bsession bsession) 
	{	
		this.bsession = bsession;
		// Builds a new request and copies only the fields listed here. Any other field keeps the
		// new object's default. The argument must be non-null.
		this.pendingRequest = new BpendingRequest();
		this.pendingRequest.setPendingRequestId(pendingRequest.getPendingRequestId());
		this.pendingRequest.setName(pendingRequest.getName());
		this.pendingRequest.setDescription(pendingRequest.getDescription());
		this.pendingRequest.setEffectiveDate(pendingRequest.getEffectiveDate());
		this.pendingRequest.setExpirationDate(pendingRequest.getExpirationDate());
		this.pendingRequest.setApprovalRequiredInd(pendingRequest.getApprovalRequiredInd());
		this.pendingRequest.setRequestStatus(pendingRequest.getRequestStatus());
		this.pendingRequest.setExternalSessionInfo(pendingRequest.getExternalSessionInfo());

		this.repoIdToNameMap = repoIdToNameMap;
		this.repoIdToProfileIdMap = repoIdToProfileIdMap;
		this.crItemList = crItemList;
	}
	
	public BpendingRequest getPendingRequest() {
		return pendingRequest;
	}

	/**
	 * 
	 * @param pendingRequest
	 */
	public void setPendingRequest(BpendingRequest pendingRequest) {
		this.pendingRequest = pendingRequest;
	}
	
	public ArrayList<CustomRepositoryItem> getItemList() {
		return crItemList;
	}

	/**
	 * 
	 * @param crItemList
	 */
	public void setItemList(ArrayList<CustomRepositoryItem> crItemList) {
		this.crItemList = crItemList;
	}

	public Bsession getBsession() {
		return bsession;
	}
	
	/**
	 * 
	 * @param bsession
	 */
	public void setBsession(Bsession bsession) {
		this.bsession = bsession;
	}

	public HashMap<Long, String> getRepoIdToNameMap() {
		return repoIdToNameMap;
	}

	/**
	 * 
	 * @param repoIdToNameMap
	 */
	public void setRepoIdToNameMap(HashMap<Long, String> repoIdToNameMap) {
		this.repoIdToNameMap = repoIdToNameMap;
	}

	/**
	 * 
	 * @param repoId
	 * @return the profile id for the repository, or null if there is no map
	 */
	public Long getProfileIdByRepoId(Long repoId) {
		// Returns null both when there is no map and when the map has no entry for the id.
		if (repoIdToProfileIdMap != null) {
			return repoIdToProfileIdMap.get(repoId);
		} else {
			return null;
		}
	}	

}
