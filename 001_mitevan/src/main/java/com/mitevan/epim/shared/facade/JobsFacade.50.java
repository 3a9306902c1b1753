package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomNodeExtAttrNameChangeObj;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;

public class JobsFacade extends BaseFacade {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Returns the next available manual link sequence for the parent item. The long is narrowed to
     * int, so values beyond int range wrap.
     */
    private static int getNextLinkSequenceNum(BlinkRelationship linkRelationship, MasterRepositoryObject childMro, Long parentItemId, Session session, Bsession bsession)
            throws Exception {
        RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
        Long seqNum = repositoryLinkFacade.getNextAvailableManualLinkSequenceNum(linkRelationship, parentItemId, bsession);
        return seqNum.intValue();
    }

    /**
     * Queues a pending import job for the repository, with a history row that starts all counters
     * at 0. Returns the id of the stored job. Errors are logged and rethrown.
     */
    public long storeImportPendingRequestJob(Long repositoryId, String fileName, String transactionTypeCode, String approvalRequired, int fileTimeZoneRawOffset, String fileTimeZoneID,
            Bsession bsession)
            throws Exception {
        getLogger().fine("Enter with:");
        try {
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            Bjob job = new Bjob();

            BjobHistory importHistoryVO = new BjobHistory();
            MasterRepositoryObject repoObj = RepositoryFacade.getInstance().getMasterRepository(repositoryId, bsession);
            job.setBmasterRepository(repoObj.getMasterRepository());
            importHistoryVO.setBmasterRepository(repoObj.getMasterRepository());
            HashMap<String, String> addHash = new HashMap<String, String>();

            // A null file name or transaction type is left out of the XML. The file name is still
            // set on the history row as given.
            if (fileName != null) {
                addHash.put("FILENAME", fileName);
            }
            if (transactionTypeCode != null) {
                addHash.put("TRANSACTION_TYPE_CODE", transactionTypeCode);
            }
            // Only "1" means approval is required; any other value, including null, gives "false".
            if ("1".equals(approvalRequired)) {
                addHash.put("APPROVAL_IND", "true");
            } else {
                addHash.put("APPROVAL_IND", "false");
            }

            addHash.put("FILE_TIMEZONE_RAWOFFSET", String.valueOf(fileTimeZoneRawOffset));
            // The time zone id is put even when null, unlike the file name and transaction type.
            addHash.put("FILE_TIMEZONE_ID", fileTimeZoneID);

            String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);

            job.setAdditionalXmlData(addXML);
            job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
            job.setBatchInd(new Long(1));
            job.setStatus(new Long(0));
            job.setAutoExecuteInd(new Long(0));
            job.setUserId(bsession.getBuser().getUserId());
            job.setStartTime(ts);

            job.setJobTypeCode(Integer.toString(26));

            importHistoryVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            importHistoryVO.setJobDate(new Timestamp(System.currentTimeMillis()));
            importHistoryVO.setUserLogin(bsession.getBuser().getLogin());
            importHistoryVO.setUserId(bsession.getBuser().getUserId());
            importHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
            importHistoryVO.setLogfile(" ");
            importHistoryVO.setFilename(fileName);
            importHistoryVO.setNumInserts(new Long(0));
            importHistoryVO.setNumUpdates(new Long(0));
            importHistoryVO.setNumDeletes(new Long(0));
            importHistoryVO.setNumItemUpdates(new Long(0));
            importHistoryVO.setNumAttrUpdates(new Long(0));
            importHistoryVO.setNumErrors(new Long(0));
            importHistoryVO.setNumItemErrors(new Long(0));
            importHistoryVO.setNumAttrErrors(new Long(0));
            importHistoryVO.setProcessingCount(new Long(0));
            importHistoryVO.setTotalItems(new Long(0));
            importHistoryVO.setJobTypeCode(Integer.toString(26));

            // The id is taken from the job returned by the store call.
            job = storeJobAndJobHistory(job, importHistoryVO, bsession);

            return job.getJobId();

        } catch (Exception e) {
            getLogger().severe(e.getMessage());
            getLogger().severe(e);
            throw e;
        } finally {
            getLogger().fine("Exit.");
        }
    }

    /**
     * Queues one search-and-replace job per collected repository for renamed extended attribute
     * names, splitting the changes over several jobs so each job's additional XML stays near 4000
     * characters. Nothing is thrown: failures are logged, and jobs already stored before a failure
     * remain.
     */
    public void makeSearchReplaceJobForExtendedRepoAttrName(BcodeSet bcodeSet, ArrayList<CustomNodeExtAttrNameChangeObj> nodeExtAttrNameChangeList, boolean includeExtDefinitionRepo, Bsession bsession) {
        if (nodeExtAttrNameChangeList == null || nodeExtAttrNameChangeList.size() < 0) {
            getLogger().fine("nodeExtAttrNameChangeList is empty");
            return;
        }
        ArrayList<BmasterRepository> extRepoList = new ArrayList<BmasterRepository>();
        try {
            //add the extended definition repo
            if (includeExtDefinitionRepo) {
                ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(bsession);
                if (extendedDefinitionRepoInfo.getRepoObj() != null) {
                    extRepoList.add(extendedDefinitionRepoInfo.getRepoObj().getMasterRepository());
                }
            }

            //add linked repo
            ArrayList<BlinkRelationship> linkList = (ArrayList<BlinkRelationship>) RepositoryLinkFacade.getInstance().getLinkRelationshipList(false, bsession);
            // An empty link list ends the method without any job, even when the extended
            // definition repository was already added.
            if (linkList == null || linkList.size() <= 0) {
                getLogger().fine("link list is empty");
                return;
            }
            HashMap<Long, BmasterRepository> linkRepoMap = new HashMap<Long, BmasterRepository>();

            Iterator<BlinkRelationship> iterator = linkList.iterator();
            while (iterator.hasNext()) {
                BlinkRelationship curLink = iterator.next();
                //only links of sub type "0"
                if (curLink.getSubTypeCode() != null && curLink.getSubTypeCode().equals("0")) {
                    //and only add the child repo object
                    List<BlinkChildRepository> linkChildRepoList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(curLink, bsession);
                    if (linkChildRepoList != null && linkChildRepoList.size() > 0) {
                        BlinkChildRepository linkChildRepo = linkChildRepoList.get(0);
                        if (linkRepoMap.get(linkChildRepo.getBmasterRepository().getRepositoryId()) == null) {
                            extRepoList.add(linkChildRepo.getBmasterRepository());
                            linkRepoMap.put(linkChildRepo.getBmasterRepository().getRepositoryId(), linkChildRepo.getBmasterRepository());
                        }
                    }
                }
            }

        } catch (Exception ex) {
            getLogger().severe(ex);
        }

        if (extRepoList.size() <= 0) {
            getLogger().fine("No extended repo");
            return;
        }

        //need to check for 4000 bytes limitation
        try {
            HashMap<String, String> additionalXmlDataMap = new HashMap<String, String>();
            additionalXmlDataMap.put("CODE_SET_ID", bcodeSet.getCodeSetId().toString());
            additionalXmlDataMap.put("CODE_SET_NAME", bcodeSet.getName());
            additionalXmlDataMap.put("SEARCH_ALL_SUBSET", "2");

            String oldVal = "";
            String newVal = "";
            int pos = 0;
            String posStr = "";
            int attrPos = 0;
            String attrPosStr = "";
            long tagsSize = 42;
            long additionalXmlDataStingSize = 300;

            //add the node ext attr name change map
            long nodeExtAttrNameChangeListSize = nodeExtAttrNameChangeList.size();
            CustomNodeExtAttrNameChangeObj customNodeExtAttrNameChangeObj = null;
            Iterator<String> attrNameIterator = null;
            for (int i = 0; i < nodeExtAttrNameChangeListSize; i++) {
                customNodeExtAttrNameChangeObj = nodeExtAttrNameChangeList.get(i);
                if (customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap() != null && customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().size() > 0) {
                    posStr = String.valueOf(pos);
                    attrPos = 0; //reset attr pos to 0;
                    additionalXmlDataMap.put("SEL_CODE_".concat(posStr), customNodeExtAttrNameChangeObj.getCodeVal());
                    additionalXmlDataMap.put("SEL_CODE_ATTR_SIZE_".concat(posStr), String.valueOf(customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().size()));

                    attrNameIterator = customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().keySet().iterator(); //reset attrNameIterator
                    while (attrNameIterator.hasNext()) {
                        oldVal = attrNameIterator.next();
                        newVal = (String) customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().get(oldVal);
                        attrPosStr = String.valueOf(attrPos);
                        additionalXmlDataStingSize += tagsSize;
                        if (oldVal != null) {
                            additionalXmlDataStingSize += oldVal.length();
                        }
                        if (newVal != null) {
                            additionalXmlDataStingSize += newVal.length();
                        }

                        // Splitting rule: the estimate starts at 300 for the fixed entries and
                        // adds 42 plus the old and new name lengths for each pair. With
                        // 10-character names each pair adds 62, so 58 pairs give 3896 and the 59th
                        // gives 3958, which reaches 3900 and flushes. The pair being counted is
                        // not yet in the map when the flush happens; it is written into the fresh
                        // map below.
                        if (additionalXmlDataStingSize >= 3900) {
                            //need to create a new job
                            String addXML = StringUtils.constructAdditionalXmlDataFromStrings(additionalXmlDataMap);
                            String lastOldVal = null;
                            String lastNewVal = null;
                            // The estimate can fall short of the built XML. In that case the
                            // previous pair of the current code is read back and also written into
                            // the next job's map. If the current code has no earlier pair, attrPos
                            // becomes -1, both lookups find nothing and nothing is carried over.
                            if (addXML.length() > 4000) {
                                //get the last one because the xml length is greater than 4000
                                attrPos--;
                                lastOldVal = additionalXmlDataMap.get("ATTR_O_".concat(posStr).concat("_").concat(String.valueOf(attrPos)));
                                lastNewVal = additionalXmlDataMap.get("ATTR_N_".concat(posStr).concat("_").concat(String.valueOf(attrPos)));
                            }

                            //first make job for the collected codes
                            //second reset the data map
                            //third re - set pos, attr pos and posStr
                            additionalXmlDataMap.put("CODE_SET_SEL_CODES_SIZE", String.valueOf(pos));

                            BmasterRepository masterRepo = null;
                            // The same map is stored once for every repository, so each repository
                            // gets an identical job.
                            for (int j = 0; j < extRepoList.size(); j++) {
                                masterRepo = extRepoList.get(j);
                                storeSearchReplaceJobForExtendedRepoAttrName(masterRepo, additionalXmlDataMap, bsession);
                            }

                            //reset pos and additionalXmlDataStingSize and additionalXmlDataMap
                            additionalXmlDataMap = new HashMap<String, String>();
                            additionalXmlDataMap.put("CODE_SET_ID", bcodeSet.getCodeSetId().toString());
                            additionalXmlDataMap.put("CODE_SET_NAME", bcodeSet.getName());
                            additionalXmlDataMap.put("SEARCH_ALL_SUBSET", "2");
                            additionalXmlDataStingSize = 300;

                            pos = 0;
                            posStr = String.valueOf(pos);
                            //re - set pos, attr pos and posStr
                            attrPos = 0;
                            attrPosStr = String.valueOf(attrPos);
                            additionalXmlDataMap.put("SEL_CODE_".concat(posStr), customNodeExtAttrNameChangeObj.getCodeVal());
                            additionalXmlDataMap.put("SEL_CODE_ATTR_SIZE_".concat(posStr), String.valueOf(customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().size()));

                            // attrPos ends one past the carried pair, so the current pair lands at
                            // the next index.
                            if (lastOldVal != null) {
                                //add last one into additionalXmlDataStingSize
                                additionalXmlDataStingSize += tagsSize;
                                if (lastOldVal != null) {
                                    additionalXmlDataStingSize += lastOldVal.length();
                                }
                                if (lastNewVal != null) {
                                    additionalXmlDataStingSize += lastNewVal.length();
                                }
                                //add the last one into additional data map
                                additionalXmlDataMap.put("ATTR_O_".concat(posStr).concat("_").concat(attrPosStr), lastOldVal);
                                additionalXmlDataMap.put("ATTR_N_".concat(posStr).concat("_").concat(attrPosStr), lastNewVal);
                                attrPos++;
                            }

                            additionalXmlDataStingSize += tagsSize;
                            if (oldVal != null) {
                                additionalXmlDataStingSize += oldVal.length();
                            }
                            if (newVal != null) {
                                additionalXmlDataStingSize += newVal.length();
                            }
                            posStr = String.valueOf(pos);
                            additionalXmlDataMap.put("ATTR_O_".concat(posStr).concat("_").concat(attrPosStr), oldVal);
                            additionalXmlDataMap.put("ATTR_N_".concat(posStr).concat("_").concat(attrPosStr), newVal);
                        } else {
                            additionalXmlDataMap.put("ATTR_O_".concat(posStr).concat("_").concat(attrPosStr), oldVal);
                            additionalXmlDataMap.put("ATTR_N_".concat(posStr).concat("_").concat(attrPosStr), newVal);
                        }

                        //get next index
                        attrPos++;
                    }
                    // Codes with a null or empty change map are skipped and take no index, so
                    // SEL_CODE indexes stay contiguous.
                    pos++;
                }
            }

            //make job for the remaining codes
            additionalXmlDataMap.put("CODE_SET_SEL_CODES_SIZE", String.valueOf(pos));

            BmasterRepository masterRepo = null;
            for (int i = 0; i < extRepoList.size(); i++) {
                masterRepo = extRepoList.get(i);
                storeSearchReplaceJobForExtendedRepoAttrName(masterRepo, additionalXmlDataMap, bsession);
            }
        } catch (Exception ex) {
            getLogger().severe(ex);
        }
    }

    /**
     * Stores one queued job, with its history row, for a single repository. Job type code 29 is
     * written to both the job and the history so they match.
     */
    private void storeSearchReplaceJobForExtendedRepoAttrName(BmasterRepository masterRepo, HashMap<String, String> additionalXmlDataMap, Bsession bsession)
            throws Exception {
        Bjob job = new Bjob();
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
        job.setJobTypeCode(String.valueOf(29));
        job.setStatus(new Long(0));
        job.setAutoExecuteInd(new Long(0));
        job.setUserId(bsession.getBuser().getUserId());
        job.setBatchInd(new Long(1));
        job.setStartTime(ts);

        // If the XML cannot be built, the job is still stored, with empty additional data.
        try {
            String addXML = StringUtils.constructAdditionalXmlDataFromStrings(additionalXmlDataMap);
            job.setAdditionalXmlData(addXML);
        } catch (Exception e) {
            job.setAdditionalXmlData(new String());
        }

        BjobHistory replaceAllHistoryVO = new BjobHistory();
        replaceAllHistoryVO.setJobDate(ts);
        replaceAllHistoryVO.setUserLogin(bsession.getBuser().getLogin());
        replaceAllHistoryVO.setUserId(bsession.getBuser().getUserId());
        replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_QUEUE);
        replaceAllHistoryVO.setNumInserts(new Long(0));
        replaceAllHistoryVO.setNumUpdates(new Long(0));
        replaceAllHistoryVO.setNumDeletes(new Long(0));
        replaceAllHistoryVO.setNumErrors(new Long(0));
        replaceAllHistoryVO.setProcessingCount(new Long(0));
        replaceAllHistoryVO.setTotalItems(new Long(0));
        replaceAllHistoryVO.setLogfile(" ");
        replaceAllHistoryVO.setJobTypeCode(Integer.toString(29));

        job.setBmasterRepository(masterRepo);
        replaceAllHistoryVO.setBmasterRepository(masterRepo);

        try {
            getInstance().storeJobAndJobHistory(job, replaceAllHistoryVO, bsession);
        } catch (Exception ex) {
            // The XML length and content are logged to show what the store rejected. The exception
            // is then rethrown to the caller.
            if (job.getAdditionalXmlData() != null) {
                getLogger().severe("Job AdditionalXmlData size = " + job.getAdditionalXmlData().length() + " string: " + job.getAdditionalXmlData());
            }
            getLogger().severe(ex);
            throw ex;
        }
    }

    /**
     * Queues a job of the caller's job type for generating variants. Any exception is printed and
     * null is returned, so callers must handle a null id.
     */
    public Long defineDAMGenerateVarinatsJobs(BmasterRepository repository, BtextSearchConfig textSearchConfig, BsavedSet savedSet, boolean isTempSavedSet, String variants,
            Bsession bsession,
            int jobType) {
        try {
            // store job entry for generating variants
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            Bjob job = new Bjob();
            job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
            job.setBmasterRepository(repository);

            job.setJobTypeCode(String.valueOf(jobType));
            job.setStatus(new Long(0));
            job.setAutoExecuteInd(new Long(0));
            job.setUserId(bsession.getBuser().getUserId());
            job.setStartTime(ts);
            job.setBatchInd(new Long(1));

            HashMap<String, Object> dataHash = new HashMap<String, Object>();

            // set the saved set id and temp saved set info
            JobXmlObj jobXmlObj = new JobXmlObj();

            // The saved set id stays null when no saved set is given.
            jobXmlObj.setSavedSetId(null);
            if (savedSet != null) {
                jobXmlObj.setSavedSetId(savedSet.getSavedSetId());
            }
            if (isTempSavedSet) {
                dataHash.put("_TEMP_SS", "yes");
            } else {
                dataHash.put("_TEMP_SS", "no");
            }

            // we need one text search config for text based search. The default setting is 1 for _TSC_ATTR_VALUES_
            if (textSearchConfig != null) {
                int i = 1;

                String textSearchConfigIdStr = "0";
                if (textSearchConfig.getTextSearchConfigId() != null) {
                    textSearchConfigIdStr = textSearchConfig.getTextSearchConfigId().toString();
                }
                dataHash.put("_TSC_ID_" + i, new Long(textSearchConfigIdStr));

                String andStr = "0";
                if (textSearchConfig != null && textSearchConfig.getAndOrInd() != null) {
                    if (textSearchConfig.getAndOrInd().intValue() == 1) {
                        andStr = "1";
                    }
                }
                dataHash.put("_AND_IND_" + i, new Long(andStr));

                String attrValuesStrArray[] = null;
                attrValuesStrArray = EPIMUtility.constructAttrValuesStrArray(textSearchConfig);

                dataHash.put("_TSC_ATTR_VALUES_" + i, attrValuesStrArray);
            }

            // variants
            if (variants != null) {
                dataHash.put("variants", variants);
            }

            // set to job
            jobXmlObj.setDataHash(dataHash);
            job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

            BjobHistory generateVarinatsJobVO = new BjobHistory();

            // set the job history info
            generateVarinatsJobVO.setJobDate(ts);
            generateVarinatsJobVO.setBmasterRepository(repository);
            generateVarinatsJobVO.setUserLogin(bsession.getBuser().getLogin());
            generateVarinatsJobVO.setUserId(bsession.getBuser().getUserId());
            generateVarinatsJobVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_QUEUE);
            generateVarinatsJobVO.setNumUpdates(new Long(0));
            generateVarinatsJobVO.setNumErrors(new Long(0));
            generateVarinatsJobVO.setProcessingCount(new Long(0));
            generateVarinatsJobVO.setTotalItems(new Long(0));
            generateVarinatsJobVO.setLogfile(" ");

            generateVarinatsJobVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            generateVarinatsJobVO.setJobTypeCode(String.valueOf(jobType));

            // store
            storeJobAndJobHistory(job, generateVarinatsJobVO, false, bsession);

            // return
            return job.getJobId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
