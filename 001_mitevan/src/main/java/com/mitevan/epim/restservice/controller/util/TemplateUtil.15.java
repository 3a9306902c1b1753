package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.model.ImportTemplateBasicDTO;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgColumnXmlObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgDetailXmlObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgLinkXmlObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgXmlObj;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import org.springframework.beans.BeanUtils;
import org.springframework.web.multipart.MultipartFile;

public class TemplateUtil extends BaseUtil {
	public ImportTemplateBasicDTO importImportConfigTemplate(MultipartFile uploadfile, String name, String desc,
			Bsession curSession) throws Exception {
		ImportTemplateBasicDTO newImportTemplateBasic = null;
		try {
			// =========================================
			// Read the data into a string buffer
			// =========================================
			StringBuffer dataBuf = new StringBuffer();
			int bytesRead = 0;
			byte tmpBuffer[] = new byte[8192];
			InputStream stream = uploadfile.getInputStream();
			while ((bytesRead = stream.read(tmpBuffer, 0, 8192)) != -1) {
				dataBuf.append(new String(tmpBuffer, 0, bytesRead));
			}// end while
			stream.close();

			// Get a xml object
			ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
			icXmlObj = (ImportCfgXmlObj) ObjectXmlConvertor.toObject(dataBuf.toString());

			StringBuffer errBuf = new StringBuffer();
			BimportConfig newImportConfig = convertImportConfigFromXmlObj(icXmlObj, errBuf, curSession);
			newImportConfig.setName(name);
			if (desc != null) {
				newImportConfig.setDescription(desc);
			} else {
				newImportConfig.setDescription(null);
			}

			if (errBuf.toString().equals("")) {
				newImportConfig = ImportConfigFacade.getInstance().storeImportConfig(newImportConfig, curSession);

				// Copy the import configuration to a DTO before returning
				newImportTemplateBasic = new ImportTemplateBasicDTO();
				BeanUtils.copyProperties(newImportConfig, newImportTemplateBasic);
				newImportTemplateBasic.setLangHashInDto(newImportConfig);
				newImportTemplateBasic.setTemplateId(newImportConfig.getImportConfigId());
				newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition() == null ? null
						: newImportConfig.getBfileDefinition().getFileDefinitionId());
				newImportTemplateBasic.setValidationInd(newImportConfig.getImportValidationInd());
				newImportTemplateBasic.setValidationClasspath(newImportConfig.getCustomValidationClasspath());
				newImportTemplateBasic.setCalloutClasspath(newImportConfig.getImportCalloutClasspath());
				newImportTemplateBasic.setReplaceRepoInd(newImportConfig.getRepositoryReplacementInd());
				if (newImportConfig.getBfileDefinition() != null) {
					newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition().getFileDefinitionId());
				}
				return newImportTemplateBasic;
			} else {
				throw new Exception(errBuf.toString());
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
			throw new Exception(
					(envMgr.getMessageByLocale("error.import.template.failed", curSession)) + ex.getMessage());
		}

	}

	public ImportTemplateBasicDTO importImportConfigTemplate(InputStream uploadfile, String name, String desc,
			Bsession curSession) throws Exception {
		ImportTemplateBasicDTO newImportTemplateBasic = null;
		try {
			// =========================================
			// Read the data into a string buffer
			// =========================================
			StringBuffer dataBuf = new StringBuffer();
			int bytesRead = 0;
			byte tmpBuffer[] = new byte[1024 * 1024];
			while ((bytesRead = uploadfile.read(tmpBuffer, 0, 1024 * 1024)) != -1) {
				dataBuf.append(new String(tmpBuffer, 0, bytesRead));
			} // end while
			uploadfile.close();

			// Get a xml object
			ImportCfgXmlObj icXmlObj = new ImportCfgXmlObj();
			icXmlObj = (ImportCfgXmlObj) ObjectXmlConvertor.toObject(dataBuf.toString());

			StringBuffer errBuf = new StringBuffer();
			BimportConfig newImportConfig = convertImportConfigFromXmlObj(icXmlObj, errBuf, curSession);
			newImportConfig.setName(name);
			if (desc != null) {
				newImportConfig.setDescription(desc);
			} else {
				newImportConfig.setDescription(null);
			}
			if (errBuf.toString().equals("")) {
				newImportConfig = ImportConfigFacade.getInstance().storeImportConfig(newImportConfig, curSession);
				// Copy the import configuration to a DTO before returning
				newImportTemplateBasic = new ImportTemplateBasicDTO();
				BeanUtils.copyProperties(newImportConfig, newImportTemplateBasic);
				newImportTemplateBasic.setLangHashInDto(newImportConfig);
				newImportTemplateBasic.setTemplateId(newImportConfig.getImportConfigId());
				newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition() == null ? null
						: newImportConfig.getBfileDefinition().getFileDefinitionId());
				newImportTemplateBasic.setValidationInd(newImportConfig.getImportValidationInd());
				newImportTemplateBasic.setValidationClasspath(newImportConfig.getCustomValidationClasspath());
				newImportTemplateBasic.setCalloutClasspath(newImportConfig.getImportCalloutClasspath());
				newImportTemplateBasic.setReplaceRepoInd(newImportConfig.getRepositoryReplacementInd());
				if (newImportConfig.getTypeCode() != null) {
					newImportTemplateBasic.setTypeCode(newImportConfig.getTypeCode());
				} else {
					newImportTemplateBasic.setTypeCode(0L);
				}
				if (newImportConfig.getBfileDefinition() != null) {
					newImportTemplateBasic.setFileDefinitionId(newImportConfig.getBfileDefinition().getFileDefinitionId());
				}
				return newImportTemplateBasic;
			} else {
				throw new Exception(errBuf.toString());
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
			throw new Exception(
					(envMgr.getMessageByLocale("error.import.template.failed", curSession)) + ex.getMessage());
		}
	}

	public BimportConfig convertImportConfigFromXmlObj(ImportCfgXmlObj icXmlObj, StringBuffer errBuf,
			Bsession curSession) {
		BimportConfig importConfig = null;
		try {
			importConfig = new BimportConfig();
			importConfig.setName(icXmlObj.getName());
			importConfig.setDescription(icXmlObj.getDescription());
			importConfig.setTypeCode(icXmlObj.getTypeCode());
			importConfig.setImportValidationInd(icXmlObj.getImportValidationInd());
			importConfig.setCustomValidationClasspath(icXmlObj.getCustomValidationClasspath());
			importConfig.setImportCalloutClasspath(icXmlObj.getImportCalloutClasspath());

			// File Definition
			if (icXmlObj.getFileDefinitionName() != null && !icXmlObj.getFileDefinitionName().equals("")) {
				BfileDefinition fileDefinition = null;
				// search for an existing file definition
				try {
					fileDefinition = DsnFacade.getInstance().getFileDefinition(icXmlObj.getFileDefinitionName(),
							curSession);
				} catch (Exception ex) {
					getLogger().fine(ex.getMessage());
					ex.printStackTrace();
				}

				if (fileDefinition == null) {
					fileDefinition = new BfileDefinition();
					fileDefinition.setName(icXmlObj.getFileDefinitionName());
				}
				fileDefinition.setFormatTypeCode(icXmlObj.getFormatTypeCode());
				fileDefinition.setFieldDelimiter(icXmlObj.getFieldDelimiter());
				fileDefinition.setRecordDelimiter(icXmlObj.getRecordDelimiter());
				fileDefinition.setTextQualifier(icXmlObj.getTextQualifier());
				fileDefinition.setBeginRowMarker(icXmlObj.getBeginRowMarker());
				fileDefinition.setStartRow(icXmlObj.getStartRow());
				fileDefinition.setStopRow(icXmlObj.getStopRow());
				fileDefinition.setEndRowMarker(icXmlObj.getEndRowMarker());
				fileDefinition.setIgnoreWhiteSpaceInd(icXmlObj.getIgnoreWhiteSpaceInd());
				fileDefinition.setSeededInd(icXmlObj.getSeededInd());
				fileDefinition.setFirstRowHeaderInd(icXmlObj.getFirstRowHeaderInd());
				fileDefinition.setDeleteAfterSyncInd(icXmlObj.getDeleteAfterSyncInd());

				try {
					DsnFacade.getInstance().storeFileDefinition(fileDefinition, null, curSession);
					importConfig.setBfileDefinition(fileDefinition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} // end if file definition

			// Look up rmt dsn
			if (icXmlObj.getRmtDsnName() != null && !icXmlObj.getRmtDsnName().equals("")) {
				try {
					BrmtDsn dsn = DsnFacade.getInstance().getDsn(icXmlObj.getRmtDsnName(), curSession);
					if (dsn != null) {
						importConfig.setBrmtDsn(dsn);
						// look up remote table
						if (icXmlObj.getPltRmtTableFqName() != null && !icXmlObj.getPltRmtTableFqName().equals("")) {
							try {
								BpltRmtTable pltRmtTable = DsnFacade.getInstance()
										.getPltRmtTableByDsnIdAndTableFqName(dsn.getRmtDsnId(),
												icXmlObj.getPltRmtTableFqName(), curSession);
								if (pltRmtTable != null) {
									importConfig.setBpltRmtTable(pltRmtTable);
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}
			}

			importConfig.setRepositoryReplacementInd(icXmlObj.getRepositoryReplacementInd());

			// ---------------------------------------------
			// Import Config Details
			// ---------------------------------------------
			ImportCfgDetailXmlObj icDetailXmlObj = null;
			ImportCfgLinkXmlObj icLinkXmlObj = null;
			ImportCfgColumnXmlObj icColumnXmlObj = null;

			// Each detail can have a list of links
			ArrayList<ImportCfgDetailXmlObj> icDetailXmlObjList = icXmlObj.getImportCfgDetailList();
			ArrayList<BimportConfigDetail> icDetailList = new ArrayList<BimportConfigDetail>();
			BimportConfigDetail icDetail = null;
			long icDetailId = -System.currentTimeMillis();
			for (int i = 0; i < icDetailXmlObjList.size(); i++) {
				icDetailXmlObj = (ImportCfgDetailXmlObj) icDetailXmlObjList.get(i);
				icDetail = new BimportConfigDetail();
				// assign a negative long import config detail id
				icDetail.setImportConfigDetailId(new Long(icDetailId));
				icDetailId--;

				// get format name to format attr map, and assign the master repository for
				// this detail
				HashMap<String, BformatAttr> fmtAttrNameToObjMap = new HashMap<String, BformatAttr>();
				if (icDetailXmlObj.getMasterRepositoryName() != null
						&& !icDetailXmlObj.getMasterRepositoryName().equals("")) {
					try {
						BmasterRepository repoObj = RepositoryFacade.getInstance()
								.getMasterRepository(icDetailXmlObj.getMasterRepositoryName(), curSession);
						if (repoObj != null) {
							icDetail.setBmasterRepository(repoObj);
							// get the format name to format attr map for this repository profile
							fmtAttrNameToObjMap = loadFormatAttrNameToObjMap(repoObj.getBprofile().getProfileId(),
									curSession);
						} else {
							errBuf.append((envMgr.getMessageByLocale("error.import.repo.notfound", curSession))
									+ icDetailXmlObj.getMasterRepositoryName() + ".");
						}
					} catch (Exception ex) {
						getLogger().severe(ex);
						errBuf.append((envMgr.getMessageByLocale("error.import.repo.notfound", curSession))
								+ icDetailXmlObj.getMasterRepositoryName() + ". The Exception: " + ex.getMessage());
					}
				} else {
					errBuf.append((envMgr.getMessageByLocale("error.import.repo.name.notprovided", curSession)));
				}

				// Assign the start repository indicator
				icDetail.setStartRepositoryInd(icDetailXmlObj.getStartRepositoryInd());
				icDetail.setImportOrderNum(icDetailXmlObj.getImportOrderNum());

				icDetail.setExtendedAttrEndColName(icDetailXmlObj.getExtendedAttrEndColName());
				icDetail.setExtendedAttrStartColName(icDetailXmlObj.getExtendedAttrStartColName());
				icDetail.setExtendedImportTypeCode(icDetailXmlObj.getExtendedImportTypeCode());
				icDetail.setOldContentsViewName(icDetailXmlObj.getOldContentsViewName());
				icDetail.setNewContentsViewName(icDetailXmlObj.getNewContentsViewName());
				icDetail.setChangeNotifyValue(icDetailXmlObj.getChangeNotifyValue());
				icDetail.setInactiveStatusValue(icDetailXmlObj.getInactiveStatusValue());

				// ---------------------------------------------
				// Links
				// ---------------------------------------------
				icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>());
				ArrayList<ImportCfgLinkXmlObj> icLinkXmlObjList = icDetailXmlObj.getImportCfgLinkXmlObjList();
				ArrayList<BimportConfigLink> icLinkList = new ArrayList<BimportConfigLink>();
				BimportConfigLink icLink = null;
				if (icLinkXmlObjList != null && icLinkXmlObjList.size() > 0) {
					long newLinkId = -System.currentTimeMillis();
					Iterator<ImportCfgLinkXmlObj> icLinkXmlObjIterator = icLinkXmlObjList.iterator();
					while (icLinkXmlObjIterator.hasNext()) {
						icLinkXmlObj = (ImportCfgLinkXmlObj) icLinkXmlObjIterator.next();
						icLink = new BimportConfigLink();
						icLinkList.add(icLink);
						icLink.setImportConfigLinkId(new Long(newLinkId));
						newLinkId--;
						if (icLinkXmlObj.getLinkRelationshipName() != null
								&& !icLinkXmlObj.getLinkRelationshipName().equals("")) {
							try {
								BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance()
										.getLinkRelationship(icLinkXmlObj.getLinkRelationshipName(), curSession);
								if (linkRelationship != null) {
									icLink.setBlinkRelationship(linkRelationship);
								} else {
									errBuf.append(" No link found for the given name: "
											+ icLinkXmlObj.getLinkRelationshipName() + ".");
								}
							} catch (Exception ex) {
								getLogger().severe(ex);
								errBuf.append(" Fail to find a link for the given name: "
										+ icLinkXmlObj.getLinkRelationshipName() + ". The Exception: "
										+ ex.getMessage());
							}

						} else {
							errBuf.append(" No link name provided.");
						}
					} // end while
					icDetail.setBimportConfigLinks(new HashSet<BimportConfigLink>(icLinkList));
				} // end if

				icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>());
				ArrayList<ImportCfgColumnXmlObj> icColumnXmlObjList = icDetailXmlObj.getImportCfgColumnXmlObjList();

				if (icColumnXmlObjList != null && icColumnXmlObjList.size() > 0) {
					BimportConfigColumn icColumn = null;
					ArrayList<BimportConfigColumn> icColumnList = new ArrayList<BimportConfigColumn>();
					long newColId = -System.currentTimeMillis();
					Iterator<ImportCfgColumnXmlObj> icColXmlObjIterator = icColumnXmlObjList.iterator();
					while (icColXmlObjIterator.hasNext()) {
						icColumnXmlObj = (ImportCfgColumnXmlObj) icColXmlObjIterator.next();
						icColumn = new BimportConfigColumn();
						icColumnList.add(icColumn);
						// assign a negative long import config column id
						icColumn.setImportConfigColumnId(new Long(newColId));
						newColId--;

						icColumn.setSourceColumnName(icColumnXmlObj.getSourceColumnName());
						icColumn.setDefaultValue(icColumnXmlObj.getDefaultValue());
						icColumn.setItemStateColumnId(icColumnXmlObj.getItemStateColumnId());
						icColumn.setAlternatePkeyInd(icColumnXmlObj.getAlternatePkeyInd());
						icColumn.setOverrideOptionInd(icColumnXmlObj.getOverrideOptionInd());

						if (icColumnXmlObj.getFormatAttrName() != null && !icColumnXmlObj.getFormatAttrName().equals("")) {
							BformatAttr tmpFmtAttr = (BformatAttr) fmtAttrNameToObjMap
									.get(icColumnXmlObj.getFormatAttrName());
							if (tmpFmtAttr != null) {
								icColumn.setBformatAttr(tmpFmtAttr);
							} else {
								errBuf.append((envMgr.getMessageByLocale("error.import.formatAttr.notfound", curSession))
										+ icColumnXmlObj.getFormatAttrName());
							}
						}
						// no language unless the xml object gives one
						icColumn.setLanguageExt(null);
						if (icColumnXmlObj.getLanguageExt() != null && !icColumnXmlObj.getLanguageExt().equals("")) {
							icColumn.setLanguageExt(icColumnXmlObj.getLanguageExt());
						}
					} // end while
					icDetail.setBimportConfigColumns(new HashSet<BimportConfigColumn>(icColumnList));
				} // end if
				icDetailList.add(icDetail);
			} // end for
			importConfig.setBimportConfigDetails(new HashSet<BimportConfigDetail>(icDetailList));

			return importConfig;
		} catch (Exception ex) {
			getLogger().severe(ex);
			errBuf.append(" Fail to convert a import config xml obj. The exception message: " + ex.getMessage());
		}
		return importConfig;
	}

	private HashMap<String, BformatAttr> loadFormatAttrNameToObjMap(Long profileId, Bsession curSession) {
		// Get the format name to format attr map
		HashMap<String, BformatAttr> formatAttrNameToObjMap = new HashMap<String, BformatAttr>();
		ArrayList<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
		BformatAttr fmtAttr = null;
		try {
			fmtAttrList = (ArrayList<BformatAttr>) ProfileFacade.getInstance().getFormatAttrList(profileId, false,
					curSession);
			Iterator<BformatAttr> iterator = fmtAttrList.iterator();
			fmtAttr = null;
			while (iterator.hasNext()) {
				fmtAttr = (BformatAttr) iterator.next();
				formatAttrNameToObjMap.put(fmtAttr.getName(), fmtAttr);
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
		}
		return formatAttrNameToObjMap;
	}

}
