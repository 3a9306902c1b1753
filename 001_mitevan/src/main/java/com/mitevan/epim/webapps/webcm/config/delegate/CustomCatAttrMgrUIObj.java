/*
 * Loads one dynamic association and, when a detail code is given, the chain from the top-level
 * code set detail down to the selected one. It then serves the attribute mappings for each code
 * and their stored order. Mappings come from ProfileFacade the first time a code is asked for and
 * are then cached in codeToMappingMap. The sequence table is fetched once for the whole
 * association. getDaamSeqList builds on getMappingMap: it joins each mapping to its stored
 * sequence by format attribute id and sorts by sequence number.
 */
package com.mitevan.epim.webapps.webcm.config.delegate;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdaamSequence;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.Bsession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The dynamic attribute manager's view of one dynamic association at one code set detail: the
 * association, the detail with its ancestors, and per detail code the attribute mappings (keyed
 * by format attribute id) and their stored display sequence. Mappings are read from the database
 * once per code.
 */
public class CustomCatAttrMgrUIObj {

	private final Bsession bs;
	private final BdynAssoc dynAssocObj;
	/**
	 * Stays empty when no detail code is given or when the facade finds nothing.
	 */
	private List<BcodeSetDetail> curCodeSetDetailParentList = new ArrayList<BcodeSetDetail>();
	private final HashMap<String, LinkedHashMap<String, CustomDynAssocAttrMapObj>> codeToMappingMap = new HashMap<String, LinkedHashMap<String, CustomDynAssocAttrMapObj>>();
	/**
	 * Null until getDaamSeqList first needs it.
	 */
	private HashMap<String, HashMap<String, Long>> daamSequenceMap = null;

	/**
	 * Loads the dynamic association and, when a code set detail code is given, its ancestors
	 * (top level first) followed by the detail itself.
	 */
	public CustomCatAttrMgrUIObj(String dynAssocId, String codeSetDetailCode, Bsession bs) throws Exception {
		this.bs = bs;
		ProfileFacade pf = ProfileFacade.getInstance();
		dynAssocObj = pf.getDynAssoc(Long.valueOf(dynAssocId), bs);
		// Both "" and "-1" mean that no detail is selected. A null association, or one without a
		// code set, also skips the lookup.
		if (dynAssocObj != null && dynAssocObj.getBcodeSet() != null && codeSetDetailCode != null
				&& !codeSetDetailCode.equals("") && !codeSetDetailCode.equals("-1")) {
			Long codeSetId = dynAssocObj.getBcodeSet().getCodeSetId();
			List<BcodeSetDetail> parentList = pf.getCodeSetDetailParentList(codeSetId, codeSetDetailCode, bs);
			if (parentList != null) {
				// Ancestors come first and the detail itself is appended after them, so the list
				// always ends with the selected detail when one is found.
				curCodeSetDetailParentList.addAll(parentList);
			}
			BcodeSetDetail detail = pf.getCodeSetDetail(codeSetId, codeSetDetailCode, bs);
			if (detail != null) {
				curCodeSetDetailParentList.add(detail);
			}
		}
	}

	public BdynAssoc getDynAssocObj() {
		return dynAssocObj;
	}

	/**
	 * @return the ancestors of the selected code set detail, top level first, ending with the
	 *         selected detail itself.
	 */
	public List<BcodeSetDetail> getCurCodeSetDetailParentList() {
		return curCodeSetDetailParentList;
	}

	/**
	 * @return the attribute mappings of the association for the code set detail code, keyed by
	 *         format attribute id; each carries the attribute's code set as its subset code set.
	 */
	public HashMap<String, CustomDynAssocAttrMapObj> getMappingMap(String codeSetDetailCode) throws Exception {
		LinkedHashMap<String, CustomDynAssocAttrMapObj> mappingMap = codeToMappingMap.get(codeSetDetailCode);
		if (mappingMap == null) {
			mappingMap = new LinkedHashMap<String, CustomDynAssocAttrMapObj>();
			List<BdynAssocAttrMap> list = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynAssocObj.getDynAssocId(),
					codeSetDetailCode, bs);
			if (list != null) {
				for (BdynAssocAttrMap map : list) {
					// A mapping without a format attribute has no id to key it by, so it is left
					// out.
					if (map.getBformatAttr() == null) {
						continue;
					}
					CustomDynAssocAttrMapObj obj = new CustomDynAssocAttrMapObj();
					obj.setDynAssocAttrMapObj(map);
					obj.setSubsetCodeSetObj(map.getBformatAttr().getBcodeSet());
					// Mappings that share a format attribute id collapse to the last one read,
					// held at the position of the first.
					mappingMap.put(map.getBformatAttr().getFormatAttrId().toString(), obj);
				}
			}
			// Cached even when empty, so a code without mappings is not queried again.
			codeToMappingMap.put(codeSetDetailCode, mappingMap);
		}
		return mappingMap;
	}

	/**
	 * @return the stored display sequence of the code's attribute mappings, lowest sequence
	 *         number first; empty when none is stored.
	 */
	public List<BdaamSequence> getDaamSeqList(String codeSetDetailCode) throws Exception {
		List<BdaamSequence> seqList = new ArrayList<BdaamSequence>();
		if (codeSetDetailCode == null) {
			return seqList;
		}
		// If the facade returns null, the field stays null and the next call asks again.
		if (daamSequenceMap == null) {
			daamSequenceMap = ProfileFacade.getInstance().loadDaamSequenceMap(dynAssocObj.getDynAssocId(), bs);
		}
		HashMap<String, Long> fnameToSeq = (daamSequenceMap == null) ? null : daamSequenceMap.get(codeSetDetailCode);
		if (fnameToSeq == null) {
			return seqList;
		}
		HashMap<String, CustomDynAssocAttrMapObj> mappingMap = getMappingMap(codeSetDetailCode);
		for (CustomDynAssocAttrMapObj obj : mappingMap.values()) {
			BdynAssocAttrMap map = obj.getDynAssocAttrMapObj();
			// Sequences are keyed by "F_" plus the format attribute id. For example, id 17 is
			// looked up as "F_17".
			Long seqNum = fnameToSeq.get("F_" + map.getBformatAttr().getFormatAttrId());
			// A mapping with no stored sequence is left out of the list.
			if (seqNum != null) {
				seqList.add(new BdaamSequence(map, seqNum, codeSetDetailCode));
			}
		}
		// Because null sequence numbers never reach the list, compareTo is always safe to call
		// here. For example, F_17 stored as 3 and F_9 stored as 1 put the mapping for 9 first.
		Collections.sort(seqList, new Comparator<BdaamSequence>() {
			public int compare(BdaamSequence o1, BdaamSequence o2) {
				return o1.getSeqNum().compareTo(o2.getSeqNum());
			}
		});
		return seqList;
	}
}
