/*
 * Computes a date attribute's value before an item is saved by taking another date attribute of
 * the same item, shifting it by a configured amount of a chosen calendar unit, and formatting the
 * result. The rule's three properties name the source attribute, the unit and the amount;
 * getPropertyKeyList and getPropertyKeyTypeMap expose those keys. validate resolves the
 * repository's attribute-name map, reads the source value through getItemDataAttrVal, and returns
 * a map holding one value keyed by the rule attribute's system name, or an empty map when a
 * property is missing or invalid.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class DateCalc extends BaseCustomPreSaveValidationAction {
	private static String PKEY_SOURCE_DATE = "Source Date" ;
	private static String PKEY_DATE_OPERATION = "Date Operation" ;
	private static String PKEY_DATE_OPERATION_VALUE = "Date Operation Value" ;

	
	/**
	 * Both patterns are read once when the class loads, falling back to MM/dd/yyyy and MM/dd/yyyy
	 * HH:mm:ss, so later configuration changes are not seen by these formatters.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance() ;
	private static String inputDateFormat = envMgr.getConfig("epim.input.date.format", "MM/dd/yyyy") ;
	private static String inputTimestampFormat = envMgr.getConfig("epim.input.timestamp.format", "MM/dd/yyyy HH:mm:ss") ;
	/**
	 * These formatters are shared by all instances and threads; SimpleDateFormat is not
	 * thread-safe, which is why each use below locks on the formatter.
	 */
	private static SimpleDateFormat sdDateFormat = new SimpleDateFormat(inputDateFormat) ;
	private static SimpleDateFormat sdTimestampFormat = new SimpleDateFormat(inputTimestampFormat) ;
	
	public Collection<String> getPropertyKeyList() throws Exception
	{
		ArrayList<String> propertyList = new ArrayList<String>() ;
		propertyList.add(PKEY_SOURCE_DATE) ;
		propertyList.add(PKEY_DATE_OPERATION) ;
		propertyList.add(PKEY_DATE_OPERATION_VALUE) ;
		
		return propertyList ;
	}
	
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception
	{
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>() ;
		// Each key maps to a three-string array; for the operation key the second element lists
		// the accepted units separated by pipes, and the third is MONTH from that list.
		propertyList.put(PKEY_SOURCE_DATE, new String[] { "0", "", "" }) ;
		propertyList.put(PKEY_DATE_OPERATION, new String[] { "2", "MONTH|YEAR|DAY|HOUR|MINUTE|SECOND|MILLISECOND", "MONTH" }) ;
		propertyList.put(PKEY_DATE_OPERATION_VALUE, new String[] { "0", "", "" }) ;
		
		return propertyList ;
	}
	
	
	public HashMap<String, CustomFormatAttrValue> validate(String ruleName, String formatAttrFName, ItemObject itemObj, 
			HashMap<String, String> rulePropertyHash, StringBuffer validationMsg, Session session, Connection conn) throws Exception
	{
		getLogger().fine("Enter with attrName = "+ ruleName + ", attrValue = " + formatAttrFName) ;
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>() ;
		CustomRepositoryItem cri = (CustomRepositoryItem) itemObj ;

		// The pre-save diff list is only walked for debug logging and has no effect on the result.
		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList() ;
		
		if (ruleName == null || ruleName.length() == 0)
			return returnMap ;
		
		if (rulePropertyHash == null || rulePropertyHash.size() == 0)
			return returnMap ;
		
		if (diffList != null)
		{
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator() ;
			while (diffIter.hasNext())
			{
				RepositoryItemDiff rid = diffIter.next() ;
				getLogger().fine("  diffList entry = Name: " + rid.getName() + ", newAttrValue: " + rid.getNewValue() + ", oldAttrValue: " + rid.getOldValue()) ;
			}
		}
		
		MasterDetailObject mro = cri.getMasterDetailObject() ; 
		// Use the master-detail object already on the item, fetching it from the repository facade
		// only when it is absent.
		if (mro == null)
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemObj.getCurSession()) ;
		
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId()) ;
		
		// The rule name is itself an attribute name; its system name becomes the key of the
		// returned value and, through its id, selects the attribute whose data type picks the
		// output pattern.
		String currentAttrFname = attrNameToSysIdMap.get(ruleName) ;
		// strip the "F_" prefix to get the format attribute id
		String parsedAttrFname = currentAttrFname.substring(2) ;

		BformatAttr dateBformatAttr = mro.getBformatAttr(new Long(parsedAttrFname)) ;
		
		String sourceDateField = rulePropertyHash.get(PKEY_SOURCE_DATE) ;
		// The three required properties are checked in turn; the first blank one is logged,
		// appended to validationMsg and ends the call with an empty map, so no value is written.
		if (sourceDateField == null || sourceDateField.equals(""))
		{
			getLogger().severe("The property " + PKEY_SOURCE_DATE + " has no value specified. ") ;
			validationMsg.append("The property " + PKEY_SOURCE_DATE + " has no value specified. ") ;
			return returnMap ;
		}	
		
		String dateOperation = rulePropertyHash.get(PKEY_DATE_OPERATION) ;
		if (dateOperation == null || dateOperation.equals(""))
		{
			getLogger().severe("The property " + PKEY_DATE_OPERATION + " has no value specified. ") ;
			validationMsg.append("The property " + PKEY_DATE_OPERATION + " has no value specified. ") ;
			return returnMap ;
		}	
		
		String dateOperationValueStr = rulePropertyHash.get(PKEY_DATE_OPERATION_VALUE) ;
		if (dateOperationValueStr == null || dateOperationValueStr.equals(""))
		{
			getLogger().severe("The property " + PKEY_DATE_OPERATION_VALUE + " has no value specified. ") ;
			validationMsg.append("The property " + PKEY_DATE_OPERATION_VALUE + " has no value specified. ") ;
			return returnMap ;
		}	
		
		Calendar c = Calendar.getInstance() ;
		
		// An unknown source attribute, or one with no value on the item, yields an empty string
		// here.
		String dateVal = getItemDataAttrVal(cri, sourceDateField, attrNameToSysIdMap) ;
		Date d = DateUtility.getDateValue(dateVal) ;
		c.setTime(d) ;
		int dateOperationValue ;
		try {
			// The amount may be negative to move the date backwards, e.g. DAY with -7 gives a week
			// earlier.
			dateOperationValue = Integer.parseInt(dateOperationValueStr) ;
		} catch (Exception e) {
			getLogger().severe("The property " + PKEY_DATE_OPERATION_VALUE + " is not a valid integer. ") ;
			validationMsg.append("The property " + PKEY_DATE_OPERATION_VALUE + " is not a valid integer. ") ;
			return returnMap ;
		}
		
		// Calendar.add carries into larger fields and clamps to month length, so adding 1 MONTH to
		// the 31st lands on the last day of a shorter next month; an operation outside these seven
		// names leaves the date unchanged.
		if (dateOperation.equalsIgnoreCase("MONTH"))
			c.add(Calendar.MONTH, dateOperationValue) ;
		else if (dateOperation.equalsIgnoreCase("YEAR"))
			c.add(Calendar.YEAR, dateOperationValue) ;
		else if (dateOperation.equalsIgnoreCase("DAY"))
			c.add(Calendar.DAY_OF_MONTH, dateOperationValue) ;
		else if (dateOperation.equalsIgnoreCase("HOUR"))
			c.add(Calendar.HOUR, dateOperationValue) ;
		else if (dateOperation.equalsIgnoreCase("MINUTE"))
			c.add(Calendar.MINUTE, dateOperationValue) ;
		else if (dateOperation.equalsIgnoreCase("SECOND"))
			c.add(Calendar.SECOND, dateOperationValue) ;
		else if (dateOperation.equalsIgnoreCase("MILLISECOND"))
			c.add(Calendar.MILLISECOND, dateOperationValue) ;
		
		String outDate = "" ;
		// A DATE data type, compared ignoring case, gets the date-only pattern, so any time part
		// of the shifted value is dropped; every other data type gets the timestamp pattern.
		if (dateBformatAttr.getDataType().equalsIgnoreCase("DATE"))
			synchronized (sdDateFormat) { outDate = sdDateFormat.format(c.getTime()) ; }
		else
			synchronized (sdTimestampFormat) { outDate = sdTimestampFormat.format(c.getTime()) ; }
		
		returnMap.put(currentAttrFname, this.getAttributeCustomFormatAttrValue(currentAttrFname, outDate)) ;
		return returnMap ; 
	}
	
	
	/**
	 * Looks an attribute up by display name through its system name in the item's value map,
	 * returning an empty string rather than null when either lookup misses.
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap) throws Exception
	{
		String retVal = "" ;
		
		String attrFName = attrNameToSysIdMap.get(attrName) ;
		if (attrFName != null)
		{
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName) ;
			if (cfav != null)
				retVal = cfav.getValue() ;
		}
		
		return retVal ;
	}	
}
