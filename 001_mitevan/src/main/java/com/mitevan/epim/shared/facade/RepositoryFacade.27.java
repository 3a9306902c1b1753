package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryFacade extends BaseFacade {
	private SessionFactory factory;

	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

	/**
	 * Builds indexes on B_SNAPSHOT_<repositoryId> for the join columns of a link relationship.
	 * With several columns, one composite index is named after the link relationship. For example,
	 * repositoryId 12, linkRelId 5 and columns 101, 102 give CREATE INDEX SNAP_12_LR_5 ON
	 * B_SNAPSHOT_12 ( F_101, F_102 ). A null cols does nothing.
	 */
	private void constructSnapshotIndexes(Long linkRelId, Long repositoryId, ArrayList<BformatAttr> cols, Connection conn)
			throws Exception {
		getLogger().log(Level.FINE, new StringBuilder().append("Enter - repository ID: ").append(repositoryId).toString());

		String sql = "";
		String existsStr = "";

		// Each repeated call must not fail on an index that already exists. PostgreSQL gets IF NOT
		// EXISTS inside CREATE INDEX, SQL Server gets a sysindexes guard placed in front, and any
		// other database queries user_indexes first and creates the index only when no row comes
		// back.
		if (DataAccessHelper.isPostgreSQL) {
			existsStr = " if not exists ";
		}

		// If we have more than one join column, we must construct an index on all
		// parent columns
		if (cols != null && cols.size() > 1) {
			String multiColStr = "";
			int index = 0;

			for (Iterator<BformatAttr> colIter = cols.iterator(); colIter.hasNext();) {
				if (index > 0) {
					multiColStr += ", ";
				}
				BformatAttr col = (BformatAttr) colIter.next();
				multiColStr += "F_" + col.getFormatAttrId().intValue();
				index++;
			}

			String name = "SNAP_" + repositoryId + "_LR_" + linkRelId.intValue();
			String createSql = " CREATE INDEX " + existsStr + name + " ON " + "B_SNAPSHOT_" + repositoryId + " ( " + multiColStr
					+ " )";

			if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL) {
				if (DataAccessHelper.isSQLServer) {
					sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + name + "')";
				}

				sql += createSql;

				getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
			} else {
				// The index names are built in upper case, which matches how the dictionary stores
				// unquoted names, so the lookup by exact name finds them.
				sql = "select index_name from user_indexes where index_name='" + name + "'";

				getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
				PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				if (!rs.next()) {
					PreparedStatement stmt2 = conn.prepareStatement(createSql);
					stmt2.execute();
					stmt2.close();
				}
				rs.close();
				stmt.close();
			}
		} // else only one column in the join condition.
		else if (cols != null) {
			ProfileFacade profileFacade = ProfileFacade.getInstance();
			for (Iterator<BformatAttr> colIter = cols.iterator(); colIter.hasNext();) {
				BformatAttr col = (BformatAttr) colIter.next();
				if (!profileFacade.isFormatAttrRepoRelationalIndexColumn(repositoryId, col.getFormatAttrId())) {
					String name = "SNAP_" + repositoryId + "_" + "F_" + col.getFormatAttrId().intValue();
					String tableName = "B_SNAPSHOT_" + repositoryId;
					String fName = "F_" + col.getFormatAttrId().intValue();
					String createSql = " CREATE INDEX " + existsStr + name + " ON " + tableName + " ( " + fName + " )";

					if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL) {
						if (DataAccessHelper.isSQLServer) {
							sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + name + "') ";
						}
						sql += createSql;

						getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
						PreparedStatement stmt = conn.prepareStatement(sql);
						stmt.execute();
						stmt.close();
					} else {
						sql = "select index_name from user_indexes where index_name='" + name + "'";

						getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
						PreparedStatement stmt = conn.prepareStatement(sql);
						ResultSet rs = stmt.executeQuery();
						if (!rs.next()) {
							PreparedStatement stmt2 = conn.prepareStatement(createSql);
							stmt2.execute();
							stmt2.close();
						}
						rs.close();
						stmt.close();
					}
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Drop the snapshot indexes built on the join columns of the given link
	 * relationship for both the parent and the child repository. Errors are
	 * ignored.
	 */
	public void dropSnapshotIndexes(Long linkRelId, Long parentRepoId, Long childRepoId, Connection conn) throws Exception {
		getLogger().log(Level.FINE, new StringBuilder().append("Enter - linkRelId: ").append(linkRelId).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList<Long> parentCols = new ArrayList<Long>();
			ArrayList<Long> childCols = new ArrayList<Long>();

			String sql = "select parent_format_attr_id, child_format_attr_id from B_LINK_JOIN_CONDITION where link_relationship_id = "
					+ linkRelId.intValue();

			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();

			// Parent and child ids are added in pairs, so position i in both lists comes from the
			// same join condition row.
			while (rs.next()) {
				int parentFAId = rs.getInt(1);
				int childFAId = rs.getInt(2);

				parentCols.add(new Long(parentFAId));
				childCols.add(new Long(childFAId));
			}

			rs.close();

			// The composite index names depend only on the repository id and linkRelId, for
			// example SNAP_12_LR_5 and SNAP_30_LR_5. They must stay in step with the names built
			// in constructSnapshotIndexes.
			if (parentCols != null && parentCols.size() > 1) {
				String multiColStr = "";
				int index = 0;

				for (Iterator colIter = parentCols.iterator(); colIter.hasNext();) {
					if (index > 0) {
						multiColStr += ", ";
					}
					Long colId = (Long) colIter.next();
					multiColStr += "F_" + colId.intValue();
					index++;
				}

				String indexName = "SNAP_" + parentRepoId + "_LR_" + linkRelId.intValue();
				dropIndex(indexName, parentRepoId, stmt, conn, rs);

				multiColStr = "";
				for (Iterator colIter = childCols.iterator(); colIter.hasNext();) {
					if (index > 0) {
						multiColStr += ", ";
					}
					Long colId = (Long) colIter.next();
					multiColStr += "F_" + colId.intValue();
					index++;
				}

				indexName = "SNAP_" + childRepoId + "_LR_" + linkRelId.intValue();
				dropIndex(indexName, childRepoId, stmt, conn, rs);

			}

			// This branch runs only when there is exactly one join condition. Each side's index is
			// dropped unless that column is a relational index column of its repository, which is
			// the same test constructSnapshotIndexes uses to skip creating it. For example,
			// parentRepoId 12 with faId 101 drops SNAP_12_F_101. With no join conditions, nothing
			// is dropped.
			if (parentCols != null && parentCols.size() == 1) {
				ProfileFacade profileFacade = ProfileFacade.getInstance();
				String indexName;
				Long faId;
				faId = parentCols.get(0);
				if (!profileFacade.isFormatAttrRepoRelationalIndexColumn(parentRepoId, faId)) {
					indexName = "SNAP_" + parentRepoId + "_" + "F_" + faId.intValue();
					dropIndex(indexName, parentRepoId, stmt, conn, rs);
				}
				faId = childCols.get(0);
				if (!profileFacade.isFormatAttrRepoRelationalIndexColumn(childRepoId, faId)) {
					indexName = "SNAP_" + childRepoId + "_" + "F_" + faId.intValue();
					dropIndex(indexName, childRepoId, stmt, conn, rs);
				}
			}

		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * SQL Server needs the table.index form of DROP INDEX. PostgreSQL takes IF EXISTS, and other
	 * databases look the name up in user_indexes first.
	 */
	private void dropIndex(String indexName, Long repoId, PreparedStatement stmt, Connection conn, ResultSet rs)
			throws Exception {
		String sql;
		sql = "";
		if (DataAccessHelper.isSQLServer) {
			sql = "IF EXISTS (SELECT name FROM sysindexes where name = '" + indexName + "') DROP INDEX " + "B_SNAPSHOT_"
					+ repoId + "." + indexName;
			getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
			stmt = conn.prepareStatement(sql);
			stmt.execute();
		} else if (DataAccessHelper.isPostgreSQL) {
			sql = "drop index if exists " + indexName;
			stmt = conn.prepareStatement(sql);
			stmt.execute();
		} else {
			sql = "select index_name from user_indexes where index_name='" + indexName + "'";
			getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());

			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// The statement is replaced by DROP INDEX only when the dictionary lists the index.
			if (rs.next()) {
				sql = "drop index " + indexName;
			}
			stmt = conn.prepareStatement(sql);
			stmt.execute();
		}
	}

	/**
	 * Remove the repository links of a Link Relationship Id whose master
	 * repository is not in the given List of IDs.
	 *
	 * @param linkRelationshipId Link Relationship Id of the repository links being
	 *                           deleted
	 * @param idList             List of master repository ids whose repository
	 *                           links are kept.
	 *
	 * @return number of removed objects
	 *
	 * @exception Exception
	 */
	private static int doRemoveRepositoryLinks(Long linkRelationshipId, List<Long> idList, Session session) throws Exception {

		// A null or empty idList returns 0 without querying, because an empty NOT IN list is not
		// valid. Ids are joined as "3, 7, 9" and placed into the HQL as, for example, ...
		// linkRelationshipId = 5 AND obj.bmasterRepository.masterRepositoryId not in (3, 7, 9).
		if (idList != null && idList.size() > 0) {
			StringBuffer idBuf = new StringBuffer();
			Iterator<Long> idIterator = idList.iterator();
			Long id = null;
			while (idIterator.hasNext()) {
				id = (Long) idIterator.next();
				if (idBuf == null) {
					idBuf = new StringBuffer();
				} else if (idBuf.length() > 0) {
					idBuf.append(", ");
				}
				idBuf.append(id.toString());
			}

			StringBuffer sqlBuf = new StringBuffer(" select obj.");
			sqlBuf.append("repositoryLinkId");
			sqlBuf.append(" from ");
			sqlBuf.append("BrepositoryLink");
			sqlBuf.append(" as obj where obj.");
			sqlBuf.append("blinkRelationship");
			sqlBuf.append(".linkRelationshipId");
			sqlBuf.append(" = " + linkRelationshipId);
			sqlBuf.append(" AND obj.");
			sqlBuf.append("bmasterRepository");
			sqlBuf.append(".masterRepositoryId");
			sqlBuf.append(" not in (" + idBuf.toString() + ")");

			Query query = session.createQuery(sqlBuf.toString());
			List<?> objList = query.list();

			// The count returned is the number of ids the query found, or 0 when the list is null.
			int objListSize = 0;
			if (objList != null) {
				objListSize = objList.size();
			}

			if (objList != null && objListSize > 0) {
				Iterator<?> iterator = objList.iterator();
				Long objId = null;
				BaseValueObject delObj = null;

				while (iterator.hasNext()) {
					objId = (Long) iterator.next();
					delObj = new Bproperty();
					((Bproperty) delObj).setPropertyId(objId);
					session.delete(delObj);
				}

				return objListSize;
			} else {
				return objListSize;
			}
		}

		return 0;
	}

	/**
	 * Get detail for all Repository link child repositories for a given
	 * linkRelationshipId
	 *
	 * @exception CatalogException
	 */
	public List<BlinkChildRepository> getLinkChildRepositoryList(Long linkRelationshipId, Bsession bsession)
			throws CatalogException {
		// All calls share the one static RepositoryLinkFacade created when this class is loaded.
		return rlf_.getLinkChildRepositoryList(linkRelationshipId, bsession);
	}

	/**
	 * Get the display attributes of a link relationship, ordered by sequence
	 * number
	 *
	 * @param linkRelationshipId        - Id of the link relationship to display
	 *                                  attributes for
	 * @param isDisplayAttrsInChildRepo - Is this display info for the child on the link
	 * @return List of BlinkDisplayAttr objects
	 * @exception CatalogException
	 */
	public List<BlinkDisplayAttr> getLinkRelationshipDispayAttrList(Long linkRelationshipId, boolean isDisplayAttrsInChildRepo,
			Bsession bsession) throws CatalogException {

		getLogger().info(new StringBuilder().append("Enter - getLinkRelationshipDispayAttrList, linkRelatinoshipId = ")
				.append(linkRelationshipId).append(", DisplayAttrsInChildRepo = ").append(isDisplayAttrsInChildRepo).toString());

		List<BlinkDisplayAttr> retList = new ArrayList<BlinkDisplayAttr>();
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

		// The two branches differ only in the property path used to reach the link relationship.
		// The child side goes through blinkChildRepository, the parent side through
		// blinkRelationshipByLinkRelationshipId, and both sort by seqNum ascending.
		CustomHibernateSession chSession = null;
		try {
			// initialize persistance mechanism.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// Display attributes of the child repository are reached via blinkChildRepository
			if (isDisplayAttrsInChildRepo) {
				//Set up the search criteria

				SearchCriteria sc = new SearchCriteria("blinkChildRepository.blinkRelationship.linkRelationshipId", "=",
						linkRelationshipId);
				searchCriteriaList.add(sc);

				//Sort by sequence number
				SortCriteria sortc = new SortCriteria("seqNum");
				sortc.setAscending();
				sortCriteriaList.add(sortc);

				//Execute the Query to retrieve the display attributes.
				retList = DataAccessHelper.executeQuery(bsession, session, new BlinkDisplayAttr(), searchCriteriaList,
						sortCriteriaList);
			} else {
				//Set up the search criteria

				SearchCriteria sc = new SearchCriteria("blinkRelationshipByLinkRelationshipId.linkRelationshipId", "=",
						linkRelationshipId);
				searchCriteriaList.add(sc);

				//Sort by sequence number
				SortCriteria sortc = new SortCriteria("seqNum");
				sortc.setAscending();
				sortCriteriaList.add(sortc);

				//Execute the Query to retrieve the display attributes.
				retList = DataAccessHelper.executeQuery(bsession, session, new BlinkDisplayAttr(), searchCriteriaList,
						sortCriteriaList);

			}
		} catch (Exception e) {
			// Every failure is wrapped in a CatalogException. The session is still closed by the
			// finally block, and a failure there is only logged.
			getLogger().severe(new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			Object[] vargs = {};
			throw new CatalogException("repository.facade", "repository.facade.error.getCustomerRepositoryList.All", vargs, e,
					bsession);
		} finally {
			// Close the hibernate Session
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(ex.getMessage()).toString());
			}
		}

		getLogger().info("Exit");
		return retList;
	}

	/**
	 * Get the list of repository format attributes that will require saving off to
	 * indexed relational columns in that snapshot table. These are the searchable
	 * format attribute mappings of the repository.
	 *
	 * @param masterRepoId
	 *            Id of the master repo to get list of format attributes for.
	 * @param bsession
	 *            a valid user session
	 *
	 * @exception Exception
	 */
	public List<BrepositoryFmtAttrMapping> getMasterRepoRelationalColumns(Long masterRepoId, Bsession bsession)
			throws Exception {

		// A mapping is kept only when searchableInd is exactly 1, and a null indicator counts as
		// not searchable. The result may mix mappings from the user's view with one taken from the
		// system user's view.
		getLogger().info("Enter - ");

		List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList;

		MasterRepositoryObject mro = getMasterRepository(masterRepoId, bsession);

		// Get a list of all the Fmt Attr mappings for this repo
		List<BrepositoryFmtAttrMapping> allFmtAttrMappingList = mro.getRepositoryFmtAttrMappingList();

		// snapshot relational columns list;
		snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

		if (allFmtAttrMappingList != null) {
			Iterator<BrepositoryFmtAttrMapping> iter = allFmtAttrMappingList.iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				if (rfam.getSearchableInd() != null && rfam.getSearchableInd().intValue() == 1) {
					snapshotFmtAttrMappingList.add(rfam);
				}
			}
		}

		// For a non-system user, make sure the sequence column is in the list even
		// if the user's view of the repository does not map it
		if (!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
			// Check for some sort of sequence column
			if (mro.getSequenceFmtAttr() != null) {
				// Check whether the sequence column is already in the list
				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
				boolean found = false;
				int seqFmtAttrId = mro.getSequenceFmtAttr().getFormatAttrId().intValue();
				// The search stops at the first match.
				while (iter.hasNext() && found == false) {
					BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
					// Mappings are matched by format attribute id, not by mapping object. Every
					// mapping must carry a format attribute, or this throws a
					// NullPointerException.
					if (rfam.getBformatAttr().getFormatAttrId().intValue() == seqFmtAttrId) {
						found = true;
					}
				}

				// If did not find a match we should get this sequence column from
				// the system user's view of the repository
				if (!found) {
					// Get from system user
					MasterRepositoryObject systemMro = this.getMasterDetail(masterRepoId, DataAccessHelper.getSystemUserSession());
					iter = systemMro.getRepositoryFmtAttrMappingList().iterator();

					while (iter.hasNext() && found == false) {
						BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
						if (rfam.getBformatAttr().getFormatAttrId().intValue() == seqFmtAttrId) {
							found = true;
							// Only add it if it is searchable
							if (rfam.getSearchableInd() != null && rfam.getSearchableInd().intValue() == 1) {
								snapshotFmtAttrMappingList.add(rfam);
							}
						}
					}
				}
			}
		}

		getLogger().info("Exit");
		return snapshotFmtAttrMappingList;
	}

	/**
	 * Get the list of repository format attributes that are of data type MEDIA
	 *
	 * @param masterRepoId
	 *            Id of the master repo to get list of format attributes for.
	 * @param bsession
	 *            a valid user session
	 *
	 * @exception Exception
	 */
	public List<BrepositoryFmtAttrMapping> getMasterRepoMediaColumns(Long masterRepoId, Bsession bsession) throws Exception {

		getLogger().info("Enter - ");

		List<BrepositoryFmtAttrMapping> mediaFmtAttrMappingList;

		MasterRepositoryObject mro = getMasterRepository(masterRepoId, bsession);

		// Get a list of all the Fmt Attr mappings for this repo
		List<BrepositoryFmtAttrMapping> allFmtAttrMappingList = mro.getRepositoryFmtAttrMappingList();

		// MEDIA columns list;
		mediaFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

		if (allFmtAttrMappingList != null) {
			Iterator<BrepositoryFmtAttrMapping> iter = allFmtAttrMappingList.iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				// The data type is compared to MEDIA without regard to case, and a null data type
				// is skipped. A mapping without a format attribute throws here.
				if (rfam.getBformatAttr().getDataType() != null
						&& rfam.getBformatAttr().getDataType().equalsIgnoreCase("MEDIA")) {
					mediaFmtAttrMappingList.add(rfam);
				}
			}
		}

		getLogger().info("Exit");
		return mediaFmtAttrMappingList;
	}

	
	/**
	 * For a given repository return a map of the searchable Fmt Attributes mapped
	 * to that repo and a flag to indicate if the attribute is used in a link join
	 * condition
	 *
	 * @param masterRepoId
	 *            Id of the master repo to get list of format attributes for.
	 * @param bsession
	 *            a valid user session
	 * @return Map of the format attributes. Hashed by format ID, value is a flag if column is part of
	 * 	relationship (join column)
	 * @exception CatalogException
	 */
	public HashMap<Long, Long> getMasterRepoRelationalColLinkJoinCondIndMap(Long masterRepoId, Bsession bsession)
			throws CatalogException {
		// Every searchable format attribute id of the repository maps to 1 when it is used in a
		// link join condition and to 0 otherwise. Non-searchable attributes are absent from the
		// map, and an empty map means none were found.
		HashMap<Long, Long> masterRepoRelationalColLinkJoinCondIndMap = new HashMap<Long, Long>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			BrepositoryFmtAttrMapping vo = new BrepositoryFmtAttrMapping();
			StringBuffer sqlBuf = new StringBuffer(" select obj.bformatAttr.formatAttrId ");
			sqlBuf.append(" from ");
			sqlBuf.append(vo.getEntityName());
			sqlBuf.append(" as obj where obj.bmasterRepository.masterRepositoryId = :obj_masterRepoId ");
			sqlBuf.append(" AND obj.searchableInd = :obj_searchableInd ");

			Query query = session.createQuery(sqlBuf.toString());
			query.setParameter("obj_masterRepoId", masterRepoId);
			query.setParameter("obj_searchableInd", new Long(1)); // Looking for Searchable columns only

			List<?> fmtAttrIdList = query.list();

			Long fmtAttrId = null;

			if (fmtAttrIdList != null && fmtAttrIdList.size() > 0) {
				Iterator<?> iterator = fmtAttrIdList.iterator();

				while (iterator.hasNext()) {
					fmtAttrId = (Long) iterator.next();
					// One lookup runs per attribute, sharing this session.
					if (isFormatAttrUsedInLinkJoinCondition(fmtAttrId, masterRepoId, session)) {
						masterRepoRelationalColLinkJoinCondIndMap.put(fmtAttrId, new Long(1));
					} else {
						masterRepoRelationalColLinkJoinCondIndMap.put(fmtAttrId, new Long(0));
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			getLogger().severe(e);
			// A CatalogException is rethrown as is, and anything else is wrapped under the
			// getMasterRepoRelationalColLinkJoinCondIndMap key.
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { "" };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepoRelationalColLinkJoinCondIndMap", vargs,
						e, bsession);
			}
		} finally {
			// Close the hibernate Session
			try {
				// closeIfLocal runs on both success and failure, and an error while closing is
				// only logged, so it never replaces the result or the original exception.
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				getLogger().severe(e);
			}
		}

		getLogger().info("Exit");
		return masterRepoRelationalColLinkJoinCondIndMap;
	}
}
