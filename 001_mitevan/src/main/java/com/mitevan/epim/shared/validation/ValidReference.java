/*
 * Checks that an item's foreign-key attribute values point to an existing record in another master
 * repository. The rule's properties, whose names getPropertyKeyList publishes, give the target
 * repository, up to seven foreignKeyN/primaryKeyN/datatypeN triples, and whether several matches
 * are allowed. validate reads the foreign-key values from the item and maps each primaryKeyN to
 * the target repository's system attribute id. It then runs one search over all keys and passes
 * only if that search finds at least one record, or exactly one unless multiple matches are
 * allowed. Each failure appends text to errMsg and returns false.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ValidReference extends BaseCustomValidationAction
{
	private static final String REPOSITORY_NAME= "repositoryName";
	private static final String FOREIGN_KEY= "foreignKey";
	private static final String PRIMARY_KEY= "primaryKey";
	private static final String DATATYPE= "datatype";
	private static final String MATCH_MULTIPLE_RECORDS= "matchMultipleRecords(Y/N)";
	/**
	 * Upper bound on numbered key triples; it sizes both the published property list and the read
	 * loop in validate.
	 */
	private static final int NUM_KEYS= 7;
	
	private static final EnvironmentManager appEnvMgr= EnvironmentManager.getInstance();
	private static EPIMLogger logger= EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	/**
	 * Evaluated once when the class initialises, so later changes to the debug setting are not
	 * seen; when on, trace lines go out at severe level.
	 */
	private static boolean debugEnabled= appEnvMgr.getConfig("debug", "false").equalsIgnoreCase("true");

	public ValidReference() {}
	
	/**
	 * Returns 23 names in order: repositoryName, then foreignKeyN, primaryKeyN and datatypeN for N
	 * = 1 to 7, then the match-multiple flag.
	 */
	public Collection<String> getPropertyKeyList() throws Exception
	{
		ArrayList<String> propertyList= new ArrayList<String>();
		propertyList.add(REPOSITORY_NAME);
		for (int i=0; i<NUM_KEYS; i++)
		{
			propertyList.add(FOREIGN_KEY + (i+1));
			propertyList.add(PRIMARY_KEY + (i+1));
			propertyList.add(DATATYPE + (i+1));
		}
		propertyList.add(MATCH_MULTIPLE_RECORDS);
		
		return propertyList;
	}

	/**
	 * An empty value passes without any lookup, so only filled-in attributes are checked. Any
	 * exception from the lookups is caught below; its message is appended to errMsg and false is
	 * returned rather than rethrown.
	 */
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception
	{
		long systemTime= System.currentTimeMillis();
		long elapsedTime= 0;
		boolean valid= true;
		
		try {
			if (debugEnabled)
			{
				logger.severe("ValidReference.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);
			}
			if (attrValue == null || attrValue.length() == 0)
			{
				return true;
			}
			
			String repositoryName= propertyHash.get(REPOSITORY_NAME);
			if (repositoryName == null || repositoryName.length() == 0)
			{
				errMsg.append("Property " + REPOSITORY_NAME + " not defined in rule.");
				return false;
			}
			
			boolean matchMultipleRecords= false;
			String matchMultiple= propertyHash.get(MATCH_MULTIPLE_RECORDS);
			// Only Y or YES, in any case, turn on multiple matching; a missing property or any
			// other text leaves it off.
			if (matchMultiple != null && (matchMultiple.equalsIgnoreCase("YES") || matchMultiple.equalsIgnoreCase("Y")))
			{
				matchMultipleRecords= true;
			}

			// Get a list of all the keys defined in the action parameters
			int actualNumKeys= 0;
			String[] foreignKey= new String[NUM_KEYS];
			String[] primaryKey= new String[NUM_KEYS];
			String[] datatype= new String[NUM_KEYS];

			for (int i=0; i<NUM_KEYS; i++)
			{
				foreignKey[i]= propertyHash.get(FOREIGN_KEY+(i+1));
				// Keys are read in order and stop at the first blank foreignKeyN. With foreignKey1
				// and foreignKey3 set but foreignKey2 blank, actualNumKeys is 1 and the third
				// triple is ignored. primaryKeyN and datatypeN are taken as given, possibly null.
				if (foreignKey[i] == null || foreignKey[i].length() <= 0)
				{
					break;	// value not been assigned so we are finished
				}
				actualNumKeys++;
				
				primaryKey[i]= propertyHash.get(PRIMARY_KEY+(i+1));
				datatype[i]= propertyHash.get(DATATYPE+(i+1));
			}

			// Get the list of values (if any) based on the keys defined in the parameters on
			// the rule.
			String[] foreignKeyValue= new String[actualNumKeys];
			ArrayList<String> attributes= new ArrayList<String>();
			StringBuffer badForeignKeysMsg= new StringBuffer();
			
			for (int i=0; i<actualNumKeys; i++)
			{
				if (foreignKey[i] != null && foreignKey[i].length() > 0)
				{
					attributes.add(foreignKey[i]);
				}
			}
			
			// All foreign-key values come from one call, and every defined key must have a value;
			// the missing ones are gathered into one message, e.g. "No value defined for foreign
			// keys: code, region".
			HashMap<String, String> values= itemData.getDataByFormatAttrName(attributes);
			for (int i=0; i<actualNumKeys; i++)
			{
				foreignKeyValue[i]= values.get(foreignKey[i]);

				// For any of the foreign keys defined in the rule that do not have a value, tell the user what they are up front....
				if (foreignKeyValue[i] == null || foreignKeyValue[i].length() == 0)
				{
					if (badForeignKeysMsg.length() > 0)
					{
						badForeignKeysMsg.append(", ");
					}
					badForeignKeysMsg.append(foreignKey[i]);
				}
			}
			
			if (badForeignKeysMsg.length() > 0)
			{
				errMsg.append("No value defined for foreign keys: " + badForeignKeysMsg);
				return false;
			}
			
			// Get the master repository object and map out the primary key values using the DA
			MasterRepositoryObject masterRepoObj= RepositoryFacade.getNewInstance().getMasterRepositoryObjectByName(repositoryName, itemData.getCurSession());
			ArrayList<String> attrNameList= new ArrayList<String>();
			
			for (int i=0; i<actualNumKeys; i++)
			{
				attrNameList.add(primaryKey[i]);
			}
			
			// Maps each primary key name to its system id in the target repository. Any name that
			// maps to a blank id stops validation before the search and is listed in the error.
			HashMap<String, String>formatAttrNameToSysIdMap= EPIMUtility.getFormatAttrNameToSysIdMap(masterRepoObj, attrNameList);

			// Validate that we found all the keys in the hashmap, if we couldn't -
			// let the user know up front....
			
			Iterator<String> fanIter= formatAttrNameToSysIdMap.keySet().iterator();
			String attrNameStr= "";
			boolean errorFound= false;
			
			while (fanIter.hasNext())
			{
				String key= fanIter.next();
				String value= formatAttrNameToSysIdMap.get(key);
				if (value == null || value.trim().length() == 0)
				{
					if (attrNameStr.length() > 0)
					{
						attrNameStr= attrNameStr + ", ";
					}
					attrNameStr= attrNameStr + key;
					errorFound= true;
				}
			}

			if (errorFound)	
			{
				errMsg.append("Attribute(s) not found in " + masterRepoObj.getMasterRepository().getName() + ": " + attrNameStr);
				return false;
			}
			
			SearchCondition[] searchConditions= new SearchCondition[actualNumKeys];
			String[] itemProjections= new String[actualNumKeys];
			
			for (int i=0; i<actualNumKeys; i++)
			{
				// Each condition compares one mapped primary key with the matching foreign-key
				// value using the configured datatype; the same ids are used as projections.
				searchConditions[i]= 
					new SearchCondition(formatAttrNameToSysIdMap.get(primaryKey[i]), "=", foreignKeyValue[i], datatype[i], new Boolean(true));
				itemProjections[i]= formatAttrNameToSysIdMap.get(primaryKey[i]);
				if (debugEnabled)
				{
					logger.severe("ValidReference: primaryKey=" + primaryKey[i] + " attrName=" + formatAttrNameToSysIdMap.get(primaryKey[i]) + " value = " + foreignKeyValue[i]);
				}
			}
		
			if (debugEnabled)
			{
				logger.severe("ValidReference: curSession = " + itemData.getCurSession());
			}
			
			boolean searchAllVersions= true;
			BtextSearchConfig custProdSpecTextSearchConfig = 
				EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, searchAllVersions, masterRepoObj, itemData.getCurSession());
			
			String orderBy= null;
			
			BuserPreference custProdSpecUserPref= EPIMUtility.convertSortConditionsToUserPreference(null, itemProjections, masterRepoObj, itemData.getCurSession());

			// Get the customer product spec data using DA
			boolean getTotalInd= false;
			SortCriteria singleSort= null;

			// Asks for at most 1000 items from the start of the result, without a total count;
			// below, it only matters whether the list is empty or holds more than one item.
			CustomRepositoryItemList list= 
				RepositoryDataFacade.getNewInstance().getItemList(
						masterRepoObj, 
						custProdSpecUserPref, 
						null,    								// orderBy
						custProdSpecTextSearchConfig, 			// textSearchConfig
						false, 									// searchOnBaseTable
						null, 									// blockingCriterias 
						singleSort,								// sortCriteria
						getTotalInd,							// getTotalInd
						0, 										// start 
						1000, 									// length 
						itemData.getCurSession());
			
			if (debugEnabled)
			{
				logger.severe("ValidReference: list=" + list);
				if (list != null)
				{
					logger.severe("ValidReference: getItems=" + list.getItems());
					if (list.getItems() != null)
					{
						logger.severe("ValidReference: getItems size=" + list.getItems().size());
					}
				}
			}
			// A null list, null items or zero items all mean not found, e.g. "Cannot find record
			// (code=ABC, region=EU) in repository Parts".
			if (list == null || list.getItems() == null || list.getItems().size() <= 0)
			{
				errMsg.append("Cannot find record (");
				for (int i=0; i<actualNumKeys; i++)
				{
					if (i > 0)
					{
						errMsg.append(", ");
					}
					errMsg.append(primaryKey[i] + "=" + foreignKeyValue[i]);
				}
				errMsg.append(") in repository " + repositoryName);
				valid= false;
			}
			else if (list.getItems().size() > 1 && ! matchMultipleRecords)
			{
				// More than one match fails unless matchMultipleRecords is set, while exactly one
				// match leaves valid true.
				errMsg.append("Found " + list.getItems().size() + " records in repository " + repositoryName + " using: (");
				for (int i=0; i<actualNumKeys; i++)
				{
					if (i > 0)
					{
						errMsg.append(", ");
					}
					errMsg.append(primaryKey[i] + "=" + foreignKeyValue[i]);
				}
				errMsg.append(")");
				valid= false;
			}
			
			if (debugEnabled)
			{
				elapsedTime= System.currentTimeMillis()-systemTime;
				logger.severe("ValidReference:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue);
			}
						
			return valid;				
		}
		catch (Exception e)
		{
			logger.severe("ValidReference exception:" + e.getMessage());
			errMsg.append("Unable to validate reference: " + e.getMessage());
			valid= false;
		}
		
		return valid;
	}

	public static void main(String[] args)
	{
	}
}
