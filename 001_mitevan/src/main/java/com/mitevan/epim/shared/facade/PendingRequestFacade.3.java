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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class PendingRequestFacade extends BaseFacade {

	private SessionFactory factory;
	private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

	private static void doDeleteRedingRequestAttrs(Long pendingRequestDetailId, 
			HashMap<Long, String> existingItemChangeToHash, 
			HashMap<Long, String> existingItemChangeBackHash,
			HashMap<Long, String> existingItemChangeToAllLangHash, 
			HashMap<Long, String> existingItemChangeBackAllLangHash,
			Session session) throws Exception {
		// Column positions in this select are read back by index below; keep the order 0 to 5 in
		// step with the casts.
		final StringBuffer sqlBuf = new StringBuffer(" select obj.pendingRequestAttrId, obj.bformatAttr.formatAttrId, " // 0, 1
				+ "obj.pendingValue, obj.revertValue, obj.pendingValueAllLanguages, obj.revertValueAllLanguages " // 2, 3, 4, 5
				+ "from BpendingRequestAttr as obj ");

		sqlBuf.append(" where obj.bpendingRequestDetail.pendingRequestDetailId = :obj_pendingRequestDetailId ");

		final Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_pendingRequestDetailId", pendingRequestDetailId);

		final List<?> prAttrInfoList = query.list();
		if (prAttrInfoList != null && prAttrInfoList.size() > 0) {
			final Iterator<?> iter = prAttrInfoList.iterator();

			Long prAttrId = null;
			BpendingRequestAttr prAttr = null;
			// Deletion needs only the primary key, so each row is deleted through a new object
			// carrying its id plus one shared detail and one shared format attribute.
			final BpendingRequestDetail prDetailObj = new BpendingRequestDetail();
			prDetailObj.setPendingRequestDetailId(pendingRequestDetailId);
			final BformatAttr tmpAttr = new BformatAttr();
			Long formatAttrId = null;
			tmpAttr.setFormatAttrId(new Long(1L));
			Object[] objs = null;
			String pendingValue = "";
			String revertValue = "";
			String pendingValueAllLanguages = "";
			String revertValueAllLanguages = "";

			while (iter.hasNext()) {
				objs = (Object[]) iter.next();

				prAttrId = (Long) objs[0];
				formatAttrId = (Long) objs[1];
				pendingValue = (String) objs[2];
				revertValue = (String) objs[3];
				pendingValueAllLanguages = (String) objs[4];
				revertValueAllLanguages = (String) objs[5];

				prAttr = new BpendingRequestAttr();
				prAttr.setPendingRequestAttrId(prAttrId);
				prAttr.setBpendingRequestDetail(prDetailObj);
				prAttr.setBformatAttr(tmpAttr);

				session.delete(prAttr);
				// Only the first map is null-checked; a caller passing it must pass all four.
				// Keyed by format attribute id, so if two rows share one, the later row's values
				// win.
				if (existingItemChangeToHash != null) {
					existingItemChangeToHash.put(formatAttrId, pendingValue);
					existingItemChangeBackHash.put(formatAttrId, revertValue);
					existingItemChangeToAllLangHash.put(formatAttrId, pendingValueAllLanguages);
					existingItemChangeBackAllLangHash.put(formatAttrId, revertValueAllLanguages);
				}
			}
		}
	}

	/**
	 * Defaults delEmptyPendingRequest to true, so the request itself goes once it has no details
	 * left.
	 */
	public boolean deletePendingRequestDetailsByItemIds(Long pendingRequestId, ArrayList<Long> itemIdList, Bsession bsession) throws Exception {
		final boolean delEmptyPendingRequest = true;
		return deletePendingRequestDetailsByItemIds(pendingRequestId, itemIdList, delEmptyPendingRequest, bsession);
	}

	/**
	 * A null or empty itemIdList removes every detail of the request. Returns false for a null or
	 * negative id or an unknown request, true once the transaction commits.
	 */
	public boolean deletePendingRequestDetailsByItemIds(Long pendingRequestId, ArrayList<Long> itemIdList, boolean delEmptyPendingRequest, Bsession bsession)
			throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();

			getLogger().log(Level.INFO, new StringBuilder("Enter - pendingRequestId: ").append(pendingRequestId).toString());

			// Checked before any transaction is begun, so this early return has nothing to roll
			// back.
			if (pendingRequestId == null || pendingRequestId < 0) {
				getLogger().log(Level.INFO, "Invalid pendingRequestId.");
				return (false);
			}

			trx = session.beginTransaction();

			final BpendingRequest request = getPendingRequestById(pendingRequestId, true, false, null, bsession);

			if (request == null) {
				getLogger().log(Level.INFO, new StringBuilder("No pending request found foe the specified pendingRequestId: ").append(pendingRequestId).toString());
				return (false);
			}

			boolean deletePendingRequestFlag = false;

			if (request.getBpendingRequestDetails().size() > 0) {
				final HashSet<Long> itemIdSet = new HashSet<Long>();
				boolean deleteAllPendingRequestDetailFlag = false;
				if (itemIdList != null && itemIdList.size() > 0) {
					Long itemId = null;
					final Iterator<Long> itemIdListIterator = itemIdList.iterator();
					while (itemIdListIterator.hasNext()) {
						itemId = itemIdListIterator.next();
						itemIdSet.add(itemId);
					}
				} else {
					deleteAllPendingRequestDetailFlag = true;
				}

				BpendingRequestDetail prDetail = null;
				final Iterator<BpendingRequestDetail> prDetailIterator = request.getBpendingRequestDetails().iterator();

				int deleteCount = 0;
				while (prDetailIterator.hasNext()) {
					prDetail = prDetailIterator.next();
					final Long itemId = prDetail.getItemId();

					if (deleteAllPendingRequestDetailFlag || itemIdSet.contains(itemId)) {
						deleteCount++;

						// These attribute rows are removed over the separate JDBC connection and
						// committed at once, apart from the Hibernate transaction. A later
						// rollback in the catch block does not bring them back.
						String sql = "DELETE from B_PENDING_REQUEST_ATTR WHERE PENDING_REQUEST_DETAIL_ID = ?";
						st = conn.prepareStatement(sql);
						st.setLong(1, prDetail.getPendingRequestDetailId());
						st.execute();
						conn.commit();
						
						// The detail is deleted only after its attribute rows, since those rows
						// point at it by PENDING_REQUEST_DETAIL_ID.
						session.delete(prDetail);
					}
				}
				// Equal counts mean every loaded detail was deleted, so the request is now empty.
				// A request that had no details counts as empty as well.
				if (deleteCount == request.getBpendingRequestDetails().size()) {
					deletePendingRequestFlag = true;
				}
			} else {
				deletePendingRequestFlag = true;
			}

			if (deletePendingRequestFlag && delEmptyPendingRequest) {
				// Repository rows refer to the request, so they are deleted before it. If the
				// collection is null, the rows are removed by query instead.
				Set<BpendingRequestRepo> reqRepos = request.getBpendingRequestRepos();
				if (reqRepos != null) {
					final Iterator<BpendingRequestRepo> reqRepoIter = reqRepos.iterator();
					while (reqRepoIter.hasNext()) {
						BpendingRequestRepo pendingRequestRepo = reqRepoIter.next();
						session.delete(pendingRequestRepo);
					}
				} else {
					DataAccessHelper.sessionDelete(session, "from BpendingRequestRepo pa where pa.bpendingRequest.pendingRequestId", "id", request.getPendingRequestId());
				}
				session.delete(request);

			}

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			// The cause is logged, the transaction is handed to handleSessionException, and the
			// failure is rethrown as a CatalogException carrying the request id.
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}

			final Object[] vargs = { pendingRequestId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.deletePendingRequest", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				getLogger().severe(e);
				final Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "admin.facade.error.deletePendingRequest", vargs, e, bsession);
			}
			try {
				if (st != null){
					st.close();
				}
			} catch (Exception ee){	}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ee) {
			}
		}

		return (true);
	}

	/**
	 * Same as the item-id variant but matches on detail id, and always deletes the request once it
	 * has no details. A null or empty detailIdList removes all details.
	 */
	public boolean deletePendingRequestDetailsBydetailIds(Long pendingRequestId, ArrayList<Long> detailIdList, Bsession bsession) throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();

			getLogger().log(Level.INFO, new StringBuilder("Enter - pendingRequestId: ").append(pendingRequestId).toString());

			if (pendingRequestId == null || pendingRequestId < 0) {
				getLogger().log(Level.INFO, "Invalid pendingRequestId.");
				return (false);
			}

			trx = session.beginTransaction();

			final BpendingRequest request = getPendingRequestById(pendingRequestId, true, false, null, bsession);

			if (request == null) {
				getLogger().log(Level.INFO, new StringBuilder("No pending request found for the specified pendingRequestId: ").append(pendingRequestId).toString());
				return (false);
			}

			boolean deletePendingRequestFlag = false;

			if (request.getBpendingRequestDetails() != null && request.getBpendingRequestDetails().size() > 0) {
				final HashSet<Long> detailIdSet = new HashSet<Long>();
				boolean deleteAllPendingRequestDetailFlag = false;
				if (detailIdList != null && detailIdList.size() > 0) {
					Long detailId = null;
					final Iterator<Long> detailIdListIterator = detailIdList.iterator();
					while (detailIdListIterator.hasNext()) {
						detailId = detailIdListIterator.next();
						detailIdSet.add(detailId);
					}
				} else {
					deleteAllPendingRequestDetailFlag = true;
				}

				BpendingRequestDetail prDetail = null;
				final Iterator<BpendingRequestDetail> prDetailIterator = request.getBpendingRequestDetails().iterator();

				// The size is taken before any deletes so the later comparison uses the original
				// number of details.
				final int requestDetailCount = request.getBpendingRequestDetails().size();
				int deleteCount = 0;
				while (prDetailIterator.hasNext()) {
					prDetail = prDetailIterator.next();
					final Long detailId = prDetail.getPendingRequestDetailId();

					if (deleteAllPendingRequestDetailFlag || detailIdSet.contains(detailId)) {
						deleteCount++;

						// Here attributes go through the Hibernate session in the same transaction
						// as the detail, so a rollback covers them too.
						Set<BpendingRequestAttr> reqAttrs = prDetail.getBpendingRequestAttrs();
						if (reqAttrs != null) {
							final Iterator<BpendingRequestAttr> reqAttrIter = reqAttrs.iterator();
							while (reqAttrIter.hasNext()) {
								BpendingRequestAttr pendingRequestAttr = reqAttrIter.next();
								session.delete(pendingRequestAttr);
							}
						} else {
							DataAccessHelper.sessionDelete(session, "from BpendingRequestAttr pa where pa.bpendingRequestDetail.pendingRequestDetailId", "id", prDetail.getPendingRequestDetailId());
						}
						DataAccessHelper.sessionDelete(session, "from BpendingRequestDetail pd where pd.pendingRequestDetailId", "id", prDetail.getPendingRequestDetailId());
					}
				}
				if (deleteCount == requestDetailCount) {
					deletePendingRequestFlag = true;
				}
			} else {
				deletePendingRequestFlag = true;
			}

			if (deletePendingRequestFlag) {
				Set<BpendingRequestRepo> reqRepos = request.getBpendingRequestRepos();
				if (reqRepos != null) {
					final Iterator<BpendingRequestRepo> reqRepoIter = reqRepos.iterator();
					while (reqRepoIter.hasNext()) {
						BpendingRequestRepo pendingRequestRepo = reqRepoIter.next();
						session.delete(pendingRequestRepo);
					}
				} else {
					DataAccessHelper.sessionDelete(session, "from BpendingRequestRepo pa where pa.bpendingRequest.pendingRequestId", "id", request.getPendingRequestId());
				}
				session.delete(request);
			}

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}

			final Object[] vargs = { pendingRequestId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.deletePendingRequest", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				getLogger().severe(e);
				final Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "admin.facade.error.deletePendingRequest", vargs, e, bsession);
			}
		}

		return (true);
	}

	/**
	 * Passing null maps means the removed attribute values are not kept anywhere.
	 */
	private static void doDeleteRedingRequestDetailAndAttrs(Long pendingRequestId, Long itemId, Session session) throws Exception {
		final HashMap<Long, String> existingItemChangeToHash = null;
		final HashMap<Long, String> existingItemChangeBackHash = null;
		final HashMap<Long, String> existingItemChangeToAllLangHash = null;
		final HashMap<Long, String> existingItemChangeBackAllLangHash = null;

		doDeleteRedingRequestDetailAndAttrs(pendingRequestId, itemId, existingItemChangeToHash, existingItemChangeBackHash, existingItemChangeToAllLangHash,
				existingItemChangeBackAllLangHash, session);
	}

	/**
	 * Deletes every detail of the request for this item, each after its attribute rows. When the
	 * maps are given, they collect the old pending and revert values keyed by format attribute id.
	 */
	private static void doDeleteRedingRequestDetailAndAttrs(Long pendingRequestId, Long itemId, 
			HashMap<Long, String> existingItemChangeToHash, HashMap<Long, String> existingItemChangeBackHash,
			HashMap<Long, String> existingItemChangeToAllLangHash, HashMap<Long, String> existingItemChangeBackAllLangHash, Session session) throws Exception {
		final StringBuffer sqlBuf = new StringBuffer(" select obj.pendingRequestDetailId from BpendingRequestDetail as obj ");

		sqlBuf.append(" where obj.bpendingRequest.pendingRequestId = :obj_pendingRequestId ");
		sqlBuf.append(" and obj.itemId = :obj_itemId ");

		final Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_pendingRequestId", pendingRequestId);
		query.setParameter("obj_itemId", itemId);

		final List<?> prDetailIdList = query.list();
		if (prDetailIdList != null && prDetailIdList.size() > 0) {
			final Iterator<?> iter = prDetailIdList.iterator();

			Long prDetailId = null;
			BpendingRequestDetail prDetail = null;
			final BpendingRequest prObj = new BpendingRequest();
			prObj.setPendingRequestId(pendingRequestId);
			while (iter.hasNext()) {
				prDetailId = (Long) iter.next();

				// Attributes first, because they reference the detail being deleted.
				doDeleteRedingRequestAttrs(prDetailId, existingItemChangeToHash, existingItemChangeBackHash, existingItemChangeToAllLangHash,
						existingItemChangeBackAllLangHash, session);

				prDetail = new BpendingRequestDetail();
				prDetail.setPendingRequestDetailId(prDetailId);
				prDetail.setBpendingRequest(prObj);
				prDetail.setItemId(itemId);

				session.delete(prDetail);
			}
		}
	}

	/**
	 * Bulk-deletes the request's repository rows, then returns what was linked before so the links
	 * can be recreated. The loaded collection wins. Without one, a repositoryId on the request
	 * yields a single-entry list. Returns null when neither exists.
	 */
	private List<BpendingRequestRepo> deleteExistingPendingRequestRepos(BpendingRequest pendingRequest, Session session, Bsession bsession) throws Exception {
		DataAccessHelper.sessionDelete(session, "from BpendingRequestRepo prr where prr.bpendingRequest.pendingRequestId", "id", pendingRequest.getPendingRequestId());

		List<BpendingRequestRepo> pendingRequestRepoList = null;
		if (pendingRequest != null) {
			if (pendingRequest.getBpendingRequestRepos() != null && pendingRequest.getBpendingRequestRepos().size() > 0) {
				pendingRequestRepoList = new ArrayList<BpendingRequestRepo>();
				final Iterator<BpendingRequestRepo> iter = pendingRequest.getBpendingRequestRepos().iterator();
				while (iter.hasNext()) {
					pendingRequestRepoList.add(iter.next());
				}
			} else if (pendingRequest.getRepositoryId() != null) {
				pendingRequestRepoList = new ArrayList<BpendingRequestRepo>();
				final BpendingRequestRepo prr = new BpendingRequestRepo();
				final BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
				prr.setBmasterRepository(mr);
				pendingRequestRepoList.add(prr);
			}
		}

		// Clears the in-memory collection to match the rows just deleted.
		pendingRequest.setBpendingRequestRepos(new HashSet<BpendingRequestRepo>());
		return (pendingRequestRepoList);
	}

	/**
	 * Recreates rows for the repositories returned by deleteExistingPendingRequestRepos, then adds
	 * rows for ids in repoList that are not already present. repoList must not be null. Entries
	 * lacking a master repository id are dropped.
	 */
	private void addExistingPendingRequestRepos(List<BpendingRequestRepo> pendingRequestRepoList, BpendingRequest pendingRequest, ArrayList<Long> repoList, Session session)
			throws Exception {
		final List<BpendingRequestRepo> resultList = new ArrayList<BpendingRequestRepo>();

		// Used only as a set of repository ids already re-added. For example, old repositories {3,
		// 5} and repoList [5, 7] give rows for 3, 5 and 7.
		final HashMap<Long, Long> existingRepoIdMap = new HashMap<Long, Long>();
		if (pendingRequestRepoList != null) {
			final Iterator<BpendingRequestRepo> iter = pendingRequestRepoList.iterator();
			while (iter.hasNext()) {
				// New objects are built rather than reusing the old ones, because the old rows
				// were already deleted in this session.
				final BpendingRequestRepo prr = new BpendingRequestRepo();
				final BpendingRequestRepo oldprr = iter.next();

				if (oldprr != null && oldprr.getBmasterRepository() != null && oldprr.getBmasterRepository().getMasterRepositoryId() != null) {
					final Long oldprrRepoId = oldprr.getBmasterRepository().getRepositoryId();

					existingRepoIdMap.put(oldprrRepoId, oldprrRepoId);

					prr.setBpendingRequest(new BpendingRequest());
					prr.getBpendingRequest().setPendingRequestId(pendingRequest.getPendingRequestId());
					prr.setBmasterRepository(new BmasterRepository());
					prr.getBmasterRepository().setMasterRepositoryId(oldprrRepoId);

					session.saveOrUpdate(prr);
					resultList.add(prr);
				}
			}
		}

		final Iterator<Long> repoIter = repoList.iterator();
		while (repoIter.hasNext()) {
			final Long repoId = repoIter.next();
			final Long existingRepoId = existingRepoIdMap.get(repoId);

			if (existingRepoId == null) {
				final BpendingRequestRepo prr = new BpendingRequestRepo();
				prr.setBpendingRequest(new BpendingRequest());
				prr.getBpendingRequest().setPendingRequestId(pendingRequest.getPendingRequestId());
				prr.setBmasterRepository(new BmasterRepository());
				prr.getBmasterRepository().setMasterRepositoryId(repoId);

				resultList.add(prr);
				session.saveOrUpdate(prr);
			}
		}

		// The request's collection is replaced by exactly the rows saved above.
		final Set<BpendingRequestRepo> pendingRequestRepoSet = new HashSet<BpendingRequestRepo>();
		pendingRequestRepoSet.addAll(resultList);
		pendingRequest.setBpendingRequestRepos(pendingRequestRepoSet);
	}

}
