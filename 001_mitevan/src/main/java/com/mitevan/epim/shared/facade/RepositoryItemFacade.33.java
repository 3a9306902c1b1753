package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryItemFacade extends BaseFacade {

    private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Writes the sequence rows to a CSV file, then stores a file definition, a file DSN and a
     * primary view over the linked child repository. It then queues a sync-in job for them. Only
     * classification type 1 does this work; for any other type the file is created, nothing is
     * stored, and null is returned.
     */
    private Long storeProductTaxonomySequenceImportJob(Bsession bsession, MasterRepositoryObject mro,
        String taxonomyName, String nodeValue, List<CustomProductSequenceObject> customProductSequenceList,
        int classificationType)
        throws Exception {
        // Create the CSV file first
        Long returnJobId = null;
        PrintWriter pWriter = null;

        try {
            getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);

            String fileDir = envMgr.getConfig("dsn.file.base.directory.copy");
            String newFileName = fileDir + "/ProductSequence_" + System.currentTimeMillis() + ".csv";
            FileOutputStream out = new FileOutputStream(newFileName, false);
            // Autoflush is on, so each println is flushed.
            pWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);

            if (classificationType == 1) {
                RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                HashMap<String, String> joinColMap = null;
                HashMap<String, String> parentJoinValues = null;
                HashMap<String, String> joinChildOrderMap = new HashMap<String, String>();
                MasterRepositoryObject lrMro = null;
                ArrayList<String> childPriKeyNames = new ArrayList<String>();

                Bsession sysSession = DataAccessHelper.getSystemUserSession();

                MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(mro.getMasterRepository().getMasterRepositoryId(), sysSession);
                Long profileId = findProfileId(sysMro);

                BlinkRelationship lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
                joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);
                Long mrId = rdf.getChildLinkRepId(lr, bsession);
                lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);

                // From here the special-function attributes are resolved against the linked child
                // repository's profile, not the parent's.
                profileId = findProfileId(lrMro);

                BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
                BformatAttr taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
                BformatAttr productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
                BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);

                // Each check throws on the first problem, so a missing attribute is reported
                // before a snapshot problem on a later one.
                checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
                checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
                checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
                checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");

                //First, create CSV file
                List<BformatAttr> formatAttrList = new ArrayList<BformatAttr>();

                // setup file for import, assumes CSV file with header row
                // Header Row: Hierarchy Name,Hierarchy Node,Sequence,[...Join Columns...] -- order is important !
                taxonomyFA.getBattr().setName(setAttrNameForView(lrMro, taxonomyFA));
                taxonomyNodeFA.getBattr().setName(setAttrNameForView(lrMro, taxonomyNodeFA));
                sequenceNumFA.getBattr().setName(setAttrNameForView(lrMro, sequenceNumFA));

                formatAttrList.add(taxonomyFA);
                formatAttrList.add(taxonomyNodeFA);
                formatAttrList.add(sequenceNumFA);
                String headerStr = taxonomyFA.getName() + "," + taxonomyNodeFA.getName() + "," + sequenceNumFA.getName();
                if (joinColMap != null) {
                    // The header order is the file's column order. The layout mappings built below
                    // and each data line must follow this same order: name, node, sequence, then
                    // the join columns.
                    Iterator<String> iterJ = joinColMap.keySet().iterator();
                    int i = 1;
                    while (iterJ.hasNext()) {
                        String parentJoinFname = iterJ.next();
                        String childJoinFname = joinColMap.get(parentJoinFname);
                        BformatAttr childFA = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(childJoinFname));
                        childFA.getBattr().setName(setAttrNameForView(lrMro, childFA));
                        formatAttrList.add(childFA);
                        headerStr += "," + childFA.getName();
                        // Records each join column's header position (keys "1", "2", …) against
                        // its parent field name, so data lines can fill the join values in header
                        // order. With two join columns the map holds "1" and "2".
                        joinChildOrderMap.put(i + "", parentJoinFname);
                        childPriKeyNames.add(childFA.getName());
                        i++;
                    }
                }
                pWriter.println(headerStr);

                DsnFacade dsnFacade = DsnFacade.getNewInstance();

                Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
                while (iter.hasNext()) {
                    CustomProductSequenceObject cpso = iter.next();
                    String productPk1Value = cpso.getProductPk1Value();
                    String productPk2Value = cpso.getProductPk2Value();
                    String productPk3Value = cpso.getProductPk3Value();
                    String productPk4Value = cpso.getProductPk4Value();
                    String productPk5Value = cpso.getProductPk5Value();
                    CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
                    long sequenceNum = cpso.getSequenceNum();

                    // fill in taxonomyName, nodeValue, sequenceNum
                    String aLine = taxonomyName + "," + nodeValue + "," + sequenceNum;

                    // Primary key parts are keyed by position 1 to 5. Null parts are left out of
                    // the map rather than stored as null.
                    HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
                    if (productPk1Value != null)
                        priKeysMap.put(new Long(1L), productPk1Value);
                    if (productPk2Value != null)
                        priKeysMap.put(new Long(2L), productPk2Value);
                    if (productPk3Value != null)
                        priKeysMap.put(new Long(3L), productPk3Value);
                    if (productPk4Value != null)
                        priKeysMap.put(new Long(4L), productPk4Value);
                    if (productPk5Value != null)
                        priKeysMap.put(new Long(5L), productPk5Value);
                    // The returned map is keyed by parent field name, which is what
                    // joinChildOrderMap holds.
                    parentJoinValues = retrieveParentJoinValues(joinColMap, priKeysMap, sysMro, bsession, thisCri);
                    // parentJoinValues key is 'parent field name'
                    if (joinColMap != null) {
                        for (int j = 1; j <= joinColMap.size(); j++) {
                            String parentJoinFname = joinChildOrderMap.get(j + "");
                            String parentValue = parentJoinValues.get(parentJoinFname);
                            aLine += "," + parentValue;
                        }
                    }
                    // create a line, save into file
                    // fill join columns[in correct order], according to mapping of 'Parent'
                    pWriter.println(aLine);
                } // ... while

                // The writer is closed here so all buffered lines reach the file before the DSN
                // tables are loaded from it. Closing again in the finally block has no further
                // effect.
                pWriter.close();

                // Unsaved objects get temporary negative ids (-1, -2, …), and layout order numbers
                // start at 1. With no join columns the three fixed columns take ids -1 to -3 and
                // order 1 to 3, and the file definition takes -4.
                int id = -1;
                int orderNum = 1;
                List<BfileLayoutMapping> fileLayoutMappingList = new ArrayList<BfileLayoutMapping>();
                fileLayoutMappingList.add(setupFileLayoutMapping(taxonomyFA, orderNum++, id--));
                fileLayoutMappingList.add(setupFileLayoutMapping(taxonomyNodeFA, orderNum++, id--));
                fileLayoutMappingList.add(setupFileLayoutMapping(sequenceNumFA, orderNum++, id--));
                if (joinColMap != null) {
                    // This walks the same unchanged map as the header loop, so it yields the join
                    // columns in the same order and their order numbers match the CSV columns.
                    Iterator<String> iterJ = joinColMap.keySet().iterator();
                    while (iterJ.hasNext()) {
                        String parentJoinFname = iterJ.next();
                        String childJoinFname = joinColMap.get(parentJoinFname);
                        BformatAttr childFA = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(childJoinFname));
                        fileLayoutMappingList.add(setupFileLayoutMapping(childFA, orderNum++, id--));
                    }
                }

                BfileDefinition fileDef = new BfileDefinition();
                fileDef.setFileDefinitionId(new Long(id--));
                fileDef.setDeleteAfterSyncInd(new Long(1));
                fileDef.setFieldDelimiter(",");
                // The first row is the header, so reading starts at row 2.
                fileDef.setFirstRowHeaderInd(new Long(1));
                fileDef.setFormatTypeCode("Delimited");
                fileDef.setIgnoreWhiteSpaceInd(new Long(1));
                // This generated name is also used for the DSN and the view.
                fileDef.setName("FileDef" + System.currentTimeMillis()); // system-generated
                fileDef.setRecordDelimiter("\n");
                fileDef.setStartRow(new Long(2));
                fileDef.setTextQualifier("\"");
                fileDef = dsnFacade.storeFileDefinition(fileDef, fileLayoutMappingList, bsession);

                BrmtDsn rmtDsn = new BrmtDsn();
                rmtDsn.setName(fileDef.getName());
                rmtDsn.setDsnTypeCode("File");
                rmtDsn.setBfileDefinition(fileDef);
                rmtDsn.setFileName(newFileName);
                rmtDsn.setServerFileInd(Long.valueOf("1"));
                rmtDsn.setDeleteAfterSyncInd(new Long(1));
                rmtDsn = dsnFacade.storeDsn(rmtDsn, bsession);

                Bview mapping = new Bview();
                mapping.setName(fileDef.getName()); // use File Definition name
                mapping.setBmasterRepository(lrMro.getMasterRepository());
                mapping.setValidInd(new Long(1));
                mapping.setWhereClause("");
                mapping.setWhereComment("");
                mapping.setPrimaryViewInd(new Long(1));
                mapping.setAddItemsInd(new Long(1));
                // The view only adds items. Existing items are neither updated nor deleted by this
                // load.
                mapping.setDeleteItemsInd(new Long(0));
                mapping.setUpdateItemsInd(new Long(0));
                mapping.setDeleteAfterSyncInd(new Long(1));

                List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
                dsnList.add(rmtDsn);
                List<BpltRmtTable> pltRmtTableList = dsnFacade.getDsnSourceListLite(dsnList, bsession);
                ArrayList<BpltRmtTable> tablesToLoadList = new ArrayList<BpltRmtTable>();
                tablesToLoadList.addAll(pltRmtTableList);
                dsnFacade.loadDsnTables(tablesToLoadList, bsession);
                // Only the first source table of the new DSN is mapped. The column list covers
                // just the attributes written to the CSV.
                List<BviewColumn> viewColumnList = dsnFacade.getViewColumnList(formatAttrList, pltRmtTableList.get(0), bsession);
                Iterator<BviewColumn> iterV = viewColumnList.iterator();
                while (iterV.hasNext()) {
                    BviewColumn viewColumn = iterV.next();
                    BformatAttr formatAttr = viewColumn.getBformatAttr();
                    // make sure Format Attribute for Names are 'marked' in the view
                    if (formatAttr.getName().equals(taxonomyFA.getName())) {
                        viewColumn.setAlternatePkeyInd(new Long(1));
                    } else if (formatAttr.getName().equals(taxonomyNodeFA.getName())) {
                        viewColumn.setAlternatePkeyInd(new Long(1));
                    } else {
                        if (childPriKeyNames.contains(formatAttr.getName())) {
                            viewColumn.setAlternatePkeyInd(new Long(1));
                        }
                    }
                } // ... while
                List<BsyncOptionAttr> syncOptionAttrList = new ArrayList<BsyncOptionAttr>();
                mapping = repositoryFacade.storeView(mapping, pltRmtTableList, viewColumnList, syncOptionAttrList, bsession);

                Bjob job = new Bjob();
                BmasterRepository repoVO = lrMro.getMasterRepository();
                Timestamp ts = new Timestamp(System.currentTimeMillis());

                job.setBview(mapping);
                job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
                job.setJobTypeCode(String.valueOf(1));
                job.setStatus(new Long(0));
                job.setAutoExecuteInd(new Long(0));
                job.setUserId(bsession.getBuser().getUserId());
                job.setStartTime(ts);

                HashMap<String, Object> dataHash = new HashMap<String, Object>();
                dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String
                    .valueOf(2));
                dataHash.put("SYNC_CREATE_ONLY", "0");
                dataHash.put("SYNC_CUSTOM_FILE_NAME", newFileName);
                dataHash.put("SYNC_DELETE_CUSTOM_FILE", "1");

                JobXmlObj jobXmlObj = new JobXmlObj();
                jobXmlObj.setValidateAfterSyncInd(new Long(0));
                jobXmlObj.setDataHash(dataHash);
                // The job is stored with status 0, auto-execute 0 and the current time as its next
                // execution time. Its history entry starts queued with all counts at zero.
                job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
                BjobHistory syncInHistoryVO = new BjobHistory();
                syncInHistoryVO.setJobDate(ts);
                syncInHistoryVO.setUserLogin(bsession.getBuser().getLogin());
                syncInHistoryVO.setUserId(bsession.getBuser().getUserId());
                syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
                syncInHistoryVO.setNumInserts(new Long(0));
                syncInHistoryVO.setNumUpdates(new Long(0));
                syncInHistoryVO.setNumDeletes(new Long(0));
                syncInHistoryVO.setNumErrors(new Long(0));
                syncInHistoryVO.setProcessingCount(new Long(0));
                syncInHistoryVO.setTotalItems(new Long(0));
                syncInHistoryVO.setLogfile(" ");
                syncInHistoryVO.setJobTypeCode(String.valueOf(1));

                // Set the repository of the job and history
                job.setBmasterRepository(repoVO);
                syncInHistoryVO.setBmasterRepository(repoVO);

                getLogger().info("makeSyncInJob for: " + repoVO.getName());
                Bjob newJob = JobsFacade.getInstance().storeJobAndSyncInHistory(job, syncInHistoryVO, bsession);
                returnJobId = newJob.getJobId();
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, e.getMessage());
            Object[] vargs = { e.getMessage() };
            throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence", vargs, bsession);
        } finally {
            if (pWriter != null) {
                pWriter.close();
            }
        }

        getLogger().log(Level.FINE, "Exit - nodeValue: " + nodeValue);
        return returnJobId;
    }

    /**
     * Throws if the attribute is not defined for the profile, or if it is not a snapshot attribute
     * of the repository. The type text only labels the missing-attribute message.
     */
    private void checkForNullOrNotSnapshot(BformatAttr fa, MasterRepositoryObject lrMro, String type)
        throws Exception {
        if (fa == null) {
            String msg = type + " ATTRIBUTE PROBLEM: you must use the profile's Manage Enable Attributes to define this attribute for profile: "
                + lrMro.getMasterRepository().getBprofile().getName();
            getLogger().log(Level.SEVERE, msg);
            throw new Exception(msg);
        }
        // verify its snapshot indicator is 'true'
        if (!EPIMUtility.isSnapshotAttr(lrMro, fa)) {
            String name = fa.getName();
            String msg = "SNAPSHOT ATTRIBUTE PROBLEM: taxonomyNode (" + name + ") is not defined as snapshot for repository: " + lrMro.getMasterRepository().getName();
            getLogger().log(Level.SEVERE, msg);
            throw new Exception(msg);
        }
    }

    private static void createNewHierarchyItem(HashMap<String, String> joinColMap, HashMap<String, String> parentJoinValues, BformatAttr taxonomyNodeFA,
        BformatAttr sequenceNumFA, BformatAttr taxonomyFA, MasterRepositoryObject lrMro, String taxonomyName, String nodeValue, long sequenceNum,
        Bsession sysSession) throws Exception {
        CustomRepositoryItem cri = new CustomRepositoryItem();
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

        // Join columns take the parent's join values
        Iterator<String> iter = joinColMap.keySet().iterator();
        while (iter.hasNext()) {
            String parentJoinFname = iter.next();
            String childJoinFname = joinColMap.get(parentJoinFname);
            String parentValue = parentJoinValues.get(parentJoinFname);
            CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(childJoinFname, parentValue);
            itemMap.put(childJoinFname, formatAttrValue);
        }
        // Setup taxonomy node, taxonomy name, sequence number
        String fName = RepositoryDataFacade.getFName(taxonomyNodeFA);
        CustomFormatAttrValue fv = new CustomFormatAttrValue(fName, nodeValue);
        itemMap.put(fName, fv);
        fName = RepositoryDataFacade.getFName(taxonomyFA);
        CustomFormatAttrValue fv2 = new CustomFormatAttrValue(fName, taxonomyName);
        itemMap.put(fName, fv2);
        fName = RepositoryDataFacade.getFName(sequenceNumFA);
        CustomFormatAttrValue fv3 = new CustomFormatAttrValue(fName, sequenceNum + "");
        itemMap.put(fName, fv3);

        // Setup 'status' value, if possible
        fName = getFmtAttrSystemName(lrMro, "Status");
        // An empty name or the bare "F_" prefix means there is no usable Status attribute, so no
        // status is set.
        if (fName != null && !fName.equals("") && !fName.equals("F_")) {
            String statusVal = getFmtAttrDefaultValue(lrMro, "Status");
            if (statusVal == null || statusVal.equals(""))
                statusVal = "Active";
            CustomFormatAttrValue fv4 = new CustomFormatAttrValue(fName, statusVal);
            itemMap.put(fName, fv4);
        }

        // Take care of default values
        // retrieve 'default value' from repository_fmt_attr_mapping,
        // OR 'default value' from b_format_attr
        if (lrMro.getRepositoryFmtAttrMappingList() != null) {
            // loop through 'repository_fmt_attr_mapping_list'
            Iterator<BrepositoryFmtAttrMapping> iter2 = lrMro.getRepositoryFmtAttrMappingList().iterator();
            while (iter2.hasNext()) {
                BrepositoryFmtAttrMapping fmtAttrMapping = iter2.next();
                BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                // Builds the system field name from the attribute id, for example id 42 gives
                // "F_42".
                String sysFname = "F_" + bfa.getFormatAttrId().longValue();
                CustomFormatAttrValue aCfav = itemMap.get(sysFname);
                if (aCfav == null) {
                    // The repository mapping default wins. The attribute's column default is used
                    // only when that is null or empty. An empty result adds nothing.
                    String defVal = fmtAttrMapping.getAttrDefault();
                    if (defVal == null || defVal.equals("")) {
                        defVal = bfa.getColumnDefault();
                    }
                    if (defVal == null)
                        defVal = "";
                    if (defVal != null && defVal.length() > 0) {
                        aCfav = new CustomFormatAttrValue(sysFname, defVal);
                        itemMap.put(sysFname, aCfav);
                    }
                }
            } // ...while
        } // if (lrMro.getRepositoryFmtAttrMappingList() != null)

        // Setup 'auto generated'(1) value, if possible
        try {
            BformatAttr autoGeneratedIdMAttr = lrMro.getSequenceFmtAttr();
            // An empty value is added only when the item has no value for this attribute yet.
            if (autoGeneratedIdMAttr != null) {
                String autoGeneratedName = RepositoryDataFacade.getFName(autoGeneratedIdMAttr);
                if (!itemMap.containsKey(autoGeneratedName)) {
                    fv = new CustomFormatAttrValue(autoGeneratedName, "");
                    itemMap.put(autoGeneratedName, fv);
                }
            }
        } catch (Exception e) {
        } // not a setup that uses auto-sequencing

        cri.setItemMap(itemMap);
        cri.setRepositoryId(lrMro.getMasterRepository().getMasterRepositoryId());
        getNewInstance().storeItem(cri, false, true, null, sysSession);
    }

    /**
     * Takes the profile from the first attribute mapping only. Returns null when there are no
     * mappings or that attribute has no profile.
     */
    private static Long findProfileId(MasterRepositoryObject mro) throws Exception {
        Long id = null;
        if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
            BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) mro.getRepositoryFmtAttrMappingList().get(0);
            BformatAttr bfa = fmtAttrMapping.getBformatAttr();
            if (bfa != null && bfa.getBprofile() != null) {
                id = bfa.getBprofile().getProfileId();
            }
        }
        return id;
    }

    /**
     * Adds one equality criterion per join column, using the parent's value for the child field.
     * It then adds the old node value and the taxonomy name when their attribute names are given.
     * parentJoinValues must not be null when joinColMap is not null.
     */
    private static ArrayList<SearchCriteria> constructSearchCriteriaList(HashMap<String, String> joinColMap, HashMap<String, String> parentJoinValues,
        String taxonomyNodeAttrName, String oldNodeValue, String taxonomyAttrName, String taxonomyName) throws Exception {
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        if (joinColMap != null) {
            Iterator<String> iter = joinColMap.keySet().iterator();
            while (iter.hasNext()) {
                String parentJoinFname = iter.next();
                String childJoinFname = joinColMap.get(parentJoinFname);
                String parentValue = parentJoinValues.get(parentJoinFname);
                SearchCriteria sCri = new SearchCriteria(childJoinFname, "=", parentValue);
                searchCriteria.add(sCri);
            }
        }
        if (taxonomyNodeAttrName != null) {
            SearchCriteria sCri = new SearchCriteria(taxonomyNodeAttrName, "=", oldNodeValue);
            searchCriteria.add(sCri);
        }
        if (taxonomyAttrName != null) {
            SearchCriteria sCri = new SearchCriteria(taxonomyAttrName, "=", taxonomyName);
            searchCriteria.add(sCri);
        }
        return searchCriteria;
    }
}
