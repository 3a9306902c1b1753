package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webservice.ItemList;
import com.mitevan.epim.webservice.ItemSearchSpec;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import jxl.write.WritableWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hibernate.SessionFactory;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IUnmarshallingContext;

public class CatalogExportEngine
{
    
	protected static final String CATALOG_EXPORT_COMPONENT = "catalog.export";
    protected Locale locale = Locale.US;
    /**
     * This is replaced by setEncoding. The configured default and its WINDOWS-1251 fallback apply
     * only until that call.
     */
    protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding" , "WINDOWS-1251");

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    /**
     * Both paths are null when the setting is absent, since no fallback is given.
     */
    protected static String outputPath = env.getConfig("export.output.path");
    protected static String logPath = env.getConfig("export.log.path");
    /**
     * This is parsed once when the class loads. A non-numeric setting throws
     * NumberFormatException, and the class then fails to initialize.
     */
    protected final static int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
    protected final static String CRLF = System.getProperty("line.separator");
    protected final static String TAB = "\t";
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
    protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
    protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getInstance();
    protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
    protected static UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getInstance();
    
    protected boolean abortFlag = false;

    protected BjobHistory exportHistoryVO;

    protected Bsession bsession;

    protected MasterDetailObject masterDetailObject;

    protected BuserPreference bUserPreference = null;

    private String[] projectionList;

    private Long projectionFlag;
    
    private Long jobId;

    protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;

    protected boolean exportItemStateField = true;

    protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;

    protected PrintWriter logFileWriter = null;

    protected PrintWriter exportFileWriter = null;

    protected HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap = null;

    protected WritableWorkbook exportExcelFileWriter = null;

    protected SXSSFWorkbook exportExcel2007FileWriter = null;

    protected String dbOutputTableName = null;

    protected int exportFileFormat = 0;

    protected String pendingRequestAsOfDate = null;

    /**
     * The separator settings are static final, so they are read once per class load. Changing the
     * configuration later has no effect until reload.
     */
    protected final static String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
    protected final static String textQualifier = getSpecialChar(env.getConfig("export.textQualifier", "\""));
    protected final static String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));
    protected final static String rowDelimeterReplace = getSpecialChar(env.getConfig("export.rowDelimeter.replace", " "));
    protected final static String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");

    protected Bprofile profile;

    protected BaseCatalog baseCatalog;

    // Translates the configured escape names (/r/n, /n, /r, /t) into their control characters
    private static String getSpecialChar(String value)
    {
        // A missing setting yields an empty string rather than null, so a separator can end up
        // empty.
        String returnStr = "";
        if (value != null)
        {
            returnStr = value;
            // Matching ignores case, so "/R/N" also works. The settings use forward slashes, not
            // backslash escapes.
            if (value.equalsIgnoreCase("/r/n"))
                return "\r\n";
            else if (value.equalsIgnoreCase("/n"))
                return "\n";
            else if (value.equalsIgnoreCase("/r"))
                return "\r";
            else if (value.equalsIgnoreCase("/t"))
                return "\t";
            //return the original
            return returnStr;
        }
        return returnStr;
    }
    
    /**
     * Returns null when links are excluded or the master repository has no parent link
     * relationships. It also returns an empty map when no relationship has link type "1". Callers
     * must handle all three cases.
     */
    private HashMap<BlinkRelationship, PrintWriter> createExportLinksWriterMap(BjobHistory theBexportHistory) throws Exception
    {
        boolean excludeLinkItemsInd = false;
        ItemSearchSpec searchSpec = null;
        HashMap<BlinkRelationship, PrintWriter> map = null;
        
        String additionalXmlData = theBexportHistory.getBjob().getAdditionalXmlData();
        
        try
        {
            // Links are excluded by default. This happens when there is no additional XML, or when
            // the indicator is absent. Only an explicit value other than "1" turns link export on.
            if (additionalXmlData != null && additionalXmlData.trim().length() > 0)
            {
                IBindingFactory bfact = BindingDirectory.getFactory(ItemList.class);
                IUnmarshallingContext uctx = bfact.createUnmarshallingContext();
                // The binding factory is looked up for ItemList, but the result is cast to
                // ItemSearchSpec. A document that does not unmarshal to that type throws here, and
                // the catch block then reads it as job XML instead.
                searchSpec = (ItemSearchSpec) uctx.unmarshalDocument(new StringReader(additionalXmlData));
                
                if (searchSpec.getExcludeLinkItemsInd() != null && searchSpec.getExcludeLinkItemsInd().equals("1"))
                    excludeLinkItemsInd = true;
                else if (searchSpec.getExcludeLinkItemsInd() == null)
                    excludeLinkItemsInd = true;
            }
            else
                excludeLinkItemsInd = true;
        }
        catch (Exception e)
        {
            // not an item search spec: read the options from the job XML instead
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(additionalXmlData);
            HashMap<String, ?> dataHash = jobXmlObj.getDataHash();

            String excludeOptions = (String) dataHash.get("_EXCLUDE_LINKS");
            // This follows the same rule as the search-spec path: a missing "_EXCLUDE_LINKS" entry
            // or a value of "1" excludes links, and any other value includes them.
            if (excludeOptions != null && excludeOptions.equals("1"))
                excludeLinkItemsInd = true;
            else if (excludeOptions == null)
                excludeLinkItemsInd = true;
        }

        if (! excludeLinkItemsInd)
        {
            Long repoId = this.masterDetailObject.getMasterRepository().getMasterRepositoryId();
            boolean getDetails = false;
            boolean checkSecurity = false;
            // Relationship details are not loaded and security is not checked for this lookup.
            List<BlinkRelationship> lrList = repositoryLinkFacade.getParentLinkRelationshipList(repoId, 0, getDetails, checkSecurity, bsession);
            if (lrList != null && lrList.size() > 0)
            {
                map = new HashMap<BlinkRelationship, PrintWriter>();
                Iterator<BlinkRelationship> iter = lrList.iterator();
                while (iter.hasNext())
                {
                    BlinkRelationship lr = iter.next();
                    // only link relationships of type "1" get a links file
                    if (lr.getLinkTypeCode() != null && lr.getLinkTypeCode().equals("1"))
                    {
                        // Each writer opened here is kept only in the returned map. Whoever holds
                        // the map is responsible for closing every writer in it. Two relationships
                        // with the same name would target the same file name.
                        PrintWriter writer = createExportWriter(lr.getName() + "_Links.csv");
                        map.put(lr, writer);
                    }
                }
            }
        }
        
        return map;
    }

    /**
     * "0" means no media attachments. Only a trimmed value of "1" is treated as attachments
     * included.
     */
    protected String attachmentIndicator = "0";
    protected final static String mediaUniqueIdenditifierHeader = env.getConfig("export.mediaHeader.uniqueIdentifier");
    protected final static String mediaMetaDataHeader = env.getConfig("export.mediaHeader.metaData");
    protected final static String mediaLinkHeader = env.getConfig("export.mediaHeader.link");
    /**
     * This is kept as the raw configured string, which may be null. It is not parsed here.
     */
    protected final static String mediaFolderFileLimit = env.getConfig("export.mediaFolder.fileLimit");
    protected String mediaFolderName = "mediaFolderName";
    protected String exportFileName = "exportFileName";

    protected HashMap<Long, BuserPrefLevel> linkedLevelOrderMap = null;

    protected HashMap<Long, List<BformatAttr>> linkedLevelMap = null;

    protected boolean isRowsWritten = false;

    private SessionFactory factory;

    /**
     * The lock is static, so a single lock is shared by every engine instance in the JVM.
     */
    private static final Object historyLock = new Object();

    public CatalogExportEngine(Bsession bsession)
    {
        this.bsession = bsession;
    }
    
    /**
     * Given an encoding option parameter, set the file encoding type of the writer objects.
     * Options out of range fall back to the default option, which uses the configured
     * default encoding.
     * @param encodingOption
     */     
    private void setEncoding(int encodingOption)
    {
        // Only options 0 through 8 index the encoding name list. Anything outside that range, such
        // as -1 or 9, is treated as option 0.
        if (encodingOption < 0 || encodingOption > 8)
        {
            encodingOption = 0;
        }

        String encodingName = EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[encodingOption];
        // The "DEFAULT" entry is resolved to the configured default encoding. When that setting is
        // absent, WINDOWS-1251 is used.
        if (encodingName == "DEFAULT")
        {
            encodingName = env.getConfig("default.encoding", "WINDOWS-1251");   
        }
        
        //set the class field member
        encoding = encodingName;      
    }    

    /**
     * This writes a human-readable summary of the job's export options through writeLog. Optional
     * options are logged only when present and non-empty.
     */
    private void recordExportOptions(PrintWriter logWriter, Bjob job, BuserPreference userPref, String whereClause, ArrayList<BtextSearchConfig> tscList,
            BsavedSet savedSet, BpendingRequest pendingRequest, String[] projections, Long projectionFlagValue, String attachmentInd, int exportFormat,
            String asOfDate, BlinkRelationship linkRel, String taxonomyNodeValue, String includeExtendedAttrsInd, int encodingOption, String separateDynAttrsInd, boolean allSnapshotColumns, String language,
            HashMap<Long, ArrayList<BpendingRequest>> pendingRequestList, Bsession bsession) throws Exception
    {
        String repName = job.getBmasterRepository().getName();
        String exportFmtStr = "";
        String projFlagStr = "";
        String mediaAttachStr = "";
        String encodingOptStr = "";

        logger.log(Level.INFO, "Enter ");

        // Format codes are 0 CSV, 1 Excel, 2 XML, 3 database table and 4 Excel2007. Any other code
        // logs an empty format name.
        switch (exportFormat)
        {
            case 0:
                exportFmtStr = "CSV";
                break;
            case 1:
                exportFmtStr = "Excel";
                break;
            case 4:
                exportFmtStr = "Excel2007";
                break;
            case 2:
                exportFmtStr = "XML";
                break;
            case 3:
                exportFmtStr = "Database Table";
                break;
        }
        
        // This repeats the range check and "DEFAULT" lookup from setEncoding, so the logged
        // encoding matches the one the writers use.
        if (encodingOption < 0 || encodingOption > 8)
        {
            encodingOption = 0;
        }

        encodingOptStr = 
            EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[encodingOption];
        if (encodingOptStr == "DEFAULT")
        {
            encodingOptStr = env.getConfig("default.encoding", "WINDOWS-1251");   
        }

        // Flag values 0, 1 and 2 select specific column sets, and any other number means all
        // columns. A null flag is logged as the default setting, which is the same as 0.
        if (projectionFlagValue != null)
        {
            if (projectionFlagValue.intValue() == 0)
                projFlagStr = "Export User Preference AND Projection Columns";
            else if (projectionFlagValue.intValue() == 1)
                projFlagStr = "Export User Preference Columns Only";
            else if (projectionFlagValue.intValue() == 2)
                projFlagStr = "Export Projection Columns Only";
            else
                projFlagStr = "Export All Columns";
        }
        else
        {
            projFlagStr = "Default Setting: Export User Preference AND Projection Columns";
        }

        // Surrounding whitespace is ignored, so " 1 " also counts as attachments included.
        if (attachmentInd != null && attachmentInd.trim().equals("1"))
            mediaAttachStr = "Media Attachment(s) included";

        if (pendingRequestList != null && pendingRequestList.size() > 0)
        {
            // The "Named Event(s)" header is written once for each key in the map, not once for
            // the whole list.
            Iterator<Long> josIter = pendingRequestList.keySet().iterator();
            while (josIter.hasNext())
            {
                Long josId = josIter.next();
                
                writeLog("Named Event(s): ");
                
                ArrayList<BpendingRequest> prList2 = pendingRequestList.get(josId);
                if (prList2 != null && prList2.size() > 0)
                {
                    Iterator<BpendingRequest> prIter = prList2.iterator();
                    while (prIter.hasNext())
                    {
                        BpendingRequest pr = prIter.next();
                        writeLog("    " + "Name : " + pr.getName() + ", Effective Date: " + pr.getEffectiveDate());
                    }   
                }
            }
        }

        writeLog("Begin Export: ");
        writeLog("    " + "Format: " + exportFmtStr);
        writeLog("    " + "Repository: " + repName);
        if (language != null && language.length() > 0)
        {
            writeLog("    " + "Language: " + language);
        }
        writeLog("    " + "Export Columns: " + projFlagStr);
        if (whereClause != null && whereClause.length() > 0)
            writeLog("    " + "Repository: " + whereClause);
        if (savedSet != null)
            writeLog("    " + "Saved Set: " + savedSet.getName());
        if (pendingRequest != null)
            writeLog("    " + "Pending Request(s): " + pendingRequest.getName());
        if (mediaAttachStr != null && mediaAttachStr.length() > 0)
            writeLog("    " + "Attachment: " + mediaAttachStr);
        if (asOfDate != null && asOfDate.length() > 0)
            writeLog("    " + "As Of Date:" + asOfDate);
        if (linkRel != null)
            writeLog("    " + "Link Relationship: " + linkRel.getName());
        if (taxonomyNodeValue != null && taxonomyNodeValue.length() > 0)
            writeLog("    " + "Taxonomy Node Value:" + taxonomyNodeValue);
        if (includeExtendedAttrsInd != null && includeExtendedAttrsInd.trim().equals("1"))
            writeLog("    " + "Include Extended Attributes: " + "true");
        if (separateDynAttrsInd != null && separateDynAttrsInd.trim().equals("1"))
            writeLog("    " + "Separate Files for Dynamic Attributes: " + "true");
        if (encodingOptStr != null && encodingOptStr.length() > 0)
            writeLog("    " + "Encoding Option: " + encodingOptStr);
        writeLog("    " + "Export consists of entirely snapshot columns: " + allSnapshotColumns);

        // The master repository is fetched even when there are no projections, although only the
        // projection block reads it.
        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);

        if (userPref != null)
        {
            writeLog("    " + "User Preference Display Attributes: ");
            Iterator<BuserPrefDisplayAttr> iter = userPref.getBuserPrefDisplayAttrs().iterator();
            while (iter.hasNext())
            {
                BuserPrefDisplayAttr upda = iter.next();

                String name = "";
                // A display attribute is named by its format attribute first, and otherwise by its
                // item state column. When it has neither, an empty line is logged.
                if (upda.getBformatAttr() != null)
                {
                    name = upda.getBformatAttr().getName();
                }
                else if (upda.getItemStateColumn() != null)
                {
                    name = EPIMUtility.getItemStateName(upda.getItemStateColumn().intValue());
                }

                writeLog("        " + name);
            }
        }

        if (projections != null && projections.length > 0)
        {
            HashMap<String, String> attrMap = new HashMap<String, String>();
            Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext())
            {
                BrepositoryFmtAttrMapping rfam = iter.next();
                BformatAttr fa = rfam.getBformatAttr();
                // Keys take the same "F_<id>" form as projection entries, so format attribute 17
                // becomes "F_17". This lets projections be shown by attribute name.
                attrMap.put("F_" + fa.getFormatAttrId().intValue(), fa.getName());
            }

            writeLog("    " + "Projection Display Attributes: ");
            for (int i = 0; i < projections.length; i++)
            {
                String faName = projections[i];

                String name = faName;
                // Entries without the "F_" prefix are logged as they stand. A prefixed id that is
                // not in this repository's mappings gives a null name, which is logged as the text
                // "null".
                if (name.startsWith("F_"))
                    name = attrMap.get(name);

                writeLog("        " + name);
            }
        }

        if (tscList != null)
        {
            Iterator<BtextSearchConfig> tscIter = tscList.iterator();
            while (tscIter.hasNext())
            {
                BtextSearchConfig tsc = tscIter.next();

                // The "Search Attributes" header is repeated for each text search configuration.
                writeLog("    " + "Search Attributes: ");
                Iterator<BtextSearchConfigAttr> iter = tsc.getBtextSearchConfigAttrs().iterator();
                while (iter.hasNext())
                {
                    BtextSearchConfigAttr tsca = iter.next();

                    String name = "";
                    if (tsca.getBformatAttr() != null)
                    {
                        name = tsca.getBformatAttr().getName();
                    }
                    else if (tsca.getItemStateColumn() != null)
                    {
                        name = EPIMUtility.getItemStateName(tsca.getItemStateColumn().intValue());
                    }

                    writeLog("        " + name);
                }
            }
        }

        // A blank line separates this options summary from the export log entries that follow.
        writeLog("\n ");

        logger.log(Level.INFO, "Exit");
    }

    // Returns the first dynamic content or template attribute of the repository, or null if there is none.
    private BformatAttr checkForDynamicAttributes() throws Exception
    {
        BformatAttr dynamicAttr = null;

        logger.log(Level.INFO, "Enter");

        // The first qualifying attribute in key-list order is returned, so the key order decides
        // the result when several qualify. Both a dynamic association id and a special function
        // indicator of 2 or 25 are required.
        Iterator<Long> iter = this.masterDetailObject.getFormatAttrMap().getKeyList().iterator();
        while (iter.hasNext())
        {
            Long formatAttrId = iter.next();
            BformatAttr battr = (BformatAttr) this.masterDetailObject.getFormatAttrMap().get(formatAttrId);
            if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null && battr.getSpecialFunctionInd() != null
                    && (battr.getSpecialFunctionInd().intValue() == 2L 
                            || battr.getSpecialFunctionInd().intValue() == 25L))
            {
                dynamicAttr = battr;
                break;
            }
        }

        logger.log(Level.INFO, "Exit");
  
        return dynamicAttr;
    }
    
    /**
     * Runs the export with the default encoding, no language, the default data format and a zip file.
     */
    public boolean exportMultiThreadJob(
            BjobHistory theBexportHistory, 
            BuserPreference theBuserPreference, 
            String whereClauseTextSearch, 
            ArrayList<BtextSearchConfig> tscList, 
            BsavedSet savedSet, 
            BpendingRequest pendingRequest, 
            String[] projections, 
            Long projectionFlagValue, 
            String attachmentInd, 
            int exportFormat, 
            String asOfDate, 
            BlinkRelationship linkRel, 
            String taxonomyNodeValue, 
            String includeExtendedAttrsInd, 
            String separateDynAttrsInd) throws CatalogException
    {
        // Defaults passed to the full overload are the default encoding, no language, data format
        // 0, and a zip file.
        int encodingOption = 0;
        String language = null;
        int dataFormatInd = 0;
        boolean createZipFileFlag = true;
        
        return exportMultiThreadJob(theBexportHistory, 
                theBuserPreference,
                whereClauseTextSearch,
                tscList, 
                savedSet,
                pendingRequest,
                projections,
                projectionFlagValue,
                attachmentInd,
                exportFormat,
                asOfDate,
                linkRel,
                taxonomyNodeValue,
                includeExtendedAttrsInd, 
                separateDynAttrsInd,
                encodingOption,
                language,
                dataFormatInd,
                createZipFileFlag);
    }

}
