package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {
	
	
	
	/***************************************************************************
	 * NOTE: This method is using hard coded returns for column names.
	 * Unknown column ids yield only the table alias prefix.
	 **************************************************************************/
	public static String getItemStateSqlColumn(int itemStateCol, Long repositoryId, boolean isSql) {
		String sqlCol = "";
		if(repositoryId != null) {
			sqlCol = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repositoryId + '.';
		}
		switch (itemStateCol) {
		case -106:
			if(isSql)
				return sqlCol + "ITEM_ID";
			return sqlCol + "itemId";
		case -111:
			if(isSql)
				return sqlCol + "RECORD_STATE";
			return sqlCol + "recordState";
		case -112:
			if(isSql)
				return sqlCol + "PRODUCTION_STATE";
			return sqlCol + "productionState";
		case -113:
			if(isSql)
				return sqlCol + "WORKFLOW_STATE";
			return sqlCol + "workflowState";
		case -117:
			if(isSql)
				return sqlCol + "OVERALL_ERROR_IND";
			return sqlCol + "overallErrorInd";
		case -118:
			if(isSql)
				return sqlCol + "VALIDATION_LEVEL_IND";
			return sqlCol + "validationLevelInd";
		case -119:
			if(isSql)
				return sqlCol + "GLOBAL_IND";
			return sqlCol + "globalInd";
		case -100:
			if(isSql)
				return sqlCol + "HAS_ERROR_IND";
			return sqlCol + "hasErrorInd";
		case -141:
			if(isSql)
				return sqlCol + "HAS_ERROR_IND_1";
			return sqlCol + "hasErrorInd1";
		case -142:
			if(isSql)
				return sqlCol + "HAS_ERROR_IND_2";
			return sqlCol + "hasErrorInd2";
		case -143:
			if(isSql)
				return sqlCol + "HAS_ERROR_IND_3";
			return sqlCol + "hasErrorInd3";
		case -144:
			if(isSql)
				return sqlCol + "HAS_ERROR_IND_4";
			return sqlCol + "hasErrorInd4";
		case -145:
			if(isSql)
				return sqlCol + "HAS_ERROR_IND_5";
			return sqlCol + "hasErrorInd5";
		case -101:
			if(isSql)
				return sqlCol + "IS_DUPLICATE";
			return sqlCol + "isDuplicate";
		case -103 :
			if(isSql)
				return sqlCol + "TRANSACTION_ID";
			return sqlCol + "transactionId";
		case -102:
			if(isSql)
				return sqlCol + "MESSAGE_ID";
			return sqlCol + "messageId";
		case -104:
			if(isSql)
				return sqlCol + "CREATION_DATETIME";
			return sqlCol + "creationDatetime";
		case -105:
			if(isSql)
				return sqlCol + "LAST_UPDATE_DATETIME";
			return sqlCol + "lastUpdateDatetime";
		case -108 :
			if(isSql)
				return sqlCol + "LAST_UPDATE_BY";
			return sqlCol + "lastUpdateBy";
		case -107:
			if(isSql)
				return sqlCol + "CREATED_BY";
			return sqlCol + "createdBy";
		case -109:
			if(isSql)
				return sqlCol + "EXTERNAL_SESSION_INFO";
			return sqlCol + "externalSessionInfo";
		case -115:
			if(isSql)
				return sqlCol + "ATTR_LAST_UPDATE_DATETIME";
			return sqlCol + "attrLastUpdateDatetime";
		case -116:
			if(isSql)
				return sqlCol + "ATTR_LAST_UPDATE_BY";
			return sqlCol + "attrLastUpdateBy";						
		case -131:
			if(isSql)
				return sqlCol + "PK_COL_1";
			return sqlCol + "pkCol1";
		case -132:
			if(isSql)
				return sqlCol + "PK_COL_2";
			return sqlCol + "pkCol2";
		case -133:
			if(isSql)
				return sqlCol + "PK_COL_3";
			return sqlCol + "pkCol3";
		case -134:
			if(isSql)
				return sqlCol + "PK_COL_4";
			return sqlCol + "pkCol4";
		case -135:
			if(isSql)
				return sqlCol + "PK_COL_5";
			return sqlCol + "pkCol5";
		default:
			return sqlCol;
		}		
	}
	
	
	private static String getWhereClauseForStringItemState(BtextSearchConfigAttr searchConfigAttr, 
														   String stateFieldName, 
														   int searchType, 
														   Bsession bsession) throws Exception
	{	String stateQueryStr = null;
		
		
	  	String searchValue = getSearchValueForSnapShotSearch(searchConfigAttr.getDefaultValue(), false, null, bsession);
	  	
	  	if(searchType == 18 || searchType == 19)
	  		searchValue = null;
	  	else if (searchValue == null || searchValue.length() == 0)
	  		return null;
	  	
		//get operators for search
  		stateQueryStr = EPIMConstants.getSearchOperator(searchType);
		
  		if(stateQueryStr != null)
  		{
	  		stateQueryStr = stateFieldName + stateQueryStr;
	  		
	  		if(searchType == 20 || searchType == 21)
	  		{
	  			stateQueryStr += "(" + searchValue + ")";
	  		}
	  		else
	  		{
	  			if(searchValue != null)
	  				stateQueryStr += ("'" + searchValue.replace("'", "''") + "'") ;
	  		}
  		}
		return stateQueryStr;
	}
	
	private static String getWhereClauseForNumberItemState(BtextSearchConfigAttr searchConfigAttr, 
														   String stateFieldName, 
														   int searchType, 
														   Bsession bsession) throws Exception
	{	
		String stateQueryStr = null;
	  	String searchValue = searchConfigAttr.getDefaultValue();
	  	boolean isRecordStateColumn = false;
	  	
	  	if(searchConfigAttr.getItemStateColumn().intValue() == -111)
	  		isRecordStateColumn = true;
	  	
	  	if(searchType == 18 || searchType == 19)
	  		searchValue = null;

	  	if(isRecordStateColumn)
	  	{
		  	switch(searchType)
		  	{
			  	case 50:
				  	{
			  			stateQueryStr = "(" + stateFieldName + "=" + 1 + " or " + stateFieldName + "=" + 2 + " or " + stateFieldName + " IS NULL" + ")";
				  		return stateQueryStr;
				  	}
		  		case 51:
		  			{
		  				stateQueryStr = "(" + stateFieldName + "=" + 0 + ")";
		  				return stateQueryStr;
		  			}
		  		case 52:
		  			{
		  				stateQueryStr = "(" + stateFieldName + "=" + 2 + ")";
		  				return stateQueryStr;
		  			}
		  		case 53:
		  			{
		  				stateQueryStr = "(" + stateFieldName + "=" + 1 + ")";
		  				return stateQueryStr;
		  			}
		  	}
	  	}
	  	else if(!(searchConfigAttr.getItemStateColumn().intValue() == -100 || 
	  			  searchConfigAttr.getItemStateColumn().intValue() == -117 ||
	  			  searchConfigAttr.getItemStateColumn().intValue() == -141 || 
	  			  searchConfigAttr.getItemStateColumn().intValue() == -142 || 
	  			  searchConfigAttr.getItemStateColumn().intValue() == -143 || 
	  			  searchConfigAttr.getItemStateColumn().intValue() == -144 || 
	  			  searchConfigAttr.getItemStateColumn().intValue() == -145 ||
	  			  searchConfigAttr.getItemStateColumn().intValue() == -101 ||
	  			  searchConfigAttr.getItemStateColumn().intValue() == -119 ||
	  			searchConfigAttr.getItemStateColumn().intValue()== -117) &&
	  			(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0))
	  		return null;
	  		
	  	//get operators for search
  		stateQueryStr = EPIMConstants.getSearchOperator(searchType);
		
  		if(stateQueryStr != null)
  		{
	  		stateQueryStr = stateFieldName + stateQueryStr;
	  		
	  		//if it is an user field
		    if(searchValue != null && (searchConfigAttr.getItemStateColumn().intValue() == -107 || 
		    							searchConfigAttr.getItemStateColumn().intValue() == -108 ||
		    							searchConfigAttr.getItemStateColumn().intValue() == -116))
		  	{
		  		try
		  		{
		  			new Long(searchValue);	
		  		}
		  		catch(Exception exe)
		  		{
		  			// not a numeric id, so look the user up by name
	  				AdminFacade adminFacade = AdminFacade.getNewInstance();
	  				Buser user = adminFacade.getUser(searchConfigAttr.getDefaultValue(), bsession);
	  				if(user != null)
	  					searchValue = "" + user.getUserId().intValue();
	  					
		  		}
		  	}
	  		if(searchConfigAttr.getItemStateColumn().intValue() == -117 ||  
    			searchConfigAttr.getItemStateColumn().intValue() == -141 || 
    			searchConfigAttr.getItemStateColumn().intValue() == -142 || 
    			searchConfigAttr.getItemStateColumn().intValue() == -143 || 
    			searchConfigAttr.getItemStateColumn().intValue() == -144 || 
    			searchConfigAttr.getItemStateColumn().intValue() == -145 || 
    			searchConfigAttr.getItemStateColumn().intValue() == -100)
	  		{
	  			switch(searchConfigAttr.getSearchTypeCode().intValue())
	  			{
		  			case 0:
			  			{
			  				stateQueryStr = "(" + stateFieldName + "=" + 0 + ")";
							break;
			  			}
		  			case 1:
			  			{
			  				stateQueryStr = "(" + stateFieldName + "=" + 1 + ")";
							break;
			  			}
		  			case 2:
			  			{
			  				stateQueryStr = "(" + stateFieldName + "=" + 2 + " or " + stateFieldName + " IS NULL" + ")";							  				
			  				break;
			  			}
		  			case 3:
			  			{
			  				stateQueryStr = "(" + stateFieldName + "=" + 3 + ")";
							break;
			  			}
		  			case 101:
			  			{
			  				stateQueryStr = "(" + stateFieldName + "=" + 1 + " or " + stateFieldName + "=" + 3 + " or " + stateFieldName + "=" + 2 + " or " + stateFieldName + " IS NULL" + ")";							  				
			  				break;
			  			}
		  			case 102:
			  			{
			  				stateQueryStr = "(" + stateFieldName + "=" + 1 + " or " + stateFieldName + "=" + 3 + ")";														  					
			  				break;
			  			}
		  			default:
		  				{
					  		if(!(searchValue == null || searchValue.length() == 0))
					  			stateQueryStr += toNumericSqlValue(searchValue);
		  				}
	  			}
	  		}
	  		else if (searchValue != null) {
	  			stateQueryStr += toNumericSqlValue(searchValue);
	  		}
  		}
		return stateQueryStr;
	}
	
	private static String toNumericSqlValue(String value)
	{
		String list = value.trim();
		if(list.startsWith("(") && list.endsWith(")"))
			list = list.substring(1, list.length() - 1);
		try
		{
			for(String token : list.split(","))
				new java.math.BigDecimal(token.trim());
			return value;
		}
		catch(NumberFormatException e)
		{
			return "'" + value.replace("'", "''") + "'";
		}
	}
	
	private static String getWhereClauseForWorkFlowItemState(BtextSearchConfigAttr searchConfigAttr, 
			   												String stateFieldName, 
			   												int searchType, 
			   												MasterRepositoryObject masterRepositoryObj,
			   												Bsession bsession) throws Exception
	{		
		String stateQueryStr = null;
		String searchValue = searchConfigAttr.getDefaultValue();

		// items of the repository whose active work item version is at the given task
		
		int status = 0;
	  	
	  	stateQueryStr = EPIMConstants.TABLE_ALIAS_SNAPSHOT + masterRepositoryObj.getMasterRepository().getRepositoryId(); 
	  	stateQueryStr += ".item_id in ";
	  	
	  	
	  	
	  	stateQueryStr += "(select thisRepo.item_id from " + 
	  	"B_SNAPSHOT_" + masterRepositoryObj.getMasterRepository().getRepositoryId() + " thisRepo," +
	  	"B_WORK_ITEM_VERSION " + EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION + "," +
	  	"B_WORK_ITEM_VERSION_ITEM " + EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION_ITEM +	  	
	  	" where thisRepo.ITEM_ID=" + EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION_ITEM + ".ITEM_ID and " +	  	
	  	EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION_ITEM + ".WORK_ITEM_VERSION_ID=" + EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION + ".WORK_ITEM_VERSION_ID AND " +
	  	EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION + ".status=" + status + " AND " +
	  	EPIMConstants.TABLE_ALIAS_WORKITEM_VERSION_ITEM + ".status=" + status + " AND " +
	  	"task_name='" + (searchValue == null ? null : searchValue.replace("'", "''")) + "')"; 	  
	  	
		return stateQueryStr;
	}
	
	private String getWhereClauseForDateItemState(BtextSearchConfig textSearchConfig,
			BtextSearchConfigAttr searchConfigAttr, 
	        String stateFieldName, 
	        int searchType, 
	        Bsession bsession) throws Exception
	{		
	    String stateQueryStr = EPIMConstants.getSearchOperator(searchType);
	    getLogger().log(Level.FINE,"getWhereClauseForDateItemState:search operator " + stateQueryStr);
	    boolean includeTime = false;
	    
	    if(searchType == 18 || searchType == 19){
	    	return stateFieldName + " " + stateQueryStr;
	    }
	    else if(!(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0))
	    {
		    if(stateQueryStr != null)
		    {
			    if(searchConfigAttr != null && searchConfigAttr.getBformatAttr()  != null &&  
			            (searchConfigAttr.getBformatAttr().getDataType().equals("DATETIME") || searchConfigAttr.getBformatAttr().getDataType().equals("TIMESTAMP")))
			                includeTime = true;
		    	
			    String searchValue = getSearchValueForSnapShotSearch(searchConfigAttr.getDefaultValue(), false, null, bsession);
			    String searchValue2 = getSearchValueForSnapShotSearch(searchConfigAttr.getDefaultValue2(), false, null, bsession);
			    
			    if(searchValue != null){	
			    	stateQueryStr = getDateTimeDataForQuery(textSearchConfig, searchConfigAttr, stateFieldName, stateQueryStr, searchValue, searchValue2, includeTime, bsession);
			    }
		    }		    
		    return stateQueryStr;
	    }
	    else
	      return null;
	}

	
}
