package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {
	// =======================================================================
	// Constants
	// =======================================================================
	private int FIND_PK_ATTR_NAME_TAX_NODE = 1;


	/**
	 * Returns the first mapping, in list order, whose special function equals the requested one or
	 * its partner; a null or empty repository object yields null.
	 */
	public BformatAttr findSpecialFunctionFmtAttr(
			MasterRepositoryObject masterRepositoryObj, long specialFunctionInd) throws Exception {
		BformatAttr fa = null;

		// taxonomy node (2) and extended taxonomy node attribute (25) are
		// interchangeable: whichever of the two is found first is returned
		long otherVal = 0;
		if (specialFunctionInd == 2L) {
			otherVal = 25L;
		}
		else if (specialFunctionInd == 25L) {
			otherVal = 2L;
		}

		if (masterRepositoryObj != null
				&& masterRepositoryObj.getRepositoryFmtAttrMappingList() != null
				&& masterRepositoryObj.getRepositoryFmtAttrMappingList().size() > 0) {
			Iterator<BrepositoryFmtAttrMapping> iter = 
				masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr bfa = fmtAttrMapping.getBformatAttr();
				if (bfa.getSpecialFunctionInd() != null
						&& bfa.getSpecialFunctionInd().longValue() == specialFunctionInd) {
					fa = bfa;
					break;
				}
				if (bfa.getSpecialFunctionInd() != null
						&& otherVal > 0
						&& bfa.getSpecialFunctionInd().longValue() == otherVal) {
					fa = bfa;
					break;
				}
			}			
		}

		return fa;
	}

	public ArrayList<BformatAttr> findSpecialFunctionFmtAttrList(
			MasterRepositoryObject masterRepositoryObj, long specialFunctionInd) throws Exception {

		ArrayList<BformatAttr> faList = new ArrayList<BformatAttr>();

		if (masterRepositoryObj != null
				&& masterRepositoryObj.getRepositoryFmtAttrMappingList() != null
				&& masterRepositoryObj.getRepositoryFmtAttrMappingList().size() > 0) {
			Iterator<BrepositoryFmtAttrMapping> iter = 
				masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr bfa = fmtAttrMapping.getBformatAttr();
				if (bfa.getSpecialFunctionInd() != null
						&& bfa.getSpecialFunctionInd().longValue() == specialFunctionInd) {
					faList.add(bfa);
				}
			}			
		}

		// Callers get null, not an empty list, when nothing matches.
		if (faList.size() == 0)
			return null;

		return faList;

	}	

	/**
	 * Tells whether the first format attr with the given special function in the master
	 * repository object is mapped as searchable (snapshot).
	 */
	private static boolean isSpecialFunctionFmtAttrSnapshot(
			MasterRepositoryObject masterRepositoryObj, 
			long specialFunctionInd) throws Exception {
		
		boolean returnValue = false;
		
		// The repository object must not be null here; only its mapping list is checked.
		if (masterRepositoryObj.getRepositoryFmtAttrMappingList() != null
				&& masterRepositoryObj.getRepositoryFmtAttrMappingList().size() > 0) {
			Iterator<BrepositoryFmtAttrMapping> iter = 
				masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr bfa = fmtAttrMapping.getBformatAttr();
				if (bfa.getSpecialFunctionInd() != null
						&& bfa.getSpecialFunctionInd().longValue() == specialFunctionInd) {
					if (fmtAttrMapping.getSearchableInd() != null
							&& fmtAttrMapping.getSearchableInd().intValue() == 1) {
						returnValue = true;
					}
					// Stops at the first attribute with this special function even when it is not
					// searchable, so a later searchable duplicate is never considered.
					break;
				}
			}			
		}

		return returnValue;
	}	

	/**
	 * Returns null when no attribute carries this primary key sequence number.
	 */
	public static BformatAttr findPkFmtAttr(MasterRepositoryObject masterRepositoryObj, int pkeySeqNum) throws Exception {
		BformatAttr fa = null;

		if (masterRepositoryObj.getRepositoryFmtAttrMappingList() != null
				&& masterRepositoryObj.getRepositoryFmtAttrMappingList().size() > 0) {
			Iterator<BrepositoryFmtAttrMapping> iter = 
				masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr bfa = fmtAttrMapping.getBformatAttr();
				if (bfa.getPkeySeqNum() != null
						&& bfa.getPkeySeqNum().intValue() == pkeySeqNum) {
					fa = bfa;
					break;
				}
			}			
		}

		return fa;
	}

	public boolean taxonomyViewExists(Connection conn, String vName, Long repId, HashMap<String, String> joinColMap) throws Exception {

		boolean returnValue = false;

		// string used to see if the view exists
		String existsSQL = "select view_name from all_views where view_name = ?";
		if (DataAccessHelper.isSQLServer) {
			existsSQL = "select name from sysobjects where type='V' and name = ?";
		}
		else if (DataAccessHelper.isPostgreSQL) {
			// ilike makes the PostgreSQL lookup case-insensitive; the other two catalogs compare
			// vName exactly, so it must be in the case the catalog stores.
			existsSQL = "select viewname from pg_catalog.pg_views where viewname ilike ?";
		}

		getLogger().log(Level.FINE, existsSQL);
		PreparedStatement existsSt = conn.prepareStatement(existsSQL);
		existsSt.setString(1, vName);
		ResultSet existsRs = existsSt.executeQuery();

		if (existsRs.next()) {
			returnValue = true;

			getLogger().log(Level.FINE, "..." + vName + " exists");
			
			// Existence of the view alone is not enough: the result is overwritten with the
			// join-column check, so a view that lacks the expected join columns reports false.
			returnValue = verifyTaxonomyViewJoinColumns(conn, repId, joinColMap);
			getLogger().log(Level.FINE, "..." + vName + " contained the join columns: " + returnValue);
		}

		existsRs.close();
		existsSt.close();

		return returnValue;
	}

	public boolean deleteTaxonomyView(Bsession bsession) throws Exception
	{
		// Never set to false; any SQL failure surfaces as a CatalogException instead.
		boolean returnValue = true;

		PreparedStatement st1 = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		String sql = null;

		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter");
			String ifExistsStr = "";
			// IF EXISTS is added only for PostgreSQL.
			if (DataAccessHelper.isPostgreSQL) {
				 ifExistsStr = " IF EXISTS ";
			}
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			String qry = "";
			if (DataAccessHelper.isSQLServer)
				qry = "SELECT name FROM sysobjects WHERE name like 'EPIM_Taxonomy_Products%' AND type = 'V'";
			else if (DataAccessHelper.isPostgreSQL)
				qry = "SELECT relname FROM pg_catalog.pg_class WHERE relname like 'EPIM_Taxonomy_Products%' AND relkind = 'v'";
			else
				qry = "SELECT view_name FROM user_views WHERE view_name like 'EPIM_Taxonomy_Products%'";
			st1 = conn.prepareStatement(qry);
			rs = st1.executeQuery();		
			while (rs.next()) {
				String vName = rs.getString(1);

				// The view name comes from the catalog query above and is concatenated because a
				// DDL identifier cannot be a bind parameter.
				sql = "drop view " + ifExistsStr + vName;

				st2 = conn.prepareStatement(sql);
				st2.execute();
				// Each drop is committed on its own, so views dropped before a later failure stay
				// dropped.
				conn.commit();
				st2.close();
			}
			st1.close();

		}
		catch (SQLException ex) {						
			String errorMessage = "Problem removing EPIM_TAXONOMY_PRODUCTS_% view: " + ex.getMessage();
			getLogger().log(Level.SEVERE, errorMessage);
			Object[] msgArgs = {errorMessage};
			throw new CatalogException("repositoryData.facade", "deleteTaxonomyView", msgArgs, bsession);	
		}
		finally {
			try {
				if (rs != null) rs.close();
			} 
			catch (Exception ignore) {}
			try {
				if (st1 != null) st1.close();
			} 
			catch (Exception ignore) {}
			try {
				if (st2 != null) st2.close();
			} 
			catch (Exception ignore) {}
			try {if (customConnection != null) customConnection.closeIfLocal();} 
			catch (Exception ignore) {}
		}

		return returnValue;
	}

	/*
	 *  routine to determine the "name" used for a format attribute: the system name (F_<id>) or its own name
	 */	
	String getFaNameToUse(boolean needSystemName, BformatAttr bfa) throws Exception {

		String returnValue = "";

		if (needSystemName) {
			// System name is "F_" plus the id, e.g. format attr id 42 gives "F_42".
			returnValue = "F_" + bfa.getFormatAttrId().intValue();
		}
		else {
			returnValue = bfa.getName();
		}

		return returnValue;

	}

	/*
	 *  routine to determine the name of the attributes that will be used to join the linked repositories
	 */
	public HashMap<String, String>findPkAttrNames(
			MasterRepositoryObject masterRepositoryObj, BlinkRelationship lr, 
			String taxonomyName, boolean needSystemNames, int findOption, Bsession bsession) throws Exception {

		HashMap<String, String> returnMap = new HashMap<String, String>();

		String profileName = masterRepositoryObj.getMasterRepository().getName() + " profile";
		if (masterRepositoryObj.getMasterRepository().getBprofile() != null) {
			profileName = masterRepositoryObj.getMasterRepository().getBprofile().getName();
		}

		// find the BcodeSet object
		BcodeSet taxonomyCodeSet = null;
		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, bsession);

		// The taxonomy code set must exist; every later step depends on it.
		if (taxonomyCodeSet == null) {
			String errorMessage = "given taxonomyName does not exist: " + taxonomyName;
			getLogger().log(Level.INFO, errorMessage);
			Object[] msgArgs = {errorMessage};
			throw new CatalogException("repositoryData.facade","repository.data.facade.error.getItem", msgArgs, bsession);
		}

		BformatAttr bfa = null;

		// With a link relationship the taxonomy node attribute is looked up on the child
		// repository, and its profile name is used in the error message below.
		if (lr != null) {
			getLogger().log(Level.INFO, "link relationship: " + lr.getName());

			MasterRepositoryObject mro = null;

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			mro = repositoryFacade.getMasterRepository(getChildLinkRepId(lr, bsession), bsession);

			// A null result for the child repository is reported as missing permission.
			if (mro == null) {			
				String errorMessage = "You do not have permission for repository: " + getChildLinkRepName(lr);
				getLogger().log(Level.SEVERE, errorMessage);
				Object[] msgArgs = {errorMessage};
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", msgArgs, bsession);						
			}

			// look for the format attribute with the special function of taxonomy node (2),
			// then extended taxonomy node attribute (25)
			bfa = findSpecialFunctionFmtAttr(mro, 2L);

			if (bfa == null) {
				getLogger().log(Level.INFO, "...  FORMAT_ATTR_SPECIAL_FUNCTION_TAXONOMY_NODE not found, will try FORMAT_ATTR_SPECIAL_FUNCTION_EXTENDED_TAX_NODE_ATTR");
				bfa = findSpecialFunctionFmtAttr(mro, 25L);
			}

			if (mro.getMasterRepository().getBprofile() != null) {
				profileName = mro.getMasterRepository().getBprofile().getName();
			}
		}
		else {
			getLogger().log(Level.INFO, "NO link relationship; looking at taxonomyCode set " + taxonomyCodeSet.getName() + " within repo: " + masterRepositoryObj.getMasterRepository().getName());
			bfa = RepositoryDataFacade.findTaxonomyFmtAttr(masterRepositoryObj, taxonomyCodeSet.getCodeSetId());
		}

		String faTaxNodeName = "";
		if (bfa != null) {			
			faTaxNodeName = getFaNameToUse(needSystemNames, bfa);
			returnMap.put("TaxNode", faTaxNodeName);
		}
		else {
			String errorMessage = "No attribute has been defined as the Taxonomy Node attribute for Profile: " + profileName;
			getLogger().log(Level.SEVERE, errorMessage);
			Object[] msgArgs = {errorMessage};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", msgArgs, bsession);
		}

		// With this option the map holds only "TaxNode"; otherwise it also holds "Main1".."Main5"
		// (null where that key position has no attribute) and "Link1".."Link5" ("" where no join
		// condition matches).
		if (findOption == FIND_PK_ATTR_NAME_TAX_NODE) {
			return returnMap;
		}

		// Find PK columns in the MASTER repository.	
		bfa = RepositoryDataFacade.findPkFmtAttr(masterRepositoryObj, 1);
		String mainPk1AttrName = getFaNameToUse(needSystemNames, bfa);

		bfa = RepositoryDataFacade.findPkFmtAttr(masterRepositoryObj, 2);
		String mainPk2AttrName = null;
		if (bfa != null)
			mainPk2AttrName = getFaNameToUse(needSystemNames, bfa);

		bfa = RepositoryDataFacade.findPkFmtAttr(masterRepositoryObj, 3);
		String mainPk3AttrName = null;
		if (bfa != null)
			mainPk3AttrName = getFaNameToUse(needSystemNames, bfa);

		bfa = RepositoryDataFacade.findPkFmtAttr(masterRepositoryObj, 4);
		String mainPk4AttrName = null;
		if (bfa != null)
			mainPk4AttrName = getFaNameToUse(needSystemNames, bfa);

		bfa = RepositoryDataFacade.findPkFmtAttr(masterRepositoryObj, 5);
		String mainPk5AttrName = null;
		if (bfa != null)
			mainPk5AttrName = getFaNameToUse(needSystemNames, bfa);


		// Find PK columns in the LINKED repository.
		String linkedPk1AttrName = "";
		String linkedPk2AttrName = "";
		String linkedPk3AttrName = "";
		String linkedPk4AttrName = "";
		String linkedPk5AttrName = "";
		if (lr != null && lr.getBlinkJoinConditions() != null
				&& lr.getBlinkJoinConditions().size() > 0) {
			Iterator<BlinkJoinCondition> iter = 
				lr.getBlinkJoinConditions().iterator();
			while (iter.hasNext()) {
				BlinkJoinCondition ljc = iter.next();
				// The else-if chain lets one join condition fill at most one link slot; a later
				// condition on the same master key overwrites the earlier one. A null master key
				// name never matches, so its link slot stays "".
				if (sameName(ljc.getBformatAttrByParentFormatAttrId(), mainPk1AttrName, needSystemNames)) {
					linkedPk1AttrName = getFaNameToUse(needSystemNames, ljc.getBformatAttrByChildFormatAttrId());
				}
				else if (sameName(ljc.getBformatAttrByParentFormatAttrId(), mainPk2AttrName, needSystemNames)) {
					linkedPk2AttrName = getFaNameToUse(needSystemNames, ljc.getBformatAttrByChildFormatAttrId());
				}
				else if (sameName(ljc.getBformatAttrByParentFormatAttrId(), mainPk3AttrName, needSystemNames)) {
					linkedPk3AttrName = getFaNameToUse(needSystemNames, ljc.getBformatAttrByChildFormatAttrId());
				}
				else if (sameName(ljc.getBformatAttrByParentFormatAttrId(), mainPk4AttrName, needSystemNames)) {
					linkedPk4AttrName = getFaNameToUse(needSystemNames, ljc.getBformatAttrByChildFormatAttrId());
				}
				else if (sameName(ljc.getBformatAttrByParentFormatAttrId(), mainPk5AttrName, needSystemNames)) {
					linkedPk5AttrName = getFaNameToUse(needSystemNames, ljc.getBformatAttrByChildFormatAttrId());
				}
			}			
		}

		returnMap.put("Main1", mainPk1AttrName);
		returnMap.put("Main2", mainPk2AttrName);
		returnMap.put("Main3", mainPk3AttrName);
		returnMap.put("Main4", mainPk4AttrName);
		returnMap.put("Main5", mainPk5AttrName);
		returnMap.put("Link1", linkedPk1AttrName);
		returnMap.put("Link2", linkedPk2AttrName);
		returnMap.put("Link3", linkedPk3AttrName);
		returnMap.put("Link4", linkedPk4AttrName);
		returnMap.put("Link5", linkedPk5AttrName);

		return returnMap;

	}
	

	private static boolean sameName(
			BformatAttr fa, String name, 
			boolean needSystemNames) throws Exception {

		boolean returnValue = false;

		if (fa != null && name != null) {		
			if (needSystemNames) {
				// With system names the name is turned back into a format attr id and compared by
				// id; otherwise names are compared ignoring case. A null attribute or name never
				// matches.
				Long nameID = EPIMUtility.getFormatAttrIdFromFName(name);

				if (nameID.intValue() == fa.getFormatAttrId().intValue()) {
					returnValue = true;
				}
			}
			else {
				if (fa.getName().equalsIgnoreCase(name)) {
					returnValue = true;
				}
			}
		}

		return returnValue;

	}

	

	/**
	 * Logs every missing snapshot attribute before returning, so all problems show up in one pass
	 * instead of stopping at the first.
	 */
	private boolean verifyRequiredSnapshotColumns(MasterRepositoryObject masterRepositoryObj, BlinkRelationship lr, Bsession bsession) throws Exception {
		boolean returnValue = true;
		boolean isSnapshot = false;
		String repName = masterRepositoryObj.getMasterRepository().getName();

		// always look for Name (special function 5) on MASTER repository
		isSnapshot = isSpecialFunctionFmtAttrSnapshot(masterRepositoryObj, 5L);
		if (!isSnapshot) {
			String errorMessage = "MISSING snapshot attribute for NAME in Repository: " + repName;		
			getLogger().log(Level.SEVERE, errorMessage);
			returnValue = false;
		}

		// look for sequence number (special function 1) on MASTER repository
		// where no link style is being used
		if (lr == null) {
			isSnapshot = isSpecialFunctionFmtAttrSnapshot(masterRepositoryObj, 1L);
			if (!isSnapshot) {
				String errorMessage = "MISSING snapshot attribute for SEQUENCE_NUMBER in Repository: " + repName;		
				getLogger().log(Level.SEVERE, errorMessage);
				returnValue = false;
			}
		}

		// look for certain required columns on LINKED repository
		// where the link style is being used
		if (lr != null) {
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(getChildLinkRepId(lr, bsession), bsession);
			repName = mro.getMasterRepository().getName();

			// On the linked repository special functions 3, 2 and 1 must each be searchable; the
			// check for 2 matches only 2, without the 25 alternative used elsewhere.
			isSnapshot = isSpecialFunctionFmtAttrSnapshot(mro, 3L);
			if (!isSnapshot) {
				String errorMessage = "MISSING snapshot attribute for TAXONOMY_NAME in Repository: " + repName;		
				getLogger().log(Level.SEVERE, errorMessage);
				returnValue = false;
			}

			isSnapshot = isSpecialFunctionFmtAttrSnapshot(mro, 2L);
			if (!isSnapshot) {
				String errorMessage = "MISSING snapshot attribute for TAXONOMY_NODE in Repository: " + repName;		
				getLogger().log(Level.SEVERE, errorMessage);
				returnValue = false;
			}

			isSnapshot = isSpecialFunctionFmtAttrSnapshot(mro, 1L);
			if (!isSnapshot) {
				String errorMessage = "MISSING snapshot attribute for SEQUENCE_NUMBER in Repository: " + repName;		
				getLogger().log(Level.SEVERE, errorMessage);
				returnValue = false;
			}
		}

		return returnValue;
	}

}
