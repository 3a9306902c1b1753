package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIFormatAttr;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import org.apache.struts.util.LabelValueBean;

/**
 * Builds the editor's attribute groups plus the tab and search-type lists for a repository, all
 * read through the facades held below.
 */
@SuppressWarnings("rawtypes")
public class RepoUtil extends BaseUtil {

	private AdminFacade adf_ = AdminFacade.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

	/* 
	 * item --> current item , this can be null if it is a new item
	 */
	private HashMap<Long, UIGroup> getGroupList
	(
			Long tablId,
			boolean 					isSystemUser,
			MasterDetailObject 			repoObj, 
			CustomRepositoryItem 		item,
			HashMap<String,CustomFormatAttrValue> 			itemMap,
			HashMap<Long, AttrSecurityObject> 	attrSecurityMap, 
			BuserPreference				userPref,
			boolean 					isMultiItems,
			Bsession bs

			) throws Exception {

		// Keyed by attribute group id. Key 0 always ends up holding the special status group,
		// which is put last.
		HashMap<Long,UIGroup> groupHash = new HashMap<Long,UIGroup>();

		List<BrepositoryFmtAttrMapping> columns = repoObj.getRepositoryFmtAttrMappingList();
		BformatAttr battr;
		String id;
		Long attrTabId;
		ArrayList<BattrTab> activeAttrTabList = null;
		HashMap<String, BformatAttr> definedCtrlFmtAttrMap = RepositoryFacade.getNewInstance()
				.getRepoDynCtrlAttrHash(repoObj.getMasterRepository().getRepositoryId());

		String curLangExt = "";

		// An empty extension means the default language. A session language that matches the
		// default language's extension, or a null one, ends as "".
		if(envMgr.getMultiLangInd().equals("1")) {
			curLangExt = bs.getLanguage();
			if(envMgr.getDefLanguageObj()!=null) {
				if(envMgr.getDefLanguageObj().getExtension().equals(curLangExt))
					curLangExt = ""; //set it to default language
			}
			if(curLangExt==null) {
				//cannot find language, set to default
				curLangExt = "";
			}

		}

		// Null when there is no user preference, and then every attribute counts as selected.
		LinkedHashMap<Long, Long> selectedUserPrefFAMap = getSelectedUserPrefFAMap(userPref);

		//first try to check whether the current user is user's group
		boolean 		curItemTaxOwnerMatchUserIdFlag = false;
		BformatAttr		ownerFmtAttr = repoObj.getOwnerFmtAttr();

		// The owner match is worked out only for a single item. An empty owner value is passed on
		// as null.
		if(!isMultiItems && ownerFmtAttr!=null) {
			CustomFormatAttrValue taxAttrValueObj = itemMap.get("F_"+ownerFmtAttr.getFormatAttrId().toString());
			String taxAttrVal = null;
			if(taxAttrValueObj!=null 
					&& taxAttrValueObj.getValue()!=null
					&& !taxAttrValueObj.getValue().equals("")
					)
				taxAttrVal = taxAttrValueObj.getValue();

			OrderedHashMap <String, BcodeSetDetail> ownerFmtAttrCodeSetMap = pf_.getCodeSetDetailMap(ownerFmtAttr.getBcodeSet().getCodeSetId(), false, bs);

			// System users pass an empty group map.
			HashMap<String, Long> curUserGroupNameToIdMap = new HashMap();
			if(!isSystemUser) {
				List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(bs.getBuser().getUserId(), bs);
				if(userGroupList!=null && userGroupList.size()>0)  {
					Iterator<Bgroup> iterator = userGroupList.iterator();
					Bgroup group = null;
					while(iterator.hasNext()) {
						group = iterator.next();
						curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());
					}
				}
			}
			curItemTaxOwnerMatchUserIdFlag = rif_.isCurItemTaxOwnerMatchUserId(taxAttrVal, ownerFmtAttrCodeSetMap, curUserGroupNameToIdMap,bs);

		}

		System.currentTimeMillis();

		// Attributes are added to their groups in mapping-list order, so this order is the display
		// order within a group.
		for (int j = 0; j < columns.size(); j++) {
			BrepositoryFmtAttrMapping attrMapping = (BrepositoryFmtAttrMapping)columns.get(j);
			battr = attrMapping.getBformatAttr();

			id = battr.getFormatAttrId().toString();
			attrTabId = null;
			if (
					(battr.getBattrGroup().getBattrTab() != null) 
					&& (battr.getBattrGroup().getBattrTab().getAttrTabId() != null)
					)
				attrTabId = battr.getBattrGroup().getBattrTab().getAttrTabId();

			// Tab ids are compared with intValue(), so only their low 32 bits count. Attributes of
			// another tab are skipped; ones with no tab are kept.
			if (attrTabId == null) {

				activeAttrTabList = adf_.getUserActiveTabList
						(
								repoObj.getMasterRepository().getBprofile().getProfileId(), 
								bs
								);

				if(activeAttrTabList!=null && activeAttrTabList.size()>0) {
					BattrTab attrTab = activeAttrTabList.get(0);
					attrTabId = attrTab.getAttrTabId();
				}

				attrTabId = EPIMConstants.ATTR_TAB_ID_STATE;

			} else if (attrTabId.intValue() != tablId.intValue())
				continue;

			// Item values are keyed "F_" plus the format attribute id, and language variants add
			// "_" plus the extension, e.g. "F_42_fr".
			String formatAttrSysId ="F_"+id;

			//check whether this column is support multi-lang
			boolean isAttrMultiLangflag = false;
			HashMap<String, String> multiLangSupportAttrIdToNameMap = new HashMap<String, String>();
			if(multiLangSupportAttrIdToNameMap.get(id)!=null && (!curLangExt.equals("") ))
				isAttrMultiLangflag = true;


			// An empty item map gets a blank placeholder value for each attribute, so later
			// lookups by key find an entry.
			if (itemMap != null && itemMap.size() > 0) {
				Object customVal = null;
				if(!isAttrMultiLangflag)
					customVal = itemMap.get(formatAttrSysId);
				else
				{
					customVal = itemMap.get(formatAttrSysId+"_"+curLangExt);
				}
				if (customVal instanceof CustomFormatAttrValue) { // Year/Fiscal Year/Date
					// have CustomFormatAttrValue type
					(((CustomFormatAttrValue) customVal)).getValue();
					;
				} else
					customVal = (String) customVal;
			}
			else if (id != null) {
				try {
					CustomFormatAttrValue values = new CustomFormatAttrValue(id, "");
					// A null static indicator counts as static; only 0 makes the value non-static.
					values.setIsStatic((battr.getStaticInd() == null) ? true : ((battr.getStaticInd() == 0) ? false : true));
					itemMap.put(formatAttrSysId, values);
					if(isAttrMultiLangflag)
					{
						values = new CustomFormatAttrValue(id+"_"+curLangExt,"");
						values.setIsStatic((battr.getStaticInd() == null) ? true : ((battr.getStaticInd() == 0) ? false : true));
						itemMap.put(formatAttrSysId+"_"+curLangExt,values);
					}

				} catch (Exception e) {
					getLogger().severe(e);
					getLogger().log(Level.SEVERE, e.getMessage());
				}
			}

			HashSet<Long> showAttrTabs = new HashSet<Long>();
			HashSet<BattrGroup> showAttrGroups = new HashSet<BattrGroup>();
			HashSet<Long> hiddenFmtAttrIds = new HashSet<Long>();

			if (selectedUserPrefFAMap != null) {
				if (selectedUserPrefFAMap.containsKey(battr.getFormatAttrId())) {
					showAttrTabs.add(attrTabId);
					showAttrGroups.add(battr.getBattrGroup());
				}
			}
			else {
				showAttrTabs.add(attrTabId);
				showAttrGroups.add(battr.getBattrGroup());
			}

			boolean isInit = true;
			if (
					(tablId == null) ||
					(attrTabId == null) ||
					(
							tablId.equals(attrTabId.toString()) ||
							isInit
							)
					){
				if(
						(battr.getBassocGroup() != null) 
						&& (battr.getBassocGroup().getAssocGroupId() != null)
						)
					battr.getBassocGroup();

				BpendingRequestAttr bprAttrValue = null;

				UIFormatAttr uiFormatAttr = addAttrToGroup
						(
								attrMapping.getBformatAttr(), 
								groupHash,
								attrTabId, 
								bprAttrValue, 
								repoObj.getMasterRepository().getBprofile().getProfileId(),
								selectedUserPrefFAMap,
								definedCtrlFmtAttrMap,
								isSystemUser,
								repoObj,
								item,
								itemMap,
								attrSecurityMap,
								ownerFmtAttr,
								curItemTaxOwnerMatchUserIdFlag,
								bs
								);

				// The label falls back in steps: "Define", then the mapping's button label when a
				// calculation JSP is set, then the localized "button.calculate" message, and
				// "Define" again if that message is missing.
				uiFormatAttr.setCalculationInd(attrMapping.getCalculationInd());
				uiFormatAttr.setCalculationJsp(attrMapping.getCalculationJsp());
				uiFormatAttr.setCalculationLabel("Define"); //set it to default lablel
				if(uiFormatAttr.getCalculationJsp()!=null && !uiFormatAttr.getCalculationJsp().equals("")) {
					//calculated field /
					uiFormatAttr.setCalculationLabel(attrMapping.getCalculationButtonLabel());
					if(uiFormatAttr.getCalculationLabel()==null || uiFormatAttr.getCalculationLabel().equals(""))
						uiFormatAttr.setCalculationLabel(envMgr.getMessageByLocale("button.calculate", bs, "Define"));
				}

				// An indicator of 1 makes the value read-only even when permissions below allowed
				// editing.
				if(attrMapping.getCalculationInd()!=null 
						&& attrMapping.getCalculationInd()==1  
						&& uiFormatAttr.getValue()!=null
						) {
					uiFormatAttr.getValue().setIsEditable(false);
				}

				BcodeSet codeSet = battr.getBcodeSet();
				if (codeSet != null) {
					uiFormatAttr.setDisableViewPropertiesButton("true");
				}

				// Widget codes above 100 turn off the properties button, taxonomy and search. Code
				// 251 turns search back on.
				if ((battr.getCustomWidgetInd() != null && battr.getCustomWidgetInd() > 100)) {
					uiFormatAttr.setDisableViewPropertiesButton("true");
					uiFormatAttr.setUseTaxonomy(false);
					uiFormatAttr.setUseSearch(false);

					switch(battr.getCustomWidgetInd().intValue()) {
					case 251: {
						uiFormatAttr.setUseSearch(true);
						break;
					}
					default : {

					}
					}
				}
			}
		}

		//Add all linked Group (group is hide by default)
		List<BlinkRelationship> linkList = rlf_.getLinkRelationshipByAttrTabId(tablId, bs);

		// Linked groups that have no attribute on this tab are added empty; groups already built
		// keep their attributes.
		for(BlinkRelationship link : linkList) {
			if(
					!(groupHash.containsKey(link.getBattrGroup().getAttrGroupId()))
					) {
				UIGroup uiGroup = new UIGroup(link.getBattrGroup(),link.getBattrGroup().getBattrTab().getAttrTabId(),bs);
				groupHash.put(uiGroup.getId(), uiGroup);
			}
		}

		//Create special status group
		UIGroup statusGroup = new UIGroup(true,EPIMConstants.ATTR_TAB_ID_STATE,false,bs);

		// Any group that already had id 0 is replaced by the status group.
		groupHash.put(new Long(0), statusGroup);

		return groupHash;
	}

	/**
	 * Wraps one attribute for the UI, works out its read and edit rights, and appends it to its
	 * group. The group is created on first use with the given tab id.
	 */
	private UIFormatAttr addAttrToGroup
	(
			BformatAttr battr, 
			HashMap<Long,UIGroup> groupHash, 
			Long tabId, //attr tab id
			BpendingRequestAttr pra, 
			Long profileId, 
			LinkedHashMap<Long,Long> selectedUserPrefFAMap,
			HashMap<String, BformatAttr> definedCtrlFmtAttrMap,
			boolean	isSystemUser,
			MasterDetailObject	repoObj,
			CustomRepositoryItem item, 
			HashMap<String,CustomFormatAttrValue> itemMap,
			HashMap<Long,AttrSecurityObject> attrSecurityMap,
			BformatAttr ownerFmtAttr,
			boolean curItemTaxOwnerMatchUserIdFlag,
			Bsession bs
			)
					throws Exception {

		BattrGroup bgroup = battr.getBattrGroup();
		String id = battr.getFormatAttrId().toString();

		UIFormatAttr uiFormatAttr = new UIFormatAttr(battr,bs);

		uiFormatAttr.setAssocGroup(null);
		uiFormatAttr.setCanEdit(1);
		uiFormatAttr.setCanRead(true);
		uiFormatAttr.setFirstInGroup(false);
		uiFormatAttr.setHidden(false);
		uiFormatAttr.setLinkedItemList(null);
		uiFormatAttr.setUseDynSubsetCodeSetInd(false);
		uiFormatAttr.setUseLinkRepoEditor(false);

		// An attribute is hidden by the filter only when a preference exists and does not list it.
		if ((selectedUserPrefFAMap != null) && (selectedUserPrefFAMap.get(battr.getFormatAttrId()) == null)){
			uiFormatAttr.setHiddenByFilter(true);
		}else{
			uiFormatAttr.setHiddenByFilter(false);
		}

		if(
				(definedCtrlFmtAttrMap!=null) 
				&&
				(definedCtrlFmtAttrMap.get(id)!=null)
				)
			uiFormatAttr.setDynControlAttrInd(true);
		else
			uiFormatAttr.setDynControlAttrInd(false);

		UIGroup uiGroup = groupHash.get(bgroup.getAttrGroupId());
		if (uiGroup == null) {
			uiGroup = new UIGroup(bgroup, tabId,bs);
		}

		//now build error list
		if (uiFormatAttr.isHasError()) {
			// The group is flagged once, and every failing attribute is still reported to it.
			if (!uiGroup.isHasError()) {
				uiGroup.setHasError(true);
			}
			uiGroup.getAttrTabId();

			uiGroup.updateErrorStatus(uiFormatAttr);
		}

		boolean canRead = false;
		boolean canEdit = false;

		// Rights resolve in this order. A system user gets everything. Otherwise the security
		// entry applies, then the attribute's own defaults when there is none. A non-editable item
		// forces read-only last.
		if(isSystemUser) {
			canRead = true;
			canEdit = true;
		}
		else {
			AttrSecurityObject	aso = null;
			if(attrSecurityMap!=null)
				aso = attrSecurityMap.get(battr.getFormatAttrId());
			if(aso!=null) {
				canRead = aso.getCanRead();
				canEdit = aso.getCanWrite();
				// The owner-edit flag is set whether or not this user owns the item. Edit rights
				// are granted only when the owner matched.
				if(!canEdit) {
					if(ownerFmtAttr!=null && aso.getCanOwnerWrite()) {
						uiFormatAttr.setCanOwnerEdit(true);
						if(curItemTaxOwnerMatchUserIdFlag)
							canEdit = true;
					}
				}
			}
			else {
				canRead = battr.canRead();
				canEdit = battr.canEdit();
			}

			if(item!=null) {
				if(!item.getIsEditable())
					canEdit = false;
			}
		}

		uiFormatAttr.setCanRead(canRead);
		uiFormatAttr.setCanEdit((canEdit)?1:0);

		uiGroup.getAttrList().add(uiFormatAttr);

		// A new group is registered here. An existing group is put back as the same instance.
		groupHash.put(uiGroup.getId(), uiGroup);
		return uiFormatAttr;
	}

	/**
	 * Creates a map of all the format attributes that this user wants to display
	 */
	private LinkedHashMap<Long,Long> getSelectedUserPrefFAMap(BuserPreference selectedUserPref){
		// Returns null for a null preference. Keys equal values and keep display order, and
		// duplicate attributes collapse into one entry.
		LinkedHashMap<Long,Long> selectedUserPrefFAMap = new LinkedHashMap<Long,Long>();

		if (selectedUserPref == null)
			return null;

		Iterator<BuserPrefDisplayAttr> it = selectedUserPref.getBuserPrefDisplayAttrs().iterator();

		BuserPrefDisplayAttr display;
		Long idDisplay;

		while (it.hasNext()){
			display = (BuserPrefDisplayAttr)it.next();
			idDisplay = ((BuserPrefDisplayAttr)display).getBformatAttr().getFormatAttrId();
			selectedUserPrefFAMap.put(idDisplay, idDisplay);
		}

		return selectedUserPrefFAMap;
	}

	/**
	 * Fetches a list of the attribute tabs for the given repository to proide menus for the repository in the item selection list
	 *     
	 *     The status attr tab is added at the end of the list.
	 * @param repositoryId
	 *     Id of the repository
	 * @return
	 *     null if the repository is not found otherwise an array list of BAttrtab DTO objects.
	 * @throws Exception
	 */
	public ArrayList<AttrTabDTO> getRepoAttrTabList(Long repositoryId, Long userPreferenceId, Bsession bs) throws Exception {
		ArrayList<AttrTabDTO> objList = new ArrayList<AttrTabDTO>();

		BmasterRepository bmr = rf_.getMasterRepositoryLite(repositoryId, bs);

		// A null or zero id, or an unknown repository, gives null rather than an empty list.
		if (repositoryId == null || repositoryId.intValue() == 0 || bmr == null) {
			return null;
		}

		// Keyed by sequence number, so tabs come out in ascending order. Two tabs with the same
		// number keep only the later one.
		TreeMap<Long, BattrTab> attrTabHash = new TreeMap<Long, BattrTab>();

		List<BattrTab> activeAttrTabList = adf_.getAttrTabListByProfileId(bmr.getBprofile().getProfileId(), userPreferenceId, bs);

		if (activeAttrTabList != null){
			for (BattrTab attrTab : activeAttrTabList){
				// the map is sorted by attr tab sequence number
				attrTabHash.put(attrTab.getSequenceNum(), attrTab);
			}
		}

		for (BattrTab bObj : attrTabHash.values()) {
			AttrTabDTO obj = ObjCopyUtil.copyObj(bObj, false);
			objList.add(obj);
		}

		//now get the state tab
		BattrTab stateTab = pf_.getAttrTab(EPIMConstants.ATTR_TAB_ID_STATE, bs);
		if (stateTab != null) {
			AttrTabDTO obj = ObjCopyUtil.copyObj(stateTab, false);
			objList.add(obj);
		}

		return objList;
	}

	/**
	 * Collects tabs of relationships shown in the editor: parent-side ones flagged 1 for
	 * display-parent, and child-side ones flagged 1 for display-child. Only the first child
	 * repository of a relationship is looked at. The same tab can appear more than once.
	 */
	private ArrayList<BattrTab> getAttrTabForLinkedAttr(Long repositoryId, Bsession bs) throws Exception {
		ArrayList<BattrTab> attrTabList = new ArrayList<BattrTab>();
		//get relationship for child repository
		List<BlinkRelationship>  lrcList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);

		//get relationship for parent repository
		List<BlinkRelationship>  lrpList = rlf_.getChildLinkRelationshipList(repositoryId, bs);

		//get the attr tab for the child item
		if (lrcList != null && lrcList.size() > 0){
			for (BlinkRelationship lr : lrcList){
				if ((lr.getEditorDisplayParentInd() != null) && (lr.getEditorDisplayParentInd().equals(new Long("1"))) && (lr.getBattrGroup() != null) &&
						(lr.getBattrGroup().getBattrTab() != null) && (lr.getBattrGroup().getBattrTab().getAttrTabId() != null)){
					attrTabList.add(lr.getBattrGroup().getBattrTab());
				}
			}
		}

		if (lrpList != null && lrpList.size() > 0){
			BlinkChildRepository lcr = null;
			for (BlinkRelationship lr : lrpList){
				if (
						(lr.getEditorDisplayChildInd() != null) && 
						(lr.getEditorDisplayChildInd().equals(new Long("1"))) &&
						(lr.getBlinkChildRepositories().iterator().hasNext())
						){
					lcr = (BlinkChildRepository) lr.getBlinkChildRepositories().iterator().next();
					if (
							(lcr.getBattrGroup() != null) &&
							(lcr.getBattrGroup().getBattrTab() != null) && 
							(lcr.getBattrGroup().getBattrTab().getAttrTabId() != null)
							){
						attrTabList.add(lcr.getBattrGroup().getBattrTab());
					}
				}
			}
		}

		return attrTabList;
	}


	@SuppressWarnings("unchecked")
	public TreeMap getSearchTypeList(Long repoId, Long linkId,  Bsession bs) throws Exception{
		// Keys are the strings "0" to "3". As single digits they sort in numeric order.
		TreeMap serchTypeMap = new TreeMap();

		String label = "";
		label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.attr", bs);
		serchTypeMap.put(String.valueOf(0), label);

		label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.state", bs);
		serchTypeMap.put(String.valueOf(1), label);

		boolean addCatOwner = false;

		if (!addCatOwner){
			ArrayList<LabelValueBean> ownerFmtAttrList = new ArrayList<LabelValueBean>();

			BtextSearchConfigAttr tscAttrObj = new BtextSearchConfigAttr();
			//TODO how to get default language
			String defLangId="";
			// The owner type depends only on whether this call adds any entry to the list.
			getAvailableFmtAttrList(repoId, linkId, "0:0", "", ownerFmtAttrList, true, tscAttrObj, defLangId, bs);

			if (ownerFmtAttrList != null && ownerFmtAttrList.size() != 0){
				addCatOwner = true;
			}
		}

		if (addCatOwner) {
			label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.owner", bs);
			serchTypeMap.put(String.valueOf(2), label);
		}

		// The link search type is offered only for a non-null, non-zero link id.
		if (linkId != null && linkId.intValue() != 0){
			label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.link", bs);
			serchTypeMap.put(String.valueOf(3), label);

		}

		return serchTypeMap;
	}





}
