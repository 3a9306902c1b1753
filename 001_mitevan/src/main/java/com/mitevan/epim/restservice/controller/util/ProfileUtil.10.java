package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ProfileUtil  extends BaseUtil {
	

	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	

	/**
	 * Resolves an import attribute's group text to a group, creating the group and its tab when
	 * needed, and sets it on importAttr. The text is either a plain group name or, when it starts
	 * with ATTR_GROUP_TAB_FIELD_DELIM, a delimited record. All four maps are caches shared across
	 * calls and are updated here so later rows reuse what this row created. Store failures are
	 * printed, not thrown.
	 */
	private void importAttrGroup(final String importAttrGroupStr, final Long profileId,
			final BformatAttr importAttr,
			final HashMap<Long, BattrGroup> attrGroupMap1,
			final HashMap<String, Long> existingAttrGroupNameIDMap, final HashMap<String, Long> importAttrGroupStrIDMap,
			final HashMap<String, BattrTab> existingAttrTabNameObjMap, final String defAttrTabName,
			final Bsession bs) {
		BattrGroup attrGroup = null; 

		if (importAttrGroupStr == null || importAttrGroupStr.equals(""))
			return;
		String importAttrGroupStrN = importAttrGroupStr.trim();
		if (importAttrGroupStrN.equals(""))
			return;
		// Cleared first so that a failed lookup or store leaves the attribute with no group rather
		// than one from an earlier import.
		importAttr.setBattrGroup(null);
		
		Long attrGroupID;
		// Cache lookup keyed by the lowercased import text, so "Main" and "MAIN" hit the same
		// entry.
		attrGroupID = importAttrGroupStrIDMap.get(importAttrGroupStrN.toLowerCase());
		if (attrGroupID != null) {
			attrGroup = attrGroupMap1.get(attrGroupID);
			importAttr.setBattrGroup(attrGroup);
		}
		if (attrGroup != null)
			return;

		BattrTab attrTab = null;
		// Fields 0 to 5 describe the group, 6 to 10 the tab, 11 the group languages and 12 the tab
		// languages. If fewer than seven fields are present, attrTab stays null and the group is
		// stored with no tab.
		if (importAttrGroupStrN.startsWith(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM)) {
			boolean foundGroupFlag = false, foundTabFlag = false;
			// Delimited fields: group name, description, sequence, type, seeded, collapsed,
			// tab name, tab description, tab sequence, tab seeded, tab type, group languages, tab languages
			StringTokenizer st = new StringTokenizer(importAttrGroupStrN,
					EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);
			String val = "";
			for (int pos = 0; st.hasMoreTokens(); pos++) {
				val = st.nextToken();
				if (val == null)
					val = "";
				val = val.trim();
				if (pos == 0) {
					if (val != null) {
						val = val.trim();
						val = StringUtils.stripStringLinefeed(val);
					}
					if (val == null)
						val = "Default Start Group";
					attrGroupID = existingAttrGroupNameIDMap.get(val.toLowerCase());
					if (attrGroupID != null) {
						attrGroup = attrGroupMap1.get(attrGroupID);
					}
					if(attrGroup == null) {
						foundGroupFlag = false;
						attrGroup = new BattrGroup();
						attrGroup.setProfileId(profileId);
						attrGroup.setName(val);
					} else {
						// An existing group is reused as is: the break skips every later field, so
						// its description, tab and languages are not changed by this record.
						foundGroupFlag = true;
						break;
					}
					
				} else if (pos == 1 && attrGroup != null) {
					attrGroup.setDescription(val);
				} else if (pos == 2 && attrGroup != null) {
					if (val != null && !val.equals("")) {
						try {
							// A non-numeric sequence is printed and ignored, and the check below
							// then defaults it to 1.
							attrGroup.setSequenceNum(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (attrGroup.getSequenceNum() == null) 
						attrGroup.setSequenceNum(new Long(1));
				} else if (pos == 3 && attrGroup != null) {
					attrGroup.setGroupTypeCode(val);
				} else if (pos == 4 && attrGroup != null) {
					attrGroup.setSeededInd(new Long(0));
					if (val != null && !val.equals("")) {
						try {
							attrGroup.setSeededInd(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (attrGroup.getSeededInd() == null) 
						attrGroup.setSeededInd(new Long(0));
				} else if (pos == 5 && attrGroup != null) {
					attrGroup.setCollapsedInd(null);
					if (val != null && !val.equals("")) {
						try {
							attrGroup.setCollapsedInd(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if (pos == 6) {
					if (val != null) {
						val = val.trim();
						val = StringUtils.stripStringLinefeed(val);
					}
					if (val == null || val.equals("")) {
						// A blank tab name falls back to the default tab, so a record with an
						// empty tab field still lands in a tab.
						val = defAttrTabName;
					}
					if (val == null)
						val = "";
					attrTab = existingAttrTabNameObjMap.get(val.toLowerCase());
					if(attrTab == null) {
						attrTab = new BattrTab();
						attrTab.setProfileId(profileId);
						foundTabFlag = false;
						attrTab.setName(val);
					} else {
						foundTabFlag = true;
						// An existing tab ends parsing here, so fields 7 to 12, including the
						// group languages in field 11, are never read.
						break;
					}
				} else if (pos == 7 && attrTab != null) {
					attrTab.setDescription(val);
				} else if (pos == 8 && attrTab != null) {
					if (val != null && !val.equals("")) {
						try {
							attrTab.setSequenceNum(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if (pos == 9 && attrTab != null) {
					attrTab.setSeededInd(new Long(0));
					if (val != null && !val.equals("")) {
						try {
							attrTab.setSeededInd(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (attrTab.getSeededInd() == null) {
						attrTab.setSeededInd(new Long(0));
					}
				} else if (pos == 10 && attrTab != null) {
					attrTab.setTabTypeCode(val);
				} else if (pos == 11 && attrGroup != null) {
					if (val == null || val.equals(" "))
						val = "";
					attrGroup.setAllLanguages(val);
				} else if (pos == 12 && attrTab != null) {
					if (val == null || val.equals(" "))
						val = "";
					attrTab.setAllLanguages(val);
				}
			}

			if (foundGroupFlag && attrGroup != null) {
				importAttr.setBattrGroup(attrGroup);
				importAttrGroupStrIDMap.put(importAttrGroupStrN, attrGroup.getAttrGroupId());
				return;
			}

			if (!foundTabFlag && attrTab != null ) {
				// New tabs always go after the current highest tab sequence.
				attrTab.setSequenceNum(new Long(getNextAttrTabSeqNum(existingAttrTabNameObjMap)));
				attrTab.setProfileId(profileId);
				try {
					ProfileFacade.getInstance().storeAttrTab(attrTab, bs, false);
					existingAttrTabNameObjMap.put(attrTab.getName().toLowerCase(), attrTab);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if(attrGroup != null) {
				attrGroup.setBattrTab(attrTab);
				try {
					ProfileFacade.getInstance().storeAttrGroup(attrGroup, bs, false);
					importAttr.setBattrGroup(attrGroup);
					existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(), attrGroup.getAttrGroupId());
					attrGroupMap1.put(attrGroup.getAttrGroupId(), attrGroup);
					importAttrGroupStrIDMap.put(importAttrGroupStrN, attrGroup.getAttrGroupId());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return;
		}

		// Plain form: the whole text is the group name, matched case-insensitively. An unknown
		// name becomes a new group in the default tab, which is created if the profile lacks it.
		String name = importAttrGroupStrN;
		name = name.toLowerCase();
		attrGroupID = existingAttrGroupNameIDMap.get(name);
		if (attrGroupID != null) {
			attrGroup = attrGroupMap1.get(attrGroupID);
		}

		if (attrGroup == null) {
			attrTab = existingAttrTabNameObjMap.get(defAttrTabName.toLowerCase());
			if (attrTab == null) {
				attrTab = new BattrTab();
				attrTab.setName(defAttrTabName);
				attrTab.setSeededInd(new Long(0));
				attrTab.setSequenceNum(new Long(getNextAttrTabSeqNum(existingAttrTabNameObjMap)));
				attrTab.setProfileId(profileId);
				try {
					ProfileFacade.getInstance().storeAttrTab(attrTab, bs, false);
					existingAttrTabNameObjMap.put(attrTab.getName().toLowerCase(), attrTab);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			attrGroup = new BattrGroup();
			attrGroup.setProfileId(profileId);
			attrGroup.setName(importAttrGroupStrN);
			attrGroup.setDescription("");
			attrGroup.setSeededInd(new Long(0));
			attrGroup.setSequenceNum(new Long(getNextAttrGroupSeqNum(attrGroupMap1)));
			attrGroup.setBattrTab(attrTab);
			try {
				ProfileFacade.getInstance().storeAttrGroup(attrGroup, bs, false);
			} catch (Exception e) {
				getLogger().severe("Fail to store the importAttrGroupStr: " + importAttrGroupStrN + " and error is: " + e.getMessage());
				e.printStackTrace();
			}
		}

		importAttr.setBattrGroup(attrGroup);
		existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(), attrGroup.getAttrGroupId());
		importAttrGroupStrIDMap.put(importAttrGroupStrN.toLowerCase(), attrGroup.getAttrGroupId());
		attrGroupMap1.put(attrGroup.getAttrGroupId(), attrGroup);
	}

	/**
	 * Swaps bracketed tokens between attribute names and F_ ids. With getF true, "[Color]" becomes
	 * "[F_12]" when Color has format attribute id 12. With getF false, "[F_12]" becomes "[Color]".
	 * Tokens that cannot be resolved are left unchanged.
	 */
	private String replaceAttrNameWithFName(final String sourceStr, final boolean getF,
			final HashMap<Long, BformatAttr> formatAttrMap, final Bsession bs) {
		String result = sourceStr;
		if (sourceStr == null || sourceStr.length() <= 0)
			return result;

		
		List<String> matchList = new ArrayList<String>();
		// Non-greedy, so "[A] x [B]" yields A and B, not one token spanning both.
		Pattern p = Pattern.compile("\\[(.*?)\\]");
		Matcher m = p.matcher(sourceStr);
		while (m.find()) {
			matchList.add(m.group(1));
		}

		BformatAttr a = null;
		for (String str : matchList) {
			try {
				if (getF) {
					a = getFormatAttrByName(str, formatAttrMap, bs);
					if (a != null)
						result = StringUtils.replace(result, "[" + str + "]", "[F_" + a.getFormatAttrId() + "]");
				} else // handle F_*** fname
				{
					// Drops the two-character "F_" prefix. A token that is not a number throws and
					// is skipped by the empty catch below.
					a = formatAttrMap.get(Long.valueOf(str.substring(2)));
					if (a != null)
						result = StringUtils.replace(result, "[" + str + "]", "[" + a.getName() + "]");
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}


	/**
	 * Case-insensitive name lookup, first in formatAttrMap and then in the item state attributes.
	 * The second source is fetched again on every call that misses the first. If names repeat,
	 * which one wins depends on HashMap iteration order.
	 */
	private BformatAttr getFormatAttrByName(final String name,
			final HashMap<Long, BformatAttr> formatAttrMap, final Bsession bs) {
		BformatAttr result = null;
		if (name != null && name.length() > 0) {
			BformatAttr formatAttr = null;
			Long key = null;
			Iterator<Long> iter = formatAttrMap.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				if (key == null)
					continue;
				formatAttr = formatAttrMap.get(key);
				if (formatAttr.getName() == null)
					continue;
				if (formatAttr.getName().equalsIgnoreCase(name)) {
					result = formatAttr;
					break;
				}
			}
		}

		if (result == null) {
			LinkedHashMap<Long, BformatAttr> stateFormatAttrMap = getItemStateFormatAttrMap(bs);

			String eName = null;
			
			for (Map.Entry<Long, BformatAttr> e : stateFormatAttrMap.entrySet()) {
				if (e.getValue().getName() == null)
					continue;
				eName = e.getValue().getName();
				if (eName.equalsIgnoreCase(name)) {
					result = e.getValue();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the repository's list order. A repeated id keeps its first position and takes the
	 * later object.
	 */
	public LinkedHashMap<Long, BformatAttr> getItemStateFormatAttrMap(final Bsession bs) {
		LinkedHashMap<Long, BformatAttr> m = new LinkedHashMap<Long, BformatAttr>();
		ArrayList<BformatAttr> stateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList(bs);
		for (BformatAttr fa : stateFormatAttrList) {
			m.put(fa.getFormatAttrId(), fa);
		}
		return m;
	}


	/**
	 * Returns one past the highest sequence number. As a side effect, groups with no sequence are
	 * numbered consecutively after that highest value, in place. Example: sequences 3, 5 and null
	 * give the null group 6 and return 7. An empty map returns 2.
	 */
	private static int getNextAttrGroupSeqNum(final HashMap<Long, BattrGroup> attrGroupMap) {
		Iterator<BattrGroup> iterator = attrGroupMap.values().iterator();
		int curSeqNum = 1;
		BattrGroup attrGroup = null;

		ArrayList<BattrGroup> invalidSeqNumAttrGroupList = new ArrayList<BattrGroup>();
		while (iterator.hasNext()) {
			attrGroup = iterator.next();
			if (attrGroup.getSequenceNum() != null) {
				if (attrGroup.getSequenceNum().intValue() > curSeqNum)
					curSeqNum = attrGroup.getSequenceNum().intValue();
			} else
				invalidSeqNumAttrGroupList.add(attrGroup);
		}
		if (invalidSeqNumAttrGroupList.size() > 0) {
			Iterator<BattrGroup> iter = invalidSeqNumAttrGroupList.iterator();
			while (iter.hasNext()) {
				attrGroup = iter.next();
				curSeqNum++;
				attrGroup.setSequenceNum(new Long(curSeqNum));
			}
		}
		curSeqNum++;
		return curSeqNum;
	}

	/**
	 * Same rule as getNextAttrGroupSeqNum, applied to tabs.
	 */
	private static int getNextAttrTabSeqNum(final HashMap<String, BattrTab> existingAttrTabNameObjMap) {
		Iterator<BattrTab> iterator = existingAttrTabNameObjMap.values().iterator();
		int curSeqNum = 1;
		BattrTab attrTab = null;

		ArrayList<BattrTab> invalidSeqNumAttrTabList = new ArrayList<BattrTab>();
		while (iterator.hasNext()) {
			attrTab = iterator.next();
			if (attrTab.getSequenceNum() != null) {
				if (attrTab.getSequenceNum().intValue() > curSeqNum)
					curSeqNum = attrTab.getSequenceNum().intValue();
			} else
				invalidSeqNumAttrTabList.add(attrTab);
		}
		if (invalidSeqNumAttrTabList.size() > 0) {
			Iterator<BattrTab> iter = invalidSeqNumAttrTabList.iterator();
			while (iter.hasNext()) {
				attrTab = iter.next();
				curSeqNum++;
				attrTab.setSequenceNum(new Long(curSeqNum));
			}
		}
		curSeqNum++;
		return curSeqNum;
	}

	/**
	 * Renumbers every tab of the profile 1..n in the order of attrTabIdList. The list must name as
	 * many distinct IDs as the profile has tabs. A null list with existing tabs fails that check,
	 * so the loop below never sees null. Tabs are stored one at a time, so an unknown ID partway
	 * through leaves the earlier tabs already renumbered.
	 */
	public void setAttrTabOrder(final ArrayList<Long> attrTabIdList, long profileId, final Bsession bs)
			throws Exception {

		List<BattrTab> bAttrTabList = pf_.getAttrTabList(profileId, "sequenceNum", bs, true);

		if (bAttrTabList == null || bAttrTabList.size() == 0)
			return;

		Map<Long, BattrTab> bTabMap = new HashMap<Long, BattrTab>();
		// Store in a map
		for (BattrTab battrTab : bAttrTabList) {
			bTabMap.put(battrTab.getAttrTabId(), battrTab);
		}

		HashSet attrIdSet = new HashSet();
		if (attrTabIdList != null)
			for (Long id : attrTabIdList) {
				attrIdSet.add(id);
			}
		// Duplicates shrink the set, so a list that repeats an ID without adding an unknown one is
		// rejected here.
		if (attrIdSet.size() != bAttrTabList.size())
			throw new InvalidParamException("Full list of attibute tab IDs required");

		BattrTab curBTab;
		int i = 1;
		for (Long id : attrTabIdList) {
			curBTab = bTabMap.get(id);
			if (curBTab == null) {
				throw new ObjNotFoundException("Attibute tab", id);
			}
			curBTab.setSequenceNum(new Long(i++));
			pf_.storeAttrTab(curBTab, bs, false);
		}
	}

	/**
	 * Same rules as setAttrTabOrder, applied to the groups used by the given profile and tab.
	 */
	public void setAttrGroupOrder(final ArrayList<Long> attrGroupIdList, long profileId, long attrTabId,
			final Bsession bs) throws Exception {

		List<BattrGroup> bAttrGroupList = pf_.getAttrGroupListUsedByProfileAndAttr(profileId, attrTabId, bs);

		if (bAttrGroupList == null || bAttrGroupList.size() == 0)
			return;

		Map<Long, BattrGroup> bTabMap = new HashMap<Long, BattrGroup>();
		// Store in a map
		for (BattrGroup battrGroup : bAttrGroupList) {
			bTabMap.put(battrGroup.getAttrGroupId(), battrGroup);
		}

		HashSet attrIdSet = new HashSet();
		if (attrGroupIdList != null)
			for (Long id : attrGroupIdList) {
				attrIdSet.add(id);
			}
		if (attrIdSet.size() != bAttrGroupList.size())
			throw new InvalidParamException("Full list of attibute tab IDs required");

		BattrGroup curBTab;
		int i = 1;
		for (Long id : attrGroupIdList) {
			curBTab = bTabMap.get(id);
			if (curBTab == null) {
				throw new ObjNotFoundException("Attibute tab", id);
			}
			curBTab.setSequenceNum(new Long(i++));
			pf_.storeAttrGroup(curBTab, bs, false);
		}
	}

	public DynAssocDTO getDynAssocByName(String dynAssocName, Long profileId, Boolean detail, Bsession bs)
			throws Exception {
		DynAssocDTO rtnObj = null;
		BdynAssoc bObj = pf_.getDynAssoc(dynAssocName, bs);
			bObj.getBprofile().getProfileId();
			if(bObj != null) {
				rtnObj = ObjCopyUtil.copyObj(bObj, detail);
			}
		return rtnObj;
	}
	
	/**
	 * Any lookup failure is reported as ObjNotFoundException for the filter ID. A null result
	 * gives an empty list.
	 */
	public List<ItemSecurityFilterDTO> getItemSecurityFilter(Long profileID, Long itemSecurityFilterId, Bsession bs)
			throws Exception {
		List<ItemSecurityFilterDTO> itemSecurityFilterObj = new ArrayList<>();
		List<BitemSecurityFilter> bItemObj = new ArrayList<>();
			try {
				bItemObj = sf_.getItemSecurityFilterListWithItemSecFilterId(profileID,itemSecurityFilterId, bs);
			} catch(Exception e) {
				throw new ObjNotFoundException("Item Security Filter", itemSecurityFilterId);
			}
			if(bItemObj != null) {
				for(BitemSecurityFilter bItemSecFilObj : bItemObj) {
					if(bItemSecFilObj.getItemSecurityFilterId() != null) {
						List<BitemSecFilterAttr> secFilterAttr = sf_.getItemSecFilterAttrList(bItemSecFilObj.getItemSecurityFilterId(), bs);
						// An empty attribute list leaves the filter's existing attribute set
						// untouched. Otherwise duplicates collapse when the list is turned into a
						// set.
						if(secFilterAttr.size() != 0) {
							bItemSecFilObj.setBitemSecFilterAttrs(secFilterAttr.stream().collect(Collectors.toSet()));
						}
					}
					ItemSecurityFilterDTO itemObj = ObjCopyUtil.copyObj(bItemSecFilObj);
					itemSecurityFilterObj.add(itemObj);
				}
			
			return itemSecurityFilterObj;
		}
		return itemSecurityFilterObj;
		
	}
	
	/**
	 * Unlike getItemSecurityFilter, no filter attributes are loaded, and each filter is copied
	 * with the flag false.
	 */
	public List<ItemSecurityFilterDTO> getItemSecurityFilterWithRepoID(Long profileID, Long repositoryID, Bsession bs)
			throws Exception {
		List<ItemSecurityFilterDTO> itemSecurityFilterObj = new ArrayList<>();
		List<BitemSecurityFilter> bItemObj = new ArrayList<>();
			try {
				bItemObj = sf_.getItemSecurityFilterListWithRepositoryId(profileID, repositoryID, bs);
			} catch(Exception e) {
				throw new ObjNotFoundException("Item Security Filter", repositoryID);
			}
			if(bItemObj != null) {
				for(BitemSecurityFilter bItemSecFilObj : bItemObj) {
					ItemSecurityFilterDTO itemObj = ObjCopyUtil.copyObj(bItemSecFilObj, false);
					itemSecurityFilterObj.add(itemObj);
				}
			
			return itemSecurityFilterObj;
		}
		return itemSecurityFilterObj;
		
	}
}
