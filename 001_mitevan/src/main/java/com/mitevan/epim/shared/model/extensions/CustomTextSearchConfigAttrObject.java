/*
 * Builds, for one text search configuration attribute, the data a search form shows for it: a
 * display name, a label for where the attribute comes from, a default search value, a set of
 * field-kind flags and the list of search operators to offer. The constructor does all of the
 * work. It resolves the repository behind the attribute (directly, through a link relationship, or
 * none for a profile) and reads that repository's attribute mappings to decide whether the
 * attribute is relationally searchable. It then picks operator lists by attribute kind from
 * private builders, most of which build their list once in a field and return it on later calls.
 * For code set attributes it also loads the code set details to tell a normal code set from a
 * large one.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.struts.util.LabelValueBean;

/**
 * The no-argument constructor leaves every flag at its field default and textSearchOpList null;
 * only the two-argument constructor fills the operator list, names and flags.
 */
public class CustomTextSearchConfigAttrObject {

protected static EnvironmentManager env = EnvironmentManager
		.getInstance();

private BtextSearchConfigAttr textSearchConfigAttr = null;
private boolean isRelational = false;
private boolean isAnyFormatAttr = false;
private boolean isBooleanField = false;
private boolean isDateField = false;
private boolean betweenOperatorEnabledInd = false;
/**
 * Starts true and is cleared only for item state or any-attribute entries, and for format
 * attributes whose repository mapping is searchable and passes the language check.
 */
private boolean isSlowSearchField = true;
private boolean isNormalCodeSetField = false;
private boolean isLargeCodeSetField = false;
private boolean isHierarchyField = false;
private boolean isTimeStampField = false;

/**
 * Read once when the class loads, with 1500 as the default; a setting that is not an integer makes
 * Integer.parseInt throw during class initialisation. A code set with more details than this is
 * flagged as large and its details are not kept.
 */
private static int CODESET_SEARCH_THRESHOLD = Integer.parseInt(env.getConfig("repository.editor.item.codesetdetailsearch.threshold", "1500"));;

// text search op list
private ArrayList<LabelValueBean> textSearchOpList = null;

private String attrSource = "";
private String formatAttrName = "";
private String searchValue = null;
/**
 * Set only for the timestamp item state columns, and only when the default value contains a space
 * after its first character.
 */
private String timeValue = null;

private ArrayList<LabelValueBean> itemEqualNotEqualSearchOpList = null; // =, <>
private ArrayList<LabelValueBean> itemSearchOpList = null; // =, <>, >, >=, <, <=, between, isempty, isnotempty
private ArrayList<LabelValueBean> itemStringSearchOpList = null; // =, <>, begin with, end with, contain
private ArrayList<LabelValueBean> itemTextSearchOpList = null; // keyword, exact match
private ArrayList<LabelValueBean> itemCodeSetSearchOpList = null; // include children
private ArrayList<LabelValueBean> itemTrueFalseOpList = null;
private ArrayList<LabelValueBean> itemCreatedOrUpdatedByOpList = null;
private ArrayList<LabelValueBean> itemIsEmptySearchOpList = null; // is empty, is not empty
/**
 * Filled only for non-hierarchical code sets whose detail count does not exceed
 * CODESET_SEARCH_THRESHOLD.
 */
private ArrayList<BcodeSetDetail> codeSetDetailList = null;

private ArrayList<LabelValueBean> itemAnyAttrTextSearchOpList;

private ArrayList<LabelValueBean> itemTaxonomySearchOpList = null; // invalid code

/**
 * The repository facade supplies the master repository whose attribute mappings decide relational
 * searchability; the profile facade at the next field supplies code set details.
 */
private RepositoryFacade rf = RepositoryFacade.getInstance();

private ProfileFacade pf = ProfileFacade.getInstance();

public CustomTextSearchConfigAttrObject(){
	
}

/**
 * The constructor works in three steps: it resolves the source repository and the attrSource
 * label, it decides whether the attribute is relationally searchable, and it then fills
 * textSearchOpList and the field-kind flags. A format attribute of null means an item state column
 * or an any-attribute entry.
 */
public CustomTextSearchConfigAttrObject(BtextSearchConfigAttr searchConfigAttr, Bsession session) throws CatalogException{
	// Item state columns are stored as numbers on the config attribute; this list is searched
	// later to turn that number into a display name.
	ArrayList<BformatAttr> itemStatesAttrList = RepositoryDataFacade.getNewInstance().getItemStateFormatAttrList();
	// Keyed by repository id so a repository is fetched through the facade at most once within
	// this constructor.
	HashMap<Long, MasterRepositoryObject> attrMappingHash = new HashMap<Long, MasterRepositoryObject>();
	this.textSearchConfigAttr = searchConfigAttr;
	BformatAttr formatAttr = searchConfigAttr.getBformatAttr();
	
	// Localised "Any" label as the default name; it is replaced when an item state column or a
	// format attribute supplies a real name.
	formatAttrName = EnvironmentManager.getInstance().getMessageByLocale("textSearchConfigAttrSelect.anyFormatAttr.name", session, "Any" );
	// Name of the repository that owns the search config; it stays empty when the config or its
	// repository is missing, which makes the link comparison below fall to the parent branch.
	String currentRepName = ""; // who owns this textsearch
	if(searchConfigAttr.getBtextSearchConfig()!=null){
		if(searchConfigAttr.getBtextSearchConfig().getBmasterRepository()!=null){
			currentRepName = searchConfigAttr.getBtextSearchConfig().getBmasterRepository().getName();
		}
	}
	this.textSearchOpList = new ArrayList<LabelValueBean>();
	// determine whether the format attribute is a link relationship, parent child, and build attr source list
	BmasterRepository curRepo = null;
	// With a link relationship the label takes the form "relationship : repository", and curRepo
	// becomes the repository on the other side of the link.
	if(searchConfigAttr.getBlinkRelationship()!=null){
		BlinkRelationship linkRelationship = searchConfigAttr.getBlinkRelationship();

		attrSource = linkRelationship.getName();
		attrSource = attrSource + " : ";
		
		String linkRelationshipRepName = linkRelationship.getBmasterRepository().getName();
		// If the relationship belongs to the owning repository, the attribute comes from the child
		// side. For example, link "L" owned by "R" with child repository "C", and a search owned
		// by "R", gives attrSource "L : C" and curRepo C.
		if(currentRepName.equals(linkRelationshipRepName)){
			// child
			
			List<BlinkChildRepository> childRepositoryList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, session);
			Iterator<BlinkChildRepository> childRepositoryIter = childRepositoryList.iterator();
			// Only the first child repository is used. With no children the label stays "L : " and
			// curRepo stays null, so no mapping lookup or code set detail load happens later.
			if(childRepositoryIter.hasNext()){
				BlinkChildRepository childRepository = childRepositoryIter.next();
				attrSource += childRepository.getBmasterRepository().getName();
				curRepo = childRepository.getBmasterRepository();
			}
		}else{
			// parent
			attrSource += (linkRelationshipRepName);
			// Parent side: the relationship's own repository is the source, giving a label such as
			// "L : P".
			curRepo = linkRelationship.getBmasterRepository();
		}
	}else{
		// Without a link the owning repository is the source; a profile-owned config only gets the
		// profile name as label and leaves curRepo null.
		if(searchConfigAttr.getBtextSearchConfig().getBmasterRepository()!=null){
			// this repository
			attrSource = currentRepName;
			curRepo = searchConfigAttr.getBtextSearchConfig().getBmasterRepository();
		}else if(searchConfigAttr.getBtextSearchConfig().getBprofile()!=null){
			// profile
			attrSource = searchConfigAttr.getBtextSearchConfig().getBprofile().getName();
		}else{
			attrSource = "Unknown";
		}
	}
	MasterRepositoryObject masterRepoObj = null;
	// A null curRepo (profile config, unknown owner, or a link without children) leaves
	// masterRepoObj null, so the attribute can never be relationally searchable.
	if(curRepo!=null){
		masterRepoObj=attrMappingHash.get(curRepo.getRepositoryId());
		if(masterRepoObj==null){
			masterRepoObj = rf.getMasterRepository(curRepo.getRepositoryId(), session);	
			attrMappingHash.put(curRepo.getRepositoryId(), masterRepoObj);
		}
	}
	// The default value may be null here; it is normalised to an empty string at the end of the
	// constructor.
	searchValue = searchConfigAttr.getDefaultValue();
	// determine field property
	boolean relationalSearchable = false;
	if(formatAttr==null){
		isSlowSearchField = false;  // any attr
		// A null or -1 item state column marks an any-attribute entry rather than an item state
		// field.
		Long itemStateColumn = searchConfigAttr.getItemStateColumn();
		if(itemStateColumn!=null && itemStateColumn.intValue()!=-1){
			// Created-by and updated-by columns offer only the "=" operator.
			if(itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_CREATED_BY || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_ATTR_LAST_UPDATE_BY || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_LAST_UPDATE_BY){
				// created by, updated by
				this.textSearchOpList.addAll(getCreatedOrUpdatedByOpList());
			}else if(itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_1 || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_2 || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_3 || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_4 || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_HAS_ERROR_IND_5 || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_OVERALL_ERROR_IND){
				// error, error severity
				isBooleanField = true;
				// Error indicator columns are boolean fields whose options are severity choices
				// rather than operators.
				this.textSearchOpList.addAll(getItemErrorOpList());
			}else if(itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_RECORD_STATE){
				// record state
				isBooleanField = true;
				this.textSearchOpList.addAll(getRecordStateOpList());
			}else if(itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_IS_DUPLICATE){
				// true / false state
				isBooleanField = true;
				this.textSearchOpList.addAll(getItemTrueFalseOpList());
			}else if(itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_CREATION_DATETIME || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_LAST_UPDATE_DATETIME || itemStateColumn.intValue()==EPIMConstants.TEXT_SEARCH_ITEM_ATTR_LAST_UPDATE_DATETIME){
				// timestamp
				isDateField = true;
				// Date item state columns get the comparison list with Between added.
				this.textSearchOpList.addAll(getItemStatusSearchOpList(isDateField));
				
				// parse the time
				if(searchValue!=null){
					// A stored default of the form "X Y" is split at the first space. For a value
					// whose first space is at index 10, searchValue keeps characters 0 to 9 and
					// timeValue takes everything from index 11. A space at index 0 is not split.
					int spaceIndex = searchValue.indexOf(" ");
					if(spaceIndex>0){
						timeValue = searchValue.substring(spaceIndex+1);
						searchValue = searchValue.substring(0, spaceIndex);
					}
				}
			}else{
				// Other item state columns get the comparison list without Between. The isDate
				// argument only matters the first time that list is built on this instance.
				this.textSearchOpList.addAll(getItemStatusSearchOpList(false));
			}
		}else{
			isAnyFormatAttr = true;
			// Any-attribute entries offer only Keyword, and their name stays the localised "Any".
			this.textSearchOpList.addAll(getItemAnyAttrTextSearchOpList());
		}
		if(!isAnyFormatAttr){
			// Finds the item state attribute whose id equals the column number and uses its name.
			// If none matches, the name stays "Any".
			Iterator<BformatAttr> i = itemStatesAttrList.iterator();
			while(i.hasNext()){
				BformatAttr stateFormatAttr = i.next();
				if(itemStateColumn!=null && (stateFormatAttr.getFormatAttrId().intValue() == itemStateColumn.intValue())){
					
					formatAttrName = stateFormatAttr.getName();
					break;
				}
			}
		}
	}else{
		// Finds the mapping for this format attribute by id. The first match decides
		// searchability, and the loop stops there whether or not that mapping is searchable.
		if(masterRepoObj!=null){
			List<BrepositoryFmtAttrMapping> mappingList = masterRepoObj.getRepositoryFmtAttrMappingList();
			if(mappingList!=null){
				Iterator<BrepositoryFmtAttrMapping> mapIter = mappingList.iterator();
				while(mapIter.hasNext()){
					BrepositoryFmtAttrMapping mapping = mapIter.next();
					if(mapping.getBformatAttr().getFormatAttrId().intValue() == formatAttr.getFormatAttrId().intValue()){
						// The attribute is relationally searchable only when its mapping's
						// searchable indicator is exactly 1. A null indicator counts as not
						// searchable.
						if(mapping.getSearchableInd()!=null && mapping.getSearchableInd().longValue()==1){
							boolean LangPass = true;
							// No language on the config attribute passes. The default language
							// passes. Any other language passes only when the repository's
							// snapshot language indicator is 1.
							if(searchConfigAttr.getBlanguage()!=null){ // language given
								
								if(searchConfigAttr.getBlanguage().getDefaultInd()!=null && searchConfigAttr.getBlanguage().getDefaultInd().longValue()==1){
									LangPass = true;
								}else{
									if(masterRepoObj.getMasterRepository().getSnapshotLangInd()!=null && masterRepoObj.getMasterRepository().getSnapshotLangInd().longValue()==1){
										// snapshot lang is true 
										LangPass = true;
									}else{
										LangPass = false;
									}
								}
							}
							if(LangPass){
								relationalSearchable = true;	
								isSlowSearchField = false;
							}
						}
						break;
					}
				}
			}
		}
		// From here on a real format attribute always supplies the display name.
		formatAttrName = formatAttr.getName();
		if(formatAttr.getBcodeSet()!=null){
			// then it is codeset
			if(relationalSearchable){
				// Relationally searchable code sets offer the string operators, then Invalid Code,
				// then IN with value 20.
				this.textSearchOpList.addAll(getItemStringSearchOpList());
				this.textSearchOpList.addAll(getItemTaxonomySearchOpList());
				this.textSearchOpList.add(new LabelValueBean("IN", String.valueOf(20)));
			}else{
				BcodeSet codeSet = formatAttr.getBcodeSet();
				// Non-relational code sets whose type has hierarchy indicator 1 or 3 also get
				// Include Children, placed before Keyword and Exact Match.
				if(codeSet.getBcodeSetType()!=null && codeSet.getBcodeSetType().getHierarchyInd()!=null &&
						(codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3 )){
					this.textSearchOpList.addAll(getItemCodeSetSearchOpList()); // any levels
				}
				this.textSearchOpList.addAll(getItemTextSearchOpList());
			}
			// Is Empty and Is Not Empty are appended for every code set attribute, whichever
			// branch chose the operators above.
			this.textSearchOpList.addAll(getIsEmptySearchOpList());
			this.isNormalCodeSetField = true; // by default
			BcodeSet codeSet = formatAttr.getBcodeSet();
			BcodeSetType codeSetType = codeSet.getBcodeSetType();
			Long codeSetId = codeSet.getCodeSetId();
			// Hierarchical code sets (indicator 1 or 3) are flagged and skip loading their
			// details.
			if(codeSetType!=null && codeSetType.getHierarchyInd()!=null	&& (codeSetType.getHierarchyInd().intValue() == 1 || codeSetType.getHierarchyInd().intValue() == 3)){
				this.isHierarchyField = true;
			}else{
				// normal code set
				OrderedHashMap<String, BcodeSetDetail> details = getCodeSetMap(codeSetId, curRepo, false, session);
				// With the default threshold of 1500, a code set with 1600 details is flagged as
				// large and its details are dropped. One with exactly 1500 details keeps them in
				// codeSetDetailList. When the details are null (no repository or a load error),
				// the list stays null.
				if(details!=null && details.getOrderedValueList().size() > CustomTextSearchConfigAttrObject.CODESET_SEARCH_THRESHOLD){
					this.isLargeCodeSetField = true;
				}else{
					this.isNormalCodeSetField = true;
					codeSetDetailList = (details!=null) ? details.getOrderedValueList() : null;
				}
			}
		}else{
			// non code set
			
			if(relationalSearchable){
				// let's determine whether it is number or not
				if(formatAttr.getDataType().equalsIgnoreCase("VARCHAR")){
					// Relational non-code-set attributes are dispatched on data type, compared
					// case-insensitively: VARCHAR gets string operators, BOOLEAN gets Is True and
					// Is False, and number-like types get comparisons with Between.
					this.textSearchOpList.addAll(getItemStringSearchOpList());
				}else if(formatAttr.getDataType().equalsIgnoreCase("BOOLEAN")){
					this.textSearchOpList.addAll(getItemBooleanSearchOpList());
				}else{
					// check whether the data type is number
					betweenOperatorEnabledInd = isNumberType(formatAttr.getDataType());
					// isNumberType also accepts date and time types, so those get Between too, and
					// this result becomes the between flag.
					if(betweenOperatorEnabledInd){
						// show number op list
						this.textSearchOpList.addAll(getItemNumberSearchOpList());
					}else{
						// unsupported data type
						this.textSearchOpList = new ArrayList<LabelValueBean>();
					}
				}
				// IN with value 20 is appended for every relational non-code-set attribute. An
				// unsupported data type therefore ends with IN followed by the empty checks.
				this.textSearchOpList.add(new LabelValueBean("IN", String.valueOf(20)));
			}else{
				// Non-relational attributes offer Keyword and Exact Match.
				this.textSearchOpList = getItemTextSearchOpList();
			}
			
			// Every non-code-set attribute gets Is Empty and Is Not Empty at the end of its list.
			this.textSearchOpList.addAll(getIsEmptySearchOpList());
		}
	}
	
	if(this.textSearchOpList==null){
		this.textSearchOpList.addAll(getItemCodeSetSearchOpList());
	}
	// After construction searchValue is never null, so callers can show it without a null check.
	if(searchValue==null){
		searchValue = "";
	}
}

/**
 * Returns the code set details keyed by string through the profile facade. The result is null when
 * curRepo is null or when the facade throws CatalogException, and callers must handle that null.
 * The refresh flag is passed straight to the facade.
 */
public OrderedHashMap<String, BcodeSetDetail> getCodeSetMap(Long codeSetId, BmasterRepository curRepo, boolean refresh, Bsession curSession){
	OrderedHashMap<String, BcodeSetDetail> validCodes = null;
	if(curRepo!=null){
		try {
			validCodes = pf.getCodeSetDetailMap(codeSetId, refresh, curSession);
		} catch (CatalogException e) {
		}
	}
	return validCodes;
}

/**
 * Null or empty types return false. Otherwise the match is case-insensitive against seven names
 * that include DATE, DATETIME and TIMESTAMP, so "integer" and "Timestamp" both return true.
 */
private static boolean isNumberType(String attrDataType){
	if(attrDataType==null || attrDataType.equals("")){
		return false;
	}
	if(attrDataType.equalsIgnoreCase("INTEGER") || attrDataType.equalsIgnoreCase("DECIMAL")
			|| attrDataType.equalsIgnoreCase("DATE") || attrDataType.equalsIgnoreCase("DATETIME")
			|| attrDataType.equalsIgnoreCase("TIMESTAMP") || attrDataType.equalsIgnoreCase("BIGINT") || attrDataType.equalsIgnoreCase("CURRENCY")){
		return true;
	} else{
		return false;
	}
}

//  =, <>
private ArrayList<LabelValueBean> getItemEqualNotEqualSearchOpList(){
	// Built on first call and cached in its field; later calls return the same list instance.
	if(itemEqualNotEqualSearchOpList==null){
		itemEqualNotEqualSearchOpList = new ArrayList<LabelValueBean>();
		itemEqualNotEqualSearchOpList.add(new LabelValueBean("=", String.valueOf(10)));
		itemEqualNotEqualSearchOpList.add(new LabelValueBean("<>", String.valueOf(11)));
	}
	return itemEqualNotEqualSearchOpList;
}

// =, <>, >, >=, <, <=, between (dates only), is empty, is not empty
private ArrayList<LabelValueBean> getItemStatusSearchOpList(boolean isDate){
	// Built once per instance, so the isDate value on the first call fixes whether Between (value
	// 22) is included for all later calls.
	if(itemSearchOpList==null){
		itemSearchOpList = new ArrayList<LabelValueBean>();
		itemSearchOpList.add(new LabelValueBean("=", String.valueOf(10)));
		itemSearchOpList.add(new LabelValueBean("<>", String.valueOf(11)));
		itemSearchOpList.add(new LabelValueBean(">", String.valueOf(12)));
		itemSearchOpList.add(new LabelValueBean(">=", String.valueOf(13)));
		itemSearchOpList.add(new LabelValueBean("<", String.valueOf(14)));
		itemSearchOpList.add(new LabelValueBean("<=", String.valueOf(15)));
		if(isDate){
			// The localised labels here and below pass a null session to getMessageByLocale, with
			// the English text as the fallback.
			itemSearchOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.between", null, "Between" ), String.valueOf(22)));
		}
		itemSearchOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.isEmpty", null, "Is Empty" ), String.valueOf(18)));
        itemSearchOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.isNotEmpty", null, "Is Not Empty" ), String.valueOf(19)));
	}
	return itemSearchOpList;
}

/**
 * Option values are "1" and "0" rather than operator codes.
 */
private ArrayList<LabelValueBean> getItemTrueFalseOpList(){
	if(itemTrueFalseOpList==null){
		itemTrueFalseOpList = new ArrayList<LabelValueBean>();
		itemTrueFalseOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.true", null, "Is True" ), "1"));
		itemTrueFalseOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.false", null, "Is False" ), "0"));
	}
	return itemTrueFalseOpList;
}

/**
 * Caches its six severity options in itemTrueFalseOpList, the same field that
 * getItemTrueFalseOpList and getRecordStateOpList check before building their own options.
 */
private ArrayList<LabelValueBean> getItemErrorOpList(){
	if(itemTrueFalseOpList==null){
		itemTrueFalseOpList = new ArrayList<LabelValueBean>();
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("rule.severity.no.error", null, "No Error" ), String.valueOf(0)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("rule.severity.unknown", null, "Not validated" ), String.valueOf(2)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("rule.severity.warning", null, "Warning" ), String.valueOf(1)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("rule.severity.severe", null, "Severe" ), String.valueOf(3)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("rule.severity.anyErrors", null, "Any Errors (Including Unknown)" ), String.valueOf(101)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("rule.severity.anyErrorsWarningSevere", null, "Warning or Severe Errors" ), String.valueOf(102)));
	}
	return itemTrueFalseOpList;
}

/**
 * Caches its four record state options in itemTrueFalseOpList, the field it shares with the
 * true/false and error option builders.
 */
private ArrayList<LabelValueBean> getRecordStateOpList(){
	if(itemTrueFalseOpList==null){
		itemTrueFalseOpList = new ArrayList<LabelValueBean>();
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.recordStateType.option.notInProduction", null, "Not In Production" ), String.valueOf(50)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.recordStateType.option.new", null, "New and Not In Production" ), String.valueOf(53)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.recordStateType.option.inSync", null, "In Sync with Production" ), String.valueOf(51)));
		itemTrueFalseOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.recordStateType.option.changed", null, "Changed From Production" ), String.valueOf(52)));
	}
	return itemTrueFalseOpList;
}

/**
 * Holds only "=" with value 10.
 */
private ArrayList<LabelValueBean> getCreatedOrUpdatedByOpList(){
	if(itemCreatedOrUpdatedByOpList==null){
		itemCreatedOrUpdatedByOpList = new ArrayList<LabelValueBean>();
		itemCreatedOrUpdatedByOpList.add(new LabelValueBean("=", String.valueOf(10)));
	}
	return itemCreatedOrUpdatedByOpList;
}

/**
 * Public, and returns the cached list itself, so anything a caller adds to the result is also seen
 * by later calls on this instance.
 */
public ArrayList<LabelValueBean> getItemTextSearchOpList(){
	if(itemTextSearchOpList==null){
		itemTextSearchOpList = new ArrayList<LabelValueBean>();
		itemTextSearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.keyword", null, "Keyword" ), String.valueOf(0)));
		itemTextSearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.exactMatch", null, "Exact Match" ), String.valueOf(1)));
	}
	return itemTextSearchOpList;
}

// any attr op list
private ArrayList<LabelValueBean> getItemAnyAttrTextSearchOpList(){
	// Offers only Keyword, with value 0, the same label and value as the first entry of the text
	// search list.
	if(itemAnyAttrTextSearchOpList==null){
		itemAnyAttrTextSearchOpList = new ArrayList<LabelValueBean>();
		itemAnyAttrTextSearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.keyword", null, "Keyword" ), String.valueOf(0)));
	}
	return itemAnyAttrTextSearchOpList;
}

// =, <>, begin with, end with, contain
private ArrayList<LabelValueBean> getItemStringSearchOpList(){
	// The Begin With, End With and Contains labels are fixed English strings, unlike the localised
	// labels in the other builders.
	if(itemStringSearchOpList==null){
		itemStringSearchOpList = new ArrayList<LabelValueBean>();
		itemStringSearchOpList.add(new LabelValueBean("=", String.valueOf(10)));
		itemStringSearchOpList.add(new LabelValueBean("<>", String.valueOf(11)));
		itemStringSearchOpList.add(new LabelValueBean("Begin With", String.valueOf(25)));
		itemStringSearchOpList.add(new LabelValueBean("End With", String.valueOf(26)));
		itemStringSearchOpList.add(new LabelValueBean("Contains", String.valueOf(16)));
	}
	return itemStringSearchOpList;
}

private ArrayList<LabelValueBean> getItemTaxonomySearchOpList(){
	// Holds one option, Invalid Code, with value -810.
	if(itemTaxonomySearchOpList == null){
		itemTaxonomySearchOpList = new ArrayList<LabelValueBean>();
		
		itemTaxonomySearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.invalidCode", null, "Invalid Code" ), String.valueOf(-810)));
	}
	return itemTaxonomySearchOpList;
}

// is empty, is not empty
private ArrayList<LabelValueBean> getIsEmptySearchOpList(){
	// Same labels and values (18 and 19) as the last two entries of the item status list.
	if(itemIsEmptySearchOpList==null){
		itemIsEmptySearchOpList = new ArrayList<LabelValueBean>();
		itemIsEmptySearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.isEmpty", null, "Is Empty" ), String.valueOf(18)));
        itemIsEmptySearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.isNotEmpty", null, "Is Not Empty" ), String.valueOf(19)));
	}
	return itemIsEmptySearchOpList;
}

// include children
private ArrayList<LabelValueBean> getItemCodeSetSearchOpList(){
	// Holds one option, Include Children, with value 3.
	if(itemCodeSetSearchOpList==null){
		itemCodeSetSearchOpList = new ArrayList<LabelValueBean>();
		itemCodeSetSearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.includeChildren", null, "Include Children" ), String.valueOf(3)));
	}
	return itemCodeSetSearchOpList;
}

// =, <>, >, >=, <, <=, between
private static ArrayList<LabelValueBean> getItemNumberSearchOpList(){
	// Static and uncached: each call returns a new list, unlike the instance builders above.
	ArrayList<LabelValueBean> itemNumberSearchOpList = new ArrayList<LabelValueBean>();
	itemNumberSearchOpList.add(new LabelValueBean("=", String.valueOf(10)));
	itemNumberSearchOpList.add(new LabelValueBean("<>", String.valueOf(11)));
	itemNumberSearchOpList.add(new LabelValueBean(">", String.valueOf(12)));
	itemNumberSearchOpList.add(new LabelValueBean(">=", String.valueOf(13)));
	itemNumberSearchOpList.add(new LabelValueBean("<", String.valueOf(14)));
	itemNumberSearchOpList.add(new LabelValueBean("<=", String.valueOf(15)));
	itemNumberSearchOpList.add(new LabelValueBean( EnvironmentManager.getInstance().getMessageByLocale("textSearchConfig.searchType.option.between", null, "between" ), String.valueOf(22)));
	
	return itemNumberSearchOpList;
}

// is true, is false
private static ArrayList<LabelValueBean> getItemBooleanSearchOpList(){
	// Static and uncached. Its values 23 and 24 differ from the "1" and "0" used by the item
	// true/false options.
	ArrayList<LabelValueBean> itemBooleanSearchOpList = new ArrayList<LabelValueBean>();
	itemBooleanSearchOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.true", null, "Is True" ), 		String.valueOf(23)));
	itemBooleanSearchOpList.add(new LabelValueBean(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.false", null, "Is False" ), String.valueOf(24)));
	
	return itemBooleanSearchOpList;
}

/**
 * True only for relationally searchable, non-code-set attributes whose data type passes
 * isNumberType.
 */
public boolean isBetweenOperatorEnabledInd() {
	return betweenOperatorEnabledInd;
}

public void setBetweenOperatorEnabledInd(boolean betweenOperatorEnabledInd) {
	this.betweenOperatorEnabledInd = betweenOperatorEnabledInd;
}

public BtextSearchConfigAttr getTextSearchConfigAttr() {
	return textSearchConfigAttr;
}
public void setTextSearchConfigAttr(BtextSearchConfigAttr textSearchConfigAttr) {
	this.textSearchConfigAttr = textSearchConfigAttr;
}
/**
 * The constructor never sets this flag, so it stays false unless the setter is called.
 */
public boolean isRelational() {
	return isRelational;
}
public void setRelational(boolean isRelational) {
	this.isRelational = isRelational;
}
public boolean isAnyFormatAttr() {
	return isAnyFormatAttr;
}
public void setAnyFormatAttr(boolean isAnyFormatAttr) {
	this.isAnyFormatAttr = isAnyFormatAttr;
}
public boolean isBooleanField() {
	return isBooleanField;
}
public void setBooleanField(boolean isBooleanField) {
	this.isBooleanField = isBooleanField;
}
public boolean isDateField() {
	return isDateField;
}
public void setDateField(boolean isDateField) {
	this.isDateField = isDateField;
}
/**
 * Holds the operators in the order they were appended, and code set entries end with the empty
 * checks. It is null only for an instance made with the no-argument constructor.
 */
public ArrayList<LabelValueBean> getTextSearchOpList() {
	return textSearchOpList;
}
public void setTextSearchOpList(ArrayList<LabelValueBean> textSearchOpList) {
	this.textSearchOpList = textSearchOpList;
}
public String getAttrSource() {
	return attrSource;
}
public void setAttrSource(String attrSource) {
	this.attrSource = attrSource;
}

public String getFormatAttrName() {
	return formatAttrName;
}

public void setFormatAttrName(String formatAttrName) {
	this.formatAttrName = formatAttrName;
}

/**
 * After the two-argument constructor this holds the date part for timestamp item state columns and
 * the whole default value otherwise.
 */
public String getSearchValue() {
	return searchValue;
}

public void setSearchValue(String searchValue) {
	this.searchValue = searchValue;
}

/**
 * Null unless the timestamp split in the constructor found a space after the first character.
 */
public String getTimeValue() {
	return timeValue;
}

public void setTimeValue(String timeValue) {
	this.timeValue = timeValue;
}

public ArrayList<LabelValueBean> getItemSearchOpList() {
	return itemSearchOpList;
}

public void setItemSearchOpList(ArrayList<LabelValueBean> itemSearchOpList) {
	this.itemSearchOpList = itemSearchOpList;
}

public ArrayList<LabelValueBean> getItemIsEmptySearchOpList() {
	return itemIsEmptySearchOpList;
}

public void setItemIsEmptySearchOpList(
		ArrayList<LabelValueBean> itemIsEmptySearchOpList) {
	this.itemIsEmptySearchOpList = itemIsEmptySearchOpList;
}

public void setItemEqualNotEqualSearchOpList(
		ArrayList<LabelValueBean> itemEqualNotEqualSearchOpList) {
	this.itemEqualNotEqualSearchOpList = itemEqualNotEqualSearchOpList;
}

public void setItemStringSearchOpList(
		ArrayList<LabelValueBean> itemStringSearchOpList) {
	this.itemStringSearchOpList = itemStringSearchOpList;
}

public void setItemTextSearchOpList(
		ArrayList<LabelValueBean> itemTextSearchOpList) {
	this.itemTextSearchOpList = itemTextSearchOpList;
}

public void setItemCodeSetSearchOpList(
		ArrayList<LabelValueBean> itemCodeSetSearchOpList) {
	this.itemCodeSetSearchOpList = itemCodeSetSearchOpList;
}

public void setItemTrueFalseOpList(ArrayList<LabelValueBean> itemTrueFalseOpList) {
	this.itemTrueFalseOpList = itemTrueFalseOpList;
}

public void setCreatedOrUpdatedByOpList(
		ArrayList<LabelValueBean> list) {
	this.itemCreatedOrUpdatedByOpList = list;
}

/**
 * False for fields served by relational or item state search, and true for the rest.
 */
public boolean isSlowSearchField() {
	return isSlowSearchField;
}

public void setSlowSearchField(boolean isSlowSearchField) {
	this.isSlowSearchField = isSlowSearchField;
}

public boolean isNormalCodeSetField() {
	return isNormalCodeSetField;
}

public void setNormalCodeSetField(boolean isNormalCodeSetField) {
	this.isNormalCodeSetField = isNormalCodeSetField;
}

/**
 * A code set can be flagged large while the normal code set flag is also true, so callers should
 * check this flag first.
 */
public boolean isLargeCodeSetField() {
	return isLargeCodeSetField;
}

public void setLargeCodeSetField(boolean isLargeCodeSetField) {
	this.isLargeCodeSetField = isLargeCodeSetField;
}

public boolean isTimeStampField() {
	return isTimeStampField;
}

public void setTimeStampField(boolean isTimeStampField) {
	this.isTimeStampField = isTimeStampField;
}

public boolean isHierarchyField() {
	return isHierarchyField;
}

public void setHierarchyField(boolean isHierarchyField) {
	this.isHierarchyField = isHierarchyField;
}

/**
 * Null for hierarchical or large code sets, for non-code-set attributes, and when the details
 * could not be loaded.
 */
public ArrayList<BcodeSetDetail> getCodeSetDetailList() {
	return codeSetDetailList;
}

public void setCodeSetDetailList(ArrayList<BcodeSetDetail> codeSetDetailList) {
	this.codeSetDetailList = codeSetDetailList;
}


}
