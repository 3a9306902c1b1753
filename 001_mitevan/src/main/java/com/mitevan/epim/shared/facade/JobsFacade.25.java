package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogGenerateVariantsEngine;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * JobsFacade provides access to the business services related to job management
 *
 */
public class JobsFacade extends BaseFacade {

    /**
     * Hibernate session factory
     */
    private  SessionFactory factory;

    /**
     * Shared by all instances and used for the export output and log paths.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();


    
    /**
     * method for synchronizing out master into a selected set of customer repositories.
     * @param transmitFile flag indicating if the synchronized data will be transmitted or not
     * @param masterRepositoryId master repository for which synchronization will be done
     * @param customerRepositories list of the Customer repositories that need to be synchronized
     * @param jobId the id of the job that is performing synchronization
     * @param syncOutHistoryVO history record of the sync out activity
     * @param syncoutType type of synchronization
     * @param bsession the current session
     * @throws CatalogException
     * @return boolean flag indicating abort status
     */
    public boolean syncOutMaster(boolean transmitFile, Long masterRepositoryId, ArrayList<Long> customerRepositories, Long jobId, BjobHistory syncOutHistoryVO,Long syncoutType, Bsession bsession) throws CatalogException {
    	// The Hibernate session is opened before the bsession check, so the finally block closes
    	// it on every exit path.
    	CustomHibernateSession chSession = null;
    	boolean abortFlag = false;
    	try {
        	getLogger().log(Level.INFO,"Enter - transmitFile: " + transmitFile + " masterRepositoryId: "+ masterRepositoryId);

        	// Create a Hibernate session
        	chSession = new CustomHibernateSession(factory);
    		chSession.getSession();

    		if(bsession==null){
            	throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession",new Object[0],bsession);
            }

            
		    // Get the master repository details
		    RepositoryFacade repFacade = RepositoryFacade.getNewInstance();
		    MasterDetailObject masterDetailObject = repFacade.getMasterDetail(masterRepositoryId,bsession);
		    
		    // Get the catalog instance
		    BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(masterDetailObject.getBProfile(),bsession);
		    
		    // The abort check runs before the sync so an aborted job skips it. The early return
		    // still closes the session.
		    abortFlag = checkAbortStatus(jobId);
			if(abortFlag == true){
				return abortFlag;
			}
		

			//Perform synchronization service
		    baseCatalog.syncOutMaster(syncOutHistoryVO, transmitFile, masterDetailObject, customerRepositories, syncoutType,bsession);
		    
		    // The return value is the abort status after the sync, and true means the job was
		    // aborted while running.
		    abortFlag = checkAbortStatus(jobId);
		    getLogger().log(Level.INFO,"Exit");            
    	}catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            // Any failure, including a null session, reaches the caller as a CatalogException with
            // the syncOutMaster key.
            throw new CatalogException("jobs.facade", "jobs.facade.error.syncOutMaster", new Object[0], e,bsession);
    	} finally {
    		try {
        		if (chSession != null) {
        			chSession.closeIfLocal();
        		}
    		} catch (Exception e1) {
                getLogger().log(Level.SEVERE,
                        "EXCEPTION: " + e1.getMessage());
                // A failure while closing is also reported as a CatalogException.
                throw new CatalogException("jobs.facade", "jobs.facade.error.syncOutMaster", new Object[0], e1,bsession);
    		}
    	}
    	return abortFlag;
    }
    
    /**
     * Calls validateMultiThreadJob on the repository's catalog for Batch Job Support in Validation
     * @param job
     * @param validationHistoryVO
     * @param bsession
     * @throws CatalogException
     */
    public void batchValidateRepository(Bjob job,BjobHistory validationHistoryVO,Bsession bsession)throws CatalogException {
	    getLogger().log(Level.INFO, "Enter");	    
	    // A null job returns quietly, before the session check, so a null session goes unreported
	    // here.
	    if (job == null) {
		     getLogger().log(Level.FINE, "job is null");
		     return;
	    }
	    
	    if(bsession==null){
        	throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession",new Object[0],bsession);
        }
		
	    try {
	    	getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());
	    	
		    // validation parameters
		    String outputFileTypeStr = null;
		    boolean doDynamicAttrCheck=true;
		    String validationJobTypeStr = null;
		    String validationJobLevelStr = null;
		    String validationJobOptionStr = null;

		    long doCorrectionFileTypeCode=0; 
		    long reportValidationLevel=1;
		    String reportValidationLevelStr="";
		    
		    String validationJobRecordsStr = null;
		    String validationJobDynAttrStr = null;
		    String validationJobSavedSetStr = null;
		    
		    //reporting
		    String validationJobCorrectionFileIndStr = null;
		    
		    // move over the additionl XML data
		    BmasterRepositoryItem item = new BmasterRepositoryItem();
		    String additionalXmlData = job.getAdditionalXmlData();
		    if(additionalXmlData != null) {
		    	item.setAttrData(additionalXmlData);
		    	
		    	// extract the attr(s)
			    ItemData itemData = new ItemData(item);
			    Document currentDoc = itemData.getDoc();
			    List<Content> currentChildren = currentDoc.getContent();
			    // Only children of top-level elements are read, and text or comment content is
			    // skipped. If a tag repeats, its last value wins. Tags that are not listed are
			    // ignored.
			    for (Content currentElement : currentChildren) {
				    if (currentElement instanceof org.jdom2.Element) {
				    	org.jdom2.Element elem = (org.jdom2.Element) currentElement;    	
					    List<Element> currentAttrs = elem.getChildren();
				        for (org.jdom2.Element attr: currentAttrs) {
					        getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
			
					        if(attr.getName().equals("VALIDATIONJOBOPTION")) 
					        	validationJobOptionStr = attr.getValue();
					        else if(attr.getName().equals("VALIDATIONJOBSAVEDSET"))
					        	validationJobSavedSetStr = attr.getValue();
					        else if(attr.getName().equals("VALIDATIONJOBTYPE"))
					        	validationJobTypeStr = attr.getValue();
					        else if(attr.getName().equals("VALIDATIONJOBLEVEL"))
					        	validationJobLevelStr = attr.getValue();
					        else if(attr.getName().equals("VALIDATIONJOBRECORDOPTION"))
					        	validationJobRecordsStr = attr.getValue();
						    else if(attr.getName().equals("VALIDATIONJOBDYNATTR")){
						        	validationJobDynAttrStr = attr.getValue();
						        	doDynamicAttrCheck=getBooleanValue(validationJobDynAttrStr, true);
	
						        }
						    else if(attr.getName().equals("VALIDATIONJOBCORRECTIONFILE")){
					        	validationJobCorrectionFileIndStr = attr.getValue();
					        	
					        	// A missing or non-numeric correction file value leaves the code
					        	// at 0.
					        	doCorrectionFileTypeCode=0;
					        	try{doCorrectionFileTypeCode=Long.parseLong(validationJobCorrectionFileIndStr);}
					        	catch (Exception ex){doCorrectionFileTypeCode=0;}
					        }
						    else if(attr.getName().equals("VALIDATIONOUTPUTFMT"))
						    	outputFileTypeStr = attr.getValue();
						    else if(attr.getName().equals("VALIDATIONJOBREPORTLEVEL"))
						    {
						    	// A blank or non-numeric report level falls back to 1.
						    	reportValidationLevel=1;
						    	reportValidationLevelStr  = attr.getValue();
						    	if(reportValidationLevelStr!=null && !reportValidationLevelStr.equals(""))
						    	{
						    		try{reportValidationLevel=Long.parseLong(reportValidationLevelStr);}
						        	catch (Exception ex){reportValidationLevel=1;}
						    	}
						    }
				        }
				    }
			    }
		    }
    	    
            // Integer construction throws NumberFormatException on null as well as on bad text.
            // Each parameter therefore keeps its default when absent or malformed: option 0, type
            // 0, level 1, records 4, output format 0.
            int validationJobOption = 0;
            try {
            	validationJobOption = new Integer(validationJobOptionStr).intValue();
            } catch (NumberFormatException nfe) {
            	//ignore
            }
             
            int validationJobType = 0;
            try {
            	validationJobType = new Integer(validationJobTypeStr).intValue();
            } catch (NumberFormatException nfe) {
            	//ignore
            }
            
            int validationJobLevel = 1;
            try {
            	validationJobLevel = new Integer(validationJobLevelStr).intValue();
            } catch (NumberFormatException nfe) {
            	//ignore
            }
            
            int validationJobRecords = 4;
            try {
            	validationJobRecords = new Integer(validationJobRecordsStr).intValue();
            } catch (NumberFormatException nfe) {
            	//ignore
            }
	    		
    		int outputFileType = 0;
    		try {
    			outputFileType = new Integer(outputFileTypeStr).intValue();
    		} catch (NumberFormatException nfe) {
    			//ignore
    		}
		    
            
            
            // Get the master repository details
		    RepositoryFacade repFacade = RepositoryFacade.getNewInstance();
	    	// The job must reference a master repository, or this throws and goes through the
	    	// failure path.
	    	getLogger().fine("Master repository id = " + job.getBmasterRepository().getMasterRepositoryId());
		    MasterDetailObject masterDetailObject = repFacade.getMasterDetail(job.getBmasterRepository().getMasterRepositoryId(),bsession);
		    
		    CustomValidationOptions options = new CustomValidationOptions();
		    options.setJobType(validationJobType);
		    options.setJobLevel(validationJobLevel);
		    options.setJobOption(validationJobOption);
		    options.setJobRecords(validationJobRecords);
		    options.setSavedSetName(validationJobSavedSetStr);
		    options.setFromSyncIn(false);
		    options.setOutputFileFormat(outputFileType);
		    options.setDoDynamicAttrCheck(doDynamicAttrCheck);
		    //set correction file indicator
		    if(outputFileType==0)
		    {	    
		     // The correction file code is applied only for output format 0. Other formats leave
		     // the option as CustomValidationOptions sets it.
		     options.setDoCorrectionFileTypeCode(doCorrectionFileTypeCode);
		    }
		    //set report validation level		    
		    options.setReportValidationLevel(reportValidationLevel);
		    
		    // Get the catalog instance
		    BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(masterDetailObject.getBProfile(),bsession);
		    baseCatalog.validateMultiThreadJob(validationHistoryVO, options, masterDetailObject,bsession);

		    getLogger().fine("Done sending validation message for job id = " + job.getJobId());
		    
		    
	    }catch (Exception e) {
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage(), e);
            // The batch job is finalized with -1 before the failure is rethrown, so it is closed
            // even when validation never starts.
            finalizeValidationBatchJob(job,-1,validationHistoryVO,bsession);
            throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", new Object[0], e,bsession);
	    } finally {
	    	getLogger().log(Level.INFO, "Exit");
	    }
	    
    	
    }

    
    /**
     * Calls generateVariantsMultiThreadJob in CatalogGenerateVariantsEngine for Batch Job Support in Generate Variants
     * @param job
     * @param gvHistoryVO
     * @param bsession
     * @throws CatalogException
     */
    public void batchGenerateVariantsRepository(Bjob job,BjobHistory gvHistoryVO,Bsession bsession)throws CatalogException{
	    getLogger().log(Level.INFO, "Enter");	    
	    if (job == null) {
		     getLogger().log(Level.FINE, "job is null");
		     return;
	    }
	    if(bsession==null){
        	throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession",new Object[0],bsession);
        }
		
	    try {
	    	getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

	    	FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
		    // common parameters
		    String gvOutputPath = envMgr.getConfig("export.output.path");

		   	String fileName=null;
		   	File exportFile = null;
		    Buser jobUser = com.mitevan.epim.shared.facade.AdminFacade.getNewInstance().getUser(job.getUserId(),false,bsession);
		    
		    CryptoHelper cryptoHelper = CryptoHelper.getInstance();
		    String pswd = cryptoHelper.decodeUsingSecretKey(jobUser.getPswd());

		    // The variants engine runs under a new login as the job's user, using the stored
		    // password after decoding. History is still stored with the caller's bsession.
		    Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
		   	// Ensure that the export path exists, if it does not exist
		    // then create it
		    File f = new File(gvOutputPath);
		    // mkdir creates only the last directory, so the parent of the configured path must
		    // already exist. Its result is not checked.
		    if(!f.exists()) {
		    	f.mkdir();
		    }    
		    
		    String gvPrefix=null;
		    // Only job types "44" and "45" get a zip export file. For any other type fileName
		    // stays null, so the history records no filename.
		    if(job.getJobTypeCode().equals("44")){
		    	
		    	gvPrefix="ImageDeleteReport_";
		    	gvPrefix = FileUtility.getValidFileName(gvPrefix);

		    	String gvExt="zip";
		    	exportFile = FileUtility.generateUniqueFile(gvOutputPath, gvPrefix, gvExt);
		    	fileName=exportFile.getName();
		    	
		    }		    
		    else if(job.getJobTypeCode().equals("45")){
		    	
		    	gvPrefix="ImageReport_" + String.valueOf(System.currentTimeMillis());
		    	gvPrefix = FileUtility.getValidFileName(gvPrefix);

		    	String gvExt="zip";
		    	exportFile = FileUtility.generateUniqueFile(gvOutputPath, gvPrefix, gvExt);
		    	fileName=exportFile.getName();

		    }
		    else{
		    	gvPrefix="ImageRegeneration_" + String.valueOf(System.currentTimeMillis());
		    	gvPrefix = FileUtility.getValidFileName(gvPrefix);

		    }
		    String gvLogPath=envMgr.getConfig("export.log.path");
		    		 
		    String encodingStr=null;     
		    
		    BsavedSet savedSet = null;
		 
		    ArrayList<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
		 
		    String variants="";
		    boolean isTempSavedSet=false;
		    BlinkRelationship linkRelationship = null;
		    boolean isItemVariantGenerationFlag = false;
		    HashMap<String, String> repo2ExtraAttrSysIdToMappingMap = new HashMap<String, String>();
		    boolean validateGeneratedVariantItemFlag=false;
		    RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
		    JobXmlObj jobXmlObj =(JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
		    if(jobXmlObj!=null)
		    {
			    if(jobXmlObj.getSavedSetId()!=null)
			    	savedSet=SavedSetFacade.getNewInstance().getSavedSet(jobXmlObj.getSavedSetId(),bsession);
			    if(jobXmlObj.getLinkRelationshipId()!=null){
			    	linkRelationship = com.mitevan.epim.shared.facade.RepositoryLinkFacade.getInstance().getLinkRelationship(jobXmlObj.getLinkRelationshipId(),bsession);
			    	isItemVariantGenerationFlag = true;
			    }
				    
			    HashMap dataHash=jobXmlObj.getDataHash();
			    if(dataHash!=null)
			    {
			    	String isTempSavedSetStr=(String)dataHash.get("_TEMP_SS");
				    if(isTempSavedSetStr!=null && isTempSavedSetStr.equals("yes"))
				      isTempSavedSet=true;
				    
				    // Mappings and the validate flag are read only when the job names a link
				    // relationship.
				    if(isItemVariantGenerationFlag) {
				    	String attrSysId="", mappingStr="";
				    	// Extra attribute mappings are 1-based pairs A_ATTR_K_i to A_ATTR_V_i, for
				    	// i up to A_ATTR_COUNT. A missing or non-numeric count gives 0 and no
				    	// mappings.
				    	String additionalAttrCountStr=(String)dataHash.get("A_ATTR_COUNT");
				    	int attrCount=0;
				    	try
				    	{
				    		attrCount = Integer.parseInt(additionalAttrCountStr);
				    	}catch(Exception ee){attrCount=0;}
				    	if(attrCount>0){
				    		for (int i=1;i<=attrCount;i++){
				    			attrSysId=(String)dataHash.get("A_ATTR_K_"+String.valueOf(i));
				    			mappingStr=(String)dataHash.get("A_ATTR_V_"+String.valueOf(i));
				    			repo2ExtraAttrSysIdToMappingMap.put(attrSysId, mappingStr);
				    		}
				    	}
				    	
				    	String validateFlagStr=(String)dataHash.get("VALIDATE_FLAG");	
					    if(validateFlagStr!=null && validateFlagStr.equalsIgnoreCase("yes"))
					    	validateGeneratedVariantItemFlag=true;
				    }

				    variants=(String)dataHash.get("variants");
				    //-------------------building up Textsearch variant criteria list--------------------------------------------

				    int j=0;
				    Long textSearchConfigId;
				    // Criteria are read as _TSC_ID_1, _TSC_ID_2, ... and scanning stops at the
				    // first missing number. A gap ends the list. The id value only marks presence.
				    // The matching _AND_IND_j and _TSC_ATTR_VALUES_j entries share the same j.
				    while ((textSearchConfigId=(Long)dataHash.get("_TSC_ID_"+(++j))) != null )
				    {
				    	HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();

				    	//setting next textSearch criteria bean
				    	BtextSearchConfig tsc = new BtextSearchConfig();
				    	Long textSearchAndInd = (Long)dataHash.get("_AND_IND_"+j);					
				    	tsc.setAndOrInd(textSearchAndInd);


				    	String[] textSearchAttrValues = (String[])dataHash.get("_TSC_ATTR_VALUES_"+j);

				    	if (textSearchAttrValues != null )
				    	{
				    		// Ids count down -1, -2, ... per criterion, so each attribute in the
				    		// set gets a distinct id.
				    		int fakeId=0;
				    		for (int i=0; i<textSearchAttrValues.length; i++) {

				    			fakeId--;//to set -1,-2,... as temporary ids

				    			String attrValuesStr = textSearchAttrValues[i];
				    			int semicPosition = attrValuesStr.indexOf(";");
				    			int dashPosition = attrValuesStr.indexOf("-", semicPosition+1);
				    			int plusPosition = attrValuesStr.indexOf("+");
				    			int colonPosition = attrValuesStr.indexOf(":");
				    			int commaPosition = attrValuesStr.indexOf(",");
				    			int defVal2Position = attrValuesStr.indexOf("_DEF_VAL2_");
				    			int searchValueTypePos=attrValuesStr.indexOf("_SVT_");
				    			int searchValueTypeAdd=0;
				    			String searchValueTypeStr="";
				    			// _SVT_ counts as present only after the first character. The
				    			// search value type sits between two _SVT_ markers, and
				    			// searchValueTypeAdd is the marker pair plus the type. For type
				    			// "ab" that is 5+2+5 = 12 characters skipped after the colon.
				    			if(searchValueTypePos>0)
				    			{
				    				int nextSVTPos=attrValuesStr.indexOf("_SVT_", searchValueTypePos+5);
				    				searchValueTypeStr=attrValuesStr.substring(searchValueTypePos+5,nextSVTPos);
				    				searchValueTypeAdd=10+searchValueTypeStr.length();
				    			}		

				    			// Example "x;12-34+0:_SVT_ab_SVT_2,red_DEF_VAL2_blue" yields link
				    			// relationship 12, format attr 34, item state column 0, search
				    			// value type "ab", search type 2, value1 "red" and value2 "blue".
				    			// The dash is looked up after the semicolon, but plus, colon and
				    			// comma are first occurrences in the whole string. So the text
				    			// before the semicolon must not contain them.
				    			String linkRelationshipIdStr = attrValuesStr.substring(semicPosition+1, dashPosition);
				    			String formatAttrIdStr = attrValuesStr.substring(dashPosition+1, plusPosition);
				    			String itemStateColumnStr = attrValuesStr.substring(plusPosition+1, colonPosition);
				    			String searchTypeCodeStr = attrValuesStr.substring(colonPosition+searchValueTypeAdd+1, commaPosition);
				    			if(searchTypeCodeStr.equals("-1"))//a search type code of -1 is stored as 0
				    				searchTypeCodeStr="0";
				    			String value1Str  = attrValuesStr.substring(commaPosition+1);
				    			String value2Str ="";
				    			// _DEF_VAL2_ is 10 characters, so value2 starts right after the
				    			// marker. Without the marker, value1 runs to the end and value2
				    			// stays empty.
				    			if(defVal2Position>0)
				    			{
				    				value1Str  = attrValuesStr.substring(commaPosition+1,defVal2Position);
				    				value2Str = attrValuesStr.substring(defVal2Position+10);
				    			}
				    			BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
				    			tsca.setTextSearchConfigAttrId(new Long (fakeId));
				    			textSearchConfigAttrsHashSet.add(tsca);

				    			tsca.setDefaultValue(value1Str);
				    			tsca.setDefaultValue2(value2Str);
				    			tsca.setSearchValueType(searchValueTypeStr);

				    			// A field of "0" means not set, and the related object is left
				    			// unassigned.
				    			if (!formatAttrIdStr.equalsIgnoreCase("0")) {

				    				BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrIdStr));
				    				tsca.setBformatAttr(fa);
				    			}
				    			if (!linkRelationshipIdStr.equalsIgnoreCase("0")) {

				    				BlinkRelationship blr = repositoryLinkFacade.getLinkRelationship( new Long(linkRelationshipIdStr),bsession);
				    				tsca.setBlinkRelationship(blr);
				    			}
				    			if (!itemStateColumnStr.equalsIgnoreCase("0")){
				    				tsca.setItemStateColumn(new Long(itemStateColumnStr));
				    			}
				    			tsca.setSearchTypeCode(new Long(searchTypeCodeStr));
				    		}
				    	}
				    	tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
				    	tscList.add(tsc);

				    }  //while textSearchConfigId  variant criteria
	
			    }
		    }
		   
		    ArrayList<String> variantList = new ArrayList<String>();
		    // currently keeping colon as variant delimiter.
		    if(variants != null && !variants.equals("")){
		    	// split drops trailing empty strings but keeps inner ones. "a:b:" gives [a, b],
		    	// while "a::b" gives [a, "", b].
		    	String variantArray[] = variants.split(":");
		    	if(variantArray.length > 0){
		    		for(int i=0;i<variantArray.length;i++){
		    			variantList.add(variantArray[i]);
		    		}
		    	}
		    }
		    encodingStr="UTF-8";
		    // History is stored with the file and log names before the engine starts.
		    gvHistoryVO.setFilename(fileName);
		    // The log file name is always derived from gvPrefix, whatever the job type.
		    File logFile = FileUtility.generateUniqueFile(gvLogPath, gvPrefix, "log");
		    gvHistoryVO.setLogfile(logFile.getName());
		    HistoryFacade.getNewInstance().storeJobHistory(gvHistoryVO,bsession);
		    
		    CatalogGenerateVariantsEngine generateVarinatsEngine = new CatalogGenerateVariantsEngine(sessionToUse);
			
		    // The longer overload passes the link relationship, mappings and validate flag only
		    // for item variant generation.
		    if(isItemVariantGenerationFlag)
		    	generateVarinatsEngine.generateVariantsMultiThreadJob(gvHistoryVO, variantList, tscList, savedSet,isTempSavedSet,encodingStr,linkRelationship,repo2ExtraAttrSysIdToMappingMap,validateGeneratedVariantItemFlag);
		    else
		    	generateVarinatsEngine.generateVariantsMultiThreadJob(gvHistoryVO, variantList, tscList, savedSet,isTempSavedSet,encodingStr);
		   
		    getLogger().fine("Done sending generateVarinats message for job id = " + job.getJobId());
		    
	    }catch (Exception e) {
	    	getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage(), e);
	    	// The job is finalized with -1 before the failure is rethrown as CatalogException.
	    	job=finalizeGenerateVariantsBatchJob(job,-1,gvHistoryVO,bsession);
            throw new CatalogException("jobs.facade", "jobs.facade.error.generateVariants", new Object[0], e,bsession);
	    } finally {
	    	getLogger().log(Level.INFO, "Exit");
	    }
    }

}
