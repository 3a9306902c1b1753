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
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Stages pending attribute changes for repository items as one request row, one detail row per
 * item and one attr row per changed format attribute, all saved in a single Hibernate transaction.
 */
public class PendingRequestFacade  extends BaseFacade
{
	private SessionFactory factory = null;
	/**
	 * One instance, shared by every facade instance because the field is static.
	 */
	private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	
	
	/**
	 * save the pending value to staging area.
	 * 
	 * @throws CatalogException
	 */
	public BpendingRequest storePendingRequest(BpendingRequest pendingRequest, List<CustomRepositoryItem> itemList, HashMap<BformatAttr, String> changeToHash, HashMap<BformatAttr, String> changeBackHash, List<Long> retPendingRequestDetailIdList, Bsession bsession) throws CatalogException
	{
		// The item list must be non-empty and every item editable; a null request yields null, and
		// any failure rolls back everything saved in this call.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try
		{
			// The connection and session are opened before the null check, so the early return
			// still goes through the finally block that closes them.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pendingRequest == null)
			{
				return null;
			}
			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());
			// The transaction starts only after the null check, so the early return never leaves
			// one open.
			trx = session.beginTransaction();
			boolean wfEnabled = false;
			boolean newRequest = true;
			if (itemList == null || itemList.size() == 0)
			{
				Object[] vargs = new Object[1];
				vargs[0] = pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.needValue", vargs, bsession);
			}
			String qryItemUpdate = "UPDATE B_MASTER_REPOSITORY_ITEM SET RECORD_STATE = 2  WHERE ITEM_ID=?";
			PreparedStatement recordStateUpdateStmt = conn.prepareStatement(qryItemUpdate);
			// Every item is checked before anything is written, so one non-editable item rejects
			// the whole call.
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				if (!item.getIsEditable())
				{
					// throw catalog exception
					Object[] vargs = new Object[0];
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.item.notEditable", vargs, bsession);
				}
			}
			// A null or negative id means a new request; a negative id such as -1 is reset to null
			// so saveOrUpdate inserts a row.
			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId() >= 0)
			{ // re-stage
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			}
			else
			{ // new
				pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}
			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null)
			{
				// The approval flag is raised here for both new and re-staged requests, but reset
				// to 0 only for new ones, so a re-staged request keeps its earlier value when
				// workflow is off.
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}
			if (newRequest)
			{
				// Duplicate names are checked only for new requests; a re-staged request is not
				// checked again.
				BpendingRequest oldRequest = this.getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null)
				{
					// throw catalog exception
					Object[] vargs = new Object[1];
					vargs[0] = pendingRequest.getName();
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				// Status is 0 by default and 1 when the workflow approval path applies.
				pendingRequest.setRequestStatus(new Long(0));
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setRequestStatus(new Long(1));
				}
				else
				{
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}
			// Repo links are removed before the request is saved and re-added after it from the
			// current items' repository ids.
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest, session, bsession);
			if (newRequest)
			{
				// The pre-save function runs only for new requests and always before the request
				// is first saved.
				invokePendingRequestPreSaveFunction(pendingRequest, itemList, null, bsession);
			}
			session.saveOrUpdate(pendingRequest);
			ArrayList<Long> repoList = getRepoIdList(itemList);
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session); // re-add the repos to the request
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				if (!newRequest)
				{
					// This runs before the new detail is saved, so what it clears for this request
					// and item never includes the detail created below.
					doDeleteRedingRequestDetailAndAttrs(pendingRequest.getPendingRequestId(), item.getItemId(), session);
				}
				BpendingRequestDetail requestDetail = new BpendingRequestDetail();
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					requestDetail.setAppliedStatusCode(new Long(1));
				}
				else
				{
					requestDetail.setAppliedStatusCode(new Long(0));
				}
				requestDetail.setBpendingRequest(pendingRequest);
				requestDetail.setItemId(item.getItemId());
				requestDetail.setApprovalInd(new Long(0));
				requestDetail.setHasErrorInd(new Long(0));
				// The detail id read below is available only after this save.
				session.save(requestDetail);
				if (retPendingRequestDetailIdList != null)
				{
					retPendingRequestDetailIdList.add(requestDetail.getPendingRequestDetailId());
				}
				// With no change map the item still gets a detail row, just no attr rows; every
				// item gets the same pending and revert values, while the all-language values are
				// fetched per item.
				if (changeToHash != null)
				{
					for (Iterator<BformatAttr> formatAttrIter = changeToHash.keySet().iterator(); formatAttrIter.hasNext();)
					{
						BformatAttr formatAttr = formatAttrIter.next();
						BpendingRequestAttr requestAttr = new BpendingRequestAttr();
						requestAttr.setBpendingRequestDetail(requestDetail);
						requestAttr.setBformatAttr(formatAttr);
						requestAttr.setPendingValue(changeToHash.get(formatAttr));
						// A key missing from changeBackHash gives a null revert value.
						requestAttr.setRevertValue(changeBackHash.get(formatAttr));
						requestAttr.setPendingValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),true));
						requestAttr.setRevertValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),false));
						session.save(requestAttr);
					}
				}
				// Only items whose state is null or 0 move to 2; items in any other state keep it.
				if (item.getRecordState() == null || item.getRecordState().longValue() == 0L)
				{ // 0 is default, existing - modified, set it to pending 
					item.setRecordState(new Long(2L));
					try
					{
						recordStateUpdateStmt.setLong(1, item.getItemId().longValue());
						recordStateUpdateStmt.execute();
					}
					catch (Exception e)
					{
					}
				}											
			}
			if (recordStateUpdateStmt != null)
			{
				try
				{
					recordStateUpdateStmt.close();
				}
				catch (Exception e)
				{
				}
			}
			// The commit comes after every item is processed, so a failure on any item undoes the
			// whole request.
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// Catalog errors pass through unchanged; any other exception is wrapped with the
			// request name.
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = new Object[1];
			// The request is never null here, because a null request returns before anything can
			// throw.
			vargs[0] = pendingRequest.getName();
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					// An exception thrown from this finally block replaces any exception already
					// propagating, and the method then returns nothing.
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[1];
				// The finally block also runs after the null early return, hence the null guard.
				vargs[0] = pendingRequest == null ? "" : pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}
	
	/**
	 * Stage pending values, keeping the attribute values already staged for the items
	 * that are not changed again.
	 * 
	 * @throws CatalogException
	 */
	public BpendingRequest storePendingRequestWithMerge(BpendingRequest pendingRequest, List<CustomRepositoryItem> itemList, HashMap<BformatAttr, String> changeToHash, HashMap<BformatAttr, String> changeBackHash, List<Long> retPendingRequestDetailIdList, Bsession bsession) throws CatalogException
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pendingRequest == null)
			{
				return null;
			}
			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());
			trx = session.beginTransaction();
			boolean wfEnabled = false;
			boolean newRequest = true;
			if (itemList == null || itemList.size() == 0)
			{
				// throw catalog exception
				Object[] vargs = new Object[1];
				vargs[0] = pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.needValue", vargs, bsession);
			}
			String qryItemUpdate = "UPDATE B_MASTER_REPOSITORY_ITEM SET RECORD_STATE = 2  WHERE ITEM_ID=?";
			PreparedStatement recordStateUpdateStmt = conn.prepareStatement(qryItemUpdate);
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				if (!item.getIsEditable())
				{
					// throw catalog exception
					Object[] vargs = new Object[0];
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.item.notEditable", vargs, bsession);
				}
			}
			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId() >= 0)
			{ // re-stage
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			}
			else
			{ // new
				pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}
			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null)
			{
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}
			if (newRequest)
			{
				// check if any duplicate request name exists
				BpendingRequest oldRequest = this.getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null)
				{
					// throw catalog exception
					Object[] vargs = new Object[1];
					vargs[0] = pendingRequest.getName();
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				pendingRequest.setRequestStatus(new Long(0));
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setRequestStatus(new Long(1));
				}
				else
				{
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest, session, bsession);
			// Unlike storePendingRequest, no pre-save function is called here.
			session.saveOrUpdate(pendingRequest);
			ArrayList<Long> repoList = getRepoIdList(itemList);
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session); // re-add the repos to the request
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				// On re-stage, the delete call fills these maps with the values previously staged
				// for this item, keyed by format attr id.
				HashMap<Long, String> existingItemChangeToHash = new HashMap<Long, String>();
				HashMap<Long, String> existingItemChangeBackHash = new HashMap<Long, String>();
				HashMap<Long, String> existingItemChangeToAllLangHash = new HashMap<Long, String>();
				HashMap<Long, String> existingItemChangeBackAllLangHash = new HashMap<Long, String>();
				if (!newRequest)
				{
					doDeleteRedingRequestDetailAndAttrs(pendingRequest.getPendingRequestId(), item.getItemId(), existingItemChangeToHash, existingItemChangeBackHash,existingItemChangeToAllLangHash,existingItemChangeBackAllLangHash, session);
				}
				BpendingRequestDetail requestDetail = new BpendingRequestDetail();
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					requestDetail.setAppliedStatusCode(new Long(1));
				}
				else
				{
					requestDetail.setAppliedStatusCode(new Long(0));
				}
				requestDetail.setBpendingRequest(pendingRequest);
				requestDetail.setItemId(item.getItemId());
				requestDetail.setApprovalInd(new Long(0));
				requestDetail.setHasErrorInd(new Long(0));
				session.save(requestDetail);
				if (retPendingRequestDetailIdList != null)
				{
					retPendingRequestDetailIdList.add(requestDetail.getPendingRequestDetailId());
				}
				// changeToHash is read without a null check here, so callers must pass a map.
				for (Iterator<BformatAttr> formatAttrIter = changeToHash.keySet().iterator(); formatAttrIter.hasNext();)
				{
					BformatAttr formatAttr = formatAttrIter.next();
					BpendingRequestAttr requestAttr = new BpendingRequestAttr();
					requestAttr.setBpendingRequestDetail(requestDetail);
					requestAttr.setBformatAttr(formatAttr);
					requestAttr.setPendingValue(changeToHash.get(formatAttr));
					requestAttr.setRevertValue(changeBackHash.get(formatAttr));
					// Value all languages
					requestAttr.setPendingValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),true));
					requestAttr.setRevertValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),false));					
					session.save(requestAttr);
					if (existingItemChangeToHash != null)
					{
						// A newly changed attribute drops its older staged value so it is not
						// saved twice.
						existingItemChangeToHash.remove(formatAttr.getFormatAttrId());
						existingItemChangeBackHash.remove(formatAttr.getFormatAttrId());
					}
				}
				// Older staged values for attributes not changed again are saved under the new
				// detail. For example, if 10 and 11 were staged and 11 and 12 are changed now, 11
				// and 12 get the new values and 10 keeps its old one.
				if (existingItemChangeToHash != null && existingItemChangeToHash.size() > 0)
				{
					Iterator<Long> fmtAttrIdIter = existingItemChangeToHash.keySet().iterator();
					Long fmtAttrId = null;
					while (fmtAttrIdIter.hasNext())
					{
						fmtAttrId = fmtAttrIdIter.next();
						BpendingRequestAttr requestAttr = new BpendingRequestAttr();
						requestAttr.setBpendingRequestDetail(requestDetail);
						// The format attr carries only its id, which is enough to link the row.
						requestAttr.setBformatAttr(new BformatAttr());
						requestAttr.getBformatAttr().setFormatAttrId(fmtAttrId);
						requestAttr.setPendingValue(existingItemChangeToHash.get(fmtAttrId));
						requestAttr.setRevertValue(existingItemChangeBackHash.get(fmtAttrId));
						// Value all languages
						requestAttr.setPendingValueAllLanguages(existingItemChangeToAllLangHash.get(fmtAttrId));
						requestAttr.setRevertValueAllLanguages(existingItemChangeBackAllLangHash.get(fmtAttrId));	
						session.save(requestAttr);
					}
				}
				if (item.getRecordState() == null || item.getRecordState().longValue() == 0L)
				{ // 0 is default, existing - modified, set it to pending 
					item.setRecordState(new Long(2L));
					try
					{
						recordStateUpdateStmt.setLong(1, item.getItemId().longValue());
						recordStateUpdateStmt.execute();
					}
					catch (Exception e)
					{
					}
				}											
			}
			if (recordStateUpdateStmt != null)
			{
				try
				{
					recordStateUpdateStmt.close();
				}
				catch (Exception e)
				{
				}
			}
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = new Object[1];
			vargs[0] = pendingRequest.getName();
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[1];
				vargs[0] = pendingRequest == null ? "" : pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}	

	/**
	 * The result has one entry per item in item order, duplicates kept; for example, three items
	 * from repository 5 give [5, 5, 5]. A null or empty list gives an empty list.
	 */
	private ArrayList<Long> getRepoIdList(List<CustomRepositoryItem> itemList) throws Exception
	{
		ArrayList<Long> retList = new ArrayList<Long>();
		if (itemList != null && itemList.size() > 0)
		{
			Iterator<CustomRepositoryItem> iter = itemList.iterator();
			while (iter.hasNext())
			{
				CustomRepositoryItem cri = iter.next();
				Long repoId = cri.getRepositoryId();
				retList.add(repoId);
			}
			return retList;
		}
		return retList;
	}
	
	/**
	 * The result has distinct repository ids for the detail map's item ids, with no guaranteed
	 * order; an empty or null map gives an empty list and runs no query.
	 */
	private ArrayList<Long> getRepoIdList(HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash) throws Exception
	{
		ArrayList<Long> retList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			if (requestDetailHash != null && requestDetailHash.size() > 0)
			{
				String itemIds = "";
				Iterator<BpendingRequestDetail> iter = requestDetailHash.keySet().iterator();
				while (iter.hasNext())
				{
					BpendingRequestDetail prd = iter.next();
					if (itemIds.length() > 0)
					{
						itemIds += ",";
					}
					// Only long values and commas go into the list, for example items 7 and 9 give
					// "7,9".
					itemIds += prd.getItemId().longValue();
				}
				// run query
				String sql = "select distinct(repository_id) from b_master_repository_item where item_id in (" + itemIds + ")";
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
				while (rs.next())
				{
					long repoId = rs.getLong(1);
					retList.add(Long.valueOf(repoId));
				}
				// These are closed again in finally; closing an already closed JDBC object has no
				// effect.
				rs.close();
				st.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// The error is rethrown after logging; the finally block still releases the
			// connection.
			throw e;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return retList;
	}
	
	
}
