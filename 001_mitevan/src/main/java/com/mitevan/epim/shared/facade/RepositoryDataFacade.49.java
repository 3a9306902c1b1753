package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {


	/*
	 * Find all distinct values of the specified taxonomy. The search will be
	 * performed on the saved set/item id set specified. If it's a saved set,
	 * we use it directly. If it's item id set, we first create a temporary
	 * saved set then perform the search.
	 */

public ArrayList<String> getDistinctTaxonomyList(
			MasterRepositoryObject masterRepositoryObj,
			BcodeSet taxonomy,
			BformatAttr taxonomyFormatAttr,
			Collection<?> savedSetOrItemIdSet,
			Bsession bsession) throws Exception, CatalogException {

		ArrayList<String> distinctNodeValueList = null;

		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// These null checks run after the connection is opened, so the finally block still
			// closes it.
			if (taxonomy == null || savedSetOrItemIdSet == null) {
				return null;
			}
			ArrayList<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
			SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
			BsavedSet tempSS = null;

			// The first element decides the branch, and every element is then cast to that type.
			// An empty collection makes next() throw, which the catch below turns into a null
			// return.
			Object obj = savedSetOrItemIdSet.iterator().next();
			if (obj instanceof Long) {
				// create a temporary saved set
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				for (Object objItem : savedSetOrItemIdSet) {
					Long itemId = (Long)objItem;
					itemIdList.add(itemId);
				}
				tempSS = ssFacade.createSavedSetAndAddItems(masterRepositoryObj
						.getMasterRepository(), itemIdList, true, bsession);
				savedSetList.add(tempSS);
			}
			else {
				for (Object objSS : savedSetOrItemIdSet) {
					BsavedSet savedSet = (BsavedSet)objSS;
					savedSetList.add(savedSet);
				}
			}

			distinctNodeValueList = getDistinctTaxonomyNodesForSavedSet(
					masterRepositoryObj, taxonomy, taxonomyFormatAttr,
					savedSetList, conn, bsession);
			// The temporary saved set is deleted only after the search, because the search reads
			// from it.
			if (tempSS != null) {
				ssFacade.deleteSavedSet(tempSS, bsession);
			}

		} catch (Exception e) {
			// Returns whatever was assigned before the failure. That is null if the search did not
			// finish, or the full list if only deleting the temporary saved set failed.
			return distinctNodeValueList;
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch(Exception e) {}
		}
		return distinctNodeValueList;
	}

	
	/**
	 * Builds the item-id query for a node and its descendants. Throws CatalogException when the
	 * hierarchy, the required attribute, or its snapshot (relational) setting is missing.
	 */
	private String getPubItemIdsAtNodeListSQL(MasterRepositoryObject masterRepositoryObj, String taxonomyName, String nodeValue, 
												boolean useLinkedRepo, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE,"Enter");	

		// Stays empty when nodeValue is null, and the caller then executes this empty string.
		String sql = ""; //returned SQL code
		
		Long codeSetId = null;
		if (nodeValue != null) {
			Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();
			String repName = masterRepositoryObj.getMasterRepository().getName();
			
			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			BcodeSet cs = profileFacade.getCodeSet(taxonomyName, bsession);
			if (cs == null) {
				String str = "Hierarchy doesn't exist: " +  taxonomyName;
				getLogger().log(Level.SEVERE, str);
				Object[] vargs = { str };
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.getItem", vargs, bsession);
			}	
			codeSetId = cs.getCodeSetId(); 
			
			String snapshotNodeFName = ""; 		//column containing node value
			String snapshotTaxNameFName = ""; 	//column containing taxonomy name value 
			if (useLinkedRepo) {
				// special function 2: attribute holding the node value
				BformatAttr bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 2L);
				if (bfa == null) {
					String str = "No attribute has been defined as the Node Value attribute for Repository: " +  repName;
					getLogger().log(Level.SEVERE, str);
					Object[] vargs = { str };
					throw new CatalogException("repositoryData.facade",
							"repository.data.facade.error.getItem", vargs, bsession);
				}
				else { 
					if (EPIMUtility.isSnapshotAttr(masterRepositoryObj, bfa) == false) {
						String str = "Error: must set attribute " +  bfa.getName() + " to be relational (snapshot)";
						getLogger().log(Level.SEVERE, str);
						Object[] vargs = { str };
						throw new CatalogException("repositoryData.facade",
								"repository.data.facade.error.getItem", vargs, bsession);
					}
					// Snapshot columns are named from the format attribute id. For example, id 42
					// gives column F_42.
					snapshotNodeFName = "F_" + bfa.getFormatAttrId().intValue();
				}
				// special function 3: attribute holding the taxonomy name
				bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 3L);
				if (bfa == null) {
					String str = "No attribute has been defined as the Node Value attribute for Repository: " +  repName;
					getLogger().log(Level.SEVERE, str);
					Object[] vargs = { str };
					throw new CatalogException("repositoryData.facade",
							"repository.data.facade.error.getItem", vargs, bsession);
				}
				else { 
					if (EPIMUtility.isSnapshotAttr(masterRepositoryObj, bfa) == false) {
						String str = "Error: must set attribute " +  bfa.getName() + " to be relational (snapshot)";
						getLogger().log(Level.SEVERE, str);
						Object[] vargs = { str };
						throw new CatalogException("repositoryData.facade",
								"repository.data.facade.error.getItem", vargs, bsession);
					}
					snapshotTaxNameFName = "F_" + bfa.getFormatAttrId().intValue();
				}
			} 
			else {
				//first get the attribute tied to the given Taxonomy
				BformatAttr taxFa = findTaxonomyFmtAttr(masterRepositoryObj, codeSetId);
				if (taxFa == null) {
					String str = "No attribute assigned to given taxonomy: " +  taxonomyName;
					getLogger().log(Level.SEVERE, str);
					Object[] vargs = { str };
					throw new CatalogException("repositoryData.facade",
							"repository.data.facade.error.getItem", vargs, bsession);
				}
				snapshotNodeFName = "F_" + taxFa.getFormatAttrId().intValue();
				
				if (EPIMUtility.isSnapshotAttr(masterRepositoryObj, taxFa) == false) {
					String str = "Error: must set attribute " +  taxFa.getName() + " to be relational (snapshot)";
					getLogger().log(Level.SEVERE, str);
					Object[] vargs = { str };
					throw new CatalogException("repositoryData.facade",
							"repository.data.facade.error.getItem", vargs, bsession);
				}			
			}			

			// SQL for finding all item ids at specified code node and below
			sql = "WITH PubItemsAtNodeCTE (CodeSetID, CodeSetDetailID, Code, ParentCode, Level) AS ( ";
			sql += "SELECT csd.CODE_SET_ID, csd.CODE_SET_DETAIL_ID, csd.CODE, csd.PARENT_CODE, 0 AS Level ";
			sql += "FROM B_CODE_SET_DETAIL AS csd ";
			// Single quotes are doubled for the SQL literal. For example, O'Neil becomes O''Neil.
			sql += "WHERE ((PARENT_CODE IS NULL) or (PARENT_CODE = '')) and CODE = '" + nodeValue.replaceAll("'", "''") + "' ";
			sql += " UNION ALL ";
			sql += "SELECT csd.CODE_SET_ID, csd.CODE_SET_DETAIL_ID, csd.CODE, csd.PARENT_CODE, Level + 1 ";
			sql += "FROM B_CODE_SET_DETAIL AS csd ";
			sql += "INNER JOIN PubItemsAtNodeCTE AS pian ";
			sql += "ON csd.PARENT_CODE = pian.Code ) ";

			if (useLinkedRepo) {
				// The linked repository's snapshot table must match both the node value and the
				// taxonomy name columns. For example, repId 7 gives B_SNAPSHOT_7.
				sql += "SELECT hv.ITEM_ID, CODE as NodeValue, ParentCode, Level FROM PubItemsAtNodeCTE, B_SNAPSHOT_" + repId + " hv ";
				sql += "WHERE CodeSetID = " +  codeSetId + " and hv." + snapshotNodeFName +  "=CODE and hv." + 
						snapshotTaxNameFName + "=" + "'" + String.valueOf(taxonomyName).replaceAll("'", "''") + "'"; 
			} 
			else {
				sql += "SELECT rep.ITEM_ID, CODE as NodeValue, ParentCode, Level FROM PubItemsAtNodeCTE, B_SNAPSHOT_" + repId + " rep ";
				sql += "WHERE CodeSetID = " +  codeSetId + " and rep." + snapshotNodeFName +  "=CODE";
			}
		}	
		getLogger().log(Level.FINE,"Exit");
		return sql;
	}
	
	/*
	 * Find the distinct items at a particular taxonomy node
	 * (this will also return items in sub-nodes)
	 */
	public ArrayList<Long> getPubItemIdsAtNodeList(MasterRepositoryObject masterRepObj, String taxonomyName, String nodeValue,
			Bsession bsession) throws CatalogException {

		ResultSet rs = null;
		PreparedStatement st = null;		
		// Returns an empty list when no rows match.
		ArrayList<Long> resultList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			conn.setAutoCommit(false);
			String querySql = "";

			boolean useLinkedRepo = false;
			
			//check if the linked repository is in use
			BlinkRelationship lr = isLinkedRepSetup(masterRepObj, taxonomyName, bsession);	
			if (lr != null) {
				logValue(Level.FINE, "hierarchy-product link relationship in use", lr.getName());				
				//need various mappings from the setup to complete the SQL
				useLinkedRepo = true;
				//get the linked repository id
				Long childRepId = getChildLinkRepId(lr, bsession);
				//set the repository id objects to the linked repository id
				RepositoryFacade repositoryFacade =  RepositoryFacade.getNewInstance();
				// From here on, masterRepObj is the linked child repository. Its snapshot table
				// and special-function attributes drive the SQL.
				masterRepObj =  repositoryFacade.getMasterRepository(childRepId, bsession);	
			}	
			else {
				logValue(Level.FINE, "hierarchy-product link relationship NOT in use", "");
			}
			querySql = getPubItemIdsAtNodeListSQL(masterRepObj, taxonomyName, nodeValue, useLinkedRepo, bsession);
			
			getLogger().log(Level.FINE, "querySql =  " + querySql);
			st = conn.prepareStatement(querySql); 
			rs = st.executeQuery();
			while (rs.next() == true) {
				long itemId = rs.getLong("ITEM_ID");
				Long idValue = new Long(itemId);
				resultList.add(idValue);
			}
			
			// The finally block closes these again. JDBC treats closing an already closed
			// ResultSet or Statement as a no-op.
			rs.close();
			st.close();

		} catch (CatalogException ce) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + ce.getMessage());
			// CatalogException passes through unchanged. Any other exception is wrapped, with
			// nodeValue as its message argument.
			throw ce;
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {nodeValue};
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getItem", vargs, e, bsession);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + ex.getMessage());
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + ex.getMessage());
			}					
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch(Exception e) {}
		}
		getLogger().log(Level.FINE, "Exit");
		return resultList;
	}
	
}
