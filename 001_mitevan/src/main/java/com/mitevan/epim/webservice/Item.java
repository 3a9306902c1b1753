package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds one item's system fields and its attribute list as bound by JiBX. Every numeric field is a
 * boxed Long, so null means the value was never set or was absent, and callers must check before
 * unboxing.
 */
public class Item {
		
	private Long itemId;
	private Long messageId;
	private Long transactionId;
	private String modifyAction;
	private Long hasError;
	private Long hasError1;
	private Long hasError2;
	private Long hasError3;
	private Long hasError4;
	private Long hasError5;
	private Long overallErrorInd;
	private Long validationLevelInd;
	private Long securityContextValue;
	private Long isDuplicate;
	private Long actionStatus;
	private Long publicationStatus;
	private Long subscriberState;
	private Long recipientState1;
	private Long recipientState2;
	private String lastUpdateDatetime;
	private Long lastUpdateBy;
	private String attrLastUpdateDatetime;	
	private String creationDatetime;
	private Long createdBy;
	private Long recordState;
	private Long productionState;
	private Long workflowState;
	private Long stagingItemId;
	/**
	 * Lookup map keyed by attribute name, filled from attrList by buildItemDataHashMap. It has no
	 * JiBX accessor, so it is never bound directly.
	 */
	private HashMap<String, String> itemDataSystem;
	private ArrayList<AttrData> attrList; //tied to JiBX

	

	public Item() {
	
	}
	
	/**
	 * Copies attrList into itemDataSystem and does nothing when attrList is null. An existing map
	 * is reused and entries are added on top, not cleared, so names no longer in attrList keep
	 * their old values. With duplicate names the later entry in the list wins.
	 */
	public void buildItemDataHashMap() {

		if (this.attrList != null) {
			if (this.itemDataSystem == null) {
				this.itemDataSystem = new HashMap<String, String>();
			}			
			for (Iterator<AttrData> it = this.attrList.iterator(); it.hasNext();) {			
				// The cast throws ClassCastException if the raw ArrayList stored through the JiBX
				// store method holds anything other than AttrData.
				AttrData ad = it.next();
				// Null entries in the list are skipped.
				if (ad != null) {
					this.itemDataSystem.put(ad.getName(), XMLUtils.substituteXmlSpecialChars (ad.getValue()));
				}				
			}
		}
	}

	/**
	 * The map is built lazily, only while it is null. Later changes to attrList are not seen until
	 * buildItemDataHashMap is called again. Returns null both for an unknown name and for a name
	 * stored with a null value.
	 */
	public String getAttributeValueByName(String systemName) {
		
		if (this.itemDataSystem == null) {
			buildItemDataHashMap();
		}
		// Without an attribute list there is no map to look in.
		if (this.itemDataSystem == null) {
			return null;
		}
		return this.itemDataSystem.get(systemName);		
	}
	
	/**
	 * @return Returns the attrList.
	 */
	public ArrayList<AttrData> getAttrList() {
		// Returns the live list, so changes made through it affect this item but not an already
		// built itemDataSystem.
		return attrList;
	}
	/**
	 * @param attrList The attrList to set.
	 */
	public void setAttrList(ArrayList<AttrData> attrList) {
		this.attrList = attrList;
	}
	/**
	 * @return Returns the actionStatus.
	 */
	public Long getActionStatus() {
		return actionStatus;
	}
	/**
	 * @param actionStatus The actionStatus to set.
	 */
	public void setActionStatus(Long actionStatus) {
		this.actionStatus = actionStatus;
	}
	/**
	 * @return Returns the creationDatetime.
	 */
	public String getCreationDatetime() {
		return creationDatetime;
	}
	/**
	 * @param creationDatetime The creationDatetime to set.
	 */
	public void setCreationDatetime(String creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	/**
	 * @return Returns the hasError.
	 */
	public Long getHasError() {
		return hasError;
	}
	/**
	 * @param hasError The hasError to set.
	 */
	public void setHasError(Long hasError) {
		this.hasError = hasError;
	}
	/**
	 * @return Returns the isDuplicate.
	 */
	public Long getIsDuplicate() {
		return isDuplicate;
	}
	/**
	 * @param isDuplicate The isDuplicate to set.
	 */
	public void setIsDuplicate(Long isDuplicate) {
		this.isDuplicate = isDuplicate;
	}
	/**
	 * @return Returns the itemDataSystem.
	 */
	public HashMap<String, String> getItemDataSystem() {
		return itemDataSystem;
	}
	/**
	 * @param itemDataSystem The itemDataSystem to set.
	 */
	public void setItemDataSystem(HashMap<String, String> itemDataSystem) {
		// A map set here is read as is by getAttributeValueByName, which then never rebuilds it
		// from attrList.
		this.itemDataSystem = itemDataSystem;
	}
	/**
	 * @return Returns the itemId.
	 */
	public Long getItemId() {
		return itemId;
	}
	/**
	 * @param itemId The itemId to set.
	 */
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	/**
	 * @return Returns the lastUpdateDatetime.
	 */
	public String getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	/**
	 * @param lastUpdateDatetime The lastUpdateDatetime to set.
	 */
	public void setLastUpdateDatetime(String lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	/**
	 * @return Returns the messageId.
	 */
	public Long getMessageId() {
		return messageId;
	}
	/**
	 * @param messageId The messageId to set.
	 */
	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}
	/**
	 * @return Returns the publicationStatus.
	 */
	public Long getPublicationStatus() {
		return publicationStatus;
	}
	
	/**
	 * @return Returns the recordState.
	 */
	public Long getRecordState() {
		return this.recordState;
	}
	
	/**
	 * @param value The recordState to set.
	 */
	public void setRecordState(Long value) {
		this.recordState = value;
	}

	/**
	 * @return Returns the productionState.
	 */
	public Long getProductionState() {
		return this.productionState;
	}
	
	/**
	 * @param value The production state to set.
	 */
	public void setProductionState(Long value) {
		this.productionState = value;
	}
	
	/**
	* @return Returns the workflowState.
	*/
	public Long getWorkflowState() {
		return this.workflowState;
	}

	/**
	* @param value The workflow state to set.
	*/
	public void setWorkflowState(Long value) {
		this.workflowState = value;
	}


	
	
	/**
	 * @param publicationStatus The publicationStatus to set.
	 */
	public void setPublicationStatus(Long publicationStatus) {
		this.publicationStatus = publicationStatus;
	}
	/**
	 * @return Returns the recipientState1.
	 */
	public Long getRecipientState1() {
		return recipientState1;
	}
	/**
	 * @param recipientState1 The recipientState1 to set.
	 */
	public void setRecipientState1(Long recipientState1) {
		this.recipientState1 = recipientState1;
	}
	/**
	 * @return Returns the recipientState2.
	 */
	public Long getRecipientState2() {
		return recipientState2;
	}
	/**
	 * @param recipientState2 The recipientState2 to set.
	 */
	public void setRecipientState2(Long recipientState2) {
		this.recipientState2 = recipientState2;
	}
	/**
	 * @return Returns the subscriberState.
	 */
	public Long getSubscriberState() {
		return subscriberState;
	}
	/**
	 * @param subscriberState The subscriberState to set.
	 */
	public void setSubscriberState(Long subscriberState) {
		this.subscriberState = subscriberState;
	}
	/**
	 * @return Returns the transactionId.
	 */
	public Long getTransactionId() {
		return transactionId;
	}
	/**
	 * @param transactionId The transactionId to set.
	 */
	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}
	/**
	 * @return Returns the attrLastUpdateDatetime.
	 */
	public String getAttrLastUpdateDatetime() {
		return attrLastUpdateDatetime;
	}
	/**
	 * @param attrLastUpdateDatetime The attrLastUpdateDatetime to set.
	 */
	public void setLastAttrUpdateDatetime(String attrLastUpdateDatetime) {
		// Both this setter and setAttrLastUpdateDatetime write attrLastUpdateDatetime; they are
		// interchangeable.
		this.attrLastUpdateDatetime = attrLastUpdateDatetime;
	}
	/**
	 * @return Returns the createdBy.
	 */
	public Long getCreatedBy() {
		return createdBy;
	}
	/**
	 * @param createdBy The createdBy to set.
	 */
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	/**
	 * @return Returns the lastUpdateBy.
	 */
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	/**
	 * @param lastUpdateBy The lastUpdateBy to set.
	 */
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	/**
	 * @param attrLastUpdateDatetime The attrLastUpdateDatetime to set.
	 */
	public void setAttrLastUpdateDatetime(String attrLastUpdateDatetime) {
		// Same effect as setLastAttrUpdateDatetime.
		this.attrLastUpdateDatetime = attrLastUpdateDatetime;
	}

	/**
	 * @return Returns the modifyAction.
	 */
	public String getModifyAction() {
		return modifyAction;
	}

	/**
	 * @param modifyAction The modifyAction to set.
	 */
	public void setModifyAction(String modifyAction) {
		this.modifyAction = modifyAction;
	}

	/**
	 * @return Returns the hasError1.
	 */
	public Long getHasError1() {
		return hasError1;
	}

	/**
	 * @param hasError1 The hasError1 to set.
	 */
	public void setHasError1(Long hasError1) {
		this.hasError1 = hasError1;
	}

	/**
	 * @return Returns the hasError2.
	 */
	public Long getHasError2() {
		return hasError2;
	}

	/**
	 * @param hasError2 The hasError2 to set.
	 */
	public void setHasError2(Long hasError2) {
		this.hasError2 = hasError2;
	}

	/**
	 * @return Returns the hasError3.
	 */
	public Long getHasError3() {
		return hasError3;
	}

	/**
	 * @param hasError3 The hasError3 to set.
	 */
	public void setHasError3(Long hasError3) {
		this.hasError3 = hasError3;
	}

	/**
	 * @return Returns the hasError4.
	 */
	public Long getHasError4() {
		return hasError4;
	}

	/**
	 * @param hasError4 The hasError4 to set.
	 */
	public void setHasError4(Long hasError4) {
		this.hasError4 = hasError4;
	}

	/**
	 * @return Returns the hasError5.
	 */
	public Long getHasError5() {
		return hasError5;
	}

	/**
	 * @param hasError5 The hasError5 to set.
	 */
	public void setHasError5(Long hasError5) {
		this.hasError5 = hasError5;
	}

	/**
	 * @return Returns the overallErrorInd.
	 */
	public Long getOverallErrorInd() {
		return overallErrorInd;
	}

	/**
	 * @param overallErrorInd The overallErrorInd to set.
	 */
	public void setOverallErrorInd(Long overallErrorInd) {
		this.overallErrorInd = overallErrorInd;
	}

	/**
	 * @return Returns the stagingItemId.
	 */
	public Long getStagingItemId() {
		return stagingItemId;
	}

	/**
	 * @param stagingItemId The stagingItemId to set.
	 */
	public void setStagingItemId(Long stagingItemId) {
		this.stagingItemId = stagingItemId;
	}

	/**
	 * @return Returns the validationLevelInd.
	 */
	public Long getValidationLevelInd() {
		return validationLevelInd;
	}

	/**
	 * @param validationLevelInd The validationLevelInd to set.
	 */
	public void setValidationLevelInd(Long validationLevelInd) {
		this.validationLevelInd = validationLevelInd;
	}

	/**
	 * @return Returns the securityContextValue.
	 */
	public Long getSecurityContextValue() {
		return securityContextValue;
	}

	/**
	 * @param securityContextValue The securityContextValue to set.
	 */
	public void setSecurityContextValue(Long securityContextValue) {
		this.securityContextValue = securityContextValue;
	}

	// JiBX field accessors

	public void JiBX_access_store_itemId_1_0(Long value) {
		// These store methods assign the field directly without going through the setters. Names
		// follow JiBX_access_store_<field>_1_0 and JiBX_access_load_<field>_1_0 and are referred
		// to by name from the binding, so renaming a field or one of these methods requires the
		// binding to change too.
		itemId = value;
	}

	public void JiBX_access_store_hasError_1_0(Long value) {
		hasError = value;
	}

	public void JiBX_access_store_hasError1_1_0(Long value) {
		hasError1 = value;
	}

	public void JiBX_access_store_hasError2_1_0(Long value) {
		hasError2 = value;
	}

	public void JiBX_access_store_hasError3_1_0(Long value) {
		hasError3 = value;
	}

	public void JiBX_access_store_hasError4_1_0(Long value) {
		hasError4 = value;
	}

	public void JiBX_access_store_hasError5_1_0(Long value) {
		hasError5 = value;
	}

	public void JiBX_access_store_overallErrorInd_1_0(Long value) {
		overallErrorInd = value;
	}

	public void JiBX_access_store_validationLevelInd_1_0(Long value) {
		validationLevelInd = value;
	}

	public void JiBX_access_store_securityContextValue_1_0(Long value) {
		securityContextValue = value;
	}

	public void JiBX_access_store_isDuplicate_1_0(Long value) {
		isDuplicate = value;
	}

	public void JiBX_access_store_creationDatetime_1_0(String value) {
		creationDatetime = value;
	}

	public void JiBX_access_store_createdBy_1_0(Long value) {
		createdBy = value;
	}

	public void JiBX_access_store_attrLastUpdateDatetime_1_0(String value) {
		attrLastUpdateDatetime = value;
	}

	public void JiBX_access_store_lastUpdateDatetime_1_0(String value) {
		lastUpdateDatetime = value;
	}

	public void JiBX_access_store_lastUpdateBy_1_0(Long value) {
		lastUpdateBy = value;
	}

	public void JiBX_access_store_messageId_1_0(Long value) {
		messageId = value;
	}

	public void JiBX_access_store_transactionId_1_0(Long value) {
		transactionId = value;
	}

	public void JiBX_access_store_modifyAction_1_0(String value) {
		modifyAction = value;
	}

	public void JiBX_access_store_actionStatus_1_0(Long value) {
		actionStatus = value;
	}

	public void JiBX_access_store_publicationStatus_1_0(Long value) {
		publicationStatus = value;
	}

	public void JiBX_access_store_subscriberState_1_0(Long value) {
		subscriberState = value;
	}

	public void JiBX_access_store_recipientState1_1_0(Long value) {
		recipientState1 = value;
	}

	public void JiBX_access_store_recipientState2_1_0(Long value) {
		recipientState2 = value;
	}

	public void JiBX_access_store_recordState_1_0(Long value) {
		recordState = value;
	}

	public void JiBX_access_store_productionState_1_0(Long value) {
		productionState = value;
	}

	public void JiBX_access_store_workflowState_1_0(Long value) {
		workflowState = value;
	}

	public void JiBX_access_store_stagingItemId_1_0(Long value) {
		stagingItemId = value;
	}

	/**
	 * Raw ArrayList, so the element type is not checked here; it must hold AttrData for
	 * buildItemDataHashMap to work.
	 */
	public ArrayList JiBX_access_load_attrList_1_0() {
		return attrList;
	}

	/**
	 * Replacing attrList does not refresh an itemDataSystem that was already built.
	 */
	public void JiBX_access_store_attrList_1_0(ArrayList value) {
		attrList = value;
	}

	/**
	 * Load methods return the field as stored, null included.
	 */
	public Long JiBX_access_load_itemId_1_0() {
		return itemId;
	}

	public Long JiBX_access_load_hasError_1_0() {
		return hasError;
	}

	public Long JiBX_access_load_hasError1_1_0() {
		return hasError1;
	}

	public Long JiBX_access_load_hasError2_1_0() {
		return hasError2;
	}

	public Long JiBX_access_load_hasError3_1_0() {
		return hasError3;
	}

	public Long JiBX_access_load_hasError4_1_0() {
		return hasError4;
	}

	public Long JiBX_access_load_hasError5_1_0() {
		return hasError5;
	}

	public Long JiBX_access_load_overallErrorInd_1_0() {
		return overallErrorInd;
	}

	public Long JiBX_access_load_validationLevelInd_1_0() {
		return validationLevelInd;
	}

	public Long JiBX_access_load_securityContextValue_1_0() {
		return securityContextValue;
	}

	public Long JiBX_access_load_isDuplicate_1_0() {
		return isDuplicate;
	}

	public String JiBX_access_load_creationDatetime_1_0() {
		return creationDatetime;
	}

	public Long JiBX_access_load_createdBy_1_0() {
		return createdBy;
	}

	public String JiBX_access_load_attrLastUpdateDatetime_1_0() {
		return attrLastUpdateDatetime;
	}

	public String JiBX_access_load_lastUpdateDatetime_1_0() {
		return lastUpdateDatetime;
	}

	public Long JiBX_access_load_lastUpdateBy_1_0() {
		return lastUpdateBy;
	}

	public Long JiBX_access_load_messageId_1_0() {
		return messageId;
	}

	public Long JiBX_access_load_transactionId_1_0() {
		return transactionId;
	}

	public String JiBX_access_load_modifyAction_1_0() {
		return modifyAction;
	}

	public Long JiBX_access_load_actionStatus_1_0() {
		return actionStatus;
	}

	public Long JiBX_access_load_publicationStatus_1_0() {
		return publicationStatus;
	}

	public Long JiBX_access_load_subscriberState_1_0() {
		return subscriberState;
	}

	public Long JiBX_access_load_recipientState1_1_0() {
		return recipientState1;
	}

	public Long JiBX_access_load_recipientState2_1_0() {
		return recipientState2;
	}

	public Long JiBX_access_load_recordState_1_0() {
		return recordState;
	}

	public Long JiBX_access_load_productionState_1_0() {
		return productionState;
	}

	public Long JiBX_access_load_workflowState_1_0() {
		return workflowState;
	}

	public Long JiBX_access_load_stagingItemId_1_0() {
		return stagingItemId;
	}

}
