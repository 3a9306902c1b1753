/*
 * Static helpers around the EPIM repository, code set and job facades. They cover looking up
 * repositories by name, the "F_<id>" system-id naming of format attributes, attribute-level
 * permission checks, item search, create and update, CSV import of code sets, and building export,
 * validation, update-all and sync-in jobs. Most item helpers first resolve a
 * MasterRepositoryObject with getMasterRepositoryObjectByName and build name-to-system-id maps
 * with getFormatAttrNameToSysIdMap or getFormatAttrMap, then hand those maps to searchItemList,
 * createItem or CustomRepositoryItem updates. Class initialization logs in an admin session once
 * and keeps it in a static field, which the asynchronous code set import uses. The code set
 * importers collect existing, updated and removed details in memory and save them with one
 * ProfileFacade.storeCodeSet call per set.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.PrincipalCredential;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.SearchCondition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.hibernate.SessionFactory;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ExtendedAttributeRepoInfo;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import org.hibernate.Session;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.webservice.CodeSetDetail;
import java.util.Collection;
import java.util.Vector;
import org.json.JSONObject;
import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.Date;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import java.sql.Timestamp;
import org.json.JSONArray;
import com.mitevan.epim.ejb.stateless.RepositorySSBRemote;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.DependentJobList;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.shared.facade.HistoryFacade;

public class EpimCustomHelper {

	/** The epim env mgr. */
	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();
	/** The logger. */
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";
	
	/**
	 * Column headers recognized by the CSV code set importers. The importers compare headers
	 * against equal literal strings, ignoring case, so a file's column must be spelled "Allow
	 * Assignmnet" to be read as the allow-assignment flag.
	 */
	public static final String CODESET_CSV_FILE_HEADER_CODESET_NAME = "CodeSetName";
	public static final String CODESET_CSV_FILE_HEADER_CODE = "Code";
	public static final String CODESET_CSV_FILE_HEADER_DESC = "Description";
	public static final String CODESET_CSV_FILE_HEADER_PARENT_CODE = "Parent Code";
	public static final String CODESET_CSV_FILE_HEADER_NAV_IND = "Is_Nav Ind";
	/**
	 * A second accepted header for the navigation flag. When a file has both columns, "Is_Nav Ind"
	 * is read and this one is ignored.
	 */
	public static final String CODESET_CSV_FILE_HEADER_NAV_IND2 = "isNavInd";
	public static final String CODESET_CSV_FILE_HEADER_ALLOW_ASSIGNMENT_IND = "Allow Assignmnet";
	public static final String CODESET_CSV_FILE_HEADER_CODE_OWNER = "Code Owner";
	public static final String CODESET_CSV_FILE_HEADER_USER_GROUP_IND = "User Group IND";
	public static final String CODESET_CSV_FILE_HEADER_SEQ = "Sequence";
	public static final String CODESET_CSV_FILE_HEADER_CODE_P_NAME = "Property Name";
	public static final String CODESET_CSV_FILE_HEADER_CODE_P_TYPE = "Data Type";
	public static final String CODESET_CSV_FILE_HEADER_CODE_P_SIZE = "Data Size";
	public static final String CODESET_CSV_FILE_HEADER_CODE_P_VALUE = "Property Value";
	public static final String CODESET_CSV_FILE_HEADER_CODE_P_CS_NAME = "Property CodeSet Name";
	public static final String CODESET_CSV_FILE_HEADER_CODE_P_DISPLAY_ORDER = "Display Order";
	public static final String CODESET_CSV_FILE_HEADER_ACTIVE = "Is Active";	
	public static final String CODESET_CSV_FILE_HEADER_ALL_LANGUAGES = "ALL Languages";
	public static final String CODESET_CSV_FILE_HEADER_CODE_ID = "Code Id";
	
	/**
	 * Filled once, when the class is initialized. A failed login leaves it null for the life of
	 * the class, and getAdminBsession then returns null to every caller.
	 */
	private static Bsession adminBsession = doTrustedAdminLogon();
	
	/**
	 * Assigned only by the constructor, so it stays null until some EpimCustomHelper instance has
	 * been created. getHierarchySegment passes it to CustomHibernateSession.
	 */
	private static SessionFactory factory = null;
	
	/**
	 * Although this is a constructor, it sets the shared static factory for all callers, not just
	 * this instance. A failure to obtain the factory is swallowed and leaves the earlier value in
	 * place.
	 */
	public EpimCustomHelper() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
			// ignored here
		}
	}
	
	/**
	 * Returns the session made at class initialization. importCustomCodesets passes it as the
	 * session for asynchronous code set import jobs, so those jobs do not run under the caller's
	 * session.
	 */
	public static Bsession getAdminBsession(){
		return adminBsession;
	}
	
	private static Bsession doTrustedAdminLogon(){
		// Builds a credential from the configured login name and a constant byte value, with the
		// configured gId as password and "enable" as the source application, and logs in. Returns
		// null when either setting is empty, when the login returns null, or when anything throws.
		Bsession bsession = null;
		
		try {
			String fromApp = "enable";
			// The second argument is the name passed as fallback for the setting; an empty result
			// is still rejected below.
			String userName = epimEnvMgr.getConfig("fromApp.enable.admin.login", "system");
			String gId =  epimEnvMgr.getConfig("fromApp.enable.gId");
			
			if(userName == null || userName.equals("")){
				logger.severe("fromApp.enable.admin.login is not set.");
				return null;
			}

			if(gId == null || gId.equals("")){
				logger.severe("the config property fromApp.enable.gId is not set.");
				return null;
			}
			
			String singleSignOnId = "MVtYKwi3r8PckB+5Nk5N5g==";
			PrincipalCredential principalCredential =
					new PrincipalCredential(userName, singleSignOnId.getBytes());
			principalCredential.setPassword(gId);
			principalCredential.setFromApp(fromApp);
			principalCredential.setExternalSessionInfo("Admin User");
			// The false flag is passed straight to SecurityFacade.login. A null session is only
			// logged here, so callers must check getAdminBsession for null.
			bsession = SecurityFacade.getInstance().login(principalCredential, false);
			
			if(bsession == null){
				logger.severe("bsesion is null ");
				
			}else{
				logger.fine(" Admin Bsession is created successfully.");
			}
			
		} catch (Exception ex) {
			// Catching here keeps an exception in configuration or login from failing the class
			// initialization; the class still loads, just without an admin session.
			bsession = null;
			logger.severe(ex);
		}

		return bsession;
	}
	
	public static MasterRepositoryObject getMasterRepositoryObjectByName(String repoName, Bsession curSession){
		// Two lookups: the name gives a BmasterRepository, and its master repository id then loads
		// the full MasterRepositoryObject with attribute mappings. An unknown name makes the
		// second call dereference null, which is caught like any other failure, so callers get
		// null and must check for it.
		MasterRepositoryObject masterRepositoryObj = null;
		
		try{
			BmasterRepository masterRepo =
					RepositoryFacade.getInstance().getMasterRepository(repoName, curSession);
			// The id overload returns the MasterRepositoryObject whose mapping list every other
			// helper in this class reads.
			masterRepositoryObj = RepositoryFacade.getInstance().getMasterRepository(masterRepo.getMasterRepositoryId(), curSession);
		}catch(Exception ex){
			ex.printStackTrace();
			logger.severe(new StringBuilder(" Fail to get MasterRepositoryObject object for the given name ").append(repoName).toString());
			logger.severe(ex);
		}
		return masterRepositoryObj;
	}
	
	public static HashMap<Long, BformatAttr> getFormatAttrMap(MasterRepositoryObject masterRepoObj){
		// Keys each mapped format attribute by its numeric id. A null object or mapping list gives
		// an empty map, never null. If two mappings share an id, the later one replaces the
		// earlier.
		HashMap<Long, BformatAttr> formatAttrMap = new HashMap<Long, BformatAttr>();

		if(null != masterRepoObj && null !=masterRepoObj.getRepositoryFmtAttrMappingList()){
			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;

			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();
				logger.fine(new StringBuilder(" format attr id = [").append(fmtAttr.getFormatAttrId().toString())
						.append("][").append(fmtAttr.getName()).append("]").toString());

				formatAttrMap.put(fmtAttr.getFormatAttrId(), fmtAttr); 
			}

			return formatAttrMap;
		}else{
			return formatAttrMap;
		}
	}

	public static HashMap<String, String> getFormatAttrNameToSysIdMap(MasterRepositoryObject masterRepoObj, ArrayList<String> fmtAttrNameList){
		// Maps attribute name to system id, where the system id is "F_" plus the numeric id: an
		// attribute "Size" with id 252 gives "Size" -> "F_252". With a non-empty name list, only
		// those names are filled, and a requested name the repository lacks keeps the ""
		// placeholder instead of disappearing, so callers test for both null and "". A null or
		// empty list maps every attribute.
		HashMap<String, String> formatAttrNameToSysIdMap = new HashMap<String, String>();
		if(null != masterRepoObj && null !=masterRepoObj.getRepositoryFmtAttrMappingList()){
			boolean allAttrsFlag = false;
			if(null != fmtAttrNameList && fmtAttrNameList.size() >0){
				for(int i=0; i < fmtAttrNameList.size(); i++){
					// The placeholder only has to be non-null: the loop below fills a name only
					// when get returns non-null, which is how it knows the name was requested.
					formatAttrNameToSysIdMap.put(fmtAttrNameList.get(i), "");
				}
			}else{
				allAttrsFlag = true;
			}

			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;

			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();

				// Names are compared exactly, case included. Attributes with the same name
				// overwrite one another, leaving the id of the last mapping.
				if(!allAttrsFlag){
					// map only the requested attributes
					if(null != formatAttrNameToSysIdMap.get(fmtAttr.getName())){
						formatAttrNameToSysIdMap.put(fmtAttr.getName(),
								new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
					}
				}else{
					formatAttrNameToSysIdMap.put(fmtAttr.getName(),
							new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
				}
			}

			return formatAttrNameToSysIdMap;
		}else{
			return formatAttrNameToSysIdMap;
		}
	}
	
	
	/**
	 * @param masterRepoObj
	 * @param fmtAttrNameList
	 * @param formatAttrNameToSysIdMap  key:format attr name; value: system id(Fxxx)
	 * @param primaryAttrNameToSysIdMap key:format attr name; value: system id(Fxxx)
	 * @param formatAttrIdToObjectMap  key:format attr id(numeric) value: BformatAttr object
	 */
	public static void getFormatAttrRelatedMaps(MasterRepositoryObject masterRepoObj, ArrayList<String> fmtAttrNameList, 
			    HashMap<String, String> formatAttrNameToSysIdMap,  HashMap<String, String> primaryAttrNameToSysIdMap, HashMap<Long, BformatAttr> formatAttrIdToObjectMap){

		// Fills three maps supplied by the caller in one pass, instead of returning a map. The
		// first gets every attribute by id. The second gets every attribute with a primary-key
		// sequence above zero, by name. The third gets the requested names (or all) mapped to
		// system ids, with the same "" placeholder rule as getFormatAttrNameToSysIdMap. A null
		// object or mapping list leaves all three untouched; the maps themselves must not be null.
		if(null != masterRepoObj && null !=masterRepoObj.getRepositoryFmtAttrMappingList()){
			boolean allAttrsFlag = false;
			if(null != fmtAttrNameList && fmtAttrNameList.size() >0){
				for(int i=0; i < fmtAttrNameList.size(); i++){
					formatAttrNameToSysIdMap.put(fmtAttrNameList.get(i), "");
				}
			}else{
				allAttrsFlag = true;
			}

			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;

			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();
				
				//All available attributes
				formatAttrIdToObjectMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
				//All Prime Key attributes
				if(fmtAttr.getPkeySeqNum() != null && fmtAttr.getPkeySeqNum().intValue() > 0){
					// Primary-key attributes are collected whatever the requested names are: an
					// attribute with sequence 1 lands here even if it is not in fmtAttrNameList.
					primaryAttrNameToSysIdMap.put(fmtAttr.getName(), new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
				}
				//All Selected attributes
				if(!allAttrsFlag){
					// map only the requested attributes
					if(null != formatAttrNameToSysIdMap.get(fmtAttr.getName())){
						formatAttrNameToSysIdMap.put(fmtAttr.getName(),
								new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
					}
				}else{
					formatAttrNameToSysIdMap.put(fmtAttr.getName(),
							new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
				}
			}
		}
	}
	
	
	/**
	 * Take a set of names, search within the mr and categorize them as to whether
	 * they are format attributes with a system id or non-XML properties
	 * 
	 * @param masterRepoObj
	 * @param fmtAttrNameList
	 * @param attrNameToSysIdMap
	 * @param nonXmlMap
	 */
	public static void getFormatAttrNameToSysIdMapAndNonXmlMap(MasterRepositoryObject masterRepoObj, ArrayList<String> fmtAttrNameList, HashMap<String, String> attrNameToSysIdMap, HashMap<String, String> nonXmlMap){
		// Splits the requested names into two groups. Names that match a repository attribute go
		// to attrNameToSysIdMap as name -> "F_<id>"; all others go to nonXmlMap as name -> name.
		// For example, ["Size", "RECORD_STATE"] against a repository where Size has id 7 gives
		// {Size=F_7} and {RECORD_STATE=RECORD_STATE}. Nothing happens for a null object or an
		// empty name list.
		if(null != masterRepoObj && null !=masterRepoObj.getRepositoryFmtAttrMappingList() && null != fmtAttrNameList && fmtAttrNameList.size() >0){
			HashMap<String, String> tmpNameMap = new HashMap<String, String>();
			
			// place all the names in a temp map for quick look-up
			for(int i=0; i < fmtAttrNameList.size(); i++){
				// Keying a map also drops duplicate names, so each name is classified only once.
				tmpNameMap.put(fmtAttrNameList.get(i), "");
			}

			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;

			// Iterate over the format attrs and capture attr name and system id for the attr.
			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();

				// Exact, case-sensitive match of repository attribute names against the requested
				// names.
				if(null != tmpNameMap.get(fmtAttr.getName())){
					attrNameToSysIdMap.put(fmtAttr.getName(), new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
				}
			}

			// Iterate over the tmpMap and pick out the name that do not have a system id associated to it. 
			// These attributes have to be classified as non-xml format attributes
			Iterator<String> tmpAttrNameIterator = tmpNameMap.keySet().iterator();
			String key = "";
			while(tmpAttrNameIterator.hasNext()){
				key = tmpAttrNameIterator.next();
				// Tested against the output map, so a name the caller had already put into
				// attrNameToSysIdMap is not classified as non-XML either.
				if(null == attrNameToSysIdMap.get(key)){
					nonXmlMap.put(key, key);
				}
			}
		}
	}	
	
	public static void doRenameFile(String fromFileName, String toFileName){
		// Moves a file by deleting any existing target and then renaming. If renameTo reports
		// failure, the bytes are copied in 1024-byte chunks instead, and in that case the source
		// file is left where it was. Errors are only logged, so callers cannot tell whether the
		// move happened.
		File prcFile = new File(fromFileName);
		File toFile = new File(toFileName);
		
		// if the target exists then delete it - otherwise the rename will fail
		if(toFile.exists()){
			// The result of delete is not checked. If it fails, the rename below fails too, and
			// the copy path then overwrites the target through FileOutputStream.
			toFile.delete();
		}
		toFile = null;

		boolean success = prcFile.renameTo(new File(toFileName));

		if(!success){
			// file copy needs to happen
			logger.fine(new StringBuilder("File NOT Successfully renamed! - will have to hand copy it from ").append(fromFileName).append(" to ").append(toFileName).toString());

			try{
				FileInputStream fis = new FileInputStream(prcFile);

				logger.fine("      ...got the fis");

				File out = new File(toFileName);

				logger.fine("      ...got the out file");

				FileOutputStream fos = new FileOutputStream(out);

				logger.fine("      ...got the fos");

				byte[] buf = new byte[1024];
				int ii = 0;

				// read returns -1 at end of stream, and only the ii bytes actually read are
				// written, so the final short chunk is copied without padding.
				while ((ii = fis.read(buf)) != -1) {
					fos.write(buf, 0, ii);
				}

				fis.close();
				fos.close();
			}catch(Exception ex){
				logger.severe(ex);
				logger.severe(new StringBuilder("File Fail to be renamed from ").append(fromFileName).append(" to ").append(toFileName).toString());
			}
		}
	}
	
	protected static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData){
		// Reads the raw value of one attribute from an item's map under the key "F_" plus the id:
		// attrKey 252 looks up "F_252". Returns null for a null id, a missing key or a null entry;
		// itemData itself must not be null.
		Object retVal = null;

		if(null != attrKey){
			String key = new StringBuilder("F_").append(String.valueOf(attrKey)).toString();

			if(itemData.getItemMap().containsKey(key)){
				CustomFormatAttrValue valObj = itemData.getItemMap().get(key);

				if(null != valObj){
					retVal = valObj.getValue();
				}          
			} 
		}

		return retVal;
	}
	
	private static void checkAttrPermissions(MasterRepositoryObject masterRepoObj, List<String> attrList, int listType, int bitMask, Bsession curSession) throws Exception{
		// Throws unless every listed attribute is in the repository's attribute security map with
		// all bits of bitMask set. Admin users return at once. listType says how to read attrList:
		// 1 for system-id strings such as "F_252", 2 for KeyValuePair keys, 3 for SearchCondition
		// attribute names. createItem calls it with list type 1 and bitMask 2.
		if(DataAccessHelper.doesUserHaveAdminPrivilege(curSession.getBuser().getUserId().longValue())){
			return;
		}

		HashMap<Long, AttrSecurityObject> securityMap;

		// The map is keyed by numeric format attribute id, which is why each name is converted
		// below before the lookup.
		securityMap = SecurityFacade.getInstance().getAttrSecurityMap(Long.valueOf(masterRepoObj.getMasterRepository().getRepositoryId().longValue()), 0, curSession, null);

		Iterator<?> it = attrList.iterator();
		String attrName = null;
		Long formatAttrId = null;
		while(it.hasNext()){
			// 1: plain attribute names, 2: key/value pairs, 3: search conditions
			if(listType == 1){
				attrName = (String)it.next();

			}else if(listType == 2){
				KeyValuePair kvp = (KeyValuePair)it.next();
				attrName = kvp.getKey();

			}else if(listType == 3){
				SearchCondition sc = (SearchCondition)it.next();   
				attrName = sc.getAttributeName(); 
			}

			try{
				// A name the conversion rejects is reported with the same invalid-attribute
				// message as a missing or unpermitted one, so the message does not say which check
				// failed.
				formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
			}catch(Exception e){
				throw new Exception(new StringBuilder("item.create.invalid.attribute attrName ").append(attrName).toString());
			}

			AttrSecurityObject aso = securityMap.get(formatAttrId);

			if(aso == null){
				// the specified attribute was not found
				throw new Exception(new StringBuilder("item.create.invalid.attribute attrName ").append(attrName).toString());
			}else{
				// All requested bits must be present. With bitMask 2, a mask of 3 passes (3 & 2 =
				// 2), while a mask of 1 fails (1 & 2 = 0).
				if((aso.getBitMask() & bitMask) != bitMask){
					throw new Exception(new StringBuilder("item.create.invalid.attribute attrName ").append(attrName).toString());
				}
			}
		}
	}
	
	

	/**
	 * Hands out increasing longs from one counter seeded with the clock when the class is loaded:
	 * if that was 1000, calls return 1000, 1001, 1002 and so on. Because the static method is
	 * synchronized, concurrent callers in one JVM never receive the same value.
	 */
	public static class UniqueID {
		private static long current = System.currentTimeMillis();
		public synchronized static long get() {
			return current++;
		}
	}

    public static ArrayList<HashMap<String, String>> getExtendedNameToValMapListFromExtendedDefinitionAndAttributeRepos(
        ExtendedDefinitionRepoInfo extDefRepoInfo, ExtendedAttributeRepoInfo extAttrRepoInfo,
        HashMap<String, String> extDefSearchAttrNameToValMap, String extDefSingleSortAttrName, Bsession curSession)
        throws Exception
    {
        ArrayList<HashMap<String, String>> attrNameToValMapList = new ArrayList<HashMap<String, String>>();
        try
        {
            MasterRepositoryObject masterRepoObj = extDefRepoInfo.getRepoObj();
            if(masterRepoObj == null)
            {
                // Caught by this method's own outer catch, so the caller receives an empty list
                // rather than this exception.
                throw new Exception("No repository object found for the extended repository ");
            }
            // Built with a null name list so that every attribute is mapped; both the sort
            // attribute and the search keys are resolved against it.
            HashMap<String, String> allFormatAttrNameToSysIdMap =
                getFormatAttrNameToSysIdMap(masterRepoObj, null);

            SortCriteria singleSort = null;
            if(extDefSingleSortAttrName != null && extDefSingleSortAttrName.equals("") == false)
            {
                String singleSortAttrSysId = allFormatAttrNameToSysIdMap.get(extDefSingleSortAttrName);
                // A sort name without a mapping is ignored rather than rejected, and the search
                // then runs unsorted.
                if(singleSortAttrSysId != null && singleSortAttrSysId.equals("") == false)
                {
                    singleSort = new SortCriteria();
                    singleSort.setSortKey(singleSortAttrSysId);
                    singleSort.setAscending();
                }
            }

            // and condition
            boolean isANDIndicator = true;

            // projectionAttrNameList
            int len = ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_KEY_LIST.length;
            String attrName = "";
            ArrayList<String> extDefProjectionAttrNameList = new ArrayList<String>();
            // Only keys whose attribute name is configured in extDefRepoInfo become projections.
            // Unconfigured keys are only logged, so the projection list can be shorter than
            // EXTENDED_DEF_FMT_ATTR_KEY_LIST.
            for(int i = 0; i < len; ++i)
            {
                attrName = extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_KEY_LIST[i]);
                if(attrName != null && attrName.equals("") == false)
                {
                    extDefProjectionAttrNameList.add(attrName);
                }
                else
                {
                    logger.fine(" extDefRepoInfo i =" + i + " key = "
                        + ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_KEY_LIST[i]);
                }
            }

            // searchItemList returns null when the search map is null or empty, which leads to the
            // "is null" branch below and an empty result.
            CustomRepositoryItemList crItemList =
                searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, extDefSearchAttrNameToValMap,
                    extDefProjectionAttrNameList, isANDIndicator, singleSort, curSession);

            HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);

            if(crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0)
            {
                logger.fine("crItemList.getItems().size() = " + crItemList.getItems().size());
                CustomRepositoryItem crItemObj = null;
                HashMap<String, String> curAttrNameToValMap = null;

                //keep the value of the attribute specified in ExtendedDefinitionRepoInfo class
                String extDefAttributeName = extDefRepoInfo.getAttributeFmtAttrName();
                String extDefAttributeNameVal = "";
                ArrayList<String> attrNameValList = new ArrayList<String>();

                for(int i = 0; i < crItemList.getItems().size(); ++i)
                {
                    crItemObj = (CustomRepositoryItem)crItemList.getItems().get(i);
                    crItemObj.setCurSession(curSession);
                    // Both the session and the id-to-attribute map have to be set before
                    // getDataByFormatAttrName, which returns values keyed by attribute name.
                    crItemObj.setFormatAttrHash(formatAttrMap);
                    curAttrNameToValMap = crItemObj.getDataByFormatAttrName(extDefProjectionAttrNameList);

                    // A null map is replaced by an empty one, so the list keeps one entry per item
                    // in search order; empty entries are skipped later by the merge loop.
                    if(curAttrNameToValMap == null)
                    {
                        curAttrNameToValMap = new HashMap<String, String>();
                    }
                    else
                    {
                        // Only non-empty values become search keys for the attribute repository.
                        // Duplicates are kept, and each adds its own OR condition.
                        extDefAttributeNameVal = curAttrNameToValMap.get(extDefAttributeName);
                        if(extDefAttributeNameVal != null && extDefAttributeNameVal.equals("") == false)
                        {
                            attrNameValList.add(extDefAttributeNameVal);
                        }
                    }
                    logger.fine("curAttrNameToValMap.size() = " + curAttrNameToValMap.size());
                    // These are the same map objects the merge step changes later, so the returned
                    // list carries the merged data.
                    attrNameToValMapList.add(curAttrNameToValMap);
                }

                //now query the extended attribute repo for the matching rows

                if(attrNameValList != null && attrNameValList.size() > 0)
                {
                    // Without an attribute repository object, the definition rows are returned
                    // unmerged.
                    if(extAttrRepoInfo.getRepoObj() != null)
                    {
                        HashMap<String, String> extAtrRepoAllFormatAttrNameToSysIdMap =
                            getFormatAttrNameToSysIdMap(extAttrRepoInfo.getRepoObj(), null);

                        //make searchcondition list based on the extDefAttributeName list found through
                        //ExtendedDefinitionRepoInfo class.
                        SearchCondition[] searchConditions = new SearchCondition[attrNameValList.size()];
                        String extAttrAttributeName = extAttrRepoInfo.getAttributeFmtAttrName();
                        // Null when the attribute repository has no attribute of that name, in
                        // which case every condition carries a null attribute name.
                        String extAttrAttributeNameSysId = extAtrRepoAllFormatAttrNameToSysIdMap.get(extAttrAttributeName);
                        String fmtAttrNameVal = "";
                        String val = "";
                        for(int i = 0; i < attrNameValList.size(); ++i)
                        {
                            fmtAttrNameVal = attrNameValList.get(i);

                            if(val != null)
                                searchConditions[i] =
                                    new SearchCondition(extAttrAttributeNameSysId, "=", fmtAttrNameVal, "VARCHAR",
                                        new Boolean(true));
                            else
                                searchConditions[i] =
                                    new SearchCondition(extAttrAttributeNameSysId, "IS NULL", "",
                                        "VARCHAR", new Boolean(true));

                        }

                        // projectionAttrNameList
                        len = ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_KEY_LIST.length;
                        String attrSysId = "";
                        ArrayList<String> extAttrProjectionAttrNameList = new ArrayList<String>();
                        for(int i = 0; i < len; ++i)
                        {
                            attrName =
                                extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_KEY_LIST[i]);
                            if(attrName != null && attrName.equals("") == false)
                            {
                                extAttrProjectionAttrNameList.add(attrName);
                            }
                            else
                            {
                                logger.fine(" extAttrRepoInfo i =" + i + " key = "
                                    + ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_KEY_LIST[i]);
                            }
                        }
                        // Projections use the system id when the name resolves and the raw name
                        // otherwise, the same rule searchItemList applies.
                        String[] projections = new String[extAttrProjectionAttrNameList.size()];
                        for(int i = 0; i < extAttrProjectionAttrNameList.size(); ++i)
                        {
                            attrName = extAttrProjectionAttrNameList.get(i);
                            attrSysId = extAtrRepoAllFormatAttrNameToSysIdMap.get(attrName);
                            if(attrSysId != null && attrSysId.equals("") == false)
                                projections[i] = attrSysId;
                            else
                                projections[i] = attrName;
                        }

                        //or condition
                        isANDIndicator = false;
                        singleSort = null;

                        try
                        {
                            CustomRepositoryItemList extAttrCrItemList =
                                searchRepositoryItemList(extAttrRepoInfo.getRepoObj(), searchConditions, isANDIndicator,
                                    projections, singleSort, curSession);
                            if(extAttrCrItemList != null && extAttrCrItemList.getItems() != null
                                && extAttrCrItemList.getItems().size() > 0)
                            {
                                // Keyed by the row's attribute-name value. When two attribute rows
                                // share a value the later replaces the earlier, so each definition
                                // row merges with at most one attribute row.
                                HashMap<String, HashMap<String, String>> extAttrNameValToRowDataMap =
                                    new HashMap<String, HashMap<String, String>>();
                                HashMap<Long, BformatAttr> extAttrFormatAttrMap = getFormatAttrMap(extAttrRepoInfo.getRepoObj());
                                logger.fine("extAttrCrItemList.getItems().size() = " + extAttrCrItemList.getItems().size());
                                CustomRepositoryItem extAttrCrItemObj = null;
                                HashMap<String, String> tmpExtAttrAttrNameToValMap = null;
                                for(int i = 0; i < extAttrCrItemList.getItems().size(); ++i)
                                {
                                    extAttrCrItemObj = (CustomRepositoryItem)extAttrCrItemList.getItems().get(i);
                                    extAttrCrItemObj.setCurSession(curSession);
                                    extAttrCrItemObj.setFormatAttrHash(extAttrFormatAttrMap);
                                    tmpExtAttrAttrNameToValMap =
                                        extAttrCrItemObj.getDataByFormatAttrName(extAttrProjectionAttrNameList);
                                    // Attribute rows without a value for the attribute-name field
                                    // cannot be matched and are left out.
                                    if(tmpExtAttrAttrNameToValMap != null
                                        && tmpExtAttrAttrNameToValMap.get(extAttrAttributeName) != null)
                                    {
                                        extAttrNameValToRowDataMap.put(tmpExtAttrAttrNameToValMap.get(extAttrAttributeName),
                                            tmpExtAttrAttrNameToValMap);
                                    }
                                }
                                if(extAttrNameValToRowDataMap.size() > 0)
                                {
                                    Iterator<HashMap<String, String>> iterator = attrNameToValMapList.iterator();
                                    String attrNameVal = "";
                                    HashMap<String, String> curExtDefRowDataMap = null;
                                    HashMap<String, String> curExtAttrRowDataMap = null;
                                    while(iterator.hasNext())
                                    {
                                        curExtDefRowDataMap = iterator.next();
                                        if(curExtDefRowDataMap != null && curExtDefRowDataMap.size() > 0)
                                        {
                                            attrNameVal = curExtDefRowDataMap.get(extDefAttributeName);
                                            curExtAttrRowDataMap = extAttrNameValToRowDataMap.get(attrNameVal);
                                            // Definition rows with no match in the attribute data
                                            // are returned as read.
                                            if(curExtAttrRowDataMap != null && curExtAttrRowDataMap.size() > 0)
                                            {
                                                mergeExtDefAndExtAttrData(extDefRepoInfo, extAttrRepoInfo,
                                                    curExtDefRowDataMap, curExtAttrRowDataMap);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            logger.severe(ex);
                            // Rethrown to the outer catch, which prints it and returns the
                            // definition rows without any merged data.
                            throw ex;
                        }
                    }
                    else
                    {
                        logger.fine(" extAttrRepoInfo.getRepoObj() is null ");
                    }
                }
            }
            else
            {
                logger.fine("crItemList.getItems() is null");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return attrNameToValMapList;
    }

    public static ArrayList<HashMap<String, String>> getNameToValMapListFromRepo(String repoName,
        HashMap<String, String> searchAttrNameToValMap, String singleSortAttrName,
        ArrayList<String> projectionAttrNameList, Bsession curSession)
        throws Exception
    {
        ArrayList<HashMap<String, String>> attrNameToValMapList = new ArrayList<HashMap<String, String>>();
        try
        {
            MasterRepositoryObject masterRepoObj = getMasterRepositoryObjectByName(repoName, curSession);
            if(masterRepoObj == null)
            {
                // Caught by the outer catch of this method, so callers see an empty list, not this
                // exception.
                throw new Exception("No repository found for the given name " + repoName);
            }
            HashMap<String, String> allFormatAttrNameToSysIdMap =
                getFormatAttrNameToSysIdMap(masterRepoObj, null);

            SortCriteria singleSort = null;
            if(singleSortAttrName != null && singleSortAttrName.equals("") == false)
            {
                String singleSortAttrSysId = allFormatAttrNameToSysIdMap.get(singleSortAttrName);
                if(singleSortAttrSysId != null && singleSortAttrSysId.equals("") == false)
                {
                    singleSort = new SortCriteria();
                    singleSort.setSortKey(singleSortAttrSysId);
                }
            }

            // and condition
            boolean isANDIndicator = true;
            CustomRepositoryItemList crItemList =
                searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, searchAttrNameToValMap, projectionAttrNameList,
                    isANDIndicator, singleSort, curSession);
            HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);
            if(crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0)
            {
                logger.fine("crItemList.getItems().size() = " + crItemList.getItems().size());
                CustomRepositoryItem crItemObj = null;
                HashMap<String, String> curAttrNameToValMap = null;
                for(int i = 0; i < crItemList.getItems().size(); ++i)
                {
                    crItemObj = (CustomRepositoryItem)crItemList.getItems().get(i);
                    crItemObj.setCurSession(curSession);
                    crItemObj.setFormatAttrHash(formatAttrMap);
                    // Each map holds only the projected names; the projection list is passed on as
                    // given, null included.
                    curAttrNameToValMap = crItemObj.getDataByFormatAttrName(projectionAttrNameList);
                    if(curAttrNameToValMap == null)
                    {
                        curAttrNameToValMap = new HashMap<String, String>();
                    }
                    logger.fine("curAttrNameToValMap.size() = " + curAttrNameToValMap.size());
                    attrNameToValMapList.add(curAttrNameToValMap);
                }
            }
            else
            {
                logger.fine("crItemList.getItems() is null");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return attrNameToValMapList;
    }

    public static void updateExtRepoItems(String repoName, ArrayList<String> searchAttrNameList,
        ArrayList<HashMap<String, String>> attrNameToValMapList, Bsession curSession)
        throws Exception
    {
        long timeStamp = System.currentTimeMillis();
        if(attrNameToValMapList == null || attrNameToValMapList.size() <= 0)
        {
            logger.severe("attrNameToValMapList is empty for the given name " + repoName);
            throw new Exception("attrNameToValMapList is empty for the given name " + repoName);
        }
        if(searchAttrNameList == null || searchAttrNameList.size() <= 0)
        {
            logger.severe("searchAttrNameToValMap is empty for the given name " + repoName);
            throw new Exception("searchAttrNameMap is empty for the given name " + repoName);
        }
        try
        {
            MasterRepositoryObject masterRepoObj = getMasterRepositoryObjectByName(repoName, curSession);
            if(masterRepoObj == null)
            {
                throw new Exception("No repository found for the given name " + repoName);
            }
            HashMap<String, String> allFormatAttrNameToSysIdMap =
                getFormatAttrNameToSysIdMap(masterRepoObj, null);
            HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);

            // and condition
            boolean isANDIndicator = true;
            SortCriteria singleSort = null;
            ArrayList<String> projectionAttrNameList = null;
            HashMap<String, String> searchAttrNameToValMap = null;
            HashMap<String, String> itemFmtAttrSysIdToValMap = null, attrNameToValMap = null;
            CustomRepositoryItemList crItemList = null;
            String attrName = "";
            String attrVal = "";

            for(int i = 0; i < attrNameToValMapList.size(); ++i)
            {
                attrNameToValMap = attrNameToValMapList.get(i);
                // A new search map for each row, so keys from the previous row never carry over.
                searchAttrNameToValMap = new HashMap<String, String>();
                for(int j = 0; j < searchAttrNameList.size(); ++j)
                {
                    attrName = searchAttrNameList.get(j);
                    if(attrName == null || attrName.equals(""))
                    {
                        continue;
                    }
                    attrVal = attrNameToValMap.get(attrName);
                    // A key missing from the row is searched as "" rather than skipped, so it
                    // matches only items whose value equals "".
                    if(attrVal == null)
                    {
                        attrVal = "";
                    }
                    //the search uses an exact "=" comparison, not LIKE
                    searchAttrNameToValMap.put(attrName, attrVal);
                    logger.fine("searchAttrNameToVal attrName = " + attrName + " attrVal = " + attrVal);
                }
                // Empty only when every key name is null or ""; such a row is neither updated nor
                // created.
                if(searchAttrNameToValMap.size() > 0)
                {
                    crItemList = null;
                    try
                    {

                        crItemList =
                            searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, searchAttrNameToValMap,
                                projectionAttrNameList, isANDIndicator, singleSort, curSession);
                    }
                    catch(Exception ex)
                    {
                        //we catch this exception here so that the other data rows can also be updated or created.
                        logger.severe("searchItemList Exception " + ex.getMessage());
                        logger.severe(ex);
                        // continue skips both the update and the create for this row, so a failed
                        // search never creates a duplicate.
                        continue;
                    }
                    if(crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0)
                    {
                        logger.fine("crItemList.getItems().size() = " + crItemList.getItems().size());
                        CustomRepositoryItem crItemObj = null;
                        for(int k = 0; k < crItemList.getItems().size(); ++k)
                        {
                            crItemObj = (CustomRepositoryItem)crItemList.getItems().get(k);
                            crItemObj.setCurSession(curSession);
                            crItemObj.setFormatAttrHash(formatAttrMap);
                            // Every match is updated, so a key that is not unique changes several
                            // items with the same row.
                            crItemObj.updateItemDataByFormatAttrHash(attrNameToValMap);
                        }
                    }
                    else
                    {
                        logger.fine("new item because crItemList.getItems() is null");
                        itemFmtAttrSysIdToValMap = new HashMap<String, String>();
                        Iterator<String> iterator = attrNameToValMap.keySet().iterator();
                        while(iterator.hasNext())
                        {
                            attrName = iterator.next();
                            // Names without a mapping produce a null key, which createItem skips,
                            // so those values are dropped from the new item.
                            itemFmtAttrSysIdToValMap.put(allFormatAttrNameToSysIdMap.get(attrName), attrNameToValMap
                                .get(attrName));
                            logger.fine(" new item attrName = " + attrName + " sysId = "
                                + allFormatAttrNameToSysIdMap.get(attrName) + " val = " + attrNameToValMap.get(attrName));
                        }
                        //the external create function is not triggered for these items
                        boolean triggerExternalFunction = false;
                        try
                        {
                            createItem(masterRepoObj, itemFmtAttrSysIdToValMap, triggerExternalFunction, curSession);
                        }
                        catch(Exception ex)
                        {
                            //we catch this exception here so that the other data rows can also be updated or created.
                            logger.severe("createItem Exception " + ex.getMessage());
                            logger.severe(ex);
                        }
                    }
                }
                else
                {
                    logger.info("i = " + i + " searchAttrNameToValMap is empty" + " and this item is stored for the given name "
                        + repoName);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        logger.fine("updateExtRepoItems  repoName = " + repoName + " item count = " + attrNameToValMapList.size()
            + " pTime = " + (System.currentTimeMillis() - timeStamp));
    }

    public static CustomRepositoryItemList searchItemList(MasterRepositoryObject masterRepoObj,
        HashMap<String, String> allFmtAttrNameToSysIdMap, HashMap<String, String> searchConditionAttrNameToValMap,
        ArrayList<String> projectionAttrNameList, boolean isANDIndicator, SortCriteria singleSort, Bsession curSession)
        throws Exception
    {
        CustomRepositoryItemList crItemList = null;
        if(searchConditionAttrNameToValMap != null && searchConditionAttrNameToValMap.size() > 0)
        {
            int condLen = searchConditionAttrNameToValMap.size();
            SearchCondition[] searchConditions = new SearchCondition[condLen];
            Iterator<String> fmtAttrNameIterator = searchConditionAttrNameToValMap.keySet().iterator();
            String fmtAttrName = "";
            String val = "";
            int i = 0;
            while(fmtAttrNameIterator.hasNext())
            {
                fmtAttrName = fmtAttrNameIterator.next();
                val = searchConditionAttrNameToValMap.get(fmtAttrName);
                if(val != null)
                    searchConditions[i] =
                        new SearchCondition(allFmtAttrNameToSysIdMap.get(fmtAttrName), "=", val, "VARCHAR",
                            new Boolean(true));
                else
                    searchConditions[i] =
                        new SearchCondition(allFmtAttrNameToSysIdMap.get(fmtAttrName), "IS NULL",
                            "", "VARCHAR", new Boolean(true));
                i++;
            }

            //projectionAttrNameList holds attribute names;
            //they are converted to system ids where one is known
            String[] projections = null;
            // A null or empty list leaves projections null, which is passed on as is to the user
            // preference conversion.
            if(projectionAttrNameList != null && projectionAttrNameList.size() > 0)
            {
                projections = new String[projectionAttrNameList.size()];
                String name = "";
                String fmtAttrSysId = "";
                for(int j = 0; j < projectionAttrNameList.size(); ++j)
                {
                    name = projectionAttrNameList.get(j);
                    fmtAttrSysId = allFmtAttrNameToSysIdMap.get(name);
                    if(fmtAttrSysId != null && fmtAttrSysId.equals("") == false)
                        projections[j] = fmtAttrSysId;
                    else
                        projections[j] = name;
                }
            }

            try
            {
                crItemList =
                    searchRepositoryItemList(masterRepoObj, searchConditions, isANDIndicator, projections, singleSort,
                        curSession);
            }
            catch(Exception ex)
            {
                logger.severe(ex);
                throw ex;
            }
        }
        return crItemList;
    }

    public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repoObj,
        SearchCondition[] searchConditions, boolean isANDIndicator, String[] projections, SortCriteria singleSort,
        Bsession curSession)
        throws Exception
    {
        int startRow = 0;
        int endRow = 1000;
        return searchRepositoryItemList(repoObj, searchConditions, isANDIndicator, projections, singleSort, curSession,
            startRow, endRow);
    }

	public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repoObj,
			SearchCondition[] searchConditions, boolean isANDIndicator, String[] projections, 
			SortCriteria singleSort,
	    	Bsession curSession, int startRow, int endRow) throws Exception 
    {
        long timeStamp = System.currentTimeMillis();
        CustomRepositoryItemList crItemList = null;
        BtextSearchConfig custProdSpecTextSearchConfig = EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, isANDIndicator, repoObj, curSession);
        BuserPreference custProdSpecUserPref = EPIMUtility.convertSortConditionsToUserPreference(null, projections, repoObj, curSession);
        boolean getTotalInd = false;
        crItemList =RepositoryDataFacade.getInstance().getItemList(repoObj, custProdSpecUserPref, null,custProdSpecTextSearchConfig, false, null,singleSort, getTotalInd, startRow, endRow, curSession);
        logger.fine("searchRepositoryItemList repoName = "+ repoObj.getMasterRepository().getName() + " PTime = "

        		+(System.currentTimeMillis()-timeStamp));		
		return crItemList;
    }

		public static CustomRepositoryItem createItem (MasterRepositoryObject masterRepoObj,
				HashMap<String, String> itemFmtAttrSysIdToValMap, boolean triggerExternalFunction, Bsession curSession) throws Exception
		{
			if (curSession == null)
				throw new  Exception("Session is null.");	
			if (masterRepoObj == null)
				throw new  Exception("masterRepoObj object is null.");	
			if (itemFmtAttrSysIdToValMap == null || itemFmtAttrSysIdToValMap.size()<=0)
				throw new  Exception("Item data map is null or empty.");		
			try
			{
				boolean hasAllPermissions = DataAccessHelper.doesUserHaveAdminPrivilege(
						curSession.getBuser().getUserId().longValue());
				if (!hasAllPermissions   
						&& !masterRepoObj.getMasterRepository().canAddItems())
				{
					logger.severe(epimEnvMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable",curSession) + " Repository:" +masterRepoObj.getMasterRepository().getName()); 
					throw new Exception(epimEnvMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable", curSession) + " Repository:" + masterRepoObj.getMasterRepository().getName());
				}
				ArrayList<String> xmlList = new ArrayList<String>();;
				HashMap<String, String> nonXMLMap = new HashMap<String, String>();
				boolean itemNeedUpdate = false;
				String key  = null;
				Iterator<String> itemDataKeyIterator = itemFmtAttrSysIdToValMap.keySet().iterator();	
				while (itemDataKeyIterator.hasNext())
				{
					key = itemDataKeyIterator.next();
					// Null or empty keys are skipped. This is how callers that map unknown names
					// to null keys get those values dropped instead of rejected.
					if (key == null || key.equals(""))
						continue;
					// The normalized key is what goes into xmlList and what is used below to read
					// the value back from the input map.
					key = key.trim().toUpperCase();
					if (key.startsWith("F_"))  // this is an XML key.
					{
						xmlList.add(key);
					}
					else
						nonXMLMap.put(key, itemFmtAttrSysIdToValMap.get(key));
				}
				// At least one "F_" key is required; a map holding only other keys is rejected.
				if (xmlList.size()<=0)
					throw new Exception("Item data is null or empty.");
				else
				{
					itemNeedUpdate = true;
				}
				if ( !hasAllPermissions &&
						itemNeedUpdate)
					checkAttrPermissions(masterRepoObj, xmlList, 1, 
							2, curSession);

				HashMap<String, CustomFormatAttrValue>  itemMap =new HashMap<String, CustomFormatAttrValue>();
				// Defaults come from each repository mapping, so attributes absent from the input
				// still get a value when their mapping defines one.
				List<BrepositoryFmtAttrMapping> list = masterRepoObj.getRepositoryFmtAttrMappingList();
				Iterator<BrepositoryFmtAttrMapping> it = list.iterator();
				HashMap<String, Long> formatAttrIds = new HashMap<String, Long>();
				BrepositoryFmtAttrMapping rfam = null;
				while (it.hasNext())
				{
					rfam = it.next();
					String defaultValue = rfam.getAttrDefault();
					key = "F_" + rfam.getBformatAttr().getFormatAttrId();
					if (defaultValue!= null)
					{
						CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, defaultValue);
						itemMap.put(key, formatAttrValue);
					}
					// Collects every valid system id of this repository, so each supplied key can
					// be checked below.
					formatAttrIds.put(key, rfam.getBformatAttr().getFormatAttrId());
				}
				// Overwrite the defaults with incoming values. .
				Iterator<String> it1 = xmlList.iterator();
				CustomFormatAttrValue formatAttrValue = null;
				while (it1.hasNext())
				{
					key = it1.next();
					// Every supplied system id must belong to this repository's mappings; a single
					// foreign id aborts the whole create.
					if (!formatAttrIds.containsKey(key))
						throw new Exception("item.create.invalid.attribute id "+ key);
					formatAttrValue = new CustomFormatAttrValue(key, itemFmtAttrSysIdToValMap.get(key));
					itemMap.put(key, formatAttrValue);
				}
				// Load the item
				int gtinId = FmtAttrManager.getInstance().getFormatAttrIdForGTIN(
						masterRepoObj.getMasterRepository().getBprofile().getProfileId());
				if ( gtinId != 0 && 
						itemMap.get("F_" + gtinId) == null)
				{
					itemMap.put("F_" + gtinId, null);
				}
				BmasterRepositoryItem bmri = new BmasterRepositoryItem();
				bmri.setRepositoryId(masterRepoObj.getMasterRepository().getRepositoryId());
				// A new item record with sync action 0 and the repository id.
				// triggerExternalFunction goes to storeItem as its third argument, which is how
				// updateExtRepoItems and updateExtendedRepoItems pass false.
				bmri.setSyncAction(new Long (0));
				CustomRepositoryItem item = new CustomRepositoryItem (bmri);
				item.setProfileId(masterRepoObj.getMasterRepository().getBprofile().getProfileId());
				item.setItemMap(itemMap);
				return RepositoryItemFacade.getInstance().storeItem(item, false, triggerExternalFunction, null, null ,false, curSession);
			}
			catch (Exception ce)
			{
				logger.severe(ce.getMessage());
				logger.severe(ce);
				// Only the message survives. The original type and stack trace are logged above
				// but not passed on.
				throw new Exception (ce.getMessage());
			}
			finally
			{
				logger.fine("Exit.");
			}	
		}

	    /**
	     * This method is used to find the properties within template attributes
	     *<p>
	     * @param input -the string input
	     * @return - a ArrayList is return 
	     * 
	     */
	public static ArrayList<String> getTemplatePropertyList(String input) {
		// Collects the names inside each "${...}", recursing on the rest of the string:
		// "x${a}y${b}" gives [a, b]. Returns null, not an empty list, when the input is null or
		// empty or holds no complete placeholder. A "${" with no later "}" ends the scan there.
		if (input == null || input.length() == 0) 
			return null;
		
		final String PROP_BEGIN = "${";
		final String PROP_END   = "}";
		
    	int startInd = input.indexOf(PROP_BEGIN);
    	if (startInd < 0)
			return null;
		
    	// The end is searched from the start marker, so a "}" that comes before the "${" is
    	// ignored.
    	int endInd = input.indexOf(PROP_END, startInd);
    	if (endInd <0)
			return null;
		
    	String propName = input.substring(startInd+PROP_BEGIN.length(), endInd);
		
    	ArrayList<String> propertyList = new ArrayList<String>();
    	propertyList.add(propName);
    	// The remainder begins at the closing brace itself. The next call searches for "${" first,
    	// so that brace is never taken as a new end.
    	ArrayList<String> list = getTemplatePropertyList(input.substring(endInd)); 
    	if (list!= null) propertyList.addAll(list);
    	return propertyList;
    }

	/**
	 * This method is used to replace unwanted XML character 
	 * <p>
	 * @param name string
	 * @return String
	 * 
	 */
	public static  String getValidPropertyName(String name) {

    	// Replaces every character other than a letter, digit, '-', '_' or '.' with '_', but only
    	// up to and including the second '.'; the rest is copied unchanged. "a b.c d.e f" has dots
    	// at 3 and 7, so indexes 0 to 7 are checked, giving "a_b.c_d.e f". With fewer than two
    	// dots, or a first dot at index 0, the whole name is checked. Null and empty names come
    	// back as they are.
    	if (name == null || name.length()==0) return name;
    	StringBuffer newName = new StringBuffer();

    	int chkLength = name.length(); // max character to interrogate
    	int sepInd = name.indexOf(".");
    	if (sepInd > 0) {
    		int sepInd2 = name.indexOf(".",sepInd+1);
    		if (sepInd2 > 0) chkLength = sepInd2 + 1; // including the second separator
    	}
    	for (int i=0;i<name.length();i++) {
    		char c = name.charAt(i);
    		if (i < chkLength && (!Character.isDigit(c) && !Character.isLetter(c) && c!='-' && c!='_' && c!='.')) {
    			newName.append("_");
    		} else {
    			newName.append(c);
    		}
    	}
    	return newName.toString();
	}

	/**
	 * 
	 * This method is used to search for other string from the target String
	 * <p>
	 * @param target the string which to search from
	 * @param from string which to search
	 * @param to string which to replace with 
	 * @return String
	 */
    public static String replaceString(String target, String from, String to) {
        // Replaces every non-overlapping occurrence of from, scanning left to right: ("a.b.c",
        // ".", "::") gives "a::b::c", and ("aaa", "aa", "b") gives "ba". Returns target itself
        // when from does not occur. target and from must not be null.
        int start = target.indexOf(from);
        if (start == -1)
            return target;
        int lf = from.length();
        // an empty search string would never advance the loop
        if (lf == 0)
            return target;
        char[] targetChars = target.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int copyFrom = 0;
        while (start != -1) {
            buffer.append(targetChars, copyFrom, start - copyFrom);
            buffer.append(to);
            copyFrom = start + lf;
            start = target.indexOf(from, copyFrom);
        }
        buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);
        return buffer.toString();
    }

	public static BlinkRelationship getRepoExtendedLinkRelationship(Long parentRepoId, Bsession curSession) 
	{
		// Returns the first parent link relationship whose sub-type code equals the extended
		// constant. Returns null when there is none or when the lookup throws; the two cases
		// differ only in the log level.
		try 
		{
			BlinkRelationship linkRelation  = null;
			List<BlinkRelationship> linkList = null;
			linkList = RepositoryLinkFacade.getInstance().getParentLinkRelationshipList(parentRepoId,true, curSession);
			// Return the first matching one if more than one definition relation present.
			if (linkList != null && linkList.size() > 0)
			{
				for (int i=0;i< linkList.size(); i++)
				{
					linkRelation = linkList.get(i);
					// Exact string comparison, in the order the facade returned the list; any
					// later matches are ignored.
					if (linkRelation.getSubTypeCode()!= null  && linkRelation.getSubTypeCode().equals(EPIMConstants.LINK_RELATIONSHIP_SUB_TYPE_CODE_EXTENDED)) return linkRelation;
				}
			}
		} 
		catch(Exception ex) 
		{
			logger.severe("No extended link relationship found for the repoId: " + parentRepoId);
			logger.severe(ex );
			return null;
		}
		logger.fine("No extended link relationship found for the repoId: " + parentRepoId);
	    return null;
	}

	/**
	 * 
	 * This method is used to copy the Ext fmt attribute data to the basic definition extendable fmt attributes(def attr), if the basic definition extendable 
	 * fmt attributes are empty will copy else will not be copied to the basic definition extendable fmt attributes.
	 * <p>
	 * @param extDefRepoInfo basic definition extendable fmt attributes mappings from the repo
	 * @param extAttrRepoInfo extendable fmt attributes mappings from the repo
	 * @param curExtDefRowDataMap basic definition extendable fmt attributes data from the repo
	 * @param curExtAttrRowDataMap extendable fmt attributes data from the repo
	 * 
	 */
	private static void mergeExtDefAndExtAttrData(ExtendedDefinitionRepoInfo extDefRepoInfo, ExtendedAttributeRepoInfo extAttrRepoInfo, HashMap<String,String> curExtDefRowDataMap, HashMap<String,String> curExtAttrRowDataMap) 
	{
		// Fills gaps in one definition row from one attribute row, changing curExtDefRowDataMap in
		// place. Both rows must carry the same non-empty attribute-name value, or nothing changes.
		// Each of the twelve paired fields (sequence, types, code sets, limit values, repeat
		// settings, group, group sort, required, data size) is copied only where the definition
		// value is null or "". A definition DATA_SIZE of "" with attribute value "10" becomes
		// "10", while "5" stays "5".
		if (curExtDefRowDataMap != null && curExtDefRowDataMap.size() > 0 && curExtAttrRowDataMap != null && curExtAttrRowDataMap.size() > 0) 
		{
			String extDefVal = "";
			String extAttrVal = "";

			extDefVal = curExtDefRowDataMap.get(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_NAME));
			extAttrVal = curExtAttrRowDataMap.get(extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_NAME));
			if (extDefVal == null || extDefVal.equals("") || extAttrVal == null || extAttrVal.equals("") || !extDefVal.equals(extAttrVal)) 
			{
				return;
			} 
			else 
			{
				// Maps each definition field name to its attribute-repository counterpart. If two
				// keys resolve to the same definition name, only the last pair survives.
				HashMap<String,String> extDefToExtAttrNameMap = new HashMap<String,String>();
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_SEQ_NUM), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_SEQ_NUM)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_TYPE), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_TYPE)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_CODE_SET), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_CODE_SET)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_UNITS_CODE_SET), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_UNITS_CODE_SET)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_UNITS_LIMIT_VALUES), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_UNITS_LIMIT_VALUES)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_IS_REPEATABLE), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_IS_REPEATABLE)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_REPEAT_SEPARATOR), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_REPEAT_SEPARATOR)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_GROUP), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_GROUP)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_GROUP_SORT), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_GROUP_SORT)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_REQUIRED), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_REQUIRED)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_DATA_SIZE), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_DATA_SIZE));
				
				String extDefName = "";
				String extAttrName = "";
				Iterator<String> it = extDefToExtAttrNameMap.keySet().iterator();
				while(it.hasNext()) 
				{
					extDefName = it.next();
					extAttrName = extDefToExtAttrNameMap.get(extDefName);
					extDefVal= curExtDefRowDataMap.get(extDefName);
					extAttrVal = curExtAttrRowDataMap.get(extAttrName);
					if (extDefVal == null || extDefVal.equals("")) 
					{
						// The copied value can itself be null or empty, in which case the field
						// simply stays unset.
						curExtDefRowDataMap.put(extDefName, extAttrVal);
					}
				} //end while
			} //end if
		}
		return;
	}

	public static int getItemCount(String repositoryName, SavedSet savedSet, SearchCondition[] searchConditions,boolean isANDIndicator,Bsession bsession ) throws Exception
	{
		// Counts the items of a saved set that match the conditions, ANDed or ORed per
		// isANDIndicator. savedSet is required: an unknown id throws a localized message, and a
		// null savedSet fails when its id is read. The repository is loaded the same two-step way
		// as in getMasterRepositoryObjectByName, but failures propagate instead of giving null.
		int itemCount = 0;
		try
		{
			BsavedSet bSavedSet = SavedSetFacade.getNewInstance().getSavedSet(new Long(savedSet.getSavedSetId()), bsession);
			if (bSavedSet == null)	{
				logger.severe(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession)+ " " +savedSet.getSavedSetId());
				throw new Exception(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession) + " " + savedSet.getSavedSetId());
			}
						
			BmasterRepository masterRep = RepositoryFacade.getNewInstance().getMasterRepository(repositoryName,bsession);
			MasterRepositoryObject masterRepositoryObj =  RepositoryFacade.getNewInstance().getMasterRepository(masterRep.getMasterRepositoryId(),bsession);
			
			BtextSearchConfig textSearchConfig =  EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, isANDIndicator, masterRepositoryObj, bsession);
			itemCount = RepositoryDataFacade.getNewInstance().getTotalCount(masterRepositoryObj, bSavedSet, textSearchConfig, bsession);

		}
		catch (CatalogException ce)
		{
			// CatalogException is flattened into a plain Exception holding its nested messages, so
			// the original type is not kept.
			logger.severe(ce.getNestedMessages());
			throw new Exception(ce.getNestedMessages());
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
			throw e;
		}
		finally
		{
			logger.fine("Exit.");
		}
		return itemCount;
	}

	public static ArrayList<Long> getItemIdList(String repositoryName, SavedSet savedSet, SearchCondition[] searchConditions,boolean isANDIndicator,Bsession bsession )
            throws Exception {
		
		// Returns the ids of matching items, optionally limited to a saved set. The conditions
		// become a text-search where clause, and getItemIdList is asked for rows 1 to 1000. A null
		// savedSet searches without one, while an unknown saved set id throws. Returns null when
		// the facade returns no list.
		try
		{
			BsavedSet bSavedSet = null;
			
			if(savedSet != null)
			{
				bSavedSet = SavedSetFacade.getNewInstance().getSavedSet(new Long(savedSet.getSavedSetId()), bsession);
				if (bSavedSet == null)	{
					logger.severe(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession)+ " " +savedSet.getSavedSetId());
					throw new Exception(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession) + " " + savedSet.getSavedSetId());
				}
			}
			
			BmasterRepository masterRep = RepositoryFacade.getNewInstance().getMasterRepository(repositoryName,bsession);
			MasterRepositoryObject masterRepositoryObj =  RepositoryFacade.getNewInstance().getMasterRepository(masterRep.getMasterRepositoryId(),bsession);
			
			BtextSearchConfig textSearchConfig =  EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, isANDIndicator, masterRepositoryObj, bsession);
			
			// No extra search criteria or leading where clause; repository type 0 is what the
			// where-clause builder receives.
			int repositoryType = 0;  ArrayList<SearchCriteria> searchCriteria = null; String startWhereClause = null;
			 /** search clause for text search. */
			String textSearchWhereClause = RepositoryDataFacade.getNewInstance().getWhereClauseForTextSearch(masterRep.getBprofile()
					.getProfileId(), repositoryType,
					masterRep.getMasterRepositoryId(),textSearchConfig, bSavedSet);
            CustomRepositoryItemList itemList = RepositoryDataFacade.getNewInstance().getItemIdList(
					masterRepositoryObj, null, searchCriteria, startWhereClause,bSavedSet,null, textSearchWhereClause,
					1, 1000, bsession);
			if(itemList == null){
				return null;
			} else {
			    return itemList.getItemsIdList();
            }
		}
		catch (CatalogException ce)
		{
			logger.severe(ce.getNestedMessages());
			throw new Exception(ce.getNestedMessages());
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
			throw e;
		}
		finally
		{
			logger.fine("Exit.");
		}
		
	}

	/** 
	 * Get system name for a specific attribute 
	 * 	
	 * @param   mro        MasterRepositoryObject
	 * @param   attrName   Attribute name
	 * @return  String  system name
	 */
	public static String systemName(MasterRepositoryObject mro, String attrName)
	{
		// Translates a display name to its system id by a case-insensitive match over the
		// mappings: "size" matches an attribute "Size" with id 252 and gives "F_252". Names
		// already starting with "F_", the name ITEM_ID in any case, and names with no match all
		// come back unchanged, so callers cannot tell a miss from a pass-through.
		if (attrName.startsWith("F_"))
		{
			return attrName;
		}
		String fName = attrName;
		// ITEM_ID is never matched against attribute names, even when an attribute of that name
		// exists.
		if (!(attrName.equalsIgnoreCase("ITEM_ID")))
		{
			if ((mro.getRepositoryFmtAttrMappingList() != null) && (mro.getRepositoryFmtAttrMappingList().size() > 0))
			{
				Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
				while (iter.hasNext())
				{
					BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
					BformatAttr bfa = fmtAttrMapping.getBformatAttr();
					if (bfa.getName() != null)
					{
						if (bfa.getName().equalsIgnoreCase(attrName))
						{
							// intValue writes the id as a plain integer, so id 252 gives "F_252".
							fName = "F_" + bfa.getFormatAttrId().intValue();
							break;
						}
					}
				}
			}
		}
		return fName;
	}

	/**
	 * Checks specified attributes to determine whether the user has a privilege allowing the operation to be performed on the attribute based on the bitmask.
	 * @param repoId  the repository id
	 * @param savedSetRepositoryId the saved set repository id
	 * @param attrList attributes as names (listType 1), KeyValuePairs (listType 2) or SearchConditions (listType 3)
	 * @param listType kind of the entries in attrList
	 * @param bitMask bit to check for
	 * @param session Bsession object
	 * @throws Exception 
	 */
	public static void checkAttrPermissions(Long repoId, Long savedSetRepositoryId, List<?> attrList, int listType, int bitMask, Bsession session) throws Exception
	{
	    // Same rule as the private overload, but it takes repository ids and throws
	    // RemoteException with "ssb.item.create.invalid.attribute" followed directly by the name.
	    // Admin users return before any map is loaded. listType 1, 2 or 3 selects plain strings,
	    // KeyValuePair keys or SearchCondition names; updateItemTriggerOption and the Hashtable
	    // createItem pass 2 with bitMask 2.
	    SecurityFacade sf_ = SecurityFacade.getNewInstance();
        
        // If user is super user, let go 
        if (DataAccessHelper.doesUserHaveAdminPrivilege(session.getBuser().getUserId().longValue())) 
        {
            return;
        }
	
	    AttrSecurityObject aso;
	    HashMap<Long, AttrSecurityObject> securityMap = null;
	    if (savedSetRepositoryId != null)
	    {
	        // When a saved set repository is given, attributes are judged against that
	        // repository's security map instead of repoId's.
	        securityMap = sf_.getAttrSecurityMap(savedSetRepositoryId, 0, session);
	    }
	    else
	    {
	        securityMap = sf_.getAttrSecurityMap(repoId, 0, session);
	    }
	    Iterator<?> it = attrList.iterator();
	        
	    Long formatAttrId = null;
	    String attrName = null;

	    while (it.hasNext())
	    {
	        if (listType == 1)
	            attrName = (String) it.next();
	        else if (listType == 2)
	        {
	            KeyValuePair kvp = (KeyValuePair) it.next();
	            attrName = kvp.getKey();
	        }
	        else if (listType == 3)
	        {
	            SearchCondition sc = (SearchCondition) it.next();
	            attrName = sc.getAttributeName();
	        }
	        try
	        {
	            formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
	        }
	        catch (Exception e)
	        {
	            throw new RemoteException("ssb.item.create.invalid.attribute" + attrName);
	        }
	    	aso = securityMap.get(formatAttrId);
	        if (aso == null)
	        {
	            throw new RemoteException("ssb.item.create.invalid.attribute" + attrName);
	        }
	        if ((aso.getBitMask() & bitMask) != bitMask)
	            throw new RemoteException("ssb.item.create.invalid.attribute" + attrName);
	    }
	}

	/**
	 * Allow/NotAllow nonXML field update
	 * @param nonXMLField name of the non-xml field
	 * @return whether the field may be updated
	 */
	public static boolean nonXMLFieldUpdateAllowed(String nonXMLField)
	{
		// Besides "F_" attributes, only RECORD_STATE, STATE_UPDATE_MSG, PRODUCTION_STATE and
		// WORKFLOW_STATE may be written, checked after trimming and ignoring case. "
		// workflow_state " passes, "ITEM_ID" does not. The argument must not be null.
		String field = nonXMLField.trim().toUpperCase();
		if (field.equalsIgnoreCase("RECORD_STATE") ||
			field.equalsIgnoreCase("STATE_UPDATE_MSG") ||
			field.equalsIgnoreCase("PRODUCTION_STATE") ||
			field.equalsIgnoreCase("WORKFLOW_STATE"))
			return true;
		return false;
	}

	/** 
	 * Update a catalog item, using a key-value pair of repository attribute name and value
	 * 	
	 * @param   itemId   ItemId of item to be updated
	 * @param   item     Key-value pair of attribute name and value
	 * @param   bsession Bsession
	 * 
	 * @return  boolean whether the item is updated or not
	 */
	public static boolean updateItem(MasterRepositoryObject mro, long itemId, Hashtable<String, String> item, Bsession bsession, Session session, Connection conn)
	{
		// Always passes false as trigger; the two database handles are forwarded unchanged.
		return updateItemTriggerOption(mro, itemId, item, false, bsession, session, conn);
	}

	/**
	 * Writes name-value pairs onto an existing item and returns true only when storeItem was
	 * called. Names become system ids through systemName. "F_" keys are attributes, the four
	 * allowed state fields are applied to the item, and any other key aborts. Non-admins need bit
	 * 2 on each attribute; admins must name attributes mapped in this repository. The item must
	 * exist and be editable. All failures are logged and give false; nothing is thrown.
	 */
	public static boolean updateItemTriggerOption(MasterRepositoryObject mro,
			                      long itemId,
			                      Hashtable<String, String> item,   // attribute <name, value>
			                      boolean trigger,
			                      Bsession bsession,
			                      Session session,
			                      Connection conn)
	{
		RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
		RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();

		boolean itemUpdated = false;
		if (mro != null) {
			// One pair per entry, in the Hashtable's iteration order; the original names appear
			// only in the log.
			KeyValuePair[] kvp = new KeyValuePair[item.size()];
			int index = 0;
			for (Iterator<String> attr = item.keySet().iterator(); attr
					.hasNext();) {
				String attributeName = attr.next();
				String key = systemName(mro, attributeName);
				String value = item.get(attributeName);

				logger.info("EpimCustomHelper.updateItemTriggerOption: attribute("
								+ index
								+ ") name="
								+ attributeName
								+ " key="
								+ key
								+ " value=" + value);
				kvp[(index++)] = new KeyValuePair(key, value);

			}
			try
			{
				logger
						.info("EpimCustomHelper.updateItemTriggerOption: attempting to update item");
				ArrayList<KeyValuePair> xmlList = new ArrayList<KeyValuePair>();
				HashMap<String, String> nonXMLMap = new HashMap<String, String>();
				boolean itemNeedUpdate = false;
				try
				{
					for (int i = 0; i < kvp.length; ++i) {
						if (kvp[i].getKey() != null) {
							String key = kvp[i].getKey().trim()
									.toUpperCase();
							// Classification uses the upper-cased key, but the pair placed in
							// xmlList keeps the key exactly as systemName produced it.
							if (key.startsWith("F_"))
								xmlList.add(kvp[i]);
							else if (nonXMLFieldUpdateAllowed(key))
								nonXMLMap.put(key, kvp[i].getValue());
							else {
								logger
										.severe("Non XML Attribute("
												+ key
												+ ") does not exist or update is not allowed.");
								throw new Exception(
										"Non XML Attribute("
												+ key
												+ ") does not exist or update is not allowed.");
							}
						}
					}

					// State fields alone do not set this flag, and without it nothing below is
					// stored, so a state-only map returns false.
					if (xmlList.size() > 0)
						itemNeedUpdate = true;
				}
				catch (Exception e)
				{
					throw new RemoteException(e.getMessage());
				}

				CustomRepositoryItem itemCri = null;
				BmasterRepository bmr = null;
				boolean hasAllPermissions = false;
				hasAllPermissions = DataAccessHelper
						.doesUserHaveAdminPrivilege(bsession.getBuser()
								.getUserId().longValue());
				bmr = mro.getMasterRepository();
				long profileId = bmr.getBprofile().getProfileId();

				if (hasAllPermissions == false) {
					checkAttrPermissions(mro.getMasterRepository()
							.getRepositoryId(), null, xmlList, 2, 2, bsession);
				}

				// Loaded only after the permission check, so an unpermitted attribute fails before
				// the item is read.
				itemCri = rdf_.getItem(new Long(itemId), mro, false, bsession);
				if (itemCri == null) {
					logger.severe(epimEnvMgr.getMessageByLocale(
							"ssb.item.not.found", bsession)
							+ " item id:" + itemId);
					throw new Exception(epimEnvMgr.getMessageByLocale(
							"ssb.item.not.found", bsession)
							+ " item id:" + itemId);
				}
				if (!itemCri.getIsEditable()) {
					logger
							.severe(epimEnvMgr.getMessageByLocale(
									"ssb.item.not.allow.edit", bsession)
									+ " item id:" + itemId);
					throw new Exception(epimEnvMgr.getMessageByLocale(
							"ssb.item.not.allow.edit", bsession)
							+ " item id:" + itemId);
				}

				if (itemNeedUpdate) {
					HashMap<String, CustomFormatAttrValue> itemMap = itemCri
							.getItemMap();
					// Non-admins were already checked against the security map. Admins bypass that
					// map, so for them each key is checked here to be a mapped attribute of this
					// repository.
					if (hasAllPermissions == false) {
						Iterator<KeyValuePair> it1 = xmlList.iterator();
						while (it1.hasNext()) {
							KeyValuePair kvPair = it1.next();
							String key = kvPair.getKey();
							CustomFormatAttrValue cfav = new CustomFormatAttrValue(
									key, kvPair.getValue());
							itemMap.put(key, cfav);
						}
					} else {
						Iterator<KeyValuePair> it1 = xmlList.iterator();
						Long formatAttrId = null;
						while (it1.hasNext()) {
							KeyValuePair kvPair = it1.next();
							String key = kvPair.getKey();
							try {
								formatAttrId = EPIMUtility
										.getFormatAttrIdFromFName(key);
							} catch (Exception e) {
								throw new Exception(
										epimEnvMgr.getMessageByLocale(
												"ssb.item.create.invalid.attribute",
												bsession) + " key:" + key);
							}
							// The mapping hash is keyed by numeric id, so the "F_" key is
							// converted first; a key the conversion rejects aborts with the same
							// message.
							if (mro.getBrepositoryFmtAttrMappingHash().get(
									formatAttrId) == null) {
								throw new Exception(
										epimEnvMgr.getMessageByLocale(
												"ssb.item.create.invalid.attribute",
												bsession) + " key:" + key);
							}
							CustomFormatAttrValue cfav = new CustomFormatAttrValue(
									key, kvPair.getValue());
							itemMap.put(key, cfav);
						}
					}
					itemCri.setProfileId(new Long(profileId));
					// The allowed state fields sent with the attributes are stored with them. A
					// non-numeric state throws before anything is stored.
					String recordState = nonXMLMap.get("RECORD_STATE");
					if (recordState != null)
						itemCri.setRecordState(new Long(Long.parseLong(recordState)));
					String productionState = nonXMLMap.get("PRODUCTION_STATE");
					if (productionState != null)
						itemCri.setProductionState(new Long(Long.parseLong(productionState)));
					String workflowState = nonXMLMap.get("WORKFLOW_STATE");
					if (workflowState != null)
						itemCri.setWorkflowState(new Long(Long.parseLong(workflowState)));
					String stateUpdateMsg = nonXMLMap.get("STATE_UPDATE_MSG");
					if (stateUpdateMsg != null)
						itemCri.setStateUpdateMsg(stateUpdateMsg);
					String mediaZipFileName = null;
					List<BitemSecurity> itemSecurityList = null;
					boolean needToRetrieveItemSecurityList = false;
					rif_.storeItem(itemCri, false, trigger, mediaZipFileName,
							itemSecurityList, needToRetrieveItemSecurityList,
							bsession);
					itemUpdated = true;
				}

			} catch (RemoteException e) {
				// The RemoteException comes from the key classification above. Both catches leave
				// itemUpdated false.
				logger.severe("EpimCustomHelper.updateItemTriggerOption: failed: "
								+ e.getMessage());
				e.printStackTrace();
			}
			catch (Exception r)
			{
				logger.severe("EpimCustomHelper.updateItemTriggerOption: failed: "
								+ r.getMessage());
				r.printStackTrace();
			}
		} else {
			logger.severe("EpimCustomHelper.updateItemTriggerOption: repository  not found.");
		}
		return itemUpdated;
	}

	/**
	 * This create item interface which create item given a MasterRepositoryObject and a Hashtable<String,String> attr,value pairs.
	 * The Hashtable is converted into an array of KeyValuePair in order to create item in Data Facade
	 * It expect the input Hashtable value is in the certain format, for example
	 *       the attribute name or system name F_id (e.g. F_252) as key,
	 *       the value should be the data value to be put into repository (such as "XXL" for size) as value
	 * @param MasterRepositoryObject mro
	 * @param Hashtable<String,String> item
	 * @param Bsession bsession
	 * @param Session  session
	 * @param Connection conn
	 * @return itemId of the created item, -1 when it is not created
	 */
    public static long createItem(MasterRepositoryObject mro,
        Hashtable<String, String> item, // attr <name, value>
        Bsession bsession, Session session, Connection conn) {
        // Creates an item from display or system names and returns its id, or -1 on any failure;
        // nothing is thrown. Names go through systemName, "F_" keys become values laid over the
        // mapping defaults, and the state fields may override the new item's state defaults. At
        // least one attribute key is required. Non-admins need canAddItems plus bit 2 on each
        // attribute. Whether the event handler runs comes from configuration for the repository's
        // event handler profile.
        RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
        long itemId = -1;
        logger.info("EpimCustomHelper.createItem("
            + mro.getMasterRepository().getName());
        String repName = mro.getMasterRepository().getName();
        KeyValuePair[] kvp = new KeyValuePair[item.size()];
        int index = 0;
        for (Enumeration<String> attr = item.keys(); attr.hasMoreElements();) {
            String attributeName = attr.nextElement();
            String key = systemName(mro, attributeName);
            String value = item.get(attributeName);

            logger.info("EpimCustomHelper.createItem: attribute(" + index
                + ") name=" + attributeName + " key=" + key + " value=" + value);
            kvp[(index++)] = new KeyValuePair(key, value);
        }
        try {
            logger.severe("EpimCustomHelper.createItem: attempting to create item");
            boolean hasAllPermissions = false;
            hasAllPermissions = DataAccessHelper
                .doesUserHaveAdminPrivilege(bsession.getBuser().getUserId().longValue());
            // Admins may create items even in repositories that do not allow adding them.
            if ((hasAllPermissions == true) || (mro.getMasterRepository().canAddItems())) {
                ArrayList<KeyValuePair> xmlList =
                    new ArrayList<KeyValuePair>();
                HashMap<String, String> nonXMLMap = new HashMap<String, String>();
                boolean itemNeedUpdate = false;
                // State values are honored only together with attribute data; a map holding only
                // state fields is rejected as empty.
                boolean statusNeedUpdate = false;
                try {
                    for (int i = 0; i < kvp.length; ++i) {
                        if (kvp[i].getKey() != null) {
                            String key = kvp[i].getKey().trim().toUpperCase();
                            if (key.startsWith("F_")) {
                                xmlList.add(kvp[i]);
                            } else if (nonXMLFieldUpdateAllowed(key)) {
                                nonXMLMap.put(key, kvp[i].getValue());
                            } else {
                                logger.severe("Non XML Attribute(" + key
                                    + ") does not exist or update is not allowed.");
                                throw new Exception("Non XML Attribute("
                                    + key
                                    + ") does not exist or update is not allowed.");
                            }
                        }
                    }
                    if (xmlList.size() > 0) {
                        itemNeedUpdate = true;
                        if (nonXMLMap.size() > 0)
                            statusNeedUpdate = true;
                    }
                    
                    if ((hasAllPermissions == false) && (itemNeedUpdate == true))
                    {
                        // The security map here is looked up by the master repository id.
                        checkAttrPermissions(mro.getMasterRepository().getMasterRepositoryId(), null, xmlList, 2, 2, bsession);
                    }

                    if (itemNeedUpdate) {
                        HashMap<String, CustomFormatAttrValue> itemMap =
                            new HashMap<String, CustomFormatAttrValue>(); // <fmtAttrIdName, CustomFormatAttrValue>

                        List<BrepositoryFmtAttrMapping> list =
                            mro.getRepositoryFmtAttrMappingList();

                        Iterator<BrepositoryFmtAttrMapping> it = list.iterator();
                        HashMap<String, Long> formatAttrIds =
                            new HashMap<String, Long>();
                        while (it.hasNext()) {
                            BrepositoryFmtAttrMapping rfam = it.next();
                            String defaultValue = rfam.getAttrDefault();
                            String key =
                                "F_" + rfam.getBformatAttr().getFormatAttrId();
                            if (defaultValue != null) {
                                CustomFormatAttrValue formatAttrValue =
                                    new CustomFormatAttrValue(key, defaultValue);
                                itemMap.put(key, formatAttrValue);
                            }
                            formatAttrIds.put(key, rfam.getBformatAttr()
                                .getFormatAttrId());
                        }

                        Iterator<KeyValuePair> it1 = xmlList.iterator();
                        while (it1.hasNext()) {
                            KeyValuePair kvPair = it1.next();
                            String key = kvPair.getKey();
                            // An unknown system id aborts the create, and the localized message is
                            // followed directly by the offending key.
                            if (!formatAttrIds.containsKey(key)) {
                                throw new Exception(epimEnvMgr.getMessageByLocale(
                                    "ssb.item.create.invalid.attribute", bsession)
                                    + key, null);
                            }
                            CustomFormatAttrValue formatAttrValue =
                                new CustomFormatAttrValue(key, kvPair.getValue());
                            itemMap.put(key, formatAttrValue);
                        }

                        int gtinId =
                            FmtAttrManager.getInstance().getFormatAttrIdForGTIN(
                                mro.getMasterRepository().getBprofile()
                                    .getProfileId());
                        if ((gtinId != 0)
                            && (itemMap.get("F_" + gtinId) == null)) {
                            itemMap.put("F_" + gtinId, null);
                        }

                        // These are the state defaults for a new item. Supplied RECORD_STATE,
                        // PRODUCTION_STATE and WORKFLOW_STATE values override them, and a supplied
                        // STATE_UPDATE_MSG is stored with them.
                        BmasterRepositoryItem bmri = new BmasterRepositoryItem();
                        // The new item's repository id is set from the master repository id.
                        bmri.setRepositoryId(mro.getMasterRepository()
                            .getMasterRepositoryId());
                        bmri.setSyncAction(new Long(0L));
                        bmri.setRecordState(new Long(EPIMConstants.RECORD_STATE_NEW));
                        bmri.setProductionState(new Long(EPIMConstants.PRODUCTION_STATE_STAGING));
                        bmri.setWorkflowState(new Long(EPIMConstants.WORKFLOW_STATE_UNLOCKED));
                        // Each state value is parsed as a long. A non-numeric one throws, is
                        // rethrown as RemoteException, and the method returns -1.
                        if (statusNeedUpdate) {
                            String actionStatus =
                                nonXMLMap
                                    .get("RECORD_STATE");
                            if (actionStatus != null)
                                bmri.setRecordState(new Long(Long
                                    .parseLong(actionStatus)));
                            String publicationStatus =
                                nonXMLMap
                                    .get("PRODUCTION_STATE");
                            if (publicationStatus != null)
                                bmri.setProductionState(new Long(Long
                                    .parseLong(publicationStatus)));
                            String subscriberState =
                                nonXMLMap
                                    .get("WORKFLOW_STATE");
                            if (subscriberState != null)
                                bmri.setWorkflowState(new Long(Long
                                    .parseLong(subscriberState)));
                            String stateUpdateMsg =
                                nonXMLMap
                                    .get("STATE_UPDATE_MSG");
                            if (stateUpdateMsg != null)
                                bmri.setStateUpdateMsg(stateUpdateMsg);
                        }
                        CustomRepositoryItem itemCri =
                            new CustomRepositoryItem(bmri);
                        itemCri.setProfileId(mro.getMasterRepository()
                            .getBprofile().getProfileId());
                        itemCri.setItemMap(itemMap);

                        String mediaZipFileName = null;
                        List<BitemSecurity> itemSecurityList = null;
                        boolean needToRetrieveItemSecurityList = false;
                        CustomRepositoryItem newItem =
                            rif_.storeItem(
                                itemCri,
                                false,
                                epimEnvMgr.isAllowEventHandlerForRepo(mro
                                    .getEventHandlerProfile()), mediaZipFileName,
                                itemSecurityList, needToRetrieveItemSecurityList,
                                bsession);
                        // A null result from storeItem leaves itemId at -1 without any error being
                        // logged.
                        if (newItem != null) {
                            logger.severe("EpimCustomHelper.createItem: created item id="
                                + newItem.getItemId());
                            itemId = newItem.getItemId().longValue();
                        }
                    } else {
                        throw new RemoteException("Item data is null or empty.");
                    }
                } catch (CatalogException ce) {
                    logger.severe(ce.getNestedMessages());
                    throw new RemoteException(ce.getNestedMessages());
                } catch (Exception e) {
                    logger.severe(e.getMessage());
                    throw new RemoteException(e.getMessage());
                }
            } else {
                logger.severe(epimEnvMgr
                    .getMessageByLocale(
                        "repository.data.facade.error.storeItem.notCreatable",
                        bsession)
                    + " Repository:" + repName);
                throw new Exception(
                    epimEnvMgr
                        .getMessageByLocale(
                            "repository.data.facade.error.storeItem.notCreatable",
                            bsession) + " Repository:" + repName);
            }
        } catch (Exception r) {
            logger.severe("EpimCustomHelper.update: createItem failed: "
                + r.getMessage());
            r.printStackTrace();
        }
        return itemId;
    }

	/** 
	 * Get old value from the list of differences
	 * 	
	 * @param   attrName   Attribute name
	 * @param   diffList   List of RepositoryItemDiff
	 * 
	 * @return  String  old value
	 */
	public static String getOldValue(String attrName, List<RepositoryItemDiff> diffList)
	{
		// Returns the old value of the first diff whose name equals attrName, ignoring case.
		// Returns null when the list is null or has no such entry, which looks the same as a
		// stored null old value.
		String    oldVal = null;
		RepositoryItemDiff repoItemDiff = null;
		if (diffList != null) 
		{
			for (int i = 0; i < diffList.size(); i++)
			{
				repoItemDiff = diffList.get(i);
				if (attrName.equalsIgnoreCase(repoItemDiff.getName())) 
				{ 
					oldVal = repoItemDiff.getOldValue(); 
					logger.info("Old value: " + oldVal);
					break;
				}

			}
		}
		return oldVal;
	}

	/**
	 * Returns if attribute changes
	 * 
	 * @param attrName Attribute name
	 * @param diffList List of RepositoryItemDiff
	 * 
	 * @return boolean   whether the old and new value of the attribute are different
	 */
	public static boolean attrChanged(String attrName, List<RepositoryItemDiff> diffList)
	{
		// True only when the first diff for attrName, matched ignoring case, has differing old and
		// new values, with null differing from any string: old null and new "" count as a change,
		// two nulls do not. Later diffs with the same name are not examined. Unlike getOldValue,
		// this method needs a non-null list.
		String    oldVal = null, newVal = null;
		RepositoryItemDiff repoItemDiff = null;
		boolean changed = false;
			
		for (int i = 0; i < diffList.size(); i++)
		{
			repoItemDiff = diffList.get(i);
			if (attrName.equalsIgnoreCase(repoItemDiff.getName())) 
			{ 
				oldVal = repoItemDiff.getOldValue(); 
				newVal = repoItemDiff.getNewValue(); 
				logger.info("Old value: " + oldVal);
				logger.info("New value: " + newVal);
				if (((newVal == null) && (oldVal != null)) || 
					((newVal != null) && (oldVal == null)) ||
					((newVal != null) && (oldVal != null) && !newVal.equals(oldVal)))
				{
					changed = true;
				}
				break;
			}
		}
		return changed;
	}

	/**
	 * Returns new value
	 * 
	 * @param attrName    Attribte name
	 * @param diffList    List of RepositoryItemDiff
	 * 
	 * @return  String  updated value of the attribute
	 */
	public static String getNewValue(String attrName, List<RepositoryItemDiff> diffList)
	{
		// Returns the new value of the first diff whose name equals attrName ignoring case, or
		// null when the list is null, nothing matches, or the stored new value is null.
		String    newVal = null;
		RepositoryItemDiff repoItemDiff = null;
		if (diffList != null) 
		{
			for (int i = 0; i < diffList.size(); i++)
			{
				repoItemDiff = diffList.get(i);
				if (attrName.equalsIgnoreCase(repoItemDiff.getName())) 
				{ 
					newVal = repoItemDiff.getNewValue(); 
					logger.info("New value: " + newVal);
					break;
				}

			}
		}
		return newVal;
	}

	/**
	 * Returns value from HashMap itemMap, which is key-value pair of attribute system name and its value
	 * 
	 * @param   mro MasterRepositoryObject
	 * @param   itemMap HashMap<String, CustomFormatAttrValue> itemMap
	 * @param   attrDisplayName attribute name
	 * 
	 * @return  String  value of the attribute, or an empty string if none
	 */
	public static String getItemMapValue(MasterRepositoryObject mro, HashMap<String, CustomFormatAttrValue> itemMap, String attrDisplayName)
	{
		// Resolves attrDisplayName with systemName and returns that entry's value. The result is
		// "" when the map is null, the entry is missing, or the name is ITEM_ID in any case, and
		// it can be null when the entry's value is null.
		String    returnValue = "";
		String systemName = systemName(mro, attrDisplayName);
		if (!attrDisplayName.equalsIgnoreCase("ITEM_ID") && (itemMap != null))
		{
			CustomFormatAttrValue cfav = itemMap.get(systemName);
			if (cfav != null) returnValue = cfav.getValue();
		}
		return returnValue;
	}

	public static BcodeSetDetail getCodeSetDetailByCode(String codeSetName, String code, Bsession bsession, Session session) throws Exception {
		// Finds the code set by exact, case-sensitive name among all code sets returned for the
		// session, then asks for the detail with the given code. Returns null when no set has that
		// name; facade errors are logged and rethrown.
		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		BcodeSetDetail codeSetDetail = null;
		try {
			BcodeSet codeSet = null;
			List<BcodeSet> codeSetList = profileFacade.getCodeSetList(bsession);
			Iterator<BcodeSet> iter = codeSetList.iterator();
			while(iter.hasNext()){
				BcodeSet bcs = iter.next();
				if(bcs.getName().equals(codeSetName)){
					codeSet = bcs;
					break;
				}
			}
			if(codeSet != null){
				codeSetDetail = profileFacade.getCodeSetDetail(codeSet.getCodeSetId(), code, bsession);
			}
		} catch (Exception e) {
			logger.severe("EpimCustomHelper.getCodeSetDetailByCode failed: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		return codeSetDetail;
	}

	/**
	 * Update/Create extended repo items in EPIM
	 * 
	 * @param repoName
	 * @param searchAttrName
	 * @param searchAttrVal
	 * @param extAttributeName
	 * @param attrNameToValMapList
	 * @throws Exception
	 */
	public static void updateExtendedRepoItems(String repoName, String searchAttrName, String searchAttrVal, String extAttributeName, ArrayList<HashMap<String, String>> attrNameToValMapList,
			Bsession curSession) throws Exception {
		// Upserts a batch within one repository scope. All items where searchAttrName equals
		// searchAttrVal are loaded once and indexed by their extAttributeName value. Each input
		// row whose value matches an indexed item updates that item; every other row is created as
		// new. With scope Group = G1, key Name, and existing items a and b, rows a and c update a
		// and create c. Items outside the scope are never updated, even when their key matches.
		// After the three argument checks, errors are printed, not thrown.
		long timeStamp = System.currentTimeMillis();
		if (attrNameToValMapList == null || attrNameToValMapList.size() <= 0) {
			logger.severe("attrNameToValMapList is empty for the given name " + repoName);
			throw new Exception("attrNameToValMapList is empty for the given name " + repoName);
		}

		if (searchAttrName == null || searchAttrName.equals("")) {
			logger.severe("searchAttrName is empty for the given name " + repoName);
			throw new Exception("searchAttrName is empty for the given name " + repoName);
		}

		if (searchAttrVal == null || searchAttrVal.equals("")) {
			logger.severe("searchAttrVal is empty for the given attr name " + searchAttrName + " and repo name " + repoName);
			throw new Exception("searchAttrVal is empty for the given attr name " + searchAttrName + " and repo name " + repoName);
		}

		int newItemCount = 0;
		int updatedItemCount = 0;
		try {
			MasterRepositoryObject masterRepoObj = getMasterRepositoryObjectByName(repoName, curSession);
			if (masterRepoObj == null) {
				throw new Exception("No repository found for the given name " + repoName);
			}

			HashMap<String, String> allFormatAttrNameToSysIdMap = getFormatAttrNameToSysIdMap(masterRepoObj, null);
			HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);

			SortCriteria singleSort = null;
			ArrayList<String> projectionAttrNameList = null;
			HashMap<String, String> searchAttrNameToValMap = null;
			HashMap<String, String> attrNameToValMap = null;
			String attrName = "";

			searchAttrNameToValMap = new HashMap<String, String>();
			// One condition defines the scope. Rows are then matched inside it by
			// extAttributeName, rather than being searched one by one as updateExtRepoItems does.
			searchAttrNameToValMap.put(searchAttrName, searchAttrVal);

			boolean isANDIndicator = true;

			CustomRepositoryItemList crItemList = null;
			try {
				crItemList = searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, searchAttrNameToValMap, projectionAttrNameList, isANDIndicator, singleSort, curSession);
			} catch (Exception ex) {
				logger.severe("searchItemList Exception " + ex.getMessage());
				logger.severe(ex);
				// Rethrown, but caught by this method's outer catch, so it ends processing of all
				// rows without reaching the caller.
				throw new Exception("Fail to perform the method searchItemList for the repo: " + repoName + " , the exception message: " + ex.getMessage());
			}

			CustomRepositoryItem crItemObj = null;
			boolean hasExistingItemsFlag = false;
			HashMap<String, CustomRepositoryItem> existingItemsAttrNameToItemObjMap = new HashMap<String, CustomRepositoryItem>();
			if (crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0) {
				hasExistingItemsFlag = true;
				for (int k = 0; k < crItemList.getItems().size(); k++) {
					crItemObj = (CustomRepositoryItem) crItemList.getItems().get(k);
					crItemObj.setCurSession(curSession);
					crItemObj.setFormatAttrHash(formatAttrMap);

					// If two scoped items share a key value, the later one wins and the earlier is
					// never updated.
					existingItemsAttrNameToItemObjMap.put(crItemObj.getDataByFormatAttrName(extAttributeName), crItemObj);
				}
			}

			String attrNameVal = "";
			for (int i = 0; i < attrNameToValMapList.size(); i++) {
				attrNameToValMap = (HashMap) attrNameToValMapList.get(i);
				attrNameVal = attrNameToValMap.get(extAttributeName);

				if (hasExistingItemsFlag && (crItemObj = existingItemsAttrNameToItemObjMap.get(attrNameVal)) != null) {
					crItemObj.updateItemDataByFormatAttrHash(attrNameToValMap);
					updatedItemCount++;
				} else { // save as a new item

					// Counted before createItem runs, so the logged newItemCount includes creates
					// that failed.
					newItemCount++;
					logger.fine("save a new item for attrNameVal = " + attrNameVal);
					HashMap<String, String> itemFmtAttrSysIdToValMap = new HashMap<String, String>();
					for (Iterator iterator = attrNameToValMap.keySet().iterator(); iterator.hasNext();) {
						attrName = (String) iterator.next();
						itemFmtAttrSysIdToValMap.put(allFormatAttrNameToSysIdMap.get(attrName), attrNameToValMap.get(attrName));
						logger.fine(" new item attrName = " + attrName + " sysId = " + allFormatAttrNameToSysIdMap.get(attrName) + " val = " + attrNameToValMap.get(attrName));
					}
					boolean triggerExternalFunction = false;
					try {
						createItem(masterRepoObj, itemFmtAttrSysIdToValMap, triggerExternalFunction, curSession);
					} catch (Exception ex) {
						logger.severe("createItem Exception " + ex.getMessage());
						logger.severe(ex);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.fine("updateExtRepoItems " + " repoName = " + repoName + " total count = " + attrNameToValMapList.size() + " pTime = " + (System.currentTimeMillis() - timeStamp) + " newItemCount = "
				+ newItemCount + " updatedItemCount = " + updatedItemCount);

	}

	public static HashMap<String, ArrayList<String>> validateItem(MasterRepositoryObject masterRepoObj, Long itemId, Bsession bsession, Session dbSession) throws Exception {
		CustomRepositoryItem item = null;
		// Loads the item and delegates to the item-based overload. Returns null, without
		// validating, when any argument is null; throws a localized message when the item does not
		// exist.
		if (masterRepoObj != null && bsession != null && dbSession != null && itemId != null) {
			item = RepositoryDataFacade.getNewInstance().getItem(new Long(itemId.longValue()), masterRepoObj, bsession);
			if (item == null) {
				logger.severe(epimEnvMgr.getMessageByLocale("ssb.item.not.found", bsession) + " item id:" + itemId);
				throw new Exception(epimEnvMgr.getMessageByLocale("ssb.item.not.found", bsession) + " item id:" + itemId);
			}
			return validateItem(masterRepoObj, item, bsession, dbSession);
		}
		return null;
	}

	/**
	 * Validate item.
	 * 
	 * @param masterRepoObj
	 * @param item
	 * @param bsession
	 * @param dbSession
	 * @throws Exception
	 */
	public static HashMap<String,ArrayList<String>> validateItem(MasterRepositoryObject masterRepoObj, CustomRepositoryItem item, Bsession bsession, Session dbSession) throws Exception {
		// Runs the profile's catalog validation on the item and returns attribute name -> error
		// messages, copied from each value's error vector. The map is empty, never null, when any
		// argument is null or when the error indicator is not above zero.
		HashMap<String,ArrayList<String>> attrListMap = new HashMap<String,ArrayList<String>>();
		if (masterRepoObj != null && bsession != null && dbSession != null && item != null) {
			MasterDetailObject mdo = RepositoryFacade.getNewInstance().getMasterDetail(masterRepoObj.getMasterRepository().getMasterRepositoryId(), bsession);
			BaseCatalog bc = CatalogFactory.getInstance().getCatalog(mdo.getBProfile(), bsession);
			bc.validateItem(item, mdo, bsession);
			// Results are read back from the item itself: its error indicator, then each value's
			// error list.
			if(item != null && item.getHasErrorInd() != null && item.getHasErrorInd() > 0){
				HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
				Collection<CustomFormatAttrValue> attrList = itemMap.values();
				Iterator<CustomFormatAttrValue> iter = attrList.iterator();
				while(iter.hasNext()){
					CustomFormatAttrValue formatAttrValue = iter.next();					
					Vector<String> v = formatAttrValue.getErrorList();
					if(v != null && v.size() > 0){
						ArrayList<String> errorList = new ArrayList<String>();
						for(int i=0;i<v.size();i++){
							errorList.add(v.get(i));
						}	
						attrListMap.put(formatAttrValue.getName(), errorList);
					}
				}	
			}
		}
		return attrListMap;
	}	

	public static Session resetDBSession(Session thisSession) throws Exception {
		// Closes the given Hibernate session, ignoring any error from close, and returns whatever
		// DataAccessHelper.resetSession gives. A null session is simply not closed.
		if (thisSession != null) {
			try {
				thisSession.close();
			} catch (Exception e) {
			}
		}

		return DataAccessHelper.resetSession();
	}

	/*
	 * Retrieve hierarchy segment(s) of the given taxonomy node.
	 * 
	 */
	public static CodeSetDetail[] getHierarchySegment(Bsession bs,
			Session inSession, String taxonomyName, long nodeId)
			throws RemoteException {
		// Returns, as web-service CodeSetDetail objects, the details that getCodeSetDetailList
		// yields for the taxonomy and a node code. A positive nodeId is resolved to that detail's
		// code, which becomes the filter; 0 or less passes a null code. Navigation flag and
		// sequence default to 0 when unset, and a parent code is resolved by looking that code up
		// in the same code set. Returns null when nothing is found. All failures become
		// RemoteException.
		ProfileFacade profileFacade = ProfileFacade.getInstance();
		logger.fine("Enter with:");
		if (taxonomyName != null) {
			logger.fine("  taxonomyName: " + taxonomyName + ", nodeId: "
					+ nodeId);
		}
		ArrayList<CodeSetDetail> wsList = new ArrayList<CodeSetDetail>();
		CustomHibernateSession chSession = null;
		try {
			// Built from the static factory and the caller's session; closeIfLocal is called in
			// the finally block whatever the outcome.
			chSession = new CustomHibernateSession(factory, inSession);
			Session session = chSession.getSession();
			if (taxonomyName == null || taxonomyName.length() < 1) {
				logger.fine("null taxonomyName.");
				logger.severe(epimEnvMgr.getMessageByLocale(
						"common.errors.emptyField.taxonomyName", bs)
						+ taxonomyName);
				throw new Exception(epimEnvMgr.getMessageByLocale(
						"common.errors.emptyField.taxonomyName", bs)
						+ taxonomyName);
			}
			String nodeValue = null;
			// A positive nodeId that does not exist fails with an invalid parent message; 0 or
			// less skips the lookup.
			if (nodeId > 0) {
				BcodeSetDetail parentCsd = profileFacade.getCodeSetDetail(
						new Long(nodeId), bs);
				if (parentCsd == null) {
					logger.fine("null parent codeSetDetail.");
					logger.severe(" invalid parent nodeId: " + nodeId);
					throw new Exception(" invalid parent nodeId: " + nodeId);
				}
				nodeValue = parentCsd.getCode();
			}
			// An unknown taxonomy name gives null here and skips the detail loop, so the method
			// ends by returning null.
			BcodeSet taxonomy = profileFacade.getCodeSet(taxonomyName, bs);
			if (taxonomy != null) {
				List<BcodeSetDetail> codeSetDetails = profileFacade
						.getCodeSetDetailList(taxonomy.getCodeSetId(), nodeValue,
								bs, session);
				if (codeSetDetails == null) {
					logger.fine("return null.");
					return null;
				}
				logger.fine("total details: " + codeSetDetails.size());
				Iterator<BcodeSetDetail> it = codeSetDetails.iterator();
				while (it.hasNext()) {
					BcodeSetDetail csd = it.next();
					CodeSetDetail node = new CodeSetDetail();
					node.setNavElementInd(0L);
					if (csd.getNavigationElementInd() != null) {
						node.setNavElementInd(csd.getNavigationElementInd());
					}
					node.setCodeSetDetailId(csd.getCodeSetDetailId());
					node.setCode(csd.getCode());
					node.setDescription(csd.getDescription());
					node.setSequenceNum(0L);
					if (csd.getSequenceNum() != null) {
						node.setSequenceNum(csd.getSequenceNum());
					}
					if (csd.getParentCode() != null
							&& csd.getParentCode().length() > 0) {
						BcodeSetDetail parentCsd = profileFacade
								.getCodeSetDetail(csd.getBcodeSet()
										.getCodeSetId(), csd.getParentCode(),
										bs);
						// set parent code.
						node.setParentCode(parentCsd.getCode());
					}
					wsList.add(node);
				}
			}
			BcodeSetDetail codeSetDetail = null;
			Long nodeCodeSetDetailId = null;
			if (nodeValue != null && nodeValue.length() > 1 && taxonomy != null) {
				codeSetDetail = profileFacade.getCodeSetDetail(taxonomy
						.getCodeSetId(), nodeValue, bs);
				nodeCodeSetDetailId = codeSetDetail.getCodeSetDetailId();
				logger.finest("nodeCodeSetDetailId = " + nodeCodeSetDetailId);
			}
			// An empty result is reported as null, not as an empty array.
			if (wsList.size() <= 0) {
				return null;
			}
			return wsList.toArray(new CodeSetDetail[wsList.size()]);
		} catch (CatalogException ce) {
			logger.severe(ce.getNestedMessages());
			throw new RemoteException(ce.getNestedMessages());
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
			logger.fine("Exit.");
		}
	}

	/**
	 * Import code into EPIM Code Set(s) 
	 */
	public static JSONObject importCustomCodesets(String epimSessionId, String userId, 
			String filePath, 
			String encoding,
			String fileType, //-- csv
			String delimeter,
			String textQualifier,
			String codeSetName,
			boolean addFlag, 
			boolean updateFlag, 
			boolean deleteFlag,
			HashMap extraInfoMap) throws Exception {
		JSONObject retJsonObj = new JSONObject();
		StringBuffer errBuf = new StringBuffer();
		// Resolves epimSessionId with validateEpimSession, which also requires that session's user
		// id to equal userId. On success it delegates to the Bsession overload; a bad session
		// returns a FAIL object carrying the collected error text.
		Bsession bsession = validateEpimSession(epimSessionId, userId, errBuf);
		if(bsession == null) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("errmsg", errBuf.toString());
			logger.severe(errBuf.toString());
			return retJsonObj;
		}
		
		return importCustomCodesets(bsession, filePath, encoding, fileType, delimeter, textQualifier, 
				codeSetName, addFlag, updateFlag, deleteFlag, extraInfoMap);
		
	}

	public static JSONObject importCustomCodesets(Bsession bsession, 
			String filePath, 
			String encoding,
			String fileType, //-- csv
			String delimiter,
			String textQualifier,
			String codeSetName,			
			boolean addFlag, 
			boolean updateFlag, 
			boolean deleteFlag,
			HashMap extraInfoMap) throws Exception {
		
		// Entry point for CSV code set import, reporting in JSON: "status" OK or FAIL plus
		// "okmsg", "errmsg" or "jobId". Only fileType "csv", in any case, is accepted. With no
		// codeSetName, the file must have a CodeSetName column and is imported at once by
		// importMultiCodeSetsFromCsvFile. With a name, the existing set is imported either as a
		// background job (the default) or synchronously when extraInfoMap holds "async" = "0".
		JSONObject retJsonObj = new JSONObject();
		StringBuffer errBuf = new StringBuffer();

		if(bsession == null || bsession == null) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("errmsg", "Invalid session");
			logger.severe("Invalid session");
			return retJsonObj;
		}
			// A null or non-csv fileType goes to the invalid-file-type branch at the end.
			if((fileType != null) && (fileType.equalsIgnoreCase("csv"))){
				// Only the empty string is refused here. A null encoding continues, and the
				// readers fall back to ISO-8859-1 when Charset.forName rejects it.
				if(encoding != null && encoding.equals("")) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("errmsg", "The encoding is not provided.");
					logger.severe("The encoding is not provided.");
					return retJsonObj;
				}			
				if(codeSetName == null || codeSetName.equals("")){					
					try{
						StringBuffer errMsg = new StringBuffer();
						// errMsg collects the multi-set importer's messages and becomes the errmsg
						// on failure.
						if(importMultiCodeSetsFromCsvFile(bsession, filePath, encoding, fileType, delimiter, textQualifier, 
								addFlag, updateFlag, deleteFlag, extraInfoMap, errMsg)){
							retJsonObj.put("status", "OK");
							retJsonObj.put("okmsg", "Multi-CodeSets Update success.");
						}else{
							retJsonObj.put("status", "FAIL");
							retJsonObj.put("errmsg", errMsg.toString());
							logger.severe("Fail to import the Multi-CodeSets from the file: "+filePath);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						retJsonObj.put("status", "FAIL");
						retJsonObj.put("errmsg", "Fail to import the Multi-CodeSets from the file: "+filePath+" Error: "+ex.getMessage());
						logger.severe("Fail to import the Multi-CodeSets from the file: "+filePath+" Error: "+ex.getMessage());
						return retJsonObj;
					}
				}else{
					BcodeSet curCodeSet = null;					
					try{
						// A lookup that throws is treated like a missing code set: logged, then
						// reported as FAIL.
						curCodeSet = ProfileFacade.getInstance().getCodeSet(codeSetName, bsession);
					}catch(Exception ex){
						logger.severe(ex);
						logger.severe("Fail to load the CodeSet: " + codeSetName +" Exception: "+ex.getMessage());
					}
					if(curCodeSet == null){
						retJsonObj.put("status", "FAIL");
						retJsonObj.put("errmsg", "Fail to load the CodeSet: " + codeSetName);
						logger.severe("Fail to load the CodeSet: " + codeSetName);
						return retJsonObj;
					}
					
					boolean asyncFlag = true;
					// extraInfoMap must be non-null on this path. Any value other than "0",
					// including a missing key, keeps job mode.
					String asyncStr = (String)extraInfoMap.get("async");					
					if(asyncStr != null && asyncStr.equals("0")){
						asyncFlag= false;
					}
					
					if(asyncFlag){
						logger.fine("CodeSet import will be performed as a job. ");
						Long jobId = null;
						try{												
							// The job is created with the admin session from class initialization,
							// not the caller's session; if that login failed, null is passed.
							jobId = JobsFacade.getInstance().createCodeSetImportJob(curCodeSet, 
									filePath, 
									encoding,
									delimiter,
									addFlag, 
									updateFlag, 
									deleteFlag,
									getAdminBsession());
							if(jobId != null){
								retJsonObj.put("status", "OK");
								retJsonObj.put("okmsg", "CodeSetImport Job is successfully created.");
								retJsonObj.put("jobId", jobId);
							}else{
								retJsonObj.put("status", "FAIL");
								retJsonObj.put("errmsg", "Fail to createCodeSetImport Job for CodeSet: "+codeSetName);
								logger.severe("Fail to createCodeSetImport Job for the CodeSet: "+codeSetName);
							}							
						}catch(Exception ex){
							ex.printStackTrace();
							retJsonObj.put("status", "FAIL");
							retJsonObj.put("errmsg", "Fail to createCodeSetImportJob for CodeSet: "+codeSetName+" Error: "+ex.getMessage());
							logger.severe("Fail to createCodeSetImportJob for the CodeSet: "+codeSetName +" Error: "+ex.getMessage());
						}
					}else{
						try{
							// Reloaded by id with both flags false before the synchronous import,
							// which reads the set's type, levels and details.
							curCodeSet = ProfileFacade.getInstance().getCodeSet(curCodeSet.getCodeSetId(), bsession,false, false);
							StringBuffer errMsg = new StringBuffer();
							if(importCodeSetFromCsvFile(bsession, 
									filePath, 
									encoding,
									fileType, //-- csv
									delimiter,
									textQualifier,
									curCodeSet,
									addFlag, 
									updateFlag,
									deleteFlag, 
									extraInfoMap, 
									errMsg)){	
								retJsonObj.put("status", "OK");
								retJsonObj.put("okmsg", "Update success.");
							}else{
								retJsonObj.put("status", "FAIL");
								retJsonObj.put("errmsg", errMsg.toString());
								logger.severe("Fail to import the CodeSet: " + codeSetName);
							}
						}catch(Exception ex){
							ex.printStackTrace();
							retJsonObj.put("status", "FAIL");
							retJsonObj.put("errmsg", ex.getMessage());
							logger.severe("Fail to import the CodeSet: " + codeSetName);
							return retJsonObj;
						}
					}
				}
			}else{
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("errmsg", "Invalid file type: " + fileType);
				logger.severe("Invalid file type: " + fileType+" The supported file type: csv.");
			}
		
		return retJsonObj;
	}

	private static boolean importCodeSetFromCsvFile(Bsession bsession,
			String filePath, String encoding, String fileType,
			String delimiter, String textQualifier, BcodeSet codeSet,
			boolean addFlag, boolean updateFlag, boolean deleteFlag, HashMap extraInfoMap, StringBuffer errMsg) {

		// Imports one CSV file into an existing code set and saves everything with one
		// storeCodeSet call. It loads existing details by code and existing property values by
		// detail id, then reads the header. Each row creates a detail (addFlag), updates a
		// matching one (updateFlag), or is skipped. Existing codes absent from the file are then
		// marked for deletion (deleteFlag) or passed on unchanged. Returns false, with errMsg set,
		// when loading, reading or storing fails; rejected rows only add text to errMsg.
		long startTime = System.currentTimeMillis();

		OrderedHashMap<String, BcodeSetDetail> existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
		try {
			existDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(
					codeSet.getCodeSetId(), false, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}
		if (existDetailMap == null)
			existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();

		// get All property for the codeSet
		ArrayList<Bproperty> codeSetPropertyList = null;
		try {
			// Property definitions are optional: a failure here is only printed, and the import
			// continues with no property columns.
			codeSetPropertyList = (ArrayList<Bproperty>) PropertyFacade.getInstance()
					.getPropertyList("BcodeSet", codeSet.getCodeSetId(), "sequenceNum", true, true, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (codeSetPropertyList == null)
			codeSetPropertyList = new ArrayList<Bproperty>();

		// get All existing code set detail property values
		HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		// Indexed as detail id text, then property id text, then value: detail 501 with property 9
		// is under "501" then "9". Rows below re-key these as "PROP_9".
		if (codeSetPropertyList.size() > 0) {
			HashMap<String, BpropertyValue> propValMap = null;
			try {
				List<BpropertyValue> codeSetDetailPropertyValueList = PropertyFacade
						.getInstance().getPropertyValueList(
								codeSetPropertyList, "BcodeSetDetail",bsession);

				if (codeSetDetailPropertyValueList != null
						&& codeSetDetailPropertyValueList.size() > 0) {
					BpropertyValue propVal = null;
					String codeSetDetailId = "";
					for (Iterator iterator = codeSetDetailPropertyValueList.iterator(); iterator
							.hasNext();) {
						propVal = (BpropertyValue) iterator.next();
						codeSetDetailId = propVal.getObjectId().toString();
						propValMap = codeSetPropertyDetailCodeValuesMap
								.get(codeSetDetailId);
						if (propValMap == null) {
							propValMap = new HashMap<String, BpropertyValue>();
							codeSetPropertyDetailCodeValuesMap.put(
									codeSetDetailId, propValMap);
						}
						propValMap.put(propVal.getBproperty().getPropertyId()
								.toString(), propVal);
					}

				}
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}

		}

		HashMap<String, BcodeSetDetail> updatedDetailMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, BcodeSetDetail> removedDetailMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, HashMap<String, BpropertyValue>> propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>>();

		boolean isHierarchy = true;
		// A null or zero hierarchy indicator on the code set type means flat. Hierarchical sets
		// additionally require a Parent Code column.
		if (codeSet.getBcodeSetType().getHierarchyInd() == null
				|| codeSet.getBcodeSetType().getHierarchyInd().longValue() == 0)
			isHierarchy = false;

		String curDelimeter = delimiter;
		if (curDelimeter == null || curDelimeter.equals(""))
			curDelimeter = ",";

		String curTextQualifier = textQualifier;
		if (curTextQualifier == null || curTextQualifier.equals(""))
			curTextQualifier = "\"";

		CsvReader csvreader = null;
		Charset charset = null;		
		try
		{
			// An unknown or null encoding name falls back to ISO-8859-1 instead of failing the
			// import.
			charset = Charset.forName(encoding);
		}catch(Exception e) {
			charset = Charset.forName("ISO-8859-1");
		}	
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(filePath);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}
		csvreader = new CsvReader(fis, charset);
		// The delimiter is applied only when it is a single character; a longer string leaves the
		// reader's own delimiter in place.
		if (curDelimeter != null && curDelimeter.length() == 1)
			csvreader.setDelimiter(curDelimeter.charAt(0));
		// Only a one-character textQualifier supplied by the caller is applied to the reader.
		if (textQualifier != null && textQualifier.length() == 1)
			csvreader.setTextQualifier(textQualifier.charAt(0));

		String[] inputHeaders = null;
		try {
			csvreader.readHeaders();
			inputHeaders = csvreader.getHeaders();
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}

		// process header info
		HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();

		String colName = "";
		// Headers are matched ignoring case. A column that matches neither a fixed name nor a
		// property name is ignored, and property columns are stored under the property's own name.
		for (int i = 0; i < inputHeaders.length; i++) {
			colName = inputHeaders[i];
			System.err.println("colName = " + colName);
			if (colName == null)
				continue;

			if (colName.equalsIgnoreCase("Code")) {
				headerRowMap.put("Code", new Integer(i));
			} else if (colName.equalsIgnoreCase("Description")) {
				headerRowMap.put("Description", new Integer(i));
			} else if (colName.equalsIgnoreCase("Parent Code")) {
				headerRowMap.put("Parent Code", new Integer(i));
			} else if (colName.equalsIgnoreCase("Is_Nav Ind")) {
				headerRowMap.put("Is_Nav Ind", new Integer(i));
			} else if (colName.equalsIgnoreCase("isNavInd")) {
				headerRowMap.put("isNavInd", new Integer(i));
			} else if (colName.equalsIgnoreCase("Allow Assignmnet")) {
				headerRowMap.put("Allow Assignmnet", new Integer(i));
			} else if (colName.equalsIgnoreCase("Code Owner")) {
				headerRowMap.put("Code Owner", new Integer(i));
			} else if (colName.equalsIgnoreCase("User Group IND")) {
				headerRowMap.put("User Group IND", new Integer(i));
			} else if (colName.equalsIgnoreCase("Is Active")) {
				headerRowMap.put("Is Active", new Integer(i));
			} else if (colName.equalsIgnoreCase("ALL Languages")) {
				headerRowMap.put("ALL Languages", new Integer(i));
			} else if (colName.equalsIgnoreCase("Sequence")) {
				headerRowMap.put("Sequence", new Integer(i));
			} else if (codeSetPropertyList != null
					&& codeSetPropertyList.size() > 0) {

				for (Iterator iterator = codeSetPropertyList.iterator(); iterator
						.hasNext();) {
					Bproperty bproperty = (Bproperty) iterator.next();
					if (colName.equalsIgnoreCase(bproperty.getPropertyName())) {

						headerRowMap.put(bproperty.getPropertyName(),
								new Integer(i));
						break;
					}

				}

			}

		}

		boolean isFormatValid = false;
		// check whether the format meet the basic requirement
		if (isHierarchy) {
			// Code and Description are always required; Parent Code is also required for
			// hierarchical sets.
			if (headerRowMap.containsKey("Code")
					&& headerRowMap.containsKey("Parent Code")
					&& headerRowMap.containsKey("Description"))
				isFormatValid = true;
			if (!isFormatValid) {

				errMsg
						.append("File format is not valid, need at least code, description and parent code");
				logger
						.severe("File format is not valid, need at least code, description and parent code");
				csvreader.close();
				return false;
			}
		} else {
			if (headerRowMap.containsKey("Code")
					&& headerRowMap.containsKey("Description"))
				isFormatValid = true;
			if (!isFormatValid) {

				errMsg
						.append("File format is not valid, the code and description are required.");
				logger
						.severe("File format is not valid, the code and description are required.");
				csvreader.close();
				return false;
			}

		}

		// format is valid, process all data

		HashMap<String, BpropertyValue> propValMap = null;

		// New details get negative ids counting down from minus the current time, so with a start
		// of -1000 they get -1001, -1002 and so on. This keeps them apart from positive stored ids
		// while still letting them key the property map before saving.
		long newId = -System.currentTimeMillis();
		long row = 0;
		while (true) {
			try {

				// row counts data records from 1 and also serves as the default sequence number.
				if (csvreader.readRecord())
					row += 1;
				else
					break;

				boolean isValidRow = true;
				String code = csvreader.get("Code");

				String description = null;

				if (headerRowMap.containsKey("Description"))
					description = csvreader.get("Description");

				// A row is rejected only when both code and description are empty; a row with an
				// empty code but a description goes on with "" as its code.
				if((code==null ||code.length()==0) && (description==null || description.length()==0)){
					errMsg.append("The row " + row + " is invalid becuase it has no code and description.");
					logger.severe("The row " + row + " is invalid becuase it has no code and description.");
					continue;
				}
				// Existing details are looked up by exact code.
				BcodeSetDetail detail = existDetailMap.get(code);
				if (detail == null) {
					if (addFlag) {
						isValidRow = true;
						detail = new BcodeSetDetail();

						detail.setCodeSetDetailId(newId -= 1);
						detail.setCode(code);

						updatedDetailMap.put(detail.getCode(), detail);
					} else {
						isValidRow = false;
					}

				} else {
					// Existing rows are recorded in updatedDetailMap whatever updateFlag says,
					// which keeps them out of the deletion pass. A null reclock goes with rows
					// being rewritten; reclock 1 is the value also given below to stored details
					// that the import leaves unchanged.
					if (updateFlag) {
						isValidRow = true;
						detail.setReclock(null);
					} else {
						isValidRow = false;
						detail.setReclock(new Long(1));
					}
					updatedDetailMap.put(detail.getCode(), detail);

				}

				// Rows not allowed by addFlag or updateFlag stop here, so none of their columns
				// are applied.
				if (!isValidRow || detail == null)
					continue;

				// process for sequence, parentCode, navigation flag, allow
				// assignment, code owner, user group IND, Is active, all
				// languages...

				// set description
				if (description != null && description.length() > 0) {
					detail.setDescription(description);
				} else {
					// An empty description falls back to the code.
					detail.setDescription(code);
				}

				// set parent code
				if(headerRowMap.containsKey("Parent Code"))
				  detail.setParentCode(csvreader.get("Parent Code"));
				else
					detail.setParentCode(null);

				// set navInd
				String nav = "";
				// Starts from the stored flag, or 0 for a new detail, so a row without a usable
				// navigation cell keeps the old value.
				Long navInd = (detail.getNavigationElementInd() == null) ? new Long(
						0)
						: detail.getNavigationElementInd();

				if (headerRowMap.containsKey("Is_Nav Ind")) {
					nav = csvreader.get("Is_Nav Ind");
				}else if(headerRowMap.containsKey("isNavInd")){
					nav = csvreader.get("isNavInd");
				}

				// Recognized true values set 1; any other non-blank text, whether a recognized
				// false or not, sets 0.
				if (nav != null && nav.trim().length() > 0) {
					if (nav.equalsIgnoreCase("1") || nav.equalsIgnoreCase("true")
							|| nav.equalsIgnoreCase("yes") || nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")) {
						navInd = new Long(1);
					} else if (nav.equalsIgnoreCase("0") || nav.equalsIgnoreCase("false")
							|| nav.equalsIgnoreCase("no") || nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")) {
						navInd = new Long(0);
					} else {
						navInd = new Long(0);
					}

				}

				// set AllowAssignment; allowing assignment clears the navigation flag
				if (headerRowMap.containsKey("Allow Assignmnet")) {
					// Applied after the navigation column, so when both are present this one wins,
					// with the meaning inverted: "yes" gives 0, "no" gives 1, and unrecognized
					// text gives 0.
					nav = csvreader.get("Allow Assignmnet");

					if (nav != null && nav.trim().length() > 0) {
						if (nav.equalsIgnoreCase("1") || nav.equalsIgnoreCase("true")
								|| nav.equalsIgnoreCase("yes") || nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")) {
							navInd = new Long(0);
						} else if (nav.equalsIgnoreCase("0") || nav.equalsIgnoreCase("false")
								|| nav.equalsIgnoreCase("no") || nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")) {
							navInd = new Long(1);
						} else {
							navInd = new Long(0);
						}

					}

				}
				
				detail.setNavigationElementInd(navInd);


				String owner = detail.getOwner();

				// With the column present, a blank cell clears the owner; without the column, the
				// stored owner is kept.
				if (headerRowMap.containsKey("Code Owner")) {
					owner = csvreader.get("Code Owner");

					if (owner != null && owner.trim().length() > 0) {
						detail.setOwner(owner);
					} else {
						detail.setOwner(null);
					}

				} else {
					detail.setOwner(owner);
				}

				Long userOrGroup = detail.getUserGroupInd();

				if (headerRowMap.containsKey("User Group IND")) {
					String gn = csvreader.get("User Group IND");
					if (gn != null && gn.trim().length() > 0) {
						// "user"/"0" give 0 and "group"/"1" give 1, ignoring case. Other non-blank
						// text gives 0, and a blank cell keeps the stored value.
						if (gn.equalsIgnoreCase("user") || gn.equalsIgnoreCase("0")) {
							userOrGroup = new Long(0);
						} else if (gn.equalsIgnoreCase("group") || gn.equalsIgnoreCase("1")) {
							userOrGroup = new Long(1);
						} else {
							userOrGroup = new Long(0);
						}
					}
				}

				// With an owner set, a missing indicator defaults to 0; without an owner, the
				// value is stored as it is, possibly null.
				if (detail.getOwner() != null) {
					detail
							.setUserGroupInd((userOrGroup == null) ? new Long(
									0) : userOrGroup);

				} else {
					detail.setUserGroupInd(userOrGroup);
				}

				// New details default to active (1), and unrecognized non-blank text also gives 1.
				Long isActive = (detail.getIsActiveInd() == null) ? new Long(1)
						: detail.getIsActiveInd();

				if (headerRowMap.containsKey("Is Active")) {
					String act = csvreader.get("Is Active");
					if (act != null && act.trim().length() > 0) {
						if (act.equalsIgnoreCase("1") || act.equalsIgnoreCase("true")
								|| act.equalsIgnoreCase("yes") || act.equalsIgnoreCase("t")||act.equalsIgnoreCase("y")) {
							isActive = new Long(1);
						} else if (act.equalsIgnoreCase("0") || act.equalsIgnoreCase("false")
								|| act.equalsIgnoreCase("no") || act.equalsIgnoreCase("f")||act.equalsIgnoreCase("n")) {
							isActive = new Long(0);
						} else {
							isActive = new Long(1);
						}
					}
				}
				detail.setIsActiveInd(isActive);

				String allLanguages = null;
				if (headerRowMap.containsKey("ALL Languages"))
					allLanguages = csvreader.get("ALL Languages");
				// Only a non-empty cell replaces the stored value; a blank cell never clears it.
				if (allLanguages != null && !allLanguages.equals("")) {

					detail.setAllLanguages(allLanguages);
				}

				// set detail sequence
				Long seqNum = new Long(row);

				// A Sequence cell that does not parse as a long, a blank one included, falls back
				// to the row number, so the third data row gets 3.
				if (headerRowMap.containsKey("Sequence")) {
					try {
						seqNum = new Long(csvreader.get("Sequence"));
					} catch (NumberFormatException e) {
						seqNum = new Long(row);
					}

				}
                detail.setSequenceNum(seqNum);
				// Property values are staged per code and seeded once from the stored values,
				// re-keyed as "PROP_" plus the property id. Repeated rows for the same code
				// therefore keep editing the same map.
				propValMap = propDetailMap.get(code);
				if (propValMap == null) {
					propValMap = new HashMap<String, BpropertyValue>();

					HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap
							.get(detail.getCodeSetDetailId().toString());
					if (propIdValMap != null) {
						for (Map.Entry<String, BpropertyValue> e : propIdValMap
								.entrySet()) {
							propValMap.put("PROP_" + e.getKey(), e.getValue());
						}
					}
					
					propDetailMap.put(code, propValMap);
				}

				// set property valMap

				if (codeSetPropertyList != null) {

					for (Object obj : codeSetPropertyList) {
						Bproperty bproperty = (Bproperty) obj;

						if (headerRowMap
								.containsKey(bproperty.getPropertyName())) {
							String propVal = csvreader.get(bproperty
									.getPropertyName());
							// A stored value is updated in place; otherwise a new value is bound
							// to this detail's id, which is negative for new details.
							BpropertyValue propValObj = propValMap.get("PROP_"+ bproperty.getPropertyId());
							
							if (propValObj == null) 
								propValObj = new BpropertyValue(bproperty,
										"BcodeSetDetail",
										detail.getCodeSetDetailId(), propVal);
							
							propValObj.setPropertyValue(propVal);
							propValMap.put("PROP_"+ bproperty.getPropertyId(), propValObj);
						}

					}

				}
				// Stored again after the edits so the map holds the final object under its code
				// for the save step.
				updatedDetailMap.put(detail.getCode(), detail);

			} catch (Exception ex) {
				// Any exception in a row aborts the whole import before anything is stored.
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				csvreader.close();
				return false;

			}

		}

		csvreader.close();
		
		
		//store the changed code set info
		
		HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
		HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, String> modCodes = new HashMap<String, String>();
		
		String code = "";
		BcodeSetDetail csd = null;
		// With deleteFlag, every stored code absent from updatedDetailMap is marked "|D|E|L|" in
		// modCodes and kept out of the save list.
		if(deleteFlag){
			
			for (Iterator<String> itr = existDetailMap.keySet().iterator(); itr
			.hasNext();) {
			code = itr.next();
		
			csd = existDetailMap.get(code);
			
			if (!updatedDetailMap.containsKey(code)){
				// The objects which are not being selected will be deleted
				removedDetailMap.put(code, csd);
				modCodes.put(code, "|D|E|L|");
			}
			}
			
		}else{
			
			// Without deleteFlag, stored codes absent from the file are still handed to
			// storeCodeSet, with reclock 1 and their stored property values.
			ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
			
			for (Iterator<String> itr = existDetailMap.keySet().iterator(); itr
					.hasNext();) {
				code = itr.next();
			
				csd = existDetailMap.get(code);
				
				if (!updatedDetailMap.containsKey(code)){
					// The objects which are not being selected are kept unchanged
					csd.setReclock(new Long(1));
					detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
					detailMap.put(csd, detailCodePropAndRuleInfoList);
					tobeSavedDetailCodeToObjMap.put(code, csd);
					propValMap = propDetailMap.get(code);
	
					if (propValMap == null) {
						propValMap = new HashMap<String, BpropertyValue>();
	
						HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd.getCodeSetDetailId().toString());
						
						if (propIdValMap != null) {
							for (Map.Entry<String, BpropertyValue> e : propIdValMap
									.entrySet()) {
								propValMap.put("PROP_" + e.getKey(), e.getValue());
							}
							propDetailMap.put(code, propValMap);
						}
					}
				}
			}
		}
		
		
		ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
		//Store the the updated codeSetDetails
		for(Map.Entry<String, BcodeSetDetail> e: updatedDetailMap.entrySet()){
			
			// Every staged detail is saved, including existing ones skipped because updateFlag was
			// off, which carry reclock 1.
			if(e.getValue()!=null){
				detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
				if (removedDetailMap.containsKey(e.getValue().getCode()))
					continue;
				detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
			    tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(),e.getValue() );
			}
		}
		
		
		HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
		
		
		
		ArrayList<BpropertyValue> propvalList = null;
		// Property values are sent only for codes being saved, keyed by the detail id as text,
		// which is negative for new details.
		for(Map.Entry<String, HashMap<String, BpropertyValue>> e: propDetailMap.entrySet()){
			
		   csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
			
		   if(csd!=null){
			   propvalList = new ArrayList<BpropertyValue>();
			   if(e.getValue()!=null){
			    
			   for(Map.Entry<String, BpropertyValue> e1: e.getValue().entrySet()){
				       propvalList.add(e1.getValue());
			   }
			   }
			   detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList); 
		   }	   
		}
		
		try {	
			
			ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
			HashSet<BcodeSetAutoCreate> hs = new HashSet<BcodeSetAutoCreate>();
			// Hierarchical sets resend their sorted levels and current auto-create list; flat sets
			// send no levels and an empty auto-create set.
			if (isHierarchy) {
				
				codeSetLevelList = loadCodeSetLevelList(codeSet);
				List<BcodeSetAutoCreate> codeSetAutoCreateList = ProfileFacade.getInstance().getCodeSetAutoCreateList(codeSet, bsession);
				hs.addAll(codeSetAutoCreateList);
			}
			codeSet.setBcodeSetAutoCreates(hs);
	
			boolean skipCodeSetPropertyInfoUpdateFlag = true;
			
			// Details, their property values and the deletion marks all go to storage in this one
			// call, with the skip flag for code set property info set to true.
			codeSet = ProfileFacade.getInstance().storeCodeSet(codeSet, codeSetLevelList, skipCodeSetPropertyInfoUpdateFlag, 
					codeSetPropertyList, null, detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, bsession);
		
			long curTime = System.currentTimeMillis();
			logger.fine("custom codeSet import codeSet name = " + codeSet.getName() + " Ptime= " + (curTime - startTime));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}
		
		return true;


	}

	private static ArrayList<BcodeSetLevel> loadCodeSetLevelList(BcodeSet codeSet) {

		// Copies the set's levels into a list sorted by level number ascending, with null numbers
		// last. A lone level without a number is first given 1. Returns an empty list for a null
		// set or a set without levels.
		ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
		if ((codeSet != null) && (codeSet.getBcodeSetLevels() != null) && (codeSet.getBcodeSetLevels().size() > 0)) {
			codeSetLevelList.addAll(codeSet.getBcodeSetLevels());
		}

		if (codeSetLevelList.size() == 1) {
			// for the single level, set the level number by default to 1
			BcodeSetLevel curcodeSetLevel = codeSetLevelList.get(0);
			if (curcodeSetLevel.getLevelNum() == null)
				curcodeSetLevel.setLevelNum(new Long(1));
		}
		Collections.sort(codeSetLevelList,  new CodeSetLevelListLevelNumComparator(true));

		return codeSetLevelList;
	}

	private static Bsession validateEpimSession ( String epimSessionId, String userId, StringBuffer errBug ) {
		// Looks up a login session by numeric id and accepts it only when its user id, as text,
		// equals userId exactly: session 123 owned by user 45 passes with "45" but not with "045".
		// Failures append to errBug and return null; a non-numeric id fails in the parse and is
		// reported the same way.
		Bsession bs = null;
		try { bs = EPIMUtility.getLoginSessionById(new Long(epimSessionId));
		} catch ( Exception e ) {
			logger.severe(e);
			errBug.append( e.getMessage() );
		}
		if ( bs == null ) {
			logger.severe("Session does not exist, session id:"+epimSessionId);
			errBug.append(" Session does not exist, session id:"+epimSessionId);
	        return null;
        } else if ( ! bs.getBuser().getUserId().toString().equals( userId ) ) {
            logger.severe(" Session does not match user profile, session id:"+epimSessionId);
            errBug.append(" Session does not match user profile, session id:"+epimSessionId);
            return null;
        }
		return bs;
	}

	/*
	* Is used to compare the levels of the CodeSet level list. It sorts the levels by level number, in ascending or descending order
	*/
	private static class CodeSetLevelListLevelNumComparator implements Comparator<Object> {
		private boolean isSortOrderAscending = true;

		public CodeSetLevelListLevelNumComparator(boolean isAscending){
			isSortOrderAscending = isAscending;
		}

		/**
		 * Orders by level number with nulls last: (1,2) gives -1, (2,2) gives 0, (3,2) gives 1,
		 * (null,2) gives 1, and (2,null) and (null,null) give -1. An exception, such as an
		 * argument that is not a BcodeSetLevel, is swallowed and the result stays 1. Descending
		 * order negates the result, which puts nulls first.
		 */
		public int compare ( Object obj1, Object obj2 ){
			int retValue = 1;
			try {
				BcodeSetLevel BcodeSetLevel1 = (BcodeSetLevel)obj1;
				BcodeSetLevel BcodeSetLevel2 = (BcodeSetLevel)obj2;
				if (BcodeSetLevel1.getLevelNum() == null ||  BcodeSetLevel2.getLevelNum() == null) {
					if ( BcodeSetLevel2.getLevelNum() == null ) {
 						retValue = -1;
					}
				} else if (BcodeSetLevel1.getLevelNum().longValue() == BcodeSetLevel2.getLevelNum().longValue() ) {
					retValue = 0 ;
				} else if (BcodeSetLevel1.getLevelNum().longValue() < BcodeSetLevel2.getLevelNum().longValue() ) {
					retValue = -1 ;
				}
			} catch (Exception e) {}
			if (!isSortOrderAscending) {
				retValue = -retValue;
			}
			return retValue;
		}
	}

	// Encode the Cust TK header into a BASE64 String, encrypted with the server's secret key.
	public static String encodeCustTKHeader( String epimSessionId, String userId ){
		// Builds "sessionId_millis_userId", for example "123_" then the clock then "_45", and
		// returns it encoded with the server secret key. decodeCustTKHeader splits on '_' and
		// needs exactly three parts, so ids containing '_' cannot round-trip; the middle timestamp
		// is not checked when decoding. Encoding failures surface as IllegalStateException.
		String custTKHeader = epimSessionId + "_" + System.currentTimeMillis() + "_" + userId;
		try {
			return CryptoHelper.getInstance().encodeUsingSecretKey( custTKHeader );
		} catch ( Exception e ) {
			throw new IllegalStateException( e );
		}
	}

	// Decode the Cust TK header (decrypted with the server's secret key) into a Bsession Object.
	public static Bsession decodeCustTKHeader( String custTKStr, StringBuffer errBuf ){
		try {
			// URL-decodes, decrypts and splits the token, then checks the session id and user id
			// through validateEpimSession. Any problem returns null with a message in errBuf.
			// Example: "123_999_45" checks session 123 against user "45", while "123_999" fails
			// the three-part test.
			String val = CryptoHelper.getInstance().decodeUsingSecretKey( URLDecoder.decode( custTKStr, "UTF-8") );
			String valArr[] = val.split("_");
			if ( valArr.length != 3 ) {
				errBuf.append("Invalid user session.");
				logger.severe("Header custTK is invalid.");
				return null;
			}

			String epimSessionId = valArr[0];
			String userId = valArr[2];
			if ( epimSessionId == null || epimSessionId.equals("")){
				errBuf.append("Invalid user session.");
				logger.severe("Header custTK is invalid. Invalid user session.");
				return null;
			}
			if ( userId == null || userId.equals("")) {
				errBuf.append("Invalid user id.");
				logger.severe("Header custTK is invalid. Invalid user id.");
				return null;
			}
			Bsession bsession = validateEpimSession(epimSessionId, userId, errBuf );
			if ( bsession != null  ) {
				return bsession;
			} else {
				logger.severe( errBuf.toString() );
				return null;
			}

		} catch ( Exception ex) {
			ex.printStackTrace();
			errBuf.append( ex.getMessage() );
			return null;
		}
	}

	/**
	 *	Create code sets from CSV file then import details
	 *	Parameter:
	 *	@param	bsession the EPIM session
	 *	@param 	filePath the import csv file
	 *	@param	encoding the encoding of the csv file
	 *	@param	fileType the file type
	 *	@param	delimiter the delimiter
	 *	@param	textQualifier the textQualifier such as "
	 *	@param	addFlag true if user want to add detail
	 *	@param	updateFlag true if user want to update detail
	 *	@param	deleteFlag the delete flag passed on to updateCodeSet
	 *	@param	extraInfoMap extra import information
	 *	@param	errMsg the error message if having error
	 *	@return	true if successful
	 */
	@SuppressWarnings({ "unused", "rawtypes" })	
	private static boolean importMultiCodeSetsFromCsvFile(Bsession bsession, String filePath, 
			String encoding, String fileType, String delimiter, String textQualifier, 
			boolean addFlag, boolean updateFlag, boolean deleteFlag, HashMap extraInfoMap, StringBuffer errMsg) {
			// Imports a file holding several code sets, one per run of consecutive rows with the
			// same CodeSetName. When the name changes, the previous set is saved through
			// updateCodeSet, all per-set maps are cleared, and the next set is loaded, or created
			// in memory when it does not exist. Rows inside a set follow the column rules of
			// importCodeSetFromCsvFile. Returns false when the file, the header or a set lookup
			// fails, or when an updateCodeSet call returns false.
			BcodeSet codeSet = null;
						
			System.currentTimeMillis();
			OrderedHashMap<String, BcodeSetDetail> existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
			ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();			
			HashMap<String, BpropertyValue> propValMap = null;
			HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
			HashMap<String, BcodeSetDetail> updatedDetailMap = new HashMap<String, BcodeSetDetail>();
			HashMap<String, HashMap<String, BpropertyValue>> propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>>(); 
			
			// Unlike the single-set import, hierarchy is decided by the file: a Parent Code column
			// makes every set in the file hierarchical.
			boolean isHierarchy = false;
			String curDelimiter = delimiter;
			if(curDelimiter == null || curDelimiter.equals("")){
				curDelimiter = ",";
			}
			String curTextQualifier = textQualifier;
			if(curTextQualifier == null || curTextQualifier.equals("")){
				curTextQualifier = "\"";
			}
			CsvReader csvreader = null;		
			
			Charset charset = null;
			try {
				charset = Charset.forName(encoding);
			}
			catch (Exception e) {
				charset = Charset.forName("ISO-8859-1");
			}
					
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filePath);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				return false;
			}
			csvreader = new CsvReader(fis, charset);
		
			if(curDelimiter != null && curDelimiter.length() == 1){
				csvreader.setDelimiter(curDelimiter.charAt(0));
			}
			if (textQualifier != null && textQualifier.length() == 1) {
				csvreader.setTextQualifier(textQualifier.charAt(0));
			}
			String[] inputHeaders = null;
			try{
				csvreader.readHeaders();
				inputHeaders = csvreader.getHeaders();
			}
			catch(Exception ex){
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				try {
					if (csvreader != null) {
						csvreader.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
			
			boolean hasCodeSetNameFlag = false; 
			HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();
			String colName = "";
			for(int i=0; i<inputHeaders.length; i++){
				colName = inputHeaders[i];
				if(colName == null){
					continue;
				} 
				else if (colName.equalsIgnoreCase("CodeSetName")) {
					headerRowMap.put("CodeSetName", new Integer(i));
					hasCodeSetNameFlag = true;
				}
				else if (colName.equalsIgnoreCase("Code")) {
					headerRowMap.put("Code", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Description")) {
					headerRowMap.put("Description", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Parent Code")) {
					isHierarchy = true;
					headerRowMap.put("Parent Code", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Is_Nav Ind")) {
					headerRowMap.put("Is_Nav Ind", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("isNavInd")) {
					headerRowMap.put("isNavInd", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Allow Assignmnet")) {
					headerRowMap.put("Allow Assignmnet", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Code Owner")) {
					headerRowMap.put("Code Owner", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("User Group IND")) {
					headerRowMap.put("User Group IND", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Is Active")) {
					headerRowMap.put("Is Active", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("ALL Languages")) {
					headerRowMap.put("ALL Languages", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Sequence")) {
					headerRowMap.put("Sequence", new Integer(i));
				}
				else{
					// Any other column is kept under its own header text, so property columns are
					// later matched by their exact, case-sensitive property name.
					headerRowMap.put(colName, new Integer(i));
				}
			}
			if(!hasCodeSetNameFlag){
				errMsg.append("File format is not valid, need the column: CodeSetName");
				logger.severe("File format is not valid, need the column: CodeSetName");
				csvreader.close();
				return false;
			}					
			if(isHierarchy) {
				boolean isFormatValid = false;
				if(headerRowMap.containsKey("Code") && 
						headerRowMap.containsKey("Parent Code") && 
							headerRowMap.containsKey("Description")){
					isFormatValid = true;
				}

				if(!isFormatValid){
					errMsg.append("File format is not valid, need at least code, description and parent code");
					logger.severe("File format is not valid, need at least code, description and parent code");					
					csvreader.close();
					return false;
				}
			}
			else {
				boolean isFormatValid = false;						
				if(headerRowMap.containsKey("Code") && 
						headerRowMap.containsKey("Description")){
					isFormatValid = true;
				}
				if(!isFormatValid){
					errMsg.append("File format is not valid, need at least code, description");
					logger.severe("File format is not valid, need at least code, description");					
					csvreader.close();
					return false;
				}
			}
			
			// The same countdown of negative ids serves both new code sets and new details.
			long newId = -System.currentTimeMillis();
			long row = 0;
			
			String nav = "";
			Long navInd = null;
			String code = "";
			String description = "";
			String codeSetName = "";
			String curCodeSetName = "";
			boolean needLoadNextCodeSetFlag = false;
			boolean needSaveCurCodeSetFalg = false;
			BcodeSetDetail detail = null;
			boolean isValidRow = true;
			
			String owner = "";
			Long userOrGroup = null;
			Long isActive = null;
			String allLanguages = "";
			Long seqNum = null;
			boolean saveFailed = false;
			
			try{						
				while(csvreader.readRecord()){
					row++;
					isValidRow = true;
					codeSetName = csvreader.get("CodeSetName");
					// Rows without a code set name are skipped without any message.
					if(codeSetName == null || codeSetName.equals("")){
						continue;
					}
	
					// Three cases: the first named row loads its set, the same name continues, and
					// a new name saves the current set and loads the next. With names A, A, B, A,
					// set A is saved at row 3, B at row 4, and A is loaded again and saved a
					// second time after the last row.
					if(curCodeSetName.equals("")){
						curCodeSetName = codeSetName;
						needSaveCurCodeSetFalg = false;
						needLoadNextCodeSetFlag = true;
					} else if(codeSetName.equals(curCodeSetName)){
							needSaveCurCodeSetFalg = false;
							needLoadNextCodeSetFlag = false;
						}
						else{
							curCodeSetName = codeSetName;
							needSaveCurCodeSetFalg = true;
							needLoadNextCodeSetFlag = true;
						}
			
						if (needSaveCurCodeSetFalg) 
						{
							// A failed save is recorded. The import goes on with the next code
							// set and then returns false.
							try{
								// A save that returns false sets saveFailed; a save that throws is
								// only printed and leaves saveFailed unchanged.
								saveFailed |= !updateCodeSet(codeSet, codeSetPropertyList, 
										existDetailMap, updatedDetailMap,					
										codeSetPropertyDetailCodeValuesMap, propDetailMap,
										deleteFlag, errMsg, bsession);										
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
										
						// All per-set state is cleared before loading, so data from the previous
						// set never reaches the next one.
						if (needLoadNextCodeSetFlag){
							codeSet = null;		
							codeSetPropertyList.clear();
							existDetailMap.clear();
							updatedDetailMap.clear();
							codeSetPropertyDetailCodeValuesMap.clear();
							propDetailMap.clear();
							
							//call facade to get codeset
							try{	
								codeSet = ProfileFacade.getInstance().getCodeSet(curCodeSetName, bsession);
							}
							catch(Exception ex){
								codeSet = null;
								ex.printStackTrace();
								errMsg.append(ex.getMessage());
								csvreader.close();
								return false;
							}
							
							// A missing set is created in memory with a negative id, which
							// updateCodeSet recognizes as new. A Parent Code column gives it path
							// code 1 and '.' as delimiter, which updateCodeSet reads as
							// hierarchical.
							if (codeSet == null) {
								codeSet = new BcodeSet();
								codeSet.setName(curCodeSetName);
								codeSet.setDescription("Created by custom import at " + new Date().toString());
								codeSet.setCodeSetId(new Long(newId));
								newId--;
								if(headerRowMap.containsKey("Parent Code")){
									codeSet.setPathCode(new Long(1));
									codeSet.setDelimiter(".");
								}
								logger.fine("curCodeSetName = " + curCodeSetName + " Created by custom import at " 
											+ new Date().toString());
							}
							else {
								//call facade to get all codeset details if have
								codeSet = ProfileFacade.getInstance().getCodeSet(codeSet.getCodeSetId(), bsession, false, false);
								try{	
									existDetailMap =  ProfileFacade.getInstance().getCodeSetDetailMap(
											codeSet.getCodeSetId(),false, bsession);
								}
								catch(Exception ex){
									ex.printStackTrace();
									errMsg.append(ex.getMessage());
									csvreader.close();
									return false;
								}
								if (existDetailMap == null) {
									existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
								}
								// Property loading failures are printed, and the set is imported
								// without properties.
								try {
									codeSetPropertyList = (ArrayList<Bproperty>)PropertyFacade.getInstance().getPropertyList(
											"BcodeSet", codeSet.getCodeSetId(), "sequenceNum", true, true, bsession);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
								if (codeSetPropertyList == null) {
									codeSetPropertyList = new ArrayList<Bproperty>();
								}
								if (codeSetPropertyList.size() > 0) {
									propValMap = null;																			
									try {
										List<BpropertyValue> codeSetDetailPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(
												codeSetPropertyList, "BcodeSetDetail", bsession);
										if ((codeSetDetailPropertyValueList != null) && (codeSetDetailPropertyValueList.size() > 0)) {
											Iterator<BpropertyValue> iterator = codeSetDetailPropertyValueList.iterator();
											BpropertyValue propVal = null;
											String codeSetDetailId = "";
											while (iterator.hasNext()) {
												propVal = iterator.next();
												codeSetDetailId = propVal.getObjectId().toString();
												propValMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetailId);
												if (propValMap == null) {
													propValMap = new HashMap<String, BpropertyValue>();
													codeSetPropertyDetailCodeValuesMap.put(codeSetDetailId, propValMap);
												}
												propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
											}
										}
									}									
									catch (Exception ex1) {
										ex1.printStackTrace();
									}
								}
							}
						}
						
						// From here each row follows the single-set rules: add or update by flag,
						// description falling back to code, navigation and inverted
						// allow-assignment flags, owner, user or group, active, languages,
						// sequence and property values.
						code = csvreader.get("Code");
						description = null;
						
						if (headerRowMap.containsKey("Description")) {
							description = csvreader.get("Description");
						}
						if ((code == null || code.length() == 0) &&
								(description == null || description.length() == 0)) {
							errMsg.append("The row " + row + " is invalid becuase it has no code and description.");
							logger.severe("The row " + row + " is invalid becuase it has no code and description.");
							continue;
						}
						detail = existDetailMap.get(code);
						if (detail == null) {
							if(addFlag){
								isValidRow = true;
								detail = new BcodeSetDetail();
								detail.setCodeSetDetailId(newId -= 1);
								detail.setCode(code);
								updatedDetailMap.put(detail.getCode(), detail);
							} else{
								isValidRow = false;
							}						
						} else {
							if (updateFlag) {
								isValidRow = true;
								detail.setReclock(null);
							} else {
								isValidRow = false;
								detail.setReclock(new Long(1));
							}
							updatedDetailMap.put(detail.getCode(), detail);
						}						
						if(isValidRow && detail != null){
							if (description != null && description.length() > 0) {
								detail.setDescription(description);
							}
							else{
								detail.setDescription(code);
							}							
							
							if (headerRowMap.containsKey("Parent Code")) {								
								detail.setParentCode(csvreader.get("Parent Code"));
							}
							else{
								detail.setParentCode(null);
							}
								
							navInd = detail.getNavigationElementInd()==null ? new Long(0) : detail.getNavigationElementInd();
							nav = "";
							if(headerRowMap.containsKey("Is_Nav Ind")){
								 nav = csvreader.get("Is_Nav Ind");
							}
							else if(headerRowMap.containsKey("isNavInd")){
								 nav = csvreader.get("isNavInd");
							}
	
							if(nav != null && nav.trim().length() > 0){
								if(nav.equalsIgnoreCase("1") || 
										nav.equalsIgnoreCase("true") || 
											nav.equalsIgnoreCase("yes") ||
											nav.equalsIgnoreCase("t") ||
											nav.equalsIgnoreCase("y")){
									navInd = new Long(1);										
								}
								else if(nav.equalsIgnoreCase("0") || 
											nav.equalsIgnoreCase("false") ||
												nav.equalsIgnoreCase("no") ||
												nav.equalsIgnoreCase("f") ||
												nav.equalsIgnoreCase("n")){
										navInd = new Long(0);
								} else { 
									navInd = new Long(0);
								}
							}
	
							if (headerRowMap.containsKey("Allow Assignmnet")) {
								nav = csvreader.get("Allow Assignmnet");
								
								if(nav != null && nav.trim().length() > 0){
									if(nav.equalsIgnoreCase("1") || 
											nav.equalsIgnoreCase("true") || 
												nav.equalsIgnoreCase("yes") ||
												nav.equalsIgnoreCase("t") ||
												nav.equalsIgnoreCase("y")){
										navInd = new Long(0);										
									} else if(nav.equalsIgnoreCase("0") || 
												nav.equalsIgnoreCase("false") ||
													nav.equalsIgnoreCase("no") ||
													nav.equalsIgnoreCase("f") ||
													nav.equalsIgnoreCase("n")){
											navInd = new Long(1);
									} else { 
										navInd = new Long(0);
									}
								}
							}
							
							detail.setNavigationElementInd(navInd);
														
							owner = detail.getOwner();
							if (headerRowMap.containsKey("Code Owner")) {
								owner = csvreader.get("Code Owner");
								if (owner != null && owner.trim().length()  > 0) {
									detail.setOwner(owner);
								}
								else {
									detail.setOwner(null);
								}
							}									
							else {
								detail.setOwner(owner);
							}
							
							userOrGroup = detail.getUserGroupInd();
							if (headerRowMap.containsKey("User Group IND")) {
								String gn = csvreader.get("User Group IND");
								if (gn != null && gn.trim().length() > 0) {
									if(gn.equalsIgnoreCase("User") || gn.equalsIgnoreCase("0")){
										userOrGroup = new Long(0);
									} else if(gn.equalsIgnoreCase("Group") || gn.equalsIgnoreCase("1")){
											userOrGroup = new Long(1);
										}
										else{
											userOrGroup = new Long(0);
									}
								}
							}
							
							if (detail.getOwner() != null) {
								detail.setUserGroupInd(userOrGroup==null ? new Long(0) : userOrGroup);
							}
							else {
								detail.setUserGroupInd(userOrGroup);
							}
							
							isActive = detail.getIsActiveInd()==null ? new Long(1) : detail.getIsActiveInd();
							if (headerRowMap.containsKey("Is Active")) {
								String act = csvreader.get("Is Active");
								if(act != null && act.trim().length() > 0){
									if(act.equalsIgnoreCase("1") || 
											act.equalsIgnoreCase("true") || 
												act.equalsIgnoreCase("yes") ||
												act.equalsIgnoreCase("t") ||
												act.equalsIgnoreCase("y")){
										isActive = new Long(1);										
									}
									else if(act.equalsIgnoreCase("0") || 
												act.equalsIgnoreCase("false") ||
													act.equalsIgnoreCase("no") ||
													act.equalsIgnoreCase("f") ||
													act.equalsIgnoreCase("n")){
											isActive = new Long(0);
									} else { 
										isActive = new Long(1);
									}
								}
							}
							
							detail.setIsActiveInd(isActive);
														
							allLanguages = null;
							if (headerRowMap.containsKey("ALL Languages")) {
								allLanguages = csvreader.get("ALL Languages");
							}
							if (allLanguages != null && !allLanguages.equals("")) {
								detail.setAllLanguages(allLanguages);
							}
											
							seqNum = new Long(row);
							if (headerRowMap.containsKey("Sequence")) {
								try{
									seqNum = new Long(csvreader.get("Sequence"));
								}
								catch(NumberFormatException e){
									seqNum = new Long(row);
								}
							}
							detail.setSequenceNum(seqNum);
							
							propValMap = propDetailMap.get(code);
							if (propValMap == null) {
								propValMap = new HashMap<String, BpropertyValue>();
								HashMap<String, BpropertyValue> propIdValMap = 
									codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
								if (propIdValMap != null) {
									Iterator<Map.Entry<String, BpropertyValue>> itr = propIdValMap.entrySet().iterator();
									while (itr.hasNext()) {
										Map.Entry<String, BpropertyValue> e = itr.next();	
										propValMap.put("PROP_" + e.getKey(), e.getValue());
									}
								}
								propDetailMap.put(code, propValMap);
							}
							
							if ((codeSetPropertyList != null) &&
								   (codeSetPropertyList.size() > 0)) {
								for (Bproperty bproperty : codeSetPropertyList) {
									if (headerRowMap.containsKey(bproperty.getPropertyName())) {
										String propVal = csvreader.get(bproperty.getPropertyName());
										BpropertyValue propValObj = propValMap.get("PROP_" + bproperty.getPropertyId());
										if (propValObj == null) {
											propValObj = new BpropertyValue(bproperty, "BcodeSetDetail", 
																		   detail.getCodeSetDetailId(), propVal);
										}
										propValObj.setPropertyValue(propVal);
										propValMap.put("PROP_" + bproperty.getPropertyId(), propValObj);										
									}
								}
							}							
							updatedDetailMap.put(detail.getCode(), detail);
						}
					}		
				// Saves the set still in progress at the end of the file; codeSet is null only
				// when no row had a code set name.
				try{
					saveFailed |= codeSet != null && !updateCodeSet(codeSet, codeSetPropertyList, 
								  existDetailMap, updatedDetailMap,					
								  codeSetPropertyDetailCodeValuesMap, propDetailMap,
								  deleteFlag, errMsg, bsession);					
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			
				csvreader.close();
			}		
			catch(Exception ex){
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				csvreader.close();
				return false;
			}
	
			try {
				if (csvreader != null) {
					csvreader.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Returns true even when rows were rejected, so errMsg may still hold messages. A
			// failed save returns false.
			return !saveFailed;
		}

    /**
     * Saves one imported code set from the maps built by importMultiCodeSetsFromCsvFile. Existing
     * codes missing from updatedDetailMap are marked for deletion or kept with reclock 1,
     * depending on deleteFlag. A set with a negative id is new: its id is cleared and it gets type
     * "Custom Imported Hierarchy" with seven levels when its path code is non-zero, otherwise
     * "Custom Imported CodeSets", each type created if missing. Returns false, with errMsg set,
     * when storing fails.
     */
    private static boolean updateCodeSet(BcodeSet codeSet, ArrayList<Bproperty> codeSetPropertyList,
            HashMap<String, BcodeSetDetail> existDetailMap, HashMap<String, BcodeSetDetail> updatedDetailMap,
            HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap,
            HashMap<String, HashMap<String, BpropertyValue>> propDetailMap, boolean deleteFlag, StringBuffer errMsg,
            Bsession bsession) {
        long startTime = System.currentTimeMillis();
        HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
        HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
        HashMap<String, BcodeSetDetail> removedDetailMap = new HashMap<String, BcodeSetDetail>();
        HashMap<String, String> modCodes = new HashMap<String, String>();
        HashMap<String, BpropertyValue> propValMap = null;
        String code = "";
        BcodeSetDetail csd = null;
        if (deleteFlag) {
            for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
                code = iterator.next();
                csd = existDetailMap.get(code);
                if (!updatedDetailMap.containsKey(code)) {
                    removedDetailMap.put(code, csd);
                    // mark Code for delete
                    modCodes.put(code, "|D|E|L|");
                }
            // end of if
            }
        } else {
            ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
            for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
                code = iterator.next();
                csd = existDetailMap.get(code);
                if (!updatedDetailMap.containsKey(code)) {
                    csd.setReclock(new Long(1l));
                    detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
                    detailMap.put(csd, detailCodePropAndRuleInfoList);
                    tobeSavedDetailCodeToObjMap.put(code, csd);
                    propValMap = propDetailMap.get(code);
                    if (propValMap == null) {
                        propValMap = new HashMap<String, BpropertyValue>();
                        HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd
                                .getCodeSetDetailId().toString());
                        if (propIdValMap != null) {
                            for (Map.Entry<String, BpropertyValue> e : propIdValMap.entrySet()) {
                                propValMap.put("PROP_" + e.getKey(), e.getValue());
                            }
                            propDetailMap.put(code, propValMap);
                        }
                    }
                } // end of if(!updatedDetailMap.containsKey(code)){
            } // end of for(Iterator<String> iterator =
            // existDetailMap.keySet().iterator();iterator.hasNext();){
        } // end of if(deleteFlag){
        // Every staged detail is saved, including existing ones that updateFlag skipped, which
        // carry reclock 1.
        for (Map.Entry<String, BcodeSetDetail> e : updatedDetailMap.entrySet()) {
            // to make sure codeSetDetail and its properties get updated
            if (e.getValue() != null) {
                ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
                if (!removedDetailMap.containsKey(e.getValue().getCode())) {
                    detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
                    tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(), e.getValue());
                }
            } // end of if(e.getValue()!=null){
        } // end of Map.Entry<String,BcodeSetDetail> e
        // all complete codeSet record data record can be saved into database
        HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
        // Property values are sent only for codes in the save list, keyed by detail id as text;
        // new details use their negative ids.
        for (Map.Entry<String, HashMap<String, BpropertyValue>> e : propDetailMap.entrySet()) {
            csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
            if (csd != null) {
                ArrayList<BpropertyValue> propvalList = new ArrayList<BpropertyValue>();
                if (e.getValue() != null) {
                    for (Map.Entry<String, BpropertyValue> e1 : e.getValue().entrySet()) {
                        propvalList.add(e1.getValue());
                    }
                } // end of if(e.getValue()!=null){
                detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList);
            }
        } // end of saving value
        try {
            ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
            // Only sets created in memory by the importer have negative ids; for them the id is
            // cleared before storing.
            if (codeSet.getCodeSetId() < 0) {
                codeSet.setCodeSetId(null);
                // a path code makes this a hierarchy code set
                if (codeSet.getPathCode() != null && codeSet.getPathCode() != 0) {
                    String codeSetHierTypeName = "Custom Imported Hierarchy";
                    try {
                        BcodeSetType codeSetType = ProfileFacade.getInstance().getCodeSetType(codeSetHierTypeName,
                                bsession);
                        if (codeSetType == null) {
                            // no such codeset
                            codeSetType = new BcodeSetType();
                            codeSetType.setHierarchyInd(new Long(1l));
                            codeSetType.setName(codeSetHierTypeName);
                            codeSetType.setDescription(codeSetHierTypeName);
                            codeSetType = ProfileFacade.getInstance().storeCodeSetType(codeSetType, bsession);
                        }
                        codeSet.setBcodeSetType(codeSetType);
                        // Seven levels named Level_1 to Level_7, without level numbers, are
                        // created for every new hierarchical set, whatever depth the file uses.
                        int levelCount = 7;
                        BcodeSetLevel newLevel = new BcodeSetLevel();
                        for (int i = 1; i <= levelCount; i++) {
                            newLevel = new BcodeSetLevel();
                            newLevel.setLevelName("Level_" + String.valueOf(i));
                            codeSetLevelList.add(newLevel);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    String codeSetTypeName = "Custom Imported CodeSets";
                    try {
                        BcodeSetType codeSetType = ProfileFacade.getInstance().getCodeSetType(codeSetTypeName,
                                bsession);
                        if (codeSetType == null) {
                            // no such codeset
                            codeSetType = new BcodeSetType();
                            codeSetType.setHierarchyInd(new Long(0l));
                            codeSetType.setName(codeSetTypeName);
                            codeSetType.setDescription(codeSetTypeName);
                            codeSetType = ProfileFacade.getInstance().storeCodeSetType(codeSetType, bsession);
                        }
                        codeSet.setBcodeSetType(codeSetType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } // end of if(codeSet.getCodeSetId()<0){
            HashSet<BcodeSetAutoCreate> hs = new HashSet<BcodeSetAutoCreate>();
            // The cleared id of a new set fails this test, so only existing sets resend their
            // levels and auto-create entries.
            if (codeSet.getCodeSetId() != null && codeSet.getCodeSetId() > 0) {
                if (codeSet.getBcodeSetType().getHierarchyInd() != null
                        && codeSet.getBcodeSetType().getHierarchyInd().longValue() != 0l) {
                    // Need to update level info
                    codeSetLevelList = loadCodeSetLevelList(codeSet);
                    List<BcodeSetAutoCreate> codeSetAutoCreateList = ProfileFacade.getInstance()
                            .getCodeSetAutoCreateList(codeSet, bsession);
                    hs.addAll(codeSetAutoCreateList);
                }
                codeSet.setBcodeSetAutoCreates(hs);
            }
            boolean skipCodeSetPropertyInfoUpdateFlag = true;
            // The level list is non-empty only for new or existing hierarchical sets; flat sets
            // store with an empty list.
            codeSet = ProfileFacade.getInstance().storeCodeSet(codeSet, codeSetLevelList,
                    skipCodeSetPropertyInfoUpdateFlag, codeSetPropertyList, null,
                    detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, bsession);
            long curTime = System.currentTimeMillis();
            logger.fine("custom codeSet import codeSet name = " + codeSet.getName() + " Ptime= " + (curTime - startTime));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg.append(ex.getMessage());
            return false;
        }
    }

    /**
     * <pre>
     *  Section - Exporting
     * </pre>
     **/
    public static JSONObject exportRepoRecordsBySavedSetId(Bsession bsession, String repoName, String userPrefName,
            String savedSetId, boolean includeItemIdFlag) {
        // Queues a CSV export of a saved set and reports the new job id in JSON; no export happens
        // here. The job and its history row are stored together with status new and queued. The
        // file name is "Record_" plus the saved set id and the current milliseconds with no
        // separator, so id 77 gives "Record_77" followed by the digits. With no preference of the
        // given name, projection flag 1|2, that is 3, is sent instead.
        JSONObject retJsonObj = new JSONObject();
        try {
            MasterRepositoryObject masterDetailObject = getMasterRepositoryObjectByName(repoName, bsession);
            BuserPreference bUserPreference = UserPreferenceFacade.getInstance().getUserPreference(userPrefName,
                    masterDetailObject.getMasterRepository().getRepositoryId(), 0, bsession);
            Bjob job = new Bjob();
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            job.setBmasterRepository(masterDetailObject.getMasterRepository());
            job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
            job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_EXPORT));
            job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
            job.setAutoExecuteInd(new Long(0L));
            job.setUserId(bsession.getBuser().getUserId());
            job.setBatchInd(new Long(1L));
            job.setStartTime(ts);
            job.setTransmitFileInd(null);
            String fileName = "Record_" + savedSetId.toString() + System.currentTimeMillis();
            // create XML string for file name, user preference or projection,
            // saved set, encoding and file format
            try {
                JobXmlObj jobXmlObj = new JobXmlObj();
                jobXmlObj.setFileName(fileName);
                HashMap<String, Object> dataHash = new HashMap<String, Object>();
                if (bUserPreference != null) {
                    jobXmlObj.setUserPreferenceId(bUserPreference.getUserPreferenceId());
                } else {
                    dataHash.put("_PROJECTION_FLAG", new Long(1|2));
                }
                jobXmlObj.setSavedSetId(new Long(savedSetId));
                String defEncodingName = "UTF-8";
                int defEncodingId = 1;
                // The encoding id is the index of "UTF-8" in the ordered encoding list, or 1 when
                // the list does not contain it.
                for (int i = 0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
                    if (defEncodingName.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
                        defEncodingId = i;
                        break;
                    }
                }
                dataHash.put("_ENCODING", String.valueOf(defEncodingId));
                dataHash.put("_FILE_FORMAT", "csv");
                dataHash.put("_EXCLUDE_LINKS", "0");
                dataHash.put("_SEPARATE_DYN_ATTRS", "0");
                jobXmlObj.setDataHash(dataHash);
                job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
            } catch (Exception e) {
                // If building the XML fails, the job is still stored, with empty additional data.
                job.setAdditionalXmlData(new String());
            } // end of try
            BjobHistory exportHistory = new BjobHistory();
            exportHistory.setBmasterRepository(masterDetailObject.getMasterRepository());
            exportHistory.setJobDate(ts);
            exportHistory.setUserLogin(bsession.getBuser().getLogin());
            exportHistory.setUserId(bsession.getBuser().getUserId());
            exportHistory.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
            exportHistory.setLogfile(" ");
            exportHistory.setFilename(fileName);
            exportHistory.setProcessingCount(new Long(0L));
            exportHistory.setTotalItems(new Long(0L));
            exportHistory.setNumItemErrors(new Long(0L));
            // History rows carry job type code "12", while the job itself uses
            // JOB_TYPE_CODE_EXPORT; makeExportRecodesToFileJob writes the same pair.
            exportHistory.setJobTypeCode(Integer.toString(12));
            Bjob theJob = JobsFacade.getInstance().storeJobAndExportHistory(job, exportHistory, bsession);
            // A null job, a null id, or an id of zero or less all count as failure.
            if (theJob == null || theJob.getJobId() == null || theJob.getJobId() <= 0) {
                retJsonObj.put("status", "FAIL");
                retJsonObj.put("msg", "Fail to exportRepoRecordsBySavedSetId - " + savedSetId);
                return retJsonObj;
            } else {
                /** job is created for export **/
                retJsonObj.put("status", "OK");
                retJsonObj.put("jobId", theJob.getJobId().toString());
                retJsonObj.put("msg", "Created export job");
                return retJsonObj;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retJsonObj.put("status", "FAIL");
            retJsonObj.put("msg", "Fail to exportRepoRecordsBySavedSetId. Error message is " + ex.getMessage());
            logger.severe("Fail to exportRepoRecordsBySavedSetId:" + savedSetId);
            return retJsonObj;
        }
    }

    public static JSONObject getRepoRecodesJsonDataByItemIds(Bsession bsession, String repoName, String userPrefName,
            String itemIds, boolean includeItemIdFlag) {
        // Returns the listed items as a JSON table. "headerList" is ItemId followed by the display
        // attribute names of the named user preference. Each "rowList" entry is the item id
        // followed by those attributes' values, with "" for missing ones. itemIds "21,345" with a
        // preference showing Size gives headers [ItemId, Size] and rows such as ["21","XL"]. A
        // missing preference or a bad id ends in the FAIL branch.
        JSONObject retJsonObj = new JSONObject();
        try {
            MasterRepositoryObject masterDetailObject = getMasterRepositoryObjectByName(repoName, bsession);
            BuserPreference bUserPreference = UserPreferenceFacade.getInstance().getUserPreference(userPrefName,
                    masterDetailObject.getMasterRepository().getRepositoryId(), 0, bsession);
            if (bUserPreference != null && bUserPreference.getBuserPrefLevels() != null) {
                bUserPreference.setUsageInd(1);
            }
            // load bUserPreference detail
            bUserPreference = UserPreferenceFacade.getInstance().getUserPreference(
                    bUserPreference.getUserPreferenceId(), bsession);
            // The preference is reloaded by id to get its display attributes, and their iteration
            // order sets the column order.
            Iterator<BuserPrefDisplayAttr> iter = bUserPreference.getBuserPrefDisplayAttrs().iterator();
            BuserPrefDisplayAttr displayAttr = null;
            String attrName = "";
            ArrayList<String> displayAttrList = new ArrayList<String>();
            JSONArray headerList = new JSONArray();
            headerList.put("ItemId");
            while (iter.hasNext()) {
                displayAttr = iter.next();
                attrName = displayAttr.getBformatAttr().getName();
                displayAttrList.add(attrName);
                headerList.put(attrName);
            }
            // row List contains array of array json objects
            JSONArray rowList = new JSONArray();
            JSONArray cellList = new JSONArray();
            ArrayList<Long> itemIdList = new ArrayList<Long>();
            // Ids are split on commas without trimming, so "21, 345" fails when " 345" is parsed.
            String[] idArr = itemIds.split(",");
            for (int i = 0; i < idArr.length; i++)
                itemIdList.add(new Long(idArr[i]));
            boolean includeAllDynamicAttr = false;
            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            boolean readonly = true;
            BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(
                    masterDetailObject.getMasterRepository().getBprofile(), bsession);
            CustomRepositoryItemList repoList = RepositoryDataFacade.getInstance()
                    .getItemListByItemIdUsingParser(masterDetailObject, itemIdList, null, null,
                            masterDetailObject.getMasterRepository().getBprofile(), bUserPreference,
                            includeAllDynamicAttr, baseCatalog, attrSecurityMap, readonly, bsession);
            if (repoList.getItems() != null && repoList.getItems().size() > 0) {
                CustomRepositoryItem crItem = null;
                HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterDetailObject);
                String val = "";
                HashMap<String, String> dataMap = new HashMap<String, String>();
                for (int i = 0; i < repoList.getItems().size(); i++) {
                    cellList = new JSONArray();
                    crItem = (CustomRepositoryItem) repoList.getItems().get(i);
                    crItem.setFormatAttrHash(formatAttrMap);
                    // Values come back keyed by attribute name, which is why the id-to-attribute
                    // map is set on the item first.
                    dataMap = crItem.getDataByFormatAttrName(displayAttrList);
                    cellList.put(crItem.getItemId().toString());
                    for (int j = 0; j < displayAttrList.size(); j++) {
                        attrName = displayAttrList.get(j);
                        val = dataMap.get(attrName);
                        if (val == null)
                            val = "";
                        cellList.put(val);
                    }
                    rowList.put(cellList);
                }
                retJsonObj.put("status", "OK");
                retJsonObj.put("headerList", headerList);
                retJsonObj.put("rowList", rowList);
                retJsonObj.put("msg", "Get the specified record data. ");
                return retJsonObj;
            } else {
                retJsonObj.put("status", "FAIL");
                retJsonObj.put("msg", "No Items found");
                logger.severe("No Items found for the itemIds:" + itemIds);
                return retJsonObj;
            } // end of if(repoList.getItems()!=null &&
              // repoList.getItems().size()>0){
        } catch (Exception ex) {
            ex.printStackTrace();
            retJsonObj.put("status", "FAIL");
            retJsonObj.put("msg", "Fail to get item data. Error message is " + ex.getMessage());
            logger.severe("No Items found for the itemIds:" + itemIds);
            return retJsonObj;
        }
    }

    public static void testCustomItemJsonString(String itemListJsonStr) {
        // Prints a JSON table from getRepoRecodesJsonDataByItemIds to standard error: the headers,
        // then every cell of every row, or "msg" when the status is not OK. Parse errors are
        // printed and swallowed.
        try {
            JSONObject itemListJsonObj = new JSONObject(itemListJsonStr);
            String status = itemListJsonObj.getString("status");
            if (status.equalsIgnoreCase("OK")) {
                JSONArray headerList = itemListJsonObj.getJSONArray("headerList");
                String name = "";
                String cellVal = "";
                for (int i = 0; i < headerList.length(); i++) {
                    name = headerList.getString(i);
                    System.err.println("i = " + i + " header name = " + name);
                }
                // row List contains array of array json objects
                JSONArray rowList = itemListJsonObj.getJSONArray("rowList");
                JSONArray cellList = null;
                for (int row = 0; row < rowList.length(); row++) {
                    System.err.println("start row = " + row);
                    cellList = rowList.getJSONArray(row);
                    for (int cell = 0; cell < cellList.length(); cell++) {
                        cellVal = cellList.getString(cell);
                        System.err.println("cell = " + cell + " cellVal = " + cellVal);
                    }
                }
            } else {
                String msg = itemListJsonObj.getString("msg");
                System.err.println("msg = " + msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Creates and submits a validation job.
	 *
	 * @param curSession the users session
	 * @return Bjob the validation job
	 */
	public static Bjob makeValidationJob(Bsession curSession, Long repositoryId, String validationJobOption, String validationJobRecordOption,
		String validationJobType, String savedSetId, String validateDynAttrInd, String correctionFileInd,
		String correctionFileTypeCode, String reportValidationLevel,  DependentJobList dependentJobList) throws CatalogException
	{
		
		// Builds and stores a validation job with its history row and returns the stored job. The
		// job's options go into additional XML from a flat string map: type, record option,
		// optional saved set name, job option, dynamic attribute flag, correction file type and
		// report level. Only the repository id is set on the BmasterRepository attached to the job
		// and history.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Bjob job = new Bjob();
		BjobHistory validationHistoryVO = new BjobHistory();
		BmasterRepository masterRepository = new BmasterRepository();
        masterRepository.setMasterRepositoryId(repositoryId);
		job.setBmasterRepository(masterRepository);
		validationHistoryVO.setBmasterRepository(masterRepository);
		
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_VALIDATION));
		job.setBatchInd(new Long(1));

		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW)); // waiting job
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(curSession.getBuser().getUserId());
		job.setStartTime(ts);
		
		// Construct dependent jobs, if any
		if (dependentJobList != null && 
			dependentJobList.getDependentJobs() != null &&
			dependentJobList.getDependentJobs().size() > 0) {
			// Dependent jobs are stored as the list's JSON text, and only when the list is
			// non-empty.
			String dependentJobJsonStr = dependentJobList.toJSONString();
			System.err.println("dependentJobJsonStr = " + dependentJobJsonStr);
			job.setDependentJobs(dependentJobJsonStr);
		}

		
		try{
			HashMap<String, String> addHash = new HashMap<String, String>();
			addHash.put("VALIDATIONJOBTYPE", validationJobType);
			addHash.put("VALIDATIONJOBLEVEL", validationJobType);
			addHash.put("VALIDATIONJOBRECORDOPTION", validationJobRecordOption);
			// The saved set name is looked up only for the saved-set record option; if the lookup
			// fails, the name stays "".
			if (String.valueOf(EPIMConstants.VALIDATION_JOB_OPTION_RECORDS_SAVED_SET).equals(validationJobRecordOption)){
				String savedSetName = "";
				try{
					BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(new Long(savedSetId), curSession);
					savedSetName = savedSet.getName();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				addHash.put("VALIDATIONJOBSAVEDSET", savedSetName);
								
			}
			addHash.put("VALIDATIONJOBOPTION", validationJobOption);
			// Only the exact text "1" turns the flag on; null or anything else stores "0".
			if (validateDynAttrInd != null && validateDynAttrInd.equals("1") )
				addHash.put("VALIDATIONJOBDYNATTR", "1");
         	else
         		addHash.put("VALIDATIONJOBDYNATTR", "0");
			
			// The correction file entry is "0" unless correctionFileInd is "1", in which case
			// correctionFileTypeCode replaces it.
			addHash.put("VALIDATIONJOBCORRECTIONFILE", "0"); //none
			if (correctionFileInd != null && correctionFileInd.equals("1") )
				addHash.put("VALIDATIONJOBCORRECTIONFILE", correctionFileTypeCode);
			
			addHash.put("VALIDATIONJOBREPORTLEVEL", reportValidationLevel);
			// If building the XML fails, the job is still stored, with empty additional data.
			String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash); 
			job.setAdditionalXmlData(addXML);
		}catch(Exception e){
			job.setAdditionalXmlData(new String());
		}

		validationHistoryVO.setLogfile(" ");
		validationHistoryVO.setAppserverJndi(epimEnvMgr.getConfig("jboss.context.url"));
		validationHistoryVO.setJobDate(ts);
		validationHistoryVO.setUserLogin(curSession.getBuser().getLogin());
		validationHistoryVO.setUserId(curSession.getBuser().getUserId());
		validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_QUEUE);
		validationHistoryVO.setNumAttrErrors(new Long(0));
		validationHistoryVO.setNumItemErrors(new Long(0));
		validationHistoryVO.setProcessingCount(new Long(0));
		validationHistoryVO.setTotalItems(new Long(0));
		validationHistoryVO.setNumAttrUpdates(new Long(0));
		validationHistoryVO.setNumItemUpdates(new Long(0));
	
		// Validation history rows carry job type code "3".
		validationHistoryVO.setJobTypeCode(Integer.toString(3));

		validationHistoryVO.setFilename(null);
		job =  JobsFacade.getInstance().storeJobAndValidationHistory(job, validationHistoryVO, curSession);

		return job;
	}

/**
 * @param curSession	
 * @throws Exception
 * makes a job to export a repository to a file  
 * if savedSetId is passed the SavedSet will be used;
 * if itemIds are passed a temporary SavedSet holding them will be used
 */
public static Bjob makeExportRecodesToFileJob(Bsession curSession, BmasterRepository repo, String exportFileName, String fileFormat,
		String userPrefId, String savedSetId, String itemIds, List<BtextSearchConfig> textSearchConfigList, 
		String exportLinkItemsInd, String separateFilesForDynAttrsInd, String transmitId, 
		boolean createZipFileFlag, DependentJobList dependentJobList,
		HashMap extraParamMap)	throws Exception 
{

		// Builds an export job and its history row, stores them together and returns the stored
		// job. The additional XML names the file, the projection (a preference id above zero,
		// otherwise projection flag 3), the saved set, the encoding, the file format, and the
		// link, dynamic-attribute and zip options. Item ids, when given, go into a new saved set
		// that replaces savedSetId and is marked with _TEMP_SS "yes". Any failure while building
		// the XML stores the job with empty additional data.
		Bjob job = new Bjob();
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		job.setBmasterRepository(repo);

		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_EXPORT));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(curSession.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);

		// Construct dependent jobs, if any
		if (dependentJobList != null && 
			dependentJobList.getDependentJobs() != null &&
			dependentJobList.getDependentJobs().size() > 0) {
			String dependentJobJsonStr = dependentJobList.toJSONString();
			System.err.println("dependentJobJsonStr = " + dependentJobJsonStr);
			job.setDependentJobs(dependentJobJsonStr);
		}

		// A non-numeric transmitId is ignored and leaves the transmit indicator unset.
		if (transmitId != null && transmitId.length() > 0) {
			try {
				job.setTransmitFileInd(new Long(transmitId));
			} catch (Exception e) { /* ignore */ }
		} else {
			job.setTransmitFileInd(null);
		}


		try{
			/* 
			   ********************************
			   	Construct additional xml data
			   ********************************
			*/	


			JobXmlObj jobXmlObj = new JobXmlObj();

			jobXmlObj.setFileName(exportFileName);


			HashMap<String, Object> dataHash = new HashMap<String, Object>();

			/* additional xml data has to contain the user profile that will be used
			for projecting the item */

			long prefId = -100;
			try {
				// Blank or non-numeric ids become -100, so they fall into the projection-flag
				// branch.
				prefId = (userPrefId == null || userPrefId.length() == 0) ? -100 : Long.parseLong(userPrefId);
			} catch (Exception e) {}

			if (prefId > 0) {
				jobXmlObj.setUserPreferenceId(new Long(prefId));
			} else {
				// Flag 3 is the same value exportRepoRecordsBySavedSetId writes as 1|2.
				dataHash.put("_PROJECTION_FLAG", new Long(3L));
			}

			if (createZipFileFlag) {
				dataHash.put("_CREATE_ZIP_FILE", "1");
			} else {
				dataHash.put("_CREATE_ZIP_FILE", "0");
			}


			//if savedSetId is not null then exporting from savedset
         	//otherwise exporting all the item from the repo.

			if (savedSetId != null && !savedSetId.trim().equals("") && !savedSetId.equals("-1"))
			{
				// Blank and "-1" mean no saved set here; the item id branch below can still set
				// one.
				jobXmlObj.setSavedSetId(new Long(savedSetId));
			}
			else {
				jobXmlObj.setSavedSetId(null);		
			}

			// explicit item ids are exported through a temporary saved set
			if (itemIds != null && !itemIds.trim().equals("")){
				// A part that does not parse as a long throws, and the catch below then stores
				// empty additional data.
				String[] ida = itemIds.split(",");

				if (ida.length > 0) {
					ArrayList<Long> itemIdsList = new ArrayList<Long>();
					for(String id : ida ){
						itemIdsList.add(Long.valueOf(id));
					}

					// The new saved set holds exactly these items and replaces any savedSetId set
					// above.
					BsavedSet ss = SavedSetFacade.getInstance().createSavedSetAndAddItems(repo, itemIdsList, true, curSession);
					jobXmlObj.setSavedSetId(ss.getSavedSetId());
					dataHash.put("_TEMP_SS", "yes");
				}
			}

			String defEncodingName = "UTF-8";
			 
			int defEncodingId = 1;
			for (int i = 0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; ++i) {
				if (defEncodingName.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
					defEncodingId = i;
					break;
				}
			}
			
			dataHash.put("_ENCODING", String.valueOf(defEncodingId));

			// Formats are matched ignoring case. "xlsx_format" writes xlsx with _DATA_FORMAT_IND
			// 1, and anything unrecognized becomes csv.
			if (fileFormat.equalsIgnoreCase("xls")) {
				dataHash.put("_FILE_FORMAT", "xls");
			} else if (fileFormat.equalsIgnoreCase("xlsx")) {
	     		dataHash.put("_FILE_FORMAT", "xlsx");
			} else if (fileFormat.equalsIgnoreCase("xlsx_format")) {
				dataHash.put("_FILE_FORMAT", "xlsx");
				dataHash.put("_DATA_FORMAT_IND", "1");
			} else if (fileFormat.equalsIgnoreCase("xml")) {
				dataHash.put("_FILE_FORMAT", "xml");
			} else if (fileFormat.equalsIgnoreCase("db")) {
				dataHash.put("_FILE_FORMAT", "db");
			} else {
				dataHash.put("_FILE_FORMAT", "csv");
			}

			
			// Setting exclusion of link items here. 

			dataHash.put("_EXCLUDE_LINKS", "1");
         	// Links are excluded by default; only exportLinkItemsInd "1" includes them.
         	if (exportLinkItemsInd != null && exportLinkItemsInd.equals("1") )
         		dataHash.put("_EXCLUDE_LINKS", "0");

			// by default we need to use same 1 file approach for dynamic attributes.
			if (separateFilesForDynAttrsInd != null && separateFilesForDynAttrsInd.equals("1") )
				dataHash.put("_SEPARATE_DYN_ATTRS", "1");
         	else
         		dataHash.put("_SEPARATE_DYN_ATTRS", "0");

			jobXmlObj.setDataHash(dataHash);
			job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

		}catch(Exception e) {
			job.setAdditionalXmlData(new String());
		}

		BjobHistory exportHistory = new BjobHistory();
		exportHistory.setBmasterRepository(repo);
		exportHistory.setJobDate(ts);
		exportHistory.setUserLogin(curSession.getBuser().getLogin());
		exportHistory.setUserId(curSession.getBuser().getUserId());
		exportHistory.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
    	exportHistory.setLogfile(" ");
		exportHistory.setFilename(exportFileName);
		exportHistory.setProcessingCount(new Long(0));
		exportHistory.setTotalItems(new Long(0));
		exportHistory.setNumItemErrors(new Long(0));
		exportHistory.setJobTypeCode(Integer.toString(12));
	
		// Bjob and BjobHistory are stored together

		return JobsFacade.getInstance().storeJobAndExportHistory(job, exportHistory, curSession);
	}

	/**
	 * @param syncInParams
	 * @param bsession
	 * @return the result of the remote sync-in call
	 * @throws RemoteException 
	 */
	public static long makeSyncInJob(String syncInParams, Bsession bsession) throws RemoteException {
		// Hands syncInParams to the remote repository bean's syncIn and returns its result. The
		// call runs under a web-service Session built from this session's id, user id, language,
		// external session info and security context. Any failure, including the bean lookup, is
		// rethrown as RemoteException carrying only the message.
		try {
			com.mitevan.epim.webservice.Session wsSession = new com.mitevan.epim.webservice.
					Session(bsession.getSessionId().longValue(),
					bsession.getBuser().getUserId().longValue(),
					bsession.getLanguage(), bsession.getExternalSessionInfo(), 
					bsession.getSecurityContextValue());
			RepositorySSBRemote remote = (RepositorySSBRemote) 
					ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
			return remote.syncIn(wsSession, syncInParams);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}

	public static Repository convertRepoObj(BmasterRepository bmr, Bsession bs){
		
		// Converts a master repository into the web-service Repository. User id 1, or membership
		// in group id 1, grants mask 31743, which convertPermission renders as "rwcdi" because its
		// low five bits are all set; everyone else gets the repository's permitted operation. The
		// system name is "EPIM_REP_SV" plus the id, so 42 gives "EPIM_REP_SV42". Returns null for
		// null input; if an exception occurs after rep is created, the partly filled object is
		// returned.
		Repository rep = null;
		try{
		if (bmr != null){
			
			boolean hasAllPermission = false;
			if (bs.getBuser().getUserId().longValue() == 1){
				hasAllPermission = true;
			}else{
				List<Bgroup> groups = AdminFacade.getInstance().getUserGroupList(bs.getBuser().getUserId(), bs);
                                if (groups != null && groups.size()>0){
                                Iterator<Bgroup> iter = groups.iterator();
					// Stops scanning groups as soon as one grants all permissions.
					while (iter.hasNext() && !hasAllPermission){
						Bgroup group = iter.next();
						if (group.getGroupId().longValue() == 1){
							hasAllPermission = true;
						}
					}
				}
			}

			rep = new Repository();
			rep.setRepositoryId(bmr.getRepositoryId());
			rep.setName(bmr.getName());
			rep.setDescription(bmr.getDescription());
			rep.setMasterIndicator(true);
			rep.setDataPoolUserName(bmr.getPublicationUser());
			rep.setProfileId(bmr.getBprofile().getProfileId());
			rep.setProfileName(bmr.getBprofile().getName());
			rep.setRepositoryType(bmr.getRepositoryType());
			rep.setStagingProductionInd(bmr.getStagingProductionInd());
			BtradingPartner btp = bmr.getBtradingPartnerByOwnerTradingPartnerId();
			if (btp != null){
				rep.setOwnerTradingPartnerGLN(btp.getIdentification());
				rep.setOwnerTradingPartnerName(btp.getName());
			}
			btp = bmr.getBtradingPartnerByTargetTradingPartnerId();
			if (btp != null){
				rep.setTargetTradingPartnerGLN(btp.getIdentification());
				rep.setTargetTradingPartnerName(btp.getName());
			}	
			if (hasAllPermission){
				rep.setPermissions(convertPermission(new Integer(31743)));
			}else{
				rep.setPermissions(convertPermission(bmr.getPermittedOperation()));
			}
			
			rep.setSystemName("EPIM_REP_SV"+bmr.getRepositoryId().longValue());

				
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rep;
	}

	public static String convertPermission(Integer bitmask){

		// Renders the five low bits as a fixed five-letter string, one position per bit from 1 to
		// 16: r, w, c, d, i, with '-' for a clear bit. Example: 5 (bits 1 and 4) gives "r-c--",
		// and 31 gives "rwcdi". Higher bits are ignored, and a null bitmask throws.
		String permission = null;
		if ((bitmask.intValue() & 1) == 1){
			permission = "r";
		}else{
			permission = "-";
		}
	
		if ((bitmask.intValue() & 2) == 2){
			permission += "w";
		}else{
			permission += "-";
		}
		if ((bitmask.intValue() & 4) == 4){
			permission += "c";
		}else{
			permission += "-";
		}
		if ((bitmask.intValue() & 8) == 8){
			permission += "d";
		}else{
			permission += "-";
		}
		if ((bitmask.intValue() & 16) == 16){
			permission += "i";
		}else{
			permission += "-";
		}
		
		return permission;
	}

	public static Bjob makeUpdatAllJob(String repoName,
			String attrNameValListJsonString, String savedSetId, String itemIds,
			boolean workFlowFlag, String workflowPropMapJSONStr, 
			DependentJobList dependentJobList,
			Bsession curSession) {
		
		
		
		// Applies the same attribute values to many items, either by queuing an update-all job or,
		// for ten or fewer explicit ids, by updating those items directly. A savedSetId wins over
		// itemIds, and more than ten ids are put into a new saved set for the job.
		// attrNameValListJsonString is an array such as [{"name":"Size","val":"XL"}], where a
		// missing name or val reads as "". Direct updates return an unstored Bjob with id 0; an
		// exception returns null.
		Bjob job = null;
		CustomRepositoryItem itemModel = new CustomRepositoryItem(true);
		BsavedSet savedSet = null;
		boolean doJob = true;
		ArrayList<Long> itemIdsList = new ArrayList<Long>();
		try{
		MasterRepositoryObject masterRepo = getMasterRepositoryObjectByName(repoName, curSession);
		// A non-empty savedSetId wins: itemIds are then ignored, and the job runs over that saved
		// set.
		if (savedSetId != null && !savedSetId.equals("") ){
				savedSet = SavedSetFacade.getInstance().getSavedSet(new Long(savedSetId),curSession);
		}else if (itemIds != null && !itemIds.trim().equals("")){
			String[] ida = itemIds.split(",");
			if (ida.length > 0){
				for(String id : ida ){
					itemIdsList.add(Long.valueOf(id));
				}
				// Ten ids or fewer skip the job: "1,2,3" updates three items now, while eleven ids
				// create a saved set and a job.
				if (itemIdsList.size() <= 10){
					doJob = false;
				}else{
					
						savedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(masterRepo.getMasterRepository(), itemIdsList, true, curSession);
					}
				}
			}
		
		// convert attrName_To_SysId map
		HashMap<String, String> attrNameToSysIdMap = getFormatAttrNameToSysIdMap(masterRepo, null);	
		
		JSONArray attrNameValListJList = new JSONArray(attrNameValListJsonString);	
		JSONObject jsonAttrValObj = null;
		String attrName = "";
		String attrVal = "";
		String attrSysId = "";
		CustomFormatAttrValue formatAttrValue = null;
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
		for (int i = 0; i < attrNameValListJList.length(); i++) {
			jsonAttrValObj = attrNameValListJList.getJSONObject(i);
			attrName = "";
			if (jsonAttrValObj.has("name")) {
				attrName = jsonAttrValObj.getString("name");
			}
			attrVal = "";
			if (jsonAttrValObj.has("val")) {
				attrVal = jsonAttrValObj.getString("val");
			}
			attrSysId = attrNameToSysIdMap.get(attrName);
			if (attrSysId == null) {
				logger.severe("Invalid attribute : " + attrName);
			}
			formatAttrDataHash.put(attrName, attrVal);
			// The value object is named with the numeric part of the system id, so "F_252" gives
			// "252", while the map key keeps "F_252".
			formatAttrValue = new CustomFormatAttrValue(attrSysId.substring(2), attrVal);
			itemMap.put(attrSysId, formatAttrValue);
		}
		if (doJob){
			itemModel.setItemMap(itemMap);
			job = makeUpdatAllJob(masterRepo.getMasterRepository(), itemModel, savedSet, workFlowFlag, workflowPropMapJSONStr,
				dependentJobList, curSession);
			return job;
		}else{
			// few items: update them directly instead of submitting a job
			Long itemId = null;
			CustomRepositoryItem crItem = null;
			HashMap<Long, BformatAttr> formatAttrHash = getFormatAttrMap(masterRepo);
			// Direct updates go by attribute name through formatAttrDataHash. A failure on one
			// item is printed and the others still run, and missing items are only logged.
			for(int t = 0; t< itemIdsList.size(); t++ ){
				try{
					itemId = itemIdsList.get(t);
					crItem = RepositoryDataFacade.getInstance().getItem(itemId, masterRepo.getMasterRepository().getRepositoryId(), curSession);
					if (crItem == null){
						logger.severe("Invalid itemId : " + itemId + " crItem is null ");
					}else{
						crItem.setCurSession(curSession);
						crItem.setFormatAttrHash(formatAttrHash);
						crItem.updateItemDataByFormatAttrHash(formatAttrDataHash, false);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			job = new Bjob();
			job.setJobId(new Long(0));
			return job;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return job;
	}

	/**
	 * @param repo BmasterRepository
	 * @param itemModel CustomRepositoryItem
	 * @param savedSet BsavedSet
	 * @param workFlowFlag boolean
	 * @param workflowPropMapJSONStr String
	 * @param dependentJobList DependentJobList
	 * @param curSession Bsession 
	 * @return Bjob
	 * @throws CatalogException
	 */
	public static Bjob makeUpdatAllJob(BmasterRepository repo, CustomRepositoryItem itemModel, BsavedSet savedSet, boolean workFlowFlag, String workflowPropMapJSONStr, 
			DependentJobList dependentJobList, Bsession curSession) throws CatalogException {
		// job type code for an update-all job
		int jobType = EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL;
		// Stores an update-all job, its history row and the item model carrying the values to
		// apply, in one facade call, and returns the stored job. savedSet may be null, and the
		// workflow flag and properties are passed through. The item model's repository id is set
		// from repo before storing.
		List<BtextSearchConfig> tsConfigList = null;

		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Bjob job = new Bjob();
		job.setNextExecutionTime(new java.sql.Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(jobType));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(curSession.getBuser().getUserId());
		job.setStartTime(ts);
		job.setBatchInd(new Long(1));
		
		// Unlike the other job builders here, a non-null but empty dependent list is still stored
		// as JSON.
		if (dependentJobList != null) {
			job.setDependentJobs(dependentJobList.toJSONString());
		}
		
		BjobHistory updateAllHistoryVO = new BjobHistory();
		updateAllHistoryVO.setJobDate(ts);
		updateAllHistoryVO.setUserLogin(curSession.getBuser().getLogin());
		updateAllHistoryVO.setUserId(curSession.getBuser().getUserId());
		updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_QUEUE);
		updateAllHistoryVO.setNumUpdates(new Long(0));
		updateAllHistoryVO.setNumErrors(new Long(0));
		updateAllHistoryVO.setProcessingCount(new Long(0));
		updateAllHistoryVO.setTotalItems(new Long(0));
		updateAllHistoryVO.setLogfile(" ");
		updateAllHistoryVO.setAppserverJndi(epimEnvMgr.getConfig("jboss.context.url"));
		updateAllHistoryVO.setJobTypeCode(String.valueOf(jobType));

		job.setBmasterRepository(repo);
		updateAllHistoryVO.setBmasterRepository(repo);
		itemModel.setRepositoryId(repo.getRepositoryId());

		job = JobsFacade.getInstance().storeJobAndUpdateAllItemsHistory(job, updateAllHistoryVO, itemModel, null, tsConfigList, savedSet, null, null, workFlowFlag, workflowPropMapJSONStr, null, curSession);

		return job;
	}

	/**
	 * @param jobId
	 * @return exportJobFilePath
	 */
	public static String getExportJobFilePath(Long jobId, Bsession bs) {
		// Joins the configured export.output.path, normalized by FileUtility.getValidPathString,
		// with the job history's file name. Returns "" when the history has no file name or the
		// lookup fails.
		String exportJobFilePath = "";

		try {
			BjobHistory beh = HistoryFacade.getInstance().getJobHistory(jobId, bs);
			if (beh.getFilename() != null) {
				String exportDirectory = FileUtility.getValidPathString(epimEnvMgr.getConfig("export.output.path"));
				exportJobFilePath = new StringBuilder().append(FileUtility.getValidPathString(exportDirectory)).append(beh.getFilename()).toString();
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();			
		}		
		return exportJobFilePath;
	}

	/**
	 * @param paramterMap HashMap<String,String>
	 * @param bsession Bsession
	 * @return JSONObject
	 * 
	 * Example of paramterMap
	 * paramterMap.put("custAction", "updateTargetRepoData");
	 * paramterMap.put("srcRepoName", "Source Repository");
	 * paramterMap.put("srcRepoItemIds", "21,345");
	 * paramterMap.put("srcRepoAttrForTargetRepoName", "Country Code");
	 * paramterMap.put("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr", "[{nameAttr:'Country Code', valAttr:'Country Code'},{nameAttr:'Brand Abbreviation', valAttr:'Brand Abbreviation'}]");
	 * paramterMap.put("srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr", "{a:b}");
	 * paramterMap.put("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr","[{nameAttr:'MPA Class', valAttr:'MPA Class'},{nameAttr:'MPC Class', valAttr:'MPC Class'}]");
	 */
	public static JSONObject updateTargetRepoData(HashMap<String,String> paramterMap,Bsession bsession) {
		
		// Copies values from source items into another repository named by each source item
		// itself. The attribute named by srcRepoAttrForTargetRepoName holds the target repository
		// name. Each identification pair {nameAttr, valAttr} reads two source attributes giving a
		// target attribute name and the value to search for; each update pair gives a target
		// attribute name and its new value. A pair {nameAttr:'KeyName', valAttr:'KeyVal'} on an
		// item with KeyName=Region and KeyVal=EU searches the target for Region = EU. Every match
		// is updated.
		JSONObject retJsonObj = new JSONObject();
		
		// custAction only appears in the error messages.
		String custAction = paramterMap.get("custAction");		
		String targetRepoName = "";
		
		ArrayList<String> srcRepoAttrNameList = new ArrayList<String>();
		ArrayList<String> srcRepoIdentAttrNameList = new ArrayList<String>();
		HashMap<String,String> srcRepoIdentNameAttrValAttrMap = new HashMap<String,String>();
		ArrayList<String> srcRepoUpdateAttrNameList = new ArrayList<String>();
		HashMap<String,String> srcRepoUpdateNameAttrValAttrMap = new HashMap<String,String>();
	
		String srcRepoName = paramterMap.get("srcRepoName");		
		if (srcRepoName == null || srcRepoName.equals("")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoName is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		String srcRepoItemIds = paramterMap.get("srcRepoItemIds");
		if (srcRepoItemIds == null || srcRepoItemIds.equals("")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoItemIds is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		String srcRepoAttrForTargetRepoName = paramterMap.get("srcRepoAttrForTargetRepoName");
		if (srcRepoAttrForTargetRepoName == null || srcRepoAttrForTargetRepoName.equals("")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoName is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		srcRepoAttrNameList.add(srcRepoAttrForTargetRepoName);
		
		String srcRepoAttrForTargetRepoIdentAttrAndValJsonStr = paramterMap.get("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr");
		String attrNameAttrKey = "nameAttr";
		String attrValAttrKey = "valAttr";
		// Both "{}" and "[]" count as not specified. The value must be a JSON array of objects
		// that each carry both keys.
		if (srcRepoAttrForTargetRepoIdentAttrAndValJsonStr == null || srcRepoAttrForTargetRepoIdentAttrAndValJsonStr.equals("") || srcRepoAttrForTargetRepoIdentAttrAndValJsonStr.equals("{}") || srcRepoAttrForTargetRepoIdentAttrAndValJsonStr.equals("[]")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		try {			
			JSONArray jList = new JSONArray(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr);
			if (jList == null || jList.length() <= 0) {
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is empty ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).toString());
				return retJsonObj;
			}
			
			JSONObject jObj = null;
			String nameAttr = "";
			String valAttr = "";
			for (int i=0; i<jList.length(); i++) {
				jObj = jList.getJSONObject(i);
				nameAttr = jObj.getString(attrNameAttrKey);
				valAttr = jObj.getString(attrValAttrKey);
					
				srcRepoIdentAttrNameList.add(nameAttr);
				srcRepoAttrNameList.add(nameAttr);
				srcRepoAttrNameList.add(valAttr);
				srcRepoIdentNameAttrValAttrMap.put(nameAttr, valAttr);
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is invalid ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).append(" Error- ").append(ex.getMessage()).toString());
			return retJsonObj;
		}		
		
		String srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr = paramterMap.get("srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr");
		
		if (srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr != null && !srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr.equals("")) {
			srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr.equals("{}");
		}
		
		String srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr = paramterMap.get("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr");
		
		if (srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr == null || srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr.equals("") || srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr.equals("{}") || srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr.equals("[]")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr is not specified for ").append(custAction).toString());
			return retJsonObj;
		}		
		
		try {			
			JSONArray jList = new JSONArray(srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr);
			if (jList == null || jList.length() <= 0) {
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is empty ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).toString());
				return retJsonObj;
			}
			
			JSONObject jObj = null;
			String nameAttr = "";
			String valAttr = "";
			for (int i=0; i<jList.length(); i++) {
				jObj = jList.getJSONObject(i);
				nameAttr = jObj.getString(attrNameAttrKey);
				valAttr = jObj.getString(attrValAttrKey);
					
				srcRepoUpdateAttrNameList.add(nameAttr);
				srcRepoUpdateNameAttrValAttrMap.put(nameAttr, valAttr);
				
				srcRepoAttrNameList.add(nameAttr);
				srcRepoAttrNameList.add(valAttr);
				
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is invalid ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).append(" Error- ").append(ex.getMessage()).toString());
			return retJsonObj;
		}
		
		MasterRepositoryObject srcRepoObj = getMasterRepositoryObjectByName(srcRepoName,  bsession);
		
		if (srcRepoObj == null) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("No repository found for the specified name ").append(srcRepoName).toString());
			return retJsonObj;
		}
		
		String[] srcItemIdArray = srcRepoItemIds.split(",");
		if (srcItemIdArray == null || srcItemIdArray.length <= 0) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("No srcRepoItemIds specified.").toString());
			return retJsonObj;
		}
		
		// Every source attribute named in the parameters must exist in the source repository
		// before any item is touched; invalid names are joined into the message without
		// separators.
		HashMap<String,String> srcAllFmtAttrNameToSysIdMap = getFormatAttrNameToSysIdMap(srcRepoObj, null);
		HashMap<Long,BformatAttr> srcFormatAttrMap = getFormatAttrMap(srcRepoObj);
		Iterator<String> srcRepoAttrNameIter = srcRepoAttrNameList.iterator();
		String srcAttrName = "";
		
		StringBuffer invalidAttrBuf = new StringBuffer();
		boolean invalidAttr = false;
		while (srcRepoAttrNameIter.hasNext()) {
			srcAttrName = srcRepoAttrNameIter.next();
			if (srcAllFmtAttrNameToSysIdMap.get(srcAttrName) == null) {
				invalidAttr = true;
				invalidAttrBuf.append(srcAttrName);
			}
		}
		
		if (invalidAttr) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("Invaid attribute(s) - ").append(invalidAttrBuf.toString()).toString());
			return retJsonObj;
		}
				
		boolean hasUpdateError = false;
		StringBuffer updateErrorMsgBuf  = new StringBuffer();
		
		Long itemId = null;
		CustomRepositoryItem srcItem = null;
		for (int i=0;i<srcItemIdArray.length;i++) {
			try {
				// A bad id aborts the whole run, even after earlier items were already updated.
				itemId = new Long(srcItemIdArray[i]);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("Invalid itemId ").append(srcItemIdArray[i]).toString());
				return retJsonObj;
			}
			
			try {
				srcItem = RepositoryDataFacade.getInstance().getItem(itemId, srcRepoObj, bsession);				
				if (srcItem == null) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("No record found for the itemId ").append(srcItemIdArray[i]).toString());
					return retJsonObj;
				}
				
				ArrayList<String> targetProjectionAttrNameList = new ArrayList<String>();
				
				srcItem.setFormatAttrHash(srcFormatAttrMap);				
				HashMap<String,String> dataMap = srcItem.getDataByFormatAttrName(srcRepoAttrNameList);
				targetRepoName = dataMap.get(srcRepoAttrForTargetRepoName);
				String targetAttrName = "";
				String targetAttrVal = "";
				
				HashMap<String,String> targetSearchConditionAttrNameToValMap = new HashMap<String,String>();
				Iterator<String> iter = srcRepoIdentAttrNameList.iterator();
				while (iter.hasNext()) {
					srcAttrName = iter.next();
					targetAttrName = dataMap.get(srcAttrName);
					targetAttrVal = dataMap.get(srcRepoIdentNameAttrValAttrMap.get(srcAttrName));
					// Target attribute names are read from the item, so different source items can
					// search different attributes and repositories.
					targetSearchConditionAttrNameToValMap.put(targetAttrName,targetAttrVal);
					targetProjectionAttrNameList.add(targetAttrName);
				}
				
				HashMap<String,String> targetUpdateAttrNameToValMap = new HashMap<String,String>();
				iter = srcRepoUpdateAttrNameList.iterator();
				while (iter.hasNext()) {
					srcAttrName = iter.next();
					targetAttrName = dataMap.get(srcAttrName);
					targetAttrVal = dataMap.get(srcRepoUpdateNameAttrValAttrMap.get(srcAttrName));
					targetUpdateAttrNameToValMap.put(targetAttrName,targetAttrVal);
					targetProjectionAttrNameList.add(targetAttrName);
				}
				
				MasterRepositoryObject targetRepoObj = null;
				try {
					targetRepoObj = getMasterRepositoryObjectByName(targetRepoName,bsession);				
					if (targetRepoObj == null) {
						retJsonObj.put("status", "FAIL");
						retJsonObj.put("msg", new StringBuilder().append("No target repository found for the name: ").append(targetRepoName).toString());
						return retJsonObj;
					}
				}
				catch(Exception ex) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("No target repository found for the name: ").append(targetRepoName).append("Error-").append(ex.getMessage()).toString());
					return retJsonObj;
				}
				HashMap<String,String> targetAllFmtAttrNameToSysIdMap = new HashMap<String,String>();
				HashMap<Long,BformatAttr> targetFormatAttrMap = new HashMap<Long,BformatAttr>();
				HashMap<String,String> targetPrimaryAttrNameToSysIdMap = new HashMap<String,String>();
				getFormatAttrRelatedMaps(targetRepoObj,null,targetAllFmtAttrNameToSysIdMap,targetPrimaryAttrNameToSysIdMap,targetFormatAttrMap);
				Iterator<String> targetRepoAttrNameIter = targetProjectionAttrNameList.iterator();
				
				invalidAttrBuf = new StringBuffer();
				invalidAttr = false;
				while (targetRepoAttrNameIter.hasNext()) {
					targetAttrName = targetRepoAttrNameIter.next();
					if (targetAllFmtAttrNameToSysIdMap.get(targetAttrName) == null) {
						invalidAttr = true;
						invalidAttrBuf.append(targetAttrName);
					}
					
					// Removing the projected names leaves only the primary-key attributes not yet
					// projected, which are appended to the projection below.
					targetPrimaryAttrNameToSysIdMap.remove(targetAttrName);
				}
				
				if (invalidAttr) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("Invaid target repository attribute(s) - ").append(invalidAttrBuf.toString()).toString());
					return retJsonObj;
				}
				
				if (targetPrimaryAttrNameToSysIdMap.size() > 0) {
					Iterator<String> pkNameIter = targetPrimaryAttrNameToSysIdMap.keySet().iterator();
					while (pkNameIter.hasNext()) {
						targetProjectionAttrNameList.add(pkNameIter.next());
					}
				}
				
				boolean isANDIndicator = true;
				SortCriteria singleSort = null;
				CustomRepositoryItem updateItem = null;
				
				try {
					CustomRepositoryItemList targetItemList = searchItemList(targetRepoObj,targetAllFmtAttrNameToSysIdMap, targetSearchConditionAttrNameToValMap,targetProjectionAttrNameList,isANDIndicator,singleSort,bsession);
					// No match in the target is not an error; the item then simply updates
					// nothing.
					if (targetItemList != null && targetItemList.getItems() != null && targetItemList.getItems().size() > 0) {
						for (int k=0;k<targetItemList.getItems().size();k++) {
							updateItem = (CustomRepositoryItem)targetItemList.getItems().get(k);
							updateItem.setFormatAttrHash(targetFormatAttrMap);
							updateItem.setCurSession(bsession);
							
							try {
								// An update failure is collected and the loop goes on; any
								// collected failure turns the final status into FAIL.
								updateItem.updateItemDataByFormatAttrHash(targetUpdateAttrNameToValMap);								
							}
							catch (Exception ex) {
								ex.printStackTrace();
								hasUpdateError = true;
								updateErrorMsgBuf.append(new StringBuilder().append(" Fail to update the target repository record ").append(updateItem.getItemId()).append(" Exception - ").append(ex.getMessage()).toString());
							}
						}
					}
					
				}
				catch (Exception ex) {
					ex.printStackTrace();
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("Fail to update the target repository record! Exception -- ").append(ex.getMessage()).toString());
					return retJsonObj;
				}
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("Invalid itemId ").append(srcItemIdArray[i]).toString());
				return retJsonObj;
			}
		}
		
		// The status is OK only when every update for every source item succeeded.
		if (hasUpdateError) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", updateErrorMsgBuf.toString());
			return retJsonObj;
		}
		else {
			retJsonObj.put("status", "OK");
			retJsonObj.put("msg", "Custom Update Successfull");
			return retJsonObj;
		}		
	}	

	/**
	 * @param jsonXlsxFileChangeParamsObj
	 * @param errBuf
	 * @param bsession
	 * @return boolean
	 */
	public static boolean changeXlsxFilePartialData(JSONObject jsonXlsxFileChangeParamsObj,StringBuffer errBuf,Bsession bsession) {
		// Parses the parameters into XlsxFileChangeParamsObj and applies its delta list. An empty
		// or missing list returns true without touching any file; a parse error returns false with
		// the message in errBuf.
		boolean ret = true;
		
		try {
			XlsxFileChangeParamsObj xlsxFileChangeParamsObj = new XlsxFileChangeParamsObj(jsonXlsxFileChangeParamsObj);
			ArrayList<HashMap<String,String>> curDataFileDeltaInfoMapList = xlsxFileChangeParamsObj.getDataFileDeltaInfoMapList();
			if(curDataFileDeltaInfoMapList != null && curDataFileDeltaInfoMapList.size() > 0) {
				ret = changeXlsxFilePartialData(xlsxFileChangeParamsObj.getXlsxSrcFilePath(),xlsxFileChangeParamsObj.getXlsxTargetFilePath(),xlsxFileChangeParamsObj.getXlsxFileEncoding(),curDataFileDeltaInfoMapList,errBuf,bsession);
			}
		}
		catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
			errBuf.append(" ");
			errBuf.append(ex.getMessage());			
		}

		return ret;
	}

    // Applies a list of delta data descriptions to an XLSX workbook, reporting timings and errors.
    public static boolean changeXlsxFilePartialData (String xlsxSrcFilePath, String xlsxTargetFilePath, String xlsxFileEncodeName,
                                                     ArrayList<HashMap<String, String>> curDataFileDeltaInfoMapList, StringBuffer errBuf, Bsession bsession) {
        // Opens the source workbook through XlsxFileChangeHelper with the target path, applies
        // each delta data file to its table area in list order, then closes the helper. Each delta
        // map supplies dataFileType, dataFilePath, dataFileEncoding, dataFileDelim,
        // targetTableAreaSheetNum, targetTableAreaStartCellRef, targetTableAreaEndCellRef and
        // recordFillDirection. A failed delta makes the result false, but later deltas still run;
        // an exception calls clean instead of close.
        long startTotalTime = System.currentTimeMillis();

        boolean ret = true;
        XlsxFileChangeHelper xlsxChangeHelper = null;
        try {
            xlsxChangeHelper = new XlsxFileChangeHelper(xlsxSrcFilePath, xlsxTargetFilePath, xlsxFileEncodeName);
            xlsxChangeHelper.open();
        }catch (Exception ex) {
            ex.printStackTrace();
            errBuf.append( ex.getMessage());
            // An open failure cleans up the helper, if it was constructed, and returns before any
            // delta is applied.
            if (xlsxChangeHelper != null) {
                xlsxChangeHelper.clean();
            }
            return false;
        }

        try {
            if (curDataFileDeltaInfoMapList!=null && curDataFileDeltaInfoMapList.size()>0) {
                boolean isOk = false;
                HashMap<String, String> curDataInfoMap = null;
                long startTime = System.currentTimeMillis();
                long pTime = 0;
                for (int i = 0; i < curDataFileDeltaInfoMapList.size(); i++) {
                    curDataInfoMap = curDataFileDeltaInfoMapList.get(i);
                    // Null or empty entries are skipped silently.
                    if (curDataInfoMap == null || curDataInfoMap.size() <= 0) continue;
                    String deltaDataFileType = curDataInfoMap.get("dataFileType");
                    String deltaDataFilePath = curDataInfoMap.get("dataFilePath");
                    String deltaDataFileEncodeName = curDataInfoMap.get("dataFileEncoding");
                    String deltaDataFileDelimiter = curDataInfoMap.get("dataFileDelim");

                    String sheetIndexStr = curDataInfoMap.get("targetTableAreaSheetNum");
                    int targetTableSheetIndex = 0;
                    try {
                        // A missing or non-numeric sheet number falls back to sheet index 0.
                        targetTableSheetIndex = Integer.parseInt( sheetIndexStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        targetTableSheetIndex = 0;
                    }
                    String targetTableStartCellRefStr = curDataInfoMap.get("targetTableAreaStartCellRef");
                    String targetTableEndCellRefStr = curDataInfoMap.get("targetTableAreaEndCellRef");
                    String fillDirectionTypeStr = curDataInfoMap.get("recordFillDirection");
                    int targetTableFillDirectionType = 0;
                    // Any value starting with "h" in either case, such as "horizontal" or "H",
                    // gives direction 1; everything else, null included, gives 0.
                    if (fillDirectionTypeStr != null && fillDirectionTypeStr.toLowerCase().startsWith("h")) {
                        targetTableFillDirectionType = 1;
                    }

                    startTime = System.currentTimeMillis();

                    isOk = xlsxChangeHelper.updateTargetTableCellsWithDeltaDataFile(deltaDataFileType, deltaDataFilePath, deltaDataFileEncodeName, deltaDataFileDelimiter,
                            targetTableSheetIndex, targetTableStartCellRefStr, targetTableEndCellRefStr, targetTableFillDirectionType, errBuf);

                    pTime = System.currentTimeMillis() - startTime;
                    System.err.println("PTime = " + pTime + " for apply data file deltaDataFilePath " + deltaDataFilePath + " deltaDataFileType " + deltaDataFileType +
                            " xlsxSrcFilePath = " + xlsxSrcFilePath + " xlsxTargetFilePath " + xlsxTargetFilePath);
                    // The failure is only recorded; the loop continues with the next delta so the
                    // others are still applied.
                    if (!isOk) {
                        ret = false;
                    }
                }
            }
            xlsxChangeHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            errBuf.append( ex.getMessage());
            xlsxChangeHelper.clean();
            ret = false;
        }

        System.err.println("PTime = " + (System.currentTimeMillis()-startTotalTime) +
                " for update xlsx file xlsxTargetFilePath " + xlsxTargetFilePath + " based on orig file xlsxSrcFilePath " + xlsxSrcFilePath);

        return ret;
    }
}
