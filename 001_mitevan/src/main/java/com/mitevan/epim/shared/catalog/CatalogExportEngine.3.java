package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;

public class CatalogExportEngine {

	
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");



	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();

	protected Bsession bsession = null;
	protected MasterDetailObject masterDetailObject = null;
	protected BuserPreference bUserPreference = null;
	private Long jobId = null;
	protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;
	protected Bprofile profile = null;
	protected BaseCatalog baseCatalog = null;
	protected HashMap<Long, BuserPrefLevel> linkedLevelOrderMap = null;
	
	// Applies the language selected for the job to every multi-language display attribute.
	private BuserPreference getUserPrefToUse(BuserPreference thisUserPref) throws Exception {
		// The same object is returned, so the language is set on the caller's preference itself,
		// including the bUserPreference field, and no copy is made.
		BuserPreference userPref = thisUserPref;
		Blanguage lang = ExportJobSetting.getInstance().getSelectedLanguage(jobId);
		// With no language selected for this job, or no preference, the preference comes back
		// unchanged.
		if (lang != null && thisUserPref != null) {
			Iterator<BuserPrefDisplayAttr> iter = thisUserPref.getBuserPrefDisplayAttrs().iterator();
			BuserPrefDisplayAttr upda = null;
			while(iter.hasNext()) {
				 upda = iter.next();
				 // Attributes with no format attribute or no multi-language flag keep their
				 // current language.
				 if (upda.getBformatAttr() != null && 
						 upda.getBformatAttr().getMultiLangSupportInd() != null && 
						 upda.getBformatAttr().getMultiLangSupportInd() == 1) {
						 upda.setBlanguage(lang);
				 }
			}
			return userPref;
		} else {
			return userPref;
		}
	}
	
	/**
	 * Loads the items for one batch of ids using this engine's preference, profile, catalog and
	 * security map; batchId is used only in the log lines.
	 */
	private CustomRepositoryItemList getRepositoryItemList (ArrayList<Long> itemIdList, Long batchId, boolean includeAllDynamicAttr, Session session) throws Exception {
		CustomRepositoryItemList repoList = null;
		logger.log(Level.INFO, "Enter batchId="+batchId);
		// The usage flag is set only when levels exist, and it is set on the shared field before
		// the language pass below.
		if (bUserPreference!=null && bUserPreference.getBuserPrefLevels()!=null){
			bUserPreference.setUsageInd(1);
		}
		
		// This must run before the facade call so that multi-language values are read in the job's
		// selected language.
		BuserPreference userPrefToUse = getUserPrefToUse(bUserPreference);
		repoList = repositoryDataFacade.getItemListByItemIdUsingParser(masterDetailObject, itemIdList, null, null, profile, userPrefToUse, includeAllDynamicAttr, baseCatalog,attributeSecurityMap, true,null,bsession);
		
		logger.log(Level.INFO, "Exit batchId="+batchId);
		return repoList;
	}
	
	private static HashMap<Long, List<BformatAttr>> getLinkedLevels(BuserPreference userPreference, HashMap<Long, BuserPrefLevel> linkedLevelOrderMap, Bsession bsession) throws Exception {
		HashMap<Long, List<BformatAttr>> retVal = null;
		logger.log(Level.INFO, "Enter");
        logger.log(Level.INFO, "Exit");
		return retVal;
	}
	
}
