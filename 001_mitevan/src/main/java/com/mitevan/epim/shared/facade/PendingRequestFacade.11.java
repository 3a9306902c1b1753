package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Updates and deletes pending requests, their details, attributes and repository links; the first
 * method works through Hibernate, the rest through JDBC statements on one connection.
 */
public class PendingRequestFacade extends BaseFacade
{
	private SessionFactory factory;

	/**
	 * Sets status values on a request and on its selected details in one Hibernate transaction,
	 * and returns the request, or null when nothing was done.
	 */
	public BpendingRequest updatePendingRequestAndDetailStatus(
		BpendingRequest pendingRequest, HashMap<Long,?> detailIds,
		Long requestStaus, Long approvalRequired, Long approvalInd,
		Long appliedStatusCode, Bsession bsession) throws CatalogException
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			// A null return means nothing was updated: either no request was given or every value
			// to set is null.
			if (pendingRequest == null)
			{
				return(null);
			}
			// Only proceed when at least one value is to be set
			boolean doWork = false;
			if(requestStaus != null)
			{
				doWork = true;
			}
			if(approvalRequired != null)
			{
				doWork = true;
			}
			if(approvalInd != null)
			{
				doWork = true;
			}
			if(appliedStatusCode != null)
			{
				doWork = true;
			}
			if(doWork == false)
			{
				return(null);
			}

			getLogger().log(Level.INFO,
				"Enter - pendingRequest: "+pendingRequest.getName());
			trx = session.beginTransaction();

			// Do the request detail level updates
			if(approvalInd != null || appliedStatusCode != null)
			{
				Set<BpendingRequestDetail> requestDetailSet = pendingRequest.getBpendingRequestDetails();
				// A null or empty detail set skips the detail updates, but the request itself is
				// still updated below.
				if(requestDetailSet != null && requestDetailSet.size() != 0)
				{
					Iterator<BpendingRequestDetail> iter = requestDetailSet.iterator();
					while(iter.hasNext())
					{
						BpendingRequestDetail requestDetail = iter.next();
						Long prdId = (requestDetail!=null)?requestDetail.getPendingRequestDetailId():null;
						// A null detailIds map means every detail is updated; otherwise only
						// details whose id is a key in it, and the map values are never read.
						if(requestDetail != null && prdId != null && (detailIds == null || detailIds.containsKey(prdId)))
						{
							if(approvalInd != null)
							{
								requestDetail.setApprovalInd(approvalInd);
							}
							if(appliedStatusCode != null)
							{
								requestDetail.setAppliedStatusCode(appliedStatusCode);
							}
							// The back reference to the request is set before each detail is
							// saved.
							requestDetail.setBpendingRequest(pendingRequest);
							session.update(requestDetail);
						}
					}
				}
			}

			// Do the request level updates ....
			if(approvalRequired != null)
			{
				pendingRequest.setApprovalRequiredInd(approvalRequired);
			}
			if(requestStaus != null)
			{
				pendingRequest.setRequestStatus(requestStaus);
			}
			// The request is saved even when only detail-level values were given.
			session.update(pendingRequest);
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			try
            {
	            DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
	        	getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
			// CatalogException passes through unchanged; anything else is wrapped with the request
			// name as its message argument.
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (pendingRequest==null)?"":pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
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
			catch (Exception e1)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: "+e1.getMessage());
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (pendingRequest==null)?"":pendingRequest.getName();
				// A throw here replaces any exception already propagating from the try or catch.
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e1, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return(pendingRequest);
	}

	/**
	 * Sets status values by SQL for each detail id in the list, at the detail level, at the parent
	 * request level, or both.
	 */
	public void updatePendingRequestAndDetailStatus(
		ArrayList<Long> prDetailList,
		Long requestStaus, Long approvalRequired, Long approvalInd,
		Long appliedStatusCode, Bsession bsession) throws Exception
	{
		CustomDbConnection customConnection = null;
		PreparedStatement st1 = null;	// For request detail level
		PreparedStatement st2 = null;	// For request level
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// A null or empty list returns without doing anything.
			if (prDetailList == null || prDetailList.size() == 0)
			{
				return;
			}

			boolean detailLevel = false, requestLevel = false;

			// Build the SQLs
			String sqlPrd = "UPDATE B_PENDING_REQUEST_DETAIL SET ";
			String sqlPr = "UPDATE B_PENDING_REQUEST SET ";

			// Build the request level SQL
			if(requestStaus != null)
			{
				sqlPr += "REQUEST_STATUS=? ";
				requestLevel = true;
			}
			if(approvalRequired != null)
			{
				if(requestLevel == true)
				{
					sqlPr += ", ";
				}
				sqlPr += "APPROVAL_REQUIRED_IND=? ";
				requestLevel = true;
			}
			// The request update is keyed by detail id through the join, so each detail id updates
			// its parent request; several ids under one request repeat that update.
			sqlPr += "FROM B_PENDING_REQUEST_DETAIL AS prd "
				+ "INNER JOIN B_PENDING_REQUEST as pr "
				+ "ON prd.PENDING_REQUEST_ID = pr.PENDING_REQUEST_ID "
				+ "WHERE (prd.PENDING_REQUEST_DETAIL_ID = ?)";

			// Build the detail level SQL
			if(approvalInd != null)
			{
				sqlPrd += "APPROVAL_IND=? ";
				detailLevel = true;
			}
			if(appliedStatusCode != null)
			{
				if(detailLevel == true)
				{
					sqlPrd += ", ";
				}
				sqlPrd += "APPLIED_STATUS_CODE=? ";
				detailLevel = true;
			}
			sqlPrd += "WHERE PENDING_REQUEST_DETAIL_ID=?";

			// Short circuit it if nothing to do ....
			if(!detailLevel && !requestLevel)
			{
				return;
			}

			// Prepare the Statement objects
			if(detailLevel == true)
			{
				getLogger().log(Level.INFO, "prdSQL="+sqlPrd);
				st1 = conn.prepareStatement(sqlPrd);
			}
			if(requestLevel == true)
			{
				getLogger().log(Level.INFO, "prSQL="+sqlPr);
				st2 = conn.prepareStatement(sqlPr);
			}

			Iterator iterator = prDetailList.iterator();
			while(iterator.hasNext())
			{
				// Elements must be Long, since the raw iterator is cast.
				Long prdId = (Long)iterator.next();
				if(detailLevel == true && st1 != null)
				{
					// Parameter indexes must follow the order of the SET columns. Example: with
					// both values set they take 1 and 2 and the detail id takes 3; with only the
					// applied status code set, that takes 1 and the id takes 2.
					int parameterIndex1 = 1;
					if(approvalInd != null)
					{
						st1.setLong(parameterIndex1++, approvalInd.longValue());
					}
					if(appliedStatusCode != null)
					{
						st1.setLong(parameterIndex1++, appliedStatusCode.longValue());
					}
					st1.setLong(parameterIndex1++, prdId.longValue());
					st1.executeUpdate();
				}
				if(requestLevel == true && st2 != null)
				{
					// Same ordering rule for the request statement: status, then approval
					// required, then the detail id.
					int parameterIndex2 = 1;
					if(requestStaus != null)
					{
						st2.setLong(parameterIndex2++, requestStaus.longValue());
					}
					if(approvalRequired != null)
					{
						st2.setLong(parameterIndex2++, approvalRequired.longValue());
					}
					st2.setLong(parameterIndex2++, prdId.longValue());
					st2.executeUpdate();
				}
			}

			// Closed here on success; the finally block closes them again, which has no effect on
			// a statement already closed.
			if(detailLevel == true && st1 != null)
			{
				st1.close();
			}
			if(requestLevel == true && st2 != null)
			{
				st2.close();
			}

			// One commit after all rows, so the updates for the whole list go in together.
			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (prDetailList==null)?"":prDetailList.toString();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			if(st1 != null)
			{
				try
				{
					st1.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2 != null)
			{
				try
				{
					st2.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception e)
			{
				// ignore exceptions at this point
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Deletes the attributes, details and repository links tied to a repository, then every linked
	 * request left without details.
	 */
	public void deletePendingRequestByRepositoryId(
		Long repoId, Bsession bsession) throws Exception
	{
		CustomDbConnection customConnection = null;
		PreparedStatement st1 = null;	// Prepared Request Detail Attr
		PreparedStatement st2 = null;	// Prepared Request Detail
		PreparedStatement st2a = null;	// Prepared Request Repo
		PreparedStatement st3 = null;	// Prepared Request
		ResultSet rs = null;
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (repoId == null)
			{
				return;
			}

			String sqlPra = "DELETE FROM pra "
				+ "FROM B_PENDING_REQUEST_DETAIL AS prd "
				+ "INNER JOIN B_PENDING_REQUEST_ATTR AS pra "
				+ "ON prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID "
				+ "WHERE prd.PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID "
				+ "from B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
				+ "where prd.item_id = mri.item_id "
				+ "and mri.repository_id = ?)";

			// PostgreSQL has no DELETE ... FROM join form, so the join is written with USING
			// instead; the bound parameter stays at index 1.
			if(DataAccessHelper.isPostgreSQL)
			{
				sqlPra = "DELETE FROM B_PENDING_REQUEST_ATTR AS pra "
				+ "USING B_PENDING_REQUEST_DETAIL AS prd "
				+ "WHERE prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID "
				+ "AND prd.PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID "
				+ "from B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
				+ "where prd.item_id = mri.item_id "
				+ "and mri.repository_id = ?)";
			}

			// Removes every detail of any request that has at least one detail on an item in this
			// repository, not only the details for this repository's items.
			String sqlPrd = "DELETE FROM B_PENDING_REQUEST_DETAIL "
				+ "WHERE pending_request_id in (select prd.pending_request_id "
				+ "from b_pending_request_detail prd, b_master_repository_item mri "
				+ "where prd.item_id = mri.item_id "
				+ "and mri.repository_id=?)";

			String sqlPrr1 = "SELECT pending_request_id "
		    		+ "FROM B_PENDING_REQUEST_REPO "
		    		+ "WHERE master_repository_id=?";

			String sqlPrr2 = "DELETE FROM B_PENDING_REQUEST_REPO "
				+ "WHERE master_repository_id=?";

			// Request ids are read before the repository links are deleted, since those link rows
			// are the only source of the ids used by the last step.
			st2a = conn.prepareStatement(sqlPrr1);
			st2a.setLong(1, repoId.longValue());
			rs = st2a.executeQuery();
			long prId = 0;
			ArrayList<Long> prList = new ArrayList<Long>();
			while(rs.next())
			{
				prId = rs.getLong(1);
				prList.add(new Long(prId));
			}
			rs.close();
			st2a.close();

			// Attributes go before details because this delete finds its rows through the detail
			// table; with the details gone it would match nothing.
			st1 = conn.prepareStatement(sqlPra);
			st2 = conn.prepareStatement(sqlPrd);

			st1.setLong(1, repoId.longValue());
			st2.setLong(1, repoId.longValue());

			st1.executeUpdate();
			st2.executeUpdate();

			st1.close();
			st2.close();

			st2a = conn.prepareStatement(sqlPrr2);
			st2a.setLong(1, repoId.longValue());
			st2a.executeUpdate();
			st2a.close();

			// A request is removed only once none of its details remain; its id is bound to both
			// placeholders.
			String sqlPr = "DELETE FROM B_PENDING_REQUEST "
				+ "WHERE PENDING_REQUEST_ID = ? AND NOT EXISTS "
				+ "(SELECT 1 FROM B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_ID = ?) ";

			st3 = conn.prepareStatement(sqlPr);
			Iterator<Long> iter = prList.iterator();
			while(iter.hasNext())
			{
				Long prId2 = iter.next();
				st3.setLong(1, prId2.longValue());
				st3.setLong(2, prId2.longValue());
				st3.executeUpdate();
			}
			st3.close();

			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (repoId==null)?"":repoId.toString();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st1 != null)
			{
				try
				{
					st1.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2 != null)
			{
				try
				{
					st2.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2a != null)
			{
				try
				{
					st2a.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st3 != null)
			{
				try
				{
					st3.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception e)
			{
				// ignore exceptions at this point
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Defaults to also removing requests left without details.
	 */
	public void deletePendingRequestByDetailIdList(ArrayList<Long> prDetailList, Bsession bsession) throws Exception
	{
		this.deletePendingRequestByDetailIdList(prDetailList, true, bsession);
	}
	/**
	 * Deletes the listed details and their attributes, then the repository links and, optionally,
	 * the requests they leave unused.
	 */
	public void deletePendingRequestByDetailIdList(
		ArrayList<Long> prDetailList, boolean deletePendingRequest,
		Bsession bsession) throws Exception
	{
		CustomDbConnection customConnection = null;
		PreparedStatement st1 = null;	// Prepared Request Detail Attr
		PreparedStatement st2 = null;	// Prepared Request Detail
		PreparedStatement st2a = null;	// Prepared Request Repo
		PreparedStatement st3 = null;	// Prepared Request
		ResultSet rs = null;
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (prDetailList == null || prDetailList.size() == 0)
			{
				return;
			}

			String sqlPra = "DELETE FROM B_PENDING_REQUEST_ATTR "
				+ "WHERE PENDING_REQUEST_DETAIL_ID = ?";

			String sqlPrr1 = "SELECT prd.pending_request_id, mri.repository_id "
	    		+ "FROM B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
	    		+ "WHERE prd.pending_request_detail_id = ? "
	    		+ "AND prd.item_id = mri.item_id";

			String sqlPrd = "DELETE FROM B_PENDING_REQUEST_DETAIL "
				+ "WHERE (PENDING_REQUEST_DETAIL_ID = ?) ";

			st1 = conn.prepareStatement(sqlPra);
			st2 = conn.prepareStatement(sqlPrd);
			st2a = conn.prepareStatement(sqlPrr1);

			HashMap<String,HashMap<String,String>> pendingRequestToRepoIdMap = new HashMap<String,HashMap<String,String>>();
			Iterator<Long> iter = prDetailList.iterator();
			while(iter.hasNext())
			{
				Long prdId = iter.next();
				st1.setLong(1, prdId.longValue());
				st1.executeUpdate();
				// The parent request and repository are read before the detail row is deleted,
				// because the lookup needs that row.
				st2a.setLong(1, prdId.longValue());
				rs = st2a.executeQuery();
				long prId = 0;
				long mrId = 0;
				// If several rows match, the last one wins; if none match, both ids stay 0 and the
				// pair 0/0 is still recorded.
				while(rs.next())
				{
					prId = rs.getLong(1);
					mrId = rs.getLong(2);
				}
				rs.close();
				boolean addToMap = false;
				// Deduplicates request/repository pairs by their string form. Example: details 11
				// and 12, both in request 5 on repository 3, leave one entry "5" -> {"3"}.
				HashMap<String,String> repoIdMap = pendingRequestToRepoIdMap.get(prId+"");
				if(repoIdMap == null)
				{
					repoIdMap = new HashMap<String,String>();
					addToMap = true;
				}
				else
				{
					if(!repoIdMap.containsKey(mrId+""))
					{
						addToMap = true;
					}
				}
				if(addToMap)
				{
					repoIdMap.put(mrId+"", mrId+"");
					pendingRequestToRepoIdMap.put(prId+"", repoIdMap);
				}
				st2.setLong(1, prdId.longValue());
				st2.executeUpdate();
			}
			st1.close();
			st2.close();
			st2a.close();

			// A repository link is removed only when no remaining detail of that request has an
			// item in that repository.
			String sqlPrr = "DELETE FROM B_PENDING_REQUEST_REPO "
				+ "WHERE (PENDING_REQUEST_ID = ? AND MASTER_REPOSITORY_ID = ?) "
				+ "and not exists (select 1 from B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
				+ "where prd.pending_request_id=? and prd.item_id=mri.item_id "
				+ "and mri.repository_id=?)";

			String sqlPr = "DELETE FROM B_PENDING_REQUEST "
				+ "WHERE PENDING_REQUEST_ID = ? AND NOT EXISTS "
				+ "(SELECT 1 FROM B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_ID = ?) ";

			try
			{
				st2a = conn.prepareStatement(sqlPrr);
				// When false, requests stay even if they have no details left; repository links
				// are still removed.
				if(deletePendingRequest)
				{
					st3 = conn.prepareStatement(sqlPr);
				}
				Iterator<String> it1 = pendingRequestToRepoIdMap.keySet().iterator();
				while(it1.hasNext())
				{
					String prId = it1.next();
					Long prIdLong = new Long(prId);
					HashMap<String,String> repoIdMap = pendingRequestToRepoIdMap.get(prId);
					Iterator<String> it2 = repoIdMap.keySet().iterator();
					while(it2.hasNext())
					{
						String mrId = it2.next();
						Long mrIdLong = new Long(mrId);
						st2a.setLong(1, prIdLong.longValue());
						st2a.setLong(2, mrIdLong.longValue());
						st2a.setLong(3, prIdLong.longValue());
						st2a.setLong(4, mrIdLong.longValue());
						st2a.executeUpdate();
					}
					if(deletePendingRequest)
					{
						st3.setLong(1, prIdLong.longValue());
						st3.setLong(2, prIdLong.longValue());
						st3.executeUpdate();
					}
				}
				st2a.close();
				if(st3 != null)
				{
					st3.close();
				}
			}
			catch(Exception e)
			{
				// Failures while removing repo links and requests are ignored
			}
			// This commit also runs when the cleanup block above failed, so the attribute and
			// detail deletes are kept.
			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (prDetailList==null)?"":prDetailList.toString();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			if(rs != null)
			{
			try
				{
					rs.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st1 != null)
			{
				try
				{
					st1.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2 != null)
			{
				try
				{
					st2.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2a != null)
			{
				try
				{
					st2a.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st3 != null)
			{
				try
				{
					st3.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception e)
			{
				// ignore exceptions at this point
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}
}
