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

public class EpimCustomHelper {

	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";
	
	public static final String CODESET_CSV_FILE_HEADER_CODESET_NAME = "CodeSetName";
	public static final String CODESET_CSV_FILE_HEADER_CODE = "Code";
	public static final String CODESET_CSV_FILE_HEADER_DESC = "Description";
	public static final String CODESET_CSV_FILE_HEADER_PARENT_CODE = "Parent Code";
	public static final String CODESET_CSV_FILE_HEADER_NAV_IND = "Is_Nav Ind";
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
	 * Runs once at class load and relies on epimEnvMgr and logger being initialised first. Static
	 * fields initialise in declaration order, so moving this line above them would run the logon
	 * against nulls. The value stays null for the life of the class if the logon fails.
	 */
	private static Bsession adminBsession = doTrustedAdminLogon();
	
	private static SessionFactory factory = null;
	
	/**
	 * Each new instance overwrites the shared static factory. If getFactory throws, the value set
	 * by an earlier instance is kept.
	 */
	public EpimCustomHelper() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
			// ignored here
		}
	}
	
	public static Bsession getAdminBsession(){
		return adminBsession;
	}
	
	/**
	 * Returns null when the login name or gId is blank, when login returns null, or on any
	 * exception. Callers of getAdminBsession must handle null. The login name defaults to "system"
	 * when it is not configured.
	 */
	private static Bsession doTrustedAdminLogon(){
		Bsession bsession = null;
		
		try {
			String fromApp = "enable";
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
			bsession = SecurityFacade.getInstance().login(principalCredential, false);
			
			if(bsession == null){
				logger.severe("bsesion is null ");
				
			}else{
				logger.fine(" Admin Bsession is created successfully.");
			}
			
		} catch (Exception ex) {
			bsession = null;
			logger.severe(ex);
		}

		return bsession;
	}
	
	public static MasterRepositoryObject getMasterRepositoryObjectByName(String repoName, Bsession curSession){
		MasterRepositoryObject masterRepositoryObj = null;
		
		try{
			BmasterRepository masterRepo =
					RepositoryFacade.getInstance().getMasterRepository(repoName, curSession);
			// The name lookup gives only the id, and the second lookup by id returns the full
			// object. If the name is unknown, the resulting exception is caught and null is
			// returned.
			masterRepositoryObj = RepositoryFacade.getInstance().getMasterRepository(masterRepo.getMasterRepositoryId(), curSession);
		}catch(Exception ex){
			ex.printStackTrace();
			logger.severe(new StringBuilder(" Fail to get MasterRepositoryObject object for the given name ").append(repoName).toString());
			logger.severe(ex);
		}
		return masterRepositoryObj;
	}
	
	/**
	 * Always returns a map, never null; it is empty when the repository or its mapping list is
	 * null. A later mapping with the same id replaces the earlier one.
	 */
	public static HashMap<Long, BformatAttr> getFormatAttrMap(MasterRepositoryObject masterRepoObj){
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

	/**
	 * Requested names are seeded with "" so that a non-null lookup marks a name as requested. A
	 * requested name with no matching attribute stays mapped to "". A null or empty list maps
	 * every attribute instead. For example, attribute id 42 maps to "F_42".
	 */
	public static HashMap<String, String> getFormatAttrNameToSysIdMap(MasterRepositoryObject masterRepoObj, ArrayList<String> fmtAttrNameList){
		HashMap<String, String> formatAttrNameToSysIdMap = new HashMap<String, String>();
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

		// Fills the caller's maps in place and never clears them. A null repository or mapping
		// list leaves them untouched. The id map and the primary map always take every attribute,
		// whatever the name list holds.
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
					// A null or zero key sequence number means the attribute is not part of the
					// primary key.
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
		// Unlike the methods above, a null or empty name list does nothing here rather than
		// meaning all attributes.
		if(null != masterRepoObj && null !=masterRepoObj.getRepositoryFmtAttrMappingList() && null != fmtAttrNameList && fmtAttrNameList.size() >0){
			HashMap<String, String> tmpNameMap = new HashMap<String, String>();
			
			// place all the names in a temp map for quick look-up
			for(int i=0; i < fmtAttrNameList.size(); i++){
				tmpNameMap.put(fmtAttrNameList.get(i), "");
			}

			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;

			// Iterate over the format attrs and capture attr name and system id for the attr.
			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();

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
				// Names with no matching format attribute go to nonXmlMap, keyed and valued by the
				// name itself. Duplicate names in the list collapse to one entry.
				if(null == attrNameToSysIdMap.get(key)){
					nonXmlMap.put(key, key);
				}
			}
		}
	}	
	
	public static void doRenameFile(String fromFileName, String toFileName){
		File prcFile = new File(fromFileName);
		File toFile = new File(toFileName);
		
		// if the target exists then delete it - otherwise the rename will fail
		if(toFile.exists()){
			toFile.delete();
		}
		toFile = null;

		// File.renameTo is platform dependent and can fail, for example across file systems. A
		// failed rename falls back to a byte copy, which leaves the source file in place.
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

				// Only the ii bytes actually read are written, since the last read is usually
				// shorter than the buffer.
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
	
	/**
	 * Builds the same "F_" key form as the name maps, e.g. 42 gives "F_42". Returns null when
	 * attrKey is null, the key is absent or the stored value is null.
	 */
	protected static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData){
		Object retVal = null;

		if(null != attrKey){
			String key = new StringBuilder("F_").append(String.valueOf(attrKey)).toString();

			if(itemData.getItemMap().containsKey(key)){
				CustomFormatAttrValue valObj = (CustomFormatAttrValue) itemData.getItemMap().get(key);

				if(null != valObj){
					retVal = valObj.getValue();
				}          
			} 
		}

		return retVal;
	}
	
	/**
	 * Users with admin privilege skip every check. For everyone else, every attribute must be
	 * found in the security map and hold all bits of bitMask. For example, mask 6 against a
	 * granted mask of 4 fails. An unknown name and a denied one throw the same message, so callers
	 * cannot tell them apart.
	 */
	private static void checkAttrPermissions(MasterRepositoryObject masterRepoObj, List<String> attrList, int listType, int bitMask, Bsession curSession) throws Exception{
		if(DataAccessHelper.doesUserHaveAdminPrivilege(curSession.getBuser().getUserId().longValue())){
			return;
		}

		HashMap<Long, AttrSecurityObject> securityMap;

		securityMap = SecurityFacade.getInstance().getAttrSecurityMap(Long.valueOf(masterRepoObj.getMasterRepository().getRepositoryId().longValue()), 0, curSession, null);

		// listType decides how each element is cast. A list that does not match its listType fails
		// with ClassCastException.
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
				formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
			}catch(Exception e){
				throw new Exception(new StringBuilder("item.create.invalid.attribute attrName ").append(attrName).toString());
			}

			AttrSecurityObject aso = securityMap.get(formatAttrId);

			if(aso == null){
				// the specified attribute was not found
				throw new Exception(new StringBuilder("item.create.invalid.attribute attrName ").append(attrName).toString());
			}else{
				if((aso.getBitMask() & bitMask) != bitMask){
					throw new Exception(new StringBuilder("item.create.invalid.attribute attrName ").append(attrName).toString());
				}
			}
		}
	}
	
	

	public static class UniqueID {
		/**
		 * Seeded with the load time in milliseconds, then incremented once per call. If calls
		 * outpace the clock, values run ahead of real time.
		 */
		private static long current = System.currentTimeMillis();
		/**
		 * The class lock makes the read and increment atomic, so concurrent callers never receive
		 * the same value within one JVM. The value is returned before it is incremented.
		 */
		public synchronized static long get() {
			return current++;
		}
	}
}
