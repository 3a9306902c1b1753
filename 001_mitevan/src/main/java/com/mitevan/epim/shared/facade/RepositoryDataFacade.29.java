package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Builds the SQL for the enable tree's "uncategorized" product list and maps the result rows to
 * PRODUCT tree nodes.
 */
public class RepositoryDataFacade extends BaseFacade {
	/**
	 * Passed as the selector to findPkAttrNames, which then fills pkNameMap with the
	 * "Main1".."Main5" and "TaxNode" entries read below.
	 */
	public int FIND_PK_ATTR_NAME_ALL = 0;

	/**
	 * Returns one page of products not yet placed under taxonomyName. start and end are inclusive
	 * 1-based row numbers over the products ordered by the Main1 key, so start 1 and end 50 gives
	 * the first 50. activeInd 1 keeps only non-inactive items, 0 keeps only non-active items, and
	 * any other value keeps both.
	 */
	public ArrayList<EnableTreeNode> getEnableTreeItemsUncategorized(
			MasterRepositoryObject masterRepositoryObj,
			String taxonomyName,
			long activeInd,
			long start,
			long end,
			ArrayList<BsavedSet> savedSetList,
			Bsession bsession)
			throws CatalogException {
		ResultSet rs = null;
		PreparedStatement st = null; 
		ArrayList<EnableTreeNode> resultList = new ArrayList();
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE,"Enter");
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			conn.setAutoCommit(false);

	  		String querySql = "";
	  		
			// The two query builders produce different column lists, so the choice made here also
			// fixes the column order the read loop below relies on.
			BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj, taxonomyName, bsession);
			
			HashMap<String, String> pkNameMap = findPkAttrNames(masterRepositoryObj, lr, taxonomyName, true, FIND_PK_ATTR_NAME_ALL, bsession);
			
			if(lr != null) {
				//find the linked repository setup name  
				logValue(Level.FINE,"taxonomy-product link relationship in use",lr.getName());
				String linkedRepSetupName = getChildLinkRepName(lr);
	  			querySql = getEnableTreeItemsUncategorizedLinkedRep(conn, masterRepositoryObj, linkedRepSetupName,taxonomyName, lr, pkNameMap, activeInd, savedSetList, bsession);
			} else {
				logValue(Level.FINE,"taxonomy-product link relationship NOT in use","");
	  			querySql = getEnableTreeItemsUncategorizedTaxAttr(conn, masterRepositoryObj, taxonomyName, pkNameMap, activeInd, savedSetList, bsession);
			}
			getLogger().log(Level.FINE,"querySql =  "+querySql);
    		
    		st = conn.prepareStatement(querySql);
    		// The two parameters bind to "rowNum>=?" and "rowNum<=?" in that order, so swapping
    		// them returns no rows whenever start < end.
    		st.setLong(1, start);
    		st.setLong(2, end);
    		rs = st.executeQuery();
			while (rs.next()) {
				// Columns are read by position and must follow the builders' SELECT order:
				// HAS_ERROR_IND, SeqNumber, Main1, any further keys, NameCol, IDCol, item_id,
				// workflow status. Trailing columns are ignored.
				int index = 1;
				int productHasErrorInd = rs.getInt(index);
				index++;
				int productSeqNum = rs.getInt(index);
				index++;
				String pk1 = rs.getString(index);
				index++;
				String pk2 = null;
				String pk3 = null;
				String pk4 = null;
				String pk5 = null;
				/*Further primary key columns are read only when they are defined*/
				if (pkNameMap.get("Main2")!=null) {
					pk2 = rs.getString(index);
					index++;
				}
				if (pkNameMap.get("Main3")!=null) {
					pk3 = rs.getString(index);
					index++;
				}
				if (pkNameMap.get("Main4")!=null) {
					pk4 = rs.getString(index);
					index++;
				}
				if (pkNameMap.get("Main5")!=null) {
					pk5 = rs.getString(index);
					index++;
				}
				// index now sits past every key column that was read, so the same reads work for
				// one to five keys.
				String name = rs.getString(index);
				index++;
				String productId = rs.getString(index);
				index++;
				String epimId = rs.getString(index);
				index++;
				String workflowStatus = rs.getString(index);

				EnableTreeNode node = new EnableTreeNode();
				node.setAcceptProductIndicator(new Long(0));
				node.setObjectType(1L);
				node.setName("PRODUCT");
				node.setValue("");
				node.setChildCount(new Long(0));
				node.setProductID(productId);
				node.setEpimID(epimId);
				node.setSequenceNum(new Long(productSeqNum));
				node.setProductHasErrorIndicator(new Long(productHasErrorInd));
				// An empty or null name falls back to the first key value, so every node gets a
				// label.
				if (name!=null && name.length() >= 1)
					node.setProductName(name);					
				else
					node.setProductName(pk1);				
				node.setProductWorkflowStatus(workflowStatus);
				node.setProductPrimaryKeyValue1(pk1);
				node.setProductPrimaryKeyValue2(pk2);
				node.setProductPrimaryKeyValue3(pk3);
				node.setProductPrimaryKeyValue4(pk4);
				node.setProductPrimaryKeyValue5(pk5);
				resultList.add(node);
			} // while (rs.next())
			
			rs.close();
			st.close();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs = {taxonomyName};
			throw new CatalogException(
					"repositoryData.facade",
					"repository.data.facade.error.getItem",
					vargs, e, bsession);
		} finally {
			// Each close has its own try, so a failure in one still lets the others run. Close
			// errors are logged and never thrown.
			try {
     	       if (rs!=null) rs.close();
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+ex.getMessage());
			}
			try {
     	       if (st!=null) st.close();
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+ex.getMessage());
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ex) {}
		}
		getLogger().log(Level.FINE,"Exit");
		return resultList;
	}

	/**
	 * Linked-repository variant: a product counts as uncategorized when no row of the
	 * taxonomy-product view links it to taxonomyName through the join columns.
	 */
	private String getEnableTreeItemsUncategorizedLinkedRep(
		Connection conn,
 		MasterRepositoryObject masterRepositoryObj,
		String linkedRepSetupName,
		String taxonomyName,
		BlinkRelationship lr,
		HashMap<String, String> pkNameMap,
		long activeInd,
		ArrayList<BsavedSet> savedSetList,
		Bsession bsession) throws Exception {

		String sql = "";

		String profileName = masterRepositoryObj.getMasterRepository().getName() + " profile";
		if (masterRepositoryObj.getMasterRepository().getBprofile() != null)
		    profileName = masterRepositoryObj.getMasterRepository().getBprofile().getName();
		
		//get taxonomy-product view name
		Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();
		String vName = "EPIM_TAXONOMY_PRODUCTS_" + repId;

		//create the view if it is non-existent
		HashMap<String, String> joinColMap = retrieveJoinCols(lr, bsession);
				
		// The view is built only when missing, so later calls reuse it.
		if (!taxonomyViewExists(conn, vName, repId, joinColMap))
			createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName,taxonomyName, lr, joinColMap, bsession);
		
		// The special-function codes match the error texts: 5 Name, 6 ID, 7 Workflow Status, 4
		// Status. The column name is "F_" plus the format attribute id, so id 42 gives F_42.
		BformatAttr bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 5L);
		String faNameName = null;
		if (bfa != null)
			faNameName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Name attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 6L);
		String faIDName = null;
		if (bfa != null)
			faIDName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the ID attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 7L);
		String faWFName = null;
		if (bfa != null)
			faWFName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Workflow Status attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 4L);
		String faStatusName = null;
		if (bfa != null)
			faStatusName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Status attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		String itemSecurityWhereClause = getWhereClauseForItemSecurity(masterRepositoryObj, bsession);

		String savedSetWhere = "";

		ArrayList<String> prodJoinCols = new ArrayList();
		ArrayList<String> taxJoinCols = new ArrayList();
		Iterator<String> iterJoinCol = joinColMap.keySet().iterator();
		while (iterJoinCol.hasNext()) {
			String prodFname = iterJoinCol.next();
			String taxFname = joinColMap.get(prodFname);
			prodJoinCols.add(prodFname);
			taxJoinCols.add(taxFname);
		}

		String snapshotTableName = "b_snapshot_"+masterRepositoryObj.getMasterRepository().getRepositoryId().intValue();
		
		// SeqNumber is the constant 0 here because this variant takes no Sequence Number
		// attribute.
		sql = "select * from (select mr.HAS_ERROR_IND, 0 as SeqNumber, "+pkNameMap.get("Main1");
		sql = sql+","+faNameName+" as NameCol";
		sql = sql+","+faIDName+" as IDCol";
		sql = sql+",mr.item_id";
		sql = sql+","+faWFName;
		Iterator<String> iterProdJoinCol = prodJoinCols.iterator();
		while(iterProdJoinCol.hasNext()) {
			String fname = iterProdJoinCol.next();
			sql = sql+","+fname;
		}
		String snapStr = "s"+ repId.longValue();
		// row_number is numbered in Main1 order and the outer query orders by Main1 too, so page
		// boundaries stay stable between calls.
		sql = sql+", row_number() over (order by "+pkNameMap.get("Main1")+") as rowNum from B_MASTER_REPOSITORY_ITEM mr, "+snapshotTableName+" "+snapStr;

		if (savedSetList!=null) {
			sql=sql+", B_SAVED_SET ss, B_SAVED_SET_ITEM ssi ";
			savedSetWhere = " ss.SAVED_SET_ID = ssi.SAVED_SET_ID and ssi.ITEM_ID=mr.ITEM_ID and ss.SAVED_SET_ID in (";
    		Iterator<BsavedSet> iterSavedSet = savedSetList.iterator();
   			boolean first = true;
    		while (iterSavedSet.hasNext())
    		{
    			BsavedSet bss = iterSavedSet.next();
    			if (!first)
    				savedSetWhere += ",";
    			else
    				first = false;
    			// Saved set ids are joined with commas, so sets 3 and 8 give "in (3,8) ".
    			savedSetWhere += bss.getSavedSetId();
    		}
    		savedSetWhere += ") ";
		}
		
		//add item security tables
		if(itemSecurityWhereClause!= null && itemSecurityWhereClause.length() > 1) {
			sql += addItemSecLinkRelTables(masterRepositoryObj, bsession);
		}

		sql=sql+" where mr.item_id = "+snapStr+".item_id ";
		
		//exclude retired items
		sql=sql+" and upper("+faStatusName+") <> 'RETIRED'";
		if (activeInd == 1) //active only
			sql=sql+" and upper("+faStatusName+") <> 'INACTIVE'";
		else if (activeInd == 0) //inactive only
			sql=sql+" and upper("+faStatusName+") <> 'ACTIVE'";

		if(itemSecurityWhereClause!= null && itemSecurityWhereClause.length() > 1) {
			sql+= " and "+itemSecurityWhereClause;
		}
		if (savedSetList!=null) {
			sql+= " AND "+savedSetWhere;
		}

		//quote the taxonomy name for the SQL literal
		String quotedTaxonomyName = taxonomyName != null ? taxonomyName.replace("'", "''") : null;
		sql+=" and not exists (select PK1 from "+vName+" where \"Taxonomy Name\" = '"+quotedTaxonomyName+"'";
		iterJoinCol = joinColMap.keySet().iterator();
		// Each product join column is compared with its paired taxonomy column, which ties the
		// subquery to the current outer row.
		while (iterJoinCol.hasNext()) {
			String prodFname = iterJoinCol.next();
			String taxFname = joinColMap.get(prodFname);
			sql=sql + " and "+taxFname+" = "+snapStr+"."+prodFname;
		}		
		sql=sql+")";

		sql=sql+")"+" SUB "+"where rowNum>=? and rowNum<=? order by "+pkNameMap.get("Main1");

		return sql;
	}
	
	/**
	 * Taxonomy-attribute variant: a product counts as uncategorized when its TaxNode column is
	 * null.
	 */
	private String getEnableTreeItemsUncategorizedTaxAttr(
		Connection conn,
 		MasterRepositoryObject masterRepositoryObj,
		String taxonomyName,
		HashMap<String, String> pkNameMap,
		long activeInd,
		ArrayList<BsavedSet> savedSetList,
		Bsession bsession) throws Exception {
		
		String sql = "";
		
		String profileName = masterRepositoryObj.getMasterRepository().getName() + " profile";
		if (masterRepositoryObj.getMasterRepository().getBprofile() != null)
		    profileName = masterRepositoryObj.getMasterRepository().getBprofile().getName();
		
		// Code 1 is the Sequence Number attribute, which this variant selects as SeqNumber.
		BformatAttr bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 1L);
		String faSeqNumName = null;
		if (bfa != null)
			faSeqNumName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Sequence Number attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 5L);
		String faNameName = null;
		if (bfa != null)
			faNameName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Name attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 6L);
		String faIDName = null;
		if (bfa != null)
			faIDName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the ID attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 7L);
		String faWFName = null;
		if (bfa != null)
			faWFName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Workflow Status attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		bfa = findSpecialFunctionFmtAttr(masterRepositoryObj, 4L);
		String faStatusName = null;
		if (bfa != null)
			faStatusName = "F_"+bfa.getFormatAttrId().intValue();
		else {
			String str = "No attribute has been defined as the Status attribute for Profile: "+profileName;
			getLogger().log(Level.SEVERE,str);
			Object[] vargs = {str};
			throw new CatalogException(
					"repositoryData.facade","repository.data.facade.error.getItem", vargs, bsession);
		}

		String itemSecurityWhereClause = getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
		String savedSetWhere = "";
		
		Long repId = masterRepositoryObj.getMasterRepository().getRepositoryId();
		String snapshotTableName = "b_snapshot_"+repId.longValue();
		String snapStr = "s"+ repId.longValue();
		
		sql = "select * from (select mr.HAS_ERROR_IND, "+faSeqNumName+" as SeqNumber, "+pkNameMap.get("Main1");
		// Extra key columns are selected only when defined, matching the conditional reads in the
		// caller's loop.
		if (pkNameMap.get("Main2")!=null) sql = sql+","+pkNameMap.get("Main2");
		if (pkNameMap.get("Main3")!=null) sql = sql+","+pkNameMap.get("Main3");
		if (pkNameMap.get("Main4")!=null) sql = sql+","+pkNameMap.get("Main4");
		if (pkNameMap.get("Main5")!=null) sql = sql+","+pkNameMap.get("Main5");
			
		sql = sql+","+faNameName+" as NameCol";
		sql = sql+","+faIDName+" as IDCol";
		sql = sql+",mr.item_id";
		sql = sql+","+faWFName;
		sql = sql+","+faStatusName+" ";
		sql = sql+", row_number() over (order by "+pkNameMap.get("Main1")+") as rowNum from B_MASTER_REPOSITORY_ITEM mr, "+snapshotTableName+" "+snapStr;

		
		//add item security tables
		if(itemSecurityWhereClause!= null && itemSecurityWhereClause.length() > 1) {
			sql += addItemSecLinkRelTables(masterRepositoryObj, bsession);
		}

		if (savedSetList!=null) {
			sql=sql+", B_SAVED_SET ss, B_SAVED_SET_ITEM ssi ";
			savedSetWhere = " ss.SAVED_SET_ID = ssi.SAVED_SET_ID and ssi.ITEM_ID=mr.ITEM_ID and ss.SAVED_SET_ID in (";
    		Iterator<BsavedSet> iter = savedSetList.iterator();
   			boolean first = true;
    		while (iter.hasNext())
    		{
    			BsavedSet bss = iter.next();
    			if (!first)
    				savedSetWhere += ",";
    			else
    				first = false;
    			savedSetWhere += bss.getSavedSetId();
    		}
    		savedSetWhere += ") ";
		}
		
		sql=sql+" where mr.item_id = "+snapStr+".item_id and "+pkNameMap.get("TaxNode")+" is null";

		//exclude retired items
		sql=sql+" and upper("+faStatusName+") <> 'RETIRED'";
		if (activeInd == 1) //active only
			sql=sql+" and upper("+faStatusName+") <> 'INACTIVE'";
		else if (activeInd == 0) //inactive only
			sql=sql+" and upper("+faStatusName+") <> 'ACTIVE'";

		if(itemSecurityWhereClause!= null && itemSecurityWhereClause.length() > 1) {
			sql+= " and "+itemSecurityWhereClause;
		}
		if (savedSetList!=null) {
			sql+= " AND "+savedSetWhere;
		}

		sql=sql+") "+"SUB "+"where rowNum>=? and rowNum<=? order by "+pkNameMap.get("Main1");

		return sql;
	}
}
