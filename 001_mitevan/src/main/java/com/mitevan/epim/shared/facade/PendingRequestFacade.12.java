package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.PendingRequestItemCompare;
import com.mitevan.epim.shared.model.extensions.PendingRequestItemCompareValue;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for pending requests. Each method opens its own CustomHibernateSession from factory and
 * releases it with closeIfLocal in finally, so every return path, including early null returns,
 * still closes the session.
 */
public class PendingRequestFacade extends BaseFacade {
	
	private SessionFactory factory;
	
	/**
	 * pendingRequest must be non-null, since its name is logged before the try body does anything
	 * else. Returns the repositories linked by pendingRequestId in no set order, or an empty list
	 * if there are none.
	 */
	public List<BpendingRequestRepo> getPendingRequestRepoList(BpendingRequest pendingRequest,
			Bsession bsession) throws CatalogException {
		
		List<BpendingRequestRepo> pendingRequestRepoList = new ArrayList<BpendingRequestRepo>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();	
			
			List<BpendingRequestRepo> prrList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestRepo(), searchCriteria, sortCriteria);
			// Copied into a fresh list, so the caller never holds the helper's own result.
			pendingRequestRepoList.addAll(prrList);

		} catch (Exception e) {
			this.getLogger().severe("EXCEPTION: " + e.getMessage());
			this.getLogger().severe(e);
			Object[] vargs = {pendingRequest.getName()};
			throw new CatalogException("pendingRequest.facade", "repository.facade.error.getPendingRequestRepoList", vargs, e, bsession);			
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {pendingRequest.getName()};
				throw new CatalogException("pendingRequest.facade", "repository.facade.error.getPendingRequestRepoList", vargs, e, bsession);
			}
		}
		this.getLogger().log(Level.INFO, "Exit");
		return pendingRequestRepoList;
	}	
	
	/**
	 * Once currentJobId is non-null, the request no longer matches the effective-date query in
	 * getReadyPendingRequestList, so a job id here keeps it from being picked up twice.
	 */
	public BpendingRequest updatePendingRequestStatus(BpendingRequest pendingRequest, Long requestStatus, 
			Long jobId, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	        
			if (pendingRequest == null) {
				return null;
			}				
			this.getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			//Arrange for a transaction
			trx = session.beginTransaction();
			pendingRequest.setRequestStatus(requestStatus);
			pendingRequest.setCurrentJobId(jobId);

			session.update(pendingRequest);
			 // Commit and close the session	
			DataAccessHelper.commitHibernateTrx(trx);			
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			//If an exception occurred anywhere during the "unit of work", rollback the changes
			 try {
				 DataAccessHelper.handleSessionException (trx);
			 }
			 catch (Exception ee) {
				 this.getLogger().severe("Session EXCEPTION:  "+ ee.getMessage());
			 }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {pendingRequest.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.updatePendingRequestStatus", vargs, e, bsession);		
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				// pendingRequest can be null here, because the early null return still runs this
				// finally block.
				Object[] vargs = {pendingRequest == null ? "" : pendingRequest.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.updatePendingRequestStatus", vargs, e, bsession);
			}
		}
		
		this.getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}
	
	/**
	 * Returns null when either the detail or the item is null. The transaction is committed at the
	 * end and rolled back through handleSessionException on failure.
	 */
	public PendingRequestItemCompare comparePendingRequestItem(BpendingRequestDetail pendingRequestDetail, 
			CustomRepositoryItem item, 
			Bsession bsession) throws CatalogException {
		Transaction trx = null;
		PendingRequestItemCompare priCompare = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	        
			if (pendingRequestDetail == null) {
				return priCompare;
			}				
			if (item == null) {
				return priCompare;
			}				
			this.getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequestDetail.getPendingRequestDetailId());

			//Arrange for a transaction
			trx = session.beginTransaction();
			// A missing parent request leaves the date null instead of failing the whole
			// comparison.
			Timestamp effectiveDate = null;
			try {
				effectiveDate = pendingRequestDetail.getBpendingRequest().getEffectiveDate();
			} catch (Exception ex) {
				//continue on
			}
			Timestamp expiteDate = null;
			try {
				expiteDate = pendingRequestDetail.getBpendingRequest().getExpirationDate();
			} catch (Exception ex) {
				//continue on
			}
			priCompare = new PendingRequestItemCompare(item, pendingRequestDetail);
			ArrayList<PendingRequestItemCompareValue> compareValueList = new ArrayList<PendingRequestItemCompareValue>();
			priCompare.setAppliedStatusCode(pendingRequestDetail.getAppliedStatusCode());
			Set<BpendingRequestAttr> requestDetailAttrSet = pendingRequestDetail.getBpendingRequestAttrs();
			// A null or empty attribute set still yields an empty compare list, never a null one.
			if (requestDetailAttrSet != null && requestDetailAttrSet.size() > 0) {
				String systemName = "";
				BpendingRequestAttr requestAttr = null;
				Iterator<BpendingRequestAttr> attrIter = requestDetailAttrSet.iterator();
				while (attrIter.hasNext()) {
					requestAttr = attrIter.next();
					BformatAttr formatAttr = requestAttr.getBformatAttr();
					// The item map is keyed by "F_" plus the format attribute id, so id 42 gives
					// "F_42".
					systemName = "F_"+formatAttr.getFormatAttrId().intValue();
					CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(systemName);
					// An attribute absent from the item compares as an empty string, not null.
					String currentValue = "";
					if (cfav != null) {
						currentValue = cfav.getValue();
					}
					PendingRequestItemCompareValue priCompareValue = new PendingRequestItemCompareValue();
					priCompareValue.setAttrDisplayName(formatAttr.getName());
					priCompareValue.setAttrSystemName(systemName);
					priCompareValue.setCurrentValue(currentValue);
					priCompareValue.setPendingValue(requestAttr.getPendingValue());
					priCompareValue.setPendingValueDate(effectiveDate);
					priCompareValue.setRevertValue(requestAttr.getRevertValue());
					priCompareValue.setRevertValueDate(expiteDate);
					compareValueList.add(priCompareValue);
				}
			}
			priCompare.setCompareValueList(compareValueList);
			 // Commit and close the session	
			DataAccessHelper.commitHibernateTrx(trx);			
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			//If an exception occurred anywhere during the "unit of work", rollback the changes
			 try {
				 DataAccessHelper.handleSessionException (trx);
			 }
			 catch (Exception ee) {
				 this.getLogger().severe("Session EXCEPTION:  "+ ee.getMessage());
			 }
			// A CatalogException is rethrown as is, so its own message key is kept. Any other
			// exception is wrapped under the compare key.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {pendingRequestDetail == null ? "" : pendingRequestDetail.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.comparePendingRequestItem", vargs, e, bsession);		
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {pendingRequestDetail == null ? "" : pendingRequestDetail.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.comparePendingRequestItem", vargs, e, bsession);
			}
		}
		
		this.getLogger().log(Level.INFO, "Exit");
		return priCompare;
	}
	
	/**
	 * Never throws. Any failure is logged and reported as false.
	 */
	public boolean callWorkFlow (int action, BpendingRequest pendingRequest, Bsession bsession,
			Map<String, String> workflowPropMap){
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		try
	    {
	      MasterDetailObject repositoryMDO = RepositoryFacade.getInstance().getMasterDetail(pendingRequest.getRepositoryId(), bsession);
	      
	      propertyMap.put("pendingRequestId", pendingRequest.getPendingRequestId().toString());
	      propertyMap.put("pendingRequestName", pendingRequest.getName());
	      // A null indicator is sent to the workflow as an empty string.
	      if (pendingRequest.getApprovalRequiredInd() == null)
	    	  propertyMap.put("approvalRequiredInd", "");
	      else
	    	  propertyMap.put("approvalRequiredInd", pendingRequest.getApprovalRequiredInd().toString());
	      
			// Caller entries are copied after the built-in keys, so a caller key such as
			// pendingRequestId overrides the value set above.
			Iterator<Map.Entry<String, String>> wfPropIter = workflowPropMap.entrySet().iterator();
			Map.Entry<String, String> e = null;
			while (wfPropIter.hasNext()) {
				e = wfPropIter.next();
				propertyMap.put(e.getKey(), e.getValue());
			}
	      
	      return WorkFlowFacade.getInstance().initiateRepositoryWorkFlowForItemPendingChange(repositoryMDO, action, propertyMap, bsession);
	    }
	    catch (Exception ex)
	    {	      
	    	this.getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
	    	this.getLogger().log(Level.SEVERE, " - EXCEPTION: " + ex.getMessage(), ex);
	    }
		return false;
	}	
	
	public List<BpendingRequest> getReadyPendingRequestList(Bsession bsession, boolean getPending) throws CatalogException {
		if (bsession != null)
			getLogger().fine("Enter with: session" + bsession.getSessionId());
		
		List<BpendingRequest> retList = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			

			ArrayList<SearchCriteria> searchCriteriaList = null;
			SearchCriteria searchCriteria = null; 				
									
			// True selects requests due to take effect: no current job, effective date reached, no
			// approval needed, and a detail with appliedStatusCode 0 that has at least one
			// attribute, because the inner join on attrs drops details without them. False selects
			// expired requests with a detail at appliedStatusCode 2 and does not test
			// currentJobId.
			if (getPending){
				// The joins return one row per detail and attribute, so distinct is needed to get
				// each request only once.
				StringBuffer sql = new StringBuffer("select distinct pr from ");
				sql.append("BpendingRequest pr join pr.bpendingRequestDetails prd ");
				sql.append("join prd.bpendingRequestAttrs pra ");
				sql.append("WHERE pr.currentJobId is null and pr.effectiveDate <= :myDate AND ");
				sql.append("(pr.approvalRequiredInd is null OR pr.approvalRequiredInd = 0) AND ");
				sql.append("prd.appliedStatusCode = 0");
				sql.append(" order by pr.effectiveDate");

				getLogger().fine(" effective sql = "+sql);
				Query query = session.createQuery(sql.toString());
				// The cutoff is the current time at query execution, so a date equal to now counts
				// as reached.
				query.setParameter("myDate", new Date());
				getLogger().fine(" effective -  current date = "+new Date());
				retList = query.list();
			}
			else{
				StringBuffer sql = new StringBuffer("select distinct pr from ");
				sql.append("BpendingRequest pr join pr.bpendingRequestDetails prd ");
				sql.append("WHERE pr.expirationDate <= :myDate AND ");
				sql.append("(pr.approvalRequiredInd is null OR pr.approvalRequiredInd = 0) AND ");
				sql.append("prd.appliedStatusCode = 2");
				sql.append(" order by pr.effectiveDate");

				getLogger().fine(" expiration sql = "+sql);
				Query query = session.createQuery(sql.toString());
				query.setParameter("myDate", new Date());
				getLogger().fine(" expiration -  current date = "+new Date());
				retList = query.list();
			}
			if (retList != null && retList.size() > 0) {				
				getLogger().fine(" retList size = "+retList.size());
				Iterator<BpendingRequest> iterator = null;
				List<BpendingRequest> readyPendingRequestList = new ArrayList<BpendingRequest>();
				BpendingRequest pendingRequest = null;
				iterator = retList.iterator();
				// The approval indicator is checked again in memory. A request is returned only if
				// queries by its id find at least one detail and at least one repository.
				while(iterator.hasNext()){
					pendingRequest = iterator.next();
					//pendingRequest must not have ApprovalRequiredInd set or set to 0 to be ready for effective pr job
					if (pendingRequest.getApprovalRequiredInd() == null || 
						pendingRequest.getApprovalRequiredInd().longValue() == 0L){						
						getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " ApprovalRequiredInd is null or 0 ");
						// need to know if the pendingRequest has requestDetails
						searchCriteriaList = new ArrayList<SearchCriteria>();
						searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
						searchCriteriaList.add(searchCriteria);				
						List<BpendingRequestDetail> requestDetailList = DataAccessHelper.executeQuery(bsession, session, 
								new BpendingRequestDetail(), searchCriteriaList, null);
						if (requestDetailList != null && requestDetailList.size() > 0) {
							getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestDetailList size = "+requestDetailList.size());
							//need to know if the pendingRequest has requestRepos
							searchCriteriaList = new ArrayList<SearchCriteria>();
							searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
							searchCriteriaList.add(searchCriteria);				
							List<BpendingRequestRepo> requestRepoList = DataAccessHelper.executeQuery(bsession, session, 
									new BpendingRequestRepo(), searchCriteriaList, null);
							if (requestRepoList != null && requestRepoList.size() > 0) {
								getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestRepoList size = "+requestRepoList.size());
								//need to add the requestRepoList to the pendingRequest
								Set<BpendingRequestRepo> pendingRequestRepos = new HashSet<BpendingRequestRepo>();
								pendingRequestRepos.addAll(requestRepoList);
								// Replaces the request's repository collection with the query
								// result, as a new set.
								pendingRequest.setBpendingRequestRepos(pendingRequestRepos);
								readyPendingRequestList.add(pendingRequest);
								if (getPending)
									getLogger().fine("pendingRequest name "+pendingRequest.getName()+" ready for effective PR job");
								else
									getLogger().fine("pendingRequest name "+pendingRequest.getName()+" ready for revert PR job");
							}
							else{
								getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestRepoList size is 0 ");
							}
						}
						else{
							getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestDetailList is empty");
							if (getPending)
								getLogger().fine("pendingRequest name "+pendingRequest.getName()+" not valid for effective PR job");
							else
								getLogger().fine("pendingRequest name "+pendingRequest.getName()+" not valid for revert PR job");
						}
					}
					else{
						getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " ApprovalRequiredInd = "+pendingRequest.getApprovalRequiredInd().longValue());
					}
				}
				return readyPendingRequestList;
			}
			else{
				getLogger().fine(" retList size is 0");
			}
				
		} catch (Exception e) {
			this.getLogger().severe(e);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
			}
		}		
		// Reached both when no rows match and after a logged exception.
		return new ArrayList<BpendingRequest>();
	}	

}
