package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.Iterator;
import java.util.Set;

public class RepositoryDataFacade extends BaseFacade
{
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/*
	 * Helper function to build where clause to do Text Search on SQL Server.
	 */
	private String getWhereClauseForTextSearchOnSQLServer(
			Long profileId,
			MasterRepositoryObject masterRepositoryObj,
			int repositoryType,
			Long repositoryId,
			BtextSearchConfig textSearchConfig,
			BtextSearchConfig linkSearchConfig,
			BtextSearchConfig stateSearchConfig,
			Set<String> langSnapshotsReqd,
			Bsession bsession)
	throws Exception
	{
		String searchStr = null;
		String withinSubSearchStr = null;
		String snapshotSubSearchStr = null;
		boolean isAndCondition = true;
		
		if (textSearchConfig == null)
		{
			// No search config, so no where clause
			searchStr = null;
		}
		else if (textSearchConfig.getAdvancedInd() != null && textSearchConfig.getAdvancedInd().longValue() == 1)
		{
			searchStr = textSearchConfig.getAdvancedSql();
		}
		else if (textSearchConfig.getBtextSearchConfigAttrs() == null || textSearchConfig.getBtextSearchConfigAttrs().size() == 0)
		{
			searchStr = null;
		}
		else
		{
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			
			isAndCondition = textSearchConfig.getAndOrInd() == null || textSearchConfig.getAndOrInd().longValue() == 0L;
			Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
			while (iter.hasNext())
			{
				BtextSearchConfigAttr searchConfigAttr = iter.next();
				int searchType;
				String prefix = "s" + repositoryId.longValue();
				String fName = "";
				if (searchConfigAttr.getBformatAttr() != null)
				{
					fName = "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId();
					if ((masterRepositoryObj.getMasterRepository().getSnapshotLangInd() != null) &&
					   masterRepositoryObj.getMasterRepository().getSnapshotLangInd().intValue() == 1)
					{
						if (!this.isDefaultLanguageSearch(searchConfigAttr))
						{
							String ext = searchConfigAttr.getBlanguage().getExtension();
							langSnapshotsReqd.add(ext);
							prefix += ext;
						}
					}
					prefix += ".";
					
				}
				if (searchConfigAttr.getSearchTypeCode() == null)
				{
					if (searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0)
					{
						continue;
					}
					searchType = 0;	// no search type set up, use the default type
				}
				else
				{
					searchType = searchConfigAttr.getSearchTypeCode().intValue();
				}
				if (searchType == 100)
				{
					searchStr = getNewWhereClase(searchStr, ("(" + searchConfigAttr.getDefaultValue() + ")"), isAndCondition);
					continue;
				}
				
				if (searchConfigAttr.getItemStateColumn() != null && searchConfigAttr.getItemStateColumn().intValue() != -1)
				{
					// use of item state is specified
					int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
					String sqlColumn = getItemStateSqlColumn(itemStateCol, repositoryId, true);
					String stateQueryStr = getWhereClauseForItemState(textSearchConfig, searchConfigAttr, sqlColumn, searchType, itemStateCol, masterRepositoryObj, bsession);
					searchStr = getNewWhereClase(searchStr, stateQueryStr, isAndCondition);
					continue;
				}
				
				String subSearchStr = null;
				switch (searchType)
				{
				case 1:
				case 2:
				case 4:
					subSearchStr = getWhereClauseForTextSearchExactMatchOnSQLServer(textSearchConfig, searchConfigAttr, searchType, false,
								null, bsession);
					if (subSearchStr == null)
					{
						continue;
					}
					searchStr = getNewWhereClase(searchStr, subSearchStr, isAndCondition);
					break;
				
				case 5:
					subSearchStr = getWhereClauseForTextSearchSynonym(searchConfigAttr, searchType, repositoryId);
					withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
					break;
					
				case 0:
					subSearchStr = getWhereClauseForTextSearchContainsOnSQLServer(textSearchConfig, searchConfigAttr, searchType, bsession);
					withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
					break;
					
				case 10:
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
					if (!EPIMUtility.isSnapshotAttr(masterRepositoryObj, searchConfigAttr))
					{
						// The attr may be on linked item - check it and if it is snapshot, we are ok
						boolean err = true;
						if (searchConfigAttr.getBlinkRelationship() != null)
						{
							MasterRepositoryObject searchAttrRepo = this.getLinkedRepositoryObj(searchConfigAttr.getBlinkRelationship(), masterRepositoryObj, bsession);
							if (EPIMUtility.isSnapshotAttr(searchAttrRepo, searchConfigAttr))
							{
								err = false;
							}
						}
						if (err)
						{
							Object[] vargs = {
								(searchConfigAttr.getBformatAttr() == null) ? "null" : searchConfigAttr.getBformatAttr().getName(),
								(masterRepositoryObj == null || masterRepositoryObj.getMasterRepository() == null) ? "" : masterRepositoryObj.getMasterRepository().getName()
								};
							throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query", vargs, null);
						}
					}
					if (searchConfigAttr.getValueObjectId() != null)
					{
						BformatAttr valueAttr = fmtAttrManager.getFormatAttrObj(searchConfigAttr.getValueObjectId());
						if (valueAttr != null)
						{
							if (!EPIMUtility.isSnapshotAttr(masterRepositoryObj, valueAttr))
							{
								Object[] vargs = {
										(valueAttr == null) ? "null" : valueAttr.getName(),
										(masterRepositoryObj == null || masterRepositoryObj.getMasterRepository() == null) ? "" : masterRepositoryObj.getMasterRepository().getName()
									};
								throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query", vargs, null);
							}							
							subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
						}
					}
					else
					{
						subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
					}
					
					if (subSearchStr == null)
					{
						continue;
					}
					snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, addSnapshotPrefix(prefix, fName, subSearchStr), isAndCondition);
					break;
				
				case 18:
				case 19:
					if (masterRepositoryObj == null)
					{
						masterRepositoryObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
					}
					if (isAttrSnapshotColumn(masterRepositoryObj, searchConfigAttr))
					{
						subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
					}
					else
					{
						subSearchStr = getWhereClauseForTextSearchExactMatchOnSQLServer(textSearchConfig, searchConfigAttr, searchType, false,
								null, bsession);
					}
						
					if (subSearchStr == null)
					{
						continue;
					}
					searchStr = getNewWhereClase(searchStr, subSearchStr, isAndCondition);
					break;
					
				case -810:
				case -802:
				case -801:
				case -800:
					subSearchStr = getWhereClauseForTaxonomySearch(searchConfigAttr, searchType, masterRepositoryObj, bsession);
					if (subSearchStr == null)
					{
						continue;
					}
					snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, addSnapshotPrefix(prefix, fName, subSearchStr), isAndCondition);
					break;
				
				case 3:
					subSearchStr = getWhereClauseForCodeSetChildrenOnSQLServer(profileId, searchConfigAttr, false);
					if ((subSearchStr != null) && (subSearchStr.length() != 0))
					{
						withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
					}
					break;
				
				case -701:
				case -700:
					subSearchStr = getWhereClauseForLinkedItemSearch(searchConfigAttr, searchType, masterRepositoryObj, bsession);
					if (subSearchStr == null)
					{
						continue;
					}
					snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, addSnapshotPrefix(prefix, fName, subSearchStr), isAndCondition);
					break;
				
				default:
					continue;
				}
			}
		}
		String linkSnapshotSubSearchStr = null;
		String notLinkSnapshotSubSearchStr = null;	// extra condition for links with usage flag 1
		if ((linkSearchConfig != null) && linkSearchConfig.getBtextSearchConfigAttrs() != null)
		{
			 Iterator<BtextSearchConfigAttr> linkIter = linkSearchConfig.getBtextSearchConfigAttrs().iterator();
			 while (linkIter.hasNext())
			 {
				 BtextSearchConfigAttr searchConfigAttr = linkIter.next();
				 if (searchConfigAttr.getSearchTypeCode() == null)
				 {
					 continue;
				 }
				 int searchType = searchConfigAttr.getSearchTypeCode().intValue();
				 
				 String subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
				 if (subSearchStr == null)
				 {
					 continue;
				 }
				 
				 if (linkSearchConfig.getUsageFlag() == 1)
				 {
					 if (notLinkSnapshotSubSearchStr == null)
					 {
						 notLinkSnapshotSubSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, 18, bsession);
					 }
					 else
					 {
						 notLinkSnapshotSubSearchStr += " or " + getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, 18, bsession);
					 }
				 }
				 if (linkSnapshotSubSearchStr == null)
				 {
					 linkSnapshotSubSearchStr = subSearchStr;
				 }
				 else
				 {
					 linkSnapshotSubSearchStr += " AND " + subSearchStr;
				 }
			 }
		}
		
		String stateSubSearchStr = null;
		if ((stateSearchConfig != null) && stateSearchConfig.getBtextSearchConfigAttrs() != null)
		{
			boolean isStateAndCondition = stateSearchConfig.getAndOrInd() == null || stateSearchConfig.getAndOrInd().longValue() == 0L;
			 Iterator<BtextSearchConfigAttr> stateIter = stateSearchConfig.getBtextSearchConfigAttrs().iterator();
			 while (stateIter.hasNext())
			 {
				 BtextSearchConfigAttr searchConfigAttr = stateIter.next();
				 if (searchConfigAttr.getSearchTypeCode() == null)
				 {
					 continue;
				 }
				 int searchType = searchConfigAttr.getSearchTypeCode().intValue();
				 if (searchConfigAttr.getItemStateColumn() != null)
				 {
					 int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
					 String sqlColumn = getItemStateSqlColumn(itemStateCol, repositoryId, true);
					 String stateQueryStr = getWhereClauseForItemState(textSearchConfig, searchConfigAttr, sqlColumn, searchType, itemStateCol, masterRepositoryObj, bsession);
					 stateSubSearchStr = getNewWhereClase(stateSubSearchStr, stateQueryStr, isStateAndCondition);
				 }
			 }
		}
		
		if (withinSubSearchStr != null)
		{
			searchStr = getNewWhereClase(searchStr, withinSubSearchStr, isAndCondition);
		}
		
		if (linkSnapshotSubSearchStr != null)
		{
			
			if (linkSearchConfig != null && linkSearchConfig.getUsageFlag() == 1)
			{
				linkSnapshotSubSearchStr = "not (" + linkSnapshotSubSearchStr + ")";
				if (notLinkSnapshotSubSearchStr != null)
				{
					linkSnapshotSubSearchStr += " or " + notLinkSnapshotSubSearchStr;
				}
			}
			if (snapshotSubSearchStr == null)
			{
				snapshotSubSearchStr = linkSnapshotSubSearchStr;
			}
			else
			{
				snapshotSubSearchStr = "(" + snapshotSubSearchStr + ") and (" + linkSnapshotSubSearchStr + ")";
			}
		}
		
		if (snapshotSubSearchStr != null)
		{
			searchStr = getNewWhereClase(searchStr, snapshotSubSearchStr, isAndCondition);
		}
		
		if (stateSubSearchStr != null)
		{
			if (searchStr != null)
			{
				searchStr = "(" + searchStr + ") AND (" + stateSubSearchStr + ")";
			}
			else
			{
				searchStr = stateSubSearchStr;
			}
		}
		return searchStr;
	}

    /*
     * Prefixes each occurrence of the attribute column name with the snapshot alias.
     */
    private String addSnapshotPrefix( String prefix, String fName, String subSearchStr)
    {
    	String retValue = subSearchStr;
    	if ((prefix != null && prefix.length() > 0) && (fName != null && fName.length() > 0))
    	{
    		retValue = retValue.replaceAll(fName, prefix + fName);
    	}
    	return retValue;
    }
    
    /*
     * Prefixes each occurrence of the attribute column name with the snapshot alias,
     * wrapped in lower() when the index is case insensitive.
     */
    private String addSnapshotPrefix( String prefix, String fName, String subSearchStr, boolean isCaseInsensitiveIndex)
    {
    	String retValue = subSearchStr;
    	if (prefix != null && prefix.length() > 0 && fName != null && fName.length() > 0)
    	{
			if (isCaseInsensitiveIndex)
			{
				retValue = retValue.replaceAll(fName, "lower(" + prefix + fName + ")");
			}
			else
			{
				retValue = retValue.replaceAll(fName, prefix + fName);
			}
    	}
    	return retValue;
    }
	

    /*
     * Check if the attr has a case insensitive index in Postgres.
     */
    private boolean isPostgresCaseInsensitiveIndex( MasterRepositoryObject masterRepositoryObj, BformatAttr fa) throws Exception
    {
    	boolean retValue = false;
		
    	Iterator<Long> iter = masterRepositoryObj.getPostgresCaseInsensitiveIndexAttrList().iterator();
		boolean found = false;
		while (iter.hasNext() && !found)
		{
			Long aFmtAttrId = iter.next();
			if (aFmtAttrId.longValue() == fa.getFormatAttrId().longValue())
			{
				found = true;
				retValue = true;
			}
		}

    	return retValue;
    }
}
