package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Exports a profile's format attributes to a CSV file: one header row, then one row per attribute.
 */
public class ProfileUtil extends BaseUtil
{



	
	private ProfileFacade pf_ = ProfileFacade.getInstance();

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
		
    /**
     * Writes the profile's saved format attributes, followed by one placeholder row per
     * link-relationship group, and returns the full path of the file written.
     */
    public String exportProfileAttr(Long profileId , Bsession bs) throws Exception
	{	
		// A missing profile ends the export before any file is created.
		Bprofile bObj = pf_.getProfile(profileId,bs);
		if (bObj == null) {			
			throw new ObjNotFoundException("Profile",profileId);			
		}
		
		String filePath = "";
		String fileName = "";
		PrintWriter exportFileWriter = null;
		ArrayList<Bproperty> bObjPropertyList = null;
		HashMap<String, HashMap<String, BpropertyValue>> savedformatAttrPropertyValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		List<BformatAttr> savedformatAttrList = null;
		
		//fetch format attributes for profile
		savedformatAttrList = pf_.getFormatAttrList(new Long(profileId), bs);		
		
		//fetch profile property
		bObjPropertyList = (ArrayList)PropertyFacade.getInstance().getPropertyList("Bprofile", new Long(
				profileId), "sequenceNum", true, bs);

		//get FormatAttr Property values
		savedformatAttrPropertyValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		// With no profile properties, no value map is built. Rows then contain only the fixed
		// columns.
		if (bObjPropertyList != null && bObjPropertyList.size() > 0) {
		
		// Property values of type "BformatAttr" are grouped first by their object id and then by
		// property id, both as strings. If two values share the same object and property, the
		// later one replaces the earlier one. Rows look up this map with the format attribute id's
		// string form.
		List<BpropertyValue> savedformatAttrPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(bObjPropertyList , "BformatAttr", bs);		
		if (savedformatAttrPropertyValueList != null && savedformatAttrPropertyValueList.size() > 0) {
			Iterator<BpropertyValue> iterator= savedformatAttrPropertyValueList.iterator();
			BpropertyValue propVal = null;
			String formatAttrId = "";
			while (iterator.hasNext()) {
				propVal = iterator.next();
				formatAttrId = propVal.getObjectId().toString();
				
				HashMap<String,BpropertyValue> propValMap = savedformatAttrPropertyValuesMap.get(formatAttrId);
				if (propValMap == null) {
					propValMap = new HashMap<String, BpropertyValue>();
					savedformatAttrPropertyValuesMap.put(formatAttrId, propValMap);
				}
				
				propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
				
			}
		}
		}
		
		ArrayList<BformatAttr> linkAttrGroupFmtAttrList = new ArrayList<BformatAttr>();
			
		// A failure while reading attribute groups is only logged. The export then goes on without
		// any link rows.
		try{
			
			//get attribute group list
			List<BattrGroup> attrGroupList = pf_.getAttrGroupList(new Long(profileId), bs);
	
			if (attrGroupList != null && attrGroupList.size() > 0) {
				BattrGroup attrGroupObj = null;
				Iterator<BattrGroup> attrGroupMapIter = attrGroupList.iterator();
				while (attrGroupMapIter.hasNext()) {
					attrGroupObj = attrGroupMapIter.next();
					if (attrGroupObj.getGroupTypeCode() != null && attrGroupObj.getGroupTypeCode().length() > 0) {
						// Only groups whose type code matches "LinkRelationship", ignoring case,
						// become extra rows. They are written after all saved format attributes.
						if (attrGroupObj.getGroupTypeCode().equalsIgnoreCase("LinkRelationship")){
							//create new fake format attr obj
							BformatAttr linkAttrGroupFmtAttr = new BformatAttr();
							linkAttrGroupFmtAttr.setName(EPIMConstants.IMPORT_EXPORT_LINK_ATTR_GROUP_KEY);
							// This placeholder id is what exportFmtAttrData uses to look up
							// property values, so a link row gets property values only if the
							// value map has an entry under "-1". Otherwise every profile-property
							// column in that row is written empty.
							linkAttrGroupFmtAttr.setFormatAttrId(new Long(-1));
							linkAttrGroupFmtAttr.setBattrGroup(attrGroupObj);
							linkAttrGroupFmtAttrList.add(linkAttrGroupFmtAttr);
						}
					}
				}
			}			
		
		} catch(Exception ex) {
			getLogger().severe(ex);
		}

		
		// The encoding comes from configuration and defaults to UTF-8. The same value is used for
		// every row.
		String encoding = envMgr.getConfig("profile.importExport.encoding" ,"UTF-8");
		 filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path")); 
		 // The file name is built from the export path, the profile name and the current time in
		 // milliseconds. For example, profile "Item" exported at 1700000000000 gives
		 // "Item_1700000000000.csv" under that path.
		 fileName = filePath + bObj.getName() + "_" + System.currentTimeMillis() + ".csv";
		try {

			FileOutputStream out = new FileOutputStream(fileName);
			// Auto-flush is on, so each println pushes its row through the buffered writer to the
			// file.
			exportFileWriter = new java.io.PrintWriter ( new BufferedWriter( new OutputStreamWriter( out, encoding )), true );

		} catch (IOException ioe) {
			
			Object[] vargs = {fileName};
			// Any IOException while opening the file is rethrown as a CatalogException that
			// carries the file name. No rows are written in that case.
			throw new CatalogException("profile.delegate", "catalog.error.initializingExportFile", vargs, ioe, bs);
		}
		
		String delimeter = ",";
		String textQualifier = "\"";
		
		/********************HEADER ROW**********************/		
		StringBuffer line = new StringBuffer();
		
		
		// The 31 fixed headers must match, in number and order, the fixed fields appended in
		// exportFmtAttrData. "Is Required" is filled from nullInd, "Is Primary Key" from
		// pkeySeqNum and "Common Attribute" from the bridge attribute's name.
		line.append(StringUtils.formatString2("Name" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Description" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Attribute Group" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Associated Group" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Code Set" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Dynamic Association" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Data Type" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Data Size" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Precision" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Scale" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Decimal Padding Indicator" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Default Value" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Required" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Primary Key" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Repeatable" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Repeat Separator" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Static" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Common Attribute" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Special Function Indicator" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("BusKeySeqNum" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("BusKeyDupsInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("BusKeyGroup" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("seqGenInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("restrictedName" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("validationLevelInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("multiLangSupportInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("customWidgetInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("customWidgetDetails" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("allLanguages" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("attrSecurityOwnerInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Sequence" , delimeter , textQualifier));
		
		// Property columns follow bObjPropertyList, which is fetched ordered by sequenceNum. The
		// row loop in exportFmtAttrData walks the same list, so header names and values stay
		// aligned. Changing either order alone would shift values under the wrong headers.
		if (bObjPropertyList != null && bObjPropertyList.size() > 0)
		{
			Iterator<Bproperty> iterator = bObjPropertyList.iterator();
			while (iterator.hasNext()) {
				Bproperty propObj = iterator.next();
				line.append(delimeter + StringUtils.formatString2(propObj.getPropertyName(), delimeter, textQualifier));
			}
		}		
		exportFileWriter.println(line);
		
		/********************ROWS********************/
		
		if (savedformatAttrList != null && savedformatAttrList.size() > 0) {
			Iterator<BformatAttr> iterator= savedformatAttrList.iterator();
			while (iterator.hasNext()) {
				BformatAttr savedFormatAttr = iterator.next();
				exportFmtAttrData(savedFormatAttr, bObjPropertyList, savedformatAttrPropertyValuesMap, delimeter, textQualifier, exportFileWriter);
			}
		}
		
		//export link fake format attr
		if (linkAttrGroupFmtAttrList != null && linkAttrGroupFmtAttrList.size() > 0) {
			Iterator<BformatAttr> iterator= linkAttrGroupFmtAttrList.iterator();
			while (iterator.hasNext()) {
				BformatAttr linkFormatAttr = iterator.next();
				exportFmtAttrData(linkFormatAttr, bObjPropertyList, savedformatAttrPropertyValuesMap, delimeter, textQualifier, exportFileWriter);
			}
		}
		
		// Reaching this point means the writer was created, because a failed open throws above.
		if (exportFileWriter != null) {
			exportFileWriter.close();              
		}
		
		return fileName;
	}
	

	/**
	 * Appends one CSV row for a format attribute: 31 fixed fields, then one field per profile
	 * property in list order. A null attribute writes nothing.
	 */
	private void exportFmtAttrData(BformatAttr savedFormatAttr, ArrayList<Bproperty> savedProfilePropertyList, HashMap<String, HashMap<String, BpropertyValue>> savedformatAttrPropertyValuesMap, String delimeter , String textQualifier, PrintWriter exportFileWriter)
	{
		if (savedFormatAttr != null) {

			String val = "";
			StringBuffer line = new StringBuffer();
			
			// fixed attr
			line.append(StringUtils.formatString2(savedFormatAttr.getName() , delimeter , textQualifier));
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getDescription(), delimeter , textQualifier));
			
			val = "";
			if (savedFormatAttr.getBattrGroup() != null)
			{
				val = exportAttrGroupToString(savedFormatAttr.getBattrGroup());
				getLogger().fine("export Attr Group/Tab String = " + val);
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

				
			val = "";
			if (savedFormatAttr.getBassocGroup() != null)
			{
				val = savedFormatAttr.getBassocGroup().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));			

			val = "";
			if (savedFormatAttr.getBcodeSet() != null)
			{
				val = savedFormatAttr.getBcodeSet().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		

			val = "";
			if (savedFormatAttr.getBdynAssoc() != null)
			{
				val = savedFormatAttr.getBdynAssoc().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));	
		
		
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getDataType() , delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getAttributeSize() , delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getAttributePrecision() , delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getAttributeScale(), delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getDecimalPaddingInd(), delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getColumnDefault(), delimeter , textQualifier));			
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getNullInd(), delimeter , textQualifier));			
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getPkeySeqNum(), delimeter , textQualifier));		
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getRepeatableInd(), delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getRepeatSeparator(), delimeter , textQualifier));	
			
			// static indicator: 0 when not static, 2 when static and dynamic, otherwise 1
			val = "1";			
			// A null static indicator counts as not static. For example, staticInd 1 with
			// dynAttrInd 1 gives "2", and staticInd 1 with dynAttrInd null gives "1".
			if(savedFormatAttr.getStaticInd() == null || savedFormatAttr.getStaticInd() == 0L)
			{
				val = "0";
			} else if (savedFormatAttr.getDynAttrInd() != null && savedFormatAttr.getDynAttrInd() == 1L ) {
				val = "2";
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

			//bridge attr
			val = "";
			if (savedFormatAttr.getBattr() != null)
			{
				val = savedFormatAttr.getBattr().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
						
			val = "";
			// A special function indicator of zero or below is written as an empty field, not as
			// the number.
			if (savedFormatAttr.getSpecialFunctionInd() != null && savedFormatAttr.getSpecialFunctionInd() > 0)
			{
				val = savedFormatAttr.getSpecialFunctionInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "";
			if (savedFormatAttr.getBusKeySeqNum() != null && savedFormatAttr.getBusKeySeqNum() > 0)
			{
				val = savedFormatAttr.getBusKeySeqNum().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			//no business key group
			if ( val.equals("")) {
				line.append(delimeter +  StringUtils.formatString2("" , delimeter , textQualifier));
				line.append(delimeter +  StringUtils.formatString2("" , delimeter , textQualifier));
			}
			else {
						
				//BusKeyDups ind
				val = "";
				if (savedFormatAttr.getBusKeyDupsInd() != null )
				{
					val = savedFormatAttr.getBusKeyDupsInd().toString();
				}
				line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
				
				
				val = "";
				if (savedFormatAttr.getBbusKeyGroup() != null)
				{
					val = savedFormatAttr.getBbusKeyGroup().getName();
				}
				line.append(delimeter +  StringUtils.formatString2(val , delimeter , textQualifier));			
			}
			
		//Capability features attrs
			
			val = "0";
			if (savedFormatAttr.getSeqGenInd() != null)
			{
				val = savedFormatAttr.getSeqGenInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		
			
			val = "";
			if (savedFormatAttr.getRestrictedName() != null)
			{
				val = savedFormatAttr.getRestrictedName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));			
			
			val = "";
			if (savedFormatAttr.getValidationLevelInd() != null)
			{
				val = savedFormatAttr.getValidationLevelInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "0";
			if (savedFormatAttr.getMultiLangSupportInd() != null)
			{
				val = savedFormatAttr.getMultiLangSupportInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "";
			if (savedFormatAttr.getCustomWidgetInd() != null)
			{
				val = savedFormatAttr.getCustomWidgetInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		

			val = "";
			if (savedFormatAttr.getCustomWidgetDetails() != null)
			{
				val = savedFormatAttr.getCustomWidgetDetails();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

			val = "";
			if (savedFormatAttr.getAllLanguages() != null)
			{
				val = savedFormatAttr.getAllLanguages();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "0";
			if (savedFormatAttr.getAttrSecurityOwnerInd() != null)
			{
				val = savedFormatAttr.getAttrSecurityOwnerInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

			val = "";
			if (savedFormatAttr.getSequenceNum() != null)
			{
				val = savedFormatAttr.getSequenceNum().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		
			
			// profile prop for format attr	
			if (savedProfilePropertyList != null && savedProfilePropertyList.size() > 0)
			{
				//get prop val map for format attr
				HashMap<String, BpropertyValue> propValMap = savedformatAttrPropertyValuesMap.get(savedFormatAttr.getFormatAttrId().toString());
				
				Iterator<Bproperty> propIterator = savedProfilePropertyList.iterator();
				while (propIterator.hasNext()) {
					Bproperty propObj = propIterator.next();				
					
					//get the format attribute property value
					val = "";
					if (propValMap != null) {
						//get prop value
						BpropertyValue propval = propValMap.get(propObj.getPropertyId().toString());
						// A property with no saved value for this attribute is written as an empty
						// field, which keeps the column in place.
						if (propval != null) {
							val = propval.getPropertyValue();
						}						
					}
					line.append(delimeter + StringUtils.formatString2(val, delimeter, textQualifier));
				}
			}
			exportFileWriter.println(line);
		}
	}
}
