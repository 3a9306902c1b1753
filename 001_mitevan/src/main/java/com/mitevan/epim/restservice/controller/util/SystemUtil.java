package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.EPXTaskDTO;
import com.mitevan.epim.restservice.model.JobHistoryDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LanguageDTO;
import com.mitevan.epim.restservice.model.MigrateInLabelDTO;
import com.mitevan.epim.restservice.model.MigrateInObjDTO;
import com.mitevan.epim.restservice.model.MigrateOutLabelDTO;
import com.mitevan.epim.restservice.model.MigrateOutObjDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.restservice.model.ReportAttrFilterParamDTO;
import com.mitevan.epim.restservice.model.ReportLinkedContentParamDTO;
import com.mitevan.epim.restservice.model.ReportRepoStatusParamDTO;
import com.mitevan.epim.restservice.model.ServerPropertyDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.restservice.model.SystemStatusDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.MigrationFacade;
import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.facade.ReportFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.MigrationConstants;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Logic behind SystemController: jobs, transmissions, server and shared configuration, caches,
 * system checks, languages, messages, EPX tasks, migration and the home-page reports.
 */
public class SystemUtil extends BaseUtil {

	private AdminFacade af_ = AdminFacade.getNewInstance();
	private JobsFacade jf_ = JobsFacade.getNewInstance();
	private HistoryFacade hf_ = HistoryFacade.getNewInstance();
	private ReportFacade reportf_ = ReportFacade.getNewInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private MigrationFacade mf_ = MigrationFacade.getInstance();

	public SystemUtil() {
		super();
	}

	/**
	 * One page of jobs. The dates are in the input date format (server property InputDateFormat).
	 * abortInd true lists only aborted jobs.
	 */
	public PagedArrayListDTO<JobHistoryDTO> getJobList(ArrayList<Long> statusList, Long jobType, Long repositoryId,
			String startDate, String endDate, Long who, boolean abortInd, Long page, Long pageSize,
			String sortBy, boolean sortAsc, Bsession bs) throws Exception {
		Date start = null;
		if (startDate != null && startDate.length() != 0)
			start = ControllerUtil.getInputDateFormat().parse(startDate);
		Date end = null;
		if (endDate != null && endDate.length() != 0)
			end = ControllerUtil.getInputDateFormat().parse(endDate);

		PagedArrayList<JobHistoryObject> jobList = jf_.getPagedJobList(statusList, jobType, repositoryId, start, end,
				who, abortInd ? 1L : 0L, page, pageSize, sortBy, sortAsc, bs);
		return ObjCopyUtil.copyObj(jobList, bs);
	}

	public void deleteJobList(List<Long> jobIdList, Bsession bs) throws Exception {
		for (Long jobId : jobIdList) {
			Bjob job = jf_.getJob(jobId, bs);
			if (job == null)
				throw new ObjNotFoundException("Job", jobId);
			jf_.deleteJob(job, bs);
		}
	}

	/**
	 * ABORT sets the job's abort indicator (the running job checks it), END ends the job
	 * (status cancelled, no next run), RESTART puts it back in the queue (status new).
	 */
	public void patchJobList(List<Long> jobIdList, RestConstants.JobAction action, Bsession bs) throws Exception {
		for (Long jobId : jobIdList) {
			Bjob job = jf_.getJob(jobId, bs);
			if (job == null)
				throw new ObjNotFoundException("Job", jobId);
			switch (action) {
			case ABORT:
				BjobAbort jobAbort = job.getBjobAbort();
				if (jobAbort == null)
					throw new InvalidParamException("Job " + jobId + " cannot be aborted.");
				jobAbort.setAbortInd(1L);
				jf_.storeJobAndValidationHistory(job, null, true, bs);
				break;
			case END:
				job.setStatus((long) EPIMConstants.JOB_STATUS_CANCEL);
				job.setNextExecutionTime(null);
				jf_.storeJob(job, bs);
				break;
			case RESTART:
				job.setStatus((long) EPIMConstants.JOB_STATUS_NEW);
				jf_.storeJob(job, bs);
				break;
			}
		}
	}

	public void transmissionFile(Long jobId, Long transmissionId, Bsession bs) throws Exception {
		hf_.transmitFile(jobId, transmissionId, bs);
	}

	/**
	 * @return the transmission options, label = name, id1 = option id.
	 */
	public List<LabelValueDTO> getTransmissionOptionList(Bsession bs) throws Exception {
		List<LabelValueDTO> objList = new ArrayList<LabelValueDTO>();
		ArrayList<BtransmissionOption> options = TransmissionOptionFacade.getInstance().getTransmissionOptionList(bs);
		if (options != null) {
			for (BtransmissionOption option : options) {
				objList.add(new LabelValueDTO(option.getName(), option.getTransmissionOptionId(), null));
			}
		}
		return objList;
	}

	/**
	 * @return the names of the character sets this server supports.
	 */
	public List<String> getFileEncodingList(Bsession bs) throws Exception {
		return new ArrayList<String>(Charset.availableCharsets().keySet());
	}

	public List<ServerPropertyDTO> getServerPropertyList(String type, Bsession bs) throws Exception {
		List<ServerPropertyDTO> objList = new ArrayList<ServerPropertyDTO>();
		List<BserverProperty> bObjList = af_.getServerPropertyList(type, bs);
		if (bObjList != null) {
			for (BserverProperty bObj : bObjList) {
				objList.add(ObjCopyUtil.copyObj(bObj));
			}
		}
		return objList;
	}

	/**
	 * @return every configuration key (sharedConfig) with its current value.
	 */
	public HashMap<String, String> getConfigPropertyKeys() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : envMgr.getKeys()) {
			map.put(key, envMgr.getConfig(key));
		}
		return map;
	}

	/**
	 * @return the configuration keys starting with prefix, with their values.
	 */
	public HashMap<String, String> getConfigPropertyKeysWtihWildCard(String prefix) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : envMgr.getKeys()) {
			if (key.startsWith(prefix))
				map.put(key, envMgr.getConfig(key));
		}
		return map;
	}

	/**
	 * @return the values of the named configuration keys (null for an unknown key).
	 */
	public HashMap<String, String> getConfigPropertyMap(List<String> configNames, Bsession bs) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : configNames) {
			map.put(key, envMgr.getConfig(key));
		}
		return map;
	}

	/**
	 * Clears the data cache of this web application.
	 */
	public void clearWebCache(Bsession bs) throws Exception {
		DataCache.clearCache(bs);
	}

	/**
	 * Clears the data cache of the EJB (job) servers.
	 */
	public void clearEjbCache(Bsession bs) throws Exception {
		RemoteFacade.clearRemoteCache(bs);
	}

	/**
	 * Checks the parts this server can reach itself: EPIM_TOMCAT (this web application),
	 * EPIM_DATABASE (a connection from the pool) and EPIM_TOMCAT_FILE_SYSTEM (the upload
	 * directory). Other types are answered as not checked.
	 */
	public List<SystemStatusDTO> getSystemStatusList(List<String> systemCheckList, Map<String, String> epxInfo,
			Bsession bs) throws Exception {
		List<SystemStatusDTO> objList = new ArrayList<SystemStatusDTO>();
		for (String check : systemCheckList) {
			SystemStatusDTO status = new SystemStatusDTO();
			status.setName(check);
			if (check.equalsIgnoreCase("EPIM_TOMCAT")) {
				status.setStatus("OK");
			} else if (check.equalsIgnoreCase("EPIM_DATABASE")) {
				CustomDbConnection customConnection = null;
				try {
					customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();
					status.setStatus(conn != null && conn.isValid(10) ? "OK" : "ERROR");
				} catch (Exception e) {
					status.setStatus("ERROR");
					status.setMessage(e.getMessage());
				} finally {
					if (customConnection != null)
						customConnection.closeIfLocal();
				}
			} else if (check.equalsIgnoreCase("EPIM_TOMCAT_FILE_SYSTEM")) {
				File dir = new File(envMgr.getConfig("temp.file.base.directory.upload", System.getProperty("java.io.tmpdir")));
				boolean ok = dir.isDirectory() && dir.canWrite();
				status.setStatus(ok ? "OK" : "ERROR");
				status.setMessage(dir.getPath() + (ok ? " free bytes: " + dir.getUsableSpace() : " is not a writable directory"));
			} else {
				status.setStatus("UNKNOWN");
				status.setMessage("Not checked by this server.");
			}
			objList.add(status);
		}
		return objList;
	}

	public JobHistoryDTO getJobHistoryByJobId(Long jobId, Bsession bs) throws Exception {
		BjobHistory bObj = hf_.getJobHistory(jobId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Job history", jobId);
		return ObjCopyUtil.copyObj(bObj);
	}

	/**
	 * Stores the language's new values. With replace (PUT) the group list is replaced by the
	 * given one, an absent list meaning no groups.
	 */
	public void updateLanguage(Long languageId, LanguageDTO languageParam, boolean replace, Bsession bs) throws Exception {
		Blanguage bObj = af_.getLanguage(languageId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Language", languageId);
		DtoCopyUtil.copyObj(languageParam, bObj, bs);
		bObj.setLanguageId(languageId);
		List<Bgroup> bgroups = new ArrayList<Bgroup>();
		if (languageParam.getBgroupIds() != null) {
			for (Long groupId : languageParam.getBgroupIds()) {
				bgroups.add(af_.getGroup(groupId, false, bs));
			}
		}
		if (replace || languageParam.getBgroupIds() != null)
			af_.storeLanguage(bObj, bgroups, bs);
		else
			af_.storeLanguage(bObj, bs);
	}

	/**
	 * @return the message texts of the language (its extension names the bundle), or of the
	 *         caller's session language when languageId is null.
	 */
	public HashMap<String, String> getLanguagesMessages(Long languageId, Bsession bs) throws Exception {
		String ext = bs.getLanguage();
		if (languageId != null) {
			Blanguage lang = af_.getLanguage(languageId, bs);
			if (lang == null)
				throw new ObjNotFoundException("Language", languageId);
			ext = lang.getExtension();
		}
		ResourceBundle bundle = envMgr.getMessagesByLanguage(ext, false);
		HashMap<String, String> map = new HashMap<String, String>();
		if (bundle != null) {
			for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				map.put(key, bundle.getString(key));
			}
		}
		return map;
	}

	public static OrderedHashMap<String, EPXTaskDTO> getEpxTaskList() throws Exception {
		return AdminUtil.getEpxTaskList();
	}

	public String createWorkItem(Bsession bs, String taskId) throws Exception {
		return new AdminUtil().createWorkItem(bs, taskId);
	}

	/**
	 * The object types of the migration maps: the label of the REST map, the object type of
	 * MigrationFacade and, for code sets, taxonomies and hierarchies, the object type of their
	 * group (groupInd true). Types come before the code sets and profiles that use them.
	 */
	private static final String[][] MIGRATION_TYPES = {
			{ "Users", "Buser", null }, { "Groups", "Bgroup", null }, { "Data Source", "BrmtDsn", null },
			{ "Sequences", "BtradingPartner", null }, { "Code Sets", "BcodeSet", "BcodeSetType" },
			{ "Taxonomies", "Taxonomy", "TaxonomyType" }, { "Hierarchies", "Hierarchy", "HierarchyType" },
			{ "Profiles", "Bprofile", null }, { "Association Groups", "BassocGroup", null },
			{ "Transmission Options", "BtransmissionOption", null }, { "Attribute Security Filters", "BattrSecurityFilter", null },
			{ "Record Security Filters", "BitemSecurityFilter", null }, { "File Definitions", "BfileDefinition", null },
			{ "Repository Folders", "BrepositoryGroup", null }, { "Repositories", "BmasterRepository", null },
			{ "Export Template Folders", "BpubContextGroup", null }, { "Export Templates", "BpubContext", null },
			{ "Style Map Folders", "BstyleMapGroup", null }, { "Style Maps", "BstyleMap", null },
			{ "Home Configs", "BhomeConfig", null }, { "Import Templates", "BimportConfig", null } };

	private static String[] migrationType(String label) throws Exception {
		for (String[] type : MIGRATION_TYPES) {
			if (type[0].equals(label))
				return type;
		}
		throw new InvalidParamException("Unknown object type " + label);
	}

	/** The entry of list with the object id, or ObjNotFoundException. */
	private static BmigrationObj migrationObj(List<BmigrationObj> list, String label, Long id) throws Exception {
		if (list != null) {
			for (BmigrationObj obj : list) {
				if (obj.getObjectId() != null && obj.getObjectId().equals(id))
					return obj;
			}
		}
		throw new ObjNotFoundException(label, id);
	}

	/**
	 * Stores a migration job (type 11 out, 4 in) with its objects; the job XML names the zip and
	 * specification files as JobsFacade.migrateOut and migrateIn read them.
	 */
	private Long storeMigrationJob(String jobTypeCode, ArrayList<BmigrationObj> objList, String zipFileName,
			String specFileName, Bsession bs) throws Exception {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Bjob job = new Bjob();
		job.setNextExecutionTime(ts);
		job.setJobTypeCode(jobTypeCode);
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(0));
		job.setStartTime(ts);
		Element item = new Element("Item");
		item.addContent(new Element(MigrationConstants.ZIP_FILE_STR).setText(zipFileName));
		item.addContent(new Element(MigrationConstants.MSF_FILE_STR).setText(specFileName == null ? "" : specFileName));
		job.setAdditionalXmlData(new XMLOutputter().outputString(item));

		BjobHistory history = new BjobHistory();
		history.setJobDate(ts);
		history.setUserLogin(bs.getBuser().getLogin());
		history.setUserId(bs.getBuser().getUserId());
		history.setStatus(EPIMConstants.MIGRATION_JOB_QUEUE);
		history.setLogfile(" ");
		history.setProcessingCount(new Long(0));
		history.setTotalItems(new Long(objList.size()));
		history.setNumItemErrors(new Long(0));
		history.setJobTypeCode(jobTypeCode);
		jf_.storeJobAndMigrationHistory(job, history, objList, bs);
		return job.getJobId();
	}

	public LinkedHashMap<String, List<MigrateOutLabelDTO>> getMigrateOutObjectMap(Bsession bs) throws Exception {
		HashMap<String, ArrayList<BmigrationObj>> outMap = mf_.getMigrationOutHashMap(null, bs);
		LinkedHashMap<String, List<MigrateOutLabelDTO>> map = new LinkedHashMap<String, List<MigrateOutLabelDTO>>();
		for (String[] type : MIGRATION_TYPES) {
			List<MigrateOutLabelDTO> objList = new ArrayList<MigrateOutLabelDTO>();
			for (int i = type[2] == null ? 1 : 2; i > 0; i--) {
				List<BmigrationObj> list = outMap.get(type[i]);
				for (int j = 0; list != null && j < list.size(); j++) {
					MigrateOutLabelDTO dto = new MigrateOutLabelDTO();
					dto.setId(list.get(j).getObjectId());
					dto.setLabel(list.get(j).getObjectName());
					dto.setGroupInd(i == 2);
					objList.add(dto);
				}
			}
			map.put(type[0], objList);
		}
		return map;
	}

	public Long migrateOut(HashMap<String, List<MigrateOutObjDTO>> migrateObjMap, String zipFileName,
			String specFileType, Bsession bs) throws Exception {
		if (migrateObjMap == null || migrateObjMap.isEmpty())
			return null;
		HashMap<String, ArrayList<BmigrationObj>> outMap = mf_.getMigrationOutHashMap(null, bs);
		ArrayList<BmigrationObj> objList = new ArrayList<BmigrationObj>();
		for (Map.Entry<String, List<MigrateOutObjDTO>> entry : migrateObjMap.entrySet()) {
			String[] type = migrationType(entry.getKey());
			for (MigrateOutObjDTO dto : entry.getValue()) {
				String objectType = dto.isGroupInd() && type[2] != null ? type[2] : type[1];
				BmigrationObj obj = migrationObj(outMap.get(objectType), entry.getKey(), dto.getId());
				obj.setIncludeFlag(new Long(1));
				objList.add(obj);
			}
		}
		return storeMigrationJob("11", objList, zipFileName, specFileType, bs);
	}

	/**
	 * @return the names of the .zip files in the migration folder (epim.migration.path).
	 */
	public List<String> getMigrationInZipFileList(Bsession bs) throws Exception {
		List<String> objList = mf_.listMigrationFilesOnServer(bs);
		return objList == null ? new ArrayList<String>() : objList;
	}

	/**
	 * @return the names of the migration specification files in the migration folder.
	 */
	public List<String> getMigrationInMsfFileList(Bsession bs) throws Exception {
		List<String> objList = mf_.listMigrationSpecificationFilesOnServer(bs);
		return objList == null ? new ArrayList<String>() : objList;
	}

	/**
	 * The objects of the zip file (or of the specification file when one is named); existInd
	 * tells whether an object of that type and name is stored here.
	 */
	public LinkedHashMap<String, List<MigrateInLabelDTO>> getMigrateInObjectMap(String zipFileName, String mfsFileName,
			Bsession bs) throws Exception {
		HashMap<String, ArrayList<BmigrationObj>> inMap = mf_.getMigrationInHashMap(zipFileName, mfsFileName, bs);
		HashMap<String, ArrayList<BmigrationObj>> outMap = mf_.getMigrationOutHashMap(null, bs);
		LinkedHashMap<String, List<MigrateInLabelDTO>> map = new LinkedHashMap<String, List<MigrateInLabelDTO>>();
		for (String[] type : MIGRATION_TYPES) {
			List<MigrateInLabelDTO> objList = new ArrayList<MigrateInLabelDTO>();
			for (int i = type[2] == null ? 1 : 2; i > 0; i--) {
				List<BmigrationObj> list = inMap.get(type[i]);
				for (int j = 0; list != null && j < list.size(); j++) {
					MigrateInLabelDTO dto = new MigrateInLabelDTO();
					dto.setId(list.get(j).getObjectId());
					dto.setLabel(list.get(j).getObjectName());
					dto.setGroupInd(i == 2);
					List<BmigrationObj> stored = outMap.get(type[i]);
					for (int k = 0; stored != null && k < stored.size(); k++) {
						if (stored.get(k).getObjectName() != null && stored.get(k).getObjectName().equals(dto.getLabel()))
							dto.setExistInd(true);
					}
					objList.add(dto);
				}
			}
			map.put(type[0], objList);
		}
		return map;
	}

	public Long migrateIn(HashMap<String, List<MigrateInObjDTO>> migrateObjMap, String zipFileName,
			String specFileType, Bsession bs) throws Exception {
		if (migrateObjMap == null || migrateObjMap.isEmpty())
			return null;
		HashMap<String, ArrayList<BmigrationObj>> inMap = mf_.getMigrationInHashMap(zipFileName, specFileType, bs);
		ArrayList<BmigrationObj> objList = new ArrayList<BmigrationObj>();
		for (Map.Entry<String, List<MigrateInObjDTO>> entry : migrateObjMap.entrySet()) {
			String[] type = migrationType(entry.getKey());
			for (MigrateInObjDTO dto : entry.getValue()) {
				String objectType = dto.isGroupInd() && type[2] != null ? type[2] : type[1];
				BmigrationObj obj = migrationObj(inMap.get(objectType), entry.getKey(), dto.getId());
				obj.setMigrationObjId(null);
				obj.setIncludeFlag(dto.getIncludeFlag());
				obj.setConflictResFlag(dto.getConflictResFlag());
				objList.add(obj);
			}
		}
		return storeMigrationJob("4", objList, zipFileName, specFileType, bs);
	}

	/**
	 * Report types: ValidationLevelStatus and ErrorStatus (the repository status report).
	 */
	public OrderedHashMap<String, ArrayList<ArrayList<String>>> getReportForRepositoryStatus(
			ReportRepoStatusParamDTO paramDTO, Bsession bs) throws Exception {
		if (paramDTO.getReportType() == null)
			throw new InvalidParamException("Unknown report type");
		if (paramDTO.getReportType().equalsIgnoreCase("ValidationLevelStatus"))
			return reportf_.getRepositoryValidationLevelStatusReport(paramDTO.getRepositoryId(),
					paramDTO.getSearchConfigId(), paramDTO.getSavedSetId(), bs);
		if (paramDTO.getReportType().equalsIgnoreCase("ErrorStatus"))
			return reportf_.getRepositoryStatusReport(paramDTO.getRepositoryId(), paramDTO.getSearchConfigId(), null,
					paramDTO.getSavedSetId(), bs);
		throw new InvalidParamException("Unknown report type " + paramDTO.getReportType());
	}

	public ArrayList<ArrayList<String>> getReportForLinkedContent(ReportLinkedContentParamDTO paramDTO, Bsession bs)
			throws Exception {
		return reportf_.getRepoLinkReport(paramDTO.getRepositoryId(), paramDTO.getLinkId(),
				paramDTO.getMaxCount().intValue(), paramDTO.getSearchConfigId(), paramDTO.getSavedSetId(), bs);
	}

	/**
	 * The values of one attribute in the repository with their counts, at most maxCount of them.
	 */
	public SimpleListDTO getReportForAttrFilter(ReportAttrFilterParamDTO paramDTO, Bsession bs) throws Exception {
		MasterRepositoryObject repo = rf_.getMasterRepository(paramDTO.getRepositoryId(), bs);
		if (repo == null)
			throw new ObjNotFoundException("Repository", paramDTO.getRepositoryId());
		BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(paramDTO.getAttibuteId());
		if (formatAttr == null)
			throw new ObjNotFoundException("Attribute", paramDTO.getAttibuteId());
		BtextSearchConfig advSearchTsc = null;
		if (paramDTO.getSearchConfigId() != null && paramDTO.getSearchConfigId().intValue() != 0) {
			advSearchTsc = rf_.getTextSearchConfigById(paramDTO.getSearchConfigId(), bs);
		}
		int endRow = paramDTO.getMaxCount() == null ? Integer.MAX_VALUE : paramDTO.getMaxCount().intValue();
		CustomSnapshotValueList bObj = rdf_.getSnapshotValueList(repo.getMasterRepository(), formatAttr, 0, endRow,
				advSearchTsc, paramDTO.getSavedSetId(), bs, true, null);
		return ObjCopyUtil.copyObj(bObj);
	}

	public PagedArrayListDTO<ServerPropertyDTO> getPagedSharedConfigList(long page, long pageSize, String configName,
			Bsession bs) throws Exception {
		List<String> types = new ArrayList<String>();
		types.add(EPIMConstants.SERVER_PROPERTY_TYPE_SHARED_CONFIG);
		List<ServerPropertyDTO> rows = af_.getPagedSharedConfigList(bs, types, configName, page, pageSize);
		PagedArrayListDTO<ServerPropertyDTO> obj = new PagedArrayListDTO<ServerPropertyDTO>();
		obj.setObjList(new ArrayList<ServerPropertyDTO>(rows));
		obj.setCurrentPage(page);
		obj.setRowsPerPage(pageSize);
		long total = af_.getSharedConfigListTotalCount(bs, types, configName);
		obj.setTotalRows(total);
		obj.setTotalPages((total + pageSize - 1) / pageSize);
		return obj;
	}
}
