package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * This class provides access to data belonging to master repositories and linked repositories.
 */
public class RepositoryDataFacade extends BaseFacade {

    /** builds SQL selecting the taxonomy node value of the item identified by its primary key values **/
    private String getTaxonomyNodeValueForItemItemTaxAttr(
    		MasterRepositoryObject masterRepositoryObj,
			String taxonomyName,
			String pk1Value,
			String pk2Value,
			String pk3Value,
			String pk4Value,
			String pk5Value,
			HashMap<String, String> pkNameMap,
			Bsession bsession) throws Exception {
        String sql = "";
        int masterRepId = masterRepositoryObj.getMasterRepository().getRepositoryId().intValue();
        if (!isAttrSnapshotColumn(masterRepositoryObj, getFmtAttr(pkNameMap.get("TaxNode")))) {
            String errorMessage = "Taxonomy Node attribute has not been defined as a relational (snaphot) column for repository: " + masterRepositoryObj.getMasterRepository().getName();
            getLogger().log(Level.SEVERE, errorMessage);
            Object[] messageArgs = { errorMessage };
            throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", messageArgs, bsession);
        }
    		sql = "select " + pkNameMap.get("TaxNode") + " as TaxNode ";
    		sql += " from B_MASTER_REPOSITORY_ITEM rep, b_snapshot_" + masterRepId + " snap " +
                    "where rep.item_id=snap.item_id ";
        if (pkNameMap.get("Main1") != null)
            sql += " and " +  pkNameMap.get("Main1") + " = '" + String.valueOf(pk1Value).replace("'", "''") + "'";
        if (pkNameMap.get("Main2") != null)
            sql += " and " +  pkNameMap.get("Main2") + " = '" + String.valueOf(pk2Value).replace("'", "''") + "'";
        if (pkNameMap.get("Main3") != null)
            sql += " and " +  pkNameMap.get("Main3") + " = '" + String.valueOf(pk3Value).replace("'", "''") + "'";
        if (pkNameMap.get("Main4") != null)
            sql += " and " +  pkNameMap.get("Main4") + " = '" + String.valueOf(pk4Value).replace("'", "''") + "'";
        if (pkNameMap.get("Main5") != null)
            sql += " and " +  pkNameMap.get("Main5") + " = '" + String.valueOf(pk5Value).replace("'", "''") + "'";
    	return sql;
    }

    /** builds SQL selecting the taxonomy node value of the given item id **/
    private String getTaxonomyNodeValueForItemItemTaxAttr(
    		MasterRepositoryObject masterRepositoryObj,
			String taxonomyName,
			Long itemId,
			HashMap<String, String> pkNameMap,
			Bsession bsession) throws Exception {
        String sql = "";
        int masterRepId = masterRepositoryObj.getMasterRepository().getRepositoryId().intValue();
        if (!isAttrSnapshotColumn(masterRepositoryObj, getFmtAttr(pkNameMap.get("TaxNode")))) {
            String errorMessage = "Taxonomy Node attribute has not been defined as a relational (snaphot) column for repository: " + masterRepositoryObj.getMasterRepository().getName();
            getLogger().log(Level.SEVERE, errorMessage);
            Object[] messageArgs = { errorMessage };
            throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", messageArgs, bsession);
        }
    		sql = "select " + pkNameMap.get("TaxNode") + " as TaxNode ";
    		sql += " from B_MASTER_REPOSITORY_ITEM rep, b_snapshot_" + masterRepId + " snap " +
                    "where rep.item_id=snap.item_id  and rep.ITEM_ID = "+ itemId;
    	return sql;
    }

    private static HashMap<Long, String> fillInPriKeysMap(
			String pk1Value,
			String pk2Value,
			String pk3Value,
			String pk4Value,
			String pk5Value) throws Exception {
		HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
		priKeysMap.put(new Long(1), pk1Value);
        if (pk2Value != null && pk2Value.trim().length() > 0)
            priKeysMap.put(new Long(2), pk2Value);
        if (pk3Value != null && pk3Value.trim().length() > 0)
            priKeysMap.put(new Long(3), pk3Value);
        if (pk4Value != null && pk4Value.trim().length() > 0)
            priKeysMap.put(new Long(4), pk4Value);
        if (pk5Value != null && pk5Value.trim().length() > 0)
            priKeysMap.put(new Long(5), pk5Value);
		return priKeysMap;
	}

    /** builds SQL selecting the taxonomy node value given primary key values of the master item **/
    private String getTaxonomyNodeValueForItemItemLinkedRep(
    		Connection conn,
    		MasterRepositoryObject masterRepositoryObj,
    		String linkedRepSetupName,
    		String taxonomyName,
    		String pk1Value,
			String pk2Value,
			String pk3Value,
			String pk4Value,
			String pk5Value,
			HashMap<String, String> pkNameMap,
			BlinkRelationship lr,
    		Bsession bsession) throws Exception {
    	String sql = "";
    	Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();
    	String vName = "EPIM_TAXONOMY_PRODUCTS_" + repId;
    	HashMap<String, String> joinColMap = retrieveJoinCols(lr, bsession);
    	if (!(taxonomyViewExists(conn, vName, repId, joinColMap))) {
			createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName, taxonomyName, lr, joinColMap, bsession);	
    	}
		HashMap<Long, String> priKeysMap = fillInPriKeysMap(pk1Value, pk2Value, pk3Value, pk4Value, pk5Value);
        CustomRepositoryItem crepItem = getItem(priKeysMap, masterRepositoryObj, bsession);
		sql = "select " + "\"Catalog Classification\"" + " from " + vName + 
			" where ITEM_ID = " + crepItem.getItemId().intValue();
		sql += " and " + "\"Taxonomy Name\"" + " = '" + String.valueOf(taxonomyName).replace("'", "''") + "'";
    	return sql;
    }

    /** builds SQL selecting the taxonomy node value given the item id **/
    private String getTaxonomyNodeValueForItemItemLinkedRep(
    		Connection conn,
    		MasterRepositoryObject masterRepositoryObj,
    		String linkedRepSetupName,
    		String taxonomyName,
			Long itemId,
			BlinkRelationship lr,
    		Bsession bsession) throws Exception {
    	String sql = "";
    	Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();
    	String vName = "EPIM_TAXONOMY_PRODUCTS_" + repId;
    	HashMap<String, String> joinColMap = retrieveJoinCols(lr, bsession);
    	if (!(taxonomyViewExists(conn, vName, repId, joinColMap))) {
			createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName, taxonomyName, lr, joinColMap, bsession);	
    	}
		sql = "select " + "\"Catalog Classification\"" + " from " + vName + 
			" where ITEM_ID = " + itemId;
		sql += " and " + "\"Taxonomy Name\"" + " = '" + String.valueOf(taxonomyName).replace("'", "''") + "'";
    	return sql;
    }

    private BtextSearchConfig getSearchConfigNodeListHierarchyView(
			MasterRepositoryObject systemMro,
			String taxonomyName,
			String nodeValue,
			int nodeSearchTypeCode,
			Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		BtextSearchConfig tsc = new BtextSearchConfig();
		long newTscAttrId = - System.currentTimeMillis();
		String repoName = systemMro.getMasterRepository().getName();
		BformatAttr taxNamefa = findSpecialFunctionFmtAttr(systemMro, 3L);
		if (taxNamefa == null) {
			String errorMessage = "CANNOT return searchConfig for Repository: " + repoName + " because Taxonomy Name attribute not defined";
			getLogger().log(Level.SEVERE, errorMessage);
			Object[] messageArgs = { errorMessage };
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getSearchConfigNodeListLinkedRep", messageArgs, bsession);
		}
		BformatAttr taxNodefa = findSpecialFunctionFmtAttr(systemMro, 2L);
		if (taxNodefa == null) {
			String errorMessage = "CANNOT create taxonomy view for Repository: " + repoName + " because Taxonomy Node attribute not defined";
			getLogger().log(Level.SEVERE, errorMessage);
			Object[] messageArgs = { errorMessage };
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.createTaxonomyView", messageArgs, bsession);
		}
		String tscName = repoName + newTscAttrId;
		tsc.setBmasterRepository(systemMro.getMasterRepository());
		tsc.setName(tscName);
		ArrayList<BtextSearchConfigAttr> tscaList = new ArrayList<BtextSearchConfigAttr>();
		BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
		tsca.setTextSearchConfigAttrId(new Long(newTscAttrId--));
		tsca.setBformatAttr(taxNamefa);
		tsca.setSearchTypeCode(new Long(10L));
		tsca.setDefaultValue(taxonomyName);
		tscaList.add(tsca);
		tsca = new BtextSearchConfigAttr();
		tsca.setTextSearchConfigAttrId(new Long(newTscAttrId--));
		tsca.setBformatAttr(taxNodefa);
		Long curNodeSearchTypeCode = new Long(10L);
		try {
			curNodeSearchTypeCode = new Long(nodeSearchTypeCode);
		} catch (Exception e) {
			curNodeSearchTypeCode = new Long(10L);
		}
		tsca.setSearchTypeCode(curNodeSearchTypeCode); 
		tsca.setDefaultValue(XMLUtils.substituteXmlSpecialChars(nodeValue));
		tscaList.add(tsca);
		HashSet<BtextSearchConfigAttr> tscaSet = new HashSet<BtextSearchConfigAttr>();
		tscaSet.addAll(tscaList);
		tsc.setBtextSearchConfigAttrs(tscaSet);
		tsc.setAndOrInd(new Long(0));
		getLogger().log(Level.FINE, "Exit");
		return tsc;
	}

    private BtextSearchConfig getSearchConfigNodeListLinkedRep(
			MasterRepositoryObject masterRepositoryObj,
			String linkedRepSetupName,
			String taxonomyName,
			String nodeValue,
			int nodeSearchTypeCode,
			BlinkRelationship lr,
			MasterRepositoryObject mro,
			Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		BtextSearchConfig tsc = new BtextSearchConfig();
		long newTscAttrId = - System.currentTimeMillis();
        if (!verifyRequiredSnapshotColumns(masterRepositoryObj, lr, bsession)) {
            String errorMessage = "missing required Snapshot attributes for Repository: " + masterRepositoryObj.getMasterRepository().getName();
            getLogger().log(Level.SEVERE, errorMessage);
            Object[] messageArgs = { errorMessage };
            throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getSearchConfigNodeListLinkedRep", messageArgs, bsession);
        }
		String linkedRepName = mro.getMasterRepository().getName();
		BformatAttr taxNamefa = findSpecialFunctionFmtAttr(mro, 3L);
		if (taxNamefa == null) {
			String errorMessage = "CANNOT return searchConfig for Repository: " + linkedRepName + " because Taxonomy Name attribute not defined";
			getLogger().log(Level.SEVERE, errorMessage);
			Object[] messageArgs = { errorMessage };
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getSearchConfigNodeListLinkedRep", messageArgs, bsession);
		}
		BformatAttr taxNodefa = findSpecialFunctionFmtAttr(mro, 2L);
		if (taxNodefa == null) {
			String errorMessage = "CANNOT create taxonomy view for Repository: " + linkedRepName + " because Taxonomy Node attribute not defined";
			getLogger().log(Level.SEVERE, errorMessage);
			Object[] messageArgs = { errorMessage };
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.createTaxonomyView", messageArgs, bsession);
		}
		String tscName = linkedRepSetupName + newTscAttrId;
		tsc.setBmasterRepository(masterRepositoryObj.getMasterRepository());
		tsc.setName(tscName);
		ArrayList<BtextSearchConfigAttr> tscaList = new ArrayList<BtextSearchConfigAttr>();
		BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
		tsca.setTextSearchConfigAttrId(new Long(newTscAttrId--));
		tsca.setBformatAttr(taxNamefa);
		tsca.setBlinkRelationship(lr);
		tsca.setSearchTypeCode(new Long(10L));
		tsca.setDefaultValue(taxonomyName);
		tscaList.add(tsca);
		tsca = new BtextSearchConfigAttr();
		tsca.setTextSearchConfigAttrId(new Long(newTscAttrId--));
		tsca.setBformatAttr(taxNodefa);
		tsca.setBlinkRelationship(lr);
		Long curNodeSearchTypeCode = new Long(10L);
		try {
			curNodeSearchTypeCode = new Long(nodeSearchTypeCode);
		} catch (Exception e) {
			curNodeSearchTypeCode = new Long(10L);
		}
		tsca.setSearchTypeCode(curNodeSearchTypeCode);
		tsca.setDefaultValue(XMLUtils.substituteXmlSpecialChars(nodeValue));
		tscaList.add(tsca);
		HashSet<BtextSearchConfigAttr> tscaSet = new HashSet<BtextSearchConfigAttr>();
		tscaSet.addAll(tscaList);
		tsc.setBtextSearchConfigAttrs(tscaSet);
		tsc.setAndOrInd(new Long(0));
		getLogger().log(Level.FINE, "Exit");
		return tsc;
	}

    private String getEnableTreeItemsAtNodeListLinkedRep(
    		Connection conn,
			MasterRepositoryObject masterRepositoryObj,
			String linkedRepSetupName,
			String taxonomyName,
			String nodeValue,
			BlinkRelationship lr,
			long activeInd,
			ArrayList<BsavedSet> savedSetList,
			Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		String sql = "";
    	Long repId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();
    	String vName = "EPIM_TAXONOMY_PRODUCTS_" + repId;
    	HashMap<String, String> joinColMap = retrieveJoinCols(lr, bsession);
    	if (!(taxonomyViewExists(conn, vName, repId, joinColMap))) {
			createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName, taxonomyName, lr, joinColMap, bsession);	
    	}
        String itemSecurityWhereClause = getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
        String savedSetWhere = "";
        String snapStr = "s" + repId.longValue();
		sql = "select * from (";
		sql += "select [Taxonomy Name], [Catalog Classification], [Product Sequence Num], [PK1], v.[Name], [ProductID], v.[ITEM_ID], [ProductHasError], [WorkFlow Status], [Status]";
		sql += ", row_number() over (order by \"Product Sequence Num\") as rowNum";
		sql += " from " + vName + " v ";
        if ((itemSecurityWhereClause != null && itemSecurityWhereClause.length() > 1) || savedSetList != null) {
            MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(repId, bsession);
            sql += ", b_master_repository_item rep "
            + ", B_SNAPSHOT_" + repId.longValue() + " " + snapStr + addItemSecLinkRelTables(mro, bsession);
        }
        if (savedSetList!=null) {
            sql += ", B_SAVED_SET ss, B_SAVED_SET_ITEM ssi ";
            savedSetWhere = " ss.SAVED_SET_ID=ssi.SAVED_SET_ID and ssi.ITEM_ID=rep.ITEM_ID";
            savedSetWhere += " and ssi.ITEM_ID=v.ITEM_ID";
            savedSetWhere += " and ss.SAVED_SET_ID in (";
            Iterator<BsavedSet> iter = savedSetList.iterator();
            boolean first = true;
            while (iter.hasNext()) {
                BsavedSet bss = iter.next();
                if (!first) {
                    savedSetWhere += ",";
                }
                else
                    first=false;
                savedSetWhere += bss.getSavedSetId();
            }
            savedSetWhere += ") ";
        }
        sql += " where "+"\"Catalog Classification\""+" = '" + getEscapedStringValue(nodeValue) + "'";
		sql += " and " + "\"Taxonomy Name\"" + " = '" + String.valueOf(taxonomyName).replace("'", "''") + "'";
		sql += " and upper(Status) <> 'RETIRED'";
		if (activeInd == 1L) {
			sql += " and upper(Status) <> 'INACTIVE'";
		} else if (activeInd == 0L) {
			sql += " and upper(Status) <> 'ACTIVE'";
		}
        if (itemSecurityWhereClause != null && itemSecurityWhereClause.length() > 1)
            sql += " and v.item_id = rep.item_id and rep.item_id = "+snapStr+".item_id and ( " + itemSecurityWhereClause + " ) ";
        if (savedSetList !=null)
            sql += " AND " + savedSetWhere;

		sql += ") SUB";
		sql += " where rowNum >= ? and rowNum <= ?";
        sql += " order by \"Product Sequence Num\"";
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	private BtextSearchConfig getSearchConfigNodeListTaxAttr(
			MasterRepositoryObject masterRepositoryObj,
			String taxonomyName,
			String nodeValue,
			int nodeSearchTypeCode,
			HashMap<String, String> pkNameMap,
			Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		BtextSearchConfig tsc = new BtextSearchConfig();
		long newTscAttrId = - System.currentTimeMillis();
		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, bsession);
		BformatAttr bfa = findTaxonomyFmtAttr(masterRepositoryObj, taxonomyCodeSet.getCodeSetId());
		String tscName = masterRepositoryObj.getMasterRepository().getName() + newTscAttrId;
		tsc.setBmasterRepository(masterRepositoryObj.getMasterRepository());
		tsc.setName(tscName);
		ArrayList<BtextSearchConfigAttr> tscaList = new ArrayList<BtextSearchConfigAttr>();
		BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
		tsca.setTextSearchConfigAttrId(new Long(newTscAttrId--));
		tsca.setBformatAttr(bfa);
		Long curNodeSearchTypeCode = new Long(10L);
		try {
			curNodeSearchTypeCode = new Long(nodeSearchTypeCode);
		} catch (Exception e) {
			curNodeSearchTypeCode = new Long(10L);
		}
		tsca.setSearchTypeCode(curNodeSearchTypeCode);
		tsca.setDefaultValue(nodeValue);
		tscaList.add(tsca);
		HashSet<BtextSearchConfigAttr> tscaSet = new HashSet<BtextSearchConfigAttr>();
		tscaSet.addAll(tscaList);
		tsc.setBtextSearchConfigAttrs(tscaSet);
		tsc.setAndOrInd(new Long(0));
		getLogger().log(Level.FINE, "Exit");
		return tsc;
	}

}
