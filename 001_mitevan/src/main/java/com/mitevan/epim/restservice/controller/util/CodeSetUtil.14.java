package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.model.CodeSetTypeUpdateDTO;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.web.multipart.MultipartFile;

/**
 * Builds the option lists, job requests and code set listings used by the code set REST endpoints.
 * The session is what carries the user and locale into jobs and messages.
 */
public class CodeSetUtil extends BaseUtil {
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    // ********************************* Import CodeSets ******************************

    public ArrayList<String> getImportTypeList(Bsession bs) {
        ArrayList<String> importTypeList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.CODE_SET_IMPORT_TYPE_LIST.length; i++) {
            importTypeList.add(EPIMConstants.CODE_SET_IMPORT_TYPE_LIST[i]);
        }
        return importTypeList;
    }

    public ArrayList<String> getImportFileFormatList(Bsession bs) {
        ArrayList<String> importFileFormatList = new ArrayList<String>();
        // Import formats are taken from the code set export file type list, so import and export
        // offer the same choices.
        for (int i = 0; i < EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST.length; i++) {
            importFileFormatList.add(EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST[i]);
        }
        return importFileFormatList;
    }

    public ArrayList<String> getImportFileEncodingList(Bsession bs) {
        ArrayList<String> importFileEncodingList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
            importFileEncodingList.add(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i]);
        }
        return importFileEncodingList;
    }

    public ArrayList<String> getImportFieldDelimiterList(Bsession bs) {
        ArrayList<String> importFieldDelimiterList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST.length; i++) {
            importFieldDelimiterList.add(EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST[i]);
        }
        return importFieldDelimiterList;
    }

    // *************************** Import Dynamic Association Section **********************************************************

    public Long importDynAssoc(String dynAssocName, String description, Long codeSetId, Long profileId, boolean inheritInd,
            String fileLayout, String sourceFileName, MultipartFile uploadfile, Bsession curSession) throws Exception {
        Long jobId = null;
        // This is the only exception raised to the caller. Every later failure, including a null
        // codeSetId or profileId, is caught below and ends with a null job id.
        if ((sourceFileName == null || sourceFileName.equals("")) && uploadfile == null) {
            throw new Exception("No sourceFileName or  uploadfile specified.");
        }
        try {
            Bjob job = new Bjob();
            BjobHistory bjHistory = new BjobHistory();
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            job.setNextExecutionTime(ts);
            // The job and its history record carry the same job type code. Keep them in step.
            job.setJobTypeCode(String.valueOf(17));
            job.setStatus(new Long(0L));
            job.setAutoExecuteInd(new Long(0L));
            job.setUserId(curSession.getBuser().getUserId());
            job.setStartTime(ts);
            HashMap<String, String> addHash = new HashMap<String, String>();
            // A server-side file name takes precedence over an uploaded file, and it is passed on
            // as given. An upload is written to the configured code set input path under a
            // "DYN_ASSOC_" prefix, and FILENAME holds only that bare name.
            if (sourceFileName == null || sourceFileName.equals("")) {
                if (uploadfile != null) {
                    String importFileName = "DYN_ASSOC_" + uploadfile.getOriginalFilename();
                    String importFileDir = envMgr.getConfig("codeSet.input.path");
                    // The file is written before the job is stored, so a stored job's FILENAME
                    // points at a file that already exists.
                    uploadDynAssocImportFile(uploadfile, importFileDir, importFileName, curSession);
                    addHash.put("FILENAME", importFileName);
                }
            } else {
                addHash.put("FILENAME", sourceFileName);
            }
            addHash.put("NAME", dynAssocName);
            addHash.put("DESCRIPTION", description);
            addHash.put("CODE_SET_ID", codeSetId.toString());
            addHash.put("PROFILE_ID", profileId.toString());
            if (inheritInd) {
                addHash.put("INHERIT_IND", "1");
            } else {
                addHash.put("INHERIT_IND", "0");
            }
            addHash.put("FILE_LAYOUT", fileLayout);
            String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
            job.setAdditionalXmlData(addXML);
            bjHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            bjHistory.setJobDate(ts);
            bjHistory.setUserLogin(curSession.getBuser().getLogin());
            bjHistory.setStatus(EPIMConstants.PUBLISH_JOB_QUEUE);
            bjHistory.setTotalTransactionsRequired(Long.valueOf("0"));
            bjHistory.setTotalTransactionsGenerated(Long.valueOf("0"));
            bjHistory.setNumErrors(Long.valueOf("0"));
            bjHistory.setJobTypeCode(Integer.toString(17));
            bjHistory.setBcodeSet(new BcodeSet());
            bjHistory.getBcodeSet().setCodeSetId(codeSetId);
            job = JobsFacade.getInstance().storeJobAndImportDynAssocHistory(job, bjHistory, curSession);
            // A null job from the facade leaves the returned id null, the same result as a
            // failure.
            if (job != null) {
                jobId = job.getJobId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jobId;
    }

    private String uploadDynAssocImportFile(MultipartFile uploadfile, String fileDir, String fileName, Bsession curSession)
            throws Exception {
        int sizeLimit = getFileUploadSizeLimit();
        // A limit of 0 or less turns the size check off.
        if (sizeLimit > 0 && uploadfile.getSize() > sizeLimit) {
            String errMsg = envMgr.getMessageByLocale("error.dsn.file.too.big", curSession,
                    "the size of file {0} is greater than the upload size limit of {1}");
            errMsg = MessageHelper.formatMessage(errMsg, fileName, String.valueOf(sizeLimit));
            throw new Exception(errMsg);
        }
        String outFileName = fileDir;
        // Adds a separator only when fileDir lacks a trailing '/'. For example, "/in" and "a.csv"
        // give "/in/a.csv", and "/in/" and "a.csv" give the same path.
        if ((outFileName != null) && (outFileName.charAt(outFileName.length() - 1) != '/')) {
            outFileName = outFileName + "/" + fileName;
        } else {
            outFileName = outFileName + fileName;
        }
        getLogger().fine("outFileName = " + outFileName);
        File outputDir = new File(fileDir);
        File outputFile = new File(outFileName).getCanonicalFile();
        // Both sides are canonicalized before comparing, so a name such as "../x" that resolves
        // outside fileDir is rejected before any file is created.
        if (!outputFile.toPath().startsWith(outputDir.getCanonicalFile().toPath())) {
            throw new Exception("Invalid upload file name: " + fileName);
        }
        outputDir.mkdirs();
        String contentType = uploadfile.getContentType();
        getLogger().fine("contentType = " + contentType);
        String size = uploadfile.getSize() + " bytes";
        getLogger().fine("size = " + size);
        InputStream stream = uploadfile.getInputStream();
        OutputStream bos = new FileOutputStream(outFileName);
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
            bos.write(buffer, 0, bytesRead);
        }
        bos.close();
        stream.close();
        return outFileName;
    }

    // The configured limit is given in megabytes; an unparsable value disables the check.
    private int getFileUploadSizeLimit() {
        Integer fileUploadSizeLimit = null;
        try {
            String sizeLimitStr = envMgr.getConfig("max.file.download.size");
            if (sizeLimitStr != null) {
                int sizeLimitInMB = Integer.valueOf(sizeLimitStr.trim()).intValue();
                fileUploadSizeLimit = new Integer(sizeLimitInMB * 1024 * 1024);
            }
        } catch (Exception e) {
            fileUploadSizeLimit = new Integer(0);
        }
        // A missing setting falls back to 10000 bytes. A configured "5" gives 5 * 1024 * 1024 =
        // 5242880 bytes.
        return fileUploadSizeLimit == null ? 10000 : fileUploadSizeLimit.intValue();
    }

    /**
     * Never returns null. Any failure is logged and an empty list is returned.
     */
    public ArrayList<String> getDynAssocImportServeSideFileNameList(Bsession curSession) {
        ArrayList<String> dynAssocImportFileNameList = new ArrayList<String>();
        try {
            ArrayList<String> fileNameList = ProfileFacade.getInstance().listCodeSetDynAssocImportFilesOnServer(curSession);
            if (fileNameList != null && fileNameList.size() > 0) {
                Iterator<String> iterator = fileNameList.iterator();
                String name = "";
                while (iterator.hasNext()) {
                    name = iterator.next();
                    dynAssocImportFileNameList.add(name);
                }
            }
            return dynAssocImportFileNameList;
        } catch (Exception e) {
            dynAssocImportFileNameList = new ArrayList<String>();
            getLogger().severe(e.getMessage());
            getLogger().severe(e);
        }
        return dynAssocImportFileNameList;
    }

    // ************************************************* Code Set, Hierarchy,
    // Taxonomy **********************************************************
    public List<CodeSetTypeUpdateDTO> getAllCodeSetTaxonomyHierarchy(Long type, Bsession bs) throws CatalogException {
        // Only type 99 returns a list. Any other type returns null.
        if (type.longValue() == 99L) {

            List<CodeSetTypeUpdateDTO> codeSetTypeUpdateDTOList = new ArrayList<>();

            // Results are concatenated in a fixed order: code sets (0), then taxonomies (3), then
            // hierarchies (1).
            List<CodeSetTypeUpdateDTO> list = getCodeSetListByType(0, "Code Set", bs);
            if (list != null && !list.isEmpty()) {
                codeSetTypeUpdateDTOList.addAll(list);
            }

            list = getCodeSetListByType(3, "Taxonomy", bs);
            if (list != null && !list.isEmpty()) {
                codeSetTypeUpdateDTOList.addAll(list);
            }

            list = getCodeSetListByType(1, "Hierarchy", bs);
            if (list != null && !list.isEmpty()) {
                codeSetTypeUpdateDTOList.addAll(list);
            }

            return (codeSetTypeUpdateDTOList);
        }

        return null;
    }

    /**
     * Returns null rather than an empty list when nothing of that type exists, so callers must
     * check for both.
     */
    private List<CodeSetTypeUpdateDTO> getCodeSetListByType(int type, String typename, Bsession bs) throws CatalogException {
        List<BcodeSet> list = ProfileFacade.getInstance().getCodeSetList(type, bs);
        if (list != null && !list.isEmpty()) {
            return list.stream().map(bcode -> {

                CodeSetTypeUpdateDTO codeTaxoHierDTO = new CodeSetTypeUpdateDTO();
                codeTaxoHierDTO.setName(bcode.getName());
                codeTaxoHierDTO.setCodeSetId(bcode.getCodeSetId());
                codeTaxoHierDTO.setCodeSetTypeId(bcode.getBcodeSetType().getCodeSetTypeId());
                // For a taxonomy named "Color" this gives "Color -- [Color - Taxonomy]".
                codeTaxoHierDTO.setLabel(bcode.getName() + " -- [" + bcode.getName() + " - " + typename + "]");
                return codeTaxoHierDTO;

            }).collect(Collectors.toList());
        }

        return null;
    }



}
