package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {

    private void composeLinkedLevelCTE(StringBuffer cteBuf, StringBuffer cteBufNoAttrData, BuserPrefLevel upl, boolean doOracleMarkup,
			boolean isSQLServer1, boolean useAttrDataExtract, HashSet<String> displayAttrSet, 
			HashSet<Long> joinColSet, boolean appendLevelId, boolean notFromPub,
			boolean filterSavedSetsInLevel, Bsession bsession) throws Exception {
    	
		getLogger().log(Level.FINE, "Enter");
    	
    	Long repoId = upl.getLinkedRepoId();
    	String snap = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repoId;
    	// The link name gets the token and, when requested, the userPrefLevelId so that
    	// the same link can appear on several levels
    	String link = "link"+upl.getBlinkRelationship().getLinkRelationshipId();
    	if (upl.getToken() != null)
    		link += upl.getToken();
    	if (appendLevelId)
    		link += "_"+upl.getUserPrefLevelId();
    	
		// Only cteBuf decides between "WITH " and ", ", so both buffers must always be extended
		// together.
		if (cteBuf.length()>0){
    		cteBuf.append(", ");
    		cteBufNoAttrData.append(", ");
    	}
    	else  {
    		cteBuf.append("WITH ");
			cteBufNoAttrData.append("WITH ");
		}
    	
		StringBuffer joinColSelectStrBuf = new StringBuffer();
		StringBuffer joinColStrBuf = new StringBuffer();
		composeLinkJoinColList(joinColSet, EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId,
				joinColStrBuf, joinColSelectStrBuf);
		
		// First bit of select of renamed primary ID and then bring in the other columns from the snapshot
    	cteBuf.append(link+" ("+link+"_"+"ITEM_ID"+","+joinColSelectStrBuf.toString());
    	cteBufNoAttrData.append(link+" ("+link+"_"+"ITEM_ID"+","+joinColSelectStrBuf.toString());
    	
    	String stateColStr = "";
    	if (useAttrDataExtract && displayAttrSet != null){
    		Iterator<String> iter = displayAttrSet.iterator();
    		while (iter.hasNext()){
    			String fName = iter.next();
    			// This is a substring test on the join-column text, so any display name contained
    			// in that text counts as already present and is not added again.
    			if (joinColSelectStrBuf.toString().indexOf(fName) < 0)
    				cteBuf.append(","+fName);
    		}
    	}
    	else {
    		// This is just here to make sure if we do display some functional columns, that we have them available.
    		Iterator<String> iter = displayAttrSet.iterator();
    		while (iter.hasNext()){
    			String fName = iter.next();
    			// Item-state columns arrive as "F_-n", so the character after "F_" is '-'. For
    			// example, "F_-3" gives state id -3, which is mapped to its column name. "F_-106"
    			// is excluded here.
    			if (fName.charAt(2) == '-' && !fName.equals("F_-106")){
	    			int stateId = Integer.valueOf(fName.substring(2));
    				String stateCol = EPIMUtility.getItemStateName(stateId);
	    			cteBuf.append(","+link+"_"+stateCol);
	    			cteBufNoAttrData.append(","+link+"_"+stateCol);
	    			// Bare state column names are kept for the SELECT list so they line up with
	    			// the link-prefixed names in the column list.
	    			stateColStr += ","+stateCol;
    			}
    		}
    		// Non-key attribute data 
	    	cteBuf.append(","+link+"_"+"ATTR_DATA");
    	}
    	
       	cteBuf.append(") AS ( SELECT "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+"."+"ITEM_ID"+" as "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+
       			"_"+"ITEM_ID"+","+joinColStrBuf.toString()+stateColStr);
    	cteBufNoAttrData.append(") AS ( SELECT "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+"."+"ITEM_ID"+" as "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+
       			"_"+"ITEM_ID"+","+joinColStrBuf.toString()+stateColStr);

    	String snapDot = snap + ".";

    	// Each attribute is pulled out of the ATTR_DATA XML with an XQuery data() call and cast to
    	// nvarchar(max).
    	if (useAttrDataExtract && displayAttrSet != null){
    		Iterator<String> iter = displayAttrSet.iterator();
    		while (iter.hasNext()){
    			String fName = iter.next();
    			if (joinColStrBuf.toString().indexOf(fName) < 0)
    	    		cteBuf.append(", cast("+snapDot+"ATTR_DATA"+
    	    				".query('data(Item/"+fName+")') as nvarchar(max)) "+fName);
    		}
    	}
    	else if (!doOracleMarkup) {
    		// SQL Server and PostgreSQL select ATTR_DATA as stored. Otherwise getCLOBVal converts
    		// it to a CLOB. Under doOracleMarkup, no ATTR_DATA is selected here.
    		if (isSQLServer1 || DataAccessHelper.isPostgreSQL)
    			cteBuf.append(", ATTR_DATA");
    		else
    			cteBuf.append(", ATTR_DATA.getCLOBVal() as ATTR_DATA");
    	}
    	
    	//Handle join to link relationship
    	StringBuffer linkRelFromBuf = new StringBuffer();
    	StringBuffer linkRelWhereBuf = new StringBuffer();
    	// callFromPub is the inverse of notFromPub. This fills extra FROM tables and join
    	// predicates for link relationships used by the level's text search configs. A non-empty
    	// where part starts with " and ".
    	checkForTSCLinkRels(upl, linkRelFromBuf, linkRelWhereBuf, repoId, !notFromPub, bsession);
    	String linkRelWhere = linkRelWhereBuf.toString();
    	String linkRelFrom = linkRelFromBuf.toString();
    	
    	// Add in FROM snapshot JOIN using ITEM_ID 
		String withNoLock = "";
		if (DataAccessHelper.isSQLServer){
			withNoLock = " WITH (NOLOCK) ";
		}
		
		String whereClause = null;
		List<String> textSearchConfigIdList = null;
		if (upl.getTextSearchConfigIdList() != null && upl.getTextSearchConfigIdList().trim().length() != 0){
			textSearchConfigIdList = Arrays.asList(upl.getTextSearchConfigIdList().split(","));
		}
		if (textSearchConfigIdList != null){
			Long profileId = upl.getBuserPreference().getBmasterRepository().getBprofile().getProfileId();
			Iterator<String> iter = textSearchConfigIdList.iterator();
			while (iter.hasNext()){
				String idStr = iter.next();
				// An id that fails to parse or build a clause is skipped, and the remaining
				// configs still apply.
				try {
					Long textSearchConfigId = new Long (idStr);
					BtextSearchConfig tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(textSearchConfigId, bsession);
					String clause = getWhereClauseForTextSearch (profileId, 0, repoId, tsc, null);
					// Outside publication, ATTR_DATA is qualified with the master item alias,
					// because both tables in the FROM have that column.
					if (notFromPub)
						clause = clause.replaceAll("ATTR_DATA", EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repoId+".ATTR_DATA");
					clause = prefixLinkRelAttrs (clause, tsc, !notFromPub, repoId);
					// Configs are combined with AND. For example, two configs give "(c1)and (c2)".
					if (whereClause == null)
						whereClause = "("+clause+")";
					else {
						whereClause += "and ("+clause+")";
					}
				}
				catch (Exception e){
				}
			}
		}
    	
    	cteBuf.append(" FROM B_MASTER_REPOSITORY_ITEM "+snap+" "+withNoLock+" ,"+
    			"B_SNAPSHOT_"+repoId+" "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+withNoLock+linkRelFrom+" WHERE "+snapDot+"ITEM_ID"+
    			"="+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+"."+"ITEM_ID"+linkRelWhere);
    	
    	
    	// Without state columns, the no-attr-data CTE leaves out the item table unless the text
    	// search clause references it.
    	boolean joinItemTableInd = false;
    	// State columns come from the item table, so it must be joined when any are selected.
    	if (stateColStr != null  && stateColStr.length() != 0)
    		joinItemTableInd = true;
    	else
    		joinItemTableInd = determineIfJoinItemTable(repoId, whereClause, false);
    	
    	// doAnd records whether cteBufNoAttrData already has a WHERE, so the text search clause is
    	// joined with AND or opens the WHERE itself.
    	boolean doAnd = true;
    	if (joinItemTableInd){
    		cteBufNoAttrData.append(" FROM B_MASTER_REPOSITORY_ITEM "+snap+" "+withNoLock+","+
        			"B_SNAPSHOT_"+repoId+" "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+withNoLock+linkRelFrom+" WHERE "+snapDot+"ITEM_ID"+
       			"="+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+"."+"ITEM_ID"+linkRelWhere);
    	}
    	else {
    		cteBufNoAttrData.append(" FROM B_SNAPSHOT_"+repoId+" "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+withNoLock+linkRelFrom);
    		if (linkRelWhere != null && linkRelWhere.length() != 0){
    			cteBufNoAttrData.append(" WHERE "+linkRelWhere);
    		}
    		else
    			doAnd = false;
    		
    	}
    		
    	if (whereClause != null){
    		cteBuf.append(" AND "+whereClause);
    		if (doAnd)
    			cteBufNoAttrData.append(" AND "+whereClause);
    		else
    			cteBufNoAttrData.append(" WHERE "+whereClause);
    	}
    	
    	// The saved-set filter goes into cteBuf only. With both lists set, an item must be in a
    	// set from each list, found through the ss1/ss2 self-join. With one list, membership in
    	// any listed set is enough.
    	if (filterSavedSetsInLevel){
    		if ((upl.getSavedSetIdList() != null  && upl.getSavedSetIdList().length() > 0)
        		||
        		(upl.getSavedSetIdList2() != null  && upl.getSavedSetIdList2().length() > 0)){
    			cteBuf.append(" AND "+EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+".ITEM_ID in ("+
    				"select distinct ss1.item_id from B_SAVED_SET_ITEM ss1 ");
    			if ((upl.getSavedSetIdList() != null  && upl.getSavedSetIdList().length() > 0)
    		        		&&
    		        		(upl.getSavedSetIdList2() != null  && upl.getSavedSetIdList2().length() > 0)){
    				cteBuf.append(" inner join B_SAVED_SET_ITEM ss2 on ss1.ITEM_ID"+
    					"=ss2.ITEM_ID AND ss1.SAVED_SET_ID in ("+
    	    				composeIdList(upl.getSavedSetIdList())+
    	    				")");
    				cteBuf.append(" and ss2.SAVED_SET_ID in ("+
    	    				composeIdList(upl.getSavedSetIdList2())+
    	    				")");
    			}
    			else {
    				cteBuf.append(" WHERE ss1.SAVED_SET_ID in (");
    				if ((upl.getSavedSetIdList() != null  && upl.getSavedSetIdList().length() > 0)){
    					cteBuf.append(composeIdList(upl.getSavedSetIdList())+")");
    				}
    				else {
    					cteBuf.append(composeIdList(upl.getSavedSetIdList2())+")");
    				}
    			}
    			cteBuf.append(")");
    			
    		}
    	}
    	cteBuf.append(")");
    	cteBufNoAttrData.append(")");

		getLogger().log(Level.FINE, "Exit");
	}
	
	/**
	 * Every entry is parsed as a long, so only numerals reach the SQL text. Blank entries are
	 * dropped, so " 4, ,9" becomes "4,9". A non-numeric entry throws NumberFormatException.
	 */
	private String composeIdList(String idList) {
		StringBuilder buf = new StringBuilder();
		for (String idStr : idList.split(",")) {
			String trimmed = idStr.trim();
			if (trimmed.length() == 0)
				continue;
			if (buf.length() > 0)
				buf.append(",");
			buf.append(Long.parseLong(trimmed));
		}
		return buf.toString();
	}
	
	/**
	 * Rewrites attributes reached through a link relationship to the "lr<id>" alias added by
	 * checkForTSCLinkRels. For example, F_55 through relationship 8 becomes lr8.F_55. replaceAll
	 * treats fName as a regular expression.
	 */
	private String prefixLinkRelAttrs(String clause, BtextSearchConfig tsc, boolean callFromPub, Long repoId) throws Exception {
		
		String retVal = clause;
		
		Iterator<BtextSearchConfigAttr> iter = tsc.getBtextSearchConfigAttrs().iterator();
		while (iter != null && iter.hasNext()){
			BtextSearchConfigAttr tsca = iter.next();
			if (tsca.getBlinkRelationship() != null){
				Long lrId = tsca.getBlinkRelationship().getLinkRelationshipId();
				BformatAttr fa = tsca.getBformatAttr();
				String fName = "F_"+fa.getFormatAttrId().longValue();
				if (callFromPub)
					fName = EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId+"."+"F_"+fa.getFormatAttrId().longValue();
				String prefixFname = "lr" + lrId.longValue() +"."+"F_" + fa.getFormatAttrId().longValue();
				retVal = retVal.replaceAll(fName, prefixFname);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Each relationship is added once per config, since linkRelMap is reset for every config. The
	 * relationship is reloaded through RepositoryLinkFacade so its join conditions are available.
	 */
	private void checkForTSCLinkRels(BuserPrefLevel upl, StringBuffer linkRelFromBuf, StringBuffer linkRelWhereBuf, 
			Long repoId, boolean callFromPub, Bsession bsession) throws Exception {

		RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
		
		List<String> textSearchConfigIdList = null;
		if (upl.getTextSearchConfigIdList() != null && upl.getTextSearchConfigIdList().trim().length() != 0){
			textSearchConfigIdList = Arrays.asList(upl.getTextSearchConfigIdList().split(","));
		}
		if (textSearchConfigIdList != null){
			Iterator<String> iter = textSearchConfigIdList.iterator();
			while (iter.hasNext()){
				String idStr = iter.next();
				try {
					Long textSearchConfigId = new Long (idStr);
					BtextSearchConfig tsc = TextSearchFacade.getNewInstance().getTextSearchConfigById(textSearchConfigId, bsession);
					if (tsc != null){
						HashMap<Long, Long> linkRelMap = new HashMap<Long, Long>();
						Iterator<BtextSearchConfigAttr> tscaIter = tsc.getBtextSearchConfigAttrs().iterator();
						while (tscaIter != null && tscaIter.hasNext()){
							BtextSearchConfigAttr tsca = tscaIter.next();
							if (tsca.getBlinkRelationship() != null){
								BlinkRelationship lr = tsca.getBlinkRelationship();
								lr = rlf.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
								Long alreadyDoneLinkRelId = linkRelMap.get(lr.getLinkRelationshipId());
								if (alreadyDoneLinkRelId == null){
									linkRelMap.put(lr.getLinkRelationshipId(), lr.getLinkRelationshipId());
									
									String lrShortName = " lr"+lr.getLinkRelationshipId().longValue();
									Long repoIdToUse = lr.getBmasterRepository().getMasterRepositoryId();
									boolean useParentRepo = true;
									Long childRepoId = getChildLinkRepId(lr, bsession);
									// If the link's child repository is this repository, the
									// joined table is the parent's snapshot. Otherwise it is the
									// child's. useParentRepo decides which join side gets the lr
									// alias.
									if (childRepoId.longValue() != repoId.longValue()){
										repoIdToUse = childRepoId;
										useParentRepo = false;
									}

									String withNoLock = "";
									if (DataAccessHelper.isSQLServer){
										withNoLock = "WITH (NOLOCK)";
									}
									
									String repoName = "B_SNAPSHOT_"+repoIdToUse.longValue()+lrShortName;
										
									linkRelFromBuf.append(", "+repoName+" "+withNoLock+" ");
									
									linkRelWhereBuf.append(" and ");
	
									String joinColClause = "";
									Iterator<BlinkJoinCondition> jcIter = lr.getBlinkJoinConditions().iterator();
									while (jcIter.hasNext()){
										BlinkJoinCondition jc = jcIter.next();
										BformatAttr parentJca = jc.getBformatAttrByParentFormatAttrId();
										BformatAttr childJca = jc.getBformatAttrByChildFormatAttrId();
										String parentFname = composeJoinCol(jc, parentJca);
										String childFname = composeJoinCol(jc, childJca);
										parentFname = composeParentJoinPrefix (parentFname, useParentRepo, lrShortName, EPIMConstants.TABLE_ALIAS_SNAPSHOT+repoId);
										childFname = composeChildJoinPrefix (childFname, useParentRepo, lrShortName, repoId, callFromPub);
										// The first predicate gets no leading "and".
										if (joinColClause.length() > 1)
											joinColClause += " and ";
										joinColClause += parentFname + "=" + childFname; 
									}
									linkRelWhereBuf.append(joinColClause);
								}
							}
						}
					}
				}
				catch (Exception e){
					throw e;
				}
			}
		}
	}
			
	
	/**
	 * Only attribute columns ("F_") are qualified. Literal join values pass through unchanged.
	 */
	private String composeParentJoinPrefix(String fName, boolean useParentRepo, String lrShortName, String snapName) {
		String retVal = fName;
		if (useParentRepo && fName.startsWith("F_"))
			retVal = lrShortName+"."+fName;
		else if (fName.startsWith("F_"))
			retVal = snapName+"."+fName;
		
		return retVal;
	}
	
	/**
	 * On the parent-repo side, the current repository's snapshot is aliased "s<repoId>" in
	 * publication and "snap" otherwise.
	 */
	private String composeChildJoinPrefix(String fName, boolean useParentRepo, String lrShortName, Long repoId, boolean callFromPub) {
		String retVal = fName;
		if (useParentRepo && fName.startsWith("F_")){
			if (callFromPub)
				retVal = "s"+repoId+"."+fName;
			else
				retVal = "snap."+fName;
		}
		else if (fName.startsWith("F_"))
			retVal = lrShortName+"."+fName;
		
		return retVal;
	}
	
	/**
	 * A side with no attribute is a constant join value. composeQuoteChar checks the parent
	 * attribute first, then the child, and quotes the value with single quotes when that attribute
	 * is VARCHAR.
	 */
	private String composeJoinCol (BlinkJoinCondition jc, BformatAttr jca) {
		String retVal = "";
		if (jca != null)
			retVal = "F_"+jca.getFormatAttrId().longValue();
		else {
			String quote = composeQuoteChar(jc);
			retVal = quote+jc.getJoinValue()+quote;
		}
		return retVal;
	}
	
	private String composeQuoteChar(BlinkJoinCondition jc){
		String retVal = "";
		BformatAttr jca = jc.getBformatAttrByParentFormatAttrId();
		if (jca == null)
			jca = jc.getBformatAttrByChildFormatAttrId();
		
		if (jca != null && jca.getDataType() != null && jca.getDataType().equalsIgnoreCase("VARCHAR")){
			retVal = "\'";
		}
		
		return retVal;
	}
	
	/**
	 * Returns true when there is no base SQL or no linked levels. Returns false when the number of
	 * levels exceeds linksThreshold. Otherwise, except on PostgreSQL, it counts the rows of
	 * baseSql and returns false when the count exceeds linksCountMax. Above linksCountSuperMax it
	 * also writes a result table name into resultTableNameBuf.
	 */
	private boolean determineIfIncludeAttrData(String baseSql, 
	          int linksThreshold, int linksCountMax, int linksCountSuperMax,
			  List<BuserPrefLevel> linkedLevelList, Long repositoryId, ArrayList<Long> itemIdList, Connection conn, StringBuffer resultTableNameBuf) throws Exception{
		
		boolean includeAttrData = true;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		int count = 0;
		
		try {
			if (!(baseSql != null && linkedLevelList != null && linkedLevelList.size() > 0))
				return includeAttrData;
			
			if (linkedLevelList.size() > linksThreshold) {
                           return false;
			}

                        if (!DataAccessHelper.isPostgreSQL) {
			
				String withNoLock = "";
				if (DataAccessHelper.isSQLServer){
					withNoLock = "WITH (NOLOCK)";
				}

				// baseSql must contain both markers exactly, and the select list between them is
				// replaced by a count.
				int start = baseSql.indexOf("SELECT bmi.ITEM_ID");
				int end = baseSql.indexOf("FROM B_MASTER_REPOSITORY_ITEM bmi "+withNoLock);
				String sql = baseSql.substring(0, start);
				sql += " SELECT count(bmi.ITEM_ID) ";
				sql += baseSql.substring(end);
				
				st = conn.prepareStatement(sql);
		    	// Parameter 1 is the repository id, and item ids follow from parameter 2 in list
		    	// order. This must match the placeholder order in baseSql.
		    	st.setLong(1, repositoryId);
				
				Iterator<Long> it = itemIdList.iterator();
				
				for(int i = 0; i < itemIdList.size() && it.hasNext(); i++){
					Long id = it.next();
					st.setLong(i + 2, id);
				}
				
				rs = st.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}

				rs.close();
				st.close();

				if (count > linksCountSuperMax){
					// itemIdList must not be empty here. For example, repository 5 with first item
					// 100 gives "EPIMPub_5_100_<millis>".
					String firstItemIdStr = itemIdList.get(0).toString();
					resultTableNameBuf.append("EPIMPub_"+repositoryId+"_"+firstItemIdStr+"_"+System.currentTimeMillis());
					includeAttrData = false;
					return includeAttrData;
				}
				else
				if (count > linksCountMax){
					includeAttrData = false;
					return includeAttrData;
				}
                        }
		}
		catch (Exception e){
			throw e;
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (Exception e) {
			}
			try {
				if (st != null)
					st.close();
			}
			catch (Exception e) {
			}
		}

		return true;
	}

	
	
}
