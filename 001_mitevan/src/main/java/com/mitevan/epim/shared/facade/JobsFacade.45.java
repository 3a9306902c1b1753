package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class JobsFacade extends BaseFacade {

	/**
	 * This will look at the additional xml field attached to the 
	 * pending request and pull out the _EFFECTIVE_EXPIRED_IND 
	 * and _PENDING_REQUEST_REPO_LIST values.
	 * 
	 * @param additionalXmlData
	 * @param effExpInd
	 * @param repoId
	 * @throws Exception
	 */
	private void getEffectiveExpiredIndFromJobXml(
			String additionalXmlData, 
			StringBuffer effExpInd, 
			StringBuffer repoId) throws Exception {

		BmasterRepositoryItem item = new BmasterRepositoryItem();
		if (additionalXmlData!=null) {
			item.setAttrData(additionalXmlData);
		} else {
			// Null XML leaves both buffers untouched, so callers see whatever they passed in.
			return;
		}
		ItemData itemData = new ItemData(item);
		Document currentDoc = itemData.getDoc();

		List<Content> currentChildren = currentDoc.getContent();
		for (Content currentElement: currentChildren) {
			if (currentElement instanceof Element) {
				Element elem = (Element) currentElement;
				// Only the direct children of top-level elements are scanned, so tags nested
				// deeper are ignored.
				List<Element> currentAttrs = elem.getChildren();
				for (Element attr : currentAttrs) {
					getLogger().log(Level.FINE, "currentChild..." + attr.getName()
						+ " VALUE: " + attr.getValue());
					if (attr.getName().equals("_EFFECTIVE_EXPIRED_IND")) {
						// Values are appended, not assigned, so a repeated tag or a non-empty
						// buffer from the caller yields concatenated text.
						effExpInd.append(attr.getValue());
					} else if (attr.getName().equals("_PENDING_REQUEST_REPO_LIST")) {
						repoId.append(attr.getValue());
					}
				}
			}
		}
	}
	
	/**
	 * Given the detail object and whether we are doing an effective or expiration date process,
	 * determine if the detail status should be updated.
	 * 
	 * @param prd
	 * @param isEffectiveProcess
	 * @return
	 */
	private boolean determineIfApplyChange(BpendingRequestDetail prd, boolean isEffectiveProcess) {
		boolean doApply = false;
		/*
		 * If this is an effectivePendingRequest then we only want to process the
		 * pending status detail records that have appliedStatusCode==0, meaning 
		 * they havent yet been applied.
		 * 
		 * If this is an expirationPendingRequest then we only want to process the
		 * details that have appliedStatusCode==2, meaning that they were successfully
		 * applied from an effective job.
		 */
		if (isEffectiveProcess) {
			// A null applied status is never applied in either process.
			if (prd.getAppliedStatusCode() != null && prd.getAppliedStatusCode().intValue() == 0) {
				doApply = true;
			}
		} else {
			if (prd.getAppliedStatusCode() != null && prd.getAppliedStatusCode().intValue() == 2) {
				doApply = true;
			}
		}
		return doApply;
	}
	
	/**
	 * Determines what the final status should be based on whether this 
	 * pending request is from an expiration or effective process.
	 * 
	 * @param pendingRequest
	 * @param isEffectiveProcess
	 * @return
	 */
	private Long determineFinalPendingRequestStatus(BpendingRequest pendingRequest, boolean isEffectiveProcess) {
		Long retValue = null;
		
		if (isEffectiveProcess) {
			// An effective request with no expiration date gets 3, the same as the expiration
			// process, because no later expiration run is expected; otherwise it gets 2.
			if (pendingRequest.getExpirationDate() == null) {
				retValue = new Long(3);
			} else {
				retValue = new Long(2);
			}
		} else {
			retValue = new Long(3);
		}
		
		return retValue;
	}
	
	/**
	 * Short-circuits rebuilding the item security list by caching it per repository id.
	 *
	 * @param cri
	 * @param sFacade
	 * @param repoIdItemSecurityListMap
	 * @param bsession
	 * @param session
	 */
	private void addToRepoIdItemSecurityListMap(CustomRepositoryItem cri, SecurityFacade sFacade,
			HashMap<Long, List<BitemSecurity>> repoIdItemSecurityListMap,
			Bsession bsession, Session session) throws Exception {
		
		// The key is only the repository id, so one map must serve a single bsession user.
		Long thisRepoId = cri.getRepositoryId();
		List<BitemSecurity> itemSecurityList = repoIdItemSecurityListMap.get(thisRepoId);
		// A null result is not cached, so it is fetched again on every call for that repository.
		if (itemSecurityList==null) {
			itemSecurityList = sFacade.getItemSecurityForRepositoryUser(thisRepoId, bsession, session);
			repoIdItemSecurityListMap.put(thisRepoId, itemSecurityList);
		}
	}
	
}
