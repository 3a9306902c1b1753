package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webapps.webcm.importcfg.ImportCfgSyncInForm;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ItemUtil extends BaseUtil {    
    
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
 	
    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
    private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
    private AdminFacade af_ = AdminFacade.getInstance();
    private JobsFacade jf_ =  JobsFacade.getInstance();
    
    
 /**
  * Builds a type-1 job from the import request and queues it for immediate execution, with
  * auto-execute off and status 0. All import options are serialized into the job's additional XML.
  * Returns the stored job's id.
  */
 public Long makeSyncInJobForImportConfig(ItemImportParamDTO itemImportParam, MasterRepositoryObject repository, BimportConfig importConfig, BrmtDsn rmtDsn, Bsession bs) throws Exception {
        repository.getMasterRepository().getRepositoryId();
        Long importConfigId = importConfig.getImportConfigId();
        BmasterRepository topRepoObj = repository.getMasterRepository();
        Bjob job = new Bjob();
        job.setBmasterRepository(topRepoObj);
        getLogger().info("makeMultiRepoSyncInJob for top repo: " +  topRepoObj.getName());
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
        job.setJobTypeCode(String.valueOf(1));
        job.setStatus( new Long(0));
        job.setAutoExecuteInd(new Long(0));
        job.setUserId(bs.getBuser().getUserId());
        job.setStartTime(ts);
        // Any exception thrown in this block is caught below, including the language lookup
        // failure. The job is then still stored, with no additional XML data.
        try{

            HashMap<String,String> dataHash = new HashMap<String,String>();
            JobXmlObj jobXmlObj =new JobXmlObj();
            
            
            
            //Encoding - 
            if (itemImportParam.getFileEncoding() != null && !itemImportParam.getFileEncoding().equals("") ) {
                dataHash.put("SYNC_ENCODING", itemImportParam.getFileEncoding());
            } else {
                dataHash.put("SYNC_ENCODING", "DEFAULT");
            }
            //Language
              if (itemImportParam.getLanguageId() != null) {
                Blanguage langObj = af_.getLanguage(itemImportParam.getLanguageId(), bs);
                if (langObj ==null) {
                    throw new ObjNotFoundException("Language", itemImportParam.getLanguageId(), "ItemImportParamDTO");
                }
                // The default language adds no SYNC_TO_LANGUAGE key. Its absence stands for the
                // default.
                if (langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1) {
                    // default
                } else {
                    dataHash.put("SYNC_TO_LANGUAGE", langObj.getExtension());
                }
            }
            
            // validations options 
            boolean validateInd = false;
            if (itemImportParam.isValidateImportFileColumnCountInd() ) {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "0");
            }
            
            if (itemImportParam.isValidateImportFileRequiredAttrInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "0");
            }
            
            if (itemImportParam.isValidateImportFileNonPKDataInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "0");
            }
            
            if (itemImportParam.isValidateBusinessKeysInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "0");
            }        
            
            if (itemImportParam.isValidateImportFileColumnDataTypeInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "0");
            }
            
            // The default is written first so that the key is present even when no validation is
            // requested.
            dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");
            // This is true when any of the five validation options is set. The error-row export
            // and the proceed option are written only in that case.
            if (validateInd) {
                // only produce export file if validation is checked
                if (itemImportParam.isProduceExportFileWithErrorRowsInd()) {
                    dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "1");
                    dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", itemImportParam.getErrorRowsExportFileName());
                } else {
                    dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");
                }
                
                Integer proceedOption = itemImportParam.getProceedOption();
                // Only 0, 1 and 2 are accepted. Any other value, or null, leaves the key absent.
                if (proceedOption != null && (proceedOption == 0 || proceedOption == 1 || proceedOption == 2)) {   
                    dataHash.put("IMPORT_CONFIG_PROCEED_OPTION", proceedOption.toString());
                }
            }
            
            // Only the string "1" enables triggers. Null or any other value writes "2", not "0".
            if (itemImportParam.getAllowExternalTrigger() != null && itemImportParam.getAllowExternalTrigger().equals(String.valueOf(1))) {
            	dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(1));
            } else {
            	dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(2));
            }
            
            // A non-empty per-repository map takes precedence. In that case the global
            // SYNC_CREATE_ONLY and SYNC_UPDATE_ONLY keys are never written. Each repository gets
            // its own pair of keys; for example, repository 42 gets SYNC_CREATE_ONLY_42 and
            // SYNC_UPDATE_ONLY_42. When a value matches neither code, both keys of the pair are
            // "0".
            if(itemImportParam.getCreateUpdateOnlyMap() != null && itemImportParam.getCreateUpdateOnlyMap().size() != 0) {
        	HashMap<Long, Long> createUpdateOnlyMap = itemImportParam.getCreateUpdateOnlyMap();
        	Iterator<Long> itr = createUpdateOnlyMap.keySet().iterator();
        	while(itr.hasNext()) {
        		Long repoId = itr.next();
        		Long val = createUpdateOnlyMap.get(repoId);
        		if(val != null && val.toString().equals(ImportCfgSyncInForm.REPO_CREATE_ONLY_CODE)) {
        			dataHash.put("SYNC_CREATE_ONLY_"+ repoId, "1");
        			dataHash.put("SYNC_UPDATE_ONLY_"+ repoId, "0");
        		} else if(val != null && val.equals(ImportCfgSyncInForm.REPO_UPDATE_ONLY_CODE)) {
        			dataHash.put("SYNC_CREATE_ONLY_"+ repoId, "0");
        			dataHash.put("SYNC_UPDATE_ONLY_"+ repoId, "1");
        		} else {
        			dataHash.put("SYNC_CREATE_ONLY_"+ repoId, "0");
        			dataHash.put("SYNC_UPDATE_ONLY_"+ repoId, "0");
        		}
        	}
            } else {
	            if (itemImportParam.isCreateItemOnlyInd()) {
	            	dataHash.put("SYNC_CREATE_ONLY", "1");
	            } else {
	            	dataHash.put("SYNC_CREATE_ONLY", "0");
	            }
	            
	            if (itemImportParam.isUpdateItemOnlyInd()) {
	            	dataHash.put("SYNC_UPDATE_ONLY", "1");
	            } else {
	            	dataHash.put("SYNC_UPDATE_ONLY", "0");
	            }
	        }

            // This option is carried on the job object itself, not in the data map.
            if (itemImportParam.isValidateAfterSyncInd()) {
                jobXmlObj.setValidateAfterSyncInd(new Long(1));
            } else {
                jobXmlObj.setValidateAfterSyncInd(new Long(0));
            }
            
            if (itemImportParam.isIgnoreWSpaceInd()) {
                dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "1");
            } else {
            	dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "0");
            }
            if (itemImportParam.isDisallowNullPKInd()) {
            	dataHash.put("SYNC_DISALLOW_NULL_PK", "1");
            } else {
            	dataHash.put("SYNC_DISALLOW_NULL_PK", "0");
            }
            
            if (itemImportParam.isKeepValuesInd()) {
            	dataHash.put("SYNC_IN_KEEP_DATA_IND", "1");
            } else {
            	dataHash.put("SYNC_IN_KEEP_DATA_IND", "0");
            }
            
            if (itemImportParam.isSyncFormatDateInd()) {
            	dataHash.put("SYNC_FORMAT_DATE", "1");
            } else {
            	dataHash.put("SYNC_FORMAT_DATE", "0");
            }
            
            if (itemImportParam.isSyncScanHtmlInd()) {
            	dataHash.put("SYNC_SCAN_HTML", "1");
            } else {
            	dataHash.put("SYNC_SCAN_HTML", "0");
            }
            
            if (itemImportParam.isSyncScanXmlInd()) {
            	dataHash.put("SYNC_SCAN_XML", "1");
            } else {
            	dataHash.put("SYNC_SCAN_XML", "0");
            }
            
            dataHash.put("SAVE_AS_SET", "0");
            
            
            if (itemImportParam.isSaveAsSetInd()) {
            	dataHash.put("SAVED_SET_SEND_TO_WORKFLOW",itemImportParam.isSendSavedSetToWorkflowInd()? "1" : "0");
            	dataHash.put("SAVE_AS_SET", "1");
            	BsavedSet savedSet = null;
                // A null saved set id or a failed lookup is only logged. The code then falls
                // through to describing a new set by the name and description in the request.
                try {
                	Long savedSetId = itemImportParam.getSavedSetId().longValue();
                    if (savedSetId != null) {
                        savedSet = saf_.getSavedSet(savedSetId,bs);
                    }
                } catch (Exception ex) {
                    getLogger().warning(ex.getMessage());
                }
                
                // Only an existing saved set is marked for appending. It also takes its name and
                // description from the stored set, not from the request.
                if (savedSet != null) {
                    // attached to an existing saved set
                    dataHash.put("SAVED_SET_NAME", savedSet.getName());
                    dataHash.put("SAVED_SET_DESC",savedSet.getDescription());
                    dataHash.put("SAVED_SET_APPEND_IND", "yes");
                    dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "1");
                } else {
                    dataHash.put("SAVED_SET_NAME", itemImportParam.getSavedSetName());
                    dataHash.put("SAVED_SET_DESC", itemImportParam.getSavedSetDesc());
                    dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "0");
                }
            } 
            
            
            jobXmlObj.setImportConfigId(importConfigId);
            // With no source file name, a "File" data source resolves to the upload base directory
            // plus "/" plus its file name. For example, "/data/upload" and "items.csv" give
            // "/data/upload/items.csv". An unset directory gives "/items.csv". Other data source
            // types leave the file name null.
            if (itemImportParam.getSourceFileName() == null || itemImportParam.getSourceFileName().length() == 0) {
                String fileName = null;
                if ("File".equalsIgnoreCase(rmtDsn.getDsnTypeCode())) {
                    String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
                    if (outputPath == null || outputPath.length() == 0) outputPath = "";
                    fileName = outputPath + "/" + rmtDsn.getFileName();
                } else {
                    //no fileName
                }
                jobXmlObj.setFileName(fileName);
                
            } else {
                jobXmlObj.setFileName(itemImportParam.getSourceFileName());
            }
            jobXmlObj.setDataHash(dataHash);
            
            
            // The whole option object, data map included, is serialized into the job. A
            // serialization failure leaves the job's XML null.
            String tmpStr = ObjectXmlConvertor.toXml(jobXmlObj);
            job.setAdditionalXmlData(tmpStr);
        }catch (Exception ex){
            job.setAdditionalXmlData(null);
        }
        // store the job together with its queued sync-in history
        BjobHistory syncInHistoryVO = new BjobHistory();
        syncInHistoryVO.setJobDate(ts);
        syncInHistoryVO.setUserLogin(bs.getBuser().getLogin());
        syncInHistoryVO.setUserId(bs.getBuser().getUserId());
        syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
        syncInHistoryVO.setNumInserts(new Long(0));
        syncInHistoryVO.setNumUpdates(new Long(0));
        syncInHistoryVO.setNumDeletes(new Long(0));
        syncInHistoryVO.setNumErrors(new Long(0));
        syncInHistoryVO.setProcessingCount(new Long(0));
        syncInHistoryVO.setTotalItems(new Long(0));
        syncInHistoryVO.setLogfile(" ");
        syncInHistoryVO.setJobTypeCode(Integer.toString(1));
        syncInHistoryVO.setBmasterRepository(topRepoObj);
        // The job and its history are passed to a single call. The id is read afterwards, so it
        // reflects what that call set on the job.
        jf_.storeJobAndSyncInHistory(job, syncInHistoryVO, bs);

        return job.getJobId();
    }
 
    /**
	 * Move item to new node or remove item from node 
	 * @param repositoryId
	 * @param codeSetId
	 * @param targetNode
	 * @param srouceNode
	 * @param itemIdList
	 * @param searchConfigIdList
	 * @param savedSetId
	 * @param operation
	 * @param classificationType
	 * @param bs
	 * @return the id of the created sequence job, or null if none was created
	 * @throws Exception
	 */
	public Long moveItemToNode(Long repositoryId,Long codeSetId,String targetNode,String srouceNode, List<Long>  itemIdList,List<Long>  searchConfigIdList,Long savedSetId,long operation,int classificationType, Bsession bs) throws Exception{
		Long retValue = null;
		MasterRepositoryObject repo = null;
		repo = rf_.getMasterRepository(repositoryId, bs);
		if(repo == null) throw new ObjNotFoundException("Repository", repositoryId);
		BcodeSet codeSet = pf_.getCodeSet(codeSetId, bs, false, false);
		if(codeSet == null) throw new ObjNotFoundException("Codeset", codeSetId);
		
		// A target node is required for operations 1 and 2. A target node that is given must exist
		// in the code set.
		if(targetNode == null){
			if(operation == 1 || operation == 2)
				throw new ObjRequiredException("targetNode");
		}
		else {
			BcodeSetDetail codeDetail = pf_.getCodeSetDetail(codeSetId, targetNode, bs);
			if(codeDetail == null)
				throw new ObjNotFoundException("Codeset Detail", targetNode, "Codeset", codeSet.getName());
		}
		if(srouceNode != null){
			BcodeSetDetail codeDetail = pf_.getCodeSetDetail(codeSetId, srouceNode, bs);
			// An unknown source node is rejected only for operation 1. For other operations it is
			// passed through unchecked.
			if(codeDetail == null && operation == 1)
				throw new ObjNotFoundException("Codeset Detail", srouceNode, "Codeset", codeSet.getName());
		}
		
		// Work is done only when a non-empty target node is given or the operation is 3. Otherwise
		// nothing changes and null is returned.
		if( (targetNode != null && !"".equals(targetNode) ) || operation == 3 ){
			List<CustomProductSequenceObject> customProductSequenceList = new ArrayList<CustomProductSequenceObject>();
			// An explicit item list is stored synchronously and the method returns null. A null or
			// empty list queues a background job instead.
			if(itemIdList != null && itemIdList.size() != 0){
				CustomRepositoryItem item = null;
				// Sequence numbers start at 0 and follow the order of the given item ids.
				int sequenceNum = 0;
				for(Long itemId: itemIdList){
					item = rdf_.getItem(itemId, repo, bs);
					// A single missing item aborts the whole call before anything is stored.
					if(item == null)
						throw new ObjNotFoundException("Item", itemId);
					String pk1Value = null;
					String pk2Value = null;
					String pk3Value = null;
					String pk4Value = null;
					String pk5Value = null;
					String key;
					int count;
					
					// Up to five primary key values are mapped to pk1 through pk5 in list order,
					// and any extra values are ignored. For example, ["A","B"] gives pk1 "A" and
					// pk2 "B", and pk3 through pk5 stay null.
					ArrayList<String> pkList = item.getPrimaryKeyValues(bs);
					if(pkList != null){
						count = 1;
						Iterator<String> it = pkList.iterator();
						while(it.hasNext()){
							key = (String) it.next();
							switch(count++)
							{
								case 1:
									pk1Value = key;
									break;
								case 2:
									pk2Value = key;
									break;
								case 3:
									pk3Value = key;
									break;
								case 4:
									pk4Value = key;
									break;
								case 5:
									pk5Value = key;
									break;
								default:
							}
						}
					}
					
					CustomProductSequenceObject cpso= new CustomProductSequenceObject();
					cpso.setCustomRepositoryItem(item);
					cpso.setProductPk1Value(pk1Value);
					cpso.setProductPk2Value(pk2Value);
					cpso.setProductPk3Value(pk3Value);
					cpso.setProductPk4Value(pk4Value);
					cpso.setProductPk5Value(pk5Value);
					cpso.setSequenceNum(sequenceNum++);
					
					customProductSequenceList.add(cpso);
				}
				
				if(customProductSequenceList != null && customProductSequenceList.size() > 0){
					// An empty source node is normalized to null before storing.
					if("".equalsIgnoreCase(srouceNode)) 
						srouceNode = null;
					// Operation 3 works on the source node. Every other operation works on the
					// target node.
					rif_.storeProductTaxonomySequence(bs, repo, codeSet, operation== 3 ? srouceNode: targetNode, customProductSequenceList, srouceNode, operation, classificationType);
				}  
			}else{
				if("".equalsIgnoreCase(srouceNode)) 
					srouceNode = null;
				// queue a background sequencing job
				ArrayList<BtextSearchConfig> tsl = new ArrayList<BtextSearchConfig>();
				// A null list means no search configurations are used. One unknown id fails the
				// call.
				if(searchConfigIdList != null){
					BtextSearchConfig textSearchConfig;
					for(Long id : searchConfigIdList){
						textSearchConfig = tsf_.getTextSearchConfigById(id, bs);
						if(textSearchConfig == null)
							throw new ObjNotFoundException("Text search config", id);
						tsl.add(textSearchConfig);
					}
				}
				BsavedSet savedSet = null;
				// A saved set id of 0 means no saved set. The id must not be null on this path.
				if(savedSetId.longValue() != 0){
					savedSet = saf_.getSavedSet(savedSetId, bs);
					if(savedSet == null)
						throw new ObjNotFoundException("SavedSet", savedSetId);
				}
				//create new Job
				retValue = jf_.createTaxonomyNodeSequenceJob(repo.getMasterRepository(), tsl, savedSet, operation== 3 ? srouceNode: targetNode, codeSet.getName(), operation, classificationType, bs);
			}
		}
		return retValue;
	}

   }
