package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;

public class RepositoryDataFacade extends BaseFacade {
	
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	// build the where clause for snapshot search
	private String getWhereClauseForSnapshotSearch(BtextSearchConfig textSearchConfig, BtextSearchConfigAttr searchConfigAttr, int searchType, Bsession bsession) throws Exception
	{
		// The attribute's column is named F_ plus its format attribute id, so id 42 gives F_42.
		String subSearchStr = new StringBuilder("F_").append(searchConfigAttr.getBformatAttr().getFormatAttrId()).toString();
		
		String searchValue = searchConfigAttr.getDefaultValue();
		String searchValue2 = searchConfigAttr.getDefaultValue2(); //getDefaultValue2 is used when a attribute between 2 values.
		String fmtAttrName = searchConfigAttr.getBformatAttr().getName();
		
	    Long valueObjId = searchConfigAttr.getValueObjectId();
		String valueObjIdStr = null;
	    if (valueObjId != null){
			BformatAttr valueAttr = fmtAttrManager.getFormatAttrObj(valueObjId);
			if (valueAttr != null){
				// When a value object is set, the condition compares against that attribute's
				// column instead of a literal value.
				valueObjIdStr = new StringBuilder("F_").append(valueAttr.getFormatAttrId().longValue()).toString();
			}
	    }
		
		// for LIKE, escape the underscore characters for SQL Server and PostgreSQL
		if (searchValue != null && searchType == 16 && searchValue.contains("_"))
		{
			if (DataAccessHelper.isSQLServer)	{
				searchValue = searchValue.replaceAll("_", "[_]");
			}
			else if (DataAccessHelper.isPostgreSQL)	{
				searchValue = searchValue.replaceAll("_", "\\\\_");
			}
		}
		
		boolean isNumber = false;
		String dataType = searchConfigAttr.getBformatAttr().getDataType();
		// Repeatable attributes are always searched as text, and a non-empty value switches the
		// search to type 16 unless it is type 11. Boolean repeatable attributes throw a
		// CatalogException instead.
		if (searchConfigAttr.getBformatAttr().getRepeatableInd() != null && searchConfigAttr.getBformatAttr().getRepeatableInd().intValue() == 1) {
			isNumber = false;
			if (searchType != 11 && searchValue != null && searchValue.length() > 0)
				searchType = 16;
			dataType = "VARCHAR";
			// Quick search is not supported on Boolean data type for multi-valued attributes
			if (!searchConfigAttr.getBformatAttr().getDataType().equals("DATETIME") && !searchConfigAttr.getBformatAttr().getDataType().equals("DATE") && !searchConfigAttr.getBformatAttr().getDataType().equals("TIMESTAMP")){
				if (searchConfigAttr.getBformatAttr().getDataType().equals("BOOLEAN")) {
					Object[] vargs = {textSearchConfig.getName()};
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs, bsession);	
				}
				dataType = "VARCHAR";
			}
		} else if ("INTEGER".equals(searchConfigAttr.getBformatAttr().getDataType())
				|| "DECIMAL".equals(searchConfigAttr.getBformatAttr().getDataType())
				|| "BIGINT".equals(searchConfigAttr.getBformatAttr().getDataType())
				|| "SMALLINT".equals(searchConfigAttr.getBformatAttr().getDataType())
				|| "CURRENCY".equals(searchConfigAttr.getBformatAttr().getDataType())) {
			isNumber = true;
		}

		// If the data is case in-sensitive, We need to work with only in lowercase
		boolean caseInsensitive = false;
		if ("VARCHAR".equals(dataType)) {
			Boolean caseInsensitiveInd = searchConfigAttr.getCaseInsensitiveInd();
			if (caseInsensitiveInd != null && caseInsensitiveInd.booleanValue())
				caseInsensitive = true;
		}
		
		if (caseInsensitive) {
			// Only SQL Server wraps the column in lower(), but the search values are lowercased on
			// every database.
			if (DataAccessHelper.isSQLServer)
				subSearchStr = new StringBuilder("lower(").append(subSearchStr).append(')').toString();
			
			if (searchValue != null) {
				searchValue = searchValue.toLowerCase();
			}
			
			if (searchValue2 != null) {
				searchValue2 = searchValue2.toLowerCase();
			}
		}

		// Type 10 with no value becomes type 18, which needs no value.
		if (searchType == 10 && (searchValue == null || searchValue.length() == 0)) {
			searchType = 18;
		}

		// A value that already starts or ends with % is left as is, so "%abc" stays "%abc" rather
		// than becoming "%abc%".
		if ((searchType == 16 || searchType == 17) && searchValue != null && !searchValue.startsWith("%") && !searchValue.endsWith("%"))
		{
			searchValue = '%'+searchValue+'%';
		}

		// if it's starts_with, add % to the end
		if (searchType == 25 && searchValue != null && !searchValue.endsWith("%"))
		{
			searchValue = searchValue + "%";
		}

		// if it's ends_with, add % to the beginning
		if (searchType == 26 && searchValue != null && !searchValue.startsWith("%"))
		{
			searchValue = '%'+searchValue;
		}

		// The operator is looked up after all the type rewrites above, so it matches the final
		// search type.
		String opStr = EPIMConstants.getSearchOperator(searchType);

		if (searchType == 18 || searchType == 19 || searchType == 23 || searchType == 24) // operators that need no search value
		{
			subSearchStr = subSearchStr +opStr;
		} 
		else if (searchValue != null && searchValue.length() != 0) // if search value is not null
		{
			// Type 22 needs both values, joined by AND. If the second value is missing, the result
			// is null.
			if (searchType == 22)
			{
				if (searchValue2 != null && searchValue2.length() != 0)
				{
					// This checks the attribute's own data type, not the overridden dataType, so a
					// repeatable DATE attribute still takes the date branch.
					if (searchConfigAttr.getBformatAttr().getDataType().equals("VARCHAR"))
					{
						subSearchStr = subSearchStr +opStr+"'"+getSearchValueForSnapShotSearch(searchValue,isNumber,fmtAttrName,bsession)+"' AND '"+getSearchValueForSnapShotSearch(searchValue2,isNumber,fmtAttrName,bsession)+"'";
					}
					else if (searchConfigAttr.getBformatAttr().getDataType().equals("DATE"))
					{
						if (DataAccessHelper.isPostgreSQL){
							subSearchStr = getDateTimeDataForQuery(textSearchConfig, searchConfigAttr, subSearchStr, opStr, searchValue, searchValue2,false, bsession);	
						} else {
							subSearchStr = getDateTimeDataForBetweenQuery(textSearchConfig, searchConfigAttr, subSearchStr,searchValue, searchValue2,false, bsession);
						}
					}
					else if (searchConfigAttr.getBformatAttr().getDataType().equals("DATETIME") || searchConfigAttr.getBformatAttr().getDataType().equals("DATE")|| searchConfigAttr.getBformatAttr().getDataType().equals("TIMESTAMP"))
					{
						if (DataAccessHelper.isPostgreSQL){
							subSearchStr = getDateTimeDataForQuery(textSearchConfig, searchConfigAttr, subSearchStr, opStr, searchValue, searchValue2,true, bsession);
						} else {
							subSearchStr = getDateTimeDataForBetweenQuery(textSearchConfig, searchConfigAttr, subSearchStr,searchValue, searchValue2,true, bsession);
						}
					}
					else
					{
						subSearchStr = subSearchStr +opStr+getSearchValueForSnapShotSearch(searchValue,isNumber,fmtAttrName,bsession)+" and "+getSearchValueForSnapShotSearch(searchValue2,isNumber,fmtAttrName,bsession);
					}
				}
				else
				{
					subSearchStr = null;
				}
			}
			else if (searchType == 20 || searchType == 21)
			{
				// The list is placed into the SQL as written, so it must pass isLiteralList first.
				// Otherwise an IllegalArgumentException is thrown.
				if (!isLiteralList(searchValue)) {
					throw new IllegalArgumentException("Invalid value list for " + fmtAttrName);
				}
				subSearchStr = subSearchStr + opStr + " ("+searchValue+")";
			}
			else if (dataType.equals("VARCHAR"))
			{
				if (valueObjIdStr != null)
					subSearchStr = subSearchStr + opStr + valueObjIdStr;
				else
					subSearchStr = subSearchStr + opStr+"'"+getSearchValueForSnapShotSearch(searchValue,isNumber,fmtAttrName,bsession)+"'";
				
			} else if (dataType.equals("DATE")){
				subSearchStr = getDateTimeDataForQuery(textSearchConfig, searchConfigAttr, subSearchStr, opStr, searchValue, searchValue2,false, bsession);
			}
			else if (searchConfigAttr.getBformatAttr().getDataType().equals("DATETIME") || searchConfigAttr.getBformatAttr().getDataType().equals("TIMESTAMP")){
				subSearchStr = getDateTimeDataForQuery(textSearchConfig, searchConfigAttr, subSearchStr, opStr, searchValue, searchValue2,true, bsession);
			}
			else
			{
				if (valueObjIdStr != null)
					subSearchStr = subSearchStr + opStr + valueObjIdStr;
				else
					subSearchStr = subSearchStr + opStr + getSearchValueForSnapShotSearch(searchValue,isNumber,fmtAttrName,bsession);
			}
		}
		else
		{
			subSearchStr = null;
		}
		return subSearchStr;
	}

	// checks that a value list consists only of comma separated numbers or quoted string literals
	private static boolean isLiteralList(String list) {
		int i = 0, n = list.length();
		while (true) {
			while (i < n && Character.isWhitespace(list.charAt(i))) i++;
			if (i < n && list.charAt(i) == '\'') {
				i++;
				while (true) {
					if (i >= n || list.charAt(i) == '\\') return false;
					if (list.charAt(i) == '\'') {
						// A doubled quote is an escaped quote inside the string, not its end.
						if (i + 1 < n && list.charAt(i + 1) == '\'') { i += 2; continue; }
						i++;
						break;
					}
					i++;
				}
			} else {
				int start = i;
				while (i < n && list.charAt(i) != ',' && !Character.isWhitespace(list.charAt(i))) i++;
				if (!list.substring(start, i).matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)")) return false;
			}
			while (i < n && Character.isWhitespace(list.charAt(i))) i++;
			if (i == n) return true;
			if (list.charAt(i) != ',') return false;
			i++;
		}
	}

	/**
	 * build where clause for taxonomy search
	 */
	private static String getWhereClauseForTaxonomySearch(BtextSearchConfigAttr searchConfigAttr, int searchType, MasterRepositoryObject masterRepositoryObj, Bsession bsession) throws Exception {

		String subSearchStr = null;
		// Without a code set there is nothing to join against, so the result is null.
		if (null==searchConfigAttr || null==searchConfigAttr.getBformatAttr() || null==searchConfigAttr.getBformatAttr().getBcodeSet()) {
			return null;
		}

		String formatAttrStr = new StringBuilder("F_").append(searchConfigAttr.getBformatAttr().getFormatAttrId()).toString();

		String userName = searchConfigAttr.getDefaultValue();
		String userType = searchConfigAttr.getDefaultValue2();

		// Type -800 uses the current user's login with indicator 0, and -801 uses it with
		// indicator 1. The other types use the configured values, with indicator 0 when none is
		// set.
		if (searchType == -800) {
			userName = bsession.getBuser().getLogin();
			userType = String.valueOf(0);
		} else if (searchType == -801) {
			userName = bsession.getBuser().getLogin();
			userType = String.valueOf(1);
		} else if (null==userType) {
			userType = String.valueOf(0);
		}

		// the user name is placed inside a quoted SQL literal
		if (userName != null) {
			// Doubling single quotes keeps the name inside its quoted SQL literal.
			userName = userName.replace("'", "''");
		}

		// the user/group indicator is placed as a numeric SQL literal
		userType = String.valueOf(Integer.parseInt(userType.trim()));

		// Types -802 and -800 build the same query and differ only in where the user name comes
		// from.
		if (searchType == -802 || searchType == -800) {
			subSearchStr = new StringBuilder(String.valueOf(EPIMConstants.TABLE_ALIAS_SNAPSHOT)).append(masterRepositoryObj.getMasterRepository().getRepositoryId()).append(".item_id")
					.append(" in (select item_id from ").append("B_SNAPSHOT_").append(masterRepositoryObj.getMasterRepository().getRepositoryId())
					.append(", B_CODE_SET_DETAIL where B_CODE_SET_DETAIL.CODE_SET_ID=")
					.append(searchConfigAttr.getBformatAttr().getBcodeSet().getCodeSetId()).append(" and B_CODE_SET_DETAIL.CODE=").append(formatAttrStr)
					.append(" and B_CODE_SET_DETAIL.OWNER=").append('\'').append(userName).append('\'')
					.append(" and B_CODE_SET_DETAIL.USER_GROUP_IND=").append(userType).append(")")
					.toString();
		} else if (searchType == -810) {
			// Type -810 ignores owner and indicator. It matches items whose code has no entry in
			// the code set detail.
			subSearchStr = new StringBuilder(String.valueOf(EPIMConstants.TABLE_ALIAS_SNAPSHOT)).append(masterRepositoryObj.getMasterRepository().getRepositoryId()).append(".item_id")
					.append(" not in (select item_id from ").append("B_SNAPSHOT_").append(masterRepositoryObj.getMasterRepository().getRepositoryId())
					.append(", B_CODE_SET_DETAIL where B_CODE_SET_DETAIL.CODE_SET_ID=")
					.append(searchConfigAttr.getBformatAttr().getBcodeSet().getCodeSetId())
					.append(" and B_CODE_SET_DETAIL.CODE=").append(formatAttrStr).append(")")
					.toString();
		} else if (searchType == -801) {
			// Type -801 matches codes owned by any group that the login belongs to.
			subSearchStr = new StringBuilder(String.valueOf(EPIMConstants.TABLE_ALIAS_SNAPSHOT)).append(masterRepositoryObj.getMasterRepository().getRepositoryId()).append(".item_id")
					.append(" in (select item_id from ").append("B_SNAPSHOT_").append(masterRepositoryObj.getMasterRepository().getRepositoryId())
					.append(", B_CODE_SET_DETAIL, B_GROUP,B_GROUP_USER, B_USER where B_CODE_SET_DETAIL.CODE_SET_ID=")
					.append(searchConfigAttr.getBformatAttr().getBcodeSet().getCodeSetId()).append(" and B_CODE_SET_DETAIL.CODE=").append(formatAttrStr)
					.append(" and B_CODE_SET_DETAIL.OWNER=B_GROUP.NAME ")
					.append("and B_GROUP.GROUP_ID=B_GROUP_USER.GROUP_ID and B_GROUP_USER.USER_ID=B_USER.USER_ID and B_USER.LOGIN=")
					.append('\'').append(userName).append('\'').append(" and B_CODE_SET_DETAIL.USER_GROUP_IND=").append(userType).append(")")
					.toString();
		}
		return subSearchStr;
	}
}
