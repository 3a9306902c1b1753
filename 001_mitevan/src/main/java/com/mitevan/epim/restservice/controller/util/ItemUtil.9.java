package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Turns an item import request into a sync-in job through one of three paths: an import config, an
 * exchange template, or an ad hoc file mapping.
 */
public class ItemUtil extends BaseUtil {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private DsnFacade df_ = DsnFacade.getInstance();
	private ImportConfigFacade icf_ = ImportConfigFacade.getInstance();

	/**
	 * The pattern gives 17 digits down to milliseconds, used in mapping names.
	 */
	private static final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Validates the DSN and the per-link primary key indexes, then dispatches by importConfigId
	 * and typeCode. Returns the job id of the started sync-in.
	 */
	public Long importItem(ItemImportParamDTO itemImportParam, Bsession bs) throws Exception {
		Long jobId = null;

		Long dsnId = itemImportParam.getDsnId();
		if (dsnId == null || dsnId.intValue() <= 0) {
			throw new InvalidParamException("DSN Id can not be null");
		}

		BrmtDsn rmtDsn = null;
		if (dsnId != null && dsnId.intValue() != 0) {
			rmtDsn = df_.getDsn(dsnId, bs);
			if (rmtDsn == null) {
				throw new ObjNotFoundException("Remote DSN", dsnId);
			}
			// Every path reads rmtDsn.getBmasterRepository(), so a DSN without a repository is
			// rejected here.
			if(rmtDsn.getBmasterRepository() == null) {
				throw new InvalidParamException("Repository is null in Remote DSN with ID " + rmtDsn.getRmtDsnId());
			}
		}

		// This key check runs on every path, including the import config and exchange template
		// paths.
		if (itemImportParam.getFileMappingList() != null) {
			HashMap<Long, TreeMap<Long, FileMappingDTO>> linkPkMap = new HashMap<Long, TreeMap<Long, FileMappingDTO>>();
			for (FileMappingDTO mapping : itemImportParam.getFileMappingList()) {
				Long pkInd = mapping.getPkeyInd();
				// A null or zero PkeyInd means the column is not part of the key.
				if (pkInd == null || pkInd.intValue() == 0) {
					continue;
				}

				// Indexes are grouped per link. A null linkId forms its own group, since HashMap
				// accepts a null key.
				Long linkId = mapping.getLinkId();
				TreeMap<Long, FileMappingDTO> pkMap = linkPkMap.get(linkId);
				if (pkMap == null) {
					// TreeMap keeps the indexes ascending, which the gap check below relies on.
					pkMap = new TreeMap<Long, FileMappingDTO>();
					linkPkMap.put(linkId, pkMap);
				}

				// Two mappings in the same link may not share an index. The message names both
				// attributes.
				if (pkMap.containsKey(pkInd)) {
					FileMappingDTO mapDto = pkMap.get(pkInd);
					BformatAttr formatAttr1 = fmtAttrManager.getFormatAttrObj(mapping.getAttributeId());
					BformatAttr formatAttr2 = fmtAttrManager.getFormatAttrObj(mapDto.getAttributeId());
					throw new InvalidParamException("Both attribute " + formatAttr1.getName() + "(" + mapping.getAttributeId() + ") and attribute " + formatAttr2.getName() + "(" + mapDto.getAttributeId() + ") have PkeyInd set to " + pkInd);
				}
				pkMap.put(pkInd, mapping);
			}

			// primary key indexes of each link must run 1, 2, 3, ... without gaps
			for (TreeMap<Long, FileMappingDTO> pkMap : linkPkMap.values()) {
				// Example: indexes {1, 2, 4} fail at 4, which should be 3. {2} fails because it
				// should be 1. A negative index sorts first and fails against 1.
				int count = 1;
				for (Long pkInd : pkMap.keySet()) {
					if (pkInd.intValue() != count) {
						FileMappingDTO mapDto = pkMap.get(pkInd);
						throw new InvalidParamException("Attribute " + mapDto.getAttributeId() + " should have PkeyInd set to  " + count + " instead of " + pkInd.intValue());
					}
					count++;
				}
			}
		}

		// A null typeCode counts as 0.
		int templateType = itemImportParam.getTypeCode() == null ? 0 : itemImportParam.getTypeCode().intValue();
		if(templateType != 0 && templateType != 200) {
			throw new InvalidParamException("typeCode " + templateType + " is invalid");
		}
		// typeCode only chooses the path when an import config is given. Without one, the file
		// mapping path runs even for 200.
		if (itemImportParam.getImportConfigId() != null) {
			if (templateType == 0) {
				jobId = importItemFromImportConfig(itemImportParam, rmtDsn, bs);
			} else if (templateType == 200) {
				jobId = importItemFromExchangeTemplate(itemImportParam, rmtDsn, bs);
			}
		} else {
			if (itemImportParam.getFileMappingList() == null || itemImportParam.getFileMappingList().length == 0) {
				throw new ObjRequiredException("FileMappingList");
			}
			HashMap<Long, Long> altKeyFormatAttrIdHash = new HashMap<Long, Long>();
			HashSet<Long> attrIdSet = new HashSet<Long>();
			// Attribute ids of 0 or less are cleared to null on the DTO, so they take part in
			// neither the duplicate check nor the key. Positive ids may map to only one column.
			if (itemImportParam.isAltPrimKeyInd()) {
				boolean hasPk = false;
				for (FileMappingDTO fileMapping : itemImportParam.getFileMappingList()) {
					if (fileMapping.getAttributeId() != null) {
						if (fileMapping.getAttributeId().intValue() <= 0) {
							fileMapping.setAttributeId(null);
						} else {
							if (attrIdSet.contains(fileMapping.getAttributeId())) {
								throw new InvalidParamException("Attribute " + fileMapping.getAttributeId() + " can not be mapped to 2 columns.");
							}

							attrIdSet.add(fileMapping.getAttributeId());
						}
					}

					if (fileMapping.getPkeyInd() != null && fileMapping.getPkeyInd().intValue() != 0) {
						hasPk = true;
						// Keyed by column position. The value may be null when the mapping has no
						// attribute.
						altKeyFormatAttrIdHash.put(fileMapping.getColPosition().longValue(), fileMapping.getAttributeId());
					}
				}
				// With altPrimKeyInd set, at least one key column is required.
				if (!hasPk) {
					throw new InvalidParamException("Alternate key needs to be defined in FileMappingList");
				}
			}
			jobId = importItemFromFileMapping(itemImportParam, rmtDsn, altKeyFormatAttrIdHash, bs);
		}

		return jobId;
	}

	private Long importItemFromImportConfig(ItemImportParamDTO itemImportParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {
		Long jobId = null;
		// The import config path always sets altPrimKeyInd on the DTO, whatever the caller sent.
		itemImportParam.setAltPrimKeyInd(true);
		BimportConfig importConfig = icf_.getImportConfig(itemImportParam.getImportConfigId(), bs);
		if (importConfig == null) {
			throw new ObjNotFoundException("ImportConfig", itemImportParam.getImportConfigId());
		}

		// Only type code null, 0 or 99 is accepted.
		if (importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() != 0 && importConfig.getTypeCode().intValue() != 99) {
			throw new InvalidParamException("ImportConfig " + itemImportParam.getImportConfigId() + " has type code of " + importConfig.getTypeCode()
					+ " which is not supported in import.");
		}

		BimportConfigDetail rootImportConfigDetail = null;
		HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash = new HashMap<Long, BimportConfigDetail>();
		if (importConfig.getBimportConfigDetails() != null) {
			for (BimportConfigDetail importConfigDetail : importConfig.getBimportConfigDetails()) {
				// If more than one detail has StartRepositoryInd 1, the last one becomes the root.
				if (importConfigDetail.getStartRepositoryInd() != null && importConfigDetail.getStartRepositoryInd().intValue() == 1) {
					rootImportConfigDetail = importConfigDetail;
				}

				if (importConfigDetail.getBimportConfigLinks() != null) {
					for (BimportConfigLink configLink : importConfigDetail.getBimportConfigLinks()) {
						// When several details share a link id, the later detail wins. Details
						// with no links go under the null key, where the last one also wins.
						linkIdToConfigDetailHash.put(configLink.getBlinkRelationship().getLinkRelationshipId(), importConfigDetail);
					}
				} else {
					linkIdToConfigDetailHash.put(null, importConfigDetail);
				}
			}
		}

		if (rootImportConfigDetail == null) {
			throw new InvalidParamException("ImportConfigDetail for root repository is null for ImportConfig " + itemImportParam.getImportConfigId());
		}
		// The repository is taken from the root detail, not from the DSN.
		MasterRepositoryObject repository = rf_.getMasterRepository(rootImportConfigDetail.getBmasterRepository().getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());
		}

		if (itemImportParam.getStartLineNum() == null) {
			throw new InvalidParamException("Start line number can not be null");
		}
		// The file definition is saved before the import config that references it, and the job
		// starts only after both are stored.
		BfileDefinition fileDefinition = saveFileDefinition(itemImportParam, repository, rmtDsn, bs);
		importConfig = saveImportConfig(itemImportParam, repository, importConfig, rmtDsn, fileDefinition, linkIdToConfigDetailHash, bs);

		jobId = makeSyncInJobForImportConfig(itemImportParam, repository, importConfig, rmtDsn, bs);

		return jobId;
	}

	/**
	 * Converts the exchange template into an ImportConfig with its associations and starts a sync-in job for it.
	 */
	private Long importItemFromExchangeTemplate(ItemImportParamDTO itemImportParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {
		Long jobId = null;
		BimportConfig importConfig = null;
		// Any exception thrown in this block, including the InvalidParamExceptions below, is only
		// printed and swallowed. importConfig keeps whatever it last held, so a failed conversion
		// reaches the caller as the ObjNotFoundException at 246.
		try {
			StringBuffer errBuf = new StringBuffer();
			boolean saveToServerFlag = false;
			try {
				importConfig = EPIMUtility.convertExchangeImportCfg(itemImportParam.getImportConfigId().toString(), errBuf, saveToServerFlag, bs);
			} catch (Exception ex) {
				ex.printStackTrace();
				getLogger().severe(ex);
				getLogger().severe(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: " + itemImportParam.getImportConfigId().toString()
								+ " errors: " + errBuf.toString() + "  exception: " + ex.getMessage());
				throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
						+ itemImportParam.getImportConfigId().toString() + " errors: " + errBuf.toString() + "  exception: " + ex.getMessage());
			}
			if (importConfig == null) {
				getLogger().severe(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: " + itemImportParam.getImportConfigId().toString()
								+ " errors: " + errBuf.toString());
				throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
						+ itemImportParam.getImportConfigId().toString() + " errors: " + errBuf.toString());

			}
			BfileDefinition fileDefinition = new BfileDefinition();
			fileDefinition.setFormatTypeCode("Zip");
			// The millisecond timestamp keeps each generated name distinct between calls made at
			// different milliseconds.
			String fileDefName = "FileDef_EXCHANGE_Import_" + System.currentTimeMillis();
			fileDefinition.setName(fileDefName);
			DsnFacade.getInstance().storeFileDefinition(fileDefinition, null, bs);

			importConfig.setBfileDefinition(fileDefinition);
			importConfig = icf_.storeImportConfig(importConfig, bs);
			if (importConfig == null) {
				getLogger().severe(
						"Fail to update converted ImportConfig: " + envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
								+ itemImportParam.getImportConfigId().toString());
				throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
						+ itemImportParam.getImportConfigId().toString());
			}
			// The config is read back by the id that the store returned.
			importConfig = icf_.getImportConfig(importConfig.getImportConfigId(), bs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (importConfig == null) {
			throw new ObjNotFoundException("ImportConfig", itemImportParam.getImportConfigId());
		}

		BimportConfigDetail rootImportConfigDetail = null;
		HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash = new HashMap<Long, BimportConfigDetail>();
		if (importConfig.getBimportConfigDetails() != null) {
			for (BimportConfigDetail importConfigDetail : importConfig.getBimportConfigDetails()) {
				if (importConfigDetail.getStartRepositoryInd() != null && importConfigDetail.getStartRepositoryInd().intValue() == 1) {
					rootImportConfigDetail = importConfigDetail;
				}

				if (importConfigDetail.getBimportConfigLinks() != null) {
					for (BimportConfigLink configLink : importConfigDetail.getBimportConfigLinks()) {
						linkIdToConfigDetailHash.put(configLink.getBlinkRelationship().getLinkRelationshipId(), importConfigDetail);
					}
				} else {
					linkIdToConfigDetailHash.put(null, importConfigDetail);
				}
			}
		}

		if (rootImportConfigDetail == null) {
			throw new InvalidParamException("ImportConfigDetail for root repository is null for ImportConfig " + itemImportParam.getImportConfigId());
		}
		MasterRepositoryObject repository = rf_.getMasterRepository(rootImportConfigDetail.getBmasterRepository().getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());
		}
	
		// Unlike the import config path, this path neither requires startLineNum nor saves a file
		// definition from the request.
		jobId = makeSyncInJobForImportConfig(itemImportParam, repository, importConfig, rmtDsn, bs);

		return jobId;
	}

	private Long importItemFromFileMapping(ItemImportParamDTO itemImportParam, BrmtDsn rmtDsn, HashMap<Long, Long> altKeyFormatAttrIdHash, Bsession bs) throws Exception {
		Long jobId = null;

		MasterRepositoryObject repository = rf_.getMasterRepository(rmtDsn.getBmasterRepository().getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());
		}

		if (itemImportParam.getStartLineNum() == null) {
			throw new InvalidParamException("Start line number can not be null");
		}
		BfileDefinition fileDefinition = saveFileDefinition(itemImportParam, repository, rmtDsn, bs);
		// The new file definition is attached to the DSN, and the stored DSN returned by storeDsn
		// is what the mapping uses.
		rmtDsn.setBfileDefinition(fileDefinition);
		rmtDsn = df_.storeDsn(rmtDsn, bs);
		Bview view = saveDataSourceMapping(itemImportParam, repository, rmtDsn, altKeyFormatAttrIdHash, bs);
		jobId = makeSyncInJob(itemImportParam, repository, view, bs);

		return jobId;
	}
	

	private Bview saveDataSourceMapping(ItemImportParamDTO itemImportParam, MasterRepositoryObject repository,
			BrmtDsn rmtDsn, HashMap<Long, Long> altKeyFormatAttrIdHash, Bsession bs)
					throws Exception {
		Bview mapping = new Bview();
		mapping.setName("Mapping_" + fileNameDateFormat.format(new Date()));
		mapping.setBmasterRepository(repository.getMasterRepository());
		mapping.setValidInd(new Long(1));
		mapping.setWhereClause("");
		mapping.setWhereComment("");
		// Update-only makes a non-primary view that only updates. Otherwise the view is primary
		// and only adds. Delete is never enabled.
		if(itemImportParam.isUpdateItemOnlyInd()) {
			mapping.setPrimaryViewInd(new Long(0));
			mapping.setAddItemsInd(new Long(0));
			mapping.setDeleteItemsInd(new Long(0));
			mapping.setUpdateItemsInd(new Long(1));
		}
		else {
			mapping.setPrimaryViewInd(new Long(1));
			mapping.setAddItemsInd(new Long(1));
			mapping.setDeleteItemsInd(new Long(0));
			mapping.setUpdateItemsInd(new Long(0));
		}
		// Unless the caller asks to keep it, the mapping is deleted after the sync.
		if (itemImportParam.isSaveMappingInd()) {
			mapping.setDeleteAfterSyncInd(new Long(0));
		} else {
			mapping.setDeleteAfterSyncInd(new Long(1));
		}

		ArrayList<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
		dsnList.add(rmtDsn);
		List<BpltRmtTable> pltRmtTableList = df_.getDsnSourceListLite(dsnList, bs);
		// At least one remote table must exist for the DSN.
		if(pltRmtTableList == null || pltRmtTableList.size() == 0) {
			String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("setup.import.dsn.rmt.table.not.found", bs), rmtDsn.getRmtDsnId());
			throw new InvalidParamException(msg);
		}
		
		ArrayList<BpltRmtTable> tablesToLoadList = new ArrayList<BpltRmtTable>();
		// loadDsnTables gets a separate list rather than pltRmtTableList itself.
		tablesToLoadList.addAll(pltRmtTableList);
		df_.loadDsnTables(tablesToLoadList, bs);	
		HashMap<Long, BformatAttr> formatAttrHash = fmtAttrManager.getFormatAttrIdMap(repository.getMasterRepository().getBprofile().getProfileId(), bs);
		// Columns cover every format attribute of the repository's profile, built against the
		// first remote table only.
		List<BviewColumn> viewColumnList  =  df_.getViewColumnList(formatAttrHash.values(), pltRmtTableList.get(0), bs);
		
		if (itemImportParam.isAltPrimKeyInd()) {
			Iterator<BviewColumn> iter = viewColumnList.iterator();
			while (iter.hasNext()) {
				BviewColumn viewColumn = iter.next();
				BformatAttr formatAttr = viewColumn.getBformatAttr();
				// containsValue matches by attribute id only, ignoring column position. Columns
				// whose attribute is not in the key get the flag cleared to null.
				if (altKeyFormatAttrIdHash.containsValue(formatAttr.getFormatAttrId())) {
					viewColumn.setAlternatePkeyInd(new Long(1));
				} else {
					viewColumn.setAlternatePkeyInd(null);
				}
			}
		}
		
		List<BsyncOptionAttr> syncOptionAttrList = new ArrayList<>();
		// The stored view returned by storeView replaces the local one.
		mapping= rf_.storeView(mapping, pltRmtTableList, viewColumnList, syncOptionAttrList, bs);
		
		return mapping;
	}

	
}
