package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemListPermissionDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigAttrObject;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.struts.util.LabelValueBean;

/**
 * Builds the repository-level data that REST controllers return: table headers, item permissions,
 * search types and link relationships.
 */
public class RepoUtil extends BaseUtil{

    /**
     * Each RepoUtil holds its own facade instances.
     */
    private RepositoryFacade rf_ 				= RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ 			= RepositoryDataFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ 			= RepositoryLinkFacade.getNewInstance();
    private UserPreferenceFacade upf_ 			= UserPreferenceFacade.getNewInstance();
    private TextSearchFacade tsf_                = TextSearchFacade.getNewInstance();


    /**
     * getTableHeaderList
     * @param userPreferenceId
     * @param repositoryId
     * @param bs
     * @param codeSetDetail 
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<MainTableHeaderDTO> getTableHeaderList(Long userPreferenceId, Long repositoryId, Bsession bs, String codeSetDetail) throws Exception {
        List<MainTableHeaderDTO> objList = new ArrayList<MainTableHeaderDTO>();
        MasterDetailObject repoObj = null;

        BuserPreference pref = null;
        Long linkAttrDispOrder = null;

        // A positive preference id wins over repositoryId. The repository then comes from the
        // preference, and the repositoryId argument is not used.
        if (userPreferenceId != null && userPreferenceId > 0) {
            pref 		= upf_.getUserPreference(userPreferenceId, bs);
            if (pref == null) {
                throw new ObjNotFoundException("User preference", userPreferenceId);
            }
            repoObj = rf_.getMasterDetail(pref.getBmasterRepository().getRepositoryId(), bs);
            linkAttrDispOrder = pref.getLinkedAttrDisplayInd();
        }
        else {
            repoObj = rf_.getMasterDetail(repositoryId, bs);
            if (repoObj == null) {
                throw new ObjNotFoundException("Repository", repositoryId);
            }
        }

        // Only the preference path can reach here with no repository, and it returns null rather
        // than an empty list.
        if (repoObj == null) {
            return null;
        }

        HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
        // System users skip attribute security. With an empty map, every column keeps canEdit
        // true.
        if (!DataAccessHelper.isSystemUser(bs.getBuser(), bs)) {
            attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                    repoObj.getMasterRepository().getRepositoryId(), 0, bs);
        }

        List<BrepositoryFmtAttrMapping> formatAttrMappingList = repoObj.getRepositoryFmtAttrMappingList();
        MainTableHeader tableHeader = null;
        BrepositoryFmtAttrMapping attrMapping = null;
        AttrSecurityObject aso = null;
        boolean canEdit = true;

        boolean appendDesc = false;
        List<MainTableHeader> tableHeaderList = null;
        if (pref == null)  {
            tableHeaderList = new ArrayList(formatAttrMappingList.size());
            for (int i = 0; i < formatAttrMappingList.size(); i++) {
                attrMapping = formatAttrMappingList.get(i);
                tableHeader = new MainTableHeader(attrMapping, bs);
                if (attrSecurityMap != null && attrSecurityMap.size() > 0) {
                    aso = attrSecurityMap.get(attrMapping.getBformatAttr().getFormatAttrId());
                    // When security applies, an attribute with no security entry is read-only.
                    canEdit = aso == null ? false : aso.getCanWrite();
                }
                tableHeader.setCanEdit(canEdit);
                // only static attributes are listed
                if (attrMapping.getBformatAttr() != null && Long.valueOf("1").equals(
                        attrMapping.getBformatAttr().getStaticInd())) {
                    tableHeaderList.add(tableHeader);
                }
            }

            // Orders by tab sequence, then group sequence, then attribute sequence. Any part that
            // cannot be read counts as 99999 and sorts last. For example, a header with tab 2 and
            // no group follows a header with tab 2 and group 5.
            Collections.sort(tableHeaderList, new Comparator<MainTableHeader>() {
                public int compare(MainTableHeader o1, MainTableHeader o2) {
                    int g1 = 99999, g2 = 99999, t1 = 99999, t2 = 99999, s1 = 99999, s2 = 99999;
                    try { t1 = o1.getBformatAttr().getBattrGroup().getBattrTab().getSequenceNum().intValue(); } catch (Exception e) {}
                    try { t2 = o2.getBformatAttr().getBattrGroup().getBattrTab().getSequenceNum().intValue(); } catch (Exception e) {}
                    try { g1 = o1.getBformatAttr().getBattrGroup().getSequenceNum().intValue(); } catch (Exception e) {}
                    try { g2 = o2.getBformatAttr().getBattrGroup().getSequenceNum().intValue(); } catch (Exception e) {}
                    // A null sequence becomes the string "null", which fails to parse, so that
                    // header keeps 99999.
                    try { s1 = Integer.parseInt(String.valueOf(o1.getBformatAttr().getSequenceNum())); } catch (Exception e) {}
                    try { s2 = Integer.parseInt(String.valueOf(o2.getBformatAttr().getSequenceNum())); } catch (Exception e) {}

                    if (t1 < t2) return -1;
                    if (t1 > t2) return 1;
                    else if (t1 == t2) {
                        if (g1 < g2) return -1;
                        if (g1 > g2) return 1;
                        else if (g1 == g2) {
                            if (s1 < s2) return -1;
                            if (s1 > s2) return 1;
                            else if (s1 == s2) return 0;
                            else return 1;
                        }
                        else return 1;
                    }
                    else return 1;
                }
            });
        }
        else {
            // Codeset descriptions are appended only when the indicator is exactly 1.
            if (pref.getCodesetDescriptionInd() != null && pref.getCodesetDescriptionInd().longValue() == 1) {
                appendDesc = true;
            }
            tableHeaderList = new ArrayList(pref.getBuserPrefDisplayAttrs().size());
            BuserPrefDisplayAttr displayAttr = null;
            MasterRepositoryObject linkedRepoObj = null;
            Iterator<BuserPrefDisplayAttr> iterator = pref.getBuserPrefDisplayAttrs().iterator();
            while (iterator.hasNext()) {
                displayAttr = iterator.next();
                Long idDisplay = displayAttr.getBformatAttr().getFormatAttrId();

                linkedRepoObj = null;

                // A display attribute with a null or zero id matches neither branch and is left
                // out of the list.
                if (idDisplay != null && idDisplay.intValue() > 0) { // attribute
                    attrMapping = null;

                    if (displayAttr.getBlinkRelationship() == null) {
                        HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = repoObj.getBrepositoryFmtAttrMappingHash();
                        attrMapping = formatAttrMappingMap.get(idDisplay);
                    }
                    else {	//Get the mapped attr.
                        // A column taken through a link relationship is resolved against the
                        // linked repository's attribute mappings, not the current one.
                        linkedRepoObj = rdf_.getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), repoObj, bs);
                        HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = linkedRepoObj.getBrepositoryFmtAttrMappingHash();
                        attrMapping = formatAttrMappingMap.get(idDisplay);
                    }

                    tableHeader = new MainTableHeader(attrMapping, displayAttr, linkedRepoObj, bs);

                    tableHeader.setDisplaySeqNum(displayAttr.getSeqNum());
                    tableHeader.setDisplayWidth(displayAttr.getDisplayWidth());
                    tableHeader.setUserPrefDisplayAttrId(displayAttr.getUserPrefDisplayAttrId());

                    if (attrSecurityMap != null && attrSecurityMap.size() > 0 && attrMapping != null) {
                        aso = attrSecurityMap.get(attrMapping.getBformatAttr().getFormatAttrId());
                        canEdit = aso == null ? false : aso.getCanWrite();
                    }

                    tableHeader.setCanEdit(canEdit);

                    //
                    // if this is one of the sort columns:
                    //
                    Iterator<BuserPrefSortAttr> j = pref.getBuserPrefSortAttrs().iterator();
                    while (j.hasNext()) {
                        BuserPrefSortAttr sort = j.next();
                        Long idSort = null;
                        // Sort entries without a format attribute are matched by their item state
                        // column id instead. The first match sets the sort fields.
                        if (sort.getBformatAttr() != null) {
                            idSort = sort.getBformatAttr().getFormatAttrId();
                        } else {

                            idSort = sort.getItemStateColumn();
                        }
                        if (idSort.equals(idDisplay)) {

                            tableHeader.setSortDir(sort.getAscDescCode());
                            tableHeader.setSortSeqNum(sort.getSeqNum());
                            tableHeader.setUserPrefSortAttrId(sort.getUserPrefSortAttrId());
                            break;
                        }
                    }

                    // Sortability follows the attribute's searchable indicator. Unmapped columns
                    // keep the header's default.
                    if (attrMapping != null) {
                        tableHeader.setSortableInd(attrMapping.getSearchableInd());
                    }

                    tableHeaderList.add(tableHeader);
                }
                // non-attribute column (negative id)
                else if (idDisplay != null && idDisplay.intValue() < 0)
                {
                    linkedRepoObj = rdf_.getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), repoObj, bs);

                    tableHeader = new MainTableHeader(displayAttr, linkedRepoObj, bs);


                    Iterator<BuserPrefSortAttr> k = pref.getBuserPrefSortAttrs().iterator();
                    while (k.hasNext()) {
                        BuserPrefSortAttr sort = k.next();
                        Long idSort = null;
                        if (sort.getBformatAttr() != null) {
                            idSort = sort.getBformatAttr().getFormatAttrId();
                        } else {
                            idSort = sort.getItemStateColumn();
                        }
                        if (idSort.equals(idDisplay)) {
                            tableHeader.setSortDir(sort.getAscDescCode());
                            tableHeader.setSortSeqNum(sort.getSeqNum());
                            // A non-attribute column is sortable only when it is one of the
                            // preference's sort columns.
                            tableHeader.setSortableInd(new Long(1));

                            break;
                        }
                    }

                    tableHeaderList.add(tableHeader);
                }
            }

            // Orders by the stored display sequence, so sequence 3 comes before 10.
            Collections.sort(tableHeaderList, new Comparator<MainTableHeader>() {
                public int compare(MainTableHeader o1, MainTableHeader o2) {
                    Long seq1 = o1.getDisplaySeqNum();
                    Long seq2 = o2.getDisplaySeqNum();
                    return seq1.intValue() - seq2.intValue();
                }
            });
        }

        for (MainTableHeader header : tableHeaderList) {
            // linkAttrDispOrder is null when no preference was given.
            MainTableHeaderDTO obj = ObjCopyUtil.copyObj(header, linkAttrDispOrder, appendDesc);
            objList.add(obj);
        }

        //Code set dynamic attributes
        if(codeSetDetail != null && !codeSetDetail.equalsIgnoreCase("") ) {
            long newSeqNum = 1;

            ArrayList<String> dynAttrSysIdList = null;
            String dynAttrSysId = null;

            HashMap<String, String> dynAttrIdMap = new HashMap<String, String>();

            HashMap<String, ArrayList<String>> dynamicAssocMap 	=
                    DataCacheManager.getDynamicAssocMap ( repoObj.getMasterRepository().getBprofile().getProfileId(),
                            repoObj.getDynamicControlAttr(), bs );
            if (dynamicAssocMap != null) {

                dynAttrSysIdList = dynamicAssocMap.get(codeSetDetail);


                if(dynAttrSysIdList != null && dynAttrSysIdList.size()>0)
                {
                    Iterator<String> dynAttrSysIdIter = dynAttrSysIdList.iterator();
                    //Add the list of associated attributes to the hash map
                    while (dynAttrSysIdIter.hasNext()) {
                        dynAttrSysId = dynAttrSysIdIter.next();
                        // Drops the first two characters of the system id, leaving the numeric
                        // format attribute id that is parsed later. A two-character prefix
                        // followed by "57" gives "57".
                        dynAttrIdMap.put(dynAttrSysId.substring(2), "1");
                    }
                }
            }

            // Only search for the existence of attributes to draw if there were any ...
            if(dynAttrIdMap.size() > 0){
                dynAttrSysId = "";

                ArrayList<BuserPrefDisplayAttr> displayAttrList = new ArrayList<BuserPrefDisplayAttr>();

                Iterator<String> dynAttrSysIdIter = dynAttrSysIdList.iterator();
                BuserPrefDisplayAttr newDynDisplayAttr = null;

                // Generated dynamic columns get display sequence numbers starting at 2.
                newSeqNum += 1;

                // Starting from the negated clock and counting down gives each generated row its
                // own negative id, apart from the positive ids of stored display attributes.
                long newId = -System.currentTimeMillis(); // negative ids for the generated display attributes
                String dynAttrId = "";
                int i = 0;
                while (dynAttrSysIdIter.hasNext()) {
                    dynAttrSysId = dynAttrSysIdIter.next();
                    dynAttrId = dynAttrSysId.substring(2);
                    if(dynAttrIdMap.get(dynAttrId)!=null)
                    {
                        newDynDisplayAttr = new BuserPrefDisplayAttr();
                        newDynDisplayAttr.setUserPrefDisplayAttrId(new Long(newId));
                        newId--;
                        newDynDisplayAttr.setBuserPreference(pref);
                        newDynDisplayAttr.setBformatAttr(repoObj.getBformatAttr(Long.parseLong(dynAttrId)));
                        newDynDisplayAttr.setSeqNum(new Long(newSeqNum));
                        newSeqNum += 1;
                        newDynDisplayAttr.setDisplayWidth(new Long(40));
                        displayAttrList.add(newDynDisplayAttr);


                        MainTableHeaderDTO mth  = new MainTableHeaderDTO();

                        // i tracks the entry just appended to displayAttrList, so it must be
                        // advanced on both the skip path and the add path; otherwise later get(i)
                        // calls read the wrong attribute.
                        BformatAttr fmtAttr = displayAttrList.get(i).getBformatAttr();

                        // The repository has no attribute for this id, so no column is produced,
                        // but the index has already been kept in step.
                        if(fmtAttr == null)
                        {
                            i++;
                            continue;
                        }
                            
                            mth.setDisplayName(fmtAttr.getName());

                            mth.setAttrId((displayAttrList.get(i).getBformatAttr() == null) ? 0 : displayAttrList.get(i).getBformatAttr().getFormatAttrId()
                                    .longValue());

                            mth.setAttrKey("F_" + displayAttrList.get(i).getBformatAttr().getFormatAttrId());
                            // Generated display attributes never get a link relationship, so
                            // linkId is always 0 here.
                            mth.setLinkId((displayAttrList.get(i).getBlinkRelationship() == null) ? 0 : displayAttrList.get(i).getBlinkRelationship()

                                    .getLinkRelationshipId().longValue());
                            i++;

                            // A dynamic column that is already present is not added a second time.
                            if(!objList.contains(mth))
                                objList.add(mth);
                    }
                }
                return objList;
            }
        }

        return objList;
    }

    /**
     * getItemListPermission
     * @param repositoryId
     * @param userPreferenceId
     * @param bs
     * @throws Exception
     */
    public ItemListPermissionDTO getItemListPermission(Long repositoryId, Long userPreferenceId, Bsession bs) throws Exception {
        ItemListPermissionDTO obj = new ItemListPermissionDTO();
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);

        if(repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }

        //  Get the edit item permission
        if(repoObj.getMasterRepository() != null && repoObj.getMasterRepository().canEditItems()){
            obj.setEditItemInd(Boolean.TRUE);
        }else{
            obj.setEditItemInd(Boolean.FALSE);
        }

        //  Get the delete item permission
        if(repoObj.getMasterRepository() != null && repoObj.getMasterRepository().canDeleteItems() ){
            obj.setDeleteItemInd(Boolean.TRUE);
        }else{
            obj.setDeleteItemInd(Boolean.FALSE);
        }

        //  Get the system user permission
        boolean value = false;
        // If the system user check fails, the error is logged and the user is treated as a
        // non-system user.
        try {
            value = DataAccessHelper.isSystemUser( bs.getBuser(), bs );
        } catch ( Exception ex ) {
            this.getLogger().severe( ex );
        }
        obj.setSystemUserInd(value);

        //  Get the DAM linked enabled permission
        int result = 0;
        // DAM indicator values: 0 for none, 1 when the repository itself uses DAM, 2 for the
        // Publisher DAM master repository, and 3 for its link repository.
        if (repoObj.getMasterRepository().getDamUseInd() != null && repoObj.getMasterRepository().getDamUseInd().intValue() == 1)
        {
            result = 1;
        }
        if (result == 0)
        {
            // check if this is the Publisher DAM master or link repository
            PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo( false );

            // The Publisher repository's id is compared with this repository's master repository
            // id.
            if (damInfo.getMasterRepo() != null && damInfo.getMasterRepo().getMasterRepository() != null &&
                    damInfo.getMasterRepo().getMasterRepository().getRepositoryId() != null &&
                    damInfo.getMasterRepo().getMasterRepository().getRepositoryId().equals(repoObj.getMasterRepository().getMasterRepositoryId()))
            {
                result = 2;
            }

            // This check runs after the master check, so 3 takes precedence if both repositories
            // match.
            if (damInfo.getLinkRepo() != null && damInfo.getLinkRepo().getMasterRepository() != null &&
                    damInfo.getLinkRepo().getMasterRepository().getRepositoryId() != null &&
                    damInfo.getLinkRepo().getMasterRepository().getRepositoryId().equals(repoObj.getMasterRepository().getMasterRepositoryId()))
            {
                result = 3;
            }
        }
        obj.setDAMLinkEnabledInd(result);

        // Check if this repository has workflow work enabled.
        if (repoObj.getRepoWorkFlowSettingsConfigObj() != null && repoObj.getRepoWorkFlowSettingsConfigObj().isWorkflowEnabled())
        {
            obj.setWorkflowRegularEnabledInd(Boolean.TRUE);
            obj.setWorkflowBulkEnabledIndInd(Boolean.TRUE);
            obj.setWorkflowEnabledInd(Boolean.TRUE);
            // The multi-item send-to-workflow limit defaults to 200, and an unparsable setting
            // also falls back to 200.
            String max = envMgr.getConfig("recordlisting.sendtoworkflowlimit", "200");
            int workflowMultipleMax = 200;
            try {workflowMultipleMax = Integer.parseInt(max);} catch (NumberFormatException e) {workflowMultipleMax = 200;}
            obj.setWorkflowMultipleMax(workflowMultipleMax);
        } else {
            obj.setWorkflowRegularEnabledInd(Boolean.FALSE);
            obj.setWorkflowBulkEnabledIndInd(Boolean.FALSE);
            obj.setWorkflowEnabledInd(Boolean.FALSE);
        }

        boolean displayImage = false;
        // check image properties if DAM stuff enabled ...
        if (obj.getDAMLinkEnabledInd().intValue() > 0 )
        {
            BuserPreference userPref = null;
            if (userPreferenceId!=null)
            {
                userPref = upf_.getUserPreference(userPreferenceId, bs);
            }
            // With no preference, images and word wrap are on by default. Image size is 0 when it
            // is not stored.
            if( (userPref == null) || ( (userPref.getDisplayImageInd() != null) && Long.valueOf("1").equals(userPref.getDisplayImageInd()) ) )
            {
                displayImage = true;
            }

            if (displayImage)
            {
                obj.setDisplayImageEnabledInd(Boolean.TRUE);

                Boolean wordWrap = Boolean.FALSE;
                if ( (userPref == null) || Long.valueOf("1").equals(userPref.getWordWrapInd()) )
                    wordWrap = Boolean.TRUE;
                obj.setWordWrapEnabledInd(wordWrap);

                int imageSize = 0;
                if (userPref != null && userPref.getImageSize() != null)
                    imageSize = userPref.getImageSize().intValue();
                obj.setDisplayImageSize(imageSize);
            }else{
                obj.setDisplayImageEnabledInd(Boolean.FALSE);
                obj.setWordWrapEnabledInd(Boolean.FALSE);
                obj.setDisplayImageSize(0);
            }
        }

        return obj;
    }

    /**
     * Get the list of available search types for the given text search attribute id
     * @param searchConfigAttrId
     * @param bs
     * @return map of search type label to value
     * @throws Exception
     */
    public LinkedHashMap<String, String> getAttrSearchTypeList(Long searchConfigAttrId, Bsession bs) throws Exception {
        LinkedHashMap<String, String> objList = new LinkedHashMap<String, String>();

        if (searchConfigAttrId == null) {
            throw new InvalidParamException("Search Config Attribute id is null.");
        }

        BtextSearchConfigAttr textSearchConfigAttr = tsf_.getTextSearchConfigAttrById(searchConfigAttrId, bs);

        CustomTextSearchConfigAttrObject textSearchConfigAttrObj = new CustomTextSearchConfigAttrObject(textSearchConfigAttr, bs);

        List<LabelValueBean> searchOpList = textSearchConfigAttrObj.getTextSearchOpList();

        // The LinkedHashMap keeps the operator order. A repeated label keeps its first position
        // but takes the later value.
        for (LabelValueBean lableValue : searchOpList ) {
            objList.put(lableValue.getLabel(), lableValue.getValue());
        }

        return objList;
    }

    /**
     * getRepositoryLinkRelationshipList
     * @param repositoryId
     * @param linkedRepo
     * @param bs
     * @throws Exception
     */
    public List<LinkRelationshipDTO> getRepositoryLinkRelationshipList(Long repositoryId, boolean linkedRepo, Bsession bs) throws Exception {
        List<LinkRelationshipDTO> objList	= new ArrayList<LinkRelationshipDTO>();

        // Parent relationships come first, then child relationships. The facade's list is extended
        // in place, so it must be modifiable.
        List<BlinkRelationship> bObjList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);
        List<BlinkRelationship> childObjList = rlf_.getChildLinkRelationshipList(repositoryId, true, bs);
        bObjList.addAll(childObjList);

        if (bObjList == null || bObjList.size() == 0) {
            return objList;
        }

        BmasterRepository linkedRepository = null;

        for (BlinkRelationship bObj : bObjList) {
            linkedRepository = null;
            // The linked repository is resolved only when linkedRepo is requested. Otherwise the
            // copy receives null.
            if (linkedRepo) {
                // The repository is loaded again for each relationship.
                MasterRepositoryObject repo 			= rf_.getMasterRepository(repositoryId, bs);
                MasterRepositoryObject linkedRepoObj 	= rdf_.getLinkedRepositoryObj(bObj, repo, bs);
                if(linkedRepoObj != null ) {
                    linkedRepository = linkedRepoObj.getMasterRepository();
                }
            }
            // A failed copy is logged with user and link context and then rethrown, so a single
            // bad relationship fails the whole list.
            try {
                LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, linkedRepository, true);
                objList.add(obj);
            } catch (Exception ex) {
                this.getLogger().severe("getRepositoryLinkRelationshipList EXCEPTION: user=" + bs.getBuser().getLogin() + " userId="
                        + bs.getBuser().getUserId() + " link=" + bObj.getName() + " linkId=" + bObj.getLinkRelationshipId() + " repoId="
                        + repositoryId + " " + EPIMUtility.getStackTrace(ex));
                throw ex;
            }
        }

        return objList;
    }

}
