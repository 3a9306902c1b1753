package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import org.json.JSONArray;

public class RepositoryDataFacade extends BaseFacade {

	private boolean isSQLServer = DataAccessHelper.isSQLServer();
	
	private static String getSearchValueForSnapShotSearch(String inputSearchStr, boolean isNumber, String fmtAttrName, Bsession bsession) throws Exception {
		if(inputSearchStr == null || inputSearchStr.length() == 0)
			return inputSearchStr;
		
		if(EPIMUtility.isValidDynamicItemSecurityFilterAttrValue(inputSearchStr))
		{
			String originalInputSearchStr = inputSearchStr;
			try
			{
				inputSearchStr = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(inputSearchStr, bsession, null);
		
				if(inputSearchStr==null)
					inputSearchStr = "0";
				if(originalInputSearchStr.startsWith("%"))
					inputSearchStr = "%" + inputSearchStr;
				else if(originalInputSearchStr.endsWith("%"))
					inputSearchStr = inputSearchStr + "%";
			}
			catch (Exception e)
			{
				inputSearchStr = originalInputSearchStr;
			}
		}

		if(isNumber){
			try{
				new BigDecimal(inputSearchStr);
			} catch(Exception e){
				Object[] vargs = new Object[] {inputSearchStr, fmtAttrName };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.search.data.type.error", vargs, bsession);
			}
			return inputSearchStr;
		}
		String searchValue = StringUtils.replace(inputSearchStr, "'", "''");
		return searchValue;
	}
	
	private static String getWhereClauseForTextSearchSynonym(BtextSearchConfigAttr searchConfigAttr, int searchType, Long repositoryId) {
		String subSearchStr = null;
		if(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0)
			return subSearchStr;
	
		if(searchConfigAttr.getBformatAttr() !=null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null) {
			subSearchStr = "(SYN(" + getSearchValueForXMLSearch(searchConfigAttr.getDefaultValue()) +
					") WITHIN " + getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage()) + ")";
		} else {
			subSearchStr = "(SYN(" + getSearchValueForXMLSearch(searchConfigAttr.getDefaultValue()) + "))";
		}
		
		return subSearchStr;
	}

	private static String getWhereClauseForTextSearchContains(BtextSearchConfigAttr searchConfigAttr, int searchType, Long repositoryId, Bsession bsession) throws Exception {
		String subSearchStr = null;
		if(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0)
			return subSearchStr;
	
		if(searchConfigAttr.getBformatAttr() !=null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null) {
			if (DataAccessHelper.isSQLServer)
			{
				subSearchStr = "(" + getSearchValueForXMLSearch(searchConfigAttr.getDefaultValue()) +
							" WITHIN " + "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId() + ")";
			}
			else if(DataAccessHelper.isPostgreSQL)
			{
				subSearchStr = getWhereClauseForTextSearchContainsOnPostgres(searchConfigAttr, searchType, bsession);
			}
		} else {
			if (DataAccessHelper.isSQLServer)
			{
				subSearchStr = "(" + getSearchValueForXMLSearch(searchConfigAttr.getDefaultValue()) + ")";
			}
			else if(DataAccessHelper.isPostgreSQL)
			{
				subSearchStr = getSearchValueForXMLSearch(searchConfigAttr.getDefaultValue());
			}
		}
		
		return subSearchStr;
	}
	
	private static String parseBySpace(String inValue)
	{
		String retValue = "";
		String token = "";
		
		int i = 0;
		StringTokenizer st = new StringTokenizer(inValue, " ", false);
		while(st.hasMoreTokens()) {
			token = st.nextToken();
			if (i > 0)
			{
				retValue += " OR "; 
			}
			retValue += "\"" + token + "\"";
			i++;
		}
		
		return retValue;
	}
	
	private static ArrayList<String> getArrayListFromJson(String json) throws Exception
	{
		ArrayList<String> retList = new ArrayList<String>();
		
		try {
			if (json != null && json.length() > 0) {
				JSONArray jsonArray = new JSONArray(json);

				for (int i=0;i<jsonArray.length();i++)
				{
					String aValue = jsonArray.getString(i);
					retList.add(aValue);
				}
				
				return retList;
			}
		}
		catch (Exception e) {
			retList = null;
		}
		
		return retList;
	}
	
	private static String parseJson(String inValue)
	{
		String retValue = "";
		
		try {
			ArrayList<String> valueList = getArrayListFromJson(inValue);
			if(valueList != null)
			{
			    Iterator<String> iter = valueList.iterator();
			    int i = 0;
			    String orOperator = " OR ";
			    if (DataAccessHelper.isPostgreSQL) orOperator = " | ";
			    while (iter.hasNext()) {
			    	String aValue = iter.next();
					if (i > 0)
					{
						retValue += orOperator;
					}
					retValue += "\"" + getSearchValueForXMLSearch(aValue) + "\"";
					i++;
			    }
			    
			    return retValue;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
				
		return retValue;
	}
	
	private static String getWhereClauseForTextSearchContainsOnSQLServer(BtextSearchConfig textSearchConfig, BtextSearchConfigAttr searchConfigAttr, int searchType, Bsession bsession) throws Exception {
		String subSearchStr = null;
		if(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0)
			return subSearchStr;
		if (searchConfigAttr.getBformatAttr() != null  &&
				(searchConfigAttr.getBformatAttr().getDataType().equals("DATETIME") || searchConfigAttr.getBformatAttr().getDataType().equals("DATE") || searchConfigAttr.getBformatAttr().getDataType().equals("TIMESTAMP"))
			) { //date, need to do the special handling
			if(searchConfigAttr.getDefaultValue() != null && (searchConfigAttr.getDefaultValue().startsWith("today") || searchConfigAttr.getDefaultValue().startsWith("yesterday") || searchConfigAttr.getDefaultValue().startsWith("tomorrow"))) {
				Object[] vargs = new Object[] {textSearchConfig.getName() };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);
			}
		}
		String defaultValue = searchConfigAttr.getDefaultValue().trim();
		
		// Resolve dynamic item security filter values.
		if(EPIMUtility.isValidDynamicItemSecurityFilterAttrValue(defaultValue))
		{
			String originalDefaultValue = defaultValue;
			try
			{
				defaultValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(defaultValue, bsession, null);
				if(defaultValue==null)
					defaultValue = "";
			}
			catch (Exception e)
			{
				defaultValue = originalDefaultValue;
			}
		}

		if(searchConfigAttr.getBformatAttr() !=null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null) {
			if(searchConfigAttr.getBformatAttr().getDataType().equals("BOOLEAN") && searchConfigAttr.getDefaultValue() != null) {//could be from quick search
				//the value should be 0 or 1
				if(searchConfigAttr.getDefaultValue().equalsIgnoreCase("t") || searchConfigAttr.getDefaultValue().equalsIgnoreCase("true")) {
					searchConfigAttr.setDefaultValue("1");
				} else if(searchConfigAttr.getDefaultValue().equalsIgnoreCase("f") || searchConfigAttr.getDefaultValue().equalsIgnoreCase("false")) {
					searchConfigAttr.setDefaultValue("0");
				}
			}
			
			if(defaultValue.startsWith("%"))
				defaultValue = defaultValue.substring(1);
			if(defaultValue.endsWith("%"))
				defaultValue = defaultValue.substring(0, defaultValue.length() - 1);
			
			subSearchStr = "ATTR_DATA" + ".exist('" + "/Item/" + getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage()) +
					"/text()[contains(lower-case(.),\"" + getSearchValueForXMLSearch(defaultValue.toLowerCase()) + "\")]')=1";
		} else {
			if(defaultValue.endsWith("%"))
				defaultValue = defaultValue.substring(0, defaultValue.length() - 1) + "*";
			String searchValueType = searchConfigAttr.getSearchValueType();
			if (searchValueType != null && searchValueType.equalsIgnoreCase("JSON"))
			{
				subSearchStr = "contains(" + "ATTR_DATA" + ",'" + parseJson(defaultValue) + "')";
			}
			else
			{
				subSearchStr = "contains(" + "ATTR_DATA" + ",'\"" + getSearchValueForXMLSearch(defaultValue) + "\"')";
			}
		}
		
		return subSearchStr;
	}

	private static String getWhereClauseForTextSearchContainsOnPostgres(BtextSearchConfigAttr searchConfigAttr, int searchType, Bsession bsession) throws Exception {
		String subSearchStr = null;
		if(searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0)
			return subSearchStr;
	
		String defaultValue = searchConfigAttr.getDefaultValue().trim();
		// Resolve dynamic item security filter values.
		if(EPIMUtility.isValidDynamicItemSecurityFilterAttrValue(defaultValue))
		{
			String originalDefaultValue = defaultValue;
			try
			{
				defaultValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(defaultValue, bsession, null);
				if(defaultValue==null)
					defaultValue = "";
			}
			catch (Exception e)
			{
				defaultValue = originalDefaultValue;
			}
		}
		
		if(searchConfigAttr.getBformatAttr() !=null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null) {
			if(defaultValue.startsWith("%"))
				defaultValue = defaultValue.substring(1);
			if(defaultValue.endsWith("%"))
				defaultValue = defaultValue.substring(0, defaultValue.length() - 1);
			
			subSearchStr = "(xpath('/Item/" + getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage()) +
					"/text()', " + "ATTR_DATA" + "))[1]::text ~* '" + getSearchValueForXMLSearch(defaultValue.toLowerCase()) + "'";
		} else {
			if(defaultValue.endsWith("%") || defaultValue.endsWith("*"))
				defaultValue = defaultValue.substring(0, defaultValue.length() - 1);
			String searchValueType = searchConfigAttr.getSearchValueType();
			if (searchValueType != null && searchValueType.equalsIgnoreCase("JSON"))
			{
				subSearchStr = "to_tsvector(cast(" + "ATTR_DATA" + " as varchar)) @@ to_tsquery('" + parseJson(defaultValue) + "')"; 
			}
			else
			{
				subSearchStr = "to_tsvector(cast(" + "ATTR_DATA" + " as varchar)) @@ to_tsquery('" + postgresReplaceSpaces(getSearchValueForXMLSearch(defaultValue)) + "')"; 
			}
		}
		
		return subSearchStr;
	}
	
	private static String postgresReplaceSpaces(String input) throws Exception
	{
		String retStr = input;
		
		int spacePos = 0;
		spacePos = retStr.indexOf(" ");
		while (spacePos > 0)
		{
			retStr = retStr.replace(" ", ":*<->");
			spacePos = retStr.indexOf(" ");
		}
		
		retStr = retStr + ":*";
		
		return retStr;
	}
	
	private static String getFNameWithLangTag(BformatAttr formatAttr, Blanguage lang) {
		if(lang == null || lang.getExtension() == null || lang.getExtension().length() == 0 || EPIMUtility.isDefaultLanguage(lang))
			return "F_" + formatAttr.getFormatAttrId();
		StringBuffer fName = new StringBuffer("F_");
		fName.append(formatAttr.getFormatAttrId());
		fName.append("_");
		fName.append(lang.getExtension());
		
		return fName.toString();
	}

	private String getDateTimeDataForQuery(BtextSearchConfig textSearchConfig, 
										BtextSearchConfigAttr searchConfigAttr,
										String attrName, 
										String searchOperator,
										String datetimeStr, String datetimeStr2, boolean includeTime, Bsession bsession) throws CatalogException
	{
		String returnStr = null;
		if (datetimeStr == null) return null;
		
		if (!isSQLServer) {
			datetimeStr = datetimeStr.toLowerCase();
			if(datetimeStr.startsWith("today") || datetimeStr.startsWith("yesterday") || datetimeStr.startsWith("tomorrow")) {
				//need to check if repeatable...
				if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getRepeatableInd() != null && searchConfigAttr.getBformatAttr().getRepeatableInd().intValue()==1) {
					Object[] vargs = new Object[] {textSearchConfig.getName() };
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);
				}
			}
			String dateStr = getDateDataStringPostgres(datetimeStr);
			String dateStr2 = null;
			if(datetimeStr2 != null && datetimeStr2.trim().length()>1) {
				datetimeStr2 = datetimeStr2.toLowerCase();
				dateStr2 = getDateDataStringPostgres(datetimeStr2);
			}
			if(searchOperator.equalsIgnoreCase(" BETWEEN ")) {
					returnStr = attrName + searchOperator + " SYMMETRIC " + dateStr + " AND " +  dateStr2;
			} else {
				returnStr = "DATE(" + attrName + ")" + searchOperator + dateStr;
			}			
		}
		else
		{
			boolean usesKeyword = false;
			
			datetimeStr = datetimeStr.toLowerCase();
			if(datetimeStr.startsWith("today") || datetimeStr.startsWith("yesterday") || datetimeStr.startsWith("tomorrow")) {
				usesKeyword = true;
				//need to check if repeatable...
				if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getRepeatableInd() != null && searchConfigAttr.getBformatAttr().getRepeatableInd().intValue()==1) {
					Object[] vargs = new Object[] {textSearchConfig.getName() };
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);
				}
				
				if(searchOperator.equalsIgnoreCase("=")) {
					int dateOffset = 0;
					
					// compare the day difference from the database server's current date
					
					if(datetimeStr.startsWith("today")) {
						dateOffset = 0;
					}
					if(datetimeStr.startsWith("yesterday")) {
						dateOffset = 1;
					} if(datetimeStr.startsWith("tomorrow")){
						dateOffset = -1;
					}
					
					returnStr = "DATEDIFF(day, " + attrName + ", CAST((GETDATE()) AS DATE))=";
					
					//handle today+n ...
					int offsetInd = datetimeStr.indexOf('+');
					int offset = 0;
					if (offsetInd > 0) {
						String offsetStr = datetimeStr.substring(offsetInd + 1).trim();
						try {
							offset = Integer.valueOf(offsetStr);
							dateOffset -= offset;
						} catch (Exception e) {
							//do nothing...
						}
					} else {//consider -
						offsetInd = datetimeStr.indexOf('-');
						if (offsetInd > 0) {
							String offsetStr = datetimeStr.substring(offsetInd + 1).trim();
							try {
								offset = Integer.valueOf(offsetStr);
								dateOffset += offset;
							} catch (Exception e) {
								//do nothing...
							}
						}
					}
					
					
					returnStr += dateOffset;
					
					return returnStr;
				}
			}
			String dateStr = getDateDataString(datetimeStr);
			boolean usesKeyword2 = false;
			String dateStr2 = null;
			if(datetimeStr2 != null) {
				datetimeStr2 = datetimeStr2.toLowerCase();
				if(datetimeStr2.startsWith("today") || datetimeStr2.startsWith("yesterday") || datetimeStr2.startsWith("tomorrow")) {
					usesKeyword2 = true;
				}
				dateStr2 = getDateDataString(datetimeStr2);
			}
			if(searchOperator.equalsIgnoreCase(" BETWEEN ")) {
				if (includeTime) {
					if(usesKeyword || usesKeyword2)
					{
						returnStr = "CAST(" + attrName + " as date) " + " BETWEEN " + dateStr + " AND " +  dateStr2;
					}
					else
					{
						returnStr = attrName + " BETWEEN " + "CAST(" + dateStr + " AS datetime) AND  CAST(" +  dateStr2 + " AS datetime)" ;
					}
				}
				else 
				{
					if(usesKeyword || usesKeyword2)
					{
						returnStr = attrName + " BETWEEN " + dateStr + " AND " +  dateStr2;
					}
					else
					{
						returnStr = attrName + " BETWEEN " + "CAST(" + dateStr + " AS datetime) AND  CAST(" +  dateStr2 + " AS datetime)" ;
					}
				}
			} else {
				if (includeTime && (usesKeyword || usesKeyword2))
				{
					returnStr = "CAST(" + attrName + " as date) " + searchOperator + dateStr;
				}
				else {
					returnStr = attrName + searchOperator + dateStr;
				}
			}
		}
		
		return returnStr;
	}
	
	private String getDateTimeDataForBetweenQuery(BtextSearchConfig textSearchConfig, 
										BtextSearchConfigAttr searchConfigAttr, 
										String attrName, 
										String datetimeStr, 
										String datetimeStr2, 
										boolean includeTime,
										Bsession bsession) throws CatalogException
	{
		String returnStr = null;
		if(datetimeStr == null) return null;
		
		//we always validate if the string starts with today, yesterday or tomorrow...otherwise, just do regular processing
		boolean usesKeyword = false;
		
		datetimeStr = datetimeStr.toLowerCase();
		//need to validate if search param has today etc....
		if(datetimeStr.startsWith("today") || datetimeStr.startsWith("yesterday") || datetimeStr.startsWith("tomorrow")) {
			usesKeyword = true;
			
			//need to check if repeatable...
			if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getRepeatableInd() != null && searchConfigAttr.getBformatAttr().getRepeatableInd().intValue()==1) {
				Object[] vargs = new Object[] {textSearchConfig.getName() };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);
			}
		}
		
		String dateStr = getDateDataString(datetimeStr);
		boolean usesKeyword2 = false;
		
		datetimeStr2 = datetimeStr2.toLowerCase();
		//need to validate if search param has today etc....
		if(datetimeStr2.startsWith("today") || datetimeStr2.startsWith("yesterday") || datetimeStr2.startsWith("tomorrow")) {
			usesKeyword2 = true;
			
			//need to check if repeatable...
			if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getRepeatableInd() != null && searchConfigAttr.getBformatAttr().getRepeatableInd().intValue()==1) {
				Object[] vargs = new Object[] {textSearchConfig.getName() };
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);
			}
		}
		
		String dateStr2 = getDateDataString(datetimeStr2);
		
		if(includeTime) {
			if(usesKeyword || usesKeyword2)
			{
				returnStr = "CAST(" + attrName + " as date) " + " BETWEEN " + dateStr + " AND " +  dateStr2;
			}
			else
			{
				returnStr = attrName + " BETWEEN " + "CAST(" + dateStr + " AS datetime) AND  CAST(" +  dateStr2 + " AS datetime)" ;
			}
		} else {
			if(usesKeyword || usesKeyword2)
			{
				returnStr = attrName + " BETWEEN " + dateStr + " AND " +  dateStr2;
			}
			else
			{
				returnStr = attrName + " BETWEEN " + "CAST(" + dateStr + " AS date) AND  CAST(" +  dateStr2 + " AS date)" ;
			}
		}
		
		return returnStr;
	}
}
