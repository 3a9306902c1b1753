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
	
	private String getWhereClauseForTextSearchOnPostgres(Long profileId, MasterRepositoryObject masterRepositoryObj, int repositoryType,
			Long repositoryId, BtextSearchConfig textSearchConfig, BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig, Set<String> langSnapshotsReqd,
			Bsession bsession)
	throws Exception
	{
		int searchType = 0;
		String searchStr = null;
		String subSearchStr = null;
		String snapshotSubSearchStr = null;
		String withinSubSearchStr = null;
		boolean isAndCondition = true;
		
		if(textSearchConfig == null)
		{
			searchStr = null;
		}
		else if(textSearchConfig.getAdvancedInd() != null && textSearchConfig.getAdvancedInd().longValue() == 1)
		{
			searchStr = textSearchConfig.getAdvancedSql();			
		}
		else if(textSearchConfig.getBtextSearchConfigAttrs() != null && textSearchConfig.getBtextSearchConfigAttrs().size() != 0)
		{
			BtextSearchConfigAttr searchConfigAttr = null;
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			isAndCondition = textSearchConfig.getAndOrInd() == null || textSearchConfig.getAndOrInd().longValue() == 0;
			Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
							
			while(iter.hasNext())
			{
				searchConfigAttr = iter.next();
				int itemStateCol = -1;
				boolean isCaseInsensitiveIndex = false;
				String prefix = "s" + repositoryId.longValue();
				String fName = "";
				if(searchConfigAttr.getBformatAttr() != null)
				{
					fName = "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId();
					if(masterRepositoryObj.getMasterRepository().getSnapshotLangInd() != null && masterRepositoryObj.getMasterRepository().getSnapshotLangInd() == 1 && !isDefaultLanguageSearch(searchConfigAttr)){
						String ext = searchConfigAttr.getBlanguage().getExtension();
						langSnapshotsReqd.add(ext);
						prefix += ext;
					}
					prefix += ".";
				}
				if(searchConfigAttr.getSearchTypeCode() == null)
				{
					if(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0)
					{
						continue;
					}
					else
					{
						searchType = 0;
					}
				}
				else
				{
					searchType = searchConfigAttr.getSearchTypeCode().intValue();
				}

				// the default value is used as a raw condition
				if(searchType == 100)
				{
					searchStr = getNewWhereClase(searchStr, "(" + searchConfigAttr.getDefaultValue() + ")", isAndCondition);
					continue;
				}
				if(searchConfigAttr.getItemStateColumn() != null && searchConfigAttr.getItemStateColumn().intValue() != -1)
				{
					itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
					String sqlColumn = getItemStateSqlColumn(itemStateCol, repositoryId, true);
					String stateQueryStr = getWhereClauseForItemState(textSearchConfig, searchConfigAttr, sqlColumn, searchType, itemStateCol, masterRepositoryObj, bsession);
					//set up the where clause
					searchStr = getNewWhereClase(searchStr, stateQueryStr, isAndCondition);
					continue;
				}

				subSearchStr = null;
				switch(searchType)
				{
					// snapshot attribute searches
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
						if (!EPIMUtility.isSnapshotAttr(masterRepositoryObj, searchConfigAttr)) {

							boolean err = true;

							if (searchConfigAttr.getBlinkRelationship() != null) {
								MasterRepositoryObject searchAttrRepo = getLinkedRepositoryObj(searchConfigAttr.getBlinkRelationship(),
										masterRepositoryObj, bsession);
								if (EPIMUtility.isSnapshotAttr(searchAttrRepo , searchConfigAttr))
									err = false;
							}

							if (err)
								throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query", new Object [] {
										searchConfigAttr.getBformatAttr() == null ? "null" : searchConfigAttr.getBformatAttr().getName(),
											masterRepositoryObj != null && masterRepositoryObj.getMasterRepository() != null ?
												masterRepositoryObj.getMasterRepository().getName() : "" 
								 }, null);
						}
						if (searchConfigAttr.getValueObjectId() != null) {
							BformatAttr valueAttr = fmtAttrManager.getFormatAttrObj(searchConfigAttr.getValueObjectId());
							if (valueAttr != null) {
								if(EPIMUtility.isSnapshotAttr(masterRepositoryObj, valueAttr)){
									isCaseInsensitiveIndex = isPostgresCaseInsensitiveIndex(masterRepositoryObj, searchConfigAttr.getBformatAttr());
									if(isCaseInsensitiveIndex)
										searchConfigAttr.setCaseInsensitiveInd(new Boolean(true));
									subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
								} else {
									throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query", new Object [] {
											valueAttr == null ? "null" : valueAttr.getName(), 
												masterRepositoryObj != null && masterRepositoryObj.getMasterRepository()!= null ?
													masterRepositoryObj.getMasterRepository().getName() : ""
									 }, null);
								}
							}
						} else {
							isCaseInsensitiveIndex = isPostgresCaseInsensitiveIndex(masterRepositoryObj, searchConfigAttr.getBformatAttr());
							if(isCaseInsensitiveIndex)
								searchConfigAttr.setCaseInsensitiveInd(new Boolean(true));
							subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
						}
						if(subSearchStr != null)
						{
							subSearchStr = addSnapshotPrefix(prefix, fName, subSearchStr, isCaseInsensitiveIndex);
							snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, subSearchStr, isAndCondition);
						}
						break;
					case 0:
						subSearchStr = getWhereClauseForTextSearchContainsOnPostgres(searchConfigAttr, searchType, bsession);
						withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
						break;
					case 1:
					case 2:
					case 4:
						subSearchStr = getWhereClauseForTextSearchExactMatchOnPostgres(searchConfigAttr, searchType, false, null, bsession);
						if(subSearchStr != null)
						{
							searchStr = getNewWhereClase(searchStr, subSearchStr, isAndCondition);
						}
						break;
					case 3:
						subSearchStr = getWhereClauseForCodeSetChildrenOnPostgres(profileId, searchConfigAttr, false);
						if ((subSearchStr != null) && (subSearchStr.length() != 0))
						{
							withinSubSearchStr = getNewWhereClase(withinSubSearchStr, subSearchStr, isAndCondition);
						}
						break;
					case 18:
					case 19:
						if(masterRepositoryObj == null)
						{
							masterRepositoryObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
						}
						if (isAttrSnapshotColumn(masterRepositoryObj, searchConfigAttr)) {
							subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
						} else {
							subSearchStr = getWhereClauseForTextSearchExactMatchOnPostgres(searchConfigAttr, searchType, false, null, bsession);
						}
						if(subSearchStr != null)
						{
							searchStr = getNewWhereClase(searchStr, subSearchStr, isAndCondition);
						}
						break;
					// taxonomy searches
					case -810:
					case -802:
					case -801:
					case -800:
						subSearchStr = getWhereClauseForTaxonomySearch(searchConfigAttr, searchType,masterRepositoryObj, bsession );
						if(subSearchStr != null)
						{
							subSearchStr = addSnapshotPrefix(prefix, fName, subSearchStr);
							snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, subSearchStr, isAndCondition);
						}
						break;
					// linked item searches
					case -701:
					case -700:
						subSearchStr = getWhereClauseForLinkedItemSearch(searchConfigAttr, searchType,masterRepositoryObj, bsession );
						if(subSearchStr != null)
						{
							subSearchStr = addSnapshotPrefix(prefix, fName, subSearchStr);
							snapshotSubSearchStr = getNewWhereClase(snapshotSubSearchStr, subSearchStr, isAndCondition);
						}
						break;
				}
			}
		}

		String linkSnapshotSubSearchStr = null;
		String notLinkSnapshotSubSearchStr = null;
		if(linkSearchConfig != null && linkSearchConfig.getBtextSearchConfigAttrs() != null)
		{
			BtextSearchConfigAttr searchConfigAttr = null;
			Iterator<BtextSearchConfigAttr> iter = linkSearchConfig.getBtextSearchConfigAttrs().iterator();				
			while(iter.hasNext())
			{
				searchConfigAttr = iter.next();
				if(searchConfigAttr.getSearchTypeCode() == null)
				{
					continue;
				}
				searchType = searchConfigAttr.getSearchTypeCode().intValue();
				subSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, searchType, bsession);
				if(subSearchStr != null)
				{
					if (linkSearchConfig.getUsageFlag() == 1) {
						if(notLinkSnapshotSubSearchStr == null)
							notLinkSnapshotSubSearchStr = getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, 18, bsession);
						else
							notLinkSnapshotSubSearchStr += (" or " + getWhereClauseForSnapshotSearch(textSearchConfig, searchConfigAttr, 18, bsession));
					}
					if(linkSnapshotSubSearchStr == null)
						linkSnapshotSubSearchStr = subSearchStr;
					else
						linkSnapshotSubSearchStr += (" AND " + subSearchStr);
				}
			}
		}
		String stateSubSearchStr = null;
		if(stateSearchConfig != null && stateSearchConfig.getBtextSearchConfigAttrs() != null)
		{
			boolean isStateAndCondition = stateSearchConfig.getAndOrInd() == null || stateSearchConfig.getAndOrInd().longValue() == 0;
			BtextSearchConfigAttr searchConfigAttr = null;
			Iterator<BtextSearchConfigAttr> iter = stateSearchConfig.getBtextSearchConfigAttrs().iterator();				
			while(iter.hasNext())
			{
				searchConfigAttr = iter.next();
				if(searchConfigAttr.getSearchTypeCode() == null)
				{
					continue;
				}
				searchType = searchConfigAttr.getSearchTypeCode().intValue();
				if(searchConfigAttr.getItemStateColumn() != null)
				{
					int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
					String sqlColumn = getItemStateSqlColumn(itemStateCol, repositoryId, true);
					String stateQueryStr = getWhereClauseForItemState(textSearchConfig, searchConfigAttr, sqlColumn, searchType, itemStateCol, masterRepositoryObj, bsession);
					stateSubSearchStr = getNewWhereClase(stateSubSearchStr, stateQueryStr, isStateAndCondition);
				}
			}
		}
		
		if(withinSubSearchStr != null)
		{
			searchStr = getNewWhereClase(searchStr, withinSubSearchStr, isAndCondition);
		}
		if(linkSnapshotSubSearchStr != null)
		{
			if (linkSearchConfig != null && linkSearchConfig.getUsageFlag() == 1) {
				linkSnapshotSubSearchStr = "not (" + linkSnapshotSubSearchStr + ")";
				if(notLinkSnapshotSubSearchStr != null)
					linkSnapshotSubSearchStr += (" or " + notLinkSnapshotSubSearchStr); 
			}
			if(snapshotSubSearchStr == null)
				snapshotSubSearchStr = linkSnapshotSubSearchStr;
			else
				snapshotSubSearchStr = "(" + snapshotSubSearchStr + ") and (" + linkSnapshotSubSearchStr + ")";
		}
		if(snapshotSubSearchStr != null)
		{
			searchStr = getNewWhereClase(searchStr, snapshotSubSearchStr, isAndCondition);
		}
		if(stateSubSearchStr != null)
		{
			if(searchStr != null)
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

	private String getWhereClauseForItemState(BtextSearchConfig textSearchConfig, BtextSearchConfigAttr searchConfigAttr,
		String sqlColumn, int searchType, int itemStateCol, MasterRepositoryObject masterRepositoryObj, Bsession bsession
	) throws Exception {
		String stateQueryStr = null;
		if (sqlColumn == null || sqlColumn.length() <= 0)
			return stateQueryStr;

		switch (itemStateCol){
		// numeric state columns
		case -145:
		case -144:
		case -143:
		case -142:
		case -141:
		case -119:
		case -117:
		case -116:
		case -113:
		case -112:
		case -111:
		case -108:
		case -107:
		case -106:
		case -101:
		case -100:
			stateQueryStr = getWhereClauseForNumberItemState(searchConfigAttr, sqlColumn, searchType, bsession);
			break;
		// workflow state column
		case -123:
			stateQueryStr = getWhereClauseForWorkFlowItemState(searchConfigAttr, sqlColumn, searchType, masterRepositoryObj, bsession);
			break;
		// date state columns
		case -115:
		case -105:
		case -104:
			stateQueryStr = getWhereClauseForDateItemState(textSearchConfig, searchConfigAttr, sqlColumn, searchType, bsession);
			break;
		default:
			stateQueryStr = getWhereClauseForStringItemState(searchConfigAttr, sqlColumn, searchType, bsession);				
			break;
		}

		return stateQueryStr;
	}
}
