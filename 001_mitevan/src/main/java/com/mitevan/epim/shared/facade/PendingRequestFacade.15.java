package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class PendingRequestFacade extends BaseFacade {

	private static RepositoryFacade repositoryFacade = RepositoryFacade
			.getNewInstance();
	private static SecurityFacade securityFacade = SecurityFacade
			.getNewInstance();

	/**
	 * Fills pendingRequest with the details for one item, with their attributes filtered by the
	 * caller's rights, plus its repo links. It does nothing when pendingRequest or itemId is null.
	 * Exceptions are logged and not rethrown, so callers see a partly filled or unchanged request.
	 */
	private void loadPendingRequestMatchedDetailAttr(BpendingRequest pendingRequest, Long itemId,	Bsession bsession, org.hibernate.Session session) 
	{
		Transaction trx = null;
		CustomDbConnection customConnection = null;
		
		try
		{
			if (pendingRequest == null)
				return;
			
			if (itemId != null)
			{
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				trx = session.beginTransaction();
				
				List<BpendingRequestDetail> requestDetailList;
				List<BpendingRequestAttr> requestAttrList;
				ArrayList<SearchCriteria> searchCriteriaList;
				SearchCriteria searchCriteria;
								
				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
				searchCriteriaList.add(searchCriteria);
				if (itemId != null)
				{
					SearchCriteria searchCriteriaItemId = new SearchCriteria("itemId", "=", itemId);
					searchCriteriaList.add(searchCriteriaItemId);
				}				
				requestDetailList = DataAccessHelper.executeQuery(bsession,	session, new BpendingRequestDetail(), searchCriteriaList, null);
				
				if (requestDetailList != null && requestDetailList.size() > 0)
				{
					// System users skip both the item check and the attribute filter and get every
					// attribute.
					boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
					boolean hasAccessToItemFlag = true;
					MasterRepositoryObject masterRepositoryObj;
					// Stays null for system users and for users without access to the item.
					HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
					
					if (!isSystemUser)
					{
						masterRepositoryObj = repositoryFacade.getMasterRepository(pendingRequest.getRepositoryId(), bsession);
						hasAccessToItemFlag = hasAccessToItem(masterRepositoryObj, itemId, bsession, session, conn);
						
						if (hasAccessToItemFlag)
						{
							attrSecurityMap = securityFacade.getAttrSecurityMap(pendingRequest.getRepositoryId(), 0, bsession, session);
						}						
					}
					
					BpendingRequestDetail detail;
					getLogger().fine("requestDetailList.size() = " + requestDetailList.size() + 
							" itemId = " + itemId);
					
					// Each detail's attribute set is always replaced. A non-system user without
					// item access gets an empty set rather than the stored attributes.
					for (int i = 0; i < requestDetailList.size(); i ++)
					{
						detail = requestDetailList.get(i);
						
						searchCriteriaList = new ArrayList<SearchCriteria>();
						searchCriteria = new SearchCriteria("bpendingRequestDetail.pendingRequestDetailId", "=", detail.getPendingRequestDetailId());
						searchCriteriaList.add(searchCriteria);
						requestAttrList = DataAccessHelper.executeQuery(bsession,	session, new BpendingRequestAttr(), searchCriteriaList, null);

						if (requestAttrList != null && requestAttrList.size() > 0)
						{
							HashSet<BpendingRequestAttr> pendingRequestAttrs = new HashSet<BpendingRequestAttr>();
							if (isSystemUser)
							{
								pendingRequestAttrs.addAll(requestAttrList);
							}
							else if (hasAccessToItemFlag)
							{
								// keep only attributes the user may see
								for (BpendingRequestAttr pdAttr: requestAttrList)
								{
									// A null security map keeps every attribute. Otherwise only
									// attributes whose format attribute id is a key in the map are
									// kept.
									if (attrSecurityMap != null && !attrSecurityMap.containsKey(pdAttr.getBformatAttr().getFormatAttrId()))
									{
										continue;
									}
									pendingRequestAttrs.add(pdAttr);
								}
							}
							
							detail.setBpendingRequestAttrs(pendingRequestAttrs);
						}
						else
						{
							detail.setBpendingRequestAttrs(new HashSet<BpendingRequestAttr>());
						}
					}									
				
					// Collecting into a HashSet drops details that compare equal.
					HashSet<BpendingRequestDetail> pendingRequestDetails = new HashSet<BpendingRequestDetail>();
					pendingRequestDetails.addAll(requestDetailList);			
					pendingRequest.setBpendingRequestDetails(pendingRequestDetails);
					
					// Repo links are loaded only when details exist. In the empty branch below,
					// the request's repos are left as they were.
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
					searchCriteriaList.add(searchCriteria);
					List<BpendingRequestRepo> requestRepoList = DataAccessHelper.executeQuery(bsession,	session, new BpendingRequestRepo(), searchCriteriaList, null);
					HashSet<BpendingRequestRepo> pendingRequestRepos = new HashSet<BpendingRequestRepo>();
					pendingRequestRepos.addAll(requestRepoList);
					pendingRequest.setBpendingRequestRepos(pendingRequestRepos);					
				}
				else
				{
					pendingRequest.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>());
				}
				
				// Commit comes after every query so that all reads share one transaction. A
				// failure before this point goes to handleSessionException instead.
				DataAccessHelper.commitHibernateTrx(trx);
			}			
		}
		catch (Exception e)
		{
			getLogger().severe(e);
			try
			{
				DataAccessHelper.handleSessionException(trx);			
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
		}	
		finally
		{
			try
			{
				// customConnection is still null if itemId was null or its constructor failed.
				if (customConnection != null)
				{
					customConnection.closeIfLocal();				
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}	
		}
	}	
	

	/**
	 * Same as the full overload with no name filter.
	 */
	public PagedArrayList<PendingRequestRepositoryObject> getPagedPendingRequestRepositoryList(Long repoId, OrderedHashMap<Long, BformatAttr> hm,
			Long status, Long hasError, Date effectiveFromDate, Date effectiveToDate, Date expirationFromDate, Date expirationToDate, Long who,
			Date lastUpdatedFromDate, Date lastUpdatedToDate, Long itemId,  Long formatAttrId, Long savedSetId, Long searchAttrId, 
			Long operator, String searchValue, Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession) throws Exception
	{
		String nameFilter = null;
		return getPagedPendingRequestRepositoryList(repoId, hm, status, hasError, effectiveFromDate, effectiveToDate, expirationFromDate, expirationToDate, 
				who, lastUpdatedFromDate, lastUpdatedToDate, itemId,  formatAttrId, savedSetId, searchAttrId, 
				operator, searchValue, currentPage, rowsPerPage, 
				sortBy, sortAsc, nameFilter, bsession);
	}

}
