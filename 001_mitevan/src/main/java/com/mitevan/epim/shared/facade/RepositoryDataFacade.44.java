package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RepositoryDataFacade extends BaseFacade 
{

    /**
     * Appends join fragments to innerJoinQueryStr and outerJoinQueryStr and never clears them, so
     * callers must pass fresh lists. Returns the number of linked repositories whose sub query
     * came back non-null. masterRepositoryObj must be non-null.
     */
    public int getQueryStringWithLinkRelationship(List<String> innerJoinQueryStr,
            List<String> outerJoinQueryStr, 
            MasterRepositoryObject masterRepositoryObj,
            BuserPreference userPreference,
            String startWhereClause,
            List<BsavedSet> savedSetList,
            List<BpendingRequest> pendingRequestList,
            BtextSearchConfig textSearchConfig, 
            BtextSearchConfig linkSearchConfig,
            BtextSearchConfig stateSearchConfig,
            boolean doSearch,
            SearchCriteria singleFilter,
            SortCriteria singleSort,
            HashMap<String, String> textMarkupExactSearchHash, 
            StringBuffer markupSearchStrBuf,
            boolean isSnapshotFetch,
            Set<Long> dispOwnerLinkSet, 
            boolean needDisplayAttrLinkSet,
            String prefix,
            Bsession bsession)
    throws Exception
    {
        int numOfLinkedRepo = 0;
        Set<Long> dispAttrLinkSet = new HashSet<Long>();
        // String concatenation would turn a null prefix into the text "null" inside the table
        // aliases.
        if (prefix == null) prefix = "";
        // collect the link ids of the display attributes.
        if(needDisplayAttrLinkSet==true && isSnapshotFetch==true && userPreference!=null &&
                userPreference.getBuserPrefDisplayAttrs()!=null){
            // Display attribute links are collected only for snapshot fetches. Sort attribute
            // links below need only needDisplayAttrLinkSet.
            for(Iterator<BuserPrefDisplayAttr> iter = userPreference.getBuserPrefDisplayAttrs().iterator(); iter.hasNext();){
                BuserPrefDisplayAttr displayAttr = iter.next();
                if(displayAttr.getBlinkRelationship()!=null){
                    dispAttrLinkSet.add(displayAttr.getBlinkRelationship().getLinkRelationshipId());
                }
            }
        }
        // get the links for sort attributes!
        if(needDisplayAttrLinkSet==true  && userPreference!=null &&
                userPreference.getBuserPrefSortAttrs()!=null){
            for(Iterator<BuserPrefSortAttr> iter = userPreference.getBuserPrefSortAttrs().iterator(); iter.hasNext();){
                BuserPrefSortAttr sortAttr = iter.next();
                if(sortAttr.getBlinkRelationship()!=null){
                    dispAttrLinkSet.add(sortAttr.getBlinkRelationship().getLinkRelationshipId());
                }
            }
        }
        // the text search object for current repository.
        BtextSearchConfig repoSearchConfig = new BtextSearchConfig();
        HashSet<BtextSearchConfigAttr> repoSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
        // the search attributes for each link relationship id.
        HashMap<Long, HashSet<BtextSearchConfigAttr>> linkSearchAttrMap = new HashMap<Long, HashSet<BtextSearchConfigAttr>>();
        boolean isAndCondition = true;
        if (textSearchConfig != null
                && (textSearchConfig.getBtextSearchConfigAttrs() != null
                        || (textSearchConfig.getAdvancedInd() != null && textSearchConfig.getAdvancedInd().intValue() == 1 && textSearchConfig.getAdvancedSql() != null && textSearchConfig.getAdvancedSql().length() != 0))) {
            // A null or 0 indicator means AND; any other value means OR.
            isAndCondition = textSearchConfig.getAndOrInd() == null ||  textSearchConfig.getAndOrInd().longValue() == 0;
            repoSearchConfig.setName(textSearchConfig.getName());
            repoSearchConfig.setAndOrInd(textSearchConfig.getAndOrInd());
            repoSearchConfig.setAdvancedInd(textSearchConfig.getAdvancedInd());
            repoSearchConfig.setAdvancedSql(textSearchConfig.getAdvancedSql());
            // an advanced search may come without attributes.
            if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
            for(Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator(); iter.hasNext();){
                BtextSearchConfigAttr searchConfigAttr = iter.next();
                // Attributes without a link relationship always stay in the main repository
                // search.
                if(searchConfigAttr.getBlinkRelationship()==null){
                    repoSearchAttrSet.add(searchConfigAttr);
                }
                else{
                    /*
                     * Attributes with search type code -700 or -701 stay in the normal search
                     * string and are not treated as a link search.
                     */
                	if (searchConfigAttr.getSearchTypeCode() != null &&
                	    (searchConfigAttr.getSearchTypeCode().intValue() == -700 ||
                	     searchConfigAttr.getSearchTypeCode().intValue() == -701)) {
                		
                		repoSearchAttrSet.add(searchConfigAttr);
                	}
                	else {
                        HashSet<BtextSearchConfigAttr> attrSet = linkSearchAttrMap.get(searchConfigAttr.getBlinkRelationship().getLinkRelationshipId());
                        if(attrSet==null){
                            attrSet = new HashSet<BtextSearchConfigAttr>();
                            linkSearchAttrMap.put(searchConfigAttr.getBlinkRelationship().getLinkRelationshipId(), attrSet);
                        }
                        attrSet.add(searchConfigAttr);
                	}
                }
            }
            }
            // If every attribute belongs to a link, the main repository gets an empty attribute
            // set. When the outer condition fails, repoSearchConfig stays a bare new object with
            // no attributes.
            repoSearchConfig.setBtextSearchConfigAttrs(repoSearchAttrSet);
        }
        boolean fetchStatusColumn = isSnapshotFetch;
        // Keyed by repository id. A saved set spanning several repositories is listed under each
        // of them. Every saved set repo must have a master repository.
        HashMap<Long, ArrayList<BsavedSet>> savedSetHash = new HashMap<Long, ArrayList<BsavedSet>>();
        if (savedSetList != null) {
            for (Iterator<BsavedSet> iter = savedSetList.iterator(); iter.hasNext();) {
                BsavedSet savedSet = iter.next();
                if(savedSet!=null && savedSet.getBsavedSetRepos()!=null){    
                    for(Iterator<BsavedSetRepo> repoIter = savedSet.getBsavedSetRepos().iterator();
                        repoIter.hasNext();){
                        BsavedSetRepo savedSetRepo = repoIter.next();
                        ArrayList<BsavedSet> tmpList = savedSetHash.get(savedSetRepo.getBmasterRepository().getRepositoryId());
                        if (tmpList == null) {
                            tmpList = new ArrayList<BsavedSet>();
                            savedSetHash.put(savedSetRepo.getBmasterRepository().getRepositoryId(), tmpList);
                        }
                        tmpList.add(savedSet);
                    }
                }
            }
        }
        // pending request hash map, key is a repository id, value is a list of BpendingRequest that contains this repo.
        HashMap<Long, ArrayList<BpendingRequest>> pendingRequestHash = new HashMap<Long, ArrayList<BpendingRequest>>();
        if (pendingRequestList != null) {
            for (Iterator<BpendingRequest> iter = pendingRequestList.iterator(); iter.hasNext();) {
                BpendingRequest pendingRequest = iter.next();
                if(pendingRequest!=null && pendingRequest.getBpendingRequestRepos()!=null){
                    for(Iterator<BpendingRequestRepo> repoIter = pendingRequest.getBpendingRequestRepos().iterator();
                        repoIter.hasNext();){
                        BpendingRequestRepo pendingRequestRepo = repoIter.next();
                        ArrayList<BpendingRequest> tmpList = pendingRequestHash.get(pendingRequestRepo.getBmasterRepository().getRepositoryId());
                        if (tmpList == null) {
                            tmpList = new ArrayList<BpendingRequest>();
                            pendingRequestHash.put(pendingRequestRepo.getBmasterRepository().getRepositoryId(), tmpList);
                        }
                        tmpList.add(pendingRequest);
                    }
                }
            }
        }
        // Id 0 in dispOwnerLinkSet asks for the owner of the main repository; other ids are link
        // relationship ids.
        boolean getOwnerMain = (dispOwnerLinkSet!=null &&
                dispOwnerLinkSet.contains(new Long(0)) &&
                masterRepositoryObj.getOwnerFmtAttr()!=null);
        // a pending request list holding only a null entry is treated as no list.
        if (pendingRequestList != null && pendingRequestList.size() == 1 && pendingRequestList.get(0) == null) {
            pendingRequestList = null;
        }
        
        String outerJoinTextSearchStr = "";
        boolean searchInMainRepo = false;
        //get main repo query string.
        String textSearchStr = getQueryStringWithLinkRelationshipForOneRepo(
                masterRepositoryObj,
                savedSetHash.get(masterRepositoryObj.getMasterRepository().getRepositoryId()),
                pendingRequestList,
                repoSearchConfig,
                false,
                linkSearchConfig,
                stateSearchConfig,
                textMarkupExactSearchHash,
                markupSearchStrBuf,
                false,
                singleSort,
                fetchStatusColumn,
                false,
                false,
                bsession);
        // Only a non-empty main search counts; this flag feeds the OR check for linked
        // repositories.
        if (textSearchStr != null && textSearchStr.length() != 0) {
            searchInMainRepo = true;
        }

        Long repositoryId = masterRepositoryObj.getMasterRepository().getRepositoryId();
        // if there is a text search string, join it with an inner join
        if (textSearchStr!=null && textSearchStr.length()!=0){
            // The alias is prefix, then TABLE_ALIAS_REPO_SUB_QUERY, then the repository id. For
            // example, prefix "x" and repository 12 give "x" followed by the constant and "12".
            textSearchStr = "(" + textSearchStr + ")" + prefix + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repositoryId;
            String joinOnStr = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".ITEM_ID="+prefix+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+masterRepositoryObj.getMasterRepository().getRepositoryId()+".ITEM_ID";
            // On databases other than PostgreSQL, the join also restricts REPOSITORY_ID to the
            // main repository.
            if(!DataAccessHelper.isPostgreSQL){
                joinOnStr += " and "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + ".REPOSITORY_ID="+masterRepositoryObj.getMasterRepository().getRepositoryId();
            }

            textSearchStr = "inner join "+textSearchStr+" on "+joinOnStr+" ";
            innerJoinQueryStr.add(textSearchStr);
            
            // join the owner code set for the main repository.
            if(getOwnerMain == true){
            	// The owner code set is matched on the column F_<formatAttrId> of the repository
            	// sub query. The owner format attribute must have a code set.
            	outerJoinTextSearchStr += " left outer join ( select owner as " + "ITEM_OWNER" + ", code from B_CODE_SET_DETAIL where B_CODE_SET_DETAIL.CODE_SET_ID=" +
        		masterRepositoryObj.getOwnerFmtAttr().getBcodeSet().getCodeSetId() + ")" + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + repositoryId +
        		" on " + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + repositoryId + ".CODE=" + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repositoryId + "." + "F_" + 
            	masterRepositoryObj.getOwnerFmtAttr().getFormatAttrId();
            	
            	outerJoinQueryStr.add(outerJoinTextSearchStr);
            }
        } 		
        else{
        	// Without a search string there is no sub query to read the owner column from, so the
        	// snapshot table is joined instead.
        	if(getOwnerMain==true){
	            // no search string: join the snapshot table to get the owner.
        		String snapShotTableName = getSnapShotTableName(masterRepositoryObj);
        		
        		textSearchStr = "inner join (select " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + masterRepositoryObj.getMasterRepository().getRepositoryId()+".* ";
        		textSearchStr +=  " from " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT+masterRepositoryObj.getMasterRepository().getRepositoryId();
            	textSearchStr += ") "+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+masterRepositoryObj.getMasterRepository().getRepositoryId() + " on "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM+".ITEM_ID="+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+
                masterRepositoryObj.getMasterRepository().getRepositoryId() + ".ITEM_ID";
                if(!DataAccessHelper.isPostgreSQL){
                    textSearchStr += " and " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +".REPOSITORY_ID="+masterRepositoryObj.getMasterRepository().getRepositoryId();
                }
                innerJoinQueryStr.add(textSearchStr);

 	            outerJoinTextSearchStr += "left outer join ( select owner as " + "ITEM_OWNER" + ", code from B_CODE_SET_DETAIL where B_CODE_SET_DETAIL.CODE_SET_ID=" +
 	                masterRepositoryObj.getOwnerFmtAttr().getBcodeSet().getCodeSetId() + ")" + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + repositoryId +
 	                " on " + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + repositoryId + ".CODE=" + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repositoryId + "." + "F_" + 
 	                masterRepositoryObj.getOwnerFmtAttr().getFormatAttrId();

 	            outerJoinQueryStr.add(outerJoinTextSearchStr);
        	}
        }
                
        // add the link search/display attributes that not already added in condition to the hash map.
        if(dispAttrLinkSet!=null){
            for(Iterator<Long> iter = dispAttrLinkSet.iterator(); iter.hasNext();){
                Long linkId = iter.next();
                // A null value marks a link that is only displayed or sorted on. Further down, a
                // null attribute set is what turns the link's join into a left outer join instead
                // of an inner join.
                if(linkSearchAttrMap.containsKey(linkId)==false){
                    linkSearchAttrMap.put(linkId, null);
                }
            }
        }
        // get Query string for each repository with saved set and pending requests.
        if(linkSearchAttrMap.size()!=0){
            // HashMap key order is unspecified, so the link fragments are appended in no fixed
            // order.
            RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
            for(Iterator<Long> iter = linkSearchAttrMap.keySet().iterator();iter.hasNext();){
                Long linkId = iter.next();
                // fetch linkrelationship based on linkId.
                BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(linkId, true, bsession);

                // and now using the LinkRelationship object, we can get the join conditions
                ArrayList<Long> itemIdList = null;
                // A link without a join condition fails the whole call. This happens before the
                // linked repository lookup, so it fails even when that repository is missing.
                String joinOnStr = getWhereClauseForLinkCondition(linkRelationship, masterRepositoryObj, itemIdList, prefix, bsession);
                if(joinOnStr==null || joinOnStr.length()==0){
                    throw new Exception("Link relationship "+linkRelationship.getName()+" does not have any join condition.");
                }

                // if we cant find the linked repository, then dont do any more searching
                // and just move on.
                MasterRepositoryObject linkedRepositoryObj = null;
                // A lookup that throws and one that returns null are handled alike: the link is
                // skipped, no join is added and it is not counted.
                try {
                	linkedRepositoryObj = this.getLinkedRepositoryObj(linkRelationship, masterRepositoryObj, bsession);
                } catch (Exception e) {
                	// if we cant find the link, then we will skip this item.
                }
                if (linkedRepositoryObj == null) {
                	continue;
                }
                // if there are any text search on this link repository ...
                HashSet<BtextSearchConfigAttr> textSearchConfigAttrSet = linkSearchAttrMap.get(linkRelationship.getLinkRelationshipId());
                BtextSearchConfig linkedRepoSearchConfig = new BtextSearchConfig();
                // Only the name and the AND/OR indicator are copied; advanced SQL applies to the
                // main repository alone.
                if (textSearchConfig != null) {
                    linkedRepoSearchConfig.setName(textSearchConfig.getName());
                    linkedRepoSearchConfig.setAndOrInd(textSearchConfig.getAndOrInd());
                }
                linkedRepoSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrSet);
                // a link used by display or sort attributes needs its sub query even without a search on it.
                boolean getEmptyQuery = false;
                // Display or sort links need their sub query even when nothing is searched on
                // them.
                if(dispAttrLinkSet!=null && dispAttrLinkSet.contains(linkId)){
                    getEmptyQuery = true;
                }
                
                // an owner wanted for this link is joined with an outer join.
                boolean getOwner = (dispOwnerLinkSet!=null &&
                			        dispOwnerLinkSet.contains(linkId) &&
                			        linkedRepositoryObj.getOwnerFmtAttr()!=null);
                
                String linkRepoSearchStr = getQueryStringWithLinkRelationshipForOneRepo(
                        linkedRepositoryObj,
                        savedSetHash.get(linkedRepositoryObj.getMasterRepository().getRepositoryId()),
                        pendingRequestHash.get(linkedRepositoryObj.getMasterRepository().getRepositoryId()),
                        linkedRepoSearchConfig, 
                        false, 
                        null, 
                        null, 
                        null, // don't care markup
                        null,
                        false,
                        null,
                        fetchStatusColumn,
                        getEmptyQuery,
                        false,
                        bsession);
                // A null sub query means the link adds no join and is not counted.
                if(linkRepoSearchStr!=null){
                    // an OR search over both the main repository and a linked repository is not supported.
                    if(!isAndCondition && searchInMainRepo && linkRepoSearchStr != null && linkRepoSearchStr.length() != 0) {
                        Object[] vargs = { textSearchConfig.getName() };
                        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);
                    }

                    numOfLinkedRepo++;
                    // The link alias ends in the link relationship id, not the repository id, so
                    // two links to the same repository get distinct aliases.
                    linkRepoSearchStr = "("+linkRepoSearchStr+")"+EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY+linkRelationship.getLinkRelationshipId();
                    // The snapshot join is added at most once. After the first linked repository
                    // is joined, textSearchStr is reassigned to that link's join text, so it is
                    // never null again. It is added only when the main repository call returned
                    // null; an empty main string leaves no main join here.
                    if(textSearchStr==null){
                        // no main repository join yet, so join the snapshot table.
                        String snapShotTableName = getSnapShotTableName(masterRepositoryObj);
                		
                		textSearchStr = " inner join (select " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + masterRepositoryObj.getMasterRepository().getRepositoryId()+".* ";
                		textSearchStr +=  " from " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + masterRepositoryObj.getMasterRepository().getRepositoryId();
                    	textSearchStr += ") "+prefix+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + masterRepositoryObj.getMasterRepository().getRepositoryId() + 
                    	" on "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM+".ITEM_ID="+prefix+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + 
                    	masterRepositoryObj.getMasterRepository().getRepositoryId() + ".ITEM_ID";
                        if(!DataAccessHelper.isPostgreSQL){
                            textSearchStr += " and " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +".REPOSITORY_ID="+masterRepositoryObj.getMasterRepository().getRepositoryId();
                        }
                        innerJoinQueryStr.add(textSearchStr);
                    }
                    // a search on this link uses an inner join, otherwise an outer join.
                    if (textSearchConfig != null && textSearchConfigAttrSet != null) {
                        if (textSearchConfig.getAndOrInd() != null && textSearchConfig.getAndOrInd().intValue() == 1) {
                        	textSearchStr = "inner join "+linkRepoSearchStr+" on "+joinOnStr+" ";
                            innerJoinQueryStr.add(textSearchStr);
                            // add this to outer also when display or sort attributes use links.
                            if(dispAttrLinkSet != null && dispAttrLinkSet.size() > 0) {
                                outerJoinTextSearchStr = "left outer join "+linkRepoSearchStr+" on "+joinOnStr+" ";
                                outerJoinQueryStr.add(outerJoinTextSearchStr);
                            }
                        } else {
                            textSearchStr = "inner join "+linkRepoSearchStr+" on "+joinOnStr+" ";
                            innerJoinQueryStr.add(textSearchStr);
                            // add this to outer also when display or sort attributes use links.
                            if(dispAttrLinkSet != null && dispAttrLinkSet.size() > 0) {
                                outerJoinTextSearchStr = "left outer join "+linkRepoSearchStr+" on "+joinOnStr+" ";
                                outerJoinQueryStr.add(outerJoinTextSearchStr);
                            }
                        }
                        
                    } else {
                    	outerJoinTextSearchStr = "left outer join "+linkRepoSearchStr+" on "+joinOnStr+" ";
                        outerJoinQueryStr.add(outerJoinTextSearchStr);
                    }

	                // The code set alias ends in the link relationship id, matching the link sub
	                // query alias it joins to.
	                if(getOwner == true){
	                	outerJoinTextSearchStr = "left outer join ( select owner as " + "ITEM_OWNER" + ", code from B_CODE_SET_DETAIL where B_CODE_SET_DETAIL.CODE_SET_ID=" +
	                		linkedRepositoryObj.getOwnerFmtAttr().getBcodeSet().getCodeSetId() + ")" + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + linkRelationship.getLinkRelationshipId() +
	                		" on " + EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY + linkRelationship.getLinkRelationshipId() + ".CODE=" + EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + linkRelationship.getLinkRelationshipId() + "." + "F_" + 
	                		linkedRepositoryObj.getOwnerFmtAttr().getFormatAttrId();
	                	
	                	outerJoinQueryStr.add(outerJoinTextSearchStr);
	                }
                }
            }
        }
        return numOfLinkedRepo;
    }    	
    
    /**
     * True when the link's master repository id equals that of masterRepositoryObj. The ids are
     * compared by intValue, and none of the objects on either path may be null.
     */
    public boolean isParentRepoInLink (BlinkRelationship linkRelationship, MasterRepositoryObject masterRepositoryObj ){
        boolean isParent = true;
        if(linkRelationship.getBmasterRepository().getMasterRepositoryId().intValue()==masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue()){
          isParent = true;
        }
      else{
          isParent = false;
      } 
      return isParent;
  } 

}
