package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.PubPlanInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.PubPlanObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webapps.webcm.util.WebAppHelperUtil;
import java.io.File;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns REST item export requests into publish jobs.
 */
public class ItemUtil extends BaseUtil {
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();	
	
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	private AdminFacade af_ = AdminFacade.getInstance();
	private JobsFacade jf_ = JobsFacade.getInstance();
	private PubPlanInfoFacade pif_ = PubPlanInfoFacade.getInstance();		
	private PubFacade pubf_ = PubFacade.getInstance();		
	
	/**
	 * Paths and prefix are read once, when this object is created; later configuration changes are
	 * not seen by it.
	 */
	private String publishOutputPath = envMgr.getConfig("publish.output.path");
	private String publishLogPath = envMgr.getConfig("publish.log.path");
	private String publishPrefix = envMgr.getConfig("publish.output.prefix", "publish");
	private String jobDirPath = envMgr.getConfig("job.dir");
	private String jbossContextUrl = envMgr.getConfig("jboss.context.url"); 
	
	
	/**
	 * Builds the publicationSpecification XML from the request and queues a publish job for it,
	 * returning the job id.
	 */
	private Long exportItemWithTemplate(ItemExportParamDTO itemExportParam, Bsession bs)  throws Exception { 
		boolean savedSetOrSearchConfig = false; //by default no saved set and no search config yet
		String publishInputFQName = null;			// these two values in createPublishJob
		String publishSchedule = null;				// calls are null here
		StringBuffer publishXMLSpecBuf = new StringBuffer();
		Long enablePutId = null;
		
		Long pubContextId = itemExportParam.getPubContextId();
		// A non-zero enablePubId wins: the template comes from that enable publish's export
		// template, and a zero id counts as absent. Giving both ids is rejected.
		if( itemExportParam.getEnablePubId() != null && itemExportParam.getEnablePubId().longValue() != 0 ) {
			enablePutId = itemExportParam.getEnablePubId();
			//only one of enablePubId and pubContextId may be given
			if( itemExportParam.getPubContextId() != null && itemExportParam.getPubContextId().longValue() != 0 ) 
				throw new InvalidParamException("EnablePubId and PubContextId can not be specified at the same time.");
			
			BenablePub enablePub = pubf_.getEnablePub(enablePutId, bs);
			if( enablePub == null ) 
				throw new ObjNotFoundException("Enable Publish", enablePutId, "itemExportParamDTO");
			
			pubContextId = enablePub.getExportTemplateId();
		}
		
		BpubContext pubContextObj = PubFacade.getInstance().getPubContext(pubContextId, false, bs);	
		if( pubContextObj == null ) {
			throw new ObjNotFoundException("Publish template", itemExportParam.getPubContextId(), "itemExportParamDTO");
		}	
		
		if( pubContextObj.getBpubContextMapReps() == null || pubContextObj.getBpubContextMapReps().size() == 0 ) {
			throw new ObjNotFoundException("Repository", "Publish template", pubContextObj.getName());
		} else {
			// Only the first repository mapped to the template is used; the job and any temporary
			// saved set belong to it.
			BpubContextMapRep pubContextMapRep = (BpubContextMapRep) pubContextObj.getBpubContextMapReps().iterator().next();
 			
			MasterDetailObject mro = rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(), bs);
			if( mro == null ) {
				throw new ObjNotFoundException("Repository", pubContextObj.getBmasterRepository().getRepositoryId(), "itemExportParamDTO");
			}
		
			BmasterRepository repo = mro.getMasterRepository();
			String publishName = null;
			
			// default jobs get a name built from the template name and a timestamp
			if(itemExportParam.isDefaultJobInd()){
				StringBuffer dateBuf = new StringBuffer();
				StringBuffer timeBuf = new StringBuffer();		
						
				WebAppHelperUtil.getDateTimeString(dateBuf, timeBuf, System.currentTimeMillis(), bs);
				String tStampStr = dateBuf.toString()+"_"+timeBuf.toString();
				// Slashes and colons become underscores because the name is later used in output
				// file names.
				tStampStr = tStampStr.replace('/', '_');
				tStampStr = tStampStr.replace('/', '_');
				tStampStr = tStampStr.replace(':', '_');
				
				publishName = "DEF_Export_"+pubContextObj.getName()+"_"+tStampStr;
			}
			else
				publishName = itemExportParam.getPublishName();
			
			//publication spec
			publishXMLSpecBuf.append("<publicationSpecification>");	
			
			if( enablePutId != null ) {
				publishXMLSpecBuf.append("<" + "enablePublication" + " Id=\""+enablePutId+"\">");
				publishXMLSpecBuf.append("</" + "enablePublication" + ">");
			}
			else {
				publishXMLSpecBuf.append("<" + "publicationContext" + " publicationContextId=\""+itemExportParam.getPubContextId()+"\">");
				publishXMLSpecBuf.append("</" + "publicationContext" + ">");
			}
			
			// Empty language names are skipped, but an unknown name aborts the whole export before
			// any job is created.
			if( itemExportParam.getLanguageList() != null && itemExportParam.getLanguageList().size() != 0 ) {
				for( String lang : itemExportParam.getLanguageList() ) {
					if( lang != null && lang.length() != 0 ) {
						Blanguage langObj = af_.getLanguage(lang, bs);
						if( langObj == null ) 
							throw new InvalidParamException("Language not found for name: " + lang);
						
						// add language Id
						publishXMLSpecBuf.append("<" + "language" + " Id=\""+langObj.getLanguageId()+"\">");
						publishXMLSpecBuf.append("</" + "language" + ">");
					}
				}
			}
			
			//get data type
			publishXMLSpecBuf.append("<" + "dataType" + " type=\""+(itemExportParam.isExportProdDataInd() ? "Production" : "Staging") +"\">");
			publishXMLSpecBuf.append("</" + "dataType" + ">");
			
			String encoding = "DEFAULT";
			if( itemExportParam.getOutputEncoding() != null && itemExportParam.getOutputEncoding().trim().length() != 0 )
				encoding = itemExportParam.getOutputEncoding().trim();
				
			// A blank or "DEFAULT" (any case) encoding falls back to configuration, US-ASCII if
			// unset. Type code 0 overrides it with the InDesign setting, and a blank setting there
			// becomes UTF-16.
			if( encoding.equalsIgnoreCase("DEFAULT") ) {
				encoding = envMgr.getConfig("publish.output.encoding", "US-ASCII"); //default encoding
				
				if( pubContextObj.getTypeCode().intValue() == 0 ) //for indesign publish template
				{
					encoding = envMgr.getConfig("publish.output.encoding.indesign", "UTF-16"); //default encoding for indesign publishing
					if( encoding == null || encoding.trim().equals("") || encoding.trim().equals(" ") ) {
						encoding = "UTF-16";
					}
				}
			}
			
			publishXMLSpecBuf.append("<outputEncoding>");
			// Ampersand is escaped first so the entities added by the later replacements are not
			// escaped a second time.
			publishXMLSpecBuf.append(encoding.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			publishXMLSpecBuf.append("</outputEncoding>");
				
			//print hierarchy
			if( itemExportParam.getPrintHierarchyId() != null && itemExportParam.getPrintHierarchyId().intValue() != 0 ) {
				Long codeSetId = itemExportParam.getPrintHierarchyId();
				Long fmtAttrId = itemExportParam.getPrintHierarchyAttributeId();
				
				publishXMLSpecBuf.append("<" + "printHierarchy" + " Id=\""+codeSetId+"\">");
				if( fmtAttrId != null && fmtAttrId.intValue() != 0 ) {
					publishXMLSpecBuf.append("<formatAttrId>");
					publishXMLSpecBuf.append(fmtAttrId);
					publishXMLSpecBuf.append("</formatAttrId>");
				}
				publishXMLSpecBuf.append("</" + "printHierarchy" + ">");				
			}
				
			//pending value as of date
			// convert UI date-time format
			String asOfDateStr = itemExportParam.getAsOfDatetime();
			if( asOfDateStr != null )  
				asOfDateStr = asOfDateStr.trim();
			
			// Parse errors from the input format propagate and abort the export. The date is
			// rewritten as yyyy-MM-dd HH:mm:ss in the JVM default time zone.
			if( asOfDateStr != null && !asOfDateStr.equals("") ) {
				Date asOfDate = ControllerUtil.getInputDateTimeFormat().parse(asOfDateStr);
				long milis = asOfDate.getTime();
				String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";				
				SimpleDateFormat sDateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(); 								
				String adOfdateTimeStr = WebAppHelperUtil.getDateTimeString(milis, dateTimeFormat, sDateFormat.getTimeZone(), bs); 
				
				publishXMLSpecBuf.append("<pendingValuesAsOfDate>");
				publishXMLSpecBuf.append(adOfdateTimeStr);
				publishXMLSpecBuf.append("</pendingValuesAsOfDate>");
			}
			
			//transmission id
			if (itemExportParam.getTransmissionId() != null && itemExportParam.getTransmissionId().intValue() != 0) {
				publishXMLSpecBuf.append("<transmisionId>");
				publishXMLSpecBuf.append(itemExportParam.getTransmissionId().toString());
				publishXMLSpecBuf.append("</transmisionId>");
			}
			
			
			//output of null attribute values
			if( (pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 1) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 22) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 11) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 12) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 13) ){
				if( itemExportParam.isOutputNullValueInd() )
					publishXMLSpecBuf.append("<outputNullAttrValue>yes</outputNullAttrValue>");
				else
					publishXMLSpecBuf.append("<outputNullAttrValue>no</outputNullAttrValue>");
			}
			
			//image
			publishXMLSpecBuf.append("<image>");
			
			// For these type codes only the image zip flag is written; image type and context
			// filters apply only to other types and only with includeImageAttrsInd. The image
			// element is always written, even when empty.
			if( (pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 3) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 1) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 22) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 11) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 12) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 13) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 4) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 5) ) {				
				
				if( itemExportParam.isCreateImagePackageInd() ) {
					publishXMLSpecBuf.append("<createImageZip>yes</createImageZip>");
				}			
			} else if( itemExportParam.isIncludeImageAttrsInd() ) {
				
				List<String> codeList = itemExportParam.getImageTypeList();
				if( codeList != null ) {
					for( String code : codeList ) {
						// String.valueOf turns a null entry into the text "null"; quotes and
						// ampersands are escaped so the value stays a valid attribute.
						publishXMLSpecBuf.append("<type name=\""+String.valueOf(code).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")+"\">");
						publishXMLSpecBuf.append("</type>");
					}
				}
				
				codeList = itemExportParam.getImageContextList();
				if( codeList != null ) {
					for( String code : codeList ) {
						publishXMLSpecBuf.append("<" + "context" + " name=\""+String.valueOf(code).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")+"\">");
						publishXMLSpecBuf.append("</" + "context" + ">");
					}
				}
				
				if( itemExportParam.isCreateImagePackageInd() ) {
					publishXMLSpecBuf.append("<createImageZip>yes</createImageZip>");
				}
				
			} 
			
			publishXMLSpecBuf.append("</image>");
			
			//saved set type
			publishXMLSpecBuf.append("<" + "savedSetType" + " type=\""+(itemExportParam.isProdSavedSetInd() ? "Production" : "Staging") +"\">");
			publishXMLSpecBuf.append("</" + "savedSetType" + ">");
			
			//XLSX
			if( (pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 5)&& 
					(pubContextObj.getBpubContextGroup().getGroupType() != null) &&
					(pubContextObj.getBpubContextGroup().getGroupType().intValue() == 0) && 
					(itemExportParam.getXlsxWithFormatInd() != null) &&
					(itemExportParam.getXlsxWithFormatInd().equals("1") )) {

				publishXMLSpecBuf.append("<xlsxWithFormatInd>1</xlsxWithFormatInd>");
	
			}
			
			//saved set
			Long savedSetId = null;
			boolean isSavedSetTemp = false;
			// A non-empty item id list becomes a new saved set, created now, before the job
			// exists, and marked temp="true" in the spec.
			if( itemExportParam.getItemIdList() != null && itemExportParam.getItemIdList().size() != 0 ) {
				isSavedSetTemp = true;
				BsavedSet ss = saf_.createSavedSetAndAddItems(repo, itemExportParam.getItemIdList() , true, bs);
				savedSetId = ss.getSavedSetId();
			}
			
			//search config or alternative advanced search 
			List<BtextSearchConfig> textSearchList = getTextSearchConfigListFromSearchParam(itemExportParam, mro, bs);
			if( textSearchList != null && textSearchList.size() != 0 ) {
				savedSetOrSearchConfig = true;
				String xmlStr = EPIMUtility.convertTextSearchConfigListToXmlStr(textSearchList);
				publishXMLSpecBuf.append(xmlStr);
			}
			
			if( savedSetId != null ) {
				savedSetOrSearchConfig = true;
				if(isSavedSetTemp) {
					publishXMLSpecBuf.append("<" + "savedSet" + " Id=\""+savedSetId+"\" temp=\"true\" >");
					publishXMLSpecBuf.append("</" + "savedSet" + ">");
				}
				else {
					publishXMLSpecBuf.append("<" + "savedSet" + " Id=\""+savedSetId+"\">");
					publishXMLSpecBuf.append("</" + "savedSet" + ">");
				}
			}
			
			// Listed saved set ids are written as given, with no lookup here; a non-null but empty
			// list adds nothing and leaves the filter flag unchanged.
			if( itemExportParam.getSavedSetIdList() != null ) {
				for( Long curSavedSetId : itemExportParam.getSavedSetIdList() ) {
					savedSetOrSearchConfig = true;
					
					publishXMLSpecBuf.append("<" + "savedSet" + " Id=\""+curSavedSetId+"\">");
					publishXMLSpecBuf.append("</" + "savedSet" + ">");
				}
			}
			
			// output targets
			if(itemExportParam.isCreateTableInd()){
				publishXMLSpecBuf.append("<output>");
				publishXMLSpecBuf.append("<toFile>yes</toFile>");
				publishXMLSpecBuf.append("<toTable>yes</toTable>");
				publishXMLSpecBuf.append("</output>");
			}
			else{
				publishXMLSpecBuf.append("<output>");
				publishXMLSpecBuf.append("<toFile>yes</toFile>");
				publishXMLSpecBuf.append("<toTable>no</toTable>");
				publishXMLSpecBuf.append("</output>");
				
			}
			
			// get publish plan script of the first plan with the given name
			if( itemExportParam.getPubPlanName() != null && itemExportParam.getPubPlanName().trim().length() != 0) {
				// Only the first plan whose name matches exactly, case included, is used; no match
				// writes no scriptFile and raises no error.
				ArrayList<PubPlanObject> planObjList = pif_.getPubPlanForContext(pubContextObj.getName(), bs );
				
				if( planObjList != null && planObjList.size() != 0 ) {    
					Iterator<PubPlanObject> iter = planObjList.iterator();
					while (iter.hasNext()) {
						PubPlanObject planObj =iter.next();
						if( itemExportParam.getPubPlanName().equals(planObj.getName()) ) {
							publishXMLSpecBuf.append("<" + "scriptFile" + ">" + planObj.getScript() + "</" + "scriptFile" + ">");
							break;
						}
					}
				}
			}
			
			//all items
			if( savedSetOrSearchConfig == false ) {
				publishXMLSpecBuf.append("<allItemsInd>");
				publishXMLSpecBuf.append("yes");
				publishXMLSpecBuf.append("</allItemsInd>");
			}
			
			publishXMLSpecBuf.append("</publicationSpecification>");
			
			//and do the publish
			getLogger().fine("publishXMLSpecBuf = " + publishXMLSpecBuf.toString() );
			// Input file and schedule are always null from this path, so the input file check in
			// createPublishJob is skipped.
			return createPublishJob(publishName, publishInputFQName, publishXMLSpecBuf.toString(), publishSchedule, repo, itemExportParam.getTransmissionId(), bs );
		}
	}	
	
	
	/**
	 * Checks the output, log and job directories and the spec first, so bad configuration fails
	 * before a job row is written. Returns the new job id.
	 */
	private Long createPublishJob(String publishName, String publishInputFQName, String publishSpec, String publishSchedule, BmasterRepository repo, Long transmissionId, Bsession bs ) throws Exception {
		if ( (publishInputFQName != null) && (publishInputFQName.length() != 0) ) { 
			File file = new File(publishInputFQName);
			if ( ! file.exists()) {
				getLogger().severe("Publish input file "+ publishInputFQName + " does not exist.");
				throw new RemoteException("Publish input file "+ publishInputFQName + " does not exist.");
			}
		}
			

		// Check the output and log directories before adding the publish job into job table
		File publishOutputDir = new File(publishOutputPath);
		if(!publishOutputDir.exists()){
			getLogger().severe("Publish output directory "+ publishOutputPath + " does not exist.");
			throw new RemoteException("Publish output directory "+ publishOutputPath + " does not exist.");
		}
		
        File publishLogDir = new File(publishLogPath);
		if(!publishLogDir.exists()){
			getLogger().severe("Publish log directory "+ publishLogPath + " does not exist.");
			throw new RemoteException("Publish log directory "+ publishLogPath + " does not exist.");
		}
		
		if ( (publishSpec != null) && (publishSpec.length() != 0) ) {
			getLogger().fine("  publishName:" + publishName );
			getLogger().fine("  publishInputFQName:" + publishInputFQName );
			getLogger().fine("  publishSpec:" + publishSpec );
			getLogger().fine("  publishSchedule:" + publishSchedule );
		} else {
			getLogger().severe("Publish parameter is null.  Nothing to publish.");
			throw new RemoteException("Publish parameter is null.  Nothing to publish.");
		}
			

		// create a new job with publish spec
		File jobDir = new File(jobDirPath);
		// The job directory must be an existing writable directory; the output and log paths are
		// only checked for existence.
		if ( !(jobDir.isDirectory() && jobDir.canWrite()) ) {
			getLogger().severe("Job directory '" + jobDir + "' is invalid or not accessible");
			throw new RemoteException("Job directory '" + jobDir + "' is invalid or not accessible");
		}
		Bjob job = new Bjob();
		
		// create a new job history
		BjobHistory bPublishHistory = new BjobHistory();
		
		//Set other default values
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		if(job.getNextExecutionTime() == null) 	job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));	
		// Type code 37 is used for both the job and its history; keep the two in step.
		job.setJobTypeCode(String.valueOf(37));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);
		job.setBmasterRepository(repo);
		job.setTransmitFileInd(transmissionId);
		
		// Additional XML Data: publication name, publish file spec
		HashMap<String, String> addHash = new HashMap<String, String>();
		
		
		addHash.put("publicationName", publishName);
		addHash.put("publicationInputFQName", publishInputFQName);
		addHash.put("publicationSpec", publishSpec);
		String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
		job.setAdditionalXmlData(addXML);
		
		// set the app server url in bPublishHistory
		bPublishHistory.setAppserverJndi(jbossContextUrl);
		
		// job history data
		bPublishHistory.setJobDate(new Timestamp(System.currentTimeMillis()));
		bPublishHistory.setUserLogin(bs.getBuser().getLogin());
		bPublishHistory.setUserId(bs.getBuser().getUserId());
		// The job is queued with a placeholder log name, which is replaced once the job id is
		// known.
		bPublishHistory.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_QUEUE);//set to queued status
		bPublishHistory.setLogfile(" ");
		
		bPublishHistory.setNumDeletes(new Long(0));
		bPublishHistory.setNumErrors(new Long(0));		
		bPublishHistory.setNumInserts(new Long(0));
		bPublishHistory.setNumUpdates(new Long(0));
		bPublishHistory.setJobTypeCode(Integer.toString(37));

		bPublishHistory.setBmasterRepository(repo);
	
		// Now create a new job
		job = jf_.storeJobAndJobHistory(job, bPublishHistory, bs);
		
		// file names are <prefix><jobId>_<publishName>
		String fileName = publishPrefix + job.getJobId();
		if( publishName != null && publishName.length() != 0) {
			fileName += "_" + publishName;			
		}
		//replace /() etc with _
		fileName = FileUtility.getValidFileNameAndTableName(fileName);
		
		//log file name will be the same regardless to output format
		File logFile = FileUtility.generateFile(publishLogPath, fileName, "log", false, "_");
		bPublishHistory.setLogfile(logFile.getName());
		
		// Output is always written to a file, always with a CSV extension.
		boolean outputToFile = true;
		if( outputToFile ) {
			//extension can only be CSV
			File outFile = FileUtility.generateFile(publishOutputPath, fileName, "csv", false, "_");
			if( outFile == null ) {
				String fullFileName = publishOutputPath + fileName + ".csv";
				getLogger().severe("Error create publication output file " + fullFileName);
				throw new RemoteException("Error create publication output file " + fullFileName);				
			}
			bPublishHistory.setFilename(outFile.getName());
		}

		// store the job history with the file names
		HistoryFacade.getNewInstance().storeJobHistory(bPublishHistory, bs);
		
		return job.getJobId();
	}
}
