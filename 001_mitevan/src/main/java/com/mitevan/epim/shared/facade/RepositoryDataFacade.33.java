package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RepositoryDataFacade extends BaseFacade {
    /**
     * Builds the combined SQL where clause for a text search, covering the contains, exact match, synonym,
     * code set, snapshot and item state branches, and then joins the parts together.
     */
    private String getWhereClauseForTextSearchOnOracle(Long profileId, MasterRepositoryObject masterRepositoryObj, int repositoryType,
            Long repositoryId, BtextSearchConfig textSearchConfig, BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig,
            HashMap<String,String> textMarkupExactSearchHash, StringBuffer markupSearchStrBuf, Set<String> langSnapshotsReqd, Bsession bsession) throws Exception {
        String searchStr = null;
        String withinSubSearchStr = null;
        String snapshotSubSearchStr = null;
        boolean doTextMarkUp = true;
        boolean isAndCondition = true;    
        
        if (textSearchConfig != null && textSearchConfig.getBtextSearchConfigAttrs() != null && textSearchConfig.getBtextSearchConfigAttrs().size() != 0) {
            if (textSearchConfig.getAdvancedInd() != null && textSearchConfig.getAdvancedInd().longValue() == 1) {
                searchStr = textSearchConfig.getAdvancedSql();
            } else if (textSearchConfig.getBtextSearchConfigAttrs() == null || textSearchConfig.getBtextSearchConfigAttrs().size() == 0) {
                searchStr = null; 
            }
            if (markupSearchStrBuf != null && doTextSearchMarkup()) {
                if (textMarkupExactSearchHash == null) {
                    textMarkupExactSearchHash = new HashMap<String, String>();
                }
            } else {
                doTextMarkUp = false;
            }
                                
            isAndCondition = (textSearchConfig.getAndOrInd() == null || (textSearchConfig.getAndOrInd().longValue() == 0));
            
            Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            while (iter.hasNext()) {
                
                String subSearchStr = null;
                BtextSearchConfigAttr searchConfigAttr = iter.next();
                
                String prefix = new StringBuilder("s").append(repositoryId.longValue()).toString();
                String fName = "";
                if (searchConfigAttr.getBformatAttr() != null) {
                    fName = new StringBuilder("F_").append(searchConfigAttr.getBformatAttr().getFormatAttrId()).toString();
                    if (!isDefaultLanguageSearch(searchConfigAttr)) {
                        String ext = searchConfigAttr.getBlanguage().getExtension();
                        langSnapshotsReqd.add(ext); 
                        prefix = new StringBuilder(prefix).append(ext).toString();
                    }
                    prefix = new StringBuilder(prefix).append(".").toString();
                }
                
                int searchType;
                if (searchConfigAttr.getSearchTypeCode() == null) {
                    searchType = 0;
                } else {
                    searchType = searchConfigAttr.getSearchTypeCode().intValue();
                }
                
                if (searchType == 100) {
                    //this is advanced sql. Just append to the query. No need to modify it
                    searchStr = getNewWhereClase(searchStr, "(" + searchConfigAttr.getDefaultValue() + ")", isAndCondition);
                    continue;
                }
                
                if ((searchConfigAttr.getItemStateColumn() != null && searchConfigAttr.getItemStateColumn().intValue() != -1)) { 
                    //search on an item state column
                    
                    int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
                    String sqlColumn = getItemStateSqlColumn(itemStateCol, repositoryId, true);
                    
                    String stateQueryStr = getWhereClauseForItemState(textSearchConfig, searchConfigAttr, sqlColumn, 
                                searchType, itemStateCol, masterRepositoryObj, bsession);
                    searchStr = getNewWhereClase(searchStr, stateQueryStr, isAndCondition);
                    
                    continue;
                }

                switch (searchType) {
                    case 0:
                        subSearchStr = getWhereClauseForTextSearchContains(searchConfigAttr, searchType, repositoryId, bsession);                       
                        withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
                        if (doTextMarkUp && markupSearchStrBuf != null) {
                            if (markupSearchStrBuf.length() != 0) {
                                if (isAndCondition) {
                                    markupSearchStrBuf.append(" AND ").append(subSearchStr);
                                } else {
                                    markupSearchStrBuf.append(" OR ").append(subSearchStr);
                                }
                            } else {
                                markupSearchStrBuf.append(subSearchStr);
                            }
                        }
                        break;
                        
                    case 1:
                    case 2:
                    case 4:                        
                        if (DataAccessHelper.isPostgreSQL) {
                            subSearchStr = getWhereClauseForTextSearchExactMatchOnPostgres(searchConfigAttr, searchType, doTextMarkUp, textMarkupExactSearchHash, bsession);
                        } else {
                            subSearchStr = getWhereClauseForTextSearchExactMatchOnOracle(searchConfigAttr, searchType, doTextMarkUp, textMarkupExactSearchHash, repositoryId);
                        }
                        if (subSearchStr == null) {
                            continue;
                        } 
                        searchStr = getNewWhereClase(searchStr, subSearchStr, isAndCondition);
                        break;

                    case 3:
                        subSearchStr = getWhereClauseForCodeSetChildrenOnOracle(profileId, searchConfigAttr, repositoryId);
                        if (subSearchStr != null && subSearchStr.length() != 0) {  
                            withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
                            if (doTextMarkUp && markupSearchStrBuf != null) {
                                if (markupSearchStrBuf.length() != 0) {
                                    if (isAndCondition) {
                                        markupSearchStrBuf.append(" AND ").append(subSearchStr);
                                    } else {
                                        markupSearchStrBuf.append(" OR ").append(subSearchStr);
                                    }
                                } else {
                                    markupSearchStrBuf.append(subSearchStr);
                                }
                            }
                        }
                        break;

                    case 5:
                        subSearchStr = getWhereClauseForTextSearchSynonym(searchConfigAttr, searchType, repositoryId);
                        withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
                        if (doTextMarkUp && markupSearchStrBuf != null) {
                            if (markupSearchStrBuf.length() != 0) {
                                if (isAndCondition) {
                                    markupSearchStrBuf.append(" AND ").append(subSearchStr);
                                } else {
                                    markupSearchStrBuf.append(" OR ").append(subSearchStr);
                                }
                            } else {
                                markupSearchStrBuf.append(subSearchStr);
                            }
                        }
                        break;
                        
                    case 10: //List of snapshot search types go here
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
                        if (subSearchStr == null) {
                            continue;
                        }
                        snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, addSnapshotPrefix(prefix, fName, subSearchStr), isAndCondition);
                        break;
                        
                    case 18:
                    case 19: 
                        if (masterRepositoryObj == null) {
                            masterRepositoryObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
                        }
                        boolean isSnapShotColumn = isAttrSnapshotColumn(masterRepositoryObj, searchConfigAttr);
                        if (isSnapShotColumn) {
                            subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
                        } else {
                            subSearchStr = getWhereClauseForTextSearchExactMatchOnOracle(searchConfigAttr, searchType, doTextMarkUp, textMarkupExactSearchHash, repositoryId);
                        }

                        if (subSearchStr == null) {
                            continue;
                        } 
                        searchStr = getNewWhereClase(searchStr, subSearchStr, isAndCondition);
                        break;
                }
            }
        } else {
            searchStr = null;
        }

        String linkSnapshotSubSearchStr = null;
        if (linkSearchConfig != null && linkSearchConfig.getBtextSearchConfigAttrs() != null) {
            Iterator<BtextSearchConfigAttr> linkIter = linkSearchConfig.getBtextSearchConfigAttrs().iterator();
            while (linkIter.hasNext()) {
                BtextSearchConfigAttr searchConfigAttr = linkIter.next();
                if (searchConfigAttr.getSearchTypeCode() == null) {
                    continue;
                }
                int searchType = searchConfigAttr.getSearchTypeCode().intValue();
                String subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
                if (subSearchStr == null) {
                    continue;
                } else if (linkSnapshotSubSearchStr == null) {
                    linkSnapshotSubSearchStr = subSearchStr;
                } else {
                    linkSnapshotSubSearchStr = new StringBuilder(linkSnapshotSubSearchStr).append(" AND ").append(subSearchStr).toString();
                }
            }
        }
        
        String stateSubSearchStr = null;
        if (stateSearchConfig != null && stateSearchConfig.getBtextSearchConfigAttrs() != null) {
            boolean isStateAndCondition = (stateSearchConfig.getAndOrInd() == null || (stateSearchConfig.getAndOrInd().longValue() == 0));           
            Iterator<BtextSearchConfigAttr> iter = stateSearchConfig.getBtextSearchConfigAttrs().iterator();
            while (iter.hasNext()) {
                BtextSearchConfigAttr searchConfigAttr = iter.next();
                if (searchConfigAttr.getSearchTypeCode() == null) {
                    continue;
                }
                
                int searchType = searchConfigAttr.getSearchTypeCode().intValue();
                if ((searchConfigAttr.getItemStateColumn() != null)) {
                    //for whole state search use the state column
                    int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();

                    String sqlColumn = getItemStateSqlColumn(itemStateCol, repositoryId, true);
                    String stateQueryStr = getWhereClauseForItemState(textSearchConfig, searchConfigAttr, sqlColumn, searchType, itemStateCol, masterRepositoryObj, bsession);
                    if (stateQueryStr != null) {
                        stateSubSearchStr = getNewWhereClase(stateSubSearchStr, stateQueryStr, isStateAndCondition);
                    }
                }
            }
        }
        
        if (withinSubSearchStr != null) { //Set the within where clause
            if (DataAccessHelper.isSQLServer) {
                //Only for SQL Server
                withinSubSearchStr = new StringBuilder("CONTAINS(").append(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM).append(repositoryId)
                        .append(".").append("ATTR_DATA").append(", '").append(withinSubSearchStr).append("')>0").toString();
            } else if (DataAccessHelper.isPostgreSQL && !withinSubSearchStr.contains("xpath")) {
                //Only for Postgres
                withinSubSearchStr = new StringBuilder("to_tsvector(cast(attr_data as varchar)) @@ to_tsquery('")
                        .append(withinSubSearchStr).append("')").toString();
            }
            
            searchStr = getNewWhereClase(searchStr, withinSubSearchStr, isAndCondition);
        }

        if (linkSnapshotSubSearchStr != null) {
            //negate the link condition when the usage flag is 1
            if (linkSearchConfig != null && linkSearchConfig.getUsageFlag() == 1) {
                linkSnapshotSubSearchStr = new StringBuilder("not (").append(linkSnapshotSubSearchStr).append(")").toString();
            }

            if (snapshotSubSearchStr == null) {
                snapshotSubSearchStr = linkSnapshotSubSearchStr;
            } else {
                //we need to connect the two
                snapshotSubSearchStr = new StringBuilder("(").append(snapshotSubSearchStr).append(") and (")
                    .append(linkSnapshotSubSearchStr).append(")").toString();
            }
        }
        
        if (snapshotSubSearchStr != null) { //Set the snapshot where clause
            searchStr = getNewWhereClase(searchStr, snapshotSubSearchStr, isAndCondition);
        }
        
        if (stateSubSearchStr != null) {
            if (searchStr != null) {
                searchStr = new StringBuilder("(").append(searchStr).append(") AND (").append(stateSubSearchStr).append(")").toString();
            }
            else {
                searchStr = stateSubSearchStr;
            }
        }
                
        return searchStr;
    }
            
    private static String getNewWhereClase(String oldWhereClause, String additionalWhereClause, boolean isAndCondition) {
        String newWhereClause = oldWhereClause;
        if (additionalWhereClause != null) {
            if (oldWhereClause != null) {
                if (isAndCondition) {
                    newWhereClause = new StringBuilder(oldWhereClause).append(" AND ").append(additionalWhereClause).toString();
                } else {
                    newWhereClause = new StringBuilder(oldWhereClause).append(" OR ").append(additionalWhereClause).toString();
                }
            } else {
                newWhereClause = additionalWhereClause;
            } 
        }
        return newWhereClause;
    }
}
