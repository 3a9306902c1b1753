package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class PendingRequestFacade extends BaseFacade {

	private SessionFactory factory;
	private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

	/**
	 * Returns the detail of pr whose item id equals itemId, or null when pr is null or has no
	 * detail for that item. The first match wins, and itemId must not be null because it is
	 * unboxed for the comparison.
	 */
	private BpendingRequestDetail getPendingRequestDetailFromPR(BpendingRequest pr, Long itemId) {
		BpendingRequestDetail prd = null;

		if (pr != null) {
			boolean found = false;
			Iterator<BpendingRequestDetail> iter = pr.getBpendingRequestDetails().iterator();
			while (!found && iter.hasNext()) {
				prd = iter.next();
				if (prd.getItemId().longValue() == itemId.longValue()) {
					found = true;
				}
			}
			// no detail for this item
			if (!found) {
				// Without this reset, prd would still hold the last detail visited rather than
				// null.
				prd = null;
			}
		}
		return prd;
	}

	/**
	 * Returns the pending value (pendingValue true) or the revert value of the item's attribute
	 * whose format attr id matches fa. The result stays "" when fa, pr or its details are null, or
	 * when no detail or attribute matches.
	 */
	private String getValueAllLanguages(BformatAttr fa, BpendingRequest pr, Long itemId, boolean pendingValue)
			throws Exception {
		BpendingRequestAttr pra;
		String retValue = "";

		if (fa != null && pr != null && pr.getBpendingRequestDetails() != null) {
			BpendingRequestDetail prd = getPendingRequestDetailFromPR(pr, itemId);

			if (prd != null && prd.getBpendingRequestAttrs() != null) {
				Iterator<BpendingRequestAttr> iter = prd.getBpendingRequestAttrs().iterator();
				boolean found = false;
				while (!found && iter.hasNext()) {
					pra = iter.next();
					// Attributes without a format attr are skipped instead of being dereferenced.
					if (pra.getBformatAttr() != null
							&& pra.getBformatAttr().getFormatAttrId().longValue() == fa.getFormatAttrId().longValue()) {
						found = true;
						if (pendingValue) {
							retValue = pra.getPendingValueAllLanguages();
						} else {
							retValue = pra.getRevertValueAllLanguages();
						}
					}
				}
			}
		}

		return retValue;
	}

	/**
	 * Saves the request and its details in one transaction. For an existing request, only the
	 * details of items present in requestDetailHash are replaced, and other details stay. Unlike
	 * storePendingRequest, no pre-save function runs and the repository set is not reset.
	 */
	public BpendingRequest updatePendingRequest(BpendingRequest pendingRequest,
			HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash, Bsession bsession)
			throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (pendingRequest == null) {
				// nothing to store
				return null;
			}

			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			trx = session.beginTransaction();

			boolean newRequest = true, wfEnabled = false;

			// An id of zero or more marks an existing request. A null or negative id means a new
			// one, and the id is cleared so that saveOrUpdate inserts.
			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId().intValue() >= 0) {
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			} else {
				// Important, we need to keep the user that created the request
				if (pendingRequest.getCreatedBy() == null) {
					pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				}
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}

			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			//
			// check if the approval required indicator must
			// be turned on when a new pending request is being created in this
			// particular catalog/repository
			//
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null) {
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				// Approval is only ever raised here; for an existing request a 1 already stored is
				// not lowered.
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}

			// The duplicate-name check runs only for new requests. A new request gets status 0, or
			// 1 with approval on when the workflow check applies; otherwise approval is forced to
			// 0.
			if (newRequest) {
				BpendingRequest oldRequest = getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null) {
					Object[] vargs = { pendingRequest.getName() };
					throw new CatalogException("pendingRequest.facade",
							"pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				pendingRequest.setRequestStatus(new Long(0));
				//
				// if applicable, we should turn the approval on
				// if a workflow is enabled
				//
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setRequestStatus(new Long(1));
				} else {
					// other than the PGA case, always turn the indicator off
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}

			// Preserve any existing pending request repositories
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest,
					session, bsession);

			// Save the pending request record to the database.
			session.saveOrUpdate(pendingRequest);

			// Re-add any pending request repositories, includes additional assign
			// repositories.
			ArrayList<Long> repoList = getRepoIdList(requestDetailHash);
			// This runs after saveOrUpdate, so the request is already in the session when its
			// repositories are re-linked.
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session);

			// A null or empty map stores the request header and repositories only.
			if ((requestDetailHash != null) && requestDetailHash.size() != 0) {

				Iterator<BpendingRequestDetail> iter = requestDetailHash.keySet().iterator();

				while (iter.hasNext()) {
					BpendingRequestDetail requestDetail = iter.next();
					//
					// if applicable, set the status code to
					// Awaiting approval when dealing with PGA
					//
					if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
						requestDetail.setAppliedStatusCode(new Long(1));
					}
					List<BpendingRequestAttr> requestDetailList = requestDetailHash.get(requestDetail);

					// For an existing request, the stored detail and attrs of this item are
					// removed before the new detail is saved.
					if (!newRequest) {
						doDeleteRedingRequestDetailAndAttrs(pendingRequest.getPendingRequestId(),
								requestDetail.getItemId(), session);
					}
					requestDetail.setBpendingRequest(pendingRequest);

					session.save(requestDetail);

					// A detail with a null or empty attr list is still saved, just without attrs.
					if (requestDetailList == null || requestDetailList.size() == 0) {
						continue;
					}
					Iterator<BpendingRequestAttr> formatAttrIter = requestDetailList.iterator();
					while (formatAttrIter.hasNext()) {
						BpendingRequestAttr requestAttr = formatAttrIter.next();
						requestAttr.setBpendingRequestDetail(requestDetail);

						// The message is built whatever the log level, so a detail with a null
						// item id fails here.
						getLogger().log(Level.FINE,
								"pendingRequestDetail ItemID: " + requestDetail.getItemId().intValue()
										+ ", Attr.FormatAttrId: " + requestAttr.getBformatAttr()
										+ ", Attr.pendingValue: " + requestAttr.getPendingValue());

						session.save(requestAttr);
					}
				}
			}
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			// The transaction is handed to handleSessionException before rethrowing. A failure
			// there is only logged, so the original error is the one reported.
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogException, such as the duplicate-name error, passes through unchanged. Any
			// other exception is wrapped with the update message key.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { pendingRequest.getName() };
			throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingChange", vargs, e, bsession);
		} finally {
			// An exception thrown from this finally block replaces any exception or return value
			// already under way.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { pendingRequest == null ? "" : pendingRequest.getName() };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.updatePendingChange", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}

	/**
	 * Delegates with storeTopObjOnly false, so details and attrs are replaced as well.
	 */
	public BpendingRequest storePendingRequest(BpendingRequest pendingRequest,
			HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash, Bsession bsession)
			throws CatalogException {
		boolean storeTopObjOnly = false;

		return storePendingRequest(pendingRequest, requestDetailHash, storeTopObjOnly, bsession);
	}

	/**
	 * With storeTopObjOnly true, only the request header and its repositories are saved, and the
	 * stored details and attrs are left as they are. Otherwise an existing request loses all its
	 * details and gets exactly those in requestDetailHash.
	 */
	public BpendingRequest storePendingRequest(BpendingRequest pendingRequest,
			HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash, boolean storeTopObjOnly,
			Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (pendingRequest == null) {
				// nothing to store
				return null;
			}

			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			trx = session.beginTransaction();

			boolean newRequest = true, wfEnabled = false;

			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId().intValue() >= 0) {
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			} else {
				// Important, we need to keep the user that created the request
				if (pendingRequest.getCreatedBy() == null) {
					pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				}
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}

			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			//
			// check if the approval required indicator must
			// be turned on when a new pending request is being created in this
			// particular catalog/repository
			//
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null) {
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}

			if (newRequest) {
				BpendingRequest oldRequest = getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null) {
					Object[] vargs = { pendingRequest.getName() };
					throw new CatalogException("pendingRequest.facade",
							"pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				pendingRequest.setRequestStatus(new Long(0));
				//
				// if applicable, we should turn the approval on
				// if a workflow is enabled
				//
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setRequestStatus(new Long(1));
				} else {
					// other than the PGA case, always turn the indicator off
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}

			// Preserve any existing pending request repositories
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest,
					session, bsession);

			// start from an empty repository set; repositories are re-added after the save
			pendingRequest.setBpendingRequestRepos(new HashSet<BpendingRequestRepo>());
			// The pre-save function runs only for new requests, before the first save, so anything
			// it sets on the request is inserted with it.
			if (newRequest) {
				invokePendingRequestPreSaveFunction(pendingRequest, null, requestDetailHash, bsession);
			}

			// Save the pending request record to the database.
			session.saveOrUpdate(pendingRequest);

			// Re-add any pending request repositories, includes additional assign
			// repositories.
			ArrayList<Long> repoList = getRepoIdList(requestDetailHash);
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session);

			if (!storeTopObjOnly) {
				// let's clear the pending request details here before processing
				if (!newRequest) {
					// Attrs are deleted before details because they reference them. The flush
					// pushes pending changes to the database before the replacement rows are
					// saved.
					DataAccessHelper.sessionDelete(session,
							"from BpendingRequestAttr pra where pra.bpendingRequestDetail.bpendingRequest.pendingRequestId",
							"id", pendingRequest.getPendingRequestId());
					DataAccessHelper.sessionDelete(session,
							"from BpendingRequestDetail prd where prd.bpendingRequest.pendingRequestId", "id",
							pendingRequest.getPendingRequestId());
					session.flush();
				}

				if ((requestDetailHash != null) && requestDetailHash.size() != 0) {

					Iterator<BpendingRequestDetail> iter = requestDetailHash.keySet().iterator();

					while (iter.hasNext()) {
						BpendingRequestDetail requestDetail = iter.next();
						//
						// if applicable, set the status code to
						// Awaiting approval when dealing with PGA
						//
						if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
							requestDetail.setAppliedStatusCode(new Long(1));
						}
						List<BpendingRequestAttr> requestDetailList = requestDetailHash.get(requestDetail);

						requestDetail.setBpendingRequest(pendingRequest);

						session.save(requestDetail);

						if (requestDetailList == null || requestDetailList.size() == 0) {
							continue;
						}
						Iterator<BpendingRequestAttr> formatAttrIter = requestDetailList.iterator();
						while (formatAttrIter.hasNext()) {
							BpendingRequestAttr requestAttr = formatAttrIter.next();
							requestAttr.setBpendingRequestDetail(requestDetail);

							getLogger().log(Level.FINE,
									"pendingRequestDetail ItemID: " + requestDetail.getItemId().intValue()
											+ ", Attr.FormatAttrId: " + requestAttr.getBformatAttr()
											+ ", Attr.pendingValue: " + requestAttr.getPendingValue());

							session.save(requestAttr);
						}
					}
				}
			}
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			// Other exceptions are wrapped with the store message key; CatalogException is
			// rethrown above without wrapping.
			Object[] vargs = { pendingRequest.getName() };
			throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { pendingRequest == null ? "" : pendingRequest.getName() };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}

	/**
	 * Deletes a pending request and its details in the database.
	 * 
	 * @param requestId
	 *            The unique ID of the pending request.
	 * 
	 * @param bsession
	 *            The security context.
	 */
	public void deletePendingRequest(Long requestId, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			// The JDBC connection is used only by the privilege check in canDeletePendingRequest.
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - requestId: " + requestId);

			trx = session.beginTransaction();

			BpendingRequest request = getPendingRequestById(requestId, true, false, bsession);

			// An unknown id is an error, not a no-op.
			if (request == null) {
				Object[] vargs = { requestId };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.deletePendingRequest.invalid", vargs, bsession);
			}
			if (!canDeletePendingRequest(request, bsession, session, conn)) {
				Object[] vargs = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession),
						request.getName() };
				throw new CatalogException("pendingRequest.facade", "facade.privilege.error", vargs, bsession);
			}
			//
			// Delete the pending request attribute represented by the pending
			// request
			DataAccessHelper.sessionDelete(session,
					"from BpendingRequestAttr pra where pra.bpendingRequestDetail.pendingRequestDetailId in (select v.pendingRequestDetailId from BpendingRequestDetail v where v.bpendingRequest.pendingRequestId = "
							+ request.getPendingRequestId() + ")");
			//
			// Delete the pending request detail record represented by the
			// pending
			// request
			DataAccessHelper.sessionDelete(session,
					"from BpendingRequestDetail prd where prd.bpendingRequest.pendingRequestId", "id",
					request.getPendingRequestId());
			//
			// Delete the pending request repository record represented by the
			// pending
			// request
			DataAccessHelper.sessionDelete(session,
					"from BpendingRequestRepo prr where prr.bpendingRequest.pendingRequestId", "id",
					request.getPendingRequestId());
			//
			// Delete the pending request record
			DataAccessHelper.sessionDelete(session, "from BpendingRequest pr where pr.pendingRequestId", "id",
					request.getPendingRequestId());

			// commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// Every failure, including the invalid-id and privilege errors raised above, is
			// wrapped with the delete message key.
			Object[] vargs = { requestId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.deletePendingRequest",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
			}
			// Failures while closing the connection are ignored, so they cannot hide the result of
			// the delete.
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ee) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

}
