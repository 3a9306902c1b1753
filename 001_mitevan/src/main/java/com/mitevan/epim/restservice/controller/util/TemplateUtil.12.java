package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ImportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ImportTemplateBasicDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Service helper for import templates: creates, updates and deletes the template record, and
 * rebuilds its repository/link/column tree from a node DTO.
 */
public class TemplateUtil extends BaseUtil {

  private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
  private ImportConfigFacade icf_ = ImportConfigFacade.getNewInstance();

  public void createImportTemplate(ImportTemplateBasicDTO newObj, Long repositoryId, Bsession bs) throws Exception {
		
		if(newObj==null || null==newObj.getName() || newObj.getName().length()==0){
			throw new InvalidParamException("Template name is null");
		}
		
		if(newObj.getTypeCode()==null){
			throw new InvalidParamException("Template type is null");
		}
		
		if(repositoryId==null){
			throw new InvalidParamException("Repository ID is null");
		}
		
		MasterDetailObject mdo = rf_.getMasterDetail(repositoryId, bs);
		if(null == mdo){
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		BimportConfig bObj = new BimportConfig();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id is cleared so the store creates a new record.
		bObj.setImportConfigId(null);
		
		
		BimportConfigDetail configDetail = new BimportConfigDetail();
		configDetail.setBmasterRepository(mdo.getMasterRepository());
		// A new template starts with one detail: the given repository as root, at import order 0.
		configDetail.setStartRepositoryInd(1L);
		configDetail.setImportOrderNum(0L);
		bObj.setBimportConfigDetails(new HashSet<BimportConfigDetail>());
		bObj.getBimportConfigDetails().add(configDetail);
		icf_.storeImportConfig(bObj, bs);
		// The generated id is passed back to the caller through the DTO.
		newObj.setTemplateId(bObj.getImportConfigId());
	}

	public void updateImportTemplate(Long templateId, ImportTemplateBasicDTO newObj, Bsession bs) throws Exception {
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(null == bObj){
			throw new ObjNotFoundException("Import Template", templateId);
		}
		
		if(newObj.getName()==null || newObj.getName().length()==0){
			throw new InvalidParamException("Template name is null");
		}
		
		if(newObj.getTypeCode()==null){
			throw new InvalidParamException("Template type is null");
		}else if(bObj.getTypeCode()!=null && newObj.getTypeCode().longValue()!=bObj.getTypeCode().longValue()){
			throw new InvalidParamException("Template type cannot be changed");
		}
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id from the path is set again after the copy, so the stored record keeps it whatever
		// the copy set.
		bObj.setImportConfigId(templateId);
		icf_.storeSimpleImportConfig(bObj, bs);

	}

	public void deleteImportTemplateById(Long templateId, Bsession bs) throws Exception{
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		// The lookup first makes a missing template raise ObjNotFoundException before anything is
		// deleted.
		if(null == bObj){
			throw new ObjNotFoundException("Import Template", templateId);
		}
		
		icf_.deleteImportConfig(templateId, bs);
		
		
	}

	public boolean updateImportTemplateNodeTree(Long templateId,	ImportTemplateNodeDTO newObj, Bsession bs) throws Exception{
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(bObj==null){
			getLogger().severe("No importConfig found for the id:" + templateId);
	        throw new ObjNotFoundException("Import", templateId);
		}
		
		if(bObj.getBimportConfigDetails()==null || bObj.getBimportConfigDetails().size()==0){
			getLogger().severe("No importConfigDetail object found");
	        throw new Exception("No importConfigDetail object found");
		}
		
		BmasterRepository rootRepo = null;
        // The first detail with start indicator 1 is the root of the tree.
        for (Iterator i=bObj.getBimportConfigDetails().iterator(); i.hasNext();) {
          BimportConfigDetail cfgDetail = (BimportConfigDetail)i.next();
          if ((cfgDetail.getStartRepositoryInd() != null) && (cfgDetail.getStartRepositoryInd().intValue() == 1)) {
            rootRepo = cfgDetail.getBmasterRepository();
            break;
          }
        }
        
        if(rootRepo==null){
        	getLogger().severe("No rootRepo found");
            throw new Exception("No rootRepo found");
        }
        
        TemplateCustomLinkrelObj templateRootLinkrelObj = new TemplateCustomLinkrelObj(bs, rootRepo, null, true, false, bObj, null);
        templateRootLinkrelObj.setSelected(true);

        TemplateCustomImportCfgObj templateCustomImportCfgObj = new TemplateCustomImportCfgObj(bObj, bs);
        templateCustomImportCfgObj.setTemplateRootRepoLinkObj(templateRootLinkrelObj);
        
            if (templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap() != null) {
              // The root detail is keyed "0:" plus the root repository id, matching the key built
              // in the update step.
              BimportConfigDetail importDetail = (BimportConfigDetail) templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get("0:" + rootRepo.getRepositoryId());

              BimportConfigLink rootLink = new BimportConfigLink();
              rootLink.setBimportConfigDetail(importDetail);

              templateRootLinkrelObj.setLinkRel(rootLink);
            }
         
            ArrayList<String> scanedImportConfigNodeComdIdList = new ArrayList<String>();
            ArrayList<String> selectedImportConfigNodeComdIdList = new ArrayList<String>();

        // Selection state is cleared before the scan, so only the nodes in this request count as
        // selected.
        templateCustomImportCfgObj.clearSortedSelRepoCombIdList();
        templateCustomImportCfgObj.getCheckboxValueMap().clear();

          scanUpdateImportConfigDetailLinkColoumInfo(newObj, null, templateCustomImportCfgObj, bs, scanedImportConfigNodeComdIdList, selectedImportConfigNodeComdIdList);
          
          StringBuffer errBuf = new StringBuffer();
          // Nothing is stored unless validation passes; on failure the collected messages are
          // thrown, so this method never returns false.
          boolean validFlag = doValidateTemplateImportConfig(templateCustomImportCfgObj, errBuf, bs);

          if (validFlag) {
            boolean isCopyForImport = false;
            storeTemplateImportConfig(templateCustomImportCfgObj, isCopyForImport,bs);
            return true;
          }

          getLogger().severe("Validate ImportTemplateNodeTree failed, the error message: "+errBuf.toString());
          throw new Exception("Validate ImportTemplateNodeTree failed, the error message: "+errBuf.toString());
		
	}
	
    private void scanUpdateImportConfigDetailLinkColoumInfo(ImportTemplateNodeDTO newObj, Long prevLinkId, TemplateCustomImportCfgObj templateCustomImportCfgObj, Bsession bsession, ArrayList<String> scanedImportConfigNodeComdIdList, ArrayList<String> selectedImportConfigNodeComdIdList) throws Exception
    {
      String comdId = "";
      boolean isRoot = false;

      if (newObj.getLinkId() == null) {
        isRoot = true;
      }

      if ((isRoot) || (newObj.getLinkId() != null)) {
        if (!isRoot) {
          comdId = newObj.getLinkId() + ":" + newObj.getRepoName();
          if (newObj.isSelected()) {
            selectedImportConfigNodeComdIdList.add(comdId);
          }
        }
        else {
          // The root is always treated as selected; scan ids use the repository name, unlike the
          // repository ids used in the maps.
          comdId = "0:" + newObj.getRepoName();
          selectedImportConfigNodeComdIdList.add(comdId);
        }
      }

      scanedImportConfigNodeComdIdList.add(comdId);

      // Unselected nodes are recorded as scanned, but neither they nor their children are applied.
      if (!newObj.isSelected())
        return;
      updateImportLinkDetailColumnData(newObj, prevLinkId, templateCustomImportCfgObj, bsession);

      ArrayList linkedNodeList = newObj.getLinkedNodeList();
      if ((linkedNodeList == null) || (linkedNodeList.size() <= 0)) {
        return;
      }

      ImportTemplateNodeDTO linkedNode = null;
      Iterator linkedNodeIter = linkedNodeList.iterator();

      while (linkedNodeIter.hasNext()) {
        linkedNode = (ImportTemplateNodeDTO)linkedNodeIter.next();

        // Unselected children are skipped outright and are not even added to the scanned list.
        if (!linkedNode.isSelected())
          continue;
        // The current node's link id becomes the child's previous link id; for the root this is
        // null.
        scanUpdateImportConfigDetailLinkColoumInfo(linkedNode, newObj.getLinkId(), templateCustomImportCfgObj, bsession, scanedImportConfigNodeComdIdList, selectedImportConfigNodeComdIdList);
      }
    }
  
  
    private void updateImportLinkDetailColumnData(ImportTemplateNodeDTO curNodeObj, Long nodePrevLinkId, TemplateCustomImportCfgObj templateCustomImportCfgObj, Bsession bsession)
    throws Exception
    {
      // Columns created in this call get negative ids counting down from the negated clock, e.g.
      // -T, -T-1, -T-2, so each stays distinct within one call.
      long newId = -System.currentTimeMillis();

      boolean repositoryReplacementFlag = false;
      if ((templateCustomImportCfgObj != null) && (templateCustomImportCfgObj.getImportConfig().getRepositoryReplacementInd() != null) && (templateCustomImportCfgObj.getImportConfig().getRepositoryReplacementInd().longValue() == 1L))
      {
        repositoryReplacementFlag = true;
      }

      String repoName = curNodeObj.getRepoName();
      BmasterRepository repoObj = RepositoryFacade.getInstance().getMasterRepository(repoName, bsession);
      String repoId = repoObj.getRepositoryId().toString();

      BimportConfigDetail icDetail = null;
      String combId = "";

      // A node without a link id is the root; its combined id is "0:" plus the repository id, e.g.
      // "0:42".
      if (curNodeObj.getLinkId() == null) {
        combId = "0:" + repoId;
        templateCustomImportCfgObj.getSortedSelRepoCombIdList().add(combId);
        icDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
        if (icDetail == null) {
          icDetail = new BimportConfigDetail();
          icDetail.setImportConfigDetailId(new Long(-System.currentTimeMillis()));
          icDetail.setBimportConfig(templateCustomImportCfgObj.getImportConfig());

          try {
            icDetail.setBmasterRepository(repoObj);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().put(combId, icDetail);
        }
        icDetail.setShortName(curNodeObj.getShortName());
        icDetail.setStartRepositoryInd(new Long(1L));
        icDetail.setInactiveStatusValue(curNodeObj.getInactiveStatusValue());
        templateCustomImportCfgObj.getSelCombIdToRepoObjMap().put(combId, icDetail.getBmasterRepository());
      }
      else {
        // Linked nodes use "linkId:repositoryId", e.g. "7:42", so the same repository reached
        // through two links gets two entries.
        combId = curNodeObj.getLinkId().toString() + ":" + repoId;
        templateCustomImportCfgObj.getSortedSelRepoCombIdList().add(combId);
        templateCustomImportCfgObj.getCheckboxValueMap().put(curNodeObj.getLinkId().toString(), "1");

        String tmpPrevLinkId = "";
        if (nodePrevLinkId != null) {
          tmpPrevLinkId = nodePrevLinkId.toString();
        }

        boolean isParentRepo = false;

        // A link already in the template is reused; otherwise a new link and detail pair is built
        // and registered in every lookup map.
        BimportConfigLink icLink = (BimportConfigLink)templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId);
        BlinkRelationship link = null;
        icDetail = null;

        if (icLink == null) {
          icLink = new BimportConfigLink();
          icLink.setImportConfigLinkId(new Long(-System.currentTimeMillis()));

          link = RepositoryLinkFacade.getInstance().getLinkRelationship(curNodeObj.getLinkId(), bsession);
          if(link==null){
        	  throw new ObjNotFoundException("Link", curNodeObj.getLinkId());
          }
          icLink.setBlinkRelationship(link);

          if (link.getBmasterRepository().getRepositoryId().toString().equals(repoId)) {
            isParentRepo = true;
          }

          templateCustomImportCfgObj.getLinkRelationIdToLinkRelationObjMap().put(curNodeObj.getLinkId().toString(), link);

          icDetail = new BimportConfigDetail();
          icDetail.setImportConfigDetailId(new Long(-System.currentTimeMillis()));
          icDetail.setBimportConfig(templateCustomImportCfgObj.getImportConfig());
          icDetail.setBmasterRepository(repoObj);
          
          templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().put(combId, icDetail);

          HashSet linkSet = new HashSet();
          ArrayList linkList = new ArrayList();
          linkList.add(icLink);
          linkSet.addAll(linkList);
          icDetail.setBimportConfigLinks(linkSet);

          icLink.setBimportConfigDetail(icDetail);
          templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().put(combId, icLink);
          templateCustomImportCfgObj.getSelCombIdToRepoObjMap().put(combId, icDetail.getBmasterRepository());
          templateCustomImportCfgObj.getCheckboxValueMap().put(curNodeObj.getLinkId().toString(), "1");
        }
        else
        {
          link = icLink.getBlinkRelationship();

          if (link.getBmasterRepository().getRepositoryId().toString().equals(repoId)) {
            isParentRepo = true;
          }

          // A known link must already have its detail under the same combined id.
          icDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
          if (icDetail == null) {
        	  getLogger().severe("ImportCfgDetail object not found for the combId: "+combId );
              throw new Exception("ImportCfgDetail object not found for the combId: "+combId);
          }
        }

        // Only the root detail carries start indicator 1; every linked detail is reset to 0.
        icDetail.setStartRepositoryInd(new Long(0L));
        icDetail.setInactiveStatusValue(curNodeObj.getInactiveStatusValue());

        // When the link's own repository is this node's repository, the link points back to this
        // node's detail as its parent.
        if (isParentRepo)
        {
          icLink.setParentIcdId(icDetail.getImportConfigDetailId());
        } else {
          BimportConfigDetail parentIcDetail = null;

          if ((tmpPrevLinkId != null) && (!tmpPrevLinkId.equals("")))
            parentIcDetail = templateCustomImportCfgObj.getImportConfigDetailByLinkId(tmpPrevLinkId);
          else {
            // With no previous link id (a child of the root), the parent is the root detail.
            parentIcDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get("0:" + templateCustomImportCfgObj.getRootRepoId().toString());
          }

          if (parentIcDetail != null) {
            icLink.setParentIcdId(parentIcDetail.getImportConfigDetailId());
          }
        }

        // A blank short name falls back to the repository name and is written back into the DTO.
        if ((curNodeObj.getShortName() == null) || (curNodeObj.getShortName().length() == 0)) {
          curNodeObj.setShortName(repoObj.getName());
        }

        icDetail.setShortName(curNodeObj.getShortName());
        icLink.setShortName(curNodeObj.getShortName());

      }

      if (icDetail != null) {
        HashMap fmtAttrMap = templateCustomImportCfgObj.getFormatAttrMap(repoObj.getRepositoryId());
        // The cached format attributes are used first, and the database is read only when that
        // cache is empty.
        if ((fmtAttrMap == null) || (fmtAttrMap.size() <= 0)) {
          fmtAttrMap = templateCustomImportCfgObj.getFormatAttrMapFromDB(repoObj.getRepositoryId(), bsession);
        }

        ArrayList templateAttrList = curNodeObj.getTemplateAttrList();

        HashMap<String, HashMap<String, BimportConfigColumn>> combIdToImportConfigColumnObjMapMap = templateCustomImportCfgObj.getCombIdToImportConfigColumnObjMapMap();

        if ((templateAttrList != null) && (templateAttrList.size() > 0))
        {
          HashMap fmtAttrIdToImportConfigColumnObjMap = templateCustomImportCfgObj.getfmtAttrIdToImportConfigColumnObjMap(combId);

          if (fmtAttrIdToImportConfigColumnObjMap == null) {
            fmtAttrIdToImportConfigColumnObjMap = new HashMap();
            combIdToImportConfigColumnObjMapMap.put(combId, fmtAttrIdToImportConfigColumnObjMap);
          }

          String fmtAttrIdStr = null;
          HashMap oldMappedMap = new HashMap();
          Iterator fmtAttrIdIter = fmtAttrIdToImportConfigColumnObjMap.keySet().iterator();
          while (fmtAttrIdIter.hasNext()) {
            fmtAttrIdStr = (String)fmtAttrIdIter.next();
            oldMappedMap.put(fmtAttrIdStr, fmtAttrIdStr);
          }

          Iterator templateAttrIter = templateAttrList.iterator();
          ImportTemplateAttrDTO tempAttrDTO = null;
          BimportConfigColumn icColumn = null;
          Long fmtAttrId = null;
          String srcColName = "";
          String defVal = "";
          Long alternativeKeyInd = null;
          Long overrideOptionInd = null;

          long srcColNameMappedCount = 0L;
          long alternatePkeySeqNum = 1L;

          Long icColumnId = null;
          String icColumnIdStr = null;
          while (templateAttrIter.hasNext()) {
            tempAttrDTO = (ImportTemplateAttrDTO)templateAttrIter.next();

            icColumnIdStr = "";
            icColumnId = tempAttrDTO.getImportTemplateAttrId();
            if (icColumnId != null) {
              icColumnIdStr = icColumnId.toString();
            }

            fmtAttrId = tempAttrDTO.getAttributeId();
            fmtAttrIdStr = fmtAttrId.toString();

            // Existing columns are looked up by the DTO's template attribute id, not by its
            // attribute id; a DTO without that id always gets a new column.
            icColumn = (BimportConfigColumn)fmtAttrIdToImportConfigColumnObjMap.get(icColumnIdStr);

            // Whatever is left in oldMappedMap after the loop was not sent in this request and is
            // dropped below.
            oldMappedMap.remove(icColumnIdStr);

            srcColName = tempAttrDTO.getSourceColumnName();
            defVal = tempAttrDTO.getDefaultValue();
            if (defVal == null) {
              defVal = "";
            }
            alternativeKeyInd = tempAttrDTO.getAlternatePkeyInd();
            overrideOptionInd = tempAttrDTO.getOverrideOptionInd();

            getLogger().fine("srcColName=" + srcColName + " defVal= " + defVal + " alternativeKeyInd = " + alternativeKeyInd);

            if (((srcColName == null) || (srcColName.equals(""))) && ((defVal == null) || (defVal.equals(""))))
            {
              fmtAttrIdToImportConfigColumnObjMap.remove(fmtAttrId);
            }
            else {
              if ((srcColName != null) && (!srcColName.equals(""))) {
                srcColNameMappedCount += 1L;
              }

              if (icColumn == null) {
                icColumn = new BimportConfigColumn();
                icColumn.setImportConfigColumnId(new Long(newId));
                newId -= 1L;

                // A positive attribute id refers to a format attribute; zero or negative is stored
                // as an item state column id instead.
                if (fmtAttrId.longValue() > 0L)
                  icColumn.setBformatAttr((BformatAttr)fmtAttrMap.get(fmtAttrId));
                else {
                  icColumn.setItemStateColumnId(fmtAttrId);
                }

                // New columns are keyed by their own negative id string, so a later lookup by
                // template attribute id can find them.
                fmtAttrIdToImportConfigColumnObjMap.put(icColumn.getImportConfigColumnId().toString(), icColumn);
              }

              icColumn.setSourceColumnName(srcColName);
              icColumn.setDefaultValue(defVal);
              icColumn.setColumnPosition(tempAttrDTO.getColumnPosition());
              // Alternate key numbers are reassigned on every update: flagged attributes get 1, 2,
              // 3 in list order and all others get 0.
              icColumn.setAlternatePkeyInd(new Long(0L));

              if ((alternativeKeyInd != null) && (alternativeKeyInd.longValue() > 0L)) {
                icColumn.setAlternatePkeyInd(new Long(alternatePkeySeqNum));
                alternatePkeySeqNum += 1L;
              }
              // Override is kept only when the template has repository replacement on and the
              // attribute asks for it; otherwise it is cleared.
              icColumn.setOverrideOptionInd(null);

              if (repositoryReplacementFlag
                && (overrideOptionInd != null) && (overrideOptionInd.longValue() == 1L))
              {
                icColumn.setOverrideOptionInd(new Long(1L));
              }

              icColumn.setLanguageExt(null);

              if ((tempAttrDTO.getLanguageExt() != null) && (!tempAttrDTO.getLanguageExt().equals("")))
              {
                icColumn.setLanguageExt(tempAttrDTO.getLanguageExt());
              }
            }
          }
          if (oldMappedMap.size() > 0) {
            Iterator idIterator = oldMappedMap.keySet().iterator();
            while (idIterator.hasNext()) {
              fmtAttrIdStr = (String)idIterator.next();
              fmtAttrIdToImportConfigColumnObjMap.remove(fmtAttrIdStr);
            }
          }
          // Counts only attributes mapped to a source column; attributes that have only a default
          // value are not counted.
          templateCustomImportCfgObj.setRepoMappedColumnCount(combId, new Long(srcColNameMappedCount));
        }
        else {
          // A node without attributes leaves a null column map for its combined id.
          combIdToImportConfigColumnObjMapMap.put(combId, null);
        }
      }
    }
    
}
