package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;

/**
 * Builds SQL where-clause fragments for linked-item searches and for exact attribute matches in
 * Postgres, Oracle and SQL Server.
 */
public class RepositoryDataFacade extends BaseFacade {

/**
 * Returns null when there is no relationship, no join conditions, no child repositories or no join
 * text. Otherwise it returns an IN or NOT IN subquery over the snapshot tables.
 */
private String getWhereClauseForLinkedItemSearch(
			BtextSearchConfigAttr searchConfigAttr, int searchType,
			MasterRepositoryObject masterRepositoryObj, Bsession bsession) throws Exception
	{
		String subSearchStr = null;
		if(searchConfigAttr == null || searchConfigAttr.getBlinkRelationship() == null){
			return null;
		}
		RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
		BlinkRelationship linkRelationship =  repositoryLinkFacade.getLinkRelationship(searchConfigAttr.getBlinkRelationship().getLinkRelationshipId(),true,bsession);
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		if(linkJoinConditionSet == null || linkJoinConditionSet.size() == 0){
			return null;
		}
		if(linkRelationship.getBlinkChildRepositories() == null || linkRelationship.getBlinkChildRepositories().size() == 0){
			return null;
		}
		BmasterRepository linkedRepo = linkRelationship.getBmasterRepository();
		// When the relationship's own repository is the repository being searched, the linked side
		// is the first child repository; otherwise the relationship's repository is the linked
		// side.
		if(linkRelationship.getBmasterRepository().getRepositoryId().intValue() ==  masterRepositoryObj.getMasterRepository().getRepositoryId().intValue()){
			BlinkChildRepository childRepo = (BlinkChildRepository) linkRelationship.getBlinkChildRepositories().iterator().next();
			linkedRepo = childRepo.getBmasterRepository();
		}
		boolean isDamLink = false;
		if("3".equals(linkRelationship.getSubTypeCode())){
			isDamLink = true;
		}

		String joinCondition = "" ;
		for(BlinkJoinCondition linkJoinCondition:linkJoinConditionSet){
			if(isDamLink){

				// A non-VARCHAR parent compared with a VARCHAR child casts the parent to VARCHAR
				// of the child's size. For example, child size 40 gives "cast (F_12 as
				// VARCHAR(40)) = F_15". A null size gives a bare VARCHAR.
				if(linkJoinCondition.getBformatAttrByParentFormatAttrId() != null && !"VARCHAR".equals(linkJoinCondition.getBformatAttrByParentFormatAttrId().getDataType())){
					if("VARCHAR".equals(linkJoinCondition.getBformatAttrByChildFormatAttrId().getDataType())){
						String attrSize = linkJoinCondition.getBformatAttrByChildFormatAttrId().getAttributeSize() == null? "" : "("+linkJoinCondition.getBformatAttrByChildFormatAttrId().getAttributeSize()+")";

						if(attrSize != null){
							if(joinCondition.length() != 0){
								joinCondition = joinCondition + " and ";
							}
							joinCondition = joinCondition + "cast (" + "F_" + linkJoinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId() + " as "
							+ "VARCHAR" + attrSize + ") = " + "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();
						}
					}
					else{
						if(joinCondition.length() != 0){
							joinCondition = joinCondition + " and ";
						}
						// Here the child is cast to the parent's own data type instead.
						joinCondition = joinCondition + "F_" + linkJoinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId() + "= cast (" + "F_"
						+ linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId() + " as " + linkJoinCondition.getBformatAttrByParentFormatAttrId().getDataType()+")";
					}


				}
				else{
					if("VARCHAR".equals(linkJoinCondition.getBformatAttrByChildFormatAttrId().getDataType())){
						if(joinCondition.length() != 0){
							joinCondition = joinCondition + " and ";
						}
						if(linkJoinCondition.getBformatAttrByParentFormatAttrId() != null){
							joinCondition = joinCondition + "F_" + linkJoinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId() + "=" + "F_" +
							linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();
						}
						else{
							// With no parent attribute, the stored join value is compared as a
							// literal, and its single quotes are doubled: O'Neil becomes
							// 'O''Neil'.
							joinCondition = joinCondition + "'" + String.valueOf(linkJoinCondition.getJoinValue()).replace("'", "''") + "'=" + "F_" +
							linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();
						}

					}
					else{
						String attrSize = linkJoinCondition.getBformatAttrByParentFormatAttrId().getAttributeSize() == null? "" : "("+linkJoinCondition.getBformatAttrByParentFormatAttrId().getAttributeSize()+")";
						if(attrSize != null){
							if(joinCondition.length() != 0){
								joinCondition = joinCondition + " and ";
							}
							if(linkJoinCondition.getBformatAttrByParentFormatAttrId() != null){
							joinCondition = joinCondition + "F_" + linkJoinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId() + "= cast (" + "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId() + " as "
								+ "VARCHAR" + attrSize +")";
							}
							else{
								joinCondition = joinCondition + "'" + String.valueOf(linkJoinCondition.getJoinValue()).replace("'", "''") + "'= cast (" + "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId() + " as "
										+ "VARCHAR" + attrSize +")";
							}
						}
					}
				}
			}
			else{
				// For other link types, building each condition is left to getLinkJoinString, and
				// null results are skipped.
				String joinStr = getLinkJoinString(linkJoinCondition, null, null, true, bsession);
				if(joinStr != null){
					if(joinCondition.length() != 0){
						joinCondition = joinCondition + " and ";
					}
					joinCondition = joinCondition + joinStr;
				}
			}
		}
		if(isDamLink){
			// Link info must be present and valid or the search fails with a CatalogException. The
			// appended condition matches on the master repository id, not on the repository id
			// used for the table names.
			PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
			if(damInfo == null || !damInfo.isValid()){
				Object[] vargs = {};
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getDAMLinkInfo",vargs,bsession);
			}
			if(joinCondition.length() != 0){
				joinCondition = joinCondition + " and ";
			}
			joinCondition = joinCondition + damInfo.getDamLinkAttrFNameRepoId() + "=" + masterRepositoryObj.getMasterRepository().getMasterRepositoryId().longValue() + " ";
		}
		if(joinCondition == null || joinCondition.length() == 0){
			return null;
		}
		if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getDefaultValue() != null && searchConfigAttr.getDefaultValue().length() != 0){
			//Child Attribute Value condition
			joinCondition = joinCondition + " and " + "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId() + "=" + "'" + searchConfigAttr.getDefaultValue().replace("'", "''") + "'";
		}

		String notStr = "";
		// -701: linked items must not exist
		if(searchType == -701){
			notStr = "not";
		}
		// Result shape: "<alias><repoId>.item_id [not] in (select thisRepo.item_id from
		// B_SNAPSHOT_<repoId> thisRepo,B_SNAPSHOT_<linkedId> where <joins>". The closing
		// parenthesis is added only after the optional group-by.
		subSearchStr = EPIMConstants.TABLE_ALIAS_SNAPSHOT + masterRepositoryObj.getMasterRepository().getRepositoryId() +
		".item_id "+ notStr +" in (select thisRepo.item_id from "+ "B_SNAPSHOT_" + masterRepositoryObj.getMasterRepository().getRepositoryId()+ " thisRepo," +
				"B_SNAPSHOT_" + linkedRepo.getRepositoryId()+" where "+ joinCondition;

		Integer count = null;
		Integer countForGreaterThenEQCondition = null;
		//check if defaultValue has GE type condition and extact the value

		try{
			// A single default value is read either as a plain count or, when it contains "f", as
			// a lower bound with its last character dropped: "5f" gives 5 compared with >= by
			// default, "5" gives 5 compared with =. Text that does not parse, or a null default
			// value, throws inside this block and is swallowed, leaving both counts null so no
			// group-by clause is added.
			if(searchConfigAttr.getDefaultValue().contains("f")){
				countForGreaterThenEQCondition = Integer.valueOf(searchConfigAttr.getDefaultValue().substring(0, searchConfigAttr.getDefaultValue().length()-1));
				getLogger().log(Level.FINE, "countForGreaterThenEQCondition: "+countForGreaterThenEQCondition);
			}else{
				count = Integer.valueOf(searchConfigAttr.getDefaultValue());
				getLogger().log(Level.FINE, "count: "+count);
			}
		}catch (Exception e) {
			//ignore
		}

		// At most one of the two counts is set. The operator comes from the second default value
		// and passes through getComparisonOperator, so any unlisted text falls back to the default
		// operator.
		if(count != null){
			String op = searchConfigAttr.getDefaultValue2();
			if(op == null || op.trim().length() == 0){
				op = "=";//default to =
			}
			op = getComparisonOperator(op, "=");
			subSearchStr = subSearchStr +" group by thisRepo.item_id having count(*)"+ op +count;
		}

		if(countForGreaterThenEQCondition != null){
			String op = searchConfigAttr.getDefaultValue2();
			if(op == null || op.trim().length() == 0){
				op = ">=";
			}
			op = getComparisonOperator(op, ">=");

			subSearchStr = subSearchStr +" group by thisRepo.item_id having count(*)"+ op +countForGreaterThenEQCondition;
		}
		subSearchStr = subSearchStr + ")";
		getLogger().log(Level.FINE, "subSearchStr: "+subSearchStr);
		return subSearchStr;
	}

	/**
	 * Builds an xmlexists test on ATTR_DATA. Types 18 and 19 overwrite the caller's default value
	 * with blank. With a value, type 4 negates the match. Without one, 18 means missing or empty,
	 * 19 means present and non-empty, 1 means empty text, and any other type means non-empty text.
	 */
	private static String getWhereClauseForTextSearchExactMatchOnPostgres(BtextSearchConfigAttr searchConfigAttr, int searchType, boolean doTextMarkUp, HashMap<String, String> textMarkupExactSearchHash, Bsession bsession) throws Exception
	{
		String subSearchStr = null;

		if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null){
			switch(searchType){
			case 18:
			case 19:
				// force to blank
				searchConfigAttr.setDefaultValue("");
			}

			if(searchConfigAttr.getDefaultValue() != null && searchConfigAttr.getDefaultValue().length() != 0){

				subSearchStr = "xmlexists('/Item[" + getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage());

				if(searchType == 4){
					subSearchStr = "not " + subSearchStr;
				}
				String defaultValue = searchConfigAttr.getDefaultValue().trim();
				// Dynamic security filter values are resolved for the session. A null result
				// becomes an empty string, and a failure keeps the unresolved text.
				if(EPIMUtility.isValidDynamicItemSecurityFilterAttrValue(defaultValue)) {
					String originalDefaultValue = defaultValue;
					try {
						defaultValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(defaultValue, bsession, null);
						if(defaultValue == null) {
							defaultValue = "";
						}
					}catch (Exception e) {
						defaultValue = originalDefaultValue;
					}
				}
				// The value is XML-escaped first and then has its quotes doubled, because it sits
				// inside a single-quoted SQL string.
				subSearchStr = subSearchStr + "/text() = \""+ XMLUtils.parseString(defaultValue).replace("'", "''") +"\"] ' PASSING BY REF ATTR_DATA)";
			}
			else{
				subSearchStr = "xmlexists('/Item[" + getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage());
				switch(searchType)
				{
					case 18:
						String noChild = subSearchStr + "] ' PASSING BY REF ATTR_DATA)";
						noChild = "not " + noChild;
						String emptyText = subSearchStr + "/text() = \"\"] ' PASSING BY REF ATTR_DATA)";
						subSearchStr = "(" + noChild + " or " + emptyText + ")";
						break;
					case 19:
						String hasChild = subSearchStr + "] ' PASSING BY REF ATTR_DATA)";
						String notEmptyText = "not " + subSearchStr + "/text() = \"\"] ' PASSING BY REF ATTR_DATA)";
						subSearchStr = "(" + hasChild + " and " + notEmptyText + ")";
						break;
					case 1:
						subSearchStr = subSearchStr + "/text() = \"\"] ' PASSING BY REF ATTR_DATA)";
						break;
					default:
						subSearchStr = "not " + subSearchStr + "/text() = \"\"] ' PASSING BY REF ATTR_DATA)";
						break;
                }
			}
		}
		return subSearchStr;
	}

	/**
	 * Oracle text index form. Without a value, types 19 and 4 test that the path exists and all
	 * other types test that it is absent. When markup is on, the raw value is recorded under the
	 * F_ name.
	 */
	private static String getWhereClauseForTextSearchExactMatchOnOracle(BtextSearchConfigAttr searchConfigAttr, int searchType, boolean doTextMarkUp, HashMap<String, String> textMarkupExactSearchHash, Long repositoryId){
		String subSearchStr = null;

		if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null){
			switch(searchType){
			case 18:
			case 19:
				// force to blank
				searchConfigAttr.setDefaultValue("");
			}

			if(searchConfigAttr.getDefaultValue() != null && searchConfigAttr.getDefaultValue().length() != 0){
				if(searchType == 4){
					subSearchStr = "NOT ";
				}else{
					subSearchStr = "";
				}
				subSearchStr = subSearchStr + "CONTAINS(" + "ATTR_DATA"
				+ ", 'HASPATH (/" + "Item"+ "/" + "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId()+ "=\"" +
						getSearchValueForXMLSearch(searchConfigAttr.getDefaultValue()).replace("'", "''") + "\")' )>0";
				if(doTextMarkUp){
					textMarkupExactSearchHash.put("F_" + searchConfigAttr.getBformatAttr().getFormatAttrId(), searchConfigAttr.getDefaultValue());
				}
			}
			else{
				if(searchType == 19 || searchType == 4){
					subSearchStr = "";
				}else{
					subSearchStr = "NOT ";
				}
				subSearchStr = subSearchStr + "CONTAINS(" + "ATTR_DATA" + ", 'HASPATH (/" + "Item"+ "/" + "F_"
				+ searchConfigAttr.getBformatAttr().getFormatAttrId()+ ")' )>0";
			}
		}
		return subSearchStr;
	}

		/**
		 * Same type rules as the Postgres form, but it uses value() on the first matching node and
		 * exist()=0 or 1.
		 */
		private static String getWhereClauseForTextSearchExactMatchOnSQLServer(
			BtextSearchConfig textSearchConfig,
			BtextSearchConfigAttr searchConfigAttr, int searchType,
			boolean doTextMarkUp, HashMap<String, String> textMarkupExactSearchHash, Bsession bsession)
	throws Exception {
		String subSearchStr = null;

		if(searchConfigAttr.getBformatAttr() != null && searchConfigAttr.getBformatAttr().getFormatAttrId() != null){
			switch(searchType){
			case 18:
			case 19:
				// force to blank
				searchConfigAttr.setDefaultValue("");
			}

			//Relative date values are not supported for DATETIME, DATE or TIMESTAMP attributes
			if(searchConfigAttr.getBformatAttr().getDataType().equals("DATETIME")||
					searchConfigAttr.getBformatAttr().getDataType().equals("DATE")
					||searchConfigAttr.getBformatAttr().getDataType().equals("TIMESTAMP")){

				if(searchConfigAttr.getDefaultValue() != null && searchConfigAttr.getDefaultValue().length() != 0 && (
						searchConfigAttr.getDefaultValue().startsWith("today") ||
						searchConfigAttr.getDefaultValue().startsWith("yesterday") ||
						searchConfigAttr.getDefaultValue().startsWith("tomorrow")
						)
						){
					// The CatalogException carries the search configuration's name.
					Object[] vargs = {textSearchConfig.getName()};
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query.not.supported", vargs,bsession);
				}

			}

			if(searchConfigAttr.getDefaultValue() != null && searchConfigAttr.getDefaultValue().length() != 0){

				subSearchStr = "ATTR_DATA.value('(/Item/"+ getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage())  + ")[1]', 'varchar(max)')";

				if(searchType == 4){
					subSearchStr = subSearchStr + "<>";

				}else{
					subSearchStr = subSearchStr + "=";
				}
				String defaultValue = searchConfigAttr.getDefaultValue().trim();
				if(EPIMUtility.isValidDynamicItemSecurityFilterAttrValue(defaultValue)) {
					String originalDefaultValue = defaultValue;
					try {
						defaultValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(defaultValue, bsession, null);
						if(defaultValue == null) {
							defaultValue = "";
						}
					}catch (Exception e) {
						defaultValue = originalDefaultValue;
					}
				}
				subSearchStr = subSearchStr +"'"+ XMLUtils.parseString(defaultValue).replace("'", "''") + "'";
			}
			else{
				subSearchStr = "ATTR_DATA.exist('/Item/" + getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage()) + "')=";
				switch(searchType)
				{
					case 18:
						subSearchStr = subSearchStr + "0";
						String emptyText= "ATTR_DATA.value('(/Item/"+ getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage())  + ")[1]', 'varchar(max)')=''";
						subSearchStr = "(" + subSearchStr + " or " + emptyText + ")";
						break;
					case 19:
						subSearchStr = subSearchStr + "1";
						String notEmptyText = "ATTR_DATA.value('(/Item/"+ getFNameWithLangTag(searchConfigAttr.getBformatAttr(), searchConfigAttr.getBlanguage())  + ")[1]', 'varchar(max)')<>''";
						subSearchStr = "(" + subSearchStr + " and " + notEmptyText + ")";
						break;
					case 1:
						subSearchStr = subSearchStr + "0";
						break;
					default:
						subSearchStr = subSearchStr + "1";
						break;
                }
			}
		}

		return subSearchStr;
	}

	/**
	 * Null or empty input is returned unchanged; anything else is XML-escaped.
	 */
	private static String getSearchValueForXMLSearch(String inputSearchStr){
		if(inputSearchStr == null || inputSearchStr.length() == 0){
			return inputSearchStr;
		}

		String searchValue = XMLUtils.parseString(inputSearchStr);

		return searchValue;
	}

	/**
	 * Only the listed operators pass, after trimming. Null or any other text yields defaultOp, so
	 * no arbitrary text reaches the having clause.
	 */
	private static String getComparisonOperator(String op, String defaultOp){
		if(op == null){
			return defaultOp;
		}
		String trimmedOp = op.trim();
		switch(trimmedOp){
			case "=":
			case "<>":
			case "!=":
			case "<":
			case "<=":
			case ">":
			case ">=":
				return trimmedOp;
			default:
				return defaultOp;
		}
	}

}
