package com.mitevan.epim.shared.facade;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;

public class RepositoryDataFacade extends BaseFacade{

	private static ProfileFacade pf_ = ProfileFacade.getNewInstance();

	
	/** Environment configurations */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * This method gives distinct list of attribute values for target attributes,
	 * where attribute belongs to the repository, and list of attribute values
	 * can be used as filter values.
	 * 
	 * @param repo - Target repository.
	 * @param formatAttr - Target attribute.
	 * @param startRow - Start Row.
	 * @param endRow - end Row.
	 * @param filterTscList - List of filter values.
	 * @param savedSet - Saved set to be used as filter values.
	 * @param requestList - Pending request list.
	 * @param bsession - Current session.
	 * @param sortByCount - Flag to be used with sorting column, true when sorting by count, false sorting by datavalue.
	 * @param selectedLanguage - Target language.
	 * @return Snapshot list.
	 * @throws CatalogException
	 */
	public CustomSnapshotValueList getSnapshotValueListForFilter(BmasterRepository repo, BformatAttr formatAttr,
			int startRow, int endRow, List<BtextSearchConfig> filterTscList, BsavedSet savedSet,
			List<BpendingRequest> requestList, Bsession bsession, boolean sortByCount, Blanguage selectedLanguage) 
					throws CatalogException{
		
		ResultSet rs = null;
		PreparedStatement st = null;
		String formatAttrFname = "";
		// The TreeMap keeps keys in value-text order. The query's ORDER BY, top() and limit decide
		// which values arrive, not the order they are kept in.
		TreeMap<String, Long> resultMap = new TreeMap<String, Long>();
		CustomSnapshotValueList returnList = null;
		// The limit defaults to 5000. It is parsed outside the try block, so a non-numeric setting
		// raises NumberFormatException rather than CatalogException.
		int filterMax = Integer.parseInt(envMgr.getConfig("filter.distinct.search.value.limit", "5000"));
		SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();

		boolean createTempSavedSet = false;
		BsavedSet tempSavedSet = null;
		Gson gson = new Gson();

		// A null repository or attribute returns null before any connection is opened.
		if (repo == null || formatAttr == null)
			return null;
		
		CustomDbConnection customConnection = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The separator is placed inside quoted SQL literals, so single quotes are doubled
			// first, for example "'" becomes "''".
			String separator = escapeSqlLiteral(formatAttr.getRepeatSeparator());
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repo.getMasterRepositoryId(), bsession);

			List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
			// A null filterTscList fails here inside the try block and is reported as
			// CatalogException.
			for(BtextSearchConfig textSearchConfig: filterTscList){
				HashMap<Long, List<String>> filterHash = new HashMap<Long,List<String>>();
				BtextSearchConfig newSearchConfig = new BtextSearchConfig();
				// The copied config is changed below instead of the caller's config. The related
				// objects are set again explicitly after the bean copy.
				BeanUtils.copyProperties(textSearchConfig, newSearchConfig);
				newSearchConfig.setBmasterRepository(textSearchConfig.getBmasterRepository());
				newSearchConfig.setBprofile(textSearchConfig.getBprofile());
				newSearchConfig.setBtscLevels(textSearchConfig.getBtscLevels());
				newSearchConfig.setBuser(textSearchConfig.getBuser());
				
				if(textSearchConfig.getBtextSearchConfigAttrs() != null){
					Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
					for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {
						if(searchConfigAttr.getSearchTypeCode() != null){
							//adding attribute filter
							if(searchConfigAttr.getSearchTypeCode() == -901){
								if (searchConfigAttr.getBformatAttr() == null)
									throw new ObjRequiredException("Attribute", "BtextSearchConfigAttr for filter search");
								Long attrId = searchConfigAttr.getBformatAttr().getFormatAttrId();
								Type listType = new TypeToken<ArrayList<String>>(){}.getType();
								ArrayList<String> filterList = gson.fromJson(searchConfigAttr.getDefaultValue(), listType);
								filterHash.put(attrId, filterList);
								continue;
							}
							else if(searchConfigAttr.getSearchTypeCode() == -902){
								// hierarchy filter: the default value holds the code set, node value, search type and catalog indicator as JSON
								if(searchConfigAttr.getDefaultValue() != null 
										&& searchConfigAttr.getDefaultValue().length() != 0){
									JSONObject jObject  = new JSONObject(searchConfigAttr.getDefaultValue()); 
									if (jObject == null)
										continue;
									ObjectMapper mapper = new ObjectMapper();
									Map<String, ?> valueHash = mapper.readValue(searchConfigAttr.getDefaultValue(), Map.class);
									// The JSON must contain "id" and "ind". A missing one fails on
									// unboxing and ends in CatalogException. "type" may be missing
									// and then counts as 0.
									Integer codeSetId =  (Integer) jObject.get("id");
									String nodeValue = (String)valueHash.get("val");
									Integer code = (Integer)valueHash.get("type");
									int nodeSearchCode = 0;
									if(code != null){
										nodeSearchCode = code.intValue();
									}
									Integer hierCatalogInd = (Integer)valueHash.get("ind");
									CustomTextSearchSortObject ctsso = getSearchConfigForHierarchy(codeSetId.longValue(), nodeValue, 
											nodeSearchCode, hierCatalogInd.longValue(), mro, null, bsession);
									if(ctsso != null){
										textSearchConfigList.add(ctsso.getTextSearchConfig());
									}
								}
								continue;
							}
						}
						searchConfigAttrSet.add(searchConfigAttr);
					}
					// The attribute set is replaced only when the copied config already had a
					// non-empty set.
					if(newSearchConfig.getBtextSearchConfigAttrs() != null && newSearchConfig.getBtextSearchConfigAttrs().size() != 0){
						newSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
					}
				}
				textSearchConfigList.add(newSearchConfig);
				// The attribute filters of this config become further configs, added right after
				// it.
				List<BtextSearchConfig> filterSearchList = getTextSearchForFilter(filterHash,mro);
				textSearchConfigList.addAll(filterSearchList);
			}

			List<String> innerWhereClause =  new ArrayList<String>();

			ArrayList<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
			if(savedSet != null){
				savedSetList.add(savedSet);
			}
			
			String whereClauseStr = null;
			for (String tempWhereStr : innerWhereClause) {
				if(tempWhereStr == null || tempWhereStr.length() == 0)
					continue;
				if(whereClauseStr == null){
					whereClauseStr = tempWhereStr;
				}
				else{
					whereClauseStr = whereClauseStr + " " + tempWhereStr;
				}
			}
			if(whereClauseStr == null)
				whereClauseStr = "";
			
			
			StringBuffer whereClauseBuf = new StringBuffer(whereClauseStr);
			ArrayList<String> innerJoinQueryStr =  new ArrayList<String>();
			ArrayList<String> whereClauseList = new ArrayList<String>();
			ArrayList<String> outerJoinQueryStr =  null;
			int filterCount = 1;
			if(textSearchConfigList != null && textSearchConfigList.size() > 0){
				for (BtextSearchConfig tsc : textSearchConfigList) {
					if(filterCount != 0)
						savedSetList = null;
					innerJoinQueryStr =  new ArrayList<String>();
					outerJoinQueryStr =  new ArrayList<String>();
					getQueryStringWithLinkRelationship(innerJoinQueryStr, outerJoinQueryStr, mro, 
							null, null, savedSetList, null, tsc, null, 
							null, true, null, null, null, null, 
							false, null, false, "t"+filterCount, bsession);
					if(innerJoinQueryStr.size()!=0){
						whereClauseList.addAll(innerJoinQueryStr);
						filterCount++;
					}			
				}
			}
			else{
				if(savedSetList != null && savedSetList.size() > 0){
					innerJoinQueryStr =  new ArrayList<String>();
					outerJoinQueryStr =  new ArrayList<String>();
					getQueryStringWithLinkRelationship(innerJoinQueryStr, outerJoinQueryStr, mro, 
							null, null, savedSetList, null, null, null, 
							null, true, null, null, null, null, 
							false, null, false, "t"+filterCount, bsession);
					if(innerJoinQueryStr.size()!=0){
						whereClauseList.addAll(innerJoinQueryStr);
						filterCount++;
					}			
				}
				else{
					innerJoinQueryStr =  new ArrayList<String>();
					outerJoinQueryStr =  new ArrayList<String>();
					getQueryStringWithLinkRelationship(innerJoinQueryStr, outerJoinQueryStr, mro, 
							null, null, null, null, null, null, 
							null, true, null, null, null, null, 
							false, null, false, "t"+filterCount, bsession);
					if(innerJoinQueryStr.size()!=0){
						whereClauseList.addAll(innerJoinQueryStr);
						filterCount++;
					}				
				}

			}
			String whereClause = null;
			if(whereClauseBuf.length() !=0){
				whereClause = combineWhereClauses(whereClauseBuf, whereClauseList);
			}
			else{
				whereClause = combineWhereClauses(whereClauseList);
			}
			
			boolean isSnapshotAttr = EPIMUtility.isSnapshotAttr(mro, formatAttr);
			boolean isRepeatable = false;
			if(formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd() == 1){
				isRepeatable = true;
			}
			
			// Snapshot attributes are read from column F_<id> of B_SNAPSHOT_<repositoryId>. Other
			// attributes are pulled out of the attr_data XML of each item.
			if (isSnapshotAttr){
				if(whereClause == null || whereClause.length() == 0){
					//The select query is to generate snapshot table with format attribute.
					whereClause = "select " 
							+EPIMConstants.TABLE_ALIAS_SNAPSHOT + repo.getMasterRepositoryId() + "." + "F_" +
							formatAttr.getFormatAttrId()+ " from " 
							+ "B_SNAPSHOT_"+ repo.getMasterRepositoryId() +" " 
							+ EPIMConstants.TABLE_ALIAS_SNAPSHOT+repo.getMasterRepositoryId();
				}
				else{
					// With filters present, the column is read through the alias built from the
					// first filter's "t1" prefix.
					if(whereClauseList.size()>0)
						whereClause = "select " + "t1"+
								EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+ repo.getMasterRepositoryId() + "." + "F_" +
								formatAttr.getFormatAttrId()+ " from " 
								+ "B_MASTER_REPOSITORY_ITEM t "
								+ whereClause;
					else
						whereClause = "select " + "F_" +formatAttr.getFormatAttrId()
						+ " from " 
						+ "B_MASTER_REPOSITORY_ITEM t "
						+ whereClause;
						
				}
				
				// The subquery is wrapped and aliased "m" plus the repository id, so that it can
				// stand as a derived table after FROM.
				whereClause = "(" +whereClause +")" + "m" + repo.getMasterRepositoryId();
				
				if(isRepeatable){
					// splits the separated values of the attribute into one row per value
					String fName = "F_"+ formatAttr.getFormatAttrId();
					// Each row of the recursive query takes the text before the first separator as
					// DataItem and keeps the rest for the next round. The separator is appended so
					// that the last piece is found too. Example with separator ";" and value
					// "A;B;C": the rows are "A" with "B;C", then "B" with "C", then "C" with "",
					// and the recursion stops once the remainder is not > ''.
					if(DataAccessHelper.isSQLServer)
						whereClause = "with tmp(DataItem, " +fName +") as ( select LEFT("+fName+", CHARINDEX('"+separator+"',"
								+ fName+"+'"+separator+"')-1), "
								+"STUFF("+fName+", 1, CHARINDEX('"+separator+"',"+fName+"+'"+separator+  "'), '') from "+
								whereClause +
								"\tunion all select LEFT("+fName+", CHARINDEX('"+separator+"',"
								+ fName+"+'"+separator+"')-1), "+"STUFF("+fName+", 1, CHARINDEX('"+separator+"',"+fName+"+'"+separator+
								"'), '')"+
								" from tmp where " +fName+" > ''" + ")";								
					else if (DataAccessHelper.isPostgreSQL)
						whereClause = "with recursive tmp(DataItem, " +fName +") as ("
								+" select LEFT("
								+fName+", strpos("+fName+" || '"+separator +"','"+separator+"')-1), "
								+"overlay("+fName+" placing '' from 1 for strpos("+fName+" || '"+separator+"','"+separator+  "'))" +
								" from "+
								whereClause +
								"\tunion all select LEFT("+fName+", strpos("+fName+" || '"+separator+"','"+separator+"')-1), "
								+"overlay("+fName+" placing '' from 1 for strpos("+fName+" || '"+separator+"','"+separator+"'))"+
								" from tmp where " +fName+" > ''" + ")";						
				}
			}
			else{
				if(whereClause == null || whereClause.length() == 0){
					whereClause = " inner join " +"(select " +EPIMConstants.TABLE_ALIAS_SNAPSHOT + repo.getMasterRepositoryId()
							+".* " + " from " 
							+"B_SNAPSHOT_"+ repo.getMasterRepositoryId() +" " +EPIMConstants.TABLE_ALIAS_SNAPSHOT+ repo.getMasterRepositoryId()+") " 
							+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+ repo.getMasterRepositoryId() + " on " 
							+ EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + "." + "ITEM_ID" +"=" 
									+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+ repo.getMasterRepositoryId()+ "." 
									+ "ITEM_ID";
					// The repository id condition is added to the join on every database except
					// PostgreSQL.
					if (!DataAccessHelper.isPostgreSQL)
					{
						whereClause = whereClause + " and "
								+ EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + "." + "REPOSITORY_ID" + "=" 
										+ repo.getMasterRepositoryId();
					}
				}
			}		
			
			formatAttrFname = "F_" +formatAttr.getFormatAttrId().intValue();
			if(selectedLanguage != null){
				String extension = selectedLanguage.getExtension();
				// The extension is joined into a column name and an XPath inside the SQL text, so
				// only word characters are accepted. Attribute 12 with extension "fr" gives
				// "F_12_fr".
				if(extension != null && !extension.matches("\\w+"))
					throw new IllegalArgumentException("Invalid language extension: " + extension);
				formatAttrFname = formatAttrFname + "_" +extension;
			}
			String colName = formatAttrFname;
			if(isRepeatable){
				colName = "DataItem";
			}
			String qry = "";
			// startRow and endRow both 0 means no paging, and the result is capped at filterMax
			// distinct values.
			if(startRow == 0 && endRow == 0){
				// no paging: distinct values with counts, limited to filterMax rows
				if(isSnapshotAttr){
					// The repeatable case puts the WITH clause from whereClause first, and the
					// SELECT then reads from tmp. The WITH clause has to stay ahead of the SELECT
					// keyword.
					if(isRepeatable)
						qry = whereClause;
					if(DataAccessHelper.isSQLServer)
						qry += "SELECT DISTINCT top("+filterMax+") "+colName+", count(*) ";
					else if(DataAccessHelper.isPostgreSQL)
						qry += "SELECT DISTINCT "+colName+", count(*) ";
					qry += "FROM";
					if(isRepeatable)
						qry += " tmp";
					else
						qry += whereClause;
					qry += " GROUP BY " +colName+" ORDER BY";
					if(sortByCount)
						qry += "  count(*) desc";
					else
						qry += " "+colName+" asc";
				}
				else{
					if(DataAccessHelper.isSQLServer){
						// SQL Server caps rows with top(); PostgreSQL uses limit further down.
						qry += "SELECT DISTINCT top("+filterMax+") ColValue, count(*) as count from ( ";
						qry += "SELECT " 
								+ "cast(attr_data.query('data(/Item/" + formatAttrFname + ")') as nvarchar(max)) as ColValue ";
					}
					else if (DataAccessHelper.isPostgreSQL){
						qry += "SELECT DISTINCT  ColValue, count(*) as count from ( ";
						// unnest gives one row for each matching text node, so an element that
						// occurs several times in an item is counted once per occurrence.
						qry += "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue ";
					}
					
					qry += "FROM " +"B_MASTER_REPOSITORY_ITEM " 
							+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					qry += whereClause;
					qry += ") a GROUP BY ColValue ORDER BY";
					if(sortByCount)
						qry += "  count(*) desc";
					else
						qry += " ColValue asc";
					if (DataAccessHelper.isPostgreSQL){
						qry += " limit "+filterMax+" offset 0";
					}
				}
			}
			else{
				// paged: rows between startRow and endRow by row number
				if(isSnapshotAttr){
					if(isRepeatable){
						qry = whereClause  + " ";
					}
					qry += "SELECT * from (";
					qry += "SELECT DISTINCT "+colName+", count(*) as Cnt, row_number() over ";
					qry += "(order by ";
					if(sortByCount)
						qry += " count(*) desc";
					else
						qry += " "+colName+" asc";	
					qry += ") as rowNum FROM";

			
					if(isRepeatable){
						qry += " tmp";
					}else{
						qry += whereClause;
					}
					qry += " GROUP BY " +colName+") sub WHERE rowNum>="+startRow+" and rowNum<="+endRow;
				}
				else{
					qry += "SELECT * from (";
					qry += "SELECT DISTINCT ColValue, count(*) as count, row_number() over (order by ";
					if(sortByCount)
						qry += " count(*) desc";
					else
						qry += " ColValue asc";	
					qry += ") as rowNum from ( ";
					if(DataAccessHelper.isSQLServer){
						qry += "SELECT " 
								+ "cast(attr_data.query('data(/Item/" + formatAttrFname + ")') as nvarchar(max)) as ColValue FROM ";
					}
					else if (DataAccessHelper.isPostgreSQL){
						qry += "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue FROM ";
					}
					
					qry += "B_MASTER_REPOSITORY_ITEM " 
					+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
					qry += whereClause;
					qry += ") a GROUP BY ColValue) sub WHERE rowNum>="+startRow+" and rowNum<="+endRow;
				}
			}
			getLogger().log(Level.FINE,"query: " + qry);
			st = conn.prepareStatement(qry);
			rs = st.executeQuery();			
			while(rs.next()){
				String value = rs.getString(1);
				// Column 1 is the value and column 2 its count.
				int num = rs.getInt(2);
				// Null and empty values from the database are merged under the "" key and their
				// counts are added together. Any other value overwrites the entry with the same
				// key.
				if(value == null || value.length() == 0){
					value = "";
					Long cont = resultMap.get(value);
					if(cont != null)
						num += cont.intValue();
					resultMap.put(value, new Long(num));
				}
				else
					resultMap.put(value, new Long(num));
					
			}
			rs.close();
			st.close();
			
			// The total counts every distinct value under the same filters, ignoring paging and
			// filterMax. It lets the caller see how many values were left out.
			if (isSnapshotAttr){
				if(isRepeatable){
					qry = whereClause + " select count(DISTINCT DataItem) from tmp";
				}else{
					qry = "select count(*) from (select DISTINCT "+formatAttrFname+" ";
					qry += " from "+ whereClause;
					qry += ") a";
				}
			}else{
				qry = "select count(*) from (select DISTINCT ColValue from ( ";
				if (DataAccessHelper.isPostgreSQL)
					qry += "SELECT unnest (xpath('/Item/"+formatAttrFname+"/text()',attr_data):: varchar[]) as ColValue ";
				else
					qry += "SELECT " + "cast(attr_data.query('data(/Item/" + formatAttrFname + ")') as nvarchar(max)) as ColValue ";
				qry += "FROM " +"B_MASTER_REPOSITORY_ITEM " 
						+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
				qry += whereClause;
				qry += ") a ) b";
			}
			
			getLogger().log(Level.FINE,"count query: " + qry);
			st = conn.prepareStatement(qry);
			rs = st.executeQuery();
			int totalCount = 0;
			while(rs.next()){
				totalCount = rs.getInt(1);
			}
			rs.close();
			st.close();
			
			HashMap<String,String> codeDescHash = new HashMap<String,String>();
			// Descriptions are looked up only for attributes tied to a code set. Values that are
			// not in the code set get no entry.
			if(formatAttr.getBcodeSet() != null){
				Long codeSetId = formatAttr.getBcodeSet().getCodeSetId();
				OrderedHashMap<String,BcodeSetDetail> detailCodeHash = pf_.getCodeSetDetailMap(codeSetId, false, bsession);
				if(detailCodeHash != null){
					//code set map ready;
					for (String key: resultMap.keySet()) {
						BcodeSetDetail desc = detailCodeHash.get(key);
						if(desc != null)
							codeDescHash.put(key, desc.getDescription());
					}
				}
			}
			
			returnList = new CustomSnapshotValueList(formatAttrFname, resultMap);
			returnList.setTotalCount(totalCount);
			returnList.setCodeDescHash(codeDescHash);
		}catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// formatAttr cannot be null here, because null was returned before the try block.
			Object[] vargs = {formatAttr.getName()};
			throw new CatalogException("repositoryData.facade",
					"repository.data.facade.error.getItem", vargs, e, bsession);
		}
		finally{
			// Each resource is closed in its own try block, so that one failure does not stop the
			// others from closing.
			try{
				if(rs != null)
					rs.close();
			}catch(Exception ex){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try{
				if(st != null)
					st.close();
			}catch(Exception ex){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}catch(Exception e){
			}
			// A temporary saved set is deleted only when it is marked temporary with indicator 1.
			// Errors while deleting are ignored.
			if(createTempSavedSet && tempSavedSet != null && tempSavedSet.getTemporaryInd() != null
					&& tempSavedSet.getTemporaryInd() == 1L){
				try{
					ssFacade.deleteSavedSet(tempSavedSet, bsession);
				}catch(Exception e){
				}
			}
			
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}

	/**
	 * Doubles single quotes for use inside a SQL string literal, for example "a'b" becomes "a''b".
	 * Null passes through as null.
	 */
	private static String escapeSqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}

}
