package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ZipUtility;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateUtil extends BaseUtil
{
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    private ImportConfigFacade icf_ = ImportConfigFacade.getNewInstance();
    
    // Generates a sample template file (CSV, XLS or XLSX) from a user preference, an import config or a repository.
    public List<String> generateSampleFileFromUserPref(Long repsoitoryId, Long userPrefId, Long importConfigId, Long extTaxonomyId, List<String> selTaxCodes, String fileExt, boolean withXlsxFormat, String encoding, boolean splitFile, Bsession bs) throws Exception
    {
        List<String> fileNameList = new ArrayList<String>();
        String partFileName = "Global";
        ArrayList<String> diaplayAttrIdList = new ArrayList<String>();
        ArrayList<String> displayStaticAttrIdList = new ArrayList<String>();
        HashMap<String, BformatAttr> repoAttrMap = new HashMap<String, BformatAttr>();
        HashMap<Long, BimportConfigColumn> bImportColumnObj = new HashMap<Long, BimportConfigColumn>();
        // Tells the header writers whether the attributes came from a preference (or the
        // repository) or from an import config.
        boolean isPrefFlag = true;
        HashMap<String, OrderedHashMap<String, BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
        HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap = new HashMap<String, ArrayList<BformatAttr>>();

        // An id of null or 0 counts as absent, so a user preference and an import config may not
        // both be given.
        if ((userPrefId != null) && (userPrefId.intValue() != 0) && (importConfigId != null) && (importConfigId.intValue() != 0))
            throw new InvalidParamException("User perference Id and import config Id cannot both be specified.");
        
        // A missing format defaults to CSV before validation, so null never reaches the checks
        // below.
        if ((fileExt == null) || (fileExt.length() == 0))
        {
            fileExt = "csv";
        }
        
        if (!(fileExt.equalsIgnoreCase("csv") || fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx")))
        {
            throw new InvalidParamException("Format " + fileExt + " is not supported");
        }

        // Zero counts the same as null, so at least one id must be non-zero.
        if (((repsoitoryId == null) || (repsoitoryId.intValue() == 0)) && ((userPrefId == null) || (userPrefId.intValue() == 0)) && ((importConfigId == null) || (importConfigId.intValue() == 0)))
        {
            throw new InvalidParamException("At least one of the following is requared: Repository Id, User perference Id or Import Config Id.");
        }
        else
        {
            // Only one of the two can reach here because of the earlier check, so this order never
            // has to choose between them.
            if ((userPrefId != null) && (userPrefId.intValue() != 0))
            {
                BuserPreference userPref = upf_.getUserPreference(userPrefId, bs);
                if (userPref == null)
                {
                    throw new ObjNotFoundException("User Preference", userPrefId);
                }
                else
                {
                    partFileName = userPref.getName();
                    // A given repository id must match the preference's own repository; when
                    // omitted, it is taken from the preference.
                    if ((repsoitoryId != null) && (repsoitoryId.intValue() != 0))
                    {
                        if (repsoitoryId.intValue() != userPref.getBmasterRepository().getRepositoryId().intValue())
                        {
                            throw new InvalidParamException("Repository Id " + repsoitoryId + " does not match the repository in User Preference with Id " + userPrefId);
                        }
                    }
                    else
                    {
                        repsoitoryId = userPref.getBmasterRepository().getRepositoryId();
                    }
                    
                    getOutputInfoFromPref(repsoitoryId, userPref, extTaxonomyId, selTaxCodes, diaplayAttrIdList, displayStaticAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, bs);
                }
            }
            else if ((importConfigId != null) && (importConfigId.intValue() != 0))
            {
                isPrefFlag = false;
                BimportConfig importConfig = icf_.getImportConfig(importConfigId, bs);
                if (importConfig == null)
                {
                    throw new ObjNotFoundException("Import Config", importConfigId);
                }
                else
                {
                    partFileName = importConfig.getName();
                    // the repository marked as start repository in the import config
                    Long icRepoId = null;
                    if (importConfig.getBimportConfigDetails() != null)
                    {
                        for (BimportConfigDetail detail : importConfig.getBimportConfigDetails())
                        {
                            // If several details are flagged as the start repository, the last one
                            // in iteration order wins.
                            if ((detail.getStartRepositoryInd() != null) && detail.getStartRepositoryInd().intValue() == 1)
                            {
                                icRepoId = detail.getBmasterRepository().getRepositoryId();
                            }
                        }
                    }

                    // Same rule as for preferences: an explicit repository id must equal the
                    // config's start repository, otherwise the start repository is used.
                    if ((repsoitoryId != null) && (repsoitoryId.intValue() != 0))
                    {
                        if (repsoitoryId.intValue() != icRepoId.longValue())
                        {
                            throw new InvalidParamException("Repository Id " + repsoitoryId + " does not match the repository in Import Config with Id " + importConfigId);
                        }
                    }
                    else
                    {
                        repsoitoryId = icRepoId;
                    }
    
                    getOutputInfoFromImportConfig(repsoitoryId, importConfig, extTaxonomyId, selTaxCodes, diaplayAttrIdList, displayStaticAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, bImportColumnObj, bs);
                }
            }
            else
            {
                // Only a repository id was given, so attributes come from the repository with no
                // preference, and the file name part stays "Global".
                getOutputInfoFromPref(repsoitoryId, null, extTaxonomyId, selTaxCodes, diaplayAttrIdList, displayStaticAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, bs);
            }
        }

        String startFileName = "Template_" + partFileName;
        // Blank or "DEFAULT" falls back to the configured default.encoding, and to WINDOWS-1251
        // when that is not set.
        if ((encoding == null) || (encoding.length() == 0) || encoding.equalsIgnoreCase("DEFAULT"))
            encoding = envMgr.getConfig("default.encoding", "WINDOWS-1251");
        else
        {
            // Only these names pass, compared case-insensitively; anything else is rejected before
            // any file or directory is created.
            if (!(encoding.equalsIgnoreCase("UTF-8") 
                || encoding.equalsIgnoreCase("UTF-16") 
                || encoding.equalsIgnoreCase("UTF-16BE") 
                || encoding.equalsIgnoreCase("UTF-16LE") 
                || encoding.equalsIgnoreCase("US-ASCII") 
                || encoding.equalsIgnoreCase("WINDOWS-1251") 
                || encoding.equalsIgnoreCase("ISO-8859-1") 
                || encoding.equalsIgnoreCase("MacRoman")))
            {
                throw new InvalidParamException("Encoding " + encoding + " is not supported");
            }
        }

        // Sanitized here because the name is also used in the work directory path below.
        startFileName = FileUtility.getValidFileName(startFileName);
        String exportOutputPath1 = envMgr.getConfig("export.output.path");
        File outputDir = new File(exportOutputPath1);
        outputDir.mkdirs();
        // The millisecond timestamp keeps concurrent requests for the same template from sharing a
        // work directory.
        String tStamp = String.valueOf(System.currentTimeMillis());
        // per-request working directory, used for split files before they are zipped
        String exportOutputPath = exportOutputPath1 + "/" + startFileName + "_" + tStamp + "/";
        outputDir = new File(exportOutputPath);
        outputDir.mkdirs();
        
        File theFile = null;
        String fullPathZipFileName = "";
        
        String fileName = "";
        if (fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx"))
        {
            // Splitting needs both the flag and at least one taxonomy code; with an empty or null
            // code list a single file is written even when splitFile is true.
            if (splitFile && ((selTaxCodes != null) && (selTaxCodes.size() > 0)))
            {
                String curFileName = startFileName;

                for(String curTaxonomy : selTaxCodes)
                {
                    // Each file is named after its taxonomy code, sanitized again because the code
                    // may hold characters not allowed in file names.
                    curFileName = FileUtility.getValidFileName(startFileName + "_" + curTaxonomy);
                    theFile = FileUtility.generateFile(exportOutputPath, curFileName, fileExt, false, "_");
                    fileName = theFile.getName();

                    List<String> curSelCodes = new ArrayList<String>();
                    curSelCodes.add(curTaxonomy);

                    // Copied per taxonomy so each file's dynamic attributes are added to a fresh
                    // list and do not pile up in the shared list across iterations.
                    ArrayList<String> curDisplayAttrIdList = new ArrayList<String>();
                    curDisplayAttrIdList.addAll(diaplayAttrIdList);
                    
                    ArrayList<BformatAttr> dynAttrList = taxonomyNodeToDynAttrListMap.get(curTaxonomy);
                    if (dynAttrList != null && dynAttrList.size() > 0)
                    {
                        for (int j = 0; j < dynAttrList.size(); j++)
                        {
                            BformatAttr dynAttr = dynAttrList.get(j);
                            curDisplayAttrIdList.add(dynAttr.getFormatAttrId().toString());
                        }
                    }

                    // withXlsxFormat only matters for XLSX; the XLS writer does not take it.
                    if (fileExt.equalsIgnoreCase("xls"))
                        exportXLSHeader(curSelCodes, isPrefFlag, theFile, encoding, curDisplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
                    else
                        exportXLSX2007Header(withXlsxFormat, curSelCodes, isPrefFlag, theFile, encoding, curDisplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
                }
                String fullPathDirToZip = exportOutputPath;
                // The zip is written to the parent export path, not into the directory being
                // zipped, and gets its own timestamp, e.g. "Template_Global_<millis>.zip".
                fileName = startFileName + "_" + String.valueOf(System.currentTimeMillis()) + ".zip";
                fullPathZipFileName = exportOutputPath1 + "/" + fileName;
                ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                
                // A failed cleanup is only printed, so the zip name is still returned and the work
                // directory may remain.
                try
                {
                    FileUtility.deleteFile(fullPathDirToZip);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A single file goes straight into the export path, with a unique name from the
                // utility, not into the per-request directory.
                theFile = FileUtility.generateUniqueFile(exportOutputPath1, startFileName, fileExt);
                fileName = theFile.getName();

                if (fileExt.equalsIgnoreCase("xls"))
                    exportXLSHeader(selTaxCodes, isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
                else
                    exportXLSX2007Header(withXlsxFormat, selTaxCodes, isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, ctrlDynAttrsCodeSetDetailMap, taxonomyNodeToDynAttrListMap, splitFile, bImportColumnObj, bs);
            }
        }
        else
        {
            if (splitFile && ((selTaxCodes != null) && (selTaxCodes.size() > 0)))
            {
                String curFileName = startFileName;
                for(String curTaxonomy : selTaxCodes)
                {
                    curFileName = FileUtility.getValidFileName(startFileName + "_" + curTaxonomy);
                    theFile = FileUtility.generateFile(exportOutputPath, curFileName, fileExt, false, "_");
                    fileName = theFile.getName();

                    List<String> curSelCodes = new ArrayList<String>();
                    curSelCodes.add(curTaxonomy);

                    ArrayList<String> curDisplayAttrIdList = new ArrayList<String>();
                    curDisplayAttrIdList.addAll(diaplayAttrIdList);

                    ArrayList<BformatAttr> dynAttrList = taxonomyNodeToDynAttrListMap.get(curTaxonomy);
                    if (dynAttrList != null && dynAttrList.size() > 0)
                    {
                        for (int j = 0; j < dynAttrList.size(); j++)
                        {
                            BformatAttr dynAttr = dynAttrList.get(j);
                            curDisplayAttrIdList.add(dynAttr.getFormatAttrId().toString());
                        }
                    }
                    
                    exportCSVHeader(isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, bs);
                }
                
                String fullPathDirToZip = exportOutputPath;
                fileName = startFileName + "_" + String.valueOf(System.currentTimeMillis()) + ".zip";
                fullPathZipFileName = exportOutputPath1 + "/" + fileName;
                ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                
                try
                {
                    FileUtility.deleteFile(fullPathDirToZip);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                theFile = FileUtility.generateUniqueFile(exportOutputPath1, startFileName, fileExt);
                fileName = theFile.getName();
                exportCSVHeader(isPrefFlag, theFile, encoding, diaplayAttrIdList, repoAttrMap, bs);
            }
        }
        
        // The list always holds exactly one name, either the zip or the single template, relative
        // to export.output.path.
        fileNameList.add(fileName);
        
        return fileNameList;
    }    
}
