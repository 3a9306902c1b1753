package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgXmlObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import org.springframework.core.io.InputStreamResource;

public class TemplateUtil extends BaseUtil {

	private ImportConfigFacade icf_ = ImportConfigFacade.getNewInstance();
	private PubFacade pubf_ = PubFacade.getNewInstance();

	/**
	 * Copies a template's import config and its selected details, links and columns, and stores
	 * them; returns the stored config id. Any failure is rethrown as a plain Exception that keeps
	 * only the message.
	 */
	public Long storeTemplateImportConfig(TemplateCustomImportCfgObj templateCustomImportCfgObj, boolean isCopyForImport, Bsession bsession) throws Exception {
		try {
			ArrayList<TemplateCustomLinkrelObj> selectedNodeList = new ArrayList<>();

			String rootUuid = DataAccessHelper.generateUUID();
			StringBuffer errMsg = new StringBuffer();

			HashMap<String, String> invalidNodeLinkIdToNameMap = new HashMap<>();
			//before calling verifyLinkTree, clear the uuid of each selected import config detail
			clearTemplateImportConfigDetailUUID(templateCustomImportCfgObj);

			// Every error is collected before throwing, so the message lists all invalid links,
			// not just the first.
			if(!verifyLinkTree(templateCustomImportCfgObj, templateCustomImportCfgObj.getTemplateRootRepoLinkObj(), selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap) ){
				getLogger().severe("inlvalid links: " + errMsg.toString());
				throw new Exception(errMsg.toString());
			}

			BimportConfig importConfig = templateCustomImportCfgObj.getImportConfig();
			
			boolean isExchangeJob = false;
			// Type code 7 marks an exchange job; such jobs keep their id, name and details as
			// given.
			if(importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() == 7) {
				isExchangeJob = true;
			}
			// Shared by the config and file definition names, e.g. "Orders" becomes
			// "Orders_<millis>_Job".
			String suffix = "_" + String.valueOf(System.currentTimeMillis()) + "_Job";
			
			if(isCopyForImport && !isExchangeJob) {
				// A negative id built from the clock keeps the copy apart from the stored template
				// it came from.
				importConfig.setImportConfigId(new Long(-System.currentTimeMillis()));
				importConfig.setName(importConfig.getName() + suffix);
				if(importConfig.getTypeCode() == null || importConfig.getTypeCode().intValue() == 0) {
					importConfig.setTypeCode(new Long(1L));
				} else if(importConfig.getTypeCode().intValue() == 99) {
					importConfig.setTypeCode(new Long(199L));
				}
				importConfig.setAllLanguages(null);
			}
			
			BfileDefinition bfileDefinition = importConfig.getBfileDefinition();
			if(bfileDefinition != null) {
				
				
				if(isCopyForImport) {
					// Clearing the id and linked collections makes the store add a new file
					// definition rather than change the template's.
					bfileDefinition.setFileDefinitionId(null);
					bfileDefinition.setBfileLayoutMappings(null);
					bfileDefinition.setBimportConfigs(null);
					bfileDefinition.setBrmtDsns(null);
					
					bfileDefinition.setName(bfileDefinition.getName() + suffix);
				}
				DsnFacade.getInstance().storeFileDefinition(bfileDefinition, null, bsession);
				importConfig.setBfileDefinition(bfileDefinition);
			}
			
			
			
			
			if(!isExchangeJob) {
			
				String combId = "";
				ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
				ArrayList<BimportConfigDetail> icDetailList = new ArrayList<>();
				Random rnd = new Random();
				//beging to create newId
				long newId = - Math.abs(rnd.nextLong());
				//end to create newId
				Long oldId = null;
				Long newParentIcdId = null;
				HashMap<Long, Long> detailOldToNewIdMap = new HashMap<>();
	
				ArrayList<BimportConfigLink> needNewParentIcdIdIcLinkList = new ArrayList<>();
				for(int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
	
					combId = sortedSelRepoCombIdList.get(i);
					BimportConfigDetail icDetail = (BimportConfigDetail) templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
					oldId = icDetail.getImportConfigDetailId();
					
					
					// Null or positive ids are replaced; the old id stays in detailOldToNewIdMap
					// so links can find their parent's new id.
					if(icDetail.getImportConfigDetailId() == null || icDetail.getImportConfigDetailId() > 0) {
						icDetail.setImportConfigDetailId(new Long(newId));
						newId -= 1;
					}
					detailOldToNewIdMap.put(oldId, icDetail.getImportConfigDetailId());
	
					icDetail.setStartRepositoryInd(new Long(0));
					if(templateCustomImportCfgObj.getRootRepoId().longValue() == icDetail.getBmasterRepository().getRepositoryId().longValue()) {
						icDetail.setStartRepositoryInd(new Long(1));
						// The root detail takes rootUuid because verifyLinkTree sets that as the
						// prevUuid of nodes directly under the root.
						icDetail.setUuid(rootUuid);
					}
					// Import order follows the position in the sorted selection list, starting at
					// 0.
					icDetail.setImportOrderNum(new Long(i));
	
					// Reset before use so a detail never keeps links from the template.
					icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>());
	
					BimportConfigLink curIcLink = (BimportConfigLink) templateCustomImportCfgObj.getCombIdToImportConfigLinkMap().get(combId);
					if(curIcLink != null) {
						if(curIcLink.getImportConfigLinkId() == null || curIcLink.getImportConfigLinkId() > 0) {
							curIcLink.setImportConfigLinkId(new Long(newId));
							newId -= 1;
						}
						oldId = curIcLink.getParentIcdId();
						newParentIcdId = (Long)detailOldToNewIdMap.get(oldId);
	
						if(newParentIcdId != null) {
							curIcLink.setParentIcdId(newParentIcdId);
						} else {
							// The parent detail may come later in the sorted list, so this link is
							// resolved after the loop.
							needNewParentIcdIdIcLinkList.add(curIcLink);
						}
	
						ArrayList<BimportConfigLink> icLinkList = new ArrayList<>();
						icLinkList.add(curIcLink);
						icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>(icLinkList));
					}
	
					//create importconfig column map
					icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>());
					HashMap<String, BimportConfigColumn> icColMap = (HashMap<String, BimportConfigColumn>) templateCustomImportCfgObj.getCombIdToImportConfigColumnObjMapMap().get(combId);
					ArrayList<BimportConfigColumn> mappedIcColList = new ArrayList<>();
					if(icColMap != null && icColMap.size() > 0) {
						Iterator<BimportConfigColumn> icColIterator = icColMap.values().iterator();
						BimportConfigColumn icColumn = null;
						while(icColIterator.hasNext()) {
							icColumn = icColIterator.next();
							// Only columns mapped to a format attribute or an item state column
							// are kept; the rest are dropped from the copy.
							if(icColumn.getBformatAttr() != null || icColumn.getItemStateColumnId() != null) {
								if(icColumn.getImportConfigColumnId() == null || icColumn.getImportConfigColumnId() > 0) {
									icColumn.setImportConfigColumnId(new Long(newId));
									newId -= 1;
								}
								mappedIcColList.add(icColumn);
							}
						}
	
						icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>(mappedIcColList));
						EPIMLogger.getLogger("mappedIcColList in import Template : " + icDetail.getBimportConfigColumns().size());
					}
					icDetailList.add(icDetail);
				}
	
	
				if(needNewParentIcdIdIcLinkList.size() > 0) {
					Iterator<BimportConfigLink> iterator = needNewParentIcdIdIcLinkList.iterator();
					BimportConfigLink curIcLink = null;
					while(iterator.hasNext()) {
						curIcLink = (BimportConfigLink)iterator.next();
						oldId = curIcLink.getParentIcdId();
						newParentIcdId = detailOldToNewIdMap.get(oldId);
	
						if(newParentIcdId != null) {
							curIcLink.setParentIcdId(newParentIcdId);
						} else {
							// The parent was not among the selected details, so the link keeps no
							// parent id.
							curIcLink.setParentIcdId(null);
						}
					}
				}
	
				importConfig.setBimportConfigDetails(new HashSet<BimportConfigDetail>(icDetailList));
			}
			ImportConfigFacade.getInstance().storeImportConfig(importConfig, bsession);

			return importConfig.getImportConfigId();
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new Exception("Fail to save the import config, the error message:  " + ex.getMessage());
		}
	}

	/**
	 * Clears the uuid of every selected import config detail before the link tree is verified.
	 *
	 * @param templateCustomImportCfgObj
	 */
	private static void clearTemplateImportConfigDetailUUID(TemplateCustomImportCfgObj templateCustomImportCfgObj) {
		String combId = "";
		ArrayList<String> sortedSelRepoCombIdList = templateCustomImportCfgObj.getSortedSelRepoCombIdList();
		for(int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
			combId = sortedSelRepoCombIdList.get(i);
			BimportConfigDetail icDetail = (BimportConfigDetail) templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get(combId);
			icDetail.setUuid(null);
		}
	}

	/**
	 * Walks the link tree from uiNode through both parent and child maps. It gives selected
	 * details uuids and prevUuids and returns false if any selected link's previous link is not
	 * selected. Children are still visited after a failure so all errors are reported.
	 */
	private boolean verifyLinkTree(TemplateCustomImportCfgObj templateCustomImportCfgObj, TemplateCustomLinkrelObj uiNode, ArrayList<TemplateCustomLinkrelObj> selectedNodeList,
			String rootUuid, StringBuffer errMsg, HashMap<String, String> invalidNodeLinkIdToNameMap) {

		boolean validTree = true;
		if(uiNode == null) {
			return validTree;
		}
		// The root is always treated as selected.
		if(uiNode.isRoot()) {
			selectedNodeList.add(uiNode);
			uiNode.setSelected(true);
		} else if(uiNode.isSelected()) {

			if(uiNode.getPrevNode() != null && !uiNode.getPrevNode().isSelected()) {
				validTree = false;
				errMsg.append("The link [" + uiNode.getLinkRelationship().getName() + "] does not have a valid link path, no previous link is selectd. ");
				invalidNodeLinkIdToNameMap.put(uiNode.getLinkRelationship().getLinkRelationshipId().toString(), uiNode.getLinkRelationship().getName());
			}//validate to make sure link path is valid

			BimportConfigLink linkRel = uiNode.getLinkRel();			
			BimportConfigDetail icDetail = templateCustomImportCfgObj.getImportConfigDetailByLinkObj(linkRel);

			if(icDetail == null) {
				// A selected node with no matching detail is deselected and checked no further.
				uiNode.setSelected(false);
			} else {
				if(icDetail.getUuid() == null) {
					icDetail.setUuid(DataAccessHelper.generateUUID());
				}

				if(uiNode.getPrevNode() != null) {
					if( uiNode.getPrevNode().isRoot()) {
						icDetail.setPrevUuid(rootUuid);
						selectedNodeList.add(uiNode);
					} else if(uiNode.getPrevNode().getLinkRel() != null) {
						BimportConfigDetail prevIcDetail = templateCustomImportCfgObj.getImportConfigDetailByLinkObj(uiNode.getPrevNode().getLinkRel());
						if(prevIcDetail == null) {
							validTree = false;
							errMsg.append("Link [" + uiNode.getLinkRelationship().getName()
									+ "] does not have the previous link [" + uiNode.getPrevNode().getLinkRelationship().getName()
									+ "] selectd. ");
							invalidNodeLinkIdToNameMap.put(uiNode.getLinkRelationship().getLinkRelationshipId().toString(), uiNode.getLinkRelationship().getName());
						} else {
							if(prevIcDetail.getUuid() == null) {
								prevIcDetail.setUuid(DataAccessHelper.generateUUID());
							}
							icDetail.setPrevUuid(prevIcDetail.getUuid());
							selectedNodeList.add(uiNode);
						}
					}
				}
			}
		}

		// Unselected nodes are not checked but are still walked, since selected nodes can lie
		// beyond them.
		if(uiNode.getParentNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getParentNodeMap().values().iterator();
			TemplateCustomLinkrelObj curUiNode = null;
			while(uiIter.hasNext()) {
				curUiNode = (TemplateCustomLinkrelObj)uiIter.next();
				if(!verifyLinkTree(templateCustomImportCfgObj, curUiNode, selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap) ) {
					validTree = false;
				}
			}
		}
		if(uiNode.getChildNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getChildNodeMap().values().iterator();
			TemplateCustomLinkrelObj curUiNode = null;
			while(uiIter.hasNext()) {
				curUiNode = (TemplateCustomLinkrelObj)uiIter.next();
				if(!verifyLinkTree(templateCustomImportCfgObj, curUiNode, selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap) ) {
					validTree = false;
				}
			}
		}

		return validTree;
	}

	/**
	 * Exports a pub context to a file in the configured output folder and returns that path.
	 */
	public String exportExportTemplate(Long templateId, String fileName, String fileType,  Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		if((fileType == null) || (fileType.equals(""))) {
			throw new ObjRequiredException("FileType");
		}

		if((fileName == null) || (fileName.equals(""))) {
			throw new ObjRequiredException("FileName");
		}
		boolean found = false;
		for (int i = 0; i < EPIMConstants.EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST.length; i++) {
            // The type is matched case-insensitively, but the extension check below is
            // case-sensitive, so "r.CSV" with type "csv" becomes "r.CSV.csv".
            if (EPIMConstants.EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST[i].equalsIgnoreCase(fileType)) {
                found = true;
                break;
            }
        }
		if (!found) {
			throw new Exception("fileType " + fileType + " is invalid.");
		}

		HashMap<String, String> exportInfoMap = new HashMap<>();
		exportInfoMap.put("BpubContext", templateId.toString());
		exportInfoMap.put(EPIMConstants.FILE_TYPES, fileType);

		if(fileName != null && !fileName.endsWith("." + fileType)) {
			// "report" with type "csv" becomes "report.csv".
			fileName = fileName + "." + fileType;
		}
		String outputPath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
		// Rejects names that would resolve outside the output folder, such as "../x.csv".
		if (!isInsideFolder(outputPath, fileName)) {
			throw new Exception("fileName " + fileName + " is invalid.");
		}
		exportInfoMap.put(EPIMConstants.FILE_Name, fileName);

		String exportInfoXmlString = StringUtils.constructAdditionalXmlDataFromStrings(exportInfoMap);
		boolean result = pubf_.exportPubContext(templateId, exportInfoXmlString, bs);
		if(!result) {
			throw new Exception("Fail to export the given pub context " + bObj.getName());
		}
		fileName = outputPath + fileName;
		return fileName;
		
		
		
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. A name that resolves to
	 * the folder itself is rejected. A null or empty folder means the current directory.
	 */
	private static boolean isInsideFolder(String folder, String name) throws java.io.IOException {
		File baseDir = new File((folder == null || folder.isEmpty()) ? "." : folder).getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
	}

	/**
	 * The whole export is held in memory before being returned as a stream.
	 */
	public InputStreamResource exportExportTemplateToStream(Long templateId, Bsession bs) throws Exception {
        boolean result = true;
        BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
        if (bObj == null) {
            throw new ObjNotFoundException("Export Template", templateId);
        }
        

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        
        try {
            result = pubf_.exportPubContextToStream(byteArrayOutputStream, templateId, bs);
            if (!result) {
                throw new Exception("Fail to export the given pub context " + bObj.getName());
            }
        } catch (Exception ex) {
            // A false result and any thrown error are both reported as a CatalogException carrying
            // the template name and message.
            result = false;
            getLogger().severe(ex.getMessage());
            getLogger().severe(ex);
            Object[] vargs = { bObj.getName(), ex.getMessage() };
            throw new CatalogException("catalog.export",
                    "catalog.error.export.pubContext", vargs, bs);
        }

        byte[] bytes = byteArrayOutputStream.toByteArray();

        InputStream inputStream = new ByteArrayInputStream(bytes);
        InputStreamResource resource = new InputStreamResource(inputStream);

        return resource;
    }

	/**
	 * Builds the import config XML in memory; nothing is written to disk here.
	 */
	public InputStreamResource exportImportTemplateToStream(Long templateId, Bsession bs) throws Exception {
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if (bObj == null) {
            throw new ObjNotFoundException("Import Template", templateId);
        }

        ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
        icXmlObj.loadObject(bObj);
        String xmlString = ObjectXmlConvertor.toXml(icXmlObj);
        getLogger().fine("xmlString = " + xmlString);
        
        String fileName = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
        String icName = bObj.getName();
        // Slashes, spaces and dots become underscores, e.g. "My Cfg.v2" becomes "My_Cfg_v2.xml".
        icName = icName.replace('/', '_');
        icName = icName.replace(' ', '_');
        icName = icName.replace('.', '_');
        icName = icName + ".xml";
        fileName = fileName + icName;
        
    	// Used only to take the bare file name for the resource.
    	File file = new File(fileName);
    	
    	InputStream targetStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
    	
    	InputStreamResource finalObj = new InputStreamResource(targetStream, file.getName());
    	
		return finalObj;
	}

	/**
	 * Writes the import config XML as UTF-8 into the output folder, replacing any file of the same
	 * name, and returns the full path.
	 */
	public String exportImportTemplate(Long templateId, Bsession bs) throws Exception {
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if (bObj == null) {
            throw new ObjNotFoundException("Import Template", templateId);
        }

        ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
        icXmlObj.loadObject(bObj);
        String xmlString = ObjectXmlConvertor.toXml(icXmlObj);
        getLogger().fine("xmlString = " + xmlString);
        
        String fileName = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
        String icName = bObj.getName();
        icName = icName.replace('/', '_');
        icName = icName.replace(' ', '_');
        icName = icName.replace('.', '_');
        icName = icName + ".xml";
        fileName = fileName + icName;
        
        FileOutputStream out = new FileOutputStream(fileName);        
        BufferedWriter exportFileWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        exportFileWriter.write(xmlString);
        exportFileWriter.flush();
        exportFileWriter.close();
        out.close();
		
		return fileName;
	}
}
