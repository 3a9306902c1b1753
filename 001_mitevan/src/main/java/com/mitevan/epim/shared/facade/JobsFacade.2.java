package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;

public class JobsFacade extends BaseFacade{
	
	/** ------------------------------------------------------------
	 * Print out the mapping and other options that were used for a
	 * particular code set import
	 * ------------------------------------------------------------*/
	private void recordCodeSetImportOptions(BcodeSet cs,
			PrintWriter logFileWriter,
			ImportCodeSetOptionsObj importOptions,
			Bjob job,
			String errorFileName,
			String importFileName,
			JobXmlObj jobXmlObj,
			Bsession bsession,
			Session session) throws Exception {
		
		String csName = "";
		getLogger().log(Level.INFO, "Enter ");                        
        	
			//----------------------------
			// Write the date/time
			//----------------------------
        	writeLog(logFileWriter, Calendar.getInstance().getTime() +  ": Begin CodeSetImport: ");
			
			//--------------------------------------------------
			//Write the name of the Code Set being imported.
        	//--------------------------------------------------
			csName = cs.getName();
			writeLog(logFileWriter, "    Code Set: " + csName);
			
			//----------------------------
			//Write the options
			//----------------------------
			writeLog(logFileWriter, "    Option: ");
			writeLog(logFileWriter, "        Is Add: " + importOptions.getIsAdd());
			writeLog(logFileWriter, "        Is Update: " + importOptions.getIsUpdate());
			writeLog(logFileWriter, "        Is Delete: " + importOptions.getIsDelete());
			writeLog(logFileWriter, "        Encoding: " + importOptions.getEncodingOption());
			writeLog(logFileWriter, "        FileName: " + importOptions.getImportFileName());
			
			//----------------------------
	        //Write an empty line
	        //----------------------------
			writeLog(logFileWriter, "\n ");

			getLogger().log(Level.INFO, "Exit");
	}

	
	/**
	 * Checks whether the job's user may sync into every repository the import touches. A view,
	 * when given, decides alone and importConfigId is ignored. Names of denied repositories are
	 * appended to strBuf, which is not cleared first. Example: config repos A, B, C with B and C
	 * denied returns false and appends "B, C".
	 */
	private boolean hasRepoPermission(Long jobUserId, Long importConfigId, Bview bView, 
			StringBuffer strBuf, Bsession bsession) throws Exception {
		
		String repName = "";
		boolean retValue = true;
		ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
		RepositoryFacade repoFacade = RepositoryFacade.getNewInstance();
		// This session carries only the job's user, so the repository lookups below are made as
		// that user rather than as the caller of bsession.
		Bsession userSession = new Bsession();
		
		//Construct a session for the proper user
		Buser jobUser = AdminFacade.getInstance().getUser(jobUserId, false, bsession);
		userSession.setBuser(jobUser);
		
		if (bView != null) {
			BmasterRepository repo = bView.getBmasterRepository();						
			BmasterRepository userRepo = repoFacade.getMasterRepositoryLite(repo.getMasterRepositoryId(), userSession);
			// A repository the user cannot load counts as denied, the same as one that loads but
			// refuses sync-in.
			if (userRepo == null || !userRepo.canSyncIn()) {				
				retValue = false;
				repName = repo.getName();
				strBuf.append(repName);
			}
		} else {
			BimportConfig ic = icFacade.getImportConfig(importConfigId, userSession);
			if (ic.getBimportConfigDetails() != null) {
				int i = 0;
				for (Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator(); iter.hasNext();) {
					BimportConfigDetail icd = iter.next();
					BmasterRepository thisRepo = icd.getBmasterRepository();
					BmasterRepository userRepo = repoFacade.getMasterRepositoryLite(thisRepo.getMasterRepositoryId(), userSession);
					if (userRepo == null || !userRepo.canSyncIn()) {
						retValue = false;
						// The separator goes only between names, so a single denied repository
						// gives just its name.
						if (i > 0) {
							strBuf.append(", ");
						}
						strBuf.append(thisRepo.getName());
						i++;
					}
				}
			}
		}
		return retValue;
	}
	
	/** -----------------------------------------
	 * Determine if the server is configured to
	 * check for changed data between the imported
	 * data and the repo data.
	 * Returns a list of one or more repository
	 * names that should be checked for changed
	 * data before update.
	 * -----------------------------------------*/
	private ArrayList<String> doCheckForChangedDataSettings(Bsession bsession) throws Exception {
		
		ArrayList<String> retValue = new ArrayList<String>();
		BserverProperty prop = AdminFacade.getInstance().getServerProperty("setup.import.checkForChangedDataRepoList", bsession);
        if (prop != null) {
        	String propValue = prop.getPropertyValue();
            if (propValue != null && propValue.length() > 0) {
            	boolean found = false;
            	// Tokens are not trimmed and empty tokens are skipped, and the names are later
            	// matched exactly against repository names. Example: "Items,Parts" gives [Items,
            	// Parts], but "Items, Parts" gives [Items, " Parts"], and " Parts" never matches.
            	StringTokenizer st = new StringTokenizer(propValue, ",", false);
            	String token = null;
            	while (!found && st.hasMoreTokens()) {
            		token = st.nextToken();
            		retValue.add(token);
            	}
            }
        }
		return retValue;
	}
	
	/** ------------------------------------------------------------
	 * Print out the mapping and other options that were used for a
	 * particular SyncIn
	 * ------------------------------------------------------------*/
	private void recordSyncInOptions(PrintWriter logFileWriter,
			Bview bView,
			ImportOptionsObj importOptions,
			Long importConfigId,
			Bjob job,
			String errorFileName,
			String importFileName,
			JobXmlObj jobXmlObj,
			Bsession bsession,
			Session session) throws Exception {
		
		String repName = "";
		String jobFileName = "";
		BimportConfig ic = null;
		getLogger().log(Level.INFO, "Enter ");                        
        
		// Read up front because the single-view and multi-repo sections below both check
		// repository names against this list.
		ArrayList<String> changedDataRepoList = doCheckForChangedDataSettings(bsession);
	
		//----------------------------
		// Write the date/time
		//----------------------------
		writeLog(logFileWriter, Calendar.getInstance().getTime() +  ": Begin SyncIn: ");
		
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
			
		if(jobXmlObj != null){
			jobFileName = jobXmlObj.getFileName();
		}			

		//---------------------------------------------------------------------------------
		//Write the name of the View being imported.
		//For multi-repo SyncIn, view is null; the import config
		//is written out below instead.
        //---------------------------------------------------------------------------------
		if (bView != null && importConfigId == null) {
			repName = bView.getBmasterRepository().getName();
        	writeLog(logFileWriter, "    View: " + bView.getName() + " (ViewId: " + bView.getViewId().intValue() + ") (Repository: " + repName + ")");
		}

		//------------------------------------------
		// For multi-repo SyncIn, write out the
		// name of the import config and repositories
		//------------------------------------------
		if (importConfigId != null) {			
			ic = icFacade.getImportConfig(importConfigId, bsession);
			String repoList = determineMultiRepoList(ic, bsession, session);
			String extraMsg = "";
			// type code 7 is an XML import
			if (ic.getTypeCode() != null && ic.getTypeCode().intValue() == 7) {
				// This sets a flag on the caller's options object, not only on the log. Anything
				// reading importOptions after this call sees the XML flag.
				importOptions.setIsXMLImport(true);
				extraMsg += "    This is XML Import";
			}
			
			if (ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd().intValue() == 1) {
				extraMsg += "    This is FULL REPOSITORY REPLACEMENT";
			}
			writeLog(logFileWriter, "    Multi Repo Import: " + ic.getName() + "  " + repoList + extraMsg);
		}

		// A null or blank sync language is logged as "Default".
		String stl = importOptions.getSyncToLanguage();
		if (stl == null || stl.trim().length() == 0) {
			stl = "Default";
		}
		
		
		//----------------------------
		//Write the options
		//----------------------------
		if (importOptions != null) {
			writeLog(logFileWriter, "    Option: ");
			writeLog(logFileWriter, "        Encoding: " + importOptions.getEncodingOption());
			writeLog(logFileWriter, "        Sync Language: " +  stl);
			writeLog(logFileWriter, "        Check Column Count: " +  importOptions.getShouldCheckColumnCount());
			writeLog(logFileWriter, "        Check Column Data Type: " +  importOptions.getShouldCheckColumnDataType());
			writeLog(logFileWriter, "        Validate After SyncIn : " +  importOptions.getShouldValidateAfterSyncIn());
			writeLog(logFileWriter, "        Produce Export of Errors: " +  importOptions.getShouldProduceExportOfErrors());
			writeLog(logFileWriter, "        Send SavedSet to Workflow: " +  importOptions.getShouldSendSavedSetToWorkflow());
			writeLog(logFileWriter, "        Check Required Attributes: " +  importOptions.getShouldCheckRequiredAttributes());
			writeLog(logFileWriter, "        Disallow Null Primary Keys: " +  importOptions.getShouldDisallowNullPK());
			writeLog(logFileWriter, "        Auto-Generate sequence values: " +  importOptions.getShouldPerformSequenceGen());
			writeLog(logFileWriter, "        Produce SavedSet of Removed Items: " +  importOptions.getShouldProduceSavedSetOfRemovedItems());
			writeLog(logFileWriter, "        Check for changed data before Update: " +  importOptions.getCheckForChangedDataBeforeUpdate());
			writeLog(logFileWriter, "        Worksheet Number (for Excel input only): " +  importOptions.getWorksheet());
			writeLog(logFileWriter, "        Keep Repository Values if source data is null: " +  importOptions.getKeepRepoValuesIfNull());
			writeLog(logFileWriter, "        Update Primary Key columns for existing items: " +  importOptions.getShouldPerformPKColUpdate());
			writeLog(logFileWriter, "        Force 1st-Time Sync (bulk insert; no updates or duplicate checks): " +  importOptions.getShouldForceFirstTimeSyncIn());
			writeLog(logFileWriter, "        Check For Non-Primary Key Data Errors (multiple repository import only): " +  importOptions.getShouldCheckForNonPriKeyErrorValues());
			writeLog(logFileWriter, "        Check For Business Key Data Errors: " +  importOptions.getShouldValidateBusinessKeysData());
				// Keyed by repository id. Each entry gets one line with the repository's name
				// loaded through bsession. A null or empty map logs a single "false" line.
				HashMap<Long, Boolean> createOnlyMap  = importOptions.getShouldCreateOnly();
				if (createOnlyMap != null && createOnlyMap.size() > 0) {
					for (Iterator<Long> iter = createOnlyMap.keySet().iterator(); iter.hasNext();) {
						Long repoId = iter.next();
						BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(repoId, bsession);
						Boolean value = createOnlyMap.get(repoId);
						writeLog(logFileWriter, "        Create Items Only (no update allowed) for repository "
								                 + masterRep.getName() + ": " + value.toString());
					}
				} else {
					writeLog(logFileWriter, "        Create Items Only (no update allowed): false");
				}
				
				HashMap<Long, Boolean> updateOnlyMap  = importOptions.getShouldUpdateOnly();
				if (updateOnlyMap != null && updateOnlyMap.size() > 0) {
					for (Iterator<Long> iter = updateOnlyMap.keySet().iterator(); iter.hasNext();) {
						Long repoId = iter.next();
						BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(repoId, bsession);
						Boolean value = updateOnlyMap.get(repoId);
						writeLog(logFileWriter, "        Update Items Only (no insert allowed) for repository "
								                 + masterRep.getName() + ": " + value.toString());
					}
				} else {
					writeLog(logFileWriter, "        Update Items Only (no insert allowed): false");
				}
			
			if (doAnyDataChecking(importOptions)) {
				// Only values 0, 1 and 2 have a text. Any other value writes no "If Errors" line.
				if (importOptions.getShouldProceedOption() == 0) {
					writeLog(logFileWriter, "        If Errors: Proceed with SyncIn of All Data");
				} else if (importOptions.getShouldProceedOption() == 1) {
					writeLog(logFileWriter, "        If Errors: Proceed with SyncIn of Valid Data Only");
				} else if (importOptions.getShouldProceedOption() == 2) {
					writeLog(logFileWriter, "        If Errors: Do Not Proceed with SyncIn if Any Errors");
				}
			}
		}
			
		//----------------------------
		//Write the name of the
		//SavedSet being created.
		//----------------------------
		writeIfNotNull(logFileWriter, importOptions.getSavedSetName(),
		 "    SavedSet: " + importOptions.getSavedSetName());
			
		//----------------------------
		//Write the name of the
		//Job XML file (if any).
		//----------------------------
		writeIfNotNull(logFileWriter, jobFileName,
		"    Job FileName: " + jobFileName );
			
		//----------------------------
		//Write the name of the
		//Error file (if any).
		//----------------------------
		writeIfNotNull(logFileWriter, errorFileName, 
		"    Error FileName: " + errorFileName);
			
		//--------------------------------
		//Write the name of the
		//Import file being used for SyncIn
		//--------------------------------
		writeIfNotNull(logFileWriter, importFileName, 
		"    Import FileName: " + importFileName);

		//----------------------------
		//Write the removed items
		//SavedSet name (if any).
		//----------------------------
		writeIfNotNull(logFileWriter, importOptions.getRemovedItemsSavedSetName(), 
		"    Removed Items SavedSet: " + importOptions.getRemovedItemsSavedSetName());
			
		//----------------------------
		//Indicate whether we will allow
		//alternate prim keys
		//----------------------------
		writeLog(logFileWriter, "    Alternate Primary Keys: " + importOptions.getShouldAllowAlternatePrimaryKeys());
			
		//----------------------------
		//Indicate if the custom file should
		//be deleted upon completion.
		//----------------------------
		writeLog(logFileWriter, "    Delete Custom File when completed: " + importOptions.getShouldDeleteCustomFile());


		//----------------------------
		//Determine if we need to write
		//out the alternate iid seq
	    //option.
		//----------------------------
		if (importOptions.getShouldAllowAlternatePrimaryKeys() && job.getBmasterRepository() != null) {
			MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);
			BformatAttr sequencePriKey = EPIMUtility.thisRepositoryHasSequencePrimaryKey(masterRepObj);
			if (sequencePriKey != null) {
				writeLog(logFileWriter, "    Allow Insert With Alternate Primary Keys and Auto-Sequence Generation: "
																				+ importOptions.getShouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq());
			}
		}

		//----------------------------
		//Indicate whether we will allow
		//external triggers
		//----------------------------
		writeLog(logFileWriter, "    Allow External Triggers: " + importOptions.getShouldAllowExternalTriggers());

		//----------------------------
		//Indicate whether this is a
		//deduplication process import
		//----------------------------
		writeLog(logFileWriter, "    Is Deduplication Process Import: " + importOptions.getIsDeduplicationImport());
		// The deduplication repository and table names are logged only for deduplication imports.
		if (importOptions.getIsDeduplicationImport()) {
			writeLog(logFileWriter, "       Repository Name: " + importOptions.getDeduplicationRepoName());
			writeLog(logFileWriter, "       Result Table Name: " + importOptions.getDeduplicationConsolidatedTableName());
			writeLog(logFileWriter, "       Merge Table Name: " + importOptions.getDeduplicationMatchedTableName());
		}
		//----------------------------
        //Write an empty line
        //----------------------------
		writeLog(logFileWriter, "\n ");

		//------------------------------------------------------------------------------------
		//Get the attribute mappings from repo attr to format attr and save in attrFormatAttrMap
		//------------------------------------------------------------------------------------
		if (bView != null && importConfigId == null) {
			 MasterRepositoryObject mro = repositoryFacade.getMasterRepository(bView.getBmasterRepository().getMasterRepositoryId(), bsession);

			 if (changedDataRepoList != null && changedDataRepoList.contains(mro.getMasterRepository().getName())) {
				 writeLog(logFileWriter, "    This repository is configured to NOT update records if imported data has not changed. ");
			 }
			 // Keyed by attribute id. If two mappings share an attribute, the later one in the
			 // list replaces the earlier.
			 HashMap<Long, BformatAttr> attrFormatAttrMap = new HashMap<Long, BformatAttr>();
			 for (Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator(); iter.hasNext();) {
	
				 BrepositoryFmtAttrMapping rfam = iter.next();
				 attrFormatAttrMap.put(rfam.getBformatAttr().getBattr().getAttrId() , rfam.getBformatAttr());
			}
			
			 HashMap<Long, String> attrSourceColNameMap = determineSourceColNames(bView, bsession, session);
			 HashMap<String, BformatAttr> dbTableFmtAttrMap  = new HashMap<String, BformatAttr>();
             String viewTypeCode = getViewTypeCode(bView, bsession, session);

             //----------------------------
             //Table heading name
             //----------------------------
             writeLog(logFileWriter, "    Mapped Columns: ");

             // dbTableFmtAttrMap is passed in empty. In this method it gets entries only through
             // this call, and the database branch below reads it by column name.
             List<BpltRmtTableColumn> cols = getMappedCols(bView.getViewId(), bsession, session, viewTypeCode, dbTableFmtAttrMap);

             if (cols != null) {
    			 for (Iterator<BpltRmtTableColumn> iter2 = cols.iterator(); iter2.hasNext();) {
    				 BpltRmtTableColumn column = iter2.next();
    				 // viewTypeCode selects how a column is named: "File" and "Repository" are
    				 // handled explicitly, and any other value is treated as a database view.
    				 if (viewTypeCode.equals("File")) {
    					writeLog(logFileWriter, "        COLUMN NAME: " +
                             getSourceColName(attrSourceColNameMap, column.getPhysicalName()) + " MAPPED TO: " + getFaName(attrFormatAttrMap, column.getPhysicalName()));
    				 } else if (viewTypeCode.equals("Repository")) {
					 	//system field columns are looked up by their description
    					String attrIdStr = column.getPhysicalName();
    					// Physical names of system fields start with a quote and "F_". Their
    					// lookup key is rebuilt from the column description, keeping the same
    					// quoted "F_" form.
    					if (attrIdStr.startsWith("\"F_")) {
    						attrIdStr = "\"F_" + column.getDescription() + "\"";
    					}
    				 	writeLog(logFileWriter, "        COLUMN NAME: " +
                             getRepoSourceColName(column.getPhysicalName()) + " MAPPED TO: " + getFaName(attrFormatAttrMap, attrIdStr));
    				 } else { //assume database
    					 BformatAttr fa = dbTableFmtAttrMap.get(column.getName());
                      writeLog(logFileWriter, "        COLUMN NAME: " +
                             getSourceColName(attrSourceColNameMap, column.getPhysicalName()) + " MAPPED TO: " + fa.getName());
    				 }
    			 }
    		}
            //----------------------------
            //Write an empty line
            //----------------------------
			writeLog(logFileWriter, "\n ");
         }
		 
		 //--------------------------------------------------------------------
		 // Multi-repo SyncIn
		 // Loop through all repositories looking in the importConfigDetails for column mappings
		 //--------------------------------------------------------------------
		 if (importConfigId != null && ic != null) {

			int numRepos = ic.getBimportConfigDetails().size();
			 // The loop runs once per import config detail, asking for them by ordered position.
			 for (int i = 0; i < numRepos; i++) {
				 	int idx = i;
				 	// For XML imports (type code 7) the ordered positions asked for are 1..n
				 	// instead of 0..n-1. Example: with 3 details, positions 1, 2 and 3 are
				 	// fetched.
				 	if (ic.getTypeCode() != null && ic.getTypeCode().intValue() == 7) {
				 		idx += 1;
				 	}
		            BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(ic, idx);
		            
		            if (changedDataRepoList != null && changedDataRepoList.contains(icd.getBmasterRepository().getName())) {
						 writeLog(logFileWriter, "    This repository is configured to NOT update records if imported data has not changed. ");
					 }

		            writeLog(logFileWriter, "    " + icd.getBmasterRepository().getName() + " Mapped Columns: ");
		            if (icd.getBimportConfigColumns() != null) {
		            	boolean defaultValues = false;
		            	for (Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator(); iter.hasNext();) {
		            		BimportConfigColumn column = iter.next();
		            		// A column with a non-blank source name is logged as a mapping. Any
		            		// other column only raises defaultValues, so that all mapped lines
		            		// come first and the default values are listed after them in a second
		            		// pass.
		            		if (column.getSourceColumnName() != null && column.getSourceColumnName().trim().length() > 0) {
		            			writeLog(logFileWriter, "        COLUMN NAME: " +
		            				column.getSourceColumnName() + " MAPPED TO: " + column.getBformatAttr().getName() + getLang(column));
		            				
		            		} else {
		            			defaultValues = true;
		            		}
		            	}
		            	
		            	if (defaultValues) {
		            		for (Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator(); iter.hasNext();) {
			            		BimportConfigColumn column = iter.next();
			            		// This second pass lists only columns whose source name is null.
			            		if (column.getSourceColumnName() == null) {
			            			writeLog(logFileWriter, "        DEFAULT VALUE: " +
			            					column.getDefaultValue() + " ASSIGNED TO: " + column.getBformatAttr().getName());
			            		}
		            		}
		            	}
		            }
			 }
            //----------------------------
            //Write an empty line
            //----------------------------
			writeLog(logFileWriter, "\n ");
		 }
		 
		 getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Returns a suffix ready to append to a mapping line: " (language: <name>)" when the column's
	 * language extension is found in the cached language table. It returns "" when there is no
	 * extension, no cache, or no matching language.
	 */
	private String getLang(BimportConfigColumn column) {

		String retValue = "";
		if (column != null && column.getLanguageExt() != null) {
			String ext = column.getLanguageExt();
			HashMap<String, Blanguage> langExtMap = DataCacheManager.getLanguageExtHash();
			if (langExtMap != null) {
				Blanguage lang = langExtMap.get(ext);
				if (lang != null) {
					retValue = " (language: " + lang.getName() + ")";
				}
			}
		}
		return retValue;
	}

	/**
	 * Writes str only when value is non-null. The check is on value alone, so an empty string
	 * still causes str to be written.
	 */
	private void writeIfNotNull(PrintWriter logFileWriter, String value, String str) {
		if (value != null) {
			writeLog(logFileWriter, str);
		}
	}
	
}
