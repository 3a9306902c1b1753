package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportMappingParamDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.SearchLinkedItemParamDTO;
import com.mitevan.epim.restservice.model.SortCriteriaDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.springframework.web.multipart.MultipartFile;

public class ItemUtil extends BaseUtil
{
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private RepositoryFacade rf_  = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private DsnFacade df_ = DsnFacade.getInstance();

	private int maxItemsToReturn = 1000;
	
	private static final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static String FILE_UPLOAD_DIR_PREFIX = "dsn_";

	/**
	 * Get the item list of the linked repository
	 * 
	 * @param itemId  {@link Long} item ID
	 * @param searchLinkedItemParamDTO: {@link SearchLinkedItemParamDTO} search linked item
	 * @param validate: boolean
	 * @param bs {@link Bsession}.  
	 * @return the {@link LinkedItemListDTO}.
	 * @throws Exception
	 */
	public LinkedItemListDTO getItemLinkedItemList(Long itemId, SearchLinkedItemParamDTO searchLinkedItemParamDTO, boolean validate, Bsession bs) throws Exception {
	
		if (searchLinkedItemParamDTO.getLinkId() == null || searchLinkedItemParamDTO.getLinkId().intValue() == 0)
			throw new ObjRequiredException("link ID");
		
		// Add some limit checking for paging
		int start = EPIMUtility.getPagingStartRow(searchLinkedItemParamDTO.getPage(), searchLinkedItemParamDTO.getPageSize());
		int end = EPIMUtility.getPagingEndRow(searchLinkedItemParamDTO.getPage(), searchLinkedItemParamDTO.getPageSize());
		
		// The row span from the paging helpers is checked against maxItemsToReturn (1000) before
		// any item or link is loaded, so a request that is too large fails early with a localized
		// message.
		if ((end - start) >= maxItemsToReturn)
		{
			throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.max", bs));
		}
		
		CustomRepositoryItem item = getItemById(itemId, bs);
		if (item == null)
			throw new ObjNotFoundException("Item", itemId);
		MasterRepositoryObject repoObj = rf_.getMasterRepository(item.getRepositoryId(), bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", item.getRepositoryId());
		BlinkRelationship lr = rlf_.getLinkRelationship(searchLinkedItemParamDTO.getLinkId(), bs);
		if (lr == null)
			throw new ObjNotFoundException("Link", searchLinkedItemParamDTO.getLinkId());
	
		// The parent/child direction found here is used both to pick the linked repository and to
		// query the linked items, so both calls see the same side of the link.
		boolean isParent = rdf_.isParentRepoInLink(lr, repoObj);
		
		ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
		if (searchLinkedItemParamDTO.getSortCriteriaList() != null && searchLinkedItemParamDTO.getSortCriteriaList().size() != 0)
		{
			for (SortCriteriaDTO sortObj : searchLinkedItemParamDTO.getSortCriteriaList())
			{
				SortCriteria bObj = new SortCriteria ();
				DtoCopyUtil.copyObj(sortObj, bObj);
				sortList.add (bObj);
			}
		}
		
		MasterDetailObject linkedRepoObj = rdf_.getLinkedRepositoryObj(lr, isParent, bs);
		ArrayList<BtextSearchConfig> linkedRepoSearchConfigList = getTextSearchConfigListFromParam(searchLinkedItemParamDTO.getSearchConfigList(), linkedRepoObj, bs);
		
		LinkedItemObj linkedItemObj = rlf_.getLinkedItemObjForItem(item, repoObj, lr, isParent,
				true, true, linkedRepoSearchConfigList,
				sortList, start, end, true, bs, null);
		
		// Edit and read rights come from the linked repository; if it has no master repository,
		// both are set to false.
		MasterDetailObject mdo = rf_.getMasterDetail(linkedItemObj.getLinkedRepositoryId(), bs);
		BmasterRepository mr = mdo.getMasterRepository();
		if (mr != null)
		{
			linkedItemObj.setCanEditLinkedRepo(mr.canEdit());
			linkedItemObj.setCanReadLinkedRepo(mr.canRead());
		}
		else
		{
			linkedItemObj.setCanEditLinkedRepo(false);
			linkedItemObj.setCanReadLinkedRepo(false);
		}
		
		if (validate && linkedItemObj != null && linkedItemObj.getDisplayItemList() != null)
		{
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mr.getBprofile(), bs);
			Iterator<CustomRepositoryRow> itemIter = linkedItemObj.getDisplayItemList().iterator();
			while (itemIter.hasNext())
			{
				CustomRepositoryRow crr = itemIter.next();
				CustomRepositoryItem cri = crr.getRow();
				
				boolean dynamicCleanup = false;
				boolean doCheckDynamicAttr = true;
				boolean bulkRuleValidation = true;
				// Each displayed row is validated against the full item, loaded by id from the
				// linked repository, not against the display row itself.
				CustomRepositoryItem fullCri = rdf_.getItem(cri.getItemId(), linkedItemObj.getLinkedRepositoryId(), bs);
				try
				{
					baseCatalog.validateItem(fullCri, mdo, bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup, false, bs);
					cri.setHasErrorInd(fullCri.getHasErrorInd());
					cri.setTotalErrorMsgs(fullCri.getAllAttrsErrorMsgsFromItemMap());
				}
				catch(CatalogException e)
				{
					cri.setHasErrorInd(new Long(1));
					cri.setTotalErrorMsgs(e.getNestedMessages());
				}
				catch(Exception ex)
				{
					cri.setHasErrorInd(new Long(1));
					cri.setTotalErrorMsgs(ex.getMessage());
				}
			}
		}
		
		LinkedItemListDTO obj = ObjCopyUtil.copyObj(linkedItemObj, lr);
		return obj;
	}

	/**
	 * Load the import file to the dsn upload directory, which is given by the
	 * dsn.file.base.directory.upload setting. Need to create a remote dsn (BrmtDsn) for this
	 * upload file in EPIM tables.
	 * 
	 * @param repositoryId:    {@link Long} repository config_id.
	 * @param file             {@link MultipartFile}
	 * @param bs               {@link Bsession}.  
	 * 
	 * @return			       {@link Long} remote dsn ID.
	 * @throws Exception
	 */
	public Long loadFileForImportItem(Long repositoryId, MultipartFile file, Bsession bs) throws Exception
	{

		if (file.isEmpty())
		{
			throw new InvalidParamException("File is empty");
		}

		String fileName = file.getOriginalFilename();
		// keep only the last path element so the file stays in its upload folder
		if (fileName != null)
		{
			// Only the last path element is kept, so "a/b/data.csv" is stored as "data.csv" inside
			// the upload folder.
			fileName = new File(fileName).getName();
		}
		int sizeLimit = getFileUploadSizeLimit();
		// A limit of 0 or less turns the size check off.
		if (sizeLimit > 0 && file.getSize() > sizeLimit) {
			throw new InvalidParamException(MessageHelper.formatMessage(
					envMgr.getMessageByLocale("error.dsn.file.too.big", bs,
							"the size of file {0} is greater than the upload size limit of {1}"),
					fileName, String.valueOf(sizeLimit)));
		}

		// The DSN record is stored first because its generated id names the upload folder.
		BrmtDsn rmtDsn = saveRmtDsn(repositoryId, fileName, bs);
		String fileSaveDir = FILE_UPLOAD_DIR_PREFIX + rmtDsn.getRmtDsnId();

		// create this folder under dsn.file.base.directory.upload if it is defined
		String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
		// With base "/data/up" and DSN id 42 the file goes to "/data/up/dsn_42/<name>"; with no
		// base it goes to the relative folder "dsn_42".
		if (outputPath == null || outputPath.length() == 0)
		{
			outputPath = fileSaveDir;
		}
		else
		{
			outputPath = outputPath + "/" + fileSaveDir;
		}

		String outFileName = outputPath + "/" + fileName;
		getLogger().fine("outFileName = " +  outFileName);
		
		File outputDir = new File(outputPath);
		// Creates the folder and any missing parents; a folder that already exists is left as is.
		outputDir.mkdirs();

		String contentType = file.getContentType();
		getLogger().fine("contentType = " +  contentType);
		String size = file.getSize() + " bytes";
		getLogger().fine("size = " +  size);
		
		byte[] bytes = file.getBytes();
		Path path = Paths.get(outFileName);
		// Files.write creates the file or truncates and overwrites an existing one.
		Files.write(path, bytes);

		return rmtDsn.getRmtDsnId();
	}

	/**
	 * Save the BrmtDsn object to the DB table.
	 * 
	 * @param repositoryId: {@link Long} repository configId
	 * @param fileName      {@link String} source file name
	 * @param bs            {@link Bsession}.  
	 * @return the remote dsn object.
	 * @throws Exception
	 */
	private BrmtDsn saveRmtDsn(Long repositoryId, String fileName, Bsession bs) throws Exception
	{
		BrmtDsn rmtDsn = new BrmtDsn();
		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(repositoryId, bs);
		if (masterRepositoryObj == null)
		{
			throw new ObjNotFoundException("Repository", repositoryId);
		}

		// The name is built from the current time down to milliseconds, e.g.
		// "DSN_20240101120000123".
		rmtDsn.setName("DSN_" + fileNameDateFormat.format(new Date()));
		rmtDsn.setDsnTypeCode("File");
		rmtDsn.setBfileDefinition(null); // no file layout
		rmtDsn.setFileName(fileName);
		rmtDsn.setServerFileInd(Long.valueOf("0"));
		rmtDsn.setDeleteAfterSyncInd(new Long(1L));
		rmtDsn.setBmasterRepository(masterRepositoryObj.getMasterRepository());
		// get id
		rmtDsn = df_.storeDsn(rmtDsn, bs);

		// update dsn file_name
		rmtDsn.setFileName(FILE_UPLOAD_DIR_PREFIX + rmtDsn.getRmtDsnId() + "/" + fileName);
		rmtDsn = df_.storeDsn(rmtDsn, bs);

		return rmtDsn;
	}

	/**
	 * Get the size limit in bytes for an upload. The limit is given in MB by
	 * the max.file.download.size setting; 0 means no limit.
	 * 
	 * @return file limit size.
	 */
	private int getFileUploadSizeLimit()
	{
		Integer fileUploadSizeLimit = null;
		try
		{
			String sizeLimitStr = envMgr.getConfig("max.file.download.size");
			if (sizeLimitStr != null)
			{
				// The setting is in MB, so 5 gives 5 * 1048576 = 5242880 bytes. Values of 2048 or
				// more overflow int; 2048, for example, gives a negative limit, which the caller
				// treats as no limit.
				int sizeLimitInMB = Integer.valueOf(sizeLimitStr.trim());
				fileUploadSizeLimit = new Integer(sizeLimitInMB * (1024 * 1024));
			}
		}
		catch (Exception e)
		{
			// A setting that is not a number is read as 0, which means no limit; a missing setting
			// also returns 0.
			fileUploadSizeLimit = new Integer(0);
		}
		return fileUploadSizeLimit != null ? fileUploadSizeLimit : 0;
	}

	/**
	 * Get import mapping attributes for both template and dsn.
	 * 
	 * @param itemImportMappingParam: {@link ItemImportMappingParamDTO} item import parameter
	 * @param bs            {@link Bsession}.  
	 * @return the atttribute import mapping list.
	 *         {@link ArrayList<FileMappingDTO>}
	 * @throws Exception
	 */
	public ArrayList<FileMappingDTO> getImportMapping(ItemImportMappingParamDTO itemImportMappingParam, Bsession bs) throws Exception
	{
		ArrayList<FileMappingDTO> customFileLayoutMappingList = null;
		if (itemImportMappingParam == null)
			throw new ObjRequiredException("Item import parameter");
		Long dsnId = itemImportMappingParam.getDsnId();
		// A DSN id may be left out only when a source file name is given.
		if (dsnId == null || dsnId.intValue() <= 0) {
			if(itemImportMappingParam.getSourceFileName() == null || itemImportMappingParam.getSourceFileName().length() == 0)
				throw new ObjRequiredException("DSN Id");
		}
		
		BrmtDsn rmtDsn = null;
		// Any nonzero id is looked up, and the DSN it names must belong to a repository; when no
		// id is given, rmtDsn stays null for the mapping call.
		if(dsnId != null && dsnId.intValue() != 0) { // id required
			rmtDsn = df_.getDsn(dsnId, bs);
			if (rmtDsn == null) {
				throw new ObjNotFoundException("Remote DSN", dsnId);
			}
			if(rmtDsn.getBmasterRepository() == null)
			{
				throw new ObjRequiredException("Repository Id", "Remote DSN", rmtDsn.getRmtDsnId());
			}
		}
		// A nonzero import config id selects the template mapping; otherwise the mapping comes
		// from the DSN import.
		if (itemImportMappingParam.getImportConfigId() != null && itemImportMappingParam.getImportConfigId().intValue() != 0)  // import template
		{ 
			customFileLayoutMappingList = getImportMappingForImportConfig(itemImportMappingParam, rmtDsn, bs);
		}
		else 
		{ // import dsn
			customFileLayoutMappingList = getImportMappingForImport(itemImportMappingParam, rmtDsn, bs);
		}

		return customFileLayoutMappingList;
	}

	/*
	 * Get all the active languages for the user.
	 * 
	 * @param bs    {@link Bsession}
	 * @return the language list for the user.
	 * @throws Exception 
	 */
	private ArrayList<CustomLangObj> getLanguageListForLoginUser(Bsession bs) throws Exception
	{
		ArrayList<CustomLangObj> allActiveLangList = new ArrayList<CustomLangObj>();  
		// get user Languages
		if (EnvironmentManager.getInstance().getMultiLangInd().equals("1"))
		{
			Blanguage lang = null;	
			HashMap<String, Blanguage> userLangExtToLangObjMap = new HashMap<String, Blanguage>();
			
			List<Blanguage> userLangList = AdminFacade.getInstance().getUserLanguageList(bs.getBuser(), bs);
		
			if (userLangList != null)
			{
				Iterator<Blanguage> iter = userLangList.iterator();
				while (iter.hasNext())
				{
					lang = iter.next();
					// Keyed by extension; if two user languages share an extension, the later one
					// is kept.
					userLangExtToLangObjMap.put(lang.getExtension(), lang);
				}
			}
			
			// add all active languages, flagged by whether the user has them
			String defLangExt = "";
			CustomLangObj custLangObj = null;	
			
			List<Blanguage> langList = AdminFacade.getInstance().getLanguageList(bs);
			if (langList != null)
			{
				Iterator<Blanguage> langIter = langList.iterator();
				while (langIter.hasNext())
				{
					lang = langIter.next();
					// Inactive languages are skipped, and a null active flag counts as inactive.
					if (lang.getActiveInd() == null || lang.getActiveInd().longValue() == 0L)
						continue;
					// A flag of "1" marks a language the user has; "0" marks one the user does
					// not.
					if (userLangExtToLangObjMap.get(lang.getExtension()) == null) 
						custLangObj = new CustomLangObj(lang, bs.getLanguage(), "0");
					else
						custLangObj = new CustomLangObj(lang, bs.getLanguage(), "1");
					allActiveLangList.add(custLangObj);
					
					// The default language is always flagged as a user language. If several
					// languages are marked as default, the last one's extension is kept.
					if(lang.getDefaultInd() != null && lang.getDefaultInd().longValue() == 1L)
					{
						defLangExt = lang.getExtension();
						custLangObj.setUserLangInd("1");
					}
				}
			}
			
			// A missing default language is only logged, and the list is still returned.
			if((defLangExt == null || defLangExt.equals("")) && EnvironmentManager.getInstance().getMultiLangInd().equals("1")
					)
				System.err.println("Error: no default Language is set!");
		}
		
		return allActiveLangList;
	}
	

}
