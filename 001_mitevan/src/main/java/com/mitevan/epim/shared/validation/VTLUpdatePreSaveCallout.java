/*
 * Computes a target attribute's new value before save by evaluating a configured Velocity formula
 * against the item's other attribute values. validate replaces ${this} and collects the ${...}
 * references through getTemplatePropertyList. It rewrites the .code, .description and .previous
 * forms to underscore names and resolves each one through getItemDataAttrVal. That lookup uses the
 * name-to-system-id map, the master repository detail and the old values taken from the pre-save
 * diff list. Each name is then passed through getValidPropertyName so the formula text and the
 * Velocity context keys match, and the rendered text becomes the single entry of the returned map,
 * keyed by the target's system id.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.util.introspection.SecureUberspector;
import org.apache.velocity.tools.generic.MathTool;
import org.hibernate.Session;

/**
 * Formula update of target attribute 
 * 
 *
 */

public class VTLUpdatePreSaveCallout extends BaseCustomPreSaveValidationAction {

	/**
	 * Name of the one configuration property this callout reads; it holds the Velocity template
	 * text to evaluate.
	 */
	private static String PKEY_FORMULA = "Formula";  
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

	/* (non-Javadoc)
	 * @see com.mitevan.epim.shared.validation.CustomPreSaveValidationAction#getPropertyKeyList()
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(PKEY_FORMULA);
		return propertyList;
	}

	/**
	 * Same single Formula key as getPropertyKeyList, paired with a fixed three-element string
	 * array.
	 */
	@Override
	public OrderedHashMap<String,String[]> getPropertyKeyTypeMap() throws Exception {
		OrderedHashMap<String,String[]> propertyList = new OrderedHashMap<String,String[]>();
		propertyList.put(PKEY_FORMULA, new String[] {"1","",""});
		return propertyList;
	}
	/* (non-Javadoc)
	 * @see com.mitevan.epim.shared.validation.CustomPreSaveValidationAction#validate(java.lang.String, java.lang.String, com.mitevan.epim.shared.validation.ItemObject, java.util.HashMap)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String> propertyHash, 
			StringBuffer errMsg, Session session, Connection conn) throws Exception {
		String val = "";
		getLogger().fine("Enter with attrName = "+attrName+", attrValue = "+attrValue);
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		// The item must be a CustomRepositoryItem; the diff list, item map and master detail all
		// come from it.
		CustomRepositoryItem cri = (CustomRepositoryItem)itemData;
		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();		
		// With no target attribute name there is nothing to key the result by, so an empty map is
		// returned and no error is recorded.
		if (attrName == null || attrName.length() == 0) {
			return returnMap;
		}
		String formula = propertyHash.get(PKEY_FORMULA);
		// A missing or empty formula is reported both in the log and in errMsg, and the empty map
		// leaves the attribute unchanged.
		if (formula == null || formula.equals("")) {
			getLogger().severe("The property "+PKEY_FORMULA+" has no value specified. ");
			errMsg.append("The property "+PKEY_FORMULA+" has no value specified. ");
			return returnMap;
		}
		MasterRepositoryObject mro = cri.getMasterDetailObject();
		// When the item carries no master detail, it is loaded by repository id; it is needed for
		// the name map and for description lookups.
		if (mro == null) {
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
		}		
		RepositoryItemDiff rid;
		HashMap<String,String> oldValMap = new HashMap<String,String>();
		// Keeps only the old value of each diff entry, keyed by the entry's name; a later entry
		// with the same name overwrites an earlier one. These values feed the ".previous"
		// references.
		if (diffList != null) {
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while (diffIter.hasNext()) {
				rid = diffIter.next();
				getLogger().fine("  diffList entry = Name: "+rid.getName()+", newAttrValue: "+rid.getNewValue()+", oldAttrValue: "+rid.getOldValue());
				oldValMap.put(rid.getName(), rid.getOldValue());
			}
		}
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
		// System id of the target attribute; the result is stored under this key, not under
		// attrName.
		String currentAttrFname = attrNameToSysIdMap.get(attrName);
		// Velocity is configured and initialised on every call, with SecureUberspector limiting
		// what templates can reach through introspection.
		Velocity.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, SecureUberspector.class.getName());
		Velocity.init();
		//expand the attrName
		String attrReference = "${"+attrName+"}";
		// "${this}" stands for the attribute being validated, e.g. "${this} * 2" with attrName
		// Weight becomes "${Weight} * 2".
		if (formula != null) {
			formula = StringUtils.replace(formula, "${this}", attrReference);
		}
		HashMap<String,String> resultAttrNameMap = new HashMap<String,String>();
		// Null means the formula has no complete "${...}" reference; it becomes an empty list so
		// the loops below do nothing.
		ArrayList<String> elementList = getTemplatePropertyList(formula);
		if (elementList == null) {
			elementList = new ArrayList<String>();
		}
		String fPropName, fPropNameNew;
		java.util.Iterator<String> iterator = elementList.iterator();
		while (iterator.hasNext()) {
			fPropName = iterator.next();
			fPropNameNew = fPropName;
			// Dotted suffixes are rewritten to underscore names because Velocity would read
			// "a.code" as a property access; "${Colour.code}" becomes "${Colour_code}". The
			// substring lengths 5, 12 and 9 are the lengths of ".code", ".description" and
			// ".previous".
			if (fPropName.endsWith(".code")) {
				fPropNameNew = fPropName.substring(0,fPropName.length()-5)+"_code";
				formula = StringUtils.replace(formula, "${"+fPropName+"}", "${"+fPropNameNew+"}");
			} else if (fPropName.endsWith(".description")) {
				fPropNameNew = fPropName.substring(0,fPropName.length()-12)+"_description";
				formula = StringUtils.replace(formula, "${"+fPropName+"}", "${"+fPropNameNew+"}");
			} else if (fPropName.endsWith(".previous")) {
				fPropNameNew = fPropName.substring(0,fPropName.length()-9)+"_previous";
				formula = StringUtils.replace(formula, "${"+fPropName+"}", "${"+fPropNameNew+"}");
			}
			// Using a map drops repeated references, so each name is resolved only once.
			resultAttrNameMap.put(fPropNameNew, "");
		}

		iterator = resultAttrNameMap.keySet().iterator();
		while (iterator.hasNext()) {
			String propName = iterator.next();
			try {
				val = getItemDataAttrVal(cri, propName, attrNameToSysIdMap, mro, oldValMap);
			} catch (Exception e) {
				// lookup failures give an empty value
				val = "";
			}
			// Null or whitespace-only values become "", so the template gets an empty string
			// rather than leaving the reference unresolved.
			if (val == null || val.trim().equals("")) {
				val = "";
			}
			resultAttrNameMap.put(propName, val);
		}


		VelocityContext context = new VelocityContext();

		// Put a few tools into the Context
		context.put("StringUtils",org.apache.commons.lang3.StringUtils.class);
		context.put("Math",       Math.class);
		// Adding MathTool from Velocity Tools also gives access to java.lang.Math methods
		context.put("MathTool",   new MathTool() );


		String validName,elementValue;
		// The sanitised names are written into a copy, leaving formula with the names used as map
		// keys.
		String cleanFormula = new String(formula);
		Object element;
		StringWriter outputValue = new StringWriter();
		iterator = resultAttrNameMap.keySet().iterator();
		while (iterator.hasNext()) {
			element  = iterator.next();
			validName    = getValidPropertyName(element.toString());
			// Each ${name} becomes ${name} with invalid characters replaced, and the context key
			// uses the same sanitised name so the reference resolves.
			cleanFormula = cleanFormula.replace("${"+element.toString()+"}", "${"+validName+"}");
			elementValue = resultAttrNameMap.get(element.toString());
			if (elementValue == null) val = "";
			getLogger().fine("\t "+element.toString()  + "="      + validName);
			getLogger().fine("\t"  + element.toString()  + "="      + elementValue);
			context.put(validName, elementValue);
		}
		
		try {
			// "mystring" is only the log tag Velocity uses in its error messages.
			Velocity.evaluate( context, outputValue, "mystring", cleanFormula );
		}
		catch ( ParseErrorException pex )
		{
			pex.printStackTrace();
			outputValue = new StringWriter();
			outputValue.append(attrValue);

		}
		catch ( MethodInvocationException mex )
		{
		    mex.printStackTrace();
			outputValue = new StringWriter();
			outputValue.append(attrValue);
		}
		catch (Exception ex) {
		    ex.printStackTrace();
			outputValue = new StringWriter();
			outputValue.append(attrValue);
		}
		// Whitespace around the rendered text, such as template line breaks, is trimmed before the
		// value is stored.
		if (outputValue != null && outputValue.toString() != null) {
			val = outputValue.toString().trim();
		} else {
			val = "";
		}
		getLogger().fine("Formula Result:"+val);
		returnMap.put(currentAttrFname, getAttributeCustomFormatAttrValue(currentAttrFname,val));
		return returnMap;
	}

	/*
	 * Gets the template property.
	 */
	private static ArrayList<String> getTemplatePropertyList(String input) {
		// Returns null rather than an empty list for empty input or when no complete "${...}"
		// remains; validate turns that null into an empty list.
		if (input == null || input.length() == 0) {
			return null;
		}
		int startInd = input.indexOf("${");
		if (startInd < 0) {
			return null;
		}
		int endInd = input.indexOf("}", startInd);
		if (endInd < 0) {
			return null;
		}
		// The text between "${" and the next "}" is taken verbatim, spaces included.
		String propName = input.substring(startInd + ("${").length(), endInd);
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(propName);
		// Recurses on the remainder starting at the closing brace, so "${a}+${b.code}" gives [a,
		// b.code]. Duplicates are kept here and dropped later by validate's map.
		ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
		if (list != null) {
			propertyList.addAll(list);
		}
		return propertyList;
	}	 
	/**
	 * The suffix picks the mode, and the remaining base name is mapped to its system id so its
	 * current value can be read from the item map. "_description" swaps the code for its code-set
	 * description and "_previous" swaps in the old value from the diff list. "_code" or no suffix
	 * keeps the stored value, and a name missing from the map yields "".
	 */
	private String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String, String> attrNameToSysIdMap, 
			MasterRepositoryObject mro, HashMap<String,String> oldValMap) throws Exception {
		// Modes used: 0 for plain or code, 1 for description, 3 for previous.
		int getType = 0;  //code 
		String retVal = "";
		if (attrName.endsWith("_code")) {
			getType = 0;
			attrName = attrName.substring(0,attrName.length()-5);
		} else if (attrName.endsWith("_description")) {
			getType = 1;
			attrName = attrName.substring(0,attrName.length()-12);
		} else if (attrName.endsWith("_previous")) {
			getType = 3;
			attrName = attrName.substring(0,attrName.length()-9);
		}
		String attrFName = attrNameToSysIdMap.get(attrName);
		if (attrFName != null) {
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if (cfav != null) {
				retVal = XMLUtils.substituteXmlSpecialChars(cfav.getValue());
			}
		}
		if (getType == 1) {
			// The mapping key is the system id with its first two characters dropped and the rest
			// parsed as a Long.
			BrepositoryFmtAttrMapping rfam = mro.getBrepositoryFmtAttrMappingHash().get(Long.valueOf(attrFName.substring(2)));
			if (rfam.getBformatAttr().getBcodeSet() != null) {
				OrderedHashMap<String, BcodeSetDetail> csMap = ProfileFacade.getInstance().getCodeSetDetailMap(rfam.getBformatAttr().getBcodeSet().getCodeSetId(), false, bsession);
				if (csMap != null) {
					// Code-set details are keyed by code; when the stored value is not a known
					// code, the code itself is returned.
					BcodeSetDetail csd = csMap.get(retVal);
					if (csd != null) {
						retVal = csd.getDescription();
					}
				}
			}
		} else if (getType == 3) {   //previous
			// When the attribute has no diff entry, its current value is returned as the previous
			// value.
			if (oldValMap.containsKey(attrFName)) {
				retVal = oldValMap.get(attrFName);
			}
		}
		return retVal;
	}
	/*
	 * The original posted elements may have invalid characters from the ui;
	 * characters other than letters, digits, '-', '_' and '.' are replaced
	 * up to and including the second '.' separator.
	 */
	private static String getValidPropertyName(String name) {
		// Null or empty names are returned as they are.
		if (name == null || name.length() == 0) {
			return name;
		}
		StringBuffer newName = new StringBuffer();
		int chkLength = name.length();
		// With two or more dots, only characters up to and including the second dot are checked;
		// otherwise the whole name is. For example, "a b.c d.e f" becomes "a_b.c_d.e f".
		int sepInd = name.indexOf(".");
		if (sepInd > 0) {
			int sepInd2 = name.indexOf(".",sepInd+1);
			if (sepInd2 > 0) {
				chkLength = sepInd2+1;
			}
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters, digits, '-', '_' and '.' are kept, and any other character inside the
			// checked range becomes "_", so "Net Wt" gives "Net_Wt".
			if ((i < chkLength) && (!Character.isDigit(c) && !Character.isLetter(c)) && (c != '-') && (c != '_') && (c != '.')) {
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);
			} else {
				newName.append(c);
			}
		}
		return newName.toString();
	}


}
