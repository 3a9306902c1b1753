/*
 * Stores uploaded files in the configured upload directory and queues background jobs through
 * JobsFacade against the master repository that rf_ returns for id 10001. A job either targets the
 * whole repository, with an empty text search configuration and no saved set, or first stores a
 * temporary saved set, fills it with the given item ids and passes that set. All three job methods
 * call defineDAMGenerateVarinatsJobs, differing in the variants string and the final integer
 * argument.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public class MediaUtil extends BaseUtil {
	
	private RestServiceUtil restUtil = new RestServiceUtil();
	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private AdminFacade af_  = AdminFacade.getNewInstance();
	private SavedSetFacade saf_  = SavedSetFacade.getNewInstance();
	private JobsFacade jf_ = JobsFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private static DAMInfoFacade dif_ = DAMInfoFacade.getInstance();
	
	
	/**
	 * Returns the text after the last dot, or null when there is none: "archive.tar.gz" gives "gz"
	 * and "file." gives an empty string; name must not be null.
	 */
	public String getFileExtensionForFileName(String name)
	{
		int k = name.lastIndexOf(".");
		String ext = null;
		if(k!=-1)
		{
			ext = name.substring(k+1, name.length());
		}
		return ext;
	}
	
	
	public void saveUploadedFiles(List<MultipartFile> files) throws IOException 
	{
		for (MultipartFile file : files) {
			if (file.isEmpty()) {
				continue;
			}
			String uploadDir = envMgr.getConfig("temp.file.base.directory.upload");
			byte[] bytes = file.getBytes();
			Path baseDir = Paths.get(uploadDir + "/").toAbsolutePath().normalize();
			Path path = Paths.get(uploadDir + "/" + file.getOriginalFilename());
			Path target = path.toAbsolutePath().normalize();
			// Normalizing first makes names such as "../x" resolve outside the base so they are
			// rejected; the directory itself is rejected too. The IOException ends the loop,
			// leaving files already written in place.
			if (!target.startsWith(baseDir) || target.equals(baseDir)) {
				throw new IOException("Invalid file name: " + file.getOriginalFilename());
			}
			// With no options, Files.write creates the file or truncates and overwrites one of the
			// same name.
			Files.write(target, bytes);
		}
	}

	public Long regenerateImageVariants(String itemIds,String variants,boolean selectAll,Bsession bs) throws Exception
	{
		
		Long jobId = null;
		Long damMasterId = new Long(10001L);
		// selectAll takes precedence over itemIds; with neither set, no job is defined and null is
		// returned.
		if(selectAll){
		
			BtextSearchConfig textSearchConfig = new BtextSearchConfig();
			BsavedSet savedSet = null;
			MasterDetailObject mdo = rf_.getMasterDetail(damMasterId, bs);
			jobId = jf_.defineDAMGenerateVarinatsJobs(mdo.getMasterRepository(), textSearchConfig, savedSet, false, variants, bs,43);
		}
		else if(itemIds != null && !itemIds.isEmpty())
		{
			BsavedSet savedSet = new BsavedSet();
			ArrayList<Long> idsList = null;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			repoIdList.add(damMasterId);
			// The set is temporary, unshared and owned by the session's user; the millisecond
			// timestamp varies its name between calls.
			String tempSavedSetName = "Temp_Generate_Variants_SavedSet_"+System.currentTimeMillis();
			savedSet.setBuser(bs.getBuser());
			savedSet.setSharedInd(new Long(0L));
			savedSet.setName(tempSavedSetName);
			savedSet.setDescription(tempSavedSetName);
			savedSet.setTemporaryInd(new Long(1L));
			MasterDetailObject mdo = rf_.getMasterDetail(damMasterId, bs);
			savedSet.setBmasterRepository(mdo.getMasterRepository());
			// The set must be stored first, since items are added under the id the store returns;
			// if the store returns null, no job is queued and null is returned.
			savedSet =  saf_.storeSavedSet(savedSet, repoIdList, bs);	
			idsList = new ArrayList<Long>();
			if(savedSet!=null)
			{
				// Ids are colon-separated, so "12:15:40" becomes [12, 15, 40]; a non-numeric part
				// throws NumberFormatException after the set has been stored.
				String[] idArray = itemIds.split(":");
				for(int j=0;j<idArray.length;j++)
				{
					idsList.add(new Long(idArray[j]));
				}
				saf_.addItemsToSavedSet(idsList, savedSet.getSavedSetId(), bs);
				// The stored saved set and a true flag take the place of the search configuration
				// used in the select-all branch.
				jobId = jf_.defineDAMGenerateVarinatsJobs(mdo.getMasterRepository(), null, savedSet, true, variants, bs,43);
				return jobId;
			}
		}
		return jobId;
	}

	
	/**
	 * Follows the same two paths as regenerateImageVariants, but passes null variants and 45 as
	 * the final argument.
	 */
	public Long initiateImageReport(String itemIds,boolean selectAll,Bsession bs) throws Exception
	{
		
		Long jobId = null;
		Long damMasterId = new Long(10001L);
		if(selectAll)
		{
			MasterDetailObject mdo = rf_.getMasterDetail(damMasterId, bs);
			BtextSearchConfig textSearchConfig = new BtextSearchConfig();
			BsavedSet savedSet = null;
			jobId = jf_.defineDAMGenerateVarinatsJobs(mdo.getMasterRepository(), textSearchConfig, savedSet, false, null, bs,45);
		}
		else if(itemIds != null && itemIds.length()>0)
		{
			BsavedSet savedSet = new BsavedSet();
			ArrayList<Long> idsList = null;
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			MasterDetailObject mdo = rf_.getMasterDetail(damMasterId, bs);
			repoIdList.add(damMasterId);
			String tempSavedSetName = "Temp_Generate_Variants_SavedSet_"+System.currentTimeMillis();
			savedSet.setBuser(bs.getBuser());
			savedSet.setSharedInd(new Long(0L));
			savedSet.setName(tempSavedSetName);
			savedSet.setDescription(tempSavedSetName);
			savedSet.setTemporaryInd(new Long(1L));
			savedSet.setBmasterRepository(mdo.getMasterRepository());
			savedSet =  saf_.storeSavedSet(savedSet, repoIdList, bs);	
			idsList = new ArrayList<Long>();
			if(savedSet!=null)
			{
				String[] idArray = itemIds.split(":");
				for(int j=0;j<idArray.length;j++)
				{
					idsList.add(new Long(idArray[j]));
				}
				saf_.addItemsToSavedSet(idsList, savedSet.getSavedSetId(), bs);
				jobId = jf_.defineDAMGenerateVarinatsJobs(mdo.getMasterRepository(), null, savedSet, true, null, bs,45);
				return jobId;
			}
		}
		return jobId;
	}
	
	
	/**
	 * Always queues a whole-repository job with null variants and 44 as the final argument; there
	 * is no per-item path.
	 */
	public Long deleteOrphanedImages(Bsession bs) throws Exception
	{
		Long jobId = null;
		Long damMasterId = new Long(10001L);
		MasterDetailObject mdo = rf_.getMasterDetail(damMasterId, bs);
		BtextSearchConfig textSearchConfig = new BtextSearchConfig();
		BsavedSet savedSet = null;
		jobId = jf_.defineDAMGenerateVarinatsJobs(mdo.getMasterRepository(), textSearchConfig, savedSet, false, null, bs,44);
		return jobId;
	}
	
}
