package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;
import java.util.Vector;

public class EPIMConstants {

	/**
	 * This must stay declared above linkSubTypeCodeNameValueArray. Static fields initialise in
	 * textual order, and that array calls envMgr while the class loads, with a null session.
	 */
	public static EnvironmentManager envMgr = EnvironmentManager
			.getInstance();

	// active validation rule levels, loaded lazily from the configuration
	private static Vector<Integer> validationRuleLevels = null;
	/**
	 * This is the loaded flag for both getters. The getters test it rather than
	 * validationRuleLevels, so it must be assigned only after the vector is complete.
	 */
	private static Integer maxRuleLevel= null;

	public static final String SERVER_PROPERTY_KEY_LDAP_PROVIDER = "LdapProvider";
	public static final String SERVER_PROPERTY_KEY_LDAP_USER_SEARCH_BASE_CONTEXT = "LdapUserSearchBaseContext";
	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_SCOPE = "LdapSearchScope";
	public static final String SERVER_PROPERTY_KEY_LDAP_HOST = "LdapHost";
	public static final String SERVER_PROPERTY_KEY_LDAP_PORT = "LdapPort";
	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_BASE = "LdapSearchBase";
	public static final String SERVER_PROPERTY_KEY_LDAP_DEFAULT_DOMAIN = "LdapDefaultDomain";
	public static final String SERVER_PROPERTY_KEY_LDAP_CONTEXT_FACTORY = "LdapContextFactory";

	// second LDAP server
	public static final String SERVER_PROPERTY_KEY_LDAP_IND_2 = "LdapInd2";
	public static final String SERVER_PROPERTY_KEY_LDAP_PROVIDER_2 = "LdapProvider2";
	public static final String SERVER_PROPERTY_KEY_LDAP_USER_SEARCH_BASE_CONTEXT_2 = "LdapUserSearchBaseContext2";
	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_SCOPE_2 = "LdapSearchScope2";
	public static final String SERVER_PROPERTY_KEY_LDAP_HOST_2 = "LdapHost2";
	public static final String SERVER_PROPERTY_KEY_LDAP_PORT_2 = "LdapPort2";
	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_BASE_2 = "LdapSearchBase2";
	public static final String SERVER_PROPERTY_KEY_LDAP_DEFAULT_DOMAIN_2 = "LdapDefaultDomain2";
	public static final String SERVER_PROPERTY_KEY_LDAP_CONTEXT_FACTORY_2 = "LdapContextFactory2";

	// repository status report
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SHOW_STATUS_REPORT = "report.repository.status.showStatus";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SHOW_MODIFIED_INTERVAL_REPORT = "report.repository.status.showModifiedInterval";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SHOW_FILTERS = "report.repository.status.showFilters";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_REPOSITORY_ID = "report.repository.status.repositoryId";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SAVED_SET_ID = "report.repository.status.savedSetId";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SEARCH_ID = "report.repository.status.searchId";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_INTERVAL = "report.repository.status.interval";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_INTERVAL_START = "report.repository.status.intervalStart";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_INTERVAL_END = "report.repository.status.intervalEnd";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_WHO = "report.repository.status.who";
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_VALIDATION_TYPE = "report.repository.status.validationType";

	public static final String SERVER_PROPERTY_KEY_IMPORT_LOOKUP_PARENT_VALUES = "IMPORT_LOOKUP_PARENT_VALUES";
	public static final String SERVER_PROPERTY_KEY_KV_PAIRS_AS_JSON_COLUMN = "KEY_VALUE_PAIRS_AS_JSON_COLUMN";
	public static final String SERVER_PROPERTY_KEY_PERFORM_COUNT_FOR_SEARCH = "PERFORM_COUNT_FOR_SEARCH";

	public static final String EVENT_TYPE_PROFILE = "Profile";
	public static final String EVENT_TYPE_ITEM = "Item";

	/**
	 * Relationship types and positions are separate code sets, even though both use "0" and "1".
	 */
	public static final String LINK_RELATIONSHIP_RELATIONAL = "0";

	public static final String LINK_RELATIONSHIP_MANUAL = "1";

	public static final String LINK_RELATIONSHIP_CODESET = "2";

	public static final String LINK_RELATIONSHIP_ITEM_SECURITY_FILTER = "3";

	public static final String LINK_RELATIONSHIP_POSITION_BEFORE = "0";

	public static final String LINK_RELATIONSHIP_POSITION_AFTER = "1";

	// link sub type codes
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_PARENT_CHILD_ONE_TO_MANY = ""; // by default
	/**
	 * The default one-to-many subtype uses the empty string, not a digit. In
	 * linkSubTypeCodeNameValueArray, the many-to-many entry reuses code "4", the same code as
	 * LINK_VIA_CONNECTION.
	 */
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_EXTENDED = "0";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_TAXONOMY_VIEW = "1";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_ACCESSORY = "2";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_DAMLINK = "3";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_VIA_CONNECTION = "4";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_WEB_PRODUCT = "5";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_WEB_PRODUCT_SKU = "6";
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_REPO_RECORD_SECURITY = "99";


	public static final String LINK_RELATIONSHIP_OPERATION_ADD_LINK = "AddLink";

	public static final String LINK_RELATIONSHIP_OPERATION_REMOVE_LINK = "RemoveLink";

	public static final String LINK_RELATIONSHIP_OPERATION_ADD_NEW = "AddNew";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT = "Edit";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT_NEW_WINDOW = "EditNewWindow";

	public static final String LINK_RELATIONSHIP_OPERATION_DELETE = "Delete";

	public static final String LINK_RELATIONSHIP_OPERATION_COPY = "Copy";

	public static final String LINK_RELATIONSHIP_OPERATION_CLONE = "Clone";

	public static final String LINK_RELATIONSHIP_OPERATION_PROPERTIES = "Properties";

	public static final String LINK_RELATIONSHIP_OPERATION_REFRESH = "Refresh";

	// linked link operations
	public static final String LINK_RELATIONSHIP_OPERATION_ADD_LINKED_LINK = "AddLinkedLink";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT_LINKED_LINK_ITEMS = "EditLinkedLinkItems";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT_LINKED_LINK_ITEMS_NEW_WINDOW = "EditLinkedLinkItemsNewWindow";

	public static final String LINK_RELATIONSHIP_OPERATION_COPY_LINK = "CopyLink";

	public static final String LINK_RELATIONSHIP_OPERATION_SEQUENCE = "Sequence";


	public static final String LINK_RELATIONSHIP_OPERATION_OPEN_LR_IFRAME = "OpenLRInIFrame";

	public static final String LINK_RELATIONSHIP_OPERATION_OPEN_LR_WINDOW = "OpenLRInWindow";
	
	public static final String LINK_RELATIONSHIP_OPERATION_OPEN_LR_TAB = "OpenLRInTab";
	
	/**
	 * These are int flags, unlike the string operation names above.
	 */
	public static final int LINK_RELATIONSHIP_OPERATION_ENABLED = 1;

	public static final int LINK_RELATIONSHIP_OPERATION_DISABLED = 0;

		/**
		 * The list is built on first use. The result is always 1..n in ascending order, with n
		 * from 1 to 5.
		 */
		public static Vector<Integer> getValidationRuleLevels() {
			if ( maxRuleLevel== null ){
				loadValidationRuleLevels();
			}
			return validationRuleLevels;
		}

		/**
		 * This always equals the last element and the size of getValidationRuleLevels().
		 */
		public static Integer getMaxRuleLevel() {
			if ( maxRuleLevel== null ){
				loadValidationRuleLevels();
			}
			return maxRuleLevel;
		}

		/**
		 * Loads the active validation levels (1 up to the configured count, at most 5; 5 when not configured).
		 */
		public static synchronized void loadValidationRuleLevels(){

			// double check
			if ( maxRuleLevel!= null ){
				return;
			}

			// A missing key yields null here. Integer.parseInt(null) throws NumberFormatException,
			// so the default below applies.
			String levelCountStr=envMgr.getConfig("validation.level.num.active");

			// This default is used only when the value is absent or not an integer. A configured
			// zero or negative value is not replaced by it.
			int levelCount =5;

			try{
				levelCount=Integer.parseInt(levelCountStr);
			}catch(NumberFormatException ne){
				// keep the default level count
			}

			Integer tmpMaxRuleLevel = null;

			// The vector is replaced whole, never appended to. The early return above keeps this
			// from running twice.
			validationRuleLevels = new Vector<Integer>();

			validationRuleLevels.add(Integer.valueOf(1));
			tmpMaxRuleLevel = Integer.valueOf(1);

			// Each step adds one level, so the count is clamped to the range 1..5. For example,
			// "3" gives [1,2,3] with max 3, "0" or "-2" gives [1] with max 1, and "9" gives [1..5]
			// with max 5.
			if ( levelCount>1){
				validationRuleLevels.add(Integer.valueOf(2));
				tmpMaxRuleLevel  = Integer.valueOf(2);
			}

			if ( levelCount>2){
				validationRuleLevels.add(Integer.valueOf(3));
				tmpMaxRuleLevel  = Integer.valueOf(3);
			}

			if ( levelCount>3){
				validationRuleLevels.add(Integer.valueOf(4));
				tmpMaxRuleLevel  = Integer.valueOf(4);
			}

			if ( levelCount>4){
				validationRuleLevels.add(Integer.valueOf(5));
				tmpMaxRuleLevel  = Integer.valueOf(5);
			}

			// This is published last so that a getter seeing a non-null max also finds the full
			// vector.
			maxRuleLevel = tmpMaxRuleLevel;

		}

		/**
		 * Levels 1..5 map to the configured labels A..E. The literal letter is the last fallback.
		 * Any other level, including 0, gets level A's label.
		 */
		public static String getValidationRuleLevelStr(int level,Bsession bsession){
			String levelStr=null;

			switch (level) {
			case 1:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.a", bsession, "A");
				break;
			}
			case 2:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.b", bsession, "B");
				break;
			}
			case 3:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.c", bsession, "C");
				break;
			}
			case 4:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.d", bsession, "D");
				break;
			}
			case 5:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.e", bsession, "E");
				break;
			}
			default:
				// if unkown one, return level A
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.a", bsession, "A");
			}

			return levelStr;
		}

		/**
		 * Each row is {code, label}, with codes "0".."2" in that order. A new array is built on
		 * every call.
		 */
		public static String[][] getValidationLevelPostActionList(Bsession bsession){
			String[][] validationLevelPostActionList = { {String.valueOf(0),
																		envMgr.getMessageByLocale("validation.level.post.action.default", bsession, "Default")},
																		{ String.valueOf(1),
																		envMgr.getMessageByLocale("validation.level.post.action.autoElevateAfterValidate", bsession, "Auto Elevate After Validate")},
																		{ String.valueOf(2),
																		envMgr.getMessageByLocale("validation.level.post.action.autoElevateAfterValidateIgnoreWarnings", bsession, "Auto Elevate After Validate - Ignore Warnings")}};
			return validationLevelPostActionList;
		}

		/**
		 * The session is not read. A new array is returned each time, so callers may change it
		 * without affecting others.
		 */
		public static String[] getStatusList(Bsession bsession){
			String[] statusList = {String.valueOf("record_state"),
					String.valueOf("external_session_info"),
					String.valueOf("production_state"),
					String.valueOf("workflow_state"),
					String.valueOf("message_id"),
					String.valueOf("transaction_id"),
					String.valueOf("state_update_message")};
			return statusList;
		}

		/**
		 * The option codes "0", "1" and "2" line up with the post-action codes in
		 * getValidationLevelPostActionList.
		 */
		public static String[] getValidationOptions(Bsession bsession){
			String[] validationOptions = {String.valueOf(0),
					String.valueOf(1),
					String.valueOf(2)};
			return validationOptions;
		}


		/**
		 * The codes are 0 no error, 1 warning, 2 not validated and 3 severe. Any other value is
		 * reported as not validated.
		 */
		public static String getErrorLabelStr(int hasErrorInd,Bsession bsession){
			String levelStr=null;

			switch (hasErrorInd) {
			case 0:{
				levelStr =envMgr.getMessageByLocale("rule.severity.no.error", bsession, "No Error");
				break;
			}
			case 1:{
				levelStr = envMgr.getMessageByLocale("rule.severity.warning", bsession, "Warning");
				break;
			}
			case 2:{
				levelStr = envMgr.getMessageByLocale("rule.severity.unknown", bsession, "Not validated");
				break;
			}
			case 3:{
				levelStr = envMgr.getMessageByLocale("rule.severity.severe", bsession, "Severe");
				break;
			}

			default:
				// if unkown one, return not validated
				levelStr = envMgr.getMessageByLocale("rule.severity.unknown", bsession, "Not validated");
			}

			return levelStr;
		}


		/**
		 * Unknown types, including 0 and 25, fall back to " LIKE " instead of null. Callers always
		 * get an operator.
		 */
		public static String getSearchOperator(int searchType){
			String operatorStr=null;

			// Keyword operators carry their own surrounding spaces, while symbolic ones do not.
			// The text is meant to be joined directly between a column and a value.
			switch (searchType) {
			case 10:{
				operatorStr="=";
				break;
			}
			case 11:{
				operatorStr="<>";
				break;
			}
			case 12:{
				operatorStr=">";
				break;
			}
			case 13:{
				operatorStr=">=";
				break;
			}
			case 14:{
				operatorStr="<";
				break;
			}
			case 15:{
				operatorStr="<=";
				break;
			}
			case 16:{
				operatorStr=" LIKE ";
				break;
			}
			case 17:{  
				operatorStr=" NOT LIKE ";
				break;
			}
			// These two are complete predicates and take no right-hand value.
			case 18: {
				operatorStr=" IS NULL";
				break;
			}
			case 19: {
				operatorStr=" IS NOT NULL";
				break;
			}
			case 20: {
				operatorStr=" IN ";
				break;
			}
			case 21: {
				operatorStr=" NOT IN ";
				break;
			}
			case 22: {
				operatorStr=" BETWEEN ";
				break;
			}
			// "=1" and "=0" already contain their value. They serve the boolean search types 23
			// and 24.
			case 23: {  
				operatorStr="=1";
				break;
			}
			case 24: {
				operatorStr="=0";
				break;
			}
			default: {
				operatorStr=" LIKE ";
				break;
			}
			}

			return operatorStr;
		}

		/**
		 * Returns the operator text for any search type, or null for an unknown one.
		 */
		public static String getSearchOperatorForAll(int searchType){
			String operatorStr=null;

			// Codes 10..24 match getSearchOperator. The extra codes below exist only here, and
			// anything else returns null.
			switch (searchType) {
			case 10:{
				operatorStr="=";
				break;
			}
			case 11:{
				operatorStr="<>";
				break;
			}
			case 12:{
				operatorStr=">";
				break;
			}
			case 13:{
				operatorStr=">=";
				break;
			}
			case 14:{
				operatorStr="<";
				break;
			}
			case 15:{
				operatorStr="<=";
				break;
			}
			case 16:{
				operatorStr=" LIKE ";
				break;
			}
			case 17:{  
				operatorStr=" NOT LIKE ";
				break;
			}
			case 18: {
				operatorStr=" IS NULL";
				break;
			}
			case 19: {
				operatorStr=" IS NOT NULL";
				break;
			}
			case 20: {
				operatorStr=" IN ";
				break;
			}
			case 21: {
				operatorStr=" NOT IN ";
				break;
			}
			case 22: {
				operatorStr=" BETWEEN ";
				break;
			}
			case 23: {  
				operatorStr="=1";
				break;
			}
			case 24: {
				operatorStr="=0";
				break;
			}
			case 0: {
				operatorStr=" CONTAINS ";
				break;
			}
			
			case 25: {
				operatorStr=" BEGIN WITH ";
				break;
			}
			
			case 26: {
				operatorStr=" END WITH ";
				break;
			}
			
			case -700: {
				operatorStr=" LINKED ";
				break;
			}
			
			case -701: {
				operatorStr=" NOT LINKED ";
				break;
			}
			
			case -800: {
				operatorStr=" Owner is Login User ";
				break;
			}
			case -801: {
				operatorStr=" Owner is Login Group ";
				break;
			}

			case -802: {
				operatorStr=" Owner ";
				break;
			}

			case -810: {
				operatorStr=" Invalide Code Value ";
				break;
			}

			default: {
				operatorStr=null;
				break;
			}
			}

			return operatorStr;
		}

		/**
		 * Null or unrecognised text maps to 10 ("="). For example, "=1" is not recognised by the
		 * parser, so it becomes 10.
		 */
		public static int getSearchOperatorType(String operatorStr){
			Integer searchType=EPIMConstants.getSearchOperatorTypeFromStr(operatorStr);
			if (searchType==null){
				return 10;  // use equal for unkown one
			}else{
				return searchType.intValue();
			}

		}

		/**
		 * This returns null for null or unrecognised text. The returned code only has meaning in
		 * the caller's context, because several groups of words share numbers.
		 */
		public static Integer getSearchOperatorTypeFromStr(String operatorStr){

			Integer searchType=null;

			if (operatorStr==null){
				return searchType;
			}

			// Text from getSearchOperator, such as " LIKE ", is trimmed before matching. The whole
			// chain is case-insensitive.
			operatorStr=operatorStr.trim();

			// The first match wins. Reordering only matters if two branches test the same word.
			if (operatorStr.equalsIgnoreCase("=")){
				searchType=Integer.valueOf(10);
			}else if (operatorStr.equalsIgnoreCase("<>")){
				searchType=Integer.valueOf(11);
			}else if (operatorStr.equalsIgnoreCase(">")){
				searchType=Integer.valueOf(12);
			}else if (operatorStr.equalsIgnoreCase(">=")){
				searchType=Integer.valueOf(13);
			}else if (operatorStr.equalsIgnoreCase("<")){
				searchType=Integer.valueOf(14);
			}else if (operatorStr.equalsIgnoreCase("<=")){
				searchType=Integer.valueOf(15);
			}else if (operatorStr.equalsIgnoreCase("IN")){
				searchType=Integer.valueOf(20);
			}else if (operatorStr.equalsIgnoreCase("NOT IN")){
				searchType=Integer.valueOf(21);
			}else if (operatorStr.equalsIgnoreCase("IS NULL")){
				searchType=Integer.valueOf(18);
			}else if (operatorStr.equalsIgnoreCase("NOT IS NULL")){
				searchType=Integer.valueOf(19);
			}else if (operatorStr.equalsIgnoreCase("IS NOT NULL")){
				searchType=Integer.valueOf(19);
			}else if (operatorStr.equalsIgnoreCase("1")||operatorStr.equalsIgnoreCase("T")||
					operatorStr.equalsIgnoreCase("y")||operatorStr.equalsIgnoreCase("true")||
					operatorStr.equalsIgnoreCase("yes") ){

				// Boolean-like values ("1", "T", "y", "true", "yes") select type 23. Their
				// negatives select 24.
				searchType=Integer.valueOf(23);
			}else if (operatorStr.equalsIgnoreCase("0")||operatorStr.equalsIgnoreCase("F")||
					operatorStr.equalsIgnoreCase("n")||operatorStr.equalsIgnoreCase("false")||
					operatorStr.equalsIgnoreCase("no") ){
				searchType=Integer.valueOf(24);
			}else if (operatorStr.equalsIgnoreCase("BETWEEN")){
				searchType=Integer.valueOf(22);
			}else if (operatorStr.equalsIgnoreCase("LIKE")){
				searchType=Integer.valueOf(16);
			}else if (operatorStr.equalsIgnoreCase("NOT LIKE")){
				searchType=Integer.valueOf(17);
			}else if (operatorStr.equalsIgnoreCase("CONTAINS")){
				// Code 0 is shared with "No Error" below. In the same way, 1 is shared by "Error"
				// and "Warning", 2 by "exclude children" and "Not validated", and 3 by "include
				// children" and "Severe".
				searchType=Integer.valueOf(0);
			}
			
			else if (operatorStr.equalsIgnoreCase("exclude children")){
				searchType=Integer.valueOf(2);
			}
			
			else if (operatorStr.equalsIgnoreCase("include children")){
				searchType=Integer.valueOf(3);
			}
			
			else if (operatorStr.equalsIgnoreCase("not match") ){
				searchType=Integer.valueOf(4);
			}
			
			else if(operatorStr.equalsIgnoreCase("SYNONYM")){
				searchType=Integer.valueOf(5);
			}
			else if(operatorStr.equalsIgnoreCase("Not In production")){
				searchType=Integer.valueOf(50);
			}else if(operatorStr.equalsIgnoreCase("In production")){
				searchType=Integer.valueOf(51);
			}else if(operatorStr.equalsIgnoreCase("Chnaged from production")){
				searchType=Integer.valueOf(52);
			}else if(operatorStr.equalsIgnoreCase("new")){
				searchType=Integer.valueOf(53);
			}
			else if (operatorStr.equalsIgnoreCase("Error")){
				// "Error" and "Warning" both give 1, the warning code used by getErrorLabelStr.
				searchType=Integer.valueOf(1);
			}
			
			else if (operatorStr.equalsIgnoreCase("No Error") ){
				searchType=Integer.valueOf(0);
			}
			
			else if (operatorStr.equalsIgnoreCase("Severe") ){
				searchType=Integer.valueOf(3);
			}
			
			else if (operatorStr.equalsIgnoreCase("Not validated") ){
				searchType=Integer.valueOf(2);
			}
			
			else if (operatorStr.equalsIgnoreCase("Warning") ){
				searchType=Integer.valueOf(1);
			}
			
			else if (operatorStr.equalsIgnoreCase("Any Errors") ){
				// Codes 101 and 102 are groupings of severities. getErrorLabelStr does not label
				// them, so it reports them as not validated.
				searchType=Integer.valueOf(101);
			}
			
			else if (operatorStr.equalsIgnoreCase("Warning or Severe Errors") ){
				searchType=Integer.valueOf(102);
			}
			
			else if (operatorStr.equalsIgnoreCase("Linked") ){
				searchType=Integer.valueOf(-700);
			}
			
			else if (operatorStr.equalsIgnoreCase("Not Linked") ){
				searchType=Integer.valueOf(-701);
			}

			return searchType;
		}

		// link sub type display names and their codes
		public static final String[][] linkSubTypeCodeNameValueArray = {
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.parentChildOneToMany", null, "One to Many (Parent-Child)"), ""},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.manytomany", null, "Many to Many (Parent-Child-Parent)"), "4"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.accessory", null, "Accessory"), "2"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.taxonomyView", null, "Hierarchy View"), "1"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.extended", null, "Extended"), "0"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.damlink", null, "Digital Assets"), "3"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.webProduct", null, "Web Product"), "5"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.webProductSKU", null, "Web Product SKU"), "6"}};

		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GLN=0;
		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_Tgt_Mkt=1;
		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_Class_Ctgy=2;
		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GTIN_GLN_Tgt_Mkt=3;
		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GLN_Tgt_Mkt=4;
}
