package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {

    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

    protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

    protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();

    protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();

    protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();

    protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();

    protected BjobHistory syncInHistoryVO;

    protected Bsession bsession;

    protected PrintWriter logFileWriter = null;

    /**
     * Executes this import configuration 
     *
     * @return true if batch was started, false otherwise
     * @throws Exception if the import configuration fails
     */
    public boolean syncImportConfig(BjobHistory syncInHistoryVO1, Bjob job, OrderedHashMap<String, String> attrNamesMap,
                                    BimportConfig importConfig, PrintWriter logFileWriter1, PrintWriter errorFileWriter,
                                    ImportOptionsObj importOptions, Date effectiveDate, String taxNodeValue,
                                    Bsession bsession1, Session session, String fullLogFileName) throws Exception {
        ResultSet rs = null;
        long jobStartTime = System.currentTimeMillis();
        boolean batchStarted = false;
        Connection conn = null;
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;

        logger.log(Level.INFO, "Enter - importConfigId " + importConfig.getImportConfigId() + " jobId: "+job.getJobId().intValue());
        try {
            this.syncInHistoryVO = syncInHistoryVO1;
            this.logFileWriter = this.createLogWriter(fullLogFileName, true);

            HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = null;
            HashMap<Long, ICDNodeObj> icdOrderMap = null;
            HashMap<Long, String> autoGenColNameMap = null;
            BimportConfigDetail icd = null;
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(job.getJobId());
            importConfigUpdatesTableMap = SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(job.getJobId());
            autoGenColNameMap = SyncInJobSetting.getInstance().getAutoGenColNameMap(job.getJobId());
            SyncInJobSetting.getInstance().setLogFileWriter(job.getJobId(), this.logFileWriter);

            joinColAutoSeqMap = getJoinColToAutoSeqMap(importConfig, autoGenColNameMap, icdOrderMap, bsession1);
            // In saved-set-only mode this is the first detail that has mapped columns, not
            // position 1 of the order map, so icd can be null when no detail has any columns.
            icd = getFirstImportConfigDetailToProcess(importOptions, importConfig, icdOrderMap);

            // If the owner edit permission has to be checked and the repository
            // has an owner format attribute, store the owner code set mapping
            // and the current user's group mapping in the Sync In job setting map.
            Bsession userSession = this.getUserSession(bsession);
            MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
            if (repositoryItemFacade.needCheckOwnerEditPermision(mro, userSession) && mro.getOwnerFmtAttr() != null) {
                OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = ProfileFacade
                    .getInstance().getCodeSetDetailMap(mro.getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, userSession);
                HashMap<String, Long> curUserGroupNameToIdMap = this.retrieveCurUserGroupNameToIdMap(userSession);
                SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(syncInHistoryVO.getBjob().getJobId(), ownerFmtAttrCodeSetMap);
                SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(syncInHistoryVO.getBjob().getJobId(), curUserGroupNameToIdMap);
            }

            // For users other than the system user, get the attribute security mapping
            // and add it to Sync In job setting map.
            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            if (!DataAccessHelper.isSystemUser(userSession.getBuser())) {
                SecurityFacade securityFacade = SecurityFacade.getNewInstance();
                attrSecurityMap = securityFacade.getAttrSecurityMap(mro.getMasterRepository().getRepositoryId(), 0, userSession);
            }
            // This runs for every user, so for the system user the job's attribute security entry
            // is set to null rather than left unchanged.
            SyncInJobSetting.getInstance().setAttrSecurityMap(syncInHistoryVO.getBjob().getJobId(), attrSecurityMap);

            if (this.isContentsReplacement(importConfig)) {
                // flag that we have to write out error.XML job add file to export
                importOptions.setShouldProduceExportOfErrors(true);
                // The job-add XML data for the error file is written before the snapshot check, so
                // it is already in place if that check aborts the job.
                this.syncImportConfigSetJobAddXmlData(job, importOptions.getErrorFileName(), conn);

                // If import a snapshot file that missing any attribute that
                // is defined in snapshot, this situation need to be handled to
                // prevent losing data.
                if (!this.verifyAllSnapshotAttrs(icd, bsession1)) {
                    // The ending line goes to the job log before the exception, because the throw
                    // skips the batch summary written further down.
                    this.writeLog(this.logFileWriter, "\n" + Calendar.getInstance().getTime() + ": Ending job.");
                    logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.missing.snapshot.attr", bsession1));
                    Object[] vargs = {};
                    throw new CatalogException("catalog.syncIn", "catalog.syncIn.missing.snapshot.attr", vargs, bsession1);
                }

                TableColumnInfo tci = importConfigUpdatesTableMap.get(icd.getImportConfigDetailId());
                // Java strings are immutable, so both setup calls receive these empty values
                // whatever the callees do with them.
                String selectAttrs = "";
                String selectAsAttrs = "";

                this.syncImportConfigSetupNewSource(conn, selectAttrs, selectAsAttrs, importConfig, icd, bsession1, tci,
                                                    job, importOptions);
                this.syncImportConfigSetupOldSource(conn, selectAttrs, selectAsAttrs, importConfig, icd, bsession1);

                BformatAttr changeNotifyConfigCol = icd.getBformatAttr();
                if (changeNotifyConfigCol != null) {
                    SyncInJobSetting.getInstance().setImportConfigChangeNotifyCol(job.getJobId(), changeNotifyConfigCol);
                }

                // This runs after both sources exist. It compares the typed staging table (table
                // name plus "_TYPED") with the old contents view on the primary key columns.
                this.syncImportConfigRemoveExtraneousRows(conn, tci.getTableName() + "_TYPED",
                                                          icd.getOldContentsViewName(), tci.getPriKeyNames(), icd,
                                                          job.getJobId());
            }


            int batchCount  = syncImportConfigDetail(importConfig, icd, job.getJobId(), importConfigUpdatesTableMap,
                                                     importOptions, effectiveDate, taxNodeValue, syncInHistoryVO1,
                                                     attrNamesMap, autoGenColNameMap, joinColAutoSeqMap, conn, session,
                                                     bsession1);
            // A zero or negative count means no batch will run, so the error export and cleanup
            // happen here instead.
            if (batchCount>0) {
                batchStarted = true;
            }else {
                //no batch was started, so generate the error file
                this.createErrorExport(importOptions, job, errorFileWriter, conn, session);
                //clear the temporary saved set created for the sync in
                if (importOptions.getSavedSetId() != null && importOptions.getSavedSetName() != null 
                    && importOptions.getSavedSetName().startsWith("TEMP_SAVED_SET_FOR_SYNCIN_"))
                    savedSetFacade.deleteSavedSet(importOptions.getSavedSetId(), bsession1);
                // Import configs of type 1 or 199 are removed together with their tables when
                // nothing was batched. Other types keep them.
                if(importConfig.getTypeCode()!=null && (importConfig.getTypeCode().intValue()==1 || importConfig.getTypeCode().intValue()==199)){
                    //delete the import config and drop its tables
                    icFacade.deleteImportConfig(importConfig.getImportConfigId(), bsession1);
                    dropImportConfigTables(job.getJobId(),conn,this.bsession);
                }
            }
        // The arguments are the current time, the batch count and the elapsed milliseconds. For
        // example, a start at 1000 and a finish at 4500 gives "3500".
        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession1), Calendar
                                             .getInstance().getTime(), String.valueOf(batchCount), String
                                             .valueOf(System.currentTimeMillis() - jobStartTime)));

            flushLog();

            logger.log(Level.INFO, "Exit - importConfigId " + importConfig.getImportConfigId() + " jobId: "+job.getJobId().intValue());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception: " + importConfig.getImportConfigId() + " jobId: "+job.getJobId().intValue() + " msg: " + e.getMessage());
            // re-throw the exception
            throw e;
        } finally {
            // Close failures are swallowed so they cannot replace an exception already propagating
            // from the try block.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
        return batchStarted;
    }

    /**
     * Only an indicator of exactly 1 means contents replacement. A null config or null indicator
     * counts as a normal import.
     */
    private boolean isContentsReplacement(BimportConfig ic) {
        boolean retVal = false;
        if (ic != null && ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd().intValue() == 1) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns the detail where processing starts. Normally this is order position 1, and the order
     * map keys start at 1. In saved-set-only mode it is the first detail in the config's own
     * iteration order that has at least one column, or null if none has.
     */
    private static BimportConfigDetail getFirstImportConfigDetailToProcess(ImportOptionsObj importOptions, BimportConfig importConfig, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
        BimportConfigDetail icd=null;
        ICDNodeObj nodeObj = null;
        if(!importOptions.getIsSavedSetOnly()) {    
            nodeObj=icdOrderMap.get(new Long(1));
            icd = nodeObj.icd;
                }
        else {
            boolean found = false; 
            Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
            BimportConfigDetail thisIcd;
            while(iter.hasNext() && !found){
                thisIcd=iter.next();
                if(thisIcd.getBimportConfigColumns()!=null && thisIcd.getBimportConfigColumns().size()>0){
                    found=true;
                    icd = thisIcd; 
                }
            }


        }
        return icd;
    }

    /**
     * Returns the detail at the order position after icdId's position, or null if icdId is last or
     * either argument is null. If icdId is not in the map, foundNum stays 0 and the entry at
     * position 1 is returned.
     */
    private static BimportConfigDetail getNextImportConfigDetailToProcess(Long icdId, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
        BimportConfigDetail retVal=null;
        if(icdId!=null && icdOrderMap!=null){
            ICDNodeObj nodeObj = null;
            boolean found=false;
            Long num;
            int foundNum=0;
            Iterator<Long> iter = icdOrderMap.keySet().iterator();
            while(iter.hasNext() && !found){
                num =iter.next();
                ICDNodeObj aNode = icdOrderMap.get(num);
                // The ids are compared as int values, so they must fit in an int to match.
                if(aNode.icd.getImportConfigDetailId().intValue()==icdId.intValue()){
                    found=true;
                    foundNum = num.intValue();
                }
            }
            nodeObj=icdOrderMap.get(new Long(foundNum+1));
            if (nodeObj!=null) {
                retVal = nodeObj.icd;
            }
        }
        return retVal;
    }

    /**
     * Linear search of the config's details by id. Returns null when importConfig is null or no
     * detail has that id.
     */
    private static BimportConfigDetail syncInConfigGetSpecifiedDetail(BimportConfig importConfig, Long icDetailId) throws Exception {
        BimportConfigDetail icd = null;
        logger.log(Level.INFO, "Enter  ");
        boolean done=false;
        if(importConfig!=null){
            logger.log(Level.INFO, "importConfigId "+importConfig.getImportConfigId());
            Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
            BimportConfigDetail detail;
            while(iter.hasNext() && !done){
                detail=iter.next();
                if(detail.getImportConfigDetailId().intValue()==icDetailId.intValue()){
                    icd= detail;
                    done=true;
                }
            }
        }
        logger.log(Level.INFO, "Exit");
        return icd;
    }

    
    /**
     * The map holds at most one entry, keyed by the repository id. Its value is null when the
     * repository has no sequence format attribute.
     */
    private static HashMap<Long, String> getAutoGenColNameMap(MasterRepositoryObject mro, Bsession bsession) throws Exception {
         HashMap<Long, String> colNameMap = new HashMap<Long, String>();
        logger.log(Level.INFO, "Enter Mro");

        if (mro != null) {
             Long repoId = mro.getMasterRepository().getRepositoryId();
             colNameMap.put(repoId, getAutoGenColName(repoId, bsession));
         }
        logger.log(Level.INFO, "Exit - Mro ");
        return colNameMap;
     }                                 

    
     private static HashMap<Long, HashMap<Long, ArrayList<String>>> getJoinColToAutoSeqMap(BimportConfig ic,HashMap<Long, String> autoGenColNameMap,
                                                                         HashMap<Long, ICDNodeObj> icdOrderMap,Bsession bsession) throws Exception {
         HashMap<Long, HashMap<Long, ArrayList<String>>> retMap = new HashMap<Long, HashMap<Long, ArrayList<String>>>();
         logger.log(Level.INFO, "Enter - importConfigId " + ic.getImportConfigId());

         if (ic != null && ic.getBimportConfigDetails() != null) {
             Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
             BimportConfigDetail icd;
             while (iter.hasNext()) {
                 icd = iter.next();
                 ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
                 ArrayList<Long> linkRelIdList = thisNode.getIAmParentinLRList();
                 // Details that are not a parent in any link relationship get no entry. A parent
                 // whose relationships match nothing still gets an empty inner map.
                 if (linkRelIdList != null) {
                     HashMap<Long, ArrayList<String>> thisMap = new HashMap<Long, ArrayList<String>>();
                     Iterator<Long> lrIter = linkRelIdList.iterator();
                     while (lrIter.hasNext()) {
                         Long lrId = lrIter.next();
                         BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship(lrId, bsession);
                         Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
                         String parentAutoCol = autoGenColNameMap.get(parentRepoId);
                         if (parentAutoCol != null) {
                             List<BlinkJoinCondition> joinList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);
                             if (joinList != null) {
                                 boolean found = false;
                                 Iterator<BlinkJoinCondition> joinIter = joinList.iterator();
                                 while (joinIter.hasNext() && !found) {
                                     BlinkJoinCondition ljc = joinIter.next();
                                     if (ljc.getBformatAttrByParentFormatAttrId() != null &&
                                         ljc.getBformatAttrByChildFormatAttrId() != null) {
                                         // Column names follow the "F_" plus format attribute id
                                         // pattern used for the repository tables, and the match
                                         // ignores case.
                                         String parentColName = "F_" + ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue();
                                         if (parentColName.equalsIgnoreCase(parentAutoCol)) {
                                             found = true;
                                             String childColName =
                                                 "F_" + ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
                                             ArrayList<String> colList =
                                                 thisMap.get(lr.getBmasterRepository().getMasterRepositoryId());
                                             // Several relationships can share one parent
                                             // repository, so their child columns are collected in
                                             // one list.
                                             if (colList == null) {
                                                 colList = new ArrayList<String>();
                                             }
                                             colList.add(childColName);
                                             thisMap.put(lr.getBmasterRepository().getMasterRepositoryId(), colList);
                                         }
                                     }
                                 }
                             }
                         }
                     }
                     retMap.put(icd.getImportConfigDetailId(), thisMap);
                 }
             }
         }
         logger.log(Level.INFO, "Exit - importConfigId " + ic.getImportConfigId());

         return retMap;

     }
     
      /**
     * Finds the column of the format attribute that holds the automatically
     * generated sequence of a master repository.
     *
     * @param repoId repository identifier
     *
     * @return name of the auto generated Bformat column, or null if there is none
     * @throws Exception if there is error in retrieving info
     */
     private static String getAutoGenColName(Long repoId, Bsession bsession) throws Exception{
         String colName=null;
         logger.log(Level.INFO, "Enter - repoId "+repoId);

         if(repoId!=null){
             MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), repoId, bsession);
             BformatAttr autoGenBfa = mro.getSequenceFmtAttr();
             if(autoGenBfa!=null){
                 colName="F_"+autoGenBfa.getFormatAttrId().longValue();
             }
         }
         logger.log(Level.INFO, "Exit - repoId "+repoId);
         return colName;

     }   

    /**
     * this method will determine if an import config detail is set for using an
     * alternate pkey
     */
    private static boolean determineIfAlternatePkey(BimportConfigDetail icd)
        throws Exception {
        logger.log(Level.INFO, "Enter - importConfigDetailId "+icd.getImportConfigDetailId());
        boolean found = false;
        if (icd != null && icd.getBimportConfigColumns() != null) {
            Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
            BimportConfigColumn col;
            while (iter.hasNext() && !found) {
                col = iter.next();
                if (col.getAlternatePkeyInd() != null &&
                    col.getAlternatePkeyInd().intValue() == 1) {
                    found = true;
                }
            }
        }
        logger.log(Level.INFO, "Exit - importConfigDetailId "+icd.getImportConfigDetailId());
        return found;
    }

    /**
     * Returns "_" plus the language extension for a non-default language, for example "fr" gives
     * "_fr". A null, empty or default language gives an empty string, so the base column name is
     * unchanged.
     */
    private String addLangExt(BimportConfigColumn icc) {
        String retVal="";
        if(icc.getLanguageExt()!=null && icc.getLanguageExt().length()>0 && !EPIMUtility.isDefaultLang(icc.getLanguageExt())){
            retVal="_"+icc.getLanguageExt();
        }
        return retVal;
    }

}
