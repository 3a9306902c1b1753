package com.mitevan.epim.restservice.controller.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Helpers for writing attribute groups and tabs as delimited text and for importing a profile's
 * format attributes from a CSV upload.
 */
public class ProfileUtil extends BaseUtil {
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private PropertyFacade propf_ = PropertyFacade.getNewInstance();

	/**
	 * Writes a group as delimited text. The text starts with the delimiter and every field is
	 * followed by one. Null or empty strings are written as a single space and null numbers as
	 * "0", so no field is ever empty. A null group gives "".
	 */
	public String exportAttrGroupToString(BattrGroup attrGroup) {
		if (attrGroup == null) {
			return "";
		}

		String val = "";
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		strBuf.append(attrGroup.getName());
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		val = attrGroup.getDescription();
		if (val == null) {
			val = " ";
		} else if (val.equals("") || val.toString().equals("")) {
			val = " ";
		}
		strBuf.append(val);
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		if (attrGroup.getSequenceNum() != null) {
			strBuf.append(attrGroup.getSequenceNum().toString());
		} else {
			strBuf.append("0");
		}
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		val = attrGroup.getGroupTypeCode();
		if (val == null) {
			val = " ";
		} else if (val.equals("") || val.toString().equals("")) {
			val = " ";
		}
		strBuf.append(val);
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		if (attrGroup.getSeededInd() != null) {
			strBuf.append(attrGroup.getSeededInd().toString());
		} else {
			strBuf.append("0");
		}
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		if (attrGroup.getCollapsedInd() != null) {
			strBuf.append(attrGroup.getCollapsedInd().toString());
		} else {
			strBuf.append("0");
		}
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		// Without a tab the output stops after the collapsed indicator, and the group's languages
		// are not written either, because that field sits inside this block.
		BattrTab attrTab = attrGroup.getBattrTab();
		if (attrTab != null) {
			strBuf.append(attrTab.getName());
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrTab.getDescription();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			if (attrTab.getSequenceNum() != null) {
				strBuf.append(attrTab.getSequenceNum().toString());
			} else {
				strBuf.append("0");
			}
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			if (attrTab.getSeededInd() != null) {
				strBuf.append(attrTab.getSeededInd().toString());
			} else {
				strBuf.append("0");
			}
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrTab.getTabTypeCode();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrGroup.getAllLanguages();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrTab.getAllLanguages();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);
		}

		return strBuf.toString();
	}

	/**
	 * Reads a CSV of attributes into the given profile, one row at a time. Throws
	 * ObjRequiredException for an empty upload and ObjNotFoundException for an unknown profile,
	 * both before anything is stored.
	 */
	public List<AttributeDTO> importProfileAttr(Long profileId,
			String fileEncoding, MultipartFile multipartFile, Bsession bs)
			throws Exception {

		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

		if (multipartFile.isEmpty()) {
			throw new ObjRequiredException("File name");
		}

		Bprofile bObj = pf_.getProfile(profileId, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		List<String> attrDataTypeList = pf_.getFormatAttrDataTypeList(bs);
		// Copied into a set for fast membership checks.
		HashSet<String> attrDataTypeSet = new HashSet<String>(attrDataTypeList);

		Battr gtinAttrObj = pf_.getAttr(EPIMConstants.ATTR_GTIN, bs);

		// /////////// Existing data maintenance maps /////////////////////////////
		// Map used during import file processing to quickly determine whether an
		// Attribute exists or not
		HashMap<String, Long> existingAttrNameIDMap = new HashMap<String, Long>();
		HashMap<Long, BformatAttr> pkHash = new HashMap<Long, BformatAttr>();

		List<BformatAttr> fmtList = pf_.getFormatAttrList(profileId, bs);
		HashMap<Long, BformatAttr> formatAttrMap = new HashMap<Long, BformatAttr>();
		for (BformatAttr fa : fmtList) {
			formatAttrMap.put(fa.getFormatAttrId(), fa);
		}
		if (formatAttrMap != null && formatAttrMap.size() > 0) {
			for (BformatAttr formatAttr : formatAttrMap.values()) {
				// use the lower case name as the key
				existingAttrNameIDMap.put(formatAttr.getName().toLowerCase(),
						formatAttr.getFormatAttrId());
				if (formatAttr.getPkeySeqNum() != null
						&& formatAttr.getPkeySeqNum().longValue() != 0) {
				}

				pkHash.put(formatAttr.getPkeySeqNum(), formatAttr);
			}
		} else {
			formatAttrMap = new HashMap<Long, BformatAttr>();
		}

		/*
		 * Map to quickly determine if an Attribute Group exists and/or which
		 * Attribute Group an Attribute is being assigned to.
		 */
		HashMap<String, Long> existingAttrGroupNameIDMap = new HashMap<String, Long>();

		/*
		 * Map to quickly determine if an Attribute Tab exists and/or which
		 * Attribute Tab an Attribute Group is being assigned to.
		 */

		HashMap<String, BattrTab> existingAttrTabNameObjMap = new HashMap<String, BattrTab>();
		HashMap<String, BattrGroup> existingAttrGroupWithEmptyTabMap = new HashMap<String, BattrGroup>();

		// Attribute Groups by id; only untyped and Variant groups are taken here
		HashMap<Long, BattrGroup> attrGroupMap = new HashMap<Long, BattrGroup>();
		List<BattrGroup> attrGroupList = pf_.getAttrGroupList(profileId, bs);
		if (attrGroupList != null && attrGroupList.size() > 0) {
			for (BattrGroup attrGroup : attrGroupList) {
				// A null or blank type counts as untyped and is kept; any other type except
				// Variant (any case) is skipped here.
				if (attrGroup.getGroupTypeCode() != null
						&& attrGroup.getGroupTypeCode().trim().length() != 0
						&& !attrGroup.getGroupTypeCode().equalsIgnoreCase(
								"Variant")) {
					continue;
				}

				attrGroupMap.put(attrGroup.getAttrGroupId(), attrGroup);
				// use the lower case name as the key
				existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(),
						attrGroup.getAttrGroupId());
				if (attrGroup.getBattrTab() != null) {
					existingAttrTabNameObjMap.put(attrGroup.getBattrTab().getName().toLowerCase(), attrGroup.getBattrTab());
				} else {
					existingAttrGroupWithEmptyTabMap.put(attrGroup.getName().toLowerCase(), attrGroup);
				}
			}
		}

		List<BattrTab> attrTabList = pf_.getAttrTabList(profileId, bs);
		if (attrTabList != null && attrTabList.size() > 0) {
			for (BattrTab attrTab : attrTabList) {
				if (attrTab != null) {
					// Tabs from the tab list replace tabs taken from groups with the same
					// lower-case name.
					existingAttrTabNameObjMap.put(attrTab.getName().toLowerCase(), attrTab);
				}
			}
		}

		// This second pass adds LinkRelationship groups. It runs after the tab list is loaded, so
		// a link group's tab replaces a listed tab that has the same lower-case name.
		if (attrGroupList != null && attrGroupList.size() > 0) {
			for (BattrGroup attrGroup : attrGroupList) {
				if (attrGroupMap != null
						&& (attrGroup.getGroupTypeCode() != null && attrGroup
								.getGroupTypeCode().length() > 0 && attrGroup
								.getGroupTypeCode().equalsIgnoreCase(
										"LinkRelationship"))) {
					attrGroupMap.put(attrGroup.getAttrGroupId(), attrGroup);
					// use the lower case name as the key
					existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(), attrGroup.getAttrGroupId());
					if (attrGroup.getBattrTab() != null) {
						existingAttrTabNameObjMap.put(attrGroup.getBattrTab().getName().toLowerCase(), attrGroup.getBattrTab());
						continue;
					} else {
						existingAttrGroupWithEmptyTabMap.put(attrGroup.getName().toLowerCase(), attrGroup);
					}

				}
			}
		}

		// Makes sure the default tab exists. If storing it fails, the error is only logged and the
		// import goes on. The unsaved tab is still given to tab-less groups below but is not added
		// to the name map.
		BattrTab defAttrTab = existingAttrTabNameObjMap.get(EPIMConstants.DEF_ATTR_TAB_NAME.toLowerCase());
		if (defAttrTab == null) {
			defAttrTab = new BattrTab();
			defAttrTab.setName(EPIMConstants.DEF_ATTR_TAB_NAME);
			defAttrTab.setSeededInd(new Long(0));
			defAttrTab.setSequenceNum(new Long(1));
			defAttrTab.setProfileId(profileId);
			try {
				pf_.storeAttrTab(defAttrTab, bs, false);
				existingAttrTabNameObjMap.put(defAttrTab.getName().toLowerCase(), defAttrTab);
			} catch (Exception ex) {
				getLogger().severe(ex);
			}
		}

		// Tab-less groups get the default tab on the in-memory objects only; nothing here stores
		// that change.
		if (existingAttrGroupWithEmptyTabMap.size() > 0) {
			BattrGroup attrGroupObj = null;
			for (Iterator<BattrGroup> iterator = existingAttrGroupWithEmptyTabMap.values().iterator(); iterator.hasNext();) {
				attrGroupObj = iterator.next();
				attrGroupObj.setBattrTab(defAttrTab);
			}
		}

		/*
		 * Map to quickly determine which Business Key Group an Attribute is
		 * being assigned to
		 */
		HashMap<String, Long> existingBusKeyGroupNameIDMap = new HashMap<String, Long>();
		// Business Key Groups by id
		HashMap<Long, BbusKeyGroup> busKeyGroupMap = new HashMap<Long, BbusKeyGroup>();
		List<BbusKeyGroup> keyGroup = pf_.getBusKeyGroupList(bs);
		if (keyGroup != null && keyGroup.size() > 0) {
			for (BbusKeyGroup busKeyGroup : keyGroup) {
				existingBusKeyGroupNameIDMap.put(busKeyGroup.getName()
						.toLowerCase(), busKeyGroup.getBusKeyGroupId());
				busKeyGroupMap.put(busKeyGroup.getBusKeyGroupId(), busKeyGroup);
			}
		}

		/*
		 * Map to quickly determine which Association Group an Attribute is
		 * being assigned to
		 */
		HashMap<String, Long> existingAssocGroupNameIDMap = new HashMap<String, Long>();
		HashMap<Long, BassocGroup> assocGroupMap = new HashMap<Long, BassocGroup>();

		// Association groups, business key groups and code sets are looked up globally, not per
		// profile; their names are keyed in lower case.
		List<BassocGroup> assocGroupList = pf_.getAssocGroupList(bs);
		if (assocGroupList != null && assocGroupList.size() > 0) {
			for (BassocGroup assocGroup : assocGroupList) {
				existingAssocGroupNameIDMap.put(assocGroup.getName()
						.toLowerCase(), assocGroup.getAssocGroupId());
				assocGroupMap.put(assocGroup.getAssocGroupId(), assocGroup);
			}
		}

		/*
		 * Map to quickly determine which CodeSet an Attribute is being assigned
		 * to.
		 */
		HashMap<String, Long> existingCodeSetNameIDMap = new HashMap<String, Long>();
		HashMap<Long, BcodeSet> codeSetMap = new HashMap<Long, BcodeSet>();
		List<BcodeSet> codeSetList = pf_.getCodeSetList(bs);
		if (codeSetList != null && codeSetList.size() > 0) {
			for (BcodeSet cs : codeSetList) {
				existingCodeSetNameIDMap.put(cs.getName().toLowerCase(),
						cs.getCodeSetId());
				codeSetMap.put(cs.getCodeSetId(), cs);
			}
		}

		/*
		 * Map to quickly determine the relationship of a Common Attribute and a
		 * Format Attribute
		 */
		HashMap<String, Long> existingCommonAttributeNameIDMap = new HashMap<String, Long>();

		// /////////// Import Attribute File ///////////////////////////////
		Charset charset = null;
		// Charset.forName throws for a null, illegal or unsupported encoding name before any row
		// is read.
		charset = Charset.forName(fileEncoding);
		CsvReader csvReader = new CsvReader(multipartFile.getInputStream(),
				',', charset);
		// Double quotes act as the text qualifier, so quoted fields may contain commas.
		String textQualifier = "" + '"';
		csvReader.setTextQualifier(textQualifier.charAt(0));
		csvReader.setUseTextQualifier(true);

		// The first row must be the header row, because every value is then read by header name.
		csvReader.readHeaders();
		String[] inputHeaders = csvReader.getHeaders();

		// /////////// Properties /////////////////////////////////////
		ArrayList<Bproperty> importFilePropetyList = new ArrayList<Bproperty>();
		boolean hasBusKeyColumn = false;
		boolean hasSpecialFunctionIndColumn = false;

		HashMap<String, Bproperty> propertyListMap = new HashMap<String, Bproperty>();
		// The profile's properties are ordered by sequenceNum and keyed by lower-case name for
		// header matching.
		List<Bproperty> profilePropertyList = propf_.getPropertyList(
				"Bprofile", new Long(profileId), "sequenceNum", true, bs);
		if (profilePropertyList != null && profilePropertyList.size() != 0) {
			for (Bproperty bProperty : profilePropertyList) {
				propertyListMap
						.put(bProperty.getPropertyName().toLowerCase(), bProperty);
			}
		}

		// Maps a format attribute id to its property values, keyed by property id.
		HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<Long, BpropertyValue>>();
		if (profilePropertyList != null && profilePropertyList.size() > 0) {
			List<BpropertyValue> formatAttrPropertyValueList = propf_.getPropertyValueList(profilePropertyList, "BformatAttr", bs);
			
			if (formatAttrPropertyValueList != null
					&& formatAttrPropertyValueList.size() > 0) {
				for (BpropertyValue propVal : formatAttrPropertyValueList) {
					Long formatAttrId = propVal.getObjectId();
					HashMap<Long, BpropertyValue> propValMap = formatAttrPropertyValuesMap
							.get(formatAttrId);
					if (propValMap == null) {
						propValMap = new HashMap<Long, BpropertyValue>();
						formatAttrPropertyValuesMap.put(formatAttrId,
								propValMap);
					}
					propValMap.put(propVal.getBproperty().getPropertyId(),
							propVal);
				}
			}
		}

		// Property columns are those after the "Sequence" column, from column 19 on
		long seqNumIndex = -1L;
		// Only headers from the 19th column (index 18) onward are scanned. "Special Function
		// Indicator" and "BusKeySeqNum" only set flags; the latter is matched case-sensitively. A
		// column becomes a property column only if it comes after "Sequence" and its name matches
		// a profile property case-insensitively. Unknown names are dropped without error. For
		// example, headers [18] "Sequence", [19] "Color", [20] "Foo" give [Color] if Color is a
		// profile property.
		if (inputHeaders.length >= 19) {
			for (int i = 18; i < (inputHeaders.length); i++) {
				String propertyName = inputHeaders[i];
				if (propertyName.equalsIgnoreCase("Special Function Indicator")) {
					hasSpecialFunctionIndColumn = true;
					continue;
				}
				if (propertyName.equals("BusKeySeqNum")) {
					hasBusKeyColumn = true;
					continue;
				}
				if (propertyName.equalsIgnoreCase("Sequence")) {
					seqNumIndex = i;
					continue;
				}
				if (seqNumIndex != -1L && i > seqNumIndex) {
					Bproperty bProperty = propertyListMap.get(propertyName.toLowerCase());
					if (bProperty != null) {
						importFilePropetyList.add(bProperty);
					}
				}
			}
		}

		// /////////// Attribute Group Mapping /////////////////////
		HashMap<String, Long> importAttrGroupStrIDMap = new HashMap<String, Long>();

		// A single timestamp is taken for the whole import and passed to every row.
		long systemTime = System.currentTimeMillis();
		long cnt = 0L;
		String firstColStr = null;
		while (csvReader.readRecord()) {
			cnt++;
			ArrayList<String> inputDataArray = new ArrayList<String>();
			
			getLogger().finest("Start cnt - " + cnt);

			// Values are collected in header order, so inputDataArray.get(i) always belongs to
			// inputHeaders[i].
			for (int i = 0; i < inputHeaders.length; i++) {
				String header = inputHeaders[i];
				String inputData = csvReader.get(header);
				getLogger().finest("row cnt - " + cnt + " name=" + header + " val=" + inputData);

				inputDataArray.add(inputData);
			}
			getLogger().finest("End cnt - " + cnt);

			if (inputDataArray.size() > 0) {
				firstColStr = inputDataArray.get(0);
				// Rows with a blank first column are skipped but still counted, so cnt stays the
				// 1-based data row number (the header row is not counted).
				if (firstColStr == null || firstColStr.trim().equals("")) {
					// Skip rows without a value in the first column
				} else {
					this.processLine(profileId, cnt, systemTime, inputHeaders,
							inputDataArray, existingAttrNameIDMap,
							existingAttrGroupNameIDMap,
							importAttrGroupStrIDMap, existingAttrTabNameObjMap,
							existingAssocGroupNameIDMap,
							existingCodeSetNameIDMap,
							existingCommonAttributeNameIDMap,
							existingBusKeyGroupNameIDMap, hasBusKeyColumn,
							hasSpecialFunctionIndColumn, importFilePropetyList,
							attrGroupMap, formatAttrMap, codeSetMap,
							assocGroupMap, attrDataTypeSet, pkHash,
							busKeyGroupMap, gtinAttrObj,
							formatAttrPropertyValuesMap, bs);
				}
			}
		}

		csvReader.close();

		// ////////////// Update Business Key Sequence Number ////////////
		ArrayList<Long> busKeySeqNumArrayList = new ArrayList<Long>();
		
		if (formatAttrMap != null) {
			BformatAttr fmtAttr = null;
			ArrayList<BformatAttr> busKeyFmtAttrObjList = new ArrayList<BformatAttr>();
			
			// Renumbers business keys. Attributes with a positive business key sequence are sorted
			// ascending and given 1..n, so gaps close up: 3, 7, 10 become 1, 2, 3. Attributes with
			// a null or zero value are left as they are. Ties come out in HashMap iteration order,
			// which is unspecified.
			for (Iterator<BformatAttr> iterator = formatAttrMap.values().iterator(); iterator.hasNext();) {
				fmtAttr = iterator.next();
				if (fmtAttr.getBusKeySeqNum() != null
						&& fmtAttr.getBusKeySeqNum() > 0L) {
					busKeyFmtAttrObjList.add(fmtAttr);
				}
			}

			if (busKeyFmtAttrObjList.size() > 0) {
				Collections.sort(busKeyFmtAttrObjList, new Comparator<Object>() {
					@Override
					public int compare(final Object o1, final Object o2) {
						int seq1 = Integer.parseInt(String.valueOf(((BformatAttr) o1).getBusKeySeqNum()));
						int seq2 = Integer.parseInt(String.valueOf(((BformatAttr) o2).getBusKeySeqNum()));
						return seq1 - seq2;
					}
				});
				
				BformatAttr busKeyFmtAttr = null;
				for (int i = 0; i < busKeyFmtAttrObjList.size(); i++) {
					busKeyFmtAttr = busKeyFmtAttrObjList.get(i);
					busKeyFmtAttr.setBusKeySeqNum(new Long(i + 1));
					busKeySeqNumArrayList.add(busKeyFmtAttr.getFormatAttrId());
				}
			}
		}

		OrderedHashMap<Long, BattrGroup> updatedAttrGroupMap = new OrderedHashMap<Long, BattrGroup>();
		HashMap<Long, BattrGroup> importLinkAttrGroupMap = new HashMap<Long, BattrGroup>();
		if (attrGroupMap != null && attrGroupMap.size() > 0) {
			for (BattrGroup bAttrGroupObject : attrGroupMap.values()) {
				if (bAttrGroupObject.getGroupTypeCode() != null
						&& bAttrGroupObject.getGroupTypeCode().length() > 0
						&& bAttrGroupObject.getGroupTypeCode().equalsIgnoreCase(
								"LinkRelationship")) {

					if (profileId != null && profileId < 0) {
						importLinkAttrGroupMap.put(bAttrGroupObject.getAttrGroupId(), bAttrGroupObject);
					}
				} else {
					updatedAttrGroupMap.put(bAttrGroupObject.getAttrGroupId(), bAttrGroupObject);
				}
			}
		}

		if (importLinkAttrGroupMap.size() > 0) {
			attrGroupMap.clear();
			attrGroupMap = updatedAttrGroupMap;
		}

		// The result holds one DTO per entry in formatAttrMap after all rows and the renumbering,
		// in HashMap order.
		for (BformatAttr fmtAttr : formatAttrMap.values()) {
			AttributeDTO obj = ObjCopyUtil.copyObj(fmtAttr);
			objList.add(obj);
		}

		return objList;
	}

}
