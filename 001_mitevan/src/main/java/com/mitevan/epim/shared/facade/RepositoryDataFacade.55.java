package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryDataFacade extends com.mitevan.epim.shared.facade.BaseFacade  
{
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private boolean isSQLServer = DataAccessHelper.isSQLServer();
    
	/**
	 * returns a String which is the tablename of temporary table that has all the item data from Alternate repository
	 * for the items defined in the passed in saved set. 
	 * The temporary table is created in this method. 
	 * It is up to the caller of this method to clean up this temporary table after its use
	 * @return the name of the created table
	 * @throws CatalogException
	 */
	public String createSavedSetTableFromAlternateRepo(MasterRepositoryObject masterRep, ArrayList<Long> itemIdList, Bprofile profile,
			BuserPreference userPreference, String linkRelForAlternateRepoTag, Long linkRelSavedSetId, BsavedSet savedSet, BaseCatalog baseCatalog, Bsession bsession) throws CatalogException{
		PreparedStatement st = null;
		String createdTableName = null;
 
		Object[] vargs = new Object[1];
		HashSet<String> constJoinSet = new HashSet<String>(); 
		CustomDbConnection customConnection = null;
		try{
		    getLogger().log(Level.FINE, "Enter");
		    // The tag is pasted as raw text into the WHERE clause, the outer select list, the
		    // INSERT column list and the CREATE TABLE column, so it must pass the identifier check
		    // first. The IllegalArgumentException it throws is not a CatalogException, so the
		    // catch block below wraps it.
		    requireSqlIdentifier(linkRelForAlternateRepoTag);
		    customConnection = new CustomDbConnection();
		    Connection conn = customConnection.getConnection();
		    
			String query = "";
			String repoAlias = "bmi";
			List<BuserPrefLevel> linkedLevelList = null;
			boolean useAttrDataExtract = false;//always extract column data
			//for view 
			String linkedLevelFromClause = "";  
			HashMap<Long, HashSet<String>> linkedDisplayAttrHash = new HashMap<Long, HashSet<String>>();
	
			//CTE definitions for linked levels
			StringBuffer linkedLevelCTEBuf = new StringBuffer();
			//slimmed version of column data cte
			StringBuffer linkedLevelCTEBufNoAttrData = new StringBuffer();

			query = new StringBuilder("SELECT ").append(composeItemStateColsQryStr(repoAlias)).toString();
			
			linkedLevelList = getLinkedLevels(userPreference, true, linkedDisplayAttrHash, bsession);

			if(linkedLevelList != null){
				HashMap<Long, HashSet<Long>> neededJoinColMap = composeNeededJoinColMap(linkedLevelList, bsession);
				HashMap<String,String> joinStrHash = new HashMap<String,String>();
				HashMap<String, HashSet<String>> joinLinkHash = new HashMap<String,HashSet<String>>();
				Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
				while(linkedIter.hasNext()){
					BuserPrefLevel upl = linkedIter.next();
					// The alias keeps its leading space. It is the key in joinStrHash and
					// joinLinkHash, so the lookup when the FROM clause is built must use the same
					// spelling.
					String snapLinkAlias = new StringBuilder(" link").append(upl.getBlinkRelationship().getLinkRelationshipId()).toString();
					HashSet<String> thisLevelDisplayAttrSet = linkedDisplayAttrHash.get(upl.getUserPrefLevelId());
					
					// Each linked level adds every column of its link alias, for example ",
					// link12.*" for relationship 12.
					query = new StringBuilder(query).append(",").append(snapLinkAlias).append(".*").toString();
					
					composeLinkedLevelCTE(linkedLevelCTEBuf,  linkedLevelCTEBufNoAttrData, upl, false,  isSQLServer,  useAttrDataExtract, 
							thisLevelDisplayAttrSet, neededJoinColMap.get(upl.getLinkedRepoId()), false, true, bsession);
					//create join clause
					HashSet<String> joinLinkSet = new HashSet<String>();
					String joinConditionStr = composeLinkJoinClause(upl,  linkedLevelList,  joinLinkSet,  false,  
							constJoinSet,  true, bsession);
					joinStrHash.put(snapLinkAlias,joinConditionStr);
					joinLinkHash.put(snapLinkAlias,joinLinkSet);
				}
				//make join clause sequential so nested join links are written
				//in sequential order and
				//do not prevent the linked tables from being properly joined 
				ArrayList<String> joinLinkList = sortJoinLink(joinLinkHash,linkedLevelList,false);
				if(joinLinkList!=null){
					Iterator<String> iter = joinLinkList.iterator();
					while(iter.hasNext()){
						String joinLink = iter.next();
						linkedLevelFromClause = new StringBuilder (linkedLevelFromClause).append(" LEFT JOIN ").append(joinLink).append(" ON ").append(joinStrHash.get(joinLink)).toString();
					}
				}
			}
			int repoId = masterRep.getMasterRepository().getRepositoryId().intValue();
			String withNoLock = "";
			// NOLOCK hints are written only for SQL Server. Other databases get an empty string in
			// their place.
			if(DataAccessHelper.isSQLServer){
				withNoLock = "WITH (NOLOCK)";
			}
			query = new StringBuilder(query).append(" FROM ").append("B_MASTER_REPOSITORY_ITEM").append(" ")
			.append(repoAlias).append(" ").append(withNoLock).append("  ").
			append("JOIN ").append("B_SNAPSHOT_").append(repoId).append(" ").append("snap")
		    .append(repoId).append(" ").append(withNoLock).append(" ").append(" ON ").append(repoAlias).append(".")
		    .append("ITEM_ID").append("= ").append("snap").append(repoId).append(".").append("ITEM_ID")
		    .append(linkedLevelFromClause).toString();
			//now append saved set conditions for alternate repo
			query = new StringBuilder(query).append(" WHERE ").append(linkRelForAlternateRepoTag).append(" in (select ITEM_ID from B_SAVED_SET_ITEM where SAVED_SET_ID=")
										.append(linkRelSavedSetId.intValue()).append(")").toString();

			//create const join series
			if(constJoinSet != null && constJoinSet.size() != 0){
				Iterator<String> iter = constJoinSet.iterator();
				while(iter.hasNext()){
					String constJoinCondition = iter.next();
					query = new StringBuilder(query).append(" and ").append(constJoinCondition).toString();
				}
			}
			//add CTE definition in front
			query = new StringBuilder(linkedLevelCTEBuf.toString()).append(" ").append(query).toString();
            //remove attribute data columns of linked levels from query
	
			if(linkedLevelList != null){
				Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
				while(linkedIter.hasNext()){
					BuserPrefLevel upl = linkedIter.next();
					String link = new StringBuilder(",link").append(upl.getBlinkRelationship().getLinkRelationshipId()).toString();
					Long repId = upl.getLinkedRepoId();
					String snap = new StringBuilder("snap").append(repId).toString();
					// These removals are exact text matches. If the composed column text differs
					// in spacing, commas or order, String.replace changes nothing and the column
					// stays in the select list.
					query = query.replace(new StringBuilder(link).append("_ATTR_DATA").toString(), "");
					query = query.replace( new StringBuilder(", ").append(snap).append(".ATTR_DATA as ").append( snap).append("ATTR_DATA").toString()," ");
				}
			}
	
			//now remove non-display columns from alt repo
			query = query.replace(", bmi.ATTR_DATA as "+repoAlias+"_ATTR_DATA","");
			//remove extended columns, leaving only itemid
			query = query.replace(", bmi.GLOBAL_IND, bmi.OVERALL_ERROR_IND, bmi.HAS_ERROR_IND_1, bmi.HAS_ERROR_IND_2, bmi.HAS_ERROR_IND_3, bmi.HAS_ERROR_IND_4, bmi.HAS_ERROR_IND_5, bmi.HAS_ERROR_IND, bmi.SYNC_ACTION, bmi.SYNC_ACTION_DELETE, "
				+"bmi.IS_DUPLICATE, bmi.RECORD_STATE, bmi.PRODUCTION_STATE, bmi.WORKFLOW_STATE, bmi.MESSAGE_ID, bmi.TRANSACTION_ID, bmi.MODIFY_ACTION, bmi.STATE_UPDATE_MSG, bmi.STATE_UPDATE_TIME," 
				+ "bmi.CREATED_BY,bmi.CREATION_DATETIME,bmi.LAST_UPDATE_BY,bmi.LAST_UPDATE_DATETIME,bmi.ATTR_LAST_UPDATE_BY,bmi.ATTR_LAST_UPDATE_DATETIME"
						,"");
			query = query.replace(", bmi.REPOSITORY_ID,bmi.PK_COL_1,bmi.PK_COL_2,bmi.PK_COL_3,bmi.PK_COL_4,bmi.PK_COL_5","");

					
			// convert query to get itemids and link column (of alternate repo)
			query = query.replace("SELECT bmi.ITEM_ID,", new StringBuilder("select distinct item_id, ").append(linkRelForAlternateRepoTag).append(" from (SELECT bmi.ITEM_ID,").toString());
			query = new StringBuilder(query).append(") a").toString();

			//add insert into statement
			createdTableName = new StringBuilder("UPDATES_SAVEDSET_").append(savedSet.getSavedSetId().intValue()).toString();
			// This matches the lowercase "select distinct item_id," written just above, not the
			// uppercase inner SELECT, so it must run after that replace. For saved set 42 the
			// statement becomes "INSERT INTO UPDATES_SAVEDSET_42 (item_id, TAG) select distinct
			// item_id, TAG from (...) a".
			query = query.replace("select distinct item_id,",new StringBuilder("INSERT INTO ").append(createdTableName).append(" (item_id, ").append(linkRelForAlternateRepoTag).append(") select distinct item_id,").toString());
			
	
			getLogger().log(Level.INFO, new StringBuilder("SQL: ").append(query).toString());

            
			String identityStr = DataAccessHelper.getTableIdentitySQL();
			// unique_id is an identity primary key. CREATE TABLE fails if a table with this saved
			// set's name already exists, and that failure is wrapped as a CatalogException.
			String tableSql = (new StringBuilder("CREATE TABLE ")).append(createdTableName).append("(unique_id BIGINT ").append(identityStr).append(", item_id BIGINT, ").append(linkRelForAlternateRepoTag).append(" bigint,  primary key (unique_id))").toString();
			st = conn.prepareStatement(tableSql);
			st.execute();		
			st.close();
			
			//now execute insert query
			st = conn.prepareStatement(query);
			st.execute();
	        // The insert is committed here. In every case the finally block closes the statement
	        // and calls closeIfLocal on the connection.
	        conn.commit();
	        if(st!=null){
	        	st.close();
	        }

        }catch (Exception e) {
        	// A CatalogException is passed on unchanged. Any other exception is logged and
        	// rethrown as a CatalogException carrying the repository name.
        	if(e instanceof CatalogException){
        		throw (CatalogException)e;
        	}
            this.getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage(), e);
            this.getLogger().severe(e);
            vargs[0]   = masterRep.getMasterRepository().getName() ;
            throw new CatalogException("repositoryData.facade", 
                                       "repository.data.facade.error.getItemList",
                                       vargs, e,bsession); 
        } finally {
        	try {
                if (st != null) st.close();
            } catch (Exception e) { }

            try {
                if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e) { }
        }
		getLogger().log(Level.FINE, "Exit");
		return createdTableName;
	}
	
	/**
	 * For each linked level that has saved set lists, adds " AND  link<id>_ITEM_ID in (...)". With
	 * both lists, for example "3,4" and "7", an item must be in set 3 or 4 and also in set 7. With
	 * one list, membership in that list is enough. Returns "" for a null list or when no level has
	 * sets.
	 */
	private static String addLinkedLevelSavedSetClause( List<BuserPrefLevel> linkedLevelList) throws Exception
    {
    	//add saved set condition for each link if indicated
    	StringBuffer retBuf = new StringBuffer();
		if(linkedLevelList != null){
			Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
			while(linkedIter.hasNext()){
				BuserPrefLevel upl = linkedIter.next();
				//add saved set condition for specific link
				String snapLinkAlias = new StringBuilder (" link").append(upl.getBlinkRelationship().getLinkRelationshipId()).toString();
				if((upl.getSavedSetIdList() != null && upl.getSavedSetIdList().length() > 0)||
						(upl.getSavedSetIdList2() != null && upl.getSavedSetIdList2().length() > 0)){
					retBuf.append(new StringBuilder (" AND ").append (snapLinkAlias).append("_ITEM_ID in (select distinct ss1.item_id from B_SAVED_SET_ITEM ss1 ").toString());
					if((upl.getSavedSetIdList() != null && upl.getSavedSetIdList().length() > 0) && (upl.getSavedSetIdList2() != null && upl.getSavedSetIdList2().length() > 0)){
						retBuf.append(new StringBuilder (" inner join B_SAVED_SET_ITEM ss2 on ss1.ITEM_ID=ss2.ITEM_ID AND ss1.SAVED_SET_ID in (").append(requireIdList(upl.getSavedSetIdList())).append(")").toString());
						//add additional saved set clause for second saved set list
						retBuf.append(new StringBuilder (" and ss2.SAVED_SET_ID in (").append(requireIdList(upl.getSavedSetIdList2())).append(")").toString());
					}else{
						retBuf.append(" WHERE ss1.SAVED_SET_ID in (");
						if(upl.getSavedSetIdList() != null && upl.getSavedSetIdList().length() > 0){
							retBuf.append(new StringBuilder (requireIdList(upl.getSavedSetIdList())).append(")").toString());
						}else{
						  retBuf.append(new StringBuilder (requireIdList(upl.getSavedSetIdList2())).append(")").toString());
						}
					}
					retBuf.append(")");
				}
			}

		}
		return (retBuf.toString());
    }

	/**
	 * Accepts a first character that is a letter or underscore, followed only by letters, digits
	 * or underscores. Character.isLetter also accepts non-ASCII letters. Null or empty input
	 * throws.
	 */
	private static String requireSqlIdentifier(String name) {
		if (name == null || name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
			throw new IllegalArgumentException("Invalid column name: " + name);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_')) {
				throw new IllegalArgumentException("Invalid column name: " + name);
			}
		}
		return name;
	}

	/**
	 * Accepts only ASCII digits, commas and whitespace. A null list throws NullPointerException,
	 * so callers test for null and emptiness before calling.
	 */
	private static String requireIdList(String idList) {
		for (int i = 0; i < idList.length(); i++) {
			char c = idList.charAt(i);
			if (!((c >= '0' && c <= '9') || c == ',' || Character.isWhitespace(c))) {
				throw new IllegalArgumentException("Invalid saved set id list: " + idList);
			}
		}
		return idList;
	}

	/**
	 * Re-keys the parent's F_ values to the child repository by matching attribute name in the
	 * child profile. For example, parent F_101 named "Color" maps to F_205 when the child's
	 * "Color" has id 205. variantValueMap must not be null, but the defaults map may be. Two
	 * parent keys with the same attribute name land on one child key, and the last one iterated
	 * wins.
	 */
	private void getItemVariantFillChildVariantMaps(
			HashMap<String, String> childVariantValueMap, HashMap<String, String> childVariantDefaultValuesMap, 
			HashMap<String, String> variantValueMap,
			HashMap<String, String> variantDefaultValuesMap,
			MasterDetailObject parentMdo,
			MasterDetailObject mdo) throws Exception {

		//we need to replace the value map with dependent fname (base repository) to
		//actual fname in child repository. They may be one and the same, but if not the same 
		//we need to use the child fname
		getLogger().log(Level.FINE,"Enter");
		Long childProfileId = mdo.getMasterRepository().getBprofile().getProfileId();

		Iterator<String> iter = variantValueMap.keySet().iterator();
		while(iter.hasNext()){
			String parentFname = iter.next();
			String parentValue = variantValueMap.get(parentFname);
			BformatAttr parentFa = fmtAttrManager.getFormatAttrObj(parentFname);
			//now find child matching attr by name
			BformatAttr childFa = fmtAttrManager.getFormatAttrObjByName(childProfileId,parentFa.getName());
			if(childFa == null){
				//try reloading format attr names, in case attr was just added
				FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
				childFa = fmtAttrManager.getFormatAttrObjByName(childProfileId,parentFa.getName());
				if(childFa == null){
					//should not happen
					String errMsg = new StringBuilder("Matchind attribute ").append(parentFa.getName()).append(" not found in repository: ").append(mdo.getMasterRepository().getName()).toString();
					this.getLogger().log(Level.SEVERE, errMsg);
					continue;
				}
			}
			String childFname = new StringBuilder("F_").append(childFa.getFormatAttrId().intValue()).toString();
			childVariantValueMap.put(childFname,parentValue);    
		}    
		//set up default values if exists
		if(variantDefaultValuesMap != null ){
			iter = variantDefaultValuesMap.keySet().iterator();
			while(iter.hasNext()){
				String parentFname = iter.next();
				String parentValue = variantDefaultValuesMap.get(parentFname);
				BformatAttr parentFa = fmtAttrManager.getFormatAttrObj(parentFname);
				//now find child matching attr by name
				BformatAttr childFa = fmtAttrManager.getFormatAttrObjByName(childProfileId,parentFa.getName());
				// Unlike the value loop above, default values get no cache reload and are skipped
				// on the first miss.
				if(childFa == null){
					//should not happen
					String errMsg = new StringBuilder("Matchind attribute ").append(parentFname).append(" not found in childProfileId: ").append(childProfileId).toString();
					this.getLogger().log(Level.SEVERE, errMsg);
					continue;
				}
				String childFname = new StringBuilder("F_").append(childFa.getFormatAttrId().intValue()).toString();
				childVariantDefaultValuesMap.put(childFname,parentValue);
			}
		}
		getLogger().log(Level.FINE,"Exit");
	}

	/**
	 * Delegates with null default values and a null parent option code.
	 */
	public CustomRepositoryItem getItemVariant(Bsession bsession, MasterRepositoryObject childMro, CustomRepositoryItem parentItem,
			HashMap<String, String> variantValueMap, BlinkRelationship lr, HashMap<String, String> additionalValueMap) throws CatalogException {
		HashMap<String, String> validVariantMap = null;
		Long parentTNLAdditionalOptionCode = null;
		return getItemVariant(bsession, childMro, parentItem, variantValueMap, lr, additionalValueMap,validVariantMap,parentTNLAdditionalOptionCode);
	}

	/**
	 * Delegates with the given default values and a null parent option code.
	 */
	public CustomRepositoryItem getItemVariant(Bsession bsession, MasterRepositoryObject childMro, CustomRepositoryItem parentItem,
			HashMap<String, String> variantValueMap, BlinkRelationship lr, HashMap<String, String> additionalValueMap, HashMap<String, String> variantDefaultValuesMap) throws CatalogException {
		Long parentTNLAdditionalOptionCode = null;
		return getItemVariant(bsession, childMro, parentItem, variantValueMap, lr, additionalValueMap,variantDefaultValuesMap,parentTNLAdditionalOptionCode);
	}

}
