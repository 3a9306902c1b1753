package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Facade that builds taxonomy-node search configurations and pages the items filed under a
 * taxonomy node.
 */
public class RepositoryDataFacade extends BaseFacade {

	// Hibernate session factory
	private SessionFactory factory;

	/**
	 * Mode value passed to findPkAttrNames by every call in this class.
	 */
	public int FIND_PK_ATTR_NAME_ALL = 0;

	/**
	 * Builds the search configuration and sort settings for the items at a
	 * taxonomy node.
	 */
	public CustomTextSearchSortObject getSearchConfigForItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj,
			int classificationType, String taxonomyName, String nodeValue,
			int nodeSearchTypeCode, BuserPreference userPref,
			Bsession bsession) throws CatalogException {
		CustomTextSearchSortObject returnObj = null;
		BtextSearchConfig tsc = null;
		BuserPreference newUserPref = userPref;
		BuserPrefSortAttr userPrefSortAttr = null;
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			Bsession sysSession = DataAccessHelper.getSystemUserSession();
			RepositoryFacade repositoryFacade = RepositoryFacade
					.getNewInstance();
			// Everything below reads through this system-session copy of the repository; the
			// caller's bsession is used only for error messages and the child repository id
			// lookup.
			MasterRepositoryObject systemMro = repositoryFacade
					.getMasterRepository(masterRepositoryObj
							.getMasterRepository().getMasterRepositoryId(),
							sysSession);
			String repName = systemMro.getMasterRepository().getName();
			BformatAttr seqfa = null;
			// Hierarchy-view repositories ignore classificationType entirely and take the sequence
			// attribute from the system repository itself.
			boolean isHierarchyViewRep = isHierarchyViewRepo(masterRepositoryObj);
			BlinkRelationship lr = null; // only needed if a RELATED REP for
											// isHierarchyViewRep = false
			if (isHierarchyViewRep) {
				tsc = getSearchConfigNodeListHierarchyView(systemMro,
						taxonomyName, nodeValue, nodeSearchTypeCode, sysSession);
				// 1 = sequence special function
				seqfa = findSpecialFunctionFmtAttr(systemMro, 1L);
			} else {
				/*
				 * classificationType tells OBJECT-TAXONOMY (1) from
				 * TAXONOMY-ATTRIBUTE (0) code set relationships where both
				 * exist.
				 */
				HashMap<String, String> pkNameMap = null;
				// Type 1 requires a taxonomy-product link relationship. This throw is inside the
				// try, so the catch below wraps it again under the
				// getSearchConfigForItemsAtNodeList key with nodeValue as its argument.
				if (classificationType == 1) {
					lr = isLinkedRepSetup2(systemMro, taxonomyName, sysSession);
					if (lr == null) {
						Object[] vargs = new Object[] { taxonomyName, repName };
						throw new CatalogException("repositoryData.facade",
								"repository.data.facade.error.getTaxonomyNodeValueForItem",
								vargs, bsession);
					}
				}
				// lr is null here unless classificationType is 1, so the primary key names are
				// looked up for the plain taxonomy-attribute case.
				pkNameMap = findPkAttrNames(systemMro, lr, taxonomyName, true,
						FIND_PK_ATTR_NAME_ALL, sysSession);
				if (classificationType == 1) {
					// Always true at this point, since a missing link relationship already threw
					// above.
					if (lr != null) {
						// logging for detailed debugging
						logValue(Level.FINE,
								"taxonomy-product link relationship in use",
								lr.getName());
						String linkedRepSetupName = getChildLinkRepName(lr);
						MasterRepositoryObject mro = repositoryFacade
								.getMasterRepository(getChildLinkRepId(lr,
										bsession), sysSession);
						tsc = getSearchConfigNodeListLinkedRep(systemMro,
								linkedRepSetupName, taxonomyName, nodeValue,
								nodeSearchTypeCode, lr, mro, sysSession);
						// With a link relationship, the sequence attribute comes from the linked
						// child repository, not from the taxonomy repository.
						seqfa = findSpecialFunctionFmtAttr(mro, 1L);
					}
				} else if (classificationType == 0) {
					logValue(Level.FINE,
							"taxonomy-product link relationship NOT in use", "");
					tsc = getSearchConfigNodeListTaxAttr(systemMro,
							taxonomyName, nodeValue, nodeSearchTypeCode,
							pkNameMap, sysSession);
					seqfa = findSpecialFunctionFmtAttr(systemMro, 1L);
				} else {
					String str = "ERROR - unknown code set classification type: "
							+ classificationType;
					getLogger().log(Level.SEVERE, str);
					Object[] vargs = new Object[] { str };
					throw new CatalogException("repositoryData.facade",
							"repository.data.facade.error.getSearchConfigForItemsAtNodeList",
							vargs, bsession);
				}
			}
			// Every branch needs a sequence attribute. Without one, no sort entry can be built and
			// the call fails.
			if (seqfa == null) {
				String str = "CANNOT return searchConfig for Repository: "
						+ repName + " because Sequence attribute not defined";
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = new Object[] { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getSearchConfigForItemsAtNodeList",
						vargs, bsession);
			}

			// add the sort attr (if not there)
			boolean addSeqNum = true;
			// The scan compares format attribute ids as ints. If the user already sorts on the
			// sequence attribute, the caller's userPref is returned as is, with no copy.
			if ((userPref != null && userPref.getBuserPrefSortAttrs() != null)) {
				Iterator<BuserPrefSortAttr> iter = userPref
						.getBuserPrefSortAttrs().iterator();
				while (iter.hasNext()) {
					userPrefSortAttr = iter.next();
					if (userPrefSortAttr.getBformatAttr() != null) {
						if (userPrefSortAttr.getBformatAttr()
								.getFormatAttrId().intValue() == seqfa
								.getFormatAttrId().intValue()) {
							addSeqNum = false;
							break;
						}
					}
				}
			}
			// The caller's preference is never modified. The copy is shallow, so the collections
			// stay shared until the sort set is replaced below.
			if (addSeqNum) {
				// Copy the UserPref
				if (userPref != null) {
					newUserPref = new BuserPreference();
					newUserPref.setBuser(userPref.getBuser());
					newUserPref.setBmasterRepository(userPref
							.getBmasterRepository());
					newUserPref.setName(userPref.getName());
					newUserPref.setFavoritePreferenceInd(userPref
							.getFavoritePreferenceInd());
					newUserPref.setRowsPerPage(userPref.getRowsPerPage());
					newUserPref.setValidInd(userPref.getValidInd());
					newUserPref.setReclock(userPref.getReclock());
					newUserPref.setGlobalInd(userPref.getGlobalInd());
					newUserPref.setFavoriteDetailedEditorInd(userPref
							.getFavoriteDetailedEditorInd());
					newUserPref.setPagerRowsPerPage(userPref
							.getPagerRowsPerPage());
					newUserPref.setDisplayImageInd(userPref
							.getDisplayImageInd());
					newUserPref.setImageSize(userPref.getImageSize());
					newUserPref.setWordWrapInd(userPref.getWordWrapInd());
					newUserPref.setGridViewType(userPref.getGridViewType());
					newUserPref.setDescription(userPref.getDescription());
					newUserPref.setTypeCode(userPref.getTypeCode());
					newUserPref.setImageVariant(userPref.getImageVariant());
					newUserPref.setDisplayLinkRelId(userPref
							.getDisplayLinkRelId());
					newUserPref.setBuserPrefDisplayAttrs(userPref
							.getBuserPrefDisplayAttrs());
					newUserPref
							.setBuserPrefLinkAttrGroups(userPref
									.getBuserPrefLinkAttrGroups());
					newUserPref.setBuserPrefLevels(userPref
							.getBuserPrefLevels());
					newUserPref.setBuserPrefSortAttrs(userPref
							.getBuserPrefSortAttrs());
					newUserPref.setBrepositoryFilters(userPref
							.getBrepositoryFilters());
					newUserPref.setBuserPrefLinkAttrGroups(userPref
							.getBuserPrefLinkAttrGroups());
					newUserPref.setBuserPrefSortAttrs(userPref
							.getBuserPrefSortAttrs());
					newUserPref.setBrepositoryFilters(userPref
							.getBrepositoryFilters());
					newUserPref.setBuserPrefLevels(userPref
							.getBuserPrefLevels());
					newUserPref.setBuserPrefDisplayAttrs(userPref
							.getBuserPrefDisplayAttrs());
					newUserPref.setCodesetDescriptionInd(userPref
							.getCodesetDescriptionInd());
				} else {
					newUserPref = new BuserPreference();
				}
				userPrefSortAttr = new BuserPrefSortAttr();
				// The added entry always gets id -1, seqNum 1 and ascending order, whatever the
				// existing entries hold.
				userPrefSortAttr.setUserPrefSortAttrId(new Long(-1));
				userPrefSortAttr.setSeqNum(new Long(1));
				userPrefSortAttr.setAscDescCode("ASC");
				// Only the linked-repository case carries a relationship. The last assignment
				// wins, so the entry ends up holding lr itself.
				if (!isHierarchyViewRep
						&& classificationType == 1) {
					userPrefSortAttr.setBlinkRelationship(new BlinkRelationship());
					userPrefSortAttr.getBlinkRelationship().setLinkRelationshipId(
							(lr == null) ? null : lr.getLinkRelationshipId());
					userPrefSortAttr.setBlinkRelationship(lr);
				}
				// The entry holds a fresh format attribute that carries only the id and name of
				// seqfa.
				BformatAttr seqFormatAttr = new BformatAttr();
				seqFormatAttr.setFormatAttrId(seqfa.getFormatAttrId());
				seqFormatAttr.setName(seqfa.getName());
				userPrefSortAttr.setBformatAttr(seqFormatAttr);
				// A new set is required here: adding to the shared set would change the caller's
				// preference. A null preference or a null sort set starts the new set empty.
				if ((newUserPref.getBuserPrefSortAttrs() == null)
						|| (userPref == null)) {
					newUserPref.setBuserPrefSortAttrs(new HashSet<BuserPrefSortAttr>());
				} else {
					// clone userPref SortAttrs
					newUserPref.setBuserPrefSortAttrs(new HashSet<BuserPrefSortAttr>(
							userPref.getBuserPrefSortAttrs()));
				}
				newUserPref.getBuserPrefSortAttrs().add(userPrefSortAttr);
			}
			returnObj = new CustomTextSearchSortObject(tsc, newUserPref);
		} catch (Exception e) {

			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { nodeValue };
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getSearchConfigForItemsAtNodeList",
					vargs, e, bsession);
		} finally {
			// Close failures are swallowed so they cannot replace the result or the exception
			// already in flight.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ignore) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnObj;
	}

	/**
	 * Builds the search configuration for the items at a node in the
	 * taxonomy, searching for the node value with search type code 10.
	 * 
	 * @param masterRepositoryObj
	 * @param taxonomyName
	 * @param nodeValue
	 * @return
	 * @throws CatalogException
	 */
	public CustomTextSearchSortObject getSearchConfigForItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			String nodeValue, BuserPreference userPref, Bsession bsession)
			throws CatalogException {
		// This overload always searches with type code 10.
		int nodeSearchTypeCode = 10;
		return getSearchConfigForItemsAtNodeList(masterRepositoryObj,
				taxonomyName, nodeValue, nodeSearchTypeCode, userPref, bsession);
	}

	/**
	 * Unlike the classified overload, this one uses the caller's session throughout and always
	 * adds the sequence sort entry. The new sort set is written back onto the passed userPref, so
	 * the caller's object changes.
	 */
	public CustomTextSearchSortObject getSearchConfigForItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			String nodeValue, int nodeSearchTypeCode, BuserPreference userPref,
			Bsession bsession) throws CatalogException {
		CustomHibernateSession chSession = null;
		CustomTextSearchSortObject returnObj = null;
		BtextSearchConfig tsc = null;
		try {
			getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			BlinkRelationship lr = isLinkedRepSetup2(masterRepositoryObj,
					taxonomyName, bsession);
			HashMap<String, String> pkNameMap = findPkAttrNames(
					masterRepositoryObj, lr, taxonomyName, true,
					FIND_PK_ATTR_NAME_ALL, bsession);
			String repName = masterRepositoryObj.getMasterRepository().getName();
			// A null preference is replaced by an empty one, which then holds only the sequence
			// sort entry.
			if (userPref == null) {
				userPref = new BuserPreference();
			}
			BformatAttr seqfa = null;
			if (lr != null) {
				// logging for detailed debugging
				logValue(Level.FINE, "taxonomy-product link relationship in use",
						lr.getName());
				String linkedRepSetupName = getChildLinkRepName(lr);
				RepositoryFacade repositoryFacade = RepositoryFacade
						.getNewInstance();
				MasterRepositoryObject mro = repositoryFacade
						.getMasterRepository(getChildLinkRepId(lr, bsession),
								bsession);
				tsc = getSearchConfigNodeListLinkedRep(masterRepositoryObj,
						linkedRepSetupName, taxonomyName, nodeValue,
						nodeSearchTypeCode, lr, mro, bsession);
				seqfa = findSpecialFunctionFmtAttr(mro, 1L);
			} else {
				logValue(Level.FINE,
						"taxonomy-product link relationship NOT in use", "");
				tsc = getSearchConfigNodeListTaxAttr(masterRepositoryObj,
						taxonomyName, nodeValue, nodeSearchTypeCode, pkNameMap,
						bsession);
				seqfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 1L);
			}
			if (seqfa == null) {
				String str = "CANNOT return searchConfig for Repository: "
						+ repName + " because Sequence attribute not defined";
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = new Object[] { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getSearchConfigForItemsAtNodeList",
						vargs, bsession);
			}
			// The existing entries are copied into a new set, so the original set instance is left
			// as it was.
			HashSet<BuserPrefSortAttr> userPrefSortAttrSet = new HashSet<BuserPrefSortAttr>();
			if (userPref.getBuserPrefSortAttrs() != null
					&& userPref.getBuserPrefSortAttrs().size() > 0) {
				Iterator<BuserPrefSortAttr> iter = userPref
						.getBuserPrefSortAttrs().iterator();
				while (iter.hasNext()) {
					userPrefSortAttrSet.add(iter.next());
				}
			}
			BuserPrefSortAttr userPrefSortAttr = new BuserPrefSortAttr();
			userPrefSortAttr.setUserPrefSortAttrId(new Long(-1));
			userPrefSortAttr.setSeqNum(new Long(1));
			userPrefSortAttr.setAscDescCode("ASC");
			if (lr != null) {
				userPrefSortAttr.setBlinkRelationship(new BlinkRelationship());
				userPrefSortAttr.getBlinkRelationship().setLinkRelationshipId(
						lr.getLinkRelationshipId());
				userPrefSortAttr.setBlinkRelationship(lr);
			}
			// Only the format attribute id is copied here; the name is left unset.
			BformatAttr seqFormatAttr = new BformatAttr();
			seqFormatAttr.setFormatAttrId(seqfa.getFormatAttrId());
			userPrefSortAttr.setBformatAttr(seqFormatAttr);
			userPrefSortAttrSet.add(userPrefSortAttr);
			userPref.setBuserPrefSortAttrs(userPrefSortAttrSet);
			returnObj = new CustomTextSearchSortObject(tsc, userPref);
		} catch (Exception e) {

			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { nodeValue };
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getSearchConfigForItemsAtNodeList",
					vargs, e, bsession);
		} finally {

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ignore) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnObj;
	}


	/**
	 * Generates the list of items at a node in the taxonomy.
	 * 
	 * @param masterRepositoryObj
	 * @param taxonomyName
	 * @param nodeValue
	 * @param activeInd
	 * @return
	 * @throws CatalogException
	 */
	public ArrayList<EnableTreeNode> getEnableTreeItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			String nodeValue, Long nodeCodeSetDetailId, long activeInd,
			long start, long end, Bsession bsession) throws CatalogException {
		// Defaults forPublish to false.
		return getEnableTreeItemsAtNodeList(masterRepositoryObj, taxonomyName,
				nodeValue, nodeCodeSetDetailId, activeInd, start, end, false,
				bsession);
	}

	/**
	 * 
	 * @param masterRepositoryObj
	 * @param taxonomyName
	 * @param nodeValue
	 * @param nodeCodeSetDetailId
	 * @param activeInd
	 * @param start
	 * @param end
	 * @param forPublish
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public ArrayList<EnableTreeNode> getEnableTreeItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			String nodeValue, Long nodeCodeSetDetailId, long activeInd,
			long start, long end, boolean forPublish, Bsession bsession)
			throws CatalogException {
		ArrayList<BsavedSet> savedSetList = null;
		return getEnableTreeItemsAtNodeList(masterRepositoryObj, taxonomyName,
				nodeValue, nodeCodeSetDetailId, activeInd, start, end,
				forPublish, savedSetList, bsession);
	}

	public ArrayList<EnableTreeNode> getEnableTreeItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			String nodeValue, Long nodeCodeSetDetailId, long activeInd,
			long start, long end, boolean forPublish,
			ArrayList<BsavedSet> savedSetList, Bsession bsession)
			throws CatalogException {
		ResultSet rs = null;
		PreparedStatement st = null;
		ArrayList<EnableTreeNode> resultList = new ArrayList<EnableTreeNode>();
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Auto-commit is turned off and nothing here commits; the method only runs a read
			// query.
			conn.setAutoCommit(false);
			// returns node list of items,
			// let caller deal with linked product assets
			String querySql = "";
			BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj,
					taxonomyName, bsession);
			HashMap<String, String> pkNameMap = findPkAttrNames(
					masterRepositoryObj, lr, taxonomyName, true,
					FIND_PK_ATTR_NAME_ALL, bsession);
			if (lr != null) {
				// logging for detailed debugging
				logValue(Level.FINE, "taxonomy-product link relationship in use",
						lr.getName());
				String linkedRepSetupName = getChildLinkRepName(lr);
				// The linked path receives the open connection but not forPublish; only the
				// taxonomy-attribute path uses forPublish.
				querySql = getEnableTreeItemsAtNodeListLinkedRep(conn,
						masterRepositoryObj, linkedRepSetupName, taxonomyName,
						nodeValue, lr, activeInd, savedSetList, bsession);
			} else {
				logValue(Level.FINE,
						"taxonomy-product link relationship NOT in use", "");
				querySql = getEnableTreeItemsAtNodeListTaxAttr(
						masterRepositoryObj, taxonomyName, nodeValue,
						pkNameMap, activeInd, forPublish, savedSetList,
						bsession);
			}
			getLogger().log(Level.FINE, "querySql =  " + querySql);
			// Both SQL builders must emit exactly two parameters, start and end, in that order.
			st = conn.prepareStatement(querySql);
			st.setLong(1, start);
			st.setLong(2, end);
			rs = st.executeQuery();
			String productId, epimId;
			int productSeqNum;
			// Expected column layout: 1-2 skipped, 3 seq_num, 4 pk1, 5 name, 6 product id, 7 epim
			// id, 8 error indicator, 9 workflow status. Changing the SELECT order in either
			// builder breaks this loop.
			while (rs.next()) {
				int index = 1;
				String pk1, pk2, pk3, pk4, pk5, name;
				int productHasErrorInd;
				String workflowStatus;
				// skip the first two columns
				index++;
				index++;
				// getInt returns 0 for SQL NULL, so a missing sequence number or error indicator
				// becomes 0.
				productSeqNum = rs.getInt(index++); // get seq_num
				// get & set primary key values
				pk1 = rs.getString(index++);
				// Only one key column is read, so keys 2 to 5 are always null on the node.
				pk2 = null;
				pk3 = null;
				pk4 = null;
				pk5 = null;
				name = rs.getString(index++);
				productId = rs.getString(index++);
				epimId = rs.getString(index++);
				productHasErrorInd = rs.getInt(index++);
				workflowStatus = rs.getString(index++);
				EnableTreeNode node = new EnableTreeNode();
				node.setAcceptProductIndicator(new Long(0));
				node.setObjectType(1L);
				node.setName("PRODUCT");
				node.setValue("");
				node.setParentId(nodeCodeSetDetailId);
				node.setParentType(new Long(0));
				node.setChildCount(new Long(0));
				node.setProductID(productId);
				node.setEpimID(epimId);
				node.setSequenceNum(new Long(productSeqNum));
				node.setProductHasErrorIndicator(new Long(productHasErrorInd));
				// A null or empty name falls back to the first key value.
				if (name != null && name.length() >= 1) {
					node.setProductName(name);
				} else {
					node.setProductName(pk1);
				}
				node.setProductWorkflowStatus(workflowStatus);
				node.setProductPrimaryKeyValue1(pk1);
				node.setProductPrimaryKeyValue2(pk2);
				node.setProductPrimaryKeyValue3(pk3);
				node.setProductPrimaryKeyValue4(pk4);
				node.setProductPrimaryKeyValue5(pk5);
				resultList.add(node);
			} // while(rs.next())
			// The finally block closes these again; JDBC close on an already closed object has no
			// effect.
			rs.close();
			st.close();

		} catch (CatalogException ce) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + ce.getMessage());
			// rethrow exception to caller
			throw ce;
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[] { nodeValue };
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getItem", vargs, e, bsession);
		} finally {

			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ee) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception es) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + es.getMessage());
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ignore) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return resultList;
	}

}
