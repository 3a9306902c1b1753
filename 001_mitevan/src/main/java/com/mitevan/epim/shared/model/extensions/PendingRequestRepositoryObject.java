/*
 * Holds one pending-request record as a mutable bean. It keeps status and indicator codes as Long
 * values, effective, expiration and audit timestamps, ids that link request, detail and item, and
 * three maps keyed by attribute id. Each scalar field starts as null and has a plain getter and
 * setter. attrMap starts as null, while valMap and revertMap start as empty OrderedHashMaps, so
 * their per-attribute overloads work on a freshly built object. The map getters return the field
 * itself, so a caller that edits the returned map changes this object.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Timestamp;

public class PendingRequestRepositoryObject
{

	public PendingRequestRepositoryObject()
	{
	}

	/**
	 * The scalar fields have no access modifier, so classes in this package can read and write
	 * them directly, bypassing the setters.
	 */
	Long 	 hasErrorInd 		    = null;
	public Long getHasErrorInd()
	{
		return hasErrorInd;
	}

	public void setHasErrorInd(Long hasErrorInd)
	{
		this.hasErrorInd = hasErrorInd;
	}

	Long 	 appliedStatusCode	    = null;
	public Long getAppliedStatusCode()
	{
		return appliedStatusCode;
	}

	public void setAppliedStatusCode(Long appliedStatusCode)
	{
		this.appliedStatusCode = appliedStatusCode;
	}

	Long 	 approvalInd 			= null;
	public Long getApprovalInd()
	{
		return approvalInd;
	}

	public void setApprovalInd(Long approvalInd)
	{
		this.approvalInd = approvalInd;
	}

	Timestamp effectiveDate 		= null;
	public Timestamp getEffectiveDate()
	{
		return effectiveDate;
	}

	public void setEffectiveDate(Timestamp effectiveDate)
	{
		this.effectiveDate = effectiveDate;
	}

	Timestamp expirationDate		= null;
	public Timestamp getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Timestamp expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	Long 	 requestStatus 		    = null;
	public Long getRequestStatus()
	{
		return requestStatus;
	}

	public void setRequestStatus(Long requestStatus)
	{
		this.requestStatus = requestStatus;
	}

	Long 	 approvalRequiredInd 	= null;
	public Long getApprovalRequiredInd()
	{
		return approvalRequiredInd;
	}

	public void setApprovalRequiredInd(Long approvalRequiredInd)
	{
		this.approvalRequiredInd = approvalRequiredInd;
	}

	Long 	 requestType 			= null;
	public Long getRequestType()
	{
		return requestType;
	}

	public void setRequestType(Long requestType)
	{
		this.requestType = requestType;
	}

	String 	 name				    = null;
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	Long 	 lastUpdatedBy 		    = null;
	public Long getLastUpdatedBy()
	{
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(Long lastUpdatedBy)
	{
		this.lastUpdatedBy = lastUpdatedBy;
	}

	Timestamp lastUpdatedDateTime   = null;
	public Timestamp getLastUpdatedDateTime()
	{
		return lastUpdatedDateTime;
	}

	public void setLastUpdatedDateTime(Timestamp lastUpdatedDateTime)
	{
		this.lastUpdatedDateTime = lastUpdatedDateTime;
	}

	Long 	 createdBy		        = null;
	public Long getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(Long createdBy)
	{
		this.createdBy = createdBy;
	}

	Timestamp creationDateTime		= null;
	public Timestamp getCreationDateTime()
	{
		return creationDateTime;
	}

	public void setCreationDateTime(Timestamp creationDateTime)
	{
		this.creationDateTime = creationDateTime;
	}

	String	 externalSessionInfo    = null;
	public String getExternalSessionInfo()
	{
		return externalSessionInfo;
	}

	public void setExternalSessionInfo(String externalSessionInfo)
	{
		this.externalSessionInfo = externalSessionInfo;
	}

	Long	pendingRequestDetailId  = null;
	public Long getPendingRequestDetailId()
	{
		return this.pendingRequestDetailId;
	}

	public void setPendingRequestDetailId(Long pendingRequestDetailId)
	{
		this.pendingRequestDetailId = pendingRequestDetailId;
	}

	Long pendingRequestId = null;
	public Long getPendingRequestId()
	{
		return this.pendingRequestId;
	}

	public void setPendingRequestId(Long pendingRequestId)
	{
		this.pendingRequestId = pendingRequestId;
	}

	Long itemId = null;
	public Long getItemId()
	{
		return this.itemId;
	}

	public void setItemId(Long itemId)
	{
		this.itemId = itemId;
	}

	/**
	 * Unlike the two maps below, this one has no default, so getAttrMap returns null until
	 * setAttrMap is called.
	 */
	private OrderedHashMap<Long, BformatAttr> attrMap = null;

	public OrderedHashMap<Long, BformatAttr> getAttrMap()
	{
		return attrMap;
	}

	public void setAttrMap(OrderedHashMap<Long, BformatAttr> aMap)
	{
		attrMap = aMap;
	}

	/**
	 * Created eagerly so that setValMap(attrId, val) and getValMap(attrId) can run before any
	 * whole map is assigned.
	 */
	private OrderedHashMap<Long, String> valMap = new OrderedHashMap<Long, String>();
	public OrderedHashMap<Long, String> getValMap()
	{
		return valMap;
	}

	/**
	 * Looks the id up in whichever map valMap holds at the time of the call, which may be one
	 * supplied through setValMap(OrderedHashMap).
	 */
	public String getValMap(Long attrId)
	{
		return valMap.get(attrId);
	}

	/**
	 * Replaces the map rather than merging into it; later per-attribute calls read and write the
	 * new map. If null is passed, setValMap(Long, String) and getValMap(Long) throw
	 * NullPointerException.
	 */
	public void setValMap(OrderedHashMap<Long, String> aMap)
	{
		valMap = aMap;
	}

	/**
	 * Writes into the current valMap, so a map passed earlier to setValMap(OrderedHashMap) is
	 * changed in place.
	 */
	public void setValMap(Long attrId, String val)
	{
		valMap.put(attrId, val);
	}

	/**
	 * Keyed by the same attribute ids as valMap, with its own getter and setter pair of the same
	 * shape.
	 */
	private OrderedHashMap<Long, String> revertMap = new OrderedHashMap<Long, String>();
	public OrderedHashMap<Long, String> getRevertMap()
	{
		return revertMap;
	}

	public String getRevertMap(Long attrId)
	{
		return revertMap.get(attrId);
	}

	public void setRevertMap(OrderedHashMap<Long, String> aMap)
	{
		// As with valMap, a null argument makes the per-attribute overloads throw
		// NullPointerException.
		revertMap = aMap;
	}

	public void setRevertMap(Long attrId, String revert)
	{
		revertMap.put(attrId, revert);
	}


}
